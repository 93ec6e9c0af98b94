/*
 * Builds a MIDP form for one of several account dialogs, chosen by a negative mode byte, and
 * checks what the user types before passing it to the LoginScreen object. The constructor records
 * the mode, copies it into parentScreen.layer and then calls buildForm, which appends the text
 * fields, choice groups and commands for that mode and registers this object as command listener.
 * On confirm, commandAction checks the entries for modes -13, -12 and -1 and, if they pass, calls
 * accountManager and then finishAndClear. On back, it routes parentScreen by its layer value.
 * Defaults come from the static GameConfig.account array, and GameConfig.realNameMode and
 * registerBackFlag steer the mode -1 form and its back route.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AccountForm extends Form implements CommandListener, ItemStateListener {

	/**
	 * Screen that owns this form; its layer, transitioning and pendingAction fields are read and
	 * written by the back handling.
	 */
	private LoginScreen2 parentScreen = null;
	/**
	 * Receives the validated input (login, code change, registration) and is disconnected by
	 * finishAndClear.
	 */
	private LoginScreen accountManager = null;
	
	/**
	 * Created inside each buildForm case, so it stays null for a mode buildForm does not list;
	 * commandAction compares commands by reference against it.
	 */
	private Command confirmCommand = null;
	private Command backCommand = null;
	
	private TextField usernameField = null;
	private TextField passwordField = null;

	/**
	 * The two new-password fields, idNumberField and idTypeChoice are reused across modes for
	 * other inputs (e-mail, mobile number, real name, document type), so their meaning depends on
	 * mode.
	 */
	private TextField newPasswordField = null;
	private TextField newPasswordConfirmField = null;
	private TextField idNumberField = null;
	private StringItem noticeItem = null;
	private ChoiceGroup idTypeChoice = null;
	/**
	 * Whitelist of single-character strings used by isValidChars: the 26 lowercase latin letters
	 * followed by the 10 digits.
	 */
	private String[] allowedChars = null;
	private byte mode;


	/**
	 * Assignment order matters: backCommand, mode and accountManager must be set before buildForm,
	 * because every case adds backCommand, the switch reads mode, and mode -1 calls
	 * accountManager.getCredentials().
	 */
	public AccountForm(LoginScreen accountManager, LoginScreen2 parentScreen, byte mode, String title) {
		super(title);
		
		backCommand = new Command("Tr\u1edf l\u1ea1i", Command.CANCEL, 1);
		allowedChars = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
		this.mode = mode;
		// The mode is written into the parent screen so the back handler in commandAction can
		// choose its route from parentScreen.layer.
		parentScreen.layer = mode;
		this.parentScreen = parentScreen;
		this.accountManager = accountManager;
		buildForm();
	}

	
	/**
	 * Drops every reference except mode so the screens and widgets can be garbage collected. The
	 * items already appended stay inside the Form, because nothing here removes them.
	 */
	public final void clearFields()
	{
		parentScreen = null;
	    accountManager = null;	
		confirmCommand = null;
		backCommand = null;
		usernameField = null;
		passwordField = null;
		newPasswordField = null;
		newPasswordConfirmField = null;
		idNumberField = null;
		noticeItem = null;
		idTypeChoice = null;
		allowedChars = null;
	}

	
	/**
	 * Builds the items for the current mode. Every mode except -1 reads
	 * GameConfig.account[0], and mode -12 also reads account[1]. A mode not listed here yields a
	 * form with no items and no commands.
	 */
	public final void buildForm()
	{	
		
		switch (mode) {
			case -13:
			{
				// account, old password, new password twice
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				// The username default is read from GameConfig.account[0] in every case below
				// except -1; the last TextField argument is the maximum length, and 16 here means
				// the length check in commandAction only has to enforce the lower bound of 6.
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cu\u0303:", "",
												16, TextField.ANY);
				newPasswordField = new TextField("Nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u m\u01a1\u0301i:", "",
												 16, TextField.ANY);
				newPasswordConfirmField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u m\u01a1\u0301i:", "",
														16, TextField.ANY);
				noticeItem = new StringItem("Thuy\u00ea\u0301t minh:",
											"M\u01a1\u0300i xa\u0301c nh\u00e2\u0323n ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u cu\u0309a ba\u0323n, chi\u0309 co\u0301 th\u00ea\u0309 co\u0301 6-12 ky\u0301 t\u01b0\u0323 ho\u0103\u0323c s\u00f4\u0301.");
				append(noticeItem);
	            append(usernameField);
				append(passwordField);
				append(newPasswordField);
				append(newPasswordConfirmField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -12:
			{
				// account and password
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				// Only this mode pre-fills the password, from GameConfig.account[1]; the back
				// command of mode -12 later sends this field's current text to loginAccount.
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u:", GameConfig.account[1],
												16, TextField.ANY);
					noticeItem = new StringItem("Thuy\u00ea\u0301t minh:",
											"M\u01a1\u0300i xa\u0301c nh\u00e2\u0323n ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u cu\u0309a ba\u0323n, chi\u0309 co\u0301 th\u00ea\u0309 co\u0301 6-12 ky\u0301 t\u01b0\u0323 ho\u0103\u0323c s\u00f4\u0301.");
					append(usernameField);
					append(passwordField);
					append(noticeItem);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			
			case -11:
			{
				// account and licence number
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				// passwordField holds a document number here rather than a password, which is why
				// its limit is 18 instead of 16.
				passwordField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 gi\u00e2\u0301y phe\u0301p:", "",
												18, TextField.ANY);
				append(usernameField);
				append(passwordField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -10:
			{
				// account, old advanced password, new advanced password twice
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p cu\u0303:", "",
												16, TextField.ANY);
				newPasswordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p m\u01a1\u0301i:", "",
												 16, TextField.ANY);
				newPasswordConfirmField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p m\u01a1\u0301i:", "",
														16, TextField.ANY);
				append(usernameField);
				append(passwordField);
				append(newPasswordField);
				append(newPasswordConfirmField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -9:
			{
				// account, password, advanced password twice
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u:", "",
												16, TextField.ANY);
				newPasswordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
												 16, TextField.ANY);
				newPasswordConfirmField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
														16, TextField.ANY);
				append(usernameField);
				append(passwordField);
				append(newPasswordField);
				append(newPasswordConfirmField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -8:
			{
				// account and ID number
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 ch\u01b0\u0301ng minh:", "",
												18, TextField.ANY);
				append(usernameField);
				append(passwordField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -7:
			{
				// account, passwords, real name and identity document
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u:", "",
												16, TextField.ANY);
				newPasswordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
												 16, TextField.ANY);
				// In this mode the fourth text field takes a name rather than a confirmation, so
				// the field names no longer describe their contents.
				newPasswordConfirmField = new TextField("Nh\u00e2\u0323p t\u00ean th\u00e2\u0323t:", "",
														16, TextField.ANY);
				idNumberField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 ch\u01b0\u0301ng minh:", "",
												18, TextField.ANY);
				final String[] idTypeOptions = 	{"CMT",
												 "The\u0309 si\u0303 quan",
						  						 "H\u00f4\u0323 chi\u00ea\u0301n"};
				// A POPUP ChoiceGroup with no images; registration later turns its zero-based
				// selected index into a type code by adding 1.
				idTypeChoice = new ChoiceGroup("Cho\u0323n loa\u0323i gi\u00e2\u0301y phe\u0301p", ChoiceGroup.POPUP, idTypeOptions, null);
				append(usernameField);
				append(passwordField);
				append(newPasswordField);
				append(newPasswordConfirmField);
				append(idTypeChoice);
				append(idNumberField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -6:
			{
				// account and advanced password
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
												16, TextField.ANY);
				append(usernameField);
				append(passwordField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -5:
			{
				// account, advanced password, e-mail twice
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
												16, TextField.ANY);
				newPasswordField = new TextField("Nh\u00e2\u0323p email:", "",
												 50, TextField.ANY);
				newPasswordConfirmField = new TextField("Xa\u0301c nh\u00e2\u0323n email:", "",
														50, TextField.ANY);
				append(usernameField);
				append(passwordField);
				append(newPasswordField);
				append(newPasswordConfirmField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -4:
			{
				// account and advanced password
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
												16, TextField.ANY);
				append(usernameField);
				append(passwordField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -3:
			{
				// account, advanced password, mobile number twice
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p:", "",
												16, TextField.ANY);
				newPasswordField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 di \u0111\u00f4\u0323ng:", "",
												 11, TextField.ANY);
				newPasswordConfirmField = new TextField("Xa\u0301c nh\u00e2\u0323n s\u00f4\u0301 di \u0111\u00f4\u0323ng:", "",
														11, TextField.ANY);
				append(usernameField);
				append(passwordField);
				append(newPasswordField);
				append(newPasswordConfirmField);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -2:
			{
				// account and recovery method
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", GameConfig.account[0],
											  16, TextField.ANY);
				final String[] options = new String[] {"Ti\u0300m la\u0323i di \u0111\u00f4\u0323ng", "Ti\u0300m la\u0323i ho\u0300m th\u01b0"};
				idTypeChoice = new ChoiceGroup("Ca\u0301ch ti\u0300m la\u0323i:", ChoiceGroup.POPUP, options, null);				
				append(usernameField);
				append(idTypeChoice);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
			case -1:
			{
				// registration
				final String[] defaultInfo = accountManager.getCredentials();
				confirmCommand = new Command("X\u00e1c nh\u1eadn", Command.OK, 1);
				// Registration defaults come from accountManager.getCredentials(), and index 1
				// seeds both the password field and its repeat, so the pair matches until the user
				// edits one of them.
				usernameField = new TextField("Nh\u00e2\u0323p ta\u0300i khoa\u0309n:", defaultInfo[0],
															16, TextField.ANY);
				passwordField = new TextField("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u:", defaultInfo[1],
															16, TextField.ANY);
				newPasswordField = new TextField("Xa\u0301c nh\u00e2\u0323n m\u00e2\u0323t kh\u00e2\u0309u:", defaultInfo[1],
															16, TextField.ANY);
				newPasswordConfirmField = new TextField("M\u01a1\u0300i nh\u00e2\u0323p E-mail", "",
																16, TextField.ANY);
				// The e-mail and document fields and the choice group are created even when they
				// are not appended, so commandAction can call getString on them in every case;
				// fields that are never shown keep their initial empty text.
				idNumberField = new TextField("Nh\u00e2\u0323p s\u00f4\u0301 ch\u01b0\u0301ng minh:", "",
																18, TextField.ANY);
				final String[] idTypeOptions = 	{"CMT",
												 "The\u0309 si\u0303 quan",
						  						 "H\u00f4\u0323 chi\u00ea\u0301n"};
				idTypeChoice = new ChoiceGroup("Cho\u0323n loa\u0323i gi\u00e2\u0301y phe\u0301p", ChoiceGroup.POPUP, idTypeOptions, null);
				append(usernameField);
				append(passwordField);
				append(newPasswordField);
                // The real-name fields join the form only when realNameMode is 1; the notice item
                // is appended after this block, so it is always the last item.
                if (GameConfig.realNameMode == 1)
				{
					append(newPasswordConfirmField);
					append(idTypeChoice);
					append(idNumberField);
				}
				noticeItem = new StringItem("Thuy\u00ea\u0301t minh:",
												"M\u01a1\u0300i xa\u0301c nh\u00e2\u0323n ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u cu\u0309a ba\u0323n, chi\u0309 co\u0301 th\u00ea\u0309 co\u0301 6-12 ky\u0301 t\u01b0\u0323 ho\u0103\u0323c s\u00f4\u0301.");
				
				append(noticeItem);
				addCommand(confirmCommand);
				addCommand(backCommand);
				setCommandListener(this);
				break;
			}
		}		
	}

	/**
	 * MIDP's Display.setCurrent(Alert) returns to the screen that was current once the alert is
	 * dismissed or times out, so the form comes back with its contents intact. The timeout is in
	 * milliseconds, and every caller passes 2000.
	 */
	private void showAlert(String alertMessage, int timeout)
	{
		final Alert alert = new Alert("");
		alert.setString(alertMessage);
		alert.setTimeout(timeout);
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(alert);
	}

	
	/**
	 * Any other command, or confirm in a mode that has no case below, does nothing. Each check
	 * ends with break, so only the first failing check shows an alert and the form stays up for
	 * another try.
	 */
	public final void commandAction(Command c, Displayable d) {
				
		if (c == confirmCommand)
		{
			switch (mode)
			{
				case -13:
				{
					final String username = usernameField.getString();
					final String password = passwordField.getString();
					final String newPassword = newPasswordField.getString();
					final String newPasswordConfirm = newPasswordConfirmField.getString();
					// The first three values are trimmed before the empty test but the last is
					// not; a confirmation of only spaces then fails the equality check that
					// follows.
					if(username.trim().equals("") || password.trim().equals("") || newPassword.trim().equals("") || newPasswordConfirm.equals(""))
					{
						showAlert("Ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng th\u00ea\u0309 \u0111\u00ea\u0309 tr\u00f4\u0301ng", 2000);
						break;
					}
					if (newPassword.equals(newPasswordConfirm) == false)
					{
						showAlert("Hai l\u00e2\u0300n nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng gi\u00f4\u0301ng nhau!", 2000);
						break;
					}
					// Lower-casing before the whitelist test accepts upper-case letters; for
					// example "Abc123" becomes "abc123" and passes, while "abc_12" fails on the
					// underscore. A value that is not empty after trim but has a leading space
					// also fails here, because the space is not whitelisted.
					if (isValidChars(username.toLowerCase()) == false || isValidChars(password.toLowerCase()) == false || isValidChars(newPassword.toLowerCase()) == false || isValidChars(newPasswordConfirm.toLowerCase()) == false)
					{
						showAlert("Ki\u0301 t\u01b0\u0323 phi pha\u0301p, ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u chi\u0309 co\u0301 s\u00f4\u0301 va\u0300 ti\u00ea\u0301ng anh.", 2000);
						break;
					}
					// Length is measured on the raw strings. The confirmation is not checked
					// because it already equals newPassword. For example, "abc12" has length 5 and
					// is rejected, while "abc123" passes; the 16-character ceiling comes from the
					// TextField limits.
					if (username.length() < 6 || newPassword.length() < 6 || password.length() < 6)
					{
						showAlert("\u0110\u00f4\u0323 da\u0300i ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 6~16 ky\u0301 t\u01b0\u0323 ", 2000);
						break;
					}
					// The account is handed over before finishAndClear, which nulls
					// accountManager, so these two calls cannot swap places.
					accountManager.loginWithCode(username, password, newPassword, false);
					finishAndClear();
					break;
					
				}
				case -12:
				{
					final String username = usernameField.getString();
					final String password = passwordField.getString();
					if(username.trim().equals("") || password.trim().equals(""))
					{
						showAlert("Ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng th\u00ea\u0309 \u0111\u00ea\u0309 tr\u00f4\u0301ng", 2000);
						break;
					}

					if (isValidChars(username.toLowerCase()) == false || isValidChars(password.toLowerCase()) == false)
					{
						showAlert("Ki\u0301 t\u01b0\u0323 phi pha\u0301p, ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u chi\u0309 co\u0301 s\u00f4\u0301 va\u0300 ti\u00ea\u0301ng anh.", 2000);
						break;
					}
					if (username.length() < 6 || password.length() < 6)
					{
						showAlert("\u0110\u00f4\u0323 da\u0300i ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 6~16 ky\u0301 t\u01b0\u0323 ", 2000);
						break;
					}
					// The true flag here differs from the back route for layer -12, which calls
					// loginAccount with the same fields but false.
					accountManager.loginAccount(username, password, true);
					finishAndClear();
					break;
				}
				case -1:
				{
					final String username = usernameField.getString();
					final String password = passwordField.getString();
					final String newPassword = newPasswordField.getString();
					final String newPasswordConfirm = newPasswordConfirmField.getString();
					final String idNumber = idNumberField.getString();
					if(username.trim().equals(""))
					{
						showAlert("Ta\u0300i khoa\u0309n kh\u00f4ng th\u00ea\u0309 \u0111\u00ea\u0309 tr\u00f4\u0301ng", 2000);
						break;
					}
					if(password.trim().equals("") || newPassword.trim().equals(""))
					{
						showAlert("M\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng th\u00ea\u0309 \u0111\u00ea\u0309 tr\u00f4\u0301ng", 2000);
						break;
					}
					// The password field is compared with the second field, which mode -1 builds
					// as the repeat; only the first of the pair is then checked for characters and
					// length, which is enough because they are equal.
					if (password.equals(newPassword) == false)
					{
						showAlert("Hai l\u00e2\u0300n nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u kh\u00f4ng gi\u00f4\u0301ng nhau", 2000);
						break;
					}
					if (isValidChars(username.toLowerCase()) == false || isValidChars(password.toLowerCase()) == false)
					{
						showAlert("Ki\u0301 t\u01b0\u0323 phi pha\u0301p, ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u chi\u0309 co\u0301 s\u00f4\u0301 va\u0300 ti\u00ea\u0301ng anh.", 2000);
						break;
					}
					if (username.length() < 6 || password.length() < 6)
					{
						showAlert("\u0110\u00f4\u0323 da\u0300i ta\u0300i khoa\u0309n va\u0300 m\u00e2\u0323t kh\u00e2\u0309u t\u01b0\u0300 6-12 ky\u0301 t\u01b0\u0323.", 2000);
						break;
					}					
					// A type of 0 is sent whenever real-name mode is off; with it on, the codes
					// are 1 to 3 from the three choice entries.
					byte type = 0;
					boolean canRegister = true;
                    // The if/else chain reports only the first missing real-name value, and
                    // canRegister keeps registration from going ahead after that alert while still
                    // letting the switch reach its break.
                    if (GameConfig.realNameMode == 1)
					{
						if(newPasswordConfirm.trim().equals(""))
						{
							showAlert("Ha\u0303y nh\u00e2\u0323p t\u00ean th\u00e2\u0323t", 2000);
							canRegister = false;
						}
						else if(idNumber.trim().equals(""))
						{
							showAlert("Nh\u00e2\u0323p s\u00f4\u0301 gi\u00e2\u0301y phe\u0301p", 2000);
							canRegister = false;
						}
						else
						{
							type = (byte)(idTypeChoice.getSelectedIndex()+1);
						}
					}
					if (canRegister) {
						// The third argument is the fourth text field's contents, which is the
						// empty initial text when real-name mode is off, because that field was
						// never appended; idNumber is empty in the same case.
						accountManager.registerAccount(username, password, newPasswordConfirm, type, idNumber);
						finishAndClear();
					}
					break;
				}			
			}
		}
		else if (c == backCommand)
		{
			// Branches on the layer copied from mode in the constructor; every branch, including
			// the final else, ends in finishAndClear below.
			if (parentScreen.layer == -1)
			{
				// registerBackFlag picks screen 1 or 0 as the target; all routes here pass 8 as
				// the second setScreen argument.
				parentScreen.setScreen(GameConfig.registerBackFlag ? (byte)1 : (byte)0, (byte) 8);
			}
			else if (parentScreen.layer == -13)
			{
				// While the parent is transitioning, back goes to screen 0 rather than to
				// pendingAction, and the flag is cleared afterwards on either path.
				if (parentScreen.transitioning)
				{
					 parentScreen.setScreen((byte) 0, (byte) 8);
				}
				else {
					parentScreen.setScreen(parentScreen.pendingAction, (byte) 8);
				}
				parentScreen.transitioning = false;
			}
			else if (parentScreen.layer == -12)
			{
				// For layer -12, back submits the current field text with the false flag instead
				// of calling setScreen.
				accountManager.loginAccount(usernameField.getString(), passwordField.getString(), false);
			}
			else {
				parentScreen.setScreen(parentScreen.pendingAction, (byte) 8);
			}
			finishAndClear();
		}
	}
	
	/**
	 * accountManager.disconnect() must run before clearFields, since clearFields nulls
	 * accountManager; calling this twice would then dereference null.
	 */
	private void finishAndClear()
	{
		accountManager.disconnect();
		clearFields();
	}

	
	/**
	 * Needed to satisfy ItemStateListener; it does nothing, so field edits are only examined when
	 * confirm is pressed.
	 */
	public final void itemStateChanged(Item item) {

	}
    

	// true when every character is a lowercase latin letter or a digit
	private boolean isValidChars(String value){
        boolean isValid = true;
        String c = null;		
		for (int i = 0; i < value.length(); ++i){
            c = value.substring(i, i+1);
            boolean isValidChar = false;
            for(int j = 0; j < allowedChars.length; ++j)
			{
				if (c.equals(allowedChars[j])){
					isValidChar = true;
					break;
                }
            }
            if(isValidChar == false){
                isValid = false;
            }
        }
		return isValid;
    }

}
