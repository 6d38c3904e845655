/*
 * Holds attribute and array identifiers: five mutable static int fields set to fixed literals,
 * plus final constants that alias R.array entries.
 */
package il.co.eltevik.lupagroupa;

public final class AttrIds {
    public static int attrA = 2130903040;
    public static int attrB = 2130903041;
    public static int attrC = 2130903042;
    public static int attrD = 2130903043;
    public static int attrE = 2130903049;
    public static final int alternateChoiceTexts = R.array.alternateChoiceTexts;
    public static final int alternateChoiceValues = R.array.alternateChoiceValues;
    public static final int calendarMonthNames = R.array.calendarMonthNames;
    public static final int choiceTexts = R.array.choiceTexts;
    public static final int choiceValues = R.array.choiceValues;
    public static final int monthNames = R.array.monthNames;
}
