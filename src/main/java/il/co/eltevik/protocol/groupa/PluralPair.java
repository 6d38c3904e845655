/*
 * Takes the one and other strings from a PluralForms at construction, so later reads do not go
 * back to it; the argument must be non-null.
 */
package il.co.eltevik.protocol.groupa;

@SuppressWarnings("all")
public class PluralPair {
    public PluralPair(StyledTextsResponse.StyledText.PluralForms texts) {
        one = texts.getOne();
        other = texts.getOther();
    }

    public String one;
    public String other;

    public String getOne() {
        return one;
    }

    public String getOther() {
        return other;
    }
}
