package com.midavel.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** The main layout gives every view SliderContext looks up, of the class it casts to. */
    @Test
    public void mainLayoutHoldsTheViewsSliderContextLooksUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        View root = LayoutInflater.from(activity).inflate(R.layout.main, null);

        assertTrue(root.findViewById(R.id.rootContainer) instanceof FrameLayout);
        assertTrue(root.findViewById(R.id.new_actionbar) instanceof Toolbar);
        assertTrue(root.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(root.findViewById(R.id.left_drawer) instanceof FrameLayout);
        assertTrue(root.findViewById(R.id.right_drawer) instanceof FrameLayout);
    }
}
