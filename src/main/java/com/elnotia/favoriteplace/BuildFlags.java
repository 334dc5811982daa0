package com.elnotia.favoriteplace;

/**
 * This class is used to define some build-flags according to application need.
 */
public final class BuildFlags {

	/**
	 * If true, the application can be debugged or tested.
	 */
	public static final boolean debug = false;
	
}
