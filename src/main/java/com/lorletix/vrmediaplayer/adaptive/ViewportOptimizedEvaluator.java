package com.lorletix.vrmediaplayer.adaptive;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.chunk.MediaChunk;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.Assertions;
import com.lorletix.vrmediaplayer.VrLog;
import com.lorletix.vrmediaplayer.VrMediaPlayer;
import com.lorletix.vrmediaplayer.mpd.VrFormat;
import com.lorletix.vrmediaplayer.mpd.VrMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ViewportOptimizedEvaluator.
 *
 * This FormatEvalutor selects the video format for the next chunk given the predicted viewport,
 * network bitrate measurement and prefetch buffer occupancy.
 */
public class ViewportOptimizedEvaluator extends AdaptiveViewportEvaluator {
  private static final String TAG = "ViewportOptimizedEvaluator";
  // SafeGuard to handle "meta-estimation" of bitrate
  private static final double BITRATE_ESTIMATION_BUFFER_DEGRADE = 0.5;

  /**
   * Constructor.
   *
   * @param vrMediaPlayer the player this evaluator selects formats for
   * @param bandwidthMeter Meter that is used to estimate the available bandwidth
   * @param maxInitialBitrate The maximum allowed bitrate for the first evaluation
   * @param bandwidthFraction fraction of the measured bandwidth to use
   * @param chunkFractionToPlay fraction of a chunk used for the estimation
   * @param initialReponseTimeUs initial response time in microseconds
   */
  public ViewportOptimizedEvaluator(VrMediaPlayer vrMediaPlayer,
                                    BandwidthMeter bandwidthMeter,
                                    long maxInitialBitrate,
                                    double bandwidthFraction,
                                    double chunkFractionToPlay,
                                    long initialReponseTimeUs) {
    super(vrMediaPlayer, bandwidthMeter, maxInitialBitrate, bandwidthFraction,
              chunkFractionToPlay, initialReponseTimeUs);
  }

  /**
   * {@inheritDoc}
   * <br>
   * <br>Selects the formats closest to the predicted viewport and picks the one that can be
   * fetched in time with the current bandwidth estimate.
   */
  @Override
  public void evaluate(List<? extends MediaChunk> queue, long playbackPositionUs,
                       Format[] formats, FormatEvaluator.Evaluation evaluation) {
    // Kept so that the trigger is set only when the selected format object differs by reference
    // from the one passed in.
    Format current = evaluation.format;
    long effectiveBitrate = getEffectiveBitrate();
    long effectiveResponseTimeUs = getEffectiveResponseTimeUs();
    // The time until the next chunk is also the horizon for the head orientation prediction in
    // selectBestFormats.
    long timeTillNextChunkUs = getTimeTillNextChunkUs(queue, playbackPositionUs);

    // Make the selection. Fall back to the last format if nothing was selected.
    List<Format> bestFormats = selectBestFormats(formats, timeTillNextChunkUs);
    // The fallback takes the last entry of formats. The log message assumes formats arrive with
    // the lowest bitrate last.
    if (bestFormats.isEmpty()) {
      VrLog.d(TAG,
              "No supported formats available, selecting one with the lowest bitrate.");
      evaluation.format = formats[formats.length - 1];
    } else {
      // With an empty buffer queue select a format under the degraded estimated bitrate.
      if (queue.isEmpty()) {
        VrLog.d(TAG, "Buffer queue is empty. Select format"
                     + " bitrate under degraded estimated bitrate.");
                // With nothing queued there is no timing to work from, so only half of the
                // estimate is allowed. For example, 4,000,000 bps gives a cap of 2,000,000 bps.
                evaluation.format = selectFormatBelowBitrate(bestFormats,
                        (long)(effectiveBitrate * BITRATE_ESTIMATION_BUFFER_DEGRADE));
      } else {
        // If we've got a queue, then prefetch to fill it.
        selectIdealFormatAndQueueSize(evaluation, queue, playbackPositionUs, bestFormats,
                                      effectiveBitrate, effectiveResponseTimeUs);
      }

      // The format may now be null, after the last chunk. The trigger is still set then, but
      // nothing is logged.
      if (evaluation.format != current) {
        evaluation.trigger = 10001;
        if (evaluation.format != null) {
          VrLog.d(TAG, "New ideal format: " + evaluation.format.id + " bitrate: " +
                  evaluation.format.bitrate);
        }
      }
    }
  }

