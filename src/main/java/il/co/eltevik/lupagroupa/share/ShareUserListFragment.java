package il.co.eltevik.lupagroupa.share;

import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.net.response.OptionalPayloadResponse;
import app.sharing.FriendItem;
import app.sharing.FriendItemsAdapter;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.protocol.groupa.FriendGroupsResponse;
import il.co.eltevik.util.TextUtil;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

/**
 * The album owner's list of the album's friends: a waiting friend is approved or declined, a
 * connected one removed, and the list is loaded again. Its footer opens who can join.
 */
public class ShareUserListFragment extends BaseFragment implements FriendItemsAdapter.ItemListener {

    private static final String ARG_ALBUM_ID = "ARG_ALBUM_ID";

    public FriendItemsAdapter adapter;
    public String albumName;
    public Disposable disposable;

    public void init(String albumId) {
        Bundle args = new Bundle();
        args.putString(ARG_ALBUM_ID, albumId);
        setArguments(args);
    }

    private String getAlbumId() {
        return getArguments().getString(ARG_ALBUM_ID);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(R.string.share_user_list_title));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_share_user_list, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new FriendItemsAdapter(this);
        final RecyclerView list = view.findViewById(R.id.share_user_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // The adapter binds nothing on its footer row; its tap is set here.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View child) {
                if (child.getId() == R.id.friend_footer) {
                    child.setOnClickListener(v -> getScreenManager().showShareType(getAlbumId()));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View child) {
            }
        });
        loadFriends();
    }

    @Override
    public void onDestroyView() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroyView();
    }

    public final void loadFriends() {
        disposable = wrapRequest(true, ErrorUIType.TOAST, RequestType.GET_DATA,
                getApp().getProtocol().fetchFriendGroup(getAlbumId()), null, null)
                .doOnSuccess(response -> {
                    final FriendGroupsResponse.FriendGroup group = response.getPayload();
                    albumName = group.getName();
                    final ArrayList<FriendItem> items = new ArrayList<>();
                    for (FriendGroupsResponse.FriendAccount friend : group.getFriends()) {
                        items.add(new FriendItem(friend));
                    }
                    adapter.setItems(items);
                })
                .subscribe();
    }

    private void sendFriendAction(Single<OptionalPayloadResponse> request) {
        disposable = wrapRequest(true, ErrorUIType.TOAST, RequestType.SEND_DATA, request, null, null)
                .doOnSuccess(response -> loadFriends())
                .subscribe();
    }

    /** Removes a connected friend; approves a waiting one. */
    @Override
    public void onItemPrimaryAction(FriendItem item) {
        if (item.friend.isConnected()) {
            sendFriendAction(getApp().getProtocol().updateAlbumCaption(getAlbumId(), item.friend.getMasterToken()));
        } else {
            sendFriendAction(getApp().getProtocol().updateAlbumPrefs(getAlbumId(), item.friend.getMasterToken()));
        }
    }

    /** Declines a waiting friend. */
    @Override
    public void onItemSecondaryAction(FriendItem item) {
        sendFriendAction(getApp().getProtocol().updateAlbumCaption(getAlbumId(), item.friend.getMasterToken()));
    }

    @Override
    public CharSequence getItemDescription(FriendItem item) {
        final MainActivity a = getMainActivity();
        SpannableString text = a.applyBoldMarkup(getString(item.friend.isConnected() ? R.string.friend_remove_message : StringIds2.friendRequestMessage));
        text = a.replaceInSpannable(text, "%1$s", TextUtil.withDirectionMark(item.friend.getName()));
        text = a.replaceInSpannable(text, "%2$s", TextUtil.withDirectionMark(albumName));
        return text;
    }
}
