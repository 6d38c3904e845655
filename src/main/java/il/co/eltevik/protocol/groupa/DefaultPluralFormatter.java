/*
 * Picks a PluralPair's text by count: one only when count is exactly 1 and one exists, otherwise
 * other.
 */
package il.co.eltevik.protocol.groupa;

public class DefaultPluralFormatter extends PluralFormatter {
    @Override
    public String format(PluralPair pluralPair) {
        // Count 0 means format always returns other.
        return formatWithCount(pluralPair, 0);
    }

    @SuppressWarnings("unused")
    @Override
    public String formatWithCount(PluralPair pluralPair, int count) {
        String other = pluralPair.getOther();
        String one = pluralPair.getOne();
        return one != null && count == 1 ? one : other;
    }
}
