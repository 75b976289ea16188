/*
 * Password credential holding a 32-bit value, given directly or parsed from hex text whose first
 * four bytes form the value in big-endian order.
 */
package pelbero.reader2;

public class Password
  implements Credential
{
  int value;
  byte[] bytes;
  
  public Password(int value) {
    this.value = value;
  }
  
  public Password(String passwordString) throws ErrorCodeException {
    try {
      byte[] bytesFromString = ByteUtils2.hexToBytes(passwordString);
      this.bytes = bytesFromString;
      // Masking with 0xFF stops sign extension, so bytes 12 34 56 78 give 0x12345678. Fewer than
      // four bytes fail inside the try and are rethrown.
      int part1 = (bytesFromString[0] & 0xFF) << 24;
      int part2 = (bytesFromString[1] & 0xFF) << 16;
      int part3 = (bytesFromString[2] & 0xFF) << 8;
      int part4 = bytesFromString[3] & 0xFF;
      this.value = part1 | part2 | part3 | part4;
    } catch (Exception ex) {
      throw new ErrorCodeException(RfidException.ErrorType.PARAMS_EORROR, "8 hex chars");
    } 
  }
}
