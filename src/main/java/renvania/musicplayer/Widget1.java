/*
 * When the home screen widget is updated, starts MainService with the fill_widget_details extra,
 * as a foreground service from Android O. The given widget ids are not used, and any exception
 * from starting is dropped.
 */
package renvania.musicplayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Widget1 extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
            Intent i = new Intent(context, MainService.class).putExtra("fill_widget_details", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i); else context.startService(i);
        }
        catch (Exception ignored) {}
    }
}
