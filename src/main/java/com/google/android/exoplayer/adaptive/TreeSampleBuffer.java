/*
 * Buffers media samples per chunk. Each chunk's bytes go into fixed-length allocations from an
 * Allocator, held in an AllocationGroup together with a queue of sample records. A writer calls
 * prepareNewWriting, then appendData and commitSample as data arrives, and finishes with
 * maybeCommitChunk or cancelCurrentWritingSample; these write paths hold writingLock. A committed
 * group goes into a TreeMap keyed by chunk index. Readers peek, read and skip under the instance
 * monitor, always taking the lowest-index group next and releasing its allocations once it is
 * drained. mediaChunks tracks the chunks whose groups are currently held.
 */
package com.google.android.exoplayer.adaptive;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.chunk.BaseMediaChunk;
import com.google.android.exoplayer.extractor.ExtractorInput;
import com.google.android.exoplayer.upstream.Allocation;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.Assertions;
import com.google.android.exoplayer.util.ParsableByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;

/**
 * A sample buffer that uses a tree map.
 */
final class TreeSampleBuffer {
  private static final String TAG = "TreeSampleBuffer";
  /**
   * Starting size of the scratch array that holds encryption headers; ensureCapacity grows it for
   * larger subsample tables.
   */
  private static final int INITIAL_SCRATCH_SIZE = 32;
  
  /**
   * When true, a reader that has used up every committed group adopts the group still being
   * written, instead of reporting that no sample is available.
   */
  private boolean canReadWritingGroup = false;

  public TreeSampleBuffer setCanReadWritingGroup(boolean canReadWritingGroup) {
	this.canReadWritingGroup = canReadWritingGroup;
	return this;
}

/**
 * offset is the sample's starting byte within its group's concatenated allocations. group links
 * the sample back to the chunk that supplies its format id.
 */
private static final class Sample {
	public long timeUs;
    public int sampleFlags;
    public int size;
    public long offset;
    public byte[] encryptionKey;
    public AllocationGroup group;
  }

  private static final class AllocationGroup {
	  /**
	   * The chunk whose bytes and samples this group holds; the constructor rejects null.
	   */
	  public final BaseMediaChunk chunk;
	public final List<Allocation> data;
	public Allocation lastAllocation;
	  /**
	   * -1 means no allocation exists yet, so the first prepareForAppend allocates one.
	   */
	  public int lastAllocationOffset = -1;
	  /**
	   * Counts every byte appended across all allocations; commitSample derives sample offsets
	   * from it.
	   */
	  public int totalBytesWritten = 0;
	public final Queue<Sample> samples;

	/**
	 * Set once the reader has polled from or locked this group. maybeCommitChunk replaces a
	 * same-index reading group only while this is still false.
	 */
	public boolean startedReading = false;
	
    public AllocationGroup(BaseMediaChunk chunk) {
    	Assertions.checkNotNull(chunk);
    	
    	this.data = new ArrayList<Allocation>();
        this.samples = new LinkedList<Sample>();
        this.chunk = chunk;
	}
  }

  /**
   * Chunks are added when their group is committed: at the end, or at the slot of a replaced
   * group. An adopted or swapped-in group's chunk is added at the front. releaseAllocationGroup
   * removes the chunk again. getMediaChunks returns an unmodifiable view of this list, so callers
   * see these changes without being able to make their own.
   */
  private final LinkedList<BaseMediaChunk> mediaChunks;
  private final List<BaseMediaChunk> readOnlyMediaChunks;
  
  private final Allocator allocator;
  /**
   * readData uses this length to split an absolute byte offset into an allocation index and a
   * position within that allocation.
   */
  private final int allocationLength;

  // user read only, remove, add on the writing part
  private final TreeMap<Integer, AllocationGroup> dataQueue;
  // user read only, set on the writing part
  private AllocationGroup currentWritingGroup;
  private AllocationGroup currentReadingGroup;
  
  private final ParsableByteArray scratch;
  private final SampleExtrasHolder extrasHolder;
  
  /**
   * Guards the writing group for writers, while reader paths use the instance monitor.
   * maybeCommitChunk, commitSample and cancelCurrentWritingSample take the monitor before
   * writingLock, so any path holding both must keep that order.
   */
  private final Object writingLock = new Object();
  
  private int index = 0;
   
