package com.milerel.kclientlibv60;

//simple integer pair
public class IntPair {
    /**
     * Both fields are mutable and package-visible, and start at zero.
     */
    int first=0;
    int second=0;
}
