/*
 * Keeps sprites in five static doubly linked lists (buckets), each ordered by ascending pos[0] -
 * pos[1], and drives their per-frame update, ordering and drawing. updateBucket runs each sprite's
 * state logic, drops sprites whose delay has run out and re-sorts the flagged ones. drawBucket and
 * drawBucketLayered then walk each list from head to tail, so later sprites paint over earlier
 * ones. Animation is held as frame, subFrame, tick and repeats, which index five-byte records in
 * sheet.frameData. The shared playerProxy and ghostProxy borrow a drawn sprite's animation to
 * paint extra layers, and states 30, 33 and 34 handle particles, swarms and a backdrop.
 */
import javax.microedition.lcdui.Graphics;

class GameSprite {

    /**
     * Compares the keys pos[0] - pos[1], and true means first belongs after second in the
     * ascending list. Example: (5,1) has key 4 and (3,2) has key 1, so the result is true. When x
     * and y are equal and either sprite has priority, only first.priority decides. Equal keys
     * without priority give false.
     */
    private static boolean comesBefore(GameSprite first, GameSprite second) {
        int[] pos = first.pos;
        int[] pos1 = second.pos;
        if ((first.priority || second.priority) && pos[0] == pos1[0] && pos[1] == pos1[1])
            return first.priority;
        if (pos[0] - pos[1] > pos1[0] - pos1[1])
            return true;
        return false;
    }

    /**
     * A sprite whose bucket is not -1 is already linked and is ignored. Otherwise the walk skips
     * nodes the sprite comes after and links it just before the first node it does not, or after
     * the tail. The array is recreated with five slots if clearAll has nulled it.
     */
    public static final void insertIntoBucket(int bucket, GameSprite sprite) {
        if (sprite.bucket != -1)
            return;
        sprite.prev = null;
        sprite.next = null;
        sprite.bucket = bucket;
        if (buckets == null)
            buckets = new GameSprite[5];
        GameSprite current;
        for (current = buckets[bucket]; current != null; current = current.next) {
            if (!comesBefore(sprite, current)) {
                if (current.prev != null)
                    current.prev.next = sprite;
                else
                    buckets[bucket] = sprite;
                sprite.prev = current.prev;
                current.prev = sprite;
                sprite.next = current;
                break;
            }
            if (current.next == null) {
                current.next = sprite;
                sprite.prev = current;
                sprite.next = null;
                break;
            }
        }
        if(current==null){
            buckets[bucket] = sprite; // Necessary if buckets[bucket] it's null
        }
    }

    /**
     * Does nothing unless the sprite is recorded in this exact bucket. The sprite's neighbours are
     * linked to each other and the head is updated. Resetting bucket to -1 lets insertIntoBucket
     * accept the sprite again.
     */
    public static final void removeFromBucket(int bucket, GameSprite sprite) {
        if (sprite.bucket != bucket)
            return;
        if (sprite.prev == null && sprite.next == null)
            buckets[bucket] = null;
        if (sprite.prev != null)
            sprite.prev.next = sprite.next;
        if (sprite.next != null) {
            sprite.next.prev = sprite.prev;
            // After relinking, next.prev is null only when the removed sprite was the head, so
            // next becomes the new head.
            if (sprite.next.prev == null)
                buckets[bucket] = sprite.next;
        }
        sprite.bucket = -1;
    }

    public static final void removeSprite(GameSprite sprite) {
        removeFromBucket(sprite.bucket, sprite);
    }

    /**
     * Searches one bucket, or all five when bucket is negative, and returns the first sprite whose
     * typeId matches. If nothing matches, the loops leave sprite null, so null is returned.
     */
    public static final GameSprite findById(int id, int bucket) {
        if (buckets == null) {
            return null;
        }
        GameSprite sprite = null;
        if (bucket >= 0) {
            for (sprite = buckets[bucket]; sprite != null; sprite = sprite.next)
                if (sprite.typeId == id)
                    return sprite;
        } 
        else 
        {
            for (int i = 0; i < 5; i++) {
                for (sprite = buckets[i]; sprite != null; sprite = sprite.next)
                    if (sprite.typeId == id)
                        return sprite;
            }
        }
        return sprite;
    }

