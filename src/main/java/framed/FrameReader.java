package framed;

import gq.j_2;

import io.grpc.okhttp.internal.framed.ErrorCode;
import io.grpc.okhttp.internal.framed.HeadersMode;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import okio.ByteString;

/** Reads HTTP/2 protocol frames. */
public interface FrameReader extends Closeable {
    /**
     * Reads the next frame and passes it to the matching handler method.
     */
    boolean nextFrame(Handler handler) throws IOException;

    /**
     * Receives the frames read from the peer.
     */
    interface Handler {
        /**
         * HTTP/2 counts padding toward flow control. paddedLength therefore covers the whole
         * payload and can exceed length, the data bytes to read from source.
         */
        void data(boolean inFinished, int streamId, j_2 source, int length, int paddedLength) throws IOException;

        void headers(boolean inFinished, boolean outFinished, int streamId,
                     int associatedStreamId, List<Header> headerBlock, HeadersMode headersMode);

        void rstStream(int streamId, ErrorCode errorCode);

        /**
         * Under HTTP/2, stream id 0 means the connection window. The increment ranges from 1 to
         * 2^31-1, which is why it is a long.
         */
        void windowUpdate(int streamId, long windowSizeIncrement);

        /**
         * HTTP/2 allows weights from 1 to 256.
         */
        void priority(int streamId, int streamDependency, int weight, boolean exclusive);

        void settings(boolean clearPrevious, Settings settings);

        /**
         * The peer acknowledged settings that this side sent.
         */
        void ackSettings();

        /**
         * Read a connection-level ping from the peer. {@code ack} indicates this
         * is a reply.
         */
        void ping(boolean ack, int payload1, int payload2);

        /**
         * The peer tells us to stop creating streams.
         *
         * @param lastGoodStreamId last stream identifier processed by the peer, or
         *                         zero if no streams were processed.
         * @param errorCode        reason for closing the connection.
         * @param debugData        opaque debug data sent by the peer.
         */
        void goAway(int lastGoodStreamId, ErrorCode errorCode, ByteString debugData);

        /**
         * Notifies that an additional {@code promisedStreamId} will be pushed on {@code streamId}.
         *
         * @param streamId         in-wire identifier for the stream.
         * @param promisedStreamId server-initiated stream ID.
         * @param requestHeaders   headers of the promised request.
         */
        void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders) throws IOException;
    }
}
