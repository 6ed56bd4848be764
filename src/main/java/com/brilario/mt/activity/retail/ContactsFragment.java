/*
 * Lists and edits the contacts tied to the retail point named by the "retailId" argument.
 * onCreateView builds a ContactsAdapter, fills it from ContactController's stored ids and the
 * phone's contacts provider, then hands it to the host activity through ContactsCallbacks so the
 * activity can reload it after its insert or pick results. A tap opens the contact in the phone's
 * app. A confirmed long press unties it through ContactController, which reports back off the UI
 * thread, so the reload is posted to the UI thread.
 */
package com.brilario.mt.activity.retail;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.android.activity.ProgressListener;
import com.brilario.android.activity.service.ActivityExceptionHandler;
import com.brilario.android.annotation.BindView;
import com.brilario.android.annotation.ContentView;
import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.R;
import com.brilario.mt.controller.ContactController;

import java.util.ArrayList;
import java.util.List;

/**
 * The Contacts tab of a retail point: the phone contacts tied to it, with their numbers. A new or
 * an existing contact is tied through the phone's contacts app; its answer goes to the activity
 * (RC_NEW_CONTACT, RC_SELECT_CONTACT), which ties the contact and reloads this list's adapter.
 * A long press on a contact unties it from the retail point.
 */
@ContentView(content = R.layout.list)
public class ContactsFragment extends BaseFragment {

	/**
	 * Request codes that come back in the host activity's onActivityResult; the two differ so the
	 * activity can tell an inserted contact from a picked one.
	 */
	public static final int RC_NEW_CONTACT = 1001;
	public static final int RC_SELECT_CONTACT = 1002;

	/**
	 * The host activity must implement this; onAttach casts the activity to it.
	 */
	public interface ContactsCallbacks {
		public void setContactsAdapter(ContactsAdapter adapter);
	}

	@BindView(android.R.id.list)
	ListView listView;

	@BindView(android.R.id.empty)
	TextView emptyLabel;

	private ContactsAdapter adapter;
	private ContactsCallbacks mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement ContactsCallbacks fails here with a
		// ClassCastException.
		mCallback = (ContactsCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu is never called, and the new and select items
		// would not show.
		setHasOptionsMenu(true);
		View root = super.onCreateView(inflater, container, savedInstanceState);
		adapter = new ContactsAdapter(getActivity());
		// The reload runs on the UI thread and makes two provider queries per tied contact.
		adapter.reload(getActivity(), getArguments().getString("retailId"));
		emptyLabel.setText(getString(R.string.no_data));
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyLabel);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The item id is the contact's _ID, from getItemId. Request code -1 means no
				// answer comes back.
				start(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contacts.CONTENT_URI, id)), -1);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, final long id) {
				// Only the positive answer unties the contact; any other answer leaves it tied.
				activityMessenger().showYesNoDialog(R.string.remove_contact_question, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The id is turned into a string to match the form in which
						// ContactController stores ids.
						remove(String.valueOf(id));
					}
				});
				// Returning true consumes the long press, so no tap follows it.
				return true;
			}
		});
		mCallback.setContactsAdapter(adapter);
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.retail_contact_context, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.new_contact:
				Intent insert = new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI);
				// come back as soon as the contact is saved
				insert.putExtra("finishActivityOnSaveCompleted", true);
				start(insert, RC_NEW_CONTACT);
				return true;
			case R.id.select_contact:
				start(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), RC_SELECT_CONTACT);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Unties a contact from this retail point and lists the rest.
	 */
	private void remove(String contactId) {
		final String retailId = getArguments().getString("retailId");
		// ContactController does the work on MTController's worker, so both callbacks can arrive
		// off the UI thread.
		ContactController.getInst().remove(contactId, retailId, new ProgressListener<Void>() {
			@Override
			public void onEnd(Void result) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The list is rebuilt from the stored ids, so the untied contact drops
						// out.
						adapter.reload(getActivity(), retailId);
					}
				});
			}

			@Override
			public void onException(Void result, Throwable e) {
				// On failure the list is not reloaded and stays as it was.
				ActivityExceptionHandler.handleException(e);
			}
		});
	}

	/**
	 * Started from the activity, so that its answer reaches the activity with this request code.
	 */
	private void start(Intent intent, int requestCode) {
		try {
			// ActivityNotFoundException is thrown when no installed app handles the intent, such
			// as a device with no contacts app.
			getActivity().startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			ActivityExceptionHandler.handleException(e);
		}
	}

	/**
	 * The contacts tied to one retail point, read from the phone's contacts. A contact deleted
	 * from the phone is left out; without the permission to read contacts the list is empty.
	 */
	public static class ContactsAdapter extends BaseAdapter {

		/**
		 * id is the contact's _ID, name its display name, and phones all of its numbers joined
		 * into one string.
		 */
		private static class Entry {
			long id;
			String name;
			String phones;
		}

		private final LayoutInflater inflater;
		private final List<Entry> entries = new ArrayList<Entry>();

		public ContactsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void reload(Context context, String retailId) {
			// Clearing first makes each reload replace the list rather than add to it.
			entries.clear();
			try {
				for (String id : ContactController.getInst().contactIds(retailId)) {
					Entry e = read(context, id);
					if (e != null) {
						entries.add(e);
					}
				}
			} catch (SecurityException e) {
				Log.w("ASSISTEX", "No permission to read contacts", e);
			}
			// Called after success and after a permission failure alike, so the view always
			// matches entries.
			notifyDataSetChanged();
		}

		private static Entry read(Context context, String id) {
			// The id is passed as a bound selection argument, not joined into the query text.
			Cursor c = context.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, Contacts._ID + "=?", new String[] { id }, null);
			// A null cursor drops this contact from the list.
			if (c == null) {
				return null;
			}
			Entry e = null;
			try {
				// No row means the contact was deleted from the phone, so e stays null and the
				// contact is left out.
				if (c.moveToFirst()) {
					e = new Entry();
					e.id = c.getLong(0);
					e.name = c.getString(1);
				}
			} finally {
				// The first cursor is closed before the phone query opens a second one.
				c.close();
			}
			if (e == null) {
				return null;
			}
			StringBuilder phones = new StringBuilder();
			// Reads every number of the contact. Two numbers "111" and "222" give "111, 222"; no
			// number gives an empty string.
			c = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
					Phone.CONTACT_ID + "=?", new String[] { id }, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						phones.append(phones.length() > 0 ? ", " : "").append(c.getString(0));
					}
				} finally {
					c.close();
				}
			}
			e.phones = phones.toString();
			return e;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The _ID returned here is the id the tap and long-press listeners receive.
			return entries.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused; only the two texts are set again.
			View v = convertView != null ? convertView : inflater.inflate(R.layout.contact_list_item, parent, false);
			Entry e = entries.get(position);
			((TextView) v.findViewById(R.id.name)).setText(e.name);
			((TextView) v.findViewById(R.id.phone_number)).setText(e.phones);
			return v;
		}
	}
}
