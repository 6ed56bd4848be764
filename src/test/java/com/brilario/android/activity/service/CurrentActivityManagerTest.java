/*
 * Checks that the activity held by the shared CurrentActivityManager follows the screen in front
 * while a second screen opens, closes with Back, and the app then leaves the foreground. Screen
 * makes the register and retire calls at each lifecycle step, and the test drives two Screens
 * through Robolectric controllers in the order Android uses.
 */
package com.brilario.android.activity.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The activity in front, as the base activities report their lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CurrentActivityManagerTest {

    /** Registers and retires itself where BaseActivity does. */
    public static class Screen extends Activity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // Set before super.onCreate, so the screen is current during its own creation;
            // onResume sets it again after a pause has retired it.
            CurrentActivityManager.getInstance().setCurrentActivity(this);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
            CurrentActivityManager.getInstance().setCurrentActivity(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            CurrentActivityManager.getInstance().retireActivity();
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            CurrentActivityManager.getInstance().retireActivity();
        }
    }

    @Test
    public void closingAScreenLeavesTheOneUnderItCurrent() {
        CurrentActivityManager manager = CurrentActivityManager.getInstance();
        ActivityController<Screen> main = Robolectric.buildActivity(Screen.class).setup();
        assertSame(main.get(), manager.getActivity());

        // a second screen opens over the first, then is closed with Back
        main.pause();
        ActivityController<Screen> second = Robolectric.buildActivity(Screen.class).setup();
        // The old screen stops only after the new one has resumed, which is Android's own order.
        main.stop();
        assertSame(second.get(), manager.getActivity());
        second.pause();
        main.restart().start().resume();
        // These retire calls come after main has resumed, so the manager must keep main current
        // through the retire in second's onDestroy.
        second.stop().destroy();
        assertSame(main.get(), manager.getActivity());

        // the app goes to the background
        main.pause();
        assertNull(manager.getActivity());
    }
}
