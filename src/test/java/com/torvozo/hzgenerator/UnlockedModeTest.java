/*
 * Tests that an installed unlocker package turns on unlocked mode only when its signature equals
 * this app's. installUnlocker writes both signatures into Robolectric's package records before
 * launch, so the activity's check at launch sees them. Unlocked, the help text shows, the ad views
 * are gone and the toggle and seek bar start ForegroundService with actions and a frequency
 * instead of playing in the activity; a differently signed unlocker leaves the screen as in ad
 * mode.
 */
package com.torvozo.hzgenerator;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static com.torvozo.hzgenerator.MainActivityTest.assertVisible;
import static com.torvozo.hzgenerator.MainActivityTest.drag;
import static com.torvozo.hzgenerator.MainActivityTest.launch;
import static com.torvozo.hzgenerator.MainActivityTest.toggleImage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockedModeTest {

    /** Installs the unlocker package signed with the given key, this app being signed with "0a0b". */
    static void installUnlocker(String key) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Edits the record the package manager returns for this app, so the activity sees it
        // signed with "0a0b".
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b")};
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.torvozo.hzgeneratorunlocker";
        unlocker.signatures = new Signature[] {new Signature(key)};
        // Registers the unlocker with the given key, so a lookup of the unlocker package finds
        // that signature.
        packages.installPackage(unlocker);
    }

    static Intent lastService(MainActivity activity) {
        // Started services are listed in order, so the last entry is the most recent start.
        List<Intent> started = shadowOf(activity).getAllStartedServices();
        return started.get(started.size() - 1);
    }

    @Test
    public void unlockedTheServicePlaysAndAdsAreHidden() {
        installUnlocker("0a0b");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertVisible(activity, View.VISIBLE, R.id.txtHelp);
        assertVisible(activity, View.GONE, R.id.buttonAdConsent, R.id.buttonWantUnlocker, R.id.adView);

        activity.findViewById(R.id.togglebutton).performClick();
        Intent start = lastService(activity);
        // The toggle is expected to start ForegroundService with the start action and the 1000.0
        // Hz shown at launch.
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
        assertEquals(1000.0, start.getDoubleExtra("frequency", 0), 0);

        controller.pause();
        // Pausing is expected to start no further service, so the start intent is still the last
        // one.
        assertEquals(start, lastService(activity));
        controller.resume();
        // The tone keeps playing in the service, and after resume the toggle is still shown on.
        assertEquals(R.drawable.togglebutton_on, toggleImage(activity));

        drag(activity, 1);
        Intent change = lastService(activity);
        assertEquals("ACTION_FREQ", change.getAction());
        // Dragging to the right end sends the new 20000.0 Hz to the running service as
        // ACTION_FREQ.
        assertEquals(20000.0, change.getDoubleExtra("frequency", 0), 0);
    }

    @Test
    public void anUnlockerWithAnotherSignatureUnlocksNothing() {
        // "0c0d" differs from this app's "0a0b", so the unlocker must be ignored.
        installUnlocker("0c0d");
        MainActivity activity = launch().get();
        assertVisible(activity, View.GONE, R.id.txtHelp);
        assertVisible(activity, View.VISIBLE, R.id.buttonAdConsent, R.id.buttonWantUnlocker, R.id.adView);
    }
}
