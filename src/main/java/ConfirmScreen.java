/*
 * Shows a two-button message dialog and turns a key press into a reply packet, with bits of
 * buttonMask choosing what each button does. handleKey reads the mask, may clear the context's
 * busy flag, and calls sendPayload. sendPayload writes an accept flag, the payload length and the
 * payload bytes into the context's shared packet writer and sends them under serviceCode. When bit
 * 6 is set, keys -5 and -6 only switch paint to a fixed confirmation dialog, and key -7 then
 * carries out the accept path.
 */
import javax.microedition.lcdui.Graphics;

public final class ConfirmScreen
{
    int selected;
    int count;

    String okLabel;
    String backLabel;

    /**
     * Bits read by handleKey: 6 asks for a confirmation step, 4 and 5 clear screen.busy on accept
     * and reject, 2 and 3 send an accept or reject packet, 0 and 1 send ACTION_CONFIRM before that
     * packet. For example 0x15 (bits 4, 2 and 0) makes key -5 clear busy, send the action, then
     * send the accept packet.
     */
    byte buttonMask;
    int serviceCode;

    String message;
    byte[] payload;

    GameContext screen;
    /**
     * True while paint shows the fixed confirmation dialog; keys -5 and -6 toggle it when bit 6 of
     * buttonMask is set.
     */
    private boolean confirming;

    public ConfirmScreen(String msg, GameContext context)
    {
        this.okLabel = "X\u00e1c nh\u1eadn";
        this.backLabel = "Tr\u1edf l\u1ea1i";
        this.buttonMask = 0;
        this.serviceCode = 0;
        this.confirming = false;
        this.message = msg;
        this.screen = context;
    }

    public final void handleKey(int key)
    {
        switch(key)
        {
            case -5:
            case -6:
                // A null okLabel disables keys -5 and -6 entirely.
                if (okLabel == null)
                {
                    return;
                }

                // With bit 6 set these keys only toggle the confirmation dialog and send nothing;
                // the accept actions are reached through key -7 instead.
                if ((buttonMask >> 6 & 1) == 1)
                {
                    if (confirming)
                    {
                        confirming = false;
                        return;
                    }

                    confirming = true;
                    return;
                }

                if ((buttonMask >> 4 & 1) == 1) {
                    screen.busy = false;
                }

                if ((buttonMask >> 2 & 1) == 1) {
                    // Bit 0 decides whether ACTION_CONFIRM goes out before the accept packet.
                    sendPayload(true, (buttonMask & 1) == 1);
                }

                break;

            case -7:
                if (backLabel == null)
                {
                    return;
                }

                if ((buttonMask >> 6 & 1) == 1)
                {
                    // While confirming, key -7 runs the accept actions of bits 4, 2 and 0 rather
                    // than the reject ones, and confirming stays true afterwards.
                    if (confirming)
                    {
                        if ((buttonMask >> 4 & 1) == 1) {
                            screen.busy = false;
                        }

                        if ((buttonMask >> 2 & 1) == 1) {
                            sendPayload(true, (buttonMask & 1) == 1);
                        }
                    }
                    else
                    {
                        // Reject path: bit 5 clears busy, bit 3 sends a reject packet, and bit 1
                        // sends ACTION_CONFIRM before it.
                        if ((buttonMask >> 5 & 1) == 1) {
                            screen.busy = false;
                        }

                        if ((buttonMask >> 3 & 1) == 1) {
                            sendPayload(false, (buttonMask >> 1 & 1) == 1);
                        }
                    }
                }
                else
                {
                    if ((buttonMask >> 5 & 1) == 1) {
                        screen.busy = false;
                    }

                    if ((buttonMask >> 3 & 1) == 1) {
                        sendPayload(false, (buttonMask >> 1 & 1) == 1);
                    }
                }
        }
    }

    public final void paint(Graphics g)
    {
        if (confirming)
        {
            // The confirmation dialog uses fixed text and passes the back label first and the
            // confirm label second, the reverse of the order used for the normal dialog below.
            UiPainter.drawDialog(g, "B\u1ea1n mu\u1ed1n di chuy\u1ec3n?", "Tr\u1edf l\u1ea1i", "X\u00e1c nh\u1eadn");
        }
        else
        {
            UiPainter.drawDialog(g, message, okLabel, backLabel);
        }
    }

    /**
     * Returns whatever the network send returns. payload must be set before any send path runs. A
     * packet is the accept flag (1 or 0), one length byte, then the payload bytes; for example,
     * accepting with payload {7, 9} writes 1, 2, 7, 9.
     */
    private boolean sendPayload(boolean accept, boolean sendFirst)
    {
        if (sendFirst)
            screen.sendAction(GameContext.ACTION_CONFIRM);

        // Rewinding drops whatever the shared writer held, so the packet starts at offset zero.
        screen.packetWriter.rewind();

        if (accept)
            screen.packetWriter.writeByte((byte) 1);
        else
            screen.packetWriter.writeByte((byte) 0);

        screen.packetWriter.writeByte((byte) payload.length);

        for (byte counter = 0; counter < payload.length; counter++)
        {
            screen.packetWriter.writeByte(payload[counter]);
        }

        return (screen.network.send(serviceCode, screen.packetWriter.toByteArray()));
    }
}
