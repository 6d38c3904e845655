package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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

    @Override
    public int getLayoutId() {
        return StyleIds.requestDialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = requireArguments();
        TextView title = view.findViewById(LupaGroupResourceIds.requestTitle);
        title.setText(args.getString(ARG_TITLE));
        title.setVisibility(args.getString(ARG_TITLE) != null ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(LupaGroupResourceIds.requestMessage)).setText(args.getString(ARG_MESSAGE));
        setupButton(LupaGroupResourceIds.requestYes, args.getString(ARG_YES), v -> getScreenManager().handleRequestResult(this));
        if (args.getString(ARG_NO) != null) {
            setupButton(LupaGroupResourceIds.requestNo, args.getString(ARG_NO), v -> getScreenManager().handleRequestCancel(this));
        }
    }
}
