package com.lanviza.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.lanviza.LanviZaLog;
import com.lanviza.Session;
import com.lanviza.audio.AudioBuffer;
import com.lanviza.config.Options;
import com.lanviza.network.FormData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * {@code AudioRecord} wrapper.
 *
 * This is a thin wrapper around an {@code AudioRecord}. When audio recording is enabled in the
 * options, it collects the recorded data and uploads it in buffers for the current session.
 *
 */
public class InstrAudioRecord extends AudioRecord {

	/**
	 * Once the collected buffer reaches this many bytes (64 KiB), flushGracefully uploads it and
	 * starts a new one.
	 */
	private static final int FLUSH_THRESHOLD = 65536;

	/** The audio data */
	private AudioBuffer audioBuffer;

	/** Timestamp of last read */
	private long lastReadTime = 0;

	/** Is audio recording enabled for this session */
	private boolean enabled = false;

	/** The AudioBuffer sequence counter */
	private static int sequence = 0;

	public InstrAudioRecord(int audioSource, int sampleRate, int channelConfig,
							int audioFormat, int bufferSizeInBytes) {

		super(audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);

		// When options are missing or audio is off, enabled stays false and audioBuffer stays
		// null. The read and stop overrides check enabled before touching the buffer.
		final Options options = Bootstrap.getInstance().getOptions();
		if (options == null || !options.isAudioEnabled()) {
			return;
		}
		enabled = true;

		// Any channel config other than CHANNEL_IN_STEREO counts as mono, and any encoding other
		// than 16-bit PCM counts as 8 bits.
		int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
		int bitsPerSample = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
		// Seconds since bootstrap start; for example, 2500 ms after start gives 2.5.
		float startOffset = (System.currentTimeMillis() - Bootstrap.getInstance().getStartTime()) / 1000f;

		Log.i(LanviZaLog.TAG, "Created AudioRecord instance with audioSource=" + audioSource +", bits="+bitsPerSample+", sampleRate=" + sampleRate + ", channels=" + channels + " (channelConfig=" + channelConfig +", audioFormat="+audioFormat+", bufferSize="+bufferSizeInBytes+")");

		audioBuffer = new AudioBuffer(sampleRate, bitsPerSample, channels, audioSource, startOffset);
	}

	@Override
	public void startRecording() {
		super.startRecording();
	}

	/**
	 * Uploads the currently collected buffer once it reaches the threshold and starts a new one.
	 */
	public void flushGracefully() {
		if (audioBuffer.size() >= FLUSH_THRESHOLD) {
			uploadBuffer(audioBuffer);

			// This reads lastReadTime before it is cleared below. A value of 0 lets the next
			// byte-array read record a fresh time.
			float startOffset = (lastReadTime - Bootstrap.getInstance().getStartTime()) / 1000f;

			audioBuffer.setStartOffset(startOffset);
			audioBuffer.reset();
			lastReadTime = 0;
		}
	}

	@Override
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		// Only the byte-array read sets this time; the short-array read never does.
		if (lastReadTime == 0) {
			lastReadTime = System.currentTimeMillis();
		}

		int actuallyReadBytes = super.read(audioData, offsetInBytes, sizeInBytes);

		// Negative results are AudioRecord error codes and zero means nothing was read, so neither
		// is buffered.
		if (enabled && actuallyReadBytes > 0) {
			audioBuffer.write(audioData, offsetInBytes, actuallyReadBytes);
			flushGracefully();
		}

		return actuallyReadBytes;
	}

	@Override
	public int read(short[] audioData, int offsetInShorts, int sizeInShorts) {
		int actuallyReadShorts = super.read(audioData, offsetInShorts, sizeInShorts);

		if (enabled && actuallyReadShorts > 0) {
			audioBuffer.write(audioData, offsetInShorts, actuallyReadShorts);
			flushGracefully();
		}

		return actuallyReadShorts;
	}

	@Override
	public int read(ByteBuffer audioBuffer, int sizeInBytes) {
		// ByteBuffer reads are only logged and never added to the upload buffer.
		int bufferPosition = audioBuffer.position();

		int actuallyReadBytes = super.read(audioBuffer, sizeInBytes);

		if (enabled) {
			Log.v(LanviZaLog.TAG, "Requested read of " + sizeInBytes + ", read " + actuallyReadBytes + " bytes into ByteBuffer offset " + bufferPosition);
		}

		return actuallyReadBytes;
	}

	/**
	 * Uploads the given {@code buffer} for the current session.
	 *
	 * @param buffer The buffer to upload
	 */
	private void uploadBuffer(AudioBuffer buffer) {
		Session session = Bootstrap.getInstance().getSession();
		if (session == null) {
			// The buffer is not reset here; every caller resets it right after, so these samples
			// are dropped.
			Log.i(LanviZaLog.TAG, "Session hasn't been initialized yet, discarding buffer");
			return;
		}

		try {
			// The counter is static, so numbers rise across all instances in the process. The
			// first upload is seq 1, and discarded buffers use no number.
			sequence++;

			FormData data = new FormData();
			data.put("sessionToken", session.getToken());
			data.put("seq", String.valueOf(sequence));
			data.put("timestamp", String.valueOf(buffer.getTimestamp()));
			data.put("samples", new ByteArrayInputStream(buffer.getSamples()));
			data.put("channels", String.valueOf(buffer.getChannels()));
			data.put("source", String.valueOf(buffer.getSource()));
			data.put("bitsPerSample", String.valueOf(buffer.getBitsPerSample()));
			data.put("sampleRate", String.valueOf(buffer.getSampleRate()));
			data.put("recordedSampleRate", String.valueOf(buffer.getRecordedSampleRate()));

			session.getApi().send(data, null);

		} catch (IOException e) {
			// The failure is only printed, and the caller still resets the buffer.
			e.printStackTrace();
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (enabled) {
			// On stop, whatever is left is uploaded even when it is below FLUSH_THRESHOLD.
			uploadBuffer(audioBuffer);
			audioBuffer.reset();
		}
	}
}
