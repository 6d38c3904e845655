/*
 * Hosts a remote photo-picker session. It creates a session and lets the user open its picker
 * link. Each time the user returns, it fetches the session again to see whether items were picked,
 * and once they are it hands the session to UploadImagesFlow. Progress is a small state machine in
 * uiState, with NONE, SESSION, SELECTED and three error states. That state is saved together with
 * the session as JSON, and it decides which texts, buttons and menu items updateViews and
 * onPrepareOptionsMenu show. onResume picks the next request from the state and onPause cancels
 * any request in flight. The static createSession and refreshSession try once more after
 * refreshing the auth token when the client reports that it has expired.
 */
package il.co.eltevik.lupagroupa.gallery;

import app.peltedor.PeltedorController;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fentavio.peltedor.PeltedorView;
import com.google.android.material.button.MaterialButton;

import il.co.eltevik.google_photo.GPTokenExpiredException;
import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.LupaSessionHelper;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.lupagroupa.peltedor.PeltedorParam;
import il.co.eltevik.text.TextFormat;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.Optional;

import app.settings.AppSettings;
import photos.network.PickingSession;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;

public class GPPickerHostFragment extends BaseFragment {

  public boolean canCopyLink;
  public boolean canRetry;
  public PeltedorParam peltedorParam;
  public PeltedorController peltedorPlayer;
  public UiState uiState;
  public PickingSession session;
  public GalleryParameters galleryParameters;
  public Disposable createRequest;
  public Disposable refreshRequest;

  /**
   * onCreate reads ARG_GALLERY_PARAMETERS back, so this must run before the fragment is created.
   * The event token is added only when the gallery has album parameters.
   */
  public void prepareArguments(GalleryParameters galleryParameters) {
    Bundle args = new Bundle();
    args.putSerializable("ARG_GALLERY_PARAMETERS", galleryParameters);
    AlbumParameters albumParameters = galleryParameters.getAlbumParameters();
    if (albumParameters != null) {
      args.putString("EVENT_TOKEN", albumParameters.getEventToken());
    }
    setArguments(args);
  }

  // ****************************************************************************************************************
  //
  // Properties
  //
  // ****************************************************************************************************************

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateContentView(inflater, StyleIds.fragmentGpPickerHost, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    TextView sessionText = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostSessionText);
    // Each of the five status texts holds bold markers in its layout text; applyBoldMarkers turns
    // them into styled text once, when the view is built.
    sessionText.setText(TextFormat.applyBoldMarkers(sessionText.getText()));

