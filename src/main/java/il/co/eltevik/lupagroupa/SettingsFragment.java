package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The menu's settings: the app language and the system notification settings.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateContentView(inflater, R.layout.fragment_settings, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView language = view.findViewById(R.id.settingsLanguage);
        Locale locale = getMainActivity().getLocale();
        language.setText(getString(R.string.settings_language, locale.getDisplayLanguage(locale)));
        language.setOnClickListener(v -> getScreenManager().showLanguageSelection());
        view.findViewById(R.id.settingsNotifications).setOnClickListener(v -> getMainActivity().openAppSettings());
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds2.menuSettings));
    }
}
