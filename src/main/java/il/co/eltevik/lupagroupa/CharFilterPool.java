/*
 * Turns restriction strings stored in app settings into code point filters, one per Kind, and
 * wraps them in ForbiddenCharFilter objects for input fields and text pages. getFilter reads the
 * setting for a kind, applies a default when it is empty, parses it with Restriction.parse and
 * stores the result in a map shared by later calls. setText writes new restriction text into
 * settings and drops that kind's entry, so the next getFilter call parses the new text.
 */
package il.co.eltevik.lupagroupa;

import android.content.Context;
import android.text.TextUtils;

import app.settings.AppSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Optional;

import textfilter.CodePointFilter;
import textfilter.CodePointSets;
import textfilter.ForbiddenCharFilter;

public class CharFilterPool {

    // Default TEXT restriction: the emoji and pictograph code point ranges are excluded (the
    // leading "-" makes Restriction.parse read them as an exclude list, not as the only allowed ones).
    public static final String DEFAULT_TEXT_CHARS = "-"
            + CodePointSets.CodePointRange.of(126976, 128591).toPatternString()
            + CodePointSets.CodePointRange.of(128640, 128767).toPatternString()
            + CodePointSets.CodePointRange.of(129280, 129535).toPatternString()
            + CodePointSets.CodePointRange.of(129648, 129791).toPatternString();

    public final LupaApplication application;
    /**
     * Holds one filter per kind. An empty or unparsable setting is cached as NONE, so its error is
     * logged once and not again until setText removes the entry.
     */
    public final HashMap<Kind, CodePointFilter> cache;

    public CharFilterPool(LupaApplication application) {
        this.application = application;
        cache = new HashMap<>();
    }

    public CodePointFilter getFilter(Kind kind) {
        // Null and LEGACY skip both the cache and settings and always yield TEXT_CHARS.
        if (kind == null || kind == Kind.LEGACY) return CodePointSets.TEXT_CHARS;

        CodePointFilter cachedFilter = cache.get(kind);
        if (cachedFilter != null) return cachedFilter;

        AppSettings settings = application.getSettings();
        String algoFromCfg;
        switch (kind) {
            // A kind with no case of its own ends up with an empty string, which resolves to NONE
            // below.
            default:
            case LEGACY: algoFromCfg = ""; break;
            case TEXT:
                algoFromCfg = settings.charfilterText.getValue();
                // With an empty charfilterText, TEXT uses the emoji-excluding DEFAULT_TEXT_CHARS.
                if (algoFromCfg.isEmpty()) algoFromCfg = DEFAULT_TEXT_CHARS;
                break;
            case FONT:
                algoFromCfg = settings.charfilterFont.getValue();
                // FONT has no default, so an empty charfilterFont stays empty and gives NONE with
                // an error logged.
                if (algoFromCfg.isEmpty()) algoFromCfg = "";
                break;
        }

        CodePointFilter toCache;
        if (algoFromCfg.isEmpty()) {
            Loggy.error(
                    "CharFilterPool",
                    "get: unsupported - " + kind);
            toCache = CodePointSets.NONE;
        } else {
            // A null result means the text could not be parsed; it is replaced by NONE so callers
            // never get null back.
            toCache = CodePointSets.Restriction.parse(algoFromCfg);
            if (toCache == null) {
                Loggy.error(
                        "CharFilterPool",
                        "get: failed to initialize - " + kind);
                toCache = CodePointSets.NONE;
            }
        }
        cache.put(kind, toCache);
        return toCache;
    }

    public CodePointFilter getFieldFilter() {
        AppSettings settings = application.getSettings();
        // The kind comes from the charfilterField setting; if read() gives null, getFilter returns
        // TEXT_CHARS.
        return getFilter(settings.charfilterField.read());
    }

    public CodePointFilter getTextpageFilter() {
        AppSettings settings = application.getSettings();
        return getFilter(settings.charfilterTextpage.read());
    }

    public ForbiddenCharFilter createFieldForbiddenFilter(Context ctx) {
        return new ForbiddenCharFilter(
                ctx, ctx.getString(StringIds.forbiddenCharsMessage), false, getFieldFilter());
    }

    public ForbiddenCharFilter createTextpageForbiddenFilter(Context ctx) {
        return new ForbiddenCharFilter(
                ctx, ctx.getString(StringIds.forbiddenCharsMessage), false, getTextpageFilter());
    }

    /**
     * Persists restrictionText for TEXT or FONT; null and LEGACY are refused because their filter
     * is fixed.
     */
    public void setText(Kind kind, String restrictionText) {
        if (kind == null || kind == Kind.LEGACY) {
            Loggy.error(
                    "CharFilterPool",
                    "set: cannot change - " + kind);
            return;
        }

        Loggy.error(
                "CharFilterPool",
                "set: " + kind);
        AppSettings settings = application.getSettings();
        switch (kind) {
            default:
                Loggy.error(
                        "CharFilterPool",
                        "set: unsupported - " + kind);
                break;
            case TEXT: settings.charfilterText.setValue(restrictionText); break;
            case FONT: settings.charfilterFont.setValue(restrictionText); break;
        }
        // Also runs for the unsupported branch, where removing an entry only forces a fresh parse
        // of the unchanged setting.
        cache.remove(kind);
    }

    public enum Kind {
        LEGACY("legacy"),
        TEXT("text"),
        FONT("font"),
        ;

        public final String code;

        Kind(String s) {
            code = s;
        }

        public static Kind[] all() {
            return new Kind[] {LEGACY, TEXT, FONT};
        }

        /**
         * fromCode compares codes exactly with TextUtils.equals, so null or an unknown code such
         * as "Text" returns defaultKind.
         */
        public static Kind fromCodeOrDefault(String code, Kind defaultKind) {
            return fromCode(code).orElse(defaultKind);
        }

        public static Optional<Kind> fromCode(String c) {
            return Arrays.stream(values()).filter(k -> TextUtils.equals(c, k.code)).findFirst();
        }
    }
}
