package pelbero.reader2;

/** An error that a module reported, or a parameter it refused. */
public class ErrorCodeException extends RfidException {
    public ErrorCodeException(RfidException.ErrorType errorType, String description) {
        super(errorType, description);
    }

    public ErrorCodeException(RfidException.ErrorType errorType, int code) {
        super(errorType, code);
    }
}
