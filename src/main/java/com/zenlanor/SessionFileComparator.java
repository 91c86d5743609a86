package com.zenlanor;

import java.io.File;
import java.util.Comparator;

public class SessionFileComparator implements Comparator<File> {
	public int compare(File a, File b) {
		// Files are ordered by the number following the last "_" in their names.
		String filenameA = a.getName(),
			  filenameB = b.getName();
		int lastUnderscoreA = filenameA.lastIndexOf("_"),
			lastUnderscoreB = filenameB.lastIndexOf("_");
		filenameA = filenameA.substring(lastUnderscoreA+1);
		filenameB = filenameB.substring(lastUnderscoreB+1);
		return Integer.parseInt(filenameA) - Integer.parseInt(filenameB);
	}
}
