/*
 * Holds one calendar's settings and month list as a Gson-mapped model: output format, skin number
 * and name, first month and year, minimum and maximum image sizes, name, Hebrew-date and
 * Sabbath-hour options, tree version, and the months. CalendarStorage reads and changes it through
 * its holder, fills it in importCalendar and maps it back to CalendarExport in toJson. clone gives
 * a copy whose month list is rebuilt from per-month clones, and isEmpty reports whether neither
 * months nor format has been set.
 */
package app.calendar2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CalendarData {

	@SerializedName("Format")
	private String format;

	@SerializedName("Skin")
	private int skin;

	@SerializedName("SkinName")
	private String skinName;

	/**
	 * CalendarStorage.getStartMonthIndex subtracts one from this, so 1 maps to index 0; an unset
	 * value of 0 would give -1.
	 */
	@SerializedName("StartMonth") // 1-12
	private int startMonth;

	@SerializedName("StartYear")
	private int startYear;

	@SerializedName("MaxImageWidth")
	private int maxImageWidth;

	@SerializedName("MaxImageHeight")
	private int maxImageHeight;

	@SerializedName("MinImageWidth")
	private int minImageWidth;

	@SerializedName("MinImageHeight")
	private int minImageHeight;

	@SerializedName("CalendarName")
	private String calendarName;

	@SerializedName("IsHebrewDates")
	private boolean hebrewDates;

	@SerializedName("IsSabbathHours")
	private boolean sabbathHours;

	@SerializedName("SabbathHoursPlace")
	private String sabbathHoursPlace;

	@SerializedName("TreeVersion")
	private int treeVersion;

	/**
	 * Null until set or deserialized; CalendarStorage's month-indexing methods expect a list here.
	 */
	@SerializedName("Months")
	private ArrayList<CalendarMonth> months;

	public void setSabbathHoursPlace(String sabbathHoursPlace) {
		this.sabbathHoursPlace = sabbathHoursPlace;
	}

	public void setSkin(int skin) {
		this.skin = skin;
	}

	public void setSkinName(String skinName) {
		this.skinName = skinName;
	}

	public void setStartMonth(int startMonth) {
		this.startMonth = startMonth;
	}

	public void setStartYear(int startYear) {
		this.startYear = startYear;
	}

	public void setTreeVersion(int treeVersion) {
		this.treeVersion = treeVersion;
	}

	@Override
	public CalendarData clone() {
		CalendarData clone = new CalendarData();
		clone.format = this.format;
		clone.skin = this.skin;
		clone.skinName = this.skinName;
		clone.startYear = this.startYear;
		clone.startMonth = this.startMonth;
		clone.maxImageWidth = this.maxImageWidth;
		clone.maxImageHeight = this.maxImageHeight;
		clone.minImageWidth = this.minImageWidth;
		clone.minImageHeight = this.minImageHeight;

		clone.calendarName = this.calendarName;
		clone.hebrewDates = this.hebrewDates;
		clone.sabbathHours = this.sabbathHours;
		clone.sabbathHoursPlace = this.sabbathHoursPlace;
		clone.treeVersion = this.treeVersion;

		// A null month list stays null in the copy; an empty list becomes a new empty list.
		if (this.months != null) {
			ArrayList<CalendarMonth> importMonths = new ArrayList<>();
			for (CalendarMonth month : this.months) {
				importMonths.add(month.clone());
			}
			clone.months = importMonths;
		}

		return clone;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public String getFormat() {
		return format;
	}

	public int getMaxImageHeight() {
		return maxImageHeight;
	}

	public int getMaxImageWidth() {
		return maxImageWidth;
	}

	public int getMinImageHeight() {
		return minImageHeight;
	}

	public int getMinImageWidth() {
		return minImageWidth;
	}

	/**
	 * Returns the stored list itself, so CalendarStorage's edits through it, such as clearing
	 * images or adding days, change this object directly.
	 */
	public ArrayList<CalendarMonth> getMonths() {
		return months;
	}

	public String getSabbathHoursPlace() {
		return sabbathHoursPlace;
	}

	public int getSkin() {
		return skin;
	}

	public String getSkinName() {
		return skinName;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public int getStartYear() {
		return startYear;
	}

	public int getTreeVersion() {
		return treeVersion;
	}

	/**
	 * True only when both months and format are null; a calendar with months but no format, or the
	 * reverse, is not empty.
	 */
	public boolean isEmpty() {
		return (this.months == null) && (this.format == null);
	}

	public boolean isHebrewDates() {
		return hebrewDates;
	}

	public boolean isSabbathHours() {
		return sabbathHours;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setHebrewDates(boolean hebrewDates) {
		this.hebrewDates = hebrewDates;
	}

	public void setSabbathHours(boolean sabbathHours) {
		this.sabbathHours = sabbathHours;
	}

	public void setMaxImageHeight(int maxImageHeight) {
		this.maxImageHeight = maxImageHeight;
	}

	public void setMaxImageWidth(int maxImageWidth) {
		this.maxImageWidth = maxImageWidth;
	}

	public void setMinImageHeight(int minImageHeight) {
		this.minImageHeight = minImageHeight;
	}

	public void setMinImageWidth(int minImageWidth) {
		this.minImageWidth = minImageWidth;
	}

	/**
	 * Stores the caller's list reference as is, so later changes to that list show up here.
	 */
	public void setMonths(ArrayList<CalendarMonth> months) {
		this.months = months;
	}
}
