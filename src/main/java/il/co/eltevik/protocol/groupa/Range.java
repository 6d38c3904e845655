/*
 * Gson-bound list of integer offsets read from the offet key; a new empty list is returned in
 * place of a missing one.
 */
package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;
import java.util.Optional;

public class Range {
    @com.google.gson.annotations.SerializedName("offet")
    private ArrayList<Integer> offsets;

    public ArrayList<Integer> getOffsets() {
        return Optional.ofNullable(offsets).orElseGet(ArrayList::new);
    }
}
