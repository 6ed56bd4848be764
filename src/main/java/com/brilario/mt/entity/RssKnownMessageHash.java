/*
 * Persistent entry that uses a long hash value as its primary key and ties it to one RssChannel
 * through @ManyToOne, with plain accessors.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.ManyToOne;

@Entity
public class RssKnownMessageHash {
	@Id
	private long hashValue;
	@ManyToOne
	private RssChannel channel;
	public long getHashValue() {
		return hashValue;
	}
	public void setHashValue(long hashValue) {
		this.hashValue = hashValue;
	}
	public RssChannel getChannel() {
		return channel;
	}
	public void setChannel(RssChannel channel) {
		this.channel = channel;
	}
}
