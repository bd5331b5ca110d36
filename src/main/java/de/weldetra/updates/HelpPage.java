/*
 * Shows the help text from R.string.help_content on a screen locked to the orientation it started
 * in, titled with the app title and the help menu label. When Updates.useGoogleAnalytics is set,
 * onStart and onStop report the screen to EasyTracker as a matched pair. goBack closes the page,
 * and its public View-parameter signature is the one a layout onClick attribute requires.
 */
package de.weldetra.updates;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class HelpPage extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the View as orientation
	    if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) { // Portrait
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else { // Landscape
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }

		String sMenuHelp = getResources().getString(R.string.actionbar_title) + " - " + getResources().getString(R.string.menu_hilfe);
		getActionBar().setTitle(sMenuHelp);
		
		setContentView(R.layout.activity_help);
		TextView help = (TextView) findViewById(R.id.logMessagetextView);

		// getText keeps any styling defined in the string resource, which getString would drop.
		help.setText( getText(R.string.help_content) );		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if ( Updates.useGoogleAnalytics ) {
		  EasyTracker.getInstance(this).activityStart(this);
		}
	}




	@Override
	protected void onStop() {
	   super.onStop();
	   if ( Updates.useGoogleAnalytics ) {	  	   
	     EasyTracker.getInstance(this).activityStop(this);
       }
	}
	
	public void goBack(View view) {
		finish();
	}


	
}
