package il.co.eltevik.protocol.groupa;

import java.util.ArrayList;

import app.net.response.ProtocolResponse;

/**
 * The payload is the list of album previews.
 */
public class PreviewListResponse extends ProtocolResponse<ArrayList<PreviewListResponse.PreviewEntry>> {

    public static class PreviewInfo {
        @com.google.gson.annotations.SerializedName("key")
        private String key;

        @com.google.gson.annotations.SerializedName("event_token")
        private String eventToken;

        public String getKey() {
            return key;
        }

        public String getEventToken() {
            return eventToken;
        }
    }

    public static class PreviewEntry {
        @com.google.gson.annotations.SerializedName("preview_info")
        private PreviewInfo previewInfo;

        @com.google.gson.annotations.SerializedName("m_treeMessage")
        private BookTreeV3 treeMessage;

        public PreviewInfo getPreviewInfo() {
            return previewInfo;
        }

        /** The album's book tree the preview is drawn from; null when the entry has none. */
        public BookTreeV3 getTreeMessage() {
            return treeMessage;
        }
    }
}
