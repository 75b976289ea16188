package pelbero.reader2;

/** The air protocol of the tags. */
public enum TagProtocol {
    Gen2
}
