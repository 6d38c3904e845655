/*
 * Shows one album's images in a scrolling list and lets the album owner edit prolog and epilog
 * pages, set a cover, edit captions, delete images, change sorting and add images.
 * startAlbumRequest fetches the album, rebuilds album, the prolog/epilog flags and the image list,
 * then refreshes each dependent view. Most other actions send one protocol request, keep it in its
 * own Disposable field, and then either patch the list in place or refetch. onResume registers the
 * activity listeners and starts a fetch; onPause unregisters them and disposes every request
 * field. Upload progress follows the upload queue count, plus a short polling countdown after each
 * upload.
 */
package album.images;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.eltevik.lupagroupa.ActionCallback;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.FlowAlbumAddImage;
import il.co.eltevik.lupagroupa.FlowAlbumEditEpiProTextPage;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.Image;
import il.co.eltevik.lupagroupa.analytics.CloseAlbumTrigger;
import il.co.eltevik.lupagroupa.postcard_campaign.PostcardCampaignDialogData;
import il.co.eltevik.lupagroupa.ui.TextEditDialogBuilder;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.EventInfo;
import il.co.eltevik.protocol.groupa.service.UploadImageData;
import il.co.eltevik.util.TextUtil;
import il.co.eltevik.view.IndeterminateProgressView;

import app.net.response.ProtocolResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

import reactive.Single;

