/*
 * Shows an about text built from Updates.appVersionName and Updates.lastVersionDate, followed
 * shortly afterwards by the legal notice and the contents of the asset licence.txt. onCreate fills
 * the about view and hides the back button. onStart then posts showLegalNotice 20 ms later; it
 * reads the asset on the main thread, fills a second text view and only then reveals the back
 * button. When Updates.useGoogleAnalytics is set, analytics start and stop in onStart and onStop.
 */
package de.weldetra.updates;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LegalNotice extends Activity {
	
	Button button_back;
	
	@Override
	protected void onStart() {
		super.onStart();
		if ( Updates.useGoogleAnalytics ) {	
		  EasyTracker.getInstance(this).activityStart(this);
		}
		// Posted on every onStart, so returning to the screen reads the asset and sets the text
		// again.
		new Handler().postDelayed(showLegalNotice, 20);
	}
	
	
	@Override
	protected void onStop() {
	   super.onStop();
	   if ( Updates.useGoogleAnalytics ) {	
	     EasyTracker.getInstance(this).activityStop(this);
	   }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String sMenuAbout = getResources().getString(R.string.menu_about_details);
		getActionBar().setTitle(sMenuAbout);
		setContentView(R.layout.activity_legalnotice);
		TextView about = (TextView) findViewById(R.id.abouttextView);
		about.setText("Update App " + getResources().getString(R.string.fuer) + " Sample Tablet PCs" + 
		               "\n\n" + "Version " + Updates.appVersionName + " " + getResources().getString(R.string.vom) + " " + Updates.lastVersionDate + "\n\n" 
				       +  "(c) Sample Devices Ltd");	
		
		button_back = (Button) findViewById(R.id.cancelButton);
		// The button stays hidden until showLegalNotice has filled in the notice.
		button_back.setVisibility(View.GONE);
	}
	
	public void goBack(View view) {
		finish();
	}
	
	private Runnable showLegalNotice = new Runnable(){
	   public void run() {
			TextView about = (TextView) findViewById(R.id.logMessagetextView);
			about.setText(getString(R.string.legalnotice) + "\n\n" + readTextfile("licence.txt"));
			button_back.setVisibility(View.VISIBLE);
	   }
	};

	
	/**
	 * Copies the asset one byte at a time into memory. If an IOException occurs, whatever was read
	 * so far is returned, possibly an empty string.
	 */
	private String readTextfile(String filename) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                InputStream in = getAssets().open(filename);
                Log.d("UpdaterService", "Lese Textdatei!");
                System.out.println(in);
                int ch;
                while ((ch = in.read()) !=-1)
                {
                    baos.write(ch);
                }
                in.close();
                
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Converts the bytes using the platform default charset.
            return baos.toString();
	
	}		
	
}
