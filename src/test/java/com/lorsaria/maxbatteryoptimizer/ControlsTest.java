/*
 * Robolectric tests that drive CustomRecyclerView and MyAnimation directly, with no app screen
 * around them. The first test puts an empty AdvertiseAdapter into the list and watches the empty
 * view and the list trade visibility as setAds changes the item count. The second builds the view
 * from attribute sets and reads back the layout manager it picked. The third steps MyAnimation at
 * fixed times, then reads the translation it writes into a Transformation and the rotation it sets
 * on the animated view.
 */
package com.lorsaria.maxbatteryoptimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lorsaria.maxbatteryoptimizer.adapters.AdvertiseAdapter;
import com.lorsaria.maxbatteryoptimizer.animations.MyAnimation;
import com.lorsaria.maxbatteryoptimizer.datalayers.model.AdsOfThisCategory;
import com.lorsaria.maxbatteryoptimizer.utils.view.CustomRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CustomRecyclerView's empty state and layout-manager attributes, and MyAnimation's circle. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Application context for the tests that need no activity window.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void emptyViewShowsWhileTheAdapterHasNoItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomRecyclerView list = new CustomRecyclerView(activity);
        View empty = LayoutInflater.from(activity).inflate(R.layout.layout_empty_view, null);
        // The anonymous subclass supplies onAdClicked as a no-op, because this test only cares
        // about how many items the adapter holds.
        AdvertiseAdapter adapter = new AdvertiseAdapter(activity, new ArrayList<>()) {
            @Override
            public void onAdClicked(int position, AdsOfThisCategory ad) {
            }
        };
        // The adapter is set before the empty view, and the asserts below pass with no data change
        // in between. So setEmptyView itself applies the current count (zero here) to both views.
        list.setAdapter(adapter);
        list.setEmptyView(empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A one-element array lets the click lambda record the tap, since a captured local
        // variable must stay effectively final.
        boolean[] retried = {false};
        list.setEmptyContent("No apps", "Nothing runs", "Retry", R.drawable.boost, v -> retried[0] = true);
        assertEquals("No apps", ((TextView) empty.findViewById(R.id.tvEmptyTitle)).getText().toString());
        assertEquals("Nothing runs", ((TextView) empty.findViewById(R.id.tvEmptyDescription)).getText().toString());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ivEmptyImage).getVisibility());
        empty.findViewById(R.id.btnEmpty).performClick();
        assertTrue(retried[0]);
        // Calling with only a title hides the description, button and image left over from the
        // fuller setEmptyContent call above.
        list.setEmptyData("Nothing here");
        assertEquals(View.GONE, empty.findViewById(R.id.tvEmptyDescription).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.btnEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.ivEmptyImage).getVisibility());

        // Nothing is called on the list here. The swap follows from the adapter's own change
        // notification, so the list must be observing the adapter's data.
        adapter.setAds(Collections.singletonList(new AdsOfThisCategory()));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        adapter.setAds(new ArrayList<>());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void layoutManagerFollowsTheAttributes() {
        // Attribute values are given as strings, as they would appear in XML: type "grid",
        // spanCount "2", orientation "horizontal".
        GridLayoutManager grid = (GridLayoutManager) new CustomRecyclerView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.type, "grid").addAttribute(R.attr.spanCount, "2")
                .addAttribute(R.attr.orientation, "horizontal").build()).getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        assertEquals(LinearLayoutManager.HORIZONTAL, grid.getOrientation());
        // Only type is given here, so the 3 spans and vertical orientation asserted below are the
        // view's defaults for a staggered grid.
        StaggeredGridLayoutManager staggered = (StaggeredGridLayoutManager) new CustomRecyclerView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.type, "staggered").build()).getLayoutManager();
        assertEquals(3, staggered.getSpanCount());
        assertEquals(StaggeredGridLayoutManager.VERTICAL, staggered.getOrientation());
        // With no type attribute the view falls back to a plain LinearLayoutManager. The exact
        // class is compared, so a subclass would fail this check.
        assertEquals(LinearLayoutManager.class,
                new CustomRecyclerView(app, Robolectric.buildAttributeSet().build()).getLayoutManager().getClass());
    }

    @Test
    public void myAnimationStepsAndTurnsTheViewAlongTheCircle() {
        View view = new View(app);
        View pivot = new View(app);
        // The pivot's bounds are left 100, top 0, right 150, bottom 200. The circle of radius 50
        // used below is centred on its bottom-left corner, (100, 200).
        pivot.layout(100, 0, 150, 200);
        MyAnimation animation = new MyAnimation(view, 50, pivot);
        // Animation.initialize must run before getTransformation. Here the view is 10 by 10 inside
        // a 300 by 300 parent.
        animation.initialize(10, 10, 300, 300);
        animation.setDuration(1000);
        animation.setInterpolator(new LinearInterpolator());
        // With a start time of 0, a linear interpolator and a 1000 ms duration, the time passed to
        // getTransformation is the elapsed time. For example, 250 gives the fraction 0.25.
        animation.setStartTime(0);
        // One Transformation serves both calls. The second read still shows a single step, (50,
        // -50), not a sum of both steps.
        Transformation t = new Transformation();
        float[] m = new float[9];

        // a quarter in: the circle point (150, 200) right of the corner (100, 200), angle 0
        animation.getTransformation(250, t);
        t.getMatrix().getValues(m);
        // The -50, 0 is the corner (100, 200) minus the point (150, 200). So before the first
        // step, the last point is the corner itself.
        assertEquals(-50, m[Matrix.MTRANS_X], 0.01);
        assertEquals(0, m[Matrix.MTRANS_Y], 0.01);
        // The rotation is set on the view itself, not in the matrix, and it equals the circle
        // angle.
        assertEquals(0, view.getRotation(), 0.01);
        // half way: the point (100, 250) below it, angle 90; the step is last point minus new
        animation.getTransformation(500, t);
        t.getMatrix().getValues(m);
        assertEquals(50, m[Matrix.MTRANS_X], 0.01);
        assertEquals(-50, m[Matrix.MTRANS_Y], 0.01);
        assertEquals(90, view.getRotation(), 0.01);
    }
}
