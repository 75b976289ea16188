package pelbero.reader;

/** A command of the serial SLR module that failed. */
public class TagOperationException extends Exception {
    public TagOperationException(String message) {
        super(message);
    }
}
