package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Picks the app language; the activity is recreated in it (LupaApplication.wrapContext).
 */
public class LanguageSelectionFragment extends BaseFragment {
    private static final String[] LANGUAGES = { "he", "en" };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String code : LANGUAGES) {
            TextView item = new TextView(inflater.getContext());
            Locale locale = new Locale(code);
            item.setText(locale.getDisplayLanguage(locale));
            item.setOnClickListener(v -> {
                getApp().getSettings().setSelectedLocale(code);
                getMainActivity().recreate();
            });
            layout.addView(item);
        }
        return layout;
    }

    @Override
    public void onViewReady() {
    }
}
