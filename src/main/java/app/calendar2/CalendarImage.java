/*
 * Holds one day entry inside a calendar month (day of month, text, image UUID, optional locator
 * and crop data, date id), with a clone that does not share the locator or crop objects.
 */
package app.calendar2;

import com.google.gson.annotations.SerializedName;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;

public class CalendarImage {

	/**
	 * Day of the month; CalendarStorage.updateDay matches existing entries on this value.
	 */
	@SerializedName("Day")
	private int day;

	@SerializedName("Text")
	private String text;

	/**
	 * updateDay sets a fresh random UUID here whenever a locator is given and null otherwise;
	 * importCalendar copies it from the export.
	 */
	@SerializedName("ImageUUID")
	private String imageUuid;

	@SerializedName("ImageLocator")
	private ImageLocator imageLocator;

	@SerializedName("CropImageData")
	private CropImageData cropImageData;

	@SerializedName("DateId")
	private String dateId;

	@Override
	public CalendarImage clone() {
		CalendarImage clone = new CalendarImage();
		clone.day = this.day;
		clone.text = this.text;
		clone.imageUuid = this.imageUuid;
		if (this.imageLocator != null) {
			clone.imageLocator = new ImageLocator(this.imageLocator);
		}
		if (this.cropImageData != null) {
			clone.cropImageData = new CropImageData(this.cropImageData);
		}
		clone.dateId = this.dateId;
		return clone;
	}

	public CropImageData getCropImageData() {
		return cropImageData;
	}

	public String getDateId() {
		return dateId;
	}

	public int getDay() {
		return day;
	}

	public ImageLocator getImageLocator() {
		return imageLocator;
	}

	public String getImageUuid() {
		return imageUuid;
	}

	public String getText() {
		return text;
	}

	public void setCropImageData(CropImageData cropImageData) {
		this.cropImageData = cropImageData;
	}

	public void setDateId(String dateId) {
		this.dateId = dateId;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setImageLocator(ImageLocator imageLocator) {
		this.imageLocator = imageLocator;
	}

	public void setImageUuid(String imageUuid) {
		this.imageUuid = imageUuid;
	}

	public void setText(String text) {
		this.text = text;
	}
}
