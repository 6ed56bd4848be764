/*
 * Shows retail outlets in two tabs: the first is tied to a planned day (retailForDay), and the
 * second lists all retails with an optional text search. Both tabs share one ListView and one
 * RetailListAdapter. Tab switches, search edits, database change notifications and lifecycle
 * callbacks set changed and call refresh, which reloads only while the activity is started. The
 * adapter's reload passes a temporary list, the search text, the day (first tab only) and the last
 * network location to MTController.retailList. The listener callbacks then copy that list into the
 * adapter on the UI thread. Item clicks and context menu actions open the workflow, documents,
 * tasks or a map for the chosen retail.
 */
package com.brilario.mt.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.android.activity.SimpleProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.annotation.OnContextItemSelected;
import com.brilario.android.annotation.OnOptionsItemSelected;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.retail.RetailWorkflowActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.MTController.RetailItem;
import com.brilario.mt.controller.MTListener;
import com.brilario.mt.controller.TaskController;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailDebt;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The annotation supplies the tab layout plus the context and options menus whose item ids are
 * bound to the methods tagged OnContextItemSelected and OnOptionsItemSelected below.
 */
@ContentView(content = R.layout.tabs, contextMenu = R.menu.retail_list_context, optionsMenu = R.menu.retail_list_options)
public class RetailsActivity extends BaseActivity implements TabHost.TabContentFactory, AdapterView.OnItemClickListener, TabHost.OnTabChangeListener {

	static final int DATE_DIALOG_ID = 0;
	/**
	 * Static, so the chosen day is shared by every instance in the process; it is also saved in
	 * instance state. It starts as the current moment, while the date picker later sets it to
	 * midnight of the picked day.
	 */
	private static Date retailForDay = new Date();

	public static final int PROFILE_REQUEST = 1000;
	public static final int CHECKLIST_REQUEST = 1001;
	public static final int ORDER_REQUEST = 1002;
	public static final int RETURN_REQUEST = 1003;
	public static final int STOCK_REQUEST = 1004;
	public static final int TASK_REQUEST = 1005;

	RetailListAdapter adapt;
	RetailItem currentItem;
	String currentCheckListId = null;
	/**
	 * Set by anything that needs the list reloaded and cleared by refresh once a reload is issued.
	 */
	private boolean changed = false;
	/**
	 * True from onStart or onResume until onPause, so reloads are not issued while the activity is
	 * in the background.
	 */
	private boolean started = false;
	/**
	 * Null means no text filter; it is set only by submitting a query and cleared when the query
	 * is emptied or the search view collapses.
	 */
	String search = null;
	/**
	 * Becomes true once onCreateOptionsMenu has run, which tells endLoad that optionsMenu can be
	 * used.
	 */
	boolean allowSearch = false;

	private TabHost tabHost;
	private ListView listView = null;

