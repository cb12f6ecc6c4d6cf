/*
 * Maps an index in the activity_000_classes string array to the label the package manager holds
 * for that activity. The class takes no instances and keeps no state.
 */
package com.garvevik.bluejay;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class NavigationHelper {

    private NavigationHelper() {
    }

    /**
     * The manifest label of the activity that activity_000_classes names at this index; empty
     * for an index outside the array or an activity the manifest does not hold.
     */
    static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Each array entry is a class name relative to the app's package: an entry "Foo" is
            // looked up as the package name followed by ".Foo".
            return packageManager.getActivityInfo(new ComponentName(context,
                    context.getPackageName() + "." + classNames[index]), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
