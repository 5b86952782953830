/*
 * Robolectric tests of the dashboard screen. Each test launches DashboardActivity and then checks
 * one thing: the tiles and the player each tile starts, the number of grid columns on a list laid
 * out wider than the screen, the adapter being dropped when the list leaves its window, and the
 * decode format Glide takes from the manifest. The launch helper idles the main looper before
 * reading the list, because binding and layout run as posted main-thread work.
 */
package com.talrero.btsofflinemusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest
{
    /**
     * The order here is the order of the tiles: tile i is labelled "Player i+1" and starts
     * PLAYERS[i]. PlayersTest walks the same array, so adding a player means adding it here.
     */
    static final Class<?>[] PLAYERS = {
            AudioplayerActivity.class,
            Audioplayer_1587423629_30b9192bbd.class,
            Audioplayer_1587424912_16290590a4.class,
            Audioplayer_1588835437_12bf18d69f.class,
            Audioplayer_1588836427_5950bb339a.class,
            Audioplayer_1588837255_bf59a8e135.class,
            Audioplayer_1604568567_8906888a73.class,
    };

    private static RecyclerView launch(Activity activity)
    {
        // Runs the pending main-looper tasks so the adapter has bound its tiles and the list has
        // been laid out before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) activity.findViewById(R.id.dashboard_list);
    }

    @Test
    public void launchShowsOneTilePerPlayerAndATapStartsThatPlayer()
    {
        Activity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView list = launch(activity);

        // RecyclerView only creates children for visible positions, so this count matches
        // PLAYERS.length only while every tile fits on the screen at once.
        assertEquals(PLAYERS.length, list.getChildCount());
        for (int i = 0; i < PLAYERS.length; i++)
        {
            TextView tile = (TextView) list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals("Player " + (i + 1), tile.getText().toString());

            // performClick returns true only when the tile has a click listener.
            assertTrue(tile.performClick());
            // Each click queues one started intent, and getNextStartedActivity removes it, so the
            // next pass of the loop sees only its own tile's intent.
            assertEquals(new ComponentName(activity, PLAYERS[i]),
                    shadowOf(activity).getNextStartedActivity().getComponent());
        }
    }

    /** Span count of a dashboard whose list is laid out one and a half screens wide. */
    private static int spanCountOfWideList()
    {
        // Only create() runs here, so the list width can be changed before the layout pass that
        // the later lifecycle steps trigger.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).create();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.dashboard_list);
        // With a screen 1280 wide this sets the list to 1280 * 3 / 2 = 1920.
        list.getLayoutParams().width = ScreenUtils.getScreenWidth(list.getContext()) * 3 / 2;
        controller.start().postCreate(null).resume().visible();
        launch(controller.get());

        ColumnGridLayoutManager layoutManager = (ColumnGridLayoutManager) list.getLayoutManager();
        // The span count found by layout must equal what calculateSpanCount returns when it starts
        // from the default count.
        assertEquals(layoutManager.calculateSpanCount(DashboardActivity.DEFAULT_SPAN_COUNT), layoutManager.getSpanCount());
        int spanCount = layoutManager.getSpanCount();

        // attached again, as on returning to the screen, it counts from the default again
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    /**
     * The qualifiers give a tablet-sized 1280x800 screen; the test below runs without them and
     * gets Robolectric's default phone configuration.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp")
    public void wideScreenFitsTheColumnsToTheLaidOutList()
    {
        // Columns of screen width / 2 fit three times into one and a half screens.
        assertEquals(3, spanCountOfWideList());
    }

    @Test
    public void phoneKeepsTheDefaultColumns()
    {
        // On the default phone configuration the list is still one and a half screens wide, yet
        // the count stays at the default.
        assertEquals(DashboardActivity.DEFAULT_SPAN_COUNT, spanCountOfWideList());
    }

    @Test
    public void listLeavingItsWindowDropsItsAdapter()
    {
        RecyclerView list = launch(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);

        // Removing the list from its parent detaches it from the window, and the adapter is gone
        // after that.
        assertNull(list.getAdapter());
        // With no adapter the list keeps no child views.
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() throws Exception
    {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3.7.0 has no public getter for it; its default is PREFER_RGB_565.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        // setAccessible is needed because the field is private.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
