/*
 * Changes an album's theme as a chain of flow callbacks, where each step posts the next one. START
 * mode only gates and prepares: it stops on items that cannot change theme, sends anonymous users
 * to login when themes need signup, fetches the album, asks permission when the album sits in a
 * basket, loads the edit item and finishes at the shared callback. APPLY_PURE sends the change
 * request directly and retries it with force once the user approves a basket conflict. Results are
 * kept in response, and each asynchronous step checks isDisposed first so that a disposed flow
 * does no more work.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import il.co.eltevik.lupagroupa.BaseFragment.Flow.FlowCallback;
import il.co.eltevik.lupagroupa.account.LoginRedirect;
import il.co.eltevik.lupagroupa.editor.PageEditCacheItem;
import il.co.eltevik.protocol.groupa.SmartbookResponse;

import java.util.Locale;
import java.util.UUID;

import reactive.Single;

public class FlowAlbumThemeChange extends EditAlbumFlow {
	public enum Mode {
		START,
		APPLY_PURE
	}

	public final String themeId;
	public final String requestId;
	// Only the START mode may ask an anonymous user to sign up first
	public final boolean requiresSignup;
	public final Mode mode;
	public PageEditCacheItem editItem;
	public final String themeOptions;
	public SmartbookResponse response;

	public FlowAlbumThemeChange(BaseFragment fragment, String albumId, Mode mode, String themeId,
	                            PageEditCacheItem editItem, String themeOptions) {
		super(String.format(Locale.getDefault(), "change-theme-%s: %s", mode.name(), albumId), fragment, albumId);
		this.mode = mode;
		this.themeId = themeId;
		// A fresh id for each flow instance, passed to the page edit cache when the edit item is
		// loaded.
		requestId = UUID.randomUUID().toString();
		// Computed once at construction, so it is false for APPLY_PURE or a null fragment even
		// when themes require signup.
		requiresSignup = mode == Mode.START && fragment != null && fragment.getApp().getSettings().anonymousRole.resolveDefault().requireSignupFor.themes;
		this.editItem = editItem;
		this.themeOptions = themeOptions;
	}

	public boolean start() {
		switch (mode) {
			case START:
				if (editItem != null) {
					if (!editItem.canChangeTheme()) {
						// A preloaded item that cannot change theme ends the flow at the dialog,
						// before any signup or album fetch.
						return showCannotChangeThemeUi(callback);
					}
				}
				if (requiresSignup && fragment.getApp().getSettings().isAnonymousUser()) {
					Loggy.error("FlowAlbumThemeChange", "start: [" + this + "] anonymous");
					return showNeedLoginUi(loginCallback);
				}
				// From here albumCallback decides whether basket permission is needed before
				// loading.
				return fetchAlbum(albumCallback);
			case APPLY_PURE:
				// Trace: an unforced request answered with ERROR_ALBUM_IN_BASKET posts
				// permissionCallback; approval runs applyCallback, which resends with force true
				// and no basket handler, so a second basket error goes to the error path.
				return startApplyingTheme(false, callback, permissionCallback, callback);
		}
		return false;
	}

	public final FlowCallback albumCallback = new FlowCallback() {
		@Override
		public void execute() {
			Loggy.error("FlowAlbumThemeChange", "mOnAlbum: [" + FlowAlbumThemeChange.this + "] - in basket - own: " + album.isInBasket() + " friend: " + album.isInFriendBasket());
			// A basket owned by the user or by a friend both require permission before editing.
			if (album.isInBasket() || album.isInFriendBasket()) {
				showPermissionUi(basketCallback);
				return;
			}
			postCallback(loadCallback);
		}
	};

	public final FlowCallback basketCallback = new FlowCallback() {
		@Override
		public void execute() {
			// Reached only after the user approves in showPermissionUi.
			requestEdit(loadCallback);
		}
	};
	public final FlowCallback loadCallback = new FlowCallback() {
		@Override
		public void execute() {
			// A caller-supplied item was already checked in start, so only a freshly loaded item
			// needs themeCheckCallback.
			if (editItem == null) {
				loadEditItem(themeCheckCallback);
				return;
			}
			postCallback(callback);
		}
	};
	public final FlowCallback themeCheckCallback = new FlowCallback() {
		@Override
		public void execute() {
			if (!editItem.canChangeTheme()) {
				showCannotChangeThemeUi(callback);
			} else {
				postCallback(callback);
			}
		}
	};
	public final FlowCallback loginCallback = new FlowCallback() {
		@Override
		public void execute() {
			Loggy.error("FlowAlbumThemeChange", "mOnLogin: [" + FlowAlbumThemeChange.this + "]");
			// The redirect built for this album lets the theme flow resume after login.
			fragment.getScreenManager().showLogin(false,
					new LoginRedirect.LoginRedirectFactory().createThemes(albumId));
		}
	};

	public final FlowCallback permissionCallback = new FlowCallback() {
		@Override
		public void execute() {
			showPermissionUi(applyCallback);
		}
	};
	public final FlowCallback applyCallback = new FlowCallback() {
		@Override
		public void execute() {
			startApplyingTheme(true, callback, null, callback);
		}
	};

	private boolean showNeedLoginUi(FlowCallback cb) {
		if (isDisposed()){
			return false;
		}
		return showDialogWithButtons(fragment.getString(StringIds.themes_need_login), null,
				fragment.getString(StringIds.ok), null,
				() -> {
					if (isDisposed()){
						return;
					}
					Loggy.error("FlowAlbumThemeChange", "showNeedLoginUi: [" + this +  "] - ok");
					postCallback(cb);
				},
				null,
				() -> {
					if (isDisposed()){
						return;
					}
					Loggy.error("FlowAlbumThemeChange", "showNeedLoginUi: [" + this + "] - dismiss");
				});
	}
	public final boolean showCannotChangeThemeUi(FlowCallback cb) {
		if (isDisposed()){
			return false;
		}
		return showDialogWithButtons(fragment.getString(StringIds.cannot_change_theme), null,
				fragment.getString(StringIds.ok), null,
				() -> {
					if (isDisposed()) {
						return;
					}
					Loggy.error("FlowAlbumThemeChange", "showCannotChangeThemeUi: [" + this + "] - ok");
				},
				null,
				() -> {
					if (isDisposed()) {
						return;
					}
					Loggy.error("FlowAlbumThemeChange", "showCannotChangeThemeUi: [" + this + "] - dismiss");
				});
	}

	private boolean loadEditItem(FlowCallback cb) {
		if (isDisposed()){
			return false;
		}
		fragment.showLoader2();
		return subscribeFlow(Single.from(fragment.getMainActivity()
				.getPageEditCache()
				.loadPair(requestId, albumId, false, true,
						null))
				.onErrorResumeNext(err -> {
					if (isDisposed()) {
						return Single.empty();
					}
					fragment.hideLoader2();
					fragment.showErrorToast(err);
					return Single.empty();
				})
				.doOnSuccess((cachedResponse -> {
					if (isDisposed()) {
						return;
					}
					fragment.hideLoader2();
					// The first element of the loaded pair becomes the item that onDismiss later
					// opens.
					FlowAlbumThemeChange.this.editItem = cachedResponse.first;
					postCallback(cb);
				})));
	}

	/**
	 * Change the album theme
	 *
	 * @param force if true will overwrite album without confirmation (even if album is in basket)
	 */
	public boolean startApplyingTheme(boolean force, FlowCallback callback, FlowCallback onBasket, FlowCallback onError) {
		if (isDisposed()){
			return false;
		}
		return subscribeFlow(
				runRequest(
						true, ErrorUIType.UI, RequestType.SEND_DATA,
						fragment.getApp().getProtocol().changeTheme(albumId, themeId, fragment.getApp().getSettings().flipbookNew.resolveEnabled(), force, mode == Mode.APPLY_PURE, themeOptions),
						(ep) -> {
							if (isDisposed()){
								return Single.empty();
							}
							Loggy.error("FlowAlbumThemeChange",
									"startApplyingTheme: [" + this + "] - force: "
											+ force + " err[" + ep.getErrorCode() + "]");
							// The basket case is treated as a question only when not forced and a
							// basket handler exists; otherwise it falls through as a normal error.
							if (!force && TextUtils.equals(ep.getErrorMessage(), "ERROR_ALBUM_IN_BASKET")) {
								Loggy.error("FlowAlbumThemeChange",
										"startApplyingTheme: [" + this + "] - force: "
												+ force + " - in basket - will ask user");
								if (onBasket != null) {
									postCallback(onBasket);
									return Single.empty();
								}
							}
							// Both callers pass callback as onError, so success and failure post
							// the same callback and the stored response tells them apart.
							if (onError != null) {
								response = ep;
								postCallback(onError);
							} else {
								handleError(ErrorUIType.UI, RequestType.SEND_DATA, ep, null, null);
							}
							return Single.empty();
						}, null)
						.doOnSuccess((ep) -> {
							if (isDisposed()){
								return;
							}
							// The cached pages and edit item for this album describe the old
							// theme, so both are discarded before callback runs.
							fragment.getApp().getPageSource().invalidate(albumId);
							fragment.getMainActivity().getPageEditCache().delete(albumId);
							response = ep;
							postCallback(callback);
						})
		);
	}
	@Override
	public void onDismiss() {
		switch (mode) {
			case START:
				// editItem is set by the caller or by loadEditItem; without it there is nothing
				// to open.
				if (editItem != null) {
					// The editor opens only in START mode and only once an edit item exists,
					// either preloaded or set by loadEditItem.
					fragment.getScreenManager().openPageEditor(fragment, editItem.getTreeData());
				}
				break;
		}
	}

	public SmartbookResponse getResponse() {
		return response;
	}
}
