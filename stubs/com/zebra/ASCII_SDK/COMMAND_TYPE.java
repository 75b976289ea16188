/*
 * Stand-in for the RFID reader ASCII-protocol SDK's command kinds (a vendor library that no registry
 * serves): the kinds the project's commands report.
 */
package com.zebra.ASCII_SDK;

public enum COMMAND_TYPE {
    COMMAND_ENDPOINTCONFIG
}
