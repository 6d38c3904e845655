package il.co.eltevik.protocol.api;

import com.google.gson.annotations.SerializedName;

import app.net.response.ProtocolResponse;

/**
 * Answer to a calendar page render (upload.aspx?uploader=render): the rendered page image's id.
 */
public class RenderPageResponse extends ProtocolResponse<RenderPageResponse.Data> {

    public static class Data {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