	/**
	 * Stays null until the options menu is created, so onTabChanged checks it before use.
	 */
	Menu optionsMenu = null;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
	 * Activity.
	 */
	public static void start(final Context context) {
		Intent i = new Intent(context, RetailsActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tabHost = (TabHost) findViewById(R.id.tabhost);

		// setup() must run before addTab because the TabHost is found by id rather than provided
		// by a TabActivity.
		tabHost.setup();
		// Below API 11 the tabs carry icons. On newer versions the daily tab starts with an empty
		// label, which endLoad later replaces with the plan day.
		if (Build.VERSION.SDK_INT < 11) {
			tabHost.addTab(tabHost.newTabSpec("daily").setIndicator("", getResources().getDrawable(R.drawable.cal)).setContent(this));
			tabHost.addTab(tabHost.newTabSpec("all").setIndicator(getString(R.string.all_retails2), getResources().getDrawable(R.drawable.file_doc))
					.setContent(this));
		} else {
			tabHost.addTab(tabHost.newTabSpec("daily").setIndicator("").setContent(this));
			tabHost.addTab(tabHost.newTabSpec("all").setIndicator(getString(R.string.all_retails2)).setContent(this));
		}
		tabHost.setOnTabChangedListener(this);

		this.setTitle(getString(R.string.select_retail_title));
	}

	@Override
	public View createTabContent(final String tag) {
		// Both tags get the same ListView. The first call creates it, loads it, enables the
		// context menu and subscribes to database changes, and later calls just return it. Any
		// other tag gets an empty layout.
		if ("daily".equals(tag) || "all".equals(tag)) {
			if (listView == null) {
				listView = new ListView(this);
				adapt = new RetailListAdapter(this.getLayoutInflater());
				listView.setAdapter(adapt);
				adapt.reload();
				listView.setOnItemClickListener(this);
				registerForContextMenu(listView);

				MTController.getInst().addListener(changesListener);

			}
			return listView;
		}
		return new LinearLayout(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The SearchView action view is only wired on API 11 and later. A query filters the list
		// only when submitted, not while typing.
		if (Build.VERSION.SDK_INT >= 11) {
			final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(final String text) {
					search = text;
					changed = true;
					searchView.clearFocus();
					refresh();
					return true;
				}

				@Override
				public boolean onQueryTextChange(final String newText) {
					// Emptying the text reloads only when a search was active, so clearing an
					// already empty box does nothing.
					if ("".equals(newText) && search != null) {
						search = null;
						changed = true;
						refresh();
					}
					return true;
				}
			});

			if (Build.VERSION.SDK_INT >= 14) {
				menu.findItem(R.id.menu_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(final MenuItem item) {
						// Collapsing always marks the list changed and reloads, even if no search
						// was set.
						if (search != null) {
							search = null;
						}
						changed = true;
						refresh();
						return true;
					}

					@Override
					public boolean onMenuItemActionExpand(final MenuItem item) {
						return true;
					}
				});

				// The search item starts hidden on the daily tab; endLoad keeps its visibility in
				// step with the current tab after each load.
				if (tabHost.getCurrentTab() == 0) {
					menu.findItem(R.id.menu_search).setVisible(false);
				}
			}
		}

		allowSearch = true;

		optionsMenu = menu;

		Log.d("ASSISTEX", "Search created");

