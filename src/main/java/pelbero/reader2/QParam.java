/*
 * Abstract base, with no members, for the static and dynamic Q parameter types.
 */
package pelbero.reader2;

public abstract class QParam {}
