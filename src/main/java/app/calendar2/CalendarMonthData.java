package app.calendar2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * What the server gave back for a created calendar: the rendered page URLs (one slot per month),
 * the preview URLs, and the header and footer texts.
 */
public class CalendarMonthData {

	@SerializedName("RenderPages")
	private ArrayList<String> renderPages = new ArrayList<>();

	@SerializedName("RenderUrls")
	private ArrayList<String> renderUrls = new ArrayList<>();

	@SerializedName("HeaderText")
	private String headerText;

	@SerializedName("FooterText")
	private String footerText;

	public ArrayList<String> getRenderPages() {
		return renderPages;
	}

	public ArrayList<String> getRenderUrls() {
		return renderUrls;
	}

	public String getHeaderText() {
		return headerText;
	}

	public String getFooterText() {
		return footerText;
	}

	public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}
}
