/**
 * Runs one AI-controlled kart per tick against its opponent, using a state machine held in state2.
 * think() first applies any leftover velocity for one frame set, works out which side of the
 * opponent the kart is on, parks the kart when Engine.aiPaused is set, and decides whether the
 * current state should drop back to state 0. Then the switch on state2 either acts this tick or
 * sets state2, aiChoice and cooldown for later ticks. Waypoint movement is shared: a state fills
 * history with points, sets brakeCounter to 0, difficulty to the number of points and aiChoice to
 * the state that follows, then hands control to state 9. Static fields such as distanceToOpponent,
 * hitCount, bestSlot, choice and rushStep are shared by every Kart instance. After the switch,
 * velocity is added to position and screenPos is recomputed from it.
 */
final class Kart extends GameObject {
    /**
     * Dereferenced on every tick of think() with no null check, so it must be set before the first
     * think() call.
     */
    public Kart opponent;
    /**
     * think() only reads this value: state 0 needs facing below 5 before it tries the timed corner
     * move, and other states test the opponent's facing against 1, 3 and 4.
     */
    public int facing = 1;
    /**
     * Set to 0 when this kart's screen x is greater than the opponent's and to 1 otherwise; it
     * stays -1 until think() first computes it.
     */
    public int side = -1;
    public boolean flipped;
    public boolean attacking;
    public int direction;
    public int radius;
    /**
     * Starts at 100 * 1024. State 0 treats an opponent below 20480 as low, and state 4 compares
     * this kart's health lead against 51200.
     */
    public int health = 100 * 1024;
    /**
     * Compared with Engine.fatigueLimit in states 3 and 25; the fatigue branch of state 25 resets
     * it to 0.
     */
    public int fatigue = 0;
    /**
     * Selects the z height used for targets (-20480 when set, 0 otherwise). State 8 sets it, and
     * moves the kart between layers, when the opponent is airborne.
     */
    public boolean airborne = false;
    public boolean bottomSide;
    /**
     * Added to position at the end of every tick, and also near the top of think() in frame set
     * 80. Only indices 0 and 1 are used, so it needs at least two elements.
     */
    public int velocity[];
    /**
     * Set on the opponent by state 25 on its fatigue branch.
     */
    public boolean pendingLink = false;
    public boolean active;
    /**
     * -1 means no attack kind; state 4 picks Engine.random(3) and clears it again before a
     * retreat.
     */
    public int attackKind = -1;
    public long timeMark = 0L;
    /**
     * Chooses between animations 73 and 72 when state 21 starts the get-up sequence.
     */
    public static boolean altMode;
    /**
     * Uses -1 as "none". State 25 offsets choice by 3 * hitCount + 3 when it is set, then clears
     * it.
     */
    public static int hitCount;
    /**
     * State 25 rolls again on the next tick whenever choice equals this value; it is set to -1
     * after a move is issued.
     */
    public static int bestSlot;
    /**
     * Set to -1 by state 3 when it hands over to state 25.
     */
    public static int queuedMove;
    public static int sharedCount;
    public static int sharedIndex;
    public static int[][] sharedGrid;
    public static long sharedTime;
    /**
     * Static, so it is shared by both karts; state 25 writes it and both state 25 and state 28
     * clear it back to -1.
     */
    public static int choice;
    public static boolean sharedFlag;
    /**
     * Reset to 0 by state 3 when the opponent is put into action 2.
     */
    public static int rushStep;
    public static final int LIMIT;
    public static int sharedState;
    /**
     * Static and only read in think(), so both karts see the same value; states 1, 3, 4, 8, 9, 12,
     * 19, 26 and 37 all gate their decisions on it.
     */
    public static int distanceToOpponent;
    // AI helpers
    public int aiChoice;
    /**
     * Waypoint list walked by state 9, which visits rows 0 to difficulty - 1. States 32 and 40
     * write row 1, so it needs at least two rows, and state 9 writes index 2 of each row, so every
     * row needs three entries.
     */
    public int history[][];
    /**
     * In state 9 this is the number of waypoints to visit; -1 means there is no route to follow.
     */
    public int difficulty;
    /**
     * Index of the waypoint state 9 is heading for; it counts up on each arrival, and -1 means the
     * route is finished or cancelled.
     */
    public int brakeCounter;
    /**
     * Reused scratch vector: the per-tick step in states 9 and 12, the retreat point in state 19,
     * and the saved start position that state 37 reads by sign. State 19 can replace it with a new
     * array from Engine.vector.
     */
    public int targetPos[];
    /**
     * Holds the per-tick step in state 19 and a copy of the opponent's position in state 12.
     */
    public int lastTargetPos[];
    // AI state
    public boolean idle;
    public boolean chasing;
    /**
     * State 21 treats it as a trigger for the get-up sequence and clears it once handled.
     */
    public boolean crashed;
    /**
     * Result of chooseTactic(); -1 makes state 0 choose again even when idle is false.
     */
    public int lastPathId;
    /**
     * Per-state tick counter: state 1 gives choices 4 and 7 at most about 25 ticks, state 10 waits
     * a single tick, and state 23 counts it down to 0.
     */
    public int moveTimer;
    /**
     * Step counter for state 8: 0 plans the corner route, 1 starts action 8, 2 to 34 wait, 35
     * decides what follows, and -1 is set when that decision sends the kart to state 20.
     */
    public int frameCount;
    /**
     * Holds the x coordinate of the corner chosen by state 8, copied into history[0][0].
     */
    public int bounceCount;
    /**
     * Holds the y coordinate of the corner chosen by state 8, copied into history[0][1].
     */
    public int idleTicks;
    /**
     * Counts down by one on each tick where none of the return-to-state-0 branches fires; states
     * set 999 to stay put for a long time, or 15 and 8 for a short retreat.
     */
    public int cooldown;
    /**
     * Incremented on every tick where the kart is both blocked and idle.
     */
    public int phase;
    /**
     * When set, state 9 keeps walking even onto points Engine.isWalkable rejects, and the
     * top-of-tick check never sends the kart back to state 0 through the not-moving branch.
     */
    public boolean blocked;
    /**
     * In state 12, false means the next tick only copies the opponent's position and sets this
     * flag; true means the kart is closing in.
     */
    public boolean countering;
    /**
     * Blocks the lunge and grab in state 12 while set; state 12 clears it when the chase ends.
     */
    public boolean attacking2;
    /**
     * State 20 reads it and then clears it every tick, so it only counts if it was set again since
     * the previous tick.
     */
    public boolean onGround;
    /**
     * Wall-clock time in milliseconds from System.currentTimeMillis(); state 0 tries the corner
     * move only if more than 30000 ms have passed since this value.
     */
    public long lastAttackTime;
    /**
     * Cleared by state 21 each time its get-up trigger fires.
     */
    public boolean ready = false;
    /**
     * Wall-clock deadline in milliseconds; once System.currentTimeMillis() passes it, state 21
     * starts getting up.
     */
    public long holdUntil;
    /**
     * Row of Engine.aiProfiles for this kart; columns 9, 10, 11 and 19 are compared against
     * Engine.random(99) as chances out of about 100.
     */
    public int profileIndex;
    /**
     * Selects the case run by think() on each tick; states 27 and 36 have no case of their own, so
     * the switch does nothing while the kart is in them.
     */
    public int state2;
    public static final int DIRECTION_ORDER[] = new int[]{1, 0, 2, 0, 3, 2, 1, 3};
    /**
     * Ten rows of three weights; every row adds up to 100 (80+20+0, 60+20+20, 20+40+40).
     */
    public static final int weightTable[][] = new int[][]{
            {80, 20, 0},
            {80, 20, 0},
            {80, 20, 0},
            {60, 20, 20},
            {20, 40, 40},
            {20, 40, 40},
            {20, 40, 40},
            {80, 20, 0},
            {60, 20, 20},
            {20, 40, 40}
    };
    /**
     * Ten entries, one for each row of weightTable.
     */
    public static final int difficultyThresholds[] = new int[]{
            50, 55, 60, 65, 70, 75, 80, 50, 65, 80
    };
    public static final int angleTable[][];

