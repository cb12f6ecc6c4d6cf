/*
 * Base activity for the app's screens. onCreate first has the subclass install its layout through
 * the abstract setContentView. When the subclass enables a toolbar, it then turns on the up arrow
 * if a parent screen is reachable and passes the theme's primary colour, with white for text, to
 * onToolbarSwatchReady. Subclasses answer the abstract questions about titles, types, parents and
 * detail state. ParentChecker reads getParentClassNamesArray to decide whether any up target
 * exists.
 */
package com.garvevik.bluejay;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the content view and the action bar up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar is read, so a toolbar the subclass installs while
        // setting its layout is the action bar configured below.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            // The theme's primary colour; -1 when the theme has none.
            TypedValue value = new TypedValue();
            // With resolveRefs true, references are followed to the final value, so value.data
            // holds the colour itself. Note that -1 is the same int as opaque white.
            int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
            onToolbarSwatchReady(color, Color.WHITE);
        }
    }

    /**
     * Sets the title from a string resource on the action bar when there is one, else on the
     * activity's window.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends a subclass's options menu. The app's screens share no menu items, so the flag asks
     * for none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addSharedItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when a delayed ad may load; subclasses show theirs.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int color, int lightTextColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentChecker {

        /**
         * True when the activity's parent class names hold an activity of this package other
         * than the activity itself.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String packageName = activity.getPackageName();
            String self = activity.getClass().getName();
            // Each name is taken relative to the package, so "Home" is looked up as
            // "<package>.Home". The activity's own class is skipped, so a screen that lists itself
            // does not count as its own parent.
            for (String name : activity.getParentClassNamesArray()) {
                String className = packageName + "." + name;
                if (className.equals(self)) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException when the manifest declares no
                    // such activity, and the loop goes on to the next name. The first declared
                    // activity ends the search with true.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(packageName, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this package
                }
            }
            return false;
        }
    }
}
