/*
 * Holds the state a map character shares with the movement, animation and sprite code: tile and
 * pixel position, body half-size, facing, move type and the animation ids chosen for each pose.
 * setTile and syncTileFromPixel keep the tile and pixel coordinates consistent, with tile centres
 * derived from TileMap's tile size. To walk, a caller gets a route from findRoute and then calls
 * moveAlongPath once per tick with the same path and target until it returns true. Each call
 * steers toward the current waypoint, re-picks the animation when facing changes, and moves
 * through moveStep, which tests the body box against TileMap walkability. setupAnimations must run
 * after characterType is set, because applyAnimation reads the ids it assigns; paint and update do
 * nothing here and are not final, so a subclass can override them.
 */
import javax.microedition.lcdui.Graphics;

// Character base class - has position, speed, facing
public class Walker {
    public short hitTicks = 12;
    public short healTicks = 12;
    public int tick = 0;
    public short anchorX = -1;
    public short anchorY = -1;
    public int lastDamage = 0;
    public short waitFrames = 0;
    public boolean paused = false;
    public boolean scriptWalking = false;
    public short[][] damageNumbers = new short[10][2];
    public byte kind = 0;
    public boolean active = true;
    public Animation[] battleAnimations = new Animation[4];
    /**
     * Thirteen pairs of values: the first climbs from 1 to 16 and then holds at 16, while the
     * second rises to a peak of 30 and falls back to 0 by the last pair.
     */
    public int[][] jumpCurve = {
            {1, 2}, {3, 10},
            {5, 20}, {7, 30},
            {9, 30}, {11, 28},
            {12, 25}, {14, 20},
            {16, 12}, {16, 4},
            {16, 2}, {16, 1},
            {16, 0}
    };
    /**
     * Half the body's width and height in pixels, measured from pixelX and pixelY. moveStep and
     * moveAlongPath probe walkability at these offsets, so 0 makes the body a single point.
     */
    public byte halfSpanX = 0;
    public byte halfSpanY = 0;
    public byte layer = 0;

    /**
     * tileX is a map column and tileY a map row; pixelX and pixelY are map pixel coordinates of
     * the body centre, which setTile places at the centre of a tile.
     */
    public int tileX = 0;
    public int tileY = 0;
    public int pixelX = 0;
    public int pixelY = 0;
    public int battleX = 0;
    public int battleY = 140;
    public int margin = 0;
    public int hp = 0;
    public short energy = 0;
    public short maxEnergy = 100;
    public boolean shown = false;
    public boolean alive = true;
    public short characterType = 0;
    public short instanceId = 0;
    public short animId = 0;
    public short frameTimer = 0;
    public short frameIndex = 0;
    public boolean animFinished = false;
    public boolean mirrored = false;
    public boolean stopped = false;
    public int[][] path = null;
    public short pathIndex = 0;
    public short slotIndex = 0;
    public short level = -1;
    /**
     * Upper limit on the pixels moveAlongPath moves in one call, however far away the waypoint is.
     */
    public byte maxStep = 8;
    public byte moveSpeed = 8;
    public byte encounterCooldown = 0;
    public byte waitCounter = 0;
    public byte damageNumberSlot = 0;
    public byte subMode = 0;
    public short comboCount = 0;
    public int frameCount = 0;
    public short waitTicks = 0;
    public byte linkedIndex = -1;
    public byte animFrame = 0;
    public Animation hitEffect = new Animation();
    public byte moveType = 0;
    // facing: 0 up, 1 right, 2 down, 3 left
    public byte facing = 0;
    /**
     * Each animation id stays -1 until setupAnimations assigns it for the character type, and
     * applyAnimation passes -1 through to setAnimation unchanged.
     */
    public byte idleAnim = -1;
    private byte sitAnim = -1;
    public byte runAnim = -1;
    private byte specialAnim = -1;
    private byte pushAnim = -1;
    private byte jumpAnim = -1;
    private byte fallAnim = -1;
    public byte restAnim = -1;
    private byte deathAnim = -1;
    private byte climbAnim = -1;
    private byte standDownAnim = -1;
    private byte moveType31Anim = -1;
    private byte standSideAnim = -1;
    private byte standUpAnim = -1;
    private byte walkDownAnim = -1;
    private byte walkSideAnim = -1;
    private byte walkUpAnim = -1;
    private byte carryDownAnim = -1;
    private byte carrySideAnim = -1;
    private byte carryUpAnim = -1;
    private byte talkAnim = -1;
    private byte moveType27Anim = -1;
    private byte moveType28Anim = -1;
    private byte moveType29Anim = -1;
    private byte moveType30Anim = -1;
    public Animation attachedAnimation;
    /**
     * Position within the path given to moveAlongPath. It persists between calls, so the same path
     * must be passed on every call until that method returns true, which resets it to 0.
     */
    public short waypointIndex = 0;

