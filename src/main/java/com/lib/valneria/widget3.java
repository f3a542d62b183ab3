/*
 * Drives a home-screen widget with three buttons that open CoverView, ExpenseManagerController and
 * RecView, plus a nested service that refreshes it. The provider builds the views for each widget
 * id in onUpdate, choosing the layout from the keyWSkin preference, and starts UpdateService along
 * with its repeating alarm. onDeleted stops both once no instance remains. Each alarm firing
 * starts the service, whose onStart rebuilds the views on a worker thread, shows the time elapsed
 * since keyLastTrack and may post a reminder when keyNotify is set. The static pendingIntent is
 * shared by scheduleUpdates and cancelUpdates, so both act on the same alarm.
 */
package com.lib.valneria;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import valneria.config.Config;
import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.DateUtils;
import valneria.viewcontroller.ExpenseManagerController;
import valneria.viewcontroller.RecView;

import java.util.Calendar;
import java.util.TimeZone;

public class widget3 extends AppWidgetProvider {

	/**
	 * Static, so it is shared by every provider instance; the loop reassigns it for each widget
	 * id, so afterwards it holds only the last views built.
	 */
	private static RemoteViews remoteViews;
	private SharedPreferences prefs;
	private String skin = "blue";
	private String language = "zh";
	private Context context;
	Handler handler = new Handler();
	