  /**
   * Selects the highest bitrate that is equal to or just under the effectiveBitrate.
   * If there are no bitrates that are under the effectiveBitrate, then the lowest is selected.
   *
   * @param bestFormats sorted descendingly list of formats to select from
   * @param effectiveBitrate maximum bitrate that can be used for selection
   * @return format that fits under the limit or the lowest format
   */
  private Format selectFormatBelowBitrate(List<Format> bestFormats, long effectiveBitrate) {
            // An empty list returns null.
            if (!bestFormats.isEmpty()) {
                Format lowestBitrateFormat = bestFormats.get(0);
                // The list is ordered by video size, not bitrate, so this returns the largest
                // format that fits the cap. The lowest-bitrate fallback matters only when nothing
                // fits, and by then every entry has been scanned.
                for (Format f : bestFormats) {
                    if (f.bitrate <= effectiveBitrate) {
                        return f;
                    } else if (f.bitrate < lowestBitrateFormat.bitrate) {
                        lowestBitrateFormat = f;
                    }
                }
                return lowestBitrateFormat;
            }
            return null;
        }

  /**
   * Provides the highest quality format, that can be fetched for the decoding deadline specified
   *
   * @param deadlineTimeUs playback timestamp that each format has to be decodable for
   * @param bestFormats descendingly sorted format list to traverse for high quality ones first
   * @param chunkIndex index of the chunk to be fetched
   * @param chunkLengthUs chunk playback length in microseconds
   * @param effectiveBitrate bitrate that is accountable to be used by the player, given previous
   *     estimates
   * @param effectiveResponseTimeUs response time that is accountable to be used by the player,
   *     given previous estimates
   * @return highest quality format decodable for the deadline specified or the lowest quality
   *     format, in case none meets that criterion
   */
  private AdaptiveViewportEvaluator.FormatAndEstimatedTime selectBestFormatForDeadline(
                             long deadlineTimeUs,
                             List<Format> bestFormats,
                             int chunkIndex,
                             long chunkLengthUs,
                             long effectiveBitrate,
                             long effectiveResponseTimeUs) {
    // The returned time belongs to the returned format, which is the last one estimated. An empty
    // list yields a null format and a time of 0.
    long timeToLoadChunkUs = 0;
    Format timeToDeadlineSelectedFormat = null;
    // Selecting a format that satisfies the current (given the queue size
    // adjusted) time to load and play this GOP
    for (int i = 0; i < bestFormats.size(); ++i) {
      Format fmt = bestFormats.get(i);
      timeToLoadChunkUs = estimateTimeToPlayUs(fmt, chunkIndex, chunkLengthUs, effectiveBitrate,
                                               effectiveResponseTimeUs);
      // Selection criterion #1 - is the time to load GOP shorter than next GOP's start.
      // Selection criterion #2 - is the selected bitrate to low enough to keep up with the stream.
      if ((timeToLoadChunkUs < deadlineTimeUs * loadTimeSafeGuard) &&
          (fmt.bitrate <= effectiveBitrate)) {
        timeToDeadlineSelectedFormat = fmt;
        break;
      }
      // If no format satisfies the criteria, we will end up getting the last one.
      timeToDeadlineSelectedFormat = fmt;
    }

    return new AdaptiveViewportEvaluator.FormatAndEstimatedTime(
                                          timeToDeadlineSelectedFormat,
                                          timeToLoadChunkUs);
  }

