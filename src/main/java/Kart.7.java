/**
 * Kart AI and combat state for one kart facing an opponent. chooseTactic picks a tactic code from
 * round time, airborne status, health gaps and random rolls, and updateState turns the code held
 * in lastPathId into a state2 value, an aiChoice and a cooldown. decideAfterContact,
 * chooseSafeMove and pickAttackKind are smaller deciders that write the same three fields.
 * Movement helpers either step position directly or set velocity, and takeDamage scales hits by
 * both karts' attrs before calling addProgress, which fills the fatigue gauge and raises Engine
 * event flags. Several fields are static, so distanceToOpponent, musicOn and lastSteer are shared
 * by every Kart.
 */
final class Kart extends GameObject {

    public static final int[] DIRECTION_ORDER = {1, 0, 2, 0, 3, 2, 1, 3};

    /**
     * Ten rows of three weights. Each row sums to 100: 80+20+0, 60+20+20 or 20+40+40.
     */
    public static final int[][] weightTable = new int[][]{
            {80,  20,  0, }, {80,  20,  0, }, {80,  20,  0, }, {60,  20,  20}, {20,  40,  40}, {20,  40,  40},
            {20,  40,  40}, {80,  20,  0, }, {60,  20,  20}, {20,  40,  40},};

    public static final int[] difficultyThresholds = new int[]{50, 55, 60, 65, 70, 75, 80, 50, 65, 80,};

    /**
     * Ten-entry tables like this one are indexed two ways. In game modes 11 and 1 the index is
     * Engine.stageIndex; otherwise it is difficultyLevel + 7, so only entries 7 to 9 serve the
     * difficulty levels 0 to 2.
     */
    public static final int[] accelSteps = new int[]{20, 20, 40, 40, 60, 60, 60, 20, 40, 60,};

    public static final int[] cooldownTable;

    public static final int[][] angleTable;

    public boolean active;

    public static long lastTickTime;

    public long comboTimeMillis = 0L;

    public static int hitCount;

    public static int holdSlot;

    public static int bestSlot;

    public static int countdown;

    public static int cycleCounter;

    public static int[][] costTable;

    public static int comboCount;

    public static final int maxSpeed;

    public static int brakeAmount;

    /**
     * Written by every decider in this class and read by inMovingState; later writes within one
     * call overwrite earlier ones.
     */
    public int state2; // 当前状态

    public int aiChoice;

    public int[][] history;

    public int difficulty;

    public int[] targetPos;

    public int[] lastTargetPos;  // 上一个目标点

    public boolean idle;  // 是否空闲状态

    public boolean crashed;

    /**
     * Tactic code that updateState switches on. Cases 0 to 5 are handled, and any other value,
     * including the -1 set by resetState2, leaves state2 untouched by the switch.
     */
    public int lastPathId;

    public int moveTimer;

    public int fallSpeed;

    public int cooldown;

    public int phase;

    public int profileIndex;

    public int aggressionBonus;

    public static boolean musicOn;

