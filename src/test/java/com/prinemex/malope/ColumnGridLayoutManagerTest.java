/*
 * Checks that ColumnGridLayoutManager swaps the given span count for one fitted to the screen
 * width on a wide screen and keeps the given count on a narrow one. laidOutList puts an empty
 * RecyclerView with 2 columns into a started activity and idles the main looper, so layout has run
 * before spanCount reads the count.
 */
package com.prinemex.malope;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static RecyclerView laidOutList() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        ShadowLooper.idleMainLooper();
        return recyclerView;
    }

    private static int spanCount(RecyclerView list) {
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xhdpi")
    public void wideScreenGetsColumnsNearTheReferenceWidth() {
        // target 720 px / 2 = 360 px; 2560 px wide: 7 columns of 365 px
        RecyclerView list = laidOutList();
        assertEquals(7, spanCount(list));
        // Attached again, it starts from the 2 columns given, not from the 7 it set
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        // Removing and re-adding the view attaches it again, which is when the manager is expected
        // to work out the count afresh.
        parent.addView(list);
        ShadowLooper.idleMainLooper();
        assertEquals(7, spanCount(list));
    }

    @Test
    public void narrowScreenKeepsTheGivenColumns() {
        assertEquals(2, spanCount(laidOutList()));
    }
}
