package pelbero.reader2;

/** A module reply that a parameter's value could not be turned from or into. */
public class ConverterException extends RfidException {
    public ConverterException(RfidException.ErrorType errorType, int code) {
        super(errorType, code);
    }
}
