/*
 * Inflates a step layout, then in onViewCreated fills a photo-count label from a plural resource
 * and a description run through the host activity's bold markup helper.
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

public class FirstStepFragment extends Fragment {


    /**
     * Casts the host, so attaching this fragment to any other activity throws ClassCastException.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.fragment_first_step, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The value 7 both selects the plural form and fills its number placeholder.
        int numPhotos = 7;
        ((TextView) view.findViewById(R.id.photo_count_text)).setText(getResources().getQuantityString(R.plurals.photo_count, numPhotos, numPhotos));
        final MainActivity activity = getMainActivity();
        ((TextView) view.findViewById(R.id.first_step_text)).setText(activity.applyBoldMarkup(getString(R.string.first_step_description)));
    }
}
