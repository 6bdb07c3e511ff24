/*
 * Plays the view prediction track as an ExoPlayer TrackRenderer. It reads samples from track 0 of
 * its SampleSource, decodes each as UTF-8 JSON and hands it to a ViewPredictionDataHandler, then
 * forwards landscape lookups to that handler. Each loaded sample replaces the landscapes of the
 * one before. The renderer reports ready and ended only once the source signals end of stream, and
 * an enable or a seek resets that flag so reading starts again.
 */
package com.lorletix.vrmediaplayer.adaptive;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ViewPredictionTrackRenderer extends TrackRenderer {
    private static final String TAG = ViewPredictionTrackRenderer.class.getSimpleName();
    private static final int MSG_UPDATE_LANDSCAPE = 0;

    private final MediaFormatHolder formatHolder;
    private final SampleSource.SampleSourceReader source;
    private final SampleHolder sampleHolder;
    private boolean inputStreamEnded = false;
    private boolean dataEnded = false;
    private ViewPredictionDataHandler dataHandler;

    public ViewPredictionTrackRenderer(SampleSource source) {
        this.source = source.register();
        this.sampleHolder = new SampleHolder(SampleHolder.BUFFER_REPLACEMENT_MODE_NORMAL);
        this.formatHolder = new MediaFormatHolder();

        this.dataHandler = new ViewPredictionDataHandler();
    }

    @Override
    protected int doPrepare(long positionUs) {
        // Returning the unprepared state makes the player call doPrepare again until the source is
        // ready.
        boolean sourcePrepared = source.prepare(positionUs);
        return !sourcePrepared ? TrackRenderer.STATE_UNPREPARED : TrackRenderer.STATE_PREPARED;
    }

    @Override
    protected void onEnabled(long positionUs, boolean joining) {
        // Only track 0 is used.
        source.enable(0, positionUs);
        seekToInternal();
    }

    @Override
    protected void seekTo(long timeUs) {
        source.seekToUs(timeUs);
        seekToInternal();
    }

    private void seekToInternal() {
        inputStreamEnded = false;
        dataEnded = false;
    }

    @Override
    protected void doSomeWork(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // Lets the source keep loading before each read attempt.
        source.continueBuffering(0, positionUs);

        if (!inputStreamEnded) {
            // Cleared so the previous sample's bytes are not counted again.
            sampleHolder.clearData();
            int result =
                source.readData(0, positionUs, formatHolder, sampleHolder, false);
            if (result == SampleSource.SAMPLE_READ) {
                // Decodes exactly sampleHolder.size bytes from the start of the buffer.
                String predPosData = new String(sampleHolder.data.array(), 0, sampleHolder.size, StandardCharsets.UTF_8);
                // The result is not checked; a sample that fails to parse leaves the handler with
                // no landscapes, since loading clears it first.
                dataHandler.loadPredictionDataFromString(predPosData);
            } else if (result == SampleSource.END_OF_STREAM) {
                // Other read results, such as nothing ready yet or a format, change nothing, and
                // the next call reads again.
                inputStreamEnded = true;
            }
        }
     }

    @Override
    protected void onDisabled() {
        source.disable(0);
    }

    @Override
    protected void onReleased() {
        source.release();
    }

    @Override
    protected void maybeThrowError() throws ExoPlaybackException {
        try {
            source.maybeThrowError();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }

    @Override
    protected long getDurationUs() {
        // Lets the player take the duration from the other tracks.
        return TrackRenderer.MATCH_LONGEST_US;
    }

    @Override
    protected long getBufferedPositionUs() {
        // Reports the track as fully buffered.
        return TrackRenderer.END_OF_TRACK_US;
    }

    @Override
    protected boolean isEnded() {
        // isEnded and isReady both follow end of stream, so the renderer counts as ready only
        // after it has read the whole track.
        return inputStreamEnded;
    }

    @Override
    protected boolean isReady() {
        return inputStreamEnded;
    }

    /**
     * The lookups return null before any data has loaded, since the handler's list is then empty.
     */
    public ViewPredictionDataHandler.Landscape getNextNonOverlapLandscape(ViewPredictionDataHandler.Landscape l) {
        return dataHandler.getNextNonOverlapLandscape(l);
    }

    public ViewPredictionDataHandler.Landscape getNextNonOverlapLandscape(
            ViewPredictionDataHandler.LandscapePoly55 l) {
        return dataHandler.getNextNonOverlapLandscape(l);
    }

    public ViewPredictionDataHandler.Landscape getLandscapeAfterPositionMs(long positionMs) {
        return dataHandler.getLandscapeAfterPositionMs(positionMs);
    }

    public ViewPredictionDataHandler.Landscape getLandscapeByPositionMs(long positionMs) {
        return dataHandler.getLandscapeByPositionMs(positionMs);
    }
}
