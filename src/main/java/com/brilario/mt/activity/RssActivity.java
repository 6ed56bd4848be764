/*
 * Shows the RSS items of one channel, or of all channels, as a list loaded through MTController.
 * The adapter's reload has rssItemList fill a fresh list in the background and then swaps it into
 * the adapter on the UI thread. Two flags decide when reloads happen. A database change, a tapped
 * item or a channel choice sets changed, and refresh reloads only while started is true, which
 * runs from onStart or onResume until onPause. Tapping an item marks it through the controller and
 * opens RssItemActivity, and the options menu offers a channel picker built from rssChannelList.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilario.android.activity.BaseListActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.dom.ExtRssItem;
import com.brilario.mt.entity.RssChannel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@ContentView(content = R.layout.list, optionsMenu = R.menu.rss_options)
public class RssActivity extends BaseListActivity implements OnItemClickListener {
	/**
	 * Caches a row's three TextViews in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView title;
		TextView description;
		TextView date;
	}

	/**
	 * Shared by every row; the pattern gives day.month.year then hours:minutes on a 24-hour clock.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	private RssItemsAdapter adapter;

	/**
	 * Null stands for all channels; it is passed to rssItemList and decides the window title.
	 */
	private RssChannel currentChannel = null;

	/**
	 * Set when the shown list may be stale; cleared by refresh at the moment it posts a reload.
	 */
	private boolean changed = false;
	private boolean started = false;

	public class RssItemsAdapter extends BaseAdapter {
		/**
		 * rssItemList fills a separate list, which is copied into this one on the UI thread; access
		 * still goes through a synchronized wrapper.
		 */
		private final List<ExtRssItem> items = Collections.synchronizedList(new ArrayList<ExtRssItem>());

		private LayoutInflater inflater;

		public RssItemsAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}

		/**
		 * Reloads asynchronously: the controller fills loaded in the background and reports
		 * progress to this listener. The adapter's items change only in onEnd, so the old rows
		 * stay visible until the new data is ready.
		 */
		public void reload() {
			final List<ExtRssItem> loaded = new ArrayList<ExtRssItem>();

			MTController.getInst().rssItemList(new SimpleProgressListener<Void>() {

				@Override
				public void onStart(Void value) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.d("MTAPP", "Activity " + RssActivity.class.getSimpleName() + " begin reload data");
							// A first load into an empty list shows the blocking delay dialog.
							// Later reloads show only the title-bar spinner, so the current rows
							// stay usable.
							if (items.size() == 0) {
								showDelayDlg(true);
							} else {
								setProgressBarIndeterminateVisibility(true);
							}
						}
					});
				}

				@Override
				public void onEnd(Void value) {
					showDelayDlg(false);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Log.d("MTAPP", "Activity " + RssActivity.class.getSimpleName() + " end load data");

							setProgressBarIndeterminateVisibility(false);
							// Swaps the data on the UI thread so the ListView never draws a
							// half-filled list, then notifies it so it redraws.
							items.clear();
							items.addAll(loaded);
							notifyDataSetChanged();
							if (currentChannel == null) {
								setTitle(R.string.all_channels);
							} else {
								setTitle(currentChannel.getName());
							}
						}
					});

				}

				// On failure items stay as they were; the spinner and dialog are hidden and the
				// error goes to the shared handler.
				@Override
				public void onException(Void value, Throwable ex) {
					Log.e("MTAPP", "Activity " + RssActivity.class.getSimpleName() + " error load data", ex);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
						}
					});
					showDelayDlg(false);
					ActivityExceptionHandler.handleException(ex);
				}
			}, loaded, currentChannel);
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.rss_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ExtRssItem rssItem = this.items.get(position);
			holder.title.setText(rssItem.getTitle());
			// Items the controller flags as new are shown in bold.
			holder.title.setTypeface(null, rssItem.isNewItem() ? Typeface.BOLD : Typeface.NORMAL);
			String description = rssItem.getDescription();
			// Long descriptions are cut for the row. For example, 200 characters become the first
			// 140 plus "...", so 143 in all. Text of 140 characters or fewer, and null, pass
			// through unchanged.
			if (description != null && description.length() > 140) {
				description = description.substring(0, 140) + "...";
			}
			holder.description.setText(description);
			// Cleared explicitly because a recycled row may still show the previous item's date.
			if (rssItem.getPubDate() != null) {
				holder.date.setText(DATE_FORMAT.format(rssItem.getPubDate()));
			} else {
				holder.date.setText("");
			}
			return convertView;
		}
	}

	public static void start(Activity parent) {
		parent.startActivity(new Intent(parent, RssActivity.class));
	}

	/**
	 * A database change only marks the list stale. refresh reloads at once if the activity is
	 * started, otherwise at the next onStart or onResume.
	 */
	MTListener changesListener = new MTListener() {

		@Override
		public void onDbChanged() {
			Log.d("MTAPP", "Activity " + RssActivity.class.getSimpleName() + " refresh notify");
			changed = true;
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the persistence layer is not ready, it is initialised here only when the config value
		// can_init_on_boot is "true". If initialising throws, or is not allowed, the activity
		// closes and SetupActivity opens instead.
		if (!MT.isReady()) {
			if ("true".equals(MT.config().getValue("can_init_on_boot"))) {
				try {
					MT.initPersistenceManager();
				} catch (Throwable t) {
					finish();
					SetupActivity.start(this);
				}

			} else {
				finish();
				SetupActivity.start(this);
			}
		}
		// The first load runs directly, not through refresh, because changed starts out false.
		setListAdapter(this.adapter = new RssItemsAdapter(getLayoutInflater()));
		this.adapter.reload();
		getListView().setOnItemClickListener(this);
		// Registers for database-change callbacks; onDestroy removes the listener again.
		MTController.getInst().addListener(changesListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MTController.getInst().removeListener(changesListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// refresh does nothing unless started is true, so reloads are held back between onPause
		// and onStart or onResume.
		started = true;
		// onStart and onResume both call refresh. Because refresh clears changed, only the first
		// of the two actually reloads.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		started = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		started = true;
		refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is marked through the controller before its details open.
		ExtRssItem item = (ExtRssItem) this.adapter.getItem(position);
		MTController.getInst().markRssItem(item);
		// Setting changed makes onResume reload the list when the user comes back from the details
		// screen.
		changed = true;
		RssItemActivity.start(this, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The base class is left to fill the menu; returning true lets it be shown.
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@OnOptionsItemSelected(R.id.select_channel)
	public boolean onSelectChannel(MenuItem item) {
		final List<RssChannel> channels = new ArrayList<RssChannel>();
		MTController.getInst().rssChannelList(new SimpleProgressListener<Void>() {

			@Override
			public void onEnd(Void value) {
				super.onEnd(value);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Builder dlg = new AlertDialog.Builder(RssActivity.this);
						dlg.setTitle(RssActivity.this.getString(R.string.select_channel_title));
						// Entry 0 is "all channels" and channel k sits at index k+1. For example,
						// with channels [A, B] the list is [all, A, B].
						String[] str = new String[channels.size() + 1];
						str[0] = RssActivity.this.getString(R.string.all_channels);
						int i = 1;
						for (RssChannel channel : channels) {
							str[i++] = channel.getName();
						}
						dlg.setItems(str, new OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Tapping index 2 in the [all, A, B] example maps back to
								// channels.get(1), which is B.
								if (which == 0) {
									currentChannel = null;
								} else {
									currentChannel = channels.get(which - 1);
								}
								// The dialog is shown while the activity is visible, so started is
								// normally true and the reload happens at once.
								changed = true;
								refresh();
							}
						});
						dlg.create().show();
					}
				});
			}

		}, channels);
		return true;
	}

	/**
	 * Reloads only when the list is stale and the activity is started. Several change notices that
	 * arrive while stopped therefore collapse into one reload at the next onStart or onResume.
	 */
	private void refresh() {
		if (started && changed) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d("MTAPP", "Activity " + RssActivity.class.getSimpleName() + " call reload data");
					RssActivity.this.adapter.reload();
				}
			});
			// Cleared right after posting, so further notices received before the posted reload
			// runs will queue another reload.
			changed = false;
		}
	}
}
