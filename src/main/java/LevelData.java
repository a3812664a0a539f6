/*
 * Runs one play session of a brick-breaking game on a 26 by 26 grid of 4-pixel cells held in
 * LevelDecoder.cellFlags, where a brick fills two cells and its right half is marked -2. All state
 * is static: startGame builds the board and paddles, updateFrame is called each frame with the
 * elapsed milliseconds and first applies any state queued by setState, and paint redraws the
 * 104-pixel-wide playfield and the text row through DirtyRenderer. During play (state 9) each
 * ball's step is cast as a segment against walls, paddles and cell faces, the nearest hit is kept
 * in bestDist/bestKind, and moveBall's cases or applyCellAction then apply scoring, power-ups and
 * bounces. Lives, level and score are copied to Progress by saveProgress and back by loadProgress.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LevelData
{
  /**
   * Copies the saved run from Progress into the session fields; enterHome uses it to resume mode
   * 4.
   */
  private static void loadProgress() {
    lives = Progress.lives;
    selectedIndex = Progress.currentLevel;
    totalScore = Progress.score;
  }
  /**
   * Writes the current lives, level and score to Progress together with whether the run can be
   * resumed, then persists it through Game.saveSettings; state 10 passes true after a cleared
   * level, game over and the final screens pass false.
   */
  public static void saveProgress(boolean canContinue) {
    Progress.savedGame = canContinue;
    Progress.lives = lives;
    Progress.currentLevel = selectedIndex;
    Progress.score = totalScore;
    Game.saveSettings();
  }
  /**
   * Changes the paddle width and picks the animation for the change. A width of 0 means reset to
   * the default: 20 on difficulty 2 outside mode 4, else 24, or 28 once when startWide is set; if
   * the paddle had no width yet (startLevel and resetLevel zero it) animation 122 plays instead of
   * 66. A shrink adds overlay 265, a grow overlay 266, and an equal width no overlay.
   */
  private static void setPaddleWidth(int width) {
    int anim = 66;
    int overlay = -1;
    if (width == 0) {
      width = mode != 4 && difficulty == 2 ? 20 : 24;
      if (startWide) {
        width = 28;
        startWide = false;
      }
      if (paddleWidth == 0) {
        anim = 122;
      }
    }
    else if (width < paddleWidth) {
      overlay = 265;
    }
    else if (width > paddleWidth) {
      overlay = 266;
    }
    // The width must be stored before setPaddleAnims, because widthAnim picks the sprite variant
    // from paddleWidth.
    paddleWidth = width;
    setPaddleAnims(-1, anim, 66, overlay);
    // Re-clamps the paddle to the field, since setPaddleAnims has just measured a new
    // paddleSpriteWidth.
    setPaddleX(paddleSprite.x);
  }
  /**
   * Tells whether a cell counts in openCells and breaks on a plain hit. A right-half marker (-2)
   * is first resolved to the brick start; empty cells, the colour-link types 7 to 12 and types 14,
   * 21, 24 and 30 return false, and a type-22 switch is breakable only when its cellValues entry
   * has bit 0x100.
   */
  private static boolean isBreakable(int cell) {
    if (LevelDecoder.cellFlags[cell] == -2) {
      cell--;
    }
    switch (LevelDecoder.cellFlags[cell]) {
      case -1: 
      case 7: 
      case 8: 
      case 9: 
      case 10: 
      case 11: 
      case 12: 
      case 14: 
      case 21: 
      case 24: 
      case 30: 
        return false;
      case 22: 
        return (LevelDecoder.cellValues[cell] & 0x100) != 0;
    }
    return true;
  }
  /**
   * Loads the board for the current mode (modes 0 and 1 share one resource, mode 4 uses the
   * selected level's id) and rescans it to rebuild colorCounts, hasTrap, totalCells, openCells and
   * the sprites of animated cells.
   */
  private static void buildBoard() {
    int id = 0;
    switch (mode) {
      case 0: 
      case 1: 
        id = 1661141410;
        break;
      case 2: 
        id = 1661141411;
        break;
      case 3: 
        id = 1661141412;
        break;
      case 4: 
        id = Resources.spriteIds[selectedIndex];
    }
    LevelDecoder.decode(ResourceManager.getBytes(id));
    ResourceManager.release(id);
    // Counts are zeroed first because setCell later decrements colorCounts and openCells for each
    // brick destroyed; outside mode 4 this also runs mid-level when a cleared board is rebuilt.
    totalCells = 0;
    for (int color = 0; color < 6; color++) {
      colorCounts[color] = 0;
    }
    hasTrap = false;
    for (int cell = 0; cell < 676; cell++) {
      int type = LevelDecoder.cellFlags[cell];
      switch (type) {
        // A type-19 cell is replaced by a ball of type 1 at angle 45 and speed 256 and both its
        // halves are emptied, so it is neither counted nor given a sprite.
        case 19: 
          LevelDecoder.cellFlags[cell] = -1;
          LevelDecoder.cellFlags[(cell + 1)] = -1;
          addBall((cell + 1) % 26 * 4 - 2, cell / 26 * 4 + 2 - 2, 45, 1, 256);
          break;
        case -2: 
        case -1: 
          break;
        default: 
          switch (type) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
              // Per-colour brick counts let setCell see when the last brick of a colour goes.
              colorCounts[type] += 1;
              break;
            case 23: 
              // hasTrap turns off the hit-count multiplier in setCell and its reset on paddle
              // hits.
              hasTrap = true;
          }
          int anim = 136 + type;
          // Only cells whose animation has more than one frame get a looping cell sprite.
          if (LevelLoader.frameDurations[5][anim].length > 1) {
            addCellSprite(cell, anim, anim);
          }
          if (isBreakable(cell)) {
            totalCells += 1;
          }
          break;
      }
    }
    // openCells starts equal to the breakable count; remainingPercent compares the two.
    openCells = totalCells;
    DirtyRenderer.clearDirty();
  }
  /**
   * Maps the paddle animations 66 and 68 to the variant for the current width: +4 at width 24, +8
   * at width 28, unchanged at 20 or any other width; every other id is returned as is. Example: 68
   * at width 28 gives 76.
   */
  private static int widthAnim(int anim) {
    switch (anim) {
      case 66: 
      case 68: 
        switch (paddleWidth) { case 24: 
          anim += 4;
          break;
        case 28: 
          anim += 8;
      }
      break;
    }
    return anim;
  }
  /**
   * Converts a first-paddle animation id into the second paddle's, with a larger offset when
   * LevelDecoder.isSpecial: ids 66 to 78 move by 14 or 28, 122 becomes 124 only in the special
   * layout, overlays 265 and 266 move by 2 or 4, and 128 or 130 become 313 or 314. Any other id,
   * including -1, passes through unchanged.
   */
  private static int adjustForLayout(int anim) {
    switch (anim) {
      case 66: 
      case 68: 
      case 70: 
      case 72: 
      case 74: 
      case 76: 
      case 78: 
        anim += (LevelDecoder.isSpecial ? 28 : 14);
        break;
      case 122: 
        if (LevelDecoder.isSpecial) {
          anim = 124;
        }
        break;
      case 265: 
      case 266: 
        anim += (LevelDecoder.isSpecial ? 4 : 2);
        break;
      case 128: 
      case 130: 
        anim = LevelDecoder.isSpecial ? 314 : 313;
    }
    return anim;
  }
  // which: 0 = first paddle only, 1 = second paddle only, other = both
  private static void setPaddleAnims(int which, int from, int to, int overlay) {
    if (which != 1) {
      paddleSprite.play(widthAnim(66));
      paddleSpriteWidth = paddleSprite.getWidth();
    }
    int fromAnim = widthAnim(from);
    int toAnim = widthAnim(to);
    if (which != 1) {
      paddleSprite.setAnimation(fromAnim, toAnim);
      paddleOverlay.setAnimation(overlay, toAnim == -1 ? -1 : paddleOverlay.loopAnim);
    }
    if (which != 0) {
      secondPaddleSprite.setAnimation(adjustForLayout(fromAnim), adjustForLayout(toAnim));
      secondPaddleOverlay.setAnimation(adjustForLayout(overlay), toAnim == -1 ? -1 : secondPaddleOverlay.loopAnim);
    }
  }
  /**
   * Gives the rank that picks text colour and animation set; it is 0 outside mode 4. In row 1 two
   * particular level ids give 2 and 3 and the others 1, row 5 reads a char table by the level's
   * offset from the row start, and other rows give their row number capped at 4.
   */
  public static int getLevelRank() {
    if (mode == 4) {
      int row = LevelDecoder.rowOf(playedLevel) + 1;
      int id = Resources.spriteIds[playedLevel];
      if (row == 1) {
        switch (id) {
          case 1661141415: 
            return 2;
          case 1661141420: 
            return 3;
        }
      }
      else if (row == 5) {
        return "\0\1\2\3\4\0\1\2\3\4\0\2\3\4".charAt(playedLevel - LevelDecoder.rowStart(row - 1));
      }
      return row < 5 ? row : 4;
    }
    return 0;
  }
  /**
   * Prepares a level: demo gating, rank and visual variant, every per-level timer, counter and
   * sprite pool, then the board and the paddle rows. The paddle's x and the serve ball are not set
   * here; startGame calls resetLevel right after.
   */
  private static void startLevel()
    throws IOException
  {
    // In demo builds certain mode-4 levels and runs past demoGameLimit leave to the menu;
    // exitLevel only queues the menu state, so the setup below still runs.
    if (Game.demoEnabled) {
      if (((mode == 4) && (Resources.spriteIds[selectedIndex] > 1661141415)) || (
        (Game.demoGameLimit != 0) && (Game.demoGameCount >= Game.demoGameLimit))) {
        exitLevel();
      } else {
        Game.demoGameCount += 1;
      }
    }
    playedLevel = selectedIndex;
    int rank = getLevelRank();
    int variant = 0;
    textColor = Resources.textColors[rank];
    // Kind-0 levels cycle through three variants by how many kind-0 levels precede them in their
    // row; example: a level with three kind-0 predecessors gets 3 % 3 = 0. Other kinds use variant
    // 3.
    if (mode == 4) {
      if (LevelDecoder.kindOf(selectedIndex) == 0) {
        for (int index = LevelDecoder.rowStart(LevelDecoder.rowOf(selectedIndex)); index < selectedIndex; index++) {
          if (LevelDecoder.kindOf(index) == 0) {
            variant += 1;
          }
        }
        variant = variant % 3;
      }
      else {
        variant = 3;
      }
    }
    Resources.selectAnimations(rank, variant);
    drawShadows = ((mode == 4) && (rank != 4));
    needsRedraw = true;
    Game.clearKeyFlags();
    elapsedTime = 0;
    lastWaveTime = 0;
    // The sparkle and flash timers start at a random point within the first 3 seconds.
    nextSpawnTime = Utils.randomBelow(3000);
    nextFlashTime = Utils.randomBelow(3000);
    // Cheat bit 0x1 makes the next setPaddleWidth(0) give width 28; bit 0x4 adds a barrier when
    // play begins (state 9).
    startWide = ((cheatFlags & 0x1) != 0);
    startBarrier = ((cheatFlags & 0x4) != 0);
    scoreAccum = 0;
    gotBonus = false;
    retries = 0;
    // ballCount is zeroed before buildBoard, which may add type-1 balls for type-19 cells.
    ballCount = 0;
    rowsPushed = 0;
    queuedCount = 0;
    activePortal = -1;
    paddleWidth = 0;
    paddleOverlay.reset();
    secondPaddleOverlay.reset();
    flashSprite.reset();
    scoreSprite.play(127);
    titleHeight = scoreSprite.minY;
    hudRowHeight = scoreSprite.getHeight();
    progressBar.play(113);
    progressBar.x = 0;
    progressBar.y = viewHeight;
    aimDotSprite.play(301);
    // The pools are reset before buildBoard so its cell sprites find free slots.
    for (int index = 0; index < 30; index++) {
      cellSprites[index].reset();
    }
    for (int index = 0; index < 15; index++) {
      effectSprites[index].reset();
    }
    for (int index = 0; index < 5; index++) {
      powerUpSprites[index].reset();
    }
    buildBoard();
    // The main paddle and its overlay sit 12 pixels above the bottom of the playfield.
    paddleSprite.y = (paddleOverlay.y = viewHeight - 8 - 4);
    // In the special layout the second paddle sits near the top; otherwise it sits 20 pixels above
    // the first and is drawn only while twinPaddle is set.
    if (LevelDecoder.isSpecial) {
      secondPaddleOverlay.y = 12;
      secondPaddleSprite.y = 12;
      hudSprite.play(309);
    }
    else {
      secondPaddleSprite.y = (secondPaddleOverlay.y = viewHeight - 28 - 4);
      hudSprite.reset();
    }
    DirtyRenderer.paintOverlay();
  }
  /**
   * Queues state 0, whose first frame starts Game.midlet on a new thread, and clears introDone.
   */
  private static void resetState() {
    introDone = false;
    setState(0);
  }
  /**
   * Starts a fresh run in newMode with no score, five lives (ten with cheat bit 0x2) and no
   * pending exit; paint draws nothing while Resources.level is -1.
   */
  public static void enterMode(int newMode) {
    Resources.level = -1;
    mode = newMode;
    totalScore = 0;
    lives = ((cheatFlags & 0x2) != 0 ? 10 : 5);
    pendingExit = false;
    resetState();
  }
  /**
   * Resumes mode 4 from the values last saved in Progress.
   */
  public static void enterHome() {
    mode = 4;
    loadProgress();
    resetState();
  }
  /**
   * Claims the first idle of the 30 cell sprites at the cell's pixel position. A loop of -1 gives
   * a one-shot sprite not tied to the cell (slotCells -1), so getSpriteTarget never returns it; a
   * looping sprite records its cell and marks the cell for redraw if it actually started and the
   * cell is not empty. Returns null when every slot is busy, and then nothing is shown.
   */
  private static SpriteAnimation addCellSprite(int cell, int anim, int loop) {
    for (int slot = 0; slot < 30; slot++) {
      if (!cellSprites[slot].isActive()) {
        cellSprites[slot].setAnimation(anim, loop);
        cellSprites[slot].x = (cell % 26 * 4);
        cellSprites[slot].y = (cell / 26 * 4);
        if (loop == -1) {
          slotCells[slot] = -1;
        }
        else {
          slotCells[slot] = cell;
          if ((cellSprites[slot].isActive()) && (LevelDecoder.cellFlags[cell] != -1)) {
            drawCell(cell);
          }
        }
        return cellSprites[slot];
      }
    }
    return null;
  }
  /**
   * Starts a one-shot effect in the first idle of 15 slots and stores its radius, which
   * touchCellsInRadius uses for blasts (animation 117); with every slot busy the effect, and a
   * blast's damage, is dropped.
   */
  private static void spawnEffect(int x, int y, int anim, int radius) {
    for (int slot = 0; slot < 15; slot++) {
      if (!effectSprites[slot].isActive()) {
        effectSprites[slot].x = x;
        effectSprites[slot].y = y;
        effectSprites[slot].setAnimation(anim, -1);
        effectRadius[slot] = radius;
        return;
      }
    }
  }
  /**
   * Starts a falling item of the given type below the cell in the first idle of 5 slots, with x
   * clamped to 6..98 inside the 104-pixel field; example: cell 0 gives x max(6, 4) = 6 and y 9.
   * With all slots busy the drop is lost.
   */
  private static void dropPowerUp(int cell, int type) {
    for (int slot = 0; slot < 5; slot++) {
      if (!powerUpSprites[slot].isActive()) {
        powerUpSprites[slot].x = Math.min(Math.max(6, cell % 26 * 4 + 4), 98);
        powerUpSprites[slot].y = (cell / 26 * 4 + 9);
        powerUpSprites[slot].play(271 + type);
        powerUpVx[slot] = 0;
        powerUpVy[slot] = 0;
        powerUpType[slot] = type;
        return;
      }
    }
  }
  /**
   * Stops every ball sprite; the state-9 ball loop removes inactive slots.
   */
  private static void clearBalls() {
    for (int ball = 0; ball < ballCount; ball++) {
      if (ballSprites[ball].isActive()) {
        ballSprites[ball].reset();
      }
    }
  }
  /**
   * Stops only shots (isBallActive false) and leaves real balls; used when a life is lost.
   */
  private static void clearInactiveBalls() {
    for (int ball = 0; ball < ballCount; ball++) {
      if ((ballSprites[ball].isActive()) && (!isBallActive(ball))) {
        ballSprites[ball].reset();
      }
    }
  }
  /**
   * Turns every falling item into vanish animation 319 and marks its type -1, so it can no longer
   * move or be caught while the animation plays out.
   */
  private static void clearPowerUps() {
    for (int slot = 0; slot < 5; slot++) {
      if ((powerUpSprites[slot].isActive()) && (powerUpType[slot] != -1)) {
        powerUpSprites[slot].setAnimation(319, -1);
        powerUpType[slot] = -1;
      }
    }
  }
  private static void swapSprites(SpriteAnimation[] sprites, int from, int to) {
    SpriteAnimation sprite = sprites[from];
    sprites[from] = sprites[to];
    sprites[to] = sprite;
  }
  /**
   * Copies the per-ball values from one slot to another; the sprite objects are swapped rather
   * than copied, so no SpriteAnimation is shared by two slots.
   */
  private static void moveBallSlot(int from, int to) {
    swapSprites(ballSprites, to, from);
    ballSpeeds[to] = ballSpeeds[from];
    ballVx[to] = ballVx[from];
    ballVy[to] = ballVy[from];
    ballAngle[to] = ballAngle[from];
    ballType[to] = ballType[from];
  }
  /**
   * Counts real balls, leaving out shots; state 10 bases a bonus on it.
   */
  private static int countAlive() {
    int count = 0;
    for (int ball = 0; ball < ballCount; ball++) {
      if (isBallActive(ball)) {
        count++;
      }
    }
    return count;
  }
  /**
   * Removes a ball by moving the last slot into its place, which reorders the balls; the caller
   * walks the slots from the end so the moved ball has already been handled.
   */
  private static void removeBall(int ball) {
    ballCount -= 1;
    if (ballCount > 0) {
      moveBallSlot(ballCount, ball);
    }
  }
  /**
   * Picks a ball's animation from its type and variant. Real balls use six ids per type from 179:
   * variant 0 plays the loop 179+6*type, variants 1 and 2 start two or four ids later and then
   * loop, and variant 3 plays the +4 id once with no loop. Shots (types 12, 13) use seven ids per
   * type from 251 in the same pattern. Example: type 4, variant 2 plays 207 and loops on 203.
   */
  private static void updateBallSprite(int ball, int variant) {
    int type = ballType[ball];
    int loop = 179 + type * 6;
    int anim = loop;
    if (isBallActive(ball)) {
      switch (variant) {
        case 1: 
          anim = 181 + type * 6;
          break;
        case 2: 
          anim = 183 + type * 6;
          break;
        case 3: 
          loop = -1;
          anim = 183 + type * 6;
      }
    }
    else {
      type -= 12;
      loop = 251 + type * 7;
      anim = loop;
      switch (variant) {
        case 1: 
          anim = 253 + type * 7;
          break;
        case 2: 
          anim = 255 + type * 7;
          break;
        case 3: 
          loop = -1;
          anim = 255 + type * 7;
      }
    }
    ballSprites[ball].setAnimation(anim, loop);
  }
  /**
   * Changes a ball's type and restarts its base animation.
   */
  private static void setBallType(int ball, int type) {
    ballType[ball] = type;
    updateBallSprite(ball, 0);
  }
  /**
   * Types 12 and 13 are shooter shots; all other types collide with walls and paddles and are kept
   * at playable angles.
   */
  private static boolean isBallActive(int ball) {
    return (ballType[ball] != 12) && (ballType[ball] != 13);
  }
  /**
   * Retypes every real ball, leaving shots alone, and restarts their base animation.
   */
  private static void setAllBallType(int type) {
    for (int ball = 0; ball < ballCount; ball++) {
      if (isBallActive(ball)) {
        ballType[ball] = type;
        updateBallSprite(ball, 0);
      }
    }
  }
  /**
   * Appends a ball while fewer than 20 exist; further balls are dropped. power becomes its speed,
   * where 256 is normal and 0 rests it on the paddle, and the sub-pixel accumulators start at 0.
   * In mode 4 the sprite starts at variant 1.
   */
  private static void addBall(int x, int y, int angle, int type, int power) {
    if (ballCount < 20) {
      ballSpeeds[ballCount] = power;
      ballSprites[ballCount].x = x;
      ballSprites[ballCount].y = y;
      ballVx[ballCount] = 0;
      ballVy[ballCount] = 0;
      ballAngle[ballCount] = angle;
      ballType[ballCount] = type;
      updateBallSprite(ballCount, mode == 4 ? 1 : 0);
      ballCount += 1;
    }
  }
  /**
   * Returns the launch angle for a ball leaving a paddle, in degrees where angles below 180 move
   * down the screen. The ball's x is clamped to the paddle span widened by 2 pixels and mapped
   * linearly across a range 4 pixels wider on each side to a cosine of about -972..973 on
   * TrigTables' 1024 scale; arcCos plus 180 then points up. Example with x 52 and width 24: span
   * 38..65, outer 34..69, centre gives (69-52)*1945/35-972 = -28, nearly straight up, while x 38
   * gives 750, up and to the left.
   */
  private static int computeAimAngle(int kind, int ball) {
    int ballX = ballSprites[ball].x;
    int left = paddleSprite.x - paddleWidth / 2 - 2;
    int right = paddleSprite.x + paddleWidth / 2 - 1 + 2;
    int outerLeft = left - 4;
    int outerRight = right + 4;
    int hitX = Math.min(Math.max(left, ballX), right);
    // A hit on a paddle end (kinds 7 and 8) moves the aim point outward by how far the ball has
    // sunk below the paddle top, at most to the outer limit, which gives a flatter exit.
    if ((kind == 7) || (kind == 8)) {
      int depth = ballSprites[ball].y - (paddleSprite.y - 2);
      if (kind == 8) {
        depth = ballSprites[ball].y - (secondPaddleSprite.y - 2);
      }
      if (ballX < paddleSprite.x) {
        hitX = Math.max(outerLeft, left - 1 - depth);
      }
      else {
        hitX = Math.min(outerRight, right + 1 + depth);
      }
    }
    int angle = TrigTables.arcCos((outerRight - hitX) * 1945 / (outerRight - outerLeft) - 972);
    // The special layout's second paddle (kind 6) faces down, so the angle is mirrored before the
    // +180 to point downward.
    if ((LevelDecoder.isSpecial) && (kind == 6)) {
      angle = (360 - angle) % 360;
    }
    angle = (angle + 180) % 360;
    // Shots keep the raw angle; real balls go through normalizeAngle.
    if (isBallActive(ball)) {
      angle = normalizeAngle(angle);
    }
    return angle;
  }
  /**
   * Shows a text resource in the message area for time milliseconds; Integer.MAX_VALUE means a
   * blinking prompt kept until cleared, and messageTimer -1 means nothing shown. While a timed
   * message is still running the new one is parked in messageSaved and messageDelay, and paint
   * shows it once the current timer reaches 0; only one can wait, so a later call replaces it.
   */
  private static void showMessage(int key, int time) {
    if ((messageTimer != -1) && (messageTimer != Integer.MAX_VALUE)) {
      messageSaved = key;
      messageDelay = time;
      return;
    }
    messageKey = key;
    messageTimer = time;
    TextRenderer.measureText(ResourceManager.getChars(key));
    messageElapsed = 0;
    messageDelay = -1;
  }
  /**
   * Restores a fresh serve, used at level start and after each lost life: paddle centred at x 52
   * with default width, power-up ended, speed 256, multiplier 1, barrier gone, twin paddle in
   * modes 1 and 2, and the blinking launch prompt. In mode 4 a resting ball (speed 0) in the
   * palette colour is placed on the paddle; the other modes serve from updateGame.
   */
  private static void resetLevel() {
    setPaddleX(52);
    // Zeroing first makes setPaddleWidth(0) treat the paddle as new and play its appear animation.
    paddleWidth = 0;
    endPowerUp();
    setPaddleWidth(0);
    paddleVelocity = 0;
    tickCount = 0;
    stageIndex = 0;
    // -500 lets a shooter fire at once at level start, since fireShots needs 500 ms since
    // lastShotTime.
    lastShotTime = -500;
    ballSpeed = 256;
    scoreMul = 1;
    mulCounter = 0;
    barrierLevel = 0;
    twinPaddle = ((mode == 1) || (mode == 2));
    slowUntil = 0;
    blinkUntil = 0;
    clearMessage();
    // normalizeAngle and pause both check for this prompt id and behave differently while it is
    // up.
    showMessage(1644101998, Integer.MAX_VALUE);
    if (mode == 4)
      addBall(paddleSprite.x, paddleSprite.y - 2, 0, LevelDecoder.palette == 0 ? 0 : 3 + LevelDecoder.palette - 1, 0);
  }
  // shifts the board down by one row and fills the top row
  private static void pushRows()
  {
    // Bricks starting in the bottom row (cells 650 to 675 at even columns) are about to scroll
    // off, so they leave openCells first.
    for (int cell = 0; cell < 26; cell += 2) {
      if (LevelDecoder.cellFlags[(650 + cell)] != -1) {
        openCells -= 1;
      }
    }
    // Copying runs from the last cell upward so each source row is read before it is overwritten.
    // Right halves and empty cells move as they are, while every brick is recoloured from a char
    // table indexed by its new four-row band.
    for (int cell = 675; cell >= 26; cell--) {
      switch (LevelDecoder.cellFlags[(cell - 26)]) {
        case -2: 
          LevelDecoder.cellFlags[cell] = -2;
          break;
        case -1: 
          LevelDecoder.cellFlags[cell] = -1;
          break;
        default: 
          LevelDecoder.cellFlags[cell] = ((byte)"\0\1\2\3\4\5".charAt(cell / 26 / 4 % "\0\1\2\3\4\5".length()));
      }
    }
    // The new top row alternates in runs of four pushes: empty for pushes 0 to 3, a full row of 13
    // bricks for pushes 4 to 7 and so on, each added brick raising openCells.
    if (rowsPushed / 4 % 2 == 0) {
      for (int cell = 0; cell < 26; cell++) {
        LevelDecoder.cellFlags[cell] = -1;
      }
    } else {
      for (int cell = 0; cell < 26; cell += 2) {
        LevelDecoder.cellFlags[cell] = ((byte)"\0\1\2\3\4\5".charAt(0));
        LevelDecoder.cellFlags[(cell + 1)] = -2;
        openCells += 1;
      }
    }
    rowsPushed += 1;
    DirtyRenderer.clearDirty();
  }
  /**
   * Tests the step segment from (trackX0, trackY0) to (trackX1, trackY1) against a vertical face
   * at edgeX spanning top to bottom, and when it crosses nearer than bestDist records kind and
   * returns true. dx is pulled one pixel toward the start so the ball stops just short of the
   * face, dy follows from the slope, and the distance is kept squared. Once a loss (kind 3) is
   * recorded no later face replaces it. Example: x 10 to 20 with dy 5 against a face at 15 gives
   * dx 4, dy 2, distance 20.
   */
  private static boolean checkVerticalHit(int kind, int edgeX, int top, int bottom) {
    if ((trackX1 != trackX0) && (edgeX >= minX) && (edgeX <= maxX)) {
      int dx = edgeX - trackX0;
      if (dx > 0) {
        dx--;
      }
      if (dx < 0) {
        dx++;
      }
      int dy = dx * (trackY1 - trackY0) / (trackX1 - trackX0);
      if ((trackY0 + dy >= top) && (trackY0 + dy <= bottom)) {
        int dist = dx * dx + dy * dy;
        if ((dist < bestDist) && (bestKind != 3)) {
          bestDist = dist;
          bestKind = kind;
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Same test with the axes swapped, for a horizontal face at edgeY between left and right.
   */
  private static boolean checkHorizontalHit(int kind, int edgeY, int left, int right) {
    if ((trackY1 != trackY0) && (edgeY >= minY) && (edgeY <= maxY)) {
      int dy = edgeY - trackY0;
      if (dy > 0) {
        dy--;
      }
      if (dy < 0) {
        dy++;
      }
      int dx = dy * (trackX1 - trackX0) / (trackY1 - trackY0);
      if ((trackX0 + dx >= left) && (trackX0 + dx <= right)) {
        int dist = dx * dx + dy * dy;
        if ((dist < bestDist) && (bestKind != 3)) {
          bestDist = dist;
          bestKind = kind;
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Adds a paddle's faces at height paddleY: the top (kind 5 for the main paddle, 6 otherwise)
   * across the paddle width plus 2 pixels each side, and both ends (kinds 7 and 8) 8 pixels tall.
   * Both paddles use paddleSprite.x because setPaddleX moves them together; dir flips the faces
   * for the special layout's downward-facing paddle.
   */
  private static void checkPaddleHit(int paddleY)
  {
    int dir = 1;
    if ((LevelDecoder.isSpecial) && (paddleY == secondPaddleSprite.y)) {
      dir = -1;
    }
    checkHorizontalHit(paddleY == paddleSprite.y ? 5 : 6, paddleY - dir * 2, paddleSprite.x - paddleWidth / 2 - 2, paddleSprite.x + paddleWidth / 2 - 1 + 2);
    checkVerticalHit(paddleY == paddleSprite.y ? 7 : 8, paddleSprite.x - paddleWidth / 2 - 2, paddleY - dir * 2, paddleY + dir * 6);
    checkVerticalHit(paddleY == paddleSprite.y ? 7 : 8, paddleSprite.x + paddleWidth / 2 - 1 + 2, paddleY - dir * 2, paddleY + dir * 6);
  }
  /**
   * Level points go to scoreAccum scaled by the multiplier, negative ones too; example: 20 points
   * at multiplier 3 add 60.
   */
  private static void addScore(int points) {
    scoreAccum += points * scoreMul;
    scoreDirty = true;
  }
  /**
   * Destroying goes through setCell, which also scores and updates the counts.
   */
  private static void destroyCell(int cell) {
    setCell(cell, -1);
  }
  /**
   * Marks a 10 by 6 pixel area starting at the cell for redraw, which covers a whole 8 by 4 brick.
   */
  private static void drawCell(int cell) {
    DirtyRenderer.addDirtyRect(cell % 26 * 4, cell / 26 * 4, 10, 6);
  }
  /**
   * Queues a chain cell (type 25) for updateFrame to explode after chainTimer; the 250 ms timer
   * starts only with the first cell, so later ones join the same batch. Duplicates are ignored,
   * and beyond 10 queued cells further ones stay type 25 without being queued.
   */
  private static void queueExplosion(int cell) {
    if (queuedCount == 0) {
      chainTimer = 250;
    }
    if (queuedCount < 10) {
      for (int index = 0; index < queuedCount; index++) {
        if (queuedEvents[index] == cell) {
          return;
        }
      }
      queuedEvents[queuedCount] = cell;
      queuedCount += 1;
    }
  }
  /**
   * Shows a one-shot bonus sprite near the cell, its position clamped to row 8 or lower and
   * columns 3 to 21.
   */
  private static void showCellBonus(int cell, int anim) {
    int column = cell % 26;
    addCellSprite(Math.max(8, cell / 26) * 26 + Math.max(3, Math.min(column, 21)), anim, -1);
  }
  /**
   * Replaces a cell, resolved to its brick start, with newType, where -1 means destroy. Destroying
   * scores by the old type and counts toward the multiplier; the last brick of a colour also
   * destroys every cell of type 7 plus that colour. The old brick's sprites are reset and
   * openCells follows breakable cells removed or added, while a type-25 cell is queued to explode
   * instead of being cleared.
   */
  private static void setCell(int cell, int newType) {
    int type = LevelDecoder.cellFlags[cell];
    if (type == -2) {
      cell--;
      type = LevelDecoder.cellFlags[cell];
    }
    if (newType == -1) {
      switch (type) {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
          colorCounts[type] -= 1;
          if (colorCounts[type] == 0) {
            for (int i = 0; i < 676; i++) {
              if (LevelDecoder.cellFlags[i] == 7 + type) {
                destroyCell(i);
              }
            }
          }
          if (mode == 4) {
            addScore(20);
          } else {
            // Outside mode 4 colour points come from a per-colour char table, doubled in mode 1
            // while exactly two balls exist.
            int points = "\7\7\4\4\1\1".charAt(type);
            if ((mode == 1) && (ballCount == 2)) {
              points *= 2;
            }
            addScore(points);
          }
          break;
        case 6:
          addScore(30);
          break;
        case 14:
          addScore(100);
          break;
        case 15: 
        case 16: 
        case 17: 
        case 18: 
          addScore(40);
          break;
        case 20:
          addScore(50);
      }
      // Every destroy raises mulCounter, whatever the old type.
      mulCounter += 1;
    }
    // A type-25 cell stays in place and is queued; explodeCell later turns it into type 20 and
    // destroys it.
    if (type == 25) {
      queueExplosion(cell);
    }
    else if (type != -1) {
      if (isBreakable(cell)) {
        openCells -= 1;
      }
      type = -1;
      // Both halves are cleared, and type becomes -1 so the check below counts a breakable
      // replacement.
      LevelDecoder.cellFlags[cell] = -1;
      LevelDecoder.cellFlags[(cell + 1)] = -1;
      for (int slot = 0; slot < 30; slot++) {
        if (getSpriteTarget(slot) == cell) {
          cellSprites[slot].reset();
        }
      }
    }
    // A new cell stores its type on the start cell and -2 on the right half.
    if (newType != -1) {
      LevelDecoder.cellFlags[cell] = ((byte)newType);
      LevelDecoder.cellFlags[(cell + 1)] = -2;
      if ((type == -1) && (isBreakable(cell))) {
        openCells += 1;
      }
      int anim = 136 + newType;
      if (LevelLoader.frameDurations[5][anim].length > 1) {
        addCellSprite(cell, anim, anim);
      }
    }
    drawCell(cell);
    // Without a trap the multiplier steps to 2, 3 and 4 exactly when mulCounter reaches 6, 12 and
    // 18 since the last paddle hit; each step shows a bonus sprite and a message, except that the
    // first step ever opens the hint dialog (state 7) and skips the message.
    if (!hasTrap) {
      int previousMul = scoreMul;
      switch (mulCounter) {
        case 6: 
          scoreMul = 2;
          break;
        case 12: 
          scoreMul = 3;
          break;
        case 18: 
          scoreMul = 4;
      }
      if (scoreMul > previousMul) {
        showCellBonus(cell, 303 + scoreMul - 2);
        if (!Progress.multiplierHintShown) {
          Progress.multiplierHintShown = true;
          setState(7);
          return;
        }
        showMessage(1644101964, 3000);
      }
    }
  }
  /**
   * Tells whether a cell stops a ball: empty cells and type 30 never do, a portal does unless it
   * is the open exit portal so a teleported ball can leave it, and every other type does.
   */
  private static boolean isBlocking(int cell) {
    int type = LevelDecoder.cellFlags[cell];
    if (type == -2) {
      cell--;
      type = LevelDecoder.cellFlags[cell];
    }
    switch (type) {
      case -1: 
      case 30: 
        return false;
      case 24: 
        return cell != activePortal;
    }
    return true;
  }
  /**
   * Flips every type-21 cell to 30, and every 30 back to 21, whose channel in cellValues has its
   * bit set in mask; example: a cell with value 3 flips when mask has bit 8.
   */
  private static void toggleByMask(int mask) {
    for (int cell = 0; cell < 676; cell++) {
      switch (LevelDecoder.cellFlags[cell]) {
        case 21: 
          if ((mask & 1 << LevelDecoder.cellValues[cell]) != 0) {
            setCell(cell, 30);
          }
          break;
        case 30: 
          if ((mask & 1 << LevelDecoder.cellValues[cell]) != 0)
            setCell(cell, 21);
          break;
      }
    }
  }
  /**
   * Returns the first portal whose low four value bits equal channel, or -1.
   */
  private static int findPortal(int channel) {
    for (int cell = 0; cell < 676; cell++) {
      if ((LevelDecoder.cellFlags[cell] == 24) && ((LevelDecoder.cellValues[cell] & 0xF) == channel)) {
        return cell;
      }
    }
    return -1;
  }
  /**
   * Applies a blast to one cell: type 13 drops its item and is destroyed, type 20 sets off another
   * radius-2 blast, type 22 flips its mask and then, like any breakable cell, is destroyed if
   * breakable.
   */
  private static void activateCell(int cell) {
    if (LevelDecoder.cellFlags[cell] == -2) {
      cell--;
    }
    switch (LevelDecoder.cellFlags[cell]) {
      case 13: 
        dropFromCell(cell);
        destroyCell(cell);
        return;
      case 20: 
        markCell(cell, 2);
        return;
      case 22: 
        toggleByMask(LevelDecoder.cellValues[cell]);
    }
    if (isBreakable(cell)) {
      destroyCell(cell);
    }
  }
  /**
   * Destroys the cell and starts a blast of the given radius from the brick's centre.
   */
  private static void markCell(int cell, int radius) {
    destroyCell(cell);
    spawnBlast(cell % 26 * 4 + 4, cell / 26 * 4 + 2, radius);
  }
  /**
   * Blasts use effect 117; the cells are only hit when updateFrame sees the effect leave its first
   * frame.
   */
  private static void spawnBlast(int x, int y, int radius) {
    spawnEffect(x, y, 117, radius);
  }
  /**
   * Hits every cell in a diamond of the given radius around the blast, one column wider on the
   * right so both halves of a brick are reached; centerColumn maps the brick-centre x of markCell
   * back to its column. Example: radius 2 at column 10, row 5 covers rows 3 to 7, columns 10..11
   * on rows 3 and 7 and 8..13 on row 5.
   */
  private static void touchCellsInRadius(int x, int y, int radius) {
    int centerColumn = (x - 2) / 4;
    int centerRow = y / 4;
    for (int dy = -radius; dy <= radius; dy++) {
      int span = radius - Math.abs(dy);
      for (int dx = -span; dx <= span + 1; dx++) {
        int column = centerColumn + dx;
        int row = centerRow + dy;
        if ((column >= 0) && (column < 26) && (row >= 0) && (row < 26)) {
          activateCell(row * 26 + column);
        }
      }
    }
  }
  /**
   * Explodes a cell: it becomes type 20 and is destroyed, scoring as type 20, then the six cells
   * covering the bricks above, below, left and right are checked. Coloured bricks and item bricks
   * (13, which drop their item) are destroyed; with chain set each is first marked 25 so setCell
   * queues it for the next wave. Ends with effect 119.
   */
  private static void explodeCell(int cell, boolean chain) {
    // An uncounted cell gets one added first, because type 20 is breakable and setCell will take
    // one away.
    if (!isBreakable(cell)) {
      openCells += 1;
    }
    LevelDecoder.cellFlags[cell] = 20;
    destroyCell(cell);
    // Sides 0 to 3 reach the row above and below at columns c and c+1; sides 4 and 5 reach columns
    // c-1 and c+2 on the same row.
    for (int side = 0; side < 6; side++) {
      int row = cell / 26 + (side < 4 ? (side & 0x2) - 1 : 0);
      int column = cell % 26 + (side < 4 ? side & 0x1 : side * 3 - 13);
      if ((column >= 0) && (column < 26) && (row >= 0) && (row < 26)) {
        int neighbour = row * 26 + column;
        int type = LevelDecoder.cellFlags[neighbour];
        if (type == -2) {
          neighbour--;
          type = LevelDecoder.cellFlags[neighbour];
        }
        boolean hit = (type >= 0) && (type <= 5);
        if (type == 13) {
          dropFromCell(neighbour);
          hit = true;
        }
        if (hit) {
          if (chain) {
            LevelDecoder.cellFlags[neighbour] = 25;
          }
          destroyCell(neighbour);
        }
      }
    }
    spawnEffect(cell % 26 * 4 + 4, cell / 26 * 4 + 2, 119, 2);
  }
  /**
   * Drops one item type chosen at random from the bits set in the low 16 bits of the cell value;
   * no bits, or all 16, drop nothing.
   */
  private static void dropFromCell(int cell) {
    int type = pickRandomBit(LevelDecoder.cellValues[cell] & 0xFFFF);
    if (type != -1)
      dropPowerUp(cell, type);
  }
  /**
   * A straight-up angle (270) is nudged one degree either way unless the launch prompt is up, then
   * the angle is kept at least 20 degrees from horizontal. Each pass clamps to 20..340, which
   * bounds it near 0, and turns by 180 so the next pass bounds it near 180; the two turns cancel.
   * Example: 175 is unchanged by the first clamp, turns to 355, clamps to 340 and turns back to
   * 160.
   */
  private static int normalizeAngle(int angle) {
    if ((angle == 270) && ((messageTimer == -1) || (messageKey != 1644101998))) {
      angle += Utils.randomBelow(2) * 2 - 1;
    }
    for (int pass = 0; pass < 2; pass++) {
      angle = Math.min(Math.max(20, angle), 340);
      angle = (angle + 180) % 360;
    }
    return angle;
  }
  /**
   * A deflected shot gets speed -1 instead of a new angle; moveBall then plays its one-shot
   * variant so the sprite ends and is removed.
   */
  private static void setBallAngle(int ball, int angle) {
    if (isBallActive(ball)) {
      ballAngle[ball] = normalizeAngle(angle);
    }
    else {
      ballSpeeds[ball] = -1;
    }
  }
  /**
   * Closes the open exit portal: it is set to type 24 again, its sprite replays 160 and
   * activePortal goes back to -1.
   */
  private static void closePortal() {
    if (activePortal != -1) {
      LevelDecoder.cellFlags[activePortal] = 24;
      for (int slot = 0; slot < 30; slot++) {
        if (getSpriteTarget(slot) == activePortal) {
          cellSprites[slot].play(160);
        }
      }
      activePortal = -1;
    }
  }
  /**
   * Resolves a ball's hit on a cell and returns whether it bounced. angle is the reflection
   * already computed by moveBall and is applied unless the cell sets it to -1. A type-1 ball skips
   * every cell effect except portals and just bounces. Piercing (type 2) and ghost (type 13) balls
   * can break hard cells; when the cell is gone and passThrough is not set they keep their heading
   * with bestDist 0, so they hold position for this step.
   */
  private static boolean applyCellAction(int ball, int angle, int cell) {
    if (LevelDecoder.cellFlags[cell] == -2) {
      cell--;
    }
    int type = LevelDecoder.cellFlags[cell];
    boolean passThrough = false;
    int ballType = LevelData.ballType[ball];
    boolean piercing = ballType == 2;
    boolean ghost = ballType == 13;
    if ((ballType != 1) || (type == 24)) {
      // The default hit animation is 3 + 2*type; 121 marks a hit that broke nothing and is ignored
      // by getSpriteTarget.
      int anim = 3 + type * 2;
      switch (type) {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
          // A coloured ball (types 3 to 8) only breaks bricks of its own colour, ball type 3
          // matching colour 0.
          if ((ballType >= 3) && (ballType <= 8) && (ballType - 3 != type)) {
            anim = 121;
            break;
          }
          // Outside mode 4 colours 0 and 4 raise this ball and every later paddle relaunch to
          // speed 384, 1.5 times normal, until resetLevel.
          if ((mode != 4) && ((type == 0) || (type == 4))) {
            ballSpeeds[ball] = 384;
            ballSpeed = 384;
          }
          destroyCell(cell);
          break;
        // Type 6 is destroyed for its 30 points and replaced by a colour-2 brick with 20 taken
        // back, unless a piercing or ghost ball breaks it outright.
        case 6: 
          destroyCell(cell);
          if ((!piercing) && (!ghost)) {
            setCell(cell, 2);
            addScore(-20);
            break;
          }
          anim = 7;
          passThrough = piercing;
          break;
        // A colour-link cell recolours a real ball to its colour (type 7 gives ball type 3) and
        // stays in place.
        case 7: 
        case 8: 
        case 9: 
        case 10: 
        case 11: 
        case 12: 
          if (isBallActive(ball))
            setBallType(ball, 3 + type - 7);
          break;
        case 13: 
          dropFromCell(cell);
          destroyCell(cell);
          break;
        // Type 14 breaks only for piercing or ghost balls.
        case 14: 
          if ((!piercing) && (!ghost)) {
            anim = 121;
            break;
          }
          destroyCell(cell);
          passThrough = piercing;
          break;
        // Directional bricks break only from their open side: 15 from above (kinds 9 and 10), 16
        // from below (11 and 12), 17 from the left (13) or vertically on its left half (9 and 11),
        // 18 from the right (14) or on its right half (10 and 12). Piercing and ghost balls break
        // them from any side; a piercing ball passes on only when it came from the open side and
        // bounces otherwise.
        case 15: {
          boolean fromSide = (bestKind == 9) || (bestKind == 10);
          if ((!fromSide) && (!piercing) && (!ghost)) {
            anim = 121;
            break;
          }
          destroyCell(cell);
          passThrough = (piercing) && (!fromSide);
          break;
        }
        case 16: {
          boolean fromSide = (bestKind == 11) || (bestKind == 12);
          if ((!fromSide) && (!piercing) && (!ghost)) {
            anim = 121;
            break;
          }
          destroyCell(cell);
          passThrough = (piercing) && (!fromSide);
          break;
        }
        case 17: {
          boolean fromSide = (bestKind == 13) || (bestKind == 9) || (bestKind == 11);
          if ((!fromSide) && (!piercing) && (!ghost)) {
            anim = 121;
            break;
          }
          destroyCell(cell);
          passThrough = (piercing) && (!fromSide);
          break;
        }
        case 18: {
          boolean fromSide = (bestKind == 14) || (bestKind == 10) || (bestKind == 12);
          if ((!fromSide) && (!piercing) && (!ghost)) {
            anim = 121;
            break;
          }
          destroyCell(cell);
          passThrough = (piercing) && (!fromSide);
          break;
        }
        // Type 20 explodes with a radius of 2 cells.
        case 20: 
          markCell(cell, 2);
          break;
        // A type-21 gate is solid until a switch turns it into 30.
        case 21: 
          anim = 121;
          break;
        // A switch flips the gates in its mask and breaks only when bit 0x100 is set.
        case 22: 
          if ((LevelDecoder.cellValues[cell] & 0x100) != 0) {
            destroyCell(cell);
          }
          toggleByMask(LevelDecoder.cellValues[cell]);
          break;
        // The trap pays 500 and sets the multiplier from the share of breakable cells still left
        // before it broke: 4 at 100 percent, 3 from 75, 2 from 50, unchanged below that.
        case 23: {
          int percent = remainingPercent();
          destroyCell(cell);
          addScore(500);
          if (percent == 100) {
            scoreMul = 4;
            showCellBonus(cell, 302);
          }
          else if (percent >= 50) {
            scoreMul = (percent >= 75 ? 3 : 2);
            showCellBonus(cell, 303 + scoreMul - 2);
          }
          anim = 311;
          break;
        }
        // A real ball entering a portal closes the open one, finds the portal whose channel
        // matches this one's high value bits, opens it for 5 seconds and moves the ball to its
        // centre with the same heading give or take a degree; bestDist 0 keeps it there this step.
        // Without a partner the ball just bounces.
        case 24: 
          if (isBallActive(ball)) {
            closePortal();
            int target = findPortal(LevelDecoder.cellValues[cell] >> 4);
            if (target != -1) {
              portalTimer = 5000;
              activePortal = target;
              for (int slot = 0; slot < 30; slot++) {
                if (getSpriteTarget(slot) == target) {
                  cellSprites[slot].play(307);
                }
              }
              ballSprites[ball].x = (target % 26 * 4 + 4);
              ballSprites[ball].y = (target / 26 * 4 + 2);
              angle = (359 + ballAngle[ball] + Utils.randomBelow(2) * 2) % 360;
              bestDist = 0;
            }
            break;
          }
          // Shots pass portals without bouncing or leaving a sprite.
          anim = -1;
          angle = -1;
          break;
        // Hitting a queued chain cell explodes it at once and keeps the chain going.
        case 25: 
          explodeCell(cell, true);
      }
      // Piercing and ghost balls leave no hit sprite.
      if ((!piercing) && (!ghost) && (anim != -1)) {
        addCellSprite(cell, anim, -1);
      }
    }
    // The ball bounces unless a piercing or ghost ball has just removed the cell without
    // passThrough.
    if (((!piercing) && (!ghost)) || (LevelDecoder.cellFlags[cell] != -1) || (passThrough)) {
      if (angle != -1) {
        setBallAngle(ball, angle);
        return true;
      }
      return false;
    }
    bestDist = 0;
    return true;
  }
  /**
   * Moves one ball by a frame's step, where updateFrame passes a step at which a speed-256 ball
   * crosses the playfield height in 2.4 seconds. The heading is added to sub-pixel accumulators
   * (1/256 pixel), the whole-pixel part becomes the step segment, and every wall, paddle and
   * blocking cell face it may cross is tested; the nearest hit decides the response, otherwise the
   * ball moves the whole step and keeps the fraction.
   */
  private static void moveBall(int ball, int delta) {
    int speed = delta * ballSpeeds[ball] / 256;
    // In mode 4 balls speed up by an eighth per threshold as the level empties: 10, 25, 50 and 75
    // percent cleared. Example: 60 percent cleared gives boost 3, so a step of 80 becomes 110.
    if (mode == 4) {
      int cleared = 100 - remainingPercent();
      int boost = 0;
      if (cleared >= 75) {
        boost = 4;
      } else if (cleared >= 50) {
        boost = 3;
      } else if (cleared >= 25) {
        boost = 2;
      } else if (cleared >= 10) {
        boost = 1;
      }
      speed += speed * boost / 8;
    }
    // While slowUntil lies ahead (the slow item, or the seconds after a countdown) real balls move
    // at three quarters.
    if ((elapsedTime < slowUntil) && (isBallActive(ball))) {
      speed = speed * 3 / 4;
    }
    // TrigTables values are on a 1024 scale, so shifting by 10 leaves speed units.
    ballVx[ball] += TrigTables.cos(ballAngle[ball]) * speed >> 10;
    ballVy[ball] += TrigTables.sin(ballAngle[ball]) * speed >> 10;
    int stepX = ballVx[ball] / 256;
    int stepY = ballVy[ball] / 256;
    int stepSq = stepX * stepX + stepY * stepY;
    trackX0 = ballSprites[ball].x;
    trackY0 = ballSprites[ball].y;
    trackX1 = (trackX0 + stepX);
    trackY1 = (trackY0 + stepY);
    minX = Math.min(trackX0, trackX1);
    maxX = Math.max(trackX0, trackX1);
    minY = Math.min(trackY0, trackY1);
    maxY = Math.max(trackY0, trackY1);
    bestDist = Integer.MAX_VALUE;
    bestKind = 0;
    int hitCell = -1;
    // The top face at y 1 bounces (kind 1), except in the special layout where it loses the ball
    // (kind 3); shots test only this face and cells.
    checkHorizontalHit(LevelDecoder.isSpecial ? 3 : 1, 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
    if (isBallActive(ball)) {
      // The barrier face sits 4 pixels above the bottom edge; crossing viewHeight+2 loses the
      // ball.
      if (barrierLevel > 0)
        checkHorizontalHit(2, viewHeight - 2 - 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
      checkHorizontalHit(3, viewHeight + 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
      // Side walls at x 1 and 102.
      checkVerticalHit(4, 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
      checkVerticalHit(4, 102, Integer.MIN_VALUE, Integer.MAX_VALUE);
      // Paddles are tested only when the ball heads toward them: the special layout's top paddle
      // on upward moves, the bottom and twin paddles on downward moves.
      if ((LevelDecoder.isSpecial) && (ballAngle[ball] > 180)) {
        checkPaddleHit(secondPaddleSprite.y);
      }
      if (ballAngle[ball] < 180) {
        checkPaddleHit(paddleSprite.y);
        if (twinPaddle)
          checkPaddleHit(secondPaddleSprite.y);
      }
    }
    // Only cells in the step's bounding box widened by the 2-pixel radius are tested.
    int columnMin = Math.max(0, (minX - 2) / 4);
    int columnMax = Math.min(25, (maxX + 2) / 4);
    int rowMin = Math.max(0, (minY - 2) / 4);
    int rowMax = Math.min(25, (maxY + 2) / 4);
    // Moving right tests each column's left face (column*4-2), moving left its right face
    // (column*4+5), both offset by the radius. A face is extended by 2 pixels only at the ends of
    // a vertical run of blocking cells, so stacked cells form one face without bumps.
    if (stepX != 0) {
      int kind = stepX < 0 ? 14 : 13;
      for (int column = columnMin; column <= columnMax; column++) {
        int edgeX = column * 4 - 2;
        if (kind == 14)
          edgeX += 7;
        for (int row = rowMin; row <= rowMax; row++) {
          if (isBlocking(row * 26 + column)) {
            int top = row * 4;
            if ((row == rowMin) || (!isBlocking((row - 1) * 26 + column)))
              top -= 2;
            int bottom = row * 4 + 4 - 1;
            if ((row == rowMax) || (!isBlocking((row + 1) * 26 + column)))
              bottom += 2;
            if (checkVerticalHit(kind, edgeX, top, bottom))
              hitCell = row * 26 + column;
          }
        }
      }
    }
    if (stepY != 0) {
      // Rows work the same way: kind 9 for top faces when moving down, 11 for bottom faces when
      // moving up, one more (10, 12) on a brick's right half, which the directional bricks use.
      int kind = stepY < 0 ? 11 : 9;
      for (int row = rowMin; row <= rowMax; row++) {
        int edgeY = row * 4 - 2;
        if (kind == 11)
          edgeY += 7;
        for (int column = columnMin; column <= columnMax; column++)
          if (isBlocking(row * 26 + column)) {
            int left = column * 4;
            if ((column == columnMin) || (!isBlocking(row * 26 + column - 1)))
              left -= 2;
            int right = column * 4 + 4 - 1;
            if ((column == columnMax) || (!isBlocking(row * 26 + column + 1)))
              right += 2;
            if (checkHorizontalHit(kind + (LevelDecoder.cellFlags[(row * 26 + column)] == -2 ? 1 : 0), edgeY, left, right))
              hitCell = row * 26 + column;
          }
      }
    }
    boolean bounced = false;
    if (bestKind != 0)
    {
      bounced = true;
      switch (bestKind) {
        case 1: 
          // In mode 4 the top wall can rain an item when few breakable cells remain: at most one
          // per 10 seconds, only while 1 to 5 remain, with chance dropChances[openCells-1]
          // percent. Later levels unlock more dropTypes through stepOffsets; example:
          // selectedIndex 5 passes thresholds 0, 1 and 3, so one of the first three types is
          // picked.
          if (mode == 4) {
            if ((elapsedTime >= lastWaveTime + 10000) && (isBallActive(ball)) && (openCells > 0) && (openCells <= dropChances.length))
            {
              int chanceIndex = openCells - 1;
              if (Utils.randomBelow(100) < dropChances[chanceIndex]) {
                int typeCount = 5;
                while (selectedIndex < stepOffsets[(typeCount - 1)]) {
                  typeCount--;
                }
                dropPowerUp(Utils.randomBelow(26) * 2, dropTypes[Utils.randomBelow(typeCount)]);
                lastWaveTime = elapsedTime;
              }
            }
          }
          else if ((difficulty != 0) && (paddleWidth == 24)) {
            // Outside mode 4 on difficulties 1 and 2, touching the top shrinks a width-24 paddle
            // to 20.
            setPaddleWidth(20);
          }
          // Reflecting off a horizontal face negates the angle.
          setBallAngle(ball, (360 - ballAngle[ball]) % 360);
          break;
        // The barrier takes two hits in all: the first switches the bar to its worn animation, the
        // second removes it.
        case 2: 
          barrierLevel -= 1;
          setBallAngle(ball, (360 - ballAngle[ball]) % 360);
          if (barrierLevel == 1) {
            progressBar.setAnimation(115, 109);
            break;
          }
          progressBar.setAnimation(111, -1);
          scoreSprite.play(126);
          break;
        // A lost ball only stops its sprite; the state-9 ball loop removes it and decides whether
        // a life is lost.
        case 3: 
          ballSprites[ball].reset();
          bounced = false;
          break;
        // A vertical face reflects the angle about 90 degrees.
        case 4: 
          setBallAngle(ball, (540 - ballAngle[ball]) % 360);
          break;
        // A paddle hit ends the hit-count multiplier unless a trap governs it, animates the paddle
        // that was hit, relaunches through computeAimAngle at the current ballSpeed, turns a
        // type-1 ball into a normal palette ball and a spent blast ball (10) back into a charged
        // one (9).
        case 5: 
        case 6: 
        case 7: 
        case 8: 
          if (!hasTrap) {
            scoreMul = 1;
            mulCounter = 0;
          }
          setPaddleAnims(((bestKind != 5) && (bestKind != 7) ? 1 : 0), 68, 66, -1);
          setBallAngle(ball, computeAimAngle(bestKind, ball));
          ballSpeeds[ball] = ballSpeed;
          switch (ballType[ball]) {
            case 1: 
              setBallType(ball, LevelDecoder.palette == 0 ? 0 : 3 + LevelDecoder.palette - 1);
              break;
            case 10: 
              setBallType(ball, 9);
              break;
          }
          // With the magnet (waveKind 3) or cheat bit 0x8, a ball hitting the paddle while no ball
          // rests stays on it at speed 0 and the launch prompt returns.
          if ((waveKind == 3) || ((cheatFlags & 0x8) != 0)) {
            boolean allMoving = true;
            for (int other = 0; other < ballCount; other++) {
              if (ballSpeeds[other] == 0) {
                allMoving = false;
              }
            }
            // keep one ball resting on the paddle
            if (allMoving) {
              ballSpeeds[ball] = 0;
              clearMessage();
              showMessage(1644101998, Integer.MAX_VALUE);
            }
          }
          // In mode 3 the board moves down one row after a number of paddle hits read from a char
          // table at stageIndex; the stage advances only while that number is above one.
          if (mode == 3) {
            tickCount++;
            if (tickCount == "\10\7\6\5\4\3\2\1".charAt(stageIndex)) {
              if (tickCount > 1) {
                stageIndex++;
              }
              tickCount = 0;
              pushRows();
            }
          }
          // Outside mode 4 a cleared board is rebuilt on the next paddle hit and play goes on; in
          // demo builds each rebuild counts as a game.
          if ((mode != 4) && (openCells == 0)) {
            setPaddleWidth(0);
            buildBoard();
            if ((Game.demoEnabled) && (Game.demoGameLimit != 0)) {
              Game.demoGameCount += 1;
              if (Game.demoGameCount >= Game.demoGameLimit) {
                exitLevel();
              }
            }
          }
          break;
        // Cell hits pass the reflected angle with one degree of random jitter either way.
        case 9: 
        case 10: 
        case 11: 
        case 12: 
          bounced = applyCellAction(ball, (359 - ballAngle[ball] + Utils.randomBelow(2) * 2) % 360, hitCell);
          break;
        case 13: 
        case 14: 
          bounced = applyCellAction(ball, (539 - ballAngle[ball] + Utils.randomBelow(2) * 2) % 360, hitCell);
          break;
      }
    }
    // A bounce moves the ball along its step by bestDist/stepSq of it and drops the fractional
    // motion; a bestDist of 0 leaves it in place.
    if (bounced) {
      if (stepSq > 0) {
        ballSprites[ball].x += stepX * bestDist / stepSq;
        ballSprites[ball].y += stepY * bestDist / stepSq;
      }
      ballVx[ball] = 0;
      ballVy[ball] = 0;
      // A lost ball or a resting one keeps its animation; a moving ball plays its bounce variant
      // and a stopped shot its one-shot ending.
      if ((bestKind != 3) && (ballSpeeds[ball] != 0)) {
        updateBallSprite(ball, ballSpeeds[ball] > 0 ? 2 : 3);
      }
    }
    else {
      // Without a hit the whole step is taken and the remainder stays in the accumulators;
      // example: ballVx 700 gives a step of 2 and leaves 188.
      ballSprites[ball].x += stepX;
      ballSprites[ball].y += stepY;
      ballVx[ball] -= stepX * 256;
      ballVy[ball] -= stepY * 256;
    }
  }
  /**
   * Returns a random set bit of mask, each equally likely, or -1 for 0 or 0xFFFF. It counts the
   * bits, draws a rank from 1 to that count and walks up to that set bit; example: mask 0b1010
   * with rank 2 returns 3.
   */
  private static int pickRandomBit(int mask)
  {
    if ((mask == 0) || (mask == 65535)) {
      return -1;
    }
    int bitCount = 0;
    for (int rest = mask; rest > 0; rest >>= 1) {
      bitCount += (rest & 0x1);
    }
    int remaining = Utils.randomBelow(bitCount) + 1;
    int bit = -1;
    while (remaining > 0) {
      do {
        bit++;
      } while ((mask & 1 << bit) == 0);
      remaining--;
    }
    return bit;
  }
  /**
   * Replaces any running timed item with kind for duration milliseconds, where -1 means until it
   * uses itself up. Balls resting on the paddle are launched at once unless the new kind is the
   * magnet, which keeps them there.
   */
  private static void startPowerUp(int kind, int duration) {
    endPowerUp();
    waveKind = kind;
    powerUpTimer = duration;
    powerUpUses = 0;
    for (int ball = 0; ball < ballCount; ball++) {
      if ((isBallActive(ball)) && (ballSpeeds[ball] == 0) && (waveKind != 3)) {
        setBallAngle(ball, computeAimAngle(5, ball));
        ballSpeeds[ball] = ballSpeed;
      }
    }
  }
  /**
   * Ends the running timed item: looping overlays are cleared, blast-kind balls return to the
   * palette colour, and waveKind -1 marks none running.
   */
  private static void endPowerUp() {
    if (paddleOverlay.loopAnim != -1) {
      paddleOverlay.reset();
    }
    if (secondPaddleOverlay.loopAnim != -1) {
      secondPaddleOverlay.reset();
    }
    if ((waveKind == 8) || (waveKind == 9)) {
      setAllBallType(LevelDecoder.palette == 0 ? 0 : 3 + LevelDecoder.palette - 1);
    }
    waveKind = -1;
  }
  /**
   * Starts a shooter and puts its markers at the paddle. lastSide picks the firing marker: 0
   * begins with the left one, and -1, set when the kind-2 shooter is caught again while running,
   * fires from both each time.
   */
  private static void startShooter(int kind, int anim) {
    lastSide = ((waveKind == kind) && (kind == 2) ? -1 : 0);
    startPowerUp(kind, -1);
    leftMarker.setAnimation(anim + 289 - 287, anim);
    leftMarker.y = (paddleSprite.y + 8);
    rightMarker.setAnimation(anim + 289 - 287, anim);
    rightMarker.y = (paddleSprite.y + 8);
    moveLabels(paddleSprite.x);
  }
  /**
   * Adds a barrier layer, at most two; the bar plays 109 for one layer and 113 for two.
   */
  private static void addBarrier() {
    if (barrierLevel < 2) {
      barrierLevel += 1;
      progressBar.play(barrierLevel == 1 ? 109 : 113);
      scoreSprite.play(127);
    }
  }
  /**
   * Applies a caught item: shows its message and adds 100 points (500 for type 12) before the
   * effect. Type 0 widens the paddle one step (20, 24, 28) and type 1 narrows it, doing nothing at
   * the limit; type 4 gives the twin paddle outside the special layout; type 5 adds two copies of
   * one random real ball at 225 and 315 degrees; the rest start timed effects or change lives,
   * barrier, score or bonus.
   */
  private static void applyPowerUp(int powerUp) {
    showMessage(rewardIds[powerUp], 3000);
    addScore(powerUp == 12 ? 500 : 100);
    switch (powerUp) {
      case 0: 
        switch (paddleWidth) { case 20:
          setPaddleWidth(24);
          return;
        case 24:
          setPaddleWidth(28);
          break;
        }
        return;
      case 1: 
        switch (paddleWidth) { case 24:
          setPaddleWidth(20);
          return;
        case 28:
          setPaddleWidth(24);
          break;
        }
        return;
      case 2:
        startShooter(2, 287);
        return;
      case 3:
        startPowerUp(3, -1);
        // The magnet overlay goes on the second paddle whenever a twin or special paddle exists.
        if ((!twinPaddle) && (!LevelDecoder.isSpecial)) {
          paddleOverlay.play(300);
          return;
        }
        secondPaddleOverlay.play(300);
        return;
      case 4:
        if (!LevelDecoder.isSpecial) {
          twinPaddle = true;
          setPaddleAnims(1, 122, 66, -1);
          return;
        }
        break;
      case 5:
        if (ballCount > 0) {
          // The search for a real ball starts at a random slot and wraps round once; with only
          // shots in play nothing is copied.
          int start = Utils.randomBelow(ballCount);
          int source = start;
          while (!isBallActive(source)) {
            source = (source + 1) % ballCount;
            if (source == start) {
              source = -1;
              break;
            }
          }
          if (source != -1) {
            for (int copy = 0; copy < 2; copy++) {
              addBall(ballSprites[source].x, ballSprites[source].y, 225 + copy * 90, ballType[source], ballSpeeds[source]);
            }
          }
          return;
        }
        break;
      case 6:
        // Slow lasts 30 seconds of play time.
        slowUntil = elapsedTime + 30000;
        return;
      case 7:
        // Every real ball becomes piercing.
        setAllBallType(2);
        return;
      // Type 8 charges the balls for blasts (ball type 9) until five presses; type 9 gives ball
      // type 11 and steering for 20 seconds.
      case 8:
        startPowerUp(8, -1);
        setAllBallType(9);
        return;
      case 9:
        startPowerUp(9, 20000);
        setAllBallType(11);
        paddleOverlay.play(299);
        return;
      case 10:
        addBarrier();
        return;
      case 11:
        lives += 1;
        livesDirty = true;
        return;
      case 12:
        gotBonus = true;
        return;
      case 13:
        // The paddles blink for 20 seconds; see paintWorld.
        blinkUntil = elapsedTime + 20000;
        return;
      case 14:
        startShooter(14, 293);
        return;
      case 15:
        addScore(500);
        break;
    }
  }
  /**
   * Moves a falling item by one frame and tests for a catch. The target is the second paddle while
   * twinPaddle is set and the item is still above it. Close to the paddle the item is pulled
   * toward it, except types 1 and 13, otherwise it falls straight. A catch plays the collect
   * animation and either opens the first-catch hint (state 6, which applies it afterwards) or
   * applies it at once; items past the bottom are dropped.
   */
  private static void movePowerUp(int slot, int fall) {
    SpriteAnimation paddle = paddleSprite;
    if ((twinPaddle) && (powerUpSprites[slot].y < secondPaddleSprite.y + 4 + 5)) {
      paddle = secondPaddleSprite;
    }
    int x = powerUpSprites[slot].x;
    int y = powerUpSprites[slot].y;
    int dx = paddle.x - x;
    int dy = paddle.y - y;
    // This distance is the squared distance over 24, so the pull applies within about 24 pixels
    // and grows closer in; example: 12 pixels straight below the paddle gives 144/24 = 6, adding
    // fall*12/6 to the vertical speed.
    int distance = (dx * dx + dy * dy) / 24;
    if ((powerUpType[slot] != 13) && (powerUpType[slot] != 1) && (distance > 0) && (distance <= 24)) {
      powerUpVx[slot] += fall * dx / distance;
      powerUpVy[slot] += fall * dy / distance;
    }
    else {
      powerUpVy[slot] += fall;
    }
    int stepX = powerUpVx[slot] / 256;
    int stepY = powerUpVy[slot] / 256;
    int newX = x + stepX;
    int newY = y + stepY;
    powerUpSprites[slot].x = newX;
    powerUpSprites[slot].y = newY;
    powerUpVx[slot] -= stepX * 256;
    powerUpVy[slot] -= stepY * 256;
    // The catch box spans the paddle width plus 5 pixels each side and from 5 above the paddle to
    // 9 below it; the lower bound uses the item's old y (newY - stepY) so a fast item cannot skip
    // through.
    if ((newX >= paddle.x - paddleWidth / 2 - 5) && (newX < paddle.x + paddleWidth / 2 + 5) && (newY >= paddle.y - 5) && (newY - stepY < paddle.y + 4 + 5)) {
      powerUpSprites[slot].setAnimation(315 + powerUpType[slot] * 2, -1);
      caughtPowerUp = powerUpType[slot];
      powerUpType[slot] = -1;
      // When Progress.claimStarBit returns true and the type has a hint text (messageIds not 0),
      // the hint dialog opens and state 6 applies the item.
      if ((Progress.claimStarBit(caughtPowerUp)) && (messageIds[caughtPowerUp] != 0)) {
        setState(6);
        return;
      }
      applyPowerUp(caughtPowerUp);
      return;
    }
    if (newY >= viewHeight + 5) {
      powerUpSprites[slot].reset();
    }
  }
  /**
   * Fires at most once per 500 ms, straight up (270) at speed 384, from the markers chosen by
   * lastSide; with type 12 the sides alternate unless lastSide is -1.
   */
  private static void fireShots(int type, int anim) {
    if (elapsedTime - lastShotTime >= 500) {
      if (lastSide != 1) {
        addBall(leftMarker.x, leftMarker.y, 270, type, 384);
        leftMarker.setAnimation(anim + 291 - 287, anim);
      }
      if (lastSide != 0) {
        addBall(rightMarker.x, rightMarker.y, 270, type, 384);
        rightMarker.setAnimation(anim + 291 - 287, anim);
      }
      if ((lastSide != -1) && (type == 12)) {
        lastSide = (1 - lastSide);
      }
      lastShotTime = elapsedTime;
    }
  }
  /**
   * True while any real ball other than type 1 is in play; type-1 balls alone do not keep a level
   * going.
   */
  private static boolean hasLivingBall() {
    for (int ball = 0; ball < ballCount; ball++) {
      if ((isBallActive(ball)) && (ballType[ball] != 1)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Mode 4 reports difficulty 3.
   */
  public static int getDifficulty() {
    return mode == 4 ? 3 : difficulty;
  }
  private static void clearMessage() {
    messageTimer = -1;
    messageDirty = true;
  }
  /**
   * Moves both paddles and both overlays to the same x, clamped so the paddle sprite stays within
   * x 0..103; example: sprite width 24 clamps x to 12..91.
   */
  private static void setPaddleX(int x) {
    SpriteAnimation first = paddleSprite;
    SpriteAnimation second = secondPaddleSprite;
    SpriteAnimation firstOverlay = paddleOverlay;
    SpriteAnimation secondOverlay = secondPaddleOverlay;
    int clamped = Math.max(paddleSpriteWidth / 2, Math.min(x, 103 - paddleSpriteWidth / 2));
    secondOverlay.x = clamped;
    firstOverlay.x = clamped;
    second.x = clamped;
    first.x = clamped;
  }
  /**
   * Runs the play-state work of a frame: clock and demo limits, the mode-4 end check, serving,
   * paddle movement, the running timed item and the mode-4 sparkle and flash timers.
   */
  private static void updateGame(int delta) {
    if (MenuController.flagged) {
      MenuController.flagged = false;
    }
    // The blinking prompt needs a redraw each time the clock crosses a 500 ms boundary.
    if ((messageTimer == Integer.MAX_VALUE) && (elapsedTime / 500 != (elapsedTime + delta) / 500)) {
      messageDirty = true;
    }
    elapsedTime += delta;
    if ((Game.demoEnabled) && (Game.demoTimeLimit != 0)) {
      Game.demoTimeCounter += delta;
      if (Game.demoTimeCounter > Game.demoTimeLimit) {
        exitLevel();
      }
    }
    // A mode-4 level ends when no breakable cells remain, but not while an item of type 11, 12 or
    // 15 is still falling and can be caught.
    boolean pendingDrop = false;
    for (int slot = 0; slot < 5; slot++) {
      if (powerUpSprites[slot].isActive()) {
        switch (powerUpType[slot]) {
          case 11: 
          case 12: 
          case 15: 
            pendingDrop = true;
        }
      }
    }
    if ((mode == 4) && (openCells == 0) && (!pendingDrop)) {
      setState(10);
      return;
    }
    // Outside mode 4 the fire key (0x10) serves just below the last brick row, angled downward (64
    // to the right, 116 to the left) from an x chosen so the ball heads toward the paddle.
    // Example: paddle at 80 with secondPaddleSprite 40 pixels below the start gives x 60, drifting
    // right about 1 pixel per 2 down.
    if ((!hasLivingBall()) && (mode != 4) && ((Game.keyFlags & 0x10) != 0)) {
      boolean fromRight = paddleSprite.x > 52;
      int paddleX = paddleSprite.x;
      int startY = (LevelDecoder.lastRow() + 1) * 4 + 2;
      int startX;
      if (fromRight) {
        startX = Math.max(2, paddleX - (secondPaddleSprite.y - startY) / 2);
      } else {
        startX = Math.min(101, paddleX + (secondPaddleSprite.y - startY) / 2);
      }
      addBall(startX, startY, fromRight ? 64 : 116, 0, ballSpeed);
      ballLaunched = true;
      // Mode 1 serves a second ball offset by the distance between the two paddles.
      if (mode == 1) {
        addBall(startX, startY + (paddleSprite.y - secondPaddleSprite.y), fromRight ? 64 : 116, 0, ballSpeed);
      }
      clearMessage();
    }
    // Paddle input uses at most 100 ms per frame.
    movePaddle(Math.min(100, delta));
    if (waveKind != -1)
    {
      switch (waveKind) {
        case 2: 
          fireShots(12, 287);
          break;
        // On the fire key every charged ball (type 9) sets off a radius-3 blast and is spent (type
        // 10) until its next paddle hit; the fifth press ends the item.
        case 8: 
          if ((Game.keyFlags & 0x10) != 0) {
            for (int ball = 0; ball < ballCount; ball++) {
              if (ballType[ball] == 9) {
                spawnBlast(ballSprites[ball].x, ballSprites[ball].y, 3);
                setBallType(ball, 10);
              }
            }
            if (++powerUpUses == 5) {
              endPowerUp();
            }
          }
          break;
        // Steering: the overlay changes for the last 4 seconds, and while the fire key flag is set
        // every ball is turned toward the paddle when that direction points downward.
        case 9: 
          if ((powerUpTimer <= 4000) && (paddleOverlay.curAnim != 310)) {
            paddleOverlay.play(310);
          }
          if ((Game.keyFlags & 0x10) != 0) {
            for (int ball = 0; ball < ballCount; ball++) {
              int dx = paddleSprite.x - ballSprites[ball].x;
              int dy = paddleSprite.y - (ballSprites[ball].y + 2);
              int distance = TrigTables.sqrt(dx * dx + dy * dy);
              if (distance > 0) {
                // dx*1024/distance is the cosine of the direction to the paddle on TrigTables'
                // scale.
                int angle = TrigTables.arcCos(dx * 1024 / distance);
                if ((angle > 0) && (angle < 180)) {
                  setBallAngle(ball, angle);
                }
              }
            }
          }
          break;
        // Kind 14 fires one shot on the key and then ends.
        case 14: 
          if ((Game.keyFlags & 0x10) != 0) {
            fireShots(13, 293);
            endPowerUp();
          }
          break;
      }
      // A timer of -1 never expires; others count down to 0 and end the item.
      if (powerUpTimer >= 0) {
        powerUpTimer = Math.max(0, powerUpTimer - delta);
        if (powerUpTimer == 0) {
          endPowerUp();
        }
      }
    }
    // Every 2 to 3 seconds in mode 4 up to three different breakable bricks sparkle. Three
    // distinct ranks below openCells are drawn and kept sorted; a duplicate is bumped by one and
    // rechecked from the first pick. The grid is then scanned in two-cell steps counting breakable
    // bricks, and the brick whose count equals the next rank gets one-shot sprite 347, its frame
    // time shifted by one first-frame duration per earlier pick so the sparkles are staggered.
    if ((mode == 4) && (elapsedTime >= nextSpawnTime) && (openCells > 0)) {
      nextSpawnTime = (elapsedTime + Utils.randomRange(2000, 3000));
      int count = Math.min(3, openCells);
      for (int pick = 0; pick < count; pick++) {
        pickIndexes[pick] = Utils.randomBelow(openCells);
        for (int other = 0; other < pick; other++) {
          if (pickIndexes[pick] == pickIndexes[other]) {
            pickIndexes[pick] = ((pickIndexes[pick] + 1) % openCells);
            other = -1;
          }
        }
        for (int sorted = pick; (sorted > 0) && (pickIndexes[sorted] < pickIndexes[(sorted - 1)]); sorted--)
        {
          int swap = pickIndexes[sorted];
          pickIndexes[sorted] = pickIndexes[(sorted - 1)];
          pickIndexes[(sorted - 1)] = swap;
        }
      }
      int picked = 0;
      int seen = 0;
      for (int cell = -2; ; ) {
        cell += 2;
        if (isBreakable(cell)) {
          if (seen == pickIndexes[picked]) {
            int target = cell;
            if (LevelDecoder.cellFlags[cell] == -2) {
              target--;
            }
            SpriteAnimation sparkle = addCellSprite(target, 347, -1);
            if ((sparkle != null) && (sparkle.isActive()))
              sparkle.frameTime -= picked * sparkle.frameDurations[0];
            picked++;
          }
          seen++;
          if (picked >= count)
            break;
        }
      }
    }
    // Every 2 to 3 seconds in mode 4 the flash sprite plays one of two animations; updateFrame
    // clears its loop once reached so it plays once.
    if ((mode == 4) && (elapsedTime >= nextFlashTime)) {
      int variant = Utils.randomBelow(2);
      nextFlashTime = elapsedTime + Utils.randomRange(2000, 3000);
      flashSprite.setAnimation(132 + variant * 2, 133 + variant * 2);
    }
  }
  /**
   * Explodes every queued chain cell at once without chaining further, used when a life is lost;
   * the queue is copied and emptied first so the loop works on a stable list.
   */
  private static void flushExplosions() {
    int count = queuedCount;
    System.arraycopy(queuedEvents, 0, scratchEvents, 0, count);
    queuedCount = 0;
    for (int index = 0; index < count; index++)
      explodeCell(scratchEvents[index], false);
  }
  /**
   * State changes are deferred: updateFrame applies nextState at the start of its next call.
   */
  private static void setState(int newState) {
    nextState = newState;
  }
  /**
   * Runs a state's one-time entry work and sets stateChanged so its first frame gets a delta of 0;
   * most cases set a timer or open a DialogScreen, and updateFrame's switch runs the state each
   * frame after that.
   */
  private static void handleState(int newState) {
    stateChanged = true;
    state = newState;
    switch (newState) {
      case 1: 
        // The reveal runs 40 ms per 4-pixel row, so it starts at ten times the playfield height.
        animProgress = viewHeight * 40 / 4;
        return;
      case 2: 
        animProgress = progressBar.getHeight() * 40 / 4;
        return;
      // Shows the first-catch hint for the caught item; state 6 then applies it.
      case 6: 
        DialogScreen.show(null, ResourceManager.getChars(messageIds[caughtPowerUp]), 1);
        return;
      // A 3-second countdown; paint shows one of three texts by the remaining second.
      case 8: 
        clearMessage();
        animProgress = 3000;
        return;
      // Entering play adds the starting barrier from cheat bit 0x4, once.
      case 9: 
        messageDirty = true;
        if (startBarrier) {
          addBarrier();
          startBarrier = false;
        }
        break;
      // Game-over dialog with the final score; option 0 restarts the mode. A mode-4 run is saved
      // as not resumable, and the sound depends on whether the level's row index is 2 or more.
      case 16: 
        StringUtil.reset();
        StringUtil.appendResource(1644101944);
        StringUtil.appendString("");
        StringUtil.appendInt(totalScore);
        StringUtil.appendChar('\n');
        StringUtil.appendChar('\n');
        StringUtil.appendResource(1644101942);
        DialogScreen.show(ResourceManager.getChars(1644101947), StringUtil.buffer, 2);
        DialogScreen.optionIndex = 0;
        if (mode == 4) {
          saveProgress(false);
        }
        Resources.queueSound((mode == 4) && (LevelDecoder.rowOf(selectedIndex) >= 2) ? 721814013 : 721814012);
        return;
      // Level cleared: works out the bonuses, adds the level score to totalScore, grants a life
      // per 25 000 points crossed, records star and first-clear titles, picks the next level and
      // saves with resume allowed.
      case 10: {
        int row = LevelDecoder.rowOf(selectedIndex);
        int kind = LevelDecoder.kindOf(selectedIndex);
        messageId = (kind == 1 ? 1644101963 : 1644101948);
        clearMessage();
        titleId = -1;
        clearBalls();
        clearPowerUps();
        endPowerUp();
        Progress.updateMaxLevel(selectedIndex);
        timeBonus = 0;
        // 500 points when no breakable cell is left; a mode-4 level can also end by losing the
        // last ball on a kind-1 level.
        if (openCells == 0) {
          timeBonus = 500;
        }
        // 100 points per real ball beyond the first; example: three balls give 200.
        clearBonus = (100 * Math.max(0, countAlive() - 1));
        perfectBonus = 0;
        // 1000 points when no life was lost on the level, except on kind-1 levels.
        if ((retries == 0) && (kind != 1)) {
          perfectBonus = 1000;
        }
        int previousScore = totalScore;
        totalBonus = (timeBonus + clearBonus + perfectBonus);
        totalScore += scoreAccum + totalBonus;
        newMilestone = false;
        // Example: 24 800 before and 25 300 after cross one multiple of 25 000, so one life is
        // added.
        if (previousScore / 25000 < totalScore / 25000) {
          newMilestone = true;
          lives++;
        }
        if ((gotBonus) && (Progress.collectStar(selectedIndex))) {
          titleId = 1644101956;
        }
        // The first-clear title takes precedence over the star title.
        if (!Progress.firstClearShown) {
          Progress.firstClearShown = true;
          titleId = 1644101955;
        }
        // The next level is the following index, or the start of the next row when that one is not
        // open; row 5 or a locked row ends the run after the summary.
        selectedIndex += 1;
        if (!Progress.isLevelOpen(selectedIndex)) {
          selectedIndex = LevelDecoder.rowStart(row + 1);
        }
        int nextRow = LevelDecoder.rowOf(selectedIndex);
        if ((nextRow == 5) || (!Progress.isWorldUnlocked(nextRow)))
          pendingExit = true;
        // Both paddles play an end animation with no loop, 130 when this or the next level is of
        // kind 2 or above and 128 otherwise.
        setPaddleAnims(-1, kind < 2 && LevelDecoder.kindOf(selectedIndex) < 2 ? 128 : 130, -1, -1);
        saveProgress(true);
        return;
      }
      case 12: 
        DialogScreen.show(null, ResourceManager.getChars(titleId), 1);
        return;
      // Summary dialog: only non-zero bonuses are listed, then the level score with bonuses and
      // the total, plus lines when the bonus item was caught or a life was earned.
      case 11: 
        StringUtil.reset();
        if (clearBonus != 0) {
          StringUtil.appendResource(1644102016);
          StringUtil.appendString("");
          StringUtil.appendInt(clearBonus);
          StringUtil.appendChar('\n');
        }
        if (perfectBonus != 0) {
          StringUtil.appendResource(1644102017);
          StringUtil.appendString("");
          StringUtil.appendInt(perfectBonus);
          StringUtil.appendChar('\n');
        }
        if (timeBonus != 0) {
          StringUtil.appendResource(1644102015);
          StringUtil.appendString("");
          StringUtil.appendInt(timeBonus);
          StringUtil.appendChar('\n');
        }
        if (totalBonus > 0) {
          StringUtil.appendChar('\n');
        }
        StringUtil.appendResource(1644101943);
        StringUtil.appendString("");
        StringUtil.appendInt(scoreAccum + totalBonus);
        StringUtil.appendChar('\n');
        StringUtil.appendResource(1644101944);
        StringUtil.appendString("");
        StringUtil.appendInt(totalScore);
        if (gotBonus) {
          StringUtil.appendChar('\n');
          StringUtil.appendResource(1644101945);
        }
        if (newMilestone) {
          StringUtil.appendChar('\n');
          StringUtil.appendResource(1644101946);
        }
        DialogScreen.show(ResourceManager.getChars(messageId), StringUtil.buffer, 1);
        Resources.queueSound(721814014);
        return;
      // Final screen reached from state 11 when the next level is not past rowStart(4); the run is
      // saved as not resumable.
      case 18: 
        StringUtil.reset();
        StringUtil.appendResource(1644101958);
        StringUtil.appendChar('\n');
        StringUtil.appendChar('\n');
        StringUtil.appendResource(1644101944);
        StringUtil.appendString("");
        StringUtil.appendInt(totalScore);
        DialogScreen.show(ResourceManager.getChars(1644101957), StringUtil.buffer, 1);
        saveProgress(false);
        return;
      // Final screen for a next level past rowStart(4); also saved as not resumable.
      case 17: 
        StringUtil.reset();
        StringUtil.appendResource(1644101960);
        StringUtil.appendChar('\n');
        StringUtil.appendChar('\n');
        StringUtil.appendResource(1644101944);
        StringUtil.appendString("");
        StringUtil.appendInt(totalScore);
        DialogScreen.show(ResourceManager.getChars(1644101959), StringUtil.buffer, 1);
        saveProgress(false);
        return;
      // Hint shown the first time a multiplier step is reached.
      case 7: 
        DialogScreen.show(null, ResourceManager.getChars(1644101991), 1);
        return;
      case 14: 
      case 15: 
        return;
      // Life lost: pending chain cells go off at once, shots are cleared, a life is taken and a
      // retry counted, the item ends and falling items vanish. The paddle plays one-shot animation
      // 78 and state 13 waits for it to finish. Vibration is used when enabled; otherwise the
      // sound plays.
      case 13: 
        flushExplosions();
        clearInactiveBalls();
        lives -= 1;
        retries += 1;
        endPowerUp();
        clearPowerUps();
        ballLaunched = false;
        livesDirty = true;
        setPaddleAnims(-1, 78, -1, -1);
        if ((Settings.vibrationEnabled) && (!Game.settingsDisabled)) {
          Settings.vibrate(1000);
          return;
        }
        Resources.queueSound(721814011);
        return;
      // Outside mode 4 a fresh serve must be launched again before losing the ball counts
      // (ballLaunched).
      case 3: 
        if (introDone)
          needsRedraw = true;
        if (mode != 4) {
          ballLaunched = false;
          return;
        }
        break;
      // Level title dialog: in mode 4 the row and the level's number within its kind, or fixed
      // texts for two level ids; elsewhere the mode and difficulty names.
      case 4: 
        StringUtil.reset();
        StringUtil.appendChar('\013');
        if (mode == 4) {
          switch (Resources.spriteIds[playedLevel]) {
            case 1661141415: 
              StringUtil.appendResource(1644101961);
              break;
            case 1661141420: 
              StringUtil.appendResource(1644101962);
              break;
            default: 
              int kind = LevelDecoder.kindOf(playedLevel);
              int row = LevelDecoder.rowOf(playedLevel);
              StringUtil.appendResource(1644101925);
              StringUtil.appendChar(' ');
              StringUtil.appendInt(row + 1);
              StringUtil.appendChar('\n');
              StringUtil.appendChar('\013');
              switch (kind) {
                case 0: 
                  StringUtil.appendResource(1644101926);
                  StringUtil.appendChar(' ');
                  StringUtil.appendInt(LevelDecoder.countEmptyBefore(playedLevel) + 1);
                  break;
                case 1: 
                  StringUtil.appendResource(1644101927);
                  break;
                case 2: 
                case 3: 
                case 4: 
                  StringUtil.appendResource(1644101929);
                  StringUtil.appendChar(' ');
                  StringUtil.appendInt(kind - 2 + 1);
              }
              break;
          }
        }
        else {
          switch (mode) {
            case 3: 
              StringUtil.appendResource(1644101922);
              break;
            case 2: 
              StringUtil.appendResource(1644101921);
              break;
            case 1: 
              StringUtil.appendResource(1644101920);
              break;
            case 0: 
              StringUtil.appendResource(1644101919);
          }
          StringUtil.appendChar('\n');
          StringUtil.appendChar('\013');
          switch (difficulty) {
            case 2: 
              StringUtil.appendResource(1644101918);
              break;
            case 1: 
              StringUtil.appendResource(1644101917);
              break;
            case 0: 
              StringUtil.appendResource(1644101916);
          }
        }
        DialogScreen.show(ResourceManager.getChars(1644101954), StringUtil.buffer, 1);
        Resources.queueSound(721814015);
        return;
    }
  }
  /**
   * True once the paddle body, the main overlay and every ball have reached their loop animations;
   * states 3, 5 and 10 wait on this so one-shot animations finish first.
   */
  private static boolean allCellsSettled() {
    if ((paddleSprite.curAnim != paddleSprite.loopAnim) || (paddleOverlay.curAnim != paddleOverlay.loopAnim)) {
      return false;
    }
    for (int ball = 0; ball < ballCount; ball++) {
      if (ballSprites[ball].curAnim != ballSprites[ball].loopAnim) {
        return false;
      }
    }
    return true;
  }
  /**
   * Ends the reveal: the bar returns to the bottom and state 3 is queued.
   */
  private static void showTransition() {
    progressBar.reset();
    progressBar.y = viewHeight;
    scoreSprite.play(126);
    setState(3);
    introDone = true;
  }
  /**
   * Accelerates the paddle while exactly one direction bit (64 or 32, from keys or commands) is
   * set and it is not at that edge, up to 208 px/s, reaching full speed in tickRate milliseconds;
   * reversing first zeroes the speed. With no input it coasts to 0 within slowRate milliseconds.
   * Example: a 50 ms frame from rest with bit 32 gives 50*208/325 = 32 px/s and a 1-pixel move.
   */
  private static void movePaddle(int delta) {
    if ((((Game.commandFlags | Game.keyFlags) & 0x60) == 64) && (paddleSprite.x > paddleSpriteWidth / 2)) {
      if (paddleVelocity > 0) {
        paddleVelocity = 0;
      }
      paddleVelocity = Math.max(-208, paddleVelocity - delta * 208 / tickRate);
    } else if ((((Game.commandFlags | Game.keyFlags) & 0x60) == 32) && (paddleSprite.x < 103 - paddleSpriteWidth / 2)) {
      if (paddleVelocity < 0) {
        paddleVelocity = 0;
      }
      paddleVelocity = Math.min(paddleVelocity + delta * 208 / tickRate, 208);
    }
    else if (paddleVelocity > 0) {
      paddleVelocity = Math.max(0, paddleVelocity - delta * 208 / slowRate);
    } else {
      paddleVelocity = Math.min(0, paddleVelocity + delta * 208 / slowRate);
    }
    setPaddleX(paddleSprite.x + paddleVelocity * delta / 1000);
  }
  /**
   * Per-frame entry with delta in milliseconds: applies a queued state, handles leaving to the
   * menu, counts down the portal and message timers, runs the current state, advances sprites, and
   * in play moves items, fires chain cells and moves the balls.
   */
  public static void updateFrame(int delta) throws IOException
  {
    if (nextState != -1) {
      handleState(nextState);
      nextState = -1;
      // When the new state opened a dialog the frame stops so the dialog runs.
      if (DialogScreen.active) {
        return;
      }
    }
    boolean changed = stateChanged;
    if (changed) {
      delta = 0;
      stateChanged = false;
    }
    // The menu or restart keys leave to menu 3, except during the reveal (states 1 and 2), where
    // they only skip it.
    if ((state != 0) && (((Game.keyFlags & 0x2200000) != 0) || (restartFlag))) {
      if (((state != 1) && (state != 2)) || (restartFlag)) {
        MenuController.pushMenu(3);
        Game.setPendingState(Game.STATE_MENU);
        restartFlag = false;
        return;
      }
      showTransition();
      return;
    }
    if (activePortal != -1) {
      portalTimer = Math.max(0, portalTimer - delta);
      if (portalTimer == 0) {
        closePortal();
      }
    }
    // Message timers run only once play has begun (states above 8).
    if ((state > 8) && (messageTimer != -1)) {
      if ((messageTimer > 0) && (messageTimer != Integer.MAX_VALUE)) {
        messageTimer = Math.max(0, messageTimer - delta);
        // A saved message is left for paint to show once the timer is 0.
        if ((messageTimer == 0) && (messageDelay == -1))
          clearMessage();
      }
      messageElapsed += delta;
    }
    switch (state) {
      case 0: 
        if (changed) {
          new Thread(Game.midlet).start();
        }
        Utils.sleep(300L);
        break;
      case 1: {
        // The revealed row counts before and after this frame bound the rows marked for redraw;
        // the bar follows the reveal line up to its own height, which moves on to state 2.
        int rowsBefore = Math.max(0, Math.min(26, animProgress / 40));
        animProgress -= delta;
        int rowsAfter = Math.max(0, Math.min(26, animProgress / 40));
        if (rowsBefore > rowsAfter) {
          DirtyRenderer.addDirtyRect(0, rowsAfter * 4, 104, (rowsBefore - rowsAfter) * 4);
        }
        drawHud();
        progressBar.y = Math.max(progressBar.getHeight(), animProgress * 4 / 40);
        if ((Game.keyFlags & 0x10) != 0) {
          showTransition();
        } else if (progressBar.y == progressBar.getHeight())
          setState(2);
        break;
      }
      case 2: {
        // The reveal now runs downward; the bar bounces off the line viewHeight-titleHeight and
        // the intro ends at viewHeight-2*titleHeight or on the fire key.
        int rowsBefore = Math.min(26, (animProgress - progressBar.getHeight()) / 40);
        animProgress += delta;
        int rowsAfter = Math.min(26, (animProgress - progressBar.getHeight()) / 40);
        if (rowsAfter > rowsBefore) {
          DirtyRenderer.addDirtyRect(0, rowsBefore * 4, 104, (rowsAfter - rowsBefore) * 4);
        }
        int barY = animProgress * 4 / 40;
        drawHud();
        progressBar.y = barY;
        if (progressBar.y > viewHeight - titleHeight) {
          progressBar.reset();
          // The bounce mirrors the overshoot; example: a limit of 100 and y 104 give 96.
          progressBar.y = ((viewHeight - titleHeight) * 2 - progressBar.y);
        }
        if ((barY < viewHeight - titleHeight * 2) && ((Game.keyFlags & 0x10) == 0)) {
          break;
        }
        showTransition();
        break;
      }
      // A lost last ball, after a serve outside mode 4, queues state 13 before this frame's update
      // runs.
      case 9: 
        if ((!hasLivingBall()) && ((ballLaunched) || (mode == 4))) {
          setState(13);
        }
        updateGame(delta);
        break;
      case 8: 
        // A redraw is needed each time the countdown crosses a whole second; when it ends balls
        // run slowed for at least 3 seconds.
        if (animProgress / 1000 != (animProgress - delta) / 1000) {
          messageDirty = true;
        }
        animProgress -= delta;
        if (animProgress <= 0) {
          setState(9);
          slowUntil = Math.max(slowUntil, elapsedTime + 3000);
        }
        break;
      case 6: 
        applyPowerUp(caughtPowerUp);
        setState(8);
        break;
      case 7: 
        setState(8);
        break;
      // Once the paddle's one-shot animation has ended, 0 lives finish the run with the level
      // score added, otherwise a new serve is set up.
      case 13: 
        if (!paddleSprite.isActive()) {
          if (lives == 0) {
            totalScore += scoreAccum;
            if (Game.demoEnabled) {
              exitLevel();
            }
            setState(16);
            break;
          }
          resetLevel();
          setState(5);
        }
        break;
      case 16: 
        if (DialogScreen.optionIndex == 0) {
          enterMode(mode);
          break;
        }
        Game.setPendingState(Game.STATE_MENU);
        break;
      case 4: 
        setState(9);
        break;
      case 3: 
      case 5: 
        if (allCellsSettled())
          setState(state == 3 ? 4 : 9);
        break;
      case 10: 
        if (allCellsSettled())
          setState(11);
        break;
      case 11: 
        // A run that ends here shows state 17 when the next level is past rowStart(4) and state 18
        // otherwise.
        if (pendingExit) {
          setState(selectedIndex > LevelDecoder.rowStart(4) ? 17 : 18);
          break;
        }
        setState(titleId == -1 ? 0 : 12);
        break;
      case 12: 
        setState(0);
        break;
      case 17: 
      case 18: 
        Game.setPendingState(Game.STATE_MENU);
        break;
    }
    progressBar.advance(delta);
    scoreSprite.advance(delta);
    hudSprite.advance(delta);
    flashSprite.advance(delta);
    // Clearing the loop once reached makes the flash play once.
    if (flashSprite.curAnim == flashSprite.loopAnim) {
      flashSprite.loopAnim = -1;
    }
    if (state >= 3) {
      paddleSprite.advance(delta);
      secondPaddleSprite.advance(delta);
      paddleOverlay.advance(delta);
      secondPaddleOverlay.advance(delta);
      leftMarker.advance(delta);
      rightMarker.advance(delta);
    }
    // During the countdown one-shot ball animations are frozen and only looping ones advance.
    for (int ball = 0; ball < ballCount; ball++)
      if ((state != 8) || (ballSprites[ball].loopAnim != -1))
        ballSprites[ball].advance(delta);
    if (state > 4) {
      for (int slot = 0; slot < 30; slot++) {
        cellSprites[slot].advance(delta);
      }
      for (int slot = 0; slot < 5; slot++) {
        powerUpSprites[slot].advance(delta);
      }
      for (int slot = 0; slot < 15; slot++) {
        if (effectSprites[slot].isActive()) {
          int anim = effectSprites[slot].curAnim;
          // Animation and frame are sampled before advancing, so the test below fires in the one
          // frame a blast leaves frame 0.
          int frame = effectSprites[slot].frameIndex;
          effectSprites[slot].advance(delta);
          // a blast touches the cells once it leaves its first frame
          if ((state == 9) && (anim == 117) && (frame == 0) && ((!effectSprites[slot].isActive()) || (effectSprites[slot].frameIndex > 0))) {
            touchCellsInRadius(effectSprites[slot].x, effectSprites[slot].y, effectRadius[slot]);
          }
        }
      }
    }
    if (state == 9) {
      // Items fall the playfield height in 4 seconds; example: viewHeight 160 and a 40 ms frame
      // give 409 sub-pixel units, about 1.6 pixels.
      int fall = viewHeight * delta * 256 / 4000;
      for (int slot = 0; slot < 5; slot++) {
        if ((powerUpSprites[slot].isActive()) && (powerUpType[slot] != -1)) {
          movePowerUp(slot, fall);
        }
      }
      // Queued chain cells go off together after 250 ms and may queue the next ring.
      if (queuedCount > 0) {
        chainTimer -= delta;
        if (chainTimer <= 0) {
          int count = queuedCount;
          System.arraycopy(queuedEvents, 0, scratchEvents, 0, count);
          queuedCount = 0;
          for (int index = 0; index < count; index++) {
            explodeCell(scratchEvents[index], true);
          }
        }
      }
      // A speed-256 ball crosses the playfield height in 2.4 seconds; example: viewHeight 160 and
      // 40 ms give 682.
      int step = viewHeight * 256 * delta / 2400;
      // Walking backwards keeps removeBall's swap safe: the moved ball was handled already.
      for (int ball = ballCount - 1; ball >= 0; ball--) {
        if (!ballSprites[ball].isActive()) {
          removeBall(ball);
          // Losing the last real ball removes the barrier; in mode 4 it ends the level on a kind-1
          // level or an empty board, otherwise a life is lost.
          if (!hasLivingBall()) {
            if (barrierLevel > 0) {
              barrierLevel = 0;
              progressBar.setAnimation(111, -1);
              scoreSprite.play(126);
            }
            if ((mode == 4) && ((LevelDecoder.kindOf(selectedIndex) == 1) || (openCells == 0)))
            {
              setState(10);
              break;
            }
            setState(13);
            break;
          }
        }
        else if (state == 9) {
          // A resting ball rides on the paddle within its width and launches on the fire key;
          // under the magnet the fifth launch ends the item.
          if ((isBallActive(ball)) && (ballSpeeds[ball] == 0)) {
            ballSprites[ball].x = Math.max(paddleSprite.x - paddleWidth / 2, Math.min(ballSprites[ball].x, paddleSprite.x + paddleWidth / 2 - 1));
            if ((Game.keyFlags & 0x10) != 0) {
              setBallAngle(ball, computeAimAngle(5, ball));
              ballSpeeds[ball] = ballSpeed;
              clearMessage();
              if ((waveKind == 3) && (++powerUpUses == 5))
                endPowerUp();
            }
          }
          else if (ballSpeeds[ball] > 0) {
            moveBall(ball, step);
          }
        }
      }
      if ((waveKind != 2) && (waveKind != 14)) {
        return;
      }
      // Shooter markers follow the paddle, using its x taken back by this frame's paddle motion.
      moveLabels(paddleSprite.x - paddleVelocity * Math.min(100, delta) / 1000);
    }
  }
  /**
   * Kind 14 has a single marker at the paddle's centre; kind 2 has two, 2 pixels inside the paddle
   * ends.
   */
  private static void moveLabels(int x) {
    if (waveKind == 14) {
      leftMarker.x = x;
      return;
    }
    leftMarker.x = (x - paddleWidth / 2 + 2);
    rightMarker.x = (x + paddleWidth / 2 - 2);
  }
  /**
   * Paints balls, cell sprites, bar, items, effects and paddles into the playfield; paint calls it
   * twice, with background true and then false, around DirtyRenderer.paintCells. During the reveal
   * cell sprites in unrevealed rows are replaced by frame 306.
   */
  private static void paintWorld(Graphics graphics, boolean background) {
    if (state > 4) {
      for (int ball = 0; ball < ballCount; ball++) {
        // Aim dots are drawn only in the second pass, for resting balls, and only with showHints,
        // the magnet or cheat bit 0x8.
        if ((ballSpeeds[ball] != 0) || ((!showHints) && (waveKind != 3) && ((cheatFlags & 0x8) == 0)) || (background))
          continue;
        // Five dots sit at fifths of the screen diagonal along the aim line, shifted outward by
        // phase over each 500 ms so they crawl; example: dot 2 with phase 250 sits at 1250/2500,
        // half the diagonal.
        int length = TrigTables.sqrt(Game.screenWidth * Game.screenWidth + Game.screenHeight * Game.screenHeight);
        int angle = computeAimAngle(5, ball);
        int startX = ballSprites[ball].x;
        int startY = ballSprites[ball].y;
        int cos = TrigTables.cos(angle);
        int sin = TrigTables.sin(angle);
        int phase = elapsedTime % 500 + 1;
        for (int dot = 0; dot < 5; dot++) {
          aimDotSprite.x = (startX + ((cos * length * (dot * 500 + phase) / 2500) >> 10));
          aimDotSprite.y = (startY + ((sin * length * (dot * 500 + phase) / 2500) >> 10));
          aimDotSprite.paint(graphics, false, true);
        }
      }
    }
    if (state == 1) {
      for (int slot = 0; slot < 30; slot++) {
        if ((cellSprites[slot].isActive()) && (cellSprites[slot].y / 4 >= animProgress / 40)) {
          SpriteAnimation.drawFrame(graphics, 306, cellSprites[slot].x, cellSprites[slot].y, 0);
        }
      }
    } else if (state == 2) {
      for (int slot = 0; slot < 30; slot++) {
        if (cellSprites[slot].isActive()) {
          if (cellSprites[slot].y / 4 < animProgress / 40) {
            cellSprites[slot].paint(graphics, background, !background);
          } else
            SpriteAnimation.drawFrame(graphics, 306, cellSprites[slot].x, cellSprites[slot].y, 0);
        }
      }
    } else {
      for (int slot = 0; slot < 30; slot++) {
        cellSprites[slot].paint(graphics, background, !background);
      }
    }
    progressBar.paint(graphics, background, true);
    for (int slot = 0; slot < 5; slot++) {
      powerUpSprites[slot].paint(graphics, background, !background);
    }
    for (int slot = 0; slot < 15; slot++) {
      effectSprites[slot].paint(graphics, background, !background);
    }
    if (state >= 3) {
      // While blinking, the paddles show for 200 ms out of every 2 seconds.
      if ((elapsedTime >= blinkUntil) || ((blinkUntil - elapsedTime) % 2000 < 200)) {
        paddleOverlay.paint(graphics, background, !background);
        paddleSprite.paint(graphics, background, !background);
        if ((waveKind == 2) || (waveKind == 14)) {
          leftMarker.paint(graphics, background, !background);
        }
        if (waveKind == 2) {
          rightMarker.paint(graphics, background, !background);
        }
        if ((twinPaddle) || (LevelDecoder.isSpecial)) {
          secondPaddleOverlay.paint(graphics, background, !background);
          secondPaddleSprite.paint(graphics, background, !background);
        }
      }
      for (int ball = 0; ball < ballCount; ball++) {
        // During the countdown looping ball sprites blink every 500 ms.
        if ((state != 8) || (animProgress / 500 % 2 != 0) || (ballSprites[ball].loopAnim == -1)) {
          ballSprites[ball].paint(graphics, background, !background);
        }
      }
    }
    if ((Resources.level == 3) || (Resources.level == 4)) {
      flashSprite.x = -offsetX;
      flashSprite.y = -18;
      flashSprite.paint(DirtyRenderer.bufferGraphics, background, !background);
    }
  }
  /**
   * Marks the bar and the strips beside it for redraw, and records a strip that the next paint
   * restores from the background.
   */
  private static void drawHud() {
    int barY = progressBar.y;
    DirtyRenderer.addDirtyRect(4, barY + progressBar.minY, 100, progressBar.getHeight());
    int sideY = barY + titleHeight;
    DirtyRenderer.addDirtyRect(0, sideY, 4, hudRowHeight);
    DirtyRenderer.addDirtyRect(100, sideY, 4, hudRowHeight);
    hudTop = (sideY + 18);
    hudHeight = hudRowHeight;
  }
  /**
   * Paints a frame. A full redraw clears the dirty list and draws the whole background, otherwise
   * only the strip recorded last frame is restored. The playfield is drawn translated by (offsetX,
   * 18) and clipped to 104 by viewHeight, followed by the score sprite, the sliding soft-key
   * labels and the text row with level or score, lives and message.
   */
  public static void paint(Graphics graphics) {
    if (Resources.level == -1) {
      return;
    }
    boolean full = needsRedraw;
    // hudHeight is consumed here and reset, so each recorded strip is restored once.
    int stripHeight = full ? 0 : hudHeight;
    needsRedraw = false;
    scoreDirty = false;
    livesDirty = false;
    messageDirty = false;
    hudHeight = 0;
    if (full) {
      DirtyRenderer.clearDirty();
      ScreenFill.fillScreen(graphics, 0);
      SpriteAnimation.drawFrame(graphics, 0, 0, 0, 0);
      SpriteAnimation.drawFrame(graphics, 1, 0, 0, 0);
    } else if (stripHeight > 0) {
      graphics.setClip(0, hudTop, Game.screenWidth, stripHeight);
      SpriteAnimation.drawFrame(graphics, 1, 0, 0, 0);
      graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }
    if ((flashSprite.isActive()) && ((Resources.level == 1) || (Resources.level == 2))) {
      flashSprite.x = 0;
      flashSprite.y = 0;
      flashSprite.paint(graphics, false, false);
    }
    DirtyRenderer.markDirtyCells();
    graphics.translate(offsetX, 18);
    graphics.setClip(0, 0, 104, viewHeight);
    DirtyRenderer.paintDirty(graphics);
    paintWorld(graphics, true);
    DirtyRenderer.paintCells(graphics);
    paintWorld(graphics, false);
    if (hudSprite.isActive()) {
      SpriteAnimation.drawFrame(graphics, hudSprite.curAnim, 0, 0, hudSprite.frameIndex);
    }
    graphics.translate(-offsetX, -18);
    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    scoreSprite.x = 0;
    scoreSprite.y = (18 + progressBar.y);
    scoreSprite.paint(graphics, false, false);
    if (state >= 4) {
      int time = elapsedTime;
      if (DialogScreen.active) {
        time = 0;
      }
      // The soft-key labels show for the first 2 seconds of play, sliding down during the second
      // one; example: label height 12 at 1500 ms gives a slide of 6.
      if ((Game.gameState == 2) && (time < 2000)) {
        int labelHeight = Resources.softKeyImage.height + 1 + 1;
        int slide = labelHeight * Math.max(0, time - 1000) / 1000;
        Game.drawSoftKeyLabels(graphics, Resources.softKeyImage, slide);
        DirtyRenderer.addDirtyRect(0, Game.screenHeight - 18 - labelHeight + slide, 104, labelHeight - slide);
        hudTop = (Game.screenHeight - labelHeight);
        hudHeight = labelHeight;
      }
    }
    graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    graphics.setColor(borderColors[Resources.level]);
    graphics.fillRect(0, textY, Game.screenWidth, TextRenderer.getHeight());
    // Mode 4 shows the level as row and index at the left; other modes show the level score there.
    if (mode == 4) {
      int kind = LevelDecoder.kindOf(playedLevel);
      StringUtil.reset();
      StringUtil.appendInt(LevelDecoder.rowOf(playedLevel) + 1);
      StringUtil.appendChar('.');
      switch (kind) {
        case 0: 
          StringUtil.appendInt(LevelDecoder.countEmptyBefore(playedLevel) + 1);
          break;
        case 1: 
          StringUtil.appendResource(1644101928);
          if (Resources.spriteIds[playedLevel] == 1661141420)
            StringUtil.appendInt(2);
          break;
        case 2: 
        case 3: 
        case 4: 
          StringUtil.appendResource(1644101930);
          StringUtil.appendInt(kind - 2 + 1);
      }
      int width = Resources.maxDigitWidth * 4;
      graphics.setColor(borderColors[Resources.level]);
      graphics.fillRect(14 - width / 2, textY, width, TextRenderer.getHeight());
      TextRenderer.drawText(graphics, textColor, StringUtil.buffer, 14, textY, 17);
    }
    if (mode != 4) {
      int width = Resources.maxDigitWidth * 6;
      graphics.setColor(borderColors[Resources.level]);
      graphics.fillRect(14 - width / 2, textY, width, TextRenderer.getHeight());
      TextRenderer.drawText(graphics, textColor, StringUtil.intToChars(scoreAccum), 14, textY, 17);
    }
    int width = Resources.maxDigitWidth * 2;
    int livesX = Game.screenWidth - 1 - 14;
    graphics.setColor(borderColors[Resources.level]);
    graphics.fillRect(livesX - width / 2, textY, width, TextRenderer.getHeight());
    // The lives figure leaves out the life in play.
    TextRenderer.drawText(graphics, textColor, StringUtil.intToChars(Math.max(0, lives - 1)), livesX, textY, 17);
    int messageX = Game.screenWidth / 2 - 33;
    graphics.setColor(borderColors[Resources.level]);
    graphics.fillRect(messageX, textY, 66, TextRenderer.getHeight());
    if ((state > 8) && (messageTimer != -1)) {
      // The prompt shows only in odd half-seconds; timed messages stay on.
      if ((messageTimer != Integer.MAX_VALUE) || (elapsedTime / 500 % 2 != 0)) {
        TextRenderer.drawText(graphics, textColor, ResourceManager.getChars(messageKey), Game.screenWidth / 2, textY, 17);
      }
      // An expired message is cleared here and a parked one shown next.
      if (messageTimer == 0) {
        clearMessage();
        if (messageDelay != -1) {
          showMessage(messageSaved, messageDelay);
          return;
        }
      }
    }
    else {
      // The countdown shows one text above 2 seconds, another above 1 second and a third for the
      // last second.
      if (state == 8) {
        int countdownText = 1644101951;
        if (animProgress <= 1000) {
          countdownText = 1644101953;
        } else if (animProgress <= 2000) {
          countdownText = 1644101952;
        }
        TextRenderer.drawText(graphics, textColor, ResourceManager.getChars(countdownText), Game.screenWidth / 2, textY, 17);
        return;
      }
      // With no message up, mode 4 shows the level score in the message area.
      if (mode == 4) {
        TextRenderer.drawText(graphics, textColor, StringUtil.intToChars(scoreAccum), Game.screenWidth / 2, textY, 17);
      }
    }
  }
  /**
   * Returns the cell a cell sprite is tied to, or -1 for idle, one-shot and no-break (121)
   * sprites; setCell, closePortal and portal entry use it to find a cell's sprites.
   */
  public static int getSpriteTarget(int slot) {
    SpriteAnimation sprite = cellSprites[slot];
    if ((sprite.isActive()) && (sprite.curAnim != 121)) {
      return slotCells[slot];
    }
    return -1;
  }
  /**
   * Percent of breakable cells still standing, rounded down, 0 for a board with none; example: 30
   * of 120 gives 25.
   */
  private static int remainingPercent() {
    if (totalCells == 0) {
      return 0;
    }
    return openCells * 100 / totalCells;
  }
  /**
   * Pausing during play or a countdown restarts the 3-second countdown, except while the launch
   * prompt is up.
   */
  public static void pause() {
    MenuController.flagged = true;
    if (((state == 9) || (state == 8)) && (
      (messageTimer == -1) || (messageKey != 1644101998))) {
      setState(8);
    }
  }
  /**
   * Centres the 104-pixel playfield, leaves 18 pixels above it for the text row, sizes the
   * off-screen buffer, and derives textY from the font baseline.
   */
  public static void layoutScreen() {
    offsetX = ((Game.screenWidth - 104) / 2);
    viewHeight = (Game.screenHeight - 18);
    DirtyRenderer.createBuffer(104, viewHeight);
    textY = 5 - TextRenderer.getBaseline() / 2;
  }
  /**
   * Leaves to the menu through menu 45; only the state change is queued.
   */
  private static void exitLevel() {
    MenuController.pushMenu(45);
    Game.setPendingState(Game.STATE_MENU);
  }
  /**
   * resetLevel needs the board, pools and paddle rows that startLevel sets up, so the order
   * matters. Mode 4 begins with the reveal (state 1); the other modes skip to state 3.
   */
  public static void startGame() throws IOException {
    startLevel();
    resetLevel();
    if (mode == 4) {
      setState(1);
      return;
    }
    showTransition();
  }
  public static final int[] cheatCodes = new int[] { 1379, 3971, 7913, 9137 };
  /**
   * RGB fill colours for the text row, indexed by Resources.level.
   */
  public static final int[] borderColors = new int[] { 0x202850, 0x1C4020, 0x503818, 0x302040, 0x501818 };
  /**
   * Percent chance of the top-wall item rain, indexed by openCells-1.
   */
  public static final int[] dropChances = new int[] { 50, 40, 30, 20, 10 };
  /**
   * Lowest selectedIndex at which each further dropTypes entry may be picked.
   */
  public static final int[] stepOffsets = new int[] { 0, 1, 3, 17, 24 };
  /**
   * Item types the rain can drop.
   */
  public static final int[] dropTypes = new int[] { 5, 0, 10, 3, 2 };
  /**
   * Message shown on each catch, per item type.
   */
  public static final int[] rewardIds = new int[] {
    1644101999, 1644102000, 1644102001, 1644102002, 
    1644102003, 1644102004, 1644102005, 1644102006, 
    1644102007, 1644102008, 1644102009, 1644102010, 
    1644102011, 1644102012, 1644102013, 1644102014 };
  /**
   * Hint dialog per item type on its first catch; 0 means none.
   */
  public static final int[] messageIds = {
    1644101971, 1644101972, 1644101973, 1644101974, 
    1644101975, 1644101976, 1644101977, 1644101978, 
    1644101979, 1644101980, 1644101981, 1644101982, 
    1644101983, 1644101984, 1644101985, 0 };
  /**
   * Milliseconds for the paddle to reach full speed; slowRate is the time to stop.
   */
  public static int tickRate = 325;
  public static int slowRate = 25;
  public static Object textColor;
  public static int elapsedTime;
  public static int lastWaveTime;
  public static int nextSpawnTime;
  public static int nextFlashTime;
  /**
   * Reveal timer in states 1 and 2 (40 per row) and countdown milliseconds in state 8.
   */
  public static int animProgress;
  public static int difficulty;
  /**
   * 4 plays levels one by one with progress saved to Progress; 1 serves two balls, 1 and 2 start
   * with the twin paddle, 3 pushes rows down.
   */
  public static int mode;
  public static int selectedIndex;
  public static int playedLevel;
  public static int lives;
  public static boolean pendingExit;
  public static int retries;
  public static boolean gotBonus;
  public static int scoreAccum;
  public static int timeBonus;
  public static int totalBonus;
  public static int totalScore;
  public static boolean newMilestone;
  public static int state;
  /**
   * -1 when no state change is queued.
   */
  public static int nextState = -1;
  public static boolean drawShadows;
  public static boolean stateChanged;
  public static int clearBonus;
  public static int perfectBonus;
  public static int titleId;
  public static int messageId;
  public static int cheatFlags;
  public static int tickCount;
  public static int stageIndex;
  public static int rowsPushed;
  public static int paddleWidth;
  public static int paddleSpriteWidth;
  public static boolean twinPaddle;
  public static boolean startWide;
  public static boolean startBarrier;
  public static int slowUntil;
  public static int blinkUntil;
  public static int portalTimer;
  /**
   * -1 when nothing shows, Integer.MAX_VALUE for the blinking prompt, otherwise milliseconds left.
   */
  public static int messageTimer;
  /**
   * -1 when no message is parked behind the current one.
   */
  public static int messageDelay;
  public static int messageElapsed;
  public static int powerUpTimer;
  public static int chainTimer;
  public static int lastSide;
  /**
   * Barrier layers, 0 to 2.
   */
  public static int barrierLevel;
  /**
   * Exit portal open for a teleported ball to leave, or -1.
   */
  public static int activePortal;
  public static int lastShotTime;
  public static int messageKey;
  public static int messageSaved;
  /**
   * Paddle speed in pixels per second, negative to the left.
   */
  public static int paddleVelocity;
  public static int offsetX;
  public static int viewHeight;
  public static boolean introDone;
  public static boolean needsRedraw;
  public static boolean scoreDirty;
  public static boolean messageDirty;
  public static boolean livesDirty;
  public static int hudTop;
  public static int hudHeight;
  public static int titleHeight;
  public static int hudRowHeight;
  public static int[] colorCounts = new int[6];
  public static int ballSpeed;
  /**
   * Slots 0 to ballCount-1 of the 20-entry ball arrays are in use.
   */
  public static int ballCount;
  /**
   * Sub-pixel motion still owed to each ball, in 1/256 pixel.
   */
  public static int[] ballVx = new int[20];
  public static int[] ballVy = new int[20];
  /**
   * Ball headings in degrees, below 180 moving down.
   */
  public static int[] ballAngle = new int[20];
  public static int[] ballType = new int[20];
  /**
   * 256 is normal speed, 0 rests on the paddle, -1 marks a stopped shot.
   */
  public static int[] ballSpeeds = new int[20];
  public static int[] powerUpVx = new int[5];
  public static int[] powerUpVy = new int[5];
  public static int[] powerUpType = new int[5]; 
  /**
   * The running timed item, or -1.
   */
  public static int waveKind;
  public static int powerUpUses;
  public static int caughtPowerUp;
  public static int[] queuedEvents = new int[10];
  public static int[] scratchEvents = new int[10];
  public static int queuedCount;
  /**
   * Step segment and its bounding box for the current moveBall call.
   */
  public static int trackX0;
  public static int trackY0;
  public static int trackX1;
  public static int trackY1;
  public static int minX;
  public static int maxX;
  public static int minY;
  public static int maxY;
  /**
   * Squared distance to the nearest face found so far; bestKind is that face's kind, 0 for none.
   */
  public static int bestDist;
  public static int bestKind;
  public static boolean hasTrap;
  public static int scoreMul;
  public static int mulCounter;
  /**
   * totalCells is the breakable count at build time; openCells the breakable cells left, which
   * pushRows can raise.
   */
  public static int totalCells;
  public static int openCells;
  public static int[] pickIndexes = new int[3];
  /**
   * Cell each cell sprite belongs to, -1 for one-shot sprites.
   */
  public static int[] slotCells = new int[30];
  public static int[] effectRadius = new int[15]; 
  public static SpriteAnimation hudSprite = new SpriteAnimation();
  public static SpriteAnimation paddleSprite = new SpriteAnimation();
  public static SpriteAnimation secondPaddleSprite = new SpriteAnimation();
  public static SpriteAnimation paddleOverlay = new SpriteAnimation();
  public static SpriteAnimation secondPaddleOverlay = new SpriteAnimation();
  public static SpriteAnimation[] ballSprites = new SpriteAnimation[20];
  public static SpriteAnimation[] cellSprites = new SpriteAnimation[30];
  public static SpriteAnimation[] effectSprites = new SpriteAnimation[15];
  public static SpriteAnimation[] powerUpSprites = new SpriteAnimation[5];
  public static SpriteAnimation leftMarker = new SpriteAnimation();
  public static SpriteAnimation rightMarker = new SpriteAnimation();
  public static SpriteAnimation progressBar = new SpriteAnimation();
  public static SpriteAnimation aimDotSprite = new SpriteAnimation();
  public static SpriteAnimation scoreSprite = new SpriteAnimation();
  public static SpriteAnimation flashSprite = new SpriteAnimation();
  public static boolean showHints = false;
  public static int textY;
  public static boolean ballLaunched = false;
  public static boolean restartFlag;
  /**
   * Fills the ball, cell, effect and item sprite pools.
   */
  static
  {
    for (int i = 0; i < 20; i++) ballSprites[i] = new SpriteAnimation();
    for (int i = 0; i < 30; i++) cellSprites[i] = new SpriteAnimation();
    for (int i = 0; i < 15; i++) effectSprites[i] = new SpriteAnimation();
    for (int i = 0; i < 5; i++) powerUpSprites[i] = new SpriteAnimation();
    restartFlag = false;
  }
}
