/*
 * Declares a ControllerException subtype whose four constructors pass the message and cause
 * unchanged to the superclass.
 */
package com.brilario.mt.controller;

public class InvalidObjectRefException extends ControllerException {

    public InvalidObjectRefException() {
        super();
    }

    public InvalidObjectRefException(String message) {
        super(message);
    }

    public InvalidObjectRefException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public InvalidObjectRefException(Throwable throwable) {
        super(throwable);
    }

}
