/*
 * Checks two HTML screens under Robolectric. A click on the main menu item tagged main_menu_9 must
 * start ReleaseNotes, and that screen's WebView must receive data with a version heading.
 * HelpActivity.show with index.html must start HelpActivity, whose WebView must receive the help
 * heading. Each screen is built from the intent captured in the step before it, so whatever that
 * intent carries reaches the screen unchanged.
 */
package com.brilario.mt.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilario.mt.R;
import com.brilario.mt.activity.HelpActivity;
import com.brilario.mt.activity.MainActivity;
import com.brilario.mt.activity.ReleaseNotes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The release notes (from the main menu) and a help page show their asset's HTML. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseNotesAndHelpTest {

    @Test
    public void pagesShowTheirAssets() throws Exception {
        Enrolled.open();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mainMenuLayout).findViewWithTag("main_menu_9").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReleaseNotes.class.getName(), next.getComponent().getClassName());
        ReleaseNotes notes = Robolectric.buildActivity(ReleaseNotes.class, next).setup().get();
        // The release notes are checked through the data recorded for loadDataWithBaseURL. The
        // help page below is checked through loadData, so each assertion reads only the record of
        // that call.
        assertTrue(shadowOf(webView(notes)).getLastLoadDataWithBaseURL().data.contains("<h3>Версия"));

        // Started from the application context, so the intent is taken from the application's
        // shadow and not from an activity's.
        HelpActivity.show(RuntimeEnvironment.getApplication(), "index.html");
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(shadowOf(webView(page)).getLastLoadData().data.contains("<h3>Справка</h3>"));
    }

    /**
     * Takes the first child of the content frame, which assumes each page's whole content view is
     * a WebView. A layout with another root would throw ClassCastException here.
     */
    private static WebView webView(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
