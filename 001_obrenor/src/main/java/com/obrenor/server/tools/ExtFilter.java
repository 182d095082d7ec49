/*
 * Filename filter that accepts names containing afn anywhere, not only as a suffix; a null afn
 * accepts nothing.
 */
package com.obrenor.server.tools;

import java.io.File;
import java.io.FilenameFilter;

class ExtFilter implements FilenameFilter{
	String afn;

	ExtFilter(String extf)
	{
	afn=extf;
	}
	public boolean accept(File dir, String name){
		if(afn!=null && name.indexOf(afn)!=-1)
		return true;
		return false;
	}

}