    // Assigns the animation ids used for each move type, depending on the character type; a
    // walking actor of type 100 or more takes those of the type 100 below it
    public final void setupAnimations() {
        // Java's remainder keeps the sign, so only negative types such as -1 or -101 reach case
        // -1; 250 maps to 50. The method only assigns and never clears, so calling it again after
        // characterType changes keeps any id the new type leaves unset, and an unlisted type
        // changes nothing.
        switch (characterType % 100) {
            case -1:
                standDownAnim = 0;
                standSideAnim = 1;
                standUpAnim = 1;
                walkDownAnim = 1;
                walkSideAnim = 1;
                walkUpAnim = 1;
                break;
            case 0:
            case 21:
                idleAnim = 8;
                sitAnim = 6;
                runAnim = 4;
                specialAnim = 9;
                pushAnim = 4;
                jumpAnim = 10;
                fallAnim = 11;
                deathAnim = 11;
                restAnim = 11;
                standDownAnim = 0;
                standSideAnim = 1;
                standUpAnim = 2;
                walkDownAnim = 3;
                walkSideAnim = 4;
                walkUpAnim = 5;
                carryDownAnim = 3;
                carrySideAnim = 4;
                carryUpAnim = 5;
                talkAnim = 7;
                moveType27Anim = 1;
                moveType29Anim = 1;
                moveType28Anim = 1;
                moveType30Anim = 1;
                return;
            case 1:
                idleAnim = 8;
                sitAnim = 6;
                runAnim = 9;
                jumpAnim = 10;
                fallAnim = 11;
                restAnim = 11;
                standDownAnim = 0;
                standSideAnim = 1;
                standUpAnim = 2;
                walkDownAnim = 3;
                walkSideAnim = 4;
                walkUpAnim = 5;
                carryDownAnim = 3;
                carrySideAnim = 4;
                carryUpAnim = 5;
                talkAnim = 7;
                pushAnim = 9;
                return;
            case 10:
                standDownAnim = 0;
                standUpAnim = 0;
                standSideAnim = 0;
                climbAnim = 0;
                deathAnim = 0;
                fallAnim = 0;
                return;
            case 13:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                sitAnim = 0;
                talkAnim = 1;
                idleAnim = 2;
                jumpAnim = 3;
                fallAnim = 0;
                return;
            case 14:
            case 18:
            case 59:
            case 62:
            case 64:
            case 65:
                idleAnim = 6;
                sitAnim = 1;
                runAnim = 6;
                jumpAnim = 7;
                fallAnim = 1;
                standDownAnim = 0;
                standSideAnim = 1;
                standUpAnim = 2;
                walkDownAnim = 3;
                walkSideAnim = 4;
                walkUpAnim = 5;
                talkAnim = 4;
                return;
            case 30:
                standDownAnim = 0;
                standSideAnim = 0;
                climbAnim = 0;
                deathAnim = 0;
                fallAnim = 0;
                moveType31Anim = 0;
                return;
            case 31:
                standDownAnim = 0;
                standSideAnim = 0;
                return;
            case 32:
                standSideAnim = 0;
                standUpAnim = 0;
                standDownAnim = 0;
                return;
            default:
                break;
        }
    }

    public void paint(Graphics g) {
    }

    public void update() {
    }

