/*
 * A map unit that walks tile by tile, picks a target, claims a slot through gameData.context, can
 * follow a partner unit, and draws part effects and a caption with an icon. syncFromGameData is
 * the per-frame entry point. It runs updateLink first, then takes one of two paths by controlMode:
 * steered walking with stepPath or moveStep plus slot claims, or automatic target acquisition. It
 * always finishes with the superclass sync. beginMove, cancelMove and the link states share the
 * state field, pendingTarget, startX/startY and context flags such as busy and pendingLock. Every
 * change of direction or action is reported through context.queueUnit.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TroopUnit extends Actor {
	boolean moving = false;
	boolean active2 = false;

	long lastTime = 0;
	int timeLeft = 0;
	
	byte moveState = 0;
	
	/**
	 * beginMove(true) sets this to 1 and cancelMove resets it to 0; each change is also passed to
	 * context.setInUse.
	 */
	byte state = 0;	//0: normal, 1: moving.
	/**
	 * updateLink and stopAndHandle also set -1, and linkTo only starts a link from 0, so a unit at
	 * -1 cannot be linked again until something resets this.
	 */
	public byte linkState = 0; //0: none, 1: requested, 2: following partner, 3: returning
	public TroopUnit partner;
	public short linkX = 0, linkY = 0;

	public byte formation = 0;
	
	/**
	 * beginMove keeps this only while its flagBit0 is set; otherwise it is replaced by the result
	 * of gameData.findTarget().
	 */
	public Actor pendingTarget = null;		//for troop unit
	public PathFinder pathFinder = null;
	public int stepSize = 20;
	public int cooldown = 100;
	/**
	 * Fourteen slots that share their index with effectQueues. setSlot fills them, update clears
	 * them, and applyPart reads the cooldown of slot 4.
	 */
	public SkillBuffState[] units = new SkillBuffState[14];
	/**
	 * Each queue holds short[] entries read by drawSprite: [0] and [1] go to addEffect, [2] is the
	 * number of draws between spawns, and [3] is the running counter.
	 */
	public Vector[] effectQueues = new Vector[14];

	public byte subType;
	
	public byte kind3;

	public short range = 10;
	public long startTime;
	
	public int waitTicks;
	
	public int pathIndex;
	public int strength;
	public int maxStrength;
	/** The hero's level and experience (TransformPanel reads them from command 590). */
	public int level;
	public int exp;
	public int viewRange;
	public int bonusX;
	public byte rank;

	public boolean isBusy = false;

	public String altName = "Kh\ufffd";
	public String secondName = "Kh\ufffd";
	public String extraTag = "";
	public String tag = "";
	public boolean hidden = false;
	
	public String caption;
	public byte iconIndex;
	/**
	 * setLabel only sends a request and reloads the icon when the index it gets differs from this
	 * value.
	 */
	private int lastValue = -1;
	private Image icon;

	public Hashtable imageCache = new Hashtable();

	public int cycleCount;
	public byte phase;
	
	/**
	 * These are diagonal step components. For example, with rangeTiles 10 they give 9 and 18.
	 * setScaled recomputes them whenever the scale changes.
	 */
	protected int moveStepX = rangeTiles * 9 / 10;
	protected int moveStepY = rangeTiles * 18 / 10;

	//Path
	public int[][] positions = new int[59][2];
	public ResourcePack route = null;

	public boolean autoMove = false;
	/**
	 * stepPath compares the chosen direction with this and reports the unit to the server only
	 * when it changes.
	 */
	private byte lastDirection = -1;
	/** Milliseconds since the unit was last queued to the server while idle. */
	public int idleTime;
	public int stepTimer;
	/** Slot claimed on arrival, -1 for any free slot. */
	public int targetSlot = -1;
	/** 0: auto (server-driven), 1: the player steers the unit. */
	public byte controlMode;
	/** 2 draws the caption above the icon. */
	public byte labelMode;
	
	
	/**
	 * Every effect queue is created here, so drawSprite can call size() on any queue without a
	 * null check.
	 */
	public TroopUnit() {
		this.kind = 3;
		this.layer = 1;
		this.pool = 1;
		this.flags = 3;
		for (int i = 0; i < this.units.length; i++) {
			this.units[i] = null;
			this.effectQueues[i] = new Vector();
		}
		this.moveMode = 0;
		this.facing = 0;
		this.pathFinder = new PathFinder(this);
		// A unit's default name; the server's (Actor.displayName) replaces it.
		this.displayName = "Bi\u0300nh d\u00e2n";
	}

	/**
	 * Runs only for a moving (state 1) auto-moving unit in control mode 0 or 1. The nearby target
	 * is stored in pendingTarget, then beginMove(false) decides whether to keep it, which depends
	 * on its flagBit0.
	 */
	private boolean tryAcquireTarget() {
		if (this.state == 1 && autoMove) {
			if (controlMode == 1 || controlMode == 0) {
				Actor target;
				if ((target = this.gameData.findNearbyTarget()) == null) 
					return false;
				
				this.pendingTarget = target;
				beginMove(false);
				return true;
				
			}
		}
		return false;
	}
	
	public final void setSlot(int index, SkillBuffState unit) {
		this.units[index] = unit;
	}

	public final void setKind(byte troopKind) {
		// The local copy maps kinds 4 to 0 and 5 to 2, but only to pick the sprite name. The field
		// keeps the raw value, which getDisplayName tests against 4 and 5.
		byte kind3 =troopKind;
		if(troopKind == 4){
			kind3 = 0;
		}
		if(troopKind == 5){
			kind3 = 2;
		}
		this.kind3 = troopKind; 
		spareSheet = (SpriteSheet) RecordCache.acquireObject(RecordCache.KIND_IMG, ColorTable.spriteNames[kind3], true);
	}
	
	protected final void setPosition(int newTileX, int newTileY) {
		super.setPosition(newTileX, newTileY);

		// With autoMove the view follows the unit: the view origin is the tile minus the canvas
		// anchor. The cursor is kept in tile/4 units relative to the clip, unless cursorMode is
		// -1.
		if (this.autoMove) {
			this.gameData.setViewPosition(this.tileX - ((DrawableCanvas)this.gameData).anchorX, this.tileY - ((DrawableCanvas)this.gameData).anchorY);	
			
			if (this.gameData.cursorMode != -1) {
				this.gameData.cursorX = (this.tileX >> 2) - this.gameData.clipX;
				this.gameData.cursorY = (this.tileY >> 2) - this.gameData.clipY;
			}
		} 
	}

	protected final void stepPath() {
		int virtTilePixelX = 0, virtTilePixelY = 0, i;
		int nextTilePixelX, nextTilePixelY;
		int ret;
		super.moving = false;
		// Only a walking unit (actionState 1, which an arrow key's handleAction sets) steps.
		if (this.actionState != 1) return;
		
		// Up to five candidate directions are tried in dirRing order for the current facing. The
		// first one whose tile passes checkTile is taken.
		byte[] dirs = Actor.dirRing[this.facing];
		for (i = 0; i < 5; i++) {
			// Odd entries (the side directions) are tried only after pathBlocked has been set.
			if ((i & 1) > 0 && !super.pathBlocked) continue;
			byte d = dirs[i];
			
            if (d == DIR_2) {
                this.stepY = -this.stepDist;
                this.stepX = 0;
            } else if(d == DIR_3) {
                this.stepX = this.stepDist;
                this.stepY = 0;
            } else if(d == DIR_0) {
                this.stepX = 0;
                this.stepY = this.stepDist;
            } else if(d == DIR_1) {
                this.stepX = -this.stepDist;
                this.stepY = 0;
            } else if(d == DIR_6) {
                this.stepX = this.moveStepY;
                this.stepY = -this.moveStepX;
            } else if(d == DIR_4) {
                this.stepX = -this.moveStepY;
                this.stepY = this.moveStepX;
            } else if(d == DIR_5) {
                this.stepX = -this.moveStepY;
                this.stepY = -this.moveStepX;
            } else if(d == DIR_7) {
                this.stepX = this.moveStepY;
                this.stepY = this.moveStepX;
      		}
            
            //fix precision
            this.stepX = (this.stepX * Screen2.frameMs + 50) / 100;
            this.stepY = (this.stepY * Screen2.frameMs + 50) / 100;
            
            // curX16 and curY16 hold positions in sixteenths of a pixel, and the shift by 4 turns
            // them into whole pixels.
            virtTilePixelX = this.stepX + this.curX16;
            virtTilePixelY = this.stepY + this.curY16;
            nextTilePixelX = virtTilePixelX >> 4;
            nextTilePixelY = virtTilePixelY >> 4;
			// A single frame can move at most 15 pixels from the current tile. For example, tileX
			// 100 with a target of 120 is clamped to 115, and the fine position is reset to 115 <<
			// 4 = 1840.
			if (UiPainter.absValue(nextTilePixelX - this.tileX) > 15) {
				nextTilePixelX = nextTilePixelX > this.tileX ? (this.tileX + 15) : (this.tileX - 15);
                virtTilePixelX = (nextTilePixelX << 4);
            }
			if (UiPainter.absValue(nextTilePixelY - super.tileY) > 15) {
				nextTilePixelY = nextTilePixelY - super.tileY > 0 ? (super.tileY + 15) : (super.tileY - 15);
                virtTilePixelY = (nextTilePixelY << 4);
            }
			
			// 0: free, 2: stop here, anything else: try the next direction
			if ((ret = this.checkTile(nextTilePixelX, nextTilePixelY)) != 0) {
				if (ret == 2) 
					return;
				continue;
			}
			
			// A step in the first direction sets pathBlocked, which lets the odd entries be tried
			// on later frames. A step in another even entry clears it again.
			if (i == 0) 
				super.pathBlocked = true;
			else if ((i & 1) == 0 && super.pathBlocked) 
				super.pathBlocked = false;
			
			super.moving = true;
			// The fine positions are stored before setPosition so that the fractions build up
			// across frames.
			this.curX16 = virtTilePixelX;
			this.curY16 = virtTilePixelY;
			this.setPosition(nextTilePixelX, nextTilePixelY);

			// The unit is queued only on a change of direction. The idle timer is reset so
			// syncFromGameData does not queue it again right away.
			if (this.lastDirection != d) {
				this.gameData.context.queueUnit(this);
				this.idleTime = 0;
				this.lastDirection = d;
			}
			return;
		}
	}

	//Move phase 1
	public final void beginMove(boolean end) {
		// When end is true, the current tile becomes the start point and state becomes 1. A unit
		// more than 100 from its start walks back with moveMode 5. Otherwise a slot is claimed,
		// either any slot or targetSlot. If the claim fails, the unit walks to the target with
		// moveMode 3. With no target at all, the unit just goes idle.
		Actor target = this.gameData.findTarget();
		if (this.pendingTarget == null) {
			this.pendingTarget = target;
		} else {
			// A pending target with flagBit0 set is kept, and its id and kind are published to
			// gameData as the current target.
			if (this.pendingTarget.flagBit0) {
				target = this.pendingTarget;
				this.gameData.targetId = target.entityId;
				this.gameData.targetType = target.kind;
			} else {
				this.pendingTarget = target;
			}
		}
		if (target != null) {
			if (end) {
				this.stepTimer = 0;
				this.setActionState((byte) 0);
				this.setAction((byte) 0, this.facing);
				
				this.state = 1;
				if (this.gameData.context != null) {
					this.gameData.context.setInUse(this.state);
				}
				this.startX = this.tileX;
				this.startY = this.tileY;
				// context is used here without the null check made just above.
				this.gameData.context.refresh();
			}
			
			// For example, with a start of (0,0) and a tile of (120,0), the unit is outside the
			// radius of 100 and returns to its start first.
			if (!UiPainter.isWithinRadius(this.startX, this.startY, this.tileX, this.tileY, 100)) {
				this.startMoveTo(this.startX, this.startY, (byte) 3);
				this.moveMode = 5;
				return;
			}
			
			if (this.targetSlot == -1) {
				// claimSlot is called with true and, only when that succeeds, again with false.
				// The unit then stands idle and the context is marked busy.
				if (this.gameData.context.claimSlot(true)) {
					this.setActionState((byte) 0);
					this.setAction((byte) 0, this.facing);
					
					this.gameData.context.claimSlot(false);
					this.gameData.context.busy = true;
					this.moveMode = 0;
					this.stepTimer = 0;
				} else {
					this.startMoveTo(target.tileX, target.tileY, (byte) 3);
					this.moveMode = 3;
					// targetSlot is cleared so the retries in syncFromGameData use any free slot.
					this.targetSlot = -1;
				}	
			} else {
				if (this.gameData.context.claimSlotAt(this.targetSlot, true)) {
					this.setActionState((byte) 0);
					this.setAction((byte) 0, this.facing);
					
					this.gameData.context.claimSlotAt(this.targetSlot, false);
					this.gameData.context.busy = true;
					this.moveMode = 0;
					this.stepTimer = 0;
				} else {
					this.startMoveTo(target.tileX, target.tileY, (byte) 3);
					this.moveMode = 3;
					this.targetSlot = -1;
				}
			}
			
			return;
		}
		this.stepTimer = 0;
		this.setActionState((byte) 0);
		this.setAction((byte) 0, this.facing);
	}

	public final void cancelMove() {
		// Only a moving unit (state 1) is cancelled. This clears its target and the context's
		// pendingFlag, leaves moveMode 0, and sets the idle action.
		if (this.state == 1) {
			this.pendingTarget = null;
			this.state = 0;
			this.gameData.context.pendingFlag = false;
			if (this.gameData.context != null) {
				this.gameData.context.setInUse(this.state);
			}
			this.moveMode = 0;
			this.stepTimer = 0;
			
			this.setActionState((byte) 0);
			this.setAction((byte) 0, this.facing);
		}
	}
	
	public final void linkTo(TroopUnit other) {
		// The current tile becomes the link point, which updateLink uses both as the centre of the
		// follow radius and as the place to walk back to.
		if (this.linkState == 0) {
			this.linkState = 1;
			this.partner = other;
			this.linkX = this.tileX;
			this.linkY = this.tileY;
		}
	}
	
	/**
	 * Link states: 1 waits for movement to end and then follows the partner, 2 follows while
	 * within 100 of the link point, and 3 walks back to the link point and restarts movement
	 * there. A unit with actionState 2 ends the link with -1.
	 */
	public final void updateLink() {
		// The condition holds whenever a partner is set or the unit is returning (state 3).
		if ((this.linkState > 0 && this.partner != null) || this.partner != null || this.linkState == 3) {
			if (this.actionState == 2) {
				this.linkState = -1;
				this.cancelMove();
				return;
			}
			
			if (this.linkState == 1) {
				// State 1 waits until the unit is moving (state 1). It then cancels that move,
				// frees the context, and points the gameData target at the partner.
				if (this.state == 1) {
					this.cancelMove();
					this.gameData.context.busy = false;
					this.gameData.targetId = this.partner.entityId;
					this.gameData.hoveredActor = this.partner;
					this.linkState = 2;
				}
			} else if (this.linkState == 2) {
				// The link breaks when the unit leaves the 100 radius around linkX and linkY, or
				// when the partner has actionState 2.
				if (!UiPainter.isWithinRadius(this.linkX, this.linkY, this.tileX, super.tileY, 100) || this.partner.actionState == 2) {
					this.linkState = 3;
					this.partner = null;
					this.gameData.targetId = this.entityId;
					this.gameData.targetType = this.kind;
					this.gameData.hoveredActor = this;
					return;
				}
				// Inside the context's viewRange, the partner becomes the target unless
				// flagBits[2] is set. Outside it, gameData.currentUnit is sent toward the partner,
				// unless the partner has actionState 2.
				if (UiPainter.isWithinRadius(this.partner.tileX, this.partner.tileY, this.tileX, super.tileY, this.gameData.context.viewRange)) {
					if (!flagBits[2]) {
						this.gameData.targetId = this.partner.entityId;
						this.gameData.targetType = this.partner.kind;
						this.gameData.hoveredActor = this.partner;
						this.gameData.context.busy = true;						
					}
				} else {
					if (this.partner.actionState != 2) {
						this.gameData.currentUnit.startMoveTo(this.partner.tileX, this.partner.tileY, (byte) 3);
						this.gameData.currentUnit.moveMode = 3;
					}					
				}
			} else if (this.linkState == 3) {
				// The unit must stand exactly on the link point. There the link ends with -1, the
				// context is freed, and beginMove(true) restarts movement with this tile as the
				// new start.
				if (this.linkX == this.tileX && this.linkY == super.tileY) {
					this.linkState = -1;
					this.partner = null;
					this.gameData.context.busy = false;
					this.gameData.currentUnit.moveMode = 0;
					this.beginMove(true);
					this.state = 1;
				} else {
					this.gameData.currentUnit.startMoveTo(this.linkX, this.linkY, (byte) 3);
					this.gameData.currentUnit.moveMode = 3;
				}
			}
		}
	}
	
	public final byte syncFromGameData() {
		this.updateLink();
		// In control mode 1 with autoMove and moveMode 0, the unit walks with stepPath and is
		// queued after each 1000 ms idle. At a frameMs of 50 that is every 20 frames.
		if (this.controlMode == 1) {
			if (this.autoMove && this.moveMode == 0) {
				this.stepPath();
				this.idleTime += Screen2.frameMs;
				if (this.idleTime >= 1000) {
					this.gameData.context.queueUnit(this);
					this.idleTime = 0;
				}
				
			} else {
				// In any other move mode, the queued path is followed. When movement stops, a
				// pending selection and the end of the current moveMode are handled.
				this.moveStep();

				if (!super.moving) {
					if (this.gameData.context.selectPending) {
						this.gameData.context.selectPending = false;
						if (this.gameData.context.focusIndex != -1) {
							Actor target;
							// The focused entity is looked up as type 2. An actorType 1 with
							// classCode 11 restarts movement from here, and any other entity with
							// hp above 0 becomes the target.
							if ((target = this.gameData.getEntity(this.gameData.context.focusIndex, (byte) 2)).actorType == 1 && target.classCode == 11)
								this.beginMove(true);
							else if (target.hp > 0) {
								this.gameData.targetId = this.gameData.context.focusIndex;
								this.gameData.targetType = 2;
							}
						}
					}
					this.setActionState((byte) 0);
					this.setAction((byte) 0, this.facing);
					// Mode 4 ends by restoring the default range through setScaled, which also
					// recomputes the diagonal steps. Mode 5 just ends.
					if (this.moveMode == 4) {
						this.setScaled(this.rangeDefault, true);
						this.moveMode = 0;
					} else if (this.moveMode == 5) {
						this.moveMode = 0;
						
					}
					
					if (this.moveMode == 6) {
						this.moveMode = 0;
						// Mode 6 starts an idle of countdown 50, unless lastSyncFrame is a
						// multiple of 20.
						if (super.lastSyncFrame % 20 > 0) {
							this.countdown = 50;
							this.startIdle();						
						}
					}
					
				}

				if (this.moveMode != 1 && this.autoMove) {
					this.idleTime += Screen2.frameMs;
					if (this.idleTime >= 1000) {
						this.gameData.context.queueUnit(this);
						this.idleTime = 0;
					}
				}
				// While the current unit walks to its target in mode 3, the slot claim is retried
				// every frame. It uses the same claimSlot true/false pair as beginMove and also
				// queues the unit.
				if (this.moveMode == 3 && super.entityId == ((Actor)this.gameData.currentUnit).entityId) {
					if (this.targetSlot == -1) {
						if (this.gameData.context.claimSlot(true)) {
							this.setActionState((byte) 0);
							this.setAction((byte) 0, this.facing);
							
							this.gameData.context.queueUnit(this);
							this.gameData.context.claimSlot(false);	
							this.gameData.context.busy = true;
							this.moveMode = 0;
							this.stepTimer = 0;
						}	
					} else {
						if (this.gameData.context.claimSlotAt(this.targetSlot, true)) {
							this.setActionState((byte) 0);
							this.setAction((byte) 0, this.facing);
							
							this.gameData.context.queueUnit(this);
							this.gameData.context.claimSlotAt(this.targetSlot, false);
							this.gameData.context.busy = true;
							this.moveMode = 0;
							this.stepTimer = 0;
						}
					}			
				}
			}
		} else if (this.controlMode == 0) {
			// In auto mode, the marker of this unit's id with type 3 (set below when no slot is
			// free) makes the unit search nearby. If nothing is found, it walks back to its start
			// with mode 5.
			if (this.state == 1 && this.autoMove) {
				if (this.gameData.targetId == super.entityId && this.gameData.targetType == 3) {
					if (!this.tryAcquireTarget()) {
						this.startMoveTo(this.startX, this.startY, (byte) 3);
						this.moveMode = 5;
						this.pendingTarget = null;	
					} else {
						beginMove(false);
					}	
				} else {
					if (this.gameData.context.claimSlot(true)) {
						beginMove(false);
					} else {
						this.gameData.targetId = super.entityId;
						this.gameData.targetType = 3;
					}
				}
			}
		}
		// The superclass sync always runs. The method returns 1 only when lifeState is STATE_DONE
		// and the superclass also returned 1.
		byte ready = super.syncFromGameData();
		
		if (super.lifeState != GameObject2.STATE_DONE) return 0;
		else if (ready != 1) return 0;
		
		return 1;
	}

	public final void handleCommand(int direction) {
		// Arrow codes -1 to -4 stop a steered unit and report it, unless a pending lock is held.
		// Control mode 0 ignores them.
		if ((direction == -1 || direction == -2 || direction == -3 || direction == -4) && !this.gameData.context.pendingLock) {
			if (this.controlMode != 0) {
				this.moveMode = 0;
				this.setActionState((byte) 0);
				this.setAction((byte) 0, this.facing);
				
				this.gameData.context.queueUnit(this);
			}
		}
	}

	/**
	 * The codes -1 to -4 map to up (DIR_2), down (DIR_0), left (DIR_1) and right (DIR_3), and -5 is ignored. With a pending lock,
	 * a unit already facing the mask of the direction stops, and one facing another direction
	 * turns and moves.
	 */
	public final void handleAction(int direction) {
		byte currDir = this.facing;
		byte targetDir = -1;
		if (direction == -1) {
			targetDir = DIR_2;
	      	
		} else if (direction == -2) {
			targetDir = DIR_0;
		} else if (direction == -3) {
			targetDir = DIR_1;
		} else if (direction == -4) {
			targetDir = DIR_3;
		} else if (direction == -5) {
			return;
		}
		
		// In mode 1 with no pending operations, the walk or turn logic below runs. After it, the
		// screen changes based on walkTicks.
		if (this.moveMode == 1 && this.gameData.context.pendingOps == 0) {
			this.moveMode = 0;
			this.stepTimer = 0;
			this.moveQueue.removeAllElements();
			if (!this.gameData.context.pendingLock) {
				this.setActionState((byte) 1);
				this.setAction((byte) 3, targetDir);
				this.idleTime = 0;
				this.gameData.context.queueUnit(this);
			} else if (currDir == Actor.dirCycle[targetDir]) {
				this.gameData.context.pendingLock = false;
				this.setActionState((byte) 0);
				this.setAction((byte) 0, this.facing);
				
				this.gameData.context.queueUnit(this);
			} else if (currDir != targetDir) {
				this.setActionState((byte) 1);
				this.setAction((byte) 3, targetDir);
				this.idleTime = 0;
				this.gameData.context.queueUnit(this);
			} else {
				this.gameData.context.pendingLock = false;
			}
			
			// When the step count is below GameConfig.minCount, the canvas switches to screen code -44
			// and control mode is set to 0. Otherwise sub-screen 10 is shown.
			if (walkTicks < GameConfig.minCount) {
				this.gameData.context.navState = 2;
				this.gameData.context.screen.changeState((byte) -44, false);
				this.gameData.currentUnit.controlMode = 0;
			} else {
				this.gameData.context.setScreen((byte) 10);
			}
			return;
		}
		
		// In any other mode, the queued path is dropped before the direction is applied.
		this.moveMode = 0;
		this.stepTimer = 0;
		this.moveQueue.removeAllElements();
	
		if (!this.gameData.context.pendingLock) {
			this.setActionState((byte) 1);
			this.setAction((byte) 3, targetDir);
			this.idleTime = 0;
			this.gameData.context.queueUnit(this);
		} else if (currDir == Actor.dirCycle[targetDir]) {
			this.gameData.context.pendingLock = false;
			this.setActionState((byte) 0);
			this.setAction((byte) 0, this.facing);
			
			this.gameData.context.queueUnit(this);
		} else if (currDir != targetDir) {
			this.setActionState((byte) 1);
			this.setAction((byte) 3, targetDir);
			this.idleTime = 0;
			this.gameData.context.queueUnit(this);
		} else {
			this.gameData.context.pendingLock = false;
		}
	}

	/**
	 * The link is ended and movement cancelled before the command is handled. flagBits[0]
	 * suppresses the command but not the cancel.
	 */
	public final void stopAndHandle(int direction, boolean abort) {
		this.linkState = -1;
		this.cancelMove();
		if (flagBits[0]) 
			return;
		
		// When abort is true the unit turns or walks through handleAction; otherwise handleCommand
		// stops it.
		if (abort) this.handleAction(direction);
		else this.handleCommand(direction);
	}
	
	public final void update() {
		// Per-unit caches, slots and effect queues are emptied. The pathFinder is dropped, so
		// later calls that use it must check for null, as release does.
		super.update();
		this.imageCache.clear();
		for (byte i = 0; i < 14; i++) {
			this.units[i] = null;
			this.effectQueues[i].removeAllElements();
		}
		this.pendingTarget = null;
		if (this.pathFinder != null)
			this.pathFinder.clearSprite();
		this.pathFinder = null;
	}
	
	
	public final void release() {
		this.spriteSheet = null;
		this.releaseFrames();
		this.moveQueue.removeAllElements();
		// The position, walk counters and pending path are zeroed, while the pathFinder is kept
		// and only reset.
		super.tileY = 0; this.tileX = 0; super.walkTicks = 0;
		super.actionStep = 0;
		super.pendingCoords = null;
		super.pathCoords = null;
		if (this.pathFinder != null)
			this.pathFinder.reset();
		super.moving = false;
	}

	protected final int checkTile(int nextPixelX, int nextPixelY) {
		int val;
		MapLabel cell;
		// This adds one case to the base check for a free tile. An auto-moving unit in moveMode 0
		// and not in state 1 that reaches a map cell gets 2, so stepPath stops. Unless
		// context.phase2 is 40, the unit also goes idle, is queued, and the cell is opened.
		if ((val = super.checkTile(nextPixelX, nextPixelY)) == 0) {
			if (this.autoMove) {
				if (this.moveMode == 0) {
					if ((cell = this.gameData.getCell(nextPixelX, nextPixelY)) != null) {
						if (this.state != 1) {
							this.gameData.context.pendingLock = false;
							if (this.gameData.context.phase2 != 40) {
								this.setActionState((byte) 0);
								this.setAction((byte) 0, this.facing);
								this.idleTime = 0;
								this.gameData.context.queueUnit(this);
								this.gameData.context.openAt(cell.id);
							}
							
							return 2;
						}
					}
				}
			}			
		}
		return val;
	}	

	/**
	 * Slots 5 and 6 are never set. In layerState 0, slots 0 to 2 fall back to the default part for the
	 * kind when the id is -1. In layerState 1, only slot 4 is accepted. Slot 4 also shows or hides
	 * slots[0][5].
	 */
	public final void setPart(short itemId, int slotIndex) {
		if (this.frameSheets == null) return;
		if (slotIndex >= this.slotIds.length || slotIndex < 0) return;
		
		if (!super.visible) return;
		
		if (slotIndex == 5 || slotIndex == 6) 
			return;
		
		TroopUnit self = this;
		if (layerState == 0) {
			if (slotIndex == 0 || slotIndex == 1 || slotIndex == 2) {
				// The default part is looked up by the unit's kind3 and subType and by the slot.
				if (itemId == -1)
					itemId = ColorTable.defaultParts[self.kind3][self.subType][slotIndex];
			}
		} else if (layerState == 1) {
			if (slotIndex != 4)
				return;
		}
		
		// Slot 4 shows or hides frameSheets[0][5] using the spareSheet loaded by setKind.
		if (slotIndex == 4) {
			if (itemId == -1) {
				this.frameSheets[0][5] = null;
			} else {
				this.frameSheets[0][5] = spareSheet;
			}
		}
		// This resolves to the setSlot overload that takes an item id, not the SkillBuffState
		// setter declared here.
		setSlot(itemId, slotIndex);
	}

	/**
	 * Unlike setPart, this still applies the raw part when the unit is not visible. In layerState 1,
	 * slot 4 takes its id from the buff cooldown, or -1 when the slot is empty.
	 */
	public final void applyPart(short itemId, int slotIndex) {
		if (this.frameSheets == null) return;
		if (slotIndex >= this.slotIds.length) return;
		
		if (super.visible) {
			if (slotIndex == 5 || slotIndex == 6) 
				return;
			
			TroopUnit self = this;
			if (layerState == 0) {
				if (slotIndex == 0 || slotIndex == 1 || slotIndex == 2) {
					if (itemId == -1)
						itemId = ColorTable.defaultParts[self.kind3][self.subType][slotIndex];
				}
			} else if (layerState == 1) {
				if (slotIndex == 4) {
					SkillBuffState unit;
					// An empty buff slot gives -1, which also hides frameSheets[0][5] below.
					if ((unit = this.units[slotIndex]) == null) {
						itemId = -1;
					} else {
						itemId = unit.cooldown;
					}
				}
			}
			
			if (slotIndex == 4) {
				if (itemId == -1) {
					this.frameSheets[0][5] = null;
				} else {
					this.frameSheets[0][5] = spareSheet;
				}
			}		
		}
		setSlot(itemId, slotIndex);
	}

	public final String getDisplayName() {
		// The kind prefix goes first, then the bracketed extraTag, then the name. For example,
		// extraTag "A" and name "B" with kind3 3 give "[A]B".
		String name = this.displayName;
		String lvl = null;
		if(this.kind3 == 4){
			lvl = "[V\ufffd";
		}else	if(this.kind3 == 5){
			lvl = "[Th\ufffdnh]";
		}
		if (!this.extraTag.equals("")) {
			name = '[' + this.extraTag + ']' + name;
		}
		if(lvl != null){
			name = lvl + name;
		}

		return name;
	}
	

	public final void setScaled(int delta, boolean state) {
		super.setRange(delta, state, false);
		// When state is true, the step products pass through the DrawableCanvas helpers before the
		// division by 10. Otherwise they match the field initialisers, so rangeTiles 20 gives 18
		// and 36.
		if (state) {
			this.moveStepX = DrawableCanvas.identityFirst(rangeTiles * 9) / 10;
			this.moveStepY = DrawableCanvas.identitySecond(rangeTiles * 18) / 10;
		} else {
			this.moveStepX = rangeTiles * 9 / 10;
			this.moveStepY = rangeTiles * 18 / 10;
		}		
	}

	public final void handleTurn(short type, short x, short y) {
		// Turn state 2 applies the turn through the superclass and resets everything. For the
		// current unit, type 2 resets input and sets 1 and type 4 sets 1. Any other type moves 0
		// to 2, so the next call applies the turn.
		if (this.gameData.context.turnState == 2) {
			super.handleTurn(type, x, y);
			this.gameData.context.turnState = 0;
			this.gameData.context.flagsB[0] = false;
		} else {
			if (super.entityId == ((Actor)this.gameData.currentUnit).entityId) {
				if (type == 2) {
					this.gameData.context.resetInput();
					this.gameData.context.turnState = 1;
				}
				if (type == 4) {
					this.gameData.context.turnState = 1;
				}	
				if (this.gameData.context.turnState != 1) {
					this.gameData.context.turnState = 2;
				}		
			}	
		}
	}

	/**
	 * Effects are drawn only when flagBits[6] is clear, the layerState is not 1, eventTimer is not
	 * running, and the part has an effect index.
	 */
	public final void drawSprite(Graphics graphics, SpriteSheet sheet, int part, int frame, int x, int y, int originX, int originY, byte transform) {
		super.drawSprite(graphics, sheet, part, frame, x, y, originX, originY, transform);
		
		if (flagBits[6])
			return;
		
		if (layerState == 1) {
			return;
		}
		
		if (Screen2.eventTimer > 0) {
			return;
		}

		int effectId;
		if ((effectId = ColorTable.effectIndex[part]) == -1) return;

		Vector queue;
		int count;
		if ((count = (queue = this.effectQueues[effectId]).size()) == 0) 
			return;
		
		// Bit 2 of the transform mirrors horizontally and bit 1 mirrors vertically.
		boolean flipHorizontal = (transform & 2) != 0;
		boolean flipVertical = (transform & 1) != 0;
		
		// Each frame uses 6 bytes in hitboxData. The bytes at +2 and +3 are its sizes, and those at
		// +4 and +5 are its offsets.
		int frameIdx = frame * 6;
		byte frameHeight = sheet.hitboxData[frameIdx + 3];
		byte frameWidth = sheet.hitboxData[frameIdx + 2];
		
		// A mirrored offset is measured from the far edge. For example, a +3 byte of 10 and a +4
		// byte of 3 give -(9) - 3 = -12.
		int offsetX = flipHorizontal ? (-(frameHeight - 1) - sheet.hitboxData[frameIdx + 4]) : sheet.hitboxData[frameIdx + 4];
		int offsetY = flipVertical ? (-(frameWidth - 1) - sheet.hitboxData[frameIdx + 5]) : sheet.hitboxData[frameIdx + 5];
		for (int i = 0; i < count; i++) {
			short[] item = (short[])queue.elementAt(i);
			// Each draw advances the counter. When it reaches item[2], an effect is spawned over
			// the frame box and the counter restarts, so item[2] = 3 spawns on every third draw.
			item[3]++;
			if (item[3] >= item[2]) {
				SkillEffect eff;
				if ((eff = this.addEffect(item[0], item[1], UiPainter.randomInt(10), 0, 0)) != null) {
					eff.phase = 1;
					eff.setRange(originX + offsetX + this.offsetDX, originY + offsetY + this.offsetDY, frameHeight, frameWidth);
				}

				item[3] = 0;
			}
		}
	}

	public final void paintLabel(Graphics graphics, int x, int y, int anchor) {
		if (this.caption == null || this.caption.equals(""))
			return;
	
		// Outside mode 2, the label is centred on x by moving left half the text width. An icon is
		// then centred at that x, and the text starts at its right edge.
		if (this.labelMode != 2) {
			int textLength = GameConfig.font.stringWidth(this.caption) >> 1;
			x -= textLength;
		}
		
		if (this.icon != null) {
			int iconX;
			x = (iconX = x - (this.icon.getWidth() >> 1)) + this.icon.getWidth();
			if (this.labelMode == 2) {
				// Mode 2 draws the icon one font height above y, and its text is drawn only when
				// useFastPath is set.
				graphics.drawImage(this.icon, iconX, y - GameConfig.font.getHeight(), 0);	
			} else {
				graphics.drawImage(this.icon, iconX, y, 0);
			}
		}

		byte iconIndex = 0;
		// An iconIndex outside the colour tables falls back to colour 0.
		if (this.iconIndex >= 0 && this.iconIndex < ColorTable.textColors.length) {
			iconIndex = this.iconIndex;
		}
		
		if (this.labelMode != 2 || GameConfig.useFastPath) {
			UiPainter.drawString(this.caption, x, y, 0, ColorTable.outlineColors[iconIndex], ColorTable.textColors[iconIndex], graphics);
		}
	}

	public final void setLabel(String caption, byte iconIndex, int index) {
		this.caption = caption;
		this.iconIndex = iconIndex;
		
		// A request is sent only when the index changes, grouped by index / 1000, so 2045 goes to
		// group 2. The icon is then looked up by the decimal string of the index and stays null if
		// the cache has no entry.
		if (this.lastValue != index) {
			this.lastValue = index;
			if (this.labelMode == 2) {
				// In mode 2 with the fast path, the label switches to mode 0 and no request is
				// sent.
				if (GameConfig.useFastPath) {
					this.labelMode = 0;
				} else {
					this.gameData.context.sendShortList((byte) (index / 1000), new short[] { (short) index }, true);				
				}
			} else {
				this.gameData.context.sendShortList((byte) (index / 1000), new short[] { (short) index }, true);
			}
			this.icon = (Image) this.gameData.context.imageCache.get(String.valueOf(index));
		}

	}

  	private long tickTimer() {
    	long newTime = UiPainter.currentTime();
    	// Elapsed milliseconds are divided by 1000 with truncation, so 2500 ms removes 2 from
    	// timeLeft.
    	this.timeLeft = (int) (this.timeLeft - (newTime - this.lastTime) / 1000L);
    	this.lastTime = newTime;
    	
    	return this.timeLeft;
  	}

	/**
	 * A point is in sight within the map's view distance of the unit.
	 */
	public final boolean isVisibleTo(int x, int y) {
		return UiPainter.isWithinRadius(this.tileX, this.tileY, x, y, TileMap2.viewDistance);
	}

  	public final boolean isTimeUp() {
    	// Each call advances the timer, and the result is true once timeLeft is at or below zero.
    	return ((this.tickTimer() > 0) ? false : true);
  	}
}
