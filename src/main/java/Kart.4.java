/**
 * Runs one fighter of a two-fighter match as a per-tick state machine keyed on the integer action,
 * and nearly every branch also writes the paired opponent's action, anim or position so grabs,
 * strikes, tie-ups, tugs, holds and specials stay in step on both sides. Positions, health and
 * distances are fixed-point values with 1024 per unit, turned into tile units by shifting ten
 * bits. Many fields are static, so timers and flags such as turnTimer, getUpTimer, holdCount,
 * tugBalance and the rope flags form one joint state for the pair. Branches for state 1 read keys
 * through Core, while branches for state 2 steer the aiState fields; Core also supplies sounds,
 * random rolls, the special-move data and the prompt and struggle meters.
 */
final class Kart
  extends GameObject
{
  /**
   * Eight entries that use only the codes 0 to 3, each of them exactly twice.
   */
  public static final int[] DIRECTION_ORDER = { 1, 0, 2, 0, 3, 2, 1, 3 };
  /**
   * Ten rows of three weights, and every row sums to 100: 80/20/0, 60/20/20 or 20/40/40.
   */
  public static final int[][] weightTable = { { 80, 20, 0 }, { 80, 20, 0 }, { 80, 20, 0 }, { 60, 20, 20 }, { 20, 40, 40 }, { 20, 40, 40 }, { 20, 40, 40 }, { 80, 20, 0 }, { 60, 20, 20 }, { 20, 40, 40 } };
  /**
   * Ten values from 50 to 80 that rise by 5 over the first seven entries; same length as
   * weightTable and accelSteps.
   */
  public static final int[] difficultyThresholds = { 50, 55, 60, 65, 70, 75, 80, 50, 65, 80 };
  /**
   * Ten values of 20, 40 or 60, matching difficultyThresholds in count.
   */
  public static final int[] accelSteps = { 20, 20, 40, 40, 60, 60, 60, 20, 40, 60 };
  public static final int[] frameTable;
  public static final int[][] tuningTable;
  /**
   * Read in action 20 as holdTimeTable[healthTier(health)][tuningTable[1][22] - 1], so
   * tuningTable[1][22] must be at least 1 and each row must be long enough for its largest value.
   */
  public static final int[][] holdTimeTable;
  /**
   * Checked on the opponent in action 36: an inactive opponent always leaves the AI with aiChoice
   * 4.
   */
  public boolean active;
  public static int rosterIndex;
  public static int zone;
  public static int charSlot;
  /**
   * -1 means no combo slot; any other value lets the finishing hit of anims 44 and 48 set a random
   * taunt flag for a state 1 fighter.
   */
  public int comboSlot = -1;
  /**
   * Static flag set true when action 93 ends and when action 84 ends with special bit 0x400.
   */
  public static boolean moveDone;
  /**
   * Static, so shared by both fighters; special landing bit 0x80 sets it and bits 0x40 or 0x10000
   * clear it, and action 14 then starts get-up anim 73 when true and 72 when false.
   */
  public static boolean landFaceDown;
  /**
   * Start time in milliseconds for action 97, which ends 200 ms after it.
   */
  public static long stunStart;
  public long animTimer = 0L;
  /**
   * Static row index into grappleAnims picked by pickGrapple; a timed-out tie-up sets it to -1, so
   * it must be picked again before actions 117 or 118 index with it.
   */
  public static int grappleType;
  public static int grappleVariant;
  /**
   * Static loop counter shared by both sides of a hold: action 118 takes one off per loop and
   * action 117 moves on to 119 once it is zero.
   */
  public static int holdCount;
  public static int holdAnimA;
  public static int holdAnimB;
  /**
   * Per row: column 0 is this fighter's grab anim, column 1 the opponent's, and columns 2 and 3
   * the looping hold anims of this fighter and of the opponent.
   */
  public static int[][] grappleAnims;
  /**
   * Millisecond start of the running tie-up; -1 means none, and the next tie-up tick restarts the
   * clock.
   */
  public static long turnTimer;
  public static long lastActionTime;
  /**
   * Ticks left during which keys are cleared after a tug ends from behind; set to 10.
   */
  public static int lockDelay;
  /**
   * -1 means no pending input; the negative codes -3 and -5 become 1 and 2 after 500 ms of tie-up.
   */
  public static int grappleInput;
  public static int specialIndex;
  /**
   * Bit set copied from special data offset 6; actions 84, 85 and 96 test bits 2, 0x10, 0x20,
   * 0x40, 0x80, 0x200, 0x400, 0x800, 0x1000, 0x2000 and 0x10000.
   */
  public static int specialFlags;
  /**
   * Static, shared by both fighters; each press in action 14 takes 7 off it, and once it is below
   * zero the get-up anim starts.
   */
  public static int getUpTimer;
  /**
   * Static flags that stay true while either tied-up fighter meets the matching facing and
   * quadrant test; while set, both fighters are shifted 4096 per tick.
   */
  public static boolean ropePushA;
  public static boolean ropePushB;
  /**
   * Per-tick x, y, z step added in action 105 and subtracted in action 106.
   */
  public static int[] dashStep;
  /**
   * Static signed balance of the tug in action 2: above tugLight or tugHeavy leans one way, below
   * their negatives the other, and below -tugLimit ends the tug.
   */
  public static int tugBalance;
  public static int tugLimit;
  public static int tugLight;
  public static int tugHeavy;
  /**
   * Reset to 0 when a grab turns into a tug, counted up on tie-ups unless the opponent is in 97,
   * 89 or 120.
   */
  public static int grappleCount;
  public static int roundState;
  public static long matchClock;
  public static int stageIndex;
  public static boolean demoMode;
  public int aiState;
  public int aiChoice;
  public int[][] history;
  public int difficulty;
  /**
   * Three-element vector with two uses: a saved position that applyTarget restores after a tie-up,
   * and a per-frame step in actions 10, 87 and 88.
   */
  public int[] targetPos;
  public boolean idle;
  public boolean chasing;
  /**
   * Set to 10 + 2 * Core.level after a strike and to 100 before the straight run of action 61.
   */
  public int moveTimer;
  public int frameCount;
  public int cooldown;
  public boolean countering;
  public boolean ready = false;
  /**
   * Absolute millisecond deadline for action 120; 0 means none, and action 20 treats a non-zero
   * value as a hold that already ran.
   */
  public long holdUntil;
  /**
   * Static; knockdowns set it to 3 and a special sets it from recoveryFor of the attacker's anim.
   */
  public static int rageCooldown;
  public boolean downed;
  /**
   * Row into damageTable: the attacker's row for damage dealt, the opponent's row when this
   * fighter damages itself.
   */
  public int profileIndex;
  /**
   * Drives the switch in updateAction; usually changed through setState2, but actions 81 and 100
   * assign it directly so the current anim keeps playing.
   */
  public int action = 0;
  public int counterStep = 0;
  public int[] velocity;
  /**
   * The paired fighter; most branches write its action, anim or position, so it must be set before
   * updateAction runs.
   */
  public Kart opponent;
  /**
   * Index 4 counts hits landed with swing anims 11 to 13.
   */
  public int[] cooldowns;
  /**
   * Static, one value for the pair; compared with 40960 for strikes, 92160 for climbing and 102400
   * for hitting a downed opponent.
   */
  public static int distanceToOpponent;
  /**
   * -1 means none; otherwise Core.clearCheckpoint releases it when a climb finishes.
   */
  public int lastCheckpoint = -1;
  public int facing = 1;
  /**
   * 0 or 1; picks the sign of pushes and offsets and which side-specific keys are consumed or
   * held.
   */
  public int side = -1;
  public boolean flipped;
  public boolean attacking;
  /**
   * Direction code; 2 and 8 move on both axes, 5, 6, 7 and 9 on one axis, and action 111 turns 2
   * and 8 into straight codes.
   */
  public int direction;
  /**
   * 102400 is 100 units in the 1024-per-unit fixed point.
   */
  public int health = 102400;
  /**
   * Action 92 opens the button prompt once the player's fatigue reaches 51200 (50 units) and then
   * resets it.
   */
  public int fatigue = 0;
  /**
   * Phase 2 on a state 1 jab hit sets Core.bonusCombo; knockdown endings reset it to 0.
   */
  public int phase = 0;
  /**
   * True while on the post: every z snap then uses -20480 (20 units up) instead of 0.
   */
  public boolean airborne = false;
  public int baseSpeed;
  /**
   * Countdown for actions 45 and 61, one per tick.
   */
  public int gripLevel;
  /**
   * Set when joining the post: true when x < y, which also chooses draw slot 0 instead of 2.
   */
  public boolean bottomSide;
  /**
   * Read only on Core.player; it swaps the success and failure outcomes of the prompt in action
   * 18.
   */
  public boolean pendingLink = false;
  /**
   * Static; -1 means unclaimed, otherwise the state of the first fighter to reach the post, which
   * decides the outcome when both are airborne at match end.
   */
  public static byte climbOwner;
  
  // Advances the current action by one tick.
  public final void updateAction()
  {
    // Input-side work that runs only for the state 1 fighter, before the shared action switch.
    if (state == 1)
    {
      // Leaving a tug from behind drops grappleLock, returns to a tie-up and blocks input for ten
      // ticks.
      if (action == 2 && isBehindOpponent())
      {
        lockDelay = 10;
        Core.grappleLock = false;
        setState2(1);
      }
      if (lockDelay > 0)
      {
        lockDelay--;
        Core.clearKeys();
      }
      else if (action == 1)
      {
        // -1 marks no running tie-up, so the first tick starts the clock, sets grappleLock and
        // clears specialIndex.
        if (turnTimer == -1L)
        {
          if (state == 1)
          {
            specialIndex = -1;
            Core.grappleLock = true;
          }
          turnTimer = System.currentTimeMillis();
        }
        Core.grappleTicks++;
        // A tie-up that lasts longer than five seconds is broken apart.
        if (System.currentTimeMillis() - turnTimer > 5000L)
        {
          grappleInput = -1;
          turnTimer = -1L;
          grappleType = -1;
          grappleVariant = -1;
          // applyTarget restores the saved position before the two fighters are split into actions
          // 98 and 99.
          applyTarget(targetPos);
          Core.grappleLock = false;
          GameObject.resetDrawOrder();
          setState2(98);
          opponent.setState2(99);
        }
        else
        {
          resolveState();
        }
        // After 500 ms a pending negative input becomes a move: -3 gives 1 and -5 gives 2.
        // Resetting turnTimer to -1 makes the next tick restart the five-second clock; other
        // negative codes keep waiting.
        if (turnTimer != -1L && grappleInput != -1 && grappleInput < 0 && System.currentTimeMillis() - turnTimer > 500L) {
          if (grappleInput == -3)
          {
            grappleInput = 1;
            turnTimer = -1L;
            Core.moveName = "CHOKE-SLAM";
          }
          else if (grappleInput == -5)
          {
            grappleInput = 2;
            turnTimer = -1L;
            Core.moveName = "BACK RAKE";
          }
        }
      }
      updateFrame();
      // At match end, unless either fighter is in 88, one gets 76 and the other 75, and the one
      // given 75 becomes matchFocus. With both airborne, climbOwner 1 gives this fighter 76, 2
      // gives it 75, and any other value changes nothing this tick; with only this fighter
      // airborne it takes 76, otherwise 75.
      if (Core.isMatchOver() && action != 88 && opponent.action != 88) {
        if (airborne && opponent.airborne)
        {
          if (climbOwner == 1)
          {
            Core.endReason = 0;
            setState2(76);
            opponent.setState2(75);
            Core.matchFocus = opponent;
          }
          else if (climbOwner == 2)
          {
            Core.endReason = 0;
            setState2(75);
            opponent.setState2(76);
            Core.matchFocus = this;
          }
        }
        else if (airborne)
        {
          Core.endReason = 0;
          setState2(76);
          opponent.setState2(75);
          Core.matchFocus = opponent;
        }
        else
        {
          Core.endReason = 0;
          setState2(75);
          opponent.setState2(76);
          Core.matchFocus = this;
        }
      }
    }
    switch (action)
    {
    case 1: 
      updateTieUp();
      // ropePushA turns on when either fighter faces 3 or 4 in quadrant 4 or 1, or when either
      // faces 4 while either is in quadrant 3; when it clears after being set, a state 2 fighter
      // gets aiState 25.
      if ((facing != 3 && facing != 4 || quadrantOf(screenPos) != 4 && quadrantOf(screenPos) != 1)
          && (opponent.facing != 3 && opponent.facing != 4 || quadrantOf(opponent.screenPos) != 4 && quadrantOf(opponent.screenPos) != 1)
          && (facing != 4 && opponent.facing != 4 || quadrantOf(screenPos) != 3 && quadrantOf(opponent.screenPos) != 3))
      {
        if (ropePushA)
        {
          if (state == 2) {
            aiState = 25;
          }
          ropePushA = false;
        }
      }
      else
      {
        ropePushA = true;
      }
      // ropePushB uses facings 6 and 9 with quadrants 2 and 3 in the same way.
      if ((facing != 6 && facing != 9 || quadrantOf(screenPos) != 2 && quadrantOf(screenPos) != 3)
          && (opponent.facing != 6 && opponent.facing != 9 || quadrantOf(opponent.screenPos) != 2 && quadrantOf(opponent.screenPos) != 3))
      {
        if (ropePushB)
        {
          if (state == 2) {
            aiState = 25;
          }
          ropePushB = false;
        }
      }
      else
      {
        ropePushB = true;
      }
      // Both fighters and both saved targets shift by the same 4096 (4 units), so spacing holds
      // and applyTarget stays consistent; y drops unless this fighter is in quadrant 3 or 4, where
      // x rises instead. Returning here skips ropePushB on the same tick.
      if (ropePushA)
      {
        if (quadrantOf(screenPos) != 4 && quadrantOf(screenPos) != 3)
        {
          screenPos[1] -= 4096;
          targetPos[1] -= 4096;
          opponent.screenPos[1] -= 4096;
          opponent.targetPos[1] -= 4096;
          return;
        }
        screenPos[0] += 4096;
        targetPos[0] += 4096;
        opponent.screenPos[0] += 4096;
        opponent.targetPos[0] += 4096;
        return;
      }
      // Quadrant 2 pushes along +x; every other quadrant pushes along -y.
      if (ropePushB)
      {
        if (quadrantOf(screenPos) == 2)
        {
          screenPos[0] += 4096;
          targetPos[0] += 4096;
          opponent.screenPos[0] += 4096;
          opponent.targetPos[0] += 4096;
          return;
        }
        screenPos[1] -= 4096;
        targetPos[1] -= 4096;
        opponent.screenPos[1] -= 4096;
        opponent.targetPos[1] -= 4096;
        return;
      }
      break;
    case 2: 
      stopMotion();
      opponent.stopMotion();
      // Bands are tested from the strongest outward. Example with tugLight 10 and tugHeavy 30:
      // balance 40 plays 132/133, 20 plays 129/130, -20 plays 130/129, -40 plays 133/132 and 0
      // plays 126/127. tugHeavy must exceed tugLight or the light bands are never reached.
      if (tugBalance > tugHeavy)
      {
        setAnim(132, true);
        // The opponent's anim is only set when it differs, so setAnim is not called again on each
        // tick the anim already plays.
        if (opponent.anim != 133) {
          opponent.setAnim(133, true);
        }
        if (side == 1) {
          setFacingSide(1);
        } else {
          setFacingSide(0);
        }
      }
      else if (tugBalance > tugLight)
      {
        setAnim(129, true);
        if (opponent.anim != 130) {
          opponent.setAnim(130, true);
        }
        if (side == 1) {
          setFacingSide(1);
        } else {
          setFacingSide(0);
        }
      }
      else if (tugBalance < -tugHeavy)
      {
        setAnim(133, true);
        if (opponent.anim != 132) {
          opponent.setAnim(132, true);
        }
        if (side == 1) {
          setFacingSide(0);
        } else {
          setFacingSide(1);
        }
      }
      else if (tugBalance < -tugLight)
      {
        setAnim(130, true);
        if (opponent.anim != 129) {
          opponent.setAnim(129, true);
        }
        if (side == 1) {
          setFacingSide(0);
        } else {
          setFacingSide(1);
        }
        // In this band the opponent is drawn in front; in the even band below, this fighter is.
        GameObject.resetDrawOrder();
        GameObject.bringToFront(opponent);
        inFront = true;
        opponent.inFront = false;
      }
      else
      {
        setAnim(126, true);
        if (opponent.anim != 127) {
          opponent.setAnim(127, true);
        }
        GameObject.resetDrawOrder();
        GameObject.bringToFront(this);
        inFront = false;
        opponent.inFront = true;
        if (side == 1) {
          setFacingSide(1);
        } else {
          setFacingSide(0);
        }
      }
      // Past -tugLimit the balance resets to 0, both fighters go to 79 and the opponent's AI gets
      // aiState 25.
      if (tugBalance < -tugLimit)
      {
        tugBalance = 0;
        opponent.aiState = 25;
        setState2(79);
        opponent.setState2(79);
        GameObject.resetDrawOrder();
        return;
      }
      break;
    case 8: 
      // A state 1 fighter moves on to action 9 and its height snaps to the ground level for its
      // airborne status.
      if (state == 1 && animDone())
      {
        setState2(9);
        screenPos[2] = airborne ? -20480 : 0;
        return;
      }
      break;
    case 9: 
      // Anim 37 when the opponent has larger y and smaller x, 35 for the reverse, 36 otherwise;
      // flipped is false only when the opponent is smaller on both axes.
      if (opponent.screenPos[1] - screenPos[1] > 0 && opponent.screenPos[0] - screenPos[0] < 0)
      {
        if (anim != 37) {
          setAnim(37, true);
        }
      }
      else if (opponent.screenPos[1] - screenPos[1] < 0 && opponent.screenPos[0] - screenPos[0] > 0)
      {
        if (anim != 35) {
          setAnim(35, true);
        }
      }
      else
      {
        if (opponent.screenPos[1] - screenPos[1] < 0 && opponent.screenPos[0] - screenPos[0] < 0) {
          flipped = false;
        } else {
          flipped = true;
        }
        setAnim(36, true);
      }
      if (state == 1)
      {
        // 262176 is codes 32 and 262144 together, the pair the prompt switch treats as one answer.
        // The climb is refused (72) when the opponent's facing is not 1, 3, 4, 5, 6 or 9, it is
        // 92160 (90 units) or more away, or it is in 87 or 88.
        if (Core.keyPressed(262176))
        {
          if (opponent.facing != 1 && opponent.facing != 3 && opponent.facing != 4 && opponent.facing != 6 && opponent.facing != 5 && opponent.facing != 9
              || distanceToOpponent >= 92160 || opponent.action == 88 || opponent.action == 87)
          {
            setState2(72);
            return;
          }
          setState2(10);
          // Joining an airborne opponent puts this fighter on layer 1, in slot 0 when the
          // opponent's x is below its y, else slot 2.
          if (opponent.airborne)
          {
            airborne = true;
            GameObject.setLayer(1, this);
            if (opponent.screenPos[0] < opponent.screenPos[1])
            {
              bottomSide = true;
              GameObject.setSlot(0, this);
              return;
            }
            bottomSide = false;
            GameObject.setSlot(2, this);
            return;
          }
          break;
        }
        // 131328 is codes 256 and 131072, the prompt's answer 4; it backs out into 72.
        if (Core.keyPressed(131328))
        {
          setState2(72);
          return;
        }
      }
      break;
    case 10: 
      if (animDone())
      {
        // The first airborne fighter to finish this move claims climbOwner, which only -1 allows.
        if (climbOwner == -1 && airborne) {
          climbOwner = state;
        }
        if (airborne) {
          Core.startEffect(10, true);
        }
        // Anims 89 and 92 subtract the toWorld(40960, 0) offset when flag bit 1 is clear and add
        // it when set.
        if (anim == 89 || anim == 92) {
          if ((flags & 1) == 0)
          {
            int[] offset = Core.toWorld(40960, 0);
            screenPos[0] -= offset[0];
            screenPos[1] -= offset[1];
          }
          else
          {
            int[] offset = Core.toWorld(40960, 0);
            screenPos[0] += offset[0];
            screenPos[1] += offset[1];
          }
        }
      }
      // Frame 0 stores an eighth of the gap to the opponent, each axis capped at 11520, and frames
      // 4 to 7 add it four times, covering half the gap. Example: a gap of 40960 gives 5120 per
      // frame, 20480 in all; a gap of 200000 is capped at 11520 per frame, 46080 in all.
      if (frame == 0)
      {
        if (anim != 89 && anim != 92)
        {
          targetPos[0] = Core.clampMagnitude((opponent.screenPos[0] - screenPos[0]) / 8, 11520);
          targetPos[1] = Core.clampMagnitude((opponent.screenPos[1] - screenPos[1]) / 8, 11520);
        }
        else
        {
          targetPos[0] = Core.clampMagnitude((opponent.screenPos[0] - screenPos[0]) / 8, 11520);
          targetPos[1] = Core.clampMagnitude((opponent.screenPos[1] - screenPos[1]) / 8, 11520);
        }
      }
      else if (frame >= 4 && frame <= 7)
      {
        screenPos[0] += targetPos[0];
        screenPos[1] += targetPos[1];
      }
      // The impact sound plays at frame 8 for anims 88 and 90 and at frame 9 for the other four.
      if ((anim == 88 || anim == 90) && frame == 8 || (anim == 91 || anim == 93 || anim == 89 || anim == 92) && frame == 9) {
        Core.playSound(9);
      }
      // At frame 7 a standing opponent within 51200 on both axes is hit into 46, a downed one
      // within distanceToOpponent 102400 into 47. chasing lets only one hit land and pins the
      // attacker at the opponent's spot offset by +1 in x and -1 in y.
      if (!chasing && frame == 7 && Core.abs(screenPos[0] - opponent.screenPos[0]) < 51200 && Core.abs(screenPos[1] - opponent.screenPos[1]) < 51200 && !opponent.isDown() && canGrab()
          && opponent.action != 88 && opponent.action != 87)
      {
        Core.shake(4);
        opponent.setState2(46);
        opponent.takeDamage(damageTable[profileIndex][6]);
        chasing = true;
        opponent.stopMotion();
        stopMotion();
        screenPos[0] = opponent.screenPos[0] + 1;
        screenPos[1] = opponent.screenPos[1] - 1;
        screenPos[2] = airborne ? -20480 : 0;
        return;
      }
      if (!chasing && frame == 7 && distanceToOpponent < 102400 && opponent.isDown() && canGrab() && opponent.action != 88 && opponent.action != 87)
      {
        Core.shake(4);
        opponent.setState2(47);
        opponent.takeDamage(damageTable[profileIndex][6]);
        chasing = true;
        opponent.stopMotion();
        stopMotion();
        screenPos[0] = opponent.screenPos[0] + 1;
        screenPos[1] = opponent.screenPos[1] - 1;
        screenPos[2] = airborne ? -20480 : 0;
        return;
      }
      // A move that ends without a hit returns to 0, shifting anims 89 and 92 by 40960 on both
      // axes by the mirror bit.
      if (!chasing && animDone())
      {
        Core.shake(4);
        if (anim == 89 || anim == 92) {
          if ((flags & 1) == 0)
          {
            screenPos[0] += 40960;
            screenPos[1] += 40960;
          }
          else
          {
            screenPos[0] -= 40960;
            screenPos[1] -= 40960;
          }
        }
        setState2(0);
        resetAi();
        opponent.stopMotion();
        stopMotion();
        screenPos[2] = airborne ? -20480 : 0;
        return;
      }
      // After a hit the attacker stays pinned beside the opponent or, for 89 and 92, shifts 40960
      // on both axes; clearing chasing lets the next attempt hit again.
      if (chasing && animDone())
      {
        Core.shake(4);
        if (anim != 89 && anim != 92)
        {
          screenPos[0] = opponent.screenPos[0] + 1;
          screenPos[1] = opponent.screenPos[1] - 1;
        }
        else if ((flags & 1) == 0)
        {
          screenPos[0] += 40960;
          screenPos[1] += 40960;
        }
        else
        {
          screenPos[0] -= 40960;
          screenPos[1] -= 40960;
        }
        setState2(0);
        resetAi();
        chasing = false;
        opponent.stopMotion();
        stopMotion();
        screenPos[2] = airborne ? -20480 : 0;
        return;
      }
      if (chasing && frame > 7)
      {
        screenPos[0] = opponent.screenPos[0] + 1;
        screenPos[1] = opponent.screenPos[1] - 1;
        return;
      }
      break;
    case 13: 
      // On anim end the run anim and mirror bit are rebuilt from direction: 1 and 7 give 10
      // unmirrored, 5 gives 10 mirrored, 4 and 6 give 9 unmirrored, 9 gives 9 mirrored, 8 gives 8
      // unmirrored, 2 gives 8 mirrored; other codes keep the anim. setState2(13) then restarts the
      // run.
      if (animDone())
      {
        switch (direction)
        {
        case 1: 
        case 7: 
          setAnim(10, true);
          flags &= ~1;
          break;
        case 2: 
          setAnim(8, true);
          flags |= 1;
          break;
        case 4: 
        case 6: 
          setAnim(9, true);
          flags &= ~1;
          break;
        case 5: 
          setAnim(10, true);
          flags |= 1;
          break;
        case 8: 
          setAnim(8, true);
          flags &= ~1;
          break;
        case 9: 
          setAnim(9, true);
          flags |= 1;
          break;
        default: 
          break;
        }
        setState2(13);
        return;
      }
      break;
    case 14: 
      // A downed fighter on the post is kept at post height and position each tick.
      if (airborne)
      {
        alignHeight();
        alignCorner();
      }
      if (state == 1) {
        // Holding 16388 (codes 4 and 16384) rolls into 105 and 131328 into 106, only while no
        // get-up anim plays and facing is 1, 3 or 4; with facing 4, 105 is refused when x < 0 and
        // y > 0 and 106 when x > 0 and y < 0.
        if (Core.keyHeld(16388) && anim != 73 && anim != 72 && anim != 74 && anim != 75 && anim != 76
            && (facing == 1 || facing == 3 || facing == 4) && (facing != 4 || screenPos[0] >= 0 || screenPos[1] <= 0))
        {
          setState2(105);
        }
        else if (Core.keyHeld(131328) && anim != 73 && anim != 72 && anim != 74 && anim != 75 && anim != 76
            && (facing == 1 || facing == 3 || facing == 4) && (facing != 4 || screenPos[0] <= 0 || screenPos[1] >= 0))
        {
          setState2(106);
        }
        else if (anim != 73 && anim != 72 || !animDone())
        {
          // Each press of 262176 takes 7 off getUpTimer while it is not negative. Example: from 30
          // the presses give 23, 16, 9, 2 and -5; once negative no press is needed, so the next
          // tick starts anim 73 or 72 by landFaceDown and resets the timer. Anim 76 blocks the
          // start.
          if ((Core.keyPressed(262176) || getUpTimer < 0) && anim != 73 && anim != 72) {
            if (getUpTimer >= 0)
            {
              getUpTimer -= 7;
            }
            else if ((getUpTimer < 0 || ready) && anim != 76)
            {
              getUpTimer = 0;
              if (landFaceDown) {
                setAnim(73, false);
              } else {
                setAnim(72, false);
              }
              ready = false;
            }
          }
        }
        else
        {
          // When the get-up anim finishes, buffered and combo keys are dropped and lastActionTime
          // restarts before returning to 0.
          Core.clearKeys();
          Core.comboKeys = 0;
          lastActionTime = System.currentTimeMillis();
          setState2(0);
        }
      }
      // Anim chain while down: 80 goes to 74 with the mirror bit toggled, 74 to 66, 75 and 76 to
      // 67, and 78 to 72 with a 45-unit toWorld shift (raised ten bits) signed by the mirror bit,
      // which then toggles.
      if (animDone())
      {
        if (anim == 80)
        {
          setAnim(74, false);
          if ((flags & 1) == 0)
          {
            flags |= 1;
            return;
          }
          flags &= ~1;
          return;
        }
        if (anim == 74)
        {
          setAnim(66, true);
          return;
        }
        if (anim != 75 && anim != 76)
        {
          if (anim == 78)
          {
            setAnim(72, false);
            int[] offset = Core.toWorld(45, 0);
            if ((flags & 1) == 0)
            {
              screenPos[0] += offset[0] << 10;
              screenPos[1] += offset[1] << 10;
            }
            else
            {
              screenPos[0] -= offset[0] << 10;
              screenPos[1] -= offset[1] << 10;
            }
            if ((flags & 1) == 0)
            {
              flags |= 1;
              return;
            }
            flags &= ~1;
            return;
          }
          break;
        }
        setAnim(67, true);
        return;
      }
      break;
    case 18: 
      // A timed-out prompt sends the pair to 98/99, or this fighter to 86 when the player has
      // pendingLink; there is no return, so the key check below still runs this tick.
      if (Core.promptTimedOut())
      {
        if (Core.player.pendingLink)
        {
          setState2(86);
        }
        else
        {
          opponent.setState2(99);
          setState2(98);
        }
        Core.promptFailed = true;
      }
      // Each answer 0 to 4 accepts two key codes; any other lastKey counts as no press.
      switch (Core.lastKey)
      {
      case 4: 
      case 16384: 
        Core.promptAnswer = 0;
        Core.promptPressed = true;
        break;
      case 16: 
      case 32768: 
        Core.promptAnswer = 1;
        Core.promptPressed = true;
        break;
      case 32: 
      case 262144: 
        Core.promptAnswer = 2;
        Core.promptPressed = true;
        break;
      case 64: 
      case 65536: 
        Core.promptAnswer = 3;
        Core.promptPressed = true;
        break;
      case 256: 
      case 131072: 
        Core.promptAnswer = 4;
        Core.promptPressed = true;
        break;
      default: 
        Core.promptAnswer = -1;
        Core.promptPressed = false;
        break;
      }
      // The step is checked before it grows, so completion needs a match while promptStep already
      // equals promptLength, and promptSequence must hold promptLength + 1 entries. Success with
      // pendingLink splits into 98/99, without it goes to 86, the reverse of the failure outcomes.
      if (Core.promptAnswer == Core.promptSequence[Core.promptStep] && Core.promptActive)
      {
        Core.promptHit = true;
        if (Core.promptStep >= Core.promptLength)
        {
          Core.promptComplete = true;
          if (Core.player.pendingLink)
          {
            Core.promptAnswer = -1;
            opponent.setState2(99);
            setState2(98);
          }
          else
          {
            setState2(86);
          }
          Core.endPrompt();
          return;
        }
        Core.promptStep++;
        return;
      }
      // A wrong key ends the prompt as failed, with the same outcomes as a timeout.
      if (Core.promptActive && Core.promptPressed && Core.promptAnswer != -1 && Core.promptAnswer != Core.promptSequence[Core.promptStep])
      {
        Core.promptFailed = true;
        if (Core.player.pendingLink)
        {
          setState2(86);
        }
        else
        {
          Core.promptAnswer = -1;
          opponent.setState2(99);
          setState2(98);
        }
        Core.endPrompt();
        return;
      }
      break;
    case 19: 
      // Frame 1 sends the opponent into 20 unless it is in 87 or 88.
      if (frame == 1 && opponent.action != 88 && opponent.action != 87)
      {
        Core.playSound(5);
        opponent.setState2(20);
      }
      if (animDone())
      {
        setState2(0);
        if (state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    case 20: 
      if (animDone())
      {
        int[] push = new int[2];
        // The knock-back depends on the opponent's direction: 25600 straight for 2 and 8, 20480
        // with a 4096 side part for 5, 6, 7 and 9, nothing for other codes. Side 1 subtracts the
        // toWorld result with the side part negated.
        switch (opponent.direction)
        {
        case 2: 
        case 8: 
          push[0] = 25600;
          push[1] = 0;
          break;
        case 5: 
        case 7: 
          push[0] = 20480;
          push[1] = 4096;
          break;
        case 6: 
        case 9: 
          push[0] = 20480;
          push[1] = 4096;
          break;
        default: 
          break;
        }
        if (side == 1)
        {
          int[] offset = Core.toWorld(push[0], -push[1]);
          screenPos[0] -= offset[0];
          screenPos[1] -= offset[1];
        }
        else
        {
          int[] offset = Core.toWorld(push[0], push[1]);
          screenPos[0] += offset[0];
          screenPos[1] += offset[1];
        }
        // A positive holdUntil marks a hold that already ran, so it is cleared and the fighter
        // recovers; otherwise timed hold 120 starts with its length from holdTimeTable.
        if (holdUntil > 0L)
        {
          holdUntil = 0L;
          setState2(0);
          if (state == 2)
          {
            resetAi();
            return;
          }
          break;
        }
        setState2(120);
        holdUntil = System.currentTimeMillis() + holdTimeTable[healthTier(health)][tuningTable[1][22] - 1];
        return;
      }
      break;
    case 27: 
    case 28: 
    case 31: 
    case 53: 
    case 83: 
      if (animDone())
      {
        // Knockdowns ending in anim 80 go to downed action 14 with the mirror bit flipped; the
        // health test picks getUpTimer 30 with anim 67, 30 with anim 75, or 60 with anim 75, and a
        // state 2 fighter gets aiState 21 and rageCooldown 3.
        phase = 0;
        if (anim == 80)
        {
          Core.playSound(8);
          setState2(14);
          if (health > 60)
          {
            getUpTimer = 30;
            setAnim(67, true);
          }
          else if (health > 20)
          {
            getUpTimer = 30;
            setAnim(75, false);
          }
          else
          {
            getUpTimer = 60;
            setAnim(75, false);
          }
          flags ^= 1;
          if (state == 2)
          {
            aiState = 21;
            rageCooldown = 3;
          }
          return;
        }
        setState2(0);
        // Other endings reset the AI only for a grounded state 2 fighter.
        if (!airborne && state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    case 29: 
      // Only the state 1 fighter's press of 262176 ends this action.
      if (state == 1 && Core.keyPressed(262176))
      {
        setState2(0);
        return;
      }
      break;
    case 34: 
      return;
    case 35: 
      return;
    case 36: 
      if (animDone())
      {
        // An airborne opponent cancels the move and sets aiState 10.
        if (opponent.airborne)
        {
          stopMotion();
          setState2(0);
          aiState = 10;
          return;
        }
        // The AI picks its counter with two rolls of Core.rand(100) < 50: the first gives 7, the
        // second 5, otherwise 4; an inactive opponent always yields 4.
        if (state == 2)
        {
          stopMotion();
          countering = true;
          aiState = 12;
          if (Core.rand(100) < 50 && opponent.active) {
            aiChoice = 7;
          } else if (Core.rand(100) < 50 && opponent.active) {
            aiChoice = 5;
          } else {
            aiChoice = 4;
          }
          cooldown = 200;
          return;
        }
        // A state 1 fighter charges instead: the vector to the opponent is normalized, scaled to
        // twice baseSpeed and used as velocity with z zeroed, then run action 13 starts.
        int[] toOpponent = new int[3];
        Core.subtract(opponent.screenPos, screenPos, toOpponent);
        direction = directionOf(toOpponent[0], toOpponent[1]);
        Core.normalize(toOpponent);
        Core.scale(baseSpeed * 2, toOpponent);
        velocity[2] = 0;
        velocity[1] = toOpponent[1];
        velocity[0] = toOpponent[0];
        attacking = true;
        setState2(13);
        return;
      }
      break;
    case 37: 
      if (animDone())
      {
        setState2(14);
        return;
      }
      // Each tick adds sinDeg(135) and sinDeg(-45) times 2252, shifted down ten bits; action 38
      // uses angles 180 degrees on, which negates sine, so it slides the opposite way.
      screenPos[0] += (int)(Core.sinDeg(135) * 2252L >> 10);
      screenPos[1] += (int)(Core.sinDeg(-45) * 2252L >> 10);
      return;
    case 38: 
      if (animDone())
      {
        setState2(14);
        return;
      }
      screenPos[0] += (int)(Core.sinDeg(315) * 2252L >> 10);
      screenPos[1] += (int)(Core.sinDeg(-225) * 2252L >> 10);
      return;
    case 39: 
      return;
    case 41: 
      // After frame 3, outside anims 44 and 48, one buffered key is consumed per tick in this
      // order: 262176, then 8 or 512 for side 1 and 2 or 128 for side 0.
      if (frame > 3 && anim != 44 && anim != 48) {
        if (Core.keyPressed(262176)) {
          Core.consumeKey(262176);
        } else if (Core.keyPressed(8) && side == 1) {
          Core.consumeKey(8);
        } else if (Core.keyPressed(2) && side == 0) {
          Core.consumeKey(2);
        } else if (Core.keyPressed(512) && side == 1) {
          Core.consumeKey(512);
        } else if (Core.keyPressed(128) && side == 0) {
          Core.consumeKey(128);
        }
      }
      // The finishing anims 44 and 48 drop all buffered input.
      if (anim == 44 || anim == 48)
      {
        Core.clearKeys();
        Core.comboKeys = 0;
      }
      // Hits only land within 40960 (40 units) on a standing opponent that is not in 87, 88 or 89.
      if (opponent.action != 87 && opponent.action != 88 && !opponent.isDown() && distanceToOpponent <= 40960 && opponent.action != 89) {
        switch (anim)
        {
        case 11: 
        case 12: 
        case 13: 
          // Swing anims 11 to 13 hit at frame 2 only when heading toward the opponent by tile x:
          // directions 6, 5, 2 with it at larger x, or 9, 7, 8 with it at smaller x. A hit uses
          // damage column 5 and counts in cooldowns[4]; past frame 8 the fighter stops.
          if (frame == 2 && ((direction == 6 || direction == 5 || direction == 2) && tilePos[0] < opponent.tilePos[0]
              || (direction == 9 || direction == 7 || direction == 8) && tilePos[0] > opponent.tilePos[0]))
          {
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][5]);
            cooldowns[4]++;
            break;
          }
          if (frame > 8) {
            stopMotion();
          }
          break;
        case 42: 
          // Checking subFrame 0 limits each jab to one hit; a state 1 fighter in phase 2 flags a
          // bonus combo, and damage uses column 0 here and column 1 for anim 46.
          if (frame == 2 && subFrame == 0)
          {
            if (state == 1 && phase == 2) {
              Core.bonusCombo = true;
            }
            opponent.setState2(48);
            if (opponent.action == 89) {
              break;
            }
            Core.playSound(5);
            opponent.takeDamage(damageTable[profileIndex][0]);
          }
          break;
        case 44: 
          // Finishers hit at frame 4, clear the bonus combo, and for a state 1 fighter with a
          // comboSlot set tauntLeft or tauntRight on rand(100) below 50.
          if (frame == 4 && subFrame == 0)
          {
            Core.playSound(5);
            Core.bonusCombo = false;
            if (comboSlot != -1 && state == 1) {
              if (Core.rand(100) < 50) {
                Core.tauntLeft = true;
              } else {
                Core.tauntRight = true;
              }
            }
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
          }
          break;
        case 46: 
          if (frame == 2 && subFrame == 0)
          {
            if (state == 1 && phase == 2) {
              Core.bonusCombo = true;
            }
            opponent.setState2(48);
            if (opponent.action == 89) {
              break;
            }
            Core.playSound(5);
            opponent.takeDamage(damageTable[profileIndex][1]);
          }
          break;
        case 48: 
          if (frame == 4 && subFrame == 0)
          {
            Core.playSound(5);
            Core.bonusCombo = false;
            if (comboSlot != -1 && state == 1) {
              if (Core.rand(100) < 50) {
                Core.tauntLeft = true;
              } else {
                Core.tauntRight = true;
              }
            }
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
          }
          break;
        default: 
          // In other anims, a state 2 fighter holding 65600 on side 1 or 32784 on side 0 puts the
          // opponent into 89 and stops it.
          if (state == 2 && (side == 1 && Core.keyHeld(65600) || side == 0 && Core.keyHeld(32784)))
          {
            opponent.setState2(89);
            opponent.stopMotion();
          }
          break;
        }
      }
      // After the strike the AI keeps pressing: aiState 10 and moveTimer 10 + 2 * level, e.g. 16
      // at level 3, and it chases at once while still within 40960.
      if (animDone())
      {
        setState2(0);
        stopMotion();
        if (state == 2)
        {
          aiState = 10;
          moveTimer = 10 + Core.level * 2;
          if (distanceToOpponent <= 40960)
          {
            chaseOpponent();
            return;
          }
        }
      }
      break;
    case 45: 
      // Landing means z at or below the ground level for the airborne status; the fighter takes
      // the opponent's damage column 2, goes down into 14, snaps z and flips.
      if (screenPos[2] <= (airborne ? -20480 : 0))
      {
        if (state == 2) {
          aiState = 21;
        }
        takeDamage(damageTable[opponent.profileIndex][2]);
        setState2(14);
        screenPos[2] = airborne ? -20480 : 0;
        flipped = !flipped;
      }
      // falls through
    case 61: 
      // Reached by both 45 and 61 through the fall-through: each tick spends one gripLevel, and at
      // zero, negatives clamped, the fighter returns to 0.
      if (gripLevel > 0)
      {
        gripLevel--;
        return;
      }
      if (gripLevel <= 0)
      {
        gripLevel = 0;
        setState2(0);
        return;
      }
      break;
    case 46: 
      if (animDone())
      {
        setState2(14);
        if (state == 2)
        {
          aiState = 21;
          rageCooldown = 3;
        }
      }
      break;
    case 48: 
      if (anim == 80 && frame == 4) {
        Core.playSound(8);
      }
      if (animDone())
      {
        // Anim 80 becomes a knockdown with getUpTimer 30, or 60 at low health, and rageCooldown 3.
        if (anim == 80)
        {
          if (health > 20) {
            getUpTimer = 30;
          } else {
            getUpTimer = 60;
          }
          rageCooldown = 3;
          setState2(14);
          return;
        }
        // Other reactions end once holdUntil has passed; before that they enter timed hold 120. A
        // recovering state 1 fighter restarts lastActionTime.
        if (System.currentTimeMillis() > holdUntil)
        {
          setState2(0);
          if (state == 2)
          {
            resetAi();
            return;
          }
          lastActionTime = System.currentTimeMillis();
          return;
        }
        setState2(120);
        return;
      }
      break;
    case 54: 
      stopMotion();
      opponent.stopMotion();
      // Anim 72 is the release: while it plays holdActive stays false, and when it ends the
      // fighter returns to 0 with aiState 19 for state 2.
      if (anim == 72 && !animDone())
      {
        Core.holdActive = false;
        return;
      }
      if (anim == 72 && animDone())
      {
        Core.holdActive = false;
        setState2(0);
        if (state == 2) {
          aiState = 19;
        }
      }
      else if ((anim == 100 || anim == 103) && animDone())
      {
        setAnim(106, true);
      }
      if (state == 1)
      {
        // Key 1 adds 5 to the meter, capped at struggleMax.
        if (Core.keyPressed(1))
        {
          Core.struggleMeter += 5;
          if (Core.struggleMeter > Core.struggleMax) {
            Core.struggleMeter = Core.struggleMax;
          }
        }
        if (Core.struggleEscaped())
        {
          Core.holdActive = false;
          setState2(75);
          opponent.setState2(76);
          return;
        }
        // An empty meter only counts once a full second has passed since struggleStart; the pair
        // then go to 93 and 94.
        if (Core.struggleMeter <= 0)
        {
          if (System.currentTimeMillis() - Core.struggleStart >= 1000L)
          {
            opponent.setState2(94);
            setState2(93);
            Core.holdActive = false;
            return;
          }
          break;
        }
        // After three seconds with drain on and the opponent below 20480 (20 units), the meter
        // drops 5 per tick until it first empties, which sets struggleEmptied.
        if (!Core.struggleEmptied && Core.struggleDrain && opponent.health < 20480 && System.currentTimeMillis() - Core.struggleStart >= 3000L)
        {
          Core.struggleMeter -= 5;
          if (Core.struggleMeter <= 0)
          {
            Core.struggleEmptied = true;
            return;
          }
          break;
        }
        // Otherwise the drain follows the opponent's health: health / 10 shifted down ten bits
        // above 10240, else 1. Example: 102400 drains 10 per tick, 51200 drains 5, 20480 drains 2.
        Core.struggleMeter -= opponent.health > 10240 ? opponent.health / 10 >> 10 : 1;
        return;
      }
      break;
    case 55: 
      if ((anim == 101 || anim == 104) && animDone()) {
        setAnim(107, true);
      }
      if (state == 1)
      {
        if (Core.struggleBroken())
        {
          setState2(76);
          opponent.setState2(75);
          return;
        }
        // Pressing 262176 adds 5; a win sends this fighter to 94 and the opponent to 93 with
        // aiState 20, and closes the hold.
        if (Core.keyPressed(262176))
        {
          Core.struggleMeter += 5;
          if (Core.struggleWon())
          {
            opponent.aiState = 20;
            opponent.setState2(93);
            setState2(94);
            Core.struggleReady = false;
            Core.holdActive = false;
            return;
          }
          break;
        }
        if (Core.struggleSkipped)
        {
          setState2(76);
          opponent.setState2(75);
          return;
        }
        // Without a press the meter drains by drainAmount of this fighter's health while it stays
        // positive.
        if (Core.struggleMeter > 0)
        {
          Core.struggleMeter -= drainAmount(health);
          return;
        }
      }
      break;
    case 71: 
      setState2(14);
      return;
    case 72: 
      if (frame == 5) {
        Core.playSound(9);
      }
      if (animDone())
      {
        screenPos[2] = airborne ? -20480 : 0;
        // The slide ends with a 10240 step on both axes chosen by the signs of x and y; e.g.
        // (50000, -30000) becomes (39760, -19760).
        if (screenPos[0] > 0 && screenPos[1] < 0)
        {
          screenPos[0] -= 10240;
          screenPos[1] += 10240;
        }
        else if (screenPos[0] < 0 && screenPos[1] > 0)
        {
          screenPos[0] += 10240;
          screenPos[1] -= 10240;
        }
        else if (screenPos[0] < 0)
        {
          screenPos[0] += 10240;
          screenPos[1] += 10240;
        }
        else
        {
          screenPos[0] -= 10240;
          screenPos[1] -= 10240;
        }
        // A state 2 fighter comes back idle with its frame count cleared.
        setState2(0);
        if (state == 2)
        {
          aiState = 0;
          idle = true;
          frameCount = 0;
        }
        alignHeight();
        return;
      }
      break;
    case 74: 
      if (anim == 97 && animDone())
      {
        setState2(75);
        return;
      }
      break;
    case 75: 
      Core.updateMatchEnd();
      return;
    case 76: 
      Core.updateMatchEnd();
      stopMotion();
      return;
    case 79: 
      // Waits for anim 56; then a state 2 fighter switches to aiState 25 when rand(100) exceeds
      // 70.
      if (anim == 56 && !animDone()) {
        return;
      }
      if (state == 2)
      {
        if (Core.rand(100) > 70) {
          aiState = 25;
        }
        return;
      }
      break;
    case 81: 
      // Same hit frames as 41, with canGrab and inRange also required; a hit assigns action 41
      // directly, without setState2, so the anim carries on under 41's rules.
      if (!opponent.isDown() && distanceToOpponent <= 40960 && opponent.action != 89 && opponent.action != 87 && opponent.action != 88 && canGrab() && inRange()) {
        switch (anim)
        {
        case 11: 
        case 12: 
        case 13: 
          if (frame == 2 && ((direction == 6 || direction == 5 || direction == 2) && tilePos[0] < opponent.tilePos[0]
              || (direction == 9 || direction == 7 || direction == 8) && tilePos[0] > opponent.tilePos[0]))
          {
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][5]);
            action = 41;
            cooldowns[4]++;
          }
          break;
        case 42: 
          if (frame == 2 && subFrame == 0)
          {
            Core.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
            action = 41;
          }
          break;
        case 44: 
          if (frame == 4 && subFrame == 0)
          {
            Core.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
            action = 41;
          }
          break;
        case 46: 
          if (frame == 2 && subFrame == 0)
          {
            Core.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][1]);
            action = 41;
          }
          break;
        case 48: 
          if (frame == 4 && subFrame == 0)
          {
            Core.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
            action = 41;
          }
          break;
        default: 
          break;
        }
      }
      if (frame > 3 && anim != 44 && anim != 48) {
        if (Core.keyPressed(262176)) {
          Core.consumeKey(262176);
        } else if (Core.keyPressed(8) && side == 1) {
          Core.consumeKey(8);
        } else if (Core.keyPressed(2) && side == 0) {
          Core.consumeKey(2);
        } else if (Core.keyPressed(512) && side == 1) {
          Core.consumeKey(512);
        } else if (Core.keyPressed(128) && side == 0) {
          Core.consumeKey(128);
        }
      }
      // Swing anims play a sound at frame 8 and at frame 10 become a knockdown (anim 76, action
      // 14); anims 11 and 13 also flip the mirror bit.
      if (anim == 11 || anim == 13 || anim == 12)
      {
        if (frame == 8) {
          Core.playSound(8);
        }
        if (frame == 10)
        {
          if (anim != 12) {
            flags ^= 1;
          }
          setAnim(76, false);
          setState2(14);
          rageCooldown = 3;
        }
      }
      // The action otherwise ends when the anim finishes or the anim is 0 or 1.
      if (!animDone() && anim != 0 && anim != 1) {
        break;
      }
      setState2(0);
      stopMotion();
      if (state == 2)
      {
        resetAi();
        return;
      }
      break;
    case 82: 
      // At match end a state 2 fighter sends its opponent to 75, while a state 1 fighter sets
      // endReason 1 and takes 76.
      if (Core.isMatchOver())
      {
        Core.updateMatchEnd();
        if (state == 2)
        {
          opponent.setState2(75);
          return;
        }
        Core.endReason = 1;
        setState2(76);
        return;
      }
      break;
    case 84: 
      // Nothing happens while get-up anims 73, 72 or 75 play unfinished; 75 chains into 72, and 72
      // or 73 ending returns to 0.
      if (anim != 73 && anim != 72 && anim != 75 || animDone())
      {
        if (anim == 75 && animDone())
        {
          setAnim(72, false);
        }
        else if ((anim == 73 || anim == 72) && animDone())
        {
          setState2(0);
          if (state == 2)
          {
            resetAi();
            clearAiTarget();
          }
        }
        // Special data is read from specialOffsets[specialIndex]: offset 10 is the frame for the
        // shake and offset 11 its strength, enabled by bit 0x1000; offsets 8 and 12 feed the final
        // toWorld shift.
        if (!animDone())
        {
          if ((specialFlags & 0x1000) != 0 && frame == Core.specialData[Core.specialOffsets[specialIndex] + 10])
          {
            Core.playSound(9);
            Core.shake(Core.specialData[Core.specialOffsets[specialIndex] + 11]);
          }
          return;
        }
        // Bit 2 sends the fighter away from its larger coordinate at 4710 per tick through action
        // 61 for 100 ticks; e.g. x = 60000, y = 20000 gives x velocity -4710 and direction 7.
        if ((specialFlags & 2) != 0)
        {
          if (Core.abs(screenPos[0]) > Core.abs(screenPos[1]))
          {
            if (screenPos[0] > 0)
            {
              velocity[0] = -4710;
              direction = 7;
            }
            else
            {
              velocity[0] = 4710;
              direction = 6;
            }
          }
          else if (screenPos[1] > 0)
          {
            velocity[1] = -4710;
            direction = 9;
          }
          else
          {
            velocity[1] = 4710;
            direction = 5;
          }
          moveTimer = 100;
          aiState = 23;
          setState2(61);
          return;
        }
        // Bits 0x10 and 0x20 start get-up anims 72 or 73.
        if ((specialFlags & 0x10) != 0) {
          setAnim(72, false);
        } else if ((specialFlags & 0x20) != 0) {
          setAnim(73, false);
        }
        int[] offset = Core.toWorld(Core.specialData[Core.specialOffsets[specialIndex] + 8], Core.specialData[Core.specialOffsets[specialIndex] + 12]);
        // Side 1 adds the toWorld shift, side 0 subtracts it.
        if (side == 1)
        {
          screenPos[0] += offset[0];
          screenPos[1] += offset[1];
        }
        else
        {
          screenPos[0] -= offset[0];
          screenPos[1] -= offset[1];
        }
        // Bit 0x400 ends the move at once and sets moveDone.
        if ((specialFlags & 0x400) != 0)
        {
          moveDone = true;
          setState2(0);
          if (state == 2)
          {
            resetAi();
            clearAiTarget();
            return;
          }
        }
        break;
      }
      return;
    case 96: 
      if (frame == 6 && action == 96) {
        finishSpecial();
      }
      // falls through
    case 85: 
      {
        // At the data frame the receiver takes damage: a fixed 25600 for special indices 14 to 17,
        // otherwise the opponent's damage column 7.
        if (!animDone())
        {
          if (frame == Core.specialData[Core.specialOffsets[specialIndex] + 10])
          {
            if (specialIndex >= 14 && specialIndex <= 17) {
              takeDamage(25600);
            } else {
              takeDamage(damageTable[opponent.profileIndex][7]);
            }
            Core.playSound(8);
          }
          // Slide frames default to 8 to 11, and anims 114 and 115 use 11 to 15; at the first
          // slide frame anims 110/114 take slot 2 and 111/115 slot 0 on layer 1.
          int startFrame = 8;
          int frameSpan = 4;
          if ((anim == 110 || anim == 111) && frame == 8)
          {
            GameObject.setLayer(1, this);
            if (anim == 111) {
              GameObject.setSlot(0, this);
            } else {
              GameObject.setSlot(2, this);
            }
          }
          if (anim == 114 || anim == 115)
          {
            startFrame = 11;
            frameSpan = 5;
            if (frame == 11)
            {
              GameObject.setLayer(1, this);
              if (anim == 115) {
                GameObject.setSlot(0, this);
              } else {
                GameObject.setSlot(2, this);
              }
            }
          }
          // Bit 0x2000 marks a move that ends on the post; the first such fighter claims
          // climbOwner.
          if ((specialFlags & 0x2000) != 0 && frame == startFrame)
          {
            if (climbOwner == -1) {
              climbOwner = state;
            }
            Core.startEffect(10, true);
          }
          // Slides toward the corner post while climbing.
          if ((specialFlags & 0x2000) != 0 && frame >= startFrame && frame < startFrame + frameSpan)
          {
            // The target tile is reachX (>>10 into tiles) along x, signed by side, and reachY less
            // 20 units along y; each slide frame moves one axis by a frameSpan-th of the gap
            // between that landing point and the fixed ±165632 edge line.
            int reachX = Core.specialData[Core.specialOffsets[specialIndex] + 9];
            int rawReachY;
            int reachY = (rawReachY = Core.specialData[Core.specialOffsets[specialIndex] + 13]) - 20480;
            int[] offset = { 0, 0, 0 };
            int[] targetTile = { 0, 0 };
            int[] edge = { 0, 0, 0 };
            if (side == 1) {
              targetTile[0] = tilePos[0] + (reachX >> 10);
            } else {
              targetTile[0] = tilePos[0] - (reachX >> 10);
            }
            targetTile[1] = tilePos[1] + (reachY >> 10);
            int[] landing = Core.toWorld(Core.toFixed(targetTile[0], (long)(targetTile[0] * 1024)), Core.toFixed(targetTile[1], (long)(targetTile[1] * 1024)));
            if (anim == 110 || anim == 114)
            {
              if ((flags & 1) != 0)
              {
                edge[0] = screenPos[0];
                edge[1] = -165632;
                edge[2] = screenPos[2];
                screenPos[1] -= (landing[1] - edge[1]) / frameSpan;
                return;
              }
              edge[0] = 165632;
              edge[1] = screenPos[1];
              edge[2] = screenPos[2];
              screenPos[0] -= (landing[0] - edge[0]) / frameSpan;
              return;
            }
            if (anim == 111 || anim == 115)
            {
              if ((flags & 1) == 0)
              {
                edge[0] = screenPos[0];
                edge[1] = 165632;
                edge[2] = screenPos[2];
                screenPos[1] -= (landing[1] - edge[1]) / frameSpan;
                return;
              }
              edge[0] = -165632;
              edge[1] = screenPos[1];
              edge[2] = screenPos[2];
              screenPos[0] -= (landing[0] - edge[0]) / frameSpan;
            }
          }
          return;
        }
        // When the anim ends the draw order resets and the special is marked as no longer running.
        GameObject.resetDrawOrder();
        Core.specialRunning = false;
        // Post moves add 20480 to z and snap the edge axis to ±165632, the same line the slide
        // used.
        if ((specialFlags & 0x2000) != 0)
        {
          screenPos[2] -= -20480;
          if (anim != 110 && anim != 114)
          {
            if (anim == 111 || anim == 115) {
              if ((flags & 1) == 0) {
                screenPos[1] = 165632;
              } else {
                screenPos[0] = -165632;
              }
            }
          }
          else if ((flags & 1) != 0)
          {
            screenPos[1] = -165632;
          }
          else
          {
            screenPos[0] = 165632;
          }
        }
        // Bit 2 hands over to the run of action 61 as in action 84.
        if ((specialFlags & 2) != 0)
        {
          if (Core.abs(screenPos[0]) > Core.abs(screenPos[1]))
          {
            if (screenPos[0] > 0)
            {
              velocity[0] = -4710;
              direction = 7;
            }
            else
            {
              velocity[0] = 4710;
              direction = 6;
            }
          }
          else if (screenPos[1] > 0)
          {
            velocity[1] = -4710;
            direction = 9;
          }
          else
          {
            velocity[1] = 4710;
            direction = 5;
          }
          moveTimer = 100;
          aiState = 23;
          setState2(61);
          return;
        }
        if (health > 20) {
          getUpTimer = 30;
        } else {
          getUpTimer = 60;
        }
        // Landing anim by bit priority: 0x10000 gives 76 and 0x40 gives 75, both face up, while
        // 0x80 gives 74 face down; 0x200 toggles the mirror bit.
        if ((specialFlags & 0x10000) != 0)
        {
          setAnim(76, false);
          landFaceDown = false;
        }
        else if ((specialFlags & 0x40) != 0)
        {
          setAnim(75, false);
          landFaceDown = false;
        }
        else if ((specialFlags & 0x80) != 0)
        {
          setAnim(74, false);
          landFaceDown = true;
        }
        if ((specialFlags & 0x200) != 0) {
          flags ^= 1;
        }
        if ((specialFlags & 0x2000) != 0)
        {
          airborne = true;
          screenPos[2] = -20480;
        }
        // Bit 0x800 skips the landing move and returns to 0.
        if ((specialFlags & 0x800) != 0)
        {
          setState2(0);
          return;
        }
        int reachX = Core.specialData[Core.specialOffsets[specialIndex] + 9];
        int reachY = Core.specialData[Core.specialOffsets[specialIndex] + 13];
        // Ground landings move tilePos by the data reach in tile units, rebuild screenPos from it
        // and clamp each axis to ±81408; e.g. x = 90000 becomes 81408 and x = -90000 becomes
        // -81408.
        if ((specialFlags & 0x2000) == 0)
        {
          if (side == 1) {
            tilePos[0] += reachX >> 10;
          } else {
            tilePos[0] -= reachX >> 10;
          }
          tilePos[1] += reachY >> 10;
          tilePos[1] += airborne ? -20 : 0;
          screenPos = Core.toWorld(Core.toFixed(tilePos[0], (long)(tilePos[0] * 1024)), Core.toFixed(tilePos[1], (long)(tilePos[1] * 1024)));
          screenPos[2] = airborne ? -20480 : 0;
          if (!airborne && Core.abs(screenPos[0]) > 81408) {
            screenPos[0] = 81408 * Core.sign(screenPos[0]);
          }
          if (!airborne && Core.abs(screenPos[1]) > 81408) {
            screenPos[1] = 81408 * Core.sign(screenPos[1]);
          }
        }
        setState2(14);
        if (airborne)
        {
          alignHeight();
          alignCorner();
          return;
        }
        break;
      }
    case 86: 
      return;
    case 87: 
      if (animDone())
      {
        // climbOwner is taken when unclaimed or when the opponent is on the ground.
        if (Core.climbEffects)
        {
          if (climbOwner == -1 || !opponent.airborne) {
            climbOwner = state;
          }
          Core.startEffect(10, true);
        }
        stopMotion();
        airborne = true;
        GameObject.setLayer(1, this);
        // Slot 0 when x < y, else slot 2, matching bottomSide.
        if (screenPos[0] < screenPos[1])
        {
          bottomSide = true;
          GameObject.setSlot(0, this);
        }
        else
        {
          bottomSide = false;
          GameObject.setSlot(2, this);
        }
        // The climb ends by clearing the checkpoint and shifts, setting counterStep 3 and adding
        // one last targetPos step.
        if (lastCheckpoint != -1) {
          Core.clearCheckpoint(lastCheckpoint);
        }
        Core.shiftX = 0;
        Core.shiftY = 0;
        setState2(0);
        screenPos[2] = airborne ? -20480 : 0;
        alignHeight();
        counterStep = 3;
        screenPos[0] += targetPos[0];
        screenPos[1] += targetPos[1];
        return;
      }
      break;
    case 88: 
      if (animDone())
      {
        stopMotion();
        airborne = false;
        Core.shiftX = 0;
        Core.shiftY = 0;
        screenPos[0] += targetPos[0];
        screenPos[1] += targetPos[1];
        screenPos[2] = airborne ? -20480 : 0;
        setState2(0);
        alignHeight();
        counterStep = 3;
        return;
      }
      break;
    case 89: 
      stopMotion();
      // Blocking pushes this fighter 1024 per tick straight away from the opponent while a strike
      // is live: anims 11 to 13 at frame 5, anims 26, 28, 30 at frame 2, or within 40960 during
      // 44/48 from frame 4 (anim 51) or 42/46 from frame 2 (anim 50).
      if (opponent.anim != 11 && opponent.anim != 12 && opponent.anim != 13 || opponent.frame != 5)
      {
        if (distanceToOpponent < 40960 && (opponent.anim == 44 || opponent.anim == 48) && opponent.frame >= 4)
        {
          if (anim != 51) {
            setAnim(51, false);
          }
          int[] away = new int[3];
          Core.subtract(screenPos, opponent.screenPos, away);
          Core.normalize(away);
          Core.scale(1024, away);
          Core.add(screenPos, away, screenPos);
        }
        else if (opponent.anim != 28 && opponent.anim != 26 && opponent.anim != 30 || opponent.frame != 2)
        {
          if (distanceToOpponent < 40960 && (opponent.anim == 42 || opponent.anim == 46) && opponent.frame >= 2)
          {
            if (anim != 50) {
              setAnim(50, false);
            }
            int[] away = new int[3];
            Core.subtract(screenPos, opponent.screenPos, away);
            Core.normalize(away);
            Core.scale(1024, away);
            Core.add(screenPos, away, screenPos);
          }
        }
        else
        {
          if (anim != 51) {
            setAnim(51, false);
          }
          int[] away = new int[3];
          Core.subtract(screenPos, opponent.screenPos, away);
          Core.normalize(away);
          Core.scale(1024, away);
          Core.add(screenPos, away, screenPos);
        }
      }
      else
      {
        if (anim != 51) {
          setAnim(51, false);
        }
        int[] away = new int[3];
        Core.subtract(screenPos, opponent.screenPos, away);
        Core.normalize(away);
        Core.scale(1024, away);
        Core.add(screenPos, away, screenPos);
      }
      // Both block anims settle into loop anim 59.
      if (anim == 50 && animDone()) {
        setAnim(59, true);
      }
      if (anim == 51 && animDone()) {
        setAnim(59, true);
      }
      // A state 1 fighter keeps blocking only while holding 32784 on side 1 or 65600 on side 0.
      if (state == 1 && (side != 1 || !Core.keyHeld(32784)))
      {
        if (side == 0 && Core.keyHeld(65600)) {
          return;
        }
        setState2(0);
        return;
      }
      break;
    case 90: 
      // On the end, except for anim 73, the fighter moves to the opponent's spot plus
      // toWorld(36864, ±10240) signed by the mirror bit, and tilePos is rebuilt to match.
      if (animDone() && anim != 73)
      {
        screenPos[0] = opponent.screenPos[0];
        screenPos[1] = opponent.screenPos[1];
        if ((flags & 1) != 0)
        {
          int[] offset = Core.toWorld(36864, -10240);
          screenPos[0] -= offset[0];
          screenPos[1] -= offset[1];
        }
        else
        {
          int[] offset = Core.toWorld(36864, 10240);
          screenPos[0] += offset[0];
          screenPos[1] += offset[1];
        }
        setState2(0);
        if (state == 2) {
          resetAi();
        }
        tilePos = Core.toTile(screenPos);
        return;
      }
      break;
    case 91: 
      // Frame 4 takes the opponent's damage column 3.
      if (frame == 4)
      {
        Core.playSound(5);
        takeDamage(damageTable[opponent.profileIndex][3]);
      }
      if (animDone())
      {
        if (anim == 61) {
          setAnim(66, true);
        } else {
          setAnim(67, true);
        }
        setState2(14);
        if (state == 2)
        {
          aiState = 21;
          rageCooldown = 3;
          return;
        }
      }
      break;
    case 92: 
      // A grab that connects by frame 3 becomes the button prompt (18) when a state 1 fighter's
      // player fatigue is at least 51200 and the prompt is unused, a tug (2) when grounded and the
      // opponent is not in 97 or 120, and a tie-up (1) otherwise.
      if (frame >= 3 && isGrabbing())
      {
        if (state == 1 && Core.player.fatigue >= 51200 && !promptUsed())
        {
          Core.achievements |= 4;
          setState2(18);
          opponent.setState2(56);
          Core.player.fatigue = Core.toFixed(0, 0L);
          return;
        }
        if (!airborne && opponent.action != 97 && opponent.action != 120)
        {
          setState2(2);
          grappleCount = 0;
          return;
        }
        setState2(1);
        opponent.setState2(56);
        stopMotion();
        opponent.stopMotion();
        opponent.aiState = 20;
        if (opponent.action != 97 && opponent.action != 89 && opponent.action != 120) {
          grappleCount++;
        }
        pickGrapple();
        setAnim(grappleAnims[grappleType][0], false);
        opponent.setAnim(grappleAnims[grappleType][1], false);
        // When the fighters differ on both axes, both positions are saved as targets before the
        // opponent moves onto this fighter, so applyTarget can later put each back.
        if (opponent.screenPos[0] != screenPos[0] && opponent.screenPos[1] != screenPos[1])
        {
          targetPos[0] = screenPos[0];
          targetPos[1] = screenPos[1];
          targetPos[2] = screenPos[2];
          opponent.targetPos[0] = opponent.screenPos[0];
          opponent.targetPos[1] = opponent.screenPos[1];
          opponent.targetPos[2] = opponent.screenPos[2];
          opponent.applyTarget(screenPos);
        }
        GameObject.bringToFront(this);
        // The opponent copies this fighter's mirror bit so the paired anims line up.
        if ((flags & 1) != 0) {
          opponent.flags |= 1;
        } else {
          opponent.flags &= ~1;
        }
        return;
      }
      // The grab continues while its anim runs and isGrabbing holds; otherwise it returns to 0.
      if (!animDone() && isGrabbing()) {
        break;
      }
      setState2(0);
      return;
    case 93: 
      if (animDone())
      {
        GameObject.resetDrawOrder();
        setState2(0);
        if (state == 2)
        {
          resetAi();
          clearAiTarget();
        }
        moveDone = true;
        return;
      }
      break;
    case 94: 
      if (animDone())
      {
        // The fighter steps 10240 on both axes, signed by the mirror bit.
        if ((flags & 1) == 0)
        {
          screenPos[0] += 10240;
          screenPos[1] += 10240;
        }
        else
        {
          screenPos[0] -= 10240;
          screenPos[1] -= 10240;
        }
        setState2(0);
        if (state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    case 95: 
      // Frame 3 hands the opponent action 96 and returns; the anim's end returns to 0.
      if (frame == 3)
      {
        opponent.setState2(96);
        return;
      }
      if (animDone())
      {
        setState2(0);
        if (state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    case 97: 
      stopMotion();
      // The stun lasts 200 ms from stunStart.
      if (System.currentTimeMillis() - stunStart > 200L)
      {
        setState2(0);
        if (state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    case 98: 
    case 99: 
      {
        // The pair drift apart 1024 per tick after a broken tie-up until the anim ends.
        int[] away = new int[3];
        Core.subtract(screenPos, opponent.screenPos, away);
        Core.normalize(away);
        Core.scale(1024, away);
        Core.add(screenPos, away, screenPos);
        if (animDone())
        {
          lastActionTime = System.currentTimeMillis();
          setState2(0);
          if (state == 2)
          {
            resetAi();
            return;
          }
        }
        break;
      }
    case 100: 
      // When anim 126 ends both fighters move 51200 on each axis (negative for side 0) onto one
      // spot, and special data entries 0 to 7 give the anims, damage, flags and bonus; action
      // becomes 84 by direct assignment rather than setState2.
      if (anim == 126 && animDone())
      {
        int shift = side == 0 ? -51200 : 51200;
        screenPos[0] += shift;
        screenPos[1] += shift;
        opponent.screenPos[0] = screenPos[0];
        opponent.screenPos[1] = screenPos[1];
        Core.shiftX = 0;
        setAnim(Core.specialData[Core.specialOffsets[specialIndex] + 0], false);
        opponent.setAnim(Core.specialData[Core.specialOffsets[specialIndex] + 1], false);
        rageCooldown = recoveryFor(Core.specialData[Core.specialOffsets[specialIndex] + 0]);
        opponent.takeDamage(Core.specialData[Core.specialOffsets[specialIndex] + 2]);
        specialFlags = Core.specialData[Core.specialOffsets[specialIndex] + 6];
        opponent.setState2(85);
        applyBonus(Core.specialData[Core.specialOffsets[specialIndex] + 7]);
        action = 84;
        return;
      }
      break;
    case 101: 
      return;
    case 102: 
      if (animDone())
      {
        aiState = 21;
        setState2(14);
        setAnim(66, false);
        if (side == 0)
        {
          screenPos[0] += 20480;
          screenPos[1] += 20480;
          flags |= 1;
          return;
        }
        screenPos[0] -= 20480;
        screenPos[1] -= 20480;
        flags &= ~1;
        return;
      }
      break;
    case 103: 
      // Frame 2 deals damage column 3 and frame 3 forces the opponent into anim 61 at frame 1.
      if (frame == 3)
      {
        opponent.setAnim(61, false);
        opponent.frame = 1;
      }
      if (frame == 2) {
        opponent.takeDamage(damageTable[profileIndex][3]);
      }
      if (animDone())
      {
        setState2(0);
        if (state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    case 104: 
      if (animDone() && anim == 61)
      {
        setAnim(66, false);
        setState2(14);
        if (state == 2)
        {
          aiState = 21;
          rageCooldown = 3;
          return;
        }
      }
      break;
    case 105: 
      // The dash adds dashStep each tick until the anim ends, then the fighter lies down in action
      // 14.
      if (!animDone())
      {
        screenPos[0] += dashStep[0];
        screenPos[1] += dashStep[1];
        screenPos[2] += dashStep[2];
        return;
      }
      setAnim(66, false);
      setState2(14);
      return;
    case 106: 
      if (!animDone())
      {
        screenPos[0] -= dashStep[0];
        screenPos[1] -= dashStep[1];
        screenPos[2] -= dashStep[2];
        return;
      }
      setAnim(66, false);
      setState2(14);
      return;
    case 110: 
      // aiState 36 keeps this action open; otherwise its end flips the mirror bit and returns to
      // 0.
      if (animDone() && aiState != 36)
      {
        if ((flags & 1) == 0) {
          flags |= 1;
        } else {
          flags &= ~1;
        }
        setState2(0);
        return;
      }
      break;
    case 111: 
      if (animDone())
      {
        // Directions 2 and 8 first become a straight code, 5 or 6 and 7 or 9, on Core.rand(99) <
        // 50, so the switches below see 5, 6, 7 or 9.
        if (state == 1)
        {
          if (direction == 2) {
            direction = Core.rand(99) < 50 ? 5 : 6;
          }
          if (direction == 8) {
            direction = Core.rand(99) < 50 ? 7 : 9;
          }
          switch (direction)
          {
          case 2: 
            opponent.direction = 8;
            opponent.velocity[0] = (int)((long)Core.sinDeg(225) * baseSpeed >> 10);
            opponent.velocity[1] = (int)((long)Core.sinDeg(-135) * baseSpeed >> 10);
            break;
          case 5: 
            opponent.direction = 9;
            opponent.velocity[1] = -baseSpeed;
            opponent.velocity[0] = 0;
            break;
          case 6: 
            opponent.direction = 7;
            opponent.velocity[1] = 0;
            opponent.velocity[0] = -baseSpeed;
            break;
          case 7: 
            opponent.direction = 6;
            opponent.velocity[1] = 0;
            opponent.velocity[0] = baseSpeed;
            break;
          case 8: 
            opponent.direction = 2;
            opponent.velocity[0] = (int)((long)Core.sinDeg(45) * baseSpeed >> 10);
            opponent.velocity[1] = (int)((long)Core.sinDeg(45) * baseSpeed >> 10);
            break;
          case 9: 
            opponent.direction = 5;
            opponent.velocity[1] = baseSpeed;
            opponent.velocity[0] = 0;
            break;
          default: 
            break;
          }
          // The state 1 path also gives the opponent aiState 36, the value that holds action 110
          // open.
          opponent.resetAi();
          opponent.idle = false;
          opponent.aiState = 36;
          opponent.attacking = true;
          opponent.setState2(13);
        }
        else
        {
          if (direction == 2) {
            direction = Core.rand(99) < 50 ? 5 : 6;
          }
          if (direction == 8) {
            direction = Core.rand(99) < 50 ? 7 : 9;
          }
        }
        // This fighter runs along its direction at baseSpeed and the opponent gets the negated
        // velocity, so both enter run action 13 heading apart.
        switch (direction)
        {
        case 2: 
          opponent.direction = 8;
          velocity[0] = (int)((long)Core.sinDeg(45) * baseSpeed >> 10);
          velocity[1] = (int)((long)Core.sinDeg(45) * baseSpeed >> 10);
          velocity[2] = 0;
          break;
        case 5: 
          opponent.direction = 9;
          velocity[1] = baseSpeed;
          velocity[0] = 0;
          break;
        case 6: 
          opponent.direction = 7;
          velocity[1] = 0;
          velocity[0] = baseSpeed;
          break;
        case 7: 
          opponent.direction = 6;
          velocity[1] = 0;
          velocity[0] = -baseSpeed;
          break;
        case 8: 
          opponent.direction = 2;
          velocity[0] = (int)((long)Core.sinDeg(225) * baseSpeed >> 10);
          velocity[1] = (int)((long)Core.sinDeg(-135) * baseSpeed >> 10);
          velocity[2] = 0;
          break;
        case 9: 
          opponent.direction = 5;
          velocity[1] = -baseSpeed;
          velocity[0] = 0;
          break;
        default: 
          break;
        }
        attacking = true;
        setState2(13);
        opponent.velocity[0] = -velocity[0];
        opponent.velocity[1] = -velocity[1];
        opponent.attacking = true;
        opponent.setState2(13);
        return;
      }
      break;
    case 115: 
      if (animDone())
      {
        setState2(0);
        if (state == 2)
        {
          resetAi();
          clearAiTarget();
        }
        // The fighter then steps 61440 in x and 46080 in y, added for directions 2, 5, 6 and
        // subtracted for 7, 8, 9, and tilePos is rebuilt.
        switch (direction)
        {
        case 2: 
        case 5: 
        case 6: 
          screenPos[0] += 61440;
          screenPos[1] += 46080;
          break;
        case 7: 
        case 8: 
        case 9: 
          screenPos[0] -= 61440;
          screenPos[1] -= 46080;
          break;
        default: 
          break;
        }
        tilePos = Core.toTile(screenPos);
        return;
      }
      break;
    case 116: 
      // Sounds play at frames 6 and 9.
      if (frame == 6 || frame == 9) {
        Core.playSound(8);
      }
      if (animDone())
      {
        // The end follows the opponent's direction: 2, 5, 6 add (18432, 20480) and set the mirror
        // bit, while 7, 8, 9 subtract it and toggle the bit.
        switch (opponent.direction)
        {
        case 2: 
        case 5: 
        case 6: 
          screenPos[0] += 18432;
          screenPos[1] += 20480;
          flags |= 1;
          break;
        case 7: 
        case 8: 
        case 9: 
          screenPos[0] -= 18432;
          screenPos[1] -= 20480;
          flags ^= 1;
          break;
        default: 
          break;
        }
        setState2(14);
        rageCooldown = 3;
        setAnim(66, false);
        return;
      }
      break;
    case 117: 
      // Both fighters' mirror bits are forced to this fighter's side every tick of the hold.
      if (side == 1)
      {
        flags |= 1;
        opponent.flags |= 1;
      }
      else
      {
        flags &= ~1;
        opponent.flags &= ~1;
      }
      // Hold loop: grappleAnims column 0 leads into column 2, which alternates with holdAnimA
      // while holdCount stays positive; the opponent's action 118 spends holdCount, and at zero
      // this side moves to 119 on its next anim end.
      if (anim == grappleAnims[grappleType][0] && animDone())
      {
        setAnim(grappleAnims[grappleType][2], false);
        return;
      }
      if (anim == grappleAnims[grappleType][2] && animDone() && holdCount > 0)
      {
        setAnim(holdAnimA, false);
        return;
      }
      if (anim == holdAnimA && animDone() && holdCount > 0)
      {
        setAnim(grappleAnims[grappleType][2], false);
        aiState = 3;
        return;
      }
      if (holdCount == 0 && animDone())
      {
        setState2(119);
        return;
      }
      break;
    case 118: 
      // The held fighter's side of the loop, using columns 1 and 3 and holdAnimB; each loop takes
      // one from holdCount.
      if (anim == grappleAnims[grappleType][1] && animDone())
      {
        setAnim(grappleAnims[grappleType][3], false);
        return;
      }
      if (anim == grappleAnims[grappleType][3] && animDone() && holdCount > 0)
      {
        holdCount--;
        setAnim(holdAnimB, false);
        return;
      }
      if (anim == holdAnimB && animDone() && holdCount > 0)
      {
        setAnim(grappleAnims[grappleType][3], false);
        aiState = 3;
        return;
      }
      break;
    case 120: 
      // The fighter is held in place until holdUntil passes, then holdUntil and downed are
      // cleared.
      stopMotion();
      if (System.currentTimeMillis() > holdUntil)
      {
        setState2(0);
        holdUntil = 0L;
        downed = false;
        if (state == 2)
        {
          resetAi();
          return;
        }
      }
      break;
    default: 
      break;
    }
  }
}
