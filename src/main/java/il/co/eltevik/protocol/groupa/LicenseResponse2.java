/*
 * Typed protocol response for a license text. LicenseTemplate holds a version string, the template
 * text and a LicensePlaceholders object. The terms and privacy entries of that object each pair a
 * label with a URL.
 */
package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import com.google.gson.annotations.SerializedName;

public class LicenseResponse2 extends ProtocolResponse<LicenseResponse2.LicenseTemplate> {

    /**
     * Any entry absent from the JSON stays null, so callers check terms and privacy before reading
     * them.
     */
    public static class LicensePlaceholders
    {
        @SerializedName("terms")
        private TermsLink terms;

        @SerializedName("privacy")
        private TermsLink privacy;

        public TermsLink getPrivacy() {
            return privacy;
        }

        public TermsLink getTerms() {
            return terms;
        }

        public static class TermsLink
        {
            @SerializedName("label")
            private String label;

            @SerializedName("url")
            private String url;

            public String getLabel() {
                return label;
            }

            public String getUrl() {
                return url;
            }

        }
    }

    /**
     * version is kept as a string and is not parsed into a number, so comparisons are textual.
     */
    public static class LicenseTemplate
    {
        @SerializedName("version")
        private String version;

        @SerializedName("template")
        private String template;

        @SerializedName("placeholders")
        private LicensePlaceholders placeholders;

        public LicensePlaceholders getPlaceholders() {
            return placeholders;
        }

        public String getTemplate() {
            return template;
        }

        public String getVersion() {
            return version;
        }
    }
}
