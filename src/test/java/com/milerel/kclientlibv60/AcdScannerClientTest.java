package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import de.acdgruppe.scanservice.AcdScannerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;

@RunWith(RobolectricTestRunner.class)
public class AcdScannerClientTest
{
	final StringHolder data = new StringHolder("");
	final IntRef type = new IntRef(0);

	// The scan service app installed, answering binds to its component
	static AcdScannerService installService(CMyFormDlg form)
	{
		AcdScannerService service = Robolectric.setupService(AcdScannerService.class);
		ComponentName name = new ComponentName("de.acdgruppe.scanservice", "de.acdgruppe.scanservice.AcdScannerService");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
			new Intent().setComponent(name), name, service.onBind(null));
		PackageInfo info = new PackageInfo();
		info.packageName = name.getPackageName();
		shadowOf(form.getPackageManager()).installPackage(info);
		return service;
	}

	@Test
	public void connectsScansAndDisconnects() throws Exception
	{
		final CMyFormDlg form = FormScreen.start();
		AcdScannerService service = installService(form);
		final AcdScannerClient client = new AcdScannerClient();
		assertEquals(0, new Background(() -> client.connect(form)).result());
		assertTrue(client.isConfigured());
		assertFalse(service.scan("disabled", 3));

		Background scan = new Background(() -> client.scanBarcode(5000, true, data, type)).waiting(() -> client.waitingForScan);
		assertTrue(service.scan("4006381333931", 11));
		assertEquals(0, scan.result());
		assertEquals("4006381333931", data.value);
		assertEquals(1, type.value);

		client.dataTag = "LVAR(3)";
		client.dataKey = "LVAR(4)";
		assertEquals(0, new Background(() -> client.setScanEnabled(true)).result());
		assertTrue(service.scan("XYZ", 3));
		Background.loop();
		assertEquals("XYZ", form.localVariables[3]);
		assertEquals("CODE128", form.localVariables[4]);

		assertEquals(0, client.disconnect(form, form.uiHandler));
		Background.loop();
		assertFalse(service.scan("released", 3));
	}

	@Test
	public void errorCodesAndAFailedScanSwitchesTheScannerBackOff() throws Exception
	{
		final CMyFormDlg form = FormScreen.start();
		AcdScannerService service = installService(form);
		final AcdScannerClient client = new AcdScannerClient();
		assertEquals(-912, client.scanBarcode(10, true, data, type));
		assertEquals(-912, client.setScanEnabled(true));
		new Background(() -> client.connect(form)).result();
		assertEquals(-903, new Background(() -> client.scanBarcode(10, true, data, type)).result());

		// no place for the data: the scan fails after switching the scanner on
		Background scan = new Background(() -> client.scanBarcode(5000, false, null, type)).waiting(() -> client.waitingForScan);
		assertTrue(service.scan("lost", 3));
		assertEquals(-905, scan.result());
		assertFalse(service.scan("off again", 3));
	}
}
