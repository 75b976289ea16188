package com.honeywell.aidc;

/** Stand-in (see AidcManager): The scanner service, or its device, can't be used now. */
public class ScannerUnavailableException extends Exception {
}
