package com.talbeto.sdk.exception;

/**
 * Raised by app.core.CommandDispatcher when a command ends this way.
 */
public class NotConnectException extends Exception {
}
