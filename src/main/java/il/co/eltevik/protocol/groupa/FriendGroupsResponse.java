/*
 * Gson-bound model of a friend group: FriendGroup carries a name, a category, a link type and a
 * list of FriendAccount entries, and each entry holds a master token, a name and a connection
 * flag. The generic argument is a single FriendGroup rather than a list.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;
import java.util.ArrayList;

public class FriendGroupsResponse extends ProtocolResponse<FriendGroupsResponse.FriendGroup> {
    public static class FriendGroup {

        /**
         * Parsed, but it has no getter, so it cannot be read outside this class.
         */
        @com.google.gson.annotations.SerializedName("category")
        private String category;

        @com.google.gson.annotations.SerializedName("name")
        private String name;

        /**
         * Null when friends is absent; getFriends returns the list itself, with no empty-list
         * fallback.
         */
        @com.google.gson.annotations.SerializedName("friends")
        private ArrayList<FriendAccount> friends;

        @com.google.gson.annotations.SerializedName("link_type")
        private String linkType;

        public String getName() {
            return name;
        }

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
        @com.google.gson.annotations.SerializedName("master_token")
        private String masterToken;

        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("name")
        private String name;

        /**
         * Stays false when is_connected is missing, which looks the same as an explicit false.
         */
        @SuppressWarnings("unused")
        @com.google.gson.annotations.SerializedName("is_connected")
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
