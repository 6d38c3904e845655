package app.calendar2;

import com.google.gson.annotations.SerializedName;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;

import java.util.ArrayList;

/**
 * One month page: its picture (UUID, locator, crop) and the days marked on it.
 */
public class CalendarMonth {

	@SerializedName("MonthUUID")
	private String monthUuid;

	@SerializedName("ImageUUID")
	private String imageUuid;

	@SerializedName("ImageLocator")
	private ImageLocator imageLocator;

	@SerializedName("CropImageData")
	private CropImageData cropImageData;

	@SerializedName("Images")
	private ArrayList<CalendarImage> images;

	/**
	 * Locator, crop data and days are copied, so the clone can be changed apart from the original.
	 */
	@Override
	public CalendarMonth clone() {
		CalendarMonth clone = new CalendarMonth();
		clone.monthUuid = this.monthUuid;
		clone.imageUuid = this.imageUuid;
		if (this.imageLocator != null) {
			clone.imageLocator = new ImageLocator(this.imageLocator);
		}
		if (this.cropImageData != null) {
			clone.cropImageData = new CropImageData(this.cropImageData);
		}
		if (this.images != null) {
			ArrayList<CalendarImage> days = new ArrayList<>();
			for (CalendarImage image : this.images) {
				days.add(image.clone());
			}
			clone.images = days;
		}
		return clone;
	}

	public CropImageData getCropImageData() {
		return cropImageData;
	}

	public ArrayList<CalendarImage> getImages() {
		return images;
	}

	public ImageLocator getImageLocator() {
		return imageLocator;
	}

	public String getImageUuid() {
		return imageUuid;
	}

	public String getMonthUuid() {
		return monthUuid;
	}

	public void setCropImageData(CropImageData cropImageData) {
		this.cropImageData = cropImageData;
	}

	public void setImages(ArrayList<CalendarImage> images) {
		this.images = images;
	}

	public void setImageLocator(ImageLocator imageLocator) {
		this.imageLocator = imageLocator;
	}

	public void setImageUuid(String imageUuid) {
		this.imageUuid = imageUuid;
	}

	public void setMonthUuid(String monthUuid) {
		this.monthUuid = monthUuid;
	}
}
