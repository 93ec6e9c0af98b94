import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu of five skill slots: paints them, moves the selection with the arrow keys, shows an option
 * menu and sends the chosen action under command 595.
 */
public final class SkillUpgradeMenu {
   Screen2 game;
   /**
    * Pixel x and y of the top-left corner of each of the five slots, filled by initSlots.
    */
   private int[][] slotPositions = new int[5][2];
   /**
    * Always a valid slot index from 0 to 4; setSelected ignores -1 entries from the transition
    * table.
    */
   private byte selectedIndex = 0;
   private byte pendingAction = -1;
   private byte pendingCode;
   // neighbouring slot for the left, up, right and down keys; -1 means none
   private final byte[][] transitionTable = new byte[][]{{-1, -1, 1, 2}, {0, -1, -1, 2}, {-1, 0, -1, 3}, {-1, 2, 4, -1}, {3, 2, -1, -1}};
   private static final String[] levelLabels = new String[]{"20", "40", "60", "70", "80"};
   private static final String[] slotDescriptions = new String[]{"C\u00f3 th\u1ec3 th\u00f4ng qua tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed \u0111\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng m\u1edf s\u1ed1 l\u01b0\u1ee3ng c\u00e1c l\u1ed7", "C\u00f3 th\u1ec3 th\u00f4ng qua tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed \u0111\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng m\u1edf s\u1ed1 l\u01b0\u1ee3ng c\u00e1c l\u1ed7", "C\u00f3 th\u1ec3 th\u00f4ng qua tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed \u0111\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng m\u1edf s\u1ed1 l\u01b0\u1ee3ng c\u00e1c l\u1ed7", "C\u00f3 th\u1ec3 th\u00f4ng qua tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed \u0111\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng m\u1edf s\u1ed1 l\u01b0\u1ee3ng c\u00e1c l\u1ed7", "C\u00f3 th\u1ec3 th\u00f4ng qua tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed \u0111\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng m\u1edf s\u1ed1 l\u01b0\u1ee3ng c\u00e1c l\u1ed7"};
   /**
    * One fill color per slot, drawn for a slot that is open but holds no skill.
    */
   private static final int[] slotColors = new int[]{16753920, 4286945, '\uff00', 16776960, 16711680};
   /**
    * Index 1 is used when the selected slot is locked, index 0 otherwise.
    */
   private static final String[] lockLabels = new String[]{"", "\u0110\u00e3 kh\u00f3a"};
   private byte[] slotReady = new byte[5];
   private byte[] slotLocked = new byte[5];
   public String[] skillNames = new String[5];
   public int[] skillLevels = new int[5];
   public short[] skillIcons = new short[5];
   public byte[] skillTiers = new byte[5];
   private byte[] skillCosts = new byte[5];
   private String[] skillDescriptions = new String[5];
   private byte[] slotTypes = new byte[5];
   private byte orbCount;
   private byte herbCount;
   private byte pendingParam;
   public byte phase;
   private int mode;
   /**
    * Option menu entries; the index of the chosen entry (0 to 3) is what handleResult receives.
    */
   private static final String[] menuOptions = new String[]{"Tr\ufffdng ch\ufffd ph\ufffdp kh\ufffd", "Ti\u1ebfn giai ph\u00e1p kh\u00ed", "Kh\ufffd", "M\u1edf kh\u00f3a"};

   public SkillUpgradeMenu(Screen2 game) {
      this.game = game;
      this.initSlots();
   }

