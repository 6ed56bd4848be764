/*
 * Decides whether a retail, its category and a ware fall under one Rule. The constructor picks out
 * the retail id, category id, ware id and barcode expressions and turns the hierarchical filter
 * items into a map from item to exclude flag. Matching checks the retail or category condition
 * first and, if it holds, decides the ware through the id or barcode expression, then exact ware
 * filters, then group filters from the deepest level up. The list methods and appliedFor read only
 * the retail and category expressions.
 */
package com.brilario.mt.controller;

import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.Ware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements the facilities that checks entity for suiting the rule.
 */
public class RuleMatcher {
	private Rule rule;
	private Rule.Expression retailId = null;
	private Rule.Expression retailCategoryId = null;
	private Rule.Expression wareId = null;
	private Rule.Expression barCode = null;

	private Map<Rule.FilterItem, Boolean> filtersMap = null;

	public Rule getRule() {
		return this.rule;
	}

	/**
	 * Decodes the bytes with the platform default charset before parsing the rule JSON.
	 */
	public RuleMatcher(byte[] json) {
		this(Rule.fromJson(new String(json)));
	}

	/**
	 * When several expressions share a field name the later one replaces the earlier, and each
	 * hierarchical-filters expression starts a fresh map, so only the items of the last such
	 * expression are kept.
	 */
	public RuleMatcher(Rule rule) {
		this.rule = rule;
		for (Rule.Expression expression : rule.expressions) {
			if ("retail.retailId".equals(expression.fieldName)) {
				retailId = expression;
			} else if ("category.retailCategoryId".equals(expression.fieldName)) {
				retailCategoryId = expression;
			} else if ("ware.wareId".equals(expression.fieldName)) {
				wareId = expression;
			} else if ("ware.barCode".equals(expression.fieldName)) {
				barCode = expression;
			} else if ("hierarchical-filters".equals(expression.fieldName)) {
				filtersMap = new HashMap<Rule.FilterItem, Boolean>();
				for (Rule.FilterItem i : expression.getFilterSet()) {
					filtersMap.put(i, Boolean.valueOf(i.isExclude()));
				}
			}
		}
	}

	/**
	 * Returns false when the expression rejects the value. Any operation other than EQUAL and
	 * NOT_EQUAL is checked against set; a null value is never contained, so IN rejects it and
	 * NOT_IN accepts it. For EQUAL, a null value equals a null singleValue.
	 */
	private boolean checkString(Rule.Expression expression, String value) {
		if ((expression.operation != Rule.Operation.EQUAL) && (expression.operation != Rule.Operation.NOT_EQUAL)) {
			boolean contains = value == null ? false : expression.set.contains(value);
			if (((expression.operation == Rule.Operation.IN) && (!contains))
					|| ((expression.operation == Rule.Operation.NOT_IN) && (contains))) {
				return false;
			}
		} else {
			boolean eq = ((value == null) && (expression.singleValue == null))
					|| ((value != null) && (value.equals(expression.singleValue)));
			if (((expression.operation == Rule.Operation.EQUAL) && (!eq))
					|| ((expression.operation == Rule.Operation.NOT_EQUAL) && (eq))) {
				return false;
			}
		}

		return true;
	}

	public boolean matches(Retail retail, RetailCategory category, Ware ware) throws Exception {
		// The rule applies when the retail id check passes, when a category is given and its id
		// check passes, or when the rule has neither condition; retail is read whenever a retail
		// id expression exists.
		if (((retailId != null) && (checkString(retailId, retail.getRetailId())))
				|| ((category != null) && (retailCategoryId != null) && (checkString(retailCategoryId,
						category.getRetailCategoryId())))
				|| ((retailId == null) && (retailCategoryId == null))) {
			Rule.Expression key = null;
			String vl = null;

			// A ware id expression takes precedence; the barcode expression is used only when
			// there is none.
			if (wareId != null) {
				key = wareId;
				vl = ware.getWareId();
			} else if (barCode != null) {
				key = barCode;
				vl = ware.getBarCode();
			}

			// A ware whose id or barcode passes returns the default-exclude flag at once, skipping
			// the filters; a failing one falls through to the filters if any exist.
			if ((key != null) && (vl != null)) {
				if (checkString(key, vl))
					return this.rule.isDefaultExcludeWares();
				if (this.filtersMap == null)
					return !this.rule.isDefaultExcludeWares();
			}
			// Exact ware filters are tried before group filters: first the ware id, then the
			// barcode, each looked up through an item holding only that field, and a hit returns
			// the negation of its exclude flag.
			if (this.filtersMap != null) {
				Rule.FilterItem f = new Rule.FilterItem(ware, Boolean.valueOf(false));
				if (this.filtersMap.get(f.asWareId()) != null) {
					return !this.filtersMap.get(f.asWareId()).booleanValue();
				}

				if (this.filtersMap.get(f.asBarCode()) != null) {
					return !this.filtersMap.get(f.asBarCode()).booleanValue();
				}

				// Group lookups run from level 4 down to 0, so the most specific stored path wins.
				// With ware groups A,B,C and stored filters A,B (exclude) and A (include), levels
				// 4 to 2 find nothing, level 1 finds A,B and the ware is rejected.
				f = new Rule.FilterItem(ware, Boolean.valueOf(true));
				int i = 4;
				while (i >= 0) {
					if (this.filtersMap.get(f.asLevel(i)) != null) {
						return !this.filtersMap.get(f.asLevel(i)).booleanValue();
					}
					i--;
				}
				// No filter decided, so the ware is accepted exactly when defaultExcludeWares is
				// false.
				return !this.rule.isDefaultExcludeWares();
			}
			// Without filters, a ware with no usable id or barcode condition is accepted.
			return true;
		}
		// Reached only when the retail and category condition fails.
		return false;
	}

	/**
	 * Returns the list of ID values for retails that must be matched.
	 * 
	 * @return the list of ID values for retails
	 */
	public List<String> matchesRetails() {
		// An EQUAL expression contributes its single value and any other operation its whole set;
		// with no retail id expression the list is empty.
		List<String> list = new ArrayList<String>();
		if (retailId != null) {
			if (retailId.operation == Rule.Operation.EQUAL) {
				list.add(retailId.getSingleValue());
			} else {
				list.addAll(retailId.getSet());
			}
		}
		return list;
	}

	/**
	 * Returns the list of IDs for retail categories that must be matched.
	 * 
	 * @return the list of IDs for retail categories that must be matched
	 */
	public List<String> matchesRetailCategories() {
		// Built the same way as matchesRetails, from the category id expression.
		List<String> list = new ArrayList<String>();
		if (retailCategoryId != null) {
			if (retailCategoryId.operation == Rule.Operation.EQUAL) {
				list.add(retailCategoryId.getSingleValue());
			} else {
				list.addAll(retailCategoryId.getSet());
			}
		}
		return list;
	}

	/**
	 * Unlike matches, a rule with neither a retail nor a category condition is reported as not
	 * applied, and a null retail or category just skips its check.
	 */
	public boolean appliedFor(Retail retail, RetailCategory category) {
		if ((retail != null) && (retailId != null) && (checkString(retailId, retail.getRetailId()))) {
			return true;
		}
		if ((category != null) && (retailCategoryId != null)
				&& (checkString(retailCategoryId, category.getRetailCategoryId()))) {
			return true;
		}
		return false;
	}
}
