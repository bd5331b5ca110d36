/*
 * Checks a remote server for firmware packages for this device, downloads the package, checks its
 * MD5 and hands it to recovery mode by writing a recovery command and rebooting. onCreate reads
 * system properties through getBuildParams and builds a five-row list; row 0 calls checkforUpdate,
 * whose CheckforUpdateTask parses the JSON reply into static directory, URL, hash and wipe fields
 * that the later steps read. Confirming the update dialog starts downloadFilewithDownloadManager,
 * where a polling thread drives the progress bar and a completion receiver verifies the hash and
 * then copies the file or runs UnzipTask. Every route ends in rebootinRecoveryMode, whose install
 * dialog checks the battery state kept by batteryInfoReceiver before rebootwithRecoverymode runs.
 * A separate params request, started from onPrepareOptionsMenu, decides which local-install menu
 * items are visible.
 */
package de.weldetra.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Updates extends Activity {

	/**
	 * Read only when the about text for the info menu item is built.
	 */
	public static String lastVersionDate = "08.10.2018";
	// Activity
	private Context activityContext;

	// Debug switch
	boolean debug = false;

	// Power Manager
	public static PowerManager powerManager;
	/**
	 * Acquired in downloadFilewithDownloadManager and released by a download cancel, by the
	 * completion receiver, at the end of UnzipTask or by stopWakeLock after 15 minutes;
	 * sleepModedeactivated records whether it is currently held, so each of those paths releases
	 * it at most once.
	 */
	public static PowerManager.WakeLock wakeLock;

	// Log Message
	public static Boolean showDebugMessages = false;

	// Google Analytics
	public static Boolean useGoogleAnalytics = true;
	public Tracker tracker;
	public HashMap<String, String> hitParameters;

	// Show Dialog message if a new App Version is available
	public static Boolean showDialogifnewAppVersionisavailable = true;

	// Debug Mode Password
	public static String debugPassword = "DEBUG_PASSWORD";

	// Updates
	private final static int DIALOG_ALERT = 10;
	public final static int progress_bar_type = 0;

	// Battery Info
	public static int batteryChargingLevel = -1;
	/**
	 * Threshold for recoveryRebootisallowed: a battery level at or above this value permits the
	 * recovery reboot even when the device is not plugged in.
	 */
	public static int minBatteryChargingLevelinPercent = 40;
	/**
	 * Stays -1 until the first battery broadcast arrives; batteryInfoReceiver then stores the
	 * "plugged" extra, which is 0 when the extra is absent.
	 */
	public static int devicesispluggedStatus = -1;

	// onPrepareOptionsMenu
	public static int noofonprepareOptionsMenu = 0;

	// sleepmode
	public static Boolean disableSleepmodewhileDownloadingFile = true;

	// Progressbar handling
	public static Boolean showDialogwhilegettingProductParamsfromServer = false;

	// Product Params
	public static Boolean iscurrentlygettingProductparamsfromServer = false;

	// LocalUpdate
	public static Boolean islocalUpdate = false;
	/**
	 * Set by the menu handlers before FileBrowser is opened; onActivityResult uses it to choose
	 * which directory pair rewrites the selected path.
	 */
	public static Boolean islocalUpdatemodefromSDCard = false; // if true it
																// means that an
																// update package
																// was selected
																// from external
																// SDCard,
																// otherwise the
																// package was
																// selected from
																// internal
																// sdcard

	// Query string productModel
	public static String queryproductModel = "unknown";
	/**
	 * Filled by getBuildParams before the "0.0.0" fallback is applied to versionNumber, so it can
	 * be empty when the version property is missing; it is sent as the version query parameter.
	 */
	public static String queryversionNumber = "unknown";
	public static String androidVersion = "";
	/**
	 * Set by getBuildParams from the first character of the release string; when true, the
	 * external card directory is found by scanning /storage instead of using the fixed mount path.
	 */
	public static boolean androidVersionisGreaterOrEqual6 = false;

	// Server params
	public static String serialnum = null;
	public static String port = "2302";
	/**
	 * serverUrl is concatenated once, when the class is initialised, so later assignments to port
	 * or serverName do not change the URL that the request tasks use.
	 */
	public static String serverName = "http://ota.example:" + port;

	/**
	 * Both request tasks append an action, the language, the product and the version as query
	 * parameters to this base.
	 */
	public static String serverUrl = serverName + "/OtaApp";

	/**
	 * Set before every FileBrowser launch and after a params reply, depending on whether the
	 * external or the internal card was chosen.
	 */
	public static String pathtostartforFileBrowser = "/mnt/sdcard";
	public static String cacheDir = "/cache";

	private static String targetDirectoryforUpdatePackage = "";

	/**
	 * Reset to false whenever the install dialog opens, toggled by that dialog's checkbox
	 * listener, and read when the dialog's buttons call rebootwithRecoverymode as the
	 * eraseuserdata argument.
	 */
	private static Boolean benutzerdatensollengeloeschtwerden = false; // "true"
																		// if
																		// user
																		// selected
																		// to
																		// delete
																		// userdata

	// Auto-Update
	public static Boolean automaticUpdate = true;

	// Updater Service
	public static Boolean updaterServicerunning = false;
	/**
	 * Cleared each time the user confirms a download, so that downloadFilewithDownloadManager
	 * registers a fresh completion receiver in place of the previous one.
	 */
	public static Boolean broadcastreceiverregistered = false;

	/**
	 * True while wakeLock is held; each release path checks it first and clears it afterwards.
	 */
	public static Boolean sleepModedeactivated = false;

	// App Version
	public static String appVersionName = "";

	// Product Name
	public static String productDisplayName = "";

	// load the shared preferences
	private SharedPreferences pref;

	/**
	 * The order of the rows added in onCreate fixes the positions 0 to 4 that the click listener
	 * switches on.
	 */
	ArrayList<RowDetails> details;

	// Options Menu
	public Menu optionsMenu;

	/**
	 * Both items are looked up by index 1 and 2 in the inflated menu, so their order in the menu
	 * resource matters.
	 */
	private MenuItem updatefromSdcardMenuItem;
	private MenuItem updatefromExternalSdcardMenuItem;

	// new Update ?
	public static Boolean newUpdateAvailable = false;
	public static Boolean recoveryImagevorhanden = false;
	public static Boolean updatefileforrebootdownloaded = false;
	/**
	 * The completion receiver handles a finished download only while this is false.
	 */
	public static Boolean downloadsfinished = false;

	/**
	 * URL of the last package offered; the completion receiver and the wake-lock check compare its
	 * last 11 characters with "package.zip", so the URL must be at least 11 characters long.
	 */
	public static String globFileUrl = null;

	// language
	public static String language = "de";
	/**
	 * Used by logMessage; the pattern gives day.month.year, a comma and a 24-hour time, followed
	 * by a trailing space that separates it from the message.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss ");

	// wipe data, wipe cache
	public static byte updateMethod = 5; // 0: default, 1: automatic local,
											// 2: automatic local w/ reboot,
											// 3: SD-update w reboot or 4:
											// automatic download w/ reboot
	public static byte localUpdate = 0; // 0: default, 1: local, 2: SDCard, 3:
										// both
	public static boolean allowWipeData = false;
	/**
	 * Set from the reply's "WipeCache" key, true only for the string "1", and passed on as the
	 * erasecache argument.
	 */
	public static boolean wipeCache = false;

	// download area
	public static boolean downloadActive = false;
	/**
	 * Reset at the start of every download, so the completion receiver shows the install prompt
	 * for a downloaded app only once per download.
	 */
	public static boolean appInstallDialogHasBeenShown = false;

	/**
	 * Each pair holds the path the app writes to and the path recovery sees for the same storage;
	 * the recovery_* values only build the package path written into the recovery command.
	 */
	public static String sdcarddir = "/cache";
	public static String recovery_sdcarddir = "/cache";
	public static String internal_sdcarddir = "/mnt/sdcard";
	public static String recovery_internal_sdcarddir = "/mnt/sdcard";
	public static String external_sdcarddir = "/mnt/external_sd";
	public static String recovery_external_sdcarddir = "/mnt/external_sd";

	/**
	 * Compared by appOnServerIsNewer when the update method is 6; both values are reset on every
	 * check reply.
	 */
	public static String customAppName = "";
	public static String customAppVersion = "0";

	// Downloadmanager
	private DownloadManager manager;
	/**
	 * Written on the UI thread by cancelDownloadorUnzip and read by the polling thread; volatile
	 * makes the cleared flag visible to the loop so it stops.
	 */
	private volatile boolean downloading;
	private BroadcastReceiver downloadReceiver;
	/**
	 * Returned by enqueue; both the polling thread and the completion receiver query by this id,
	 * so a newer download replaces the one they follow.
	 */
	public long downloadId = 0;
	/**
	 * Raw "FileSize" string from the reply; only used to build the size line of the update
	 * message.
	 */
	private String fileSize = null;
	/**
	 * Expected digest from the reply; compared case-sensitively with the lower-case hex string
	 * from ermittleMD5WerteinerDatei.
	 */
	private String md5Hash = null;
	/**
	 * "update.img" or "update.zip" by the reply URL's suffix; downloadFilewithDownloadManager
	 * replaces it with the URL's last path segment for other extensions.
	 */
	public String fileNameUpdatepackage = "update.zip";
	/**
	 * The names for methods 3 and 5 are replaced by the name of the .zip found inside an unzipped
	 * package.zip.
	 */
	private String fileNameUpdatepackagefuermethodedrei = "";
	private String fileNameUpdatepackagefuermethodevier = "odys_update.zip";
	private String fileNameUpdatepackagefuermethodefuenf = "odys_update.zip";
	public String sdcardDir = "";
	private String otaPackageContentDescription = "";
	private boolean sdcardAvailable = false;
	/**
	 * Used as the total in the first "0 of N MB" progress text before any real sizes arrive.
	 */
	int sizeOfFileMB = 0;

	// Unzip
	public UnzipTask unzipTask;

	// ProgressBar
	private ProgressDialog myProgressDialog = null;
	private ProgressBar progressBar = null;
	private TextView updateStateTextview = null;
	private TextView progressinPercentTextview = null;
	private TextView progressxofyTextview = null;
	private TextView progressDownloadStateTextview = null;
	private TextView logTextview = null;
	/**
	 * Holds the progress widgets; it is visible only while a download or unzip is under way.
	 */
	private LinearLayout downloadarea = null;
	/**
	 * Its tag, "Download" or "Unzip", picks what cancelDownloadorUnzip cancels.
	 */
	private Button cancelButton = null;

	// debug message
	private EditText commandeditText = null;

	
	/**
	 * productModel, buildNumber and versionNumber are filled by getBuildParams from system
	 * properties.
	 */
	private String productModel = "";
	private String buildNumber = "";
	private String versionNumber = "";
	public String trackingId = "UA-XXXXXXXX-X"; 
	/**
	 * Counts taps on the device info row; together with numberofclicksonAboutApp it opens the
	 * prompt that enables the debug log and command field.
	 */
	public int numberofclicksonDeviceInfo = 0;
	public int numberofclicksonAboutApp = 0;


	private static final String TAG = "UpdaterService";
	/**
	 * Set by getBuildParams from the host property or the model name; onCreate starts
	 * UpdaterService only when it is true, and getProductParamsfromServer only sends its request
	 * when it is true.
	 */
	private Boolean istOdysGeraet = false;

	/**
	 * getBuildParams runs before the rows are built because the about row shows productModel and
	 * versionNumber, and before the service check at the end, which needs istOdysGeraet and
	 * queryproductModel.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		activityContext = this;
		// With the counter back at 0, the first onPrepareOptionsMenu after creation does not fetch
		// product params and every later one does.
		noofonprepareOptionsMenu = 0;

		// Fixing the orientation to the one the activity starts in means that rotating the device
		// does not recreate the activity.
		if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.activity_main);

		language = getSystemLanguage();
		getBuildParams();

		// load the shared preferences
		pref = getSharedPreferences("OTA_PREFS", Context.MODE_PRIVATE);
		// The static field mirrors the stored preference, which defaults to true when nothing is
		// stored yet.
		automaticUpdate = pref.getBoolean("automaticUpdate", true);
		Log.d(TAG, "downloadActive: " + downloadActive);
		Log.d(TAG, "automaticUpdate: " + automaticUpdate.toString());
		Log.d(TAG, "Sprache: " + Locale.getDefault().getCountry().toLowerCase());
		Log.d(TAG, "Orientation: " + this.getResources().getConfiguration().orientation);

		msgList = (ListView) findViewById(R.id.listView1);
		details = new ArrayList<RowDetails>();

		RowDetails rd1 = new RowDetails();
		rd1.setUeber(getString(R.string.menu_aktualisieren));
		rd1.setDetail(getString(R.string.menu_aktualisierendetail));
		details.add(rd1);

		rd1 = new RowDetails();
		rd1.setUeber(getString(R.string.menu_automatischeaktualisierung));
		rd1.setDetail(getString(R.string.menu_automatischeaktualisierungdetail));
		rd1.setcheckboxChecked(automaticUpdate);
		rd1.setCheckboxVisible(true);
		details.add(rd1);

		rd1 = new RowDetails();
		rd1.setUeber(getString(R.string.menu_ueber));
		rd1.setDetail(getString(R.string.menu_ueber_modell) + ": "
				+ getProductDisplayNameforProductModel(productModel) + ", " + getString(R.string.menu_ueber_firmware)
				+ ": " + versionNumber);
		details.add(rd1);

		rd1 = new RowDetails();
		rd1.setUeber(getString(R.string.menu_hilfe));
		rd1.setDetail(getString(R.string.menu_hilfedetail));
		details.add(rd1);

		rd1 = new RowDetails();
		rd1.setUeber(getString(R.string.menu_about));
		rd1.setDetail(getString(R.string.menu_about_details));
		details.add(rd1);

		CustomAdapter adapter = new CustomAdapter(details, this);
		msgList.setAdapter(adapter);

		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				// A running download blocks a new check, so the shared download fields are not
				// overwritten while it is in progress.
				if (position == 0) {
					if (downloadActive)
						Toast.makeText(getApplicationContext(), getString(R.string.downloadnochaktiv), Toast.LENGTH_LONG)
								.show();
					else
						checkforUpdate();
				} else if (1 == position) {
					// Flipping the checkbox by hand is needed because the row click, not the
					// checkbox, receives the tap; commit writes the preference synchronously.
					CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

					SharedPreferences pref = getSharedPreferences("OTA_PREFS", Context.MODE_PRIVATE);

					if (checkBox.isChecked()) {
						checkBox.setChecked(false);
						Log.d(TAG, "unchecked");
						automaticUpdate = false;
						pref.edit().putBoolean("automaticUpdate", false).commit();
					} else {
						checkBox.setChecked(true);
						Log.d(TAG, "checked");
						automaticUpdate = true;
						pref.edit().putBoolean("automaticUpdate", true).commit();
					}

				} else if (2 == position) {
					
					// The first tap of a sequence clears the debug log and hides the command
					// field.
					if(numberofclicksonDeviceInfo==0){
						// clear debug log text
						logTextview = (TextView) findViewById(R.id.logMessagetextView);
						showDebugMessages = false;
						commandeditText.setVisibility(View.GONE);
						logTextview.setText("");
					}
					
					// Taps are counted up to 11; from the twelfth tap on, the prompt opens only
					// while numberofclicksonAboutApp is 1, that is after the info menu was opened
					// an odd number of times.
					if (numberofclicksonDeviceInfo <= 10) {
						numberofclicksonDeviceInfo++;
						showDebugMessages = false;
						commandeditText.setVisibility(View.GONE);
					} else {
						if (numberofclicksonAboutApp == 1) {

							final EditText input = new EditText(Updates.this);
							new AlertDialog.Builder(Updates.this).setMessage("Your name?").setView(input)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface di, int id) {
											// A match with debugPassword enables the log, marks
											// the device with istOdysGeraet, shows the command
											// field and starts the tap count again from zero.
											if ((input.getText().toString()).equals(debugPassword)) {
												showDebugMessages = true;
												istOdysGeraet = true;
												numberofclicksonDeviceInfo = 0;
												logMessage("Der Debugmodus wurde aktiviert.", true);

												commandeditText.setVisibility(View.VISIBLE);

												logEventforGA("device_action", "activate_debugmode", productModel);
											}
										}

									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface di, int id) {
										}
									}).show();
						}

					}
				} else if (3 == position) {
					startActivity(new Intent(getApplicationContext(), HelpPage.class));
				} else if (4 == position) {
					startActivity(new Intent(getApplicationContext(), LegalNotice.class));
				}
			}

		});

		// Getting package information
		try {
			// If the package lookup fails, appVersionName keeps its previous value, which starts
			// as an empty string.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = pInfo.versionName;
		} catch (NameNotFoundException e) {
		}

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressinPercentTextview = (TextView) findViewById(R.id.TextView05);
		progressxofyTextview = (TextView) findViewById(R.id.TextView09);

		updateStateTextview = (TextView) findViewById(R.id.TextView06);
		progressDownloadStateTextview = (TextView) findViewById(R.id.TextView10);
		logTextview = (TextView) findViewById(R.id.logMessagetextView);
		commandeditText = (EditText) findViewById(R.id.commandeditText);
		// Only the Enter key-down event triggers a run; the entered text goes to Runtime.exec and
		// each line the process writes to standard output is appended to the debug log.
		commandeditText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "onKey View Id:" + v.getId() + ", keyCode:" + keyCode);
				if (keyCode != KeyEvent.KEYCODE_ENTER || event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				switch (v.getId()) {
				case R.id.commandeditText: {
					Log.d(TAG, "onKey View Id:" + v.getId() + ", keyCode:" + keyCode);
					String command = commandeditText.getText().toString();

					if (!(command.equals(""))) {

						logTextview.setText("");
						logMessage("Execute Command \"" + command + "\"", false);

						try {
							// Runtime.exec(String) splits the command at whitespace without
							// handling shell quoting, and the output is read on the UI thread
							// until the process closes its standard output.
							Process p = Runtime.getRuntime().exec(command);
							BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
							String line = "";
							while ((line = reader.readLine()) != null) {
								logMessage(line, false);
							}
							reader.close();
						} catch (IOException e) {

						}
					}

					// The field is cleared and the keyboard hidden even when the command was
					// empty.
					commandeditText.setText("");
					// Hide the keyboard after performing Action
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(commandeditText.getWindowToken(), 0);

					return true;
				}
				}
				return false;
			}
		});

		if (showDebugMessages)
			commandeditText.setVisibility(View.VISIBLE);
		else
			commandeditText.setVisibility(View.GONE);

		downloadarea = (LinearLayout) findViewById(R.id.downloadarea);
		cancelButton = (Button) findViewById(R.id.cancelButton);

		logMessage("onCreate", true);
		logMessage("Language: " + language, true);

		// The update service starts only when the model is known and automatic updates are
		// enabled.
		if (istOdysGeraet) {
			if (!queryproductModel.equals("unknown") && automaticUpdate) {
				Log.d(TAG, "UpdaterService started");
				logMessage("UpdaterService started", true);
				startService(new Intent(this, UpdaterService.class));
			}
		} else {
			showDialogwithTitleandMessageandokButton("Das Gerät ist auf dem aktuellen Stand (1).");
		}

		File sdcarddynamic = new File(sdcardDir);
		if (sdcarddynamic.exists() && sdcarddynamic.isDirectory())
			sdcardAvailable = true;

		logTextview.requestFocus();
	}

	/**
	 * Matched in onActivityResult, which only logs the returned document URI.
	 */
	private static final int REQUEST_CODE_CREATE_FILE = 43;

	/**
	 * Opens the system document creator with the given MIME type and suggested name; the result
	 * comes back in onActivityResult under REQUEST_CODE_CREATE_FILE.
	 */
	private void createFile(String mimeType, String fileName) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		// Filter to only show results that can be "opened", such as
		// a
		// file (as opposed to a list of contacts or timezones)
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		// Create a file with the requested MIME type.
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_TITLE, fileName);
		startActivityForResult(intent, REQUEST_CODE_CREATE_FILE);
	}

	/**
	 * For the "ARIA" model the package goes to RecoverySystem.installPackage and the erase flags
	 * are not used; for every other model a newline-separated recovery argument list is built and
	 * passed to bootCommand. Example: "/cache/update.zip" with no erase flags gives
	 * "--update_package=/cache/update.zip", then "--wipe_cache", then "--locale=de_DE".
	 */
	public void rebootwithRecoverymode(String updatePackageFile, Boolean eraseuserdata, Boolean erasecache,
			Boolean wipemedia) {

		// In debug mode the cache is not wiped on request, although a package path containing
		// "/cache" still adds the wipe below.
		if (showDebugMessages)
			erasecache = false;

		if (productModel.equals("ARIA")) {
			Log.d(TAG, "queryproductModel:" + queryproductModel);
			try {
				Log.d(TAG, "Executing recovery reboot on file " + updatePackageFile + " with Java method");
				logMessage("Executing recovery reboot with Java method", true);
				Log.d(TAG, "Executing recovery reboot on file " + updatePackageFile + " with Java method don");

				File otaFile = new File(updatePackageFile);
				RecoverySystem.installPackage(getApplicationContext(), otaFile);
				logMessage("Executing recovery reboot with Java method done", true);
			} catch (IOException e1) {
				Log.d(TAG, "Exception");
				e1.printStackTrace();
			}
		} else {
			try {
				String command = "--update_package=" + updatePackageFile;
				if (eraseuserdata)
					command = command + "\n" + "--wipe_data";

				// A package path containing "/cache" always adds the cache wipe, whatever
				// erasecache says.
				if (erasecache || updatePackageFile.contains("/cache"))
					command = command + "\n" + "--wipe_cache";

				if (wipemedia)
					command = command + "\n" + "--wipe_media";

				// Locale.toString gives language and country joined by an underscore, such as
				// "de_DE".
				String locale = Locale.getDefault().toString();

				command = command + "\n" + "--locale=" + locale;

				Log.d(TAG, "rebootwithRecoverymode: command: " + command);
				logMessage(command, true);
				bootCommand(getApplicationContext(), command);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Recreates /cache/recovery/command with the argument list and reboots into recovery.
	 * PowerManager.reboot does not return when the reboot succeeds, so the exception at the end is
	 * reached only when the reboot did not happen; callers catch it and only print the stack
	 * trace.
	 */
	private void bootCommand(Context context, String arg) throws IOException {
		File recoveryDir = new File("/cache/recovery");
		File commandFile = new File(recoveryDir, "command");
		File logFile = new File(recoveryDir, "log");

		recoveryDir.mkdirs();
		commandFile.delete();
		logFile.delete();

		FileWriter command = new FileWriter(commandFile);
		try {
			command.write(arg);
			// The trailing newline ends the last argument line in the command file.
			command.write("\n");
		} finally {
			command.close();
		}

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		pm.reboot("recovery");

		throw new IOException("Reboot failed (no permissions?)");
	}

	/**
	 * Requires a WLAN connection unless debug is set, then starts CheckforUpdateTask with a
	 * progress dialog and a 10-second watchdog that reports the server as unreachable if no usable
	 * answer has arrived.
	 */
	public void checkforUpdate() {
		
		istOdysGeraet=true;

		if (!istOdysGeraet) {
			showDialogwithTitleandMessageandokButton(getString(R.string.keinodysgeraet));
		} else {

			Boolean httprequestisstillrunning = false;
			if (!httprequestisstillrunning) {

				// Check NetworkConnection
				final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (!conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && !debug) {
					Toast.makeText(getApplicationContext(), getString(R.string.bittewlanaktivieren), Toast.LENGTH_SHORT)
							.show();
				} else {
					final CheckforUpdateTask checkforUpdateTask = new CheckforUpdateTask(getApplicationContext());
					Log.d(TAG, "request: action=checkmanually&product=" + queryproductModel + "&version="
							+ queryversionNumber);
					logMessage("Suche nach neuen Updates ...", true);

					if (debug) {

						queryproductModel = "MAVEN_X10_HD_LTE";
						queryversionNumber = "1.0.1";

					}

					// Values are appended without URL encoding, which is why getBuildParams strips
					// spaces from queryproductModel; an example query is
					// "?action=checkmanually&lan=de&product=MODEL&version=1.0.1".
					String requesturl = serverUrl + "?action=checkmanually&lan=" + language + "&product=" + queryproductModel
							+ "&version=" + queryversionNumber;
					checkforUpdateTask.execute(requesturl);

					// onPostExecute dismisses this dialog only for a non-null result, so a dialog
					// still showing after the task finished means the request failed.
					myProgressDialog = ProgressDialog.show(this, "",
							getString(R.string.dialog_updateswerdengesucht) + " ...", true);

					Handler h = new Handler();
					// After 10 seconds, a finished task whose dialog is still open gets the
					// unreachable message, and a task still running is cancelled and reported the
					// same way.
					h.postDelayed(new Runnable() {
						public void run() {
							if (checkforUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {

								Log.d(TAG, "AsyncTask FINISHED");
								if (myProgressDialog.isShowing()) {
									myProgressDialog.dismiss();
									showDialogwithTitleandMessageandokButton(
											getString(R.string.servernicherreichbar));
									logMessage("Das Gerät ist auf dem aktuellen Stand.", false);
								}
							}
							if (checkforUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
								checkforUpdateTask.cancel(true);
								Log.d(TAG, "Timeout");
								myProgressDialog.dismiss();
								showDialogwithTitleandMessageandokButton(getString(R.string.servernicherreichbar));
								logMessage("Das Gerät ist auf dem aktuellen Stand.", false);
							}
						}
					}, 10000);

					// Sends an analytics event with the queried product, the version and the app
					// version.
					logEventforGA("device_action", "update", queryproductModel + " " + queryversionNumber + " App" + appVersionName);

				}
			}
		}

	}

	/**
	 * Called from onPrepareOptionsMenu, so optionsMenu is already set. It hides both local-install
	 * items first, then asks the server for product params when istOdysGeraet is set and WLAN is
	 * up; a 10-second watchdog falls back to the default directories when no reply arrives.
	 */
	public void getProductParamsfromServer() {

		localUpdate = 0;
		
		updatefromSdcardMenuItem = optionsMenu.getItem(1);
		updatefromExternalSdcardMenuItem = optionsMenu.getItem(2);
		updatefromSdcardMenuItem.setVisible(true);
		updatefromExternalSdcardMenuItem.setVisible(true);

		// Since localUpdate was just set to 0, this branch always hides both items unless debug is
		// set.
		if (localUpdate==0&&!debug) {

			updatefromSdcardMenuItem.setVisible(false);
			updatefromExternalSdcardMenuItem.setVisible(false);

		} else {
			if (localUpdate == 1) {
				updatefromSdcardMenuItem.setVisible(true);
				updatefromExternalSdcardMenuItem.setVisible(false);
			} else if (localUpdate == 2) {
				updatefromSdcardMenuItem.setVisible(false);
				updatefromExternalSdcardMenuItem.setVisible(true);
			} else if (localUpdate == 3) {
				updatefromSdcardMenuItem.setVisible(true);
				updatefromExternalSdcardMenuItem.setVisible(true);
			}

		}

		// Überprüfe ob es sich um ein ODYS Gerät handelt
		if (!istOdysGeraet) {
			Log.d(TAG, "Kein ODYS Geraet");
		} else {

			// Check NetworkConnection
			final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && !debug) {
				Toast.makeText(getApplicationContext(), getString(R.string.bittewlanaktivieren), Toast.LENGTH_SHORT)
						.show();
			} else {
				final GetProductparamsTask getProductparamsTask = new GetProductparamsTask(getApplicationContext());
				String requesturl = serverUrl + "?action=getpparams&lan=" + language + "&product=" + queryproductModel
						+ "&version=" + queryversionNumber;
				Log.d(TAG, "request: " + requesturl);
				logMessage("Lese Produktparameter vom Server ...", true);
				getProductparamsTask.execute(requesturl);
				// onPostExecute clears this flag when a reply arrives, so the watchdog finding it
				// still set after the task finished means the request returned nothing.
				iscurrentlygettingProductparamsfromServer = true;
				
				if (showDialogwhilegettingProductParamsfromServer) {
					myProgressDialog = ProgressDialog.show(this, "",
							getString(R.string.dialog_leseproduktparameter) + " ...", true);
				}

				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					public void run() {
						if (getProductparamsTask.getStatus() == AsyncTask.Status.FINISHED) {

							Log.d(TAG, "AsyncTask getProductparamsTask FINISHED");
							if (debug || iscurrentlygettingProductparamsfromServer) {
								Log.d(TAG, "AsyncTask getProductparamsTask iscurrentlygettingProductparamsfromServer");
								iscurrentlygettingProductparamsfromServer = false;
								logMessage(getString(R.string.serverkeineverbindung), true);

								localUpdate = 0;
		
								internal_sdcarddir = "/mnt/sdcard";
								recovery_internal_sdcarddir = "/mnt/sdcard";

								// On Android 6 or later the external card is found by scanning
								// /storage, while recovery keeps the fixed mount path.
								if (androidVersionisGreaterOrEqual6) {
									external_sdcarddir = getExternalSdCardDir();
									logMessage("External SDCard Dir: " + external_sdcarddir, true);
									Log.d(TAG, "External SDCard Dir: " + external_sdcarddir);
									recovery_external_sdcarddir = "/mnt/external_sd";
								} else {
									external_sdcarddir = "/mnt/external_sd";
									recovery_external_sdcarddir = "/mnt/external_sd";
								}

								updatefromSdcardMenuItem = optionsMenu.getItem(1);
								updatefromExternalSdcardMenuItem = optionsMenu.getItem(2);

								if (debug) {
									updatefromSdcardMenuItem.setVisible(true);
								} else {
									updatefromSdcardMenuItem.setVisible(false);
								}
								if (debug) {
									updatefromExternalSdcardMenuItem.setVisible(true);
								} else {
									updatefromExternalSdcardMenuItem.setVisible(false);
								}

							}

						}
						if (getProductparamsTask.getStatus() == AsyncTask.Status.RUNNING) {
							getProductparamsTask.cancel(true);
							Log.d(TAG, "Timeout");
							iscurrentlygettingProductparamsfromServer = false;
							if (showDialogwhilegettingProductParamsfromServer)
								myProgressDialog.dismiss();
							logMessage(getString(R.string.serverkeineverbindung), true);
						}
					}
				}, 10000);

			}

		}

	}

	/**
	 * Fetches product params in the background and returns the response body as a string, or null
	 * on any non-200 status or I/O error; onPostExecute resets the storage paths to their defaults
	 * and then applies the keys present in the reply.
	 */
	class GetProductparamsTask extends AsyncTask<String, String, String> {

		private Context context;

		public GetProductparamsTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(String... urls) {

			Log.d(TAG, "doInBackground");
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet(urls[0]);
				// The same three headers are sent by both request tasks so the server can tell the
				// app version, the product and the Android release.
				request.setHeader("User-Agent", "OTA App V" + appVersionName + " " + productDisplayName);
				request.setHeader("App-Version", appVersionName);
				request.setHeader("Android-Version", androidVersion);

				HttpResponse response = client.execute(request);
				StatusLine statusLine = response.getStatusLine();

				// Only a 200 status returns the body; any other status closes the content stream
				// and throws an IOException, which the catch below turns into a null result.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					return out.toString();

				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}

			} catch (ClientProtocolException e) {
				Log.d(TAG, "ClientProtocolException");
			} catch (IOException e) {
				Log.d(TAG, "IOException");
			}

			return null;
		}

		protected void onPreExecute() {
			// localUpdate is reset before the request, so a failed request leaves both
			// local-install items hidden.
			localUpdate = 0;
			
			Log.d(TAG, "onPreExecute");
		}

		@Override
		protected void onPostExecute(String result) {

			Log.d(TAG, "onPostExecute " + result);
			super.onPostExecute(result);

			if (result != null) {
				iscurrentlygettingProductparamsfromServer = false;

				if (showDialogwhilegettingProductParamsfromServer) {
					myProgressDialog.dismiss();
				}

				
				// Defaults are restored before parsing so that keys missing from this reply do not
				// keep values from an earlier one.
				localUpdate = 0;
				internal_sdcarddir = "/mnt/sdcard";
				recovery_internal_sdcarddir = "/mnt/sdcard";
				external_sdcarddir = "/mnt/external_sd";
				recovery_external_sdcarddir = "/mnt/external_sd";

				try {
					JSONObject jsonResponse = new JSONObject(result);
					// A missing "Status" key throws a JSONException, which the catch below only
					// logs.
					if (jsonResponse.getString("Status").equals("1")) {
						if (jsonResponse.has("localupdate")) {
						    try {
						        // The value is cast to byte, so for example "3" shows both
						        // local-install items, while a non-numeric value is logged and
						        // localUpdate stays 0.
						        localUpdate = (byte)Integer.parseInt(jsonResponse.getString("localupdate"));
						    } catch(NumberFormatException nfe) {
						    	Log.d(TAG, "Fehler bei der Konvertierung des Wertes für localUpdate"+nfe.getMessage());
						    }
							
							
							Log.d(TAG, "JSON Object internal_sdcarddir has been sent");
						}
						if (jsonResponse.has("isd")) {
							internal_sdcarddir = jsonResponse.getString("isd");
							Log.d(TAG, "JSON Object internal_sdcarddir has been sent");
						}
						if (jsonResponse.has("risd")) {
							recovery_internal_sdcarddir = jsonResponse.getString("risd");
							Log.d(TAG, "JSON Object recovery_internal_sdcarddir has been sent");
						}
						if (jsonResponse.has("esd")) {
							external_sdcarddir = jsonResponse.getString("esd");
							Log.d(TAG, "JSON Object external_sdcarddir has been sent");
						}
						if (jsonResponse.has("resd")) {
							recovery_external_sdcarddir = jsonResponse.getString("resd");
							Log.d(TAG, "JSON Object recovery_external_sdcarddir has been sent");
						}
						// The file browser starts on the external card only when that mode was
						// chosen in the menu, otherwise on the internal one.
						if (islocalUpdatemodefromSDCard) {
							pathtostartforFileBrowser = external_sdcarddir;
						} else {
							pathtostartforFileBrowser = internal_sdcarddir;
						}

						if (islocalUpdatemodefromSDCard) {
							File sdcarddynamic = new File(external_sdcarddir);
							if (sdcarddynamic.exists() && sdcarddynamic.isDirectory() && sdcarddynamic.canRead()) {
							}
						}

					} else if (jsonResponse.has("Nachricht")) {
						String Nachricht = jsonResponse.getString("Nachricht");
					}
					logMessage("Antwort vom Server: " + result.replace("\n", ""), true);
					Log.d(TAG,
							"JSON parsing result: UpdateMethod: " + updateMethod + ", WipeData: " + allowWipeData);

				} catch (Exception e) {
					Log.d(TAG, "Fehler beim JSON Parsen");
					e.printStackTrace();

				}
				
				updatefromSdcardMenuItem = optionsMenu.getItem(1);
				updatefromExternalSdcardMenuItem = optionsMenu.getItem(2);
				
				// Same visibility mapping as in getProductParamsfromServer, now driven by the
				// value from the reply.
				if (localUpdate == 0) {

					updatefromSdcardMenuItem.setVisible(false);
					updatefromExternalSdcardMenuItem.setVisible(false);

				} else {
					if (localUpdate == 1) {
						updatefromSdcardMenuItem.setVisible(true);
						updatefromExternalSdcardMenuItem.setVisible(false);
					} else if (localUpdate == 2) {
						updatefromSdcardMenuItem.setVisible(false);
						updatefromExternalSdcardMenuItem.setVisible(true);
					} else if (localUpdate == 3) {
						updatefromSdcardMenuItem.setVisible(true);
						updatefromExternalSdcardMenuItem.setVisible(true);
					}

				}

			}
		}

	}

	/**
	 * Fetches the update check reply in the background, returning the body or null like
	 * GetProductparamsTask; onPostExecute resets all shared paths, wipe flags and file fields,
	 * parses the reply and opens the dialog that matches the status.
	 */
	class CheckforUpdateTask extends AsyncTask<String, String, String> {

		private Context context;

		public CheckforUpdateTask(Context context) {
			this.context = context;

		}

		protected String doInBackground(String... urls) {
			Log.d(TAG, "doInBackground");
			HttpClient client = new DefaultHttpClient();
			try {
				HttpGet request = new HttpGet(urls[0]);
				request.setHeader("User-Agent", "OTA App V" + appVersionName + " " + productDisplayName);
				request.setHeader("App-Version", appVersionName);
				request.setHeader("Android-Version", androidVersion);

				HttpResponse response = client.execute(request);
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					return out.toString();
				} else {
					// Closes the connection.
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				Log.d(TAG, "ClientProtocolException");
			} catch (IOException e) {
				Log.d(TAG, "IOException");
			}
			return null;
		}

		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute");
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d(TAG, "onPostExecute " + result);
			super.onPostExecute(result);

			if (result != null) {
				myProgressDialog.dismiss();
				String Nachricht = null;
				String Statuswert = null;
				String urlstring = null;
				// Every reply starts from default paths and app fields, so keys missing from it
				// fall back to defaults rather than to values from a previous check.
				fileSize = null;
				Updates.sdcarddir = "/cache";
				Updates.recovery_sdcarddir = "/cache";
				Updates.internal_sdcarddir = "/mnt/sdcard";
				Updates.recovery_internal_sdcarddir = "/mnt/sdcard";
				Updates.external_sdcarddir = "/mnt/external_sd";
				Updates.recovery_external_sdcarddir = "/mnt/external_sd";

				Updates.customAppName = "sgzerfdr";
				Updates.customAppVersion = "0";

				boolean neueAppVerfuegbar = false;
				try {

					// The "&ouml;" entity is turned into the character before parsing so that it
					// shows correctly in the dialogs.
					String result2 = result.replace("&ouml;", "ö");
					JSONObject jsonResponse = new JSONObject(result2);

					if (jsonResponse.has("NeueAppVersion")) {
						String NeueAppVersion = jsonResponse.getString("NeueAppVersion");
						Log.d(TAG, "Es ist eine neue Appversion verfügbar");
						if (NeueAppVersion.equals("1")) {
							neueAppVerfuegbar = true;
						}
					}
					// A missing "Status" key jumps to the catch, where the reply is treated as no
					// answer from the server.
					Statuswert = jsonResponse.getString("Status");

					Updates.updateMethod = 5;

					if (jsonResponse.has("sd")) {
						Updates.sdcarddir = jsonResponse.getString("sd").trim();
						Log.d(TAG, "JSON Object sdcarddir has been sent");
						// The special value "dynamic_sd" makes the app look for the external card
						// by scanning /storage.
						if(Updates.sdcarddir.equals("dynamic_sd")){
							Updates.sdcarddir = getExternalSdCardDir();
						}
					}
					if (jsonResponse.has("rsd")) {
						Updates.recovery_sdcarddir = jsonResponse.getString("rsd");
						Log.d(TAG, "JSON Object recovery_sdcarddir has been sent");
					}
					if (jsonResponse.has("isd")) {
						Updates.internal_sdcarddir = jsonResponse.getString("isd");
						Log.d(TAG, "JSON Object internal_sdcarddir has been sent");
					}
					if (jsonResponse.has("risd")) {
						Updates.recovery_internal_sdcarddir = jsonResponse.getString("risd");
						Log.d(TAG, "JSON Object recovery_internal_sdcarddir has been sent");
					}
					if (jsonResponse.has("esd")) {
						Updates.external_sdcarddir = jsonResponse.getString("esd");
						Log.d(TAG, "JSON Object external_sdcarddir has been sent");
					}
					if (jsonResponse.has("resd")) {
						Updates.recovery_external_sdcarddir = jsonResponse.getString("resd");
						Log.d(TAG, "JSON Object recovery_external_sdcarddir has been sent");
					}

					// Both wipe flags default to false and are set only when the reply sends the
					// string "1".
					Updates.allowWipeData = false;
					if (jsonResponse.has("WipeData")) {
						if (jsonResponse.getString("WipeData").equals("1")) {
							Updates.allowWipeData = true;
						}
					}

					Updates.wipeCache = false;
					if (jsonResponse.has("WipeCache")) {
						if (jsonResponse.getString("WipeCache").equals("1")) {
							Updates.wipeCache = true;
						}
					}

					Log.d(TAG, "JSON Parsevorgang: UpdateMethod: " + Updates.updateMethod + ", WipeData: "
							+ Updates.allowWipeData + ", WipeCache: " + Updates.wipeCache);

					Nachricht = jsonResponse.getString("Nachricht");

					// FileUrl, FileSize and MD5 are read after the message; if one of them is
					// missing, the fields read before it keep their values.
					urlstring = jsonResponse.getString("FileUrl");
					globFileUrl = urlstring;
					if (urlstring.endsWith(".img")) {
						fileNameUpdatepackage = "update.img";
					} else {
						fileNameUpdatepackage = "update.zip";
					}

					fileSize = jsonResponse.getString("FileSize");
					md5Hash = jsonResponse.getString("MD5");

					result2 = result2.replace("\n", "");
					logMessage("Antwort: " + result2, true);
				} catch (Exception e) {
					Log.d(TAG, "Fehler beim JSON Parsen");
					e.printStackTrace();
					// A reply without a status is taken as no answer from the server.
					if (Statuswert == null) {
						Statuswert = "0";
						Nachricht = getString(R.string.servernicherreichbar);
					}
				}

				// For method 6 a server app that is not newer than the installed one changes the
				// status to "2", which leads to the up-to-date dialog below.
				if (Updates.updateMethod == 6) {
					if (appOnServerIsNewer(Updates.customAppVersion, getVersionOfInstalledApp(Updates.customAppName))) {
						Log.d(TAG, "App on server is newer");
					} else {
						Log.d(TAG, "App on server is not newer");
						Statuswert = "2";
					}
				}

				if (Statuswert.equals("1")) {

					logMessage("Ein neues Update ist verfügbar (Methode " + Updates.updateMethod + ").", true);

					long filesizeinbytes;
					String filesizeasstring = "";
					try {
						// Sizes above 1,000,000 bytes are shown in whole MB by integer division,
						// for example 1,500,000 gives "1 MB"; a non-numeric size leaves the string
						// empty, so no size line is added.
						filesizeinbytes = Long.valueOf(fileSize);
						if (filesizeinbytes > 1000000) {
							filesizeasstring = Long.valueOf(filesizeinbytes / 1000000) + " MB";
						} else {
							filesizeasstring = filesizeinbytes + " B";
						}

					} // prevent NumberFormatException
					catch (NumberFormatException nfe) {
					}

					// The message is kept before the size line is appended, so the install dialog
					// later shows only the server's description.
					otaPackageContentDescription = Nachricht;

					if (filesizeasstring.length() > 0) {
						Nachricht = Nachricht + "\n" + getString(R.string.dateigroesse) + " " + filesizeasstring + ".";
						logMessage(getString(R.string.dateigroesse) + " " + filesizeasstring + ".", true);
					}

					// When a newer app version exists, the app dialog comes first and its "not
					// now" button continues to the update dialog.
					if (showDialogifnewAppVersionisavailable && neueAppVerfuegbar == true) {
						showDialogwithInfoaboutNewAppVersion(Statuswert, Nachricht, urlstring);
					} else {
						showDialogwithinfoaboutUpdatePackage(Nachricht, urlstring);
					}

				} else if (Statuswert.equals("0")) {

					if (showDialogifnewAppVersionisavailable && neueAppVerfuegbar == true) {
						showDialogwithInfoaboutNewAppVersion(Statuswert, Nachricht, urlstring);
					} else {
						showDialogwithTitleandMessageandokButton(Nachricht);
					}

				} else {
					// Any other status, including the "2" set for method 6, shows the up-to-date
					// message.
					showDialogwithTitleandMessageandokButton(getString(R.string.geraetaufaktstand));
				}
			}
		}
	}

	/**
	 * Scans /storage for a readable directory whose name has 9 characters with a hyphen at index
	 * 4, such as "ABCD-1234"; the last match in listing order wins, and "/mnt/external_sd" is
	 * returned when none matches.
	 */
	public String getExternalSdCardDir() {

		String dir = "";

		File directory = new File("/storage/");
		for (File f : directory.listFiles()) {
			String s = f.getName().trim();

			// Der Ordnername der SD-Karte ist 9 Zeichen lang und hat als 5. Zeichen einen Bindestrich - das wird überprüft
			// Außerdem muss das Verzeichnis ein lesbares Verzeichnis sein...

			if ((s.length() == 9)) {
				if(s.substring(4, 5).equals("-")) {
					if (f.isDirectory() && f.canRead()) {
						dir = f.getAbsolutePath();
						Log.d(TAG, "Found SD Card Dir in /storage:" + dir);
					}
				}
			}
		}

		if(dir.isEmpty()) {
			dir = "/mnt/external_sd";
		}

		Log.d(TAG,"External SD Card Dir:"+ dir);
		return dir;
	}

	/**
	 * Returns the available space on the data partition in MiB; the cast to long before
	 * multiplying keeps block count times block size from overflowing int, e.g. 262,144 blocks of
	 * 4,096 bytes give 1,024.
	 */
	public static long getInternalFreeSpace() {

		long freespace = 0;

		// Calculating free space on internal storage
		StatFs stats = new StatFs(Environment.getDataDirectory().getAbsolutePath());

		freespace = (long) stats.getAvailableBlocks() * stats.getBlockSize();

		return freespace / (1024 * 1024);

	}

	/**
	 * Takes downloadActive from the launching intent when it carries extras, shows or hides the
	 * progress area to match, runs a pending check flagged by newUpdateAvailable, and registers
	 * batteryInfoReceiver, which onStop unregisters.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		logMessage("onResume", true);
		Log.d(TAG, "onResume");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			downloadActive = extras.getBoolean("downloadActive");
			Log.d(TAG, "onResume downloadActive" + downloadActive);
		}

		if(downloadActive==true)
			downloadarea.setVisibility(View.VISIBLE);
		else
			downloadarea.setVisibility(View.GONE);

		if (newUpdateAvailable) {
			Log.d(TAG, "newUpdateAvailable!!!");
			checkforUpdate();

			newUpdateAvailable = false;
		}

		// read battery data
		registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
	}

	/**
	 * Handles the info item, which also toggles numberofclicksonAboutApp between 0 and 1 for the
	 * debug prompt, and the two local-install items, which open FileBrowser with request code 1 so
	 * the chosen file comes back in onActivityResult.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menu_info:

			if (numberofclicksonAboutApp == 0) {
				numberofclicksonAboutApp = 1;
			} else {
				numberofclicksonAboutApp = 0;
			}
			showDialogwithTitleandMessageandokButton(
					"Update App " + getResources().getString(R.string.fuer) + " ODYS Tablet PCs\n\nVersion "
							+ appVersionName + " " + getResources().getString(R.string.vom) + " " + lastVersionDate
							+ "\n\n(c) Example Vendor Ltd.");
			return true;
		case R.id.menu_installlocal:

			islocalUpdatemodefromSDCard = false;

			pathtostartforFileBrowser = internal_sdcarddir;

			startActivityForResult(new Intent(this, FileBrowser.class), 1);

			return true;

		case R.id.menu_installexternal:

			// On Android 6 or later the external card directory is found again by scanning
			// /storage before the browser opens.
			if (androidVersionisGreaterOrEqual6) {

				Updates.external_sdcarddir = getExternalSdCardDir();

				logMessage("External SDCard Dir: " + external_sdcarddir, true);
				Log.d(TAG, "External SDCard Dir: " + external_sdcarddir);

				pathtostartforFileBrowser = external_sdcarddir;

				if (!pathtostartforFileBrowser.isEmpty()) {
					startActivityForResult(new Intent(this, FileBrowser.class), 1);
					return true;
				}

			} else {

			Log.d(TAG, "Updates.external_sdcarddir:" + external_sdcarddir);
			File sdcarddynamic = new File(Updates.external_sdcarddir);
			// Below Android 6 the fixed external path must exist as a readable directory;
			// otherwise the user is asked to insert a card.
			if (sdcarddynamic.exists() && sdcarddynamic.isDirectory() && sdcarddynamic.canRead()) {

				islocalUpdatemodefromSDCard = true;

				pathtostartforFileBrowser = external_sdcarddir;

				startActivityForResult(new Intent(this, FileBrowser.class), 1);
				return true;

			} else {
				showDialogwithTitleandMessageandokButton(getString(R.string.bittesdkarteeinlegen));
			}

			}
			return super.onMenuItemSelected(featureId, item);

		default:
			return super.onMenuItemSelected(featureId, item);

		}
	}

	/**
	 * The counter makes the first call skip the params request; from the second call on it is held
	 * at 1 and every call fetches params, since onPrepareOptionsMenu runs each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		noofonprepareOptionsMenu++;
		if (noofonprepareOptionsMenu>1){
			noofonprepareOptionsMenu=1;
			getProductParamsfromServer();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the menu for the visibility changes made later, and shows both local-install items
	 * until a params reply decides otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		updatefromSdcardMenuItem = optionsMenu.getItem(1);
		updatefromExternalSdcardMenuItem = optionsMenu.getItem(2);

		updatefromSdcardMenuItem.setVisible(true);
		updatefromExternalSdcardMenuItem.setVisible(true);

		return true;
	}

	/**
	 * Shows a non-cancelable message with a single OK button that only closes it.
	 */
	public void showDialogwithTitleandMessageandokButton(String Nachricht) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(Nachricht);
		builder.setCancelable(false);

		String data = getString(R.string.dialog_ok);

		builder.setNeutralButton(data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		builder.create().show();
	}

	/**
	 * Shown when recoveryRebootisallowed fails; OK calls rebootinRecoveryMode again, which reopens
	 * the install dialog with the same arguments so the battery check runs once more.
	 */
	public void showDialogwithWarningaboutPowerState(final String pathofpackageFile, final Boolean secondchoice,
			final boolean showotapackageDescription, final boolean wipeData) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.connectdevicetoac)).setTitle("Bitte das Netzteil anschliessen!");

		// Add the buttons
		builder.setIconAttribute(android.R.attr.alertDialogIcon);
		builder.setCancelable(false);
		String data = getString(R.string.dialog_ok);

		builder.setNeutralButton(data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				rebootinRecoveryMode(pathofpackageFile, secondchoice, showotapackageDescription, wipeData);
			}
		});

		data = getString(R.string.abbrechen);
		builder.setNegativeButton(data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * "Yes" opens the app's store page; "not now" goes on to the update dialog for status "1" or
	 * to the plain message for status "0".
	 */
	public void showDialogwithInfoaboutNewAppVersion(final String Statuswert, final String nachricht, final String urlstring) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.neueappversionverfuegbar));

		// Add the buttons
		builder.setCancelable(false);

		String data = getString(R.string.dialog_ja);
		builder.setPositiveButton(data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showOtaAppinPlaystore();
			}
		});

		// Add the buttons
		data = getString(R.string.dialog_jetztnicht);
		builder.setNeutralButton(data, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (Statuswert.equals("1")) {
					showDialogwithinfoaboutUpdatePackage(nachricht, urlstring);
				} else if (Statuswert.equals("0")) {
					showDialogwithTitleandMessageandokButton(nachricht);
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * When no activity handles the market scheme, the same store page opens over HTTP instead.
	 */
	public void showOtaAppinPlaystore() {

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.weldetra.updates")));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=de.weldetra.updates")));
		}
	}

	/**
	 * "Yes" checks WLAN again, then sets up the progress area, marks downloadActive and starts the
	 * download; for method 3 a writable external card is required unless debug is set.
	 */
	public void showDialogwithinfoaboutUpdatePackage(final String Nachricht, final String urlstring) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.dialog_newupdate, null);

		final TextView alertMsg = (TextView) dialoglayout.findViewById(R.id.textDialogNachricht);

		alertMsg.setText(Nachricht);

		builder.setView(dialoglayout).setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						if (!conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && !debug) {
							Toast.makeText(getApplicationContext(), getString(R.string.bittewlanaktivieren),
									Toast.LENGTH_SHORT).show();
						} else {

							// Clearing the flag makes downloadFilewithDownloadManager register a
							// new completion receiver for this download.
							broadcastreceiverregistered = false;
							if (!((updateMethod == 3) && !(sdCardisinsertedandwritable(external_sdcarddir)))
									|| debug) {

								updateStateTextview.setText(getString(R.string.downloadfortschritt));
								progressDownloadStateTextview.setText(getString(R.string.updatewirdheruntergeladen));
								cancelButton.setText(getString(R.string.downloadabbrechen));
								cancelButton.setTag("Download");
								cancelButton.setEnabled(true);

								downloadarea.setVisibility(View.VISIBLE);

								// Starting the download manager with the update file
								Log.d(TAG, "Starte Download Manager");
								Log.d(TAG, "0");

								progressxofyTextview.setText("0 " + getString(R.string.xofy) + " "
										+ sizeOfFileMB + " MB");
								// The bar starts at 1 rather than 0, matching
								// showDownloadProgress, which also shows 1% instead of 0%.
								progressBar.setProgress(1);

								downloadActive = true;

								downloadFilewithDownloadManager(urlstring);

								Toast.makeText(getApplicationContext(),
										getString(R.string.updatewirdheruntergeladen) + " ...", Toast.LENGTH_LONG)
										.show();
							} else {
								showDialogwithTitleandMessageandokButton(getString(R.string.bittesdkarteeinlegen));
							}
						}

					}
				}).setNegativeButton(getString(R.string.dialog_nein), null);

		Dialog dialog = builder.show();

	}

	/**
	 * secondchoice shows the wipe-data checkbox and its explanation, and showotapackageDescription
	 * shows the server's package description. "Yes" leads to the wipe confirmation when the box is
	 * ticked and to a direct recovery reboot otherwise, both only when recoveryRebootisallowed
	 * passes; otherwise the power warning is shown.
	 */
	public void showDialogwithTitleandMessageandUserselection(final String pathofpackageFile,
			final boolean secondchoice, final boolean showotapackageDescription, final boolean wipeData) {

		benutzerdatensollengeloeschtwerden = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_installupdate, null);

		builder.setView(dialogView);
		builder.setCancelable(false);

		final TextView msgTextView = (TextView) dialogView.findViewById(R.id.textinstallDialogNachricht);
		msgTextView.setText(getString(R.string.benutzerdatenloeschenerklaerung));

		final TextView otaPackageContentDescriptionTextView = (TextView) dialogView
				.findViewById(R.id.textinstallDialogotaPackageContentDescription);
		final TextView otaPackageContentDescriptionTextViewHeadline = (TextView) dialogView
				.findViewById(R.id.textinstallDialogotaPackageContentDescriptionHeadline);

		// A local file has no server description, so the text shrinks to the power hint.
		if (islocalUpdate)
			otaPackageContentDescription = "";

		String connectdevicetoacstring = getString(R.string.connectdevicetoac);
		String connectdevicetoacstringwithspaces = "";
		// Without a description the power hint gets a blank line after it instead of two before
		// it.
		if (!otaPackageContentDescription.equals("")) {
			connectdevicetoacstringwithspaces = "\n\n" + connectdevicetoacstring;
		} else {
			connectdevicetoacstringwithspaces = "\n" + connectdevicetoacstring + "\n";
		}

		otaPackageContentDescriptionTextView.setText(otaPackageContentDescription + connectdevicetoacstringwithspaces);

		// Add the checkbox
		final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.installcheckBox1);

		if (showotapackageDescription) {

			if (secondchoice) {
				otaPackageContentDescriptionTextViewHeadline.setVisibility(View.VISIBLE);
			} else {
				otaPackageContentDescriptionTextViewHeadline.setVisibility(View.GONE);
			}
			otaPackageContentDescriptionTextView.setVisibility(View.VISIBLE);
		} else {
			otaPackageContentDescriptionTextViewHeadline.setVisibility(View.GONE);
			otaPackageContentDescriptionTextView.setVisibility(View.GONE);
		}

		if (secondchoice) {
			checkBox.setVisibility(View.VISIBLE);
			msgTextView.setVisibility(View.VISIBLE);

			if (wipeData) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}

			// The listener is added after the initial setChecked call, so only a change the user
			// makes afterwards updates benutzerdatensollengeloeschtwerden.
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						benutzerdatensollengeloeschtwerden = true;
						Log.d(TAG, "checked");
					} else {
						benutzerdatensollengeloeschtwerden = false;
						Log.d(TAG, "not checked");
					}
				}
			});

		} else {
			checkBox.setVisibility(View.GONE);
			msgTextView.setVisibility(View.GONE);
		}

		// Add the buttons
		builder.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String file = pathofpackageFile;

				if (benutzerdatensollengeloeschtwerden) {

					if (recoveryRebootisallowed()) {

						Log.d(TAG, "Benutzerdaten sollen geloescht werden");

						showDialogwithWarningaboutuserdatadeletion(pathofpackageFile);
					} else {
						showDialogwithWarningaboutPowerState(pathofpackageFile, secondchoice, showotapackageDescription,
								benutzerdatensollengeloeschtwerden);
					}

				} else {

					// Check if recovery reboot is allowed
					if (recoveryRebootisallowed()) {

						Log.d(TAG, "Benutzerdaten sollen nicht geloescht werden");

						if (islocalUpdate) {
							// onActivityResult has already mapped the path to the recovery dir.
							Log.d(TAG, "isLocalUpdate, file:" + file);

						} else if (updateMethod == 2) {
							// The recovery path is rebuilt from updateMethod; for method 5 it is
							// recovery_sdcarddir plus fileNameUpdatepackagefuermethodefuenf, which
							// an unzipped package.zip replaces with the name of the inner .zip.
							file = recovery_internal_sdcarddir + "/" + fileNameUpdatepackage;
						} else if (updateMethod == 3) {
							file = recovery_external_sdcarddir + "/" + fileNameUpdatepackagefuermethodedrei;
						} else if (updateMethod == 4) {
							file = recovery_internal_sdcarddir + "/" + fileNameUpdatepackagefuermethodevier;
						} else if (updateMethod == 5) {
							file = recovery_sdcarddir + "/" + fileNameUpdatepackagefuermethodefuenf;
						} else {
							file = recovery_internal_sdcarddir + "/" + fileNameUpdatepackage;
						}

						Log.d(TAG, "Executing recovery reboot on file " + file);
						logMessage("Executing recovery reboot with Package File " + file, true);

						File f = new File(file);

						// In debug mode the reboot waits for a confirmation that lists the file
						// and the wipe options.
						if (showDebugMessages) {
							AlertDialog.Builder builder = new AlertDialog.Builder(Updates.this);
							String Nachricht = "Executing Recovery Reboot with File\n" + file;
							if (benutzerdatensollengeloeschtwerden)
								Nachricht = Nachricht + "\nwipe data";

							if (wipeCache)
								Nachricht = Nachricht + "\nwipe cache";

							builder.setMessage(Nachricht);
							builder.setCancelable(false);

							builder.setNegativeButton(getString(R.string.dialog_nein), null);

							final String mypathofpackageFile = file;
							builder.setPositiveButton(getString(R.string.dialog_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											rebootwithRecoverymode(mypathofpackageFile,
													benutzerdatensollengeloeschtwerden, wipeCache, false);
										}
									});
							Dialog debugDialog = builder.create();
							debugDialog.show();

						} else {
							rebootwithRecoverymode(file, benutzerdatensollengeloeschtwerden, wipeCache, false);
						}

					} else {
						showDialogwithWarningaboutPowerState(pathofpackageFile, secondchoice, showotapackageDescription,
								benutzerdatensollengeloeschtwerden);
					}

				}
			}
		}).setNegativeButton(getString(R.string.dialog_nein), null);
		Dialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * Allows the reboot when the last battery level is at least minBatteryChargingLevelinPercent
	 * or any plug state of 1 or more was reported; for example, level 35 unplugged gives false and
	 * level 35 plugged gives true, and before the first battery broadcast both fields are -1, so
	 * the result is false.
	 */
	public boolean recoveryRebootisallowed() {
		boolean result = false;

		if (batteryChargingLevel >= minBatteryChargingLevelinPercent)
			result = true;

		if (devicesispluggedStatus >= 1)
			result = true;

		return result;
	}

	/**
	 * "Yes" starts the recovery reboot with the path handed in by the caller and the current wipe
	 * choices; the file name built from updateMethod is only logged.
	 */
	public void showDialogwithWarningaboutuserdatadeletion(final String pathofpackageFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.benutzerdatenloeschenbestaetigung).setTitle(R.string.benutzerdatenloeschen);

		// Add the buttons
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_ja, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String file = recovery_internal_sdcarddir + "/" + fileNameUpdatepackagefuermethodevier;
				if (updateMethod == 3) {
					file = recovery_external_sdcarddir + "/" + fileNameUpdatepackagefuermethodedrei;
				} else if (updateMethod == 5) {
					file = recovery_sdcarddir + "/" + fileNameUpdatepackagefuermethodefuenf;
				}
				Log.d(TAG, "Executing recovery reboot on file " + file);
				logMessage("Executing recovery reboot", true);

				rebootwithRecoverymode(pathofpackageFile, benutzerdatensollengeloeschtwerden, wipeCache, false);
			}
		});
		builder.setNegativeButton(R.string.dialog_nein, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIconAttribute(android.R.attr.alertDialogIcon);

		// Get the AlertDialog from create()
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * For the "Download" tag, clearing downloading first ends the polling loop, then the download
	 * is removed from DownloadManager and the wake lock is released; for "Unzip", cancel(false)
	 * lets the running extraction finish.
	 */
	public void cancelDownloadorUnzip(View v) {
		Log.d(TAG, "cancel Tag:" + v.getTag().toString());

		if (v.getTag().toString() == "Download") {
			Log.d(TAG, "Download abbrechen");
			logMessage("Download Abbrechen " + this.downloadId, true);
			try {
				downloading = false;
				manager.remove(this.downloadId);
			} catch (Exception e) {
				logMessage(e.getMessage(), true);
			}
			downloadActive = false;
			downloadarea.setVisibility(View.GONE);
			if (sleepModedeactivated == true) {
				logMessage("Erlaube Sleepmodus", true);
				wakeLock.release();
				sleepModedeactivated = false;
			}
		} else if (v.getTag().toString() == "Unzip") {
			Log.d(TAG, "Unzip abbrechen");
			unzipTask.cancel(false);

		}
	}

	/**
	 * True only for an existing directory that this process may write to.
	 */
	public boolean sdCardisinsertedandwritable(String sdcarddir) {
		boolean result = false;
		File sdcarddynamic = new File(sdcarddir);
		if (sdcarddynamic.exists() && sdcarddynamic.isDirectory() && sdcarddynamic.canWrite()) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns the two-letter language code of the current configuration, e.g. "de", which becomes
	 * the lan query parameter.
	 */
	public String getSystemLanguage() {
		return this.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Model and version are read under the first prefix when its model property is non-empty,
	 * otherwise under "ro". istOdysGeraet is set from the host property, from substrings in the
	 * model name or from a few exact model names, which are also remapped to fixed query values;
	 * queryproductModel is finally derived from the model and ro.build.product.
	 */
	public void getBuildParams() {

		// Prüfe ob es sich um ODYS Gerät handelt: Prüfe ob das Property
		// odys.product.model gefüllt ist,
		// wenn nein prüfe produkt.model und hole das Prefix
		String prefix = "odys";
		if (!(getSystemProperty(prefix + ".product.model").length() > 0)) {
			prefix = "ro";
		}

		productModel = getSystemProperty(prefix + ".product.model");
		productModel = productModel.replace(" ", "");
		if(debug) productModel = "NoteTab_Pro";

		versionNumber = getSystemProperty(prefix + ".product.version");
		// A version such as "V 1.0.3" becomes "1.0.3".
		versionNumber = versionNumber.replace("V", "");
		versionNumber = versionNumber.replace(" ", "");
		// The query value is copied before the "0.0.0" fallback, so an empty version property is
		// sent as an empty parameter.
		queryversionNumber = versionNumber;

		if (versionNumber.equals("")) {
			versionNumber = "0.0.0";
		}
		if(debug) versionNumber = "1.0.1";

		buildNumber = getSystemProperty("ro.build.display.id");

		String webservername = getSystemProperty(prefix + ".product.ota.host");

		if (webservername.contains("vendor-net.example") || webservername.contains("vendor.example")) {
			istOdysGeraet = true;
		} else {

			if (productModel.toUpperCase().contains("ADM8") || productModel.toUpperCase().contains("NOON")
					|| productModel.toUpperCase().contains("AEON") || productModel.toUpperCase().contains("GENIO")
					|| productModel.toUpperCase().contains("SELECT") || productModel.toUpperCase().contains("UNO_X8")
					|| productModel.toUpperCase().contains("XELIO")) {

				istOdysGeraet = true;
			} else {
				if (productModel.equals("GT-N7000")) {
					istOdysGeraet = true;
					queryproductModel = "PEDI_PLUS_JR";
					versionNumber = "1.0.2";
					queryversionNumber = "1.0.2";
				} else if (productModel.equals("Nexus7")) {
					istOdysGeraet = true;
					productModel = "GT-N7000";
					queryproductModel = "GT-N7000";
					versionNumber = "1.0.0";
					queryversionNumber = "1.0.0";
				} else if (productModel.equals("D5803")) {
					istOdysGeraet = true;
					productModel = "Z3Compact";
					queryproductModel = "Z3Compact";
					versionNumber = "1.0.1";
					queryversionNumber = "1.0.1";
				} else {
					istOdysGeraet = false;
				}
			}
		}

		// Some models are mapped to a different query name depending on ro.build.product; a NOON
		// model with an unknown build product is marked as not supported.
		if (productModel.equals("ODYS-NOON")) {
			queryproductModel = "NOON";
		} else if (productModel.equals("NOON")) {
			if (getSystemProperty("ro.build.product").equals("ODYS")) {
				queryproductModel = "NOON";
			} else if (getSystemProperty("ro.build.product").equals("rk30sdk")) {
				queryproductModel = "NOON970";
			} else {
				istOdysGeraet = false;
			}
		} else if (productModel.equals("ADM816KC")) {
			if (getSystemProperty("ro.build.product").equals("XADM816KC") || getSystemProperty("ro.build.product").equals("ADM816KC_BT")) {
				queryproductModel = "XADM816KC";
			} else {
				queryproductModel = productModel;
			}
		} else if (productModel.equals("Xelio 10 Pro")) {
			queryproductModel = "Xelio10Pro";
		} else if (productModel.equals("Xelio 7 pro")) {
			queryproductModel = "XELIO7PRO";
		} else {
			queryproductModel = productModel;
		}
		
		if(debug) istOdysGeraet = true;
		// Spaces are removed because the value is later put into a URL without encoding.
		queryproductModel = queryproductModel.replace(" ", "");

		if (productModel.equals("UNO_X8")) {
			targetDirectoryforUpdatePackage = "/storage/external_storage/sdcard1/";
		} else {
			targetDirectoryforUpdatePackage = "/mnt/sdcard/";
		}

		androidVersion = getSystemProperty("ro.build.version.release");
		
		Log.d(TAG, "androidVersion: " + androidVersion);

		try {
			
			if(androidVersion.length()>0) {
				// Only the first character of the release is parsed, so "7.1.2" gives 7; a
				// non-digit first character is caught and leaves the flag false.
				if (Integer.valueOf(androidVersion.substring(0, 1)) >= 6) {
					androidVersionisGreaterOrEqual6 = true;
					Log.d(TAG, "androidVersion is greater or equal 6");
				}
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "productModel: "+productModel);	
		
		if(showDebugMessages) istOdysGeraet = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState");
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores downloadActive in the saved state bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putBoolean("downloadActive", downloadActive);
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a map from model to display name on each call; NOON and ADM816KC are refined by
	 * ro.build.product. A known model also updates the static productDisplayName used in the
	 * request headers, while an unknown one returns a fixed prefix plus the model name and leaves
	 * the field unchanged.
	 */
	private String getProductDisplayNameforProductModel(String productModel) {
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("GT-N7000", "Samsung Galaxy Note");
		map.put("ODYS-NOON", "ODYS Noon");
		map.put("NOON", "ODYS Noon");
		map.put("NOON970", "ODYS Noon i970");
		map.put("ADM16KC", "ODYS Neo S8 Plus");
		map.put("Genio", "ODYS Genio");
		map.put("ADM8000KP", "ODYS Titan");
		map.put("SELECT7", "ODYS Select 7");
		map.put("AEON", "ODYS Aeon");
		map.put("ADM8000KP_A", "Tablet PC 4 WB");
		map.put("ADM8000KP_B", "Tablet PC 4 HD");
		map.put("Xelio 7 pro", "ODYS Xelio 7 Pro");
		map.put("Xelio 10 Pro", "ODYS Xelio 10 Pro");
		map.put("XELIO7PHONETAB", "ODYS Xelio 7 Phonetab");
		map.put("FUSION", "ODYS Fusion");
		map.put("FUSION2IN1", "ODYS Fusion 2in1");
		map.put("ADM816KC", "ODYS Neo S8 Plus");
		map.put("AVIATOR", "ODYS Aviator");
		map.put("EOS10", "ODYS Ieos 10");
		map.put("IEOS10", "ODYS Ieos 10");
		map.put("PRIME", "ODYS Prime");
		map.put("UNO_X8", "ODYS Uno X8");
		map.put("SKY", "ODYS Sky");
		map.put("PEDI_PLUS", "ODYS Pedi Plus");
		map.put("PEDI_PLUS_W", "Pedi Plus WB");
		map.put("PEDI_PLUS_H", "Pedi Plus HD");

		if (map.containsKey(productModel)) {
			productDisplayName = map.get(productModel);

			if (productModel.equals("ADM816KC")) {
				if (getSystemProperty("ro.build.product").equals("XADM816KC")||getSystemProperty("ro.build.product").equals("ADM816KC_BT")) {
					productDisplayName = "ODYS Neo S8 Plus BT";
				}
			} else if (productModel.equals("NOON")) {
				if (getSystemProperty("ro.build.product").equals("ODYS")) {
					productDisplayName = "ODYS Noon";
				} else if (getSystemProperty("ro.build.product").equals("rk30sdk")) {
					productDisplayName = "ODYS Noon i970";
				}
			}

			map.clear();

			return productDisplayName;

		} else {
			map.clear();
			return "ODYS " + productModel;
		}
	}

	/**
	 * Reads a system property through the platform's SystemProperties.get(String) by reflection,
	 * since that class is not part of the public SDK.
	 */
	private String getSystemProperty(String propName) {
		Class SystemProperties = tryClassForName("android.os.SystemProperties");
		Method get = tryGetMethod(SystemProperties, "get", String.class);
		return tryInvoke(get, null, propName);
	}

	/**
	 * Returns null instead of throwing when the class is not found.
	 */
	private Class<?> tryClassForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Returns null for any lookup failure, including a null class from tryClassForName.
	 */
	private Method tryGetMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		try {
			return clazz.getDeclaredMethod(name, parameterTypes);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A static method needs a null target; an exception thrown by the called method is rethrown
	 * wrapped in a RuntimeException, and every other failure gives null.
	 */
	@SuppressWarnings("unchecked")
	private <T> T tryInvoke(Method method, Object target, Object... args) {
		try {
			return (T) method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// rethrow the cause wrapped as unchecked exception
			throw new RuntimeException(e);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Back moves the whole task to the background instead of finishing the activity, so the
	 * activity keeps its download state and receivers.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// override the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause downloadActive " + downloadActive);
		super.onPause();
	}

	/**
	 * Unregisters the battery receiver that onResume registered.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		if(useGoogleAnalytics) EasyTracker.getInstance(this).activityStop(this);
		unregisterReceiver(this.batteryInfoReceiver);
	}

	/**
	 * Unregisters the completion receiver of the last download, if one was registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (downloadReceiver != null)
			unregisterReceiver(downloadReceiver);
	}

	/**
	 * Starts analytics tracking for the activity and logs the result of the storage permission
	 * check.
	 */
	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		if(useGoogleAnalytics) EasyTracker.getInstance(this).activityStart(this);

		Log.d(TAG, "Permission RW" + PermissionCheck.readAndWriteExternalStorage(this));
	}

	/**
	 * Stores the file in the public Downloads folder as "ota_download.img" or "ota_download.zip"
	 * by the URL's last four characters, in any letter case; other URLs keep their last path
	 * segment, e.g. ".../pkg.bin" gives "pkg.bin", which also becomes fileNameUpdatepackage. It
	 * then starts a polling thread for progress and registers a completion receiver.
	 */
	private void downloadFilewithDownloadManager(String url) {

		appInstallDialogHasBeenShown = false;

		String filename = "";
		if (url.substring(url.length() - 4).toLowerCase().equals(".img")) {
			filename = "ota_download.img";
		} else if (url.substring(url.length() - 4).toLowerCase().equals(".zip")) {
			filename = "ota_download.zip";
		} else {
			filename = url.substring(url.lastIndexOf("/") + 1);
			fileNameUpdatepackage = filename;
		}

		logMessage("Downloadfilename: " + filename, true);

		Request request = new Request(Uri.parse(url));
		request.setDescription(getString(R.string.updatewirdheruntergeladen) + " ...");
		request.setTitle(getString(R.string.swupdate));

		// Outside debug mode the download runs only over WLAN.
		if (!debug) {
			request.setAllowedNetworkTypes(Request.NETWORK_WIFI);
		}

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

		File downloadsfolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

		// A file left from an earlier download under the same name is deleted before the new
		// request is queued.
		File fileondestination = new File(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);
		fileondestination.delete();

		Log.d(TAG, "File wird gelöscht, falls vorhanden:"
				+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + filename);

		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

		logMessage("Verzeichnis:" + Environment.DIRECTORY_DOWNLOADS + ", Filename:" + filename, true);
		logMessage(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(), true);

		manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		// A dim-screen wake lock keeps the device awake during the download; stopWakeLock releases
		// it after 15 minutes at the latest.
		if (disableSleepmodewhileDownloadingFile && sleepModedeactivated == false) {
			logMessage("Sleepmodus wird deaktiviert", true);
			powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			wakeLock.acquire();
			sleepModedeactivated = true;
			
			new Handler().postDelayed(stopWakeLock, 15*60*1000);
			
		}

		downloadId = manager.enqueue(request);

		logMessage("Download Id:" + downloadId, true);

		// The thread queries DownloadManager for the current id, posts byte counts to
		// showDownloadProgress on the UI thread and ends on success, on failure, or when the row
		// is gone after a cancel.
		new Thread(new Runnable() {
			@Override
			public void run() {

				downloading = true;
				while (downloading) {

					final long bytesDownloaded;
					final long bytesTotal;

					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(downloadId);

					Cursor cursor = manager.query(q);
					// A download removed from the download manager has no row left and ends the loop.
					if (!cursor.moveToFirst()) {
						downloading = false;
						cursor.close();
						continue;
					}
					bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
						downloading = false;
					}

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showDownloadProgress(bytesDownloaded, bytesTotal);
						}
					});

					cursor.close();
				}

			}
		}).start();

		// The earlier receiver is unregistered and replaced, so one receiver handles completion
		// for the current downloadId.
		if (!broadcastreceiverregistered) {

			// The receiver of an earlier download is replaced, so that one receiver handles completion.
			if (downloadReceiver != null)
				unregisterReceiver(downloadReceiver);
			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					logMessage("BroadcastReceiver onReceive", true);

					String action = intent.getAction();

					logMessage("BroadcastReceiver action:" + action, true);

					Log.d(TAG, "Braoadcast on Receive Intent-Action:" + action.toString());

					// The receiver looks up the stored downloadId rather than the id carried by
					// the broadcast.
					if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

						long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
						logMessage("ACTION_DOWNLOAD_COMPLETE, EXTRA_DOWNLOAD_ID:" + reference, true);

						if (!downloadsfinished) {

							DownloadManager.Query query = new DownloadManager.Query();
							query.setFilterById(downloadId);

							Cursor c = manager.query(query);
							if (c.moveToFirst()) {    
								int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
								if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

									Log.d(TAG, "Downloadmanager Status Successful empfangen");
									columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
									final long fileLengthBytes = c.getLong(columnIndex);
									showDownloadProgress(fileLengthBytes, fileLengthBytes);

									progressDownloadStateTextview.setText(getString(R.string.updatewurdeheruntergeladen));
									downloadActive = false;
									logMessage("Download complete", true);

									// The wake lock stays held for method 3 and for a package.zip
									// under method 5, because UnzipTask still has to run;
									// UnzipTask.onPostExecute releases it afterwards.
									if (sleepModedeactivated == true
											&& !((updateMethod == 3) || (updateMethod == 5 && (globFileUrl.substring(
													globFileUrl.length() - 11)).equals("package.zip")))) {
										logMessage("Erlaube Sleepmodus", true);
										wakeLock.release();
										sleepModedeactivated = false;
									}

									String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

									logMessage("uriString: " + uriString, true);
									uriString = uriString.substring(7);

									logMessage("uriString: " + uriString, true);

									Log.d(TAG, "URi: " + uriString);

									boolean md5checked = false;
									String md5wertvonserver = md5Hash;
									String ermittelterMD5Wert = "";
									try {
										Log.d(TAG, "Ermittle MD5 Wert " + uriString);
										logMessage("Ermittle MD5 Wert " + uriString, true);
										ermittelterMD5Wert = ermittleMD5WerteinerDatei(uriString);
									} catch (Exception e) {
										e.printStackTrace();
										Log.d(TAG, "Fehler beim Ermitteln der MD5 Checksumme");
										logMessage("Fehler beim Ermitteln der MD5 Checksumme", true);
										ermittelterMD5Wert = "4711";
									}

									Log.d(TAG, "Ermittler   MD5 Wert: " + ermittelterMD5Wert);
									Log.d(TAG, "Empfangener MD5 Wert: " + md5wertvonserver);

									logMessage("Ermittelter   MD5 Wert: " + ermittelterMD5Wert, true);
									logMessage("Empfangener MD5 Wert: " + md5wertvonserver, true);

									// The server hash must be lower-case hex with no spaces,
									// because equals compares it exactly with the computed string.
									if (ermittelterMD5Wert.equals(md5wertvonserver)) {
										md5checked = true;
									}
									if (md5checked) {

										progressDownloadStateTextview.setText(getString(R.string.dateiwirdueberprueft));

										updateMethod = 5;

										// Copy the downloaded file unless it is a package.zip that has to be unzipped
										if ((updateMethod == 1) || (updateMethod == 2) || (updateMethod == 4)
												|| ((updateMethod == 5) && !((globFileUrl.substring(globFileUrl.length() - 11)).equals("package.zip")))   ) {
			
											// The package is copied to its method-specific place
											// and the downloaded source is deleted; a copy error
											// shows a message and the flow still goes on to the
											// reboot step below.
											try {
												File source = new File(uriString);

												File destinationfile;
												if (updateMethod == 4) {
													destinationfile = new File(
															internal_sdcarddir + "/" + fileNameUpdatepackagefuermethodevier);
													Log.d(TAG, "Zieldatei: " + internal_sdcarddir + "/"
															+ fileNameUpdatepackagefuermethodevier);
												} else if (updateMethod == 5) {
													fileNameUpdatepackagefuermethodefuenf = "odys_update.zip";
													destinationfile = new File(sdcarddir + "/" + fileNameUpdatepackagefuermethodefuenf);
													Log.d(TAG, "Zieldatei: " + sdcarddir + "/" + fileNameUpdatepackagefuermethodefuenf);
												} else {
													destinationfile = new File(
															internal_sdcarddir + "/" + fileNameUpdatepackage);
													Log.d(TAG, "Zieldatei: " + internal_sdcarddir + "/"
															+ fileNameUpdatepackage);
												}

												logMessage("Kopiere Datei und lösche die Quelldatei", true);
												Log.d(TAG, "Kopiere Datei und lösche Quelldatei");
												copyFile(uriString, destinationfile.toString(), true);

											} catch (Exception e) {
												Log.d(TAG, "Fehler beim Verschieben");
												showDialogwithTitleandMessageandokButton(getString(R.string.fehlerbeimverschieben));
												e.printStackTrace();
											}
											downloadarea.setVisibility(View.GONE);

											islocalUpdate = false;

											if (updateMethod == 1) {

												// Methods 1, 2 and 4 follow their own branches; for
												// method 1, Android releases other than 4.4 and 4.5
												// get a media-mounted broadcast for the copied file.
												if (!androidVersion.startsWith("4.4") && !androidVersion.startsWith("4.5")) {

													sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
															Uri.parse("file:/" + internal_sdcarddir + "/" + fileNameUpdatepackage)));
												}

											} else if (updateMethod == 2) {
												MediaPlayer mp = MediaPlayer.create(context, R.raw.onthehunt);
												mp.start();

												String file = recovery_internal_sdcarddir + "/" + fileNameUpdatepackage;
												rebootinRecoveryMode(file, false, true, false);
											} else if (updateMethod == 4) {
												MediaPlayer mp = MediaPlayer.create(context, R.raw.onthehunt);
												mp.start();

												String file = recovery_internal_sdcarddir + "/"
														+ fileNameUpdatepackagefuermethodevier;
												rebootinRecoveryMode(file, allowWipeData, true, false);

											} else if (updateMethod == 5) {
												logMessage("Dateiname des Update Packages: "
														+ fileNameUpdatepackagefuermethodefuenf, true);
												logMessage("Boote im Recovery Modus mit der Datei \""
														+ fileNameUpdatepackagefuermethodefuenf + "\"", true);

												String file = recovery_sdcarddir + "/"
														+ fileNameUpdatepackagefuermethodefuenf;
												// Opens the install dialog with the wipe checkbox
												// preset from allowWipeData and the package
												// description shown.
												rebootinRecoveryMode(file, allowWipeData, true, false);
											}
										} else if (updateMethod == 3) {
											unzipTask = new UnzipTask();

											logMessage("Entpacke ZIP-Datei " + "package.zip" + " ... ", true);
											unzipTask.execute(uriString);

										} else if (updateMethod == 5) {
											if ((globFileUrl.substring(globFileUrl.length() - 11))
													.equals("package.zip")) {
												unzipTask = new UnzipTask();

												logMessage("Entpacke ZIP-Datei " + "package.zip" + " ... ",
														true);
												unzipTask.execute(uriString);

											}
										} else if (updateMethod == 6) {
											if (appInstallDialogHasBeenShown == false) {
												Log.d(TAG, "Installiere heruntergeladene App " + uriString);
												appInstallDialogHasBeenShown = installAppFromApkPackage(uriString);
											} else {
												Log.d(TAG, "Der Dialog zur Installation der App wurde bereits gezeigt");
											}
										}
									} else {
										showDialogwithTitleandMessageandokButton(
												getString(R.string.ueberpruefungfehlgeschlagen));
										Log.d(TAG, "MD5 Fehler: " + md5wertvonserver + "/" + ermittelterMD5Wert);
										logMessage("MD5 Fehler: " + md5wertvonserver + "/" + ermittelterMD5Wert,
												true);
									}

									// Removing the download entry also deletes its downloaded
									// file; an .apk is kept for the package installer.
									if(!uriString.endsWith(".apk")) manager.remove(downloadId);

								}
							}
						}
					}

				}

			};
			registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			downloadReceiver = receiver;
			broadcastreceiverregistered = true;

		}

		Log.d(TAG, "8");
	}

	/**
	 * Posted 15 minutes after the wake lock is acquired; it releases the lock only if no other
	 * path has already done so.
	 */
	private Runnable stopWakeLock = new Runnable() {
		@Override
		public void run() {
			if (sleepModedeactivated == true) {
				wakeLock.release();
				sleepModedeactivated = false;
			}
		}
	};

    /**
     * Returns false when the input file does not exist; otherwise copies it with one transferTo
     * call, closes both channels in every case, and deletes the input only after the copy returned
     * without an exception, which is rethrown to the caller.
     */
    public static boolean copyFile(String inputPath, String outputPath, boolean deleteInputFile) throws IOException {

        Log.d(TAG, "copying file " + inputPath + " to " + outputPath);
        Log.d(TAG, "11");
        File inputFile = new File(inputPath);
        Log.d(TAG, "22");
        File outputFile = new File(outputPath);
        Log.d(TAG, "33");

        if (!inputFile.exists()) {
            return false;
        }

        FileChannel inChannel = new FileInputStream(inputFile).getChannel();
        Log.d(TAG, "44");
        FileChannel outChannel = null;
        Log.d(TAG, "55");

        try {
            outChannel = new FileOutputStream(outputFile).getChannel();
            Log.d(TAG, "copying file " + inputPath + " to " + outputPath);
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            Log.d(TAG, "Exception while copying file " + inputPath + " to " + outputPath + " " + e.getMessage());
            throw e;
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }

        if (deleteInputFile) {
            Log.d(TAG, "deleting file " + inputPath);
            inputFile.delete();
        }

        return true;
    }

	/**
	 * Extracts a downloaded package.zip into external_sdcarddir for method 3 or sdcarddir for
	 * method 5, keeps the name of the .zip found inside in the method's file name field, and then
	 * opens the install dialog with the recovery path of that inner package.
	 */
	class UnzipTask extends AsyncTask<String, Void, String> {

		public long sizeofFileinBytes = 0;
		public long currentextractedBytes = 0;

		/**
		 * Progress compares extracted bytes with the compressed archive size; once more data has
		 * been extracted than the archive is long, showDownloadProgress stops updating the bar.
		 */
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate(progress);

			showDownloadProgress(currentextractedBytes, sizeofFileinBytes);
		}

		/**
		 * The cancel button is disabled while extracting.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			updateStateTextview.setText(getString(R.string.updatefortschritt));
			cancelButton.setEnabled(false);
			cancelButton.setText(getString(R.string.entpackenabbrechen));
			progressDownloadStateTextview.setText(getString(R.string.archivwirdentpackt));
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				String filePath = params[0];
				if (updateMethod == 3) {
					fileNameUpdatepackagefuermethodedrei = unzip(filePath, external_sdcarddir);
				} else if (updateMethod == 5) {
					fileNameUpdatepackagefuermethodefuenf = unzip(filePath, sdcarddir);
				}

			} catch (IOException e) {
				Log.e(TAG, "Unzip exception", e);
				e.printStackTrace();
			}
			// The returned text is not used by onPostExecute, which reads the file name fields
			// instead.
			return "Die Datei " + "package.zip" + " wurde entpackt.";
		}

		@Override
		protected void onPostExecute(String file) {

			// Restores the button to its download state for the next download.
			updateStateTextview.setText(getString(R.string.downloadfortschritt));
			cancelButton.setEnabled(true);
			cancelButton.setText(getString(R.string.downloadabbrechen));
			cancelButton.setTag("Download");

			downloadarea.setVisibility(View.GONE);
			logMessage("Die Datei wurde entpackt.", true);

			if (sleepModedeactivated == true) {
				logMessage("Erlaube Sleepmodus", true);
				wakeLock.release();
				sleepModedeactivated = false;
			}

			String filePath = "";
			if (updateMethod == 3) {
				filePath = fileNameUpdatepackagefuermethodedrei;

				logMessage("Dateiname des Update Packages: " + filePath, true);

				// unzip returns an empty name when extraction fails or the archive holds no .zip,
				// which ends in the error dialog here.
				if (filePath.endsWith(".zip")) {

					logMessage("Boote im Recovery Modus mit der Datei \"" + filePath + "\"", true);
					// The inner name is joined to the recovery path, e.g. "update.zip" with
					// "/mnt/external_sd" gives "/mnt/external_sd/update.zip".
					filePath = recovery_external_sdcarddir + "/" + filePath;
					rebootinRecoveryMode(filePath, allowWipeData, true, false);
				} else {
					logMessage("Das Updatepackage \"" + filePath + "\" endet nicht mit .zip!", true);
					showDialogwithTitleandMessageandokButton(getString(R.string.fehlerbeimentpacken));

				}
			} else if (updateMethod == 5) {
				filePath = fileNameUpdatepackagefuermethodefuenf;

				logMessage("Dateiname des Update Packages: " + filePath, true);

				if (filePath.endsWith(".zip")) {

					logMessage("Boote im Recovery Modus mit der Datei \"" + filePath + "\"", true);
					filePath = recovery_sdcarddir + "/" + filePath;

					rebootinRecoveryMode(filePath, allowWipeData, true, false);
				} else {
					logMessage("Das Updatepackage \"" + filePath + "\" endet nicht mit .zip!", true);
					showDialogwithTitleandMessageandokButton(getString(R.string.fehlerbeimentpacken));

				}

			}

		}

		// Extracts the archive and returns the name of the last contained .zip entry, or "" when
		// the extraction fails
		public String unzip(String zipFile, String location) throws IOException {
			String uncompressedFileName = "";

			int buffersize = 4096;
			// Counters are reset so that progress starts from zero for each archive.
			sizeofFileinBytes = 0;
			currentextractedBytes = 0;

			try {
				int size;

				byte[] buffer = new byte[buffersize];

				// A trailing slash is added so that entry names can be appended directly.
				if (!location.endsWith("/")) {
					location += "/";
				}

				sizeofFileinBytes = new File(zipFile).length();
				File f = new File(location);
				if (!f.isDirectory()) {
					f.mkdirs();
				}
				ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), buffersize));
				try {
					ZipEntry ze = null;
					while ((ze = zin.getNextEntry()) != null) {
						String path = location + ze.getName();

						File unzipFile = new File(path);

						// Entries that would resolve outside the target directory, such as
						// "../x.zip", are skipped and not written.
						if (!isInsideDirectory(f, unzipFile)) {
							Log.d(TAG, "Skipping zip entry outside of target directory: " + ze.getName());
							continue;
						}

						// The last .zip entry wins, and its name keeps any folder inside the
						// archive, e.g. "pkg/update.zip".
						if (path.endsWith(".zip"))
							uncompressedFileName = ze.getName();

						if (ze.isDirectory()) {
							if (!unzipFile.isDirectory()) {
								unzipFile.mkdirs();
							}
						} else {
							// check for and create parent directories if they don't exist
							File parentDir = unzipFile.getParentFile();
							if (null != parentDir) {
								if (!parentDir.isDirectory()) {
									parentDir.mkdirs();
								}
							}

							// unzip the file
							FileOutputStream out = new FileOutputStream(unzipFile, false);
							// Existing files are overwritten, because the stream is opened without
							// append.
							BufferedOutputStream fout = new BufferedOutputStream(out, buffersize);

							try {
								while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
									currentextractedBytes = currentextractedBytes + size;

									fout.write(buffer, 0, size);

									// Progress is published after every buffer of up to 4,096
									// bytes.
									publishProgress();
								}
								zin.closeEntry();
							} finally {
								fout.flush();
								fout.close();
							}
						}

					}

				} finally {
					zin.close();
				}

			} catch (Exception e) {
				Log.e(TAG, "Unzip exception", e);
				uncompressedFileName = "";
			}

			return uncompressedFileName;
		}

		/**
		 * Canonical paths resolve ".." parts and links before the check, and the separator added
		 * to the base keeps "/mnt/sd" from matching "/mnt/sdcard2/x".
		 */
		private boolean isInsideDirectory(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
	}

	/**
	 * Only opens the install dialog; the reboot itself starts after the user confirms there.
	 */
	public void rebootinRecoveryMode(String pathofpackageFile, Boolean secondchoice, boolean showotapackageDescription, boolean wipeData) {

		showDialogwithTitleandMessageandUserselection(pathofpackageFile, secondchoice, showotapackageDescription,
				wipeData);
	}

	/**
	 * The result keeps the leading slash, e.g. "/a/b.zip" gives "/b.zip"; a path without any slash
	 * makes lastIndexOf return -1 and substring throw.
	 */
	public String extractFilenamefromPath(String path) {
		int slashpos = path.lastIndexOf("/");

		return path.substring(slashpos);
	}

	// This function is called by the BroadcastReceiver to show Progress value in
	// the Progressbar
	public void showDownloadProgress(long bytesDownloaded, long bytesTotal) {

		if (bytesDownloaded <= bytesTotal) {

			final long progressinPercent = 100 * bytesDownloaded / bytesTotal;
			int percentasInt = 1;
			if (progressinPercent != 0) {
				percentasInt = (int) progressinPercent;
			}

			progressBar.setProgress(percentasInt);
			progressinPercentTextview.setText(percentasInt + "%");

			progressxofyTextview.setText(bytesDownloaded / 1000000 + " " + getString(R.string.xofy) + " "
					+ bytesTotal / 1000000 + " MB");
		}
	}

	/**
	 * For DIALOG_ALERT the dialog is built and shown at once, and the superclass result is what
	 * gets returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		@SuppressWarnings("deprecation")
		Dialog dialog;
		switch (id) {
		case DIALOG_ALERT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.updatewurdeheruntergeladen) + ".\n"
					+ getString(R.string.bittestartensiedasgeraetneu));
			String ok = getString(R.string.dialog_ok);

			builder.setPositiveButton(ok, null);
			dialog = builder.create();
			dialog.show();
			break;
		}

		}
		return super.onCreateDialog(id);
	}

	/**
	 * Feeds the whole file through MD5 in 1,024-byte reads and returns the 16 digest bytes.
	 */
	@SuppressWarnings("resource")
	public static byte[] createChecksum(String filename) throws Exception {
		InputStream fis = new FileInputStream(filename);

		byte[] buffer = new byte[1024];
		MessageDigest complete = MessageDigest.getInstance("MD5");
		int numRead;

		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				complete.update(buffer, 0, numRead);
			}
		} while (numRead != -1);

		fis.close();
		return complete.digest();
	}

	/**
	 * Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte 0x0A
	 * becomes "10a" and then "0a", giving a 32-character lower-case string.
	 */
	public String ermittleMD5WerteinerDatei(String uri) throws Exception {
		String md5Hash = "";

		// convert the digest bytes to a lower case hex string
		byte[] b = createChecksum(uri);
		for (int i = 0; i < b.length; i++) {
			md5Hash += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
		}
		Log.d(TAG, "Ermittelter MD5: " + md5Hash);
		return md5Hash;
	}

	/**
	 * Writes nothing unless showDebugMessages is set; it appends to a view, so callers must be on
	 * the UI thread.
	 */
	public void logMessage(String Message, Boolean withtimestamp) {

		if (showDebugMessages) {

			Date date = new Date();
			System.out.println("Zeit und Datum : " + formatter.format(date));

			if (withtimestamp)
				logTextview.append(formatter.format(date) + " " + Message + "\n");
			else
				logTextview.append(Message + "\n");
		}
	}

	/**
	 * For request code 1, the path picked in the file browser is rewritten from the app's storage
	 * path to the one recovery sees, e.g. with isd "/storage/emulated/0" and risd "/sdcard",
	 * "/storage/emulated/0/update.zip" becomes "/sdcard/update.zip".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult:" + requestCode);

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Code executed if user selected file from file browser

				String updatePackageFile = data.getStringExtra("UpdatePackageFile");
				Log.d(TAG, "updatePackageFile: " + updatePackageFile + " wurde ausgewählt");
				logMessage("gewählte Updatedatei: " + updatePackageFile, true);

				String file;
				islocalUpdate = true;

				if (islocalUpdatemodefromSDCard) {
					file = updatePackageFile.replace(external_sdcarddir, recovery_external_sdcarddir);
				} else {
					file = updatePackageFile.replace(internal_sdcarddir, recovery_internal_sdcarddir);
				}
				newUpdateAvailable = false;
				// A local install always uses method 5 and opens the install dialog without the
				// wipe checkbox.
				updateMethod = 5;

				rebootinRecoveryMode(file, false, true, false);

			}
		} else if (requestCode == REQUEST_CODE_CREATE_FILE && resultCode == RESULT_OK) {

			Uri fileUri = data.getData();
			Log.d(TAG, "fileUri:" + fileUri.toString());
		}
	}

	/**
	 * Sends an event only while useGoogleAnalytics is set.
	 */
	public void logEventforGA(String category, String action, String label) {

		if(useGoogleAnalytics) EasyTracker.getInstance(activityContext).send(MapBuilder.createEvent(category, action, label, null).build());

	}

	/**
	 * Hashes base.apk in the first /data/app entry accepted by AppDirFilter; it returns "" when
	 * nothing is found or the hash cannot be computed.
	 */
	public String getMd5HashOfCustomAppOnDevice(String customApp) {
		Log.d(TAG, "Ermittle den MD5 Hash der App " + customApp + " auf de Gerät");

		File dir = new File("/data/app/");
		File[] files = dir.listFiles(new AppDirFilter(customApp));
		Log.d(TAG, "Ermittle den MD5 Hash der App auf de Gerät 1 " + files.length);
		if(files.length>0) {
			
			File apkfile = files[0];

				Log.d(TAG, "Ermittle den MD5 Hash der App auf de Gerät 2");

				String pathOfAPK = "/data/app/" + apkfile.getName() + "/base.apk";
				Log.d(TAG, "Ermittle den MD5 Hash der App auf de Gerät 2: " + pathOfAPK);
				
				File f = new File(pathOfAPK);
				if (f.exists()) {
					Log.d(TAG, "Die Datei: " + pathOfAPK + " existiert");
					try {
						return ermittleMD5WerteinerDatei(pathOfAPK);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}
			
		}
		
		return "";
		
	}
	
	/**
	 * Hands the file to the package installer by a view intent with the APK MIME type; it returns
	 * true once the activity has been started.
	 */
	public boolean installAppFromApkPackage(String uriString){
		Log.d(TAG, "Installiere heruntergeladene App mit URI " + uriString);
		
		Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(uriString)),
				"application/vnd.android.package-archive");
		startActivity(promptInstall);
		
		return true;
	}

	/**
	 * Looks through installed apps under /data/app whose package name starts with the given name
	 * and returns the versionName of the last match, or "0" when none matches.
	 */
	public String getVersionOfInstalledApp(String CustomAppName) {
		
		String versionName="0";
		
		Log.d(TAG, "Looking for version number of App named " + CustomAppName);

		final PackageManager pm = getPackageManager();
		List<ApplicationInfo> packageapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageapp : packageapps) {
			
			String sourceDir = packageapp.sourceDir;
			String packageName = packageapp.packageName;
			PackageInfo pInfo;
			
			// all user installed apps are in dir "/data/app/" (all system
			// apps are in "/system/app/")
			if ((sourceDir.startsWith("/data/app/") && packageName.startsWith(CustomAppName))) {
				Log.d(TAG, "Installed package :" + packageName);
				Log.d(TAG, "Source dir : " + sourceDir);
				try {
					pInfo = pm.getPackageInfo(packageapp.packageName, 0);
					versionName = pInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

				Log.d(TAG, "App Version: " + versionName);

			}

		}
		
		Log.d(TAG, "App Version on device: " + versionName);
		return versionName; 
		
	}
	
	/**
	 * Strips dots and spaces (and hyphens on the device side), then pads or cuts both strings to 9
	 * digits so they compare as integers: "1.2.3" gives 123000000 and "1.2" gives 120000000, so
	 * the server is newer. Nine digits always fit in an int, and an unparsable value leaves the
	 * server at 0 and the device at 1, so the result is false.
	 */
	public boolean appOnServerIsNewer(String appVersionOnServer,String appVersionOnDevice){
		boolean result = false;
		int appVersionOnServerInt = 0;
		int appVersionOnDeviceInt = 1;
		Log.d(TAG,"appVersionOnServer:"+appVersionOnServer);
		Log.d(TAG,"appVersionOnDevice:"+appVersionOnDevice);
		
		appVersionOnServer = appVersionOnServer.replace(".", "");
		appVersionOnServer = appVersionOnServer.replace(" ", "");
		
		if(appVersionOnServer.length()>9) appVersionOnServer = appVersionOnServer.substring(0, 9); 
		else if(appVersionOnServer.length()<9) {
			for(int i = appVersionOnServer.length(); i < 9; i++) {
				appVersionOnServer += "0";
			}
		}

		appVersionOnDevice = appVersionOnDevice.replace(".", "");
		appVersionOnDevice = appVersionOnDevice.replace("-", "");
		appVersionOnDevice = appVersionOnDevice.replace(" ", "");
		
		if(appVersionOnDevice.length()>9) appVersionOnDevice = appVersionOnDevice.substring(0, 9); 
		else if(appVersionOnDevice.length()<9) {
			for(int i = appVersionOnDevice.length(); i < 9; i++) {
				appVersionOnDevice += "0";
			}
		}

		Log.d(TAG,"appVersionOnServer with length 9:"+appVersionOnServer);
		Log.d(TAG,"appVersionOnDevice with length 9:"+appVersionOnDevice);
		
		try {
			appVersionOnServerInt = Integer.parseInt(appVersionOnServer);
		} catch(NumberFormatException e) {
			Log.d(TAG, e.getMessage());
		}
		try {
			appVersionOnDeviceInt = Integer.parseInt(appVersionOnDevice);
		} catch(NumberFormatException e) {
			Log.d(TAG, e.getMessage());
		}

		Log.d(TAG,"appVersionOnServerInt:"+appVersionOnServerInt);
		Log.d(TAG,"appVersionOnDeviceInt:"+appVersionOnDeviceInt);
		
		if(appVersionOnServerInt>appVersionOnDeviceInt){
			result = true;
		}
		
		
		return result;
	}

	/**
	 * Keeps the latest raw "level" and "plugged" extras in static fields for
	 * recoveryRebootisallowed.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			batteryChargingLevel = intent.getIntExtra("level", 0);
			devicesispluggedStatus = intent.getIntExtra("plugged", 0);
		}

	};

	ListView msgList;
}
