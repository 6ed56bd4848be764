/*
 * Persistent sort rule keyed by a caller-supplied string id, holding a name, an int priority, a
 * color string, and the rule body as bytes in a @Lob column; the accessors are plain.
 */
package com.brilario.mt.entity;

import com.brilario.android.persistence.annotation.Entity;
import com.brilario.android.persistence.annotation.Id;
import com.brilario.android.persistence.annotation.Lob;

import java.io.Serializable;

import org.kxml.generator.annotation.KxmlMapping;

@Entity
@KxmlMapping
public class SortRule implements Serializable {
	@Id
	private String sortRuleId;
	private String name;
	private int priority;
	/**
	 * The getter and setter share this array itself, not a copy, so changing it from outside
	 * changes the entity.
	 */
	@Lob
	private byte[] ruleAsJson;
	private String color;

	public String getSortRuleId() {
		return sortRuleId;
	}

	public void setSortRuleId(String sortRuleId) {
		this.sortRuleId = sortRuleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public byte[] getRuleAsJson() {
		return ruleAsJson;
	}

	public void setRuleAsJson(byte[] ruleAsJson) {
		this.ruleAsJson = ruleAsJson;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
