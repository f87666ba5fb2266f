/*
 * Keeps a home-screen widget showing the current Wi-Fi state and makes sure the app's background
 * service is running and bound. Every broadcast goes through refresh, which starts the service if
 * it is not running, binds to it once per process and then redraws the widget. A redraw first
 * sends a full update carrying only the tap-to-open intent, then a partial update with the status
 * text and colour. Errors at any step end as red text in the widget or only in the log, so one
 * failure never stops later broadcasts.
 */
package com.bribetor.bestwifi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;

import com.bribetor.misc.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BestWifiWidgetProvider extends AppWidgetProvider {

	/**
	 * Colours for the widget text: yellow for Wi-Fi off or a connection still in progress, green
	 * for a completed connection with a usable SSID.
	 */
	public static final int YELLOW = Color.rgb(244, 232, 66);
	public static final int GREEN = Color.rgb(66, 244, 125);

	/**
	 * Set by the connection callbacks below; stays null until the service has connected and again
	 * after it disconnects.
	 */
	private IBackgroundService backgroundService;

	/**
	 * Never set back to null, so after the first bind attempt, even one that returned false, later
	 * refreshes skip binding.
	 */
	private static BackgroundServiceConnection connection;

	@Override
	public void onEnabled(Context context) {
		Log.i("BestWiFi", "onEnabled called: " + getClass().getSimpleName());
		refresh(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.i("BestWiFi", "onUpdate called: " + getClass().getSimpleName());
		refresh(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("BestWiFi", "onReceive called");
		// Every broadcast delivered to this receiver triggers a refresh, whatever its action.
		refresh(context);
	}

	/**
	 * All three callbacks end up here. The service is started only when it is not already running,
	 * then bound, then the widget is redrawn unless the start failed, so that its message stays.
	 * Any exception shows its message in red.
	 */
	private void refresh(Context context) {
		try {
			// Starts true so an already running service counts as started and the widget is
			// redrawn.
			boolean started = true;
			if (!Constants.isServiceRunning(context)) {
				started = startService(context);
			}
			bindToService(context);
			if (started) {
				updateWidget(context);
			}
		} catch (Exception ex) {
			Log.e("BestWiFi", "Error refreshing widget", ex);
			setWidgetText(context, ex.getMessage(), Color.RED);
		}
	}

	/**
	 * A provider instance lives for one broadcast, so the one connection of the process is kept
	 * in a static field and bound on the first call only. Binding goes through the application
	 * context, because a BroadcastReceiver context is not allowed to bind to a service. Failure
	 * is only logged, so the widget is still redrawn.
	 */
	private void bindToService(Context context) {
		try {
			if (connection != null) {
				return;
			}
			connection = new BackgroundServiceConnection();
			Intent intent = new Intent();
			intent.setClassName(context, BackgroundService.class.getName());
			if (context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				Log.i("BestWiFi", "Connected to service: " + getClass().getSimpleName());
			} else {
				Log.w("BestWiFi", "Error connecting to service: " + getClass().getSimpleName());
			}
		} catch (Exception ex) {
			Log.e("BestWiFi", "Error binding to service", ex);
		}
	}

	private boolean startService(Context context) {
		try {
			Log.i("BestWiFi", "Attempting to start service");
			// Returns null when no matching service exists; a thrown exception falls to the catch
			// below instead.
			ComponentName componentName = context.startService(new Intent(context, BackgroundService.class));
			if (componentName != null) {
				Log.i("BestWiFi", "Service started");
			} else {
				Log.w("BestWiFi", "Failed to start service");
				setWidgetText(context, "Failed to start service at " + getCurrentTime(), Color.RED);
			}
			return componentName != null;
		} catch (Exception ex) {
			Log.e("BestWiFi", "Error starting service", ex);
			setWidgetText(context, ex.getMessage(), Color.RED);
			return false;
		}
	}

	private static String getCurrentTime() {
		// Local 24-hour time, for example "14:05:09".
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/**
	 * Order matters: the full update in registerForOnClick rebuilds the views from the layout, so
	 * text set before it would be lost, and showWifiDetails then lays its text on top.
	 */
	public static void updateWidget(Context context) {
		Log.i("BestWiFi", "Widget provider is updating widget");
		try {
			registerForOnClick(context);
			showWifiDetails(context);
		} catch (Exception ex) {
			Log.e("BestWiFi", "Error updating widget", ex);
		}
	}

	private static void registerForOnClick(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.setData(Uri.parse(BestWifiWidgetProvider.class.getName()));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setOnClickPendingIntent(R.id.widget_textview1, pendingIntent);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName componentName = new ComponentName(context, BestWifiWidgetProvider.class);
		// A full update, applied to every placed instance of this provider, so any earlier text
		// reverts to the layout's default.
		appWidgetManager.updateAppWidget(componentName, views);
	}

	protected static void showWifiDetails(Context context) {
		String wifiDetails = null;
		// Red unless one of the branches below picks another colour, so the null-info case, the
		// "0x" case and any exception all show red.
		int color = Color.RED;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled()) {
				WifiInfo currentWifi = wifiManager.getConnectionInfo();
				if ((currentWifi == null) || (currentWifi.getSSID() == null)) {
					wifiDetails = "None";
				} else {
					Log.i("BestWiFi", "Widget provider: currentWifi=" + currentWifi);
					// Any state other than COMPLETED is shown by its enum name in yellow, for
					// example "SCANNING".
					if (currentWifi.getSupplicantState() == SupplicantState.COMPLETED) {
						wifiDetails = Utils.cleanSSID(currentWifi.getSSID());
						if ("0x".equalsIgnoreCase(wifiDetails)) {
							wifiDetails = "Unknown";
						} else if (!"<unknown ssid>".equalsIgnoreCase(wifiDetails)) {
							color = GREEN;
						}
					} else {
						wifiDetails = currentWifi.getSupplicantState().toString();
						color = YELLOW;
					}
				}
			} else {
				wifiDetails = "WiFi off";
				color = YELLOW;
			}
		} catch (Exception ex) {
			// The exception message replaces the text, still in red.
			wifiDetails = ex.getMessage();
		}

		String textToSet = wifiDetails;
		if (PreferencesUtils.loadPreference(context, Constants.WIDGET_SHOW_REFRESH_TIME, Constants.DEFAULT_WIDGET_SHOW_REFRESH_TIME)) {
			// With the preference on, the text becomes for example "14:05:09 HomeNet".
			textToSet = getCurrentTime() + " " + wifiDetails;
		}
		setWidgetText(context, textToSet, color);
	}

	/**
	 * A partial update, so the text joins the click intent that registerForOnClick sent.
	 */
	private static void setWidgetText(Context context, String text, int color) {
		Log.i("BestWiFi", "Setting widget text to '" + text + "'");
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		ComponentName componentName = new ComponentName(context, BestWifiWidgetProvider.class);
		views.setTextViewText(R.id.widget_textview1, text);
		views.setTextColor(R.id.widget_textview1, color);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), views);
	}

	/**
	 * An inner class, so it writes backgroundService on the provider instance that created it.
	 */
	class BackgroundServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			backgroundService = IBackgroundService.Stub.asInterface(service);
			Log.i("BestWiFi", "onServiceConnected() connected");
			try {
				// A single call on connect; a RemoteException is only logged and the binder is
				// kept.
				backgroundService.doNothing();
			} catch (RemoteException re) {
				Log.e("BestWiFi", "Error invoking method on service", re);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			backgroundService = null;
			Log.i("BestWiFi", "onServiceDisconnected() disconnected");
		}
	}

}
