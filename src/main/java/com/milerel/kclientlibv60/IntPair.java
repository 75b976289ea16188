package com.milerel.kclientlibv60;

//simple integer pair
public class IntPair {
    /**
     * Both fields are mutable and package-visible, and start at zero.
     */
    int width=0;
    int height=0;
}
