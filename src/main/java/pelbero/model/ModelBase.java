/*
 * Empty abstract base class with no members or behavior.
 */
package pelbero.model;

public abstract class ModelBase {
}
