import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game's canvas and its shared state: the fixed-point helpers, the key bits, the sounds, the
 * camera, the match data and the systems the fighters read (button prompt, struggle meter,
 * ring-out count, match end). Everything Kart and GameObject use is static; the instance only
 * receives the Canvas callbacks and runs the game loop.
 *
 * Fixed point: 1024 is one unit. World x and y lie in the ground plane and z is the height; the
 * screen is isometric, with the ring centre at screen (0, 0) and the camera subtracted only when
 * drawing into the 176x208 view.
 */
public class Engine extends Canvas implements Runnable {

    /* === Math and vectors === */

    /** round(1024 * cos(d)) for d = 0..90 degrees. */
    private static final int[] COS = {
        1024, 1024, 1023, 1023, 1022, 1020, 1018, 1016, 1014, 1011, 1008, 1005, 1002, 998, 994,
        989, 984, 979, 974, 968, 962, 956, 949, 943, 935, 928, 920, 912, 904, 896, 887, 878, 868,
        859, 849, 839, 828, 818, 807, 796, 784, 773, 761, 749, 737, 724, 711, 698, 685, 672, 658,
        644, 630, 616, 602, 587, 573, 558, 543, 527, 512, 496, 481, 465, 449, 433, 416, 400, 384,
        367, 350, 333, 316, 299, 282, 265, 248, 230, 213, 195, 178, 160, 143, 125, 107, 89, 71,
        54, 36, 18, 0
    };

    private static final Random rnd = new Random();

