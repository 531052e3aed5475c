/**
 * Simulates one kart in a two-kart duel inside a square arena. updateAi turns input and the
 * opponent's state into the next action through setState2, while keepInBounds and updateZone push
 * the kart back from the edges and sort its position into facing codes. Positions and velocities
 * are fixed-point integers, and direction vectors are built as Game.sin(angle) times a speed,
 * shifted right by 10. performAttackSequence and setVelocity advance a combo whose stage updateAi
 * drops after 900 ms without a hit. Many fields are static, so both karts read and write the same
 * copy; opponent, velocity, targetPos and cooldowns start null and must be assigned before the
 * per-frame methods run.
 */
final class Kart extends Actor {
   public static final int[] DIRECTION_ORDER = new int[] {1, 0, 2, 0, 3, 2, 1, 3};
   /**
    * Ten rows of three weights, each row summing to 100 (for example 60 + 20 + 20), so a row can
    * act as a percentage split over three outcomes.
    */
   public static final int[][] weightTable = new int[][]{
            {80, 20, 0}, {80, 20, 0}, {80, 20, 0}, {60, 20, 20}, {20, 40, 40}, {20, 40, 40}, {20, 40, 40}, {80, 20, 0}, {60, 20, 20}
            , {20, 40, 40}
         };
   /**
    * Holds ten entries, the same length as accelSteps below, so both can be indexed with the same
    * value.
    */
   public static final int[] difficultyThresholds = new int[] {50, 55, 60, 65, 70, 75, 80, 50, 65, 80};
   public static final int[] accelSteps = new int[] {20, 20, 40, 40, 60, 60, 60, 20, 40, 60};
   public static final int[] cooldownTable;
   public static final int[] levelTable;
   public static final int[] frameTable;
   public static final int[][] angleTable;
   public static final int[][] bonusTable;
   /**
    * Recomputed at the start of every keepInBounds call from the other axis's coordinate, so it
    * never carries over between calls.
    */
   private static int yMargin;
   private static int xMargin;
   /**
    * Predicted next position (position plus velocity) saved in keepInBounds and used by
    * refreshCheckpoint as the effect spawn point; only indices 0 and 1 are written.
    */
   private int[] lastPos = new int[3];
   public boolean active;
   /**
    * Shared by both karts; updateAi uses 0 to mean a grab is queued and -1 to mean none.
    */
   public static int rosterIndex;
   /**
    * Shared flag in updateAi: 0 queues a close-range attack for the next idle frame, which then
    * resets it to -1.
    */
   public static int endPhase;
   public int attackKind = -1;
   /**
    * When set, the next updateFlagBit call only toggles bit 0 of drawFlags and then clears this
    * flag.
    */
   public static boolean flipPending;
   public static long lastTickTime;
   /**
    * Time of the last combo step in milliseconds; 0 means no combo timer is running.
    */
   public long comboTimeMillis = 0L;
   public static int hitCount;
   public static int holdSlot;
   public static int countdown;
   public static int[][] costTable;
   public static long deadline;
   /**
    * Compared as a timestamp in updateAi, where an input is accepted only once more than 100 ms
    * have passed since it.
    */
   public static long elapsed;
   public static int choice;
   public static int lastActionG;
   public static int flagMask;
   public static int comboCount;
   public static int bonusCount;
   public static int extraCount;
   public static int comboStep;
   public static long bestLap;
   public static int cycleLength;
   public static int stepCount;
   public int state2;
   public int[] targetPos;
   public boolean blocked;
   public boolean ready = false;
   /**
    * Compared with Game.playerIndex in resetState to decide whether saved health carries over.
    */
   public int profileIndex;
   public int action = 0;
   public int[] velocity;
   public Kart opponent;
   /**
    * Six slots, all zeroed by resetState.
    */
   public int[] cooldowns;
   /**
    * Static, so it holds the last value written by either kart through updateDistance.
    */
   public static int distanceToOpponent;
   /**
    * Handle from Game.spawnEffect, or -1 when no effect is held.
    */
   public int lastCheckpoint = -1;
   public int lastHandle = -1;
   public int facing = 1;
   /**
    * -1 until updateAi first runs; after that, 0 when this kart is to the right of the opponent on
    * screen and 1 otherwise.
    */
   public int side = -1;
   public boolean flipped;
   public boolean attacking;
   public int direction;
   /**
    * Starting value, also restored by resetState unless saved health carries over.
    */
   public int health = 102400;
   public int lastHealth = 102400;
   public int fatigue = 0;
   public int attackStage = 0;
   public boolean airborne = false;
   public int baseSpeed;
   /**
    * Records which side of the diagonal x = y the airborne kart is on; updateZone moves the kart
    * between draw layers 0 and 2 when it crosses.
    */
   public boolean bottomSide;
   public static byte lastKeyByte;
   public static int[] lastSteer;

