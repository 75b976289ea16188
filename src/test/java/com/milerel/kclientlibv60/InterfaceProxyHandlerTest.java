package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.junit.Test;

public class InterfaceProxyHandlerTest {
    public static class Target {
        public String call() {
            return "called";
        }
    }

    @Test
    public void forwardsByMethodNameAndFailsForAMissingOne() throws Exception {
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Callable.class, Runnable.class}, new InterfaceProxyHandler("Callable", new Target()));
        assertEquals("called", ((Callable<?>) proxy).call());
        try {
            ((Runnable) proxy).run();
            fail();
        } catch (Exception e) {
            assertEquals("Unexpected method invocation in Interface Proxy!\r\nrun was not found in Callable",
                    e.getCause().getMessage());
        }
    }
}
