/*
 * Start command, not part of the test suite: plays Android's part under Robolectric and prints the
 * main screen. Run as `mvn -q test -Dtest=StartApp -Dfile=<path>`; without -Dfile it is a plain launch.
 */
package com.evrodex.installer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs MainActivity once under Robolectric, with the file named by -Dfile or as a plain launch,
 * waits for the load and prints the screen as text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty property means no file, so the intent stays a bare MAIN launch.
        String path = System.getProperty("file", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (!path.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView status = activity.findViewById(R.id.tv_status);
        // Polls while the loading text is showing, idling the main looper so the worker's posted
        // update can run. Any other text stops the loop; a load that never changes it keeps the
        // loop running.
        while (status.getText().toString().equals("Reading file…")) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The decor view holds the whole window, so text() can find the header views from it.
        View screen = activity.getWindow().getDecorView();
        System.out.println("Title:   " + activity.getTitle());
        System.out.println("File:    " + text(screen, R.id.tv_file));
        System.out.println("Summary: " + text(screen, R.id.tv_summary));
        System.out.println("Status:  " + status.getText());
        ListView list = activity.findViewById(R.id.list_parts);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, with no view to reuse.
            View row = list.getAdapter().getView(i, null, list);
            boolean ticked = ((CheckBox) row.findViewById(R.id.cb_part)).isChecked();
            System.out.println((ticked ? "[x] " : "[ ] ") + text(row, R.id.tv_part_name)
                    + "  -  " + text(row, R.id.tv_part_detail));
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