    /**
     * Chooses facing from the axis with the larger movement; positive deltaY means down (facing
     * 2). For example, (2, 5) gives facing 2 and (-7, 3) gives facing 3. A zero delta keeps the
     * current facing.
     */
    public final void updateDirection(int deltaX, int deltaY) {
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        if (Math.abs(deltaX) < Math.abs(deltaY)) {
            if (deltaY > 0) {
                setDirection((byte) 2);
            } else {
                setDirection((byte) 0);
            }
        } else if (Math.abs(deltaX) > Math.abs(deltaY)) {
            if (deltaX > 0) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 3);
            }
        } else {
            // On an exact diagonal tie, only a sideways-facing character flips: (3, -3) while
            // facing 3 turns it to 1. A character facing up or down keeps its facing.
            switch (facing) {
                case 1:
                    if (deltaX < 0) {
                        setDirection((byte) 3);
                    }
                    break;
                case 3:
                    if (deltaX > 0) {
                        setDirection((byte) 1);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void setDirection(byte dir) {
        facing = dir;
    }

    public final byte getDirection() {
        return facing;
    }

    public void setMoveType(byte type) {
        moveType = type;
    }

    public final byte getMoveType() {
        return moveType;
    }

    /**
     * True only for facing 1 or 3; any other value, including an out-of-range one, counts as
     * vertical.
     */
    public final boolean isHorizontal() {
        switch (facing) {
            case 0:
            case 2:
                return false;
            case 1:
            case 3:
                return true;
            default:
                return false;
        }
    }

    /**
     * The parameters come in row, column order but are stored as tileY and tileX. For example,
     * with tileWidth 16, column 3 gives pixelX 3 * 16 + 8 = 56, the centre of that tile.
     */
    public final void setTile(int row, int col) {
        tileX = col;
        tileY = row;
        pixelX = TileMap.tileWidth * tileX + (TileMap.tileWidth >> 1);
        pixelY = TileMap.tileHeight * tileY + (TileMap.tileHeight >> 1);
    }

    /**
     * Recomputes the tile from the pixel position. moveStep's fallback positions are relative to
     * tileX and tileY, so these must be refreshed after every move; moveAlongPath does this before
     * it returns.
     */
    public final void syncTileFromPixel() {
        tileX = TileMap.getInstance().pixelToColumn(pixelX);
        tileY = TileMap.getInstance().pixelToRow(pixelY);
    }

    /**
     * Picks an animation id from moveType and facing and hands it to setAnimation. Facing 1 and 3
     * share one side animation. Many move types set an id only for sideways facing; for up or down
     * facing the current one is kept, as it is for type 23 and unknown types. An id never assigned
     * by setupAnimations passes through as -1.
     */
    public final void applyAnimation() {
        switch (moveType) {
            case 0:
                switch (facing) {
                    case 0:
                        setAnimation(standUpAnim);
                        break;
                    case 1:
                    case 3:
                        setAnimation(standSideAnim);
                        break;
                    case 2:
                        setAnimation(standDownAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Type 0 always uses the walking animations for move type 1. Other types use them
                // unless subMode is 1, in which case the standing animation for the facing is
                // shown even while moving.
                if (characterType == 0) {
                    switch (facing) {
                        case 0:
                            setAnimation(walkUpAnim);
                            break;
                        case 1:
                        case 3:
                            setAnimation(walkSideAnim);
                            break;
                        case 2:
                            setAnimation(walkDownAnim);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                switch (subMode) {
                    case 1:
                        switch (facing) {
                            case 0:
                                setAnimation(standUpAnim);
                                break;
                            case 1:
                            case 3:
                                setAnimation(standSideAnim);
                                break;
                            case 2:
                                setAnimation(standDownAnim);
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        switch (facing) {
                            case 0:
                                setAnimation(walkUpAnim);
                                return;
                            case 1:
                            case 3:
                                setAnimation(walkSideAnim);
                                break;
                            case 2:
                                setAnimation(walkDownAnim);
                                return;
                            default:
                                break;
                        }
                        break;
                }
                break;
            case 2:
                // Move type 2 shows idleAnim for every facing from 0 to 3; a facing outside that
                // range sets nothing.
                switch (facing) {
                    case 0:
                        setAnimation(idleAnim);
                        break;
                    case 1:
                    case 3:
                        setAnimation(idleAnim);
                        break;
                    case 2:
                        setAnimation(idleAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // The death animation is used for all four facings.
                switch (facing) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        setAnimation(deathAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(sitAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(idleAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(runAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 7:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(jumpAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(fallAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 15:
            case 19:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(talkAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 16:
                switch (facing) {
                    case 0:
                        setAnimation(carryUpAnim);
                        break;
                    case 1:
                    case 3:
                        setAnimation(carrySideAnim);
                        break;
                    case 2:
                        setAnimation(carryDownAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                // Move types 18 and 27 to 31 ignore facing and always set their id, even when it
                // is -1.
                setAnimation(climbAnim);
                return;
            case 20:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(pushAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 21:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(specialAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                return;
            case 24:
                switch (facing) {
                    case 1:
                    case 3:
                        // Only type 0 facing sideways gets the fixed id 29 here; every other type
                        // keeps its current animation.
                        switch (characterType) {
                            case 0:
                                setAnimation((short) 29);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            case 25:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(sitAnim);
                        break;
                    default:
                        break;
                }
                return;
            case 27:
                setAnimation(moveType27Anim);
                return;
            case 28:
                setAnimation(moveType28Anim);
                return;
            case 29:
                setAnimation(moveType29Anim);
                return;
            case 30:
                setAnimation(moveType30Anim);
                return;
            case 31:
                setAnimation(moveType31Anim);
                return;
            case 50:
                switch (facing) {
                    case 1:
                    case 3:
                        setAnimation(restAnim);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Stores the id in animId and clears frameTimer, frameIndex and animFinished, so the new
     * animation starts from its beginning.
     */
    public final void setAnimation(short id) {
        animId = id;
        frameTimer = 0;
        frameIndex = 0;
        animFinished = false;
    }

    public final boolean isAnimFinished() {
        return animFinished;
    }

    /**
     * Converts the target pixel to a column and row and asks the shared pathFinder in
     * GameState.instance for a route starting at the current tile. moveAlongPath reads each entry
     * as {column, row}.
     */
    public final int[][] findRoute(int pixelXTarget, int pixelYTarget) {
        return GameState.instance.pathFinder.findPath(tileX, tileY, TileMap.getInstance().pixelToColumn(pixelXTarget), TileMap.getInstance().pixelToRow(pixelYTarget));
    }

    public final boolean moveAlongPath(int[][] path, int targetPixelX, int targetPixelY) {
        // When the body already stands on the target, the method returns true at once and leaves
        // waypointIndex untouched. Otherwise it needs a non-empty path with waypointIndex inside
        // it.
        if (pixelX == targetPixelX && pixelY == targetPixelY) {
            return true;
        }
        // A waypoint is the pixel centre of its tile, computed the same way as in setTile.
        int waypointX = path[waypointIndex][0] * TileMap.tileWidth + (TileMap.tileWidth >> 1);
        int waypointY = path[waypointIndex][1] * TileMap.tileHeight + (TileMap.tileHeight >> 1);
        if (waypointIndex == path.length - 1) {
            // On the last waypoint, head for the exact target when the whole body fits there
            boolean targetFree = TileMap.getInstance().isWalkableAt(targetPixelX, targetPixelY)
                    && TileMap.getInstance().isWalkableAt(targetPixelX - halfSpanX, targetPixelY - halfSpanY)
                    && TileMap.getInstance().isWalkableAt(targetPixelX + halfSpanX, targetPixelY - halfSpanY)
                    && TileMap.getInstance().isWalkableAt(targetPixelX - halfSpanX, targetPixelY + halfSpanY)
                    && TileMap.getInstance().isWalkableAt(targetPixelX + halfSpanX, targetPixelY + halfSpanY);
            // When any of the five body points at the exact target is blocked, the last goal stays
            // the centre of the last tile. The walk then finishes there instead of at the target.
            if (targetFree) {
                waypointX = targetPixelX;
                waypointY = targetPixelY;
            }
        }
        // Uses the straight-line distance, capped at maxStep. For example, a waypoint 30 pixels
        // away with maxStep 8 moves 8 pixels this call, and one 5 pixels away moves 5.
        int step = (int) FixedMath.integerSqrt((waypointX - pixelX) * (waypointX - pixelX) + (waypointY - pixelY) * (waypointY - pixelY));
        if (step > maxStep) {
            step = maxStep;
        }
        int angle = FixedMath.atan2(waypointY - pixelY, waypointX - pixelX);
        // degrees to fixed-point angle units (2 * pi * 4096 = 25736)
        int moveX = step * FixedMath.cos(angle * 25736 / 360) / 4096;
        int moveY = -(step * FixedMath.sin(angle * 25736 / 360) / 4096);
        // The animation is re-picked only when facing actually changes, because setAnimation
        // restarts the frame counter and calling it every tick would freeze the animation on its
        // first frame.
        byte originalDir = facing;
        updateDirection(moveX, moveY);
        if (originalDir != facing) {
            applyAnimation();
        }
        short stepY = (short) moveY;
        short stepX = (short) moveX;
        // Each axis is moved by its own moveStep with its own collision test, so a move blocked on
        // one axis can still slide along the other. When both axes move, the smaller component is
        // applied first.
        if (stepX == 0) {
            if (stepY > 0) {
                moveStep(stepY, (byte) 2);
            } else if (stepY < 0) {
                moveStep((short) -stepY, (byte) 0);
            }
        } else if (stepY == 0) {
            if (stepX > 0) {
                moveStep(stepX, (byte) 1);
            } else if (stepX < 0) {
                moveStep((short) -stepX, (byte) 3);
            }
        } else if (Math.abs(stepX) <= Math.abs(stepY)) {
            if (stepX > 0) {
                moveStep(stepX, (byte) 1);
            } else if (stepX < 0) {
                moveStep((short) -stepX, (byte) 3);
            }
            if (stepY > 0) {
                moveStep(stepY, (byte) 2);
            } else if (stepY < 0) {
                moveStep((short) -stepY, (byte) 0);
            }
        } else {
            if (stepY > 0) {
                moveStep(stepY, (byte) 2);
            } else if (stepY < 0) {
                moveStep((short) -stepY, (byte) 0);
            }
            if (stepX > 0) {
                moveStep(stepX, (byte) 1);
            } else if (stepX < 0) {
                moveStep((short) -stepX, (byte) 3);
            }
        }
        // Within 1 pixel of the waypoint, the body snaps onto it and advances. This keeps the
        // truncation in the step maths from leaving it hovering a pixel short.
        if (Math.abs(pixelX - waypointX) <= 1 && Math.abs(pixelY - waypointY) <= 1) {
            pixelX = waypointX;
            pixelY = waypointY;
            waypointIndex++;
            // After the final waypoint, waypointIndex goes back to 0 so the next path starts from
            // its first entry, and the call reports arrival. Every other call returns false.
            if (waypointIndex >= path.length) {
                waypointIndex = 0;
                syncTileFromPixel();
                return true;
            }
        }
        syncTileFromPixel();
        return false;
    }

    /**
     * Moves stepSize pixels one way only if three probe points on the leading edge, stepSize plus
     * halfSpan ahead, all pass isWalkableAt. If any fails, the edge is placed flush against the
     * boundary of the current tile instead, so a step can also move the body backward within the
     * tile.
     */
    private void moveStep(short stepSize, byte direction) {
        switch (direction) {
            case 0:
                boolean topLeft = TileMap.getInstance().isWalkableAt(pixelX - halfSpanX, pixelY - stepSize - halfSpanY);
                boolean topCenter = TileMap.getInstance().isWalkableAt(pixelX, pixelY - stepSize - halfSpanY);
                boolean topRight = TileMap.getInstance().isWalkableAt(pixelX + halfSpanX, pixelY - stepSize - halfSpanY);
                if (topLeft && topCenter && topRight) {
                    pixelY -= stepSize;
                    return;
                }
                // The top edge, pixelY - halfSpanY, ends one pixel below the tile's top boundary.
                // For example, with tileHeight 16, tileY 4 and halfSpanY 5, pixelY becomes 64 + 5
                // + 1 = 70.
                pixelY = tileY * TileMap.tileHeight + halfSpanY + 1;
                return;
            case 1:
                boolean rightTop = TileMap.getInstance().isWalkableAt(pixelX + stepSize + halfSpanX, pixelY - halfSpanY);
                boolean rightCenter = TileMap.getInstance().isWalkableAt(pixelX + stepSize + halfSpanX, pixelY);
                boolean rightBottom = TileMap.getInstance().isWalkableAt(pixelX + stepSize + halfSpanX, pixelY + halfSpanY);
                if (rightTop && rightCenter && rightBottom) {
                    pixelX += stepSize;
                    return;
                }
                // The right edge lands on the last pixel column of the current tile. For example,
                // with tileWidth 16, tileX 2 and halfSpanX 4, pixelX becomes 48 - 4 - 1 = 43.
                pixelX = (tileX + 1) * TileMap.tileWidth - halfSpanX - 1;
                break;
            case 2:
                boolean bottomLeft = TileMap.getInstance().isWalkableAt(pixelX - halfSpanX, pixelY + stepSize + halfSpanY);
                boolean bottomCenter = TileMap.getInstance().isWalkableAt(pixelX, pixelY + stepSize + halfSpanY);
                boolean bottomRight = TileMap.getInstance().isWalkableAt(pixelX + halfSpanX, pixelY + stepSize + halfSpanY);
                if (bottomLeft && bottomCenter && bottomRight) {
                    pixelY += stepSize;
                    return;
                }
                // The bottom edge lands on the last pixel row of the current tile.
                pixelY = (tileY + 1) * TileMap.tileHeight - halfSpanY - 1;
                return;
            case 3:
                boolean leftTop = TileMap.getInstance().isWalkableAt(pixelX - stepSize - halfSpanX, pixelY - halfSpanY);
                boolean leftCenter = TileMap.getInstance().isWalkableAt(pixelX - stepSize - halfSpanX, pixelY);
                boolean leftBottom = TileMap.getInstance().isWalkableAt(pixelX - stepSize - halfSpanX, pixelY + halfSpanY);
                if (leftTop && leftCenter && leftBottom) {
                    pixelX -= stepSize;
                    return;
                }
                // The left edge ends one pixel right of the tile's left boundary, matching the
                // upward case. A direction outside 0 to 3 leaves the position unchanged.
                pixelX = tileX * TileMap.tileWidth + halfSpanX + 1;
                return;
            default:
                break;
        }
    }

    /**
     * Returns {x, y, width, height} for one sprite part. The part data needs at least four
     * entries: x, y, width and height. flipX mirrors the box horizontally and flipY mirrors it
     * vertically; both add x and y after mirroring. For example, x 2 and width 10 mirror
     * to x -12, covering -12..-2.
     */
    public static int[] frameBox(SpriteData spriteData, int animation, int frame, int part, int offsetX, int x, int y, boolean flipX, boolean flipY) {
        // Returns a new array on each call, so the caller may keep or change it freely.
        int[] box = new int[4];
        // frameParts is indexed by animation, frame and part; an index out of range at any level
        // throws ArrayIndexOutOfBoundsException.
        short[] partData = spriteData.frameParts[animation][frame][part];
        if (flipX) {
            if (flipY) {
                // Flipping both ways mirrors both axes about the origin before the offset is
                // added; width and height stay positive in every case.
                box[0] = -partData[0] - partData[2] + x;
                box[1] = -partData[1] - partData[3] + y;
                box[2] = partData[2];
                box[3] = partData[3];
            } else {
                box[0] = -partData[0] - partData[2] + x;
                box[1] = partData[1] + y;
                box[2] = partData[2];
                box[3] = partData[3];
            }
        } else if (flipY) {
            box[0] = partData[0] + x;
            box[1] = -partData[1] - partData[3] + y;
            box[2] = partData[2];
            box[3] = partData[3];
        } else {
            box[0] = partData[0] + x;
            box[1] = partData[1] + y;
            box[2] = partData[2];
            box[3] = partData[3];
        }
        return box;
    }
}
