/*
 * Drives a top-up flow: a server-provided list of options, a card entry form and an SMS form.
 * requestMenuData sends packet 497 and onMenuData fills labels and values and builds the
 * OptionMenu2. Picking row 5 opens the SMS form (state 2) and any other row opens the card form
 * (state 1). sendCard and requestSmsStatus send packets 470 and 508, and onResponse routes their
 * replies to handlers that set mode and message for a result dialog. LoginScreen2.connecting is
 * set on each send and cleared on each reply; while it is set, handleKey ignores input and paint
 * draws a loading animation.
 */
import javax.microedition.lcdui.Graphics;

public final class RechargeScreen
{
    private UiManager owner;

    /**
     * state is 0 for the option menu, 1 for the card form and 2 for the SMS form; mode 0 means
     * editing, and any other mode shows message in a dialog over the form.
     */
    private byte state = 0;
    private byte mode = 0;
    private String message = "";
    /**
     * Only -1 lets paint and handleKey reach the state handlers; reset and onMenuData set it to
     * -1.
     */
    private byte menuIndex = -1;
    public Screen form;
    private int frameCount = 0;

    /**
     * labels and values arrive in pairs from onMenuData: values are shown in the menu, and the
     * label of the chosen row is passed to sendCard as the carrier.
     */
    private String[] labels;
    private String[] values;
    private String selectedItem = "";
    /**
     * Number of text fields on the card form; getField reads them at element indexes fieldCount
     * onward, after the label elements.
     */
    private byte fieldCount = 3;
    private OptionMenu2 menu = null;

    /**
     * Filled from a successful SMS status reply and handed to SmsSender.
     */
    private String phoneNumber;
    private String cardCode;

    static
    {
        String[] carriers = {"mobi", "vina", "viettel", "vtc", "gate" ,"sms"};
    }

    public RechargeScreen(UiManager owner)
    {
        this.owner = owner;
    }

    public final void paint(Graphics g)
    {
        if (menuIndex == -1)
            this.drawState(g);

        if (LoginScreen2.connecting)
            UiPainter.drawLoadingAnimation(frameCount, g);

        // frameCount picks the loading animation frame; once it reaches Integer.MAX_VALUE it is
        // reset to zero and the connecting flag is cleared as well.
        ++this.frameCount;

        if (frameCount >= Integer.MAX_VALUE) {
            frameCount = 0;
            LoginScreen2.connecting = false;
        }
    }

    public final void handleKey(int key)
    {
        // Input is ignored while a request is pending.
        if (LoginScreen2.connecting)
            return;

        if (menuIndex == -1)
        {
            this.handleState(key);
        }
    }

    public final void onResponse(int packetId)
    {
        switch(packetId)
        {
            case 470:
                this.onAccountInfo();
                return;

            case 497:
                this.onMenuData();
                return;

            case 508:
                this.onSmsStatus();
                return;
        }
    }

    private void drawState(Graphics g)
    {
        if (state == 0)
        {
            if (menu != null)
                menu.paint(g);
        }
        else if (state == 1)
        {
            UiPainter.drawTitleScreen("Ta\u0300i khoa\u0309n na\u0323p", g);
            UiPainter.drawFooter("Na\u0323p the\u0309", "Tr\u1edf l\u1ea1i", g);

            if (form == null)
                return;

            form.paint(g);

            // Any non-zero mode draws the server message as a one-button dialog on top of the
            // form.
            switch(mode)
            {
                case 0:
                    break;
                default:
                    UiPainter.drawDialogButtons(g, message, (byte)1);
                    return;
            }
        }
        else if (state == 2)
        {
            UiPainter.drawTitleScreen("Ta\u0300i khoa\u0309n na\u0323p", g);
            UiPainter.drawFooter("G\u1eedi tin nh\u1eafn", "Tr\u1edf l\u1ea1i", g);

            if (form == null)
                return;

            form.paint(g);

            switch(mode)
            {
                case 0:
                    break;
                default:
                    UiPainter.drawDialogButtons(g, message, (byte)1);
            }
        }
    }

