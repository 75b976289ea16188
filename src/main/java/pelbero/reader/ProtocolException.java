package pelbero.reader;

/** A reply of the module that broke the frame rules: no start byte, a bad CRC, another opcode. */
public class ProtocolException extends TagOperationException {
    public ProtocolException(String message) {
        super(message);
    }
}
