/**
 * Runs a two-party contest state machine: setState2 takes an action code, records the previous
 * code, then sets animations, positions, the flip bit, shared Engine values and often the paired
 * opponent's state by calling opponent.setState2 itself. The static fields are shared by both Kart
 * instances and hold round-wide data such as the chosen grapple row, the move selection, the meter
 * and the position-save flag. Instance fields hold each side's health, facing, saved positions and
 * counters. The opponent link and the easedStart, velocity and cooldowns arrays must be set up
 * before any setState2 call, because many cases write through them without checks. The small
 * static helpers turn health into a tier, advance the meter once per call, and turn a movement
 * delta into a direction code.
 */
final class Kart extends GameObject
{
    /**
     * Meter threshold per Engine.currentLevel, read by updateMeter; all eight levels give 120, so
     * currentLevel must stay in 0..7.
     */
    public static final int[] radiusTable = {120,120,120,120,120,120,120,120};

    /**
     * Indexed by profileIndex in case 86, where 14 plus the entry picks the move; for example
     * profileIndex 2 gives 14 + 2 = 16.
     */
    public static final int[] directionResolve = { 1, 0, 2, 0, 3, 2, 1, 3 };
    /**
     * Each row holds three percentages that add up to 100 and is read as cumulative bands in case
     * 117 to roll countdown 0, 1 or 2; rows 0..6 are reached through Engine.lastSector and rows
     * 7..9 through Engine.sectorIndex + 7.
     */
    public static final int[][] timingTable = { { 80, 20, 0 }, { 80, 20, 0 }, { 80, 20, 0 }, { 60, 20, 20 }, { 20, 40, 40 }, { 20, 40, 40 }, { 20, 40, 40 }, { 80, 20, 0 }, { 60, 20, 20 }, { 20, 40, 40 }};

    public static final int[] waitTable = { 50, 55, 60, 65, 70, 75, 80, 50, 65, 80 };
    public static final int[] speedTable = { 20, 20, 40, 40, 60, 60, 60, 20, 40, 60 };
    /**
     * Percent chance of a counter, compared against Engine.randomPercent(100) in case 41 and
     * indexed the same two ways as timingTable.
     */
    public static final int[] counterChance;
    /**
     * Only row 1 is read here; its entries are 1-based column numbers into delayTable, which is
     * why case 48 subtracts one.
     */
    public static final int[][] reactionTable;
    /**
     * Millisecond delays added to the current time to set holdUntil; the row comes from
     * healthTierOf(health) and the column from stunLevel or from a reactionTable entry.
     */
    public static final int[][] delayTable;

