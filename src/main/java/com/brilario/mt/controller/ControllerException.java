package com.brilario.mt.controller;

/**
 * A controller could not do its work; the message or the cause tells why.
 */
public class ControllerException extends Exception {

    public ControllerException() {
        super();
    }

    public ControllerException(String message) {
        super(message);
    }

    public ControllerException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public ControllerException(Throwable throwable) {
        super(throwable);
    }

}