  /**
   * Determines whether the newFormat can replace the currentFormat.
   *
   * If the currentFormat is wider than the newFormat, the decision is made based on the width
   * ratio and the angular distance between the centers of both formats. Otherwise the newFormat
   * is rejected only if the currentFormat is still among the best formats and the newFormat
   * does not have a higher bitrate.
   *
   * @param newFormat possible new format to be downloaded and played back
   * @param currentFormat currently selected format in the evaluator queue
   * @param bestFormats a list of currently best formats
   * @return boolean based on whether or not it is desired to replace the currentFormat with the
   *         newFormat
   */
  private boolean isFormatBetter(Format newFormat, Format currentFormat,
                                 List<Format> bestFormats) {
    boolean dropInNewFormat;

    // Equal widths fall through to the bitrate branch below.
    if (currentFormat.width > newFormat.width) {
      // The current format is wider than the new one. Decide based on the angular distance
      // between the centers of both formats.
      Assertions.checkState(currentFormat instanceof VrFormat);
      VrMetadata.YawPitch currYawPitch = ((VrFormat)currentFormat).getVrMetadata().getYawPitch();
      Assertions.checkState(newFormat instanceof VrFormat);
      VrMetadata.YawPitch newYawPitch = ((VrFormat)newFormat).getVrMetadata().getYawPitch();

      // Now, given angular distance and video sizes, we can decide whether we can drop off
      // the currect format for the newFormat
      double angularDistance = AdaptiveViewportMath.angularDistance(
                newYawPitch.yaw, newYawPitch.pitch, currYawPitch.yaw, currYawPitch.pitch);
      // Drop in newFormat if the width-weighted distance beyond 45 degrees is large enough
      dropInNewFormat =
              (double) newFormat.width / currentFormat.width * (angularDistance - Math.PI / 4) > 1.0;
    } else if ((bestFormats.contains(currentFormat)) &&
               (newFormat.bitrate <= currentFormat.bitrate)) {
      // The newFormat is not wider and does not have a higher bitrate than the
      // currentFormat - don't pick it.
      dropInNewFormat = false;
    } else {
      // The current format can be dropped in favour of newFormat.
      dropInNewFormat = true;
    }

    return dropInNewFormat;
  }

  /**
   * Goes through the current fetch queue and checks for every chunk whether a better format can
   * be fetched before the chunk is played. If so, the queue is cut at that position and the
   * better format is selected. Otherwise a format is selected for the chunk following the queue.
   */
  private void selectIdealFormatAndQueueSize(
                                FormatEvaluator.Evaluation evaluation,
                                List<? extends MediaChunk> queue,
                                long currentPlayPositionUs,
                                List<Format> bestFormats,
                                long effectiveBitrate,
                                long effectiveResponseTimeUs) {
    // Picking any chunk from the list would suffice, they all have the same duration
    MediaChunk mediaChunk = queue.iterator().next();
    // evaluate calls this only with a non-empty queue, so the first element exists.
    long chunkLengthUs = mediaChunk.endTimeUs - mediaChunk.startTimeUs;

    long totalTimeToLoadUs;

    // Terminating case #N+1. Leave the evaluation untouched while the decoder queue is stuck.
    if (isDecoderQueueStuck(queue, currentPlayPositionUs)) {
      // Returning here leaves format and queueSize exactly as they came in.
      return;
    }

    // Iterate over every element of the current queue and decide whether a better format can be
    // loaded by the playback time of that chunk. In that case - cut off the queue at that
    // position to give ExoPlayer a chance to change the fetched format.
    for (int queuePos = 0; queuePos < queue.size(); ++queuePos) {
      MediaChunk chunk = queue.get(queuePos);

      // Current time budget to load and play the next GOP
      long uSecForNextChunk = chunk.startTimeUs - currentPlayPositionUs;

      // To choose the ideal bitrate for the current slot, use the time needed until this GOP
      AdaptiveViewportEvaluator.FormatAndEstimatedTime fet = selectBestFormatForDeadline(
              uSecForNextChunk, bestFormats, chunk.chunkIndex, chunkLengthUs, effectiveBitrate,
              effectiveResponseTimeUs);

      totalTimeToLoadUs = fet.estimatedTimeUs;
      Format timeToDeadlineSelectedFormat = fet.format;

      // Format selection logic
      if (uSecForNextChunk >= totalTimeToLoadUs) {
        // The selected format can be loaded before this chunk is played. Cut the queue here if
        // it is better than the format already queued.
        if (isFormatBetter(timeToDeadlineSelectedFormat, chunk.format, bestFormats)) {
          VrLog.d(TAG, "Cut the queue at position #" + queuePos +
                        " \nTime to fetch is " + totalTimeToLoadUs / 1e6 + "s out of " +
                        uSecForNextChunk / 1e6 + "s before this GOP" +
                        ". Old format " + chunk.format.id +
                        ", new format " + timeToDeadlineSelectedFormat.id +
                        ". Current position " + currentPlayPositionUs + "us" +
                        ". Chunk start time " + chunk.startTimeUs + "us" +
                        ". Chunk index " + chunk.chunkIndex);
          evaluation.format = timeToDeadlineSelectedFormat;
          // Keeps the chunks before queuePos and drops this one and all later ones, so the new
          // format is fetched from this slot.
          evaluation.queueSize = queuePos;
          return;
        }
      }
    }

    // Terminating case #N+2. The last chunk of the stream is fetched.
    MediaChunk lastChunk = queue.get(queue.size() - 1);
    // No chunk follows the last one, so no format is selected.
    if (lastChunk.isLastChunk) {
      evaluation.format = null;
      return;
    }

    // Before the player is ready, the quick fill under the halved estimate takes priority over
    // deadline fitting.
    if (!isVrMediaPlayerReady()) {
      // Terminating case #N+3. Filling the ExoPlayer's buffer right away.
      // Do not attempt on selecting a best match format if it is not needed. Select a chunk that
      // just fits under currently measured (and degraded) bandwidth.
      evaluation.format = selectFormatBelowBitrate(bestFormats,
              (long)(effectiveBitrate * BITRATE_ESTIMATION_BUFFER_DEGRADE));
      return;
    } else { // We hit the end of queue boundary.
      // Terminating case #N+4. Select the format for the chunk following the queue.
      long uSecForNextChunk = lastChunk.endTimeUs - currentPlayPositionUs;
      evaluation.format = selectBestFormatForDeadline(uSecForNextChunk, bestFormats,
              lastChunk.chunkIndex + 1, chunkLengthUs,
              effectiveBitrate, effectiveResponseTimeUs).format;
    }
  }

