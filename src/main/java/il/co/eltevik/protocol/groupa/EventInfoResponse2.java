/*
 * Gson-bound event lookup payload with event and master names, an event token, an existence flag
 * and a sharing status; isPrivate is the only derived value.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class EventInfoResponse2 extends ProtocolResponse<EventInfoResponse2.EventInfo> {
    public static class EventInfo {
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("event_name")
        private String eventName;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("master_name")
        private String masterName;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("is_exists")
        private boolean exists;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("event_token")
        private String eventToken;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("sharing_status")
        private String sharingStatus;

        public String getEventName() {
            return eventName;
        }

        public String getEventToken() {
            return eventToken;
        }

        public String getMasterName() {
            return masterName;
        }

        public boolean isExists() {
            return exists;
        }

        public boolean isPrivate() {
            // Needs sharing_status to be present, because equals is called on it; the match is
            // exact and case-sensitive, so Private or any other status gives false.
            return sharingStatus.equals("private");
        }
    }
}
