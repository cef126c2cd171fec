/*
 * Runs the tone generator's main screen: the user picks a frequency with a seek bar or step
 * buttons that repeat while held, and a toggle starts or stops the tone. The frequency is kept as
 * an int in tenths of a hertz and clamped to 200..200000, that is 20.0 to 20000.0 Hz. Every change
 * goes through updateFrequency, which retunes whichever player is active. If a companion package
 * signed with the same key is installed, playback goes to ForegroundService through intents;
 * otherwise a PreviewToneTask in the activity plays the tone, and ads with a consent flow are
 * shown. Frequency and on/off state are saved on pause and back, and restored on resume.
 */
package com.torvozo.hzgenerator;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity
        extends AppCompatActivity
{
    /**
     * Play/stop control; its image and enabled state are also changed by the tone task's
     * callbacks.
     */
    private ImageView toggleButton;

    /**
     * Same fading sine generator as the service's task, run inside the activity; the main thread
     * retunes it through setFrequency while it plays.
     */
    private class PreviewToneTask extends AsyncTask<Void, Void, Void>
    {
        private AudioTrack audioTrack;
        private final Object lock = new Object();
        private double frequency;

        PreviewToneTask(double frequency) {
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
            // Runs on the main thread before the background work starts, so touching the view here
            // is allowed.
            MainActivity.this.toggleButton.setEnabled(true);
            this.audioTrack = null;
        }

        @Override
        protected void onCancelled() {
            // Called on the main thread only after doInBackground returns, that is, after the
            // fade-out has finished.
            MainActivity.this.toggleButton.setEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return generateTone(voids);
        }

        /**
         * Same block loop and ramps as the service version. The difference is that pause is
         * guarded here, because pause throws IllegalStateException on a track that never
         * initialized, and release must still run.
         */
        protected Void generateTone(Void... voids) {
            try {
                int sampleRate = 44100;
                int numSamples = 1024;
                double sample[] = new double[numSamples];
                short generatedSnd[] = new short[numSamples];
                double sourcePhase = 0.0;
                double maxVolume = 0.9;
                double volume = 0.001;
                double desiredVolume = maxVolume;

                int minSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        minSize, AudioTrack.MODE_STREAM);
                this.audioTrack.play();

                while (true) {
                    long signalSum = 0;
                    for (int i = 0; i < sample.length; i++) {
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
                        // At 440 Hz the phase advances 2π·440/44100 ≈ 0.0627 rad per sample; the
                        // frequency is re-read every sample, so a retune takes effect right away.
                        sourcePhase += 2.0 * Math.PI * this.getFrequency() / sampleRate;
                        signalSum += Math.abs(generatedSnd[i]);
                    }
                    // Stop once the faded-out block is silent.
                    if (signalSum == 0)
                        break;
                    // A blocking write in stream mode holds the loop to real-time speed.
                    this.audioTrack.write(generatedSnd, 0, sample.length);
                }
            } finally {
                if (this.audioTrack != null) {
                    try {
                        this.audioTrack.pause();
                    } catch(IllegalStateException ex) {}
                    this.audioTrack.release();
                }
            }
            return null;
        }
    }

    private class RepeatTouchListener implements View.OnTouchListener
    {
        /**
         * Each view gets its own listener instance, so each button has its own timer, or null
         * while not held.
         */
        private Timer timer;

        private void cancelRepeat() {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }

        private void startRepeat(final int step) {
            // Cancelling first means a second ACTION_DOWN cannot leave an earlier timer still
            // running.
            cancelRepeat();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread; the frequency field and the views
                    // must only be changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // step is in tenths of a hertz: a tag of "10" adds 1.0 Hz per tick and
                            // "-10" removes it. updateFrequency clamps the sum, and the seek bar
                            // keeps its progress within 0..max.
                            int frequency = MainActivity.this.frequency + step;
                            updateFrequency(frequency);
                            frequencySeekBar.setProgress(frequency - 200);
                        }
                    });
                }
            };
            this.timer = new Timer();
            // Zero delay applies one step as soon as the button is pressed; holding repeats every
            // 200 ms, five steps a second.
            this.timer.scheduleAtFixedRate(timerTask, 0, 200);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The view's tag must be a String; Integer.decode accepts a sign, so negative
                    // steps lower the frequency.
                    startRepeat(Integer.decode((String) v.getTag()));
                    return true;
                case MotionEvent.ACTION_UP:
                    cancelRepeat();
                    // performClick on release keeps click handling and accessibility working,
                    // since onTouch consumes every event.
                    v.performClick();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    cancelRepeat();
                    return true;
                default:
                    return true;
            }
        }
    }

    private TextView frequencyText;
    private SeekBar frequencySeekBar;
    /**
     * Tenths of a hertz, 200..200000 after updateFrequency; 4405 means 440.5 Hz.
     */
    private int frequency;
    private PreviewToneTask toneTask;
    private boolean playing;
    private AdView adView;
    private ConsentForm consentForm;
    private View unlockerButton;
    private View helpText;
    private View adConsentButton;
    /**
     * Counts playback stops since the last interstitial, only while the companion is absent.
     */
    private int adClickCount;
    private InterstitialAd interstitialAd;

    public static String mainAction = "com.torvozo.hzgenerator.action.main";

    /**
     * Asks the consent SDK for the user's status. On success it hides the help text, shows the ad
     * controls and loads a banner and an interstitial. Requests carry the non-personalized extra
     * only when the user is in or may be in the EEA and chose non-personalized ads. An EEA user
     * with any other status besides personalized is shown the consent form. On failure the consent
     * button and banner are hidden.
     */
    private void requestConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(MainActivity.this);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                helpText.setVisibility(View.GONE);
                adConsentButton.setVisibility(View.VISIBLE);
                unlockerButton.setVisibility(View.VISIBLE);
                adView.setVisibility(View.VISIBLE);
                // User's consent status successfully updated.
                AdRequest adRequest;
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    // Users in the EEA (European Economic Area) must consent before we show AdMob ads.
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        // User has previously consented to non-personalized ads.
                        Bundle extras = new Bundle();
                        // "npa" set to "1" marks both ad requests as non-personalized.
                        extras.putString("npa", "1");
                        adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .a(1)
                                .build();
                        adView.loadAd(adRequest);
                        // A separate request is built for the interstitial with the same extras as
                        // the banner.
                        adRequest = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .a(1)
                                .build();
                        interstitialAd = new InterstitialAd(MainActivity.this);
                        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                        interstitialAd.loadAd(adRequest);
                    } else {
                        // PERSONALIZED loads plain requests; any other status, such as unknown,
                        // falls through to the consent form.
                        if (consentStatus == ConsentStatus.PERSONALIZED) {
                            // User has previously consented to personalized ads.
                            adRequest = new AdRequest.Builder()
                                    .a(1)
                                    .build();
                            adView.loadAd(adRequest);
                            adRequest = new AdRequest.Builder()
                                    .a(1)
                                    .build();
                            interstitialAd = new InterstitialAd(MainActivity.this);
                            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                            interstitialAd.loadAd(adRequest);
                        } else {
                            // Display consent form.
                            showConsentForm();
                        }
                    }
                } else {
                    // Users outside the EEA (European Economic Area) do not need consent.
                    // So we can show personalized AdMob ads.
                    adRequest = new AdRequest.Builder()
                            .a(1)
                            .build();
                    adView.loadAd(adRequest);
                    adRequest = new AdRequest.Builder()
                            .a(1)
                            .build();
                    interstitialAd = new InterstitialAd(MainActivity.this);
                    interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    interstitialAd.loadAd(adRequest);
                }
            }
            // Only the consent button and banner are hidden; the unlocker button keeps whatever
            // visibility it had.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                adConsentButton.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }
        });
    }

    @SuppressLint({"CommitPrefEdits", "DefaultLocale"})
    private void updateFrequency(int frequency) {
        // Clamps to 200..200000 tenths, so a step pushing 199990 up by 100 stays at 200000
        // (20000.0 Hz).
        this.frequency = Math.min(200000, Math.max(200, frequency));
        // If we are playing sound, then automatically update sound.
        if (this.toneTask != null)
            this.toneTask.setFrequency(this.frequency / 10.0);

        // Sent on every change while the companion is installed, whether or not a tone is playing;
        // the service retunes only a running task and otherwise stores the value.
        if (this.isUnlockerInstalled()) {
            Intent previewIntent = new Intent(MainActivity.this, ForegroundService.class);
            previewIntent.putExtra("frequency", this.frequency / 10.0);
            previewIntent.setAction("ACTION_FREQ");
            startService(previewIntent);
        }

        // Formatted in the default locale, so 4405 shows as "440.5 Hz" or with a comma on some
        // devices.
        this.frequencyText.setText(String.format("%.1f Hz", (float)this.frequency / 10));
    }

    private void stopPlayback(boolean alsoPreview)
    {
        // onPause passes false, so with the companion installed the service keeps playing in the
        // background and playing stays true for saving; back or the toggle passes true and stops
        // everything.
        if ((alsoPreview) || !this.isUnlockerInstalled()) {
            this.toggleButton.setImageResource(R.drawable.togglebutton_off);
            this.playing = false;
            // Stop foreground service.
            Intent previewIntent = new Intent(MainActivity.this, ForegroundService.class);
            previewIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            // The stop intent is sent even when only the in-activity task was playing.
            startService(previewIntent);
            // If not foreground service, then stop tone task directly.
            if (this.toneTask != null) {
                this.toneTask.cancel(false);
                this.toneTask = null;
            }
        }
    }

    /**
     * Builds a consent form offering personalized, non-personalized and ad-free options, and shows
     * it once it has loaded. Choosing ad-free closes the activity and opens the companion's store
     * page. Any other choice asks for the consent status again, so ads load under the new choice.
     */
    private void showConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.appstudio.example/privacy-policy-apps");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.consentForm = new ConsentForm.Builder(MainActivity.this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        MainActivity.this.consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        if (userPrefersAdFree) {
                            MainActivity.this.finish();
                            openUnlockerPage();
                        }
                        else
                        {
                            requestConsentInfo();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        this.consentForm.load();
    }

    private void openUnlockerPage()
    {
        try
        {
            // Tries the store app's market scheme first; if no activity handles it, the web page
            // is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.torvozo.hzgeneratorunlocker")));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.torvozo.hzgeneratorunlocker")));
        }
    }

    private boolean isUnlockerInstalled() {
        PackageManager pm = getPackageManager();
        // Matches only when both packages are installed and signed with the same certificates; any
        // other result counts as not installed.
        int sigMatch = pm.checkSignatures("com.torvozo.hzgeneratorunlocker", "com.torvozo.hzgenerator");
        return (sigMatch == PackageManager.SIGNATURE_MATCH);
    }

    private void startPlayback() {
        this.playing = true;
        this.toggleButton.setImageResource(R.drawable.togglebutton_on);

        // With the companion present the service plays the tone and the activity keeps no task, so
        // updateFrequency retunes it by intent.
        if (this.isUnlockerInstalled()) {
            // Start foreground service for playing sound.
            Intent previewIntent = new Intent(MainActivity.this, ForegroundService.class);
            previewIntent.putExtra("frequency", this.frequency / 10.0);
            previewIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
            startService(previewIntent);
            this.toggleButton.setEnabled(true);
        }
        else
        {
            // Start task for playing sound in main activity.
            this.toneTask = new PreviewToneTask(this.frequency / 10.0);
            this.toneTask.execute();
        }
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onBackPressed() {
        // Back always stops all playback, including the service, before the state is saved and the
        // activity finishes.
        stopPlayback(true);
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // commit writes synchronously, so the values are on disk before finish.
        prefs.edit().putInt("pref_hz", this.frequency).putBoolean("pref_on", this.playing).commit();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.adClickCount = 0;

        this.frequencyText = findViewById(R.id.frequency);

        // Children of both button groups get step-repeat listeners; each child's tag holds its
        // step in tenths.
        ViewGroup group = findViewById(R.id.buttons1);
        for (int i=0; i<group.getChildCount(); ++i) {
            group.getChildAt(i).setOnTouchListener(new RepeatTouchListener());
        }
        group = findViewById(R.id.buttons2);
        for (int i=0; i<group.getChildCount(); ++i) {
            group.getChildAt(i).setOnTouchListener(new RepeatTouchListener());
        }

        this.frequencySeekBar = findViewById(R.id.seekBar);
        // Progress 0..199800 maps to 200..200000 tenths by adding 200.
        this.frequencySeekBar.setMax(200000 - 200);
        this.frequencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Ignoring programmatic changes stops setProgress calls from the step buttons
                    // and onResume from feeding back into updateFrequency.
                    updateFrequency(seekBar.getProgress() + 200);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar applies its current position at once, before any drag.
                updateFrequency(seekBar.getProgress() + 200);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Square white 40×40 px thumb in place of the theme's default.
        ShapeDrawable thumb = new ShapeDrawable(new RectShape());
        thumb.getPaint().setColor(Color.WHITE);
        thumb.setIntrinsicHeight(40);
        thumb.setIntrinsicWidth(40);
        this.frequencySeekBar.setThumb(thumb);

        this.toggleButton = findViewById(R.id.togglebutton);
        this.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playing) {
                    startPlayback();
                } else {
                    stopPlayback(true);

                    // Check how many clicks the user has made.
                    if (!isUnlockerInstalled()) {
                        // Counts stops; on the sixth stop the count resets and the interstitial
                        // shows, if one has loaded.
                        adClickCount++;
                        if (adClickCount > 5) {
                            adClickCount = 0;
                            if ((interstitialAd != null) && (interstitialAd.isLoaded()))
                                interstitialAd.show();
                        }
                    }
                }
            }
        });

        this.adView = findViewById(R.id.adView);
        this.adConsentButton = findViewById(R.id.buttonAdConsent);
        this.adConsentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConsentForm();
            }
        });
        this.unlockerButton = findViewById(R.id.buttonWantUnlocker);
        this.unlockerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUnlockerPage();
            }
        });
        this.helpText = findViewById(R.id.txtHelp);
    }

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onPause() {
        super.onPause();
        // Passing false lets service playback go on while the activity is hidden.
        stopPlayback(false);
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putInt("pref_hz", this.frequency)
                .putBoolean("pref_on", this.playing)
                .putBoolean("pref_cleanexit", true)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The default of 0 fails the range check, so a first run starts at 10000 tenths, 1000.0
        // Hz.
        int frequency = getPreferences(Context.MODE_PRIVATE).getInt("pref_hz", 0);
        if ((frequency < 200) || (frequency > 200000))
            frequency = 10000;

        // Progress is set first; fromUser is false, so only the explicit updateFrequency call
        // applies the value.
        this.frequencySeekBar.setProgress(frequency - 200);
        updateFrequency(frequency);

        boolean state = getPreferences(Context.MODE_PRIVATE).getBoolean("pref_on", false);
        boolean cleanExit = getPreferences(Context.MODE_PRIVATE).getBoolean("pref_cleanexit", true);
        // The on state is kept only if the last session reached onPause; because the flag is
        // cleared below, a process that ended without pausing comes back off.
        this.playing = (state && cleanExit);
        this.toggleButton.setImageResource(this.playing ? R.drawable.togglebutton_on : R.drawable.togglebutton_off);

        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("pref_cleanexit", false).apply();

        // With the companion installed, ads and consent controls stay hidden and the help text is
        // shown; without it, consent info is requested on every resume.
        if (this.isUnlockerInstalled()) {
            this.helpText.setVisibility(View.VISIBLE);
            this.adConsentButton.setVisibility(View.GONE);
            this.unlockerButton.setVisibility(View.GONE);
            this.adView.setVisibility(View.GONE);
        } else {
            requestConsentInfo();
        }
    }
}
