/*
 * Names four session constants, Session0 through Session3, with ordinals zero to three.
 */
package pelbero.reader2;

public enum SessionId {
  Session0, Session1, Session2, Session3;
}
