/*
 * Models the player's car in 8.8 fixed point (pixel = value >> 8). steer sets a signed speed,
 * update moves the car between the walls at 2304 and 30208 and carries any held ball with it, and
 * draw renders it. Bits in flags turn on powers. Bit 8 fires shots, which are kept in static
 * four-slot arrays shared by all instances and advanced by updateTimers until they hit a tile. Bit
 * 0x10 starts a cooldown whose first tick aims every ball at GameWorld.player.
 */
import javax.microedition.lcdui.Graphics;

class CarController
{
	/**
	 * Centre of the car; the starting 16384 is pixel 64.
	 */
	int x;
	int y;

	/**
	 * Signed step added to x on each update; steer caps its size at 2048 minus six times the car
	 * width.
	 */
	int speed;
	int width;

	/**
	 * Bits tested here: 8 shots, 0x10 ball redirect, 2 and 8 choose the sprite, 0x4000 blinking.
	 */
	public int flags;
	/**
	 * Copied into flags each time a phase ends in update.
	 */
	public int pendingFlags;
	
	int phaseTicks;
	int blinkCounter;
	int phase;
	
	static SpriteSheet carSheet;
	AnimationCursor bodySprite;
	static SpriteSheet arrowSheet;
	AnimationCursor arrowSprite;
	
	Ball target;
	
	static boolean lockSwitches = false;
	static boolean holdInput = false;
	boolean pendingBlink = false;
	
	int shakeOffset = 0;
	int shakeStep = 0;

	int carType;

	/**
	 * Four shot slots per side: startX is the shot's column and timer its fixed-point y, with -1
	 * marking a free slot.
	 */
	static int[] leftStartX = new int[4];
	static int[] leftTimer = new int[4];
	static int[] rightStartX = new int[4];
	static int[] rightTimer = new int[4];

	static int tickCount = 0;
	static int noIndex = -1;

	/**
	 * Set to 10 by checkTrigger; updateTimers redirects the balls while it is 10 and then counts
	 * it down.
	 */
	static int cooldown = 0;
	/**
	 * True only while a shot is calling into the tile map.
	 */
	static boolean busy;

	static long lastTriggerTime = 0L;
	static boolean leftSide = false;
	static long startTime = 0L;

	CarController()
	{
		x = 16384;
		y = 29440;

		carType = 2;

		width = GameWorld.carWidths[carType] << 8;

		// The sheets are static, so they are loaded once and shared.
		if (carSheet == null)
		{
			carSheet = SpriteSheet.sprites[0];
		}

		bodySprite = new AnimationCursor(carSheet);

		if (arrowSheet == null)
		{
			arrowSheet = SpriteSheet.sprites[26];
		}

		arrowSprite = new AnimationCursor(arrowSheet);

		blinkCounter = 0;
	}

	/**
	 * If speed points against the pressed direction it is flipped first, then 0x200 is added that
	 * way. For a car 32 pixels wide, maxSpeed is 1856, so four presses give 512, 1024, 1536 and
	 * then the capped 1856.
	 */
	final void steer(boolean right)
	{
		int sign = right ? 1 : -1;

		if (speed * sign < 0)
		{
			speed = -speed;
		}

		int maxSpeed = 2048 - GameWorld.carWidths[carType] * 6;

		if (right)
		{
			if (speed == 0)
			{
				speed = 0x200;
			}
			else
			{
				speed += 0x200;
			}

			if (speed > maxSpeed)
			{
				speed = maxSpeed;
			}
		}
		else
		{
			if (speed == 0)
			{
				speed = -0x200;
			}
			else
			{
				speed -= 0x200;
			}

			if (speed < -maxSpeed)
			{
				speed = -maxSpeed;
			}
		}
	}

	private void zeroSpeed(boolean z)
	{
		speed = 0;
	}

	final void detach()
	{
		// A ball at the car's edge, offset width/2, gets a push of exactly target.speed, plus a
		// quarter of the car's speed. Clearing target afterwards stops update from carrying the
		// ball.
		target.dy = target.speed;
		// horizontal push depends on where the ball sits on the car
		target.launch((target.x - x) * 2 * target.speed / width, speed >> 2, true);
		target = null;

		GameWorld.playSound(13, 1);
	}

