package com.milerel.kclientlibv60;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParentSwapLoaderTest {
    @Test(expected = ClassNotFoundException.class)
    public void loadsThroughItsParentsAndThenItsOwnDexPath() throws Exception {
        ClassLoader loader = new ParentSwapLoader("/nonexistent/plugin.jar", null, null,
                getClass().getClassLoader(), new ClassLoader(null) {});
        assertSame(getClass(), loader.loadClass(getClass().getName()));
        loader.loadClass("plugin.NotThere");
    }
}