   // Pushes the kart back when it crosses one of the four arena edges.
   private void keepInBounds() {
      // The edge threshold for x shrinks as |y| grows, and the threshold for y shrinks as |x|
      // grows, so the allowed square narrows toward the corners. With a margin of 0, the right
      // edge triggers once x > 98816.
      xMargin = Game.divFixed(Game.mulFixed(Game.abs(this.position[1]), 8192), 189440) * 4;
      yMargin = Game.divFixed(Game.mulFixed(Game.abs(this.position[0]), 8192), 189440) * 4;
      if (this.position[0] > 94720 - xMargin / 2 + 4096) {
         // In action 13, hitting the right edge while heading in direction 2, 4 or 6 redirects the
         // kart toward the opponent and switches it to state 36 instead of pushing it back.
         if (this.action == 13
            && this.opponent.action != 11
            && this.opponent.action != 12
            && (this.direction == 2 || this.direction == 4 || this.direction == 6)) {
            // Saves the predicted next position; refreshCheckpoint at the end of the method spawns
            // its effect there.
            this.lastPos[0] = this.position[0] + this.velocity[0];
            this.lastPos[1] = this.position[1] + this.velocity[1];
            if (this.opponent.facing == 2
               && this.opponent.facing == 5
               && this.opponent.facing == 6
               && this.opponent.facing == 9) {
               this.velocity[1] = 0;
               this.velocity[0] = -this.baseSpeed;
            } else {
               this.approachOpponent(this.opponent, 0, true);
            }

            this.setState2(36);
         } else if (this.action == 0) {
            this.velocity[0] -= 4710;
            this.velocity[1] = 0;
         } else {
            // Moves the kart 1024 outward so that the overshoot term below is 1024 rather than
            // zero.
            if (this.position[0] == 94720) {
               this.position[0] += 1024;
            }

            // The push grows with the overshoot past 94720. Action 13 uses a different gain, and
            // action 88 divides the overshoot by 10240 instead of 71680, which gives a stronger
            // push for the same distance.
            this.velocity[0] -= Game.mulFixed(this.action == 13 ? Game.scaleFixed(16, 16384L) : 4710,
               Game.divFixed(this.position[0] - 94720, this.action == 88 ? 10240 : 71680));
         }
      }

      if (this.position[0] < -94720 + xMargin / 2 - 4096) {
         // Mirror of the right-edge case for the left edge, with directions 1, 8 and 7; the push
         // is added to velocity instead of subtracted.
         if (this.action == 13
            && this.opponent.action != 11
            && this.opponent.action != 12
            && (this.direction == 1 || this.direction == 8 || this.direction == 7)) {
            this.lastPos[0] = this.position[0] + this.velocity[0];
            this.lastPos[1] = this.position[1] + this.velocity[1];
            if (this.opponent.facing == 2
               && this.opponent.facing == 5
               && this.opponent.facing == 6
               && this.opponent.facing == 9) {
               this.velocity[1] = 0;
               this.velocity[0] = this.baseSpeed;
            } else {
               this.approachOpponent(this.opponent, 0, true);
            }

            this.setState2(36);
         } else if (this.action == 0) {
            this.velocity[0] += 4710;
            this.velocity[1] = 0;
         } else {
            if (-this.position[0] == 94720) {
               this.position[0] -= 1024;
            }

            this.velocity[0] += Game.mulFixed(this.action == 13 ? Game.scaleFixed(16, 16384L) : 4710,
               Game.divFixed(-this.position[0] - 94720, this.action == 88 ? 10240 : 71680));
         }
      }

      if (this.position[1] > 94720 - yMargin / 2 + 4096) {
         // Same logic on the y axis for the positive edge, with directions 1, 2 and 5; in the idle
         // case the x velocity is zeroed instead.
         if (this.action == 13
            && this.opponent.action != 11
            && this.opponent.action != 12
            && (this.direction == 1 || this.direction == 2 || this.direction == 5)) {
            this.lastPos[0] = this.position[0] + this.velocity[0];
            this.lastPos[1] = this.position[1] + this.velocity[1];
            if (this.opponent.facing == 2
               && this.opponent.facing == 5
               && this.opponent.facing == 6
               && this.opponent.facing == 9) {
               this.velocity[1] = this.baseSpeed;
               this.velocity[0] = 0;
            } else {
               this.approachOpponent(this.opponent, 0, true);
            }

            this.setState2(36);
         } else if (this.action == 0) {
            this.velocity[1] -= 4710;
            this.velocity[0] = 0;
         } else {
            if (this.position[1] == 94720) {
               this.position[1] += 1024;
            }

            this.velocity[1] -= Game.mulFixed(this.action == 13 ? Game.scaleFixed(16, 16384L) : 4710,
               Game.divFixed(this.position[1] - 94720, this.action == 88 ? 10240 : 71680));
         }
      }

      if (this.position[1] < -94720 + yMargin / 2 - 4096) {
         // Negative y edge, with directions 8, 4 and 9.
         if (this.action == 13
            && this.opponent.action != 11
            && this.opponent.action != 12
            && (this.direction == 8 || this.direction == 4 || this.direction == 9)) {
            this.lastPos[0] = this.position[0] + this.velocity[0];
            this.lastPos[1] = this.position[1] + this.velocity[1];
            if (this.opponent.facing == 2
               && this.opponent.facing == 5
               && this.opponent.facing == 6
               && this.opponent.facing == 9) {
               this.velocity[1] = -this.baseSpeed;
               this.velocity[0] = 0;
            } else {
               this.approachOpponent(this.opponent, 0, true);
            }

            this.setState2(36);
         } else if (this.action == 0) {
            this.velocity[1] += 4710;
            this.velocity[0] = 0;
         } else {
            if (-this.position[1] == 94720) {
               this.position[1] -= 1024;
            }

            this.velocity[1] += Game.mulFixed(this.action == 13 ? Game.scaleFixed(16, 16384L) : 4710,
               Game.divFixed(-this.position[1] - 94720, this.action == 88 ? 10240 : 71680));
         }
      }

      // Runs on every call, even when no edge was crossed, so the effect handle is always
      // replaced.
      this.refreshCheckpoint();
   }