  public TreeSampleBuffer(Allocator allocator) {
    this.allocator = allocator;
    this.allocationLength = allocator.getIndividualAllocationLength();

    this.dataQueue = new TreeMap<Integer, AllocationGroup>();
    this.extrasHolder = new SampleExtrasHolder();
    
    this.scratch = new ParsableByteArray(INITIAL_SCRATCH_SIZE);
    
    this.mediaChunks = new LinkedList<BaseMediaChunk>();
    this.readOnlyMediaChunks = Collections.unmodifiableList(mediaChunks);
  }

  public List<BaseMediaChunk> getMediaChunks() {
	  return readOnlyMediaChunks;
  }
  
  /**
   * Drains the queue first, then the reading group. The writing group is released only if it is a
   * different object, so a group the reader adopted is not released twice.
   */
  public synchronized void clear() {
	  while (!dataQueue.isEmpty()) {
		  releaseAllocationGroup(dataQueue.pollFirstEntry().getValue());
	  }
	  
	  releaseAllocationGroup(currentReadingGroup);
	  
	  if (currentReadingGroup != currentWritingGroup) {
		  releaseAllocationGroup(currentWritingGroup);
	  } 
	  
	  currentReadingGroup = null;
	  currentWritingGroup = null;
  }

  /**
   * Fills the holder's time, size, flags and format id without consuming the sample. The reading
   * group may still move to the next group along the way.
   */
  public boolean peekSample(SampleHolder holder) {
	  Sample sample = internalPeekSample();
	  if (sample == null) 
		  return false;
	  
	  fillSampleHolder(holder, sample);
	  return true;
  }

/**
 * Also stores the sample's offset and key in extrasHolder, which readSample and readEncryptionData
 * then use to find the sample's bytes.
 */
private void fillSampleHolder(SampleHolder holder, Sample sample) {
	holder.timeUs = sample.timeUs;
	  holder.size = sample.size;
	  holder.flags = sample.sampleFlags;
	  holder.formatId = sample.group.chunk.format.id;
	  extrasHolder.offset = sample.offset;
	  extrasHolder.encryptionKeyId = sample.encryptionKey;
}

  public void skipSample() {
	  internalPollSample();
  }
  
  /**
   * Peeks first so that the reading group has moved to the group owning the returned sample before
   * its head is removed. If that group's queue is empty, poll returns null and removes nothing.
   */
  public synchronized Sample internalPollSample() {
	Sample sample = internalPeekSample();
	if (currentReadingGroup != null) {
		currentReadingGroup.samples.poll();
		currentReadingGroup.startedReading = true;
	}
	
	return sample;
  }
  
