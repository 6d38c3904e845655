package app.export;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * The calendar in its exchange form: what is sent to the server as the calendar tree and what an
 * imported calendar file holds. Image locators and crop data are not part of it.
 */
public class CalendarExport {

	@SerializedName("Format")
	private String format;

	@SerializedName("CalendarName")
	private String calendarName;

	@SerializedName("Skin")
	private int skin;

	@SerializedName("StartMonth")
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

	@SerializedName("IsHebrewDates")
	private boolean hebrewDates;

	@SerializedName("IsSabbathHours")
	private boolean sabbathHours;

	@SerializedName("TreeVersion")
	private int treeVersion;

	@SerializedName("SabbathHoursPlace")
	private String sabbathHoursPlace;

	@SerializedName("Months")
	private ArrayList<Month> months;

	public CalendarExport(String format, String calendarName, int skin, int startMonth, int startYear,
			int maxImageWidth, int maxImageHeight, int minImageWidth, int minImageHeight,
			boolean hebrewDates, boolean sabbathHours, int treeVersion, String sabbathHoursPlace) {
		this.format = format;
		this.calendarName = calendarName;
		this.skin = skin;
		this.startMonth = startMonth;
		this.startYear = startYear;
		this.maxImageWidth = maxImageWidth;
		this.maxImageHeight = maxImageHeight;
		this.minImageWidth = minImageWidth;
		this.minImageHeight = minImageHeight;
		this.hebrewDates = hebrewDates;
		this.sabbathHours = sabbathHours;
		this.treeVersion = treeVersion;
		this.sabbathHoursPlace = sabbathHoursPlace;
	}

	public String getFormat() {
		return format;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public int getSkin() {
		return skin;
	}

	public int getStartMonth() {
		return startMonth;
	}

	public int getStartYear() {
		return startYear;
	}

	public int getMaxImageWidth() {
		return maxImageWidth;
	}

	public int getMaxImageHeight() {
		return maxImageHeight;
	}

	public int getMinImageWidth() {
		return minImageWidth;
	}

	public int getMinImageHeight() {
		return minImageHeight;
	}

	public boolean isHebrewDates() {
		return hebrewDates;
	}

	public boolean isSabbathHours() {
		return sabbathHours;
	}

	public int getTreeVersion() {
		return treeVersion;
	}

	public String getSabbathHoursPlace() {
		return sabbathHoursPlace;
	}

	public ArrayList<Month> getMonths() {
		return months;
	}

	public void setMonths(ArrayList<Month> months) {
		this.months = months;
	}

	public static class Month {

		@SerializedName("MonthUUID")
		private String monthUuid;

		@SerializedName("ImageUUID")
		private String imageUuid;

		@SerializedName("Days")
		private ArrayList<Day> days;

		public String getImageUuid() {
			return imageUuid;
		}

		public ArrayList<Day> getDays() {
			return days;
		}

		public void setDays(ArrayList<Day> days) {
			this.days = days;
		}

		public void setImageUuid(String imageUuid) {
			this.imageUuid = imageUuid;
		}

		public void setMonthUuid(String monthUuid) {
			this.monthUuid = monthUuid;
		}
	}

	public static class Day {

		@SerializedName("Day")
		private int day;

		@SerializedName("Text")
		private String text;

		@SerializedName("ImageUUID")
		private String imageUuid;

		@SerializedName("DateId")
		private String dateId;

		public Day(int day, String text, String imageUuid, String dateId) {
			this.day = day;
			this.text = text;
			this.imageUuid = imageUuid;
			this.dateId = dateId;
		}

		public int getDay() {
			return day;
		}

		public String getText() {
			return text;
		}

		public String getImageUuid() {
			return imageUuid;
		}
	}
}
