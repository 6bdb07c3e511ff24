package com.twobigears.audio360;

/** Stand-in for the Audio360 SDK's memory settings (not served): the spatialiser queue's size. */
public class MemorySettings {
  private int spatQueueSizePerChannel = 1024;

  public int getSpatQueueSizePerChannel() {
    return spatQueueSizePerChannel;
  }

  public void setSpatQueueSizePerChannel(int spatQueueSizePerChannel) {
    this.spatQueueSizePerChannel = spatQueueSizePerChannel;
  }
}
