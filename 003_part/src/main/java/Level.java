import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Level data loader, tile renderer, and collision/queue interaction engine.
 * Loads level binary data from resources, manages the tile grid, provides
 * corner-based collision detection for balls, and implements the
 * tile processing queue for destruction chains.
 */
class Level {

    /** Hit counters: 25 for tiles 4 and 15, 0 for the others */
    static byte durability[][];
    /** Rendered snapshot of tile state for differential updates */
    byte renderedTiles[][];

    /** Current level origin offset in tile coordinates */
    static int originX;
    static int originY;
    /** Level dimensions in tiles */
    static int width;
    static int height;
    /** Fifth byte of the level header */
    static int variant;
    /** True if any tiles have been modified since last render */
    boolean dirty;
    /** True after the first full render pass */
    boolean initialized;

    /** Edge contact bitmask from the last collision check */
    byte edgeMask;

    short shortTemp[] = {
        0
    };

    /** Tile ID grid, 0 = empty */
    byte tiles[][];
    /** Item grid, one entry per tile */
    byte items[][];

    /** Grid positions of the cycling tiles (25-27) */
    int pendingPos[][];
    /** Tick counters of the cycling tiles, -1 when the slot is free */
    int pendingTimers[];

    /** Coordinate queue: stored as (x, y, countdown) triplets */
    byte queue[];
    /** Ring buffer read pointer (0-255, wraps around) */
    int queueHead;
    /** Ring buffer write pointer (0-255, wraps around) */
    int queueTail;

    /** Number of occupied tiles and items */
    static int totalTiles = 0;
    /** Number of non-empty tiles */
    static int nonEmpty;
    /** Number of non-empty tiles other than 4, 16 and 17 */
    static int solidCount;

    /** True when an item of type 21 is on the level */
    static boolean hasGoal;

    /** Tick counter of the sequence that clears tiles of type 19 */
    static int closeTicks;

    /** Set when tiles of type 19 remain and none of type 18 */
    static boolean gateOpen;

    /** Cooldown before tile 28 can trigger again */
    static int flashTimer;

    /** Active bomb type, -1 when no bomb is going off */
    static byte bombType;

    /** Active bomb explosion radius */
    static byte blastRadius;

    /** Explosion center Y */
    static byte bombY;

    /** Explosion center X */
    static byte bombX;

    /** Cursor used to draw the tiles */
    AnimationCursor tileDrawer;

    /** Tile sprite sheet */
    SpriteSheet sheet;

    /**
     * Per quadrant, in the edgeMask order top-left, top-right, bottom-left, bottom-right, the
     * first touched sample from computeCorners: its tile type and world tile coordinates.
     */
    byte quadTypes[];
    int quadX[];
    int quadY[];
    /**
     * Copy of the quad arrays from the last probe that found contact.
     */
    int savedX[];
    int savedY[];
    byte savedTypes[];
    /**
     * The nine samples of computeCorners in 3 x 3 row order, with index 4 at the centre.
     */
    byte cornerTypes[];
    int cornerX[];
    int cornerY[];
    /**
     * Scan order per quadrant: the corner, its two edge neighbours, then the centre.
     */
    byte orderA[];
    byte orderB[];
    byte orderC[];
    byte orderD[];
    /**
     * Offsets of the three sample rows and columns. Slots 1 and 2 are overwritten with ball.radius
     * and ball.kind on each call.
     */
    int sampleOffsets[];

