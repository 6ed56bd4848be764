/*
 * Shows the details of a single RSS item: title, description, publication date and a link. start
 * copies those fields into Intent extras under fixed keys. onCreate reads them back into the bound
 * views, and tapping the link opens it with an ACTION_VIEW intent.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.mt.R;
import com.brilario.mt.dom.rss.Item;

import java.text.SimpleDateFormat;

@ContentView(content = R.layout.rss_item_details)
public class RssItemActivity extends BaseActivity implements OnClickListener {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	@BindView(R.id.date)
	private TextView date;

	@BindView(R.id.description)
	private TextView description;

	@BindView(R.id.title)
	private TextView title;

	@BindView(R.id.link)
	private TextView link;

	/**
	 * Passes plain values instead of the item itself; the keys must match the ones read in
	 * onCreate and onClick.
	 */
	public static void start(Activity parent, Item rssItem) {
		Intent intent = new Intent(parent, RssItemActivity.class);
		intent.putExtra("title", rssItem.getTitle());
		intent.putExtra("description", rssItem.getDescription());
		intent.putExtra("date", rssItem.getPubDate());
		intent.putExtra("link", rssItem.getLink());
		parent.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		this.title.setText(b.getString("title"));
		this.description.setText(b.getString("description"));
		// With no date extra, the date view keeps its layout default.
		if (b.get("date") != null) {
			this.date.setText(DATE_FORMAT.format(b.get("date")));
		}
		// INVISIBLE rather than GONE keeps the link's space in the layout when there is nothing to
		// open.
		link.setVisibility(b.getString("link") == null || "".equals(b.getString("link")) ? View.INVISIBLE : View.VISIBLE);
		link.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String linkStr = getIntent().getExtras().getString("link");
		// Ignores the tap unless the link parses with a host. A bare path with no scheme, for
		// instance, gives a null host, and nothing opens.
		if (link == null || linkStr == null || "".equals(linkStr) || Uri.parse(linkStr).getHost() == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(linkStr));
		startActivity(intent);
	}

}
