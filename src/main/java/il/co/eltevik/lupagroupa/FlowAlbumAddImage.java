/*
 * Checks whether images can be added to an album, as an EditAlbumFlow running in one of two modes.
 * In REFRESH, the album is fetched and mOnAlbum checks its room and state, then either shows an
 * error dialog that ends the flow or posts the inherited callback. In TERMS, that callback is
 * posted only once the current license version is accepted, fetching the terms and showing an
 * acceptance dialog with links when needed. Handlers check isDisposed first, since they may fire
 * after the flow is gone.
 */
package il.co.eltevik.lupagroupa;

import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.album.AlbumParameters;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import reactive.Single;

public class FlowAlbumAddImage extends EditAlbumFlow {
    //region Variables
    public final Album fallbackAlbum;
    public final Mode mode;
    /**
     * Passed to openAlbum as forcesOpen when the flow is dismissed.
     */
    public final boolean forceShow;
    /**
     * Becomes true only when the license dialog's accept button is pressed with the checkbox
     * ticked.
     */
    public boolean acceptedWarning;
    //endregion

    //region Constructor

    public FlowAlbumAddImage(BaseFragment fragment, Mode mode, Album albumToLoad, boolean forceShow) {
        // The flow name joins mode and event token, e.g. "addImage: TERMS" followed by the token,
        // which is also the flow's own token; albumToLoad must be non-null.
        super(String.format(Locale.getDefault(), "addImage: %s %s", mode.name(), albumToLoad.getEventToken()), fragment, albumToLoad.getEventToken());
        this.mode = mode;
        this.fallbackAlbum = albumToLoad;
        this.forceShow = forceShow;
    }
    //endregion

    //region Flow

    /**
     * @return False if the current mode has nothing to run.
     */
    public boolean execute() {
        // REFRESH loads the album through fetchAlbum and continues in mOnAlbum. TERMS posts the
        // callback at once if settings report the license accepted; otherwise it fetches the terms
        // and continues in mOnGotTerms.
        switch (mode) {
            case REFRESH:
                return fetchAlbum(mOnAlbum);
            case TERMS:
                if (fragment.getApp().getSettings().isLicenseVersionAccepted()) {
                    postCallback(callback);
                    return true;
                } else {
                    return fetchTerms(mOnGotTerms);
                }
        }
        return false;
    }
    //endregion

    //region Static methods

    public static boolean isRoomAvailable(FlowAlbumAddImage self) {
        // These static helpers only forward to the matching instance methods.
        return self.hasRoomForImages();
    }

    public static boolean showAlbumInBasketAlert(FlowAlbumAddImage self) {
        return self.showAlbumInBasketError();
    }

    public static boolean showFriendAlbumAlert(FlowAlbumAddImage self) {
        return self.showFriendAlbumError();
    }

    public static boolean showMaxImagesAlert(FlowAlbumAddImage self) {
        return self.showMaxImagesError();
    }
    //endregion

    //region Functions

    public final Album resolveAlbum() {
        // A non-null inherited album field wins over the constructor's album.
        return album != null ? album : fallbackAlbum;
    }

    @Override
    public void onDismiss() {
        Album albumToOpen = resolveAlbum();
        // True only when the album field is a different object from the constructor's album,
        // compared by reference.
        openAlbum(albumToOpen, fallbackAlbum != albumToOpen, forceShow);
    }

    public AlbumParameters buildParameters(Album albumToOpen) {
        int uploadingImages = fragment.getApp().getProtocol().getUploadCountFor(albumToOpen.getEventToken());
        return new AlbumParameters(albumToOpen, uploadingImages);
    }

    public final boolean hasRoomForImages() {
        // There is room only while images plus uploads for the token stay strictly below the
        // maximum. With a maximum of 50, 48 images and 1 upload gives true, while 48 and 2 gives
        // false.
        return (album.getImageCount() + fragment.getApp().getProtocol().getUploadCountFor(album.getEventToken())) < album.getImageMax();
    }

    public void openAlbum(Album albumToOpen, boolean usingBackup, boolean forcesOpen) {
        throw null;
    }

