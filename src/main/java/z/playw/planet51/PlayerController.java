/*
 * Tracks a single player character for a tile-based side-scroller. All of its data lives in static
 * fields: position in 8.8 fixed point, velocities, a coarse state code and an action code. Each
 * tick, update() derives pixel and tile coordinates from the tile map in GameState. It then
 * resolves landing, falling, platform and wall transitions, applies key input for the current
 * action, and integrates velocity with gravity and drag. render() turns the action into an
 * animation frame and draws it. chooseSprite() loads and selects the sprite that render() draws,
 * so it must run before the first render. Every shown member is static.
 */
package z.playw.planet51;

import javax.microedition.lcdui.Graphics;
import z.playw.engine.graphics.Animation;
import z.playw.engine.io.ResourceStore;

public final class PlayerController {
    /**
     * Cleared on every tick spent in states 1 or 4. While true, it allows landing under a solid
     * tile and turns off the wall push-back in update().
     */
    static boolean blocked;

    /**
     * Points to one of the three loaded animations, chosen by chooseSprite(). render() and the
     * case 2 frame test dereference it without a null check.
     */
    static Animation sprite = null;
    static Animation lemSprite = null;
    static Animation chuckSprite = null;
    static Animation roverSprite = null;
    static Animation spareSprite = null;

    /**
     * Set by chooseSprite() from the level. 0 is the default figure, 1 is used on jumpLevels and 2
     * on isSpecialLevel() levels. It selects body size, jump tuning, fire rules and how falling
     * below the map is handled.
     */
    static byte mode = 0;

    // Position in 8.8 fixed point
    static int xFixed;
    /**
     * y grows downward: a jump sets velY negative and rows below 7 count as below the map.
     */
    static int yFixed;

    /**
     * Every velocity is multiplied by speedScale and shifted right by 10 before being added to the
     * position. 1489/1024 is about 1.45, so velX 1024 moves xFixed by 1489, roughly 5.8 pixels.
     */
    static int speedScale;

    static boolean finishing;

    /**
     * x and y are the pixel position, recomputed from xFixed and yFixed at the start of update().
     * prevX and prevY keep the values from the tick before.
     */
    static int x;
    static int y;
    /**
     * Tiles are 32 pixels square, so column and row are x/32 and y/32.
     */
    static int column;
    static int row;
    /**
     * Tile index masked to 7 bits and used to index GameState.tileTypes.
     */
    private static int tileValue;
    /**
     * Pixels below the top of the current row (y % 32). Landing subtracts it to snap onto the tile
     * top.
     */
    private static int rowOffset;
    static int prevX;
    static int prevY;
    private static int prevColumn;

    /**
     * Type of the tile at the feet. The code treats 0 or less as empty (start falling), 3 as a
     * wall that pushes back, and types above 3 other than 5 as halving acceleration and using
     * fixed friction.
     */
    static byte tileType;
    static byte prevTileType;
    /**
     * Non-zero only while airborne in action 0. It holds the tile type at head height, and is
     * forced to 3 when the feet overlap a type 3 or higher other than 5. A value above 2 stops the
     * rise.
     */
    private static byte surface;

    /**
     * 0 is airborne, 1 and 4 are on tiles, 2 is riding an entity found by
     * EntityManager.findCollidingEntity(), 3 depends on blockIndex, and 6 lasts one tick before
     * falling.
     */
    static int state;

    /**
     * Compared with state each tick so that stateCounter restarts at 0 on every change.
     */
    private static int prevState;

    /**
     * Selects both the input handling and physics in update() and the frame in render(). For
     * example, 0 rises, 1 falls, 2 stands, 4 walks, 6 and 17 are knocked out, 8 uses rollSpeed, 9
     * crouches, and 10 to 16 are animations that end in a jump, a shot or a glide.
     */
    static int action;

    static boolean facingLeft;

    private static boolean prevFacingLeft;
    /**
     * Units are 1/256 pixel per tick before speedScale is applied. Negative values move left.
     */
    static int velX;

    static int velY;

    /**
     * Added to velY each tick while falling. When it is 0, keyUp and keyDown instead push velY
     * directly.
     */
    static int gravity;

    /**
     * Used instead of gravity during action 16, which therefore falls at an eighth of the normal
     * pull.
     */
    private static int glideDrag;

    /**
     * velY loses 1/8 of itself after every move (shift 3).
     */
    private static int airDragShift;

    /**
     * On normal tiles, velX loses 1/8 of itself each tick.
     */
    private static int groundDragShift;

    /**
     * Walking acceleration, halved on tile types above 3 except 5. Speed is capped at maxVelX.
     */
    static int accel;

    private static int pushSpeed;
    private static int maxVelX;
    static int jumpSpeed;
    private static int jumpSpeedHigh;
    private static int minBounceSpeed;
    /**
     * Cap for horizontal air control in actions 0, 1 and 16. chooseSprite() swaps it with the
     * scaled variants.
     */
    private static int maxRollSpeed;

    /**
     * Horizontal speed added per tick while steering in the air, or while holding run with up.
     */
    private static int rollAccel;

    /**
     * Extra upward push per tick while up is held during action 0, which lengthens a jump.
     */
    private static int brakeAccel;
    /**
     * The base* fields keep the starting tuning so that chooseSprite() can restore it in mode 0.
     */
    private static int baseJumpSpeed;

