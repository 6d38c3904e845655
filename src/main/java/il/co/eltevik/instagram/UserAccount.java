package il.co.eltevik.instagram;

import tj.c_2;

/**
 * Current user from InstagramApi.getCurrentUser; only the username is read.
 */
public class UserAccount {
    @c_2("id")
    private String id;

    @c_2("username")
    private String username;

    public String getUsername() {
        return username;
    }
}
