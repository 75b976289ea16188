/*
 * Checked exception that carries a plain failure message through the RFID reader calls.
 */
package app.rfid;

public class ReaderException extends Exception {

    public ReaderException(String msg) {
        super(msg);
    }
}
