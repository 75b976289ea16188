package pelbero.util;

/** A String[] out-parameter. */
public class StringArrayRef {
    public String[] value;

    public StringArrayRef(String[] value) {
        this.value = value;
    }
}
