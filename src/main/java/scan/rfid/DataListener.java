/*
 * Callback interface that receives the first count bytes of each arriving data array.
 */
package scan.rfid;

public interface DataListener {

    void onData(byte[] data, int count);
}
