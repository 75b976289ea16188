package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;
import shared.util.ScanOptions;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerReceiverTest
{
	@Test
	public void scansGoToTheWaiterOrTheMainForm() throws Exception
	{
		CMyFormDlg form = FormScreen.start();
		final BarcodeScannerReceiver receiver = new BarcodeScannerReceiver();
		assertEquals(0, receiver.open(form));
		assertFalse(receiver.scanner.read(form, "123", pelbero.g.a.EAN13)); // the trigger is locked

		assertEquals(0, receiver.applyEnabledCodes(new int[] {1, 23}, 0));
		ScanLock codes = new ScanLock();
		IntRef count = new IntRef(0);
		assertEquals(0, receiver.readEnabledCodes(codes, count));
		assertEquals(2, count.value);
		assertEquals(1, codes.values[0]);
		assertEquals(23, codes.values[1]);
		assertFalse(receiver.scanner.read(form, "123", pelbero.g.a.QRCODE));

		final StringHolder data = new StringHolder("");
		final IntRef type = new IntRef(0);
		Background wait = new Background(() -> receiver.waitForScan(5000, true, data, type)).waiting(() -> true);
		assertTrue(receiver.scanner.read(form, "4006381333931", pelbero.g.a.EAN13));
		assertEquals(0, wait.result());
		assertEquals("4006381333931", data.value);
		assertEquals(1, type.value);
		assertFalse(receiver.scanner.read(form, "123", pelbero.g.a.EAN13)); // locked again

		assertEquals(0, receiver.setParameter(ScanOptions.PARAM_SCAN_MODE, ScanOptions.MODE_HEX, ""));
		assertEquals(0, receiver.setTriggerLocked(true, "LVAR(1)", "LVAR(2)"));
		assertTrue(receiver.scanner.read(form, "AB", pelbero.g.a.CODE128));
		Background.loop();
		assertEquals("4142", form.localVariables[1]);
		assertEquals("CODE128", form.localVariables[2]);

		assertEquals(0, receiver.setParameter(ScanOptions.PARAM_TOGGLE, ScanOptions.VALUE_ON, ""));
		assertEquals(0, receiver.getParameter(ScanOptions.PARAM_TOGGLE, data, ""));
		assertEquals(ScanOptions.VALUE_ON, data.value);
		assertEquals(0, receiver.close());
		assertNull(receiver.scanner);
	}

	@Test
	public void pausedScansAreNotReceivedAndCloseStillClosesTheScanner() throws Exception
	{
		CMyFormDlg form = FormScreen.start();
		BarcodeScannerReceiver receiver = new BarcodeScannerReceiver();
		receiver.open(form);
		pelbero.f.a scanner = receiver.scanner;
		receiver.setTriggerLocked(true, "LVAR(1)", "LVAR(2)");
		receiver.unregister();
		receiver.register();
		receiver.unregister();
		assertTrue(scanner.read(form, "paused", pelbero.g.a.CODE128));
		Background.loop();
		assertEquals("", form.localVariables[1]);

		assertEquals(0, receiver.close());
		assertFalse(scanner.read(form, "closed", pelbero.g.a.CODE128));
	}

	@Test
	public void errorCodes() throws Exception
	{
		BarcodeScannerReceiver receiver = new BarcodeScannerReceiver();
		StringHolder data = new StringHolder("");
		assertEquals(-912, receiver.waitForScan(10, false, data, new IntRef(0)));
		receiver.open(FormScreen.start());
		assertEquals(-903, receiver.waitForScan(10, true, data, new IntRef(0)));
		assertEquals(-6, receiver.setParameter("VOLUME", "1", ""));
		assertEquals(-6, receiver.getParameter("VOLUME", data, ""));
	}
}
