package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import tj.c_2;

public class OpIdResponse extends ProtocolResponse<OpIdResponse.OpIdData> {

    public static class OpIdData
    {
        /**
         * Same "op_id" name that BasketApi.addBasketOrder uses for its opId parameter.
         */
        @c_2("op_id")
        private String opId;

        public String getOpId() {
            return opId;
        }
    }
}
