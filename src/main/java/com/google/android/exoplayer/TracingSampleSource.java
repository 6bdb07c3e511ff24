/*
 * Wraps a SampleSource so that each reader call is passed to the wrapped source's reader and then
 * logged at debug level under the given tag, with its arguments and result. register() must be
 * called before any other method, because it is what obtains the wrapped reader. It returns this
 * object, so later calls pass through the logging layer. Each method logs only after the delegate
 * returns, so a call that throws is not logged. The one exception is maybeThrowError, which logs
 * the exception before rethrowing it.
 */
package com.google.android.exoplayer;

import android.util.Log;

import java.io.IOException;

public class TracingSampleSource implements SampleSource, SampleSource.SampleSourceReader {
	/**
	 * Stays null until register() runs, and every reader method below dereferences it.
	 */
	private SampleSource.SampleSourceReader wrappedSampleSourceReader_;
	private SampleSource wrappedSampleSource_;
	private String tag_;

	public TracingSampleSource(String tag, SampleSource sampleSource) {
		tag_ = tag;
		wrappedSampleSource_ = sampleSource;
	}

	@Override
	public SampleSource.SampleSourceReader register() {
		// Returning this rather than the wrapped reader keeps the caller's later reader calls
		// going through these logging methods.
		wrappedSampleSourceReader_ = wrappedSampleSource_.register();
		return this;
	}

	@Override
	public boolean prepare(long positionUs) {
		boolean ret = wrappedSampleSourceReader_.prepare(positionUs);
		Log.d(tag_, String.format("prepare(%d) -> %s", positionUs,
				Boolean.toString(ret)));
		return ret;
	}

	@Override
	public int getTrackCount() {
		int ret = wrappedSampleSourceReader_.getTrackCount();
		Log.d(tag_, String.format("getTrackCount() -> %d", ret));
		return ret;
	}

	@Override
	public TrackInfo getTrackInfo(int track) {
		TrackInfo ret = wrappedSampleSourceReader_.getTrackInfo(track);
		// Logs the returned track's MIME type and its duration in microseconds.
		Log.d(tag_, String.format("getTrackInfo(%d) -> %s", track,
				String.format("TrackInfo(%s, %dus)", ret.mimeType,
						ret.durationUs)));
		return ret;
	}

	@Override
	public void enable(int track, long positionUs) {
		wrappedSampleSourceReader_.enable(track, positionUs);
		Log.d(tag_, String.format("enable(%d, %dus)", track, positionUs));
	}

	@Override
	public void disable(int track) {
		wrappedSampleSourceReader_.disable(track);
		Log.d(tag_, String.format("disable(%d)", track));
	}

	@Override
	public void maybeThrowError() throws IOException {
		try {
			wrappedSampleSourceReader_.maybeThrowError();
		} catch (IOException ex) {
			// Logs with the exception attached, then rethrows the same exception so the caller
			// sees the delegate's failure unchanged. The plain log line below is reached only when
			// no IOException was thrown.
			Log.d(tag_, String.format("maybeThrowError()"), ex);
			throw ex;
		}

		Log.d(tag_, String.format("maybeThrowError()"));
	}

	@Override
	public boolean continueBuffering(int track, long positionUs) {
		boolean ret = wrappedSampleSourceReader_.continueBuffering(track,
				positionUs);
		Log.d(tag_,
				String.format("continueBuffering(%d, %dus) -> %s", track,
						positionUs, Boolean.toString(ret)));
		return ret;
	}

	@Override
	public int readData(int track, long positionUs,
			MediaFormatHolder formatHolder, SampleHolder sampleHolder,
			boolean onlyReadDiscontinuity) {
		// The delegate fills formatHolder and sampleHolder. This wrapper only reads them back for
		// the log and leaves them as the delegate left them.
		int ret = wrappedSampleSourceReader_.readData(track, positionUs,
				formatHolder, sampleHolder, onlyReadDiscontinuity);

		String retString;
		// Names the result code for the log; a value that matches none of the five constants is
		// logged as its number.
		switch (ret) {
		case SampleSource.DISCONTINUITY_READ:
			retString = "DISCONTINUITY_READ";
			break;
		case SampleSource.END_OF_STREAM:
			retString = "END_OF_STREAM";
			break;
		case SampleSource.FORMAT_READ:
			retString = "FORMAT_READ";
			break;
		case SampleSource.NOTHING_READ:
			retString = "NOTHING_READ";
			break;
		case SampleSource.SAMPLE_READ:
			retString = "SAMPLE_READ";
			break;
		default:
			retString = Integer.toString(ret);
			break;
		}

		// The format holder is described only when the result is FORMAT_READ, and the sample
		// holder only when it is SAMPLE_READ; for any other result each is shown as "null". DRM
		// init data and crypto info are logged only as present or absent. The sample buffer is
		// logged as its position and limit.
		Log.d(tag_, String
				.format("readData(%d, %dus, %s, %s, %s) -> %s",
						track,
						positionUs,
						ret != SampleSource.FORMAT_READ ? "null" : String
								.format("MediaFormatHolder(%s, %s, %dus, %dx%d, %dHz)",
										Boolean.toString(formatHolder.drmInitData != null),
										formatHolder.format.mimeType,
										formatHolder.format.durationUs,
										formatHolder.format.width,
										formatHolder.format.height,
										formatHolder.format.sampleRate),
						ret != SampleSource.SAMPLE_READ ? "null" : String
								.format("SampleHolder(%s, %s, %d, %d, %dus, %s)",
										Boolean.toString(sampleHolder.cryptoInfo != null),
										sampleHolder.data == null ? "null"
												: String.format(
														"ByteBuffer(%d, %d)",
														sampleHolder.data.position(),
														sampleHolder.data.limit()),
										sampleHolder.size, sampleHolder.flags,
										sampleHolder.timeUs,
										sampleHolder.formatId),
						Boolean.toString(onlyReadDiscontinuity), retString));

		return ret;
	}

	@Override
	public void seekToUs(long positionUs) {
		wrappedSampleSourceReader_.seekToUs(positionUs);
		Log.d(tag_, String.format("seekToUs(%dus)", positionUs));
	}

	@Override
	public long getBufferedPositionUs() {
		long ret = wrappedSampleSourceReader_.getBufferedPositionUs();
		Log.d(tag_, String.format("getBufferedPositionUs() -> %dus", ret));
		return ret;
	}

	@Override
	public void release() {
		wrappedSampleSourceReader_.release();
		Log.d(tag_, String.format("release()"));
	}
}
