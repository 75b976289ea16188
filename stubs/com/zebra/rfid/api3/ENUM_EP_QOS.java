/*
 * Stand-in for the RFID reader SDK's message delivery levels, a vendor library that no registry serves.
 */
package com.zebra.rfid.api3;

public enum ENUM_EP_QOS {
    QOS0, QOS1, QOS2;

    public String getEnumValue() {
        return Tokens.of(this);
    }

    public static ENUM_EP_QOS getEnum(String value) {
        return Tokens.find(ENUM_EP_QOS.class, value);
    }
}