    /** Cosine of an angle in degrees (any int, negatives included), 1024 = 1.0. */
    public static int cos(int deg) {
        int d = ((deg % 360) + 360) % 360;
        if (d <= 90) {
            return COS[d];
        }
        if (d <= 180) {
            return -COS[180 - d];
        }
        if (d <= 270) {
            return -COS[d - 180];
        }
        return COS[360 - d];
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int sign(int v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int clampMagnitude(int v, int max) {
        return v > max ? max : (v < -max ? -max : v);
    }

    public static int fixedMul(int a, int b) {
        return (int) (((long) a * b) >> 10);
    }

    public static int divFixed(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    /** Every caller passes the value itself as the second argument, e.g. (1, 1536L) is 1.5. */
    public static int toFixed(int whole, long fixed) {
        return (int) fixed;
    }

    /** v = v * factor in place, 1024 = x1. */
    public static void scale(int factor, int[] v) {
        for (int i = 0; i < 3; i++) {
            v[i] = (int) (((long) v[i] * factor) >> 10);
        }
    }

    /** Scales v in place to length 1024; a zero vector stays zero. */
    public static void normalize(int[] v) {
        int len = length(v);
        if (len == 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            v[i] = (int) (((long) v[i] << 10) / len);
        }
    }

    public static int[] unitVector(int[] v) {
        int[] u = copyOf(v);
        normalize(u);
        return u;
    }

    public static int length(int[] v) {
        return sqrt((long) v[0] * v[0] + (long) v[1] * v[1] + (long) v[2] * v[2]);
    }

    public static int distance(int[] a, int[] b) {
        long dx = b[0] - a[0];
        long dy = b[1] - a[1];
        long dz = b[2] - a[2];
        return sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static int sqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long x = n;
        long y = (x + 1) >> 1;
        while (y < x) {
            x = y;
            y = (x + n / x) >> 1;
        }
        return (int) x;
    }

    public static void add(int[] a, int[] b, int[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] + b[i];
        }
    }

    public static void subtract(int[] a, int[] b, int[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = a[i] - b[i];
        }
    }

    /** A new array b - a, pointing from a to b. */
    public static int[] difference(int[] a, int[] b) {
        return new int[] {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
    }

    public static void copyVec(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
    }

    public static int[] copyOf(int[] v) {
        int[] c = new int[v.length];
        System.arraycopy(v, 0, c, 0, v.length);
        return c;
    }

    public static int[] vector(int x, int y, int z) {
        return new int[] {x, y, z};
    }

    /**
     * World (fixed point) to screen pixels: x grows with x + y, y with x - y and falls with the
     * height. Arrays of two entries have no height.
     */
    public static int[] toScreen(int[] p) {
        int z = p.length > 2 ? p[2] : 0;
        return new int[] {(p[0] + p[1]) >> 11, ((p[0] - p[1]) >> 12) - (z >> 10)};
    }

    /** The inverse of toScreen on the ground, in the units of its arguments. */
    public static int[] toWorld(int u, int v) {
        return new int[] {u + 2 * v, u - 2 * v, 0};
    }

    /** The screen row of a position on the ground; strikes need rows closer than 7. */
    public static int zoneOf(int[] p) {
        return (p[0] - p[1]) >> 12;
    }

    /** Ground a fighter inside the ring may step on: the ring square up to the ropes. */
    public static boolean isWalkable(int x, int y) {
        return abs(x) <= RING && abs(y) <= RING;
    }

    /** A uniform int in [0, n); 0 when n <= 0. */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return (rnd.nextInt() >>> 1) % n;
    }

    /* === Keys === */

    /** The key this tick pressed last, as its single bit; -1 when none. */
    public static int lastKey = -1;
    /** Combo keys; zeroed by the finishers. */
    public static int comboKeys;
    /** No touch screen. */
    public static Object touchInput = null;

    private static final Object KEYS = new Object();
    private static final int DOUBLE_TAP_MS = 300;
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;

    /** Written by the key callbacks, taken over by the game loop once per tick. */
    private static int keysDown;
    private static int newPresses;
    private static int newReleases;
    private static int newDoubleTaps;
    private static int newLastKey = -1;
    private static int tapBit;
    private static long tapTime;

    /** The key state of the current tick. */
    private static int held;
    private static int pressed;
    private static int released;
    private static int doubleTaps;

    public static boolean isKeyDown(int mask) {
        return (held & mask) != 0;
    }

    /** A key pressed since the last tick; it stays set for this tick unless consumed. */
    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean wasReleased(int mask) {
        return (released & mask) != 0;
    }

    /** The second press of the same key within 300 ms, on the tick it arrives. */
    public static boolean isDoubleTap(int mask) {
        return (doubleTaps & mask) != 0;
    }

    public static void consumeKey(int mask) {
        pressed &= ~mask;
    }

    /** Drops this tick's presses, releases, double taps and lastKey; held keys stay held. */
    public static void resetKeys() {
        pressed = 0;
        released = 0;
        doubleTaps = 0;
        lastKey = -1;
    }

    /**
     * True during the player's tie-up until a move is chosen: updateAction sets grappleLock on the
     * first clocked tick, and before that tick the clock is still unset (prepareTurn).
     */
    public static boolean isInputLocked() {
        return grappleLock || Kart.grabStartTime == -1L;
    }

    private static void feedKeys() {
        synchronized (KEYS) {
            held = keysDown;
            pressed = newPresses;
            released = newReleases;
            doubleTaps = newDoubleTaps;
            lastKey = newLastKey;
            newPresses = 0;
            newReleases = 0;
            newDoubleTaps = 0;
            newLastKey = -1;
        }
    }

    /**
     * Bits 0-9 digit keys, 10 '*', 11 '#', 12/13 left/right soft key, 14-18 the game actions UP,
     * LEFT, RIGHT, DOWN and FIRE.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 1 << 10;
        }
        if (keyCode == KEY_POUND) {
            return 1 << 11;
        }
        if (keyCode == SOFT_LEFT) {
            return 1 << 12;
        }
        if (keyCode == SOFT_RIGHT) {
            return 1 << 13;
        }
        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (gameAction) {
            case UP:
                return 1 << 14;
            case LEFT:
                return 1 << 15;
            case RIGHT:
                return 1 << 16;
            case DOWN:
                return 1 << 17;
            case FIRE:
                return 1 << 18;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (KEYS) {
            keysDown |= bit;
            newPresses |= bit;
            newLastKey = bit;
            if (bit == tapBit && now - tapTime <= DOUBLE_TAP_MS) {
                newDoubleTaps |= bit;
                tapBit = 0;
            } else {
                tapBit = bit;
                tapTime = now;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (KEYS) {
            keysDown &= ~bit;
            newReleases |= bit;
        }
    }

    /* === Sound and effects === */

    public static int shakeFrames;
    public static boolean slowMotion;
    public static boolean useFlash;
    public static long lastShotTime;

    private static final int SLOW_MS = 1200;
    private static final int EFFECTS = 4;

    private static long slowEnd;
    private static int flashTicks;
    private static final int[][] effectPos = new int[EFFECTS][3];
    private static final int[] effectIds = {-1, -1, -1, -1};
    private static int nextEffectId;

    /** The sound files are missing, so each sound is a short tone. */
    public static void playSound(int id) {
        switch (id) {
            case 5:
                tone(76, 60);
                break;
            case 7:
                tone(84, 150);
                break;
            case 8:
                tone(55, 150);
                break;
            case 9:
                tone(60, 100);
                break;
            case 10:
                tone(79, 250);
                break;
            default:
                tone(72, 60);
                break;
        }
    }

    /** A tone cannot loop; the only caller passes false. */
    public static void playSound(int id, boolean loop) {
        playSound(id);
    }

    private static void tone(int note, int ms) {
        try {
            Manager.playTone(note, ms, 60);
        } catch (Exception e) {
            // No sound device: the game goes on silently.
        }
    }

    /**
     * Fired when a wrestler arrives outside the ring (effect 10, flag always true): plays its sound
     * and starts the ring-out count unless it is already running.
     */
    public static void startEffect(int id, boolean flag) {
        playSound(id);
        if (!timerEnabled && resultTime == 0) {
            timerEnabled = true;
            countStart = System.currentTimeMillis();
        }
    }

    /** Both wrestlers are (getting) back in the ring: the ring-out count stops. */
    public static void onRingOut() {
        timerEnabled = false;
        countedOut = false;
    }

    /** The camera shakes for two ticks per unit of strength. */
    public static void shake(int strength) {
        shakeFrames = strength * 2;
    }

    /** Marks a rope effect at pos; the handle is never negative. */
    public static int spawnEffect(int[] pos) {
        int id = nextEffectId++ & 0x7fffffff;
        int slot = id % EFFECTS;
        effectIds[slot] = id;
        copyVec(effectPos[slot], pos);
        return id;
    }

    /** Releasing a handle twice, or one already replaced, does nothing. */
    public static void releaseEffect(int handle) {
        if (handle >= 0 && effectIds[handle % EFFECTS] == handle) {
            effectIds[handle % EFFECTS] = -1;
        }
    }

    /** The game runs at half speed for a moment. */
    public static void startSlowMotion() {
        slowMotion = true;
        slowEnd = 0;
    }

    /* === Camera and rendering === */

    public static int cameraX;
    public static int cameraY;
    /** A pan of the camera in the direction of a move, in pixels; 0 when idle. */
    public static int shiftX;
    public static int shiftY;
    public static boolean hasBackdrop;
    public static boolean particlesEnabled;
    public static int frameSkip = 1;
    public static int frameCounter;
    public static boolean layer0Active;
    /** [0] font, [1] wrestlers, [2] wrestler shadows, [3] referee, [4] effects. */
    public static SpriteSheet[] sheets;
    public static int redrawMask;
    public static int screenId;
    public static int levelId;

    /** The whole screen is drawn anew by the loop's next paint (a paint of its own would run the anims). */
    public static void refreshScreen() {
        redrawMask = -1;
    }

    /* === Match data === */

    public static Kart player1;
    public static Kart player2;
    public static GameObject referee;
    public static GameObject effectSprite;
    /** The wrestler the camera follows at match end; null otherwise. */
    public static Kart focus;

    /** 1: the AI and the counters use the stage rows (stageIndex). */
    public static int gameMode = 1;
    /** The opponent's number in the series, 0..6. */
    public static int stageIndex;
    public static int difficultyLevel = 1;
    public static int level = 1;
    /** Rows of the tug meter rates: the player's wrestler fills, the opponent's drains. */
    public static int currentLevel;
    public static int previousLevel;
    public static int playerIndex = 0;
    public static int roundNumber;
    public static int carriedRounds;
    public static int savedHealth = 102400;
    public static int savedLastHealth = 102400;
    public static int savedGauge = 0;
    public static int[] statLevels = {2, 2, 2, 2};
    public static boolean aiPaused;
    public static int speedDivisor = 1;
    /** The AI's special gauge is full at this value, like the player's. */
    public static int gaugeLimit = 51200;
    public static int gaugeNotified;
    public static int eventFlags;
    public static boolean timerEnabled;
    public static long roundStartTime;
    public static int unlockFlags;
    public static boolean unlockChanged;
    public static boolean comboLocked;
    public static String moveName;
    public static int endReason;
    public static boolean specialRunning;
    public static boolean guardBroken;
    public static boolean hasHit;
    public static boolean trackKnockdowns;
    public static long lastEvent;
    public static boolean eventFlag;
    public static boolean grappleLock;
    public static int grappleTicks;
    public static boolean bonusCombo;
    public static boolean tauntLeft;
    public static boolean tauntRight;
    /** Leaving through the ropes claims climbOwner and starts the ring-out count. */
    public static boolean climbEffects = true;
    public static int score;
    public static int comboCounter;
    public static int actionTimer;
    public static boolean specialTriggered;
    public static boolean choiceVisible;
    public static boolean promptShown;
    public static int choiceTimer;
    public static boolean quickChoice;
    public static boolean lateChoice;

    /**
     * Per profile: columns 5-11 and 18-19 are chances out of 100, 12-14 cooldowns in ticks, 15 and
     * 16 health thresholds in fixed point, 17 a recent health drop in whole units.
     */
    public static int[][] aiProfiles = {
        {0, 0, 0, 0, 0, 20, 30, 30, 50, 60, 30, 30, 30, 25, 40, 51200, 30720, 20, 40, 50},
        {0, 0, 0, 0, 0, 10, 20, 50, 70, 70, 20, 40, 20, 20, 30, 40960, 40960, 25, 25, 60},
        {0, 0, 0, 0, 0, 25, 35, 25, 45, 55, 25, 50, 30, 25, 40, 56320, 30720, 18, 45, 40},
        {0, 0, 0, 0, 0, 15, 25, 40, 60, 65, 15, 35, 25, 20, 35, 46080, 35840, 30, 35, 45},
        {0, 0, 0, 0, 0, 20, 30, 35, 55, 60, 60, 25, 30, 25, 40, 51200, 30720, 20, 40, 70},
        {0, 0, 0, 0, 0, 10, 20, 50, 60, 70, 10, 30, 20, 20, 30, 40960, 40960, 30, 30, 40},
        {0, 0, 0, 0, 0, 30, 40, 45, 65, 55, 40, 40, 35, 30, 45, 56320, 25600, 15, 50, 60},
        {0, 0, 0, 0, 0, 15, 20, 45, 70, 75, 35, 55, 20, 20, 30, 46080, 40960, 25, 30, 55}
    };

    /**
     * Moves 0..22, 14 ints each: +0 attacker anim, +1 victim anim, +2 damage, +4 camera pan, +6
     * flags, +7 gauge bonus, +8/+12 attacker shift, +9/+13 victim reach, +10 impact frame, +11
     * shake. 0-2 tie-up moves, 3-11 grapple rows, 12 and 18-22 by the ropes (18-22 throw the
     * victim out of the ring), 13 the slam of a failed hold, 14-17 the specials. Every attacker
     * ends standing (0x400) or gets up (0x10); otherwise action 84 would never end.
     */
    public static int[] specialData = {
        162, 163, 12288, 0, 20480, 0, 0x1150, 7168, 0, 30720, 4, 2, 0, 0,
        165, 166, 10240, 0, 30720, 0, 0x1480, 6144, 10240, 40960, 4, 2, 0, 0,
        195, 196, 10240, 0, 20480, 0, 0x1640, 6144, -10240, 30720, 4, 2, 0, 0,
        168, 169, 10240, 0, 20480, 0, 0x1440, 7168, 0, 20480, 6, 3, 0, 0,
        171, 172, 10240, 0, 20480, 0, 0x1480, 7168, 10240, 30720, 5, 2, 0, 0,
        198, 199, 12288, 0, 30720, 0, 0x11400, 7168, 0, 30720, 5, 3, 0, 0,
        174, 175, 12288, 0, 20480, 0, 0x1150, 8192, 0, 30720, 5, 3, 0, 0,
        177, 178, 12288, 0, 30720, 0, 0x1480, 8192, 10240, 40960, 5, 3, 0, 0,
        180, 181, 12288, 0, 20480, 0, 0x1640, 8192, -10240, 30720, 5, 3, 0, 0,
        120, 121, 14336, 0, 30720, 0, 0x1440, 9216, 0, 30720, 6, 3, 0, 0,
        117, 118, 14336, 0, 20480, 0, 0x1580, 9216, 10240, 30720, 6, 3, 0, 0,
        123, 124, 14336, 0, 30720, 0, 0x11400, 9216, 0, 40960, 6, 4, 0, 0,
        171, 172, 10240, 0, 20480, 0, 0x1480, 6144, 0, 20480, 4, 2, 0, 0,
        168, 169, 10240, 0, 20480, 0, 0x1440, 7168, 0, 20480, 6, 3, 0, 0,
        183, 184, 25600, 0, 30720, 0, 0x1448, 0, 0, 30720, 6, 4, 0, 0,
        186, 187, 25600, 0, 30720, 0, 0x1448, 0, 0, 30720, 6, 4, 0, 0,
        189, 190, 25600, 0, 30720, 0, 0x1448, 0, 0, 30720, 6, 4, 0, 0,
        192, 193, 25600, 0, 30720, 0, 0x1448, 0, 0, 30720, 6, 4, 0, 0,
        195, 110, 12288, 0, 20480, 0, 0x3480, 7168, 0, 20480, 6, 3, 0, 20480,
        198, 111, 12288, 0, 20480, 0, 0x3480, 7168, 0, 20480, 6, 3, 0, 20480,
        177, 114, 12288, 0, 20480, 0, 0x3440, 7168, 0, 20480, 6, 3, 0, 20480,
        180, 115, 12288, 0, 20480, 0, 0x3440, 7168, 0, 20480, 6, 3, 0, 20480,
        123, 110, 12288, 0, 20480, 0, 0x3480, 7168, 0, 20480, 6, 3, 0, 20480
    };

    public static int[] specialOffsets = {
        0, 14, 28, 42, 56, 70, 84, 98, 112, 126, 140, 154, 168, 182, 196, 210, 224, 238, 252, 266,
        280, 294, 308
    };

    /** Both wrestlers stand idle on the ground: the move lock of a finished special is cleared. */
    public static void handleIdle() {
        comboLocked = false;
    }

    /** Flashes the player's gauge when a gauge fills (event 6). */
    public static void triggerEvent(int id) {
        gaugeFlash = NOTICE_TICKS;
    }

    /** The AI countered the player's strike. */
    public static void triggerCounter() {
        notice = "COUNTER!";
        noticeTicks = NOTICE_TICKS;
    }

    /** The player started a charge. */
    public static void onChargeStart() {
        tone(67, 80);
    }

    /** A new action begins: the tie-up clock is unset until the tie-up's first tick. */
    public static void prepareTurn() {
        Kart.grabStartTime = -1L;
    }

    /* === Button prompt (special moves) === */

    public static boolean promptActive;
    public static int promptStep;
    public static int promptAnswer = -1;
    public static boolean promptPressed;
    public static int[] promptSequence = new int[4];
    public static int promptLength = 3;
    public static boolean promptHit;
    public static boolean promptComplete;
    public static boolean promptFailed;

    private static final int PROMPT_MS = 4000;
    private static final String[] PROMPT_KEYS = {"2", "4", "5", "6", "8"};
    private static long promptStart;

    /** Starts the prompt: promptLength + 1 random answers 0..4 to enter within the time. */
    public static void startPin() {
        for (int i = 0; i <= promptLength; i++) {
            promptSequence[i] = random(5);
        }
        promptStep = 0;
        promptAnswer = -1;
        promptPressed = false;
        promptHit = false;
        promptComplete = false;
        promptFailed = false;
        promptActive = true;
        promptStart = System.currentTimeMillis();
    }

    /** True once the time is up; the prompt closes then, so no key counts after it. */
    public static boolean promptTimedOut() {
        if (promptActive && System.currentTimeMillis() - promptStart > PROMPT_MS) {
            promptActive = false;
            return true;
        }
        return false;
    }

    public static void endPrompt() {
        promptActive = false;
    }

    /* === Struggle meter (submission holds) === */

    public static int struggleMeter;
    public static int struggleMax = 100;
    public static long struggleStart;
    public static boolean struggleDrain;
    public static boolean struggleEmptied;
    public static boolean struggleReady;
    public static boolean struggleSkipped;
    public static boolean holdActive;

    /** A finishing hold begins (action 54): the meter starts half full. */
    public static void resetPlayers() {
        struggleMeter = struggleMax / 2;
        struggleStart = System.currentTimeMillis();
        struggleEmptied = false;
        struggleSkipped = false;
        struggleReady = false;
        holdActive = true;
    }

    /** The player is the one held (action 55): the player's struggle is on. */
    public static void advanceTurn() {
        struggleReady = true;
    }

    /** The holding player filled the meter: the opponent submits. */
    public static boolean struggleEscaped() {
        return struggleMeter >= struggleMax;
    }

    /** The held player filled the meter: the hold is broken. */
    public static boolean struggleWon() {
        return struggleMeter >= struggleMax;
    }

    /** The held player's meter ran empty: the player submits. */
    public static boolean struggleBroken() {
        return struggleMeter <= 0;
    }

    /* === Ring-out count and match end === */

    private static final int COUNT_MS = 10000;
    private static final int RESULT_MS = 3500;

    private static long countStart;
    private static boolean countedOut;
    private static long resultTime;
    private static int nextScene;

    /** Whole seconds left on the ring-out count. */
    public static int remainingTime() {
        if (!timerEnabled) {
            return COUNT_MS / 1000;
        }
        long left = COUNT_MS - (System.currentTimeMillis() - countStart);
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /**
     * True until the end is handed out, once the ring-out count ran out with someone outside or
     * the AI cannot continue (action 82).
     */
    public static boolean isMatchOver() {
        return resultTime == 0 && (countedOut || player2.action == 82);
    }

    /**
     * Runs in 75, 76 and 82 each tick: the result shows, then the next match starts. The AI waits
     * (AI state 20, as case 76 parks a losing AI); a winning AI whose think() already ran this
     * tick enters 75 again to get its pose back.
     */
    public static void updateMatchEnd() {
        if (resultTime == 0) {
            resultTime = System.currentTimeMillis();
            player2.state2 = 20;
            if (player2.action == 75) {
                player2.setState2(75);
            }
        }
        countedOut = false;
        timerEnabled = false;
    }

    /** The next opponent's profile, or -1 when the current one is the last. */
    public static int nextOpponentIndex() {
        int next = player2.profileIndex + 1;
        if (next == playerIndex) {
            next++;
        }
        return next < aiProfiles.length ? next : -1;
    }

    /**
     * Scene 10 is the final screen; it starts once the current result has been shown (the only
     * caller passes false and nothing starts at once).
     */
    public static void setScene(int scene, boolean flag) {
        nextScene = scene;
    }

    /* === How-to-play script === */

    public static boolean scriptDone;
    public static String currentCaption;
    /** captions[stage][step] for the two stages of the how-to-play script. */
    public static String[][] captions = {
        {
            "HOW TO PLAY|RIGHT SOFT KEY: SKIP",
            "HOLD 6 OR RIGHT|TO WALK FORWARD",
            "HOLD 4 OR LEFT|TO WALK BACK",
            "HOLD 2 OR UP|TO SIDE-STEP",
            "HOLD 8 OR DOWN|TO SIDE-STEP"
        },
        {
            "FACE YOUR OPPONENT",
            "5 OR FIRE: STRIKE",
            "7 OR 9: KICK",
            "1 OR 3: HEAVY PUNCH",
            "WALK INTO HIM|TO GRAB HIM",
            "5 OR FIRE IN A HOLD|HURTS HIM",
            "2, 4 OR 6: THROW|0: WHIP HIM TO THE ROPES",
            "0 BY A FALLEN FOE|STARTS A SUBMISSION",
            "PRESS 0 FAST|TO MAKE HIM GIVE UP"
        }
    };

    /* === Life cycle and game loop === */

    private static final int W = 176;
    private static final int H = 208;
    private static final int TOP = 42;
    /** The view point of the ring centre: its middle, on the wrestlers' foot line. */
    private static final int VIEW_X = 88;
    private static final int VIEW_Y = 129;
    private static final int TICK_MS = 66;
    private static final int NOTICE_TICKS = 20;
    private static final int NAME_TICKS = 30;
    private static final int RING = 94720;
    private static final int POST = 92160;

    private static final int SCENE_SCRIPT = 1;
    private static final int SCENE_MATCH = 2;
    private static final int SCENE_FINAL = 10;

    private static final Object LOCK = new Object();
    private static Engine instance;
    private static volatile Thread loop;
    private static long pausedAt;
    private static int scene;

    private static String notice;
    private static int noticeTicks;
    private static int gaugeFlash;
    private static int hurt1;
    private static int hurt2;
    private static int nameTicks;

    public Engine() {
        instance = this;
        setFullScreenMode(true);
    }

    /**
     * Loads the sheets, builds the wrestlers, the referee and the effect in emptied layers, starts
     * the script from its first step.
     */
    public static void init() {
        synchronized (LOCK) {
            GameObject.releaseLayers();
            scriptDone = false;
            Kart.scriptStage = 0;
            Kart.scriptStep = 0;
            Kart.stepTimer = 0;
            Kart.advanceReady = false;
            stageIndex = 0;
            roundNumber = 0;
            nextScene = 0;
            sheets = new SpriteSheet[5];
            sheets[0] = loadSheet("/font.bin");
            sheets[1] = loadSheet("/kart.bin");
            sheets[2] = loadSheet("/shadow.bin");
            sheets[3] = loadSheet("/referee.bin");
            sheets[4] = loadSheet("/effect.bin");
            sheets[1].hasMap = true;

            GameObject.playerShadow = new GameObject(-1);
            GameObject.playerShadow.actorData = sheets[2];
            GameObject.playerShadow.setState(GameObject.SOBJ_CLIPPED);

            referee = new GameObject();
            referee.actorData = sheets[3];
            referee.setState(GameObject.SOBJ_CLIPPED);
            referee.depthSort = true;
            referee.setPosFixed(-60, 60, 0);
            referee.playAnim(0, true);

            effectSprite = new GameObject(-1);
            effectSprite.actorData = sheets[4];
            effectSprite.playAnim(-1, true);

            player1 = new Kart();
            player2 = new Kart();
            player1.opponent = player2;
            player2.opponent = player1;
            player1.actorData = sheets[1];
            player2.actorData = sheets[1];
            player1.setMapping(-1, 0);
            player2.setMapping(-1, 1);
            setProfile(player1, playerIndex);
            setProfile(player2, playerIndex == 0 ? 1 : 0);

            // The script: player1 (state 3 runs advanceScript) beside the referee, walks shown at
            // half speed. The script replays player2's anims every tick, which only a state 1-3
            // object ignores while the anim runs, so player2 is scripted too but waits in layer 3,
            // which is drawn and never updated.
            scene = SCENE_SCRIPT;
            screenId = 96;
            cameraX = -VIEW_X;
            cameraY = -VIEW_Y;
            player1.setState(GameObject.SOBJ_SCRIPTED);
            player2.setState(GameObject.SOBJ_SCRIPTED);
            GameObject.removeFromLayer(1, player2);
            GameObject.insertIntoLayer(3, player2);
            player1.setPosFixed(0, 0, 0);
            player1.flip |= 1;
            player1.playAnim(0, true);
            player2.setPosFixed(44, 44, 0);
            player2.playAnim(0, true);
        }
        resume();
    }

    /** Stops the game loop; its timers stop with it. */
    public static void pause() {
        synchronized (LOCK) {
            if (loop != null) {
                loop = null;
                pausedAt = System.currentTimeMillis();
            }
        }
    }

    /** Restarts the game loop; calling it while the loop runs does nothing. */
    public static void resume() {
        synchronized (LOCK) {
            if (loop != null || instance == null || player1 == null) {
                return;
            }
            if (pausedAt != 0) {
                long d = System.currentTimeMillis() - pausedAt;
                roundStartTime += d;
                promptStart += d;
                struggleStart += d;
                countStart += d;
                if (Kart.grabStartTime != -1L) {
                    Kart.grabStartTime += d;
                }
                Kart.lastActionTime += d;
                Kart.stunStart += d;
                shiftClocks(player1, d);
                shiftClocks(player2, d);
                if (resultTime != 0) {
                    resultTime += d;
                }
                if (slowEnd != 0) {
                    slowEnd += d;
                }
                pausedAt = 0;
            }
            synchronized (KEYS) {
                keysDown = 0;
            }
            loop = new Thread(instance);
            loop.start();
        }
    }

    /** A wrestler's own clocks move on by the time the game was paused. */
    private static void shiftClocks(Kart k, long d) {
        if (k.comboTimeMillis != 0L) {
            k.comboTimeMillis += d;
        }
        if (k.holdUntil != 0L) {
            k.holdUntil += d;
        }
        if (k.collisionTime != -1L) {
            k.collisionTime += d;
        }
        k.lastCornerMoveTime += d;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            synchronized (LOCK) {
                if (loop == Thread.currentThread()) {
                    tick();
                }
            }
            repaint();
            serviceRepaints();
            long wait = (slowMotion ? 2 * TICK_MS : TICK_MS) - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                // The loop checks whether it should go on.
            }
        }
    }

    private static SpriteSheet loadSheet(String name) {
        InputStream in = Engine.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException("missing resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("unreadable resource " + name);
        }
        SpriteSheet sheet = new SpriteSheet(out.toByteArray(), 0);
        for (int p = 0; p < sheet.paletteCount; p++) {
            sheet.loadImages(p, 0, -1, -1);
        }
        return sheet;
    }

    /** A wrestler's profile: its AI row, tables and speeds. */
    private static void setProfile(Kart k, int profile) {
        k.profileIndex = profile;
        k.baseSpeed = Kart.speedTable[profile][3];
        k.maxSpeed = k.baseSpeed + (int) ((1024 + k.attrs[2]) * 512L >> 10);
    }

    /** A new match against the given profile: both wrestlers reset inside the ring. */
    private static void startMatch(int opponent) {
        scene = SCENE_MATCH;
        screenId = 0;
        roundNumber++;
        setProfile(player2, opponent);
        currentLevel = player1.profileIndex;
        previousLevel = player2.profileIndex;

        GameObject.removeFromLayer(3, player2);
        player1.setState(GameObject.SOBJ_PLAYER);
        player2.setState(2);
        player1.resetState();
        player2.resetState();
        player2.resetState2();
        player1.setPosFixed(-40, -40, 0);
        player2.setPosFixed(40, 40, 0);
        player1.pinned = false;
        player2.pinned = false;
        player2.visible = true;
        GameObject.clearEcho();
        effectSprite.playAnim(-1, true);
        referee.playAnim(0, true);
        Kart.tugBalance = 0;

        roundStartTime = System.currentTimeMillis();
        timerEnabled = false;
        countedOut = false;
        resultTime = 0;
        endReason = 0;
        focus = null;
        promptActive = false;
        holdActive = false;
        grappleLock = false;
        comboLocked = false;
        choiceVisible = false;
        moveName = null;
        nameTicks = 0;
        shiftX = 0;
        shiftY = 0;
        shakeFrames = 0;
        slowMotion = false;
        for (int i = 0; i < EFFECTS; i++) {
            effectIds[i] = -1;
        }
        cameraX = -VIEW_X;
        cameraY = -VIEW_Y;
    }

    /** One game tick: keys, the three layers, then Engine's own systems. */
    static void tick() {
        feedKeys();
        long now = System.currentTimeMillis();
        if (scene != SCENE_FINAL) {
            GameObject.updateLayer(0);
            GameObject.updateLayer(1);
            GameObject.updateLayer(2);
        }
        if (scene == SCENE_SCRIPT) {
            if (effectSprite.frameSet >= 0) {
                copyVec(effectSprite.position, player1.position);
            }
            if (scriptDone) {
                startMatch(player2.profileIndex);
            }
        } else if (scene == SCENE_MATCH) {
            matchTick(now);
        }

        if (!promptActive) {
            player1.pendingLink = false;
        }
        if (slowMotion) {
            if (slowEnd == 0) {
                slowEnd = now + SLOW_MS;
            } else if (now >= slowEnd) {
                slowMotion = false;
                slowEnd = 0;
            }
        }
        if (useFlash) {
            useFlash = false;
            flashTicks = 2;
        } else if (flashTicks > 0) {
            flashTicks--;
        }
        if (shakeFrames > 0) {
            shakeFrames--;
        }
        if ((eventFlags & 1) != 0) {
            hurt1 = 4;
        } else if (hurt1 > 0) {
            hurt1--;
        }
        if ((eventFlags & 2) != 0) {
            hurt2 = 4;
        } else if (hurt2 > 0) {
            hurt2--;
        }
        eventFlags = 0;
        if (gaugeFlash > 0) {
            gaugeFlash--;
        }
        if (noticeTicks > 0) {
            noticeTicks--;
        }
        // A move's name stays on screen for a moment.
        if (moveName != null && ++nameTicks > NAME_TICKS) {
            moveName = null;
            nameTicks = 0;
        }
        frameCounter++;
    }

    private static void matchTick(long now) {
        // The tie-up's move choice is on screen while the player's tie-up lasts.
        if (player1.action == 1) {
            if (!choiceVisible) {
                choiceVisible = true;
                choiceTimer = 0;
            } else {
                choiceTimer++;
            }
        } else {
            choiceVisible = false;
        }

        if (resultTime == 0) {
            // The ring-out count ends the match only while someone is still outside.
            if (timerEnabled && now - countStart >= COUNT_MS) {
                timerEnabled = false;
                countedOut = player1.airborne || player2.airborne;
            }
            // A wrestler left lying with no health cannot continue (82). For the AI the end then
            // comes through isMatchOver; the player's own end is handed out here, because the
            // player's updateAction gives the player the win whenever isMatchOver is true.
            if (player2.health <= 0 && player2.action == 14) {
                player2.setState2(82);
            } else if (player1.health <= 0 && player1.action == 14) {
                player1.setState2(82);
                endReason = 1;
                player1.setState2(76);
                player2.setState2(75);
                updateMatchEnd();
            }
        } else if (now - resultTime >= RESULT_MS) {
            int next = nextOpponentIndex();
            if (next < 0) {
                setScene(SCENE_FINAL, false);
            }
            if (nextScene == SCENE_FINAL) {
                scene = SCENE_FINAL;
                return;
            }
            stageIndex++;
            startMatch(next);
            return;
        }

        // The camera follows the pair (or the match-end focus), led by the move's pan.
        int[] a = toScreen(player1.position);
        int[] b = toScreen(player2.position);
        int tx = (a[0] + b[0]) >> 1;
        int ty = (a[1] + b[1]) >> 1;
        if (focus != null) {
            int[] f = toScreen(focus.position);
            tx = f[0];
            ty = f[1];
        }
        tx += shiftX / 2 - VIEW_X;
        ty += shiftY / 2 - VIEW_Y;
        cameraX += (tx - cameraX) / 4;
        cameraY += (ty - cameraY) / 4;
    }

    /* === Drawing === */

    protected void paint(Graphics g) {
        synchronized (LOCK) {
            int ox = (getWidth() - W) / 2;
            int oy = (getHeight() - H) / 2;
            if (ox < 0) {
                ox = 0;
            }
            if (oy < 0) {
                oy = 0;
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (player1 == null) {
                return;
            }
            int dy = shakeFrames > 0 ? ((shakeFrames & 1) == 0 ? 2 : -2) : 0;
            g.translate(ox, oy + dy);
            if (scene == SCENE_FINAL) {
                sheets[0].drawString(g, "THE END", W / 2, H / 2,
                        Graphics.HCENTER | Graphics.VCENTER, false, 0);
            } else {
                drawWorld(g);
                g.setClip(0, 0, W, H);
                drawHud(g);
            }
            g.translate(-ox, -(oy + dy));
            redrawMask = 0;
        }
    }

    /** Screen point of a world point, in view pixels. */
    private static int[] at(int x, int y, int z) {
        int[] s = toScreen(vector(x, y, z));
        s[0] -= cameraX;
        s[1] -= cameraY;
        return s;
    }

    private static void quad(Graphics g, int[] p, int[] q, int[] r, int[] s) {
        g.fillTriangle(p[0], p[1], q[0], q[1], r[0], r[1]);
        g.fillTriangle(p[0], p[1], r[0], r[1], s[0], s[1]);
    }

    private static void post(Graphics g, int x, int y) {
        int[] foot = at(x, y, -20480);
        int[] top = at(x, y, 40960);
        g.setColor(0xC0C0C0);
        g.fillRect(foot[0] - 1, top[1], 3, foot[1] - top[1]);
    }

    private static void ropes(Graphics g, int x0, int y0, int x1, int y1) {
        g.setColor(0xD03030);
        for (int z = 12288; z <= 36864; z += 12288) {
            int[] p = at(x0, y0, z);
            int[] q = at(x1, y1, z);
            g.drawLine(p[0], p[1], q[0], q[1]);
        }
    }

    /**
     * Floor, the wrestlers outside behind the ring (layer 0), the ring with its back ropes, the
     * wrestlers in the ring (layer 1), the front ropes, the wrestlers outside in front (layer 2).
     */
    private static void drawWorld(Graphics g) {
        g.setClip(0, TOP, W, H - TOP);
        g.setColor(0x1C2030);
        g.fillRect(0, TOP, W, H - TOP);
        GameObject.renderLayers(g, 0);

        g.setClip(0, TOP, W, H - TOP);
        int[] left = at(-RING, -RING, 0);
        int[] front = at(RING, -RING, 0);
        int[] right = at(RING, RING, 0);
        int[] back = at(-RING, RING, 0);
        g.setColor(0x2A3F66);
        quad(g, left, front, at(RING, -RING, -20480), at(-RING, -RING, -20480));
        quad(g, front, right, at(RING, RING, -20480), at(RING, -RING, -20480));
        g.setColor(0x4A6FA5);
        quad(g, left, front, right, back);
        post(g, -POST, POST);
        post(g, -POST, -POST);
        post(g, POST, POST);
        ropes(g, -POST, POST, -POST, -POST);
        ropes(g, -POST, POST, POST, POST);
        GameObject.renderLayers(g, 1);
        GameObject.renderLayers(g, 3);

        g.setClip(0, TOP, W, H - TOP);
        ropes(g, -POST, -POST, POST, -POST);
        ropes(g, POST, -POST, POST, POST);
        post(g, POST, -POST);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < EFFECTS; i++) {
            if (effectIds[i] >= 0) {
                int[] p = toScreen(effectPos[i]);
                int x = p[0] - cameraX;
                int y = p[1] - cameraY - 24;
                g.drawLine(x - 6, y, x + 6, y);
            }
        }
        GameObject.renderLayers(g, 2);

        if (effectSprite.frameSet >= 0) {
            effectSprite.screenPos = toScreen(effectSprite.position);
            effectSprite.paint(g);
        }
        if (flashTicks > 0) {
            g.setClip(0, TOP, W, H - TOP);
            g.setColor(0xFFFFFF);
            g.fillRect(0, TOP, W, H - TOP);
        }
    }

    private static void bar(Graphics g, int x, int y, int w, int h, int value, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, w, h);
        int fill = value <= 0 ? 0 : (value >= max ? w : (int) ((long) value * w / max));
        g.setColor(color);
        g.fillRect(x, y, fill, h);
    }

