/*
 * Lets the user pick one album for a list of image URIs and then opens it. With no images it
 * simply shows the album; otherwise it starts a gallery or upload flow carrying the images. On
 * each resume it starts the preview loader and fetches the album list again. The response replaces
 * albums, asks the loader for all previews and redraws the albums grid, while the loader's
 * callback restores the adapter's selection from the keys it has previews for. A horizontal strip
 * of thumbnails lets images be removed one at a time, and removing the last one goes back.
 * selectedAlbum and imageUris survive recreation through saved state, and the first image list
 * comes from the arguments that setImageUris fills.
 */
package album.images;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import io.reactivex.rxjava3.disposables.Disposable;

import il.co.eltevik.lupagroupa.AlbumPreviewManager;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DimenIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.lupagroupa.gallery.GalleryMode;
import il.co.eltevik.lupagroupa.gallery.GalleryParameters;
import il.co.eltevik.lupagroupa.gallery.GallerySourceButton;
import il.co.eltevik.lupagroupa.gallery.UploadImagesFlow;
import il.co.eltevik.protocol.groupa.EventInfo;

import java.util.ArrayList;

public class AlbumChooseFragment extends BaseFragment implements AlbumAdapter.AlbumSource, AlbumImageAdapter.Host {

    private static final String TAG = "AlbumChooseFragment";
    /**
     * Argument key for the first image list; the saved-state keys below are separate, and a
     * restored list takes priority over the arguments.
     */
    private static final String ARG_IMAGE_URI_LIST = "ARG_IMAGE_URI_LIST";
    private static final String SAVE_SELECTED_ALBUM = "SAVE_SELECTED_ALBUM";
    private static final String SAVE_IMAGE_LIST = "SAVE_IMAGE_LIST";

    /**
     * Loads album previews; its callback receives a map whose key set goes to
     * AlbumAdapter.restoreSelection. It is started in onResume and stopped in onPause.
     */
    public final AlbumPreviewManager loader;
    /**
     * The album fetch in flight, or null; cancelRequest disposes it and doFinally clears it when
     * the request ends.
     */
    public Disposable requestDisposable;
    /**
     * Event token of the chosen album, or null when none is chosen; it decides whether menu items
     * are enabled.
     */
    public String selectedAlbum;
    /**
     * Each successful fetch replaces this list as a whole instead of changing it in place.
     */
    public ArrayList<Album> albums = new ArrayList<>();
    /**
     * AlbumImageAdapter reads this list through getImageUris, so every removal here needs the
     * matching adapter notification.
     */
    public ArrayList<Uri> imageUris = new ArrayList<>();

