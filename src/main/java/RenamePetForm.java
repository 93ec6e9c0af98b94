/*
 * Builds a MIDP form for renaming the pet: a text field prefilled with PetPanel's current pet
 * name, an info text, and confirm and cancel commands that the form handles itself. On confirm, a
 * blank or over-long name shows a message through the session. Otherwise the name is stored as
 * newPetName and sent to PetPanel. Every command path ends by returning the canvas to the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class RenamePetForm extends Form implements CommandListener {

    private Command confirmCommand = new Command("Xác nhận", Command.OK, 1);
    private Command backCommand = new Command("hủy", Command.CANCEL, 1);
    private TextField nameField;
    private StringItem infoItem;
    private String infoText = "Người chơi thông qua thao tác đổi tên có thể tiến hành đổi tên chiến thú của mình,vui lòng nhập vào ô trống tên chiến thú cần đổi,  sau khi nhấn xác nhận tên thú sẽ được đổi mới, mọi thông tin liên quan tới tên chiến thú cũng sẽ được thay đổi, nhấn hủy bỏ sẽ trở về giao diện đổi tên";


    public RenamePetForm(String title) {
        super(title);
        // Maximum size 6 with constraint 0 (TextField.ANY). Concatenating with "" turns any
        // petName value into a String, including "null".
        nameField = new TextField("Mời nhập vào tên thú nuôi:", "" + PetPanel.getInstance().petName, 6, 0);
        infoItem = new StringItem("", infoText);
        append(nameField);
        addCommand(confirmCommand);
        addCommand(backCommand);
        // The form is its own listener, so both commands arrive at commandAction below.
        setCommandListener((CommandListener) this);
        append(infoItem);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == confirmCommand) {
            String name = nameField.getString();
            // Trimming makes a whitespace-only entry count as blank, but the untrimmed string is
            // what gets length-checked and sent.
            if (nameField.getString().trim().equals("")) {
                PetPanel.getInstance().session.showMessage("Khoong thể để trắng");
                PetPanel.getInstance().canvas.returnToGame();
                return;
            }
            // Length is measured on the untrimmed text, so leading or trailing spaces count toward
            // the 6-character limit.
            if (name.length() > 6) {
                PetPanel.getInstance().session.showMessage("Tên thú nuôi không quá 6 ký tự");
                PetPanel.getInstance().canvas.returnToGame();
                return;
            }
            // newPetName is stored before the send, so PetPanel has the pending name when sendName
            // runs.
            PetPanel.getInstance().newPetName = name;
            PetPanel.getInstance().sendName(name);
            PetPanel.getInstance().canvas.returnToGame();
        } else if (c == backCommand) {
            PetPanel.getInstance().canvas.returnToGame();
        }
    }
}
