/*
 * Stand-in for the RFID reader SDK's endpoint kinds, a vendor library that no registry serves.
 */
package com.zebra.rfid.api3;

public enum ENUM_EP_TYPE {
    CONTROL, DATA, MANAGEMENT;

    public String getEnumValue() {
        return Tokens.of(this);
    }

    public static ENUM_EP_TYPE getEnum(String value) {
        return Tokens.find(ENUM_EP_TYPE.class, value);
    }
}
