/*
 * Checks that the grid layout manager's column count follows the view's width on large screens and
 * stays at the requested count on normal ones. Each columnsAt call builds a fresh activity under
 * the qualifiers current at that moment and returns getSpanCount after layout, so the assertions
 * read the count the manager chose.
 */
package com.fenraro.martin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-large-port-mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * Lays out a RecyclerView of the given width, set up with 2 columns before or after layout,
     * then attaches it again as often as asked.
     */
    static int columnsAt(int width, boolean beforeLayout, int reattachments) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        // Attaching the manager before or after the first layout must give the same count, as the
        // two 1280 cases check.
        if (beforeLayout) recyclerView.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (!beforeLayout) recyclerView.setLayoutManager(layoutManager);
        // Each reattachment runs layout again, and the count must stay at 3 rather than change
        // with each pass.
        for (int i = 0; i < reattachments; i++) {
            root.removeView(recyclerView);
            root.addView(recyclerView);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layoutManager.getSpanCount();
    }

    @Test
    public void largeScreenAdaptsColumnsToWidth() {
        assertEquals(2, columnsAt(800, true, 0));
        // Switches to landscape for the remaining calls in this test. Under these qualifiers, a
        // width of 1280 gives 3 columns, while 800 gave 2.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-large-land-mdpi");
        assertEquals(3, columnsAt(1280, true, 0));
        assertEquals(3, columnsAt(1280, false, 0));
        assertEquals(3, columnsAt(1280, true, 2));
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-normal-land-mdpi")
    public void normalScreenKeepsColumns() {
        assertEquals(2, columnsAt(1280, true, 0));
    }
}
