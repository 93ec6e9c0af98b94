import javax.microedition.lcdui.Graphics;

/**
 * Challenge list with three tabs, each tab holding its own scroll list of names.
 */
public final class ChallengeListScreen {
   private Screen2 game = null;
   private GameContext menu = null;
   private PacketBuffer network = null;
   private TabBar tabBar = null;
   private ScrollList list0 = null;
   private ScrollList list1 = null;
   private ScrollList list2 = null;
   private String[] tabNames = null;
   private String[] names0;
   private String[] names1;
   private String[] names2;

   public ChallengeListScreen(Screen2 game) {
      this.game = game;
      this.menu = game.context;
      this.network = this.menu.packetBuffer;
   }

   public final void initLists() {
      this.tabNames = new String[]{"\u0110\u00f4ng ba\u0301 h\u00e2\u0300u", "B\u0103\u0301c ba\u0301 h\u00e2\u0300u", "Nam ba\u0301 h\u00e2\u0300u"};
      this.tabBar = new TabBar(this.tabNames, 0, 37, 320, 20);
      this.list0 = new ScrollList();
      this.list0.setItemsWithColor(this.names0, -1);
      this.list0.visible = false;
      // Lists start just below the tab bar, with 2 pixels of gap, and fill the rest of a 189-pixel
      // area.
      this.list0.setBounds(14, this.tabBar.tabY + this.tabBar.tabHeight + 2, 292, 189 - this.tabBar.tabHeight - 2, GameConfig.lineHeight);
      this.list0.layout();
      this.list1 = new ScrollList();
      this.list1.setItemsWithColor(this.names1, -1);
      this.list1.visible = false;
      this.list1.setBounds(14, this.tabBar.tabY + this.tabBar.tabHeight + 2, 292, 189 - this.tabBar.tabHeight - 2, GameConfig.lineHeight);
      this.list1.layout();
      this.list2 = new ScrollList();
      this.list2.richRows = true;
      this.list2.setItemsWithColor(this.names2, 16777215);
      this.list2.visible = false;
      // Rich rows use a row height of 4 pixels more than the standard line height.
      this.list2.setBounds(14, this.tabBar.tabY + this.tabBar.tabHeight + 2, 292, 189 - this.tabBar.tabHeight - 2, GameConfig.lineHeight + 4);
      this.list2.layout();
   }

   public final void paint(Graphics graphics) {
      if (this.game.screenId == -37) {
         this.game.drawTitle("Danh s\u00e1ch khi\u00eau chi\u1ebfn", graphics);
         this.tabBar.paint(graphics);
         switch(this.tabBar.getSelected()) {
         case 0:
            this.list0.paint(graphics);
            return;
         case 1:
            this.list1.paint(graphics);
            return;
         case 2:
            this.list2.paint(graphics);
         default:
         }
      }
   }

   /**
    * Command 618 carries three sections. Each section is a skipped byte, a title, a count, and
    * then names.
    */
   public final void loadData(int command) {
      if (command == 618) {
         this.menu.setScreen(GameContext.challengeListScreen);
         this.network.readByte();
         String title = this.network.readString();
         byte count = this.readCount();
         // Index 0 holds the title and rows 1 to count the count names.
         this.names0 = new String[count + 1];
         this.names0[0] = title;

         for(byte row = 1; row <= count; ++row) {
            this.names0[row] = this.network.readString();
         }

         this.network.readByte();
         title = this.network.readString();
         count = this.readCount();
         this.names1 = new String[count + 1];
         this.names1[0] = title;

         for(byte row = 1; row <= count; ++row) {
            this.names1[row] = this.network.readString();
         }

         this.network.readByte();
         title = this.network.readString();
         count = this.readCount();
         this.names2 = new String[count + 1];
         this.names2[0] = title;

         for(byte row = 1; row <= count; ++row) {
            this.names2[row] = this.network.readString();
         }

         this.initLists();
      }

   }

   /**
    * Negative counts are treated as 0, which gives an array of size 1 holding only the title.
    */
   private byte readCount() {
      byte count = this.network.readByte();
      return count < 0 ? 0 : count;
   }

   public final void handleKey(int keyCode) {
      if (this.game.screenId == -37) {
         // -7 goes back to the pending screen and releases all the lists; the lists have to be
         // rebuilt through loadData before this screen is used again.
         if (keyCode == -7) {
            this.game.changeState(this.game.previousScreen, false);
            this.dispose();
         } else {
            this.tabBar.handleKey(keyCode);
            if (this.tabBar.handled) {
               switch(this.tabBar.getSelected()) {
               case 0:
                  this.list0.handleKey(keyCode);
                  // When the list hides itself, focus goes back to the tab bar.
                  if (!this.list0.visible) {
                     this.tabBar.handled = false;
                  }
                  break;
               case 1:
                  this.list1.handleKey(keyCode);
                  if (!this.list1.visible) {
                     this.tabBar.handled = false;
                  }
                  break;
               case 2:
                  this.list2.handleKey(keyCode);
                  if (!this.list2.visible) {
                     this.tabBar.handled = false;
                  }
               }
            }
         }
      }

   }

   public final void dispose() {
      this.tabBar.release();
      this.tabBar = null;
      this.list0.clear();
      this.list0 = null;
      this.list1.clear();
      this.list1 = null;
      this.list2.clear();
      this.list2 = null;
   }
}
