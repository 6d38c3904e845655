package il.co.eltevik.lupagroupa.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.UUID;

import album.images.AlbumListAdapter;
import album.images.AlbumListViewHolder;
import album.images.LabelStyle;
import album.images.RenameAlbumFlow;
import app.settings.AppSettings;
import il.co.eltevik.lupagroupa.AlbumDuplicateFlow;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumEdit;
import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.protocol.groupa.EventInfo;
import io.reactivex.rxjava3.disposables.Disposable;
import recycler.BaseImageViewHolder;

/**
 * The user's albums (the main screen of a logged-in user). A click opens the album.
 */
public class AlbumListFragment extends BaseFragment implements AlbumListAdapter.AlbumListener, MainActivity.RefreshListener {
    private static final String ARG_SHOW_NAVIGATION = "ARG_SHOW_NAVIGATION";
    private static final String ARG_ALLOW_CLICK = "ARG_ALLOW_CLICK";
    private static final String ARG_FILTER = "ARG_FILTER";
    private static final String ARG_PELTEDOR = "ARG_PELTEDOR";

    public AlbumListAdapter adapter;
    public Disposable request;

    public void init(boolean showNavigation, boolean allowClick) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putBoolean(ARG_SHOW_NAVIGATION, showNavigation);
        args.putBoolean(ARG_ALLOW_CLICK, allowClick);
        setArguments(args);
    }

    public void setFilter(AlbumFilter filter) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putSerializable(ARG_FILTER, filter);
        setArguments(args);
    }

    public void setPeltedorParam(PeltedorParam param) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putSerializable(ARG_PELTEDOR, param);
        setArguments(args);
    }

    /** The story a stories link asked for, until the header has opened it; null when none. */
    public PeltedorParam getLinkedStory() {
        return getArguments() != null ? (PeltedorParam) getArguments().getSerializable(ARG_PELTEDOR) : null;
    }

    /**
     * The stories header: the album list's stories setting while stories are on; a stories link
     * gives the group to select, and the onboarding, which names its own stories token, its stories.
     */
    public PeltedorParam getPeltedorParam() {
        AppSettings settings = getApp().getSettings();
        PeltedorParam header = settings.peltedorAlbumList.read().withFallbackToken(settings.peltedorEnabled.getValue(), "PELTEDOR_TOKEN_PLACEHOLDER");
        PeltedorParam link = getLinkedStory();
        return link == null ? header : link.mToken != null ? link : new PeltedorParam(header.mEnabled, header.mToken, link.mGroupId, link.mStoryId);
    }

    public AlbumFilter getFilter() {
        AlbumFilter filter = getArguments() != null ? (AlbumFilter) getArguments().getSerializable(ARG_FILTER) : null;
        return filter != null ? filter : AlbumFilter.FILTER_ALL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContentView(inflater, StyleIds.albumListFragment, container, savedInstanceState);
        RecyclerView recycler = view.findViewById(LupaGroupResourceIds.albumList);
        recycler.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new AlbumListAdapter(getMainActivity().getPageEditor(), getApp().getImageLoaderManager(),
                getPeltedorParam(), getApp().getSettings().peltedorTestMode.getValue(), getApp().getSettings().getToken(), this, album -> null);
        // A changed row is rebound in place: the stories header keeps its stories bar (and the
        // player it opened) when the adapter redraws it after each load.
        ((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
        recycler.setAdapter(adapter);
        view.findViewById(R.id.newAlbumButton).setOnClickListener(v -> getScreenManager().showCreateAlbumFromList());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().addRefreshListener(this);
        loadAlbums();
    }

    /** A push about an album (a friend removed, an album deleted by its owner) reloads the list. */
    @Override
    public void onRefresh() {
        loadAlbums();
    }

    @Override
    public void onPause() {
        getMainActivity().removeRefreshListener(this);
        if (request != null) {
            request.dispose();
            request = null;
        }
        super.onPause();
    }

    public final void loadAlbums() {
        // Only one load runs at a time: a new one drops the previous one, whose answer may be older.
        if (request != null) {
            request.dispose();
        }
        request = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().fetchAlbums(), null, null)
                .doOnSuccess(response -> {
                    ArrayList<Album> albums = new ArrayList<>();
                    ArrayList<EventInfo> data = response.getPayload();
                    if (data != null) {
                        for (EventInfo eventInfo : data) {
                            Album album = new Album(eventInfo);
                            if (matches(album)) {
                                albums.add(album);
                            }
                        }
                    }
                    adapter.setAlbums(albums);
                })
                .doFinally(() -> request = null)
                .subscribe();
    }

    public boolean matches(Album album) {
        switch (getFilter()) {
            case FILTER_OPEN:
                return album.isOpen();
            case FILTER_CLOSED:
                return album.isClosed();
            case FILTER_SHARED:
                return !album.isAlbumOwner();
            default:
                return true;
        }
    }

    @Override
    public void onViewReady() {
    }

    /**
     * A tap on the album's cover opens it.
     */
    @Override
    public void onAlbumSelected(Album album) {
        getScreenManager().openAlbum(album);
    }

    /**
     * The album's buy button: the album goes to the basket.
     */
    @Override
    public void onAlbumClicked(Album album) {
        new FlowGoBasket(this, album.getEventToken()).start();
    }

    @Override
    public void onAlbumOpened(Album album) {
        getScreenManager().openAlbum(album);
    }

    @Override
    public void onAlbumEdited(Album album) {
    }

    @Override
    public void onAlbumClosed(Album album) {
        getScreenManager().showCloseAlbum(album);
    }

    /**
     * The menu's Delete: once the user agrees, the album is deleted (a friend's: taken off their
     * list) and the list reloads.
     */
    @Override
    public void onAlbumRemoved(Album album) {
        showDialogWithTwoButtons(getString(album.isAlbumOwner() ? R.string.album_delete_question : R.string.album_leave_question), getString(R.string.album_menu_delete), getString(R.string.cancel),
                () -> wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA, getApp().getProtocol().deleteAlbum(album.getEventToken()), null, null)
                        .doOnSuccess(response -> loadAlbums())
                        .subscribe(), null);
    }

    @Override
    public void onAlbumFocused(Album album) {
    }

    /**
     * The menu's Edit: the album's book opens in the book editor, through the edit flow (which
     * asks first for an album in the basket), as the flip-book's Edit opens it. An open album has
     * no book yet (it is made as the album closes): its book is set up, as the order button goes.
     */
    @Override
    public void onAlbumPublished(Album album) {
        if (album.isOpen()) {
            getScreenManager().showCloseAlbum(album);
            return;
        }
        String cacheItemId = UUID.randomUUID().toString();
        new FlowAlbumEdit(this, FlowAlbumEdit.Mode.START, cacheItemId, album.getEventToken()) {
            @Override
            public void onDismiss() {
                getScreenManager().openAlbumEditor(cacheItemId, album.getEventToken(), 0);
            }
        }.start();
    }

    @Override
    public void onAlbumUnbound(BaseImageViewHolder holder, Album album) {
    }

    /**
     * The menu's Rename: the rename flow, then the list reloads.
     */
    @Override
    public void onAlbumRenamed(Album album) {
        new RenameAlbumFlow(this, album.getEventToken()) {
            @Override
            public void onAlbumChanged(Album changedAlbum) {
                loadAlbums();
            }
        }.runRenameAction();
    }

    /**
     * The action button of an owner's album with all its photos: on to its book, as the order
     * button goes.
     */
    @Override
    public void onAlbumLongPressed(Album album) {
        getScreenManager().showCloseAlbum(album);
    }

    /**
     * The row's Duplicate (the view holder's duplicate row, in its menu): the menu closes, as its
     * other entries close it, then the duplicate flow, and the list reloads with the copy.
     */
    @Override
    public void onAlbumBound(BaseImageViewHolder holder, Album album) {
        ((AlbumListViewHolder) holder).actionsMenu.setVisibility(View.GONE);
        new AlbumDuplicateFlow(this, album.getEventToken()) {
            @Override
            public void openResultUrl(String token) {
                loadAlbums();
            }
        }.start();
    }

    /**
     * The row's Make public / Make private (and the menu's): the album takes the other share
     * type, as the share-type screen sends it, and the list reloads.
     */
    @Override
    public void onAlbumDuplicated(Album album) {
        wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA, getApp().getProtocol().setEventShareType(album.getEventToken(), album.isPublic()), null, null)
                .doOnSuccess(response -> loadAlbums())
                .subscribe();
    }

    /**
     * The debug menu's product row (an open album): the album moves to the next product type
     * (books, haggadah, mini lupa), and the list reloads.
     */
    @Override
    public void onAlbumMoved(Album album) {
        AlbumType[] types = AlbumType.values();
        AlbumType next = types[(AlbumType.parse(album.getAlbumType()).ordinal() + 1) % types.length];
        wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA, getApp().getProtocol().changeAlbumType(album.getEventToken(), AlbumType.toConstantName(next)), null, null)
                .doOnSuccess(response -> loadAlbums())
                .subscribe();
    }

    @Override
    public LabelStyle getAlbumPage(Album album) {
        return null;
    }

    @Override
    public LabelStyle getPeltedorPage(Album album) {
        return null;
    }

    /**
     * A story's action: its url opens.
     */
    @Override
    public void onPeltedorTokenChanged(String url) {
        getScreenManager().openUri(url, 0, "peltedor");
    }

    /**
     * The header's stories have arrived: the story a stories link asked for opens (once).
     */
    @Override
    public void onPeltedorStateChanged(boolean loaded, String selectedGroupId) {
        PeltedorParam link = getLinkedStory();
        if (loaded && link != null && adapter.peltedorHolder != null) {
            getArguments().remove(ARG_PELTEDOR);
            adapter.peltedorHolder.showStory(link);
        }
    }

    /**
     * The row's Remove (the owner's open album): deleted as the menu's Delete deletes it.
     */
    @Override
    public void onAlbumArchived(Album album) {
        onAlbumRemoved(album);
    }

    @Override
    public void onAlbumShared(Album album) {
        getScreenManager().showShareUserFlow(album.getEventToken());
    }

    /** The owner's open album can be removed (the row's Remove). */
    @Override
    public boolean canDeleteAlbum(Album album) {
        return album.isAlbumOwner() && album.isOpen();
    }

    /** The owner's closed album goes to the basket (the row's Buy). */
    @Override
    public boolean canEditAlbum(Album album) {
        return album.isAlbumOwner() && album.isClosed();
    }
}
