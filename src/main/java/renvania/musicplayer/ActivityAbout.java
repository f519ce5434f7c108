/*
 * Shows the app name and the installed version name on an about screen; the back button only
 * closes it.
 */
package renvania.musicplayer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityAbout extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(getString(R.string.app_name));
        // If the package lookup throws, the exception is dropped and the version view keeps
        // whatever the layout set.
        try
        {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText("Version " + versionName);
        }
        catch (Exception ex) {}
    }

    /**
     * Takes a View so it fits the click-handler signature; the view is not used.
     */
    public void backClicked(View view)
    {
        finish();
    }
}
