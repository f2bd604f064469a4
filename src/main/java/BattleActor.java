/*
 * Keeps one party fighter's stats, drawing and per-tick logic for two modes. On the tile map,
 * update turns the actor or steps it 8 px from direction keys, moveBy trims each step against
 * shown NPC boxes, and steerAround checks tile walkability and may plan a short path that
 * moveAlongPath follows. In side-view battle, updateInBattle drives keyboard control for
 * characterType 0 and a table-driven state machine for other types, with setState and setMoveType
 * choosing the animation. Stat getters scale a DataTables row by level and add equipped item
 * columns. Cross-actor state lives in static fields of BattleScreen, GameState and FireMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter, used both walking on the tile map (paint, update) and in side-view battle
 * (paintInBattle, updateInBattle). characterType 0 is player controlled, and other types read
 * their behaviour from their teamTable row.
 */
public final class BattleActor
extends Walker {
    /**
     * Item ids, one per slot. Every stat getter walks all three slots and adds one column of each
     * positive id's item row, so changing an id changes attack, defense, max hp and the rest at
     * once.
     */
    public int[] equips = new int[]{0, 0, 0};
    /**
     * Frame images and sheet data are assigned together in setUp, and only for types 0 and 1.
     * paint, paintInBattle and currentFrameId read them without a null check.
     */
    private Image[] sprites = null;
    private SpriteData animation = null;
    public int exp = 0;
    /**
     * Part-0 boxes of the current frame, rebuilt by each paintInBattle. It stays null when the
     * frame has no part-0 entries.
     */
    public int[] attackBoxes;
    /**
     * Part-1 boxes of the current frame. takeEnemyHit passes indices 0 to 3 to rectsOverlap as the
     * body rectangle.
     */
    private int[] defendBoxes;
    /**
     * Index into GameState.heroes. takeEnemyHit reads that hero's defense and writes its
     * lastHitCrit, so it has to be set before enemy hits are checked.
     */
    public short partyIndex = -1;
    /**
     * Set to 1 after an enemy critical and to 0 after any other enemy hit. While it is nonzero,
     * paintInBattle draws no floating damage numbers and takeEnemyHit does not store the amount.
     */
    public short lastHitCrit = 0;
    /**
     * While true, isTargetNear and setState(8 or 9) aim at the leftmost living enemy and may face
     * left, and getSkillId never picks the fallback skill.
     */
    public boolean seeking = false;
    public short turnCount;
    public short pendingHits;
    /**
     * Gates the state-0 decision roll. It is set back to true when a skill animation ends in state
     * 8 and after hit recovery in move type 7.
     */
    public boolean ready = true;
    public short gaugeIntroDone = 0;
    public boolean leveledUp = false;
    public boolean levelUpsDone = false;
    public Animation gaugeFullLoop = new Animation();
    public Animation gaugeFullIntro = new Animation();
    public Animation escapeIcon = new Animation();
    /**
     * Battle state; setState copies the old value into prevState first. -1 is neutral, 12 is the
     * escape countdown and 16 is the leader's skill execution.
     */
    public byte state = -1;
    public byte prevState = -1;
    /**
     * Home x for state 4. A follower backs up to here when the leader stands at x 30 or less, and
     * updateStance compares the leader's battleX with its own baseX.
     */
    public short baseX = -1;
    /**
     * True while a planned path is being followed. update then hands control to moveAlongPath and
     * ignores keys, and moveBy adds the step directly instead of checking tiles.
     */
    public boolean moving = false;
    /**
     * Tile column saved when steerAround snaps to a tile edge. moveAlongPath compares it with
     * waypoint columns to decide which single axis to move on at waypoints 0 and 1.
     */
    private int lastTile = 0;
    public boolean stuck = false;
    /**
     * Horizontal reach in pixels. isTargetNear and state 5 compare enemy-to-actor x distance
     * against it.
     */
    private short aggroRange = 20;
    /**
     * Ticks spent in state 0 since the last decision. It is compared with teamTable column 14.
     */
    private short idleTicks = 0;
    /**
     * Enemy index chosen by isTargetNear. State 9 replaces it with leadEnemy when a chased target
     * on the left is down.
     */
    short nextTarget = 0;
    /**
     * Consecutive ticks the leader has walked left at the left edge. It resets to 0 on any tick
     * the condition fails.
     */
    private byte alertTicks;
    /**
     * Escape countdown. It is set to 40 when escape starts and is decremented once per
     * updateInBattle call.
     */
    private byte escapeTimer;

    public BattleActor() {
        // The instance returned by getInstance is dropped, so the call runs only for its side
        // effects.
        DataTables.getInstance();
        this.alertTicks = 0;
        this.escapeTimer = 0;
    }

    /**
     * Applies the sprite sheet, frames and collision half-spans for ids 0 and 1, then places the
     * actor on tile (row, col) in idle move type 0 facing dir. Any other id keeps whatever sprites
     * the actor already had.
     */
    public final void setUp(int id, int row, int col, int level, int dir, boolean keepStats) {
        this.characterType = (short) id;
        this.kind = (byte) id;
        // Walking speed is 8 px per step in stepForward and caps each path step.
        this.maxStep = 8;
        switch (this.characterType) {
            case 0: {
                this.halfSpanX = 6;
                this.halfSpanY = 6;
                this.margin = 43;
                this.animation = GameState.shipotianSheet;
                this.sprites = GameState.shipotianFrames;
                this.instanceId = 0;
                break;
            }
            case 1: {
                this.halfSpanX = 6;
                this.halfSpanY = 6;
                this.margin = 43;
                this.animation = GameState.xieyankeSheet;
                this.sprites = GameState.xieyankeFrames;
                this.instanceId = 1;
                break;
            }
        }
        // The level must be stored before getMaxHp is called, because the maximum depends on it.
        // With keepStats the previous level, hp and gauge carry over.
        if (!keepStats) {
            this.level = (short) level;
            this.hp = this.getMaxHp();
            this.energy = 0;
        }
        // setupAnimations runs before setMoveType and setDirection, and applyAnimation comes last,
        // so the animation shown matches the final move type and direction.
        this.setupAnimations();
        this.setTile(row, col);
        this.setMoveType((byte) 0);
        this.setDirection((byte) dir);
        this.applyAnimation();
    }

    /**
     * Draws the battle view at battleX minus FireMap's scrollX and 80 px below battleY. It then
     * advances the animation, rebuilds both box arrays, draws state overlays, and moves the hit,
     * damage-number and heal-number counters forward by one tick.
     */
    public final void paintInBattle(Graphics graphics) {
        if (!this.shown) {
            return;
        }
        // One pause snapshot serves the whole call. It stops the frame advance and is also passed
        // to frameBox.
        boolean frozen = GameState.paused;
        // Both arrays are cleared first, so a frame with no parts leaves them null and no stale
        // box from an earlier frame is used for collisions.
        this.attackBoxes = null;
        this.defendBoxes = null;
        this.mirrored = false;
        this.stopped = false;
        // Facing 3 (left) is the only mirrored direction. The flag is recomputed every paint.
        if (this.facing == 3) {
            this.mirrored = true;
        }
        // The shadow disappears once hp reaches 0, but the body frame is still drawn.
        if (this.hp > 0) {
            graphics.drawImage(GameMenu.roleShadowImage, this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, Graphics.HCENTER | Graphics.VCENTER);
        }
        SpriteData.drawFrame(graphics, this.sprites, this.animation, this.currentFrameId(), this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, this.mirrored, false);
        if (!frozen && this.active) {
            // The frame advances after drawing, so the boxes built below use the frame index after
            // the advance. When the frame changed, that is the one the next paint draws.
            this.animFinished = this.advanceFrame();
        }
        if (SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 0) > 0) {
            // Boxes are computed in screen space, with the same scroll and 80 px offset as the
            // sprite, so they compare directly with enemy attackRect values.
            this.attackBoxes = Walker.frameBox(this.animation, this.animId, this.frameIndex, 0, 0, this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, this.mirrored, frozen);
        }
        if (SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 1) > 0) {
            this.defendBoxes = Walker.frameBox(this.animation, this.animId, this.frameIndex, 1, 0, this.battleX - FireMap.getInstance().scrollX, this.battleY + 80, this.mirrored, frozen);
        }

        switch (this.state) {
            case 6: {
                // The state-6 hit effect sits 20 px above the sprite baseline. The move-type-7
                // effect below uses +100 and sits 20 px lower.
                this.hitEffect.drawTimedDefault(graphics, this.active, this.battleX - FireMap.getInstance().scrollX, this.battleY - 20 + 80);
                break;
            }
            case 12: {
                // Draws the escape countdown as a bar against a total of 40, matching the value
                // set in updateInBattle.
                this.escapeIcon.drawTimedDefault(graphics, GameState.heroes[0].active, 15, 150);
                // The bar is drawn at a fixed screen spot, 10,158 and 60 px wide, so it does not
                // scroll with the actor. The label below it is a fixed string.
                GameMenu.drawEscapeBar(graphics, 10, 158, 60, this.escapeTimer, false, 40);
                graphics.drawString("\u9003\u8dd1", 30, 143, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
        switch (this.getMoveType()) {
            case 7: {
                this.hitEffect.drawTimedDefault(graphics, this.active, this.battleX - FireMap.getInstance().scrollX, this.battleY - 20 + 100);
                break;
            }
        }
        // hitTicks stops at 12, so it can serve as a ticks-since-hit count without overflowing the
        // short.
        if (this.hitTicks < 12) {
            ++this.hitTicks;
        }
        // floating damage numbers, even slots drift right and odd slots drift left
        for (int i = 0; i < this.damageNumbers.length; ++i) {
            // A slot counter runs from 0 to 12 and stops drawing at 12. It is incremented before
            // the lookup, so jumpCurve needs at least 13 rows (index 12).
            if (this.damageNumbers[i][0] >= 12) continue;
            int offsetX;
            ++this.damageNumbers[i][0];
            // Only slots 0, 2, 4, 6 and 8 count as even here. Slots are filled from takeEnemyHit,
            // which cycles 0..5.
            if (i == 0 || i == 2 || i == 4 || i == 6 || i == 8) {
                offsetX = this.jumpCurve[this.damageNumbers[i][0]][0];
            } else {
                offsetX = -this.jumpCurve[this.damageNumbers[i][0]][0];
            }
            if (this.lastHitCrit != 0) continue;
            // The y works out to anchorY + 30 minus the curve's rise. Example: anchorY 100 and a
            // curve rise of 14 give y 116, with x shifted by the curve's x on alternating sides.
            GameMenu.drawCenteredNumber(graphics, GameMenu.hitDigitsImage, this.damageNumbers[i][1], this.anchorX + offsetX, this.anchorY - 50 + 80 - this.jumpCurve[this.damageNumbers[i][0]][1], 10, 10);
        }
        // The number rises 4 px per tick for 10 ticks. Example: healTicks 5 draws it 20 px above
        // the base line.
        if (this.healTicks < 10) {
            ++this.healTicks;
            // The digits shown are getSkillRate() for the current skill id, not a stored heal
            // amount. Once healTicks reaches 10 nothing is drawn until the counter is set below 10
            // again.
            GameMenu.drawCenteredNumber(graphics, GameMenu.healDigitsImage, this.getSkillRate(), this.anchorX, this.anchorY - 50 - (this.healTicks << 2), 10, 10);
        }
    }

    /**
     * Map-mode drawing: shadow and frame go at pixel position minus the TileMap camera. Unlike
     * paintInBattle, the frame advances whenever the game is not paused, whatever the active flag.
     */
    public final void paint(Graphics graphics) {
        if (!this.shown) {
            return;
        }
        int screenX = this.pixelX - TileMap.cameraX;
        int screenY = this.pixelY - TileMap.cameraY;
        this.mirrored = false;
        this.stopped = false;
        if (this.facing == 3) {
            this.mirrored = true;
        }
        graphics.drawImage(GameMenu.roleShadowImage, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
        SpriteData.drawFrame(graphics, this.sprites, this.animation, this.currentFrameId(), screenX, screenY, this.mirrored, false);
        if (!GameState.paused) {
            this.animFinished = this.advanceFrame();
        }
    }

    /**
     * Translates the sequence position (animId, frameIndex) into a frame id of the sheet.
     * frameIndex must stay below the sequence length, which advanceFrame keeps true.
     */
    private int currentFrameId() {
        return this.animation.sequences[this.animId][this.frameIndex];
    }

    /**
     * A frame stays for sequenceDelays + 1 ticks, because the counter must exceed the delay. The
     * method returns true only on the tick the sequence wraps back to frame 0, and callers store
     * that as animFinished.
     */
    private boolean advanceFrame() {
        // Example: a delay of 2 keeps a frame on screen for 3 calls. frameTimer goes 1, 2, 3, and
        // only 3 exceeds 2.
        ++this.frameTimer;
        if (this.frameTimer > this.animation.sequenceDelays[this.animId][this.frameIndex]) {
            ++this.frameIndex;
            this.frameTimer = 0;
            if (this.frameIndex >= this.animation.sequences[this.animId].length) {
                this.frameIndex = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Map-mode input for the player walker. Key pairs are checked in a fixed order: 11/2 means up
     * (0), 13/8 down (2), 10/4 left (3), 12/6 right (1). The first held pair wins, so up beats all
     * others.
     */
    public final void update() {
        if (!this.shown) {
            return;
        }
        switch (this.getMoveType()) {
            // From idle, pressing a new direction only turns the actor. Pressing the direction it
            // already faces switches to move type 16 and takes the first step in the same tick.
            case 0: {
                if (!GameState.isKeyDown(11) && !GameState.isKeyDown(2)) {
                    if (!GameState.isKeyDown(13) && !GameState.isKeyDown(8)) {
                        if (!GameState.isKeyDown(10) && !GameState.isKeyDown(4)) {
                            if (!GameState.isKeyDown(12) && !GameState.isKeyDown(6)) {
                                // With no direction held, the action key sets actionPressed.
                                if (GameState.isSelectPressed()) {
                                    // The flag is only set here. With any direction held the
                                    // action key is not read.
                                    GameState.instance.actionPressed = true;
                                }
                                return;
                            }
                            if (this.getDirection() != 1) {
                                this.setDirection((byte) 1);
                                this.applyAnimation();
                                break;
                            }
                            this.setMoveType((byte) 16);
                            this.applyAnimation();
                            this.stepForward();
                            break;
                        }
                        if (this.getDirection() != 3) {
                            this.setDirection((byte) 3);
                            this.applyAnimation();
                            break;
                        }
                        this.setMoveType((byte) 16);
                        this.applyAnimation();
                        this.stepForward();
                        break;
                    }
                    if (this.getDirection() != 2) {
                        this.setDirection((byte) 2);
                        this.applyAnimation();
                        break;
                    }
                    this.setMoveType((byte) 16);
                    this.applyAnimation();
                    this.stepForward();
                    break;
                }
                if (this.getDirection() != 0) {
                    this.setDirection((byte) 0);
                    this.applyAnimation();
                    break;
                }
                this.setMoveType((byte) 16);
                this.applyAnimation();
                this.stepForward();
                break;
            }
            case 1: {
                // A path started by steerAround runs to its end before keys are read again.
                if (this.moving) {
                    this.moveAlongPath();
                    break;
                }
                if (!GameState.isKeyDown(11) && !GameState.isKeyDown(2)) {
                    if (!GameState.isKeyDown(13) && !GameState.isKeyDown(8)) {
                        if (!GameState.isKeyDown(10) && !GameState.isKeyDown(4)) {
                            if (!GameState.isKeyDown(12) && !GameState.isKeyDown(6)) {
                                // Releasing every direction key returns to idle type 0 and its
                                // animation.
                                this.setMoveType((byte) 0);
                                this.applyAnimation();
                                return;
                            }
                            if (this.getDirection() != 1) {
                                this.setDirection((byte) 1);
                                this.applyAnimation();
                                break;
                            }
                            this.stepForward();
                            break;
                        }
                        if (this.getDirection() != 3) {
                            this.setDirection((byte) 3);
                            this.applyAnimation();
                            break;
                        }
                        this.stepForward();
                        break;
                    }
                    if (this.getDirection() != 2) {
                        this.setDirection((byte) 2);
                        this.applyAnimation();
                        break;
                    }
                    this.stepForward();
                    break;
                }
                if (this.getDirection() != 0) {
                    this.setDirection((byte) 0);
                    this.applyAnimation();
                    break;
                }
                this.stepForward();
                break;
            }
            case 16: {
                // Move type 16 works as case 1 does: path following first, otherwise turn or step.
                // Once no key is held it falls back to type 0.
                if (this.moving) {
                    this.moveAlongPath();
                    return;
                }
                if (!GameState.isKeyDown(11) && !GameState.isKeyDown(2)) {
                    if (!GameState.isKeyDown(13) && !GameState.isKeyDown(8)) {
                        if (!GameState.isKeyDown(10) && !GameState.isKeyDown(4)) {
                            if (!GameState.isKeyDown(12) && !GameState.isKeyDown(6)) {
                                this.setMoveType((byte) 0);
                                this.applyAnimation();
                                break;
                            }
                            if (this.getDirection() != 1) {
                                this.setDirection((byte) 1);
                                this.applyAnimation();
                                return;
                            }
                            this.stepForward();
                            return;
                        }
                        if (this.getDirection() != 3) {
                            this.setDirection((byte) 3);
                            this.applyAnimation();
                            return;
                        }
                        this.stepForward();
                        return;
                    }
                    if (this.getDirection() != 2) {
                        this.setDirection((byte) 2);
                        this.applyAnimation();
                        return;
                    }
                    this.stepForward();
                    return;
                }
                if (this.getDirection() != 0) {
                    this.setDirection((byte) 0);
                    this.applyAnimation();
                    return;
                }
                this.stepForward();
                return;
            }
        }
    }

    private boolean checkHit() {
        if (this.battleAnimations == null) {
            return false;
        }
        if (!this.alive) {
            return false;
        }
        if (SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 1) == 0) {
            return false;
        }
        return false;
    }

    // damage taken from an enemy whose attack box overlaps this actor's body boxes
    private boolean takeEnemyHit() {
        // Uses the defend boxes built by the last paintInBattle, so the hit test lags the drawn frame
        // by at most one paint. Move type 21 makes the actor ignore hits.
        if (this.active && this.getMoveType() != 21) {
            if (SpriteData.getPartCount(this.animation, this.animId, this.frameIndex, 1) == 0) {
                return false;
            }
            // Enemies are checked in index order and the method returns on the first overlap, so
            // each call applies at most one enemy's hit.
            for (int i = 0; i < BattleScreen.enemies.length; ++i) {
                if (BattleScreen.enemies[i].hp > 0 && BattleScreen.enemies[i].attackRect != null && this.defendBoxes != null && TileMap.rectsOverlap(this.defendBoxes[0], this.defendBoxes[1], this.defendBoxes[2], this.defendBoxes[3], BattleScreen.enemies[i].attackRect[0], BattleScreen.enemies[i].attackRect[1], BattleScreen.enemies[i].attackRect[2], BattleScreen.enemies[i].attackRect[3])) {
                    // comboCount is incremented before it is read as combo below. The first hit
                    // after a reset therefore looks up entry 1, which gives bonus 8 for enemy id
                    // 10.
                    ++BattleScreen.enemies[i].comboCount;
                    Enemy enemy = BattleScreen.enemies[i];
                    short damage;
                    // Enemy state 11 is a skill attack. Damage is attack times the skill row's
                    // column 1 over 100, minus defense, plus a random bonus. Example: attack 50,
                    // power 150, defense 20 and a roll of 2 give 75 - 20 + 2 = 57.
                    if (enemy.state == 11) {
                        // Setting paused stops this actor's state-0 decision roll in
                        // updateInBattle until something clears it.
                        this.paused = true;
                        short skillPower = 0;
                        if (enemy.getSkillId() != -1) {
                            short skillId = enemy.getSkillId();
                            short row = -1;
                            // The whole table is scanned with no early exit, so the last row with
                            // a matching id wins.
                            for (short k = 0; k < DataTables.skillTable.length; ++k) {
                                if (DataTables.skillTable[k][0] == skillId) {
                                    row = k;
                                }
                            }
                            skillPower = DataTables.skillTable[row][1];
                        }
                        short attack = enemy.getAttack();
                        short defense = GameState.heroes[this.partyIndex].getDefense();
                        GameState.heroes[this.partyIndex].lastHitCrit = 0;
                        int bonus = CollisionUtil.randomInt(4);
                        damage = (short) (attack * skillPower / 100 - defense + bonus);
                    } else {
                        short enemyId = enemy.characterType;
                        short combo = enemy.comboCount;
                        int bonus = 0;
                        // The combo bonus depends on the enemy id and its comboCount, 0 to 2. Ids
                        // or counts not listed add nothing.
                        switch (enemyId) {
                            case 10: {
                                switch (combo) {
                                    case 0: {
                                        bonus = 10;
                                        break;
                                    }
                                    case 1: {
                                        bonus = 8;
                                        break;
                                    }
                                    case 2: {
                                        bonus = 27;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 11: {
                                switch (combo) {
                                    case 0: {
                                        bonus = 3;
                                        break;
                                    }
                                    case 1: {
                                        bonus = 4;
                                        break;
                                    }
                                    case 2: {
                                        bonus = 5;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 12: {
                                switch (combo) {
                                    case 0: {
                                        bonus = 9;
                                        break;
                                    }
                                    case 1: {
                                        bonus = 5;
                                        break;
                                    }
                                    case 2: {
                                        bonus = 6;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        short attack = enemy.getAttack();
                        short defense = GameState.heroes[this.partyIndex].getDefense();
                        // Column 7 of the enemy row is a multiplier in tenths, and column 8 is the
                        // critical chance in percent. Example: attack 40, defense 25, bonus 5 and
                        // factor 15 give (20 × 15) / 10 = 30 on a critical, and 20 otherwise.
                        short critFactor = DataTables.enemyTable[Enemy.indexOfId(enemy.characterType)][7];
                        if (CollisionUtil.randomInt(100) < DataTables.enemyTable[Enemy.indexOfId(enemy.characterType)][8]) {
                            GameState.heroes[this.partyIndex].lastHitCrit = 1;
                            damage = (short) ((attack - defense + bonus) * critFactor / 10);
                        } else {
                            GameState.heroes[this.partyIndex].lastHitCrit = 0;
                            damage = (short) (attack - defense + bonus);
                        }
                    }
                    // Damage of zero or less, when defense outweighs attack, still costs 1 hp.
                    // Every registered hit therefore does some damage.
                    if (damage <= 0) {
                        damage = 1;
                    }
                    // lastDamage holds the signed change. Negative here means damage, and its
                    // absolute value is what the floating number shows.
                    this.lastDamage = -damage;
                    this.hitTicks = 0;
                    // Restarting the slot's counter at 0 makes paintInBattle animate a new number
                    // there. damageNumberSlot cycles through slots 0..5, so a seventh hit in quick succession
                    // reuses slot 0.
                    this.damageNumbers[this.damageNumberSlot][0] = 0;
                    if (this.lastHitCrit == 0) {
                        // On a critical the slot keeps its previous value, but paintInBattle skips
                        // drawing while lastHitCrit is set.
                        this.damageNumbers[this.damageNumberSlot][1] = (short) Math.abs(this.lastDamage);
                    }
                    ++this.damageNumberSlot;
                    if (this.damageNumberSlot > 5) {
                        this.damageNumberSlot = 0;
                    }
                    // hp is kept within 0..getMaxHp(), whatever the damage.
                    this.hp += this.lastDamage;
                    if (this.hp < 0) {
                        this.hp = 0;
                    }
                    if (this.hp >= this.getMaxHp()) {
                        this.hp = this.getMaxHp();
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Resets the targeting and critical flags without touching state, move type or energy.
     */
    public final void clearFlags() {
        this.seeking = false;
        this.lastHitCrit = 0;
    }

    /**
     * Adds amount to energy, which may be negative, and floors the result at 0. The cap at
     * maxEnergy is left to the caller. Nothing changes while skill slot 0's second column is
     * negative.
     */
    public final void addGauge(int amount) {
        if (BattleScreen.skillSlots[0][1] < 0) {
            return;
        }
        this.energy += amount;
        if (this.energy <= 0) {
            this.energy = 0;
        }
        // comboLevel can only go from 0 to 1 here. Once energy reaches comboThresholds[0] it is
        // raised, and after that the condition stays false.
        if (this.energy >= BattleScreen.comboThresholds[BattleScreen.comboLevel] && BattleScreen.comboLevel < 1 && ++BattleScreen.comboLevel == 1) {
            return;
        }
    }

    /**
     * One battle tick. In order it handles escape detection, then the follower AI or leader gauge,
     * then the cooldown timers, then (only while alive) hits, the state-12/16 actions and the
     * move-type behaviour. Nothing runs while the battle is in state 19.
     */
    public final void updateInBattle() {
        BattleScreen.getInstance();
        if (BattleScreen.getState() == 19) {
            return;
        }
        // Escape can only start during an encounter (encounterIndex not -1) and not while a
        // countdown is already running.
        if (this.state != 12 && GameState.encounterIndex != -1) {
            byte dir = this.facing;
            int x = this.battleX;
            if (this.characterType == 0) {
                // holding left at the left edge starts the escape countdown
                if (dir == 3 && x <= 10 && this.getMoveType() == 15) {
                    // Because of the post-increment, the check first passes on the twelfth
                    // consecutive tick at the edge. Values 0 to 10 fail and 11 passes, and the
                    // counter is then reset.
                    if (this.alertTicks++ > 10) {
                        this.alertTicks = 0;
                        this.escapeTimer = 40;
                        this.setState((byte) 12);
                    }
                } else {
                    this.alertTicks = 0;
                }
            }
        }
        if (this.characterType != 0) {
            if (this.hp > 0) {
                BattleScreen.getInstance();
                if (BattleScreen.getState() != 12) {
                    if (this.state != 9) {
                        if (this.state != 8) {
                            // Followers regain column 20 of their row each tick unless dead, busy
                            // or the battle is in state 12. The total is capped at maxEnergy.
                            this.energy += DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][20];
                            if (this.energy >= this.maxEnergy) {
                                this.energy = this.maxEnergy;
                            }
                        }
                    }
                }
            }
            // A hit interrupts whatever the follower was doing. setState(6) records the old state
            // as prevState, which state 6 later reads to decide how to resume.
            if (this.takeEnemyHit() || this.checkHit()) {
                this.setState((byte) 6);
            }
            // A dead follower is switched to move type 4 unless its hit reaction, type 7, is still
            // playing.
            if (this.hp <= 0 && this.getMoveType() != 7) {
                this.setMoveType((byte) 4);
            }
            switch (this.state) {
                default: {
                    break;
                }
                // Decision state. After teamTable column 14 ticks, one roll of 0 to 99 is taken.
                // Below idleChance nothing changes, below chargeChance it charges (state 1),
                // otherwise it re-enters state 0. Example: 30 and 70 give 30% stay, 40% charge and
                // 30% reset. If chargeChance is not above idleChance, a charge is never chosen.
                case 0: {
                    if (!this.ready || this.paused) break;
                    BattleScreen.getInstance();
                    // No decision is taken while the battle is in state 1 or 2. idleTicks is not
                    // advanced during those states either.
                    if (BattleScreen.getState() == 1) break;
                    BattleScreen.getInstance();
                    if (BattleScreen.getState() == 2) break;
                    byte roll = (byte) CollisionUtil.randomInt(100);
                    byte idleChance = (byte) DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][15];
                    byte chargeChance = (byte) DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][16];
                    ++this.idleTicks;
                    if (this.idleTicks < DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][14]) break;
                    this.idleTicks = 0;
                    if (roll < idleChance) break;
                    if (roll < chargeChance) {
                        this.setState((byte) 1);
                        break;
                    }
                    this.setState((byte) 0);
                    break;
                }
                case 1: {
                    // Charge: the type-15 walk set up by setState(1) moves the actor right each
                    // tick. Once isTargetNear reports the target in reach, it attacks (move type
                    // 5) and waits in state 3.
                    if (!this.isTargetNear()) break;
                    this.setMoveType((byte) 5);
                    this.applyAnimation();
                    this.setState((byte) 3);
                    break;
                }
                case 3: {
                    // When the attack animation ends the follower retreats. setState(4) turns it
                    // left and walks it.
                    if (!this.isAnimFinished()) break;
                    this.setState((byte) 4);
                    break;
                }
                // Retreat stop position. With the leader at x 30 or less it stops at baseX. With
                // the leader below 64 and formationMode not 0 it stops at baseX + 30, or baseX +
                // 60 for types 2 and 4. Otherwise it stops 30 + gap px left of the leader.
                // Example: leader at 100, three or more heroes, formationMode 1, so the stop is at
                // 40.
                case 4: {
                    // With more than two party members, followers keep an extra 30 px gap unless
                    // formationMode is 0 or the leader is at the left edge.
                    int gap = 0;
                    int extra = 0;
                    if (GameState.heroes.length > 2) {
                        if (BattleScreen.formationMode == 0 || GameState.heroes[0].battleX <= 30) {
                            gap = 0;
                        } else {
                            gap = 30;
                        }
                    }
                    boolean reached = false;
                    if (GameState.heroes[0].battleX <= 30) {
                        if (this.battleX <= this.baseX) {
                            this.battleX = this.baseX;
                            reached = true;
                        }
                    } else if (GameState.heroes[0].battleX < 64 && BattleScreen.formationMode != 0) {
                        if (this.characterType == 2 || this.characterType == 4) {
                            extra = 30;
                        }
                        if (this.battleX <= this.baseX + 30 + extra) {
                            this.battleX = this.baseX + 30 + extra;
                            reached = true;
                        }
                    }
                    if (!reached && this.battleX <= GameState.heroes[0].battleX - 30 - gap) {
                        this.battleX = GameState.heroes[0].battleX - 30 - gap;
                        reached = true;
                    }
                    if (!reached) break;
                    // Reaching the stop point sets formationMode to 1 and returns the follower to
                    // the decision state, facing right.
                    BattleScreen.formationMode = 1;
                    this.setState((byte) 0);
                    break;
                }
                case 5: {
                    // Only the lead enemy is measured here. An enemy left of the actor gives a
                    // negative difference and always counts as in range.
                    boolean inRange = BattleScreen.enemies[BattleScreen.leadEnemy].battleX - this.battleX <= this.aggroRange;
                    if (!inRange) break;
                    this.setMoveType((byte) 5);
                    this.applyAnimation();
                    this.setState((byte) 3);
                    break;
                }
                case 6: {
                    // Recovery waits until frameCount, advanced in the move-7 branch below,
                    // exceeds 10 and the animation has wrapped.
                    if (this.frameCount <= 10 || !this.isAnimFinished()) break;
                    if (this.hp > 0) {
                        this.frameCount = 0;
                        // A follower hit while retreating (prevState 4) rolls teamTable column 18
                        // as a percentage. On success it waits for the lead enemy in state 5,
                        // otherwise it keeps retreating.
                        if (this.prevState == 4) {
                            if (CollisionUtil.randomInt(100) < DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][18]) {
                                this.setState((byte) 5);
                                break;
                            }
                            this.setState((byte) 4);
                            break;
                        }
                        // linkedIndex 0, set when states 1 or 5 begin, resumes the charge. Any
                        // other value other than -1 keeps the actor in state 6.
                        if (this.linkedIndex != -1) {
                            if (this.linkedIndex != 0) break;
                            this.setState((byte) 1);
                            break;
                        }
                        // An unlinked follower left of the leader goes straight back to deciding.
                        // One at or right of the leader retreats first.
                        if (this.battleX < GameState.heroes[0].battleX) {
                            BattleScreen.formationMode = 1;
                            this.setState((byte) 0);
                            break;
                        }
                        this.setState((byte) 4);
                        break;
                    }
                    this.setState((byte) 7);
                    break;
                }
                case 7: {
                    if (!this.isAnimFinished()) break;
                    // After the death animation the rest animation is set. The state stays 7 and
                    // nothing here moves the actor.
                    this.setAnimation(this.restAnim);
                    break;
                }
                case 8: {
                    // End of a skill animation: the follower becomes ready, ends any seek,
                    // unpauses every enemy, and retreats.
                    if (!this.isAnimFinished()) break;
                    this.ready = true;
                    if (this.seeking) {
                        this.seeking = false;
                    }
                    for (int i = 0; i < BattleScreen.enemies.length; ++i) {
                        BattleScreen.enemies[i].paused = false;
                    }
                    this.setState((byte) 4);
                    break;
                }
                // Only skill 11 has behaviour in state 9. When its target is near, the actor
                // switches to move type 6 and state 8 and waits there for the animation to end.
                // Other skill ids leave the actor in state 9.
                case 9: {
                    // When the target being chased to the left is down, the actor gives up seeking
                    // and falls back to the enemy at BattleScreen.leadEnemy.
                    if (this.seeking && this.getDirection() == 3 && BattleScreen.enemies[this.nextTarget].hp <= 0) {
                        this.seeking = false;
                        this.nextTarget = BattleScreen.leadEnemy;
                    }
                    switch (this.getSkillId()) {
                        default: {
                            break;
                        }
                        case 11: {
                            if (!this.isTargetNear()) break;
                            this.setMoveType((byte) 6);
                            this.applyAnimation();
                            this.setState((byte) 8);
                        }
                    }
                    break;
                }
            }
        } else {
            // For characterType 0 the gauge grows by 1 per tick only while skill slot 0 is filled.
            if (BattleScreen.skillSlots[0][1] > 0) {
                // For the leader the cap is applied here, right after addGauge, because addGauge
                // only floors energy at 0.
                this.addGauge(1);
            }
            if (this.energy >= this.maxEnergy) {
                this.energy = this.maxEnergy;
            }
        }
        if (this.animFrame > 0) {
            // animFrame counts down to 0. The leader's attack key at move type 4 is only honoured
            // once it is 0 or less.
            --this.animFrame;
        }
        if (this.escapeTimer > 0) {
            // Example: escape starts with 40 and is decremented in the same call. The state-12
            // check below therefore sees 0 on the fortieth call, counting the one that started the
            // countdown.
            --this.escapeTimer;
        }
        // Actors with alive cleared skip hit checks, skill handling and input from here on.
        if (!this.alive) {
            return;
        }
        if (this.takeEnemyHit() || this.checkHit()) {
            // For the leader this is the only hit test. Move type 7 on characterType 0 also clears
            // the battle's skill locks and drops the state to -1.
            this.setMoveType((byte) 7);
            this.applyAnimation();
        }
        switch (this.state) {
            case 12: {
                byte dir = this.facing;
                int x = this.battleX;
                // Leaving the left edge cancels the escape for characterType 0. If the countdown reaches
                // 0 while still in state 12, the battle switches to state 15.
                if (!(dir == 3 && x <= 10 && this.getMoveType() == 15) && this.characterType == 0) {
                    // The cancel happens before the timer test, so in the same tick the timer can
                    // still reach 0 and end the battle in state 15.
                    this.setState((byte) -1);
                }
                if (this.escapeTimer == 0) {
                    BattleScreen.setState((byte) 15);
                }
                break;
            }
            case 16: {
                if (this.characterType != 0) break;
                this.setDirection((byte) 1);
                // Skill execution for the leader. Skill 0 waits for the animation to end. Skill 13
                // plays animations from runAnim + 1 upward, one per tick, until runAnim passes 46.
                // Example: runAnim 41 shows 42 through 47 over six ticks, then runAnim goes back
                // to 41.
                switch (BattleScreen.selectedSkill) {
                    case 0: {
                        if (!this.isAnimFinished()) break;
                        this.setState((byte) -1);
                        this.setMoveType((byte) 4);
                        this.applyAnimation();
                        for (int i = 0; i < BattleScreen.enemies.length; ++i) {
                            BattleScreen.enemies[i].paused = false;
                        }
                        // Both skill endings release the battle: every enemy is unpaused,
                        // skillQueued is cleared, and the battle returns to state 0 with the
                        // leader idle.
                        BattleScreen.skillQueued = false;
                        BattleScreen.setState((byte) 0);
                        break;
                    }
                    case 13: {
                        this.setAnimation(++this.runAnim);
                        ++this.comboCount;
                        if (this.runAnim <= 46) break;
                        this.comboCount = 0;
                        this.runAnim = 41;
                        this.setState((byte) -1);
                        this.setMoveType((byte) 4);
                        this.applyAnimation();
                        for (int i = 0; i < BattleScreen.enemies.length; ++i) {
                            BattleScreen.enemies[i].paused = false;
                        }
                        BattleScreen.skillQueued = false;
                        BattleScreen.setState((byte) 0);
                    }
                }
                break;
            }
        }

        switch (this.getMoveType()) {
            // Leader idle input. Left (10/4) and right (12/6) first turn the leader, then start
            // walking as type 15. The attack key (5 or select) plays move type 5 only in battle
            // state 0 with animFrame done. Nothing is read in battle states 1 and 2 or while an
            // action is locked or a skill is queued.
            case 4: {
                if (this.characterType != 0) break;
                // Post-increment: setupAnimations runs again every 12th idle tick.
                if (BattleScreen.getInstance().heroIdleTicks++ > 10) {
                    this.setupAnimations();
                    BattleScreen.getInstance().heroIdleTicks = 0;
                }
                BattleScreen.getInstance();
                if (BattleScreen.getState() == 1) break;
                BattleScreen.getInstance();
                if (BattleScreen.getState() == 2 || BattleScreen.actionLocked || BattleScreen.skillQueued) break;
                if (this.getMoveType() != 21) {
                    if (GameState.isKeyDown(10) || GameState.isKeyDown(4)) {
                        if (this.getDirection() != 3) {
                            this.setDirection((byte) 3);
                            this.applyAnimation();
                            break;
                        }
                        this.setMoveType((byte) 15);
                        this.applyAnimation();
                        this.moveHorizontal();
                        break;
                    }
                    if (GameState.isKeyDown(12) || GameState.isKeyDown(6)) {
                        if (this.getDirection() != 1) {
                            this.setDirection((byte) 1);
                            this.applyAnimation();
                            break;
                        }
                        this.setMoveType((byte) 15);
                        this.applyAnimation();
                        this.moveHorizontal();
                        break;
                    }
                    if (GameState.isKeyDown(5) || GameState.isSelectPressed()) {
                        BattleScreen.getInstance();
                        if (BattleScreen.getState() == 0 && this.animFrame <= 0) {
                            BattleScreen.getInstance().heroIdleTicks = 0;
                            this.setMoveType((byte) 5);
                            this.applyAnimation();
                        }
                    }
                }
                return;
            }
            case 5: {
                // An attack animation returns to idle type 4 once it wraps. This applies to every
                // characterType.
                if (this.isAnimFinished()) {
                    this.setMoveType((byte) 4);
                    this.applyAnimation();
                    return;
                }
                break;
            }
            case 6: {
                return;
            }
            case 7: {
                if (this.hitEffect.isFinished()) {
                    this.hitEffect.visible = false;
                }
                // The anchor follows the actor's screen position during the hit, so floating
                // damage numbers drawn by paintInBattle stay above it.
                this.anchorX = (short) (this.battleX - FireMap.getInstance().scrollX);
                this.anchorY = (short) this.battleY;
                // Every twelfth tick the reaction is re-checked. If the animation has wrapped, a
                // live actor gains 5 gauge and goes idle, while a dead one plays move type 13. If
                // it has not wrapped, frameCount is already reset and it waits another twelve
                // ticks.
                if (this.frameCount++ > 10) {
                    this.comboCount = 0;
                    this.ready = true;
                    this.setupAnimations();
                    this.frameCount = 0;
                    if (this.isAnimFinished()) {
                        if (this.hp > 0) {
                            this.addGauge(5);
                            this.setMoveType((byte) 4);
                            this.applyAnimation();
                            return;
                        }
                        this.setMoveType((byte) 13);
                        this.applyAnimation();
                    }
                }
                break;
            }
            case 13: {
                if (this.isAnimFinished() && this.characterType == 0) {
                    this.setAnimation(this.restAnim);
                    return;
                }
                break;
            }
            case 15: {
                // The leader walks only while a left or right key is held and stops to idle when
                // both are released. Followers in type 15 walk every tick in their facing
                // direction until their state changes it.
                if (this.characterType == 0) {
                    BattleScreen.getInstance();
                    if (BattleScreen.getState() != 1) {
                        BattleScreen.getInstance();
                        if (BattleScreen.getState() == 2 || BattleScreen.actionLocked || BattleScreen.skillQueued) break;
                        if (!GameState.isKeyDown(10) && !GameState.isKeyDown(4)) {
                            if (!GameState.isKeyDown(12) && !GameState.isKeyDown(6)) {
                                this.setMoveType((byte) 4);
                                this.applyAnimation();
                                return;
                            }
                            if (this.getDirection() != 1) {
                                this.setDirection((byte) 1);
                                this.applyAnimation();
                                break;
                            }
                            this.moveHorizontal();
                            break;
                        }
                        if (this.getDirection() != 3) {
                            this.setDirection((byte) 3);
                            this.applyAnimation();
                            break;
                        }
                        this.moveHorizontal();
                    }
                    break;
                }
                this.moveHorizontal();
                return;
            }
            case 19: {
                // The skill dash: selectedSkill 0 or 1 walks toward the target and enters state 16
                // once isTargetNear reports it in reach. Other skill ids leave the actor in type
                // 19 without moving.
                switch (BattleScreen.selectedSkill) {
                    case 0: {
                        this.moveHorizontal();
                        if (this.isTargetNear()) {
                            this.setState((byte) 16);
                        }
                        break;
                    }
                    case 1: {
                        this.moveHorizontal();
                        if (this.isTargetNear()) {
                            this.setState((byte) 16);
                            return;
                        }
                        break;
                    }
                }
                return;
            }
        }
    }

    /**
     * Follows path one waypoint at a time, aiming at each tile's centre pixel. Example: tileWidth
     * 16 and column 3 give targetX 56. Each call moves at most maxStep, snaps onto the waypoint
     * within 1 px, and clears moving after the last one.
     */
    private void moveAlongPath() {
        if (this.path.length == 0) {
            this.pathIndex = 0;
            this.moving = false;
            return;
        }
        int targetX = this.path[this.pathIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        int targetY = this.path[this.pathIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        // At waypoints 0 and 1 the move is limited to one axis, chosen by comparing lastTile with
        // a waypoint column. This makes the actor clear the blocking edge before it turns. Index 0
        // reads waypoint 1, so a path started at index 0 needs at least two waypoints.
        if (this.pathIndex == 0) {
            if (this.lastTile != this.path[this.pathIndex + 1][0]) {
                targetX = this.pixelX;
            } else {
                targetY = this.pixelY;
            }
        } else if (this.pathIndex == 1) {
            if (this.lastTile == this.path[this.pathIndex][0]) {
                targetX = this.pixelX;
            } else {
                targetY = this.pixelY;
            }
        }
        // The straight-line distance is capped at maxStep, so the step never overshoots by more
        // than the rounding of the fixed-point sine and cosine. The division by 4096 turns those
        // products back into pixels.
        int distance = (int)FixedMath.integerSqrt((targetX - this.pixelX) * (targetX - this.pixelX) + (targetY - this.pixelY) * (targetY - this.pixelY));
        if (distance > this.maxStep) {
            distance = this.maxStep;
        }
        int angle = FixedMath.atan2(targetY - this.pixelY, targetX - this.pixelX);
        int stepX = distance * FixedMath.cos(angle * 25736 / 360) / 4096;
        int stepY = -(distance * FixedMath.sin(angle * 25736 / 360) / 4096);
        int oldDirection = this.facing;
        this.updateDirection(stepX, stepY);
        // The animation is only re-applied when the direction actually changes, so walking
        // straight does not restart the walk cycle.
        if (oldDirection != this.facing) {
            this.applyAnimation();
        }
        this.moveBy((short) stepX, (short) stepY);
        // Arrival is judged after the move. Snapping to the exact target stops the fixed-point
        // rounding from piling up across waypoints.
        if (Math.abs(this.pixelX - targetX) <= 1 && Math.abs(this.pixelY - targetY) <= 1) {
            this.pixelX = targetX;
            this.pixelY = targetY;
            ++this.pathIndex;
            if (this.pathIndex >= this.path.length) {
                this.pathIndex = 0;
                this.moving = false;
                this.syncTileFromPixel();
                return;
            }
        }
        this.syncTileFromPixel();
    }

    /**
     * Battle movement is horizontal only, 8 px per tick, with x never below 10. The camera follows
     * only characterType 0.
     */
    private void moveHorizontal() {
        short step = 0;
        this.moveSpeed = 8;
        // Only facing 1 (right) and 3 (left) move. Facing 0 or 2 leaves step at 0, so battleX
        // stays put.
        switch (this.facing) {
            case 1: {
                step = this.moveSpeed;
                break;
            }
            case 3: {
                step = (short) -this.moveSpeed;
                break;
            }
        }
        short[] move = new short[]{0, 0};
        // With an empty enemy list the step is applied unclamped. Otherwise clampStepToEnemies can
        // cut a rightward step to 0.
        if (BattleScreen.enemies.length > 0) {
            short[] clamped = new short[]{0, 0};
            if (step > 0) {
                clamped[0] = this.clampStepToEnemies(step, (byte) 1);
            } else if (step < 0) {
                clamped[0] = (short) -this.clampStepToEnemies((short) -step, (byte) 3);
            }
            move = clamped;
        } else {
            move[0] = step;
            move[1] = 0;
        }
        this.battleX += move[0];
        if (this.battleX < 10) {
            this.battleX = 10;
        }
        this.battleY += move[1];
        if (this.characterType == 0) {
            // The camera is clamped around the leader's new x after the floor at 10 has been
            // applied.
            FireMap.getInstance().clampCamera(this.battleX);
        }
    }

    /**
     * Moves one maxStep (8 px) in the facing direction: 0 is up (negative y), 1 right, 2 down, 3
     * left. The tile is then recomputed from the new pixel position.
     */
    private void stepForward() {
        short dx = 0;
        short dy = 0;
        switch (this.facing) {
            case 0: {
                dx = 0;
                dy = (short) (-this.maxStep);
                break;
            }
            case 1: {
                dx = this.maxStep;
                dy = 0;
                break;
            }
            case 2: {
                dx = 0;
                dy = this.maxStep;
                break;
            }
            case 3: {
                dx = (short) (-this.maxStep);
                dy = 0;
                break;
            }
        }
        this.moveBy(dx, dy);
        this.syncTileFromPixel();
    }

    /**
     * Moves by (dx, dy). Each nonzero axis is first trimmed against shown NPC boxes. If nothing
     * was trimmed, the step is added directly while following a path, and otherwise goes through
     * steerAround for tile checks. A trimmed step is applied as is and cancels any path.
     */
    private void moveBy(short dx, short dy) {
        short[] move = new short[]{0, 0};
        if (GameState.instance.npcCount > 0) {
            short[] clamped = new short[]{0, 0};
            if (dx == 0) {
                if (dy > 0) {
                    clamped[1] = this.clampStepToObstacles(dy, (byte) 2);
                } else if (dy < 0) {
                    clamped[1] = (short) -this.clampStepToObstacles((short) -dy, (byte) 0);
                }
            } else if (dy == 0) {
                if (dx > 0) {
                    clamped[0] = this.clampStepToObstacles(dx, (byte) 1);
                } else if (dx < 0) {
                    clamped[0] = (short) -this.clampStepToObstacles((short) -dx, (byte) 3);
                }
            } else if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    clamped[0] = this.clampStepToObstacles(dx, (byte) 1);
                } else if (dx < 0) {
                    clamped[0] = (short) -this.clampStepToObstacles((short) -dx, (byte) 3);
                }
                if (dy > 0) {
                    clamped[1] = this.clampStepToObstacles(dy, (byte) 2);
                } else if (dy < 0) {
                    clamped[1] = (short) -this.clampStepToObstacles((short) -dy, (byte) 0);
                }
            } else {
                if (dy > 0) {
                    clamped[1] = this.clampStepToObstacles(dy, (byte) 2);
                } else if (dy < 0) {
                    clamped[1] = (short) -this.clampStepToObstacles((short) -dy, (byte) 0);
                }
                if (dx > 0) {
                    clamped[0] = this.clampStepToObstacles(dx, (byte) 1);
                } else if (dx < 0) {
                    clamped[0] = (short) -this.clampStepToObstacles((short) -dx, (byte) 3);
                }
            }
            move = clamped;
        } else {
            move[0] = dx;
            move[1] = dy;
        }
        // Equality means no NPC shortened either axis. Only then are tile walkability or path
        // following consulted.
        if (move[0] == dx && move[1] == dy) {
            if (this.moving) {
                this.pixelX += dx;
                this.pixelY += dy;
                return;
            }
            if (dx == 0) {
                if (dy > 0) {
                    this.steerAround(dy, (byte) 2);
                } else if (dy < 0) {
                    this.steerAround((short) -dy, (byte) 0);
                }
            } else if (dy == 0) {
                if (dx > 0) {
                    this.steerAround(dx, (byte) 1);
                } else if (dx < 0) {
                    this.steerAround((short) -dx, (byte) 3);
                }
            } else if (Math.abs(dx) <= Math.abs(dy)) {
                if (dx > 0) {
                    this.steerAround(dx, (byte) 1);
                } else if (dx < 0) {
                    this.steerAround((short) -dx, (byte) 3);
                }
                if (dy > 0) {
                    this.steerAround(dy, (byte) 2);
                } else if (dy < 0) {
                    this.steerAround((short) -dy, (byte) 0);
                }
            } else {
                if (dy > 0) {
                    this.steerAround(dy, (byte) 2);
                } else if (dy < 0) {
                    this.steerAround((short) -dy, (byte) 0);
                }
                if (dx > 0) {
                    this.steerAround(dx, (byte) 1);
                } else if (dx < 0) {
                    this.steerAround((short) -dx, (byte) 3);
                }
            }
            return;
        }
        // A step cut short by an NPC skips the tile checks. The tile fields are left for the
        // caller to resync, which stepForward and moveAlongPath do right after.
        this.pixelX += move[0];
        this.pixelY += move[1];
        this.moving = false;
        this.stuck = false;
    }

    // shortens the step until the moved box overlaps no blocked NPC
    private short clampStepToObstacles(short distance, byte dir) {
        int x = 0;
        int y = 0;
        short remaining = distance;
        // The step shrinks one pixel at a time until the moved box overlaps no blocked NPC. It
        // returns 0 when even a 1 px move would overlap. The cost is up to distance × npcCount
        // overlap tests.
        while (remaining > 0) {
            boolean free = true;
            int index = GameState.instance.npcCount - 1;
            while (index >= 0) {
                if (!GameState.instance.npcs[index].shown) {
                    --index;
                    continue;
                }
                // The actor's box is shifted by remaining pixels in dir, and its width and height
                // are twice the half-spans. Example: a step of 8 tries 8, 7, 6 and so on, and
                // returns the first length at which no shown NPC overlaps.
                switch (dir) {
                    case 0: {
                        x = this.pixelX - this.halfSpanX;
                        y = this.pixelY - remaining - this.halfSpanY;
                        break;
                    }
                    case 1: {
                        x = this.pixelX + remaining - this.halfSpanX;
                        y = this.pixelY - this.halfSpanY;
                        break;
                    }
                    case 2: {
                        x = this.pixelX - this.halfSpanX;
                        y = this.pixelY + remaining - this.halfSpanY;
                        break;
                    }
                    case 3: {
                        x = this.pixelX - remaining - this.halfSpanX;
                        y = this.pixelY - this.halfSpanY;
                        break;
                    }
                }
                int width = this.halfSpanX << 1;
                int height = this.halfSpanY << 1;
                int otherX = GameState.instance.npcs[index].pixelX - GameState.instance.npcs[index].halfSpanX;
                int otherY = GameState.instance.npcs[index].pixelY - GameState.instance.npcs[index].halfSpanY;
                int otherWidth = GameState.instance.npcs[index].halfSpanX << 1;
                int otherHeight = GameState.instance.npcs[index].halfSpanY << 1;
                TileMap.getInstance();
                if (!TileMap.rectsOverlap(x, y, width, height, otherX, otherY, otherWidth, otherHeight)) {
                    --index;
                    continue;
                }
                free = false;
                break;
            }
            if (free) break;
            --remaining;
        }
        return remaining;
    }

    private short clampStepToEnemies(short distance, byte dir) {
        short remaining = distance;
        // Only characterType 0 moving right (dir 1) is ever blocked, by any living enemy less than 20
        // px away in x. The test does not depend on remaining, so the result is either the full
        // distance or 0.
        while (remaining > 0) {
            boolean free = true;
            for (int index = BattleScreen.enemies.length - 1; index >= 0; --index) {
                // Dead enemies and non-leader actors never block, so for followers the loop ends
                // on its first pass with the full distance.
                if (BattleScreen.enemies[index].alive && this.characterType == 0) {
                    switch (dir) {
                        default: {
                            break;
                        }
                        case 1: {
                            if (Math.abs(this.battleX - BattleScreen.enemies[index].battleX) >= 20) break;
                            free = false;
                        }
                    }
                }
            }
            if (free) break;
            --remaining;
        }
        return remaining;
    }

    // moves if the three edge points are passable, otherwise snaps to the tile edge and plans a detour
    private void steerAround(short distance, byte dir) {
        // isWalkableAt must be true at all three edge points (both corners and the middle of the
        // leading edge) for the move to happen. Otherwise the actor snaps against the tile border
        // and may start a path.
        switch (dir) {
            // Up: tests the top edge's corners and middle. On failure it snaps the top edge to 1
            // px inside the current tile. Example: tileHeight 16, tileY 5 and halfSpanY 6 give
            // pixelY 87, so the top is at 81 with the tile starting at 80.
            case 0: {
                boolean left = TileMap.getInstance().isWalkableAt(this.pixelX - this.halfSpanX, this.pixelY - distance - this.halfSpanY);
                boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX, this.pixelY - distance - this.halfSpanY);
                boolean right = TileMap.getInstance().isWalkableAt(this.pixelX + this.halfSpanX, this.pixelY - distance - this.halfSpanY);
                if (left && middle && right) {
                    this.pixelY -= distance;
                    break;
                }
                this.lastTile = this.tileX;
                this.pixelY = this.tileY * TileMap.tileHeight + this.halfSpanY + 1;
                // isWalkableCell takes (row, column). If the tile straight ahead passes, the path
                // goes straight and starts at waypoint 0.
                if (TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX)) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX, this.tileY - 1);
                    this.pathIndex = 0;
                    break;
                }
                // A diagonal detour to the upper-left is only planned when the actor is within 12
                // px of its tile's left edge. The upper-right detour below needs it to be further
                // right than that. pathIndex 1 makes moveAlongPath skip the first waypoint.
                if (TileMap.getInstance().isWalkableCell(this.tileY, this.tileX - 1) && TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX - 1) && this.pixelX <= this.tileX * TileMap.tileWidth + 12) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX - 1, this.tileY - 1);
                    this.pathIndex = 1;
                    break;
                }
                if (!TileMap.getInstance().isWalkableCell(this.tileY, this.tileX + 1) || !TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX + 1) || this.pixelX <= this.tileX * TileMap.tileWidth + 12) break;
                this.moving = true;
                this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX + 1, this.tileY - 1);
                this.pathIndex = 1;
                break;
            }
            case 1: {
                // Right: tests the right edge's top, middle and bottom one step ahead. On failure
                // it snaps the right edge to 1 px inside the tile. Example: tileX 3, width 16 and
                // halfSpanX 6 give pixelX 57, so the edge is at 63, left of the boundary at 64.
                boolean top = TileMap.getInstance().isWalkableAt(this.pixelX + distance + this.halfSpanX, this.pixelY - this.halfSpanY);
                boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX + distance + this.halfSpanX, this.pixelY);
                boolean bottom = TileMap.getInstance().isWalkableAt(this.pixelX + distance + this.halfSpanX, this.pixelY + this.halfSpanY);
                if (top && middle && bottom) {
                    this.pixelX += distance;
                    break;
                }
                this.lastTile = this.tileX;
                this.pixelX = (this.tileX + 1) * TileMap.tileWidth - this.halfSpanX - 1;
                if (TileMap.getInstance().isWalkableCell(this.tileY, this.tileX + 1)) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX + 1, this.tileY);
                    this.pathIndex = 0;
                    break;
                }
                // The vertical detours use the same 12 px rule on y. Up-right needs pixelY within
                // 12 px of the tile top, and down-right needs it lower than that.
                if (TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX + 1) && TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX) && this.pixelY <= this.tileY * TileMap.tileHeight + 12) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX + 1, this.tileY - 1);
                    this.pathIndex = 1;
                    break;
                }
                if (!TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX + 1) || !TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX) || this.pixelY <= this.tileY * TileMap.tileHeight + 12) break;
                this.moving = true;
                this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX + 1, this.tileY + 1);
                this.pathIndex = 1;
                break;
            }
            case 2: {
                // Down mirrors up. The bottom edge is snapped to 1 px above the next tile row, and
                // the sidesteps go to the lower-left or lower-right under the same 12 px x rule.
                boolean left = TileMap.getInstance().isWalkableAt(this.pixelX - this.halfSpanX, this.pixelY + distance + this.halfSpanY);
                boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX, this.pixelY + distance + this.halfSpanY);
                boolean right = TileMap.getInstance().isWalkableAt(this.pixelX + this.halfSpanX, this.pixelY + distance + this.halfSpanY);
                if (left && middle && right) {
                    this.pixelY += distance;
                    break;
                }
                this.lastTile = this.tileX;
                this.pixelY = (this.tileY + 1) * TileMap.tileHeight - this.halfSpanY - 1;
                if (TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX)) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX, this.tileY + 1);
                    this.pathIndex = 0;
                    break;
                }
                if (TileMap.getInstance().isWalkableCell(this.tileY, this.tileX - 1) && TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX - 1) && this.pixelX <= this.tileX * TileMap.tileWidth + 12) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX - 1, this.tileY + 1);
                    this.pathIndex = 1;
                    break;
                }
                if (!TileMap.getInstance().isWalkableCell(this.tileY, this.tileX + 1) || !TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX + 1) || this.pixelX <= this.tileX * TileMap.tileWidth + 12) break;
                this.moving = true;
                this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX + 1, this.tileY + 1);
                this.pathIndex = 1;
                break;
            }
            case 3: {
                // Left mirrors right. The left edge is snapped to 1 px inside the tile, and the
                // sidesteps go up-left or down-left under the same 12 px y rule.
                boolean top = TileMap.getInstance().isWalkableAt(this.pixelX - distance - this.halfSpanX, this.pixelY - this.halfSpanY);
                boolean middle = TileMap.getInstance().isWalkableAt(this.pixelX - distance - this.halfSpanX, this.pixelY);
                boolean bottom = TileMap.getInstance().isWalkableAt(this.pixelX - distance - this.halfSpanX, this.pixelY + this.halfSpanY);
                if (top && middle && bottom) {
                    this.pixelX -= distance;
                    break;
                }
                this.lastTile = this.tileX;
                this.pixelX = this.tileX * TileMap.tileWidth + this.halfSpanX + 1;
                if (TileMap.getInstance().isWalkableCell(this.tileY, this.tileX - 1)) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX - 1, this.tileY);
                    this.pathIndex = 0;
                    break;
                }
                if (TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX - 1) && TileMap.getInstance().isWalkableCell(this.tileY - 1, this.tileX) && this.pixelY <= this.tileY * TileMap.tileHeight + 12) {
                    this.moving = true;
                    this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX - 1, this.tileY - 1);
                    this.pathIndex = 1;
                    break;
                }
                if (!TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX - 1) || !TileMap.getInstance().isWalkableCell(this.tileY + 1, this.tileX) || this.pixelY <= this.tileY * TileMap.tileHeight + 12) break;
                this.moving = true;
                this.path = GameState.instance.pathFinder.findPath(this.tileX, this.tileY, this.tileX - 1, this.tileY + 1);
                this.pathIndex = 1;
            }
        }
    }

    /**
     * Records the outgoing state as prevState, then runs the entry action for the new state. Entry
     * actions set linkedIndex, move type, facing and animation. States without a case only change
     * the two fields.
     */
    public final void setState(byte newState) {
        this.prevState = this.state;
        this.state = newState;
        switch (newState) {
            default: {
                break;
            }
            case 0: {
                // Entering the decision state always leaves the actor idle, type 4, facing right.
                this.setMoveType((byte) 4);
                this.setDirection((byte) 1);
                this.applyAnimation();
                break;
            }
            case 1: {
                // Charge (1) and wait-for-lead (5) have the same entry. They link to index 0,
                // refresh formationMode, and walk right as type 15.
                this.linkedIndex = 0;
                this.updateStance();
                this.setMoveType((byte) 15);
                this.setDirection((byte) 1);
                this.applyAnimation();
                break;
            }
            case 3: {
                this.linkedIndex = -1;
                this.setupAnimations();
                this.setDirection((byte) 1);
                break;
            }
            case 4: {
                // Retreat walks left as type 15. linkedIndex -1 is what sends state 6 recovery to
                // its formation check.
                this.linkedIndex = -1;
                this.setMoveType((byte) 15);
                this.setDirection((byte) 3);
                this.applyAnimation();
                break;
            }
            case 5: {
                this.linkedIndex = 0;
                this.updateStance();
                this.setMoveType((byte) 15);
                this.setDirection((byte) 1);
                this.applyAnimation();
                break;
            }
            case 6: {
                BattleScreen.ultimateActive = false;
                this.turnCount = 0;
                this.waitFrames = 0;
                // setMoveType(7) for characterType 0 calls setState(-1) in turn. After setState(6) that
                // actor ends in state -1 with prevState 6.
                this.setMoveType((byte) 7);
                this.applyAnimation();
                break;
            }
            case 7: {
                // Death hides every floating number by setting each counter to 12, the value at
                // which paintInBattle stops drawing. It also empties energy and plays move type
                // 13.
                for (int i = 0; i < this.damageNumbers.length; ++i) {
                    this.damageNumbers[i][0] = 12;
                    this.damageNumbers[i][1] = -1;
                }
                this.energy = 0;
                this.setMoveType((byte) 13);
                this.applyAnimation();
                break;
            }
            case 8: {
                // A seeking actor faces whichever side the leftmost living enemy is on. Otherwise
                // it faces right.
                this.linkedIndex = -1;
                if (this.seeking) {
                    if (this.isBehind(BattleActor.findLeftmostEnemy())) {
                        this.setDirection((byte) 3);
                        break;
                    }
                    this.setDirection((byte) 1);
                    break;
                }
                this.setDirection((byte) 1);
                break;
            }
            case 9: {
                this.linkedIndex = -1;
                // Skills 13, 14 and 18 keep the current move type. Other skills walk as type 15
                // toward the target.
                if (this.getSkillId() != 13 && this.getSkillId() != 14 && this.getSkillId() != 18) {
                    this.setMoveType((byte) 15);
                }
                if (this.seeking) {
                    if (this.isBehind(BattleActor.findLeftmostEnemy())) {
                        this.setDirection((byte) 3);
                    } else {
                        this.setDirection((byte) 1);
                    }
                } else {
                    this.setDirection((byte) 1);
                }
                this.applyAnimation();
                break;
            }
            case 15: {
                this.linkedIndex = -1;
                // Type 19 is the leader's skill dash, handled in the move-type switch of
                // updateInBattle.
                this.setMoveType((byte) 19);
                this.setDirection((byte) 1);
                this.applyAnimation();
                break;
            }
            case 16: {
                // Type 21 is skipped by takeEnemyHit, so the actor takes no enemy hits while
                // executing a skill.
                this.setMoveType((byte) 21);
                this.setDirection((byte) 1);
                this.applyAnimation();
            }
        }
    }

    /**
     * Sets BattleScreen.formationMode, which state 4 uses to space followers.
     */
    private void updateStance() {
        // Formation spacing only matters with three or more members. Otherwise formationMode is
        // left as it is.
        if (GameState.heroes.length < 3) {
            return;
        }
        // With the leader at its own baseX and formationMode not 0, followers within 30 px of the
        // leader give mode 0 and farther ones give mode 1. Example: leader at 100, actor at 80, so
        // mode 0; actor at 60, so mode 1. Any other case gives 0.
        if (GameState.heroes[0].battleX == GameState.heroes[0].baseX && BattleScreen.formationMode != 0) {
            if (GameState.heroes[0].battleX - this.battleX <= 30) {
                BattleScreen.formationMode = 0;
                return;
            }
            BattleScreen.formationMode = 1;
            return;
        }
        BattleScreen.formationMode = 0;
    }

    /**
     * Returns the index of the leftmost living enemy, or -1 if none. On
     * equal x the first index is kept.
     */
    private static short findLeftmostEnemy() {
        short result = -1;
        int nearestX = -1;
        for (short k = 0; k < BattleScreen.enemies.length; ++k) {
            int x = BattleScreen.enemies[k].battleX;
            if (!BattleScreen.enemies[k].alive) continue;
            if (nearestX == -1) {
                nearestX = x;
                result = k;
                continue;
            }
            if (nearestX <= x) continue;
            nearestX = x;
            result = k;
        }
        return result;
    }

    /**
     * True only when the enemy at index is strictly left of this actor. A negative index, meaning
     * no enemy, gives false.
     */
    private boolean isBehind(short index) {
        if (index < 0) {
            return false;
        }
        if (BattleScreen.enemies[index].battleX < this.battleX) {
            return true;
        }
        return false;
    }

    /**
     * Picks the target into nextTarget and reports whether it is within aggroRange on either side.
     * Example: range 20 and actor at 100; an enemy at 115 or at 85 is near, one at 125 is not. A
     * negative choice resets the actor to state 0 and returns true.
     */
    private boolean isTargetNear() {
        this.nextTarget = this.chooseTarget();
        if (this.nextTarget < 0) {
            this.setState((byte) 0);
            return true;
        }
        // While seeking, the choice is replaced by the leftmost living enemy. If none is left, the
        // result is false and no state change happens.
        if (this.seeking) {
            this.nextTarget = BattleActor.findLeftmostEnemy();
            if (this.nextTarget < 0) {
                return false;
            }
            if (this.isBehind(this.nextTarget)) {
                if (this.battleX - BattleScreen.enemies[this.nextTarget].battleX <= this.aggroRange) {
                    return true;
                }
            } else if (BattleScreen.enemies[this.nextTarget].battleX - this.battleX <= this.aggroRange) {
                return true;
            }
        } else {
            // chooseTarget runs a second time here, so the random mode can pick a different enemy
            // than the first call. The leader always measures against leadEnemy.
            this.nextTarget = this.chooseTarget();
            if (this.characterType == 0) {
                this.nextTarget = BattleScreen.leadEnemy;
            }
            if (this.isBehind(this.nextTarget)) {
                if (this.battleX - BattleScreen.enemies[this.nextTarget].battleX <= this.aggroRange) {
                    return true;
                }
            } else if (BattleScreen.enemies[this.nextTarget].battleX - this.battleX <= this.aggroRange) {
                return true;
            }
        }
        return false;
    }

    /**
     * The leader always targets leadEnemy. Followers use the mode in teamTable column 21. The
     * default result is index 0 when the mode finds nothing or is unlisted.
     */
    private short chooseTarget() {
        short target = 0;
        if (this.characterType == 0) {
            return BattleScreen.leadEnemy;
        }
        switch (DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][21]) {
            default: {
                break;
            }
            case 0: {
                // Mode 0 picks the enemy with the most hit points, and ties go to the later index.
                // If every enemy is down, it picks the last living one. Other modes default to
                // index 0.
                int best = 1;
                for (short k = 0; k < BattleScreen.enemies.length; ++k) {
                    int hp = BattleScreen.enemies[k].hp;
                    if (hp > 0 && best <= hp) {
                        best = hp;
                        target = k;
                    }
                }
                boolean allDown = true;
                for (int k = 0; k < BattleScreen.enemies.length; ++k) {
                    if (BattleScreen.enemies[k].hp > 0) {
                        allDown = false;
                        break;
                    }
                }
                if (allDown) {
                    for (short k = 0; k < BattleScreen.enemies.length; ++k) {
                        if (BattleScreen.enemies[k].alive) {
                            target = k;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Mode 1 starts at a random index and walks downward, wrapping to the last index,
                // until it finds an enemy with hp above 0. The loop only ends if at least one such
                // enemy exists.
                int index = CollisionUtil.randomInt(BattleScreen.enemies.length);
                while (BattleScreen.enemies[index].hp <= 0) {
                    if (--index < 0) {
                        index = BattleScreen.enemies.length - 1;
                    }
                }
                target = (short) index;
                break;
            }
            // Mode 2 picks the leftmost living enemy.
            case 2: {
                // Only the alive flag is tested, so an enemy with hp 0 whose flag is still set can
                // be picked.
                int nearestX = -1;
                for (short k = 0; k < BattleScreen.enemies.length; ++k) {
                    int x = BattleScreen.enemies[k].battleX;
                    if (!BattleScreen.enemies[k].alive) continue;
                    if (nearestX == -1) {
                        nearestX = x;
                        target = k;
                        continue;
                    }
                    if (nearestX <= x) continue;
                    nearestX = x;
                    target = k;
                }
                break;
            }
            case 3: {
                // Mode 3 applies the same leftmost-alive comparison in both branches. The result
                // is the leftmost enemy with alive set, ties going to the earlier index.
                int nearestX = -1;
                for (short k = 0; k < BattleScreen.enemies.length; ++k) {
                    int x = BattleScreen.enemies[k].battleX;
                    if (BattleScreen.enemies[k].alive && BattleScreen.enemies[k].hp >= BattleScreen.enemies[k].getMaxHealth() * 3 / 10) {
                        if (nearestX == -1) {
                            nearestX = x;
                            target = k;
                        } else if (nearestX > x) {
                            nearestX = x;
                            target = k;
                        }
                    } else if (BattleScreen.enemies[k].alive) {
                        if (nearestX == -1) {
                            nearestX = x;
                            target = k;
                        } else if (nearestX > x) {
                            nearestX = x;
                            target = k;
                        }
                    }
                }
                break;
            }
            case 4: {
                // Mode 4 scans GameState.heroes rather than the enemies. It returns the index of
                // the living hero with the least hp, ties going to the earlier index.
                int lowestHp = -1;
                for (short k = 0; k < GameState.heroes.length; ++k) {
                    int hp = GameState.heroes[k].hp;
                    if (hp <= 0) continue;
                    if (lowestHp == -1) {
                        lowestHp = hp;
                        target = k;
                        continue;
                    }
                    if (lowestHp <= hp) continue;
                    lowestHp = hp;
                    target = k;
                }
            }
        }
        return target;
    }

    public final int getAttack() {
        int value;
        if (this.characterType == 0) {
            // Stats are linear in the level held in level, plus per-item columns from every
            // equipped slot. Ids ≤ 0 mark empty slots. Example: rate 12, level 5, base 30 and one
            // item adding 8 give 98.
            value = DataTables.roleStats[5] * this.level + DataTables.roleStats[6];
        } else {
            // Followers use teamTable columns 4 (per level) and 5 (base) of the row whose column 0
            // equals characterType. Item column 3 is added per slot.
            value = DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][4] * this.level + DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][5];
        }
        for (int i = 0; i < this.equips.length; ++i) {
            if (this.equips[i] <= 0) continue;
            value += DataTables.getItemRow((short) this.equips[i])[3];
        }
        return value;
    }

    /**
     * Stores the move type and runs its entry effects. For type 0, types 1 and 16 are merged while
     * scriptWalking is set. Type 22 redirects to 6, and type 7 starts the hit reaction.
     */
    public final void setMoveType(byte type) {
        this.moveType = type;
        // For characterType 0, move type 1 becomes 16 once finished is set. Both go through the same
        // walking code in update.
        if (this.characterType == 0 && this.scriptWalking && this.moveType == 1) {
            this.moveType = 16;
        }
        switch (this.getMoveType()) {
            default: {
                break;
            }
            case 22: {
                // The recursive call overwrites moveType with 6 and applies its animation. The
                // outer switch has already chosen this case, so it ends right after.
                this.setMoveType((byte) 6);
                this.applyAnimation();
                break;
            }
            case 7: {
                // The hit reaction resets comboCount and makes the hit effect visible and
                // unfinished, so both paint methods draw it again. Type 0 uses animation 39, type
                // 1 uses 20, and other types keep their animation.
                this.comboCount = 0;
                this.hitEffect.finished = false;
                this.hitEffect.visible = true;
                switch (this.characterType) {
                    default: {
                        break;
                    }
                    case 0: {
                        this.setAnimation((short) 39);
                        // A second setAnimation follows when the first already reports arrival.
                        if (this.isAnimFinished()) {
                            this.setAnimation((short) 40);
                        }
                        BattleScreen.skillQueued = false;
                        // For the leader a hit cancels any queued skill or locked action and
                        // resets the battle wait counter. State -1 ends a pending escape
                        // countdown.
                        BattleScreen.actionLocked = false;
                        this.turnCount = 0;
                        BattleScreen.waitTicks = 0;
                        this.setState((byte) -1);
                        break;
                    }
                    case 1: {
                        this.setAnimation((short) 20);
                    }
                }
                break;
            }
        }
    }

    /**
     * This is also the cap applied to hp when it is reset and after damage.
     */
    public final int getMaxHp() {
        int value;
        if (this.characterType == 0) {
            value = DataTables.roleStats[3] * this.level + DataTables.roleStats[4];
        } else {
            // Followers use teamTable columns 2 (per level) and 3 (base). Item column 2 is added
            // per equipped slot. Example: 10 per level at level 4 with base 20 and no items gives
            // 60.
            value = DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][2] * this.level + DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][3];
        }
        for (int i = 0; i < this.equips.length; ++i) {
            if (this.equips[i] <= 0) continue;
            value += DataTables.getItemRow((short) this.equips[i])[2];
        }
        return value;
    }

    /**
     * Level-scaled like attack. roleStats 7 and 8 or teamTable 6 and 7, plus item column 4. The
     * sum is narrowed to short.
     */
    public final short getInnerPower() {
        short value;
        if (this.characterType == 0) {
            value = (short)(DataTables.roleStats[7] * this.level + DataTables.roleStats[8]);
        } else {
            value = (short)(DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][6] * this.level + DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][7]);
        }
        for (int i = 0; i < this.equips.length; ++i) {
            if (this.equips[i] <= 0) continue;
            value += DataTables.getItemRow((short) this.equips[i])[4];
        }
        return value;
    }

    /**
     * Returns the last skillTable row whose column 0 equals id, or -1 when no row matches.
     */
    private static short findSkillRow(short id) {
        short index = -1;
        for (short k = 0; k < DataTables.skillTable.length; ++k) {
            if (DataTables.skillTable[k][0] != id) continue;
            index = k;
        }
        return index;
    }

    /**
     * Column 1 of the current skill's row, or 0 when the skill id is -1. The same column serves as
     * the skill power in takeEnemyHit and as the number shown in paintInBattle.
     */
    public final short getSkillRate() {
        short value = 0;
        if (this.getSkillId() != -1) {
            value = DataTables.skillTable[BattleActor.findSkillRow(this.getSkillId())][1];
        }
        return value;
    }

    /**
     * Not scaled by level. roleStats 11 or teamTable column 10, plus item column 7.
     */
    public final short getCritMultiplier() {
        short value;
        if (this.characterType == 0) {
            value = DataTables.roleStats[11];
        } else {
            value = DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][10];
        }
        for (int i = 0; i < this.equips.length; ++i) {
            if (this.equips[i] <= 0) continue;
            value += DataTables.getItemRow((short) this.equips[i])[7];
        }
        return value;
    }

    /**
     * Not scaled by level. roleStats 12 or teamTable column 11, plus item column 6.
     */
    public final short getLuck() {
        short value;
        if (this.characterType == 0) {
            value = DataTables.roleStats[12];
        } else {
            value = DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][11];
        }
        for (int i = 0; i < this.equips.length; ++i) {
            if (this.equips[i] <= 0) continue;
            value += DataTables.getItemRow((short) this.equips[i])[6];
        }
        return value;
    }

    /**
     * Level-scaled. roleStats 9 and 10 or teamTable 8 and 9, plus item column 5. takeEnemyHit
     * subtracts this from enemy attack.
     */
    public final short getDefense() {
        short value;
        if (this.characterType == 0) {
            value = (short)(DataTables.roleStats[9] * this.level + DataTables.roleStats[10]);
        } else {
            value = (short)(DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][8] * this.level + DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][9]);
        }
        for (int i = 0; i < this.equips.length; ++i) {
            if (this.equips[i] <= 0) continue;
            value += DataTables.getItemRow((short) this.equips[i])[5];
        }
        return value;
    }

    /**
     * The leader's skill is whatever BattleScreen.selectedSkill holds. Followers normally use
     * teamTable column 12 and switch to column 13 under the low-hp rule below.
     */
    public final short getSkillId() {
        if (this.characterType == 0) {
            return BattleScreen.selectedSkill;
        }
        // fallback skill when the weakest party member is below a third of the maximum
        if (!this.seeking && DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][13] > 0 && GameState.heroes[BattleActor.findWeakestIndex()].hp > 0 && GameState.heroes[BattleActor.findWeakestIndex()].hp <= GameState.heroes[BattleActor.findWeakestIndex()].getMaxHp() / 3) {
            // Example: the weakest living hero has max hp 90 and hp 30. Since 90 / 3 = 30 and 30 ≤
            // 30, the fallback skill is chosen; at 31 it is not.
            return DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][13];
        }
        return DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][12];
    }

    /**
     * Index of the living hero with the least hp, ties going to the earlier index, or -1 when
     * every hero is at 0 or below.
     */
    private static short findWeakestIndex() {
        short result = -1;
        int lowestHp = -1;
        for (short k = 0; k < GameState.heroes.length; ++k) {
            int hp = GameState.heroes[k].hp;
            if (hp <= 0) continue;
            if (lowestHp == -1) {
                lowestHp = hp;
                result = k;
                continue;
            }
            if (lowestHp <= hp) continue;
            lowestHp = hp;
            result = k;
        }
        return result;
    }

    /**
     * Column 5 of the current skill's row. Ids below 0 give 0.
     */
    public final short getSkillRange() {
        short value = 0;
        if (this.getSkillId() >= 0) {
            value = DataTables.skillTable[BattleActor.findSkillRow(this.getSkillId())][5];
        }
        return value;
    }

    /**
     * Returns the last teamTable row whose column 0 equals id, or -1 when none matches. Every
     * follower lookup in this class goes through it.
     */
    private static short findAiIndex(short id) {
        short index = -1;
        for (short k = 0; k < DataTables.teamTable.length; ++k) {
            if (DataTables.teamTable[k][0] != id) continue;
            index = k;
        }
        return index;
    }

    /**
     * Column 2 of the current skill's row.
     */
    public final short getSkillCost() {
        return DataTables.skillTable[BattleActor.findSkillRow(this.getSkillId())][2];
    }

    public final int getMaxExp() {
        // The characterType 0 formula is always computed first, and other actors overwrite it with a
        // flat column-1 value.
        int value = this.level * DataTables.roleStats[1] + DataTables.roleStats[2];
        if (this.characterType != 0) {
            value = DataTables.teamTable[BattleActor.findAiIndex(this.characterType)][1];
        }
        return value;
    }

    /**
     * True once exp reaches the threshold. Example: for the leader at level 3 with roleStats[1]
     * 100 and roleStats[2] 50, exp 350 or more qualifies. Followers compare against the flat
     * column 1 value whatever their level.
     */
    public final boolean canLevelUp() {
        if (this.exp >= this.getMaxExp()) {
            return true;
        }
        return false;
    }
}
