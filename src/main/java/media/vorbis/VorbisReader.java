/*
 * Reads Vorbis packets in two phases. First, three header packets are collected into setup data
 * and a Format; then each audio packet gets its sample count appended. readHeaders calls readSetup
 * until the identification, comment and setup headers are all read, then builds the format from
 * them. preparePayload uses the setup's mode bits to find each packet's block size and derives the
 * samples from the previous and current block sizes. reset and onSeekEnd clear or reseed that
 * block-size history.
 */
package media.vorbis;

import mediautil.ByteCursor;
import mediautil.Checks;

import com.fentavio.peltedor.exoplayer2.common.Format;
import com.fentavio.peltedor.exoplayer2.common.ParserException;
import com.fentavio.peltedor.exoplayer2.common.metadata.Metadata;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;

import extractor.VorbisUtil;

public final class VorbisReader extends AudioPacketReader {

  /**
   * Stays null until all three headers are read; readHeaders takes a non-null value to mean the
   * headers are done.
   */
  public VorbisSetup vorbisSetup;

  /**
   * Block size of the previous audio packet; it is 0 or blockSize0 after a reset or seek.
   */
  public int vorbisSetupIndex;
  /**
   * Whether an earlier audio packet has been seen; the first packet after a reset counts zero
   * samples.
   */
  public boolean seenAudioPacket;

  public VorbisUtil.IdentificationHeader vorbisIdHeader;
  public VorbisUtil.CommentHeader vorbisCommentHeader;

  @Override
  public void onSeekEnd(long value) {
    super.onSeekEnd(value);
    // After a seek to a nonzero position, earlier packets are assumed and seeded with the small
    // block size; a seek to zero starts fresh.
    seenAudioPacket = value != 0;
    vorbisSetupIndex = vorbisIdHeader != null ? vorbisIdHeader.blockSize0 : 0;
  }

  @Override
  public long preparePayload(ByteCursor packet) {
    // A set low bit marks a header packet rather than audio, so no sample count applies and -1 is
    // returned.
    if ((packet.getData()[0] & 0x01) == 1) {
      return -1;
    }
    int currentSetupPacketModeFlag = getBlockSize(packet.getData()[0], Checks.castNonNull(vorbisSetup));
    // Example: a previous block of 256 and a current block of 2048 give (256 + 2048) / 4 = 576
    // samples.
    long samplesInPreviousPacket = seenAudioPacket ? (vorbisSetupIndex + currentSetupPacketModeFlag) / 4 : 0;
    // The count is appended to the packet before the flag and block size are updated for the next
    // call.
    writeGranulePosition(packet, samplesInPreviousPacket);
    seenAudioPacket = true;
    vorbisSetupIndex = currentSetupPacketModeFlag;
    return samplesInPreviousPacket;
  }

  @Override
  @EnsuresNonNullIf(expression = "#3.format", result = false)
  public boolean readHeaders(ByteCursor scratch, long position, Output setupData) throws IOException {
    // Headers are already done, so it returns false to say no more header packets are needed; the
    // format must already be set.
    if (vorbisSetup != null) {
      Checks.checkNotNull(setupData.format);
      return false;
    }

    VorbisSetup vorbisSetup = readSetup(scratch);
    this.vorbisSetup = vorbisSetup;
    // Returning true with no setup means another header packet is still needed.
    if (vorbisSetup == null) {
      return true;
    }

    VorbisUtil.IdentificationHeader idHeader = vorbisSetup.identificationHeader;
    // Initialization data holds the raw identification header, then the whole setup packet, in
    // that order.
    ArrayList<byte[]> initializationData = new ArrayList<>();
    initializationData.add(idHeader.data);
    initializationData.add(vorbisSetup.setupPacket);
    Metadata metadata = VorbisUtil.buildMetadata(ImmutableList.copyOf(vorbisSetup.commentHeader.comments));

    setupData.format =
        new Format.Builder()
            .setSampleMimeType("audio/vorbis")
            .setAverageBitrate(idHeader.bitrateNominal)
            .setPeakBitrate(idHeader.bitrateMaximum)
            .setChannelCount(idHeader.channels)
            .setSampleRate(idHeader.sampleRate)
            .setInitializationData(initializationData)
            .setMetadata(metadata)
            .build();

    // Returns true here even though the format is built; the next call takes the false branch
    // above.
    return true;
  }

  @Override
  public void reset(boolean headerPacket) {
    super.reset(headerPacket);
    // A header reset drops every parsed header, so parsing restarts at the identification header.
    // Every reset clears the block-size history.
    if (headerPacket) {
      vorbisSetup = null;
      vorbisIdHeader = null;
      vorbisCommentHeader = null;
    }
    vorbisSetupIndex = 0;
    seenAudioPacket = false;
  }

