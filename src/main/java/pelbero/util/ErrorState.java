package pelbero.util;

/** The last error of a form script: its code, message, internal code and the action it stopped. */
public class ErrorState {
    public int code;
    public String message;
    public String internalCode;
    public int actionId;
}
