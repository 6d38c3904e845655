/*
 * Shows a list of languages built from two parallel string arrays and marks the one that matches
 * the activity's current language code. populateOptions runs in onViewCreated, uses the alternate
 * arrays when the extraLangs setting is on, and adds one inflated row per text. Tapping a row
 * stores its value as the selected locale, sets the app to foreground and asks the screen manager
 * to refresh.
 */
package il.co.eltevik.lupagroupa;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChoiceListFragment extends BaseFragment {
	//
	// BaseFragment

	@Override
	public void onViewReady() {
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateContentView(inflater, StyleIds.fragmentChoiceList, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		populateOptions();
	}

	/**
	 * Inflates with attachToRoot false, then adds the row explicitly and returns it. The click
	 * handler captures the row's value.
	 */
	public final View addOptionView(LinearLayout parentLayout, final String text, final String value, boolean isChecked) {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(StyleIds.itemChoice, parentLayout, false);
		TextView textView = view.findViewById(IdRes.choiceText);
		textView.setText(text);
		View checkView = view.findViewById(IdRes.choiceCheck);
		// INVISIBLE rather than GONE keeps the check's space, so checked and unchecked rows line
		// up.
		checkView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LupaApplication application = getApp();
				application.getSettings().setSelectedLocale(value);
				application.setForeground(true);

				getScreenManager().refresh(true);
			}
		});

		parentLayout.addView(view);

		return view;
	}

	public void populateOptions() {
		LinearLayout parentLayout = getView().findViewById(IdRes.choiceList);
		// Cleared first, so calling this again replaces the rows instead of appending duplicates.
		parentLayout.removeAllViews();

		Resources resources = getResources();

		boolean isAlternate = getApp().getSettings().extraLangs.getValue();
		int textArrayId = isAlternate ? AttrIds.alternateChoiceTexts : AttrIds.choiceTexts;
		String[] texts = resources.getStringArray(textArrayId);
		int valueArrayId = isAlternate ? AttrIds.alternateChoiceValues : AttrIds.choiceValues;
		String[] values = resources.getStringArray(valueArrayId);
		String selectedValue = getMainActivity().getLanguageCode();

		// The loop follows texts, so values must be at least as long. Index i in both arrays
		// describes the same option.
		for (int i = 0; i < texts.length; i++) {
			String value = values[i];

			// Uses an exact, case-sensitive string match; a code written differently from the
			// array value marks no row.
			addOptionView(parentLayout, texts[i], value, selectedValue.equals(value));
		}

		parentLayout.invalidate();
	}
}
