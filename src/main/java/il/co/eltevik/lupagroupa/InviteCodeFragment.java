package il.co.eltevik.lupagroupa;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Joins an album by the invite code a friend sent; the code is the app invite token.
 */
public class InviteCodeFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText code = new EditText(inflater.getContext());
        code.setHint(R.string.invite_code_hint);
        Button join = new Button(inflater.getContext());
        join.setText(StringIds2.buttonOk);
        join.setOnClickListener(v -> {
            String token = code.getText().toString().trim();
            if (!TextUtils.isEmpty(token)) {
                getScreenManager().openAppInvite(token);
            }
        });
        layout.addView(code);
        layout.addView(join);
        // In the screens' frame, whose toolbar BaseFragment sets up.
        ViewGroup root = (ViewGroup) inflater.inflate(LayoutIds.fragmentLayout, container, false);
        ((ViewGroup) root.findViewById(IdRes.contentContainer)).addView(layout);
        return root;
    }

    @Override
    public void onViewReady() {
        setToolbarTitle(getString(StringIds.friend_request_title));
    }
}
