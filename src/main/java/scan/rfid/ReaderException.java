/*
 * Checked exception with no message, thrown when a probe gets no reply or a buzzer command cannot
 * be sent.
 */
package scan.rfid;

public class ReaderException extends Exception {
}
