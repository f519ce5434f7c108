// Stand-in for android.support.v7.app.AppCompatDelegate (Android Support Library), which no registry serves.
// Only the default night mode: it is applied to the configuration of every live AppCompatActivity
// and of each one created later.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class AppCompatDelegate
{
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = 0;
    private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<>();

    private AppCompatDelegate()
    {
    }

    public static void setDefaultNightMode(int mode)
    {
        defaultNightMode = mode;
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext())
        {
            Activity activity = it.next().get();
            if (activity == null)
            {
                it.remove();
            }
            else
            {
                applyNightMode(activity);
            }
        }
    }

    static void addActivity(Activity activity)
    {
        activities.add(new WeakReference<>(activity));
        applyNightMode(activity);
    }

    static void removeActivity(Activity activity)
    {
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext())
        {
            Activity a = it.next().get();
            if (a == null || a == activity)
            {
                it.remove();
            }
        }
    }

    //set the night bits of the activity's configuration to the default night mode (if one was set):
    @SuppressWarnings("deprecation")
    static void applyNightMode(Activity activity)
    {
        if (defaultNightMode != MODE_NIGHT_NO && defaultNightMode != MODE_NIGHT_YES)
        {
            return;
        }
        int night = defaultNightMode == MODE_NIGHT_YES ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) != night)
        {
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
