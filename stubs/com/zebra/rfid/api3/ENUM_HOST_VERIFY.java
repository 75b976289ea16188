/*
 * Stand-in for the RFID reader SDK's host verification modes, a vendor library that no registry serves.
 */
package com.zebra.rfid.api3;

public enum ENUM_HOST_VERIFY {
    NONE, VERIFY;

    public String getEnumValue() {
        return Tokens.of(this);
    }

    public static ENUM_HOST_VERIFY getEnum(String value) {
        return Tokens.find(ENUM_HOST_VERIFY.class, value);
    }
}
