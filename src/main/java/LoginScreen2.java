/*
 * Drives the title menu and the account form of a 320x240 game screen. setScreen is the entry
 * point. It records the screen number and mode, resets the menu focus, and then runs that screen's
 * setup, such as loading title images, building the login form from a layout resource, or seeding
 * the network-mode cursor. paint and handleKey share selectedIndex: paint draws the title, the
 * clouds and the button column around the focused entry, and handleKey moves the focus and returns
 * it when confirmed. releaseForm drops only the form, while release also drops the images, so the
 * next entry to screen 0 reloads them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginScreen2 {
   /**
    * Starts at -1 and is overwritten by setScreen with its screenMode argument; a value of 2 makes
    * setScreen release the form.
    */
   public byte pendingAction;
   public byte screen = 0;
   public boolean transitioning;
   public byte savedSelection;
   public static boolean pendingLogin = false;
   /**
    * Shared text that drawMessage paints over the loading screen.
    */
   public static String message = "";
   public static boolean connecting = false;
   public boolean useSavedCredentials;
   /**
    * Focused main-menu entry, used by paint for the highlighted button and returned by handleKey
    * on confirm.
    */
   private byte selectedIndex;
   /**
    * Highlighted row of the network-mode list. It is seeded from savedSelection on screen 9 or
    * from GameConfig.connectionMode on screen 10, and is moved by updateMode.
    */
   private byte networkMode;
   public String[] credentials;
   private Image titleImage;
   private Image menuBanner;
   private Image[] normalButtons;
   private Image[] focusButtons;
   private Image cloudImage;
   private Screen uiForm;
   public byte layer;
   public boolean centeredLayout;
   private int cloudX;
   private int cloud2X;
   private int cloud3X;
   private int cloud4X;
   /**
    * Each flag lets the next cloud in the chain move and be drawn once the cloud before it has
    * passed x = 2.
    */
   private boolean cloud1Active;
   private boolean cloud2Active;
   private boolean cloud3Active;

    public LoginScreen2() {
      this.pendingAction = -1;
      this.transitioning = false;
      this.savedSelection = 0;
      this.useSavedCredentials = false;
      this.selectedIndex = 0;
      this.networkMode = 0;
      this.credentials = new String[]{"", ""};
      this.titleImage = null;
      this.menuBanner = null;
      this.normalButtons = null;
      this.focusButtons = null;
      this.cloudImage = null;
      this.uiForm = null;
      this.centeredLayout = true;
      this.cloudX = 0;
      this.cloud2X = 0;
      this.cloud3X = 0;
      this.cloud4X = 0;
      this.cloud1Active = false;
      this.cloud2Active = false;
      this.cloud3Active = false;
      // Both images are loaded here, but the results are not stored in any field.
      this.loadLogos();
   }

   /**
    * Called lazily by setScreen for screen 0 when titleImage is null. It fills five normal and
    * five focused button images that paint indexes with selectedIndex.
    */
   public final void loadImages() {
      this.titleImage = UiPainter.loadImage("/Main_Title.png");
      this.menuBanner = UiPainter.loadImage("/mm1.png");
      UiPainter.loadImage("/login/regist.png");
      UiPainter.loadImage("/login/xuanzhong3.png");
      UiPainter.loadImage("/login/xuanzhong4.png");
      if (!GameConfig.lowEndDevice) {
         this.cloudImage = UiPainter.loadImage("/cloud.png");
         // The three trailing clouds start one full width off the left edge, so each one slides in
         // from outside the screen.
         this.cloud2X = -this.cloudImage.getWidth();
         this.cloud3X = -this.cloudImage.getWidth();
         this.cloud4X = -this.cloudImage.getWidth();
      }

      this.menuBanner.getWidth();
      this.normalButtons = new Image[5];
      this.focusButtons = new Image[5];
      this.normalButtons[0] = UiPainter.loadImage("/login/botton1.png");
      if (GameConfig.hasSavedAccount) {
         this.normalButtons[1] = UiPainter.loadImage("/login/botton3.png");
      } else {
         this.normalButtons[1] = UiPainter.loadImage("/login/botton3.png");
      }

      this.normalButtons[2] = UiPainter.loadImage("/login/botton5.png");
      this.normalButtons[3] = UiPainter.loadImage("/login/botton6.png");
      this.normalButtons[4] = UiPainter.loadImage("/login/botton4.png");
      this.focusButtons[0] = UiPainter.loadImage("/login/botton11.png");
      if (GameConfig.hasSavedAccount) {
         this.focusButtons[1] = UiPainter.loadImage("/login/botton13.png");
      } else {
         this.focusButtons[1] = UiPainter.loadImage("/login/botton13.png");
      }

      this.focusButtons[2] = UiPainter.loadImage("/login/botton15.png");
      this.focusButtons[3] = UiPainter.loadImage("/login/botton16.png");
      this.focusButtons[4] = UiPainter.loadImage("/login/botton14.png");
   }

   /**
    * Rebuilds the account form from scratch. The old form is released first, so no elements from
    * an earlier build stay attached.
    */
   private void buildLoginScreen() {
      this.releaseForm();
      this.uiForm = new Screen();
      this.uiForm.loadFromResource("/data/ui/login.bin");
      this.uiForm.removeElement(10);
      // Element ids are fixed by the layout resource: 0 and 1 are text fields, 2 is a button list,
      // 3 and 4 are labels, and 5 to 12 are menu items.
      this.uiForm.getElement((byte)0).type = 9;
      this.uiForm.selectionMode = 2;
      TextInputField accountField = this.getTextField(0);
      TextInputField serialField = this.getTextField(1);
      MenuList2 buttonList = this.getButton(2);
      buttonList.release();
      PagedTextList accountLabel = this.getLabel(3);
      PagedTextList serialLabel = this.getLabel(4);
      accountLabel.setText("Ta\u0300i khoa\u0309n:");
      accountLabel.scrollable = true;
      serialLabel.setText("S\u1ed1 Seri:");
      serialLabel.scrollable = true;
      int offset = 0;
      ((Widget)accountField).y += offset;
      ((Widget)serialField).y += offset;
      ((Widget)accountLabel).y += offset;
      ((Widget)serialLabel).y += offset;
      // Saved account data is used only when remembering is enabled and the caller has set
      // useSavedCredentials; otherwise the last typed credentials are restored.
      if (GameConfig.rememberAccount && this.useSavedCredentials) {
         accountField.setTextSilently(GameConfig.account[0], true);
         serialField.setTextSilently(GameConfig.account[1], false);
      } else {
         accountField.setTextSilently(this.credentials[0], true);
         serialField.setTextSilently(this.credentials[1], false);
      }

      String[] labels = new String[]{"\u0110\u0103ng nh\u00e2\u0323p tro\u0300 ch\u01a1i", "\u0110\u0103ng nh\u1eadp", "Trung t\u00e2m ca\u0301 nh\u00e2n", "\u0110\u1ed5i m\u1eadt kh\u1ea9u", "Kh\u00f4i phu\u0323c tro\u0300 ch\u01a1i", "", "Trang chu\u0309", "portal.example"};

      // element 10 was removed above, so it gets no label
      for(byte id = 5; id < labels.length + 5; ++id) {
         if (id != 10) {
            this.getMenuItem(id).text = labels[id - 5];
         }
      }

      // Focus starts on element 5 when an account name is already filled in, and on element 6
      // otherwise.
      if (!accountField.text.equals("")) {
         this.uiForm.setActiveElement((byte)5);
      } else {
         this.uiForm.setActiveElement((byte)6);
      }

   }

   private void loadData() {
      try {
         InputStream dataStream = this.getClass().getResourceAsStream("/c");
         // The buffer is sized by available(), so it holds only what the stream reports as
         // readable at once.
         byte[] data = new byte[dataStream.available()];
         dataStream.read(data);
         InputStream tableStream = this.getClass().getResourceAsStream("/b");
         // Decodes the data bytes using the short table read from the second resource, starting at
         // offset 0.
         UiPainter.decodeUtf8Segment(data, UiPainter.readShortTable(tableStream), 0);
      } catch (IOException e) {
         // A read failure leaves the screen without this data and raises no error.
         return;
      }
   }

   private void loadHelpText() {
      String[][] helpPages = new String[][]{new String[]{"Ba\u0309n quy\u00ea\u0300n:", "sa\u0309n ph\u00e2\u0309m cu\u0309a Example Studio", "Hotline 24/24:", "010-55500000", "Trang chu\u0309 tru th\u00e2\u0300n:", "portal.example"}};
   }

   /**
    * Moves networkMode by step within count entries through UiPainter.cycleIndex, then returns the
    * new value for the caller to use.
    */
   public final byte updateMode(int count, int step) {
      this.networkMode = UiPainter.cycleIndex(this.networkMode, (byte)step, count);
      return this.networkMode;
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      graphics.drawImage(this.titleImage, 1, 0, GameConfig.titleAnchor);
      int cloudY;
      if (!GameConfig.lowEndDevice) {
         // each cloud starts once the one before it has entered the screen
         cloudY = 240 - this.cloudImage.getHeight() + 125;
         this.cloudX += 3;
         // The lead cloud moves 3 px per frame and wraps back to -width once x exceeds 320.
         if (this.cloudX > 320) {
            this.cloudX = -this.cloudImage.getWidth();
         }

         if (this.cloudX > 2) {
            this.cloud1Active = true;
         }

         if (this.cloud1Active) {
            this.cloud2X += 3;
            graphics.drawImage(this.cloudImage, this.cloud2X, cloudY, 36);
         }

         // When cloud 2 leaves the right edge it is reset and its follower flag is cleared. The
         // flag is set again on the same frame if the lead cloud is still past x = 2.
         if (this.cloud2X > 320) {
            this.cloud1Active = false;
            this.cloud2X = -this.cloudImage.getWidth();
         }

         if (this.cloud2X > 2) {
            this.cloud2Active = true;
         }

         if (this.cloud2Active) {
            this.cloud3X += 4;
            graphics.drawImage(this.cloudImage, this.cloud3X, cloudY, 36);
         }

         if (this.cloud3X > 320) {
            this.cloud2Active = false;
            this.cloud3X = -this.cloudImage.getWidth();
         }

         if (this.cloud3X > 2) {
            this.cloud3Active = true;
         }

         if (this.cloud3Active) {
            this.cloud4X += 3;
            graphics.drawImage(this.cloudImage, this.cloud4X, cloudY, 36);
         }

         // The lead cloud is drawn last, so it appears on top of the others.
         graphics.drawImage(this.cloudImage, this.cloudX, cloudY, 36);
      }

      // version number: digit groups separated by tiles
      UiPainter.drawDigitsValue(123, 232, 1, graphics);
      UiPainter.drawImageClipped(GameConfig.numberImage, 128, 237, 51, 5, 3, 2, graphics);
      UiPainter.drawDigitsValue(131, 232, 1, graphics);
      UiPainter.drawDigitsValue(136, 232, 3, graphics);
      UiPainter.drawImageClipped(GameConfig.numberImage, 141, 237, 51, 5, 3, 2, graphics);
      UiPainter.drawDigitsValue(144, 232, 0, graphics);
      UiPainter.drawDigitsValue(149, 232, 1, graphics);
      UiPainter.drawImageClipped(GameConfig.numberImage, 154, 237, 51, 5, 3, 2, graphics);
      UiPainter.drawDigitsValue(159, 232, 14110510, graphics);
      int[] range = UiPainter.computePageRange(GameConfig.mainMenuLabels.length, 8, this.selectedIndex);
      // With this flag false, the buttons form a right-hand column. Each button is centred at x =
      // 310 minus half the focus-button width, and the spacing is 240 / 6 = 40, so entries 0 to 4
      // sit at y = 40, 80, 120, 160 and 200.
      this.centeredLayout = false;

      int index;
      for(index = range[0]; index < range[1]; ++index) {
         if (this.centeredLayout) {
            graphics.drawImage(this.normalButtons[index], 160, 120 + 38 * (index - range[0]), GameConfig.anchorTopCenter);
         } else {
            graphics.drawImage(this.normalButtons[index], 310 - (this.focusButtons[0].getWidth() >> 1), 240 / (this.focusButtons.length + 1) * (index + 1), GameConfig.anchorTopCenter);
         }
      }

      // The focused image is drawn after the whole column, so it covers the normal button at the
      // same index.
      if (this.centeredLayout) {
         graphics.drawImage(this.focusButtons[this.selectedIndex], 160, 116 + 38 * (this.selectedIndex - range[0]), GameConfig.anchorTopCenter);
      } else {
         graphics.drawImage(this.focusButtons[this.selectedIndex], 310 - (this.focusButtons[0].getWidth() >> 1), 240 / (this.focusButtons.length + 1) * (this.selectedIndex + 1), GameConfig.anchorTopCenter);
      }

   }

   /**
    * Returns the focused index on a confirm key (-5 or -6) and -1 for every other key. Confirming
    * also stops the menu music.
    */
   public final byte handleKey(int key) {
      byte result = -1;
      switch(key) {
      case -6:
      case -5:
         GameConfig.music.stop();
         result = this.selectedIndex;
         break;
      case -4:
      case -2:
      // Besides the negative device key codes, the MIDP number keys 6 and 8 (54, 56) step forward
      // and 2 and 4 (50, 52) step back.
      case 54:
      case 56:
         // Focus wraps around. For example, with five labels, stepping forward from index 4 goes
         // to 0, and stepping back from 0 goes to 4.
         if (this.selectedIndex == GameConfig.mainMenuLabels.length - 1) {
            this.selectedIndex = 0;
            break;
         }

         ++this.selectedIndex;
         break;
      case -3:
      case -1:
      case 50:
      case 52:
         if (this.selectedIndex == 0) {
            this.selectedIndex = (byte)(GameConfig.mainMenuLabels.length - 1);
            break;
         }

         --this.selectedIndex;
         break;
      default:
         break;
      }

      return result;
   }

   public final void releaseForm() {
      if (this.uiForm != null) {
         this.uiForm.clearElements();
      }

      this.uiForm = null;
   }

   /**
    * Resets focus to 0 before the per-screen setup, so a screen only keeps a different focus if
    * its own case sets one, as restore mode does with index 2.
    */
   public final void setScreen(byte screen, byte screenMode) {
      this.screen = screen;
      this.pendingAction = screenMode;
      // The engine is configured the same way for every screen before the screen-specific setup
      // runs.
      Engine.getInstance().configure(200, true);
      this.selectedIndex = 0;
      switch(this.screen) {
      case 0:
         connecting = false;
         // A stored account name marks the game as having a saved account. Otherwise an
         // accountState of 0 is advanced to 1, and other states are left as they are.
         if (!GameConfig.account[0].equals("")) {
            this.selectedIndex = 0;
            GameConfig.hasSavedAccount = true;
         } else if (GameConfig.accountState == 0) {
            GameConfig.accountState = 1;
         }

         if (this.titleImage == null) {
            this.loadImages();
         }

         if (GameConfig.restoreMode) {
            this.selectedIndex = 2;
         }

         GameConfig.music.play("/mid/0.mid");
         break;
      case 1:
      case 3:
      case 4:
      case 8:
      default:
         break;
      case 2:
         this.buildLoginScreen();
         break;
      case 5:
         this.loadData();
         break;
      case 6:
         this.loadHelpText();
         break;
      case 7:
         UiPainter.loadingProgress = 0;
         break;
      case 9:
         this.networkMode = this.savedSelection;
         break;
      case 10:
         this.networkMode = GameConfig.connectionMode;
         break;
      }

      // This runs after the per-screen setup, so mode 2 releases any form that setup built, on
      // every screen except 8.
      if (this.pendingAction == 2 && this.screen != 8) {
         this.releaseForm();
      }
   }

   public final void drawMessage(Graphics graphics) {
      UiPainter.drawLoadingScreen(graphics);
      UiPainter.drawString(message, 160, 130, GameConfig.messageStyle, -1, 16762624, graphics);
   }

   public final void drawNetworkStatus(Graphics graphics, String[] items) {
      UiPainter.drawTitleScreen("Thi\u00ea\u0323t l\u00e2\u0323p ca\u0301ch th\u01b0\u0301c li\u00ean k\u00ea\u0301t", graphics);
      // The header names the current connection mode from items, while the highlighted row follows
      // networkMode. The two can differ while the user browses.
      UiPainter.drawMenuList(50, 35, 300, "Ca\u0301ch th\u01b0\u0301c li\u00ean k\u00ea\u0301t ma\u0323ng cu\u0309a ba\u0323n hi\u00ea\u0323n ta\u0323i la\u0300 [" + items[GameConfig.connectionMode] + "]", items, this.networkMode, graphics, true);
   }

   /**
    * Each getter casts the form element with that id, so asking for an id whose element has a
    * different class throws ClassCastException.
    */
   public final TextInputField getTextField(int id) {
      return (TextInputField)this.uiForm.getElement((byte)id);
   }

   public final PagedTextList getLabel(int id) {
      return (PagedTextList)this.uiForm.getElement((byte)id);
   }

   public final TextItem getMenuItem(int id) {
      return (TextItem)this.uiForm.getElement((byte)id);
   }

   public final MenuList2 getButton(int id) {
      return (MenuList2)this.uiForm.getElement((byte)id);
   }

   /**
    * Drops the form and every image reference. Because titleImage becomes null, the next
    * setScreen(0) calls loadImages again.
    */
   public final void release() {
      if (this.uiForm != null) {
         this.uiForm.clearElements();
      }

      this.uiForm = null;
      this.titleImage = null;
      this.menuBanner = null;
      this.normalButtons = null;
      this.focusButtons = null;
      this.cloudImage = null;
   }

   private void loadLogos() {
      UiPainter.loadImage("/cloud.png");
      UiPainter.loadImage("/logo0.png");
   }
}
