/*
 * Runs the in-game tutorial as a small state machine driven by update once per tick. State 2 is
 * idle, state 1 waits for selectHint to choose a group of steps, and state 0 walks the chosen
 * group from stepGroups one step at a time. Each step shows a hint either in the player actor's
 * speech bubble or in a SpeechBubble placed at fixed screen coordinates. A step moves on when the
 * player reaches a named NPC, or, once pendingCheck is set, when isStepComplete sees the screen
 * the step waits for. When a group runs out, or the timed group 4 expires, the tutorial returns to
 * state 2 and sends a progress message through ctx.connection.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Tutorial {
    /**
     * Floating hint for steps that point at a screen position; render paints it and resetStep
     * hides it.
     */
    private SpeechBubble bubble;
    public byte state; // 0 = dang chay, 1 = cho chon nhom, 2 = khong hoat dong
    public byte stepGroup; // nhom buoc hien tai
    /**
     * Current step id, which indexes hintTexts and fids; it is -1 once the tutorial has finished.
     */
    public byte step;
    /**
     * Position of step inside stepGroups[stepGroup]; advanceStep increments it before looking up
     * the next step.
     */
    public byte subStep; 
    private byte dialogPhase = 0; // 1 = dang hien goi y tren nhan vat
    /**
     * Set from outside this class. While it is true, update tests isStepComplete each tick and
     * clears the flag when the step completes.
     */
    public boolean pendingCheck = false;
    /**
     * Ten groups that together list every step id from 0 to 32 in order. startGroup picks a row
     * and advanceStep walks it; group 4 holds steps 9 and 10.
     */
    public static byte[][] stepGroups = new byte[][]{
        {0, 1, 2},
        {3},
        {4, 5, 6, 7},
        {8},
        {9, 10},
        {11, 12, 13, 14, 15, 16},
        {17, 18, 19, 20},
        {21, 22, 23, 24, 25},
        {26, 27, 28, 29, 30, 31},
        {32}
    };
     /**
      * When set, selectHint chooses group 0 once and clears the flag; canStartGroup also accepts
      * group 0 through it.
      */
     public boolean firstHint;
    private String[] hintTexts;
    /**
     * Timeout for group 4; a value of 0 means the timer has not started, and update uses that to
     * start it only once.
     */
    private long delayMillis = 0;
    private long startTime = 0;
    private String[] npcNames;
    // The keys each step's hint asks for, indexed by step id (isStepKey).
    private byte[][] fids;
      
    /**
     * Builds the per-step tables. fids and hintTexts each have 33 entries, one per step id from 0
     * to 32, and the tutorial starts idle in state 2.
     */
    public Tutorial() {
        this.fids = new byte[][]{
            new byte[]{-3, -4, -1, -2},
            new byte[]{-5},
            new byte[]{-5},
            new byte[]{-5, -6},
            new byte[]{-6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-5},
            new byte[]{-5},
            new byte[]{-6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-7},
            new byte[]{-6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-6},
            new byte[]{-5, -6},
            new byte[]{-4},
            new byte[]{49},
            new byte[]{-6},
            new byte[]{-6},
            new byte[]{-5, -6},
            new byte[]{-5, -6},
            new byte[]{-4},
            new byte[]{49},
            new byte[]{-6},
            new byte[]{-5, -6}};
        hintTexts = new String[]{"\u1ea4n ph\u00edm h\u01b0\u1edbng d\u1eabn \u0111\u1ec3 di chuy\u1ec3n, di chuy\u1ec3n sang ph\u1ea3i t\u1edbi ch\u1ed7 Th\u1ea5u V\u00e2n Ti\u00ean T\u1eed",
      				      "\u00c2\u0301n phi\u0301m gi\u01b0\u0303a cho\u0323n tha\u0301i v\u00e2n ti\u00ean t\u01b0\u0309",
      				      "\u00c2\u0301n phi\u0301m gi\u01b0\u0303a no\u0301i chuy\u00ea\u0323n v\u01a1\u0301i tha\u0301i v\u00e2n ti\u00ean t\u01b0\u0309",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a ki\u00ea\u0309m tra chi ti\u00ea\u0301t nhi\u00ea\u0323m vu\u0323",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i m\u01a1\u0309 menu",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a va\u0300o danh sa\u0301ch nhi\u00ea\u0323m vu\u0323",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a m\u01a1\u0309 menu",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a ti\u0300m \u0111\u01b0\u01a1\u0300ng nhi\u00ea\u0323m vu\u0323",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c gi\u01b0\u0303a hoa\u0300n tha\u0300nh nhi\u00ea\u0323m vu\u0323",
      				      "Phi\u0301m gi\u01b0\u0303a cho\u0323n qua\u0301i v\u00e2\u0323t" ,
      				      "\u00c2\u0301n phi\u0301m gi\u01b0\u0303a t\u00e2\u0301n c\u00f4ng qua\u0301i v\u00e2\u0323t",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i m\u01a1\u0309 menu",
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a m\u01a1\u0309 ha\u0300nh trang", 
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a va\u0300o ha\u0300nh trang", 
      				      "\u00c2\u0301n phi\u0301m tra\u0301i m\u01a1\u0309 menu",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a trang bi\u0323 vu\u0303 khi\u0301",
      				      "\u00c2\u0301n phi\u0301m pha\u0309i quay la\u0323i",
      				      "Phi\u0301m tra\u0301i ti\u00ea\u0301n ha\u0300nh thao ta\u0301c",
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a thao ta\u0301c",
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a ho\u0323c thi\u00ean t\u01b0",
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a ti\u00ea\u0301n ha\u0300nh ho\u0323c", 
      				      "Phi\u0301m tra\u0301i ti\u00ea\u0301n ha\u0300nh thao ta\u0301c", 
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a ti\u00ea\u0301n ha\u0300nh thi\u00ea\u0301t l\u00e2\u0323p", 
      				      "\u00c2\u0301n phi\u0301m h\u01b0\u01a1\u0301ng pha\u0309i cho\u0323n ki\u0303 n\u0103ng",
      				      "\u00c2\u0301n phi\u0301m s\u00f4\u0301 1 thi\u00ea\u0301t l\u00e2\u0323p phi\u0301m \u00e2\u0301n",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i n\u00f4\u0323p thi\u00ea\u0301t l\u00e2\u0323p", 
      				      "Phi\u0301m tra\u0301i m\u01a1\u0309 menu", 
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a thao ta\u0301c",
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a thao ta\u0301c", 
      				      "\u00c2\u0301n phi\u0301m h\u01b0\u01a1\u0301ng pha\u0309i cho\u0323n ki\u0303 n\u0103ng",
      				      "\u00c2\u0301n phi\u0301m s\u00f4\u0301 1 t\u01b0\u0323 thi\u00ea\u0301t l\u00e2\u0323p t\u00e2\u0301n c\u00f4ng",
      				      "\u00c2\u0301n phi\u0301m tra\u0301i n\u00f4\u0323p thi\u00ea\u0301t l\u00e2\u0323p",
      				      "Phi\u0301m tra\u0301i ho\u0103\u0323c phi\u0301m gi\u01b0\u0303a xa\u0301c nh\u00e2\u0323n nh\u00e2\u0323n nhi\u00ea\u0323m vu\u0323"};
        this.bubble = new SpeechBubble((short)0);
        this.firstHint = false;
        this.state = 2;
        // Index 0 is checked at step 0 and starts group 1; index 1 is checked at step 10 and
        // starts group 4.
        String[] lines = new String[]{"Tha\u0301i v\u00e2n ti\u00ean t\u01b0\u0309", "Ho\u0309a h\u00f4\u0300 y\u00eau"};
        this.npcNames = lines;
    }

    public final void update(GameContext ctx) {
        if (this.state == 2) {
            return;
        }
        if (this.state == 0) {
            // Bat lai goi y tren nhan vat neu da bi tat
            if (dialogPhase == 1) {
                Actor player = ctx.tileMap.currentUnit;
                if (player.bubbleState == 0) {
                    player.bubbleStart = UiPainter.currentTime();
                    player.bubbleState = 1;
                }
            }
            
            // Group 4 is timed. While it runs, the NPC and pendingCheck branches below are never
            // tried, so it ends only through the timeout.
            if (this.stepGroup == 4) {
                // The first tick after the group starts begins the 8000 ms timer and replaces the
                // step's bubble text with hintTexts[10].
                if (this.delayMillis == 0L) {
                    this.delayMillis = 8000L; // 8 giây
                    this.startTime = UiPainter.currentTime();
                    // Hiện hội thoại
                    Actor player = ctx.tileMap.currentUnit;
                    dialogPhase = 1;
                    player.bubbleState = 1;
                    player.bubbleStart = UiPainter.currentTime();
                    player.bubbleText = hintTexts[10];
                }
                // Example: with a start time of 1000, the check first passes once the clock reads
                // more than 9000.
                if (isTimeout()) {
                    // Het thoi gian cho: tat goi y va ket thuc huong dan
                    clearHint(ctx);
                    this.state = 2;
                    this.step = -1;
                    this.stepGroup = -1;
                    this.subStep = -1;
                    this.delayMillis = 0L;
                    this.startTime = 0L;
                    sendProgress(ctx);
                    return;
                }
            } else if (this.isNpcTalkStep(ctx)) {
                this.finishTalk(ctx);
                this.advanceStep(ctx);
                return;
            } else if (this.pendingCheck && this.isStepComplete(ctx)) {
                // Chi chuyen buoc khi buoc hien tai da hoan thanh
                this.pendingCheck = false;
                this.resetStep(ctx);
                this.advanceStep(ctx);
                return;
            }
        } else if (this.state == 1) {
            // If no hint applies, selectHint gives -1 and startGroup ignores it.
            byte id = this.selectHint(ctx);
            this.startGroup(id, ctx);
        }
    }

    /**
     * Removes the hint from the player's bubble and ends dialogPhase 1, which stops update from
     * switching the bubble back on.
     */
    private void clearHint(GameContext ctx) {
        dialogPhase = 0;
        Actor player = ctx.tileMap.currentUnit;
        player.bubbleState = 0;
        player.bubbleStart = 0L;
        player.bubbleText = null;
    }

    // Delay helpers
    private boolean isTimeout() {
        // The comparison is strict, so the timeout passes only after more than delayMillis has
        // elapsed since startTime.
        long now = UiPainter.currentTime();
        if (now - this.startTime > this.delayMillis) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for a name that UiPainter.isNull rejects; otherwise it scans actorsById for
     * actors whose displayName equals npcName.
     */
    private boolean isNearNpc(String npcName, GameContext ctx) {
        if (UiPainter.isNull((Object) npcName)) {
            return false;
        }
        TroopUnit player = ctx.tileMap.currentUnit;
        Enumeration enumeration = ctx.tileMap.actorsById.elements();
        while (enumeration.hasMoreElements()) {
            Actor npc = (Actor)enumeration.nextElement();
            if (!npc.displayName.equals(npcName)) continue;
            // A matching actor counts only when it is active, has actorType 1 and passes
            // isWithinRadius with player.cycleCount as the radius. The first actor that counts
            // decides the result through a second test with radius 50, and later actors are not
            // checked.
            if (UiPainter.isWithinRadius(npc.tileX, npc.tileY, player.tileX, ((GameObject2) player).tileY, player.cycleCount) && npc.active && npc.actorType == 1) {
                return UiPainter.isWithinRadius(npc.tileX, npc.tileY, player.tileX, ((GameObject2) player).tileY, 50);
            }
        }
        return false;
    }

    /**
     * firstHint wins and is used up once, choosing the first group; otherwise it depends on which
     * NPC is nearby, with index 0 checked first.
     */
    private byte selectHint(GameContext ctx) {
        // The possible results are 0, 1, 4 and -1, where -1 means no group applies.
        byte result = -1;
        if (this.firstHint) {
            result = 0;
            this.firstHint = false;
        } else if (this.npcNames != null && this.isNearNpc(this.npcNames[0], ctx)) {
            result = 1;
        } else if (this.npcNames != null && this.isNearNpc(this.npcNames[1], ctx)) {
            result = 4;
        }
        return result;
    }

    /**
     * Only steps 0 and 10 are NPC talk steps, matched against npcNames[0] and npcNames[1]; every
     * other step gives false.
     */
    private boolean isNpcTalkStep(GameContext ctx) {
        boolean result = false;
        switch (this.step) {
            case 0: {
                result = this.npcNames != null && this.isNearNpc(this.npcNames[0], ctx);
                break;
            }
            case 10: {
                result = this.npcNames != null && this.isNearNpc(this.npcNames[1], ctx);
                break;
            }
        }
        return result;
    }

    private void finishTalk(GameContext ctx) {
        switch (this.step) {
            case 0:
            case 10: {
                // Only steps 0 and 10 do anything here: the screen's graphics are flushed and then
                // the player's bubble hint is cleared.
                ctx.screen.flushGraphics();
                this.clearHint(ctx);
                break;
            }
        }
    }

    /**
     * Puts the tutorial back into state 0 and removes the current step's hint. The listed steps
     * clear the player's bubble, and every other step hides the floating bubble.
     */
    private void resetStep(GameContext ctx) {
        this.state = 0;
        switch (this.step) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 10:
            case 11:
            case 17:
            case 21:
            case 26: {
                this.clearHint(ctx);
                break;
            }
            default: {
                this.bubble.hide();
            }
        }
    }

    private void advanceStep(GameContext ctx) {
        ++this.subStep;
        // Example: group 1 is {3}. After step 3, subStep becomes 1, which is not below length 1,
        // so the tutorial ends.
        if (this.subStep < stepGroups[this.stepGroup].length) {
            this.step = stepGroups[this.stepGroup][this.subStep];
            this.showStepHint(ctx);
        } else {
            // Ending sets step, stepGroup and subStep to -1 and reports progress; the boolean from
            // sendProgress is not used.
            this.state = 2;
            this.step = -1;
            this.stepGroup = -1;
            this.subStep = -1;
            this.sendProgress(ctx);
        }
    }

    /**
     * The listed player-bubble steps set the actor's bubble text and dialogPhase 1 and leave x and
     * y at 0. All other steps place the floating bubble at x, y with the direction code dir, which
     * defaults to 5.
     */
    private void showStepHint(GameContext ctx) {
        int x = 0;
        short y = 0;
        int dir = 5;
        switch (this.step) {
            case 0: 
            case 1: 
            case 2: 
            case 4: 
            case 9: 
            case 10: 
            case 11: 
            case 17: 
            case 21: 
            case 26: 
         {
        	    Actor player;//bien nhan vat
                player = ctx.tileMap.currentUnit;
                this.dialogPhase = 1;
                player.bubbleState = 1;
                player.bubbleStart = UiPainter.currentTime();
                player.bubbleText = this.hintTexts[this.step];
                break;
            }
            case 3: {
                x = 61;
                y = 194;
                dir = 4;
                break;
            }
            case 5: {
                x = 123;
                y = 124;
                dir = 2;
                break;
            }
            case 6: {
                x = 120;
                y = 80;
                dir = 4;
                break;
            }
            case 7: {
                x = 48;
                y = 160;
                dir = 0;
                break;
            }
            case 8: 
            case 25: 
            case 31: {
                // Anchored at the softkey margin near the bottom; step 16 uses the mirrored x, 320
                // minus that margin.
                x = GameConfig.softkeyMargin;
                y = 213;
                dir = 1;
                break;
            }
            case 12: {
                x = 124;
                y = 175;
                dir = 5;
                break;
            }
            case 13: {
                x = 124;
                y = 138;
                dir = 4;
                break;
            }
            case 14: {
                // Step 14 follows the first child of row 2 on the current screen, offset by 18
                // pixels on each axis.
                Widget item = (Widget)ctx.screen.getRow(2).getChild(0);
                x = (short)(item.x + 18);
                y = (short)(item.y + 18);
                dir = 0;
                break;
            }
            case 15: {
                x = 98;
                y = 128;
                dir = 5;
                break;
            }
            case 16: {
                x = 320 - GameConfig.softkeyMargin;
                y = 213;
                dir = 3;
                break;
            }
            case 18: {
                x = 124;
                y = 105;
                dir = 4;
                break;
            }
            case 19: {
                x = 125;
                y = 139;
                dir = 2;
                break;
            }
            case 20: {
                x = 98;
                y = 50;
                dir = 4;
                break;
            }
            case 22: {
                x = 126;
                y = 194;
                dir = 5;
                break;
            }
            case 23: {
                x = 29;
                y = 158;
                dir = 0;
                break;
            }
            case 24: {
                x = 50;
                y = 159;
                dir = 0;
                break;
            }
            case 27: {
                x = 124;
                y = 206;
                dir = 5;
                break;
            }
            case 28: {
                x = 124;
                y = 107;
                dir = 5;
                break;
            }
            case 29: {
                x = 65;
                y = 92;
                dir = 0;
                break;
            }
            case 30: {
                x = 85;
                y = 93;
                dir = 0;
                break;
            }
            case 32: {
                x = GameConfig.softkeyMargin + 5;
                y = 227;
                dir = 1;
            }
        }
        // A coordinate of 0 on either axis means the step uses the player's bubble, so the
        // floating bubble is not shown.
        if ( x > 0 && y > 0) {
            this.bubble.show( this.hintTexts[ this.step], (short)x,y, (byte)dir);
        }
        // The bubble's counter is reset for every step, including steps that skip show.
        this.bubble.resetCounter();
    }

    public final void render(Graphics g, GameContext ctx) {
        // && binds tighter than ||, so state 0 always paints, state 1 paints only while
        // ctx.transitioning is false, and state 2 never paints.
        if (this.state == 0 || this.state == 1 && !ctx.transitioning) {
            this.bubble.paint(g);
        }
    }

    /**
     * Starts a group at its first step, shows that step's hint at once and flushes the screen's
     * graphics.
     */
    public final void startGroup(byte group, GameContext ctx) {
        // Ignores -1 in every state, so it never reaches stepGroups.
        if (group == -1) {
            return;
        }
        // canStartGroup returns true on every path, so every group other than -1 is accepted.
        if (this.canStartGroup(group)) {
            this.stepGroup = group;
            this.subStep = 0;
            // The group runs from the next update on (state 0).
            this.state = 0;
            this.step = stepGroups[this.stepGroup][this.subStep];
            this.showStepHint(ctx);
            ctx.screen.flushGraphics();
        }
    }

    private boolean canStartGroup(byte group) {
        if (group == 0 && this.firstHint) {
            return true;
        }
        switch (group) {
            case 4: {
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Acts only on screen 30: action 0 during group 2 sends key -2 to row 0, and action 3 during
     * group 5 sends key -2 to row 2. isStepComplete calls this with the screen's own actionCode.
     */
    public final void onActorAction(byte actionCode, Screen2 screen) {
        if (screen.screenId != 30) {
            return;
        }
        switch (actionCode) {
            case 0: {
                if (this.stepGroup == 2) {
                    InputRowItem listRow = screen.getRow(0);
                    listRow.handleKey(-2);
                }
                break;
            }
            case 3: {
                if (this.stepGroup == 5) {
                    screen.getRow(2).handleKey(-2);
                    screen.getRow(2).getChild(0);
                }
                break;
            }
        }
    }

    /**
     * Preselects the menu entry for the current step when isStepComplete finds screen 11; steps
     * without a case here leave the selection unchanged.
     */
    public final void setPoseOnEnter(Screen2 screen) {
        switch (this.step) {
            case 8: {
                screen.menu.selectedIndex = 5;
                break;
            }
            case 11: {
                screen.menu.selectedIndex = 6;
                break;
            }
            case 17: {
                screen.menu.selectedIndex = 2;
                break;
            }
            case 21: {
                screen.menu.selectedIndex = 7;
                break;
            }
            case 26: {
                screen.menu.selectedIndex = 8;
                break;
            }
            case 4: {
                screen.menu.selectedIndex = 3;
            }
        }
    }

    /**
     * Called from isStepComplete on screen 12 for steps 12, 18 and 27, which set the selection to
     * 0, 0 and 2.
     */
    public final void setPoseOnExit(Screen2 screen) {
        switch (this.step) {
            case 5: {
                screen.menu.selectedIndex = 3;
                break;
            }
            case 12: {
                screen.menu.selectedIndex = 0;
                break;
            }
            case 16: {
                screen.menu.selectedIndex = 1;
                break;
            }
            case 18: {
                screen.menu.selectedIndex = 0;
                break;
            }
            case 22: {
                screen.menu.selectedIndex = 2;
                break;
            }
            case 27: {
                screen.menu.selectedIndex = 2;
            }
        }
    }

    /**
     * Rewinds the shared ctx.packet buffer, so anything already written to it is overwritten, and
     * sends a one-byte body of 0 under code 427.
     */
    private boolean sendProgress(GameContext ctx) {
        PacketBuffer pb = ctx.packet;
        pb.rewind();
        pb.writeByte((byte)0);
        return ctx.connection.send(427, pb.toByteArray());
    }

    /** True when key is one that the current step's hint asks for. */
    public final boolean isStepKey(int key) {
        // A step of -1 (finished), or one beyond the 33 fids rows, matches no key.
        if (this.step < 0 || this.step >= this.fids.length) {
            return false;
        }
        for (int i = 0; i < this.fids[this.step].length; ++i) {
            if (this.fids[this.step][i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for any step without a case below, such as 0 to 3, 7 and 8, so with
     * pendingCheck set those steps advance on the next tick. Once a panel or menu step matches, it
     * also sets the menu selection or forwards the screen's action as a side effect.
     */
    public final boolean isStepComplete(GameContext ctx) {
        Screen2 screen = ctx.screen;
        switch (this.step) {
            // Cac buoc cho man hinh mode 11 co panel
            case 4:
            case 11:
            case 17:
            case 21:
            case 26: {
                // Screen 11 with a menu completes the step, and setPoseOnEnter preselects its
                // entry.
                if (screen.screenId == 11 && screen.menu != null) {
                    setPoseOnEnter(screen);
                    return true;
                }
                return false;
            }

            // Cac buoc cho menu thao tac (mode == 30)
            case 5:
            case 13:
            case 19:
            case 23:
            case 28: {
            	if (screen.screenId == 30) {
            	    onActorAction(screen.actionCode, screen);
            	    return true;
            	}
                return false;
            }

            case 6: {
                // Steps 6, 14 and 15 wait for screen 30 with a non-null inner screen and pickIndex
                // 1, 2 and 0 respectively; step 14 also needs a menu.
                if (screen.screenId == 30 && screen.screen != null && screen.pickIndex == 1) {
                    return true;
                }
                return false;
            }

            // Cac buoc cho man hinh mode 12 co panel
            case 12:
            case 18:
            case 27: {
                if (screen.screenId == 12 && screen.menu != null) {
                    setPoseOnExit(screen);
                    return true;
                }
                return false;
            }

            case 14: {
                if (screen.screenId == 30 && screen.screen != null && screen.pickIndex == 2 && screen.menu != null) {
                    return true;
                }
                return false;
            }
            case 15: {
            	 if (screen.screenId == 30 && screen.screen != null && screen.pickIndex == 0) {
                     return true;
                 }
                 return false;

            }
        }
        return true;
    }
}
