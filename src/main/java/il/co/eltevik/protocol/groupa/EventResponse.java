package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import json.JsonName;

/**
 * Deprecated event data: type, theme, page count and name.
 */
@Deprecated
public class EventResponse extends ProtocolResponse<EventResponse.EventData> {
  public static class EventData {
    @JsonName("event_type")
    private String eventType;

    @JsonName("theme")
    private String theme;

    @JsonName("pages")
    private int pages;

    @JsonName("name")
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
