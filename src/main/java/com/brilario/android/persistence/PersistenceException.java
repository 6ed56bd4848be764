/*
 * Unchecked exception for persistence errors; ObjectsFilter throws it for missing, non-unique or
 * exhausted results. Its constructors only pass on the message and the cause.
 */
package com.brilario.android.persistence;

public class PersistenceException extends RuntimeException {

	public PersistenceException() { super(); }

	public PersistenceException(String message) { super(message); }

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

	public PersistenceException(Throwable cause) { super(cause); }

}
