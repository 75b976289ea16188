/*
 * Exception whose describe joins the error name, the formatted code and the description. The
 * two-argument constructor sets no code, so PARAMS_EORROR with x gives Describe:PARAMS_EORROR
 * ErrorCode: Info:x.
 */
package pelbero.reader2;

public class DescriptiveRfidException extends RfidException {
public DescriptiveRfidException(RfidException.ErrorType errorType, String info) {
    super(errorType, info); 
} @Override
  public String describe() {
    String s = "";
    StringBuilder sb = (new StringBuilder("Describe:")).append(getErrorName()).append(" ").append("ErrorCode:").append(formatCode()).append(" ").append("Info:").append(getDescription());
    s = sb.toString();
    return s;
  }
}
