/*
 * Contract for turning a PluralPair into text, with or without a count.
 */
package il.co.eltevik.protocol.groupa;

 abstract public class PluralFormatter {
    public abstract String format(PluralPair pluralPair);
    public abstract String formatWithCount(PluralPair pluralPair, int count);
}
