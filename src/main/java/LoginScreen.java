/*
 * Drives the login flow around a LoginScreen2 view: it paints and routes keys for the menu (screen
 * 0), the waiting and result screen (7) and the network settings (10), builds the stored-login,
 * register, init and code-login requests in outBuffer for Engine, and parses the answers that
 * reach handleMessage. A byte stage picks which dialog covers the current screen and which keys it
 * accepts. Answers set message, stage, GameConfig.downloadUrl and the two server tables. The next
 * key press on screen 7 acts on them by showing the server list, reopening the login form, or
 * opening the download URL and exiting. Static flags on LoginScreen2 (connecting, pendingLogin)
 * and fields of GameConfig carry state between this class, its view and the background threads it
 * starts.
 */
import javax.microedition.lcdui.Graphics;

public final class LoginScreen
  implements MessageChannel
{
  /**
   * Receives the navigation calls: opening forms, the server list or picker, the restore and the
   * refresh.
   */
  private ScreenHandler handler = null;
  /**
   * Its screen field picks what paint and handleKey do; it also holds the typed credentials and
   * the pendingAction and layer that decide how the connect screen reacts.
   */
  private LoginScreen2 loginView;
  /**
   * One row per server from readServerList: id, name, host, load label, user count and note; null
   * until a login or register answer carries a list.
   */
  private String[][] serverDetails = (String[][])null;
  /**
   * Display columns for the same servers (name, user count, load label), index-aligned with
   * serverDetails.
   */
  private String[][] serverRows = (String[][])null;
  /**
   * Text of the current dialog, set by answers and key handlers and drawn while stage is 0 to 3.
   */
  private String message = "";
  private String footer = "";
  private int frameCount = 0;
  /**
   * Dialog state: -1 none, 0 result with continue or download, 1 error dismissed by -7, 2 restore
   * running, 3 update offer on screen 7 or settings confirmation on screen 10.
   */
  private byte stage = -1;
  /**
   * True only while the background sync started by connect runs; read through isBusy.
   */
  private boolean busy = false;
  private String[] connectionOptions = null;
  /**
   * Name and password that prefill the login form, filled by startLogin, onInitResponse or a name
   * suggested by the register answer.
   */
  private String[] credentials = null;
  /**
   * Name sent in the last register request, kept so a successful answer can store it as
   * lastRegisteredName.
   */
  private String registeredName = "";
  private String suggestedName = "";
  /**
   * Byte count of the message being parsed, set by handleMessage and used by readServerList to
   * bound the server count.
   */
  private int messageLength = 0;
  
  public LoginScreen(ScreenHandler parentHandler)
  {
    this.handler = parentHandler;
    this.credentials = new String[2];
    // The connection modes 0 and 1, as MainCanvas names them when it asks at the first start.
    this.connectionOptions = new String[] { "Ma\u0323ng di \u0111\u00f4\u0323ng", "Ma\u0323ng li\u00ean th\u00f4ng" };
    this.loginView = new LoginScreen2();
  }
  
  /**
   * Drops every reference and releases the view; paint and handleKey dereference loginView, so
   * neither may run after this.
   */
  public final void release()
  {
    this.message = null;
    this.footer = null;
    this.serverDetails = ((String[][])null);
    this.serverRows = ((String[][])null);
    this.registeredName = null;
    this.suggestedName = null;
    this.connectionOptions = null;
    this.credentials = null;
    this.loginView.release();
    this.loginView = null;
  }
  
  public final void paint(Graphics graphics)
  {
    // Only screens 0, 7 and 10 are painted here; the loading animation and the footer draw over
    // whatever screen is current.
    switch (this.loginView.screen)
    {
    case 0: 
      paintMenu(graphics);
      break;
    case 7: 
      paintConnect(graphics);
      break;
    case 10: 
      paintNetworkSettings(graphics);
      break;
    }
    if (LoginScreen2.connecting) {
      UiPainter.drawLoadingAnimation(this.frameCount, graphics);
    }
    // The footer, such as the restore result, shows only while no dialog is up.
    if (this.stage == -1) {
      UiPainter.drawTimedMessage(graphics, this.footer);
    }
    this.frameCount += 1;
    // Resets just before overflow, so the animation counter never goes negative.
    if (this.frameCount >= Integer.MAX_VALUE) {
      this.frameCount = 0;
    }
  }
  
  public final void handleKey(int keyCode)
  {
    // Every key is ignored while a request waits for its answer.
    if (LoginScreen2.connecting) {
      return;
    }
    switch (this.loginView.screen)
    {
    case 0: 
      handleMenuKey(keyCode);
      break;
    case 1: 
      break;
    case 2: 
      break;
    case 3: 
      break;
    case 4: 
      break;
    case 5: 
      break;
    case 6: 
      break;
    case 7: 
      handleConnectKey(keyCode);
      break;
    case 8: 
      break;
    case 9: 
      break;
    case 10: 
      handleNetworkSettingsKey(keyCode);
    }
  }
  
  /**
   * Parses a server list from inBuffer at its current position: a flag that is skipped, an account
   * number kept in GameConfig.account[2], the account save, then a count and that many entries. An
   * entry whose load byte falls outside the five labels ends the loop; a read failure also ends
   * it, and in both cases that row and the rows after it stay null.
   */
  private void readServerList()
  {
    inBuffer.readBoolean();
    GameConfig.account[2] = String.valueOf(inBuffer.readInt());
    if (GameConfig.rememberPassword)
    {
      RecordCache.saveUserInfo();
    }
    else
    {
      // save the user info without the account name and password
      String savedName = GameConfig.account[0];
      String savedPassword = GameConfig.account[1];
      GameConfig.account[0] = "";
      GameConfig.account[1] = "";
      RecordCache.saveUserInfo();
      // Puts the name and password back in memory, so only the saved copy is blank and this
      // session keeps them.
      GameConfig.account[0] = savedName;
      GameConfig.account[1] = savedPassword;
    }
    String[] loadLabels = { "Th\u00f4ng su\u00f4\u0301t", "S\u00f4i \u0111\u00f4\u0323ng", "B\u00e2\u0323n r\u00f4\u0323n", "\u0110\u00e2\u0300y ng\u01b0\u01a1\u0300i", "Ba\u0309o tri\u0300" };
    int serverCount = inBuffer.readInt();
    // each entry takes at least 12 bytes: id, three string lengths, load and user count
    int maxServerCount = (this.messageLength - inBuffer.getPosition()) / 12;
    // Example: with a 100-byte message and the cursor at 40, at most 5 entries fit, so a count of
    // 9 is treated as 0 and both tables come out empty.
    if ((serverCount < 0) || (serverCount > maxServerCount)) {
      serverCount = 0;
    }
    this.serverDetails = new String[serverCount][6];
    this.serverRows = new String[this.serverDetails.length][3];
    try
    {
      for (int i = 0; i < this.serverDetails.length; i++)
      {
        int serverId = inBuffer.readInt();
        String name = inBuffer.readString();
        String host = inBuffer.readString();
        byte load = inBuffer.readByte();
        byte userCount = inBuffer.readByte();
        String note = inBuffer.readString();
        // load indexes loadLabels, so it must lie in 0 to 4.
        if ((load < 0) || (load >= loadLabels.length)) {
          break;
        }
        this.serverDetails[i][0] = String.valueOf(serverId);
        this.serverDetails[i][1] = name;
        this.serverDetails[i][2] = host;
        this.serverDetails[i][3] = loadLabels[load];
        this.serverDetails[i][4] = String.valueOf(userCount);
        this.serverDetails[i][5] = note;
        this.serverRows[i][0] = name;
        this.serverRows[i][1] = String.valueOf(userCount);
        this.serverRows[i][2] = loadLabels[load];
      }
    }
    catch (Exception ignored) {}
  }
  
  /**
   * Once an answer has set stage, this draws its dialog; until then it draws the view's wait
   * message. The first group of pendingAction values gets the update, download and continue
   * dialogs; any other pending action only gets the plain button dialog.
   */
  private void paintConnect(Graphics graphics)
  {
    if (this.stage >= 0)
    {
      if (((this.loginView.pendingAction == 8) && (this.loginView.layer == -1)) || (this.loginView.pendingAction == 2) || (this.loginView.pendingAction == 0))
      {
        if (this.stage == 3)
        {
          // Update offered but optional: download or play.
          UiPainter.drawDialog(graphics, this.message, "Ta\u0309i v\u00ea\u0300", "Va\u0300o tro\u0300 ch\u01a1i");
          return;
        }
        if (this.stage == 0)
        {
          // A download URL means only download is offered; without one, a missing server list
          // leaves the plain dialog and a present list offers entering the game.
          if (GameConfig.downloadUrl.equals("")) {
            if (this.serverDetails == null) {
              UiPainter.drawDialogButtons(graphics, this.message, this.stage);
            } else {
              UiPainter.drawMessageDialog(graphics, this.message, "Va\u0300o tro\u0300 ch\u01a1i", null);
            }
          } else {
            UiPainter.drawDialog(graphics, this.message, "Ta\u0309i v\u00ea\u0300", null);
          }
        }
        else if (this.stage == 1)
        {
          UiPainter.drawDialogButtons(graphics, this.message, this.stage);
        }
      }
      else {
        UiPainter.drawDialogButtons(graphics, this.message, this.stage);
      }
    }
    else
    {
      this.loginView.drawMessage(graphics);
      // handleMessage runs on the network's thread: an answer that has just set its message and
      // stage meanwhile keeps them.
      synchronized (this)
      {
        if (this.stage < 0) {
          this.message = "Ma\u0323ng l\u00f4\u0303i, trong ca\u0301ch th\u01b0\u0301c li\u00ean k\u00ea\u0301t ba\u0323n ha\u0303y thay \u0111\u00f4\u0309i thi\u00ea\u0301t l\u00e2\u0323p li\u00ean k\u00ea\u0301t ma\u0323ng.";
        }
      }
    }
  }
  
  /**
   * Acts on the dialog that paintConnect draws, using the same pendingAction test plus -9. Each
   * branch that acts puts stage back to -1 before moving on, so the dialog is gone on the next
   * paint.
   */
  private void handleConnectKey(int keyCode)
  {
    if (this.stage >= 0)
    {
      if ((this.loginView.pendingAction == 8) && (this.loginView.layer == -1) || (this.loginView.pendingAction == 2) || (this.loginView.pendingAction == 0) || (this.loginView.pendingAction == -9))
      {
        if (this.stage == 3)
        {
          // -6 or -5 downloads: the URL opens and the app exits; -7 plays on with the list read
          // from the same answer.
          if ((keyCode == -6) || (keyCode == -5))
          {
            this.stage = -1;
            UiPainter.openPlatformUrl(GameMIDlet.getInstance(), GameConfig.downloadUrl);
            GameMIDlet.getInstance().exitApp();
          }
          else if (keyCode == -7)
          {
            this.stage = -1;
            this.handler.showServerList(this.serverDetails, this.serverRows, false);
          }
        }
        else if (this.stage == 0)
        {
          if ((keyCode == -6) || (keyCode == -5))
          {
            this.stage = -1;
            // Without a download URL the next step depends on the answer: no list reopens the
            // login form, and with a list GameConfig.pickServer chooses the picker over the plain
            // list.
            if (GameConfig.downloadUrl.equals(""))
            {
              if (this.serverDetails == null)
              {
                this.loginView.setScreen((byte)8, (byte)7);
                this.handler.openForm(this, this.loginView, (byte)-1, "\u0110\u0103ng nh\u1eadp");
              }
              else if (GameConfig.pickServer)
              {
                this.stage = -1;
                this.handler.showServerPicker(this.serverDetails, this.serverRows);
              }
              else
              {
                this.stage = -1;
                this.handler.showServerList(this.serverDetails, this.serverRows, false);
              }
            }
            else
            {
              UiPainter.openPlatformUrl(GameMIDlet.getInstance(), GameConfig.downloadUrl);
              GameMIDlet.getInstance().exitApp();
            }
          }
        }
        else if ((this.stage == 1) && (keyCode == -7))
        {
          this.stage = -1;
          this.loginView.setScreen(this.loginView.pendingAction, (byte)1);
        }
      }
      else if ((keyCode == -7) && (this.stage == 1))
      {
        this.stage = -1;
        // Other pending actions: layers -11 to -2 go to screen 9; layer -13, which handleMenuKey
        // opens for action 3, goes to the menu or to screen 2 depending on transitioning; the rest
        // go to the menu.
        if ((this.loginView.layer >= -11) && (this.loginView.layer <= -2)) {
          this.loginView.setScreen((byte)9, (byte)7);
        } else if (this.loginView.layer == -13) {
          if (this.loginView.transitioning) {
            this.loginView.setScreen((byte)0, (byte)7);
          } else {
            this.loginView.setScreen((byte)2, (byte)7);
          }
          this.loginView.transitioning = false;
        } else {
          this.loginView.setScreen((byte)0, (byte)7);
        }
      }
    }
    // With pendingAction -1, -6 or -5 closes the app whatever the stage.
    if ((this.loginView.pendingAction == -1) && ((keyCode == -6) || (keyCode == -5))) {
      GameMIDlet.getInstance().exitApp();
    }
  }
  
  private void paintMenu(Graphics graphics)
  {
    this.loginView.paint(graphics);
    // 2: the restore runs; 1: the saved account was refused at the start, until Trở lại.
    if ((this.stage == 2) || (this.stage == 1)) {
      UiPainter.drawDialogButtons(graphics, this.message, this.stage);
    }
  }
  
  /**
   * Menu keys act only with no dialog and no fade running. The view maps the key to an action: 0
   * opens a form with layer -12, 1 starts the login, 2 restores, 3 opens a form with layer -13,
   * and 4 shows the server list with no servers.
   */
  private void handleMenuKey(int keyCode)
  {
    if ((this.stage < 0) && (!GameConfig.fadeActive))
    {
      byte action;
      if ((action = this.loginView.handleKey(keyCode)) == 0)
      {
        this.loginView.setScreen((byte)8, (byte)0);
        this.handler.openForm(this, this.loginView, (byte)-12, "\u0110\u0103ng nh\u1eadp");
      }
      else if (action == 1)
      {
        startLogin();
      }
      else if (action == 2)
      {
        // Stage 2 keeps the dialog up and blocks menu keys while a thread deletes and reopens the
        // record stores.
        this.message = "\u0110ang kh\u00f4i phu\u0323c...";
        this.stage = 2;
        this.handler.beginRestore();
        new Thread()
        {
          public final void run()
          {
            RecordCache.deleteAllStores();
            RecordCache.collectGarbage();
            RecordCache.openStores();
            LoginScreen.setFooter(LoginScreen.this, "Kh\u00f4i phu\u0323c tro\u0300 ch\u01a1i tha\u0300nh c\u00f4ng");
            // Setting fadeActive before stage -1 leaves no moment in which handleMenuKey would
            // accept keys; they stay blocked until fadeActive is cleared.
            GameConfig.fadeActive = true;
            LoginScreen.setStage(LoginScreen.this, (byte)-1);
            GameConfig.restoreMode = false;
          }
        }.start();
      }
      else if (action == 3)
      {
        this.loginView.setScreen((byte)8, (byte)2);
        this.handler.openForm(this, this.loginView, (byte)-13, "\u0110\u1ed5i m\u1eadt kh\u1ea9u");
        this.loginView.transitioning = true;
      }
      else if (action == 4)
      {
        this.handler.showServerList((String[][])null, (String[][])null, true);
      }
      else if (keyCode == -7)
      {
        // The right soft key opens the network settings; their Trở lại comes back here.
        this.loginView.setScreen((byte)10, (byte)0);
        this.loginView.transitioning = true;
      }
    }
    else if ((this.stage == 1) && (keyCode == -7))
    {
      // A saved account refused at the start (stage 1) is dismissed only by -7.
      this.stage = -1;
    }
  }
  
  private void paintNetworkSettings(Graphics graphics)
  {
    this.loginView.drawNetworkStatus(graphics, this.connectionOptions);
    if (this.stage == 3) {
      UiPainter.drawDialogButtons(graphics, this.message, this.stage);
    }
  }
  
  /**
   * selected stays 0 unless stage is -1, so while the confirmation (stage 3) is up, a confirm key
   * passes the >= 0 test and just closes it. At stage -1, a confirm key stores the chosen mode,
   * updates the server address and raises that confirmation; a negative selection is ignored.
   */
  private void handleNetworkSettingsKey(int keyCode)
  {
    byte selected = 0;
    if (this.stage == -1) {
      selected = this.loginView.updateMode(keyCode, this.connectionOptions.length);
    }
    if ((keyCode == -6) || (keyCode == -5))
    {
      if (selected >= 0)
      {
        if (this.stage == 3) {
          this.stage = -1;
        } else {
          GameConfig.connectionMode = selected;
          ScreenHandler.updateServerAddress();
          this.message = "Thi\u00ea\u0301t l\u00e2\u0323p ca\u0301ch th\u01b0\u0301c li\u00ean k\u00ea\u0301t tha\u0300nh c\u00f4ng, ti\u00ea\u0301p tu\u0323c kh\u00f4ng";
          this.stage = 3;
        }
      }
    }
    else if (keyCode == -7)
    {
      // -7 leaves the settings: back to the menu when transitioning is set, as handleMenuKey sets
      // it, else to screen 2; the flag is then cleared.
      this.stage = -1;
      if (this.loginView.transitioning) {
        this.loginView.setScreen((byte)0, (byte)10);
      } else {
        this.loginView.setScreen((byte)2, (byte)10);
      }
      this.loginView.transitioning = false;
    }
  }
  
  /**
   * Builds request 53 from the GameConfig account: the five leading bytes it shares with
   * sendRegister, then version, partner id, device account, name, password, platform and two
   * "null" strings. A missing platform property is sent as "null", so the field count never
   * changes.
   */
  private void sendStoredLogin()
  {
    // rewind only resets the cursor; getOutgoingBytes copies up to the cursor, so the request is
    // exactly what is written from here.
    outBuffer.rewind();
    outBuffer.writeByte(GameConfig.connectionMode);
    outBuffer.writeByte((byte)1);
    outBuffer.writeByte((byte)13);
    outBuffer.writeByte((byte)1);
    outBuffer.writeByte((byte)2);
    outBuffer.writeString(GameConfig.clientVersion);
    outBuffer.writeString(GameConfig.partnerId);
    outBuffer.writeString(GameConfig.deviceAccount);
    outBuffer.writeString(GameConfig.account[0]);
    outBuffer.writeString(GameConfig.account[1]);
    String platform;
    if ((platform = System.getProperty("microedition.platform")) != null) {
      outBuffer.writeString(platform);
    } else {
      outBuffer.writeString("null");
    }
    outBuffer.writeString("null");
    outBuffer.writeString("null");
    Engine.getInstance().sendRequest((byte)53);
  }
  
  /**
   * Status 1 opens the server list at once. Otherwise a message follows, and status 2 (URL and
   * list, stage 3), 3 (URL only, stage 0) or 0 (stage 1) sets the dialog; any other status leaves
   * stage as it was. downloadUrl and both tables are cleared first, so the dialogs see only this
   * answer's values.
   */
  private void onLoginResponse()
  {
    byte status = 0;
    status = inBuffer.readByte();
    GameConfig.downloadUrl = "";
    this.serverDetails = ((String[][])null);
    this.serverRows = ((String[][])null);
    if (status == 1)
    {
      readServerList();
      this.handler.showServerList(this.serverDetails, this.serverRows, false);
    }
    else
    {
      this.message = inBuffer.readString();
      if (status == 2)
      {
        GameConfig.downloadUrl = inBuffer.readString();
        readServerList();
        this.stage = 3;
      }
      else if (status == 3)
      {
        GameConfig.downloadUrl = inBuffer.readString();
        this.stage = 0;
      }
      else if (status == 0)
      {
        this.stage = 1;
      }
    }
    if (status == 1) {
      this.handler.showServerList(this.serverDetails, this.serverRows, false);
    }
  }
  
  /**
   * Request 43 starts with the same five bytes as sendStoredLogin, then partner id, registerCount
   * and, only when that count is nonzero, lastRegisteredName, so the field order depends on the
   * count. Version, name, password, device account, serial, type byte, email, platform and two
   * "null" strings follow.
   */
  private void sendRegister(String username, String password, String serial, byte userType, String email)
  {
    outBuffer.rewind();
    outBuffer.writeByte(GameConfig.connectionMode);
    outBuffer.writeByte((byte)1);
    outBuffer.writeByte((byte)13);
    outBuffer.writeByte((byte)1);
    outBuffer.writeByte((byte)2);
    outBuffer.writeString(GameConfig.partnerId);
    outBuffer.writeInt(GameConfig.registerCount);
    if (GameConfig.registerCount != 0) {
      outBuffer.writeString(GameConfig.lastRegisteredName);
    }
    outBuffer.writeString(GameConfig.clientVersion);
    // Kept for onRegisterResponse to record after a success.
    this.registeredName = username;
    outBuffer.writeString(username);
    outBuffer.writeString(password);
    outBuffer.writeString(GameConfig.deviceAccount);
    outBuffer.writeString(serial);
    outBuffer.writeByte(userType);
    outBuffer.writeString(email);
    String platform;
    if ((platform = System.getProperty("microedition.platform")) != null) {
      outBuffer.writeString(platform);
    } else {
      outBuffer.writeString("null");
    }
    outBuffer.writeString("null");
    outBuffer.writeString("null");
    Engine.getInstance().sendRequest((byte)43);
  }
  
  /**
   * On status 1 the registration counter and last name are updated, the account is copied from the
   * view's credentials, the server list is read and a welcome dialog is raised at stage 0, from
   * which continue reaches the list or picker. Other statuses read a message: 2 and 3 carry a
   * download URL as in the login answer, 4 carries a suggested name that replaces the prefilled
   * name, and 0 is a plain failure.
   */
  private void onRegisterResponse()
  {
    byte status = inBuffer.readByte();
    GameConfig.downloadUrl = "";
    this.serverDetails = ((String[][])null);
    this.serverRows = ((String[][])null);
    if (status == 1)
    {
      GameConfig.registerCount++;
      // Capped at 127: a count already at 127 goes to 128 and back to 127.
      if (GameConfig.registerCount > 127) {
        GameConfig.registerCount = 127;
      }
      GameConfig.lastRegisteredName = this.registeredName;
      GameConfig.account[0] = this.loginView.credentials[0];
      GameConfig.account[1] = this.loginView.credentials[1];
      readServerList();
      if (GameConfig.pickServer) {
        this.message = ("Ch\u00fac m\u1eebng b\u1ea1n \u0111\u0103ng k\u00fd th\u00e0nh c\u00f4ng!\nTa\u0300i khoa\u0309n:" + GameConfig.account[0] + "\n" + "S\u1ed1 Seri:" + GameConfig.account[1] + "\n" + "\u0110\u0103ng k\u00fd s\u1eed d\u1ee5ng h\u1ec7 th\u1ed1ng b\u1ea3o m\u1eadt," + "\n" + "T\u1ea1i \u0111\u1ecba ch\u1ec9: game.example" + "\n" + "\u00c2\u0301n phi\u0301m gi\u01b0\u0303a va\u0300o tro\u0300 ch\u01a1i");
      } else {
        this.message = ("Ch\u00fac m\u1eebng b\u1ea1n \u0111\u0103ng k\u00fd th\u00e0nh c\u00f4ng!\nTa\u0300i khoa\u0309n:" + GameConfig.account[0] + "\n" + "S\u1ed1 Seri:" + GameConfig.account[1] + "\n" + "\u0110\u0103ng k\u00fd s\u1eed d\u1ee5ng h\u1ec7 th\u1ed1ng b\u1ea3o m\u1eadt," + "\n" + "T\u1ea1i \u0111\u1ecba ch\u1ec9: game.example" + "\n" + "\u00c2\u0301n phi\u0301m gi\u01b0\u0303a va\u0300o tro\u0300 ch\u01a1i");
      }
      this.stage = 0;
    }
    else
    {
      this.message = inBuffer.readString();
      if (status == 2)
      {
        GameConfig.downloadUrl = inBuffer.readString();
        readServerList();
        this.stage = 3;
      }
      else if (status == 3)
      {
        GameConfig.downloadUrl = inBuffer.readString();
        this.stage = 0;
      }
      else if (status == 4)
      {
        this.suggestedName = inBuffer.readString();
        this.credentials[0] = this.suggestedName;
        this.stage = 0;
      }
      else if (status == 0)
      {
        this.stage = 0;
      }
    }
  }
  
  private void requestInit()
  {
    // Set before sending, so keys stay blocked and the loading animation runs until onInitResponse
    // clears it; request 13 has no body.
    LoginScreen2.connecting = true;
    outBuffer.rewind();
    Engine.getInstance().sendRequest((byte)13);
  }
  
  /**
   * Status 1 brings a name and password that prefill the login form, which then opens; otherwise
   * the message string is skipped and the credentials are emptied without opening a form.
   */
  private void onInitResponse()
  {
    LoginScreen2.connecting = false;
    byte status;
    if ((status = inBuffer.readByte()) == 1)
    {
      this.credentials[0] = inBuffer.readString();
      this.credentials[1] = inBuffer.readString();
      this.loginView.setScreen((byte)8, this.loginView.screen);
      this.handler.openForm(this, this.loginView, (byte)-1, "\u0110\u0103ng nh\u1eadp");
    }
    else
    {
      inBuffer.readString();
      this.credentials[0] = "";
      this.credentials[1] = "";
    }
  }
  
  /**
   * Request 14 carries the save flag, name, password and serial with no leading mode bytes, unlike
   * requests 53 and 43.
   */
  private void sendLogin(String username, String password, String serial, boolean saveAccount)
  {
    outBuffer.rewind();
    outBuffer.writeBoolean(saveAccount);
    outBuffer.writeString(username);
    outBuffer.writeString(password);
    outBuffer.writeString(serial);
    Engine.getInstance().sendRequest((byte)14);
  }
  
  /**
   * Skips one byte and shows the message as a stage 1 error.
   */
  private void onNotice()
  {
    inBuffer.readByte();
    this.message = inBuffer.readString();
    this.stage = 1;
  }
  
  /**
   * Once set, startLogin prefills this device account as both name and password.
   */
  private void onNameReceived()
  {
    GameConfig.deviceAccount = inBuffer.readString();
  }
  
  public final byte[] getOutgoingBytes()
  {
    return outBuffer.toByteArray();
  }
  
  /**
   * Shows the waiting screen and sends the stored account's login; the answer comes back through
   * handleMessage.
   */
  public final void begin()
  {
    this.loginView.setScreen((byte)7, (byte)-9);
    sendStoredLogin();
  }
  
  /**
   * Only a call made while pendingLogin is clear does anything more; later calls just show the
   * menu. When GameConfig.syncCountdown is zero, a thread runs CorpSync.syncCorp and the countdown
   * restarts at 98; otherwise it is decreased and the menu is shown. Example: a countdown of 2
   * becomes 1 with no sync, while 0 runs the sync and becomes 98.
   */
  public final void connect()
  {
    this.loginView.useSavedCredentials = true;
    if (!LoginScreen2.pendingLogin)
    {
      LoginScreen2.pendingLogin = true;
      if (GameConfig.syncCountdown != 0)
      {
        GameConfig.syncCountdown -= 1;
        this.loginView.setScreen((byte)0, this.loginView.screen);
      }
      else
      {
        GameConfig.syncCountdown = 98;
        this.loginView.setScreen((byte)7, (byte)-1);
        new Thread()
        {
          public final void run()
          {
            LoginScreen.setBusy(LoginScreen.this, true);
            // One exchange at a time on the engine: the saved login may be on its way.
            synchronized (Engine.getInstance())
            {
              CorpSync.syncCorp(Engine.getInstance());
            }
            LoginScreen.setBusy(LoginScreen.this, false);
            // The sync's wait ends on the menu, unless something has moved on meanwhile.
            if ((LoginScreen.this.loginView.screen == 7) && (LoginScreen.this.loginView.pendingAction == -1))
            {
              LoginScreen.this.loginView.setScreen((byte)0, (byte)7);
            }
          }
        }.start();
      }
      RecordCache.saveUserInfo();
    }
    else
    {
      this.loginView.setScreen((byte)0, this.loginView.screen);
    }
  }
  
  public final void disconnect()
  {
    this.handler.refresh();
  }
  
  /**
   * Keeps name and password in the view so onRegisterResponse can copy them into
   * GameConfig.account on success, then sends the request and shows the waiting screen.
   */
  public final void registerAccount(String username, String password, String serial, byte userType, String email)
  {
    this.loginView.credentials[0] = username;
    this.loginView.credentials[1] = password;
    sendRegister(username, password, serial, userType, email);
    this.loginView.setScreen((byte)7, this.loginView.screen);
  }
  
  /**
   * Only with saveAccount is anything sent: the name and password become the stored account and go
   * out through sendStoredLogin. Without it, the view returns to its pending screen.
   */
  public final void loginAccount(String username, String password, boolean saveAccount)
  {
    this.loginView.useSavedCredentials = false;
    this.loginView.credentials[0] = username;
    this.loginView.credentials[1] = password;
    if (saveAccount)
    {
      GameConfig.account[0] = username;
      GameConfig.account[1] = password;
      // The waiting screen first: its change restarts the engine's timeout, which would undo a
      // failure of the login that comes at once.
      this.loginView.setScreen((byte)7, (byte)0);
      sendStoredLogin();
    }
    else
    {
      this.loginView.setScreen(this.loginView.pendingAction, (byte)8);
    }
  }
  
  /**
   * Sends first and then shows the waiting screen; the answer arrives through handleMessage.
   */
  public final void loginWithCode(String username, String password, String serial, boolean saveAccount)
  {
    sendLogin(username, password, serial, saveAccount);
    this.loginView.setScreen((byte)7, this.loginView.screen);
  }
  
  /**
   * A stored name longer than one character opens the login form empty, so a one-character name
   * counts as none. With no name, an empty device account is first requested from the server and
   * onInitResponse opens the form; otherwise the device account prefills both fields.
   */
  private void startLogin()
  {
    if (GameConfig.account[0].length() > 1)
    {
      this.credentials[0] = "";
      this.credentials[1] = "";
      this.loginView.setScreen((byte)8, this.loginView.screen);
      this.handler.openForm(this, this.loginView, (byte)-1, "\u0110\u0103ng nh\u1eadp");
    }
    else if (GameConfig.deviceAccount.equals(""))
    {
      requestInit();
    }
    else
    {
      this.credentials[0] = GameConfig.deviceAccount;
      this.credentials[1] = GameConfig.deviceAccount;
      this.loginView.setScreen((byte)8, this.loginView.screen);
      this.handler.openForm(this, this.loginView, (byte)-1, "\u0110\u0103ng nh\u1eadp");
    }
  }
  
  /**
   * Returns the array itself, so callers see later changes such as a suggested name.
   */
  public final String[] getCredentials()
  {
    return this.credentials;
  }
  
  /**
   * Shares its monitor with paintConnect's check. It wraps data, records its length for
   * readServerList and dispatches on the first byte. The cases are the request codes 53, 43, 14
   * and 13 negated, plus 23; any other byte is ignored.
   */
  public final synchronized void handleMessage(byte[] data)
  {
    inBuffer.setBuffer(data);
    this.messageLength = data.length;
    byte command;
    switch (command = inBuffer.readByte())
    {
    case -53: 
      onLoginResponse();
      break;
    case -43: 
      onRegisterResponse();
      break;
    case -14: 
      onNotice();
      break;
    case -13: 
      onInitResponse();
      break;
    case 23: 
      onNameReceived();
    }
  }
  
  public final boolean isBusy()
  {
    return this.busy;
  }
  
  /**
   * Static setters through which the anonymous threads in handleMenuKey and connect write the
   * private footer, stage and busy fields.
   */
  static final String setFooter(LoginScreen screen, String footer)
  {
    return screen.footer = footer;
  }
  
  static final byte setStage(LoginScreen screen, byte stage)
  {
    return screen.stage = stage;
  }
  
  static final boolean setBusy(LoginScreen screen, boolean busy)
  {
    return screen.busy = busy;
  }
}
