package com.brilario.mt.activity.visits;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's own TabHost shadow keeps tabs in a list and adds no tab views; this one lets Android's TabHost run. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Tab specs as Android builds them. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
