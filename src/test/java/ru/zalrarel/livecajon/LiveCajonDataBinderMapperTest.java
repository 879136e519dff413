/*
 * Checks LiveCajonDataBinderMapper directly under Robolectric. Bare FrameLayouts with chosen tags
 * probe its root-tag checks without inflating anything, real inflation shows the tag it expects,
 * and one test goes through DataBindingUtil to see that the generic DataBinderMapper hands lookups
 * on to the app mapper. Each test gets fresh fields, and tearDown terminates the application
 * afterwards.
 */
package ru.zalrarel.livecajon;

import android.databinding.DataBindingUtil;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalrarel.livecajon.databinding.LayoutLoadingBinding;
import ru.zalrarel.livecajon.databinding.TrackItemBinding;
import ru.zalrarel.livecajon.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The layout-to-binding lookup that every data-bound screen and list row goes through. */
@RunWith(RobolectricTestRunner.class)
public class LiveCajonDataBinderMapperTest {

    /**
     * Wrapping the application in AppTheme means the inflated layouts see the app theme's
     * attributes.
     */
    private final ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final LayoutInflater inflater = LayoutInflater.from(context);
    private final LiveCajonDataBinderMapper mapper = new LiveCajonDataBinderMapper();

    @After
    public void tearDown() {
        RuntimeEnvironment.getApplication().onTerminate();
    }

    /**
     * Builds a view that carries only the given tag, or none for null, so each branch of the
     * mapper's tag check can be reached directly.
     */
    private View tagged(Object tag) {
        View view = new FrameLayout(context);
        view.setTag(tag);
        return view;
    }

    @Test
    public void rootTagIsCheckedForKnownLayouts() {
        try {
            // layout_track is a layout the mapper knows, so a missing tag throws instead of
            // returning null.
            mapper.getDataBinder(null, tagged(null), R.layout.layout_track);
            fail("untagged root accepted");
        } catch (RuntimeException e) {
            assertEquals("view must have a tag", e.getMessage());
        }
        try {
            // The tag of a different known layout is rejected with an IllegalArgumentException
            // whose message ends with the tag it received.
            mapper.getDataBinder(null, tagged("layout/layout_empty_0"), R.layout.layout_loading);
            fail("wrong tag accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().endsWith("Received: layout/layout_empty_0"));
        }
        // Real inflation of layout_loading sets the tag the mapper expects, so it builds the
        // matching binding class.
        View loading = inflater.inflate(R.layout.layout_loading, null, false);
        assertTrue(mapper.getDataBinder(null, loading, R.layout.layout_loading) instanceof LayoutLoadingBinding);
        // activity_main is not a data-bound layout here, so the mapper returns null without
        // looking at the tag at all.
        assertNull(mapper.getDataBinder(null, tagged(null), R.layout.activity_main));
    }

    @Test
    public void viewArraysNeedAtLeastOneTaggedView() {
        // A null array and an empty array both give null before any tag is read.
        assertNull(mapper.getDataBinder(null, (View[]) null, R.layout.layout_track));
        assertNull(mapper.getDataBinder(null, new View[0], R.layout.layout_track));
        assertNull(mapper.getDataBinder(null, new View[]{tagged(null)}, R.layout.activity_main));
        try {
            // Here the layout is known, so the untagged first view fails just as the single-view
            // overload does.
            mapper.getDataBinder(null, new View[]{tagged(null)}, R.layout.layout_track);
            fail("untagged view accepted");
        } catch (RuntimeException e) {
            assertEquals("view must have a tag", e.getMessage());
        }
    }

    @Test
    public void tagsLeadBackToTheirLayouts() {
        int[] layouts = {R.layout.activity_track, R.layout.activity_track_settings, R.layout.activity_page_settings,
                R.layout.layout_loading, R.layout.layout_empty, R.layout.layout_track};
        String[] names = {"activity_track", "activity_track_settings", "activity_page_settings",
                "layout_loading", "layout_empty", "layout_track"};
        // Every tag has the form "layout/<name>_0" and leads back to its layout id; the name is
        // the assertion message, so a failure names the layout.
        for (int i = 0; i < layouts.length; i++) assertEquals(names[i], layouts[i], mapper.getLayoutId("layout/" + names[i] + "_0"));
        // A null tag and an unmapped name both give 0.
        assertEquals(0, mapper.getLayoutId(null));
        assertEquals(0, mapper.getLayoutId("layout/activity_main_0"));
    }

    @Test
    public void dataBindingUtilReachesTheAppMapper() {
        FrameLayout parent = new FrameLayout(context);

        // DataBindingUtil builds the generic DataBinderMapper itself, so a TrackItemBinding for
        // layout_track (a class name unlike the layout's) shows the call was handed on to the app
        // mapper.
        Object binding = DataBindingUtil.inflate(inflater, R.layout.layout_track, parent, false);

        assertTrue(String.valueOf(binding), binding instanceof TrackItemBinding);
    }
}
