/*
 * Lists four encodings, each paired with a code from 0 to 3 in order.
 */
package pelbero.reader2;

public enum TagEncoding {
  FM0(0),
  M2(1),
  M4(2),
  M8(3);
  
  int code;
  
  TagEncoding(int code) {
    this.code = code;
  }
}
