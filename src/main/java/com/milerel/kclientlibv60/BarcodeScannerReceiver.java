package com.milerel.kclientlibv60;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import pelbero.util.IntRef;
import shared.util.ScanOptions;
import pelbero.util.StringHolder;

/**
 * Receives scan broadcasts from the scanner. A scan either wakes a pending waitForScan call or
 * goes to the main form. Methods return 0 on success, or a negative code with lastError set; -912
 * means no scanner is open.
 */
public class BarcodeScannerReceiver extends BroadcastReceiver {

    private String lockTag="",unlockTag="";		//passed along with each scan
    private String lastError="";				//description of last error
	pelbero.f.a scanner=null;					//reference to the scanner object
    boolean triggerLocked=false;		//last value passed to setTriggerLocked
    boolean registered=false;				//true after unregister() detached the receiver
	Context context;						//context that is listening for scan events
	private String scanMode=ScanOptions.MODE_STRING;  //contains the current scan data mode
	private volatile boolean waitingForScan =false;		//true if expecting a scan to happen
	private Object scanLock=null;				//used for waiting for scan to happen
	private AtomicBoolean scanReceived =null;	//true if a scan was received
	private String scanData="";					//data that was sent from scanner
	private int scanType=-1;					//type of the barcode from scanner
    boolean legacyDevice=false;					//true if using SE2030W or similar device
	
	private void detectLegacyDevice() {
		if (scanner==null) return;
		//read the code reported by the scanner
		int code=scanner.f();
		//table of device names and their codes
		Map<String, Integer> map= scanner.e();
	    if (map!=null) {
	    	String s="";
	    	for (Map.Entry<String, Integer> entry: map.entrySet()) {
	    		//look up the code, get the device name
                if (Integer.valueOf(code).equals(entry.getValue())) {
                	s=entry.getKey();
                	break;
                }
            }
           	// When no table entry matches, s stays empty, none of the name checks match, and the
           	// manufacturer decides.
           	s=s.toUpperCase();
            //see if we have an exact match for this scanner to the table
           	if (s.equalsIgnoreCase("N6603")) {legacyDevice=false; return;}
           	if (s.equalsIgnoreCase("SE2030W")) {legacyDevice=true; return;}
           	if (s.equalsIgnoreCase("SE203X")) {legacyDevice=true; return;}
           	//for any other device that starts with 'SE' treat it as legacy
           	if (s.startsWith("SE")) {legacyDevice=true; return;}
        	s=Build.MANUFACTURER;
        	//Codex/Urovo devices are treated as legacy
	    	if(s.toUpperCase().contains("UROVO") || s.toUpperCase().contains("CODEX")) {
	    		legacyDevice=true; return;
	    	}
	    }
	    //check the model of the device
	    String s=Build.MODEL;
    	if(s.toUpperCase().contains("EA320") || s.toUpperCase().contains("HT380"))
    		legacyDevice=true;
    	else
    		legacyDevice=false;	    		
	}
	
	//collect the symbology codes that are supported and enabled;
	//the number of collected codes goes to numCodes
	int readEnabledCodes(ScanLock result, IntRef numCodes) {
		if (scanner==null) {
			lastError="Not connected to scanner!";
			return -912;
		}
		int[] s,n;
		int count,found;
		pelbero.g.a code;
		// Holds 128 codes; only the first numCodes entries are meaningful.
		n=new int[128];
		try {
			s=SymbologyTable.codes;
			count=s.length;
			found=0;
			for (int i=0; i<count; i++) {
				 code=toBarcodeType(s[i]);
				 // Codes that toBarcodeType cannot map are skipped.
				 if (code==null) continue;
				 if (!scanner.h(code)) continue;
				 if (!scanner.g(code)) continue;
			   n[found]=s[i]; found++;
			}
		} catch(Exception ex) {
			lastError=CUtil.exceptionText(ex);
			return -905;
		}
		// result and numCodes are written only on success; after an exception they are left
		// untouched and -905 is returned.
		result.values=n;
		numCodes.value=found;
		return 0;
	}


	//return the text description of the last error
    public String getLastError() {return lastError;}
	
    
    public int getParameter(String name, StringHolder value, String options) {
    	if (scanner==null) {
    		lastError="Not connected to scanner!";
    		return -912;
    	}
        try {
        	// Parameter names ignore case; unknown names return -6.
        	if (name.equalsIgnoreCase(ScanOptions.PARAM_SCAN_MODE)) 
        		value.value=scanMode;
        	else if (name.equalsIgnoreCase(ScanOptions.PARAM_TOGGLE)) {
				int[] parm = new int[1];
				parm[0]=12;
				int[] val = scanner.c(parm);
        		// Only 0 reads as off; any other value reads as on.
        		if (val[0]==0) value.value=ScanOptions.VALUE_OFF;
        		else value.value=ScanOptions.VALUE_ON;
        	} else {
        		lastError="Invalid or unsupported parameter!";
        		return -6;
        	}
        } catch (Exception e) {
            lastError = "Error reading scanner configuration!\r\n" + CUtil.exceptionText(e);
            return -6;
        }
		return 0;
	}



