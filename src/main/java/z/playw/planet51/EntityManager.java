/*
 * Runs every entity in a level: four-byte records in entityData point into per-type parameter
 * bytes in entityParams, alongside ten debris slots, one player projectile and twenty timed
 * popups. Each update, updateEntities re-sorts the records by column and narrows
 * firstVisible..lastVisible to columns within 12 of the player. It then runs updateEntity on that
 * range, which moves each entity by type, applies pickups, and settles contact, stomps and shots
 * through collideAndBounce. The paint methods draw the same range afterwards, and some states only
 * move on when a paint call sees an animation end, so update and paint calls must alternate.
 * Positions are 24.8 fixed-point pixels, with 32-pixel columns and rows.
 */
package z.playw.planet51;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

import z.playw.engine.graphics.Animation;
import z.playw.engine.io.ResourceStore;

public final class EntityManager {
 // Four bytes per entity: column, packed row and parameter bits, type, low byte of the parameter index.
 static byte[] entityData;
 /**
  * Per-entity parameter bytes, stored as signed byte values in an int array; readers mask with
  * 0xFF wherever they need 0 to 255. For moving entities, bytes 0-1 and 2-3 hold the x and y
  * offset inside the entity's column and row block, as the high and low bytes of an 8.8 pixel
  * value. The bytes after that differ by type.
  */
 static int[] entityParams;
 /**
  * Inclusive range of record slots visited by updateEntities and the paint methods;
  * updateVisibleRange keeps it on the entities whose column lies within 12 of the player's column.
  */
 static int firstVisible = 0;
 static int lastVisible = 0;
 /**
  * Number of four-byte records in entityData; the sort and range code do not look past it.
  */
 static int entityCount;
 public static Animation enemySprites;
 public static Animation hazardSprites;
 public static Animation platformSprites;
 public static Animation effectSprites;
 public static Animation powerupSprites;
 public static Animation tutorialSprites;
 /**
  * Set by findCollidingEntity on a hit: the platform's top y in pixels and the player's x distance
  * from its left edge.
  */
 static int hitOffsetY;
 static int hitOffsetX;
 /**
  * A debris slot is free when debrisX is negative; otherwise debrisX holds its x in 24.8
  * fixed point and debrisY holds its y.
  */
 private static int[] debrisX = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
 private static int[] debrisY = new int[10];
 private static int[] debrisVelY = new int[10];
 private static int[] debrisType = new int[10];
 /**
  * Shared by every type 23 entity: counts up by 50 per update while a checkpoint sits pressed, and
  * paintEntity uses it as that sprite's animation time.
  */
 static int holdTimer = 0;
 private static int[] debrisTimer = new int[10];
 private static boolean[] debrisDone = new boolean[10];
 /**
  * animTime of the latest turret shot; paintEntity times turret frame 17 from it and clears it
  * when that animation ends.
  */
 private static long lastShotTime = 0L;
 /**
  * Animation clock for type 36 stages 2 and 4, restarted at 0 on entry to each; one value serves
  * all type 36 entities.
  */
 private static long boltTime = 0L;
 /**
  * Animation clock for a type 35 entity after release, advanced by 50 per update.
  */
 private static long releaserTime = 0L;
 private static int blockHeight;
 private static int blockWidth;
 private static int tileSize;
 private static int shotHeight;
 private static int shotWidth;
 private static int goalWidth;
 private static int goalHeight;
 /**
  * animTime at which the level clock started; updateLevelTimer subtracts it to get the elapsed
  * time.
  */
 static long startTime;
 /**
  * Level time in animTime units before bonusTime; updateLevelTimer shifts it right by 10 for
  * seconds, so 93000 shows as 1 minute 30.
  */
 static int timeLimit = 93000;
 /**
  * Lowest remainingTime >> 10 still tolerated; once the value drops below it, updateLevelTimer
  * ends the attempt.
  */
 static int minTimeLeft = -3;
 static boolean cameraHold = false;
 static int remainingTime;
 static int remainingSeconds;
 static int remainingMinutes = 0;
 /**
  * Added to the remaining time; each type 32 pickup adds 15000.
  */
 static int bonusTime = 0;
 static boolean finished = false;
 static int cameraOffsetX = 3;
 static boolean dead = false;
 static boolean flagCount = false;
 /**
  * Set inside collideAndBounce when a calm type 19 entity is stomped; the type 19 branch of
  * updateEntity reads it and clears it straight after that call.
  */
 private static boolean stompPending = false;
 /**
  * paramIndex of the type 19 entity being checked, set just before its collideAndBounce call so
  * that call can read the entity's byte 10.
  */
 private static int lastHitIndex;
 /**
  * Player projectile: a negative shotX means none is active. collideAndBounce and the type 29
  * burst cancel it by setting -1.
  */
 static int shotX = -1;
 static int shotY;
 static int shotVelX;
 /**
  * Tile value seen under the shot at its last check in rows 1 to 7.
  */
 static int shotTileType;
 /**
  * Cleared on every update by any type 35 entity still at stage 0, and set when one of them is
  * triggered.
  */
 static boolean released = false;
 private static Random random = new Random();
 static int shotTime = 0;
 /**
  * Twenty popups of four ints each: x and y in 24.8 fixed point, remaining lifetime, and kind. An
  * entry is free when its x is -1, and used entries are kept packed at the front, so loops over
  * them stop at the first free one.
  */
 private static int[] popupSlots = new int[80];
 /**
  * Two-int scratch holding an entity's 24.8 position for types 1, 2 and 36, overwritten on each
  * use.
  */
 private static int[] pointBuffer;
 /**
  * animTime of the latest kill by shot, stomp or protection; comboCount counts kills in a row that
  * came less than 3000 apart.
  */
 static long lastHitTime;
 private static int comboCount;
 /**
  * True only while paintOverlayEntities is drawing, so paintEntity can leave out first-pass-only
  * layers.
  */
 private static boolean drawingOverlay = false;
 /**
  * paramIndex of the swing the player last let go of; tryGrabSwing refuses it until the player is
  * falling or leaves standing and falling.
  */
 private static int lastSwingIndex = -1;
 private static int swingDistance;
 /**
  * paramIndex of the swing the player holds, or -1; only one swing can be held at a time.
  */
 private static int activeSwingIndex = -1;
 /**
  * Copy of the held swing's phase, 0 to 4, refreshed on each update while swinging.
  */
 static int swingMode = 0;
 /**
  * Quarter-wave lookup tables filled in the static block; sinFixed and cosFixed fold any angle
  * from 0 to 360 into their 0 to 90 index range.
  */
 private static int[] sineTable;
 private static int[] cosineTable;
 private static int prevShotRow;
 /**
  * Column of the shot on the previous update; a tile stops the shot only in the update where the
  * shot has entered a new column.
  */
 private static int prevShotColumn;