    private static int baseJumpSpeedHigh;

    private static int baseMinBounceSpeed;

    private static int baseMaxRollSpeed;

    /**
     * Percentages that derive the mode 1 (big) and mode 2 (small) tuning from the base values.
     */
    private static int smallScalePercent;
    private static int bigScalePercent;
    private static int scaledJumpSpeed;
    private static int scaledJumpSpeedHigh;
    private static int scaledMinBounceSpeed;
    private static int scaledMaxRollSpeed;

    /**
     * slideTime climbs 32 per tick in action 7, so the player holds still for about 16 ticks
     * before moving at pushSpeed.
     */
    private static int slideLimit;

    static int slideTime;
    private static int smallJumpSpeed;
    private static int smallJumpSpeedHigh;
    private static int smallMinBounceSpeed;
    private static int smallMaxRollSpeed;
    /**
     * When frameIndex differs from lastFrameIndex after render's switch, timer restarts at 0 so
     * that a new animation plays from its start.
     */
    private static int frameIndex;
    private static int lastFrameIndex;
    /**
     * Animation clock passed to sprite.draw(). tickTimer() raises it by 50 each update. Action 6
     * also uses it to decide when to respawn.
     */
    static int timer;
    /**
     * Changed only in action 8, in steps of 50 up to rollLimit. render() maps it to a pose inside
     * frame 7 rather than playing that frame over time.
     */
    private static int rollSpeed;
    static boolean ducking;
    private static int rollLimit;
    /**
     * Index of the entity being ridden in state 2. The static block sets it to -1.
     */
    static int platformIndex;
    /**
     * Offset in 8.8 units along the ridden entity. It is kept to whole pixels.
     */
    static int rideOffsetX;
    /**
     * A value below 0 makes state 3 drop into a fall.
     */
    static int blockIndex;
    static int lastHit;

    static int pendingSpin;

    static int lives;

    static int totalScore;

    static int ammo;

    static int startX;

    static int spawnCount;

    static int lostCount;

    static long elapsed;
    /**
     * 64 bytes, read three at a time by countFlags().
     */
    public static byte[] palette;
    /**
     * Grows 50 per tick while fire is not accepted and is reset by throwShot(). Mode 0 needs it
     * above 1000 before firing again, which takes about 21 ticks.
     */
    private static long idleTime;
    /**
     * Distance in pixels ahead of the player at which throwShot() places the shot. chooseSprite()
     * changes it per mode.
     */
    static int bodyWidth;
    static int halfWidth;
    static int bodyHeight;

    /**
     * Set from bodyHeight in the static block and again each tick of action 9.
     */
    static int halfHeight;
    static boolean shieldUp;
    static boolean protectionOn;
    static boolean shieldPending;
    private static boolean dead;

    private static int idleFrames;
    static int shieldTimer;
    static boolean hasFire;
    /**
     * While above 0, update() skips the position, tile and physics steps. bounce() and
     * resetState() set it to 0.
     */
    public static int freezeTimer;
    static int messageY;

    /**
     * Levels that use mode 1 in chooseSprite().
     */
    private static byte[] jumpLevels;

    /**
     * Passed to sprite.draw(). Several actions turn it off, and the launch animations turn it back
     * on.
     */
    private static boolean mirrored;
    /**
     * Return value of the last sprite.draw(). Actions 10, 12, 13 and 14 treat -1 as the end of
     * their animation.
     */
    private static int animResult;
    /**
     * Ticks spent in the current state. It is reset when state changes.
     */
    private static int stateCounter;
    /**
     * Set by bounce types 2 and 3 so that action 17 cannot land. The player then falls until
     * respawn().
     */
    private static boolean hitWall;

    static {
         blocked = false;
         sprite = null;
         lemSprite = null;
         chuckSprite = null;
         roverSprite = null;
         spareSprite = null;

         mode = 0;
         // 1489 gives a speed factor of about 1.45 (see speedScale).
         speedScale = 1489;
         finishing = false;

         tileType = 0;
         prevTileType = 0;
         surface = 0;
         state = 1;
         prevState = 1;
         action = 0;
         facingLeft = false;
         prevFacingLeft = false;
         velX = 0;
         velY = 0;
         gravity = 400;
         // 400 / 8 = 50 per tick while gliding.
         glideDrag = gravity / 8;
         airDragShift = 3;
         groundDragShift = 3;
         accel = 200;
         pushSpeed = 200;
         maxVelX = 1300;
         jumpSpeed = 3700;
         jumpSpeedHigh = 7400;
         minBounceSpeed = 600;
         maxRollSpeed = 1500;
         rollAccel = 200;
         brakeAccel = 200;

         baseJumpSpeed = jumpSpeed;
         baseJumpSpeedHigh = jumpSpeedHigh;
         baseMinBounceSpeed = minBounceSpeed;
         baseMaxRollSpeed = maxRollSpeed;
         smallScalePercent = 65;
         bigScalePercent = 90;
         // Big tuning at 90%: 3700 gives 3330, 7400 gives 6660, 600 gives 540 and 1500 gives 1350.
         scaledJumpSpeed = baseJumpSpeed * bigScalePercent / 100;
         scaledJumpSpeedHigh = baseJumpSpeedHigh * bigScalePercent / 100;
         scaledMinBounceSpeed = baseMinBounceSpeed * bigScalePercent / 100;
         scaledMaxRollSpeed = baseMaxRollSpeed * bigScalePercent / 100;

         slideLimit = 500;
         slideTime = 0;
         // Small tuning at 65%: 3700 gives 2405, 7400 gives 4810, 600 gives 390 and 1500 gives
         // 975.
         smallJumpSpeed = baseJumpSpeed * smallScalePercent / 100;
         smallJumpSpeedHigh = baseJumpSpeedHigh * smallScalePercent / 100;
         smallMinBounceSpeed = baseMinBounceSpeed * smallScalePercent / 100;
         smallMaxRollSpeed = baseMaxRollSpeed * smallScalePercent / 100;

         rollSpeed = 0;
         ducking = false;
         rollLimit = 400;
         platformIndex = -1;

         blockIndex = -1;

         pendingSpin = 0;
         lives = 3;

         totalScore = 0;

         ammo = 0;

         // 5120 in 8.8 is pixel 20. respawn() also uses 5120 for yFixed.
         startX = 5120;

         spawnCount = 0;

         lostCount = 0;

         palette = new byte[64];

         idleTime = 0;

         bodyWidth = 32;
         // halfWidth keeps the initial bodyWidth, so it stays 16 even when chooseSprite changes
         // bodyWidth later.
         halfWidth = bodyWidth >> 1;
         bodyHeight = 62;

         halfHeight = bodyHeight >> 1;

         dead = false;

         idleFrames = 0;

         shieldTimer = 0;
         hasFire = false;

         freezeTimer = 0;

         jumpLevels = new byte[]{1, 3, 5, 8, 11, 12, 14, 17};
         mirrored = true;
         animResult = 0;
         hitWall = false;
    }