	/**
	 * Opens the scanner, registers this receiver for the scanner's broadcast action and records
	 * state. On an exception it returns -908 and leaves the fields unchanged.
	 */
	public int open(Context activity) {
		try {
			pelbero.f.a sp=new pelbero.f.a();
			if (!sp.j()) {
				lastError="Unable to open scanner!";
				return -908;
			}
			int[] a=new int[2];
			a[0]=70000;
			a[1]=8;
			int[] b,c;
			c=sp.c(a);
			c[0]=0;
			sp.k(a,c);
			IntentFilter intentFilter = new IntentFilter();
			 b=new int[2];
			 b[0]=200000;
			 b[1]=200002;
			 String[] s=sp.d(b);
			intentFilter.addAction(s[0]);
			androidx.core.content.ContextCompat.registerReceiver(activity, this, intentFilter, 2);
			sp.i();
			triggerLocked=false;
			// Assigned only after registration, so scanner stays null if an earlier step throws.
			scanner=sp;
			context=activity;
			// Reset so that a later unregister detaches the receiver again.
			registered=false;
			waitingForScan =false;
			// Must follow the assignment of scanner, since detectLegacyDevice returns early while
			// scanner is null.
			detectLegacyDevice();
		} catch(Exception ex) {
			lastError=CUtil.exceptionText(ex);
			return -908;
		}
		return 0;
	}

	 /**
	  * Maps SymbologyTable codes to the scanner's enum; unlisted codes give null, which callers
	  * skip.
	  */
	 pelbero.g.a toBarcodeType(int type) {
		 switch(type) {
			case 3: return pelbero.g.a.UPCA;
			case 4: return pelbero.g.a.UPCE;
			case 108: return pelbero.g.a.UPCE1;
			case 2: return pelbero.g.a.EAN8;
			case 1: return pelbero.g.a.EAN13;
			case 25: return pelbero.g.a.CODE93;
			case 23: return pelbero.g.a.CODE128;
			case 37: return pelbero.g.a.GS1_14;
			case 34: return pelbero.g.a.GS1_128;
			case 38: return pelbero.g.a.GS1_LIMIT;
			case 39: return pelbero.g.a.GS1_EXP;
			case 103: return pelbero.g.a.CODE32;
			case 19: return pelbero.g.a.CODABAR;
			case 13: return pelbero.g.a.CODE39;
			case 26: return pelbero.g.a.CODE11;
			case 15: return pelbero.g.a.INTERLEAVED25;
			case 16: return pelbero.g.a.DISCRETE25;
			case 68: return pelbero.g.a.CHINESE25;
			case 17: return pelbero.g.a.MATRIX25;
			case 21: return pelbero.g.a.MSI;
			case 71: return pelbero.g.a.TRIOPTIC;
			case 33: return pelbero.g.a.PDF417;
			case 36: return pelbero.g.a.MICROPDF417;
			case 74: return pelbero.g.a.AZTEC;
			case 40: return pelbero.g.a.DATAMATRIX;
			case 41: return pelbero.g.a.QRCODE;
			case 42: return pelbero.g.a.MAXICODE;
			case 106: return pelbero.g.a.POSTAL_ROYALMAIL;
			case 62: return pelbero.g.a.POSTAL_PLANET;
			case 61: return pelbero.g.a.POSTAL_POSTNET;
			case 65: return pelbero.g.a.POSTAL_AUSTRALIAN;
			case 66: return pelbero.g.a.POSTAL_JAPAN;
		 }
		 return null;
	 }


	public int unregister() {
        if (scanner == null) return 0;
        if (context == null) return 0;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; this flag keeps a repeated call from reaching it.
        if (registered) return 0;
		registered=true;
		if (context!=null)
		context.unregisterReceiver(this);
		return 0;
	}

    public int register() {
       //do nothing if there is no scanner loaded
       if (scanner==null) return 0;
       //don't do anything if there is no context
       if (context==null) return 0;
       // Registers for the same action that open used.
       IntentFilter intentFilter = new IntentFilter();
		int[] a=new int[2];
		 a[0]=200000;
		 a[1]=200002;
		 String[] c=scanner.d(a);
		intentFilter.addAction(c[0]);
		androidx.core.content.ContextCompat.registerReceiver(context, this, intentFilter, 2);
		registered=false;
        return 0;
    }


