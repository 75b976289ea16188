package rfid.comm;

import pelbero.reader2.RfidException;

/** A failure of a reader connection or of its settings store. */
public class ParamStoreException extends RfidException {
    public ParamStoreException(RfidException.ErrorType errorType, String description) {
        super(errorType, description);
    }

    public String getErrorMessage() {
        return getDescription();
    }
}
