package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;

import camera.CameraFrame;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.time.Duration;

import pelbero.util.StringHolder;
import pelbero.x5.ScannerConstants;

@RunWith(RobolectricTestRunner.class)
public class CMyCameraManagerTest
{
	final StringHolder value = new StringHolder(""), type = new StringHolder(""), error = new StringHolder("");

	@After
	public void tearDown()
	{
		ProcessCameraProvider.shutdown();
		CMyCameraManager.ScanSettings.resetSettings();
	}

	// A back camera on the device, as Robolectric's camera service has it
	static void addCamera()
	{
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
		shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
		StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
		for (int format : new int[] {0x21, 0x22, 0x23}) // JPEG, PRIVATE and YUV_420_888 as the camera service names them
			sizes.addOutputSize(format, new Size(320, 240)).addOutputSize(format, new Size(640, 480));
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", characteristics);
	}

	// Runs the UI thread until the camera has started and its analyzer is there
	static BarcodeAnalyzer analyzer(CMyCameraManager manager) throws Exception
	{
		Field field = CMyCameraManager.class.getDeclaredField("barcodeAnalyzer");
		field.setAccessible(true);
		for (int i = 0; i < 2000 && field.get(manager) == null; i++)
			idle();
		return (BarcodeAnalyzer)field.get(manager);
	}

	// CameraX starts on its own threads, and retries on the UI thread's clock
	static void idle() throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(10);
	}

	static CameraFrame frame(String text) throws Exception
	{
		return new CameraFrame(new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 320, 80));
	}

	@Test
	public void theScreenReturnsTheScanWithTheBeepOn() throws Exception
	{
		FormScreen.start();
		assertEquals(0, CMyCameraManager.setParameter(ScannerConstants.BEEP, ScannerConstants.BEEP_ON, error, null));
		addCamera();
		CMyCameraManager screen = Robolectric.buildActivity(CMyCameraManager.class).setup().get();
		analyzer(screen).analyze(frame("CAM-42"));
		Background.loop();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("CAM-42", result.getStringExtra("SCAN_RESULT"));
		assertEquals("CODE128", result.getStringExtra("SCAN_RESULT_TYPE"));
	}

	@Test
	public void theScreenReportsACameraErrorOrIsCancelled() throws Exception
	{
		CMyCameraManager noCamera = Robolectric.buildActivity(CMyCameraManager.class).setup().get();
		for (int i = 0; i < 2000 && !noCamera.isFinishing(); i++)
			idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noCamera).getResultCode());
		assertNotNull(shadowOf(noCamera).getResultIntent().getStringExtra("SCAN_RESULT_ERROR"));

		ProcessCameraProvider.shutdown();
		addCamera();
		CMyCameraManager cancelled = Robolectric.buildActivity(CMyCameraManager.class).setup().get();
		analyzer(cancelled);
		cancelled.onBackPressed();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent().getStringExtra("SCAN_RESULT_ERROR"));
	}

	@Test
	public void aPreviewInAFormScansForTheFormAndForAWaitingScript() throws Exception
	{
		CMyFormDlg form = FormScreen.start();
		addCamera();
		int views = form.content.getChildCount();
		final CMyCameraManager camera = new CMyCameraManager(form, false, true, 0, 0, true, 0, 0);
		assertEquals(0, camera.attachTo(form));
		BarcodeAnalyzer analyzer = analyzer(camera);
		CDadosCarregados.scanResultTarget = "LVAR(5)";
		CDadosCarregados.scanTypeTarget = "LVAR(6)";
		assertEquals(0, camera.enableScanning());
		analyzer.analyze(frame("FORM-1"));
		Background.loop();
		assertEquals("FORM-1", form.localVariables[5]);
		assertEquals("CODE128", form.localVariables[6]);

		Background wait = new Background(() -> camera.waitForScan(5000, value, type)).waiting(() -> true);
		analyzer.analyze(frame("WAIT-2"));
		assertEquals(0, wait.result());
		assertEquals("WAIT-2", value.value);
		assertEquals("FORM-1", form.localVariables[5]);

		assertEquals(0, camera.detach());
		assertEquals(views, form.content.getChildCount());
	}

	@Test
	public void settingsAndErrorCodes() throws Exception
	{
		assertEquals(0, CMyCameraManager.setParameter(ScannerConstants.FLASH, "true", error, null));
		assertEquals(0, CMyCameraManager.getParameter(ScannerConstants.FLASH, value, error, null));
		assertEquals(ScannerConstants.FLASH_ON, value.value);
		assertEquals(0, CMyCameraManager.setParameter(ScannerConstants.MAX_LENGTH, "12", error, null));
		assertEquals(0, CMyCameraManager.getParameter(ScannerConstants.MAX_LENGTH, value, error, null));
		assertEquals("12", value.value);
		assertEquals(-6, CMyCameraManager.setParameter("ZOOM", "2", error, null));
		assertEquals(-6, CMyCameraManager.getParameter("ZOOM", value, error, null));

		CMyFormDlg form = FormScreen.start();
		CMyCameraManager camera = new CMyCameraManager(form, true, false, 0, 0, true, 0, 0);
		assertEquals(-903, camera.waitForScan(10, value, type));
		assertEquals(-1, camera.captureImage("x.jpg"));
	}
}