public class ImageListFragment
  extends BaseFragment
  implements ImageListAdapter.Listener,
  MainActivity.UploadImageListener,
  MainActivity.UploadQueueListener,
  MainActivity.RefreshListener
{

  /**
   * Number of extra polls after an upload. scheduleNextRefresh sets refreshCountdown to this
   * value, so with 2 the task runs twice, 3000 ms apart.
   */
  private static final int REFRESH_COUNT = 2;
  // polls the album a few more times after an upload
  public final Runnable nextRefreshTask = () -> {
    // Each run fetches only if no fetch is in flight, lowers the countdown without going below 0,
    // and reschedules itself while it stays positive. Trace from 2: the first run leaves 1 and
    // reschedules, the second leaves 0 and stops.
    int entryCountdown = this.refreshCountdown;
    Loggy.debug("ImageListFragment","mOnNextRefresh: cnt: "+entryCountdown+" in.p: "+(this.albumRequest!=null));
    if (this.albumRequest == null) {
      startAlbumRequest(false);
    }
    this.refreshCountdown = Math.max(this.refreshCountdown - 1,0);
    if (this.refreshCountdown>0) {
      scheduleDelayedAction(this.nextRefreshTask,3000L,"NextRefresh");
    }
  };

  /**
   * Largest pending-upload count seen in the current batch and used as the "m" in "n from m".
   * updateUploadProgress raises it whenever the remaining count exceeds it and resets it to 0 once
   * nothing remains.
   */
  public int totalImageCount;
  /**
   * Album built from the last successful fetch. It is null until then unless restored from saved
   * state, and canEditAlbum returns false while it is null.
   */
  public Album album;
  /**
   * Rows given to the adapter: server images first, then this device's queued uploads. showImages
   * replaces the reference; replaceImage, markForDeletion and removeImage change it in place.
   */
  public ArrayList<Image> images;
  public ImageListAdapter imageAdapter;
  /**
   * Non-null while a fetch is in flight. Retry, the refresh task and onImageUploaded check it so
   * they do not start a second fetch; doFinally and cancelAlbumRequest clear it.
   */
  public Disposable albumRequest;
  public Disposable textRequest;
  public Disposable coverRequest;
  public Disposable deleteRequest;
  public Disposable refreshRequest;
  public Disposable postcardRequest;
  /**
   * Sent with each fetch: true orders by image date, false by upload date. It is saved across
   * recreation.
   */
  public boolean sortByImageDate = false;
  /**
   * Image to scroll to on the next onResume; it is cleared once used.
   */
  public String pendingScrollId;
  /**
   * Whether the arrange layout is open. It is reset on each resume and when the upload finish
   * layout is tapped.
   */
  public boolean sortMenuOpen = false;
  /**
   * These two flags are filled swapped from the server: hasProlog holds the server's epilog flag
   * and drives the epilog panes, and hasEpilog does the reverse. Each delete flow clears the flag
   * that matches its pane.
   */
  public boolean hasProlog = false;
  public boolean hasEpilog = false;
  public int refreshCountdown;
  /**
   * Comes from the arguments and only supplies the toolbar title before the first fetch completes.
   */
  public Album initialAlbum;
  /**
   * Event token from the arguments. It identifies the album in fetches, upload-queue lookups and
   * most protocol calls.
   */
  public String albumToken;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are expected to be set through putArgs before the fragment is created.
    albumToken = getArguments().getString("EVENT_TOKEN");
    initialAlbum = (Album)getArguments().getSerializable("ARG_SOME_ALBUM");

    // Only album and sort order are saved. images starts empty again, so a restored album renders
    // without rows until the fetch in onResume fills them.
    if (savedInstanceState != null) {
      album = (Album)savedInstanceState.getSerializable("ALBUM");
      sortByImageDate = savedInstanceState.getBoolean("SORT_BY_IMAGE_DATE");
    }

    images = new ArrayList<>();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_image_list, container, false);
    setupToolbar(view);
    return view;
  }

  @Override
  public void onDestroyView() {
    // The adapter lives only as long as the view, which is why markForDeletion checks it for null.
    imageAdapter = null;
    super.onDestroyView();
  }

  @Override
  public void onPause() {
    Loggy.verbose("ImageListFragment","onPause");

    // Unregisters the same three listeners onResume added, so the activity stops calling back into
    // a paused fragment, then disposes each outstanding request.
    MainActivity mainActivity = this.getMainActivity();
    mainActivity.removeImageListener(this);
    mainActivity.removeRefreshListener(this);
    mainActivity.removeUploadQueueListener(this);

    cancelAlbumRequest();
    cancelRefreshRequest();

    if (textRequest != null) {
      textRequest.dispose();
      textRequest = null;
    }

    if (coverRequest != null) {
      coverRequest.dispose();
      coverRequest = null;
    }

    if (deleteRequest != null) {
      deleteRequest.dispose();
      deleteRequest = null;
    }

    cancelPostcardRequest();

    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    MainActivity mainActivity = this.getMainActivity();
    mainActivity.addImageListener(ImageListFragment.this);
    mainActivity.addRefreshListener(ImageListFragment.this);
    mainActivity.addUploadQueueListener(ImageListFragment.this);

    sortMenuOpen = false;

    getApp().getAnalytics().trackScreen("Album Images");

    // Refetches on every resume so the list reflects changes made while the fragment was paused.
    startAlbumRequest(false);

    // Runs against the current list, because the fetch just started is asynchronous; an id that is
    // not found scrolls to position 0.
    if (pendingScrollId != null) {
      scrollToImage(pendingScrollId);
      pendingScrollId = null;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putSerializable("ALBUM", album);
    outState.putBoolean("SORT_BY_IMAGE_DATE", sortByImageDate);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    MainActivity mainActivity = this.getMainActivity();

    SpannableString prologTitle = mainActivity.applyBoldMarkup(getString(R.string.prolog_add_title));
    SpannableString epilogTitle = mainActivity.applyBoldMarkup(getString(R.string.epilog_add_title));

    TextView prologTitleText = v.findViewById(R.id.text_build_prolog_title);
    TextView epilogTitleText = v.findViewById(R.id.text_build_epilog_title);

    prologTitleText.setText(prologTitle);
    epilogTitleText.setText(epilogTitle);

    v.findViewById(R.id.button_add_prolog).setOnClickListener(view -> {

      // canEditAlbum also proves album is non-null, which the album.isClosed() call below relies
      // on.
      if (!canEditAlbum()) {
        Loggy.debug("ImageListFragment", "prologButton: cannot edit - sorry");
        return;
      }

      boolean albumClosed = album.isClosed();
      // Passes false for the epilog flag and hasProlog as whether text already exists.
      getScreenManager().showEpilogPrologEditor(getEventToken(), false, hasProlog, albumClosed);
    });

    v.findViewById(R.id.button_add_prolog_preview).setOnClickListener(view -> {
      // Preview works without edit rights: a null album counts as closed, and the preview is
      // read-only when canEditAlbum is false.
      boolean albumClosed = album != null ? album.isClosed() : true;
      getScreenManager().showEpilogPrologPreview(
              getEventToken(),
              false,
              hasProlog,
              null,
              false,
              !canEditAlbum(),
              albumClosed);
    });

    v.findViewById(R.id.button_edit_prolog).setOnClickListener(view -> {

      if (!canEditAlbum()) {
        Loggy.debug("ImageListFragment", "prologEditButton: cannot edit - sorry");
        return;
      }

      boolean isClosed = album.isClosed();
      getScreenManager().showEpilogPrologEditor(getEventToken(), false, hasProlog, isClosed);
    });

    v.findViewById(R.id.button_delete_prolog).setOnClickListener(view -> {

      if (!canEditAlbum()) {
        Loggy.debug("ImageListFragment", "prologDeleteButton: cannot edit - sorry");
        return;
      }


      // Deletion starts only from the confirm action. PrologDeleteFlow receives this fragment
      // twice, once as the list to update and once as the BaseFragment the flow runs from, with
      // DELETE mode, isEpilog false and no initial text.
      showDialogWithTwoButtons(getString(R.string.epilog_prolog_delete_title),
              getString(R.string.epilog_prolog_delete_message),
              getString(R.string.epilog_prolog_delete_confirm),
              () -> {
                  new PrologDeleteFlow(ImageListFragment.this, ImageListFragment.this, getEventToken(), FlowAlbumEditEpiProTextPage.Mode.DELETE, false, null, null).start();
              },
              null);
    });


    v.findViewById(R.id.button_add_epilog).setOnClickListener(view -> {

      if (!canEditAlbum()) {
        Loggy.debug("ImageListFragment", "epilogButton: cannot edit - sorry");
        return;
      }

      boolean isClosed = album.isClosed();
      getScreenManager().showEpilogPrologEditor(getEventToken(), true, hasEpilog, isClosed);
    });

    v.findViewById(R.id.button_add_epilog_preview).setOnClickListener(view -> {
      boolean albumClosed = album != null ? album.isClosed() : true;
      getScreenManager().showEpilogPrologPreview(getEventToken(),
              true,
              hasEpilog,
              null,
              false,
              !canEditAlbum(),
              albumClosed);
    });

    v.findViewById(R.id.button_edit_epilog).setOnClickListener(view -> {

      if (!canEditAlbum()) {
        Loggy.debug("ImageListFragment", "epilogEditButton: cannot edit - sorry");
        return;
      }

      boolean isClosed = album.isClosed();
      getScreenManager().showEpilogPrologEditor(getEventToken(), true, hasEpilog, isClosed);
    });

    v.findViewById(R.id.button_delete_epilog).setOnClickListener(view -> {

      if (!canEditAlbum()) {
        Loggy.debug("ImageListFragment", "epilogDeleteButton: cannot edit - sorry");
        return;
      }

      // Same confirmation as the prolog delete, but EpilogDeleteFlow is started with isEpilog
      // true.
      showDialogWithTwoButtons(getString(R.string.epilog_prolog_delete_title),
              getString(R.string.epilog_prolog_delete_message),
              getString(R.string.epilog_prolog_delete_confirm),
              () -> {
                new EpilogDeleteFlow(ImageListFragment.this, ImageListFragment.this, getEventToken(), FlowAlbumEditEpiProTextPage.Mode.DELETE,true, null,null).start();
              },
              null);
    });


    v.findViewById(R.id.button_grid).setOnClickListener(view -> {
      // With no images there is no image id for the grid to open on.
      if (images.size() <= 0) {
        Loggy.debug("ImageListFragment","onViewCreated.grid: got here somehow - will exit - mImages.sz: "+images.size());
        return;
      }
      RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.list_view);
      LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
      // Prefers the first fully visible row, falls back to the first partly visible one, and
      // clamps to 0..size-1. For example, NO_POSITION (-1) becomes 0, and position 7 with 5 images
      // becomes 4.
      int bestPos = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
      bestPos = bestPos != RecyclerView.NO_POSITION ? bestPos : linearLayoutManager.findFirstVisibleItemPosition();
      if ((bestPos < 0) || (bestPos >= images.size())) {
        Loggy.debug("ImageListFragment","onViewCreated.grid: funny position from RecyclerView - will correct - pos: "+bestPos+" - mImages.sz: "+images.size());
        bestPos = bestPos < 0 ? 0 : (bestPos >= images.size() ? images.size()-1 : bestPos);
      }
      getScreenManager().showImageGrid(ImageListFragment.this, albumToken, album.getName(), images.get(bestPos).getImageId(), sortByImageDate);
    });

    v.findViewById(R.id.action_add).setOnClickListener(view -> {
      openAddImageFlow();
    });

    v.findViewById(R.id.sort).setOnClickListener(view -> {
      View sortFilterView = getView().findViewById(R.id.sort_view);
      if (sortFilterView.getVisibility() == View.GONE) {
        sortFilterView.setVisibility(View.VISIBLE);
        return;
      }

      sortFilterView.setVisibility(View.GONE);
    });

    // Initial state: the icons match the restored sortByImageDate and the sort view starts hidden.
    final View sortFilterView = v.findViewById(R.id.sort_view);
    sortFilterView.findViewById(R.id.sort_by_image_date).setOnClickListener(view1 -> setSortByImageDate(true));
    sortFilterView.findViewById(R.id.sort_by_upload_date).setOnClickListener(view12 -> setSortByImageDate(false));
    updateSortIcons();
    sortFilterView.setVisibility(View.GONE);

    v.findViewById(R.id.upload_finish_layout).setOnClickListener(view13 -> {
      if (getView() == null) {
        return;
      }
      // Closes the arrange layout before showing detailed progress, because updateViewState hides
      // the progress layout whenever the arrange layout is open.
      sortMenuOpen = false;
      updateViewState();
      setProgressVisible(true);
    });

    v.findViewById(R.id.upload_cancel_button).setOnClickListener(view14 -> {
      // updateUploadProgress(0) hides both progress layouts and resets totalImageCount.
      getApp().getProtocol().cancelAlbumUpload(albumToken);
      updateUploadProgress(0);
    });

    v.findViewById(R.id.progress_view).setOnClickListener(view15 -> {
      if (getView() == null) {
        return;
      }
      setProgressVisible(false);
    });

    // The adapter is told from settings whether image editing is allowed.
    imageAdapter = new ImageListAdapter(albumToken, getApp().getSettings().imageListEditImageAllowed.getValue(), this.getApp().getImageLoaderManager(), ImageListFragment.this);

    RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(imageAdapter);

    v.findViewById(R.id.error_cell_retry_button).setOnClickListener((view16) -> {
      // Retry is ignored while a fetch is already running.
      if (albumRequest != null) {
        return;
      }
      startAlbumRequest(false);
    });

    // The add button stays hidden until a fetch lets updateAddButtonVisibility check the album
    // state and image limits.
    setAddButtonVisible(false);

    v.findViewById(R.id.epis_empty_message).setVisibility(View.GONE);
    v.findViewById(R.id.list_view).setVisibility(View.GONE);

    // Only a restored album reaches this branch; it renders its empty state or list immediately,
    // with images still empty.
    if (album != null) {
      if (album.getImageCount() == 0) {
        showEmptyState();
      } else {
        showImageList();
        showImages(images, album.getCoverImageId());
      }

      updateNavigationArrows();
    }

    updateViewState();
  }

  /** prolog/epilog panes and the arrange toggle **/
  public final void updateViewState() {
    // Returns early when there is no view, so flows and request callbacks can call it at any time.
    View v = getView();
    if (v == null) return;

    // The arrange toggle exists only for the owner of an open album whose type allows prolog and
    // epilog pages. The arrange layout opens only when sortMenuOpen is also set.
    boolean allowEpisProEdit = album != null && album.isEpilogPrologAllowed() && canEditAlbum();

    boolean sortVisible = allowEpisProEdit && sortMenuOpen;

    View toggleSortViewButton = v.findViewById(R.id.arrange_view_toggle);
    toggleSortViewButton.setVisibility(allowEpisProEdit ? View.VISIBLE : View.GONE);
    if (allowEpisProEdit) {
      // The listener is reinstalled on each call while allowed; it flips sortMenuOpen and renders
      // again.
      toggleSortViewButton.setOnClickListener(v1 -> {
        sortMenuOpen = !sortMenuOpen;
        updateViewState();
      });
    } else {
      toggleSortViewButton.setOnClickListener(null);
    }

    ImageView sortImage = (ImageView) v.findViewById(R.id.arrange_view_toggle_image);
    View sortView = v.findViewById(R.id.arrange_view_layout);
    sortImage.setImageResource(sortVisible ? R.drawable.arrange_view_open : R.drawable.arrange_view_closed);
    sortView.setVisibility(sortVisible ? View.VISIBLE : View.GONE);

    // An open arrange layout collapses upload progress to the compact finish layout.
    if (sortVisible) setProgressVisible(false);

    View viewEpilogNew = v.findViewById(R.id.view_epilog_layout);
    View viewEpilogOrig = v.findViewById(R.id.button_add_epilog);
    View viewPrologNew = v.findViewById(R.id.view_prolog_layout);
    View viewPrologOrig = v.findViewById(R.id.button_add_prolog);

    // yes - these do seem to be inverted
    if (hasProlog) {
      // Filled layout or add button for the epilog pane. The actions become INVISIBLE rather than
      // GONE for non-editors, so the row keeps its space.
      viewEpilogNew.setVisibility(View.VISIBLE);
      viewEpilogOrig.setVisibility(View.GONE);
      v.findViewById(R.id.epilog_layout_actions).setVisibility(canEditAlbum() ? View.VISIBLE : View.INVISIBLE);
    } else {
      viewEpilogNew.setVisibility(View.GONE);
      viewEpilogOrig.setVisibility(View.VISIBLE);
    }

    if (hasEpilog) {
      // Same switch for the prolog pane, driven by hasEpilog.
      viewPrologNew.setVisibility(View.VISIBLE);
      viewPrologOrig.setVisibility(View.GONE);
      v.findViewById(R.id.prolog_layout_actions).setVisibility(canEditAlbum() ? View.VISIBLE : View.INVISIBLE);
    } else {
      viewPrologNew.setVisibility(View.GONE);
      viewPrologOrig.setVisibility(View.VISIBLE);
    }

  }

  public final void updateNavigationArrows() {
    // Needs a view. The grid and forward buttons are hidden when there are 0 or 1 images.
    View backView = this.getView().findViewById(R.id.button_grid);
    View forwardView = this.getView().findViewById(R.id.navigation_right);
    if (images.size() <= 1) {
      backView.setVisibility(View.GONE);
      forwardView.setVisibility(View.GONE);
    }
    else {
      backView.setVisibility(View.VISIBLE);
      forwardView.setVisibility(View.VISIBLE);
    }
  }

  public final void updateSortIcons() {
    View v = getView();
    final ImageView flowChronoSorted = (ImageView) v.findViewById(R.id.sort_by_image_date_image);
    final ImageView flowUploadSorted = (ImageView) v.findViewById(R.id.sort_by_upload_date_image);

    if (sortByImageDate) {
      // The pressed image marks the current sort order.
      flowChronoSorted.setImageResource(R.drawable.sort_button_pressed);
      flowUploadSorted.setImageResource(R.drawable.sort_button_unpressed);
    }
    else {
      flowChronoSorted.setImageResource(R.drawable.sort_button_unpressed);
      flowUploadSorted.setImageResource(R.drawable.sort_button_pressed);
    }
  }

  @Override
  public void editImageText(final Image image) {
    // The dialog is prefilled with the current caption, and the confirmed text goes to
    // changeImageText.
    new TextEditDialogBuilder(getContext()).buildDialog(
            TextEditDialogBuilder.DialogConfig.of(image.getImageText(), TextEditDialogBuilder.Mode.IMAGE_TEXT, (text) -> changeImageText(image.getImageId(), text))).show();
  }

  @Override
  public void openImage(final Image image) {
    getScreenManager().showImage(album, image.getImageId(), image.getImageText());
  }

  @Override
  public void setAsCover(final String imageId) {
    // Errors go to handleError and end the request empty, so doOnSuccess runs only on success. The
    // adapter highlight, the local album's cover id and analytics are then updated without a
    // refetch.
    coverRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
            getApp().getProtocol().setCoverImage(albumToken, imageId),
      response -> {
        Loggy.verbose("ImageListFragment", "Error with setting image as cover");
        handleError(response);
        return Single.empty();
      },
      null)
      .doOnSuccess(response -> {
        imageAdapter.setSelectedId(imageId);
        album.setCoverImageId(imageId);
        getApp().getAnalytics().trackCoverChange(albumToken);

        showSimpleDialog(getString(R.string.cover_success_message), getString(R.string.title_ok));
      })
      .doFinally(() -> coverRequest = null)
      .subscribe();
  }

  @Override
  public void confirmDeleteImage(final String imageId) {
    // The image is deleted only if the user confirms.
    showDialogWithTwoButtons(getString(R.string.delete_title), getString(R.string.delete_message), getString(R.string.delete_confirm), () -> deleteImage(imageId), null);
  }

  @Override
  public View getActionButton() {
    View v = getView();
    return v != null ? v.findViewById(R.id.action_add) : null;
  }

  @Override
  public boolean hasNextButton() {
    // The close-album button is offered only to the owner of an open album.
    return album != null && album.isOpen() && album.isAlbumOwner();
  }

  @Override
  public void onMenuItemEnabled(MenuItem item) {
    // Enabled only when the count is within min..max inclusive and no uploads are pending for this
    // album. For example, with min 24 and max 36, 30 images and 0 pending are enabled, but 30
    // images with 1 pending are disabled.
    boolean imageLimitsOk = (album.getImageCount() >= album.getImageMin() && (album.getImageCount() <= album.getImageMax()));
    int pendingImages = getApp().getProtocol().getUploadCountFor(album.getEventToken());
    item.setEnabled(imageLimitsOk && pendingImages == 0);
  }

  @Override
  public void onNextClick() {
    getApp().getAnalytics().trackBookCloseIntent(album.getEventToken(), CloseAlbumTrigger.PHOTOS);
    getScreenManager().showCloseAlbum(album);
  }

  @Override
  public void onNextDisabledClick() {

    // Explains the disabled button using the same conditions as onMenuItemEnabled: pending uploads
    // first, then too few, then too many. If none applies, nothing is shown.
    if (getApp().getProtocol().getUploadCountFor(album.getEventToken()) > 0) {
      showDialogWithTitleAndButton(getString(R.string.wait_for_upload),
              getString(R.string.wait_for_upload_message),
              getString(R.string.ok),
              null);
      return;
    }

    int imageCount = album.getImageCount();
    if (imageCount < album.getImageMin()) {
      // The plural form and the placeholder both use the album's minimum image count.
      showDialogWithTitleAndButton(getResources().getQuantityString(R.plurals.min_image_error, album.getImageMin(), album.getImageMin()),
              getString(R.string.to_few_images),
              getString(R.string.ok),
              null);
      return;
    }

    if (imageCount > album.getImageMax()) {
      // The owner of a MINI_LUPA album is offered changeAlbumType("REGULAR"); everyone else only
      // sees the too-many message.
      if (album.getAlbumType().equals("MINI_LUPA") && album.isAlbumOwner()) {
        showDialogWithSubtitle(getString(R.string.select_regular_album_title, album.getImageMax()),
                getString(R.string.text_upsell_regular),
                getString(R.string.change_album_type),
                getString(R.string.cancel),
                new ActionCallback() {
                  @Override
                  public void onConfirm() {
                    Loggy.debug("ImageListFragment", "ImageListFragment.onNextButtonDisabledClick[upgrade.minilupe.confirm]: will change album type to regular");
                    changeAlbumType("REGULAR");
                  }
                },
                null);

      }
      else {
        showDialogWithTitleAndButton(getString(R.string.to_many_images),
                getString(R.string.to_many_images_message),
                getString(R.string.ok),
                null);
      }
      return;
    }
  }

  public final void reloadAlbum() {
    // Runs the rename action. On change only album and the title are replaced; the image list is
    // left untouched.
    RenameAlbumFlow renameAlbumFlow = new RenameAlbumFlow(this, album.getEventToken()) {
      @Override
      public void onAlbumChanged(Album initialAlbum) {
        album = initialAlbum;
        onViewReady();
      }
    };
    renameAlbumFlow.runRenameAction();
  }

  public final void scrollToImage(String imageId) {
    // Linear search by id. An unknown id scrolls to position 0, and a view is required.
    RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.list_view);
    int position = 0;
    for (int i = 0; i < images.size(); i++) {
      if (images.get(i).getImageId().equals(imageId)) {
        position = i;
        break;
      }
    }
    recyclerView.scrollToPosition(position);
  }

  public void setPendingScrollId(String pendingScrollId) {
    this.pendingScrollId = pendingScrollId;
  }

  public final void setSortByImageDate(boolean imageDate) {
    // Refetches and scrolls to the top only when the order actually changes; the sort view closes
    // either way.
    if (sortByImageDate != imageDate) {
      sortByImageDate = imageDate;
      updateSortIcons();
      startAlbumRequest(true);
    }
    getView().findViewById(R.id.sort_view).setVisibility(View.GONE);
  }

  @Override
  public void scrollToPosition(int position) {
    View view = getView();
    if (view != null) {
      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_view);
      recyclerView.scrollToPosition(position);
    }
  }

  @Override
  public void onViewReady() {
    // An empty title is replaced by a zero-width space, so the toolbar gets a non-empty title that
    // shows nothing.
    String title = album != null ? album.getName() : (initialAlbum != null ? initialAlbum.getName() : null);
    if (TextUtils.isEmpty(title)) {
      title = "\u200b";
    }
    // The owner of an open album gets a tappable header that is created once and reused; tapping
    // it calls reloadAlbum. Everyone else gets a plain title.
    if (album != null && album.isOpen() && album.isAlbumOwner()) {
      View v = getHeaderView();
      if (v == null) {
        v = getLayoutInflater().inflate(R.layout.named_title, getToolbarParent(), false);
        v.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            reloadAlbum();
          }
        });
        setToolbarCustomView(v);
      }
      TextView namedTv = (TextView) v.findViewById(R.id.named_title_text_title);
      namedTv.setText(title);
    } else {
      setToolbarTitle(title);
    }
  }

  public final void changeImageText(final String imageId, String text) {
    // On success the returned image replaces the local row. Once the request terminates, the field
    // is cleared and the album is refetched.
    textRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
            getApp().getProtocol().setImageText(album.getEventToken(), imageId, text),
      response -> {
        Loggy.verbose("ImageListFragment", "Error with changing text for image");
        handleError(response);
        return Single.empty();
      },
      null)
      .doOnSuccess(response -> {
        replaceImage(new Image(response.getPayload()));
        getApp().getAnalytics().trackBookPhotoText(albumToken);
      })
      .doAfterTerminate(() -> {
        textRequest = null;
        startAlbumRequest(false);
      })
      .subscribe();
  }

  public final void replaceImage(Image image) {
    // Replaces the first row with the same id. The adapter is updated even if no row matched.
    for (int i = 0; i < images.size(); i++) {
      if (images.get(i).getImageId().equals(image.getImageId())) {
        images.set(i, image);
        break;
      }
    }
    imageAdapter.updateImage(image);
  }

  public final void setAddButtonVisible(boolean visible) {
    View v = getView();
    // Requires a view; getView() is not checked here.
    View addButton = v.findViewById(R.id.action_add);

    if (visible) {
      addButton.setVisibility(View.VISIBLE);
    } else {
      addButton.setVisibility(View.GONE);
    }
  }

  @Override
  public void onQueueSizeChanged() {
    updatePendingCount();
  }

  public void putArgs(final String eventToken, final boolean isJustReopened, final Album initialAlbum) {
    // Must be set before onCreate. onCreate reads EVENT_TOKEN and ARG_SOME_ALBUM, and
    // openAddImageFlow reads ARG_IS_JUST_REOPENED.
    Bundle args = new Bundle();
    args.putString("EVENT_TOKEN", eventToken);
    args.putBoolean("ARG_IS_JUST_REOPENED", isJustReopened);
    args.putSerializable("ARG_SOME_ALBUM", initialAlbum);
    setArguments(args);
  }

  public final void openAddImageFlow() {

    // Does nothing before the first fetch. The flow runs in REFRESH mode.
    if (album != null) {
      FlowAlbumAddImage addImageFlow = new FlowAlbumAddImage(ImageListFragment.this, FlowAlbumAddImage.Mode.REFRESH, album, getArguments().getBoolean("ARG_IS_JUST_REOPENED")) {
        @Override
        public void openAlbum(Album album, boolean selectMethod, boolean replaceScreen) {
          // If the album has meanwhile closed, this shows a dialog naming this fragment's album
          // owner and refetches instead of navigating.
          if (album.isClosed()) {
            Object[] args = new Object[1];
            String ownerNameDir = TextUtil.withDirectionMark(ImageListFragment.this.album.getOwnerName());
            args[0] = ownerNameDir;
            ImageListFragment.this.showDialogWithTitle(ImageListFragment.this.getString(R.string.album_reopen_title, args), ImageListFragment.this.getString(R.string.album_is_closed), ImageListFragment.this.getString(R.string.title_ok));
            startAlbumRequest(false);
            return;
          }
          ImageListFragment.this.getScreenManager().showAlbum(buildParameters(album), replaceScreen);
        }
      };
      addImageFlow.execute();
    }
  }

  public final void updatePendingCount() {
    // Does nothing before the first fetch; otherwise passes the queued upload count for
    // albumToken.
    if (album != null) {
      updateUploadProgress(getApp().getProtocol().getUploadCountFor(albumToken));
    }
  }

  public final void showEmptyState() {
    View v = getView();
    if (v != null) {
      TextView emptyMessage = (TextView) v.findViewById(R.id.epis_empty_message_text);
      // The empty message uses album.getImageMax() as its number of photos, so album must be
      // non-null.
      emptyMessage.setText(getString(R.string.album_starts_with_n_photos, album.getImageMax()));

      v.findViewById(R.id.list_view).setVisibility(View.GONE);
      v.findViewById(R.id.epis_empty_message).setVisibility(View.VISIBLE);
    }
  }

  public final void showImageList() {
    View v = getView();
    // Also refreshes the title and options menu; the view is dereferenced without a check.
    onViewReady();
    refreshOptionsMenu();
    v.findViewById(R.id.epis_empty_message).setVisibility(View.GONE);
    v.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
  }

  public final void showImages(ArrayList<Image> images, String coverId) {
    // Keeps the caller's list as the shared list. The adapter is told whether the album is open,
    // and a null cover id becomes "".
    this.images = images;
    imageAdapter.setImages(album.isOpen(), images, coverId != null ? coverId : "");
  }

  public final void setProgressVisible(final boolean visible) {
    View v = getView();
    if (v != null) {
      final View progressLayout = getView().findViewById(R.id.upload_progress_layout);
      final View uploadFinishLayout = v.findViewById(R.id.upload_finish_layout);

      // Exactly one of the detailed progress and compact finish layouts is left visible.
      // updatePendingCount may then hide both if nothing is pending.
      if (visible) {
        progressLayout.setVisibility(View.VISIBLE);
        uploadFinishLayout.setVisibility(View.GONE);
      } else {
        progressLayout.setVisibility(View.GONE);
        uploadFinishLayout.setVisibility(View.VISIBLE);
      }

      updatePendingCount();
    }
  }

  public final void updateUploadProgress(int uploadRemaining) {
    // Trace: remaining 5 with total 0 sets the total to 5 and shows "0 from 5"; remaining 3 shows
    // "2 from 5"; remaining 7 mid-batch raises the total to 7; remaining 0 hides both layouts and
    // resets the total to 0.
    View v = getView();
    if (v != null) {
      View uploadProgressView = v.findViewById(R.id.upload_progress_layout);
      View finishProgressView = v.findViewById(R.id.upload_finish_layout);
      IndeterminateProgressView uploadProgress = (IndeterminateProgressView) v.findViewById(R.id.upload_progress);
      IndeterminateProgressView finishProgress = (IndeterminateProgressView) v.findViewById(R.id.download_progress);

      if (uploadRemaining > 0) {

        if (((totalImageCount - uploadRemaining) < 0)) {
          totalImageCount = uploadRemaining;
        }
        // If neither layout is visible, the compact one appears; if both are visible, the detailed
        // one is hidden, so at most one stays.
        if ((uploadProgressView.getVisibility() != View.VISIBLE) &&(finishProgressView.getVisibility() != View.VISIBLE)) {
          finishProgressView.setVisibility(View.VISIBLE);
        }

        if ((uploadProgressView.getVisibility() == View.VISIBLE) && (finishProgressView.getVisibility() == View.VISIBLE)) {
          uploadProgressView.setVisibility(View.GONE);
        }

        TextView pendingCount = (TextView) v.findViewById(R.id.count_remaining);
        pendingCount.setText(String.valueOf(uploadRemaining));

        TextView totalCount = (TextView) v.findViewById(R.id.total_count);
        totalCount.setText(getResources().getString(R.string.upload_count_n_from_m, totalImageCount - uploadRemaining, totalImageCount));

        // Each spinner runs only while its layout is visible.
        if (finishProgressView.getVisibility() == View.VISIBLE) {
          finishProgress.show();
        } else {
          finishProgress.stop();
        }

        if (uploadProgressView.getVisibility() == View.VISIBLE) {
          uploadProgress.show();
        } else {
          uploadProgress.stop();
        }

      } else {
        finishProgressView.setVisibility(View.GONE);
        uploadProgressView.setVisibility(View.GONE);
        uploadProgress.stop();
        finishProgress.stop();

        totalImageCount = 0;
      }
    }
  }

  @Override
  public void onImageUploaded(String eventToken, AlbumImage albumImage) {
    // Only uploads for this album count. With the extra-refresh setting on, the countdown polls
    // follow the immediate fetch.
    if (eventToken.equals(albumToken)) {
      if (albumRequest == null) {
        startAlbumRequest(false);
      }

      if (getApp().getSettings().imageListExtraRefresh.getValue()) {
        scheduleNextRefresh();
      }

    }
  }

  @Override
  public void onRefresh() {
    startAlbumRequest(false);
  }

  // TODO: split starting request and handling response
  public final void startAlbumRequest(final boolean scrollToFirst) {
    Loggy.debug("ImageListFragment", "startAlbumRequest");

    // Cancels a running fetch first, so only the newest one delivers. It returns with albumRequest
    // null when the settings token has length 0.
    cancelAlbumRequest();

    if (getApp().getSettings().getToken().length() <= 0) {
      return;
    }

    // The first wrapRequest flag is set only on the first load, while album is still null.
    boolean invokeWaitDialog = (album == null);
    albumRequest = wrapRequest(invokeWaitDialog, ErrorUIType.UI, RequestType.GET_DATA,
            getApp().getProtocol().fetchAlbum(albumToken, sortByImageDate, false, false, null, false, false),
      response -> {
        // Error code 104 goes to onAlbumNotFound and other errors to reportError. Both end empty,
        // so doOnSuccess is skipped.
        if (response.getErrorCode() == 104) {
          getScreenManager().onAlbumNotFound();
          return Single.empty();
        }
        reportError(ErrorUIType.UI, RequestType.GET_DATA, response, null, null);
        return Single.empty();
      },
      null)
      .doOnSuccess(response -> {
        EventInfo eventInfo = response.getPayload();
        // The array length is logged only when it differs from the reported image count.
        Loggy.debug("ImageListFragment","startAlbumRequest: img.cnt: "+eventInfo.getImageCount()+
                (((eventInfo.getImageArray()!= null ? eventInfo.getImageArray().size() : 0)!=eventInfo.getImageCount()) ? (" img.arr.len: "+(eventInfo.getImageArray()!= null ? eventInfo.getImageArray().size() : 0)) : "")+
                " was.img.cnt: "+(images!=null ? images.size() : 0));
        // The album is rebuilt from the response each time, replacing local edits such as
        // setCoverImageId.
        album = new Album(eventInfo);

        // This swap pairs with the swapped panes in updateViewState and the delete flows; changing
        // only one side would put each state on the wrong pane.
        hasProlog = eventInfo.hasEpilog();  // yes - these do seem to be inverted
        hasEpilog = eventInfo.hasProlog();

        onViewReady();

        // With a reported count of 0 only the empty message is shown, and the list is not rebuilt.
        if (eventInfo.getImageCount() == 0) {
          showEmptyState();
        } else {
          String coverId = eventInfo.getCoverId();
          ArrayList<Image> images = new ArrayList<>();
          // Server images keep their response order, and a null array counts as none.
          ArrayList<AlbumImage> albumImages = eventInfo.getImageArray();
          if (albumImages != null) {
            for (AlbumImage albumImage : albumImages) {
              images.add(new Image(albumImage));
            }
          }
          // This device's queued uploads follow the server's images, with their status line, until
          // the server lists them.
          for (UploadImageData upload : getApp().getUploadStore().getQueuedUploads(albumToken)) {
            images.add(new Image(upload.getImageId(), upload.getOriginalFileName(), upload.getText(), getString(R.string.wait_for_upload)));
          }
          showImageList();

          showImages(images, coverId);
          // Used after a sort change so the reordered list starts at the top.
          if (scrollToFirst) {
            View v = getView();
            RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.list_view);
            recyclerView.scrollToPosition(0);
          }
        }

        // Each view that depends on album, images or the flags is refreshed after the data
        // changes.
        updatePendingCount();
        updateAddButtonVisibility();
        updateNavigationArrows();
        updateViewState();
      }) // noinspection CodeBlock2Expr
      .doFinally(() -> {
        albumRequest = null;
      })
      .subscribe();
  }

  public final void changeAlbumType(final String type) {
    // Uses the refreshRequest slot and passes no error handler; success refetches so the new
    // type's limits apply.
    cancelRefreshRequest();

    refreshRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
            getApp().getProtocol().changeAlbumType(albumToken, type),
      null,
      null)
      .doOnSuccess(response -> startAlbumRequest(false))
      .doFinally(() -> refreshRequest = null)
      .subscribe();
  }

  public final void scheduleNextRefresh() {
    // Cancelling first makes a new upload restart the countdown instead of adding a second chain.
    // For example, two uploads 1 s apart leave one chain of two runs, timed from the second
    // upload.
    cancelDelayedAction(nextRefreshTask);

    refreshCountdown = REFRESH_COUNT;
    scheduleDelayedAction(nextRefreshTask,3000L,"NextRefresh");
  }

  public final void cancelRefreshRequest() {
    if (refreshRequest != null) {
      refreshRequest.dispose();
      refreshRequest = null;
    }
  }

  public final void updateAddButtonVisibility() {
    // Hidden unless the album is open and stored plus pending images stay below the limit.
    // MINI_LUPA uses getMaxRegularImageCount and other types use getImageMax. For example, with a
    // limit of 36, 30 stored and 6 pending hide the button, while 5 pending keep it.
    boolean addButtonVisible = album != null && album.isOpen();
    if (addButtonVisible) {
      int count = album.getImageCount();
      int pending = getApp().getProtocol().getUploadCountFor(album.getEventToken());
      int maxImages = album.getAlbumType().equals("MINI_LUPA") ? album.getMaxRegularImageCount() : album.getImageMax();
      if (count + pending >= maxImages) {
        addButtonVisible = false;
      }
    }
    setAddButtonVisible(addButtonVisible);
  }

  public final boolean canEditAlbum() {
    // False before the first fetch, so the edit buttons do nothing until the album has loaded.
    return album != null && album.isAlbumOwner() && album.isOpen();
  }

  // --- delete image -------------------------------------------------------------------------------------------------

  public final void deleteImage(final String imageId) {
    // The row is marked before the request and unmarked in doFinally whatever the outcome. On
    // success the row is removed locally and nothing is refetched.
    markForDeletion(imageId, true);
    deleteRequest = wrapRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
            getApp().getProtocol().deleteImage(albumToken, imageId, getApp().getSettings().apiUseImageDeleter.getValue()),
      response -> {
        Loggy.verbose("ImageListFragment", "Error with deleting image");
        handleError(response);
        return Single.empty();
      },
      null)
      .doOnSuccess(response -> {
        getApp().getAnalytics().trackPhotoRemoved(albumToken);
        removeImage(imageId);
      }).doFinally(() -> {
        hideLoader2();
        deleteRequest = null;
        markForDeletion(imageId, false);
      }).subscribe();
  }

  /** The image shows its delete mark while its delete request runs. */
  public final void markForDeletion(String imageId, boolean marked) {
    // Only the first matching row is changed. The adapter is null after onDestroyView, hence the
    // check.
    for (Image image : images) {
      if (image.getImageId().equals(imageId)) {
        image.setMarkedForDeletion(marked);
        if (imageAdapter != null) {
          imageAdapter.updateImage(image);
        }
        break;
      }
    }
  }

  public final void removeImage(String imageId) {
    // Removes the row, evicts the cached image, updates the adapter and lowers the local count
    // without refetching. Going from 1 to 0 switches to the empty state, and album and
    // imageAdapter must be non-null.
    for (int i = 0; i < images.size(); i++) {
      if (images.get(i).getImageId().equals(imageId)) {
        images.remove(i);
        break;
      }
    }

    getApp().getImageCache().removeImage(album.getEventToken(), imageId);

    imageAdapter.removeImage(imageId);

    int imageCount = album.getImageCount() - 1;
    album.setImageCount(imageCount);
    if (imageCount == 0) {
      showEmptyState();
    } else {
      showImageList();
    }
    updateAddButtonVisibility();
    updateNavigationArrows();
  }

  // --- post card ----------------------------------------------------------------------------------------------------

  public final void requestPostcardCampaign(final String imageId) {
    // Only the latest request is kept. The settings' test-payment flag is sent, no error handler
    // is passed, and on success the campaign dialog opens for this image.
    cancelPostcardRequest();

    boolean testPayment = getApp().getSettings().isTestPayment();
    postcardRequest = wrapRequest(true, ErrorUIType.UI, RequestType.GET_DATA,
            getApp().getProtocol().getPostcardCampaign(testPayment),
        null,
    null)
    .doOnSuccess(response -> {
        PostcardCampaignDialogData data = new PostcardCampaignDialogData(response.getPayload());
        getScreenManager().showPostcardCampaign(albumToken, imageId, data);
    })
            .doFinally(() -> {
        postcardRequest = null;
    })
    .subscribe();
  }

  @Override
  public void openPostcardCampaign(final String imageId) {
    requestPostcardCampaign(imageId);
  }

  public final void cancelPostcardRequest() {
    if (postcardRequest != null) {
      postcardRequest.dispose();
      postcardRequest = null;
    }
  }

  private void cancelAlbumRequest() {
    // Called before each new fetch and from onPause.
    if (albumRequest != null) {
      albumRequest.dispose();
      albumRequest = null;
    }
  }

  // --- error handling -----------------------------------------------------------------------------------------------

  public final void handleError(ProtocolResponse response) {
    // Error code 80 shows the owner-named closed title to a non-owner and the deleted title
    // otherwise, including when album is null; both use the album_is_closed message.
    // ERROR_ALBUM_IN_PRODUCTION goes to the activity, and anything else is reported as a send
    // error.
    if (response.getErrorCode() == 80) {
      if (album != null && !album.isAlbumOwner()) {
        Object[] args = new Object[1];
        String ownerNameDir = TextUtil.withDirectionMark(album.getOwnerName());
        args[0] = ownerNameDir;
        showDialogWithTitle(getString(R.string.album_reopen_title, args), getString(R.string.album_is_closed), getString(R.string.title_ok));
        return;
      }
      showDialogWithTitle(getString(R.string.album_deleted_title), getString(R.string.album_is_closed), getString(R.string.title_ok));
    } else if (TextUtils.equals(response.getErrorMessage(), "ERROR_ALBUM_IN_PRODUCTION")) {
      getMainActivity().showProductionError();
    } else {
      reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
    }
  }
}
