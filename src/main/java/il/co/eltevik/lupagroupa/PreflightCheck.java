package il.co.eltevik.lupagroupa;

import android.app.Activity;

import io.reactivex.rxjava3.core.Single;

/**
 * Default pre-flight check: reports a result with no flags set and never asks for a prompt.
 */
public class PreflightCheck {

    /**
     * Outcome of the pre-flight check
     */
    public static class PreflightResult {
        public boolean allowed;

        public boolean required;

        public String message;

        public PreflightResult(boolean allowed, boolean required, String message) {
            this.allowed = allowed;
            this.required = required;
            this.message = message;
        }
    }

    /**
     * The activity is ignored. Callers must handle allowed = false together with a null message.
     */
    public Single<PreflightResult> getInitialState(Activity activity) {
        return Single.just(new PreflightResult(false, false, null));
    }

    public void prepareActivity(final Activity activity) {
    }

    /**
     * Always false, so no prompt is ever shown here.
     */
    public boolean shouldShowPrompt() {
        return false;
    }
}
