package renvania.musicplayer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

// Host set-up: the application object of each test (robolectric.properties). When a test ends, Robolectric
// terminates it and clears the main looper for the next test. As a phone does in the end, the screens still open are
// destroyed (which cancels their refresh timers), and their own threads (album art, tag writing) are let finish, so
// that nothing they post reaches the next test's looper.
public class HostApplication extends Application {
    /**
     * Activities that were created and not yet destroyed.
     */
    final List<Activity> open = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {open.add(activity);}
            public void onActivityDestroyed(Activity activity) {open.remove(activity);}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }

    @Override
    public void onTerminate() {
        // Iterates over a copy because each destroy calls onActivityDestroyed, which removes the
        // activity from open. Removing from open while iterating over it would throw.
        for (Activity activity : new ArrayList<>(open)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String type = thread.getClass().getName();
            // Waits for threads whose class is in the app's package and for java.util.Timer
            // threads.
            if (type.startsWith(getPackageName()) || type.equals("java.util.TimerThread")) {
                try {
                    // Waits at most 5 s for each thread; a thread still running after that is left
                    // running.
                    thread.join(5000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        super.onTerminate();
    }
}
