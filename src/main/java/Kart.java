/**
 * One of the two fighters in an arena bout; per-frame movement, animation choice, arena clamping
 * and kart-to-kart contact all run from update3, which works by state: 1 reads the player's keys
 * or touch input, 2 runs the AI through think(), and 3 runs a scripted update. Each kart reaches
 * the other through opponent, and many static fields (timers, choice and hit counters, scores,
 * distanceToOpponent) are shared by both instances, so either kart's update can change what the
 * other sees in the same frame. Per-profile tables have eight rows read by profileIndex.
 * Positions, speeds and radii are plain ints, and products with Game.cos are shifted right by 10,
 * so 1024 acts as one. Several steps read distanceToOpponent, so it should be current before the
 * collision and control logic run.
 */
final class Kart extends GameObject {

    public static final int[][] timingTable = {
        {6, 7, 7,  5, 20, 5}, {7, 7, 6,  6, 25, 1}, {6, 7, 10, 2, 10, 3},
        {8, 8, 4,  7, 30, 7}, {7, 6, 7,  5, 20, 4}, {4, 9, 8,  4, 15, 2},
        {10, 6, 6, 6, 25, 0}, {6, 10, 8, 4, 15, 6},
    };
    /**
     * Rows are read by profileIndex in handleControls: one walking key uses [1] when bit 0 of flip
     * is set and [0] otherwise, the other walking key does the reverse, and both remaining keys
     * use [2].
     */
    public static final int[][] speedTable = {    // [0], [1]: walking speeds, [2]: side-step speed
        {5120, 4096, 8192, 10240, 10240}, {6144, 5120, 8192, 10240, 10240},
        {5120, 4096, 8192, 10240, 10240}, {6144, 6144, 9216, 11264, 10240},
        {6144, 5120, 8192, 10240, 10240}, {4096, 4096, 7168, 10240, 10240},
        {7168, 7168, 10240, 11264, 10240}, {5120, 4096, 8192, 10240, 10240},
    };
    /**
     * Only [opponent.profileIndex][2] is read here, when a fall in collType 45 or 59 reaches the
     * ground, so the damage depends on the other kart's profile.
     */
    public static final int[][] radiusTable = {   // [2] is the damage dealt on landing
        {5120,  5120,  12288, 6144,  5120,  10240, 10240, 14336}, {5120,  5120,  12288, 6144,  5120,  10240, 10240, 14336},
        {5120,  5120,  12288, 6144,  5120,  10240, 10240, 14336}, {6144,  6144,  12288, 8192,  6144,  12288, 12288, 15360},
        {5120,  5120,  16384, 5120,  4096,  12288, 8192,  12288}, {6144,  6144,  12288, 8192,  7168,  12288, 12288, 16384},
        {5120,  5120,  16384, 5120,  4096,  12288, 8192,  10240}, {6144,  6144,  16384, 8192,  8192,  12288, 10240, 18432},
    };
    public static final int[] timeoutTable = {120, 120, 120, 120, 120, 120, 120, 120};

    public static final int[] DIRECTION_ORDER = { 1, 0, 2, 0, 3, 2, 1, 3 };

    public static final int[][] weightTable = {
        {80,20,0}, {80,20,0}, {80,20,0}, {60,20,20}, {20,40,40},
        {20,40,40}, {20,40,40}, {80,20,0}, {60,20,20}, {20,40,40},
    };
    public static final int[] difficultyThresholds = { 50, 55, 60, 65, 70, 75, 80, 50, 65, 80 };
    public static final int[] accelSteps           = { 20, 20, 40, 40, 60, 60, 60, 20, 40, 60 };
    public static final int[] cooldownTable        = { 80, 80, 60, 60, 40, 40, 40, 80, 60, 40 };
    public static final int[] levelTable           = { 20, 25, 30, 35, 40, 45, 50, 20, 35, 50 };

