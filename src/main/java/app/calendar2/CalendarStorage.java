/*
 * Wraps a CalendarStore holder: holder.getData() gives the CalendarData with months and day
 * entries, and holder.getMonthData() gives separate render, header and footer state, which is null
 * until createCalendar runs and again after clearCalendar. Methods read or change those objects in
 * place, and most changing methods end with notifyChanged. The whole state can be saved to and
 * restored from an Android Bundle as JSON, imported from a CalendarExport, and written back out as
 * CalendarExport JSON. Month-indexed methods expect a months list to exist, which importCalendar
 * provides.
 */
package app.calendar2;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.export.CalendarExport;
import app.image.Size2;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.lupagroupa.CropFileInfo;
import il.co.eltevik.lupagroupa.DateUtility;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.calendar.storage.ImageLocator;

import java.util.ArrayList;
import java.util.UUID;

public class CalendarStorage {
	/**
	 * Public and replaced whole by reset and importCalendar, so any reference taken from it
	 * earlier then points at the discarded store.
	 */
	public CalendarStore holder = new CalendarStore();

	public CalendarStorage() { }

	/**
	 * Zero-based: a stored start month of 9 gives 8.
	 */
	public int getStartMonthIndex() {
		int month = holder.getData().getStartMonth();
		return month - 1;
	}

	public int getStartYear() {
		return holder.getData().getStartYear();
	}

	public ArrayList<String> getRenderUrls() {
		CalendarMonthData data = holder.getMonthData();
		if (data == null) {
			return null;
		}
		return data.getRenderUrls();
	}

