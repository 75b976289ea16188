package com.honeywell.aidc;

/** Stand-in (see AidcManager): The reader can't take what was sent to it: it is closed. */
public class UnsupportedPropertyException extends Exception {
}
