package com.brilario.core.xsync.core;

import org.kxml.generator.annotation.KxmlMapping;
import org.kxml.generator.annotation.KxmlSingleValueTag;

/**
 * Error carried by a whole message or by one Status. Inside this package the name hides
 * java.lang.Error; elsewhere it is named fully qualified.
 */
@KxmlMapping
public class Error {

    /**
     * Travels as the Code tag and is always written, so an unset code goes out as 0.
     */
    @KxmlSingleValueTag(alias = "Code")
    private int errorCode;

    private String description;

    public Error() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Error{" +
                "errorCode=" + errorCode +
                ", description='" + description + '\'' +
                '}';
    }
}
