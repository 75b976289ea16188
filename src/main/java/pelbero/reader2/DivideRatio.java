/*
 * Names two divide-ratio choices, DR8 and DR64_3, with no attached values.
 */
package pelbero.reader2;

public enum DivideRatio {
  DR8, DR64_3;
}
