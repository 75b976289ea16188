/*
 * Names four inventory targets, A, B, AB and BA, without data.
 */
package pelbero.reader2;

public enum InventoryTarget {
  A, B, AB, BA;
}
