/*
 * Plays a continuous sine tone from a started service, so playback can go on outside the activity.
 * Each intent's action string picks start, stop or a live change of frequency. onStartCommand
 * stores the requested frequency in a field. The start path then builds a notification, replaces
 * any running ServiceToneTask with a new one and moves the service to the foreground. The task
 * runs on a background thread, and a lock guards its frequency so the main thread can retune it
 * while samples are being made. Cancelling the task does not cut the sound; it makes the generator
 * fade out and exit by itself.
 */
package com.torvozo.hzgenerator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Locale;

public class ForegroundService extends Service {

    /**
     * Frequency in Hz from the latest start or retune intent; the notification text and each new
     * tone task read it.
     */
    private double frequency;
    /**
     * The generator started last, or null before the first start and after a stop; only one task
     * is referenced at a time.
     */
    private ServiceToneTask toneTask;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Log.d("FOREGROUND_SERVICE","My foreground service onCreate().");
    }

    private void startForegroundTone(double frequency)
    {
        Log.d("FOREGROUND_SERVICE", "Start foreground service.");

        // Create notification default intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the notification reopens MainActivity; clear-top plus single-top bring an
        // existing instance forward instead of stacking a new one on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Create notification channel.
        String channelId = "";
        // Notification channels exist only from API 26; below that the builder receives the empty
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel("hz_generator_service", "Hz Generator Service");
        }

        // Create Notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle("Hz Generator");
        // Locale.US keeps a dot as the decimal separator, so 1000 Hz reads "Playing audio at
        // 1000.0 Hz" on every device.
        style.bigText(String.format(Locale.US, "Playing audio at %.1f Hz", this.frequency));
        builder.setStyle(style);
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_hz));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setFullScreenIntent(pendingIntent, true);
        Notification note = builder.build();

        // cancel(false) does not interrupt the thread: the old task fades out over about 0.23 s
        // while the new one fades in, so a repeated start crossfades instead of keeping two loops
        // at full volume.
        if (this.toneTask != null) {
            this.toneTask.cancel(false);
            this.toneTask = null;
        }
        this.toneTask = new ServiceToneTask(this.frequency);
        this.toneTask.execute();

        // Make a foreground service.
        startForeground(1, note);
    }

    private void stopTone()
    {
        Log.d("FOREGROUND_SERVICE", "Stop foreground service.");

        // Same fade-out cancel as the start path; clearing the field means a later ACTION_FREQ
        // finds no task to retune.
        if (this.toneTask != null) {
            this.toneTask.cancel(false);
            this.toneTask = null;
        }

        // Passing true also removes the notification; stopSelf then ends the service.
        stopForeground(true);
        stopSelf();
    }

    /**
     * IMPORTANCE_LOW keeps the notification from making sound or peeking; creating an existing
     * channel id again updates it rather than adding a duplicate.
     */
    private String createChannel(String id, String name) {
        NotificationChannel chan = new NotificationChannel(id,
                name, NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        // The id is returned so the caller can hand it straight to the notification builder.
        return id;
    }

    /**
     * A null intent or an action that matches no case changes nothing.
     */
    public int onStartCommand (Intent intent, int flags, int startId){
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_START_FOREGROUND_SERVICE":
                    // When the extra is missing, the tone defaults to 1000 Hz.
                    this.frequency = intent.getDoubleExtra("frequency", 1000);
                    startForegroundTone(this.frequency);
                    break;
                case "ACTION_STOP_FOREGROUND_SERVICE":
                    stopTone();
                    break;
                case "ACTION_FREQ":
                    // Retunes a running task in place with no restart or fade; with no task
                    // running, the value is only stored for the next start.
                    this.frequency = intent.getDoubleExtra("frequency", 1000);
                    if (this.toneTask != null) {
                        this.toneTask.setFrequency(this.frequency);
                    }
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class ServiceToneTask extends AsyncTask<Void, Void, Void>
    {
        private AudioTrack audioTrack;
        private final Object lock = new Object();
        /**
         * Written on the main thread through setFrequency and read once per sample on the
         * generator thread, so both sides go through the lock.
         */
        private double frequency;

        ServiceToneTask(double frequency) {
            setFrequency(frequency);
        }

        void setFrequency(double frequency) {
            synchronized (lock) {
                this.frequency = frequency;
            }
        }

        double getFrequency() {
            synchronized (lock) {
                return this.frequency;
            }
        }

        @Override
        protected void onPreExecute() {
            // Cleared here so the finally block in generateTone can tell whether a track was ever
            // created.
            this.audioTrack = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return generateTone(voids);
        }

        /**
         * Produces 1024-sample blocks of a 16-bit mono sine at 44100 Hz and streams them to an
         * AudioTrack until a fade after cancel leaves a block silent. In the finally block the
         * track is paused and released even if generation throws.
         */
        protected Void generateTone(Void... voids) {
            try {
                int sampleRate = 44100;
                int numSamples = 1024;
                double sample[] = new double[numSamples];
                short generatedSnd[] = new short[numSamples];
                double sourcePhase = 0.0;
                double maxVolume = 0.9;
                // The ramp starts at 0.001 and grows by 0.1% per sample up to 0.9: 0.001·1.001^n =
                // 0.9 gives n ≈ 6800 samples, about 0.15 s of fade-in without a click.
                double volume = 0.001;
                double desiredVolume = maxVolume;

                // The smallest buffer the device accepts for this format keeps the delay short
                // between a retune and hearing it.
                int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        minSize, AudioTrack.MODE_STREAM);
                this.audioTrack.play();

                // The loop ends only when a whole block rounds to zero, which the fade after a
                // cancel brings about.
                while (true) {
                    long signalSum = 0;
                    for (int i = 0; i < sample.length; i++) {
                        // Cancellation is checked on every sample, so the fade starts inside the
                        // block being built.
                        if (isCancelled()) {
                            // Decrease the volume.
                            volume *= .999;
                        }
                        else {
                            // Increase the volume.
                            if (volume < desiredVolume) {
                                volume = Math.min(desiredVolume, volume * 1.001);
                            }
                        }

                        sample[i] = Math.sin(sourcePhase);
                        generatedSnd[i] = (short) ((sample[i]) * Short.MAX_VALUE * volume);
                        // Advancing the phase by 2π·f/rate each sample keeps the waveform
                        // continuous when f changes mid-block; for 1000 Hz the step is about
                        // 0.1425 rad.
                        sourcePhase += 2.0 * Math.PI * this.getFrequency() / sampleRate;
                        signalSum += Math.abs(generatedSnd[i]);
                    }
                    // Stop once the faded-out block is silent.
                    if (signalSum == 0)
                        break;
                    // In stream mode write blocks until the data is queued, which paces this loop
                    // to the playback rate.
                    this.audioTrack.write(generatedSnd, 0, sample.length);
                }
            } finally {
                if (this.audioTrack != null) {
                    this.audioTrack.pause();
                    this.audioTrack.release();
                }
            }
            return null;
        }
    }
}
