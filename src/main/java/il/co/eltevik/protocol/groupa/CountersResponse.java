/*
 * Gson-bound payload of two integer counters read from counterBooks and counterTiles; each stays 0
 * when its key is absent, and the getters return them unchanged.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class CountersResponse extends ProtocolResponse<CountersResponse.Counters> {
    public static class Counters {
        @com.google.gson.annotations.SerializedName("counterBooks")
        private int counterBooks;

        @com.google.gson.annotations.SerializedName("counterTiles")
        private int counterTiles;

        public int getCounterBooks() {
            return counterBooks;
        }

        public int getCounterTiles() {
            return counterTiles;
        }
    }
}