   /**
    * Releases the previously spawned effect, if any, then spawns a new one at lastPos unless
    * facing is 2.
    */
   private void refreshCheckpoint() {
      if (this.lastCheckpoint != -1) {
         Game.releaseEffect(this.lastCheckpoint);
      }

      if (this.facing != 2) {
         this.lastCheckpoint = Game.spawnEffect(this.lastPos);
      }
   }

   /**
    * Always leaves lastHandle at -1, so calling it twice is harmless.
    */
   private void releaseSecondaryHandle() {
      if (this.lastHandle != -1) {
         Game.releaseEffect(this.lastHandle);
      }

      this.lastHandle = -1;
   }

   /**
    * Sorts the kart's position into a facing code and sets active; while blocked is true, nothing
    * changes.
    */
   private void updateZone() {
      if (!this.blocked) {
         // Action 85 with bit 8192 of flagMask set forces facing 0 and skips the zone checks.
         if (this.action == 85 && (flagMask & 8192) != 0) {
            this.facing = 0;
         } else {
            if (this.action == 9) {
               this.facing = 7;
            }

            if (this.action == 88) {
               this.facing = 8;
            }

            this.active = false;
            if (!this.airborne) {
               // On the ground, both |x| and |y| at or above 71168 give 4 (corner); exactly one of
               // them at or above 81408 gives 3 (edge strip, via XOR); both below 81408 give 1.
               // For example, (60000, 90000) gives 3.
               if (Game.abs(this.position[0]) >= 71168 && Game.abs(this.position[1]) >= 71168) {
                  this.facing = 4;
               } else if (Game.abs(this.position[0]) >= 81408 ^ Game.abs(this.position[1]) >= 81408) {
                  this.facing = 3;
               } else if (Game.abs(this.position[0]) < 81408 && Game.abs(this.position[1]) < 81408) {
                  this.facing = 1;
                  // active is true only deep inside, with both coordinates strictly within ±54784.
                  if (Game.abs(this.position[0]) < 54784 && Game.abs(this.position[1]) < 54784) {
                     this.active = true;
                  }
               } else {
                  this.facing = 0;
               }
            } else {
               // In the air, anything beyond ±121344 on either axis gives 5. Otherwise, x inside
               // (-68096, 41472) or y inside (-41472, 68096) gives 6, and anything else gives 9.
               if (this.position[0] < -121344 || this.position[1] > 121344 || this.position[0] > 121344 || this.position[1] < -121344) {
                  this.facing = 5;
               } else if (this.position[0] > -68096 && this.position[0] < 41472 || this.position[1] > -41472 && this.position[1] < 68096) {
                  this.facing = 6;
               } else {
                  this.facing = 9;
               }

               // Crossing the diagonal x = y moves the kart between draw layers 2 and 0, so that
               // it is drawn above or below depending on the side.
               if (this.bottomSide && this.position[0] > this.position[1]) {
                  this.bottomSide = false;
                  Actor.removeFromLayer(0, this);
                  Actor.addToLayer(2, this);
                  this.airborne = true;
               } else if (!this.bottomSide && this.position[0] < this.position[1]) {
                  this.bottomSide = true;
                  Actor.removeFromLayer(2, this);
                  Actor.addToLayer(0, this);
                  this.airborne = true;
               }
            }

            // The checkpoint effect is released whenever the kart is not in the edge strip (facing
            // 3); lastCheckpoint keeps its old value.
            if (this.facing != 3 && this.lastCheckpoint != -1) {
               Game.releaseEffect(this.lastCheckpoint);
            }
         }
      }
   }

