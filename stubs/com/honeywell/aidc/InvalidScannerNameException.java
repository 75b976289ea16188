package com.honeywell.aidc;

/** Stand-in (see AidcManager): No device of the scanner service has the name asked for. */
public class InvalidScannerNameException extends Exception {
}
