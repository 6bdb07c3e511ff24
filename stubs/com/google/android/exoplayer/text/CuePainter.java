package com.google.android.exoplayer.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for ExoPlayer v1's CuePainter (ExoPlayer r1.x is not served): draws a cue's text
 * centred near the bottom of the area, in the style's colours, outlined when asked.
 */
final class CuePainter {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  CuePainter(Context context) {
    paint.setTextAlign(Paint.Align.CENTER);
  }

  void draw(Cue cue, CaptionStyleCompat style, float fontScale, Canvas canvas, int left, int top,
      int right, int bottom) {
    if (cue.text == null) {
      return;
    }
    paint.setTextSize(fontScale * (bottom - top) / 20f);
    paint.setTypeface(style.typeface);
    float x = (left + right) / 2f;
    float y = bottom - (bottom - top) / 10f;
    String text = cue.text.toString();
    if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(paint.getTextSize() / 8);
      paint.setColor(style.edgeColor);
      canvas.drawText(text, x, y, paint);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(style.foregroundColor);
    canvas.drawText(text, x, y, paint);
  }
}