    /**
     * Only sprites flagged needsSort move. Each one is swapped toward the tail while its key
     * exceeds its successor's, then toward the head while its predecessor's key exceeds its own.
     * Unflagged sprites keep their relative order. next is saved before any swap so the walk
     * resumes at the old successor.
     */
    public static final void sortBucket(int bucket) {
        GameSprite sprite = buckets[bucket];
        while (sprite != null) {
            GameSprite next = sprite.next;
            if(sprite.needsSort)
            {
                for (; sprite.next != null && comesBefore(sprite, sprite.next); swapNodes(bucket, sprite, sprite.next));
                for (; sprite.prev != null && comesBefore(sprite.prev, sprite); swapNodes(bucket, sprite.prev, sprite));
            }
            sprite = next;
        }
    }

    /**
     * Requires b to be a.next. Afterwards b precedes a, and the bucket head is updated when a was
     * first.
     */
    public static final void swapNodes(int bucket, GameSprite a, GameSprite b) {
        b.prev = a.prev;
        if (a.prev != null)
            a.prev.next = b;
        else
            buckets[bucket] = b;
        if (b.next != null)
            b.next.prev = a;
        a.next = b.next;
        b.next = a;
        a.prev = b;
    }

    /**
     * States 1, 2 and any unlisted state draw the sprite and then advance its animation. 33 draws
     * the swarm and moves it, and 34 draws the backdrop only when Engine.hasBackdrop is set. 30,
     * 35 and a 34 without a backdrop draw nothing.
     */
    public final void draw(Graphics g) {
        if (hidden)
            return;
        switch (state) {
        case 1: // '\001'
        case 2: // '\002'
            drawSelf(g);
            break;

        case 30: // '\036'
            break;

        case 33: // '!'
            drawSwarm(g);
            updateSwarm();
            break;

        case 34: // '"'
            if (Engine.hasBackdrop) {
                updateCameraX();
                drawBackdrop(g);
                break;
            }
            // fall through

        case 35: // '#'
            break;

        default:
            drawSelf(g);
            break;
        }
    }

    /**
     * Draws without advancing the animation, so callers must call advanceFrame separately.
     * sheet.layerOffset is zeroed for states 1 to 5 and set to frameOverride for state 38. 30 and
     * 33 draw nothing.
     */
    public final void drawWithLayer(Graphics g, int layerOffset) {
        if (hidden) {
            return;
        }
        switch (state) {
        case 1:
        case 2:
        case 5:
            sheet.layerOffset = 0;
            drawSprite(g);
            break;

        case 3: // '\003'
            sheet.layerOffset = 0;
            drawSprite(g);
            break;

        case 4: // '\004'
            sheet.layerOffset = 0;
            drawSprite(g);
            break;

        case 30: // '\036'
            break;

        case 33: // '!'
            break;

        case 34: // '"'
            if (Engine.hasBackdrop) {
                updateCameraX();
                drawBackdrop(g);
                break;
            }
            break;

        case 38: // '&'
            sheet.layerOffset = frameOverride;
            drawSprite(g);
            break;

        default:
            drawSprite(g);
            break;
        }
    }

    /**
     * The sprite is cast to Agent for states 1 to 3, so those states must only be set on Agent
     * instances. State 30 steps particles only when Engine.particlesEnabled.
     */
    final void updateState() {
        switch (state) {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            ((Agent) this).update();
            return;

        case 30: // '\036'
            if (Engine.particlesEnabled)
                updateParticles();
            break;

        default:
            return;
        }
    }

    /**
     * Leaves an animation that is already running on a state 1 to 3 sprite untouched, so repeated
     * calls do not rewind it. flip gives repeats -1, which advanceFrame loops forever. Otherwise
     * repeats is 1, a single play that holds on its last sub-frame.
     */
    public final void playAnim(int animId, boolean flip) {
        if (animId == frame && (state == 1 || state == 2 || state == 3)) {
            return;
        }
        if (flip)
            startAnim(animId, -1);
        else
            startAnim(animId, 1);
    }

