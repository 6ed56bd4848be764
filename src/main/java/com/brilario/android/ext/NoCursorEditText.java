/*
 * Each constructor, one for each way Android builds a view, hides the cursor once the EditText is
 * set up.
 */
package com.brilario.android.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that never shows its text cursor.
 */
public class NoCursorEditText extends EditText {

	public NoCursorEditText(Context context) {
		super(context);
		// Set after super, so it wins over any cursorVisible attribute in the layout.
		setCursorVisible(false);
	}

	public NoCursorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCursorVisible(false);
	}

	public NoCursorEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCursorVisible(false);
	}
}
