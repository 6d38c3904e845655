/*
 * Base class for the app's screen fragments: it gives each screen a toolbar and drawer state, a
 * banner, a loading overlay, an options menu, dialogs and request handling. At most one Flow, a
 * cancellable unit of work, is registered per fragment at a time. Registering a new Flow disposes
 * the previous one, and pausing disposes whatever is registered. Protocol requests go through
 * wrapRequest, which shows and hides the loader and sends failures to an error handler or to the
 * activity's error UI. Menu actions stay disabled until a timer started in onResume sets
 * actionEnabled 500 ms later, and onPause turns them off again.
 */
package il.co.eltevik.lupagroupa;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;

import compat.ActivityStarter;

import functions.Function;
import functions.RxAction;

import il.co.eltevik.protocol.common.ProtocolErrorCustomMessage;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.text.TextFormat;
import il.co.eltevik.view.BookProgressView;
import il.co.eltevik.view.IndeterminateProgressView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import reactive.ObservableSource;
import reactive.Single;

import app.net.response.ProtocolResponse;

import scheduling.Schedulers;

/**
 * Subclasses provide onViewReady and override the many hooks (can*, on*, has*, uses*), which do
 * nothing or return false here. Many methods cast getActivity() to MainActivity, so the fragment
 * must be hosted by that activity.
 */
public abstract class BaseFragment extends Fragment implements ScreenManager.ScreenBackListener {
	private static final String LOG_TAG = "BaseFragment";

	/**
	 * Pending task of the menu-enable timer; the task sets this back to null when it fires.
	 */
	public TimerTask timerTask;
	/**
	 * Created fresh by each scheduleRefresh and cancelled and dropped by cancelRefresh.
	 */
	public Timer timer;
	/**
	 * Gate read by prepareMenuItem: menu items can be enabled only while this is true, which is
	 * from 500 ms after onResume until onPause.
	 */
	public boolean actionEnabled = false;
	/**
	 * One-shot runnable that onCreate runs and clears; set it before the fragment is created.
	 */
	public Runnable pendingAction;
	/**
	 * Global-layout listener added in onResume and removed by removeLayoutListener, kept so the
	 * same instance can be removed.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

	/**
	 * Created lazily by scheduleDelayedAction; clearHandler empties it on pause, stop and view
	 * destruction.
	 */
	public Handler handler;

	public View getHeaderView() {
		return headerView;
	}

	/**
	 * Custom view now added to the toolbar by setToolbarCustomView, or null; replaced or removed
	 * whenever the title or custom view changes.
	 */
	public View headerView;

	public abstract void onViewReady();
	/**
	 * Shows a default snackbar in the activity's snackbar container.
	 */
	public void showWarning(final String str) {
		MainActivity mainActivity = getMainActivity();
		mainActivity.showSnackbarDefault(IdRes.snackbarContainer, str);
	}

	public LupaApplication getApp() {
		return (LupaApplication) getActivity().getApplication();
	}


	/**
	 * Unlike showWarning, this snackbar stays until it is dismissed.
	 */
	public void showNotice(final String message) {
		final MainActivity mainActivity = getMainActivity();
		mainActivity.showIndefiniteSnackbarAt(IdRes.snackbarContainer, message);
	}