  /** Reads the next header packet; returns the setup data once all headers are read, else null. */
  public VorbisSetup readSetup(ByteCursor scratch) throws IOException {
    // Each call consumes one packet: first the identification header, then the comment header,
    // then the setup header.
    var vorbisIdHeader = this.vorbisIdHeader;
    if (vorbisIdHeader == null) {
      this.vorbisIdHeader = VorbisUtil.readIdentificationHeader(scratch);
      return null;
    }

    var vorbisCommentHeader = this.vorbisCommentHeader;
    if (vorbisCommentHeader == null) {
      this.vorbisCommentHeader = VorbisUtil.readCommentHeader(scratch);
      return null;
    }

    // The setup packet is copied from index 0 up to its limit before readModes reads scratch, so
    // the stored bytes are the complete packet.
    byte[] packetArray = new byte[scratch.limit()];
    System.arraycopy(scratch.getData(), 0, packetArray, 0, scratch.limit());

    VorbisUtil.VorbisMode[] vorbisModes =
        VorbisUtil.readModes(scratch, vorbisIdHeader.channels);
    // Bit width of a mode number, taken from the index of the last mode.
    int modeBits = VorbisUtil.iLog(vorbisModes.length - 1);

    return new VorbisSetup(vorbisIdHeader, vorbisCommentHeader, packetArray, vorbisModes, modeBits);
  }

  /** Returns the block size of the given Vorbis audio packet. */
  public static int getBlockSize(byte firstByteOfAudioPacket, VorbisSetup currentSetup) {
    // The mode number is read from the bits after the packet-type bit, and its block flag chooses
    // blockSize1 or blockSize0.
    int modeNumber =
        readModeFlag(firstByteOfAudioPacket, currentSetup.blockSizeBits, 1);
    return currentSetup.modes[modeNumber].blockFlag
        ? currentSetup.identificationHeader.blockSize1
        : currentSetup.identificationHeader.blockSize0;
  }

  /** Reads the mode number bits from the first byte of an audio packet. */
  public static int readModeFlag(byte value, int modeFlagIndex, int modeFlagCount) {
    // Keeps the low modeFlagIndex bits after shifting out modeFlagCount bits. Example: byte
    // 0b00000110 with 2 mode bits and a shift of 1 becomes 0b011, masked by 0b11 to mode 3.
    int bitMask = 0xFF >>> (8 - modeFlagIndex);
    return (value >> modeFlagCount) & bitMask;
  }

  public static void writeGranulePosition(ByteCursor packet, long granule) {
    // If four more bytes do not fit, the array is grown by copying; otherwise only the limit is
    // extended.
    if (packet.capacity() < packet.limit() + 4) {
      packet.reset(Arrays.copyOf(packet.getData(), packet.limit() + 4));
    } else {
      packet.setLimit(packet.limit() + 4);
    }
    byte[] data = packet.getData();
    // The low 32 bits of granule go into the last four bytes, least significant byte first.
    data[packet.limit() - 4] = (byte) (granule & 0xFF);
    data[packet.limit() - 3] = (byte) ((granule >>> 8) & 0xFF);
    data[packet.limit() - 2] = (byte) ((granule >>> 16) & 0xFF);
    data[packet.limit() - 1] = (byte) ((granule >>> 24) & 0xFF);
  }

  public static boolean isIdentificationHeader(ByteCursor packet) {
    try {
      // Any ParserException from the check is reported as false.
      return VorbisUtil.verifyHeader(1, packet, true);
    } catch (ParserException e) {
      return false;
    }
  }

  /** Vorbis setup data. */
  public static final class VorbisSetup {
    public final VorbisUtil.IdentificationHeader identificationHeader;
    public final VorbisUtil.CommentHeader commentHeader;
    public final byte[] setupPacket;
    public final VorbisUtil.VorbisMode[] modes;
    /**
     * Number of mode bits that getBlockSize reads.
     */
    public final int blockSizeBits;

    public VorbisSetup(VorbisUtil.IdentificationHeader identificationHeader,
        VorbisUtil.CommentHeader commentHeader, byte[] setupPacket,
        VorbisUtil.VorbisMode[] modes, int blockSizeBits) {
      this.identificationHeader = identificationHeader;
      this.commentHeader = commentHeader;
      this.setupPacket = setupPacket;
      this.modes = modes;
      this.blockSizeBits = blockSizeBits;
    }
  }
}
