/**
 * Decodes two button lists from a PacketBuffer; every field must be read in exactly the order the
 * sender wrote it. readRoles reads an int count, then for each button: int id, two strings, type,
 * level and gender bytes, a short, a visibility boolean, a short primary, a byte-counted list of
 * short frame ids, a rename boolean and an int overlay. readRoleRows reads a byte row count and,
 * for each row, one visibility flag shared by two buttons, each reading a short, a frame list and
 * an int. Those buttons are typed by row index, have country set to 1 and are stored at row * 2 +
 * side. Negative counts become zero. Each getter returns null until its reader has run.
 */
public final class RoleParser {
  private MenuButton[] buttons;
  private MenuButton[] rowButtons;

  public final void readRoles(PacketBuffer buffer) {
    int count = buffer.readInt();
    if (count < 0)
      count = 0;
    this.buttons = new MenuButton[count];
    for (int i = 0; i < count; i++) {
      this.buttons[i] = new MenuButton();
      this.buttons[i].roleId = buffer.readInt();
      this.buttons[i].label = buffer.readString();
      this.buttons[i].mapName = buffer.readString();
      this.buttons[i].setType(buffer.readByte());
      this.buttons[i].level = buffer.readByte();
      this.buttons[i].gender = buffer.readByte();
      this.buttons[i].country = buffer.readShort();
      this.buttons[i].visible = buffer.readBoolean();
      this.buttons[i].setPrimary(buffer.readShort());
      // The entry count is a signed byte, so at most 127 entries are read; a negative value would
      // otherwise skip the entry loop but still be passed to allocFrames.
      byte entryCount = buffer.readByte();
      if (entryCount < 0)
        entryCount = 0;
      this.buttons[i].allocFrames((int) entryCount);
      for (int entry = 0; entry < entryCount; entry++)
        this.buttons[i].setFrameId(buffer.readShort(), entry);
      this.buttons[i].needsRename = buffer.readBoolean();
      this.buttons[i].setOverlay(buffer.readInt());
    } 
  }

  public final void readRoleRows(PacketBuffer buffer) {
    byte rowCount = buffer.readByte();
    if (rowCount < 0)
      rowCount = 0;
    this.rowButtons = new MenuButton[rowCount * 2];
    for (byte row = 0; row < rowCount; row++) {
      boolean active = buffer.readBoolean();
      for (byte side = 0; side < 2; side++) {
        MenuButton menuButton = new MenuButton();
        menuButton.setType(row);
        menuButton.visible = active;
        menuButton.setPrimary(buffer.readShort());
        byte entryCount = buffer.readByte();
        if (entryCount < 0)
          entryCount = 0;
        menuButton.allocFrames((int) entryCount);
        for (byte entry = 0; entry < entryCount; entry++)
          menuButton.setFrameId(buffer.readShort(), entry); 
        menuButton.country = 1;
        menuButton.setOverlay(buffer.readInt());
        this.rowButtons[row * 2 + side] = menuButton;
      } 
    } 
  }

  public final MenuButton[] getButtons() {
    return this.buttons;
  }

  public final MenuButton[] getRowButtons() {
    return this.rowButtons;
  }
}
