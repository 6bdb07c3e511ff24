package com.google.android.exoplayer.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface used for rendering subtitle {@link Cue}s.
 */
public class SubtitleSurface extends Surface {

  private final Context context;
  private final SurfaceTexture surfaceTexture;
  private final List<CuePainter> painters;

  private List<Cue> cues;
  private float fontScale;
  private CaptionStyleCompat style;
  private int width;
  private int height;

  /**
   * The default style is white text with a black outline and transparent background and window.
   */
  public SubtitleSurface(Context context, SurfaceTexture surface) {
    super(surface);
    this.context = context;
    this.surfaceTexture = surface;
    this.painters = new ArrayList<>();
    this.fontScale = 1.0f;
    this.style = new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT,
        Color.TRANSPARENT, CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK, null);
  }

  /**
   * Set the size for rendering captions into.
   *
   * @param width The width of the  render area
   * @param height The height of the render area
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
    // The buffer size is set before draw() so the redrawn frame uses the new dimensions.
    this.surfaceTexture.setDefaultBufferSize(width, height);
    draw();
  }

  /**
   * Sets the cues to be rendered by this surface.
   */
  public void setCues(List<Cue> cues) {
    // Compares by reference, so passing the same list again after mutating it does not redraw.
    if (this.cues != cues) {
      this.cues = cues;
      int count = (cues == null) ? 0 : cues.size();

      // Ensure we have a CuePainter for each cue.
      while (painters.size() < count) {
        // Painters are never removed, so the list only grows to the largest cue count seen. draw()
        // uses just the first count entries.
        painters.add(new CuePainter(context));
      }
      draw();
    }
  }

  /**
   * Responds to a change in the {@link CaptionStyleCompat} that should be used for rendering
   * {@link Cue}s.
   * <p>
   * Calling this method with the most recent style is a no-op. Calling this method with a different
   * style causes the surface to be redrawn.
   *
   * @param style The {@link CaptionStyleCompat} to use.
   */
  public void setStyle(CaptionStyleCompat style) {
    // Reference comparison: an equal but distinct style object still triggers a redraw.
    if (this.style != style) {
      this.style = style;
      draw();
    }
  }

  /**
   * Responds to a change in the font scale that should be applied to captions.
   * <p>
   * Calling this method with the most recent font scale is a no-op. Calling this method with a
   * different font scale causes the surface to be redrawn.
   *
   * @param fontScale The font scale to apply to captions.
   */
  public void setFontScale(float fontScale) {
    if (this.fontScale != fontScale) {
      this.fontScale = fontScale;
      draw();
    }
  }

  private void draw() {
    // A null dirty rect locks the whole surface. It is cleared to transparent first so cues from
    // the previous frame do not remain.
    Canvas canvas = lockCanvas(null);
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    int count = (this.cues == null) ? 0 : cues.size();
    for (int i = 0; i < count; i++) {
      painters.get(i).draw(cues.get(i), style, fontScale, canvas, 0, 0, width, height);
    }
    // Posts the frame and releases the lock taken by lockCanvas. Every lock must be paired with
    // this call.
    unlockCanvasAndPost(canvas);
  }

}