   /**
    * True only for a grounded kart with either |coordinate| at least 82432; an airborne kart is
    * never outside.
    */
   private boolean isOutsideArena() {
      return Game.abs(this.position[0]) >= 82432 || Game.abs(this.position[1]) >= 82432 ? !this.airborne : false;
   }

   public final boolean isAttackAction() {
      return this.action == 117
            || this.action == 118
            || this.action == 79
            || this.action == 1
            || this.action == 2
            || this.action == 98
            || this.action == 56
            || this.action == 84
            || this.action == 85
            || this.action == 86
            || this.action == 18
            || this.action == 100
            || this.action == 101
            || this.action == 115
            || this.action == 116;
   }

   /**
    * Writes the static distanceToOpponent, which updateAi and isBehindOpponent read afterwards.
    */
   private void updateDistance() {
      distanceToOpponent = Game.distance(this.opponent.position, this.position);
   }

   /**
    * Guarding means the action is one of 14, 105, 37, 106, 38, 82 or 104 and the frame set is
    * neither 72 nor 73.
    */
   public final boolean isGuarding() {
      return this.action != 14 && this.action != 105 && this.action != 37 && this.action != 106 && this.action != 38 && this.action != 82 && this.action != 104 ? false
            : this.frameSet != 73 && this.frameSet != 72;
   }

   public final boolean hasSameAirState() {
      return this.airborne == this.opponent.airborne;
   }

   /**
    * When both karts are airborne, this kart cannot be hit while the opponent's action is 8, 9 or
    * 10; in every other case it returns true.
    */
   public final boolean canBeHit() {
      return this.airborne && this.opponent.airborne
            ? this.opponent.action != 8 && this.opponent.action != 9 && this.opponent.action != 10
            : true;
   }

   /**
    * Inside the safe zone means both coordinates lie within ±48640 (94720 - 46080). For example,
    * (40000, -50000) counts as outside because -50000 < -48640.
    */
   public final boolean isOutsideSafeZone() {
      return this.position[1] - 46080 >= -94720 && this.position[1] + 46080 <= 94720 && this.position[0] + 46080 <= 94720 && this.position[0] - 46080 >= -94720
         ? false
         : true;
   }

   /**
    * The four clauses cover the four corner squares, so the result equals both |x| and |y| lying
    * in [74240, 209920].
    */
   public final boolean isInDiagonalBand() {
      return this.position[1] >= -209920 && this.position[1] <= -74240 && this.position[0] <= 209920 && this.position[0] >= 74240
         ? true
         : (
               this.position[1] >= -209920 && this.position[1] <= -74240 && this.position[0] >= -209920 && this.position[0] <= -74240
                  ? true
                  : (
                     this.position[1] <= 209920 && this.position[1] >= 74240 && this.position[0] >= -209920 && this.position[0] <= -74240
                        ? true
                        : this.position[1] <= 209920 && this.position[1] >= 74240 && this.position[0] <= 209920 && this.position[0] >= 74240
                     )
               );
   }

   /**
    * Returns 3 when x > 48640 and y > 48640, 2 when both are below -48640, 0 for x low with y
    * high, 1 for x high with y low, and -1 otherwise. Example: (60000, 60000) gives 3.
    */
   public final int getQuadrant() {
      if (this.position[0] + 46080 > 94720 && this.position[1] + 46080 > 94720) {
         return 3;
      } else if (this.position[1] - 46080 < -94720 && this.position[0] - 46080 < -94720) {
         return 2;
      } else if (this.position[1] + 46080 > 94720 && this.position[0] - 46080 < -94720) {
         return 0;
      } else {
         return this.position[0] + 46080 > 94720 && this.position[1] - 46080 < -94720 ? 1 : -1;
      }
   }

