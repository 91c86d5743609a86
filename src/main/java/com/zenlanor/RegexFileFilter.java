/*
 * Accepts files whose name contains a match of the regex anywhere; the pattern is recompiled on
 * every call.
 */
package com.zenlanor;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class RegexFileFilter implements FileFilter {
	private String pattern;
	
	public RegexFileFilter(String pat) {
		pattern = pat;
	}
	
	public boolean accept(File file) {
		return Pattern.compile(pattern).matcher(file.getName()).find();
	}
}
