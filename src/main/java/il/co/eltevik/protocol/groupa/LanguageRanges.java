/*
 * Gson-bound pair of lists, the specials integers and the Range entries; both getters return a new
 * empty list in place of a missing one, never null.
 */
package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;
import java.util.Optional;

public class LanguageRanges {
    @com.google.gson.annotations.SerializedName("specials")
    private ArrayList<Integer> specials;

    @com.google.gson.annotations.SerializedName("ranges")
    private ArrayList<Range> ranges;

    public ArrayList<Integer> getSpecials() {
        return Optional.ofNullable(specials).orElseGet(ArrayList::new);
    }

    public ArrayList<Range> getRanges() {
        return Optional.ofNullable(ranges).orElseGet(ArrayList::new);
    }
}