  /**
   * Selection logic to find the formats closest to the predicted viewport center, plus all
   * zero offset formats.
   *
   * @param formats a list of formats that is are content specific available
   * @param timeTillNextChunkUs time delta to the next chunk, used for the head orientation
   * prediction
   * @return the selected formats sorted by decreasing video size
   */
  private List<Format> selectBestFormats(Format[] formats, long timeTillNextChunkUs) {
    // Get the predicted viewport center.
    float[] currentPredictedPosition =
            getHeadOrientationPrediction(timeTillNextChunkUs / 1000);

    // Selection of the best representation for each X,Y coordinate (at one GOP moment)
    List<Format> bestFormats = new ArrayList<Format>();
    List<Format> zeroOffsetFormats = new ArrayList<Format>();
    // Acts as an upper bound. The first distance below it starts the list.
    double lowestDistanceFromUserViewport = 1000.0;

    for (int i = 0; i < formats.length; i++) {
      Assertions.checkState(formats[i] instanceof VrFormat);
      VrFormat format = (VrFormat)formats[i];
      // Zero-offset formats bypass the distance test and are always candidates.
      if (format.getVrMetadata().isZeroOffset()) {
        // all zero segments are treated as possible candidates all the time
        zeroOffsetFormats.add(format);
        continue;
      }

      VrMetadata.YawPitch positionFov = format.getVrMetadata().getYawPitch();
      double angularDistance =
              AdaptiveViewportMath.angularDistance(
                  positionFov.yaw, positionFov.pitch,
                  currentPredictedPosition[0], currentPredictedPosition[1]);

      // The 1e-9 margin treats near-equal floating point distances as ties, so formats that are
      // equally close stay together in the list.
      if (angularDistance < lowestDistanceFromUserViewport - 1e-9) {
        bestFormats.clear(); // a better match is found, wipe the previous format
        bestFormats.add(format);
        lowestDistanceFromUserViewport = angularDistance;
      } else if (angularDistance <=
              lowestDistanceFromUserViewport + 1e-9) {
        bestFormats.add(format); // we already have a best match format, just add it
      }
    }
    // Appended before sorting, so the final order depends only on the comparator.
    bestFormats.addAll(zeroOffsetFormats); // append the zero offsets

    // store the formats in decreasing order of their video size
    Collections.sort(bestFormats, VrFormat.DECREASING_VIDEO_SIZE_COMPARATOR);

    return bestFormats;
  }
}
