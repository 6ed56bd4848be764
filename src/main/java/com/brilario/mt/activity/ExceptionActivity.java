/*
 * Shows a title and a message passed as intent extras. start() builds the intent from
 * MT.getContext() and adds the new-task and clear-top flags, so it can be called from outside any
 * activity.
 */
package com.brilario.mt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.MT;
import com.brilario.mt.R;

@ContentView(content = R.layout.exception_layout)
public class ExceptionActivity extends BaseActivity {

	@BindView(R.id.title2)
	TextView title2;

	@BindView(R.id.message)
	TextView message;

	public static void start(String title_, String message_) {
		Intent intent = new Intent(MT.getContext(), ExceptionActivity.class);
		intent.putExtra("title", title_);
		intent.putExtra("message", message_);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Required because the starting context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		MT.getContext().startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// With no extras, both views keep their layout text.
		if (extras != null) {
			title2.setText(extras.getString("title"));
			message.setText(extras.getString("message"));
		}
	}
}
