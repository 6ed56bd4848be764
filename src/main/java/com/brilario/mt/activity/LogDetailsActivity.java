/*
 * Shows one log entry in detail. It reads the entry id from the launching intent, loads the entry
 * through MT.pm().find, and fills the bound labels. These show status, start and end times,
 * duration, sync type, sent and received sizes, the received-document count and any stored
 * exception text.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.Util;
import com.brilario.mt.entity.LogEntry;

import java.text.SimpleDateFormat;

@ContentView(content = R.layout.log_details)
public class LogDetailsActivity extends BaseActivity {
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	@BindView(R.id.status) private TextView status;
	@BindView(R.id.dtStart) private TextView dtStart;
	@BindView(R.id.dtEnd) private TextView dtEnd;
	@BindView(R.id.duration) private TextView duration;
	@BindView(R.id.syncType) private TextView syncType;
	@BindView(R.id.sendReceive) private TextView sendReceive;
	@BindView(R.id.receivedDocuments) private TextView receivedDocuments;
	@BindView(R.id.exception) private TextView exception;

	public static void start(Activity context, LogEntry logEntry) {
		Intent intent = new Intent(context, LogDetailsActivity.class);
		// onCreate reads the id back under the same "id" key.
		intent.putExtra("id", logEntry.getLogEntryId());
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long id = getIntent().getExtras().getLong("id");

		LogEntry logEntry = MT.pm().find(LogEntry.class, id);

		// Status 0 and 1 have their own strings; every other value shows sync_status_2.
		status.setText(logEntry.getStatus() == 0 ? R.string.sync_status_0
				: (logEntry.getStatus() == 1 ? R.string.sync_status_1 : R.string.sync_status_2));

		dtStart.setText(DATE_FORMAT.format(logEntry.getDtStart()));
		dtEnd.setText(DATE_FORMAT.format(logEntry.getDtEnd()));

		// Same seconds split as the list rows: 3700 s shows "61 min. 40 sec.", 59 s shows "59
		// sec.".
		long delta = (logEntry.getDtEnd().getTime() - logEntry.getDtStart().getTime()) / 1000;
		String deltaS = delta / 60 > 0 ? (delta / 60) + " min. " + (delta % 60) : delta + "";
		deltaS += " sec.";
		duration.setText(deltaS);

		// Only 1 means slow sync; any other value is shown as fast.
		syncType.setText(logEntry.getSlowSync() == 1 ? R.string.sync_type_slow : R.string.sync_type_fast);

		// Request size, then response size, each formatted by Util.size and joined with a slash.
		sendReceive.setText(Util.size(logEntry.getRequestDataSize()) + "/" + Util.size(logEntry.getResponseDataSize()));

		receivedDocuments.setText(Long.toString(logEntry.getReceiveDocs()));

		// With no exception the label keeps the text from the layout.
		if (logEntry.getException() != null) {
			exception.setText(new String(logEntry.getException()));
		}
	}
}
