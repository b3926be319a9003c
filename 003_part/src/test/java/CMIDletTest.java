/*
 * Drives the cMIDlet brick game through the phone harness and checks its rules one scenario at a
 * time. Each test boots a fresh MIDlet, then either steers it with key presses and waits for the
 * running game loop to reach a condition, or pauses the loop and calls Level, Ball and
 * CarController methods directly on small grids that it lays out itself. The helpers change the
 * same static GameWorld and Level state that the loop uses, so a test pauses before touching tiles
 * and calls startApp when it needs the loop again. Positions are fixed point with 256 units per
 * pixel, as the shifts by 8 show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Phone;

import org.junit.Before;
import org.junit.Test;

public class CMIDletTest {
    /**
     * The MIDlet booted for the current test. Most assertions go through GameWorld's static fields
     * rather than through this object.
     */
    private cMIDlet midlet;

    @Before
    public void boot() throws Exception {
        // The harness starts the MIDlet by its class name. The next line checks that the game
        // canvas is the screen being shown.
        midlet = (cMIDlet) Phone.start("cMIDlet");
        assertSame(cMIDlet.game, Phone.current());
    }

    /** Stops the game loop, so that a test can lay out and hit tiles itself. */
    private void pause() throws Exception {
        midlet.pauseApp();
        // The sleep gives the loop time to finish its current tick before the test changes state
        // the loop also reads. pauseApp alone would leave a tick that is already under way
        // running.
        Thread.sleep(100);
    }

    /** An empty grid of this size at the play area's top left. */
    private static Level layout(int width, int height) {
        // Reuses the level that the game already holds, so the loop and the renderer see the new
        // grid without any further setup.
        Level level = GameWorld.tileMap;
        // With the origin at 0, grid indices and world tile coordinates agree, so hit(x, y)
        // reaches tiles[x][y].
        Level.originX = Level.originY = 0;
        // Width, height, origin and durability are static, so the new size holds for the shared
        // level until another level loads.
        Level.width = width;
        Level.height = height;
        level.tiles = new byte[width][height];
        level.items = new byte[width][height];
        // Every durability starts at 0. Tests that need a tougher tile set 25 or 1 themselves.
        Level.durability = new byte[width][height];
        level.initialized = false;
        return level;
    }

    /** A plain ball hit on the tile at (x, y): not forced, from the top left, heard. */
    private static int hit(int x, int y) {
        // Returns useTile's result. The tests expect it to equal the kind of the tile that was
        // hit: 1 for tile 1 and 4 for tile 4.
        return GameWorld.tileMap.useTile(x, y, false, 0, false, false);
    }

    private static void clearTiles() {
        Level level = GameWorld.tileMap;
        // Only tiles are zeroed. Items and durability are left as they are, which is enough for
        // the loop to treat the level as cleared.
        for (byte[] column : level.tiles) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        // Marks the level to be redrawn, so the emptied grid also shows on screen.
        level.dirty = true;
    }

    private static void waitForLevel(final int number) throws Exception {
        Phone.waitFor("level " + number, new Phone.Condition() {
            public boolean holds() {
                // These tests use state 5 for a running game. A loaded level number alone does not
                // show that play has started.
                return GameWorld.level == number && GameWorld.state == 5;
            }
        });
    }

    @Test
    public void startShowsTheFirstLevelWithTheBallHeldOnTheCar() throws Exception {
        // Lets the loop load and draw the first level before its fields are read.
        Thread.sleep(300);
        assertEquals(5, GameWorld.state);
        assertEquals(0, GameWorld.level);
        assertEquals(11, Level.width);
        assertEquals(4, Level.height);
        // The first level is 11 by 4 and every cell is solid: 11 * 4 = 44.
        assertEquals(44, Level.solidCount);
        assertEquals(1, GameWorld.ballCount);
        Ball ball = GameWorld.balls[0];
        assertSame(ball, GameWorld.player.target);
        // While held, the ball sits a quarter of the car's width in from the car's left x.
        assertEquals(GameWorld.player.x + GameWorld.player.width / 4, ball.x);
        // The ball's bottom is 256 units, one pixel, above the car's top.
        assertEquals(GameWorld.player.getTop(), ball.getBottom() + 256);
    }

    @Test
    public void steerLaunchAndBounceOffWallsCarAndTiles() throws Exception {
        final Ball ball = GameWorld.balls[0];
        final CarController car = GameWorld.player;
        int start = car.x;
        Phone.press(Phone.RIGHT, 3);
        assertTrue(car.x > start);
        // Moving the car carries the held ball with it at the same quarter-width offset.
        assertEquals(car.x + car.width / 4, ball.x);
        int right = car.x;
        Phone.press(Phone.LEFT);
        assertTrue(car.x < right);

        Phone.press(Phone.FIRE);
        assertNull(car.target);
        // FIRE releases the ball, and it starts up and to the right.
        assertTrue(ball.dy < 0 && ball.dx > 0);
        Phone.waitFor("a tile hit", new Phone.Condition() {
            public boolean holds() {
                // The hit is known from two signs together: points scored and the solid count
                // falling below its first value of 44.
                return GameWorld.score > 0 && Level.solidCount < 44;
            }
        });

        // Places the ball 512 units, two pixels, short of touching the right wall at 30208, moving
        // down and to the right, so the next ticks must bounce it.
        ball.x = 30208 - ball.radius - 512;
        ball.y = 70 << 8;
        ball.dx = 600;
        ball.dy = 600;
        Phone.waitFor("the right wall", new Phone.Condition() {
            public boolean holds() {
                return ball.dx < 0;
            }
        });
        // The bounce keeps the ball inside the wall rather than letting it overshoot.
        assertTrue(ball.getRight() <= 30208);

        car.x = 16384;
        ball.x = 16384;
        // The ball starts 2048 units, eight pixels, above the car and falls straight down onto it.
        ball.y = car.y - 2048;
        ball.dx = 0;
        ball.dy = 700;
        Phone.waitFor("the car", new Phone.Condition() {
            public boolean holds() {
                return ball.dy < 0;
            }
        });
        // The ball turns upward before it sinks below the car's bottom.
        assertTrue(ball.getBottom() <= car.getBottom());
    }

    @Test
    public void oneHitTwoStageAndDurableTiles() throws Exception {
        pause();
        Level level = layout(11, 2);
        level.tiles[0][0] = 1;
        level.items[0][0] = 4;
        int score = GameWorld.score;
        // Tile 1 breaks on one hit. Its item 4 adds 300 points and drops one falling item.
        assertEquals(1, hit(0, 0));
        assertEquals(0, level.tiles[0][0]);
        assertEquals(score + 300, GameWorld.score);
        assertEquals(1, GameWorld.items.size());

        level.tiles[1][0] = 2;
        // Tile 2 takes two hits. The first hit turns it into tile 6 and the second removes it.
        hit(1, 0);
        assertEquals(6, level.tiles[1][0]);
        hit(1, 0);
        assertEquals(0, level.tiles[1][0]);
        level.tiles[2][0] = 23;
        // Tile 23 takes three hits, stepping 23 to 11 to 6 and then to empty.
        hit(2, 0);
        assertEquals(11, level.tiles[2][0]);
        hit(2, 0);
        assertEquals(6, level.tiles[2][0]);
        level.tiles[3][0] = 23;
        score = GameWorld.score;
        // A forced hit, the third argument, removes tile 23 at once and scores 900.
        level.useTile(3, 0, true, 0, false, false);
        assertEquals(0, level.tiles[3][0]);
        assertEquals(score + 900, GameWorld.score);

        level.tiles[4][0] = 4;
        Level.durability[4][0] = 25;
        // With durability 25, the 24 hits of this loop each leave the tile in place, and the next
        // line's check confirms it is still there.
        for (int hit = 1; hit < 25; hit++) {
            assertEquals(4, hit(4, 0));
        }
        assertEquals(4, level.tiles[4][0]);
        // The 25th hit uses up the durability and removes the tile.
        hit(4, 0);
        assertEquals(0, level.tiles[4][0]);
        level.tiles[5][0] = 4;
        GameWorld.indestructible = true;
        // While GameWorld.indestructible is set, a plain hit leaves the tile, but a forced hit
        // still breaks it.
        hit(5, 0);
        assertEquals(4, level.tiles[5][0]);
        level.useTile(5, 0, true, 0, false, false);
        GameWorld.indestructible = false;
        assertEquals(0, level.tiles[5][0]);

        // a power ball breaks a two-stage tile at once
        level.tiles[6][0] = 2;
        // Kind 2560 is the power ball. useTile gets true as its last argument here, and the
        // two-stage tile 2 breaks in one hit.
        GameWorld.balls[0].kind = 2560;
        level.useTile(6, 0, false, 0, false, true);
        assertEquals(0, level.tiles[6][0]);

        // a tile of the last column is erased up to its right edge
        level.tiles[10][1] = 1;
        // A render is needed both before and after the hit, so that the tile is first drawn and
        // then erased from the level image.
        level.render(GameWorld.graphics);
        hit(10, 1);
        level.render(GameWorld.graphics);
        int[] edge = new int[1];
        // Reads one pixel near that tile's right edge from the level image. It must show the
        // background colour 0x102040 again.
        GameWorld.levelImage.getRGB(edge, 0, 1, 113, 10, 1, 1);
        assertEquals("the background", 0x102040, edge[0] & 0xffffff);
    }

    @Test
    public void sideTilesBreakOnlyFromTheirSide() throws Exception {
        pause();
        Level level = layout(11, 1);
        // tile, side of the hit (cornerBits: 1 right of the centre, 2 below it), tile after the hit
        int[][] cases = { { 12, 1, 12 }, { 12, 0, 0 }, { 13, 0, 13 }, { 13, 1, 0 },
                { 14, 2, 14 }, { 14, 1, 0 }, { 15, 1, 15 }, { 15, 2, 0 } };
        // Each case uses its own column i. With durability 25, only a hit from the tile's own side
        // breaks it, and a hit from any other side leaves it unchanged.
        for (int i = 0; i < cases.length; i++) {
            level.tiles[i][0] = (byte) cases[i][0];
            Level.durability[i][0] = 25;
            level.useTile(i, 0, false, cases[i][1], false, false);
            assertEquals("tile " + cases[i][0] + " hit from " + cases[i][1], cases[i][2], level.tiles[i][0]);
        }
        // With durability 1, tile 15 breaks even when hit from side 0, which the table shows is
        // the wrong side for it.
        level.tiles[8][0] = 15;
        Level.durability[8][0] = 1;
        hit(8, 0);
        assertEquals(0, level.tiles[8][0]);
    }

    @Test
    public void chainSpreadsOneStepPerTickAndBombsRevealOrClear() throws Exception {
        pause();
        Level level = layout(11, 3);
        // The row is 3, 3, 1, 1, with tile 4 under the second 3. Tile 3 passes the chain on, but
        // tile 1 does not.
        level.tiles[0][0] = 3;
        level.tiles[1][0] = 3;
        level.tiles[2][0] = 1;
        level.tiles[3][0] = 1;
        level.tiles[1][1] = 4;
        int score = GameWorld.score;
        hit(0, 0);
        // Each processQueue call moves the chain one tile: (0,0) goes first, then (1,0), then the
        // plain tile (2,0) next to it.
        level.processQueue();
        assertEquals(0, level.tiles[0][0]);
        assertEquals(3, level.tiles[1][0]);
        level.processQueue();
        assertEquals(0, level.tiles[1][0]);
        assertEquals(1, level.tiles[2][0]);
        level.processQueue();
        assertEquals(0, level.tiles[2][0]);
        // An equal head and tail mean the queue is empty, so the chain stops before (3,0) and does
        // not reach tile 4 below.
        assertEquals(level.queueHead, level.queueTail);
        assertEquals(1, level.tiles[3][0]);
        assertEquals(4, level.tiles[1][1]);
        // The three tiles broken by the chain add 450 points in total.
        assertEquals(score + 450, GameWorld.score);

        // bomb 20 turns the hidden items 30-38 and 60-63 around it into tiles, not those of bomb 21
        level.tiles[5][1] = 20;
        level.items[4][1] = 30;
        level.items[6][1] = 33;
        level.items[5][2] = 60;
        level.items[7][1] = 40;
        hit(5, 1);
        assertEquals(0, level.tiles[5][1]);
        // Calls detonate at most 20 times, stopping once bombType falls back to -1, which marks
        // that no bomb is active.
        for (int tick = 0; tick < 20 && Level.bombType >= 0; tick++) {
            level.detonate();
        }
        assertEquals(-1, Level.bombType);
        // Item 30 became tile 1 and item 33 became tile 3. Item 60 became tile 9 holding item 14,
        // while item 40 two cells away stayed hidden.
        assertEquals(1, level.tiles[4][1]);
        assertEquals(3, level.tiles[6][1]);
        assertEquals(9, level.tiles[5][2]);
        assertEquals(14, level.items[5][2]);
        assertEquals(0, level.tiles[7][1]);
        assertEquals(40, level.items[7][1]);

        // bomb 24 clears its row
        level = layout(11, 2);
        for (int x = 0; x < 11; x++) {
            level.tiles[x][0] = 1;
            level.tiles[x][1] = 1;
        }
        level.tiles[5][0] = 24;
        hit(5, 0);
        // Detonates until the bomb is done. Row 0 is cleared and row 1 below it stays whole.
        while (Level.bombType >= 0) {
            level.detonate();
        }
        for (int x = 0; x < 11; x++) {
            assertEquals(0, level.tiles[x][0]);
            assertEquals(1, level.tiles[x][1]);
        }
    }

    @Test
    public void cyclingTilesSwitchesAndBumper() throws Exception {
        pause();
        Level level = layout(11, 2);
        level.tiles[0][0] = 25;
        level.tiles[1][0] = 25;
        // Tile 25 is hit twice and tile 26 once, which fills timer slots 0 and 1 while slot 2
        // keeps its empty value of -1.
        hit(0, 0);
        hit(0, 0);
        hit(1, 0);
        assertEquals(0, level.pendingTimers[0]);
        assertEquals(0, level.pendingTimers[1]);
        assertEquals(-1, level.pendingTimers[2]);
        // For 79 ticks, the cycling tile moves only among kinds 25 to 27.
        for (int tick = 1; tick < 80; tick++) {
            level.updateTimers();
            assertTrue(level.tiles[0][0] >= 25 && level.tiles[0][0] <= 27);
        }
        level.tiles[0][0] = 27;
        level.tiles[1][0] = 26;
        int score = GameWorld.score;
        // On this tick the tile at 27 breaks for 1500 points and its slot frees to -1, while the
        // tile at 26 stays.
        level.updateTimers();
        assertEquals(0, level.tiles[0][0]);
        assertEquals(26, level.tiles[1][0]);
        assertEquals(score + 1500, GameWorld.score);
        assertEquals(-1, level.pendingTimers[1]);

        level.tiles[0][1] = 18;
        level.tiles[1][1] = 18;
        level.tiles[2][1] = 19;
        // The test renders after each hit. gateOpen is read only after a render, so the render is
        // part of what it checks.
        level.render(GameWorld.graphics);
        hit(0, 1);
        // A hit turns switch 18 into 19. The gate opens only once neither 18 is left in the row.
        assertEquals(19, level.tiles[0][1]);
        level.render(GameWorld.graphics);
        assertFalse(Level.gateOpen);
        hit(1, 1);
        level.render(GameWorld.graphics);
        assertTrue(Level.gateOpen);
        score = GameWorld.score;
        level.items[2][1] = 4;
        // An origin of 1,1 shifts world coordinates by one tile, so the item's drop position shows
        // how that offset is applied.
        Level.originX = Level.originY = 1;
        for (int tick = 0; tick < 18; tick++) {
            // 18 ticks of updateClosing close the gate. They remove all three switch tiles for 900
            // points and drop the item held at (2,1).
            level.updateClosing();
        }
        ScrollLayer item = (ScrollLayer) GameWorld.items.lastElement();
        // Grid column 2 plus origin 1 is world column 3: 3 * 2560 + 2304 = 9984. The y value, 3 *
        // 1280 + 3584 = 7424, is row 3, one row below the tile's world row 2.
        assertEquals("the item drops from under its tile", 3 * 2560 + 2304, item.x);
        assertEquals(3 * 1280 + 3584, item.y);
        // Restores the origin so later code sees grid and world coordinates agree again.
        Level.originX = Level.originY = 0;
        assertFalse(Level.gateOpen);
        assertEquals(0, level.tiles[0][1] + level.tiles[1][1] + level.tiles[2][1]);
        assertEquals(score + 900, GameWorld.score);

        // the bumper turns the balls through-going, then rests while its flash lasts
        level.tiles[5][0] = 28;
        // A flash timer of 0 lets the bumper act on the next hit.
        Level.flashTimer = 0;
        hit(5, 0);
        // The bumper turns the ball into kind 2561. The test then sets kind 1792 and hits again
        // while the flash lasts, and both the kind and tile 28 stay the same.
        assertEquals(2561, GameWorld.balls[0].kind);
        GameWorld.balls[0].kind = 1792;
        hit(5, 0);
        assertEquals(1792, GameWorld.balls[0].kind);
        assertEquals(28, level.tiles[5][0]);
    }

    @Test
    public void caughtItemGivesShotsThatBreakTiles() throws Exception {
        pause();
        Level level = GameWorld.tileMap;
        // world tile (2, 5) is a 9 holding item 4, the shots
        hit(2, 5);
        // tileAt takes world coordinates, here for the booted first level rather than a laid-out
        // grid.
        assertEquals(0, level.tileAt(2, 5));
        assertEquals(1, GameWorld.items.size());
        final CarController car = GameWorld.player;
        // Puts the car 1280 units right of the falling item, so the item lands on the car once the
        // loop runs again.
        car.x = ((ScrollLayer) GameWorld.items.elementAt(0)).x + 1280;
        midlet.startApp();
        Phone.waitFor("the item caught", new Phone.Condition() {
            public boolean holds() {
                // Car flag 8 marks the shots power, and the empty item list shows the item was
                // caught.
                return (car.flags & 8) != 0 && GameWorld.items.isEmpty();
            }
        });
        Phone.press(Phone.FIRE);
        assertNull(car.target);
        // Freezing the launched ball means that only a shot can break the bottom-row tiles that
        // follow.
        GameWorld.balls[0].paused = true;
        Thread.sleep(250);
        Phone.press(Phone.FIRE);
        // Turns each shot's start x into a tile column: take away the 2304 offset, then divide by
        // 2560 units per column.
        final int left = (CarController.leftStartX[0] - 2304) / 2560;
        final int right = (CarController.rightStartX[0] - 2304) / 2560;
        // Both target tiles are present before the second FIRE's shots arrive.
        assertEquals(1, GameWorld.tileMap.tileAt(left, 5) & GameWorld.tileMap.tileAt(right, 5));
        Phone.waitFor("a shot through the bottom row", new Phone.Condition() {
            public boolean holds() {
                return GameWorld.tileMap.tileAt(left, 5) == 0 || GameWorld.tileMap.tileAt(right, 5) == 0;
            }
        });
    }

    @Test
    public void itemEffects() throws Exception {
        pause();
        CarController car = GameWorld.player;
        // Each event is applied at once, without an item falling. Events 7 and 8 set car types 3
        // and 2, and type 3 takes width 30 pixels after the next update.
        GameWorld.triggerEvent(7, false);
        assertEquals(3, car.carType);
        car.update();
        assertEquals(30 << 8, car.width);
        GameWorld.triggerEvent(8, false);
        assertEquals(2, car.carType);
        GameWorld.triggerEvent(2, false);
        // Event 2 sets the power ball, kind 2560, and event 12 sets kind 2561.
        assertEquals(2560, GameWorld.balls[0].kind);
        GameWorld.triggerEvent(12, false);
        assertEquals(2561, GameWorld.balls[0].kind);
        GameWorld.triggerEvent(5, false);
        GameWorld.triggerEvent(6, false);
        GameWorld.triggerEvent(9, false);
        // Events 5, 6 and 9 add car flags 0x10, 2 and 0x4000.
        assertEquals(0x10 | 2 | 0x4000, car.flags);

        // one more ball, only once the ball has left the car
        GameWorld.triggerEvent(1, false);
        assertEquals(1, GameWorld.ballCount);
        car.detach();
        GameWorld.triggerEvent(10, false);
        assertEquals(2, GameWorld.ballCount);
        // The extra ball starts as a mirror of the first: the same dy with dx reversed.
        assertEquals(-GameWorld.balls[0].dx, GameWorld.balls[1].dx);
        assertEquals(GameWorld.balls[0].dy, GameWorld.balls[1].dy);
    }

    @Test
    public void catchHoldsTheBallAndMagnetTurnsIt() throws Exception {
        final CarController car = GameWorld.player;
        final Ball ball = GameWorld.balls[0];
        Phone.press(Phone.FIRE);
        // Flag 2 lets the car catch the ball. The ball is dropped onto the car 512 units right of
        // its x.
        car.setFlag(2);
        ball.x = car.x + 512;
        ball.y = car.y - 2048;
        ball.dx = 0;
        ball.dy = 700;
        Phone.waitFor("the ball caught", new Phone.Condition() {
            public boolean holds() {
                return car.target == ball;
            }
        });
        // A caught ball stores its offset from the car's x in dx.
        assertEquals(ball.x - car.x, ball.dx);
        Phone.press(Phone.FIRE);
        assertNull(car.target);

        // With flag 0x10, a ball moving up and left away from the car is turned to move down and
        // right.
        car.setFlag(0x10);
        ball.x = 4000;
        ball.y = 5000;
        ball.dx = -500;
        ball.dy = -500;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ball turned to the car", new Phone.Condition() {
            public boolean holds() {
                return ball.dx > 0 && ball.dy > 0;
            }
        });
    }

    @Test
    public void lostBallsCostLivesThenTheGameStartsOver() throws Exception {
        int start = GameWorld.player.x;
        GameWorld.score = 1234;
        for (int lives = 3; lives > 0; lives--) {
            final Ball ball = GameWorld.balls[0];
            Phone.press(Phone.FIRE);
            // Moves the car far left and drops the ball fast at x 25000, so it misses the car and
            // is lost.
            GameWorld.player.x = 4000;
            ball.x = 25000;
            ball.y = 120 << 8;
            ball.dx = 0;
            ball.dy = 900;
            final int left = lives - 1;
            Phone.waitFor("a life lost", new Phone.Condition() {
                public boolean holds() {
                    // A lost life also brings a new ball object, except after the last life, when
                    // no ball is served.
                    return GameWorld.lives == left && (left == 0 || GameWorld.balls[0] != ball);
                }
            });
        }
        // State 2 is the game over state. The LEFT press made there must not carry over into the
        // new game.
        assertEquals(2, GameWorld.state);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameWorld.state);
        assertEquals("no key kept from the game over", start, GameWorld.player.x);
        assertEquals(3, GameWorld.lives);
        assertEquals(0, GameWorld.score);
        assertEquals(0, GameWorld.level);
        assertSame(GameWorld.balls[0], GameWorld.player.target);
    }

    @Test
    public void clearedLevelsLeadThroughTheFileToGeneratedLevels() throws Exception {
        pause();
        // Emptying the tiles and resuming the loop lets the game count the level as cleared and
        // load the next one.
        clearTiles();
        midlet.startApp();
        waitForLevel(1);
        // The second level is 5 rows tall and starts one row down, at originY 1.
        assertEquals(5, Level.height);
        assertEquals(1, Level.originY);
        pause();
        clearTiles();
        midlet.startApp();
        waitForLevel(2);

        // the last file level is left through its gate, tile 29
        pause();
        // The last level read from the file holds gate tile 29 at world (5, 1). Hitting it leads
        // on to the first generated level.
        assertEquals(29, GameWorld.tileMap.tileAt(5, 1));
        hit(5, 1);
        midlet.startApp();
        waitForLevel(3);
        assertTrue(LevelGenerator.generated);
        assertEquals(0, Level.originY);
        assertEquals(17, Level.height);
        Level level = GameWorld.tileMap;
        int tiles = 0;
        for (int x = 0; x < Level.width; x++) {
            for (int y = 0; y < Level.height; y++) {
                tiles += level.tileAt(x, y) > 0 ? 1 : 0;
                // In a generated level, only tile 15 gets durability, and that durability is 25.
                assertEquals(level.tiles[x][y] == 15 ? 25 : 0, Level.durability[x][y]);
            }
        }
        assertTrue(tiles >= 30);
    }

    @Test
    public void pauseAppStopsTheGameAndStartAppGoesOn() throws Exception {
        final Ball ball = GameWorld.balls[0];
        Phone.press(Phone.FIRE);
        midlet.pauseApp();
        assertEquals(1, GameWorld.state);
        // The first sleep lets the tick already under way finish. After that, ball.y must stay the
        // same for the next 300 ms.
        Thread.sleep(100);
        final int y = ball.y;
        Thread.sleep(300);
        assertEquals(y, ball.y);
        midlet.startApp();
        assertEquals(5, GameWorld.state);
        Phone.waitFor("the ball moving", new Phone.Condition() {
            public boolean holds() {
                return ball.y != y;
            }
        });
    }

    @Test
    public void ballReflectionAndSpeed() throws Exception {
        pause();
        Ball ball = new Ball(16384, 16384, 600, -700);
        // The raw vector (600, -700) is about 922 long, but the constructor rescales it to speed
        // 768. isqrt confirms the new length to within 2.
        assertEquals(768, ball.speed);
        assertEquals(768, GameWorld.isqrt(ball.dx * ball.dx + ball.dy * ball.dy), 2);
        // the angle is kept under 2:1, the speed above 512
        Ball flat = new Ball(16384, 16384, 2000, 100);
        // A flat launch of (2000, 100) is steepened until |dx| is at most twice |dy|.
        assertTrue(Math.abs(flat.dx) <= 2 * Math.abs(flat.dy) + 2);
        flat.speed = 100;
        flat.normalizeSpeed();
        // A speed below 512 is raised to 512.
        assertEquals(512, flat.speed);

        int dx = ball.dx;
        int dy = ball.dy;
        // Side 3 reverses dx, keeps dy, and raises the speed by 4, from 768 to 772.
        ball.reflect(3, 2560, 1280);
        assertEquals(-dx, ball.dx, 8);
        assertEquals(dy, ball.dy, 8);
        assertEquals(772, ball.speed);
        ball.reflect(6, 2560, 1280);
        assertTrue(ball.dx > 0 && ball.dy > 0);
        ball.kind = 2561;
        dx = ball.dx;
        // A kind 2561 ball passes through, so reflect leaves its dx unchanged.
        ball.reflect(6, 2560, 1280);
        assertEquals(dx, ball.dx);

        // a power ball goes through a plain tile
        Level level = layout(11, 3);
        level.tiles[5][1] = 1;
        Ball power = new Ball(16384, 5504, 0, -700);
        power.kind = 2560;
        // prevY is one tile row, 1280 units, below the ball, so the move crosses tile (5,1) going
        // up.
        power.prevY = power.y + 1280;
        level.updateSprite(power);
        assertEquals(0, level.tiles[5][1]);
        assertTrue(power.dy < 0);

        // the car sends back only a falling ball
        assertFalse(ball.launch(300, 0, false));
        ball.dy = -ball.dy;
        assertFalse(ball.launch(300, 0, true));
        ball.dy = -ball.dy;
        assertTrue(ball.launch(300, 0, true));
        assertTrue(ball.dy < 0);
    }

    @Test
    public void itemIsCaughtOnlyByTheCarTop() throws Exception {
        pause();
        CarController car = GameWorld.player;
        ScrollLayer item = new ScrollLayer(SpriteSheet.sprites[23]);
        item.x = car.x - 1280;
        // The item sits five pixels above the car's top. One pixel lower, the two touch.
        item.y = car.getTop() - 5 * 256;
        assertFalse(item.overlaps(car));
        item.y += 256;
        assertTrue(item.overlaps(car));
        item.x = car.getRight();
        assertFalse(item.overlaps(car));
        item.x = car.x;
        // Items at the car's right edge or below its top do not count as caught.
        item.y = car.getTop() + 768;
        assertFalse(item.overlaps(car));

        // past the bottom it waits to be removed, however often it is drawn
        item.y = (128 - item.sprite.getFrameHeight()) << 8;
        for (int frame = 0; frame < 40; frame++) {
            item.drawScrolling(GameWorld.graphics, false);
        }
        assertEquals(128, item.y >> 8);
    }

    @Test
    public void archiveUnpacksFramesSequencesAndLinks() throws Exception {
        SpriteSheet car = SpriteSheet.create(0);
        assertEquals(20, car.frameCount);
        assertEquals(40, car.frameRanges.length);
        for (int k = 0; k < 20; k++) {
            // Each car frame uses six frameInfo entries, and the low byte of the first is its
            // width. Widths repeat every five frames, and every frame is 5 pixels tall.
            assertEquals(GameWorld.carWidths[k % 5], car.frameInfo[k * 6] & 255);
            assertEquals(GameWorld.carWidths[k % 5], car.frameImages[0][k].getWidth());
            assertEquals(5, car.frameImages[0][k].getHeight());
        }
        SpriteSheet tiles = SpriteSheet.create(18);
        assertEquals(27, tiles.frameCount);
        // frameRanges holds two entries for each sequence. Sheet 18 has 23 sequences, and sequence
        // 22 has three frames.
        assertEquals(23, tiles.frameRanges.length / 2);
        assertEquals(3, tiles.frameRanges[22 * 2]);
        // frameSlots uses four entries for each frame of a sequence. Here they name frame 22 first
        // and 2 in the next slot's second field.
        assertEquals(2, tiles.frameSlots[(tiles.frameRanges[22 * 2 + 1] + 1) * 4 + 1]);
        assertEquals(22, tiles.frameSlots[tiles.frameRanges[22 * 2 + 1] * 4]);
        // frames that the level sheet takes from sheets 19-21
        assertSame(SpriteSheet.sprites[19].frameImages[0][0], SpriteSheet.sprites[18].frameImages[0][0]);
        assertSame(SpriteSheet.sprites[21].frameImages[0][0], SpriteSheet.sprites[18].frameImages[0][14]);
        // The sheet in SpriteSheet.sprites[18] shares frames 0 and 14 with sheets 19 and 21, while
        // a sheet built again with create(18) has its own images.
        assertNotSame(tiles.frameImages[0][14], SpriteSheet.sprites[18].frameImages[0][14]);
    }

    @Test
    public void generatedLevelsKeepToKnownTilesAndItems() throws Exception {
        String tileKinds = ",0,1,2,3,9,12,13,14,15,16,18,23,25,";
        // Generation varies from run to run, so 200 levels are checked.
        for (int n = 0; n < 200; n++) {
            Thread.sleep(1);
            LevelGenerator generator = new LevelGenerator();
            generator.generate();
            boolean special = false;
            for (int i = 0; i < 11 * 17; i++) {
                assertTrue("tile " + generator.grid[i], tileKinds.contains("," + generator.grid[i] + ","));
                assertTrue("item " + generator.colors[i], generator.colors[i] >= 0 && generator.colors[i] <= 14 || generator.colors[i] == 21);
                assertTrue("a tile 9 holds an item", generator.grid[i] != 9 || generator.colors[i] > 0);
                // The grid is read 11 cells to a row, so i % 11 < 2 means the first two columns,
                // where tiles 12 and 13 never appear.
                assertFalse("a row of three stays in its row", i % 11 < 2 && (generator.grid[i] == 12 || generator.grid[i] == 13));
                special |= generator.grid[i] >= 12 && generator.grid[i] <= 15
                        || generator.grid[i] == 9 && (generator.colors[i] == 8 || generator.colors[i] == 13);
            }
            assertTrue("a special in every level", special);
            // Cells past the 11 by 17 board stay empty.
            for (int i = 11 * 17; i < generator.grid.length; i++) {
                assertEquals("nothing below the board", 0, generator.grid[i]);
            }
        }
    }
}
