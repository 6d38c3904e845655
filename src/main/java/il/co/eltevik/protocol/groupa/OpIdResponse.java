/*
 * Typed protocol response whose payload carries a single op_id string, read through getOpId.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class OpIdResponse extends ProtocolResponse<OpIdResponse.OpIdData> {

    public static class OpIdData
    {
        @SerializedName("op_id")
        private String opId;

        public String getOpId() {
            return opId;
        }
    }
}
