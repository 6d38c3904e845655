/*
 * Screen where the user names a new album of a given type and sends it to the server for creation.
 * setAlbumArguments fills the fragment's arguments, which onViewCreated, onViewReady and
 * startCreateAlbum later read. onViewCreated sets up the name field, a watcher that runs
 * validateName on each edit, and a product-description request. The same name rules, allowed
 * characters then 2 to 28 characters after trimming, drive the inline error, the next button's
 * enabled state and the notice on a disabled click. Both network requests are kept as disposables
 * so a new call or onPause can cancel them.
 */
package il.co.eltevik.lupagroupa.album;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.ErrorUIType;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaGroupResourceIds;
import il.co.eltevik.lupagroupa.RequestType;
import il.co.eltevik.lupagroupa.StringIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.account.LoginRedirect;
import il.co.eltevik.protocol.groupa.BookListResponse;
import il.co.eltevik.protocol.groupa.TextResponse;

import io.reactivex.rxjava3.disposables.Disposable;

import textfilter.CodePointFilter;
import textfilter.MaxLengthFilter;
import textfilter.NewlineStripFilter;

import reactive.Single;

public class CreateAlbumFragment extends BaseFragment
{
    /**
     * Non-null only while a create call is in flight; cleared by the error handler, the doFinally
     * step or stopCreateAlbumRequest.
     */
    public Disposable createRequest;
    public Disposable productDescriptionRequest;

    /**
     * Set in onViewCreated; every name check here reads it, so they must not run before the view
     * is created.
     */
    public CodePointFilter codePointFilter;

    public enum Source
    {
        /**
         * The ordinal of these constants is what gets stored in the arguments and decoded with
         * Source.values(), so reordering them changes how saved arguments are read.
         */
        CHOOSE_PRODUCT,
        DEEP_LINK,
        ;

        public static Source[] allValues()
        {
            return new Source[] {
                CHOOSE_PRODUCT,
                DEEP_LINK
            };
        }
    }

    /**
     * Static bridge the text watcher uses to run validateName on this fragment.
     */
    public static void validateFromWatcher(CreateAlbumFragment f, String text)
    {
        f.validateName(text);
    }

    @Override
    public boolean hasNextButton()
    {
        return true;
    }

    @Override
    public void onMenuItemEnabled(MenuItem item)
    {
        View v = getView();
        if (v != null)
        {
            TextInputEditText textEdit = v.findViewById(LupaGroupResourceIds.albumNameEdit);
            // Trimming means surrounding spaces do not count, e.g. "  ab " has length 2 and
            // enables the button.
            String text = textEdit.getText().toString().trim();
            boolean isValid = codePointFilter.isAllowedSequence(text);
            int len = text.length();

            // An empty field also lands in the len < 2 branch, so the button stays disabled even
            // though validateName shows no error for it.
            if (!isValid)
            {
                item.setEnabled(false);
            }
            else if (len < 2)
            {
                item.setEnabled(false);
            }
            else if (len > 28)
            {
                item.setEnabled(false);
            }
            else
            {
                item.setEnabled(true);
            }
        }
    }

    @Override
    public void onNextClick()
    {
        View v = getView();
        if (v != null)
        {
            EditText textEdit = v.findViewById(LupaGroupResourceIds.albumNameEdit);
            String text = textEdit.getText().toString().trim();
            // Sends the trimmed text without re-running the name checks.
            startCreateAlbum(text);
        }
    }

    @Override
    public void onNextDisabledClick()
    {
        View v = getView();
        if (v != null)
        {
            TextInputEditText textEdit = v.findViewById(LupaGroupResourceIds.albumNameEdit);
            String text = textEdit.getText().toString().trim();
            boolean isValid = codePointFilter.isAllowedSequence(text);
            int len = text.length();

            // Same check order as onMenuItemEnabled, so the first failing rule picks the notice;
            // when all pass no notice is shown.
            if (!isValid)
            {
                // invalid character, don't specify
                showNotice(getString(StringIds2.invalidAlbumNameChars));
            }
            else if (len < 2)
            {
                // 2 is passed both as the plural quantity and as the format argument.
                showNotice(getResources().getQuantityString(StringIds.albumNameMinLength, 2, 2));
            }
            else if (len > 28)
            {
                showNotice(getResources().getQuantityString(StringIds.albumNameMaxLength, 28, 28));
            }
        }
    }

    public final void validateName(String text)
    {
        text = text.trim();
        View v = getView();
        if (v != null)
        {
            TextInputLayout textLayout = v.findViewById(LupaGroupResourceIds.albumNameLayout);
            boolean isValid = codePointFilter.isAllowedSequence(text);
            int len = text.length();

            if (!isValid)
            {
                // invalid character, don't specify
                textLayout.setError(getString(StringIds2.invalidAlbumNameChars));
            }
            else if (len > 0 && len < 2)
            {
                textLayout.setError(getString(StringIds2.albumNameTooShort));
            }
            else if (len > 28)
            {
                textLayout.setError(getString(StringIds2.albumNameTooLong));
            }
            else if (textLayout.getError() != null)
            {
                textLayout.setError(null);
            }
        }
        // Runs even when the view is gone, after any error update.
        refreshOptionsMenu();
    }

