package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;
import java.util.Optional;

/**
 * Both getters return a new empty list when the value is absent, never null. Anything added to
 * that list is not kept.
 */
public class LanguageRanges {
    @tj.c_2("specials")
    private ArrayList<Integer> specials;

    @tj.c_2("ranges")
    private ArrayList<Range> ranges;

    public ArrayList<Integer> getSpecials() {
        return Optional.ofNullable(specials).orElseGet(ArrayList::new);
    }

    public ArrayList<Range> getRanges() {
        return Optional.ofNullable(ranges).orElseGet(ArrayList::new);
    }
}
