package com.milerel.kclientlibv60;

import static com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED;
import static com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.moduleinstall.ModuleInstallClient;
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallStatusCallbackTest
{
	@Test
	public void followsAnInstallToItsEndAndThenStopsListening()
	{
		final List<Object> unregistered = new ArrayList<>();
		ModuleInstallClient client = (ModuleInstallClient)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {ModuleInstallClient.class}, (proxy, method, args) ->
			{
				if (method.getName().equals("unregisterListener"))
					unregistered.add(args[0]);
				return null;
			});
		CDadosCarregados.scannerModuleInstallState = 0;
		InstallStatusCallback callback = new InstallStatusCallback(null, client);
		callback.onInstallStatusUpdated(new ModuleInstallStatusUpdate(1, STATE_DOWNLOADING, 10L, 100L, 0));
		assertEquals(0, CDadosCarregados.scannerModuleInstallState);
		assertTrue(unregistered.isEmpty());
		callback.onInstallStatusUpdated(new ModuleInstallStatusUpdate(1, STATE_COMPLETED, 100L, 100L, 0));
		assertEquals(4, CDadosCarregados.scannerModuleInstallState);
		assertEquals(List.of(callback), unregistered);
	}
}
