/*
 * Callback contract that receives a single exception log as a string to upload.
 */
package com.obrilia.android.util;

public interface ExceptionLogUploader {
	void uploadExceptionLog(String log);
}
