/*
 * Reads the language and theme settings from the "my_settings" preferences when created. It forces
 * English resources when use_english is set and sets AppCompat's process-wide night mode: light
 * for theme 3, dark for any other value. If reading the preferences fails, the defaults remain, so
 * there is no locale change and dark mode is used.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;

import java.util.Locale;

public class ThemedActivity extends android.support.v7.app.AppCompatActivity
{
	SharedPreferences prefs;
	boolean useEnglish = false;
	int theme = 0;
	int lastTheme = 0;


	//apply the given language to the activity's resources:
	public static void setAppLocale(Activity activity, String language)
	{
		Locale locale = new Locale(language);
		// setDefault changes the locale for the whole process, while updateConfiguration updates
		// only this activity's Resources, e.g. "en" gives English strings on later lookups.
		Locale.setDefault(locale);
		Resources res = activity.getResources();
		Configuration config = res.getConfiguration();
		config.setLocale(locale);


		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        //prefs and theme stuff:
		try
		{
			prefs = getApplicationContext().getSharedPreferences("my_settings", Context.MODE_PRIVATE);
			useEnglish = prefs.getBoolean("use_english", false);
			theme = prefs.getInt("theme", 0);
			lastTheme = theme;
		}
		catch(Exception e)
		{

		}

		if(useEnglish)
		{
			setAppLocale(this, "en");
		}

		if(theme == 3)
		{
			android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
		}
		else
		{
			android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES);
		}
	}
}
