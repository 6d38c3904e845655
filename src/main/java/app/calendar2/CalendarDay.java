/*
 * Holds one dated entry (month, day, text, id) with an optional image locator and crop data,
 * serialized by Gson under snake_case keys.
 */
package app.calendar2;

import com.google.gson.annotations.SerializedName;

import protocol.PersonalDatesResponse;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;

/**
 * A personal date with an optional image, built either from a server date-list item or through the
 * setters.
 */
public class CalendarDay {

	@SerializedName("crop_image_data")
	private CropImageData cropImageData;

	/**
	 * No setter exists, so the id comes only from the item constructor or from Gson
	 * deserialization.
	 */
	@SerializedName("date_id")
	private String dateId;

	@SerializedName("date_month")
	private int dateMonth;

	@SerializedName("date_day")
	private int dateDay;

	@SerializedName("date_text")
	private String dateText;

	@SerializedName("image_locator")
	private ImageLocator imageLocator;


	public CalendarDay() {
	}

	/**
	 * Copies id, month, day and text from the item; a locator with source LUPA_PERSONAL_DATE is
	 * made only when the item's image string is non-empty, otherwise it stays null, and crop data
	 * is never set here. getImage() must not return null, since isEmpty is called on it directly.
	 */
	public CalendarDay(PersonalDatesResponse.WelsaVio item) {
		dateId = item.getDateId();
		dateMonth = item.getMonth();
		dateDay = item.getDay();
		dateText = item.getText();
		if ( !item.getImage().isEmpty() ) {
			imageLocator = new ImageLocator(item.getImage(), ImageSource.LUPA_PERSONAL_DATE);
		}
	}

	public CropImageData getCropImageData() {
		return cropImageData;
	}

	public int getDay() {
		return dateDay;
	}

	public String getDateId() {
		return dateId;
	}


	public int getMonth() {
		return dateMonth;
	}

	public String getText() {
		return dateText;
	}

	public ImageLocator getImageLocator() {
		return imageLocator;
	}

	public void setCropImageData(CropImageData cropImageData) {
		this.cropImageData = cropImageData;
	}

	public void setDay(int day) {
		this.dateDay = day;
	}

	public void setMonth(int month) {
		this.dateMonth = month;
	}

	public void setText(String text) {
		this.dateText = text;
	}

	public void setImageLocator(ImageLocator imageLocator) {
		this.imageLocator = imageLocator;
	}


}
