package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

/**
 * The payload is one FriendGroup, not a list of groups.
 */
public class FriendGroupsResponse extends ProtocolResponse<FriendGroupsResponse.FriendGroup> {
    public static class FriendGroup {

        @tj.c_2("category")
        private String category;

        @tj.c_2("name")
        private String name;

        @tj.c_2("friends")
        private ArrayList<FriendAccount> friends;

        @tj.c_2("link_type")
        private String linkType;

        public String getName() {
            return name;
        }

        /**
         * Returns null when no friends list was set; there is no empty fallback here.
         */
        public ArrayList<FriendAccount> getFriends() {
            return friends;
        }

        public String getLinkType() {
            return linkType;
        }
    }

    public static class FriendAccount {

        // ===== PRIVATE ===================================================================================================

        @SuppressWarnings("unused")
        @tj.c_2("master_token")
        private String masterToken;

        @SuppressWarnings("unused")
        @tj.c_2("name")
        private String name;

        /**
         * This is a primitive, so an absent value reads as not connected.
         */
        @SuppressWarnings("unused")
        @tj.c_2("is_connected")
        private boolean connected;

        // ===== PUBLIC ====================================================================================================

        public String getMasterToken() {
            return masterToken;
        }

        public String getName() {
            return name;
        }

        public boolean isConnected() {
            return connected;
        }

    }
}
