/*
 * Names two memory-access modes, word-only and block-only, as plain constants.
 */
package pelbero.reader2;

public enum AccessMode {
  WORD_ONLY, BLOCK_ONLY;
}
