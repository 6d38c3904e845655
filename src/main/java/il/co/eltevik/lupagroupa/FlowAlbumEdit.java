/*
 * Runs the album-editor flow in one of three modes: START checks whether the user may open the
 * editor, and APPLY and REFRESH upload a saved book tree to the server. Each step is wired as a
 * chain of FlowCallback fields: fetch album, permission prompt, edit request, or upload, then
 * force-upload. The chain ends by running the flow's `callback`. Uglification flags can strip
 * parts of the tree before upload to reproduce broken saves. The result of the last upload is kept
 * in `error`, `completionKind` and `response` for callers to read after the flow completes.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.account.LoginRedirect;
import il.co.eltevik.lupagroupa.editor.PageEditCache;
import il.co.eltevik.protocol.groupa.BookTreeV3;
import il.co.eltevik.protocol.groupa.CreationTimeResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.stream.Collectors;

import reactive.Single;

public class FlowAlbumEdit extends EditAlbumFlow {

  /// TYPES

  public enum Mode {
    START,
    APPLY,
    REFRESH;

    /**
     * Builds a new array on each call, with the constants in declaration order.
     */
    public static Mode[] all() {
      return new Mode[]{
        START,
        APPLY,
        REFRESH,
      };
    }
  }

  /**
   * Production BUG simulations
   */
  public enum Uglification {
    NONE("none"),
    NO_SAVE("no_save"),
    CONFLICT("conflict"),
    NO_COVER("no_cover"),
    NO_BOOK("no_book"),
    NO_LAST_SPREAD("no_last_spread"),
    STRIP1("strip1");

    /**
     * Text after the "ugly:" prefix in a flag, matched exactly by fromId.
     */
    public final String id;

    Uglification(String id_) {
      id = id_;
    }

    public static Uglification[] all() {
      return new Uglification[]{
        NONE,
        NO_SAVE,
        CONFLICT,
        NO_COVER,
        NO_BOOK,
        NO_LAST_SPREAD,
        STRIP1,
      };
    }

    /**
     * Scans the constants linearly and compares ids with null-tolerant equality, so a null or
     * unknown id gets `fallback`.
     */
    public static Uglification fromId(String id, Uglification fallback) {
      for (var item: values()) {
        if (TextUtils.equals(item.id, id)) {
          return item;
        }
      }
      return fallback;
    }

    /**
     * Keeps only non-null entries that start with "ugly:" and looks up the rest after the
     * 5-character prefix. For example, {"ugly:no_cover", "ugly:xyz", "x"} yields {NO_COVER}:
     * unknown ids map to NONE, and NONE is dropped. A null set gives an empty set.
     */
    public static HashSet<Uglification> fromFlags(HashSet<String> flags) {
      if (flags == null) return new HashSet<>();
      return flags.stream()
        .filter(it -> it != null && it.startsWith("ugly:"))
        .map(it -> fromId(it.substring(5), NONE))
        .filter(it -> it != NONE)
        .collect(Collectors.toCollection(HashSet::new));
    }

    /**
     * Inverse of fromFlags for one value: NO_BOOK becomes "ugly:no_book".
     */
    public String toFlag() {
      return "ugly:" + id;
    }
  }

  /// DATA

  public final Mode mode;

  public final String albumId3;
  public final PageEditCache.FrozenItem frozenItem;
  public final boolean force;
  public final HashSet<String> flags;
  public final boolean requiresSignup;

  /**
   * Reset at the start of each applyTree. They are then set by whichever outcome arrives: SERVER
   * with a response, NETWORK with a throwable, or OK with the saved response.
   */
  public Throwable error;
  public RequestCompletionKind completionKind;
  public CreationTimeResponse response;

  public Throwable getError() { return error; }
  public RequestCompletionKind getCompletionKind() { return completionKind; }
  public CreationTimeResponse getResponse() { return response; }
  public Mode getMode() { return mode;}

  /**
   * Runs after fetchAlbum loads `album`. If the album is in neither the user's nor a friend's
   * basket, the flow completes at once. Otherwise the user is asked for permission, and
   * retryCallback continues.
   */
  public final BaseFragment.Flow.FlowCallback albumCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      Loggy.debug("FlowAlbumEdit", "mOnAlbum: [" + FlowAlbumEdit.this + "] - in basket - own: " + album.isInBasket() + " friend: " + album.isInFriendBasket());
      if (!album.isInBasket() && !album.isInFriendBasket()) {
        callback.execute();
        return;
      }
      showPermissionUi(retryCallback);
    }
  };

  /**
   * Requests edit access and hands the flow's completion callback on as the next step.
   */
  public final BaseFragment.Flow.FlowCallback retryCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      requestEdit(callback);
    }
  };

  /**
   * Opens login with a redirect that brings the user back to the book editor for this album.
   */
  public final BaseFragment.Flow.FlowCallback loginCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      Loggy.debug("FlowAlbumEdit", "mOnLogin: [" + FlowAlbumEdit.this + "]");
      fragment.getScreenManager().showLogin(false, new LoginRedirect.LoginRedirectFactory().createBookEditor(albumId));
    }
  };

  /**
   * Posted by applyTree when an unforced upload hits an album in a basket. It asks the user before
   * retrying with force.
   */
  public final BaseFragment.Flow.FlowCallback refreshCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      showPermissionUi(forceApplyCallback);
    }
  };

  /**
   * The forced retry passes no force callback, so a second basket reply cannot loop back to the
   * prompt.
   */
  public final BaseFragment.Flow.FlowCallback forceApplyCallback = new BaseFragment.Flow.FlowCallback() {
    @Override
    public void execute() {
      applyTree(true, callback, null);
    }
  };

  /// CONSTR

  public FlowAlbumEdit(BaseFragment f, Mode mode_, String albumId_, String albumName) {
    // Passes a null frozen item, so `albumName` must be non-empty here. applyTree also returns
    // false for flows built this way.
    this(f, mode_, albumId_, albumName, null, false, null);
  }

  public FlowAlbumEdit(BaseFragment f, Mode mode_, String albumId_, String albumName, PageEditCache.FrozenItem frozenItem_, boolean force_, HashSet<String> flags_) {
    // albumName is the album's token (callers pass it); when empty, it comes from frozenItem_'s
    // album, which must then be non-null. The label appends "!" when forced and the flag set in
    // brackets, e.g. "edit-APPLY: tok1! [[ugly:no_cover]]".
    super(String.format(Locale.getDefault(), "edit-%s: %s%s%s", mode_.name(), TextUtils.isEmpty(albumName) ? frozenItem_.albumInfo.getEventToken() : albumName, force_ ? "!" : "",
      (flags_ != null && flags_.size() > 0)
        ? (" [" + flags_ + "]")
        : ""
    ), f, TextUtils.isEmpty(albumName) ? frozenItem_.albumInfo.getEventToken() : albumName);
    mode = mode_;
    albumId3 = albumId_;
    frozenItem = frozenItem_;
    force = force_;
    // Empty rather than null, so fromFlags and the upload always get a set.
    flags = flags_ == null ? new HashSet<>() : flags_;
    // Only START checks for signup, and only when a fragment is given. The anonymous-user test
    // itself happens later, in start.
    requiresSignup = mode_ == Mode.START && f != null && f.getApp().getSettings().anonymousRole.resolveDefault().requireSignupFor.bookEditor;
  }

  // FUNCTIONS

  public static BookTreeV3.Tree stripTree(BookTreeV3.Tree tree, Uglification u) {
    if (tree == null) return null;
    // With no uglification there is nothing to strip, so callers keep the original tree.
    if (u == null) return null;

    // NONE, NO_SAVE, CONFLICT and STRIP1 have no case here and fall through to null, which leaves
    // the tree unchanged.
    switch (u) {
      case NO_COVER: {
        return tree.withCoverSubTree(null);
      }
      case NO_BOOK: {
        return tree.withBookSubTree(null);
      }
      case NO_LAST_SPREAD: {
        // Drops the final spread folder. With folders [s1, s2, s3], the copy becomes [s1, s2] and
        // a new tree is built from it. No book or no folders gives null.
        if (tree.getBookSubTree() == null || tree.getBookSubTree().getSpreadFolders().isEmpty()) return null;
        var list = new ArrayList<>(tree.getBookSubTree().getSpreadFolders());
        list.remove(list.size() - 1);
        return tree.withBookSubTree(tree.getBookSubTree().withSpreadFolders(list));
      }
    }

    return null;
  }

  // Asks the anonymous user to log in before editing
  public final boolean requireLogin(BaseFragment.Flow.FlowCallback onLogin) {
    // Both dialog callbacks check disposal again, because the user may answer after the flow is
    // torn down. Only the positive button moves on to onLogin; the other callback just logs.
    if (isDisposed()) return false;
    return showDialogWithButtons(fragment.getString(R.string.need_login), null, fragment.getString(R.string.login), null, () -> {
      if (isDisposed()) return;
      Loggy.debug("FlowAlbumEdit", "showNeedLoginUi: [" + this + "] - ok");
      postCallback(onLogin);
    }, null, () -> {
      if (isDisposed()) return;
      Loggy.debug("FlowAlbumEdit", "showNeedLoginUi: [" + this + "] - dismiss");
    });
  }

  public boolean start() {
    switch (mode) {
      case START: {
        // Anonymous users are stopped here only when the settings require signup for the book
        // editor.
        if (requiresSignup && fragment.getApp().getSettings().isAnonymousUser()) {
          Loggy.debug("FlowAlbumEdit", "start: [" + this + "] anonymous");
          return requireLogin(loginCallback);
        }
        return fetchAlbum(albumCallback);
      }
      case APPLY: {
        // APPLY and REFRESH start the same unforced upload. They differ only after success, where
        // APPLY also opens the album.
        return applyTree(false, callback, refreshCallback);
      }
      case REFRESH:  {
        return applyTree(false, callback, refreshCallback);
      }
      default: {
        break;
      }
    }
    return false;
  }

  /**
   * Uploads the saved book tree. When the server reports the album in a basket and
   * force is off, force_callback is posted so the user can be asked to force the upload.
   */
  public boolean applyTree(boolean force, BaseFragment.Flow.FlowCallback doneCallback, BaseFragment.Flow.FlowCallback force_callback){
    if (isDisposed()) return false;

    // No request is sent without saved state. The result fields keep their previous values.
    if (frozenItem == null) {
      Loggy.debug("FlowAlbumEdit", "startApplyingTree: [" + this + "] - force: " + force + " no save info");
      return false;
    }

    completionKind = null;
    response = null;
    error = null;

    // The stripping steps run one after another on the current tree, so several flags can combine.
    // HashSet iteration gives no fixed order.
    var tree = frozenItem.flipBookTreeResponse.getBookTree().getTree();
    var allUgly = Uglification.fromFlags(flags);
    for (var ugly : allUgly) {
      // a strip that yields no tree leaves the current one in place
      var stripped = stripTree(tree, ugly);
      if (stripped != null) {
        tree = stripped;
      }
    }

    // Stack images and deleted images are copied into protocol StackImage objects. The user's
    // token and the raw flags go along with the forced or unforced tree.
    return subscribeFlow(runRequest(true, ErrorUIType.UI, RequestType.SEND_DATA,
      fragment.getApp().getProtocol().saveBookTree(albumId, tree, frozenItem.stackImages.stream().map(e -> new BookTreeV3.StackImage(e.uniqueId, e.imageName, e.text)).collect(Collectors.toCollection(ArrayList::new)), frozenItem.deletedImages.stream().map(e -> new BookTreeV3.StackImage(e.uniqueId, e.imageName, e.text)).collect(Collectors.toCollection(ArrayList::new)), force, fragment.getApp().getSettings().getToken(), flags),
      data -> {
        if (isDisposed()) return Single.empty();
        completionKind = RequestCompletionKind.SERVER;
        response = data;
        Loggy.debug("FlowAlbumEdit", "startApplyingTree: [" + FlowAlbumEdit.this + "] - force: " + force + " err[" + data.getErrorCode() + "]");
        // The force prompt is used only for an unforced call that has a force callback. Without
        // one, the reply falls through to the error-details and fatal-error handling below.
        if (!force && TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_BASKET")) {
          Loggy.debug("FlowAlbumEdit", "startApplyingTree: [" + FlowAlbumEdit.this + "] - force: " + force + " - in basket - will ask user");
          if (force_callback != null) {
            postCallback(force_callback);
            return Single.empty();
          }
        } else if (TextUtils.equals(data.getErrorMessage(), "ERROR_ALBUM_IN_PRODUCTION")) {
          fragment.getMainActivity().showProductionError();
          return Single.empty();
        }
        // Error details sent by the server are shown through the generic handler. They are
        // reported as GET_DATA even though this is a send.
        if (data.getErrorDetails() != null) {
          handleError(ErrorUIType.UI, RequestType.GET_DATA, null, data.getErrorDetails(), null);
          return Single.empty();
        }
        // Uses the flow's constructor `force` flag, not this call's parameter. A flow built with
        // force finishes quietly on server errors, and the caller reads `response` to see what
        // went wrong.
        if (FlowAlbumEdit.this.force) {
          postCallback(doneCallback);
          return Single.empty();
        }
        showFatalError(null);
        return Single.empty();
      },
      throwable -> {
        if (isDisposed()) return Single.empty();
        // Network failures follow the same rule: a forced flow completes, and any other flow shows
        // a toast and stops.
        completionKind = RequestCompletionKind.NETWORK;
        error = throwable;
        Loggy.debugThrowable("FlowAlbumEdit", "startApplyingTree: [" + FlowAlbumEdit.this + "] - force: " + force + " network error", throwable);
        if (FlowAlbumEdit.this.force) {
          postCallback(doneCallback);
          return Single.empty();
        }
        showErrorToast(throwable);
        return Single.empty();
      }
    ).doOnSuccess(data -> {
        if (isDisposed()) return;
        completionKind = RequestCompletionKind.OK;
        response = data;

        // Bumps the album in the album list before any navigation.
        fragment.getMainActivity().getAlbumList().touchAlbum(albumId);

        if (mode == Mode.APPLY) {
          fragment.getMainActivity().openAlbum(albumId3);
        }

        frozenItem.deletedImages.forEach(image -> {
          String imageName = image.imageName;
          // Removes the extension after the last dot, so "p.v2.jpg" becomes "p.v2". A name whose
          // first dot is at index 0, such as ".jpg", is left whole. The cache is keyed by the base
          // name.
          if (imageName.indexOf(".") > 0) {
            imageName = imageName.substring(0,imageName.lastIndexOf('.'));
          }
          fragment.getApp().getImageCache().removeImage(albumId, imageName);
        });

        // This album copy is invalid - invalidate it
        fragment.getApp().getPageSource().invalidate(albumId);

        // Completion is posted only after the cached pages are invalidated, so the next step loads
        // fresh data.
        postCallback(doneCallback);
    }));
  }
}
