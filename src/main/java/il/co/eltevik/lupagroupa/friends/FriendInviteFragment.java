/*
 * Lets the user choose between two kinds of invitation to an album and then requests an invite
 * link for it. The choice lives in personalInvitation: onCreate restores it (true on a fresh
 * start), the two option rows flip it, and updateChoiceIcons redraws both icons from it. The next
 * button calls requestInvite, which asks the protocol for a link using the album's event token and
 * the choice, opens an email share with the returned payload, logs the event and moves on through
 * the screen manager. At most one invite request is held in inviteRequest; it is cancelled before
 * a new one starts and when the view is destroyed.
 */
package il.co.eltevik.lupagroupa.friends;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.util.TextUtil;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Arrays;
import java.util.Optional;

public class FriendInviteFragment extends BaseFragment {

  public Mode mode;
  public AlbumParameters albumParameters;
  public boolean personalInvitation;
  public Disposable inviteRequest;

  /**
   * Must be called before the fragment is created, because onCreate reads both values back from
   * these arguments. The mode is stored as its code string and is turned back into a Mode by
   * Mode.fromCode.
   */
  public void prepareArguments(Mode mode, AlbumParameters albumParameters) {
    Bundle args = new Bundle();
    args.putString("ARG_MODE", mode.code);
    args.putSerializable("ARG_ALBUM_PARAMETERS", albumParameters);
    setArguments(args);
  }

  // ****************************************************************************************************************
  //
  // Properties
  //
  // ****************************************************************************************************************

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateContentView(inflater, StyleIds.fragmentFriendInvite, container, savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    TextView titleText = (TextView) view.findViewById(LupaGroupResourceIds.friendInviteTitle);
    // The layout's title text is a template: every "%s" in it is replaced by the album name after
    // it passes through TextUtil.withDirectionMark.
    titleText.setText(titleText.getText().toString().replace("%s", TextUtil.withDirectionMark(albumParameters.getAlbumName())));

    // Draws the icons for the choice restored in onCreate, before the user has clicked anything.
    updateChoiceIcons();

    // The auto option means a non-personal invitation; each click stores the choice and then
    // redraws both icons.
    view.findViewById(LupaGroupResourceIds.friendInviteAutoOption).setOnClickListener(view1 -> {
      personalInvitation = false;
      updateChoiceIcons();
    });

    view.findViewById(LupaGroupResourceIds.friendInviteManualOption).setOnClickListener(view1 -> {
      personalInvitation = true;
      updateChoiceIcons();
    });
  }

  private void updateChoiceIcons() {
    View view = getView();
    // Returns without drawing when the fragment has no view.
    if (view != null) {
      ImageView ivAuto = (ImageView) view.findViewById(LupaGroupResourceIds.friendInviteAutoIcon);
      ImageView ivManual = (ImageView) view.findViewById(LupaGroupResourceIds.friendInviteManualIcon);
      Resources resources = getResources();
      // Exactly one icon shows as selected: the manual one when personalInvitation is true, and
      // the auto one otherwise.
      if (personalInvitation) {
        ivManual.setImageDrawable(resources.getDrawable(DrawableIds.optionSelected));
        ivAuto.setImageDrawable(resources.getDrawable(DrawableIds.optionUnselected));
      } else {
        ivAuto.setImageDrawable(resources.getDrawable(DrawableIds.optionSelected));
        ivManual.setImageDrawable(resources.getDrawable(DrawableIds.optionUnselected));
      }
    }
  }

  // ****************************************************************************************************************
  //
  // Overrides
  //
  // ****************************************************************************************************************

  @Override
  public boolean hasNextButton() {
    return true;
  }

  @Override
  public void onViewReady() {
    setToolbarTitle(getString(StringIds.SL_FRIEND_INVITE_TITLE));
  }

  @Override
  public String getNextButtonText() {
    return getString(StringIds.SL_FRIEND_INVITE_NEXT);
  }

  @Override
  public void onNextClick() {
    requestInvite();
  }

  // ****************************************************************************************************************
  //
  // Fragment Lifecycle
  //
  // ****************************************************************************************************************

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = this.getArguments();
    // A missing or unknown code falls back to NONE, so "gallery" gives GALLERY but null gives
    // NONE. getArguments must not be null here, which prepareArguments ensures.
    mode = Mode.fromCode(args.getString("ARG_MODE"), Mode.NONE);
    albumParameters = (AlbumParameters) args.getSerializable("ARG_ALBUM_PARAMETERS");

    // A fresh start defaults to a personal invitation; after recreation, the value written in
    // onSaveInstanceState is used.
    if (savedInstanceState == null) {
      personalInvitation = true;
    } else {
      personalInvitation = savedInstanceState.getBoolean("SAVE_PERSONAL_INVITATION");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getApp().getAnalytics().trackScreen("Friend Invite");
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    outState.putBoolean("SAVE_PERSONAL_INVITATION", personalInvitation);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroyView() {
    // Disposing the request here keeps the success handler from opening a share or navigating
    // after the view is gone.
    cancelInviteRequest();
    super.onDestroyView();
  }

  // ****************************************************************************************************************
  //
  // Requests
  //
  // ****************************************************************************************************************

  private void requestInvite() {
    // Disposing any earlier request first means repeated next clicks leave only the latest one
    // running.
    cancelInviteRequest();
    // doFinally clears the field on success, on error and on dispose, so a non-null inviteRequest
    // means a request is still in flight.
    inviteRequest = wrapRequest(
        false,
        ErrorUIType.UI,
        RequestType.GET_DATA,
        getApp().getProtocol().requestInviteLink(albumParameters.getEventToken(), personalInvitation),
        null, null
    ).doOnSuccess( response -> {
          // The response payload is used directly as the link to share. The share, the analytics
          // event and the navigation all run only on success, in that order.
          String url = response.getPayload();
          getMainActivity().openEmailShare(url);
          getApp().getAnalytics().trackBookFriendInvited(albumParameters.getEventToken(), personalInvitation);
          getScreenManager().goAfterFriendInvite(mode, albumParameters);
        }
    ).doFinally(() -> inviteRequest = null).subscribe();
  }

  private void cancelInviteRequest() {
    // The field is copied to a local before disposing, and the doFinally run by dispose also sets
    // the field to null.
    Disposable request = inviteRequest;
    if (request != null) {
      request.dispose();
      inviteRequest = null;
    }
  }

  // ****************************************************************************************************************
  //
  // Data Helper Classes
  //
  // ****************************************************************************************************************

  public enum Mode {
    NONE("none"),
    GALLERY("gallery");

    public final String code;

    Mode(String code) {
      this.code = code;
    }

    /**
     * Every mode has a non-null code, so a null code matches nothing and gives an empty Optional.
     */
    public static Optional<Mode> findByCode(String code) {
      return Arrays.stream(values()).filter(value -> TextUtils.equals(code, value.code)).findFirst();
    }

    public static Mode fromCode(String code, Mode defValue) {
      return findByCode(code).orElse(defValue);
    }
  }

}
