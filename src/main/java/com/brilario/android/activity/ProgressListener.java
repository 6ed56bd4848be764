/*
 * Chainable progress callback with do-nothing defaults. Each event is forwarded to an optional
 * parent listener, so subclasses override a method and call super to keep the chain informed.
 */
package com.brilario.android.activity;

public class ProgressListener<T> {

	/**
	 * Null ends the chain, and events then stop here.
	 */
	private ProgressListener<T> parent = null;

	public ProgressListener() {
		super();
	}

	public ProgressListener(ProgressListener<T> parent) {
		super();
		this.parent = parent;
	}

	public void onStart(T resultEntity) {
		if (this.parent != null)
			this.parent.onStart(resultEntity);
	}

	public void onProgress(T resultEntity, int part) {
		if (this.parent != null)
			this.parent.onProgress(resultEntity, part);
	}

	public void onEnd(T resultEntity) {
		if (this.parent != null)
			this.parent.onEnd(resultEntity);
	}

	public void onException(T resultEntity, Throwable th) {
		if (this.parent != null)
			this.parent.onException(resultEntity, th);
	}

}
