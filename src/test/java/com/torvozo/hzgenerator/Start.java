/*
 * Launches, through Robolectric, the activity the package manager resolves for the app's launcher
 * intent, loading its class by name, and prints its title and then its screen as an indented tree.
 * print walks the view tree depth first from the content container, writing each visible view's
 * class, resource name and text, or the drawable resource an image shows, with two more spaces of
 * indent for each level. A view that is not visible is skipped along with all its children.
 */
package com.torvozo.hzgenerator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, left out of the test run: launches the activity that the manifest's launcher intent
 * resolves to, through Robolectric, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        // The class named in the manifest is loaded by name, and asSubclass fails with
        // ClassCastException when it is not an Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launched " + launcher.activityInfo.name + ": " + activity.getTitle());
        // android.R.id.content holds the layout set by the activity, so the tree starts at the
        // app's own views.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // Both INVISIBLE and GONE end the walk for this view and everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id prints no name.
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof ImageView) {
            // An image prints the name of the drawable resource it was created from instead of any
            // text.
            text = " showing " + view.getResources().getResourceEntryName(
                    shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
        }
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are printed in layout order, each indented two spaces more than its
                // parent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