    public AlbumChooseFragment() {
        // Callbacks that arrive after the view is gone are ignored, and the selection is restored
        // only while the albums recycler still holds an AlbumAdapter.
        loader = new AlbumPreviewManager(previewData -> {
            View contentView = getView();
            if (contentView == null) return;

            final RecyclerView recyclerView = contentView.findViewById(LupaGroupResourceIds.albumsRecycler);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof AlbumAdapter) {
                ((AlbumAdapter) adapter).restoreSelection(previewData.keySet());
            }
        }, () -> getApp().getProtocol(), () -> getApp(), "UserAlbum");
    }

    /**
     * Disposes the current fetch, if there is one, so an older request cannot deliver results
     * after a new one starts or after the view is destroyed.
     */
    private void cancelRequest() {
        if (requestDisposable != null) {
            requestDisposable.dispose();
            requestDisposable = null;
        }
    }

    @Override
    public boolean hasNextButton() {
        return true;
    }

    @Override
    public void onNextClick() {
        // Looks up the selected album by event token; if the fetched list no longer contains it,
        // an error is logged and nothing opens.
        Album foundAlbum = albums.stream()
                .filter(a -> TextUtils.equals(a.getEventToken(), selectedAlbum))
                .findFirst()
                .orElse(null);
        if (foundAlbum == null) {
            Loggy.error(TAG, "album not found");
            return;
        }

        // An album that is already in a basket asks for confirmation first
        if (foundAlbum.isInBasket() || foundAlbum.isInFriendBasket()) {
            // openAlbum runs only from the confirm action; no action is passed for cancel.
            showDialogWithSubtitle(
                    getString(StringIds.albumInBasketMessage),
                    null,
                    getString(StringIds.albumInBasketConfirm),
                    getString(StringIds.cancel),
                    () -> {
                        Loggy.debug(TAG, "showPermissionUi:   ok");
                        openAlbum(foundAlbum);
                    },
                    null
            );
            return;
        }

        openAlbum(foundAlbum);
    }

    @Override
    public void onNextDisabledClick() {
        // The warning is shown only while the view exists.
        if (getView() != null) {
            showWarning(getResources().getString(StringIds.noAlbumSelected));
        }
    }

    /**
     * Rebinds the whole albums grid because albums is replaced wholesale, so its size and order
     * can change completely.
     */
    public final void notifyAlbumsChanged() {
        View view = getView();
        final RecyclerView recyclerView = getView().findViewById(LupaGroupResourceIds.albumsRecycler);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public final void removeImage(Uri uri) {
        // Linear search for the first equal URI; if none is found the list and views stay
        // unchanged.
        int index = -1;
        for (int i = 0; i < imageUris.size(); i++) {
            if (imageUris.get(i).equals(uri)) {
                index = i;
                break;
            }
        }
        if (index == -1) return;

        // The index is found before removal so notifyItemRemoved gets the old position. For
        // example, removing the second of three URIs removes index 1 and leaves two.
        imageUris.remove(index);
        // When no images are left, the screen is left rather than showing an empty strip.
        if (imageUris.isEmpty()) {
            getScreenManager().goBack();
            return;
        }

        // The adapter reads straight from imageUris, so it is notified only after the list has
        // shrunk.
        View view = getView();
        if (view != null) {
            RecyclerView thumbsView = view.findViewById(LupaGroupResourceIds.imagesRecycler);
            AlbumImageAdapter imageAdapter = (AlbumImageAdapter) thumbsView.getAdapter();
            imageAdapter.notifyItemRemoved(index);
        }

        updateCountText();
    }

    public final void updateCountText() {
        View view = getView();
        if (view != null) {
            // count both selects the plural form and fills the format argument, so a count of 2
            // shows the plural text with 2.
            int count = imageUris.size();
            TextView txtUploadMessage = view.findViewById(LupaGroupResourceIds.imagesCountText);
            txtUploadMessage.setText(getResources().getQuantityString(StringIds2.imagesCount, count, count));
        }
    }

    /**
     * Stores the list in the arguments, not in the field. onViewCreated reads it back from there
     * on a first start, so call this before the fragment is added.
     */
    public void setImageUris(ArrayList<Uri> imageUris) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE_URI_LIST, imageUris);
        setArguments(args);
    }

    public final void loadAlbums() {
        Loggy.debug(TAG, "startAlbumsRequest()");
        // An earlier fetch is disposed first, so only one fetch is in flight at a time.
        cancelRequest();
        requestDisposable = wrapRequest(
                true,
                ErrorUIType.UI,
                RequestType.GET_DATA,
                getApp().getProtocol().fetchAlbums(),
                null,
                null
        )
                .doOnSuccess(response -> {
                    // A new list is built and then swapped in, so a null payload leaves an empty
                    // album list.
                    ArrayList<Album> albums = new ArrayList<>();
                    ArrayList<EventInfo> data = response.getPayload();
                    if (data != null) {
                        for (EventInfo eventInfo : data) {
                            albums.add(new Album(eventInfo));
                        }
                    }
                    this.albums = albums;
                    // Asks the preview loader for all previews, then redraws the grid for the new
                    // list.
                    loader.requestAll();
                    notifyAlbumsChanged();
                })
                .doFinally(() -> requestDisposable = null)
                .subscribe();
    }

    /**
     * With no images the album is simply shown. Otherwise the images go into a gallery of the
     * album's images, and the upload limit for that event is the selection maximum.
     */
    public final void openAlbum(Album album) {
        if (imageUris.isEmpty()) {
            getScreenManager().showAlbum(album);
        } else {
            int maxSelection = getApp().getProtocol().getUploadCountFor(album.getEventToken());
            AlbumParameters albumParams = new AlbumParameters(album, maxSelection);
            // A closed album forces the return to the editor, and an open album forces it to the
            // image list.
            final GalleryParameters galleryParams = new GalleryParameters(
                    albumParams,
                    null,
                    GalleryMode.ALBUM_IMAGES,
                    GallerySourceButton.ALBUMS,
                    false,
                    false,
                    albumParams.getAlbum().isClosed() ? GalleryParameters.ForceReturn.EDITOR : GalleryParameters.ForceReturn.IMAGE_LIST,
                    true,
                    getApp().getSettings().gallerySortBy.read()
            );
            getApp().getAnalytics().trackBookGallerySourceSelected(album.getEventToken(), Analytics.PhotoSource.GENERIC);
            // A settings flag chooses between opening the gallery already loaded with the images
            // and running UploadImagesFlow in SELECTED mode on them.
            if (getApp().getSettings().directGalleryUpload.resolveEnabled()) {
                getScreenManager().showGalleryWithImages(galleryParams, imageUris);
            } else {
                new UploadImagesFlow(this, galleryParams, UploadImagesFlow.Mode.SELECTED, null, imageUris, true).start();
            }
        }
    }

    @Override
    public void setSelectedAlbum(String eventToken) {
        // Part of AlbumAdapter.AlbumSource; refreshing the options menu runs onMenuItemEnabled
        // again so the menu follows the selection.
        selectedAlbum = eventToken;
        refreshOptionsMenu();
    }

    @Override
    public String getSelectedId() {
        return selectedAlbum;
    }

    @Override
    public ArrayList<Uri> getImageUris() {
        return imageUris;
    }

    @Override
    public void onImageRemoved(Uri uri) {
        // Removing the last image needs confirmation, since it leaves the screen
        if (imageUris.size() == 1) {
            showDialogWithSubtitle(getString(StringIds.removeLastImageMessage),
                    null,
                    getString(StringIds.removeLastImageConfirm),
                    getString(StringIds.removeLastImageCancel),
                    () -> {
                        Loggy.debug(TAG, "showPermissionUi:   ok");
                        removeImage(uri);
                    },
                    null
            );
            return;
        }
        removeImage(uri);
    }

    @Override
    public boolean onBackPressed2() {
        Loggy.debug(TAG, "onBackPressed");
        showDialogWithSubtitle(
                getString(StringIds.exitAlbumChooseMessage),
                null,
                getString(StringIds.exitAlbumChooseConfirm),
                getString(StringIds.cancel),
                () -> {
                    Loggy.debug(TAG, "exit from album choose");
                    getScreenManager().goBack();
                },
                null
        );
        return true;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.albumChooseTitle));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores what onSaveInstanceState wrote; this runs before onViewCreated, which then
        // skips reading the arguments.
        if (savedInstanceState != null) {
            selectedAlbum = savedInstanceState.getString(SAVE_SELECTED_ALBUM);
            imageUris = (ArrayList<Uri>) savedInstanceState.getSerializable(SAVE_IMAGE_LIST);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflateContentView(inflater, StyleIds.fragmentAlbumChoose, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        cancelRequest();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Loggy.debug(TAG, "onPause");
        loader.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Loggy.debug(TAG, "onResume");
        loader.start();
        loadAlbums();
        getApp().getAnalytics().trackScreen("Album Choose");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_SELECTED_ALBUM, selectedAlbum);
        outState.putSerializable(SAVE_IMAGE_LIST, imageUris);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the list comes from the arguments, and after recreation the restored
        // list is kept. The isEmpty check also keeps a list that is already present when the view
        // is rebuilt without saved state.
        if (savedInstanceState == null && imageUris.isEmpty()) {
            this.imageUris = (ArrayList<Uri>) getArguments().get(ARG_IMAGE_URI_LIST);
        }
        updateCountText();

        DisplayMetrics metrics = new DisplayMetrics();
        getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Each thumbnail is as wide as the shorter screen side minus a margin, so its width does
        // not change with orientation. For example, 1080 by 2340 pixels with a 64 px margin gives
        // 1016 px.
        int thumbnailWidth = Math.min(metrics.heightPixels, metrics.widthPixels) -
                getResources().getDimensionPixelOffset(DimenIds.albumChooseImageMargin);

        AlbumImageAdapter rpImageAdapter = new AlbumImageAdapter(thumbnailWidth, this);
        RecyclerView imageRecycler = view.findViewById(LupaGroupResourceIds.imagesRecycler);
        LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
        linearLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        imageRecycler.setLayoutManager(linearLayout);
        imageRecycler.setAdapter(rpImageAdapter);

        RecyclerView albumsRecycler = view.findViewById(LupaGroupResourceIds.albumsRecycler);
        // A two-row grid that scrolls sideways; GridLayoutManager extends LinearLayoutManager,
        // which is why this variable type can hold it.
        LinearLayoutManager linearLayout2 = new GridLayoutManager(getContext(), 2);
        linearLayout2.setOrientation(GridLayoutManager.HORIZONTAL);
        albumsRecycler.setLayoutManager(linearLayout2);
        // The adapter gets previews through loader::get and gets the albums and selection through
        // this fragment as its AlbumSource.
        albumsRecycler.setAdapter(new AlbumAdapter(getMainActivity().getPageEditor(), getApp().getImageLoaderManager(), this, this.loader::get));
        MaterialButton updateButton = view.findViewById(LupaGroupResourceIds.continueButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Passes the current list, including any removals, to the screen manager.
                getScreenManager().continueWithImages(imageUris);
            }
        });
    }

    @Override
    public void onMenuItemEnabled(MenuItem item) {
        // Menu items are enabled only once an album is selected.
        item.setEnabled(selectedAlbum != null);
    }

    @Override
    public ArrayList<Album> getAlbums() {
        return albums;
    }
}
