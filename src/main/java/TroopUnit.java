import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A troop unit on the map that handles stepping, auto-movement toward a target, linking to a
 * partner unit, part and effect drawing, and a caption with an icon.
 */
public final class TroopUnit extends Actor {
	boolean moving = false;
	boolean active2 = false;

	long lastTime = 0;
	int timeLeft = 0;
	
	byte moveState = 0;
	
	byte state = 0;	//0: normal, 1: moving.
	/**
	 * The negative value -1 is also used, by updateLink and stopAndHandle, to mark a link as
	 * finished. It is distinct from 0, so linkTo will not start a new link until something resets
	 * the state to 0.
	 */
	public byte linkState = 0; //0: none, 1: requested, 2: following partner, 3: returning
	public TroopUnit partner;
	public short linkX = 0, linkY = 0;

	public byte formation = 0;
	
	public Actor pendingTarget = null;		//for troop unit
	public PathFinder pathFinder = null;
	public int stepSize = 20;
	public int cooldown = 100;
	/**
	 * Both arrays are indexed by the same 14 slots. The constructor fills every queue, so
	 * effectQueues[i] is never null.
	 */
	public SkillBuffState[] units = new SkillBuffState[14];
	public Vector[] effectQueues = new Vector[14];

	public byte subType;
	
	public byte kind3;

	public short range = 10;
	public long startTime;
	
	public int waitTicks;
	
	public int pathIndex;
	public int strength;
	public int maxStrength;
	public int viewRange;
	public int bonusX;
	public byte rank;

	public boolean isBusy = false;

	public String displayName = "Bi\u0300nh d\u00e2n";
	public String altName = "Kh\ufffd";
	public String secondName = "Kh\ufffd";
	public String extraTag = "";
	public String tag = "";
	public boolean hidden = false;
	
	public String caption;
	public byte iconIndex;
	private int lastValue = -1;
	private Image icon;

	public Hashtable imageCache = new Hashtable();

	public int cycleCount;
	public byte phase;
	
	/**
	 * These are diagonal step components. For example, with unitSize 10 they give 9 and 18.
	 * setScaled recomputes them whenever the scale changes.
	 */
	protected int moveStepX = unitSize * 9 / 10;
	protected int moveStepY = unitSize * 18 / 10;

	//Path
	public int[][] positions = new int[59][2];
	public ResourcePack route = null;

	public boolean autoMove = false;
	private byte lastDirection = -1;
	public short startX, startY;
	
	
	public TroopUnit() {
		this.kind = 3;
		((MapObject) this).sizeX = 1;
		((MapObject) this).sizeY = 1;
		((Renderable) this).layer = 3;
		for (int i = 0; i < this.units.length; i++) {
			this.units[i] = null;
			this.effectQueues[i] = new Vector();
		}
		this.action = 0;
		this.facing = 0;
		this.pathFinder = new PathFinder(this);
	}

