package pelbero.reader2;

/** A selection of tags or of tag memory that an operation applies to. */
public abstract class SelectBase {
}
