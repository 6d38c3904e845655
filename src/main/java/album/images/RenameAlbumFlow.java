/*
 * Drives an album rename as a chain of FlowCallback fields, where each step posts or runs the next
 * one. runRenameAction fetches the album and runs mainAction, which stops on an album in progress,
 * asks for permission first when the album is in a basket, and otherwise opens the rename dialog.
 * The entered name is kept in newName and sent by applyName. A basket error from an unforced
 * request leads to a confirmation and then a forced resend. Each asynchronous step checks
 * isDisposed first, so a disposed flow stops without further action.
 */
package album.images;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.EditAlbumFlow;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.ui.TextEditDialogBuilder;

import java.util.Locale;

import reactive.Single;

/**
 * Handles the full flow of renaming an album:
 * 1. Album status check.
 * 2. Change title dialog.
 * 3. Confirm with basket dialog (if album is in basket)
 * 4. Rename request
 */
public class RenameAlbumFlow extends EditAlbumFlow {

  @Override
  public void onDismiss() {
    onAlbumChanged(album);
  }

  public void onAlbumChanged(Album changedAlbum) {
    throw null;
  }

  /**
   * Forwarded, together with skipBasketCheck, to fetchAlbumOptions after a successful rename; the
   * two-argument constructor sets allowDialog to true and skipBasketCheck to false.
   */
  public boolean allowDialog;
  /**
   * Written by the rename dialog before any request is made; every applyName call, including the
   * forced resend, sends whatever value it holds.
   */
  public String newName;
  public boolean skipBasketCheck;
  public boolean renameTitleMode;

  public RenameAlbumFlow(BaseFragment fragment, String albumId) {
    this(fragment, albumId, true, false, false);
  }

  public RenameAlbumFlow(
      BaseFragment fragment,
      String albumId,
      boolean allowDialog,
      boolean skipBasketCheck,
      boolean renameTitleMode
  ) {
    // The super call receives a label built from the album id using the default locale.
    super(String.format(Locale.getDefault(), "rename: %s", albumId), fragment, albumId);
    this.allowDialog = allowDialog;
    this.skipBasketCheck = skipBasketCheck;
    this.renameTitleMode = renameTitleMode;
  }

  /**
   * These callbacks refer to each other but are read only when execute runs, after construction
   * has assigned every field, so their declaration order does not matter.
   */
  public final BaseFragment.Flow.FlowCallback confirmAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      showPermissionUi(forceApplyAction);
    }
  };

  /**
   * Reached only through applyName's basket error. It resends the stored newName with force set
   * and a null onProceed, so a second basket error goes to handleError instead of asking the user
   * again.
   */
  public final BaseFragment.Flow.FlowCallback forceApplyAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      applyName(true, showDialogAction, null);
    }
  };

  public final BaseFragment.Flow.FlowCallback mainAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      // The progress check receives the negated flipBookDebug setting; an album still in progress
      // gets an error instead of the rename dialog.
      final boolean inProgress = album.getProgressStatusInfo(
          !fragment.getApp().getSettings().flipBookDebug.getValue(), null).isInProgress();
      Loggy.error("FlowAlbumRename", "mOnAlbum: [" + RenameAlbumFlow.this + "] - in basket - own: " + album.isInBasket()
          + " friend: " + album.isInFriendBasket() + " in progress" + inProgress);
      if (inProgress) {
        showErrorInProgress();
      } else if (album.isInBasket() || album.isInFriendBasket()) {
        showPermissionUi(secondaryAction);
      } else {
        showRenameDialog(applyNameAction);
      }
    }
  };

  public final BaseFragment.Flow.FlowCallback secondaryAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      requestEdit(retryAction);
    }
  };

  public final BaseFragment.Flow.FlowCallback applyNameAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      // An unforced send: success continues to showDialogAction, and a basket error hands over to
      // confirmAction.
      applyName(false, showDialogAction, confirmAction);
    }
  };

  public final BaseFragment.Flow.FlowCallback retryAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      showRenameDialog(applyNameAction);
    }
  };

  public final BaseFragment.Flow.FlowCallback showDialogAction = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      // Runs after a successful rename, passing the constructor's allowDialog and skipBasketCheck
      // options.
      fetchAlbumOptions(callback, allowDialog, skipBasketCheck, false);
    }
  };

  public final boolean showRenameDialog(BaseFragment.Flow.FlowCallback onSuccess) {
    if (isDisposed()) {
      return false;
    }
    TextEditDialogBuilder builder = new TextEditDialogBuilder(fragment.getContext());
    String title = album.getName();
    TextEditDialogBuilder.Mode mode;
    if (renameTitleMode) {
      mode = TextEditDialogBuilder.Mode.RENAME_TITLE;
    } else {
      mode = TextEditDialogBuilder.Mode.ALBUM_TITLE;
    }
    builder.buildDialog(
        TextEditDialogBuilder.DialogConfig.of(
            title, mode, text -> {
              if (isDisposed()) {
                return;
              }
              newName = text;
              // Entering the unchanged name only logs, and no callback is posted, so no request is
              // sent even though newName was updated.
              if (TextUtils.equals(text, album.getName())) {
                Loggy.error("FlowAlbumRename", "showRenameUi: [" + this + "] - no change");
              } else {
                postCallback(onSuccess);
              }
            })).show();
    return true;
  }

  public boolean runRenameAction() {
    // Returns fetchAlbum's result; mainAction runs only once the album has been fetched.
    return fetchAlbum(mainAction);
  }

  public boolean applyName(
      boolean force,
      BaseFragment.Flow.FlowCallback onSuccess,
      BaseFragment.Flow.FlowCallback onProceed) {
    if (isDisposed()) {
      return false;
    }

    return subscribeFlow(runRequest(
        true,
        ErrorUIType.UI,
        RequestType.SEND_DATA,
        fragment.getApp().getProtocol().renameAlbum(
            albumId,
            newName,
            fragment.getApp().getSettings().flipBookDebug.getValue(),
            force),
        error -> {
          if (isDisposed()) {
            return Single.empty();
          }
          Loggy.error(
              "FlowAlbumRename",
              "startApplyingName: [" + this + "] - force: " + force + " err[" + error
                  .getErrorCode() + "]");
          // Only an unforced request reacts to the exact message ERROR_ALBUM_IN_BASKET. When
          // onProceed is null, that error falls through to handleError like any other error.
          if (!force && TextUtils.equals(
              error.getErrorMessage(),
              "ERROR_ALBUM_IN_BASKET")) {
            Loggy.error(
                "FlowAlbumRename",
                "startApplyingName: [" + this
                    + "] - force: " + force + " - in basket - will ask user");
            if (onProceed != null) {
              postCallback(onProceed);
              return Single.empty();
            }
          }
          handleError(
              ErrorUIType.UI,
              RequestType.SEND_DATA,
              error,
              null,
              null);
          return Single.empty();
        },
        null
    ).doOnSuccess(result -> {
      if (isDisposed()) {
        return;
      }
      // Refresh listeners are notified before the success callback is posted.
      fragment.getMainActivity().notifyRefreshListeners();
      postCallback(onSuccess);
    }));
  }
}
