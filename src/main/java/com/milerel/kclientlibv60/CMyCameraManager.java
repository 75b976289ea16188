/*
 * Hosts a CameraX preview that can scan barcodes and save still images, in one of two modes. As a
 * standalone activity, onCreate inflates its own layout and returns the scan through the activity
 * result. In embedded mode, the constructor and attachTo place the preview inside a form's content
 * layout. startCamera builds the analysis and capture use cases and binds them together with the
 * preview. handleScanResult then finishes the activity, wakes a thread blocked in waitForScan, or
 * forwards the result to the form. The static ScanSettings fields are shared by every instance,
 * and getParameter and setParameter read and write them.
 */
package com.milerel.kclientlibv60;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.sysdev.SuitsIncv2.R;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class CMyCameraManager extends androidx.appcompat.app.AppCompatActivity
    {

    /**
     * Process-wide scanner options shared by all instances and by the static parameter methods.
     * resetSettings restores the defaults: every flag off, both lengths 0 and the suffix a
     * carriage return.
     */
    public static abstract class ScanSettings
        {
        public static boolean flashOn;
        public static int[] allowedFormats;
        public static boolean vibrateOnScan;
        public static boolean beepOnScan;
        public static int minLength;
        public static int maxLength;
        /**
         * handleScanResult checks whether the scan type contains this suffix, and that boolean is
         * passed on to the form.
         */
        public static String scanSuffix = "\r";

        public static void resetSettings()
            {
            flashOn = false;
            beepOnScan = false;
            allowedFormats = null;
            vibrateOnScan = false;
            minLength = 0;
            maxLength = 0;
            scanSuffix = "\r";
            }

        }


    // **********************************************************************************************************************************
    public static int getParameter(String parmName, pelbero.util.StringHolder parmValue, pelbero.util.StringHolder errMsg, CMyCameraManager scanner)
        {
        // Copies the ScanSettings value named by parmName into parmValue. Flags become the
        // matching ON or OFF constant, and lengths are converted through CUtil.IntToString. An
        // unknown name sets errMsg and returns -6. Every known name returns 0. The scanner
        // argument is not read here.
        if (parmName.equals(pelbero.x5.ScannerConstants.FLASH))
            {
            if (ScanSettings.flashOn)
                parmValue.value = pelbero.x5.ScannerConstants.FLASH_ON;
            else
                parmValue.value = pelbero.x5.ScannerConstants.FLASH_OFF;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.BEEP))
            {
            if (ScanSettings.beepOnScan)
                parmValue.value = pelbero.x5.ScannerConstants.BEEP_ON;
            else
                parmValue.value = pelbero.x5.ScannerConstants.BEEP_OFF;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.VIBRATE))
            {
            if (ScanSettings.vibrateOnScan)
                parmValue.value = pelbero.x5.ScannerConstants.VIBRATE_ON;
            else
                parmValue.value = pelbero.x5.ScannerConstants.VIBRATE_OFF;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.SUFFIX))
            {
            parmValue.value = ScanSettings.scanSuffix;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.MIN_LENGTH))
            {
            parmValue.value = CUtil.IntToString(ScanSettings.minLength);
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.MAX_LENGTH))
            {
            parmValue.value = CUtil.IntToString(ScanSettings.maxLength);
            }
        else
            {
            errMsg.value = "Invalid or unsupported parameter by camera barcode scanner!";
            return -6;
            }
        return 0;
        }


    // **********************************************************************************************************************************
    public static int setParameter(String parmName, String parmValue, pelbero.util.StringHolder errMsg, CMyCameraManager scanner)
        {
        // Values are compared ignoring case, and any value that matches no ON constant turns the
        // flag off, so an unrecognised value clears the flag instead of failing. FLASH accepts
        // three spellings for on. Only an unknown parmName returns -6.
        if (parmName.equals(pelbero.x5.ScannerConstants.FLASH))
            {
            if (parmValue.equalsIgnoreCase(pelbero.x5.ScannerConstants.FLASH_ON))
                ScanSettings.flashOn = true;
            else if (parmValue.equalsIgnoreCase(pelbero.x5.ScannerConstants.FLASH_ON_ALIAS))
                ScanSettings.flashOn = true;
            else if (parmValue.equalsIgnoreCase(pelbero.x5.ScannerConstants.FLASH_ON_OTHER_ALIAS))
                ScanSettings.flashOn = true;
            else
                ScanSettings.flashOn = false;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.BEEP))
            {
            if (parmValue.equalsIgnoreCase(pelbero.x5.ScannerConstants.BEEP_ON))
                ScanSettings.beepOnScan = true;
            else
                ScanSettings.beepOnScan = false;
            // The beep flag also controls the red scan-line overlay, so a live scanner adds or
            // removes the overlay at once. With a null scanner, only the static flag changes.
            if (scanner != null)
                scanner.updateScanLine();
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.VIBRATE))
            {
            if (parmValue.equalsIgnoreCase(pelbero.x5.ScannerConstants.VIBRATE_ON))
                ScanSettings.vibrateOnScan = true;
            else
                ScanSettings.vibrateOnScan = false;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.SUFFIX))
            {
            ScanSettings.scanSuffix = parmValue;
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.MIN_LENGTH))
            {
            // The stored number is whatever CUtil.StringToInt yields for the given text.
            ScanSettings.minLength = CUtil.StringToInt(parmValue);
            }
        else if (parmName.equals(pelbero.x5.ScannerConstants.MAX_LENGTH))
            {
            ScanSettings.maxLength = CUtil.StringToInt(parmValue);
            }
        else
            {
            errMsg.value = "Invalid or unsupported parameter by camera barcode scanner!";
            return -6;
            }
        return 0;
        }


    // **********************************************************************************************************************************

    // classes
    private androidx.camera.core.Preview previewUseCase = null;
    /**
     * Created by the embedded constructor, or looked up from the inflated layout in onCreate.
     */
    public  PreviewView                 previewView = null;
    /**
     * Non-null means the camera has been started. restartCamera relies on this, and releaseCamera
     * sets it back to null.
     */
    private com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> cameraProviderFuture = null;
    private FrameLayout                 parentLayout = null;
    private ContentHost                 host = null;
    /**
     * Non-null exactly while the red line sits in parentLayout. updateScanLine compares this with
     * beepOnScan to decide whether there is work to do.
     */
    private View                        scanLineOverlay = null;

    // variables
    private Context                     context = null;
    /**
     * Use cases are bound to this owner, so CameraX stops them together with the form or the
     * activity.
     */
    private androidx.lifecycle.LifecycleOwner lifecycleOwner = null;
    private CMyFormDlg                  formDlg = null;
    private ImageView                   cancelButton = null;
    private ImageAnalysis imageAnalysis = null;  // BarcodeScanning uses ImageAnalysis
    private com.milerel.kclientlibv60.BarcodeAnalyzer barcodeAnalyzer = null;
    /**
     * The requested scan state. startCamera passes it to each new BarcodeAnalyzer, so calls to
     * enable or disable scanning made before the provider is ready still take effect.
     */
    private boolean                     scanning = false;
    private java.util.concurrent.ExecutorService analysisExecutor = null;
    private java.util.concurrent.ExecutorService captureExecutor = null;
    private androidx.camera.core.ImageCapture imageCapture = null;  
    private PreviewView.ScaleType       	scaleType = PreviewView.ScaleType.FILL_CENTER;  
    /**
     * Default analysis target. The constructor replaces it only when both given sizes are
     * non-zero.
     */
    private int                         analysisWidth = 1920;
    private int                         analysisHeight = 1080;

    /**
     * Zero means startCamera sets no target resolution for image capture.
     */
    private int                         captureWidth = 0;
    private int                         captureHeight = 0;

    public String                       errorMessage = "";
    private boolean                     captureEnabled = false;
    private boolean                     barcodeEnabled = false;

    /**
     * This flag, scanLock and scanned form the handshake between a thread blocked in waitForScan
     * and handleScanResult. The lock and the flag exist only for the duration of one wait.
     */
    private boolean                     waitingForScan = false;
    private Object                      scanLock = null;
    private AtomicBoolean               scanned = null;
    /**
     * Last result kept for the waiting thread, which copies it out after waking.
     */
    private String                      scanValue = "";
    private String                      scanType = "";


    // **********************************************************************************************************************************
    public CMyCameraManager()
        {
        }

        
    // **********************************************************************************************************************************
    public CMyCameraManager(CMyFormDlg formDlg, 
    		boolean fitCenter, boolean captureImage, int width, int height, boolean barcodeScanning, int analysisWidth, int analysisHeight)
    	{
    	// Embedded mode. The form serves as both context and lifecycle owner, and a non-null
    	// formDlg later routes results and errors to the form instead of finishing this activity.
    	// The camera does not start until attachTo is called.
    	this.formDlg = formDlg;
        this.context = formDlg;
        this.lifecycleOwner = formDlg;
    	this.previewView = new PreviewView(this.context);
        this.parentLayout = new FrameLayout(this.context);
        previewView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    	// FIT_CENTER shows the whole frame. The fill branch also switches the preview to
    	// COMPATIBLE implementation mode.
    	if (fitCenter)
	    	{
	    	this.scaleType = PreviewView.ScaleType.FIT_CENTER;
	    	}
	    else
	    	{
	    	this.scaleType = PreviewView.ScaleType.FILL_CENTER;
	    	previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE); 
	    	}
        previewView.setScaleType(this.scaleType);
        parentLayout.addView(previewView);
        previewUseCase = new androidx.camera.core.Preview.Builder().build();
        // Preview frames are drawn into previewView once the use case is bound.
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

        captureEnabled = captureImage;
        captureWidth = width;
        captureHeight = height;
        barcodeEnabled = barcodeScanning;

        // Example: 1280x720 is used as given, while 1280x0 or 0x720 falls back to 1920x1080.
        if (!( (analysisWidth == 0) || (analysisHeight == 0)) )	// 0 means use default
            {
            this.analysisWidth = analysisWidth;
            this.analysisHeight = analysisHeight;
            }
        else
            {
            this.analysisWidth = 1920;
            this.analysisHeight = 1080;
            }

        // Adds the overlay now if beepOnScan was already set by an earlier setParameter call.
        updateScanLine();
    	}


    // **********************************************************************************************************************************
    @Override public void onBackPressed()
        {
        // Back behaves like tapping cancel. cancelButton is assigned only in onCreate, so in
        // embedded mode back does nothing.
        if (cancelButton != null)
            cancelButton.callOnClick();
        }


    // **********************************************************************************************************************************
    @Override public void onConfigurationChanged(Configuration newConfig)
        {
        super.onConfigurationChanged(newConfig);

        // Rebuilds and rebinds the use cases after a rotation or other configuration change.
        restartCamera();
        }


    // **********************************************************************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) 
        {
        // Standalone mode: formDlg stays null, so results leave through setResult and finish.
        // Barcode scanning is always on here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camerabarcodescanner);

        context = this;
        lifecycleOwner = this;

        barcodeEnabled = true;
        
        parentLayout = (FrameLayout) findViewById(R.id.CameraBarcodeScanner_ParentLayout);
        previewView = (PreviewView) findViewById(R.id.CameraBarcodeScanner_CameraPreview);

        cancelButton = (ImageView)findViewById(R.id.CameraBarcodeScanner_Cancel);
        cancelButton.setOnClickListener
            (
            new View.OnClickListener()
                {
                @Override public void onClick(View v)
                    {
                    // Returns RESULT_CANCELED with the launching intent, and the zero transition
                    // skips the closing animation.
                    setResult(RESULT_CANCELED, getIntent());
                    finish();
                    overridePendingTransition(0, 0);
                    }
                }
            );
            
        previewUseCase = new androidx.camera.core.Preview.Builder().build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

        // Set before startCamera so the analyzer is created already scanning.
        scanning = true;
        startCamera();
        updateScanLine();  // shows the scanning line when enabled
        }


    //**********************************************************************************************************************************
    private void releaseCamera()
        {
        try
            {
            // Stops scanning first so the analyzer ignores frames while the camera is being
            // unbound.
            disableScanning();

            barcodeAnalyzer = null;

            if (cameraProviderFuture != null)
                {
                // get blocks until the provider is ready. Any failure is swallowed so detach can
                // still remove the view.
                ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                if (cameraProvider != null)
                    cameraProvider.unbindAll();
                cameraProviderFuture = null;
                }
            }
        catch (Exception ignore)
            {}
        }


    // **********************************************************************************************************************************
    private void updateScanLine()
        {
        // Returns early when the overlay already matches the flag, that is, a line is present
        // while beep is on or absent while it is off. This keeps a second line from being added.
        if ((scanLineOverlay != null) == ScanSettings.beepOnScan)
            return;

        // View changes must run on the main thread. The form's handler is used in embedded mode,
        // and a main-looper handler otherwise.
        CUtil.RunOnUiThread(true, formDlg == null ? new android.os.Handler(android.os.Looper.getMainLooper()) : formDlg.uiHandler, new pelbero.util.UiAction()
            {
            @Override public void run()
                {
                if (ScanSettings.beepOnScan)
                    {
                    Display display = CDadosCarregados.mainActivity.getWindowManager().getDefaultDisplay();
                    Point screenSize = new Point();
                    display.getRealSize(screenSize);

                    // Example: on a 1080x2400 display the line is 12 px high with 21 px side
                    // margins. A 600 px tall display gives 3, which is raised to 4.
                    int height = screenSize.y / 200;
                    if (height < 4)
                        height = 4;         // at least 4 pixels

                    int wd = screenSize.x / 50; // space inside sides
                    if (wd < 5)
                        wd = 5;             // min space inside sides
                    
                    androidx.cardview.widget.CardView view = new androidx.cardview.widget.CardView(context);
                    view.setCardBackgroundColor(Color.RED);
                    view.setAlpha(0.5f);
                    // A radius of half the height rounds the ends of the line.
                    view.setRadius(height / 2);
                    scanLineOverlay = view;

                    // Centered vertically over the preview and inset by wd on each side.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.CENTER);
                    params.setMargins(wd, 0, wd, 0);
                    scanLineOverlay.setLayoutParams(params);
                    parentLayout.addView(scanLineOverlay);
                    }
                else
                    {
                    parentLayout.removeView(scanLineOverlay);
                    scanLineOverlay = null;
                    }
                }
            });
        }


    // **********************************************************************************************************************************
    private void startCamera()
        {
        // Each call fetches the provider future again. The listener runs on the main executor once
        // the provider is available.
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener
        (
        new Runnable()
            {
            @Override public void run()
                {
                try
                    {
                    if (barcodeEnabled)
                        {
                        // A new analyzer is made on every start and seeded with the current
                        // scanning flag. The single analysis thread is created once and reused
                        // across restarts.
                        barcodeAnalyzer = new com.milerel.kclientlibv60.BarcodeAnalyzer(CMyCameraManager.this);
                        barcodeAnalyzer.setScanning(scanning);

                        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();
                        builder.setBackpressureStrategy(0);  
                        // A target resolution is applied only when both sides are positive.
                        if (analysisWidth > 0 && analysisHeight > 0)
                            builder.setTargetResolution(new Size(analysisWidth, analysisHeight));

                        imageAnalysis = builder.build();

                        if (analysisExecutor == null)
                            analysisExecutor = Executors.newSingleThreadExecutor();
                        imageAnalysis.setAnalyzer(analysisExecutor, barcodeAnalyzer);
                        }

                    if (captureEnabled)
                        {
                        androidx.camera.core.ImageCapture.Builder builder =
                                new androidx.camera.core.ImageCapture.Builder();
                        builder.setCaptureMode(0);
                        if (captureWidth > 0 && captureHeight > 0)
                            builder.setTargetResolution(new Size(captureWidth, captureHeight));

                        imageCapture = builder.build();
                        }

                    ProcessCameraProvider cameraProvider = (ProcessCameraProvider) cameraProviderFuture.get();
                    androidx.camera.core.CameraSelector cameraSelector = new  androidx.camera.core.CameraSelector.Builder().requireLensFacing(1).build();
                    // Unbinding first lets a restart rebind without a conflict with the earlier
                    // binding.
                    cameraProvider.unbindAll();

                    // The four branches bind whichever of capture and analysis exist, always
                    // together with the preview.
                    if (imageCapture != null)
                        {
                        if (imageAnalysis != null)		// capture, analysis and preview
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, imageCapture, imageAnalysis, previewUseCase);
                        else							// capture and preview
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, imageCapture, previewUseCase);
                        }
                    else
                        {
                        if (imageAnalysis != null)      // analysis and preview
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, imageAnalysis, previewUseCase);
                        else                            // preview only
                            cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, previewUseCase);
                        }
                    }
                catch (Exception e)
                    {
                	// Only standalone mode reports the failure, by finishing with the
                	// SCAN_RESULT_ERROR extra. In embedded mode the exception is dropped.
                	if (formDlg == null)
                		{
                		Intent intent = getIntent();
	                    intent.putExtra("SCAN_RESULT_ERROR", CUtil.ExceptionToString(e));
	                    setResult(RESULT_CANCELED, intent);
	                    finish();
	                    overridePendingTransition(0, 0);
                		}
                	}
                }
            },
            androidx.core.content.ContextCompat.getMainExecutor(context) );
        }


    //**********************************************************************************************************************************
    void handleScanResult(String text, String type) 
    	{
        scanning = false;

        // Standalone mode returns SCAN_RESULT and SCAN_RESULT_TYPE and closes. In embedded mode
        // the result goes to a waiting thread if there is one, and otherwise to the form through
        // RunOnScanned, with the targets taken from CDadosCarregados.
        if (formDlg == null)
            {
            Intent intent = getIntent();                    
            intent.putExtra("SCAN_RESULT", text);
            intent.putExtra("SCAN_RESULT_TYPE", type);
            setResult(RESULT_OK, intent);                
            finish();	
            overridePendingTransition(0, 0);
            }
        else 
        	{
	        if (waitingForScan)
	            {
	            scanValue = text;
	            scanType = type;
	            // scanned is set before notify, so a waiter that has not yet entered wait sees the
	            // flag and skips waiting. The null checks cover waitForScan having already cleared
	            // these fields after a timeout.
	            if (scanned != null)
	            	scanned.set(true);
	            if (scanLock != null)
	            	{
	            	synchronized (scanLock)
		            	{
			           	scanLock.notify();
		            	}
	            	}
	            }
	        else
	            {
	            Log.d("KALIPSO", "Before RunOnScanned");	        
	            formDlg.RunOnScanned(CDadosCarregados.scanResultTarget, text, CDadosCarregados.scanTypeTarget, type, type.contains(ScanSettings.scanSuffix), "", "");
	            Log.d("KALIPSO", "After RunOnScanned");
	            }
        	}
        }


    // **********************************************************************************************************************************
    public int enableScanning()
        {
        // Returns -1 unless barcode use was enabled. If the analyzer does not exist yet, the flag
        // is picked up later in startCamera.
        if (!barcodeEnabled)
            {
            errorMessage = "Camera Preview not initialized with Barcode option enabled!";
            return -1;	
            }

        scanning = true;

        if (barcodeAnalyzer != null)
            barcodeAnalyzer.setScanning(true);

        return 0;
        }


    // **********************************************************************************************************************************
    // Rebinds the camera use cases if the camera was already started
    public void restartCamera()
        {
        // Does nothing until the camera has been started once.
        if (cameraProviderFuture != null)
            {
            startCamera();
            }
        }

    // **********************************************************************************************************************************
    public int waitForScan(int timeout, pelbero.util.StringHolder value, pelbero.util.StringHolder type)
		{
        // Blocks the calling thread for up to timeout milliseconds, and a timeout of 0 waits with
        // no limit. It returns 0 and fills value and type after a scan, or returns -903 when no
        // scan arrives.
        if (!barcodeEnabled)
            {
            errorMessage = "Camera Preview not initialized with Barcode option enabled!";
            return -1;	
            }

        // A fresh lock and flag are made before scanning is enabled, so a result can never arrive
        // before they exist.
        scanLock = new Object();
        scanned = new AtomicBoolean(false);

		waitingForScan = true;
		enableScanning();

		synchronized (scanLock)
        	{
			try 
	        	{
	        	// Checking under the lock catches a notify that fired before the wait began.
	        	if (!scanned.get())
	        		scanLock.wait(timeout);
				}
			catch (Exception ignore)
				{
				}
				
			// Reached without a scan after the timeout elapses, after an interrupt, or after a
			// wake-up with no scan. All three are reported as a timeout.
			if (!scanned.get())
	      		{
	       		disableScanning();
	      		waitingForScan = false;
	      		scanLock = null;
	      		scanned = null;
	      		errorMessage = "Timeout waiting for scan!";
	      		return -903;
			    }

			}
 		
 		// Scanning also stops after a success, so each call yields exactly one result.
 		disableScanning();

 		waitingForScan = false;
  		scanLock = null;
  		scanned = null;

  		value.value = scanValue;
  		type.value = scanType;
    	return 0;
    	}

    
    // **********************************************************************************************************************************
    public int attachTo(ContentHost area)
		{
		try
            {
    		// Fills the host's content layout with the preview. Scanning starts off until
    		// enableScanning or waitForScan is called, and a failure returns -910.
    		area.getContentLayout().addView(parentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    		host = area;
    		scanning = false;
    		startCamera();
		    return 0;
            }
		catch (Exception e)
            {
    		errorMessage = CUtil.ExceptionToString(e);
		    return -910;	
            }
		}

    // **********************************************************************************************************************************
    public int disableScanning()
		{
        scanning = false;

        if (barcodeAnalyzer != null)
            barcodeAnalyzer.setScanning(false);

        return 0;
		}

    // **********************************************************************************************************************************
    public int detach()
		{
		try
            {
		    // Releases the camera first, then removes the view. A failure returns -911.
		    releaseCamera();
		    if (host != null)
			    host.getContentLayout().removeView(parentLayout); 
            host = null;
		    return 0;
            }
		catch (Exception e)
            {
            errorMessage = CUtil.ExceptionToString(e);
		    return -911;	
            }
		}
    
    // **********************************************************************************************************************************
    public int captureImage(String fileName)
		{
        // Blocks until CameraX saves the picture to fileName or reports an error. It returns -1
        // with errorMessage set on either precondition failure or a capture error.
        if (!captureEnabled)
            {
            errorMessage = "Camera Preview not initialized with Image Capture option enabled!";
            return -1;	
            }

        if (imageCapture == null)
            {
            errorMessage = "Camera Preview not initialized!";
            return -1;	
            }

		// The display is null while the preview is not attached to a window.
		Display display = previewView.getDisplay();
		if (display == null)
		    {
		    errorMessage = "Camera Preview not initialized!";
		    return -1;
		    }
		int rotation = display.getRotation();
		// Tags the capture with the current display rotation so the saved image matches the screen
		// orientation.
		imageCapture.setTargetRotation(rotation);

	    androidx.camera.core.ImageCapture.OutputFileOptions outputOptions = 
	        new androidx.camera.core.ImageCapture.OutputFileOptions.Builder(new File(fileName)).build();

	    // These three objects are shared with the callback, which runs on captureExecutor.
	    final Object imageSavedLock = new Object();
	    final pelbero.util.StringHolder errVlr = new pelbero.util.StringHolder("");
	    final AtomicBoolean saved = new AtomicBoolean(false);
	    if (captureExecutor == null)
	        captureExecutor = Executors.newSingleThreadExecutor();
	    
	    imageCapture.takePicture
		    (
		    outputOptions, 
	        captureExecutor,
	        new androidx.camera.core.ImageCapture.OnImageSavedCallback()
	            {
	            @Override public void onImageSaved(androidx.camera.core.ImageCapture.OutputFileResults output)
	            	{
	    		    errVlr.value = "";
	    		    synchronized (imageSavedLock)
	    		    	{
	    		    	// The flag is set under the lock before notify. The caller's loop rechecks
	    		    	// it, so a save that finishes before the wait is not missed.
	    		    	saved.set(true);
	            		imageSavedLock.notify();
	    		    	}
	            	}
	            
	            @Override public void onError(androidx.camera.core.ImageCaptureException exception)
	            	{
	    		    errVlr.value = CUtil.ExceptionToString(exception);
	    		    synchronized (imageSavedLock)
	    		    	{
	    		    	saved.set(true);
	            		imageSavedLock.notify();
	    		    	}
	            	}

	            @Override public void onCaptureStarted()
		            {
		            androidx.camera.core.ImageCapture.OnImageSavedCallback.super.onCaptureStarted();
		            }
	
	            @Override public void onCaptureProcessProgressed(int i)
		            {
		            androidx.camera.core.ImageCapture.OnImageSavedCallback.super.onCaptureProcessProgressed(i);
		            }

	            @Override public void onPostviewBitmapAvailable(Bitmap bitmap) 
	            	{
	            	androidx.camera.core.ImageCapture.OnImageSavedCallback.super.onPostviewBitmapAvailable(bitmap);
				    }
	            }
		    );

	    synchronized (imageSavedLock)
	    	{
	        try
	            {
	        	while (!saved.get())
	        		imageSavedLock.wait();
	            }
	        catch (InterruptedException ignore)
	        	{
	        	}
	    	}

        // An empty error string means the file was saved.
        errorMessage = errVlr.value;
        if (!errorMessage.equals(""))
		    return -1;

		return 0;
		}
    }
