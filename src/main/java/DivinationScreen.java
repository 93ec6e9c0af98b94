/*
 * Drives a fortune-guessing screen. Key presses and menu choices build small request packets sent
 * under commands 566, 568 and 569. The matching replies arrive through dispatchResponse, which
 * fills counters, result arrays and name lists, and handleCommit then acts on them. Painting is
 * tick-driven: drawCurrentScreen picks the header, a menu or the history text by screenMode, and
 * drawCards plays a card shuffle before it reveals the server's frames and result icon. resultMode
 * must be set before a 566 reply arrives, because it decides which fields that reply carries.
 * loadImages must run before the header is drawn, since drawHeader reads frames, resultImages and
 * images directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DivinationScreen {
      /**
       * Number of names in the last 566 title list; it is only read when resultMode is 0.
       */
      private byte titleCount;
    /**
     * Maps each of the five drawn slots to an entry of historyNames; as an identity table, slot i
     * shows name i.
     */
    final byte[] slotIndex = new byte[] { 0, 1, 2, 3, 4 };
      /**
       * Result icon indices from the last 566 reply: three for resultMode 3, one for modes 1 and
       * 2. Each new request nulls it, so drawCards falls back to the overlay until the reply
       * arrives.
       */
      private byte[] sequenceBytes;
      /**
       * Left and right frame indices of the single pair shown in modes 1 and 2.
       */
      private byte[] pairBytes;
      private short freeRemaining;
      private short winsToday;
      private short fortuneCount;
      private short historyWins;
      private short imageId;
      /**
       * Set when a parsed reply is ready to animate; the draw code clears it once the shuffle
       * ends.
       */
      private boolean sequenceReady = false;
      /**
       * True while the cursor spin in updateHistoryText is running.
       */
      private boolean animating = false;
      /**
       * Kind of divination in progress: -1 none, 0 the title list, 1 after the sub menu with a
       * bet, 2 and 3 from main menu choices 1 and 2. It must be set before each request, because
       * onDivineResponse parses by it.
       */
      private byte resultMode = -1;
      private byte pendingBet;
      /**
       * Six frame indices, read as three left/right pairs in resultMode 3.
       */
      private byte[] sequence = new byte[6];
      /**
       * Slot index sent by the server in a 569 reply; the cursor settles there after the spin.
       */
      private byte selectedIndex = -1;
      private Screen2 gameView;
      private PacketBuffer outPacket;
      private GameContext context;
      private NetworkConnection sender;
      private OptionMenu2 menu;
      private Screen screen;
      private static String[] historyNames;
      public Image[] images;
      private Image[] frames;
      private Image[] resultImages;
      private byte resultType;
      private String pendingMessage;
      private byte lastType;
      /**
       * Status bytes shared by the 566 and 569 replies; status 2 carries a plain message.
       */
      private byte typeSuccess = 0;
      private byte typeError = 1;
      /**
       * Highlighted slot, 0 to 4, wrapping in moveSelection.
       */
      private byte cursorIndex = 0;
      /**
       * 0 is the main view, 1 the main menu, 2 the sub menu and 3 the history text; the starting
       * value is taken from the view at construction.
       */
      private int screenMode;
      private boolean cursorBlinking;
      /**
       * Ticks per animation phase; the shuffle cycle lasts twice this and the cursor spin four
       * times this.
       */
      private int blinkPeriod = 5;
      private int lineHeight = GameConfig.lineHeight;
      /**
       * Frames shown on the idle cards. The last revealed pair is copied here, so it stays on
       * screen after the result is cleared.
       */
      private Image[] overlayImages = new Image[2];
      /**
       * Which of the three pairs the three-round animation is showing; it is left at 2 when the
       * animation ends.
       */
      private int currentIndex = -1;
      private boolean flashing = false;
      private String pairText;
      private String[] historyTexts;
      private boolean timerStarted = false;
      /**
       * Tick at which the current animation began; the card shuffle and the cursor spin both use
       * it.
       */
      private int animStartTick;
      /**
       * Maps a result byte 0..2 to an entry of resultImages; other values are not drawn.
       */
      private final byte[] frameMap = new byte[] { 0, 1, 2 };

   /**
    * Shares the view's context, packet buffer, connection and menu, so packets written here reuse
    * the context's single outgoing buffer.
    */
   public DivinationScreen(Screen2 view) {
      this.context = view.context;
      this.outPacket = this.context.packet;
      this.gameView = view;
      this.sender = this.context.connection;
      this.menu = view.menu;
      this.screenMode = view.screenMode;
      this.screen = new Screen();
   }

   /**
    * The 566 body is mode and flag, plus the pending bet when mode is 1; for example mode 1, flag
    * 0, bet 2 gives the three bytes 1, 0, 2. Menus pass flag 0 and the soft key passes flag 1.
    * With mode -1 the buffer is neither rewound nor written, and the net state is not changed
    * before the send.
    */
   public final boolean requestDivine(byte mode, byte flag) {
      // Dropping the old result makes drawCards show the overlay frames until the reply arrives.
      if(this.sequenceBytes != null) {
         this.sequenceBytes = null;
      }

      if(mode != -1) {
         this.context.setNetState(GameContext.STATE_WAITING);
         this.outPacket.rewind();
         this.outPacket.writeByte(mode);
         this.outPacket.writeByte(flag);
         if(mode == 1) {
            this.outPacket.writeByte(this.pendingBet);
         }
      }

      return this.sender.sendPacket(566, this.outPacket.toByteArray());
   }

   public final void onDivineResponse(PacketBuffer packet) {
      this.context.setNetState(GameContext.STATE_IDLE);
      this.lastType = packet.readByte();
      if(this.lastType == this.typeSuccess) {
         this.freeRemaining = packet.readShort();
         this.winsToday = packet.readShort();
         this.fortuneCount = packet.readShort();
         // Three ints are read and discarded so that the fields after them stay aligned.
         packet.readInt();
         packet.readInt();
         packet.readInt();
         this.historyWins = packet.readShort();
         // The rest of the reply depends on the resultMode set before the request. Mode 3 carries
         // three results and six frames; modes 1 and 2 carry one result and a two-frame pair, so
         // "1|2" parsed at size 2 gives {1, 2}.
         if(this.resultMode == 3) {
            this.sequenceBytes = this.parseBytes(packet.readString(), (byte)3);
            this.sequence = this.parseBytes(packet.readString(), (byte)6);
            if(this.sequence != null) {
               this.sequenceReady = true;
            }
         } else if(this.resultMode == 2 || this.resultMode == 1) {
            this.sequenceBytes = this.parseBytes(packet.readString(), (byte)1);
            this.pairText = packet.readString();
            this.pairBytes = this.parseBytes(this.pairText, (byte)2);
            if(this.pairBytes != null) {
               this.sequenceReady = true;
            }
         }
      } else if(this.lastType == this.typeError) {
         this.context.showErrorDialog(packet.readString(), 566);
      } else if(this.lastType == 2) {
         this.context.showMessage(packet.readString());
      }

      // For the title list, the count and names follow whatever the status branch read. Every name
      // is read to keep the stream in step, but only the first five are kept, and the icon id
      // follows only when the count is positive.
      if(this.resultMode == 0) {
         this.titleCount = packet.readByte();
         historyNames = new String[5];
         if(this.titleCount > 0) {
            for(int i = 0; i < this.titleCount; ++i) {
               String name = packet.readString();
               if(i < historyNames.length) {
                  historyNames[i] = name;
               }
            }

            this.imageId = packet.readShort();
         }
      }

      // Other code reads this as the last handled command.
      this.context.lastCommand = 566;
   }

   /**
    * Sends a one-byte 569 request; the menu passes 0 and the soft key passes 1.
    */
   public final boolean requestAction(byte action) {
      if(this.sequenceBytes != null) {
         this.sequenceBytes = null;
      }

      this.context.setNetState(GameContext.STATE_WAITING);
      this.outPacket.rewind();
      this.outPacket.writeByte(action);
      return this.sender.sendPacket(569, this.outPacket.toByteArray());
   }

   /**
    * On success the reply gives the target slot, the history count and a message. A non-null
    * message starts the cursor spin in updateHistoryText, which shows the message only after the
    * spin ends. Status 2 shows its text and puts the cursor back on slot 0.
    */
   public final void onHistoryResponse(PacketBuffer packet) {
      this.context.lastCommand = 569;
      this.context.setNetState(GameContext.STATE_IDLE);
      this.resultType = packet.readByte();
      if(this.resultType == this.typeSuccess) {
         this.selectedIndex = packet.readByte();
         this.historyWins = packet.readShort();
         this.pendingMessage = packet.readString();
         if(this.pendingMessage != null) {
            this.animating = true;
            return;
         }
      } else {
         if(this.resultType == this.typeError) {
            this.context.showErrorDialog(packet.readString(), 569);
            return;
         }

         if(this.resultType == 2) {
            this.context.showMessage(packet.readString());
            if(this.cursorIndex != 0) {
               this.setSelectedIndex((byte)0);
            }
         }
      }

   }

   /**
    * Asks for the history text of the highlighted slot; handleCommit then switches to screenMode 3
    * to show it.
    */
   public final boolean requestSelect() {
      this.context.setNetState(GameContext.STATE_WAITING);
      this.outPacket.rewind();
      this.outPacket.writeByte(this.cursorIndex);
      return this.sender.sendPacket(568, this.outPacket.toByteArray());
   }

   /**
    * A negative count is treated as zero, so the array is never built with a negative size.
    */
   public final void readHistoryTexts(PacketBuffer packet) {
      this.context.setNetState(GameContext.STATE_IDLE);
      int count = packet.readInt();
      if(count < 0) {
         count = 0;
      }

      this.historyTexts = new String[count];

      for(int i = 0; i < count; ++i) {
         this.historyTexts[i] = packet.readString();
      }

      this.context.lastCommand = 568;
   }

   public final void setPendingBet(byte bet) {
      this.pendingBet = bet;
   }

   public final void setResultMode(byte mode) {
      this.resultMode = mode;
   }

   public final void setSelectedIndex(byte index) {
      this.cursorIndex = index;
   }

   public final byte getResultMode() {
      return this.resultMode;
   }

   /**
    * Routes a reply by command id; 567 and unknown ids are ignored.
    */
   public final void dispatchResponse(int command, PacketBuffer packet) {
      switch(command) {
      case 566:
         this.onDivineResponse(packet);
         return;
      case 567:
      default:
         break;
      case 568:
         this.readHistoryTexts(packet);
         break;
      case 569:
         this.onHistoryResponse(packet);
         return;
      }

   }

   /**
    * Runs after a reply has been processed. For 566 in title-list mode it loads the images and
    * moves the view to state -21; a status 2 reply resets resultMode to 0.
    */
   public final void handleCommit(int command) {
      switch(command) {
      case 566:
         if(this.getResultMode() == 0) {
            this.loadImages();
            this.gameView.changeState((byte)-21, true);
         }

         if(this.lastType == 2) {
            this.setResultMode((byte)0);
            return;
         }
      case 567:
      default:
         break;
      case 568:
         this.screenMode = 3;
         break;
      }

   }

   /**
    * Repeats the current request: 566 resends the current resultMode with flag 1, and 569 resends
    * action 1.
    */
   public final void handleSoftKey(int command) {
      switch(command) {
      case 566:
         this.requestDivine(this.resultMode, (byte)1);
         return;
      case 567:
      default:
         break;
      case 568:
         break;
      case 569:
         this.requestAction((byte)1);
         return;
      }

   }

   /**
    * Cancel on 566 returns to title-list mode; cancel on 569 puts the cursor back on slot 0.
    */
   public final void handleCancel(int command) {
      switch(command) {
      case 566:
         this.setResultMode((byte)0);
         return;
      case 567:
      default:
         break;
      case 569:
         this.setSelectedIndex((byte)0);
      }

   }

   /** Every slot shows the same icon, read from the cache; null while it is still absent. */
   private void readImages() {
      for(int index = 0; index < this.images.length; ++index) {
         this.images[index] = (Image)this.context.imageCache.get(String.valueOf(this.imageId));
      }
   }

   /**
    * Loads three card frames, five slot icons and three result images. If the slot icon is not
    * cached yet, it is requested with imageId / 1000 as the first argument, so id 2345 passes 2.
    * readImages then leaves nulls, and drawHistoryWins retries them on every paint.
    */
   public final void loadImages() {
      this.frames = new Image[3];
      this.images = new Image[5];
      this.resultImages = new Image[3];

      int index;
      for(int i = 0; i < this.frames.length; ++i) {
         this.frames[i] = UiPainter.loadImage("/shenquandao/" + i + ".png");
      }

      Image cached = (Image)this.context.imageCache.get(String.valueOf(this.imageId));
      if(cached == null) {
         this.context.sendShortList((byte)(this.imageId / 1000), new short[] {this.imageId}, true);
      }

      this.readImages();

      for(index = 0; index < this.resultImages.length; ++index) {
         this.resultImages[index] = UiPainter.loadImage("/shenquandao/result" + index + ".png");
      }

      // The idle cards start as frame 0 on both sides.
      if(this.frames != null) {
         this.setOverlayImages(this.frames[0], this.frames[0]);
      }

   }

   /**
    * Lays out a 320-pixel width. Three counter lines start at y 25, then a frame-sized box sits at
    * each edge, with rightX = 320 - width, so a width of 60 puts the right box at 260. The result
    * image is centred horizontally and within the box height, then the divider and the slot row
    * follow.
    */
   public final void drawHeader(Graphics graphics) {
      this.gameView.drawTitle("Th\u1ea7n quy\u1ec3n \u0111\u1ea1o", graphics);
      UiPainter.drawFooter("Thao ta\u0301c", "Tr\u1edf l\u1ea1i", graphics);
      Screen2 view = this.gameView;
      view.drawHint("Ph\u00edm t\u1eaft 0 \u0111\u1ec3 xem", graphics);

      int y = 25;
      graphics.setColor(16777215);
      graphics.drawString("S\u1ed1 l\u1ea7n mi\u1ec5n ph\u00ed \u0111o\u00e1n quy\u1ec1n c\u00f2n l\u1ea1i:" + this.freeRemaining, 6, y, GameConfig.anchorLeft);
      y += this.lineHeight;
      UiPainter.drawString("S\u1ed1 l\u1ea7n th\u1eafng tr\u01b0\u1eddng c\u00f2n l\u1ea1i h\u00f4m nay:" + this.winsToday, 6, y, GameConfig.anchorLeft, -1, 16777215, graphics);
      y += this.lineHeight;
      UiPainter.drawString("Th\u1ea7n quy\u1ec3n:" + this.fortuneCount, 6, y, GameConfig.anchorLeft, -1, 16777215, graphics);
      y += this.lineHeight;

      int width = this.frames[0].getWidth();
      int height = this.frames[0].getHeight();
      graphics.setColor(8021322);
      graphics.drawRect(0, y, width, height);
      int rightX = 320 - width;
      graphics.drawRect(rightX, y, width, height);
      int resultHeight = this.resultImages[0].getHeight();
      this.drawCards(graphics, 0, y, rightX, y, (320 - this.resultImages[1].getWidth()) / 2, y + (height - resultHeight) / 2, GameConfig.anchorLeft);
      y += height;
      y += this.lineHeight / 2;
      graphics.setColor(8021322);
      graphics.drawLine(0, y, 320, y);
      this.drawHistoryWins(graphics, 160, y);
   }

   public final void setOverlayImages(Image left, Image right) {
      this.overlayImages[0] = left;
      this.overlayImages[1] = right;
   }

   // Alternates shuffle frames with the revealed pairs, stepping through the received sequence
   private void drawTransition(Graphics graphics, int leftX, int leftY, int rightX, int rightY, int resultX, int resultY, int anchor) {
      if(this.sequenceReady) {
         // One cycle lasts 2 * blinkPeriod ticks. Phases 0..blinkPeriod show frames tick % 3 and 2
         // - tick % 3, and phases above that up to 9 reveal pair elapsed / period. With
         // blinkPeriod 5, elapsed 7 shows sequence[0..1] with result 0, elapsed 17 shows
         // sequence[2..3] with result 1, and elapsed 26 gives index 2 and ends the run.
         int period = 2 * this.blinkPeriod;
         if(!this.timerStarted) {
            this.animStartTick = GameContext.tick;
            this.timerStarted = true;
         }

         if(0 <= (GameContext.tick - this.animStartTick) % period && (GameContext.tick - this.animStartTick) % period <= this.blinkPeriod) {
            if(GameContext.tick % 3 < 3) {
               int frame = GameContext.tick % 3;
               this.drawPair(graphics, leftX, leftY, rightX, rightY, frame, 2 - frame, anchor);
            }

            this.flashing = false;
         } else if(this.blinkPeriod < (GameContext.tick - this.animStartTick) % period && (GameContext.tick - this.animStartTick) % period <= 9) {
            this.flashing = true;
            this.currentIndex = (GameContext.tick - this.animStartTick) / period;
            // Ending clears the flags and pins currentIndex at 2, which the else branch below
            // reads.
            if(this.currentIndex >= 2) {
               this.sequenceReady = false;
               this.flashing = false;
               this.timerStarted = false;
               this.currentIndex = 2;
            }
         }

         if(this.flashing && this.currentIndex < 2) {
            this.drawPair(graphics, leftX, leftY, rightX, rightY, this.sequence[this.currentIndex * 2], this.sequence[this.currentIndex * 2 + 1], anchor);
            this.drawResultImage(graphics, this.sequenceBytes[this.currentIndex], resultX, resultY, anchor);
            return;
         }
      } else {
         // After the run, the third pair sequence[4], sequence[5] and result sequenceBytes[2] stay
         // on screen. They are also copied to the overlay so they survive clearSequence.
         this.drawPair(graphics, leftX, leftY, rightX, rightY, this.sequence[this.currentIndex * 2], this.sequence[this.currentIndex * 2 + 1], anchor);
         this.drawResultImage(graphics, this.sequenceBytes[this.currentIndex], resultX, resultY, anchor);
         this.setOverlayFrames(this.sequence[this.currentIndex * 2], this.sequence[this.currentIndex * 2 + 1]);
      }

   }

   /**
    * Results outside 0..2 draw nothing.
    */
   private void drawResultImage(Graphics graphics, byte result, int x, int y, int anchor) {
      if(result >= 0 && result < this.frameMap.length) {
         graphics.drawImage(this.resultImages[this.frameMap[result]], x, y, GameConfig.anchorLeft);
      }
   }

   private boolean isFrameIndex(int index) {
      return this.frames != null && index >= 0 && index < this.frames.length;
   }

   /**
    * Both indices must be valid frames; otherwise the overlay keeps its previous images.
    */
   private void setOverlayFrames(int left, int right) {
      if(this.isFrameIndex(left) && this.isFrameIndex(right)) {
         this.setOverlayImages(this.frames[left], this.frames[right]);
      }
   }

   /**
    * Without a result, or in modes -1 and 0, only the overlay frames are drawn. Mode 3 uses the
    * three-round animation, and modes 1 and 2 use the single pair.
    */
   private void drawCards(Graphics graphics, int leftX, int leftY, int rightX, int rightY, int resultX, int resultY, int anchor) {
      if(this.frames != null) {
         if(this.sequenceBytes != null && this.resultMode != -1 && this.resultMode != 0) {
            if(this.resultMode == 3) {
               this.drawTransition(graphics, leftX, leftY, rightX, rightY, resultX, resultY, anchor);
               return;
            }

            this.drawPairCards(graphics, leftX, leftY, rightX, rightY, resultX, resultY, anchor);
            return;
         }

         this.drawOverlay(graphics, leftX, leftY, rightX, rightY, anchor);
      }

   }

   /**
    * Shuffles for blinkPeriod ticks from the first draw, then clears sequenceReady. Later draws
    * take the else branch, which shows the pair and result and copies them to the overlay.
    */
   private void drawPairCards(Graphics graphics, int leftX, int leftY, int rightX, int rightY, int resultX, int resultY, int anchor) {
      if(this.sequenceReady && this.pairBytes != null && this.sequenceBytes != null) {
         // timerStarted is only set inside the shuffle branch below, so the start tick is taken on
         // the first draw alone.
         if(!this.timerStarted) {
            this.animStartTick = GameContext.tick;
         }

         if(GameContext.tick - this.animStartTick < this.blinkPeriod) {
            if(GameContext.tick % 3 < 3) {
               int frame = GameContext.tick % 3;
               graphics.drawImage(this.frames[frame], leftX, leftY, anchor);
               UiPainter.drawImageRegion(graphics, this.frames[2 - frame], rightX, rightY, true, false);
            }

            this.timerStarted = true;
            return;
         }

         this.sequenceReady = false;
         this.timerStarted = false;
      } else {
         this.drawPair(graphics, leftX, leftY, rightX, rightY, this.pairBytes[0], this.pairBytes[1], anchor);
         this.drawResultImage(graphics, this.sequenceBytes[0], resultX, resultY, anchor);
         this.setOverlayFrames(this.pairBytes[0], this.pairBytes[1]);
      }

   }

   /**
    * Pair indices outside the frame range are skipped, so a bad reply draws nothing.
    */
   private void drawPair(Graphics graphics, int leftX, int leftY, int rightX, int rightY, int leftFrame, int rightFrame, int anchor) {
      if((this.pairBytes != null || this.sequence != null) && this.isFrameIndex(leftFrame) && this.isFrameIndex(rightFrame)) {
         graphics.drawImage(this.frames[leftFrame], leftX, leftY, anchor);
         UiPainter.drawImageRegion(graphics, this.frames[rightFrame], rightX, rightY, true, false);
      }

   }

   private void drawOverlay(Graphics graphics, int leftX, int leftY, int rightX, int rightY, int anchor) {
      if(this.overlayImages != null) {
         graphics.drawImage(this.overlayImages[0], leftX, leftY, anchor);
         UiPainter.drawImageRegion(graphics, this.overlayImages[1], rightX, rightY, true, false);
      }

   }

   /**
    * Draws the slot row under the divider. The highlighted slot is drawn in colour with blinking
    * corners and the others through drawGrayscaleImage; each slot has a name below it, and the
    * history count sits at the bottom.
    */
   private void drawHistoryWins(Graphics graphics, int x, int y) {
      graphics.setColor(16777215);
      graphics.drawString("S\u1ed1 l\u1ea7n th\u1eafng tr\u01b0\u1eddng l\u1ecbch s\u1eed:", x, y, GameConfig.anchorCenter);
      y += this.lineHeight + 2;
      // A pending message means a 569 reply is being animated.
      if(this.pendingMessage != null) {
         this.updateHistoryText();
      }

      // The icon may still be loading; the row is skipped until the cache has it.
      if(this.images[0] == null) {
         this.readImages();
         if(this.images[0] == null) {
            return;
         }
      }

      int width = this.images[0].getWidth();
      int height = this.images[0].getHeight();
      // Spacing is derived from a 64-pixel cell. For example, width 40 gives startX (64 - 40) /
      // 1.2 = 20 and step 60, so slots start at 20, 80, 140, 200 and 260.
      int startX = (int)((double)(64 - width) / 1.2D);
      int step = startX + width;
      int footerX = this.lineHeight / 2;
      int labelY = y + height + this.lineHeight / 2;

      for(int i = 0; i < this.images.length; ++i) {
         graphics.setColor(16777215);
         if(i == this.cursorIndex) {
            graphics.drawImage(this.images[i], startX + i * step, y, GameConfig.anchorLeft);
            this.drawBlinkRect(startX + i * step, y, width, height, graphics);
         } else {
            UiPainter.drawGrayscaleImage(this.images[i], graphics, startX + i * step, y, 0, 0, width, width);
         }

         graphics.drawRect(startX + i * step, y, width, height);
         int cellX = startX + i * step;
         UiPainter.drawString(historyNames[this.slotIndex[i]], cellX - 3, labelY, GameConfig.anchorLeft, 16777215, -1, graphics);
      }

      int footerY = labelY + this.lineHeight;
      UiPainter.drawString("S\u1ed1 l\u1ea7n h\u00f2a l\u1ecbch s\u1eed:" + this.historyWins, footerX, footerY, GameConfig.anchorLeft, 16777215, -1, graphics);
   }

   /**
    * Every 3 ticks the corner marks switch between an outer pair and an inner pair.
    */
   public final void drawBlinkRect(int x, int y, int w, int h, Graphics graphics) {
      graphics.setColor(255, 255, 0);
      if(GameContext.tick % 6 < 3) {
         UiPainter.drawCornerMarks(x, y, w - 1, h - 1, 3, graphics);
         UiPainter.drawCornerMarks(x - 1, y - 1, w + 1, h + 1, 4, graphics);
      } else {
         UiPainter.drawCornerMarks(x + 2, y + 2, w - 5, h - 5, 4, graphics);
         UiPainter.drawCornerMarks(x + 1, y + 1, w - 3, h - 3, 3, graphics);
      }

   }

   // Spins the cursor over the slots before settling on the index sent by the server
   private void updateHistoryText() {
      if(this.animating) {
         // cursorBlinking marks that the start tick has been taken, so it is recorded once per
         // spin.
         if(!this.cursorBlinking) {
            this.animStartTick = GameContext.tick;
         }

         // phase runs from 0 to 4 * blinkPeriod - 1. The first half steps through slots phase / 2,
         // and the second half through (phase / 2) % 5. With blinkPeriod 5, phase 7 gives slot 3,
         // phase 13 gives 6 % 5 = 1, and the spin stops at phase 19.
         int phase = (GameContext.tick - this.animStartTick) % (this.blinkPeriod * 4);
         byte index = phase >= this.blinkPeriod * 2?(byte)(phase / 2 % 5):(byte)(phase / 2);
         if(phase >= this.blinkPeriod * 4 - 1) {
            this.animating = false;
            this.cursorBlinking = false;
            return;
         }

         this.setSelectedIndex(index);
         this.cursorBlinking = true;
      } else {
         // After the spin, the cursor lands on the server's slot and the message is shown once. It
         // is then cleared, so drawHistoryWins stops calling this method.
         this.setSelectedIndex(this.selectedIndex);
         if(this.pendingMessage != null) {
            this.context.showMessage(this.pendingMessage);
            this.pendingMessage = null;
         }
      }

   }

   /**
    * historyTexts must already have been filled by readHistoryTexts. Only the first entry is
    * drawn, wrapped to 315 pixels; an empty list shows just the title and footer.
    */
   public final void drawHistoryScreen(Graphics graphics) {
      this.gameView.drawTitle("S\u1ed1 l\u1ea7n thua l\u1ecbch s\u1eed:", graphics);
      UiPainter.drawFooter(null, "Tr\u1edf l\u1ea1i", graphics);
      graphics.setColor(16777215);
      if(this.historyTexts.length > 0) {
         UiPainter.drawWrappedTextStyled(this.historyTexts[0], 6, 30, 315, GameConfig.anchorLeft, 16777215, 16777215, graphics);
      }
   }

   /**
    * Modes 0 and 1 share the header, with the main menu painted on top in mode 1. Mode 2 paints
    * the sub menu, mode 3 the history text, and other values draw nothing.
    */
   public final void drawCurrentScreen(Graphics graphics) {
      if(this.screenMode != 0 && this.screenMode != 1) {
         if(this.screenMode == 2) {
            this.drawHeader(graphics);
            this.menu.paint(graphics);
            return;
         }

         if(this.screenMode == 3) {
            this.drawHistoryScreen(graphics);
            return;
         }
      } else {
         this.drawHeader(graphics);
         if(this.screenMode == 1) {
            this.menu.paint(graphics);
         }
      }

   }

   /**
    * In the main view, any key first clears the shown result, except while a three-round animation
    * is running, when keys are ignored.
    */
   public final void handleKey(int key) {
      if(this.screenMode == 0) {
         if(this.getResultMode() == 3 && this.sequenceReady) {
            return;
         }

         this.clearSequence();
         this.moveSelection(key);
         // Keys -6 and -5 open a fresh four-item main menu.
         if(key == -6 || key == -5) {
            String[] options = new String[]{"Th\u1ea7n linh m\u1eadt b\u1ea3o", "S\u1ed1 l\u1ea7n c\u00f3 th\u1ec3 nh\u1eadn m\u1eadt b\u1ea3o", "Chi ti\u1ebft m\u1eadt b\u1ea3o", "\u0110o\u00e1n quy\u1ec1n th\u1ee7 c\u00f4ng"};
            if(this.menu != null) {
               this.menu = null;
            }

            this.menu = new OptionMenu2(options);
            this.screenMode = 1;
            return;
         }

         // Key -7 leaves the screen. A previous screen of 30 is replaced with state 12, and
         // afterwards all loaded images and names are dropped.
         if(key == -7) {
            if(this.gameView.previousScreen == 30) {
               this.gameView.changeState((byte)12, false);
            } else {
               this.gameView.changeState(this.gameView.previousScreen, false);
            }

            this.reset();
            return;
         }

         // Key 48 asks for the history text of the highlighted slot.
         if(key == 48) {
            this.setSelectedIndex(this.cursorIndex);
            this.requestSelect();
            return;
         }
      } else {
         // In menu modes, the menu consumes the key and its result is handled in the same call. In
         // mode 3, key -7 returns to the main view.
         if(this.screenMode == 1) {
            this.menu.handleKey(key);
            this.handleMenuSelection(this.menu.takeResult());
            return;
         }

         if(this.screenMode == 2) {
            this.menu.handleKey(key);
            this.handleSubMenu(this.menu.takeResult());
            return;
         }

         if(this.screenMode == 3) {
            if(key == -7) {
               this.screenMode = 0;
               return;
            }

            this.screen.handleKey(key);
            return;
         }
      }

   }

   /**
    * -1 means no choice yet and -2 backs out. Choice 0 opens the three-item sub menu, choices 1
    * and 2 start mode 2 and mode 3 requests, and choice 3 sends action 0.
    */
   private void handleMenuSelection(byte choice) {
      if(choice != -1) {
         if(choice == -2) {
            this.screenMode = 0;
            return;
         }

         if(choice == 0) {
            String[] options = new String[]{"T\u1ef1 \u0111\u1ed9ng \u0111o\u00e1n quy\u1ec1n", "\u0110o\u00e1n quy\u1ec1n 3 l\u1ea7n", "Va\u0309i"};
            if(this.menu != null) {
               this.menu = null;
            }

            this.menu = new OptionMenu2(options);
            this.screenMode = 2;
            return;
         }

         if(choice == 1) {
            this.setResultMode((byte)2);
            this.screenMode = 0;
            this.requestDivine((byte)2, (byte)0);
            return;
         }

         if(choice == 2) {
            this.setResultMode((byte)3);
            this.screenMode = 0;
            this.requestDivine((byte)3, (byte)0);
            return;
         }

         if(choice == 3) {
            this.screenMode = 0;
            this.requestAction((byte)0);
            return;
         }
      }

   }

   /**
    * Choices 0..2 become the bet; any other value keeps the previous bet but still sends a mode 1
    * request. -2 returns to the main menu.
    */
   private void handleSubMenu(byte choice) {
      if(choice != -1) {
         if(choice == -2) {
            this.screenMode = 1;
            return;
         }

         if(choice == 0) {
            this.setPendingBet((byte)0);
         } else if(choice == 1) {
            this.setPendingBet((byte)1);
         } else if(choice == 2) {
            this.setPendingBet((byte)2);
         }

         this.setResultMode((byte)1);
         this.screenMode = 0;
         this.requestDivine((byte)1, (byte)0);
      }

   }

   /**
    * Keys -4 and -2 step forward and keys -3 and -1 step back, wrapping over images.length:
    * forward from 4 goes to 0, and back from 0 goes to 4. Other keys leave the cursor where it is.
    */
   private void moveSelection(int key) {
      if(key != -3 && key != -1) {
         if(key == -4 || key == -2) {
            if(this.cursorIndex == this.images.length - 1) {
               this.cursorIndex = 0;
               return;
            }

            ++this.cursorIndex;
         }

         return;
      }

      if(this.cursorIndex == 0) {
         this.cursorIndex = (byte)(this.images.length - 1);
         return;
      }

      --this.cursorIndex;
   }

   // Parses a '|'-separated list of numbers into a byte array of the given size
   private byte[] parseBytes(String text, byte size) {
      String[] parts = null;
      byte[] result = new byte[size];
      parts = UiPainter.splitString(text, "|");

      // Missing parts stay 0 and extra parts are ignored, so "2|0|1" at size 2 gives {2, 0}. A
      // non-numeric part makes Byte.parseByte throw NumberFormatException.
      for(int i = 0; i < parts.length && i < size; ++i) {
         result[i] = Byte.parseByte(parts[i]);
      }

      return result;
   }

   /**
    * resultMode -1 makes drawCards show only the overlay, which keeps the last revealed pair.
    */
   public final void clearSequence() {
      this.sequence = null;
      this.resultMode = -1;
   }

   /**
    * Drops the images, results and the static name list; loadImages must run again before the
    * header is drawn.
    */
   public final void reset() {
      this.frames = null;
      this.pairBytes = null;
      this.sequence = null;
      this.resultImages = null;
      this.images = null;
      this.setSelectedIndex((byte)0);
      this.animating = false;
      this.sequenceReady = false;
      historyNames = null;
      this.titleCount = 0;
   }
}
