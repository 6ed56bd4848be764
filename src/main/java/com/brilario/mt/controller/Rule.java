/*
 * Holds a named, prioritized rule as a list of field expressions and ware filter items, built up
 * by chained calls and round-tripped through JSON with Gson. The equal and in methods store retail
 * and category conditions under dotted field names such as retail.retailId. Ware filters go in as
 * hierarchical-filters expressions whose FilterItem members either name one ware by id or barcode
 * or describe a five-level group path. FilterItem's equals and hashCode let a lookup item built
 * from a ware find a stored filter, and GsonWareGroupAdapter writes and reads those items field by
 * field, exclude flag included.
 */
package com.brilario.mt.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brilario.mt.entity.Ware;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Rule implements Serializable {
	/**
	 * Either names a single ware through wareId or barCode, or, when both are null, describes a
	 * group path group1 to group5 whose trailing levels may be null to stand for a broader group;
	 * exclude marks the filter as rejecting rather than accepting what it matches.
	 */
	public static class FilterItem implements Serializable {
		private String group1;
		private String group2;
		private String group3;
		private String group4;

		public String getGroup1() {
			return group1;
		}

		public String getGroup2() {
			return group2;
		}

		public String getGroup3() {
			return group3;
		}

		public String getGroup4() {
			return group4;
		}

		public String getGroup5() {
			return group5;
		}

		public String getWareId() {
			return wareId;
		}

		public void setWareId(String wareId) {
			this.wareId = wareId;
		}

		public String getBarCode() {
			return barCode;
		}

		public void setBarCode(String barCode) {
			this.barCode = barCode;
		}

		private String group5;
		private String wareId;
		private String barCode;
		private boolean exclude;

		/**
		 * Empty strings become null through repl, so an empty group compares the same as a missing
		 * one.
		 */
		public FilterItem(String group1, String group2, String group3, String group4, String group5) {
			this.group1 = repl(group1);
			this.group2 = repl(group2);
			this.group3 = repl(group3);
			this.group4 = repl(group4);
			this.group5 = repl(group5);
		}

		/**
		 * With fullOrGroup false only the ware's id and barcode are copied, giving an item that
		 * isGroupFilter reports as false once either is non-empty; with true only the five groups
		 * are copied. Empty values become null either way.
		 */
		public FilterItem(Ware ware, Boolean fullOrGroup) {
			if (!fullOrGroup) {
				this.wareId = repl(ware.getWareId());
				this.barCode = repl(ware.getBarCode());
				return;
			}
			this.group1 = repl(ware.getGroup1());
			this.group2 = repl(ware.getGroup2());
			this.group3 = repl(ware.getGroup3());
			this.group4 = repl(ware.getGroup4());
			this.group5 = repl(ware.getGroup5());
		}

		/**
		 * Used by asLevel and the JSON adapter; values are stored as given, without the
		 * empty-to-null step the other constructors apply, and any length other than five is
		 * rejected.
		 */
		public FilterItem(String[] groups) {
			if (groups.length != 5) {
				throw new IllegalArgumentException();
			}
			group1 = groups[0];
			group2 = groups[1];
			group3 = groups[2];
			group4 = groups[3];
			group5 = groups[4];
		}

		/**
		 * Maps null and the empty string to null and keeps every other string.
		 */
		private String repl(String s) {
			return (s != null) && (s.length() > 0) ? s : null;
		}

		public boolean isExclude() {
			return exclude;
		}

		public void setExclude(boolean exclude) {
			this.exclude = exclude;
		}

		public FilterItem() {
		}

		/**
		 * An item with no field set at all also counts as a group filter.
		 */
		public boolean isGroupFilter() {
			return (wareId == null) && (barCode == null);
		}

		public String[] asArray() {
			return new String[] { group1, group2, group3, group4, group5 };
		}

		/**
		 * Keeps the groups up to and including the given zero-based level and clears the deeper
		 * ones, returning a new group item without wareId, barCode or exclude. For groups
		 * A,B,C,D,E and level 1 the result is A,B,null,null,null; a level outside 0 to 4 throws.
		 */
		public FilterItem asLevel(int level) {
			if ((level < 0) || (level > 4)) {
				throw new IllegalArgumentException();
			}
			String[] arr = asArray();
			level++;
			while (level < 5) {
				arr[level] = null;
				level++;
			}
			return new FilterItem(arr);
		}

		/**
		 * Builds a lookup item carrying only the wareId, so through equals it finds a stored ware
		 * filter with the same id whatever that filter's barcode or groups are.
		 */
		public FilterItem asWareId() {
			FilterItem res = new FilterItem();
			res.setWareId(wareId);
			return res;
		}

		/**
		 * Same as asWareId but carrying only the barcode, so it matches a stored ware filter with
		 * an equal barCode.
		 */
		public FilterItem asBarCode() {
			FilterItem res = new FilterItem();
			res.setBarCode(barCode);
			return res;
		}

		@Override
		public int hashCode() {
			// Ware items are equal by wareId or barCode alone, so they all share one hash; it is
			// not 0, the hash of an item with no field set, which equals a ware item by its groups.
			if (!isGroupFilter())
				return 1;
			String[] arr = new String[] { group1, group2, group3, group4, group5, wareId, barCode };
			int h = 0;
			for (int i = 0; i < 7; i++) {
				String o = arr[i];
				// Adding 31*h on top of h makes each step h = 32*h + field hash, and int overflow
				// simply wraps. The same seven identifying fields are used, but not exclude; for a
				// group item wareId and barCode are null.
				h += 31 * h + (o != null ? o.hashCode() : 0);
			}
			return h;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof FilterItem))
				return false;
			FilterItem o = (FilterItem) obj;
			// When both items name a specific ware, a shared wareId or a shared barCode alone
			// makes them equal, and without one they differ. Otherwise the five groups must match position by position, with
			// null matching only null. The exclude flag takes no part, so a set cannot hold the
			// same filter once as include and once as exclude.
			if (!o.isGroupFilter() && !isGroupFilter()) {
				if ((o.wareId != null) && (o.wareId.equals(wareId))) {
					return true;
				}
				if ((o.barCode != null) && (o.barCode.equals(barCode))) {
					return true;
				}
				return false;
			}

			String[] arr1 = new String[] { group1, group2, group3, group4, group5 };
			String[] arr2 = new String[] { o.group1, o.group2, o.group3, o.group4, o.group5 };

			for (int i = 0; i < arr1.length; i++) {
				if (((arr1[i] == null) && (arr2[i] != null)) || ((arr1[i] != null) && (arr2[i] == null))) {
					return false;
				}
				if ((arr1[i] != null) && (!arr1[i].equals(arr2[i]))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * The way in which matching happens.
	 */
	public enum Operation {
		EQUAL, IN, NOT_EQUAL, NOT_IN, NONE;
	}

	/**
	 * One condition of a rule: EQUAL and NOT_EQUAL expressions carry singleValue, IN and NOT_IN
	 * carry set, and hierarchical filter expressions carry filterSet with operation NONE; only the
	 * member that belongs to the constructor used is filled.
	 */
	public static class Expression implements Serializable {
		protected String fieldName;
		protected Operation operation;

		protected Set<Rule.FilterItem> filterSet;

		protected String singleValue;
		protected Set<String> set;

		public Expression() {
		}

		public Expression(String fieldName, Operation operation, String singleValue) {
			this.fieldName = fieldName;
			this.operation = operation;
			this.singleValue = singleValue;
		}

		/**
		 * Always uses the reserved field name hierarchical-filters, which RuleMatcher recognises
		 * when building its filter map.
		 */
		public Expression(Operation op, Set<Rule.FilterItem> i) {
			fieldName = "hierarchical-filters";
			operation = op;
			filterSet = i;
		}

		public Expression(String fieldName, Operation operation, Set<String> set) {
			this.fieldName = fieldName;
			this.operation = operation;
			this.set = set;
		}

		public String getFieldName() {
			return fieldName;
		}

		public Operation getOperation() {
			return operation;
		}

		public String getSingleValue() {
			return singleValue;
		}

		public Set<String> getSet() {
			return set;
		}

		public Set<Rule.FilterItem> getFilterSet() {
			return filterSet;
		}
	}

	/**
	 * Shared by all rules for the reflective field reads in getNestedProperty.
	 */
	protected static PureJavaReflectionProvider reflectionProvider;

	static {
		reflectionProvider = new PureJavaReflectionProvider();
	}

	final static HashMap<String, Class> prefixDict = new HashMap<String, Class>();
	static {
		prefixDict.put("retail", Class.class);
		prefixDict.put("ware", Ware.class);
	}

	private int priority = 0;
	private String name;

	private String displayColor;
	/**
	 * Wrapped in a synchronized list, so individual add calls from several threads are serialized.
	 */
	protected List<Expression> expressions = Collections.synchronizedList(new ArrayList<Expression>());

	/**
	 * True by default; RuleMatcher returns this value for a ware that passes the ware id or
	 * barcode expression, and its negation when no filter decides.
	 */
	private boolean defaultExcludeWares = true;

	public boolean isDefaultExcludeWares() {
		return defaultExcludeWares;
	}

	public void setDefaultExcludeWares(boolean defaultExcludeWares) {
		this.defaultExcludeWares = defaultExcludeWares;
	}

	/**
	 * The constructor.
	 */
	public Rule() {
	}

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return priority;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public Rule priority(int priority) {
		this.priority = priority;
		return this;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */

	public Rule name(String name) {
		this.name = name;
		return this;
	}

	/**
	 * @return the displayColor
	 */
	public String getDisplayColor() {
		return displayColor;
	}

	/**
	 * @param displayColor
	 *            the displayColor to set
	 */
	public Rule displayColor(String displayColor) {
		this.displayColor = displayColor;
		return this;
	}

	/**
	 * The field name must contain a dot separating a context such as retail from the field,
	 * otherwise a RuntimeException is thrown; the value is stored as a single-value EQUAL
	 * expression.
	 */
	public Rule equal(String fieldName, String value) {
		if (fieldName.indexOf('.') == -1) {
			throw new RuntimeException("Unknow context");
		}
		expressions.add(new Expression(fieldName, Operation.EQUAL, value));
		return this;
	}

	/**
	 * Same dot check as equal; the given set is kept by reference in the new IN expression.
	 */
	public Rule in(String fieldName, Set<String> values) {
		if (fieldName.indexOf('.') == -1) {
			throw new RuntimeException("Unknow context");
		}
		expressions.add(new Expression(fieldName, Operation.IN, values));
		return this;
	}

	/**
	 * Each call adds a separate hierarchical-filters expression holding the caller's set.
	 */
	public Rule wareGroups(Set<Rule.FilterItem> i) {
		expressions.add(new Expression(Operation.NONE, i));
		return this;
	}

	/**
	 * Wraps one item in its own HashSet and expression, so repeated calls add one expression per
	 * item rather than growing a single set.
	 */
	public Rule addWareGroup(Rule.FilterItem i) {
		Set<FilterItem> s = new HashSet<Rule.FilterItem>();
		s.add(i);
		expressions.add(new Expression(Operation.NONE, s));
		return this;
	}

	/**
	 * Returns all expressions that were in the definition of the rule
	 * 
	 * @return all expressions that were in the definition of the rule
	 */
	public Collection<Expression> getExpressions() {
		// A read-only view over the live list, so later additions show through but callers cannot
		// modify it.
		return Collections.unmodifiableCollection(expressions);
	}

	/**
	 * The adapter is registered for FilterItem so its fields, exclude included, are written under
	 * fixed names; the rest of the rule goes through Gson's reflective handling of fields.
	 */
	public String toJson() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Rule.FilterItem.class, new Rule.GsonWareGroupAdapter());
		Gson gson = builder.create();
		return gson.toJson(this);
	}

	public static Rule fromJson(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(Rule.FilterItem.class, new Rule.GsonWareGroupAdapter());
		Gson gson = builder.create();
		return gson.fromJson(json, Rule.class);
	}

	/**
	 * Collects every value named by expressions on the given field: an EQUAL expression adds its
	 * single value and any other operation adds its whole set; with no matching expression the
	 * result is empty.
	 */
	private HashSet<String> extractSet(String key) {
		HashSet<String> set = new HashSet<String>();
		for (Expression expression : expressions) {
			if (expression.fieldName.equals(key)) {
				if (expression.operation == Operation.EQUAL) {
					set.add(expression.singleValue);
				} else {
					set.addAll(expression.set);
				}
			}
		}
		return set;
	}

	public HashSet<String> retailIdSet() {
		return extractSet("retail.retailId");
	}

	public HashSet<String> retailCategoryIdSet() {
		return extractSet("category.retailCategoryId");
	}

	/**
	 * Walks a dotted path by reflection: for a path a.b it reads field a of obj, then field b of
	 * that value, and returns the last value's toString. A null anywhere along the way gives null,
	 * and a path with no dot, or whose first dot is at position 0, is read as a single field name.
	 */
	protected String getNestedProperty(Object obj, String path) throws Exception {
		if (obj == null) {
			return null;
		}
		if (path.indexOf('.') > 0) {
			String objProp = path.substring(0, path.indexOf('.'));
			Object res = reflectionProvider.getField(obj.getClass(), objProp).get(obj);
			return getNestedProperty(res, path.substring(path.indexOf('.') + 1));
		}
		Object res = reflectionProvider.getField(obj.getClass(), path).get(obj);
		return res != null ? res.toString() : null;
	}

	public static class GsonWareGroupAdapter implements JsonSerializer<Rule.FilterItem>,
			JsonDeserializer<Rule.FilterItem> {
		@Override
		public JsonElement serialize(FilterItem src, Type typeOfSrc, JsonSerializationContext context) {
			JsonObject jo = new JsonObject();
			jo.addProperty("group1", src.getGroup1());
			jo.addProperty("group2", src.getGroup2());
			jo.addProperty("group3", src.getGroup3());
			jo.addProperty("group4", src.getGroup4());
			jo.addProperty("group5", src.getGroup5());
			jo.addProperty("wareId", src.getWareId());
			jo.addProperty("barCode", src.getBarCode());
			jo.addProperty("exclude", Boolean.valueOf(src.isExclude()));
			return jo;
		}

		/**
		 * Group values go through the array constructor, so empty strings from JSON are kept
		 * rather than turned into null; a missing exclude reads as false and missing ids as null.
		 */
		@Override
		public FilterItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
				throws JsonParseException {
			JsonObject o = (JsonObject) json;
			String[] g = new String[5];
			for (int i = 1; i < 6; i++) {
				g[(i - 1)] = ((o.get("group" + i) != null ? o.get("group" + i).getAsString() : null));
			}
			FilterItem i = new FilterItem(g);

			i.setExclude(o.get("exclude") != null ? o.get("exclude").getAsBoolean() : false);

			i.setWareId(o.get("wareId") != null ? o.get("wareId").getAsString() : null);
			i.setBarCode(o.get("barCode") != null ? o.get("barCode").getAsString() : null);

			return i;
		}
	}
}
