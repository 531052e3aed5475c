/**
 * Drives paired two-character animation: it reads keys to pick a choice or start a grapple, sets
 * facing on both characters, steps looping hold moves that deal damage, and plays a scripted
 * two-stage sequence. Most state is static (holdMoves, holdIndex, crashCount, frameTimer, bestLap,
 * comboStep), so every instance and Game see the same values. Instance methods start an animation
 * on this kart and on its opponent together so the two stay in step. advanceScript is meant to be
 * called once per tick: frameTimer counts calls and bestLap is the step within the current stage.
 */
final class Kart extends GameObject {
  public static final int[] DIRECTION_ORDER = {1, 0, 2, 0, 3, 2, 1, 3};

  /**
   * Frame indices compared with frame in advanceScript to time sounds, the second character's
   * reaction and the change of pin.
   */
  static final int HIT_FRAME_TIER1 = 2;
  static final int HIT_FRAME_TIER2 = 3;
  static final int HIT_FRAME_TIER3 = 4;

  public static int hitCount;
  public static boolean finished;
  /**
   * Selects the holdMoves row that updateMove checks against.
   */
  public static int holdIndex;
  // Rows: {current frame set, unused here, own follow-up frame set, opponent's follow-up frame set}
  public static int[][] holdMoves;
  public static long elapsed;
  public static long deadline;
  public static int choice;
  /**
   * Counts advanceScript calls up to brakeAmount; it stops rising once it reaches that value.
   */
  public static long frameTimer;
  public static int cycleLength;
  /**
   * In advanceScript this is the step index within the current stage and the column used for
   * Game.captions.
   */
  public static int bestLap;
  public static int brakeAmount;
  /**
   * Stage of advanceScript: 0 or 1. When advanceReady is set at stage 1, the script ends.
   */
  public static int comboStep;
  /**
   * Set when a stage finishes and consumed on the next advanceScript call.
   */
  public static boolean advanceReady;
  /**
   * Static, so all karts share this count; it is not reset here.
   */
  public static int crashCount;
  public static boolean finisherReady;
  public int attackKind = -1;

  public int profileIndex;
  public Kart opponent;
  public static long lastTickTime;
  public boolean attacking2;
  /**
   * 0 or 1 swaps which key codes give choice 1 and choice 2. At the default -1 neither pair
   * matches.
   */
  public int side = -1;
  public boolean airborne = false;

  /**
   * Keys are checked in priority order and the first match wins; every choice path sets deadline
   * to -1.
   */
  public final void resolveState() {
    if (Game.isKeyPressed(16388)) {
      choice = 0;
      deadline = -1L;
      Game.moveName = "SUPLEX";
      return;
    }

    // Key codes are mirrored by side: 32784 gives choice 1 for side 0, while 65600 gives it for
    // side 1.
    if ((Game.isKeyPressed(32784) && side == 0) || (Game.isKeyPressed(65600) && side == 1)) {
      choice = 1;
      deadline = -1L;
      return;
    }

    if ((Game.isKeyPressed(65600) && side == 0) || (Game.isKeyPressed(32784) && side == 1)) {
      choice = 2;
      deadline = -1L;
      return;
    }

    // A grapple starts only when neither character is airborne. It puts this kart in state 110 and
    // the opponent in 111, then resets choice to -1.
    if (Game.isKeyPressed(1) && !airborne && !opponent.airborne) {
      setState2(110);
      opponent.setState2(111);
      opponent.attacking2 = true;
      clearEcho();
      Game.promptShown = false;
      deadline = -1L;
      choice = -1;
    }
  }

  /**
   * Kind 0 clears bit 0 of flip on both characters and kind 1 sets it, so both end with the same
   * bit; any other kind changes nothing.
   */
  public final void applyBitFlag(int kind) {
    switch (kind) {
      case 0:
        opponent.flip &= ~1;
        flip &= ~1;
        return;
      case 1:
        opponent.flip |= 1;
        flip |= 1;
        break;
      default:
        break;
    }
  }

  public final void updateMove() {
    // Key 262176 swaps a looping set for its counterpart (141 to 138, 147 to 150, 156 to 159) on
    // both sides, except while frameSet is 132.
    if (Game.isKeyPressed(262176) && frameSet != 132) {
      switch (frameSet) {
        case 141:
          playAnim(138, false);
          opponent.playAnim(139, false);
          break;
        case 147:
          playAnim(150, false);
          opponent.playAnim(151, false);
          break;
        case 156:
          playAnim(159, false);
          opponent.playAnim(160, false);
          break;
        default:
          break;
      }
    }
    if (isLastFrame()) {
      // While still on the row's current set, the row's follow-up sets start looping on both
      // sides.
      if (frameSet == holdMoves[holdIndex][0]) {
        playAnim(holdMoves[holdIndex][2], true);
        opponent.playAnim(holdMoves[holdIndex][3], true);
      } else {
        // Maps each counterpart back to its loop, e.g. 138 ends and 141/142 restart.
        switch (frameSet) {
          case 138:
            playAnim(141, false);
            opponent.playAnim(142, false);
            break;
          case 150:
            playAnim(147, false);
            opponent.playAnim(148, false);
            break;
          case 159:
            playAnim(156, false);
            opponent.playAnim(157, false);
            break;
          default:
            break;
        }
        // Damage comes from column 4 of this kart's radiusTable row. It is applied whenever a set
        // other than the row's current one ends, including sets not mapped above.
        opponent.takeDamage(radiusTable[profileIndex][4]);
        crashCount++;
        // On the fourth ending crashCount reaches 4, and both characters move to states 98 and 99.
        if (crashCount > 3) {
          setState2(98);
          opponent.setState2(99);
        }
      }
    }
  }

