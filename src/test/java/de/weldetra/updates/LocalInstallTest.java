/*
 * Tests the product parameters that shape the options menu, the local install items, and the file
 * browser, against the stub update server serving files from a temporary packages folder. Each
 * test writes a params file, builds Updates, and opens its menu twice so the parameters are
 * fetched. Some tests then open FileBrowser from a menu item, click its rows, hand its result back
 * to Updates, and read the recovery command written after the install dialog is confirmed. The
 * internal folder holds a fixed tree: one directory containing an image file, a zip, and a text
 * file.
 */
package de.weldetra.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import updateserver.UpdateServer;

/** Jobs 8 to 11: product parameters, the options menu, the file browser and local installs. */
@RunWith(RobolectricTestRunner.class)
public class LocalInstallTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File packages;
	private File internal;
	private Updates updates;
	private ShadowActivity.IntentForResult request;

	@Before
	public void setUp() throws Exception {
		// Each file holds a single byte; only names, types and layout matter to the browser.
		packages = tmp.newFolder("packages");
		internal = tmp.newFolder("internal");
		new File(internal, "a_dir").mkdir();
		Files.write(new File(internal, "a_dir/c.img").toPath(), new byte[1]);
		Files.write(new File(internal, "b.zip").toPath(), new byte[1]);
		Files.write(new File(internal, "notes.txt").toPath(), new byte[1]);
		// The folder is named after the model passed to Device.setUp below, and params.properties
		// is written into it later.
		new File(packages, "AEON").mkdir();
		// Port 0 lets the server take any free port, which is read back to build the app's server
		// URL.
		server = UpdateServer.start(0, packages);
		Device.setUp("AEON", "1.0.0", "http://localhost:" + server.getAddress().getPort() + "/OtaApp");
		Device.connectWifi();
		// Granting both permissions up front means a storage permission check finds them granted
		// and does not prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Removes any command file left by an earlier test, so the file read later was written by
		// this test.
		new File("/cache/recovery/command").delete();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Opens the options menu for the second time, which asks the server for the product parameters. */
	private Menu menuWithParams(String params) throws Exception {
		// The params file is written before Updates is built, so the request for the parameters
		// reads this content.
		Files.write(new File(packages, "AEON/params.properties").toPath(), params.getBytes(StandardCharsets.UTF_8));
		updates = Robolectric.buildActivity(Updates.class).setup().get();
		updates.invalidateOptionsMenu();
		// The idle between the two calls lets the first menu build finish. finishTasks then waits
		// for the parameter request's task and delivers its result to the menu before the menu is
		// returned.
		Device.idle();
		updates.invalidateOptionsMenu();
		Device.finishTasks();
		return updates.optionsMenu;
	}

	private FileBrowser openFileBrowser(int menuItem) {
		// The menu item must start FileBrowser for a result. The recorded intent then builds the
		// browser the way the system would start it.
		shadowOf(updates).clickMenuItem(menuItem);
		request = shadowOf(updates).getNextStartedActivityForResult();
		assertEquals(FileBrowser.class.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(FileBrowser.class, request.intent).setup().get();
	}

	private static String listing(Activity browser) {
		ListAdapter adapter = ((FileBrowser) browser).getListAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			IconifiedText item = (IconifiedText) adapter.getItem(i);
			// The kind of each icon is read from the resource the drawable was created from, so
			// /b.zip shows as "/b.zip:zip".
			out.append(item.getText()).append(':').append(shadowOf(item.getIcon()).getCreatedFromResId() == R.drawable.folder
					? "folder" : shadowOf(item.getIcon()).getCreatedFromResId() == R.drawable.zipfile ? "zip" : "file").append(' ');
		}
		return out.toString().trim();
	}

	private static void click(FileBrowser browser, String text) {
		ListAdapter adapter = browser.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((IconifiedText) adapter.getItem(i)).getText().equals(text)) {
				shadowOf(browser.getListView()).populateItems();
				shadowOf(browser.getListView()).performItemClick(i);
				Device.idle();
				return;
			}
		}
		// Fails the test when no row carries the given text.
		throw new AssertionError(text + " not listed");
	}

	/** Hands the file browser's result back to Updates, as the system does. */
	private void returnResult(FileBrowser browser) {
		// A selection must make the browser finish itself before its result is passed on.
		assertTrue(browser.isFinishing());
		// Robolectric finds the request code by matching the intent that started the browser, so
		// Updates receives the result under its original request.
		shadowOf(updates).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		Device.idle();
	}

	private String installAndReadCommand() throws Exception {
		// Reports 80% battery with no charger, then confirms the install dialog that the battery
		// report lets through.
		Device.battery(80, 0);
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
		return new String(Files.readAllBytes(new File("/cache/recovery/command").toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void aboutItemAndProductParametersDecideTheMenu() throws Exception {
		// With localupdate=2 only the external item is shown, and the esd path becomes the app's
		// external card directory.
		Menu menu = menuWithParams("localupdate=2\nesd=" + internal + "\n");
		assertFalse(menu.getItem(1).isVisible());
		assertTrue(menu.getItem(2).isVisible());
		assertEquals(internal.toString(), Updates.external_sdcarddir);

		shadowOf(updates).clickMenuItem(R.id.menu_info);
		// The about dialog's text begins with a fixed title and version line.
		assertTrue(Device.dialogText().startsWith("Update App für ODYS Tablet PCs\n\nVersion 1.0 vom 08.10.2018"));
	}

	@Test
	public void serverDownHidesTheLocalItemsAndLogsIt() throws Exception {
		// The server is stopped before the menu asks for the parameters.
		server.stop(0);
		Updates.showDebugMessages = true;
		Menu menu = menuWithParams("");
		// Running the main looper 10 s ahead lets work posted with a delay of up to 10 s happen
		// before the checks.
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);

		assertFalse(menu.getItem(1).isVisible());
		assertFalse(menu.getItem(2).isVisible());
		String log = ((android.widget.TextView) updates.findViewById(R.id.logMessagetextView)).getText().toString();
		// Debug mode is on, so the connection failure is written to the on-screen log.
		assertTrue(log.contains(updates.getString(R.string.serverkeineverbindung)));
	}

	@Test
	public void packageFromInternalStorageIsInstalledFromTheRecoveryDir() throws Exception {
		// isd is the folder that is browsed, and risd is the path recovery sees for it, so /b.zip
		// becomes /sdcard/b.zip in the command.
		Menu menu = menuWithParams("localupdate=1\nisd=" + internal + "\nrisd=/sdcard\n");
		assertTrue(menu.getItem(1).isVisible());
		FileBrowser browser = openFileBrowser(R.id.menu_installlocal);
		// The image file is listed with the zip icon as well, as the subfolder listing below
		// shows.
		assertEquals("/a_dir:folder /b.zip:zip /notes.txt:file", listing(browser));

		click(browser, "/b.zip");
		returnResult(browser);
		assertEquals("--update_package=/sdcard/b.zip\n--locale=en_US\n", installAndReadCommand());
	}

	@Test
	public void packageFromTheSdCardIsInstalledAndAMissingCardIsReported() throws Exception {
		// The card path does not exist, so the item shows a dialog asking for a card and starts no
		// browser.
		menuWithParams("localupdate=2\nesd=" + internal + "/missing\n");
		shadowOf(updates).clickMenuItem(R.id.menu_installexternal);
		assertEquals(updates.getString(R.string.bittesdkarteeinlegen), Device.dialogText());
		assertNull(shadowOf(updates).getNextStartedActivityForResult());

		// A second call builds a new Updates with the card folder present and a recovery prefix.
		// The path /a_dir/c.img is then placed under /external_sd.
		menuWithParams("localupdate=2\nesd=" + internal + "\nresd=/external_sd\n");
		FileBrowser browser = openFileBrowser(R.id.menu_installexternal);
		click(browser, "/a_dir");
		click(browser, "/c.img");
		returnResult(browser);
		assertEquals("--update_package=/external_sd/a_dir/c.img\n--locale=en_US\n", installAndReadCommand());
	}

	@Test
	public void fileBrowserGoesUpAndOffersCopyingOtherFilesInDebugMode() throws Exception {
		menuWithParams("localupdate=1\nisd=" + internal + "\n");
		FileBrowser browser = openFileBrowser(R.id.menu_installlocal);
		click(browser, "/a_dir");
		// Inside a subfolder, a ".." row comes first and leads back to the parent.
		assertEquals("..:folder /c.img:zip", listing(browser));
		click(browser, "..");
		assertEquals("/a_dir:folder /b.zip:zip /notes.txt:file", listing(browser));

		// Outside debug mode, clicking a file that is not a package does nothing: the browser
		// stays open and no popup appears.
		click(browser, "/notes.txt");
		assertFalse(browser.isFinishing());
		assertNull(ShadowPopupMenu.getLatestPopupMenu());
		Updates.showDebugMessages = true;
		// In debug mode, the same click shows a popup whose first item is the copy action.
		click(browser, "/notes.txt");
		assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
		assertEquals(browser.getString(R.string.menu_copy), ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle());
	}
}
