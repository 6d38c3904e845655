/*
 * Feedback channels, each tagged with a string code; lookups match a string against those codes
 * and can fall back to a caller-given default.
 */
package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Optional;

public enum FeedbackKind {
    WHATSAPP("whatsapp"),
    ZENDESK("zendesk");

    public final String code;

    FeedbackKind(String code) {
        this.code = code;
    }

    public static FeedbackKind[] allValues() {
        return new FeedbackKind[]{WHATSAPP, ZENDESK};
    }

    public static FeedbackKind fromCodeOrDefault(String value, FeedbackKind defValue) {
        return findByCode(value).orElse(defValue);
    }

    public static Optional<FeedbackKind> findByCode(String value) {
        // TextUtils.equals accepts null, so a null value matches no kind and yields empty.
        return Arrays.stream(values()).filter(kind -> TextUtils.equals(value, kind.code)).findFirst();
    }

}
