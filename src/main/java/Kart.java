/**
 * One of the two fighters in an arena bout; per-frame movement, animation choice, arena clamping
 * and contact between the fighters all run from updateFighter, which works by state: 1 reads the
 * player's keys or touch input, 2 runs the AI through think(), and 3 runs a scripted update. Each
 * fighter reaches the other through opponent, and many static fields (timers, choice and hit counters, scores,
 * distanceToOpponent) are shared by both instances, so either fighter's update can change what the
 * other sees in the same frame. Per-profile tables have eight rows read by profileIndex.
 * Positions, speeds and radii are plain ints, and products with Engine.cos are shifted right by 10,
 * so 1024 acts as one. Several steps read distanceToOpponent, so it should be current before the
 * collision and control logic run.
 */
final class Kart extends GameObject {


    public static final int[][] meterRates = {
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
     * Only [opponent.profileIndex][2] is read here, when a fall in action 45 or 59 reaches the
     * ground, so the damage depends on the other fighter's profile.
     */
    public static final int[][] damageTable = {   // [2] is the damage dealt on landing
        {5120,  5120,  12288, 6144,  5120,  10240, 10240, 14336}, {5120,  5120,  12288, 6144,  5120,  10240, 10240, 14336},
        {5120,  5120,  12288, 6144,  5120,  10240, 10240, 14336}, {6144,  6144,  12288, 8192,  6144,  12288, 12288, 15360},
        {5120,  5120,  16384, 5120,  4096,  12288, 8192,  12288}, {6144,  6144,  12288, 8192,  7168,  12288, 12288, 16384},
        {5120,  5120,  16384, 5120,  4096,  12288, 8192,  10240}, {6144,  6144,  16384, 8192,  8192,  12288, 10240, 18432},
    };

    /**
     * Meter threshold per Engine.currentLevel, read by updateMeter; all eight levels give 120, so
     * currentLevel must stay in 0..7.
     */
    public static final int[] tugLimits = {120, 120, 120, 120, 120, 120, 120, 120};


    /**
     * Indexed by profileIndex in case 86, where 14 plus the entry picks the move; for example
     * profileIndex 2 gives 14 + 2 = 16.
     *
     * Eight entries that use only the codes 0 to 3, each of them exactly twice.
     */
    public static final int[] DIRECTION_ORDER = { 1, 0, 2, 0, 3, 2, 1, 3 };


    /**
     * Each row holds three percentages that add up to 100 and is read as cumulative bands in case
     * 117 to roll countdown 0, 1 or 2; rows 0..6 are reached through Engine.stageIndex and rows
     * 7..9 through Engine.difficultyLevel + 7.
     */
    public static final int[][] weightTable = {
        {80,20,0}, {80,20,0}, {80,20,0}, {60,20,20}, {20,40,40},
        {20,40,40}, {20,40,40}, {80,20,0}, {60,20,20}, {20,40,40},
    };

    /**
     * Ten entries, one for each row of weightTable.
     */
    public static final int[] difficultyThresholds = { 50, 55, 60, 65, 70, 75, 80, 50, 65, 80 };

    /**
     * Ten values of 20, 40 or 60, matching difficultyThresholds in count.
     *
     * Ten-entry tables like this one are indexed two ways. In game modes 11 and 1 the index is
     * Engine.stageIndex; otherwise it is difficultyLevel + 7, so only entries 7 to 9 serve the
     * difficulty levels 0 to 2.
     */
    public static final int[] aggressionThresholds           = { 20, 20, 40, 40, 60, 60, 60, 20, 40, 60 };
    public static final int[] guardThresholds        = { 80, 80, 60, 60, 40, 40, 40, 80, 60, 40 };

    /**
     * Percent chance of a counter, compared against Engine.random(100) in case 41 and
     * indexed the same two ways as weightTable.
     */
    public static final int[] counterChance           = { 20, 25, 30, 35, 40, 45, 50, 20, 35, 50 };

    public static final int[] frameTable = {  61440,  61440,  61440,  61440,  51200,  51200,  51200,  61440,  61440,  51200};

    /**
     * Only row 1 is read here; its entries are 1-based column numbers into delayTable, which is
     * why case 48 subtracts one.
     */
    public static final int[][] reactionTable = {
        {162,165,195,168,171,198,174,177,180,120,117,123,183,186,189,192,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1},
        {4,4,7,7,4,6,7,6,6,4,5,6,9,9,9,9,1,1,2,2,5,6,3,4,4,4,4}};

    /**
     * Millisecond delays added to the current time to set holdUntil; the row comes from
     * healthBand(health) and the column from stunLevel or from a reactionTable entry.
     *
     * Read in action 20 as delayTable[healthBand(health)][reactionTable[1][22] - 1], so
     * reactionTable[1][22] must be at least 1 and each row must be long enough for its largest value.
     */
    public static final int[][] delayTable = {
        { 1200,1700,3000,4000,5000,6000,7000,8000,9000,10000}, { 1440,2040,3600,4800,6000,7200,8400,9600,10800,12000},
        { 1680,2380,4200,5600,7000,8400,9800,11200,12600,14000}
    };


    /**
     * xMargin and yMargin shrink the square limit for zone 3: each axis is clamped to 94720
     * minus the value plus 8192.
     *
     * Recomputed at the start of every keepInBounds call from the other axis's coordinate, so it
     * never carries over between calls.
     */
    private static int yMargin;
    private static int xMargin;

    /**
     * Copied from position at the end of every updateFighter unless action is 36, so during 36 it
     * keeps the position from before that state began.
     *
     * Predicted next position (position plus velocity) saved in keepInBounds and used by
     * refreshEffect as the effect spawn point; only indices 0 and 1 are written.
     */
    private int[] lastPos = new int[3];

    /**
     * Checked on the opponent in action 36: an inactive opponent always leaves the AI with aiChoice
     * 4.
     */
    public boolean active;

    /**
     * Shared by both fighters; updateAi uses 0 to mean a grab is queued and -1 to mean none.
     */
    public static int queuedGrab;

    /**
     * Shared flag in updateAi: 0 queues a close-range attack for the next idle frame, which then
     * resets it to -1.
     */
    public static int queuedAttack;
    public static int roundTimer;

    /**
     * Combo flavour used by case 41: 0, 1 and 2 pick different strike animations, and -1 means
     * none; stages 7 and 8 set it back to -1.
     *
     * -1 means no combo slot; any other value lets the finishing hit of anims 44 and 48 set a random
     * taunt flag for a state 1 fighter.
     *
     * -1 means no attack kind; state 4 picks Engine.random(3) and clears it again before a
     * retreat.
     */
    public int attackKind = -1;

    /**
     * When set, the next updateFlagBit call only toggles bit 0 of flip and then clears this
     * flag.
     *
     * Static flag set true when action 93 ends and when action 84 ends with special bit 0x400.
     */
    public static boolean flipPending;

    /**
     * Static, so shared by both fighters; special landing bit 0x80 sets it and bits 0x40 or 0x10000
     * clear it, and action 14 then starts get-up anim 73 when true and 72 when false.
     *
     * Chooses between animations 73 and 72 when state 21 starts the get-up sequence.
     */
    public static boolean landFaceDown;

    /**
     * Start time in milliseconds for action 97, which ends 200 ms after it.
     */
    public static long stunStart;

    /**
     * Time of the last combo step in milliseconds; 0 means no combo timer is running.
     */
    public long comboTimeMillis = 0L;

    /**
     * Shared row index into grappleAnims for the current grapple; -1 means no row, and every read
     * of grappleAnims[grappleType] in setState2 is guarded by that test or follows code that sets
     * it.
     *
     * Static row index into grappleAnims picked by chooseGrappleType; a timed-out tie-up sets it to -1, so
     * it must be picked again before actions 117 or 118 index with it.
     *
     * Selects the grappleAnims row that updateMove checks against.
     *
     * Uses -1 as "none". State 25 offsets choice by 3 * grappleType + 3 when it is set, then clears
     * it.
     */
    public static int grappleType;

    /**
     * State 25 rolls again on the next tick whenever choice equals this value; it is set to -1
     * after a move is issued.
     */
    public static int previousChoice;

    /**
     * -1 means a new roll is needed; case 117 then rolls 0, 1 or 2 from weightTable, and case 119
     * sets it back to -1.
     *
     * Static loop counter shared by both sides of a hold: action 118 takes one off per loop and
     * action 117 moves on to 119 once it is zero.
     *
     * Set to -1 by state 3 when it hands over to state 25.
     */
    public static int holdCount;

    /**
     * Set together with holdAnimB in case 117 from grappleType 0, 1 or 2; any other
     * grappleType leaves both as they were.
     */
    public static int holdAnimA;
    public static int holdAnimB;

    /**
     * Each row is one grapple: column 0 is this side's opening animation and column 1 the
     * partner's, column 2 this side's hold animation, column 3 the partner's hold used in case 56,
     * and column 4 another frame set that case 79 treats as already playing.
     *
     * Per row: column 0 is this fighter's grab anim, column 1 the opponent's, and columns 2 and 3
     * the looping hold anims of this fighter and of the opponent.
     *
     * Rows: {current frame set, unused here, own follow-up frame set, opponent's follow-up frame set}
     */
    public static int[][] grappleAnims;

    /**
     * Millisecond start of the running tie-up; -1 means none, and the next tie-up tick restarts the
     * clock.
     */
    public static long grabStartTime;

    /**
     * Compared as a timestamp in updateAi, where an input is accepted only once more than 100 ms
     * have passed since it.
     */
    public static long lastActionTime;

    /**
     * Ticks left during which keys are cleared after a tug ends from behind; set to 10.
     */
    public static int lockDelay;

    /**
     * Index into Engine.specialOffsets chosen before case 84; case 84 consumes it and leaves -1
     * behind.
     *
     * -1 means no pending input; the negative codes -3 and -5 become 1 and 2 after 500 ms of tie-up.
     *
     * Static, so it is shared by both fighters; state 25 writes it and both state 25 and state 28
     * clear it back to -1.
     */
    public static int choice;

    /**
     * Keeps the last move that case 84 played; case 93 writes 13 directly.
     */
    public static int specialIndex;

    /**
     * Flag word copied from the frame table in case 84, where bit 0x100 flips facing and bit 8
     * (with state 1) stamps Engine.lastEvent.
     *
     * Bit set copied from special data offset 6; actions 84, 85 and 96 test bits 2, 0x10, 0x20,
     * 0x40, 0x80, 0x200, 0x400, 0x800, 0x1000, 0x2000 and 0x10000.
     */
    public static int specialFlags;

    /**
     * When case 14 runs with state 1, a negative value is raised to 0.
     *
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

    /**
     * Static, so all fighters share this count; it is not reset here.
     */
    public static int sequenceStep;

    /**
     * Set by updateMeter to tugLimits[currentLevel]; the quarter and the remaining three
     * quarters are kept beside it, for 120 that is 30 and 90.
     */
    public static int tugLimit;
    public static int tugLight;
    public static int tugHeavy;

    /**
     * Reset to 0 when a grab turns into a tug, counted up on tie-ups unless the opponent is in 97,
     * 89 or 120.
     *
     * Reset to 0 by state 3 when the opponent is put into action 2.
     */
    public static int grappleCount;

    /**
     * Stage of advanceScript: 0 or 1. When advanceReady is set at stage 1, the script ends.
     */
    public static int scriptStage;

    /**
     * Counts advanceScript calls up to stepDelay; it stops rising once it reaches that value.
     */
    public static long stepTimer;

    /**
     * In advanceScript this is the step index within the current stage and the column used for
     * Engine.captions.
     */
    public static int scriptStep;
    public static int scriptStepCount;
    public static final int knockbackDistance;
    public static int stepDelay;

    /**
     * Set when a stage finishes and consumed on the next advanceScript call.
     */
    public static boolean advanceReady;

    /**
     * Secondary state code that cases write directly, often right after an opponent.setState2
     * call, so the direct write has the last word.
     *
     * Selects the case run by think() on each tick; states 27 and 36 have no case of their own, so
     * the switch does nothing while the fighter is in them.
     *
     * Written by every decider in this class and read by inMovingState; later writes within one
     * call overwrite earlier ones.
     */
    public int state2;
    public int aiChoice;

    /**
     * Waypoint list walked by state 9, which visits rows 0 to difficulty - 1. States 32 and 40
     * write row 1, so it needs at least two rows, and state 9 writes index 2 of each row, so every
     * row needs three entries.
     */
    public int[][] waypoints;

    /**
     * In state 9 this is the number of waypoints to visit; -1 means there is no route to follow.
     */
    public int waypointCount;

    /**
     * Index of the waypoint state 9 is heading for; it counts up on each arrival, and -1 means the
     * route is finished or cancelled.
     */
    public int waypointIndex;

    /**
     * Three-element saved position; grapple cases store the pre-snap coordinates here so cases 98
     * and 99 can restore them, while cases 87 and 88 store an offset that case 75 adds when the
     * previous action was 88.
     *
     * Three-element vector with two uses: a saved position that setPos restores after a tie-up,
     * and a per-frame step in actions 10, 87 and 88.
     *
     * Reused scratch vector: the per-tick step in states 9 and 12, the retreat point in state 19,
     * and the saved start position that state 37 reads by sign. State 19 can replace it with a new
     * array from Engine.vector.
     */
    public int[] targetPos;

    /**
     * Holds the per-tick step in state 19 and a copy of the opponent's position in state 12.
     */
    public int[] lastTargetPos;
    public boolean idle;
    public boolean chasing;

    /**
     * State 21 treats it as a trigger for the get-up sequence and clears it once handled.
     */
    public boolean getUpPending;

    /**
     * Result of chooseTactic(); -1 makes state 0 choose again even when idle is false.
     *
     * Tactic code that updateState switches on. Cases 0 to 5 are handled, and any other value,
     * including the -1 set by resetState2, leaves state2 untouched by the switch.
     */
    public int tactic;

    /**
     * Set to 10 + 2 * Engine.level after a strike and to 100 before the straight run of action 61.
     *
     * Per-state tick counter: state 1 gives choices 4 and 7 at most about 25 ticks, state 10 waits
     * a single tick, and state 23 counts it down to 0.
     */
    public int moveTimer;

    /**
     * Step counter for state 8: 0 plans the corner route, 1 starts action 8, 2 to 34 wait, 35
     * decides what follows, and -1 is set when that decision sends the fighter to state 20.
     */
    public int cornerStep;

    /**
     * Holds the x coordinate of the corner chosen by state 8, copied into waypoints[0][0].
     */
    public int cornerX;

    /**
     * Holds the y coordinate of the corner chosen by state 8, copied into waypoints[0][1].
     */
    public int cornerY;
    public int fallSpeed;

    /**
     * Counts down by one on each tick where none of the return-to-state-0 branches fires; states
     * set 999 to stay put for a long time, or 15 and 8 for a short retreat.
     */
    public int cooldown;

    /**
     * Incremented on every tick where the fighter is both blocked and idle.
     */
    public int blockedTicks;

    /**
     * When true, entering a positive state skips Engine.prepareTurn; case 53 also skips its
     * progress gain when state is 2.
     *
     * When set, state 9 keeps walking even onto points Engine.isWalkable rejects, and the
     * top-of-tick check never sends the fighter back to state 0 through the not-moving branch.
     */
    public boolean blocked;

    /**
     * In state 12, false means the next tick only copies the opponent's position and sets this
     * flag; true means the fighter is closing in.
     */
    public boolean countering;

    /**
     * Blocks the lunge and grab in state 12 while set; state 12 clears it when the chase ends.
     */
    public boolean grappled;

    /**
     * State 20 reads it and then clears it every tick, so it only counts if it was set again since
     * the previous tick.
     */
    public boolean onGround;

    /**
     * Wall-clock time in milliseconds from System.currentTimeMillis(); state 0 tries the corner
     * move only if more than 30000 ms have passed since this value.
     */
    public long lastCornerMoveTime;

    /**
     * Cleared by state 21 each time its get-up trigger fires.
     */
    public boolean ready = false;

    /**
     * Absolute time in milliseconds from System.currentTimeMillis(); case 0 clears it, and cases
     * 14 and 48 push it forward by a delayTable entry.
     *
     * Absolute millisecond deadline for action 120; 0 means none, and action 20 treats a non-zero
     * value as a hold that already ran.
     *
     * Wall-clock deadline in milliseconds; once System.currentTimeMillis() passes it, state 21
     * starts getting up.
     */
    public long holdUntil;

    /**
     * Shared column into delayTable; case 84 sets it through lookupIndex, and case 14 treats 0
     * as 3.
     *
     * Static; knockdowns set it to 3 and a special sets it from lookupIndex of the attacker's anim.
     */
    public static int stunLevel;

    /**
     * counterReady and counterTriggered form a two-step handshake in case 48: a block arms
     * counterReady, entering 48 again right after action 120 turns it into counterTriggered, and
     * the next entry into 48 swaps roles.
     */
    public boolean counterReady;
    public boolean counterTriggered;

    /**
     * When set, the next entry into case 1 or 2 saves positions even if the two fighters already
     * overlap; case 1 sets it and the save clears it.
     */
    public static boolean forcePositionSave;

    /**
     * Compared with Engine.playerIndex in resetState to decide whether saved health carries over.
     *
     * Row into damageTable (column 6 of the opponent's row is damage taken in cases 46 and 47,
     * column 2 of this row is damage dealt in case 115) and index into DIRECTION_ORDER.
     *
     * Row into damageTable: the attacker's row for damage dealt, the opponent's row when this
     * fighter damages itself.
     *
     * Row of Engine.aiProfiles for this fighter; columns 9, 10, 11 and 19 are compared against
     * Engine.random(99) as chances out of about 100.
     */
    public int profileIndex;
    public int aggressionBonus;
    public static boolean rushUsed;

    /**
     * Drives the switch in updateAction; usually changed through setState2, but actions 81 and 100
     * assign it directly so the current anim keeps playing.
     *
     * Current action code, compared against many values across the switch; state 12 sets it to 13
     * directly while chasing, and state 20 clears the opponent's to 0.
     */
    public int action = 0;

    /**
     * Holds the action that was active before the latest setState2 call; cases 0, 48 and 75 branch
     * on it.
     */
    public int previousAction = 0;

    /**
     * Sub-step inside states 30 and 31; a state must set it to 0 before entering either of them.
     */
    public int counterStep = 0;

    /**
     * Added to position at the end of every tick, and also near the top of think() in frame set
     * 80. Only indices 0 and 1 are used, so it needs at least two elements.
     */
    public int[] velocity;

    /**
     * Both fighters must point at each other; most cases read or drive the opponent with no null
     * check.
     *
     * The paired fighter; most branches write its action, anim or position, so it must be set before
     * updateAction runs.
     *
     * Dereferenced on every tick of think() with no null check, so it must be set before the first
     * think() call.
     */
    public Kart opponent;

    /**
     * Six slots, all zeroed by resetState.
     *
     * Per-kind event counters, indices 0 to 5, each increased by a specific case.
     *
     * Index 4 counts hits landed with swing anims 11 to 13.
     */
    public int[] eventCounts;

    /**
     * Static, so both fighters read and write the same value; the collision and control checks
     * compare it with radius sums and fixed thresholds such as 52224 and 153600.
     *
     * Static, so it holds the last value written by either fighter through updateDistance.
     *
     * Case 92 closes the gap only when this is at most 25600.
     *
     * Static, one value for the pair; compared with 40960 for strikes, 92160 for climbing and 102400
     * for hitting a downed opponent.
     *
     * Static and only read in think(), so both fighters see the same value; states 1, 3, 4, 8, 9, 12,
     * 19, 26 and 37 all gate their decisions on it.
     *
     * Static, so one value is shared by every Kart; updateState compares it with 59392 and 119808.
     */
    public static int distanceToOpponent;

    /**
     * Handle from Engine.spawnEffect, or -1 when no effect is held.
     *
     * -1 means none; otherwise Engine.releaseEffect releases it when a climb finishes.
     */
    public int effectHandle = -1;
    public int secondaryHandle = -1;

    /**
     * Case 84 remaps choice only when this is 1, 3 or 4.
     *
     * think() only reads this value: state 0 needs zone below 5 before it tries the timed corner
     * move, and other states test the opponent's zone against 1, 3 and 4.
     */
    public int zone = 1;

    /**
     * -1 until updateAi first runs; after that, 0 when this fighter is to the right of the opponent on
     * screen and 1 otherwise.
     *
     * 0 or 1 once set (it starts at -1); cases 2 and 56 derive it, and push, pin and facing cases
     * branch on it.
     *
     * 0 or 1; picks the sign of pushes and offsets and which side-specific keys are consumed or
     * held.
     *
     * 0 or 1 swaps which key codes give choice 1 and choice 2. At the default -1 neither pair
     * matches.
     *
     * Set to 0 when this fighter's screen x is greater than the opponent's and to 1 otherwise; it
     * stays -1 until think() first computes it.
     */
    public int side = -1;
    public boolean flipped;
    public boolean attacking;
    public boolean bumped;

    /**
     * Direction code that picks hit animations and the flip bit; the cases here handle 1, 2 and 4
     * to 9, and any other value keeps the current animation.
     *
     * Direction code; 2 and 8 move on both axes, 5, 6, 7 and 9 on one axis, and action 111 turns 2
     * and 8 into straight codes.
     */
    public int direction;
    public int mass = 20;
    public int radius;

    /**
     * Starting value, also restored by resetState unless saved health carries over.
     *
     * Starts at 102400; getHealthLevel splits it at 51200 and 25600, and case 0 switches to the
     * hurt idle below 20480.
     *
     * 102400 is 100 units in the 1024-per-unit fixed point.
     *
     * Starts at 100 * 1024. State 0 treats an opponent below 20480 as low, and state 4 compares
     * this fighter's health lead against 51200.
     *
     * Health starts at 102400 and takeDamage clamps it at 0; chooseSafeMove treats anything under
     * 1 as defeated.
     */
    public int health = 102400;
    public int lastHealth = 102400;

    /**
     * Action 92 opens the button prompt once the player's gauge reaches 51200 (50 units) and then
     * resets it.
     *
     * Compared with Engine.gaugeLimit in states 3 and 25; the gauge branch of state 25 resets
     * it to 0.
     *
     * Filled by addGauge and capped at 51200 or Engine.gaugeLimit.
     */
    public int gauge = 0;
    /**
     * -1 means no contact is being timed; resolveCollision stamps the first idle bump and returns
     * it to -1 once the fighters are 3072 beyond touching.
     */
    public long collisionTime = -1L;

    /**
     * Step of the combo in case 41; kept only across actions 0, 41, 81 and 109, and zeroed on
     * entry to any other state.
     *
     * Phase 2 on a state 1 jab hit sets Engine.bonusCombo; knockdown endings reset it to 0.
     */
    public int attackStage = 0;

    /**
     * Set while the fighter is outside the ring, where the floor is 20 units lower: selects the ground
     * height, -20480 when set and 0 otherwise, for both falling and landing.
     *
     * Selects the z height used for targets (-20480 when set, 0 otherwise). State 8 sets it, and
     * moves the fighter between layers, when the opponent is airborne.
     */
    public boolean airborne = false;
    public int[] attrs;
    public int baseSpeed;
    public int maxSpeed;

    /**
     * Countdown for actions 45 and 61, one per tick.
     */
    public int gripLevel;

    /**
     * Records which side of the diagonal x = y the airborne fighter is on; updateZone moves the fighter
     * between draw layers 0 and 2 when it crosses.
     *
     * Chooses draw layer 0 (true) or 2 (false) while downed, and the alternate idle animations in
     * case 0.
     *
     * Set when joining the post: true when x < y, which also chooses draw slot 0 instead of 2.
     */
    public boolean bottomSide;

    /**
     * Read only on Engine.player1; it swaps the success and failure outcomes of the prompt in action
     * 18.
     *
     * Set on the opponent by state 25 on its gauge branch.
     */
    public boolean pendingLink = false;

    /**
     * Copy of the opponent's state when it is downed, or -1, recorded in case 88 only when
     * Engine.trackKnockdowns is set.
     *
     * Static; -1 means unclaimed, otherwise the state of the first fighter to reach the post, which
     * decides the outcome when both are airborne at match end.
     */
    public static byte climbOwner;
    public static int[] lastStep;

  /**
   * Frame indices compared with frame in advanceScript to time sounds, the second character's
   * reaction and the change of pin.
   */
  static final int HIT_FRAME_TIER1 = 2;
  static final int HIT_FRAME_TIER2 = 3;
  static final int HIT_FRAME_TIER3 = 4;

    static {
        queuedGrab = -1;
        queuedAttack = -1;
        roundTimer = -1;
        flipPending = false;
        landFaceDown = false;
        grappleType = -1;
        previousChoice = -1;
        holdCount = -1;
        grappleAnims = new int[][]{{135, 136, 141, 142, 138}, {144, 145, 147, 148, 150}, {153, 154, 156, 157, 159}};
        grabStartTime = -1L;
        lastActionTime = 0L;
        choice = -1;
        specialIndex = -1;
        specialFlags = -1;
        getUpTimer = 0;
        ropePushA = false;
        ropePushB = false;
        dashStep = Engine.vector(0, -3072, 0);
        tugBalance = 0;
        sequenceStep = 0;
        tugLimit = 0;
        tugLight = 0;
        tugHeavy = 0;
        grappleCount = 0;
        scriptStepCount = 5;
        knockbackDistance = Engine.toFixed(80, 81920L);
        stepDelay = 20;
        advanceReady = false;
        forcePositionSave = true;
        rushUsed = false;
        climbOwner = -1;
        lastStep = new int[2];
    }

    public Kart() {
        velocity = new int[3];
        flip = 0;
        position[0] = 0;
        position[1] = 0;
        position[2] = 0;
        velocity[0] = 0;
        velocity[0] = 0;
        velocity[0] = 0;
        // attrs use fixed point with 1024 as one unit; takeDamage and maxSpeed read them with
        // 10-bit shifts.
        attrs = new int[]{
                Engine.statLevels[0] * 1024,
                Engine.statLevels[1] * 1024,
                Engine.statLevels[2] * 1024,
                Engine.statLevels[3] * 1024,};
        targetPos = new int[3];
        eventCounts = new int[6];
        for (int i = 0; i < 6; i++) {
            eventCounts[i] = 0;
        }

        depthSort = true;
        bumped = false;
        attacking = false;
        flipped = false;
        direction = 0;
        bottomSide = false;
        radius = 10240;
        // profileIndex is still 0 here, because nothing in the constructor assigns it, so row 0 of
        // speedTable gives baseSpeed.
        baseSpeed = speedTable[profileIndex][3];
        // Adds half of (1 + attrs[2]) in fixed point. Example: attrs[2] = 2048 gives (1024 + 2048)
        // * 512 >> 10 = 1536 above baseSpeed.
        maxSpeed = baseSpeed + (int) ((1024 + attrs[2]) * 512L >> 10);
    }

    // ── Main physics step ─────────────────────────────────────────────────────
    public final void updateFighter() {
        // Only one of the three input sources runs per frame; states other than 1, 2 and 3 still
        // pass through the clamping, collision and flag steps below.
        switch (state) {
            case 1:
                updateZone();
                applyFall();
                updateDistance();
                handleControls();
                // Only the player path moves the fighter directly from velocity, after handleControls
                // has set it for this frame.
                position[0] += velocity[0] / Engine.speedDivisor;
                position[1] += velocity[1] / Engine.speedDivisor;

                updateDistance(); chooseAction(velocity); updateAction();

                // A pending choice is resolved only during an attack action outside action 13
                // and 14, and only if a choice is already waiting or input is not locked.
                if (isAttackAction()
                    && action != 13 && action != 14
                    && (choice >= 0 || !Engine.isInputLocked())) {
                    // action 9 stops both fighters so neither drifts while this fighter
                    // moves to state 72.
                    if (action == 9) {
                        stopMoving();
                        opponent.stopMoving();
                        setState2(72);
                    } else if (action == 1) {
                        if (choice >= 0 && !ropePushA && !ropePushB) {
                            // Re-sending the same choice as previousChoice does nothing, so a held
                            // selection fires only once.
                            if (choice != previousChoice) {
                                if (grappleType != -1) {
                                    // When hits are counted the choice is shifted into a higher
                                    // band: choice 1 with grappleType 2 gives 1 + 6 + 3 = 10, and
                                    // choice 0 with grappleType 0 gives 3; while airborne choice 2 is
                                    // first turned into 1.
                                    if (airborne && choice == 2) {
                                        choice = 1;
                                    }
                                    choice = choice + grappleType * 3 + 3;
                                    specialIndex = choice;
                                    setState2(84);
                                    choice         = -1;
                                    grappleType       = -1;
                                    previousChoice = -1;
                                    Engine.choiceVisible = false;
                                    // The shared choiceTimer decides whether the answer counts as
                                    // quick (under 10) or late, and is reset so the next prompt
                                    // starts from zero.
                                    if (Engine.choiceTimer < 10) {
                                        Engine.quickChoice = true;
                                    } else {
                                        Engine.lateChoice = true;
                                    }
                                    Engine.choiceTimer = 0;
                                } else {
                                    specialIndex = choice;
                                    setState2(84);
                                    choice         = -1;
                                    previousChoice = -1;
                                    Engine.choiceVisible = false;
                                    if (Engine.choiceTimer < 10) {
                                        Engine.quickChoice = true;
                                    } else {
                                        Engine.lateChoice = true;
                                    }
                                    Engine.choiceTimer = 0;
                                }
                            }
                        } else if (!ropePushA && !ropePushB) {
                            choice         = -1;
                            previousChoice = -1;
                            Engine.choiceVisible = false;
                            setState2(80);
                        }
                    }
                }
                break;
            case 2:
                updateZone();
                applyFall();
                updateDistance();
                think();
                updateAction();
                break;
            case 3:
                advanceScript();
                break;
            default:
                break;
        }

        if (action != 36) {
            lastPos[0] = position[0];
            lastPos[1] = position[1];
        }

        // Fighters in these states skip the arena clamp; 8, 9, 10, 72, 87, 88 and 96 are also exempt
        // from gravity in applyFall.
        if (this.action != 14 && this.action != 84 && this.action != 85 && this.action != 91 && this.action != 90
            && this.action != 96 && this.action != 88 && this.action != 87
            && this.action != 8 && this.action != 9 && this.action != 10
            && this.action != 72 && this.action != 54 && this.action != 55
            && this.action != 53) {
            // keep the fighter inside the current arena's shape
            switch (zone) {
                case 3:
                    keepInBounds();

                    // Worked example: with yMargin at 8192 the y limit is 94720, so y = -100000
                    // becomes -94720; Engine.sign keeps the side the fighter was on.
                    if (Engine.abs(this.position[1]) >= 94720 - yMargin + 8192) {
                        this.position[1] = Engine.sign(this.position[1]) * (94720 - yMargin + 8192);
                    }
                    if (Engine.abs(this.position[0]) >= 94720 - xMargin + 8192) {
                        this.position[0] = Engine.sign(this.position[0]) * (94720 - xMargin + 8192);
                    }
                    break;
                case 4:
                    // Square arena of half-width 81408; a charge (action 13) that reaches the
                    // edge ends here: the player goes back to state 0 with state2 cleared, the AI
                    // is also reset and stops moving.
                    if (Engine.abs(position[1]) >= 81408) {
                        position[1] = Engine.sign(position[1]) * 81408;
                        if (action == 13) {
                            if (state == SOBJ_PLAYER) {
                                setState2(0);
                                state2 = 0;
                            } else if (state == 2) {
                                setState2(0);
                                reset();
                                stopMoving();
                            }
                        }
                    }
                    if (Engine.abs(position[0]) >= 81408) {
                        position[0] = Engine.sign(position[0]) * 81408;
                        if (action == 13) {
                            if (state == SOBJ_PLAYER) {
                                setState2(0);
                                state2 = 0;
                            } else if (state == 2) {
                                setState2(0);
                                reset();
                                stopMoving();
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

        // The scripted state moves without fighter-to-fighter contact or the flag update.
        if (state != SOBJ_SCRIPTED) {
            resolveCollision();
        }
        boundsDirty = true;

        if (state != SOBJ_SCRIPTED && action != 120 && action != 97) {
            updateFlagBit();
        }
    }

    // Picks the walking animation from the movement direction.
    private void chooseAction(int[] inputAccel) {
        // With touch input the walking animation follows the dominant axis of lastStep: a
        // horizontal or equal drag gives 5, a positive y drag 53, a negative one 54; an animation
        // already playing is left alone.
        if (Engine.touchInput != null) {
            if (Engine.abs(lastStep[0]) >= Engine.abs(lastStep[1])) {
                if (frameSet != 5) {
                    playAnim(5, true);
                    return;
                }
            } else if (lastStep[1] > 0) {
                if (frameSet != 53) {
                    playAnim(53, true);
                    return;
                }
            } else if (frameSet != 54) {
                playAnim(54, true);
                return;
            }
        } else if (action == 0 && (Engine.abs(inputAccel[0]) >= 512 || Engine.abs(inputAccel[1]) >= 512)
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
        } else if (action == 0
                   && Engine.abs(inputAccel[0]) < 1024 && Engine.abs(inputAccel[1]) < 1024
                   && inputAccel[2] == 0
                   && frameSet != 5 && frameSet != 0 && frameSet != 1
                   && frameSet != 53 && frameSet != 54) {
            setState2(0);
        }
    }

    // Gravity: falls back to the ground level and lands.
    private void applyFall() {
        // Gravity is suspended in the listed states, and for the player in 45 and 59, which
        // handleControls drops and lands with their damage.
        if (action != 10 && action != 8 && action != 9 && action != 72
            && action != 87 && action != 88 && action != 96
            && (state != SOBJ_PLAYER || action != 45 && action != 59)) {
            // Each call adds 3584 to fallSpeed before moving: from z = 10240 at rest the fighter
            // drops to 6656, then to -512, which is clamped to 0 and triggers landing (state 14,
            // and for the AI state2 21 with stunLevel 3); a drop to exactly 0 lands too. fallSpeed
            // returns to 0 on the next call, once z is no longer above ground.
            int gz = (airborne ? -20480 : 0);
            if (position[2] > gz) {
                fallSpeed += 3584;
                position[2] -= fallSpeed;
                if (position[2] <= (airborne ? -20480 : 0)) {
                    position[2] = airborne ? -20480 : 0;
                    setState2(14);
                    if (state == 2) {
                        state2 = 21;
                        stunLevel = 3;
                    }
                }
            } else {
                fallSpeed = 0;
            }
        }
    }

    // ── Collision resolution between both fighters ───────────────────────────────
    private void resolveCollision() {
        // No shoving happens while either fighter is in an attack action or in action 14 or 82, or
        // while state2 is 36; both bumped flags are cleared so no leftover decay runs.
        if (opponent.isAttackAction() || isAttackAction()
            || action == 14 || opponent.action == 14
            || opponent.action == 82 || action == 82
            || state2 == 36) {
            bumped = false;
            opponent.bumped = false;
        } else {
            int[] collisionNormal = Engine.difference(position, opponent.position);
            // Fighters at different heights never touch; any z difference ends the check.
            if (collisionNormal[2] != 0) return;

            int speed1  = Engine.length(velocity);
            int speed2  = Engine.length(opponent.velocity);
            // Contact is decided by speed times mass: at speed 10240 and mass 20 the weight is
            // 204800, and the side with the larger value wins.
            int weight1 = speed1 * mass;
            int weight2 = speed2 * opponent.mass;

            // A charging fighter that outweighs the opponent passes its velocity to the opponent,
            // reverses its own with a factor of -512, marks both bumped and enters state 19; this
            // needs the opponent outside frame sets 11, 12 and 13 and outside action 9 and 36.
            if (attacking && action != 36 && opponent.action != 36
                && opponent.action != 9 && distanceToOpponent < radius + opponent.radius
                && weight1 > weight2
                && opponent.frameSet != 11 && opponent.frameSet != 13 && opponent.frameSet != 12) {
                // we attacked and they ate it
                Engine.copyVec(opponent.velocity, velocity);
                if (opponent.mass != mass) {
                    // The ratio uses integer division of the masses: masses 20 and 40 give 0 and a
                    // ratio of 1024, while 40 and 20 give 2 and a ratio of -1024.
                    int ratio = (1 - opponent.mass / mass) * 1024;
                    Engine.scale(ratio, opponent.velocity);
                }
                Engine.scale(-512, velocity);
                opponent.bumped = true;
                bumped          = true;
                stopMoving();
                setState2(19);
            } else if (!opponent.isGuarding()
                       && action != 36 && opponent.action != 36
                       && attacking && distanceToOpponent < radius + opponent.radius
                       && weight1 > weight2) {
                // both exchange momentum then reset
                Engine.copyVec(opponent.velocity, velocity);
                if (opponent.mass != mass) {
                    int ratio = (1 - opponent.mass / mass) * 1024;
                    Engine.scale(ratio, opponent.velocity);
                }
                Engine.scale(-512, velocity);
                opponent.bumped = true;
                bumped          = true;
                attacking       = false;
                setState2(0);
                opponent.attacking = false;
                opponent.setState2(0);
                opponent.reset();
            } else if (action == 0 && distanceToOpponent < radius + opponent.radius) {
                // idle bump — separate
                if (collisionNormal[0] == 0 && collisionNormal[1] == 0 && zone == 4 && opponent.zone == 4) {
                    opponent.position[0] = Engine.sign(opponent.position[0])
                                           * (Engine.abs(opponent.position[0]) - 8192);
                    opponent.position[1] = Engine.sign(opponent.position[1])
                                           * (Engine.abs(opponent.position[1]) - 8192);
                } else {
                    Engine.normalize(collisionNormal);
                    // The push length is the overlap: radii 5120 and 5120 at distance 8192 move
                    // the fighter 2048 along the normal; on zone 4 the opponent is moved when
                    // this fighter is at least as far from the origin, otherwise this fighter moves.
                    Engine.scale(radius + opponent.radius - distanceToOpponent, collisionNormal);
                    if (zone == 4 && Engine.length(position) >= Engine.length(opponent.position)) {
                        Engine.add(opponent.position, collisionNormal, opponent.position);
                    } else {
                        Engine.subtract(position, collisionNormal, position);
                    }
                }
                opponent.attacking = false;
                // The first idle bump with an idle opponent is timed; later bumps keep the
                // original stamp.
                if (collisionTime == -1L && opponent.action == 0) {
                    collisionTime = System.currentTimeMillis();
                }
            }

            if (bumped) {
                // A bumped fighter loses speed each call by a factor of 819: if 1024 means one, 10240
                // falls under 1024 after 11 calls, when bumped clears and the fighter stops.
                Engine.scale(819, velocity);
                if (Engine.length(velocity) < 1024) {
                    bumped = false;
                    stopMoving();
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
      // All controls are ignored while any of the shared timers sits at 0 or in action 10.
      if (roundTimer == 0 || queuedGrab == 0 || queuedAttack == 0 || this.action == 10) {
        return;
      }
      // In action 45 or 59 the fighter falls on its own path; on reaching the ground it lands,
      // takes the opponent profile's landing damage, and frees an opponent whose state2 is 22 back
      // to idle.
      if (action == 45 || action == 59) {
        if (position[2] > (airborne ? -20480 : 0)) {
          fallSpeed += 3584;
          position[2] -= fallSpeed;
        } else {
          setState2(14);
          if (state == 2) {
            state2    = 21;
            stunLevel = 3;
          }
          takeDamage(damageTable[opponent.profileIndex][2]);
          position[2] = airborne ? -20480 : 0;
          fallSpeed   = 0;
          if (opponent.state2 == 22) {
            opponent.state2 = 0;
            opponent.idle   = true;
          }
        }
      }

      // cancel a charge when the held key points away from it
      if (attacking && !isAttackAction() && state2 != 36 && action != 36) {
          if (Engine.isKeyDown(32784) && direction != 8) {
              Engine.scale(512, velocity);
              attacking       = false;
              setState2(0);
              stopMoving();
          } else if (Engine.isKeyDown(16388)
                     && (direction == 9 || direction == 6)) {
              Engine.scale(512, velocity);
              attacking       = false;
              setState2(0);
              stopMoving();
          } else if (Engine.isKeyDown(65600)
                     && direction != 2) {
              Engine.scale(512, velocity);
              attacking       = false;
              setState2(0);
              stopMoving();
          } else if (Engine.isKeyDown(131328)
                     && (direction == 5 || direction == 7)) {
              Engine.scale(512, velocity);
              attacking       = false;
              setState2(0);
              stopMoving();
          }
      }
      // turn a running charge by 90°
      if (attacking && !bumped) {
        if (Engine.isKeyDown(16388)) {
          if (direction == 8) {
            velocity[1] = 0;
            velocity[0] = -baseSpeed;
            direction   = 7;
            attacking   = true;
            setState2(13);
          } else if (direction == 2) {
            velocity[1] = baseSpeed;
            velocity[0] = 0;
            direction   = 5;
            attacking   = true;
            setState2(13);
          }
        } else if (Engine.isKeyDown(131328)) {
          if (direction == 8) {
            velocity[1] = -baseSpeed;
            velocity[0] = 0;
            direction   = 9;
            attacking   = true;
            setState2(13);
          } else if (direction == 2) {
            velocity[1] = 0;
            velocity[0] = baseSpeed;
            direction   = 6;
            attacking   = true;
            setState2(13);
          }
        }
      }
      if (action == 0) {
        // A charge starts only with both fighters on the ground, outside arenaTypes 4 and 5, when the
        // opponent is not guarding or is more than 153600 away, and is not in frame sets 11, 12 or
        // 13.
        if (Engine.isKeyPressed(1)
            && !airborne && !opponent.airborne && zone != 5
            && (!opponent.isGuarding() || distanceToOpponent > 153600 || airborne)
            && zone != 4
            && opponent.frameSet != 13 && opponent.frameSet != 12 && opponent.frameSet != 11) {
          moveTowardOpponent();
          attacking = true;
          setState2(13);
          Engine.onChargeStart();
          return;
        }
        if (Engine.isKeyDown(32784)) {
          // A double tap dashes at twice baseSpeed when far enough (over 52224) or when side is 1:
          // baseSpeed 5120 scales each cosine by 10240 before the shift right by 10.
          if (Engine.isDoubleTap(32784) && (distanceToOpponent > 52224 || side == 1)
              && opponent.frameSet != 11 && opponent.frameSet != 13 && opponent.frameSet != 12) {
            velocity[0] = (int) ((long) Engine.cos(225) * (2 * baseSpeed) >> 10);
            velocity[1] = (int) ((long) Engine.cos(-135) * (2 * baseSpeed) >> 10);
            velocity[2] = 0;
            direction   = 8; attacking = true; setState2(13);
            return;
          }
          if (state == SOBJ_PLAYER && action == 118) {
            return;
          }
          // Bit 0 of flip picks the speedTable column, so the same key walks at a different speed
          // depending on which way the fighter faces.
          if ((flip & 1) != 0) {
            velocity[0] = Engine.fixedMul(Engine.cos(225), speedTable[profileIndex][1]);
            velocity[1] = Engine.fixedMul(Engine.cos(-135), speedTable[profileIndex][1]);
          } else {
            velocity[0] = Engine.fixedMul(Engine.cos(225), speedTable[profileIndex][0]);
            velocity[1] = Engine.fixedMul(Engine.cos(-135), speedTable[profileIndex][0]);
          }
          attackStage = 0;
        } else if (Engine.isKeyDown(16388)) {
          if (state == SOBJ_PLAYER && action == 118) {
            return;
          }
          // Side-steps always use column [2]: for profile 0 each component is Engine.cos times 8192,
          // shifted right by 10.
          velocity[0] = (int) ((long) Engine.cos(135) * speedTable[profileIndex][2] >> 10);
          velocity[1] = (int) ((long) Engine.cos(-45) * speedTable[profileIndex][2]
                               >> 10);
          attackStage = 0;
        } else if (Engine.isKeyDown(65600)) {
          if (Engine.isDoubleTap(65600) && (distanceToOpponent > 52224 || side == 0)
              && opponent.frameSet != 11 && opponent.frameSet != 13 && opponent.frameSet != 12) {
            velocity[0] = (int) ((long) Engine.cos(45) * (2 * baseSpeed) >> 10);
            velocity[1] = (int) ((long) Engine.cos(45) * (2 * baseSpeed) >> 10);
            velocity[2] = 0;
            // This dash is normalized and then scaled by 2 * baseSpeed after the cosine components
            // are set.
            Engine.normalize(velocity);
            Engine.scale(2 * baseSpeed, velocity);
            direction   = 2;
            attacking   = true;
            setState2(13);
            return;
          }
          if ((flip & 1) != 0) {
            if (state == SOBJ_PLAYER && action == 118) {
              return;
            }
            velocity[0] = Engine.fixedMul(Engine.cos(45), speedTable[profileIndex][0]);
            velocity[1] = Engine.fixedMul(Engine.cos(45), speedTable[profileIndex][0]);
          } else {
            velocity[0] = Engine.fixedMul(Engine.cos(45), speedTable[profileIndex][1]);
            velocity[1] = Engine.fixedMul(Engine.cos(45), speedTable[profileIndex][1]);
          }
          attackStage = 0;
        } else if (Engine.isKeyDown(131328)) {
          if (state == SOBJ_PLAYER && action == 118) {
            return;
          }
          velocity[0] = (int) ((long) Engine.cos(315) * speedTable[profileIndex][2] >> 10);
          velocity[1] = (int) ((long) Engine.cos(-225) * speedTable[profileIndex][2]
                               >> 10);
          attackStage = 0;
        } else if (action == 0 && (!isOutsideArena() || zone == 4)) {
          setState2(0);
          stopMoving();
        }
      }

      // Speed is measured before any scaling or capping; a charge that has slowed below baseSpeed
      // ends here.
      int speed = Engine.length(velocity);
      if (action == 13 && speed < baseSpeed) {
        setState2(0);
        attacking = false;
      }

      if (attacking && !bumped && action != 61) {
        Engine.scale(1024, velocity);
      } else if (!bumped && action != 61) {
        Engine.scale(1024, velocity);
      } else if (action == 61) {
        Engine.scale(1024, velocity);
      }
      // cap the speed at maxSpeed
      if (speed > maxSpeed) {
        Engine.scale((int) (((long) maxSpeed << 20) / speed >> 10),
            velocity);
      }
    }

    /**
     * Pushes the fighter out of a central square of half-width 121344, split by the diagonals y = x
     * and y = -x into four zones; in each zone one coordinate is moved to the matching edge, so
     * (0, 50000) becomes (0, 121344), and a charge stops on contact.
     */
    private void keepInsideBounds() {
      if (action == 87) {
        return;
      }
      if (position[0] <= position[1] && position[0] + position[1] >= 0
          && position[1] < 121344) {
        position[1] = 121344;
        if (action == 13) setState2(0);
      }
      if (position[0] <= position[1] && position[0] + position[1] <= 0
          && position[0] > -121344) {
        position[0] = -121344;
        if (action == 13) setState2(0);
      }
      if (position[0] >= position[1] && position[0] + position[1] <= 0
          && position[1] > -121344) {
        position[1] = -121344;
        if (action == 13) setState2(0);
      }
      if (position[0] >= position[1] && position[0] + position[1] >= 0
          && position[0] < 121344) {
        position[0] = 121344;
        if (action == 13) setState2(0);
      }
    }

    // Walls: x in [-209920, 168960], y in [-168960, 209920]; a charge into a wall stops.
    private void keepInsideWalls() {
      // A charge stops at the left wall only when it was heading into that wall (direction 7) or
      // is past a corner, in which case the other coordinate is clamped too; the AI then goes to
      // state2 10 with moveTimer cleared.
      if (position[0] < -209920) {
          position[0] = -209920;
          if (action == 13 && (position[1] > 209920 || position[1] < -168960 || direction == 7)) {
            if (position[1] > 209920) {
              position[1] = 209920;
            } else if (position[1] < -168960) {
              position[1] = -168960;
            }
            attacking   = false;
            setState2(0);
            stopMoving();
            if (state == 2) {
              state2    = 10;
              moveTimer = 0;
            }
        }
      }
      // The right wall stops a charge with direction 6, or one past a corner, in the same way as
      // the left wall.
      if (position[0] > 168960) {
          position[0] = 168960;
          if (action == 13 && (position[1] > 209920 || position[1] < -168960 || direction == 6)) {
            if (position[1] > 209920) {
              position[1] = 209920;
            } else if (position[1] < -168960) {
              position[1] = -168960;
            }
            attacking   = false;
            setState2(0);
            stopMoving();
            if (state == 2) {
              state2    = 10;
              moveTimer = 0;
            }
          }
      }
      // The lower y wall stops a charge with direction 9, or one beyond the x range.
      if (position[1] < -168960) {
          position[1] = -168960;
          if (action == 13 && (position[0] < -209920 || position[0] > 168960 || direction == 9)) {
            if (position[0] > 168960) {
              position[0] = 168960;
            } else if (position[0] > 168960) {
              position[0] = -209920;
            }
            attacking   = false;
            setState2(0);
            stopMoving();
            if (state == 2) {
              state2    = 10;
              moveTimer = 0;
            }
          }
      }
      // The upper y wall stops a charge with direction 5, or one beyond the x range; the AI again
      // returns to state2 10.
      if (position[1] > 209920) {
          position[1] = 209920;
          if (action == 13 && (position[0] < -209920 || position[0] > 168960 || direction == 5)) {
            if (position[0] > 168960) {
              position[0] = 168960;
            } else if (position[0] > 168960) {
              position[0] = -209920;
            }
            attacking   = false;
            setState2(0);
            stopMoving();
            if (state == 2) {
              state2    = 10;
              moveTimer = 0;
            }
          }
      }
    }

    /*
     * Simulates one fighter in a two-fighter duel inside a square arena. updateAi turns input and the
     * opponent's state into the next action through setState2, while keepInBounds and updateZone push
     * the fighter back from the edges and sort its position into a zone. Positions and velocities
     * are fixed-point integers, and direction vectors are built as Engine.cos(angle) times a speed,
     * shifted right by 10. performAttackSequence and setVelocity advance a combo whose stage updateAi
     * drops after 900 ms without a hit. Many fields are static, so both fighters read and write the same
     * copy; opponent, velocity, targetPos and eventCounts start null and must be assigned before the
     * per-frame methods run.
     */


   // Pushes the fighter back when it crosses one of the four arena edges.
   private void keepInBounds() {
      // The edge threshold for x shrinks as |y| grows, and the threshold for y shrinks as |x|
      // grows, so the allowed square narrows toward the corners. With a margin of 0, the right
      // edge triggers once x > 98816.
      xMargin = Engine.divFixed(Engine.fixedMul(Engine.abs(this.position[1]), 8192), 189440) * 4;
      yMargin = Engine.divFixed(Engine.fixedMul(Engine.abs(this.position[0]), 8192), 189440) * 4;
      if (this.position[0] > 94720 - xMargin / 2 + 4096) {
         // In action 13, hitting the right edge while heading in direction 2, 4 or 6 redirects the
         // fighter toward the opponent and switches it to state 36 instead of pushing it back.
         if (this.action == 13
            && this.opponent.action != 11
            && this.opponent.action != 12
            && (this.direction == 2 || this.direction == 4 || this.direction == 6)) {
            // Saves the predicted next position; refreshEffect at the end of the method spawns
            // its effect there.
            this.lastPos[0] = this.position[0] + this.velocity[0];
            this.lastPos[1] = this.position[1] + this.velocity[1];
            if (this.opponent.zone == 2
               || this.opponent.zone == 5
               || this.opponent.zone == 6
               || this.opponent.zone == 9) {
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
            // Moves the fighter 1024 outward so that the overshoot term below is 1024 rather than
            // zero.
            if (this.position[0] == 94720) {
               this.position[0] += 1024;
            }

            // The push grows with the overshoot past 94720. Action 13 uses a different gain, and
            // action 88 divides the overshoot by 10240 instead of 71680, which gives a stronger
            // push for the same distance.
            this.velocity[0] -= Engine.fixedMul(this.action == 13 ? Engine.toFixed(16, 16384L) : 4710,
               Engine.divFixed(this.position[0] - 94720, this.action == 88 ? 10240 : 71680));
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
            if (this.opponent.zone == 2
               || this.opponent.zone == 5
               || this.opponent.zone == 6
               || this.opponent.zone == 9) {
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

            this.velocity[0] += Engine.fixedMul(this.action == 13 ? Engine.toFixed(16, 16384L) : 4710,
               Engine.divFixed(-this.position[0] - 94720, this.action == 88 ? 10240 : 71680));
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
            if (this.opponent.zone == 2
               || this.opponent.zone == 5
               || this.opponent.zone == 6
               || this.opponent.zone == 9) {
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

            this.velocity[1] -= Engine.fixedMul(this.action == 13 ? Engine.toFixed(16, 16384L) : 4710,
               Engine.divFixed(this.position[1] - 94720, this.action == 88 ? 10240 : 71680));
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
            if (this.opponent.zone == 2
               || this.opponent.zone == 5
               || this.opponent.zone == 6
               || this.opponent.zone == 9) {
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

            this.velocity[1] += Engine.fixedMul(this.action == 13 ? Engine.toFixed(16, 16384L) : 4710,
               Engine.divFixed(-this.position[1] - 94720, this.action == 88 ? 10240 : 71680));
         }
      }

      // Runs on every call, even when no edge was crossed, so the effect handle is always
      // replaced.
      this.refreshEffect();
   }

   /**
    * Releases the previously spawned effect, if any, then spawns a new one at lastPos unless
    * zone is 2.
    */
   private void refreshEffect() {
      if (this.effectHandle != -1) {
         Engine.releaseEffect(this.effectHandle);
      }

      if (this.zone != 2) {
         this.effectHandle = Engine.spawnEffect(this.lastPos);
      }
   }

   /**
    * Always leaves secondaryHandle at -1, so calling it twice is harmless.
    */
   private void releaseSecondaryHandle() {
      if (this.secondaryHandle != -1) {
         Engine.releaseEffect(this.secondaryHandle);
      }

      this.secondaryHandle = -1;
   }

   /**
    * Sorts the fighter's position into a zone code and sets active; while blocked is true, nothing
    * changes.
    */
   private void updateZone() {
      if (!this.blocked) {
         // Action 85 with bit 8192 of specialFlags set forces zone 0 and skips the zone checks.
         if (this.action == 85 && (specialFlags & 8192) != 0) {
            this.zone = 0;
         } else {
            if (this.action == 9) {
               this.zone = 7;
            }

            if (this.action == 88) {
               this.zone = 8;
            }

            this.active = false;
            if (!this.airborne) {
               // On the ground, both |x| and |y| at or above 71168 give 4 (corner); exactly one of
               // them at or above 81408 gives 3 (edge strip, via XOR); both below 81408 give 1.
               // For example, (60000, 90000) gives 3.
               if (Engine.abs(this.position[0]) >= 71168 && Engine.abs(this.position[1]) >= 71168) {
                  this.zone = 4;
               } else if (Engine.abs(this.position[0]) >= 81408 ^ Engine.abs(this.position[1]) >= 81408) {
                  this.zone = 3;
               } else if (Engine.abs(this.position[0]) < 81408 && Engine.abs(this.position[1]) < 81408) {
                  this.zone = 1;
                  // active is true only deep inside, with both coordinates strictly within ±54784.
                  if (Engine.abs(this.position[0]) < 54784 && Engine.abs(this.position[1]) < 54784) {
                     this.active = true;
                  }
               } else {
                  this.zone = 0;
               }
            } else {
               // In the air, anything beyond ±121344 on either axis gives 5. Otherwise, x inside
               // (-68096, 41472) or y inside (-41472, 68096) gives 6, and anything else gives 9.
               if (this.position[0] < -121344 || this.position[1] > 121344 || this.position[0] > 121344 || this.position[1] < -121344) {
                  this.zone = 5;
               } else if (this.position[0] > -68096 && this.position[0] < 41472 || this.position[1] > -41472 && this.position[1] < 68096) {
                  this.zone = 6;
               } else {
                  this.zone = 9;
               }

               // Crossing the diagonal x = y moves the fighter between draw layers 2 and 0, so that
               // it is drawn above or below depending on the side.
               if (this.bottomSide && this.position[0] > this.position[1]) {
                  this.bottomSide = false;
                  GameObject.removeFromLayer(0, this);
                  GameObject.insertIntoLayer(2, this);
                  this.airborne = true;
               } else if (!this.bottomSide && this.position[0] < this.position[1]) {
                  this.bottomSide = true;
                  GameObject.removeFromLayer(2, this);
                  GameObject.insertIntoLayer(0, this);
                  this.airborne = true;
               }
            }

            // The effect is released whenever the fighter is not in the edge strip (zone
            // 3).
            if (this.zone != 3 && this.effectHandle != -1) {
               Engine.releaseEffect(this.effectHandle);
               this.effectHandle = -1;
            }
         }
      }
   }

   /**
    * True only for a grounded fighter with either |coordinate| at least 82432; an airborne fighter is
    * never outside.
    */
   private boolean isOutsideArena() {
      return Engine.abs(this.position[0]) >= 82432 || Engine.abs(this.position[1]) >= 82432 ? !this.airborne : false;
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
      distanceToOpponent = Engine.distance(this.opponent.position, this.position);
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
    * When both fighters are airborne, this fighter cannot be hit while the opponent's action is 8, 9 or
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
         if ((this.flip & 1) == 0) {
            this.flip |= 1;
         } else {
            this.flip &= -2;
         }

         flipPending = false;
      } else if (this.action != 8 && this.action != 72 && this.action != 55 && this.action != 54 && this.action != 90) {
         // Action 92 on either fighter skips the direction rules; then only frame set 56 sets the bit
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
                        this.flip |= 1;
                        break;
                     default:
                        this.flip &= -2;
                  }
               } else if (this.frameSet != 13 && this.frameSet != 12 && this.frameSet != 11) {
                  if (this.action != 48) {
                     // While Engine.focus exists, the sign of lastStep[0] sets that actor's
                     // bit instead of this fighter's, and lastStep must be non-null.
                     if (Engine.focus != null) {
                        if (lastStep[0] >= 0) {
                           Engine.focus.flip |= 1;
                        } else {
                           Engine.focus.flip &= -2;
                        }
                     } else if (!this.attacking) {
                        switch (this.action) {
                           case 9:
                           case 10:
                           case 29:
                              // Cases 9, 10 and 29 fall through into case 13, which only breaks,
                              // so the flipped result is kept.
                              if (this.flipped) {
                                 this.flip |= 1;
                              } else {
                                 this.flip &= -2;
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
                                 this.flip |= 1;
                              } else {
                                 this.flip &= -2;
                              }
                              break;
                           case 54:
                              if (this.state != SOBJ_SCRIPTED) {
                                 if (this.side == 0) {
                                    this.flip |= 1;
                                 } else {
                                    this.flip &= -2;
                                 }
                              }
                              break;
                           case 87:
                           case 88:
                              // Actions 87 and 88 use the side of the line y = -x; for example,
                              // (10, 5) lies above it, so the bit is cleared.
                              if (this.position[1] > -this.position[0]) {
                                 this.flip &= -2;
                              } else {
                                 this.flip |= 1;
                              }
                              break;
                           case 117:
                              // Action 117 sets both fighters' bits together, so they always match.
                              if (this.side == 1) {
                                 this.flip |= 1;
                                 this.opponent.flip |= 1;
                              } else {
                                 this.flip &= -2;
                                 this.opponent.flip &= -2;
                              }
                              break;
                           case 118:
                              break;
                           default:
                              // In the default case, the fighter faces the opponent: the bit is set
                              // when this fighter is left of the opponent on screen.
                              if (this.screenPos[0] < this.opponent.screenPos[0]) {
                                 this.flip |= 1;
                              } else {
                                 this.flip &= -2;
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
                        this.flip &= -2;
                        break;
                     case 2:
                     case 5:
                     case 9:
                        this.flip |= 1;
                  }
               }
            }
         } else if (this.frameSet == 56) {
            if (this.side == 1) {
               this.flip |= 1;
            } else {
               this.flip &= -2;
            }
         }
      }
   }

   /**
    * Prepares the fighter for a new round. Every static field it resets is shared, so resetting
    * either fighter clears them for both.
    */
   final void resetState() {
      for (int slot = 0; slot < 6; slot++) {
         this.eventCounts[slot] = 0;
      }

      this.airborne = false;
      this.ready = false;
      grabStartTime = -1L;
      choice = -1;
      specialIndex = -1;
      specialFlags = -1;
      getUpTimer = 0;
      Engine.lastKey = -1;
      climbOwner = -1;
      this.bottomSide = false;
      this.targetPos[2] = 0;
      this.stopMoving();
      // The player's fighter in mode 2 on an odd round, or in mode 11 with carried rounds, takes the
      // saved health and gauge. The saved values are then reset to defaults, so they are
      // consumed only once.
      if (this.profileIndex == Engine.playerIndex && (Engine.gameMode == 2 && Engine.roundNumber % 2 == 1 || Engine.gameMode == 11 && Engine.carriedRounds > 0)) {
         this.health = Engine.savedHealth;
         Engine.savedHealth = 102400;
         this.lastHealth = Engine.savedLastHealth;
         Engine.savedLastHealth = 102400;
         this.gauge = Engine.savedGauge;
         Engine.savedGauge = 0;
      } else {
         this.health = 102400;
         this.lastHealth = 102400;
         this.gauge = 0;
      }

      // OR with -1 sets every bit, marking the whole screen for redraw.
      Engine.redrawMask |= -1;
      // Removing from layers 2 and 0 before adding to layer 1 means the fighter ends up only in layer
      // 1, whatever layer updateZone left it in.
      GameObject.removeFromLayer(2, this);
      GameObject.removeFromLayer(0, this);
      Engine.score = 0;
      GameObject.insertIntoLayer(1, this);
      this.setState2(0);
      // State 1 starts with bit 0 set and state 2 with it clear; other states keep their flag.
      if (this.state == SOBJ_PLAYER) {
         this.flip |= 1;
      } else if (this.state == 2) {
         this.flip &= -2;
      }
   }

   public final void updateAi() {
      if (this.action == 0 && this.opponent.action == 0 && !this.airborne && !this.opponent.airborne) {
         Engine.handleIdle();
      }

      // A combo step not followed by another within 900 ms drops the combo back to stage 0.
      if (this.comboTimeMillis != 0L && System.currentTimeMillis() - this.comboTimeMillis > 900L) {
         this.comboTimeMillis = 0L;
         this.attackStage = 0;
         Engine.comboCounter = 0;
      }

      // Outside state 36, action 13 and frame sets 7, 53 and 55 allow either a close special on
      // release of key 2048 (distance below 36864) or a dash on key mask 262176 (distance at least
      // 40960).
      if (this.state2 != 36 && (this.action == 13 || this.frameSet == 7 || this.frameSet == 53 || this.frameSet == 55)) {
         if (Engine.wasReleased(2048) && distanceToOpponent < 36864 && this.opponent.action != 14 && this.opponent.active) {
            this.stopMoving();
            this.opponent.stopMoving();
            this.setState2(115);
            Engine.specialTriggered = true;
         } else if (Engine.isKeyPressed(262176) && distanceToOpponent >= 40960) {
            switch (this.direction) {
               case 2:
                  this.playAnim(11, false);
                  // Diagonal dash: both components are sin(45) times 2252, shifted right by 10.
                  this.velocity[0] = (int)((long)Engine.cos(45) * 2252L >> 10);
                  this.velocity[1] = (int)((long)Engine.cos(45) * 2252L >> 10);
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
                  this.velocity[0] = (int)((long)Engine.cos(225) * 2252L >> 10);
                  this.velocity[1] = (int)((long)Engine.cos(-135) * 2252L >> 10);
                  break;
               case 9:
                  this.playAnim(12, false);
                  this.velocity[1] = -2252;
            }

            // After the dash, a guarding opponent or a distance above 40960 leads to state 81;
            // otherwise the fighter goes to state 41.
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

         // A queued grab fires once the fighter has reached the opponent within 30720 while the
         // opponent still guards; the queue is dropped as soon as the opponent stops guarding.
         if (queuedGrab == 0) {
            if (this.approachOpponent(this.opponent, 30720, false) && this.opponent.isGuarding()) {
               queuedGrab = -1;
               Engine.actionTimer = 0;
               this.setState2(54);
               return;
            }

            if (!this.opponent.isGuarding()) {
               queuedGrab = -1;
            }
         } else if (queuedAttack == 0) {
            if (this.opponent.isGuarding() && this.zone != 4) {
               Engine.actionTimer = 0;
               this.setState2(90);
            }

            queuedAttack = -1;
            return;
         }

         // Key 1 near a guarding opponent (within 153600, both grounded) either grabs right away
         // when close or queues the grab through queuedGrab.
         if (Engine.isKeyDown(1)) {
            if (this.opponent.isGuarding() && distanceToOpponent <= 153600 && !this.airborne && !this.opponent.airborne) {
               this.stopMoving();
               if (this.opponent.isGuarding() && this.approachOpponent(this.opponent, 30720, false)) {
                  Engine.actionTimer = 0;
                  this.setState2(54);
                  return;
               }

               if (this.opponent.isGuarding()) {
                  queuedGrab = 0;
                  return;
               }
            }
         } else if (this.isBehindOpponent() && (this.side == 1 && Engine.isKeyDown(65600) || this.side == 0 && Engine.isKeyDown(32784)) && this.action != 13 && System.currentTimeMillis() - lastActionTime > 100L) {
            if (!this.isBehindOpponent()) {
               this.setState2(83);
               return;
            }

            if (!this.opponent.isGuarding()) {
               Engine.resetKeys();
               this.setState2(92);
               return;
            }
         } else {
            // Against a guarding opponent closer than 29696, the attack is queued through queuedAttack
            // instead of started.
            if (Engine.isKeyPressed(262176) && this.action != 13 && System.currentTimeMillis() - lastActionTime > 100L && this.opponent.isGuarding() && distanceToOpponent < 29696) {
               queuedAttack = 0;
               return;
            }

            if (Engine.isKeyPressed(262176) && this.action != 13 && System.currentTimeMillis() - lastActionTime > 100L && this.opponent.isGuarding()) {
               // After picking 90 or 81, the case falls through to the default return; zone
               // codes not listed here start nothing.
               switch (this.zone) {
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
            } else if ((Engine.isKeyPressed(262176) || Engine.isKeyDown(262176))
               && this.action != 13
               && System.currentTimeMillis() - lastActionTime > 100L
               && !this.opponent.isGuarding()
               && this.opponent.frameSet != 13
               && this.opponent.frameSet != 12
               && this.opponent.frameSet != 11) {
               // attackKind records which input began the attack (0, 1 or 2), and
               // performAttackSequence uses it to pick animations.
               this.attackKind = 0;
               switch (this.zone) {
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
            } else if (((Engine.isKeyPressed(8) || Engine.isKeyDown(8)) && this.side == 1 || (Engine.isKeyPressed(2) || Engine.isKeyDown(2)) && this.side == 0)
               && this.opponent.frameSet != 13
               && this.opponent.frameSet != 12
               && this.opponent.frameSet != 11) {
               this.attackKind = 1;
               if (this.opponent.action == 14) {
                  this.setState2(81);
               } else {
                  switch (this.zone) {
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
            } else if (((Engine.isKeyPressed(512) || Engine.isKeyDown(512)) && this.side == 1 || (Engine.isKeyPressed(128) || Engine.isKeyDown(128)) && this.side == 0)
               && this.opponent.frameSet != 13
               && this.opponent.frameSet != 12
               && this.opponent.frameSet != 11) {
               this.attackKind = 2;
               if (this.opponent.action == 14) {
                  this.setState2(81);
               } else {
                  switch (this.zone) {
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
            } else if (Engine.isKeyPressed(2048)) {
               // Key 2048 chooses state 53 (with sound 7) unless zone is 4 with a distance above
               // 40960 or an opponent in action 14; in that case it chooses state 8 when the
               // opponent is not already in action 8 or 9.
               if (this.zone != 4 || this.opponent.action != 14 && distanceToOpponent <= 40960) {
                  this.stopMoving();
                  this.setState2(53);
                  Engine.playSound(7, false);
               } else if (this.opponent.action != 8 && this.opponent.action != 9) {
                  this.stopMoving();
                  this.setState2(8);
               }
            } else if (Engine.isKeyPressed(1024)) {
               // Key 1024 chooses state 87 in an edge strip, 88 in airborne zone 6, and otherwise
               // 89 when not in action 13.
               if (this.zone == 3) {
                  this.setState2(87);
               } else if (this.zone == 6) {
                  this.setState2(88);
               } else if (this.action != 13) {
                  this.setState2(89);
                  this.stopMoving();
               }
            } else if (Engine.isKeyPressed(2) && this.side == 1 || Engine.isKeyPressed(8) && this.side == 0) {
               // Stages 7 and 8 mark single attacks, which performAttackSequence finishes with one
               // fixed animation.
               this.attackStage = 7;
               if (!this.opponent.isGuarding() && distanceToOpponent <= 40960) {
                  this.setState2(41);
               } else {
                  this.setState2(81);
               }
            } else if (Engine.isKeyPressed(128) && this.side == 1 || Engine.isKeyPressed(512) && this.side == 0) {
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
    * Only state 1 adds to the shared Engine.score; all other states are ignored.
    */
   public final void addScore(int amount) {
      if (this.state == SOBJ_PLAYER) {
         Engine.score += amount;
      }
   }

   public final void performAttackSequence() {
      // Stage 2 and above (except 7 and 8) is the finisher. Kind 0 picks animation 44 or 48 at
      // random, kind 1 uses 44 and kind 2 uses 48; the combo then resets and keys are cleared.
      if (this.attackStage >= 2 && this.attackStage != 7 && this.attackStage != 8) {
         switch (this.attackKind) {
            case 0:
               if (Engine.random(100) < 50) {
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
         Engine.resetKeys();
      } else if (this.attackStage == 7) {
         this.playAnim(44, false);
         this.attackStage = 0;
         this.attackKind = -1;
         this.setVelocity(45, 465);
         Engine.resetKeys();
      } else if (this.attackStage == 8) {
         this.playAnim(48, false);
         this.attackStage = 0;
         this.attackKind = -1;
         this.setVelocity(45, 465);
         Engine.resetKeys();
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
         this.velocity[0] = (int)((long)Engine.cos(angle) * -speed >> 10);
         this.velocity[1] = (int)((long)Engine.cos(90 - angle) * -speed >> 10);
      } else {
         this.velocity[0] = (int)((long)Engine.cos(angle) * speed >> 10);
         this.velocity[1] = (int)((long)Engine.cos(90 - angle) * speed >> 10);
      }
   }

   public final void chooseGrappleType() {
      // An airborne fighter always gets mode 1 and one outside the safe zone gets 0; otherwise the
      // mode comes from Engine.random(3).
      if (this.airborne) {
         grappleType = 1;
      } else if (this.isOutsideSafeZone()) {
         grappleType = 0;
      } else {
         grappleType = Engine.random(3);
      }

      previousChoice = -1;
   }

    /*
     * Runs a two-party contest state machine: setState2 takes an action code, records the previous
     * code, then sets animations, positions, the flip bit, shared Engine values and often the paired
     * opponent's state by calling opponent.setState2 itself. The static fields are shared by both Kart
     * instances and hold round-wide data such as the chosen grapple row, the move selection, the meter
     * and the position-save flag. Instance fields hold each side's health, facing, saved positions and
     * counters. The opponent link and the targetPos, velocity and eventCounts arrays must be set up
     * before any setState2 call, because many cases write through them without checks. The small
     * static helpers turn health into a tier, advance the meter once per call, and turn a movement
     * delta into a direction code.
     */


    /**
     * Enters action newState: remembers the old action in previousAction, then runs that state's entry
     * work, which may cascade into the opponent's setState2 or into this method again (cases 41,
     * 47, 84 and 86 recurse); there is no exit hook, so each entry must reset whatever it relies
     * on.
     */
    public final void setState2(int newState)
    {
        // Zero, negative codes and 13 never prepare a turn, and a blocked fighter skips it too.
        if(newState > 0 && newState != 13 && !blocked)
        {
            Engine.prepareTurn();
        }
        // Only these four codes let the combo counter survive, so a strike chain can pass through
        // idle and the counter branch without losing its place.
        if(newState != 0 && newState != 41 && newState != 81 && newState != 109)
        {
            attackStage = 0;
        }
        // Must run before action is overwritten, or the previous action checks in cases 0, 48 and
        // 75 would see the new code.
        previousAction = this.action;
        this.action = newState;
        switch(newState)
        {
        case 0:
            holdUntil = 0L;
            Engine.shiftX = 0;
            Engine.shiftY = 0;
            getUpPending = false;
            // Health below 20480 picks the hurt idle (1, or 3 on the left side with frame set 68),
            // otherwise 0 or 2; for example health 10000 off the left side plays 1.
            if(health < 20480)
            {
                if(bottomSide && frameSet == 68)
                    playAnim(3, true);
                else
                    playAnim(1, true);
            } else
            if(bottomSide && frameSet == 68)
                playAnim(2, true);
            else
                playAnim(0, true);
            // For state 2, idle after anything but actions 87 and 88 sends state2 to 10, unless
            // state2 is already 40, 9 or 31.
            if(state == 2 && previousAction != 88 && previousAction != 87 && state2 != 40 && state2 != 9 && state2 != 31)
            {
                state2 = 10;
                return;
            }
            break;

        // Entry into a grapple: both sides stop moving, the attacker snaps the opponent onto
        // itself, takes the pin off itself and puts it on the opponent, then drives the opponent
        // into 56.
        case 1:
        case 2:
            stopMoving();
            opponent.stopMoving();
            collisionTime = -1L;
            sequenceStep = 0;
            if(newState == 2)
            {
                // Side 0 when this fighter is to the right of the opponent on screen, else side 1,
                // including when they are level.
                if(screenPos[0] - opponent.screenPos[0] > 0)
                    side = 0;
                else
                    side = 1;
            }
            // && binds tighter than ||, so a forced save alone is enough; otherwise both x and y
            // must differ, and a pair that shares only one axis is not saved or snapped.
            if(forcePositionSave || opponent.position[0] != position[0] && opponent.position[1] != position[1])
            {
                targetPos[0] = position[0];
                targetPos[1] = position[1];
                targetPos[2] = position[2];
                opponent.targetPos[0] = opponent.position[0];
                opponent.targetPos[1] = opponent.position[1];
                opponent.targetPos[2] = opponent.position[2];
                opponent.setPos(position);
                forcePositionSave = false;
            }
            // Arms the forced save so a second grapple entry while the two already share a spot
            // still records where they stand.
            if(newState == 1)
                forcePositionSave = true;
            pinned = false;
            opponent.pinned = true;
            onGround = true;
            // A chosen grappleAnims row takes precedence; without one only case 2 sets facing
            // from side and plays the generic hold 126.
            if(grappleType != -1)
            {
                playAnim(grappleAnims[grappleType][2], true);
            } else
            if(newState == 2)
            {
                opponent.flip &= ~1;
                flip &= ~1;
                if(side == 1)
                {
                    opponent.flip |= 1;
                    flip |= 1;
                }
                playAnim(126, true);
                GameObject.spawnEcho(this);
            }
            // state2 is set before the opponent's own entry into 56, which then mirrors side and
            // plays the partner hold from grappleAnims column 3.
            opponent.state2 = 20;
            opponent.setState2(56);
            stopMoving();
            opponent.stopMoving();
            addScore(200);
            return;

        case 8:
            // Snaps to one of the corners at distance 92160 on each axis: (+,-) and (-,+) keep
            // their own corner, and any other position goes to (-,-) or (+,+) by the sign of x;
            // for example x = 5000, y = -3000 plays 34 and moves to (92160, -92160).
            if(position[0] > 0 && position[1] < 0)
            {
                flip &= ~1;
                playAnim(34, false);
                setPosRaw(92160, -92160, position[2]);
            } else
            if(position[0] < 0 && position[1] > 0)
            {
                flip &= ~1;
                playAnim(32, false);
                setPosRaw(-92160, 92160, position[2]);
            } else
            {
                playAnim(33, false);
                if(position[0] < 0)
                {
                    flipped = true;
                    flip |= 1;
                    setPosRaw(-92160, -92160, position[2]);
                } else
                {
                    flipped = false;
                    flip &= ~1;
                    setPosRaw(92160, 92160, position[2]);
                }
            }
            stopMoving();
            return;

        case 9:
            // Same corner choice as case 8, with looping animations 35 to 37 and no facing change.
            if(position[0] > 0 && position[1] < 0)
            {
                playAnim(37, true);
                setPosRaw(92160, -92160, position[2]);
                return;
            }
            if(position[0] < 0 && position[1] > 0)
            {
                playAnim(35, true);
                setPosRaw(-92160, 92160, position[2]);
                return;
            }
            playAnim(36, true);
            if(position[0] < 0)
            {
                setPosRaw(-92160, -92160, position[2]);
                return;
            }
            setPosRaw(92160, 92160, position[2]);
            return;

        case 10:
            // When the opponent is down this fighter also goes down and moves from layer 1 to layer 0
            // or 2 by whether the opponent's x is below its y; case 88 reverses this.
            if(opponent.airborne)
            {
                airborne = true;
                GameObject.removeFromLayer(1, this);
                if(opponent.position[0] < opponent.position[1])
                {
                    bottomSide = true;
                    GameObject.insertIntoLayer(0, this);
                } else
                {
                    bottomSide = false;
                    GameObject.insertIntoLayer(2, this);
                }
            }
            // Animation follows where the opponent lies: y larger and x smaller picks 90 (93
            // downed), y smaller and x larger picks 88 (91 downed), any other layout picks 89 (92
            // downed).
            if(opponent.position[1] - position[1] > 0 && opponent.position[0] - position[0] < 0)
            {
                if(airborne)
                    playAnim(93, false);
                else
                    playAnim(90, false);
            } else
            if(opponent.position[1] - position[1] < 0 && opponent.position[0] - position[0] > 0)
            {
                if(airborne)
                    playAnim(91, false);
                else
                    playAnim(88, false);
            } else
            if(airborne)
            {
                playAnim(92, false);
                if(opponent.position[1] - position[1] < 0 && opponent.position[0] - position[0] < 0)
                    flipped = false;
                else
                    flipped = true;
            } else
            {
                playAnim(89, false);
            }
            attacking = false;
            return;

        case 11:
            return;

        case 12:
            return;

        case 13:
            // Pairs of direction codes share one animation and differ only in the flip bit, such
            // as 4 and 9 both playing 9 with flip clear and set.
            switch(direction)
            {
            case 1:
            case 7:
                playAnim(10, true);
                flip &= ~1;
                break;

            case 2:
                playAnim(8, true);
                flip |= 1;
                break;

            case 4:
            case 6:
                playAnim(9, true);
                flip &= ~1;
                break;

            case 5:
                playAnim(10, true);
                flip |= 1;
                break;

            case 8:
                playAnim(8, true);
                flip &= ~1;
                break;

            case 9:
                playAnim(9, true);
                flip |= 1;
                break;

            default:
                break;
            }
            return;

        case 14:
            stopMoving();
            // A zero stunLevel falls back to column 3 of delayTable before holdUntil is computed.
            if(stunLevel == 0)
                stunLevel = 3;
            holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][stunLevel];
            chasing = false;
            if(state == 2)
            {
                state2 = 21;
                return;
            }
            if(state == SOBJ_PLAYER && getUpTimer < 0)
            {
                getUpTimer = 0;
                return;
            }
            break;

        case 15:
            return;

        case 17:
            return;

        case 18:
            // Pin start: like case 2 it snaps the opponent and moves the pin to it, but it leaves
            // onGround false and hands control to Engine.startPin with a zeroed pin count.
            addScore(500);
            attackStage = 0;
            stopMoving();
            opponent.stopMoving();
            collisionTime = -1L;
            opponent.flip &= ~1;
            flip &= ~1;
            if(side == 1)
            {
                opponent.flip |= 1;
                flip |= 1;
            }
            if(opponent.position[0] != position[0] && opponent.position[1] != position[1])
            {
                targetPos[0] = position[0];
                targetPos[1] = position[1];
                targetPos[2] = position[2];
                opponent.targetPos[0] = opponent.position[0];
                opponent.targetPos[1] = opponent.position[1];
                opponent.targetPos[2] = opponent.position[2];
                opponent.setPos(position);
            }
            pinned = false;
            opponent.pinned = true;
            opponent.state2 = 20;
            onGround = false;
            playAnim(126, true);
            opponent.playAnim(127, true);
            Engine.startPin();
            Engine.promptStep = 0;
            Engine.promptActive = true;
            return;

        case 19:
            // Only state 1 plays a reaction animation; the counter increase runs for every state.
            if(state == SOBJ_PLAYER)
            {
                switch(direction)
                {
                case 2:
                    playAnim(28, false);
                    break;

                case 5:
                    playAnim(30, false);
                    break;

                case 6:
                    playAnim(26, false);
                    break;

                case 7:
                    playAnim(30, false);
                    break;

                case 8:
                    playAnim(28, false);
                    break;

                case 9:
                    playAnim(26, false);
                    break;

                default:
                    break;
                }
            }
            eventCounts[0]++;
            return;

        case 20:
            stopMoving();
            if(state == 2)
                state2 = 20;
            // Plays the partner frame for the opponent's hit direction, one above the frame case
            // 19 plays for the same code.
            switch(opponent.direction)
            {
            case 2:
                playAnim(29, false);
                break;

            case 5:
                playAnim(31, false);
                break;

            case 6:
                playAnim(27, false);
                break;

            case 7:
                playAnim(31, false);
                break;

            case 8:
                playAnim(29, false);
                break;

            case 9:
                playAnim(27, false);
                break;

            default:
                break;
            }
            return;

        case 28:
            // Knocks the opponent sideways by 4710 in the direction given by side and sets its
            // direction before its case 61, which reads that code to pick the knockback
            // animation.
            if(side == 0)
            {
                opponent.velocity[0] = 4710;
                opponent.direction = 7;
            } else
            if(side == 1)
            {
                opponent.velocity[0] = -4710;
                opponent.direction = 6;
            }
            opponent.setState2(61);
            if(opponent.state == 2)
            {
                opponent.state2 = 23;
                opponent.cooldown = 75;
                return;
            }
            break;

        case 29:
            playAnim(66, false);
            addScore(250);
            return;

        case 31:
            // Same push as case 28 with the sign reversed and the opponent's direction left as
            // it is.
            if(side == 0)
                opponent.velocity[0] = -4710;
            else
            if(side == 1)
                opponent.velocity[0] = 4710;
            opponent.setState2(61);
            if(opponent.state == 2)
            {
                opponent.state2 = 23;
                opponent.cooldown = 75;
                return;
            }
            break;

        case 36:
            stopMoving();
            switch(direction)
            {
            case 1:
            case 7:
                playAnim(25, false);
                flip &= ~1;
                break;

            case 2:
                playAnim(23, false);
                flip |= 1;
                break;

            case 4:
            case 6:
                playAnim(24, false);
                flip &= ~1;
                break;

            case 5:
                playAnim(25, false);
                flip |= 1;
                break;

            case 8:
                playAnim(23, false);
                flip &= ~1;
                break;

            case 9:
                playAnim(24, false);
                flip |= 1;
                break;

            default:
                break;
            }
            return;

        case 37:
            return;

        case 38:
            return;

        case 39:
            return;

        case 41:
            stopMoving();
            // For state 2, holding the key that matches side makes the opponent guard with 89,
            // unless it is already in 97, 120 or 48.
            if(state == 2 && (side == 1 && Engine.isKeyDown(65600) || side == 0 && Engine.isKeyDown(32784)) && opponent.action != 97 && opponent.action != 120 && opponent.action != 48)
            {
                Engine.resetKeys();
                opponent.setState2(89);
                opponent.stopMoving();
            }
            // The strike goes ahead only when the opponent is not in 87 or 88 and both fighters pass
            // the air-state and hittable checks; otherwise the fallback at the end turns this into
            // 81.
            if(opponent.action != 88 && opponent.action != 87 && hasSameAirState() && canBeHit())
            {
                // The computer opponent may counter the attack
                if(opponent.state == 2 && opponent.state2 != 36 && opponent.action != 41 && opponent.state2 != 12 && opponent.action != 97 && opponent.action != 120
                        && opponent.action != 48 && (Engine.gameMode == 11 || Engine.gameMode == 1) && counterChance[Engine.stageIndex] > Engine.random(100))
                {
                    // Counter: the opponent takes a guard, this fighter is sent to 81, and the
                    // opponent's state2 becomes 33; since 81 keeps attackStage, the chain position
                    // is not lost.
                    opponent.setState2(89);
                    setState2(81);
                    opponent.state2 = 33;
                    accelerateToward(opponent, 931);
                    return;
                }
                // Outside arena modes 11 and 1 the counter chance comes from row sectorIndex + 7;
                // for example an entry of 30 counters only when the roll comes back below 30.
                if(opponent.state == 2 && opponent.state2 != 36 && opponent.action != 41 && opponent.state2 != 12 && opponent.action != 97 && opponent.action != 120
                        && opponent.action != 48 && Engine.gameMode != 11 && Engine.gameMode != 1 && counterChance[Engine.difficultyLevel + 7] > Engine.random(100))
                {
                    opponent.setState2(89);
                    setState2(81);
                    opponent.state2 = 33;
                    accelerateToward(opponent, 931);
                    return;
                }
                // Frame sets 11, 12 and 13 skip the combo and take the heavier shove below, which
                // pushes 2252 instead of 931 and adds 10240 progress.
                if(frameSet != 11 && frameSet != 13 && frameSet != 12)
                {
                    addScore(50);
                    addGauge(2048);
                    eventCounts[0]++;
                    // Three-hit chain by attackKind: kind 1 plays 42, 42, 44; kind 2 plays 46, 46,
                    // 48; kind 0 plays 42, 46, then 44 or 48 at even odds.
                    if(attackStage < 1)
                    {
                        if(attackKind == 2)
                            playAnim(46, false);
                        else
                            playAnim(42, false);
                        attackStage++;
                        accelerateToward(opponent, 931);
                        return;
                    }
                    if(attackStage == 1)
                    {
                        if(attackKind == 1)
                            playAnim(42, false);
                        else
                            playAnim(46, false);
                        attackStage++;
                        accelerateToward(opponent, 931);
                        return;
                    }
                    if(attackStage == 2)
                    {
                        attackStage = 0;
                        // With attackKind -1 the finisher plays no new animation but still ends
                        // the chain, sets state2 26 and counts eventCounts[3].
                        switch(attackKind)
                        {
                        case 0:
                            if(Engine.random(100) < 50)
                            {
                                playAnim(44, false);
                                break;
                            }
                            playAnim(48, false);
                            break;

                        case 1:
                            playAnim(44, false);
                            break;

                        case 2:
                            playAnim(48, false);
                            break;

                        default:
                            break;
                        }
                        accelerateToward(opponent, 931);
                        state2 = 26;
                        eventCounts[3]++;
                        Engine.resetKeys();
                        return;
                    }
                    // Stages 3 to 8 each reset the counter and play one fixed frame; stage 3 also
                    // sends this fighter to 95 when its x exceeds its y and the opponent is outside
                    // the arena.
                    if(attackStage == 3)
                    {
                        attackStage = 0;
                        playAnim(42, false);
                        if(position[0] > position[1] && opponent.isOutsideArena())
                        {
                            setState2(95);
                            return;
                        }
                        opponent.stopMoving();
                        return;
                    }
                    if(attackStage == 4)
                    {
                        attackStage = 0;
                        return;
                    }
                    if(attackStage == 5)
                    {
                        attackStage = 0;
                        playAnim(42, false);
                        return;
                    }
                    if(attackStage == 6)
                    {
                        attackStage = 0;
                        playAnim(46, false);
                        return;
                    }
                    if(attackStage == 7)
                    {
                        attackKind = -1;
                        attackStage = 0;
                        playAnim(44, false);
                        return;
                    }
                    if(attackStage == 8)
                    {
                        attackKind = -1;
                        attackStage = 0;
                        playAnim(48, false);
                        return;
                    }
                    break;
                }
                stopMoving();
                opponent.stopMoving();
                accelerateToward(opponent, 2252);
                addScore(50);
                addGauge(10240);
                return;
            }
            // A strike that fails the hit checks above becomes the 81 entry with a short push.
            setState2(81);
            accelerateToward(opponent, 931);
            return;

        case 45:
            playAnim(66, false);
            // Places this fighter on the opponent, raised by 112640 on the third axis.
            setPosRaw(opponent.position[0], opponent.position[1], opponent.position[2] + 112640);
            return;

        case 46:
            playAnim(80, false);
            state2 = 20;
            takeDamage(damageTable[opponent.profileIndex][6]);
            Engine.playSound(9);
            return;

        case 47:
            Engine.playSound(9);
            if(frameSet == 66)
                playAnim(74, false);
            else
            if(frameSet == 67)
                playAnim(75, false);
            else
                playAnim(75, false);
            // Damage comes from the opponent's profile; the chained entry into 14 then sets the
            // stun hold.
            takeDamage(damageTable[opponent.profileIndex][6]);
            setState2(14);
            return;

        case 48:
            // Second half of the counter handshake: roles swap, with this fighter guarding and the
            // opponent entering 81.
            if(counterTriggered)
            {
                setState2(89);
                counterTriggered = false;
                opponent.setState2(81);
                state2 = 33;
                Engine.triggerCounter();
                return;
            }
            // A guard-broken fighter (frame set 80) ignores further blocks.
            if(frameSet == 80)
                return;
            // A block animation is matched to the incoming strike frame (44, 48 or 42 give 45, 49
            // or 43, anything else gives 47); strike frame sets 11 to 13 break the guard instead.
            if(opponent.frameSet != 13 && opponent.frameSet != 12 && opponent.frameSet != 11)
            {
                if(opponent.frameSet == 44)
                    playAnim(45, false);
                else
                if(opponent.frameSet == 48)
                    playAnim(49, false);
                else
                if(opponent.frameSet == 42)
                    playAnim(43, false);
                else
                    playAnim(47, false);
            } else
            {
                if(opponent.state == SOBJ_PLAYER)
                    Engine.guardBroken = true;
                opponent.stopMoving();
                Engine.playSound(5);
                playAnim(80, false);
            }
            if(state == 2)
            {
                cooldown = 999;
                state2 = 20;
            }
            // Coming from 120 with a counter armed releases the hold now and marks the counter for
            // the next entry into 48.
            if(counterReady && previousAction == 120)
            {
                holdUntil = System.currentTimeMillis();
                counterReady = false;
                counterTriggered = true;
            } else
            if(frameSet == 45)
            {
                counterReady = true;
                // How long the block holds depends on the opponent's attackKind: each kind reads a
                // different reactionTable[1] entry, converted to a zero-based delayTable column.
                if(opponent.attackKind == 0)
                    holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][23] - 1];
                else
                if(opponent.attackKind == 1)
                    holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][25] - 1];
                else
                    holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][18] - 1];
            } else
            if(frameSet == 49)
            {
                counterReady = true;
                if(opponent.attackKind == 0)
                    holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][24] - 1];
                else
                if(opponent.attackKind == 1)
                    holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][26] - 1];
                else
                    holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][19] - 1];
            } else
            {
                holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][16] - 1];
            }
            // A broken guard schedules both fighters with the longer 1126 value; every other path
            // schedules only this fighter with 716.
            if(frameSet == 80)
            {
                setVelocity(225, 1126);
                opponent.setVelocity(45, 1126);
                return;
            }
            if(frameSet == 45)
            {
                setVelocity(225, 716);
                return;
            }
            setVelocity(225, 716);
            return;

        case 53:
            addScore(25);
            stopMoving();
            // For state 2 a blocked fighter gets the animation but no progress gain.
            if(state == 2 && blocked)
            {
                startAnim(201, 1);
                return;
            }
            addGauge(5120);
            startAnim(201, 1);
            return;

        case 54:
            // Finishing hold: this fighter snaps onto the opponent and copies its facing, and the
            // opponent is sent to 55 unless it is already in 82, where it only gets its frame.
            Engine.resetPlayers();
            addScore(100);
            attacking = false;
            if(opponent.frameSet == 66)
                playAnim(100, false);
            else
            if(frameSet != 100 && frameSet != 106 && frameSet != 103)
                playAnim(103, false);
            flip = opponent.flip;
            setPos(opponent.position);
            GameObject.spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
            if(opponent.action != 82)
                opponent.setState2(55);
            else
            if(opponent.frameSet == 66)
                opponent.playAnim(101, false);
            else
            if(opponent.frameSet != 101 && opponent.frameSet != 107 && opponent.frameSet != 104)
                opponent.playAnim(104, false);
            stopMoving();
            opponent.stopMoving();
            eventCounts[5]++;
            Engine.lastShotTime = System.currentTimeMillis();
            Engine.startSlowMotion();
            Engine.useFlash = true;
            return;

        case 55:
            attacking = false;
            // State 1 hands the turn to Engine; other states park state2 at 20.
            if(state == SOBJ_PLAYER)
                Engine.advanceTurn();
            else
                state2 = 20;
            if(frameSet == 66)
            {
                playAnim(101, false);
                return;
            }
            if(frameSet != 101 && frameSet != 107 && frameSet != 104)
            {
                playAnim(104, false);
                return;
            }
            break;

        case 56:
            stopMoving();
            // Always takes the side opposite the opponent's, so case 1 or 2 and this case leave
            // the pair facing each other.
            if(opponent.side == 1)
                side = 0;
            else
                side = 1;
            counterReady = false;
            if(grappleType != -1)
            {
                playAnim(grappleAnims[grappleType][3], true);
                return;
            }
            break;

        case 59:
            flipped = true;
            return;

        case 60:
            return;

        case 61:
            switch(direction)
            {
            case 1:
            case 7:
                playAnim(10, true);
                flip &= ~1;
                break;

            case 2:
            case 5:
                playAnim(10, true);
                flip |= 1;
                break;

            case 4:
            case 6:
                playAnim(9, true);
                flip &= ~1;
                break;

            case 8:
            case 9:
                playAnim(9, true);
                flip |= 1;
                break;

            default:
                break;
            }
            gripLevel = 200;
            return;

        case 71:
            playAnim(66, false);
            return;

        case 72:
            if(position[0] > 0 && position[1] < 0)
            {
                playAnim(96, false);
                setPosRaw(92160, -92160, position[2]);
                return;
            }
            if(position[0] < 0 && position[1] > 0)
            {
                playAnim(94, false);
                setPosRaw(-92160, 92160, position[2]);
                return;
            }
            playAnim(95, false);
            if(position[0] < 0)
            {
                flip |= 1;
                setPosRaw(-92160, -92160, position[2]);
                return;
            }
            flip &= ~1;
            setPosRaw(92160, 92160, position[2]);
            return;

        case 74:
            if(frameSet == 106)
            {
                playAnim(97, false);
                opponent.playAnim(98, false);
                return;
            }
            break;

        case 75:
            // After case 88, targetPos holds an offset rather than a position and is added here;
            // the height is set to -20480 when downed, else 0.
            if(previousAction == 88)
            {
                stopMoving();
                Engine.shiftX = 0;
                Engine.shiftY = 0;
                position[0] += targetPos[0];
                position[1] += targetPos[1];
                position[2] = airborne ? -20480 : 0;
            }
            GameObject.clearEcho();
            playAnim(201, false);
            if(!airborne)
                Engine.focus = this;
            Engine.shakeFrames = 0;
            // Charge is 1000 divided by 102400/(health + 1): any health from 51200 up to 102399
            // gives 1000, 30000 gives 102400/30001 = 3 and so 333, and full health 102400 gives a
            // quotient of 0, which the test skips to avoid dividing by zero.
            if(102400 / (health + 1) > 0)
            {
                addScore(1000 / (102400 / (health + 1)));
                return;
            }
            break;

        case 76:
            if(!opponent.airborne)
                Engine.focus = opponent;
            // Frame sets 101 and 107 get 66 instead of the idle, and only the idle branch moves
            // state2 to 20.
            if(frameSet != 101 && frameSet != 107)
            {
                playAnim(1, true);
                if(state == 2)
                    state2 = 20;
            } else
            {
                playAnim(66, true);
            }
            if(102400 / (health + 1) > 0)
            {
                addScore(1000 / (102400 / (health + 1)));
                return;
            }
            break;

        case 79:
            attackStage = 0;
            if(state == 2)
            {
                stopMoving();
                opponent.stopMoving();
                collisionTime = -1L;
                opponent.flip &= ~1;
                flip &= ~1;
                if(side == 1)
                {
                    opponent.flip |= 1;
                    flip |= 1;
                }
                if(opponent.position[0] != position[0] && opponent.position[1] != position[1])
                {
                    targetPos[0] = position[0];
                    targetPos[1] = position[1];
                    targetPos[2] = position[2];
                    opponent.targetPos[0] = opponent.position[0];
                    opponent.targetPos[1] = opponent.position[1];
                    opponent.targetPos[2] = opponent.position[2];
                    opponent.setPos(position);
                }
                pinned = false;
                opponent.pinned = true;
                onGround = true;
                // An opponent in 92 clears the grapple row; otherwise an empty row is filled
                // through chooseGrappleType, and grappleType is read again after the call.
                if(opponent.action == 92)
                    grappleType = -1;
                else
                if(grappleType == -1)
                    chooseGrappleType();
                if(grappleType != -1)
                {
                    // The opening frames play only if the row's hold frame (column 2) or column 4
                    // is not already running, so entering 79 again does not restart them.
                    if(frameSet != grappleAnims[grappleType][2] && frameSet != grappleAnims[grappleType][4])
                    {
                        playAnim(grappleAnims[grappleType][0], false);
                        opponent.playAnim(grappleAnims[grappleType][1], false);
                    }
                } else
                {
                    playAnim(126, true);
                    opponent.playAnim(127, true);
                }
            }
            return;

        case 80:
            // Side 0 adds 2048 to both velocity components and side 1 subtracts 2048.
            if(side == 0)
            {
                setPosRaw(position[0] - 20480, position[1] - 20480, 0);
                position[0] += 20480;
                position[1] += 20480;
                velocity[0] += 2048;
                velocity[1] += 2048;
            } else
            {
                position[0] -= 20480;
                position[1] -= 20480;
                velocity[0] -= 2048;
                velocity[1] -= 2048;
            }
            if(opponent.state == 2)
            {
                opponent.state2 = 19;
                opponent.cooldown = 30;
            }
            // action is reset directly, not through setState2, so previousAction keeps its earlier value
            // and none of case 0's idle work runs.
            this.action = 0;
            return;

        case 81:
            // Frame sets 11 and 13 fall through and 12 returns; any other frame set runs
            // performAttackSequence.
            if(frameSet != 11 && frameSet != 13)
            {
                if(frameSet == 12)
                    return;
                stopMoving();
                performAttackSequence();
                return;
            }
            break;

        case 82:
            if(state == 2)
                state2 = 20;
            // When Engine.nextOpponentIndex() reports -1 the scene switches to 10.
            if(Engine.nextOpponentIndex() == -1)
            {
                Engine.setScene(10, false);
                return;
            }
            break;

        case 83:
            stopMoving();
            playAnim(56, false);
            return;

        case 84:
            Engine.shiftX = 0;
            // Skipped while Engine.comboLocked is set, which case 86 sets before calling here, so
            // a move chosen there keeps its index.
            if(!Engine.comboLocked && (zone == 1 || zone == 3 || zone == 4) && isOutsideSafeZone())
            {
                // Any earlier choice folds to 0, 1 or 2, and only 2 versus not-2 matters below;
                // for example 5 becomes 2.
                choice %= 3;
                if(screenPos[1] > 0)
                {
                    // Picks one of 12 or 18 to 22 from screen half (y above 0), whether the fighter
                    // faces its own x side, and getQuadrant; for example y > 0, facing, choice 2
                    // and quadrant 1 give 18.
                    if(screenPos[0] > 0 && (flip & 1) != 0 || screenPos[0] < 0 && (flip & 1) == 0)
                    {
                        if(choice == 2)
                        {
                            if(getQuadrant() == 1)
                                choice = 18;
                            else
                                choice = 22;
                        } else
                        {
                            choice = 12;
                        }
                    }
                    else if(choice != 2)
                    {
                        if(getQuadrant() == 1)
                            choice = 12;
                        else
                            choice = 21;
                    } else
                    {
                        choice = 18;
                    }
                } else
                if(screenPos[0] > 0 && (flip & 1) != 0 || screenPos[0] < 0 && (flip & 1) == 0)
                {
                    if(choice == 2)
                    {
                        if(getQuadrant() == 0)
                            choice = 20;
                        else
                            choice = 22;
                    } else
                    {
                        choice = 19;
                    }
                }
                else if(choice != 2)
                {
                    if(getQuadrant() == 0)
                        choice = 19;
                    else
                        choice = 21;
                } else
                {
                    choice = 20;
                }
                opponent.stopMoving();
                opponent.setPos(position);
            }
            // Unary minus binds before >>, so the shift rounds the negated value down: an entry of
            // 3000 gives 2 when flipped but -3 otherwise.
            if((flip & 1) != 0)
                Engine.shiftX = Engine.specialData[Engine.specialOffsets[choice] + 4] >> 10;
            else
                Engine.shiftX = -Engine.specialData[Engine.specialOffsets[choice] + 4] >> 10;
            // Bit 0x8000 of the flag word turns the move into the 100/101 pair with a fixed speed
            // of -50 for side 0 and 50 otherwise, and skips the rest of the move set-up.
            if((Engine.specialData[Engine.specialOffsets[choice] + 6] & 0x8000) != 0)
            {
                setState2(100);
                opponent.setState2(101);
                if(side == 0)
                {
                    Engine.shiftX = -50;
                    return;
                }
                Engine.shiftX = 50;
                return;
            }
            // Frame table layout per move: +0 is this fighter's animation, +1 the opponent's, +4 the
            // speed, +6 the flags and +7 the progress.
            playAnim(Engine.specialData[Engine.specialOffsets[choice] + 0], false);
            if(choice != 12 && choice != 18 && choice != 19 && choice != 20 && choice != 21 && choice != 22)
                GameObject.spawnEcho(this);
            else
                GameObject.clearEcho();
            eventCounts[1]++;
            opponent.playAnim(Engine.specialData[Engine.specialOffsets[choice] + 1], false);
            // stunLevel comes from this move's animation and later sets how long case 14 holds the
            // stun.
            stunLevel = lookupIndex(Engine.specialData[Engine.specialOffsets[choice] + 0]);
            specialFlags = Engine.specialData[Engine.specialOffsets[choice] + 6];
            // Before the facing and flag work below, the opponent enters 85, which records its
            // lastPos.
            opponent.setState2(85);
            addGauge(Engine.specialData[Engine.specialOffsets[choice] + 7]);
            // Ordinary moves turn both fighters together when bit 0x100 is set, while 12 and 18 to 22
            // turn only this fighter and then copy its flip bit to the opponent.
            if(choice != 12 && choice != 18 && choice != 19 && choice != 20 && choice != 21 && choice != 22)
            {
                if((specialFlags & 0x100) != 0)
                {
                    flip ^= 1;
                    opponent.flip ^= 1;
                }
            } else
            {
                if((specialFlags & 0x100) != 0)
                    flip ^= 1;
                if((flip & 1) == 0)
                    opponent.flip &= ~1;
                else
                    opponent.flip |= 1;
            }
            if((specialFlags & 8) != 0 && state == SOBJ_PLAYER)
            {
                Engine.lastEvent = System.currentTimeMillis();
                Engine.eventFlag = true;
            }
            // choice is always an index here, so the move is stored in specialIndex and the
            // slot is emptied for the next choice.
            if(choice != -1)
            {
                specialIndex = choice;
                choice = -1;
                return;
            }
            break;

        case 85:
            lastPos[0] = position[0];
            lastPos[1] = position[1];
            return;

        case 86:
            Engine.comboLocked = true;
            // Locks the combo so the nested case 84 keeps 14 plus the profile's offset rather than
            // remapping it.
            choice = 14 + DIRECTION_ORDER[profileIndex];
            setState2(84);
            opponent.setState2(85);
            pendingLink = false;
            opponent.pendingLink = false;
            Engine.playSound(7);
            return;

        case 87:
            stopMoving();
            // Splits on the line x = y and then on y = -x, setting an offset and, for state 1
            // only, Engine speed and turn rate of 30 or -30.
            if(position[0] < position[1])
            {
                playAnim(68, false);
                if(position[1] > -position[0])
                {
                    targetPos[0] = -10240;
                    targetPos[1] = 10240;
                    if(state == SOBJ_PLAYER)
                    {
                        Engine.shiftX = 30;
                        Engine.shiftY = 30;
                    }
                } else
                {
                    targetPos[0] = -10240;
                    targetPos[1] = 10240;
                    if(state == SOBJ_PLAYER)
                    {
                        Engine.shiftX = -30;
                        Engine.shiftY = -30;
                    }
                }
            } else
            {
                if(position[1] > -position[0])
                {
                    targetPos[0] = 10240;
                    targetPos[1] = 10240;
                    if(state == SOBJ_PLAYER)
                    {
                        Engine.shiftX = 30;
                        Engine.shiftY = 30;
                    }
                } else
                {
                    targetPos[0] = -10240;
                    targetPos[1] = -10240;
                    if(state == SOBJ_PLAYER)
                    {
                        Engine.shiftX = -30;
                        Engine.shiftY = 30;
                    }
                }
                playAnim(69, false);
            }
            // A state 2 opponent that is not knocked down and not already in 87 or 88 starts its
            // recovery.
            if(opponent.state == 2 && !opponent.isGuarding() && opponent.action != 87 && opponent.action != 88)
            {
                opponent.reset();
                return;
            }
            break;

        case 88:
            if(Engine.trackKnockdowns)
            {
                if(opponent.airborne)
                    climbOwner = opponent.state;
                else
                    climbOwner = -1;
            }
            stopMoving();
            // Stores offsets of 26624 on each axis, signed by where the fighter stands; case 75 adds
            // them to the position when it follows this case.
            if(position[0] < position[1])
            {
                playAnim(70, false);
                if(position[1] > -position[0])
                {
                    targetPos[0] = 26624;
                    targetPos[1] = -26624;
                } else
                {
                    targetPos[0] = 26624;
                    targetPos[1] = -26624;
                }
            } else
            {
                playAnim(71, false);
                if(position[1] > -position[0])
                {
                    targetPos[0] = -26624;
                    targetPos[1] = -26624;
                } else
                {
                    targetPos[0] = 26624;
                    targetPos[1] = 26624;
                }
            }
            // Moves the fighter from its downed layer (0 or 2 by bottomSide) back to layer 1, undoing
            // case 10.
            if(bottomSide)
            {
                GameObject.removeFromLayer(0, this);
                GameObject.insertIntoLayer(1, this);
            } else
            {
                GameObject.removeFromLayer(2, this);
                GameObject.insertIntoLayer(1, this);
            }
            if(opponent.state == 2 && !opponent.isGuarding() && opponent.action != 87 && opponent.action != 88)
                opponent.reset();
            // The ring-out callback fires when the opponent is neither downed nor in 87, or when
            // it is in 88 itself.
            if(!opponent.airborne && opponent.action != 87 || opponent.action == 88)
            {
                Engine.onRingOut();
                return;
            }
            break;

        case 89:
            stopMoving();
            // Guard-broken frame set 80 keeps its frames; otherwise the guard loop 59 starts
            // unless it is already playing.
            if(frameSet == 80)
                return;
            if(frameSet != 59)
                playAnim(59, true);
            if(state == 2)
            {
                moveTimer = 0;
                state2 = 33;
                return;
            }
            break;

        case 90:
            stopMoving();
            // Offsetting by one unit keeps the two positions unequal, so the overlap test in cases
            // 98 and 99 will not restore targetPos afterwards.
            position[0] = opponent.position[0] + 1;
            position[1] = opponent.position[1] - 1;
            opponent.setState2(91);
            playAnim(60, false);
            addScore(50);
            eventCounts[0]++;
            return;

        case 91:
            // Plays 61 when this fighter is in frame set 66 or 74, else 63, and marks the hit as
            // landed.
            if(frameSet != 66 && frameSet != 74)
                playAnim(63, false);
            else
                playAnim(61, false);
            if(state == 2)
                state2 = 20;
            ready = true;
            getUpPending = true;
            return;

        case 92:
            grappleType = -1;
            stopMoving();
            opponent.stopMoving();
            // Only within a pin distance of 25600 and when isBehindOpponent agrees; for example screen y
            // values of 100 and 140 give gap (140 - 100) * 3 / 4 = 30, applied with opposite signs
            // along x and y to each fighter.
            if(distanceToOpponent <= 25600 && isBehindOpponent())
            {
                if(screenPos[1] != opponent.screenPos[1])
                {
                    // Move both toward each other by three quarters of the gap
                    int gap = (opponent.screenPos[1] - screenPos[1]) * 3 / 4;
                    position[0] += Engine.toFixed(gap, gap * 1024);
                    position[1] -= Engine.toFixed(gap, gap * 1024);
                    opponent.position[0] -= Engine.toFixed(gap, gap * 1024);
                    opponent.position[1] += Engine.toFixed(gap, gap * 1024);
                }
                playAnim(56, false);
                return;
            }
            break;

        case 93:
            Engine.slowMotion = true;
            specialIndex = 13;
            // Frame table slots 42 to 44 hold a fixed animation pair and a damage value used by
            // cases 93 and 94.
            playAnim(Engine.specialData[42], false);
            return;

        case 94:
            playAnim(Engine.specialData[43], false);
            takeDamage(Engine.specialData[44]);
            return;

        case 97:
            playAnim(38, true);
            stunStart = System.currentTimeMillis();
            if(opponent.state == 2)
            {
                state2 = 20;
                return;
            }
            break;

        case 98:
            GameObject.clearEcho();
            sequenceStep = 0;
            grabStartTime = -1L;
            Engine.hasHit = false;
            Engine.slowMotion = true;
            playAnim(57, false);
            // Release: if the grapple left both fighters on one spot, this fighter goes back to the
            // position saved when the grapple began.
            if(position[0] == opponent.position[0] && position[1] == opponent.position[1])
            {
                position[0] = targetPos[0];
                position[1] = targetPos[1];
                position[2] = targetPos[2];
                return;
            }
            break;

        case 99:
            pendingLink = false;
            playAnim(57, false);
            if(position[0] == opponent.position[0] && position[1] == opponent.position[1])
            {
                position[0] = targetPos[0];
                position[1] = targetPos[1];
                position[2] = targetPos[2];
            }
            addGauge(2048);
            // Faces by side: side 0 clears the flip bit, and any other value sets it.
            if(side == 0)
            {
                flip &= ~1;
                return;
            }
            flip |= 1;
            return;

        case 100:
            playAnim(126, false);
            return;

        case 101:
            playAnim(127, false);
            return;

        case 102:
            playAnim(78, false);
            state2 = 20;
            return;

        case 103:
            return;

        case 104:
            if(state == 2)
                state2 = 20;
            ready = true;
            getUpPending = true;
            return;

        case 105:
            playAnim(64, false);
            return;

        case 106:
            playAnim(65, false);
            return;

        case 110:
            playAnim(81, false);
            opponent.state2 = 36;
            // Sets the opponent's hit direction from side, 8 for side 1 and 2 for side 0; side -1
            // leaves it as it is.
            if(side == 1)
            {
                opponent.direction = 8;
                return;
            }
            if(side == 0)
            {
                opponent.direction = 2;
                return;
            }
            break;

        case 111:
            playAnim(82, false);
            // Always faces against the opponent's flip bit.
            if((opponent.flip & 1) == 0)
            {
                flip |= 1;
                return;
            }
            flip &= ~1;
            break;

        case 115:
            eventCounts[4]++;
            // Throw: the direction code picks a matched animation pair and flips both fighters alike,
            // and codes 7 to 9 reverse the speed to -100.
            switch(direction)
            {
            case 2:
                playAnim(14, false);
                flip &= ~1;
                opponent.playAnim(15, false);
                opponent.flip &= ~1;
                Engine.shiftX = 100;
                break;

            case 5:
                playAnim(17, false);
                flip &= ~1;
                opponent.playAnim(18, false);
                opponent.flip &= ~1;
                Engine.shiftX = 100;
                break;

            case 6:
                playAnim(20, false);
                flip &= ~1;
                opponent.playAnim(21, false);
                opponent.flip &= ~1;
                Engine.shiftX = 100;
                break;

            case 7:
                playAnim(17, false);
                flip |= 1;
                opponent.playAnim(18, false);
                opponent.flip |= 1;
                Engine.shiftX = -100;
                break;

            case 8:
                playAnim(14, false);
                flip |= 1;
                opponent.playAnim(15, false);
                opponent.flip |= 1;
                Engine.shiftX = -100;
                break;

            case 9:
                playAnim(20, false);
                flip |= 1;
                opponent.playAnim(21, false);
                opponent.flip |= 1;
                Engine.shiftX = -100;
                break;

            default:
                break;
            }
            // Order matters: the opponent's entry into 116 does nothing, so the direct state2,
            // position and damage writes that follow set its state.
            opponent.setState2(116);
            opponent.state2 = 20;
            opponent.setPos(position);
            opponent.takeDamage(damageTable[profileIndex][2]);
            addGauge(10240);
            return;

        case 116:
            return;

        case 117:
            if(holdCount == -1)
            {
                int roll = Engine.random(100);
                if(Engine.gameMode != 11 && Engine.gameMode != 1)
                {
                    // Cumulative roll: with row {60, 20, 20}, a roll of 50 gives 0, 70 gives 1 (60
                    // + 20 > 70) and 85 gives 2.
                    if(weightTable[Engine.difficultyLevel + 7][0] > roll)
                        holdCount = 0;
                    else
                    if(weightTable[Engine.difficultyLevel + 7][1] + weightTable[Engine.difficultyLevel + 7][0] > roll)
                        holdCount = 1;
                    else
                        holdCount = 2;
                } else
                if(weightTable[Engine.stageIndex][0] > roll)
                    holdCount = 0;
                else
                if(weightTable[Engine.stageIndex][1] + weightTable[Engine.stageIndex][0] > roll)
                    holdCount = 1;
                else
                    holdCount = 2;
            }
            chooseGrappleType();
            switch(grappleType)
            {
            case 0:
                holdAnimA = 138;
                holdAnimB = 139;
                break;

            case 1:
                holdAnimA = 150;
                holdAnimB = 151;
                break;

            case 2:
                holdAnimA = 159;
                holdAnimB = 160;
                break;

            default:
                break;
            }
            if(opponent.position[0] != position[0] && opponent.position[1] != position[1])
            {
                targetPos[0] = position[0];
                targetPos[1] = position[1];
                targetPos[2] = position[2];
                opponent.targetPos[0] = opponent.position[0];
                opponent.targetPos[1] = opponent.position[1];
                opponent.targetPos[2] = opponent.position[2];
                opponent.setPos(position);
            }
            // Reads grappleAnims[grappleType] right after chooseGrappleType and the switch, with no
            // -1 guard here.
            playAnim(grappleAnims[grappleType][0], false);
            GameObject.spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
            return;

        case 118:
            if(state == SOBJ_PLAYER)
                stopMoving();
            playAnim(grappleAnims[grappleType][1], false);
            return;

        case 119:
            // Both fighters re-enter 79 to play the grapple, and countdown is reset so the next 117
            // rolls again.
            opponent.state2 = 25;
            setState2(79);
            opponent.setState2(79);
            holdCount = -1;
            return;

        case 120:
            // Holds whichever recovery fits the block that ran: 43 or 47 map straight to 39 or 40,
            // while 45 or 49 do so only when the opponent's attackKind is -1, and everything else
            // gets 38.
            if(frameSet == 43)
            {
                playAnim(39, true);
            } else
            if(frameSet == 47)
            {
                playAnim(40, true);
            } else
            if(opponent.attackKind == -1)
            {
                if(frameSet == 45)
                    playAnim(39, true);
                else
                if(frameSet == 49)
                    playAnim(40, true);
                else
                    playAnim(38, true);
            } else
            {
                playAnim(38, true);
            }
            Engine.resetKeys();
            if(opponent.state == 2)
            {
                state2 = 20;
                return;
            }
            break;

        default:
            break;
        }
    }

    // Health level from 1 (healthy) to 3 (low)
    public final int getHealthLevel(int level)
    {
        // The level argument is not read; for example health 51200 gives 2 and 25600 gives 3.
        if(health > 51200)
            return 1;
        // After the first test fails, the upper bound here is always true, so only the 25600 floor
        // decides.
        if(health > 25600 && health <= 51200)
            return 2;
        return 3;
    }

    // Fills or drains the meter and reports when it overflows its threshold
    public static final boolean updateMeter()
    {
        // Filling uses the current level's rate times three, draining uses the previous level's
        // rate; for example with a rate of 10 held every call, the meter reaches 150 on the fifth
        // call.
        if(Engine.isKeyPressed(262176))
            tugBalance += meterRates[Engine.currentLevel][1] * 3;
        else
            tugBalance -= meterRates[Engine.previousLevel][1];
        // Recomputed on every call, so a level change takes effect at once; with 120 the quarter
        // is 120 >> 2 = 30 and the rest is 90.
        tugLimit = tugLimits[Engine.currentLevel];
        tugLight = tugLimit >> 2;
        tugHeavy = tugLimit - (tugLimit >> 2);
        // Only strictly above the threshold counts, so exactly 120 does not trigger; any excess is
        // dropped when the meter goes back to 0.
        if(tugBalance > tugLimit)
        {
            tugBalance = 0;
            return true;
        }
        return false;
    }

    // Maps a movement delta to one of the direction codes 5, 6, 7 or 9
    public static final int directionFromDelta(int dx, int dy)
    {
        // A zero horizontal delta is vertical even when dy is also 0, and that case returns 9.
        if(dx == 0)
        {
            if(dy > 0)
                return 5;
            return 9;
        }
        if(dy == 0)
        {
            if(dx > 0)
                return 6;
            return 7;
        }
        int ratio;
        // Integer division truncates toward zero, so the ratio is below 1 only when |dy| < |dx|;
        // for example dx = 10, dy = 5 gives 0 and so 6, while dx = -3, dy = 3 gives 1, so an exact
        // diagonal counts as vertical and returns 5.
        if((ratio = dy / dx) < 0)
            ratio = -ratio;
        if(ratio < 1)
        {
            if(dx > 0)
                return 6;
            return 7;
        }
        if(dy > 0)
            return 5;
        return 9;
    }

    /*
     * Runs one fighter of a two-fighter match as a per-tick state machine keyed on the integer action,
     * and nearly every branch also writes the paired opponent's action, anim or position so grabs,
     * strikes, tie-ups, tugs, holds and specials stay in step on both sides. Positions, health and
     * distances are fixed-point values with 1024 per unit, turned into tile units by shifting ten
     * bits. Many fields are static, so timers and flags such as grabStartTime, getUpTimer, holdCount,
     * tugBalance and the rope flags form one joint state for the pair. Branches for state 1 read keys
     * through Engine, while branches for state 2 steer the state2 fields; Engine also supplies sounds,
     * random rolls, the special-move data and the prompt and struggle meters.
     */

  
  // Advances the current action by one tick.
  public final void updateAction()
  {
    // Input-side work that runs only for the state 1 fighter, before the shared action switch.
    if (state == SOBJ_PLAYER)
    {
      // Leaving a tug from behind drops grappleLock, returns to a tie-up and blocks input for ten
      // ticks.
      if (action == 2 && updateMeter())
      {
        lockDelay = 10;
        Engine.grappleLock = false;
        setState2(1);
      }
      if (lockDelay > 0)
      {
        lockDelay--;
        Engine.resetKeys();
      }
      else if (action == 1)
      {
        // -1 marks no running tie-up, so the first tick starts the clock, sets grappleLock and
        // clears specialIndex.
        if (grabStartTime == -1L)
        {
          if (state == SOBJ_PLAYER)
          {
            specialIndex = -1;
            Engine.grappleLock = true;
          }
          grabStartTime = System.currentTimeMillis();
        }
        Engine.grappleTicks++;
        // A tie-up that lasts longer than five seconds is broken apart.
        if (System.currentTimeMillis() - grabStartTime > 5000L)
        {
          choice = -1;
          grabStartTime = -1L;
          grappleType = -1;
          previousChoice = -1;
          // setPos restores the saved position before the two fighters are split into actions
          // 98 and 99.
          setPos(targetPos);
          Engine.grappleLock = false;
          GameObject.clearEcho();
          setState2(98);
          opponent.setState2(99);
        }
        else
        {
          resolveState();
        }
        // After 500 ms a pending negative input becomes a move: -3 gives 1 and -5 gives 2.
        // Resetting grabStartTime to -1 makes the next tick restart the five-second clock; other
        // negative codes keep waiting.
        if (grabStartTime != -1L && choice != -1 && choice < 0 && System.currentTimeMillis() - grabStartTime > 500L) {
          if (choice == -3)
          {
            choice = 1;
            grabStartTime = -1L;
            Engine.moveName = "CHOKE-SLAM";
          }
          else if (choice == -5)
          {
            choice = 2;
            grabStartTime = -1L;
            Engine.moveName = "BACK RAKE";
          }
        }
      }
      updateAi();
      // At match end, unless either fighter is in 88, one gets 76 and the other 75, and the one
      // given 75 becomes matchFocus. With both airborne, climbOwner 1 gives this fighter 76, 2
      // gives it 75, and any other value changes nothing this tick; with only this fighter
      // airborne it takes 76, otherwise 75.
      if (Engine.isMatchOver() && action != 88 && opponent.action != 88) {
        if (airborne && opponent.airborne)
        {
          if (climbOwner == 1)
          {
            Engine.endReason = 0;
            setState2(76);
            opponent.setState2(75);
            Engine.focus = opponent;
          }
          else if (climbOwner == 2)
          {
            Engine.endReason = 0;
            setState2(75);
            opponent.setState2(76);
            Engine.focus = this;
          }
        }
        else if (airborne)
        {
          Engine.endReason = 0;
          setState2(76);
          opponent.setState2(75);
          Engine.focus = opponent;
        }
        else
        {
          Engine.endReason = 0;
          setState2(75);
          opponent.setState2(76);
          Engine.focus = this;
        }
      }
    }
    switch (action)
    {
    case 1: 
      updateMove();
      // ropePushA turns on when either fighter faces 3 or 4 in quadrant 4 or 1, or when either
      // faces 4 while either is in quadrant 3; when it clears after being set, a state 2 fighter
      // gets state2 25.
      if ((zone != 3 && zone != 4 || quadrantOf(position) != 4 && quadrantOf(position) != 1)
          && (opponent.zone != 3 && opponent.zone != 4 || quadrantOf(opponent.position) != 4 && quadrantOf(opponent.position) != 1)
          && (zone != 4 && opponent.zone != 4 || quadrantOf(position) != 3 && quadrantOf(opponent.position) != 3))
      {
        if (ropePushA)
        {
          if (state == 2) {
            state2 = 25;
          }
          ropePushA = false;
        }
      }
      else
      {
        ropePushA = true;
      }
      // ropePushB uses facings 6 and 9 with quadrants 2 and 3 in the same way.
      if ((zone != 6 && zone != 9 || quadrantOf(position) != 2 && quadrantOf(position) != 3)
          && (opponent.zone != 6 && opponent.zone != 9 || quadrantOf(opponent.position) != 2 && quadrantOf(opponent.position) != 3))
      {
        if (ropePushB)
        {
          if (state == 2) {
            state2 = 25;
          }
          ropePushB = false;
        }
      }
      else
      {
        ropePushB = true;
      }
      // Both fighters and both saved targets shift by the same 4096 (4 units), so spacing holds
      // and setPos stays consistent; y drops unless this fighter is in quadrant 3 or 4, where
      // x rises instead. Returning here skips ropePushB on the same tick.
      if (ropePushA)
      {
        if (quadrantOf(position) != 4 && quadrantOf(position) != 3)
        {
          position[1] -= 4096;
          targetPos[1] -= 4096;
          opponent.position[1] -= 4096;
          opponent.targetPos[1] -= 4096;
          return;
        }
        position[0] += 4096;
        targetPos[0] += 4096;
        opponent.position[0] += 4096;
        opponent.targetPos[0] += 4096;
        return;
      }
      // Quadrant 2 pushes along +x; every other quadrant pushes along -y.
      if (ropePushB)
      {
        if (quadrantOf(position) == 2)
        {
          position[0] += 4096;
          targetPos[0] += 4096;
          opponent.position[0] += 4096;
          opponent.targetPos[0] += 4096;
          return;
        }
        position[1] -= 4096;
        targetPos[1] -= 4096;
        opponent.position[1] -= 4096;
        opponent.targetPos[1] -= 4096;
        return;
      }
      break;
    case 2: 
      stopMoving();
      opponent.stopMoving();
      // Bands are tested from the strongest outward. Example with tugLight 10 and tugHeavy 30:
      // balance 40 plays 132/133, 20 plays 129/130, -20 plays 130/129, -40 plays 133/132 and 0
      // plays 126/127. tugHeavy must exceed tugLight or the light bands are never reached.
      if (tugBalance > tugHeavy)
      {
        playAnim(132, true);
        // The opponent's anim is only set when it differs, so playAnim is not called again on each
        // tick the anim already plays.
        if (opponent.frameSet != 133) {
          opponent.playAnim(133, true);
        }
        if (side == 1) {
          applyBitFlag(1);
        } else {
          applyBitFlag(0);
        }
      }
      else if (tugBalance > tugLight)
      {
        playAnim(129, true);
        if (opponent.frameSet != 130) {
          opponent.playAnim(130, true);
        }
        if (side == 1) {
          applyBitFlag(1);
        } else {
          applyBitFlag(0);
        }
      }
      else if (tugBalance < -tugHeavy)
      {
        playAnim(133, true);
        if (opponent.frameSet != 132) {
          opponent.playAnim(132, true);
        }
        if (side == 1) {
          applyBitFlag(0);
        } else {
          applyBitFlag(1);
        }
      }
      else if (tugBalance < -tugLight)
      {
        playAnim(130, true);
        if (opponent.frameSet != 129) {
          opponent.playAnim(129, true);
        }
        if (side == 1) {
          applyBitFlag(0);
        } else {
          applyBitFlag(1);
        }
        // In this band the opponent is drawn in front; in the even band below, this fighter is.
        GameObject.clearEcho();
        GameObject.spawnEcho(opponent);
        pinned = true;
        opponent.pinned = false;
      }
      else
      {
        playAnim(126, true);
        if (opponent.frameSet != 127) {
          opponent.playAnim(127, true);
        }
        GameObject.clearEcho();
        GameObject.spawnEcho(this);
        pinned = false;
        opponent.pinned = true;
        if (side == 1) {
          applyBitFlag(1);
        } else {
          applyBitFlag(0);
        }
      }
      // Past -tugLimit the balance resets to 0, both fighters go to 79 and the opponent's AI gets
      // state2 25.
      if (tugBalance < -tugLimit)
      {
        tugBalance = 0;
        opponent.state2 = 25;
        setState2(79);
        opponent.setState2(79);
        GameObject.clearEcho();
        return;
      }
      break;
    case 8: 
      // A state 1 fighter moves on to action 9 and its height snaps to the ground level for its
      // airborne status.
      if (state == SOBJ_PLAYER && isLastFrame())
      {
        setState2(9);
        position[2] = airborne ? -20480 : 0;
        return;
      }
      break;
    case 9: 
      // Anim 37 when the opponent has larger y and smaller x, 35 for the reverse, 36 otherwise;
      // flipped is false only when the opponent is smaller on both axes.
      if (opponent.position[1] - position[1] > 0 && opponent.position[0] - position[0] < 0)
      {
        if (frameSet != 37) {
          playAnim(37, true);
        }
      }
      else if (opponent.position[1] - position[1] < 0 && opponent.position[0] - position[0] > 0)
      {
        if (frameSet != 35) {
          playAnim(35, true);
        }
      }
      else
      {
        if (opponent.position[1] - position[1] < 0 && opponent.position[0] - position[0] < 0) {
          flipped = false;
        } else {
          flipped = true;
        }
        playAnim(36, true);
      }
      if (state == SOBJ_PLAYER)
      {
        // 262176 is codes 32 and 262144 together, the pair the prompt switch treats as one answer.
        // The climb is refused (72) when the opponent's zone is not 1, 3, 4, 5, 6 or 9, it is
        // 92160 (90 units) or more away, or it is in 87 or 88.
        if (Engine.isKeyPressed(262176))
        {
          if (opponent.zone != 1 && opponent.zone != 3 && opponent.zone != 4 && opponent.zone != 6 && opponent.zone != 5 && opponent.zone != 9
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
            GameObject.removeFromLayer(1, this);
            if (opponent.position[0] < opponent.position[1])
            {
              bottomSide = true;
              GameObject.insertIntoLayer(0, this);
              return;
            }
            bottomSide = false;
            GameObject.insertIntoLayer(2, this);
            return;
          }
          break;
        }
        // 131328 is codes 256 and 131072, the prompt's answer 4; it backs out into 72.
        if (Engine.isKeyPressed(131328))
        {
          setState2(72);
          return;
        }
      }
      break;
    case 10: 
      if (isLastFrame())
      {
        // The first airborne fighter to finish this move claims climbOwner, which only -1 allows.
        if (climbOwner == -1 && airborne) {
          climbOwner = state;
        }
        if (airborne) {
          Engine.startEffect(10, true);
        }
        // Anims 89 and 92 subtract the toWorld(40960, 0) offset when flag bit 1 is clear and add
        // it when set.
        if (frameSet == 89 || frameSet == 92) {
          if ((flip & 1) == 0)
          {
            int[] offset = Engine.toWorld(40960, 0);
            position[0] -= offset[0];
            position[1] -= offset[1];
          }
          else
          {
            int[] offset = Engine.toWorld(40960, 0);
            position[0] += offset[0];
            position[1] += offset[1];
          }
        }
      }
      // Frame 0 stores an eighth of the gap to the opponent, each axis capped at 11520, and frames
      // 4 to 7 add it four times, covering half the gap. Example: a gap of 40960 gives 5120 per
      // frame, 20480 in all; a gap of 200000 is capped at 11520 per frame, 46080 in all.
      if (frame == 0)
      {
        if (frameSet != 89 && frameSet != 92)
        {
          targetPos[0] = Engine.clampMagnitude((opponent.position[0] - position[0]) / 8, 11520);
          targetPos[1] = Engine.clampMagnitude((opponent.position[1] - position[1]) / 8, 11520);
        }
        else
        {
          targetPos[0] = Engine.clampMagnitude((opponent.position[0] - position[0]) / 8, 11520);
          targetPos[1] = Engine.clampMagnitude((opponent.position[1] - position[1]) / 8, 11520);
        }
      }
      else if (frame >= 4 && frame <= 7)
      {
        position[0] += targetPos[0];
        position[1] += targetPos[1];
      }
      // The impact sound plays at frame 8 for anims 88 and 90 and at frame 9 for the other four.
      if ((frameSet == 88 || frameSet == 90) && frame == 8 || (frameSet == 91 || frameSet == 93 || frameSet == 89 || frameSet == 92) && frame == 9) {
        Engine.playSound(9);
      }
      // At frame 7 a standing opponent within 51200 on both axes is hit into 46, a downed one
      // within distanceToOpponent 102400 into 47. chasing lets only one hit land and pins the
      // attacker at the opponent's spot offset by +1 in x and -1 in y.
      if (!chasing && frame == 7 && Engine.abs(position[0] - opponent.position[0]) < 51200 && Engine.abs(position[1] - opponent.position[1]) < 51200 && !opponent.isGuarding() && hasSameAirState()
          && opponent.action != 88 && opponent.action != 87)
      {
        Engine.shake(4);
        opponent.setState2(46);
        opponent.takeDamage(damageTable[profileIndex][6]);
        chasing = true;
        opponent.stopMoving();
        stopMoving();
        position[0] = opponent.position[0] + 1;
        position[1] = opponent.position[1] - 1;
        position[2] = airborne ? -20480 : 0;
        return;
      }
      if (!chasing && frame == 7 && distanceToOpponent < 102400 && opponent.isGuarding() && hasSameAirState() && opponent.action != 88 && opponent.action != 87)
      {
        Engine.shake(4);
        opponent.setState2(47);
        opponent.takeDamage(damageTable[profileIndex][6]);
        chasing = true;
        opponent.stopMoving();
        stopMoving();
        position[0] = opponent.position[0] + 1;
        position[1] = opponent.position[1] - 1;
        position[2] = airborne ? -20480 : 0;
        return;
      }
      // A move that ends without a hit returns to 0, shifting anims 89 and 92 by 40960 on both
      // axes by the mirror bit.
      if (!chasing && isLastFrame())
      {
        Engine.shake(4);
        if (frameSet == 89 || frameSet == 92) {
          if ((flip & 1) == 0)
          {
            position[0] += 40960;
            position[1] += 40960;
          }
          else
          {
            position[0] -= 40960;
            position[1] -= 40960;
          }
        }
        setState2(0);
        reset();
        opponent.stopMoving();
        stopMoving();
        position[2] = airborne ? -20480 : 0;
        return;
      }
      // After a hit the attacker stays pinned beside the opponent or, for 89 and 92, shifts 40960
      // on both axes; clearing chasing lets the next attempt hit again.
      if (chasing && isLastFrame())
      {
        Engine.shake(4);
        if (frameSet != 89 && frameSet != 92)
        {
          position[0] = opponent.position[0] + 1;
          position[1] = opponent.position[1] - 1;
        }
        else if ((flip & 1) == 0)
        {
          position[0] += 40960;
          position[1] += 40960;
        }
        else
        {
          position[0] -= 40960;
          position[1] -= 40960;
        }
        setState2(0);
        reset();
        chasing = false;
        opponent.stopMoving();
        stopMoving();
        position[2] = airborne ? -20480 : 0;
        return;
      }
      if (chasing && frame > 7)
      {
        position[0] = opponent.position[0] + 1;
        position[1] = opponent.position[1] - 1;
        return;
      }
      break;
    case 13: 
      // On anim end the run anim and mirror bit are rebuilt from direction: 1 and 7 give 10
      // unmirrored, 5 gives 10 mirrored, 4 and 6 give 9 unmirrored, 9 gives 9 mirrored, 8 gives 8
      // unmirrored, 2 gives 8 mirrored; other codes keep the anim. setState2(13) then restarts the
      // run.
      if (isLastFrame())
      {
        switch (direction)
        {
        case 1: 
        case 7: 
          playAnim(10, true);
          flip &= ~1;
          break;
        case 2: 
          playAnim(8, true);
          flip |= 1;
          break;
        case 4: 
        case 6: 
          playAnim(9, true);
          flip &= ~1;
          break;
        case 5: 
          playAnim(10, true);
          flip |= 1;
          break;
        case 8: 
          playAnim(8, true);
          flip &= ~1;
          break;
        case 9: 
          playAnim(9, true);
          flip |= 1;
          break;
        default: 
          break;
        }
        setState2(13);
        return;
      }
      break;
    case 14: 
      // A downed fighter outside the ring is kept at its floor height and off the ring each tick.
      if (airborne)
      {
        alignHeight();
        alignCorner();
      }
      if (state == SOBJ_PLAYER) {
        // Holding 16388 (codes 4 and 16384) rolls into 105 and 131328 into 106, only while no
        // get-up anim plays and zone is 1, 3 or 4; with zone 4, 105 is refused when x < 0 and
        // y > 0 and 106 when x > 0 and y < 0.
        if (Engine.isKeyDown(16388) && frameSet != 73 && frameSet != 72 && frameSet != 74 && frameSet != 75 && frameSet != 76
            && (zone == 1 || zone == 3 || zone == 4) && (zone != 4 || position[0] >= 0 || position[1] <= 0))
        {
          setState2(105);
        }
        else if (Engine.isKeyDown(131328) && frameSet != 73 && frameSet != 72 && frameSet != 74 && frameSet != 75 && frameSet != 76
            && (zone == 1 || zone == 3 || zone == 4) && (zone != 4 || position[0] <= 0 || position[1] >= 0))
        {
          setState2(106);
        }
        else if (frameSet != 73 && frameSet != 72 || !isLastFrame())
        {
          // Each press of 262176 takes 7 off getUpTimer while it is not negative. Example: from 30
          // the presses give 23, 16, 9, 2 and -5; once negative no press is needed, so the next
          // tick starts anim 73 or 72 by landFaceDown and resets the timer. Anim 76 blocks the
          // start.
          if ((Engine.isKeyPressed(262176) || getUpTimer < 0) && frameSet != 73 && frameSet != 72) {
            if (getUpTimer >= 0)
            {
              getUpTimer -= 7;
            }
            else if ((getUpTimer < 0 || ready) && frameSet != 76)
            {
              getUpTimer = 0;
              if (landFaceDown) {
                playAnim(73, false);
              } else {
                playAnim(72, false);
              }
              ready = false;
            }
          }
        }
        else
        {
          // When the get-up anim finishes, buffered and combo keys are dropped and lastActionTime
          // restarts before returning to 0.
          Engine.resetKeys();
          Engine.comboKeys = 0;
          lastActionTime = System.currentTimeMillis();
          setState2(0);
        }
      }
      // Anim chain while down: 80 goes to 74 with the mirror bit toggled, 74 to 66, 75 and 76 to
      // 67, and 78 to 72 with a 45-unit toWorld shift (raised ten bits) signed by the mirror bit,
      // which then toggles.
      if (isLastFrame())
      {
        if (frameSet == 80)
        {
          playAnim(74, false);
          if ((flip & 1) == 0)
          {
            flip |= 1;
            return;
          }
          flip &= ~1;
          return;
        }
        if (frameSet == 74)
        {
          playAnim(66, true);
          return;
        }
        if (frameSet != 75 && frameSet != 76)
        {
          if (frameSet == 78)
          {
            playAnim(72, false);
            int[] offset = Engine.toWorld(45, 0);
            if ((flip & 1) == 0)
            {
              position[0] += offset[0] << 10;
              position[1] += offset[1] << 10;
            }
            else
            {
              position[0] -= offset[0] << 10;
              position[1] -= offset[1] << 10;
            }
            if ((flip & 1) == 0)
            {
              flip |= 1;
              return;
            }
            flip &= ~1;
            return;
          }
          break;
        }
        playAnim(67, true);
        return;
      }
      break;
    case 18: 
      // A timed-out prompt sends the pair to 98/99, or this fighter to 86 when the player has
      // pendingLink; there is no return, so the key check below still runs this tick.
      if (Engine.promptTimedOut())
      {
        if (Engine.player1.pendingLink)
        {
          setState2(86);
        }
        else
        {
          opponent.setState2(99);
          setState2(98);
        }
        Engine.promptFailed = true;
      }
      // Each answer 0 to 4 accepts two key codes; any other lastKey counts as no press.
      switch (Engine.lastKey)
      {
      case 4: 
      case 16384: 
        Engine.promptAnswer = 0;
        Engine.promptPressed = true;
        break;
      case 16: 
      case 32768: 
        Engine.promptAnswer = 1;
        Engine.promptPressed = true;
        break;
      case 32: 
      case 262144: 
        Engine.promptAnswer = 2;
        Engine.promptPressed = true;
        break;
      case 64: 
      case 65536: 
        Engine.promptAnswer = 3;
        Engine.promptPressed = true;
        break;
      case 256: 
      case 131072: 
        Engine.promptAnswer = 4;
        Engine.promptPressed = true;
        break;
      default: 
        Engine.promptAnswer = -1;
        Engine.promptPressed = false;
        break;
      }
      // The step is checked before it grows, so completion needs a match while promptStep already
      // equals promptLength, and promptSequence must hold promptLength + 1 entries. Success with
      // pendingLink splits into 98/99, without it goes to 86, the reverse of the failure outcomes.
      if (Engine.promptAnswer == Engine.promptSequence[Engine.promptStep] && Engine.promptActive)
      {
        Engine.promptHit = true;
        if (Engine.promptStep >= Engine.promptLength)
        {
          Engine.promptComplete = true;
          if (Engine.player1.pendingLink)
          {
            Engine.promptAnswer = -1;
            opponent.setState2(99);
            setState2(98);
          }
          else
          {
            setState2(86);
          }
          Engine.endPrompt();
          return;
        }
        Engine.promptStep++;
        return;
      }
      // A wrong key ends the prompt as failed, with the same outcomes as a timeout.
      if (Engine.promptActive && Engine.promptPressed && Engine.promptAnswer != -1 && Engine.promptAnswer != Engine.promptSequence[Engine.promptStep])
      {
        Engine.promptFailed = true;
        if (Engine.player1.pendingLink)
        {
          setState2(86);
        }
        else
        {
          Engine.promptAnswer = -1;
          opponent.setState2(99);
          setState2(98);
        }
        Engine.endPrompt();
        return;
      }
      break;
    case 19: 
      // Frame 1 sends the opponent into 20 unless it is in 87 or 88.
      if (frame == 1 && opponent.action != 88 && opponent.action != 87)
      {
        Engine.playSound(5);
        opponent.setState2(20);
      }
      if (isLastFrame())
      {
        setState2(0);
        if (state == 2)
        {
          reset();
          return;
        }
      }
      break;
    case 20: 
      if (isLastFrame())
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
          int[] offset = Engine.toWorld(push[0], -push[1]);
          position[0] -= offset[0];
          position[1] -= offset[1];
        }
        else
        {
          int[] offset = Engine.toWorld(push[0], push[1]);
          position[0] += offset[0];
          position[1] += offset[1];
        }
        // A positive holdUntil marks a hold that already ran, so it is cleared and the fighter
        // recovers; otherwise timed hold 120 starts with its length from delayTable.
        if (holdUntil > 0L)
        {
          holdUntil = 0L;
          setState2(0);
          if (state == 2)
          {
            reset();
            return;
          }
          break;
        }
        setState2(120);
        holdUntil = System.currentTimeMillis() + delayTable[healthBand(health)][reactionTable[1][22] - 1];
        return;
      }
      break;
    case 27: 
    case 28: 
    case 31: 
    case 53: 
    case 83: 
      if (isLastFrame())
      {
        // Knockdowns ending in anim 80 go to downed action 14 with the mirror bit flipped; the
        // health test picks getUpTimer 30 with anim 67, 30 with anim 75, or 60 with anim 75, and a
        // state 2 fighter gets state2 21 and stunLevel 3.
        attackStage = 0;
        if (frameSet == 80)
        {
          Engine.playSound(8);
          setState2(14);
          if (health > 61440)
          {
            getUpTimer = 30;
            playAnim(67, true);
          }
          else if (health > 20480)
          {
            getUpTimer = 30;
            playAnim(75, false);
          }
          else
          {
            getUpTimer = 60;
            playAnim(75, false);
          }
          flip ^= 1;
          if (state == 2)
          {
            state2 = 21;
            stunLevel = 3;
          }
          return;
        }
        setState2(0);
        // Other endings reset the AI only for a grounded state 2 fighter.
        if (!airborne && state == 2)
        {
          reset();
          return;
        }
      }
      break;
    case 29: 
      // Only the state 1 fighter's press of 262176 ends this action.
      if (state == SOBJ_PLAYER && Engine.isKeyPressed(262176))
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
      if (isLastFrame())
      {
        // An airborne opponent cancels the move and sets state2 10.
        if (opponent.airborne)
        {
          stopMoving();
          setState2(0);
          state2 = 10;
          return;
        }
        // The AI picks its counter with two rolls of Engine.random(100) < 50: the first gives 7, the
        // second 5, otherwise 4; an inactive opponent always yields 4.
        if (state == 2)
        {
          stopMoving();
          countering = true;
          state2 = 12;
          if (Engine.random(100) < 50 && opponent.active) {
            aiChoice = 7;
          } else if (Engine.random(100) < 50 && opponent.active) {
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
        Engine.subtract(opponent.position, position, toOpponent);
        direction = directionFromDelta(toOpponent[0], toOpponent[1]);
        Engine.normalize(toOpponent);
        Engine.scale(baseSpeed * 2, toOpponent);
        velocity[2] = 0;
        velocity[1] = toOpponent[1];
        velocity[0] = toOpponent[0];
        attacking = true;
        setState2(13);
        return;
      }
      break;
    case 37: 
      if (isLastFrame())
      {
        setState2(14);
        return;
      }
      // Each tick adds sinDeg(135) and sinDeg(-45) times 2252, shifted down ten bits; action 38
      // uses angles 180 degrees on, which negates sine, so it slides the opposite way.
      position[0] += (int)(Engine.cos(135) * 2252L >> 10);
      position[1] += (int)(Engine.cos(-45) * 2252L >> 10);
      return;
    case 38: 
      if (isLastFrame())
      {
        setState2(14);
        return;
      }
      position[0] += (int)(Engine.cos(315) * 2252L >> 10);
      position[1] += (int)(Engine.cos(-225) * 2252L >> 10);
      return;
    case 39: 
      return;
    case 41: 
      // After frame 3, outside anims 44 and 48, one buffered key is consumed per tick in this
      // order: 262176, then 8 or 512 for side 1 and 2 or 128 for side 0.
      if (frame > 3 && frameSet != 44 && frameSet != 48) {
        if (Engine.isKeyPressed(262176)) {
          Engine.consumeKey(262176);
        } else if (Engine.isKeyPressed(8) && side == 1) {
          Engine.consumeKey(8);
        } else if (Engine.isKeyPressed(2) && side == 0) {
          Engine.consumeKey(2);
        } else if (Engine.isKeyPressed(512) && side == 1) {
          Engine.consumeKey(512);
        } else if (Engine.isKeyPressed(128) && side == 0) {
          Engine.consumeKey(128);
        }
      }
      // The finishing anims 44 and 48 drop all buffered input.
      if (frameSet == 44 || frameSet == 48)
      {
        Engine.resetKeys();
        Engine.comboKeys = 0;
      }
      // Hits only land within 40960 (40 units) on a standing opponent that is not in 87, 88 or 89.
      if (opponent.action != 87 && opponent.action != 88 && !opponent.isGuarding() && distanceToOpponent <= 40960 && opponent.action != 89) {
        switch (frameSet)
        {
        case 11: 
        case 12: 
        case 13: 
          // Swing anims 11 to 13 hit at frame 2 only when heading toward the opponent by tile x:
          // directions 6, 5, 2 with it at larger x, or 9, 7, 8 with it at smaller x. A hit uses
          // damage column 5 and counts in eventCounts[4]; past frame 8 the fighter stops.
          if (frame == 2 && ((direction == 6 || direction == 5 || direction == 2) && screenPos[0] < opponent.screenPos[0]
              || (direction == 9 || direction == 7 || direction == 8) && screenPos[0] > opponent.screenPos[0]))
          {
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][5]);
            eventCounts[4]++;
            break;
          }
          if (frame > 8) {
            stopMoving();
          }
          break;
        case 42: 
          // Checking frameTick 0 limits each jab to one hit; a state 1 fighter in phase 2 flags a
          // bonus combo, and damage uses column 0 here and column 1 for anim 46.
          if (frame == 2 && frameTick == 0)
          {
            if (state == SOBJ_PLAYER && attackStage == 2) {
              Engine.bonusCombo = true;
            }
            opponent.setState2(48);
            if (opponent.action == 89) {
              break;
            }
            Engine.playSound(5);
            opponent.takeDamage(damageTable[profileIndex][0]);
          }
          break;
        case 44: 
          // Finishers hit at frame 4, clear the bonus combo, and for a state 1 fighter with a
          // attackKind set tauntLeft or tauntRight on rand(100) below 50.
          if (frame == 4 && frameTick == 0)
          {
            Engine.playSound(5);
            Engine.bonusCombo = false;
            if (attackKind != -1 && state == SOBJ_PLAYER) {
              if (Engine.random(100) < 50) {
                Engine.tauntLeft = true;
              } else {
                Engine.tauntRight = true;
              }
            }
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
          }
          break;
        case 46: 
          if (frame == 2 && frameTick == 0)
          {
            if (state == SOBJ_PLAYER && attackStage == 2) {
              Engine.bonusCombo = true;
            }
            opponent.setState2(48);
            if (opponent.action == 89) {
              break;
            }
            Engine.playSound(5);
            opponent.takeDamage(damageTable[profileIndex][1]);
          }
          break;
        case 48: 
          if (frame == 4 && frameTick == 0)
          {
            Engine.playSound(5);
            Engine.bonusCombo = false;
            if (attackKind != -1 && state == SOBJ_PLAYER) {
              if (Engine.random(100) < 50) {
                Engine.tauntLeft = true;
              } else {
                Engine.tauntRight = true;
              }
            }
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
          }
          break;
        default: 
          // In other anims, a state 2 fighter holding 65600 on side 1 or 32784 on side 0 puts the
          // opponent into 89 and stops it.
          if (state == 2 && (side == 1 && Engine.isKeyDown(65600) || side == 0 && Engine.isKeyDown(32784)))
          {
            opponent.setState2(89);
            opponent.stopMoving();
          }
          break;
        }
      }
      // After the strike the AI keeps pressing: state2 10 and moveTimer 10 + 2 * level, e.g. 16
      // at level 3, and it chases at once while still within 40960.
      if (isLastFrame())
      {
        setState2(0);
        stopMoving();
        if (state == 2)
        {
          state2 = 10;
          moveTimer = 10 + Engine.level * 2;
          if (distanceToOpponent <= 40960)
          {
            decideAfterContact();
            return;
          }
        }
      }
      break;
    case 45: 
      // Landing means z at or below the ground level for the airborne status; the fighter takes
      // the opponent's damage column 2, goes down into 14, snaps z and flips.
      if (position[2] <= (airborne ? -20480 : 0))
      {
        if (state == 2) {
          state2 = 21;
        }
        takeDamage(damageTable[opponent.profileIndex][2]);
        setState2(14);
        position[2] = airborne ? -20480 : 0;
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
      if (isLastFrame())
      {
        setState2(14);
        if (state == 2)
        {
          state2 = 21;
          stunLevel = 3;
        }
      }
      break;
    case 48: 
      if (frameSet == 80 && frame == 4) {
        Engine.playSound(8);
      }
      if (isLastFrame())
      {
        // Anim 80 becomes a knockdown with getUpTimer 30, or 60 at low health, and stunLevel 3.
        if (frameSet == 80)
        {
          if (health > 20480) {
            getUpTimer = 30;
          } else {
            getUpTimer = 60;
          }
          stunLevel = 3;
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
            reset();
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
      stopMoving();
      opponent.stopMoving();
      // Anim 72 is the release: while it plays holdActive stays false, and when it ends the
      // fighter returns to 0 with state2 19 for state 2.
      if (frameSet == 72 && !isLastFrame())
      {
        Engine.holdActive = false;
        return;
      }
      if (frameSet == 72 && isLastFrame())
      {
        Engine.holdActive = false;
        setState2(0);
        if (state == 2) {
          state2 = 19;
        }
      }
      else if ((frameSet == 100 || frameSet == 103) && isLastFrame())
      {
        playAnim(106, true);
      }
      if (state == SOBJ_PLAYER)
      {
        // Key 1 adds 5 to the meter, capped at struggleMax.
        if (Engine.isKeyPressed(1))
        {
          Engine.struggleMeter += 5;
          if (Engine.struggleMeter > Engine.struggleMax) {
            Engine.struggleMeter = Engine.struggleMax;
          }
        }
        if (Engine.struggleEscaped())
        {
          Engine.holdActive = false;
          setState2(75);
          opponent.setState2(76);
          return;
        }
        // An empty meter only counts once a full second has passed since struggleStart; the pair
        // then go to 93 and 94.
        if (Engine.struggleMeter <= 0)
        {
          if (System.currentTimeMillis() - Engine.struggleStart >= 1000L)
          {
            opponent.setState2(94);
            setState2(93);
            Engine.holdActive = false;
            return;
          }
          break;
        }
        // After three seconds with drain on and the opponent below 20480 (20 units), the meter
        // drops 5 per tick until it first empties, which sets struggleEmptied.
        if (!Engine.struggleEmptied && Engine.struggleDrain && opponent.health < 20480 && System.currentTimeMillis() - Engine.struggleStart >= 3000L)
        {
          Engine.struggleMeter -= 5;
          if (Engine.struggleMeter <= 0)
          {
            Engine.struggleEmptied = true;
            return;
          }
          break;
        }
        // Otherwise the drain follows the opponent's health: health / 10 shifted down ten bits
        // above 10240, else 1. Example: 102400 drains 10 per tick, 51200 drains 5, 20480 drains 2.
        Engine.struggleMeter -= opponent.health > 10240 ? opponent.health / 10 >> 10 : 1;
        return;
      }
      break;
    case 55: 
      if ((frameSet == 101 || frameSet == 104) && isLastFrame()) {
        playAnim(107, true);
      }
      if (state == SOBJ_PLAYER)
      {
        if (Engine.struggleBroken())
        {
          setState2(76);
          opponent.setState2(75);
          return;
        }
        // Pressing 262176 adds 5; a win sends this fighter to 94 and the opponent to 93 with
        // state2 20, and closes the hold.
        if (Engine.isKeyPressed(262176))
        {
          Engine.struggleMeter += 5;
          if (Engine.struggleWon())
          {
            opponent.state2 = 20;
            opponent.setState2(93);
            setState2(94);
            Engine.struggleReady = false;
            Engine.holdActive = false;
            return;
          }
          break;
        }
        if (Engine.struggleSkipped)
        {
          setState2(76);
          opponent.setState2(75);
          return;
        }
        // Without a press the meter drains by getHealthLevel of this fighter's health while it stays
        // positive.
        if (Engine.struggleMeter > 0)
        {
          Engine.struggleMeter -= getHealthLevel(health);
          return;
        }
      }
      break;
    case 71: 
      setState2(14);
      return;
    case 72: 
      if (frame == 5) {
        Engine.playSound(9);
      }
      if (isLastFrame())
      {
        position[2] = airborne ? -20480 : 0;
        // The slide ends with a 10240 step on both axes chosen by the signs of x and y; e.g.
        // (50000, -30000) becomes (39760, -19760).
        if (position[0] > 0 && position[1] < 0)
        {
          position[0] -= 10240;
          position[1] += 10240;
        }
        else if (position[0] < 0 && position[1] > 0)
        {
          position[0] += 10240;
          position[1] -= 10240;
        }
        else if (position[0] < 0)
        {
          position[0] += 10240;
          position[1] += 10240;
        }
        else
        {
          position[0] -= 10240;
          position[1] -= 10240;
        }
        // A state 2 fighter comes back idle with its frame count cleared.
        setState2(0);
        if (state == 2)
        {
          state2 = 0;
          idle = true;
          cornerStep = 0;
        }
        alignHeight();
        return;
      }
      break;
    case 74: 
      if (frameSet == 97 && isLastFrame())
      {
        setState2(75);
        return;
      }
      break;
    case 75: 
      Engine.updateMatchEnd();
      return;
    case 76: 
      Engine.updateMatchEnd();
      stopMoving();
      return;
    case 79: 
      // Waits for anim 56; then a state 2 fighter switches to state2 25 when rand(100) exceeds
      // 70.
      if (frameSet == 56 && !isLastFrame()) {
        return;
      }
      if (state == 2)
      {
        if (Engine.random(100) > 70) {
          state2 = 25;
        }
        return;
      }
      break;
    case 81: 
      // Same hit frames as 41, with hasSameAirState and canBeHit also required; a hit assigns action 41
      // directly, without setState2, so the anim carries on under 41's rules.
      if (!opponent.isGuarding() && distanceToOpponent <= 40960 && opponent.action != 89 && opponent.action != 87 && opponent.action != 88 && hasSameAirState() && canBeHit()) {
        switch (frameSet)
        {
        case 11: 
        case 12: 
        case 13: 
          if (frame == 2 && ((direction == 6 || direction == 5 || direction == 2) && screenPos[0] < opponent.screenPos[0]
              || (direction == 9 || direction == 7 || direction == 8) && screenPos[0] > opponent.screenPos[0]))
          {
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][5]);
            action = 41;
            eventCounts[4]++;
          }
          break;
        case 42: 
          if (frame == 2 && frameTick == 0)
          {
            Engine.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
            action = 41;
          }
          break;
        case 44: 
          if (frame == 4 && frameTick == 0)
          {
            Engine.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
            action = 41;
          }
          break;
        case 46: 
          if (frame == 2 && frameTick == 0)
          {
            Engine.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][1]);
            action = 41;
          }
          break;
        case 48: 
          if (frame == 4 && frameTick == 0)
          {
            Engine.playSound(5);
            opponent.setState2(48);
            opponent.takeDamage(damageTable[profileIndex][0]);
            action = 41;
          }
          break;
        default: 
          break;
        }
      }
      if (frame > 3 && frameSet != 44 && frameSet != 48) {
        if (Engine.isKeyPressed(262176)) {
          Engine.consumeKey(262176);
        } else if (Engine.isKeyPressed(8) && side == 1) {
          Engine.consumeKey(8);
        } else if (Engine.isKeyPressed(2) && side == 0) {
          Engine.consumeKey(2);
        } else if (Engine.isKeyPressed(512) && side == 1) {
          Engine.consumeKey(512);
        } else if (Engine.isKeyPressed(128) && side == 0) {
          Engine.consumeKey(128);
        }
      }
      // Swing anims play a sound at frame 8 and at frame 10 become a knockdown (anim 76, action
      // 14); anims 11 and 13 also flip the mirror bit.
      if (frameSet == 11 || frameSet == 13 || frameSet == 12)
      {
        if (frame == 8) {
          Engine.playSound(8);
        }
        if (frame == 10)
        {
          if (frameSet != 12) {
            flip ^= 1;
          }
          playAnim(76, false);
          setState2(14);
          stunLevel = 3;
        }
      }
      // The action otherwise ends when the anim finishes or the anim is 0 or 1.
      if (!isLastFrame() && frameSet != 0 && frameSet != 1) {
        break;
      }
      setState2(0);
      stopMoving();
      if (state == 2)
      {
        reset();
        return;
      }
      break;
    case 82: 
      // At match end a state 2 fighter sends its opponent to 75, while a state 1 fighter sets
      // endReason 1 and takes 76.
      if (Engine.isMatchOver())
      {
        Engine.updateMatchEnd();
        if (state == 2)
        {
          opponent.setState2(75);
          return;
        }
        Engine.endReason = 1;
        setState2(76);
        return;
      }
      break;
    case 84: 
      // Nothing happens while get-up anims 73, 72 or 75 play unfinished; 75 chains into 72, and 72
      // or 73 ending returns to 0.
      if (frameSet != 73 && frameSet != 72 && frameSet != 75 || isLastFrame())
      {
        if (frameSet == 75 && isLastFrame())
        {
          playAnim(72, false);
        }
        else if ((frameSet == 73 || frameSet == 72) && isLastFrame())
        {
          setState2(0);
          if (state == 2)
          {
            reset();
            resetState2();
          }
        }
        // Special data is read from specialOffsets[specialIndex]: offset 10 is the frame for the
        // shake and offset 11 its strength, enabled by bit 0x1000; offsets 8 and 12 feed the final
        // toWorld shift.
        if (!isLastFrame())
        {
          if ((specialFlags & 0x1000) != 0 && frame == Engine.specialData[Engine.specialOffsets[specialIndex] + 10])
          {
            Engine.playSound(9);
            Engine.shake(Engine.specialData[Engine.specialOffsets[specialIndex] + 11]);
          }
          return;
        }
        // Bit 2 sends the fighter away from its larger coordinate at 4710 per tick through action
        // 61 for 100 ticks; e.g. x = 60000, y = 20000 gives x velocity -4710 and direction 7.
        if ((specialFlags & 2) != 0)
        {
          if (Engine.abs(position[0]) > Engine.abs(position[1]))
          {
            if (position[0] > 0)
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
          else if (position[1] > 0)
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
          state2 = 23;
          setState2(61);
          return;
        }
        // Bits 0x10 and 0x20 start get-up anims 72 or 73.
        if ((specialFlags & 0x10) != 0) {
          playAnim(72, false);
        } else if ((specialFlags & 0x20) != 0) {
          playAnim(73, false);
        }
        int[] offset = Engine.toWorld(Engine.specialData[Engine.specialOffsets[specialIndex] + 8], Engine.specialData[Engine.specialOffsets[specialIndex] + 12]);
        // Side 1 adds the toWorld shift, side 0 subtracts it.
        if (side == 1)
        {
          position[0] += offset[0];
          position[1] += offset[1];
        }
        else
        {
          position[0] -= offset[0];
          position[1] -= offset[1];
        }
        // Bit 0x400 ends the move at once and sets flipPending.
        if ((specialFlags & 0x400) != 0)
        {
          flipPending = true;
          setState2(0);
          if (state == 2)
          {
            reset();
            resetState2();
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
        if (!isLastFrame())
        {
          if (frame == Engine.specialData[Engine.specialOffsets[specialIndex] + 10])
          {
            if (specialIndex >= 14 && specialIndex <= 17) {
              takeDamage(25600);
            } else {
              takeDamage(damageTable[opponent.profileIndex][7]);
            }
            Engine.playSound(8);
          }
          // Slide frames default to 8 to 11, and anims 114 and 115 use 11 to 15; at the first
          // slide frame anims 110/114 take slot 2 and 111/115 slot 0 on layer 1.
          int startFrame = 8;
          int frameSpan = 4;
          if ((frameSet == 110 || frameSet == 111) && frame == 8)
          {
            GameObject.removeFromLayer(1, this);
            if (frameSet == 111) {
              GameObject.insertIntoLayer(0, this);
            } else {
              GameObject.insertIntoLayer(2, this);
            }
          }
          if (frameSet == 114 || frameSet == 115)
          {
            startFrame = 11;
            frameSpan = 5;
            if (frame == 11)
            {
              GameObject.removeFromLayer(1, this);
              if (frameSet == 115) {
                GameObject.insertIntoLayer(0, this);
              } else {
                GameObject.insertIntoLayer(2, this);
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
            Engine.startEffect(10, true);
          }
          // Slides toward the corner post while climbing.
          if ((specialFlags & 0x2000) != 0 && frame >= startFrame && frame < startFrame + frameSpan)
          {
            // The target tile is reachX (>>10 into tiles) along x, signed by side, and reachY less
            // 20 units along y; each slide frame moves one axis by a frameSpan-th of the gap
            // between that landing point and the fixed ±165632 edge line.
            int reachX = Engine.specialData[Engine.specialOffsets[specialIndex] + 9];
            int reachY = Engine.specialData[Engine.specialOffsets[specialIndex] + 13] - 20480;
            int[] offset = { 0, 0, 0 };
            int[] targetTile = { 0, 0 };
            int[] edge = { 0, 0, 0 };
            if (side == 1) {
              targetTile[0] = screenPos[0] + (reachX >> 10);
            } else {
              targetTile[0] = screenPos[0] - (reachX >> 10);
            }
            targetTile[1] = screenPos[1] + (reachY >> 10);
            int[] landing = Engine.toWorld(Engine.toFixed(targetTile[0], targetTile[0] * 1024), Engine.toFixed(targetTile[1], targetTile[1] * 1024));
            if (frameSet == 110 || frameSet == 114)
            {
              if ((flip & 1) != 0)
              {
                edge[0] = position[0];
                edge[1] = -165632;
                edge[2] = position[2];
                position[1] -= (landing[1] - edge[1]) / frameSpan;
                return;
              }
              edge[0] = 165632;
              edge[1] = position[1];
              edge[2] = position[2];
              position[0] -= (landing[0] - edge[0]) / frameSpan;
              return;
            }
            if (frameSet == 111 || frameSet == 115)
            {
              if ((flip & 1) == 0)
              {
                edge[0] = position[0];
                edge[1] = 165632;
                edge[2] = position[2];
                position[1] -= (landing[1] - edge[1]) / frameSpan;
                return;
              }
              edge[0] = -165632;
              edge[1] = position[1];
              edge[2] = position[2];
              position[0] -= (landing[0] - edge[0]) / frameSpan;
            }
          }
          return;
        }
        // When the anim ends the draw order resets and the special is marked as no longer running.
        GameObject.clearEcho();
        Engine.specialRunning = false;
        // Post moves add 20480 to z and snap the edge axis to ±165632, the same line the slide
        // used.
        if ((specialFlags & 0x2000) != 0)
        {
          position[2] -= -20480;
          if (frameSet != 110 && frameSet != 114)
          {
            if (frameSet == 111 || frameSet == 115) {
              if ((flip & 1) == 0) {
                position[1] = 165632;
              } else {
                position[0] = -165632;
              }
            }
          }
          else if ((flip & 1) != 0)
          {
            position[1] = -165632;
          }
          else
          {
            position[0] = 165632;
          }
        }
        // Bit 2 hands over to the run of action 61 as in action 84.
        if ((specialFlags & 2) != 0)
        {
          if (Engine.abs(position[0]) > Engine.abs(position[1]))
          {
            if (position[0] > 0)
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
          else if (position[1] > 0)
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
          state2 = 23;
          setState2(61);
          return;
        }
        if (health > 20480) {
          getUpTimer = 30;
        } else {
          getUpTimer = 60;
        }
        // Landing anim by bit priority: 0x10000 gives 76 and 0x40 gives 75, both face up, while
        // 0x80 gives 74 face down; 0x200 toggles the mirror bit.
        if ((specialFlags & 0x10000) != 0)
        {
          playAnim(76, false);
          landFaceDown = false;
        }
        else if ((specialFlags & 0x40) != 0)
        {
          playAnim(75, false);
          landFaceDown = false;
        }
        else if ((specialFlags & 0x80) != 0)
        {
          playAnim(74, false);
          landFaceDown = true;
        }
        if ((specialFlags & 0x200) != 0) {
          flip ^= 1;
        }
        if ((specialFlags & 0x2000) != 0)
        {
          airborne = true;
          position[2] = -20480;
        }
        // Bit 0x800 skips the landing move and returns to 0.
        if ((specialFlags & 0x800) != 0)
        {
          setState2(0);
          return;
        }
        int reachX = Engine.specialData[Engine.specialOffsets[specialIndex] + 9];
        int reachY = Engine.specialData[Engine.specialOffsets[specialIndex] + 13];
        // Ground landings move screenPos by the data reach in tile units, rebuild position from it
        // and clamp each axis to ±81408; e.g. x = 90000 becomes 81408 and x = -90000 becomes
        // -81408.
        if ((specialFlags & 0x2000) == 0)
        {
          if (side == 1) {
            screenPos[0] += reachX >> 10;
          } else {
            screenPos[0] -= reachX >> 10;
          }
          screenPos[1] += reachY >> 10;
          screenPos[1] += airborne ? -20 : 0;
          position = Engine.toWorld(Engine.toFixed(screenPos[0], screenPos[0] * 1024), Engine.toFixed(screenPos[1], screenPos[1] * 1024));
          position[2] = airborne ? -20480 : 0;
          if (!airborne && Engine.abs(position[0]) > 81408) {
            position[0] = 81408 * Engine.sign(position[0]);
          }
          if (!airborne && Engine.abs(position[1]) > 81408) {
            position[1] = 81408 * Engine.sign(position[1]);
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
      if (isLastFrame())
      {
        // climbOwner is taken when unclaimed or when the opponent is on the ground.
        if (Engine.climbEffects)
        {
          if (climbOwner == -1 || !opponent.airborne) {
            climbOwner = state;
          }
          Engine.startEffect(10, true);
        }
        stopMoving();
        airborne = true;
        GameObject.removeFromLayer(1, this);
        // Slot 0 when x < y, else slot 2, matching bottomSide.
        if (position[0] < position[1])
        {
          bottomSide = true;
          GameObject.insertIntoLayer(0, this);
        }
        else
        {
          bottomSide = false;
          GameObject.insertIntoLayer(2, this);
        }
        // The climb ends by releasing the effect and clearing the shifts, setting counterStep 3 and adding
        // one last targetPos step.
        if (effectHandle != -1) {
          Engine.releaseEffect(effectHandle);
          effectHandle = -1;
        }
        Engine.shiftX = 0;
        Engine.shiftY = 0;
        setState2(0);
        position[2] = airborne ? -20480 : 0;
        alignHeight();
        counterStep = 3;
        position[0] += targetPos[0];
        position[1] += targetPos[1];
        return;
      }
      break;
    case 88: 
      if (isLastFrame())
      {
        stopMoving();
        airborne = false;
        Engine.shiftX = 0;
        Engine.shiftY = 0;
        position[0] += targetPos[0];
        position[1] += targetPos[1];
        position[2] = airborne ? -20480 : 0;
        setState2(0);
        alignHeight();
        counterStep = 3;
        return;
      }
      break;
    case 89: 
      stopMoving();
      // Blocking pushes this fighter 1024 per tick straight away from the opponent while a strike
      // is live: anims 11 to 13 at frame 5, anims 26, 28, 30 at frame 2, or within 40960 during
      // 44/48 from frame 4 (anim 51) or 42/46 from frame 2 (anim 50).
      if (opponent.frameSet != 11 && opponent.frameSet != 12 && opponent.frameSet != 13 || opponent.frame != 5)
      {
        if (distanceToOpponent < 40960 && (opponent.frameSet == 44 || opponent.frameSet == 48) && opponent.frame >= 4)
        {
          if (frameSet != 51) {
            playAnim(51, false);
          }
          int[] away = new int[3];
          Engine.subtract(position, opponent.position, away);
          Engine.normalize(away);
          Engine.scale(1024, away);
          Engine.add(position, away, position);
        }
        else if (opponent.frameSet != 28 && opponent.frameSet != 26 && opponent.frameSet != 30 || opponent.frame != 2)
        {
          if (distanceToOpponent < 40960 && (opponent.frameSet == 42 || opponent.frameSet == 46) && opponent.frame >= 2)
          {
            if (frameSet != 50) {
              playAnim(50, false);
            }
            int[] away = new int[3];
            Engine.subtract(position, opponent.position, away);
            Engine.normalize(away);
            Engine.scale(1024, away);
            Engine.add(position, away, position);
          }
        }
        else
        {
          if (frameSet != 51) {
            playAnim(51, false);
          }
          int[] away = new int[3];
          Engine.subtract(position, opponent.position, away);
          Engine.normalize(away);
          Engine.scale(1024, away);
          Engine.add(position, away, position);
        }
      }
      else
      {
        if (frameSet != 51) {
          playAnim(51, false);
        }
        int[] away = new int[3];
        Engine.subtract(position, opponent.position, away);
        Engine.normalize(away);
        Engine.scale(1024, away);
        Engine.add(position, away, position);
      }
      // Both block anims settle into loop anim 59.
      if (frameSet == 50 && isLastFrame()) {
        playAnim(59, true);
      }
      if (frameSet == 51 && isLastFrame()) {
        playAnim(59, true);
      }
      // A state 1 fighter keeps blocking only while holding 32784 on side 1 or 65600 on side 0.
      if (state == SOBJ_PLAYER && (side != 1 || !Engine.isKeyDown(32784)))
      {
        if (side == 0 && Engine.isKeyDown(65600)) {
          return;
        }
        setState2(0);
        return;
      }
      break;
    case 90: 
      // On the end, except for anim 73, the fighter moves to the opponent's spot plus
      // toWorld(36864, ±10240) signed by the mirror bit, and screenPos is rebuilt to match.
      if (isLastFrame() && frameSet != 73)
      {
        position[0] = opponent.position[0];
        position[1] = opponent.position[1];
        if ((flip & 1) != 0)
        {
          int[] offset = Engine.toWorld(36864, -10240);
          position[0] -= offset[0];
          position[1] -= offset[1];
        }
        else
        {
          int[] offset = Engine.toWorld(36864, 10240);
          position[0] += offset[0];
          position[1] += offset[1];
        }
        setState2(0);
        if (state == 2) {
          reset();
        }
        screenPos = Engine.toScreen(position);
        return;
      }
      break;
    case 91: 
      // Frame 4 takes the opponent's damage column 3.
      if (frame == 4)
      {
        Engine.playSound(5);
        takeDamage(damageTable[opponent.profileIndex][3]);
      }
      if (isLastFrame())
      {
        if (frameSet == 61) {
          playAnim(66, true);
        } else {
          playAnim(67, true);
        }
        setState2(14);
        if (state == 2)
        {
          state2 = 21;
          stunLevel = 3;
          return;
        }
      }
      break;
    case 92: 
      // A grab that connects by frame 3 becomes the button prompt (18) when a state 1 fighter's
      // player gauge is at least 51200 and the prompt is unused, a tug (2) when grounded and the
      // opponent is not in 97 or 120, and a tie-up (1) otherwise.
      if (frame >= 3 && isBehindOpponent())
      {
        if (state == SOBJ_PLAYER && Engine.player1.gauge >= 51200 && !isOutsideSafeZone())
        {
          Engine.unlockFlags |= 4;
          setState2(18);
          opponent.setState2(56);
          Engine.player1.gauge = 0;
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
        stopMoving();
        opponent.stopMoving();
        opponent.state2 = 20;
        if (opponent.action != 97 && opponent.action != 89 && opponent.action != 120) {
          grappleCount++;
        }
        chooseGrappleType();
        playAnim(grappleAnims[grappleType][0], false);
        opponent.playAnim(grappleAnims[grappleType][1], false);
        // When the fighters differ on both axes, both positions are saved as targets before the
        // opponent moves onto this fighter, so setPos can later put each back.
        if (opponent.position[0] != position[0] && opponent.position[1] != position[1])
        {
          targetPos[0] = position[0];
          targetPos[1] = position[1];
          targetPos[2] = position[2];
          opponent.targetPos[0] = opponent.position[0];
          opponent.targetPos[1] = opponent.position[1];
          opponent.targetPos[2] = opponent.position[2];
          opponent.setPos(position);
        }
        GameObject.spawnEcho(this);
        // The opponent copies this fighter's mirror bit so the paired anims line up.
        if ((flip & 1) != 0) {
          opponent.flip |= 1;
        } else {
          opponent.flip &= ~1;
        }
        return;
      }
      // The grab continues while its anim runs and isBehindOpponent holds; otherwise it returns to 0.
      if (!isLastFrame() && isBehindOpponent()) {
        break;
      }
      setState2(0);
      return;
    case 93: 
      if (isLastFrame())
      {
        GameObject.clearEcho();
        setState2(0);
        if (state == 2)
        {
          reset();
          resetState2();
        }
        flipPending = true;
        return;
      }
      break;
    case 94: 
      if (isLastFrame())
      {
        // The fighter steps 10240 on both axes, signed by the mirror bit.
        if ((flip & 1) == 0)
        {
          position[0] += 10240;
          position[1] += 10240;
        }
        else
        {
          position[0] -= 10240;
          position[1] -= 10240;
        }
        setState2(0);
        if (state == 2)
        {
          reset();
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
      if (isLastFrame())
      {
        setState2(0);
        if (state == 2)
        {
          reset();
          return;
        }
      }
      break;
    case 97: 
      stopMoving();
      // The stun lasts 200 ms from stunStart.
      if (System.currentTimeMillis() - stunStart > 200L)
      {
        setState2(0);
        if (state == 2)
        {
          reset();
          return;
        }
      }
      break;
    case 98: 
    case 99: 
      {
        // The pair drift apart 1024 per tick after a broken tie-up until the anim ends.
        int[] away = new int[3];
        Engine.subtract(position, opponent.position, away);
        Engine.normalize(away);
        Engine.scale(1024, away);
        Engine.add(position, away, position);
        if (isLastFrame())
        {
          lastActionTime = System.currentTimeMillis();
          setState2(0);
          if (state == 2)
          {
            reset();
            return;
          }
        }
        break;
      }
    case 100: 
      // When anim 126 ends both fighters move 51200 on each axis (negative for side 0) onto one
      // spot, and special data entries 0 to 7 give the anims, damage, flags and bonus; action
      // becomes 84 by direct assignment rather than setState2.
      if (frameSet == 126 && isLastFrame())
      {
        int shift = side == 0 ? -51200 : 51200;
        position[0] += shift;
        position[1] += shift;
        opponent.position[0] = position[0];
        opponent.position[1] = position[1];
        Engine.shiftX = 0;
        playAnim(Engine.specialData[Engine.specialOffsets[specialIndex] + 0], false);
        opponent.playAnim(Engine.specialData[Engine.specialOffsets[specialIndex] + 1], false);
        stunLevel = lookupIndex(Engine.specialData[Engine.specialOffsets[specialIndex] + 0]);
        opponent.takeDamage(Engine.specialData[Engine.specialOffsets[specialIndex] + 2]);
        specialFlags = Engine.specialData[Engine.specialOffsets[specialIndex] + 6];
        opponent.setState2(85);
        addGauge(Engine.specialData[Engine.specialOffsets[specialIndex] + 7]);
        action = 84;
        return;
      }
      break;
    case 101: 
      return;
    case 102: 
      if (isLastFrame())
      {
        state2 = 21;
        setState2(14);
        playAnim(66, false);
        if (side == 0)
        {
          position[0] += 20480;
          position[1] += 20480;
          flip |= 1;
          return;
        }
        position[0] -= 20480;
        position[1] -= 20480;
        flip &= ~1;
        return;
      }
      break;
    case 103: 
      // Frame 2 deals damage column 3 and frame 3 forces the opponent into anim 61 at frame 1.
      if (frame == 3)
      {
        opponent.playAnim(61, false);
        opponent.frame = 1;
      }
      if (frame == 2) {
        opponent.takeDamage(damageTable[profileIndex][3]);
      }
      if (isLastFrame())
      {
        setState2(0);
        if (state == 2)
        {
          reset();
          return;
        }
      }
      break;
    case 104: 
      if (isLastFrame() && frameSet == 61)
      {
        playAnim(66, false);
        setState2(14);
        if (state == 2)
        {
          state2 = 21;
          stunLevel = 3;
          return;
        }
      }
      break;
    case 105: 
      // The dash adds dashStep each tick until the anim ends, then the fighter lies down in action
      // 14.
      if (!isLastFrame())
      {
        position[0] += dashStep[0];
        position[1] += dashStep[1];
        position[2] += dashStep[2];
        return;
      }
      playAnim(66, false);
      setState2(14);
      return;
    case 106: 
      if (!isLastFrame())
      {
        position[0] -= dashStep[0];
        position[1] -= dashStep[1];
        position[2] -= dashStep[2];
        return;
      }
      playAnim(66, false);
      setState2(14);
      return;
    case 110: 
      // state2 36 keeps this action open; otherwise its end flips the mirror bit and returns to
      // 0.
      if (isLastFrame() && state2 != 36)
      {
        if ((flip & 1) == 0) {
          flip |= 1;
        } else {
          flip &= ~1;
        }
        setState2(0);
        return;
      }
      break;
    case 111: 
      if (isLastFrame())
      {
        // Directions 2 and 8 first become a straight code, 5 or 6 and 7 or 9, on Engine.random(99) <
        // 50, so the switches below see 5, 6, 7 or 9.
        if (state == SOBJ_PLAYER)
        {
          if (direction == 2) {
            direction = Engine.random(99) < 50 ? 5 : 6;
          }
          if (direction == 8) {
            direction = Engine.random(99) < 50 ? 7 : 9;
          }
          switch (direction)
          {
          case 2: 
            opponent.direction = 8;
            opponent.velocity[0] = (int)((long)Engine.cos(225) * baseSpeed >> 10);
            opponent.velocity[1] = (int)((long)Engine.cos(-135) * baseSpeed >> 10);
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
            opponent.velocity[0] = (int)((long)Engine.cos(45) * baseSpeed >> 10);
            opponent.velocity[1] = (int)((long)Engine.cos(45) * baseSpeed >> 10);
            break;
          case 9: 
            opponent.direction = 5;
            opponent.velocity[1] = baseSpeed;
            opponent.velocity[0] = 0;
            break;
          default: 
            break;
          }
          // The state 1 path also gives the opponent state2 36, the value that holds action 110
          // open.
          opponent.reset();
          opponent.idle = false;
          opponent.state2 = 36;
          opponent.attacking = true;
          opponent.setState2(13);
        }
        else
        {
          if (direction == 2) {
            direction = Engine.random(99) < 50 ? 5 : 6;
          }
          if (direction == 8) {
            direction = Engine.random(99) < 50 ? 7 : 9;
          }
        }
        // This fighter runs along its direction at baseSpeed and the opponent gets the negated
        // velocity, so both enter run action 13 heading apart.
        switch (direction)
        {
        case 2: 
          opponent.direction = 8;
          velocity[0] = (int)((long)Engine.cos(45) * baseSpeed >> 10);
          velocity[1] = (int)((long)Engine.cos(45) * baseSpeed >> 10);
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
          velocity[0] = (int)((long)Engine.cos(225) * baseSpeed >> 10);
          velocity[1] = (int)((long)Engine.cos(-135) * baseSpeed >> 10);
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
      if (isLastFrame())
      {
        setState2(0);
        if (state == 2)
        {
          reset();
          resetState2();
        }
        // The fighter then steps 61440 in x and 46080 in y, added for directions 2, 5, 6 and
        // subtracted for 7, 8, 9, and screenPos is rebuilt.
        switch (direction)
        {
        case 2: 
        case 5: 
        case 6: 
          position[0] += 61440;
          position[1] += 46080;
          break;
        case 7: 
        case 8: 
        case 9: 
          position[0] -= 61440;
          position[1] -= 46080;
          break;
        default: 
          break;
        }
        screenPos = Engine.toScreen(position);
        return;
      }
      break;
    case 116: 
      // Sounds play at frames 6 and 9.
      if (frame == 6 || frame == 9) {
        Engine.playSound(8);
      }
      if (isLastFrame())
      {
        // The end follows the opponent's direction: 2, 5, 6 add (18432, 20480) and set the mirror
        // bit, while 7, 8, 9 subtract it and toggle the bit.
        switch (opponent.direction)
        {
        case 2: 
        case 5: 
        case 6: 
          position[0] += 18432;
          position[1] += 20480;
          flip |= 1;
          break;
        case 7: 
        case 8: 
        case 9: 
          position[0] -= 18432;
          position[1] -= 20480;
          flip ^= 1;
          break;
        default: 
          break;
        }
        setState2(14);
        stunLevel = 3;
        playAnim(66, false);
        return;
      }
      break;
    case 117: 
      // Both fighters' mirror bits are forced to this fighter's side every tick of the hold.
      if (side == 1)
      {
        flip |= 1;
        opponent.flip |= 1;
      }
      else
      {
        flip &= ~1;
        opponent.flip &= ~1;
      }
      // Hold loop: grappleAnims column 0 leads into column 2, which alternates with holdAnimA
      // while holdCount stays positive; the opponent's action 118 spends holdCount, and at zero
      // this side moves to 119 on its next anim end.
      if (frameSet == grappleAnims[grappleType][0] && isLastFrame())
      {
        playAnim(grappleAnims[grappleType][2], false);
        return;
      }
      if (frameSet == grappleAnims[grappleType][2] && isLastFrame() && holdCount > 0)
      {
        playAnim(holdAnimA, false);
        return;
      }
      if (frameSet == holdAnimA && isLastFrame() && holdCount > 0)
      {
        playAnim(grappleAnims[grappleType][2], false);
        state2 = 3;
        return;
      }
      if (holdCount == 0 && isLastFrame())
      {
        setState2(119);
        return;
      }
      break;
    case 118: 
      // The held fighter's side of the loop, using columns 1 and 3 and holdAnimB; each loop takes
      // one from holdCount.
      if (frameSet == grappleAnims[grappleType][1] && isLastFrame())
      {
        playAnim(grappleAnims[grappleType][3], false);
        return;
      }
      if (frameSet == grappleAnims[grappleType][3] && isLastFrame() && holdCount > 0)
      {
        holdCount--;
        playAnim(holdAnimB, false);
        return;
      }
      if (frameSet == holdAnimB && isLastFrame() && holdCount > 0)
      {
        playAnim(grappleAnims[grappleType][3], false);
        state2 = 3;
        return;
      }
      break;
    case 120: 
      // The fighter is held in place until holdUntil passes, then holdUntil and counterReady are
      // cleared.
      stopMoving();
      if (System.currentTimeMillis() > holdUntil)
      {
        setState2(0);
        holdUntil = 0L;
        counterReady = false;
        if (state == 2)
        {
          reset();
          return;
        }
      }
      break;
    default: 
      break;
    }
  }
  
  // Puts a fighter back on the floor height of its side of the ropes after a climb, a step down
  // or a landing, so applyFall does not take it for a fall.
  private void alignHeight()
  {
    position[2] = airborne ? -20480 : 0;
  }
  
  // Keeps a fighter lying outside the ring off the ring block and inside the walls, the clamps
  // that updateFighter skips while it lies there.
  private void alignCorner()
  {
    keepInsideBounds();
    keepInsideWalls();
  }
  
  // The receiver of the apron attack (96) finishes it as the receiver of a move, in action 85.
  private void finishSpecial()
  {
    setState2(85);
  }

    /*
     * Drives paired two-character animation: it reads keys to pick a choice or start a grapple, sets
     * facing on both characters, steps looping hold moves that deal damage, and plays a scripted
     * two-stage sequence. Most state is static (grappleAnims, grappleType, sequenceStep, stepTimer, scriptStep,
     * scriptStage), so every instance and Engine see the same values. Instance methods start an animation
     * on this fighter and on its opponent together so the two stay in step. advanceScript is meant to be
     * called once per tick: stepTimer counts calls and scriptStep is the step within the current stage.
     */


  /**
   * Keys are checked in priority order and the first match wins; every choice path sets deadline
   * to -1.
   */
  public final void resolveState() {
    if (Engine.isKeyPressed(16388)) {
      choice = 0;
      grabStartTime = -1L;
      Engine.moveName = "SUPLEX";
      return;
    }

    // Key codes are mirrored by side: 32784 gives choice 1 for side 0, while 65600 gives it for
    // side 1.
    if ((Engine.isKeyPressed(32784) && side == 0) || (Engine.isKeyPressed(65600) && side == 1)) {
      choice = 1;
      grabStartTime = -1L;
      return;
    }

    if ((Engine.isKeyPressed(65600) && side == 0) || (Engine.isKeyPressed(32784) && side == 1)) {
      choice = 2;
      grabStartTime = -1L;
      return;
    }

    // A grapple starts only when neither character is airborne. It puts this fighter in state 110 and
    // the opponent in 111, then resets choice to -1.
    if (Engine.isKeyPressed(1) && !airborne && !opponent.airborne) {
      setState2(110);
      opponent.setState2(111);
      opponent.grappled = true;
      clearEcho();
      Engine.promptShown = false;
      grabStartTime = -1L;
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
    if (Engine.isKeyPressed(262176) && frameSet != 132) {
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
      if (frameSet == grappleAnims[grappleType][0]) {
        playAnim(grappleAnims[grappleType][2], true);
        opponent.playAnim(grappleAnims[grappleType][3], true);
      } else {
        // Maps each counterpart back to its loop, e.g. 138 ends and 141/142 restart.
        switch (frameSet) {
          case 138:
            playAnim(141, true);
            opponent.playAnim(142, true);
            break;
          case 150:
            playAnim(147, true);
            opponent.playAnim(148, true);
            break;
          case 159:
            playAnim(156, true);
            opponent.playAnim(157, true);
            break;
          default:
            break;
        }
        // Damage comes from column 4 of this fighter's damageTable row. It is applied whenever a set
        // other than the row's current one ends, including sets not mapped above.
        opponent.takeDamage(damageTable[profileIndex][4]);
        sequenceStep++;
        // On the fourth ending sequenceStep reaches 4, and both characters move to states 98 and 99.
        if (sequenceStep > 3) {
          setState2(98);
          opponent.setState2(99);
        }
      }
    }
  }

  // Runs the scripted two-stage sequence; a key press skips it.
  public final void advanceScript() {
    // Key 8192 ends the script at once and resets the timer and step.
    if (Engine.isKeyPressed(8192)) {
      Engine.scriptDone = true;
      stepTimer = 0;
      scriptStep = 0;
      return;
    }

    // Stage 0 moves to stage 1 and resets the scene; at stage 1 the script ends instead.
    if (advanceReady && scriptStage <= 1) {
      advanceReady = false;
      if (scriptStage == 1) {
        Engine.scriptDone = true;
        stepTimer = 0;
        scriptStep = 0;
        stepDelay = 20;
        return;
      } else {
        scriptStage++;
      }

      stepTimer = 0;
      scriptStep = 0;

      // Player1 stands 88 right of origin and player2 44 further right, both 129 below originY,
      // facing opposite ways.
      Engine.player1.position = Engine.toWorld(Engine.cameraX + 88, Engine.cameraY + 104 + 25);
      Engine.player1.setPosFixed(Engine.player1.position[0], Engine.player1.position[1], Engine.player1.position[2]);
      Engine.player1.playAnim(0, true);
      Engine.player1.flip |= 1;

      Engine.player2.position = Engine.toWorld(Engine.cameraX + 88 + 44, Engine.cameraY + 104 + 25);
      Engine.player2.setPosFixed(Engine.player2.position[0], Engine.player2.position[1], Engine.player2.position[2]);
      Engine.player2.playAnim(0, true);
      Engine.player2.flip &= ~1;
      Engine.player2.visible = true;
      Engine.player2.boundsDirty = true;

      clearEcho();
      Engine.referee.playAnim(0, false);

      stepDelay = 20;

      Engine.screenId = 196;
      Engine.refreshScreen();
    }
    // Captions need one row per stage, with at least 5 columns for stage 0 and 9 for stage 1
    // (steps 0 to 8).
    Engine.currentCaption = Engine.captions[scriptStage][scriptStep];

    switch (scriptStage) {
      case 0:
        Engine.player2.visible = false;
        scriptStepCount = 5;
        stepDelay = 20;
        // stepTimer climbs from 0 to 20 over 20 calls, so the step advances on the 21st call.
        // With scriptStepCount 5, scriptStep runs 1, 2, 3, 4, 0, and the wrap to 0 flags the stage as
        // done.
        if (stepTimer < stepDelay) {
          stepTimer++;
        } else {

          stepDelay = 20;
          scriptStep++;
          scriptStep %= scriptStepCount;

          stepTimer = 0;
          if (scriptStep == 0) advanceReady = true;
        }

        // The referee plays set scriptStep once, then loops scriptStep + 6; the check stops the set
        // restarting every tick.
        if (Engine.referee.frameSet != scriptStep + 6 && Engine.referee.frameSet != scriptStep) {
          Engine.referee.playAnim(scriptStep, false);
        }

        if (Engine.referee.isLastFrame()) {
          Engine.referee.playAnim(scriptStep + 6, true);
        }

        if (scriptStep == 0) {
          playAnim(0, true);
        } else if (scriptStep == 1) {
          if (frameSet != 5) playAnim(5, true);
        } else if (scriptStep == 2) {
          if (frameSet != 7) playAnim(7, true);
        } else if (scriptStep == 3) {
          if (frameSet != 54) playAnim(54, true);
        } else if (scriptStep == 4) {
          if (frameSet != 53) playAnim(53, true);
        }
        break;
      case 1:
        stepDelay = 20;
        Engine.player2.boundsDirty = true;

        if (stepTimer < stepDelay) {
          stepTimer++;
          // For the first 20 calls of step 0, both characters hold idle 18 either side of x 88,
          // and the method returns before sortLayer.
          if (scriptStep == 0) {

            Engine.referee.playAnim(0, true);
            Engine.player1.position = Engine.toWorld(Engine.cameraX + 88 - 18 + 0, Engine.cameraY + 104 + 25);
            Engine.player1.setPosFixed(Engine.player1.position[0], Engine.player1.position[1], Engine.player1.position[2]);
            Engine.player2.position = Engine.toWorld(Engine.cameraX + 88 + 18 + 0, Engine.cameraY + 104 + 25);
            Engine.player2.setPosFixed(Engine.player2.position[0], Engine.player2.position[1], Engine.player2.position[2]);
            playAnim(0, true);
            Engine.player2.playAnim(0, true);
            return;
          }
        } else if (scriptStep == 8) {
          scriptStep = 0;
          advanceReady = true;
          clearEcho();
        }
        if (scriptStep == 0) {
          scriptStep = 1;
        } else if (scriptStep == 1) {
          Engine.referee.playAnim(16, false);
          playAnim(42, false);
          // frameTick 0 limits the sound to the first tick of the hit frame.
          if (frame == HIT_FRAME_TIER1 && frameTick == 0) Engine.playSound(5);
          if (frame == HIT_FRAME_TIER2) Engine.player2.playAnim(43, false);
          if (Engine.player2.frameSet == 43 && Engine.player2.isLastFrame()) {
            scriptStep = 2;
            Engine.referee.playAnim(0, false);
          }
        } else if (scriptStep == 2) {
          Engine.referee.playAnim(16, false);
          playAnim(46, false);
          if (frame == HIT_FRAME_TIER1 && frameTick == 0) Engine.playSound(5);
          if (frame == HIT_FRAME_TIER3) Engine.player2.playAnim(47, false);
          if (Engine.player2.frameSet == 47 && Engine.player2.isLastFrame()) {
            scriptStep = 3;
            Engine.referee.playAnim(0, false);
          }
        } else if (scriptStep == 3) {
          Engine.referee.playAnim(16, false);
          playAnim(44, false);
          if (frame == HIT_FRAME_TIER3 && frameTick == 0) Engine.playSound(5);
          if (frame == HIT_FRAME_TIER3) Engine.player2.playAnim(45, false);
          if (Engine.player2.frameSet == 45 && Engine.player2.isLastFrame()) {
            playAnim(0, true);
            Engine.player2.playAnim(38, false);
            scriptStep = 4;
          }
        } else if (scriptStep == 4) {
          // Step 4 waits for player2's set 38. Before frame 3 it returns early; at frame 3 the pin
          // passes to the opponent.
          if (Engine.player2.frameSet == 38) {
            if (Engine.player2.isLastFrame()) {
              Engine.player2.playAnim(0, true);
            } else if (frame < HIT_FRAME_TIER2) {
              return;
            } else {
              Engine.referee.playAnim(12, false);
              playAnim(56, false);
              Engine.player1.position = Engine.toWorld(Engine.cameraX + 88 - 9, Engine.cameraY + 104 + 25);
              Engine.player1.setPosFixed(Engine.player1.position[0], Engine.player1.position[1], Engine.player1.position[2]);

              if (frame == HIT_FRAME_TIER2) {
                clearEcho();
                pinned = false;
                opponent.pinned = true;
              }
            }
          }
          // Holds until set 56 finishes before starting the 144/145 pair.
          if (frameSet == 56 && !isLastFrame()) return;
          Engine.effectSprite.playAnim(16, true);
          Engine.player2.flip |= 1;

          // The frameSet check makes this setup (clearing and spawning the echo, moving the pin)
          // run once per set rather than every tick.
          if (frameSet != 144) {
            playAnim(144, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }
          Engine.player2.playAnim(145, false);
          Engine.player2.position = Engine.toWorld(Engine.cameraX + 88 - 20, Engine.cameraY + 104 + 25 + 1);
          Engine.player2.setPosFixed(Engine.player2.position[0], Engine.player2.position[1], Engine.player2.position[2]);

          if (Engine.player2.frameSet == 145 && Engine.player2.isLastFrame()) {
            scriptStep = 5;
            Engine.referee.playAnim(0, false);
          }
        } else if (scriptStep == 5) {
          if (frameSet != 147) {
            playAnim(147, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }

          Engine.player2.playAnim(148, false);
          // Step 5 ends on player2's last frame of any set other than 0.
          if (Engine.player2.frameSet != 0 && Engine.player2.isLastFrame()) {
            scriptStep = 6;
            Engine.effectSprite.playAnim(-1, true);
          }
        } else if (scriptStep == 6) {
          Engine.referee.playAnim(12, false);

          if (frameSet != 168) {
            playAnim(168, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }
          Engine.player2.playAnim(169, false);
          if (Engine.player2.frameSet == 169 && Engine.player2.frame == 6) Engine.playSound(8);
          if (Engine.player2.frameSet != 0 && Engine.player2.isLastFrame()) {
            scriptStep = 7;
            clearEcho();
            playAnim(0, false);
            Engine.referee.playAnim(21, true);
          }
        } else if (scriptStep == 7) {
          if (Engine.referee.frameSet != 21) Engine.referee.playAnim(21, true);

          if (frameSet != 100) {
            playAnim(100, false);
            clearEcho();
            spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
          }
          Engine.player2.playAnim(101, false);
          // Step 7 ends on this fighter's own last frame, not player2's.
          if (isLastFrame()) {
            scriptStep = 8;
            stepTimer = 0;
            stepDelay = 20;
          }
        } else if (scriptStep == 8) {
          if (Engine.referee.frameSet != 21) Engine.referee.playAnim(21, true);
          this.playAnim(106, true);
          Engine.player2.playAnim(107, true);
        }
        break;
      default:
        break;
    }
    // Runs on every call except the early returns above.
    GameObject.sortLayer(1);
  }

    /*
     * Runs one AI-controlled fighter per tick against its opponent, using a state machine held in state2.
     * think() first applies any leftover velocity for one frame set, works out which side of the
     * opponent the fighter is on, parks the fighter when Engine.aiPaused is set, and decides whether the
     * current state should drop back to state 0. Then the switch on state2 either acts this tick or
     * sets state2, aiChoice and cooldown for later ticks. Waypoint movement is shared: a state fills
     * waypoints with points, sets waypointIndex to 0, difficulty to the number of points and aiChoice to
     * the state that follows, then hands control to state 9. Static fields such as distanceToOpponent,
     * grappleType, previousChoice, choice and grappleCount are shared by every Kart instance. After the switch,
     * velocity is added to position and screenPos is recomputed from it.
     */


    /**
     * Must run once per game tick, with opponent, velocity, waypoints, targetPos and lastTargetPos
     * all non-null. The order matters: side is updated before the switch so states see this tick's
     * facing, and position is integrated after the switch so any velocity a state sets moves the
     * fighter in the same tick.
     */
    public final void think() {
        // The last clause requires frameSet == 80, so this extra step only happens in that frame
        // set; together with the update at the end of think(), the fighter moves by twice its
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
        // blocked idle fighter goes to state 27, which has no case below, and blockedTicks counts those
        // ticks.
        if (blocked && idle) {
            state2 = 27;
            blockedTicks++;
        } else if (cooldown <= 0 && !this.inMovingState() && position[2] <= (airborne ? -20480 : 0) && !blocked) {
            this.stopMoving();
            this.setState2(0);
            state2 = 0;
            idle = true;
        } else if (cooldown <= 0 && state2 == 19 || airborne && attacking) {
            this.stopMoving();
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
                if ((System.currentTimeMillis() - lastCornerMoveTime > 30000) && Engine.abs(position[0]) >= 14848 && Engine.abs(position[1]) >= 14848
                        && zone < 5 && opponent.zone != 3 && opponent.zone != 4 &&
                        opponent.action != 8 && opponent.action != 9
                        && distanceToOpponent > 59392 &&
                        Engine.aiProfiles[profileIndex][10] >= Engine.random(99) && action != 72) {
                    // Storing the time makes the next attempt wait another 30000 ms; the saved
                    // position goes into targetPos so state 37 can choose its corner from the
                    // signs.
                    lastCornerMoveTime = System.currentTimeMillis();
                    state2 = 37;
                    targetPos[0] = position[0];
                    targetPos[1] = position[1];
                    cooldown = 200;
                    break;
                }
                // Against a grounded, guarding opponent below 20480 health, countdown() replaces
                // picking a new tactic.
                if (!opponent.airborne && opponent.health < 20480 && opponent.isGuarding()) {
                    this.chooseSafeMove();
                } else {
                    // A new tactic is only chosen when the last one has finished (idle) or none
                    // exists, so state 0 does not keep picking again while a plan is running.
                    if (idle || tactic == -1) {
                        tactic = this.chooseTactic();
                        idle = false;
                        this.updateState();
                    }
                }
                break;
            // Approach phase: aiChoice holds the planned attack, and the fighter closes in until that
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
                        // a fighter is on; when both fighters are airborne on opposite sides, the fighter
                        // switches to the state 31 sequence.
                        if ((-position[0] > position[1] && -opponent.position[0] < opponent.position[1])
                                || (-position[0] < position[1] && -opponent.position[0] > opponent.position[1])) {
                            state2 = 31;
                            counterStep = 0;
                            cooldown = 999;
                        }
                    }
                    // If exactly one of the two fighters is airborne, the approach is abandoned and a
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
                        // The z of the target follows the fighter's own height so approachPoint moves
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
                    // The approach timed out, so the fighter drops to the one-tick pause of state 10
                    // with a new tactic to follow.
                    this.setState2(0);
                    this.stopMoving();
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
            // the old waypoints[0].
            case 11:
                switch (this.quadrantOf(opponent.position)) {
                    case 1:
                        waypoints[0][0] = -47360;
                        waypoints[0][1] = 1024;
                        break;
                    case 2:
                        waypoints[0][0] = 1024;
                        waypoints[0][1] = 47360;
                        break;
                    case 3:
                        waypoints[0][0] = 47360;
                        waypoints[0][1] = 1024;
                        break;
                    case 4:
                        waypoints[0][0] = 1024;
                        waypoints[0][1] = -47360;
                        break;
                    default:
                        break;
                }

                state2 = 9;
                cooldown = 200;
                aiChoice = 0;
                idle = true;
                waypointCount = 1;
                waypointIndex = 0;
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
                        int rx = ((int) (((long) position[0] * Engine.cos(-45)) >> 10) - (int)
                                (((long) position[1] * Engine.cos(135)) >> 10));
                        int ry = ((int) (((long) position[1] * Engine.cos(-45)) >> 10) + (int)
                                (((long) position[0] * Engine.cos(135)) >> 10));
                        if (rx < 0 && ry >= 0) {
                            waypoints[0][0] = -128512;
                            waypoints[0][1] = 1024;
                        } else if (rx < 0 && ry < 0) {
                            waypoints[0][0] = 1024;
                            waypoints[0][1] = -128512;
                        } else if (rx >= 0 && ry < 0) {
                            waypoints[0][0] = 128512;
                            waypoints[0][1] = 1024;
                        } else {
                            waypoints[0][0] = 1024;
                            waypoints[0][1] = 128512;
                        }

                        // aiChoice 30 with counterStep 1 makes state 9 come back here after
                        // arriving, now on step 1.
                        waypointIndex = 0;
                        waypointCount = 1;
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
                        this.stopMoving();
                        // Profile column 9 is the chance of following up with state 13; if the
                        // roll fails the fighter stays on step 3 and keeps stopping each
                        // tick.
                        if (Engine.aiProfiles[profileIndex][9] >= Engine.random(99)) {
                            state2 = 13;
                            cooldown = 999;
                        }
                        break;
                }
                break;
            case 31:
                // Checked on every tick before the sub-step; it cancels any route and moves to
                // state 13 without running the counterStep switch below.
                if (this.isInDiagonalBand()) {
                    state2 = 13;
                    cooldown = 999;
                    aiChoice = -1;
                    waypointIndex = -1;
                    waypointCount = -1;
                    break;
                }
                switch (counterStep) {
                    // Same quadrant test as state 30, but the route keeps one coordinate of the
                    // current position, so the fighter moves along a single axis to the edge.
                    case 0: {
                        this.setState2(0);
                        int xp = ((int) (((long) position[0] * Engine.cos(-45)) >> 10) - (int)
                                (((long) position[1] * Engine.cos(135)) >> 10));
                        int yp = ((int) (((long) position[1] * Engine.cos(-45)) >> 10) + (int)
                                (((long) position[0] * Engine.cos(135)) >> 10));
                        if (xp < 0 && yp >= 0) {
                            waypoints[0][0] = -128512;
                            waypoints[0][1] = position[1];
                        } else if (xp < 0 && yp < 0) {
                            waypoints[0][0] = position[0];
                            waypoints[0][1] = -128512;
                        } else if (xp >= 0 && yp < 0) {
                            waypoints[0][0] = 128512;
                            waypoints[0][1] = position[1];
                        } else {
                            waypoints[0][0] = position[0];
                            waypoints[0][1] = 128512;
                        }

                        waypointIndex = 0;
                        waypointCount = 1;
                        counterStep = 1;
                        aiChoice = 31;
                        state2 = 9;
                        break;
                    }
                    case 1:
                        this.setState2(88);
                        counterStep = 2;
                        break;
                    // Action 88 is restarted whenever it ends, so the fighter repeats it until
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
                        // either fighter may have moved during it.
                        if (distanceToOpponent <= 25600 && this.isBehindOpponent()) {
                            // A grounded fighter at full gauge (equal to Engine.gaugeLimit) goes
                            // to state 25 instead of the paired moves.
                            if (airborne || gauge != Engine.gaugeLimit) {
                                // Airborne, or with the opponent in action 97 or 120, both fighters
                                // start the paired actions 117/118 and this fighter stays in state 3
                                // for the next end of the animation.
                                if (airborne || opponent.action == 97 || opponent.action == 120) {
                                    this.setState2(117);
                                    opponent.setState2(118);
                                    state2 = 3;
                                } else {
                                    opponent.setState2(2);
                                    grappleCount = 0;
                                }
                            } else {
                                state2 = 25;
                                holdCount = -1;
                            }
                        } else {
                            // Out of range or no longer behind, so the fighter pauses for a tick in
                            // state 10.
                            this.setState2(0);
                            state2 = 10;
                            moveTimer = 0;
                        }
                    }
                }
                break;

            case 9:
                // follow the stored waypoints
                if (distanceToOpponent < (radius + opponent.radius)) {
                    if (!airborne) {
                        state2 = 0;
                        idle = true;
                        aiChoice = -1;
                        waypointIndex = -1;
                        waypointCount = -1;
                        break;
                    }
                    if (opponent.action != 14) {
                        state2 = 4;
                        aiChoice = -1;
                        waypointIndex = -1;
                        waypointCount = -1;
                        break;
                    }
                }
                // With no route (-1) the fighter stays where it is until the top-of-tick checks move
                // it to another state.
                if (waypointIndex == -1 || waypointCount == -1) {
                    // nop
                } else if (Engine.distance(waypoints[waypointIndex], position) <= 6246) {
                    waypointIndex++;
                    if (waypointIndex == waypointCount) { //reached goal?
                        waypointIndex = -1;
                        waypointCount = -1;
                        if (aiChoice != -1) { //planning for an action
                            // A planned state 8 is cancelled if the opponent is in action 8 or 9
                            // or has zone 4, and the fighter resets instead.
                            if (aiChoice == 8
                                    && (opponent.action == 8 || opponent.action == 9 || opponent.zone == 4)) {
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
                    // The waypoint takes the fighter's own height so the step stays flat; the step is
                    // the unit direction scaled by 7168 / Engine.speedDivisor, using integer
                    // division.
                    waypoints[waypointIndex][2] = airborne ? -20480 : 0;
                    Engine.subtract(waypoints[waypointIndex], position, targetPos);
                    Engine.normalize(targetPos);
                    Engine.scale(7168 / Engine.speedDivisor, targetPos);
                    // A grounded, unblocked fighter whose next step would land on ground
                    // Engine.isWalkable rejects skips that waypoint instead of moving, and runs
                    // the planned state at once if it was the last one.
                    if (!blocked && !Engine.isWalkable(targetPos[0] + position[0], targetPos[1] + position[1]) && !airborne) {
                        waypointIndex++;
                        if (waypointIndex == waypointCount) { //reached goal?
                            waypointIndex = -1;
                            waypointCount = -1;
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
            // Retreat: the fighter heads for a point away from the opponent, and a touch ends the
            // retreat immediately.
            case 19:
                if (distanceToOpponent < (radius + opponent.radius)) {
                    state2 = 0;
                    idle = true;
                    break;
                }
                // In the same sector, the fighter picks one of two diagonal points by comparing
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
                // The fighter moves 4096 / Engine.speedDivisor per tick while the opponent is within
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
                    // The direction of the rotation depends on which side of the opponent the fighter
                    // is on screen; the signs of xp and yp then choose one of four two-point
                    // routes.
                    if (screenPos[0] < opponent.screenPos[0]) {
                        xp = ((int) (((long) position[0] * Engine.cos(45)) >> 10) + (int)
                                (((long) position[1] * Engine.cos(45)) >> 10));
                        yp = ((int) (((long) position[1] * Engine.cos(45)) >> 10) - (int)
                                (((long) position[0] * Engine.cos(45)) >> 10));
                    } else {
                        xp = ((int) (((long) position[0] * Engine.cos(45)) >> 10) - (int)
                                (((long) position[1] * Engine.cos(45)) >> 10));
                        yp = ((int) (((long) position[1] * Engine.cos(45)) >> 10) + (int)
                                (((long) position[0] * Engine.cos(45)) >> 10));
                    }
                    if (xp < 0 && yp >= 0) {
                        waypoints[0][0] = -143872;
                        waypoints[0][1] = 143872;
                        waypoints[1][0] = -128512;
                        waypoints[1][1] = 1024;
                    } else if (xp < 0 && yp < 0) {
                        waypoints[0][0] = -143872;
                        waypoints[0][1] = -143872;
                        waypoints[1][0] = 1024;
                        waypoints[1][1] = -128512;
                    } else if (xp >= 0 && yp < 0) {
                        waypoints[0][0] = 143872;
                        waypoints[0][1] = -143872;
                        waypoints[1][0] = 128512;
                        waypoints[1][1] = 1024;
                    } else {
                        waypoints[0][0] = 121344;
                        waypoints[0][1] = 121344;
                        waypoints[1][0] = 1024;
                        waypoints[1][1] = 128512;
                    }
                    // Two waypoints are walked in state 9, followed by state 31; a cooldown of 999
                    // keeps the top-of-tick check from ending the route early.
                    waypointIndex = 0;
                    waypointCount = 2;
                    aiChoice = 31;
                    state2 = 9;
                    cooldown = 999;
                }
                break;

            // The first waypoint lies in the opponent's direction at 25600 times (1 +
            // Engine.random(2)); the second is built from it with the same fixed-point cos
            // products, and the random pick chooses between two sets of angles.
            case 32:
                waypointCount = 2;
                waypoints[0] = Engine.unitVector(opponent.position);
                Engine.scale(25600 * (1 + Engine.random(2)), waypoints[0]);
                if (Engine.random(2) == 0) {
                    waypoints[1][0] = (((int) (((long) (waypoints[0][0]) * Engine.cos(90)) >> 10) + (int)
                            (((long) (waypoints[0][1]) * Engine.cos(0)) >> 10)));
                    waypoints[1][1] = (((int) (((long) (waypoints[0][1]) * Engine.cos(90)) >> 10) - (int)
                            (((long) (waypoints[0][0]) * Engine.cos(0)) >> 10)));
                } else {
                    waypoints[1][0] = (((int) (((long) (waypoints[0][0]) * Engine.cos(270)) >> 10) + (int)
                            (((long) (waypoints[0][1]) * Engine.cos(-180)) >> 10)));
                    waypoints[1][1] = (((int) (((long) (waypoints[0][1]) * Engine.cos(270)) >> 10) - (int)
                            (((long) (waypoints[0][0]) * Engine.cos(-180)) >> 10)));
                }
                // aiChoice 0 sends state 9 back to state 0 once both points are reached.
                waypointIndex = 0;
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
                this.stopMoving();
                if (this.isLastFrame() && (frameSet == 50 || frameSet == 51)) {
                    state2 = 0;
                    idle = true;
                    aiChoice = -1;
                    moveTimer = 0;
                }
                break;
            case 21:
                // Frame sets 72 and 73 are the get-up animations started below; when one finishes,
                // the fighter pauses in state 10.
                if (frameSet == 73 || frameSet == 72) {
                    if (this.isLastFrame()) {
                        this.setState2(0);
                        state2 = 10;
                    }
                } else {
                    // The get-up starts when getUpPending is set, when action 105 or 106 has finished,
                    // or when the holdUntil deadline has passed.
                    if ((getUpPending || (action == 106 || action == 105) && this.isLastFrame()
                            || System.currentTimeMillis() > holdUntil)) {
                        // A grounded fighter not already in 105 or 106 first plays one of them,
                        // chosen by a roll below 50; a later trigger then takes the branch below.
                        if (!airborne && !(action == 106 || action == 105)
                                && Engine.random(99) < 99) {
                            if (Engine.random(99) < 50) {
                                this.setState2(106);
                            } else {
                                this.setState2(105);
                            }
                        } else if (getUpPending || airborne || ((action == 106 || action == 105) && this.isLastFrame())) {
                            this.setState2(14);
                            if (landFaceDown) {
                                this.playAnim(73, false);
                            } else {
                                this.playAnim(72, false);
                            }
                        }
                        // All flags are cleared each time the trigger fires, so getUpPending has to be
                        // set again to fire it another time.
                        idle = true;
                        getUpPending = false;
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
                if (onGround && (Engine.aiProfiles[profileIndex][11] > Engine.random(99)) && opponent.state == SOBJ_PLAYER &&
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
                // Any difference in height between the fighters cancels the chase completely.
                if (position[2] != opponent.position[2]) {
                    countering = false;
                    this.stopMoving();
                    this.setState2(0);
                    state2 = 0;
                    idle = true;
                    aiChoice = -1;
                    break;
                }
                if (countering) {
                    // The opponent's position is copied again every tick so the chase follows it.
                    Engine.copyVec(lastTargetPos, opponent.position);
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
                    if (!grappled && (aiChoice == 4) && action == 13 && distanceToOpponent <= 48128) {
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
                    // The grab needs the opponent within 25600 with zone 1, and sends the fighter
                    // to state 7, or to state 20 with action 90 if the opponent is in action 14.
                    if (!grappled && (aiChoice == 7) && action == 13 && distanceToOpponent <= 25600 && opponent.zone == 1) {
                        this.stopMoving();
                        opponent.stopMoving();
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
                        // Close enough with no strike taken, so the chase ends; a fighter in state 2
                        // also resets an opponent that is in state 36.
                        countering = false;
                        grappled = false;
                        this.reset();
                        if (state == 2 && opponent.state2 == 36) {
                            opponent.reset();
                        }
                    }
                } else {
                    // First tick of the chase only records the target, and movement starts on the
                    // next tick.
                    Engine.copyVec(lastTargetPos, opponent.position);
                    countering = true;
                }
                break;
            case 26:
                this.stopMoving();
                opponent.stopMoving();
                // Close and behind: the screen y gap is cut by 3/4 using integer division, and
                // both fighters move in opposite directions along the (1,-1) diagonal. Example: a gap
                // of 8 gives y = 6, so this fighter's x goes up by 6144 and its y down by 6144.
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
                    // Not yet in place, so the fighter keeps approaching with animation 5 looping,
                    // started only when not already playing.
                    this.approachOpponent(opponent, 20480, false);
                    if (frameSet != 5) {
                        this.playAnim(5, true);
                    }
                }
                break;
            case 13:
                // Starts action 53; an airborne fighter continues to state 40 with counterStep reset,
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
                // An opponent in action 87 or 88 makes the fighter retreat for 15 ticks instead of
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
                        this.chooseSafeMove();
                    }
                } else {
                    attackKind = Engine.random(3);
                    // A roll of 10 or less out of Engine.random(100) retreats instead, but only
                    // while this fighter's health lead is at most 51200 and the opponent is not in
                    // action 48.
                    if (Engine.random(100) <= 10 && opponent.action != 48 && health - opponent.health <= 51200) {
                        attackKind = -1;
                        state2 = 19;
                        cooldown = 15;
                    } else {
                        // The attack stops the opponent and moves to state 20, where
                        // velocity is not damped.
                        opponent.stopMoving();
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
                // Airborne or at full gauge, choice comes from Engine.random(2); otherwise from
                // Engine.random(3).
                if (airborne || gauge == Engine.gaugeLimit) {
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
                        && gauge == Engine.gaugeLimit
                ) {
                    if (state == SOBJ_PLAYER) {
                        Engine.unlockFlags |= 4;
                    } else if (state == 2) {
                        Engine.unlockFlags |= 8;
                    }
                    gauge = 0;
                    grappleType = -1;
                    Engine.unlockChanged = true;
                    this.setState2(18);
                    opponent.setState2(56);
                    opponent.pendingLink = true;
                } else {
                    // A choice equal to previousChoice is rolled again on the next tick by staying in
                    // state 25.
                    if (choice == previousChoice) {
                        state2 = 25;
                        break;
                    }
                    // The offset spreads choices into groups of three. Example: grappleType 2, choice
                    // 1 gives 1 + 6 + 3 = 10; this value only exists until choice is cleared
                    // below.
                    if (grappleType != -1) {
                        choice = (choice + 3 * grappleType) + 3;
                    }
                    this.setState2(84);
                    grappleType = -1;
                    previousChoice = -1;
                }
                // Every branch except the re-roll ends here and waits in state 28.
                choice = -1;
                state2 = 28;
                break;
            case 28:
                // Once the fighter is back to action 0, it retreats through state 19 for 8 ticks.
                if (action == 0) {
                    state2 = 19;
                    cooldown = 8;
                    idle = false;
                    choice = -1;
                }
                break;
            case 29:
                // Restarts the state 8 sequence from its first step.
                cornerStep = 0;
                state2 = 8;
                break;
            case 37:
                // The fighter heads for a corner point while not touching the opponent and the
                // opponent is not in action 8 or 9 and has no zone 4; otherwise it returns to
                // state 0.
                if (distanceToOpponent >= radius + opponent.radius
                        && opponent.action != 8 && opponent.action != 9 && opponent.zone != 4) {
                    // The corner is the sign of the saved start times 94720 (189440 >> 1) on each
                    // axis. Example: targetPos (-3000,5000) gives (-94720,94720,0); state 8 starts
                    // when approachPoint returns true.
                    if (this.approachPoint(new int[]{
                            (Engine.sign(targetPos[0]) * 189440) >> 1,
                            (Engine.sign(targetPos[1]) * 189440) >> 1, 0}, 40960, false)) {
                        state2 = 8;
                        cornerStep = 0;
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
                if (cornerStep == 0) {
                    chasing = false;
                    if (opponent.position[0] <= 0) {
                        cornerX = -81408 + radius;
                        flipped = false;
                    } else {
                        cornerX = 81408 - radius;
                    }
                    if (opponent.position[1] <= 0) {
                        cornerY = -81408 + radius;
                    } else {
                        cornerY = 81408 - radius;
                    }
                    waypoints[0][0] = cornerX;
                    waypoints[0][1] = cornerY;
                    waypointCount = 1;
                    waypointIndex = 0;
                    state2 = 9;
                    aiChoice = 8;
                    cornerStep++;
                    break;
                }
                // Step 1 faces the opponent and starts action 8.
                if (cornerStep == 1) {
                    if (screenPos[0] > opponent.screenPos[0]) {
                        side = 0;
                    } else {
                        side = 1;
                    }
                    this.setState2(8);
                    cornerStep++;
                    break;
                }
                // Steps 2 to 34 only count, a wait of 33 ticks.
                if (cornerStep < 35) {
                    cornerStep++;
                    break;
                }
                if (cornerStep == 35) {
                    // On step 35, a far opponent (92160 or more) gets action 72 and the fighter moves
                    // to state 20; otherwise action 10 starts.
                    if (distanceToOpponent >= 92160) {
                        this.setState2(72);
                        state2 = 20;
                        cornerStep = -1;
                        break;
                    }
                    this.setState2(10);
                    // When the opponent is airborne the fighter becomes airborne too and moves from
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
                    // After step 35 nothing more happens in this state; cornerStep stays at 36
                    // until the top-of-tick checks move the fighter on.
                    cornerStep++;
                    break;
                }
                break;
        }
        // Velocity is applied after every state has run, so a velocity set this tick, such as a
        // lunge, moves the fighter at once.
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

    /*
     * Kart AI and combat state for one fighter facing an opponent. chooseTactic picks a tactic code from
     * round time, airborne status, health gaps and random rolls, and updateState turns the code held
     * in tactic into a state2 value, an aiChoice and a cooldown. decideAfterContact,
     * chooseSafeMove and pickAttackKind are smaller deciders that write the same three fields.
     * Movement helpers either step position directly or set velocity, and takeDamage scales hits by
     * both fighters' attrs before calling addGauge, which fills the gauge and raises Engine
     * event flags. Several fields are static, so distanceToOpponent, rushUsed and lastStep are shared
     * by every Kart.
     */


    /**
     * Returns the AI fields to their idle start: no tactic, no choice, empty ten-entry waypoints
     * and idle true.
     */
    public final void resetState2() {
        getUpPending = false;
        lastTargetPos = new int[3];
        tactic = -1;
        idle = true;
        state2 = 0;
        aiChoice = -1;
        fallSpeed = 0;
        moveTimer = 0;
        blockedTicks = 0;
        waypoints = new int[10][3];
    }

    /**
     * 选择战术
     */
    public final int chooseTactic() {

        // Levels 0 and 1 share a 300 ms grace period after Engine.roundStartTime that returns -1;
        // any other level waits 5000 ms and returns 0. Either way cooldown is set to 200.
        if (Engine.difficultyLevel == 0) {
            if (System.currentTimeMillis() - Engine.roundStartTime < 300L) {
                cooldown = 200;
                return -1;
            }
        } else if (Engine.difficultyLevel == 1) {
            if (System.currentTimeMillis() - Engine.roundStartTime < 300L) {
                cooldown = 200;
                return -1;
            }
        } else {
            if (System.currentTimeMillis() - Engine.roundStartTime < 5000L) {
                cooldown = 200;
                return 0;
            }
        }

        // Airborne cases come before any health check. If this fighter is airborne the result is 4,
        // whatever the opponent is doing; if only the opponent is airborne it is 3.
        if (!airborne && opponent.airborne) {
            return 3;
        }
        if (airborne && !opponent.airborne) {
            return 4;
        }
        if (airborne && opponent.airborne) {
            return 4;
        }

        if (!(Engine.gameMode == 11 || Engine.gameMode == 1)) {
            // lastHealth falls by only 60% of each hit (see takeDamage), so this gap grows with
            // recent damage and triggers code 2 once it exceeds 15360.
            if (lastHealth - health > 15360) {
                return 2;
            }
            // The roll must reach the threshold, so each pick of 2 raises aggressionBonus by 10
            // and makes the next pick less likely. For example, at difficulty 0 the threshold is
            // aggressionThresholds[7] = 20, then 30 after one pick. It also requires a health lead no
            // greater than 51200.
            if ((aggressionThresholds[Engine.difficultyLevel + 7] + aggressionBonus) <= Engine.random(100) && (health - opponent.health) <= 51200) {
                aggressionBonus += 10;
                return 2;
            }
            aggressionBonus = 0;
            // rushUsed blocks code 5 while set. updateState case 5 sets it, and it is cleared only
            // when this method falls through to 0.
            if (Engine.random(100) <= 20 && !rushUsed && !airborne) {
                return 5;
            }
            rushUsed = false;
            return 0;
        }
        if (lastHealth - health > 15360) {
            return 2;
        }
        // Modes 11 and 1 index by stage and keep no aggressionBonus, so the chance does not decay
        // between picks.
        if (aggressionThresholds[Engine.stageIndex] <= Engine.random(100) && (health - opponent.health) <= 51200) {
            return 2;
        }
        if (Engine.random(100) <= 20 && !rushUsed && !airborne) {
            return 5;
        }
        rushUsed = false;
        return 0;
    }

    /**
     * True for the state2 codes listed in the cases; every other value, including 0, is false.
     */
    private boolean inMovingState() {
        switch (state2) {
            default:
                return false;

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 8:

            case 15:

            case 20:

            case 21:

            case 23:

            case 25:

            case 27:

            case 28:

            case 33:

            case 35:

            case 36:

            case 37:
                return true;
        }
    }

    /**
     * Splits the plane along the two diagonals y = x and y = -x. Example: (5, 2) gives 2 because 5
     * >= 2 and 2 >= -5; (-5, 2) fails both tests and gives 4.
     */
    public final int quadrantOf(int[] vec) {
        if (vec[0] >= vec[1]) {
            if (vec[1] >= (-vec[0])) {
                return 2;
            }
            return 3;
        }
        if (vec[1] >= (-vec[0])) {
            return 1;
        }
        return 4;
    }

    /**
     * Classifies by sign, with zero counted as non-negative: (+,+) is 1, (+,-) is 2, (-,-) is 3
     * and (-,+) is 4.
     */
    public final byte sectorOf(int[] vec) {
        if (vec[0] >= 0) {
            if (vec[1] >= 0) {
                return 1;
            }
            return 2;
        }
        if (vec[1] >= 0) {
            return 4;
        }
        return 3;
    }

    /**
     * setState2 is called before the fields are set, so the direct writes of idle and state2 win
     * if setState2 changes them.
     */
    private void reset() {
        setState2(0);
        idle = true;
        state2 = 0;
    }

    /**
     * stopMoving runs first, so only one axis carries baseSpeed afterwards. Flip bit 0 and the
     * sign of the grid-row difference choose the axis and direction. Example: flip even and
     * opponent row at or below ours (dy >= 0) gives velocity[1] = baseSpeed and direction 5.
     */
    public final void moveTowardOpponent() {
        stopMoving();
        int dy = opponent.screenPos[1] - screenPos[1];
        if ((flip & 1) == 0) {
            if (dy >= 0) {
                velocity[1] = baseSpeed;
                velocity[0] = 0;
                direction = 5;
                return;
            }
            velocity[1] = 0;
            velocity[0] = baseSpeed;
            direction = 6;
            return;
        }
        if (dy >= 0) {
            velocity[1] = 0;
            velocity[0] = -baseSpeed;
            direction = 7;
            return;
        }
        velocity[1] = -baseSpeed;
        velocity[0] = 0;
        direction = 9;
    }

    public final int pickAttackKind() {
        // Code 26 is chosen for opponent actions 109, 97 and 120, and for action 48 with frameSet
        // 49 or 45 (or a roll under 40 at difficulty 0). An aiChoice already at 26 also keeps 26.
        if (opponent.action == 109 || opponent.action == 97 || opponent.action == 120
                || (opponent.action == 48 && (opponent.frameSet == 49 || opponent.frameSet == 45
                        || (Engine.difficultyLevel == 0 && Engine.random(99) < 40)))
                || aiChoice == 26) {
            return 26;
        }
        if (opponent.action == 89) {
            boolean doAttack;
            // Against action 89 the bar for 26 grows with stage or difficulty: 5 + stageIndex out
            // of random(12) in modes 11 and 1, otherwise 2 + difficultyLevel out of random(5).
            if (Engine.gameMode == 11 || Engine.gameMode == 1) {
                doAttack = Engine.random(12) < 5 + Engine.stageIndex;
            } else {
                doAttack = Engine.random(5) < 2 + Engine.difficultyLevel;
            }
            if (doAttack) {
                return 26;
            }
            return 4;
        }
        return 4;
    }

    public final void decideAfterContact() {
        idle = false;
        int threshold;
        // The roll has to reach the threshold to pick state 19. Against action 48 it is 90, and
        // 100 at difficulty 2 with frameSet 49 or 45, so state 19 is rarer there and
        // pickAttackKind decides more often.
        if (opponent.action == 48) {
            if ((Engine.difficultyLevel == 2 && (opponent.frameSet == 49 || opponent.frameSet == 45))) {
                threshold = 100;
            } else {
                threshold = 90;
            }
        } else {
            threshold = 60;
        }
        int roll = Engine.random(99);
        // Difficulty 0 ignores the health-lead limit of 51200.
        if (roll >= threshold && ((health - opponent.health) <= 51200 || Engine.difficultyLevel == 0)) {
            state2 = 19;
            cooldown = 100;
            return;
        }
        state2 = pickAttackKind();
        cooldown = 100;
    }

    /**
     * Picks a follow-up from one roll. An opponent at 0 health always gets state 1 with choice 6.
     * Below 20480 health the roll splits 20/80 between choices 38 and 6; otherwise rolls under 60
     * give choice 38, under 80 give state 37, and the rest give state 13. Cooldown is always 100.
     */
    public final void chooseSafeMove() {
        idle = false;
        int roll = Engine.random(99);
        if (opponent.health < 1) {
            state2 = 1;
            aiChoice = 6;
            cooldown = 100;
            return;
        }
        if (opponent.health < 20480) {
            if (roll < 20) {
                state2 = 1;
                aiChoice = 38;
                cooldown = 100;
                return;
            }
            state2 = 1;
            aiChoice = 6;
            cooldown = 100;
            return;
        }
        if (roll < 60) {
            state2 = 1;
            aiChoice = 38;
            cooldown = 100;
            return;
        }
        if (roll < 80) {
            state2 = 37;
            cooldown = 100;
            return;
        }
        state2 = 13;
        cooldown = 100;
    }

    public final void updateState() {

        // Both airborne with x + y of opposite signs (one fighter on each side of the line y = -x)
        // forces state 31. The switch below can still overwrite this.
        if (airborne && opponent.airborne && ((((-position[0]) > position[1] && ((-opponent.position[0]) < opponent.position[1]))
                || ((-position[0]) < position[1] && ((-opponent.position[0]) > opponent.position[1]))))) {
            state2 = 31;
            counterStep = 0;
            cooldown = 200;
        }

        switch (tactic) {
            case 0: {
                if (opponent.isGuarding()) {
                    // Only one of the two nested tests can fail in a given mode: the outer one
                    // rolls against the stage entry in modes 11 and 1, and the inner one rolls
                    // against the difficulty entry otherwise. A failed roll gives state 13 with
                    // cooldown 999.
                    if (!(Engine.gameMode == 11 || Engine.gameMode == 1) || guardThresholds[Engine.stageIndex] <= Engine.random(100)) {
                        if ((Engine.gameMode == 11 || Engine.gameMode == 1) || guardThresholds[Engine.difficultyLevel + 7] <= Engine.random(100)) {
                            if (opponent.action == 82 || (opponent.action == 14 && opponent.health <= 5120)) {
                                state2 = 1;
                                aiChoice = 6;
                                cooldown = 100;
                            } else if (Engine.aiProfiles[profileIndex][5] >= Engine.random(99)) {
                                state2 = 19;
                                cooldown = Engine.aiProfiles[profileIndex][13];
                            } else if (distanceToOpponent > 59392) {
                                state2 = 12;
                                aiChoice = 6;
                                cooldown = 200;
                            } else {
                                state2 = 1;
                                aiChoice = 6;
                                cooldown = 100;
                            }
                        } else {
                            state2 = 13;
                            cooldown = 999;
                        }
                    } else {
                        state2 = 13;
                        cooldown = 999;
                    }
                    break;
                }
                // Opponent health under profile column 16, plus a roll within column 9, gives this
                // branch. Beyond 59392 it uses state 12, otherwise state 1.
                if (opponent.health < Engine.aiProfiles[profileIndex][16] && Engine.aiProfiles[profileIndex][9] >= Engine.random(99)) {
                    if (distanceToOpponent > 59392) {
                        state2 = 12;
                        if (opponent.action == 109 || opponent.action == 97 || opponent.action == 89 || opponent.action == 120) {
                            aiChoice = 26;
                        } else {
                            aiChoice = 4;
                        }
                        cooldown = 200;
                    } else {
                        state2 = 1;
                        if (opponent.action == 109 || opponent.action == 97
                                || opponent.action == 89 || opponent.action == 120 || (Engine.difficultyLevel == 0 && Engine.random(99) < 40)) {
                            aiChoice = 26;
                        } else {
                            aiChoice = 4;
                        }
                        cooldown = 200;
                    }
                    break;
                }
                // Both healths are shifted down by 10 bits before the drop is compared with column
                // 17. For example, lastHealth 102400 and health 81920 give 100 - 80 = 20. When
                // this test fails, the case ends in state 19 with the column 12 cooldown.
                if ((lastHealth >> 10) - (health >> 10) < Engine.aiProfiles[profileIndex][17] && (Engine.aiProfiles[profileIndex][6] < Engine.random(99) || health >= Engine.aiProfiles[profileIndex][15])) {
                    // Column 7 gates the roll beyond 119808 and column 8 the roll beyond 59392.
                    // Only beyond 119808 can the 50% charge into state 36 be taken.
                    if ((distanceToOpponent > 119808 && Engine.random(99) < Engine.aiProfiles[profileIndex][7]) || (distanceToOpponent > 59392 && Engine.random(99) < Engine.aiProfiles[profileIndex][8])) {
                        if ((distanceToOpponent > 119808 && Engine.random(99) < 50)) {
                            state2 = 36;
                            // attacking must be set after moveTowardOpponent, because its
                            // stopMoving call resets attacking.
                            moveTowardOpponent();
                            attacking = true;
                            setState2(13);
                        } else {
                            state2 = 12;
                        }
                        if (opponent.action == 109 || opponent.action == 97 || opponent.action == 89 || opponent.action == 120) {
                            aiChoice = 26;
                        } else if (Engine.random(99) < 50 && opponent.active) {
                            aiChoice = 7;
                        } else if (Engine.random(100) < 50 && opponent.active) {
                            aiChoice = 5;
                        } else {
                            aiChoice = 4;
                        }
                        cooldown = 300;
                    } else {
                        state2 = 1;
                        if (opponent.action == 109 || opponent.action == 97 || opponent.action == 89 || opponent.action == 120) {
                            aiChoice = 26;
                        } else {
                            aiChoice = 4;
                        }
                        cooldown = 100;
                    }
                    break;
                }
                state2 = 19;
                cooldown = Engine.aiProfiles[profileIndex][12];
                break;
            }

            case 1: {
                if (opponent.isGuarding()) {
                    if (!(Engine.gameMode == 11 || Engine.gameMode == 1) || guardThresholds[Engine.stageIndex] <= Engine.random(100)) {
                        if ((Engine.gameMode == 11 || Engine.gameMode == 1) || guardThresholds[Engine.difficultyLevel + 7] <= Engine.random(100)) {
                            if (distanceToOpponent > 59392) {
                                state2 = 12;
                                aiChoice = 6;
                                cooldown = 200;
                            } else {
                                state2 = 1;
                                aiChoice = 6;
                                cooldown = 100;
                            }
                        } else {
                            state2 = 13;
                            cooldown = 999;
                        }
                    } else {
                        state2 = 13;
                        cooldown = 999;
                    }
                    break;
                }
                // A non-guarding opponent always gets state 19 here, with a fixed short cooldown
                // of 25.
                state2 = 19;
                cooldown = 25;
                break;
            }

            case 2: {
                if (opponent.isGuarding()) {
                    if (!(Engine.gameMode == 11 || Engine.gameMode == 1) || guardThresholds[Engine.stageIndex] <= Engine.random(100)) {
                        if ((Engine.gameMode == 11 || Engine.gameMode == 1) || guardThresholds[Engine.difficultyLevel + 7] <= Engine.random(100)) {
                            if (Engine.aiProfiles[profileIndex][5] >= Engine.random(99)) {
                                state2 = 19;
                                cooldown = Engine.aiProfiles[profileIndex][13];
                            } else {
                                state2 = 1;
                                aiChoice = 6;
                                cooldown = 100;
                            }

                        } else {
                            state2 = 13;
                            cooldown = 999;
                        }
                    } else {
                        state2 = 13;
                        cooldown = 999;
                    }
                    break;
                }
                setState2(0);
                // A recent health drop over 15360 lowers the chance of state 19 from 95% to 40%;
                // state 30 takes the rest.
                if (lastHealth - health > 15360) {
                    if (Engine.random(99) < 40) {
                        state2 = 19;
                    } else {
                        state2 = 30;
                    }
                } else if (Engine.random(99) < 95) {
                    state2 = 19;
                } else {
                    state2 = 30;
                }
                counterStep = 0;
                cooldown = Engine.aiProfiles[profileIndex][14];
                break;
            }

            case 3: {
                // Column 18 is the chance to wait in state 13. Otherwise state 37 is chosen
                // against an airborne opponent and 30 against a grounded one.
                if (Engine.aiProfiles[profileIndex][18] >= Engine.random(99)) {
                    state2 = 13;
                    cooldown = 999;
                } else {
                    if (opponent.airborne) {
                        state2 = 37;
                    } else {
                        state2 = 30;
                    }
                    counterStep = 0;
                    cooldown = 999;
                    counterStep = 0;
                }
                break;
            }

            case 4: {
                // If isInDiagonalBand is true, state 13 is taken without rolling.
                if (isInDiagonalBand() || Engine.aiProfiles[profileIndex][18] >= Engine.random(99)) {
                    state2 = 13;
                    cooldown = 999;
                } else {
                    state2 = 31;
                    counterStep = 0;
                    cooldown = 999;
                }
                break;
            }

            case 5: {
                state2 = 36;
                if (Engine.random(99) < 50 && opponent.active) {
                    aiChoice = 7;
                } else if (Engine.random(100) < 50 && opponent.active) {
                    aiChoice = 5;
                } else {
                    aiChoice = 4;
                }
                moveTowardOpponent();
                attacking = true;
                setState2(13);
                cooldown = 999;
                // Setting rushUsed keeps chooseTactic from returning 5 again until it next falls
                // through to 0.
                rushUsed = true;
                break;
            }

            default:
                break;
        }
        // This runs last, so with the timer at 3 or less it overrides any state chosen above for
        // an airborne fighter outside the diagonal band.
        if (Engine.timerEnabled && airborne && Engine.remainingTime() <= 3 && !isInDiagonalBand()) {
            state2 = 31;
            counterStep = 0;
            cooldown = 999;
        }
    }

    /**
     * Zeroes the velocity.
     */
    public final void stopMoving() {
        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;

        // attacking survives only during action 81 at attackStage 4; the velocity is zeroed in
        // every case.
        if (action == 81 && attackStage == 4) {
            return;
        }

        attacking = false;
    }

    public final void takeDamage(int rawDamage) {
        // No damage, flags or gauge change while frameTick is positive.
        if (frameTick > 0) {
            return;
        }
        if (state == SOBJ_PLAYER) {
            Engine.eventFlags |= 1;
        } else if (state == 2) {
            Engine.eventFlags |= 2;
        }
        // The opponent's attrs[0] adds about 10% of it per unit, and our attrs[1] then removes
        // about 5% per unit. Example: raw 10240 with opponent attrs[0] 2048 gives 10240 + 2040 =
        // 12280; attrs[1] 1024 then gives 12280 - 611 = 11669.
        int scaled = rawDamage + (int) (((long) rawDamage * (int) (opponent.attrs[0] * 102L >> 10)) >> 10);

        int reduced = scaled - (int) (((long) scaled * (int) (attrs[1] * 51L >> 10)) >> 10);
        // Reset even when the hit is absorbed, so addGauge can raise the notice again.
        Engine.gaugeNotified = 0;
        if (reduced <= 0) {
            return;
        }
        health -= reduced;
        if (health < 0) {
            health = 0;
        }
        // lastHealth falls by 60% of the damage, 7001 for 11669 integer-divided, and is clamped at
        // 0 like health. That leaves a gap that chooseTactic and updateState read as recent
        // damage.
        lastHealth -= (reduced * 6) / 10;
        if (lastHealth < 0) {
            lastHealth = 0;
        }
        addGauge(1536);
    }

    /**
     * 102400 maps to band 0. A value of exactly 20480 falls in band 2, because both tests are
     * strict.
     */
    public static final int healthBand(int value) {
        if (value > 61440) {
            return 0;
        }
        if (value > 20480) {
            return 1;
        }
        return 2;
    }

    public static final int lookupIndex(int value) {
        // Row 0 must contain a -1 sentinel, or the scan runs off the array. A match returns the
        // row-1 entry minus 1, and no match returns 3.
        for (int index = 0; reactionTable[0][index] != -1; index++) {
            if (reactionTable[0][index] == value) {
                return reactionTable[1][index] - 1;
            }
        }
        return 3;
    }

    public final void addGauge(int amount) {
        if (state == SOBJ_PLAYER) {
            Engine.eventFlags |= 4;
        } else if (state == 2) {
            Engine.eventFlags |= 8;
        }
        int limit = 51200;
        if (state == 2) {
            limit = Engine.gaugeLimit;
        }
        // Event 6 fires only on the call that crosses the limit from below, not on later calls
        // that stay above it.
        if (gauge < limit && (gauge + amount) >= limit) {
            Engine.triggerEvent(6);
        }
        gauge += amount;
        // The clamp tests Engine.player1's and Engine.player2's gauge, not this fighter's. It then
        // caps this fighter's gauge at 51200 or at gaugeLimit.
        if (Engine.player1.gauge > 51200) {
            gauge = gauge > 51200 ? 51200 : gauge;
            if (Engine.gaugeNotified == 0 && state == SOBJ_PLAYER) {
                Engine.gaugeNotified = 1;
                System.currentTimeMillis();
                return;
            }
            return;
        } else if (Engine.player2.gauge > Engine.gaugeLimit) {
            gauge = gauge > Engine.gaugeLimit ? Engine.gaugeLimit : gauge;
            if (Engine.gaugeNotified == 0 && state == SOBJ_PLAYER) {
                Engine.gaugeNotified = 1;
                System.currentTimeMillis();
            }
        }
    }

    /**
     * Adds to velocity, through Engine.add, the position difference between the two fighters,
     * normalized and scaled to dist.
     */
    public final void accelerateToward(Kart other, int dist) {
        int[] vec = new int[3];
        Engine.subtract(other.position, position, vec);
        Engine.normalize(vec);
        Engine.scale(dist, vec);
        Engine.add(velocity, vec, velocity);
    }

    // Returns true once within dist of the other fighter; otherwise moves (or sets velocity) toward the opponent.
    public final boolean approachOpponent(Kart other, int dist, boolean instant) {
        int[] vec = new int[3];
        Engine.subtract(other.position, position, vec);
        // The distance test uses other, but the step below heads toward this fighter's opponent
        // field. Within dist nothing moves and true is returned.
        if (Engine.length(vec) > dist) {
            Engine.subtract(opponent.position, position, vec);
            Engine.normalize(vec);

            if (!instant) {
                // The direct step is 6144 divided by tickDivisor per call, and z is pinned to
                // -20480 when airborne or 0 on the ground.
                Engine.scale(6144 / Engine.speedDivisor, vec);
                Engine.add(position, vec, position);
                position[2] = airborne ? -20480 : 0;
                chooseAction(vec);
            } else {
                // Instant mode sets only the x and y velocity, to 1.5 times baseSpeed. Example:
                // baseSpeed 2048 gives a length of 3072.
                Engine.scale((int) (((long) baseSpeed * 1536L) >> 10), vec);
                velocity[0] = vec[0];
                velocity[1] = vec[1];
                position[2] = airborne ? -20480 : 0;
            }
            return false;
        }
        return true;
    }

    public final boolean approachPoint(int[] target, int dist, boolean instant) {
        int[] vec = new int[3];
        Engine.subtract(target, position, vec);
        if (Engine.length(vec) > dist) {
            Engine.subtract(target, position, vec);
            Engine.normalize(vec);

            if (!instant) {
                Engine.scale(6144 / Engine.speedDivisor, vec);
                Engine.add(position, vec, position);
                position[2] = airborne ? -20480 : 0;
                chooseAction(vec);
                // lastStep is static, so every fighter overwrites the same copy of its latest step
                // vector.
                lastStep = Engine.copyOf(vec);
            } else {

                Engine.scale(Engine.fixedMul(Engine.toFixed(1, 1536L), baseSpeed), vec);
                velocity[0] = vec[0];
                velocity[1] = vec[1];
                position[2] = airborne ? -20480 : 0;
            }
            return false;
        }
        return true;
    }
}
