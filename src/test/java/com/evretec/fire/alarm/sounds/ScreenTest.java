/*
 * Robolectric tests of the soundboard screen Audio432814. Each test gets a fresh activity, because
 * JUnit makes a new instance of the class per test method, so the controller and activity fields
 * carry no state from one test to the next. The tests check the toolbar title and list rows, then
 * the toolbar menu's items and actions, and last that the list lets go of its adapter once the
 * activity is destroyed.
 */
package com.evretec.fire.alarm.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * setup() takes the activity through create, start, postCreate, resume and visible, so the
     * views exist and the list has laid out its rows before any test reads them.
     */
    private final ActivityController<Audio432814> controller =
            Robolectric.buildActivity(Audio432814.class).setup();
    private final Audio432814 activity = controller.get();

    /** The soundboard opens under its title and lists every sound of the arrays in order. */
    @Test
    public void opensWithItsTitleAndEverySound() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Audio432814_activity_title), toolbar.getTitle().toString());

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio432814_track_titles);
        // getChildCount counts only the row views that are laid out, so this equals the array
        // length only while every row is laid out at once.
        assertEquals(titles.length, list.getChildCount());

        for (int row = 0; row < titles.length; row++) {
            // Each row view is cast to TextView, so the row layout's root must be a TextView for
            // this to pass.
            assertEquals(titles[row], ((TextView) list.getChildAt(row)).getText().toString());
        }
    }

    /**
     * The toolbar's menu as onCreateOptionsMenu leaves it for a list of shipped sounds (no refresh,
     * no share); go-to-current-track shows its toast and stop asks the service to stop.
     */
    @Test
    public void optionsMenuOffersItsItemsAndActsOnThem() {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.share));
        // The repeat-mode item carries a submenu with three choices.
        assertEquals(3, menu.findItem(R.id.repeat_mode).getSubMenu().size());
        assertNotNull(menu.findItem(R.id.shuffle_mode_on));

        // performIdentifierAction returns true only when the item was found and handled; with no
        // track playing, the screen answers with the no-current-track toast.
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        assertTrue(menu.performIdentifierAction(R.id.stop, 0));
        List<Intent> started = shadowOf(activity).getAllStartedServices();
        // The last started service intent is the stop request. Its action is compared with what a
        // freshly constructed SoundboardService reports as its stop action.
        Intent stop = started.get(started.size() - 1);
        assertEquals(new SoundboardService().getStopAction(), stop.getAction());
        assertEquals(SoundboardService.class.getName(), stop.getComponent().getClassName());
    }

    /** When the screen goes away, the list drops its adapter (and with it the rows). */
    @Test
    public void listDropsItsAdapterWhenItLeavesTheWindow() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        // The local list still holds the view after the activity is gone, so its adapter can be
        // checked after destroy.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
