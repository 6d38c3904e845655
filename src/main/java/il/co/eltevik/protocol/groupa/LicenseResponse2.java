package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

import tj.c_2;

/**
 * Body is a versioned template plus terms and privacy links. Placeholders, or either link in it,
 * may be null, so check each level before reading a label or url.
 */
public class LicenseResponse2 extends ProtocolResponse<LicenseResponse2.LicenseTemplate> {

    public static class LicensePlaceholders
    {
        @c_2("terms")
        private TermsLink terms;

        @c_2("privacy")
        private TermsLink privacy;

        public TermsLink getPrivacy() {
            return privacy;
        }

        public TermsLink getTerms() {
            return terms;
        }

        public static class TermsLink
        {
            @c_2("label")
            private String label;

            @c_2("url")
            private String url;

            public String getLabel() {
                return label;
            }

            public String getUrl() {
                return url;
            }

        }
    }

    public static class LicenseTemplate
    {
        @c_2("version")
        private String version;

        @c_2("template")
        private String template;

        @c_2("placeholders")
        private LicensePlaceholders placeholders;

        /**
         * Returns the stored object itself; null when the response has no placeholders.
         */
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
