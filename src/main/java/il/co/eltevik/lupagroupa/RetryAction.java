/*
 * Dialog callback whose confirmation makes the owning FlipActivity's screen manager go back one
 * screen.
 */
package il.co.eltevik.lupagroupa;

public class RetryAction implements ActionCallback {
    public final FlipActivity activity;

    public RetryAction(FlipActivity act) {
        activity = act;
    }

    @Override
    public void onConfirm() {
        activity.getScreenManager().goBack();
    }
}