    Level() {
        quadTypes = (new byte[] {
            0, 0, 0, 0
        });
        quadX = new int[4];
        quadY = new int[4];
        savedX = new int[4];
        savedY = new int[4];
        savedTypes = (new byte[] {
            0, 0, 0, 0
        });
        cornerTypes = (new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        cornerX = new int[9];
        cornerY = new int[9];
        orderA = (new byte[] {
            0, 1, 3, 4
        });
        orderB = (new byte[] {
            2, 1, 5, 4
        });
        orderC = (new byte[] {
            6, 7, 3, 4
        });
        orderD = (new byte[] {
            8, 5, 7, 4
        });
        sampleOffsets = (new int[] {
            256, 0, 0
        });
        sheet = SpriteSheet.sprites[18];
        tileDrawer = new AnimationCursor(sheet);
        // 256 ring slots plus three spare bytes, so a triplet written at queueTail 255 still fits,
        // using indices 255, 256 and 257.
        queue = new byte[259];
    }

    /**
     * Loads a level from embedded binary data, or generates one.
     * Reads tile and item grids from the level file, counts tiles,
     * and initializes the level state.
     */
    final void loadLevel(int levelIndex) {
        for (int i = 0; i < 4; i++) {
            CarController.leftTimer[i] = CarController.rightTimer[i] = -1;
        }

        // Non-zero until the first render recounts it.
        solidCount = 1;
        bombType = -1;
        hasGoal = false;
        gateOpen = false;
        closeTicks = 0;
        initialized = false;
        System.gc();
        pendingPos = new int[20][2];
        pendingTimers = new int[20];
        GameWorld.bonusDelay = 200;
        for (int i = 0; i < 20; i++) {
            // -1 marks a free cycling slot.
            pendingTimers[i] = -1;
        }

        // Generated levels use an 11 x 17 grid inside 17 x 17 arrays, with the origin at 0. They
        // are regenerated until at least 30 cells hold a tile.
        if (LevelGenerator.generated) {
            LevelGenerator levelgenerator = new LevelGenerator();
            width = 0x0b;
            height = 0x11;
            tiles = new byte[17][17];
            items = new byte[17][17];
            durability = new byte[17][17];
            originX = originY = 0;

            short tileCount = 0;
            while (tileCount < 30) {
                tileCount = 0;
                levelgenerator.generate();
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        // Generator arrays are row-major with 11 cells per row: cell (2, 3) is
                        // index 35.
                        items[i][j] = (byte) levelgenerator.colors[(j * 11) + i];

                        if (items[i][j] == 21) {
                            hasGoal = true;

                            // Each goal item shortens bonusDelay by 10, down to a floor of 20 here
                            // and 50 for loaded levels.
                            if (GameWorld.bonusDelay > 20) {
                                GameWorld.bonusDelay -= 10;
                            }
                        }
                    }
                }

                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        tiles[i][j] = (byte) levelgenerator.grid[(j * 11) + i];
                        tileCount += tiles[i][j] > 0 ? (short) 1 : 0;
                        durability[i][j] = (byte) (tiles[i][j] == 15 ? 25 : 0);
                    }
                }
            }
            levelgenerator = null;
        } else {
            try {
                DataInputStream inputstream = new DataInputStream(GameWorld.random.getClass().getResourceAsStream("/levels.dat"));
                // File layout: 2 bytes, then headerLength entries of 4 bytes, then the levels at
                // levelOffsets[levelIndex]. A level is a 5-byte header, width * height tile bytes
                // and width * height item bytes.
                inputstream.skip(2 + GameWorld.headerLength * 4 + GameWorld.levelOffsets[levelIndex]);
                byte levelHeader[] = new byte[5];
                inputstream.readFully(levelHeader);

                originX = levelHeader[0] & 0xff;
                originY = levelHeader[1] & 0xff;
                width = levelHeader[2] & 0xff;
                height = levelHeader[3] & 0xff;
                variant = levelHeader[4] & 0xff;
                byte levelData[] = new byte[width * height];
                inputstream.readFully(levelData);
                tiles = new byte[width][height];
                durability = new byte[width][height];
                totalTiles = 0;
                for (int j = 0; j < height; j++) {
                    for (int i = 0; i < width; i++) {
                        // Rows are stored x-fastest while the arrays are indexed [x][y]. With
                        // width 11, cell (2, 3) is byte 2 + 3 * 11 = 35.
                        tiles[i][j] = levelData[i + (j * width)];

                        if (tiles[i][j] != 0) {
                            totalTiles++;
                        }

                        if (tiles[i][j] == 4 || tiles[i][j] == 15) {
                            durability[i][j] = 25;
                        } else {
                            durability[i][j] = 0;
                        }
                    }

                }

                // The item grid reuses the buffer because it has the same size.
                inputstream.readFully(levelData);
                items = new byte[width][height];
                for (int j = 0; j < height; j++) {
                    for (int k1 = 0; k1 < width; k1++) {
                        items[k1][j] = levelData[k1 + (j * width)];
                        if (items[k1][j] != 0) {
                            totalTiles++;
                        }
                        if (items[k1][j] == 21) {
                            hasGoal = true;
                            if (GameWorld.bonusDelay > 50) {
                                GameWorld.bonusDelay -= 10;
                            }
                        }
                    }

                }

                inputstream.close();
            } catch (Exception e) {
                // A failed read leaves tiles null, and width and height may already hold the new
                // header.
                tiles = null;
            }
        }

        System.gc();
    }

    /**
     * Enqueues all tiles other than 0 and 4 in a square area around (cx, cy).
     */
    private final boolean enqueueArea(int cx, int cy, int radius) {
        boolean addedAny = false;
        int ox = cx - originX;
        int oy = cy - originY;
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                // Cells outside the grid, empty cells and tile 4 are skipped. Coordinates are
                // converted back to world space for enqueue. Returns true only if something new
                // was queued.
                if (ox + dx < 0 || ox + dx >= width ||
                        oy + dy < 0 || oy + dy >= height ||
                        tiles[ox + dx][oy + dy] == 0 || tiles[ox + dx][oy + dy] == 4) {
                    continue;
                }

                addedAny |= enqueue(ox + dx + originX, oy + dy + originY);
            }
        }

        return addedAny;
    }

    /**
     * Adds a tile coordinate to the ring buffer if not already present.
     * x == -1 appends the end marker without the duplicate check.
     */
    private final boolean enqueue(int x, int y) {
        // Skip if already in queue (the end marker is always added)
        if (x != 0xffffffff && queueHead != queueTail) {
            // Without wrap, the live entries lie in [queueHead, queueTail). After a wrap, the scan
            // runs past 255 and masks each index with 0xff.
            if (queueHead < queueTail) {
                for (int i = queueHead; i < queueTail; i += 3) {
                    if (queue[i] == x && queue[i + 1] == y) {
                        return false;
                    }
                }
            } else {
                for (int i = queueHead; i <= queueTail + 0xff; i += 3) {
                    if (queue[i & 0xff] == x && queue[(i + 1) & 0xff] == y) {
                        return false;
                    }
                }
            }
        }

        // Coordinates are stored as bytes, so a world coordinate above 127 reads back negative.
        // The value -1 is the end marker.
        queue[queueTail] = (byte) x;
        queue[queueTail + 1] = (byte) y;
        queue[queueTail + 2] = 2;
        // The tail advances by 3 and wraps at 256. The head uses the same mask, so both stay in
        // 0-255.
        queueTail = (queueTail + 3) & 0xff;
        return true;
    }

    /**
     * Main tile destruction queue processor. Called every frame.
     * Processes each pending coordinate: bomb tiles, item spawning,
     * and chain destruction via enqueueArea.
     */
    final void processQueue() {
        int i = queueHead;
        int flags = 0;
        boolean chained = false;
        // Runs from queueHead to the next end marker, the byte -1 written by enqueue(-1, -1). Each
        // call therefore handles one wave. Tiles enqueued during this pass land after the marker
        // and wait for the next call, behind a fresh marker appended below.
        for (; queue[i] != -1; i = (i + 3) & 0xff) {
            // A countdown of 2 means the entry is seen for the first time. It is decremented on
            // every pass, so each coordinate is cleared only once.
            if (queue[i + 2] == 2) {
                byte sx = queue[i];
                byte sy = queue[i + 1];

                // Tile 3 next to other tiles of type 3 spreads to its neighbours
                if (tiles[sx - originX][sy - originY] == 3) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (sx + dx - originX < 0 || sx + dx - originX >= width ||
                                    sy + dy - originY < 0 || sy + dy - originY >= height ||
                                    tiles[sx + dx - originX][sy + dy - originY] != 3) {
                                continue;
                            }
                            // The centre cell is itself type 3 and passes the test, so the 3x3
                            // area around a tile 3 is always enqueued at least once. Further
                            // matches repeat it and are dropped by the duplicate check in enqueue.
                            chained |= enqueueArea(sx, sy, 1);
                        }
                    }
                }

                // Bomb tiles: start the explosion
                if (tiles[sx - originX][sy - originY] == 20 ||
                        tiles[sx - originX][sy - originY] == 21 ||
                        tiles[sx - originX][sy - originY] == 22) {
                    bombType = (byte) (tiles[sx - originX][sy - originY] - 20);
                    // The bomb centre is kept in grid coordinates (origin removed), because
                    // detonate indexes tiles directly.
                    bombX = (byte) (sx - originX);
                    bombY = (byte) (sy - originY);
                    blastRadius = 1;
                }

                // Clear tile and spawn its item
                tiles[sx - originX][sy - originY] = 0;
                dirty = true;
                // Items spawn at the horizontal centre and lower edge of the cell. For sx = 2, sy
                // = 3 that is x = 5120 + 2304 + 1280 = 8704 and y = 4 * 1280 + 3584 = 8704.
                GameWorld.spawnItem(items[sx - originX][sy - originY],
                        (sx * 2560) + 2304 + 1280,
                        ((sy + 1) * 1280) + 3584);
                AnimationCursor effect = new AnimationCursor(SpriteSheet.sprites[22]);
                effect.setPosition((sx * 2560) + 2304, (sy * 1280) + 3584);
                GameWorld.addEffect(effect);
                GameWorld.score += 150 * GameWorld.scoreMultiplier;
                items[sx - originX][sy - originY] = 0;
            }

            queue[i + 2]--;
            flags |= queue[i + 2] == 0 ? 1 : 0;
        }

        // Steps past the end marker so the next call starts at the first entry enqueued after it.
        queueHead = (i + 3) & 0xff;
        if (chained) {
            enqueue(-1, -1);
        }
    }

    /**
     * Returns the tile ID at the given world coordinate position.
     * Coordinates are in world space (tile x/y + originX/originY adjustment).
     */
    final byte tileAt(int x, int y) {
        int ox = x - originX;
        int oy = y - originY;
        // Cells outside the grid read as empty, which lets collision sampling run past the
        // borders.
        if (ox < 0 || ox >= width || oy < 0 || oy >= height) {
            return 0;
        }
        return tiles[ox][oy];
    }

    /**
     * Applies a ball hit to the tile at world coordinates (x, y).
     * Dispatches by tile type and returns the weight of the hit.
     */
    final int useTile(int x, int y, boolean forceDamage, int neighbors, boolean silent, boolean shielded) {
        // tileType is the hit weight the caller adds to ball.timer: 1 for tiles that change or
        // break, 4 for tile 4 and for tiles 12-15 that hold, 0 otherwise.
        int tileType = 0;
        // A shielded hit becomes forcing when balls[0].kind is at least 2560 or the CarController
        // cooldown is running, but never while CarController.busy is set.
        if (shielded) {
            forceDamage = forceDamage
                    || ((GameWorld.balls[0].kind >= 2560 || CarController.cooldown > 0)
                    && !CarController.busy);
        }

        // x and y are world coordinates, and subtracting the origin gives the grid index. No
        // bounds check is made here, so the cell must lie inside the grid.
        switch (tiles[x - originX][y - originY]) {
            // Tile 6 scores extra, then breaks like the group below
            case 6:
                GameWorld.score += 600 * GameWorld.scoreMultiplier;

            case 1:
            case 9:
            case 16:
            case 17:
                // Hitting 16 places a new 16 on a random empty cell, so the tile moves rather than
                // vanishes. Tiles 16 and 17 score a flat 15, not scaled by the multiplier.
                if (tiles[x - originX][y - originY] == 16) {
                    placeRandomTile(16);
                    GameWorld.score += 15;
                } else if (tiles[x - originX][y - originY] == 17) {
                    GameWorld.score += 15;
                } else {
                    GameWorld.score += 300 * GameWorld.scoreMultiplier;
                }

                GameWorld.spawnItem(items[x - originX][y - originY],
                        (x * 2560) + 2304 + 1280,
                        ((y + 1) * 1280) + 3584);
                tiles[x - originX][y - originY] = 0;
                items[x - originX][y - originY] = 0;
                dirty = true;
                AnimationCursor burst = new AnimationCursor(SpriteSheet.sprites[36]);
                burst.setSequence(0);
                burst.setPosition((x * 2560) + 1280 + 2304, (y * 1280) + 640 + 3584);
                GameWorld.addEffect(burst);
                tileType = 1;
                GameWorld.playSound(7, 1);
                break;

            // Two-stage tiles: 23 becomes 11, the others become 6, unless forced
            case 2:
            case 11:
            case 23:
                // A normal hit only degrades the tile: 23 becomes 11, 11 and 2 become 6, and 6
                // breaks on the following hit. A forced hit removes the tile at once.
                if (!forceDamage) {
                    if (tiles[x - originX][y - originY] == 23) {
                        tiles[x - originX][y - originY] = 11;
                    } else {
                        tiles[x - originX][y - originY] = 6;
                    }
                    dirty = true;
                    tileType = 1;
                    GameWorld.playSound(9, 1);
                    break;
                }
                if (tiles[x - originX][y - originY] == 2) {
                    GameWorld.score += 600 * GameWorld.scoreMultiplier;
                } else {
                    GameWorld.score += 900 * GameWorld.scoreMultiplier;
                }

                GameWorld.spawnItem(items[x - originX][y - originY],
                        (x * 2560) + 2304 + 1280,
                        ((y + 1) * 1280) + 3584);
                items[x - originX][y - originY] = 0;
                tiles[x - originX][y - originY] = 0;
                dirty = true;
                AnimationCursor dest = new AnimationCursor(SpriteSheet.sprites[36]);
                dest.setSequence(0);
                dest.setPosition((x * 2560) + 1280 + 2304, (y * 1280) + 640 + 3584);
                GameWorld.addEffect(dest);
                tileType = 1;
                GameWorld.playSound(7, 1);
                break;

            // Tile 3 is destroyed through the chain queue
            case 3:
                tileType = 1;
                enqueue(x, y);
                enqueue(-1, -1);
                break;

            // Tile 4 takes durability hits unless forced
            case 4:
                // Weight 4 is returned whether the tile breaks or holds. Loaded levels start it at
                // durability 25, so without forcing the 25th hit breaks it, unless
                // GameWorld.indestructible is set.
                tileType += 4;
                durability[x - originX][y - originY]--;
                if (forceDamage || (durability[x - originX][y - originY] <= 0 && !GameWorld.indestructible)) {
                    GameWorld.spawnItem(items[x - originX][y - originY],
                            (x * 2560) + 2304 + 1280,
                            ((y + 1) * 1280) + 3584);
                    AnimationCursor s_dest = new AnimationCursor(SpriteSheet.sprites[36]);
                    s_dest.setSequence(0);
                    s_dest.setPosition((x * 2560) + 1280 + 2304, (y * 1280) + 640 + 3584);
                    GameWorld.addEffect(s_dest);
                    tiles[x - originX][y - originY] = 0;
                    items[x - originX][y - originY] = 0;
                    dirty = true;
                    GameWorld.score += 900 * GameWorld.scoreMultiplier;
                } else {
                    AnimationCursor hit = new AnimationCursor(sheet);
                    hit.setSequence(6);
                    hit.setPosition((x * 2560) + 2304,
                            (y * 1280) + 3584);
                    GameWorld.addEffect(hit);
                }
                GameWorld.playSound(8, 1);
                return tileType;

            // Tiles 12-15 break only when hit from the matching side or forced
            case 12:
            case 13:
            case 14:
            case 15:
                // Tile 15 loses one durability per hit even when it holds, so it breaks on the
                // 25th hit from any side.
                if (tiles[x - originX][y - originY] == 15) {
                    durability[x - originX][y - originY]--;
                }

                // neighbors is the cornerBits value for the side the ball came from (bit 0: larger
                // x than the tile centre, bit 1: larger y). A tile holds when 12 is hit from the
                // larger-x side, 13 from the smaller-x side, 14 from the larger-y side, or 15 from
                // the smaller-y side while durability remains. Any other side, or a forced hit,
                // breaks it.
                if (!forceDamage
                        && (tiles[x - originX][y - originY] != 12 || (neighbors & 1) != 0)
                        && (tiles[x - originX][y - originY] != 13 || (neighbors & 1) == 0)
                        && (tiles[x - originX][y - originY] != 14 || neighbors >= 2)
                        && (tiles[x - originX][y - originY] != 15
                        || neighbors <= 1 && durability[x - originX][y - originY] > 0)) {
                    tileType += 4;
                } else {
                    durability[x - originX][y - originY] = 0;
                    GameWorld.spawnItem(items[x - originX][y - originY],
                            (x * 2560) + 2304 + 1280,
                            ((y + 1) * 1280) + 3584);
                    AnimationCursor deb = new AnimationCursor(SpriteSheet.sprites[36]);
                    deb.setSequence(0);
                    deb.setPosition((x * 2560) + 1280 + 2304, (y * 1280) + 640 + 3584);
                    GameWorld.addEffect(deb);
                    tiles[x - originX][y - originY] = 0;
                    items[x - originX][y - originY] = 0;
                    dirty = true;
                    GameWorld.score += 750 * GameWorld.scoreMultiplier;
                }
                GameWorld.playSound(9, 1);
                break;

            // Tile 18 switches to 19
            case 18:
                tiles[x - originX][y - originY] = 0x13;
                dirty = true;
                GameWorld.playSound(7, 1);
                break;

            // Bomb tiles: start the explosion and destroy the tile
            case 20:
            case 21:
            case 22:
            case 24:
                // bombType is the tile minus 20. Tiles 20, 21 and 22 give 0-2, and 24 gives 4, the
                // line bomb in detonate.
                bombType = (byte) (tiles[x - originX][y - originY] - 20);
                bombX = (byte) (x - originX);
                bombY = (byte) (y - originY);
                blastRadius = 1;
                GameWorld.spawnItem(items[x - originX][y - originY],
                        (x * 2560) + 2304 + 1280,
                        ((y + 1) * 1280) + 3584);
                tiles[x - originX][y - originY] = 0;
                dirty = true;
                AnimationCursor ex = new AnimationCursor(SpriteSheet.sprites[36]);
                ex.setSequence(0);
                ex.setPosition((x * 2560) + 1280 + 2304, (y * 1280) + 640 + 3584);
                GameWorld.addEffect(ex);
                tiles[x - originX][y - originY] = 0;
                items[x - originX][y - originY] = 0;
                dirty = true;
                GameWorld.playSound(12, 1);
                GameWorld.score += 300 * GameWorld.scoreMultiplier;
                break;

            // Tiles 25-27 start cycling in a free slot, unless already cycling
            case 25:
            case 26:
            case 27:
                // A cell that is already cycling is not restarted.
                for (int slot = 0; slot < 20; slot++) {
                    if (pendingTimers[slot] >= 0 && pendingPos[slot][0] == x - originX
                            && pendingPos[slot][1] == y - originY) {
                        return tileType;
                    }
                }

                // If all 20 slots are busy, the hit is ignored.
                for (int slot = 0; slot < 20; slot++) {
                    if (pendingTimers[slot] < 0) {
                        pendingTimers[slot] = 0;
                        pendingPos[slot][0] = x - originX;
                        pendingPos[slot][1] = y - originY;
                        return tileType;
                    }
                }
                break;

            case 28:
                // flashTimer counts down once per render call, so this fires again only after 10
                // renders.
                if (flashTimer == 0 && !silent) {
                    GameWorld.triggerEvent(3, true);
                    flashTimer = 10;
                }
                break;

            case 29:
                if (!silent) {
                    GameWorld.onGateOpen();
                }
                break;

            default:
                break;
        }
        return tileType;
    }

    /**
     * Advances the active bomb by one step per call until blastRadius exceeds both width and
     * height. Type 4 clears a horizontal line. The other types grow a square and turn the items
     * inside it into tiles.
     */
    final void detonate() {
        if (bombType < 0) {
            return;
        }
        GameWorld.playSound(12, 1);

        if (bombType == 4) {
            // Clears two cells on each side per step. Radius 1 removes x-2, x-1, x+1 and x+2, and
            // the radius then grows by 2, so the next step removes x-4, x-3, x+3 and x+4 with no
            // gap. These cells lose their tile without spawning items or scoring.
            if (bombX - blastRadius >= 0) {
                tiles[bombX - blastRadius][bombY] = 0;
            }
            if (bombX - blastRadius - 1 >= 0) {
                tiles[bombX - blastRadius - 1][bombY] = 0;
            }
            if (bombX + blastRadius < width) {
                tiles[bombX + blastRadius][bombY] = 0;
            }
            if (bombX + blastRadius + 1 < width) {
                tiles[bombX + blastRadius + 1][bombY] = 0;
            }
            dirty = true;
            blastRadius += 2;
        } else {
            for (int k = 0; k < height; k++) {
                for (int j4 = 0; j4 < width; j4++) {
                    // Square of half-width blastRadius around the centre.
                    if (Math.abs(bombX - j4) > blastRadius
                            || Math.abs(bombY - k) > blastRadius) {
                        continue;
                    }
                    // Each bomb type owns ten item codes: type 0 reacts to 30-39, type 1 to 40-49,
                    // type 2 to 50-59. The offset selects the tile to create. Offset 8 empties the
                    // cell and offset 9 leaves it unchanged. The item is consumed either way.
                    if (items[j4][k] >= 30 + (10 * bombType)
                            && items[j4][k] < 30 + (10 * (bombType + 1))) {
                        switch (items[j4][k] - (30 + (10 * bombType))) {
                            case 0:
                                tiles[j4][k] = 1;
                                break;

                            case 1:
                                tiles[j4][k] = 2;
                                break;

                            case 2:
                                tiles[j4][k] = 23;
                                break;

                            case 3:
                                tiles[j4][k] = 3;
                                break;

                            case 4:
                                tiles[j4][k] = 12;
                                break;

                            case 5:
                                tiles[j4][k] = 13;
                                break;

                            case 6:
                                tiles[j4][k] = 14;
                                break;

                            case 7:
                                tiles[j4][k] = 15;
                                break;

                            case 8:
                                tiles[j4][k] = 0;
                                break;
                        }
                        items[j4][k] = 0;
                        dirty = true;
                        continue;
                    }
                    // Offsets 0-3 from 60 + 10 * type put tile 9 on the cell and replace the item
                    // with another code. Higher offsets in the range change nothing.
                    if (items[j4][k] >= 60 + (10 * bombType) && items[j4][k] < 60 + (10 * (bombType + 1))) {
                        switch (items[j4][k] - (60 + (10 * bombType))) {
                            case 0:
                                tiles[j4][k] = 0x09;
                                items[j4][k] = 0x0e;
                                break;

                            case 1:
                                tiles[j4][k] = 0x09;
                                items[j4][k] = 0x0d;
                                break;

                            case 2:
                                tiles[j4][k] = 0x09;
                                items[j4][k] = 0x08;
                                break;

                            case 3:
                                tiles[j4][k] = 0x09;
                                items[j4][k] = 0x06;
                                break;
                        }
                        dirty = true;
                    }
                }
            }
            blastRadius++;
        }

        // For example, a 13 x 9 grid ends once the radius passes 13. A type 4 bomb gets there
        // after 7 steps (3, 5, ..., 15), a square bomb after 13.
        if (blastRadius > width && blastRadius > height) {
            bombType = -1;
        }
    }

    /**
     * Determines which quadrant of the tile the point (x, y) lies in,
     * relative to the center (cx, cy). Returns a quadrant index (0-3).
     */
    private static final int cornerBits(int x, int y, int cx, int cy) {
        // Bit 1 is set when y lies past cy, and bit 0 when x lies past cx. A point level with the
        // centre counts as the smaller side. Example: (300, 100) against centre (200, 200) gives
        // 1.
        int bits = 0;

        if (y > cy) {
            bits += 2;
        }
        if (x > cx) {
            bits++;
        }

        return bits;
    }

    /**
     * Tests the ball against the rectangle (camX, camY, viewW, viewH)
     * and reflects it off the edges whose corners lie inside.
     */
    final boolean renderSprite(Ball ball, int camX, int camY, int viewW, int viewH) {
        // Combine ball offsets into sprite-local coordinates
        int spriteX = ball.x - ball.radius - 2304;
        // Same offsets as updateSprite, so the rectangle is in sprite-local units. The ball's test
        // corners sit at offsets 256 and ball.kind.
        int spriteY = ball.y - ball.radius - 3584;

        // Outside the rectangle?
        if (spriteX + ball.kind < camX || spriteX + (256) >= camX + viewW || spriteY + (256) + ball.kind < camY || spriteY >= camY + viewH) {
            return false;
        }

        // Check each corner for containment
        // edgeMask bits: 8=top-left, 4=top-right, 2=bottom-left, 1=bottom-right
        boolean inTopLeft = spriteX + (256) >= camX && spriteX + (256) <= camX + viewW && spriteY + (256) >= camY && spriteY + (256) <= camY + viewH;
        edgeMask = (byte) (inTopLeft ? 8 : 0);
        boolean inTopRight = spriteX + ball.kind >= camX && spriteX + ball.kind <= camX + viewW && spriteY + (256) >= camY && spriteY + (256) <= camY + viewH;
        edgeMask = (byte) (edgeMask | (inTopRight ? 4 : 0));
        boolean inBottomLeft = spriteX + (256) >= camX && spriteX + (256) <= camX + viewW && spriteY + ball.kind >= camY && spriteY + ball.kind <= camY + viewH;
        edgeMask = (byte) (edgeMask | (inBottomLeft ? 2 : 0));
        boolean inBottomRight = spriteX + ball.kind >= camX && spriteX + ball.kind <= camX + viewW && spriteY + ball.kind >= camY && spriteY + ball.kind <= camY + viewH;
        edgeMask = (byte) (edgeMask | (inBottomRight ? 1 : 0));
        if (edgeMask == 0) {
            return false;
        } else {
            // Fully inside: step back along the velocity and test again
            if (edgeMask == 15) {
                // Direction normalised to 256 units: dx = 768, dy = 0 gives dist 768 and a back
                // step of (256, 0). The recursion repeats until a corner leaves the rectangle. dx
                // and dy must not both be zero.
                int distSq = ball.dx * ball.dx + ball.dy * ball.dy;
                int dist = GameWorld.isqrt(distSq);

                int stepsX = dist / 256;
                int normX = (ball.dx << 8) / dist;
                int normY = (ball.dy << 8) / dist;
                ball.x -= normX;
                ball.y -= normY;
                renderSprite(ball, camX, camY, viewW, viewH);
                return true;
            } else {
                // Bounce off the touched edges
                ball.reflect(edgeMask, viewW, viewH);
                return true;
            }
        }
    }

    /**
     * Samples a 3 x 3 pattern of points over the ball, indexed gy * 3 + gx with 4 at the centre.
     * For each quadrant it records the first sample that lies on a non-empty tile. Samples outside
     * the grid read as empty through tileAt.
     */
    private final void computeCorners(Ball ball, int spriteX, int spriteY) {
        // Sample columns and rows sit at offsets 256, ball.radius and ball.kind from the sprite
        // corner.
        sampleOffsets[1] = ball.radius;
        sampleOffsets[2] = ball.kind;

        // Sample all 9 grid points from the 3x3 neighborhood
        for (int gy = 0; gy < 3; gy++) {
            for (int gx = 0; gx < 3; gx++) {
                int idx = gy * 3 + gx;
                // Sprite-space coords -> tile grid coords
                // X: divide by tile width (2560 units per tile)
                // Y: divide by tile height (1280 units per cell)
                cornerX[idx] = (spriteX + sampleOffsets[gx]) / 2560;
                cornerY[idx] = (spriteY + sampleOffsets[gy]) / 1280;
                cornerTypes[idx] = tileAt(cornerX[idx], cornerY[idx]);
            }

        }

        // Replace the four corner samples by the midpoints of their two neighbours
        cornerX[0] = cornerX[1] + cornerX[3] >> 1;
        cornerY[0] = cornerY[1] + cornerY[3] >> 1;
        cornerTypes[0] = tileAt(cornerX[0], cornerY[0]);
        cornerX[2] = cornerX[1] + cornerX[5] >> 1;
        cornerY[2] = cornerY[1] + cornerY[5] >> 1;
        cornerTypes[2] = tileAt(cornerX[2], cornerY[2]);
        cornerX[6] = cornerX[3] + cornerX[7] >> 1;
        cornerY[6] = cornerY[3] + cornerY[7] >> 1;
        cornerTypes[6] = tileAt(cornerX[6], cornerY[6]);
        cornerX[8] = cornerX[5] + cornerX[7] >> 1;
        cornerY[8] = cornerY[5] + cornerY[7] >> 1;
        cornerTypes[8] = tileAt(cornerX[8], cornerY[8]);

        // Now scan each quadrant for the first sample that hits a tile
        // edgeMask bits: 8=top-left, 4=top-right, 2=bottom-left, 1=bottom-right
        edgeMask = 0;

        // Check top-left quadrant (0, 1, 3, center)
        for (int k = 0; k < 4; k++) {
            // Each order lists the corner, its two edge neighbours, then the centre (4). If
            // nothing hits, the quad slot is left holding the centre sample with type 0.
            byte cornerIdx = orderA[k];
            quadX[0] = cornerX[cornerIdx];
            quadY[0] = cornerY[cornerIdx];
            quadTypes[0] = cornerTypes[cornerIdx];
            if (quadTypes[0] != 0) {
                edgeMask = 8;
                break;
            }
        }

        // Check top-right quadrant (2, 1, 5, center)
        for (int k = 0; k < 4; k++) {
            byte cornerIdx = orderB[k];
            quadX[1] = cornerX[cornerIdx];
            quadY[1] = cornerY[cornerIdx];
            quadTypes[1] = cornerTypes[cornerIdx];
            if (quadTypes[1] != 0) {
                edgeMask |= 4;
                break;
            }
        }

        // Check bottom-left quadrant (6, 7, 3, center)
        for (int k = 0; k < 4; k++) {
            byte cornerIdx = orderC[k];
            quadX[2] = cornerX[cornerIdx];
            quadY[2] = cornerY[cornerIdx];
            quadTypes[2] = cornerTypes[cornerIdx];
            if (quadTypes[2] != 0) {
                edgeMask |= 2;
                break;
            }
        }

        // Check bottom-right quadrant (8, 5, 7, center)
        for (int k = 0; k < 4; k++) {
            byte cornerIdx = orderD[k];
            quadX[3] = cornerX[cornerIdx];
            quadY[3] = cornerY[cornerIdx];
            quadTypes[3] = cornerTypes[cornerIdx];
            if (quadTypes[3] != 0) {
                edgeMask |= 1;
                break;
            }
        }

    }

    /**
     * Resolves the ball's collision with the tile grid: finds the tiles
     * touched by its corners, backs the ball out along its last movement,
     * hits the touched tiles and reflects the ball.
     */
    final boolean updateSprite(Ball ball) {
        int terrainTiles[] = new int[4];

        // Sprite-local position (ball center minus sprite offset)
        int spriteX = ball.x - ball.radius - 2304;
        int spriteY = ball.y - ball.radius - 3584;

        // Movement since the previous call
        int dx = ball.x - ball.prevX;
        int dy = ball.y - ball.prevY;
        // The previous position is stored before any early return, so dx and dy cover only the
        // movement since the last call.
        ball.prevX = ball.x;
        ball.prevY = ball.y;

        // Outside the level grid?
        if ((spriteX + ball.kind) / 2560 < originX
                || (spriteX + (256)) / 2560 >= originX + width
                || (spriteY + (256) + ball.kind) / 1280 < originY
                || (spriteY) / 1280 >= originY + height) {
            return false;
        }

        computeCorners(ball, spriteX, spriteY);

        // Side of each touched tile the corner came from
        if (quadTypes[0] != 0) {
            // The side of each touched tile is measured from where the corner was one step earlier
            // (minus ball.dx, ball.dy), relative to the tile centre at +1280, +640. It feeds the
            // directional tests of tiles 12-15. Untouched slots stay 0.
            terrainTiles[0] = cornerBits(spriteX - ball.dx + (256), spriteY - ball.dy + (256), quadX[0] * 2560 + 1280, quadY[0] * 1280 + 640);
        }
        if (quadTypes[1] != 0) {
            terrainTiles[1] = cornerBits(spriteX - ball.dx + ball.kind, spriteY - ball.dy + (256), quadX[1] * 2560 + 1280, quadY[1] * 1280 + 640);
        }
        if (quadTypes[2] != 0) {
            terrainTiles[2] = cornerBits(spriteX - ball.dx + (256), spriteY - ball.dy + ball.kind, quadX[2] * 2560 + 1280, quadY[2] * 1280 + 640);
        }
        if (quadTypes[3] != 0) {
            terrainTiles[3] = cornerBits(spriteX - ball.dx + ball.kind, spriteY - ball.dy + ball.kind, quadX[3] * 2560 + 1280, quadY[3] * 1280 + 640);
        }
        if (edgeMask == 0) {
            return false;
        }

        byte hitEdge = edgeMask;
        int gateState = -1;
        // Kind 2561 keeps the contact as found and skips backing out.
        if (ball.kind == 2561 || edgeMask == 0) {
            hitEdge = edgeMask;
        } else {
            // Back out along the last movement in halving steps
            while (dx != 0 || dy != 0) {
                // edgeMask still holds the result of the previous computeCorners, so the sign
                // follows whether the last tested position overlapped.
                byte sign = (byte) (edgeMask != 0 ? -1 : 1);
                dx /= 2;
                dy /= 2;
                ball.x += dx * sign;
                ball.y += dy * sign;
                spriteX += dx * sign;
                spriteY += dy * sign;
                if (edgeMask != 0) {
                    hitEdge = edgeMask;
                    for (int k = 0; k < 4; k++) {
                        savedX[k] = quadX[k];
                        savedY[k] = quadY[k];
                        savedTypes[k] = quadTypes[k];
                    }

                }
                computeCorners(ball, spriteX, spriteY);
            }
        }
        // Keep the last contacts found
        if (edgeMask != 0) {
            hitEdge = edgeMask;
            for (int k = 0; k < 4; k++) {
                savedX[k] = quadX[k];
                savedY[k] = quadY[k];
                savedTypes[k] = quadTypes[k];
            }

        }

        ball.prevX = ball.x;
        ball.prevY = ball.y;

        // Hit each touched tile once
        if (savedTypes[0] > 0) {
            // Each distinct cell is hit once: slots 1 and 2 are skipped when equal to slot 0, and
            // slot 3 when equal to slot 1 or 2.
            ball.timer += useTile(savedX[0], savedY[0], false, terrainTiles[0], ball.silent, true);
        }
        if (savedTypes[1] > 0 && (savedX[0] != savedX[1] || savedY[0] != savedY[1])) {
            ball.timer += useTile(savedX[1], savedY[1], false, terrainTiles[1], ball.silent, true);
        }
        if (savedTypes[2] > 0 && (savedX[0] != savedX[2] || savedY[0] != savedY[2])) {
            ball.timer += useTile(savedX[2], savedY[2], false, terrainTiles[2], ball.silent, true);
        }
        if (savedTypes[3] > 0 && (savedX[1] != savedX[3] || savedY[1] != savedY[3]) && (savedX[2] != savedX[3] || savedY[2] != savedY[3])) {
            ball.timer += useTile(savedX[3], savedY[3], false, terrainTiles[3], ball.silent, true);
        }
        // Balls of kind 2560 or 2561 pass through breaking tiles and bounce only once ball.timer
        // reaches 4, for example after one weight-4 hit or four weight-1 hits. Other balls bounce
        // on every contact.
        if (ball.kind != 2560 && ball.kind != 2561 || ball.timer >= 4) {
            // Bounce off the touched edges
            ball.reflect(hitEdge, 2560, 1280);
        }
        return true;
    }

    /**
     * Places a tile of the given type on the empty cell nearest to a random
     * position, searching in growing squares up to Math.min(width, height).
     */
    final void placeRandomTile(int tile) {
        // The remainder of nextInt has the sign of the dividend, so its absolute value keeps rx in
        // 0 to width - 1.
        int rx = Math.abs(GameWorld.random.nextInt() % width);
        int ry = Math.abs(GameWorld.random.nextInt() % height);

        // Rings grow from radius 0, the random cell itself. Within a ring the scan goes row by
        // row, so the first empty cell in reading order wins. If no empty cell lies within
        // min(width, height) - 1, nothing is placed.
        for (int l1 = 0; l1 < Math.min(height, width); l1++) {
            for (int j2 = 0; j2 < height; j2++) {
                for (int k2 = 0; k2 < width; k2++) {
                    if (Math.abs(rx - k2) <= l1 && Math.abs(ry - j2) <= l1 && tiles[k2][j2] == 0) {
                        tiles[k2][j2] = (byte) tile;
                        dirty = true;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Renders the tile grid with differential update support.
     * On first render, draws all tiles from scratch. On subsequent frames,
     * only redraws tiles that changed since last render by comparing
     * renderedTiles[] with current tiles[].
     */
    final void render(Graphics graphics) {
        int triggered = 0;
        int untriggered = 0;
        if (flashTimer > 0) {
            flashTimer--;
        }
        // Grid offset on screen in pixels, at 256 world units per pixel: 2304 / 256 = 9 and 3584 /
        // 256 = 14. A tile is 10 x 5 pixels (2560 / 256, 1280 / 256).
        int viewX = originX * 10 + 9;
        int viewY = originY * 5 + 14;

        // First render: full
        if (!initialized) {
            initialized = true;
            renderedTiles = new byte[width][height];
            // The first pass counts the same set into all three counters. Later passes count every
            // non-empty tile into nonEmpty.
            nonEmpty = solidCount = 0;
            totalTiles = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int frame = tiles[x][y] & 0xff;
                    renderedTiles[x][y] = (byte) frame;

                    // Count all non-empty tiles other than 4, 16 and 17
                    if (frame > 0 && frame != 4 && frame != 17 && frame != 16) {
                        solidCount++;
                        nonEmpty++;
                        totalTiles++;
                    }

                    // Tiles 20-22 and 24 share sprite 10
                    if (frame == 20 || frame == 21 || frame == 22 || frame == 24) {
                        frame = 10;
                    } else if (frame == 23) {
                        frame = 2;
                    } else if (frame == 25 || frame == 26 || frame == 27) {
                        frame -= 5;
                    } else if (frame == 28 || frame == 29) {
                        frame = 9;
                    }
                    if (frame > 0 || frame == 9 || frame == 10 || frame == 11) {
                        tileDrawer.setSequence(frame - 1);
                        tileDrawer.paint(GameWorld.graphics, -x * 10 - viewX + 5, -y * 5 - viewY + 11, 0, false, false);
                    }
                }

            }

            dirty = false;
        }
        // Incremental render: only redraw changed tiles
        else if (dirty) {
            solidCount = nonEmpty = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int frame = tiles[x][y] & 0xff;
                    int old = renderedTiles[x][y] & 0xff;

                    if (frame > 0) {
                        nonEmpty++;
                        if (frame != 4 && frame != 17 && frame != 16) {
                            solidCount++;
                        }
                    }
                    // Tiles 19 and 18 are counted only during incremental passes, and gateOpen
                    // below depends on these counts.
                    if (frame == 19) {
                        triggered++;
                    } else if (frame == 18) {
                        untriggered++;
                    }
                    // Unchanged cells are skipped, so renderedTiles must match what is on screen.
                    // It is written only when a cell is redrawn.
                    if (frame == old) {
                        continue;
                    }
                    renderedTiles[x][y] = (byte) frame;

                    // Erase this cell with the background image
                    if (frame == 0) {
                        // Erasing a cell copies the matching 10 x 6 region of the background image
                        // through a clip, then restores the full 128 x 128 clip.
                        GameWorld.graphics.setClip(viewX + x * 10 - 5, viewY + y * 5 - 11, 10, 6);
                        GameWorld.graphics.drawImage(GameWorld.tileImage, 4, 4, 0);
                        GameWorld.graphics.setClip(0, 0, 128, 128);
                        continue;
                    }
                    // Draw new sprite for this cell
                    if (frame == 20 || frame == 21 || frame == 22 || frame == 24) {
                        frame = 10;
                    } else if (frame == 23) {
                        frame = 2;
                    } else if (frame == 25 || frame == 26 || frame == 27) {
                        frame -= 5;
                    }
                    tileDrawer.setSequence(frame - 1);
                    tileDrawer.paint(GameWorld.graphics, -x * 10 - viewX + 5, -y * 5 - viewY + 11, 0, true, false);
                }

                dirty = false;
            }

        }
        // The gate opens once at least one tile 19 exists and no tile 18 is left. updateClosing
        // clears it again.
        if (triggered > 0 && untriggered == 0) {
            gateOpen = true;
        }
    }

    /**
     * Advances the sequence that clears tiles of type 19.
     * At tick 1: spawns an effect on each of them.
     * At tick 18+: destroys them, spawns their items and scores.
     */
    final void updateClosing() {
        closeTicks++;

        // Each call is one tick. Tick 1 marks every tile 19 with an effect, ticks 2 to 17 do
        // nothing, and tick 18 clears them all for 300 points each (not scaled), then closes the
        // gate and resets the count.
        if (closeTicks == 1) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (tiles[x][y] != 19) {
                        continue;
                    }
                    AnimationCursor effect = new AnimationCursor(sheet);
                    effect.setSequence(22);
                    effect.setPosition((x + originX) * 2560 + 2304, (y + originY) * 1280 + 3584);
                    GameWorld.addEffect(effect);
                }

            }

        } else if (closeTicks >= 18) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (tiles[x][y] != 19) {
                        continue;
                    }
                    GameWorld.spawnItem(items[x][y], ((x + originX) * 2560) + 2304 + 1280,
                            ((y + originY + 1) * 1280) + 3584);
                    items[x][y] = 0;
                    tiles[x][y] = 0;
                    dirty = true;
                    AnimationCursor smoke = new AnimationCursor(SpriteSheet.sprites[22]);
                    smoke.setPosition((x + originX) * 2560 + 2304,
                            (y + originY) * 1280 + 3584);
                    GameWorld.addEffect(smoke);
                    GameWorld.score += 300;
                }
            }
            gateOpen = false;
            closeTicks = 0;
        }
    }

    /**
     * Ticks the cycling tiles. The tile type changes between 25, 26 and 27,
     * more slowly every 20 ticks. After 80 ticks a tile that ended on 27
     * is destroyed, spawns its item and earns a bonus.
     */
    final void updateTimers() {
        for (int i = 0; i < 20; i++) {
            if (pendingTimers[i] >= 0) {
                // The timer is incremented before the phase tests, so the first tick is 1 and the
                // slot is freed at 80. Changes happen at ticks 2, 4, ..., 18 (9 changes), 20, 24,
                // ..., 36 (5), 42, 48, 54 (3) and 60, 70 (2).
                pendingTimers[i]++;
                // First phase (ticks 0-19): every 2 ticks
                if (pendingTimers[i] < 20) {
                    cycleTile(i, 2);
                } // Second phase (ticks 20-39): every 4 ticks
                else if (pendingTimers[i] >= 20 && pendingTimers[i] < 40) {
                    cycleTile(i, 4);
                } // Third phase (ticks 40-59): every 6 ticks
                else if (pendingTimers[i] >= 40 && pendingTimers[i] < 60) {
                    cycleTile(i, 6);
                } // Fourth phase (ticks 60-79): every 10 ticks
                else if (pendingTimers[i] >= 60 && pendingTimers[i] < 80) {
                    cycleTile(i, 10);
                } // Tick 80: free the slot
                else {
                    pendingTimers[i] = -1;
                    // Only a tile that stopped on 27 is destroyed, for a flat 1500. Tiles left on
                    // 25 or 26 stay.
                    if (tiles[pendingPos[i][0]][pendingPos[i][1]] == 27) {
                        GameWorld.spawnItem(items[pendingPos[i][0]][pendingPos[i][1]],
                                (pendingPos[i][0] + originX) * 2560 + 2304 + 1280,
                                (pendingPos[i][1] + originY + 1) * 1280 + 3584);
                        tiles[pendingPos[i][0]][pendingPos[i][1]] = 0;
                        items[pendingPos[i][0]][pendingPos[i][1]] = 0;
                        dirty = true;
                        AnimationCursor explode = new AnimationCursor(SpriteSheet.sprites[22]);
                        explode.setPosition((pendingPos[i][0] + originX) * 2560 + 2304,
                                (pendingPos[i][1] + originY) * 1280 + 3584);
                        GameWorld.addEffect(explode);
                        GameWorld.score += 1500;
                    }
                }
            }
        }
    }

    private final void cycleTile(int i, int period) {
        if (pendingTimers[i] % period != 0) {
            return;
        }
        byte old = tiles[pendingPos[i][0]][pendingPos[i][1]];
        // Random type 25-27, different from the current one
        int next = 25 + Math.abs(GameWorld.random.nextInt() % 3);
        if (next == old) {
            next = 25 + Math.abs((next - 25 + 1) % 3);
        }
        tiles[pendingPos[i][0]][pendingPos[i][1]] = (byte) next;
        dirty = true;
    }
}
