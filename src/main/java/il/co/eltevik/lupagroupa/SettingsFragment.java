package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * The menu's settings: the app language and the system notification settings.
 */
public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setId(IdRes.mainContainer);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView language = new TextView(inflater.getContext());
        language.setText(Locale.getDefault().getDisplayLanguage(Locale.getDefault()));
        language.setOnClickListener(v -> getScreenManager().showLanguageSelection());
        TextView notifications = new TextView(inflater.getContext());
        notifications.setText(StringIds2.notificationTitle);
        notifications.setOnClickListener(v -> getMainActivity().openAppSettings());
        layout.addView(language);
        layout.addView(notifications);
        return layout;
    }

    @Override
    public void onViewReady() {
    }
}