    /**
     * Current action code, compared against many values across the switch; state 12 sets it to 13
     * directly while chasing, and state 20 clears the opponent's to 0.
     */
    public int action = 0;
    /**
     * Sub-step inside states 30 and 31; a state must set it to 0 before entering either of them.
     */
    public int counterStep = 0;

    /**
     * Must run once per game tick, with opponent, velocity, history, targetPos and lastTargetPos
     * all non-null. The order matters: side is updated before the switch so states see this tick's
     * facing, and position is integrated after the switch so any velocity a state sets moves the
     * kart in the same tick.
     */
    public final void think() {
        // The last clause requires frameSet == 80, so this extra step only happens in that frame
        // set; together with the update at the end of think(), the kart moves by twice its
        // velocity in such a tick.
        if ((action == 82 || opponent.frameSet == 11 || opponent.frameSet == 13 ||
            opponent.frameSet == 12 || frameSet == 80) && frameSet == 80) {
            position[0] += velocity[0];
            position[1] += velocity[1];
        }
        // Side is frozen while isAttackAction() is true, so an attack keeps the facing it started
        // with.
        if (!isAttackAction()) {
            if (screenPos[0] - opponent.screenPos[0] > 0) // compare opponent screenpos.
                side = 0;
            else
                side = 1;
        }
        // While Engine.aiPaused is set, any state outside this list is reset and parked in state
        // 10, which waits a tick and then returns to state 0; the listed states carry on
        // unchanged.
        if (Engine.aiPaused
                && state2 != 10 && state2 != 0
                && state2 != 9 && state2 != 16
                && state2 != 20 && state2 != 8 && state2 != 21
                && state2 != 22 && state2 != 24 && state2 != 27
                && state2 != 29 && state2 != 30 && state2 != 31
                && state2 != 34 && state2 != 35 && state2 != 36) {
            this.reset();
            state2 = 10;
        }
        // Only one of these branches runs per tick, and cooldown only decreases in the last one. A
        // blocked idle kart goes to state 27, which has no case below, and phase counts those
        // ticks.
        if (blocked && idle) {
            state2 = 27;
            phase++;
        } else if (cooldown <= 0 && !this.inMovingState() && position[2] <= (airborne ? -20480 : 0) && !blocked) {
            this.clearSteering();
            this.setState2(0);
            state2 = 0;
            idle = true;
        } else if (cooldown <= 0 && state2 == 19 || airborne && attacking) {
            this.clearSteering();
            this.setState2(0);
            state2 = 0;
            idle = true;
        } else {
            // For example, a cooldown of 200 lasts about 200 ticks, unless a branch above forces
            // state 0 first.
            cooldown--;
        }

        switch (state2) {
            case 0:
                // 30 seconds since the last attempt
                if ((System.currentTimeMillis() - lastAttackTime > 30000) && Engine.abs(position[0]) >= 14848 && Engine.abs(position[1]) >= 14848
                        && facing < 5 && opponent.facing != 3 && opponent.facing != 4 &&
                        opponent.action != 8 && opponent.action != 9
                        && distanceToOpponent > 59392 &&
                        Engine.aiProfiles[profileIndex][10] >= Engine.random(99) && action != 72) {
                    // Storing the time makes the next attempt wait another 30000 ms; the saved
                    // position goes into targetPos so state 37 can choose its corner from the
                    // signs.
                    lastAttackTime = System.currentTimeMillis();
                    state2 = 37;
                    targetPos[0] = position[0];
                    targetPos[1] = position[1];
                    cooldown = 200;
                    break;
                }
                // Against a grounded, guarding opponent below 20480 health, countdown() replaces
                // picking a new tactic.
                if (!opponent.airborne && opponent.health < 20480 && opponent.isGuarding()) {
                    this.countdown();
                } else {
                    // A new tactic is only chosen when the last one has finished (idle) or none
                    // exists, so state 0 does not keep picking again while a plan is running.
                    if (idle || lastPathId == -1) {
                        lastPathId = this.chooseTactic();
                        idle = false;
                        this.updateState();
                    }
                }
                break;
            // Approach phase: aiChoice holds the planned attack, and the kart closes in until that
            // attack's distance condition holds.
            case 1:
                if (action == 89)
                    this.setState2(0);
                // Choice 6 only makes sense against a guarding opponent, so it falls back to
                // choice 4 otherwise.
                if (aiChoice == 6 && !opponent.isGuarding()) aiChoice = 4;
                // Choices 4 and 7 are given at most 26 ticks of approach; every other choice keeps
                // approaching with no limit.
                if (!(aiChoice == 4 || aiChoice == 7) || moveTimer <= 25) {
                    moveTimer++;
                    if (airborne && opponent.airborne) {
                        // Each pair compares -x with y, which tells which side of the line y = -x
                        // a kart is on; when both karts are airborne on opposite sides, the kart
                        // switches to the state 31 sequence.
                        if ((-position[0] > position[1] && -opponent.position[0] < opponent.position[1])
                                || (-position[0] < position[1] && -opponent.position[0] > opponent.position[1])) {
                            state2 = 31;
                            counterStep = 0;
                            cooldown = 999;
                        }
                    }
                    // If exactly one of the two karts is airborne, the approach is abandoned and a
                    // new tactic is chosen.
                    if (airborne && !(opponent.airborne) || (!airborne && opponent.airborne)) {
                        idle = true;
                        state2 = 0;
                    }
                    if (aiChoice == 10 && distanceToOpponent <= 40960 && opponent.action != 87 && opponent.action != 88) {
                        this.setState2(0);
                        state2 = 10;
                        moveTimer = 0;
                    } else if ((isBehindOpponent() && aiChoice == 26)
                            || (distanceToOpponent <= 40960 && aiChoice == 4
                            && Engine.abs(Engine.zoneOf(position) - Engine.zoneOf(opponent.position)) < 7)) {
                        // pickAttackKind() becomes the next state directly, and aiChoice is
                        // cleared because the plan is now being carried out.
                        aiChoice = this.pickAttackKind();
                        moveTimer = 0;
                        state2 = aiChoice;
                        aiChoice = -1;
                    } else {
                        // The target sits 20480 off the opponent on both axes, on the side picked
                        // by comparing dx with -dy. Example: self (0,0), opponent (40960,10240):
                        // 40960 > -10240, so the target is (20480,-10240).
                        int[] target = new int[3];
                        target[0] = (opponent.position[0] - position[0] > position[1] - opponent.position[1])
                                ? opponent.position[0] - 20480
                                : opponent.position[0] + 20480;
                        target[1] = (opponent.position[0] - position[0] > position[1] - opponent.position[1])
                                ? opponent.position[1] - 20480
                                : opponent.position[1] + 20480;
                        // The z of the target follows the kart's own height so approachPoint moves
                        // only in the plane.
                        target[2] = airborne ? -20480 : 0;
                        // Called with a step of 1024, after which the choice-specific distance
                        // checks below may start the planned attack.
                        this.approachPoint(target, 1024, false);
                        if (aiChoice == 6 && distanceToOpponent < 30720) {
                            moveTimer = 0;
                            state2 = aiChoice;
                            aiChoice = -1;
                        } else if (aiChoice == 38 && distanceToOpponent < 40960) {
                            moveTimer = 0;
                            state2 = aiChoice;
                            aiChoice = -1;
                        }
                    }
                } else {
                    // The approach timed out, so the kart drops to the one-tick pause of state 10
                    // with a new tactic to follow.
                    this.setState2(0);
                    this.clearSteering();
                    state2 = 10;
                    idle = true;
                    moveTimer = 0;
                }
                break;
            // One-tick pause: with moveTimer at 0 on entry, the first tick only increments it and
            // the second returns to state 0, so callers set moveTimer to 0 before entering.
            case 10:
                if (moveTimer > 0) {
                    state2 = 0;
                    aiChoice = -1;
                    moveTimer = 0;
                    idle = true;
                } else {
                    moveTimer++;
                }
                // Side is refreshed here even while isAttackAction() would have frozen it at the
                // top.
                if (screenPos[0] - opponent.screenPos[0] > 0) {
                    side = 0;
                } else {
                    side = 1;
                }
                break;
            // Sets one waypoint from the quadrant of the opponent, then walks it in state 9.
            // aiChoice 0 makes state 9 return to state 0 on arrival; an unmatched quadrant keeps
            // the old history[0].
            case 11:
                switch (this.quadrantOf(opponent.position)) {
                    case 1:
                        history[0][0] = -47360;
                        history[0][1] = 1024;
                        break;
                    case 2:
                        history[0][0] = 1024;
                        history[0][1] = 47360;
                        break;
                    case 3:
                        history[0][0] = 47360;
                        history[0][1] = 1024;
                        break;
                    case 4:
                        history[0][0] = 1024;
                        history[0][1] = -47360;
                        break;
                    default:
                        break;
                }

                state2 = 9;
                cooldown = 200;
                aiChoice = 0;
                idle = true;
                difficulty = 1;
                brakeCounter = 0;
                break;
            // Three-step sequence driven by counterStep: walk to an edge point, start action 87,
            // wait for it to end, then maybe move on to state 13.
            case 30:
                switch (counterStep) {
                    case 0: {
                        // Mixes position with Engine.cos values in 1024-scaled fixed point (the >>
                        // 10 removes the scale, the long casts stop the products from overflowing
                        // int); the signs of rx and ry pick one of four edge points at 128512 on
                        // one axis.
                        int rx = ((int) (((long) position[0] * (long) (int) Engine.cos(-45)) >> 10) - (int)
                                (((long) position[1] * (long) (int) Engine.cos(135)) >> 10));
                        int ry = ((int) (((long) position[1] * (long) (int) Engine.cos(-45)) >> 10) + (int)
                                (((long) position[0] * (long) (int) Engine.cos(135)) >> 10));
                        if (rx < 0 && ry >= 0) {
                            history[0][0] = -128512;
                            history[0][1] = 1024;
                        } else if (rx < 0 && ry < 0) {
                            history[0][0] = 1024;
                            history[0][1] = -128512;
                        } else if (rx >= 0 && ry < 0) {
                            history[0][0] = 128512;
                            history[0][1] = 1024;
                        } else {
                            history[0][0] = 1024;
                            history[0][1] = 128512;
                        }

                        // aiChoice 30 with counterStep 1 makes state 9 come back here after
                        // arriving, now on step 1.
                        brakeCounter = 0;
                        difficulty = 1;
                        counterStep = 1;
                        aiChoice = 30;
                        state2 = 9;
                        break;
                    }
                    case 1:
                        this.setState2(87);
                        counterStep = 2;
                        cooldown = 200;
                        break;
                    // Stays on step 2 until action 87 is no longer running.
                    case 2:
                        if (action != 87) {
                            counterStep = 3;
                        }
                        break;
                    case 3:
                        this.clearSteering();
                        // Profile column 9 is the chance of following up with state 13; if the
                        // roll fails the kart stays on step 3 and keeps clearing its steering each
                        // tick.
                        if (Engine.aiProfiles[profileIndex][9] >= Engine.random(99)) {
                            state2 = 13;
                            cooldown = 999;
                        }
                        break;
                }
                break;
            case 31:
                // Checked on every tick before the sub-step; it cancels any route and aims for
                // state 13, but the counterStep switch below still runs in this same tick.
                if (this.isInDiagonalBand()) {
                    state2 = 13;
                    cooldown = 999;
                    aiChoice = -1;
                    brakeCounter = -1;
                    difficulty = -1;
                }
                switch (counterStep) {
                    // Same quadrant test as state 30, but the route keeps one coordinate of the
                    // current position, so the kart moves along a single axis to the edge.
                    case 0: {
                        this.setState2(0);
                        int xp = ((int) (((long) position[0] * (long) (int) Engine.cos(-45)) >> 10) - (int)
                                (((long) position[1] * (long) (int) Engine.cos(135)) >> 10));
                        int yp = ((int) (((long) position[1] * (long) (int) Engine.cos(-45)) >> 10) + (int)
                                (((long) position[0] * (long) (int) Engine.cos(135)) >> 10));
                        if (xp < 0 && yp >= 0) {
                            history[0][0] = -128512;
                            history[0][1] = position[1];
                        } else if (xp < 0 && yp < 0) {
                            history[0][0] = position[0];
                            history[0][1] = -128512;
                        } else if (xp >= 0 && yp < 0) {
                            history[0][0] = 128512;
                            history[0][1] = position[1];
                        } else {
                            history[0][0] = position[0];
                            history[0][1] = 128512;
                        }

                        brakeCounter = 0;
                        difficulty = 1;
                        counterStep = 1;
                        aiChoice = 31;
                        state2 = 9;
                        break;
                    }
                    case 1:
                        this.setState2(88);
                        counterStep = 2;
                        break;
                    // Action 88 is restarted whenever it ends, so the kart repeats it until
                    // something moves it on, such as the band check above.
                    case 2:
                        if (action != 88) {
                            this.setState2(88);
                        }
                        break;
                    case 3:
                        this.setState2(0);
                        state2 = 0;
                        idle = true;
                        break;
                }
                break;

            // Follows the animation in frame set 56 started by state 26, and only acts when its
            // last frame is reached.
            case 3:
                if (frameSet == 56) {
                    if (this.isLastFrame()) {
                        // Range and position are checked again at the end of the animation, since
                        // either kart may have moved during it.
                        if (distanceToOpponent <= 25600 && this.isBehindOpponent()) {
                            // A grounded kart at full fatigue (equal to Engine.fatigueLimit) goes
                            // to state 25 instead of the paired moves.
                            if (airborne || fatigue != Engine.fatigueLimit) {
                                // Airborne, or with the opponent in action 97 or 120, both karts
                                // start the paired actions 117/118 and this kart stays in state 3
                                // for the next end of the animation.
                                if (airborne || opponent.action == 97 || opponent.action == 120) {
                                    this.setState2(117);
                                    opponent.setState2(118);
                                    state2 = 3;
                                } else {
                                    opponent.setState2(2);
                                    rushStep = 0;
                                }
                            } else {
                                state2 = 25;
                                queuedMove = -1;
                            }
                        } else {
                            // Out of range or no longer behind, so the kart pauses for a tick in
                            // state 10.
                            this.setState2(0);
                            state2 = 10;
                            moveTimer = 0;
                        }
                    }
                }
                break;

            case 9:
                // follow the waypoints stored in history
                if (distanceToOpponent < (radius + opponent.radius)) {
                    if (!airborne) {
                        state2 = 0;
                        idle = true;
                        aiChoice = -1;
                        brakeCounter = -1;
                        difficulty = -1;
                        return;
                    }
                    if (opponent.action != 14) {
                        state2 = 4;
                        aiChoice = -1;
                        brakeCounter = -1;
                        difficulty = -1;
                        return;
                    }
                }
                // With no route (-1) the kart stays where it is until the top-of-tick checks move
                // it to another state.
                if (brakeCounter == -1 || difficulty == -1) {
                    // nop
                } else if (Engine.distance(history[brakeCounter], position) <= 6246) {
                    brakeCounter++;
                    if (brakeCounter == difficulty) { //reached goal?
                        brakeCounter = -1;
                        difficulty = -1;
                        if (aiChoice != -1) { //planning for an action
                            // A planned state 8 is cancelled if the opponent is in action 8 or 9
                            // or has facing 4, and the kart resets instead.
                            if (aiChoice == 8
                                    && (opponent.action == 8 || opponent.action == 9 || opponent.facing == 4)) {
                                this.reset();
                            } else {
                                state2 = aiChoice;
                            }
                        } else {
                            this.reset();
                        }
                        aiChoice = -1;
                    }
                } else {
                    // The waypoint takes the kart's own height so the step stays flat; the step is
                    // the unit direction scaled by 7168 / Engine.speedDivisor, using integer
                    // division.
                    history[brakeCounter][2] = airborne ? -20480 : 0;
                    Engine.subtract(history[brakeCounter], position, targetPos);
                    Engine.normalize(targetPos);
                    Engine.scale(7168 / Engine.speedDivisor, targetPos);
                    // A grounded, unblocked kart whose next step would land on ground
                    // Engine.isWalkable rejects skips that waypoint instead of moving, and runs
                    // the planned state at once if it was the last one.
                    if (!blocked && !Engine.isWalkable(targetPos[0] + position[0], targetPos[1] + position[1]) && !airborne) {
                        brakeCounter++;
                        if (brakeCounter == difficulty) { //reached goal?
                            brakeCounter = -1;
                            difficulty = -1;
                            state2 = aiChoice; //continue to your planned action
                            aiChoice = -1;
                        }
                    } else {
                        // Position is moved directly by the step; chooseAction then picks the
                        // animation from the step vector.
                        Engine.add(position, targetPos, position);
                        this.chooseAction(targetPos);
                    }
                }

                break;
            // Holds while action 115 runs, then returns to state 0.
            case 7:
                if (action != 115) {
                    state2 = 0;
                    idle = true;
                }
                break;
            // Retreat: the kart heads for a point away from the opponent, and a touch ends the
            // retreat immediately.
            case 19:
                if (distanceToOpponent < (radius + opponent.radius)) {
                    state2 = 0;
                    idle = true;
                    break;
                }
                // In the same sector, the kart picks one of two diagonal points by comparing
                // offsets; otherwise it takes the point opposite the opponent on each axis.
                // Example: opponent at (10000,-5000) gives (-47360,47360).
                if (this.sectorOf(opponent.position) == (this.sectorOf(position))) {
                    switch (this.sectorOf(position)) {
                        case 1:
                            if (position[0] - opponent.position[0] >= position[1] - opponent.position[1]) {
                                targetPos = Engine.vector(47360, -47360, 0);
                            } else {
                                targetPos = Engine.vector(-47360, 47360, 0);
                            }
                            break;
                        case 2:
                            if (position[0] - opponent.position[0] >= (opponent.position[1] - position[1])) {
                                targetPos = Engine.vector(47360, 47360, 0);
                            } else {
                                targetPos = Engine.vector(-47360, -47360, 0);
                            }
                            break;
                        case 3:
                            if (position[0] - opponent.position[0] <= (position[1] - opponent.position[1])) {
                                targetPos = Engine.vector(-47360, 47360, 0);
                            } else {
                                targetPos = Engine.vector(47360, -47360, 0);
                            }
                            break;
                        case 4:
                            if (position[0] - opponent.position[0] >= (opponent.position[1] - position[1])) {
                                targetPos = Engine.vector(47360, 47360, 0);
                            } else {
                                targetPos = Engine.vector(-47360, -47360, 0);
                            }
                            break;
                    }
                } else {
                    if (opponent.position[0] >= 0) {
                        targetPos[0] = -47360;
                    } else {
                        targetPos[0] = 47360;
                    }
                    if (opponent.position[1] >= 0) {
                        targetPos[1] = -47360;
                    } else {
                        targetPos[1] = 47360;
                    }
                }
                // The kart moves 4096 / Engine.speedDivisor per tick while the opponent is within
                // 256000 and it is more than 4198 from the target.
                if (distanceToOpponent < 256000 && Engine.distance(position, targetPos) > 4198) {
                    Engine.subtract(targetPos, position, lastTargetPos);
                    Engine.normalize(lastTargetPos);
                    Engine.scale(4096 / Engine.speedDivisor, lastTargetPos);
                    Engine.add(position, lastTargetPos, position);
                    position[2] = airborne ? -20480 : 0;
                    this.chooseAction(lastTargetPos);
                } else {
                    // In this branch the first clause is always false, so animation 0 is only
                    // started when frameSet is not already 0, which avoids restarting the loop
                    // every tick.
                    if (!(Engine.distance(position, targetPos) > 4198 && distanceToOpponent < 256000
                            || frameSet == 0)) {
                        this.playAnim(0, true);
                    }
                }
                break;
            // Runs once the animation set up by state 13 reaches its last frame; state 13 has
            // already set counterStep to 0, so state 31 starts from its first step after this
            // route.
            case 40:
                if (this.isLastFrame()) {
                    int xp;
                    int yp;
                    // The direction of the rotation depends on which side of the opponent the kart
                    // is on screen; the signs of xp and yp then choose one of four two-point
                    // routes.
                    if (screenPos[0] < opponent.screenPos[0]) {
                        xp = ((int) (((long) position[0] * (long) (int) Engine.cos(45)) >> 10) + (int)
                                (((long) position[1] * (long) (int) Engine.cos(45)) >> 10));
                        yp = ((int) (((long) position[1] * (long) (int) Engine.cos(45)) >> 10) - (int)
                                (((long) position[0] * (long) (int) Engine.cos(45)) >> 10));
                    } else {
                        xp = ((int) (((long) position[0] * (long) (int) Engine.cos(45)) >> 10) - (int)
                                (((long) position[1] * (long) (int) Engine.cos(45)) >> 10));
                        yp = ((int) (((long) position[1] * (long) (int) Engine.cos(45)) >> 10) + (int)
                                (((long) position[0] * (long) (int) Engine.cos(45)) >> 10));
                    }
                    if (xp < 0 && yp >= 0) {
                        history[0][0] = -143872;
                        history[0][1] = 143872;
                        history[1][0] = -128512;
                        history[1][1] = 1024;
                    } else if (xp < 0 && yp < 0) {
                        history[0][0] = -143872;
                        history[0][1] = -143872;
                        history[1][0] = 1024;
                        history[1][1] = -128512;
                    } else if (xp >= 0 && yp < 0) {
                        history[0][0] = 143872;
                        history[0][1] = -143872;
                        history[1][0] = 128512;
                        history[1][1] = 1024;
                    } else {
                        history[0][0] = 121344;
                        history[0][1] = 121344;
                        history[1][0] = 1024;
                        history[1][1] = 128512;
                    }
                    // Two waypoints are walked in state 9, followed by state 31; a cooldown of 999
                    // keeps the top-of-tick check from ending the route early.
                    brakeCounter = 0;
                    difficulty = 2;
                    aiChoice = 31;
                    state2 = 9;
                    cooldown = 999;
                }
                break;

            // The first waypoint lies in the opponent's direction at 25600 times (1 +
            // Engine.random(2)); the second is built from it with the same fixed-point cos
            // products, and the random pick chooses between two sets of angles.
            case 32:
                difficulty = 2;
                history[0] = Engine.unitVector(opponent.position);
                Engine.scale(25600 * (1 + Engine.random(2)), history[0]);
                if (Engine.random(2) == 0) {
                    history[1][0] = (((int) (((long) (history[0][0]) * (long) (int) Engine.cos(90)) >> 10) + (int)
                            (((long) (history[0][1]) * (long) (int) Engine.cos(0)) >> 10)));
                    history[1][1] = (((int) (((long) (history[0][1]) * (long) (int) Engine.cos(90)) >> 10) - (int)
                            (((long) (history[0][0]) * (long) (int) Engine.cos(0)) >> 10)));
                } else {
                    history[1][0] = (((int) (((long) (history[0][0]) * (long) (int) Engine.cos(270)) >> 10) + (int)
                            (((long) (history[0][1]) * (long) (int) Engine.cos(-180)) >> 10)));
                    history[1][1] = (((int) (((long) (history[0][1]) * (long) (int) Engine.cos(270)) >> 10) - (int)
                            (((long) (history[0][0]) * (long) (int) Engine.cos(-180)) >> 10)));
                }
                // aiChoice 0 sends state 9 back to state 0 once both points are reached.
                state2 = 9;
                aiChoice = 0;
                break;
            // Counts moveTimer down to 0 and then returns to state 0; velocity is not damped in
            // this state.
            case 23:
                moveTimer--;
                if (moveTimer <= 0) {
                    this.setState2(0);
                    state2 = 0;
                    idle = true;
                }
                break;
            // Holds still until an animation in frame set 50 or 51 finishes.
            case 33:
                this.clearSteering();
                if (this.isLastFrame() && (frameSet == 50 || frameSet == 51)) {
                    state2 = 0;
                    idle = true;
                    aiChoice = -1;
                    moveTimer = 0;
                }
                break;
            case 21:
                // Frame sets 72 and 73 are the get-up animations started below; when one finishes,
                // the kart pauses in state 10.
                if (frameSet == 73 || frameSet == 72) {
                    if (this.isLastFrame()) {
                        this.setState2(0);
                        state2 = 10;
                    }
                } else {
                    // The get-up starts when crashed is set, when action 105 or 106 has finished,
                    // or when the holdUntil deadline has passed.
                    if ((crashed || (action == 106 || action == 105) && this.isLastFrame()
                            || System.currentTimeMillis() > holdUntil)) {
                        // A grounded kart not already in 105 or 106 first plays one of them,
                        // chosen by a roll below 50; a later trigger then takes the branch below.
                        if (!airborne && !(action == 106 || action == 105)
                                && Engine.random(99) < 99) {
                            if (Engine.random(99) < 50) {
                                this.setState2(106);
                            } else {
                                this.setState2(105);
                            }
                        } else if (crashed || airborne || ((action == 106 || action == 105) && this.isLastFrame())) {
                            this.setState2(14);
                            if (altMode) {
                                this.playAnim(73, false);
                            } else {
                                this.playAnim(72, false);
                            }
                        }
                        // All flags are cleared each time the trigger fires, so crashed has to be
                        // set again to fire it another time.
                        idle = true;
                        crashed = false;
                        ready = false;
                        moveTimer = 0;
                    }
                }
                break;
            // Keeps animation 0 looping without restarting it every tick.
            case 34:
                if (frameSet != 0) {
                    this.playAnim(0, true);
                }
                break;
            case 35:
                // Resets once cooldown has run out; until then action is forced back to 0.
                if (cooldown <= 0) {
                    this.reset();
                }
                if (cooldown > 0 && action != 0) {
                    this.setState2(0);
                }
                break;
            // Profile column 11 is the chance to answer an opponent in state 1 doing action 79
            // with action 41, which also clears the opponent's action to 0.
            case 20:
                if (onGround && (Engine.aiProfiles[profileIndex][11] > Engine.random(99)) && opponent.state == 1 &&
                        opponent.action == 79) {
                    this.setState2(41);
                    opponent.action = 0;
                }
                // Cleared every tick so only a fresh onGround from the last tick can trigger the
                // response.
                onGround = false;
                break;
            // Chase-and-strike: the first tick records the opponent's position, later ticks close
            // in at 8192 / Engine.speedDivisor and either lunge, grab or give up once close.
            case 12:
                if (airborne && opponent.airborne) {
                    if ((-position[0] > position[1] && -opponent.position[0] < opponent.position[1])
                            || (-position[0] < position[1] && -opponent.position[0] > opponent.position[1])) {
                        state2 = 31;
                        counterStep = 0;
                        cooldown = 999;
                    }
                }
                // Any difference in height between the karts cancels the chase completely.
                if (position[2] != opponent.position[2]) {
                    countering = false;
                    this.clearSteering();
                    this.setState2(0);
                    state2 = 0;
                    idle = true;
                    aiChoice = -1;
                    break;
                }
                if (countering) {
                    // The opponent's position is copied again every tick so the chase follows it.
                    Engine.copyInto(lastTargetPos, opponent.position);
                    if (opponent.action == 14 && distanceToOpponent < 19456) {
                        state2 = 6;
                        aiChoice = -1;
                        countering = false;
                    }
                    // Choices 7 and 5 need an active opponent and otherwise fall back to the lunge
                    // of choice 4.
                    if ((aiChoice == 7 || aiChoice == 5) && !opponent.active) {
                        aiChoice = 4;
                    }
                    // The lunge sets an animation and a velocity of 2252 along the current
                    // direction (the diagonals use cos products in 1024-scaled fixed point), then
                    // moves to state 20, where velocity is not damped.
                    if (!attacking2 && (aiChoice == 4) && action == 13 && distanceToOpponent <= 48128) {
                        switch (direction) {
                            case 2:
                                this.playAnim(11, false);
                                velocity[0] = (int) (((long) Engine
                                        .cos(45) * 2252L) >> 10);
                                velocity[1] = (int) (((long) Engine
                                        .cos(45) * 2252L) >> 10);
                                break;
                            case 9:
                                this.playAnim(12, false);
                                velocity[1] = -2252;
                                break;
                            case 8:
                                this.playAnim(11, false);
                                velocity[0] = (int) (((long) Engine
                                        .cos(225) * 2252L) >> 10);

                                velocity[1] = (int) (((long) Engine
                                        .cos(-135) * 2252L) >> 10);
                                break;
                            case 7:
                                this.playAnim(13, false);
                                velocity[0] = -2252;
                                break;
                            case 6:
                                this.playAnim(12, false);
                                velocity[0] = 2252;
                                break;
                            case 5:
                                this.playAnim(13, false);
                                velocity[1] = 2252;
                                break;
                        }

                        this.setState2(41);
                        state2 = 20;
                        aiChoice = -1;
                        break;
                    }
                    // The grab needs the opponent within 25600 with facing 1, and sends the kart
                    // to state 7, or to state 20 with action 90 if the opponent is in action 14.
                    if (!attacking2 && (aiChoice == 7) && action == 13 && distanceToOpponent <= 25600 && opponent.facing == 1) {
                        this.clearSteering();
                        opponent.clearSteering();
                        state2 = 7;
                        if (opponent.action != 14) {
                            this.setState2(115);
                        } else {
                            this.setState2(90);
                            state2 = 20;
                        }
                        break;
                    }

                    // The dominant axis of the step picks the animation, bit 0 of flip and
                    // direction. Example: step (100,-300) gives |x| < |y| and y < 0, so animation
                    // 9, flip bit set and direction 9.
                    if (Engine.distance(lastTargetPos, position) >= 35840) {
                        Engine.subtract(lastTargetPos, position, targetPos);
                        Engine.normalize(targetPos);
                        Engine.scale(8192 / Engine.speedDivisor, targetPos);
                        Engine.add(position, targetPos, position);
                        position[2] = airborne ? -20480 : 0;
                        action = 13;
                        if (Engine.abs(targetPos[0]) > Engine.abs(targetPos[1])) {
                            if (targetPos[0] > 0) {
                                this.playAnim(9, true);
                                flip &= ~1;
                                direction = 6;
                            } else {
                                this.playAnim(10, true);
                                flip &= ~1;
                                direction = 7;
                            }
                        } else {
                            if (targetPos[1] > 0) {
                                this.playAnim(10, true);
                                flip |= 1;
                                direction = 5;
                            } else {
                                this.playAnim(9, true);
                                flip |= 1;
                                direction = 9;
                            }
                        }
                    } else {
                        // Close enough with no strike taken, so the chase ends; a kart in state 2
                        // also resets an opponent that is in state 36.
                        countering = false;
                        attacking2 = false;
                        this.reset();
                        if (state == 2 && opponent.state2 == 36) {
                            opponent.reset();
                        }
                    }
                } else {
                    // First tick of the chase only records the target, and movement starts on the
                    // next tick.
                    Engine.copyInto(lastTargetPos, opponent.position);
                    countering = true;
                }
                break;
            case 26:
                this.clearSteering();
                opponent.clearSteering();
                // Close and behind: the screen y gap is cut by 3/4 using integer division, and
                // both karts move in opposite directions along the (1,-1) diagonal. Example: a gap
                // of 8 gives y = 6, so this kart's x goes up by 6144 and its y down by 6144.
                if (distanceToOpponent <= 25600 && this.isBehindOpponent()) { //if close enough
                    if (screenPos[1] != opponent.screenPos[1]) {
                        int y = (opponent.screenPos[1] - screenPos[1]);
                        y = 3 * y / 4;
                        position[0] += (y * 1024);
                        position[1] -= (y * 1024);
                        opponent.position[0] -= (y * 1024);
                        opponent.position[1] += (y * 1024);
                    }
                    // Animation 56 is what state 3 waits for before deciding on the follow-up.
                    this.playAnim(56, false);
                    state2 = 3;
                } else {
                    // Not yet in place, so the kart keeps approaching with animation 5 looping,
                    // started only when not already playing.
                    this.approachOpponent(opponent, 20480, false);
                    if (frameSet != 5) {
                        this.playAnim(5, true);
                    }
                }
                break;
            case 13:
                // Starts action 53; an airborne kart continues to state 40 with counterStep reset,
                // a grounded one to state 22, which resets at the end of the animation.
                this.setState2(53);
                if (airborne) {
                    counterStep = 0;
                    state2 = 40;
                } else {
                    state2 = 22;
                }
                break;
            case 6:
                // Waits while action 54 is running; against a guarding opponent outside frame set
                // 64, profile column 19 (or being airborne) decides between action 90 and another
                // round of 54.
                if (action != 54) {
                    if (opponent.isGuarding() && opponent.frameSet != 64) {
                        if (Engine.random(99) < Engine.aiProfiles[profileIndex][19] || airborne) {
                            this.setState2(90);
                            state2 = 20;
                        } else {
                            this.setState2(54);
                        }
                    } else {
                        state2 = 4;
                    }
                }
                break;
            case 4:
                // An opponent in action 87 or 88 makes the kart retreat for 15 ticks instead of
                // attacking.
                if (opponent.action == 87 || opponent.action == 88) {
                    attackKind = -1;
                    state2 = 19;
                    cooldown = 15;
                } else if (opponent.action == 14) {
                    if (airborne) {
                        idle = false;
                        state2 = 13;
                    } else {
                        this.countdown();
                    }
                } else {
                    attackKind = Engine.random(3);
                    // A roll of 10 or less out of Engine.random(100) retreats instead, but only
                    // while this kart's health lead is at most 51200 and the opponent is not in
                    // action 48.
                    if (Engine.random(100) <= 10 && opponent.action != 48 && health - opponent.health <= 51200) {
                        attackKind = -1;
                        state2 = 19;
                        cooldown = 15;
                    } else {
                        // The attack clears the opponent's steering and moves to state 20, where
                        // velocity is not damped.
                        opponent.clearSteering();
                        this.setState2(41);
                        state2 = 20;
                    }
                }
                break;
            // Same guard check as state 6 but with no random chance: a guarding opponent always
            // gets action 90.
            case 38:
                if (opponent.isGuarding() && opponent.frameSet != 64) {
                    this.setState2(90);
                    state2 = 20;
                } else {
                    state2 = 4;
                }
                break;
            // Waits for the current animation to finish and then resets.
            case 22: {
                if (this.isLastFrame()) {
                    this.reset();
                }
                break;
            }
            case 25:
                moveTimer = 0;
                // Airborne or at full fatigue, choice comes from Engine.random(2); otherwise from
                // Engine.random(3).
                if (airborne || fatigue == Engine.fatigueLimit) {
                    choice = Engine.random(2);
                } else {
                    choice = Engine.random(3);
                }
                if (choice > 2) {
                    this.setState2(110);
                    opponent.setState2(111);
                    GameObject.clearEcho();
                } else if (!airborne
                        && !this.isOutsideSafeZone()
                        && fatigue == Engine.fatigueLimit
                ) {
                    if (state == 1) {
                        Engine.unlockFlags |= 4;
                    } else if (state == 2) {
                        Engine.unlockFlags |= 8;
                    }
                    fatigue = 0;
                    hitCount = -1;
                    Engine.unlockChanged = true;
                    this.setState2(18);
                    opponent.setState2(56);
                    opponent.pendingLink = true;
                } else {
                    // A choice equal to bestSlot is rolled again on the next tick by staying in
                    // state 25.
                    if (choice == bestSlot) {
                        state2 = 25;
                        break;
                    }
                    // The offset spreads choices into groups of three. Example: hitCount 2, choice
                    // 1 gives 1 + 6 + 3 = 10; this value only exists until choice is cleared
                    // below.
                    if (hitCount != -1) {
                        choice = (choice + 3 * hitCount) + 3;
                    }
                    this.setState2(84);
                    hitCount = -1;
                    bestSlot = -1;
                }
                // Every branch except the re-roll ends here and waits in state 28.
                choice = -1;
                state2 = 28;
                break;
            case 28:
                // Once the kart is back to action 0, it retreats through state 19 for 8 ticks.
                if (action == 0) {
                    state2 = 19;
                    cooldown = 8;
                    idle = false;
                    choice = -1;
                }
                break;
            case 29:
                // Restarts the state 8 sequence from its first step.
                frameCount = 0;
                state2 = 8;
                break;
            case 37:
                // The kart heads for a corner point while not touching the opponent and the
                // opponent is not in action 8 or 9 and has no facing 4; otherwise it returns to
                // state 0.
                if (distanceToOpponent >= radius + opponent.radius
                        && opponent.action != 8 && opponent.action != 9 && opponent.facing != 4) {
                    // The corner is the sign of the saved start times 94720 (189440 >> 1) on each
                    // axis. Example: targetPos (-3000,5000) gives (-94720,94720,0); state 8 starts
                    // when approachPoint returns true.
                    if (this.approachPoint(new int[]{
                            (Engine.sign(targetPos[0]) * 189440) >> 1,
                            (Engine.sign(targetPos[1]) * 189440) >> 1, 0}, 40960, false)) {
                        state2 = 8;
                        frameCount = 0;
                    }
                    if (action == 89) {
                        this.setState2(0);
                    }
                } else {
                    state2 = 0;
                    idle = true;
                }
                break;
            case 8:
                // Step 0 plans a single-waypoint route to the corner on the opponent's side, moved
                // in by radius. Example: radius 10240 and opponent at (-5,7) give (-71168,71168);
                // aiChoice 8 brings state 9 back here on step 1.
                if (frameCount == 0) {
                    chasing = false;
                    if (opponent.position[0] <= 0) {
                        bounceCount = -81408 + radius;
                        flipped = false;
                    } else {
                        bounceCount = 81408 - radius;
                    }
                    if (opponent.position[1] <= 0) {
                        idleTicks = -81408 + radius;
                    } else {
                        idleTicks = 81408 - radius;
                    }
                    history[0][0] = bounceCount;
                    history[0][1] = idleTicks;
                    difficulty = 1;
                    brakeCounter = 0;
                    state2 = 9;
                    aiChoice = 8;
                    frameCount++;
                    break;
                }
                // Step 1 faces the opponent and starts action 8.
                if (frameCount == 1) {
                    if (screenPos[0] > opponent.screenPos[0]) {
                        side = 0;
                    } else {
                        side = 1;
                    }
                    this.setState2(8);
                    frameCount++;
                    break;
                }
                // Steps 2 to 34 only count, a wait of 33 ticks.
                if (frameCount < 35) {
                    frameCount++;
                    break;
                }
                if (frameCount == 35) {
                    // On step 35, a far opponent (92160 or more) gets action 72 and the kart moves
                    // to state 20; otherwise action 10 starts.
                    if (distanceToOpponent >= 92160) {
                        this.setState2(72);
                        state2 = 20;
                        frameCount = -1;
                        break;
                    }
                    this.setState2(10);
                    // When the opponent is airborne the kart becomes airborne too and moves from
                    // layer 1 to layer 0 (opponent x below y) or layer 2.
                    if (opponent.airborne) {
                        airborne = true;
                        GameObject.removeFromLayer(1, this);
                        if (opponent.position[0] < opponent.position[1]) {
                            bottomSide = true;
                            GameObject.insertIntoLayer(0, this);
                        } else {
                            bottomSide = false;
                            GameObject.insertIntoLayer(2, this);
                        }
                    }
                    // After step 35 nothing more happens in this state; frameCount stays at 36
                    // until the top-of-tick checks move the kart on.
                    frameCount++;
                    break;
                }
                break;
        }
        // Velocity is applied after every state has run, so a velocity set this tick, such as a
        // lunge, moves the kart at once.
        position[0] += velocity[0];
        position[1] += velocity[1];
        // Engine.scale(839) is applied to velocity on every tick except in states 23, 12, 36 and
        // 20, which keep the velocity they were given unchanged.
        if (state2 != 23 && state2 != 12 && state2 != 36 && state2 != 20) {
            Engine.scale(839, velocity);
        }
        // screenPos is recomputed last, so the side checks on the next tick use this tick's final
        // position.
        screenPos = Engine.toScreen(position);
    }

}