  // Runs the scripted two-stage sequence; a key press skips it.
  public final void advanceScript() {
    // Key 8192 ends the script at once and resets the timer and step.
    if (Game.isKeyPressed(8192)) {
      Game.scriptDone = true;
      frameTimer = 0;
      bestLap = 0;
      return;
    }

    // Stage 0 moves to stage 1 and resets the scene; at stage 1 the script ends instead.
    if (advanceReady && comboStep <= 1) {
      advanceReady = false;
      if (comboStep == 1) {
        Game.scriptDone = true;
        frameTimer = 0;
        bestLap = 0;
        brakeAmount = 20;
        return;
      } else {
        comboStep++;
      }

      frameTimer = 0;
      bestLap = 0;

      // Player1 stands 88 right of origin and player2 44 further right, both 129 below originY,
      // facing opposite ways.
      Game.player1.position = Game.toWorld(Game.originX + 88, Game.originY + 104 + 25);
      Game.player1.setPosFixed(Game.player1.position[0], Game.player1.position[1], Game.player1.position[2]);
      Game.player1.playAnim(0, true);
      Game.player1.flip |= 1;

      Game.player2.position = Game.toWorld(Game.originX + 88 + 44, Game.originY + 104 + 25);
      Game.player2.setPosFixed(Game.player2.position[0], Game.player2.position[1], Game.player2.position[2]);
      Game.player2.playAnim(0, true);
      Game.player2.flip &= ~1;
      Game.player2.visible = true;
      Game.player2.boundsDirty = true;

      clearEcho();
      Game.referee.playAnim(0, false);

      brakeAmount = 20;

      Game.screenId = 196;
      Game.refreshScreen();
    }
    // Captions need one row per stage, with at least 5 columns for stage 0 and 9 for stage 1
    // (steps 0 to 8).
    Game.currentCaption = Game.captions[comboStep][bestLap];

    switch (comboStep) {
      case 0:
        Game.player2.visible = false;
        cycleLength = 5;
        brakeAmount = 20;
        // frameTimer climbs from 0 to 20 over 20 calls, so the step advances on the 21st call.
        // With cycleLength 5, bestLap runs 1, 2, 3, 4, 0, and the wrap to 0 flags the stage as
        // done.
        if (frameTimer < brakeAmount) {
          frameTimer++;
        } else {

          brakeAmount = 20;
          bestLap++;
          bestLap %= cycleLength;

          frameTimer = 0;
          if (bestLap == 0) advanceReady = true;
        }

        // The referee plays set bestLap once, then loops bestLap + 6; the check stops the set
        // restarting every tick.
        if (Game.referee.frameSet != bestLap + 6 && Game.referee.frameSet != bestLap) {
          Game.referee.playAnim(bestLap, false);
        }

        if (Game.referee.isLastFrame()) {
          Game.referee.playAnim(bestLap + 6, true);
        }

        if (bestLap == 0) {
          playAnim(0, true);
        } else if (bestLap == 1) {
          if (frameSet != 5) playAnim(5, true);
        } else if (bestLap == 2) {
          if (frameSet != 7) playAnim(7, true);
        } else if (bestLap == 3) {
          if (frameSet != 54) playAnim(54, true);
        } else if (bestLap == 4) {
          if (frameSet != 53) playAnim(53, true);
        }
        break;
      case 1:
        brakeAmount = 20;
        Game.player2.boundsDirty = true;

        if (frameTimer < brakeAmount) {
          frameTimer++;
          // For the first 20 calls of step 0, both characters hold idle 18 either side of x 88,
          // and the method returns before sortLayer.
          if (bestLap == 0) {

            Game.referee.playAnim(0, true);
            Game.player1.position = Game.toWorld(Game.originX + 88 - 18 + 0, Game.originY + 104 + 25);
            Game.player1.setPosFixed(Game.player1.position[0], Game.player1.position[1], Game.player1.position[2]);
            Game.player2.position = Game.toWorld(Game.originX + 88 + 18 + 0, Game.originY + 104 + 25);
            Game.player2.setPosFixed(Game.player2.position[0], Game.player2.position[1], Game.player2.position[2]);
            playAnim(0, true);
            Game.player2.playAnim(0, true);
            return;
          }
        } else if (bestLap == 8) {
          bestLap = 0;
          advanceReady = true;
          clearEcho();
        }
        if (bestLap == 0) {
          bestLap = 1;
        } else if (bestLap == 1) {
          Game.referee.playAnim(16, false);
          playAnim(42, false);
          // frameTick 0 limits the sound to the first tick of the hit frame.
          if (frame == HIT_FRAME_TIER1 && frameTick == 0) Game.playSound(5);
          if (frame == HIT_FRAME_TIER2) Game.player2.playAnim(43, false);
          if (Game.player2.frameSet == 43 && Game.player2.isLastFrame()) {
            bestLap = 2;
            Game.referee.playAnim(0, false);
          }
        } else if (bestLap == 2) {
          Game.referee.playAnim(16, false);
          playAnim(46, false);
          if (frame == HIT_FRAME_TIER1 && frameTick == 0) Game.playSound(5);
          if (frame == HIT_FRAME_TIER3) Game.player2.playAnim(47, false);
          if (Game.player2.frameSet == 47 && Game.player2.isLastFrame()) {
            bestLap = 3;
            Game.referee.playAnim(0, false);
          }
        } else if (bestLap == 3) {
          Game.referee.playAnim(16, false);
          playAnim(44, false);
          if (frame == HIT_FRAME_TIER3 && frameTick == 0) Game.playSound(5);
          if (frame == HIT_FRAME_TIER3) Game.player2.playAnim(45, false);
          if (Game.player2.frameSet == 45 && Game.player2.isLastFrame()) {
            playAnim(0, true);
            Game.player2.playAnim(38, false);
            bestLap = 4;
          }
        } else if (bestLap == 4) {
          // Step 4 waits for player2's set 38. Before frame 3 it returns early; at frame 3 the pin
          // passes to the opponent.
          if (Game.player2.frameSet == 38) {
            if (Game.player2.isLastFrame()) {
              Game.player2.playAnim(0, true);
            } else if (frame < HIT_FRAME_TIER2) {
              return;
            } else {
              Game.referee.playAnim(12, false);
              playAnim(56, false);
              Game.player1.position = Game.toWorld(Game.originX + 88 - 9, Game.originY + 104 + 25);
              Game.player1.setPosFixed(Game.player1.position[0], Game.player1.position[1], Game.player1.position[2]);

              if (frame == HIT_FRAME_TIER2) {
                clearEcho();
                pinned = false;
                opponent.pinned = true;
              }
            }
          }
          // Holds until set 56 finishes before starting the 144/145 pair.
          if (frameSet == 56 && !isLastFrame()) return;
          Game.effectSprite.playAnim(16, true);
          Game.player2.flip |= 1;

          // The frameSet check makes this setup (clearing and spawning the echo, moving the pin)
          // run once per set rather than every tick.
          if (frameSet != 144) {
            playAnim(144, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }
          Game.player2.playAnim(145, false);
          Game.player2.position = Game.toWorld(Game.originX + 88 - 20, Game.originY + 104 + 25 + 1);
          Game.player2.setPosFixed(Game.player2.position[0], Game.player2.position[1], Game.player2.position[2]);

          if (Game.player2.frameSet == 145 && Game.player2.isLastFrame()) {
            bestLap = 5;
            Game.referee.playAnim(0, false);
          }
        } else if (bestLap == 5) {
          if (frameSet != 147) {
            playAnim(147, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }

          Game.player2.playAnim(148, false);
          // Step 5 ends on player2's last frame of any set other than 0.
          if (Game.player2.frameSet != 0 && Game.player2.isLastFrame()) {
            bestLap = 6;
            Game.effectSprite.playAnim(-1, true);
          }
        } else if (bestLap == 6) {
          Game.referee.playAnim(12, false);

          if (frameSet != 168) {
            playAnim(168, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }
          Game.player2.playAnim(169, false);
          if (Game.player2.frameSet == 169 && Game.player2.frame == 6) Game.playSound(8);
          if (Game.player2.frameSet != 0 && Game.player2.isLastFrame()) {
            bestLap = 7;
            clearEcho();
            playAnim(0, false);
            Game.referee.playAnim(21, true);
          }
        } else if (bestLap == 7) {
          if (Game.referee.frameSet != 21) Game.referee.playAnim(21, true);

          if (frameSet != 100) {
            playAnim(100, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }
          Game.player2.playAnim(101, false);
          // Step 7 ends on this kart's own last frame, not player2's.
          if (isLastFrame()) {
            bestLap = 8;
            frameTimer = 0;
            brakeAmount = 20;
          }
        } else if (bestLap == 8) {
          if (Game.referee.frameSet != 21) Game.referee.playAnim(21, true);
          this.playAnim(106, true);
          Game.player2.playAnim(107, true);
        }
        break;
      default:
        break;
    }
    // Runs on every call except the early returns above.
    GameObject.sortLayer(1);
  }
}
