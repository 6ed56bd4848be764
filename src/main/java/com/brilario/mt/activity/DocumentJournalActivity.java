/*
 * Lists the journal entries of one document, newest first. start() passes the document id in the
 * "documentId" extra, and onCreate loads the matching InboxJournalEntry list into a BaseAdapter.
 * The adapter renders each entry's title, time, description, status icon and optional title color.
 * A cursor over the same entries, in ascending datetime order, is held in a field and closed in
 * onDestroy.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilario.android.activity.BaseListActivity;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.entity.InboxJournalEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@ContentView(content = R.layout.list)
public class DocumentJournalActivity extends BaseListActivity {

	private Cursor cursor;

	public static void start(Context context, long docId) {
		Intent intent = new Intent(context, DocumentJournalActivity.class);
		intent.putExtra("documentId", docId);
		// FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads back the boxed Long that start() stored under the same key.
		Long docId = (Long) getIntent().getSerializableExtra("documentId");

		cursor = MT.pm().query(InboxJournalEntry.class).whereEqual("documentId", docId)
					.setOrderBy("datetime")
					.cursor(false);
		
		// Ordering by "datetime desc" puts the newest entry first.
		List<InboxJournalEntry> list = MT.pm().query(InboxJournalEntry.class).whereEqual("documentId", docId)
				.setOrderBy("datetime desc")
				.list();

		
		setListAdapter(adapter = new ListAdapter(this, list));
	}

	@Override
	protected void onDestroy() {
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
		super.onDestroy();
	}

	private ListAdapter adapter = null;

	private static class ListAdapter extends BaseAdapter {

		Activity activity;
		List<InboxJournalEntry> list;

		private ListAdapter(Activity activity, List<InboxJournalEntry> list) {
			this.activity = activity;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return  ((InboxJournalEntry) getItem(position)).getInboxJournalEntryId();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = activity.getLayoutInflater().inflate(R.layout.document_journal_item, null);
				TextView t = (TextView) v.findViewById(R.id.title);
				// Saves the title's original colors once, when the row is inflated, so recycled
				// rows can restore them before any per-entry color is applied.
				t.setTag(R.id.title, t.getTextColors());
			}

			InboxJournalEntry iJE = list.get(position);
			
			TextView title = (TextView) v.findViewById(R.id.title);
			TextView time = (TextView) v.findViewById(R.id.time);
			TextView descr = (TextView) v.findViewById(R.id.description);
			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			
			title.setText(iJE.getTitle() != null ? iJE.getTitle() : "");
			time.setText( SDF.format(new Date(iJE.getDatetime())) );
			descr.setText( iJE.getDescription() != null ? iJE.getDescription() : "");
			
			// Icon code 0 maps to stop, 1 to complete and 2 to delivery; any other code, or null,
			// shows cloud.
			if (iJE.getIcon() != null)
				switch (iJE.getIcon()) {
				case 0: icon.setImageResource(R.drawable.st_stop); break;
				case 1: icon.setImageResource(R.drawable.st_complete); break;
				case 2: icon.setImageResource(R.drawable.st_delivery); break;
				default: icon.setImageResource(R.drawable.st_cloud);
				}
			else
				icon.setImageResource(R.drawable.st_cloud);
			
			
			// Empty colors are skipped. Any parse failure is swallowed and the title shows its
			// default color.
			title.setTextColor((ColorStateList) title.getTag(R.id.title));
			if (iJE.getTextColor() != null && !"".equals(iJE.getTextColor()))
				try{
					title.setTextColor(Color.parseColor(iJE.getTextColor()));
				} catch (Throwable e) {}
			
			
			return v;
		}
	}
	
	/**
	 * Day.month.year with 24-hour hours and minutes.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("dd.MM.yyyy HH:mm");
}
