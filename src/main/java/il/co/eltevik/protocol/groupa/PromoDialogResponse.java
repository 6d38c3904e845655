package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import tj.c_2;

public class PromoDialogResponse extends ProtocolResponse<PromoDialogResponse.PromoDialog> {

    /**
     * Dialog texts and picture, all plain strings. A field the response omits stays null, so the
     * view must cope with a missing second description or button text.
     */
    public static class PromoDialog
    {
        @c_2("title")
        private String title;

        @c_2("desc")
        private String description;

        @c_2("desc1")
        private String secondaryDescription;

        @c_2("button_cancel")
        private String cancelButtonText;

        @c_2("button_submit")
        private String submitButtonText;

        @c_2("pic")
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
