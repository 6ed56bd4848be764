package com.brilario.android.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that carries an object for its afterTextChanged (for example the name of the
 * edited field) and ignores the other two events.
 */
public abstract class SimpleTextWatcher<T> implements TextWatcher {

	protected T obj;

	public SimpleTextWatcher(T obj) {
		super();
		this.obj = obj;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public abstract void afterTextChanged(Editable s);
}