	final void update()
	{
		if (target != null)
		{
			// Clamp the ball's offset so the ball stays between the same walls as the car.
			if (x + target.dx + target.radius >= 30208)
				target.dx = 30208 - x - target.radius - 256;

			if (x + target.dx - target.radius < 2304)
				target.dx = 2304 - x + target.radius;

			target.x = x + target.dx;

			// Ball kinds 2560 and 2561 ride 512 above the car with a changed sequence; all others
			// sit 512 lower.
			if ((target.kind == 2560 || target.kind == 2561) && cooldown <= 0 && !lockSwitches)
			{
				if (target.kind == 2560)
				{
					target.sprite.setSequence(2);
				}
				else
				{
					target.sprite.setSequence(6);
				}

				target.y = y - target.radius - 512;
			}
			else
			{
				target.y = y - target.radius + 512;
			}
		}

		// Recomputed each tick so a change of carType takes effect.
		width = GameWorld.carWidths[carType] << 8;

		// A phase ends when phaseTicks reaches 11. Phase 2 drops to 1 if bit 1 of pendingFlags is
		// clear, and otherwise ends at 0.
		if (phase != 0 && ++phaseTicks > 10)
		{
			phaseTicks = 0;

			if (phase == 2 && (pendingFlags & 1) == 0)
			{
				phase = 1;
			}
			else
			{
				phase = 0;
			}

			flags = pendingFlags;
		}

		x += speed;

		if (x - width / 2 < 2304)
		{
			x = width / 2 + 2304;
			zeroSpeed(false);
		}

		if (x + width / 2 > 30208)
		{
			x = 30208 - width / 2;
			zeroSpeed(true);
		}

		// Control state 0 holds the car still.
		if (GameWorld.controlState == 0 && speed != 0)
		{
			speed = 0;
		}

		updateTimers();
	}

	private final void updateTimers()
	{
		if (cooldown == 10)
		{
			// turn every ball toward the player's car, keeping its speed
			for (int i = 0; i < GameWorld.ballCount; i++)
			{
				int nx = GameWorld.player.x - GameWorld.balls[i].x;
				int ny = GameWorld.player.y - GameWorld.balls[i].y;
				// Example: nx 768, ny 1024 gives dist 1280; with spd 1000 the new velocity is 600,
				// 800. A ball at the car's centre is skipped to avoid dividing by zero.
				int dist = GameWorld.isqrt(nx * nx + ny * ny);
				int spd = GameWorld.isqrt(GameWorld.balls[i].dx * GameWorld.balls[i].dx + GameWorld.balls[i].dy * GameWorld.balls[i].dy);

				if (dist == 0)
				{
					continue;
				}

				int vx = nx * spd / dist;
				int vy = ny * spd / dist;

				GameWorld.balls[i].dx = vx;
				GameWorld.balls[i].dy = vy;
			}
		}

		if (cooldown > 0)
		{
			cooldown--;
		}

		for (int i = 0; i < 4; i++)
		{
			// A shot climbs 1280 (5 px) per tick. Tiles are 10 px wide and 5 px tall, starting at
			// pixels 9 and 14. From x 16384, y 29434, it checks column 5, row 19.
			if (leftTimer[i] > 0)
			{
				leftTimer[i] -= 1280;

				int col = (leftStartX[i] - 2304) / 2560;
				int row = (leftTimer[i] - 3584) / 1280;

				byte tile = GameWorld.tileMap.tileAt(col, row);
				busy = true;

				// Tile 4 is used with false and any other positive tile with true; either way the
				// shot ends. A tile of 0 or less lets the shot keep flying.
				if (tile > 0 && tile != 4)
				{
					GameWorld.tileMap.useTile(col, row, true, 0, false, false);
					leftTimer[i] = -1;
				}
				else if (tile > 0 && tile == 4)
				{
					GameWorld.tileMap.useTile(col, row, false, 0, false, false);
					leftTimer[i] = -1;
				}

				busy = false;
			}
			else
			{
				// Any spent shot is reset to -1 so checkTrigger can reuse the slot.
				leftTimer[i] = -1;
			}

			if (rightTimer[i] > 0)
			{
				rightTimer[i] -= 1280;

				int col = (rightStartX[i] - 2304) / 2560;
				int row = (rightTimer[i] - 3584) / 1280;

				byte tile = GameWorld.tileMap.tileAt(col, row);
				busy = true;

				if (tile > 0 && tile != 4)
				{
					GameWorld.tileMap.useTile(col, row, true, 0, false, false);
					rightTimer[i] = -1;
				}
				else if (tile > 0 && tile == 4)
				{
					GameWorld.tileMap.useTile(col, row, false, 0, false, false);
					rightTimer[i] = -1;
				}

				busy = false;
			}
			else
			{
				rightTimer[i] = -1;
			}
		}
	}