    private static void text(Graphics g, String s, int y) {
        sheets[0].drawString(g, s, W / 2, y, Graphics.HCENTER | Graphics.TOP, false, 0);
    }

    /** Both healths, the player's gauge, then whatever the moment asks for. */
    private static void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, W, TOP);
        if (scene == SCENE_SCRIPT) {
            if (currentCaption != null) {
                sheets[0].drawLines(g, currentCaption, W / 2, 8, Graphics.HCENTER | Graphics.TOP, 0,
                        W - 8);
            }
            return;
        }
        boolean blink = (frameCounter & 2) != 0;
        bar(g, 4, 3, 78, 5, player1.health, 102400, hurt1 > 0 ? 0xFFFFFF : 0xE03030);
        bar(g, 94, 3, 78, 5, player2.health, 102400, hurt2 > 0 ? 0xFFFFFF : 0xE03030);
        boolean full = player1.gauge >= 51200;
        bar(g, 4, 10, 78, 3, player1.gauge, 51200,
                full && (gaugeFlash > 0 || blink) ? 0xFFFFFF : 0x30A0FF);

        if (promptActive) {
            int x = W / 2 - (promptLength + 1) * 6;
            for (int i = 0; i <= promptLength; i++) {
                int kx = x + i * 12 + 6;
                sheets[0].drawString(g, PROMPT_KEYS[promptSequence[i]], kx, 17,
                        Graphics.HCENTER | Graphics.TOP, false, 0);
                if (i == promptStep) {
                    g.setColor(0xFFFF00);
                    g.drawRect(kx - 5, 15, 10, 14);
                }
            }
            long left = PROMPT_MS - (System.currentTimeMillis() - promptStart);
            bar(g, 38, 33, 100, 3, (int) left, PROMPT_MS, 0xFFFF00);
        } else if (player1.action == 54 || player1.action == 55) {
            text(g, struggleReady ? "PRESS 5 FAST" : "PRESS 0 FAST", 17);
            bar(g, 38, 33, 100, 3, struggleMeter, struggleMax, 0x30E030);
        } else if (player1.action == 2) {
            text(g, "PRESS 5 FAST", 17);
            g.setColor(0x404040);
            g.fillRect(38, 33, 100, 3);
            g.setColor(0x30E030);
            int limit = Kart.tugLimit > 0 ? Kart.tugLimit : 1;
            int w = (int) ((long) clampMagnitude(Kart.tugBalance, limit) * 50 / limit);
            g.fillRect(w < 0 ? 88 + w : 88, 33, abs(w), 3);
        } else if (choiceVisible) {
            text(g, "2, 4, 6: MOVE  0: WHIP", 17);
        } else if (moveName != null) {
            text(g, moveName, 17);
        } else if (noticeTicks > 0) {
            text(g, notice, 17);
        }
        if (timerEnabled) {
            text(g, String.valueOf(remainingTime()), 1);
        }
        if (resultTime != 0) {
            text(g, player1.action == 75 ? "YOU WIN" : "YOU LOSE", 100);
            text(g, "SCORE " + score, 114);
        }
    }
}
