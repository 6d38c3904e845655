package app.sharing;

import il.co.eltevik.protocol.groupa.FriendGroupsResponse;

/**
 * One friend of an album's friend group. A connected friend's only action is removal; a waiting
 * friend is approved or declined.
 */
public class FriendItem {

    public final FriendGroupsResponse.FriendAccount friend;

    public FriendItem(FriendGroupsResponse.FriendAccount friend) {
        this.friend = friend;
    }

    public boolean isSingleAction() {
        return friend.isConnected();
    }
}
