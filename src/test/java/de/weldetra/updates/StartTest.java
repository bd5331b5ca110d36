package de.weldetra.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Job 1: the start and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void recognisedDeviceShowsFiveRowsAndStartsTheService() {
		Device.setUp("AEON", "V1.0.0", "http://localhost:1/OtaApp");
		ActivityController<Updates> controller = Robolectric.buildActivity(Updates.class).setup();
		Updates updates = controller.get();

		assertEquals("Jetzt aktualisieren | Nach einer neuen Firmware suchen und sie installieren\n"
				+ "Automatische Aktualisierung | Alle drei Tage über WLAN nach Updates suchen [x]\n"
				+ "Geräteinformationen | Modell: ODYS Aeon, Firmware: 1.0.0\n"
				+ "Hilfe | Hinweise zur Aktualisierung\n"
				+ "Rechtliche Hinweise | Impressum und Lizenz\n", Device.rows(updates));
		assertNull(Device.dialogText());
		assertEquals(UpdaterService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(updates).getLastRequestedPermission().requestedPermissions[1]);

		controller.pause().stop();
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("activityStart Updates")));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("activityStop Updates")));
	}

	@Test
	public void aLanguageWithoutCountryStarts() {
		Locale.setDefault(new Locale("de"));
		Device.setUp("AEON", "1.0.0", "http://localhost:1/OtaApp");
		Updates updates = Robolectric.buildActivity(Updates.class).setup().get();

		assertTrue(Device.rows(updates).startsWith("Jetzt aktualisieren"));
	}

	@Test
	public void unrecognisedDeviceGetsTheUpToDateDialogAndNoService() {
		Device.setUp("robolectric", "", "http://localhost:1/OtaApp");
		Robolectric.buildActivity(Updates.class).setup();

		assertEquals("Das Gerät ist auf dem aktuellen Stand (1).", Device.dialogText());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void modelIsToldApartByTheBuildProduct() {
		Device.setUp("NOON", "1.0", "http://localhost:1/OtaApp");
		org.robolectric.shadows.ShadowSystemProperties.override("ro.build.product", "rk30sdk");
		Updates updates = Robolectric.buildActivity(Updates.class).setup().get();

		assertTrue(Device.rows(updates).contains("Modell: ODYS Noon i970, Firmware: 1.0\n"));
		assertEquals("NOON970", Updates.queryproductModel);
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
