package com.milerel.kclientlibv60;

/** Out-parameter of a scanner back-end: the symbology codes it has enabled. */
public class ScanLock {
    public int[] values;
}