  /**
   * Loops until the reading group has a sample. A drained group is released unless the writer
   * still owns it, in which case null is returned so the writer can add more. For example, if
   * group 2 is drained and the queue holds 3 and 5, group 2 is released and group 3 is pulled.
   */
  private synchronized Sample internalPeekSample() {
	  while (currentReadingGroup == null || currentReadingGroup.samples.isEmpty()) {
		  if (currentReadingGroup != null) {
			  if (currentReadingGroup == currentWritingGroup) {
				  // The writing part is using it.
				  return null; 
			  }
			  
			  releaseAllocationGroup(currentReadingGroup);
			  currentReadingGroup = null;
		  }
		  
		  if (!dataQueue.isEmpty()) {
			  currentReadingGroup = dataQueue.pollFirstEntry().getValue();
		  } else if (canReadWritingGroup && currentWritingGroup != null) {
			  currentReadingGroup = currentWritingGroup;
			  mediaChunks.add(0, currentWritingGroup.chunk);
			  Log.d(TAG, "Going to read the currentWritingGroup");
		  } else {
			  return null; // nothing is there
		  }
		  
		  Log.d(TAG, "Pulled currentReadingGroup at " + currentReadingGroup.chunk.chunkIndex);
	  }
	  
	  return currentReadingGroup.samples.peek();
  }

/**
 * Returns each allocation to the allocator and drops the chunk from mediaChunks. Clearing the data
 * list makes a second release of the same group free nothing more. The group's sample queue is
 * left as it is.
 */
private void releaseAllocationGroup(AllocationGroup allocationGroup) {
	if (allocationGroup != null) { 
		  for (Allocation a : allocationGroup.data)
			  allocator.release(a);
		  
		  mediaChunks.remove(allocationGroup.chunk);
		  
		  allocationGroup.lastAllocation = null;
		  allocationGroup.data.clear();
	  }
}

/**
 * Returns the latest sync-sample time at or before timeUs, or -1 if there is none. The walk stops
 * at the first sample later than timeUs, so later samples are never checked. For example, samples
 * at 0 (sync), 40, 80 (sync) and 120 with timeUs 100 give 80.
 */
private long findMaxKeyframeTimeUsBefore(AllocationGroup allocationGroup, long timeUs) {
	long resultTimeUs = -1;
	 
	  for (Sample sample : allocationGroup.samples) {
		  if (sample.timeUs > timeUs)
			  break;
		  
		  if ((sample.sampleFlags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
			  resultTimeUs = sample.timeUs;
		  }
	  }
	
	return resultTimeUs;
}

/**
 * Returns false when timeUs lies beyond the end of the last queued chunk, or beyond the reading
 * chunk if the queue is empty, or when no keyframe at or before timeUs exists. Otherwise it takes
 * the latest such keyframe across the reading group and every queued group, and skips samples
 * until the head is at that time.
 */
public synchronized boolean skipToKeyframeBefore(long timeUs) {
	 if (!dataQueue.isEmpty() && dataQueue.lastEntry().getValue().chunk.endTimeUs < timeUs) {
		  return false;
	  }

	  long maxKeyframeTimeUs = -1;
	  if (currentReadingGroup != null) {
		  if (dataQueue.isEmpty() && currentReadingGroup.chunk.endTimeUs < timeUs) {
			  return false;
		  }
		  maxKeyframeTimeUs = findMaxKeyframeTimeUsBefore(currentReadingGroup, timeUs);
	  }

	  for (AllocationGroup allocationGroup : dataQueue.values()) {
		  maxKeyframeTimeUs = Math.max(maxKeyframeTimeUs, findMaxKeyframeTimeUsBefore(allocationGroup, timeUs));
	  }
	  
	  if (maxKeyframeTimeUs == -1) {
		  return false;
	  }
	  
	  Sample sample = internalPeekSample();
	  while (sample.timeUs < maxKeyframeTimeUs) {
		  skipSample(); 
		  sample = internalPeekSample();
	  }
	  
	  return true;
}
  
  /**
   * Polls the sample, strips any encryption header (this advances extrasHolder.offset and reduces
   * holder.size), then copies the payload into holder.data.
   */
  public boolean readSample(SampleHolder holder) {
    Sample sample = internalPollSample();
    if (sample == null) {
      return false;
    }

    fillSampleHolder(holder, sample);
    
    if (holder.isEncrypted()) {
      readEncryptionData(holder, extrasHolder);
    }
    
    // Replaces the buffer when it is absent or smaller than the sample. If it is still null
    // afterwards, no bytes are copied but true is still returned.
    if (holder.data == null || holder.data.capacity() < holder.size) {
    	 holder.replaceBuffer(holder.size);
    }
    
    if (holder.data != null) {
    	if (holder.size > holder.data.capacity()) {
    		// Truncate to avoid TOO BIG error.
    		Log.w(TAG, "Sample size " + holder.size + " is larger than the current buffer capacity " + holder.data.capacity() + ". Going to truncate the frame.");
    		holder.size = holder.data.capacity();
    	}
    	    	
    	// readData always reads from currentReadingGroup, which is correct here because
    	// internalPollSample left the polled sample's group there.
    	readData(extrasHolder.offset, holder.data, holder.size);
    }
    return true;
  }

  /**
   * Header layout: one signal byte, whose top bit flags subsample encryption and whose low 7 bits
   * give the IV size. Then come the IV, an optional 2-byte subsample count, and 6 bytes per
   * subsample (a 2-byte clear size and a 4-byte encrypted size). For example, signal 0x88 means
   * subsamples with an 8-byte IV, and a count of 2 means a 12-byte table.
   */
  private void readEncryptionData(SampleHolder sampleHolder, SampleExtrasHolder extrasHolder) {
    long offset = extrasHolder.offset;
    
    // Read the signal byte.
    readData(offset, scratch.data, 1);
    offset++;
    byte signalByte = scratch.data[0];
    boolean subsampleEncryption = (signalByte & 0x80) != 0;
    int ivSize = signalByte & 0x7F;

    // Read the initialization vector.
    if (sampleHolder.cryptoInfo.iv == null) {
      sampleHolder.cryptoInfo.iv = new byte[16];
    }
    // At most 16 IV bytes are copied, but the offset advances by the full ivSize, so any bytes
    // beyond 16 are skipped.
    readData(offset, sampleHolder.cryptoInfo.iv,
        Math.min(ivSize, sampleHolder.cryptoInfo.iv.length));
    offset += ivSize;

    // Read the subsample count, if present.
    int subsampleCount;
    if (subsampleEncryption) {
      readData(offset, scratch.data, 2);
      offset += 2;
      scratch.setPosition(0);
      subsampleCount = scratch.readUnsignedShort();
    } else {
      subsampleCount = 1;
    }

    // Write the clear and encrypted subsample counts if necessary.
    int[] clearDataSizes = sampleHolder.cryptoInfo.numBytesOfClearData;
    // Existing arrays are reused when they are large enough; otherwise fresh arrays of exactly
    // subsampleCount entries are used.
    if (clearDataSizes == null || clearDataSizes.length < subsampleCount) {
      clearDataSizes = new int[subsampleCount];
    }
    int[] encryptedDataSizes = sampleHolder.cryptoInfo.numBytesOfEncryptedData;
    if (encryptedDataSizes == null || encryptedDataSizes.length < subsampleCount) {
      encryptedDataSizes = new int[subsampleCount];
    }
    
    if (subsampleEncryption) {
      int subsampleDataLength = 6 * subsampleCount;
      ensureCapacity(scratch, subsampleDataLength);
      readData(offset, scratch.data, subsampleDataLength);
      offset += subsampleDataLength;
      scratch.setPosition(0);
      for (int i = 0; i < subsampleCount; i++) {
        clearDataSizes[i] = scratch.readUnsignedShort();
        encryptedDataSizes[i] = scratch.readUnsignedIntToInt();
      }
    } else {
      clearDataSizes[0] = 0;
      // Without subsamples the whole rest of the sample is encrypted. For example, size 100 minus
      // a signal byte and an 8-byte IV gives 91.
      encryptedDataSizes[0] = sampleHolder.size - (int) (offset - extrasHolder.offset);
    }
    
    // Populate the cryptoInfo.
    sampleHolder.cryptoInfo.set(subsampleCount, clearDataSizes, encryptedDataSizes,
        extrasHolder.encryptionKeyId, sampleHolder.cryptoInfo.iv, MediaCodec.CRYPTO_MODE_AES_CTR);

    // Adjust the offset and size to take into account the bytes read.
    int bytesRead = (int) (offset - extrasHolder.offset);
    // Moves past the header so that readSample copies only the payload, with the reduced size.
    extrasHolder.offset += bytesRead;
    sampleHolder.size -= bytesRead;
  }

  /**
   * Copies across allocation boundaries. With allocationLength 65536, position 65500 and length
   * 100, it copies 36 bytes from allocation 0, then 64 bytes from the start of allocation 1. Array
   * targets are written at index length - remaining, while ByteBuffer targets advance their own
   * position.
   */
  private void readData(long absolutePosition, int length, ByteBuffer target, byte[] targetArray) {
	  Assertions.checkNotNull(currentReadingGroup);
	  
    int remaining = length;
    while (remaining > 0) {
      int positionInAllocation = (int) (absolutePosition % allocationLength);
      int allocationIndex = (int) (absolutePosition / allocationLength);
      int toCopy = Math.min(remaining, allocationLength - positionInAllocation);
      Allocation allocation = currentReadingGroup.data.get(allocationIndex);
      if (target != null) {
        target.put(allocation.data, allocation.translateOffset(positionInAllocation), toCopy);
      } else {
        System.arraycopy(allocation.data, allocation.translateOffset(positionInAllocation),
            targetArray, length - remaining, toCopy);
      }
      absolutePosition += toCopy;
      remaining -= toCopy;
    }
  }
  
  private void readData(long absolutePosition, ByteBuffer target, int length) {
	  readData(absolutePosition, length, target, null);
  }
  
  private void readData(long absolutePosition, byte[] target, int length) {
    readData(absolutePosition, length, null, target);
  }
  
  /**
   * Replaces the backing array with a new one of exactly limit bytes when the current one is
   * smaller; the old contents are not copied.
   */
  private static void ensureCapacity(ParsableByteArray byteArray, int limit) {
    if (byteArray.limit() < limit) {
      byte[] data = new byte[limit];
      byteArray.reset(data, limit);
    }
  }
  
  /**
   * Reads up to {@code length} bytes from {@code dataSource} into this buffer,
   * resizing it if necessary.
   *
   * @return the number of bytes that were read.
   * @throws java.io.EOFException if the end of the source is encountered before {@code length} bytes
   *     are read.
   */
  public int appendData(DataSource dataSource, int length, boolean allowEndOfInput)
      throws IOException {
	synchronized(writingLock) { 
	    // The length is clipped to the space left in the current allocation, so one call may read
	    // fewer bytes than requested and the caller repeats it.
	    length = prepareForAppend(length);

	    int bytesRead = dataSource.read(currentWritingGroup.lastAllocation.data,
	    		currentWritingGroup.lastAllocation.translateOffset(currentWritingGroup.lastAllocationOffset),
	        length);
	    if (bytesRead == C.RESULT_END_OF_INPUT) {
	      if (allowEndOfInput) {
	        return C.RESULT_END_OF_INPUT;
	      }
	      throw new EOFException();
	    }

	    // Both counters advance: the in-allocation offset decides when a new allocation is needed,
	    // and the total feeds commitSample's offset arithmetic.
	    currentWritingGroup.lastAllocationOffset += bytesRead;
	    currentWritingGroup.totalBytesWritten += bytesRead;
	    return bytesRead;
	}
  }
  
  /**
   * A group that the reader has adopted is only detached, as on a commit: the reader keeps its
   * samples and releases it once they are read.
   */
  public synchronized void cancelCurrentWritingSample() {
	  synchronized (writingLock) {
		  // The group is released only when the reader has not adopted it; otherwise it is just
		  // detached.
		  if (currentWritingGroup != currentReadingGroup) {
			  releaseAllocationGroup(currentWritingGroup);
		  }
		  currentWritingGroup = null;
	  }
  }

  /**
   * Reads up to {@code length} bytes from {@code extractorInput} into this buffer, resizing the
   * buffer if necessary.
   *
   * @param input The {@link ExtractorInput} from which to read.
   * @param length The maximum number of bytes to read from the input.
   * @param allowEndOfInput True if encountering the end of the input having read no data is
   *     allowed, and should result in {@link com.google.android.exoplayer.C#RESULT_END_OF_INPUT} being
   *     returned. False if it should be considered an error, causing an {@link java.io.EOFException}
   *     to be thrown.
   */
  public int appendData(ExtractorInput input, int length, boolean allowEndOfInput) throws IOException,
      InterruptedException {
	synchronized(writingLock) {
	    // Clipped to the current allocation's free space, as in the DataSource variant.
	    length = prepareForAppend(length);

	    int bytesRead = input.read(currentWritingGroup.lastAllocation.data,
	    		currentWritingGroup.lastAllocation.translateOffset(currentWritingGroup.lastAllocationOffset),
	        length);

	    if (bytesRead == C.RESULT_END_OF_INPUT) {
	      if (allowEndOfInput) {
	        return C.RESULT_END_OF_INPUT;
	      }
	      throw new EOFException();
	    }

	    currentWritingGroup.lastAllocationOffset += bytesRead;
	    currentWritingGroup.totalBytesWritten += bytesRead;
	    return bytesRead;
	}
  }

  /**
   * Reads up to {@code length} bytes from {@code buffer} into this buffer, resizing it if
   * necessary.
   *
   * @param buffer The buffer from which to read data.
   * @param length The maximum number of bytes to read from the buffer.
   */
  public void appendData(ParsableByteArray buffer, int length) {
	synchronized(writingLock) {
	    // Loops because each pass fits only the current allocation. For example, 100 bytes with 40
	    // free are written as 40, then 60 into a new allocation.
	    while (length > 0) {
	      int thisAppendLength = prepareForAppend(length);
	      buffer.readBytes(currentWritingGroup.lastAllocation.data,
	    		  currentWritingGroup.lastAllocation.translateOffset(currentWritingGroup.lastAllocationOffset),
	          thisAppendLength);
	      currentWritingGroup.lastAllocationOffset += thisAppendLength;
	      currentWritingGroup.totalBytesWritten += thisAppendLength;
	      length -= thisAppendLength;
	    }
	}
  }
  
  /**
   * Marks the reading group as started so maybeCommitChunk will not swap it for a rewritten copy
   * of the same chunk. Returns false when there is no reading group.
   */
  public synchronized boolean lockReadingGroup() {
	  if (currentReadingGroup != null) {
		  currentReadingGroup.startedReading = true;
		  return true;
	  }
			  
	  return false;
  }
  
  public synchronized boolean maybeCommitChunk() {
	Log.d(TAG, "maybeCommitChunk #" + currentWritingGroup.chunk.chunkIndex);

	synchronized (writingLock) {
		Assertions.checkNotNull(currentWritingGroup);
		// Peeking can advance the reading group, so the chunk-index comparison below uses the
		// group the reader would read next.
		Sample sample = internalPeekSample();
		
		// The reader adopted this group, so it is only detached here; the reader releases it once
		// drained.
		if (currentWritingGroup == currentReadingGroup) { // The writing group was already committed by the reader.
			currentWritingGroup = null;
			return true;
		} else if (sample != null && sample.group.chunk.chunkIndex >= currentWritingGroup.chunk.chunkIndex) {
			if (sample.group.chunk.chunkIndex == currentWritingGroup.chunk.chunkIndex && !sample.group.startedReading) {
				Log.d(TAG, "replaced current reading group");
				
				releaseAllocationGroup(currentReadingGroup);
				mediaChunks.add(0, currentWritingGroup.chunk);
				currentReadingGroup = currentWritingGroup;
				currentWritingGroup = null;
		  } else {
			  Log.d(TAG, "canceled current chunk, because " + sample.group.chunk.chunkIndex + " >= " + currentWritingGroup.chunk.chunkIndex);
			  cancelCurrentWritingSample();
			  
			  return false;
		  }
		} else {
			// A newer group with an existing index replaces the old one. indexOf runs before the
			// release because releaseAllocationGroup removes the old chunk from mediaChunks, and
			// the new chunk takes the old one's slot.
			AllocationGroup oldAllocationGroup = dataQueue.put(currentWritingGroup.chunk.chunkIndex, currentWritingGroup);
			if (oldAllocationGroup != null) { 
				Log.d(TAG, "replacedChunk");
				
				int pos = mediaChunks.indexOf(oldAllocationGroup.chunk);
				releaseAllocationGroup(oldAllocationGroup);
				mediaChunks.add(pos, currentWritingGroup.chunk);
			} else {
				mediaChunks.add(currentWritingGroup.chunk);
			}
			
			currentWritingGroup = null;
		}
	}
		  
    return true;
  }

public void prepareNewWriting(BaseMediaChunk mediaChunk) {
	Log.d(TAG, "prepareNewWriting " + mediaChunk.chunkIndex + " " + mediaChunk.format.id);
	
	synchronized (writingLock) {
		// A previous group must have been committed or cancelled first.
		Assertions.checkState(currentWritingGroup == null);
		
		currentWritingGroup = new AllocationGroup(mediaChunk);
	}
}

/**
 * Takes the monitor as well, since a reader that adopted the writing group reads its samples
 * under the monitor.
 */
public synchronized void commitSample(long timeUs, int sampleFlags, long offset, int size,
    byte[] encryptionKey) {
	synchronized (writingLock) {
		Assertions.checkNotNull(currentWritingGroup);
	    Sample sample = new Sample();
	    sample.timeUs = timeUs;
	    sample.sampleFlags = sampleFlags;
	    // The offset argument counts bytes written after the sample's end. For example, 1000 bytes
	    // written, offset 0 and size 200 place the sample at byte 800.
	    sample.offset = currentWritingGroup.totalBytesWritten - offset - size;
	    sample.size = size;
	    sample.encryptionKey = encryptionKey;
	    sample.group = currentWritingGroup;
	    
	    currentWritingGroup.samples.add(sample);
	}
}

/**
 * Allocates a new allocation when there is none yet (-1) or the current one is full, then returns
 * how much of length fits. For example, allocationLength 65536, offset 65000 and length 1000 give
 * 536.
 */
private int prepareForAppend(int length) {
	Assertions.checkNotNull(currentWritingGroup);
	
	if (currentWritingGroup.lastAllocationOffset < 0
        || currentWritingGroup.lastAllocationOffset == allocationLength) {
		currentWritingGroup.lastAllocationOffset = 0;
		currentWritingGroup.lastAllocation = allocator.allocate();
		currentWritingGroup.data.add(currentWritingGroup.lastAllocation);
	}
    return Math.min(length, allocationLength - currentWritingGroup.lastAllocationOffset);
}
  
  /**
   * Holds extra sample information not held in {@link SampleHolder}.
   */
  private static final class SampleExtrasHolder {
    /**
     * The absolute position of the sample's next unread byte within the reading group;
     * readEncryptionData advances it past the header.
     */
    public long offset;
    public byte[] encryptionKeyId;
  }

}
