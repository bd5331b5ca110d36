package de.weldetra.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

/**
 * Jobs 2, 3 and 12: check by hand, download, verify and install, and the background check, against
 * the stub update server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceDownloadManager.class)
public class OnlineUpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File packages;
	private File sd;
	private ActivityController<Updates> controller;
	private Updates updates;
	/**
	 * The model name decides which product folder addPackage writes to. One test changes it before
	 * adding its package.
	 */
	private String product = "AEON";

	@Before
	public void setUp() throws Exception {
		packages = tmp.newFolder("packages");
		sd = tmp.newFolder("sd");
		server = UpdateServer.start(0, packages);
		Device.setUp("AEON", "1.0.0", "http://localhost:" + server.getAddress().getPort() + "/OtaApp");
		new File("/cache/recovery/command").delete();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private File addPackage(String version, String name, byte[] content, String params) throws Exception {
		// The params file is rewritten on every call from the same base plus the extra lines, so
		// the last call decides the parameters. In the first test, the 0.9.9 call writes the same
		// params as the 1.0.1 call.
		File dir = new File(packages, product + "/" + version);
		dir.mkdirs();
		Files.write(new File(packages, product + "/params.properties").toPath(),
				("sd=" + sd + "\nrsd=/sdcard\nWipeCache=1\n" + params).getBytes(StandardCharsets.UTF_8));
		File file = new File(dir, name);
		Files.write(file.toPath(), content);
		return file;
	}

	private void checkByHand() throws Exception {
		controller = Robolectric.buildActivity(Updates.class).setup();
		updates = controller.get();
		// Wi-Fi is connected after the activity is set up but before row 0 starts the check.
		// finishTasks then lets the check's task finish and show its dialog.
		Device.connectWifi();
		Device.clickRow(updates, 0);
		Device.finishTasks();
	}

	private String recoveryCommand() throws Exception {
		return new String(Files.readAllBytes(new File("/cache/recovery/command").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reads the activity's private downloading flag by reflection; it stays true while the app
	 * polls the download. A reflection failure is turned into an assertion error.
	 */
	private boolean polling() {
		try {
			java.lang.reflect.Field downloading = Updates.class.getDeclaredField("downloading");
			downloading.setAccessible(true);
			return downloading.getBoolean(updates);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Counts the registered receivers listening for finished downloads, to check that a second
	 * download does not add one alongside the first.
	 */
	private long downloadReceivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).count();
	}

	private List<String> rebootReasons() {
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		return shadowOf(pm).getRebootReasons();
	}

	@Test
	public void updateIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
		byte[] firmware = "firmware 1.0.1".getBytes(StandardCharsets.UTF_8);
		// The older 0.9.9 package is not the one offered. The size shown, 14 B, is the byte length
		// of the 14-character text "firmware 1.0.1".
		addPackage("1.0.1", "update.zip", firmware, "");
		addPackage("0.9.9", "update.zip", new byte[1], "");
		checkByHand();
		// The expected text ends with the two button labels, because dialogText collects them as
		// well.
		assertEquals("Die Firmware 1.0.1 für AEON ist verfügbar.\nDateigröße: 14 B.\nNein\nJa", Device.dialogText());

		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, updates.findViewById(R.id.downloadarea).getVisibility());
		// A wake lock is held while the download runs and is released once it has completed and
		// been saved.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Device.completeDownload(updates.downloadId);
		assertEquals("100%", ((TextView) updates.findViewById(R.id.TextView05)).getText().toString());
		assertArrayEquals(firmware, Files.readAllBytes(new File(sd, "odys_update.zip").toPath()));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// 40% battery with no charger is enough to install. The command carries --wipe_cache
		// because the params set WipeCache=1.
		Device.battery(40, 0);
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("--update_package=/sdcard/odys_update.zip\n--wipe_cache\n--locale=en_US\n", recoveryCommand());
		assertEquals(List.of("recovery"), rebootReasons());
	}

	@Test
	public void packageZipIsUnpackedAndTheZipInsideInstalledWithWipeData() throws Exception {
		// The package zip holds a text file and the inner firmware zip; after unpacking, the inner
		// zip is expected in the sd folder.
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("readme.txt"));
			out.write(1);
			out.putNextEntry(new ZipEntry("firmware_1.0.2.zip"));
			out.write("inner".getBytes(StandardCharsets.UTF_8));
		}
		addPackage("1.0.2", "odys_package.zip", zip.toByteArray(), "WipeData=1\n");
		checkByHand();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Device.completeDownload(updates.downloadId);
		// Unpacking runs as a task, so it is waited for before the file is read.
		Device.finishTasks();
		assertEquals("inner", new String(Files.readAllBytes(new File(sd, "firmware_1.0.2.zip").toPath()), StandardCharsets.UTF_8));

		// At 10% the install dialog still appears because a charger is connected (plugged 1). The
		// wipe checkbox is shown because the params set WipeData=1.
		Device.battery(10, 1);
		CheckBox wipe = (CheckBox) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.installcheckBox1);
		assertEquals(View.VISIBLE, wipe.getVisibility());
		wipe.performClick();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Ticking the wipe box adds a second confirmation before the command is written. In the
		// command, --wipe_data comes before --wipe_cache.
		assertEquals(updates.getString(R.string.benutzerdatenloeschenbestaetigung), Device.dialogText());
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("--update_package=/sdcard/firmware_1.0.2.zip\n--wipe_data\n--wipe_cache\n--locale=en_US\n",
				recoveryCommand());
	}

	@Test
	public void lowBatteryWarnsAndDoesNotReboot() throws Exception {
		addPackage("1.0.1", "update.zip", new byte[100], "");
		checkByHand();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Device.completeDownload(updates.downloadId);
		// 39% without a charger is one point below the 40% that passed in the first test. It gives
		// a warning to connect the charger instead of a command file or a reboot.
		Device.battery(39, 0);
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);

		assertEquals("Bitte das Netzteil anschliessen!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(rebootReasons().isEmpty());
		assertFalse(new File("/cache/recovery/command").exists());
	}

	@Test
	public void aFileChangedOnTheServerFailsVerification() throws Exception {
		File file = addPackage("1.0.1", "update.zip", new byte[100], "");
		checkByHand();
		// The file grows from 100 to 101 bytes after the check offered it, so the downloaded file
		// fails verification and is not kept in the sd folder.
		Files.write(file.toPath(), new byte[101]);
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Device.completeDownload(updates.downloadId);

		assertEquals(updates.getString(R.string.ueberpruefungfehlgeschlagen), Device.dialogText());
		assertFalse(new File(sd, "odys_update.zip").exists());
	}

	@Test
	public void aBrokenPackageZipIsNotInstalled() throws Exception {
		// Random bytes from a fixed seed are hard to compress, so cutting the zip at 10000 bytes
		// falls inside the 20000-byte entry and leaves a zip that cannot be unpacked.
		byte[] firmware = new byte[20000];
		new java.util.Random(1).nextBytes(firmware);
		java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("firmware_1.0.2.zip"));
			out.write(firmware);
		}
		addPackage("1.0.2", "odys_package.zip", java.util.Arrays.copyOf(zip.toByteArray(), 10000), "");
		checkByHand();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		Device.completeDownload(updates.downloadId);
		Device.finishTasks();

		assertEquals(updates.getString(R.string.fehlerbeimentpacken), Device.dialogText());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		addPackage("1.0.1", "update.zip", new byte[100], "");
		checkByHand();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) updates.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());

		updates.findViewById(R.id.cancelButton).performClick();
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertEquals(View.GONE, updates.findViewById(R.id.downloadarea).getVisibility());
		assertFalse(Updates.downloadActive);
	}

	@Test
	public void aFailedOrRemovedDownloadEndsItsPollingAndOneReceiverWaitsForTheNext() throws Exception {
		addPackage("1.0.1", "update.zip", new byte[100], "");
		checkByHand();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) updates.getSystemService(Context.DOWNLOAD_SERVICE);
		// Marking the request failed must end the polling without a completion broadcast.
		shadowOf(shadowOf(dm).getRequest(updates.downloadId)).setStatus(DownloadManager.STATUS_FAILED);
		Device.waitUntil(() -> !polling());
		assertFalse(polling());

		// The flag is cleared by hand so that the next check is accepted, since a set flag blocks
		// the check as shown in the last test.
		Updates.downloadActive = false;
		Device.clickRow(updates, 0);
		Device.finishTasks();
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, downloadReceivers());
		// After removal the query returns no row for the id, which must also end the polling.
		dm.remove(updates.downloadId);
		Device.waitUntil(() -> !polling());
		assertFalse(polling());

		// Destroying the activity must unregister its download receiver.
		controller.pause().stop().destroy();
		assertEquals(0, downloadReceivers());
	}

	@Test
	public void serverAnswersOtherThanAnUpdate() throws Exception {
		// A package with the device's own version gives the up-to-date message.
		addPackage("1.0.0", "update.zip", new byte[1], "");
		checkByHand();
		assertEquals(updates.getString(R.string.geraetaufaktstand), Device.dialogText());

		// Device.setUp resets the static settings for a model with no folder on the server, and
		// keeps the server URL.
		Device.setUp("GENIO", "1.0.0", Updates.serverUrl);
		checkByHand();
		assertEquals("Für das Produkt GENIO gibt es keine Updates.", Device.dialogText());

		// NeueAppVersion=1 makes the app offer a new app version. Confirming it opens the store
		// page for the app's own package.
		addPackage("1.0.1", "update.zip", new byte[1], "NeueAppVersion=1\n");
		Device.setUp("AEON", "1.0.0", Updates.serverUrl);
		checkByHand();
		assertEquals(updates.getString(R.string.neueappversionverfuegbar), Device.dialogText());
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=de.weldetra.updates"),
				shadowOf(updates).getNextStartedActivity().getData());

		// Pointing the URL at a package file gives an answer that is not a check result, and it is
		// reported as an unreachable server.
		Updates.serverUrl = Updates.serverUrl.replace("OtaApp", "AEON/1.0.1/update.zip");
		checkByHand();
		assertEquals(updates.getString(R.string.servernicherreichbar), Device.dialogText());
	}

	@Test
	public void noWifiActiveDownloadOrServerDownStopTheCheck() throws Exception {
		// Without connected Wi-Fi, the click only shows a toast and no dialog.
		updates = Robolectric.buildActivity(Updates.class).setup().get();
		Device.clickRow(updates, 0);
		assertEquals(updates.getString(R.string.bittewlanaktivieren), ShadowToast.getTextOfLatestToast());
		assertNull(Device.dialogText());

		Device.connectWifi();
		Updates.downloadActive = true;
		Device.clickRow(updates, 0);
		assertEquals(updates.getString(R.string.downloadnochaktiv), ShadowToast.getTextOfLatestToast());
		Updates.downloadActive = false;

		// With the server stopped, the progress dialog stays open until 10 s of looper time have
		// passed, after which the unreachable message replaces it.
		server.stop(0);
		Device.clickRow(updates, 0);
		Device.finishTasks();
		assertEquals(updates.getString(R.string.dialog_updateswerdengesucht) + " ...", Device.dialogText());
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(updates.getString(R.string.servernicherreichbar), Device.dialogText());
	}

	@Test
	public void backgroundCheckNotifiesAndTheNotificationLeadsToTheUpdate() throws Exception {
		// The model is changed before addPackage so the package is placed under the new model's
		// folder.
		product = "TAB10";
		Device.setUp(product, "1.0.0", Updates.serverUrl);
		ShadowSystemProperties.override("ro.product.ota.host", "ota.vendor-net.example");
		addPackage("1.0.1", "update.zip", new byte[10], "");
		Device.connectWifi();
		// Building Updates asks for UpdaterService, which startRequestedService then starts; the
		// test waits until a notification is posted.
		Robolectric.buildActivity(Updates.class).setup();
		Device.startRequestedService();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Device.waitUntil(() -> shadowOf(nm).size() > 0);

		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Software-Update", shadowOf(notification).getContentTitle());
		assertEquals("Die Firmware 1.0.1 für TAB10 ist verfügbar.", shadowOf(notification).getContentText());
		// Masking both flags checks that the notification is auto-cancelled and not ongoing.
		assertEquals(Notification.FLAG_AUTO_CANCEL,
				notification.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
		// The background check stores its time, which must fall within the last minute.
		assertTrue(prefs().getLong("lastautomaticcheckforUpdate", 0) > System.currentTimeMillis() - 60000);
		// The notification's intent opens Updates, which offers the same update again after its
		// task runs.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		updates = Robolectric.buildActivity(Updates.class, open).setup().get();
		Device.finishTasks();
		assertTrue(Device.dialogText().startsWith("Die Firmware 1.0.1 für TAB10 ist verfügbar."));
	}

	@Test
	public void backgroundCheckWaitsThreeDaysSinceTheLastOneAndEndsWithTheService() throws Exception {
		addPackage("1.0.1", "update.zip", new byte[10], "");
		Device.connectWifi();
		// 71 hours is one hour short of the three days (72 h) the check waits for, so no check
		// happens.
		long lastCheck = System.currentTimeMillis() - 71 * 3600 * 1000L;
		prefs().edit().putLong("lastautomaticcheckforUpdate", lastCheck).commit();
		Robolectric.buildActivity(Updates.class).setup();
		UpdaterService service = Device.startRequestedService();
		// The sleep gives a background check time to run if one had started. The stored time and
		// the static flag must stay unchanged.
		Thread.sleep(3000);

		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
		assertEquals(lastCheck, prefs().getLong("lastautomaticcheckforUpdate", 0));
		assertFalse(Updates.newUpdateAvailable);

		// Destroying the service must clear both the service's running flag and the app's static
		// one.
		service.onDestroy();
		assertFalse(service.isRunning);
		assertFalse(Updates.updaterServicerunning);
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the name must match the preferences file the app writes.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("OTA_PREFS", 0);
	}
}