    public final void startAnim(int animId, int loopDirection) {
        frame = animId;
        subFrame = 0;
        tick = 0;
        repeats = loopDirection;
    }

    /**
     * Each sub-frame is a five-byte record at (frameStart[frame] + subFrame) * 5, and its second
     * byte is the duration in ticks. The result is true only when repeats is used up, the last
     * sub-frame is showing and its duration has elapsed. Looping animations (repeats -1) never
     * report true.
     */
    public final boolean isLastFrame() {
        int f = (sheet.frameStart[frame] + subFrame) * 5;
        if (repeats == 0 && subFrame + 1 == sheet.animLength(frame)
            && tick >= (sheet.frameData[f + 1] & 0xff)) {
            return true;
        }
        return false;
    }

    public final void drawSelf(Graphics g) {
        drawSprite(g);
        advanceFrame();
    }

    /**
     * The camera offset is subtracted unless fixedScreen is set. The image index takes record byte
     * 0, plus bits 6 and 7 of byte 4 as bits 8 and 9, plus 1024 when bit 4 of byte 4 is set.
     * Example: byte 0 = 5 and byte 4 = 0x50 give 5 | 256 = 261, then 1285.
     */
    public final void drawSprite(Graphics g) {
        int screenX;
        int screenY;
        if (fixedScreen) {
            screenX = screenPos[0];
            screenY = screenPos[1];
        } else {
            screenX = screenPos[0] - Engine.cameraX;
            screenY = screenPos[1] - Engine.cameraY;
        }
        int facing = this.facing;
        int originX = 0;
        int originY = 0;
        int f = (sheet.frameStart[frame] + subFrame) * 5;
        int frameIndex = sheet.frameData[f] & 0xff;
        frameIndex |= (sheet.frameData[f + 4] & 0xc0) << 2;
        if ((sheet.frameData[f + 4] & 0x10) == 16) {
            frameIndex += 1024;
        }
        // Facing bits 0 and 1 decide whether the record's x and y offsets are added to or
        // subtracted from the origin.
        if ((facing & 1) != 0) {
            originX += sheet.frameData[f + 2];
        } else {
            originX -= sheet.frameData[f + 2];
        }
        if ((facing & 2) != 0) {
            originY += sheet.frameData[f + 3];
        } else {
            originY -= sheet.frameData[f + 3];
        }
        // Because & binds tighter than ^, the transform is facing XOR the low four bits of byte 4,
        // so a record can flip its image relative to the sprite.
        sheet.drawFrame(g, frameIndex, screenX - originX,
            screenY - originY, facing ^ sheet.frameData[f + 4] & 0xf, originX, originY);
    }

    /**
     * World sprites on screen 5 in levels 4, 5, 8, 9 and 10 never advance. Otherwise animation
     * steps only when Engine.frameCounter is a multiple of Engine.frameInterval. On screen 96,
     * state 3 sprites in frames 2, 3, 58 or 59 step only on even counters.
     */
    public final void advanceFrame() {
        if (!fixedScreen && Engine.screenId == 5 && (Engine.levelId == 4 || Engine.levelId == 5 || Engine.levelId == 9 || Engine.levelId == 10 || Engine.levelId == 8)) {
            return;
        }
        int f = (sheet.frameStart[frame] + subFrame) * 5;
        if (Engine.frameCounter % Engine.frameInterval != 0)
            return;
        if (Engine.screenId == 96 && state == 3 && (frame == 2 || frame == 3 || frame == 59 || frame == 58) && Engine.frameCounter % 2 != 0)
            return;
        // When the sub-frame ends, a positive repeats is decremented. If it reaches zero, subFrame
        // steps back and the last sub-frame holds. If it is still positive or is -1, the animation
        // rewinds. Example: repeats 2 plays twice and then holds.
        if (++tick >= (sheet.frameData[f + 1] & 0xff)) {
            subFrame++;
            if (subFrame >= sheet.animLength(frame)) {
                if (repeats > 0)
                    repeats--;
                if (repeats != -1 && repeats <= 0) {
                    subFrame--;
                } else {
                    subFrame = 0;
                    tick = 0;
                }
            } else {
                tick = 0;
            }
        }
    }