   // Sets or clears bit 0 of the draw flags depending on the current action and direction.
   public final void updateFlagBit() {
      // Masking with -2 (all bits except bit 0) clears bit 0; OR with 1 sets it. A pending flip
      // toggles the bit and takes priority over every other rule.
      if (flipPending) {
         if ((this.drawFlags & 1) == 0) {
            this.drawFlags |= 1;
         } else {
            this.drawFlags &= -2;
         }

         flipPending = false;
      } else if (this.action != 8 && this.action != 72 && this.action != 55 && this.action != 54 && this.action != 90) {
         // Action 92 on either kart skips the direction rules; then only frame set 56 sets the bit
         // from side.
         if (this.action != 92 && this.opponent.action != 92) {
            if (this.action != 14
               && this.action != 105
               && this.action != 106
               && !this.isAttackAction()
               && this.action != 99
               && this.action != 45
               && this.action != 91
               && this.action != 104
               && this.action != 21
               && this.action != 93
               && this.action != 94) {
               // The fourth step of a combo in action 81 sets the bit from the movement direction:
               // directions 1, 2, 5 and 6 set it, and all others clear it.
               if (this.action == 81 && this.attackStage == 4 && this.attacking) {
                  switch (this.direction) {
                     case 1:
                     case 2:
                     case 5:
                     case 6:
                        this.drawFlags |= 1;
                        break;
                     default:
                        this.drawFlags &= -2;
                  }
               } else if (this.frameSet != 13 && this.frameSet != 12 && this.frameSet != 11) {
                  if (this.action != 48) {
                     // While Game.focusActor exists, the sign of lastSteer[0] sets that actor's
                     // bit instead of this kart's, and lastSteer must be non-null.
                     if (Game.focusActor != null) {
                        if (lastSteer[0] >= 0) {
                           Game.focusActor.drawFlags |= 1;
                        } else {
                           Game.focusActor.drawFlags &= -2;
                        }
                     } else if (!this.attacking) {
                        switch (this.action) {
                           case 9:
                           case 10:
                           case 29:
                              // Cases 9, 10 and 29 fall through into case 13, which only breaks,
                              // so the flipped result is kept.
                              if (this.flipped) {
                                 this.drawFlags |= 1;
                              } else {
                                 this.drawFlags &= -2;
                              }
                           case 13:
                           case 36:
                           case 61:
                           case 76:
                              break;
                           case 14:
                           case 37:
                           case 38:
                           case 45:
                           case 55:
                           case 82:
                              if (this.flipped) {
                                 this.drawFlags |= 1;
                              } else {
                                 this.drawFlags &= -2;
                              }
                              break;
                           case 54:
                              if (this.state != 3) {
                                 if (this.side == 0) {
                                    this.drawFlags |= 1;
                                 } else {
                                    this.drawFlags &= -2;
                                 }
                              }
                              break;
                           case 87:
                           case 88:
                              // Actions 87 and 88 use the side of the line y = -x; for example,
                              // (10, 5) lies above it, so the bit is cleared.
                              if (this.position[1] > -this.position[0]) {
                                 this.drawFlags &= -2;
                              } else {
                                 this.drawFlags |= 1;
                              }
                              break;
                           case 117:
                              // Action 117 sets both karts' bits together, so they always match.
                              if (this.side == 1) {
                                 this.drawFlags |= 1;
                                 this.opponent.drawFlags |= 1;
                              } else {
                                 this.drawFlags &= -2;
                                 this.opponent.drawFlags &= -2;
                              }
                              break;
                           case 118:
                              break;
                           default:
                              // In the default case, the kart faces the opponent: the bit is set
                              // when this kart is left of the opponent on screen.
                              if (this.screenPos[0] < this.opponent.screenPos[0]) {
                                 this.drawFlags |= 1;
                              } else {
                                 this.drawFlags &= -2;
                              }
                        }
                     }
                  }
               } else {
                  // Frame sets 11, 12 and 13 set the bit only for directions 2, 5 and 9.
                  switch (this.direction) {
                     case 0:
                     case 1:
                     case 3:
                     case 4:
                     case 6:
                     case 7:
                     case 8:
                     default:
                        this.drawFlags &= -2;
                        break;
                     case 2:
                     case 5:
                     case 9:
                        this.drawFlags |= 1;
                  }
               }
            }
         } else if (this.frameSet == 56) {
            if (this.side == 1) {
               this.drawFlags |= 1;
            } else {
               this.drawFlags &= -2;
            }
         }
      }
   }

   /**
    * Prepares the kart for a new round. Every static field it resets is shared, so resetting
    * either kart clears them for both.
    */
   final void resetState() {
      for (int slot = 0; slot < 6; slot++) {
         this.cooldowns[slot] = 0;
      }

      this.airborne = false;
      this.ready = false;
      deadline = -1L;
      choice = -1;
      lastActionG = -1;
      flagMask = -1;
      comboCount = 0;
      Game.lastInput = -1;
      lastKeyByte = -1;
      this.bottomSide = false;
      this.targetPos[2] = 0;
      this.clearSteering();
      // The player's kart in mode 2 on an odd round, or in mode 11 with carried rounds, takes the
      // saved health and fatigue. The saved values are then reset to defaults, so they are
      // consumed only once.
      if (this.profileIndex == Game.playerIndex && (Game.gameMode == 2 && Game.roundNumber % 2 == 1 || Game.gameMode == 11 && Game.carriedRounds > 0)) {
         this.health = Game.savedHealth;
         Game.savedHealth = 102400;
         this.lastHealth = Game.savedLastHealth;
         Game.savedLastHealth = 102400;
         this.fatigue = Game.savedFatigue;
         Game.savedFatigue = 0;
      } else {
         this.health = 102400;
         this.lastHealth = 102400;
         this.fatigue = 0;
      }

      // OR with -1 sets every bit, marking the whole screen for redraw.
      Game.redrawMask |= -1;
      // Removing from layers 2 and 0 before adding to layer 1 means the kart ends up only in layer
      // 1, whatever layer updateZone left it in.
      Actor.removeFromLayer(2, this);
      Actor.removeFromLayer(0, this);
      Game.chargeTotal = 0;
      Actor.addToLayer(1, this);
      this.setState2(0);
      // State 1 starts with bit 0 set and state 2 with it clear; other states keep their flag.
      if (this.state == 1) {
         this.drawFlags |= 1;
      } else if (this.state == 2) {
         this.drawFlags &= -2;
      }
   }

