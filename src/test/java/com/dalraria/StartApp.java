/*
 * Starts the app outside the test suite: main launches the orchestration stub on a free port,
 * points the app at it and runs the single launch method through JUnit so the Robolectric runner
 * sets up its Android environment. launch resolves the launcher activity, follows the screens the
 * app starts on its own while each one finishes, then prints the visible texts of the last one.
 * The exit code is 0 only when launch succeeded.
 */
package com.dalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.OrchStub;

/**
 * The start command (not a test): runs the orchestration stand-in on loopback, launches the app
 * by its MAIN/LAUNCHER intent under Robolectric and prints what the screen shows.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        OrchStub stub = OrchStub.start(0);
        System.setProperty("dalraria.assign.url", stub.baseUrl());
        System.out.println("Orchestration stand-in at " + stub.baseUrl());
        // Going through JUnitCore with Request.method runs launch under RobolectricTestRunner,
        // which provides the Android environment it needs.
        Result result = new JUnitCore().run(Request.method(Launch.class, "launch"));
        for (Failure f : result.getFailures()) {
            System.out.println("Launch failed: " + f.getTrace());
        }
        stub.stop();
        // Failures are printed but not rethrown, so the exit code is the signal for callers.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.sinnet").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0);
            // Fails the launch when no activity in that package answers MAIN/LAUNCHER.
            if (info == null) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
            Activity activity = start(info.activityInfo.name, intent);
            // Follow the screens the app opens itself (e.g. the privacy screen on first run).
            while (activity.isFinishing()) {
                // The next screen comes from the finishing activity's own started intents; none,
                // or one without a component, ends the chain and the finishing screen is printed.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null || next.getComponent() == null) {
                    break;
                }
                activity = start(next.getComponent().getClassName(), next);
            }
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
        }

        private static Activity start(String className, Intent intent) {
            try {
                Class<? extends Activity> cls = Class.forName(className).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                // Idling runs work the activity posted during setup, so a screen it starts at once
                // is already recorded.
                shadowOf(Looper.getMainLooper()).idle();
                return activity;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(View view) {
            // A view that isn't shown ends the walk for its whole subtree.
            if (!view.isShown()) {
                return;
            }
            // EditText is checked before TextView because it is a subclass; an empty field prints
            // its hint in brackets.
            if (view instanceof EditText) {
                EditText edit = (EditText) view;
                String text = edit.getText().toString();
                System.out.println("  [" + (text.isEmpty() ? edit.getHint() : text) + "]");
            } else if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are visited depth first in layout order, so lines follow the view tree
                // from top to bottom.
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
