/*
 * Robolectric tests of the tone screen: launching, seek bar drags, step buttons that repeat while
 * held, the toggle that plays a tone, state saved across launches and the unlocker button. Its
 * static helpers, such as launch, drag, touch, assertVisible, toggleImage and MARKET, are shared
 * with AdsTest and UnlockedModeTest. The checked numbers tie seek bar progress p to a displayed
 * frequency of (p + 200) / 10 Hz, so progress 0 is 20.0 Hz, 9800 is 1000.0 Hz and 199800 is
 * 20000.0 Hz. Tones are read through the RecordingAudioTrack shadow, whose static track list is
 * cleared before each test.
 */
package com.torvozo.hzgenerator;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import static com.torvozo.hzgenerator.RecordingAudioTrack.await;
import static com.torvozo.hzgenerator.RecordingAudioTrack.awaitTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MARKET = "market://details?id=com.torvozo.hzgeneratorunlocker";

    @Before
    public void forgetTracks() {
        RecordingAudioTrack.tracks.clear();
    }

    /** Starts the activity that the manifest's launcher intent resolves to. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Limiting the intent to the app's package and asserting the resolved class makes a
        // launcher entry pointing at another activity fail here; setup() then drives the activity
        // through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(),
                context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static String frequencyText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.frequency)).getText().toString();
    }

    static int toggleImage(MainActivity activity) {
        // getCreatedFromResId gives the drawable resource the image was loaded from, which tells
        // the on and off images apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.togglebutton)).getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Both the down time and the event time are now, and y is the view's vertical middle; the
        // event goes straight to the view, bypassing its parents.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Drags the seek bar's thumb to the given end: 0 left, 1 right. */
    static void drag(MainActivity activity, int end) {
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Pressing at the middle and then moving and lifting at x = end times the width puts the
        // thumb at the left edge for 0 and the right edge for 1.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() / 2f);
        touch(seekBar, MotionEvent.ACTION_MOVE, end * seekBar.getWidth());
        touch(seekBar, MotionEvent.ACTION_UP, end * seekBar.getWidth());
    }

    /** Runs what the step timer has handed the main thread in the given time. */
    static void idleAfter(long millis) throws InterruptedException {
        // The sleep lets wall-clock time pass while the main looper is paused; idle then runs
        // every message posted in the meantime.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertVisible(MainActivity activity, int visibility, int... ids) {
        for (int id : ids) {
            // The view's resource name is the failure message, so a failed check names the view.
            assertEquals(activity.getResources().getResourceEntryName(id), visibility,
                    activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void launchShowsTheToneScreen() {
        MainActivity activity = launch().get();

        assertEquals("1000.0 Hz", frequencyText(activity));
        // Progress 9800 matches the 1000.0 Hz shown: (9800 + 200) / 10.
        assertEquals(9800, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals(R.drawable.togglebutton_off, toggleImage(activity));
        assertTrue(((ViewGroup) activity.findViewById(R.id.buttons1)).getChildCount() > 0);
        assertTrue(((ViewGroup) activity.findViewById(R.id.buttons2)).getChildCount() > 0);
        assertVisible(activity, View.VISIBLE, R.id.buttonAdConsent, R.id.buttonWantUnlocker, R.id.adView);
        assertVisible(activity, View.GONE, R.id.txtHelp);
        // The app's own main action is expected to resolve to MainActivity as well.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(new Intent(MainActivity.mainAction), 0).activityInfo.name);
    }

    @Test
    public void draggingTheSeekBarSetsTheFrequency() {
        MainActivity activity = launch().get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        drag(activity, 1);
        assertEquals(199800, seekBar.getProgress());
        assertEquals("20000.0 Hz", frequencyText(activity));

        // Progress 0 is the left end, (0 + 200) / 10 = 20.0 Hz.
        drag(activity, 0);
        assertEquals("20.0 Hz", frequencyText(activity));
    }

    @Test
    public void holdingAStepButtonRepeatsItsStepWithinTheRange() throws InterruptedException {
        MainActivity activity = launch().get();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        ViewGroup up = activity.findViewById(R.id.buttons2);
        View upMost = up.getChildAt(up.getChildCount() - 1);
        // Integer.decode accepts a decimal or a 0x-prefixed tag; a tag that is not a number fails
        // the test here.
        int step = Integer.decode((String) upMost.getTag());
        assertTrue(step > 0);

        touch(upMost, MotionEvent.ACTION_DOWN, 0);
        // Waiting for two steps above the start shows the step repeated while the button stayed
        // down.
        await(() -> seekBar.getProgress() >= 9800 + 2 * step);
        touch(upMost, MotionEvent.ACTION_UP, 0);
        // Runs any step already posted before the release, so the reading below is final.
        idleAfter(0);
        // held is the frequency in tenths of a hertz, progress plus 200.
        int held = seekBar.getProgress() + 200;
        idleAfter(450);
        // Starting from 10000 tenths (1000.0 Hz), every change must be a whole number of steps.
        assertEquals(0, (held - 10000) % step);
        assertEquals(String.format("%.1f Hz", held / 10f), frequencyText(activity));
        // No step after the release: after 450 ms the progress still matches held.
        assertEquals(held - 200, seekBar.getProgress());

        ViewGroup down = activity.findViewById(R.id.buttons1);
        // With end 0 the thumb sits at the left end and the first down button is held; with end 1
        // it sits at the right end and the up button is held; in both cases 250 ms of holding must
        // leave the value clamped at 20.0 or 20000.0 Hz.
        for (int end = 0; end <= 1; end++) {
            View button = end == 0 ? down.getChildAt(0) : upMost;
            drag(activity, end);
            touch(button, MotionEvent.ACTION_DOWN, 0);
            idleAfter(250);
            touch(button, MotionEvent.ACTION_UP, 0);
            assertEquals(end == 0 ? "20.0 Hz" : "20000.0 Hz", frequencyText(activity));
            assertEquals(end * 199800, seekBar.getProgress());
        }

        // A cancelled touch, as when the parent takes the gesture, stops the repeat too.
        touch(down.getChildAt(0), MotionEvent.ACTION_DOWN, 0);
        // The thumb starts at 199800 after the loop, so any drop means the down button has stepped
        // at least once.
        await(() -> seekBar.getProgress() < 199800);
        touch(down.getChildAt(0), MotionEvent.ACTION_CANCEL, 0);
        idleAfter(0);
        int cancelled = seekBar.getProgress();
        idleAfter(450);
        // 450 ms after the cancel the progress has not moved.
        assertEquals(cancelled, seekBar.getProgress());
    }

    @Test
    public void toggleFadesAToneInAndOut() {
        MainActivity activity = launch().get();
        View toggle = activity.findViewById(R.id.togglebutton);

        toggle.performClick();
        RecordingAudioTrack track = awaitTrack(1);
        assertEquals(1000, track.frequency(), 3);
        // A peak above 25000, near the 32767 limit of a short, shows the tone at full level once
        // awaitTrack has waited past the fade in.
        assertTrue(track.peak(1024) > 25000);
        assertEquals(R.drawable.togglebutton_on, toggleImage(activity));

        toggle.performClick();
        assertEquals(R.drawable.togglebutton_off, toggleImage(activity));
        await(track::released);
        assertTrue(track.peak(1024) < 100);
    }

    @Test
    public void changingTheFrequencyChangesTheRunningTone() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.togglebutton).performClick();
        RecordingAudioTrack track = awaitTrack(1);

        drag(activity, 1);
        assertEquals(20000, track.awaitMore().frequency(), 3);
        // The new pitch is expected on the running track, with no second track made.
        assertEquals(1, RecordingAudioTrack.tracks.size());
        activity.findViewById(R.id.togglebutton).performClick();
        await(track::released);
    }

    @Test
    public void pauseAndBackKeepTheFrequencyForTheNextStart() {
        ActivityController<MainActivity> first = launch();
        drag(first.get(), 1);
        // The first activity goes through pause, stop and destroy, so the second launch can only
        // know 20000.0 Hz from saved state.
        first.pause().stop().destroy();

        MainActivity second = launch().get();
        assertEquals("20000.0 Hz", frequencyText(second));
        drag(second, 0);
        second.onBackPressed();
        assertTrue(second.isFinishing());

        // After back, the next launch is expected to show the 20.0 Hz set just before it.
        assertEquals("20.0 Hz", frequencyText(launch().get()));
    }

    @Test
    public void resumeFallsBackOutOfRangeAndRestoresTheToggleOnlyAfterACleanExit() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before launch; pref_hz 200001 is
        // out of range and is expected to give the default 1000.0 Hz.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("pref_hz", 200001).putBoolean("pref_on", true).putBoolean("pref_cleanexit", true).commit();
        ActivityController<MainActivity> clean = launch();
        assertEquals("1000.0 Hz", frequencyText(clean.get()));
        assertEquals(R.drawable.togglebutton_on, toggleImage(clean.get()));

        // The first activity was never paused, as after a crash.
        assertEquals(R.drawable.togglebutton_off, toggleImage(launch().get()));
    }

    @Test
    public void unlockerButtonOpensTheMarketOrElseTheWebPage() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.buttonWantUnlocker).performClick();
        // Without checkActivities the start is recorded even though nothing resolves the market
        // URI.
        assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());

        Application app = RuntimeEnvironment.getApplication();
        // From here startActivity throws when no activity resolves an intent, so the market URI
        // fails and the app is expected to fall back to the web page.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        packages.addActivityIfNotPresent(browser);
        // The filter registers an activity that handles https view intents, so the web page
        // fallback resolves.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);

        activity.findViewById(R.id.buttonWantUnlocker).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.torvozo.hzgeneratorunlocker",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
