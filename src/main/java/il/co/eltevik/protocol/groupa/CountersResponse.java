package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

public class CountersResponse extends ProtocolResponse<CountersResponse.Counters> {
    /**
     * Both counters read 0 when unset, so they cannot be told apart from a real zero.
     */
    public static class Counters {
        @tj.c_2("counterBooks")
        private int counterBooks;

        @tj.c_2("counterTiles")
        private int counterTiles;

        public int getCounterBooks() {
            return counterBooks;
        }

        public int getCounterTiles() {
            return counterTiles;
        }
    }
}