    /**
     * Loads each of the three animations once, on the first call, then chooses one by
     * GameState.level. Jump levels are checked first. The jump and special lists share no level,
     * so the order only matters if they are edited. Each branch sets the body size and copies one
     * of the three jump and roll tunings into the live fields.
     */
    public static void chooseSprite() {
        if (chuckSprite == null) {
            chuckSprite = new Animation(ResourceStore.instance().load("chuck.aej"), -1, false);
        }
        if (lemSprite == null) {
            lemSprite = new Animation(ResourceStore.instance().load("lem.aej"), -1, false);
        }
        if (roverSprite == null) {
            roverSprite = new Animation(ResourceStore.instance().load("rover.aej"), -1, false);
        }
        if (isJumpLevel()) {
            mode = 1;
            sprite = lemSprite;
            bodyHeight = 51;
            bodyWidth = 21;
            jumpSpeed = scaledJumpSpeed;
            jumpSpeedHigh = scaledJumpSpeedHigh;
            minBounceSpeed = scaledMinBounceSpeed;
            maxRollSpeed = scaledMaxRollSpeed;
        } else if (isSpecialLevel()) {
            mode = 2;
            sprite = roverSprite;
            bodyHeight = 25;
            bodyWidth = 31;
            jumpSpeed = smallJumpSpeed;
            jumpSpeedHigh = smallJumpSpeedHigh;
            minBounceSpeed = smallMinBounceSpeed;
            maxRollSpeed = smallMaxRollSpeed;
        } else {
            mode = 0;
            sprite = chuckSprite;
            bodyHeight = 62;
            bodyWidth = 32;
            jumpSpeed = baseJumpSpeed;
            jumpSpeedHigh = baseJumpSpeedHigh;
            minBounceSpeed = baseMinBounceSpeed;
            maxRollSpeed = baseMaxRollSpeed;
        }
    }

