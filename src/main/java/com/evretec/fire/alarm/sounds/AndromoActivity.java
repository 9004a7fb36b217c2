/*
 * Gives the app's screens a shared onCreate. The subclass's setContentView runs first. Then the
 * toolbar from that layout becomes the action bar, and it gets an Up arrow when isParentReachable
 * says so. Subclasses answer the abstract questions about the toolbar, parents, analytics names
 * and window colour. ParentChecker turns getParentClassNamesArray into the reachable answer.
 */
package com.evretec.fire.alarm.sounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass supplies the layout, and the base puts the layout's
 * Toolbar in place as the action bar, with the Up arrow when there is a parent screen to go to.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById below, or the toolbar lookup has no
        // view to find.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));

            if (isParentReachable()) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Shows the title in the toolbar (the action bar follows the activity's title).
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the subclass's onCreateOptionsMenu once it has inflated its items. The base adds
     * no items of its own in this build, so the flag changes nothing; true shows the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the ads may load, some time after the screen opened.
     */
    public void onDelayedAdLoad() {
    }

    /** Inflates the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names (relative to the package) of the screens this one may go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Takes the colours picked from the toolbar's image; -1 means none was found. */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int textTitleColor);

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when the activity's parent list names a class other than the activity itself.
         * The theme is not consulted.
         */
        public boolean isReachable(AndromoActivity activity, String theme) {
            // Parent names are relative to the package, so each gets the package name as a prefix
            // before it is compared with the full class name. For example, "MainActivity" is
            // compared as the package name plus ".MainActivity".
            String ownName = activity.getClass().getName();
            String packagePrefix = activity.getPackageName() + ".";

            for (String className : activity.getParentClassNamesArray()) {
                // The first parent that is not this class answers true. An empty array, or one
                // that names only this class, gives false.
                if (!ownName.equals(packagePrefix + className)) {
                    return true;
                }
            }

            return false;
        }
    }
}