    /**
     * particleStates[pathIndices[0]] holds 20 particles of seven ints each: x, y, x velocity, y
     * velocity, a fixed value, a countdown and its start value. Positions are scaled by 1024. Each
     * particle whose countdown reads zero before the decrement respawns at its pathPoints entry.
     */
    public final void updateParticles() {
        int pathIdx = pathIndices[0];
        switch (state) {
        case 30: // '\036'
            int[] particles = particleStates[pathIdx];
            for (int i = 0; i < 20; i++) {
                particles[i * 7 + 0] += particles[i * 7 + 2];
                particles[i * 7 + 1] += particles[i * 7 + 3];
                if (particles[i * 7 + 5]-- == 0)
                    initParticle(particles, pathPoints[pathIdx], i);
            }

            // fall through

        default:
            return;
        }
    }

    /**
     * State 30 places the particle at the point's screen position scaled by 1024, with a random x
     * velocity and a y velocity offset by -1024. It also sets a life of 10 plus a random amount in
     * both countdown slots. State 32 only resets the position and zeroes the velocity.
     */
    public final void initParticle(int[] states, int[] point, int index) {
        int[] screen = Engine.toScreen(point);
        switch (state) {
        case 30: // '\036'
            states[index * 7 + 0] = screen[0] << 10;
            states[index * 7 + 1] = screen[1] << 10;
            states[index * 7 + 2] = Engine.randomInt(1024) - 512;
            states[index * 7 + 3] = -Engine.randomInt(3072) - 1024;
            states[index * 7 + 4] = 0xffff66;
            states[index * 7 + 6] = 10 + Engine.randomInt(20);
            states[index * 7 + 5] = states[index * 7 + 6];
            return;

        case 32: // ' '
            states[index * 7 + 0] = screen[0] << 10;
            states[index * 7 + 1] = screen[1] << 10;
            states[index * 7 + 2] = 0;
            states[index * 7 + 3] = 0;
            break;

        default:
            return;
        }
    }

    /**
     * Each of the count members moves by its velocity. One that strays beyond chaseRange from pos
     * on either axis may, on a random check, jump back to pos with a new angle within spreadRange
     * around spreadAngle and a speed of 3072 plus multiples of 1024. The multiply is done in long
     * so speed times the sine cannot overflow before the shift by 10.
     */
    public final void updateSwarm() {
        for (int i = 0; i < count; i++) {
            positions[i][0] += velocities[i][0];
            positions[i][1] += velocities[i][1];
            if ((Engine.absInt(positions[i][0] - pos[0]) > chaseRange || Engine
                    .absInt(positions[i][1] - pos[1]) > chaseRange)
                && Engine.randomInt(10) < 4) {
                positions[i][0] = pos[0];
                positions[i][1] = pos[1];
                int angle = spreadAngle + Engine.randomInt(spreadRange) - (spreadRange >> 1);
                int speed = 3072 + Engine.randomInt(14) * 1024;
                velocities[i][0] = (int) ((long) speed * (long) Engine.fixedSin(angle) >> 10);
                velocities[i][1] = (int) ((long) speed
                    * (long) Engine.fixedSin(90 - angle) >> 10);
            }
        }
    }

    /**
     * Each member is drawn from pixels as a square size * 2 on a side at its screen position, with
     * alpha blending.
     */
    public final void drawSwarm(Graphics g) {
        for (int i = 0; i < count; i++) {
            drawPos = Engine.toScreen(positions[i]);
            g.drawRGB(pixels, 0, size << 1, drawPos[0], drawPos[1],
                size << 1, size << 1, true);
        }
    }

