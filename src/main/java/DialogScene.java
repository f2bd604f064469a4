import javax.microedition.lcdui.Graphics;

/**
 * Handlers for scripted map events: effects, screen flashes, dialog text and item popups.
 */
public final class DialogScene {

    // How many times the effect animation has been replayed
    private int stepCount = 0;

    /**
     * Replays animation params[6] each time the effect ends, params[3] extra times, so it plays
     * params[3] + 1 times counting the first play. stepCount lives on this instance and is shared
     * by every event it handles; it is reset to 0 on finishing.
     */
    public final void tickMove(MapEvent ev) {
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
     * Centers the effect on the tile at column params[5] and row params[4] in screen space, then
     * shifts it right by params[7] and up by params[8]. With 16-pixel tiles, column 3 and cameraX
     * 20, x is 48 + 8 - 20 = 36.
     */
    public static void drawActor(MapEvent mapEvent, Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        int i = mapEvent.params[5] * TileMap.tileWidth + TileMap.tileWidth / 2 - TileMap.cameraX + mapEvent.params[7];
        int i2 = mapEvent.params[4] * TileMap.tileHeight + TileMap.tileHeight / 2 - TileMap.cameraY - mapEvent.params[8];
        mapEvent.effect.drawAlways(graphics, i, i2, false, false, false);
    }

    /**
     * params[2] picks the animation set: 10 and 11 use the shared A and B data, and 12 keeps the
     * new Animation's own fields. Any other value returns before setAnimation, leaving the effect
     * without a chosen animation.
     */
    public static void initSprite(MapEvent ev) {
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
     * The buffer is 1600 pixels, one 40 by 40 block that drawFlashBuffer stamps across the screen.
     * params[2] sets how many extra flash calls follow the first.
     */
    public static void initScreenBuffer(MapEvent ev) {
        ev.counter = ev.params[2];
        GameState.instance.flashBuffer = new int[1600];
        for (int index = 0; index < GameState.instance.flashBuffer.length; index++) {
            GameState.instance.flashBuffer[index] = MapEvent.flashColor;
        }
    }

    /**
     * Each call swaps the fill color and refills the buffer; a color other than the two listed is
     * left unchanged. With counter N the flash lasts N + 1 calls, after which the buffer is
     * dropped.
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

    public static void drawFlashBuffer(Graphics graphics) {
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(0);
        // 6 columns by 8 rows of 40-pixel blocks cover a fixed 240 by 320 area, independent of
        // screenWidth and screenHeight. The buffer's alpha is applied.
        for (int i = 0; i < 8; i++) {
            for (int i2 = 0; i2 < 6; i2++) {
                graphics.drawRGB(GameState.instance.flashBuffer, 0, 40, i2 * 40, i * 40, 40, 40, true);
            }
        }
    }

    /**
     * Resolves the speaking actor, caption and wrapped text, then picks the portrait index. With
     * params[2] of -1 the caption index is offset by the found actor's stateId, so an actor must
     * exist in that case. The text index is always offset by the hero's stateId.
     */
    public static void prepareMap(MapEvent ev) {
        ev.actor = GameState.findActor(ev.params[2], ev.params[3]);
        if (ev.params[2] == -1) {
            ev.caption = GameState.instance.currentScript().strings[(short) (ev.params[5] + ev.actor.characterType)];
        } else {
            ev.caption = GameState.instance.currentScript().strings[ev.params[5]];
        }
        try {
            // Leaves one font cell of margin on each side: width 240 and fontSize 12 give (240 -
            // 24) / 12 = 18 characters.
            ev.charsPerLine = (byte) ((GameState.screenWidth - (GameState.charWidth * 2)) / GameState.charWidth);
            ev.texts = DialogScene.wrapText(GameState.instance.currentScript().strings[(short) (ev.params[6] + GameState.hero.characterType)], ev.charsPerLine * GameState.charWidth, 0);
            ev.optionCount = 0;
            // parseMarkup runs with optionCount at 0, so the first two wrapped lines are shown
            // first.
            DialogScene.parseMarkup(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ev.actor != null) {
            ev.speakerSideways = ev.actor.isHorizontal();
            // Values 98 and 99 choose a portrait from the actor's stateId (0, 1 or 2). Other
            // stateIds, and other values above 20, leave spriteIndex as it was. Values up to 20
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
            ev.spriteIndex = ev.params[4];
        }
    }

    /**
     * Advances the dialog text unless the tick is skipped.
     */
    public final void onTextTick(MapEvent mapEvent, boolean z) {
        if (z) {
            return;
        }
        advanceDialog(mapEvent);
    }

    public final void drawTextBox(MapEvent mapEvent, Graphics graphics) {
        // The box holds two text lines plus 16 pixels of padding and sits at the bottom of the
        // screen. With lineHeight 14 it is 44 high and starts at screenHeight - 44.
        int screenHeight = (GameState.fontHeight << 1) + 16;
        int i = GameState.screenHeight - screenHeight;

        byte Offset = GameState.charWidth;

        GameMenu.drawFilledBox(graphics, 0, i, GameState.screenWidth, screenHeight);
        GameMenu.drawLeftSoftKey(graphics, 0, (i + screenHeight) - GameMenu.softKeyBarImage.getHeight());
        GameMenu.drawRightSoftKey(graphics, (GameState.screenWidth - GameMenu.softKeyBarImage.getWidth()), (i + screenHeight) - GameMenu.softKeyBarImage.getHeight());
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

        // The caption sits at the right edge when the actor's isHorizontal result was true and a
        // sprite was chosen, else at the left. Its frame width assumes every caption character
        // fills a full font-size cell: 4 characters at fontSize 12 give 48 + 24 = 72 pixels.
        if (mapEvent.speakerSideways && mapEvent.spriteIndex != -1) {
            // Caption frame on the right side
            GameMenu.drawLightPanel(graphics,
                    (GameState.screenWidth - ((mapEvent.caption.length() * GameState.charWidth + (GameState.charWidth * 2)))),
                    (i - 10) - GameState.fontHeight - 2,
                    mapEvent.caption.length() * GameState.charWidth + (GameState.charWidth * 2),
                    GameState.fontHeight + 10);

            graphics.setColor(0x000000);
            graphics.drawString(
                    mapEvent.caption,
                    (GameState.screenWidth - ((mapEvent.caption.length() * GameState.charWidth) + GameState.charWidth)) - 2,
                    (i - 5) - GameState.fontHeight,
                    0);
        } else {
            // Caption frame on the left side
            GameMenu.drawLightPanel(graphics, 3,
                    (i - 10) - GameState.fontHeight - 2,
                    mapEvent.caption.length() * GameState.charWidth + (GameState.charWidth * 2),
                    GameState.fontHeight + 10);
            graphics.setColor(0x000000);
            graphics.drawString(
                    mapEvent.caption,
                    3 + GameState.charWidth,
                    (i - 5) - GameState.fontHeight,
                    0);
        }

        int i3 = 16767884;
        int i5 = i + 8;

        try {
            byte dialogOffset2 = GameState.fontHeight;
            int dialogOffset0 = 0;
            // Line one is drawn up to and including its reveal cursor. x advances by each glyph's
            // real width, not the cell width used for wrapping.
            if (mapEvent.lineLengths[0] > 0) {
                for (int index = 0; index <= mapEvent.revealCursor[0]; index++) {
                    char charAt = mapEvent.texts[mapEvent.optionCount].charAt(index);
                    graphics.setColor(i3);
                    graphics.drawChar(charAt, Offset + dialogOffset0, i5, 0);
                    dialogOffset0 += GameState.font.charWidth(charAt);
                }
            }
            dialogOffset0 = 0;
            // Line two is drawn only once line one's cursor is on its last character and that
            // character is marked shown, matching the gate in advanceDialog.
            if (mapEvent.lineLengths[1] > 0 && mapEvent.revealCursor[0] == mapEvent.lineLengths[0] - 1 && mapEvent.charStates[0][mapEvent.lineLengths[0] - 1] >= 3) {
                for (int index2 = 0; index2 <= mapEvent.revealCursor[1]; index2++) {
                    char charAt2 = mapEvent.texts[mapEvent.optionCount + 1].charAt(index2);
                    graphics.setColor(i3);
                    graphics.drawChar(charAt2, Offset + dialogOffset0, i5 + dialogOffset2, 0);
                    dialogOffset0 += GameState.font.charWidth(charAt2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Target modes in params[4]: 0 converts tile column params[6] and row params[5] to the tile
     * center, with -1 in params[6] meaning the hero's tile. 1 takes raw pixels from params[5] and
     * params[6], and any other mode targets (0, 0). The route walk starts at waypoint index 1.
     */
    public static void startTargeting(MapEvent mapEvent) {
        int targetX = 0;
        int i2 = 0;
        switch (mapEvent.params[4]) {
            case 0:
                if (mapEvent.params[6] != -1) {
                    targetX = mapEvent.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    i2 = mapEvent.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                } else {
                    targetX = GameState.hero.tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                    i2 = GameState.hero.tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                }
            case 1:
                targetX = mapEvent.params[5];
                i2 = mapEvent.params[6];
                break;
        }
        mapEvent.actor = GameState.findActor(mapEvent.params[2], mapEvent.params[3]);
        if (mapEvent.actor != null) {
            mapEvent.actor.scriptWalking = true;
            mapEvent.positions = mapEvent.actor.findRoute(targetX, i2);
            mapEvent.actor.waypointIndex = (byte) 1;
            mapEvent.actor.setMoveType((byte) 1);
            mapEvent.actor.applyAnimation();
        }
    }

    /**
     * Handles character movement along a path.
     */
    public static void confirmTarget(MapEvent mapEvent, boolean z) {
        // Recomputes the same target as startTargeting, so both switches must stay identical. The
        // actor must have been found by startTargeting, since it is used here without a check.
        // With params[7] equal to 1 the view follows the actor each step. On arrival the move type
        // returns to 0 and the actor's finished flag, set when the walk began, is cleared.
        if (z) {
            return;
        }
        int targetX = 0;
        int i2 = 0;
        switch (mapEvent.params[4]) {
            case 0:
                if (mapEvent.params[6] != -1) {
                    targetX = mapEvent.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    i2 = mapEvent.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                } else {
                    targetX = GameState.hero.tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                    i2 = GameState.hero.tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                }
            case 1:
                targetX = mapEvent.params[5];
                i2 = mapEvent.params[6];
                break;
        }
        boolean moveAlongPath = mapEvent.actor.moveAlongPath(mapEvent.positions, targetX, i2);
        if (mapEvent.params[7] == 1) {
            GameState.instance.cameraX = mapEvent.actor.pixelX;
            GameState.instance.cameraY = mapEvent.actor.pixelY;
            GameState.instance.centerCamera();
        }
        if (moveAlongPath) {
            mapEvent.actor.setMoveType((byte) 0);
            mapEvent.actor.applyAnimation();
            mapEvent.actor.scriptWalking = false;
            mapEvent.finished = true;
        }
    }

    /**
     * Hands control to menu state 20 and finishes at once.
     */
    public static void startTransition(MapEvent mapEvent) {
        GameMenu.npcMenuOpen = true;
        GameMenu.setMenuState((byte) 20);
        GameMenu.mainIndex = 0;
        mapEvent.finished = true;
    }

    /**
     * Places the actor instantly. Unlike startTargeting, mode 0 has no hero fallback for -1. The
     * event finishes even when no actor matches.
     */
    public static void setTargetPosition(MapEvent mapEvent) {
        int targetX;
        int i2;
        mapEvent.actor = GameState.findActor(mapEvent.params[2], mapEvent.params[3]);
        if (mapEvent.actor != null) {
            switch (mapEvent.params[4]) {
                case 0:
                    targetX = mapEvent.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                    i2 = mapEvent.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                    break;
                case 1:
                    targetX = mapEvent.params[5];
                    i2 = mapEvent.params[6];
                    break;
                default:
                    targetX = 0;
                    i2 = 0;
                    break;
            }
            mapEvent.actor.pixelX = targetX;
            mapEvent.actor.pixelY = i2;
            if (mapEvent.params[7] == 1) {
                GameState.instance.cameraX = mapEvent.actor.pixelX;
                GameState.instance.cameraY = mapEvent.actor.pixelY;
                GameState.instance.centerCamera();
            }
        }
        mapEvent.finished = true;
    }

    public static void markDone(MapEvent mapEvent) {
        mapEvent.finished = true;
    }

    /**
     * Every slot whose id equals params[2] is flagged, not just the first. The popup's tick
     * handler finishes the event.
     */
    public static void learnSkill(MapEvent mapEvent) {
        mapEvent.caption = "\u83b7\u5f97\u6280\u80fd"; // "获得技能"
        for (int index = 0; index < BattleScreen.skillSlots.length; index++) {
            if (((int) BattleScreen.skillSlots[index][0]) == mapEvent.params[2]) {
                BattleScreen.skillSlots[index][1] = 1;
            }
        }
    }

    /**
     * Draws the popup announcing a gained skill.
     */
    public static void drawItemGain(MapEvent mapEvent, Graphics graphics) {
        // The popup is 10 font cells by 5 lines, centered with a 5-pixel downward shift. While
        // globalTimer is above 1, each draw decrements it and scales the size and the offset from
        // the center by 1/timer. Starting at 4, the popup appears at 1/3, then 1/2, then full
        // size. The timer is static and counted in draw calls, and text appears only at full size.
        int fontSize = GameState.charWidth * 10;
        int lineHeight = GameState.fontHeight * 5;
        int i = (GameState.screenWidth - fontSize) >> 1;
        int i2 = 5 + ((GameState.screenHeight - lineHeight) >> 1);
        if (MapEvent.globalTimer > 1) {
            MapEvent.globalTimer--;
            int i3 = GameState.screenHeight >> 1;
            i = (GameState.screenWidth >> 1) - (((GameState.screenWidth >> 1) - i) / MapEvent.globalTimer);
            i2 = i3 - ((i3 - i2) / MapEvent.globalTimer);
            fontSize /= MapEvent.globalTimer;
            lineHeight /= MapEvent.globalTimer;
        }
        GameMenu.drawFilledBox(graphics, i, i2, fontSize, lineHeight);
        if (MapEvent.globalTimer <= 1) {
            graphics.setColor(16767884);
            graphics.drawString(mapEvent.caption, GameState.screenWidth >> 1, i2 + 5, 17);
            int lineHeight2 = i2 + (GameState.fontHeight + 5);
            graphics.setColor(16767884);
            // "获得" + skill name
            graphics.drawString(new StringBuffer().append("\u83b7\u5f97").append(DataTables.getSkillNames(mapEvent.params[2])[0]).toString(), GameState.screenWidth / 2, lineHeight2, 17);
            if (mapEvent.charIndex == 24) {
                // The cursor appears once charIndex reaches 24, at the bottom of the frame,
                // bobbing 0 to 2 pixels with animTick.
                graphics.drawImage(GameState.fiveKeyImage, i + ((fontSize - GameState.fiveKeyImage.getWidth()) >> 1), ((lineHeight2 - (GameState.fontHeight + 5)) + lineHeight - GameState.fiveKeyImage.getHeight()) - 5 + (GameState.tickCounter % 3), 0);
            }
        }
    }

    /**
     * Builds up to four rows. Row 0 is the item id from params[4], or a money amount when
     * params[3] is nonzero. Rows 1 to 3 come from params[5] to params[7] when positive. Unused
     * rows stay empty strings so drawing stops at the first one.
     */
    public static void removeItems(MapEvent mapEvent) {
        mapEvent.caption = "\u5931\u53bb\u7269\u54c1"; // "失去物品"
        mapEvent.texts = new String[4];
        mapEvent.positions = new int[1][4];
        for (int index = 0; index < 4; index++) {
            mapEvent.texts[index] = "";
            mapEvent.positions[0][index] = 0;
        }
        if (mapEvent.params[2] == 0) {
            if ((mapEvent.params[3]) == 0) {
                mapEvent.positions[0][0] = (mapEvent.params[4]);
                mapEvent.texts[0] = DataTables.getItemNames(mapEvent.params[4])[0];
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
        for (int index2 = 0; index2 < mapEvent.texts.length; index2++) {
            if (!mapEvent.texts[index2].equals("")) {
                // Money rows are recognized by their label text, and the amount is subtracted from
                // DataTables.money.
                if (mapEvent.texts[index2].equals("\u91d1\u94b1")) {
                    DataTables.money -= mapEvent.positions[0][index2];
                } else {
                    DataTables.getInstance().removeSlot((short) mapEvent.positions[0][index2], (short) 1);

                    // When row 0 holds id 6430, every item row gets a second removeSlot call with
                    // 4, not just row 0.
                    if (mapEvent.positions[0][0] == 6430) {
                        DataTables.getInstance().removeSlot((short) mapEvent.positions[0][index2], (short) 4);
                    }
                }
            }
        }
    }

    /**
     * Input waits until the popup has finished growing. charIndex counts 24 calls before a confirm
     * press can close it, the same point at which the cursor is drawn. Closing rearms globalTimer
     * at 4 for the next popup's growth.
     */
    public static void tickEntry(MapEvent ev, boolean z) {
        if (MapEvent.globalTimer > 1) {
            return;
        }
        if (z) {
            return;
        }
        if (ev.charIndex < 24) {
            ev.charIndex++;
        }
        if (GameState.isSelectPressed() && ev.charIndex == 24) {
            ev.charIndex = 0;
            ev.finished = true;
            MapEvent.globalTimer = 4;
        }
    }

    /**
     * Same 24-call delay as tickEntry, but it neither waits for globalTimer nor rearms it.
     */
    public static void tickExit(MapEvent ev, boolean z) {
        if (z) {
            return;
        }
        if (ev.charIndex < 24) {
            ev.charIndex++;
        }
        if (GameState.isSelectPressed() && ev.charIndex == 24) {
            ev.finished = true;
            ev.charIndex = 0;
        }
    }

    /**
     * Draws the popup listing lost items with their quantities.
     */
    public static void drawLostItems(MapEvent mapEvent, Graphics graphics) {
        // The frame height fits the four rows, the caption and the cursor: lineHeight * 4 + 15 +
        // cursor height. The growth uses the same static timer as drawItemGain.
        int fontSize = GameState.charWidth * 10;
        int lineHeight = (GameState.fontHeight * mapEvent.texts.length) + 15 + GameState.fiveKeyImage.getHeight();
        int i2 = (GameState.screenWidth - fontSize) >> 1;
        int i = ((GameState.screenHeight - lineHeight) >> 1) + 5;
        if (MapEvent.globalTimer > 1) {
            MapEvent.globalTimer--;
            i2 = (GameState.screenWidth >> 1) - (((GameState.screenWidth >> 1) - i2) / MapEvent.globalTimer);
            i = (GameState.screenHeight >> 1) - (((GameState.screenHeight >> 1) - i) / MapEvent.globalTimer);
            fontSize /= MapEvent.globalTimer;
            lineHeight /= MapEvent.globalTimer;
        }
        GameMenu.drawFilledBox(graphics, i2, i, fontSize, lineHeight);
        if (MapEvent.globalTimer > 1) {
            return;
        }
        graphics.setColor(16767884);
        graphics.drawString(mapEvent.caption, GameState.screenWidth >> 1, i + 6, 17);
        int i5 = i + (GameState.fontHeight + 6);
        graphics.setColor(16767884);
        // Stops at the first empty row. Money rows show their amount, and item rows always show a
        // count of 1.
        for (int index = 0; index < 4 && !mapEvent.texts[index].equals(""); index++) {
            graphics.drawString(mapEvent.texts[index], i2 + GameState.charWidth, i5 + (GameState.fontHeight * index), 0);
            if (mapEvent.texts[index].equals("\u91d1\u94b1")) {
                graphics.drawString(new StringBuffer().append("X ").append(mapEvent.positions[0][index]).toString(), (i2 - GameState.charWidth) + fontSize, i5 + (GameState.fontHeight * index), 24);
            } else {
                graphics.drawString("X 1", (i2 - GameState.charWidth) + fontSize, i5 + (GameState.fontHeight * index), 24);
            }
        }
        if (mapEvent.charIndex == 24) {
            graphics.drawImage(GameState.fiveKeyImage, i2 + ((fontSize - GameState.fiveKeyImage.getWidth()) >> 1), (i5 + lineHeight) - (GameState.fiveKeyImage.getHeight() + 36) + (GameState.tickCounter % 3), 0);
        }
    }

    /**
     * Each call reveals the two visible lines one more step; a slot at state 3 or more counts as
     * shown. The second line only starts once the first line's cursor sits on its last index. Any
     * exception, such as a tag without '^' within ten characters, is printed and the confirm check
     * still runs.
     */
    public final void advanceDialog(MapEvent mapEvent) {
        MapEvent mapEvent2;
        try {
            if (mapEvent.lineLengths[0] > 0) {
                for (int index = 0; index <= mapEvent.revealCursor[0]; index++) {
                    // Everything up to and including the cursor is marked shown, which also
                    // overwrites tag codes set by parseMarkup.
                    mapEvent.charStates[0][index] = 3;
                }
                // Skip over a markup tag up to its closing '^'
                if (mapEvent.revealCursor[0] >= 0 && mapEvent.revealCursor[0] < mapEvent.lineLengths[0]) {
                    char charAt = mapEvent.texts[mapEvent.optionCount].charAt(mapEvent.revealCursor[0]);
                    if (charAt == '@') {
                        for (int i2 = mapEvent.revealCursor[0] + 1; i2 < (mapEvent.revealCursor[0] + 1) + 10; i2++) {
                            if (mapEvent.texts[mapEvent.optionCount].charAt(i2) == '^') {
                                mapEvent.revealCursor[0] = (byte) i2;
                                break;
                            }
                        }
                    } else if (charAt == '&') {
                        for (int i3 = mapEvent.revealCursor[0] + 1; i3 < (mapEvent.revealCursor[0] + 1) + 10; i3++) {
                            if (mapEvent.texts[mapEvent.optionCount].charAt(i3) == '^') {
                                mapEvent.revealCursor[0] = (byte) i3;
                                break;
                            }
                        }
                    }
                }
                // The cursor is clamped to the last index, so a completed line stays there instead
                // of running past its length.
                mapEvent.revealCursor[0]++;
                if (mapEvent.revealCursor[0] >= mapEvent.lineLengths[0]) {
                    mapEvent.revealCursor[0] = (byte) (mapEvent.lineLengths[0] - 1);
                } else {
                    char charAt2 = mapEvent.texts[mapEvent.optionCount].charAt(mapEvent.revealCursor[0]);
                    // Landing on an '&' lead skips straight past its '^', so the character the tag
                    // decorates appears in the same step as the tag.
                    if (charAt2 == '&') {
                        for (int i5 = mapEvent.revealCursor[0] + 1; i5 < (mapEvent.revealCursor[0] + 1) + 10; i5++) {
                            if (mapEvent.texts[mapEvent.optionCount].charAt(i5) == '^') {
                                mapEvent.revealCursor[0] = (byte) i5;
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
            // Same stepping for the second line, gated on the first line being at its last index.
            if (mapEvent.lineLengths[1] > 0 && mapEvent.revealCursor[0] == mapEvent.lineLengths[0] - 1) {
                for (int index2 = 0; index2 <= mapEvent.revealCursor[1]; index2++) {
                    mapEvent.charStates[1][index2] = 3;
                }
                if (mapEvent.revealCursor[1] >= 0 && mapEvent.revealCursor[1] < mapEvent.lineLengths[1]) {
                    char charAt3 = mapEvent.texts[mapEvent.optionCount + 1].charAt(mapEvent.revealCursor[1]);
                    if (charAt3 == '@') {
                        for (int i8 = mapEvent.revealCursor[1] + 1; i8 < (mapEvent.revealCursor[1] + 1) + 10; i8++) {
                            if (mapEvent.texts[mapEvent.optionCount + 1].charAt(i8) == '^') {
                                mapEvent.revealCursor[1] = (byte) i8;
                                break;
                            }
                        }
                    } else if (charAt3 == '&') {
                        for (int i9 = mapEvent.revealCursor[1] + 1; i9 < (mapEvent.revealCursor[1] + 1) + 10; i9++) {
                            if (mapEvent.texts[mapEvent.optionCount + 1].charAt(i9) == '^') {
                                mapEvent.revealCursor[1] = (byte) i9;
                                break;
                            }
                        }
                    }
                }
                mapEvent.revealCursor[1]++;
                if (mapEvent.revealCursor[1] >= mapEvent.lineLengths[1]) {
                    mapEvent.revealCursor[1] = (byte) (mapEvent.lineLengths[1] - 1);
                } else {
                    char charAt4 = mapEvent.texts[mapEvent.optionCount + 1].charAt(mapEvent.revealCursor[1]);
                    if (charAt4 == '&') {
                        for (int i11 = mapEvent.revealCursor[1] + 1; i11 < (mapEvent.revealCursor[1] + 1) + 10; i11++) {
                            if (mapEvent.texts[mapEvent.optionCount + 1].charAt(i11) == '^') {
                                mapEvent.revealCursor[1] = (byte) i11;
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
        mapEvent2 = mapEvent;
        try {
            // A confirm press first completes both lines. Only a press when every character of
            // both lines was already shown moves on. optionCount steps by 2 because each page
            // shows two wrapped lines, and running out of texts finishes the event.
            if (GameState.isSelectPressed()) {
                // z stays false only when both lines were already fully shown
                boolean z = false;
                if (mapEvent2.lineLengths[0] > 0) {
                    // If the last slot is below 3 the line is certainly incomplete. Otherwise
                    // every slot is scanned backwards for one below 3.
                    if (mapEvent2.charStates[0][mapEvent2.lineLengths[0] - 1] >= 3) {
                        int i12 = mapEvent2.lineLengths[0] - 1;
                        while (true) {
                            if (i12 < 0) {
                                break;
                            } else if (mapEvent2.charStates[0][i12] < 3) {
                                z = true;
                                break;
                            } else {
                                i12--;
                            }
                        }
                    } else {
                        z = true;
                    }
                    mapEvent2.revealCursor[0] = (byte) (mapEvent2.lineLengths[0] - 1);
                    for (int i13 = 0; i13 <= mapEvent2.revealCursor[0]; i13++) {
                        // Slots above 3 keep their tag codes; only unshown or already shown slots
                        // are set to 3.
                        if (mapEvent2.charStates[0][i13] <= 3) {
                            mapEvent2.charStates[0][i13] = 3;
                        }
                    }
                }
                if (mapEvent2.lineLengths[1] > 0) {
                    if (mapEvent2.charStates[1][mapEvent2.lineLengths[1] - 1] >= 3) {
                        int i14 = mapEvent2.lineLengths[1] - 1;
                        while (true) {
                            if (i14 < 0) {
                                break;
                            } else if (mapEvent2.charStates[1][i14] < 3) {
                                z = true;
                                break;
                            } else {
                                i14--;
                            }
                        }
                    } else {
                        z = true;
                    }
                    mapEvent2.revealCursor[1] = (byte) (mapEvent2.lineLengths[1] - 1);
                    for (int i15 = 0; i15 <= mapEvent2.revealCursor[1]; i15++) {
                        if (mapEvent2.charStates[1][i15] <= 3) {
                            mapEvent2.charStates[1][i15] = 3;
                        }
                    }
                }
                if (z) {
                    return;
                }
                mapEvent2.optionCount += 2;
                if (mapEvent2.optionCount < mapEvent2.texts.length) {
                    parseMarkup(mapEvent2);
                }
                else mapEvent2.finished = true;
            }
        } catch (Exception e16) {
            e16.printStackTrace();
        }
    }

    /**
     * Prepares the two visible lines, reading '@n^' and '&n^' markup tags.
     */
    public static void parseMarkup(MapEvent mapEvent) {
        // Each visible line gets a byte array with one state per character. An '@n^' lead stores
        // 10+n and an '&n^' lead stores 100+n. Every later character of the tag, including its
        // '^', stores 4, and other slots start at 0. For example '&5^' stores 105 at the '&' and 4
        // on '5' and '^'. Only NumberFormatException is caught here, so a tag whose '^' lies past
        // the end of the text throws out to the caller.
        try {
            // Lengths and reveal cursors are reset together, so a new pair of lines starts
            // revealing from its first character. If only one line remains, the second length
            // stays 0 and the second line is skipped everywhere.
            mapEvent.lineLengths[0] = 0;
            mapEvent.lineLengths[1] = 0;
            mapEvent.revealCursor[0] = (byte) 0;
            mapEvent.revealCursor[1] = (byte) 0;
            for (int index = 0; index < 2 && index + mapEvent.optionCount < mapEvent.texts.length; index++) {
                // Lengths are stored as bytes, so a line must stay at or under 127 characters. The
                // tag scans below also cast positions to byte for the same reason.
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
                            mapEvent.charStates[0][i3] = (byte) 4;
                            char tagChar = mapEvent.texts[mapEvent.optionCount].charAt(i3);
                            if (tagChar == '^') {
                                // The number is parsed as a byte and the sum is cast back to a
                                // byte, so '@' values above 117 wrap negative. An empty tag such
                                // as '@^' throws here, which stops marking for the rest of both
                                // lines.
                                mapEvent.charStates[0][i2] = (byte) (Byte.parseByte(str) + 10);
                                // Jumps the scan to the closing '^'; the loop's increment then
                                // resumes after it.
                                i2 = (byte) i3;
                                break;
                            }
                            str = new StringBuffer().append(str).append(tagChar).toString();
                        }
                    } else if (charAt == '&') {
                        String str2 = "";
                        for (int i4 = i2 + 1; i4 < i2 + 1 + 10; i4++) {
                            mapEvent.charStates[0][i4] = (byte) 4;
                            char tagChar = mapEvent.texts[mapEvent.optionCount].charAt(i4);
                            if (tagChar == '^') {
                                // Values above 27 wrap negative after adding 100, e.g. 28 + 100 =
                                // 128 becomes -128.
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
                            mapEvent.charStates[1][i4] = (byte) 4;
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
                            mapEvent.charStates[1][i5] = (byte) 4;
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
        // The width budget is counted in whole font-size cells. maxWidth 216 with fontSize 12
        // gives 18 cells and a limit of 216, and maxWidth 220 also gives 216. If maxWidth is
        // smaller than fontSize the cell count is 0, the sizing division throws inside the try,
        // and an empty array is returned.
        byte fontSize = GameState.charWidth;
        int i2 = maxWidth / fontSize;
        int lineLimit = i2 * fontSize;
        int i3 = 0;
        String[] strArr = null;
        try {
            i3 = 0;
            // The output array holds the text length over the cell count plus 50 lines. If
            // wrapping needs more, the overflow is caught and the lines gathered so far are
            // returned, trimmed by the copy at the end.
            strArr = new String[((text.length() / i2) + 50)];
            String str = "";
            int i4 = 0;
            int i7 = 0;
            while (i7 < text.length()) {
                char charAt = text.charAt(i7);
                int charWidth = GameState.font.charWidth(charAt);
                if (charAt == '\n') {
                    // A newline at the very start of a line is dropped, so a forced wrap followed
                    // by '\n' leaves no blank line. Otherwise the newline ends the current line.
                    if (i4 == 0) {
                        i7++;
                        continue;
                    }
                    i7++;
                    i4 = 0;
                } else if (charAt == '@') {
                    String str2 = "@";
                    String str3 = "";
                    int i5 = i7;
                    for (int i9 = i7 + 1; i9 < i7 + 1 + 10; i9++) {
                        char charAt2 = text.charAt(i9);
                        if (charAt2 == '^') {
                            i5 = i9 + 1;
                            break;
                        }
                        str3 = new StringBuffer().append(str3).append(charAt2).toString();
                    }
                    int width;
                    // Icon tags have fixed pixel widths: ids 0 to 3 take 15, id 4 takes 19, and
                    // any other id takes 0. The tag is rebuilt as '@', the id and '^'.
                    switch (Integer.parseInt(str3)) {
                        case 0:
                            width = 15;
                            break;
                        case 1:
                            width = 15;
                            break;
                        case 2:
                            width = 15;
                            break;
                        case 3:
                            width = 15;
                            break;
                        case 4:
                            width = 19;
                            break;
                        default:
                            width = 0;
                            break;
                    }
                    String tag = new StringBuffer().append(str2).append(str3).toString();
                    String stringBuffer = new StringBuffer().append(tag).append('^').toString();
                    if (i4 + width <= lineLimit) {
                        str = new StringBuffer().append(str).append(stringBuffer).toString();
                        i7 = i5;
                        i4 += width;
                        continue;
                    }
                    // A tag that doesn't fit ends the line without being consumed, so it is
                    // retried at the start of the next line.
                    i4 = 0;
                    strArr[i3] = str;
                    i3++;
                    str = "";
                    continue;
                } else if (charAt == '&') {
                    String str4 = "&";
                    // The '&' tag is copied whole together with the character after it, and only
                    // that character's width is counted. Tag and character therefore never split
                    // across lines.
                    for (int i10 = i7 + 1; i10 < i7 + 1 + 10; i10++) {
                        char charAt4 = text.charAt(i10);
                        str4 = new StringBuffer().append(str4).append(charAt4).toString();
                        if (charAt4 == '^') {
                            i7 = i10 + 1;
                            break;
                        }
                    }
                    char charAt5 = text.charAt(i7);
                    int charWidth2 = GameState.font.charWidth(charAt5);
                    String stringBuffer2 = new StringBuffer().append(str4).append(charAt5).toString();
                    if (i4 + charWidth2 <= lineLimit) {
                        str = new StringBuffer().append(str).append(stringBuffer2).toString();
                        i4 = i4 + charWidth2;
                        i7++;
                        continue;
                    }
                    strArr[i3] = str;
                    i3++;
                    // When the unit doesn't fit, it opens the next line and its width seeds that
                    // line's count.
                    i4 = charWidth2;
                    str = stringBuffer2;
                    i7++;
                    continue;
                } else {
                    // Characters outside the narrow set take the full font size
                    if (!((charAt >= '0' && charAt <= '9') || (charAt >= 'a' && charAt <= 'z') || (charAt >= 'A' && charAt <= 'Z')
                            || charAt == ',' || charAt == '!' || charAt == ':' || charAt == '.' || charAt == '/' || charAt == '?' || charAt == ';' || charAt == '~' || charAt == '(' || charAt == ')' || charAt == '[' || charAt == ']' || charAt == '<' || charAt == '>' || charAt == ' ' || charAt == '-' || charAt == '@' || charAt == '\"' || charAt == '_')
                            && charAt != 12288 && charAt != 8220 && charAt != 8221) {
                        // Only ASCII digits, letters, the listed punctuation and three extra code
                        // points are measured with the font. Everything else is budgeted as one
                        // full cell.
                        charWidth = fontSize;
                    }
                    if (i4 + charWidth <= lineLimit) {
                        str = new StringBuffer().append(str).append(String.valueOf(charAt)).toString();
                        i4 += charWidth;
                        i7++;
                        continue;
                    }
                    // On overflow, a character followed by '^' is kept on this line together with
                    // that '^'. The listed closing punctuation is also kept, so a line may exceed
                    // the limit by one character. Any other character is left unconsumed and opens
                    // the next line.
                    i4 = 0;
                    // A character followed by '^' or closing punctuation stays on the current line
                    if (i7 + 1 < text.length() && text.charAt(i7 + 1) == '^') {
                        str = new StringBuffer().append(str).append(String.valueOf(charAt)).toString();
                        i7 += 2;
                    } else if (charAt == 65292 || charAt == 65281 || charAt == 12290 || charAt == 8230 || charAt == 65374 || charAt == 65295 || charAt == 12298 || charAt == 12299 || charAt == 65311 || charAt == 12289 || charAt == 65307 || charAt == 65306 || charAt == 65288 || charAt == 65289 || charAt == 65339 || charAt == 65341 || charAt == 12288 || charAt == 8220 || charAt == 8221) {
                        str = new StringBuffer().append(str).append(String.valueOf(charAt)).toString();
                        i7++;
                    }
                }
                strArr[i3] = str;
                i3++;
                str = "";
            }
            // Flushes the last partial line; an empty remainder adds no line.
            if (!str.equals("")) {
                strArr[i3] = str;
                i3++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] strArr2 = new String[i3];
        int i12 = 0;
        while (i12 < i3) {
            strArr2[i12] = strArr[i12];
            i12++;
        }
        return strArr2;
    }
}
