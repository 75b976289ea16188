/*
 * Names the region codes as plain constants, with Unknown as the last.
 */
package pelbero.reader2;

public enum RegionCode {
  NA, China, Europe1, Europe2, Europe3, Korea, IN, OPEN, China2, Unknown;
}