    public boolean enabled;
    public static int roundCounter;
    public static int roundPhase;
    /**
     * Combo flavour used by case 41: 0, 1 and 2 pick different strike animations, and -1 means
     * none; stages 7 and 8 set it back to -1.
     */
    public int attackKind = -1;
    public static long lastTickTime;
    public long stateStartTime = 0L;
    /**
     * Shared row index into attackSources for the current grapple; -1 means no row, and every read
     * of attackSources[hitCount] in setState2 is guarded by that test or follows code that sets
     * it.
     */
    public static int hitCount;
    /**
     * -1 means a new roll is needed; case 117 then rolls 0, 1 or 2 from timingTable, and case 119
     * sets it back to -1.
     */
    public static int countdown;
    /**
     * Set together with partnerSequenceAnim in case 117 from hitCount 0, 1 or 2; any other
     * hitCount leaves both as they were.
     */
    public static int sequenceAnim;
    public static int partnerSequenceAnim;
    /**
     * Each row is one grapple: column 0 is this side's opening animation and column 1 the
     * partner's, column 2 this side's hold animation, column 3 the partner's hold used in case 56,
     * and column 4 another frame set that case 79 treats as already playing.
     */
    public static int[][] attackSources;
    public static long grabStartTime;
    public static int escapeCount;
    /**
     * Index into Engine.frameIndex chosen before case 84; case 84 consumes it and leaves -1
     * behind.
     */
    public static int selectedMove;
    /**
     * Keeps the last move that case 84 played; case 93 writes 13 directly.
     */
    public static int lastActionG;
    /**
     * Flag word copied from the frame table in case 84, where bit 0x100 flips facing and bit 8
     * (with state 1) stamps Engine.lastEvent.
     */
    public static int frameCountWindow;
    /**
     * When case 14 runs with state 1, a negative value is raised to 0.
     */
    public static int stunTicks;
    public static boolean inputLocked;
    public static int meter;
    public static int sequenceStep;
    /**
     * Set by updateMeter to radiusTable[currentLevel]; the quarter and the remaining three
     * quarters are kept beside it, for 120 that is 30 and 90.
     */
    public static int threshold;
    public static int thresholdQuarter;
    public static int thresholdRest;
    public static int rollCount;
    public static int rollTimer;
    public static int recoveryCount;
    public static final int healthCap;
    public static int escapeTimer;
    /**
     * Secondary state code that cases write directly, often right after an opponent.setState2
     * call, so the direct write has the last word.
     */
    public int state2;
    public int aiLevel;
    /**
     * Three-element saved position; grapple cases store the pre-snap coordinates here so cases 98
     * and 99 can restore them, while cases 87 and 88 store an offset that case 75 adds when the
     * previous action was 88.
     */
    public int[] easedStart;
    public boolean standingUp;
    public boolean crashed;
    public int localTimer;
    public int nearRange;
    /**
     * When true, entering a positive state skips Engine.prepareTurn; case 53 also skips its
     * progress gain when state is 2.
     */
    public boolean blocked;
    public boolean grappleActive;
    public boolean hitLanded = false;
    /**
     * Absolute time in milliseconds from System.currentTimeMillis(); case 0 clears it, and cases
     * 14 and 48 push it forward by a delayTable entry.
     */
    public long holdUntil;
    /**
     * Shared column into delayTable; case 84 sets it through getFrameDelay, and case 14 treats 0
     * as 3.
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
     * When set, the next entry into case 1 or 2 saves positions even if the two karts already
     * overlap; case 1 sets it and the save clears it.
     */
    public static boolean forcePositionSave;
    /**
     * Row into profileStats (column 6 of the opponent's row is damage taken in cases 46 and 47,
     * column 2 of this row is damage dealt in case 115) and index into directionResolve.
     */
    public int profileIndex;
    public int action = 0;
    /**
     * Holds the action that was active before the latest setState2 call; cases 0, 48 and 75 branch
     * on it.
     */
    public int hitTimer = 0;
    public int[] velocity;
    /**
     * Both karts must point at each other; most cases read or drive the opponent with no null
     * check.
     */
    public Kart opponent;
    /**
     * Per-kind event counters, indices 0 to 5, each increased by a specific case.
     */
    public int[] cooldowns;
    /**
     * Case 92 closes the gap only when this is at most 25600.
     */
    public static int pinDistance;
    /**
     * Case 84 remaps selectedMove only when this is 1, 3 or 4.
     */
    public int bandIndex = 1;
    /**
     * 0 or 1 once set (it starts at -1); cases 2 and 56 derive it, and push, pin and facing cases
     * branch on it.
     */
    public int side = -1;
    public boolean flipped;
    public boolean attacking;
    /**
     * Direction code that picks hit animations and the flip bit; the cases here handle 1, 2 and 4
     * to 9, and any other value keeps the current animation.
     */
    public int hitDirection;
    /**
     * Starts at 102400; getHealthLevel splits it at 51200 and 25600, and case 0 switches to the
     * hurt idle below 20480.
     */
    public int health = 102400;
    public int score = 0;
    public long contactTime = -1L;
    /**
     * Step of the combo in case 41; kept only across actions 0, 41, 81 and 109, and zeroed on
     * entry to any other state.
     */
    public int attackStage = 0;
    public boolean downed = false;
    public int speedy;
    /**
     * Chooses draw layer 0 (true) or 2 (false) while downed, and the alternate idle animations in
     * case 0.
     */
    public boolean onLeftSide;
    public boolean ready = false;
    /**
     * Copy of the opponent's state when it is downed, or -1, recorded in case 88 only when
     * Engine.trackKnockdowns is set.
     */
    public static byte lastDownedState;

