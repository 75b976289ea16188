package pelbero.reader;

/** The module reported an internal assertion (a status 0x7Fxx). */
public class ReaderAssertException extends TagOperationException {
    public ReaderAssertException(String message) {
        super(message);
    }
}
