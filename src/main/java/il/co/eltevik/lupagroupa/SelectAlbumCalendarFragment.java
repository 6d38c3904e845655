package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The start screen when calendars are on: the user picks an album or a calendar, and the start
 * flow goes on from there (ScreenManager.showStartFlow).
 */
public class SelectAlbumCalendarFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button album = new Button(inflater.getContext());
        album.setText(StringIds2.menuProjects);
        album.setOnClickListener(v -> getScreenManager().showStartFlow(false));
        Button calendar = new Button(inflater.getContext());
        calendar.setText(StringIds2.menuCalendar);
        calendar.setOnClickListener(v -> getScreenManager().showStartFlow(true));
        layout.addView(album);
        layout.addView(calendar);
        return layout;
    }

    @Override
    public void onViewReady() {
    }
}
