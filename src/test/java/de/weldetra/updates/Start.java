package de.weldetra.updates;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start on the Robolectric device: mvn test -Dtest=Start [-Dmodel=AEON] [-Dversion=1.0.0]
 * [-Dport=2302]. Left out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceDownloadManager.class)
public class Start {

	@Test
	public void start() throws Exception {
		Device.setUp(System.getProperty("model", "AEON"), System.getProperty("version", "1.0.0"),
				"http://localhost:" + System.getProperty("port", "2302") + "/OtaApp");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(launcherClass).setup().get();
		UpdaterService service = Device.startRequestedService();
		Device.idle();
		System.out.println("== " + activity.getTitle() + " ==");
		System.out.print(Device.rows(activity));
		System.out.println(service == null ? "(no UpdaterService)" : "(UpdaterService started)");
		String dialog = Device.dialogText();
		if (dialog != null) {
			System.out.println("-- Dialog --\n" + dialog);
		}
	}
}
