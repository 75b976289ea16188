/*
 * Stand-in for the base class of the RFID reader ASCII-protocol SDK's commands (a vendor library that
 * no registry serves): a command reads itself from its text form and writes itself back.
 */
package com.zebra.ASCII_SDK;

public abstract class Command {
    public abstract void FromString(String text);

    public abstract COMMAND_TYPE getCommandType();

    public abstract String ToString();
}
