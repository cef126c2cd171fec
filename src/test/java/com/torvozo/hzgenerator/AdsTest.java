/*
 * Robolectric tests of the ad consent flow on the main screen, run under a German locale by
 * default so that the ConsentInformation stub counts the device as inside the EEA. Each test
 * launches MainActivity through MainActivityTest.launch, answers the consent form by the label of
 * a choice, and checks the ad view's text and the message of the interstitial dialog. The helpers
 * always read the latest dialog ShadowAlertDialog recorded, so the form and the interstitial are
 * told apart by comparing dialog identity.
 */
package com.torvozo.hzgenerator;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.torvozo.hzgenerator.MainActivityTest.assertVisible;
import static com.torvozo.hzgenerator.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Country DE is in the stub's EEA list, so every test here gets the consent form unless it
 * overrides the qualifiers, as the en-rUS test does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AdsTest {

    static String adText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.adView)).getText().toString();
    }

    /** Picks the consent form's choice with the given label. */
    static void choose(String label) {
        // The form must still be on screen; its list items are the labels the ConsentForm stub
        // passed to setItems.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        for (int i = 0; i < form.getListView().getCount(); i++) {
            if (label.equals(form.getListView().getItemAtPosition(i))) {
                // Clicking runs the stub's item listener, which stores the chosen status and calls
                // onConsentFormClosed on the activity's listener.
                shadowOf(form).clickOnItem(i);
                return;
            }
        }
        // Fails when the form does not offer the label, for example "Ad-free" on a form built
        // without that option.
        throw new AssertionError("no choice " + label);
    }

    /** Plays and stops the tone the given number of times; returns the dialog last shown. */
    static AlertDialog stops(MainActivity activity, int count) {
        // Each round is two clicks, play and then stop; if no new dialog appears, the result is
        // whatever was shown last, which may be the consent form.
        View toggle = activity.findViewById(R.id.togglebutton);
        for (int i = 0; i < count; i++) {
            toggle.performClick();
            toggle.performClick();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void inTheEeaTheFormAsksAndNonPersonalizedAdsLoadAsChosen() {
        MainActivity activity = launch().get();
        // Before a choice is made the ad view stays empty.
        assertEquals("", adText(activity));

        choose("Non-personalized ads");
        assertEquals("Ad (non-personalized)", adText(activity));
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Five play and stop rounds show no new dialog, so the form is still the latest; the sixth
        // stop is the one that brings the interstitial.
        assertSame(form, stops(activity, 5));
        assertEquals("Interstitial ad (non-personalized)", message(stops(activity, 1)));
    }

    @Test
    public void personalizedChoiceLoadsPersonalizedAdsAndIsKept() {
        launch();
        choose("Personalized ads");
        // Resetting forgets the first form, so the null below shows that the second launch opened
        // none; the stored status in the stub's preferences is kept.
        ShadowAlertDialog.reset();

        MainActivity next = launch().get();
        // The stub answers the request with the PERSONALIZED status stored by the first choice, so
        // no form is expected.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ad (personalized)", adText(next));
        assertEquals("Interstitial ad (personalized)", message(stops(next, 6)));
    }

    @Test
    public void adFreeChoiceFinishesAndOpensTheUnlockerPage() {
        MainActivity activity = launch().get();
        choose("Ad-free");
        // The stub reports the ad-free choice as status UNKNOWN with userPrefersAdFree true; the
        // activity is expected to finish and open the unlocker's market page.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivityTest.MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutNetworkTheAdViewsAreHidden() {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network the stub's requestConsentInfoUpdate reports a failure instead of
        // a status.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = launch().get();
        assertVisible(activity, View.GONE, R.id.buttonAdConsent, R.id.adView);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void outsideTheEeaAdsLoadAndTheButtonOpensTheForm() {
        MainActivity activity = launch().get();
        // US is not in the stub's EEA list, so no form opens at launch and personalized ads load
        // at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ad (personalized)", adText(activity));

        activity.findViewById(R.id.buttonAdConsent).performClick();
        choose("Non-personalized ads");
        // A later non-personalized choice is expected to leave the ad already shown unchanged.
        assertEquals("Ad (personalized)", adText(activity));
    }
}
