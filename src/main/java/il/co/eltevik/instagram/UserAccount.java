/*
 * Gson model of the current user reply; only the username is read back.
 */
package il.co.eltevik.instagram;

import com.google.gson.annotations.SerializedName;

public class UserAccount {
    @SerializedName("id")
    private String id;

    @SerializedName("username")
    private String username;

    public String getUsername() {
        return username;
    }
}
