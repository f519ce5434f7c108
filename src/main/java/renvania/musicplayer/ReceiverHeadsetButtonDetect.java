/*
 * Forwards headset and media-button presses to MainService, but only while the "service_running"
 * flag in the "my_settings" preferences is true. On each key-down event it maps the key code to
 * one command extra, tags the intent with "headsetbutton", and starts the service. Key-up events
 * are ignored, and any exception is swallowed by the outer catch.
 */
package renvania.musicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;

public class ReceiverHeadsetButtonDetect extends BroadcastReceiver
{
    Intent serviceIntent;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    public void onReceive(Context context, Intent intent)
    {
    try
    {
    preferences = context.getSharedPreferences("my_settings", Context.MODE_PRIVATE);
    editor = preferences.edit();
    if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
    {
    //check for service
    if(preferences.getBoolean("service_running",false))
    {
    KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {

    int action = event.getKeyCode();
    serviceIntent=new Intent(context,MainService.class);
     // Stop acts as pause, fast-forward and skip-forward act as next, and rewind and skip-backward
     // act as previous. Unlisted codes, such as KEYCODE_MEDIA_PLAY_PAUSE, add no command extra,
     // but the service is still started with only "headsetbutton".
     switch (action)
     {
       case KeyEvent.KEYCODE_MEDIA_PAUSE:
       case KeyEvent.KEYCODE_MEDIA_STOP:
           serviceIntent.putExtra("media_pause", true);
           break;
       case KeyEvent.KEYCODE_MEDIA_PLAY:
           serviceIntent.putExtra("media_play", true);
           break;
       case KeyEvent.KEYCODE_MEDIA_NEXT:
       case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
       case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
           serviceIntent.putExtra("media_next", true);
           break;
       case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
       case KeyEvent.KEYCODE_MEDIA_REWIND:
       case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
           serviceIntent.putExtra("media_prev", true);
           break;
     }
        serviceIntent.putExtra("headsetbutton", true);

        // From Android 8.0 on, startForegroundService is used because a plain startService from
        // the background is refused.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {context.startForegroundService(serviceIntent);} else {context.startService(serviceIntent);}

    }
    else
    if (event.getAction() == KeyEvent.ACTION_UP)
    {
    }
    }
    }
    }
    catch (Exception ex){}
    }
}