    public final boolean showAlbumInBasketError() {
        // Once disposed, nothing is shown and false is returned. The ok and dismiss handlers only
        // log, so this error ends the flow without posting the callback.
        if (isDisposed()) {
            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds.albumInBasketError), fragment.getString(StringIds.errorTitle), fragment.getString(StringIds.okButton), null,
                () -> {
                    // Handlers recheck disposal because the dialog can be answered after the flow
                    // is disposed.
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowAlbumAddImage", "showErrorAlbumInBasket:  ok");
                },
                null,
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowAlbumAddImage", "showErrorAlbumInBasket: - dismiss");
                }
        );
    }

    public final boolean showFriendAlbumError() {
        // Same pattern as showAlbumInBasketError, with the friend-album message.
        if (isDisposed()) {
            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds.friendAlbumError), fragment.getString(StringIds.errorTitle), fragment.getString(StringIds.okButton), null,
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowAlbumAddImage", "showErrorFriendAlbum:  ok");
                },
                null,
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowAlbumAddImage", "showErrorFriendAlbum: - dismiss");
                }
        );
    }

    public final boolean showMaxImagesError() {
        // Same pattern again, with the maximum-images message.
        if (isDisposed()) {
            return false;
        }
        return showDialogWithButtons(fragment.getString(StringIds.maxImagesError), fragment.getString(StringIds.errorTitle), fragment.getString(StringIds.okButton), null,
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowAlbumAddImage", "showErrorMaxImages:  ok");
                },
                null,
                () -> {
                    if (isDisposed()) {
                        return;
                    }
                    Loggy.debug("FlowAlbumAddImage", "showErrorMaxImages: - dismiss");
                }
        );
    }

    public final boolean showWarningDialog(FlowCallback next) {
        if (isDisposed()) {
            return false;
        }
        // Fetched terms are stored only when they have a version. Without one, false is returned
        // and next is never posted; mOnGotTerms ignores that result, so the flow stops.
        LicenseInfo info = fragment.getApp().getSettings().licenseInfo.read();
        if (!info.hasVersion()) {
            Loggy.debug("FlowAlbumAddImage", "showWarningUi: [" + this + "] - info is not valid");
            return false;
        }
        Loggy.debug("FlowAlbumAddImage", "showWarningUi: [" + this + "] - info: " + info);
        AlertDialog[] dialogArray = new AlertDialog[1]; // enclose them in array, to be able to reference them in view
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(fragment.getContext());
        builder.setTitle(StringIds.licenseWarningTitle);

        View view = LayoutInflater.from(fragment.getContext()).inflate(LayoutIds.licenseWarning, null);
        final int color = fragment.getResources().getColor(ColorIds.linkColor);
        BiFunction<LicenseInfo.Item, LicenseInfo.ItemKind, ClickableSpan> createSpan = (item, kind) -> new LicenseLinkSpan(this, kind, item, color);
        SpannableStringBuilder template = new SpannableStringBuilder(info.template);

        Map<LicenseInfo.ItemKind, ClickableSpan> spans = new HashMap<>();
        // For each kind present in the info whose placeholder kind.fmt occurs in the template, the
        // first occurrence becomes the item title with a link span on it. Each search runs on the
        // already edited text, so positions stay correct. For example, a 7-character placeholder
        // at 5 replaced by a 5-character title puts the span on 5 to 10.
        for (LicenseInfo.ItemKind kind : LicenseInfo.ItemKind.values()) {
            LicenseInfo.Item item = info.getItem(kind);
            if (item == null) {
                continue;
            }
            int pos = TextUtils.indexOf(template, kind.fmt);
            if (pos < 0) continue;
            ClickableSpan span = createSpan.apply(item, kind);
            spans.put(kind, span);
            template.replace(pos, pos + kind.fmt.length(), item.title);
            template.setSpan(span, pos, pos + item.title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        TextView tid = view.findViewById(LupaGroupResourceIds.licenseText);
        tid.setText(template);
        tid.setMovementMethod(LinkMovementMethod.getInstance());
        // The transparent highlight hides the tint LinkMovementMethod shows while a link is
        // pressed.
        tid.setHighlightColor(fragment.getThemeColor(android.R.color.transparent));

        CheckBox cb = view.findViewById(LupaGroupResourceIds.licenseCheckBox);
        // The listener exists before the dialog, so it reaches the dialog through dialogArray and
        // does nothing while the dialog or its button is still null.
        cb.setOnClickListener(v -> {
            if (isDisposed()) {
                return;
            }
            Loggy.debug("FlowAlbumAddImage", "showWarningUi.onCheckBox: [" + FlowAlbumAddImage.this + "]");
            AlertDialog dialog = dialogArray[0];
            if (dialog == null) return;
            View btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btn == null) return;
            btn.setEnabled(cb.isChecked());
        });

        builder.setView(view);
        builder.setPositiveButton(StringIds.licenseAccept, (dialog, which) -> {
            if (isDisposed()) {
                return;
            }
            Loggy.debug("FlowAlbumAddImage", "showWarningUi.onPositive: [" + FlowAlbumAddImage.this + "] cb: " + cb.isChecked());
            // The disabled button already blocks this; an unticked box is rejected here too.
            if (!cb.isChecked()) {
                return;
            }
            acceptedWarning = true;
            // Records the current license version as accepted and saves settings before next is
            // posted.
            fragment.getApp().getSettings().licenseVersionAccepted.setValue(fragment.getApp().getSettings().getLicenseVersion());
            fragment.getMainActivity().saveSettings();

            postCallback(next);
        });
        dialogArray[0] = builder.create();
        // Buttons exist only once the dialog is shown, so accept is disabled here and stays
        // disabled until the checkbox is ticked.
        dialogArray[0].setOnShowListener(dialog -> {
            View btn = dialogArray[0].getButton(DialogInterface.BUTTON_POSITIVE);
            if (btn == null) return;
            btn.setEnabled(false);
        });
        dialogArray[0].show();
        return true;
    }

    public final boolean fetchTerms(FlowCallback next) {
        if (isDisposed()) {
            return false;
        }
        // Both the server-error and the exception handler show a toast and still post next. A
        // failed fetch therefore falls through to mOnGotTerms, which decides from the stored
        // acceptance state.
        return subscribeFlow(runRequest(true, ErrorUIType.UI, RequestType.GET_DATA, fragment.getApp().getProtocol().getLicense(),
                response -> {
                    if (isDisposed()) {
                        return Single.empty();
                    }
                    Loggy.debug("FlowAlbumAddImage", "startGettingTerms: [" + FlowAlbumAddImage.this + "] - got srv.err");
                    handleError(ErrorUIType.TOAST, RequestType.GET_DATA, response, null, null);
                    postCallback(next);
                    return Single.empty();
                },
                exception -> {
                    if (isDisposed()) {
                        return Single.empty();
                    }
                    Loggy.debug("FlowAlbumAddImage", "startGettingTerms: [" + FlowAlbumAddImage.this + "] - got exception");
                    handleError(ErrorUIType.TOAST, RequestType.GET_DATA, null, null, exception);
                    postCallback(next);
                    return Single.empty();
                }).doOnSuccess(response -> {
            if (isDisposed()) {
                return;
            }
            // A result without a version is only logged, not stored; next is posted either way.
            LicenseInfo info = LupaGroupaProtocol.parseLicense(response.getPayload(), "FlowAlbumAddImage");
            if (!info.hasVersion()) {
                Loggy.debug("FlowAlbumAddImage", "startGettingTerms: [" + FlowAlbumAddImage.this + "] - got: invalid");
            } else {
                Loggy.debug("FlowAlbumAddImage", "startGettingTerms: [" + FlowAlbumAddImage.this + "] - got: " + info);
                fragment.getApp().getSettings().licenseInfo.write(info);
                fragment.getApp().getSettings().licenseVersionServer.setValue(info.version);
                fragment.getMainActivity().saveSettings();
            }

            postCallback(next);
        }));
    }
    //endregion

    //region Finals

    public final FlowCallback mOnGotTerms = () -> {
        // Runs after fetchTerms, whether or not it succeeded, and rechecks acceptance against the
        // settings as they now stand.
        Loggy.debug("FlowAlbumAddImage", "mOnGotTerms: [" + this + "] accepted - " + fragment.getApp().getSettings().isLicenseVersionAccepted());
        if (fragment.getApp().getSettings().isLicenseVersionAccepted()) {
            postCallback(callback);
        } else {
            // If the dialog cannot be shown, because the flow is disposed or the stored license
            // has no version, callback is never posted.
            showWarningDialog(callback);
        }
    };

    public final FlowCallback mOnAlbum = new FlowCallback() {
        @Override
        public void execute() {
            // The album field must be non-null here, since the log reads it directly.
            Loggy.debug("FlowAlbumAddImage", "mOnAlbum: [" + FlowAlbumAddImage.this + "]"
                    + ": public: " + album.isPublic()
                    + " closed: " + album.isClosed()
                    + " progress: " + album.getProgressStatus()
                    + " in basket - own: " + album.isInBasket()
                    + " friend: " + album.isInFriendBasket()
            );

            // Checks run in order. No room gives the max-images error, and a closed album with
            // isAlbumOwner false gives the friend-album error. A closed owned album gives its
            // progress error, or the basket error when isInBasket. Anything else posts the
            // callback.
            if (!isRoomAvailable(FlowAlbumAddImage.this)) {
                showMaxImagesAlert(FlowAlbumAddImage.this);
            } else if (album.isClosed()) {
                if (!album.isAlbumOwner()) {
                    showFriendAlbumAlert(FlowAlbumAddImage.this);
                } else {
                    boolean hasProgressError = album.getProgressStatusInfo(!fragment.getApp().getSettings().flipBookDebug.getValue(), null).hasError();
                    if (hasProgressError) { // if we have any progress error to show
                        showErrorInProgress();
                    } else if (album.isInBasket()) {
                        showAlbumInBasketAlert(FlowAlbumAddImage.this);
                    } else {
                        postCallback(callback);
                    }
                }
            } else {
                postCallback(callback);
            }
        }
    };
    //endregion

    //region enum

    public enum Mode {
        /**
         * execute switches on these to pick its branch.
         */
        REFRESH, TERMS;

        public static Mode[] allValues() {
            return new Mode[]{REFRESH, TERMS};
        }
    }
    //endregion
}
