package com.brilario.android.ext;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText filled from the screen's own keypad: it takes focus and shows its cursor, but never
 * opens the soft keyboard.
 */
public class NoImeEditText extends EditText {

	public NoImeEditText(Context context) {
		super(context);
		init();
	}

	public NoImeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NoImeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setShowSoftInputOnFocus(false);
		}
	}

	/**
	 * Not a text editor for the input method, so no keyboard is started for it.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return false;
	}

	/**
	 * Makes this the focused field, also in touch mode, with the cursor after its text.
	 */
	public void focus() {
		setFocusableInTouchMode(true);
		requestFocus();
		setSelection(getText().length());
	}
}
