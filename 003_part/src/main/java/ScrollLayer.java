/*
 * Draws a sprite that moves downward and tests it against a car's box, with positions stored in
 * fixed point with 8 fractional bits. drawScrolling advances and paints the sprite, and overlaps
 * compares boxes in the same units.
 */
import javax.microedition.lcdui.Graphics;

class ScrollLayer {
    int originX;
    int x;
    int y;
    /**
     * 512 in fixed point is two pixels per scrolling draw.
     */
    int scrollStep = 512;
    AnimationCursor sprite;

    ScrollLayer(SpriteSheet sheet) {
        this.sprite = new AnimationCursor(sheet);
    }

    final void drawScrolling(Graphics g, boolean scroll) {
        if (scroll) {
            this.y += this.scrollStep;
        }
        int height = this.sprite.getFrameHeight();
        // Paints only while the top edge, in pixels, stays above 128 minus the frame height. Once
        // it reaches that point, y is pinned at 128 pixels and the sprite is no longer drawn.
        if (((this.y >> 8) < 128 - height)) {
            this.sprite.setPosition(this.x, this.y);
            this.sprite.paint(g, -1, 0, 0, true, false);
        } else {
            this.y = 128 << 8;
        }
    }

    /**
     * Standard rectangle intersection in fixed-point units; touching edges count as no overlap.
     */
    public final boolean overlaps(CarController car) {
        int overlapLeft = Math.max(this.x, car.getLeft());
        int overlapTop = Math.max(this.y, car.getTop());
        int overlapRight = Math.min(this.x + (this.sprite.getFrameWidth() << 8), car.getRight());
        // The car's box is treated as 768 units, or 3 pixels, tall from its top.
        int overlapBottom = Math.min(this.y + (this.sprite.getFrameHeight() << 8), car.getTop() + 768);
        if (overlapLeft >= overlapRight) {
            return false;
        }
        if (overlapTop >= overlapBottom) {
            return false;
        }
        return true;
    }
}