    /**
     * Returns the AI fields to their idle start: no last path, no choice, empty ten-entry history
     * and idle true.
     */
    public final void resetState2() {
        crashed = false;
        lastTargetPos = new int[3];
        lastPathId = -1;
        idle = true;
        state2 = 0;
        aiChoice = -1;
        fallSpeed = 0;
        moveTimer = 0;
        phase = 0;
        history = new int[10][3];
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

        // Airborne cases come before any health check. If this kart is airborne the result is 4,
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
            // accelSteps[7] = 20, then 30 after one pick. It also requires a health lead no
            // greater than 51200.
            if ((accelSteps[Engine.difficultyLevel + 7] + aggressionBonus) <= Engine.random(100) && (health - opponent.health) <= 51200) {
                aggressionBonus += 10;
                return 2;
            }
            aggressionBonus = 0;
            // musicOn blocks code 5 while set. updateState case 5 sets it, and it is cleared only
            // when this method falls through to 0.
            if (Engine.random(100) <= 20 && !musicOn && !airborne) {
                return 5;
            }
            musicOn = false;
            return 0;
        }
        if (lastHealth - health > 15360) {
            return 2;
        }
        // Modes 11 and 1 index by stage and keep no aggressionBonus, so the chance does not decay
        // between picks.
        if (accelSteps[Engine.stageIndex] <= Engine.random(100) && (health - opponent.health) <= 51200) {
            return 2;
        }
        if (Engine.random(100) <= 20 && !musicOn && !airborne) {
            return 5;
        }
        musicOn = false;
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
     * clearSteering runs first, so only one axis carries baseSpeed afterwards. Flip bit 0 and the
     * sign of the grid-row difference choose the axis and direction. Example: flip even and
     * opponent row at or below ours (dy >= 0) gives velocity[1] = baseSpeed and direction 5.
     */
    public final void steerTowardOpponent() {
        clearSteering();
        int dy = opponent.gridPos[1] - gridPos[1];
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
        int unusedFlag = 0;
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

        // Both airborne with x + y of opposite signs (one kart on each side of the line y = -x)
        // forces state 31. The switch below can still overwrite this.
        if (airborne && opponent.airborne && ((((-position[0]) > position[1] && ((-opponent.position[0]) < opponent.position[1]))
                || ((-position[0]) < position[1] && ((-opponent.position[0]) > opponent.position[1]))))) {
            state2 = 31;
            counterStep = 0;
            cooldown = 200;
        }

        switch (lastPathId) {
            case 0: {
                if (opponent.isGuarding()) {
                    // Only one of the two nested tests can fail in a given mode: the outer one
                    // rolls against the stage entry in modes 11 and 1, and the inner one rolls
                    // against the difficulty entry otherwise. A failed roll gives state 13 with
                    // cooldown 999.
                    if (!(Engine.gameMode == 11 || Engine.gameMode == 1) || cooldownTable[Engine.stageIndex] <= Engine.random(100)) {
                        if ((Engine.gameMode == 11 || Engine.gameMode == 1) || cooldownTable[Engine.difficultyLevel + 7] <= Engine.random(100)) {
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
                            // attacking must be set after steerTowardOpponent, because its
                            // clearSteering call resets attacking.
                            steerTowardOpponent();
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
                    if (!(Engine.gameMode == 11 || Engine.gameMode == 1) || cooldownTable[Engine.stageIndex] <= Engine.random(100)) {
                        if ((Engine.gameMode == 11 || Engine.gameMode == 1) || cooldownTable[Engine.difficultyLevel + 7] <= Engine.random(100)) {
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
                    if (!(Engine.gameMode == 11 || Engine.gameMode == 1) || cooldownTable[Engine.stageIndex] <= Engine.random(100)) {
                        if ((Engine.gameMode == 11 || Engine.gameMode == 1) || cooldownTable[Engine.difficultyLevel + 7] <= Engine.random(100)) {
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
                steerTowardOpponent();
                attacking = true;
                setState2(13);
                cooldown = 999;
                // Setting musicOn keeps chooseTactic from returning 5 again until it next falls
                // through to 0.
                musicOn = true;
                break;
            }

            default:
                break;
        }
        // This runs last, so with the timer at 3 or less it overrides any state chosen above for
        // an airborne kart outside the diagonal band.
        if (Engine.timerEnabled && airborne && Engine.remainingTime() <= 3 && !isInDiagonalBand()) {
            state2 = 31;
            counterStep = 0;
            cooldown = 999;
        }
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
        // attrs use fixed point with 1024 as one unit; takeDamage and maxSpeed2 read them with
        // 10-bit shifts.
        attrs = new int[]{
                Engine.statLevels[0] * 1024,
                Engine.statLevels[1] * 1024,
                Engine.statLevels[2] * 1024,
                Engine.statLevels[3] * 1024,};
        targetPos = new int[3];
        cooldowns = new int[6];
        for (int i = 0; i < 6; i++) {
            cooldowns[i] = 0;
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
        maxSpeed2 = baseSpeed + (int) ((1024 + attrs[2]) * 512L >> 10);
    }

    /**
     * Clears the steering velocity.
     */
    public final void clearSteering() {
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
        if (state == 1) {
            Engine.eventFlags |= 1;
        } else if (state == 2) {
            Engine.eventFlags |= 2;
        }
        // The opponent's attrs[0] adds about 10% of it per unit, and our attrs[1] then removes
        // about 5% per unit. Example: raw 10240 with opponent attrs[0] 2048 gives 10240 + 2040 =
        // 12280; attrs[1] 1024 then gives 12280 - 611 = 11669.
        int scaled = rawDamage + (int) (((long) rawDamage * (int) (opponent.attrs[0] * 102L >> 10)) >> 10);

        int reduced = scaled - (int) (((long) scaled * (int) (attrs[1] * 51L >> 10)) >> 10);
        // Reset even when the hit is absorbed, so addProgress can raise the notice again.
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
        addProgress(1536);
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
        for (int index = 0; angleTable[0][index] != -1; index++) {
            if (angleTable[0][index] == value) {
                return angleTable[1][index] - 1;
            }
        }
        return 3;
    }

    public final void addProgress(int amount) {
        if (state == 1) {
            Engine.eventFlags |= 4;
        } else if (state == 2) {
            Engine.eventFlags |= 8;
        }
        int limit = 51200;
        if (state == 2) {
            limit = Engine.rivalGaugeMax;
        }
        // Event 6 fires only on the call that crosses the limit from below, not on later calls
        // that stay above it.
        if (fatigue < limit && (fatigue + amount) >= limit) {
            Engine.triggerEvent(6);
        }
        fatigue += amount;
        // The clamp tests Engine.player's and Engine.rival's fatigue, not this kart's. It then
        // caps this kart's fatigue at 51200 or at rivalGaugeMax.
        if (Engine.player.fatigue > 51200) {
            fatigue = fatigue > 51200 ? 51200 : fatigue;
            if (Engine.gaugeNotified == 0 && state == 1) {
                Engine.gaugeNotified = 1;
                System.currentTimeMillis();
                return;
            }
            return;
        } else if (Engine.rival.fatigue > Engine.rivalGaugeMax) {
            fatigue = fatigue > Engine.rivalGaugeMax ? Engine.rivalGaugeMax : fatigue;
            if (Engine.gaugeNotified == 0 && state == 1) {
                Engine.gaugeNotified = 1;
                System.currentTimeMillis();
            }
        }
    }

    /**
     * Adds to velocity, through applyVector, the position difference between the two karts,
     * normalized and scaled to dist.
     */
    public final void steerFromOpponent(Kart other, int dist) {
        int[] vec = new int[3];
        Engine.subtract(other.position, position, vec);
        Engine.normalize(vec);
        Engine.scale(dist, vec);
        Engine.applyVector(velocity, vec);
    }

    // Returns true once within dist of the other kart; otherwise moves (or sets velocity) toward the opponent.
    public final boolean approachOpponent(Kart other, int dist, boolean instant) {
        int[] vec = new int[3];
        Engine.subtract(other.position, position, vec);
        // The distance test uses other, but the step below heads toward this kart's opponent
        // field. Within dist nothing moves and true is returned.
        if (Engine.magnitude(vec) > dist) {
            Engine.subtract(opponent.position, position, vec);
            Engine.normalize(vec);

            if (!instant) {
                // The direct step is 6144 divided by tickDivisor per call, and z is pinned to
                // -20480 when airborne or 0 on the ground.
                Engine.scale(6144 / Engine.tickDivisor, vec);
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
        if (Engine.magnitude(vec) > dist) {
            Engine.subtract(target, position, vec);
            Engine.normalize(vec);

            if (!instant) {
                Engine.scale(6144 / Engine.tickDivisor, vec);
                Engine.add(position, vec, position);
                position[2] = airborne ? -20480 : 0;
                chooseAction(vec);
                // lastSteer is static, so every kart overwrites the same copy of its latest step
                // vector.
                lastSteer = Engine.copyOf(vec);
            } else {

                Engine.scale(Engine.multiply(Engine.toFixed(1, 1536L), baseSpeed), vec);
                velocity[0] = vec[0];
                velocity[1] = vec[1];
                position[2] = airborne ? -20480 : 0;
            }
            return false;
        }
        return true;
    }

    public int action = 0; // 当前的动作值

    public int counterStep = 0;

    public int[] velocity;

    public Kart opponent;

    public int[] cooldowns; // 于冷却相关的数组

    /**
     * Static, so one value is shared by every Kart; updateState compares it with 59392 and 119808.
     */
    public static int distanceToOpponent; // 自己与敌人的距离

    public boolean flipped;
    public boolean attacking;
    public boolean bumped;

    public int direction;

    public int radius;

    /**
     * Health starts at 102400 and takeDamage clamps it at 0; chooseSafeMove treats anything under
     * 1 as defeated.
     */
    public int health = 102400;

    public int lastHealth = 102400;

    /**
     * Filled by addProgress and capped at 51200 or Engine.rivalGaugeMax.
     */
    public int fatigue = 0;
    public int attackStage = 0;

    public boolean airborne = false;

    public int[] attrs;

    public int baseSpeed;

    public int maxSpeed2;

    public boolean bottomSide;

    public static int[] lastSteer;
}
