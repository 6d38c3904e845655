package framed;

import io.grpc.okhttp.internal.framed.ErrorCode;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Writes HTTP/2 frames to the peer.
 */
public interface FrameWriter extends Closeable {
    /**
     * HTTP/2 requires the client preface before any other frame on the connection.
     */
    void connectionPreface() throws IOException;

    /**
     * Acknowledges settings received from the peer.
     */
    void ackSettings(Settings peerSettings) throws IOException;

    /**
     * Writes a complete data frame.
     *
     * @param streamId the stream identifier
     * @param source   the buffer to draw bytes from.
     * @param byteCount number of bytes to write from {@code source}.
     */
    void data(boolean outFinished, int streamId, gq.h_2 source, int byteCount)
            throws IOException;

    /**
     * Write okhttp's settings to the peer.
     */
    void settings(Settings okHttpSettings) throws IOException;

    /**
     * Send a connection-level ping to the peer. {@code ack} indicates this is
     * a reply.
     */
    void ping(boolean ack, int payload1, int payload2) throws IOException;

    /**
     * Tell the peer to stop creating streams and that we last processed {@code
     * lastGoodStreamId}, or zero if no streams were processed.
     *
     * @param lastGoodStreamId the last stream ID processed, or zero if no
     *                         streams were processed by the sender.
     * @param errorCode        reason for closing the connection.
     * @param debugData        opaque debug data to send to the peer.
     */
    void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData)
            throws IOException;

    /**
     * The maximum size of bytes that may be sent in a single call to {@link
     * #data}.
     */
    int maxDataLength();

    /**
     * Inform the peer we've cancelled this stream.
     *
     * @param streamId  the stream identifier.
     * @param errorCode reason for cancellation.
     */
    void rstStream(int streamId, ErrorCode errorCode)
            throws IOException;

    /**
     * Sends frames written so far to the transport.
     */
    void flush()
            throws IOException;

    /**
     * associatedStreamId names the stream that a pushed stream belongs to.
     */
    void headers(boolean outFinished, boolean inFinished, int streamId,
                 int associatedStreamId, List<Header> headerBlock)
            throws IOException;

    /**
     * Informs the peer that we've updated our receive {@code
     * windowSizeIncrement} for {@code streamId}.
     */
    void windowUpdate(int streamId, long windowSizeIncrement)
            throws IOException;
}
