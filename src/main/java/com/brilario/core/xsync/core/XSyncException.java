/*
 * Checked exception for sync failures that can carry an error code, the side that threw it and
 * whether its message can be shown to the user. The constructors combine message, cause and side.
 * The side defaults to UNKNOWN, the error code to zero and the user-friendly flag to false, unless
 * a constructor or setter changes them.
 */
package com.brilario.core.xsync.core;

/**
 * XSync exception class
 */
public class XSyncException extends Exception {

    /**
     * Zero unless setErrorCode is called, because no constructor takes it.
     */
    private int errorCode;

    /*
     * Specifies server or client exception was thrown
     **/
    private DestType thrown = DestType.UNKNOWN;

    /*
     * Signifies that exception message is friendly to have be in the user stacktrace
     **/
    boolean userFriendlyMessage = false;

    public XSyncException() {
    }

    public XSyncException(DestType thrown) {
        this.thrown = thrown;
    }

    public XSyncException(String message) {
        super(message);
    }

    public XSyncException(String message, DestType thrown) {
        super(message);
        this.thrown = thrown;
    }

    public XSyncException(String message, Throwable cause) {
        super(message, cause);
    }

    public XSyncException(String message, Throwable cause, DestType thrown) {
        super(message, cause);
        this.thrown = thrown;
    }

    /**
     * The only constructor that sets the user-friendly flag; the side stays UNKNOWN here.
     */
    public XSyncException(String message, boolean userFriendlyMessage) {
        super(message);
        this.userFriendlyMessage = userFriendlyMessage;
    }

    public XSyncException(Throwable cause) {
        super(cause);
    }

    public XSyncException(Throwable cause, DestType thrown) {
        super(cause);
        this.thrown = thrown;
    }

    public DestType getThrown() {
        return thrown;
    }

    public void setThrown(DestType thrown) {
        this.thrown = thrown;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isUserFriendlyMessage() {
        return userFriendlyMessage;
    }

    public void setUserFriendlyMessage(boolean userFriendlyMessage) {
        this.userFriendlyMessage = userFriendlyMessage;
    }

    /**
     * Side that raised the exception. UNKNOWN is used when a constructor is given no side.
     */
    public enum DestType {
        UNKNOWN,
        SERVER_EXCEPTION,
        CLIENT_EXCEPTION
    }
}
