/*
 * Runs the steps of scripted map events, keyed by each MapEvent's params array. Each event kind
 * gets an init or prepare call, a per-tick handler and, where needed, a draw call, and it signals
 * completion by setting finished. Dialog goes through prepareDialog, which resolves the speaker
 * and wraps the text with wrapText, then parseMarkup, which builds per-character states for the
 * two visible lines. advanceDialog reveals one character per tick and pages two lines at a time on
 * select, and drawTextBox paints only the revealed characters. The popups share static state:
 * MapEvent.globalTimer drives their growth, MapEvent.flashColor and GameState.instance.flashBuffer
 * drive the flash, and charIndex gates the select key.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Handlers for scripted map events: effects, screen flashes, dialog text and item popups.
 */
public final class DialogScene {

    // How many times the effect animation has been replayed
    private int stepCount = 0;

    /**
     * Acts only while the current effect reports finished. While stepCount is below params[3], it
     * restarts animation params[6] and counts one replay. With params[3] of 2, the first two
     * observed finishes restart the animation, and the third resets stepCount to 0 and finishes
     * the event. stepCount belongs to this DialogScene instance, so effect events handled by the
     * same instance must not overlap.
     */
    public final void tickEffect(MapEvent ev) {
        if (ev.effect.finished) {
            if (stepCount < ev.params[3]) {
                stepCount++;
                ev.effect.setAnimation(ev.params[6]);
            } else {
                stepCount = 0;
                ev.finished = true;
            }
        }
    }

    /**
     * Draws the effect at the centre of tile column params[5] and row params[4], in screen space.
     * params[7] shifts it right and params[8] shifts it up. With tileWidth 16, params[5] of 3,
     * cameraX 20 and params[7] of 0, x is 3*16 + 8 - 20 = 36.
     */
    public static void drawEffect(MapEvent mapEvent, Graphics graphics) {
        // Restores the full-screen clip so that a narrower clip left by earlier drawing cannot cut
        // off the effect.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        int x = mapEvent.params[5] * TileMap.tileWidth + TileMap.tileWidth / 2 - TileMap.cameraX + mapEvent.params[7];
        int y = mapEvent.params[4] * TileMap.tileHeight + TileMap.tileHeight / 2 - TileMap.cameraY - mapEvent.params[8];
        mapEvent.effect.drawAlways(graphics, x, y, false, false, false);
    }

    /**
     * params[2] picks the animation set: 10 and 11 use the att and fireui sheets, and 12 keeps the
     * new Animation's own fields. Any other value returns before setAnimation, leaving the effect
     * without a chosen animation.
     */
    public static void initEffect(MapEvent ev) {
        // Each init replaces any previous effect on this event with a new Animation, so tickEffect
        // and drawEffect always see the one chosen here.
        ev.effect = new Animation();
        switch (ev.params[2]) {
            case 10:
                ev.effect.data = GameState.attSheet;
                ev.effect.frames = GameState.attFrames;
                break;
            case 11:
                ev.effect.data = GameState.fireuiSheet;
                ev.effect.frames = GameState.fireuiFrames;
                break;
            case 12:
                break;
            default:
                return;
        }
        ev.effect.setAnimation(ev.params[6]);
    }

    /**
     * Prepares the flash: counter takes its tick budget from params[2], and the shared buffer is
     * filled with the current flashColor.
     */
    public static void initScreenBuffer(MapEvent ev) {
        ev.counter = ev.params[2];
        // 1600 ints form one 40 by 40 pixel block, which drawFlashBuffer tiles over the screen.
        GameState.instance.flashBuffer = new int[1600];
        for (int index = 0; index < GameState.instance.flashBuffer.length; index++) {
            GameState.instance.flashBuffer[index] = MapEvent.flashColor;
        }
    }

    /**
     * Toggles flashColor each tick and refills the whole buffer with it. If flashColor holds any
     * value other than the two handled cases, it is left unchanged and the buffer keeps that
     * colour.
     */
    public static void flashScreen(MapEvent mapEvent) {
        // Alternate between black and red
        switch (MapEvent.flashColor) {
            case -16777216:
                MapEvent.flashColor = -782063;
                break;
            case -782063:
                MapEvent.flashColor = -16777216;
                break;
        }
        for (int index = 0; index < GameState.instance.flashBuffer.length; index++) {
            GameState.instance.flashBuffer[index] = MapEvent.flashColor;
        }
        // The counter counts down before the flash ends. With params[2] of 3, calls one to three
        // drop it to 0 and the fourth call ends the flash, so the flash lasts counter + 1 ticks.
        if (mapEvent.counter > 0) {
            mapEvent.counter--;
            return;
        }
        // drawFlashBuffer reads flashBuffer without a null check, so it must only run while the
        // flash is active.
        GameState.instance.flashBuffer = null;
        mapEvent.counter = 0;
        mapEvent.finished = true;
    }

