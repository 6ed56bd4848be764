package com.brilario.mt.controller;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ties phone contacts to retail points. The ids of a retail's contacts are kept in the Property
 * row "contacts.<retailId>", separated by commas, in the order they were tied.
 */
public class ContactController {

	private static ContactController inst;

	public static synchronized ContactController getInst() {
		if (inst == null) {
			inst = new ContactController();
		}
		return inst;
	}

	private static String key(String retailId) {
		return "contacts." + retailId;
	}

	/**
	 * The ids (ContactsContract.Contacts._ID) of the contacts tied to the retail point.
	 */
	public synchronized Set<String> contactIds(String retailId) {
		Set<String> ids = new LinkedHashSet<String>();
		String stored = MT.properties().getAsString(key(retailId));
		if (stored != null) {
			for (String id : stored.split(",")) {
				if (id.length() > 0) {
					ids.add(id);
				}
			}
		}
		return ids;
	}

	/**
	 * Ties the contact to the retail point; a contact tied already stays tied once.
	 */
	public void assign(final String contactId, final String retailId, final ProgressListener<Void> listener) {
		change(contactId, retailId, true, listener);
	}

	/**
	 * Unties the contact from the retail point; the phone's contact itself stays.
	 */
	public void remove(final String contactId, final String retailId, final ProgressListener<Void> listener) {
		change(contactId, retailId, false, listener);
	}

	private void change(final String contactId, final String retailId, final boolean add, final ProgressListener<Void> listener) {
		MTController.getInst().run(new Runnable() {
			@Override
			public void run() {
				listener.onStart(null);
				try {
					synchronized (ContactController.this) {
						Set<String> ids = contactIds(retailId);
						if (add ? ids.add(contactId) : ids.remove(contactId)) {
							StringBuilder sb = new StringBuilder();
							for (String id : ids) {
								sb.append(sb.length() > 0 ? "," : "").append(id);
							}
							MT.properties().set(key(retailId), sb.toString());
						}
					}
				} catch (Throwable e) {
					listener.onException(null, e);
					return;
				}
				listener.onEnd(null);
			}
		});
	}
}
