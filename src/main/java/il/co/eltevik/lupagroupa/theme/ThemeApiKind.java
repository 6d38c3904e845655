/*
 * Enumerates the theme catalog API versions, each with a display title, a lookup code and a
 * protocol code. findByCode matches the lookup code exactly, and fromCodeOrDefault falls back to
 * the given kind.
 */
package il.co.eltevik.lupagroupa.theme;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Optional;

public enum ThemeApiKind {
    V3("V3", "v3", "v3"),
    V5("V5", "v5", "v5");

    public final String title, code;
    public final String protocolCode;

    ThemeApiKind(String title, String code, String protocolCode) {
        this.title = title;
        this.code = code;
        this.protocolCode = protocolCode;
    }

    public static ThemeApiKind[] all() {
        // Builds a new array on each call, so callers may change it freely.
        return new ThemeApiKind[] { V3, V5 };
    }

    public static ThemeApiKind fromCodeOrDefault(String code, ThemeApiKind defaultKind) {
        return findByCode(code).orElse(defaultKind);
    }

    public static Optional<ThemeApiKind> findByCode(String code) {
        // A null or unmatched code finds nothing, because TextUtils.equals(null, "v3") is false.
        return Arrays.stream(values())
                .filter(kind -> TextUtils.equals(code, kind.code))
                .findFirst();
    }
}