	/**
	 * Blocks the caller for up to timeout milliseconds. A timeout of 0 waits until notified. A
	 * negative timeout makes wait throw, which is ignored, so the call ends as a timeout at once.
	 */
	int waitForScan(int timeout, boolean trigger, StringHolder data, IntRef type) {
		if (scanner==null) {
			lastError="Not connected to scanner!";
			return -912;
		}
	   	// Saved so that only a trigger state changed by this call is restored.
	   	boolean save_trig=triggerLocked;
		//see if we need to unlock the trigger
		if (!save_trig) setTriggerLocked(true,lockTag, unlockTag);
		if(trigger) {
			if (!scanner.l()) {
				lastError="Unable to start decoding!";
				if (!save_trig) setTriggerLocked(false, lockTag, unlockTag);
				return -915;
			}
		}
		// A fresh lock and flag for each wait; onReceive uses them only while waitingForScan is
		// true.
		scanLock=new Object();
		scanReceived =new AtomicBoolean(false);
		waitingForScan =true;
		//now wait for a scan to occur
		synchronized (scanLock)  {
			try {
				scanLock.wait(timeout);
			} catch(Exception ex) {}
		    // The flag, not the wake-up, decides the outcome. On a timeout decoding is stopped if
		    // it was started, the trigger is restored and -903 is returned.
		    if (!scanReceived.get()) {
		    	if (trigger) scanner.m();
		     	//put back trigger lock if necessary
		     	if (!save_trig) setTriggerLocked(false, lockTag, unlockTag);
		        waitingForScan =false;
		     	lastError="Timeout waiting for scan!";
		     	return -903;
		    }
		}
		//send the scan data back to caller
		data.value = scanData;
		type.value = toScanType(scanType);
		if(trigger) scanner.m();
		//put back trigger lock if necessary
		if (!save_trig) setTriggerLocked(false, lockTag, unlockTag);
		//scanner is no longer waiting
        waitingForScan =false;
		return 0;
	}

	//true unlocks the trigger, false locks it; the tags are kept for later scans
	public int setTriggerLocked(final boolean value, final String lockstr, final String unlockstr) {
		if (scanner==null) {
			lastError="Not connected to scanner!";
			return -912;
		}
		// Tags and state are stored before the scanner call, so they change even when the call
		// fails with -915.
		lockTag = lockstr;
		unlockTag = unlockstr;
		triggerLocked = value;
		try {
			if (value) {
				if (!scanner.n()) {
					lastError = "Unable to unlock trigger!";
					return -915;
				}
			} else {
				if (!scanner.i()) {
					lastError = "Unable to lock trigger!";
					return -915;
				}
			}
		} catch (Exception ex){
			lastError=CUtil.exceptionText(ex);
			return -915;
		}
	    return 0;
	}

	/**
	 * Enables the mapped codes listed in enabledCodes and disables every other mapped code; codes
	 * h rejects are left alone, and only changed settings are written.
	 */
	int applyEnabledCodes(final int[] enabledCodes, int whichType) {
	    //enable or disable each supported symbology to match enabledCodes
		if (scanner==null) {
			lastError="Not connected to scanner!";
			return -912;
		}
	    try {
			boolean enabled,currently_enabled;
			int[] s=SymbologyTable.codes;
			int count = s.length;
			pelbero.g.a code;
			for (int i = 0; i < count; i++) {
				code = toBarcodeType(s[i]);
				if (code==null) continue;
				enabled=SymbologyTable.contains(enabledCodes, enabledCodes.length,s[i]);
				if (!scanner.h(code)) continue;
				currently_enabled=scanner.g(code);
				if (currently_enabled!=enabled)
					scanner.b(code,enabled);
			}
		} catch(Exception ex) {
			lastError=CUtil.exceptionText(ex);
			return -905;
		}
       return 0;
	}

