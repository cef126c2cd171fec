/*
 * Drives ForegroundService with start commands that carry an action and a "frequency" extra, and
 * checks its foreground notification, that notification's channel and the tone written to each
 * AudioTrack as recorded by the RecordingAudioTrack shadow. One ServiceController is created on
 * the first command and reused, so every later command reaches the same service instance with
 * start IDs counting up from 1. Because samples keep arriving while the test runs, audio checks
 * wait through await, awaitTrack and awaitMore, which idle the main looper as they poll.
 */
package com.torvozo.hzgenerator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import static com.torvozo.hzgenerator.RecordingAudioTrack.await;
import static com.torvozo.hzgenerator.RecordingAudioTrack.awaitTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    /**
     * Null until the first send; JUnit makes a new test instance for each test, so every test
     * starts without a service.
     */
    private ServiceController<ForegroundService> controller;
    private int startId;

    @Before
    public void forgetTracks() {
        // The track list is static and shared by all tests, so clearing it makes awaitTrack(1)
        // mean this test's first track.
        RecordingAudioTrack.tracks.clear();
    }

    private ForegroundService send(String action, double frequency) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForegroundService.class)
                .setAction(action).putExtra("frequency", frequency);
        if (controller == null) {
            // onCreate must run only once; later sends only deliver a new start command.
            controller = Robolectric.buildService(ForegroundService.class, intent).create();
        }
        // withIntent replaces the intent the controller passes on, so onStartCommand sees this
        // call's action and frequency.
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    private static String notificationText(ShadowService service) {
        // The text is read from the big-text extra, so the notification is expected to carry its
        // text in that style.
        return service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    @Test
    public void startPlaysInTheForegroundAndFreqChangesThePitch() {
        ShadowService service = shadowOf(send("ACTION_START_FOREGROUND_SERVICE", 440.0));
        assertEquals("Playing audio at 440.0 Hz", notificationText(service));
        // A channel of importance none would block the notification; low keeps it silent.
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(
                service.getLastForegroundNotification().getChannelId()).getImportance());
        RecordingAudioTrack track = awaitTrack(1);
        // The shadow counts rising zero crossings over 22050 samples and doubles the count, so 440
        // Hz reads as about 220 crossings times 2; the 3 Hz tolerance absorbs a crossing cut at
        // either end.
        assertEquals(440, track.frequency(), 3);

        send("ACTION_FREQ", 880.0);
        // awaitMore waits for half a second of new samples, so the reading covers the new pitch
        // rather than the old one.
        assertEquals(880, track.awaitMore().frequency(), 3);
        send("ACTION_STOP_FOREGROUND_SERVICE", 0);
        await(track::released);
    }

    @Test
    public void aSecondStartReplacesTheToneAndStopFadesItOut() {
        send("ACTION_START_FOREGROUND_SERVICE", 440.0);
        RecordingAudioTrack first = awaitTrack(1);
        ShadowService service = shadowOf(send("ACTION_START_FOREGROUND_SERVICE", 660.0));
        assertEquals("Playing audio at 660.0 Hz", notificationText(service));
        RecordingAudioTrack second = awaitTrack(2);
        assertTrue(first.released());
        // A peak under 100 in the last 1024 samples shows the replaced tone faded to near silence
        // rather than stopping at full level.
        assertTrue(first.peak(1024) < 100);
        assertEquals(660, second.frequency(), 3);

        send("ACTION_STOP_FOREGROUND_SERVICE", 0);
        assertTrue(service.isStoppedBySelf());
        assertTrue(service.isForegroundStopped());
        await(second::released);
        assertTrue(second.peak(1024) < 100);

        send("ACTION_FREQ", 880.0);
        // A frequency change after stop is expected to start no new track.
        assertEquals(2, RecordingAudioTrack.tracks.size());
    }
}
