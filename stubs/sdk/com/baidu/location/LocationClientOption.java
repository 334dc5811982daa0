/* Stand-in for the Baidu location SDK (not available here): reads Android's own LocationManager. */
package com.baidu.location;

public class LocationClientOption {
	/**
	 * openGps and priority are only stored here. The stub's LocationClient never reads them,
	 * unlike the real SDK, which uses them when it locates.
	 */
	private boolean openGps;
	private String coorType = "gcj02";
	private int scanSpan;
	private int priority;

	public boolean isOpenGps() {
		return openGps;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public String getCoorType() {
		return coorType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