   public final void paint(Graphics graphics) {
      // Mode 1 means the option menu is open and takes over both painting and keys.
      if (this.mode == 1) {
         this.game.optionMenu.paint(graphics);
      } else {
         this.game.drawTitle("Ph\ufffdp kh\ufffd c\ufffdn kh\ufffd", graphics);
         UiPainter.drawFooter("Ho\u0323c", "Tr\u1edf l\u1ea1i", graphics);
         this.game.context.tileMap.currentUnit.drawBody(graphics, 230, this.slotPositions[2][1] + 16, 2, 3);
         int y = this.slotPositions[4][1] + 16 + 20;
         graphics.setColor(16762624);
         String prefix = "Tr\ufffdng ch\ufffd ph\ufffdp kh\ufffd: ti\ufffdu hao";
         String orbText = "H\u1ed7n nguy\u00ean ch\u00e2u'" + this.orbCount + "c\ufffd";
         String empty = "";
         String herbText = "T\u00e2m t\u1ecfa h\u1ed3'" + this.herbCount + "Ca\u0301i";
         // The cost line is drawn only when at least one count is non-zero; a zero count is left
         // out of the text.
         if (this.orbCount != 0 || this.herbCount != 0) {
            UiPainter.drawScrollingLabel(prefix + (this.orbCount == 0 ? empty : orbText) + (this.herbCount == 0 ? empty : herbText), 5, y, 310, GameConfig.lineHeight, 16762624, graphics);
         }

         y += GameConfig.lineHeight;
         // Fills the space between the cost line and the footer; 240 and 27 match the 240-pixel
         // screen height and the footer strip.
         int boxHeight = 240 - y - 27;
         UiPainter.drawBoxTiled(0, y, 320, boxHeight, 2828325, graphics);
         // Starts text one line above the vertical middle of the box.
         int textY = y + (boxHeight >> 1) - GameConfig.lineHeight;
         this.paintSlots(graphics, 5, textY, 310, 0, y);
      }
   }

   private void paintSlots(Graphics graphics, int textX, int textY, int textWidth, int reserved, int areaTop) {
      for(int slot = 0; slot < this.slotPositions.length; ++slot) {
         int x = this.slotPositions[slot][0];
         int y = this.slotPositions[slot][1];
         // Three states per slot: not open (drawSlotEmpty), open but empty (color fill), open with
         // a skill (icon, type box and lock mark).
         if (this.slotReady[slot] == 1) {
            if (this.skillLevels[slot] != 0) {
               this.game.drawSlotFrame(x, y, graphics);
               if (this.slotTypes[slot] == 2) {
                  this.drawBox(x, y, 19, 19, graphics);
               }

               // Makes the icon available before iconCache is read on the next line.
               this.game.context.sendShortList((byte)5, new short[] { this.skillIcons[slot] }, true);
               Image icon = (Image)this.game.context.iconCache.get(String.valueOf(this.skillIcons[slot]));
               graphics.drawImage(icon, x + 2, y + 2, GameConfig.defaultAnchor);
               if (this.slotLocked[slot] == 1) {
                  graphics.drawImage(Icons.lockIcon, x, y, GameConfig.defaultAnchor);
               }
            } else {
               graphics.setColor(slotColors[slot]);
               this.game.drawSlotFill(x, y, graphics, 1184274, slotColors[slot]);
            }
         } else {
            this.game.drawSlotEmpty(x, y, graphics);
         }

         if (slot == this.selectedIndex) {
            this.game.drawSlotHighlight(x, y, graphics);
            if (this.slotReady[slot] == 1) {
               if (this.skillLevels[slot] != 0) {
                  int infoY = areaTop + 10;
                  int nameX = textX + 16 + 3;
                  this.game.context.sendShortList((byte)5, new short[] { this.skillIcons[this.selectedIndex] }, true);
                  Image selectedIcon = (Image)this.game.context.iconCache.get(String.valueOf(this.skillIcons[this.selectedIndex]));
                  graphics.drawImage(selectedIcon, textX, infoY, GameConfig.defaultAnchor);
                  // Name line: skill name, tier, then the lock label from lockLabels.
                  UiPainter.drawWrappedTextStyled(this.skillNames[this.selectedIndex] + " " + this.skillTiers[this.selectedIndex] + "C\u1ea5p" + lockLabels[this.slotLocked[this.selectedIndex] == 1 ? 1 : 0], nameX, infoY, textWidth, GameConfig.defaultAnchor, -1, 16762624, graphics);
                  UiPainter.drawWrappedTextStyled(this.skillDescriptions[this.selectedIndex], textX, infoY + 16, textWidth, GameConfig.defaultAnchor, -1, 16762624, graphics);
               } else {
                  UiPainter.drawWrappedTextStyled(slotDescriptions[this.selectedIndex], textX, textY, textWidth, GameConfig.defaultAnchor, -1, 16762624, graphics);
               }
            } else {
               UiPainter.drawWrappedTextStyled("Ph\u00e1p b\u1ea3o \u0111\u1ea1t \u0111\u1ebfn" + levelLabels[this.selectedIndex] + "Sau khi c\u1ea5p \u0111\u1ed9 \u0111\u01b0\u1ee3c m\u1edf c\u00f3 th\u1ec3 th\u00f4ng qua tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed h\u1ecdc t\u1eadp k\u1ef9 n\u0103ng", textX, textY, textWidth, GameConfig.defaultAnchor, -1, 16762624, graphics);
            }
         }
      }

   }

