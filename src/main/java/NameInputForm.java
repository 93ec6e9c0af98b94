/*
 * A native form for typing a name, prefilled with game.nameDefault, that handles its own confirm
 * and back commands; either command ends in navigator.returnToGame.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm extends Form implements CommandListener {
   private GameContext game;
   private Screen2 navigator;
   /**
    * Command types 4 and 3 are Command.OK and Command.CANCEL, and the lower priority value puts
    * confirm first.
    */
   private Command confirmCommand = new Command("X\u00e1c nh\u1eadn", 4, 0);
   private Command backCommand = new Command("Tr\u1edf l\u1ea1i", 3, 1);
   private TextField nameField;

   public NameInputForm(String title, GameContext game, Screen2 navigator, ScreenManager screenManager) {
      super(title);
      this.game = game;
      this.navigator = navigator;

      // inputMode 1 uses constraint 3 (TextField.PHONENUMBER) and inputMode 2 uses 4
      // (TextField.URL). The field is appended right after, so the constructor expects one of
      // these two modes.
      if (this.game.inputMode == 1) {
         this.nameField = new TextField("", this.game.nameDefault, 3, 0);
      } else if (this.game.inputMode == 2) {
         this.nameField = new TextField("", this.game.nameDefault, 4, 0);
      }

      this.append(this.nameField);
      this.addCommand(this.confirmCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.confirmCommand) {
         // The trimmed text replaces playerName and the navigator's field 0; the confirmation
         // message appears only for a non-empty name.
         this.game.playerName = this.nameField.getString().trim();
         TextInputField field = this.navigator.getField(0);
         field.setTextSilently(this.game.playerName, true);
         if (this.game.playerName.length() > 0) {
            this.game.showMessage("Xa\u0301c nh\u00e2\u0323n du\u0300ng danh hi\u00ea\u0323u na\u0300y", 668);
         }

         this.navigator.returnToGame();
      }

      if (command == this.backCommand) {
         this.navigator.returnToGame();
      }

   }
}
