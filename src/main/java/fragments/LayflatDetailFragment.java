/*
 * Shows one of two page layouts, chosen by a boolean stored in the fragment arguments, and fills
 * the shown one with a bold-styled description and labels for pages 8 to 15. setLayflat stores the
 * flag, and onViewCreated reads it, hides the other container and binds text only inside the
 * visible one.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;

public class LayflatDetailFragment extends Fragment {

    /**
     * Casts the host, so this fragment throws ClassCastException under any other host activity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Replaces any existing arguments, so call it before the view is created, since onViewCreated
     * reads the flag from them without a null check.
     */
    public void setLayflat(boolean isLayflat) {
        Bundle args = new Bundle();
        args.putBoolean("ARG_IS_LAYFLAT", isLayflat);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_layflat_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A bundle without the key reads as false, which picks the regular pages.
        final boolean isLayflat = getArguments().getBoolean("ARG_IS_LAYFLAT");
        final View layflat = view.findViewById(R.id.layflat_detail_pages);
        final View textBased = view.findViewById(R.id.regular_detail_pages);
        View toBind = view.findViewById(R.id.regular_detail_pages);
        // Exactly one container stays visible. Both must hold the same child ids, because the text
        // lookups below go through toBind. For example, false hides layflat_detail_pages and
        // writes the description and page labels into regular_detail_pages.
        if (isLayflat) {
            layflat.setVisibility(View.VISIBLE);
            textBased.setVisibility(View.GONE);
            toBind = layflat;
        } else {
            layflat.setVisibility(View.GONE);
            textBased.setVisibility(View.VISIBLE);
            toBind = textBased;

        }
        ((TextView) toBind.findViewById(R.id.detail_text)).setText(this.getMainActivity().applyBoldMarkup(getString(R.string.layflat_detail_description)));

        ((TextView) toBind.findViewById(R.id.page_number_8)).setText(getString(R.string.page_number_format, String.valueOf(8)));
        ((TextView) toBind.findViewById(R.id.page_number_9)).setText(getString(R.string.page_number_format, String.valueOf(9)));
        ((TextView) toBind.findViewById(R.id.page_number_10)).setText(getString(R.string.page_number_format, String.valueOf(10)));
        ((TextView) toBind.findViewById(R.id.page_number_11)).setText(getString(R.string.page_number_format, String.valueOf(11)));
        ((TextView) toBind.findViewById(R.id.page_number_12)).setText(getString(R.string.page_number_format, String.valueOf(12)));
        ((TextView) toBind.findViewById(R.id.page_number_13)).setText(getString(R.string.page_number_format, String.valueOf(13)));
        ((TextView) toBind.findViewById(R.id.page_number_14)).setText(getString(R.string.page_number_format, String.valueOf(14)));
        ((TextView) toBind.findViewById(R.id.page_number_15)).setText(getString(R.string.page_number_format, String.valueOf(15)));
    }
}