    /**
     * The backdrop's x is the player's screen x plus cameraBaseX. It is stored statically for
     * drawBackdrop.
     */
    public final void updateCameraX() {
        screenOffsetX = player.screenPos[0] + cameraBaseX;
    }

    public static final void drawBackdrop(Graphics g) {
        g.drawRGB(screenPixels, 0, 450, screenOffsetX, 0, 450, 320, true);
    }

    /**
     * bucket must be -1 before insertIntoBucket, which skips sprites already placed. Default
     * sprites join bucket 1.
     */
    public GameSprite() {
        delay = -1;
        needsSort = false;
        posDirty = true;
        visible = true;
        offsetVec = new int[3];
        pos = new int[3];
        screenPos = new int[2];
        facing = 0;
        pathIndices = new int[2];
        hidden = false;
        fixedScreen = false;
        bucket = -1;
        insertIntoBucket(1, this);
    }

    /**
     * -1 keeps the sprite out of every list. -2 does the same and also sets fixedScreen, so
     * drawSprite ignores the camera. Any other value inserts the sprite into that bucket.
     */
    public GameSprite(int bucket) {
        delay = -1;
        needsSort = false;
        posDirty = true;
        visible = true;
        offsetVec = new int[3];
        pos = new int[3];
        screenPos = new int[2];
        facing = 0;
        pathIndices = new int[2];
        hidden = false;
        fixedScreen = false;
        this.bucket = -1;
        if (bucket == -1 || bucket == -2) {
            if (bucket == -2)
                fixedScreen = true;
        } else {
            insertIntoBucket(bucket, this);
        }
    }

    public final void setState(int newState) {
        state = (byte) newState;
    }

    /**
     * A non-negative delay counts down once per call. A sprite found with delay zero is unlinked
     * without updating, so delay n allows n more updates, and -1 never expires. The bucket is
     * re-sorted last because updates may move sprites.
     */
    public static final void updateBucket(int bucket) {
        if (buckets == null) {
            return;
        }
        GameSprite sprite;
        for (sprite = buckets[bucket]; sprite != null;) {
            if (sprite.delay >= 0) {
                if (sprite.delay == 0) {
                    if (sprite.prev != null)
                        sprite.prev.next = sprite.next;
                    else
                        buckets[bucket] = sprite.next;
                    if (sprite.next != null)
                        sprite.next.prev = sprite.prev;
                    sprite.bucket = -1;
                    sprite = sprite.next;
                    continue;
                }
                sprite.delay--;
            }
            sprite.updateState();
            sprite = sprite.next;
        }
        sortBucket(bucket);
    }

    /**
     * Tests screenPos against a 240 by 320 window at the camera, with the edges counted as inside.
     */
    public final boolean isOnScreen() {
        if (screenPos[0] < Engine.cameraX)
            return false;
        if (screenPos[0] > Engine.cameraX + 240)
            return false;
        if (screenPos[1] < Engine.cameraY)
            return false;
        if (screenPos[1] > Engine.cameraY + 320) {
            return false;
        }
        return true;
    }

    /**
     * Screen positions are refreshed only for sprites that are both needsSort and posDirty. For
     * the player's type, playerProxy copies the sprite's animation and position and is drawn
     * first, so it sits underneath.
     */
    public static final void drawBucket(Graphics g, int bucket) {
        GameSprite sprite = buckets[bucket];
        while (sprite != null) {
            if (sprite.needsSort && sprite.posDirty) {
                sprite.screenPos = Engine.toScreen(sprite.pos);
                sprite.posDirty = false;
            }
            if (sprite.visible) {
                if (sprite.typeId == Engine.playerTypeId
                    || (Engine.playerSprite != null && sprite.typeId == Engine.playerSprite.typeId)) {
                    playerProxy.frame = sprite.frame;
                    playerProxy.facing = sprite.facing;
                    playerProxy.screenPos[0] = sprite.screenPos[0];
                    playerProxy.screenPos[1] = sprite.screenPos[1];
                    playerProxy.subFrame = sprite.subFrame;
                    playerProxy.tick = sprite.tick;
                    playerProxy.draw(g);
                }
                sprite.draw(g);
            }
            sprite = sprite.next;
        }
    }

