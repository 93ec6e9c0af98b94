/*
 * Builds an LCDUI form from a server packet and, when either of its two commands is pressed,
 * writes the user's answers back as a packet. The constructor calls loadFields, which reads an
 * action id, a flag byte, two command labels, a list of typed items and trailing extra bytes. Only
 * commands whose labels are non-empty are added, and the form is its own listener. commandAction
 * rewinds the shared output buffer and writes the pressed command, every registered field keyed by
 * its id, and the extra bytes. commandFlags then decides whether this goes to GameContext, and the
 * game screen is restored.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class OptionForm extends Form implements CommandListener {
	int formId;

	int flags;

	private short actionId = 0;

	byte[] extraFlags;

	private byte commandFlags;

	private Command primaryCommand;

	private Command secondaryCommand;

	StringItem infoItem;

	/**
	 * The three tables key each input by its field id as a decimal string; commandAction turns the
	 * key back into an int with Integer.parseInt.
	 */
	Hashtable textFields = new Hashtable();

	Hashtable multiChoices = new Hashtable();

	Hashtable singleChoices = new Hashtable();

	PacketBuffer output = new PacketBuffer();

	GameContext screenController;

	String primaryLabel;

	String secondaryLabel;

	public OptionForm(String title, PacketBuffer packet,
			GameContext screenController) {
		super(title);
		this.screenController = screenController;
		loadFields(packet);
		// primaryLabel and secondaryLabel are only set inside loadFields, so it must run before
		// these checks; an empty label leaves that command off the form.
		if (!primaryLabel.equals("")) {
			super.addCommand(primaryCommand);
		}

		if (!secondaryLabel.equals("")) {
			super.addCommand(secondaryCommand);
		}

		super.setCommandListener(this);
	}

	public final void loadFields(PacketBuffer packet) {
		actionId = packet.readShort();
		commandFlags = packet.readByte();
		primaryLabel = packet.readString();
		// In MIDP, command type 4 is OK and 3 is CANCEL; the priorities 0 and 1 order the two
		// commands.
		primaryCommand = new Command(primaryLabel, 4, 0);
		secondaryLabel = packet.readString();
		secondaryCommand = new Command(secondaryLabel, 3, 1);
		byte itemCount = packet.readByte();

		// item types: 0 text, 1 multiple choice, 2 exclusive choice, 3 text field
		for (byte item = 0; item < itemCount; item++) {
			byte itemType;
			if ((itemType = packet.readByte()) == 0) {
				infoItem = new StringItem(" ", packet.readString());
				super.append(infoItem);
			} else if (itemType == 1) {
				int fieldId = packet.readInt();
				String fieldLabel = packet.readString();
				byte optionCount;
				// The option count is a signed byte from the packet and sizes the array directly.
				String[] options = new String[optionCount = packet.readByte()];

				for (byte i = 0; i < optionCount; i++) {
					options[i] = packet.readString();
				}

				// Choice type 2 is MULTIPLE, so several options can be checked at once.
				ChoiceGroup choiceGroup = new ChoiceGroup(fieldLabel, 2, options, null);
				multiChoices.put(String.valueOf(fieldId), choiceGroup);
				super.append(choiceGroup);
			} else if (itemType == 2) {
				int fieldId = packet.readInt();
				String fieldLabel = packet.readString();
				byte optionCount;
				String[] options = new String[optionCount = packet.readByte()];

				for (byte i = 0; i < optionCount; i++) {
					options[i] = packet.readString();
				}

				// Choice type 1 is EXCLUSIVE: exactly one option is selected.
				ChoiceGroup choiceGroup = new ChoiceGroup(fieldLabel, 1, options, null);
				singleChoices.put(String.valueOf(fieldId), choiceGroup);
				super.append(choiceGroup);
			} else if (itemType == 3) {
				int fieldId = packet.readInt();
				String fieldLabel = packet.readString();
				int constraints = packet.readInt();
				String initialText = packet.readString();
				byte maxSize = packet.readByte();
				// maxSize and constraints come straight from the packet and are passed to
				// TextField unchanged.
				TextField textField = new TextField(fieldLabel, initialText, maxSize, constraints);
				textFields.put(String.valueOf(fieldId), textField);
				super.append(textField);
			}
		}
		// These extra bytes are not shown on the form; commandAction copies them back verbatim at
		// the end of the reply.
		byte extraCount = packet.readByte();
		extraFlags = new byte[extraCount];
		for (byte i = 0; i < extraCount; i++) {
			extraFlags[i] = packet.readByte();
		}
	}

	public final void commandAction(Command command, Displayable displayable) {

		if (command == primaryCommand || command == secondaryCommand) {
			// Rewinding lets each press build a new reply in the same buffer instead of appending
			// to the previous one.
			output.rewind();
			if (command == primaryCommand) {
				output.writeByte((byte) 1);
			} else if (command == secondaryCommand) {
				output.writeByte((byte) 0);
			}

			// The count covers every registered field, taken from the table sizes before any
			// record is written.
			output.writeByte((byte) (multiChoices.size() + singleChoices.size() + textFields
					.size()));
			if (multiChoices.size() > 0) {
				// Hashtable enumeration order is unspecified, so records do not follow the form's
				// display order; the receiver has to match them by field id.
				Enumeration keys = multiChoices.keys();
				while (keys.hasMoreElements()) {
					String fieldKey = (String) keys.nextElement();
					ChoiceGroup choiceGroup = (ChoiceGroup) multiChoices
							.get(fieldKey);
					// Record layout: tag 1, field id, number checked, then each checked index.
					// Example: options A, B, C with A and C checked gives 1, id, 2, 0, 2.
					output.writeByte((byte) 1);
					output.writeInt(Integer.parseInt(fieldKey));
					boolean[] selectedFlags = new boolean[choiceGroup.size()];
					choiceGroup.getSelectedFlags(selectedFlags);

					int selectedCount = 0;

					for (int selectedIndex = 0; selectedIndex < selectedFlags.length; selectedIndex++) {
						if (selectedFlags[selectedIndex]) {
							selectedCount++;
						}
					}

					output.writeInt(selectedCount);
					for (int selectedIndex = 0; selectedIndex < selectedFlags.length; selectedIndex++) {
						if (selectedFlags[selectedIndex]) {
							output.writeInt(selectedIndex);
						}
					}
				}
			}

			if (singleChoices.size() > 0) {
				Enumeration keys = singleChoices.keys();
				while (keys.hasMoreElements()) {
					String fieldKey = (String) keys.nextElement();
					ChoiceGroup choiceGroup = (ChoiceGroup) singleChoices
							.get(fieldKey);
					// Record layout: tag 2, field id, then the single selected index.
					output.writeByte((byte) 2);
					output.writeInt(Integer.parseInt(fieldKey));
					output.writeInt(choiceGroup.getSelectedIndex());
				}
			}

			if (textFields.size() > 0) {
				Enumeration keys = textFields.keys();
				while (keys.hasMoreElements()) {
					String fieldKey = (String) keys.nextElement();
					TextField textField;
					// An empty text field is never written. On the primary command it also shows a
					// notice for 2500 ms and returns, so nothing is sent and the form stays open.
					// On the secondary command the field is just left out.
					if ((textField = (TextField) textFields
							.get(fieldKey)).getString().equals("")) {
						if (command == primaryCommand) {
							screenController.screen
									.showNotice("B\u0103\u0301t bu\u00f4\u0323c pha\u0309i \u0111i\u00ea\u0300n!",
											2500);
							return;
						}
					} else {
						output.writeByte((byte) 3);
						output.writeInt(Integer.parseInt(fieldKey));
						output.writeString(textField.getString());
					}
				}
			}

			output.writeByte((byte) extraFlags.length);
			for (byte i = 0; i < extraFlags.length; i++) {
				output.writeByte(extraFlags[i]);
			}

			// bits 2/3 of commandFlags: send for primary/secondary; bits 0/1: their send mode
			if (command == primaryCommand) {
				// Example: commandFlags 5 (binary 0101) sends the primary reply with mode 1, while
				// the secondary command sends nothing and only returns to the game.
				if ((commandFlags >> 2 & 1) == 1) {
					screenController.sendCommand(actionId, output
							.toByteArray(), commandFlags & 1);
				}
				screenController.screen.returnToGame();
			} else if (command == secondaryCommand) {
				if ((commandFlags >> 3 & 1) == 1) {
					screenController.sendCommand(actionId, output
							.toByteArray(), commandFlags >> 1 & 1);
				}
				screenController.screen.returnToGame();
			}
		}
	}
}
