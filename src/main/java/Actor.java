/*
 * Models one fighter on the playfield, of kind 0 or one of kinds 1, 4, 5 and 6, as a state machine
 * that advances one tick per call, with a sprite table set and a hit box for each kind. The
 * constructor fills the frame tables and initLevel sets the hit box, reach and health. setWalk,
 * setAttack and setState start a state, and each update call advances it, moving the actor through
 * moveStep and choosing drawIndex. updateAI picks walks and attacks for idle actors of kinds 1, 2
 * and 4 to 8, and collidesWith resolves body blocking and strikes between two actors; onCollide
 * and startKnockback then turn, push and damage the target until checkDeath moves it to dying.
 * Position lives in two corners, posX/posY and boundX/boundY, which moveStep and updateBounds keep
 * width and height apart while also rebuilding the hit centre that paint, the hit tests and the AI
 * read.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor {
    public static final int ANIM_STAND = 0;
    public static final int ANIM_WALK = 1;
    public static final int ANIM_ATTACK = 2;
    public static final int ANIM_HURT = 3;
    public static final int ANIM_DEAD = 4;
    public static final int ANIM_JUMP = 5;
    public static final int ANIM_CAST = 6;
    public static final int ANIM_GUARD = 7;
    public static final int ANIM_RUN = 8;
    public static final int ANIM_FLY = 9;
    public static final int ACTION_NONE = 0;
    public static final int ACTION_SLASH = 1;
    public static final int ACTION_THRUST = 2;
    public static final int ACTION_SPIN = 3;
    public static final int ACTION_SHOT = 4;
    public static final int ACTION_BLOCK = 5;
    public static final int ACTION_BOMB = 6;
    public static final int ACTION_DASH = 7;
    public static final int ACTION_HEAL = 8;
    public static final int ACTION_SUMMON = 9;
    public static final int FACE_LEFT = 0;
    public static final int FACE_RIGHT = 1;
    public static final int FACE_UP = 2;
    public static final int FACE_DOWN = 3;
    public static final int FACE_DOWN_LEFT = 4;
    public static final int FACE_DOWN_RIGHT = 5;
    public static final int FACE_UP_LEFT = 6;
    public static final int FACE_UP_RIGHT = 7;
    public static final int SIDE_RIGHT = 1;
    public static final int SIDE_NONE = 0;
    public static final int SIDE_BACK = 2;
    public static final int SIDE_FRONT = 3;
    public static final int SIDE_NINE = 9;
    public static final int SIDE_FIVE = 5;
    public static final int SIDE_FOUR = 4;
    public static final int SIDE_EIGHT = 8;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_ARMORED = 1;
    public static final int STYLE_HEAVY = 2;
    public static final int STYLE_LIGHT = 3;
    public static final int STYLE_RANGED = 4;
    public static final int STYLE_MAGIC = 5;
    public static final int STYLE_SWIFT = 6;
    public static final int STYLE_BOSS = 7;
    public static final int TIER_0 = 0;
    public static final int TIER_1 = 1;
    public static final int TIER_2 = 2;
    public static final int TIER_3 = 3;
    public static final int TIER_4 = 4;
    public static final int TIER_SINGLE = 1;
    public static final int LIMIT_TEN = 10;
    public static final int LIMIT_SIX = 6;
    public static final int REACH_NEAR = 40;
    public static final int REACH_FAR = 70;
    public static final int SIZE_NEAR = 40;
    /**
     * Shared by every Actor and seeded from the clock, so the maxHealth rolls in initLevel, the
     * rolls in updateAI, chooseAction and rollAttack, and the low-health flash in drawFlash all
     * differ between runs.
     */
    public static Random RANDOM = new Random(System.currentTimeMillis());
    public int kind;
    /**
     * Behaviour state read by update and paint: 0 idle, 1 walking, 2 knocked back, 5 performing
     * actionKind, 7 dying, and 4 finished, where update and paint do nothing. States 3, 6, 8 and 9
     * also have branches in update.
     */
    public int state;
    /**
     * Direction index shared by movement, frame tables and hit tests. Values 0 to 3 select the
     * four blocks of each frame table. The diagonals 4, 5, 8 and 9 are handled by moveStep and
     * isFacing, and facing % 4 maps them onto block 0 (for 4 and 8) or block 1 (for 5 and 9).
     */
    public int facing;
    /**
     * Which action state 5 plays. startKnockback copies the attacker's value into the victim's
     * attackMode, so it also decides the damage and the push pattern.
     */
    public int actionKind;
    /**
     * Set from the attacker's actionKind, or to 1 by takeDamage, and read in state 2 to choose on
     * which updates the knockback push applies and which hit spark drawPose shows.
     */
    public int attackMode;
    public int level;
    /**
     * Top-left corner of the width × height sprite box; images are drawn here and the effect
     * helpers place their overlays as offsets from it.
     */
    public int posX;
    public int posY;
    /**
     * Centre of the hit box, rebuilt by updateBounds as a per-kind offset from posX/posY; hitHalfW
     * and hitHalfH from initLevel give its half extents for the overlap and reach tests.
     */
    public int hitX;
    public int hitY;
    public int hitHalfW;
    public int hitHalfH;
    /**
     * Bottom-right corner, kept at posX + width and posY + height. moveStep moves the corner on
     * the side of the motion and updateBounds derives the other one from it.
     */
    public int boundX;
    public int boundY;
    /**
     * Distance stepped during the current update, summed as positive amounts whatever the
     * direction. update clears it, and collidesWith and onCollide pass its negation back to
     * moveStep to undo the step, which also brings it back to zero.
     */
    public int moveX;
    public int moveY;
    /**
     * Snapshot of position and size taken by saveBounds at the end of each paint.
     */
    public int savedX;
    public int savedY;
    public int savedW;
    public int savedH;
    /**
     * Knockback distance per push, copied from the attacker's stepX/stepY by startKnockback or set
     * to 3 by takeDamage; paint also shifts the drawn sprite by it while in state 2.
     */
    public int pushX;
    public int pushY;
    /**
     * Distance of one stepForward or moveDir call; initLevel sets 4 on both axes for kinds 0, 1,
     * 4, 5 and 6.
     */
    public int stepX;
    public int stepY;
    public int cooldown;
    public int cooldownMax;
    public int rangeTimer;
    public int recoveryMax;
    public int speedBase;
    public int defense;
    public int evade;
    public int powerBase;
    public int agility;
    public int health;
    public int maxHealth;
    public int healthMax;
    public int hpBase;
    public int pathOffset;
    public int spawnDelay;
    /**
     * Position inside the current state's block of its frame table; update advances it once every
     * two calls.
     */
    public int frame;
    /**
     * Counter that alternates between 0 and 1 across calls. update uses it to pace frame, and
     * collidesWith and drawPose use it to single out one of the two updates a frame lasts.
     */
    public int tick;
    /**
     * Image index chosen by update and drawn by paint as imageArr[drawIndex].
     */
    public int drawIndex;
    /**
     * Counts close-range idle decisions in updateAI. Past 10 the actor stops wandering and may
     * attack; the count goes back to zero when the target is far or an attack starts.
     */
    private int aggroCount;
    /**
     * Frame tables of image indices. A table read by facing holds four equal blocks, one for each
     * facing 0 to 3, and is read as table[frame + (facing % 4) * length / 4]; the block length is
     * the number of frames the state lasts. Tables not filled by a kind's constructor branch stay
     * null.
     */
    private int[] idleFrames;
    private int[] walkFrames;
    private int[] knockbackFrames;
    private int[] hurtFrames;
    private int[] deadFrames;
    private int[] castFrames;
    private int[] guardFrames;
    private int[] runFrames;
    private int[] bodyFrames;
    private int[] shieldFrames;
    private int[] headFrames;
    private int[] bowFrames;
    private int[] summonFrames;
    private int[] fleeFrames;
    private int[] healFrames;
    private int[] dashFrames;
    /**
     * Margins used in collidesWith when this actor is the target: reach extends the attacker's hit
     * box along the attack direction and reachSlack widens it on the cross axis.
     */
    private int reach;
    private int reachSlack;
    /**
     * Sprite box size for the kind, fixed by the constructor. updateBounds keeps the two corners
     * this far apart, and the health bar is width - 4 pixels at full length.
     */
    private int width;
    private int height;
    /**
     * drawFlash state: flashing is set by a random roll, and flashTick counts paint calls 0 to 3
     * through the effect before both are reset.
     */
    private int flashTick = 0;
    private boolean flashing = false;

    /**
     * Fills the frame tables for kinds 0, 1, 4, 5 and 6, then calls initLevel for combat values
     * and full health. Kind 0 starts with facing 3; the other kinds keep the default facing 0. For
     * any other kind no table is filled and initLevel sets nothing, so maxHealth and health stay
     * 0.
     */
    public Actor(int kind, int level) {
        this.kind = kind;
        this.level = level;
        switch (kind) {
            case 0:
                this.facing = 3;
                this.width = 45;
                this.height = 44;
                // Kind 0 gets one idle frame per facing (4 entries), four walk frames (16), one
                // body frame, two shield frames, four head frames, three knockback frames and one
                // dead frame, plus a four-entry heal table that is read by frame alone.
                this.idleFrames = new int[4];
                this.walkFrames = new int[16];
                this.bodyFrames = new int[4];
                this.shieldFrames = new int[8];
                this.headFrames = new int[16];
                this.healFrames = new int[4];
                this.knockbackFrames = new int[12];
                this.deadFrames = new int[4];
                // Blocks of three, one block per facing. Facings 0 and 1 both use image 7, so left
                // and right share art; paint tells them apart by drawing facing 0 through
                // directGraphics with manipulation 8192.
                this.knockbackFrames[0] = 7;
                this.knockbackFrames[1] = 7;
                this.knockbackFrames[2] = 7;
                this.knockbackFrames[3] = 7;
                this.knockbackFrames[4] = 7;
                this.knockbackFrames[5] = 7;
                this.knockbackFrames[6] = 3;
                this.knockbackFrames[7] = 3;
                this.knockbackFrames[8] = 3;
                this.knockbackFrames[9] = 11;
                this.knockbackFrames[10] = 11;
                this.knockbackFrames[11] = 11;
                this.idleFrames[0] = 4;
                this.idleFrames[1] = 4;
                this.idleFrames[2] = 8;
                this.idleFrames[3] = 0;
                // Walk cycle of four frames per facing; for example, facing 3 shows images 0, 9,
                // 0, 10, and the walk ends when frame reaches 4.
                this.walkFrames[0] = 4;
                this.walkFrames[1] = 5;
                this.walkFrames[2] = 4;
                this.walkFrames[3] = 6;
                this.walkFrames[4] = 4;
                this.walkFrames[5] = 5;
                this.walkFrames[6] = 4;
                this.walkFrames[7] = 6;
                this.walkFrames[8] = 8;
                this.walkFrames[9] = 1;
                this.walkFrames[10] = 8;
                this.walkFrames[11] = 2;
                this.walkFrames[12] = 0;
                this.walkFrames[13] = 9;
                this.walkFrames[14] = 0;
                this.walkFrames[15] = 10;
                // Action 0 has one body frame per facing, so it ends on the second update.
                // shieldFrames (two per facing) and headFrames (four per facing) serve actions 2
                // and 3.
                this.bodyFrames[0] = 16;
                this.bodyFrames[1] = 16;
                this.bodyFrames[2] = 12;
                this.bodyFrames[3] = 19;
                this.shieldFrames[0] = 16;
                this.shieldFrames[1] = 17;
                this.shieldFrames[2] = 16;
                this.shieldFrames[3] = 17;
                this.shieldFrames[4] = 12;
                this.shieldFrames[5] = 13;
                this.shieldFrames[6] = 19;
                this.shieldFrames[7] = 20;
                this.headFrames[0] = 18;
                this.headFrames[1] = 17;
                this.headFrames[2] = 17;
                this.headFrames[3] = 17;
                this.headFrames[4] = 18;
                this.headFrames[5] = 17;
                this.headFrames[6] = 17;
                this.headFrames[7] = 17;
                this.headFrames[8] = 14;
                this.headFrames[9] = 15;
                this.headFrames[10] = 15;
                this.headFrames[11] = 15;
                this.headFrames[12] = 21;
                this.headFrames[13] = 22;
                this.headFrames[14] = 22;
                this.headFrames[15] = 22;
                // Read as healFrames[frame] with no facing block, so action 6 shows these four
                // images in this order whatever the facing.
                this.healFrames[0] = 12;
                this.healFrames[1] = 18;
                this.healFrames[2] = 21;
                this.healFrames[3] = 17;
                this.deadFrames[0] = 23;
                this.deadFrames[1] = 23;
                this.deadFrames[2] = 23;
                this.deadFrames[3] = 23;
                break;
            // Kind 1 alternates images 0 and 1 for idle and walk, two frames per facing. Its
            // bodyFrames give a three-frame action (1, 0, 0), and collidesWith counts frame 1 of
            // that action as the hit.
            case 1:
                this.width = 24;
                this.height = 50;
                this.idleFrames = new int[8];
                this.walkFrames = new int[8];
                this.deadFrames = new int[4];
                this.knockbackFrames = new int[8];
                this.bodyFrames = new int[12];
                this.bodyFrames[0] = 1;
                this.bodyFrames[1] = 0;
                this.bodyFrames[2] = 0;
                this.bodyFrames[3] = 1;
                this.bodyFrames[4] = 0;
                this.bodyFrames[5] = 0;
                this.bodyFrames[6] = 1;
                this.bodyFrames[7] = 0;
                this.bodyFrames[8] = 0;
                this.bodyFrames[9] = 1;
                this.bodyFrames[10] = 0;
                this.bodyFrames[11] = 0;
                this.idleFrames[0] = 0;
                this.idleFrames[1] = 1;
                this.idleFrames[2] = 0;
                this.idleFrames[3] = 1;
                this.idleFrames[4] = 0;
                this.idleFrames[5] = 1;
                this.idleFrames[6] = 0;
                this.idleFrames[7] = 1;
                this.walkFrames[0] = 0;
                this.walkFrames[1] = 1;
                this.walkFrames[2] = 0;
                this.walkFrames[3] = 1;
                this.walkFrames[4] = 0;
                this.walkFrames[5] = 1;
                this.walkFrames[6] = 0;
                this.walkFrames[7] = 1;
                this.deadFrames[0] = 0;
                this.deadFrames[1] = 0;
                this.deadFrames[2] = 0;
                this.deadFrames[3] = 0;
                this.knockbackFrames[0] = 0;
                this.knockbackFrames[1] = 0;
                this.knockbackFrames[2] = 0;
                this.knockbackFrames[3] = 0;
                this.knockbackFrames[4] = 0;
                this.knockbackFrames[5] = 0;
                this.knockbackFrames[6] = 0;
                this.knockbackFrames[7] = 0;
                break;
            // Kind 4 has a single idle frame, a two-frame walk and a four-frame action per facing;
            // collidesWith counts frame 2 of its action as the hit.
            case 4:
                this.width = 46;
                this.height = 38;
                this.idleFrames = new int[4];
                this.walkFrames = new int[8];
                this.deadFrames = new int[4];
                this.knockbackFrames = new int[8];
                this.bodyFrames = new int[16];
                this.bodyFrames[0] = 1;
                this.bodyFrames[1] = 0;
                this.bodyFrames[2] = 0;
                this.bodyFrames[3] = 0;
                this.bodyFrames[4] = 1;
                this.bodyFrames[5] = 0;
                this.bodyFrames[6] = 0;
                this.bodyFrames[7] = 0;
                this.bodyFrames[8] = 1;
                this.bodyFrames[9] = 0;
                this.bodyFrames[10] = 0;
                this.bodyFrames[11] = 0;
                this.bodyFrames[12] = 1;
                this.bodyFrames[13] = 0;
                this.bodyFrames[14] = 0;
                this.bodyFrames[15] = 0;
                this.idleFrames[0] = 0;
                this.idleFrames[1] = 0;
                this.idleFrames[2] = 0;
                this.idleFrames[3] = 0;
                this.walkFrames[0] = 0;
                this.walkFrames[1] = 1;
                this.walkFrames[2] = 0;
                this.walkFrames[3] = 1;
                this.walkFrames[4] = 0;
                this.walkFrames[5] = 1;
                this.walkFrames[6] = 0;
                this.walkFrames[7] = 1;
                this.deadFrames[0] = 0;
                this.deadFrames[1] = 0;
                this.deadFrames[2] = 0;
                this.deadFrames[3] = 0;
                this.knockbackFrames[0] = 0;
                this.knockbackFrames[1] = 0;
                this.knockbackFrames[2] = 0;
                this.knockbackFrames[3] = 0;
                this.knockbackFrames[4] = 0;
                this.knockbackFrames[5] = 0;
                this.knockbackFrames[6] = 0;
                this.knockbackFrames[7] = 0;
                break;
            // Kind 5 has its own images for each direction: left and right share images 9 to 11,
            // up uses 0 to 2 and down uses 3 to 5. Its action lasts six frames per facing and hits
            // on frame 3, and drawPoseB and drawBackFrames draw one projectile position for each
            // of the six frames.
            case 5:
                this.width = 49;
                this.height = 28;
                this.idleFrames = new int[4];
                this.walkFrames = new int[16];
                this.knockbackFrames = new int[8];
                this.deadFrames = new int[4];
                this.bodyFrames = new int[24];
                this.bodyFrames[0] = 10;
                this.bodyFrames[1] = 9;
                this.bodyFrames[2] = 10;
                this.bodyFrames[3] = 10;
                this.bodyFrames[4] = 10;
                this.bodyFrames[5] = 10;
                this.bodyFrames[6] = 10;
                this.bodyFrames[7] = 9;
                this.bodyFrames[8] = 10;
                this.bodyFrames[9] = 10;
                this.bodyFrames[10] = 10;
                this.bodyFrames[11] = 10;
                this.bodyFrames[12] = 1;
                this.bodyFrames[13] = 0;
                this.bodyFrames[14] = 1;
                this.bodyFrames[15] = 1;
                this.bodyFrames[16] = 1;
                this.bodyFrames[17] = 1;
                this.bodyFrames[18] = 4;
                this.bodyFrames[19] = 3;
                this.bodyFrames[20] = 4;
                this.bodyFrames[21] = 4;
                this.bodyFrames[22] = 4;
                this.bodyFrames[23] = 4;
                this.deadFrames[0] = 13;
                this.deadFrames[1] = 13;
                this.deadFrames[2] = 14;
                this.deadFrames[3] = 15;
                this.knockbackFrames[0] = 9;
                this.knockbackFrames[1] = 9;
                this.knockbackFrames[2] = 9;
                this.knockbackFrames[3] = 9;
                this.knockbackFrames[4] = 0;
                this.knockbackFrames[5] = 0;
                this.knockbackFrames[6] = 3;
                this.knockbackFrames[7] = 3;
                this.idleFrames[0] = 9;
                this.idleFrames[1] = 9;
                this.idleFrames[2] = 0;
                this.idleFrames[3] = 3;
                this.walkFrames[0] = 9;
                this.walkFrames[1] = 10;
                this.walkFrames[2] = 9;
                this.walkFrames[3] = 11;
                this.walkFrames[4] = 9;
                this.walkFrames[5] = 10;
                this.walkFrames[6] = 9;
                this.walkFrames[7] = 11;
                this.walkFrames[8] = 0;
                this.walkFrames[9] = 1;
                this.walkFrames[10] = 0;
                this.walkFrames[11] = 2;
                this.walkFrames[12] = 3;
                this.walkFrames[13] = 4;
                this.walkFrames[14] = 3;
                this.walkFrames[15] = 5;
                break;
            // Kind 6 reuses kind 5's idle, walk and knockback tables but has a two-frame action
            // (6/7 sideways, 8/13 up, 14/15 down) that hits on frame 1.
            case 6:
                this.width = 42;
                this.height = 43;
                this.idleFrames = new int[4];
                this.walkFrames = new int[16];
                this.knockbackFrames = new int[8];
                this.deadFrames = new int[4];
                this.bodyFrames = new int[8];
                this.bodyFrames[0] = 6;
                this.bodyFrames[1] = 7;
                this.bodyFrames[2] = 6;
                this.bodyFrames[3] = 7;
                this.bodyFrames[4] = 8;
                this.bodyFrames[5] = 13;
                this.bodyFrames[6] = 14;
                this.bodyFrames[7] = 15;
                this.deadFrames[0] = 12;
                this.deadFrames[1] = 12;
                this.deadFrames[2] = 12;
                this.deadFrames[3] = 12;
                this.knockbackFrames[0] = 9;
                this.knockbackFrames[1] = 9;
                this.knockbackFrames[2] = 9;
                this.knockbackFrames[3] = 9;
                this.knockbackFrames[4] = 0;
                this.knockbackFrames[5] = 0;
                this.knockbackFrames[6] = 3;
                this.knockbackFrames[7] = 3;
                this.idleFrames[0] = 9;
                this.idleFrames[1] = 9;
                this.idleFrames[2] = 0;
                this.idleFrames[3] = 3;
                this.walkFrames[0] = 9;
                this.walkFrames[1] = 10;
                this.walkFrames[2] = 9;
                this.walkFrames[3] = 11;
                this.walkFrames[4] = 9;
                this.walkFrames[5] = 10;
                this.walkFrames[6] = 9;
                this.walkFrames[7] = 11;
                this.walkFrames[8] = 0;
                this.walkFrames[9] = 1;
                this.walkFrames[10] = 0;
                this.walkFrames[11] = 2;
                this.walkFrames[12] = 3;
                this.walkFrames[13] = 4;
                this.walkFrames[14] = 3;
                this.walkFrames[15] = 5;
                break;
        }
        // Called last because initLevel's branches for kinds other than 0 read width and height to
        // set boundX and boundY.
        initLevel(level);
    }

    /**
     * Resets state to idle and sets the per-kind combat values: hit box half extents, step size,
     * reach and reachSlack, the four base stats and maxHealth, then refills health. It leaves
     * frame, tick and facing unchanged. Kinds 1, 4, 5 and 6 rebuild boundX/boundY from posX/posY,
     * while kind 0 relies on setPosition for that.
     */
    public void initLevel(int level) {
        this.level = level;
        this.state = 0;
        switch (this.kind) {
            case 0:
                this.hitHalfW = 6;
                this.hitHalfH = 5;
                this.stepX = 4;
                this.stepY = 4;
                this.reach = 15;
                this.reachSlack = 5;
                this.pathOffset = 0;
                this.spawnDelay = 50;
                this.defense = 6;
                this.evade = 6;
                this.powerBase = 6;
                this.agility = 6;
                this.maxHealth = 20;
                break;
            case 1:
                // Keeps the bottom-right corner consistent with the top-left one; just after
                // construction posX/posY are still 0, so this gives (width, height).
                this.boundX = this.posX + this.width;
                this.boundY = this.posY + this.height;
                this.hitHalfW = 10;
                this.hitHalfH = 12;
                this.stepX = 4;
                this.stepY = 4;
                this.reach = 25;
                this.reachSlack = 10;
                this.defense = 6;
                this.evade = 6;
                this.powerBase = 6;
                this.agility = 6;
                // Random health: base 20 plus Math.abs(nextInt()) % 10, typically 20 to 29. Kinds
                // 4, 5 and 6 use bases 40, 35 and 30 in the same way.
                this.maxHealth = (Math.abs(RANDOM.nextInt()) % 10) + 20;
                break;
            case 4:
                this.boundX = this.posX + this.width;
                this.boundY = this.posY + this.height;
                this.hitHalfW = 12;
                this.hitHalfH = 15;
                this.stepX = 4;
                this.stepY = 4;
                this.reach = 50;
                this.reachSlack = 10;
                this.defense = 6;
                this.evade = 6;
                this.powerBase = 6;
                this.agility = 6;
                this.maxHealth = (Math.abs(RANDOM.nextInt()) % 10) + 40;
                break;
            case 5:
                this.boundX = this.posX + this.width;
                this.boundY = this.posY + this.height;
                this.hitHalfW = 15;
                this.hitHalfH = 10;
                this.stepX = 4;
                this.stepY = 4;
                this.defense = 6;
                this.evade = 6;
                this.powerBase = 6;
                this.agility = 6;
                this.maxHealth = (Math.abs(RANDOM.nextInt()) % 10) + 35;
                this.reach = 40;
                this.reachSlack = 10;
                break;
            case 6:
                this.boundX = this.posX + this.width;
                this.boundY = this.posY + this.height;
                this.hitHalfW = 15;
                this.hitHalfH = 10;
                this.stepX = 4;
                this.stepY = 4;
                this.defense = 6;
                this.evade = 6;
                this.powerBase = 6;
                this.agility = 6;
                this.maxHealth = (Math.abs(RANDOM.nextInt()) % 10) + 30;
                this.reach = 30;
                this.reachSlack = 10;
                break;
        }
        // Full health for this level; initStats can later replace both values.
        this.health = this.maxHealth;
    }

    /**
     * Derives secondary values from the base stats, each measured from 10. With the value 6 that
     * initLevel gives every listed kind, healthMax = hpBase = 100 + (6 - 10) * 10 = 60, maxHealth
     * = health = 50 - 20 = 30, cooldown = cooldownMax = 20 - 8 = 12, rangeTimer = 16, recoveryMax
     * = 52 and speedBase = 6. It overwrites the maxHealth and health set by initLevel.
     */
    public void initStats() {
        this.healthMax = 100 + ((this.powerBase - 10) * 10);
        this.hpBase = this.healthMax;
        this.maxHealth = 50 + ((this.powerBase - 10) * 5);
        this.health = this.maxHealth;
        this.cooldown = 20 + ((this.defense - 10) * 2);
        this.cooldownMax = 20 + ((this.agility - 10) * 2);
        this.rangeTimer = 10 + this.evade;
        this.recoveryMax = 60 + ((this.agility - 10) * 2);
        this.speedBase = this.powerBase;
    }

    /**
     * Places the top-left corner and derives the bottom-right one; the hit centre is not rebuilt
     * until the next moveStep or updateBounds call.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.boundX = this.posX + this.width;
        this.boundY = this.posY + this.height;
    }

    /**
     * Starts the given state at its first frame.
     */
    public void setState(int newState) {
        this.state = newState;
        this.frame = 0;
        this.tick = 0;
    }

    /**
     * Enters state 5 with the given action at its first frame; update plays the matching table
     * once and then returns to idle.
     */
    public void setAttack(int kind) {
        this.state = 5;
        this.actionKind = kind;
        this.frame = 0;
        this.tick = 0;
    }

    /**
     * Starts one walk cycle in the given direction; update steps on each call and falls back to
     * idle when the walk block ends.
     */
    public void setWalk(int direction) {
        this.state = 1;
        this.facing = direction;
        this.frame = 0;
        this.tick = 0;
    }

    /**
     * Brings a free slot back into play at the position just set: state 0, full health and the
     * bounds rebuilt from posX/posY, with the delay kept in spawnDelay.
     */
    public void respawn(int delay) {
        initLevel(this.level);
        this.spawnDelay = delay;
    }

    /**
     * Takes one step in a given direction without changing facing.
     */
    public void moveDir(int direction) {
        moveStep(direction, this.stepX, this.stepY);
    }

    /**
     * One step along the current facing; update uses it for walking and for lunging actions.
     */
    public void stepForward() {
        moveStep(this.facing, this.stepX, this.stepY);
    }

    /**
     * Moves by dx/dy in one of eight directions by changing only the corner on the side of the
     * motion, then lets updateBounds derive the other corner and the hit centre. 0 is left, 1
     * right, 2 up, 3 down, 4 left and up, 5 right and down, 8 left and down, 9 right and up; any
     * other value moves nothing. Negative dx/dy move the opposite way, which is how a step is
     * undone and how knockback pushes against facing. Example: width 24 at posX 100 (boundX 124),
     * direction 0, dx 4 gives boundX 120 and then posX 96.
     */
    public void moveStep(int direction, int dx, int dy) {
        switch (direction) {
            case 0:
                this.boundX -= dx;
                this.moveX += dx;
                break;
            case 1:
                this.posX += dx;
                this.moveX += dx;
                break;
            case 2:
                this.boundY -= dy;
                this.moveY += dy;
                break;
            case 3:
                this.posY += dy;
                this.moveY += dy;
                break;
            case 4:
                this.boundX -= dx;
                this.boundY -= dy;
                this.moveX += dx;
                this.moveY += dy;
                break;
            case 5:
                this.posX += dx;
                this.boundY += dy;
                this.moveX += dx;
                this.moveY += dy;
                break;
            case 8:
                this.boundX -= dx;
                this.boundY += dy;
                this.moveX += dx;
                this.moveY += dy;
                break;
            case 9:
                this.posX += dx;
                this.boundY -= dy;
                this.moveX += dx;
                this.moveY += dy;
                break;
        }
        // Needed after every branch: without it the corner not touched above would keep its old
        // value and the box would change size.
        updateBounds(direction);
    }

    /**
     * Pairs each movement direction with its reverse (0 and 1, 2 and 3, 4 and 5, 8 and 9); any
     * other value returns -1.
     */
    public static int oppositeFacing(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 5;
            case 5:
                return 4;
            case 8:
                return 9;
            case 9:
                return 8;
            default:
                return -1;
        }
    }

    /**
     * Advances the current state by one tick. It clears this update's movement and paces the frame
     * counter. Then, depending on the state, it loops the animation, steps the actor, or ends the
     * state and returns to idle, leaving the image to draw in drawIndex. States that step call
     * moveStep, so posX/posY and the hit centre can change here.
     */
    public void update() {
        this.moveX = 0;
        this.moveY = 0;
        // Frame pacing: tick goes from 0 to 1, and on the next call it passes 1, wraps to 0 and
        // advances frame. A state whose block has n frames therefore ends on its 2n-th call; for
        // example, a four-frame walk ends on the 8th.
        this.tick++;
        if (this.tick > 1) {
            this.tick = 0;
            this.frame++;
        }
        switch (this.state) {
            // Idle loops its block. For kind 0 the block is one entry long, so frame stays 0 and
            // only facing picks the image.
            case 0:
                if (this.frame >= this.idleFrames.length / 4) {
                    this.frame = 0;
                    this.tick = 0;
                }
                // Example: kind 1 idle (8 entries, two per facing) with facing 3 at frame 1 reads
                // idleFrames[1 + 3 * 8 / 4] = idleFrames[7].
                this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                return;
            // Walk makes one pass through its block, then goes idle. Kind 0, with four frames,
            // takes 8 calls and 8 steps of 4, 32 pixels in all; kind 1, with two frames, takes 4
            // steps, 16 pixels.
            case 1:
                if (this.frame >= this.walkFrames.length / 4) {
                    this.frame = 0;
                    this.tick = 0;
                    this.state = 0;
                } else {
                    this.drawIndex = this.walkFrames[this.frame + ((this.facing % 4) * this.walkFrames.length / 4)];
                }
                // Runs on the closing call too, so the last step is taken after the state has
                // already been set back to 0.
                stepForward();
                return;
            // State 2 is the knocked-back state. It lasts knockbackFrames.length / 4 frames, which
            // is 3 for kind 0 and 2 for the others. On the updates chosen by attackMode it moves
            // against the facing by pushX/pushY.
            case 2:
                if (this.frame >= this.knockbackFrames.length / 4) {
                    this.state = 0;
                    this.frame = 0;
                    this.tick = 0;
                    return;
                }
                this.drawIndex = this.knockbackFrames[this.frame + ((this.facing % 4) * this.knockbackFrames.length / 4)];
                // moveStep with the negated push moves opposite to facing; onCollide has just
                // turned the victim toward the attacker, so this pushes it away from the attacker.
                switch (this.attackMode) {
                    // Mode 0 pushes only kind 0, on every update of the state; other kinds do not
                    // move.
                    case 0:
                        if (this.kind == 0) {
                            moveStep(this.facing, -this.pushX, -this.pushY);
                            return;
                        }
                        return;
                    case 1:
                        moveStep(this.facing, -this.pushX, -this.pushY);
                        return;
                    // Mode 2 pushes actors other than kind 0 while frame is 0 or 1. For kind 1
                    // with pushX 4 that is calls 1, 2 and 3 (frame 0 once, then frame 1 twice), 12
                    // pixels in all.
                    case 2:
                        if (this.kind != 0 && this.frame == 0) {
                            moveStep(this.facing, -this.pushX, -this.pushY);
                        }
                        if (this.kind != 0 && this.frame == 1) {
                            moveStep(this.facing, -this.pushX, -this.pushY);
                            return;
                        }
                        return;
                    // Mode 3 pushes once on frame 0 and three times as far on frame 1. For kind 1
                    // with pushX 4 that is 4 pixels on call 1 and 12 on calls 2 and 3, 28 pixels
                    // in all.
                    case 3:
                        if (this.kind != 0) {
                            if (this.frame == 0) {
                                moveStep(this.facing, -this.pushX, -this.pushY);
                                return;
                            } else {
                                if (this.frame == 1) {
                                    moveStep(this.facing, -(this.pushX * 3), -(this.pushY * 3));
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 3:
                if (this.frame >= this.hurtFrames.length / 4) {
                    this.frame = 0;
                    this.tick = 0;
                }
                this.drawIndex = this.hurtFrames[this.frame + ((this.facing % 4) * this.hurtFrames.length / 4)];
                return;
            case 4:
            default:
                return;
            // Action playback: each action plays its table once, then resets to idle and picks the
            // first idle image, so the closing call still leaves a drawIndex for the new state.
            case 5:
                switch (this.actionKind) {
                    case 0:
                        if (this.frame >= this.bodyFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        this.drawIndex = this.bodyFrames[this.frame + ((this.facing % 4) * this.bodyFrames.length / 4)];
                        return;
                    case 1:
                        if (this.frame >= this.fleeFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        stepForward();
                        this.drawIndex = this.fleeFrames[this.frame + ((this.facing % 4) * this.fleeFrames.length / 4)];
                        return;
                    // Action 2 lunges one step while frame is 0, which is on the first call only.
                    case 2:
                        if (this.frame >= this.shieldFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        if (this.frame == 0) {
                            stepForward();
                        } else if (this.frame == 1) {
                        }
                        this.drawIndex = this.shieldFrames[this.frame + ((this.facing % 4) * this.shieldFrames.length / 4)];
                        return;
                    // Action 3 steps forward on both calls that frame 1 lasts, two steps in all.
                    case 3:
                        if (this.frame >= this.headFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        if (this.frame != 0 && this.frame == 1) {
                            stepForward();
                        }
                        this.drawIndex = this.headFrames[this.frame + ((this.facing % 4) * this.headFrames.length / 4)];
                        return;
                    case 4:
                        if (this.frame >= this.bowFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        stepForward();
                        stepForward();
                        this.drawIndex = this.bowFrames[this.frame + ((this.facing % 4) * this.bowFrames.length / 4)];
                        return;
                    case 5:
                        if (this.frame >= this.summonFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        stepForward();
                        stepForward();
                        stepForward();
                        this.drawIndex = this.summonFrames[this.frame + ((this.facing % 4) * this.summonFrames.length / 4)];
                        return;
                    // Action 6 plays healFrames by frame alone, so its four frames end on the 8th
                    // call for every facing.
                    case 6:
                        if (this.frame >= this.healFrames.length) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        this.drawIndex = this.healFrames[this.frame];
                        return;
                    case 7:
                        if (this.frame >= this.dashFrames.length / 4) {
                            this.frame = 0;
                            this.tick = 0;
                            this.state = 0;
                            this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                            return;
                        }
                        this.drawIndex = this.dashFrames[this.frame + ((this.facing % 4) * this.dashFrames.length / 4)];
                        return;
                    default:
                        return;
                }
            case 6:
                if (this.frame >= this.castFrames.length) {
                    this.frame = 0;
                    this.tick = 0;
                    this.state = 0;
                    return;
                }
                this.drawIndex = this.castFrames[this.frame];
                return;
            // Dying shows the first image of the facing's dead block until frame passes 6, then
            // moves to state 4 with frame reset; from frame 0, frame 7 arrives on the 14th call.
            // checkDeath does not reset frame, so the count continues from where the previous
            // state left it.
            case 7:
                if (this.frame > 6) {
                    this.frame = 0;
                    this.tick = 0;
                    this.state = 4;
                    return;
                }
                this.drawIndex = this.deadFrames[(this.facing % 4) * this.deadFrames.length / 4];
                return;
            case 8:
                if (this.frame >= this.guardFrames.length / 4) {
                    this.frame = 0;
                    this.tick = 0;
                    this.state = 0;
                    this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                    return;
                }
                this.drawIndex = this.guardFrames[this.frame + ((this.facing % 4) * this.guardFrames.length / 4)];
                return;
            case 9:
                if (this.frame >= this.runFrames.length / 4) {
                    this.frame = 0;
                    this.tick = 0;
                    this.state = 0;
                    this.drawIndex = this.idleFrames[this.frame + ((this.facing % 4) * this.idleFrames.length / 4)];
                    return;
                }
                this.drawIndex = this.runFrames[this.frame + ((this.facing % 4) * this.runFrames.length / 4)];
                return;
        }
    }

    /**
     * Reapplies updateBounds with the current facing, deriving one corner from the other and
     * rebuilding the hit centre; the x and y arguments are not read.
     */
    public void syncBounds(int x, int y) {
        updateBounds(this.facing);
    }

    /**
     * Derives the corners from whichever one moveStep changed. For 0, 4 and 8, boundX/boundY lead
     * and posX/posY follow; for 1, 5 and 9, posX and boundY lead. Direction 2 takes posY from
     * boundY, direction 3 takes boundY from posY, and other values change neither corner. The hit
     * centre is then set from posX/posY.
     */
    public void updateBounds(int direction) {
        if (direction == 0 || direction == 4 || direction == 8) {
            this.posX = this.boundX - this.width;
            this.posY = this.boundY - this.height;
        } else if (direction != 1 && direction != 9 && direction != 5) {
            if (direction == 2) {
                this.posY = this.boundY - this.height;
            } else if (direction == 3) {
                this.boundY = this.posY + this.height;
            }
        } else {
            this.boundX = this.posX + this.width;
            this.posY = this.boundY - this.height;
        }
        // Hit centre offset for each kind; for example, kind 0 at (100, 50) has its centre at
        // (122, 81). Kinds without a branch keep their previous hitX/hitY.
        if (this.kind == 0) {
            this.hitX = this.posX + 22;
            this.hitY = this.posY + 31;
        } else if (this.kind == 4) {
            this.hitX = this.posX + 23;
            this.hitY = this.posY + 20;
        } else if (this.kind == 5) {
            this.hitX = this.posX + 24;
            this.hitY = this.posY + 14;
        } else if (this.kind == 6) {
            this.hitX = this.posX + 21;
            this.hitY = this.posY + 21;
        } else if (this.kind == 1) {
            this.hitX = this.posX + 12;
            this.hitY = this.posY + 15;
        }
    }

    /**
     * Low-health flash for kinds 4 and 1. Once started it spans four paint calls: the calls with
     * flashTick 0, 1 and 2 draw a region of GameCanvas.blinkImage near the sprite, the fourth
     * draws nothing, and then the flash clears. It counts paint calls, not updates.
     */
    private void drawFlash(Graphics graphics) {
        // Start test: only between flashes, only below 10 health, and only when the roll lands on
        // 5, about one paint call in ten.
        if ((this.kind == 4 || this.kind == 1) && this.flashTick == 0 && this.health < 10 && Math.abs(RANDOM.nextInt()) % 10 == 5) {
            this.flashing = true;
        }
        if (this.flashing) {
            if (this.flashTick == 0) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 7, this.posY + 1, 59, 0, 32, 29);
                } else if (this.kind == 1) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX - 4, this.posY - 5, 59, 0, 32, 29);
                }
            } else if (this.flashTick == 1) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 9, this.posY + 2, 91, 0, 30, 29);
                } else if (this.kind == 1) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX - 2, this.posY - 4, 91, 0, 30, 29);
                }
            } else if (this.flashTick == 2) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 9, this.posY + 2, 94, 29, 30, 29);
                } else if (this.kind == 1) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX - 2, this.posY - 4, 94, 29, 30, 29);
                }
            }
            this.flashTick++;
            if (this.flashTick > 3) {
                this.flashTick = 0;
                this.flashing = false;
            }
        }
    }

    /**
     * Draws one actor for the current frame. The order matters: the health bar, the state-5
     * effects that sit behind the body, the body image, kind 1's facing layer, the low-health
     * flash, and then drawPose's front effects, death bursts and hit sparks. In state 2 all of
     * this is drawn shifted back by pushX/pushY, and the shift is undone before saveBounds records
     * the position.
     */
    public void paint(Graphics graphics, Image[] imageArr) {
        // && binds tighter than ||, so actors other than kind 0 vanish from frame 5 of dying, and
        // state 4 hides every kind.
        if (this.kind != 0 && this.frame >= 5 && this.state == 7 || this.state == 4) {
            return;
        }
        // Kind 0 is drawn on only the middle one of its three knockback frames, so it blinks while
        // being pushed.
        if (this.state == 2 && this.frame != 1 && this.kind == 0) {
            return;
        }
        // Temporary draw offset on both axes; for example, a push of 3 draws everything 3 pixels
        // left and up. It is reversed after drawPose.
        if (this.state == 2) {
            this.posX -= this.pushX;
            this.posY -= this.pushY;
        }
        drawHealthBar(graphics);
        // Effect layers that go behind the body in state 5. For kinds 1, 4, 5 and 6 these helpers
        // draw only the facing-2 variant; their other facings are drawn over the body by drawPose.
        if (this.kind == 0 && this.state == 5) {
            drawBodyPose(graphics, imageArr);
        } else if (this.kind == 5 && this.state == 5) {
            drawBackFrames(graphics, imageArr);
        } else if (this.kind == 4 && this.state == 5) {
            drawLowFrames(graphics, imageArr);
        } else if (this.kind == 1 && this.state == 5) {
            drawTopFrames(graphics, imageArr);
        } else if (this.kind == 6 && this.state == 5) {
            drawAimEffect(graphics, imageArr);
        }
        // Kind 0's action 6 draws frame 1 through directGraphics with manipulation 8192 and its
        // other frames plainly. Otherwise facing 0 uses manipulation 8192 for every kind except 1,
        // so the left/right images the tables share serve facing 0 too. Kind 1 draws images 0 and
        // 1 20 pixels lower, and image 0 also 2 pixels to the right.
        if (this.kind == 0 && this.state == 5 && this.actionKind == 6) {
            if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[this.drawIndex], this.posX, this.posY, 0, 8192);
            } else {
                graphics.drawImage(imageArr[this.drawIndex], this.posX, this.posY, 0);
            }
        } else if (this.facing == 0 && this.kind != 1) {
            GameCanvas.directGraphics.drawImage(imageArr[this.drawIndex], this.posX, this.posY, 0, 8192);
        } else if (this.kind == 1 && this.drawIndex == 0) {
            graphics.drawImage(imageArr[this.drawIndex], this.posX + 2, this.posY + 20, 0);
        } else if (this.kind == 1 && this.drawIndex == 1) {
            graphics.drawImage(imageArr[this.drawIndex], this.posX + 0, this.posY + 20, 0);
        } else {
            graphics.drawImage(imageArr[this.drawIndex], this.posX, this.posY, 0);
        }
        // Kind 1 draws a second layer over its body: image 5 for the sideways facings (through
        // directGraphics 8192 for facing 0), image 6 for up and image 7 for down.
        if (this.kind == 1) {
            if (this.facing == 1) {
                graphics.drawImage(imageArr[5], this.posX, this.posY, 0);
            } else if (this.facing == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[5], this.posX, this.posY, 0, 8192);
            } else if (this.facing == 2) {
                graphics.drawImage(imageArr[6], this.posX, this.posY, 0);
            } else if (this.facing == 3) {
                graphics.drawImage(imageArr[7], this.posX, this.posY, 0);
            }
        }
        drawFlash(graphics);
        drawPose(graphics, imageArr);
        // Reverses the state-2 offset so the rest of the game keeps the true position.
        if (this.state == 2) {
            this.posX += this.pushX;
            this.posY += this.pushY;
        }
        // Runs after the offset is undone, so the saved values are the logical position, not the
        // drawn one.
        saveBounds();
    }

    /**
     * For every kind except 0, draws a filled bar (width - 4) * health / maxHealth pixels wide
     * just above the sprite, with an outline at full width. Example: kind 4 (width 46) at 20 of 45
     * health fills 42 * 20 / 45 = 18 pixels.
     */
    private void drawHealthBar(Graphics graphics) {
        if (this.kind != 0) {
            graphics.setColor(16711680);
            graphics.fillRect(this.posX + 2, this.posY - 2, (((this.width - 4) * this.health) / this.maxHealth), 3);
            graphics.setColor(8388608);
            graphics.drawRect(this.posX + 2, this.posY - 2, this.width - 4, 3);
        }
    }

    /**
     * Front layer drawn after the body. In state 5 it calls each kind's helper for the facings
     * that are not drawn behind the body; kind 0's state-5 layer is drawn earlier by drawBodyPose.
     * It also draws the dying burst for kinds 4 and 1 and, in state 2, their hit sparks.
     */
    private void drawPose(Graphics graphics, Image[] imageArr) {
        if (this.kind != 0 || this.state != 5) {
            if (this.kind == 5 && this.state == 5) {
                drawPoseB(graphics, imageArr);
            } else if (this.kind == 4 && this.state == 5) {
                drawPoseFrames(graphics, imageArr);
            } else if (this.kind == 1 && this.state == 5) {
                drawSideFrames(graphics, imageArr);
            } else if (this.kind == 6 && this.state == 5) {
                drawOverlayA(graphics, imageArr);
            } else if (this.kind == 4) {
                // Dying burst over frames 1 to 5: images 2, 3, 4, 3, 2 at the sprite position.
                // Kind 1 below draws the same sequence 10 pixels further left.
                if (this.state == 7) {
                    if (this.frame == 1) {
                        graphics.drawImage(imageArr[2], this.posX, this.posY, 0);
                    } else if (this.frame == 2) {
                        graphics.drawImage(imageArr[3], this.posX, this.posY, 0);
                    } else if (this.frame == 3) {
                        graphics.drawImage(imageArr[4], this.posX, this.posY, 0);
                    } else if (this.frame == 4) {
                        graphics.drawImage(imageArr[3], this.posX, this.posY, 0);
                    } else if (this.frame == 5) {
                        graphics.drawImage(imageArr[2], this.posX, this.posY, 0);
                    }
                }
            } else if (this.kind == 1 && this.state == 7) {
                if (this.frame == 1) {
                    graphics.drawImage(imageArr[2], this.posX - 10, this.posY, 0);
                } else if (this.frame == 2) {
                    graphics.drawImage(imageArr[3], this.posX - 10, this.posY, 0);
                } else if (this.frame == 3) {
                    graphics.drawImage(imageArr[4], this.posX - 10, this.posY, 0);
                } else if (this.frame == 4) {
                    graphics.drawImage(imageArr[3], this.posX - 10, this.posY, 0);
                } else if (this.frame == 5) {
                    graphics.drawImage(imageArr[2], this.posX - 10, this.posY, 0);
                }
            }
        }
        // Hit sparks for kinds 4 and 1 in state 2, chosen by attackMode, frame and tick. Mode 0 on
        // frame 0, and mode 2 on frame 0 with tick 0, give a small spark; mode 2 on frame 1 with
        // tick 1 gives a larger one; mode 3 shows two regions on frame 0 with tick 0 and tick 1.
        // Each is a region of GameCanvas.blinkImage placed from the position paint has already
        // shifted.
        if (this.kind != 0 && this.state == 2) {
            if ((this.attackMode == 0 && this.frame == 0) || (this.attackMode == 2 && this.frame == 0 && this.tick == 0)) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 13, this.posY + 3, 0, 0, 19, 24);
                    return;
                } else {
                    if (this.kind == 1) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 4, this.posY - 2, 0, 0, 19, 24);
                        return;
                    }
                    return;
                }
            }
            if (this.attackMode == 2 && this.frame == 1 && this.tick == 1) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 3, this.posY - 7, 19, 0, 40, 38);
                    return;
                } else {
                    if (this.kind == 1) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX - 8, this.posY - 12, 19, 0, 40, 38);
                        return;
                    }
                    return;
                }
            }
            if (this.attackMode == 3 && this.frame == 0 && this.tick == 0) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX + 10, this.posY, 0, 38, 40, 38);
                    return;
                } else {
                    if (this.kind == 1) {
                        GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX - 3, this.posY - 5, 0, 38, 40, 38);
                        return;
                    }
                    return;
                }
            }
            if (this.attackMode == 3 && this.frame == 0 && this.tick == 1) {
                if (this.kind == 4) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX, this.posY - 10, 39, 38, 55, 47);
                } else if (this.kind == 1) {
                    GameCanvas.drawImageClipped(graphics, GameCanvas.blinkImage, this.posX - 12, this.posY - 15, 39, 38, 55, 47);
                }
            }
        }
    }

    /**
     * Kind 6 action while facing up: on frame 1 image 16 is drawn through directGraphics with
     * manipulation 90, before the body so it lies underneath.
     */
    private void drawAimEffect(Graphics graphics, Image[] imageArr) {
        if (this.facing == 2 && this.frame == 1) {
            GameCanvas.directGraphics.drawImage(imageArr[16], this.posX + 15, this.posY + -33, 0, 90);
        }
    }

    /**
     * Kind 6 action for facings 1, 0 and 3, drawn in front of the body on frame 1, the frame
     * collidesWith counts as the hit. Right uses plain drawImage, left uses manipulation 8192 at
     * the opposite offset, and down uses manipulation 270.
     */
    private void drawOverlayA(Graphics graphics, Image[] imageArr) {
        if (this.facing == 1) {
            if (this.frame == 1) {
                graphics.drawImage(imageArr[16], this.posX + 30, this.posY + 16, 0);
                return;
            }
            return;
        }
        if (this.facing == 0) {
            if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[16], this.posX + -25, this.posY + 16, 0, 8192);
                return;
            }
            return;
        }
        if (this.facing == 3 && this.frame == 1) {
            GameCanvas.directGraphics.drawImage(imageArr[16], this.posX + 8, this.posY + 24, 0, 270);
        }
    }

    /**
     * Kind 1 action while facing up: images 8, 9 and 10 on frames 0 to 2, drawn with manipulation
     * 270 above the sprite and behind it.
     */
    private void drawTopFrames(Graphics graphics, Image[] imageArr) {
        if (this.facing == 2) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX, this.posY + -37, 0, 270);
            } else if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[9], this.posX, this.posY + -41, 0, 270);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[10], this.posX, this.posY + -40, 0, 270);
            }
        }
    }

    /**
     * Kind 1 action for right, left and down, with images 8 to 10 across its three frames. Right
     * draws plainly 22 pixels right of posX, left uses manipulation 8192 37 to 41 pixels left of
     * it, and down uses manipulation 90.
     */
    private void drawSideFrames(Graphics graphics, Image[] imageArr) {
        if (this.facing == 1) {
            if (this.frame == 0) {
                graphics.drawImage(imageArr[8], this.posX + 22, this.posY + 0, 0);
                return;
            } else if (this.frame == 1) {
                graphics.drawImage(imageArr[9], this.posX + 22, this.posY + 0, 0);
                return;
            } else {
                if (this.frame == 2) {
                    graphics.drawImage(imageArr[10], this.posX + 22, this.posY + 0, 0);
                    return;
                }
                return;
            }
        }
        if (this.facing == 0) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + -37, this.posY, 0, 8192);
            } else if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[9], this.posX + -41, this.posY, 0, 8192);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[10], this.posX + -40, this.posY, 0, 8192);
            }
        } else if (this.facing == 3) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + 3, this.posY + 5, 0, 90);
            } else if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[9], this.posX + 2, this.posY + 5, 0, 90);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[10], this.posX + 2, this.posY + 5, 0, 90);
            }
        }
    }

    /**
     * Kind 4 action while facing up: images 5 to 8 over its four frames with manipulation 270,
     * drawn behind the body.
     */
    private void drawLowFrames(Graphics graphics, Image[] imageArr) {
        if (this.facing == 2) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[5], this.posX + 13, this.posY + 1, 0, 270);
            } else if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + 12, this.posY + -40, 0, 270);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[7], this.posX + 13, this.posY + -34, 0, 270);
            } else if (this.frame == 3) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + 17, this.posY + -24, 0, 270);
            }
        }
    }

    /**
     * Kind 4 action for right, left and down: images 5 to 8 over frames 0 to 3, each frame at its
     * own offset; left uses manipulation 8192 and down uses manipulation 90.
     */
    private void drawPoseFrames(Graphics graphics, Image[] imageArr) {
        if (this.facing == 1) {
            if (this.frame == 0) {
                graphics.drawImage(imageArr[5], this.posX + 22, this.posY + 6, 0);
            } else if (this.frame == 1) {
                graphics.drawImage(imageArr[6], this.posX + 27, this.posY + 6, 0);
            } else if (this.frame == 2) {
                graphics.drawImage(imageArr[7], this.posX + 31, this.posY + 7, 0);
            } else if (this.frame == 3) {
                graphics.drawImage(imageArr[8], this.posX + 22, this.posY + 11, 0);
            }
        } else if (this.facing == 0) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[5], this.posX + 2, this.posY + 6, 0, 8192);
            } else if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + -48, this.posY + 6, 0, 8192);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[7], this.posX + -42, this.posY + 7, 0, 8192);
            } else if (this.frame == 3) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + -32, this.posY + 11, 0, 8192);
            }
        } else if (this.facing == 3) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[5], this.posX + 13, this.posY + 11, 0, 90);
            } else if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + 12, this.posY + 9, 0, 90);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[7], this.posX + 14, this.posY + 13, 0, 90);
            } else if (this.frame == 3) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + 17, this.posY + 10, 0, 90);
            }
        }
    }

    /**
     * Kind 5 action while facing up. Frames 0 and 1 draw image 6 with manipulation 270, 15 pixels
     * higher on frame 1; frames 2 to 5 draw images 7, 8, 12 and 16 without manipulation, 30 pixels
     * above their base offsets.
     */
    private void drawBackFrames(Graphics graphics, Image[] imageArr) {
        if (this.facing == 2) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + 18, this.posY + -6, 0, 270);
            }
            if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + 18, (this.posY + -6) - 15, 0, 270);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[7], this.posX + 9, (this.posY + -16) - 30, 0, 0);
            } else if (this.frame == 3) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + 6, (this.posY + -10) - 30, 0, 0);
            } else if (this.frame == 4) {
                GameCanvas.directGraphics.drawImage(imageArr[12], this.posX + 1, (this.posY + -10) - 30, 0, 0);
            } else if (this.frame == 5) {
                GameCanvas.directGraphics.drawImage(imageArr[16], this.posX + 11, (this.posY + -10) - 30, 0, 0);
            }
        }
    }

    /**
     * Kind 5 action for right, left and down: image 6 on frame 0, moved 15 pixels further out on
     * frame 1, then images 7, 8, 12 and 16 on frames 2 to 5 moved 30 pixels out. Frame 3, the one
     * collidesWith counts as the hit, is already at the far position. Left uses manipulation 8192
     * throughout; down uses 90 only for the first two frames.
     */
    private void drawPoseB(Graphics graphics, Image[] imageArr) {
        if (this.facing == 1) {
            if (this.frame == 0) {
                graphics.drawImage(imageArr[6], this.posX + 39, this.posY + 4, 0);
            }
            if (this.frame == 1) {
                graphics.drawImage(imageArr[6], (this.posX + 39) + 15, this.posY + 4, 0);
            } else if (this.frame == 2) {
                graphics.drawImage(imageArr[7], (this.posX + 32) + 30, this.posY + -3, 0);
            } else if (this.frame == 3) {
                graphics.drawImage(imageArr[8], (this.posX + 28) + 30, this.posY + 3, 0);
            } else if (this.frame == 4) {
                graphics.drawImage(imageArr[12], (this.posX + 34) + 30, this.posY + 3, 0);
            } else if (this.frame == 5) {
                graphics.drawImage(imageArr[16], (this.posX + 34) + 30, this.posY + 3, 0);
            }
        } else if (this.facing == 0) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + -8, this.posY + 4, 0, 8192);
            }
            if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[6], (this.posX + -8) - 15, this.posY + 4, 0, 8192);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[7], (this.posX + -17) - 30, this.posY + -3, 0, 8192);
            } else if (this.frame == 3) {
                GameCanvas.directGraphics.drawImage(imageArr[8], (this.posX + -17) - 30, this.posY + 3, 0, 8192);
            } else if (this.frame == 4) {
                GameCanvas.directGraphics.drawImage(imageArr[12], (this.posX + -16) - 30, this.posY + 3, 0, 8192);
            } else if (this.frame == 5) {
                GameCanvas.directGraphics.drawImage(imageArr[16], (this.posX + -16) - 30, this.posY + 3, 0, 8192);
            }
        } else if (this.facing == 3) {
            if (this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + 18, this.posY + 21, 0, 90);
            }
            if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[6], this.posX + 18, (this.posY + 21) + 15, 0, 90);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[7], this.posX + 9, (this.posY + 11) + 30, 0, 0);
            } else if (this.frame == 3) {
                GameCanvas.directGraphics.drawImage(imageArr[8], this.posX + 6, (this.posY + 17) + 30, 0, 0);
            } else if (this.frame == 4) {
                GameCanvas.directGraphics.drawImage(imageArr[12], this.posX + 11, (this.posY + 17) + 30, 0, 0);
            } else if (this.frame == 5) {
                GameCanvas.directGraphics.drawImage(imageArr[16], this.posX + 11, (this.posY + 17) + 30, 0, 0);
            }
        }
    }

    /**
     * Kind 0's state-5 layer, drawn behind the body, choosing images from the range 24 to 41 by
     * facing, action and frame. Facing 2 draws image 31 for action 0 and for action 2's frame 0,
     * and images 33, 41 and 40 on action 3's frames 1 to 3. The sideways facings draw action 2's
     * frame 1 and action 3's frames 2 and 3, with facing 0 drawn through directGraphics.
     */
    private void drawBodyPose(Graphics graphics, Image[] imageArr) {
        if (this.facing == 2) {
            if (this.actionKind == 0) {
                graphics.drawImage(imageArr[31], this.posX + 11, this.posY + -11, 0);
            } else if (this.actionKind == 2) {
                if (this.frame == 0) {
                    graphics.drawImage(imageArr[31], this.posX + 11, this.posY + -11, 0);
                }
            } else if (this.actionKind == 3) {
                if (this.frame == 1) {
                    graphics.drawImage(imageArr[33], this.posX + 0, this.posY + -18, 0);
                } else if (this.frame == 2) {
                    graphics.drawImage(imageArr[41], this.posX + 31, this.posY + -9, 0);
                } else if (this.frame == 3) {
                    graphics.drawImage(imageArr[40], this.posX + 31, this.posY + -9, 0);
                }
            }
        } else if (this.facing == 1) {
            if (this.actionKind == 2) {
                if (this.frame == 1) {
                    graphics.drawImage(imageArr[28], this.posX + 28, this.posY + -7, 0);
                }
            } else if (this.actionKind == 3) {
                if (this.frame == 2) {
                    GameCanvas.directGraphics.drawImage(imageArr[38], this.posX + 27, this.posY + -11, 0, 8192);
                } else if (this.frame == 3) {
                    GameCanvas.directGraphics.drawImage(imageArr[39], this.posX + 27, this.posY + -11, 0, 8192);
                }
            }
        } else if (this.facing == 0) {
            if (this.actionKind == 2) {
                if (this.frame == 1) {
                    GameCanvas.directGraphics.drawImage(imageArr[28], this.posX + -26, this.posY + -7, 0, 8192);
                }
            } else if (this.actionKind == 3) {
                if (this.frame == 2) {
                    GameCanvas.directGraphics.drawImage(imageArr[38], this.posX + 2, this.posY + -11, 0, 180);
                } else if (this.frame == 3) {
                    GameCanvas.directGraphics.drawImage(imageArr[39], this.posX + 2, this.posY + -11, 0, 180);
                }
            }
        }
        // Action 6, frame 0, in every facing: two images, one of them drawn with manipulation
        // 8372.
        if (this.actionKind == 6 && this.frame == 0) {
            GameCanvas.directGraphics.drawImage(imageArr[25], this.posX + 1, this.posY + -17, 0, 8372);
            graphics.drawImage(imageArr[34], this.posX + 3, this.posY + 26, 0);
        }
    }

    /**
     * Draws kind 0's action overlays from the same image range as drawBodyPose, chosen by facing,
     * action and frame; paint does not call it. Action 6 adds a pair of images on each of frames 1
     * to 3 whatever the facing.
     */
    public void drawHeadPose(Graphics graphics, Image[] imageArr) {
        if (this.facing == 2) {
            if (this.actionKind == 2) {
                if (this.frame == 1) {
                    graphics.drawImage(imageArr[32], this.posX, this.posY + -22, 0);
                }
            } else if (this.actionKind == 3 && this.frame == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[25], this.posX + -3, this.posY + -19, 0, 8372);
            }
        } else if (this.facing == 3) {
            if (this.actionKind == 0) {
                graphics.drawImage(imageArr[24], this.posX + -2, this.posY + 10, 0);
            } else if (this.actionKind == 2) {
                if (this.frame == 0) {
                    graphics.drawImage(imageArr[24], this.posX + -2, this.posY + 10, 0);
                } else if (this.frame == 1) {
                    graphics.drawImage(imageArr[25], this.posX + -12, this.posY + 13, 0);
                }
            } else if (this.actionKind == 3) {
                if (this.frame == 0) {
                    GameCanvas.directGraphics.drawImage(imageArr[25], this.posX + -15, this.posY + 19, 0, 8192);
                } else if (this.frame == 1) {
                    graphics.drawImage(imageArr[26], this.posX + -5, this.posY + -3, 0);
                } else if (this.frame == 2) {
                    graphics.drawImage(imageArr[38], this.posX + -4, this.posY + -3, 0);
                } else if (this.frame == 3) {
                    graphics.drawImage(imageArr[39], this.posX + -4, this.posY + -3, 0);
                }
            }
        } else if (this.facing == 1) {
            if (this.actionKind == 0) {
                graphics.drawImage(imageArr[27], this.posX + 37, this.posY + -10, 0);
            } else if (this.actionKind == 2) {
                if (this.frame == 0) {
                    graphics.drawImage(imageArr[27], this.posX + 37, this.posY + -10, 0);
                }
            } else if (this.actionKind == 3) {
                if (this.frame == 0) {
                    graphics.drawImage(imageArr[29], this.posX + 28, this.posY + -10, 0);
                } else if (this.frame == 1) {
                    graphics.drawImage(imageArr[30], this.posX + 28, this.posY + -11, 0);
                }
            }
        } else if (this.facing == 0) {
            if (this.actionKind == 0) {
                GameCanvas.directGraphics.drawImage(imageArr[27], this.posX + -20, this.posY + -10, 0, 8192);
            } else if (this.actionKind == 2) {
                if (this.frame == 0) {
                    GameCanvas.directGraphics.drawImage(imageArr[27], this.posX + -20, this.posY + -10, 0, 8192);
                }
            } else if (this.actionKind == 3) {
                if (this.frame == 0) {
                    GameCanvas.directGraphics.drawImage(imageArr[29], this.posX + -22, this.posY + -10, 0, 8192);
                } else if (this.frame == 1) {
                    GameCanvas.directGraphics.drawImage(imageArr[30], this.posX + -8, this.posY + -11, 0, 8192);
                }
            }
        }
        if (this.actionKind == 6) {
            if (this.frame == 1) {
                GameCanvas.directGraphics.drawImage(imageArr[28], this.posX + -27, this.posY + -8, 0, 180);
                graphics.drawImage(imageArr[35], this.posX + 0, this.posY + 16, 0);
            } else if (this.frame == 2) {
                GameCanvas.directGraphics.drawImage(imageArr[25], this.posX + -15, this.posY + 18, 0, 8192);
                graphics.drawImage(imageArr[36], this.posX + -14, this.posY + 3, 0);
            } else if (this.frame == 3) {
                graphics.drawImage(imageArr[28], this.posX + 28, this.posY + -7, 0);
                graphics.drawImage(imageArr[37], this.posX + -1, this.posY + 2, 0);
            }
        }
    }

    /**
     * Decides an idle actor's next move toward actor. It runs only in state 0 and only for kinds
     * 1, 2 and 4 to 8; walking or attacking leaves state 0, so no new decision is made until that
     * ends. The gaps are measured between the left edges and between the bottom edges of the two
     * boxes.
     */
    public void updateAI(Actor actor) {
        if (this.state == 0) {
            int dx = this.posX - actor.posX;
            int dy = this.boundY - actor.boundY;
            // directionTo returns the step toward actor along the larger gap; for example, dx 30
            // and dy -10 give 0, left.
            int direction = directionTo(actor, dx, dy);
            int gapX = Math.abs(dx);
            int gapY = Math.abs(dy);
            switch (this.kind) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // The far branch runs only when both gaps are at least 40; a target within 40
                    // on either axis counts as close even if it is far away on the other.
                    if (gapX >= REACH_NEAR && gapY >= REACH_NEAR) {
                        // Both gaps 70 or more: chooseAction(1, 2, 3, 4) gives a 1 in 100 chance
                        // each of walking up, down, left or right, and otherwise idle restarts.
                        if (gapX >= REACH_FAR && gapY >= REACH_FAR) {
                            this.aggroCount = 0;
                            chooseAction(1, 2, 3, 4);
                            return;
                        }
                        this.aggroCount = 0;
                        // Between 40 and 70: about half the rolls walk toward the target. For
                        // direction 0, rolls 2 to 51 walk left, 0 and 1 go up or down, and the
                        // other 48 stay idle; the other cases move the thresholds in the same way.
                        switch (direction) {
                            case 0:
                                chooseAction(1, 2, 52, 52);
                                return;
                            case 1:
                                chooseAction(1, 2, 2, 52);
                                return;
                            case 2:
                                chooseAction(50, 50, 51, 52);
                                return;
                            case 3:
                                chooseAction(0, 50, 51, 52);
                                return;
                            default:
                                return;
                        }
                    }
                    // Close range: aggroCount is compared before it is incremented, so the first
                    // 11 close decisions fall through to the walks below. From the 12th on the
                    // actor no longer walks; each decision has a 10 in 100 chance to turn toward
                    // the target and start action 0, which also resets the count.
                    int roll = Math.abs(RANDOM.nextInt()) % 100;
                    if (this.aggroCount++ > 10) {
                        if (roll < 10) {
                            this.aggroCount = 0;
                            this.facing = direction;
                            rollAttack(95, 95);
                            return;
                        }
                        return;
                    }
                    // Close walks have short odds: 10 in 100 toward the target (rolls 2 to 11 for
                    // direction 0), 1 each for the two directions across it, and otherwise idle.
                    switch (direction) {
                        case 0:
                            chooseAction(1, 2, 12, 12);
                            return;
                        case 1:
                            chooseAction(1, 2, 2, 12);
                            return;
                        case 2:
                            chooseAction(10, 10, 11, 12);
                            return;
                        case 3:
                            chooseAction(0, 10, 11, 12);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Compares a roll from 0 to 99 against cumulative thresholds: below t1 walk up, below t2 down,
     * below t3 left, below t4 right, otherwise restart idle. Equal neighbouring thresholds make a
     * direction impossible; for example, (1, 2, 2, 52) never walks left.
     */
    private void chooseAction(int threshold1, int threshold2, int threshold3, int threshold4) {
        int roll = Math.abs(RANDOM.nextInt()) % 100;
        if (roll < threshold1) {
            setWalk(2);
        } else if (roll < threshold2) {
            setWalk(3);
        } else if (roll < threshold3) {
            setWalk(0);
        } else if (roll < threshold4) {
            setWalk(1);
        } else {
            setState(0);
        }
    }

    /**
     * Each branch calls setAttack(0), so whatever the roll, the actor plays its bodyFrames action.
     */
    private void rollAttack(int threshold1, int threshold2) {
        int roll = Math.abs(RANDOM.nextInt()) % 100;
        if (roll < threshold1) {
            setAttack(0);
        } else if (roll < threshold2) {
            setAttack(0);
        } else {
            setAttack(0);
        }
    }

    /**
     * Gives the direction from this actor toward the other, with dx and dy taken as this minus
     * other. The axis with the larger gap wins: positive dx means left (0) and positive dy means
     * up (2). Ties go to the vertical direction except when both are negative and equal, which
     * gives 1; for example, dx = dy = 5 gives 2. The actor argument is not read.
     */
    private int directionTo(Actor actor, int dx, int dy) {
        if (dx < 0) {
            if (dy < 0) {
                if (dx > dy) {
                    return 3;
                }
                return 1;
            } else if (Math.abs(dx) > dy) {
                return 1;
            } else {
                return 2;
            }
        } else if (dy < 0) {
            if (dx > Math.abs(dy)) {
                return 0;
            }
            return 3;
        } else if (dx > dy) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Tests this actor as the target of actor in three steps and returns true when a hit was
     * applied through onCollide. The steps are an area hit from actor's action 6, then mutual
     * blocking of overlapping bodies, then a directional reach test on actor's hitting frame.
     * Blocking alone returns false.
     */
    public boolean collidesWith(Actor actor) {
        boolean facesActor = isFacing(actor);
        boolean actorFacesThis = actor.isFacing(this);
        // Action 6 hits anything whose sprite box overlaps actor's box grown by 40 on every side,
        // whatever the facing or frame, on each call while actor stays in that action.
        if (actor.state == 5 && actor.actionKind == 6 && this.boundX + 40 > actor.posX && this.posX - 40 < actor.boundX && this.boundY + 40 > actor.posY && this.posY - 40 < actor.boundY) {
            onCollide(actor);
            return true;
        }
        // Hit boxes overlap when, on each axis, the gap between the centres is under the summed
        // half extents. If neither actor is acting, both undo this update's step, actor first, so
        // walking actors stop at each other's edge.
        if (this.hitX + this.hitHalfW > actor.hitX - actor.hitHalfW && this.hitX - this.hitHalfW < actor.hitX + actor.hitHalfW && this.hitY + this.hitHalfH > actor.hitY - actor.hitHalfH && this.hitY - this.hitHalfH < actor.hitY + actor.hitHalfH && this.state != 5 && actor.state != 5) {
            actor.moveStep(actor.facing, -actor.moveX, -actor.moveY);
            moveStep(this.facing, -this.moveX, -this.moveY);
        }
        // Hitting frame of actor's action for each kind: kind 0 while frame 0 has tick 1 (after
        // the action's first update), kind 5 on frame 3, kind 4 on frame 2, and kinds 6 and 1 on
        // frame 1.
        if ((actor.kind == 0 && actor.frame == 0 && actor.tick == 1) || ((actor.frame == 3 && actor.kind == 5) || ((actor.frame == 2 && actor.kind == 4) || ((actor.frame == 1 && actor.kind == 6) || (actor.frame == 1 && actor.kind == 1))))) {
            // actor's hit box is extended by this actor's reach in actor's facing direction and by
            // reachSlack across it. A hit also needs actor in state 5 and facing this one, and
            // this one must not be acting while facing actor, so two actors striking face to face
            // do not hit each other here.
            if (actor.facing == 0) {
                if (this.hitX + this.hitHalfW > (actor.hitX - actor.hitHalfW) - this.reach && this.hitX - this.hitHalfW < actor.hitX + actor.hitHalfW && this.hitY + this.hitHalfH + this.reachSlack > actor.hitY - actor.hitHalfH && this.hitY - this.hitHalfH - this.reachSlack < actor.hitY + actor.hitHalfH && actorFacesThis && actor.state == 5 && (this.state != 5 || (this.state == 5 && !facesActor))) {
                    onCollide(actor);
                    return true;
                }
            } else if (actor.facing == 1) {
                // Example for facing 1: with actor's hitX 100 and hitHalfW 6, and this a kind 1
                // (hitHalfW 10, reach 25), the hit lands when this hitX is strictly between 84 and
                // 141 and the vertical test also passes.
                if (this.hitX + this.hitHalfW > actor.hitX - actor.hitHalfW && this.hitX - this.hitHalfW < actor.hitX + actor.hitHalfW + this.reach && this.hitY + this.hitHalfH + this.reachSlack > actor.hitY - actor.hitHalfH && this.hitY - this.hitHalfH - this.reachSlack < actor.hitY + actor.hitHalfH && actorFacesThis && actor.state == 5 && (this.state != 5 || (this.state == 5 && !facesActor))) {
                    onCollide(actor);
                    return true;
                }
            } else if (actor.facing == 2) {
                if (this.hitX + this.hitHalfW + this.reachSlack > actor.hitX - actor.hitHalfW && this.hitX - this.hitHalfW - this.reachSlack < actor.hitX + actor.hitHalfW && this.hitY + this.hitHalfH > (actor.hitY - actor.hitHalfH) - this.reach && this.hitY - this.hitHalfH < actor.hitY + actor.hitHalfH && actorFacesThis && actor.state == 5 && (this.state != 5 || (this.state == 5 && !facesActor))) {
                    onCollide(actor);
                    return true;
                }
            } else if (actor.facing == 3 && this.hitX + this.hitHalfW + this.reachSlack > actor.hitX - actor.hitHalfW && this.hitX - this.hitHalfW - this.reachSlack < actor.hitX + actor.hitHalfW && this.hitY + this.hitHalfH > actor.hitY - actor.hitHalfH && this.hitY - this.hitHalfH < actor.hitY + actor.hitHalfH + this.reach && actorFacesThis && actor.state == 5 && (this.state != 5 || (this.state == 5 && !facesActor))) {
                onCollide(actor);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a hit from actor: a walking kind 0 first undoes this update's step, then this actor
     * turns and startKnockback sets state 2, the push and the damage.
     */
    public void onCollide(Actor actor) {
        if (this.kind == 0 && this.state == 1) {
            moveStep(this.facing, -this.moveX, -this.moveY);
        }
        // Area hits turn this actor to the reverse of directionTo from it toward actor, measured
        // here from the top edges. Action 6 sets attackMode 6, and update's knockback switch does
        // not push for that mode.
        if (actor.actionKind == 6) {
            this.facing = oppositeFacing(directionTo(actor, this.posX - actor.posX, this.posY - actor.posY));
        } else {
            // Hit from behind (same facing as the attacker): it first steps back one stepX/stepY
            // against its old facing. It then always turns to the reverse of the attacker's
            // facing, so the knockback push carries it away from the attacker.
            if (this.facing == actor.facing) {
                moveStep(this.facing, -this.stepX, -this.stepY);
            }
            this.facing = oppositeFacing(actor.facing);
        }
        startKnockback(actor);
    }

    /**
     * Knockback in mode 1, which pushes 3 px along the facing on every update of state 2. Example
     * for kind 1 (two knockbackFrames per facing): it pushes on updates 1 to 3 and ends on the
     * 4th, 9 px in all.
     */
    public void takeDamage() {
        setState(2);
        this.attackMode = 1;
        this.pushX = 3;
        this.pushY = 3;
        this.health--;
    }

    /**
     * Enters state 2 with actor's actionKind as attackMode and actor's step sizes as the push.
     * Kind 0 attackers deal 1, 3, 8 or 10 for actions 0, 2, 3 and 6 and nothing for other actions;
     * attackers of any other kind deal 1. Health can fall to zero or below; checkDeath clamps it.
     */
    public void startKnockback(Actor actor) {
        setState(2);
        this.attackMode = actor.actionKind;
        this.pushX = actor.stepX;
        this.pushY = actor.stepY;
        if (actor.kind == 0) {
            if (this.attackMode == 0) {
                this.health--;
            } else if (this.attackMode == 2) {
                this.health -= 3;
            } else if (this.attackMode == 3) {
                this.health -= 8;
            } else if (this.attackMode == 6) {
                this.health -= 10;
            }
        } else {
            this.health--;
        }
    }

    /**
     * Switches to dying when health is at or below zero, clamping it to 0 and leaving frame and
     * tick as they were. It returns true on every call while health stays at zero.
     */
    public boolean checkDeath() {
        if (this.health <= 0) {
            this.health = 0;
            this.state = 7;
            if (this.kind == 0) {
                this.drawIndex = 23;
            }
            return true;
        }
        return false;
    }

    /**
     * Each facing tests only its own case; 6, 7 and any other value return false.
     */
    private boolean isFacing(Actor actor) {
        switch (this.facing) {
            case 1:
                if (this.posX < actor.posX) {
                    return true;
                }
                break;
            case 0:
                if (this.posX > actor.posX) {
                    return true;
                }
                break;
            case 2:
                if (this.posY > actor.posY) {
                    return true;
                }
                break;
            case 3:
                if (this.posY < actor.posY) {
                    return true;
                }
                break;
            // Diagonals compare this actor's box centre with the other's top-left corner: 9 means
            // the other is right of and above the centre, 5 right and below, 4 left and above, 8
            // left and below, the same directions moveStep uses.
            case 9:
                if (this.posX + (this.width / 2) < actor.posX && this.posY + (this.height / 2) > actor.posY) {
                    return true;
                }
                break;
            case 5:
                if (this.posX + (this.width / 2) < actor.posX && this.posY + (this.height / 2) < actor.posY) {
                    return true;
                }
                break;
            case 4:
                if (this.posX + (this.width / 2) > actor.posX && this.posY + (this.height / 2) > actor.posY) {
                    return true;
                }
                break;
            case 8:
                if (this.posX + (this.width / 2) > actor.posX && this.posY + (this.height / 2) < actor.posY) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Copies posX/posY and the sprite size; paint calls it as its last step.
     */
    private void saveBounds() {
        this.savedX = this.posX;
        this.savedY = this.posY;
        this.savedW = this.width;
        this.savedH = this.height;
    }
}
