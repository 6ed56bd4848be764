package com.brilario.mt.controller;

import com.google.gson.GsonBuilder;

/**
 * The rule of a discount matrix: which retails and wares it covers, in Rule's JSON form, and the
 * discount in percent of the base price that the matrix gives them.
 */
public class DiscountRule extends Rule {

	private Float discount;

	/**
	 * Percent of the base price; a matrix without a discount gives 0.
	 */
	public float getDiscount() {
		return discount != null ? discount : 0f;
	}

	public void setDiscount(Float discount) {
		this.discount = discount;
	}

	public static DiscountRule fromJson(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Rule.FilterItem.class, new Rule.GsonWareGroupAdapter());
		return builder.create().fromJson(json, DiscountRule.class);
	}
}
