package de.weldetra.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 4, 5, 6, 7 and 13: automatic-update setting, debug mode, help, legal notice, back key. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private Updates updates;

	@Before
	public void setUp() {
		Device.setUp("AEON", "1.0.0", "http://localhost:1/OtaApp");
		updates = Robolectric.buildActivity(Updates.class).setup().get();
	}

	private boolean storedAutomaticUpdate() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("OTA_PREFS", 0).getBoolean("automaticUpdate", true);
	}

	private String log() {
		return ((TextView) updates.findViewById(R.id.logMessagetextView)).getText().toString();
	}

	@Test
	public void rowAndCheckboxSwitchAutomaticUpdateForTheNextStart() {
		Device.clickRow(updates, 1);
		assertFalse(Updates.automaticUpdate);
		assertFalse(storedAutomaticUpdate());
		updates = Robolectric.buildActivity(Updates.class).setup().get();
		assertTrue(Device.rows(updates).contains("Alle drei Tage über WLAN nach Updates suchen [ ]"));

		ListView list = (ListView) updates.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(1);
		((CheckBox) row.findViewById(R.id.checkBox)).performClick();
		assertTrue(Updates.automaticUpdate);
		assertTrue(storedAutomaticUpdate());

		list.getAdapter().getView(1, row, list);
		assertTrue(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
		assertTrue(storedAutomaticUpdate());
	}

	private void askForDebugMode(String password) {
		shadowOf(updates).clickMenuItem(R.id.menu_info);
		Device.clickDialog(DialogInterface.BUTTON_NEUTRAL);
		for (int i = 0; i < 12; i++) {
			Device.clickRow(updates, 2);
		}
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
		Device.clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void debugPasswordShowsTheLogAndRunsCommands() {
		askForDebugMode(Updates.debugPassword);
		EditText command = (EditText) updates.findViewById(R.id.commandeditText);
		assertEquals(View.VISIBLE, command.getVisibility());
		assertTrue(log().contains("Der Debugmodus wurde aktiviert."));

		command.setText("echo hallo welt");
		command.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Execute Command \"echo hallo welt\"\nhallo welt\n", log());
		assertEquals("", command.getText().toString());
	}

	@Test
	public void wrongPasswordLeavesDebugModeOff() {
		askForDebugMode("falsch");
		assertFalse(Updates.showDebugMessages);
		assertEquals(View.GONE, updates.findViewById(R.id.commandeditText).getVisibility());
		assertEquals("", log());
	}

	@Test
	public void helpPageShowsItsTitleAndTextAndGoesBack() {
		Device.clickRow(updates, 3);
		Intent intent = shadowOf(updates).getNextStartedActivity();
		HelpPage help = Robolectric.buildActivity(HelpPage.class, intent).setup().get();

		assertEquals("Software-Aktualisierung - Hilfe", help.getActionBar().getTitle());
		assertEquals(help.getText(R.string.help_content), ((TextView) help.findViewById(R.id.logMessagetextView)).getText());
		help.findViewById(R.id.cancelButton).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void legalNoticeShowsVersionAtOnceAndLicenceShortlyAfter() throws Exception {
		Device.clickRow(updates, 4);
		Intent intent = shadowOf(updates).getNextStartedActivity();
		LegalNotice notice = Robolectric.buildActivity(LegalNotice.class, intent).create().start().get();
		TextView legal = (TextView) notice.findViewById(R.id.logMessagetextView);
		View back = notice.findViewById(R.id.cancelButton);

		assertEquals("Update App für Sample Tablet PCs\n\nVersion 1.0 vom 08.10.2018\n\n(c) Sample Devices Ltd",
				((TextView) notice.findViewById(R.id.abouttextView)).getText().toString());
		assertEquals("", legal.getText().toString());
		assertEquals(View.GONE, back.getVisibility());

		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		String licence = new String(notice.getAssets().open("licence.txt").readAllBytes());
		assertEquals(notice.getString(R.string.legalnotice) + "\n\n" + licence, legal.getText().toString());
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(notice.isFinishing());
	}

	@Test
	public void backKeyMovesTheAppToTheBackground() {
		updates.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(updates).isTaskMovedToBack());
		assertFalse(updates.isFinishing());
	}
}
