package il.co.eltevik.lupagroupa;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * A yes/no question. The answer goes through ScreenManager.handleRequestResult/Cancel to the
 * target fragment (a Listener) under the target request code; code 0 is the exit question.
 */
public class RequestDialog extends BaseDialogFragment {
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_YES = "ARG_YES";
    private static final String ARG_NO = "ARG_NO";

    public interface Listener {
        void onRequestConfirmed(int requestCode);
        void onRequestCancelled(int requestCode);
    }

    public void init(String title, String message, String yesText, String noText) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_YES, yesText);
        args.putString(ARG_NO, noText);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(args.getString(ARG_YES), (d, w) -> getScreenManager().handleRequestResult(this));
        if (args.getString(ARG_NO) != null) {
            builder.setNegativeButton(args.getString(ARG_NO), (d, w) -> getScreenManager().handleRequestCancel(this));
        }
        return builder.create();
    }
}
