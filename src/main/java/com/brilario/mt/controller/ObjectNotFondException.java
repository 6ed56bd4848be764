/*
 * Checked exception for an object that could not be found, built from either a message and cause
 * or the object's class and id.
 */
package com.brilario.mt.controller;

public class ObjectNotFondException extends Exception {
	private Class type;
	private String id;
	public ObjectNotFondException(Class type, long id){
		this.type = type;
		// Both id constructors share one String field, so a numeric id like 42 is kept as "42";
		// these constructors leave the message null.
		this.id = Long.toString(id);
	}
	public ObjectNotFondException(Class type, String id){
		this.type = type;
		this.id = id;
	}
	public ObjectNotFondException() {
		super();
	}
	public ObjectNotFondException(String message) {
		super(message);
	}
	public ObjectNotFondException(String message, Throwable cause) {
		super(message, cause);
	}
	public ObjectNotFondException(Throwable cause) {
		super(cause);
	}
}
