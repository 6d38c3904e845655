package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The payload is one EventLink, and both getters may return null.
 */
public class EventLinkResponse extends ProtocolResponse<EventLinkResponse.EventLink> {
    public static class EventLink {
        @tj.c_2("event_token")
        private String eventToken;

        @tj.c_2("event_link_type")
        private String eventLinkType;

        public String getEventToken() {
            return eventToken;
        }

        public String getEventLinkType() {
            return eventLinkType;
        }
    }
}