   public final void updateAi() {
      if (this.action == 0 && this.opponent.action == 0 && !this.airborne && !this.opponent.airborne) {
         Game.handleIdle();
      }

      // A combo step not followed by another within 900 ms drops the combo back to stage 0.
      if (this.comboTimeMillis != 0L && System.currentTimeMillis() - this.comboTimeMillis > 900L) {
         this.comboTimeMillis = 0L;
         this.attackStage = 0;
         Game.comboCounter = 0;
      }

      // Outside state 36, action 13 and frame sets 7, 53 and 55 allow either a close special on
      // release of key 2048 (distance below 36864) or a dash on key mask 262176 (distance at least
      // 40960).
      if (this.state2 != 36 && (this.action == 13 || this.frameSet == 7 || this.frameSet == 53 || this.frameSet == 55)) {
         if (Game.wasReleased(2048) && distanceToOpponent < 36864 && this.opponent.action != 14 && this.opponent.active) {
            this.clearSteering();
            this.opponent.clearSteering();
            this.setState2(115);
            Game.specialTriggered = true;
         } else if (Game.wasPressed(262176) && distanceToOpponent >= 40960) {
            switch (this.direction) {
               case 2:
                  this.playAnim(11, false);
                  // Diagonal dash: both components are sin(45) times 2252, shifted right by 10.
                  this.velocity[0] = (int)((long)Game.sin(45) * 2252L >> 10);
                  this.velocity[1] = (int)((long)Game.sin(45) * 2252L >> 10);
                  break;
               case 5:
                  this.playAnim(13, false);
                  this.velocity[1] = 2252;
                  break;
               case 6:
                  this.playAnim(12, false);
                  this.velocity[0] = 2252;
                  break;
               case 7:
                  this.playAnim(13, false);
                  this.velocity[0] = -2252;
                  break;
               case 8:
                  this.playAnim(11, false);
                  this.velocity[0] = (int)((long)Game.sin(225) * 2252L >> 10);
                  this.velocity[1] = (int)((long)Game.sin(-135) * 2252L >> 10);
                  break;
               case 9:
                  this.playAnim(12, false);
                  this.velocity[1] = -2252;
            }

            // After the dash, a guarding opponent or a distance above 40960 leads to state 81;
            // otherwise the kart goes to state 41.
            if (this.opponent.isGuarding() || distanceToOpponent > 40960) {
               this.setState2(81);
            } else {
               this.setState2(41);
            }

            this.attacking = false;
            return;
         }
      }

      if (this.action == 0) {
         this.state2 = 10;
         // side is recomputed on every idle frame from screen x, before any input is read.
         if (this.screenPos[0] - this.opponent.screenPos[0] > 0) {
            this.side = 0;
         } else {
            this.side = 1;
         }

         // A queued grab fires once the kart has reached the opponent within 30720 while the
         // opponent still guards; the queue is dropped as soon as the opponent stops guarding.
         if (rosterIndex == 0) {
            if (this.approachOpponent(this.opponent, 30720, false) && this.opponent.isGuarding()) {
               rosterIndex = -1;
               Game.actionTimer = 0;
               this.setState2(54);
               return;
            }

            if (!this.opponent.isGuarding()) {
               rosterIndex = -1;
            }
         } else if (endPhase == 0) {
            if (this.opponent.isGuarding() && this.facing != 4) {
               Game.actionTimer = 0;
               this.setState2(90);
            }

            endPhase = -1;
            return;
         }

         // Key 1 near a guarding opponent (within 153600, both grounded) either grabs right away
         // when close or queues the grab through rosterIndex.
         if (Game.isDown(1)) {
            if (this.opponent.isGuarding() && distanceToOpponent <= 153600 && !this.airborne && !this.opponent.airborne) {
               this.clearSteering();
               if (this.opponent.isGuarding() && this.approachOpponent(this.opponent, 30720, false)) {
                  Game.actionTimer = 0;
                  this.setState2(54);
                  return;
               }

               if (this.opponent.isGuarding()) {
                  rosterIndex = 0;
                  return;
               }
            }
         } else if (this.isBehindOpponent() && (this.side == 1 && Game.isDown(65600) || this.side == 0 && Game.isDown(32784)) && this.action != 13 && System.currentTimeMillis() - elapsed > 100L) {
            if (!this.isBehindOpponent()) {
               this.setState2(83);
               return;
            }

            if (!this.opponent.isGuarding()) {
               Game.resetKeys();
               this.setState2(92);
               return;
            }
         } else {
            // Against a guarding opponent closer than 29696, the attack is queued through endPhase
            // instead of started.
            if (Game.wasPressed(262176) && this.action != 13 && System.currentTimeMillis() - elapsed > 100L && this.opponent.isGuarding() && distanceToOpponent < 29696) {
               endPhase = 0;
               return;
            }

            if (Game.wasPressed(262176) && this.action != 13 && System.currentTimeMillis() - elapsed > 100L && this.opponent.isGuarding()) {
               // After picking 90 or 81, the case falls through to the default return; facing
               // codes not listed here start nothing.
               switch (this.facing) {
                  case 1:
                  case 3:
                  case 5:
                     if (distanceToOpponent <= 29696) {
                        this.setState2(90);
                     } else {
                        this.setState2(81);
                     }
                  default:
                     return;
               }
            } else if ((Game.wasPressed(262176) || Game.isHeld(262176))
               && this.action != 13
               && System.currentTimeMillis() - elapsed > 100L
               && !this.opponent.isGuarding()
               && this.opponent.frameSet != 13
               && this.opponent.frameSet != 12
               && this.opponent.frameSet != 11) {
               // attackKind records which input began the attack (0, 1 or 2), and
               // performAttackSequence uses it to pick animations.
               this.attackKind = 0;
               switch (this.facing) {
                  case 1:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 9:
                     // Range grows from 40960 to 61440 during a combo (stage above 1) or against
                     // an opponent in action 13. Example: distance 50000 at stage 2 gives 41,
                     // while at stage 0 it gives 81.
                     if ((this.attackStage > 1 || this.opponent.action == 13) && distanceToOpponent <= 61440 || distanceToOpponent <= 40960) {
                        this.setState2(41);
                     } else {
                        this.setState2(81);
                     }
                  default:
                     return;
               }
            } else if (((Game.wasPressed(8) || Game.isHeld(8)) && this.side == 1 || (Game.wasPressed(2) || Game.isHeld(2)) && this.side == 0)
               && this.opponent.frameSet != 13
               && this.opponent.frameSet != 12
               && this.opponent.frameSet != 11) {
               this.attackKind = 1;
               if (this.opponent.action == 14) {
                  this.setState2(81);
               } else {
                  switch (this.facing) {
                     case 1:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 9:
                        if ((this.attackStage > 1 || this.opponent.action == 13) && distanceToOpponent <= 61440 || distanceToOpponent <= 40960) {
                           this.setState2(41);
                        } else {
                           this.setState2(81);
                        }
                     default:
                        return;
                  }
               }
            } else if (((Game.wasPressed(512) || Game.isHeld(512)) && this.side == 1 || (Game.wasPressed(128) || Game.isHeld(128)) && this.side == 0)
               && this.opponent.frameSet != 13
               && this.opponent.frameSet != 12
               && this.opponent.frameSet != 11) {
               this.attackKind = 2;
               if (this.opponent.action == 14) {
                  this.setState2(81);
               } else {
                  switch (this.facing) {
                     case 1:
                     case 3:
                     case 4:
                     case 5:
                     case 6:
                     case 9:
                        if ((this.attackStage > 1 || this.opponent.action == 13) && distanceToOpponent <= 61440 || distanceToOpponent <= 40960) {
                           this.setState2(41);
                        } else {
                           this.setState2(81);
                        }
                     default:
                        return;
                  }
               }
            } else if (Game.wasPressed(2048)) {
               // Key 2048 chooses state 53 (with sound 7) unless facing is 4 with a distance above
               // 40960 or an opponent in action 14; in that case it chooses state 8 when the
               // opponent is not already in action 8 or 9.
               if (this.facing != 4 || this.opponent.action != 14 && distanceToOpponent <= 40960) {
                  this.clearSteering();
                  this.setState2(53);
                  Game.playSound(7, false);
               } else if (this.opponent.action != 8 && this.opponent.action != 9) {
                  this.clearSteering();
                  this.setState2(8);
               }
            } else if (Game.wasPressed(1024)) {
               // Key 1024 chooses state 87 in an edge strip, 88 in airborne zone 6, and otherwise
               // 89 when not in action 13.
               if (this.facing == 3) {
                  this.setState2(87);
               } else if (this.facing == 6) {
                  this.setState2(88);
               } else if (this.action != 13) {
                  this.setState2(89);
                  this.clearSteering();
               }
            } else if (Game.wasPressed(2) && this.side == 1 || Game.wasPressed(8) && this.side == 0) {
               // Stages 7 and 8 mark single attacks, which performAttackSequence finishes with one
               // fixed animation.
               this.attackStage = 7;
               if (!this.opponent.isGuarding() && distanceToOpponent <= 40960) {
                  this.setState2(41);
               } else {
                  this.setState2(81);
               }
            } else if (Game.wasPressed(128) && this.side == 1 || Game.wasPressed(512) && this.side == 0) {
               this.attackStage = 8;
               if (!this.opponent.isGuarding() && distanceToOpponent <= 40960) {
                  this.setState2(41);
               } else {
                  this.setState2(81);
               }
            }
         }
      }
   }

