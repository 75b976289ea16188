/*
 * Names three Tari length choices as plain constants without attached values.
 */
package pelbero.reader2;

public enum TariLength {
  TARI_25US, TARI_12_5US, TARI_6_25US;
}
