/*
 * Covers picking an existing database instead of creating one. Before each test, two small
 * database files are written to internal storage, one with an older modification time, and the
 * setup flow's second choice opens the list of found databases. The tests check that the list is
 * ordered newest first and that a chosen entry's details screen saves it as the current database.
 * They also check that deleting an entry triggers a new search, and that automatic selection
 * without a reachable server asks first, then offers the newest.
 */
package com.brilario.mt.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.brilario.android.util.StorageOptions;
import com.brilario.mt.Host;
import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.DbInfoActivity;
import com.brilario.mt.activity.SelectDbActivity;
import com.brilario.mt.activity.SetupActivity;
import com.brilario.mt.controller.SetupController;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** Choosing an existing database on a new install. */
@RunWith(RobolectricTestRunner.class)
public class SelectDbTest {

    /**
     * Set before each test: older gets its modification time moved to a fixed past moment, while
     * newer keeps the time it was written.
     */
    File older;
    File newer;

    @Before
    public void twoDatabases() throws Exception {
        StorageOptions.reset();
        if (MT.isPmReady()) {
            MT.deconfigure();
        }
        // mkdirs because the home directory may not exist yet after the storage reset.
        File dir = new File(StorageOptions.getInst().internalStorage().homeDir());
        dir.mkdirs();
        older = database(new File(dir, "mt.sqlite"), "ООО Ромашка", "Иванов");
        // The fixed time set here is what the details screen later shows, formatted as
        // day.month.year hours:minutes:seconds.
        older.setLastModified(new GregorianCalendar(2026, Calendar.MARCH, 4, 17, 2, 9).getTimeInMillis());
        newer = database(new File(dir, "mt1.sqlite"), "ООО Лютик", "Петров");
    }

    /**
     * Writes only the two tables the list builds its label from: a distributor name and an agent
     * name under the same distributorId, shown as "company/agent".
     */
    static File database(File f, String company, String agent) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("create table Distributor (distributorId text, name text)");
        db.execSQL("create table SalesAgent (distributorId text, name text)");
        db.execSQL("insert into Distributor values ('D1', ?)", new Object[] {company});
        db.execSQL("insert into SalesAgent values ('D1', ?)", new Object[] {agent});
        db.close();
        return f;
    }

    SelectDbActivity selectScreen(SetupActivity[] setup) throws Exception {
        Host.launch();
        setup[0] = Host.next(SetupActivity.class);
        // Item 1 of the first setup dialog opens the database list instead of creating a database.
        shadowOf((AlertDialog) Host.dialog()).clickOnItem(1);
        SelectDbActivity select = Host.nextForResult(setup[0], SelectDbActivity.class);
        // The file search runs asynchronously, so the screen is returned only once the older
        // database's label is listed.
        Host.waitFor(() -> Host.texts(select).contains("ООО Ромашка/Иванов"));
        return select;
    }

    @Test
    public void listsDatabasesNewestFirstAndSavesTheChoice() throws Exception {
        SetupActivity[] setup = new SetupActivity[1];
        SelectDbActivity select = selectScreen(setup);
        assertTrue(Host.texts(select).indexOf("ООО Лютик/Петров") < Host.texts(select).indexOf("ООО Ромашка/Иванов"));

        ListView list = select.getListView();
        // With newest first, position 1 is the older file. Its details screen shows the label, the
        // full path and the set modification time.
        shadowOf(list).performItemClick(1);
        DbInfoActivity info = Host.nextForResult(select, DbInfoActivity.class);
        assertTrue(Host.texts(info).contains("ООО Ромашка/Иванов"));
        assertTrue(Host.texts(info).contains(older.getAbsolutePath()));
        assertTrue(Host.texts(info).contains("04.03.2026 17:02:09"));
        // Saving returns through both screens, and only after both results are delivered does the
        // current path become the older file's path.
        shadowOf(info).clickMenuItem(R.id.save_menu_item);
        Host.result(select, info);
        assertTrue(select.isFinishing());
        Host.result(setup[0], select);
        assertEquals(older.getAbsolutePath(), MT.config().getCurrentDbPath());
    }

    @Test
    public void deletesOneAndTheListIsSearchedAgain() throws Exception {
        SelectDbActivity select = selectScreen(new SetupActivity[1]);
        // Position 0 is the newer file; confirming the delete removes the file itself.
        shadowOf(select.getListView()).performItemClick(0);
        DbInfoActivity info = Host.nextForResult(select, DbInfoActivity.class);
        shadowOf(info).clickMenuItem(R.id.delete_menu_item);
        Host.press(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        // Returning to the list makes it search again, so the adapter drops to one entry without
        // the deleted database.
        Host.result(select, info);
        Host.waitFor(() -> select.getListView().getAdapter().getCount() == 1);
        assertFalse(Host.texts(select).contains("ООО Лютик/Петров"));
    }

    /** The connectivity probe's host is this machine, where nothing answers on port 80. */
    @Test
    public void autoselectWithoutServerAsksThenTakesTheNewest() throws Exception {
        SelectDbActivity select = selectScreen(new SetupActivity[1]);
        // The options menu is built by hand on a RoboMenu so its first item can be checked and
        // clicked.
        RoboMenu menu = new RoboMenu(select);
        select.onCreateOptionsMenu(menu);
        assertEquals(select.getString(R.string.db_select_autoselect), menu.getItem(0).getTitle().toString());
        ((RoboMenuItem) menu.getItem(0)).click();
        // The server check fails, so the screen asks whether to go on without a certificate;
        // confirming opens the details of the newest database.
        Host.waitFor(() -> Host.texts(select).contains(select.getString(R.string.select_without_cert)));
        Host.press(Host.dialogOf(select), DialogInterface.BUTTON_POSITIVE);
        DbInfoActivity info = Host.nextForResult(select, DbInfoActivity.class);
        assertTrue(Host.texts(info).contains("ООО Лютик/Петров"));
    }
}
