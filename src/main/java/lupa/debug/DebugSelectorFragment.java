/*
 * A debug menu screen with a pending switch for the sale-settings override, a link to the sale
 * settings screen and a crash-reporting test button. The switch value lives in
 * saleSettingsEnabled, which onCreate restores from the bundle or reads from settings, and which
 * the toggle image flips. It reaches settings only through onNextClick, and hasNextButton offers
 * that button only while the value differs from the stored one.
 */
package lupa.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.button.MaterialButton;

import il.co.eltevik.lupagroupa.BaseFragment;
import il.co.eltevik.lupagroupa.DrawableIds;
import il.co.eltevik.lupagroupa.StringIds2;
import il.co.eltevik.lupagroupa.StyleIds;
import il.co.eltevik.lupagroupa.ViewIds;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DebugSelectorFragment extends BaseFragment {

	/**
	 * Holds the pending value, which may differ from settings until it is saved.
	 */
	public boolean saleSettingsEnabled;

	@Override
	public void onViewReady() {
		setToolbarTitle("Debug selector");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		if (savedInstanceState != null) {
			saleSettingsEnabled = savedInstanceState.getBoolean("SAVE_SALE_SETTINGS_ENABLED");
		}
		else {
			saleSettingsEnabled = getApp().getSettings().isDebugSaleSettingsEnabled();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflateContentView(inflater, StyleIds.debugSelector, container, savedInstanceState);
	}


	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public String getNextButtonText() {
		return getString(StringIds2.nextButtonText);
	}

	@Override
	public boolean hasNextButton() {
		// True only while the pending toggle differs from the saved setting, so flipping it twice
		// hides the next button again.
		return getApp().getSettings().isDebugSaleSettingsEnabled() != saleSettingsEnabled;
	}

	@Override
	public void onNextClick() {
		getApp().getSettings().setDebugSaleSettingsEnabled(saleSettingsEnabled);
		getScreenManager().onDebugSelectorSaved();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("SAVE_SALE_SETTINGS_ENABLED", saleSettingsEnabled);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageView saleSettingsToggle = (ImageView) view.findViewById(ViewIds.saleSettingsToggle);
		saleSettingsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the pending value, redraws the icon and refreshes the menu so
				// hasNextButton is checked again.
				saleSettingsEnabled = !saleSettingsEnabled;

				updateToggleIcon();

				refreshOptionsMenu();
			}
		});


		MaterialButton saleSettingsButton = (MaterialButton) view.findViewById(ViewIds.saleSettingsButton);
		saleSettingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getScreenManager().openDebugSaleSettings();
			}
		});

		// deliberately crashes the app to test crash reporting
		view.findViewById(ViewIds.crashTestButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turns on collection and adds log lines, including the stored user email, before
				// the uncaught exception ends the process, so the crash report carries them.
				FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
				crash.setCrashlyticsCollectionEnabled(true);
				crash.log("Test Log for FirebaseCrashlytics");
				crash.log("email: " + getApp().getSettings().getUserEmail());
				throw new RuntimeException("Test Acme Crash");
			}
		});



		// Sets the icon to match the initial value.
		updateToggleIcon();
	}

	/**
	 * Picks the on or off drawable from saleSettingsEnabled, and does nothing when the fragment
	 * has no view.
	 */
	public final void updateToggleIcon() {
		View view = getView();
		if (view != null) {
			ImageView toggle = (ImageView) view.findViewById(ViewIds.saleSettingsToggle);
			if (saleSettingsEnabled) {
				toggle.setImageResource(DrawableIds.toggleOn);
			}
			else {
				toggle.setImageResource(DrawableIds.toggleOff);
			}
		}
	}
}
