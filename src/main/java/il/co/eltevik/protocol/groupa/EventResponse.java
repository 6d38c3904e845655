/*
 * Protocol response whose payload describes an event: its type, theme, page count and name, read
 * from the matching JSON keys.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

@Deprecated
public class EventResponse extends ProtocolResponse<EventResponse.EventData> {
  public static class EventData {
    @SerializedName("event_type")
    private String eventType;

    @SerializedName("theme")
    private String theme;

    /**
     * Left at 0 when the "pages" key is absent from the JSON.
     */
    @SerializedName("pages")
    private int pages;

    @SerializedName("name")
    private String name;

    public String getName() {
      return name;
    }

    public String getEventType() {
      return eventType;
    }

    public int getPages() {
      return pages;
    }

    public String getTheme() {
      return theme;
    }
  }
}
