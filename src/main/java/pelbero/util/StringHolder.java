package pelbero.util;

/** A String out-parameter. */
public class StringHolder {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }
}
