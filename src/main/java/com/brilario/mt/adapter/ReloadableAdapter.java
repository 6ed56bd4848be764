package com.brilario.mt.adapter;

/**
 * Adapter which can reload its content and call notifyDataSetChanged()
 */
public interface ReloadableAdapter {
	/**
	 * This can return before the new data arrives. ImagesAdapter notifies only when its load ends.
	 */
	public void reload();
}
