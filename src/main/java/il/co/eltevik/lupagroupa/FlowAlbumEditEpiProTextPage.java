/*
 * Saves or deletes an album's epilog or prolog text page, with no prior album fetch. start runs
 * the chosen action unforced. A basket reply posts retryCallback, which asks for permission and
 * repeats the same action with force. Production errors show a dedicated screen, and other error
 * replies are stored in `result` before the completion callback runs.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.album_text_page.EpilogProlog;
import app.net.response.OptionalPayloadResponse;

import java.util.Locale;

import reactive.Single;

public class FlowAlbumEditEpiProTextPage extends EditAlbumFlow {

  /// TYPES

  public enum Mode {
    SAVE,
    DELETE;

    public static Mode[] all() {
      return new Mode[]{
        SAVE,
        DELETE,
      };
    }
  }

  /// DATA

  public final Mode mode;

  public final String creationTime;
  public final EpilogProlog prolog;
  /**
   * True targets the epilog, false the prolog. It also picks the word in the flow label, e.g.
   * "edit-epilog-SAVE: a1".
   */
  public final boolean epilog;

  public OptionalPayloadResponse result;

  public OptionalPayloadResponse getResult() { return result; }

  /**
   * Posted only from an unforced basket reply. It prompts before actionCallback retries.
   */
  public final BaseFragment.Flow.FlowCallback retryCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      showPermissionUi(actionCallback);
    }
  };

  /**
   * Repeats the action chosen by `mode` with force and no force callback, so a second basket reply
   * cannot prompt again.
   */
  public final BaseFragment.Flow.FlowCallback actionCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      switch (mode) {
        case SAVE: {
          applySave(true, callback, null, callback);
          break;
        }
        case DELETE: {
          applyDelete(true, callback, null, callback);
          break;
        }
      }
    }
  };

  /// CONSTR

  public FlowAlbumEditEpiProTextPage(BaseFragment f, String albumId_, Mode mode_, boolean epilog_, EpilogProlog prolog_, String creationTime_) {
    super(String.format(Locale.getDefault(), "edit-%s-%s: %s", epilog_ ? "epilog" : "prolog", mode_.name(), albumId_), f, albumId_);
    mode = mode_;
    epilog = epilog_;
    prolog = prolog_;
    creationTime = creationTime_;
  }

  // FUNCTIONS

  public boolean start() {
    switch (mode) {
      case SAVE: {
        // Both modes pass `callback` for done and result, so success and error replies both finish
        // the flow with `result` set.
        return applySave(false, callback, retryCallback, callback);
      }
      case DELETE: {
        return applyDelete(false, callback, retryCallback, callback);
      }
      default: {
        break;
      }
    }
    return false;
  }

  /**
   * Sends the page content in `prolog`, together with the epilog flag, the force flag and the
   * creation time.
   */
  public final boolean applySave(boolean force, BaseFragment.Flow.FlowCallback doneCallback, BaseFragment.Flow.FlowCallback force_callback, BaseFragment.Flow.FlowCallback resultCallback){
    if (isDisposed()) return false;
    return subscribeFlow(runRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
      Single.from(fragment.getApp().getProtocol().saveTextPage(albumId, epilog, prolog, force, creationTime)),
      data -> {
        if (isDisposed()) return Single.empty();
        Loggy.debug("FlowAlbumEditEpiProTextPage", "startApplyingTextPage: [" + FlowAlbumEditEpiProTextPage.this + "] - force: " + force + " err[" + data.getErrorCode() + "]");
        // A basket reply prompts only when the call is unforced and has a force callback.
        // Otherwise it falls through to the result handling below.
        if (!force && TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_BASKET")) {
          Loggy.debug("FlowAlbumEditEpiProTextPage", "startApplyingTextPage: [" + FlowAlbumEditEpiProTextPage.this + "] - force: " + force + " - in basket - will ask user");
          if (force_callback != null) {
            postCallback(force_callback);
            return Single.empty();
          }
        } else if (TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_PRODUCTION")) {
          fragment.getMainActivity().showProductionError();
          return Single.empty();
        }
        // The error reply is stored and reported through resultCallback. handleError runs only
        // when no result callback was passed.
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
        // On success `result` holds the saved payload. It is overwritten before completion, so
        // callers see the latest outcome.
        result = data;
        postCallback(doneCallback);
    }));
  }

  /**
   * Same flow as applySave, but it sends only the epilog flag. The `prolog` content is not part of
   * a delete request.
   */
  public final boolean applyDelete(boolean force, BaseFragment.Flow.FlowCallback doneCallback, BaseFragment.Flow.FlowCallback force_callback, BaseFragment.Flow.FlowCallback resultCallback){
    if (isDisposed()) return false;
    return subscribeFlow(runRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
      Single.from(fragment.getApp().getProtocol().deleteTextPage(albumId, epilog, force, creationTime)),
      data -> {
        if (isDisposed()) return Single.empty();
        Loggy.debug("FlowAlbumEditEpiProTextPage", "startDeletingTextPage: [" + FlowAlbumEditEpiProTextPage.this + "] - force: " + force + " err[" + data.getErrorCode() + "]");
        if (!force && TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_BASKET")) {
          Loggy.debug("FlowAlbumEditEpiProTextPage", "startDeletingTextPage: [" + FlowAlbumEditEpiProTextPage.this + "] - force: " + force + " - in basket - will ask user");
          if (force_callback != null) {
            postCallback(force_callback);
            return Single.empty();
          }
        } else if (TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_PRODUCTION")) {
          fragment.getMainActivity().showProductionError();
          return Single.empty();
        }
        // As in applySave, storing the reply and posting resultCallback replaces the generic error
        // handler when a callback is present.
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
        // A successful delete stores the reply and then finishes the flow through doneCallback.
        result = data;
        postCallback(doneCallback);
    }));
  }
}
