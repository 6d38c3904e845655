package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The advert screen: the payload holds the image to show.
 */
public class ScreenImageResponse extends ProtocolResponse<ScreenImageResponse.ScreenImage> {

    public static class ScreenImage {
        @com.google.gson.annotations.SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
