/*
 * Runs the character list, creation and deletion screens of the client, along with the text-entry
 * forms they open. Keys enter through onKeyEvent and are routed by the mode field (-4, -3, 0, 1 or
 * 2) to one handler, and paint draws by that same field, so each mode pairs one key handler with
 * one view. Requests are written into the shared writer buffer and sent with a command number.
 * onServerReply parses the answer to the same number (16, 18, 20, 22 or 303) from the shared
 * reader buffer and stores a result code in state. Mode -3 is the waiting and result view: setMode
 * clears state to 0, the reply later sets it, and the next paint or key picks the following mode,
 * often the one held in subMode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class CharacterScreen implements TextListener {
	/**
	 * Result code of the last server reply, as read by the status view. setMode and each send
	 * method reset it to 0, which paintStatus draws as the loading screen.
	 */
	public volatile int state = 0;
	private Graphics graphics;
	OptionMenu2 menu;
	/**
	 * Last key passed to onKeyEvent; -1000 marks that no key has arrived yet.
	 */
	private volatile int keyCode = -1000;
	/**
	 * Frame counter that paint steps from 0 to 10 and then back to 0.
	 */
	private byte animFrame = 0;
	/**
	 * Creation choices kept as strings: index 0 is the typed name, 1 the profession index, 2 the
	 * gender index and 3 the country index. sendCreateRoleRequest parses entries 1 to 3 as bytes,
	 * so they must stay decimal numbers.
	 */
	public String[] roleFields = { "", "0", "0", "0" };
	private String hint = "";
	public Vector roleBuffer = new Vector(3);
	/**
	 * Incremented when a role is created and decremented when one is removed.
	 */
	public int roleCount = 0;
	/**
	 * Selects both the key handler and the view: -3 is the waiting/result view, 0 the role list, 1
	 * the creation page, 2 the typed confirmation and -4 a dialog. setMode resets state together
	 * with it.
	 */
	private byte mode = -3;
	/**
	 * Second argument of setMode. Several handlers use it as the mode to return to, as in
	 * setMode(subMode, -3). In mode -3 it also picks which set of result messages paintStatus
	 * shows.
	 */
	private byte subMode = -3;
	/**
	 * Row of the creation page being edited: 0 profession, 1 gender, 2 country, while 3 gets the
	 * name hint. setMode resets it to 0.
	 */
	private int tabIndex = 0;
	/**
	 * Current choice on that row, kept in step with roleFields[tabIndex + 1].
	 */
	private int tabValue = 0;
	private StringItem infoItem = null;
	/**
	 * Preview buttons from the creation data reply, two per profession, at index profession * 2 +
	 * gender. For example, profession 2 with gender 1 is slots[5].
	 */
	public MenuButton[] slots;
	/**
	 * 1 while the short hint overlay is drawn in mode 2; showMessage sets it back to 0 after a few
	 * frames.
	 */
	int errorState = 0;
	/**
	 * Role id that the mode 2 confirmation is sent with as command 22.
	 */
	int selectedRoleId = 0;
	/**
	 * When false, paint draws nothing; it is set false just before the game exits.
	 */
	public boolean visible;
	String title = "";
	final String[] hints;
	private Image loginBg = null;
	private Image createBg = null;
	private Image selectBox = null;
	private Image selectMark = null;
	private Image menImage = null;
	private Image arrowImage = null;
	/**
	 * One image per selectable profession, classNames.length - 2 of them, matching the range the
	 * profession row cycles over.
	 */
	private Image[] classImages;
	/**
	 * Focus frames for the first three rows of the creation page, indexed by page.activeIndex.
	 */
	private Image[] focusImages;
	GameContext controller;
	NetworkConnection connection;
	PacketBuffer reader;
	PacketBuffer writer;
	/**
	 * Creation page built by openCreateRole; its element 4 is the PagedTextList that shows hints.
	 */
	Screen page = null;
	/**
	 * Frames counted by updateAnimation; each time the count reaches blinkPeriod, the hint list
	 * turns one page.
	 */
	private byte blinkTimer = 0;
	private byte blinkPeriod = 30;
	/**
	 * Role buttons by slot. After a list reply it holds exactly four entries, with null for an
	 * empty slot, and the list view and key handler index it from 0 to 3.
	 */
	Vector characters;
	/**
	 * Index into characters of the highlighted slot, 0 to 3.
	 */
	byte selectedIndex = 0;
	/**
	 * Sub-view of the role list in mode 0: 0 is the plain list and 1 the open option menu. Values
	 * 2 and 3 are message dialogs over the menu, which keys -5, -6 or -7 close back to 1.
	 */
	byte subState = 0;
	/**
	 * Option labels for an ordinary role; handleSlotKey acts on the menu's result 0, 1 or 2 in
	 * this order.
	 */
	String[] actionMenu;
	static String roleListTitle = "Danh sa\u0301ch nh\u00e2n v\u00e2\u0323t";
	/**
	 * Option labels for a role flagged needsRename; the extra first entry shifts every other
	 * choice number up by one.
	 */
	String[] renameMenu;
	static boolean roleCreated;
	/**
	 * Frames the hint overlay has been shown so far by showMessage.
	 */
	byte messageTimer = 0;
	/**
	 * Text typed for the mode 2 confirmation; setInputText fills it and confirmName checks it.
	 */
	String inputText = "";
	/**
	 * Explanation drawn above the typed text in mode 2, taken from getDeleteHint.
	 */
	String messageText = "";
	private NameInputForm nameForm = null;
	private Alert alert = null;

	/**
	 * Takes the connection and both packet buffers from the controller, so requests and replies
	 * pass through buffers shared with it. The role list stays empty until a list reply fills it.
	 */
	public CharacterScreen(GameContext controller) {
		this.actionMenu = new String[] { "Va\u0300o tro\u0300 ch\u01a1i", "Xo\u0301a nh\u00e2n v\u00e2\u0323t",
				"Ta\u0323o nh\u00e2n v\u00e2\u0323t" };
		this.renameMenu = new String[] { "S\u01b0\u0309a t\u00ean", "Va\u0300o tro\u0300 ch\u01a1i",
				"Xo\u0301a nh\u00e2n v\u00e2\u0323t", "Ta\u0323o nh\u00e2n v\u00e2\u0323t" };
		this.controller = controller;
		this.connection = this.controller.connection;
		this.reader = this.controller.packetBuffer;
		this.writer = this.controller.packet;
		this.hints = new String[] { "L\u01b0\u0323c si\u0303, anh hu\u0300ng \u0111\u00f4\u0323i tr\u01a1\u0300i \u0111a\u0323p \u0111\u00e2\u0301t, y\u0301 chi\u0301 ki\u00ean c\u01b0\u01a1\u0300ng, pho\u0300ng thu\u0309 hoa\u0300n mi\u0303, la\u0300 la\u0301 ch\u0103\u0301n di d\u00f4\u0323ng va\u0300 qu\u00e2n ti\u00ean phong tr\u00ean mo\u0323i chi\u00ea\u0301n tr\u01b0\u01a1\u0300ng chi\u00ea\u0301n tr\u01b0\u01a1\u0300ng, l\u00e2\u0301y ma\u0301u thi\u0323t cu\u0309a mi\u0300nh \u0111\u00ea\u0309 ba\u0309o v\u00ea\u0323 cho ba\u0323n be\u0300.",
			"Thi\u0301ch kha\u0301ch, \u0111a da\u0323ng v\u00ea\u0300 phe\u0301p thu\u00e2\u0323t va\u0300 \u0111\u00f4\u0323c thu\u00e2\u0323t, ta\u0323o sa\u0301t th\u01b0\u01a1ng l\u01a1\u0301n trong th\u01a1\u0300i gian ng\u0103\u0301n. Trong tr\u00e2\u0323n va\u0323n qu\u00e2n co\u0301 th\u00ea\u0309 kh\u00f4ng m\u00e2\u0301t 1 gio\u0323t ma\u0301u ma\u0300 v\u00e2\u0303n gi\u00ea\u0301t \u0111\u01b0\u01a1\u0323c \u0111i\u0323ch.",
			"Hoa\u0301n l\u00f4i s\u01b0, s\u01a1\u0309 tr\u01b0\u01a1\u0300ng t\u00e2\u0301n c\u00f4ng t\u00e2\u0323p th\u00ea\u0309, gi\u00ea\u0301t ng\u01b0\u01a1\u0300i trong ch\u01a1\u0301p m\u0103\u0323t, trong t\u00f4\u0309 \u0111\u00f4\u0323i lu\u00f4ng la\u0300 ng\u01b0\u01a1\u0300i ra nh\u01b0\u0303ng \u0111o\u0300n chi\u0301 ma\u0323ng va\u0300o ke\u0309 thu\u0300.",
			"Thi\u00ean s\u01b0, tinh th\u00f4ng bu\u0300a chu\u0301 tr\u00e2\u0323n pha\u0301p. La\u0300 linh h\u00f4\u0300n trong nh\u01b0\u0303ng tr\u00e2\u0323n chi\u00ea\u0301n . \u0110em vinh quang cho ng\u01b0\u01a1\u0300i kha\u0301c, la\u0300 \u0111i\u00ea\u0309m t\u01b0\u0323a v\u00ea\u0300 sinh m\u00ea\u0323nh cho toa\u0300n \u0111\u00f4\u0323i." };
		this.visible = true;
		this.characters = new Vector();
	}

	/**
	 * Frees every role and preview button, the scene and the loading images. It then moves the
	 * controller to state 16, or to 21 when locked mode is on. lockedMode is read before
	 * setLockedMode(false) clears it, so the order of these last steps decides which state is
	 * chosen.
	 */
	public final void release() {
		for (byte i = 0; i < this.characters.size(); ++i) {
			MenuButton role;
			if ((role = (MenuButton) this.characters.elementAt(i)) != null) {
				role.release();
			}
		}

		// Emptied after the loop so that no released button stays reachable through the list.
		this.characters.removeAllElements();
		if (this.slots != null) {
			for (byte i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null) {
					this.slots[i].release();
				}

				this.slots[i] = null;
			}
		}

		this.slots = null;
		this.controller.releaseScene();
		UiPainter.loadingImage1 = null;
		UiPainter.loadingImage2 = null;
		this.controller.currentView = null;
		if (!GameContext.lockedMode) {
			this.controller.changeState((byte) 16);
		} else {
			this.controller.changeState((byte) 21);
		}

		GameContext.setLockedMode(false);
	}

	/**
	 * Frees the same objects as release and also drops the creation and list images, but leaves
	 * the controller in its current state.
	 */
	public final void reset() {
		for (byte i = 0; i < this.characters.size(); ++i) {
			MenuButton role;
			if ((role = (MenuButton) this.characters.elementAt(i)) != null) {
				role.release();
			}
		}

		this.characters.removeAllElements();
		if (this.slots != null) {
			for (byte i = 0; i < this.slots.length; ++i) {
				if (this.slots[i] != null) {
					this.slots[i].release();
				}

				this.slots[i] = null;
			}
		}

		this.slots = null;
		this.controller.releaseScene();
		UiPainter.loadingImage1 = null;
		UiPainter.loadingImage2 = null;
		this.controller.currentView = null;
		GameContext.setLockedMode(false);
		this.releaseCreateImages();
		this.releaseRoleImages();
	}

	/**
	 * Switches the view and resets the per-view counters: tabIndex, loading progress and state all
	 * return to 0. After a request, the status view therefore shows loading until the reply sets
	 * state. Mode 1 loads its images and builds the page only when none exists, and mode 0 loads
	 * the list images. Mode 2 hands the shared text store to this screen with a limit of 6
	 * characters when accountMode is 0, and 16 otherwise.
	 */
	public final void setMode(byte newMode, byte newSubMode) {
		this.mode = newMode;
		this.subMode = newSubMode;
		this.tabIndex = 0;
		UiPainter.loadingProgress = 0;
		this.state = 0;
		switch (newMode) {
		case -3:
			this.animFrame = 0;
			break;
		case 1:
			this.loadCreateImages();
			if (null == this.page) {
				this.openCreateRole();
			}
			break;
		case 0:
			this.loadRoleImages();
			break;
		case 2:
			ScreenManager.dataStore.active = true;
			ScreenManager.dataStore.listener = this;
			ScreenManager.dataStore.setText(this.inputText);
			if (this.controller.screen.accountMode == 0) {
				ScreenManager.dataStore.setMaxLength(6);
			} else {
				ScreenManager.dataStore.setMaxLength(16);
			}
			break;
		}

	}

	/**
	 * Records the key and handles it at once on the caller's thread.
	 */
	public final void onKeyEvent(int key) {
		this.keyCode = key;
		this.dispatchKey();
	}

	/**
	 * While the controller shows a notice, a key only dismisses it and reaches no handler. Mode 1
	 * falls through into the default break, so only handleLoginKey runs for it.
	 */
	private void dispatchKey() {
		if (this.controller.noticeShown) {
			this.controller.noticeShown = false;
		} else {
			switch (this.mode) {
			case -4:
				this.handleRoleSelectKey(this.keyCode);
				break;
			case -3:
				this.handleDeleteKey(this.keyCode);
				break;
			case 0:
				this.handleSubState(this.keyCode);
				break;
			case 1:
				this.handleLoginKey(this.keyCode);
			default:
				break;
			case 2:
				this.handleNameInput(this.keyCode);
			}

		}
	}

	private void handleNameInput(int key) {
		// Confirm and back are acted on only once the shared text store reports ready. Every key,
		// handled or not, is then passed on to the store.
		if (ScreenManager.dataStore.ready) {
			switch (key) {
			case -6:
			case -5:
				if (this.subMode == 0) {
					// Key -5 with nothing typed opens a native form instead of confirming, with
					// the same 6 or 16 limit that setMode gave the store. Key -6 with nothing
					// typed goes to confirmName and fails there.
					if (key == -5 && this.inputText.equals("")) {
						this.nameForm = null;
						if (this.controller.screen.accountMode == 0) {
							this.nameForm = new NameInputForm("Ha\u0303y nh\u00e2\u0323p delete", "", 6, 0);
						} else {
							this.nameForm = new NameInputForm("Nh\u00e2\u0323p m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p", "", 16, 0);
						}

						Display.getDisplay(this.controller.app.midlet).setCurrent(this.nameForm);
					} else {
						this.confirmName();
					}
				}
			case -4:
			case -3:
			case -2:
			default:
				break;
			case -7:
				if (this.subMode == 0) {
					// subMode is 0 here, so this returns to the role list (mode 0) and clears the
					// typed text.
					this.setMode(this.subMode, (byte) 2);
					this.closeInput();
					this.inputText = "";
				}
			}
		}

		ScreenManager.dataStore.handleKey(key);
	}

	/**
	 * When accountMode is 0, the text must be exactly "delete". Otherwise any text of 6 to 15
	 * characters passes, so "abc123" is accepted and a 16-character text is not. A pass sends
	 * command 22 and waits in the status view with subMode 0. A failure sets errorState so that
	 * paintError shows the short hint.
	 */
	private void confirmName() {
		boolean valid = false;
		if (this.controller.screen.accountMode == 0) {
			valid = this.inputText.equals("delete");
		} else {
			valid = this.inputText.equals("") ? false
					: (this.inputText.length() < 6 ? false : this.inputText.length() < 16);
		}

		if (valid) {
			this.sendRename(this.selectedRoleId, this.inputText);
			this.setMode((byte) -3, (byte) 0);
			this.closeInput();
			this.inputText = "";
			this.subState = 0;
		} else {
			this.errorState = 1;
		}
	}

	private void handleMenuKey(int key) {
		switch (key) {
		// Key -7 leaves for controller state -11 and flags the return to login, unless locked mode
		// is on.
		case -7:
			if (!GameContext.lockedMode) {
				this.controller.changeState((byte) -11);
				GameContext.backToLogin = true;
			}
			break;
		case -6:
		case -5:
			MenuButton role;
			// On a filled slot this opens the option menu, using the four-entry list for roles
			// flagged needsRename. On an empty slot it sends command 18 and waits in the status
			// view with subMode 1; the reply then opens the creation page.
			if ((role = (MenuButton) this.characters.elementAt(this.selectedIndex)) != null) {
				if (role.needsRename) {
					this.menu = new OptionMenu2(this.renameMenu);
				} else {
					this.menu = new OptionMenu2(this.actionMenu);
				}

				this.subState = 1;
			} else if (!GameContext.lockedMode) {
				this.sendEnterGameRequest();
				this.setMode((byte) -3, (byte) 1);
			}
			break;
		case -2:
		case -1:
			// Keys -2 and -1 move the highlight through the four slots, wrapping at either end.
			this.selectedIndex = (byte) UiPainter.cycleIndexWrap(this.selectedIndex, 4, key);
		}

	}

	/**
	 * Returns the explanation for the mode 2 confirmation, or with shortForm the short reminder
	 * drawn by the error overlay. The wording depends on accountMode, just as confirmName's check
	 * does.
	 */
	private String getDeleteHint(boolean shortForm) {
		String text;
		if (this.controller.screen.accountMode == 0) {
			text = shortForm ? "Ha\u0303y nh\u00e2\u0323p delete."
					: "Xo\u0301a nh\u00e2n v\u00e2\u0323t kh\u00f4ng th\u00ea\u0309 ti\u0300m la\u0323i, ha\u0303y nh\u00e2\u0323p delete \u0111\u00ea\u0309 xa\u0301c nh\u00e2\u0323n.";
		} else {
			text = shortForm ? "Nh\u00e2\u0323p 6-12 ky\u0301 t\u01b0\u0323 m\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p"
					: "Vi\u0300 an toa\u0300n ta\u0300i khoa\u0309n cu\u0309a ba\u0323n, m\u01a1\u0300i ba\u0323n nh\u00e2\u0323p m\u00e2t kh\u00e2\u0309u cao c\u00e2\u0301p:";
		}

		return text;
	}

	/**
	 * Feeds the key to the open option menu and acts on its result: -1 means nothing is chosen
	 * yet, and -2 closes the menu. Choice numbers follow the menu that was opened, so a
	 * needsRename role has one extra entry in front and each later choice is one higher.
	 */
	private void handleSlotKey(int key) {
		MenuButton role = (MenuButton) this.characters.elementAt(this.selectedIndex);
		this.menu.handleKey(key);
		byte choice;
		if ((choice = this.menu.takeResult()) != -1) {
			if (choice == -2) {
				this.menu = null;
				this.subState = 0;
			} else if (role.needsRename) {
				if (choice == 0) {
					// Opens the name form in rename mode.
					this.showForm((String) null, (String) null, true);
				} else if (choice == 1) {
					// Shows the dialog over the menu that asks the player to change the name.
					this.subState = 3;
				} else if (choice == 2) {
					// Delete: the role id is remembered, the shared text store is emptied, and the
					// view switches to the typed confirmation in mode 2.
					if (role != null) {
						this.selectedRoleId = role.roleId;
						ScreenManager.dataStore.reset();
						this.closeInput();
						this.inputText = "";
						this.setMode((byte) 2, (byte) 0);
						this.messageText = this.getDeleteHint(false);
					}
				} else if (choice == 3) {
					// Sends command 18 only if some slot is empty, stopping at the first empty one
					// found.
					for (int i = 0; i < this.characters.size(); ++i) {
						MenuButton other;
						if ((other = (MenuButton) this.characters.elementAt(i)) == null) {
							this.sendEnterGameRequest();
							return;
						}
					}
				}
			} else if (choice == 0) {
				// Enter game: the role's fields are copied into GameContext.roleInfo, the login is
				// saved with that role id, and the controller moves to PLAYING.
				if (role != null) {
					GameContext.roleInfo[GameContext.ROLE_ID] = Integer.toString(role.roleId);
					GameContext.roleInfo[GameContext.ROLE_NAME] = role.label;
					GameContext.roleInfo[GameContext.ROLE_PROFESSION] = String.valueOf(role.kindIndex);
					GameContext.roleInfo[GameContext.ROLE_GENDER] = String.valueOf(role.gender);
					GameContext.roleInfo[GameContext.ROLE_COUNTRY] = String.valueOf(role.country);
					GameContext.roleInfo[GameContext.ROLE_LEVEL] = String.valueOf(role.level);
					this.subState = 0;
					this.controller.saveLogin(GameConfig.account[2], GameConfig.account[1],
							GameContext.roleInfo[GameContext.ROLE_ID]);
					this.controller.changeState(GameContext.PLAYING);
				}
			} else if (choice == 1 && !GameContext.lockedMode) {
				if (role != null) {
					this.selectedRoleId = role.roleId;
					ScreenManager.dataStore.reset();
					this.closeInput();
					this.inputText = "";
					this.setMode((byte) 2, (byte) 0);
					this.messageText = this.getDeleteHint(false);
				}
			} else if (choice == 2 && !GameContext.lockedMode) {
				// Sends command 18 only if some slot is empty, stopping at the first empty one
				// found.
				for (int i = 0; i < this.characters.size(); ++i) {
					MenuButton other;
					if ((other = (MenuButton) this.characters.elementAt(i)) == null) {
						this.sendEnterGameRequest();
						return;
					}
				}

				// All four slots are filled, so the full-slots dialog is shown instead.
				this.subState = 2;
			}
		}

		// The result is cleared so the same choice is not acted on again at the next key; after a
		// cancel the menu is already null.
		if (this.menu != null) {
			menu.clearResult();
		}

	}

	/**
	 * Returns the slot under the highlight, which is null for an empty slot.
	 */
	public final MenuButton getSelectedCharacter() {
		return (MenuButton) this.characters.elementAt(this.selectedIndex);
	}

	/**
	 * Routes list keys by subState. Dialogs 2 and 3 accept only keys -6, -5 and -7, each of which
	 * returns to the menu.
	 */
	private void handleSubState(int key) {
		if (this.subState == 0) {
			this.handleMenuKey(key);
		} else if (this.subState == 1) {
			this.handleSlotKey(key);
		} else if (this.subState == 2) {
			if (key == -6 || key == -5 || key == -7) {
				this.subState = 1;
			}
		} else if (this.subState == 3 && (key == -6 || key == -5 || key == -7)) {
			this.subState = 1;
		}

	}

	private void handleLoginKey(int key) {
		this.handleCreateKey(key);
	}

	/**
	 * Passes the key to the creation page first. Up on row 0 and down on row 2 are dropped
	 * entirely, so focus neither wraps nor changes the tab value.
	 */
	private void handleCreateKey(int key) {
		if (this.page != null) {
			if (key == -1 && this.page.activeIndex == 0) {
				return;
			}

			if (key == -2 && this.page.activeIndex == 2) {
				return;
			}
			this.page.handleKey(key);
		}

		switch (key) {
		// Key -7 goes back to login when creation was entered directly. Otherwise it discards the
		// page, returns to the role list (mode 0) and frees the creation images.
		case -7:
			if (GameContext.directCreate) {
				this.controller.changeState((byte) -11);
				GameContext.backToLogin = true;
				GameContext.directCreate = false;
			} else {
				if (null != this.page) {
					this.page.clearElements();
					this.page = null;
				}

				this.setMode((byte) 0, (byte) 1);
				this.releaseCreateImages();
			}
			break;
		case -6:
		case -5:
			// Confirm with no name opens the name form instead of sending. With a name, the page
			// is discarded and command 16 is sent, waiting in the status view with subMode 1.
			if (this.roleFields[0].equals("")) {
				this.showForm((String) null, this.roleFields[0], false);
				return;
			}

			if (null != this.page) {
				this.page.clearElements();
				this.page = null;
			}

			this.sendCreateRoleRequest();
			this.setMode((byte) -3, (byte) 1);
			return;
		case -4:
		case -3:
			// Keys -4 and -3 cycle the focused row's value and store it as a string in roleFields;
			// for example, tabValue 1 on row 1 makes roleFields[2] "1". The profession range
			// leaves out the last two class names, matching classImages.
			if (this.tabIndex == 0) {
				this.tabValue = UiPainter.cycleIndexWrapBack(this.tabValue, GameText.classNames.length - 2,
						key);
			} else if (this.tabIndex == 1) {
				this.tabValue = UiPainter.cycleIndexWrapBack(this.tabValue, GameText.genderNames.length,
						key);
			} else if (this.tabIndex == 2) {
				this.tabValue = UiPainter.cycleIndexWrapBack(this.tabValue, GameText.countryNames.length,
						key);
			}

			if (this.tabIndex >= 0 && this.tabIndex <= 2) {
				this.roleFields[this.tabIndex + 1] = String.valueOf(this.tabValue);
			}

			// Rows 0 and 2 have a hint per value, while the gender row keeps the current hint.
			if (this.tabIndex == 0 || this.tabIndex == 2) {
				this.updateHint(this.tabIndex, this.tabValue);
			}

			return;
		case -2:
		case -1:
			// After the page has moved focus, tabIndex and tabValue are reloaded from it, and row
			// 3 shows the fixed name hint.
			this.tabIndex = this.page.activeIndex;
			if (this.tabIndex >= 0 && this.tabIndex <= 2) {
				this.tabValue = Integer.parseInt(this.roleFields[this.tabIndex + 1]);
			}

			if (this.tabIndex == 0 || this.tabIndex == 2 || this.tabIndex == 3) {
				this.updateHint(this.tabIndex, this.tabValue);
			}
			break;
		// Key 35 opens the name form holding the current name.
		case 35:
			this.showForm((String) null, this.roleFields[0], false);
		}

	}

	/**
	 * Key handler of the status view. Keys are ignored while state is 0, that is, until a reply
	 * arrives.
	 */
	private void handleDeleteKey(int key) {
		if (this.state > 0) {
			switch (key) {
			case -6:
			case -5:
				// With subMode -5, confirm hides the screen and exits the game.
				if (this.subMode == -5) {
					this.visible = false;
					this.controller.app.exitGame();
				} else {
					// Any other non-zero subMode goes back to that mode. subMode 1 also reopens
					// the name form with the rejected name so that it can be changed.
					if (this.subMode != 0) {
						if (this.subMode == 1) {
							this.setMode(this.subMode, (byte) -3);
							this.showForm((String) null, this.roleFields[0], false);
						} else {
							this.setMode(this.subMode, (byte) -3);
						}

						return;
					}

					// State 6 is a successful rename confirmation. The chosen role is copied into
					// GameContext.roleInfo before release(), because release() moves the controller
					// on to the game state.
					if (this.state == 6) {
						MenuButton role;
						if ((role = this.getSelectedCharacter()) != null) {

							GameContext.roleInfo[GameContext.ROLE_ID] = Integer.toString(role.roleId);
							GameContext.roleInfo[GameContext.ROLE_NAME] = role.label;
							GameContext.roleInfo[GameContext.ROLE_PROFESSION] = String.valueOf(role.kindIndex);
							GameContext.roleInfo[GameContext.ROLE_GENDER] = String.valueOf(role.gender);
							GameContext.roleInfo[GameContext.ROLE_COUNTRY] = String.valueOf(role.country);
							GameContext.roleInfo[GameContext.ROLE_LEVEL] = String.valueOf(role.level);

							this.subState = 0;
							this.release();
						}
					} else if (this.state == 3 || this.state == 4 || this.state == 5) {
						this.showForm((String) null, (String) null, true);
					}
				}
				break;
			case -7:
				if (this.subMode == 0) {
					// Key -7 on a name rejection returns to the role list. After a successful
					// rename it requests the role list again and waits with subMode -5, whose
					// state 1 is handled in paintStatus.
					if (this.state == 3 || this.state == 4 || this.state == 5) {
						this.setMode(this.subMode, (byte) -3);
					} else if (this.state == 6) {
						this.subState = 0;
						this.slots = null;
						this.sendRoleListRequest(false);
						this.setMode((byte) -3, (byte) -5);
					}
				}
				break;
			}
		}
	}

	/**
	 * Stores g for paintCreateRole, which draws through the field instead of taking a parameter,
	 * then picks the view by mode. Mode 2 draws the role list under the confirmation only when
	 * subMode is 0.
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		this.animFrame++;
		if (this.animFrame > 10) {
			this.animFrame = 0;
		}

		g.setFont(GameConfig.font);
		this.graphics = g;
		switch (this.mode) {
		case -4:
			UiPainter.drawDialogButtons(g, this.title, (byte) 3);
			break;
		case -3:
			this.paintStatus(g);
			break;
		case 0:
			this.paintState(g);
			break;
		case 1:
			this.paintCreatePage(g);
			break;
		case 2:
			if (this.subMode == 0) {
				this.paintState(g);
			}

			this.paintError(g);
			break;
		}

	}

	/**
	 * Picks the hint for a row and value: row 3 gets a fixed text, row 0 the class description in
	 * hints, and row 2 the country hint, while row 1 keeps the previous one. When the page exists
	 * and the hint is not empty, the hint list is reloaded and paging restarts at page 1.
	 */
	private void updateHint(int tab, int value) {
		if (tab == 3) {
			this.hint = "T\u00ean do ch\u01b0\u0303, s\u00f4\u0301, ch\u01b0\u0303 ha\u0301n ta\u0323o tha\u0300nh va\u0300 kh\u00f4ng qua\u0301 6 ky\u0301 t\u01b0\u0323.";
		} else if (tab == 0) {
			this.hint = this.hints[value];
		} else if (tab == 2) {
			this.hint = GameText.countryHints[value];
		}

		if (null != this.page) {
			PagedTextList hintList = (PagedTextList) this.page.getElement((byte) 4);
			if (this.hint != null && !"".equals(this.hint)) {
				hintList.pageCount = 0;
				hintList.setText(this.hint);
				this.resetBlink();
			}
		}

	}

	/**
	 * Loads the list images only when they are not already held.
	 */
	private void loadRoleImages() {
		if (this.loginBg == null) {
			this.loginBg = UiPainter.loadImage("/login/roleList.png");
		}

		if (this.selectMark == null) {
			this.selectMark = UiPainter.loadImage("/login/xuanzhong2.png");
		}

	}

	/**
	 * The background, selection box and figure image are kept if already loaded, but the class,
	 * focus and arrow images are loaded again on each call. Class images are read as
	 * /login/zy0.png upward, one per selectable profession.
	 */
	private void loadCreateImages() {
		if (this.createBg == null) {
			this.createBg = UiPainter.loadImage("/login/createRole.png");
		}

		this.classImages = new Image[GameText.classNames.length - 2];

		for (byte i = 0; i < this.classImages.length; ++i) {
			this.classImages[i] = UiPainter.loadImage("/login/zy" + i + ".png");
		}

		if (this.selectBox == null) {
			this.selectBox = UiPainter.loadImage("/login/xuanzhong1.png");
		}

		if (this.menImage == null) {
			this.menImage = UiPainter.loadImage("/login/men.png");
		}

		this.focusImages = new Image[3];

		for (byte i = 0; i < this.focusImages.length; ++i) {
			this.focusImages[i] = UiPainter.loadImage("/login/focus" + i + ".png");
		}

		this.focusImages[1] = UiPainter.loadImage("/login/focus1.png");
		this.focusImages[2] = UiPainter.loadImage("/login/focus2.png");

		this.arrowImage = UiPainter.loadImage("/login/jiantou.png");
	}

	/**
	 * Drops the references so the images can be collected; loadRoleImages fetches them again when
	 * needed.
	 */
	public final void releaseRoleImages() {
		this.loginBg = null;
		this.selectMark = null;
	}

	/**
	 * Drops the references so the images can be collected; loadCreateImages fetches them again
	 * when needed.
	 */
	public final void releaseCreateImages() {
		this.createBg = null;
		this.classImages = null;
		this.selectBox = null;
		this.menImage = null;
		this.focusImages = null;
		this.arrowImage = null;
	}

	/**
	 * Builds the creation page from its resource and places the hint list (element 4) below the
	 * selectors at x 8, y 250, width 320 - 2 * 8 + 1 = 305 and height 73. It then shows the
	 * profession hint for the current value.
	 */
	private void openCreateRole() {
		this.page = null;
		this.page = new Screen();
		this.page.loadFromResource("/data/ui/createRole.bin");
		PagedTextList hintList;
		(hintList = (PagedTextList) this.page.getElement((byte) 4)).x = 8;
		hintList.y = 250;
		hintList.width = (short) (320 - 2 * hintList.x + 1);
		hintList.height = 73;
		this.updateHint(0, this.tabValue);
		this.resetBlink();
	}

	/**
	 * Draws the creation page from roleFields and needs the slots set by the creation data reply.
	 * The two previews are slots[profession * 2] and slots[profession * 2 + 1].
	 */
	private void paintCreateRole() {
		this.graphics.drawImage(this.createBg, 1, 0, GameConfig.anchor);
		UiPainter.drawPanelFrameFilled(0, 0, 320,
				UiPainter.headerHeight, 2828325, 2637893, this.graphics);
		UiPainter.drawString("Ta\u0323o nh\u00e2n v\u00e2\u0323t", 160, 5, GameConfig.centerAnchor, -1, 16762624,
				this.graphics);
		UiPainter.drawFooterColored("Nh\u00e2\u0323p", "Tr\u1edf l\u1ea1i", 2637893, this.graphics);
		int profession = Integer.parseInt(this.roleFields[1]);
		int gender = Integer.parseInt(this.roleFields[2]);
		int country = Integer.parseInt(this.roleFields[3]);
		MenuButton maleRole = this.slots[profession * 2];
		MenuButton femaleRole = this.slots[profession * 2 + 1];
		// The figure image sits at x 165 when gender is 0 and at x 25 for gender 1.
		this.graphics.drawImage(this.menImage, 25 + (gender == 0 ? 1 : 0) * 140, 26,
				GameConfig.anchor);
		if (maleRole != null) {
			this.paintCharacter(this.graphics, 89, 92, maleRole, (byte) 3);
		}

		if (femaleRole != null) {
			this.paintCharacter(this.graphics, 230, 92, femaleRole, (byte) 3);
		}

		// The focus frame for row n is at y 121 + 30 * n, one pixel higher for row 2, so row 2
		// lands at 180.
		int focusY = 121;
		if (this.page.activeIndex == 2) {
			--focusY;
		}

		this.graphics.drawImage(this.focusImages[this.page.activeIndex], 7,
				focusY + this.page.activeIndex * 30, GameConfig.anchor);

		int i;
		for (i = 0; i < GameText.classNames.length; ++i) {
			if (profession == i) {
				this.graphics.drawImage(this.classImages[i],
						25, 45, GameConfig.anchor);
				this.graphics.drawImage(this.classImages[i],
						165, 45, GameConfig.anchor);
				this.graphics.drawImage(this.selectBox,
						52 + i * 47, 122, GameConfig.anchor);
				if (this.page.activeIndex == 0) {
					this.graphics.drawImage(this.arrowImage,
							52 + i * 47 + this.selectBox.getWidth() - 10,
							122 + this.selectBox.getHeight() - 10, GameConfig.anchor);
				}
			}

			UiPainter.drawScrollingLabel(GameText.classNames[i], 55 + i * 48,
					123, 42, 20, 16777215, this.graphics);
		}

		this.graphics.drawImage(this.selectBox,
				52 + gender * 47, 150, GameConfig.anchor);
		if (this.page.activeIndex == 1) {
			this.graphics.drawImage(this.arrowImage,
					52 + gender * 47 + this.selectBox.getWidth() - 10,
					150 + this.selectBox.getHeight() - 10, GameConfig.anchor);
		}

		UiPainter.drawString("Nam,", 65, 151, 0, 0, 16777215, this.graphics);
		UiPainter.drawString("N\u01b0\u0303", 113, 151, 0, 0, 16777215, this.graphics);

		for (i = 0; i < GameText.countryNames.length; ++i) {
			if (country == i) {
				this.graphics.drawImage(this.selectBox,
						52 + i * 47, 179, GameConfig.anchor);
				if (this.page.activeIndex == 2) {
					this.graphics.drawImage(this.arrowImage,
							52 + i * 47 + this.selectBox.getWidth() - 10,
							179 + this.selectBox.getHeight() - 10, GameConfig.anchor);
				}
			}

			UiPainter.drawScrollingLabel(GameText.countryNames[i], 55 + i * 48,
					180, 42, 20, 16777215, this.graphics);
		}

		this.graphics.setColor(UiConstants.colors[2]);
		if (this.page != null) {
			this.page.paint(this.graphics);
			// When the hint list has focus it gets a frame, and its pages stop turning because
			// updateAnimation is skipped.
			if (this.page.activeIndex == 4) {
				PagedTextList hintList = (PagedTextList) this.page.getElement((byte) 4);
				this.graphics.setColor(5439234);
				this.graphics.drawRect(hintList.x, hintList.y + 3, hintList.width,
						hintList.height);
			}
		}

		if (null != this.page && this.page.activeIndex != 4) {
			this.updateAnimation();
		}

	}

	/**
	 * Restarts hint paging at page 1 and clears the frame count.
	 */
	private void resetBlink() {
		this.blinkTimer = 0;
		if (this.page != null) {
			PagedTextList hintList;
			(hintList = (PagedTextList) this.page.getElement((byte) 4))
					.pageIndex = 1;
		}

	}

	/**
	 * Turns the hint list one page every blinkPeriod calls and goes back to page 1 after the last
	 * page. With pageCount 3 and a period of 30, the pages cycle 1, 2, 3, 1, changing every 30th
	 * frame.
	 */
	public final void updateAnimation() {
		if (null == this.page) {
			return;
		}
		PagedTextList hintList = (PagedTextList) this.page.getElement((byte) 4);
		++this.blinkTimer;
		if (this.blinkTimer >= this.blinkPeriod) {
			this.blinkTimer = 0;
			if (hintList.pageIndex >= hintList.pageCount) {
				hintList.pageIndex = 1;
			} else {
				hintList.pageIndex += 1;
			}
		}

	}

	/**
	 * Draws nothing until the creation data reply has filled slots.
	 */
	private void paintCreatePage(Graphics g) {
		if (this.slots != null) {
			this.paintCreateRole();
		}
	}

	private void paintCharacter(Graphics g, int x, int y, MenuButton role, byte layer) {
		if (role != null) {
			role.draw(g, x, y, 2, layer);
		}
	}

	/**
	 * Draws the four slot rows at y 35 + 26 * i, so row 2 is at 87. The highlighted row gets the
	 * marker; if it holds a role, its class, level, country and map are drawn, with the figure at
	 * (202, 112). An empty highlighted row redraws the footer with another left label. characters
	 * must hold four entries, as a list reply leaves it.
	 */
	private void paintRoleSelect(Graphics g) {
		g.drawImage(this.loginBg, 1, 0, GameConfig.anchor);
		UiPainter.drawPanelFrameFilled(0, 0, 320,
				UiPainter.headerHeight, 2828325, 2637893, g);
		UiPainter.drawString(roleListTitle, 160, 5, GameConfig.centerAnchor, -1, 16762624,
				g);
		UiPainter.drawFooterColored("Thao ta\u0301c", "Tr\u1edf l\u1ea1i", 2637893, g);

		MenuButton selected;
		try {
			selected = (MenuButton) this.characters.elementAt(this.selectedIndex);
		} catch (Exception e) {
			selected = null;
		}

		for (int i = 0; i < 4; ++i) {
			MenuButton role = (MenuButton) this.characters.elementAt(i);
			if (this.selectedIndex == i) {
				g.drawImage(this.selectMark, 29, 35 + 26 * i,
						GameConfig.anchor);
				if (role != null) {
					g.setColor(16777215);
					UiPainter.drawScrollingLabel(role.label, 34, 35 + 26 * i, 60, 20,
							16777215, g);
					g.setColor(16777215);
					g.drawString(GameText.classNames[role.kindIndex] + "   " + role.level + "C\u00e2\u0301p" + "   "
							+ GameText.countryNames[role.country], 65, 165, 0);
					g.drawString("\u01a0\u0309 ba\u0309n \u0111\u00f4\u0300" + role.mapName, 65, 190, 0);
					this.paintCharacter(g, 202, 112, role, (byte) 3);
				} else {
					UiPainter.drawFooterColored("Ta\u0323o", "Tr\u1edf l\u1ea1i", 2637893, g);
					UiPainter.drawScrollingLabel("Ta\u0323o", 34, 36 + 26 * i, 60, 20,
							16777215, g);
				}
			} else if (role != null) {
				g.setColor(16777215);
				UiPainter.drawScrollingLabel(role.label, 34, 36 + 26 * i, 60, 20,
						16777215, g);
			} else {
				UiPainter.drawScrollingLabel("Ta\u0323o", 34, 36 + 26 * i, 60, 20, 16777215,
						g);
			}
		}

	}

	/**
	 * Draws the option menu over the list; menu must be set, as it is whenever subState is 1 to 3.
	 */
	private void paintNameMenu(Graphics g) {
		this.paintRoleSelect(g);
		this.menu.paint(g);
	}

	/**
	 * Draws the list view for the current subState, with dialogs 2 and 3 over the menu and any
	 * controller notice on top.
	 */
	private void paintState(Graphics g) {
		if (this.subState == 0) {
			this.paintRoleSelect(g);
		} else if (this.subState == 1) {
			this.paintNameMenu(g);
		} else if (this.subState == 2) {
			this.paintNameMenu(g);
			UiPainter.drawDialogButtons(g, "Nh\u00e2n v\u00e2\u0323t \u0111a\u0303 \u0111\u00e2\u0300y!", (byte) 3);
		} else if (this.subState == 3) {
			this.paintNameMenu(g);
			UiPainter.drawDialogButtons(g,
					"T\u00ean ba\u0323n kh\u00f4ng phu\u0300 h\u01a1\u0323p quy \u0111i\u0323nh ha\u0303y s\u01b0\u0309a t\u00ean kha\u0301c!",
					(byte) 3);
		}

		if (this.controller.noticeShown) {
			UiPainter.drawDialogButtons(g, this.controller.noticeText, (byte) 1);
		}

	}

	/**
	 * Draws the result of the last request by subMode and state; state 0 is the loading screen and
	 * -1 a title screen. Some states change mode here, during painting. For subMode -5 with state
	 * 1, an empty first slot sends command 18 so creation starts at once; otherwise the list
	 * opens. For subMode 0 with state 1, the list opens again.
	 */
	private void paintStatus(Graphics g) {
		if (this.state == 0) {
			UiPainter.drawLoadingScreen(g);
		} else if (this.state == -1) {
			UiPainter.drawTitleScreen("Phu\u0300 h\u01a1\u0323p", g);
			UiPainter.drawFooter((String) null, (String) null, g);
		} else {
			g.setColor(16777215);
			String message = "";
			boolean showDialog = false;
			// State 10 sets a message before the switch, and a subMode case may replace it.
			if (this.state == 10) {
				message = "M\u00e2\u0301t k\u00ea\u0301t n\u00f4\u0301i!";
				showDialog = true;
			}

			MenuButton firstRole;
			switch (this.subMode) {
			case -5:
				if (this.state == 1) {
					firstRole = null;
					if ((firstRole = (MenuButton) this.characters.elementAt(0)) == null) {
						this.sendEnterGameRequest();
						this.setMode((byte) -3, (byte) 1);
					} else {
						this.setMode((byte) 0, (byte) -5);
					}
				} else if (this.state == 2) {
					message = "Ta\u0309i th\u00e2\u0301t ba\u0323i";
					showDialog = true;
				} else if (this.state == 3) {
					message = "Phi\u00ean ba\u0309n qua\u0301 th\u00e2\u0301p";
					showDialog = true;
				}
				break;
			case 0:
				if (this.state == 1) {
					this.setMode((byte) 0, (byte) -3);
					message = "Xo\u0301a tha\u0300nh c\u00f4ng";
				} else if (this.state == 2) {
					message = "Xo\u0301a th\u00e2\u0301t ba\u0323i";
					showDialog = true;
				} else if (this.state == 3) {
					message = "T\u00ean nh\u00e2n v\u00e2\u0323t tr\u00f4\u0301ng ho\u0103\u0323c v\u01b0\u01a1\u0323t qua\u0301 \u0111\u00f4\u0323 da\u0300i cho phe\u0301p, co\u0301 s\u01b0\u0309a t\u00ean kh\u00f4ng?";
					showDialog = true;
				} else if (this.state == 4) {
					message = "T\u00ean nh\u00e2n v\u00e2\u0323t co\u0301 ky\u0301 t\u01b0\u0323 phi pha\u0301p, co\u0301 s\u01b0\u0309a t\u00ean kh\u00f4ng?";
					showDialog = true;
				} else if (this.state == 5) {
					message = "T\u00ean nh\u00e2n v\u00e2\u0323t \u0111a\u0303 t\u00f4\u0300n ta\u0323i, co\u0301 s\u01b0\u0309a t\u00ean kh\u00f4ng?";
					showDialog = true;
				} else if (this.state == 6) {
					message = "S\u01b0\u0309a t\u00ean nh\u00e2n v\u00e2\u0323t tha\u0300nh c\u00f4ng, \u0111\u0103ng nh\u00e2\u0323p kh\u00f4ng?";
					showDialog = true;
				}
				break;
			case 1:
				if (this.state == 1) {
					;
				} else if (this.state == 2) {
					message = "T\u00ean nh\u00e2n v\u00e2\u0323t \u0111a\u0303 t\u00f4\u0300n ta\u0323i, ha\u0303y cho\u0323n t\u00ean kha\u0301c!";
					showDialog = true;
				} else if (this.state == 3) {
					message = "Ta\u0323o th\u00e2\u0301t ba\u0323i";
					showDialog = true;
				} else if (this.state == 4) {
					message = "T\u00ean nh\u00e2n v\u00e2\u0323t na\u0300y kh\u00f4ng th\u00ea\u0309 \u0111\u0103ng ky\u0301, ha\u0303y \u0111\u00f4\u0309i  t\u00ean kha\u0301c!";
					showDialog = true;
				}
			}

			// Dialog style 3 is used for exactly the subMode 0 states 3 to 6, where
			// handleDeleteKey acts on both confirm and key -7. All other dialogs use style 0.
			if (showDialog) {
				if (this.subMode == 0
						&& (this.state == 6 || this.state == 5 || this.state == 4 || this.state == 3)) {
					UiPainter.drawDialogButtons(g, message, (byte) 3);
				} else {
					UiPainter.drawDialogButtons(g, message, (byte) 0);
				}
			}

		}
	}

	/**
	 * Accepted only in mode 2, so text from a form that arrives after the view has changed is
	 * dropped.
	 */
	public final void setInputText(String text) {
		if (this.mode == 2) {
			this.inputText = text;
		}

	}

	/**
	 * Sends command 18 with nothing written after the rewind; its reply calls onEnterReply and
	 * opens the creation page.
	 */
	private void sendEnterGameRequest() {
		this.writer.rewind();
		this.connection.sendPacket(18, this.writer.toByteArray());
	}

	/**
	 * Command 16 carries the account id as an int, then the name and the profession, gender and
	 * country bytes, in the order they are written. state goes back to 0 so the status view waits.
	 */
	private void sendCreateRoleRequest() {
		this.state = 0;
		this.writer.rewind();
		this.writer.writeInt(Integer.parseInt(GameConfig.account[2]));
		this.writer.writeString(this.roleFields[0]);
		this.writer.writeByte(Byte.parseByte(this.roleFields[1]));
		this.writer.writeByte(Byte.parseByte(this.roleFields[2]));
		this.writer.writeByte(Byte.parseByte(this.roleFields[3]));
		this.connection.sendPacket(16, this.writer.toByteArray());
	}

	/**
	 * Command 22 carries the role id and the typed text; on success, its reply in onServerReply
	 * removes the selected role from the list.
	 */
	private void sendRename(int roleId, String text) {
		this.state = 0;
		this.writer.rewind();
		this.writer.writeInt(roleId);
		this.writer.writeString(text);
		this.connection.sendPacket(22, this.writer.toByteArray());
	}

	/**
	 * Command 20 carries a single boolean; onListReply handles the reply.
	 */
	final void sendRoleListRequest(boolean flag) {
		this.state = 0;
		this.writer.rewind();
		this.writer.writeBoolean(flag);
		this.connection.sendPacket(20, this.writer.toByteArray());
	}

	/**
	 * Routes a reply by the command number it answers.
	 */
	public final void onServerReply(int command) {
		switch (command) {
		case 16:
			this.onCreateReply();
			break;
		case 18:
			this.onEnterReply();
			// After the creation data reply, the list images are dropped and the creation page
			// opens, whatever the result.
			if (this.loginBg != null) {
				this.releaseRoleImages();
			}

			this.setMode((byte) 1, (byte) 0);
			break;
		case 20:
			this.onListReply();
			break;
		case 22:
			byte result;
			// Result 1 removes the selected role from the local cache and from the list. Results 0
			// and 2 show failure notices, and 101 shows a text sent by the server. Every result
			// ends back on the role list.
			if ((result = this.reader.readByte()) == 1) {
				RecordCache
						.removeFirstInfo(((MenuButton) this.characters.elementAt(this.selectedIndex)).roleId);
				((MenuButton) this.characters.elementAt(this.selectedIndex)).release();
				this.characters.setElementAt((Object) null, this.selectedIndex);
				--this.roleCount;
				// move the remaining roles to the front and pad the list back to its size with nulls
				Vector compacted = new Vector();
				int size = this.characters.size();

				int i;
				for (i = 0; i < size; ++i) {
					if (this.characters.elementAt(i) != null) {
						compacted.addElement(this.characters.elementAt(i));
					}
				}

				// Padding relies on elementAt throwing for an index past the end. Removing slot 0
				// from [A, null, B, C] gives [B, C], which is then padded to [B, C, null, null].
				for (i = 0; i < size; ++i) {
					try {
						compacted.elementAt(i);
					} catch (Exception e) {
						compacted.addElement((Object) null);
					}
				}

				this.characters = compacted;
				// The highlight returns to the first slot, because the old index may now point at
				// a different role.
				this.selectedIndex = 0;
				this.controller.showNotice("Xo\u0301a tha\u0300nh c\u00f4ng");
			} else if (result == 0) {
				this.controller.showNotice("Xo\u0301a th\u00e2\u0301t ba\u0323i");
			} else if (result == 2) {
				this.controller.showNotice("M\u00e2\u0323t kh\u00e2\u0309u cao c\u00e2\u0301p l\u00f4\u0303i!");
			} else if (result == 101) {
				this.controller.showNotice(this.reader.readString());
			}

			this.setMode((byte) 0, (byte) -4);
			break;
		case 303:
			this.onLoadReply();
			break;
		}

	}

	/**
	 * Result 1 reads the preview rows into slots, then a default country and a default profession
	 * in that order. These preset the name, profession and country choices, while the gender
	 * choice keeps its last value. Any other result sets state 2.
	 */
	private void onEnterReply() {
		byte result;
		if ((result = this.reader.readByte()) == 1) {
			RoleParser parser;
			(parser = new RoleParser()).readRoleRows(this.reader);
			this.slots = parser.getRowButtons();
			byte defaultCountry = this.reader.readByte();
			byte defaultProfession = this.reader.readByte();
			this.roleFields[0] = "";
			this.roleFields[1] = String.valueOf(defaultProfession);
			this.roleFields[3] = String.valueOf(defaultCountry);
			this.tabIndex = 0;
			this.tabValue = defaultProfession;
			this.updateHint(this.tabIndex, this.tabValue);
			this.state = 1;
			this.subState = 0;
		} else {
			this.state = 2;
		}

	}

	/**
	 * On result 1, the preview button for the chosen profession and gender becomes the new role.
	 * Its id and map name are read from the reply, it goes into the first empty slot and becomes
	 * highlighted, and every other preview button is released. Failures map 4 to state 2, 5 to
	 * state 4, and 2 or any other code to state 3, which paintStatus shows under subMode 1.
	 */
	private void onCreateReply() {
		byte result;
		if ((result = this.reader.readByte()) == 1) {
			roleCreated = true;
			++this.roleCount;
			MenuButton role = new MenuButton();
			role = null;
			int profession = Integer.parseInt(this.roleFields[1]);
			int gender = Integer.parseInt(this.roleFields[2]);
			if (gender == 0) {
				role = this.slots[profession * 2];
			} else {
				role = this.slots[profession * 2 + 1];
			}

			role.roleId = this.reader.readInt();
			role.mapName = this.reader.readString();
			role.country = Byte.parseByte(this.roleFields[3]);
			role.label = this.roleFields[0];
			role.gender = Byte.parseByte(this.roleFields[2]);

			for (int i = 0; i < this.characters.size(); ++i) {
				if (this.characters.elementAt(i) == null) {
					this.characters.setElementAt(role, i);
					this.selectedIndex = (byte) i;
					break;
				}
			}

			if (this.slots != null) {
				for (byte i = 0; i < this.slots.length; ++i) {
					// The chosen button is skipped because it now lives in characters.
					if (this.slots[i] != null && this.slots[i] != role) {
						this.slots[i].release();
					}

					this.slots[i] = null;
				}

				this.slots = null;
			}

			this.roleFields[0] = "";
			this.state = 1;

			GameContext.roleInfo[GameContext.ROLE_ID] = Integer.toString(role.roleId);
			GameContext.roleInfo[GameContext.ROLE_NAME] = role.label;
			GameContext.roleInfo[GameContext.ROLE_PROFESSION] = String.valueOf(profession);
			GameContext.roleInfo[GameContext.ROLE_GENDER] = String.valueOf(role.gender);
			GameContext.roleInfo[GameContext.ROLE_COUNTRY] = String.valueOf(role.country);
			GameContext.roleInfo[GameContext.ROLE_LEVEL] = String.valueOf(role.level);

			this.controller.saveLogin(GameConfig.account[2], GameConfig.account[1],
					GameContext.roleInfo[GameContext.ROLE_ID]);
			// The session logs in with the new role: the world asks for its scene.
			this.release();

		} else if (result == 4) {
			this.state = 2;
		} else if (result == 2) {
			this.state = 3;
		} else if (result == 5) {
			this.state = 4;
		} else {
			this.state = 3;
		}

	}

	/**
	 * Result 1 rebuilds characters as four null slots and fills them in reply order. Results 0, -1
	 * and -2 set state 2, 3 and -1, and any other code leaves state unchanged.
	 */
	private void onListReply() {
		byte result;
		if ((result = this.reader.readByte()) == 1) {
			this.roleBuffer.removeAllElements();
			this.characters.removeAllElements();

			int i;
			for (i = 0; i < 4; ++i) {
				this.characters.addElement((Object) null);
			}

			RoleParser parser;
			(parser = new RoleParser()).readRoles(this.reader);
			MenuButton[] roles = parser.getButtons();

			for (i = 0; i < roles.length; ++i) {
				this.characters.setElementAt(roles[i], i);
			}

			this.state = 1;
		} else if (result == 0) {
			this.state = 2;
		} else if (result == -1) {
			this.state = 3;
		} else if (result == -2) {
			this.state = -1;
		}

	}

	/**
	 * Reply 303 sets state 6 on success and states 3, 4 or 5 for results -1, -2 and -3.
	 * paintStatus shows these under subMode 0 as name rejections that offer a new name.
	 */
	public final void onLoadReply() {
		byte result;
		if ((result = this.reader.readByte()) == 1) {
			this.state = 6;
		} else if (result == -1) {
			this.state = 3;
		} else if (result == -2) {
			this.state = 4;
		} else if (result == -3) {
			this.state = 5;
		}

	}

	/**
	 * Closes the shared text store and marks it inactive so that it stops taking input.
	 */
	private void closeInput() {
		ScreenManager.dataStore.close();
		ScreenManager.dataStore.active = false;
	}

	/**
	 * Counts frames: the overlay is drawn while messageTimer is 1 to 7, and on the 8th call the
	 * counter and errorState are cleared, ending the overlay. The text is centred on x 160 by
	 * subtracting half its width.
	 */
	private void showMessage(Graphics g, String message) {
		++this.messageTimer;
		if (this.messageTimer < 8) {
			g.setColor(3932168);
			g.fillRect(20, 100, 280, 40);
			UiPainter.drawString(message, 160 - UiPainter.textWidth(message) / 2, 110, 20, -1,
					16777215, g);
		} else {
			this.messageTimer = 0;
			this.errorState = 0;
		}

	}

	/**
	 * Draws the confirmation dialog with its explanation and the typed text, plus the short hint
	 * while errorState is 1.
	 */
	private void paintError(Graphics graphics) {
		UiPainter.drawConfirmDialog(graphics, messageText, inputText);
		if (this.errorState == 1) {
			this.showMessage(graphics, this.getDeleteHint(true));
		}
	}

	/**
	 * Key handler of the mode -4 dialog. With subMode 0, key -7 returns to the list and confirm
	 * sends command 22 with the stored role id and typed text; with subMode 1, both keys return to
	 * the creation page.
	 */
	private void handleRoleSelectKey(int key) {
		switch (key) {
		case -7:
			if (this.subMode == 0) {
				this.setMode(this.subMode, (byte) -4);
			} else if (this.subMode == 1) {
				this.setMode((byte) 1, (byte) -4);
			}
			break;
		case -6:
		case -5:
			if (this.subMode == 0) {
				this.sendRename(this.selectedRoleId, this.inputText);
				this.setMode((byte) -3, (byte) 0);
			} else if (this.subMode == 1) {
				this.setMode((byte) 1, (byte) -4);
			}
		case -4:
		case -3:
		case -2:
		default:
		}
	}

	/**
	 * Reuses one Alert, creating it on first use; the timeout is in milliseconds, as
	 * Alert.setTimeout defines.
	 */
	public final void showAlert(String text, int timeout) {
		if (this.alert == null) {
			this.alert = new Alert("");
		}

		this.alert.setString(text);
		this.alert.setTimeout(timeout);
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.alert);
	}

	/**
	 * Replaces any earlier form. A null title makes a name form, whose rename flag decides whether
	 * confirm renames the selected role or creates a new one.
	 */
	public final void showForm(String title, String text, boolean rename) {
		this.nameForm = null;
		this.nameForm = new NameInputForm(title, text, rename);
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.nameForm);
	}

	/**
	 * Gives the display back to the controller's game screen.
	 */
	public final void returnToGame() {
		Display.getDisplay(GameMIDlet.getInstance()).setCurrent(this.controller.screen);
	}

	/**
	 * Static accessors that let the inner form reach private members of its outer screen.
	 */
	static final StringItem setInfoItem(CharacterScreen screen, StringItem item) {
		screen.infoItem = item;
		return item;
	}

	static final StringItem getInfoItem(CharacterScreen screen) {
		return screen.infoItem;
	}

	static final void submitCreateRole(CharacterScreen screen) {
		screen.sendCreateRoleRequest();
	}

	/**
	 * Native form with one text field and confirm and back commands. When title is null it
	 * collects a role name; otherwise it collects text for the mode 2 confirmation.
	 */
	final class NameInputForm extends Form implements CommandListener {
		private Command confirmCommand;
		private Command backCommand;
		private TextField nameField;
		/**
		 * Set only by the name-form constructor, and only when title is null.
		 */
		private boolean renaming;
		private String title;
		private final CharacterScreen owner;

		/**
		 * Name form: the field takes up to 12 characters with constraints 0 (TextField.ANY). An
		 * explanation item is stored on the outer screen and appended below the field.
		 */
		public NameInputForm(String title, String text, boolean rename) {
			super("M\u01a1\u0300i nh\u00e2\u0323p:");
			this.owner = CharacterScreen.this;
			// Command types 4 and 3 are Command.OK and Command.CANCEL.
			this.confirmCommand = new Command("X\u00e1c nh\u1eadn", 4, 1);
			this.backCommand = new Command("Tr\u1edf l\u1ea1i", 3, 1);
			this.title = null;
			this.title = title;
			if (this.title == null) {
				this.renaming = rename;
				this.nameField = new TextField("Nh\u00e2\u0323p t\u00ean nh\u00e2n v\u00e2\u0323t:", text, 12, 0);
			} else {
				this.nameField = new TextField(this.title, text, 12, 0);
			}
			CharacterScreen.setInfoItem(CharacterScreen.this, new StringItem("Thuy\u00ea\u0301t minh:",
					"T\u00ean nh\u00e2n v\u00e2\u0323t kh\u00f4ng th\u00ea\u0309 v\u01b0\u01a1\u0323t qua\u0301 6 ky\u0301 t\u01b0\u0323 (bao g\u00f4\u0300m s\u00f4\u0301, ch\u01b0\u0303, ga\u0323ch ch\u00e2n..)"));
			this.append(this.nameField);
			this.append(CharacterScreen.getInfoItem(CharacterScreen.this));
			this.addCommand(this.confirmCommand);
			this.addCommand(this.backCommand);
			this.setCommandListener(this);
		}

		/**
		 * Titled form for the typed confirmation, using the caller's length limit and constraints
		 * and adding no explanation item.
		 */
		public NameInputForm(String title, String text, int maxchar, int capitalize) {
			super(title);

			this.owner = CharacterScreen.this;
			this.confirmCommand = new Command("X\u00e1c nh\u1eadn", 4, 1);
			this.backCommand = new Command("Tr\u1edf l\u1ea1i", 3, 1);
			this.title = null;
			this.title = title;
			this.nameField = new TextField(title, text, maxchar, capitalize);
			this.append(this.nameField);
			this.addCommand(this.confirmCommand);
			this.addCommand(this.backCommand);
			this.setCommandListener(this);
		}

		/**
		 * Confirm on a name form rejects a blank name with a two-second alert and keeps the form
		 * open. Otherwise it renames the selected role through the controller, or stores the name
		 * and sends command 16. Confirm on a titled form passes the trimmed text to setInputText.
		 * Both commands then give the display back to the game screen.
		 */
		public final void commandAction(Command command, Displayable displayable) {
			if (command == this.confirmCommand) {
				if (this.title == null) {
					if (this.nameField.getString().trim().equals("")) {
						this.owner.showAlert("M\u01a1\u0300i nh\u00e2\u0323p t\u00ean nh\u00e2n v\u00e2\u0323t!", 2000);
						return;
					}

					// The rename request goes through the controller rather than sendRename, and
					// the status view then waits with subMode 0.
					if (this.renaming) {
						this.owner.controller.renameRole(this.nameField.getString(),
								this.owner.getSelectedCharacter().roleId);
						this.owner.setMode((byte) -3, (byte) 0);
					} else {
						this.owner.roleFields[0] = this.nameField.getString();
						// Waiting first: the reply may come on the game screen's frame before this
						// form's thread goes on, and setMode would clear its state.
						this.owner.setMode((byte) -3, (byte) 1);
						CharacterScreen.submitCreateRole(this.owner);
					}
				} else {
					this.owner.setInputText(this.nameField.getString().trim());
				}

				this.owner.returnToGame();
			} else {
				if (command == this.backCommand) {
					this.owner.returnToGame();
				}
			}

		}
	}
}
