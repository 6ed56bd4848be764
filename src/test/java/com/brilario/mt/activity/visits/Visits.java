package com.brilario.mt.activity.visits;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.brilario.mt.MT;
import com.brilario.mt.R;
import com.brilario.mt.activity.RetailsActivity;
import com.brilario.mt.controller.MTController;
import com.brilario.mt.controller.TestDb;
import com.brilario.mt.dom.MTDocument;
import com.brilario.mt.entity.Document;
import com.brilario.mt.entity.Retail;
import com.brilario.mt.entity.RetailDebt;
import com.brilario.mt.entity.RetailCategory;
import com.brilario.mt.entity.RetailTask;
import com.brilario.mt.entity.SalesAgentPlan;
import com.brilario.mt.entity.Task;

import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/** Retail points, debts and plans as a sync leaves them, and a bounded wait for background loads. */
final class Visits {

    private Visits() {
    }

    static void open() throws Exception {
        TestDb.open();
        MTController.getInst().freeMem();
        // the route list keeps its chosen day in a static field: start each test on today
        java.lang.reflect.Field day = RetailsActivity.class.getDeclaredField("retailForDay");
        day.setAccessible(true);
        day.set(null, new Date());
    }

    /** A screen's own field that no view shows (its options menu, its current item). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A context menu item as a list's long press gives it: the item id and the row position. */
    static MenuItem contextItem(int id, int position) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    static ListView list(RetailsActivity a) {
        return (ListView) ((TabHost) a.findViewById(R.id.tabhost)).getCurrentView();
    }

    static Retail retail(String id, String name, String inn, String address) throws Exception {
        Retail r = new Retail();
        r.setRetailId(id);
        r.setName(name);
        r.setInn(inn);
        r.setCity("Town");
        r.setAddress(address);
        RetailCategory c = MT.pm().find(RetailCategory.class, "C1");
        if (c == null) {
            c = new RetailCategory();
            c.setRetailCategoryId("C1");
            c.setName("Shops");
            MT.pm().persist(c);
        }
        r.setCategory(c);
        MT.pm().persist(r);
        return r;
    }

    static void debt(Retail r, float sum, boolean alarm) throws Exception {
        RetailDebt d = new RetailDebt();
        d.setRetailId(r.getRetailId());
        d.setRetail(r);
        d.setDebtSum(sum);
        d.setAlarm(alarm);
        MT.pm().persist(d);
    }

    static SalesAgentPlan plan(Retail r, Date day, boolean userManaged) throws Exception {
        SalesAgentPlan p = new SalesAgentPlan();
        p.setRetail(r);
        p.setVisitDateStr(new SimpleDateFormat("yyyy-MM-dd").format(day));
        p.setUserManaged(userManaged);
        MT.pm().persist(p);
        return p;
    }

    static RetailTask task(Retail r, String id, String title, boolean userManaged) throws Exception {
        Task t = new Task();
        t.setTaskId(id);
        t.setTitle(title);
        t.setDtCreated(new Date());
        MT.pm().persist(t);
        RetailTask rt = new RetailTask();
        rt.setTask(t);
        rt.setRetail(r);
        rt.setUserManaged(userManaged);
        MT.pm().persist(rt);
        return rt;
    }

    static Document document(Retail r, MTDocument.DOCTYPE type, Date date, MTDocument.STATUS status) throws Exception {
        Document d = new Document();
        d.setRetailId(r.getRetailId());
        d.setRetailName(r.getName());
        d.setDatatype(type.ordinal());
        d.setDate(date);
        d.setStatus(status.ordinal());
        MT.pm().persist(d);
        return d;
    }

    /** Runs the main looper until no controller task runs and the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        java.lang.reflect.Field f = MTController.class.getDeclaredField("threadPool");
        f.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) f.get(MTController.getInst());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // loads run side by side and the last to end fills the screen: none may still run
            if (pool.getActiveCount() == 0 && condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
