/*
 * Keeps one animated sprite's position, chosen sequence and current frame, and draws it through a
 * SpriteSheet. paint either advances the frame by speed ticks or just reselects the current frame,
 * then draws at the fixed-point position minus the camera. The sheet's sequence and frame are
 * fields on the sheet itself, so paint sets them again before every draw.
 */
import javax.microedition.lcdui.Graphics;

class AnimationCursor
{
   SpriteSheet sprite;

   /**
    * Positions are in 1/256 pixel units; paint shifts them right by 8, so 1280 draws at pixel 5.
    */
   int posX;
   int posY;

   /**
    * Added to posY before the shift, as an extra vertical offset in the same units.
    */
   int posYFrac;

   int sequence;
   int frame;
   int tick;
   int dataOffset;

   int offset;
   int speed;

   int scale;

   boolean looping;
   boolean ended;
   boolean stopOnEnd;

   static int frameDuration;

   AnimationCursor(SpriteSheet sprite)
   {
    this.sprite = sprite;
    this.looping = true;
    this.offset = 0;
    this.speed = 1;
    this.scale = 1;
  }

  final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
  }

  final void setSequence(int sequence)
  {
    // Only a looping cursor switching to a different sequence restarts; otherwise frame, tick and
    // ended carry over.
    if(this.looping && sequence != this.sequence)
    {
      this.tick = 0;
      this.frame = 0;
      this.ended = false;
    }

    this.sequence = sequence;
    this.dataOffset = 0;


  }

  // Counts ticks against the current frame's duration and steps to the next frame, wrapping at the sequence end.
  private final void advanceFrame(boolean animate)
  {

    this.sprite.setFrame(this.sequence, this.frame);

    this.dataOffset = this.sprite.frameIndex;

    if(animate)
    {
      // Byte 1 of the frame's slot, stored by create divided by 6 and rounded up; with duration 3
      // and speed 1 the frame changes on the third call.
      frameDuration = this.sprite.frameSlots[((this.sprite.frameRanges[this.sequence * 2 + 1] + this.frame) * 4) + 1];

      // A zero duration holds the current frame indefinitely.
      if(frameDuration == 0 )
      {
        return;
      }

      this.tick += this.speed;

      if(this.tick < frameDuration)
      {
        return;
      }

      this.tick = 0;

      // frameRanges[sequence * 2] is the sequence's frame count; stepping past it sets ended.
      if(++this.frame < this.sprite.frameRanges[this.sequence * 2])
      {
        this.sprite.setFrame(this.sequence, this.frame);
        this.dataOffset = this.sprite.frameIndex;

        return;
      }

      this.frame = 0;
      this.ended = true;

      this.sprite.setFrame(this.sequence, this.frame);

      this.dataOffset = this.sprite.frameIndex;
    }
  }

  final int getFrameWidth()
  {
          return (this.sprite.frameInfo[this.dataOffset] & 255);
  }

  final int getFrameHeight()
  {

    return (this.sprite.frameInfo[this.dataOffset + 1] & 255);

  }

  final void paint(Graphics g, int cameraX, int cameraY, int ignoredValue, boolean animate, boolean ignoredFlag)
  {

    if (animate) {
      this.advanceFrame(animate);
    } else {
      this.sprite.setFrame(this.sequence, this.frame);
    }



    // With stopOnEnd set, the cursor stops being drawn once its sequence wraps; draw gets -1 so it
    // keeps the frame set above.
    if(!this.stopOnEnd || !this.ended)

      this.sprite.draw(g, -1, this.scale * (this.posX >> 8) - cameraX, (this.posY + this.posYFrac >> 8) - cameraY);
  }
}