    /**
     * Tiles the 40 by 40 buffer in a 6-column, 8-row grid, which covers a 240 by 320 area from the
     * top-left corner whatever the screen size is. The scan length of 40 matches the block width,
     * and processAlpha is true, so the alpha byte of each colour is honoured.
     */
    public static void drawFlashBuffer(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(0);
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 6; col++) {
                graphics.drawRGB(GameState.instance.flashBuffer, 0, 40, col * 40, row * 40, 40, 40, true);
            }
        }
    }

    /**
     * Resolves the speaking actor, caption and wrapped text, then picks the portrait index. With
     * params[2] of -1 the caption index is offset by the found actor's characterType, so an actor
     * must exist in that case. The text index is always offset by the hero's characterType.
     */
    public static void prepareDialog(MapEvent ev) {
        // findActor uses params[2] and params[3]. The result may be null, and the caption branch
        // below with params[2] of -1 dereferences it directly.
        ev.actor = GameState.findActor(ev.params[2], ev.params[3]);
        if (ev.params[2] == -1) {
            // The sum is cast to short before indexing, so the base string index plus
            // characterType must stay within short range.
            ev.caption = GameState.instance.currentScript().strings[(short) (ev.params[5] + ev.actor.characterType)];
        } else {
            ev.caption = GameState.instance.currentScript().strings[ev.params[5]];
        }
        try {
            // Leaves one font cell of margin on each side: width 240 and charWidth 12 give (240 -
            // 24) / 12 = 18 characters.
            ev.charsPerLine = (byte) ((GameState.screenWidth - (GameState.charWidth * 2)) / GameState.charWidth);
            // The width handed to wrapText is a whole number of cells, for example 18 * 12 = 216.
            // That makes wrapText's own cell rounding a no-op here.
            ev.texts = DialogScene.wrapText(GameState.instance.currentScript().strings[(short) (ev.params[6] + GameState.hero.characterType)], ev.charsPerLine * GameState.charWidth, 0);
            // optionCount indexes the first of the two visible lines, so it must be reset to 0
            // before parseMarkup builds the first page.
            ev.optionCount = 0;
            DialogScene.parseMarkup(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no actor found, speakerSideways and spriteIndex keep their earlier values, which
        // drawTextBox then uses for the caption side.
        if (ev.actor != null) {
            ev.speakerSideways = ev.actor.isHorizontal();
            // Values 98 and 99 choose a portrait from the actor's characterType (0, 1 or 2). Other
            // types, and other values above 20, leave spriteIndex as it was. Values up to 20
            // are used directly.
            if (ev.params[4] > 20) {
                switch (ev.params[4]) {
                    case 98:
                        switch (ev.actor.characterType) {
                            case 0:
                                ev.spriteIndex = 3;
                                return;
                            case 1:
                                ev.spriteIndex = 7;
                                return;
                            case 2:
                                ev.spriteIndex = 11;
                                return;
                            default:
                                return;
                        }
                    case 99:
                        switch (ev.actor.characterType) {
                            case 0:
                                ev.spriteIndex = 0;
                                return;
                            case 1:
                                ev.spriteIndex = 5;
                                return;
                            case 2:
                                ev.spriteIndex = 9;
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
            // Any params[4] of 20 or less, including -1, is stored as the portrait index directly.
            // drawTextBox treats -1 as no sprite and puts the caption on the left.
            ev.spriteIndex = ev.params[4];
        }
    }

    /**
     * Advances the dialog text unless the tick is skipped.
     */
    public final void onTextTick(MapEvent mapEvent, boolean paused) {
        if (paused) {
            return;
        }
        // advanceDialog both reveals text and reads the select key, so a paused tick neither
        // reveals a character nor turns the page.
        advanceDialog(mapEvent);
    }

    public final void drawTextBox(MapEvent mapEvent, Graphics graphics) {
        // The box holds two text lines plus 16 pixels of padding and sits at the bottom of the
        // screen. With fontHeight 14 it is 44 high and starts at screenHeight - 44.
        int boxHeight = (GameState.fontHeight << 1) + 16;
        int boxY = GameState.screenHeight - boxHeight;

        // The text starts one cell in from the left edge, matching the one-cell margin that
        // prepareDialog subtracts from the line width.
        byte textX = GameState.charWidth;

        GameMenu.drawFilledBox(graphics, 0, boxY, GameState.screenWidth, boxHeight);
        // Both soft-key images sit on the bottom edge of the box, one at each side of the screen.
        GameMenu.drawLeftSoftKey(graphics, 0, (boxY + boxHeight) - GameMenu.softKeyBarImage.getHeight());
        GameMenu.drawRightSoftKey(graphics, (GameState.screenWidth - GameMenu.softKeyBarImage.getWidth()), (boxY + boxHeight) - GameMenu.softKeyBarImage.getHeight());
        // The menu drawing helpers may narrow the clip, so it is reset before the caption and text
        // are drawn.
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

        // The caption sits at the right edge when the actor's isHorizontal result was true and a
        // sprite was chosen, else at the left. Its frame width assumes every caption character
        // fills a full font-size cell: 4 characters at charWidth 12 give 48 + 24 = 72 pixels.
        if (mapEvent.speakerSideways && mapEvent.spriteIndex != -1) {
            // Caption frame on the right side
            GameMenu.drawLightPanel(graphics,
                    (GameState.screenWidth - ((mapEvent.caption.length() * GameState.charWidth + (GameState.charWidth * 2)))),
                    (boxY - 10) - GameState.fontHeight - 2,
                    mapEvent.caption.length() * GameState.charWidth + (GameState.charWidth * 2),
                    GameState.fontHeight + 10);

            graphics.setColor(0x000000);
            // The caption text sits one cell inside the right end of its panel, with 2 more pixels
            // of inset.
            graphics.drawString(
                    mapEvent.caption,
                    (GameState.screenWidth - ((mapEvent.caption.length() * GameState.charWidth) + GameState.charWidth)) - 2,
                    (boxY - 5) - GameState.fontHeight,
                    0);
        } else {
            // Caption frame on the left side
            GameMenu.drawLightPanel(graphics, 3,
                    (boxY - 10) - GameState.fontHeight - 2,
                    mapEvent.caption.length() * GameState.charWidth + (GameState.charWidth * 2),
                    GameState.fontHeight + 10);
            graphics.setColor(0x000000);
            graphics.drawString(
                    mapEvent.caption,
                    3 + GameState.charWidth,
                    (boxY - 5) - GameState.fontHeight,
                    0);
        }

        int textColor = 16767884;
        // The first text line starts 8 pixels into the box, which is half of the 16 pixels of
        // padding.
        int textY = boxY + 8;

        try {
            byte linePitch = GameState.fontHeight;
            int dx = 0;
            // Draws characters 0 through revealCursor[0] of the page's first line. The pen
            // advances by each glyph's own font width, not by the cell width used in wrapping.
            if (mapEvent.lineLengths[0] > 0) {
                for (int index = 0; index <= mapEvent.revealCursor[0]; index++) {
                    char c = mapEvent.texts[mapEvent.optionCount].charAt(index);
                    graphics.setColor(textColor);
                    graphics.drawChar(c, textX + dx, textY, 0);
                    dx += GameState.font.charWidth(c);
                }
            }
            dx = 0;
            // The second line is drawn only once the first line's cursor is on its last index and
            // that last character's state is at least 3. That holds the second line back until
            // advanceDialog has revealed the whole first line.
            if (mapEvent.lineLengths[1] > 0 && mapEvent.revealCursor[0] == mapEvent.lineLengths[0] - 1 && mapEvent.charStates[0][mapEvent.lineLengths[0] - 1] >= 3) {
                for (int index2 = 0; index2 <= mapEvent.revealCursor[1]; index2++) {
                    char c = mapEvent.texts[mapEvent.optionCount + 1].charAt(index2);
                    graphics.setColor(textColor);
                    graphics.drawChar(c, textX + dx, textY + linePitch, 0);
                    dx += GameState.font.charWidth(c);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the walk target. With params[4] of 0 it is the centre of tile column params[6] and
     * row params[5], or the hero's tile centre when params[6] is -1. With params[4] of 1,
     * params[5] and params[6] are raw pixels. Any other value leaves the target at 0,0. With tile
     * size 16, column 2 and row 4 give 40,72.
     */
    public static void startTargeting(MapEvent mapEvent) {
        int targetX = 0;
        int targetY = 0;
        switch (mapEvent.params[4]) {
            case 0:
                if (mapEvent.params[6] != -1) {
                    targetX = mapEvent.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    targetY = mapEvent.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                } else {
                    targetX = GameState.hero.tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                    targetY = GameState.hero.tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                }
            case 1:
                targetX = mapEvent.params[5];
                targetY = mapEvent.params[6];
                break;
        }
        // The route from findRoute is kept in positions for walkToTarget. waypointIndex starts at
        // 1, and move type 1 with its animation is set before the first step. With no actor found,
        // nothing is started and positions keeps its old value.
        mapEvent.actor = GameState.findActor(mapEvent.params[2], mapEvent.params[3]);
        if (mapEvent.actor != null) {
            mapEvent.actor.scriptWalking = true;
            mapEvent.positions = mapEvent.actor.findRoute(targetX, targetY);
            mapEvent.actor.waypointIndex = 1;
            mapEvent.actor.setMoveType((byte) 1);
            mapEvent.actor.applyAnimation();
        }
    }

    /**
     * Handles character movement along a path.
     */
    public static void walkToTarget(MapEvent mapEvent, boolean paused) {
        // Needs the actor and route that startTargeting stored on this event. mapEvent.actor is
        // used without a null check, so startTargeting must have found an actor.
        if (paused) {
            return;
        }
        int targetX = 0;
        int targetY = 0;
        // Recomputes the same target as startTargeting, because moveAlongPath receives both the
        // stored path and the end point on every tick. The two switches must stay identical.
        switch (mapEvent.params[4]) {
            case 0:
                if (mapEvent.params[6] != -1) {
                    targetX = mapEvent.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    targetY = mapEvent.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                } else {
                    targetX = GameState.hero.tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                    targetY = GameState.hero.tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                }
            case 1:
                targetX = mapEvent.params[5];
                targetY = mapEvent.params[6];
                break;
        }
        boolean arrived = mapEvent.actor.moveAlongPath(mapEvent.positions, targetX, targetY);
        // With params[7] of 1, the camera follows the actor on every step, not only on arrival.
        if (mapEvent.params[7] == 1) {
            GameState.instance.cameraX = mapEvent.actor.pixelX;
            GameState.instance.cameraY = mapEvent.actor.pixelY;
            GameState.instance.centerCamera();
        }
        // On arrival the actor goes back to move type 0 with its animation. scriptWalking is
        // cleared so that other logic can move it again, and the event completes.
        if (arrived) {
            mapEvent.actor.setMoveType((byte) 0);
            mapEvent.actor.applyAnimation();
            mapEvent.actor.scriptWalking = false;
            mapEvent.finished = true;
        }
    }

    /**
     * Opens the NPC menu in state 20 with the first entry selected, and finishes the event in the
     * same call.
     */
    public static void startNpcMenu(MapEvent mapEvent) {
        GameMenu.npcMenuOpen = true;
        GameMenu.setMenuState((byte) 20);
        GameMenu.mainIndex = 0;
        mapEvent.finished = true;
    }

    /**
     * Places the actor on the target at once, without a path. With params[4] of 0 the column
     * always comes from params[6]; there is no hero fallback as in startTargeting. Any other
     * params[4] places the actor at 0,0.
     */
    public static void setTargetPosition(MapEvent mapEvent) {
        int targetX;
        int targetY;
        mapEvent.actor = GameState.findActor(mapEvent.params[2], mapEvent.params[3]);
        if (mapEvent.actor != null) {
            switch (mapEvent.params[4]) {
                case 0:
                    targetX = mapEvent.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    targetY = mapEvent.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                case 1:
                    targetX = mapEvent.params[5];
                    targetY = mapEvent.params[6];
                    break;
                default:
                    targetX = 0;
                    targetY = 0;
                    break;
            }
            mapEvent.actor.pixelX = targetX;
            mapEvent.actor.pixelY = targetY;
            if (mapEvent.params[7] == 1) {
                GameState.instance.cameraX = mapEvent.actor.pixelX;
                GameState.instance.cameraY = mapEvent.actor.pixelY;
                GameState.instance.centerCamera();
            }
        }
        // The event finishes whether or not the actor was found, so a missing actor never stalls
        // the script.
        mapEvent.finished = true;
    }

    /**
     * Completes an event kind that needs no work on its own.
     */
    public static void markDone(MapEvent mapEvent) {
        mapEvent.finished = true;
    }

    public static void learnSkill(MapEvent mapEvent) {
        mapEvent.caption = "\u83b7\u5f97\u6280\u80fd"; // "获得技能"
        // Every slot whose column 0 equals params[2] gets column 1 set to 1, so duplicate ids are
        // all updated and an unknown id changes nothing. The event is finished later by
        // tickSkillGain, not here.
        for (int index = 0; index < BattleScreen.skillSlots.length; index++) {
            if (BattleScreen.skillSlots[index][0] == mapEvent.params[2]) {
                BattleScreen.skillSlots[index][1] = 1;
            }
        }
    }

    /**
     * Draws the popup announcing a gained skill.
     */
    public static void drawSkillGain(MapEvent mapEvent, Graphics graphics) {
        // The full box is 10 cells wide and 5 lines tall, centred, then shifted 5 pixels down.
        int boxWidth = GameState.charWidth * 10;
        int boxHeight = GameState.fontHeight * 5;
        int boxX = (GameState.screenWidth - boxWidth) >> 1;
        int boxY = 5 + ((GameState.screenHeight - boxHeight) >> 1);
        // Each draw while globalTimer is above 1 lowers it and scales the box by 1/globalTimer
        // toward the screen centre. From 4, widths of 120 go 40, 60, 120 over three frames, and
        // the text appears only once the timer reaches 1.
        if (MapEvent.globalTimer > 1) {
            MapEvent.globalTimer--;
            int centerY = GameState.screenHeight >> 1;
            boxX = (GameState.screenWidth >> 1) - (((GameState.screenWidth >> 1) - boxX) / MapEvent.globalTimer);
            boxY = centerY - ((centerY - boxY) / MapEvent.globalTimer);
            boxWidth /= MapEvent.globalTimer;
            boxHeight /= MapEvent.globalTimer;
        }
        GameMenu.drawFilledBox(graphics, boxX, boxY, boxWidth, boxHeight);
        if (MapEvent.globalTimer <= 1) {
            graphics.setColor(16767884);
            graphics.drawString(mapEvent.caption, GameState.screenWidth >> 1, boxY + 5, Graphics.HCENTER | Graphics.TOP);
            // The skill name goes one line plus 5 pixels below the caption. The cursor position
            // below subtracts that same offset again to get back to boxY.
            int nameY = boxY + (GameState.fontHeight + 5);
            graphics.setColor(16767884);
            // "获得" + skill name
            graphics.drawString(new StringBuffer().append("\u83b7\u5f97").append(DataTables.getSkillNames(mapEvent.params[2])[0]).toString(), GameState.screenWidth / 2, nameY, Graphics.HCENTER | Graphics.TOP);
            if (mapEvent.charIndex == 24) {
                // The cursor appears once charIndex reaches 24, at the bottom of the frame,
                // bobbing 0 to 2 pixels with tickCounter.
                graphics.drawImage(GameState.fiveKeyImage, boxX + ((boxWidth - GameState.fiveKeyImage.getWidth()) >> 1), ((nameY - (GameState.fontHeight + 5)) + boxHeight - GameState.fiveKeyImage.getHeight()) - 5 + (GameState.tickCounter % 3), 0);
            }
        }
    }

    /**
     * Builds a four-row list: texts holds the row labels and positions[0] holds the item id, or
     * the money amount, for each row. Rows that remain "" are skipped both when removing and when
     * drawing.
     */
    public static void removeItems(MapEvent mapEvent) {
        mapEvent.caption = "\u5931\u53bb\u7269\u54c1"; // "失去物品"
        mapEvent.texts = new String[4];
        mapEvent.positions = new int[1][4];
        for (int index = 0; index < 4; index++) {
            mapEvent.texts[index] = "";
            mapEvent.positions[0][index] = 0;
        }
        // Only params[2] of 0 fills rows. Any other value leaves all four rows empty, so nothing
        // is removed and the popup shows just the caption.
        if (mapEvent.params[2] == 0) {
            // params[3] chooses whether the first row is item params[4] or a money amount of
            // params[4]. Rows 1 to 3 always come from item ids in params[5] to params[7], and
            // values of 0 or less leave those rows empty.
            if ((mapEvent.params[3]) == 0) {
                mapEvent.positions[0][0] = (mapEvent.params[4]);
                mapEvent.texts[0] = DataTables.getItemNames(mapEvent.params[4])[0];
                // Item 3020 is also written into the hero's first equip slot, both here and for
                // rows 1 to 3.
                if (3020 == mapEvent.params[4]) {
                    GameState.hero.equips[0] = 3020;
                }
            } else {
                // Money instead of an item
                mapEvent.positions[0][0] = (mapEvent.params[4]);
                mapEvent.texts[0] = "\u91d1\u94b1"; // "金钱"
            }
            for (int index = 1; index < 4; index++) {
                if (mapEvent.params[index + 4] > 0) {
                    if (3020 == (mapEvent.params[index + 4])) {
                        GameState.hero.equips[0] = 3020;
                    }
                    mapEvent.positions[0][index] = mapEvent.params[index + 4];
                    mapEvent.texts[index] = DataTables.getItemNames(mapEvent.params[index + 4])[0];
                }
            }
        }
        // Removal runs right away, before the popup is shown. Every non-empty row takes effect
        // once per call.
        for (int index2 = 0; index2 < mapEvent.texts.length; index2++) {
            if (!mapEvent.texts[index2].equals("")) {
                // Money rows are recognized by their label text, and the amount is subtracted from
                // DataTables.money.
                if (mapEvent.texts[index2].equals("\u91d1\u94b1")) {
                    // The money amount is subtracted from DataTables.money directly, with no lower
                    // limit checked here.
                    DataTables.money -= mapEvent.positions[0][index2];
                } else {
                    // Each item row removes one unit of its item id.
                    DataTables.getInstance().removeSlot((short) mapEvent.positions[0][index2], (short) 1);

                    // The test reads the first row's id, not the current row's. When row 0 holds
                    // 6430, every item row gets a second removeSlot call with count 4.
                    if (mapEvent.positions[0][0] == 6430) {
                        DataTables.getInstance().removeSlot((short) mapEvent.positions[0][index2], (short) 4);
                    }
                }
            }
        }
    }

    /**
     * Waits until the popup has finished growing and the tick is not paused. charIndex then counts
     * up to 24 calls before select is accepted, and the cursor appears at 24.
     */
    public static void tickItemList(MapEvent ev, boolean paused) {
        if (MapEvent.globalTimer > 1) {
            return;
        }
        if (paused) {
            return;
        }
        if (ev.charIndex < 24) {
            ev.charIndex++;
        }
        if (GameState.isSelectPressed() && ev.charIndex == 24) {
            ev.charIndex = 0;
            ev.finished = true;
            // Rearming the timer to 4 makes the next popup grow again over three draws, each of
            // which decrements the timer.
            MapEvent.globalTimer = 4;
        }
    }

    /**
     * Same 24-call delay as tickItemList, but it neither waits for globalTimer nor rearms it.
     */
    public static void tickSkillGain(MapEvent ev, boolean paused) {
        if (paused) {
            return;
        }
        // charIndex is capped at 24, so holding select earlier has no effect until the count is
        // reached.
        if (ev.charIndex < 24) {
            ev.charIndex++;
        }
        if (GameState.isSelectPressed() && ev.charIndex == 24) {
            ev.finished = true;
            ev.charIndex = 0;
        }
    }

    /**
     * Draws the popup listing gained or lost items with their quantities.
     */
    public static void drawItemList(MapEvent mapEvent, Graphics graphics) {
        // The frame height fits the four rows, the caption and the cursor: fontHeight * 4 + 15 +
        // cursor height. The growth uses the same static timer as drawSkillGain.
        int boxWidth = GameState.charWidth * 10;
        // Four rows of text, the caption line, 15 pixels of padding and the cursor image make up
        // the full height. texts.length is 4 as set by removeItems.
        int boxHeight = (GameState.fontHeight * mapEvent.texts.length) + 15 + GameState.fiveKeyImage.getHeight();
        int boxX = (GameState.screenWidth - boxWidth) >> 1;
        int boxY = ((GameState.screenHeight - boxHeight) >> 1) + 5;
        // Same shrink-and-grow rule as drawSkillGain. Each draw during growth lowers the shared
        // timer, so the popup needs three draws from 4 before its contents appear.
        if (MapEvent.globalTimer > 1) {
            MapEvent.globalTimer--;
            boxX = (GameState.screenWidth >> 1) - (((GameState.screenWidth >> 1) - boxX) / MapEvent.globalTimer);
            boxY = (GameState.screenHeight >> 1) - (((GameState.screenHeight >> 1) - boxY) / MapEvent.globalTimer);
            boxWidth /= MapEvent.globalTimer;
            boxHeight /= MapEvent.globalTimer;
        }
        GameMenu.drawFilledBox(graphics, boxX, boxY, boxWidth, boxHeight);
        // Only the empty frame is drawn while the popup is growing.
        if (MapEvent.globalTimer > 1) {
            return;
        }
        graphics.setColor(16767884);
        graphics.drawString(mapEvent.caption, GameState.screenWidth >> 1, boxY + 6, Graphics.HCENTER | Graphics.TOP);
        int listY = boxY + (GameState.fontHeight + 6);
        graphics.setColor(16767884);
        // Listing stops at the first empty row, so a filled row after an empty one is not shown.
        for (int index = 0; index < 4 && !mapEvent.texts[index].equals(""); index++) {
            graphics.drawString(mapEvent.texts[index], boxX + GameState.charWidth, listY + (GameState.fontHeight * index), 0);
            if (mapEvent.texts[index].equals("\u91d1\u94b1")) {
                // Money rows show their amount, and item rows always show a count of 1, matching
                // the single unit removed per row.
                graphics.drawString(new StringBuffer().append("X ").append(mapEvent.positions[0][index]).toString(), (boxX - GameState.charWidth) + boxWidth, listY + (GameState.fontHeight * index), Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawString("X 1", (boxX - GameState.charWidth) + boxWidth, listY + (GameState.fontHeight * index), Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (mapEvent.charIndex == 24) {
            // The cursor appears once charIndex reaches 24. It sits near the bottom of the frame
            // and bobs 0 to 2 pixels with tickCounter.
            graphics.drawImage(GameState.fiveKeyImage, boxX + ((boxWidth - GameState.fiveKeyImage.getWidth()) >> 1), (listY + boxHeight) - (GameState.fiveKeyImage.getHeight() + 36) + (GameState.tickCounter % 3), 0);
        }
    }

    /**
     * Runs once per unpaused tick. It marks characters up to the cursor as revealed (state 3),
     * jumps the cursor over any tag, and then advances it by one, clamped to the line's last
     * index. On select, a page with characters still unrevealed is completed at once; a fully
     * shown page moves on by two lines or ends the dialog.
     */
    public final void advanceDialog(MapEvent mapEvent) {
        try {
            if (mapEvent.lineLengths[0] > 0) {
                for (int index = 0; index <= mapEvent.revealCursor[0]; index++) {
                    // This loop writes 3 over every state up to the cursor, including tag values
                    // from parseMarkup.
                    mapEvent.charStates[0][index] = 3;
                }
                // Skip over a markup tag up to its closing '^'
                if (mapEvent.revealCursor[0] >= 0 && mapEvent.revealCursor[0] < mapEvent.lineLengths[0]) {
                    char c = mapEvent.texts[mapEvent.optionCount].charAt(mapEvent.revealCursor[0]);
                    if (c == '@') {
                        for (int k = mapEvent.revealCursor[0] + 1; k < (mapEvent.revealCursor[0] + 1) + 10; k++) {
                            if (mapEvent.texts[mapEvent.optionCount].charAt(k) == '^') {
                                mapEvent.revealCursor[0] = (byte) k;
                                break;
                            }
                        }
                    } else if (c == '&') {
                        for (int k = mapEvent.revealCursor[0] + 1; k < (mapEvent.revealCursor[0] + 1) + 10; k++) {
                            if (mapEvent.texts[mapEvent.optionCount].charAt(k) == '^') {
                                mapEvent.revealCursor[0] = (byte) k;
                                break;
                            }
                        }
                    }
                }
                // At the end of the line the cursor stays on the last index. drawTextBox and the
                // second-line check both rely on that value.
                mapEvent.revealCursor[0]++;
                if (mapEvent.revealCursor[0] >= mapEvent.lineLengths[0]) {
                    mapEvent.revealCursor[0] = (byte) (mapEvent.lineLengths[0] - 1);
                } else {
                    // An '&' reached by this step is skipped together with the character after it,
                    // so that character shows up in the same tick.
                    char c = mapEvent.texts[mapEvent.optionCount].charAt(mapEvent.revealCursor[0]);
                    if (c == '&') {
                        for (int k = mapEvent.revealCursor[0] + 1; k < (mapEvent.revealCursor[0] + 1) + 10; k++) {
                            if (mapEvent.texts[mapEvent.optionCount].charAt(k) == '^') {
                                mapEvent.revealCursor[0] = (byte) k;
                                break;
                            }
                        }
                        mapEvent.revealCursor[0]++;
                        if (mapEvent.revealCursor[0] >= mapEvent.lineLengths[0]) {
                            mapEvent.revealCursor[0] = (byte) (mapEvent.lineLengths[0] - 1);
                        }
                    }
                }
            }
            // The second line starts revealing only once the first line's cursor sits on its last
            // index.
            if (mapEvent.lineLengths[1] > 0 && mapEvent.revealCursor[0] == mapEvent.lineLengths[0] - 1) {
                for (int index2 = 0; index2 <= mapEvent.revealCursor[1]; index2++) {
                    mapEvent.charStates[1][index2] = 3;
                }
                if (mapEvent.revealCursor[1] >= 0 && mapEvent.revealCursor[1] < mapEvent.lineLengths[1]) {
                    char c = mapEvent.texts[mapEvent.optionCount + 1].charAt(mapEvent.revealCursor[1]);
                    if (c == '@') {
                        for (int k = mapEvent.revealCursor[1] + 1; k < (mapEvent.revealCursor[1] + 1) + 10; k++) {
                            if (mapEvent.texts[mapEvent.optionCount + 1].charAt(k) == '^') {
                                mapEvent.revealCursor[1] = (byte) k;
                                break;
                            }
                        }
                    } else if (c == '&') {
                        for (int k = mapEvent.revealCursor[1] + 1; k < (mapEvent.revealCursor[1] + 1) + 10; k++) {
                            if (mapEvent.texts[mapEvent.optionCount + 1].charAt(k) == '^') {
                                mapEvent.revealCursor[1] = (byte) k;
                                break;
                            }
                        }
                    }
                }
                mapEvent.revealCursor[1]++;
                if (mapEvent.revealCursor[1] >= mapEvent.lineLengths[1]) {
                    mapEvent.revealCursor[1] = (byte) (mapEvent.lineLengths[1] - 1);
                } else {
                    char c = mapEvent.texts[mapEvent.optionCount + 1].charAt(mapEvent.revealCursor[1]);
                    if (c == '&') {
                        for (int k = mapEvent.revealCursor[1] + 1; k < (mapEvent.revealCursor[1] + 1) + 10; k++) {
                            if (mapEvent.texts[mapEvent.optionCount + 1].charAt(k) == '^') {
                                mapEvent.revealCursor[1] = (byte) k;
                                break;
                            }
                        }
                        mapEvent.revealCursor[1]++;
                        if (mapEvent.revealCursor[1] >= mapEvent.lineLengths[1]) {
                            mapEvent.revealCursor[1] = (byte) (mapEvent.lineLengths[1] - 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Select either finishes revealing this page or, if it was already fully shown, turns
            // the page.
            if (GameState.isSelectPressed()) {
                // incomplete stays false only when both lines were already fully shown
                boolean incomplete = false;
                if (mapEvent.lineLengths[0] > 0) {
                    if (mapEvent.charStates[0][mapEvent.lineLengths[0] - 1] >= 3) {
                        int k = mapEvent.lineLengths[0] - 1;
                        while (true) {
                            if (k < 0) {
                                break;
                            } else if (mapEvent.charStates[0][k] < 3) {
                                incomplete = true;
                                break;
                            } else {
                                k--;
                            }
                        }
                    } else {
                        incomplete = true;
                    }
                    // The cursor jumps to the last index of the line, and states of 3 or less
                    // become 3. Tag states of 4, 10+n and 100+n are kept.
                    mapEvent.revealCursor[0] = (byte) (mapEvent.lineLengths[0] - 1);
                    for (int k = 0; k <= mapEvent.revealCursor[0]; k++) {
                        if (mapEvent.charStates[0][k] <= 3) {
                            mapEvent.charStates[0][k] = 3;
                        }
                    }
                }
                if (mapEvent.lineLengths[1] > 0) {
                    if (mapEvent.charStates[1][mapEvent.lineLengths[1] - 1] >= 3) {
                        int k = mapEvent.lineLengths[1] - 1;
                        while (true) {
                            if (k < 0) {
                                break;
                            } else if (mapEvent.charStates[1][k] < 3) {
                                incomplete = true;
                                break;
                            } else {
                                k--;
                            }
                        }
                    } else {
                        incomplete = true;
                    }
                    mapEvent.revealCursor[1] = (byte) (mapEvent.lineLengths[1] - 1);
                    for (int k = 0; k <= mapEvent.revealCursor[1]; k++) {
                        if (mapEvent.charStates[1][k] <= 3) {
                            mapEvent.charStates[1][k] = 3;
                        }
                    }
                }
                // This press only completed the reveal, so the same two lines stay up until the
                // next press.
                if (incomplete) {
                    return;
                }
                // Pages move two lines at a time. With 5 lines, optionCount goes 0, 2, 4, and the
                // next press reaches 6 and finishes the event. The page at 4 shows a single line
                // because parseMarkup leaves lineLengths[1] at 0.
                mapEvent.optionCount += 2;
                if (mapEvent.optionCount < mapEvent.texts.length) {
                    parseMarkup(mapEvent);
                }
                else mapEvent.finished = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the two visible lines, reading '@n^' and '&n^' markup tags.
     */
    public static void parseMarkup(MapEvent mapEvent) {
        // Resets both cursors and lengths, then allocates fresh charStates for each visible line;
        // all entries start at 0, meaning unrevealed. For "ab@1^c", index 2 gets 1 + 10 = 11,
        // indices 3 and 4 get 4, and the rest stay 0. An '&' tag stores its number plus 100
        // instead.
        try {
            mapEvent.lineLengths[0] = 0;
            mapEvent.lineLengths[1] = 0;
            mapEvent.revealCursor[0] = 0;
            mapEvent.revealCursor[1] = 0;
            // On a final odd line only lineLengths[0] is set, and the second line keeps length 0
            // and is skipped everywhere.
            for (int index = 0; index < 2 && index + mapEvent.optionCount < mapEvent.texts.length; index++) {
                // Lengths are stored as bytes, so the line length must fit in a byte for the
                // arrays and cursor bounds to agree.
                mapEvent.lineLengths[index] = (byte) mapEvent.texts[index + mapEvent.optionCount].length();
            }
            int i;
            if (mapEvent.lineLengths[0] > 0) {
                mapEvent.charStates[0] = new byte[mapEvent.lineLengths[0]];
                for (int i2 = 0; i2 < mapEvent.texts[mapEvent.optionCount].length(); i2++) {
                    char charAt = mapEvent.texts[mapEvent.optionCount].charAt(i2);
                    if (charAt == '@') {
                        String str = "";
                        for (int i3 = i2 + 1; i3 < i2 + 1 + 10; i3++) {
                            mapEvent.charStates[0][i3] = 4;
                            char tagChar = mapEvent.texts[mapEvent.optionCount].charAt(i3);
                            if (tagChar == '^') {
                                // The tag number is parsed with Byte.parseByte, so it must be
                                // numeric and fit a byte. A bad number throws the
                                // NumberFormatException caught at the end, which leaves the rest
                                // of the states unset.
                                mapEvent.charStates[0][i2] = (byte) (Byte.parseByte(str) + 10);
                                // Moving the loop index onto the '^' makes the outer loop's
                                // increment resume just past the tag.
                                i2 = (byte) i3;
                                break;
                            }
                            str = new StringBuffer().append(str).append(tagChar).toString();
                        }
                    } else if (charAt == '&') {
                        String str2 = "";
                        for (int i4 = i2 + 1; i4 < i2 + 1 + 10; i4++) {
                            mapEvent.charStates[0][i4] = 4;
                            char tagChar = mapEvent.texts[mapEvent.optionCount].charAt(i4);
                            if (tagChar == '^') {
                                mapEvent.charStates[0][i2] = (byte) (Byte.parseByte(str2) + 100);
                                i2 = (byte) i4;
                                break;
                            }
                            str2 = new StringBuffer().append(str2).append(tagChar).toString();
                        }
                    }
                }
            }
            if (mapEvent.lineLengths[1] > 0) {
                mapEvent.charStates[1] = new byte[mapEvent.lineLengths[1]];
                for (i = 0; i < mapEvent.texts[mapEvent.optionCount + 1].length(); i++) {
                    char charAt2 = mapEvent.texts[mapEvent.optionCount + 1].charAt(i);
                    if (charAt2 == '@') {
                        String str3 = "";
                        for (int i4 = i + 1; i4 < i + 1 + 10; i4++) {
                            mapEvent.charStates[1][i4] = 4;
                            char tagChar = mapEvent.texts[mapEvent.optionCount + 1].charAt(i4);
                            if (tagChar == '^') {
                                mapEvent.charStates[1][i] = (byte) (Byte.parseByte(str3) + 10);
                                i = (byte) i4;
                                break;
                            } else {
                                str3 = new StringBuffer().append(str3).append(tagChar).toString();
                            }
                        }
                    } else if (charAt2 == '&') {
                        String str4 = "";
                        for (int i5 = i + 1; i5 < i + 1 + 10; i5++) {
                            mapEvent.charStates[1][i5] = 4;
                            char tagChar = mapEvent.texts[mapEvent.optionCount + 1].charAt(i5);
                            if (tagChar == '^') {
                                mapEvent.charStates[1][i] = (byte) (Byte.parseByte(str4) + 100);
                                i = (byte) i5;
                                break;
                            } else {
                                str4 = new StringBuffer().append(str4).append(tagChar).toString();
                            }
                        }
                    }
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits text into lines that fit the given width, keeping markup tags intact.
     */
    public static String[] wrapText(String text, int maxWidth, int offset) {
        // The width budget is counted in whole font-size cells. maxWidth 216 with cellWidth 12
        // gives 18 cells and a limit of 216, and maxWidth 220 also gives 216. If maxWidth is
        // smaller than cellWidth the cell count is 0, the sizing division throws inside the try,
        // and an empty array is returned.
        byte cellWidth = GameState.charWidth;
        int cellCount = maxWidth / cellWidth;
        int lineLimit = cellCount * cellWidth;
        int lineCount = 0;
        String[] lines = null;
        try {
            lineCount = 0;
            // The array capacity is the text length over the cell count plus 50 spare slots: 100
            // characters at 18 cells give 55. Overrunning it throws inside the try, and the lines
            // already stored are returned.
            lines = new String[((text.length() / cellCount) + 50)];
            String line = "";
            int lineWidth = 0;
            int pos = 0;
            while (pos < text.length()) {
                char c = text.charAt(pos);
                int charWidth = GameState.font.charWidth(c);
                // A newline at the start of a line is dropped. Elsewhere it ends the current line
                // through the shared push at the bottom of the loop, and the newline itself is not
                // copied.
                if (c == '\n') {
                    if (lineWidth == 0) {
                        pos++;
                        continue;
                    }
                    pos++;
                    lineWidth = 0;
                } else if (c == '@') {
                    String tagLead = "@";
                    String tagId = "";
                    int afterTag = pos;
                    for (int k = pos + 1; k < pos + 1 + 10; k++) {
                        char tc = text.charAt(k);
                        if (tc == '^') {
                            afterTag = k + 1;
                            break;
                        }
                        tagId = new StringBuffer().append(tagId).append(tc).toString();
                    }
                    int tagWidth;
                    switch (Integer.parseInt(tagId)) {
                        case 0:
                            tagWidth = 15;
                            break;
                        case 1:
                            tagWidth = 15;
                            break;
                        case 2:
                            tagWidth = 15;
                            break;
                        case 3:
                            tagWidth = 15;
                            break;
                        case 4:
                            tagWidth = 19;
                            break;
                        default:
                            tagWidth = 0;
                            break;
                    }
                    String tag = new StringBuffer().append(tagLead).append(tagId).toString();
                    String tagText = new StringBuffer().append(tag).append('^').toString();
                    // When the tag does not fit, the current line is stored and the loop continues
                    // without advancing pos, so the same tag is tried again at the start of a
                    // fresh line.
                    if (lineWidth + tagWidth <= lineLimit) {
                        line = new StringBuffer().append(line).append(tagText).toString();
                        pos = afterTag;
                        lineWidth += tagWidth;
                        continue;
                    }
                    lineWidth = 0;
                    lines[lineCount] = line;
                    lineCount++;
                    line = "";
                    continue;
                } else if (c == '&') {
                    String ampTag = "&";
                    for (int k = pos + 1; k < pos + 1 + 10; k++) {
                        char tc = text.charAt(k);
                        ampTag = new StringBuffer().append(ampTag).append(tc).toString();
                        if (tc == '^') {
                            pos = k + 1;
                            break;
                        }
                    }
                    // The '&' tag is glued to the character after it into one unit that is never
                    // split. Only that character's width counts toward the line.
                    char next = text.charAt(pos);
                    int nextWidth = GameState.font.charWidth(next);
                    String unit = new StringBuffer().append(ampTag).append(next).toString();
                    if (lineWidth + nextWidth <= lineLimit) {
                        line = new StringBuffer().append(line).append(unit).toString();
                        lineWidth = lineWidth + nextWidth;
                        pos++;
                        continue;
                    }
                    // An overflowing '&' unit starts the next line, and that line's width begins
                    // at the unit's character width.
                    lines[lineCount] = line;
                    lineCount++;
                    lineWidth = nextWidth;
                    line = unit;
                    pos++;
                    continue;
                } else {
                    // Characters outside the narrow set take the full font size
                    if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                            || c == ',' || c == '!' || c == ':' || c == '.' || c == '/' || c == '?' || c == ';' || c == '~' || c == '(' || c == ')' || c == '[' || c == ']' || c == '<' || c == '>' || c == ' ' || c == '-' || c == '@' || c == '\"' || c == '_')
                            && c != 12288 && c != 8220 && c != 8221) {
                        // Digits, ASCII letters, the listed ASCII punctuation and three further
                        // code points use the font's own width. Any other character is counted as
                        // a full cell.
                        charWidth = cellWidth;
                    }
                    if (lineWidth + charWidth <= lineLimit) {
                        line = new StringBuffer().append(line).append(String.valueOf(c)).toString();
                        lineWidth += charWidth;
                        pos++;
                        continue;
                    }
                    // On overflow, a character followed by '^' is kept on this line and the '^' is
                    // skipped, not copied. A character from the listed code points is also kept.
                    // Any other character is not consumed and starts the next line.
                    lineWidth = 0;
                    // A character followed by '^' or closing punctuation stays on the current line
                    if (pos + 1 < text.length() && text.charAt(pos + 1) == '^') {
                        line = new StringBuffer().append(line).append(String.valueOf(c)).toString();
                        pos += 2;
                    } else if (c == 65292 || c == 65281 || c == 12290 || c == 8230 || c == 65374 || c == 65295 || c == 12298 || c == 12299 || c == 65311 || c == 12289 || c == 65307 || c == 65306 || c == 65288 || c == 65289 || c == 65339 || c == 65341 || c == 12288 || c == 8220 || c == 8221) {
                        line = new StringBuffer().append(line).append(String.valueOf(c)).toString();
                        pos++;
                    }
                }
                // Reached after a newline or an overflow, this stores the current line and starts
                // an empty one.
                lines[lineCount] = line;
                lineCount++;
                line = "";
            }
            // Text that does not end on an overflow or a newline leaves a partial line, which is
            // stored here.
            if (!line.equals("")) {
                lines[lineCount] = line;
                lineCount++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is trimmed to exactly lineCount entries. After a caught exception it holds
        // the lines stored so far, and an in-progress line is lost.
        String[] result = new String[lineCount];
        int i = 0;
        while (i < lineCount) {
            result[i] = lines[i];
            i++;
        }
        return result;
    }
}
