/*
 * Runs one scripted map event at a time. setParams loads a short array whose first entry is a wait
 * or completion code and whose second entry picks the kind, and update is then called once per
 * tick. Each kind does its setup on its first call, guarded by needsInit, then draws and steps
 * until it sets finished. On the call that finishes, the negative wait code decides how the
 * current script moves on, and clear drops the array and the other references. Most fields are
 * scratch space whose meaning depends on the kind, while globalTimer is static and so shared by
 * every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class MapEvent
{
    /**
     * params[0] seeds waitTimer and params[1] selects the kind in update. The meaning of the later
     * entries depends on the kind. Kind 3 writes into params[5], so the array passed to setParams
     * is changed in place.
     */
    public short[] params = null;
    /**
     * A kind sets this when its work is done. While it is true, update returns at once. setParams
     * clears it again, but clear does not.
     */
    public boolean finished = false;
    /**
     * True until the first update after setParams. Most kinds clear it as the first step of their
     * one-time setup, so a setup that throws part way is not run again.
     */
    private boolean needsInit = true;
    /**
     * A positive value counts down once per tick at the top of update and advances the script when
     * it reaches 0. Negative values are completion codes read when the event finishes. The codes
     * -1, -2, -3, -5 and -6 each move the script in their own way, and any other value leaves it
     * where it is.
     */
    public short waitTimer = 0;
    /**
     * Per-kind step counter. It holds the shake length in kind 7, the wipe progress in kind 9 and
     * a copy of params[5] in kind 2. setParams does not reset it.
     */
    public short counter = 0;
    /**
     * Lines or labels to draw. These are wrapped dialog lines in kind 0, option labels in kind 1,
     * item names in kind 15 and eight-character lines in kind 19.
     */
    public String[] texts = null;
    /**
     * Holds the string from params[5] in kind 0, the text drawn above the options in kind 1 and a
     * fixed heading in kind 15.
     */
    public String caption = "";
    public boolean speakerSideways = false;
    /**
     * Copied from params[4] in kind 0, but only when the actor is found. Otherwise it keeps its
     * earlier value, because setParams does not reset it.
     */
    public short spriteIndex = -1;
    public byte optionCount = 0;
    /**
     * In kind 1 this is the chosen option, which the -2 completion code reads. In kind 12 it holds
     * the index of the matched thing. Both are bytes, so only values up to 127 fit.
     */
    public byte selectedIndex = 0;
    /**
     * Left edge of the selected option's text in kind 1. It moves one pixel at a time so long
     * labels can scroll. scrollBase is where each scroll cycle starts and ends, and scrollingLeft
     * holds the direction of travel.
     */
    public short scrollX = 0;
    public short scrollBase = 0;
    public boolean scrollingLeft = true;
    /**
     * Per-kind coordinates. Kind 4 keeps the route from findRoute here, and kinds 6 and 7 keep one
     * point. Kind 15 uses a single row of four item ids or amounts.
     */
    public int[][] positions = null;
    public byte[] lineLengths = new byte[2];
    public byte[] revealCursor = new byte[2];
    public byte[][] charStates = new byte[2][];
    /**
     * Characters per wrapped line in kind 0. It is computed from the screen width less one
     * character width of margin on each side.
     */
    public byte charsPerLine;
    /**
     * Static, so shared by all instances. Kind 19 counts it down from 4 to 1 to grow its box.
     * Kinds 15 and 19 only advance once it is at most 1, and both set it back to 4 when they
     * finish.
     */
    public static byte globalTimer = 4;
    /**
     * The walker that a kind acts on, usually found by findActor(params[2], params[3]). It is null
     * when nothing matches, and both setParams and clear reset it to null.
     */
    Walker actor = null;
    /**
     * Wipe style 0 to 6 for kind 9. It is taken from params[3], or chosen at random when params[3]
     * is -1.
     */
    public byte effectType = 0;
    /**
     * General tick counter. It counts the caption characters shown in kind 1, the ticks before a
     * key can close kinds 15 and 19, and the rest countdown in kind 16. Each of those kinds leaves
     * it at 0 when it ends.
     */
    public short charIndex = 0;
    public Animation effect = null;
    public static int flashColor = -782063;

    /**
     * Starts a new event. It stores the array itself, marks the event unfinished and due for
     * setup, and drops the references from the previous event. counter, charIndex, selectedIndex,
     * caption and similar fields are not reset here.
     */
    public final void setParams(short[] parameters)
    {
        this.params = parameters;
        this.finished = false;
        this.needsInit = true;
        this.texts = null;
        this.actor = null;
        this.positions = null;
        // params[0] is read at once, so a null or empty array throws here. update also needs
        // params[1] for the kind.
        this.waitTimer = this.params[0];
    }

    /**
     * Runs one tick of the current event. When paused is true, most kinds only draw and hold their
     * state. Kinds 5, 10, 11, 13, 17, 18, 20 and the immediate-finish kinds still act in their
     * first call regardless of paused. Any RuntimeException is printed and the event stays as it is,
     * without the completion step.
     */
    public final void update(boolean paused)
    {
        try
        {
            // After clear has set params to null, this early return keeps the switch from reading
            // it until setParams is called again.
            if (this.finished)
            {
                return;
            }
            // The countdown runs before the kind's own code, whether or not paused is set.
            // Reaching 0 advances the script while this event keeps running, so a positive
            // params[0] moves the script on after that many ticks. Because the timer then rests at
            // 0, the completion step does nothing for it.
            if (this.waitTimer > 0)
            {
                this.waitTimer--;
                if (this.waitTimer == 0)
                {
                    GameState.instance.currentScript().advance();
                }
            }
            // A kind with no case below does nothing in this switch.
            switch (this.params[1])
            {
                case 0:
                {
                    // Runs once per event, because needsInit is cleared first. A failure while
                    // wrapping the text is caught here, so the actor and caption are still set up.
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        try
                        {
                            // For example, 176 pixels and 12-pixel characters give (176 - 24) / 12
                            // = 152 / 12, which truncates to 12 characters per line.
                            this.charsPerLine = (byte)((GameState.screenWidth - (GameState.charWidth << 1)) / GameState.charWidth);
                            // params[6] names the dialog string, which is wrapped to the pixel
                            // width of charsPerLine characters. parseMarkup then reads this event,
                            // with optionCount cleared first.
                            this.texts = DialogScene.wrapText(GameState.instance.currentScript().getString(this.params[6]), GameState.charWidth * this.charsPerLine, 0);
                            this.optionCount = 0;
                            DialogScene.parseMarkup(this);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        // params[2] and params[3] pick the actor, and params[5] picks the caption
                        // string. When no actor matches, speakerSideways and spriteIndex keep the
                        // values from an earlier event.
                        this.actor = GameState.findActor(this.params[2], this.params[3]);
                        this.caption = GameState.instance.currentScript().getString(this.params[5]);
                        if (this.actor != null)
                        {
                            this.speakerSideways = this.actor.isHorizontal();
                            this.spriteIndex = this.params[4];
                        }
                    }
                    GameState.instance.dialog.drawTextBox(this, GameState.instance.graphics);
                    // The text box is drawn every tick, but the dialog moves on only while not paused.
                    if (!paused)
                    {
                        GameState.instance.dialog.advanceDialog(this);
                    }
                    break;
                }

                case 1:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // Option string ids sit at params[4], [6], [8] and so on, and their jump
                        // targets sit at params[5], [7], [9]; the -2 completion code reads the
                        // targets. For example, a 10-entry array gives (10 - 4) / 2 = 3 options.
                        this.optionCount = (byte)((this.params.length - 4) / 2);
                        this.texts = new String[this.optionCount];
                        // scrollBase is the left edge of the 11-font-wide box plus one font of
                        // margin. For example, with 176 pixels and 12-pixel fonts it is (176 -
                        // 132) / 2 + 12 = 34, the same value as optionX below.
                        this.scrollBase = (short)((GameState.screenWidth - GameState.charWidth * 11 >> 1) + GameState.charWidth);
                        this.scrollX = this.scrollBase;
                        this.selectedIndex = 0;
                        this.scrollingLeft = true;
                        short j = 0;
                        for (int param = 4; param < this.params.length; param += 2)
                        {
                            this.texts[j] = GameState.instance.currentScript().getString(this.params[param]);
                            j++;
                        }

                        // params[3] is the caption. params[2] is not read here, but the -2
                        // completion code tests it.
                        this.caption = GameState.instance.currentScript().getString(this.params[3]);
                    }
                    Graphics screen = GameState.instance.graphics;
                    int boxWidth = GameState.charWidth * 11;
                    // The box is four font heights taller than the option list. With 3 options it
                    // is 7 font heights tall, centred on screen and pushed 5 pixels down.
                    int boxHeight = GameState.fontHeight * (this.optionCount + 4);
                    int boxX = GameState.screenWidth - boxWidth >> 1;
                    int rowY = (GameState.screenHeight - boxHeight >> 1) + 5;
                    GameMenu.drawFilledBox(screen, boxX, rowY, boxWidth, boxHeight);
                    rowY += GameState.fontHeight;
                    screen.setColor(0xffdb8c);
                    // The clip starts at the left edge of the centred caption and widens by one
                    // character width per revealed character, so the caption appears letter by
                    // letter as charIndex grows.
                    screen.setClip((GameState.screenWidth >> 1) - this.caption.length() * GameState.charWidth / 2, rowY + 5, GameState.charWidth * this.charIndex, GameState.fontHeight);
                    screen.drawString(this.caption, GameState.screenWidth >> 1, rowY + 5, Graphics.HCENTER | Graphics.TOP);
                    rowY += GameState.fontHeight << 1;
                    int optionX = boxX + GameState.charWidth;
                    // Options are clipped to ten character widths less 5 pixels, so a scrolled
                    // label stays inside the box.
                    screen.setClip(optionX, rowY, GameState.charWidth * 10 - 5, GameState.fontHeight * this.optionCount);
                    // Options are drawn only once the whole caption is revealed. Selection keys
                    // are also read only after that, because the reveal step below breaks out
                    // early.
                    if (this.charIndex == this.caption.length())
                    {
                        for (int option = 0; option < this.optionCount; option++)
                        {
                            screen.setColor(0xffdb8c);
                            if (this.selectedIndex == option)
                            {
                                // Only the selected option uses scrollX, offset by 5 pixels. The
                                // other options are drawn unscrolled in a second colour.
                                screen.drawString(this.texts[option], 5 + this.scrollX, rowY + GameState.fontHeight * option, 0);
                            }
                            else
                            {
                                screen.setColor(0xb99867);
                                screen.drawString(this.texts[option], optionX, rowY + GameState.fontHeight * option, 0);
                            }
                        }

                    }
                    // The clip is reset to the whole screen, so later drawing is not cut to the
                    // option area.
                    screen.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    if (!paused)
                    {
                        // Each unpaused tick reveals one more character, and pressing select jumps
                        // to the full caption. The break skips scrolling and key handling for that
                        // tick.
                        if (this.charIndex < this.caption.length())
                        {
                            this.charIndex += 1;
                            if (GameState.isSelectPressed())
                            {
                                this.charIndex = (short)this.caption.length();
                            }
                            break;
                        }
                        // Only labels over 10 characters scroll, moving one pixel on every second
                        // tick as counted by tickCounter.
                        if (this.texts[this.selectedIndex].length() > 10 && GameState.tickCounter % 2 == 0)
                        {
                            if (this.scrollingLeft)
                            {
                                this.scrollX--;
                                // The leftward run stops once the label's right end is inside the
                                // ten-character window that starts at scrollBase. For a 200-pixel
                                // label with scrollBase 34 and 12-pixel characters, it turns when
                                // scrollX + 200 < 154, that is at scrollX -47, and then moves
                                // right until it is back at 34.
                                if (this.scrollX + GameState.font.stringWidth(this.texts[this.selectedIndex]) < this.scrollBase + GameState.charWidth * 10)
                                {
                                    this.scrollingLeft = false;
                                }
                            }
                            else
                            {
                                this.scrollX++;
                                if (this.scrollX >= this.scrollBase)
                                {
                                    this.scrollingLeft = true;
                                }
                            }
                        }
                        // Keys 11 or 2 move the selection back and keys 13 or 8 move it forward,
                        // wrapping at both ends. Each move restarts the scroll of the newly
                        // selected label.
                        if (GameState.isKeyDown(11) || GameState.isKeyDown(2))
                        {
                            this.selectedIndex--;
                            // selectedIndex is a byte, so 0 - 1 gives -1, which is wrapped to the
                            // last option.
                            if (this.selectedIndex < 0)
                            {
                                this.selectedIndex = (byte)(this.optionCount - 1);
                            }
                            this.scrollX = this.scrollBase;
                            this.scrollingLeft = true;
                        }
                        else if(GameState.isKeyDown(13) || GameState.isKeyDown(8))
                        {
                            this.selectedIndex++;
                            if (this.selectedIndex >= this.optionCount)
                            {
                                this.selectedIndex = 0;
                            }
                            this.scrollX = this.scrollBase;
                            this.scrollingLeft = true;
                        }
                        else if(!((GameState.isKeyDown(10) || GameState.isKeyDown(4)) || (GameState.isKeyDown(12) || GameState.isKeyDown(6)) || !GameState.isSelectPressed()))
                        {
                            // By De Morgan's law, the condition holds only when select is pressed
                            // and none of keys 10, 4, 12 or 6 is down. Finishing leaves
                            // selectedIndex as the choice for the -2 completion code and resets
                            // charIndex for the next event.
                            this.charIndex = 0;
                            this.finished = true;
                        }
                    }
                    break;
                }

                case 2:
                    try
                    {
                        if (this.needsInit)
                        {
                            this.needsInit = false;
                            // params[2] and params[3] pick the actor, and params[4] is the move
                            // type applied during setup. params[5] is kept in counter.
                            this.actor = GameState.findActor(this.params[2], this.params[3]);
                            if (this.actor != null)
                            {
                                // -1 leaves the move type as it is, and -99 hides the actor
                                // instead.
                                if (this.params[4] != -1 && this.params[4] != -99)
                                {
                                    this.actor.setMoveType((byte)this.params[4]);
                                    this.actor.applyAnimation();
                                }
                                if (this.params[4] == -99)
                                {
                                    this.actor.shown = false;
                                }
                            }
                            this.counter = this.params[5];
                        }
                        // The first call while not paused applies the move type from params[6] and
                        // finishes, which can be the same tick as init.
                        if (!paused)
                        {
                            // params[6] is the move type left in place when the event ends.
                            this.actor.setMoveType((byte)this.params[6]);
                            this.actor.applyAnimation();
                            this.finished = true;
                        }
                    }
                    catch(RuntimeException e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // params[4] chooses what happens to the actor and params[5] is the
                        // animation code. The animation is built from GameState.xiaoshiSheet and
                        // GameState.xiaoshiFrames.
                        this.actor = GameState.findActor(this.params[2], this.params[3]);
                        if (this.actor != null)
                        {
                            // -99 with an animation code starts animation 1 and hides the actor
                            // at once. 99 starts animation 0 and shows it only when it ends. Any other
                            // value is taken as a move type.
                            if (this.params[4] == -99 && this.params[5] != -1)
                            {
                                this.actor.attachedAnimation = new Animation();
                                this.actor.attachedAnimation.data = GameState.xiaoshiSheet;
                                this.actor.attachedAnimation.frames = GameState.xiaoshiFrames;
                                this.actor.attachedAnimation.setAnimation((short)1);
                                this.actor.shown = false;
                            }
                            else if (this.params[4] == 99)
                            {
                                if (this.params[5] != -1)
                                {
                                    this.actor.attachedAnimation = new Animation();
                                    this.actor.attachedAnimation.data = GameState.xiaoshiSheet;
                                    this.actor.attachedAnimation.frames = GameState.xiaoshiFrames;
                                    this.actor.attachedAnimation.setAnimation((short)0);
                                }
                            }
                            else
                            {
                                this.actor.setMoveType((byte)this.params[4]);
                                this.actor.applyAnimation();
                            }
                        }
                    }
                    Graphics g = GameState.instance.graphics;
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    // Animation codes are folded to two values: 1, 3 and 5 become 1, and 0, 2 and
                    // 4 become 0. The fold is written back into params, so later ticks see the
                    // folded value.
                    if (this.params[5] == 1 || this.params[5] == 3 || this.params[5] == 5)
                    {
                        this.params[5] = 1;
                    }
                    if (this.params[5] == 0 || this.params[5] == 2 || this.params[5] == 4)
                    {
                        this.params[5] = 0;
                    }
                    switch (this.params[5])
                    {
                        case 0:
                        case 1:
                            // The attached animation is drawn every tick at the actor's map
                            // position less the camera offset, which gives its screen position.
                            if (this.actor.attachedAnimation != null)
                            {
                                this.actor.attachedAnimation.drawAlways(g, this.actor.pixelX - TileMap.cameraX, this.actor.pixelY - TileMap.cameraY, false, false, false);
                            }
                            break;
                    }
                    switch (this.params[5])
                    {
                        // -1 finishes on the first tick without waiting for an animation. -99
                        // hides the actor and 99 shows it.
                        case -1:
                            if (this.params[4] == -99)
                            {
                                this.actor.shown = false;
                                this.finished = true;
                            }
                            if (this.params[4] == 99)
                            {
                                this.actor.shown = true;
                                this.finished = true;
                            }
                            this.finished = true;
                            break;
                        case 0:
                        case 1:
                            // Waits for the animation started in init to finish. When params[4] is
                            // 99 the actor is shown again at that point.
                            if (this.actor.attachedAnimation.finished)
                            {
                                if (this.params[4] == -99)
                                {
                                    this.finished = true;
                                }
                                if (this.params[4] == 99)
                                {
                                    this.actor.shown = true;
                                    this.finished = true;
                                }
                            }
                            break;
                    }
                    break;
                }

                case 4:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // Target point in map pixels. With params[4] of 0 it is the centre of tile
                        // column params[6] and row params[5], or of the hero's tile when params[6]
                        // is -1. With 1, params[5] and params[6] are taken as pixels. Any other
                        // mode leaves the target at (0, 0).
                        int targetX = 0;
                        int targetY = 0;
                        switch (this.params[4])
                        {
                            case 0:
                                if (this.params[6] != -1)
                                {
                                    // Tile centre example: column 3 with 16-pixel tiles gives 3 *
                                    // 16 + 8 = 56.
                                    targetX = this.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                                    targetY = this.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                                }
                                else
                                {
                                    targetX = GameState.hero.tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                                    targetY = GameState.hero.tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                                }
                                break;

                            case 1:
                                targetX = this.params[5];
                                targetY = this.params[6];
                                break;
                        }
                        this.actor = GameState.findActor(this.params[2], this.params[3]);
                        if (this.actor != null)
                        {
                            // The route is planned once here, toward the target above. The walker
                            // is then set to waypoint 1 with move type 1 before its first step.
                            this.positions = this.actor.findRoute(targetX, targetY);
                            this.actor.waypointIndex = 1;
                            this.actor.setMoveType((byte)1);
                            this.actor.applyAnimation();
                        }
                    }
                    if (!paused)
                    {
                        // The target is worked out again every tick with the same rules. In hero
                        // mode it therefore follows the hero's current tile, while the route stays
                        // the one planned at setup.
                        int targetX = 0;
                        int targetY = 0;
                        switch (this.params[4])
                        {
                            case 0:
                                if (this.params[6] != -1)
                                {
                                    targetX = this.params[6] * TileMap.tileWidth + TileMap.tileWidth / 2;
                                    targetY = this.params[5] * TileMap.tileHeight + TileMap.tileHeight / 2;
                                }
                                else
                                {
                                    targetX = GameState.hero.tileX * TileMap.tileWidth + TileMap.tileWidth / 2;
                                    targetY = GameState.hero.tileY * TileMap.tileHeight + TileMap.tileHeight / 2;
                                }
                                break;

                            case 1:
                                targetX = this.params[5];
                                targetY = this.params[6];
                                break;
                        }
                        // moveAlongPath returns true on arrival. When params[7] is 1, the camera
                        // centres on the actor after each step.
                        boolean arrived = this.actor.moveAlongPath(this.positions, targetX, targetY);
                        if (this.params[7] == 1)
                        {
                            GameState.instance.cameraX = this.actor.pixelX;
                            GameState.instance.cameraY = this.actor.pixelY;
                            GameState.instance.centerCamera();
                        }
                        if (arrived)
                        {
                            // On arrival the actor is set to move type 0 before the event
                            // finishes.
                            this.actor.setMoveType((byte)0);
                            this.actor.applyAnimation();
                            this.finished = true;
                        }
                    }
                    break;
                }

                case 5:
                {
                    Walker walker = null;
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        this.actor = GameState.findActor(this.params[2], this.params[3]);
                        // When params[4] is -1, the facing comes straight from params[5].
                        // Otherwise params[4] and params[5] pick a second walker, whose direction
                        // sets the actor's facing through the mapping below.
                        if (this.params[4] == -1)
                        {
                            this.actor.setDirection((byte)this.params[5]);
                        }
                        else
                        {
                            walker = GameState.findActor(this.params[4], this.params[5]);
                            // face the opposite way of the other walker
                            switch (walker.getDirection())
                            {
                                case 0:
                                    this.actor.setDirection((byte)2);
                                    break;

                                case 1:
                                    this.actor.setDirection((byte)3);
                                    break;

                                case 2:
                                    this.actor.setDirection((byte)0);
                                    break;

                                case 3:
                                    this.actor.setDirection((byte)1);
                                    break;
                            }
                        }
                        this.actor.applyAnimation();
                    }
                    // This kind also counts waitTimer down itself. Once the timer is not positive,
                    // the event finishes with waitTimer set to -1, so the completion step advances
                    // the script.
                    if (waitTimer > 0)
                    {
                        this.waitTimer--;
                    }
                    else
                    {
                        this.finished = true;
                        this.waitTimer = -1;
                    }
                    break;
                }

                case 6:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // Only one target point is kept. Mode params[4] of 0 uses the centre of
                        // tile row params[2] and column params[3]. Mode 1 uses params[2] and
                        // params[3] as pixels, mode 2 uses the position of the actor they name,
                        // and mode 3 uses the hero's pixel position.
                        this.positions = new int[1][2];
                        switch (this.params[4])
                        {
                            case 0:
                                // When params[2] is -1, this case has no break and falls into case
                                // 3, so the hero's position is used.
                                if (this.params[2] != -1)
                                {
                                    this.positions[0][0] = TileMap.tileWidth * this.params[3] + (TileMap.tileWidth >> 1);
                                    this.positions[0][1] = TileMap.tileHeight * this.params[2] + (TileMap.tileHeight >> 1);
                                    break;
                                }

                            case 3:
                                this.positions[0][0] = GameState.hero.pixelX;
                                this.positions[0][1] = GameState.hero.pixelY;
                                break;

                            case 1:
                                this.positions[0][0] = this.params[2];
                                this.positions[0][1] = this.params[3];
                                break;

                            case 2:
                                // If no actor matches, the point stays at (0, 0), the default of a
                                // new int array.
                                this.actor = GameState.findActor(this.params[2], this.params[3]);
                                if (this.actor != null)
                                {
                                    this.positions[0][0] = this.actor.pixelX;
                                    this.positions[0][1] = this.actor.pixelY;
                                }
                                break;
                        }
                        // The four corner values are computed inside the conditions below, only as
                        // each region is tested, from the cols and rows of layer 0. Only the first
                        // region that holds the camera target is applied.
                        int topRightX = 0;
                        int bottomRightX = 0;
                        int bottomRightY = 0;
                        int bottomLeftY = 0;
                        // Each region is a half-screen rectangle at a map corner, and a target
                        // inside it is moved to the region corner nearest the map centre. For a
                        // 176-by-208 screen, the top-left region is 88 by 104 and the snap point
                        // is (88, 104).
                        int halfScreenW = GameState.screenWidth >> 1;
                        int halfScreenH = GameState.screenHeight >> 1;
                        // snap the camera target into whichever map corner it lies in
                        if (CollisionUtil.pointInRect(GameState.instance.cameraX, GameState.instance.cameraY, 0, 0, halfScreenW, halfScreenH))
                        {
                            GameState.instance.cameraX = halfScreenW;
                            GameState.instance.cameraY = halfScreenH;
                        }
                        else if (CollisionUtil.pointInRect(GameState.instance.cameraX, GameState.instance.cameraY, (topRightX = TileMap.getInstance().getLayer(0).cols * TileMap.tileWidth - halfScreenW), 0, halfScreenW, halfScreenH))
                        {
                            GameState.instance.cameraX = topRightX;
                            GameState.instance.cameraY = halfScreenH;
                        }
                        else if (CollisionUtil.pointInRect(GameState.instance.cameraX, GameState.instance.cameraY, (bottomRightX = TileMap.getInstance().getLayer(0).cols * TileMap.tileWidth - halfScreenW), (bottomRightY = TileMap.getInstance().getLayer(0).rows * TileMap.tileHeight - halfScreenH), halfScreenW, halfScreenH))
                        {
                            GameState.instance.cameraX = bottomRightX;
                            GameState.instance.cameraY = bottomRightY;
                        }
                        else if (CollisionUtil.pointInRect(GameState.instance.cameraX, GameState.instance.cameraY, 0, (bottomLeftY = TileMap.getInstance().getLayer(0).rows * TileMap.tileHeight - halfScreenH), halfScreenW, halfScreenH))
                        {
                            GameState.instance.cameraX = halfScreenW;
                            GameState.instance.cameraY = bottomLeftY;
                        }
                    }
                    // The event finishes once moveCamera returns true. The move is skipped
                    // entirely while paused is set.
                    if (!paused && GameState.instance.moveCamera(this.positions[0][0], this.positions[0][1], this.params[5]))
                    {
                        this.finished = true;
                    }
                    break;
                }

                case 7:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // The camera position before the shake is saved as the point to return to.
                        // params[4] sets how many ticks the shake lasts.
                        this.positions = new int[1][2];
                        this.positions[0][0] = TileMap.cameraX;
                        this.positions[0][1] = TileMap.cameraY;
                        this.counter = this.params[4];
                    }
                    if (!paused)
                    {
                        if (this.counter > 0)
                        {
                            this.counter--;
                            // Each offset is randomInt() % params[2] or randomInt() % params[3],
                            // so its size stays below that value. Both params must be nonzero,
                            // because % 0 throws ArithmeticException.
                            TileMap.cameraX = this.positions[0][0] + CollisionUtil.randomInt() % this.params[2];
                            TileMap.cameraY = this.positions[0][1] + CollisionUtil.randomInt() % this.params[3];
                        }
                        // The tick that brings counter to 0 also restores the saved camera and
                        // finishes. With params[4] of 0, that happens on the first unpaused tick.
                        if (this.counter == 0)
                        {
                            TileMap.cameraX = this.positions[0][0];
                            TileMap.cameraY = this.positions[0][1];
                            this.finished = true;
                        }
                    }
                    break;
                }

                case 8:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // params[3] == 0 makes the change instant: letterbox jumps to its end
                        // value of 0 when params[2] is 0, or 10 otherwise. Otherwise it starts at
                        // the opposite end and steps toward the end value.
                        if (this.params[2] == 0)
                        {
                            if (this.params[3] != 0)
                            {
                                GameState.instance.letterbox = 10;
                            }
                            else
                            {
                                GameState.instance.letterbox = 0;
                            }
                        }
                        else if (this.params[3] == 0)
                        {
                            GameState.instance.letterbox = 10;
                        }
                        else
                        {
                            GameState.instance.letterbox = 0;
                        }
                    }
                    if (!paused)
                    {
                        if (this.params[3] == 0)
                        {
                            this.finished = true;
                        }
                        else if (this.params[2] == 0)
                        {
                            // Steps of 4 reach the end in three ticks. Going down, the value runs
                            // 10, 6, 2, then -2, which is clamped to 0. Going up, it runs 0, 4, 8,
                            // then 12, which is clamped to 10.
                            GameState.instance.letterbox -= 4;
                            if (GameState.instance.letterbox <= 0)
                            {
                                GameState.instance.letterbox = 0;
                                this.finished = true;
                            }
                        }
                        else
                        {
                            GameState.instance.letterbox += 4;
                            if (GameState.instance.letterbox >= 10)
                            {
                                GameState.instance.letterbox = 10;
                                this.finished = true;
                            }
                        }
                    }
                    break;
                }

                case 9:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // When params[3] is -1, the style comes from CollisionUtil.randomRange(0,
                        // 5). blackout stays cleared until the wipe ends.
                        if (this.params[3] == -1)
                        {
                            this.effectType = (byte)CollisionUtil.randomRange(0, 5);
                        }
                        else
                        {
                            this.effectType = (byte)this.params[3];
                        }
                        GameState.instance.blackout = false;
                        // With params[2] == 0 the counter climbs from 0, so the black cells shrink
                        // away. Otherwise it starts at its largest value and falls to 0, so they
                        // grow to cover the screen, and blackout is set once they have.
                        if (this.params[2] == 0)
                        {
                            this.counter = 0;
                            if (this.effectType == 6)
                            {
                                // Style 6 works on a 40-by-40 ARGB tile, which is 40 * 40 = 1600
                                // ints. On the way in, the tile starts as opaque black. On the way
                                // out, it is left as zeros, which are fully transparent.
                                GameState.instance.flashBuffer = new int[1600];
                                for (int i = 0; i < GameState.instance.flashBuffer.length; i++)
                                {
                                    GameState.instance.flashBuffer[i] = 0xff000000;
                                }

                            }
                        }
                        else
                        {
                            // Each covering style starts its counter at the number of steps it
                            // needs. That is 16 for the even cell and strip styles, and 16 plus
                            // the cell count for the staggered styles 2 and 4.
                            switch (this.effectType)
                            {
                                case 0:
                                    this.counter = 16;
                                    break;

                                case 1:
                                    this.counter = 16;
                                    break;

                                case 2:
                                    // For example, a 176-pixel-wide screen has 11 columns, so the
                                    // counter starts at 27.
                                    this.counter = (short)(16 + GameState.screenWidth / 16);
                                    break;

                                case 3:
                                    this.counter = 16;
                                    break;

                                case 4:
                                    this.counter = (short)(16 + GameState.screenHeight / 16);
                                    break;

                                case 5:
                                    this.counter = 16;
                                    break;

                                case 6:
                                    this.counter = 0;
                                    GameState.instance.flashBuffer = new int[1600];
                                    break;
                            }
                        }
                    }
                    Graphics g = GameState.instance.graphics;
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    // Every style paints black in 16-pixel cells whose size is 16 - counter.
                    // Counter 0 paints solid cells, and 16 paints nothing, because fillRect draws
                    // nothing when a size is 0 or less.
                    g.setColor(0);
                    switch (this.effectType)
                    {
                        case 0:
                            for (int row = 0; row < GameState.screenHeight / 16; row++)
                            {
                                for (int col = 0; col < GameState.screenWidth / 16; col++)
                                {
                                    // Style 0 shrinks each cell about its centre. At counter 6, a
                                    // 10-pixel square is drawn 3 pixels in from each side of its
                                    // cell.
                                    g.fillRect((col << 4) + this.counter / 2, (row << 4) + this.counter / 2, 16 - this.counter, 16 - this.counter);
                                }

                            }
                            break;

                        case 1:
                            for (int row = 0; row < GameState.screenHeight / 16; row++)
                            {
                                for (int col = 0; col < GameState.screenWidth / 16; col++)
                                {
                                    // Style 1 shrinks each cell toward its top-left corner.
                                    g.fillRect(col << (byte)4, row << (byte)4, 16 - this.counter, 16 - this.counter);
                                }

                            }
                            break;

                        case 2:
                            for (int col = 0; col < GameState.screenWidth / 16; col++)
                            {
                                // Style 2 gives each column a width that falls as the column index
                                // rises, so columns further right vanish first. With 11 columns at
                                // counter 17, column 10 has width 16 - 17 + 11 - 10 = 0, while
                                // column 0 still has width 10.
                                g.fillRect(col << (byte)4, 0, 16 - this.counter + GameState.screenWidth / 16 - col, GameState.screenHeight);
                            }

                            break;

                        case 3:
                            for (int col = 0; col < GameState.screenWidth / 16; col++)
                            {
                                // Style 3 shrinks full-height strips about their centres.
                                g.fillRect((col << 4) + this.counter / 2, 0, 16 - this.counter, GameState.screenHeight);
                            }

                            break;

                        case 4:
                            for (int row = 0; row < GameState.screenHeight / 16; row++)
                            {
                                // Style 4 works like style 2 but by rows, so lower rows vanish
                                // first.
                                g.fillRect(0, row << (byte)4, GameState.screenWidth, 16 - this.counter + GameState.screenHeight / 16 - row);
                            }

                            break;

                        case 5:
                            for (int row = 0; row < GameState.screenHeight / 16; row++)
                            {
                                // Style 5 shrinks full-width strips about their centres.
                                g.fillRect(0, (row << 4) + this.counter / 2, GameState.screenWidth, 16 - this.counter);
                            }

                            break;

                        case 6:
                            // Style 6 tiles the buffer 6 across and 8 down, a fixed 240-by-320
                            // area, with alpha processing on.
                            for (int row = 0; row < 8; row++)
                            {
                                for (int col = 0; col < 6; col++)
                                {
                                    g.drawRGB(GameState.instance.flashBuffer, 0, 40, col * 40, row * 40, 40, 40, true);
                                }

                            }
                            break;
                    }
                    if (!paused)
                    {
                        // Style 6 does not animate. The first unpaused tick drops the buffer,
                        // finishes the event and sets blackout from params[2].
                        if (this.effectType == 6)
                        {
                            this.counter++;
                            if (this.params[2] == 0)
                            {
                                GameState.instance.flashBuffer = null;
                                this.finished = true;
                                GameState.instance.blackout = false;
                            }
                            else
                            {
                                GameState.instance.flashBuffer = null;
                                this.finished = true;
                                GameState.instance.blackout = true;
                            }
                        }
                        else if (this.params[2] == 0)
                        {
                            // Revealing: counter climbs by one per tick until it passes its
                            // style's end value, and is then clamped back to that value. Starting
                            // from 0, this takes 17 ticks for styles 0, 1, 3 and 5.
                            switch (this.effectType)
                            {
                                case 0:
                                case 1:
                                case 3:
                                case 5:
                                    this.counter++;
                                    if (this.counter > 16)
                                    {
                                        this.counter = 16;
                                        this.finished = true;
                                        GameState.instance.blackout = false;
                                    }
                                    break;

                                case 2:
                                    this.counter++;
                                    if (this.counter > 16 + GameState.screenWidth / 16)
                                    {
                                        this.counter = (short)(16 + GameState.screenWidth / 16);
                                        this.finished = true;
                                        GameState.instance.blackout = false;
                                    }
                                    break;

                                case 4:
                                    this.counter++;
                                    if (this.counter > 16 + GameState.screenHeight / 16)
                                    {
                                        this.counter = (short)(16 + GameState.screenHeight / 16);
                                        this.finished = true;
                                        GameState.instance.blackout = false;
                                    }
                                    break;
                            }
                        }
                        else
                        {
                            // Covering: counter falls by one per tick, and the event ends once it
                            // goes below 0. A start of 16 therefore takes 17 ticks before blackout
                            // is set.
                            this.counter--;
                            if (this.counter < 0)
                            {
                                this.counter = 0;
                                this.finished = true;
                                GameState.instance.blackout = true;
                            }
                        }
                    }
                    break;
                }

                case 10:
                    // Places the actor with setTile(params[4], params[5]) and turns it to
                    // direction params[6]. When params[7] is 1, the camera centres on it. The
                    // event finishes on its first call even when no actor matches.
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        this.actor = GameState.findActor(this.params[2], this.params[3]);
                        if (this.actor != null)
                        {
                            this.actor.setTile(this.params[4], this.params[5]);
                            this.actor.setDirection((byte)this.params[6]);
                            this.actor.applyAnimation();
                            if (this.params[7] == 1)
                            {
                                GameState.instance.cameraX = this.actor.pixelX;
                                GameState.instance.cameraY = this.actor.pixelY;
                                GameState.instance.centerCamera();
                            }
                        }
                        this.finished = true;
                    }
                    break;

                case 11:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // Sets entry 10 of trigger row params[2] to 30 and finishes at once.
                        GameState.instance.triggers[this.params[2]][10] = 30;
                        this.finished = true;
                    }
                    break;

                case 12:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        boolean matched = false;
                        // The search runs from the last thing down to index 0 and stops at the
                        // first match.
                        int thingIndex = GameState.instance.things.length - 1;
                        do
                        {
                            if (thingIndex < 0)
                            {
                                break;
                            }
                            // Things are matched on characterType and instanceId, searching from the
                            // last one back. The first hit wins.
                            if (GameState.instance.things[thingIndex].characterType == this.params[2] && GameState.instance.things[thingIndex].instanceId == this.params[3])
                            {
                                // The index is kept so that the per-tick update below can reach
                                // the same thing.
                                this.selectedIndex = (byte)thingIndex;
                                Walker walker = GameState.instance.things[thingIndex];
                                // A waitMode of 1 keeps types 1 and 9 unfinished. This event then
                                // drives the thing until its moveType changes.
                                short waitMode = this.params[4];
                                // The matched thing's encounterCooldown is set to 0 whatever its
                                // type.
                                walker.encounterCooldown = 0;
                                boolean done;
                                // Types 1 and 9 change state only when Effect holds 0 for their
                                // characterType and instanceId. Type 5 changes every time and
                                // stores 1 in Effect.
                                switch (walker.characterType)
                                {
                                    case 1:
                                        if (Effect.queryValue(walker.characterType, walker.instanceId) == 0L)
                                        {
                                            walker.setAnimation((short)1);
                                            walker.moveType = 1;
                                        }
                                        done = waitMode != 1;
                                        break;

                                    case 5:
                                        walker.moveType = 1;
                                        Effect.storeValue(walker.characterType, walker.instanceId, 1);
                                        done = true;
                                        break;

                                    case 9:
                                        if (Effect.queryValue(walker.characterType, walker.instanceId) == 0L)
                                        {
                                            walker.moveType = 3;
                                        }
                                        done = waitMode != 1;
                                        break;

                                    default:
                                        done = true;
                                        break;
                                }
                                this.finished = done;
                                matched = true;
                                break;
                            }
                            thingIndex--;
                        } while (true);
                        // If no thing matches, the value in params[5] is stored directly in
                        // Effect so that the change still takes hold.
                        if (!matched)
                        {
                            Effect.storeValue(this.params[2], this.params[3], this.params[5]);
                            this.finished = true;
                        }
                    }
                    if (!paused && !this.finished)
                    {
                        // While unfinished, this event drives the matched thing's update itself
                        // and finishes as soon as that thing's moveType changes.
                        byte moveTypeBefore = GameState.instance.things[this.selectedIndex].moveType;
                        GameState.instance.things[this.selectedIndex].update();
                        if (moveTypeBefore != GameState.instance.things[this.selectedIndex].moveType)
                        {
                            this.finished = true;
                        }
                    }
                    break;
                }

                case 13:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // Uses the same backward search as kind 12, matching on params[2] and
                        // params[3].
                        for (int i = GameState.instance.things.length - 1; i >= 0; i--)
                        {
                            if (GameState.instance.things[i].characterType == this.params[2] && GameState.instance.things[i].instanceId == this.params[3])
                            {
                                // Only the last matching thing is changed. No match is silent,
                                // and the event still finishes.
                                GameState.instance.things[i].waitCounter = 30;
                                break;
                            }
                        }

                        this.finished = true;
                    }
                    break;

                case 14:
                    // With paused set, this kind does nothing at all, not even init, so the warp
                    // waits for a call while not paused.
                    if (this.needsInit && !paused)
                    {
                        this.needsInit = false;
                        // The hero is placed at the centre of tile column params[4] and row
                        // params[3] on map params[2], facing params[5]. With 16-pixel tiles,
                        // column 5 gives x = 5 * 16 + 8 = 88. State 9 is then requested with
                        // loadFromSave cleared.
                        GameState.mapId = this.params[2];
                        GameState.hero.pixelX = this.params[4] * TileMap.tileWidth + TileMap.tileWidth / 2;
                        GameState.hero.pixelY = this.params[3] * TileMap.tileHeight + TileMap.tileHeight / 2;
                        GameState.hero.syncTileFromPixel();
                        GameState.hero.setMoveType((byte)0);
                        GameState.hero.setDirection((byte)this.params[5]);
                        GameState.hero.applyAnimation();
                        GameState.instance.loadFromSave = 0;
                        GameState.setState((byte)9);
                        this.finished = true;
                    }
                    break;

                case 15:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // The heading and the money label are fixed strings. Slots 0 to 3 pair an
                        // id or amount in positions[0][slot] with a name in texts[slot]. The loop
                        // blanks slots 1 to 3, and the branches below fill slot 0.
                        caption = "\u83B7\u5F97\u7269\u54C1";
                        this.texts = new String[4];
                        this.positions = new int[1][4];
                        for (int slot = 1; slot < 4; slot++)
                        {
                            this.texts[slot] = "";
                            this.positions[0][slot] = 0;
                        }

                        // When params[2] is not 0, the reward comes from the thing matched on
                        // params[3] and params[4]. Otherwise params[3] selects an item (0) or
                        // money (any other value), and params[4] is the id or the amount.
                        if (this.params[2] != 0)
                        {
                            int thingIndex = GameState.instance.things.length - 1;
                            do
                            {
                                if (thingIndex < 0)
                                {
                                    break;
                                }
                                if (GameState.instance.things[thingIndex].characterType == this.params[3] && GameState.instance.things[thingIndex].instanceId == this.params[4])
                                {
                                    // The thing's moveType changes and 1 is stored in Effect for
                                    // its characterType and instanceId, so the change is kept.
                                    GameState.instance.things[thingIndex].moveType = 1;
                                    Effect.storeValue(this.params[3], this.params[4], 1);
                                    // data[4] == 0 means data[5] is an item id. Otherwise data[5]
                                    // is added to DataTables.money.
                                    if (GameState.instance.things[thingIndex].data[4] == 0)
                                    {
                                        this.positions[0][0] = GameState.instance.things[thingIndex].data[5];
                                        this.texts[0] = DataTables.getItemNames(GameState.instance.things[thingIndex].data[5])[0];
                                        DataTables.getInstance().addSlot((short)this.positions[0][0], (short)1);
                                    } else
                                    {
                                        this.positions[0][0] = GameState.instance.things[thingIndex].data[5];
                                        this.texts[0] = "\u91D1\u94B1";
                                        DataTables.money += this.positions[0][0];
                                    }
                                    // Only things with characterType 5 give extra items, read from
                                    // data[6] and data[7] into slots 1 and 2. Slot 3 stays empty
                                    // on this path.
                                    if (GameState.instance.things[thingIndex].characterType != 5)
                                    {
                                        break;
                                    }
                                    // Only positive ids are added, so a 0 leaves that slot empty.
                                    for (int slot = 1; slot < 3; slot++)
                                    {
                                        if (GameState.instance.things[thingIndex].data[slot + 5] > 0)
                                        {
                                            this.positions[0][slot] = GameState.instance.things[thingIndex].data[slot + 5];
                                            this.texts[slot] = DataTables.getItemNames(GameState.instance.things[thingIndex].data[slot + 5])[0];
                                            DataTables.getInstance().addSlot((short)this.positions[0][slot], (short)1);
                                        }
                                    }

                                    break;
                                }
                                thingIndex--;
                            } while (true);
                        } else
                        {
                            if (this.params[3] == 0)
                            {
                                this.positions[0][0] = this.params[4];
                                this.texts[0] = DataTables.getItemNames(this.params[4])[0];
                                DataTables.getInstance().addSlot((short)this.positions[0][0], (short)1);
                                // For item 3020, GameMenu.setEquipment(0, 0, 3020) is called, and
                                // one 3020 is removed again from the inventory it was just added
                                // to.
                                if (this.positions[0][0] == 3020)
                                {
                                    GameMenu.setEquipment(0, 0, 3020);
                                    DataTables.getInstance().removeSlot((short)3020, (short)1);
                                }
                            } else
                            {
                                this.positions[0][0] = this.params[4];
                                this.texts[0] = "\u91D1\u94B1";
                                DataTables.money += this.positions[0][0];
                            }
                            // Extra items come from params[5], params[6] and params[7], and each
                            // is added only when positive.
                            for (int slot = 1; slot < 4; slot++)
                            {
                                if (this.params[slot + 4] > 0)
                                {
                                    this.positions[0][slot] = this.params[slot + 4];
                                    this.texts[slot] = DataTables.getItemNames(this.params[slot + 4])[0];
                                    DataTables.getInstance().addSlot((short)this.positions[0][slot], (short)1);
                                }
                            }
                        }

                    }
                    // The list is drawn every tick. Once globalTimer is at most 1, charIndex
                    // counts up to 24, and only then can select close the list, which also resets
                    // globalTimer to 4.
                    DialogScene.drawItemList(this, GameState.instance.graphics);
                    if (globalTimer <= 1 && !paused)
                    {
                        if (this.charIndex < 24)
                        {
                            this.charIndex += 1;
                        }
                        if (GameState.isSelectPressed() && this.charIndex == 24)
                        {
                            this.finished = true;
                            this.charIndex = 0;
                            globalTimer = 4;
                        }
                    }
                    break;
                }

                case 16:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // Paying params[3] is allowed when money equals it exactly: 100 - 100 = 0
                        // passes. A shortfall jumps the script to params[2] and finishes at once,
                        // with charIndex at 0 so nothing is drawn.
                        if (DataTables.money - this.params[3] >= 0)
                        {
                            DataTables.money -= this.params[3];
                            this.charIndex = 24;
                        } else
                        {
                            this.charIndex = 0;
                            GameState.instance.currentScript().setPosition(this.params[2]);
                            this.finished = true;
                        }
                    }
                    Graphics g = GameState.instance.graphics;
                    // While charIndex is positive, a fully black screen with a fixed centred
                    // message is drawn.
                    if (charIndex > 0)
                    {
                        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                        g.setColor(0);
                        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                        g.setColor(0xffdb8c);
                        g.drawString("\u4F11\u606F\u4E2D.....", GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    }
                    // The rest lasts 24 unpaused ticks. When charIndex reaches 0, the script skips
                    // its block and the event ends.
                    if (!paused && this.charIndex > 0)
                    {
                        this.charIndex--;
                        if (this.charIndex == 0)
                        {
                            GameState.instance.currentScript().skipBlock();
                            this.finished = true;
                        }
                    }
                    break;
                }

                case 17:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // A params[2] of 0 centres the camera on pixel (params[3], params[4]). A
                        // value of 1 centres it on the middle of tile column params[4], row
                        // params[3]. Other values only finish the event.
                        switch (this.params[2])
                        {
                            case 0:
                                GameState.instance.cameraX = this.params[3];
                                GameState.instance.cameraY = this.params[4];
                                GameState.instance.centerCamera();
                                break;

                            case 1:
                                GameState.instance.cameraX = this.params[4] * TileMap.tileWidth + TileMap.tileWidth / 2;
                                GameState.instance.cameraY = this.params[3] * TileMap.tileHeight + TileMap.tileHeight / 2;
                                GameState.instance.centerCamera();
                                break;
                        }
                        this.finished = true;
                    }
                    break;

                case 18:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // params[2] is the enemy count, which is also written to heroCount.
                        // params[3] is the level given to every enemy, and params[4] onward hold
                        // one characterType per enemy; with 2 enemies, those are params[4] and
                        // params[5].
                        GameState.encounterIndex = -1;
                        GameState.heroCount = (byte)this.params[2];
                        BattleScreen.enemies = new Enemy[this.params[2]];
                        // Existing enemy objects are reused when present, so GameState.enemies must
                        // then hold at least params[2] entries. Enemy type ids are read from
                        // params[4] onward, one per enemy.
                        if (GameState.instance.enemies != null)
                        {
                            for (short i = 0; i < BattleScreen.enemies.length; i++)
                            {
                                BattleScreen.enemies[i] = GameState.instance.enemies[i];
                                BattleScreen.enemies[i].slotIndex = i;
                                BattleScreen.enemies[i].characterType = this.params[i + 4];
                                BattleScreen.enemies[i].level = this.params[3];
                            }

                        } else
                        {
                            for (short i = 0; i < BattleScreen.enemies.length; i++)
                            {
                                BattleScreen.enemies[i] = new Enemy();
                                BattleScreen.enemies[i].slotIndex = i;
                                BattleScreen.enemies[i].characterType = this.params[i + 4];
                                BattleScreen.enemies[i].level = this.params[3];
                            }

                        }
                        GameState.encounterIndex = -1;
                        GameState.battleStage = 1;
                    }
                    // battleStage is set to 1 in init just above, so this event finishes in the same
                    // tick it starts.
                    if (GameState.battleStage == 1)
                    {
                        this.finished = true;
                    }
                    break;
                }

                case 19:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // params[2] names the string. If splitting it fails, the error is printed
                        // and keys are still cleared afterwards.
                        short index = this.params[2];
                        try
                        {
                            String text = GameState.instance.currentScript().getString(index);
                            int len = text.length();
                            // split the text into lines of eight characters
                            byte numLines = 1;
                            // Lines are eight characters long, with a shorter last line. For
                            // example, 20 characters give 20 / 8 = 2 lines plus 1 for the
                            // remainder, so 3 lines covering 0-8, 8-16 and 16-20. Eight or fewer
                            // characters, including an empty string, give one line.
                            if (len > 8) {
                                numLines = (byte) (len / 8);
                                if (len % 8 != 0) {
                                    numLines++;
                                }
                            }
                            this.texts = new String[numLines];
                            for (int line = 0; line < numLines; ++line) {
                                if (line == numLines - 1) {
                                    this.texts[line] = text.substring(line << 3);
                                } else {
                                    this.texts[line] = text.substring(line << 3, (line << 3) + 8);
                                }
                            }
                        }
                        catch(RuntimeException e)
                        {
                            e.printStackTrace();
                        }
                        GameState.clearKeys();
                    }
                    Graphics g = GameState.instance.graphics;
                    // The box is ten characters wide. Its height fits the lines, 10 pixels of
                    // padding and the prompt image, and it is centred on screen.
                    int boxHeight = GameState.fontHeight * this.texts.length + 10 + GameState.fiveKeyImage.getHeight();
                    int boxWidth = GameState.charWidth * 10;
                    int y = GameState.screenHeight / 2 - boxHeight / 2;
                    int x = GameState.screenWidth / 2 - boxWidth / 2;
                    // While globalTimer is above 1, the box grows from the centre: globalTimer is
                    // lowered, and the offsets and size are divided by it. With 176 pixels,
                    // 12-pixel characters and a 120-pixel box, the width runs 40, 60, then 120 as
                    // globalTimer goes 3, 2, 1.
                    if (globalTimer > 1)
                    {
                        globalTimer--;
                        x = (GameState.screenWidth >> 1) - ((GameState.screenWidth >> 1) - x) / globalTimer;
                        y = (GameState.screenHeight >> 1) - ((GameState.screenHeight >> 1) - y) / globalTimer;
                        boxWidth /= globalTimer;
                        boxHeight /= globalTimer;
                    }
                    // When (lines + 2) character widths reach the box width, that wider box is
                    // drawn instead, and the prompt icon is left out.
                    if ((this.texts.length + 2) * GameState.charWidth >= boxWidth)
                    {
                        GameMenu.drawFilledBox(g, x, y, (this.texts.length + 2) * GameState.charWidth, boxHeight);
                    } else
                    {
                        GameMenu.drawFilledBox(g, x, y, boxWidth, boxHeight);
                        // The prompt icon appears once five ticks have passed and bobs by
                        // tickCounter % 3 pixels.
                        if (this.charIndex == 5)
                        {
                            g.drawImage(GameState.fiveKeyImage, x + (boxWidth >> 1) - (GameState.fiveKeyImage.getWidth() >> 1), y + boxHeight - GameState.fiveKeyImage.getHeight() - 5 + GameState.tickCounter % 3, 0);
                        }
                    }
                    // The text appears only once the box is at full size.
                    if (globalTimer <= 1)
                    {
                        g.setColor(0xffdb8c);
                        for (short i = 0; i < this.texts.length; i++)
                        {
                            g.drawString(this.texts[i], GameState.screenWidth / 2, y + 10 + GameState.fontHeight * i, Graphics.HCENTER | Graphics.TOP);
                        }

                    }
                    // After five unpaused full-size ticks, select closes the box and resets
                    // charIndex and globalTimer for the next use.
                    if (globalTimer <= 1 && !paused)
                    {
                        if (this.charIndex < 5)
                        {
                            this.charIndex += 1;
                        }
                        if (GameState.isSelectPressed() && this.charIndex == 5)
                        {
                            this.finished = true;
                            this.charIndex = 0;
                            globalTimer = 4;
                        }
                    }
                    break;
                }

                case 20:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        // A params[4] of 0 adds the member named by params[2], and 1 removes it.
                        // params[5] is the level of a new partner, which is placed on the hero's
                        // tile. The actor list is rebuilt in both cases, and the event finishes.
                        if (this.params[4] == 0)
                        {
                            switch (this.params[2])
                            {
                                case 1:
                                    // Only params[2] == 1 builds an actor, and only if slot 0 is
                                    // empty. It is appended to heroes even when it already
                                    // existed. heroCount rises for every params[2] value.
                                    if (GameState.partners[0] == null)
                                    {
                                        GameState.partners[0] = new BattleActor();
                                        GameState.partners[0].level = this.params[5];
                                        GameState.partners[0].setUp(this.params[2], GameState.hero.tileX, GameState.hero.tileY, this.params[5], 0, false);
                                        // The new partner's first equips entry depends on its
                                        // kind: 3110 for kind 1, 3210 for kinds 2 or 4, and 3310
                                        // for kinds 3 or 5.
                                        switch (GameState.partners[0].kind)
                                        {
                                            case 1:
                                                GameState.partners[0].equips[0] = 3110;
                                                break;

                                            case 2:
                                            case 4:
                                                GameState.partners[0].equips[0] = 3210;
                                                break;

                                            case 3:
                                            case 5:
                                                GameState.partners[0].equips[0] = 3310;
                                                break;
                                        }
                                    }
                                    GameState.heroes = CollisionUtil.appendActor(GameState.heroes, (short)GameState.heroes.length, GameState.partners[0]);
                                    break;
                            }
                            GameState.heroCount++;
                        }
                        if (this.params[4] == 1)
                        {
                            GameState.removeHero(this.params[2]);
                        }
                        GameState.instance.buildActorList();
                        this.finished = true;
                    }
                    break;

                // Kinds 21, 25, 28 and 30 only finish on their first call, so their completion
                // code runs at once. Kind 22 finishes on every call.
                case 21:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        this.finished = true;
                    }
                    break;

                case 22:
                {
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                    }
                    this.finished = true;
                    break;
                }

                // Kinds 23, 24, 27, 29, 37 and 38 hand this event to DialogScene or the dialog for
                // setup, drawing and ticking. These branches never set finished themselves, so the
                // completion step runs only on a tick where the public finished field is already
                // true.
                case 23:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.removeItems(this);
                    }
                    DialogScene.drawItemList(this, GameState.instance.graphics);
                    DialogScene.tickItemList(this, paused);
                    break;

                case 24:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.learnSkill(this);
                    }
                    DialogScene.drawSkillGain(this, GameState.instance.graphics);
                    DialogScene.tickSkillGain(this, paused);
                    break;

                case 25:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        this.finished = true;
                    }
                    break;

                // This method never sets finished for kinds 26, 31, 34 and 35. It only clears the
                // needsInit flag.
                case 26:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                    }
                    break;

                case 27:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.initEffect(this);
                    }
                    DialogScene.drawEffect(this, GameState.instance.graphics);
                    GameState.instance.dialog.tickEffect(this);
                    break;

                case 28:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        this.finished = true;
                    }
                    break;

                case 29:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.startTargeting(this);
                    }
                    DialogScene.walkToTarget(this, paused);
                    break;

                case 30:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        this.finished = true;
                    }
                    break;

                case 31:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                    }
                    break;

                // Kinds 32, 33 and 36 make one DialogScene call at setup and draw nothing here.
                case 32:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.markDone(this);
                    }
                    break;

                case 33:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.setTargetPosition(this);
                    }
                    break;

                case 34:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                    }
                    break;

                case 35:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                    }
                    break;

                case 36:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.startNpcMenu(this);
                    }
                    break;

                // Kind 37 draws the same text box as kind 0. Its setup and per-tick step live in
                // DialogScene and the dialog.
                case 37:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.prepareDialog(this);
                    }
                    GameState.instance.dialog.drawTextBox(this, GameState.instance.graphics);
                    GameState.instance.dialog.onTextTick(this, paused);
                    break;

                case 38:
                    if (this.needsInit)
                    {
                        this.needsInit = false;
                        DialogScene.initScreenBuffer(this);
                    }
                    DialogScene.drawFlashBuffer(GameState.instance.graphics);
                    DialogScene.flashScreen(this);
                    break;
            }
            // The completion step runs on the same tick that finished is set. It reads waitTimer
            // as left by setParams or by the kind. Afterwards, clear drops params, so the early
            // return above stops any further work.
            if (this.finished)
            {
                switch (this.waitTimer)
                {
                    case -1:
                        GameState.instance.currentScript().advance();
                        break;
                    // The -2 code jumps to the chosen option's target: with selectedIndex 2, that
                    // is params[5 + 4] = params[9]. When params[2] is 1, the block is skipped
                    // instead, and setMode receives the choice in both cases.
                    case -2:
                        if (this.params[2] == 1)
                        {
                            GameState.instance.currentScript().skipBlock();
                        } else
                        {
                            GameState.instance.currentScript().setPosition(this.params[5 + (this.selectedIndex << 1)]);
                        }
                        GameState.instance.currentScript().setMode(this.selectedIndex);
                        break;
                    // Codes -3 and -6 both skip the current block, and -5 jumps to params[7]. Any
                    // other code, including 0 after a countdown, leaves the script where it is.
                    case -3:
                        GameState.instance.currentScript().skipBlock();
                        break;
                    case -5:
                        GameState.instance.currentScript().setPosition(this.params[7]);
                        break;
                    case -6:
                        GameState.instance.currentScript().skipBlock();
                        break;

                    default:
                        break;
                }
                clear();
            }
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Drops the references held for the finished event. finished stays true, so update does
     * nothing until setParams loads a new array.
     */
    private void clear()
    {
        this.params = null;
        this.texts = null;
        this.actor = null;
        this.positions = null;
    }

}
