import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Walker whose placement comes from a short table. A characterType of 100 or more makes it walk
 * between two waypoints, drawn as the type 100 below it.
 */
public final class ActorSprite extends Walker {
	private SpriteData animation;
	private Image[] frames;
	private int[][] waypoints;
	private byte targetWaypoint;

	public ActorSprite() {
		this.animation = null;
		this.frames = null;
		// Two waypoints of [x, y] pixels. targetWaypoint picks the one being walked to.
		this.waypoints = new int[2][2];
		this.targetWaypoint = 0;
	}

	/**
	 * data holds instanceId and characterType, followed by either -1, -1 with one fixed placement, or
	 * six-value entries per stage range. shown ends true only when a placement applies; while it
	 * is false, paint and update do nothing.
	 */
	public final void load(short[] data) {
		this.instanceId = data[0];
		this.characterType = data[1];
		this.halfSpanX = 10;
		this.halfSpanY = 6;
		// Height above pixelY that paint adds to the box it culls with: 6 + 37 = 43.
		this.margin = this.halfSpanY + 37;
		switch (this.characterType % 100) {
			case 0:
				this.animation = GameState.shipotianSheet;
				this.frames = GameState.shipotianFrames;
				this.setupAnimations();
				break;
			case 1:
				this.animation = GameState.xieyankeSheet;
				this.frames = GameState.xieyankeFrames;
				this.setupAnimations();
				break;
			case 10:
				this.animation = GameState.npcSheet;
				this.frames = GameState.npcFrames;
				this.setupAnimations();
				break;
			case 14:
			case 18:
				this.animation = GameState.xueshandiziSheet;
				this.frames = GameState.xueshandiziFrames;
				this.setupAnimations();
				break;
			case 21:
				this.animation = GameState.shipotianSheet;
				this.frames = GameState.shipotianFrames;
				this.setupAnimations();
				break;
			case 30:
				this.animation = GameState.npcSheet;
				this.frames = GameState.npcFrames;
				this.setupAnimations();
				break;
			case 31:
				this.animation = GameState.dabeilaorenSheet;
				this.frames = GameState.dabeilaorenFrames;
				this.setupAnimations();
				break;
			case 32:
				this.animation = GameState.rengbingSheet;
				this.frames = GameState.rengbingFrames;
				this.setupAnimations();
				break;
		}

		// Fixed placement: tile at data[4], data[5], move type data[6] and direction data[7], used
		// on every stage.
		if (data[2] == -1 && data[3] == -1) {
			this.shown = true;
			this.setTile(data[4], data[5]);
			this.setMoveType(((byte) data[6]));
			this.setDirection(((byte) data[7]));
		} else {
			this.shown = false;
			// Each entry of six values: stage range, tile position, move type and direction
			for (int i = 2; i < data.length; i += 6) {
				// The range data[i]..data[i+1] is inclusive and the first matching entry wins.
				// With no match the actor stays hidden. data.length must be 2 plus a multiple of
				// six.
				if (GameState.instance.flags[0] <= data[i + 1]
						&& GameState.instance.flags[0] >= data[i]) {
					this.setTile(data[i + 2], data[i + 3]);
					if (this.characterType < 100) {
						this.setMoveType(((byte) data[i + 4]));
						this.setDirection(((byte) data[i + 5]));
					} else {
						// Waypoint 0 is the pixel position left by setTile. Waypoint 1 is the
						// centre of the tile at column data[i+5], row data[i+4], in that swapped
						// order. With tiles 16 wide, column 3 gives 3 * 16 + 8 = 56.
						this.waypoints[0][0] = this.pixelX;
						this.waypoints[0][1] = this.pixelY;
						this.waypoints[1][0] = (TileMap.tileWidth * data[i + 5]) + (TileMap.tileWidth >> 1);
						this.waypoints[1][1] = (TileMap.tileHeight * data[i + 4]) + (TileMap.tileHeight >> 1);
						// targetWaypoint is 0 here, so the first walk ends where the actor already
						// stands and goes straight to a pause.
						this.subMode = 2;
						this.setMoveType(((byte) 1));
						this.setDirection(((byte) 2));
					}
					this.shown = true;
					break;
				}
			}
		}
		this.applyAnimation();
	}