    /**
     * Measures per-axis distance from the view centre at camera plus (120, 160), within 360 across
     * and 320 down. Example: camera at 0 and screenPos (500, 100) give dx 380, so the result is
     * false.
     */
    public final boolean isNearScreen() {
        int dx = screenPos[0] - (Engine.cameraX + 120);
        int dy = screenPos[1] - (Engine.cameraY + 160);
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        if (dx <= 360 && dy <= 320) {
            return true;
        }
        return false;
    }

    /**
     * ghostProxy is created on first use outside every bucket. It takes the agent's sheet and
     * position, the animation two ids after the agent's, and state 5.
     */
    public static final void updateGhost(Agent agent) {
        if (ghostProxy == null)
            ghostProxy = new GameSprite(-1);
        ghostProxy.sheet = agent.sheet;
        Engine.copyVec(ghostProxy.pos, agent.pos);
        ghostProxy.frame = agent.frame + 2;
        ghostProxy.state = 5;
    }

    /**
     * A frame of -1 stops the layer-2 ghost pass, which requires frame above zero.
     */
    public static final void hideGhost() {
        if (ghostProxy != null)
            ghostProxy.frame = -1;
    }

    public static final void drawBucketLayered(Graphics g, int bucket) {
        // Three passes: proxy underlay, the sprites themselves, then the ghost overlay
        for (int layer = 0; layer < 3; layer++) {
            for (GameSprite sprite = buckets[bucket]; sprite != null; sprite = sprite.next) {
                if (sprite.needsSort && sprite.posDirty) {
                    sprite.screenPos = Engine.toScreen(sprite.pos);
                    sprite.posDirty = false;
                }
                // Only state 2 sprites are drawn far from the view. States 1, 2 and 4 are also
                // skipped while Engine.isHudHidden.
                if (sprite.state != 2 && !sprite.isNearScreen()) {
                    continue;
                }
                if (!sprite.visible) {
                    continue;
                }
                if (Engine.isHudHidden() && (sprite.state == 1 || sprite.state == 2 || sprite.state == 4)) {
                    continue;
                }
                if (layer == 0 && (sprite.state == 1 || sprite.state == 2 || sprite.state == 4)) {
                    playerProxy.frame = sprite.frame;
                    Engine.copyVec(playerProxy.pos, sprite.pos);
                    playerProxy.facing = sprite.facing;
                    playerProxy.screenPos = Engine.toScreen(playerProxy.pos);
                    playerProxy.subFrame = sprite.subFrame;
                    playerProxy.tick = sprite.tick;
                    playerProxy.drawWithLayer(g, 64);
                } else if (layer == 1) {
                    sprite.drawWithLayer(g, 64);
                } else if (layer == 2 && (sprite.state == 1 || sprite.state == 2 || sprite.state == 3)
                        && !sprite.priority && ghostProxy != null && ghostProxy.frame > 0) {
                        ghostProxy.facing = sprite.facing;
                        Engine.copyVec(ghostProxy.pos, sprite.pos);
                        ghostProxy.screenPos = Engine.toScreen(ghostProxy.pos);
                        ghostProxy.frame = sprite.frame + 2;
                        ghostProxy.subFrame = sprite.subFrame;
                        ghostProxy.tick = sprite.tick;
                        ghostProxy.drawWithLayer(g, 64);
                }
            }
        }
        // Animations advance once, after all three passes, so the underlay, the sprite and the
        // ghost show the same sub-frame.
        for (GameSprite sprite = buckets[bucket]; sprite != null; sprite = sprite.next)
            sprite.advanceFrame();
    }

