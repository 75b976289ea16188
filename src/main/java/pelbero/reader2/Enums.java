package pelbero.reader2;

/** Enum constants by the index a module reports. */
final class Enums {
    private Enums() {
    }

    static <T> T fromIndex(T[] values, int index) {
        return values[index];
    }
}
