/*
 * Reacts to any broadcast it gets, without reading the received intent, by asking MainService to
 * pause. It does so only when the "my_settings" preferences say the service is running and
 * pause_on_headphones is on, which defaults to true. On Android O and later the service is started
 * as a foreground service.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class HeadphonesReceiver extends BroadcastReceiver
{
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	Intent intent;

	@Override
	public void onReceive(Context context, Intent receivedIntent)
	{
		try
		{
			prefs = context.getSharedPreferences("my_settings", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();

			boolean serviceRunning = prefs.getBoolean("service_running", false);
			boolean pauseMusic = prefs.getBoolean("pause_on_headphones", true);

			if(serviceRunning && pauseMusic)
			{
				intent = new Intent(context, MainService.class);
				// The only signal sent is the boolean extra headphones_pause.
				intent.putExtra("headphones_pause", true);

				//new Android O+ foreground service requirement:
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) context.startForegroundService(intent);
				else context.startService(intent);
			}

		}
		catch(Exception e)
		{

		}
	}
}
