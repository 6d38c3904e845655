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

        public PreviewInfo getPreviewInfo() {
            return previewInfo;
        }

        // AlbumPreviewManager, CheckoutAddBooksFragment: the album's book tree the cover preview is drawn from
        @com.google.gson.annotations.SerializedName("tree_message")
        private BookTreeV3 treeMessage;

        public BookTreeV3 getTreeMessage() {
            return treeMessage;
        }
    }
}
