/*
 * Sets up the home-screen widget's click actions and asks MainService to fill in its content.
 * Tapping the widget root opens ActivityMain with the extra "intent"="startfromwidget". The
 * previous, pause, next, shuffle and repeat buttons each send MainService a different boolean
 * extra. The same RemoteViews is then pushed to every widget instance, and any error is ignored.
 */
package renvania.musicplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

public class Widget2 extends AppWidgetProvider
{
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        try
        {
        Intent Open=new Intent(context,ActivityMain.class);
        Open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        Open.setAction(Intent.ACTION_MAIN);
        Open.addCategory(Intent.CATEGORY_LAUNCHER);
        Open.putExtra("intent","startfromwidget");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // identity. FLAG_IMMUTABLE keeps the launcher from altering the intent.
        PendingIntent Openwidget=PendingIntent.getActivity(context, 100, Open,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent prev=new Intent(context,MainService.class);
        prev.putExtra("widget_prev",true);
        // The service intents differ only in their extras, which Intent.filterEquals ignores. The
        // distinct request codes 101 to 105 keep each button from sharing one PendingIntent and
        // firing the last-set extra.
        PendingIntent previd=PendingIntent.getService(context, 101,prev,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pause=new Intent(context,MainService.class);
        pause.putExtra("widget_pause",true);
        PendingIntent pauseid=PendingIntent.getService(context, 102, pause,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent next=new Intent(context,MainService.class);
        next.putExtra("widget_next",true);
        PendingIntent nextid=PendingIntent.getService(context, 103, next,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent shuffle=new Intent(context,MainService.class);
        shuffle.putExtra("widshuffle",true);
        PendingIntent shuffleid=PendingIntent.getService(context, 104, shuffle,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent repeat=new Intent(context,MainService.class);
        repeat.putExtra("widrepeat",true);
        PendingIntent repeatid=PendingIntent.getService(context, 105,repeat,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The clicks are bound before any widget is updated, so each instance gets all six
        // handlers in a single updateAppWidget call.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget_2);
        rv.setOnClickPendingIntent(R.id.widget2root, Openwidget);
        rv.setOnClickPendingIntent(R.id.wid2prev, previd);
        rv.setOnClickPendingIntent(R.id.wid2pause, pauseid);
        rv.setOnClickPendingIntent(R.id.wid2next, nextid);
        rv.setOnClickPendingIntent(R.id.wid2shuffle, shuffleid);
        rv.setOnClickPendingIntent(R.id.wid2repeat, repeatid);

        Intent updatelist=new Intent(context,MainService.class);
        updatelist.putExtra("fill_widget_details",true);
        // This inner try lets a failed service start still reach the update loop below, so the
        // buttons get wired even if the details are not filled in.
        try {if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {context.startForegroundService(updatelist);} else {context.startService(updatelist);}} catch (Exception ex){}
        // An empty appWidgetIds array updates nothing.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
        appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
        }
        catch (Exception ex){}
    }
}
