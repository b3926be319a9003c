/*
 * The constructor loads the sprite sheets and the level index, then starts a new game. start()
 * shows the canvas and starts a single thread whose loop calls tick() every 40 ms while state is
 * 5, and repaints on every pass. tick() turns the keys into car moves, moves the loose balls,
 * handles lost balls and lives, collects falling items and ends the level, drawing tiles into an
 * off-screen image that paint() then puts on screen. All game state is kept in static fields, so
 * the static hooks spawnItem, addEffect, triggerEvent and onGateOpen can change it from outside
 * without a reference to the canvas.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game's canvas and engine: loads the sprites and the level index,
 * runs the car, the balls, the level, the falling items and the effects
 * once per tick, and draws them on a 128x128 screen.
 */
class GameWorld extends Canvas implements Runnable {

    static final Font HUD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Only the first ballCount slots hold live balls; lost balls are removed by moving the last
     * live ball into their slot, so the order of balls changes.
     */
    static Ball balls[] = new Ball[8];
    static int ballCount;
    static CarController player;
    static Level tileMap;
    static SpriteSheet ballSheet;
    /** Car widths in pixels, by CarController.carType */
    static int carWidths[] = { 16, 20, 24, 30, 36 };

    /** 5 while playing, 1 paused, 2 game over */
    static int state;
    /** Direction keys held; 0 stops the car */
    static int controlState;
    static int score;
    static int scoreMultiplier = 1;
    static int difficulty;
    static int speedMode;
    static boolean fixedBallSpeed;
    static boolean initialSpeedPending;
    static int bounceState;
    /** Sound of the last wall bounce, 0 when played */
    static int bounceEffect;
    static int bounceEffects[] = { 10 };
    static int bounceEffectIndex;
    static int bonusDelay;
    static boolean indestructible;
    static Random random = new Random();

    /** Number of levels in /levels.dat, and where each starts after the header */
    static int headerLength;
    static int levelOffsets[];

    /** Off-screen picture of the tiles, and the background it is erased with */
    static Image levelImage;
    static Graphics graphics;
    static Image tileImage;

    /** Falling items (ScrollLayer) and running effects (AnimationCursor) */
    static Vector items = new Vector();
    static Vector effects = new Vector();
    static int lives;
    /**
     * Counts from 0; the HUD shows level + 1.
     */
    static int level;
    /**
     * Set by onGateOpen and checked at the end of tick, so the level change happens only after the
     * rest of that tick is done.
     */
    static boolean gatePassed;

    /** Held keys and keys pressed since the last tick: 1 left, 2 right, 4 fire */
    int keys;
    int pressed;
    /**
     * Created once by start(), so calling start() again after pause() does not start a second
     * loop.
     */
    Thread thread;

    GameWorld() {
        // The sprite data must be loaded before the 37 sheets are created, and linked before
        // ballSheet takes sheet 2.
        SpriteSheet.loadData("/sprites.dat");
        SpriteSheet.sprites = new SpriteSheet[37];
        for (int i = 0; i < 37; i++) {
            SpriteSheet.sprites[i] = SpriteSheet.create(i);
        }
        SpriteSheet.linkGroupE();
        SpriteSheet.linkGroupH();
        SpriteSheet.linkGroupL();
        SpriteSheet.linkGroupN();
        SpriteSheet.linkGroupP();
        SpriteSheet.linkGroupR();
        SpriteSheet.linkGroupU();
        SpriteSheet.relinkSprites();
        ballSheet = SpriteSheet.sprites[2];
        try {
            InputStream in = getClass().getResourceAsStream("/levels.dat");
            // The header holds a 2-byte little-endian level count, followed by one 4-byte
            // little-endian offset per level.
            headerLength = in.read() | in.read() << 8;
            levelOffsets = new int[headerLength];
            for (int i = 0; i < headerLength; i++) {
                levelOffsets[i] = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
            }
            in.close();
        } catch (Exception e) {
        }
        levelImage = Image.createImage(128, 128);
        graphics = levelImage.getGraphics();
        tileImage = Image.createImage(110, 114);
        Graphics g = tileImage.getGraphics();
        // Fills the tile picture with the background that startLevel copies into levelImage.
        g.setColor(0x102040);
        g.fillRect(0, 0, 110, 114);
        newGame();
    }