	/**
	 * Shots are drawn only while flag 8 is set and only below pixel row 14, each as a
	 * 3-pixel-wide, 6-pixel-long streak.
	 */
	private final void drawIndicators(Graphics graphics)
	{
		if ((flags & 8) != 0)
		{
			for (int i = 0; i < 4; i++)
			{
				// draw each shot still in flight as a yellow line with red edges
				if (leftTimer[i] > 0 && leftTimer[i] >> 8 > 14)
				{
					graphics.setColor(255, 255, 0);
					graphics.drawLine(leftStartX[i] >> 8, leftTimer[i] >> 8, leftStartX[i] >> 8, (leftTimer[i] >> 8) + 5);
					graphics.setColor(255, 0, 0);
					graphics.drawLine(1 + (leftStartX[i] >> 8), leftTimer[i] >> 8, 1 + (leftStartX[i] >> 8), (leftTimer[i] >> 8) + 5);
					graphics.drawLine(-1 + (leftStartX[i] >> 8), leftTimer[i] >> 8, -1 + (leftStartX[i] >> 8), (leftTimer[i] >> 8) + 5);
				}

				if (rightTimer[i] > 0 && rightTimer[i] >> 8 > 14)
				{
					graphics.setColor(255, 255, 0);
					graphics.drawLine(rightStartX[i] >> 8, rightTimer[i] >> 8, rightStartX[i] >> 8, (rightTimer[i] >> 8) + 5);
					graphics.setColor(255, 0, 0);
					graphics.drawLine(1 + (rightStartX[i] >> 8), rightTimer[i] >> 8, 1 + (rightStartX[i] >> 8), (rightTimer[i] >> 8) + 5);
					graphics.drawLine(-1 + (rightStartX[i] >> 8), rightTimer[i] >> 8, -1 + (rightStartX[i] >> 8), (rightTimer[i] >> 8) + 5);
				}
			}
		}
	}

	final void checkTrigger()
	{
		if ((flags & 8) != 0)
		{
			// fire a shot from alternating sides of the car, at most every 200 ms
			for (int i = 0; i < 4; i++)
			{
				// A slot is free only when both sides are -1; the break fires at most one shot per
				// call.
				if (leftTimer[i] == -1 && rightTimer[i] == -1 && System.currentTimeMillis() - lastTriggerTime > 200L)
				{
					GameWorld.playSound(13, 1);
					lastTriggerTime = System.currentTimeMillis();

					int left = (x >> 8) - GameWorld.carWidths[carType] / 2;
					int right = (x >> 8) + GameWorld.carWidths[carType] / 2;

					// The + binds tighter than <<, so this is (left + 5) << 8, five pixels inside
					// each edge.
					leftStartX[i] = left + 5 << 8;
					rightStartX[i] = right - 5 << 8;

					leftSide = !leftSide;

					leftTimer[i] = -1;
					rightTimer[i] = -1;

					if (leftSide)
					{
						leftTimer[i] = y - 6;
					}
					else
					{
						rightTimer[i] = y - 6;
					}

					// Starts the recoil that draw applies through shakeOffset.
					pendingBlink = true;
					shakeOffset = -3;
					break;
				}
			}
		}

		if ((flags & 0x10) != 0)
		{
			if (cooldown == 0)
			{
				// start turning the balls toward the car, unless a ball is held
				if ((flags & 2) != 0 && GameWorld.player.target != null)
				{
					return;
				}

				// A new redirect can start only after updateTimers has counted this back to 0.
				cooldown = 10;
			}
		}
	}