    public int setParameter(String name, String value, String options) {
        if (scanner==null) {
    		lastError="Not connected to scanner!";
    		return -912;
    	}
        try {
            if (name.equalsIgnoreCase(ScanOptions.PARAM_SCAN_MODE)) {
                // Stored as given without checking; onReceive compares it ignoring case, and any
                // unmatched mode falls back to the string extra.
                scanMode = value;
            } else if (name.equalsIgnoreCase(ScanOptions.PARAM_TOGGLE)) {
                //see if turning on or off
        		int[] val=new int[1];
                int[] parm = new int[1];
                parm[0]=12;
                // ON, ON_SECONDARY and ON_TERTIARY all write 1; any other value writes 0.
                if (value.equalsIgnoreCase(ScanOptions.VALUE_ON)) val[0]=1;
                else if (value.equalsIgnoreCase(ScanOptions.VALUE_ON_SECONDARY)) val[0]=1;
                else if (value.equalsIgnoreCase(ScanOptions.VALUE_ON_TERTIARY)) val[0]=1;
                else val[0]=0;
                scanner.k(parm,val);
            } else {
                lastError = "Invalid or unsupported parameter!";
                return -6;
            }
        } catch (Exception e) {
            lastError = "Error configuring scanner!\r\n" + CUtil.exceptionText(e);
            return -6;
        }
		 return 0;
    }



    public int close() {
        // Any exception returns -915 and skips the remaining steps, including the registered
        // reset.
        try {
			if (context!=null && !registered)
            context.unregisterReceiver(this);
			context=null;
			if (scanner!=null) {
				scanner.n();
			scanner.a();
			scanner=null;
			}
        } catch(Exception ex) {
        	lastError=CUtil.exceptionText(ex);
        	return -915;
        }
        registered = false;
        return 0;
    }

	int toScanType(int scanType) {
		String s=Build.MANUFACTURER;
		//legacy Codex/Urovo devices use their own type table
		if (s.toUpperCase().contains("UROVO") || s.toUpperCase().contains("CODEX")) {
			if (legacyDevice)
			return toLegacyScanType(scanType);
		}
		return ScanTypeTable.toScanType(scanType,legacyDevice);
	}


	//converts the barcode type reported by a legacy Codex/Urovo scanner to a scan type code;
	//unknown types are returned negated
	int toLegacyScanType(int scanType) {
		 // Example: 9 gives 3, and 36 gives -36.
		 switch(scanType) {
			case 1: return 13;
			case 2: return 16;
			case 3: return 17;
			case 4: return 15;
			case 5: return 19;
			case 7: return 25;
			case 8: return 23;
			case 9: return 3;
			case 10: return 4;
			case 11: return 1;
			case 12: return 2;
			case 14: return 21;
			case 17: return 37;
			case 18: return 38;
			case 19: return 39;
			case 22: return 33;
			case 23: return 40;
			case 24: return 42;
			case 25: return 71;
			case 26: return 103;
			case 29: return 36;
			case 31: return 41;
			case 32: return 74;
			case 34: return 62;
			case 35: return 61;
			case 36: return -scanType;
			case 37: return -scanType;
			case 38: return 106;
			case 39: return 65;
			case 40: return -scanType;
			case 41: return 66;
			case 42: return 34;
			case 43: return 59;
			case 44: return -scanType;
			case 45: return 68;
			case 46: return 26;
			case 47: return 108;
			case 48: return 70;
			case 49: return -scanType;
			default: return -scanType;
		 }
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        intent.getByteArrayExtra("barcode");
        // A missing or zero length ignores the scan mode and uses the string extra.
        int length=intent.getIntExtra("length",0);
        byte barcodeType=intent.getByteExtra("barcodeType", (byte) 0);
		String data=null;
		if (scanMode.equalsIgnoreCase(ScanOptions.MODE_DECIMAL) && length>0) {
			data = CUtil.bytesToDecimal(intent.getByteArrayExtra("barcode"));
		} else if (scanMode.equalsIgnoreCase(ScanOptions.MODE_HEX) && length>0) {
			data=CUtil.bytesToHex(intent.getByteArrayExtra("barcode"));
		} else if (scanMode.equalsIgnoreCase(ScanOptions.MODE_BYTES) && length>0) {
			data=CUtil.bytesToText(intent.getByteArrayExtra("barcode"));
		} else
   			data=intent.getStringExtra("barcode_string");
		// Null or empty data is dropped without notifying anyone.
		if (data==null) return;
		if (data.length()<=0) return;
      if (waitingForScan) {
       scanData=data;
       // The byte is sign-extended, so a type byte of 0x90 becomes -112.
       scanType=barcodeType;
	   // The flag is set before notify, so the waiter sees the scan even if it wakes for another
	   // reason. A scan taken by a waiter is not passed on to the main form.
	   scanReceived.set(true);   //wait for scan is ready to continue
	   synchronized (scanLock) {
			scanLock.notify();
	   }
       return;
    }
   	//save and send the scan
	CDadosCarregados.mainForm.handleScan(lockTag, data,unlockTag, CUtil.scanTypeName(toScanType(barcodeType)),false,"","");
	}
}
