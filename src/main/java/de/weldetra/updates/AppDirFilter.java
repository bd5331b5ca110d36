/*
 * Accepts only directories whose lower-cased name begins with "de.app"; the name given to the
 * constructor plays no part in that test.
 */
package de.weldetra.updates;

import java.io.File;
import java.io.FileFilter;

public class AppDirFilter implements FileFilter {
	
	String appName = "";
	
	public AppDirFilter(String AppName) {		
		this.appName = AppName;
	}  
	
	@Override
	public boolean accept(File file) {
		return ( file.getName().toLowerCase().startsWith("de.app") ) && file.isDirectory();
	}

}
