package il.co.eltevik.lupagroupa;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Optional;

public enum Feedback$Kind {
    WHATSAPP("whatsapp"),
    ZENDESK("zendesk");

    public final String code;

    Feedback$Kind(String code) {
        this.code = code;
    }

    public static Feedback$Kind[] allValues() {
        return new Feedback$Kind[]{WHATSAPP, ZENDESK};
    }

    /**
     * Returns defValue for a null or unknown code, so the result is null if defValue is null.
     */
    public static Feedback$Kind fromCodeOrDefault(String value, Feedback$Kind defValue) {
        return findByCode(value).orElse(defValue);
    }

    public static Optional<Feedback$Kind> findByCode(String value) {
        // Exact, case-sensitive match. A null value matches no kind and gives an empty Optional.
        return Arrays.stream(values()).filter(kind -> TextUtils.equals(value, kind.code)).findFirst();
    }

}
