package com.velnenor.jasset.io;

import java.io.IOException;

/**
 * That forwards calls to a backend {@code InputBlock} and whenever a there is a
 * significant difference in its current position and its
 * position as of its last update it sends the percentual
 * completeness of the InputBlock to a listener.
 *
 */
public class ProgressInputBlock implements InputBlock {

  /** Receives progress updates for this InputBlock. */
  public interface Listener {

    public void onProgressChanged(float progress);
  }

  /**
   * Furthest position seen, so progress never goes backwards after a seek back.
   */
  private int mMax;

  /**
   * Advanced before the delegate read, so a read that throws still counts.
   */
  private int mPos;

  private float mReportedProgress;

  private final InputBlock mIn;

  private final Listener mListener;

  private final float mInterval;

  public ProgressInputBlock(InputBlock in, Listener progressListener,
      float reportInterval) {
    if (in == null || progressListener == null) {
      throw new NullPointerException();
    }
    mIn = in;
    mListener = progressListener;
    mInterval = reportInterval;
  }

  private void follow() throws IOException {
    mMax = Math.max(mMax, mPos);

    float current = getProgress();
    // Reports only when progress grows by more than mInterval. Example: interval 0.1, last report
    // 0.25: 0.3 is not reported, 0.4 is.
    if (mInterval < current - mReportedProgress) {
      mListener.onProgressChanged(current);
      mReportedProgress = current;
    }
  }

  @Override
  public int getByte() throws IOException {
    ++mPos;
    follow();
    return mIn.getByte();
  }

  @Override
  public byte[] getBytes(int count) throws IOException {
    mPos += count;
    follow();
    return mIn.getBytes(count);
  }

  @Override
  public int getInt() throws IOException {
    mPos += 4;
    follow();
    return mIn.getInt();
  }

  @Override
  public int getPos() throws IOException {
    // Comes from the delegate, not from the locally counted position.
    return mIn.getPos();
  }

  /** Returns the furthest position this InputBlock has been through, as a fraction of its size. */
  public float getProgress() throws IOException {
    // A size of 0 gives NaN or infinity.
    return (float) mMax / getSize();
  }

  @Override
  public int getShort() throws IOException {
    mPos += 2;
    follow();
    return mIn.getShort();
  }

  @Override
  public int getSize() throws IOException {
    return mIn.getSize();
  }

  @Override
  public void seek(int pos) throws IOException {
    mIn.seek(pos);
    // After a seek, counting resumes from the new position.
    mPos = pos;
    follow();
  }

}
