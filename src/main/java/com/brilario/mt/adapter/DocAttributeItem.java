package com.brilario.mt.adapter;

import com.brilario.mt.sync.preferences.CustomListItem;

import java.util.List;

/**
 * One row of a document's attribute list. The value is not kept here: it is read and written
 * through the item's TypeVariant, so the row always shows the document's current value.
 */
public class DocAttributeItem {

	/**
	 * How a value is entered. Custom attributes name their type in lower case ("select"), which is
	 * upper-cased to these names.
	 */
	public enum InputType {
		INFO,
		STRING,
		SELECT,
		DATE,
		CHECK
	}

	/**
	 * Reads and writes the value where it lives. Read-only rows (INFO) override getValue only.
	 */
	public static abstract class TypeVariant {
		public abstract String getValue();

		public void setValue(String value) {
			throw new UnsupportedOperationException("Read-only attribute");
		}
	}

	private String id;
	private InputType inputType;
	private String title;
	private List<CustomListItem> listValues;
	private TypeVariant variant;

	/**
	 * listValues are the choices of a SELECT row and null for the other types.
	 */
	public DocAttributeItem(String id, InputType inputType, String title, List<CustomListItem> listValues, TypeVariant variant) {
		this.id = id;
		this.inputType = inputType;
		this.title = title;
		this.listValues = listValues;
		this.variant = variant;
	}

	public InputType getInputType() {
		return inputType;
	}

	public String getTitle() {
		return title;
	}

	public List<CustomListItem> getListValues() {
		return listValues;
	}

	public String getValue() {
		return variant.getValue();
	}

	public void setValue(String value) {
		variant.setValue(value);
	}
}