    /**
     * Enters action newState: remembers the old action in hitTimer, then runs that state's entry
     * work, which may cascade into the opponent's setState2 or into this method again (cases 41,
     * 47, 84 and 86 recurse); there is no exit hook, so each entry must reset whatever it relies
     * on.
     */
    public final void setState2(int newState)
    {
        // Zero, negative codes and 13 never prepare a turn, and a blocked kart skips it too.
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
        hitTimer = this.action;
        this.action = newState;
        switch(newState)
        {
        case 0:
            holdUntil = 0L;
            Engine.maxSpeed = 0;
            Engine.turnRate = 0;
            crashed = false;
            // Health below 20480 picks the hurt idle (1, or 3 on the left side with frame set 68),
            // otherwise 0 or 2; for example health 10000 off the left side plays 1.
            if(health < 20480)
            {
                if(onLeftSide && frameSet == 68)
                    playAnim(3, true);
                else
                    playAnim(1, true);
            } else
            if(onLeftSide && frameSet == 68)
                playAnim(2, true);
            else
                playAnim(0, true);
            // For state 2, idle after anything but actions 87 and 88 sends state2 to 10, unless
            // state2 is already 40, 9 or 31.
            if(state == 2 && hitTimer != 88 && hitTimer != 87 && state2 != 40 && state2 != 9 && state2 != 31)
            {
                state2 = 10;
                return;
            }
            break;

        // Entry into a grapple: both sides stop steering, the attacker snaps the opponent onto
        // itself, takes the pin off itself and puts it on the opponent, then drives the opponent
        // into 56.
        case 1:
        case 2:
            clearSteering();
            opponent.clearSteering();
            contactTime = -1L;
            sequenceStep = 0;
            if(newState == 2)
            {
                // Side 0 when this kart is to the right of the opponent on screen, else side 1,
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
                easedStart[0] = position[0];
                easedStart[1] = position[1];
                easedStart[2] = position[2];
                opponent.easedStart[0] = opponent.position[0];
                opponent.easedStart[1] = opponent.position[1];
                opponent.easedStart[2] = opponent.position[2];
                opponent.setPos(position);
                forcePositionSave = false;
            }
            // Arms the forced save so a second grapple entry while the two already share a spot
            // still records where they stand.
            if(newState == 1)
                forcePositionSave = true;
            pinned = false;
            opponent.pinned = true;
            grappleActive = true;
            // A chosen attackSources row takes precedence; without one only case 2 sets facing
            // from side and plays the generic hold 126.
            if(hitCount != -1)
            {
                playAnim(attackSources[hitCount][2], true);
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
            // plays the partner hold from attackSources column 3.
            opponent.state2 = 20;
            opponent.setState2(56);
            clearSteering();
            opponent.clearSteering();
            addCharge(200);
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
            clearSteering();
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
            // When the opponent is down this kart also goes down and moves from layer 1 to layer 0
            // or 2 by whether the opponent's x is below its y; case 88 reverses this.
            if(opponent.downed)
            {
                downed = true;
                GameObject.removeFromLayer(1, this);
                if(opponent.position[0] < opponent.position[1])
                {
                    onLeftSide = true;
                    GameObject.addToLayer(0, this);
                } else
                {
                    onLeftSide = false;
                    GameObject.addToLayer(2, this);
                }
            }
            // Animation follows where the opponent lies: y larger and x smaller picks 90 (93
            // downed), y smaller and x larger picks 88 (91 downed), any other layout picks 89 (92
            // downed).
            if(opponent.position[1] - position[1] > 0 && opponent.position[0] - position[0] < 0)
            {
                if(downed)
                    playAnim(93, false);
                else
                    playAnim(90, false);
            } else
            if(opponent.position[1] - position[1] < 0 && opponent.position[0] - position[0] > 0)
            {
                if(downed)
                    playAnim(91, false);
                else
                    playAnim(88, false);
            } else
            if(downed)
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
            switch(hitDirection)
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
            clearSteering();
            // A zero stunLevel falls back to column 3 of delayTable before holdUntil is computed.
            if(stunLevel == 0)
                stunLevel = 3;
            holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][stunLevel];
            standingUp = false;
            if(state == 2)
            {
                state2 = 21;
                return;
            }
            if(state == 1 && stunTicks < 0)
            {
                stunTicks = 0;
                return;
            }
            break;

        case 15:
            return;

        case 17:
            return;

        case 18:
            // Pin start: like case 2 it snaps the opponent and moves the pin to it, but it leaves
            // grappleActive false and hands control to Engine.startPin with a zeroed pin count.
            addCharge(500);
            attackStage = 0;
            clearSteering();
            opponent.clearSteering();
            contactTime = -1L;
            opponent.flip &= ~1;
            flip &= ~1;
            if(side == 1)
            {
                opponent.flip |= 1;
                flip |= 1;
            }
            if(opponent.position[0] != position[0] && opponent.position[1] != position[1])
            {
                easedStart[0] = position[0];
                easedStart[1] = position[1];
                easedStart[2] = position[2];
                opponent.easedStart[0] = opponent.position[0];
                opponent.easedStart[1] = opponent.position[1];
                opponent.easedStart[2] = opponent.position[2];
                opponent.setPos(position);
            }
            pinned = false;
            opponent.pinned = true;
            opponent.state2 = 20;
            grappleActive = false;
            playAnim(126, true);
            opponent.playAnim(127, true);
            Engine.startPin();
            Engine.pinCount = 0;
            Engine.pinStarted = true;
            return;

        case 19:
            // Only state 1 plays a reaction animation; the counter increase runs for every state.
            if(state == 1)
            {
                switch(hitDirection)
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
            cooldowns[0]++;
            return;

        case 20:
            clearSteering();
            if(state == 2)
                state2 = 20;
            // Plays the partner frame for the opponent's hit direction, one above the frame case
            // 19 plays for the same code.
            switch(opponent.hitDirection)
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
            // hitDirection before its case 61, which reads that code to pick the knockback
            // animation.
            if(side == 0)
            {
                opponent.velocity[0] = 4710;
                opponent.hitDirection = 7;
            } else
            if(side == 1)
            {
                opponent.velocity[0] = -4710;
                opponent.hitDirection = 6;
            }
            opponent.setState2(61);
            if(opponent.state == 2)
            {
                opponent.state2 = 23;
                opponent.nearRange = 75;
                return;
            }
            break;

        case 29:
            playAnim(66, false);
            addCharge(250);
            return;

        case 31:
            // Same push as case 28 with the sign reversed and the opponent's hitDirection left as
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
                opponent.nearRange = 75;
                return;
            }
            break;

        case 36:
            clearSteering();
            switch(hitDirection)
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
            clearSteering();
            // For state 2, holding the key that matches side makes the opponent guard with 89,
            // unless it is already in 97, 120 or 48.
            if(state == 2 && (side == 1 && Engine.keyHeld(65600) || side == 0 && Engine.keyHeld(32784)) && opponent.action != 97 && opponent.action != 120 && opponent.action != 48)
            {
                Engine.cancelInput();
                opponent.setState2(89);
                opponent.clearSteering();
            }
            // The strike goes ahead only when the opponent is not in 87 or 88 and both karts pass
            // the air-state and hittable checks; otherwise the fallback at the end turns this into
            // 81.
            if(opponent.action != 88 && opponent.action != 87 && hasSameAirState() && canBeHit())
            {
                // The computer opponent may counter the attack
                if(opponent.state == 2 && opponent.state2 != 36 && opponent.action != 41 && opponent.state2 != 12 && opponent.action != 97 && opponent.action != 120
                        && opponent.action != 48 && (Engine.arenaMode == 11 || Engine.arenaMode == 1) && counterChance[Engine.lastSector] > Engine.randomPercent(100))
                {
                    // Counter: the opponent takes a guard, this kart is sent to 81, and the
                    // opponent's state2 becomes 33; since 81 keeps attackStage, the chain position
                    // is not lost.
                    opponent.setState2(89);
                    setState2(81);
                    opponent.state2 = 33;
                    steerFromOpponent(opponent, 931);
                    return;
                }
                // Outside arena modes 11 and 1 the counter chance comes from row sectorIndex + 7;
                // for example an entry of 30 counters only when the roll comes back below 30.
                if(opponent.state == 2 && opponent.state2 != 36 && opponent.action != 41 && opponent.state2 != 12 && opponent.action != 97 && opponent.action != 120
                        && opponent.action != 48 && Engine.arenaMode != 11 && Engine.arenaMode != 1 && counterChance[Engine.sectorIndex + 7] > Engine.randomPercent(100))
                {
                    opponent.setState2(89);
                    setState2(81);
                    opponent.state2 = 33;
                    steerFromOpponent(opponent, 931);
                    return;
                }
                // Frame sets 11, 12 and 13 skip the combo and take the heavier shove below, which
                // pushes 2252 instead of 931 and adds 10240 progress.
                if(frameSet != 11 && frameSet != 13 && frameSet != 12)
                {
                    addCharge(50);
                    addProgress(2048);
                    cooldowns[0]++;
                    // Three-hit chain by attackKind: kind 1 plays 42, 42, 44; kind 2 plays 46, 46,
                    // 48; kind 0 plays 42, 46, then 44 or 48 at even odds.
                    if(attackStage < 1)
                    {
                        if(attackKind == 2)
                            playAnim(46, false);
                        else
                            playAnim(42, false);
                        attackStage++;
                        steerFromOpponent(opponent, 931);
                        return;
                    }
                    if(attackStage == 1)
                    {
                        if(attackKind == 1)
                            playAnim(42, false);
                        else
                            playAnim(46, false);
                        attackStage++;
                        steerFromOpponent(opponent, 931);
                        return;
                    }
                    if(attackStage == 2)
                    {
                        attackStage = 0;
                        // With attackKind -1 the finisher plays no new animation but still ends
                        // the chain, sets state2 26 and counts cooldowns[3].
                        switch(attackKind)
                        {
                        case 0:
                            if(Engine.randomPercent(100) < 50)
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
                        steerFromOpponent(opponent, 931);
                        state2 = 26;
                        cooldowns[3]++;
                        Engine.cancelInput();
                        return;
                    }
                    // Stages 3 to 8 each reset the counter and play one fixed frame; stage 3 also
                    // sends this kart to 95 when its x exceeds its y and the opponent is outside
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
                        opponent.clearSteering();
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
                clearSteering();
                opponent.clearSteering();
                steerFromOpponent(opponent, 2252);
                addCharge(50);
                addProgress(10240);
                return;
            }
            // A strike that fails the hit checks above becomes the 81 entry with a short push.
            setState2(81);
            steerFromOpponent(opponent, 931);
            return;

        case 45:
            playAnim(66, false);
            // Places this kart on the opponent, raised by 112640 on the third axis.
            setPosRaw(opponent.position[0], opponent.position[1], opponent.position[2] + 112640);
            return;

        case 46:
            playAnim(80, false);
            state2 = 20;
            takeDamage(profileStats[opponent.profileIndex][6]);
            Engine.playSfx(9);
            return;

        case 47:
            Engine.playSfx(9);
            if(frameSet == 66)
                playAnim(74, false);
            else
            if(frameSet == 67)
                playAnim(75, false);
            else
                playAnim(75, false);
            // Damage comes from the opponent's profile; the chained entry into 14 then sets the
            // stun hold.
            takeDamage(profileStats[opponent.profileIndex][6]);
            setState2(14);
            return;

        case 48:
            // Second half of the counter handshake: roles swap, with this kart guarding and the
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
            // A guard-broken kart (frame set 80) ignores further blocks.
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
                if(opponent.state == 1)
                    Engine.guardBroken = true;
                opponent.clearSteering();
                Engine.playSfx(5);
                playAnim(80, false);
            }
            if(state == 2)
            {
                nearRange = 999;
                state2 = 20;
            }
            // Coming from 120 with a counter armed releases the hold now and marks the counter for
            // the next entry into 48.
            if(counterReady && hitTimer == 120)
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
                    holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][23] - 1];
                else
                if(opponent.attackKind == 1)
                    holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][25] - 1];
                else
                    holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][18] - 1];
            } else
            if(frameSet == 49)
            {
                counterReady = true;
                if(opponent.attackKind == 0)
                    holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][24] - 1];
                else
                if(opponent.attackKind == 1)
                    holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][26] - 1];
                else
                    holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][19] - 1];
            } else
            {
                holdUntil = System.currentTimeMillis() + delayTable[healthTierOf(health)][reactionTable[1][16] - 1];
            }
            // A broken guard schedules both karts with the longer 1126 value; every other path
            // schedules only this kart with 716.
            if(frameSet == 80)
            {
                scheduleAction(225, 1126);
                opponent.scheduleAction(45, 1126);
                return;
            }
            if(frameSet == 45)
            {
                scheduleAction(225, 716);
                return;
            }
            scheduleAction(225, 716);
            return;

        case 53:
            addCharge(25);
            clearSteering();
            // For state 2 a blocked kart gets the animation but no progress gain.
            if(state == 2 && blocked)
            {
                startAnim(201, 1);
                return;
            }
            addProgress(5120);
            startAnim(201, 1);
            return;

        case 54:
            // Finishing hold: this kart snaps onto the opponent and copies its facing, and the
            // opponent is sent to 55 unless it is already in 82, where it only gets its frame.
            Engine.resetPlayers();
            addCharge(100);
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
            clearSteering();
            opponent.clearSteering();
            cooldowns[5]++;
            Engine.lastShotTime = System.currentTimeMillis();
            Engine.startSlowMotion();
            Engine.useFlash = true;
            return;

        case 55:
            attacking = false;
            // State 1 hands the turn to Engine; other states park state2 at 20.
            if(state == 1)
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
            clearSteering();
            // Always takes the side opposite the opponent's, so case 1 or 2 and this case leave
            // the pair facing each other.
            if(opponent.side == 1)
                side = 0;
            else
                side = 1;
            counterReady = false;
            if(hitCount != -1)
            {
                playAnim(attackSources[hitCount][3], true);
                return;
            }
            break;

        case 59:
            flipped = true;
            return;

        case 60:
            return;

        case 61:
            switch(hitDirection)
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
            speedy = 200;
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
            // After case 88, easedStart holds an offset rather than a position and is added here;
            // the height is set to -20480 when downed, else 0.
            if(hitTimer == 88)
            {
                clearSteering();
                Engine.maxSpeed = 0;
                Engine.turnRate = 0;
                position[0] += easedStart[0];
                position[1] += easedStart[1];
                position[2] = downed ? -20480 : 0;
            }
            GameObject.clearEcho();
            playAnim(201, false);
            if(!downed)
                Engine.focus = this;
            Engine.shakeFrames = 0;
            // Charge is 1000 divided by 102400/(health + 1): any health from 51200 up to 102399
            // gives 1000, 30000 gives 102400/30001 = 3 and so 333, and full health 102400 gives a
            // quotient of 0, which the test skips to avoid dividing by zero.
            if(102400 / (health + 1) > 0)
            {
                addCharge(1000 / (102400 / (health + 1)));
                return;
            }
            break;

        case 76:
            if(!opponent.downed)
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
                addCharge(1000 / (102400 / (health + 1)));
                return;
            }
            break;

        case 79:
            attackStage = 0;
            if(state == 2)
            {
                clearSteering();
                opponent.clearSteering();
                contactTime = -1L;
                opponent.flip &= ~1;
                flip &= ~1;
                if(side == 1)
                {
                    opponent.flip |= 1;
                    flip |= 1;
                }
                if(opponent.position[0] != position[0] && opponent.position[1] != position[1])
                {
                    easedStart[0] = position[0];
                    easedStart[1] = position[1];
                    easedStart[2] = position[2];
                    opponent.easedStart[0] = opponent.position[0];
                    opponent.easedStart[1] = opponent.position[1];
                    opponent.easedStart[2] = opponent.position[2];
                    opponent.setPos(position);
                }
                pinned = false;
                opponent.pinned = true;
                grappleActive = true;
                // An opponent in 92 clears the grapple row; otherwise an empty row is filled
                // through chooseWanderMode, and hitCount is read again after the call.
                if(opponent.action == 92)
                    hitCount = -1;
                else
                if(hitCount == -1)
                    chooseWanderMode();
                if(hitCount != -1)
                {
                    // The opening frames play only if the row's hold frame (column 2) or column 4
                    // is not already running, so entering 79 again does not restart them.
                    if(frameSet != attackSources[hitCount][2] && frameSet != attackSources[hitCount][4])
                    {
                        playAnim(attackSources[hitCount][0], false);
                        opponent.playAnim(attackSources[hitCount][1], false);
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
                opponent.nearRange = 30;
            }
            // action is reset directly, not through setState2, so hitTimer keeps its earlier value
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
                clearSteering();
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
            clearSteering();
            playAnim(56, false);
            return;

        case 84:
            Engine.maxSpeed = 0;
            // Skipped while Engine.comboLocked is set, which case 86 sets before calling here, so
            // a move chosen there keeps its index.
            if(!Engine.comboLocked && (bandIndex == 1 || bandIndex == 3 || bandIndex == 4) && isInSafeZone())
            {
                // Any earlier choice folds to 0, 1 or 2, and only 2 versus not-2 matters below;
                // for example 5 becomes 2.
                selectedMove %= 3;
                if(screenPos[1] > 0)
                {
                    // Picks one of 12 or 18 to 22 from screen half (y above 0), whether the kart
                    // faces its own x side, and getQuadrant; for example y > 0, facing, choice 2
                    // and quadrant 1 give 18.
                    if(screenPos[0] > 0 && (flip & 1) != 0 || screenPos[0] < 0 && (flip & 1) == 0)
                    {
                        if(selectedMove == 2)
                        {
                            if(getQuadrant() == 1)
                                selectedMove = 18;
                            else
                                selectedMove = 22;
                        } else
                        {
                            selectedMove = 12;
                        }
                    }
                    else if(selectedMove != 2)
                    {
                        if(getQuadrant() == 1)
                            selectedMove = 12;
                        else
                            selectedMove = 21;
                    } else
                    {
                        selectedMove = 18;
                    }
                } else
                if(screenPos[0] > 0 && (flip & 1) != 0 || screenPos[0] < 0 && (flip & 1) == 0)
                {
                    if(selectedMove == 2)
                    {
                        if(getQuadrant() == 0)
                            selectedMove = 20;
                        else
                            selectedMove = 22;
                    } else
                    {
                        selectedMove = 19;
                    }
                }
                else if(selectedMove != 2)
                {
                    if(getQuadrant() == 0)
                        selectedMove = 19;
                    else
                        selectedMove = 21;
                } else
                {
                    selectedMove = 20;
                }
                opponent.clearSteering();
                opponent.setPos(position);
            }
            // Unary minus binds before >>, so the shift rounds the negated value down: an entry of
            // 3000 gives 2 when flipped but -3 otherwise.
            if((flip & 1) != 0)
                Engine.maxSpeed = Engine.frameTable[Engine.frameIndex[selectedMove] + 4] >> 10;
            else
                Engine.maxSpeed = -Engine.frameTable[Engine.frameIndex[selectedMove] + 4] >> 10;
            // Bit 0x8000 of the flag word turns the move into the 100/101 pair with a fixed speed
            // of -50 for side 0 and 50 otherwise, and skips the rest of the move set-up.
            if((Engine.frameTable[Engine.frameIndex[selectedMove] + 6] & 0x8000) != 0)
            {
                setState2(100);
                opponent.setState2(101);
                if(side == 0)
                {
                    Engine.maxSpeed = -50;
                    return;
                }
                Engine.maxSpeed = 50;
                return;
            }
            // Frame table layout per move: +0 is this kart's animation, +1 the opponent's, +4 the
            // speed, +6 the flags and +7 the progress.
            playAnim(Engine.frameTable[Engine.frameIndex[selectedMove] + 0], false);
            if(selectedMove != 12 && selectedMove != 18 && selectedMove != 19 && selectedMove != 20 && selectedMove != 21 && selectedMove != 22)
                GameObject.spawnEcho(this);
            else
                GameObject.clearEcho();
            cooldowns[1]++;
            opponent.playAnim(Engine.frameTable[Engine.frameIndex[selectedMove] + 1], false);
            // stunLevel comes from this move's animation and later sets how long case 14 holds the
            // stun.
            stunLevel = getFrameDelay(Engine.frameTable[Engine.frameIndex[selectedMove] + 0]);
            frameCountWindow = Engine.frameTable[Engine.frameIndex[selectedMove] + 6];
            // Before the facing and flag work below, the opponent enters 85, which records its
            // lastPosition.
            opponent.setState2(85);
            addProgress(Engine.frameTable[Engine.frameIndex[selectedMove] + 7]);
            // Ordinary moves turn both karts together when bit 0x100 is set, while 12 and 18 to 22
            // turn only this kart and then copy its flip bit to the opponent.
            if(selectedMove != 12 && selectedMove != 18 && selectedMove != 19 && selectedMove != 20 && selectedMove != 21 && selectedMove != 22)
            {
                if((frameCountWindow & 0x100) != 0)
                {
                    flip ^= 1;
                    opponent.flip ^= 1;
                }
            } else
            {
                if((frameCountWindow & 0x100) != 0)
                    flip ^= 1;
                if((flip & 1) == 0)
                    opponent.flip &= ~1;
                else
                    opponent.flip |= 1;
            }
            if((frameCountWindow & 8) != 0 && state == 1)
            {
                Engine.lastEvent = System.currentTimeMillis();
                Engine.eventFlag = true;
            }
            // selectedMove is always an index here, so the move is stored in lastActionG and the
            // slot is emptied for the next choice.
            if(selectedMove != -1)
            {
                lastActionG = selectedMove;
                selectedMove = -1;
                return;
            }
            break;

        case 85:
            lastPosition[0] = position[0];
            lastPosition[1] = position[1];
            return;

        case 86:
            Engine.comboLocked = true;
            // Locks the combo so the nested case 84 keeps 14 plus the profile's offset rather than
            // remapping it.
            selectedMove = 14 + directionResolve[profileIndex];
            setState2(84);
            opponent.setState2(85);
            ready = false;
            opponent.ready = false;
            Engine.playSfx(7);
            return;

        case 87:
            clearSteering();
            // Splits on the line x = y and then on y = -x, setting an offset and, for state 1
            // only, Engine speed and turn rate of 30 or -30.
            if(position[0] < position[1])
            {
                playAnim(68, false);
                if(position[1] > -position[0])
                {
                    easedStart[0] = -10240;
                    easedStart[1] = 10240;
                    if(state == 1)
                    {
                        Engine.maxSpeed = 30;
                        Engine.turnRate = 30;
                    }
                } else
                {
                    easedStart[0] = -10240;
                    easedStart[1] = 10240;
                    if(state == 1)
                    {
                        Engine.maxSpeed = -30;
                        Engine.turnRate = -30;
                    }
                }
            } else
            {
                if(position[1] > -position[0])
                {
                    easedStart[0] = 10240;
                    easedStart[1] = 10240;
                    if(state == 1)
                    {
                        Engine.maxSpeed = 30;
                        Engine.turnRate = 30;
                    }
                } else
                {
                    easedStart[0] = -10240;
                    easedStart[1] = -10240;
                    if(state == 1)
                    {
                        Engine.maxSpeed = -30;
                        Engine.turnRate = 30;
                    }
                }
                playAnim(69, false);
            }
            // A state 2 opponent that is not knocked down and not already in 87 or 88 starts its
            // recovery.
            if(opponent.state == 2 && !opponent.isKnockedDown() && opponent.action != 87 && opponent.action != 88)
            {
                opponent.beginRecovery();
                return;
            }
            break;

        case 88:
            if(Engine.trackKnockdowns)
            {
                if(opponent.downed)
                    lastDownedState = opponent.state;
                else
                    lastDownedState = -1;
            }
            clearSteering();
            // Stores offsets of 26624 on each axis, signed by where the kart stands; case 75 adds
            // them to the position when it follows this case.
            if(position[0] < position[1])
            {
                playAnim(70, false);
                if(position[1] > -position[0])
                {
                    easedStart[0] = 26624;
                    easedStart[1] = -26624;
                } else
                {
                    easedStart[0] = 26624;
                    easedStart[1] = -26624;
                }
            } else
            {
                playAnim(71, false);
                if(position[1] > -position[0])
                {
                    easedStart[0] = -26624;
                    easedStart[1] = -26624;
                } else
                {
                    easedStart[0] = 26624;
                    easedStart[1] = 26624;
                }
            }
            // Moves the kart from its downed layer (0 or 2 by onLeftSide) back to layer 1, undoing
            // case 10.
            if(onLeftSide)
            {
                GameObject.removeFromLayer(0, this);
                GameObject.addToLayer(1, this);
            } else
            {
                GameObject.removeFromLayer(2, this);
                GameObject.addToLayer(1, this);
            }
            if(opponent.state == 2 && !opponent.isKnockedDown() && opponent.action != 87 && opponent.action != 88)
                opponent.beginRecovery();
            // The ring-out callback fires when the opponent is neither downed nor in 87, or when
            // it is in 88 itself.
            if(!opponent.downed && opponent.action != 87 || opponent.action == 88)
            {
                Engine.onRingOut();
                return;
            }
            break;

        case 89:
            clearSteering();
            // Guard-broken frame set 80 keeps its frames; otherwise the guard loop 59 starts
            // unless it is already playing.
            if(frameSet == 80)
                return;
            if(frameSet != 59)
                playAnim(59, true);
            if(state == 2)
            {
                localTimer = 0;
                state2 = 33;
                return;
            }
            break;

        case 90:
            clearSteering();
            // Offsetting by one unit keeps the two positions unequal, so the overlap test in cases
            // 98 and 99 will not restore easedStart afterwards.
            position[0] = opponent.position[0] + 1;
            position[1] = opponent.position[1] - 1;
            opponent.setState2(91);
            playAnim(60, false);
            addCharge(50);
            cooldowns[0]++;
            return;

        case 91:
            // Plays 61 when this kart is in frame set 66 or 74, else 63, and marks the hit as
            // landed.
            if(frameSet != 66 && frameSet != 74)
                playAnim(63, false);
            else
                playAnim(61, false);
            if(state == 2)
                state2 = 20;
            hitLanded = true;
            crashed = true;
            return;

        case 92:
            hitCount = -1;
            clearSteering();
            opponent.clearSteering();
            // Only within a pin distance of 25600 and when isInRange agrees; for example screen y
            // values of 100 and 140 give gap (140 - 100) * 3 / 4 = 30, applied with opposite signs
            // along x and y to each kart.
            if(pinDistance <= 25600 && isInRange())
            {
                if(screenPos[1] != opponent.screenPos[1])
                {
                    // Move both toward each other by three quarters of the gap
                    int gap = (opponent.screenPos[1] - screenPos[1]) * 3 / 4;
                    position[0] += Engine.scaleOffset(gap, (long)(gap * 1024));
                    position[1] -= Engine.scaleOffset(gap, (long)(gap * 1024));
                    opponent.position[0] -= Engine.scaleOffset(gap, (long)(gap * 1024));
                    opponent.position[1] += Engine.scaleOffset(gap, (long)(gap * 1024));
                }
                playAnim(56, false);
                return;
            }
            break;

        case 93:
            Engine.slowMotion = true;
            lastActionG = 13;
            // Frame table slots 42 to 44 hold a fixed animation pair and a damage value used by
            // cases 93 and 94.
            playAnim(Engine.frameTable[42], false);
            return;

        case 94:
            playAnim(Engine.frameTable[43], false);
            takeDamage(Engine.frameTable[44]);
            return;

        case 97:
            playAnim(38, true);
            lastTickTime = System.currentTimeMillis();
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
            // Release: if the grapple left both karts on one spot, this kart goes back to the
            // position saved when the grapple began.
            if(position[0] == opponent.position[0] && position[1] == opponent.position[1])
            {
                position[0] = easedStart[0];
                position[1] = easedStart[1];
                position[2] = easedStart[2];
                return;
            }
            break;

        case 99:
            ready = false;
            playAnim(57, false);
            if(position[0] == opponent.position[0] && position[1] == opponent.position[1])
            {
                position[0] = easedStart[0];
                position[1] = easedStart[1];
                position[2] = easedStart[2];
            }
            addProgress(2048);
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
            hitLanded = true;
            crashed = true;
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
                opponent.hitDirection = 8;
                return;
            }
            if(side == 0)
            {
                opponent.hitDirection = 2;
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
            cooldowns[4]++;
            // Throw: the direction code picks a matched animation pair and flips both karts alike,
            // and codes 7 to 9 reverse the speed to -100.
            switch(hitDirection)
            {
            case 2:
                playAnim(14, false);
                flip &= ~1;
                opponent.playAnim(15, false);
                opponent.flip &= ~1;
                Engine.maxSpeed = 100;
                break;

            case 5:
                playAnim(17, false);
                flip &= ~1;
                opponent.playAnim(18, false);
                opponent.flip &= ~1;
                Engine.maxSpeed = 100;
                break;

            case 6:
                playAnim(20, false);
                flip &= ~1;
                opponent.playAnim(21, false);
                opponent.flip &= ~1;
                Engine.maxSpeed = 100;
                break;

            case 7:
                playAnim(17, false);
                flip |= 1;
                opponent.playAnim(18, false);
                opponent.flip |= 1;
                Engine.maxSpeed = -100;
                break;

            case 8:
                playAnim(14, false);
                flip |= 1;
                opponent.playAnim(15, false);
                opponent.flip |= 1;
                Engine.maxSpeed = -100;
                break;

            case 9:
                playAnim(20, false);
                flip |= 1;
                opponent.playAnim(21, false);
                opponent.flip |= 1;
                Engine.maxSpeed = -100;
                break;

            default:
                break;
            }
            // Order matters: the opponent's entry into 116 does nothing, so the direct state2,
            // position and damage writes that follow set its state.
            opponent.setState2(116);
            opponent.state2 = 20;
            opponent.setPos(position);
            opponent.takeDamage(profileStats[profileIndex][2]);
            addProgress(10240);
            return;

        case 116:
            return;

        case 117:
            if(countdown == -1)
            {
                int roll = Engine.randomPercent(100);
                if(Engine.arenaMode != 11 && Engine.arenaMode != 1)
                {
                    // Cumulative roll: with row {60, 20, 20}, a roll of 50 gives 0, 70 gives 1 (60
                    // + 20 > 70) and 85 gives 2.
                    if(timingTable[Engine.sectorIndex + 7][0] > roll)
                        countdown = 0;
                    else
                    if(timingTable[Engine.sectorIndex + 7][1] + timingTable[Engine.sectorIndex + 7][0] > roll)
                        countdown = 1;
                    else
                        countdown = 2;
                } else
                if(timingTable[Engine.lastSector][0] > roll)
                    countdown = 0;
                else
                if(timingTable[Engine.lastSector][1] + timingTable[Engine.lastSector][0] > roll)
                    countdown = 1;
                else
                    countdown = 2;
            }
            chooseWanderMode();
            switch(hitCount)
            {
            case 0:
                sequenceAnim = 138;
                partnerSequenceAnim = 139;
                break;

            case 1:
                sequenceAnim = 150;
                partnerSequenceAnim = 151;
                break;

            case 2:
                sequenceAnim = 159;
                partnerSequenceAnim = 160;
                break;

            default:
                break;
            }
            if(opponent.position[0] != position[0] && opponent.position[1] != position[1])
            {
                easedStart[0] = position[0];
                easedStart[1] = position[1];
                easedStart[2] = position[2];
                opponent.easedStart[0] = opponent.position[0];
                opponent.easedStart[1] = opponent.position[1];
                opponent.easedStart[2] = opponent.position[2];
                opponent.setPos(position);
            }
            // Reads attackSources[hitCount] right after chooseWanderMode and the switch, with no
            // -1 guard here.
            playAnim(attackSources[hitCount][0], false);
            GameObject.spawnEcho(this);
            pinned = false;
            opponent.pinned = true;
            return;

        case 118:
            if(state == 1)
                clearSteering();
            playAnim(attackSources[hitCount][1], false);
            return;

        case 119:
            // Both karts re-enter 79 to play the grapple, and countdown is reset so the next 117
            // rolls again.
            opponent.state2 = 25;
            setState2(79);
            opponent.setState2(79);
            countdown = -1;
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
            Engine.cancelInput();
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
        if(Engine.keyPressed(262176))
            meter += meterRates[Engine.currentLevel][1] * 3;
        else
            meter -= meterRates[Engine.previousLevel][1];
        // Recomputed on every call, so a level change takes effect at once; with 120 the quarter
        // is 120 >> 2 = 30 and the rest is 90.
        threshold = radiusTable[Engine.currentLevel];
        thresholdQuarter = threshold >> 2;
        thresholdRest = threshold - (threshold >> 2);
        // Only strictly above the threshold counts, so exactly 120 does not trigger; any excess is
        // dropped when the meter goes back to 0.
        if(meter > threshold)
        {
            meter = 0;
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
}
