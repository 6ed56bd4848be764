/*
 * Holds two loading flags, both true by default, which ObjectsFilter hands to its binding calls;
 * when a filter has no options set, it uses a fresh default instance instead.
 */
package com.brilario.android.persistence;

public class MappingOptions {
	private boolean lazyManyToOne = true;
	private boolean lazyBlod = true;

	public MappingOptions() {
		super();
	}
	public MappingOptions(boolean lazyManyToOne, boolean lazyBlod) {
		super();
		this.lazyManyToOne = lazyManyToOne;
		this.lazyBlod = lazyBlod;
	}

	public boolean isLazyManyToOne() {
		return lazyManyToOne;
	}
	public void setLazyManyToOne(boolean lazyManyToOne) {
		this.lazyManyToOne = lazyManyToOne;
	}
	public boolean isLazyBlod() {
		return lazyBlod;
	}
	public void setLazyBlod(boolean lazyBlod) {
		this.lazyBlod = lazyBlod;
	}

}
