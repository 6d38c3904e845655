package il.co.eltevik.protocol.groupa;

import app.net.response.ProtocolResponse;

/**
 * The album's book tree (gettreelayouts3): the book's meta info (sale, prices, cover size, creation
 * time) at the payload's top level, with the tree and, when the image list was asked for, the album.
 */
public class FlipBookTreeResponse extends ProtocolResponse<FlipBookTreeResponse.Body> {

    public static class Body extends SmartbookResponse.SmartbookInfo {
        private static final long serialVersionUID = 1L;

        @com.google.gson.annotations.SerializedName("tree")
        private BookTreeV3 bookTree;

        @com.google.gson.annotations.SerializedName("album")
        private EventInfo album;

        public Body() {
        }

        private Body(SmartbookResponse.SmartbookInfo meta, BookTreeV3 bookTree, EventInfo album) {
            super(meta);
            this.bookTree = bookTree;
            this.album = album;
        }

        public SmartbookResponse.SmartbookInfo getMeta() {
            SmartbookResponse.SmartbookInfo meta = new SmartbookResponse.SmartbookInfo(this);
            return (meta.getTimestamp() != null) ? meta : meta.withTimestamp(LupaGroupaProtocol.parseIsoDate(creationTime));
        }

        public BookTreeV3 getBookTree() {
            return bookTree;
        }

        public EventInfo getAlbum() {
            return album;
        }

        public Body withTree(BookTreeV3 bookTree, SmartbookResponse.SmartbookInfo meta) {
            return new Body(meta, bookTree, album);
        }

        public Body withTreeAndAlbum(BookTreeV3 bookTree, SmartbookResponse.SmartbookInfo meta, EventInfo album) {
            return new Body(meta, bookTree, album);
        }
    }
}