    TextView infoText = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostInfoText);
    infoText.setText(TextFormat.applyBoldMarkers(infoText.getText()));

    TextView signedOutText = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostSignedOutText);
    signedOutText.setText(TextFormat.applyBoldMarkers(signedOutText.getText()));

    TextView tokenExpiredText = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostTokenExpiredText);
    tokenExpiredText.setText(TextFormat.applyBoldMarkers(tokenExpiredText.getText()));

    TextView networkErrorText = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostNetworkErrorText);
    networkErrorText.setText(TextFormat.applyBoldMarkers(networkErrorText.getText()));

    ((MaterialButton) getView().findViewById(LupaGroupResourceIds.pickerHostGoButton)).setOnClickListener(clicked -> openPicker());
    ((MaterialButton) getView().findViewById(LupaGroupResourceIds.pickerHostVideoButton)).setOnClickListener(clicked -> playVideo());
    TextView uploadLink = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostUploadLink);
    // OR-ing in the underline flag keeps the paint flags already set on the view.
    uploadLink.setPaintFlags(uploadLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    uploadLink.setOnClickListener(clicked -> startUpload());

    // Passed below as the video controller's test-mode argument.
    boolean testMode = getApp().getSettings().peltedorTestMode.getValue();

    // peltedorParam is non-null only when peltedor is enabled in settings (see onCreate). Without
    // it, or with mEnabled false, peltedorPlayer stays null and playVideo does nothing. An empty
    // token is replaced by a fixed string.
    if (peltedorParam != null) {
      if (peltedorParam.mEnabled) {
        peltedorPlayer = new PeltedorController(
            findPeltedorView(),
            TextUtils.isEmpty(peltedorParam.mToken) ?
                "PELTEDOR_TOKEN_PLACEHOLDER" :
                peltedorParam.mToken,
            null,
            getApp().getSettings().getUserId(),
            true,
            testMode, null
        );
      }
    }
  }

  /**
   * Works only while the fragment has a view, because getView() is null before onCreateView and
   * after onDestroyView.
   */
  public final PeltedorView findPeltedorView() {
    return (PeltedorView) getView().findViewById(LupaGroupResourceIds.peltedorView);
  }

  private void updateViews() {
    LupaSessionHelper signedUser = getApp().getSessionHelper();
    // When signed out, the account row is made INVISIBLE, so it keeps its space; in every other
    // state it is visible.
    getView().findViewById(LupaGroupResourceIds.pickerHostAccountRow).setVisibility(
        uiState != UiState.SIGNED_OUT ? View.VISIBLE : View.INVISIBLE);

    // Further down, the session text and both buttons show only in SESSION, each error text shows
    // only in its own state, and the info text is always hidden.
    if (uiState != UiState.SIGNED_OUT) {
      TextView tvUserId = (TextView) getView().findViewById(LupaGroupResourceIds.pickerHostAccountText);
      String token = signedUser.getToken();
      // The "%s" in the format string is replaced by the session token, underlined, or by "-" when
      // the token is null or empty.
      tvUserId.setText(TextUtils.replace(getString(StringIds.SL_PICKER_ACCOUNT_FORMAT), new String[]{"%s"}, new CharSequence[]{
          !TextUtils.isEmpty(token) ? TextFormat.underline(token) : "-"}));
    }
    ((TextView) getView().findViewById(LupaGroupResourceIds.pickerHostSessionText)).setVisibility(
        uiState == UiState.SESSION ? View.VISIBLE : View.GONE);
    ((TextView) getView().findViewById(LupaGroupResourceIds.pickerHostInfoText)).setVisibility(
        View.GONE
    );
    ((TextView) getView().findViewById(LupaGroupResourceIds.pickerHostSignedOutText)).setVisibility(
        uiState == UiState.SIGNED_OUT ? View.VISIBLE : View.GONE);
    ((TextView) getView().findViewById(LupaGroupResourceIds.pickerHostTokenExpiredText)).setVisibility(
        uiState == UiState.TOKEN_EXPIRED ? View.VISIBLE : View.GONE);
    ((TextView) getView().findViewById(LupaGroupResourceIds.pickerHostNetworkErrorText)).setVisibility(
        uiState == UiState.NETWORK_ERROR ? View.VISIBLE : View.GONE);
    ((MaterialButton) getView().findViewById(LupaGroupResourceIds.pickerHostVideoButton)).setVisibility(
        uiState == UiState.SESSION ? View.VISIBLE : View.GONE);
    ((MaterialButton) getView().findViewById(LupaGroupResourceIds.pickerHostGoButton)).setVisibility(
        uiState == UiState.SESSION ? View.VISIBLE : View.GONE);

    // Called last, so the options menu is refreshed only after the views match the new uiState.
    refreshOptionsMenu();
  }

  // ****************************************************************************************************************
  //
  // Overrides
  //
  // ****************************************************************************************************************

  @Override
  public boolean hasNextButton() {
    // There is no next button; onNextClick is reached from startRefreshingSession once picking has
    // finished.
    return false;
  }

  @Override
  public void onViewReady() {
    setToolbarTitle(getString(StringIds.SL_ENTER_VALID_EMAIL_0));
  }

  @Override
  public void onNextClick() {
    Loggy.debug("GPPickerHostFragment", "onNextButtonClick:");
    // Without a session there is nothing to upload, so the call is ignored. Otherwise the flow
    // gets the picked session in SELECTED mode.
    PickingSession sess = session;
    if (sess == null) {
      Loggy.debug("GPPickerHostFragment", "onNextButtonClick: no session");
      return;
    }
    UploadImagesFlow flow = new UploadImagesFlow(
        this, galleryParameters, UploadImagesFlow.Mode.SELECTED, sess, null, false);
    flow.start();
  }

  @Override
  public void onNextDisabledClick() {
    Loggy.debug("GPPickerHostFragment", "onNextButtonDisabledClick:");
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if (item.getItemId() == LupaGroupResourceIds.menuCopyLink) {
      copyPickerLink();
      return true;
    } else if (item.getItemId() == LupaGroupResourceIds.menuRetry) {
      retrySession();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onMenuItemEnabled(MenuItem item) {
    // Menu items are enabled only after picking has finished.
    item.setEnabled(uiState == UiState.SELECTED);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    MenuItem itemLink = menu.findItem(LupaGroupResourceIds.menuCopyLink);

    if (itemLink != null) {
      // Each item needs both its setting flag and a matching state: copy link needs SESSION and
      // retry needs NETWORK_ERROR. findItem returns null when the menu lacks the item.
      itemLink.setVisible(canCopyLink && uiState == UiState.SESSION);
    }

    MenuItem itemRetry = menu.findItem(LupaGroupResourceIds.menuRetry);

    if (itemRetry != null) {
      itemRetry.setVisible(canRetry && uiState == UiState.NETWORK_ERROR);
    }
  }

  // ****************************************************************************************************************
  //
  // Fragment Lifecycle
  //
  // ****************************************************************************************************************

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppSettings settings = getApp().getSettings();
    // Settings are read once per creation, and peltedorParam stays null unless the feature is
    // enabled.
    canCopyLink = settings.galleryGooglePhotosPickerBtnCopy.getValue();
    canRetry = settings.galleryGooglePhotosPickerBtnReload.getValue();
    PeltedorParam sParam = null;
    if (settings.peltedorEnabled.getValue()) {
      sParam = settings.peltedorGpPicker.read();
    }
    peltedorParam = sParam;

    Bundle args = this.getArguments();
    galleryParameters = (GalleryParameters) args.getSerializable("ARG_GALLERY_PARAMETERS");

    // A fresh start begins in NONE with no session. On a restore, an empty or unknown saved code
    // also falls back to NONE, and the session is rebuilt from its saved JSON.
    if (savedInstanceState == null) {
      uiState = UiState.NONE;
      session = null;
    } else {
      uiState = UiState.fromCode(savedInstanceState.getString("SAVE_UI_STATE")).orElse(UiState.NONE);
      session = PickingSession.fromJson(savedInstanceState.getString("SAVE_SESSION"));
    }
  }

  @Override
  public void onPause() {
    // Both requests are cancelled so that none of them finishes while the screen is paused;
    // onResume starts the needed one again based on uiState.
    cancelRefreshRequest();
    cancelCreate();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // This check comes first: the SIGNED_OUT state it sets makes the switch below start no
    // request.
    if (!getApp().getSessionHelper().hasSession()) {
      Loggy.debug("GPPickerHostFragment", "onResume: ui.st: " + uiState + " no user - bye-bye");
      setUiState(UiState.SIGNED_OUT);
    }

    // A state that needs a session but has none, for example when no session came back from the
    // saved state, drops back to NONE so that a new session is created.
    if (uiState == UiState.SESSION || uiState == UiState.SELECTED) {
      if (session == null) {
        Loggy.debug("GPPickerHostFragment", "onResume: ui.st: " + uiState + " no session - reset to none");
        setUiState(UiState.NONE);
      }
    }

    // Only NONE and SESSION start a request: NONE creates a session and SESSION fetches it again
    // to check for picked items. SELECTED and the error states wait for the user. Example: the
    // user opens the picker and comes back; onResume in SESSION refreshes the session, and if
    // items are set the state moves to SELECTED and the upload starts.
    switch (uiState) {
      case NONE:
        startCreatingSession();
        break;
      case SESSION:
        startRefreshingSession();
        break;
    }

    updateViews();

    getApp().getAnalytics().trackScreen("Gallery Google Picker Host");
  }

  /**
   * Only logs and stores the new state; the caller must call updateViews to show it.
   */
  public final void setUiState(UiState newState) {
    Loggy.debug("GPPickerHostFragment", "setUiState: new: " + newState + " was: " + uiState);
    uiState = newState;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    // onCreate always sets uiState, and callers here never pass null, so its code can be written
    // directly.
    outState.putString("SAVE_UI_STATE", uiState.code);
    outState.putString("SAVE_SESSION", PickingSession.toJson(session));
  }

  @Override
  public void onDestroyView() {
    // The controller belongs to the view and is built again in onViewCreated.
    peltedorPlayer = null;
    super.onDestroyView();
  }

  // ****************************************************************************************************************
  //
  // Requests
  //
  // ****************************************************************************************************************

  public final void startCreatingSession() {
    Loggy.debug("GPPickerHostFragment", "startCreatingSession: ");
    // Any earlier create request is disposed first, so only the newest result updates the state.
    cancelCreate();
    showLoader2();
    // Both callbacks run on the main thread. Each one clears createRequest, which retrySession
    // relies on to tell that nothing is in flight.
    createRequest = createSessionObservable(true).observeOn(AndroidSchedulers.mainThread()).subscribe(sess -> {
      Loggy.debug("GPPickerHostFragment", "startCreatingSession: sess: " + sess);
      createRequest = null;
      hideLoader2();
      session = sess;
      setUiState(UiState.SESSION);
      updateViews();
    }, err -> {
      Loggy.debugThrowable("GPPickerHostFragment", "startCreatingSession: failed", err);
      createRequest = null;
      hideLoader2();
      // A token-expired error that remains after the one retry in createSession ends in
      // TOKEN_EXPIRED; every other failure is shown as a network error.
      if (err instanceof GPTokenExpiredException) {
        setUiState(UiState.TOKEN_EXPIRED);
      } else {
        setUiState(UiState.NETWORK_ERROR);
      }
      updateViews();
    });
  }

  public final Single<PickingSession> createSessionObservable(boolean refreshable) {
    return createSession(getMainActivity(), refreshable);
  }

  public static Single<PickingSession> createSession(
      MainActivity activity, boolean refreshable) {
    // On a token-expired error with refreshable true, the token is refreshed and the create call
    // is repeated once with refreshable false, so the chain refreshes at most once. Example: the
    // first call reports an expired token, the refresh succeeds, and the second call reports it
    // expired again, which gives Single.error with that exception. Any other error, or a failed
    // refresh, is passed on unchanged.
    return activity.getLupaApplication().getSessionHelper().getClient().createPickerSession().observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(err -> {
          if (err instanceof GPTokenExpiredException) {
            if (refreshable) {
              return refreshToken(activity).observeOn(AndroidSchedulers.mainThread())
                  .flatMap(v -> createSession(activity, false));
            }
            Loggy.debug("GPPickerHostFragment", "doCreateSession: cannot refresh token - order");
          }
          return Single.error(err);
        });
  }

  public final void cancelCreate() {
    // The field is cleared before dispose, so a null createRequest means no request is running.
    if (createRequest != null) {
      Disposable req = createRequest;
      createRequest = null;
      req.dispose();
    }
  }

  private void startRefreshingSession() {
    Loggy.debug("GPPickerHostFragment", "startRefreshingSession: ");
    cancelRefreshRequest();
    showLoader2();
    // Needs a non-null session. onResume calls this only in SESSION after its null check, and
    // retrySession calls it only when a session exists.
    refreshRequest = refreshSessionObservable(session.getId(), true).observeOn(AndroidSchedulers.mainThread()).subscribe(sess -> {
          Loggy.debug("GPPickerHostFragment", "startRefreshingSession: sess: " + sess);
          refreshRequest = null;
          hideLoader2();
          // Picking is finished: keep the refreshed session, switch to SELECTED and go straight to
          // the upload. Otherwise the returned session is discarded, the stored one is kept, and
          // the state is set to SESSION.
          if (sess.isMediaItemsSet()) {
            Loggy.debug("GPPickerHostFragment", "startRefreshingSession: selected");
            setUiState(UiState.SELECTED);
            session = sess;
            updateViews();
            onNextClick();
            return;
          }
          setUiState(UiState.SESSION);
          updateViews();
        }, err -> {
          Loggy.debugThrowable("GPPickerHostFragment", "startRefreshingSession: failed", err);
          refreshRequest = null;
          hideLoader2();
          // Errors are mapped the same way as in startCreatingSession.
          if (err instanceof GPTokenExpiredException) {
            setUiState(UiState.TOKEN_EXPIRED);
          } else {
            setUiState(UiState.NETWORK_ERROR);
          }
          updateViews();
        }
    );
  }

  public final Single<PickingSession> refreshSessionObservable(
      String sessionId, boolean refreshable) {
    return refreshSession(getMainActivity(), sessionId, refreshable);
  }

  public static Single<PickingSession> refreshSession(
      MainActivity activity, String sessionId, boolean canRefreshToken) {
    // Follows the same one-retry rule as createSession, controlled by canRefreshToken, and fetches
    // the same session id again.
    return activity.getLupaApplication().getSessionHelper().getClient().fetchPickerSession(sessionId).observeOn(AndroidSchedulers.mainThread())
        .onErrorResumeNext(err -> {
          if (err instanceof GPTokenExpiredException) {
            if (canRefreshToken) {
              return refreshToken(activity).observeOn(AndroidSchedulers.mainThread())
                  .flatMap(v -> refreshSession(activity, sessionId, false));
            }
            Loggy.debug("GPPickerHostFragment", "doRefreshSession: cannot refresh token - order");
          }
          return Single.error(err);
        });
  }

  private void cancelRefreshRequest() {
    if (refreshRequest != null) {
      Disposable req = refreshRequest;
      refreshRequest = null;
      req.dispose();
    }
  }

  public static Single<String> refreshToken(MainActivity activity) {
    // firstOrError takes the first token emitted and fails if none is emitted. The new token is
    // stored in the session helper, and the callers' retries ignore the emitted value.
    String id = activity.getLupaApplication().getSessionHelper().getSessionId();
    return activity.getAppAuth().refreshToken(id).firstOrError().flatMap(newToken -> {
      activity.getLupaApplication().getSessionHelper().setToken(newToken);
      return Single.just(newToken);
    });
  }

  // ****************************************************************************************************************
  //
  // Callbacks
  //
  // ****************************************************************************************************************

  public final void copyPickerLink() {
    Loggy.debug("GPPickerHostFragment", "handleBtnCopyLink: ui.st: " + uiState + " sess: " + session);
    // Needs a session with a non-empty picker URI; otherwise it only logs. When both are present,
    // the URI is put on the clipboard and a confirmation message is shown.
    if (session == null) {
      Loggy.debug("GPPickerHostFragment", "handleBtnCopyLink: no session ui.st: " + uiState + " sess: " + session);
      return;
    }
    String uri = session.getPickerUri();
    if (TextUtils.isEmpty(uri)) {
      Loggy.debug("GPPickerHostFragment", "handleBtnCopyLink: no picker uri ui.st: " + uiState + " sess: " + session);
      return;
    }

    ClipData data = ClipData.newPlainText("URI", uri);
    ClipboardManager man = (ClipboardManager) getMainActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
    man.setPrimaryClip(data);

    showWarning(getString(StringIds.SL_LINK_COPIED));
  }

  public final void openPicker() {
    Loggy.debug(
        "GPPickerHostFragment",
        "handleBtnGo: ui.st: " + uiState + " sess: " + session + " webview: "
            + getApp().getSettings().galleryGooglePhotosPickerFlow.read());

    if (session == null) {
      Loggy.debug("GPPickerHostFragment", "handleBtnGo: no session ui.st: " + uiState + " sess: " + session);
      return;
    }
    String uri = session.getPickerUri();
    if (TextUtils.isEmpty(uri)) {
      Loggy.debug("GPPickerHostFragment", "handleBtnGo: no picker uri ui.st: " + uiState + " sess: " + session);
      return;
    }

    // The picker flow setting chooses between the in-app web view picker and a general web page
    // screen whose title uses the same string as the toolbar.
    if (getApp().getSettings().galleryGooglePhotosPickerFlow.read() == UploadImagesFlow.FlowKind.WEBVIEW) {
      getMainActivity().getScreenManager().openWebViewPicker(uri);
    } else {
      getScreenManager().openWebPage(uri, StringIds.SL_ENTER_VALID_EMAIL_0, "GPPickerHost");
    }
  }

  public final void playVideo() {
    Loggy.debug(
        "GPPickerHostFragment",
        "handleBtnVideo: ui.st: " + uiState + " sess: " + session + " ctl: " + (peltedorPlayer != null));
    // peltedorPlayer is set only when peltedorParam was non-null in onViewCreated, so peltedorParam
    // can be read here.
    if (peltedorPlayer != null) {
      // Shows the group and story from peltedorParam in the video view; the result is only logged.
      boolean res = PeltedorController.showStory(findPeltedorView(), peltedorParam.mGroupId, peltedorParam.mStoryId);
      Loggy.debug("GPPickerHostFragment",
                        "handleBtnVideo: ui.st: " + uiState + " sess: " + session + " ctl: "
                            + (peltedorPlayer != null) + " ok: " + res
      );
    }
  }

  public final void retrySession() {
    Loggy.debug(
        "GPPickerHostFragment",
        "handleBtnRetry: ui.st: " + uiState + " req.create: " + (createRequest != null) +
            " req.refresh: " + (refreshRequest != null));
    // Ignored while either request is in flight, so repeated taps start at most one request.
    // Without a session a new one is created; otherwise the existing one is fetched again.
    if (createRequest == null && refreshRequest == null) {
      if (session == null) {
        startCreatingSession();
      } else {
        startRefreshingSession();
      }
      updateViews();
    }
  }

  private void startUpload() {
    // Opens the upload screen only when canStartUpload allows it.
    if (canStartUpload(getMainActivity(), galleryParameters)) {
      getScreenManager().openUploadScreen();
    }
  }

  public static boolean canStartUpload(MainActivity mainActivity, GalleryParameters parameters) {
    // Two conditions are checked in order, and each one shows an OK dialog and returns false:
    // first a gallery for which hasGooglePhotos is true, then an upload block reported by the
    // protocol. The upload state is reset only when both checks pass.
    if (parameters.hasGooglePhotos()) {
      mainActivity.showConfirmDialog(mainActivity.getString(
          StringIds.SL_YOU_CANNOT_BACKUP), null, mainActivity.getString(StringIds.SL_OK_BUTTON), null, null, null);
      return false;
    }
    if (mainActivity.getLupaApplication().getProtocol().isUploadBlocked()) {
      mainActivity.showConfirmDialog(mainActivity.getString(
          StringIds.SL_HOST_DELETED_FULL_BACKUP), null, mainActivity.getString(StringIds.SL_OK_BUTTON), null, null, null);
      return false;
    }
    mainActivity.getLupaApplication().getSessionHelper().resetUploadState();

    return true;
  }

  // ****************************************************************************************************************
  //
  // Data Helper Classes
  //
  // ****************************************************************************************************************

  public enum UiState {
    NONE("none"),
    SESSION("session"),
    SELECTED("selected"),
    SIGNED_OUT("signed_out"),
    TOKEN_EXPIRED("token_expired"),
    NETWORK_ERROR("network_error");

    public final String code;

    UiState(String code) {
      this.code = code;
    }

    public static Optional<UiState> fromCode(String code) {
      // A null or empty code, or one that matches no state, gives an empty Optional; the callers
      // here then fall back to NONE.
      return TextUtils.isEmpty(code) ?
          Optional.empty() :
          Arrays.stream(values()).filter(value -> TextUtils.equals(value.code, code)).findFirst();
    }
  }

}
