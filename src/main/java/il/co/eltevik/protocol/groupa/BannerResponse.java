/*
 * Typed protocol response whose Banner payload is filled by Gson from snake_case JSON keys. It
 * gives the banner image, the button text, background and link, and an aspect ratio derived from
 * the banner's width and height.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class BannerResponse extends ProtocolResponse<BannerResponse.Banner> {

    public static class Banner
    {
        @SerializedName("width")
        private int width;

        @SerializedName("height")
        private int height;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("button_text")
        private String buttonText;

        @SerializedName("button_bg")
        private String buttonBg;

        @SerializedName("button_url")
        private String buttonUrl;

        public String getButtonBg() {
            return buttonBg;
        }
        public String getButtonText() {
            return buttonText;
        }
        public String getButtonUrl() {
            return buttonUrl;
        }
        public String getImageUrl() {
            return imageUrl;
        }
        /**
         * Width divided by height as a double, with the cast avoiding integer division; a zero
         * height yields 1 instead of dividing by zero. Example: 800 by 400 gives 2.0, 800 by 0
         * gives 1, 0 by 400 gives 0.0.
         */
        public double getAspectRatio() {
            return height != 0 ? (double) width / height : 1;
        }
    }
}
