/*
 * Contract for objects that report their own memory size as an int.
 */
package com.obrilia.android.util;

public interface MemorySizeable {
	public int getMemSize();
}