    public void setAlbumArguments(Source source, String albumType,
        String albumName, boolean fromAlbumFeed, boolean fromShareImages)
    {
        Bundle arguments = new Bundle();
        // Stored as an ordinal; the success handler of startCreateAlbum turns it back into a
        // Source.
        arguments.putInt("ARG_SHOWN_FROM", source.ordinal());
        arguments.putString("ARG_ALBUM_TYPE", albumType);
        arguments.putString("ARG_ALBUM_NAME", albumName);
        arguments.putBoolean("ARG_FROM_ALBUM_FEED", fromAlbumFeed);
        arguments.putBoolean("ARG_FROM_SHARE_IMAGES", fromShareImages);
        setArguments(arguments);
    }

    public final void startCreateAlbum(String name)
    {
        // Cancels any earlier create call so at most one runs at a time.
        stopCreateAlbumRequest();

        Loggy.debug("CreateAlbumFragment", "startCreateAlbum");

        Bundle arguments = getArguments();
        String albumType = arguments.getString("ARG_ALBUM_TYPE");
        boolean allowFriends = getApp().getSettings().allowFriendsOption.resolveEnabled();

        // An anonymous user whose role requires signup for this step gets a login dialog, and no
        // request is sent; the login redirect carries the album type and name.
        if (getApp().getSettings().isAnonymousUser() && getApp().getSettings()
                    .anonymousRole.resolveDefault().requireSignupFor.createAlbumBtnNext)
            {
            // require login
            Loggy.debug("CreateAlbumFragment", "startCreateAlbum: anonymous wants to create an album - it needs to login");
            showDialogWithButton(getString(StringIds2.createAlbumLoginMessage),
                                 getString(StringIds2.loginButton), () ->
                                     {
                                     getScreenManager().showLogin(
                                         false, new LoginRedirect
                                         .LoginRedirectFactory().createAlbumCreate(
                                             albumType, name),
                                         "CreateAlbumFragment");
                                     });
            return;
            }

        // The error handler clears createRequest, and when the server answers ERROR_NEED_LOGIN for
        // an anonymous user it only logs the error and offers login; any other error is reported
        // to the UI. doFinally clears createRequest again however the call ends.
        createRequest = wrapRequest(true, ErrorUIType.UI,
                                    RequestType.SEND_DATA,
                                    getApp().getProtocol()
                    .createAlbum(name, albumType, allowFriends),
                                    (BookListResponse response) ->
                {
                this.createRequest = null;
                // TextUtils.equals tolerates a null error message.
                if (TextUtils.equals("ERROR_NEED_LOGIN", response
                                .getErrorMessage()) && getApp().getSettings()
                                .isAnonymousUser())
                    {
                    // Need to login
                    Loggy.debug("CreateAlbumFragment",
                                "startCreateAlbum: needs login for anonymous");
                    reportError(ErrorUIType.LOG, RequestType.SEND_DATA,
                                response, null, null);
                    showDialogWithButton(getString(StringIds2.createAlbumNeedLoginMessage),
                                         getString(StringIds2.loginButton), () ->
                                             {
                                             getScreenManager().showLogin(
                                                 false, new LoginRedirect
                                                 .LoginRedirectFactory()
                                                 .createAlbumCreate(albumType, name),
                                                 "CreateAlbumFragment");
                                             });
                    return Single.empty();
                    }

                reportError(ErrorUIType.UI, RequestType.SEND_DATA, response, null, null);
                return Single.empty();
                },
                                    null)
                    // Success
                    .doOnSuccess((BookListResponse response) ->
                {
                // On success the payload becomes an Album that is used for both analytics and
                // navigation.
                Album album = new Album(response.getPayload());
                Bundle arguments1 = getArguments();

                // analytics
                String eventToken = album.getEventToken();
                // The source comes back from the stored ordinal, e.g. 1 gives DEEP_LINK.
                getApp().getAnalytics2()
                    .trackAlbumCreation(eventToken, album.getName(),
                        Source.values()[arguments1.getInt("ARG_SHOWN_FROM")], albumType);

                // A new album starts with an upload count of 0.
                AlbumParameters parameters = new AlbumParameters(album, 0);

                getScreenManager().openAlbum(
                    parameters, arguments1
                        .getBoolean("ARG_FROM_ALBUM_FEED"), arguments1
                        .getBoolean("ARG_FROM_SHARE_IMAGES"));
                })
                    .doFinally(() -> this.createRequest = null)
                    .subscribe();
    }

