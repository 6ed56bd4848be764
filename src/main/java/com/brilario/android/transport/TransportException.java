/*
 * Checked exception for transport failures that can also carry an HTTP status code; the code stays
 * null unless the int constructor or the setter fills it in.
 */
package com.brilario.android.transport;

public class TransportException extends Exception {

    private Integer httpStatusCode = null;

    public TransportException() {
    }

    public TransportException(int httpStatusCode) {
        // The int is boxed, so a status code given here is never null.
        this.httpStatusCode = httpStatusCode;
    }

    public TransportException(String detailMessage) {
        super(detailMessage);
    }

    public TransportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TransportException(Throwable throwable) {
        super(throwable);
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }
}
