// Stand-in for android.support.v7.app.AppCompatActivity (Android Support Library), which no registry serves.
// A plain Activity that takes the night mode set with AppCompatDelegate.setDefaultNightMode.
package android.support.v7.app;

import android.app.Activity;
import android.os.Bundle;

public class AppCompatActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppCompatDelegate.addActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        AppCompatDelegate.removeActivity(this);
        super.onDestroy();
    }
}
