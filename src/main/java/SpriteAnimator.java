/*
 * Plays animations from a sprite sheet fetched through DisplayMetrics.getAnimation and moves the
 * sprite by per-animation velocity and acceleration. sheetId must be set before setAnimation,
 * which loads the first frame and the motion parameters. advance is then called once per tick to
 * integrate motion and step frames, chaining to the follow-on animation when the last step ends.
 * The draw methods render the current frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
  
  private int posX, posY, velX, velY, accelX, accelY;
  public int sheetId, animIndex;
  private int nextAnim, step, frameIndex;
  private byte frameTimer;
  
  public SpriteAnimator() {
    reset();
  }
  
  /**
   * A sheetId of -1 marks the animator inactive.
   */
  public final void reset() { sheetId = -1; animIndex = -1; }
  public final boolean isActive() { return (sheetId != -1); }
  public final void setPosition(int newX, int newY) { posX = newX; posY = newY; }

  public final boolean setAnimation(int index, boolean force) {
    // Returns true when the requested animation is already playing and nothing changed, and false
    // after a restart.
    if (index == animIndex && !force) return true;
    animIndex = index;
    step = 0;
    frameTimer = 0;
    frameIndex = DisplayMetrics.getAnimation(sheetId).getFrameId(animIndex, step);
    // each animation has 7 parameters
    int baseParam = animIndex * 7;
    velX = DisplayMetrics.getAnimation(sheetId).frameParams[baseParam];
    velY = DisplayMetrics.getAnimation(sheetId).frameParams[baseParam + 1];
    accelX = DisplayMetrics.getAnimation(sheetId).frameParams[baseParam + 2];
    accelY = DisplayMetrics.getAnimation(sheetId).frameParams[baseParam + 3];
    // Only five of the seven values are read: the two velocities, the two accelerations and the
    // animation to chain to.
    nextAnim = DisplayMetrics.getAnimation(sheetId).frameParams[baseParam + 4];
    return false;
  }
  
  /**
   * Applies acceleration before velocity, then position, once per tick; returns true only when the
   * animation wraps to its next animation.
   */
  public final boolean advance() {
    velX += accelX;
    velY += accelY;
    posX += velX;
    posY += velY;
    frameTimer++;
    // move to next step (if it has elapsed)
    if (animIndex >= 0 && step >= 0) {
      // frameData holds two values per step, and the second of each pair is the tick count the
      // step must reach before moving on.
      if (frameTimer < DisplayMetrics.getAnimation(sheetId).frameData[animIndex][(step << 1) + 1]) return false;
      step++;
      // move to next animation if it has elapsed
      if (step > DisplayMetrics.getAnimation(sheetId).frameCounts[animIndex] - 1) {
        // Forced, so chaining to the same animation restarts it from step 0.
        setAnimation(nextAnim, true);
        return true;
      }
      frameIndex = DisplayMetrics.getAnimation(sheetId).getFrameId(animIndex, step);
      frameTimer = 0;
      return false;
    }
    return false;
  }

  public final void draw(Graphics g) {
    drawAt(g, posX, posY);
  }
  
  public final void drawAt(Graphics g, int x, int y) {
    DisplayMetrics.getAnimation(sheetId).drawSprite(g, x, y, false, false, frameIndex, false);
  }
  
  public final void drawAtFlipped(Graphics g, int x, int y, boolean flipX, boolean flipY) {
    DisplayMetrics.getAnimation(sheetId).drawSprite(g, x, y, flipX, flipY, frameIndex, false);
  }
  

}