    public static final int[] frameTable = {  61440,  61440,  61440,  61440,  51200,  51200,  51200,  61440,  61440,  51200};
    public static final int[][] angleTable = {
        {162,165,195,168,171,198,174,177,180,120,117,123,183,186,189,192,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
        {4,4,7,7,4,6,7,6,6,4,5,6,9,9,9,9,1,1,2,2,5,6,3,4,4,4,4}};
    public static final int[][] bonusTable = {
        { 1200,1700,3000,4000,5000,6000,7000,8000,9000,10000}, { 1440,2040,3600,4800,6000,7200,8400,9600,10800,12000},
        { 1680,2380,4200,5600,7000,8400,9800,11200,12600,14000}
    };

    /**
     * boundsX and boundsY shrink the square limit for arenaType 3: each axis is clamped to 94720
     * minus the value plus 8192.
     */
    private static int boundsY;
    private static int boundsX;
    /**
     * Copied from position at the end of every update3 unless collType is 36, so during 36 it
     * keeps the position from before that state began.
     */
    private int[] lastPos = new int[3];
    public boolean active;
    public static int startTimer;
    public static int readyTimer;
    public static int roundTimer;
    public int attackKind = -1;
    public static boolean roundEnded;
    public static boolean roundPaused;
    public static long roundStartTime;
    public long lastActionTime = 0L;
    public static int hitCount;
    public static int previousChoice;
    public static int lastHitType;
    public static int hitStreak;
    public static int roundNumber;
    public static int[][] effectFrames;
    public static long effectStartTime;
    public static long lastEffectTime;
    public static int effectIndex;
    public static int choice;
    public static int pendingAction;
    public static int lastAction;
    public static int actionCount;
    public static boolean inputBlocked;
    public static boolean choiceLocked;
    public static int[] cameraOffset;
    public static int playerScore;
    public static int enemyScore;
    public static int playerWins;
    public static int enemyWins;
    public static int drawCount;
    public static int totalRounds;
    public static int winStreak;
    public static long matchStartTime;
    public static int matchTime;
    public static int maxRounds;
    public static final int knockbackDistance;
    public static int shakeFrames;
    public static boolean slowMotion;
    public int state2;
    public int aiTimer;
    public int[][] history;
    public int historyIndex;
    public int historyCount;
    public int[] targetPos;
    public int[] waypoint;
    public boolean idle;
    public boolean blocked;
    public boolean stunned;
    public int stunTimer;
    public int holdUntil;
    public int comboCount;
    public int comboTimer;
    public int hitsTaken;
    public int fallSpeed;
    public int animTimer;
    public int animStep;
    public boolean aiCharging;
    public boolean aiRetreating;
    public boolean aiDodging;
    public boolean aiWaiting;
    public long aiDecisionTime;
    public boolean pendingLink = false;
    public long lastHitTime;
    public static int fallTimer;
    public boolean knockedDown;
    public boolean recovering;
    public static boolean soundEnabled;
    public int profileIndex;
    public int skillLevel;
    public static boolean tutorialMode;
    public int collType = 0;
    public int previousCollType = 0;
    public int collTimer = 0;
    public int[] velocity;
    public Kart opponent;
    public int[] spawnPos;
    /**
     * Static, so both karts read and write the same value; the collision and control checks
     * compare it with radius sums and fixed thresholds such as 52224 and 153600.
     */
    public static int distanceToOpponent;
    public int lastFrameSet = -1;
    public int queuedState = -1;
    public int arenaType = 1;
    public int side = -1;
    public boolean isPlayer;
    public boolean attacking;
    public boolean bumped;
    public int direction;
    public int mass = 20;
    public int radius;
    public int health = 102400;
    public int lastHealth = 102400;
    public int damageTaken = 0;
    /**
     * -1 means no contact is being timed; resolveCollision stamps the first idle bump and returns
     * it to -1 once the karts are 3072 beyond touching.
     */
    public long collisionTime = -1L;
    public int attackStage = 0;
    /**
     * Selects the ground height: -20480 when set, 0 otherwise, for both falling and landing.
     */
    public boolean airborne = false;
    public int[] stats;
    public int baseSpeed;
    public int maxSpeed;
    public int acceleration;
    public boolean visible;
    public boolean frozen = false;
    public static byte selectedSlot;
    public static int[] touchDelta;

    static {
        // These local arrays repeat the values of cooldownTable, accelSteps and
        // difficultyThresholds and exist only inside this static block.
        int[] cooldowns = {80, 80, 60, 60, 40, 40, 40, 80, 60, 40};
        int[] steps = {20, 20, 40, 40, 60, 60, 60, 20, 40, 60};
        int[][] zones = {{40, 40, 60}, {40, 40, 60}, {40, 40, 60}, {40, 40, 60}, {20, 30, 60}, {20, 30, 60}, {20, 30, 60},
                {40, 40, 60}, {40, 40, 60}, {20, 30, 60}};
        int[] thresholds = {50, 55, 60, 65, 70, 75, 80, 50, 65, 80};
        int[] spacing = {25, 25, 25, 25, 20, 20, 20, 25, 25, 20};
        startTimer = -1;
        readyTimer = -1;
        Game.vector(20480, 0);
        roundTimer = -1;
        roundEnded = false;
        roundPaused = false;
        hitCount = -1;
        previousChoice = -1;
        lastHitType = -1;
        effectFrames = new int[][]{{135, 136, 141, 142, 138}, {144, 145, 147, 148, 150}, {153, 154, 156, 157, 159}};
        effectStartTime = -1L;
        lastEffectTime = 0L;
        choice = -1;
        pendingAction = -1;
        lastAction = -1;
        actionCount = 0;
        inputBlocked = false;
        choiceLocked = false;
        cameraOffset = Game.vector(0, -3072);
        playerScore = 0;
        enemyScore = 0;
        playerWins = 0;
        enemyWins = 0;
        drawCount = 0;
        totalRounds = 0;
        maxRounds = 5;
        // Assigned once here because the field is final; the four push vectors below are built
        // from it.
        knockbackDistance = Game.scaleLong(80, 81920L);
        int[][] pushDirections = {{knockbackDistance, 0, 0}, {-knockbackDistance, 0, 0}, {0, knockbackDistance, 0},
                {0, -knockbackDistance, 0}};
        shakeFrames = 20;
        slowMotion = false;
        soundEnabled = true;
        tutorialMode = false;
        selectedSlot = -1;
        touchDelta = new int[2];
    }

    // ── Main physics step ─────────────────────────────────────────────────────
    public final void update3() {
        // Only one of the three input sources runs per frame; states other than 1, 2 and 3 still
        // pass through the clamping, collision and flag steps below.
        switch (state) {
            case 1:
                updateZone();
                applyFall();
                handleControls();
                // Only the player path moves the kart directly from velocity, after handleControls
                // has set it for this frame.
                position[0] += velocity[0] / Game.speedDivisor;
                position[1] += velocity[1] / Game.speedDivisor;

                updateDistance(); chooseAction(velocity); update2();

                // A pending choice is resolved only during an attack action outside collType 13
                // and 14, and only if a choice is already waiting or input is not locked.
                if (isAttackAction()
                    && collType != 13 && collType != 14
                    && (choice >= 0 || !Game.isInputLocked())) {
                    // collType 9 stops steering on both karts so neither drifts while this kart
                    // moves to state 72.
                    if (collType == 9) {
                        clearSteering();
                        opponent.clearSteering();
                        switchState(72);
                    } else if (collType == 1) {
                        if (choice >= 0 && !inputBlocked && !choiceLocked) {
                            // Re-sending the same choice as previousChoice does nothing, so a held
                            // selection fires only once.
                            if (choice != previousChoice) {
                                if (hitCount != -1) {
                                    // When hits are counted the choice is shifted into a higher
                                    // band: choice 1 with hitCount 2 gives 1 + 6 + 3 = 10, and
                                    // choice 0 with hitCount 0 gives 3; while airborne choice 2 is
                                    // first turned into 1.
                                    if (airborne && choice == 2) {
                                        choice = 1;
                                    }
                                    choice = choice + hitCount * 3 + 3;
                                    pendingAction = choice;
                                    switchState(84);
                                    choice         = -1;
                                    hitCount       = -1;
                                    previousChoice = -1;
                                    Game.choiceVisible = false;
                                    // The shared choiceTimer decides whether the answer counts as
                                    // quick (under 10) or late, and is reset so the next prompt
                                    // starts from zero.
                                    if (Game.choiceTimer < 10) {
                                        Game.quickChoice = true;
                                    } else {
                                        Game.lateChoice = true;
                                    }
                                    Game.choiceTimer = 0;
                                } else {
                                    pendingAction = choice;
                                    switchState(84);
                                    choice         = -1;
                                    previousChoice = -1;
                                    Game.choiceVisible = false;
                                    if (Game.choiceTimer < 10) {
                                        Game.quickChoice = true;
                                    } else {
                                        Game.lateChoice = true;
                                    }
                                    Game.choiceTimer = 0;
                                }
                            }
                        } else if (!inputBlocked && !choiceLocked) {
                            choice         = -1;
                            previousChoice = -1;
                            Game.choiceVisible = false;
                            switchState(80);
                        }
                    }
                }
                break;
            case 2:
                updateZone();
                applyFall();
                updateDistance();
                think();
                update2();
                break;
            case 3:
                updateScripted();
                break;
            default:
                break;
        }

        if (collType != 36) {
            lastPos[0] = position[0];
            lastPos[1] = position[1];
        }

        // Karts in these states skip the arena clamp; 8, 9, 10, 72, 87, 88 and 96 are also exempt
        // from gravity in applyFall.
        if (this.collType != 14 && this.collType != 84 && this.collType != 85 && this.collType != 91 && this.collType != 90
            && this.collType != 96 && this.collType != 88 && this.collType != 87
            && this.collType != 8 && this.collType != 9 && this.collType != 10
            && this.collType != 72 && this.collType != 54 && this.collType != 55
            && this.collType != 53) {
            // keep the kart inside the current arena's shape
            switch (arenaType) {
                case 3:
                    keepInBounds();

                    // Worked example: with boundsY at 8192 the y limit is 94720, so y = -100000
                    // becomes -94720; Game.sign keeps the side the kart was on.
                    if (Game.abs(this.position[1]) >= 94720 - boundsY + 8192) {
                        this.position[1] = Game.sign(this.position[1]) * (94720 - boundsY + 8192);
                    }
                    if (Game.abs(this.position[0]) >= 94720 - boundsX + 8192) {
                        this.position[0] = Game.sign(this.position[0]) * (94720 - boundsX + 8192);
                    }
                    break;
                case 4:
                    // Square arena of half-width 81408; a charge (collType 13) that reaches the
                    // edge ends here: the player goes back to state 0 with state2 cleared, the AI
                    // is also reset and stops steering.
                    if (Game.abs(position[1]) >= 81408) {
                        position[1] = Game.sign(position[1]) * 81408;
                        if (collType == 13) {
                            if (state == 1) {
                                switchState(0);
                                state2 = 0;
                            } else if (state == 2) {
                                switchState(0);
                                reset();
                                clearSteering();
                            }
                        }
                    }
                    if (Game.abs(position[0]) >= 81408) {
                        position[0] = Game.sign(position[0]) * 81408;
                        if (collType == 13) {
                            if (state == 1) {
                                switchState(0);
                                state2 = 0;
                            } else if (state == 2) {
                                switchState(0);
                                reset();
                                clearSteering();
                            }
                        }

                    }
                    break;
                case 5:
                    keepInsideWalls();
                    break;
                case 6:
                case 9:
                    keepInsideBounds();
                    break;
                default:
                    break;
            }
        }

        // The scripted state moves without kart-to-kart contact or the flag update.
        if (state != 3) {
            resolveCollision();
        }
        boundsDirty = true;

        if (state != 3 && collType != 120 && collType != 97) {
            updateFlagBit();
        }
    }

    // Picks the walking animation from the movement direction.
    private void chooseAction(int[] inputAccel) {
        // With touch input the walking animation follows the dominant axis of touchDelta: a
        // horizontal or equal drag gives 5, a positive y drag 53, a negative one 54; an animation
        // already playing is left alone.
        if (Game.touchInput != null) {
            if (Game.abs(touchDelta[0]) >= Game.abs(touchDelta[1])) {
                if (frameSet != 5) {
                    playAnim(5, true);
                    return;
                }
            } else if (touchDelta[1] > 0) {
                if (frameSet != 53) {
                    playAnim(53, true);
                    return;
                }
            } else if (frameSet != 54) {
                playAnim(54, true);
                return;
            }
        } else if (collType == 0 && (Game.abs(inputAccel[0]) >= 512 || Game.abs(inputAccel[1]) >= 512)
                   && inputAccel[2] == 0) {
            int dx = inputAccel[0], dy = inputAccel[1];
            // side mirrors the rule: side 1 moving with both axes negative, or side 0 with both
            // positive, plays 7.
            if (side == 1 && dx < 0 && dy < 0 || side == 0 && dx > 0 && dy > 0) {
                if (frameSet != 7) {
                    playAnim(7, true);
                    return;
                }
            } else if (side == 1 && dx > 0 && dy < 0 || side == 0 && dx > 0 && dy < 0) {
                // The vertical screen offset to the opponent chooses between the two facings: 53
                // when the opponent is level or lower on screen, 55 otherwise.
                int oppDy = opponent.screenPos[1] - screenPos[1];
                if (oppDy >= 0) {
                    if (frameSet != 53) {
                        playAnim(53, true);
                        return;
                    }
                } else if (frameSet != 55) {
                    playAnim(55, true);
                    return;
                }
            } else if (side == 1 && dx < 0 && dy > 0 || side == 0 && dx < 0 && dy > 0) {
                int oppDy = opponent.screenPos[1] - screenPos[1];
                if (oppDy >= 0) {
                    if (frameSet != 52) {
                        playAnim(52, true);
                        return;
                    }
                } else if (frameSet != 54) {
                    playAnim(54, true);
                    return;
                }
            } else if (frameSet != 5) {
                playAnim(5, true);
                return;
            }
        } else if (collType == 0
                   && Game.abs(inputAccel[0]) < 1024 && Game.abs(inputAccel[1]) < 1024
                   && inputAccel[2] == 0
                   && frameSet != 5 && frameSet != 0 && frameSet != 1
                   && frameSet != 53 && frameSet != 54) {
            switchState(0);
        }
    }

    // Gravity: falls back to the ground level and lands.
    private void applyFall() {
        // Gravity is suspended in the listed states.
        if (collType != 10 && collType != 8 && collType != 9 && collType != 72
            && collType != 87 && collType != 88 && collType != 96) {
            // Each call adds 3584 to fallSpeed before moving: from z = 10240 at rest the kart
            // drops to 6656, then to -512, which is clamped to 0 and triggers landing (state 14,
            // and for the AI state2 21 with fallTimer 3); fallSpeed returns to 0 on the next call,
            // once z is no longer above ground.
            int gz = (airborne ? -20480 : 0);
            if (position[2] > gz) {
                fallSpeed += 3584;
                position[2] -= fallSpeed;
                if (position[2] < (airborne ? -20480 : 0)) {
                    position[2] = airborne ? -20480 : 0;
                    switchState(14);
                    if (state == 2) {
                        state2 = 21;
                        fallTimer = 3;
                    }
                }
            } else {
                fallSpeed = 0;
            }
        }
    }

    // ── Collision resolution between both karts ───────────────────────────────
    private void resolveCollision() {
        // No shoving happens while either kart is in an attack action or in collType 14 or 82, or
        // while state2 is 36; both bumped flags are cleared so no leftover decay runs.
        if (opponent.isAttackAction() || isAttackAction()
            || collType == 14 || opponent.collType == 14
            || opponent.collType == 82 || collType == 82
            || state2 == 36) {
            bumped = false;
            opponent.bumped = false;
        } else {
            int[] collisionNormal = Game.difference(position, opponent.position);
            // Karts at different heights never touch; any z difference ends the check.
            if (collisionNormal[2] != 0) return;

            int speed1  = Game.length(velocity);
            int speed2  = Game.length(opponent.velocity);
            // Contact is decided by speed times mass: at speed 10240 and mass 20 the weight is
            // 204800, and the side with the larger value wins.
            int weight1 = speed1 * mass;
            int weight2 = speed2 * opponent.mass;

            // A charging kart that outweighs the opponent passes its velocity to the opponent,
            // reverses its own with a factor of -512, marks both bumped and enters state 19; this
            // needs the opponent outside frame sets 11, 12 and 13 and outside collType 9 and 36.
            if (attacking && collType != 36 && opponent.collType != 36
                && opponent.collType != 9 && distanceToOpponent < radius + opponent.radius
                && weight1 > weight2
                && opponent.frameSet != 11 && opponent.frameSet != 13 && opponent.frameSet != 12) {
                // we attacked and they ate it
                Game.copy(opponent.velocity, velocity);
                if (opponent.mass != mass) {
                    // The ratio uses integer division of the masses: masses 20 and 40 give 0 and a
                    // ratio of 1024, while 40 and 20 give 2 and a ratio of -1024.
                    int ratio = (1 - opponent.mass / mass) * 1024;
                    Game.scale(ratio, opponent.velocity);
                }
                Game.scale(-512, velocity);
                opponent.bumped = true;
                bumped          = true;
                clearSteering();
                switchState(19);
            } else if (!opponent.isGuarding()
                       && collType != 36 && opponent.collType != 36
                       && attacking && distanceToOpponent < radius + opponent.radius
                       && weight1 > weight2) {
                // both exchange momentum then reset
                Game.copy(opponent.velocity, velocity);
                if (opponent.mass != mass) {
                    int ratio = (1 - opponent.mass / mass) * 1024;
                    Game.scale(ratio, opponent.velocity);
                }
                Game.scale(-512, velocity);
                opponent.bumped = true;
                bumped          = true;
                attacking       = false;
                switchState(0);
                opponent.attacking = false;
                opponent.switchState(0);
                opponent.reset();
            } else if (collType == 0 && distanceToOpponent < radius + opponent.radius) {
                // idle bump — separate
                if (collisionNormal[0] == 0 && collisionNormal[1] == 0 && arenaType == 4 && opponent.arenaType == 4) {
                    opponent.position[0] = Game.sign(opponent.position[0])
                                           * (Game.abs(opponent.position[0]) - 8192);
                    opponent.position[1] = Game.sign(opponent.position[1])
                                           * (Game.abs(opponent.position[1]) - 8192);
                } else {
                    Game.normalize(collisionNormal);
                    // The push length is the overlap: radii 5120 and 5120 at distance 8192 move
                    // the kart 2048 along the normal; on arenaType 4 the opponent is moved when
                    // this kart is at least as far from the origin, otherwise this kart moves.
                    Game.scale(radius + opponent.radius - distanceToOpponent, collisionNormal);
                    if (arenaType == 4 && Game.length(position) >= Game.length(opponent.position)) {
                        Game.add(opponent.position, collisionNormal, opponent.position);
                    } else {
                        Game.subtract(position, collisionNormal, position);
                    }
                }
                opponent.attacking = false;
                // The first idle bump with an idle opponent is timed; later bumps keep the
                // original stamp.
                if (collisionTime == -1L && opponent.collType == 0) {
                    collisionTime = System.currentTimeMillis();
                }
            }

            if (bumped) {
                // A bumped kart loses speed each call by a factor of 819: if 1024 means one, 10240
                // falls under 1024 after 11 calls, when bumped clears and steering stops.
                Game.scale(819, velocity);
                if (Game.length(velocity) < 1024) {
                    bumped = false;
                    clearSteering();
                }
            }
            // The reset needs a 3072 gap beyond touching, so brief separations do not restart the
            // contact timer.
            if (distanceToOpponent >= radius + opponent.radius + 3072) {
                collisionTime = -1L;
            }
        }
    }

    // ── Controls / physics force ───────────────────────
    private void handleControls() {
      // All controls are ignored while any of the shared timers sits at 0 or in collType 10.
      if (roundTimer == 0 || startTimer == 0 || readyTimer == 0 || this.collType == 10) {
        return;
      }
      // In collType 45 or 59 the kart falls on its own path; on reaching the ground it lands,
      // takes the opponent profile's landing damage, and frees an opponent whose state2 is 22 back
      // to idle.
      if (collType == 45 || collType == 59) {
        if (position[2] > (airborne ? -20480 : 0)) {
          fallSpeed += 3584;
          position[2] -= fallSpeed;
        } else {
          switchState(14);
          if (state == 2) {
            state2    = 21;
            fallTimer = 3;
          }
          takeDamage(radiusTable[opponent.profileIndex][2]);
          position[2] = airborne ? -20480 : 0;
          fallSpeed   = 0;
          if (opponent.state2 == 22) {
            opponent.state2 = 0;
            opponent.idle   = true;
          }
        }
      }

      int phaseDirInput = 0;
      // cancel a charge when the held key points away from it
      if (attacking && !isAttackAction() && state2 != 36 && collType != 36) {
          if (Game.isKeyDown(32784) && direction != 8) {
              Game.scale(512, velocity);
              attacking       = false;
              switchState(0);
              clearSteering();
          } else if (Game.isKeyDown(16388)
                     && (direction == 9 || direction == 6)) {
              Game.scale(512, velocity);
              attacking       = false;
              switchState(0);
              clearSteering();
          } else if (Game.isKeyDown(65600)
                     && direction != 2) {
              Game.scale(512, velocity);
              attacking       = false;
              switchState(0);
              clearSteering();
          } else if (Game.isKeyDown(131328)
                     && (direction == 5 || direction == 7)) {
              Game.scale(512, velocity);
              attacking       = false;
              switchState(0);
              clearSteering();
          }
      }
      // turn a running charge by 90°
      if (attacking && !bumped) {
        if (Game.isKeyDown(16388)) {
          if (direction == 8) {
            velocity[1] = 0;
            velocity[0] = -baseSpeed;
            direction   = 7;
            attacking   = true;
            switchState(13);
          } else if (direction == 2) {
            velocity[1] = baseSpeed;
            velocity[0] = 0;
            direction   = 5;
            attacking   = true;
            switchState(13);
          }
        } else if (Game.isKeyDown(131328)) {
          if (direction == 8) {
            velocity[1] = -baseSpeed;
            velocity[0] = 0;
            direction   = 9;
            attacking   = true;
            switchState(13);
          } else if (direction == 2) {
            velocity[1] = 0;
            velocity[0] = baseSpeed;
            direction   = 6;
            attacking   = true;
            switchState(13);
          }
        }
      }
      if (collType == 0) {
        // A charge starts only with both karts on the ground, outside arenaTypes 4 and 5, when the
        // opponent is not guarding or is more than 153600 away, and is not in frame sets 11, 12 or
        // 13.
        if (Game.isKeyPressed(1)
            && !airborne && !opponent.airborne && arenaType != 5
            && (!opponent.isGuarding() || distanceToOpponent > 153600 || airborne)
            && arenaType != 4
            && opponent.frameSet != 13 && opponent.frameSet != 12 && opponent.frameSet != 11) {
          steerTowardOpponent();
          attacking = true;
          switchState(13);
          Game.onChargeStart();
          return;
        }
        if (Game.isKeyDown(32784)) {
          // A double tap dashes at twice baseSpeed when far enough (over 52224) or when side is 1:
          // baseSpeed 5120 scales each cosine by 10240 before the shift right by 10.
          if (Game.isDoubleTap(32784) && (distanceToOpponent > 52224 || side == 1)
              && opponent.frameSet != 11 && opponent.frameSet != 13 && opponent.frameSet != 12) {
            velocity[0] = (int) ((long) Game.cos(225) * (2 * baseSpeed) >> 10);
            velocity[1] = (int) ((long) Game.cos(-135) * (2 * baseSpeed) >> 10);
            velocity[2] = 0;
            direction   = 8; attacking = true; switchState(13);
            return;
          }
          if (state == 1 && collType == 118) {
            return;
          }
          // Bit 0 of flip picks the speedTable column, so the same key walks at a different speed
          // depending on which way the kart faces.
          if ((flip & 1) != 0) {
            velocity[0] = Game.fixedMul(Game.cos(225), speedTable[profileIndex][1]);
            velocity[1] = Game.fixedMul(Game.cos(-135), speedTable[profileIndex][1]);
          } else {
            velocity[0] = Game.fixedMul(Game.cos(225), speedTable[profileIndex][0]);
            velocity[1] = Game.fixedMul(Game.cos(-135), speedTable[profileIndex][0]);
          }
          attackStage = 0;
        } else if (Game.isKeyDown(16388)) {
          if (state == 1 && collType == 118) {
            return;
          }
          // Side-steps always use column [2]: for profile 0 each component is Game.cos times 8192,
          // shifted right by 10.
          velocity[0] = (int) ((long) Game.cos(135) * speedTable[profileIndex][2] >> 10);
          velocity[1] = (int) ((long) Game.cos(-45) * speedTable[profileIndex][2]
                               >> 10);
          attackStage = 0;
        } else if (Game.isKeyDown(65600)) {
          if (Game.isDoubleTap(65600) && (distanceToOpponent > 52224 || side == 0)
              && opponent.frameSet != 11 && opponent.frameSet != 13 && opponent.frameSet != 12) {
            velocity[0] = (int) ((long) Game.cos(45) * (2 * baseSpeed) >> 10);
            velocity[1] = (int) ((long) Game.cos(45) * (2 * baseSpeed) >> 10);
            velocity[2] = 0;
            // This dash is normalized and then scaled by 2 * baseSpeed after the cosine components
            // are set.
            Game.normalize(velocity);
            Game.scale(2 * baseSpeed, velocity);
            direction   = 2;
            attacking   = true;
            switchState(13);
            return;
          }
          if ((flip & 1) != 0) {
            if (state == 1 && collType == 118) {
              return;
            }
            velocity[0] = Game.fixedMul(Game.cos(45), speedTable[profileIndex][0]);
            velocity[1] = Game.fixedMul(Game.cos(45), speedTable[profileIndex][0]);
          } else {
            velocity[0] = Game.fixedMul(Game.cos(45), speedTable[profileIndex][1]);
            velocity[1] = Game.fixedMul(Game.cos(45), speedTable[profileIndex][1]);
          }
          attackStage = 0;
        } else if (Game.isKeyDown(131328)) {
          if (state == 1 && collType == 118) {
            return;
          }
          velocity[0] = (int) ((long) Game.cos(315) * speedTable[profileIndex][2] >> 10);
          velocity[1] = (int) ((long) Game.cos(-225) * speedTable[profileIndex][2]
                               >> 10);
          attackStage = 0;
        } else if (collType == 0 && (!isOutsideArena() || arenaType == 4)) {
          switchState(0);
          clearSteering();
        }
      }

      // Speed is measured before any scaling or capping; a charge that has slowed below baseSpeed
      // ends here.
      int speed = Game.length3(velocity[0], velocity[1], velocity[2]);
      if (collType == 13 && speed < baseSpeed) {
        switchState(0);
        attacking = false;
      }

      if (attacking && !bumped && collType != 61) {
        Game.scale(1024, velocity);
      } else if (!bumped && collType != 61) {
        Game.scale(1024, velocity);
      } else if (collType == 61) {
        Game.scale(1024, velocity);
      }
      // cap the speed at maxSpeed
      if (speed > maxSpeed) {
        Game.scale((int) (((long) maxSpeed << 20) / speed >> 10),
            velocity);
      }
    }

    /**
     * Pushes the kart out of a central square of half-width 121344, split by the diagonals y = x
     * and y = -x into four zones; in each zone one coordinate is moved to the matching edge, so
     * (0, 50000) becomes (0, 121344), and a charge stops on contact.
     */
    private void keepInsideBounds() {
      if (collType == 87) {
        return;
      }
      if (position[0] <= position[1] && position[0] + position[1] >= 0
          && position[1] < 121344) {
        position[1] = 121344;
        if (collType == 13) switchState(0);
      }
      if (position[0] <= position[1] && position[0] + position[1] <= 0
          && position[0] > -121344) {
        position[0] = -121344;
        if (collType == 13) switchState(0);
      }
      if (position[0] >= position[1] && position[0] + position[1] <= 0
          && position[1] > -121344) {
        position[1] = -121344;
        if (collType == 13) switchState(0);
      }
      if (position[0] >= position[1] && position[0] + position[1] >= 0
          && position[0] < 121344) {
        position[0] = 121344;
        if (collType == 13) switchState(0);
      }
    }

    // Walls: x in [-209920, 168960], y in [-168960, 209920]; a charge into a wall stops.
    private void keepInsideWalls() {
      // A charge stops at the left wall only when it was heading into that wall (direction 7) or
      // is past a corner, in which case the other coordinate is clamped too; the AI then goes to
      // state2 10 with holdUntil cleared.
      if (position[0] < -209920) {
          position[0] = -209920;
          if (collType == 13 && (position[1] > 209920 || position[1] < -168960 || direction == 7)) {
            if (position[1] > 209920) {
              position[1] = 209920;
            } else if (position[1] < -168960) {
              position[1] = -168960;
            }
            attacking   = false;
            switchState(0);
            clearSteering();
            if (state == 2) {
              state2    = 10;
              holdUntil = 0;
            }
        }
      }
      // The right wall stops a charge with direction 6, or one past a corner, in the same way as
      // the left wall.
      if (position[0] > 168960) {
          position[0] = 168960;
          if (collType == 13 && (position[1] > 209920 || position[1] < -168960 || direction == 6)) {
            if (position[1] > 209920) {
              position[1] = 209920;
            } else if (position[1] < -168960) {
              position[1] = -168960;
            }
            attacking   = false;
            switchState(0);
            clearSteering();
            if (state == 2) {
              state2    = 10;
              holdUntil = 0;
            }
          }
      }
      // The lower y wall stops a charge with direction 9, or one beyond the x range.
      if (position[1] < -168960) {
          position[1] = -168960;
          if (collType == 13 && (position[0] < -209920 || position[0] > 168960 || direction == 9)) {
            if (position[0] > 168960) {
              position[0] = 168960;
            } else if (position[0] > 168960) {
              position[0] = -209920;
            }
            attacking   = false;
            switchState(0);
            clearSteering();
            if (state == 2) {
              state2    = 10;
              holdUntil = 0;
            }
          }
      }
      // The upper y wall stops a charge with direction 5, or one beyond the x range; the AI again
      // returns to state2 10.
      if (position[1] > 209920) {
          position[1] = 209920;
          if (collType == 13 && (position[0] < -209920 || position[0] > 168960 || direction == 5)) {
            if (position[0] > 168960) {
              position[0] = 168960;
            } else if (position[0] > 168960) {
              position[0] = -209920;
            }
            attacking   = false;
            switchState(0);
            clearSteering();
            if (state == 2) {
              state2    = 10;
              holdUntil = 0;
            }
          }
      }
    }
}