    private void handleState(int key)
    {
        if (state == 0)
        {
            if (menu == null)
                return;

            menu.handleKey(key);
            byte selection;

            // -2 (back or the last row) returns control through owner.setFlag, row 5 opens the SMS
            // form, and any other row looks up labels by the same index to get the carrier name.
            if ((selection = menu.takeResult()) != -1)
            {
                if (selection == -2)
                {
                    owner.setFlag(owner.origin, false);
                }
                else if (selection == 5)
                {
                    openSmsForm();
                    state = 2;
                    mode = 0;
                }
                else
                {
                    selectedItem = labels[selection];
                    openCardForm(selectedItem);
                    state = 1;
                    mode = 0;
                }
            }

            menu.clearResult();
        }
        else if (state == 1)
        {
            if (form == null)
            {
                state = 1;
                return;
            }

            switch(mode)
            {
                case 0:
                    // On each key press all three text fields, at elements fieldCount to 2 *
                    // fieldCount - 1, first get state 1 before the form handles the key.
                    TextInputField[] fields = new TextInputField[fieldCount];

                    int idx;

                    for (idx = 0; idx < fields.length; ++idx)
                    {
                        fields[idx] = getField(idx + fieldCount);
                        fields[idx].state = 1;
                    }

                    form.handleKey(key);

                    if (key == -6 || key == -5)
                    {
                        // fields[1] and fields[2] must both be non-empty before sendCard runs;
                        // each missing one gets its own prompt through owner.sendText.
                        if (fields[1].text.equals(""))
                        {
                            owner.sendText("M\u01a1\u0300i nh\u00e2\u0323p ma\u0303 the\u0309!");
                        }
                        else if (fields[2].text.equals(""))
                        {
                            owner.sendText("M\u01a1\u0300i nh\u00e2\u0323p m\u00e2\u0323t ma\u0303 the\u0309!");
                        }
                        else
                        {
                            this.sendCard(selectedItem, fields[1].text, fields[2].text);
                        }
                    }
                    else
                    {
                        if (key == -7)
                        {
                            form.clearElements();
                            form = null;
                            state = 0;
                            mode = 0;
                        }
                        else if (key == 35)
                        {
                            // Key 35 ('#') on element 2 flips the first field's state between 0
                            // and 1, and enables or disables ScreenManager.dataStore to match.
                            if (form.activeIndex == 2)
                            {
                                fields[form.activeIndex - 2].state = (byte) (1 - fields[form.activeIndex - 2].state);

                                if (fields[form.activeIndex - 2].state == 0)
                                {
                                    ScreenManager.dataStore.enable();
                                }
                                else
                                {
                                    ScreenManager.dataStore.disable();
                                }
                            }
                        }
                    }

                    // form is null here if key -7 has just closed it.
                    if (form != null) {
                        form.clearFocus();
                    }

                    return;

                // Result dialogs respond only to key -7, which closes the form and goes back to
                // the menu.
                case 1:
                    if (key == -7)
                    {
                        state = 0;
                        mode = 0;
                        form.clearElements();
                        form = null;
                    }
                    return;

                case 2:
                    if (key == -7)
                    {
                        state = 0;
                        mode = 0;
                        form.clearElements();
                        form = null;
                    }
                    return;
            }
        }
        else if (state == 2)
        {
            switch(mode)
            {
                case 0:
                    if (form != null) {
                        form.handleKey(key);
                    }

                    // Confirming the SMS form only asks the server for the number and code; the
                    // SMS itself is sent from onSmsStatus.
                    if (key == -6 || key == -5)
                    {
                        requestSmsStatus();
                    }
                    else if (key == -7)
                    {
                        state = 0;
                        mode = 0;
                    }

                    return;

                // Key -7 dismisses the error dialog and returns to the SMS form.
                case 1:
                    if (key == -7)
                    {
                        state = 2;
                        mode = 0;
                    }
                    return;
            }
        }
    }

    private void openCardForm(String title)
    {
        if (form != null) {
            form = null;
        }

        form = new Screen();
        form.selectionMode = 2;
        // The layout must hold label elements at 0 to 2 and text fields from 3 on; the first text
        // field is pre-filled with GameConfig.account[0].
        form.loadFromResource("/data/ui/card_recharge1.bin");
        this.getLabelField(0).lines[0] = "Ta\u0300i khoa\u0309n:";
        this.getLabelField(1).lines[0] = "M\u00e3 the\u0309:";
        this.getLabelField(2).lines[0] = "S\u1ed1 Seri:";
        this.getField(3).setTextSilently(GameConfig.account[0], true);
    }

    private void openSmsForm()
    {
        if (form != null) {
            form = null;
        }

        form = new Screen();
        form.loadFromResource("/data/ui/sms_recharge.bin");
        String[] smsRules = {
                "1. Ng\u01b0\u1eddi ch\u01a1i c\u00f3 c\u1ea5p \u0111\u1ed9 20 tr\u1edf l\u00ean m\u1edbi c\u00f3 th\u1ec3 n\u1ea1p ti\u1ec1n qua SMS",
                "2. Ng\u01b0\u1eddi ch\u01a1i ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng t\u1ed1i \u0111a 5 SMS/ng\u00e0y",
                "3. Ng\u01b0\u1eddi ch\u01a1i ch\u1ec9 c\u00f3 th\u1ec3 s\u1eed d\u1ee5ng t\u1ed1i \u0111a 50 SMS/th\u00e1ng",
                "4. C\u00e1c tin nh\u1eafn g\u1eedi \u0111\u1ebfn h\u1ec7 th\u1ed1ng ph\u1ea3i c\u00e1ch nhau t\u1ed1i thi\u1ec3u 1 ti\u1ebfng",
                "5. V\u1edbi m\u1ed7i tin nh\u1eafn, ng\u01b0\u1eddi ch\u01a1i s\u1ebd t\u1ed1n 15.000vn\u0111 v\u00e0 nh\u1eadn \u0111\u01b0\u1ee3c 24 xu"
        };
        // Element 0 of the SMS layout is a PagedTextList that shows the fixed rule text.
        this.getChoiceField(0).setLines(smsRules);
    }

