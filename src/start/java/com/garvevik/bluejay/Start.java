/*
 * Launches the main screen with the launcher intent, lets Host deliver the binds and service
 * starts it triggers, and prints the action bar title and each visible row's text. It asserts
 * nothing and serves only as a runner for seeing the screen's output.
 */
package com.garvevik.bluejay;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the soundboard as the launcher does, with the host's part done by Host, and prints what
 * the screen shows. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio75009.class);
        // setup() takes the activity through create, start, resume and visible. Only then does
        // host.run() deliver what it queued.
        Audio75009 screen = Robolectric.buildActivity(Audio75009.class, launch).setup().get();
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView adds child views only during layout, so it is measured and laid out at
        // 480 by 800 before its children are read. Rows below that height are not printed.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println(screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are numbered from 1 in the output, for example "  1. " followed by the first
            // row's text.
            TextView row = list.getChildAt(i).findViewById(android.R.id.text1);
            System.out.println("  " + (i + 1) + ". " + row.getText());
        }
    }
}
