/*
 * Checks two list helpers under Robolectric: ColumnGridLayoutManager, whose span count depends on
 * orientation and width, and DetachingRecyclerView, which lets go of its adapter when removed from
 * the window. show puts a list backed by a five-item adapter into a new activity and lays it out.
 * detach takes the list out of its parent, which is what triggers the detached behaviour both
 * tests check.
 */
package com.daldavan.lagugalaubaper.popindonesia2000an;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RecyclerViewHelpersTest {

    /**
     * Five blank item views, with no binding, are all the layout needs.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    };

    /** Shows a list with a 2-column ColumnGridLayoutManager as an activity's content and lays it out. */
    private DetachingRecyclerView show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        view.setAdapter(adapter);
        activity.setContentView(view);
        // Runs the pending layout pass so the width and span count are set before the tests read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void detach(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void columnGridAdaptsSpanCountInLandscapeOnly() {
        DetachingRecyclerView view = show();
        ColumnGridLayoutManager manager = (ColumnGridLayoutManager) view.getLayoutManager();
        // In the 1600dp-wide mdpi landscape configuration the list is 1600 pixels wide and the
        // grid uses 3 columns instead of the 2 it was built with.
        assertEquals(1600, view.getWidth());
        assertEquals(3, manager.getSpanCount());

        detach(view);
        // Once detached, computeSpanCount gives back the requested 2 unchanged.
        assertEquals(2, manager.computeSpanCount(2));

        RuntimeEnvironment.setQualifiers("w1080dp-h1600dp-port");
        // In portrait a new list keeps the 2 columns it was built with.
        assertEquals(2, ((ColumnGridLayoutManager) show().getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterWhenRemovedFromWindow() {
        DetachingRecyclerView view = show();
        // While attached the list observes the adapter; after removal it holds no adapter and
        // leaves no observer behind.
        assertTrue(adapter.hasObservers());

        detach(view);
        assertNull(view.getAdapter());
        assertFalse(adapter.hasObservers());
    }
}
