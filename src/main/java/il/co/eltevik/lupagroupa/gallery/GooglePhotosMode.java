/*
 * Three photo-source modes, each with a code, a protocol code and a display title, plus lookups
 * that map a string back to a constant. Each lookup scans values() in declaration order with
 * TextUtils.equals, so the match is exact and case-sensitive, and a null or unknown input yields
 * an empty Optional. fromCodeOrDefault then returns the given default instead.
 */
package il.co.eltevik.lupagroupa.gallery;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Optional;

public enum GooglePhotosMode {
    DISABLED("disabled", "disabled", "Disabled"),
    LEGACY("legacy", "legacy", "Legacy"),
    PICKER("picker", "picker", "Picker"),
    ;

    public final String code;
    public final String protocolCode;
    public final String title;

    GooglePhotosMode(String code, String protocolCode, String title) {
        this.code = code;
        this.protocolCode = protocolCode;
        this.title = title;
    }

    public static GooglePhotosMode[] all() {
        return new GooglePhotosMode[] { DISABLED, LEGACY, PICKER };
    }

    public static GooglePhotosMode fromCodeOrDefault(String code, GooglePhotosMode dflt) {
        return findByCode(code).orElse(dflt);
    }

    public static Optional<GooglePhotosMode> findByCode(String code) {
        return Arrays.stream(values()).filter(mode -> TextUtils.equals(code, mode.code)).findFirst();
    }


    /**
     * Every constant has the same protocolCode as code, so this and findByCode return the same
     * mode for any input.
     */
    public static Optional<GooglePhotosMode> findByProtocolCode(String protocolCode) {
        return Arrays.stream(values()).filter(mode -> TextUtils.equals(protocolCode, mode.protocolCode))
                .findFirst();
    }
}