    public final void loadProductDescription(String productType)
    {
        stopProductDescriptionRequest();
        // Failures are only logged, never shown to the user.
        productDescriptionRequest = wrapRequest(false, ErrorUIType.LOG,
                                                RequestType.GET_DATA,
                                                getApp().getProtocol()
                    .getProductDescription(productType),
                                                (TextResponse response) ->
                {
                Loggy.error("CreateAlbumFragment",
                            "getProductDescription: return error " + response
                            .getErrorMessage());
                return Single.empty();
                },
                                                null)
                    .doOnSuccess((TextResponse response) ->
                {
                View v = getView();
                // The response can arrive after the view is gone, so the view is checked first.
                if (v != null)
                    {
                    TextResponse.TextData data = response.getPayload();
                    String description = data.getText();

                    // The description view becomes visible only for non-empty text; otherwise it
                    // keeps its layout state.
                    if (!TextUtils.isEmpty(description))
                        {
                        TextView textView = v
                                        .findViewById(LupaGroupResourceIds.productDescription);
                        textView.setText(description);
                        textView.setVisibility(View.VISIBLE);
                        }
                    }
                })
                    .doFinally(() -> this.productDescriptionRequest = null)
                    .subscribe();
    }

    public final void stopCreateAlbumRequest()
    {
        Loggy.debug("CreateAlbumFragment", "stopCreateAlbumRequest");
        if (createRequest != null)
        {
            createRequest.dispose();
            createRequest = null;
            // The loader is hidden only when a running create call was actually cancelled.
            hideLoader2();
        }
    }

    public final void stopProductDescriptionRequest()
    {
        if (productDescriptionRequest != null)
        {
            productDescriptionRequest.dispose();
            productDescriptionRequest = null;
        }
    }

    @Override
    public void onPause()
    {
        // Both calls are cancelled on pause and are not restarted in onResume.
        stopCreateAlbumRequest();
        stopProductDescriptionRequest();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getApp().getAnalytics2().trackScreen("Album Create");
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        ImageView arrowView = v.findViewById(LupaGroupResourceIds.arrowImage);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)arrowView
                        .getLayoutParams();
        params.gravity = Gravity.CENTER;

        // In a right-to-left layout the arrow points right and sits on the right; otherwise it
        // points left and sits on the left.
        if (getMainActivity().isRtl())
        {
            arrowView.setImageResource(DrawableIds.rightArrow);
            params.gravity = Gravity.RIGHT;
        }
        else
        {
            arrowView.setImageResource(DrawableIds.leftArrow);
            params.gravity = Gravity.LEFT;
        }
        arrowView.setLayoutParams(params);

        Bundle arguments = getArguments();
        String albumType = arguments.getString("ARG_ALBUM_TYPE");
        // Assigned before validateName below, which reads it.
        codePointFilter = getApp().getCharFilterPool().getFieldFilter();

        int hintRes = StringIds2.albumNameHint;
        // A string switch throws NullPointerException on null, so ARG_ALBUM_TYPE must be set;
        // unknown types keep the default hint.
        switch (albumType)
        {
        case "HAGGADAH":
            hintRes = StringIds2.haggadahNameHint;
            break;
        case "MINI_LUPA":
            hintRes = StringIds2.miniAlbumNameHint;
            break;
        case "REGULAR":
        default:
            break;
        }

        TextInputLayout textLayout = v.findViewById(LupaGroupResourceIds.albumNameLayout);
        textLayout.setHint(getString(hintRes));
        // The counter limit matches the 28-character rule used by the checks.
        textLayout.setCounterMaxLength(28);

        TextInputEditText textEdit = v.findViewById(LupaGroupResourceIds.albumNameEdit);
        // The limit of 29 is one above the 28-character rule.
        InputFilter maxLengthFilter = new MaxLengthFilter(29, null, null);
        // Newlines are stripped first, then the length filter applies.
        textEdit.setFilters(new InputFilter[] {
            new NewlineStripFilter(),
            maxLengthFilter
        });
        textEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                String text = s.toString();
                validateFromWatcher(CreateAlbumFragment.this, text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                int count)
            {
            }
        });
        // The preset name is applied only on first creation, not when the fragment is recreated
        // from saved state.
        if (savedInstanceState == null)
        {
            String prevName = arguments.getString("ARG_ALBUM_NAME");
            if (!TextUtils.isEmpty(prevName))
            {
                textEdit.setText(prevName);
            }
        }

        // Validates the starting text so the error and the menu match a prefilled name.
        validateName(textEdit.getText().toString());

        // The album type is passed as the product type.
        loadProductDescription(albumType);
    }

    @Override
    public void onViewReady()
    {
        String albumType = getArguments().getString("ARG_ALBUM_TYPE");
        int titleRes = StringIds2.createAlbumTitle;
        // Same type mapping as the hint in onViewCreated; unknown types keep the generic title,
        // and a null type throws here too.
        switch (albumType)
        {
        case "HAGGADAH":
            titleRes = StringIds2.createHaggadahTitle;
            break;
        case "MINI_LUPA":
            titleRes = StringIds2.createMiniAlbumTitle;
            break;
        case "REGULAR":
        default:
            break;
        }

        setToolbarTitle(getString(titleRes));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateContentView(inflater, StyleIds.createAlbumFragment, container, savedInstanceState);
    }
}
