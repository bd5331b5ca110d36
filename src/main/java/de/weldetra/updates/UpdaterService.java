/*
 * Runs a background check that asks an update server whether new firmware exists for this device,
 * and posts a notification when it does. onStart reads device properties through
 * getBuildParamsforService, which fills productModel, versionNumber, language and the
 * istOdysGeraet and checkautomaticly flags; the single MyThread is started only when the device
 * qualifies. The thread loops while isRunning. On Wi-Fi, and at most once per
 * automaticUpdateIntervall after the time kept in the OTA_PREFS preferences, it calls readWebPage
 * and parses the JSON reply. State is shared with Updates through its static fields: serverUrl,
 * automaticUpdate, updaterServicerunning and newUpdateAvailable.
 */
package de.weldetra.updates;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class UpdaterService extends Service {

	
	private MyThread mythread;
	private String TAG = "UpdaterService";
	/**
	 * Loop condition of MyThread.run and guard against starting mythread twice. It is cleared by
	 * onDestroy or when the thread is interrupted.
	 */
	public boolean isRunning = false;
	public boolean istOdysGeraet = false;
	public boolean checkautomaticly = true; 
	private String serverUrl = Updates.serverUrl;
	public String productModel = "unknown";
	public String versionNumber = "unknown";
	public String appVersionName = "unknown";
	public String productDisplayName = "unknown";
	public String androidVersion = "unknown";
	/**
	 * Time of the last server check whose reply parsed. It is loaded in onCreate and written back
	 * by savelastautomaticcheckforUpdate.
	 */
	public Date lastautomaticcheckforUpdate;
	public String language = "de";
	public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate UpdaterService"); 
		lastautomaticcheckforUpdate = getlastautomaticcheckforUpdate();
		// The thread is only created here. onStart starts it, and only once, because isRunning
		// stays true while the thread runs.
		mythread = new MyThread(); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (isRunning){ 
			// Interrupting wakes the thread out of Thread.sleep; the resulting
			// InterruptedException clears isRunning and ends the loop.
			mythread.interrupt();
			isRunning = false;
			Updates.updaterServicerunning=false;
		} 
	}
	
	public Date getlastautomaticcheckforUpdate() {
		  SharedPreferences prefs = getSharedPreferences("OTA_PREFS", Context.MODE_PRIVATE);
		  // A missing key defaults to 0, the epoch, so the first due test in MyThread passes at
		  // once.
		  return new Date(prefs.getLong("lastautomaticcheckforUpdate", 0));
	}
	
	public void savelastautomaticcheckforUpdate() {
		  SharedPreferences prefs = getSharedPreferences("OTA_PREFS", Context.MODE_PRIVATE);
		  SharedPreferences.Editor e = prefs.edit();
		  e.putLong("lastautomaticcheckforUpdate",lastautomaticcheckforUpdate.getTime());
		  // apply writes in the background, so the update thread does not block on disk.
		  e.apply(); 
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart"); 
		// Properties must be read before the test below, because this call sets istOdysGeraet and
		// checkautomaticly.
		getBuildParamsforService(); 
		if (!isRunning&istOdysGeraet&checkautomaticly) { 
			isRunning = true;
			mythread.start(); 
			Updates.updaterServicerunning = true; 
		}
	}
	

	/**
	 * Builds a GET query from language, productModel and versionNumber, sends the app and Android
	 * versions as headers, and returns the body. Any failure yields an empty string, which the
	 * caller's JSON parse then rejects. Failures include the 10-second connect timeout and a
	 * status of 300 or above, which BasicResponseHandler turns into an exception.
	 */
	public String readWebPage() {
	    
		 int timeoutConnection = 10000;
		 BasicHttpParams httpParameters = new BasicHttpParams();
		 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		 HttpClient httpclient = new DefaultHttpClient(httpParameters); 
		 HttpGet httpget = new HttpGet(this.serverUrl+"?action=checkautomaticly&lan="+language+"&product=" + this.productModel + "&version=" + this.versionNumber);
	     httpget.setHeader("User-Agent", "OTA App V" +this.appVersionName);
	     httpget.setHeader("Android-Version", this.androidVersion);  
	     ResponseHandler<String> responseHandler = new BasicResponseHandler();
	     String response = ""; 
	     try {
			response = httpclient.execute(httpget, responseHandler);
			if (!response.equalsIgnoreCase("")) Log.d(TAG, "Got Response:" + response);
	     } catch (Exception e) {
			e.printStackTrace();
		 }
		return response;
	    
	}
	
	/**
	 * Picks the odys or ro property prefix depending on whether the odys model property is
	 * non-empty, then strips spaces and a V from the values. For example, "V 1.2.3" becomes
	 * "1.2.3" and an empty version becomes "0.0.0". istOdysGeraet is set from the ota host, from a
	 * list of model name fragments, or from two exact names that are also renamed.
	 */
	public void getBuildParamsforService() { 
		// Auslesen der Systemeigenschaften mit Hilfe der Reflection
		// zum Beispiel: Product Model
		String productpre = "";
		if (this.getSystemProperty("odys.product.model").length() > 0) {
			productpre = "odys";
		} else { 
			productpre = "ro";
		}
		productModel = this.getSystemProperty(productpre+".product.model");
		productModel = productModel.replace(" ", "");
		versionNumber = this.getSystemProperty(productpre+".product.version");
		versionNumber = versionNumber.replace("V", "");
		versionNumber = versionNumber.replace(" ", "");
		if (versionNumber.equals(""))
			versionNumber = "0.0.0";
		String hostname = this.getSystemProperty(productpre+".product.ota.host");
		// ist das ein ODYS ? (gib verschiedene Indikatoren
		if (hostname.contains("vendor-net.example") || hostname.contains("vendor.example")) {
			// Hit:
			this.istOdysGeraet = true;
		} else if (productModel.toUpperCase().contains("ADM8")
				|| productModel.toUpperCase().contains("NOON")
				|| productModel.toUpperCase().contains("AEON")
				|| productModel.toUpperCase().contains("GENIO")
				|| productModel.toUpperCase().contains("SELECT")
				|| productModel.toUpperCase().contains("UNO_X8")
				|| productModel.toUpperCase().contains("XELIO")) {
			// Hit:
			this.istOdysGeraet = true;
		} else if (productModel.equals("GT-N7000")) {
			// Hit:
			this.istOdysGeraet = true;
			productModel = "Genio";
			versionNumber = "1.0.0";
		} else if (productModel.equals("Nexus7")) {
			// Hit:
			this.istOdysGeraet = true;
			productModel = "GT-N7000";
			versionNumber = "1.0.0";
		} else {
			this.istOdysGeraet = false;
		}
		// das es keine produktmodell ist, hier noch eine sonderbehandlung
		if (productModel.equals("ODYS-NOON")) {
			productModel = "NOON";
		} else if (productModel.equals("NOON")) {
			if (getSystemProperty("ro.build.product").equals("ODYS")) {
				productModel = "NOON";
			} else if (getSystemProperty("ro.build.product").equals("rk30sdk") ) {
				productModel = "NOON970";
			} else {
				this.istOdysGeraet = false;
			}
		} else if (productModel.equals("ADM816KC")) {
			if (getSystemProperty("ro.build.product").equals("XADM816KC")||getSystemProperty("ro.build.product").equals("ADM816KC_BT")) {
				productModel = "XADM816KC";
			}
		} else if (productModel.equals("Xelio 10 Pro")) {
			productModel = "Xelio10Pro";
		} else if (productModel.equals("Xelio 7 pro")) {
			productModel = "XELIO7PRO";
		}
		// Entferne leerzeichen aus Produktmodell damit es ein String ist
		productModel = productModel.replace(" ", "");
		androidVersion = getSystemProperty("ro.build.version.release");
		this.language=getSystemLanguage();
		try {
			// If the package lookup fails, appVersionName keeps its previous value, and the
			// User-Agent header shows that value.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		//Sonderbehandlung
		if (productModel.equals("unknown"))
		{
			// Stops both the thread start in onStart and the checks in run when the model property
			// read back as "unknown".
			checkautomaticly = false;
		}
	}
	/**
	 * Calls the static android.os.SystemProperties.get(String) by reflection, which is why the
	 * receiver is null. A failed class or method lookup makes the helpers return null. An
	 * exception thrown by get itself is rethrown wrapped in a RuntimeException.
	 */
	private String getSystemProperty(String propName) { 
		return tryInvoke(tryGetMethod(tryClassForName("android.os.SystemProperties"), "get", String.class),null, propName);
	}
	private Class<?> tryClassForName(String name) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException ignored) {
			}
			return null;
	}
	private Method tryGetMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
			try {
				return clazz.getDeclaredMethod(name, parameterTypes);
			} catch (Exception ignored) {
			}
			return null;
	}
	private <T> T tryInvoke(Method method, Object klass, Object... args) {
				try {
					
					@SuppressWarnings("unchecked")
					T ret = (T) method.invoke(klass, args);
					return ret;
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);	
				} catch (Exception ignored) {
					
				}
				return null;
	}
	
	 public String getSystemLanguage() {
		 // Language code of the current configuration, sent as the lan query parameter.
		 return getResources().getConfiguration().locale.getLanguage(); 
	 }

	 class MyThread extends Thread {
			  
	      static final String ACTION = "NotifyServiceAction";
	      private static final int MY_NOTIFICATION_ID=1;
	      Notification myNotification;
	      NotificationManager notificationManager;
	      
	      
	      /**
	       * Each pass waits startDelay, may check, then sleeps automaticUpdatetryIntervall, which
	       * is 95,040,000 ms or 26.4 hours. If the thread starts just after a check, passes near
	       * hour 26.4 and 52.8 fall short of the 72-hour automaticUpdateIntervall. The pass near
	       * hour 79.2 queries the server.
	       */
	      static final long startDelay = 2 * 1000;
	      static final long minute = 60 * 1000;
	      static final long stunde = 60 * 60 * 1000;
	      static final long tag = 24 * 60 * 60 * 1000;
	      static final long woche = 7 * 24 * 60 * 60 * 1000;
	      // Update automaticly every 3 days
	      static final long automaticUpdateIntervall = 3 * tag;
	      // try again after 110 percent of a day
	      static final long automaticUpdatetryIntervall =  tag * 11 / 10;   
	      
	      
	      
	      @Override
	      public void run() {
	          while(isRunning) {
	              Log.d(TAG,"Running");
	              try {
	              	Log.d(TAG, "Starte automatic Update Service, warte " + String.valueOf(automaticUpdatetryIntervall)
	          				+ " Sekunden");
	          		
	          		Thread.sleep(startDelay);
	          		// Wenn hinweis an anwender ob er nach updates suchen", dann suche.
	          		if (Updates.automaticUpdate&&istOdysGeraet&&checkautomaticly) {
	          			Log.d(TAG, "automatic Update - Prüfe WLAN Verbindung");
	          			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	          			NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	          			Log.d("UpdaterService","Die letzte automatische Aktualisierung erfolgte zum Zeitpunkt " + 
	          					simpleDateFormat.format(lastautomaticcheckforUpdate));
	          			Date jetzt=new Date();
	          			// Only Wi-Fi counts. Without it the pass is skipped, and the next try
	          			// comes after the long sleep.
	          			if (wifi.isConnected()) {
	          				Log.d(TAG, "WLAN Verbindung vorhanden!");
	          				// Updaterservice nur alle 3 Tage checken lassen !
	          				// rechne nun in ms die Zeitdifferenz aus 
	          				if (jetzt.getTime() - lastautomaticcheckforUpdate.getTime() >= automaticUpdateIntervall) {
	          					String responseText = readWebPage();
	          					String Status = "0";
	          					String AusgabeText = null;
	          					try {
	          						// An empty reply, or one lacking Status or Nachricht, throws
	          						// here. The timestamp is then not saved, so the server is
	          						// asked again on the next pass.
	          						JSONObject obj = new JSONObject(responseText);
	          						Status = obj.getString("Status");
	          						AusgabeText = obj.getString("Nachricht");
	          						AusgabeText = AusgabeText.replace("&uuml;", "ü");
	          						// update lastautomaticcheckforUpdate;
	          						lastautomaticcheckforUpdate = jetzt;
	          						savelastautomaticcheckforUpdate();
	          					} catch (Exception e) {
	          						Log.d("UpdaterService",	"Fehler beim Parsen");
	          						e.printStackTrace();
	          					}

	          					// Only status "1" notifies and sets Updates.newUpdateAvailable;
	          					// the default "0" also covers parse failures.
	          					if (Status.equals("1")) {
	          						Log.d(TAG, AusgabeText);
	          						showNotification(AusgabeText, false, 0);
	          						Updates.newUpdateAvailable = true;
	          					}
	          				}
	          				
	          			} else {
	          				Log.d(TAG, "Keine WLAN Verbindung!");

	          			}
	          			
	          		}
	          		Thread.sleep(automaticUpdatetryIntervall);
	          	} catch (InterruptedException e) {
	          		isRunning = false;
	          		e.printStackTrace();
	          			}
	              
	          }
	         
	      }
	   /**
	    * Posts a notification that opens Updates when tapped. With isProgress false it
	    * auto-cancels and is not ongoing. progress serves as the notification id, so calls with
	    * the same value replace each other; run always passes 0.
	    */
	   public void showNotification(String msg, boolean isProgress, int progress) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 

			Notification notification = new Notification(R.drawable.ic_launcher, msg, System.currentTimeMillis());
			if (isProgress) {
				notification.flags = Notification.FLAG_ONGOING_EVENT;
			} else {
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(
							getApplicationContext(), Updates.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification.Builder builder = new Notification.Builder(
					getApplicationContext());
			builder.setAutoCancel(!isProgress);
			builder.setTicker(getText(R.string.swupdate));
			builder.setContentTitle(getText(R.string.swupdate));
			builder.setContentText(msg);
			builder.setSmallIcon(R.drawable.ic_launcher);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(isProgress);
			Notification builtNotification = builder.build();
			notificationManager.notify(progress, builtNotification);
		}
	 }
	
}