   /**
    * Some opponent actions rule it out, and so does a distance above 25600, except that opponent
    * actions 109, 97 and 120 stretch the limit to 40960.
    */
   public final boolean isBehindOpponent() {
      if (this.opponent.action == 114
            || this.opponent.action == 41
            || this.opponent.action == 13
            || this.opponent.action == 88
            || this.opponent.action == 87
            || this.opponent.action == 14) {
         return false;
      } else if (distanceToOpponent > 25600
         && (this.opponent.action != 109 && this.opponent.action != 97 && this.opponent.action != 120 || distanceToOpponent > 40960)) {
         return false;
      } else {
         // Screen offsets from the opponent. On side 1, offsets with both values at or below 0
         // count as behind; otherwise a negative dx must outweigh dy, or a negative dy must
         // outweigh dx. Example: dx = -100, dy = 50 gives true, but dx = -30, dy = 50 gives false.
         int dx = this.screenPos[0] - this.opponent.screenPos[0];
         int dy = this.screenPos[1] - this.opponent.screenPos[1];
         if (this.side == 1) {
            if (dx > 0 || dy > 0) {
               if (dx < 0) {
                  if (-dx > dy) {
                     return true;
                  }
               } else if (dy < 0 && -dy > dx) {
                  return true;
               }

               return false;
            }
         } else if (this.side == 0) {
            if (dx < 0 || dy < 0) {
               if (dx > 0) {
                  if (dx > -dy) {
                     return true;
                  }
               } else if (dy > 0 && dy > -dx) {
                  return true;
               }

               return false;
            }
         } else {
            return false;
         }

         return true;
      }
   }

