/*
 * Abstract marker base; its package-private constructor limits subclasses to this package.
 */
package pelbero.reader2;

public abstract class FlagBase {
  FlagBase() {}
}
