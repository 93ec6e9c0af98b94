/*
 * A singleton reward screen for card top-ups. load() reads a packet from the shared reader into
 * parallel per-page arrays, pads them with -1 placeholder cells, maps the mode byte to one of
 * three screen codes (-36, -35, -34) and hands that code to dispatchCommand and to the screen.
 * paint, dispatchKey and dispatchCommand each switch on that code to pick a layout, key handler or
 * item-id upload. All of them share cursor, scrollRow, cellSize and visibleCells. bind must run
 * before any other call, because every other method uses the context objects it stores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RechargeMenu {
   /**
    * Set by load from the first packet byte. Values 7, 8 and 9 choose a screen; any other value
    * leaves the command at 0, which no switch in this class handles.
    */
   public byte mode = 0;
   private Screen2 screen = null;
   private GameContext controller = null;
   private PacketBuffer packet = null;
   private PacketBuffer reader = null;
   private NetworkConnection connection = null;
   /**
    * Pixel side of one grid square. sendAllCells sets it to 20, and the other two send methods set
    * it to 25; the paint methods use cellSize + 5 as the grid pitch.
    */
   private int cellSize = 30;
   /**
    * Item values per [page][item], also used as image ids and as the shorts sent by the send
    * methods. -1 marks a padding cell. limits, ids, names, types, bindFlags and extras use the
    * same indexing and the same lengths per page.
    */
   private int[][] values;
   private int[][] limits;
   private int[][] ids;
   private byte[][] types;
   /**
    * Linear cell index: column is cursor % columns and row is cursor / columns. On the first-time
    * screen it stays between 0 and 5.
    */
   private int cursor = 0;
   private int[] prices;
   private String[][] names;
   private String startDate;
   private String endDate;
   private String introText = "Nạp thẻ lần đầu, tặng quà cực đã, lần đầu nạp thẻ lập tức tặng: Tiểu hà mã và nhiều phần quà khác nhau";
   private byte itemCount;
   private byte[][] bindFlags;
   private int[][] extras;
   /**
    * Set when a paint method finds an overlay active. The next -7 key clears the flag and keeps
    * this screen, instead of returning to the previous one.
    */
   private boolean exitPending;
   private byte pageCount;
   private int columns = 6;
   /**
    * Number of cells drawn at once, always a multiple of columns as set here. load also reads it
    * to pad mode 7 pages, so its value at that moment decides the padding.
    */
   private int visibleCells = 18;
   /**
    * Index of the first grid row shown. The paint methods subtract it from the cursor row to place
    * the cursor on screen.
    */
   private int scrollRow = 0;
   private static RechargeMenu instance = null;

   private RechargeMenu() {
   }

   public static final RechargeMenu getInstance() {
      if (instance == null) {
         instance = new RechargeMenu();
      }

      return instance;
   }

   /**
    * Caches the writer, reader and connection of the screen's context. load, the send methods and
    * selectCell dereference these fields, so they fail until this has run.
    */
   public final void bind(Screen2 screen) {
      this.screen = screen;
      this.controller = screen.context;
      this.packet = screen.context.writer;
      this.reader = screen.context.reader;
      this.connection = screen.context.connection;
   }

   /**
    * Resets the layout for a screen code and uploads the item ids that screen shows. load calls it
    * with the code mapped from the mode; code 0 and unknown codes change nothing.
    */
   public final void dispatchCommand(int command) {
      switch (command) {
      case -36:
          sendAllCells();
          break;
      case -35:
          sendRowLayout();
          return;
      case -34:
          resetToFirstRow();
          return;
      default:
          break;
      }

   }

   /**
    * Layout with two visible rows of 25-pixel cells (12 cells when columns is 6). Only page 0 is
    * sent, and each int is narrowed to a short, so a -1 padding cell is sent as -1.
    */
   private void sendRowLayout() {
      this.cellSize = 25;
      this.scrollRow = 0;
      this.visibleCells = this.columns * 2;
      this.cursor = 0;
      short[] itemIds = new short[this.values[0].length];

      for(int i = 0; i < this.values[0].length; ++i) {
         itemIds[i] = (short)this.values[0][i];
      }

      this.controller.sendShortList((byte)4, itemIds, true);
   }

   /**
    * Layout with three visible rows of 20-pixel cells. Every page is flattened in page order: two
    * pages of 6 cells give 12 shorts, page 0 first. Each value makes a round trip through String
    * and parseInt before it is narrowed to a short.
    */
   private void sendAllCells() {
      this.cellSize = 20;
      this.scrollRow = 0;
      this.visibleCells = this.columns * 3;
      this.cursor = 0;
      Vector vector = new Vector();

      int i;
      for(i = 0; i < this.values.length; ++i) {
         for(int j = 0; j < this.values[i].length; ++j) {
            vector.addElement(String.valueOf(this.values[i][j]));
         }
      }

      short[] itemIds = new short[vector.size()];

      for(i = 0; i < vector.size(); ++i) {
         itemIds[i] = (short)Integer.parseInt(vector.elementAt(i).toString());
      }

      this.controller.sendShortList((byte)4, itemIds, true);
   }

   /**
    * Like sendRowLayout, but scrollRow and visibleCells keep their current values, since the
    * first-time screen has only one row and no scrolling.
    */
   private void resetToFirstRow() {
      this.cursor = 0;
      this.cellSize = 25;
      short[] itemIds = new short[this.values[0].length];

      for(int i = 0; i < this.values[0].length; ++i) {
         itemIds[i] = (short)this.values[0][i];
      }

      this.controller.sendShortList((byte)4, itemIds, true);
   }

   /**
    * screen.command is the code that load passed to setCommand, so painting follows the mode of
    * the last packet read.
    */
   public final void paint(Graphics g) {
      switch(this.screen.command) {
      case -36:
          paintRecharge(g);
          break;
      case -35:
          paintRecurring(g);
          return;
      case -34:
          paintFirstTime(g);
          return;
      default:
          break;
      }

   }

   public final void drawLabel(Graphics g, String text, int x, int y) {
      this.screen.drawText(text, x, y, g, 16762624);
   }

   /**
    * Each page is one grid row with its price. Three rows are drawn, starting at page scrollRow,
    * with up to columns cells each.
    */
   private void paintRecharge(Graphics g) {
      if (this.screen.isOverlayActive(g)) {
         this.exitPending = true;
         return;
      }

      this.drawHeader("Tích lũy nạp thẻ", g);
      UiPainter.drawScrollingLabel("Nạp thẻ lần đầu, tặng quà cực đã", 160 - (UiPainter.measureText("Nạp thẻ lần đầu, tặng quà cực đã") >> 1), 25 + GameConfig.lineHeight, 320, GameConfig.lineHeight, 16762624, g);
      UiPainter.drawScrollingLabel("Thời gian tích lũy nạp thẻ:", 160 - (UiPainter.measureText("Thời gian tích lũy nạp thẻ:") >> 1), 25 + (GameConfig.lineHeight << 1), 320, GameConfig.lineHeight, 16762624, g);
      UiPainter.drawScrollingLabel("" + this.startDate + "-" + this.endDate, 5, 25 + (GameConfig.lineHeight << 1) + GameConfig.lineHeight, 320, GameConfig.lineHeight, 16762624, g);
      UiPainter.drawScrollingLabel("Nạp thẻ có thể nhận được các vật phẩm sau", 160 - (UiPainter.measureText("Nạp thẻ có thể nhận được các vật phẩm sau") >> 1), 25 + (GameConfig.lineHeight << 2), 320, GameConfig.lineHeight, 16762624, g);
      // The grid starts one line below the fourth text line, which itself sits four line heights
      // below the 25-pixel title bar.
      int top = 25 + (GameConfig.lineHeight << 2) + GameConfig.lineHeight;
      // Right-aligns the grid in the 320-pixel width: with 6 columns and 20-pixel cells, left is
      // 320 - 6 * 25 = 170.
      int left = 320 - this.columns * (this.cellSize + 5);

      for (byte row = 0; row < 3; ++row) {
         for (byte col = 0; col < this.columns; ++col) {
            g.setColor(16762624);
            g.drawRect(left + col * (this.cellSize + 5), top + row * (this.cellSize + 5), this.cellSize, this.cellSize);
            // Outlines are drawn for all three rows and every column. Only cells that exist in a
            // page get the price label and an image.
            if (this.scrollRow + row >= this.values.length || col >= this.values[row + this.scrollRow].length) {
               continue;
            }
            // The row's price label sits left of the grid in the 320 - left pixels free there. It
            // is redrawn for each filled cell of the row at the same spot.
            UiPainter.drawScrollingLabel("Na\u0323p the\u0309" + this.prices[this.scrollRow + row] + "Xu:", 5, top + row * (this.cellSize + 5), 320 - left, GameConfig.lineHeight, 16762624, g);
            int itemId;
            if ((itemId = this.values[row + this.scrollRow][col]) != -1) {
               // (cellSize - 16) >> 1 centres a 16-pixel icon: for a 20-pixel cell the offset is
               // 2.
               this.screen.drawItemImage(String.valueOf(itemId), left + col * (this.cellSize + 5) + (this.cellSize - 16 >> 1), top + (this.cellSize - 16 >> 1) + row * (this.cellSize + 5), g);
            }
         }
      }

      // The cursor row is shown relative to the scroll: cursor 13 with 6 columns and scrollRow 1
      // lands in column 1, screen row 1.
      this.drawCursor(left + this.cursor % this.columns * (this.cellSize + 5), top + (this.cursor / this.columns - this.scrollRow) * (this.cellSize + 5), this.cellSize + 2, this.cellSize + 2, g);
      // The cursor may point past the last page, past a short page's length, or at a -1 padding
      // cell. In each of those cases no name label is drawn.
      if (this.cursor < this.values.length * this.columns && this.cursor % this.columns < this.values[this.cursor / this.columns].length && this.values[this.cursor / this.columns][this.cursor % this.columns] != -1) {
         this.drawLabel(g, this.names[this.cursor / this.columns][this.cursor % this.columns], left + this.cursor % 6 * (this.cellSize + 5) + (this.cellSize - 16 >> 1) + GameConfig.labelOffset, top + (this.cellSize - 16 >> 1) + GameConfig.labelOffset);
      }

   }

   /**
    * Shows only page 0, laid out flat across visibleCells cells at x 72 and offset by scrollRow *
    * columns. With scrollRow 1 and 6 columns, cell 7 shows item 13 in column 1, row 1.
    */
   private void paintRecurring(Graphics g) {
      if (this.screen.isOverlayActive(g)) {
         this.exitPending = true;
         return;
      }

      this.drawHeader("Nạp thẻ tuần hoàn", g);
      UiPainter.drawScrollingLabel("Nạp thẻ lần đầu, tặng quà cực đã", 160 - (UiPainter.measureText("Nạp thẻ lần đầu, tặng quà cực đã") >> 1), 25 + GameConfig.lineHeight, 320, GameConfig.lineHeight, 16762624, g);
      UiPainter.drawScrollingLabel("Thời gian nạp thẻ tuần hoàn", 160 - (UiPainter.measureText("Thời gian nạp thẻ tuần hoàn") >> 1), 25 + (GameConfig.lineHeight << 1), 320, GameConfig.lineHeight, 16762624, g);
      UiPainter.drawScrollingLabel("" + this.startDate + "-" + this.endDate, 5, 25 + (GameConfig.lineHeight << 1) + GameConfig.lineHeight, 320, GameConfig.lineHeight, 16762624, g);
      UiPainter.drawScrollingLabel("Nạp thẻ có thể nhận được các vật phẩm sau", 160 - (UiPainter.measureText("Nạp thẻ có thể nhận được các vật phẩm sau") >> 1), 25 + (GameConfig.lineHeight << 2), 320, GameConfig.lineHeight, 16762624, g);
      // This grid starts one line height lower than the recharge grid.
      int top = 25 + (GameConfig.lineHeight << 2) + (GameConfig.lineHeight << 1);

      for (byte cell = 0; cell < this.visibleCells; ++cell) {
         g.setColor(16762624);
         g.drawRect(72 + cell % this.columns * (this.cellSize + 5), top + cell / this.columns * (this.cellSize + 5), this.cellSize, this.cellSize);
         int itemId;
         if (cell + this.scrollRow * this.columns < this.values[0].length && (itemId = this.values[0][this.scrollRow * this.columns + cell]) != -1) {
            this.screen.drawItemImage(String.valueOf(itemId), 72 + cell % this.columns * (this.cellSize + 5) + (this.cellSize - 16 >> 1), top + (this.cellSize - 16 >> 1) + cell / this.columns * (this.cellSize + 5), g);
         }
      }

      this.drawCursor(72 + this.cursor % this.columns * (this.cellSize + 5), top + (this.cursor / this.columns - this.scrollRow) * (this.cellSize + 5), this.cellSize + 2, this.cellSize + 2, g);
      if (this.cursor < this.values[0].length && this.values[0][this.cursor] != -1) {
         this.drawLabel(g, this.names[0][this.cursor], 72 + this.cursor % 6 * (this.cellSize + 5) + (this.cellSize - 16 >> 1) + GameConfig.labelOffset, top + (this.cellSize - 16 >> 1) + GameConfig.labelOffset);
      }

   }

   /**
    * Shows the wrapped intro text and a single row of six cells near the bottom. The row's top is
    * 213 - cellSize - lineHeight, so it rises as cells grow.
    */
   private void paintFirstTime(Graphics g) {
      if (this.screen.isOverlayActive(g)) {
         this.exitPending = true;
         return;
      }

      int top = 0;
      this.drawHeader("Lần đầu nạp thẻ", g);
      // The text is inset by two line heights on the left and is four line heights narrower than
      // the screen.
      UiPainter.drawWrappedTextLines(this.introText, GameConfig.lineHeight << 1, 25 + GameConfig.lineHeight, 320 - (GameConfig.lineHeight << 2), 0, 16762624, g);
      top = 213 - this.cellSize - GameConfig.lineHeight;

      // Always six cells, matching the mode 9 padding of at least columns items.
      for (byte cell = 0; cell < 6; ++cell) {
         g.setColor(16762624);
         g.drawRect(72 + cell % 6 * (this.cellSize + 5), top, this.cellSize, this.cellSize);
         if (cell < this.values[0].length && this.values[0][cell] != -1) {
            this.screen.drawItemImage(String.valueOf(this.values[0][cell]), 72 + cell % 6 * (this.cellSize + 5) + (this.cellSize - 16 >> 1), top + (this.cellSize - 16 >> 1), g);
         }
      }

      // There is only one row here, so the cursor needs no row or scroll offset.
      this.drawCursor(72 + this.cursor % 6 * (this.cellSize + 5), top, this.cellSize + 2, this.cellSize + 2, g);
      if (this.cursor < this.values[0].length && this.values[0][this.cursor] != -1) {
         this.drawLabel(g, this.names[0][this.cursor], 72 + this.cursor % 6 * (this.cellSize + 5) + (this.cellSize - 16 >> 1) + GameConfig.labelOffset, top + (this.cellSize - 16 >> 1) + GameConfig.labelOffset);
      }

   }

   /**
    * Routes keys with the same screen code that paint uses, so the active handler always matches
    * the drawn layout.
    */
   public final void dispatchKey(int key) {
      byte screenCode = this.screen.command;
      switch (screenCode) {
      case -36:
          handleRechargeKeys(key);
          break;
      case -35:
          handleRecurringKeys(key);
          return;
      case -34:
          handleFirstTimeKeys(key);
          return;
      default:
          break;
      }

   }

   /**
    * Key -7 leaves the screen, -6 opens the recharge panel, -4 and -3 move the cursor within a row
    * without wrapping, -2 and -1 change rows with scrolling, and 48 selects a cell.
    */
   private void handleRecurringKeys(int key) {
      switch (key) {
         case -7:
            // keyLocked is cleared on every -7, including the press that only clears exitPending.
            this.controller.keyLocked = false;
            if (this.exitPending) {
               this.exitPending = false;
               return;
            }

            this.screen.changeState(this.screen.previousScreen, true);
            return;
         case -6:
            this.controller.openRechargePanel();
            return;
         case -4:
            if (this.cursor % this.columns != this.columns - 1) {
               ++this.cursor;
               return;
            }
            break;
         case -3:
            if (this.cursor % this.columns != 0) {
               --this.cursor;
               return;
            }
            break;
         case -2:
            // Page 0 is padded to whole rows in mode 7, so limits[0].length / columns is its row
            // count. An 18-cell page has 3 rows, so moving down is allowed from rows 0 and 1.
            if (this.cursor / this.columns < this.limits[0].length / this.columns - 1) {
               // The view scrolls when the cursor is on the last visible row and more rows remain.
               // With 12 visible cells (2 rows), scrollRow 0 and 3 rows, a down press from row 1
               // sets scrollRow to 1.
               if (this.cursor / this.columns == this.scrollRow + this.visibleCells / this.columns - 1 && this.scrollRow + this.visibleCells / this.columns != this.limits[0].length / this.columns) {
                  ++this.scrollRow;
               }

               this.cursor += this.columns;
               return;
            }
            break;
         case -1:
            if (this.cursor / this.columns > 0) {
               // The view scrolls back only when the cursor is on the top visible row, so
               // scrollRow never goes below 0.
               if (this.cursor / this.columns == this.scrollRow && this.scrollRow > 0) {
                  --this.scrollRow;
               }

               this.cursor -= this.columns;
               return;
            }
            break;
         case 48:
            // Only a real item can be selected. keyLocked stays set until the next -7 key.
            if (this.cursor < this.values[0].length && this.values[0][this.cursor] != -1) {
               this.controller.keyLocked = true;
               this.selectCell(0, this.cursor);
            }
            break;
         default:
            break;
      }

   }

   private void handleRechargeKeys(int key) {
      switch (key) {
         case -7:
            this.controller.keyLocked = false;
            if (this.exitPending) {
               this.exitPending = false;
               return;
            }

            this.screen.changeState(this.screen.previousScreen, true);
            return;
         case -6:
            this.controller.openRechargePanel();
            return;
         case -4:
            if (this.cursor % this.columns != this.columns - 1) {
               ++this.cursor;
               return;
            }
            break;
         case -3:
            if (this.cursor % this.columns != 0) {
               --this.cursor;
               return;
            }
            break;
         case -2:
            // Each page is one row here, so the cursor can move down through pageCount rows.
            if (this.cursor / this.columns < this.pageCount - 1) {
               if (this.cursor / this.columns == this.scrollRow + this.visibleCells / this.columns - 1 && this.scrollRow + this.visibleCells / this.columns != this.limits[0].length / this.columns) {
                  ++this.scrollRow;
               }

               this.cursor += this.columns;
               return;
            }
            break;
         case -1:
            if (this.cursor / this.columns > 0) {
               if (this.cursor / this.columns == this.scrollRow && this.scrollRow > 0) {
                  --this.scrollRow;
               }

               this.cursor -= this.columns;
               return;
            }
            break;
         case 48:
            // Same bounds and placeholder checks as the name label in paintRecharge, so selectCell
            // never indexes past a short page.
            if (this.cursor / this.columns < this.values.length && this.cursor % this.columns < this.values[this.cursor / this.columns].length && this.values[this.cursor / this.columns][this.cursor % this.columns] != -1) {
               this.controller.keyLocked = true;
               this.selectCell(this.cursor / this.columns, this.cursor % this.columns);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Only left and right move the cursor, which is clamped to the six cells of the single row; up
    * and down are ignored.
    */
   private void handleFirstTimeKeys(int key) {
      switch (key) {
         case -7:
            this.controller.keyLocked = false;
            if (this.exitPending) {
               this.exitPending = false;
               return;
            }

            this.screen.changeState(this.screen.previousScreen, true);
            return;
         case -6:
            this.controller.openRechargePanel();
            return;
         case -4:
            // The cursor is moved first and then pulled back, so a press at cell 5 leaves it at 5.
            ++this.cursor;
            if (this.cursor > 5) {
               this.cursor = 5;
               return;
            }
            break;
         case -3:
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 0;
               return;
            }
            break;
         case 48:
            // Only the cells holding page 0's items open.
            if (this.cursor < this.values[0].length) {
               this.controller.keyLocked = true;
               this.selectCell(0, this.cursor);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Reads, in order: the mode byte; four strings (only the middle two are kept, as dates) unless
    * the mode is 8; the page count byte; then per page an int price and an item count byte,
    * followed per received item by int, int, int, string, byte, byte, int. The reader must be
    * positioned at this packet.
    */
   public final void load() {
      this.controller.setState(GameContext.STATE_READY);
      this.mode = this.reader.readByte();
      if (this.mode != 8) {
         this.reader.readString();
         this.startDate = this.reader.readString();
         this.endDate = this.reader.readString();
         this.reader.readString();
      }

      this.pageCount = this.reader.readByte();
      // A negative page count becomes zero; an empty page 0 is supplied after reading so that
      // paint and send code can index it.
      if (this.pageCount < 0) {
         this.pageCount = 0;
      }
      this.values = new int[this.pageCount][];
      this.limits = new int[this.pageCount][];
      this.ids = new int[this.pageCount][];
      this.names = new String[this.pageCount][];
      this.types = new byte[this.pageCount][];
      this.bindFlags = new byte[this.pageCount][];
      this.extras = new int[this.pageCount][];
      this.prices = new int[this.pageCount];

      for (byte page = 0; page < this.pageCount; ++page) {
         this.prices[page] = this.reader.readInt();
         this.itemCount = this.reader.readByte();
         if (this.itemCount < 0) {
            this.itemCount = 0;
         }
         byte received = this.itemCount;
         int size = this.itemCount;
         // pad the page so it fills whole rows of the grid
         if (this.mode == 7) {
            if (size < this.visibleCells) {
               size = this.visibleCells;
            } else {
               size = (size / this.columns + 1) * this.columns;
            }
         } else if (this.mode == 9) {
            size = Math.max(size, this.columns);
         }
         this.itemCount = (byte)size;

         this.values[page] = new int[size];
         this.limits[page] = new int[size];
         this.ids[page] = new int[size];
         this.names[page] = new String[size];
         this.types[page] = new byte[size];
         this.bindFlags[page] = new byte[size];
         this.extras[page] = new int[size];

         // Received slots are read from the stream in field order. The remaining slots get -1, or
         // an empty name, which every paint and key check treats as an empty cell.
         for (int item = 0; item < size; ++item) {
            if (item < received) {
               this.values[page][item] = this.reader.readInt();
               this.limits[page][item] = this.reader.readInt();
               this.ids[page][item] = this.reader.readInt();
               this.names[page][item] = this.reader.readString();
               this.types[page][item] = this.reader.readByte();
               this.bindFlags[page][item] = this.reader.readByte();
               this.extras[page][item] = this.reader.readInt();
            } else {
               this.values[page][item] = -1;
               this.limits[page][item] = -1;
               this.ids[page][item] = -1;
               this.names[page][item] = "";
               this.types[page][item] = -1;
               this.bindFlags[page][item] = -1;
               this.extras[page][item] = -1;
            }
         }
      }

      if (this.pageCount == 0) {
         this.values = new int[][] { new int[0] };
         this.limits = new int[][] { new int[0] };
         this.names = new String[][] { new String[0] };
      }

      // map the received mode to the screen code of the matching page
      int command = 0;
      switch (this.mode) {
      case 7:
          command = -35;
          break;
      case 8:
          command = -34;
          break;
      case 9:
          command = -36;
          break;
      default:
          break;
      }

      // Resets the cursor and cell size for the chosen screen and uploads its ids before the
      // screen switches to that code.
      this.dispatchCommand(command);
      this.screen.setCommand((byte)command);
   }

   /**
    * Copies one cell into the shared context: the id is narrowed to a byte and the extra to a
    * short. itemEnabled is false only when the bind flag is 0.
    */
   private void selectCell(int row, int col) {
      this.screen.context.setItemInfo((byte)4, (byte)this.ids[row][col], this.limits[row][col]);
      this.screen.context.itemName = this.names[row][col];
      this.screen.context.itemValue = this.values[row][col];
      this.screen.context.itemId = (short)this.extras[row][col];
      if (this.bindFlags[row][col] == 0) {
         this.screen.context.itemEnabled = false;
         return;
      }

      this.screen.context.itemEnabled = true;
   }

   /**
    * Rewinds the writer so the packet holds only the request byte, sends it with code 609 and
    * returns the result of sendPacket. The state is set to waiting before sending.
    */
   public final boolean sendRequest(byte requestType) {
      this.controller.setState(GameContext.STATE_WAITING);
      this.packet.rewind();
      this.packet.writeByte(requestType);
      return this.connection.sendPacket(609, this.packet.toByteArray());
   }

   /**
    * Alternates two frames by frameCounter: frames 0 to 2 draw the corner marks on and just
    * outside the box, frames 3 to 5 draw them inset by 1 and 2 pixels. The result is a pulse with
    * a period of six frames.
    */
   public final void drawCursor(int x, int y, int w, int h, Graphics g) {
      g.setColor(255, 255, 0);
      if (GameContext.frameCounter % 6 < 3) {
         UiPainter.drawCornerMarks(x, y, w - 1, h - 1, 3, g);
         UiPainter.drawCornerMarks(x - 1, y - 1, w + 1, h + 1, 4, g);
         return;
      }

      UiPainter.drawCornerMarks(x + 2, y + 2, w - 5, h - 5, 4, g);
      UiPainter.drawCornerMarks(x + 1, y + 1, w - 3, h - 3, 3, g);
   }

   /**
    * Fills the body below the 25-pixel title bar, draws the bar and its centred title, then the
    * footer with its two soft-key labels.
    */
   public final void drawHeader(String title, Graphics g) {
      UiPainter.drawBox(0, 25, 320, 189, 1184274, g);
      UiPainter.drawPanelFrame(0, 0, 320, 25, 2828325, g);
      UiPainter.drawString(title, 160, 5, GameConfig.anchorTopCenter, -1, 16762624, g);
      UiPainter.drawFooter("Na\u0323p the\u0309", "Tr\u1edf l\u1ea1i", g);
   }
}
