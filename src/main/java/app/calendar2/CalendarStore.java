package app.calendar2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The calendar being made: its model and, once the server created it, its month data. Saved to and
 * restored from a JSON object (the activity's saved state).
 */
public class CalendarStore {

	private static final String KEY_DATA = "data";
	private static final String KEY_MONTH_DATA = "monthData";

	private CalendarData data = new CalendarData();
	private CalendarMonthData monthData;

	public CalendarData getData() {
		return data;
	}

	public CalendarMonthData getMonthData() {
		return monthData;
	}

	public void setMonthData(CalendarMonthData monthData) {
		this.monthData = monthData;
	}

	public boolean isEmpty() {
		return data.isEmpty() && monthData == null;
	}

	public JsonObject toJson() {
		Gson gson = new Gson();
		JsonObject json = new JsonObject();
		json.add(KEY_DATA, gson.toJsonTree(data));
		if (monthData != null) {
			json.add(KEY_MONTH_DATA, gson.toJsonTree(monthData));
		}
		return json;
	}

	public void fromJson(JsonObject json) {
		Gson gson = new Gson();
		JsonElement d = json.get(KEY_DATA);
		data = d != null ? gson.fromJson(d, CalendarData.class) : new CalendarData();
		JsonElement m = json.get(KEY_MONTH_DATA);
		monthData = m != null ? gson.fromJson(m, CalendarMonthData.class) : null;
	}
}