 /**
  * Finds the platform the player is landing on among visible entities of types 0, 10, 11 and 21,
  * and returns its paramIndex or -1. Each platform's x and y come from its column and row block
  * plus the 8.8 offsets in bytes 0-3, as in readEntityPosition. The player must lie within the
  * platform's width, and vertically from 5 pixels above its top down to 18 pixels below at
  * speedScale 1024, a depth that scales with speedScale.
  */
 public static int findCollidingEntity() {
   for (int slot = firstVisible; slot <= lastVisible; slot++) {
     int type = entityData[(slot << 2) + 2] & 255;
     if ((type == 0) || (type == 10) || (type == 11) || (type == 21)) {
       int x = entityData[(slot << 2)] & 255;
       int packed = entityData[((slot << 2) + 1)] & 255;
       // The low five bits of the packed byte are the high bits of the parameter index; the top
       // three bits give the row block rowHigh, counted in 32-pixel rows.
       int rowBits = packed << 27 >>> 27;
       int rowHigh = packed >>> 5;
       int paramIndex = (entityData[((slot << 2) + 3)] & 255 | rowBits << 8);

       int worldX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF)
          + (x * 32 << 8);
       int worldY = ((entityParams[(paramIndex + 2)] & 0xFF) << 8 | entityParams[(paramIndex + 3)] & 0xFF)
          + (rowHigh * 32 << 8);
       int screenX = worldX >> 8;
       int screenY = worldY >> 8;

       int halfSpan;
       // Type 21 uses a fixed half span of 2, so it is 64 pixels wide, and it is skipped while its
       // row block is 0, where updateEntity parks it after a fall.
       if (type == 21) {
         if (rowHigh == 0) continue; 
         halfSpan = 2;
       } else {
         // Other platforms take their half span from byte 9: a value of 3 gives span 48 and a
         // 96-pixel wide catch area.
         halfSpan = entityParams[(paramIndex + 9)] & 0xFF;
       }
       int span = halfSpan << 4;
       // Once loadLevelSprites has set tileSize to 32, screenY + 32 - tileSize in the test below
       // equals screenY, the platform's own top.
       screenY += 32;

       if ((PlayerController.x <= screenX + span * 2) && (PlayerController.x >= screenX)
          && (PlayerController.y >= screenY - tileSize - 5)
          && (PlayerController.y <= screenY - tileSize + (18 * PlayerController.speedScale >> 10))) {
         hitOffsetY = (screenY - tileSize);
         hitOffsetX = (PlayerController.x - screenX);
         return paramIndex;
       }
     }
   }
   return -1;
 }


 /**
  * Loads each sprite set on the first call that finds it null, then sets modes for the given
  * level: effect mode 2 from level 10, mode 1 for levels 4 to 9 and mode 0 below. Platform mode is
  * 1 when GameState.kindOfLevel returns 0 and 0 for any other kind; both branches load the same
  * file.
  */
 public static void loadLevelSprites(int level) {
   if (enemySprites == null)
   {
     enemySprites = new Animation(ResourceStore.instance().load("en1.aej"), -1, false);
   }
   
   if (hazardSprites == null)
   {
     hazardSprites = new Animation(ResourceStore.instance().load("hazards.aej"), -1, false);
   }
   
   if (effectSprites == null)
   {
     effectSprites = new Animation(ResourceStore.instance().load("fx.aej"), 10000, false);
   }
   
   if (level >= 10) effectSprites.setMode(2);
   else if (level >= 4) effectSprites.setMode(1); else
     effectSprites.setMode(0);
   if (powerupSprites == null)
   {
     powerupSprites = new Animation(ResourceStore.instance().load("powerups.aej"), 0, false);
   }
   
   if (tutorialSprites == null)
   {
     tutorialSprites = new Animation(ResourceStore.instance().load("arrowstuto.aej"), 0, false);
   }
   
   switch (GameState.kindOfLevel(level)) {
     case 0: 
       if (platformSprites == null)
       {
         platformSprites = new Animation(ResourceStore.instance().load("platform.aej"), 64, false);
       }
       
       platformSprites.setMode(1);
       break;
     default: 
       if (platformSprites == null)
       {
         platformSprites = new Animation(ResourceStore.instance().load("platform.aej"), 64, false);
       }
       
       platformSprites.setMode(0);
   }
   
   
   // Box sizes for the push block, shots and the goal come from powerup frames 10, 20 and 23.
   // They are cached here, so this must run before any update.
   blockHeight = powerupSprites.height(10);
   blockWidth = powerupSprites.width(10);
   tileSize = 32;
   shotWidth = powerupSprites.width(20);
   shotHeight = powerupSprites.height(20);
   goalWidth = powerupSprites.width(23);
   goalHeight = (powerupSprites.height(23) + 10);
 }
 


 /**
  * Keeps the records sorted by column, then moves firstVisible and lastVisible so the range covers
  * the player's column minus 12 to plus 12. Only records inside the old range are re-sorted, each
  * carried left and then right past neighbours with a larger or smaller column. Removed entities
  * have column 255 and so sort to the end. With the player at column 20, the range settles on the
  * entities in columns 8 to 32.
  */
 public static void updateVisibleRange()
 {
   // With no entities, lastVisible -1 below firstVisible 0 leaves every range loop empty.
   if (entityData.length == 0) {
     lastVisible = -1;
     return;
   }
   // First pass: carry each record left while the one before it has a larger column.
   for (int slot = firstVisible; slot <= lastVisible; slot++)
   {
     for (int i = slot; i > 0;) {
       if ((entityData[(i << 2)] & 0xFF) < (entityData[(i - 1 << 2)] & 0xFF)) {
         swapEntities(i, i - 1);
         i--; continue;
       }
       
 
       break;
     }
   }
   // Second pass, from the end of the range: carry each record right while the next one has a
   // smaller column, stopping at the last record.
   for (int slot = lastVisible; slot >= firstVisible; slot--)
   {
     for (int i = slot; i < entityCount - 1;) {
       if ((entityData[(i << 2)] & 0xFF) > (entityData[(i + 1 << 2)] & 0xFF)) {
         swapEntities(i, i + 1);
         i++; continue;
       }
       
 
       break;
     }
   }
   // Widen or narrow the visible range around the player's column.
   while (true) {
     // firstVisible moves left while the previous entity is still in range, and right while the
     // current one is out of range, at most to entityCount when every entity is left of it.
     boolean prevOutside = (firstVisible <= 0) || (entityData[(firstVisible - 1 << 2)] & 0xFF) < PlayerController.column - 12;
     boolean curInside = (firstVisible >= entityCount) || (entityData[(firstVisible << 2)] & 0xFF) >= PlayerController.column - 12;
     if (curInside && !prevOutside) {
       firstVisible--;
       continue;
     }
     if (curInside || !prevOutside || firstVisible >= entityCount) {
       break;
     }
     firstVisible++;
   }
   // lastVisible mirrors firstVisible: it grows while the next record is within 12 columns past
   // the player and shrinks while its own record is beyond that, but it does not go below slot 0.
   while (true) {
     boolean nextOutside = (lastVisible + 1 >= entityCount) || (entityData[(lastVisible + 1 << 2)] & 0xFF) > PlayerController.column + 12;
     boolean lastInside = (entityData[(lastVisible << 2)] & 0xFF) <= PlayerController.column + 12;
     if (lastInside && !nextOutside) {
       lastVisible++;
       continue;
     }
     if (lastInside || !nextOutside || lastVisible <= 0) {
       return;
     }
     lastVisible--;
   }
 }
 


 /**
  * Swaps two four-byte records in place. The parameter blocks stay where they are, because each
  * record carries its own paramIndex in bytes 1 and 3.
  */
 public static void swapEntities(int first, int second)
 {
   byte saved0 = entityData[(first << 2)];
   byte saved1 = entityData[((first << 2) + 1)];
   byte saved2 = entityData[((first << 2) + 2)];
   byte saved3 = entityData[((first << 2) + 3)];
   entityData[(first << 2)] = entityData[(second << 2)];
   entityData[((first << 2) + 1)] = entityData[((second << 2) + 1)];
   entityData[((first << 2) + 2)] = entityData[((second << 2) + 2)];
   entityData[((first << 2) + 3)] = entityData[((second << 2) + 3)];
   entityData[(second << 2)] = saved0;
   entityData[((second << 2) + 1)] = saved1;
   entityData[((second << 2) + 2)] = saved2;
   entityData[((second << 2) + 3)] = saved3;
 }
 


 /**
  * Runs one update, advancing every timer it touches by 50. The visible range is settled first, so
  * updateEntity and the paint methods see the same slots; entities then move and resolve contact,
  * and debris, the shot and popups follow. While the player's action is 6, nothing here moves for
  * that update.
  */
 public static void updateEntities()
 {
   updateVisibleRange();
   if (PlayerController.action == 6) return;
   for (int slot = firstVisible; slot <= lastVisible; slot++) {
     updateEntity(slot);
   }
   // Debris of types 1, 2 and 17 stay in place and advance only their animation clock until
   // painting marks them done. Any other type falls under player gravity and is dropped once below
   // GameState.bottomLimit.
   for (int i = 0; i < debrisX.length; i++) {
     if (debrisX[i] >= 0) {
       switch (debrisType[i]) {
         case 1: 
         case 2: 
         case 17: 
           debrisVelY[i] = 0;
           debrisY[i] += debrisVelY[i];
           if (debrisDone[i]) {
             debrisX[i] = -1;
             break;
           }
           debrisTimer[i] += 50; break;
         default: 
           debrisVelY[i] += PlayerController.gravity;
           debrisY[i] += debrisVelY[i];
           if (debrisY[i] >> 8 > GameState.bottomLimit) {
             debrisX[i] = -1; }
           break;
       }
     }
   }
   
   if (shotX >= 0) {
     // shotTime is the shot's age; it goes back to 0 on any update with no shot.
     shotTime += 50;
     // shotX holds the projectile x and shotY its y, both in 24.8 fixed point; the x advances
     // by shotVelX scaled by speedScale.
     shotX += shotVelX * PlayerController.speedScale >> 10;
     if ((shotY >> 8 > GameState.bottomLimit) || (shotX >> 8 > GameState.rightLimit))
       shotX = -1;
     // Tiles are looked up at row y/32 - 1 and column x/32, and only rows 1 to 7 are checked. A
     // tile stops the shot with a kind 1 popup only when the shot has just entered a new column
     // and the tile value differs from the last one seen. A shot crossing a run of equal tile
     // values is therefore not stopped by them.
     int row = (shotY >> 8) / 32 - 1;
     int column = (shotX >> 8) / 32;
     if ((row < 8) && (row > 0)) {
       byte tile = PlayerController.tileAt(column, row);
       if (tile > 0) {
         if ((column != prevShotColumn) && (tile != shotTileType)) {
           addPopup(1, shotX, shotY);
           shotX = -1;
         }
       }
       shotTileType = tile;
     }
     prevShotColumn = column;
     prevShotRow = row; } else {
     shotTime = 0;
   }
   
   int i;
   // Popups lose 50 of their lifetime per update. Because used entries are packed at the front,
   // the loop returns at the first free entry.
   for (i = 0; i < popupSlots.length; i += 4) {
     if (popupSlots[i] != -1) {
       popupSlots[(i + 2)] -= 50;
       int lastPos; if (popupSlots[(i + 2)] <= 0) {
         // Move the last used slot into the expired one.
         lastPos = popupSlots.length - 4;
         // lastPos is the entry just before the first free one, or the final entry if all twenty
         // are used. When the expired entry is itself the last one, it is copied onto itself and
         // then cleared. A moved entry is not aged on this update, since the loop goes on to the
         // next entry.
         for (int k = 0; k < popupSlots.length; k += 4)
           if (popupSlots[k] == -1) {
             lastPos = k - 4;
             break;
           }
         popupSlots[i] = popupSlots[lastPos];
         popupSlots[(i + 1)] = popupSlots[(lastPos + 1)];
         popupSlots[(i + 2)] = popupSlots[(lastPos + 2)];
         popupSlots[(i + 3)] = popupSlots[(lastPos + 3)];
         popupSlots[(lastPos + 3)] = -1;
         popupSlots[(lastPos + 2)] = -1;
         popupSlots[(lastPos + 1)] = -1;
         popupSlots[lastPos] = -1;
       }
       
       // Kind 8 drifts right by 600, about 2.3 pixels, per update and wavers in y; score kinds 10
       // to 14 move 600 toward smaller y and sway in x. The waver is (sine - 8192) >> 6 or >> 7,
       // so at angle 0 a kind 8 popup moves by (0 - 8192) >> 6 = -128, half a pixel.
       switch (popupSlots[(i + 3)]) {
         case 8: 
           popupSlots[i] += 600;
           popupSlots[(i + 1)] += (sinFixed(Math.abs((int)GameState.animTime / 10 + i * 20) % 360) - 8192 >> 6);
           break;
         case 10: 
         case 11: 
         case 12: 
         case 13: 
         case 14: 
           popupSlots[(i + 1)] -= 600;
           popupSlots[i] += (sinFixed(Math.abs((int)Math.abs(GameState.animTime) / 5) % 360) - 8192 >> 7);
       }
       
     }
     else
     {
       return;
     }
   }
 }
 

 /**
  * Draws the visible entities, then live debris, then the shot. Type 5, and type 4 outside mode 1,
  * are left to paintNearEntities.
  */
 public static void paintEntities(Graphics graphics)
 {
   for (int slot = firstVisible; slot <= lastVisible; slot++)
   {
     int skip = 0;
     switch (entityData[((slot << 2) + 2)] & 0xFF) {
     case 4: 
       if (PlayerController.mode != 1) skip = 1;
       break;
     case 5: 
       skip = 1; }
     if (skip == 0) {
       paintEntity(graphics, slot);
     }
   }
   for (int i = 0; i < debrisX.length; i++) {
     if (debrisX[i] >= 0) {
       boolean blink;
       
       // Most debris blink, shown for 100 of every 150 units of animTime. Types 1 and 2 stay
       // steady until their clock passes 1420, and type 17 until 1000, then blink too. Their draw
       // call returns -1 when the animation ends, which sets debrisDone so updateEntities frees
       // the slot.
       if ((debrisType[i] != 17) && (debrisType[i] != 2) && (debrisType[i] != 1))
         blink = GameState.animTime % 150L > 50L;
       else
         blink = ((debrisType[i] != 17) || (debrisTimer[i] <= 1000)) && (debrisTimer[i] <= 1420) || (GameState.animTime % 150L > 50L);
       if (blink) {
         switch (debrisType[i])
         {
         case 1: 
         case 2: 
           debrisDone[i] = (enemySprites.draw(graphics, 18, debrisTimer[i], (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0, false) == -1);
           
           break;

         case 17: 
           debrisDone[i] = (enemySprites.draw(graphics, 19, debrisTimer[i], (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0, false) == -1);
           
           break;

         case 13: 
           enemySprites.draw(graphics, 9, GameState.animTime, (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0);
           
           break;

         case 14: 
         case 29: 
           enemySprites.draw(graphics, 15, GameState.animTime, (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0);
           
           break;

         case 19: 
           enemySprites.draw(graphics, 0, GameState.animTime, (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0);
           
           break;

         case 15: 
           hazardSprites.draw(graphics, 0, GameState.animTime, (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0);
           
           break;

         case 16: 
           hazardSprites.draw(graphics, 2, GameState.animTime, (debrisX[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (debrisY[i] >> 8) + GameState.cameraY, (byte)0);
         }
         
       }
     }
   }
   // The shot uses powerup frame 10 in mode 0 and frame 11 in mode 1, flipped when the player
   // faces left; in any other mode it is not drawn.
   if (shotX >= 0) {
     int facing = 0;
     if (PlayerController.facingLeft) { facing = 1;
     }
     if (PlayerController.mode == 0) {
       powerupSprites.draw(graphics, 10, GameState.animTime, (shotX >> 8) - GameState.cameraX + GameState.screenOffsetX, (shotY >> 8) + GameState.cameraY, (byte)facing);
       
     } else if (PlayerController.mode == 1) {
       powerupSprites.draw(graphics, 11, GameState.animTime, (shotX >> 8) - GameState.cameraX + GameState.screenOffsetX, (shotY >> 8) + GameState.cameraY, (byte)facing);
     }
   }
 }
 


 /**
  * Draws types 33 and 36 a second time with drawingOverlay set, so paintEntity can leave out the
  * part that belongs only to the first pass; for type 33 that is frame 13. Type 36 does not read
  * the flag, so it is drawn the same way in both passes and its stage can advance in either.
  */
 public static void paintOverlayEntities(Graphics graphics)
 {
   for (int slot = firstVisible; slot <= lastVisible; slot++) {
     switch (entityData[((slot << 2) + 2)] & 0xFF) {
     case 33: 
       drawingOverlay = true;
       paintEntity(graphics, slot);
       drawingOverlay = false;
       break;
     case 36: 
       drawingOverlay = true;
       paintEntity(graphics, slot);
       drawingOverlay = false;
     }
   }
 }
 


 /**
  * Draws only the entities paintEntities skipped, type 5 and type 4 outside mode 1, and only when
  * their column's x is from 32 pixels left of cameraX to 1 pixel past the view's right edge. With
  * cameraX 320 and viewWidth 240, that is x from 288 to 561.
  */
 public static void paintNearEntities(Graphics graphics)
 {
   for (int slot = firstVisible; slot <= lastVisible; slot++)
   {
     int skip = 0;
     switch (entityData[((slot << 2) + 2)] & 0xFF) {
     case 4: 
       if (PlayerController.mode != 1) skip = 1;
       break;
     case 5: 
       skip = 1; }
     int tileX;
     if ((skip != 0) && 
       (((tileX = entityData[(slot << 2)] & 0xFF) << 5 <= GameState.cameraX + GameState.viewWidth + 1) && (tileX << 5 >= GameState.cameraX - 32))) {
       paintEntity(graphics, slot); }
   }
 }
 
 /**
  * Removes the entity by setting its column to 255, then starts debris at the given 24.8 position
  * in the first free slot. Types 1, 2 and 17 get a still debris with a fresh animation clock; any
  * other type starts moving up at half of PlayerController.jumpSpeed. With all ten slots busy, the
  * entity still vanishes, just without debris.
  */
 private static void spawnDebris(int x, int y, int type, int slot)
 {
   entityData[(slot << 2)] = -1;
   int k; switch (type) {
     case 1: 
     case 2: 
     case 17: 
       for (k = 0; k < debrisX.length; k++) {
         if (debrisX[k] < 0) {
           debrisX[k] = x;
           debrisY[k] = y;
           debrisVelY[k] = 0;
           debrisType[k] = type;
           debrisTimer[k] = 0;
           debrisDone[k] = false;
           return;
         }
       }
       break;
     default: 
       for (k = 0; k < debrisX.length; k++) {
         if (debrisX[k] < 0) {
           debrisX[k] = x;
           debrisY[k] = y;
           debrisVelY[k] = (-(PlayerController.jumpSpeed >> 1));
           debrisType[k] = type;
           return;
         }
       }
       break;
   }
   
 }
 
 /**
  * Returns a new {x, y} pair in 24.8 fixed point: the 16-bit offsets in bytes 0-1 and 2-3 plus the
  * column and row block times 32 pixels. Column 3 with bytes 0x05 and 0x80 gives x = 1408 + 24576
  * = 25984, which is 101.5 pixels.
  */
 private static int[] readEntityPosition(int paramIndex, int x, int rowHigh)
 {
   int[] box = new int[2];
   box[0] = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF);
   box[0] += x * 32 << 8;
   box[1] = ((entityParams[(paramIndex + 2)] & 0xFF) << 8 | entityParams[(paramIndex + 3)] & 0xFF);
   box[1] += rowHigh * 32 << 8;
   return box;
 }
 
 /**
  * Inverse of readEntityPosition: splits x into a column and an 8.8 offset, and y into a three-bit
  * row block and an offset, keeping rowBits, which belong to paramIndex. It also changes box in
  * place. y = 25600 (100 pixels) gives row block 25600 / 32 >>> 8 = 3 and offset 1024, 4 pixels.
  * Only row blocks 0 to 7 fit beside the five rowBits, so y must stay below 256 pixels; types 14
  * and 29 cap y at 65280, 255 pixels.
  */
 private static void writeEntityPosition(int slot, int paramIndex, int[] box, int rowBits)
 {
   entityData[(slot << 2)] = ((byte)((box[0] >> 8) / 32));
   entityData[((slot << 2) + 1)] = (byte)(box[1] / 32 >>> 8 << 5 | rowBits);
   box[0] -= (entityData[(slot << 2)] & 0xFF) << 5 << 8;
   box[1] -= (box[1] / 32 >>> 8 << 5 << 8);
   entityParams[paramIndex] = ((byte)(box[0] >> 8 & 0xFF));
   entityParams[(paramIndex + 1)] = ((byte)box[0]);
   entityParams[(paramIndex + 2)] = ((byte)(box[1] >> 8 & 0xFF));
   entityParams[(paramIndex + 3)] = ((byte)box[1]);
 }
 


 /**
  * Advances one entity by type: decodes the record, skips removed entities (column 255), then runs
  * the branch for its type. Moving types read their position, step it, check contact through
  * collideAndBounce and write it back; when collideAndBounce returns true the write is skipped, as
  * the entity may be gone or the player knocked back. Types 24, 30, 31 and 34 have no update.
  */
 private static void updateEntity(int slot)
 {
   int x = entityData[(slot << 2)] & 0xFF;
   int packed = entityData[((slot << 2) + 1)] & 0xFF;
   int rowBits = packed << 27 >>> 27;
   int rowHigh = packed >>> 5;
   int type = entityData[((slot << 2) + 2)] & 0xFF;
   int paramIndex = (entityData[((slot << 2) + 3)] & 0xFF | rowBits << 8);
   

   if (x == 255) { return;
   }
   switch (type) {
     case 0: {
       // Type 0 shuttles between the tiles in bytes 4-5 and 6-7; byte 8 picks which one it heads
       // for, and byte 10 times 100 is its step in 24.8. Coordinates go to stepTowardTarget
       // shifted up 8 bits, so the direction is worked out at 16.16, and the step is shifted back
       // down.
       int targetX; int targetY; if (entityParams[(paramIndex + 8)] == 0) {
         targetX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 7)] & 0xFF) << 5 << 8;
       } else {
         targetX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8;
       }
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       int[] delta = stepTowardTarget(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, (entityParams[(paramIndex + 10)] & 0xFF) * 100 << 8);
       delta[0] >>= 8;
       delta[1] >>= 8;
       pos[0] += delta[0] * PlayerController.speedScale >> 10;
       pos[1] += delta[1] * PlayerController.speedScale >> 10;
       // Once within one step of the target on both axes, byte 8 flips and the platform turns
       // back; with byte 10 at 3 that is within 300, just over a pixel.
       if ((Math.abs(targetX - pos[0]) <= (entityParams[(paramIndex + 10)] & 0xFF) * 100)
           && (Math.abs(targetY - pos[1]) <= (entityParams[(paramIndex + 10)] & 0xFF) * 100)) {
         entityParams[(paramIndex + 8)] = ((byte)((entityParams[(paramIndex + 8)] + 1) % 2));
       }
       // A player standing on this platform (state 2) is carried along, using rideOffsetX as the
       // offset from the platform's left edge.
       if ((PlayerController.state == 2) && (paramIndex == PlayerController.platformIndex)) {
         // The two tileSize terms cancel, so the rider's y is the platform's y.
         PlayerController.yFixed = (pos[1] - (tileSize << 8) + (tileSize << 8));
         PlayerController.x = ((PlayerController.xFixed = pos[0] + PlayerController.rideOffsetX) >> 8);
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 1: 
       // Type 1 does not move; its 45 by 47 box has its bottom at (rowHigh + 1) * 32.
       pointBuffer[0] = (x << 5 << 8);
       pointBuffer[1] = (rowHigh + 1 << 5 << 8);
       if (collideAndBounce(pointBuffer, type, slot, 45, 47)) {
         return;
       }
       
       break;
     case 2: 
       // Type 2 patrols only while byte 9 is zero, or once released is set by a type 35 entity.
       if ((entityParams[(paramIndex + 9)] == 0) || (released)) {
         // Byte 4 picks the target column, byte 2 or byte 3, and byte 8 the speed. The step is
         // signed toward the target, and once a step reaches or passes it, byte 4 flips so the
         // next update heads back; the position is not clamped, so it can pass the column by up to
         // one step.
         int targetX; if (entityParams[(paramIndex + 4)] == 0) {
           targetX = (entityParams[(paramIndex + 2)] & 0xFF) << 5 << 8;
         } else
           targetX = (entityParams[(paramIndex + 3)] & 0xFF) << 5 << 8;
         int worldX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF)
          + (x * 32 << 8);
         int dirStep;
         int newX; if (targetX - worldX >= 0) {
           dirStep = (entityParams[(paramIndex + 8)] & 0xFF) * 100;
         } else
           dirStep = -((entityParams[(paramIndex + 8)] & 0xFF) * 100);
         newX = worldX + (dirStep * PlayerController.speedScale >> 10);
         if (((dirStep > 0) && (targetX - newX <= 0)) || ((dirStep < 0) && (targetX - newX >= 0)))
           entityParams[(paramIndex + 4)] = ((byte)((entityParams[(paramIndex + 4)] + 1) % 2));
         pointBuffer[0] = newX;
         pointBuffer[1] = (rowHigh + 1 << 5 << 8);
         if (collideAndBounce(pointBuffer, type, slot, 45, 47)) {
           return;
         }
         // Only x is written back; the row stays as stored.
         entityData[(slot << 2)] = ((byte)((newX >> 8) / 32));
         int remainder = newX - ((entityData[(slot << 2)] & 0xFF) << 5 << 8);
         entityParams[paramIndex] = ((byte)(remainder >> 8 & 0xFF));
         entityParams[(paramIndex + 1)] = ((byte)remainder);
       }
       return;
     case 3: 
       // A 32 by 32 pickup: touching it removes it and adds one to coinCount and to lives, with
       // lives capped at 99, so taking one at 99 leaves 99.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, rowHigh + 1 << 5, 32, 32))
       {
         entityData[(slot << 2)] = -1;
         GameState.coinCount += 1;
         PlayerController.lives += 1;
         GameState.tileChanged = true;
         addPopup(1, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh - 1, rowHigh + 1);
         if (PlayerController.lives > 99) {
           PlayerController.lives = 99;
           return;
         }
       }
       break;

     case 4: 
       // Type 4 gives 5 ammo in mode 0 and sets hasFire in mode 1; in any other mode, touching it
       // only removes it.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, rowHigh + 1 << 5, 32, 32))
       {
         entityData[(slot << 2)] = -1;
         if (PlayerController.mode == 0) {
           PlayerController.ammo += 5;
         }
         else if (PlayerController.mode == 1)
           PlayerController.hasFire = true;
         // Ammo is capped at 15 even when this pickup did not add to it.
         if (PlayerController.ammo > 15) { PlayerController.ammo = 15;
         }
         GameState.tileChanged = true;
         addPopup(1, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh - 1, rowHigh + 1);
         return;
       }
       break;
     case 5: 
       // Its touch box takes the size of powerup frame 9, the frame paintEntity draws for it
       // outside mode 2; taking it counts a flag and scores 5.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, rowHigh + 1 << 5, powerupSprites.width(9), powerupSprites.height(9)))
       {
         GameState.flagsTaken += 1;
         entityData[(slot << 2)] = -1;
         addPoints(5, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         addPopup(1, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh - 1, rowHigh + 1);
         return;
       }
       break;
     case 6: 
       // The touch box is 32 wide and 16 tall, with its bottom 16 pixels above the tile bottom.
       // Taking it scores 100, an amount addPoints shows no popup for.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, (rowHigh + 1 << 5) - 16, 32, 16))
       {
         GameState.bonusCount += 1;
         entityData[(slot << 2)] = -1;
         addPoints(100, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         addPopup(1, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh - 1, rowHigh + 1);
         return;
       }
       // Once byte 0 is 1, byte 1 counts updates; after 50 of them the entity is removed and byte
       // 0 becomes 2.
       if (entityParams[paramIndex] == 1) {
         int timerVal = entityParams[(paramIndex + 1)] & 0xFF;
         if (timerVal < 50) {
           entityParams[(paramIndex + 1)] = ((byte)(timerVal + 1));
         } else {
           entityData[(slot << 2)] = -1;
           entityParams[paramIndex] = 2;
           return;
         }
       }
       break;


     case 7: {
       // Type 7 can be stood on or pushed. centerX is its left edge in pixels, with its middle at
       // centerX + blockWidth / 2, and tileTop is the y of its base. The player touches it when
       // within half a block plus halfWidth of that middle, and within blockHeight vertically.
       int tileTop = (rowHigh << 5) + 32;
       int endX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF) + (x * 32 << 8);
       int centerX = endX >> 8;
       if ((Math.abs(PlayerController.x - (centerX + (blockWidth >> 1))) <= (blockWidth >> 1) + PlayerController.halfWidth) && (Math.abs(PlayerController.y - tileTop) <= blockHeight))
       {
         // A vertical gap of at least half the block height puts the player above it. A falling
         // player (action 1) within half a block plus halfWidth of its right edge lands on top, at
         // tileTop - blockHeight + 1.
         if (Math.abs(PlayerController.y - tileTop) >= (blockHeight >> 1))
         {
           if ((Math.abs(PlayerController.x - (centerX + blockWidth)) <= (blockWidth >> 1) + PlayerController.halfWidth) && (PlayerController.action == 1))
           {
             PlayerController.yFixed = (tileTop - blockHeight + 1 << 8);
             PlayerController.state = 3;
             PlayerController.action = 2;
             PlayerController.velY = 0;
           }
           PlayerController.blockIndex = paramIndex;
         }
         else {
           // Otherwise the player is beside it, and the player's x against the middle plus
           // halfWidth decides the side. On the left facing right, or on the right facing left,
           // the player pushes (action 7), and candidateX is where the block would sit against the
           // player. Facing away sets state 1 and action 4.
           int candidateX = endX;
           if (PlayerController.x - (centerX + (blockWidth >> 1) + PlayerController.halfWidth) <= 0)
           {
             if (PlayerController.facingLeft) {
               PlayerController.state = 1;
               PlayerController.action = 4;
             } else { if ((GameState.keyLeft) && (GameState.animTime % 1000L < 50L))
                 addPopup(2, PlayerController.x << 8, PlayerController.y << 8);
               if (PlayerController.action != 7) {
                 PlayerController.action = 7;
                 // On the first pushing update, xFixed is taken from prevX, so the push starts
                 // from the player's previous position.
                 PlayerController.xFixed = PlayerController.prevX << 8;
               }
               // The block's left edge goes to the player's right edge.
               candidateX = PlayerController.xFixed + (PlayerController.halfWidth << 8);
               if (PlayerController.state != 4) {
                 PlayerController.slideTime = 0;
                 PlayerController.velX = 0;
               }
             }
           }
           else if (!PlayerController.facingLeft)
           {
             PlayerController.state = 1;
             PlayerController.action = 4;
           }
           else {
             if (PlayerController.action != 7) {
               PlayerController.action = 7;
               PlayerController.xFixed = (PlayerController.x << 8);
             }
             // The block's right edge, blockWidth - 1 right of its left edge, goes to the player's
             // left edge.
             candidateX = PlayerController.xFixed - (blockWidth - 1 << 8) - (PlayerController.halfWidth << 8);
             if ((GameState.keyRight) && (GameState.animTime % 1000L < 50L))
               addPopup(2, PlayerController.x << 8, PlayerController.y << 8);
             if (PlayerController.state != 4) {
               PlayerController.slideTime = 0;
               PlayerController.velX = 0;
             }
           }
           
           // If the block would leave its span, it stays put and the player is held against the
           // near side of it instead.
           if (!isOutsidePushSpan(paramIndex, candidateX)) {
             endX = candidateX;
           }
           else if (PlayerController.facingLeft) {
             PlayerController.xFixed = endX + (blockWidth << 8) + (PlayerController.halfWidth << 8);
           }
           else {
             PlayerController.xFixed = endX - (PlayerController.halfWidth << 8);
           }
           
           PlayerController.blockIndex = -1;
           PlayerController.state = 4;
         }
       }
       else {
         PlayerController.blockIndex = -1;
         if (PlayerController.state == 4) {
           PlayerController.state = 4;
         }
         PlayerController.slideTime = 0;
       }
       
 
       // Only x is written back, so a pushed block does not change row.
       entityData[(slot << 2)] = ((byte)((endX >> 8) / 32));
       int remainder = endX - ((entityData[(slot << 2)] & 0xFF) << 5 << 8);
       entityParams[paramIndex] = ((byte)(remainder >> 8 & 0xFF));
       entityParams[(paramIndex + 1)] = ((byte)remainder);
       return;
     }
     case 8: 
       // On touch, GameState's bounce fields get fixed start values and the entity is removed.
       // Unless protectionOn is set, the player also gains a raised shield with shieldTimer 1500.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, rowHigh + 1 << 5, 32, 32))
       {
         GameState.bounceX = 0;
         GameState.bounceScale = 0;
         GameState.bounceVelX = -10;
         GameState.bounceVelY = -20;
         GameState.bounceOn = true;
         entityData[(slot << 2)] = -1;
         if (!PlayerController.protectionOn) {
           PlayerController.shieldUp = true;
           PlayerController.shieldTimer = 1500;
         }
         
         addPopup(1, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh, rowHigh + 1);
         return;
       }
       
       break;
     case 9: 
       // While no swing is held, this one may be grabbed. Its motion then runs on every update,
       // held or not, and if the player holds this swing, updateSwinging places the player on it.
       if (activeSwingIndex == -1) {
         tryGrabSwing(paramIndex);
       }
       updateSwingPhysics(paramIndex);
       if (activeSwingIndex == paramIndex) {
         updateSwinging(paramIndex);
         return;
       }
       break;
     case 10: {
       // Type 10 moves like type 0 but speeds up along each leg: byte 10 grows by byte 11 per
       // update, capped at 254, and the step is newStrength * 5120 + 10000 at 16.16. With byte 11
       // at 2, the first update steps 20240, which is 79 in 24.8, about 0.3 pixels. Reaching the
       // target flips byte 8 and resets byte 10 to 0, so each leg starts slow again.
       int strength = entityParams[(paramIndex + 10)] & 0xFF;
       int targetX; int targetY; if (entityParams[(paramIndex + 8)] == 0) {
         targetX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 7)] & 0xFF) << 5 << 8;
       } else {
         targetX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8;
       }
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       int newStrength = strength + (entityParams[(paramIndex + 11)] & 0xFF);
       if (newStrength > 254) newStrength = 254;
       entityParams[(paramIndex + 10)] = ((byte)newStrength);
       int[] delta = stepTowardTarget(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, newStrength * 5120 + 10000);
       delta[0] >>= 8;
       delta[1] >>= 8;
       pos[0] += delta[0] * PlayerController.speedScale >> 10;
       pos[1] += delta[1] * PlayerController.speedScale >> 10;
       if (Math.abs(targetX - pos[0]) <= newStrength * 5120 + 10000 >> 8) { if (Math.abs(targetY - pos[1]) <= newStrength * 5120 + 10000 >> 8) {
           entityParams[(paramIndex + 8)] = ((byte)((entityParams[(paramIndex + 8)] + 1) % 2));
           entityParams[(paramIndex + 10)] = 0;
         } }
       if ((PlayerController.state == 2) && (paramIndex == PlayerController.platformIndex)) {
         PlayerController.yFixed = (pos[1] - (tileSize << 8) + (tileSize << 8));
         PlayerController.x = ((PlayerController.xFixed = pos[0] + PlayerController.rideOffsetX) >> 8);
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 11: {
       int[] pos = new int[2];
       // Type 11 circles the tile in bytes 4-5. Byte 7 is a phase from 0 to 179, advanced by byte
       // 8 and wrapped to 0, and the angle is twice the phase. Sine and cosine are shifted down 8
       // and multiplied by 30, a 30-pixel radius: 65536 >> 8 is 256, times 30 gives 7680, which is
       // 30 pixels in 24.8.
       int phase = entityParams[(paramIndex + 7)] & 0xFF;
       int newPhase = phase + ((entityParams[(paramIndex + 8)] & 0xFF) * PlayerController.speedScale >> 10);
       if (newPhase >= 180) newPhase = 0;
       entityParams[(paramIndex + 7)] = ((byte)newPhase);
       pos[0] = (((entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8) + (sinFixed(newPhase << 1) >> 8) * 30);
       pos[1] = (((entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8) + (cosFixed(newPhase << 1) >> 8) * 30);
       if ((PlayerController.state == 2) && (paramIndex == PlayerController.platformIndex)) {
         readEntityPosition(paramIndex, x, rowHigh);
         PlayerController.yFixed = (pos[1] - (tileSize << 8) + (tileSize << 8));
         PlayerController.x = ((PlayerController.xFixed = pos[0] + PlayerController.rideOffsetX) >> 8);
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 12: {
       // Type 12 pushes the player on every update while it is in the visible range, with no
       // contact test. Byte 0 is added to velX unless |velX| is already 1000 or more, and byte 1
       // is taken from velY when state is 0 and |velY| exceeds 300. Both bytes are read signed, so
       // a negative byte 0 pushes the other way.
       int dx = entityParams[paramIndex];
       int dy = entityParams[(paramIndex + 1)];
       
       if (Math.abs(PlayerController.velX) < 1000)
       {
         PlayerController.velX += dx;
       }
       
       if ((PlayerController.state == 0) && (Math.abs(PlayerController.velY) > 300)) {
         PlayerController.velY -= dy;
       }
       
       // Whenever animTime % 800 is below 50, a popup starts at the view edge the push comes from:
       // kind 8 on the left when dx is positive, which updateEntities moves right, or kind 20 on
       // the right.
       if (GameState.animTime % 800L < 50L) {
         int popupType; if (dx > 0) popupType = 8; else
           popupType = 20;
         int popupX = dx > 0 ? 
           (PlayerController.x - (GameState.viewWidth + 10 >> 1) << 8) : 
           (PlayerController.x + (GameState.viewWidth + 10 >> 1) << 8);
         

         addPopup(popupType, popupX, rowHigh << 5 << 8);
         return;
       }
       break;
     }
     case 13: {
       // Type 13 launches on a cycle. Byte 4 counts updates until it passes byte 5; byte 1 (vy)
       // then starts at 1, byte 0 becomes 10, and vy grows by byte 6 per update until it passes
       // the entity's pixel y minus cameraY. At that point vy returns to 0 and counting starts
       // over.
       int[] pos = new int[2];
       pos[0] = (x << 5 << 8);
       pos[1] = (rowHigh + 1 << 5 << 8);
       int dx = entityParams[paramIndex];
       int vy = entityParams[(paramIndex + 1)];
       int phase = entityParams[(paramIndex + 4)];
       int stepCount = entityParams[(paramIndex + 5)];
       int span = entityParams[(paramIndex + 6)];
       if (vy > 0) {
         if ((vy += span * PlayerController.speedScale >> 10) > (pos[1] >> 8) - GameState.cameraY) { vy = 0;
         }
       } else if (phase > stepCount) { phase = 0; vy = 1; dx = 10; entityParams[paramIndex] = 10; } else
         phase++;
       if (collideAndBounce(pos, type, slot, 29, 34)) {
         return;
       }
       
       entityParams[(paramIndex + 1)] = vy;
       entityParams[(paramIndex + 4)] = phase;
       // The launched part has a 14 by 26 box, at x offset dx + 14 with its bottom vy + 52 pixels
       // above the tile bottom, and it only counts while vy is non-zero. With no shield and no
       // shield timer it knocks the player back; a raised shield is used up instead and the player
       // is launched half again as fast. While only the shield timer runs, contact does nothing.
       if ((vy != 0) && 
         (rectsOverlap(PlayerController.x, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, dx + (x << 5) + 14, (rowHigh + 1 << 5) - (vy + 52), 14, 26)))
       {
         if ((!PlayerController.shieldUp) && (PlayerController.shieldTimer <= 0)) {
           PlayerController.bounce(1);
           return;
         }
         if (PlayerController.shieldUp) {
           PlayerController.shieldTimer = 1500;
           PlayerController.shieldUp = false;
           PlayerController.launch();
           PlayerController.velY += (PlayerController.velY >> 1);
           return;
         }
       }
       break;
     }
     case 14: {
       // Type 14 chases the player: byte 9 gives the speed, it bobs by the cosine of animTime, and
       // its position is held between 0 and 65280 (255 pixels) in y. At that y cap, when it is
       // more than 120 pixels from the player on either axis, or when both step parts are under
       // half of a full step, it retargets to the player's column and row.
       int accel = (entityParams[(paramIndex + 9)] & 0xFF) * 100 << 8;
       int targetX; int targetY; if (entityParams[(paramIndex + 8)] == 0) {
         targetX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 7)] & 0xFF) << 5 << 8;
       } else {
         targetX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8;
       }
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       int[] delta = stepTowardTarget(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, accel);
       delta[0] >>= 8;
       delta[1] >>= 8;
       pos[0] += delta[0] * PlayerController.speedScale >> 10;
       pos[1] += delta[1] * PlayerController.speedScale >> 10;
       pos[1] += (cosFixed((int)(GameState.animTime % 360L)) >> 7) * PlayerController.speedScale >> 10;
       if (pos[1] < 0) pos[1] = 0;
       if (pos[0] < 0) pos[0] = 0;
       if (pos[1] > 65280) {
         pos[1] = 65280;
         entityParams[(paramIndex + 6)] = ((byte)PlayerController.column);
         entityParams[(paramIndex + 7)] = ((byte)(PlayerController.row - PlayerController.bodyHeight / 32));
       }
       if ((Math.abs((pos[0] >> 8) - PlayerController.x) > 120) || (Math.abs((pos[1] >> 8) - PlayerController.y) > 120) || ((Math.abs(delta[0]) < accel >> 9) && (Math.abs(delta[1]) < accel >> 9)))
       {
         entityParams[(paramIndex + 8)] = 0;
         entityParams[(paramIndex + 6)] = ((byte)PlayerController.column);
         entityParams[(paramIndex + 7)] = ((byte)(PlayerController.row - PlayerController.bodyHeight / 32));
       }
       if (collideAndBounce(pos, type, slot, 43, 32)) {
         return;
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 15: {
       int accel = (entityParams[(paramIndex + 9)] & 0xFF) * 100 << 8;
       // While byte 10 is set, the entity waits until released is set.
       if ((entityParams[(paramIndex + 10)] != 0) && (!released)) {
         break;
       }
       int targetX; int targetY; if (entityParams[(paramIndex + 8)] == 0) {
         targetX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 7)] & 0xFF) << 5 << 8;
       } else {
         targetX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8;
       }
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       int[] delta = stepTowardTarget(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, accel);
       delta[0] >>= 8;
       delta[1] >>= 8;
       pos[0] += delta[0] * PlayerController.speedScale >> 10;
       pos[1] += delta[1] * PlayerController.speedScale >> 10;
       // Turns at each end like type 0; its box is 65 by 52.
       if ((Math.abs(pos[0] - targetX) <= accel >> 8) && (Math.abs(pos[1] - targetY) <= accel >> 8)) {
         entityParams[(paramIndex + 8)] = ((entityParams[(paramIndex + 8)] + 1) % 2);
       }
       if (collideAndBounce(pos, type, slot, 65, 52)) {
         return;
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 16: {
       // Type 16 hops in place. Byte 4 is its vertical speed divided by 32, and byte 9 the row of
       // its floor. On the floor, byte 5 counts updates up to byte 7, then it jumps with speed
       // -(byte 6 * 16), at most -4000: byte 6 at 200 gives -3200, stored as -100. In the air,
       // speed grows by gravity - 150 per update and it lands back at the floor y.
       int speedY = entityParams[(paramIndex + 4)] << 5;
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       int limitY = (entityParams[(paramIndex + 9)] & 0xFF) << 5 << 8;
       if (pos[1] == limitY) {
         int waitCount = entityParams[(paramIndex + 5)] & 0xFF;
         if (waitCount >= (entityParams[(paramIndex + 7)] & 0xFF)) {
           if ((speedY = -((entityParams[(paramIndex + 6)] & 0xFF) << 4)) < -4000) speedY = -4000;
           waitCount = 0;
           pos[1] += speedY * PlayerController.speedScale >> 10;
         }
         else {
           waitCount++;
         }
         entityParams[(paramIndex + 5)] = ((byte)waitCount);
       } else {
         speedY += PlayerController.gravity - 150;
         pos[1] += speedY * PlayerController.speedScale >> 10;
         if (pos[1] >= limitY) {
           pos[1] = limitY;
         }
       }
       // The cap keeps speed >> 5 within a signed byte: 4000 >> 5 is 125.
       if (speedY > 4000) speedY = 4000;
       entityParams[(paramIndex + 4)] = ((byte)(speedY >> 5));
       if (collideAndBounce(pos, type, slot, 50, 59)) {
         return;
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 17: {
       // Type 17 is a turret with one shot. Byte 0 is the shot's distance from the muzzle (0 when
       // none), byte 1 its height above the tile bottom, byte 2 its range, byte 3 its kind, byte 4
       // a cooldown counter, byte 5 the cooldown length and byte 6 the shot speed.
       int[] pos = new int[2];
       pos[0] = (x << 5 << 8);
       pos[1] = (rowHigh + 1 << 5 << 8);
       int phase = entityParams[paramIndex];
       int shotType = entityParams[(paramIndex + 1)];
       int reach = (entityParams[(paramIndex + 2)] & 0xFF) * PlayerController.speedScale >> 10;
       int kind = entityParams[(paramIndex + 3)];
       int cooldown = entityParams[(paramIndex + 4)];
       int cycle = entityParams[(paramIndex + 5)];
       int span = entityParams[(paramIndex + 6)];
       if (phase > 0) {
         if ((phase += span * PlayerController.speedScale >> 10) >= reach) { phase = 0;
         }
       } else if (cooldown > cycle) {
         lastShotTime = GameState.animTime;
         cooldown = 0;
         phase = 10;
         if (kind > 3) { phase = 45 + shotWidth;
         }
         switch (kind) {
           case 0: 
           case 3: 
             shotType = 43;
             break;
           case 1: 
           case 4: 
             shotType = 29;
             break;
           case 2: 
           case 5: 
             if (random.nextInt() > 0) { shotType = 29; break;
             }
             shotType = 43;
         }
         entityParams[(paramIndex + 1)] = shotType;
       } else { cooldown++;
       }
       if (collideAndBounce(pos, type, slot, 45, 47)) {
         return;
       }
       entityParams[paramIndex] = phase;
       entityParams[(paramIndex + 4)] = cooldown;
       // Shot x is 22 pixels into the turret's tile, minus phase for kinds below 3 and plus phase
       // for the rest; a shot at x 0 or less is not tested against the player.
       int turretShotX; if (kind < 3) {
         turretShotX = -phase + (x << 5) + 22;
       } else
         turretShotX = phase + (x << 5) + 22;
       int turretShotY = (pos[1] >> 8) - shotType;
       // A hit within 50 pixels in front of the player goes to tryThrowBack first; if that
       // succeeds, the shot is cancelled.
       if ((turretShotX > 0) && (rectsOverlap(PlayerController.x, PlayerController.y, 50, PlayerController.bodyHeight, turretShotX, turretShotY, shotWidth, shotHeight)) && (PlayerController.tryThrowBack(pos[0])))
       {
         entityParams[paramIndex] = 0;
         return;
       }
       

       // The body hit follows the same shield rule as type 13.
       if ((turretShotX > 0) && (rectsOverlap(PlayerController.x, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, turretShotX, turretShotY, shotWidth, shotHeight)))
       {
         if ((!PlayerController.shieldUp) && (PlayerController.shieldTimer <= 0)) {
           PlayerController.bounce(1);
           return;
         }
         if (PlayerController.shieldUp) {
           PlayerController.shieldTimer = 1500;
           PlayerController.shieldUp = false;
           PlayerController.launch();
           PlayerController.velY += (PlayerController.velY >> 1);
           return;
         }
       }
       break;
     }
     case 19: {
       // Type 19 patrols between the tiles in bytes 4-5 and 6-7, with byte 11 as its
       // wait-for-release flag. While byte 10 is non-zero, its speed gets 128000 more, the same as
       // 5 more in byte 9, and it turns toward a player who is level with it.
       int accel = (entityParams[(paramIndex + 9)] & 0xFF) * 100 << 8;
       if ((entityParams[(paramIndex + 11)] != 0) && (!released)) {
         break;
       }
       
       if (entityParams[(paramIndex + 10)] != 0) accel += 128000;
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       if (entityParams[(paramIndex + 10)] != 0) {
         // Level means PlayerController.y - halfHeight and the entity's y + 8 are closer than
         // halfHeight + 24. It then targets whichever of the columns in bytes 4 and 6 lies on the
         // player's side: the smaller one when the player is left of its x + 21, otherwise the
         // larger.
         if (Math.abs(PlayerController.y - PlayerController.halfHeight - ((pos[1] >> 8) - 24 + 32)) < PlayerController.halfHeight + 24)
         {
           if (PlayerController.x + PlayerController.halfWidth < (pos[0] >> 8) + 21) {
             if ((entityParams[(paramIndex + 6)] & 0xFF) <= (entityParams[(paramIndex + 4)] & 0xFF)) {
               entityParams[(paramIndex + 8)] = 0;
             }
             else entityParams[(paramIndex + 8)] = 1;
           }
           else if ((entityParams[(paramIndex + 6)] & 0xFF) > (entityParams[(paramIndex + 4)] & 0xFF)) {
             entityParams[(paramIndex + 8)] = 0;
           }
           else {
             entityParams[(paramIndex + 8)] = 1;
           }
         }
       }
       int targetX; int targetY; if (entityParams[(paramIndex + 8)] == 0) {
         targetX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 7)] & 0xFF) << 5 << 8;
         // When the target is the larger column, 11008 (43 pixels, its box width) is taken off, so
         // the box stops with its right edge on that column.
         if (entityParams[(paramIndex + 6)] > entityParams[(paramIndex + 4)]) {
           targetX -= 11008;
         }
       }
       else {
         targetX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8;
         if (entityParams[(paramIndex + 4)] > entityParams[(paramIndex + 6)])
         {
           targetX -= 11008;
         }
       }
       int[] delta = stepTowardTarget(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, accel);
       delta[0] >>= 8;
       delta[1] >>= 8;
       pos[0] += delta[0] * PlayerController.speedScale >> 10;
       pos[1] += delta[1] * PlayerController.speedScale >> 10;
       if ((Math.abs(pos[0] - targetX) <= accel >> 8) && (Math.abs(pos[1] - targetY) <= accel >> 8)) {
         entityParams[(paramIndex + 8)] = ((entityParams[(paramIndex + 8)] + 1) % 2);
         if (entityParams[(paramIndex + 10)] != 0) { entityParams[(paramIndex + 10)] = 0;
         }
       }
       // The box test runs 32 pixels (8192) lower than the stored y, and the shift is undone
       // before saving; paintEntity applies the same shift.
       pos[1] += 8192;
       lastHitIndex = paramIndex;
       if (collideAndBounce(pos, type, slot, 43, 48)) {
         stompPending = false;
         return;
       }
       // A stomp on a calm one sets byte 10 to -6, which is 250 as an unsigned byte; the decrement
       // makes it 249, and it counts down by one per update to 0. From 0 the decrement gives 255,
       // which is above 250 and goes back to 0, so a calm entity stays calm.
       if (stompPending) entityParams[(paramIndex + 10)] = -6;
       stompPending = false;
       entityParams[(paramIndex + 10)] = ((byte)((entityParams[(paramIndex + 10)] & 0xFF) - 1));
       if ((entityParams[(paramIndex + 10)] & 0xFF) > 250) entityParams[(paramIndex + 10)] = 0;
       pos[1] -= 8192;
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 21: {
       // Type 21 gives way under the player. Byte 6 starts counting once the player stands on it
       // (state 2 with this platformIndex) and keeps counting after the player leaves, up to twice
       // byte 7. At that limit it falls 1900, about 7.4 pixels, per update until within 10 pixels
       // of bottomLimit, where y becomes 0; byte 8 counts those updates. After 100 of them both
       // counters clear and y returns to the row in byte 5.
       int limit = (entityParams[(paramIndex + 7)] & 0xFF) << 1;
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       
       if ((((PlayerController.platformIndex == paramIndex) && (PlayerController.state == 2)) || ((entityParams[(paramIndex + 6)] & 0xFF) > 0))
         && ((entityParams[(paramIndex + 6)] & 0xFF) < limit)) {
         entityParams[(paramIndex + 6)] = ((byte)((entityParams[(paramIndex + 6)] & 0xFF) + 1));
       }
       if ((entityParams[(paramIndex + 6)] & 0xFF) >= limit) {
         if ((pos[1] < GameState.bottomLimit - 10 << 8) && (pos[1] != 0)) {
           pos[1] += 1900 * PlayerController.speedScale >> 10;
         } else pos[1] = 0;
         entityParams[(paramIndex + 8)] = ((byte)((entityParams[(paramIndex + 8)] & 0xFF) + 1));
       }
       if ((entityParams[(paramIndex + 8)] & 0xFF) >= 100) {
         entityParams[(paramIndex + 6)] = 0;
         entityParams[(paramIndex + 8)] = 0;
         pos[1] = ((entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8);
       }
       if (pos[1] > GameState.bottomLimit << 8) { pos[1] = (GameState.bottomLimit << 8);
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 23: {
       // Type 23 marks a restart point. The first touch while GameState.markTime is 0 stores the
       // player's start x and the camera y and stamps markTime with frameTime. It also moves the
       // stored y 1 off the row line, which starts holdTimer: while y is off the line, holdTimer
       // gains 50 per update, and at 2000 y goes back and the timer clears.
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       if ((GameState.markTime == 0L) && 
         (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, (x << 5) + powerupSprites.width(9), rowHigh + 1 << 5, powerupSprites.width(9), 32)))
       {
         pos[1] += 1;
         PlayerController.startX = (x << 5 << 8);
         GameState.markY = GameState.cameraY;
         if (GameState.markTime == 0L) {
           GameState.markTime = GameState.frameTime;
         }
         
       }
       
       if ((pos[1] != rowHigh << 5 << 8) && (holdTimer < 2000)) {
         if ((holdTimer += 50) >= 2000) { pos[1] = (rowHigh << 5 << 8);
           holdTimer = 0;
         }
         writeEntityPosition(slot, paramIndex, pos, rowBits);
         return;
       }
       
       break;
     }
     case 24: 
       return;
     
     case 25: 
       // Touching it removes it and sets protectionOn; a raised shield moves to shieldPending and
       // is lowered, and shieldTimer becomes 10000.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, rowHigh + 1 << 5, 32, 32))
       {
         entityData[(slot << 2)] = -1;
         PlayerController.protectionOn = true;
         if (PlayerController.shieldUp) {
           PlayerController.shieldPending = true;
           PlayerController.shieldUp = false;
         }
         PlayerController.shieldTimer = 10000;
         addPopup(1, (x << 5 << 8) + 16, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh, rowHigh + 1);
         return;
       }
       
       break;
     case 29: {
       // Type 29 chases like type 14, with a charge. When it reaches its target while its box,
       // grown by byte 10 on every side, touches the player, byte 12 counts up each update. When
       // byte 12 equals byte 11 it bursts: a probe box shifted left by byte 10 goes through
       // collideAndBounce, then either way it shows a burst, becomes debris and cancels the shot.
       // Byte 10 at 8 grows the 43 by 32 box to 59 by 48.
       int accel = (entityParams[(paramIndex + 9)] & 0xFF) * 100 << 8;
       int targetX; int targetY;
       if (entityParams[(paramIndex + 8)] == 0) {
         targetX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 7)] & 0xFF) << 5 << 8;
       } else {
         targetX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         targetY = (entityParams[(paramIndex + 5)] & 0xFF) << 5 << 8;
       }
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       int[] delta = stepTowardTarget(pos[0] << 8, pos[1] << 8, targetX << 8, targetY << 8, accel);
       delta[0] >>= 8;
       delta[1] >>= 8;
       pos[0] += delta[0] * PlayerController.speedScale >> 10;
       pos[1] += delta[1] * PlayerController.speedScale >> 10;
       pos[1] += (cosFixed((int)(GameState.animTime % 360L)) >> 7) * PlayerController.speedScale >> 10;
       if (pos[1] < 0) pos[1] = 0;
       if (pos[0] < 0) pos[0] = 0;
       if (pos[1] > 65280) {
         pos[1] = 65280;
         entityParams[(paramIndex + 6)] = ((byte)PlayerController.column);
         entityParams[(paramIndex + 7)] = ((byte)(PlayerController.row - PlayerController.bodyHeight / 32));
       }
       if (entityParams[(paramIndex + 12)] > 0) {
         int[] probe = new int[2];
         probe[0] = (pos[0] - (entityParams[(paramIndex + 10)] << 8));
         probe[1] = pos[1];
         if (entityParams[(paramIndex + 12)] == entityParams[(paramIndex + 11)]) {
           if (collideAndBounce(probe, type, slot, 43 + (entityParams[(paramIndex + 10)] << 1), 32 + (entityParams[(paramIndex + 10)] << 1))) {
             addBurstPopup(type, 5, pos[0], pos[1]);
             spawnDebris(pos[0], pos[1], type, slot);
             shotX = -1;
             return; }
           addBurstPopup(type, 5, pos[0], pos[1]);
           spawnDebris(pos[0], pos[1], type, slot);
           shotX = -1;
           return;
         }
         entityParams[(paramIndex + 12)] = ((byte)((entityParams[(paramIndex + 12)] & 0xFF) + 1));
       } else if ((Math.abs(pos[0] - targetX) <= accel >> 8) && (Math.abs(pos[1] - targetY) <= accel >> 8))
       {
         // Reaching the target without touching the player restarts the cycle: the counter clears,
         // byte 8 flips, and the player's tile becomes the next target.
         if (rectsOverlap((pos[0] >> 8) - entityParams[(paramIndex + 10)], (pos[1] >> 8) + entityParams[(paramIndex + 10)], 43 + (entityParams[(paramIndex + 10)] << 1), 32 + (entityParams[(paramIndex + 10)] << 1), PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight))
         {
           entityParams[(paramIndex + 12)] = ((byte)((entityParams[(paramIndex + 12)] & 0xFF) + 1));
         } else {
           entityParams[(paramIndex + 12)] = 0;
           entityParams[(paramIndex + 8)] = ((byte)((entityParams[(paramIndex + 8)] + 1) % 2));
           entityParams[(paramIndex + 6)] = ((byte)PlayerController.column);
           entityParams[(paramIndex + 7)] = ((byte)(PlayerController.row - PlayerController.bodyHeight / 32));
         }
       }
       if (collideAndBounce(pos, type, slot, 43, 32)) {
         return;
       }
       writeEntityPosition(slot, paramIndex, pos, rowBits);
       return;
     }
     case 30: 
       return;
     case 31: 
       return;
     case 32: 
       // Touching it adds 15000 to bonusTime, raising the level clock, and scores 10.
       if (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, x << 5, rowHigh + 1 << 5, 32, 32))
       {
         entityData[(slot << 2)] = -1;
         bonusTime += 15000;
         addPoints(10, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         addPopup(1, (x << 5 << 8) + 4096, rowHigh + 1 << 5 << 8);
         GameState.markTile(x, rowHigh - 1, rowHigh + 1);
         return;
       }
       
       break;
     
     case 33: {
       int tileTop = (rowHigh << 5) + 32;
       int worldX;
       int centerX = (worldX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF)
        + (x * 32 << 8)) >> 8;
       // Same landing rule as type 7, with goal sizes; in mode 1 a spin (action 16) also lands.
       if ((Math.abs(PlayerController.x - centerX) <= goalWidth >> 1) && (Math.abs(PlayerController.y - tileTop) <= goalHeight))
       {
         if (Math.abs(PlayerController.y - tileTop) >= goalHeight >> 1)
         {
           if ((PlayerController.x - (centerX + goalWidth) <= goalWidth + PlayerController.halfWidth) && ((PlayerController.action == 1) || ((PlayerController.mode == 1) && (PlayerController.action == 16))))
           {
             PlayerController.yFixed = (tileTop - goalHeight + 1 << 8);
             PlayerController.state = 6;
             PlayerController.action = 2;
             PlayerController.velY = 0;
             PlayerController.showMessage();
           }
           PlayerController.blockIndex = paramIndex;
         }
       }
       else {
         PlayerController.blockIndex = -1;
         if (PlayerController.state == 4) {
           PlayerController.state = 4;
         }
         PlayerController.slideTime = 0;
       }
       entityData[(slot << 2)] = ((byte)((worldX >> 8) / 32));
       int remainder = worldX - ((entityData[(slot << 2)] & 0xFF) << 5 << 8);
       entityParams[paramIndex] = ((byte)(remainder >> 8 & 0xFF));
       entityParams[(paramIndex + 1)] = ((byte)remainder);
       return;
     }
     case 34: 
       return;
     case 35: {
       // Type 35 holds the release trigger: byte 4 stays 0 until it is triggered, and byte 7
       // (lift) counts updates after release. Once lift passes 90, it is removed through
       // spawnDebris.
       int[] pos = readEntityPosition(paramIndex, x, rowHigh);
       pos[1] = (rowHigh + 1 << 5 << 8);
       int stateVal = entityParams[(paramIndex + 4)] & 0xFF;
       int lift;
       if ((lift = entityParams[(paramIndex + 7)] & 0xFF) > 90) {
         spawnDebris(pos[0], pos[1], type, slot);
         return;
       }
       // A type 35 still at stage 0 clears the shared flag on each update, before its own range
       // test.
       if (stateVal == 0) {
         released = false;
       }
       if (!released) {
         // Any player within the 128 pixels starting 180 to the left of it sets the shared released
         // flag, which also releases type 2, 15 and 19 entities waiting on it.
         if (rangesOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.bodyWidth, (pos[0] >> 8) - 180, 128))
         {
           released = true;
           entityParams[(paramIndex + 4)] = 1;
           releaserTime = 0L;
           break;
         }
       }
       else
       {
         // Once released, lift counts each update. From 50 it moves right by 1000, about 3.9
         // pixels, per update, and past 70 by 3000, about 11.7 pixels.
         releaserTime += 50L;
         if (lift < 50) {
           lift++;
         } else {
           lift++;
           int boost = 1000;
           if (lift > 70) { boost = 3000;
           }
           pos[0] += boost; }
         entityData[(slot << 2)] = ((byte)((pos[0] >> 8) / 32));
         pos[0] -= ((entityData[(slot << 2)] & 0xFF) << 5 << 8);
         entityParams[paramIndex] = ((byte)(pos[0] >> 8 & 0xFF));
         entityParams[(paramIndex + 1)] = ((byte)pos[0]);
         entityParams[(paramIndex + 7)] = ((byte)lift);
       }
       return;
     }
     case 36: {
       int endX;
       if (entityParams[(paramIndex + 4)] == 0) {
         endX = (entityParams[(paramIndex + 2)] & 0xFF) << 5 << 8;
       } else
         endX = (entityParams[(paramIndex + 3)] & 0xFF) << 5 << 8;
       int origin = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF)
        + (x * 32 << 8);
       int speed; if (endX - origin >= 0) {
         speed = (entityParams[(paramIndex + 6)] & 0xFF) * 100;
       } else
         speed = -((entityParams[(paramIndex + 6)] & 0xFF) * 100);
       pointBuffer[0] = origin;
       pointBuffer[1] = (rowHigh + 1 << 5 << 8);
       // Byte 5 is the stage: 0 waits, 1 runs, 2 strikes, 3 holds until freezeTimer ends, 4 leaves,
       // and 5 goes off screen. Stages 2 and 4 move on when paintEntity sees their animation
       // finish.
       switch (entityParams[(paramIndex + 5)]) {
         case 0: 
           // Stage 0 starts a run only when the entity is at or past its current end and the
           // player is within the 192 pixels centred on it; byte 4 flips, so it heads for the
           // other end.
           if ((entityParams[(paramIndex + 5)] == 0)
             && (((speed > 0) && (endX - origin <= 0)) || ((speed < 0) && (endX - origin >= 0)))
             && rangesOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.bodyWidth, (origin >> 8) - 96, 192))
           {
             entityParams[(paramIndex + 5)] = 1;
             entityParams[(paramIndex + 4)] = ((byte)((entityParams[(paramIndex + 4)] + 1) % 2));
           }
           break;
         case 1: 
           origin += speed * PlayerController.speedScale >> 10;
           if (((speed > 0) && (endX - origin <= 0)) || ((speed < 0) && (endX - origin >= 0)))
           {
             entityParams[(paramIndex + 4)] = ((byte)((entityParams[(paramIndex + 4)] + 1) % 2));
           }
           // In stage 1, touching the 24 by 40 box at its position from before this step freezes
           // the player for 20 and puts the player's feet at its base. The entity then moves to
           // the player's x and stage 2 starts.
           if ((entityParams[(paramIndex + 5)] == 1) && (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, pointBuffer[0] >> 8, pointBuffer[1] >> 8, 24, 40)))
           {
             PlayerController.action = 2;
             PlayerController.velY = 0;
             PlayerController.yFixed = pointBuffer[1];
             PlayerController.y = (pointBuffer[1] >> 8);
             entityParams[(paramIndex + 5)] = 2;
             PlayerController.freezeTimer = 20;
             origin = PlayerController.x << 8;
             boltTime = 0L;
           }
           break;
         case 2: 
           boltTime += 50L;
           break;
         case 3: 
           // Stage 3 waits for PlayerController.freezeTimer to run out, then takes one step and
           // starts stage 4.
           if (PlayerController.freezeTimer <= 0) {
             entityParams[(paramIndex + 5)] = 4;
             origin += speed * PlayerController.speedScale >> 10;
             boltTime = 0L;
           }
           break;
         case 4: 
           boltTime += 50L;
           break;
         case 5: 
           // Stage 5 keeps moving until endX - origin is 0 or more, then is removed through
           // spawnDebris at y 0.
           if (endX - origin >= 0) {
             spawnDebris(origin, 0, type, slot);
             return;
           }
           origin += speed * PlayerController.speedScale >> 10;
           break;
       }
       
       entityData[(slot << 2)] = ((byte)((origin >> 8) / 32));
       int remainder = origin - ((entityData[(slot << 2)] & 0xFF) << 5 << 8);
       entityParams[paramIndex] = ((byte)(remainder >> 8 & 0xFF));
       entityParams[(paramIndex + 1)] = ((byte)remainder);
       break;
     }
   }
 }

   /**
    * Settles contact between an entity box and the player or the shot, and returns true when the
    * caller must stop because the entity is gone or the player was knocked back. pos is the box's
    * bottom-left in 24.8. Outcome 1 knocks the player back, 2 is a shot kill, 3 a stomp kill, 4 a
    * stomp that only bounces, 5 a knock absorbed by a shield, and 6 a kill through protectionOn.
    * Contact is ignored while the player's action is 6 or 17, or when the box's y is exactly
    * 65280.
    */
   private static boolean collideAndBounce(int[] pos, int type, int slot, int boxW, int boxH)
   {
     int outcome = 0;
     if ((rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, PlayerController.bodyHeight, pos[0] >> 8, pos[1] >> 8, boxW, boxH)) && (PlayerController.action != 6) && (pos[1] != 65280) && (PlayerController.action != 17))
     {
       // A stomp needs a falling player (action 1) whose lowest 15 pixels meet the box's top 15
       // pixels. For type 19, a non-zero byte 10 turns the stomp into a knock-back, unless a
       // raised shield is spent for a bounce (4) or only the shield timer runs, which ignores it;
       // a zero byte 10 gives a bounce and sets stompPending. Other types die from a stomp in mode
       // 0 and knock the player back in other modes.
       if ((PlayerController.action == 1) && (rectsOverlap(PlayerController.x - PlayerController.halfWidth, PlayerController.y, PlayerController.bodyWidth, 15, pos[0] >> 8, (pos[1] >> 8) - (boxH - 15), boxW, 15))) {
         switch (type) {
           case 19: 
             if (entityParams[(lastHitIndex + 10)] != 0) {
               if ((!PlayerController.shieldUp) && (PlayerController.shieldTimer <= 0)) {
                 outcome = 1;
                 break;
               }
               if (PlayerController.shieldUp)
               {
                 PlayerController.shieldTimer = 1500;
                 PlayerController.shieldUp = false;
                 outcome = 4; }
               break;
             }
             stompPending = true;
             outcome = 4;
             break;
           default: 
             if (PlayerController.mode == 0) outcome = 3; else
               outcome = 1;
             break;
         }
       } else {
         outcome = 1;
       }
       // While protectionOn is set, any contact destroys the entity.
       if (PlayerController.protectionOn) { outcome = 6;
       }
     }
     // A shot touching the box replaces any contact outcome with a shot kill, except for types 19
     // and 20, which stop the shot with a popup and keep the contact outcome.
     if ((shotX >= 0) && (rectsOverlap(shotX >> 8, shotY >> 8, shotWidth, shotHeight, pos[0] >> 8, pos[1] >> 8, boxW, boxH))) {
       if ((type != 19) && (type != 20)) {
         outcome = 2;
       } else {
         addPopup(1, shotX, shotY);
         shotX = -1;
       }
     }
     
     // An ordinary hit is turned into the harmless outcome 5 while a shield is up (shieldUp) or
     // its timer is running. The shield itself is used up here.
     if ((outcome == 1) && ((PlayerController.shieldUp) || (PlayerController.shieldTimer > 0))) {
       if (PlayerController.shieldUp) {
         PlayerController.shieldTimer = 1500;
         PlayerController.shieldUp = false;
       }
       outcome = 5;
     }
     
     if ((outcome == 2) || (outcome == 3) || (outcome == 6)) {
       PlayerController.blocked = true;
       // Hits within three seconds of each other build a combo.
       if (GameState.animTime - lastHitTime < 3000L) { comboCount++;
       }
       else
         comboCount = 0;
       lastHitTime = GameState.animTime;
       int points;
       // Points rise with the combo: 5, then 10, 25 and 50 for kills each less than 3000 after the
       // last; a longer gap resets to 5.
       if (comboCount > 2) { points = 50;
       }
       else if (comboCount > 1) { points = 25;
       }
       else if (comboCount > 0) points = 10; else
         points = 5;
       GameState.hitCount += 1;
       // The score popup starts 32 pixels (8192) above the box's bottom.
       addPoints(points, pos[0], pos[1] - 8192);
     }
     
     switch (outcome) {
       case 1: 
         PlayerController.bounce(0);
         return true;
       case 2: 
         addBurstPopup(type, 5, pos[0], pos[1]);
         spawnDebris(pos[0], pos[1], type, slot);
         shotX = -1;
         return true;
       case 3: 
         spawnDebris(pos[0], pos[1], type, slot);
         // Stomp kill: the player is put 1 pixel above its previous y and launched off.
         PlayerController.yFixed = (PlayerController.y = PlayerController.prevY - 1) << 8;
         PlayerController.launch();
         return true;
       case 4: 
         // Bounce only: the player is launched a sixteenth faster and set just above the box top,
         // and false is returned so the entity keeps moving.
         PlayerController.launch();
         PlayerController.velY += (PlayerController.velY >> 4);
         PlayerController.yFixed = ((pos[1] >> 8) - boxH - 1 << 8);
         break;
       case 6: 
         spawnDebris(pos[0], pos[1], type, slot);
         return true;
     }
     return false;
   }

   /**
    * Shows a kind 5 popup at the middle of the entity's box, using the box sizes the update code
    * passes to collideAndBounce. For a 45 by 47 type 1, that is 22 pixels right and 23 up from its
    * bottom-left. Unlisted types get a zero box, so the popup sits at the given point.
    */
   private static void addBurstPopup(int type, int unused, int bx, int by) {
     int boxW = 0;
     int boxH = 0;
     switch (type) {
       case 1: 
       case 2: 
         boxW = 45;
         boxH = 47;
         break;
       case 13: 
         boxW = 29;
         boxH = 34;
         break;
       case 14: 
       case 29: 
         boxW = 43;
         boxH = 32;
         break;
       case 15: 
         boxW = 65;
         boxH = 52;
         break;
       case 16: 
         boxW = 50;
         boxH = 59;
         break;
       case 17: 
         boxW = 45;
         boxH = 47;
         break;
       case 19: 
         boxW = 43;
         boxH = 48;
         break;
     }
     addPopup(5, bx + (boxW / 2 << 8), by - (boxH / 2 << 8));
   }
   
   /**
    * Each box is given by left x, bottom y, width and height, and spans up from its bottom. Edges
    * count, so boxes that only touch overlap: a box with bottom 100 and height 20 covers 80 to 100
    * and meets one whose bottom is 80.
    */
   private static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) { if ((ax + aw >= bx) && (bx + bw >= ax) && (ay >= by - bh) && (by >= ay - ah)) return true;
     return false;
   }
   /**
    * Tests whether [a0, a0 + len0] and [a1, a1 + len1] share a point, ends included.
    */
   private static boolean rangesOverlap(int a0, int len0, int a1, int len1) {
     if ((a0 + len0 >= a1) && (a1 + len1 >= a0)) return true;
     return false;
   }
   
   /**
    * Checks whether the candidate x leaves the span between the columns at bytes 2 and 3,
    * whichever order they are in, allowing for the block width.
    */
   private static boolean isOutsidePushSpan(int paramIndex, int candidateX) {
     if ((entityParams[(paramIndex + 2)] & 0xFF) > (entityParams[(paramIndex + 3)] & 0xFF)) {
       // With columns 10 and 4 and blockWidth 40, an x past 10 * 32 - 40 + 32 = 312 pixels is out
       // on the right, and any x whose column (x / 32 >> 8) is below 4 is out on the left.
       if (candidateX >> 8 > ((entityParams[(paramIndex + 2)] & 0xFF) << 5) - blockWidth + 32) {
         return true;
       }
       if (candidateX / 32 >> 8 < (entityParams[(paramIndex + 3)] & 0xFF)) {
         return true;
       }
     } else {
       if (candidateX >> 8 > ((entityParams[(paramIndex + 3)] & 0xFF) << 5) - blockWidth + 32) {
         return true;
       }
       if (candidateX / 32 >> 8 < (entityParams[(paramIndex + 2)] & 0xFF)) {
         return true;
       }
     }
     return false;
   }
   

   /**
    * Draws one record at its world position, shifted by cameraX, cameraY and screenOffsetX,
    * picking the sprite set and frame from its type and, for several types, from its parameter
    * bytes or the player's mode. Drawing also moves state on: type 36 goes from stage 2 to 3 and
    * from 4 to 5 when its animation call returns -1.
    */
   private static void paintEntity(Graphics graphics, int slot)
   {
     int x = entityData[(slot << 2)] & 0xFF;
     int packed = entityData[((slot << 2) + 1)] & 0xFF;
     int rowBits = packed << 27 >>> 27;
     int rowHigh = packed >>> 5;
     int type = entityData[((slot << 2) + 2)] & 0xFF;
     int paramIndex = (entityData[((slot << 2) + 3)] & 0xFF | rowBits << 8);
     switch (type) {
       // Platforms are drawn at their row block top, rowHigh * 32, plus the y offset, where most
       // pickups use the row bottom.
       case 0: case 10: case 11: {
         int offX = (entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF;
         int offY = (entityParams[(paramIndex + 2)] & 0xFF) << 8 | entityParams[(paramIndex + 3)] & 0xFF;
         platformSprites.draw(graphics, 0, (offX + (x << 5 << 8) >> 8) - GameState.cameraX + GameState.screenOffsetX, (offY + (rowHigh << 5 << 8) >> 8) + GameState.cameraY, (byte)0);
         return;
       }
       case 1: 
         enemySprites.draw(graphics, 7, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         return;
       case 2: {
         int tilt = 0;
         int destX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF) + (x << 5 << 8);
         int destY = rowHigh + 1 << 5;
         int endX;
         if (entityParams[(paramIndex + 4)] == 0) {
           endX = (entityParams[(paramIndex + 2)] & 0xFF) << 5 << 8;
         } else
           endX = (entityParams[(paramIndex + 3)] & 0xFF) << 5 << 8;
         // Type 2 faces its target: when heading toward larger x it is flipped and drawn 45 pixels
         // to the right.
         int flip; if (endX > destX) {
           flip = 1;
           tilt = -45;
         } else { flip = 0;
         }
         enemySprites.draw(graphics, 8, GameState.animTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip);
         return;
       }
       case 3: 
         if (PlayerController.mode == 0) {
           powerupSprites.draw(graphics, 4, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         }
         else if (PlayerController.mode == 1)
           powerupSprites.draw(graphics, 5, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         return;
       case 4: 
         if (PlayerController.mode == 1) {
           powerupSprites.draw(graphics, 16, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         }
         else {
           powerupSprites.draw(graphics, 18, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh << 5) + GameState.cameraY, (byte)0);
         }
         return;
       case 5: 
         if (PlayerController.mode == 2)
           powerupSprites.draw(graphics, 35, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh << 5) + GameState.cameraY, (byte)0);
         else
           powerupSprites.draw(graphics, 9, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh << 5) + GameState.cameraY, (byte)0);
         return;
       case 6: 
         powerupSprites.draw(graphics, 7, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         return;
       case 7: {
         int baseX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF)
          + (x << 5 << 8);
         powerupSprites.draw(graphics, 10, (baseX >> 8) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) - powerupSprites.height(10) + GameState.cameraY, (byte)0);
         return;
       }
       case 8: 
         if (PlayerController.mode == 1) {
           powerupSprites.draw(graphics, 15, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         }
         else {
           powerupSprites.draw(graphics, 3, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         }
         return;
       case 13: {
         int dx = entityParams[paramIndex];
         int dy = entityParams[(paramIndex + 1)];
         long timeVal = 0L;
         int stepA = entityParams[(paramIndex + 4)] & 0xFF;
         int stepB = entityParams[(paramIndex + 5)] & 0xFF;
         // Its base shows a wind-up over the last five counts before launch: with byte 5 - byte 4
         // at 3, the animation time is (5 - 3) * 100 = 200.
         if (stepB - stepA < 5) {
           timeVal = ((5 - (stepB - stepA)) * 100);
         } else if (stepB <= stepA) { timeVal = 0L;
         }
         if (dy != 0) {
           enemySprites.draw(graphics, 10, GameState.animTime, (x << 5) + dx - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) - dy + GameState.cameraY, (byte)0);
         }
         enemySprites.draw(graphics, 9, timeVal, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0, false);
         return;
       }
       case 14: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         int shift = 0;
         int flip;
         // It faces its target column: unflipped while that column's x plus halfWidth + 43 is left
         // of it, otherwise flipped and drawn 43 pixels further right.
         if (((entityParams[(paramIndex + 6)] & 0xFF) << 5) + PlayerController.halfWidth + 43 < pos[0] >> 8) { flip = 0;
         } else {
           flip = 1;
           shift = 43;
         }
         enemySprites.draw(graphics, 15, GameState.animTime, (pos[0] >> 8) - GameState.cameraX + shift + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)flip);
         return;
       }
       case 15: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         int shift = 0;
         int limitX; if (entityParams[(paramIndex + 8)] == 0) {
           limitX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         }
         else {
           limitX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         }
         int flip; if (limitX < pos[0]) { flip = 0;
         } else {
           shift = 65;
           flip = 1;
         }
         hazardSprites.draw(graphics, 0, GameState.animTime, (pos[0] >> 8) - GameState.cameraX + shift + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)flip);
         return;
       }
       case 16: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         // Frame 2 loops while it waits on the floor (byte 5 above 0) and plays once while its
         // stored speed is positive; otherwise frame 3 plays once.
         int cool = entityParams[(paramIndex + 4)];
         long timeVal = GameState.animTime;
         int wait = entityParams[(paramIndex + 5)] & 0xFF;
         boolean loop = false;
         int frame; if (wait > 0) { frame = 2;
           loop = true;
           timeVal = GameState.animTime;
         } else if (cool > 0) { frame = 2;
         }
         else {
           frame = 3;
         }
         graphics.setColor(-3355444);
         hazardSprites.draw(graphics, frame, timeVal, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)0, loop);
         return;
       }
       case 17: {
         int phase = entityParams[paramIndex];
         int shotType = entityParams[(paramIndex + 1)];
         int kind = entityParams[(paramIndex + 3)];
         int cool = entityParams[(paramIndex + 4)];
         int cycle = entityParams[(paramIndex + 5)];
         long timeVal = 0L;
         int frame = 5;
         // While a shot is 1 to 44 pixels out, the turret plays frame 5 on animTime, and otherwise
         // frame 17 on the time since the last shot less 1000; with shot type 0 it plays frame 3.
         // In the last five cooldown counts, frame 5 plays a wind-up: with 2 counts left, the time
         // is (5 - 2) * 100 = 300.
         if (shotType != 0)
         {
           if ((phase > 0) && (phase < 45)) { timeVal = GameState.animTime; } else
             frame = 17;
         } else { frame = 3; timeVal = GameState.animTime; }
         if (cycle - cool < 5) { frame = 5;
           timeVal = ((5 - (cycle - cool)) * 100);
         }
         else if (frame == 17) { timeVal = (-1000L + (GameState.animTime - lastShotTime));
         }
         // Kinds below 3 draw the shot at x - phase and the turret unflipped; the others draw the
         // shot at x + phase and flip the turret.
         if (kind < 3) {
           if (phase != 0)
           {
             powerupSprites.draw(graphics, 11, GameState.animTime, (x << 5) - phase - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) - shotType + GameState.cameraY + (shotHeight << 1), (byte)0);
           }
           if (enemySprites.draw(graphics, frame, timeVal, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0, false) == -1)
           {
             lastShotTime = 0L;
             break;
           }
         }
         else
         {
           if (phase != 0)
           {
             powerupSprites.draw(graphics, 11, GameState.animTime, (x << 5) + phase - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) - shotType + GameState.cameraY + shotHeight / 2, (byte)0);
           }
           enemySprites.draw(graphics, frame, timeVal, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)1, false);
         }
         return;
       }
       case 19: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         int shift = 0;
         // Enemy frame 0 while byte 10 is 0, frame 2 while it counts down.
         int frameBase; if (entityParams[(paramIndex + 10)] == 0) { frameBase = 0;
         } else
           frameBase = 2;
         int limitX; if (entityParams[(paramIndex + 8)] == 0) {
           limitX = (entityParams[(paramIndex + 6)] & 0xFF) << 5 << 8;
         }
         else {
           limitX = (entityParams[(paramIndex + 4)] & 0xFF) << 5 << 8;
         }
         int flip; if (limitX < pos[0]) { flip = 0;
         } else {
           shift = 43;
           flip = 1;
         }
         pos[1] += 8192;
         enemySprites.draw(graphics, frameBase, GameState.animTime, (pos[0] >> 8) - GameState.cameraX + shift + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)flip);
         return;
       }
       case 21: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         // gap is the number of updates left before it falls, (2 * byte 7 - byte 6) & 0xFF. It
         // uses frame 2 once counting and frame 3 in the last four, timed by (4 - gap + byte 8) *
         // 25. At row block 0, after a fall, it is not drawn.
         int gap = ((entityParams[(paramIndex + 7)] & 0xFF) << 1) - entityParams[(paramIndex + 6)] & 0xFF;
         int frame = 1;
         long timeVal = GameState.animTime;
         if ((entityParams[(paramIndex + 6)] & 0xFF) > 0) { frame = 2;
         }
         if (gap < 4) {
           frame = 3;
           timeVal = ((4 - gap + entityParams[(paramIndex + 8)]) * 25);
         }
         if (rowHigh != 0) {
           platformSprites.draw(graphics, frame, timeVal, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)0, true);
           return;
         }
         break;
       }
       case 23: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         // Drawn from its row block top at frame 1 on holdTimer. For 550 of frameTime after
         // marking, two effects play above it, the second starting 150 later.
         long timeVal = holdTimer;
         pos[1] = (rowHigh << 5 << 8);
         powerupSprites.draw(graphics, 1, timeVal, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX, (pos[1] >> 8) + 32 + GameState.cameraY, (byte)0, false);
         if ((GameState.markTime != 0L) && (GameState.frameTime - GameState.markTime < 550L)) {
           GameState.drawEffect(graphics, 0, GameState.frameTime, 0, GameState.markTime, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX, (pos[1] >> 8) - 32 + GameState.cameraY);
           

           if (GameState.frameTime - GameState.markTime > 150L) {
             GameState.drawEffect(graphics, 1, GameState.frameTime - 150L, -10, GameState.markTime, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX, (pos[1] >> 8) - 32 + GameState.cameraY);
           }
         }
         return;
       }
       case 24: 
         return;
       
       case 29: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         int shift = 0;
         
         int flip;
         if (((entityParams[(paramIndex + 6)] & 0xFF) << 5) + PlayerController.halfWidth + 43 < pos[0] >> 8) { flip = 0;
         } else {
           flip = 1;
           shift = 43;
         }
         
         // Frame 16 shows whenever byte 12 is at least byte 11 - 5, that is, in the last five
         // counts before a burst.
         if (entityParams[(paramIndex + 12)] >= entityParams[(paramIndex + 11)] - 5)
         {
           enemySprites.draw(graphics, 16, GameState.animTime, (pos[0] >> 8) - GameState.cameraX + shift + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)flip);
           return;
         }
         enemySprites.draw(graphics, 15, GameState.animTime, (pos[0] >> 8) - GameState.cameraX + shift + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)flip);
         return;
       }
       case 30: 
         return;
       case 31: 
         return;
       case 32: 
         powerupSprites.draw(graphics, 8, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         return;
       
       case 33: 
         // Frame 14 shows while screenState is 5 and PlayerController.timer is below 4000, and
         // frame 12 otherwise; frame 13 is added only outside the overlay pass.
         if ((GameState.screenState == 5) && (PlayerController.timer < 4000)) {
           powerupSprites.draw(graphics, 14, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         }
         else {
           powerupSprites.draw(graphics, 12, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         }
         if (!drawingOverlay) { powerupSprites.draw(graphics, 13, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
           return;
         }
         break;
       
       case 34: {
         // Byte 0 holds the hint kind that tutorialFrame maps to a frame.
         int frameIdx = tutorialFrame(entityParams[paramIndex]);
         tutorialSprites.draw(graphics, frameIdx, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX, (rowHigh + 1 << 5) + GameState.cameraY, (byte)0);
         return;
       }
       case 35: {
         int[] pos = readEntityPosition(paramIndex, x, rowHigh);
         int frame = 6;
         boolean loop = true;
         long timeVal = GameState.animTime;
         // Before release it loops hazard frame 6; once released it plays frame 8 once on
         // releaserTime.
         if (released) {
           frame = 8;
           loop = false;
           timeVal = releaserTime;
         }
         hazardSprites.draw(graphics, frame, timeVal, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX, (pos[1] >> 8) + GameState.cameraY, (byte)0, loop);
         // A platform frame is drawn one tile to its left.
         platformSprites.draw(graphics, 0, (pos[0] >> 8) - GameState.cameraX + GameState.screenOffsetX - 32, (pos[1] >> 8) + GameState.cameraY, (byte)0);
         return;
       }
       case 36: {
         int tilt = 0;
         int destX = ((entityParams[paramIndex] & 0xFF) << 8 | entityParams[(paramIndex + 1)] & 0xFF) + (x << 5 << 8);
         int destY = rowHigh + 1 << 5;
         int endX;
         if (entityParams[(paramIndex + 4)] == 0) {
           endX = (entityParams[(paramIndex + 2)] & 0xFF) << 5 << 8;
         } else
           endX = (entityParams[(paramIndex + 3)] & 0xFF) << 5 << 8;
         int flip; if (endX > destX) {
           flip = 1;
           tilt = -24;
         } else { flip = 0;
         }
         // Stages map to hazard frames: 0 to frame 1, 1 and 5 to frame 2, 2 to frame 3 on
         // boltTime, 3 to frame 4 looping, and 4 to frame 5 on boltTime.
         if (entityParams[(paramIndex + 5)] == 1) {
           hazardSprites.draw(graphics, 2, GameState.animTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip);
           return;
         }
         if (entityParams[(paramIndex + 5)] == 0) {
           hazardSprites.draw(graphics, 1, GameState.animTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip);
           return;
         }
         if (entityParams[(paramIndex + 5)] == 2) {
           if (hazardSprites.draw(graphics, 3, boltTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip, false) == -1) {
             entityParams[(paramIndex + 5)] = 3;
             return;
           }
           break;
         }
         if (entityParams[(paramIndex + 5)] == 3) {
           // In stage 3 it is also flipped while the player faces left, and two hint arrows are
           // drawn one tile left and right, one row block above.
           if (PlayerController.facingLeft) { flip = 1;
           }
           hazardSprites.draw(graphics, 4, GameState.animTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip, true);
           int frameA = tutorialFrame(4);
           int frameB = tutorialFrame(6);
           tutorialSprites.draw(graphics, frameA, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX - 32, (rowHigh - 1 << 5) + GameState.cameraY, (byte)0);
           tutorialSprites.draw(graphics, frameB, GameState.animTime, (x << 5) - GameState.cameraX + GameState.screenOffsetX + 32, (rowHigh - 1 << 5) + GameState.cameraY, (byte)0);
           return;
         }
         if (entityParams[(paramIndex + 5)] == 4) {
           if (hazardSprites.draw(graphics, 5, boltTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip, false) == -1) {
             entityParams[(paramIndex + 5)] = 5;
             return;
           }
           break;
         }
         if (entityParams[(paramIndex + 5)] == 5) {
           hazardSprites.draw(graphics, 2, GameState.animTime, (destX >> 8) - GameState.cameraX - tilt + GameState.screenOffsetX, destY + GameState.cameraY, (byte)flip);
         }
         break;
       }
     }
     
   }
   
 
 
   /**
    * Maps a hint kind to a tutorialSprites frame; kinds not listed, such as 0, 1 and 7, give frame
    * 0.
    */
   private static int tutorialFrame(int kind)
   {
     int frame = 0;
     switch (kind) {
       case 2: frame = 7; break;
       case 3: frame = 11; break;
       case 4: frame = 14; break;
       case 5: frame = 6; break;
       case 6: frame = 8; break;
       case 8: frame = 9; break;
       case 9: frame = 10; break;
     }
     return frame;
   }
   
 
 
   /**
    * Unpacks a swing's twelve bytes: [0] the speed from bytes 0-3 and [4] the angle from bytes
    * 7-10, both 32-bit big-endian, with whole degrees in the angle's top 16 bits; [1] the phase,
    * [2] the pivot column, [3] the pivot row and [5] the lowest row. An angle of 327680 is 5 <<
    * 16, which is 5 degrees.
    */
   private static int[] readSwingState(int paramIndex)
   {
     int[] state = new int[6];
     state[0] = ((entityParams[paramIndex] & 0xFF) << 24 | (entityParams[(paramIndex + 1)] & 0xFF) << 16 | (entityParams[(paramIndex + 2)] & 0xFF) << 8 | entityParams[(paramIndex + 3)] & 0xFF);
     state[1] = (entityParams[(paramIndex + 4)] & 0xFF);
     state[2] = (entityParams[(paramIndex + 5)] & 0xFF);
     state[3] = (entityParams[(paramIndex + 6)] & 0xFF);
     state[4] = ((entityParams[(paramIndex + 7)] & 0xFF) << 24 | (entityParams[(paramIndex + 8)] & 0xFF) << 16 | (entityParams[(paramIndex + 9)] & 0xFF) << 8 | entityParams[(paramIndex + 10)] & 0xFF);
     state[5] = (entityParams[(paramIndex + 11)] & 0xFF);
     return state;
   }
   
 
   /**
    * The exact inverse of readSwingState; [1], [2], [3] and [5] are cut to one byte each.
    */
   private static void writeSwingState(int[] state, int paramIndex)
   {
     entityParams[paramIndex] = ((byte)(state[0] >> 24));
     entityParams[(paramIndex + 1)] = ((byte)(state[0] >> 16 & 0xFF));
     entityParams[(paramIndex + 2)] = ((byte)(state[0] >> 8 & 0xFF));
     entityParams[(paramIndex + 3)] = ((byte)state[0]);
     entityParams[(paramIndex + 4)] = ((byte)state[1]);
     entityParams[(paramIndex + 5)] = ((byte)state[2]);
     entityParams[(paramIndex + 6)] = ((byte)state[3]);
     entityParams[(paramIndex + 7)] = ((byte)(state[4] >> 24));
     entityParams[(paramIndex + 8)] = ((byte)(state[4] >> 16 & 0xFF));
     entityParams[(paramIndex + 9)] = ((byte)(state[4] >> 8 & 0xFF));
     entityParams[(paramIndex + 10)] = ((byte)state[4]);
     entityParams[(paramIndex + 11)] = ((byte)state[5]);
   }
   

   /**
    * The player can catch the swing only while falling or standing (action 1 or 0). Leaving either
    * action, other than for the start of a jump (action 12), clears lastSwingIndex so the same
    * swing can be grabbed again.
    */
   private static void tryGrabSwing(int paramIndex)
   {
     if ((PlayerController.action != 1) && (PlayerController.action != 0) && (PlayerController.action != 12)) {
       if (lastSwingIndex == paramIndex) { lastSwingIndex = -1;
       }
       return;
     }
     int[] state = readSwingState(paramIndex);
     int targetOffset;
     // At exactly 90 degrees the tangent form would divide by a zero cosine, so a separate form is
     // used.
     if (state[4] >> 16 == 90) {
       targetOffset = PlayerController.x * sinFixed(state[4] >> 16) >> 16;
     } else {
       targetOffset = PlayerController.y * sinFixed(state[4] >> 16) / cosFixed(state[4] >> 16);
     }
     // In phases 1 and 2 the rope leans the other way, so the offset is mirrored, as in
     // updateSwinging.
     if ((state[1] == 1) || (state[1] == 2)) { targetOffset = -targetOffset;
     }
     int targetX = targetOffset + (state[2] << 5);
     // The rope's x at the player's height must be within 32 pixels, and the player must be
     // between the pivot row and the lowest row.
     if ((PlayerController.y - PlayerController.bodyHeight < state[5] << 5) && (PlayerController.y > state[3] << 5) && (Math.abs(PlayerController.x - targetX) < 32)
       && ((lastSwingIndex != paramIndex) || (PlayerController.action == 1)))
     {
       // swingDistance is the distance along the line from the pivot in 16.16 fixed point. A grab
       // past the bottom end is refused.
       if ((swingDistance = ((PlayerController.yFixed << 8) - (state[3] << 16)) / cosFixed(state[4] >> 16) << 16) >> 16 > state[5] - state[3] << 5) {
         return;
       }
       
       int[] delta = readSwingState(paramIndex);
       // The swing takes on the player's momentum, losing velX from its speed. If it was at rest
       // (phase 0), it starts in phase 1 when the player faces left, or phase 3 otherwise.
       if ((delta[0] != 1) && (delta[0] != 3)) {
         delta[0] -= PlayerController.velX;
       } else
         delta[0] -= PlayerController.velX;
       if (delta[1] == 0) {
         if (PlayerController.facingLeft) { delta[1] = 1;
         } else
           delta[1] = 3;
       }
       activeSwingIndex = paramIndex;
       swingDistance = ((PlayerController.yFixed << 8) - (delta[3] << 16)) / cosFixed(delta[4] >> 16) << 16;
       
       // State 5 with action 8 marks the player as holding; updateSwinging lets go of the swing as
       // soon as the action changes.
       PlayerController.state = 5;
       PlayerController.action = 8;
       writeSwingState(delta, paramIndex);
     }
   }
   

   /**
    * Places the held player on the rope and reads input. The position is pivot plus swingDistance
    * along the angle: sine and cosine are 16.16 and swingDistance >> 16 is whole pixels, so the
    * products are 16.16 pixels, shifted right 8 for the player's 24.8. At angle 0 with 64 pixels
    * of rope, the player sits 64 pixels below the pivot in y.
    */
   private static void updateSwinging(int paramIndex)
   {
     int[] state = readSwingState(paramIndex);
     if (PlayerController.action != 8) {
       lastSwingIndex = activeSwingIndex;
       activeSwingIndex = -1;
       return;
     }
     
     swingMode = state[1];
     
     int offX = sinFixed(state[4] >> 16) * (swingDistance >> 16);
     int offY = cosFixed(state[4] >> 16) * (swingDistance >> 16);
     if ((state[1] == 1) || (state[1] == 2)) { offX = -offX;
     }
     int newX = offX + (state[2] << 16 << 5);
     int newY = offY + (state[3] << 16 << 5);
     PlayerController.xFixed = (newX >> 8);
     PlayerController.yFixed = (newY >> 8);
     
     // Right in phases 1 and 4 pumps by 3000, plus 24000 while speed is at most 80000 and the
     // angle is below 35 degrees (2293760), up to 750000; in phases 2 and 3 it brakes by 3000 down
     // to 0. Left brakes in phases 1 and 4 and adds 3000 in phases 2 and 3. In phase 0, keys
     // matter only to updateSwingPhysics.
     if (GameState.keyRight) {
       if ((state[1] == 1) || (state[1] == 4)) {
         state[0] += 3000;
         if ((state[0] <= 80000) && (state[4] < 2293760)) {
           state[0] += 24000;
         }
         if (state[0] > 750000) { state[0] = 750000;
         }
       } else { if (state[1] != 0)
         {
           state[0] -= 3000;
           if (state[0] < 0) { state[0] = 0;
           } }
       } } else { if (GameState.keyLeft) {
         if ((state[1] == 1) || (state[1] == 4)) {
           state[0] -= 3000;
           if (state[0] < 0) { state[0] = 0;
           }
         } else {
           if (state[1] != 0) {
             state[0] += 3000;
             if (state[0] > 750000) state[0] = 750000;
           } }
       }
     }
     // Jump lets go through PlayerController.handleJumpPress. Holding jump slides the player 1
     // pixel (65536) further from the pivot per update at speedScale 1024, and past the rope's end
     // drops the player, falling with velY 256.
     if (GameState.jumpPressed) {
       PlayerController.handleJumpPress();
       lastSwingIndex = activeSwingIndex;
       activeSwingIndex = -1;
     }
     else if (GameState.jumpHeld) {
       if ((swingDistance += (65536 * PlayerController.speedScale >> 10)) >> 16 > state[5] - state[3] << 5) {
         lastSwingIndex = activeSwingIndex;
         activeSwingIndex = -1;
         PlayerController.action = 1;
         PlayerController.state = 0;
         PlayerController.velY = 256;
       }
       PlayerController.ducking = true;
     } else { PlayerController.ducking = false;
     }
     writeSwingState(state, paramIndex);
   }
   

   /**
    * Moves one swing, held or not. Phase 0 is rest; a held swing starts in phase 3 on left or
    * phase 1 on right, at speed 60000 and 5 degrees. Phases 1 and 3 climb: the angle grows by the
    * speed while speed drops by 18000 plus damping, and at 0 speed the phase moves on to 2 or 4.
    * Phases 2 and 4 fall back, speed growing by 18000 less damping, and when the angle passes 0 it
    * is mirrored into the next climb.
    */
   private static void updateSwingPhysics(int paramIndex)
   {
     int[] state = readSwingState(paramIndex);
     switch (state[1]) {
       case 0: 
         if (activeSwingIndex == paramIndex) {
           if (GameState.keyLeft) {
             state[1] = 3;
             state[0] = 60000;
             state[4] = 327680;
             break;
           }
           if (GameState.keyRight) {
             state[1] = 1;
             state[0] = 60000;
             state[4] = 327680;
           }
         }
         break;
       case 1: 
         state[4] += state[0];
         state[0] -= 18000;
         // Damping is speed / 64 + 100: from 60000, the climb leaves 60000 - 18000 = 42000, then
         // 42000 - 656 - 100 = 41244, while the angle gains 60000.
         state[0] -= (state[0] >> 6) + 100;
         
         if (state[0] <= 0) { state[0] = 0;
           state[1] = 2;
           if (state[4] < 0) { state[4] = -state[4];
           }
         }
         break;
       case 2: 
         state[4] -= state[0];
         state[0] += 18000;
         state[0] -= (state[0] >> 6) + 100;
         
         if (state[0] <= 0) state[0] = 0;
         if (state[4] <= 0) { state[4] = -state[4];
           state[1] = 3;
         }
         break;
       case 3: 
         state[4] += state[0];
         state[0] -= 18000;
         state[0] -= (state[0] >> 6) + 100;
         
         if (state[0] <= 0) { state[0] = 0;
           state[1] = 4;
           if (state[4] < 0) { state[4] = -state[4];
           }
         }
         break;
       case 4: 
         state[4] -= state[0];
         state[0] += 18000;
         state[0] -= (state[0] >> 6) + 100;
         
         if (state[0] <= 0) state[0] = 0;
         if (state[4] <= 0) { state[4] = -state[4];
           state[1] = 1;
         }
         break;
     }
     // A swing slower than 5000 within 5 degrees of the bottom settles back to rest.
     if ((state[1] != 0) && (state[0] < 5000) && (Math.abs(state[4]) < 327680)) {
       state[0] = 0;
       state[4] = 0;
       state[1] = 0;
     }
     
     // With no key held, a moving swing loses a further speed / 64 + 400, and in a climbing phase
     // any speed under 90000 drops to 0, so it turns at once.
     if ((!GameState.keyRight) && (!GameState.keyLeft) && (state[0] > 0)) {
       state[0] -= (state[0] >> 6);
       state[0] -= 400;
       if ((state[0] < 90000) && ((state[1] == 3) || (state[1] == 1)))
       {
         state[0] = 0;
       }
     }
     // Past 70 degrees (4587520), an eighth of the speed is lost on each update.
     if (state[4] > 4587520) {
       state[0] -= (state[0] >> 3);
     }
     writeSwingState(state, paramIndex);
   }
   

   /**
    * Draws popups up to the first free or expired entry. Kinds 10 to 14 print their score text;
    * kinds 0, 1 and 6 draw effect frame 1 flipped, and any other kind draws it unflipped. The
    * remaining lifetime is passed as the animation time.
    */
   public static void paintPopups(Graphics graphics)
   {
     for (int i = 0; (i < popupSlots.length) && (popupSlots[i] != -1) && (popupSlots[(i + 2)] >= 0); i += 4) {
       switch (popupSlots[(i + 3)]) {
         case 0: 
         case 1: 
         case 6: 
           effectSprites.draw(graphics, 1, popupSlots[(i + 2)], (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, (byte)1);
           break;
         case 10: 
           GameState.font.draw(graphics, "5", (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, Graphics.TOP | Graphics.HCENTER);
           break;
         case 11: 
           GameState.font.draw(graphics, "10", (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, Graphics.TOP | Graphics.HCENTER);
           break;
         case 12: 
           GameState.font.draw(graphics, "25", (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, Graphics.TOP | Graphics.HCENTER);
           break;
         case 13: 
           GameState.font.draw(graphics, "50", (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, Graphics.TOP | Graphics.HCENTER);
           break;
         case 14: 
           GameState.font.draw(graphics, "200", (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, Graphics.TOP | Graphics.HCENTER);
           break;
         default: 
           effectSprites.draw(graphics, 1, popupSlots[(i + 2)], (popupSlots[i] >> 8) - GameState.cameraX + GameState.screenOffsetX, (popupSlots[(i + 1)] >> 8) + GameState.cameraY, (byte)0);
       }
       
     }
   }
   
 
   /**
    * Stores a popup in the first free entry, with a lifetime of ten times an effect frame time:
    * kind 0 uses frameTimes[0], kinds 1 and above 4 use [1], kind 2 uses [2], kind 3 uses [4] and
    * kind 4 uses [3]. With all twenty entries in use, freeSlot stays 0 and the first popup is
    * overwritten.
    */
   public static void addPopup(int kind, int x, int y)
   {
     int freeSlot = 0;
     for (int k = 0; k < popupSlots.length; k += 4) {
       if (popupSlots[k] == -1) {
         freeSlot = k;
         break;
       }
     }
     switch (kind) {
       case 0: 
         popupSlots[(freeSlot + 2)] = (effectSprites.frameTimes[0] * 10);
         break;
       case 1: 
         popupSlots[(freeSlot + 2)] = (effectSprites.frameTimes[1] * 10);
         break;
       case 2: 
         popupSlots[(freeSlot + 2)] = (effectSprites.frameTimes[2] * 10);
         break;
       case 3: 
         popupSlots[(freeSlot + 2)] = (effectSprites.frameTimes[4] * 10);
         break;
       case 4: 
         popupSlots[(freeSlot + 2)] = (effectSprites.frameTimes[3] * 10);
         break;
       default: 
         popupSlots[(freeSlot + 2)] = (effectSprites.frameTimes[1] * 10);
     }
     
     popupSlots[freeSlot] = x;
     popupSlots[(freeSlot + 1)] = y;
     popupSlots[(freeSlot + 3)] = kind;
   }
   
 
 
   /**
    * Recomputes the clock from animTime as timeLimit - (animTime - startTime) + bonusTime. Seconds
    * are that value >> 10, with minutes split off past 59: 93000 gives 90, shown as 1 and 30. In
    * mode 2, the message shows once flagsTaken reaches this level's entry in levelGoals.
    */
   public static void updateLevelTimer()
   {
     if ((remainingTime = timeLimit - (int)(GameState.animTime - startTime) + bonusTime) >= 0) {
       remainingSeconds = (remainingTime >> 10);
       remainingMinutes = 0;
       if (remainingSeconds > 59) {
         remainingMinutes = (remainingSeconds / 60);
         remainingSeconds -= 60 * remainingMinutes;
       }
       if ((PlayerController.mode == 2) && (GameState.flagsTaken == GameState.levelGoals[GameState.level])) {
         PlayerController.freezeTimer = 0;
         PlayerController.showMessage();
       }
     } else if (remainingTime >> 10 < minTimeLeft) {
       if (PlayerController.mode == 2) {
         PlayerController.freezeTimer = 0;
         PlayerController.showMessage();
       } else
         PlayerController.respawn();
     } else
       PlayerController.freezeTimer = 40;
   }
   
 
   /**
    * Adds the points to both totals and shows a popup for 5, 10, 25, 50 or 200; other amounts,
    * such as the 100 from type 6, score with no popup.
    */
   private static void addPoints(int points, int x, int y)
   {
     switch (points) {
       case 5: 
         addPopup(10, x, y);
         break;
       case 10: 
         addPopup(11, x, y);
         break;
       case 25: 
         addPopup(12, x, y);
         break;
       case 50: 
         addPopup(13, x, y);
         break;
       case 200: 
         addPopup(14, x, y); }
     PlayerController.totalScore += points;
     GameState.score += points;
   }
   

   /**
    * Returns a step of length speed from the first point toward the second. The difference is
    * halved until its squared length is at most 6,500,000, its integer square root is taken, and
    * each axis is scaled to a 1024-unit direction, times speed, shifted back by 10. From (0, 0) to
    * (3000, 4000) at speed 100, it halves once to (1500, 2000), root 2500, direction (614, 819),
    * step (59, 79).
    */
   private static int[] stepTowardTarget(int fromX, int fromY, int toX, int toY, int speed)
   {
     int[] delta = new int[2];
     delta[0] = (toX - fromX);
     delta[1] = (toY - fromY);
     
     long lengthSq;
     // After this loop each axis is at most 2549 in size, so delta << 10 stays near 2.6 million.
     while ((lengthSq = (long)delta[0] * delta[0] + (long)delta[1] * delta[1]) > 6500000L) {
       delta[0] >>= 1;
       delta[1] >>= 1;
     }
     // Integer square root of the squared length, one bit per step.
     long remainingSq = lengthSq;
     long root = 0L;
     long bit = 32768L;
     long shift = 15L;
     do {
       // trial is (2 * root + bit) * bit, because bit equals 1 << shift; that is how much root
       // squared grows if bit is added to root.
       long trial = (root << 1) + bit << (int)shift;
       shift--;
       if (remainingSq >= trial) {
         root += bit;
         remainingSq -= trial;
       }
     } while ((bit >>= 1) > 0L);
     
     int rootInt = (int)root;
     // Equal points give a zero step.
     if (rootInt == 0) {
       delta[1] = 0;
       delta[0] = 0;
     } else {
       delta[0] = ((delta[0] << 10) / rootInt);
       delta[1] = ((delta[1] << 10) / rootInt);
     }
     delta[0] *= speed;
     delta[1] *= speed;
     if (delta[0] != 0) delta[0] >>= 10;
     if (delta[1] != 0) delta[1] >>= 10;
     // An axis whose step would not bring it closer moves exactly to the target instead.
     if (Math.abs(toX - fromX) <= Math.abs(toX - (fromX + delta[0]))) delta[0] = (toX - fromX);
     if (Math.abs(toY - fromY) <= Math.abs(toY - (fromY + delta[1]))) delta[1] = (toY - fromY);
     return delta;
   }
   

   /**
    * Sine of a whole-degree angle from 0 to 360, read from the 0 to 90 table by folding: above 270
    * it negates the entry for 360 - angle, above 180 it negates the entry for angle - 180, and
    * above 90 it uses 180 - angle. An angle outside 0 to 360 makes the lookup throw, and the catch
    * turns that into 0.
    */
   private static int sinFixed(int angle)
   {
     int result = 0;
     try {
       int sign;
       if (angle > 270) {
         sign = -1;
         angle = 360 - angle;
       } else if (angle > 180) {
         angle -= 180;
         sign = -1;
       } else if (angle > 90) {
         angle = 180 - angle;
         sign = 1;
       } else {
         sign = 1;
       }
       result = sineTable[angle];
       if (sign < 0)
         result = -result;
     } catch (Exception ignored) {}
     return result;
   }
   

   /**
    * Same folding as sinFixed but without a guard, so an angle below 0 or above 360 throws an
    * index exception.
    */
   private static int cosFixed(int angle)
   {
     int sign;
     if (angle > 270) {
       sign = 1;
       angle = 360 - angle;
     } else if (angle > 180) {
       // Between 180 and 270 this is angle - 180 with the sign negated, as for sine.
       angle = -(180 - angle);
       sign = -1;
     } else if (angle > 90) {
       angle = 180 - angle;
       sign = -1;
     } else {
       sign = 1;
     }
     int value = cosineTable[angle];
     if (sign < 0)
       value = -value;
     return value;
   }
   
   static  {
     // Every popup entry starts free.
     for (int i = 0; i < popupSlots.length; i++) popupSlots[i] = -1;
     // Scratch pair for entity positions, reused by each update that needs it.
     pointBuffer = new int[2];
     

     // 91 entries for indices 0 to 90, the range sinFixed folds angles into; the last is 65536,
     // and callers scale by table values with right shifts of 16 or 8.
     sineTable = new int[] { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536 };
     


     // The same values in reverse order, so cosineTable[a] equals sineTable[90 - a].
     cosineTable = new int[] { 65536, 65526, 65496, 65446, 65376, 65287, 65177, 65048, 64898, 64729, 64540, 64332, 64104, 63856, 63589, 63303, 62997, 62672, 62328, 61966, 61584, 61183, 60764, 60326, 59870, 59396, 58903, 58393, 57865, 57319, 56756, 56175, 55578, 54963, 54332, 53684, 53020, 52339, 51643, 50931, 50203, 49461, 48703, 47930, 47143, 46341, 45525, 44695, 43852, 42995, 42126, 41243, 40348, 39441, 38521, 37590, 36647, 35693, 34729, 33754, 32768, 31772, 30767, 29753, 28729, 27697, 26656, 25607, 24550, 23486, 22415, 21336, 20252, 19161, 18064, 16962, 15855, 14742, 13626, 12505, 11380, 10252, 9121, 7987, 6850, 5712, 4572, 3430, 2287, 1144, 0 };
     


   }
 }