	final void setFlag(int flag)
	{
		// Ignored if any of its bits are already set. Flags of 32 or more start at phase 1, others
		// at phase 2, so setFlag(8) lasts about 22 ticks before phase returns to 0.
		if ((flag & flags) != 0)
		{
			return;
		}

		pendingFlags |= flag;
		flags |= flag;

		if (flag >= 32)
		{
			phase = 1;
		}
		else
		{
			phase = 2;
		}

		phaseTicks = 0;
	}

	final void draw(Graphics g, boolean mirror)
	{
		// blink while flag 0x4000 is set
		if ((flags & 0x4000) != 0)
		{
			if (GameWorld.state == 5)
			{
				blinkCounter++;
			}

			// Over a 104-tick cycle, ticks 0 to 11 flicker every 3, 12 to 51 are hidden, 52 to 63
			// flicker, and 64 to 103 show. The counter only advances in state 5.
			if (blinkCounter % 104 < 12)
			{
				if (blinkCounter % 6 < 3)
				{
					return;
				}
			}
			else if (blinkCounter % 104 < 52)
			{
				return;
			}
			else if (blinkCounter % 104 < 64)
			{
				if (blinkCounter % 6 < 3)
				{
					return;
				}
			}
		}

		g.setColor(16777215);

		int off = 0;

		// apply the recoil offset set when a shot is fired
		if (pendingBlink)
		{
			pendingBlink = false;
			shakeOffset += shakeStep;
			off = shakeOffset << 8;
		}
		else if (shakeOffset != 0)
		{
			shakeOffset += shakeStep;
			off = shakeOffset << 8;
		}

		// y is reset on each draw, to pixel 16 when mirrored or pixel 115 otherwise, minus the
		// recoil.
		if (mirror)
		{
			y = 4096 - off;
		}
		else if (GameWorld.state != 51 && GameWorld.state != 52)
		{
			y = 29440 - off;
		}

		if (carType >= 0 && carType < 5)
		{
			if (carType != 0)
			{
				bodySprite.setSequence(0 + carType);
			}

			// Later checks override earlier ones, so flags 2 and 8 together select 15 + carType.
			if ((flags & 2) != 0)
			{
				bodySprite.setSequence(10 + carType);
			}

			if ((flags & 8) != 0)
			{
				bodySprite.setSequence(5 + carType);
			}

			if ((flags & 2) != 0 && (flags & 8) != 0)
			{
				bodySprite.setSequence(15 + carType);
			}
		}

		bodySprite.setPosition(x, y);

		if (mirror)
		{
			int stripes = 12;
			int w = GameWorld.carWidths[carType];

			bodySprite.setSequence(carType);
			bodySprite.sprite.setFrame(bodySprite.sequence, bodySprite.frame);

			// Draws the car upside down in 12 one-pixel clipped strips, then restores the 128 by
			// 128 clip.
			for (int i = 0; i < stripes; i++)
			{
				g.setClip((x >> 8) - w / 2, (y >> 8) + stripes - i - 1, w, 1);
				bodySprite.sprite.draw(g, -1, x >> 8, (y >> 8) + stripes - i * 2);
			}

			g.setClip(0, 0, 128, 128);
		}
		else
		{
			bodySprite.paint(g, 0, 0, 0, true, false);
		}

		drawIndicators(g);

		if (carType >= 0 && carType < 5)
		{
			int left = (x >> 8) - GameWorld.carWidths[carType] / 2;
			int right = (x >> 8) + GameWorld.carWidths[carType] / 2;
			int py = y >> 8;

			if (mirror)
			{
				py -= 7;
			}

			// The arrow sits just inside the trailing edge; at zero speed none is drawn.
			if (speed > 0)
			{
				arrowSprite.setSequence(1);
				arrowSprite.setPosition((left + 9 - 7) << 8, (py + 6) << 8);
				arrowSprite.paint(g, 0, 0, 0, true, false);
			}

			if (speed < 0)
			{
				arrowSprite.setSequence(0);
				arrowSprite.setPosition((right - 9 + 7) << 8, (py + 6) << 8);
				arrowSprite.paint(g, 0, 0, 0, true, false);
			}
		}
	}

	public final int getLeft()
	{
		return x - width / 2;
	}

	public final int getRight()
	{
		return x + width / 2;
	}

	public final int getTop()
	{
		// The top and bottom of the car's hit area are 3 and 8 pixels below y.
		return y + 768;
	}

	public final int getBottom()
	{
		return y + 2048;
	}
}
