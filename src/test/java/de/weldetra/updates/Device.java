/*
 * Plays the device around the app under Robolectric. It sets build properties and the app's static
 * settings, fakes Wi-Fi, battery broadcasts, service starts and the download manager, and drives
 * and reads the app's list and dialogs. Tests call setUp first, then trigger app actions, and call
 * idle, waitUntil or finishTasks so that queued main-looper work and AsyncTasks have run before
 * they assert. DeviceDownloadManager keeps each download's status, sizes and destination in its
 * shadow request; completeDownload updates them and query reports them.
 */
package de.weldetra.updates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSystemProperties;

/** The device's part, played for the app under Robolectric. */
public class Device {

	/**
	 * Like a device, the download manager reports a total size of -1 until it is known, and its
	 * cursor gives every column with any getter.
	 */
	@Implements(DownloadManager.class)
	public static class DeviceDownloadManager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected long enqueue(DownloadManager.Request request) {
			// The id comes from the base shadow, and the size of -1 stays in place until
			// completeDownload sets the real length.
			long id = super.enqueue(request);
			((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
			return id;
		}

		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// Builds one row per requested id. Ids whose request is gone are skipped, so querying
			// a removed download gives an empty cursor.
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
					DownloadManager.COLUMN_LOCAL_URI });
			for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
				DownloadManager.Request request = getRequest(id);
				// A request removed through DownloadManager.remove is no longer found here.
				if (request != null) {
					ShadowRequest r = Shadow.extract(request);
					cursor.addRow(new Object[] { id, r.getStatus(), r.getTotalSize(), r.getBytesSoFar(), r.getDestination() });
				}
			}
			return cursor;
		}
	}

	/** The build properties that the app reads, and the app's settings that live in static fields. */
	public static void setUp(String model, String version, String serverUrl) {
		// These are the two build properties the app reads for the device's model and firmware
		// version.
		ShadowSystemProperties.override("ro.product.model", model);
		ShadowSystemProperties.override("ro.product.version", version);
		// Static fields can outlive a single test, so every setting the app keeps in one is reset
		// here to its starting value.
		Updates.serverUrl = serverUrl;
		Updates.downloadActive = false;
		Updates.showDebugMessages = false;
		Updates.newUpdateAvailable = false;
		Updates.islocalUpdate = false;
		Updates.islocalUpdatemodefromSDCard = false;
		Updates.sleepModedeactivated = false;
		Updates.batteryChargingLevel = -1;
		Updates.devicesispluggedStatus = -1;
		Updates.wipeCache = false;
		Updates.allowWipeData = false;
	}

	public static void connectWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network is marked connected; other network types are left as they are.
		shadowOf(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(NetworkInfo.State.CONNECTED);
	}

	public static void battery(int level, int plugged) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("plugged", plugged));
		// Running the main looper delivers the broadcast to the app's receivers before this method
		// returns.
		idle();
	}

	/** Starts the service that the app asked for, as the system would. */
	public static UpdaterService startRequestedService() {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow application records every service start the app requested; this takes the
		// oldest one not yet taken, or null if none is waiting. startCommand passes flags 0 and
		// start id 1.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null
				: Robolectric.buildService(UpdaterService.class, intent).create().startCommand(0, 1).get();
	}

	/** Fetches the given download to its destination and reports it complete. */
	public static void completeDownload(long id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(id));
		File destination = new File(request.getDestination().getPath());
		destination.getParentFile().mkdirs();
		// The bytes are fetched for real from the request's URL, which in these tests points at
		// the stub HTTP server.
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Setting both sizes to the file length makes the app's progress reach 100%. The status is
		// set before the broadcast, so a query made from the app's receiver already sees a
		// finished download.
		request.setBytesSoFar(destination.length());
		request.setTotalSize(destination.length());
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the condition holds, for at most 15 s. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 15000 ms. On timeout the method returns quietly, so the caller's
		// following assertion is what fails.
		long end = System.currentTimeMillis() + 15000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The short sleep gives background threads time to post their work before the looper
			// runs again.
			Thread.sleep(20);
			idle();
		}
	}

	/** Lets the app's AsyncTasks, which run one after another, run to their end. */
	public static void finishTasks() throws InterruptedException {
		// The first idle lets pending main-thread code start its tasks. Because SERIAL_EXECUTOR
		// runs one task at a time in order, the latch is counted down only after every earlier
		// task has finished. The last idle then delivers the results those tasks posted to the
		// main thread. Waiting gives up after 15 s without failing.
		idle();
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(15, TimeUnit.SECONDS);
		idle();
	}

	public static void clickRow(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		// populateItems makes the list build its child rows, without which performItemClick has no
		// row to click.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** Clicks a button (DialogInterface.BUTTON_…) of the dialog on top. */
	public static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** The text of the dialog on top, or null. */
	public static String dialogText() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null both when no dialog was ever shown and when the latest one has been
		// dismissed.
		if (alert == null || !alert.isShowing()) {
			return null;
		}
		CharSequence message = shadowOf(alert).getMessage();
		if (message != null && message.length() > 0) {
			return message.toString();
		}
		// When there is no plain message, as with a custom layout, the text is collected from the
		// dialog's view tree. This can include the button labels, because buttons are TextViews.
		StringBuilder text = new StringBuilder();
		appendTexts(alert.getWindow().getDecorView(), text);
		return text.toString().trim();
	}

	/**
	 * Walks the tree depth-first, adding the text of each visible, non-empty TextView followed by
	 * a newline. The trim in dialogText removes the last newline.
	 */
	private static void appendTexts(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), text);
			}
		}
	}

	/** The main list's rows as the screen shows them: title, detail and, where shown, the checkbox. */
	public static String rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row is built for each position by passing no view to reuse. A row reads, for
			// example, "title | detail [x]".
			View row = list.getAdapter().getView(i, null, list);
			out.append(((TextView) row.findViewById(R.id.textUeber)).getText()).append(" | ")
					.append(((TextView) row.findViewById(R.id.textDetail)).getText());
			android.widget.CheckBox box = (android.widget.CheckBox) row.findViewById(R.id.checkBox);
			// Rows whose checkbox is hidden add no marker.
			if (box.getVisibility() == View.VISIBLE) {
				out.append(box.isChecked() ? " [x]" : " [ ]");
			}
			out.append('\n');
		}
		return out.toString();
	}
}