	/**
	 * This only acts while moving (state 1) in auto mode under control mode 0 or 1. It returns
	 * false when the map reports no unit, and then pendingTarget is left unchanged.
	 */
	private boolean tryAcquireTarget() {
		if (this.state == 1 && autoMove) {
			if (controlMode == 1 || controlMode == 0) {
				Actor target;
				if ((target = this.map.getUnitAt()) == null) 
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

	/**
	 * The troop kinds 4 and 5 pick the sprite of kinds 0 and 2. The field keeps the given kind,
	 * which getDisplayName reads for its prefix.
	 */
	public final void setKind(byte troopKind) {
		byte kind3 =troopKind;
		if(troopKind == 4){
			kind3 = 0;
		}
		if(troopKind == 5){
			kind3 = 2;
		}
		this.kind3 = troopKind; 
		sprite = (SpriteSheet) ObjectCache.acquireObject(ObjectCache.sprites, ColorTable.spriteNames[kind3], true);
	}
	
	/**
	 * In auto mode the view follows the unit. The cursor uses the position shifted right by 2, so
	 * it works at a quarter of the pixel scale.
	 */
	protected final void onPositionChanged(int newTileX, int newTileY) {
		super.onPositionChanged(newTileX, newTileY);

		if (this.autoMove) {
			this.map.setOffset(this.posX - ((DrawableCanvas)this.map).offsetX, this.posY - ((DrawableCanvas)this.map).offsetY);	
			
			if (this.map.cursorMode != -1)
				this.map.cursor.setPosition((this.posX >> 2) - ((DrawableCanvas)this.map).offsetX, (this.posY >> 2) - ((DrawableCanvas)this.map).offsetY);
		} 
	}

	/**
	 * This tries up to five directions from dirTable and commits the first free one. Odd indexes
	 * are side steps that are tried only while pathBlocked is set.
	 */
	protected final void stepPath() {
		int virtTilePixelX = 0, virtTilePixelY = 0, i;
		int nextTilePixelX, nextTilePixelY;
		int ret;
		super.moved = false;
		
		byte[] dirs = Actor.dirTable[this.dirSet];
		for (i = 0; i < 5; i++) {
			// Without a blocked path, only the indexes 0, 2 and 4 are tried.
			if ((i & 1) > 0 && !super.pathBlocked) continue;
			byte d = dirs[i];
			
            if (d == UP) {
                this.moveY = -this.speed;
                this.moveX = 0;
            } else if(d == RIGHT) {
                this.moveX = this.speed;
                this.moveY = 0;
            } else if(d == DOWN) {
                this.moveX = 0;
                this.moveY = this.speed;
            } else if(d == LEFT) {
                this.moveX = -this.speed;
                this.moveY = 0;
            } else if(d == UP_RIGHT) {
                this.moveX = this.moveStepY;
                this.moveY = -this.moveStepX;
            } else if(d == DOWN_LEFT) {
                this.moveX = -this.moveStepY;
                this.moveY = this.moveStepX;
            } else if(d == UP_LEFT) {
                this.moveX = -this.moveStepY;
                this.moveY = -this.moveStepX;
            } else if(d == DOWN_RIGHT) {
                this.moveX = this.moveStepY;
                this.moveY = this.moveStepX;
      		}
            
            //fix precision
            this.moveX = (this.moveX * Screen2.frameMs + 50) / 100;
            this.moveY = (this.moveY * Screen2.frameMs + 50) / 100;
            
            // posX16 and posY16 hold positions in sixteenths of a pixel, and the shift by 4 turns
            // them into whole pixels.
            virtTilePixelX = this.moveX + this.posX16;
            virtTilePixelY = this.moveY + this.posY16;
            nextTilePixelX = virtTilePixelX >> 4;
            nextTilePixelY = virtTilePixelY >> 4;
			// One step never moves more than 15 pixels on an axis, however long the frame is. When
			// the step is clamped, the fractional part is dropped.
			if (GameUtil.abs(nextTilePixelX - this.posX) > 15) {
				nextTilePixelX = nextTilePixelX > this.posX ? (this.posX + 15) : (this.posX - 15);
                virtTilePixelX = (nextTilePixelX << 4);
            }
			if (GameUtil.abs(nextTilePixelY - super.posY) > 15) {
				nextTilePixelY = nextTilePixelY - super.posY > 0 ? (super.posY + 15) : (super.posY - 15);
                virtTilePixelY = (nextTilePixelY << 4);
            }
			
			// 0: free, 2: stop here, anything else: try the next direction
			if ((ret = this.checkTile(nextTilePixelX, nextTilePixelY)) != 0) {
				if (ret == 2) 
					return;
				continue;
			}
			
			// A success on the first direction sets pathBlocked. A later success on an even index
			// clears it again.
			if (i == 0) 
				super.pathBlocked = true;
			else if ((i & 1) == 0 && super.pathBlocked) 
				super.pathBlocked = false;
			
			super.moved = true;
			this.posX16 = virtTilePixelX;
			this.posY16 = virtTilePixelY;
			this.onPositionChanged(nextTilePixelX, nextTilePixelY);

			// The unit is queued only when its direction changes, which also resets the idle
			// timer.
			if (this.lastDirection != d) {
				this.map.game.queueUnit(this);
				this.idleTime = 0;
				this.lastDirection = d;
			}
			return;
		}
	}

	//Move phase 1
	public final void beginMove(boolean end) {
		Actor target = this.map.getTopUnit();
		if (this.pendingTarget == null) {
			this.pendingTarget = target;
		} else {
			// Only a group target overrides the map's top unit, and it also moves the map focus
			// onto that group.
			if (this.pendingTarget.isGroup) {
				target = this.pendingTarget;
				this.map.focusUnitId = target.ownerId;
				this.map.focusType = target.kind;
			} else {
				this.pendingTarget = target;
			}
		}
		if (target != null) {
			if (end) {
				this.stepTimer = 0;
				this.setMoveMode((byte) 0);
				this.setAnim((byte) 0, this.dirSet);
				
				this.state = 1;
				if (this.map.game != null) {
					this.map.game.setInUse(this.state);
				}
				this.startX = this.posX;
				this.startY = this.posY;
				this.map.game.refresh();
			}
			
			if (!GameUtil.isWithinRadius(this.startX, this.startY, this.posX, this.posY, 100)) {
				this.walkTo(this.startX, this.startY, (byte) 3);
				this.action = 5;
				return;
			}
			
			// targetSlot -1 means any free slot. A successful claim is released straight away and
			// marks the game busy. A failed claim walks the unit toward the target with action 3.
			if (this.targetSlot == -1) {
				if (this.map.game.claimSlot(true)) {
					this.setMoveMode((byte) 0);
					this.setAnim((byte) 0, this.dirSet);
					
					this.map.game.claimSlot(false);
					this.map.game.busy = true;
					this.action = 0;
					this.stepTimer = 0;
				} else {
					this.walkTo(target.posX, target.posY, (byte) 3);
					this.action = 3;
					this.targetSlot = -1;
				}	
			} else {
				if (this.map.game.claimSlotAt(this.targetSlot, true)) {
					this.setMoveMode((byte) 0);
					this.setAnim((byte) 0, this.dirSet);
					
					this.map.game.claimSlotAt(this.targetSlot, false);
					this.map.game.busy = true;
					this.action = 0;
					this.stepTimer = 0;
				} else {
					this.walkTo(target.posX, target.posY, (byte) 3);
					this.action = 3;
					this.targetSlot = -1;
				}
			}
			
			return;
		}
		this.stepTimer = 0;
		this.setMoveMode((byte) 0);
		this.setAnim((byte) 0, this.dirSet);
	}

	/**
	 * This has no effect unless the unit is moving (state 1).
	 */
	public final void cancelMove() {
		if (this.state == 1) {
			this.pendingTarget = null;
			this.state = 0;
			this.map.game.pendingFlag = false;
			if (this.map.game != null) {
				this.map.game.setInUse(this.state);
			}
			this.action = 0;
			this.stepTimer = 0;
			
			this.setMoveMode((byte) 0);
			this.setAnim((byte) 0, this.dirSet);
		}
	}
	
	public final void linkTo(TroopUnit other) {
		if (this.linkState == 0) {
			this.linkState = 1;
			this.partner = other;
			this.linkX = this.posX;
			this.linkY = this.posY;
		}
	}
	
	/**
	 * Link states: 1 waits for movement to end and then follows the partner, 2 follows while
	 * within 100 of the link point, and 3 walks back to the link point and restarts movement
	 * there. A unit with hpState 2 ends the link with -1.
	 */
	public final void updateLink() {
		if ((this.linkState > 0 && this.partner != null) || this.partner != null || this.linkState == 3) {
			if (this.hpState == 2) {
				this.linkState = -1;
				this.cancelMove();
				return;
			}
			
			if (this.linkState == 1) {
				if (this.state == 1) {
					this.cancelMove();
					this.map.game.busy = false;
					this.map.focusUnitId = this.partner.ownerId;
					this.map.focusUnit = this.partner;
					this.linkState = 2;
				}
			} else if (this.linkState == 2) {
				// The link breaks when the unit leaves the 100 radius around linkX and linkY, or
				// when the partner has hpState 2.
				if (!GameUtil.isWithinRadius(this.linkX, this.linkY, this.posX, super.posY, 100) || this.partner.hpState == 2) {
					this.linkState = 3;
					this.partner = null;
					this.map.focusUnitId = this.ownerId;
					this.map.focusType = this.kind;
					this.map.focusUnit = this;
					return;
				}
				if (GameUtil.isWithinRadius(this.partner.posX, this.partner.posY, this.posX, super.posY, this.map.game.viewRange)) {
					if (!lockFlags[2]) {
						this.map.focusUnitId = this.partner.ownerId;
						this.map.focusType = this.partner.kind;
						this.map.focusUnit = this.partner;
						this.map.game.busy = true;						
					}
				} else {
					if (this.partner.hpState != 2) {
						this.map.game.panel.walkTo(this.partner.posX, this.partner.posY, (byte) 3);
						this.map.game.panel.action = 3;
					}					
				}
			} else if (this.linkState == 3) {
				if (this.linkX == this.posX && this.linkY == super.posY) {
					this.linkState = -1;
					this.partner = null;
					this.map.game.busy = false;
					this.map.game.panel.action = 0;
					this.beginMove(true);
					this.state = 1;
				} else {
					this.map.game.panel.walkTo(this.linkX, this.linkY, (byte) 3);
					this.map.game.panel.action = 3;
				}
			}
		}
	}
	
	/**
	 * This returns 1 only when the base state is STATE_DONE and finished is set. Otherwise it
	 * returns 0.
	 */
	public final byte syncFromGameData() {
		this.updateLink();
		if (this.controlMode == 1) {
			if (this.autoMove && this.action == 0) {
				this.stepPath();
				this.idleTime += Screen2.frameMs;
				// While the unit idles in auto mode, it is queued again every 1000 ms or more.
				if (this.idleTime >= 1000) {
					this.map.game.queueUnit(this);
					this.idleTime = 0;
				}
				
			} else {
				this.followPath();

				if (!super.moved) {
					if (this.map.game.selectPending) {
						this.map.game.selectPending = false;
						if (this.map.game.focusIndex != -1) {
							Actor target;
							if ((target = this.map.getUnit(this.map.game.focusIndex, (byte) 2)).unitClass == 1 && target.buildingType == 11)
								this.beginMove(true);
							else if (target.health > 0) {
								this.map.focusUnitId = this.map.game.focusIndex;
								this.map.focusType = 2;
							}
						}
					}
					this.setMoveMode((byte) 0);
					this.setAnim((byte) 0, this.dirSet);
					if (this.action == 4) {
						this.setScaled(this.targetY, true);
						this.action = 0;
					} else if (this.action == 5) {
						this.action = 0;
						
					}
					
					// When the frame index is not a multiple of 20, a 50 reset timer and an idle
					// animation are started.
					if (this.action == 6) {
						this.action = 0;
						if (super.frameIdx % 20 > 0) {
							this.resetTimer = 50;
							this.startIdle();						
						}
					}
					
				}

				if (this.action != 1 && this.autoMove) {
					this.idleTime += Screen2.frameMs;
					if (this.idleTime >= 1000) {
						this.map.game.queueUnit(this);
						this.idleTime = 0;
					}
				}
				// Only units of the local player try to claim a slot on arrival (action 3).
				if (this.action == 3 && super.ownerId == ((Actor)this.map.player).ownerId) {
					if (this.targetSlot == -1) {
						if (this.map.game.claimSlot(true)) {
							this.setMoveMode((byte) 0);
							this.setAnim((byte) 0, this.dirSet);
							
							this.map.game.queueUnit(this);
							this.map.game.claimSlot(false);	
							this.map.game.busy = true;
							this.action = 0;
							this.stepTimer = 0;
						}	
					} else {
						if (this.map.game.claimSlotAt(this.targetSlot, true)) {
							this.setMoveMode((byte) 0);
							this.setAnim((byte) 0, this.dirSet);
							
							this.map.game.queueUnit(this);
							this.map.game.claimSlotAt(this.targetSlot, false);
							this.map.game.busy = true;
							this.action = 0;
							this.stepTimer = 0;
						}
					}			
				}
			}
		} else if (this.controlMode == 0) {
			if (this.state == 1 && this.autoMove) {
				if (this.map.focusUnitId == super.ownerId && this.map.focusType == 3) {
					if (!this.tryAcquireTarget()) {
						this.walkTo(this.startX, this.startY, (byte) 3);
						this.action = 5;
						this.pendingTarget = null;	
					} else {
						beginMove(false);
					}	
				} else {
					if (this.map.game.claimSlot(true)) {
						beginMove(false);
					} else {
						this.map.focusUnitId = super.ownerId;
						this.map.focusType = 3;
					}
				}
			}
		}
		super.syncFromGameData();
		
		if (super.doneState != MapObject.STATE_DONE) return 0;
		else if (!super.finished) return 0;
		
		return 1;
	}

	/**
	 * Only the direction codes -1 to -4 stop the unit, and only when pendingLock is clear and
	 * control mode is not 0.
	 */
	public final void handleCommand(int direction) {
		if ((direction == -1 || direction == -2 || direction == -3 || direction == -4) && !this.map.game.pendingLock) {
			if (this.controlMode != 0) {
				this.action = 0;
				this.setMoveMode((byte) 0);
				this.setAnim((byte) 0, this.dirSet);
				
				this.map.game.queueUnit(this);
			}
		}
	}

	/**
	 * The codes -1 to -4 map to UP, DOWN, LEFT and RIGHT, and -5 is ignored. With a pending lock,
	 * a unit already facing the mask of the direction stops, and one facing another direction
	 * turns and moves.
	 */
	public final void handleAction(int direction) {
		byte currDir = this.dirSet;
		byte targetDir = -1;
		if (direction == -1) {
			targetDir = UP;
	      	
		} else if (direction == -2) {
			targetDir = DOWN;
		} else if (direction == -3) {
			targetDir = LEFT;
		} else if (direction == -4) {
			targetDir = RIGHT;
		} else if (direction == -5) {
			return;
		}
		
		if (this.action == 1 && this.map.game.navigator.pendingOps == 0) {
			this.action = 0;
			this.stepTimer = 0;
			this.commands.removeAllElements();
			if (!this.map.game.pendingLock) {
				this.setMoveMode((byte) 1);
				this.setAnim((byte) 3, targetDir);
				this.idleTime = 0;
				this.map.game.queueUnit(this);
			} else if (currDir == Actor.dirMasks[targetDir]) {
				this.map.game.pendingLock = false;
				this.setMoveMode((byte) 0);
				this.setAnim((byte) 0, this.dirSet);
				
				this.map.game.queueUnit(this);
			} else if (currDir != targetDir) {
				this.setMoveMode((byte) 1);
				this.setAnim((byte) 3, targetDir);
				this.idleTime = 0;
				this.map.game.queueUnit(this);
			} else {
				this.map.game.pendingLock = false;
			}
			
			// When the step count is below Config.minCount, a -44 packet is sent and control mode
			// is set to 0. Otherwise message 10 is shown.
			if (stepCount < Config.minCount) {
				this.map.game.navigator.navState = 2;
				this.map.game.navigator.sendPacket((byte) -44, false);
				this.map.game.panel.controlMode = 0;
			} else {
				this.map.game.showMessage((byte) 10);
			}
			return;
		}
		
		this.action = 0;
		this.stepTimer = 0;
		this.commands.removeAllElements();
	
		if (!this.map.game.pendingLock) {
			this.setMoveMode((byte) 1);
			this.setAnim((byte) 3, targetDir);
			this.idleTime = 0;
			this.map.game.queueUnit(this);
		} else if (currDir == Actor.dirMasks[targetDir]) {
			this.map.game.pendingLock = false;
			this.setMoveMode((byte) 0);
			this.setAnim((byte) 0, this.dirSet);
			
			this.map.game.queueUnit(this);
		} else if (currDir != targetDir) {
			this.setMoveMode((byte) 1);
			this.setAnim((byte) 3, targetDir);
			this.idleTime = 0;
			this.map.game.queueUnit(this);
		} else {
			this.map.game.pendingLock = false;
		}
	}

	/**
	 * The link is ended and movement cancelled before the command is handled. lockFlags[0]
	 * suppresses the command but not the cancel.
	 */
	public final void stopAndHandle(int direction, boolean abort) {
		this.linkState = -1;
		this.cancelMove();
		if (lockFlags[0]) 
			return;
		
		if (abort) this.handleAction(direction);
		else this.handleCommand(direction);
	}
	
	/**
	 * This clears the per-slot buffs and effect queues but keeps the arrays, so the slot indexes
	 * stay valid.
	 */
	public final void update() {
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
		this.unload();
		this.pathList.removeAllElements();
		super.posY = 0; this.posX = 0; super.delay = 0;
		super.frame = 0;
		super.pathTarget = null;
		super.pathSteps = null;
		super.pathOpen = null;
		super.pathClosed = null;
		super.finished = false;
		super.moved = false;
	}

	/**
	 * This returns 2 when auto-moving into a map cell while idle and not in state 1. The 2 tells
	 * stepPath to stop without trying other directions. The cell is opened only when phase2 is not
	 * 40.
	 */
	protected final int checkTile(int nextPixelX, int nextPixelY) {
		int val;
		TileInfo cell;
		if ((val = super.checkTile(nextPixelX, nextPixelY)) == 0) {
			if (this.autoMove) {
				if (this.action == 0) {
					if ((cell = this.map.getCellAt(this.map.toCellX(nextPixelX), this.map.toCellY(nextPixelY))) != null) {
						if (this.state != 1) {
							this.map.game.pendingLock = false;
							if (this.map.game.phase2 != 40) {
								this.setMoveMode((byte) 0);
								this.setAnim((byte) 0, this.dirSet);
								this.idleTime = 0;
								this.map.game.queueUnit(this);
								this.map.game.openAt(cell.id);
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
	 * Slots 5 and 6 are never set. In zone 0, slots 0 to 2 fall back to the default part for the
	 * kind when the id is -1. In zone 1, only slot 4 is accepted. Slot 4 also shows or hides
	 * slots[0][5].
	 */
	public final void setPart(short itemId, int slotIndex) {
		if (this.slots == null) return;
		if (slotIndex >= this.slotNames.length || slotIndex < 0) return;
		
		if (!super.visible) return;
		
		if (slotIndex == 5 || slotIndex == 6) 
			return;
		
		TroopUnit self = this;
		if (zone == 0) {
			if (slotIndex == 0 || slotIndex == 1 || slotIndex == 2) {
				if (itemId == -1)
					itemId = ColorTable.defaultParts[self.kind3][self.subType][slotIndex];
			}
		} else if (zone == 1) {
			if (slotIndex != 4)
				return;
		}
		
		if (slotIndex == 4) {
			if (itemId == -1) {
				this.slots[0][5] = null;
			} else {
				this.slots[0][5] = sprite;
			}
		}
		setPartRaw(itemId, slotIndex);
	}

	/**
	 * Unlike setPart, this still applies the raw part when the unit is not visible. In zone 1,
	 * slot 4 takes its id from the buff cooldown, or -1 when the slot is empty.
	 */
	public final void applyPart(short itemId, int slotIndex) {
		if (this.slots == null) return;
		if (slotIndex >= this.slotNames.length) return;
		
		if (super.visible) {
			if (slotIndex == 5 || slotIndex == 6) 
				return;
			
			TroopUnit self = this;
			if (zone == 0) {
				if (slotIndex == 0 || slotIndex == 1 || slotIndex == 2) {
					if (itemId == -1)
						itemId = ColorTable.defaultParts[self.kind3][self.subType][slotIndex];
				}
			} else if (zone == 1) {
				if (slotIndex == 4) {
					SkillBuffState unit;
					if ((unit = this.units[slotIndex]) == null) {
						itemId = -1;
					} else {
						itemId = unit.cooldown;
					}
				}
			}
			
			if (slotIndex == 4) {
				if (itemId == -1) {
					this.slots[0][5] = null;
				} else {
					this.slots[0][5] = sprite;
				}
			}		
		}
		setPartRaw(itemId, slotIndex);
	}

	/**
	 * The order of the parts is: the kind prefix first, then the bracketed extraTag, then the unit
	 * name.
	 */
	public final String getDisplayName() {
		String name = this.unitName;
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
		super.setScale(delta, state, false);
		if (state) {
			this.moveStepX = DrawableCanvas.scaleX(unitSize * 9) / 10;
			this.moveStepY = DrawableCanvas.scaleY(unitSize * 18) / 10;
		} else {
			this.moveStepX = unitSize * 9 / 10;
			this.moveStepY = unitSize * 18 / 10;
		}		
	}

	public final void handleTurn(short type, short x, short y) {
		if (this.map.game.turnState == 2) {
			super.handleTurn(type, x, y);
			this.map.game.turnState = 0;
			this.map.game.flagsB[0] = false;
		} else {
			if (super.ownerId == ((Actor)this.map.player).ownerId) {
				if (type == 2) {
					this.map.game.resetInput();
					this.map.game.turnState = 1;
				}
				if (type == 4) {
					this.map.game.turnState = 1;
				}	
				if (this.map.game.turnState != 1) {
					this.map.game.turnState = 2;
				}		
			}	
		}
	}

	/**
	 * Effects are drawn only when lockFlags[6] is clear, the zone is not 1, eventTimer is not
	 * running, and the part has an effect index.
	 */
	public final void drawSprite(Graphics graphics, SpriteSheet sheet, int part, int frame, int x, int y, int originX, int originY, byte transform) {
		super.drawSprite(graphics, sheet, part, frame, x, y, originX, originY, transform);
		
		if (lockFlags[6])
			return;
		
		if (zone == 1) {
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
		
		// Transform bit 2 mirrors horizontally and bit 1 mirrors vertically. A mirrored offset is
		// taken from the far edge of the frame.
		boolean flipHorizontal = (transform & 2) != 0;
		boolean flipVertical = (transform & 1) != 0;
		
		// Each frame uses 6 bytes in tileWidth. The bytes at +2 and +3 are its sizes, and those at
		// +4 and +5 are its offsets.
		int frameIdx = frame * 6;
		byte frameHeight = sheet.tileWidth[frameIdx + 3];
		byte frameWidth = sheet.tileWidth[frameIdx + 2];
		
		int offsetX = flipHorizontal ? (-(frameHeight - 1) - sheet.tileWidth[frameIdx + 4]) : sheet.tileWidth[frameIdx + 4];
		int offsetY = flipVertical ? (-(frameWidth - 1) - sheet.tileWidth[frameIdx + 5]) : sheet.tileWidth[frameIdx + 5];
		for (int i = 0; i < count; i++) {
			// Each item is a short array: [0] and [1] are spawn arguments, [2] is the period in
			// draws, and [3] is the running counter. For example, a period of 3 spawns an effect
			// on every third draw.
			short[] item = (short[])queue.elementAt(i);
			item[3]++;
			if (item[3] >= item[2]) {
				SkillEffect eff;
				if ((eff = this.spawnEffect(item[0], item[1], DataReader.readAt(10), 0, 0)) != null) {
					eff.phase = 1;
					eff.setRange(originX + offsetX + this.moveOffsetX, originY + offsetY + this.moveOffsetY, frameHeight, frameWidth);
				}

				item[3] = 0;
			}
		}
	}

	/**
	 * The caption is centred on x unless labelMode is 2. An icon is drawn before it, and the text
	 * starts right after the icon.
	 */
	public final void paintLabel(Graphics graphics, int x, int y, int anchor) {
		if (this.caption == null || this.caption.equals(""))
			return;
	
		if (this.labelMode != 2) {
			int textLength = Config.font.stringWidth(this.caption) >> 1;
			x -= textLength;
		}
		
		if (this.icon != null) {
			int iconX;
			x = (iconX = x - (this.icon.getWidth() >> 1)) + this.icon.getWidth();
			if (this.labelMode == 2) {
				graphics.drawImage(this.icon, iconX, y - Config.font.getHeight(), 0);	
			} else {
				graphics.drawImage(this.icon, iconX, y, 0);
			}
		}

		byte iconIndex = 0;
		// An out-of-range iconIndex falls back to color 0.
		if (this.iconIndex >= 0 && this.iconIndex < ColorTable.textColors.length) {
			iconIndex = this.iconIndex;
		}
		
		if (this.labelMode != 2 || Config.useFastPath) {
			GameUtil.drawString(this.caption, x, y, 0, ColorTable.outlineColors[iconIndex], ColorTable.textColors[iconIndex], graphics);
		}
	}

	public final void setLabel(String caption, byte iconIndex, int index) {
		this.caption = caption;
		this.iconIndex = iconIndex;
		
		// The icon is loaded only when index changes, so repeated calls with the same index keep
		// the cached image.
		if (this.lastValue != index) {
			this.lastValue = index;
			if (this.labelMode == 2) {
				if (Config.useFastPath) {
					this.labelMode = 0;
				} else {
					this.map.game.loadItem(index);				
				}
			} else {
				this.map.game.loadIcon(index);
			}
			this.icon = (Image) this.map.game.imageMap.get(String.valueOf(index));
		}

	}

  	/**
  	 * This counts down timeLeft in whole seconds of elapsed time, using integer division of the
  	 * milliseconds.
  	 */
  	private long tickTimer() {
    	long newTime = GameUtil.currentTime();
    	this.timeLeft = (int) (this.timeLeft - (newTime - this.lastTime) / 1000L);
    	this.lastTime = newTime;
    	
    	return this.timeLeft;
  	}

  	public final boolean isTimeUp() {
    	return ((this.tickTimer() > 0) ? true : false);
  	}
}
