/*
 * A non-player actor that wanders near its post, reacts when the current unit comes close and
 * draws an icon above itself. syncFromGameData runs each tick: it finishes scripted moves and
 * defers to Actor. Once lifeState is STATE_DONE and the actor is in its layer, it drives the
 * wander cycle held in aniFrame, idleTicks and timer, and the enter and leave checks kept in
 * inRange. renderFront refreshes focused, which renderBack and getDisplayName read; setTags fills
 * poses, which picks the icon cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// NPC character behavior built on top of Actor.
public final class NpcCharacter extends Actor
{
	/**
	 * A strip of 12x13-pixel icon cells; pose n is read from x = 12n.
	 */
	public static Image npcIcon = null;
	public byte tags[] = null;
	/**
	 * Wander phase: 1 means wandering or counting idle ticks, 2 means paused until timer reaches
	 * 100.
	 */
	public byte aniFrame = 0;
	private boolean isActive;
	public boolean inRange;
	public byte idleTicks = 0;
	public byte poses[] = null;
	public int timer = 0;
	public short waypoints[] = null;
	/**
	 * Only value 1 enables the approach reaction: the targetIndex action and the pendingText
	 * message.
	 */
	public byte interactMode = 0;
	public byte targetIndex = -1;
	public short targetId = -1;
	public short questId = -1;
	public String pendingText = "";
	public boolean hasQuestIcon;
	private boolean focused;
	// ratio the focused NPC's icon is enlarged by
	private static final int scaleX = 3;
	private static final int scaleY = 2;

	/**
	 * Builds five waypoints only once: the starting tile and points 10 tiles away either way on
	 * each axis. Repeated wanders stay around that first centre. The absolute value of
	 * UiPainter.randomInt(5) picks a pair and must fall in 0 to 4.
	 */
	public final void startWander()
	{
		if (waypoints == null)
		{
			waypoints = new short[10];
			waypoints[0] = tileX;
			waypoints[1] = tileY;
			waypoints[2] = (short)(tileX - 10);
			waypoints[3] = tileY;
			waypoints[4] = (short)(tileX + 10);
			waypoints[5] = tileY;
			waypoints[6] = tileX;
			waypoints[7] = (short)(tileY + 10);
			waypoints[8] = tileX;
			waypoints[9] = (short)(tileY - 10);
		}
		idleTicks = 0;
		aniFrame = 1;
		int i = UiPainter.absValue(UiPainter.randomInt(5));
		startMoveTo((int)waypoints[i * 2], (int)waypoints[i * 2 + 1], (byte)3);
	}

	public final void cancelWander()
	{
		// Only a wandering NPC is paused; timer restarts so the pause lasts 100 sync ticks.
		if (aniFrame > 0)
		{
			aniFrame = 2;
			timer = 0;
		}
	}

	public final void setTags(byte iPoses[])
	{
		tags = iPoses;
		poses = null;
		// A first tag of 4 or less means a single icon pose, e.g. {2} gives poses {2}; otherwise
		// the same tags array serves as poses, so hasQuestIcon is true whenever tags is non-null.
		if (tags != null)
		{
			if (tags[0] <= 4)
			{
				poses = new byte[1];
				poses[0] = tags[0];
			}
			else
			{
				poses = tags;
			}
		}
		if (poses != null)
		{
			hasQuestIcon = true;
		}
		else
		{
			hasQuestIcon = false;
		}
	}

	public NpcCharacter()
	{
		isActive = true;
		kind = 2;
		flags = 2;
		tags = null;
	}

	public final byte syncFromGameData()
	{
		if (actionState == 1)
		{
			moveStep();
			if (!moving)
			{
				setActionState((byte)0);
				setAction((byte)0, facing);
			}
			if (moveMode == 6)
			{
				moveMode = 0;
				// The effect starts only when the frame of the last tick is not a multiple of 20.
				if (lastSyncFrame % 20 > 0)
				{
					countdown = 50;
					startIdle();
				}
			}
			if (moveMode == 4)
			{
				setRange(rangeDefault, true, false);
				moveMode = 0;
			}
			else if (moveMode == 5)
			{
				moveMode = 0;
			}
		}
		super.syncFromGameData();
		// Returns 0 until the base class reports STATE_DONE, and again when the NPC is outside its
		// layer.
		if (lifeState != GameObject2.STATE_DONE)
		{
			return 0;
		}
		if (inLayer)
		{
			if (!isActive)
			{
				isActive = true;
			}
		}
		else if (isActive)
		{
			isActive = false;
		}
		if (!inLayer)
		{
			return 0;
		}
		if (aniFrame == 1)
		{
			if (actionState == 0)
			{
				idleTicks++;
				// After 30 idle ticks wandering starts again unless flagBits[0] is set.
				if (idleTicks >= 30 && !flagBits[0])
				{
					startWander();
				}
			}
		}
		else if (aniFrame == 2)
		{
			if (timer < 100)
			{
				timer++;
			}
			else if (!flagBits[0])
			{
				// After the 100-tick pause the waypoints are rebuilt around the NPC's current
				// tile.
				waypoints = null;
				startWander();
			}
		}
		Actor player = gameData.currentUnit;
		// Inclusive square of 60 tiles each way around the NPC; the reactions run only on the tick
		// the unit enters or leaves it.
		if (player.tileX >= tileX - 60 && player.tileY >= tileY - 60 && player.tileX <= tileX + 60 && player.tileY <= tileY + 60)
		{
			if (!inRange)
			{
				if (interactMode == 1)
				{
					if (targetIndex != -1 && actionState == 0)
					{
						setAction(targetIndex, facing);
					}
					if (!pendingText.equals("") && hasQuestIcon)
					{
						String colorMarker = pendingText;
						// A "<pp/>" prefix sends the rest of the text to the entity's own chat
						// bubble instead of the chat log; the key string must parse as an
						// integer.
						if (pendingText.length() > 5 && pendingText.substring(0, 5).equals("<pp/>"))
						{
							Actor actor = gameData.getEntity(Integer.parseInt(key), (byte)2);
							colorMarker = pendingText.substring(5);
							if (actor != null)
							{
								actor.bubbleState = 1;
								actor.bubbleStart = UiPainter.currentTime();
								actor.bubbleText = colorMarker;
							}
						}
						// The strings match only when no <pp/> prefix was stripped, so a message
						// goes either to the bubble or to the chat log, never both.
						if (colorMarker.equals(pendingText))
						{
							TextBlock clanMessage = new TextBlock();
							clanMessage.colorIndex = 7;
							clanMessage.prefix = displayName;
							clanMessage.allocate(0, 0);
							clanMessage.layoutText(colorMarker);
							gameData.context.addTextBlock(clanMessage);
						}
					}
				}
				inRange = true;
			}
		}
		else if (inRange)
		{
			// Only an action this NPC set on approach is reset when the unit leaves.
			if (interactMode == 1 && targetIndex != -1 && actionType == targetIndex)
			{
				setAction((byte)0, facing);
			}
			inRange = false;
		}
		if (moving)
		{
			moving = false;
		}
		return 1;
	}

	private boolean isLowDetail()
	{
		boolean bVal = false;
		if (GameConfig.detailLevel < 2)
		{
			bVal = true;
		}
		return bVal;
	}

	public final void renderFront(Graphics g)
	{
		if (key.equals(String.valueOf(GameContext.focusedId)))
		{
			focused = true;
		}
		else
		{
			focused = false;
		}
		super.renderFront(g);
		if (lifeState != GameObject2.STATE_DONE)
		{
			return;
		}
	}

	public final String getDisplayName()
	{
		String nameText = displayName;
		if (tags != null)
		{
			for (byte i = 0; i < tags.length; i++)
			{
				// Tags above 5 become bracketed labels from MenuLabels.menuNames, placed before
				// the name while focused and after it otherwise; e.g. tag 7 on an unfocused NPC
				// gives the name followed by [label 7].
				if (tags[i] > 5)
				{
					if (focused)
					{
						nameText = "[" + MenuLabels.menuNames[tags[i]] + "]" + nameText;
					}
					else
					{
						nameText = nameText + "[" + MenuLabels.menuNames[tags[i]] + "]";
					}
				}
			}
		}
		return nameText;
	}

	// Draws the icon through an off-screen buffer scaled by scaleX/scaleY.
	private void drawScaledIcon(Graphics g, int x, int y)
	{
		// Builds a 30x20 buffer filled with white and draws the icon at x 15; scaling removes the
		// white, and the result is drawn anchored at bottom centre.
		Image frameBuffer = Image.createImage(30, 20);
		Graphics bufferG = frameBuffer.getGraphics();
		bufferG.setColor(16777215);
		bufferG.fillRect(0, 0, 30, 20);
		Graphics finalG = frameBuffer.getGraphics();
		finalG.setColor(0);
		UiPainter.drawImageClipped(npcIcon, 15, 0, poses[0] * 12, 0, 12, 13, finalG);
		frameBuffer = UiPainter.scaleImage(frameBuffer, scaleX, scaleY);
		g.drawImage(frameBuffer, x, y - 10, 33);
	}

	public final void renderBack(Graphics g)
	{
		super.renderBack(g);
		int renderX = tileX - gameData.viewX;
		int renderY = tileY - gameData.viewY;
		if (isActive)
		{
			if (poses != null)
			{
				if (poses.length == 1)
				{
					if (poses[0] <= 4)
					{
						int x2 = renderX - 6;
						// The icon sits 13 pixels above boxTop, lifted one more text line when
						// detailLevel is below 2.
						int y2 = renderY + boxTop - 13 - (isLowDetail() ? GameConfig.lineHeight : 0);
						int iconW = 0;

						// Below mode 5, poses 0 and 2 also draw a boxed mission icon on frames 5
						// to 7 of every 8. The NPC icon moves left by iconW plus 6, where iconW is
						// a quarter of the quest image width for those poses and 0 otherwise.
						if (gameData.mode < 5)
						{
							if (poses[0] == 2)
							{
								iconW = GameConfig.questIconImage.getWidth() >> 2;
								if (GameContext.frameCount % 8 > 4)
								{
									UiPainter.drawBoxTiled(x2, y2, iconW * 3 + 10, GameConfig.questIconImage.getHeight() + 4, g);
									UiPainter.drawMissionIcon(x2 + 5, y2 + 2, poses[0], g);
								}
							}
							else if (poses[0] == 0)
							{
								iconW = GameConfig.questIconImage.getWidth() >> 2;
								if (GameContext.frameCount % 8 > 4)
								{
									UiPainter.drawBoxTiled(x2, y2, iconW * 3 + 10, GameConfig.questIconImage.getHeight() + 4, g);
									UiPainter.drawMissionIcon(x2 + 5, y2 + 2, poses[0], g);
								}
							}

							if (focused)
							{
								drawScaledIcon(g, x2 - iconW - 6, y2);
							}
							else
							{
								UiPainter.drawImageClipped(npcIcon, x2 - iconW - 6, y2, poses[0] * 12, 0, 12, 13, g);
							}
						}
						else
						{
							if (focused)
							{
								drawScaledIcon(g, x2 - 0, y2);
							}
							else
							{
								UiPainter.drawImageClipped(npcIcon, x2 - 0, y2, poses[0] * 12, 0, 12, 13, g);
							}
						}
					}
				}
			}
			drawBubble(g, bubbleText);
		}
	}

	/**
	 * Resets the NPC to its default state.
	 */
	public final void update()
	{
		super.update();
		waypoints = null;
		poses = null;
		tags = null;
		aniFrame = 0;
		interactMode = 0;
		targetIndex = -1;
		targetId = -1;
		questId = -1;
		pendingText = "";
		inRange = false;
	}
}