   private void drawBox(int x, int y, int width, int height, Graphics graphics) {
      graphics.setColor(6422578);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(10696174);
      graphics.drawRect(x, y, width, height);
   }

   public final void handleKey(int keyCode) {
      if (this.mode == 1) {
         this.forwardKey(keyCode);
      } else {
         this.handleSoftKey(keyCode);
      }

   }

   /**
    * The option menu sees the key first, then its result is handled on the same key press.
    */
   private void forwardKey(int keyCode) {
      this.game.optionMenu.handleKey(keyCode);
      this.handleResult(this.game.optionMenu.takeResult());
   }

   /**
    * Runs after a confirm shown with command 595 is accepted; sends the stored action for the
    * selected slot and then clears pendingCode.
    */
   public final void onCommand(int command) {
      if (command == 595) {
         this.submitRequest(this.pendingAction, this.pendingParam, this.selectedIndex, this.pendingCode);
         this.pendingCode = 0;
      }

   }

   /**
    * Results: -1 nothing chosen yet, -2 no action, 0 to 3 the menu entry. Any result other than -1
    * closes the menu.
    */
   private void handleResult(byte result) {
      if (result != -1) {
         if (result == -2) {
            ;
         } else if (result == 0) {
            this.setPendingAction((byte)1);
            // Both counts at zero means the action has nothing to spend, so it is refused before
            // anything is sent.
            if (this.orbCount == 0 && this.herbCount == 0) {
               this.game.context.showError("L\u1ed7 ch\u01b0a m\u1edf kh\u00f4ng th\u1ec3 ti\u1ebfn h\u00e0nh tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed");
            } else if (this.hasUpgradeableSkill()) {
               this.game.context.showConfirm("B\u1ea1n c\u00f3 k\u1ef9 n\u0103ng cao c\u1ea5p ch\u01b0a b\u1ecb kh\u00f3a, sau khi tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed to\u00e0n b\u1ed9 k\u1ef9 n\u0103ng s\u1ebd \u0111\u01b0\u1ee3c l\u00e0m m\u1edbi, b\u1ea1n c\u00f3 mu\u1ed1n ti\u1ebfp t\u1ee5c kh\u00f4ng?", 595);
            } else {
               this.submitRequest(this.pendingAction, this.pendingParam, (byte)-1, (byte)0);
            }
         } else if (result == 1) {
            this.setPendingAction((byte)2);
            if (this.skillLevels[this.selectedIndex] == 0) {
               this.game.context.showError("K\u1ef9 n\u0103ng kh\u00f4ng t\u1ed3n t\u1ea1i kh\u00f4ng th\u1ec3 ti\u1ebfn h\u00e0nh ti\u1ebfn giai ph\u00e1p kh\u00ed");
            } else if (this.skillTiers[this.selectedIndex] >= 6) {
               this.game.context.showError("K\u1ef9 n\u0103ng ph\u00e1p kh\u00ed \u0111\u00e3 \u0111\u1ea1t s\u1ed1 c\u1ea5p gi\u1edbi h\u1ea1n kh\u00f4ng th\u1ec3 ti\u1ebfn h\u00e0nh thao t\u00e1c ti\u1ebfn giai");
            } else {
               this.game.context.showConfirm("Ti\u1ebfn giai ph\u00e1p kh\u00ed c\u00f3 t\u1ec9 l\u1ec7 nh\u1ea5t \u0111\u1ecbnh th\u1ea5t b\u1ea1i, b\u1ea1n c\u00f3 mu\u1ed1n ti\u00eau hao kh\u00f4ng?" + this.skillCosts[this.selectedIndex] + "Ph\u00e1p nguy\u00ean \u0111an' ti\u1ebfn h\u00e0nh thao t\u00e1c n\u00e0y?", 595);
            }
         } else if (result == 2) {
            this.setPendingAction((byte)3);
            if (this.skillLevels[this.selectedIndex] == 0) {
               this.game.context.showError("K\u1ef9 n\u0103ng kh\u00f4ng t\u1ed3n t\u1ea1i kh\u00f4ng th\u1ec3 kh\u00f3a");
            } else if (this.slotLocked[this.selectedIndex] == 1) {
               this.game.context.showError("\u0110\u00e3 kh\u00f3a, h\u00e3y ch\u1ecdn thao t\u00e1c kh\u00e1c");
            } else {
               this.game.context.showConfirm("K\u1ef9 n\u0103ng sau khi kh\u00f3a m\u1ed7i l\u1ea7n ti\u1ebfn h\u00e0nh tr\u00f9ng ch\u00fa ph\u00e1p kh\u00ed y\u00eau c\u1ea7u kh\u1ea5u tr\u1eeb s\u1ed1 l\u01b0\u1ee3ng 'T\u00e2m t\u1ecfa h\u1ed3' t\u01b0\u01a1ng \u1ee9ng, b\u1ea1n c\u00f3 mu\u1ed1n ti\u1ebfp t\u1ee5c kh\u00f4ng? ", 595);
            }
         } else if (result == 3) {
            // Unlock sends the same action code 3 as lock; the slot's locked flag decides which of
            // the two it is.
            this.setPendingAction((byte)3);
            if (this.skillLevels[this.selectedIndex] == 0) {
               this.game.context.showError("K\u1ef9 n\u0103ng kh\u00f4ng t\u1ed3n t\u1ea1i kh\u00f4ng th\u1ec3 m\u1edf kh\u00f3a");
            } else if (this.slotLocked[this.selectedIndex] != 1) {
               this.game.context.showError("Ch\u01b0a kh\u00f3a \u0111\u1ecbnh, h\u00e3y ch\u1ecdn thao t\u00e1c kh\u00e1c");
            } else {
               this.submitRequest(this.pendingAction, this.pendingParam, this.selectedIndex, (byte)0);
            }
         }

         this.game.nextScreen = 29;
         this.mode = 0;
      }
   }

