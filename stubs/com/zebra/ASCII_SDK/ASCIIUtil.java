/*
 * Stand-in for the RFID reader ASCII-protocol SDK's text helpers (a vendor library that no registry
 * serves). A command's text is split on '.' into nodes; a node is an option name, then its value.
 */
package com.zebra.ASCII_SDK;

public final class ASCIIUtil {
    private ASCIIUtil() {
    }

    /** The value of the first node named name, trimmed; null when no node has that name. */
    public static String GetNodeValue(String[] nodes, String name) {
        for (String node : nodes) {
            String[] parts = node.trim().split("\\s+", 2);
            if (parts[0].equals(name)) {
                return parts.length > 1 ? parts[1].trim() : "";
            }
        }
        return null;
    }

    public static boolean IsNodePresent(String[] nodes, String name) {
        return GetNodeValue(nodes, name) != null;
    }

    public static boolean isNullOrBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
