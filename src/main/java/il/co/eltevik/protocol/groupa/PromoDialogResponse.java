/*
 * Typed protocol response for a promotional dialog. PromoDialog holds a title, two description
 * texts, cancel and submit button labels, and a picture string, all filled by Gson from short JSON
 * keys.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class PromoDialogResponse extends ProtocolResponse<PromoDialogResponse.PromoDialog> {

    public static class PromoDialog
    {
        @SerializedName("title")
        private String title;

        /**
         * Short JSON keys map to fuller names: desc to description, desc1 to secondaryDescription,
         * pic to picture.
         */
        @SerializedName("desc")
        private String description;

        @SerializedName("desc1")
        private String secondaryDescription;

        @SerializedName("button_cancel")
        private String cancelButtonText;

        @SerializedName("button_submit")
        private String submitButtonText;

        @SerializedName("pic")
        private String picture;

        public String getCancelButtonText() {
            return cancelButtonText;
        }

        public String getSubmitButtonText() {
            return submitButtonText;
        }

        public String getDescription() {
            return description;
        }

        public String getSecondaryDescription() {
            return secondaryDescription;
        }

        public String getPicture() {
            return picture;
        }

        public String getTitle() {
            return title;
        }
    }
}
