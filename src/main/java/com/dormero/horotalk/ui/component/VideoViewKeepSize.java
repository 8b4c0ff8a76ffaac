/*
 * A VideoView whose measured size is whatever setDimensions last set, regardless of the specs the
 * layout passes, and 0 by 0 before any call. It also keeps the path given to setVideoPath, so that
 * getVideoPath can return it.
 */
package com.dormero.horotalk.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class VideoViewKeepSize extends VideoView {
  public static final String TAG = VideoViewKeepSize.class.getName();
  private int mForceHeight = 0;
  private int mForceWidth = 0;

  protected String vdoPath = "";

  public VideoViewKeepSize(Context context) {
    super(context);
  }

  public VideoViewKeepSize(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }
  public VideoViewKeepSize(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Only stores the values; nothing here requests a layout, so the size takes effect at the next
   * measure pass.
   */
  public void setDimensions(int w, int h) {
    this.mForceHeight = h;
    this.mForceWidth = w;
  }

  public void setVideoPath(String vdoPath) {
    super.setVideoPath(vdoPath);
    this.vdoPath = vdoPath;
  }

  public String getVideoPath() {
    return this.vdoPath;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Log.v(TAG, "onMeasure");
    setMeasuredDimension(mForceWidth, mForceHeight);

  }

}