    /**
     * Linear scan of jumpLevels for the current level.
     */
    public static boolean isJumpLevel() {
        for (int i = 0; i < jumpLevels.length; ++i) {
            if (GameState.level == jumpLevels[i]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSpecialLevel() {
        return GameState.level == 2 ||
                GameState.level == 6 ||
                GameState.level == 9 ||
                GameState.level == 13;
    }

    /**
     * Picks frameIndex (and sometimes timer and mirrored) from action, restarts timer when the
     * frame changes, then draws at the screen position given by camera and viewport. Actions
     * without a case keep the previous frame.
     */
    public static void render(Graphics g) {
        switch (action) {
            case 0:
                frameIndex = 1;
                break;
            case 1:
                frameIndex = 10;
                timer = 0;
                break;
            case 2:
                // A recent shot (shotTime from 1 to 350) shows frame 5. Otherwise frame 3 plays
                // until timer reaches frameCounts[3]*20-50 and then frame 4 is held. For 10
                // frames, that switch comes at timer 150.
                if (EntityManager.shotTime != 0 && EntityManager.shotTime <= 350) {
                    frameIndex = 5;
                    timer = 400;
                } else if (frameIndex == 4) {
                    frameIndex = 4;
                } else {
                    if (frameIndex == 3 && timer >= sprite.frameCounts[3] * 20 - 50) {
                        frameIndex = 4;
                        timer = 0;
                    } else {
                        frameIndex = 3;
                    }
                }
                break;
            case 4:
            case 11:
                // Both speed branches behave alike: frame 5 is shown unless frame 2 has been up
                // for less than 150. A change of facing since the last render picks frame 2, the
                // turn frame.
                if (Math.abs(velX) > 1000) {
                    if (frameIndex != 2 || timer >= 150) {
                        mirrored = true;
                        frameIndex = 5;
                    }
                } else if (frameIndex != 2 || timer >= 150) {
                    mirrored = true;
                    frameIndex = 5;
                }
                if (prevFacingLeft != facingLeft) {
                    frameIndex = 2;
                }
                break;
            case 6:
                frameIndex = 6;
                mirrored = false;
                break;
            case 7:
                frameIndex = 9;
                break;
            case 8:
                if (ducking) {
                    frameIndex = 8;
                    break;
                }
                // timer selects a pose within frame 7 from rollSpeed. With rollLimit 400, below
                // 100 gives 240 (or 120 when swingMode is 1), below 200 gives 240, below 300 gives
                // 360, and otherwise 480. Facing left mirrors it as 600 minus timer, so 480
                // becomes 120.
                if (Math.abs(rollSpeed) < rollLimit / 4) {
                    timer = EntityManager.swingMode != 1 ? 240 : 120;
                } else if (Math.abs(rollSpeed) < rollLimit / 2) {
                    timer = 240;
                } else if (Math.abs(rollSpeed) < rollLimit - rollLimit / 4) {
                    timer = 360;
                } else {
                    timer = 480;
                }
                if (facingLeft) {
                    timer = 600 - timer;
                }
                // Setting lastFrameIndex too keeps the reset below from zeroing the chosen pose.
                lastFrameIndex = frameIndex = 7;
                break;
            case 9:
                frameIndex = 15;
                mirrored = false;
                break;
            case 10:
                mirrored = false;
                frameIndex = 12;
                break;
            case 12:
                mirrored = false;
                frameIndex = 14;
                break;
            case 14:
                frameIndex = 17;
                break;
            case 15:
                frameIndex = 18;
                mirrored = false;
                break;
            case 16:
                frameIndex = 20;
                break;
            case 18:
                frameIndex = 13;
                mirrored = false;
        }
        if (frameIndex != lastFrameIndex) {
            lastFrameIndex = frameIndex;
            timer = 0;
        }
        // Saved after the switch, so the turn check in cases 4 and 11 only fires on the first
        // render after facing changes.
        prevFacingLeft = facingLeft;
        if (facingLeft) {
            // The byte argument is 1 when facing left and 0 otherwise.
            animResult = sprite.draw(g, frameIndex, timer, x - GameState.cameraX + GameState.viewportX, y + GameState.viewportY, (byte) 1, mirrored);
        } else {
            animResult = sprite.draw(g, frameIndex, timer, x - GameState.cameraX + GameState.viewportX, y + GameState.viewportY, (byte) 0, mirrored);
        }
        if (GameState.debug) {
            GameState.drawDebug(g);
        }
    }

    /**
     * One tick: sample tiles, resolve state changes, apply input per action, integrate physics,
     * then advance timers and the shield. Setting freezeTimer above 0 skips both sampling and
     * physics, but input and state handling still run.
     */
    public static void update() {
        if (freezeTimer <= 0) {
            prevX = x;
            prevY = y;
            x = xFixed >> 8;
            y = yFixed >> 8;
            prevColumn = column;
            // Only rows 0 to 7 exist in the map. Rows above read as tile 0, and rows 8 and below
            // read row 7, so y = 300 (row 9, offset 12) samples row 7.
            column = x / 32;
            row = y / 32;
            rowOffset = y % 32;
            if (row < 0) {
                tileValue = 0;
            } else if (row >= 8) {
                tileValue = GameState.tileMap[column + 7 * GameState.mapColumns] & 0x7F;
            } else {
                tileValue = GameState.tileMap[column + row * GameState.mapColumns] & 0x7F;
            }
            prevTileType = tileType;
            tileType = GameState.tileTypes[tileValue];
            if (state == 0) {
                if (action == 0) {
                    // Samples the row at head height, y - bodyHeight, for the ceiling check in
                    // action 0.
                    surface = tileAt(column, (y - bodyHeight) / 32);
                    if (tileType >= 3 && tileType != 5) {
                        surface = 3;
                    }
                } else {
                    surface = 0;
                }
            } else {
                surface = 0;
            }
        }
        // While EntityManager.dead or flagCount is set, the player is held airborne and no
        // landing, platform or wall logic runs.
        if (EntityManager.dead || EntityManager.flagCount) {
            state = 0;
        } else {
            if (state != prevState) {
                stateCounter = 0;
                prevState = state;
            } else {
                ++stateCounter;
            }
            switch (state) {
                case 0:
                    // Parsed as action 1, or 16, or (17 with hitWall clear), so a knocked-out fall
                    // after bounce types 2 and 3 skips landing.
                    if (action == 1 || action == 16 || action == 17 && !hitWall) {
                        // Lands when moving into a non-empty tile from a lower one. The allowed
                        // previous type depends on whether the zone type is 2.
                        if (tileType > 0 && (prevTileType <= 1 && GameState.zoneType(GameState.zone) != 2 || prevTileType <= 3 && GameState.zoneType(GameState.zone) == 2 || prevTileType <= 0)) {
                            byte aboveTileType;
                            // The tile above the feet is read only when row - 1 is in range.
                            // Coming from type 1, a solid tile above is treated as 0 (landing
                            // allowed) and an empty one as 3 (landing refused).
                            if (row - 1 >= 0 && column + (row - 1) * GameState.mapColumns < GameState.tileMap.length) {
                                int aboveTileValue = GameState.tileMap[column + (row - 1) * GameState.mapColumns] & 0x7F;
                                aboveTileType = GameState.tileTypes[aboveTileValue];
                                if (prevTileType == 1 && aboveTileType > 0) {
                                    aboveTileType = 0;
                                } else if (prevTileType == 1) {
                                    aboveTileType = 3;
                                }
                            } else {
                                aboveTileType = 0;
                            }
                            if (aboveTileType < 3 || blocked) {
                                // Falling below the map: mode 2 is lifted 32 pixels (8192 in 8.8)
                                // with a bonus, then snapped. For example, y = 270 (row 8, offset
                                // 14) becomes 238 and then 224, the top of row 7. Other modes
                                // bounce and skip the landing.
                                if (row >= 8 && rowOffset > 0 && velY > 0) {
                                    if (mode == 2) {
                                        row = 7;
                                        velY = 0;
                                        yFixed -= 8192;
                                        EntityManager.bonusTime += 115000;
                                    } else {
                                        bounce(2);
                                        break;
                                    }
                                }
                                EntityManager.lastHitTime = 0;
                                state = 1;
                                // A knocked-out landing becomes action 6. Its timer then triggers
                                // respawn() after 3000.
                                if (action == 17) {
                                    velY = 0;
                                    action = 6;
                                    timer = 0;
                                } else {
                                    action = 2;
                                }
                                velY = 0;
                                // Snaps the feet to the top of the tile: y = 200 (row 6, offset 8)
                                // becomes 192.
                                yFixed -= rowOffset << 8;
                                y = yFixed >> 8;
                                row = y / 32;
                                rowOffset = 0;
                            }
                        } else {
                            // With no tile to land on, the player lands on an entity instead,
                            // taking its vertical position and horizontal offset from
                            // EntityManager.
                            int hit = EntityManager.findCollidingEntity();
                            if (hit >= 0) {
                                platformIndex = hit;
                                rideOffsetX = EntityManager.hitOffsetX << 8;
                                state = 2;
                                if (action == 17) {
                                    velY = 0;
                                    action = 6;
                                    timer = 0;
                                } else {
                                    action = 2;
                                }
                                yFixed = EntityManager.hitOffsetY << 8;
                                y = yFixed >> 8;
                                velY = 0;
                                EntityManager.lastHitTime = 0;
                            }
                        }
                    }
                    break;
                case 1:
                case 4:
                    // Dropping past the bottom of the viewport bounces with type 2.
                    if ((!EntityManager.dead || EntityManager.flagCount) && y >= GameState.viewportY + GameState.viewportHeight) {
                        bounce(2);
                    }
                    blocked = false;
                    if (tileType <= 0) {
                        state = 0;
                        action = 1;
                    }
                    // Downward speed is cleared on ground so gravity does not build up. Upward
                    // speed is kept.
                    if (velY > 0) {
                        velY = 0;
                    }
                    break;
                case 2:
                    int hit = EntityManager.findCollidingEntity();
                    if (hit < 0) {
                        state = 1;
                        action = 2;
                    } else {
                        platformIndex = hit;
                    }
                    break;
                case 3:
                    if (blockIndex < 0) {
                        state = 0;
                        action = 1;
                    }
                    break;
                case 6:
                    state = 0;
                    action = 1;
            }
            // Moving into a new column of type 3 pushes the player back to the edge of the
            // previous column and reverses velX. From column 4, moving right gives x 159 and
            // moving left gives x 129. Clearing tileType makes this tick's friction use the
            // non-ground branch.
            if (column != prevColumn && tileType == 3 && surface != 3 && action != 2 && !blocked) {
                if (column > prevColumn) {
                    xFixed = (prevColumn + 1 << 5) - 1 << 8;
                } else {
                    xFixed = (prevColumn << 5) + 1 << 8;
                }
                x = xFixed >> 8;
                column = x / 32;
                velX = -velX;
                tileType = 0;
            }
        }
        // Mode 0 skips input while finishing. The player walks on until xFixed reaches 46080
        // (pixel 180), where keyRight is released and the player stands.
        if (mode != 0 || !finishing) {
            switch (action) {
                case 0:
                case 1:
                case 16:
                    // Steering in the air: turning halves velX, then rollAccel is added until
                    // maxRollSpeed.
                    if (GameState.keyRight || GameState.keyRightAlt) {
                        if (facingLeft) {
                            facingLeft = false;
                            velX /= 2;
                        }
                        if (velX < maxRollSpeed) {
                            velX += rollAccel;
                        }
                        if ((EntityManager.dead || EntityManager.flagCount) && x + halfWidth >= GameState.cameraX + GameState.viewWidth) {
                            velX = 0;
                        }
                    } else if (GameState.keyLeft) {
                        if (!facingLeft) {
                            facingLeft = true;
                            velX /= 2;
                        }
                        if (velX > -maxRollSpeed) {
                            velX -= rollAccel;
                        }
                    }
                    // With gravity 0, up and down steer vertically with the same acceleration and
                    // cap as walking.
                    if (gravity == 0) {
                        if (GameState.keyUp) {
                            if (velY > -maxVelX) {
                                if (tileType <= 3 || tileType == 5) {
                                    velY -= accel;
                                } else {
                                    velY -= accel >> 1;
                                }
                            }
                            if (!EntityManager.dead && EntityManager.flagCount) {
                            }
                        } else if (GameState.keyDown) {
                            if (velY < maxVelX) {
                                if (tileType <= 3 || tileType == 5) {
                                    velY += accel;
                                } else {
                                    velY += accel >> 1;
                                }
                            }
                            if ((EntityManager.dead || EntityManager.flagCount) && y + halfHeight >= GameState.viewportY + GameState.viewportHeight) {
                                velY = 0;
                            }
                        }
                    } else if (GameState.keyUp) {
                        if (!GameState.keyRight && !GameState.keyLeft) {
                            if (GameState.keyRun) {
                                if (facingLeft) {
                                    velX -= rollAccel;
                                } else {
                                    velX += rollAccel;
                                }
                            } else {
                                velX = 0;
                            }
                        }
                        if (action == 0) {
                            velY -= brakeAccel;
                        }
                    }
                    break;
                // Standing: a direction starts walking, jump goes through handleJumpPress(), and
                // down crouches.
                case 2:
                case 15:
                    if (GameState.keyRight || GameState.keyRightAlt) {
                        if (facingLeft) {
                            facingLeft = false;
                        }
                        action = 4;
                    } else if (GameState.keyLeft) {
                        if (!facingLeft) {
                            facingLeft = true;
                        }
                        action = 4;
                    }
                    if (GameState.keyJump) {
                        handleJumpPress();
                    } else if (GameState.keyDown) {
                        action = 9;
                    }
                    break;
                case 4:
                case 7:
                    if (GameState.keyRight || GameState.keyRightAlt) {
                        if (facingLeft) {
                            facingLeft = false;
                        }
                    } else if (GameState.keyLeft) {
                        if (!facingLeft) {
                            facingLeft = true;
                        }
                    } else {
                        action = 2;
                    }
                    // action and state are set first, but handleJumpPress() then overwrites action
                    // with 12, or with 0 via relaunch().
                    if (GameState.keyJump) {
                        action = 0;
                        state = 0;
                        handleJumpPress();
                    }
                    break;
                // With no key, rollSpeed drifts toward the middle of rollLimit. The band is 150
                // when facing left and 250 when facing right: above it, 12 is subtracted, and
                // otherwise 6 is added.
                case 8:
                    if (GameState.keyRight) {
                        if (rollSpeed < rollLimit) {
                            rollSpeed += 50;
                        }
                    } else if (GameState.keyLeft) {
                        if (rollSpeed > 0) {
                            rollSpeed -= 50;
                        }
                    } else if (facingLeft && rollSpeed > (rollLimit >> 1) - 50) {
                        rollSpeed -= 12;
                    } else if (!facingLeft && rollSpeed > (rollLimit >> 1) + 50) {
                        rollSpeed -= 12;
                    } else {
                        rollSpeed += 6;
                    }
                    break;
                case 9:
                    // Crouch height is 39. Releasing down restores 62 whatever the mode, and
                    // halfHeight follows.
                    bodyHeight = 39;
                    if (!GameState.keyDown) {
                        action = 2;
                        bodyHeight = 62;
                    }
                    halfHeight = bodyHeight >> 1;
            }
            // Fire works in mode 1 after the fire pickup, or in mode 0 with ammo after at least
            // 1000 ms of idle time, which goes up 50 per tick.
            if (GameState.keyFire && (mode == 1 && hasFire || mode == 0 && ammo > 0 && idleTime > 1000)) {
                // In action 8 the shot leaves at once and is moved down by the body height plus 5.
                if (action == 8) {
                    throwShot();
                    EntityManager.shotY += bodyHeight << 8;
                    EntityManager.shotY += 5;
                } else if (action == 2 || action == 4) {
                    if (mode == 0) {
                        action = 10;
                        timer = 0;
                        animResult = 0;
                    } else if (mode == 1) {
                        action = 15;
                        timer = 0;
                        animResult = 0;
                    }
                } else if (mode == 1 && (action == 0 || action == 1)) {
                    action = 16;
                    timer = 0;
                    animResult = 0;
                }
            } else {
                idleTime += 50;
            }
        } else if (xFixed >= 46080) {
            GameState.keyRight = false;
            action = 2;
            finishing = false;
        }
        if (freezeTimer <= 0) {
            // Gravity below only applies when the player was jumping or falling
            int startAction = action;
            // startAction keeps the action from before this switch, so the gravity step below
            // still runs on a tick where 0 turns into 1.
            switch (action) {
                case 0:
                    // The rise ends as a fall once velY stops being negative, or at once, with
                    // velY zeroed, under a ceiling (surface above 2).
                    if (velY >= 0) {
                        action = 1;
                    } else if (surface > 2) {
                        action = 1;
                        velY = 0;
                    }
                    break;
                case 1:
                    break;
                case 2:
                    // Standing halves velX on normal tiles, which stops the player quickly.
                    if (tileType <= 3 || tileType == 5) {
                        velX -= velX >> 1;
                    }
                    if (state == 2) {
                        // The shift right then left by 8 drops the fraction, so rideOffsetX moves
                        // only in whole pixels.
                        rideOffsetX += velX * speedScale >> 10 >> 8 << 8;
                    }
                    break;
                // Walking accelerates toward maxVelX in the facing direction, at half rate on tile
                // types above 3 except 5.
                case 4:
                    if (facingLeft) {
                        if (velX > -maxVelX) {
                            if (tileType <= 3 || tileType == 5) {
                                velX -= accel;
                            } else {
                                velX -= accel >> 1;
                            }
                        }
                    } else if (velX < maxVelX) {
                        if (tileType <= 3 || tileType == 5) {
                            velX += accel;
                        } else {
                            velX += accel >> 1;
                        }
                    }
                    if (state == 2) {
                        rideOffsetX += velX * speedScale >> 10 >> 8 << 8;
                    }
                    break;
                case 6:
                case 17:
                    // Knocked out while airborne, the player falls and respawns below row 11 (y of
                    // 384 or more). On the ground, respawn comes once timer passes 3000, about 60
                    // ticks.
                    if (state == 0) {
                        velY += gravity;
                        if (row > 11) {
                            respawn();
                        }
                    } else if (timer > 3000) {
                        respawn();
                    }
                    break;
                case 7:
                    // Holds still until slideTime passes slideLimit, going up 32 per tick, so
                    // about 16 ticks, then moves at pushSpeed.
                    if ((slideTime += 32) < slideLimit) {
                        velX = 0;
                    } else if (facingLeft) {
                        velX = -pushSpeed;
                    } else {
                        velX = pushSpeed;
                    }
                    break;
                case 10:
                    // When the throw animation ends, action 14 plays and the shot is released. The
                    // case then falls into the empty default.
                    if (animResult == -1) {
                        action = 14;
                        animResult = 0;
                        throwShot();
                        timer = 0;
                    }
                case 11:
                default:
                    break;
                case 12:
                    // Cases 12 and 13 wait for the animation to finish before jumping.
                    if (animResult == -1) {
                        mirrored = true;
                        relaunch();
                    }
                    break;
                case 13:
                    if (animResult == -1) {
                        mirrored = true;
                        relaunch();
                    }
                    break;
                case 14:
                    if (animResult == -1) {
                        action = 2;
                        timer = 0;
                        animResult = 0;
                    }
                    break;
                // Glide: near the bottom row it bounces, otherwise only glideDrag is added.
                // Because 16 is not 0 or 1, full gravity is not added.
                case 16:
                    if (row >= 7 && rowOffset > 13 && velY > 0) {
                        bounce(2);
                    }
                    velY += glideDrag;
                    break;
            }
            if (startAction == 0 || startAction == 1) {
                if (!EntityManager.dead && !EntityManager.flagCount) {
                    // While falling with rowOffset over 13 in row 8 or lower, bounce type 2 fires.
                    // Gravity is added in both branches.
                    if (row >= 8 && rowOffset > 13 && velY > 0) {
                        bounce(2);
                    }
                    velY += gravity;
                } else {
                    velY += gravity;
                }
            }
            if (facingLeft && x - halfWidth <= 0) {
                velX = 0;
            }
            // The move uses speedScale: velX 1300 moves xFixed 1890, about 7.4 pixels.
            xFixed += velX * speedScale >> 10;
            // Undo the horizontal move when it runs into a wall
            if (tileAt((xFixed >> 8) / 32, row - 1) > 1 && tileAt((xFixed >> 8) / 32, row) > 0) {
                xFixed -= velX * speedScale >> 10;
            }
            // Friction: normal tiles lose 1/8. Other tiles lose a fixed 29 per tick (20*1489>>10),
            // and speeds under 8 snap to 0.
            if (tileType <= 3 || tileType == 5) {
                velX -= velX >> groundDragShift;
            } else if (Math.abs(velX) < 8) {
                velX = 0;
            } else if (velX > 0) {
                velX -= 20 * speedScale >> 10;
            } else {
                velX += 20 * speedScale >> 10;
            }
            if (velX > 0) {
                velX -= 2;
            } else {
                velX += 2;
            }
            // The vertical move comes before the air drag, so this tick moves at the undragged
            // speed.
            yFixed += velY * speedScale >> 10;
            velY -= velY >> airDragShift;
            // Keeps x between pixel 0 and levelWidth - 10.
            if (xFixed < 0) {
                xFixed = 0;
            }
            if (xFixed >> 8 > GameState.levelWidth - 10) {
                xFixed = GameState.levelWidth - 10 << 8;
            }
        }
        tickTimer();
        // The shield counts down 50 per tick. Once it is expired, protection turns off and a
        // pending shield is raised.
        if (shieldTimer > 0) {
            shieldTimer -= 50;
        } else {
            protectionOn = false;
            if (shieldPending) {
                shieldUp = true;
                shieldPending = false;
            }
        }
        if (GameState.debug) {
            GameState.setDebugBox(-halfWidth - 5, halfWidth + 1, 12, -bodyHeight + 18);
        }
    }

    public static void tickTimer() {
        timer += 50;
    }

    /**
     * Rows outside 0 to 7 return type 0. col is used unchecked as an index offset.
     */
    public static byte tileAt(int col, int row) {
        if (row >= 0 && row < 8) {
            int tile = GameState.tileMap[col + row * GameState.mapColumns] & 0x7F;
            return GameState.tileTypes[tile];
        } else {
            return 0;
        }
    }

    /**
     * Sets fire, freezeTimer and the dead flag back and shows a popup at half body height above
     * the feet; bodyHeight<<7 is half of bodyHeight in 8.8, so 62 gives 31 pixels. Types 0 and 1
     * knock an airborne player up at jumpSpeed and at least 800 rightward, or put a grounded
     * player in action 6. Types 2 and 3 start a fall that cannot land.
     */
    public static void bounce(int bounceType) {
        if (action == 6) {
            return;
        }
        hasFire = false;
        dead = false;
        freezeTimer = 0;
        if (bounceType == 1) {
            EntityManager.addPopup(3, xFixed, yFixed - (bodyHeight << 7));
        } else if (bounceType == 2) {
            EntityManager.addPopup(5, xFixed, yFixed - (bodyHeight << 7));
        } else if (bounceType == 3) {
            EntityManager.addPopup(0, xFixed, yFixed - (bodyHeight << 7));
        }
        switch (bounceType) {
            case 0:
            case 1:
                if (state == 0) {
                    velY = -jumpSpeed;
                    if (velX < 800) {
                        velX = 800;
                    }
                    action = 17;
                    return;
                }
                timer = 0;
                action = 6;
                return;
            case 2:
            case 3:
                action = 17;
                hitWall = true;
        }
    }

    /**
     * Costs a life and places the player at startX, pixel 20 up. The placement and camera update
     * happen both before resetObjects() and before restartLevel(). EntityManager.startTime is then
     * restarted from the wall clock.
     */
    public static void respawn() {
        resetState();
        hitWall = false;
        --lives;
        GameState.repaintNeeded = true;
        velY = 0;
        velX = 0;
        column = 0;
        row = 0;
        state = 1;
        action = 2;
        xFixed = startX;
        yFixed = 5120;
        x = xFixed >> 8;
        GameState.updateCamera();
        GameState.resetObjects();
        velY = 0;
        velX = 0;
        row = 0;
        state = 1;
        action = 2;
        xFixed = startX;
        yFixed = 5120;
        x = xFixed >> 8;
        GameState.updateCamera();
        GameState.restartLevel();
        EntityManager.startTime = System.currentTimeMillis();
    }

    /**
     * Mode 2 jumps at once. Other modes play action 12 first, and update() calls relaunch() when
     * it ends.
     */
    public static void handleJumpPress() {
        if (mode != 2) {
            action = 12;
        } else {
            relaunch();
        }
    }

    /**
     * Starts a jump at jumpSpeed and raises horizontal speed to at least minBounceSpeed in the
     * facing direction. Faster existing speed is kept.
     */
    public static void launch() {
        action = 0;
        state = 0;
        velY = -jumpSpeed;
        if (Math.abs(velX) < minBounceSpeed) {
            if (facingLeft) {
                velX = -minBounceSpeed;
            } else {
                velX = minBounceSpeed;
            }
        }
    }

    /**
     * Same effect as launch(), for callers inside this class.
     */
    private static void relaunch() {
        action = 0;
        state = 0;
        velY = -jumpSpeed;
        if (Math.abs(velX) < minBounceSpeed) {
            if (facingLeft) {
                velX = -minBounceSpeed;
            } else {
                velX = minBounceSpeed;
            }
        }
    }

    /**
     * Places the thrown object bodyWidth pixels ahead and 36 pixels up in mode 1 (9216), or 18
     * pixels up otherwise (4608), with speed 2048 in the facing direction.
     */
    private static void throwShot() {
        if (mode == 0) {
            // Ammo is spent only in mode 0. Resetting idleTime makes mode 0 wait for idleTime to
            // pass 1000 again before the next shot.
            --ammo;
        }
        idleTime = 0;
        GameState.repaintNeeded = true;
        if (!facingLeft) {
            EntityManager.shotX = xFixed + (bodyWidth << 8);
        } else {
            EntityManager.shotX = xFixed - (bodyWidth << 8);
        }
        if (mode == 1) {
            EntityManager.shotY = yFixed - 9216;
        } else {
            EntityManager.shotY = yFixed - 4608;
        }
        // The shot records the tile type under the thrower at release.
        EntityManager.shotTileType = tileType;
        if (facingLeft) {
            EntityManager.shotVelX = -2048;
        } else {
            EntityManager.shotVelX = 2048;
        }
    }

    /**
     * Counts the non-zero bytes among palette[startIdx*3] to palette[startIdx*3+2]. startIdx 0 to
     * 20 stays inside the 64 bytes.
     */
    public static int countFlags(int startIdx) {
        int count = 0;
        for (int i = 0; i < 3; ++i) {
            if (palette[startIdx * 3 + i] != 0) {
                ++count;
            }
        }
        return count;
    }

    public static void showMessage() {
        // One row below the current one plus 10 pixels: row 3 gives 138.
        messageY = (row + 1 << 5) + 10;
        GameState.screenState = 5;
        GameState.debug = false;
        action = 18;
        timer = 0;
    }

    /**
     * Clears the per-life flags and sets EntityManager.shotX to -1.
     */
    public static void resetState() {
        dead = false;
        hasFire = false;
        protectionOn = false;
        GameState.debug = false;
        EntityManager.shotX = -1;
        EntityManager.released = false;
        freezeTimer = 0;
        hitWall = false;
        finishing = false;
    }

    /**
     * Only in mode 1 during action 15, and only when turretX lies in the facing direction.
     */
    public static boolean tryThrowBack(int turretX) {
        // Returns true after releasing the shot. A mode 1 throw spends no ammo.
        if (mode == 1 && ((x < turretX && !facingLeft) || (x > turretX && facingLeft))) {
            if (action == 15) {
                throwShot();
                return true;
            }
        }
        return false;
    }
}
