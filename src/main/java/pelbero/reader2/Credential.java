package pelbero.reader2;

/** A secret that grants access to a tag. */
public interface Credential {
}
