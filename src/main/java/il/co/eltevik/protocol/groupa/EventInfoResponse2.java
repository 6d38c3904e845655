package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class EventInfoResponse2 extends ProtocolResponse<EventInfoResponse2.EventInfo> {
    /**
     * This is a different type from the package-level EventInfo used by ItemListResponse.
     */
    public static class EventInfo {
        @SuppressWarnings("unused")
        @tj.c_2("event_name")
        private String eventName;

        @SuppressWarnings("unused")
        @tj.c_2("master_name")
        private String masterName;

        @SuppressWarnings("unused")
        @tj.c_2("is_exists")
        private boolean exists;

        @SuppressWarnings("unused")
        @tj.c_2("event_token")
        private String eventToken;

        @SuppressWarnings("unused")
        @tj.c_2("sharing_status")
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

        /**
         * Exact, case-sensitive match. Any other status gives false, and a null sharingStatus
         * throws NullPointerException.
         */
        public boolean isPrivate() {
            return sharingStatus.equals("private");
        }
    }
}