	/**
	 * Picks the toolbar navigation icon and the drawer lock state from the screen manager and
	 * settings. Example: not in splash, menu not locked, isSettingEnabled false and canGoBack
	 * false gives the menu icon and an unlocked drawer; with canGoBack true it gives the back icon
	 * and still unlocks the drawer. In splash, or while locked, there is no icon and the drawer is
	 * locked.
	 */
	public void updateNavigationButton(final View rootView) {
		// A null argument falls back to the fragment's own view; with neither present nothing
		// changes.
		final View actualRoot = rootView != null ? rootView : getView();
		if (actualRoot == null) {
			return;
		}

		// Zero means no navigation icon; it stays zero when navigation is blocked or when neither
		// back nor the menu applies.
		int menuIcon = 0;
		boolean menuAllowed = false;

		MainActivity mainActivity = getMainActivity();
		Toolbar appToolbar = actualRoot.findViewById(IdRes.toolbar);

		boolean isInSplash = mainActivity.getScreenManager().isSplash();
		boolean isMenuLocked = mainActivity.getScreenManager().isMenuLocked();

		final boolean canGoBack = mainActivity.getScreenManager().canGoBack();
		if (isInSplash || isMenuLocked) {
			menuAllowed = false;
		} else {
			// With isSettingEnabled true the drawer is locked, but a back icon can still show when
			// canGoBack is true.
			boolean isMenuShouldLocked = mainActivity.isSettingEnabled();
			menuAllowed = !isMenuShouldLocked;

			if (canGoBack) {
				menuIcon = DrawableRes.iconBack;
			} else if (menuAllowed) {
				menuIcon = DrawableRes.iconMenu;
			}
		}

		String msg = "invalidateNavigationButton: inSplash: " + isInSplash + " canGoBack: " + canGoBack + " isMenuShouldLocked: " + mainActivity.isSettingEnabled() + " hasToolbar: " + (appToolbar != null) + " menuIcon: " + menuIcon + " allowMenu: " + menuAllowed;
		Loggy.debug(LOG_TAG, msg);

		// Any positive resource id sets the icon; otherwise the icon is cleared so a previous
		// screen's icon does not stay on screen.
		if (menuIcon > 0) {
			if (appToolbar != null) {
				appToolbar.setNavigationIcon(menuIcon);
			}
		} else {
			if (appToolbar != null) {
				appToolbar.setNavigationIcon(null);
			}
		}

		// The drawer follows menuAllowed and not the icon, so a screen with a back icon can still
		// open the drawer by swipe when the menu is allowed.
		if (menuAllowed) {
			mainActivity.unlockDrawer();
		} else {
			mainActivity.lockDrawer();
		}
	}

	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}
	/**
	 * Registers newFlow as the fragment's single current flow and disposes a different previous
	 * one. Setting the same flow again changes nothing. Always returns true.
	 */
	public final boolean setFlow(final Flow newFlow) {
		if (flow != null && flow != newFlow) {
			Loggy.debug(LOG_TAG, "setFlow: [" + newFlow + "] will stop previous " + flow);
			// The field is cleared before dispose so that any call back into this fragment during
			// disposal sees no current flow.
			Flow lastFlow = flow;
			flow = null;
			lastFlow.dispose();
		}
		flow = newFlow;

		return true;
	}

	/**
	 * Clears the current flow only if it is f. Returns false when a different flow is registered,
	 * and true when f was current or no flow was registered.
	 */
	public final boolean unsetFlow(final Flow f) {
		if (flow != null) {
			if (flow != f) {
				Loggy.debug(LOG_TAG, "unsetFlow: [" + f + "] cannot unser flow - another flow is in progress " + flow);
				return false;
			}
			flow = null;
		}

		return true;
	}

	/**
	 * The one flow currently registered; read by hasFlow and cleared by setFlow, unsetFlow and
	 * clearFlow.
	 */
	public Flow flow;

	/**
	 * A cancellable unit of screen work that holds one subscription at a time, registers itself as
	 * the fragment's current flow and turns the fragment's UI calls into no-ops once cancelled.
	 * dispose sets cancelled, drops the subscription (which hides the loader) and clears posted
	 * callbacks; that path never reaches onDismiss, because isDisposed is already true when
	 * dispatchCancel checks it. Only dispatchCancel on a live flow, as the callback field does,
	 * runs onDismiss, and at most once because of handled. Construct it on a thread with a Looper,
	 * since the no-argument Handler binds to the current thread's looper.
	 */
	public static class Flow implements Disposable {
		public interface FlowCallback {
			public void execute();
		}

		public String flowName;
		public final BaseFragment fragment;
		public boolean handled;
		public final Handler handler;
		/**
		 * Ready-made callback that cancels this flow when executed, for example through
		 * postCallback.
		 */
		public final FlowCallback callback = new FlowCallback() {
			@Override
			public void execute() {
				dispatchCancel();
			}
		};
		public Disposable disposable;
		public boolean cancelled;

		public Flow(final String name, final BaseFragment fragment) {
			this.flowName = name;
			this.fragment = fragment;
			handler = new Handler();
		}

		/**
		 * Drops the subscription and all posted callbacks, then runs onDismiss once, and only
		 * while the flow is not disposed.
		 */
		public void dispatchCancel() {
			releaseDisposable();
			handler.removeCallbacksAndMessages(null);
			if (!handled) {
				handled = true;
				if (!isDisposed()) {
					onDismiss();
				}
			}
		}

		public String getFlowName() {
			return flowName;
		}

		public void onDismiss() {
			throw null;
		}

		/**
		 * Adapts a plain RxJava Single to the app's Single type and delegates.
		 */
		public <T extends ProtocolResponse<?>> Single<T> runRequest(final boolean showLoader, final ErrorUIType errorUIType, final RequestType requestType, final io.reactivex.rxjava3.core.Single<T> request, final Function<T, ObservableSource<T>> successHandler, final Function<Throwable, ObservableSource<T>> errorHandler) {
			return runRequest(showLoader, errorUIType, requestType, Single.from(request), successHandler, errorHandler);
		}

		/**
		 * Returns null once the flow is cancelled, so callers must check the result before
		 * subscribing; otherwise it hands the request to the fragment's wrapRequest.
		 */
		public <T extends ProtocolResponse<?>> Single<T> runRequest(final boolean showLoader, final ErrorUIType errorUIType, final RequestType requestType, final Single<T> request, final Function<T, ObservableSource<T>> successHandler, final Function<Throwable, ObservableSource<T>> errorHandler) {
			if (cancelled) {
				return null;
			}
			return fragment.wrapRequest(showLoader, errorUIType, requestType, request, successHandler, errorHandler);
		}

		@Override
		public boolean isDisposed() {
			return cancelled;
		}

		/**
		 * Idempotent: the cancelled flag makes later calls return at once. cancelled is set before
		 * dispatchCancel so that disposal skips onDismiss.
		 */
		@Override
		public void dispose() {
			if (cancelled) {
				return;
			}
			cancelled = true;
			releaseDisposable();
			dispatchCancel();
		}

		/**
		 * Only the most recently posted action survives, because earlier pending ones are removed
		 * first. The disposal check is repeated inside run since the flow may be disposed between
		 * post and execution.
		 */
		public void postCallback(final FlowCallback action) {
			if (isDisposed() || action == null) {
				return;
			}
			handler.removeCallbacksAndMessages(null);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (isDisposed()) {
						return;
					}

					action.execute();
				}
			});
		}

		/**
		 * Registers this flow with the fragment, which disposes any other current flow. Fails only
		 * when this flow is already cancelled.
		 */
		public boolean acquire() {
			if (cancelled) {
				return false;
			}
			return fragment.setFlow(this);
		}

		public void setFlowName(String flowName) {
			this.flowName = flowName;
		}

		/**
		 * Replacing a different disposable disposes the old one, after clearing the field so it is
		 * not disposed twice. Unlike releaseDisposable, this does not hide the loader.
		 */
		public void setDisposable(Disposable disposable) {
			if (this.disposable != null && this.disposable != disposable) {
				Disposable lastDisposable = this.disposable;
				this.disposable = null;
				lastDisposable.dispose();
			}
			this.disposable = disposable;
		}

		/**
		 * Subscribes the request, stores the subscription and registers the flow. When the request
		 * finishes, the flow unregisters itself, but only if that subscription is still the
		 * current one and the flow is not disposed. Returns false, and drops the subscription,
		 * when registration fails.
		 */
		public boolean subscribeFlow(final Single<?> request) {
			// A one-element array lets the doFinally action refer to the subscription that
			// subscribe() returns only after the action has been created.
			final Disposable[] wrapperRef = new Disposable[1];
			final Disposable disposable = request.doFinally(new RxAction() {
				@Override
				public void run() throws Exception {
					if (isDisposed()) {
						return;
					}
					// If a newer subscription has replaced this one, the flow stays registered for
					// the newer request.
					if (clearIfCurrent(wrapperRef[0])) {
						release();
					}
				}
			}).subscribe();

			wrapperRef[0] = disposable;
			setDisposable(wrapperRef[0]);
			// Registration comes after subscribing, so a cancelled flow still subscribes briefly
			// before releaseDisposable undoes it.
			if (!acquire()) {
				releaseDisposable();
				return false;
			}

			return true;
		}

		/**
		 * Returns false without showing anything once the flow is disposed; otherwise it returns
		 * the fragment's reportError result.
		 */
		public boolean handleError(final ErrorUIType errorUIType, final RequestType requestType, final ProtocolResponse<?> response, final ProtocolErrorCustomMessage customMessage, final Throwable error) {
			if (isDisposed()) {
				return false;
			}

			return fragment.reportError(errorUIType, requestType, response, customMessage, error);
		}

		public void showError(final Throwable error) {
			if (isDisposed()) {
				return;
			}

			fragment.showErrorAlert(error);
		}

		public void showErrorToast(final Throwable error) {
			if (isDisposed()) {
				return;
			}

			fragment.showErrorToast(error);
		}

		public void showFatalError(final Throwable error) {
			if (isDisposed()) {
				return;
			}

			fragment.showFatalError(error);
		}

		/**
		 * Forwards to the activity's custom dialog unless the flow is cancelled. The return value
		 * tells whether a dialog was requested.
		 */
		public boolean showDialog(CharSequence title, CharSequence subtitle, Drawable icon, int iconTint, CharSequence message, CharSequence details, final ActionCallback positiveListener, final ActionCallback negativeListener, final DismissCallback dismissCallback, boolean withCheckbox) {
			if (cancelled) {
				return false;
			}

			fragment.getMainActivity().showCustomDialog(title, subtitle, icon, iconTint, message, details, positiveListener, negativeListener, dismissCallback, withCheckbox);

			return true;
		}

		public boolean showDialogWithButtons(final CharSequence title, final CharSequence subtitle, final CharSequence message, final CharSequence details, final ActionCallback positiveListener, final ActionCallback negativeListener, final DismissCallback dismissCallback) {
			return showDialog(title, subtitle, null, 0, message, details, positiveListener, negativeListener, dismissCallback, true);
		}


		/**
		 * Every real release also hides the fragment's loader, so finishing or cancelling a flow
		 * removes its overlay. With no subscription it does nothing at all, not even hiding the
		 * loader.
		 */
		public void releaseDisposable() {
			if (disposable == null) {
				return;
			}
			Disposable lastDisposable = disposable;
			disposable = null;
			lastDisposable.dispose();

			fragment.hideLoader2();
		}

		@Override
		public String toString() {
			return getFlowName();
		}

		/**
		 * Unregisters from the fragment, with unsetFlow's rule that a different current flow is
		 * left in place. A cancelled flow returns false without touching the fragment.
		 */
		public boolean release() {
			if (cancelled) {
				return false;
			}
			return fragment.unsetFlow(this);
		}

		/**
		 * Compares by identity; on a match it only forgets the subscription, without disposing it,
		 * because it is called when that subscription has already terminated.
		 */
		public boolean clearIfCurrent(Disposable from) {
			if (disposable == from) {
				disposable = null;
				return true;
			}
			return false;
		}

	}

	/**
	 * Overridden to return a button that the loader disables while shown and re-enables when
	 * hidden; null means there is none.
	 */
	public View getActionButton() {
		return null;
	}

	public void showGenericError() {
		showFatalError(null);
	}

	public Context getAppContext() {
		return getActivity().getApplicationContext();
	}

	public void showDefaultError() {
		showErrorAlert(null);
	}

	/**
	 * Hides any loader state left in the new view before the subclass's onViewReady runs.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onViewCreated - [" + getClass().getSimpleName() + "]");
		}

		hideLoader2();

		onViewReady();
	}

	/**
	 * Returns the activity's result, which the Flow passes back from handleError.
	 */
	public boolean reportError(final ErrorUIType errorUIType, final RequestType requestType,
							   final ProtocolResponse<?> response, final ProtocolErrorCustomMessage customMessage,
							   final Throwable error) {
		return getMainActivity().showGeneralDataError(errorUIType, requestType, response, customMessage, error);
	}

	public void showErrorAlert(final Throwable e) {
		final MainActivity mainActivity = getMainActivity();
		mainActivity.showDataError(e);
	}

	public void showErrorToast(final Throwable error) {
		final MainActivity mainActivity = getMainActivity();
		mainActivity.showErrorNoRequest(error);
	}

	public void showFatalError(final Throwable error) {
		final MainActivity mainActivity = getMainActivity();
		mainActivity.showSendError(error);
	}

	public String getNextButtonText() {
		return getString(StringIds.defaultTitle);
	}

	public ScreenManager getScreenManager() {
		final MainActivity mainActivity = getMainActivity();
		return mainActivity.getScreenManager();
	}

	/**
	 * The pending action is cleared before it runs, so a runnable that calls setPendingAction
	 * again keeps that new one for a later onCreate.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (pendingAction != null) {
			Runnable run = pendingAction;
			pendingAction = null;
			run.run();
		}

		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onCreate - [" + getClass().getSimpleName() + "]");
		}

		// Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Called on every global layout of the root view while resumed, so any activity-wide click
	 * block is lifted after each layout pass.
	 */
	public void updateNavigation() {
		MainActivity act = (MainActivity) getActivity();
		if (act != null) {
			act.setBlockAllClicks(false);
		}
	}

	/**
	 * Wires the layout listener and toolbar, then starts the 500 ms timer that enables menu
	 * actions. None of this happens when the fragment has no view.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onResume - [" + getClass().getSimpleName() + "]");
		}

		final View rootView = getView();
		if (rootView != null) {
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					updateNavigation();
				}
			};
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

			final ViewGroup mainContainer = (ViewGroup) rootView.findViewById(IdRes.mainContainer);

			setupToolbar(mainContainer);

			scheduleRefresh();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onSaveInstanceState - [" + getClass().getSimpleName() + "]");
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Restarts the delay: actionEnabled is false until the task runs 500 ms later, then the menu
	 * is invalidated so items are re-prepared as enabled. Calling it again within that time
	 * cancels the earlier timer, so only the latest call's task runs.
	 */
	public final void scheduleRefresh() {
		cancelRefresh();

		timer = new Timer("BaseFragment");
		timerTask = new TimerTask() {
			@Override
			public void run() {
				timerTask = null;

				actionEnabled = true;
				refreshOptionsMenu();
			}
		};
		timer.schedule(timerTask, 500);
	}

	/**
	 * Disables menu actions at once; Timer.cancel also drops the task if it has not run yet.
	 */
	public final void cancelRefresh() {
		actionEnabled = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public void refreshOptionsMenu() {
		FragmentActivity activity = getActivity();
		activity.invalidateOptionsMenu();
	}

	/**
	 * Makes the fragment's toolbar the activity's action bar and routes its navigation button to
	 * onNavigationButtonClick. The navigation icon is refreshed even when no toolbar is found,
	 * because drawer locking still applies.
	 */
	public void setupToolbar(final View mainContainer) {
		final Toolbar toolbar = (Toolbar) mainContainer.findViewById(IdRes.toolbar);
		if (toolbar != null) {
			final MainActivity activity = getMainActivity();
			activity.setSupportActionBar(toolbar);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNavigationButtonClick();
				}
			});
		}

		updateNavigationButton(mainContainer);
	}

	public ViewGroup getToolbarParent() {
		// Looks up the toolbar id, not the app bar; it fails when the fragment has no view.
		return (ViewGroup) getView().findViewById(IdRes.toolbar);
	}

	public ViewGroup getAppBar() {
		return (ViewGroup) getView().findViewById(IdRes.appBar);
	}

	// Shows or collapses the app bar using the theme's action bar height
	public void setAppBarVisibility(final boolean visible) {
		final View appBar = getAppBar();
		if (appBar == null) {
			Loggy.debug(LOG_TAG, "setAppBarVisibility: no app bar at all");
			return;
		}

		final TypedValue typedValue = new TypedValue();
		int appBarHeight = 0;
		// For example, an action bar size of 56dp on a display with density 2.0 resolves to 112
		// pixels.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			appBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
		}

		// A missing or zero theme value leaves the layout unchanged rather than collapsing it.
		if (appBarHeight <= 0) {
			Loggy.debug(LOG_TAG, "setAppBarVisibility: cannot get app bar height from theme");
			return;
		}

		final ViewGroup.LayoutParams layoutParams = appBar.getLayoutParams();
		layoutParams.height = visible ? appBarHeight : 0;
		appBar.setLayoutParams(layoutParams);
		if (appBar instanceof AppBarLayout) {
			((AppBarLayout) appBar).setExpanded(visible, true);
		}
	}

	/**
	 * Matches the icon chosen in updateNavigationButton: back when the screen manager can go back,
	 * otherwise the drawer toggle. Clicks are ignored while the activity blocks clicks.
	 */
	public void onNavigationButtonClick() {
		MainActivity activity = getMainActivity();
		if (activity.isClickAllowed()) {
			ScreenManager sm = getScreenManager();
			if (sm.canGoBack()) {
				sm.goBack();
			} else {
				activity.toggleDrawer();
			}
		} else {
			Loggy.error(LOG_TAG, "onNavigationButtonClick blocked");
		}
	}

	/**
	 * Posted actions and the current flow are dropped before super.onPause, so no queued work runs
	 * on a paused screen. The view-dependent cleanup also detaches the toolbar from the activity's
	 * action bar so a paused fragment no longer receives its clicks.
	 */
	@Override
	public void onPause() {
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onPause - [" + getClass().getSimpleName() + "]");
		}

		clearHandler();

		clearFlow(null);

		super.onPause();

		View rootView = getView();
		if (rootView != null) {
			cancelRefresh();
			removeLayoutListener();

			final Toolbar toolbar = rootView.findViewById(IdRes.toolbar);
			if (toolbar != null) {
				final MainActivity activity = getMainActivity();
				activity.setSupportActionBar(null);
				toolbar.setNavigationOnClickListener(null);
			}
			getMainActivity().dismissCustomDialog();
		}
	}

	/**
	 * The listener reference is kept if the view is already gone, so it is only cleared once it
	 * has actually been removed.
	 */
	public void removeLayoutListener() {
		if (layoutListener != null) {
			View rootView = getView();
			if (rootView != null) {
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
				layoutListener = null;
			}
		}
	}

	/**
	 * A null argument disposes any current flow; otherwise only the matching flow is disposed. The
	 * field is cleared before dispose so that disposal sees no current flow.
	 */
	public void clearFlow(Disposable from) {
		Disposable flow = this.flow;
		if (flow != null && (from == null || from == flow)) {
			this.flow = null;
			flow.dispose();
		}
	}

	@Override
	public void onStart() {
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onStart - [" + getClass().getSimpleName() + "]");
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onStop - [" + getClass().getSimpleName() + "]");
		}

		// Delayed actions are removed on stop as well as on pause, so they never run while the
		// fragment is stopped.
		clearHandler();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onDestroy - [" + getClass().getSimpleName() + "]");
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (getApp().getSettings().debugFragmentState.resolveEnabled()) {
			Loggy.debug(LOG_TAG, "onDestroyView - [" + getClass().getSimpleName() + "]");
		}
		clearHandler();
		// Dropped with the view so a later view does not try to remove a header from a toolbar it
		// does not contain.
		headerView = null;
		super.onDestroyView();
	}

	public boolean isBannerVisible() {
		View rootView = getView();
		if (rootView != null) {
			final View banner = rootView.findViewById(IdRes.banner);
			if (banner != null && banner.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onBackPressed2() { // for screen manager
		if (isBannerVisible()) {
			setBannerVisible(false);
			onBannerDismiss();
			return true;
		}

		return false;
	}

	/**
	 * Returns null when there are no arguments or no "EVENT_TOKEN" entry.
	 */
	public String getEventToken() {
		Bundle bundle = getArguments();
		String eventToken = null;
		if (bundle != null) {
			eventToken = bundle.getString("EVENT_TOKEN");
		}

		return eventToken;
	}

	/**
	 * Switching to a plain title removes any custom header view added earlier.
	 */
	public void setToolbarTitle(String title) {
		Toolbar toolbar = getView().findViewById(IdRes.toolbar);
		toolbar.setTitle(title);
		if (headerView != null) {
			toolbar.removeView(headerView);
			headerView = null;
		}
	}


	/**
	 * The title is set to an invisible zero-width space rather than the previous text, so no title
	 * text shows beside the custom view. Only one custom view is kept at a time.
	 */
	public void setToolbarCustomView(View toolbarLayout) {
		Toolbar toolbar = getView().findViewById(IdRes.toolbar);
		toolbar.setTitle("\u200B");
		if (headerView != null) {
			toolbar.removeView(headerView);
			headerView = null;
		}
		headerView = toolbarLayout;
		toolbar.addView(toolbarLayout);
	}

	/**
	 * Silently does nothing when the view, the banner or its text view is missing.
	 */
	public void setBannerText(String text) {
		final View rootView = getView();
		if (rootView != null) {
			final View bannerView = rootView.findViewById(IdRes.banner);
			if (bannerView != null) {
				TextView bannerText = bannerView.findViewById(IdRes.bannerText);
				if (bannerText != null) {
					bannerText.setText(text);
				}
			}
		}
	}

	/**
	 * Hiding returns right away and does not call onBannerDismiss; the close button and back press
	 * call it themselves. Showing re-attaches all listeners each time, picks the image back button
	 * or the title text by usesImageHeader, and calls onBannerShown last.
	 */
	public void setBannerVisible(final boolean visible) {
		final View rootView = getView();
		if (rootView != null) {
			final View banner = rootView.findViewById(IdRes.banner);
			if (banner != null) {
				if (!visible) {
					banner.setVisibility(View.GONE);
					return;
				}

				banner.findViewById(IdRes.bannerClose).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setBannerVisible(false);
						onBannerDismiss();
					}
				});

				ImageView actionView = banner.findViewById(IdRes.bannerActionButton);
				actionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBannerAction();
					}
				});

				// The action button is shown only when the subclass reports a banner action.
				if (hasBannerAction()) {
					actionView.setVisibility(View.VISIBLE);
				} else {
					actionView.setVisibility(View.GONE);
				}

				final ImageView backView = banner.findViewById(IdRes.bannerBackButton);
				backView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionClick();
					}
				});

				final TextView titleView = banner.findViewById(IdRes.bannerTitle);
				titleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onActionClick();
					}
				});

				if (usesImageHeader()) {
					backView.setVisibility(View.VISIBLE);
					titleView.setVisibility(View.GONE);
				} else {
					titleView.setText(getHeaderTitle());

					backView.setVisibility(View.GONE);
					titleView.setVisibility(View.VISIBLE);
				}

				banner.setVisibility(View.VISIBLE);

				onBannerShown();
			}
		}
	}

	public void onBannerDismiss() {
		// stub
	}

	public void onBannerShown() {
		// stub
	}

	public void onBannerAction() {
		// stub
	}

	public void onActionClick() {
		// stub
	}

	/**
	 * Resolves the color against the application context, so activity theme overlays are not
	 * applied.
	 */
	public int getColor(int colorRes) {
		return androidx.core.content.ContextCompat.getColor(getAppContext(), colorRes);
	}

	public int getThemeColor(int attrId) {
		return ActivityStarter.resolveThemeColor(getAppContext(), attrId);
	}

	public String getHeaderTitle() {
		return this.getString(StringIds.defaultTitle);
	}


	public boolean usesImageHeader() {
		return false;
	}

	public boolean hasBannerAction() {
		return false;
	}

	/**
	 * Places the screen's layout inside the shared fragment layout's content container, followed
	 * by the banner layout. Both are inflated with the outer container only to get layout params,
	 * since attachToRoot is false. The shared layout must contain contentContainer.
	 */
	public View inflateContentView(final LayoutInflater inflater, final int resId, final ViewGroup container, final Bundle savedInstanceState) {

		final ViewGroup rootView = (ViewGroup) inflater.inflate(LayoutIds.fragmentLayout, container, false);
		final ViewGroup contentContainer = rootView.findViewById(IdRes.contentContainer);

		final View view = inflater.inflate(resId, container, false);
		contentContainer.addView(view);

		final View bannerView = inflater.inflate(LayoutIds.bannerLayout, container, false);
		contentContainer.addView(bannerView);

		return rootView;
	}

	/**
	 * returns localized string with price
	 *
	 * @param price      the price
	 * @param currency   the currency string or symbol
	 * @param showAlways passed on to the price formatter
	 * @return the charsequence with price and currency
	 */
	public CharSequence formatPrice(float price, String currency, boolean showAlways) {
		// The locale combines the app's chosen language with a fixed region code, so formatting
		// follows the app setting rather than the device locale.
		String lang = getApp().getLanguage();
		return TextFormat.formatPrice(new Locale(lang, "IL"), price, currency, showAlways);
	}

	public boolean hasNextButton() {
		return false;
	}
	public boolean canSaveChanges() {
		return false;
	}
	public boolean canEdit() {
		return false;
	}

	public boolean canSelectAll() {
		return false;
	}

	public boolean canDelete() {
		return false;
	}

	public boolean canShowBasket() {
		return false;
	}

	public boolean canPresent() {
		return false;
	}

	public boolean canShowHelp() {
		return false;
	}

	public boolean canAddPage() {
		return false;
	}

	public boolean canAddImage() {
		return false;
	}

	public void onAddPage() {
		// stub
	}

	public void onAddImage() {
		// stub
	}

	public void onSaveChanges() {
		// stub
	}

	public void onEditSelected() {
		// stub
	}

	public void onDeleteSelected() {
		// stub
	}

	public void onHelpSelected() {
		// stub
	}

	public void onSelectAll() {
		// stub
	}

	public void onPresentClick() {
		// stub
	}

	public void onNextClick() {
		// stub
	}

	public void onNextDisabledClick() {

	}

	public void onMenuItemEnabled(final MenuItem menuItem) {
		// stub
	}

	/**
	 * Only takes effect if set before onCreate, which runs and clears it.
	 */
	public void setPendingAction(final Runnable runnable) {
		pendingAction = runnable;
	}

	public void showDialog(CharSequence title, CharSequence subtitle, Drawable icon, int iconTint, CharSequence message, CharSequence details, ActionCallback positiveListener, ActionCallback negativeListener, DismissCallback dismissCallback, boolean withCheckbox) {
		final MainActivity mainActivity = getMainActivity();
		mainActivity.showCustomDialog(title, subtitle, icon, iconTint, message, details, positiveListener, negativeListener, dismissCallback, withCheckbox);
	}

	public void showDialogWithTitle(final CharSequence title, final CharSequence subtitle, final CharSequence message) {
		showDialog(title, subtitle, null, 0, message, null, null, null, null, true);
	}

	public void showDialogWithSubtitle(final CharSequence title, final CharSequence subtitle, final CharSequence message, final CharSequence details, final ActionCallback positiveListener, final ActionCallback negativeListener) {
		showDialog(title, subtitle, null, 0, message, details, positiveListener, negativeListener, null, true);
	}

	public void showDialogWithButton(final CharSequence title, final CharSequence message, final ActionCallback positiveListener) {
		showDialog(title, null, null, 0, message, null, positiveListener, null, null, true);
	}

	public void showDialogWithTitleAndButton(CharSequence title, CharSequence subtitle, CharSequence message, ActionCallback positiveListener) {
		showDialog(title, subtitle, null, 0, message, null, positiveListener, null, null, true);
	}

	public void showDialogWithListener(final CharSequence title, final CharSequence subtitle, final CharSequence message, final CharSequence details, final ActionCallback positiveListener, final ActionCallback negativeListener, final DismissCallback dismissCallback) {
		showDialog(title, subtitle, null, 0, message, details, positiveListener, negativeListener, dismissCallback, true);
	}
	public void showDialogWithTwoButtons(final CharSequence title, final CharSequence subtitle, final CharSequence details, final ActionCallback positiveListener, final ActionCallback negativeListener) {
		showDialog(title, null, null, 0, subtitle, details, positiveListener, negativeListener, null, true);
	}


	/** A message with one button that only closes it, under a title. */
	public void showDialog(CharSequence message, CharSequence buttonText, CharSequence title) {
		showDialog(message, title, null, 0, buttonText, null, null, null, null, true);
	}

	/** A message with a title and one button; onConfirm (may be null) runs when it is tapped. */
	public void showMessageDialog(CharSequence message, CharSequence title, CharSequence buttonText, ActionCallback onConfirm) {
		showDialog(message, title, null, 0, buttonText, null, onConfirm, null, null, true);
	}

	/** A message with positive and negative buttons; onConfirm (may be null) runs on the positive one. */
	public void showConfirmDialog(CharSequence message, CharSequence positiveText, CharSequence negativeText, ActionCallback onConfirm) {
		showDialog(message, null, null, 0, positiveText, negativeText, onConfirm, null, null, true);
	}

	/** As showConfirmDialog, with a callback for the negative button too. */
	public void showConfirm(CharSequence message, CharSequence positiveText, CharSequence negativeText, ActionCallback onConfirm, ActionCallback onDecline) {
		showDialog(message, null, null, 0, positiveText, negativeText, onConfirm, onDecline, null, true);
	}

	public void showSimpleDialog(CharSequence title, CharSequence details) {
		showDialog(title, null, null, 0, details, null, null, null, null, true);
	}

	/**
	 * Removes every callback and message on the fragment's handler, including actions scheduled by
	 * scheduleDelayedAction.
	 */
	private void clearHandler() {
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Returns false without scheduling when the action is null or the fragment is not resumed. A
	 * negative delay is clamped to zero, so -50 posts at once. Scheduled actions are dropped on
	 * pause, stop and view destruction.
	 */
	public boolean scheduleDelayedAction(final Runnable action, final long delay, String logTag) {
		if (action == null) {
			Loggy.debug(LOG_TAG, "scheduleDelayedAction: [ " + logTag + " ] no action");
			return false;
		}

		if (!isResumed()) {
			Loggy.debug(LOG_TAG, "scheduleDelayedAction: [ " + logTag + " ] not resumed");
			return false;
		}

		if (handler == null) {
			Loggy.debug(LOG_TAG, "scheduleDelayedAction: [ " + logTag + " ] creating handler");
			handler = new Handler();
		}

		return handler.postDelayed(action, Math.max(delay, 0));
	}

	/**
	 * Does nothing if no action was ever scheduled, because the handler is created lazily.
	 */
	public void cancelDelayedAction(final Runnable action) {
		if (handler == null) {
			return;
		}
		handler.removeCallbacks(action);
	}

	/**
	 * Shows the loader with the blocking overlay and no message.
	 */
	public void showLoader2() {
		boolean blocking = true;
		showLoadingOverlay(blocking, null);
	}

	/**
	 * The loader container is shown either way; the argument only controls the blocking overlay,
	 * so false gives a visible loader that does not block clicks.
	 */
	public void setLoadingState(boolean visible) {
		showLoadingOverlay(visible, null);
	}

	public boolean hasFlow() {
		return flow != null;
	}

	/**
	 * prepares and checks whether the option menu item should be enabled
	 *
	 * @param item - menu item
	 * @return <tt>true</tt> if menu item is prepared, <tt>false</tt> otherwise
	 */
	public final boolean prepareMenuItem(final MenuItem item) {
		if (!actionEnabled) {
			item.setEnabled(false);
		}
		return actionEnabled;
	}

	/**
	 * The loader container is always made visible; visible only chooses between a VISIBLE and an
	 * INVISIBLE blocking overlay. The settings flag picks the book or the indeterminate progress
	 * view, and the other is hidden. The action button is disabled in both cases, and pending
	 * input is cancelled only for a blocking loader.
	 */
	public void showLoadingOverlay(final boolean visible, final String message) {
		final View rootView = getView();
		if (rootView == null) {
			return;
		}

		final BookProgressView bookProgressView = rootView.findViewById(IdRes.bookLoader);
		final IndeterminateProgressView indeterminateProgressView = rootView.findViewById(IdRes.indeterminateLoader);
		boolean flag = getApp().getSettings().bookProgressEnabled.resolveEnabled();
		if (flag) {
			bookProgressView.setVisibility(View.VISIBLE);
			indeterminateProgressView.setVisibility(View.GONE);

			bookProgressView.show();
		} else {
			indeterminateProgressView.setVisibility(View.VISIBLE);
			bookProgressView.setVisibility(View.GONE);

			indeterminateProgressView.show();
		}



		View view = rootView.findViewById(IdRes.blockingOverlay);
		if (visible) { // blocking
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
		View actionButton = getActionButton();
		if (actionButton != null) {
			actionButton.setEnabled(false);
		}
		view = rootView.findViewById(IdRes.loaderContainer);
		view.setVisibility(View.VISIBLE);

		TextView loadingText = rootView.findViewById(IdRes.loadingText);
		if (message != null) {
			loadingText.setText(message);
			loadingText.setVisibility(View.VISIBLE);
		} else {
			loadingText.setVisibility(View.GONE);
		}
		if (visible) {
			MainActivity activity = getMainActivity();
			activity.cancelPendingInput();
		}
	}

	/**
	 * Stops both progress views and hides the overlay and loader container only when the layout
	 * has a blocking overlay. The action button is re-enabled in all cases once a view exists.
	 */
	public void hideLoader2() {
		final View rootView = getView();
		if (rootView == null) {
			return;
		}

		View view = rootView.findViewById(IdRes.blockingOverlay);
		if (view != null) {
			view.setVisibility(View.INVISIBLE);

			view = rootView.findViewById(IdRes.loaderContainer);
			view.setVisibility(View.INVISIBLE);

			final IndeterminateProgressView indeterminateProgressView = rootView.findViewById(IdRes.indeterminateLoader);
			indeterminateProgressView.stop();

			// also stop book progress view
			BookProgressView bookProgressView = rootView.findViewById(IdRes.bookLoader);
			bookProgressView.hide();
		}

		View actionButton = getActionButton();
		if (actionButton != null) {
			actionButton.setEnabled(true);
		}
	}

	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
		// Every screen inflates the same base menu; onPrepareOptionsMenu then shows only the items
		// the subclass supports.
		inflater.inflate(RawIds.baseMenu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Each call starts a new FlowGoBasket for this fragment.
	 */
	public final void openBasket() {
		new FlowGoBasket(this, null).start();
	}

	/**
	 * Runs on every menu invalidation, including the one from the refresh timer, so visibility,
	 * enabled state, the basket count and the action-view click listeners are all rebuilt each
	 * time. Basket and present use action views, so their clicks are handled here rather than in
	 * onOptionsItemSelected.
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final MenuItem basketItem = menu.findItem(IdRes.menuBasket);
		if (basketItem != null) {
			final boolean basketVisible = canShowBasket();
			basketItem.setVisible(basketVisible);
			if (basketVisible) {
				final View actionView = basketItem.getActionView();
				if (actionView != null) {

					final TextView textView = actionView.findViewById(IdRes.basketCount);
					if (textView != null) {
						final int count = getMainActivity().getTotalCount();

						// Example: a count of 0 hides the badge, a count of 3 shows "3".
						if (count <= 0) {
							textView.setVisibility(View.GONE);
						} else {
							textView.setText(String.valueOf(count));
							textView.setVisibility(View.VISIBLE);
						}
					}

					actionView.setOnClickListener(view -> {
						// Clicks are ignored only while the blocking overlay is up; a non-blocking
						// loader still lets them through.
						if (isBlockingLoaderVisible(true)) {
							Loggy.debug(LOG_TAG, "onPrepareOptionsMenu.basket.click: blocking loader");
						} else {
							openBasket();
						}
					});
				}
			}
		}

		final MenuItem presentItem = menu.findItem(IdRes.menuPresent);
		if (presentItem != null) {
			final boolean presentVisible = canPresent();
			presentItem.setVisible(presentVisible);
			if (presentVisible) {
				final View actionView = presentItem.getActionView();
				if (actionView != null) {

					actionView.setOnClickListener(view -> {
						if (isBlockingLoaderVisible(true)) {
							Loggy.debug(LOG_TAG, "onPrepareOptionsMenu.present.click: blocking loader");
						} else {
							onPresentClick();
						}
					});
				}
			}
		}

		final MenuItem nextItem = menu.findItem(IdRes.menuNext);
		if (nextItem != null) {
			bindNextItem(nextItem);
		}

		final MenuItem editItem = menu.findItem(IdRes.menuEdit);
		if (editItem != null) {
			bindEditItem(editItem);
		}

		final MenuItem selectAllItem = menu.findItem(IdRes.menuSelectAll);
		if (selectAllItem != null) {
			bindSelectAllItem(selectAllItem);
		}

		final MenuItem addImageItem = menu.findItem(IdRes.menuAddImage);
		if (addImageItem != null) {
			bindAddImageItem(addImageItem);
		}

		final MenuItem addPageItem = menu.findItem(IdRes.menuAddPage);
		if (addPageItem != null) {
			bindAddPageItem(addPageItem);
		}

		final MenuItem deleteItem = menu.findItem(IdRes.menuDelete);
		if (deleteItem != null) {
			bindDeleteItem(deleteItem);
		}

		final MenuItem saveItem = menu.findItem(IdRes.menuSave);
		if (saveItem != null) {
			bindSaveItem(saveItem);
		}

		final MenuItem helpItem = menu.findItem(IdRes.menuHelp);
		if (helpItem != null) {
			bindHelpItem(helpItem);
		}
	}

	/**
	 * The click reads the item's enabled state at click time, so a disabled Next item calls
	 * onNextDisabledClick instead of onNextClick. The label's enabled state is copied from the
	 * item after onMenuItemEnabled has had a chance to change it.
	 */
	public final void bindNextItem(MenuItem nextItem) {
		boolean nextVisible = hasNextButton();
		nextItem.setVisible(nextVisible);
		if (nextVisible) {
			final View actionView = nextItem.getActionView();
			if (actionView != null) {
				actionView.setOnClickListener(v -> {
					final MenuItem item = nextItem;
					if (isBlockingLoaderVisible(true)) {
						Loggy.debug(LOG_TAG, "prepareNextButton.click: blocking loader");
					} else {
						if (item.isEnabled()) {
							onNextClick();
						} else {
							onNextDisabledClick();
						}
					}
				});

				TextView actionTextView = (TextView) actionView.findViewById(IdRes.actionLabel);

				final String nextText = getNextButtonText();
                actionTextView.setText(nextText);


                // The base code never enables this item itself; when actions are allowed, the
                // onMenuItemEnabled hook decides, and otherwise the item stays disabled.
                boolean enabled = prepareMenuItem(nextItem);
				if (enabled) {
					onMenuItemEnabled(nextItem);
				}

                actionTextView.setEnabled(nextItem.isEnabled());
			}
		}
	}

	/**
	 * The remaining bind methods share one pattern: enable the item if actions are allowed, then
	 * show it only when the matching can* hook returns true.
	 */
	public final void bindEditItem(MenuItem editItem) {
		enableMenuItem(editItem);
		final boolean canEdit = canEdit();
		editItem.setVisible(canEdit);
	}

	public final void bindSelectAllItem(MenuItem selectAllItem) {
		enableMenuItem(selectAllItem);
		final boolean canSelectAll = canSelectAll();
		selectAllItem.setVisible(canSelectAll);
	}

	public final void bindAddImageItem(MenuItem addImageItem) {
        enableMenuItem(addImageItem);
		final boolean canAddImage = canAddImage();
		addImageItem.setVisible(canAddImage);
	}

	public final void bindAddPageItem(MenuItem addPageItem) {
		enableMenuItem(addPageItem);
		final boolean canAddPage = canAddPage();
		addPageItem.setVisible(canAddPage);
	}

	public final void bindDeleteItem(MenuItem deleteItem) {
		enableMenuItem(deleteItem);
		final boolean canDelete = canDelete();
		deleteItem.setVisible(canDelete);
	}

	public final void bindSaveItem(MenuItem saveItem) {
		enableMenuItem(saveItem);
		final boolean canSave = canSaveChanges();
		saveItem.setVisible(canSave);
	}

	public final void bindHelpItem(MenuItem helpItem) {
		enableMenuItem(helpItem);
		final boolean canHelp = canShowHelp();
		helpItem.setVisible(canHelp);
	}

	/**
	 * Enables the item when actions are allowed; prepareMenuItem has already disabled it when they
	 * are not.
	 */
	public final void enableMenuItem(MenuItem menuItem) {
		final boolean enabled = prepareMenuItem(menuItem);
		if (enabled) {
			menuItem.setEnabled(true);
		}

	}

	/**
	 * Every item handled here returns true even when the blocking loader ignores the click, so the
	 * selection is consumed and never reaches super. Ids not listed fall through to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		if (item.getItemId() == IdRes.menuEdit) {
			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.edit: blocking loader");
			} else {
				onEditSelected();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuSelectAll) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.selectAll: blocking loader");
			} else {
				onSelectAll();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuAddImage) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.addImage: blocking loader");
			} else {
				onAddImage();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuAddPage) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.addPage: blocking loader");
			} else {
				onAddPage();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuDelete) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.delete: blocking loader");
			} else {
				onDeleteSelected();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuSave) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.saveChanges: blocking loader");
			} else {
				onSaveChanges();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuHelp) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.help: blocking loader");
			} else {
				onHelpSelected();
			}
			return true;
		}

		if (item.getItemId() == IdRes.menuPresent) {

			if (isBlockingLoaderVisible(true)) {
				Loggy.debug(LOG_TAG, "onOptionsItemSelected.present click: blocking loader");
			} else {
				onPresentClick();
			}
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * Counts any visible loader container, whether or not it blocks.
	 */
	public boolean isLoaderVisible() {
		return isBlockingLoaderVisible(false);
	}

	/**
	 * Requires a view with a visible loader container. When the argument is true, the blocking
	 * overlay must be visible too; that is the check used before menu and toolbar clicks.
	 */
	public boolean isBlockingLoaderVisible(boolean nonBlocking) {
		final View rootView = getView();
		if (rootView == null) {
			return false;
		}

		final View loader = rootView.findViewById(IdRes.loaderContainer);
		if (loader == null) {
			return false;
		}

		if (loader.getVisibility() != View.VISIBLE) {
			return false;
		}

		if (nonBlocking) {
			final View blockingOverlay = rootView.findViewById(IdRes.blockingOverlay);
			if (blockingOverlay == null) {
				return false;
			}

			if (blockingOverlay.getVisibility() != View.VISIBLE) {
				return false;
			}
		}

		return true;

	}

	/**
	 * The protocol's requests (RxJava Singles) enter the app's request chain here.
	 */
	public <T extends ProtocolResponse> Single<T> wrapRequest(final boolean showLoader, final ErrorUIType errorUIType, final RequestType requestType, final io.reactivex.rxjava3.core.Single<T> protocolRequest, final Function<T, ObservableSource<T>> successHandler, final Function<Throwable, ObservableSource<T>> errorHandler) {
		return wrapRequest(showLoader, errorUIType, requestType, Single.from(protocolRequest), successHandler, errorHandler);
	}

	/**
	 * The loader is shown at once, before anything subscribes, and each path hides it again.
	 * Failures of the request are recorded in a memo list in settings with the current time and
	 * then sent to errorHandler; without one, reportError is called and the chain hands back
	 * Single.never(). A response whose isSuccess() is false goes to successHandler when given,
	 * else to reportError with requestType and the response. Successful responses pass through
	 * unchanged.
	 */
	public <T extends ProtocolResponse> Single<T> wrapRequest(final boolean showLoader, final ErrorUIType errorUIType, final RequestType requestType, final Single<T> protocolRequest, final Function<T, ObservableSource<T>> successHandler, final Function<Throwable, ObservableSource<T>> errorHandler) {
		if (showLoader) {
			showLoader2();
		}


		// onErrorResumeNext sits before flatMap, so it only sees failures of the request itself,
		// not exceptions thrown by the handlers further down.
		return protocolRequest.subscribeOn(Schedulers.io()).onErrorResumeNext(error -> {

				if (showLoader) {
					hideLoader2();
				}

				String errMemo = error.getLocalizedMessage();
				// Read-modify-write of the stored list: the memo is added to the list read from
				// settings and the whole list is written back.
				final LupaGroupaProtocol.MemoList memoBox = getApp().getSettings().apiShortExceptionInfoList.read();
				memoBox.addMemo(new LupaGroupaProtocol.Memo(new Date(), errMemo));
				getApp().getSettings().apiShortExceptionInfoList.write(memoBox);

				if (errorHandler != null) {
					return errorHandler.apply(error);
				} else {
					// The error path passes no request type to reportError, unlike the
					// unsuccessful-response path below.
					reportError(errorUIType, null, null, null, error);
					return Single.never();
				}

		}).flatMap(response -> {

			if (showLoader) {
				hideLoader2();
			}

            if (response.isSuccess()) {
                return Single.just(response);
            } else {
                if (successHandler != null) {
                    return successHandler.apply(response);
                } else {
                    reportError(errorUIType, requestType, response, null, null);
                    return Single.never();
                }
            }


		});
	}

	// LoginFragment overrides it (false while logging in): whether back navigation may leave the screen
	public boolean isBackNavigationEnabled() {
		return true;
	}

	// LoginFragment (Facebook login's net:: error): shows the network error alert
	public void handleNetworkError() {
		// Builds a network error with a null argument and shows it through the regular data error
		// alert.
		showErrorAlert(new il.co.eltevik.protocol.groupa.LupaGroupaProtocol.NetworkError(null));
	}
}
