package app.net.model;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to the calendar tree upload (upload.aspx?uploader=tree): the calendar's token, which the
 * calendar keeps as its footer text, and its header text.
 */
public class UploadTreeResponse extends ProtocolResponse<UploadTreeResponse.Data> {

    public static class Data {
        @SerializedName("calendarToken")
        private String footerText;
        @SerializedName("headerText")
        private String headerText;

        public String getFooterText() {
            return footerText;
        }

        public String getHeaderText() {
            return headerText;
        }
    }
}
