/*
 * A stored photo record. DbManager turns each @DbColumn field into a column of a table named
 * Photograph. It calls setRowId with the row's _id after each read or insert, so a later update
 * writes back to that same row. The getters and setters only carry values. statusString travels
 * with the object in memory but never reaches the database.
 */
package com.elnotia.favoriteplace.model;

import java.util.List;

import unnamed.BaseModel;
import unnamed.DbColumn;

/**
 * A photo with its place: gpsLocation is "lat,lng" in WGS-84 degrees.
 */
public class Photograph extends BaseModel {
	/**
	 * Fixes the serialized form's version, since BaseModel makes every model Serializable;
	 * changing it makes copies serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 4120546392845011215L;

	private long _id;

	/**
	 * NOT NULL is only declared when the table is first created; an insert with a null photoId
	 * then fails and DbManager's insert returns -1.
	 */
	@DbColumn(canBeNull = false, columnName = "photo_id")
	private String photoId;

	@DbColumn(columnName = "photo_title")
	private String photoTitle;

	@DbColumn
	private String image;

	@DbColumn(columnName = "gps_location")
	private String gpsLocation;

	/**
	 * A long, so DbManager stores it as an INTEGER column and reads it back with getLong.
	 */
	@DbColumn(columnName = "edit_time")
	private long editTime;

	@DbColumn
	private int width;

	@DbColumn
	private int height;

	@DbColumn(columnName = "formatted_address")
	private String formattedAddress;

	@DbColumn(columnName = "address_component")
	private String addressComponent;

	/**
	 * A List has no SQLite type of its own, so DbManager stores it as Gson JSON text, e.g.
	 * ["a","b"], and parses it back with the field's generic type List<String>.
	 */
	@DbColumn(columnName = "photo_address_array")
	private List<String> photoAddressArray;

	/** Shown while there are no address lines; not stored. */
	private String statusString;

	@Override
	public void setRowId(long id) {
		_id = id;
	}

	public String getPhotoId() {
		return photoId;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public String getPhotoTitle() {
		return photoTitle;
	}

	public void setPhotoTitle(String photoTitle) {
		this.photoTitle = photoTitle;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getGpsLocation() {
		return gpsLocation;
	}

	public void setGpsLocation(String gpsLocation) {
		this.gpsLocation = gpsLocation;
	}

	public long getEditTime() {
		return editTime;
	}

	public void setEditTime(long editTime) {
		this.editTime = editTime;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getFormattedAddress() {
		return formattedAddress;
	}

	public void setFormattedAddress(String formattedAddress) {
		this.formattedAddress = formattedAddress;
	}

	public String getAddressComponent() {
		return addressComponent;
	}

	public void setAddressComponent(String addressComponent) {
		this.addressComponent = addressComponent;
	}

	public List<String> getPhotoAddressArray() {
		return photoAddressArray;
	}

	public void setPhotoAddressArray(List<String> photoAddressArray) {
		this.photoAddressArray = photoAddressArray;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}
}