	public final void paint(Graphics graphics) {
		if (!this.shown) {
			return;
		}
		// Cull in screen space. The box starts margin pixels above the feet and is 2 * halfSpanX
		// wide and 2 * halfSpanY + margin tall, 20 by 55 with the values set in load.
		if (!TileMap.rectsOverlap(this.pixelX - TileMap.cameraX - this.halfSpanX,
				this.pixelY - TileMap.cameraY - this.margin, this.halfSpanX + (this.halfSpanX), this.halfSpanY
						+ (this.halfSpanY) + this.margin, 0, 0, GameState.screenWidth, GameState.screenHeight)) {
			return;
		}
		int screenX = this.pixelX - TileMap.cameraX;
		int screenY = this.pixelY - TileMap.cameraY;
		// mirrored is passed to drawFrame and is true only when facing direction 3, the -x
		// direction in moveStep.
		this.mirrored = false;
		this.stopped = false;
		if (this.facing == 3) {
			this.mirrored = true;
		}
		// The shadow is drawn first so the frame lands over it.
		graphics.drawImage(GameMenu.roleShadowImage, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
		SpriteData.drawFrame(graphics, this.frames, this.animation,
				(this.animation.sequences[this.animId])[this.frameIndex], screenX, screenY, this.mirrored, false);
		// While paused the animation is frozen and animFinished keeps its last value.
		if (!GameState.paused) {
			this.frameTimer++;
			boolean finished = false;
			// A frame with delay d stays up for d + 1 unpaused paints. animFinished is true only on the
			// paint that wraps the sequence back to frame 0.
			if ((this.frameTimer) > (this.animation.sequenceDelays[this.animId])[this.frameIndex]) {
				this.frameIndex++;
				this.frameTimer = 0;
				if (this.frameIndex >= (this.animation.sequences[this.animId]).length) {
					this.frameIndex = 0;
					finished = true;
				}
			}
			this.animFinished = finished;
		}
	}

	public final void update() {
		if (!this.shown) {
			return;
		}

		// Move type 0 stands still, 1 walks between waypoints, and any other does nothing.
		switch (this.getMoveType()) {
			case 0:
				return;
			case 1:
				switch (this.subMode) {
					// Pause for three updates, then target waypoint CollisionUtil.randomInt() % 2. Picking the
					// waypoint it already stands on ends the next walk at once, so it pauses
					// again.
					case 1:
						this.waitCounter++;
						if (this.waitCounter >= 3) {
							this.waitCounter = 0;
							this.subMode = 2;
							byte previousTarget = this.targetWaypoint;
							this.targetWaypoint = ((byte) (CollisionUtil.randomInt() % 2));
							if (previousTarget != this.targetWaypoint) {
								this.applyAnimation();
							}
						}
						return;
					case 2: {
						// Arrival needs an exact match; the one-pixel snap at the end of this case
						// makes that reachable despite truncated steps.
						if (this.pixelX == this.waypoints[this.targetWaypoint][0]
								&& this.pixelY == this.waypoints[this.targetWaypoint][1]) {
							this.subMode = 1;
							this.waitCounter = 0;
							this.applyAnimation();
							return;
						}
						// Step length is the straight-line distance capped at maxStep; dx 30 and
						// dy 40 give 50.
						int distance = (int) FixedMath
								.integerSqrt((this.waypoints[this.targetWaypoint][0] - this.pixelX)
										* (this.waypoints[this.targetWaypoint][0] - this.pixelX)
										+ (this.waypoints[this.targetWaypoint][1] - this.pixelY)
										* (this.waypoints[this.targetWaypoint][1] - this.pixelY));
						if (distance > this.maxStep) {
							distance = this.maxStep;
						}
						int angle = FixedMath.atan2(this.waypoints[this.targetWaypoint][1] - this.pixelY,
								this.waypoints[this.targetWaypoint][0] - this.pixelX);
						// Degrees to fixed-point radians (2 * pi * 4096)
						int stepX = distance * FixedMath.cos(angle * 25736 / 360) / 4096;
						// cos and sin are scaled by 4096, hence the division. 90 degrees becomes
						// 90 * 25736 / 360 = 6434. stepY takes the opposite sign of the sine
						// product. Integer division can turn a small component into 0.
						int stepY = -(distance * FixedMath.sin(angle * 25736 / 360) / 4096);
						byte previousDirection = this.facing;
						this.updateDirection(stepX, stepY);
						// The animation is reapplied only when the facing changes.
						if (previousDirection != this.facing) {
							this.applyAnimation();
						}
						short moveY = ((short) stepY);
						short moveX = ((short) stepX);
						// Signed distance each axis may move before touching the hero. Both axes
						// are tested from the same start point, the smaller one first. Directions:
						// 0 is -y, 1 is +x, 2 is +y, 3 is -x.
						short[] moved = new short[] { 0, 0 };
						if (moveX == 0) {
							if (moveY > 0) {
								moved[1] = this.clampStepToHero(moveY, (byte) 2);
							} else {
								if (moveY < 0) {
									moved[1] = (short) -this.clampStepToHero((short) -moveY, (byte) 0);
								}
							}
						} else {
							if (moveY == 0) {
								if (moveX > 0) {
									moved[0] = this.clampStepToHero(moveX, (byte) 1);
								} else {
									if (moveX < 0) {
										moved[0] = (short) -this.clampStepToHero((short) -moveX, (byte) 3);
									}
								}
							} else {
								if (Math.abs(moveX) <= Math.abs(moveY)) {
									if (moveX > 0) {
										moved[0] = this.clampStepToHero(moveX, (byte) 1);
									} else {
										if (moveX < 0) {
											moved[0] = (short) -this.clampStepToHero((short) -moveX, (byte) 3);
										}
									}
									if (moveY > 0) {
										moved[1] = this.clampStepToHero(moveY, (byte) 2);
									} else {
										if (moveY < 0) {
											moved[1] = (short) -this.clampStepToHero((short) -moveY, (byte) 0);
										}
									}
								} else {
									if (moveY > 0) {
										moved[1] = this.clampStepToHero(moveY, (byte) 2);
									} else {
										if (moveY < 0) {
											moved[1] = (short) -this.clampStepToHero((short) -moveY, (byte) 0);
										}
									}
									if (moveX > 0) {
										moved[0] = this.clampStepToHero(moveX, (byte) 1);
									} else {
										if (moveX < 0) {
											moved[0] = (short) -this.clampStepToHero((short) -moveX, (byte) 3);
										}
									}
								}
							}
						}
						// When the hero does not cut the step short, move with tile collision instead
						if (!(moved[0] == moveX) || !(moved[1] == moveY)) {
							// A shortened step is applied as it is, with no tile check.
							this.pixelX = this.pixelX + moved[0];
							this.pixelY = this.pixelY + moved[1];
						} else {
							if (moveX == 0) {
								if (moveY > 0) {
									this.moveStep(moveY, (byte) 2);
								} else {
									if (moveY < 0) {
										this.moveStep((short) -moveY, (byte) 0);
									}
								}
							} else {
								if (moveY == 0) {
									if (moveX > 0) {
										this.moveStep(moveX, (byte) 1);
									} else {
										if (moveX < 0) {
											this.moveStep((short) -moveX, (byte) 3);
										}
									}
								} else {
									if (Math.abs(moveX) <= Math.abs(moveY)) {
										if (moveX > 0) {
											this.moveStep(moveX, (byte) 1);
										} else {
											if (moveX < 0) {
												this.moveStep((short) -moveX, (byte) 3);
											}
										}
										if (moveY > 0) {
											this.moveStep(moveY, (byte) 2);
										} else {
											if (moveY < 0) {
												this.moveStep((short) -moveY, (byte) 0);
											}
										}
									} else {
										if (moveY > 0) {
											this.moveStep(moveY, (byte) 2);
										} else {
											if (moveY < 0) {
												this.moveStep((short) -moveY, (byte) 0);
											}
										}
										if (moveX > 0) {
											this.moveStep(moveX, (byte) 1);
										} else {
											if (moveX < 0) {
												this.moveStep((short) -moveX, (byte) 3);
											}
										}
									}
								}
							}
						}
						// Snap when within one pixel so the exact arrival test above can succeed.
						if (Math.abs(this.pixelX - this.waypoints[this.targetWaypoint][0]) <= 1
								&& Math.abs(this.pixelY - this.waypoints[this.targetWaypoint][1]) <= 1) {
							this.pixelX = this.waypoints[this.targetWaypoint][0];
							this.pixelY = this.waypoints[this.targetWaypoint][1];
						}
						// Tile coordinates lag the pixels until here, so moveStep's snap on the
						// second axis uses the tile from before the first axis moved.
						this.syncTileFromPixel();
						return;
					}
					default:
						return;
				}
			default:
				break;
		}
	}

	// Largest step count, up to the given one, at which the actor does not overlap the hero
	private short clampStepToHero(short steps, byte dir) {
		int left = 0;
		int top = 0;
		short remaining = steps;
		// Tries steps, steps - 1, ... down to 1, testing only the box at that offset and not the
		// path between. Returns 0 when every offset overlaps. Overlap at 4 and 3 but not at 2
		// returns 2.
		while (remaining > 0) {
			int free = 1;
			switch (dir) {
				case 0:
					left = this.pixelX - this.halfSpanX;
					top = this.pixelY - remaining - this.halfSpanY;
					break;
				case 1:
					left = this.pixelX + remaining - this.halfSpanX;
					top = this.pixelY - this.halfSpanY;
					break;
				case 2:
					left = this.pixelX - this.halfSpanX;
					top = this.pixelY + remaining - this.halfSpanY;
					break;
				case 3:
					left = this.pixelX - remaining - this.halfSpanX;
					top = this.pixelY - this.halfSpanY;
					break;
			}
			int width = this.halfSpanX << 1;
			int height = this.halfSpanY << 1;
			int heroLeft = (GameState.hero.pixelX - GameState.hero.halfSpanX);
			int heroTop = (GameState.hero.pixelY - GameState.hero.halfSpanY);
			int heroWidth = GameState.hero.halfSpanX << 1;
			int heroHeight = GameState.hero.halfSpanY << 1;
			if (TileMap.getInstance().rectsOverlap(left, top, width, height, heroLeft, heroTop, heroWidth, heroHeight)) {
				free = 0;
			}
			if (free != 0) {
				break;
			}
			--remaining;
		}
		return remaining;
	}

	/**
	 * Moves distance along dir only when isWalkableAt is true at all three probes on the leading
	 * edge, both corners and the middle. Otherwise it places the box one pixel inside the current
	 * tile on that side, whatever distance was.
	 */
	private void moveStep(short distance, byte dir) {
		switch (dir) {
			case 0: {
				boolean edgeStart = (TileMap.getInstance()).isWalkableAt(this.pixelX - this.halfSpanX, this.pixelY
						- distance - this.halfSpanY);
				boolean edgeMiddle = (TileMap.getInstance()).isWalkableAt(this.pixelX, this.pixelY - distance
						- this.halfSpanY);
				boolean edgeEnd = (TileMap.getInstance()).isWalkableAt(this.pixelX + this.halfSpanX, this.pixelY
						- distance - this.halfSpanY);
				if (!edgeStart || !edgeMiddle || !edgeEnd) {
					// Top edge one pixel below the tile top: tileY 4 and tile height 16 give 64 +
					// 6 + 1 = 71, so the top is at 65.
					this.pixelY = this.tileY * TileMap.tileHeight + this.halfSpanY + 1;
				} else {
					this.pixelY -= distance;
				}
				return;
			}
			case 1: {
				boolean edgeStart = (TileMap.getInstance()).isWalkableAt(this.pixelX + distance + this.halfSpanX,
						this.pixelY - this.halfSpanY);
				boolean edgeMiddle = (TileMap.getInstance()).isWalkableAt(this.pixelX + distance + this.halfSpanX,
						this.pixelY);
				boolean edgeEnd = (TileMap.getInstance()).isWalkableAt(this.pixelX + distance + this.halfSpanX,
						this.pixelY + this.halfSpanY);
				if (!edgeStart || !edgeMiddle || !edgeEnd) {
					// Right edge one pixel left of the next tile: tileX 2 and width 16 give 48 -
					// 10 - 1 = 37, so the right edge is at 47.
					this.pixelX = (this.tileX + 1) * TileMap.tileWidth - this.halfSpanX - 1;
				} else {
					this.pixelX += distance;
				}
				break;
			}
			case 2: {
				boolean edgeStart = (TileMap.getInstance()).isWalkableAt(this.pixelX - this.halfSpanX, this.pixelY
						+ distance + this.halfSpanY);
				boolean edgeMiddle = (TileMap.getInstance()).isWalkableAt(this.pixelX, this.pixelY + distance
						+ this.halfSpanY);
				boolean edgeEnd = (TileMap.getInstance()).isWalkableAt(this.pixelX + this.halfSpanX, this.pixelY
						+ distance + this.halfSpanY);
				if (!edgeStart || !edgeMiddle || !edgeEnd) {
					this.pixelY = (this.tileY + 1) * TileMap.tileHeight - this.halfSpanY - 1;
				} else {
					this.pixelY += distance;
				}
				return;
			}
			case 3: {
				boolean edgeStart = (TileMap.getInstance()).isWalkableAt(this.pixelX - distance - this.halfSpanX,
						this.pixelY - this.halfSpanY);
				boolean edgeMiddle = (TileMap.getInstance()).isWalkableAt(this.pixelX - distance - this.halfSpanX,
						this.pixelY);
				boolean edgeEnd = (TileMap.getInstance()).isWalkableAt(this.pixelX - distance - this.halfSpanX,
						this.pixelY + this.halfSpanY);
				if (!edgeStart || !edgeMiddle || !edgeEnd) {
					this.pixelX = this.tileX * TileMap.tileWidth + this.halfSpanX + 1;
				} else {
					this.pixelX -= distance;
				}
				return;
			}
		}
	}

}
