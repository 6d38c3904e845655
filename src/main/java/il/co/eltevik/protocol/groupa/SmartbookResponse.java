package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * Answer to a theme save or a layout request, with the book's sale and currency info.
 */
public class SmartbookResponse extends ProtocolResponse<SmartbookResponse.SmartbookInfo> {

    public static class SmartbookInfo {
        @com.google.gson.annotations.SerializedName("currency_code")
        private String currencyCode;

        @com.google.gson.annotations.SerializedName("sale_name")
        private String saleName;

        @com.google.gson.annotations.SerializedName("sale_desc")
        private String saleDesc;

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getSaleName() {
            return saleName;
        }

        public String getSaleDesc() {
            return saleDesc;
        }
    }
}