    final void start() {
        // Resumes only from pause; a finished game (state 2) stays over until fire is pressed.
        if (state == 1) {
            state = 5;
        }
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    final void pause() {
        if (state == 5) {
            state = 1;
        }
    }

    final void newGame() {
        score = 0;
        lives = 3;
        LevelGenerator.generated = false;
        startLevel(0);
    }

    /** Loads level `number`: from levels.dat while it has one, then generated. */
    final void startLevel(int number) {
        // Once the file's levels run out, every later level is generated.
        if (number >= headerLength) {
            LevelGenerator.generated = true;
        }
        difficulty = number;
        tileMap = new Level();
        tileMap.loadLevel(number);
        // Clears the whole frame and copies in the empty tile background before the new level's
        // tiles are drawn.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.drawImage(tileImage, 4, 4, 0);
        items.removeAllElements();
        effects.removeAllElements();
        gatePassed = false;
        serve();
        level = number;
        state = 5;
    }

    /** A new car holding a new ball. */
    final void serve() {
        player = new CarController();
        balls[0] = new Ball(player.x, player.y, 0, 0);
        ballCount = 1;
        player.target = balls[0];
        // While a ball is held, dx stores its offset from the car, as the catch in tick also sets
        // it; width 16 gives an offset of 4.
        balls[0].dx = player.width / 4;
        player.update();
    }

    public final void run() {
        // The loop ends once cMIDlet.game points to another canvas. serviceRepaints makes each
        // paint finish before the 40 ms sleep.
        while (cMIDlet.game == this) {
            if (state == 5) {
                tick();
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    final void tick() {
        // OR-ing in pressed counts a key that was pressed and released within one tick.
        int held = keys | pressed;
        pressed = 0;
        controlState = held & 3;
        if ((held & 1) != 0) {
            player.steer(false);
        }
        if ((held & 2) != 0) {
            player.steer(true);
        }
        // Fire releases a held ball; with no ball held, it calls checkTrigger instead.
        if ((held & 4) != 0) {
            if (player.target != null) {
                player.detach();
            } else {
                player.checkTrigger();
            }
        }
        player.update();

        for (int i = 0; i < ballCount; i++) {
            Ball ball = balls[i];
            if (ball == player.target) {
                continue;
            }
            ball.move();
            tileMap.updateSprite(ball);
            if (ball.collidesWith(player)) {
                // A catch needs flag 2, an empty hand and a falling ball.
                if ((player.flags & 2) != 0 && player.target == null && ball.dy > 0) {
                    player.target = ball;
                    ball.dx = ball.x - player.x;
                } else {
                    // The return angle grows with the distance from the car's centre: an offset of
                    // width/2 gives speed, and width/4 gives speed/2.
                    ball.launch((ball.x - player.x) * 2 * ball.speed / player.width, player.speed >> 2, true);
                }
            }
            if (ball.y >> 8 >= 128) {
                // The i-- makes the ball just moved into slot i get processed in this same pass.
                balls[i--] = balls[--ballCount];
            }
        }
        // Plays at most one bounce tone per tick, however many walls were hit.
        if (bounceEffect != 0) {
            playSound(bounceEffect, 1);
            bounceEffect = 0;
        }
        if (ballCount == 0) {
            // When the last life is lost, the game is over and the rest of the tick is skipped.
            if (--lives == 0) {
                state = 2;
                return;
            }
            items.removeAllElements();
            serve();
        }

        // The queue is empty when its head and tail are equal.
        if (tileMap.queueHead != tileMap.queueTail) {
            tileMap.processQueue();
        }
        tileMap.detonate();
        tileMap.updateTimers();
        if (Level.gateOpen) {
            tileMap.updateClosing();
        }

        // Walks backwards, so removing an element does not skip the next one.
        for (int i = items.size() - 1; i >= 0; i--) {
            ScrollLayer item = (ScrollLayer) items.elementAt(i);
            if (item.overlaps(player)) {
                // spawnItem stored the kind as sequence kind-1, so adding 1 gives the kind back.
                triggerEvent(item.sprite.sequence + 1, true);
                items.removeElementAt(i);
            } else if (item.y >> 8 >= 128) {
                items.removeElementAt(i);
            }
        }

        tileMap.render(graphics);
        // startLevel runs inside the tick, so the next tick already plays the new level.
        if (Level.solidCount == 0 || gatePassed) {
            startLevel(level + 1);
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Centres the 128x128 play field on screens of any size.
        g.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);
        g.setClip(0, 0, 128, 128);
        g.drawImage(levelImage, 5, 10, 0);
        for (int i = 0; i < items.size(); i++) {
            ((ScrollLayer) items.elementAt(i)).drawScrolling(g, state == 5);
        }
        for (int i = 0; i < ballCount; i++) {
            balls[i].draw(g);
        }
        player.draw(g, false);
        for (int i = effects.size() - 1; i >= 0; i--) {
            AnimationCursor effect = (AnimationCursor) effects.elementAt(i);
            effect.paint(g, 0, 0, 0, state == 5, false);
            // Finished effects are dropped during painting, not during the tick.
            if (effect.ended) {
                effects.removeElementAt(i);
            }
        }
        g.setColor(0xffffff);
        g.setFont(HUD_FONT);
        g.drawString(score + "  L" + (level + 1) + "  x" + lives, 9, 0, Graphics.TOP | Graphics.LEFT);
        if (state != 5) {
            g.drawString(state == 1 ? "PAUSED" : "GAME OVER", 64, 64, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    protected final void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        // Fire on the game-over screen restarts the game, and that press is not passed on as a
        // key.
        if (state == 2 && bit == 4) {
            newGame();
            return;
        }
        // Keys pressed while paused are ignored, but keyReleased still clears them.
        if (state != 5) {
            return;
        }
        keys |= bit;
        pressed |= bit;
    }

    protected final void keyReleased(int keyCode) {
        keys &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Game actions other than left, right and fire give 0, so they have no effect on keys.
        switch (getGameAction(keyCode)) {
            case LEFT:
                return 1;
            case RIGHT:
                return 2;
            case FIRE:
                return 4;
        }
        return 0;
    }

    /** Drops the item of a broken tile; kinds 1-14 fall, the others stay hidden. */
    static final void spawnItem(int item, int x, int y) {
        // Kinds outside 1-14 never fall, so they can never reach triggerEvent through tick.
        if (item < 1 || item > 14) {
            return;
        }
        ScrollLayer layer = new ScrollLayer(SpriteSheet.sprites[23]);
        // Kinds 1-14 become sequences 0-13.
        layer.sprite.setSequence(item - 1);
        layer.x = x - 1280;
        layer.y = y;
        items.addElement(layer);
    }

    static final void addEffect(AnimationCursor effect) {
        effects.addElement(effect);
    }

    /**
     * Gives the effect of item kind `kind` (tile 28 gives kind 3), in turn:
     * one more ball, ball kind 2560, ball kind 2561, shots, magnet, catch,
     * a wider car, a narrower car, blinking.
     */
    static final void triggerEvent(int kind, boolean sound) {
        // Kinds 1-9 map to cases 0-8, and kinds 10-14 wrap around to cases 0-4; for example, kind
        // 12 gives 11 % 9 = 2, ball kind 2561.
        switch ((kind - 1) % 9) {
            case 0:
                // A copy is made only when there is a free slot and the first ball is not held by
                // the car. The copy then moves in the opposite horizontal direction.
                if (ballCount < balls.length && balls[0] != player.target) {
                    Ball ball = new Ball(balls[0], 0);
                    ball.dx = -ball.dx;
                    balls[ballCount++] = ball;
                }
                break;
            case 1:
            case 2:
                for (int i = 0; i < ballCount; i++) {
                    balls[i].kind = 2559 + (kind - 1) % 9; // 2560 or 2561
                }
                break;
            case 3:
                player.setFlag(8);
                break;
            case 4:
                player.setFlag(0x10);
                break;
            case 5:
                player.setFlag(2);
                break;
            case 6:
                // carType stays between 0 and 4, the indexes of carWidths.
                if (player.carType < 4) {
                    player.carType++;
                }
                break;
            case 7:
                if (player.carType > 0) {
                    player.carType--;
                }
                break;
            case 8:
                player.setFlag(0x4000);
                break;
        }
        if (sound) {
            playSound(kind, 1);
        }
    }

    /** Tile 29: the ball went through the gate, the next level follows. */
    static final void onGateOpen() {
        gatePassed = true;
    }

    static final void playSound(int id, int times) {
        try {
            // Plays a tone with MIDI note 60 + id (60 is middle C) for 60 ms per repeat, at volume
            // 50; if no tone can be played, the call does nothing.
            Manager.playTone(60 + id, 60 * times, 50);
        } catch (Exception e) {
        }
    }

    static final int getBallSpeed() {
        // Level 0 gives 768, and level 10 gives 818.
        return 768 + 5 * difficulty;
    }

    static final int sign(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /** Integer square root, bit by bit. */
    static final int isqrt(int value) {
        int root = 0;
        int bit = 1 << 30;
        // Starts from the largest power of four that is at most value; for a value of zero or
        // below, bit drops to 0 and the result is 0.
        while (bit > value) {
            bit >>= 2;
        }
        // For example, with value 10: bit 4 gives value 6 and root 4, then bit 1 gives value 1 and
        // root 3, so the result is 3.
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }
}
