/*
 * Gson-bound payload carrying an event token and its link type as two raw strings, each null when
 * its key is missing; nothing here interprets the link type.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class EventLinkResponse extends ProtocolResponse<EventLinkResponse.EventLink> {
    public static class EventLink {
        @com.google.gson.annotations.SerializedName("event_token")
        private String eventToken;

        @com.google.gson.annotations.SerializedName("event_link_type")
        private String eventLinkType;

        public String getEventToken() {
            return eventToken;
        }

        public String getEventLinkType() {
            return eventLinkType;
        }
    }
}
