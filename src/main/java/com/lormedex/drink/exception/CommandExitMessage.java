/*
 * Checked exception that providers and modifiers throw to stop a command run before the method is
 * invoked.
 */
package com.lormedex.drink.exception;

/**
 * Stops a command; its message is sent to the sender.
 */
public class CommandExitMessage extends Exception {
    public CommandExitMessage(String message) {
        super(message);
    }
}
