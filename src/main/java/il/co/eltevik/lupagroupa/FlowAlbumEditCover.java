/*
 * Saves an album's cover folder with its images and creation time, optionally first checking
 * whether the album is in a basket. START fetches the album, and either completes or asks for
 * permission and then requests edit access. APPLY uploads the cover without force; a basket reply
 * leads, through a permission prompt, to a forced upload. Both a successful save and a server
 * error reply end up in `result` before the completion callback runs.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import il.co.eltevik.protocol.groupa.BookTreeV3;
import app.net.response.OptionalPayloadResponse;

import java.util.ArrayList;
import java.util.Locale;

import reactive.Single;

public class FlowAlbumEditCover extends EditAlbumFlow {

  /// TYPES

  public enum Mode {
    START,
    APPLY;

    public static Mode[] all() {
      return new Mode[]{
        START,
        APPLY,
      };
    }
  }

  /// DATA

  public final Mode mode;

  public final String coverFolderId;
  public final ArrayList<BookTreeV3.BookTreeImage> images;
  public final String creationTime;

  /**
   * Holds either the success payload or the server error response, whichever came last. Callers
   * must check which one it is.
   */
  public OptionalPayloadResponse result;

  public OptionalPayloadResponse getResult() { return result; }

  /**
   * Completes at once when the album is in no basket. Otherwise it asks permission before
   * retryCallback requests edit access.
   */
  public final BaseFragment.Flow.FlowCallback albumCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      Loggy.debug("FlowAlbumEditCover", "mOnAlbum: [" + FlowAlbumEditCover.this + "] - in basket - own: " + album.isInBasket() + " friend: " + album.isInFriendBasket());
      if (!album.isInBasket() && !album.isInFriendBasket()) {
        callback.execute();
        return;
      }
      showPermissionUi(retryCallback);
    }
  };

  public final BaseFragment.Flow.FlowCallback retryCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      requestEdit(callback);
    }
  };

  /**
   * Posted on an unforced basket reply. A confirmed prompt runs applyCallback.
   */
  public final BaseFragment.Flow.FlowCallback failCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      showPermissionUi(applyCallback);
    }
  };

  public final BaseFragment.Flow.FlowCallback applyCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      // Forced, with no force callback, so the prompt cannot repeat. The done and result callbacks
      // are the same, so every outcome ends the flow.
      applyCover(true, callback, null, callback);
    }
  };

  /// CONSTR

  public FlowAlbumEditCover(BaseFragment f, String albumId_, Mode mode_, String coverFolderId_, ArrayList<BookTreeV3.BookTreeImage> images_, String creationTime_) {
    super(String.format(Locale.getDefault(), "edit-cover-%s: %s", mode_.name(), albumId_), f, albumId_);
    mode = mode_;
    coverFolderId = coverFolderId_;
    images = images_;
    creationTime = creationTime_;
  }

  // FUNCTIONS

  public boolean start() {
    switch (mode) {
      case START: {
        return fetchAlbum(albumCallback);
      }
      case APPLY: {
        return applyCover(false, callback, failCallback, callback);
      }
      default: {
        break;
      }
    }
    return false;
  }

  /**
   * Every call in this class passes `callback` as both doneCallback and resultCallback. As a
   * result, an error reply completes the flow instead of reaching handleError.
   */
  public boolean applyCover(boolean force, BaseFragment.Flow.FlowCallback doneCallback, BaseFragment.Flow.FlowCallback force_callback, BaseFragment.Flow.FlowCallback resultCallback){
    if (isDisposed()) return false;
    return subscribeFlow(runRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
      Single.from(fragment.getApp().getProtocol().saveCover(albumId, coverFolderId, images, force, creationTime)),
      data -> {
        if (isDisposed()) return Single.empty();
        Loggy.debug("FlowAlbumEditCover", "startApplyingCover: [" + FlowAlbumEditCover.this + "] - force: " + force + " err[" + data.getErrorCode() + "]");
        // An unforced basket reply with no force callback is treated like any other error reply
        // below.
        if (!force && TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_BASKET")) {
          Loggy.debug("FlowAlbumEditCover", "startApplyingCover: [" + FlowAlbumEditCover.this + "] - force: " + force + " - in basket - will ask user");
          if (force_callback != null) {
            postCallback(force_callback);
            return Single.empty();
          }
        }
        // Stores the error reply so the caller can inspect it, and posts resultCallback.
        // handleError is used only when no result callback is given.
        if (resultCallback != null) {
          result = data;
          postCallback(resultCallback);
          return Single.empty();
        } else {
          handleError(ErrorUIType.UI, RequestType.SEND_DATA, data, null, null);
        }
        return Single.empty();
      },
      null
    ).doOnSuccess(data -> {
        if (isDisposed()) return;
        // The album is bumped in the list only on success, before the result is stored and the
        // flow completes.
        fragment.getMainActivity().getAlbumList().touchAlbum(albumId);
        result = data;
        postCallback(doneCallback);
    }));
  }
}