	/**
	 * Checks the render-page list from getRenderPages, not the render-URL list: true only when
	 * that list exists, is non-empty and every entry is a non-empty string. Right after
	 * getRenderPages fills placeholders every entry is null, so this stays false until each page
	 * has been set.
	 */
	public boolean areRenderUrlsComplete() {
		ArrayList<String> renderPages = getRenderPages();
		if (renderPages == null) {
			return false;
		}
		if (renderPages.size() == 0) {
			return false;
		}
		for (String url : renderPages) {
			if (url == null) {
				return false;
			}
			else if (url.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean isHebrewDates() {
		return holder.getData().isHebrewDates();
	}

	public boolean isSabbathHours() {
		return holder.getData().isSabbathHours();
	}

	/**
	 * A missing key leaves the holder unchanged; a stored string that is not a JSON object makes
	 * the Gson parse calls throw.
	 */
	public void restoreFromBundle(Bundle savedState) {
		String data = savedState.getString("CALENDAR_DATA");
		if (data != null) {
			JsonObject json = JsonParser.parseString(data).getAsJsonObject();
			holder.fromJson(json);
		}
	}

	/**
	 * Nothing is written for an empty holder, so a later restore from this bundle keeps whatever
	 * holder it already has.
	 */
	public void saveToBundle(Bundle savedState) {
		if (!holder.isEmpty()) {
			String data = holder.toJson().toString();
			savedState.putString("CALENDAR_DATA", data);
		}
	}

	/**
	 * Returns the live page list, or null when there is no month data or no months. An empty list
	 * is first filled with one null per month (12 months give 12 nulls) so getRenderUrl and
	 * setRenderUrl can address indexes 0 to 11; a non-empty list is returned as is, even if its
	 * size differs from the month count.
	 */
	public final ArrayList<String> getRenderPages() {
		CalendarMonthData monthData = holder.getMonthData();
		if (monthData == null) {
			return null;
		}
		int count = getMonthCount();
		if (count == 0) {
			return null;
		}
		ArrayList<String> renderPages = monthData.getRenderPages();
		if (renderPages.isEmpty()) {
			for (int i = 0; i < count; i++) {
				renderPages.add(null);
			}
		}
		return renderPages;
	}

	/**
	 * Empties each month's day list in place; months whose list is null stay null, and the month's
	 * own image is not touched.
	 */
	public void clearMonthImages() {
		CalendarData model = holder.getData();
		ArrayList<CalendarMonth> months = model.getMonths();
		for (int i = 0; i < months.size(); i++) {
			ArrayList<CalendarImage> images = months.get(i).getImages();
			if (images != null) {
				images.clear();
			}
		}
		notifyChanged();
	}

	/**
	 * Called last by the methods that change state, except setHeaderText and setFooterText.
	 */
	public final void notifyChanged() {

	}

	/**
	 * Returns false and stores nothing when there is no month data, that is before createCalendar
	 * or after clearCalendar; setFooterText behaves the same.
	 */
	public boolean setHeaderText(String text) {
		CalendarMonthData data = holder.getMonthData();
		if (data != null) {
			data.setHeaderText(text);
			return true;
		}
		return false;
	}

	public boolean setFooterText(String text) {
		CalendarMonthData data = holder.getMonthData();
		if (data != null) {
			data.setFooterText(text);
			return true;
		}
		return false;
	}

	
	public void importCalendar(CalendarExport source, String calendarSkinName) {
		// Replacing the holder first means no months, render pages or header and footer text
		// survive from the previous calendar.
		reset();

		CalendarData dataModel = holder.getData();
		dataModel.setStartYear(source.getStartYear());
		dataModel.setStartMonth(source.getStartMonth());
		dataModel.setMaxImageWidth(source.getMaxImageWidth());
		dataModel.setMaxImageHeight(source.getMaxImageHeight());
		dataModel.setMinImageWidth(source.getMinImageWidth());
		dataModel.setMinImageHeight(source.getMinImageHeight());
		// apply values from the import JSON file
		dataModel.setCalendarName(source.getCalendarName());
		dataModel.setHebrewDates(source.isHebrewDates());
		dataModel.setSabbathHours(source.isSabbathHours());
		dataModel.setSabbathHoursPlace(source.getSabbathHoursPlace());
		dataModel.setTreeVersion(source.getTreeVersion());
		dataModel.setFormat(source.getFormat());
		dataModel.setSkin(source.getSkin());

		// calendar skin name
		dataModel.setSkinName(calendarSkinName);

		// Monthly calendar

		ArrayList<CalendarExport.Month> importMonths = source.getMonths();
		// Each imported month gets a new random month UUID rather than one from the export, and
		// each day copies only day, text and image UUID; date ids, locators and crop data are not
		// imported. When the export has no months, this method sets no month list.
		if (importMonths != null) {
			ArrayList<CalendarMonth> months = new ArrayList<>();
			for (CalendarExport.Month importMonth : importMonths) {
				CalendarMonth month = new CalendarMonth();
				month.setImageUuid(importMonth.getImageUuid());
				month.setMonthUuid(newUuid());
				ArrayList<CalendarExport.Day> importImages = importMonth.getDays();
				if (importImages != null) {
					ArrayList<CalendarImage> images = new ArrayList<>();
					for (CalendarExport.Day importImage : importImages) {
						CalendarImage image = new CalendarImage();
						image.setDay(importImage.getDay());
						image.setText(importImage.getText());
						image.setImageUuid(importImage.getImageUuid());
						images.add(image);
					}
					month.setImages(images);
				}
				months.add(month);
			}
			dataModel.setMonths(months);
		}

		notifyChanged();
	}

	/**
	 * The first argument is compared with DateUtility.rotateMonth(startMonth, monthIndex) at each
	 * month position, and every matching position receives the entry for dayOfMonth; a month with
	 * no day list gets a new one first.
	 */
	public void updateDay(int day, int dayOfMonth, String text,
	                                           ImageLocator imageLocator, CropImageData cropImageData, String dateId) {
		CalendarData dataModel = holder.getData();
		ArrayList<CalendarMonth> calendarDates = dataModel.getMonths();
		int startMonth = getStartMonth();

		DateUtility calendarUtils = new DateUtility();

		for (int monthIndex = 0; monthIndex < calendarDates.size(); monthIndex++) {
			int pmonth = calendarUtils.rotateMonth(startMonth, monthIndex);
			if (day == pmonth) {
				CalendarMonth month = calendarDates.get(monthIndex);
				ArrayList<CalendarImage> dates = month.getImages();
				if (dates == null) {
					dates = new ArrayList<>();
					month.setImages(dates);
				}
				// A new UUID is made on every call that has a locator, so updating an existing day
				// replaces its image UUID, and a null locator clears it.
				String imageUuid = null;
				if (imageLocator != null) {
					imageUuid = newUuid();
				}
				// add/update the day
				CalendarImage date = new CalendarImage();
				date.setDay(dayOfMonth);
				date.setText(text);
				date.setImageUuid(imageUuid);
				date.setImageLocator(imageLocator);
				date.setCropImageData(cropImageData);
				date.setDateId(dateId);

				// Only the first entry with the same day of month is updated in place; otherwise
				// the new entry is appended, so list order is insertion order and getDay indexes
				// by that order.
				boolean added = false;
				for (CalendarImage item : dates) {
					if (item.getDay() == dayOfMonth) {
						item.setText(text);
						item.setImageUuid(imageUuid);
						item.setImageLocator(imageLocator);
						item.setDateId(dateId);
						added = true;
						break;
					}
				}
				if (!added) {
					dates.add(date);
				}
			}
		}

		notifyChanged();
	}

	public void setFormat(String format) {
		holder.getData().setFormat(format);
		notifyChanged();
	}

	/**
	 * Sets the month's image UUID from the crop file's info id and builds a locator from its URL
	 * and image source; the crop data stored last is a copy, or null when the crop file has none.
	 * index must be a valid month position.
	 */
	public void setImageFromCropFile(int index, CropFileInfo cropFileInfo) {
		CalendarData calendarData = holder.getData();
		CalendarMonth month = calendarData.getMonths().get(index);
		month.setImageUuid(cropFileInfo.getInfoId());
		month.setImageLocator(new ImageLocator(cropFileInfo.getUrl(), cropFileInfo.getImageSource()));
		month.setCropImageData(new CropImageData(cropFileInfo.getCropImageData()));

		CropImageData cropImageData = cropFileInfo.getCropImageData();
		if (cropImageData != null) {
			cropImageData = new CropImageData(cropImageData);
		}
		month.setCropImageData(cropImageData);

		notifyChanged();
	}

	/**
	 * Goes through getRenderPages so placeholders exist; an index outside 0 to size-1, such as 12
	 * with 12 pages, is logged and ignored without notifyChanged.
	 */
	public void setRenderUrl(int index, String url) {
		ArrayList<String> renderPages = getRenderPages();
		if (renderPages == null) {
			return;
		}
		int count = renderPages.size();
		if ((index < 0) || (index >= count)) {
			Loggy.error(TAG, "setRenderData: index < 0 || index >= mRenderPages.size()");
			return;
		}
		renderPages.set(index, url);
		Loggy.debug(TAG, "setRenderUrl " + url + " for monthIndex " + index);
		notifyChanged();
	}

	public void setSkin(int skin) {
		CalendarData calendarData = holder.getData();
		calendarData.setSkin(skin);
		notifyChanged();
	}

	public void setSkinName(String skinName) {
		CalendarData calendarData = holder.getData();
		calendarData.setSkinName(skinName);
		notifyChanged();
	}

	/**
	 * Appends to the render-URL list, which is separate from the render-page list that
	 * getRenderUrl and setRenderUrl use; returns false when there is no month data.
	 */
	public boolean addRenderUrl(String url) {
		CalendarMonthData data = holder.getMonthData();
		if (data != null) {
			data.getRenderUrls().add(url);
			notifyChanged();
			return true;
		}
		return false;
	}

	public void reset() {
		holder = new CalendarStore();
		notifyChanged();
	}

	public void clearCalendar() {
		holder.setMonthData(null);
		notifyChanged();
	}

	/**
	 * Any existing month data, with its render lists and header and footer text, is replaced by a
	 * fresh object.
	 */
	public void createCalendar() {
		CalendarMonthData data = new CalendarMonthData();
		holder.setMonthData(data);
		notifyChanged();
	}

	public final String newUuid() {
		return UUID.randomUUID().toString();
	}

	public String getHeaderText() {
		CalendarMonthData data = holder.getMonthData();
		if (data == null) {
			return null;
		}
		return data.getHeaderText();
	}

	public String getCalendarName() {
		return holder.getData().getCalendarName();
	}

	public String getFooterText() {
		CalendarMonthData data = holder.getMonthData();
		if (data == null) {
			return null;
		}
		return data.getFooterText();
	}

	/**
	 * Needs a non-null months list. Days are written only for months with a non-empty day list,
	 * and each exported day carries day, text, image UUID and date id but no locator or crop data;
	 * the result is serialized with a new Gson instance.
	 */
	public String toJson() {
		CalendarData calendarData = holder.getData();

		CalendarExport exportFormat = new CalendarExport(
				calendarData.getFormat(),
				calendarData.getCalendarName(),
				calendarData.getSkin(),
				calendarData.getStartMonth(),
				calendarData.getStartYear(),
				calendarData.getMaxImageWidth(),
				calendarData.getMaxImageHeight(),
				calendarData.getMinImageWidth(),
				calendarData.getMinImageHeight(),
				calendarData.isHebrewDates(),
				calendarData.isSabbathHours(),
				calendarData.getTreeVersion(),
				calendarData.getSabbathHoursPlace());

		ArrayList<CalendarMonth> calendarMonths = calendarData.getMonths();
		ArrayList<CalendarExport.Month> exportMonths = new ArrayList<>(calendarMonths.size());
		for (CalendarMonth calendarMonth : calendarMonths) {
			CalendarExport.Month exportMonth = new CalendarExport.Month();
			ArrayList<CalendarImage> calendarDates = calendarMonth.getImages();
			if (calendarDates != null && !calendarDates.isEmpty()) {
				ArrayList<CalendarExport.Day> exportDates = new ArrayList<>();
				for (CalendarImage date : calendarDates) {
					CalendarExport.Day daydate = new CalendarExport.Day(
							date.getDay(),
							date.getText(),
							date.getImageUuid(),
							date.getDateId());
					exportDates.add(daydate);
				}
				exportMonth.setDays(exportDates);
			}
			exportMonth.setMonthUuid(calendarMonth.getMonthUuid());
			exportMonth.setImageUuid(calendarMonth.getImageUuid());
			exportMonths.add(exportMonth);
		}
		exportFormat.setMonths(exportMonths);
		return new com.google.gson.Gson().toJson(exportFormat);
	}

	/**
	 * monthIndex must be a valid month position; a dayIndex past the end, or a month without a day
	 * list, gives null, but only the upper bound of dayIndex is checked. The two lookups below
	 * follow the same rules.
	 */
	public CalendarImage getDay(int monthIndex, int dayIndex) {
		CalendarData dataModel = holder.getData();
		ArrayList<CalendarMonth> dates = dataModel.getMonths();
		CalendarMonth calendarMonth = dates.get(monthIndex);
		ArrayList<CalendarImage> days = calendarMonth.getImages();
		if (days == null) {
			return null;
		}
		if (dayIndex < days.size()) {
			return days.get(dayIndex);
		}
		return null;
	}

	public int getDayCount(int monthIndex) {
		CalendarData dataModel = holder.getData();
		ArrayList<CalendarMonth> dates = dataModel.getMonths();
		CalendarMonth calendarMonth = dates.get(monthIndex);
		ArrayList<CalendarImage> days = calendarMonth.getImages();
		if (days == null) {
			return 0;
		}
		return days.size();
	}

	public CropImageData getDayCropImageData(int monthIndex, int dayIndex) {
		CalendarData dataModel = holder.getData();
		ArrayList<CalendarMonth> dates = dataModel.getMonths();
		CalendarMonth calendarMonth = dates.get(monthIndex);
		ArrayList<CalendarImage> days = calendarMonth.getImages();
		if (days == null) {
			return null;
		}
		if (dayIndex < days.size()) {
			CalendarImage day = days.get(dayIndex);
			return day.getCropImageData();
		}

		return null;
	}

	public ImageLocator getDayImageLocator(int monthIndex, int dayIndex) {
		CalendarData dataModel = holder.getData();
		ArrayList<CalendarMonth> dates = dataModel.getMonths();
		CalendarMonth calendarMonth = dates.get(monthIndex);
		ArrayList<CalendarImage> days = calendarMonth.getImages();
		if (days == null) {
			return null;
		}
		if (dayIndex < days.size()) {
			return days.get(dayIndex).getImageLocator();
		}
		return null;
	}

	/**
	 * Counts day entries, not month images, over at most the first 12 months; with 14 months only
	 * the first 12 are summed, and entries count whether or not they have an image.
	 */
	public int countImages() {
		int count = 0;
		CalendarData dataModel = holder.getData();
		ArrayList<CalendarMonth> dates = dataModel.getMonths();
		for (int monthIndex = 0; monthIndex < 12 && monthIndex < dates.size(); monthIndex++) {
			CalendarMonth calendarMonth = dates.get(monthIndex);
			ArrayList<CalendarImage> days = calendarMonth.getImages();
			if (days != null) {
				count += days.size();
			}
		}
		return count;
	}

	public String getFormat() {
		return holder.getData().getFormat();
	}

	public Size2 getMinImageSize() {
		CalendarData data = holder.getData();
		return new Size2(data.getMinImageWidth(), data.getMinImageHeight());
	}

	public CalendarMonth getMonth(int index) {
		CalendarData data = holder.getData();
		ArrayList<CalendarMonth> months = data.getMonths();
		return months.get(index);
	}

	/**
	 * Returns 0 for a null months list instead of failing; getRenderPages relies on this.
	 */
	public int getMonthCount() {
		CalendarData data = holder.getData();
		ArrayList<CalendarMonth> months = data.getMonths();
		if (months != null) {
			return months.size();
		}
		return 0;
	}

	public CropImageData getMonthCropImageData(int index) {
		CalendarData data = holder.getData();
		ArrayList<CalendarMonth> months = data.getMonths();
		CalendarMonth month = months.get(index);
		return month.getCropImageData();
	}

	public ImageLocator getMonthImageLocator(int index) {
		CalendarData data = holder.getData();
		ArrayList<CalendarMonth> months = data.getMonths();
		CalendarMonth month = months.get(index);
		return month.getImageLocator();
	}

	/**
	 * Reads the render-page list, so it returns null for a page not yet set as well as for an
	 * out-of-range index or missing month data.
	 */
	public String getRenderUrl(int index) {
		ArrayList<String> renderPages = getRenderPages();
		if (renderPages == null) {
			return null;
		}
		int count = renderPages.size();
		if ((index < 0) || (index >= count)) {
			Loggy.error(TAG, "getRenderUrlByIndex: index < 0 || index >= mRenderPages.size()");
			return null;
		}
		return renderPages.get(index);
	}

	public Size2 getMaxImageSize() {
		CalendarData data = holder.getData();
		return new Size2(data.getMaxImageWidth(), data.getMaxImageHeight());
	}

	public String getSabbathHoursPlace() {
		return holder.getData().getSabbathHoursPlace();
	}

	public int getSkin() {
		return holder.getData().getSkin();
	}

	public String getSkinNameValue() {
		return holder.getData().getSkinName();
	}

	public int getStartMonth() {
		return holder.getData().getStartMonth();
	}

	private static final String TAG = "CalendarStorage";
}
