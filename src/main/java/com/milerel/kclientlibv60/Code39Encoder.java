package com.milerel.kclientlibv60;

/** Code 39 (full ASCII): how many symbols a text takes. */
public class Code39Encoder {
    /** The characters that take one symbol; any other one takes two (a shift and a letter). */
    static final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";

    /** Symbols of the text, with the start and stop symbols. */
    static int symbolCount(String text) {
        int count = 2;
        for (int i = 0; i < text.length(); i++)
            count += CHARACTERS.indexOf(text.charAt(i)) >= 0 ? 1 : 2;
        return count;
    }
}
