package com.google.android.exoplayer.upstream;

/** Stand-in for ExoPlayer v1's TransferListener (ExoPlayer r1.x is not served). */
public interface TransferListener {

  void onTransferStart();

  void onBytesTransferred(int bytesTransferred);

  void onTransferEnd();
}
