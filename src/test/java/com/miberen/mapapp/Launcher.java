/*
 * Runs the app's launcher activity under Robolectric and follows it screen by screen, printing
 * what each screen shows and saving a PNG of it. launch() keeps the current activity, builds any
 * activity the app starts next, and, when nothing new starts, looks up the next -Dclick target
 * (dialogs first, then the activity) and taps it. settle() lets both the main looper's clock and
 * real time pass so that background work and animations finish before a screen is read. show()
 * prints visible texts through dump() and writes the activity and each showing dialog through
 * write(), which numbers the files in order.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the manifest's launcher under Robolectric as Android would, and plays the host's part
 * only. It follows the activities that each screen starts, clicks the views named by -Dclick (texts or id names,
 * comma separated, one after the other), prints what each screen shows and writes a screenshot per screen to
 * target/screenshots.
 *   mvn -q test -Dtest=Launcher -Dclick=Accept
 *   mvn -q test -Dtest=Launcher -Dlaunch.data=geo:-33.86,151.21
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {
    /**
     * Counts the screenshots written so far, giving the file names their order prefix.
     */
    private int shot;

    @Test
    public void launch() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Device.setUp();
        Device.outsideHosts();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With launch.data set, a VIEW intent on the same launcher component replaces the plain
        // launch; for example geo:-33.86,151.21 becomes the intent's data.
        String data = System.getProperty("launch.data", "");
        if (!data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setComponent(intent.getComponent());
        }
        List<String> clicks = new ArrayList<>();
        // Splits -Dclick on commas and trims each part; empty parts are dropped, so "Accept, ,OK"
        // gives [Accept, OK].
        for (String c : System.getProperty("click", "").split(",")) if (!c.trim().isEmpty()) clicks.add(c.trim());

        Activity current = start(intent);
        // Started activities come before clicks: a click is taken only when settling starts
        // nothing new, and the loop ends when the clicks run out or a target is not found.
        while (true) {
            Intent next = settle();
            if (next != null && next.getComponent() != null) {
                current = start(next);
                continue;
            }
            if (clicks.isEmpty()) break;
            String what = clicks.remove(0);
            View v = find(current, what);
            System.out.println(v == null ? "CLICK " + what + ": not found" : "CLICK " + what);
            if (v == null) break;
            tap(v);
            Intent after = settle();
            if (after != null && after.getComponent() != null) current = start(after);
            else show(current);
        }
    }

    /** A tap on the view; on a list row's text the list hears of its row's click, as Android's touch handling tells it. */
    private static void tap(View v) {
        // Only when v itself is not clickable does this walk up its parents; at the first parent
        // that is an AdapterView it performs an item click for the row below it, otherwise v gets
        // a plain click.
        for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                // The list maps the row view back to its adapter position, which performItemClick
                // and getItemIdAtPosition need.
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("START " + cls.getName() + " " + intent.toUri(0));
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Lets the new screen's first background work and animations run before its contents are
        // printed.
        settleOnly();
        show(a);
        return a;
    }

    /** Lets the main looper and background work run for a while; returns the next activity started, if any. */
    private Intent settle() throws InterruptedException {
        // The queue is read after settling, so an activity started by posted work is seen too; it
        // gives null when nothing was started.
        settleOnly();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void settleOnly() throws InterruptedException {
        // Forty rounds that each advance the main looper's clock by 50 ms and sleep 50 ms, so both
        // the screen's time and wall time move on by about 2 s.
        for (int i = 0; i < 40; i++) {
            // the screen's time passes too (a drawer slides open, an animation ends)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last drain runs whatever the final advance posted.
        ShadowLooper.idleMainLooper();
    }

    private void show(Activity a) throws Exception {
        // A screen that already called finish() is marked, since it may be about to hand over to
        // the next one.
        System.out.println("SCREEN " + a.getClass().getSimpleName() + " title=\"" + a.getTitle() + "\"" + (a.isFinishing() ? " (finishing)" : ""));
        dump(a.getWindow().getDecorView(), "  ");
        write(a.getWindow().getDecorView(), a.getClass().getSimpleName());
        // The shown-dialogs list can hold dialogs that are no longer on screen, so only the ones
        // still showing are printed and drawn.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            System.out.println("DIALOG " + d.getClass().getSimpleName());
            dump(d.getWindow().getDecorView(), "  ");
            write(d.getWindow().getDecorView(), a.getClass().getSimpleName() + "-dialog");
        }
    }

    private static void dump(View v, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText();
            // An empty EditText prints its hint instead, so empty input fields still show up in
            // the output.
            if ((s == null || s.length() == 0) && v instanceof EditText) s = t.getHint();
            if (s != null && s.length() > 0) System.out.println(indent + v.getClass().getSimpleName() + ": " + s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }

    /**
     * Dialogs are searched before the activity because they lie on top of it and hold the buttons
     * a click most likely means.
     */
    private View find(Activity a, String what) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                View v = find(d.getWindow().getDecorView(), what);
                if (v != null) return v;
            }
        }
        return find(a.getWindow().getDecorView(), what);
    }

    private View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A view matches by its text or its content description, both ignoring case, or by the
        // exact entry name of its id, for example "bt_pick_file".
        if (v instanceof TextView && what.equalsIgnoreCase(String.valueOf(((TextView) v).getText()))) return v;
        if (what.equalsIgnoreCase(String.valueOf(v.getContentDescription()))) return v;
        // Only positive ids are looked up; an id with no resource name makes getResourceEntryName
        // throw, which the catch below ignores.
        if (v.getId() != View.NO_ID && v.getId() > 0) {
            try {
                if (what.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
            } catch (RuntimeException ignored) {
                // no name for this id
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), what);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Draws the view as the screen shows it: at the size its window laid it out (a phone's 1080x1920 screen). */
    private void write(View v, String name) throws Exception {
        // A view that was never laid out (width or height 0) is measured with at most 1080 by 1920
        // pixels and laid out at the origin at its measured size.
        int w = v.getWidth(), h = v.getHeight();
        if (w == 0 || h == 0) {
            w = 1080;
            h = 1920;
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            w = v.getMeasuredWidth();
            h = v.getMeasuredHeight();
            v.layout(0, 0, w, h);
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        // The counter is incremented first, so the first file is named like 01-SomeActivity.png
        // and a dialog's like 02-SomeActivity-dialog.png.
        File f = new File(dir, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT " + f.getPath());
    }
}
