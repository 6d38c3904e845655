/*
 * Lists the user's closed albums that are not yet in the basket, lets the user pick several, and
 * adds the picks to the basket. onViewCreated builds the adapter around selectedAlbumIds, which
 * onCreate must already have restored or created, then fetches albums. A successful fetch triggers
 * a preview fetch that refills the shared pages map and redraws the list. Submitting hands a
 * single pick to FlowGoBasket, or sends several one at a time, each send starting when the
 * previous one ends, then opens the basket.
 */
package app.checkout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.editor.EditorBookData;
import il.co.eltevik.lupagroupa.editor.FlipPage;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.EventResponse;
import il.co.eltevik.protocol.groupa.PreviewListResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckoutAddBooksFragment extends BaseFragment implements AlbumAdapter.SelectionListener {

    /**
     * Only the first successful album fetch is stored; later fetches leave this list in place.
     */
    public ArrayList<Album> albums;
    public HashMap<String, FlipPage> pages = new HashMap<>(); // pages for layouts by event token
    /**
     * Shared with the adapter by reference and kept across recreation through the saved state.
     * During a multi-book submit, its first entry is the id being sent.
     */
    public ArrayList<String> selectedAlbumIds;
    public Disposable pagesRequest;
    public Disposable sendRequest;
    public Disposable albumsRequest;

    private final static String TAG = "CheckoutAddBooks";

    private void updateAdapterData() {
        if (albums == null) return;

        // Needs the view to exist; onDestroyView disposes the requests whose callbacks reach here.
        RecyclerView albumsList = (RecyclerView) getView().findViewById(R.id.albums_list);

        ((AlbumAdapter) albumsList.getAdapter()).setData(albums, pages);
    }

    @Override
    public void onSelectionChanged() {
        finishAlbumsLoad();
    }

    private void finishAlbumsLoad() {
        // Re-runs onMenuItemEnabled, so the menu item is enabled only while something is selected,
        // and hides the count banner.
        refreshOptionsMenu();
        setBannerVisible(false);
    }

    private void requestAlbums() {
        Loggy.error(TAG, "startAlbumsRequest()");

        // Disposes any earlier album request so only one is live.
        cancelAlbumsRequest();

        albumsRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().fetchAlbums(), null, null).doOnSuccess(res -> {

            ArrayList<Album> albums = new ArrayList<>();

            ArrayList<EventInfo> eventInfos = res.getPayload();

            if (eventInfos != null){
                for (EventInfo info : eventInfos) {
                    Album album = new Album(info);

                    // Keeps only albums that are closed and not already in the basket.
                    if (album.isClosed()) {
                        if (!album.isInBasket()) {
                            albums.add(album);
                        }
                    }
                }
            }

            if (this.albums == null) {
                this.albums = albums;
            }
            updateAdapterData();

            // Previews are requested only after the albums have been set on the adapter.
            requestPages();
            finishAlbumsLoad();

        }).doFinally(() -> {
             albumsRequest = null;
        }).subscribe();
    }

    private void cancelAlbumsRequest() {
        if (albumsRequest != null) {
            albumsRequest.dispose();
            albumsRequest = null;
        }
    }

    @Override
    public void onActionClick() {
        super.onActionClick();

        submitSelectedAlbums();
    }

    @Override
    public void onBannerDismiss() {
        super.onBannerDismiss();
        selectedAlbumIds.clear();
        refreshList();
    }

    @Override
    public void onNextClick() {
        submitSelectedAlbums();
    }

    /**
     * Sends albumId, then in doAfterTerminate drops the head of selectedAlbumIds and sends the new
     * head. The list drains one id per request whether or not each request succeeded, so albumId
     * must be the current head. With [A, B, C]: send A, list [B, C], send B, list [C], send C,
     * list empty, basket shown. sendRequest holds the live request of the chain.
     */
    public final Disposable sendAlbumSelection(final String albumId) {

        return wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
                getApp().getProtocol().fetchLegacyAlbum(albumId, 27, 0, 0, 1), null, null).doOnSuccess(res -> {
            EventResponse.EventData data = res.getPayload();

            // Reports the add with the same fixed arguments used in the fetch, plus the theme,
            // page count, name and event type returned.
            getApp().getAnalytics().trackAddToBasket(albumId, 27, 0, 0,
                    data.getTheme(), data.getPages(), 1, data.getName(), data.getEventType());

        }).doAfterTerminate(() -> {
            sendRequest = null;

            selectedAlbumIds.remove(0);

            if (selectedAlbumIds.size() == 0) {
                selectedAlbumIds.clear();
                getScreenManager().showBasket(null);
            } else {
                sendRequest = sendAlbumSelection(selectedAlbumIds.get(0));
            }
        }).subscribe();
    }

    public final void submitSelectedAlbums() {
        if (selectedAlbumIds.isEmpty()) return;

        // A single pick goes through FlowGoBasket and the selection is cleared at once; two or
        // more go through the sendAlbumSelection chain, which empties the list as it goes.
        if (selectedAlbumIds.size() == 1) {
            new FlowGoBasket(this, selectedAlbumIds.get(0), FlowGoBasket.Mode.ADD_BOOKS).start();

            selectedAlbumIds.clear();

            return;
        }

        sendRequest = sendAlbumSelection(selectedAlbumIds.get(0));
    }

    public final void refreshList() {
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.albums_list);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public final void requestPages() {

        pagesRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA, getApp().getProtocol().requestPreviews(), null, null).doOnSuccess(res -> {

            ArrayList<PreviewListResponse.PreviewEntry> entries = res.getPayload();

            // A null payload leaves the previous previews untouched.
            if (entries == null) return;

            // Emptied and refilled in place because the adapter holds this same map instance.
            pages.clear();

            for (PreviewListResponse.PreviewEntry entry : entries) {

                if (entry != null) {

                    BookTreeV3 tree = entry.getTreeMessage();

                    if (tree != null) {
                        // Only the cover subtree is used; its first spread folder must exist, as
                        // get(0) is called without a check.
                        BookTreeV3.TreeSubTree treeSubTree = tree.getTree().getCoverSubTree();

                        FlipPage flipPage = new FlipPage( treeSubTree.getSpreadFolders().get(0), EditorBookData.create( getApp(), treeSubTree, tree));

                        // Keyed by event token to match the lookup in AlbumAdapter.bindItem; a
                        // repeated token keeps the last entry.
                        pages.put( entry.getPreviewInfo().getEventToken() , new FlipPage(flipPage));
                    }
                }
            }

            refreshList();

        }).doFinally(() -> {
            pagesRequest = null;
        }).subscribe();
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public String getNextButtonText() {
        return getString(R.string.checkout_add_books_next);
    }

    @Override
    public void onBannerShown() {
        // Fills the banner with the selected count and the total album count, for example 2 and 5
        // when two of five albums are picked.
        setBannerText(getString(R.string.checkout_add_books_selected, selectedAlbumIds.size(), albums.size()));
    }

    @Override
    public void onMenuItemEnabled(MenuItem item) {
        item.setEnabled(selectedAlbumIds.size() > 0);
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.checkout_add_books_header);
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(R.string.checkout_add_books_title));
    }

    private static final String SAVE_SELECTED_ALBUMS = "SAVE_SELECTED_ALBUMS";

    @Override
    public void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restores the selection before onViewCreated hands this list to the adapter.
            selectedAlbumIds = (ArrayList<String>) savedInstanceState.getSerializable(SAVE_SELECTED_ALBUMS);
        } else {
            selectedAlbumIds = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.checkout_add_books, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Every live request is disposed before the view goes away, since their callbacks look up
        // views through getView().
        if (pagesRequest != null) {
            pagesRequest.dispose();
            pagesRequest = null;
        }
        if (albumsRequest != null) {
            albumsRequest.dispose();
            albumsRequest = null;
        }
        if (sendRequest != null) {
            sendRequest.dispose();
            sendRequest = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Loggy.error(TAG, "onResume");

        getApp().getAnalytics().trackScreen("Checkout Add Books");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable(SAVE_SELECTED_ALBUMS, selectedAlbumIds);
    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.albums_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter gets this same selectedAlbumIds instance, so both sides see one selection.
        AlbumAdapter adapter = new AlbumAdapter(getMainActivity().getPageEditor(), this, selectedAlbumIds);

        recyclerView.setAdapter(adapter);

        requestAlbums();
    }
}
