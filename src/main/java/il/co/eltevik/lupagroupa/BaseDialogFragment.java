/*
 * Base for dialog fragments that place a subclass layout inside a shared frame: onCreateView
 * inflates StyleIds.dialogBase and then getLayoutId() into its dialogContainer. onCreate picks a
 * frameless translucent style, and onCreateDialog copies the activity's fullscreen flag onto the
 * dialog window. onViewCreated plays an entry animation on the container and registers a
 * global-layout listener that calls closeOnLayout; onDestroyView removes it. Buttons wired through
 * setupButton play an exit animation before their action runs, and every lifecycle override logs
 * when debugFragmentState is enabled.
 */
package il.co.eltevik.lupagroupa;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Kept so the listener can be removed again; null when none is registered.
     */
    public ViewTreeObserver.OnGlobalLayoutListener viewTreeListener;

    /**
     * The animation listener is detached before clearing, so the button action that setupButton
     * attaches cannot run from a cleared animation. Needs the view to exist.
     */
    public final void clearContentAnimation() {
        View v = getView().findViewById(LupaGroupResourceIds.dialogContainer);
        Animation a = v.getAnimation();
        if (a != null) {
            a.setAnimationListener(null);
            v.clearAnimation();
        }
    }

    /**
     * Casts the host activity's application; any other application type causes a
     * ClassCastException.
     */
    public LupaApplication getLupaApplication() {
        return (LupaApplication) getActivity().getApplication();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public ScreenManager getScreenManager() {
        return getMainActivity().getScreenManager();
    }

    /**
     * Layout resource that onCreateView inflates into the dialogContainer of the shared frame.
     */
    public abstract int getLayoutId();

    /**
     * Runs on every global layout pass, not just once, and re-enables clicks on the host
     * MainActivity.
     */
    public void closeOnLayout() {
        MainActivity activity = (MainActivity) getActivity();
        activity.setBlockAllClicks(false);
    }

    /**
     * The field is cleared only when the root view is available; if getView() is null, the
     * listener reference stays set.
     */
    public void removeLayoutListener() {
        if (viewTreeListener != null) {
            View root = getView();
            if (root != null) {
                ViewTreeObserver observer = root.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(viewTreeListener);
                viewTreeListener = null;
            }
        }
    }

    /**
     * A null text keeps the button's current label. Each click loads a new exit animation, and the
     * listener runs only at onAnimationEnd, so an animation cleared in onPause can drop the
     * action.
     */
    public void setupButton(int id, String text, View.OnClickListener listener) {
        Button button = (Button)getView().findViewById(id);
        button.setVisibility(View.VISIBLE);
        if (text != null) {
            button.setText(text);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), ThemeAttrIds.themeAttrSixth);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        listener.onClick(view);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                View content = getView().findViewById(LupaGroupResourceIds.dialogContainer);
                content.startAnimation(animation);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onCreate - [" + getClass().getSimpleName() + "]");
        }
        // setStyle must run in onCreate, before onCreateDialog builds the dialog, for the style to
        // apply.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onCreateDialog - [" + getClass().getSimpleName() + "]");
        }
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Masks the activity window flags so only the fullscreen bit is compared.
        boolean isFullscreen = ((params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (isFullscreen) {
			Window dialogWindow = dialog.getWindow();
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onCreateView - [" + getClass().getSimpleName() + "]");
        }
        View root = inflater.inflate(StyleIds.dialogBase, container, false);
        ViewGroup content = (ViewGroup)root.findViewById(LupaGroupResourceIds.dialogContainer);
        // The third argument, true, attaches the subclass layout directly to the container, so the
        // inflated root is not returned separately.
        inflater.inflate(getLayoutId(), content, true);
        return root;
    }

    @Override
    public void onDestroyView() {
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onDestroyView - [" + getClass().getSimpleName() + "]");
        }
        // Removed before super.onDestroyView, while getView() still returns the root that holds
        // the observer.
        removeLayoutListener();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onPause - [" + getClass().getSimpleName() + "]");
        }
        // Stops any running exit animation before the fragment pauses.
        clearContentAnimation();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onResume - [" + getClass().getSimpleName() + "]");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onSaveInstanceState - [" + getClass().getSimpleName() + "]");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onStart - [" + getClass().getSimpleName() + "]");
        }
    }

    @Override
    public void onStop() {
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onStop - [" + getClass().getSimpleName() + "]");
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getLupaApplication().getSettings().debugFragmentState.resolveEnabled()) {
            Loggy.debug("DialogBaseFragment", "onViewCreated - [" + getClass().getSimpleName() + "]");
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), ThemeAttrIds.themeAttrFifth);
        View content = view.findViewById(LupaGroupResourceIds.dialogContainer);
        content.startAnimation(animation);
        // Stored in the field so removeLayoutListener can detach this exact instance later.
        viewTreeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                closeOnLayout();
            }
        };
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(viewTreeListener);
    }

}
