/*
 * Stand-in for the RFID reader SDK's endpoint operations, a vendor library that no registry serves.
 */
package com.zebra.rfid.api3;

public enum ENUM_EP_OPERATION {
    ADD, UPDATE, DELETE;

    public String getEnumValue() {
        return Tokens.of(this);
    }

    public static ENUM_EP_OPERATION getEnum(String value) {
        return Tokens.find(ENUM_EP_OPERATION.class, value);
    }
}