		return true;
	}

	@Override
	public void onTabChanged(final String tag) {
		if ("daily".equals(tag) || "all".equals(tag)) {
			Log.v("ASSISTEX", "tab changed");
			// On API 14 and later, collapsing an expanded search view on the daily tab runs the
			// collapse listener, which clears search before this method reloads.
			if (tag.equals("daily")) {
				MenuItem searcher = optionsMenu != null ? optionsMenu.findItem(R.id.menu_search) : null;
				if (Build.VERSION.SDK_INT >= 14) {
					if ((searcher != null) && searcher.isActionViewExpanded()) {
						searcher.collapseActionView();
					}
				}
			}
			// The reload reads the current tab when it runs, so the shared list switches between
			// the day filter and all retails.
			changed = true;
			refresh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unsubscribes the listener registered in createTabContent, so database changes no longer
		// reach this destroyed activity.
		MTController.getInst().removeListener(changesListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		// onStart and onResume both refresh; because refresh clears changed, the second call only
		// reloads if a change arrived in between.
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After this, database notifications only set changed, and the reload waits for onResume.
		started = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		started = true;
		refresh();
	}

	@Override
	protected void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// putSerializable needs RetailItem and Date to be Serializable.
		state.putSerializable("currentItem", currentItem);
		state.putString("currentCheckListId", currentCheckListId);
		state.putSerializable("retailForDay", retailForDay);
		state.putInt("tabIdx", tabHost.getCurrentTab());
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		currentItem = (RetailItem) savedState.get("currentItem");
		currentCheckListId = savedState.getString("currentCheckListId");
		retailForDay = (Date) savedState.getSerializable("retailForDay");
		// Tabs already exist from onCreate. If the index differs from the current tab, this fires
		// onTabChanged, which reloads for the restored tab.
		tabHost.setCurrentTab(savedState.getInt("tabIdx"));
	}

	@Override
	public synchronized void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final RetailItem it = (RetailItem) adapt.getItem(position);
		currentItem = it;
		RetailWorkflowActivity.start(this, it.getRetail().getRetailId(), false, false);
	}

	/**
	 * Reloads only while the activity is started and something has marked the list changed. A
	 * change that arrives while paused leaves changed set, so the reload happens on the next
	 * onStart or onResume, which call this again. changed is cleared before the posted reload runs.
	 */
	private void refresh() {
		if (started && changed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " call reload data");
					adapt.reload();
				}
			});
			// When refresh already runs on the UI thread, runOnUiThread runs the reload at once,
			// so this line follows it. From another thread the reload is posted and this line runs
			// first.
			changed = false;
		}
	}

	@OnOptionsItemSelected(value = R.id.menu_plan_calendar)
	public boolean onSelectDate(final MenuItem item) {
		// showDialog builds the dialog through onCreateDialog only the first time for this id and
		// reuses that dialog on later calls.
		showDialog(DATE_DIALOG_ID);
		return true;
	}

	@OnOptionsItemSelected(value = R.id.menu_plan_editor)
	public boolean onSelectPlanEditor(final MenuItem item) {
		RetailPlanActivity.start(this, retailForDay);
		return true;
	}

	@OnOptionsItemSelected(value = R.id.menu_sort_mode)
	public boolean onSelectSortMode(final MenuItem item) {
		final String[] values = getResources().getStringArray(R.array.retailSortOrder);
		final Long value = MT.properties().getAsLong("RETAIL_SORT_ORDER");
		// A missing stored order or one outside 0..1 falls back to 0; for example, a stored 5
		// preselects the first entry.
		final Long selected = (value == null) || (value < 0) || (value > 1) ? Long.valueOf(0L) : value;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_sort_order));
		builder.setSingleChoiceItems(values, selected.intValue(), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int item) {
				// The chosen index is stored before the reload, and the dialog closes once an
				// entry is picked.
				MT.properties().set("RETAIL_SORT_ORDER", item);
				adapt.reload();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds because the context menu is only registered for the ListView, an
		// AdapterView.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final RetailItem item = (RetailItem) adapt.getItem(info.position);
		// The header reads "Name, City, Address", or "Name, Address" when the city is null.
		menu.setHeaderTitle(item.getRetail().getName() + ", " + (item.getRetail().getCity() != null ? item.getRetail().getCity() + ", " : "")
				+ item.getRetail().getAddress());
	}

	@OnContextItemSelected(value = R.id.menu_show_info)
	public void onRetailDetails(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RetailItem ri = (RetailItem) adapt.getItem(menuInfo.position);
		RetailWorkflowActivity.start(this, ri.getRetail().getRetailId(), false, true);
	}

	@OnContextItemSelected(value = R.id.menu_show_place)
	public void onShowMap(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RetailItem selected = (RetailItem) adapt.getItem(menuInfo.position);
		String location = null;
		Double longitude = null;
		Double latitude = null;
		boolean resolved = false;
		// Stored coordinates are used only when both are present and nonzero, so a zero value
		// counts as unset and falls through to geocoding "City, Address".
		if ((selected.getRetail().getLatitude() != null) && (selected.getRetail().getLongitude() != null)
				&& (selected.getRetail().getLatitude() != 0) && (selected.getRetail().getLongitude() != 0)) {
			longitude = (double) selected.getRetail().getLongitude();
			latitude = (double) selected.getRetail().getLatitude();
			resolved = true;
		} else {
			location = (selected.getRetail().getCity() != null ? selected.getRetail().getCity() + ", " : "") + selected.getRetail().getAddress();
			Geocoder geocoder = new Geocoder(this);
			List<Address> addresses;
			try {
				addresses = geocoder.getFromLocationName(location, 1);
				// At most one result is requested, so an empty list leaves resolved false. An
				// IOException below also leaves it false, and both cases end in the alert.
				if (addresses.size() == 1) {
					latitude = addresses.get(0).getLatitude();
					longitude = addresses.get(0).getLongitude();
					resolved = true;
				}
			} catch (IOException ex) {
			}
		}
		if (resolved) {
			// Builds a geo URI with the point repeated as the query, e.g. latitude 50.45 and
			// longitude 30.52 give geo:50.45,30.52?q=50.45,30.52, so map apps mark that point.
			Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + String.valueOf(latitude) + "," + String.valueOf(longitude) + "?q="
					+ String.valueOf(latitude) + "," + String.valueOf(longitude)));
			startActivity(newIntent);
		} else {
			showAlert(getString(R.string.unable_resolve_geolocation));
		}
	}

	@OnContextItemSelected(value = R.id.menu_show_documents)
	public void onShowDocuments(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		RetailItem selected = (RetailItem) adapt.getItem(menuInfo.position);
		RetailWorkflowActivity.start(this, selected.getRetail().getRetailId(), true, false);
	}

	@OnContextItemSelected(value = R.id.menu_show_tasks)
	public void onTasks(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final RetailItem ri = (RetailItem) adapt.getItem(menuInfo.position);
		// With open tasks the task list opens directly. Otherwise a yes/no prompt appears; the
		// first listener creates a new task and the second opens the (empty) task list.
		if (TaskController.getInst().haveIncompleteTask(ri.getRetail().getRetailId())) {
			TaskListActivity.start(this, ri.getRetail().getRetailId());
		} else {
			showYesNoDialog(R.string.have_no_any_task, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					TaskActivity.newTask(RetailsActivity.this, ri.getRetail().getRetailId());
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					TaskListActivity.start(RetailsActivity.this, ri.getRetail().getRetailId());
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			Calendar cal = new GregorianCalendar();
			// The picker opens at the current plan day.
			cal.setTime(retailForDay);
			DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(final DatePicker picker, final int year, final int month, final int dayOfMonth) {
					// DatePicker and GregorianCalendar both count months from 0, so month passes
					// through unchanged; the result is midnight local time.
					retailForDay = new GregorianCalendar(year, month, dayOfMonth).getTime();
					// Switching to tab 0 fires onTabChanged, which reloads with the new day.
					// setCurrentTab on the already selected tab does not fire it, so that case
					// reloads directly.
					if (tabHost.getCurrentTab() != 0) {
						tabHost.setCurrentTab(0);
					} else {
						adapt.reload();
					}
				}
			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			return dateDialog;
		default:
			return null;
		}
	}

	/**
	 * Shared with MTController for the activity's lifetime. It may be called off the UI thread, so
	 * it only marks the list changed and lets refresh post the reload.
	 */
	MTListener changesListener = new MTListener() {
		@Override
		public void onDbChanged() {
			Log.d("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " refresh notify");
			changed = true;
			refresh();
		}
	};

	public class RetailListAdapter extends BaseAdapter {
		/**
		 * retails is only replaced inside UI-thread runnables, from tmp, which the controller
		 * fills.
		 */
		private final List<RetailItem> retails = Collections.synchronizedList(new ArrayList<RetailItem>());
		private LayoutInflater inflater;

		public RetailListAdapter(final LayoutInflater inflater) {
			this.inflater = inflater;
		}

		/**
		 * Each call builds its own tmp, so callbacks of an earlier load copy their own list. The
		 * day is sent only on tab 0, and null means all retails. search is sent on either tab,
		 * though the search item is hidden on tab 0.
		 */
		public synchronized void reload() {
			final Location loc = MTController.getLastNetworkLocation();
			final List<RetailItem> tmp = new ArrayList<RetailItem>();
			MTController.getInst().retailList(new SimpleProgressListener<Void>() {

				@Override
				public void onException(final Void userData, final Throwable ex) {
					Log.e("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " error load data", ex);
					// Errors end the progress indicator and delay dialog before the shared handler
					// reports the exception.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
							showDelayDlg(false);
							ActivityExceptionHandler.handleException(ex);
						}
					});
				}

				@Override
				public void onProgress(final Void userData, final int maxValue) {
					showDelayDlg(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " data loaded without states");
							setProgressBarIndeterminateVisibility(true);
							retails.clear();
							retails.addAll(tmp);
							notifyDataSetChanged();
						}
					});
				}

				@Override
				public void onStart(final Void userData) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " begin reload data");
							setProgressBarIndeterminateVisibility(true);
						}
					});
				}

				@Override
				public void onEnd(final Void userData) {
					showDelayDlg(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// retails is replaced wholesale from tmp, then notifyDataSetChanged
							// redraws before endLoad inspects the result.
							retails.clear();
							retails.addAll(tmp);
							Log.d("ASSISTEX", "Activity " + RetailsActivity.class.getSimpleName() + " end load data");
							setProgressBarIndeterminateVisibility(false);
							notifyDataSetChanged();
							endLoad();
						}
					});
				}
			}, tmp, search, tabHost.getCurrentTab() == 0 ? retailForDay : null, loc);
		}

		/**
		 * Runs on the UI thread after each successful load. It handles an empty day plan, labels
		 * the daily tab with its day and syncs search visibility.
		 */
		protected void endLoad() {
			// An empty list on the daily tab shows a non-cancelable prompt: pick another day, show
			// all retails, or edit the plan for this day.
			if ((retails.size() == 0) && (tabHost.getCurrentTab() == 0)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(RetailsActivity.this);
				builder.setMessage(R.string.empty_retails_list_for_day).setCancelable(false)
						.setPositiveButton(getString(R.string.choose_another_day), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
								showDialog(DATE_DIALOG_ID);
							}
						}).setNegativeButton(getString(R.string.show_all_retails), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								dialog.cancel();
								// Switching to tab 1 fires onTabChanged, which reloads without the
								// day filter.
								tabHost.setCurrentTab(1);
							}
						}).setNeutralButton(getString(R.string.edit_sales_agent_plan), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								RetailPlanActivity.start(RetailsActivity.this, retailForDay);
							}
						});
				final AlertDialog alert = builder.create();
				// Returning true consumes every key in the dialog. Back closes it and finishes the
				// activity, since setCancelable(false) would otherwise ignore it.
				alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							alert.hide();
							alert.dismiss();
							finish();
						}
						return true;
					}
				});
				alert.show();
			}
			// Sets the first tab's label to the plan_for string followed by the day in dd.MM.yyyy
			// form.
			if (retailForDay != null) {
				((TextView) tabHost.getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.title)).setText(getString(R.string.plan_for) + " "
						+ (new SimpleDateFormat("dd.MM.yyyy").format(retailForDay)));
			}
			// allowSearch guards against optionsMenu still being null. Here the item is picked by
			// position 3 in the menu, not by id as elsewhere.
			if (allowSearch) {
				if (tabHost.getCurrentTab() == 0) {
					optionsMenu.getItem(3).setVisible(false);
				} else {
					optionsMenu.getItem(3).setVisible(true);
				}
			}
		}

		@Override
		public int getCount() {
			return retails.size();
		}

		@Override
		public Object getItem(final int position) {
			return retails.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Ids are just positions, so they change whenever the list is reloaded or reordered.
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			ViewHolder holder = null;

			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.retail_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.name);
				// Captures the layout's original text colours on first inflation so they can be
				// restored when a recycled row leaves the alert style.
				holder.color = holder.name.getTextColors();
				holder.img = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final Retail retail = retails.get(position).getRetail();
			final Integer status = retails.get(position).getDocumentsStatus();
			holder.name.setText(retail.getName() + '\n' + (retail.getCity() != null ? retail.getCity() + ", " : "")
					+ (retail.getAddress() != null ? retail.getAddress() : ""));

			final RetailDebt debt = retails.get(position).getDebt();
			// The alert style applies only when the debt exists and its alarm flag is non-null and
			// true; otherwise the standard style and the saved colours are set.
			if ((debt != null) && (debt.getAlarm() != null) && debt.getAlarm()) {
				holder.name.setTextAppearance(RetailsActivity.this, R.style.alertColor);
			} else {
				holder.name.setTextAppearance(RetailsActivity.this, R.style.standard_list_item_text);
				holder.name.setTextColor(holder.color);
			}

			// Unvisited retails are shown bold only on the daily tab.
			if ((tabHost.getCurrentTab() == 0) && (!retails.get(position).isVisited())) {
				holder.name.setTypeface(null, Typeface.BOLD);
			}

			// Document status is compared against STATUS ordinals. Null shows no icon, RECEIVED a
			// cloud, NEW an edit mark, and any other value the outbox icon.
			if (status == null) {
				holder.img.setImageBitmap(null);
			} else if (status == MTDocument.STATUS.RECEIVED.ordinal()) {
				holder.img.setImageResource(R.drawable.st_cloud);
			} else if (status == MTDocument.STATUS.NEW.ordinal()) {
				holder.img.setImageResource(R.drawable.st_edit);
			} else {
				holder.img.setImageResource(R.drawable.st_outbox);
			}
			return view;
		}
	}

	/**
	 * Cached on each row through setTag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		ColorStateList color;
		ImageView img;
	}
}
