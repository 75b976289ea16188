package pelbero.util;

/** An int out-parameter. */
public class IntRef {
    public int value;

    public IntRef(int value) {
        this.value = value;
    }
}