   /**
    * True when any slot has a tier above 1 and is not locked.
    */
   private boolean hasUpgradeableSkill() {
      boolean found = false;

      for(int slot = 0; slot < 5; ++slot) {
         if (this.skillTiers[slot] > 1 && this.slotLocked[slot] == 0) {
            found = true;
         }
      }

      return found;
   }

   private void handleSoftKey(int keyCode) {
      switch(keyCode) {
      // -7 is the right soft key: leaves this screen and opens menu 0 for the UI actor's target.
      case -7:
         this.game.nextScreen = 0;
         this.game.context.openDialog((byte)0, GameContext.playerEntityId, -1);
         break;
      // -6, -5 are the left soft key and the select key: each opens a new option menu.
      case -6:
      case -5:
         if (this.game.optionMenu != null) {
            this.game.optionMenu = null;
         }

         this.game.optionMenu = new OptionMenu2(menuOptions);
         this.mode = 1;
         return;
      // Arrow keys -4 right, -3 left, -2 down, -1 up are looked up in columns 2, 0, 3 and 1 of
      // transitionTable.
      case -4:
         this.setSelected(this.transitionTable[this.selectedIndex][2]);
         return;
      case -3:
         this.setSelected(this.transitionTable[this.selectedIndex][0]);
         return;
      case -2:
         this.setSelected(this.transitionTable[this.selectedIndex][3]);
         return;
      case -1:
         this.setSelected(this.transitionTable[this.selectedIndex][1]);
         return;
      default:
         break;
      }

   }

