/*
 * Exercises the contacts tab of a retail point's workflow screen against PhoneBook, a fake
 * provider registered under the contacts authority. The test plays the contacts app: each menu
 * action must start an intent for a result, and answer hands back a contact URI that the screen
 * resolves through the provider. The list grows as contacts are tied to the point and shows each
 * contact's phone numbers. It shrinks after a confirmed long press.
 */
package com.brilario.mt.activity.visits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.brilario.mt.R;
import com.brilario.mt.activity.retail.ContactsFragment;
import com.brilario.mt.activity.retail.RetailWorkflowActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Contacts of a retail point: one picked from the phone book, one created, both listed with their numbers; a long press unties one. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void pickCreateListAndRemove() throws Exception {
        Visits.open();
        Visits.retail("R1", "Alpha", "7701", "Main st 1");
        // The key is the contact id; the first entry is the name and any further entries are phone
        // numbers, so contact 7 has two numbers and contact 8 none.
        PhoneBook.CONTACTS.put("7", new String[] {"Ivan", "+7 900 1", "+7 900 2"});
        PhoneBook.CONTACTS.put("8", new String[] {"Olga"});
        // Registering under ContactsContract.AUTHORITY makes the screen's contact and phone
        // queries reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

        Intent i = new Intent(RuntimeEnvironment.getApplication(), RetailWorkflowActivity.class).putExtra("retailId", "R1");
        RetailWorkflowActivity a = Robolectric.buildActivity(RetailWorkflowActivity.class, i).setup().get();
        // The fragment and its view are created asynchronously, so the test polls until one with a
        // view exists.
        Visits.waitFor(() -> contacts(a) != null);
        ContactsFragment f = contacts(a);
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        assertEquals(0, list.getAdapter().getCount());

        f.onOptionsItemSelected(new RoboMenuItem(R.id.select_contact));
        // The pick returns contact 7 and the create returns contact 8; each time the list is
        // awaited before the next step.
        answer(a, Intent.ACTION_PICK, ContactsFragment.RC_SELECT_CONTACT, 7);
        Visits.waitFor(() -> list.getAdapter().getCount() == 1);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.new_contact));
        answer(a, Intent.ACTION_INSERT, ContactsFragment.RC_NEW_CONTACT, 8);
        Visits.waitFor(() -> list.getAdapter().getCount() == 2);
        // The numbers of one contact are joined with a comma and a space on its row, which is row
        // 0 for the picked contact.
        TextView phones = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.phone_number);
        assertEquals("+7 900 1, +7 900 2", phones.getText().toString());

        // The long-press listener is called directly on row 0, and the confirmation's positive
        // button unties that contact, leaving only the created one.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Visits.waitFor(() -> list.getAdapter().getCount() == 1);
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name);
        assertEquals("Olga", name.getText().toString());
    }

    /** The contacts app's answer to the request the screen sent. */
    private static void answer(RetailWorkflowActivity a, String action, int requestCode, long contactId) {
        // Takes the latest intent started for a result and checks its action and request code. It
        // then answers with the contacts content URI with the id appended.
        ShadowActivity.IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, sent.intent.getAction());
        assertEquals(requestCode, sent.requestCode);
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)));
    }

    /**
     * Returns the ContactsFragment only once its view exists and null otherwise, so it can serve
     * as a poll condition.
     */
    private static ContactsFragment contacts(RetailWorkflowActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactsFragment && f.getView() != null) {
                return (ContactsFragment) f;
            }
        }
        return null;
    }
}
