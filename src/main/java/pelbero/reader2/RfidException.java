/*
 * Checked exception for reader failures. It carries an error type, an optional numeric code and a
 * description, or an info text for the message-only constructor. The typed constructors derive
 * errorName from the type, and set hasCode according to whether a code is passed. formatCode,
 * getCode and describe read these fields.
 */
package pelbero.reader2;

public class RfidException extends Exception  {
    private boolean hasCode;
    private int code;
    private String errorName;
    private String info;
    private String description;
    private ErrorType errorType;
    
  public RfidException(String info) { super(info);
    this.info = info;
    this.code = -1;
  } private void resolveErrorName() {
    // The switch throws NullPointerException if errorType is null. Each case stores the constant's
    // own spelling as the name.
    switch (this.errorType) {
      case OPFAILED_EORROR:
        this.errorName = "OPFAILED_EORROR";
        break;
      
      case PORT_OP_EORROR:
        this.errorName = "PORT_OP_EORROR";
        break;
      
      case PARAMS_EORROR:
        this.errorName = "PARAMS_EORROR";
        break;
      
      case HARDWAREALERT_EORROR:
        this.errorName = "HARDWAREALERT_EORROR";
        break;
      
      case SERIOUS_EORROR:
        this.errorName = "SERIOUS_EORROR";
        break;
      
      case COMMUNICATION_DATA_EORROR:
        this.errorName = "COMMUNICATION_DATA_EORROR";
        break;
      
      case SYSTEM_EORROR:
        this.errorName = "SYSTEM_EORROR";
        break;
      
      case TAG_EORROR:
        this.errorName = "TAG_EORROR";
        break;
      
      case UNDEFINE_EORROR:
        this.errorName = "UNDEFINE_EORROR";
        break;
    } 
  }
  protected String getErrorName() {
    return this.errorName;
  }
  
  /**
   * Code 255 gives ErrorCode:ff(16) 255(10). Without a code the result is empty.
   */
  protected String formatCode() {
    String s = "";
    if (this.hasCode)
      s = String.format("ErrorCode:%x(16) %d(10)", new Object[] { Integer.valueOf(this.code), Integer.valueOf(this.code) }); 
    return s;
  }
  
  protected String getDescription() {
    return this.description;
  }
  
  public int getCode() {
    int result = 0;
    // Returns 0 when no code was given, which can't be told apart from a real code of 0.
    if (this.hasCode)
      result = this.code; 
    return result;
  }
  
  public String describe() {
    String s = "";
    // The code is always formatted, so a code-less exception shows ffffffff(16) -1(10). The Info
    // slot receives errorName, and the trailing info is null for the typed constructors, so the
    // text null is appended.
    s = String.format("ErrorCode:%x(16) %d(10)"
      + " Info:%s"
      + "  Describe:%s ", new Object[] { Integer.valueOf(this.code), Integer.valueOf(this.code), this.errorName, this.description }) + this.info;
    return s;
  }
  
  /**
   * The typed constructors use the no-argument Exception constructor, so getMessage returns null
   * for them.
   */
  public RfidException(RfidException.ErrorType errorType, int code, String description) {
    this.errorType = errorType;
    this.code = code;
    this.hasCode = true;
    this.description = description;
    resolveErrorName();
  }
  
  public RfidException(RfidException.ErrorType errorType, String description) {
    this.errorType = errorType;
    this.code = -1;
    this.hasCode = false;
    this.description = description;
    resolveErrorName();
  }
  
  public RfidException(RfidException.ErrorType errorType, int code) {
    this.errorType = errorType;
    this.code = code;
    this.hasCode = true;
    this.description = "";
    resolveErrorName();
  }

  
  public enum ErrorType
  {
    PARAMS_EORROR, PORT_OP_EORROR, COMMUNICATION_DATA_EORROR, SYSTEM_EORROR, OPFAILED_EORROR, HARDWAREALERT_EORROR, SERIOUS_EORROR, TAG_EORROR, UNDEFINE_EORROR;
  }
}
