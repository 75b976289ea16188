package com.milerel.kclientlibv60;

/** The log that the form hands to a scanner back-end when it opens one. */
public class MessageLog {
}