    /**
     * Walks each list from head to tail, dropping each node's sheet reference, then empties the
     * slot. Finally buckets itself is nulled, and only insertIntoBucket recreates it.
     */
    public static final void clearAll() {
        if (buckets == null)
            return;
        for (int i = 0; i < 5; i++) {
            if (buckets[i] != null) {
                while (buckets[i].next != null) {
                    if (buckets[i].sheet != null)
                        buckets[i].sheet = null;
                    buckets[i] = buckets[i].next;
                }
                if (buckets[i].sheet != null)
                    buckets[i].sheet = null;
                buckets[i] = null;
            }
        }
        buckets = null;
    }

    /**
     * Same walk as clearAll, but for one bucket, and the array is kept.
     */
    public static final void clearBucket(int bucket) {
        if (buckets[bucket] == null)
            return;
        while (buckets[bucket].next != null) {
            if (buckets[bucket].sheet != null)
                buckets[bucket].sheet = null;
            buckets[bucket] = buckets[bucket].next;
        }
        if (buckets[bucket].sheet != null)
            buckets[bucket].sheet = null;
        buckets[bucket] = null;
    }

    /**
     * Makes dst this sprite's sheet and assigns it src's image, palette, frame geometry, boxes,
     * animation records and start table, so dst draws from src's data.
     */
    public final void copyFrameData(SpriteSheet src, SpriteSheet dst) {
        this.sheet = dst;
        this.sheet.pixels = src.pixels;
        this.sheet.palette = src.palette;
        this.sheet.frameX = src.frameX;
        this.sheet.frameY = src.frameY;
        this.sheet.frameW = src.frameW;
        this.sheet.frameH = src.frameH;
        this.sheet.frameFlags = src.frameFlags;
        this.sheet.boxes = src.boxes;
        this.sheet.frameData = src.frameData;
        this.sheet.originX = src.originX;
        this.sheet.originY = src.originY;
        this.sheet.frameStart = src.frameStart;
    }

    /**
     * Scales each coordinate by 1024 through a shift left of 10, so 3 becomes 3072. setPosRaw
     * stores values unchanged.
     */
    public final void setPosScaled(int x, int y, int z) {
        pos[0] = x << 10;
        pos[1] = y << 10;
        pos[2] = z << 10;
    }

    public final void setPos(int[] p) {
        setPosRaw(p[0], p[1], p[2]);
    }

    public final void setPosRaw(int x, int y, int z) {
        pos[0] = x;
        pos[1] = y;
        pos[2] = z;
    }

    /**
     * Selects the behaviour used by draw, drawWithLayer, updateState and the particle code.
     */
    public byte state;
    /**
     * Remaining updates before updateBucket unlinks the sprite. -1 means it never expires.
     */
    public int delay;
    public GameSprite next;
    public GameSprite prev;
    /**
     * Set when screenPos must be recomputed from pos during drawing.
     */
    public boolean posDirty;
    /**
     * Index of the list holding this sprite, or -1 when it is in none.
     */
    public int bucket;
    /**
     * Wins position ties in comesBefore and suppresses the ghost layer.
     */
    public boolean priority;
    public static GameSprite playerProxy;
    public static GameSprite ghostProxy;
    public int subFrame;
    public int[] offsetVec;
    public static Agent player;
    public int[] screenPos;
    public boolean fixedScreen;
    public boolean hidden;
    public int typeId;
    public int[] pos;
    public boolean visible;
    public int facing;
    public static int[][] pathPoints;
    public int[] pathIndices;
    public int frameOverride;
    public static int[][] particleStates;
    public int[] positions[];
    public int[] velocities[];
    public int size;
    public int chaseRange;
    public int[] drawPos;
    public int[] pixels;
    public int spreadAngle;
    public int spreadRange;
    public int count;
    public static int screenOffsetX;
    public static int cameraBaseX;
    public SpriteSheet sheet;
    public int frame;
    public int tick;
    public boolean needsSort;
    /**
     * Five list heads, indexed by bucket number.
     */
    public static GameSprite buckets[] = new GameSprite[5];
    public static int[] screenPixels;
    /**
     * Plays left before holding the last sub-frame. -1 loops forever.
     */
    public int repeats;

}
