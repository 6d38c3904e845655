/*
 * Inflates a step layout and, once its view exists, sets a top and a bottom label from description
 * strings passed through the host activity's bold markup helper.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;

public class SecondStepFragment extends Fragment {

    /**
     * The cast throws ClassCastException under any other host activity and yields null when the
     * fragment is detached.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_second_step, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the same two string resources as the third step, so editing them changes both
        // screens.
        final MainActivity activity = getMainActivity();
        ((TextView) view.findViewById(R.id.second_step_text_top)).setText(activity.applyBoldMarkup(getString(R.string.step_description_top)));
        ((TextView) view.findViewById(R.id.second_step_text_bottom)).setText(activity.applyBoldMarkup(getString(R.string.step_description_bottom)));
    }
}
