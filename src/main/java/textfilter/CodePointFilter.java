/*
 * Defines a per-code-point test and derives whole-string checks from it. A null or empty sequence
 * counts as allowed, and filtering keeps allowed code points in their order, with null read as
 * empty.
 */
package textfilter;

import java.util.Optional;

public interface CodePointFilter {
    boolean accepts(int codePoint);

    default boolean allowsCodePoint(int codePoint) {
        return accepts(codePoint);
    }

    default boolean isAllowedSequence(CharSequence chars) {
        if (chars == null) return true;
        return chars.codePoints().allMatch(this::allowsCodePoint);
    }

    default String filterCodePoints(CharSequence chars) {
        return Optional.ofNullable(chars).orElse("")
                .codePoints()
                .filter(this::allowsCodePoint)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString();
    }

    /**
     * Returns null when nothing needs removing and the filtered copy otherwise; for example,
     * TEXT_CHARS turns "ok" followed by U+2192 into "ok".
     */
    default String sanitizeOrNull(CharSequence chars) {
        if (isAllowedSequence(chars)) return null;
        return filterCodePoints(chars);
    }
}