   /**
    * Only state 1 adds to the shared Game.chargeTotal; all other states are ignored.
    */
   public final void addCharge(int amount) {
      if (this.state == 1) {
         Game.chargeTotal += amount;
      }
   }

   public final void performAttackSequence() {
      // Stage 2 and above (except 7 and 8) is the finisher. Kind 0 picks animation 44 or 48 at
      // random, kind 1 uses 44 and kind 2 uses 48; the combo then resets and keys are cleared.
      if (this.attackStage >= 2 && this.attackStage != 7 && this.attackStage != 8) {
         switch (this.attackKind) {
            case 0:
               if (Game.random(100) < 50) {
                  this.playAnim(44, false);
               } else {
                  this.playAnim(48, false);
               }
               break;
            case 1:
               this.playAnim(44, false);
               break;
            case 2:
               this.playAnim(48, false);
               break;
            default:
               break;
         }

         this.attackStage = 0;
         this.attackKind = -1;
         this.setVelocity(45, 465);
         Game.resetKeys();
      } else if (this.attackStage == 7) {
         this.playAnim(44, false);
         this.attackStage = 0;
         this.attackKind = -1;
         this.setVelocity(45, 465);
         Game.resetKeys();
      } else if (this.attackStage == 8) {
         this.playAnim(48, false);
         this.attackStage = 0;
         this.attackKind = -1;
         this.setVelocity(45, 465);
         Game.resetKeys();
      } else if (this.attackStage == 1) {
         this.attackStage++;
         if (this.attackKind == 1) {
            this.playAnim(42, false);
         } else {
            this.playAnim(46, false);
         }

         this.setVelocity(45, 465);
         this.comboTimeMillis = System.currentTimeMillis();
      } else {
         // Stage 0 or lower advances by one and plays 42 unless the kind is 2. The time is stamped
         // so updateAi can expire the combo after 900 ms.
         this.attackStage++;
         if (this.attackKind == 2) {
            this.playAnim(46, false);
         } else {
            this.playAnim(42, false);
         }

         this.setVelocity(45, 465);
         this.comboTimeMillis = System.currentTimeMillis();
      }
   }

   /**
    * x uses sin(angle) and y uses sin(90 - angle), the cosine, each times speed and shifted right
    * by 10. Side 0 negates both, so the push always points the same way relative to the opponent.
    * At angle 45, both components are equal.
    */
   public final void setVelocity(int angle, int speed) {
      if (this.side == 0) {
         this.velocity[0] = (int)((long)Game.sin(angle) * -speed >> 10);
         this.velocity[1] = (int)((long)Game.sin(90 - angle) * -speed >> 10);
      } else {
         this.velocity[0] = (int)((long)Game.sin(angle) * speed >> 10);
         this.velocity[1] = (int)((long)Game.sin(90 - angle) * speed >> 10);
      }
   }

   public final void chooseWanderMode() {
      // An airborne kart always gets mode 1 and one outside the safe zone gets 0; otherwise the
      // mode comes from Game.random(3).
      if (this.airborne) {
         hitCount = 1;
      } else if (this.isOutsideSafeZone()) {
         hitCount = 0;
      } else {
         hitCount = Game.random(3);
      }

      holdSlot = -1;
   }
}
