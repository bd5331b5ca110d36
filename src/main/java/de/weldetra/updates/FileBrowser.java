/*
 * Lets the user browse the file system from Updates.pathtostartforFileBrowser and pick an update
 * package. onCreate calls browseTo, which lists a readable directory through fill into sorted
 * IconifiedText entries. Clicking an entry rebuilds its path from currentDirectory and browses to
 * it again. Picking a file ending in .zip or .img returns its path as the "UpdatePackageFile"
 * extra with RESULT_OK and closes the activity. Clicking any other file prepares a popup that
 * copies the file to /mnt/sdcard; the popup is shown only when Updates.showDebugMessages is set.
 */
package de.weldetra.updates;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends ListActivity
{
	/**
	 * ABSOLUTE labels entries with full paths, while RELATIVE strips the current directory prefix;
	 * onListItemClick must undo whichever form fill produced.
	 */
	private enum DISPLAYMODE
	{
		ABSOLUTE, RELATIVE;
	}
	
	/**
	 * Replaced in onCreate. fill compares the current directory against it to decide whether to
	 * offer the up-one-level entry.
	 */
	private String pathtostart = "/mnt/sdcard/";
	
	private final DISPLAYMODE displayMode = DISPLAYMODE.RELATIVE;
	/**
	 * The adapter is given this same list, so a click position indexes straight into it.
	 */
	private List<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
	/**
	 * Changed only after a directory has been listed successfully, so it always names the
	 * directory on screen.
	 */
	private File currentDirectory = new File("/mnt/sdcard/");
	
	@Override
	protected void onResume()
	{
		super.onResume();
        Log.d("UpdaterService", "FileBrowser onResume");
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		// The two special entries are recognised by comparing their text with the localized labels
		// fill gave them.
		String selectedFileString = directoryEntries.get(position).getText();
		
		if (selectedFileString.equals(getString(R.string.current_dir)))
		{
			// Refresh
			this.browseTo(this.currentDirectory);
		}
		else if (selectedFileString.equals(getString(R.string.up_one_level)))
		{
			this.upOneLevel();
		}
		else
		{
			File clickedFile = null;
			switch (this.displayMode)
			{
				case RELATIVE:
					// Relative entry text starts with "/", so appending it to the absolute
					// directory path restores the file's full path.
					clickedFile = new File(this.currentDirectory.getAbsolutePath()
							   + this.directoryEntries.get(position).getText());
					break;

				case ABSOLUTE:
					clickedFile = new File(this.directoryEntries.get(position).getText());
					break;
			}
			if (clickedFile != null)
				this.browseTo(clickedFile);
			
			// Directories and .zip or .img files were already handled by browseTo above, so only
			// other files reach the copy menu.
			if ( (! clickedFile.isDirectory() ) && 
		    	 ( !(clickedFile.toString().endsWith(".zip") || clickedFile.toString().endsWith(".img"))) ) {			
				
			  showPopupMenu(v, clickedFile.toString());

			}
			
		}
	}

	
	
	/**
	 * Any item in the menu copies the file into /mnt/sdcard under its own name. If that directory
	 * is missing or not writable, the copy is skipped silently.
	 */
	private void showPopupMenu(View v, final String filenamewithPath) {
	  final PopupMenu popupMenu = new PopupMenu(FileBrowser.this, v);
	  popupMenu.getMenuInflater().inflate(R.menu.filebrowser_popupmenu, popupMenu.getMenu());
	  popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		  @Override
		  public boolean onMenuItemClick(MenuItem item) {
			String fn = filenamewithPath;
			// Takes the part after the last "/", e.g. "/mnt/sdcard/Download/log.txt" gives
			// "log.txt".
			String filename = fn.substring(fn.lastIndexOf("/")+1);
			File checkDir = new File("/mnt/sdcard");
			if ( checkDir.exists() && checkDir.isDirectory() && checkDir.canWrite() ) {
			  try {
				Updates.copyFile(filenamewithPath, "/mnt/sdcard/" + filename,false);
				Toast.makeText(FileBrowser.this, "Die Datei \"" + filenamewithPath + "\" wurde in das Verzeichnis \"/mnt/sdcard\" kopiert!", Toast.LENGTH_LONG).show();			
			  } catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(FileBrowser.this, "Das Kopieren der Datei \"" + filenamewithPath + "\" in das Verzeichnis \"/mnt/sdcard\" ist fehlgeschlagen!", Toast.LENGTH_LONG).show();			
				
			}

			}
			// Returning true marks the click as handled for every item.
			return true;
		  }
		});
		// The menu is always built, but it is displayed only in debug mode.
		if ( Updates.showDebugMessages) {
		  popupMenu.show();
		}  
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the View as orientation
	    if (Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) { // Portrait
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else { // Landscape
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    }
		
		getActionBar().setTitle(getString(R.string.updatewaehlen));
		
		// The start path comes from shared static state in Updates; it also limits how far up fill
		// offers navigation.
		this.pathtostart = Updates.pathtostartforFileBrowser;
	    this.browseTo(new File(this.pathtostart));
	}
	
	private void upOneLevel()
	{
			// At the file-system root getParent() is null, so nothing happens.
			if (this.currentDirectory.getParent() != null)
			{
				this.browseTo(this.currentDirectory.getParentFile());
			}		
	}
	
	private void browseTo(final File tempDir)
	{
	
		if (this.displayMode == DISPLAYMODE.RELATIVE)
			this.setTitle(tempDir.getAbsolutePath() + " :: " + getString(R.string.app_name));
		if (tempDir.isDirectory()) {
		  Log.d("UpdaterService", "isDirectory: " + tempDir.getName());
		  File[] files = tempDir.listFiles();
		  // An unreadable directory, or one whose listing fails, keeps the current listing and only
		  // shows a toast.
		  if (tempDir.canRead() && files != null)
		  {
	         // The directory, title and listing change together, and only when listFiles returned
	         // an array.
	         this.currentDirectory = tempDir;             
             this.getActionBar().setTitle(this.currentDirectory.toString() + " - " + getString(R.string.updatewaehlen) + " ...");
		     this.fill(files);
		  }
		  else
		  {
		    	Toast.makeText(getApplicationContext(), R.string.keineleserechte, Toast.LENGTH_SHORT).show();
		  }
    	} else {
    		
            DialogInterface.OnClickListener positiveListener = 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("UpdaterService", "Datei angeklickt ");
                    }
                };
            DialogInterface.OnClickListener negativeListener = 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
            
    		// For a file, the returned path is built from currentDirectory plus the name, e.g.
    		// "/mnt/sdcard" and "update.zip" give "/mnt/sdcard/update.zip".
    		String filename = tempDir.getName();
    		if (filename.endsWith(".zip") || filename.endsWith(".img")) {
    			filename = this.currentDirectory.toString() + "/" + filename;
    			Log.d("UpdaterService", "Updatepackage installieren: " + filename);
    			
    			Intent data = new Intent();
    			data.putExtra("UpdatePackageFile", filename);
    			// Hands the chosen package back to the activity that started this one for a
    			// result; finish() does not return early, so the log below still runs.
    			setResult(RESULT_OK, data);
    			finish();
    		}
    			
    		
    		Log.d("UpdaterService", "Filename: " + filename);
    		
        	
    	}
	}
	
	private void fill(File[] files)
	{
		// The whole list is rebuilt on every call, so nothing from the previous directory remains.
		this.directoryEntries.clear();

		// Add the ".." == 'Up one level'
		if (this.currentDirectory.getParent() != null)
		{
			Log.d("UpdaterService", "currentDirectory xxx: " + this.currentDirectory);		  
			Log.d("UpdaterService", "pathtostart xxx: " + this.pathtostart);
			if ( this.currentDirectory.toString().equals( this.pathtostart )) {
				Log.d("UpdaterService", "currentDirectory == pathtostart");
			}
		  
			// The up entry is hidden when the current path string exactly equals pathtostart,
			// which keeps the list from offering to go above the start directory.
			if ( ! this.currentDirectory.toString().equals( this.pathtostart )) {		  
			  this.directoryEntries.add(new IconifiedText(getString(R.string.up_one_level), getResources().getDrawable(R.drawable.folder)));
			}
		}
		
		
		Drawable currentIcon = null;
		for (File currentFile : files)
		{			
				if (currentFile.isDirectory())
				{
					currentIcon = getResources().getDrawable(R.drawable.folder);
				}
				else
				{
					// Only names ending in one of the fileEndingPackage resource entries get the
					// zip icon; every other file gets the plain file icon.
					String fileName = currentFile.getName();

					// Determine the icon based on the file type
					if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingImage)))
					{
						currentIcon = getResources().getDrawable(R.drawable.file);
					}
					else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingWebText)))
					{
						currentIcon = getResources().getDrawable(R.drawable.file);
					}
					else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingPackage)))
					{
						currentIcon = getResources().getDrawable(R.drawable.zipfile);
					}
					else if (checkEndsWithInStringArray(fileName, getResources().getStringArray(R.array.fileEndingAudio)))
					{
						currentIcon = getResources().getDrawable(R.drawable.file);
					}
					else
					{
						currentIcon = getResources().getDrawable(R.drawable.file);
					}
				}

				switch (this.displayMode)
				{
					case ABSOLUTE:
						/* On absolute mode, we show the full path to the files */
						this.directoryEntries.add(new IconifiedText(currentFile.getPath(), currentIcon));
						break;

					case RELATIVE:
						/* On relative mode, the current path is cut off the beginning */
						int currentPathStringLength = this.currentDirectory.getAbsolutePath().length();						
						// Cuts the directory's length off the file path, e.g.
						// "/mnt/sdcard/update.zip" under "/mnt/sdcard" becomes "/update.zip",
						// keeping the leading slash that onListItemClick relies on.
						this.directoryEntries.add(new IconifiedText(currentFile.getAbsolutePath().substring(currentPathStringLength),
										currentIcon));
						break;
				}
		}

		// Sorts by IconifiedText's own ordering, with the up-one-level entry sorted along with the
		// rest.
		Collections.sort(this.directoryEntries);

		/* Set the data to display */
		final IconifiedTextListAdapter itla = new IconifiedTextListAdapter(this);
		itla.setListItems(this.directoryEntries);
		this.setListAdapter(itla);
		
	}
	
	/**
	 * Returns true if the name ends with any of the given endings, and false for an empty array.
	 */
	private boolean checkEndsWithInStringArray(String checkItem, String[] fileEndings)
	{
		for (String aEnd : fileEndings)
		{
			if (checkItem.endsWith(aEnd))
				return true;
		}
		return false;
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start here and stop in onStop, both under the same Updates.useGoogleAnalytics
		// flag, so the calls stay paired.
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
	
}
