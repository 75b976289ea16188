package pelbero.reader;

/** The module answered with an error status. */
public class ReaderCodeException extends TagOperationException {
    public ReaderCodeException(int statusCode) {
        super(String.format("ErrorCode:%x(16) %d(10)", statusCode, statusCode));
    }
}
