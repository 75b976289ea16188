package pt.sibs;

import android.content.Context;
import android.view.KeyEvent;

import com.milerel.kclientlibv60.MessageLog;
import com.milerel.kclientlibv60.ScanLock;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;

/**
In non SIBS compilations will just return error when using the scanner
*/
public class CNewlandNScanInterface
{
    /*
     Stores the last error message
     */
    public String m_lastErrorMsg = "";

    /*
     * Enable / Disable Barcode Reader
     */
    public int SetEnabled(boolean bEnable)
    {
        // No state is kept, so this fails the same way whether or not InitAPI was called first.
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    /*
     * Init the scan interface
     */
    public int InitAPI(Context context,MessageLog msgLog)
    {
        // Unlike the other methods, this returns -908 with its own message, so a caller can tell
        // this build's lack of scanner support apart from the -912 "not connected" result.
        m_lastErrorMsg = "Non SIBS compilation.";
        return -908;
    }

    /*
     * Uninit the scan interface
     */
    public int UninitAPI()
    {
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    /*
     * Read a barcode
     */
    public int ScanBarcode(int nTimeout, boolean bBeep, StringHolder pBuffer, IntRef pBufLen)
    {
        // pBuffer and pBufLen are never written, so callers must check for a negative result
        // before reading them.
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    /*
     * Set the specified bar code enabled
     * @param aEnabled given array code should contain code aims of bar code.
     * @param cEnabledLength the length of aEnabled
     * @return <0 : Error code; =0 : Success
     */
    public int SetEnabledSymbologies(int[] aEnabled, int cEnabledLength)
    {
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    /*
     * Get the list of specified enabled bar codes
     * @param pCount count of enabled bar codes
     * @return <0 : Error code; =0 : Success
     */
    public int GetEnabledSymbologies(ScanLock pLock,IntRef pCount)
    {
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    /**
     * Get the value of specified property
     * @param propId_str Property id
     * @param pBuf Property Buffer
     * @param defaultVal_str Default value
     * @return >=0 OK
     */
    public int GetParameter(String propId_str,StringHolder pBuf,String defaultVal_str)
    {
        // pBuf is not filled and defaultVal_str is not applied on this failure path.
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    /*
     * Set the value of specified property
     * @param propId_str Property id
     * @param sVal Property value
     * @return >=0 OK
     */
    public int SetParameter(String propId_str,String sVal, String issuer)
    {
        m_lastErrorMsg = "Not connected to scanner!";
        return -912;
    }

    // CALL THIS INSIDE YOUR ACTIVITY
    public boolean onKeyDown(int nKeyCode,KeyEvent pEvent)
    {
        // Returning false tells Android the key was not consumed, so normal key handling
        // continues.
        return(false);
    }

    // CALL THIS INSIDE YOUR ACTIVITY
    public boolean onKeyUp(int nKeyCode,KeyEvent pEvent)
    {
        return(false);
    }
}