   /**
    * Slots 0 and 1 form the top row, 2 sits in the middle, and 3 and 4 form the bottom row, 33
    * pixels apart vertically.
    */
   private void initSlots() {
      this.slotPositions[0][0] = 25;
      this.slotPositions[0][1] = 32;
      this.slotPositions[1][0] = 105;
      this.slotPositions[1][1] = 32;
      this.slotPositions[2][0] = 65;
      this.slotPositions[2][1] = 65;
      this.slotPositions[3][0] = 25;
      this.slotPositions[3][1] = 98;
      this.slotPositions[4][0] = 105;
      this.slotPositions[4][1] = 98;
   }

   private void setSelected(byte index) {
      if (index != -1) {
         this.selectedIndex = index;
      }

   }

   /**
    * A value of -1 leaves the stored parameter as it is.
    */
   public final void setPendingParam(byte param) {
      if (param != -1) {
         this.pendingParam = param;
      }

   }

   public final void setPendingAction(byte action) {
      this.pendingAction = action;
   }

   /**
    * Payload is four bytes: action, param, slot, code, sent with command 595. Returns the result
    * of send.
    */
   public final boolean submitRequest(byte action, byte param, byte slot, byte code) {
      this.game.context.outBuffer.rewind();
      this.game.context.outBuffer.writeByte(action);
      this.game.context.outBuffer.writeByte(param);
      this.game.context.outBuffer.writeByte(slot);
      this.game.context.outBuffer.writeByte(code);
      return this.game.context.connection.send(595, this.game.context.outBuffer.toByteArray());
   }

   /**
    * Status 1 gives the whole slot state. Any other status gives a code and a message: code 1 asks
    * for confirmation under 595, anything else is shown as an error.
    */
   public final void readState() {
      byte status;
      if ((status = this.game.context.reader.readByte()) == 1) {
         for(int slot = 0; slot < 5; ++slot) {
            this.slotReady[slot] = this.game.context.reader.readByte();
            // Fields are present only for open slots, and skill fields only when the level is
            // non-zero. Otherwise the old values stay in the arrays.
            if (this.slotReady[slot] == 1) {
               this.skillLevels[slot] = this.game.context.reader.readInt();
               if (this.skillLevels[slot] != 0) {
                  this.skillIcons[slot] = this.game.context.reader.readShort();
                  this.skillNames[slot] = this.game.context.reader.readString();
                  this.skillTiers[slot] = this.game.context.reader.readByte();
                  this.skillCosts[slot] = this.game.context.reader.readByte();
                  this.skillDescriptions[slot] = this.game.context.reader.readString();
                  this.slotLocked[slot] = this.game.context.reader.readByte();
                  this.slotTypes[slot] = this.game.context.reader.readByte();
               }
            }
         }

         this.orbCount = this.game.context.reader.readByte();
         this.herbCount = this.game.context.reader.readByte();
      } else {
         this.pendingCode = this.game.context.reader.readByte();
         if (this.pendingCode == 1) {
            this.game.context.showConfirm(this.game.context.reader.readString(), 595);
         } else {
            this.game.context.showError(this.game.context.reader.readString());
         }
      }

   }
}
