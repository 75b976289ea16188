/*
 * Part of the stand-in for the RFID reader SDK's enums, a vendor library that no registry serves:
 * the token of each constant in a command's text is its name in lower case.
 */
package com.zebra.rfid.api3;

import java.util.Locale;

final class Tokens {
    private Tokens() {
    }

    static String of(Enum<?> constant) {
        return constant.name().toLowerCase(Locale.ROOT);
    }

    /** The constant for the token, or null for an unknown one. */
    static <E extends Enum<E>> E find(Class<E> type, String token) {
        for (E constant : type.getEnumConstants()) {
            if (of(constant).equalsIgnoreCase(token)) {
                return constant;
            }
        }
        return null;
    }
}
