/*
 * Defines the two profile flow variants, each with a title, a code and a protocol code, and maps a
 * code string back to its variant.
 */
package il.co.eltevik.lupagroupa.account;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Optional;

public enum ProfileFlowKind {
    V1("V1 Flow", "v1", "v1"),
    V2("V2 Flow", "v2", "v2");

    public final String title;
    public final String code;
    public final String protocolCode;

    ProfileFlowKind(String title, String code, String protocolCode) {
        this.title = title;
        this.code = code;
        this.protocolCode = protocolCode;
    }

    public static ProfileFlowKind[] all() {
        return new ProfileFlowKind[] { V1, V2 };
    }

    public static ProfileFlowKind findByCodeOr(String code, ProfileFlowKind theDefault) {
        return findByCode(code).orElse(theDefault);
    }

    /**
     * TextUtils.equals tolerates null, so a null or unknown code gives an empty Optional rather
     * than throwing.
     */
    public static Optional<ProfileFlowKind> findByCode(String code) {
        return Arrays.stream(values()).filter(v -> TextUtils.equals(code, v.code)).findFirst();
    }
}
