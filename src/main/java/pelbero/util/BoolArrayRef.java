package pelbero.util;

/** A boolean[] out-parameter. */
public class BoolArrayRef {
    public boolean[] value;

    public BoolArrayRef(boolean[] value) {
        this.value = value;
    }
}