    /**
     * Sets connecting before sending, so input stays blocked until onAccountInfo clears it. Writes
     * carrier, seri, account and code as strings in that order and returns the send result.
     */
    public final boolean sendCard(String carrier, String seri, String code)
    {
        LoginScreen2.connecting = true;
        owner.readStream.rewind();
        owner.readStream.writeString(carrier);
        owner.readStream.writeString(seri);
        owner.readStream.writeString(GameConfig.account[0]);
        owner.readStream.writeString(code);
        return owner.scene.send(470, owner.readStream.toByteArray());
    }

    public final void onAccountInfo()
    {
        LoginScreen2.connecting = false;

        // The reply is a result byte followed by a message string, read in that order; result 1
        // gives mode 1 and any other value mode 2.
        byte resultCode = owner.writeStream.readByte();

        String title = owner.writeStream.readString();

        if (resultCode == 1)
        {
            state = 1;
            mode = 1;
            message = title;
            return;
        }

        state = 1;
        mode = 2;
        message = title;
    }

    public final boolean requestMenuData()
    {
        LoginScreen2.connecting = true;
        owner.readStream.rewind();
        return owner.scene.send(497, owner.readStream.toByteArray());
    }

    public final void onMenuData()
    {
        LoginScreen2.connecting = false;

        byte count;

        // The reply is a count byte followed by that many pairs of strings. A count of zero or
        // less leaves the previous menu and lists unchanged.
        if ((count = owner.writeStream.readByte()) > 0)
        {
            labels = new String[count];
            values = new String[count];

            for (int idx = 0; idx < count; ++idx)
            {
                labels[idx] = owner.writeStream.readString();
                values[idx] = owner.writeStream.readString();
            }

            menu = new OptionMenu2(values);
            menuIndex = -1;
        }
    }

    public final boolean requestSmsStatus()
    {
        LoginScreen2.connecting = true;
        owner.readStream.rewind();
        return owner.scene.send(508, owner.readStream.toByteArray());
    }

    public final void onSmsStatus()
    {
        LoginScreen2.connecting = false;

        byte success;

        if ((success = owner.writeStream.readByte()) == 1)
        {
            phoneNumber = owner.writeStream.readString();
            cardCode = owner.writeStream.readString();
            byte smsResult;

            // Called with 1, validateSms always reaches SmsSender; result 0 shows the sent notice
            // and any other result a retry notice.
            if ((smsResult = this.validateSms(1)) == 0)
            {
                owner.sendText("Tin nh\u0103\u0301n \u0111a\u0303 g\u01b0\u0309i, xin ha\u0303y ki\u00ea\u0309m tra tin nh\u0103\u0301n tra\u0309 l\u01a1\u0300i sau \u0111o\u0301 ti\u00ea\u0301p tu\u0323c thao ta\u0301c");
                return;
            }

            owner.sendText("G\u01b0\u0309i tin nh\u0103\u0301n na\u0323p the\u0309 th\u00e2\u0301t ba\u0323i, ha\u0303y g\u01b0\u0309i la\u0323i");
        }
        else
        {
            // On failure the reply carries only a message, shown as a dialog over the SMS form.
            this.message = owner.writeStream.readString();
            state = 2;
            mode = 1;
        }
    }

    public final byte validateSms(int amount)
    {
        // Non-positive amounts return 2 without sending anything.
        if (amount <= 0)
            return 2;

        SmsSender sms;
        return (sms = new SmsSender()).sendSms(phoneNumber, cardCode, amount);
    }

    public final void reset(byte newState)
    {
        state = 0;
        menuIndex = -1;
    }

    /**
     * Each accessor casts the element at the given index, so the loaded layout must hold that
     * element type there.
     */
    public final TextInputField getField(int idx)
    {
        return (TextInputField)form.getElement((byte)idx);
    }

    public final PagedTextList getChoiceField(int idx)
    {
        return (PagedTextList)form.getElement((byte)idx);
    }

    public final ClipElement getLabelField(int idx)
    {
        return (ClipElement)form.getElement((byte)idx);
    }

    /**
     * owner is null afterwards, so this object must not handle keys or replies again.
     */
    public final void dispose()
    {
        if (form != null)
            form.clearElements();

        owner = null;
    }
}