	@Override
	public void onEnabled(Context context) {
    	// The framework calls onEnabled when the first instance is placed, so the alarm is armed
    	// before any periodic refresh is needed.
    	UpdateService.scheduleUpdates(context);
    	Log.e("ValneRia", "Enable Service");
		AnalyticsTracker.trackGeneral(context, "建立5x1 Widget");
		super.onEnabled(context);
	}
	@Override
	public void onDisabled(Context context) {
	    // Called when the last instance is removed; the repeating alarm itself is cancelled by
	    // onDeleted once no instance remains.
	    context.stopService(new Intent(context, UpdateService.class));
		AnalyticsTracker.trackGeneral(context, "移除5x1 Widget");
	    super.onDisabled(context);
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {			
		// The later setLocale call below uses the keyLang preference and runs after this one, so
		// its language applies to the views built in the loop.
		main.setLocale(context, main.languageCode);
		
		  super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		  // scheduleUpdates cancels any alarm held in the static pendingIntent before setting it
		  // again, so repeated onUpdate calls restart the five-minute countdown rather than adding
		  // alarms.
		  UpdateService.scheduleUpdates(context);
		  context.startService(new Intent(context, UpdateService.class));		  

		final int N = appWidgetIds.length;		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		skin = prefs.getString("keyWSkin", "blue");
		language = prefs.getString("keyLang", "zh");
		
		this.context = context;
		main.setLocale(context, language);

		// Guards against a null stored under keyWSkin so that the equalsIgnoreCase calls below
		// cannot throw.
		if (skin == null) skin = "blue";
		@SuppressWarnings("unused")
		ComponentName cm = new ComponentName(context, widget3.class);
		// Epoch milliseconds are the same in every time zone; this value feeds only the log line.
		long millis = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();			
		
		Log.e("ValneRia", "Timer Start:" + new java.sql.Date(millis) + " " + new java.sql.Time(millis));
		
		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// The default layout stands unless a later case overrides it, and matching ignores
			// case: "Pink" gives widgetview3_pink, while an unknown value such as "green" keeps
			// widgetview3.
			remoteViews = new RemoteViews(context.getPackageName(),
					R.layout.widgetview3);
			if (skin.equalsIgnoreCase("pink")) {
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widgetview3_pink);
			}
			if (skin.equalsIgnoreCase("yellow")) {
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widgetview3_yellow);
			}
			if (skin.equalsIgnoreCase("comp")) {
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widgetview3_comp);
			}				
			// All three PendingIntents use request code 0 and FLAG_IMMUTABLE. They stay distinct only
			// because their target classes differ, since extras are not part of PendingIntent
			// matching.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, CoverView.class), PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.widget_btn1, pendingIntent);

	 		// With FLAG_IMMUTABLE alone, an existing matching PendingIntent keeps its first extras, so changed
	 		// values here may not reach ExpenseManagerController.
	 		Intent intent = new Intent(context, ExpenseManagerController.class);
	 		Bundle bundle = new Bundle();
	 		bundle.putString("kind", "1001");
			bundle.putInt("modeType", 1);
			bundle.putInt("Mode_Recording", Config.ERecordMode.Normal.getValue());
			intent.putExtras(bundle);
	 		pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	 		remoteViews.setOnClickPendingIntent(R.id.widget_btn2, pendingIntent);			

			pendingIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, RecView.class), PendingIntent.FLAG_IMMUTABLE);

			remoteViews.setOnClickPendingIntent(R.id.widget_btn3, pendingIntent);

			// Pushes the finished views to this one widget id; instances of the same provider all
			// get the same layout and buttons.
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);			
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {		
	    // This runs on every removal, not only the last one, so the service and alarm are stopped
	    // only when no instance remains.
	    if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widget3.class)).length == 0) {
	    context.stopService(new Intent(context, UpdateService.class));
	    UpdateService.cancelUpdates(context);
	    }

	    super.onDeleted(context, appWidgetIds);
	}
	
	/**
	 * Started by the alarm and by onUpdate; each start recomputes the elapsed-time text and pushes
	 * it to every instance of the provider at once.
	 */
	public static final class UpdateService extends Service {

	    /**
	     * Shared by scheduleUpdates and cancelUpdates; null means this process holds no reference
	     * to a scheduled alarm.
	     */
	    public static PendingIntent pendingIntent = null;
	 
        private SharedPreferences prefs;
    	private String skin = "blue";
    	private String language = "zh";
    	private RemoteViews widgetViews;
    	private ComponentName widgetComponent;
    	private AppWidgetManager appWidgetManager;
    	private Context context;
    	Handler updateHandler = new Handler();
    	/**
    	 * Created when the service is constructed, which happens on the main thread, so runnables
    	 * posted here run on the main looper.
    	 */
    	Handler alertHandler = new Handler();
        
    	// Shows the reminder toast and plays the configured ring
    	public void showReminder(){ 			
		   // Posting moves the toast and the ring onto the main looper, because showReminder is
		   // called from a background thread.
		   alertHandler.post(new Runnable() {
		        @Override
		        public void run() { 
		        	Toast.makeText(context, getResources().getString(R.string.widget_reminder), Toast.LENGTH_LONG).show();
		        	String ringUri = "";
		        	ringUri = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("keyRing", ""));
	    			main.playRing(context, -1, Uri.parse(ringUri));
		        }
		      });
		  }				
        
	    public static void scheduleUpdates(Context context) {
	    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	if(pendingIntent != null) alarmManager.cancel(pendingIntent);
	    	// The request is created only once and reused, so the alarm set below replaces the
	    	// earlier one instead of adding another. Inexact repeating lets the system batch the
	    	// five-minute wakeups, and ELAPSED_REALTIME_WAKEUP fires even while the device sleeps.
	    	if(pendingIntent == null) pendingIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);	        
	        // every five minutes
	        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 300000L,
	                300000L, pendingIntent);	        
	    }
	    
	    @Override
	    public void onCreate() {
	        super.onCreate();
			// The skin is read only here. The layout chosen below is reused by every onStart, so a
			// skin change shows only after the service is created again.
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			skin = prefs.getString("keyWSkin", "blue");
			language = prefs.getString("keyLang", "zh");
			
			main.setLocale(this, language);
			// onStart and the worker thread use this field, and the service lifecycle runs
			// onCreate before onStart, so it is set in time.
			context = this;
			
			if (skin == null) skin = "blue";
			
			widgetViews = new RemoteViews(getPackageName(), R.layout.widgetview3);
			if (skin.equalsIgnoreCase("pink")) {
				widgetViews = new RemoteViews(getPackageName(),
						R.layout.widgetview3_pink);
			}
			if (skin.equalsIgnoreCase("yellow")) {
				widgetViews = new RemoteViews(getPackageName(),
						R.layout.widgetview3_yellow);
			}
			if (skin.equalsIgnoreCase("comp")) {
				widgetViews = new RemoteViews(getPackageName(),
						R.layout.widgetview3_comp);
			}
			
			// Targets the whole provider, so a single update reaches every placed instance.
			widgetComponent = new ComponentName(this, widget3.class);
			appWidgetManager = AppWidgetManager.getInstance(this);
	    }
	     
	    public static void cancelUpdates(Context context) {
	    	// If the static reference was lost, for example in a fresh process, an equal
	    	// PendingIntent is rebuilt so that cancel still matches the alarm set earlier;
	    	// clearing it afterwards makes the next scheduleUpdates create a new one.
	    	if(pendingIntent == null) pendingIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    	if(pendingIntent != null) {
	    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(pendingIntent);
	        pendingIntent = null;
	    	}
	        Log.e("ValneRia", "Disable");
	    }	
	    
	    @Override
	    public void onStart(Intent intent, int startId) {
	    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	skin = prefs.getString("keyWSkin", "");
	    	language = prefs.getString("keyLang", "zh");
	    	main.setLocale(context, language);
	    	
	    	if (skin == null) skin = "blue";
	    			
	        new Thread() {
	            @Override
	            public void run() {
	                // Locking on the service instance keeps overlapping starts from interleaving
	                // their writes to widgetViews.
	                synchronized (UpdateService.this) {
	                try {
	            		// A fresh RemoteViews with the same layout id starts with no queued
	            		// actions, so click and text actions do not pile up across runs.
	            		widgetViews = new RemoteViews(getPackageName(), widgetViews.getLayoutId());
	            		Intent intent = new Intent(context, CoverView.class);
	            		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	            		widgetViews.setOnClickPendingIntent(R.id.widget_btn1, pendingIntent);			
	            		
	            		intent = new Intent(context, ExpenseManagerController.class);
	            		
                 		Bundle bundle = new Bundle();
	                 		bundle.putString("kind", "1001");
            			bundle.putInt("modeType", 1);
            			bundle.putInt("Mode_Recording", Config.ERecordMode.Normal.getValue());
                 		
                 		intent.putExtras(bundle);
	                 	pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	                 	widgetViews.setOnClickPendingIntent(R.id.widget_btn2, pendingIntent);			

	                 	intent = new Intent(context, RecView.class);
	                 	pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	                 	widgetViews.setOnClickPendingIntent(R.id.widget_btn3, pendingIntent);
	            		
	                	java.util.Date nowDateLong = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
	    			
	                	long millis = nowDateLong.getTime();	    			
	                	
	                	prefs = PreferenceManager.getDefaultSharedPreferences(context);	    			
	                	// With no keyLastTrack stored, the default of 0 makes the elapsed time
	                	// count from the epoch.
	                	Long lastTrackLong = prefs.getLong("keyLastTrack", 0L);
	                	long diffSeconds = millis - lastTrackLong;
	                	
	                	Long lastAlertLong = prefs.getLong("keyLastAlert", 0L);	    			
	    			
	                	// When no alert has been recorded yet, the last-track time serves as the
	                	// alert baseline.
	                	lastAlertLong = ( (lastAlertLong == 0L)? lastTrackLong:lastAlertLong );
	    			
	                	// The hour is stored as a string; a non-numeric value throws here, the
	                	// catch below swallows it, and the widget is not updated on that run.
	                	int alertHour = Integer.parseInt(prefs.getString("keyAlertHour", "24"));	    						                	
	                	//store in widget view
	                	
	                	Long diffSecondsLong = DateUtils.secondsBetween(nowDateLong.getTime(), lastTrackLong);
	                	
	                	// Splits the value as seconds into days, hours and minutes and drops the
	                	// remaining seconds: 93784 gives 93784/86400 = 1 day, 93784/3600 = 26 % 24
	                	// = 2 hours, 1563 % 60 = 3 minutes.
	                	widgetViews.setTextViewText(R.id.widget_textview,getResources().getString(R.string.widget_time1) + " " + diffSecondsLong / 60L / 60L / 24L + " " + getResources().getString(R.string.widget_time2) + " " + diffSecondsLong / 60L / 60L % 24L + " " + getResources().getString(R.string.widget_time3) + " " + diffSecondsLong / 60L % 60L + " " + getResources().getString(R.string.widget_time4));
	                	
	                	Log.e("ValneRia", "Timer:" + new java.sql.Date(millis) + " " + new java.sql.Time(millis));	    			
	    				
	                	Long diffAlert = DateUtils.secondsBetween(nowDateLong.getTime(), lastAlertLong);
	                	
	                	// Both gaps are compared in whole hours. With alertHour 24, 25 hours since
	                	// the last track and 30 since the last alert, a reminder fires;
	                	// keyLastAlert then becomes now, so the next reminder waits another 24
	                	// hours.
	                	if(prefs.getBoolean("keyNotify", false) && (diffSecondsLong / 60L / 60L >= alertHour && diffAlert / 60L / 60L >= alertHour)) {	                		
	                		SharedPreferences.Editor editor = prefs.edit();
		    				editor.putLong("keyLastAlert", millis);
		    				// commit writes synchronously, so the new alert time is stored before
		    				// the next alarm run reads it.
		    				editor.commit();		    	    	        
			    	    	final Runnable runnable = new Runnable() {
						          @Override
						          public void run() {
						        	  showReminder();
						          }
						    };
						    new Thread(runnable).start();
			    		    Log.e("ValneRia", "Timer Alert:" + new java.sql.Date(millis) + " " + new java.sql.Time(millis));
	                	}
	            	    // Runs only if no exception occurred earlier in the block.
	            	    appWidgetManager.updateAppWidget(widgetComponent, widgetViews);	            	    
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	                } 
	                // Placed outside the try so it runs even after a failure; stopSelf with this
	                // id stops the service only if no newer start has arrived.
	                stopSelf(startId);
	            }
	        }.start();
	    }
	     
	    @Override
	    public IBinder onBind(Intent intent) {
	        // Returning null means clients cannot bind; the service is only ever started.
	        return null;
	    }
	}	
}
