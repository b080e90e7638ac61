/*
 * A Robolectric test used as a launcher. It starts the audio service through Host, then builds the
 * chosen activity through its lifecycle up to visible. It runs any services started meanwhile and
 * drains the main looper, then prints the title and a text dump of the visible view tree. Without
 * -Dscreen, the package's launch intent picks the activity.
 */
package com.mivorio.dev546104.app954432;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, the host here: launches the launcher activity as Android
 * would, or the screen named with -Dscreen=<Activity>, and prints what the screen shows.
 * Run: mvn -q test -Dtest=AppStart [-Dscreen=Audio515554]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before the activity is built, then handed to runStartedServices once the screen
        // is up.
        AudioService audioService = Host.startAudioService();
        String screen = System.getProperty("screen", "");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (!screen.isEmpty()) {
            // The screen is a simple class name in this package, so -Dscreen=Audio515554 resolves
            // to com.mivorio.dev546104.app954432.Audio515554.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), AppStart.class.getPackage().getName() + "." + screen);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.runStartedServices(audioService);
        // Runs the work posted to the main thread before the tree is printed.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "[page] " + ((WebView) view).getUrl());
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // An adapter view prints each item's toString in place of walking its child views.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(indent + adapter.getItem(i));
            }
        }
        else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level down is indented by two more spaces.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
