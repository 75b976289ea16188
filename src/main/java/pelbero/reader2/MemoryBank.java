/*
 * Names the four memory banks RESERVED, EPC, TID and USER as constants.
 */
package pelbero.reader2;

public enum MemoryBank {
  RESERVED, EPC, TID, USER;
}
