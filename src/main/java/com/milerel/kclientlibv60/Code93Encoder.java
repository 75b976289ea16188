package com.milerel.kclientlibv60;

/** Code 93 (full ASCII): how many symbols a text takes. */
public class Code93Encoder {
    /** Symbols of the text (a character outside Code 39's set takes two), with start, the two check symbols and stop. */
    static int symbolCount(String text) {
        return Code39Encoder.symbolCount(text) + 2;
    }
}
