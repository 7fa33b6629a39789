/*
 * Represents one animated map object: it keeps a world position in pixels, draws itself from a
 * shared sheet through frame, part and animation tables, and answers overlap and movement
 * questions against other sprites and the tile map. applyProperties turns a level's value and
 * property arrays into a position, behaviour flags and three rectangles offset from that position:
 * a hit box for culling, and a contact box and a sight box for interactions. draw recomputes
 * visibility against the camera before painting and then advances the animation, so the visibility
 * and frame values read by the other checks come from the last draw. isBlocked dispatches by
 * direction to per-direction tile tests that snap, slide or push the sprite back. Patrolling
 * objects are driven by pursue and tickTimer, and event bits live in the shared
 * GameCanvas.eventFlags long.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Counts draw ticks, not entries: draw shows entry frame >> 1, and advanceFrame wraps it at
     * twice the entry count.
     */
    public byte frame = 0;
    public short posX = 0;
    public short posY = 0;
    public byte animation = 0;
    public boolean visible = false;

    // Behaviour flags decoded from the second property byte.
    public boolean isTrigger = false;
    /**
     * When set, updateVisible hides the sprite, and for movers tickTimer runs the countdown to
     * reactivation; applyProperties forces it on for triggers.
     */
    public boolean inactive = false;
    public boolean isSlider = false;
    public boolean isMover = false;
    public boolean isNpc = false;
    public boolean isBouncer = false;
    public boolean isChest = false;

    /**
     * Pixels moved per axis on each steerToward call; applyProperties sets 4 for bouncers and 3
     * for movers, otherwise it stays 0.
     */
    private byte speed = 0;
    /**
     * The actorId, tile and eventKey fields keep -100 unless applyProperties assigns them for the
     * matching type.
     */
    public byte actorId = -100;
    public byte tileB = -100;
    public byte tileC = -100;
    public byte tileD = -100;
    public byte tileE = -100;
    public byte eventKey = -100;

    /**
     * Countdown length for tickTimer, in units of 16 calls.
     */
    private int duration;
    private int timer;
    /**
     * Patrol state: 0 patrols, pursue sets 1 while the target is in range, and -1 walks back to
     * home.
     */
    private byte state = 0;
    private int homeX;
    private int homeY;
    private byte enemyTier;
    /**
     * Current per-tick patrol step on each axis; it flips sign after stepsX or stepsY plus one
     * moves, and startDx and startDy restore the initial signs.
     */
    private byte dx;
    private byte dy;
    private byte stepsX;
    private byte stepsY;
    private byte startDx;
    private byte startDy;
    private byte countX;
    private byte countY;
    /**
     * Heading used by isBlocked and pushAway: 0 up, 1 down, 2 left, 3 right. The initial -1
     * matches no case, so both do nothing until setDirection runs.
     */
    private byte direction = -1;

    private Image sheet;
    private byte[][] frames;
    private byte[][][] spriteParts;
    private byte[][] animations;

    /**
     * Hit box offsets from posX and posY; only updateVisible reads them, so they affect culling
     * alone.
     */
    private short hitBottom = 0;
    private short hitLeft = -10;
    private short hitRight = 10;
    private short hitTop = -30;

    /**
     * Contact box, tested against another sprite's sight box in contactWith, pursue and
     * touchesEnemy.
     */
    private short contactBottom = 0;
    private short contactLeft = -6;
    private short contactRight = 6;
    private short contactTop = -6;

    /**
     * Sight box, which also drives tile collision in isBlocked and the separation in pushAway.
     */
    private short sightBottom = 2;
    private short sightLeft = -7;
    private short sightRight = 7;
    private short sightTop = -7;

    /**
     * Completed animation cycles counted by everyNFrames; setAnimation resets it.
     */
    private int frameCounter;
    /**
     * Sight box in world pixels, cached by isBlocked so the move helpers share one snapshot taken
     * before any adjustment.
     */
    private int sightLeftPx;
    private int sightTopPx;
    private int sightBottomPx;
    private int sightRightPx;

    /**
     * Stores the table references as given. Position, flags and boxes keep their field defaults
     * until applyProperties runs.
     */
    public Sprite(Image image, byte[][] frameData, byte[][][] spriteData, byte[][] animationData) {
        this.frame = 0;
        this.posX = 0;
        this.posY = 0;
        this.animation = 0;
        this.sheet = image;
        this.frames = frameData;
        this.spriteParts = spriteData;
        this.animations = animationData;
    }

    /**
     * values holds x and y. properties holds the animation, a flag byte, then type-specific bytes;
     * bit 0x01 of the flag byte is not read. The type branches run in a fixed order (bouncer,
     * trigger, NPC, mover, chest, slider), and the first match returns. If several bits are set,
     * only the earliest branch configures boxes and payload fields, though the other flags stay
     * set. A sprite matching none of these keeps the default boxes.
     */
    public final void applyProperties(short[] values, byte[] properties) {
        this.posX = values[0];
        this.posY = values[1];
        this.animation = properties[0];

        short flags = Bytes.unsigned(properties[1]);
        this.isTrigger = (flags & 0x02) != 0;
        this.inactive = (flags & 0x04) != 0;
        this.isSlider = (flags & 0x08) != 0;
        this.isMover = (flags & 0x10) != 0;
        this.isNpc = (flags & 0x20) != 0;
        this.isBouncer = (flags & 0x40) != 0;
        this.isChest = (flags & 0x80) != 0;

        if (this.isBouncer) {
            this.actorId = properties[2];
            this.speed = 4;
            this.contactBottom = 1;
            this.contactLeft = -5;
            this.contactRight = 5;
            this.contactTop = -6;
            this.sightBottom = 0;
            this.sightLeft = -6;
            this.sightRight = 6;
            this.sightTop = -6;
            this.hitBottom = 0;
            this.hitLeft = -10;
            this.hitRight = 10;
            this.hitTop = -35;
            return;
        }

        // Triggers are forced inactive, so they are never drawn, and contactWith still reaches
        // them because it lets triggers through while invisible. Their contact box comes from four
        // byte pairs combined by Bytes.join; the sight and hit boxes keep their defaults.
        if (this.isTrigger) {
            this.inactive = true;
            this.eventKey = properties[2];
            this.contactBottom = (short) Bytes.join(properties[3], properties[4]);
            this.contactLeft = (short) Bytes.join(properties[5], properties[6]);
            this.contactRight = (short) Bytes.join(properties[7], properties[8]);
            this.contactTop = (short) Bytes.join(properties[9], properties[10]);
            return;
        }

        if (this.isNpc) {
            this.actorId = properties[2];
            this.contactBottom = 4;
            this.contactLeft = -12;
            this.contactRight = 12;
            this.contactTop = -12;
            this.sightBottom = 0;
            this.sightLeft = -8;
            this.sightRight = 8;
            this.sightTop = -8;
            this.hitBottom = 0;
            this.hitLeft = -10;
            this.hitRight = 10;
            this.hitTop = -35;
            return;
        }

        // Movers remember their spawn point as home for returning and reactivating. startDx and
        // startDy keep the initial patrol steps so they can be restored later.
        if (this.isMover) {
            this.homeX = values[0];
            this.homeY = values[1];
            this.enemyTier = properties[2];
            this.duration = properties[3];
            this.startDx = this.dx = properties[4];
            this.startDy = this.dy = properties[5];
            this.stepsX = properties[6];
            this.stepsY = properties[7];
            this.timer = 0;
            this.speed = 3;
            this.state = 0;
            this.contactBottom = 8;
            this.contactLeft = -20;
            this.contactRight = 20;
            this.contactTop = -32;
            this.sightBottom = 0;
            this.sightLeft = -8;
            this.sightRight = 8;
            this.sightTop = -16;
            this.hitBottom = 0;
            this.hitLeft = -15;
            this.hitRight = 15;
            this.hitTop = -30;
            return;
        }

        if (this.isChest) {
            this.tileB = properties[2];
            this.tileC = properties[3];
            this.tileD = properties[4];
            this.tileE = properties[5];
            // If the event bit indexed by tileB is already set, the chest uses animation 1,
            // otherwise 0, so its look follows the saved bit when it is loaded.
            if ((GameCanvas.eventFlags & (1L << this.tileB)) != 0L) {
                this.animation = 1;
            } else {
                this.animation = 0;
            }
            this.contactBottom = 5;
            this.contactLeft = -12;
            this.contactRight = 12;
            this.contactTop = -12;
            this.sightBottom = 0;
            this.sightLeft = -7;
            this.sightRight = 7;
            this.sightTop = -7;
            this.hitBottom = 0;
            this.hitLeft = -10;
            this.hitRight = 10;
            this.hitTop = -30;
            return;
        }

        // Sliders get an empty contact box. Property byte 2 picks the sight and hit sizes for
        // values 1, 2 and 4; any other value leaves a zero-size sight box, which pushAway skips.
        if (this.isSlider) {
            this.contactBottom = 0;
            this.contactLeft = 0;
            this.contactRight = 0;
            this.contactTop = 0;
            switch (properties[2]) {
                case 1:
                    this.sightBottom = 0;
                    this.sightLeft = -7;
                    this.sightRight = 7;
                    this.sightTop = -7;
                    this.hitBottom = 0;
                    this.hitLeft = -12;
                    this.hitRight = 12;
                    this.hitTop = -24;
                    break;
                case 2:
                    this.sightBottom = 0;
                    this.sightLeft = -13;
                    this.sightRight = 13;
                    this.sightTop = -15;
                    this.hitBottom = 0;
                    this.hitLeft = -23;
                    this.hitRight = 23;
                    this.hitTop = -70;
                    break;
                case 4:
                    this.sightBottom = 0;
                    this.sightLeft = -14;
                    this.sightRight = 14;
                    this.sightTop = -30;
                    this.hitBottom = 0;
                    this.hitLeft = -23;
                    this.hitRight = 23;
                    this.hitTop = -72;
                    break;
                default:
                    this.sightBottom = 0;
                    this.sightLeft = 0;
                    this.sightRight = 0;
                    this.sightTop = 0;
                    this.hitBottom = 0;
                    this.hitLeft = -12;
                    this.hitRight = 12;
                    this.hitTop = -24;
                    break;
            }
        }
    }

    /**
     * The copy shares the four table references and starts with default position, flags and boxes;
     * nothing else carries over.
     */
    public static Sprite copyOf(Sprite source) {
        return new Sprite(source.sheet, source.frames, source.spriteParts, source.animations);
    }

    // Visible when active and the hit box overlaps the 240x320 view.
    private void updateVisible() {
        // Example: posX 100 with hit offsets -10 and 10 spans x 90..110, so it passes the
        // horizontal test while cameraX lies between -150 and 110.
        boolean onScreen;
        if (this.inactive) {
            onScreen = false;
        } else {
            onScreen = this.hitRight + this.posX >= Layout.cameraX()
                && this.hitLeft + this.posX <= Layout.cameraX() + 240
                && this.hitBottom + this.posY >= Layout.cameraY()
                && this.hitTop + this.posY <= Layout.cameraY() + 320;
        }
        this.visible = onScreen;
    }

    /**
     * Also restarts the animation through setAnimation, even when facing equals the current
     * animation.
     */
    public final void setPosition(int x, int y, byte facing) {
        this.posX = (short) x;
        this.posY = (short) y;
        this.setAnimation(facing);
    }

    private int worldX(int offset) {
        return this.posX + offset;
    }

    private int worldY(int offset) {
        return this.posY + offset;
    }

    /**
     * Also records the value in the shared GameCanvas.lastDirection.
     */
    public final void setDirection(byte value) {
        GameCanvas.lastDirection = value;
        this.direction = value;
    }

    /**
     * Tests the event bit indexed by tileB. Java masks a long shift count to its low six bits, so
     * only bits 0..63 exist.
     */
    public final boolean isFlagSet() {
        return (GameCanvas.eventFlags & (1L << this.tileB)) != 0L;
    }

    /**
     * Sets a bit in the same shared 64-bit mask; nothing in this class clears bits.
     */
    public static void setFlag(int flag) {
        GameCanvas.eventFlags |= 1L << flag;
    }

    public final void setX(int x) {
        this.posX = (short) x;
    }

    public final void setY(int y) {
        this.posY = (short) y;
    }

    /**
     * Resetting frame and frameCounter restarts both the animation cycle and the everyNFrames
     * count.
     */
    public final void setAnimation(byte animationId) {
        this.frame = 0;
        this.frameCounter = 0;
        this.animation = animationId;
    }

    public final boolean matchesAnimation(byte requested) {
        return requested == this.animation;
    }

    /**
     * The short cast wraps positions that leave -32768..32767.
     */
    public final void moveX(int amount) {
        this.posX = (short) (this.posX + amount);
    }

    public final void moveY(int amount) {
        this.posY = (short) (this.posY + amount);
    }

    public final boolean isActive() {
        return !this.inactive;
    }

    public final void setActive(boolean active) {
        this.inactive = !active;
    }

    // Each animation entry is shown for two ticks.
    private void advanceFrame() {
        // Example: an animation with 3 entries runs frame 0..5, showing entries 0, 0, 1, 1, 2, 2,
        // then wraps to 0.
        ++this.frame;
        if (this.frame >= (this.animations[this.animation].length << 1)) {
            this.frame = 0;
        }
    }

    /**
     * Counts only calls that see frame at 0, which holds right after a wrap in advanceFrame or
     * after setAnimation. Called once per tick after draw, it therefore counts whole cycles.
     * Example: with interval 3 it returns true on the third such call and starts over. Invisible
     * sprites never count.
     */
    public final boolean everyNFrames(int interval) {
        if (this.visible && this.frame == 0) {
            ++this.frameCounter;
            if (this.frameCounter >= interval) {
                this.frameCounter = 0;
                return true;
            }
        }
        return false;
    }

    public final void draw(Graphics graphics) {
        this.updateVisible();
        if (!this.visible) {
            return;
        }
        // The tick's entry, frame >> 1, gives an unsigned part-list index. Each part row holds a
        // frames index, a transform code and x and y offsets from the position.
        int pattern = Bytes.unsigned(this.animations[this.animation][this.frame >> 1]);
        int partCount = this.spriteParts[pattern].length;
        for (int index = 0; index < partCount; ++index) {
            int drawX = this.posX + this.spriteParts[pattern][index][2] - Layout.cameraX();
            int drawY = this.posY + this.spriteParts[pattern][index][3] - Layout.cameraY();
            int transform = 0;
            // Transform codes 1 to 3 are passed on to HudPainter. They also shift the draw point
            // back by the frame entry's [0] value on y, its [1] value on x, or both. Any other
            // code draws at the raw offset with transform 0.
            switch (this.spriteParts[pattern][index][1]) {
                case 1:
                    transform = 1;
                    drawY -= this.frames[this.spriteParts[pattern][index][0]][0];
                    break;
                case 2:
                    transform = 2;
                    drawX -= this.frames[this.spriteParts[pattern][index][0]][1];
                    break;
                case 3:
                    transform = 3;
                    drawX -= this.frames[this.spriteParts[pattern][index][0]][1];
                    drawY -= this.frames[this.spriteParts[pattern][index][0]][0];
                    break;
            }
            // Frame entries give the sheet x and y as unsigned bytes at [2] and [3], with [1] and
            // then [0] passed as the next two arguments.
            HudPainter.drawImageRegion(
                graphics,
                this.sheet,
                Bytes.unsigned(this.frames[this.spriteParts[pattern][index][0]][2]),
                Bytes.unsigned(this.frames[this.spriteParts[pattern][index][0]][3]),
                this.frames[this.spriteParts[pattern][index][0]][1],
                this.frames[this.spriteParts[pattern][index][0]][0],
                transform,
                drawX,
                drawY
            );
        }
        // Because the frame advances only after a visible draw, off-screen sprites keep their
        // frame.
        this.advanceFrame();
    }

    /**
     * Tests this sprite's sight box against the other's contact box with strict inequalities, so
     * edges that only touch do not count. The result reuses the flag bit of the matched type: 0x02
     * for a trigger whose eventKey equals GameCanvas.playerLevel, 0x20 for an NPC, 0x80 for a
     * chest, otherwise -1. The trigger test comes before the NPC and chest tests.
     */
    public final int contactWith(Sprite other) {
        // Triggers pass here even though they are always inactive and so never visible.
        if (!other.visible && !other.isTrigger) {
            return -1;
        }
        // Movers, bouncers and sliders never report contact here; pursue and touchesEnemy handle
        // movers.
        if (other.isMover || other.isBouncer || other.isSlider) {
            return -1;
        }
        if (other.worldX(other.contactLeft) >= this.worldX(this.sightRight)
            || other.worldY(other.contactTop) >= this.worldY(this.sightBottom)
            || other.worldX(other.contactRight) <= this.worldX(this.sightLeft)
            || other.worldY(other.contactBottom) <= this.worldY(this.sightTop)) {
            return -1;
        }
        if (other.isTrigger) {
            return other.eventKey == GameCanvas.playerLevel ? 0x02 : -1;
        }
        if (other.isNpc) {
            return 0x20;
        }
        if (other.isChest) {
            return 0x80;
        }
        return -1;
    }

    /**
     * When the mover's contact box overlaps this sprite's sight box, the mover is marked chasing
     * and stepped toward this position. Otherwise its patrol advances one tick. Returns true only
     * on overlap, and visibility is not checked.
     */
    public final boolean pursue(Sprite other) {
        if (!other.isMover) {
            return false;
        }
        if (other.worldX(other.contactLeft) < this.worldX(this.sightRight)
            && other.worldY(other.contactTop) < this.worldY(this.sightBottom)
            && other.worldX(other.contactRight) > this.worldX(this.sightLeft)
            && other.worldY(other.contactBottom) > this.worldY(this.sightTop)) {
            // State 1 makes the next updatePatrol switch to -1, so the mover heads home one tick
            // after the overlap ends.
            other.state = 1;
            other.steerToward(this.posX, this.posY);
            return true;
        }
        other.updatePatrol();
        return false;
    }

    /**
     * Separates this sprite from a visible sprite that is neither a mover nor a trigger and whose
     * sight box overlaps its own. It moves this sprite back along its direction until its sight
     * box sits 2px past the other's edge. Example: with direction 0, the other's sight bottom at
     * 100 and sightTop -7, posY becomes 109, which puts this top at 102.
     */
    public final void pushAway(Sprite other) {
        if (!other.visible) {
            return;
        }
        if (other.isMover || other.isTrigger) {
            return;
        }
        int currentLeft = this.worldX(this.sightLeft);
        int currentTop = this.worldY(this.sightTop);
        int currentRight = this.worldX(this.sightRight);
        int currentBottom = this.worldY(this.sightBottom);
        int otherLeft = other.worldX(other.sightLeft);
        int otherTop = other.worldY(other.sightTop);
        int otherRight = other.worldX(other.sightRight);
        int otherBottom = other.worldY(other.sightBottom);
        // A sight box with zero width and zero height is ignored, such as a slider's with an
        // unlisted size byte.
        if (otherLeft == otherRight && otherTop == otherBottom) {
            return;
        }
        if (otherLeft >= currentRight || otherTop >= currentBottom || otherRight <= currentLeft || otherBottom <= currentTop) {
            return;
        }
        switch (this.direction) {
            case 0:
                this.setY(otherBottom - this.sightTop + 2);
                break;
            case 1:
                this.setY(otherTop - this.sightBottom - 2);
                break;
            case 2:
                this.setX(otherRight - this.sightLeft + 2);
                break;
            case 3:
                this.setX(otherLeft - this.sightRight - 2);
                break;
        }
    }

    /**
     * Tests this contact box against the mover's sight box. On overlap it publishes the mover's
     * enemyTier to BattleScreen.enemyTier as a side effect, then returns true.
     */
    public final boolean touchesEnemy(Sprite other) {
        if (!other.isMover) {
            return false;
        }
        if (!other.visible) {
            return false;
        }
        if (other.worldX(other.sightLeft) >= this.worldX(this.contactRight)
            || other.worldY(other.sightTop) >= this.worldY(this.contactBottom)
            || other.worldX(other.sightRight) <= this.worldX(this.contactLeft)
            || other.worldY(other.sightBottom) <= this.worldY(this.contactTop)) {
            return false;
        }
        BattleScreen.enemyTier = other.enemyTier;
        return true;
    }

    /**
     * Returns true when a helper has already changed the position: snapped to a cell edge, slid,
     * or pushed back by amount on an event tile. Returns false when the position was left alone,
     * including when the step stays inside the current cell. Invisible sprites and direction -1
     * return false.
     */
    public final boolean isBlocked(int amount) {
        if (!this.visible) {
            return false;
        }
        // Snapshot of the sight box, taken before any helper moves the sprite.
        this.sightLeftPx = this.worldX(this.sightLeft);
        this.sightTopPx = this.worldY(this.sightTop);
        this.sightRightPx = this.worldX(this.sightRight);
        this.sightBottomPx = this.worldY(this.sightBottom);
        switch (this.direction) {
            case 0:
                return this.moveUp(amount);
            case 1:
                return this.moveDown(amount);
            case 2:
                return this.moveLeft(amount);
            case 3:
                return this.moveRight(amount);
            default:
                return false;
        }
    }

    // Tiles are 16px; values above 8 trigger an event, -2 and some shapes are passable.
    private boolean moveUp(int amount) {
        // The sight top's row and the column under posX pick the tile. clearance is the
        // non-positive move that puts the top one pixel below that row's upper edge. Example:
        // sightTopPx 37 gives row 2 and clearance 32 - 37 + 1 = -4.
        int row = this.sightTopPx >> 4;
        int col = this.posX >> 4;
        int clearance = (row << 4) - this.sightTopPx + 1;
        byte tile = Layout.tileAt(col, row);
        // Codes above 8 take priority: the sprite is pushed back by amount, flyer mode is dropped
        // and the tile's event fires.
        if (tile > 8) {
            this.moveY(amount);
            if (GameCanvas.flyerMode) {
                GameData.leaveFlyerMode();
            }
            Sprites.triggerTileEvent(tile);
            return true;
        }
        // Only a step longer than the remaining clearance reaches the next row; otherwise nothing
        // moves and false is returned.
        if (clearance > -amount) {
            byte above = Layout.tileAt(col, row - 1);
            // In flyer mode only code -2 snaps the sprite; every other code returns false without
            // the sliding checks.
            if (GameCanvas.flyerMode) {
                if (above == -2) {
                    this.moveY(clearance);
                    return true;
                }
                return false;
            }
            // For these codes the sprite snaps to the row edge, then avoidBlockUp may nudge it 4px
            // sideways.
            if (above == -2 || above == 0 || above == 3 || above == 6 || above == 7) {
                this.moveY(clearance);
                this.avoidBlockUp(col, row);
                return true;
            }
            // When the sight box spans two columns, the neighbouring column's tile on the next row
            // is tested against two extra codes. On a match the sprite also shifts to fit inside
            // posX's column. Example: sightRightPx 50 in column 2 moves x by 48 - 50 - 1 = -3.
            int leftCell = this.sightLeftPx >> 4;
            if (leftCell != this.sightRightPx >> 4) {
                if (col == leftCell) {
                    byte t = Layout.tileAt(col + 1, row - 1);
                    if (t == -2 || t == 0 || t == 3 || t == 6 || t == 7 || t == 2 || t == 5) {
                        this.moveY(clearance);
                        this.moveX((col + 1 << 4) - this.sightRightPx - 1);
                        return true;
                    }
                } else {
                    byte t = Layout.tileAt(col - 1, row - 1);
                    if (t == -2 || t == 0 || t == 3 || t == 6 || t == 7 || t == 4 || t == 8) {
                        this.moveY(clearance);
                        this.moveX((col << 4) - this.sightLeftPx + 1);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the right column on this row and the next row first, and moves 4px right if both
     * codes are in their lists. Otherwise it tries the left column the same way, and does nothing
     * if neither side qualifies. The camera scrolls 4px along when the sprite ends under 60px or
     * past 180px from the left of the 240px view.
     */
    private void avoidBlockUp(int col, int row) {
        byte t0 = Layout.tileAt(col + 1, row - 1);
        byte t1 = Layout.tileAt(col + 1, row);
        if ((t1 != -1 && t1 != 3 && t1 != 4 && t1 != 7) || (t0 != -1 && t0 != 1 && t0 != 2 && t0 != 4 && t0 != 5 && t0 != 8)) {
            byte t2 = Layout.tileAt(col - 1, row - 1);
            byte t3 = Layout.tileAt(col - 1, row);
            if ((t3 != -1 && t3 != 3 && t3 != 2 && t3 != 6) || (t2 != -1 && t2 != 1 && t2 != 2 && t2 != 4 && t2 != 5 && t2 != 8)) {
                return;
            }
            this.moveX(-4);
            if (this.posX - Layout.cameraX() < 60) {
                Layout.scrollX(-4);
            }
            return;
        }
        this.moveX(4);
        if (this.posX - Layout.cameraX() > 180) {
            Layout.scrollX(4);
        }
    }

    /**
     * Mirror of moveUp, where clearance is the non-negative distance to the last pixel row of the
     * current cell. Example: sightBottomPx 40 gives row 2 and clearance 48 - 40 - 1 = 7, so a step
     * of 8 crosses into the next row.
     */
    private boolean moveDown(int amount) {
        int row = this.sightBottomPx >> 4;
        int col = this.posX >> 4;
        int clearance = ((row + 1) << 4) - this.sightBottomPx - 1;
        byte tile = Layout.tileAt(col, row);
        if (tile > 8) {
            this.moveY(-amount);
            if (GameCanvas.flyerMode) {
                GameData.leaveFlyerMode();
            }
            Sprites.triggerTileEvent(tile);
            return true;
        }
        if (clearance < amount) {
            byte below = Layout.tileAt(col, row + 1);
            if (GameCanvas.flyerMode) {
                if (below == -2) {
                    this.moveY(clearance);
                    return true;
                }
                return false;
            }
            // Each direction lists its own code set, so these differ from moveUp's.
            if (below == -2 || below == 0 || below == 1 || below == 5 || below == 8) {
                this.moveY(clearance);
                this.avoidBlockDown(col, row);
                return true;
            }
            int leftCell = this.sightLeftPx >> 4;
            if (leftCell != this.sightRightPx >> 4) {
                if (col == leftCell) {
                    byte t = Layout.tileAt(col + 1, row + 1);
                    if (t == -2 || t == 0 || t == 1 || t == 5 || t == 8 || t == 2 || t == 6) {
                        this.moveY(clearance);
                        this.moveX((col + 1 << 4) - this.sightRightPx - 1);
                        return true;
                    }
                } else {
                    byte t = Layout.tileAt(col - 1, row + 1);
                    if (t == -2 || t == 0 || t == 1 || t == 5 || t == 8 || t == 4 || t == 7) {
                        this.moveY(clearance);
                        this.moveX((col << 4) - this.sightLeftPx + 1);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same right-then-left rule as avoidBlockUp, using the row below and its own code lists.
     */
    private void avoidBlockDown(int col, int row) {
        byte t0 = Layout.tileAt(col + 1, row + 1);
        byte t1 = Layout.tileAt(col + 1, row);
        if ((t1 != -1 && t1 != 1 && t1 != 4 && t1 != 8) || (t0 != -1 && t0 != 3 && t0 != 2 && t0 != 4 && t0 != 6 && t0 != 7)) {
            byte t2 = Layout.tileAt(col - 1, row + 1);
            byte t3 = Layout.tileAt(col - 1, row);
            if ((t3 != -1 && t3 != 1 && t3 != 2 && t3 != 5) || (t2 != -1 && t2 != 3 && t2 != 2 && t2 != 4 && t2 != 6 && t2 != 7)) {
                return;
            }
            this.moveX(-4);
            if (this.posX - Layout.cameraX() < 60) {
                Layout.scrollX(-4);
            }
            return;
        }
        this.moveX(4);
        if (this.posX - Layout.cameraX() > 180) {
            Layout.scrollX(4);
        }
    }

    /**
     * Horizontal counterpart of moveUp: the sight left column and posY's row pick the tile, and
     * clearance puts the left edge one pixel inside the column.
     */
    private boolean moveLeft(int amount) {
        int col = this.sightLeftPx >> 4;
        int row = this.posY >> 4;
        int clearance = (col << 4) - this.sightLeftPx + 1;
        byte tile = Layout.tileAt(col, row);
        if (tile > 8) {
            this.moveX(amount);
            if (GameCanvas.flyerMode) {
                GameData.leaveFlyerMode();
            }
            Sprites.triggerTileEvent(tile);
            return true;
        }
        if (clearance > -amount) {
            byte left = Layout.tileAt(col - 1, row);
            if (GameCanvas.flyerMode) {
                if (left == -2) {
                    this.moveX(clearance);
                    return true;
                }
                return false;
            }
            if (left == -2 || left == 0 || left == 4 || left == 8 || left == 7) {
                this.moveX(clearance);
                this.avoidBlockLeft(col, row);
                return true;
            }
            // When the sight box spans two rows, it slides vertically, aligning the bottom to the
            // last pixel of posY's row or the top to its first pixel.
            int topCell = this.sightTopPx >> 4;
            if (topCell != this.sightBottomPx >> 4) {
                if (row == topCell) {
                    byte t = Layout.tileAt(col - 1, row + 1);
                    if (t == -2 || t == 0 || t == 4 || t == 8 || t == 7 || t == 1 || t == 5) {
                        this.moveX(clearance);
                        this.moveY((row + 1 << 4) - this.sightBottomPx - 1);
                        return true;
                    }
                } else {
                    byte t = Layout.tileAt(col - 1, row - 1);
                    if (t == -2 || t == 0 || t == 4 || t == 8 || t == 7 || t == 3 || t == 6) {
                        this.moveX(clearance);
                        this.moveY((row << 4) - this.sightTopPx);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Prefers moving 4px down after checking the next row, otherwise 4px up after checking the
     * previous row. The camera follows when the sprite ends under 100px from the view top or past
     * 240px.
     */
    private void avoidBlockLeft(int col, int row) {
        byte t0 = Layout.tileAt(col - 1, row + 1);
        byte t1 = Layout.tileAt(col, row + 1);
        if ((t1 != -1 && t1 != 3 && t1 != 4 && t1 != 7) || (t0 != -1 && t0 != 1 && t0 != 2 && t0 != 3 && t0 != 5 && t0 != 6)) {
            byte t2 = Layout.tileAt(col - 1, row - 1);
            byte t3 = Layout.tileAt(col, row - 1);
            if ((t3 != -1 && t3 != 1 && t3 != 4 && t3 != 8) || (t2 != -1 && t2 != 1 && t2 != 2 && t2 != 3 && t2 != 5 && t2 != 6)) {
                return;
            }
            this.moveY(-4);
            if (this.posY - Layout.cameraY() < 100) {
                Layout.scrollY(-4);
            }
            return;
        }
        this.moveY(4);
        if (this.posY - Layout.cameraY() > 240) {
            Layout.scrollY(4);
        }
    }

    /**
     * Mirror of moveLeft, with clearance measured to the last pixel of the current column.
     */
    private boolean moveRight(int amount) {
        int col = this.sightRightPx >> 4;
        int row = this.posY >> 4;
        int clearance = ((col + 1) << 4) - this.sightRightPx - 1;
        byte tile = Layout.tileAt(col, row);
        if (tile > 8) {
            this.moveX(-amount);
            if (GameCanvas.flyerMode) {
                GameData.leaveFlyerMode();
            }
            Sprites.triggerTileEvent(tile);
            return true;
        }
        if (clearance < amount) {
            byte right = Layout.tileAt(col + 1, row);
            if (GameCanvas.flyerMode) {
                if (right == -2) {
                    this.moveX(clearance);
                    return true;
                }
                return false;
            }
            if (right == -2 || right == 0 || right == 2 || right == 5 || right == 6) {
                this.moveX(clearance);
                this.avoidBlockRight(col, row);
                return true;
            }
            int topCell = this.sightTopPx >> 4;
            if (topCell != this.sightBottomPx >> 4) {
                if (row == topCell) {
                    byte t = Layout.tileAt(col + 1, row + 1);
                    if (t == -2 || t == 0 || t == 2 || t == 5 || t == 6 || t == 1 || t == 8) {
                        this.moveX(clearance);
                        this.moveY((row + 1 << 4) - this.sightBottomPx - 1);
                        return true;
                    }
                } else {
                    byte t = Layout.tileAt(col + 1, row - 1);
                    if (t == -2 || t == 0 || t == 2 || t == 5 || t == 6 || t == 3 || t == 7) {
                        this.moveX(clearance);
                        this.moveY((row << 4) - this.sightTopPx);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same down-then-up rule as avoidBlockLeft, testing the next column and this column.
     */
    private void avoidBlockRight(int col, int row) {
        byte t0 = Layout.tileAt(col + 1, row + 1);
        byte t1 = Layout.tileAt(col, row + 1);
        if ((t1 != -1 && t1 != 3 && t1 != 2 && t1 != 6) || (t0 != -1 && t0 != 1 && t0 != 3 && t0 != 4 && t0 != 7 && t0 != 8)) {
            byte t2 = Layout.tileAt(col + 1, row - 1);
            byte t3 = Layout.tileAt(col, row - 1);
            if ((t3 != -1 && t3 != 1 && t3 != 2 && t3 != 5) || (t2 != -1 && t2 != 1 && t2 != 3 && t2 != 4 && t2 != 7 && t2 != 8)) {
                return;
            }
            this.moveY(-4);
            if (this.posY - Layout.cameraY() < 100) {
                Layout.scrollY(-4);
            }
            return;
        }
        this.moveY(4);
        if (this.posY - Layout.cameraY() > 240) {
            Layout.scrollY(4);
        }
    }

    // Returns false once within 3px of the target on both axes.
    private boolean steerToward(int targetX, int targetY) {
        // Example: at speed 3, starting 4px right of and 1px below the target, it ends 1px right
        // and 2px above. Both gaps are then under 3, so it returns false.
        if (this.posX > targetX) {
            this.moveX(-this.speed);
        } else if (this.posX < targetX) {
            this.moveX(this.speed);
        }
        if (this.posY > targetY) {
            this.moveY(-this.speed);
        } else if (this.posY < targetY) {
            this.moveY(this.speed);
        }
        return Math.abs(this.posX - targetX) >= 3 || Math.abs(this.posY - targetY) >= 3;
    }

    private void updatePatrol() {
        // State -1 walks home at speed until within 3px, then restarts the patrol from the initial
        // steps. State 0 oscillates, and state 1 only switches to -1.
        switch (this.state) {
            case -1:
                if (!this.steerToward(this.homeX, this.homeY)) {
                    this.state = 0;
                    this.dx = this.startDx;
                    this.dy = this.startDy;
                    this.countX = 0;
                    this.countY = 0;
                }
                break;
            case 0:
                // Example: dx 2 with stepsX 3 moves on four ticks, 8px in all, before countX
                // exceeds 3 and dx flips to -2.
                if (this.dx != 0) {
                    ++this.countX;
                    this.moveX(this.dx);
                    if (this.countX > this.stepsX) {
                        this.countX = 0;
                        this.dx = (byte) -this.dx;
                    }
                }
                if (this.dy != 0) {
                    ++this.countY;
                    this.moveY(this.dy);
                    if (this.countY > this.stepsY) {
                        this.countY = 0;
                        this.dy = (byte) -this.dy;
                    }
                }
                break;
            case 1:
                this.state = -1;
                break;
        }
    }

    /**
     * Only inactive movers count. Once timer exceeds duration * 16, the mover reactivates at home
     * with its patrol steps and counters reset. Example: duration 5 reactivates on the 81st call.
     */
    public final void tickTimer() {
        if (this.inactive && this.isMover) {
            ++this.timer;
            if (this.timer > (this.duration << 4)) {
                this.timer = 0;
                this.inactive = false;
                this.setX(this.homeX);
                this.setY(this.homeY);
                this.dx = this.startDx;
                this.dy = this.startDy;
                this.countX = 0;
                this.countY = 0;
            }
        }
    }
}
