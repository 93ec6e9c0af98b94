/*
 * Shows a four-element star chart and a detail view of each element's star pages, driven by a
 * request/reply exchange on commands 605, 606 and 607. openElement sends 605; readElements parses
 * the reply into starCount, segments and skillNames, and onServerResponse(605) then switches the
 * host state and loads the layout. Confirming an unlocked element sends 606; readStarData fills
 * the star fields and leftLines, and onServerResponse(606) loads the star images and sets
 * screenState to 1, which routes paint and onKey to the detail handlers. Cultivating the focused
 * star sends 607; readResult applies the reply and onServerResponse(607) rebuilds the star images.
 * Each request sets the session net state to waiting, and the matching read method sets it back to
 * idle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the chart state for one player, with two views chosen by screenState: 0 for the element
 * chart and 1 for the star page.
 */
public final class ConstellationScreen {

    /**
     * Top-left corner of each element image, indexed by element and then x or y; loadLayout fills
     * it.
     */
    private int[][] positions = new int[4][2];

    /**
     * Where the selection marker is drawn for each element; paintMain reads the entry for
     * selectedElement.
     */
    private int[][] selectPositions = new int[4][2];

    /**
     * Two images per element; paintMain draws column 1 for elements below starCount and column 0
     * for the others.
     */
    private Image[][] images = new Image[4][2];

    /**
     * Colour of each of the three description rows of each element; setColors only ever changes
     * entries to -1 and never restores the starting value.
     */
    private int[][] colors = {
        { 8421504, 8421504, 8421504 },
        { 8421504, 8421504, 8421504 },
        { 8421504, 8421504, 8421504 },
        { 8421504, 8421504, 8421504 }
    };

    /**
     * Skill name lines for each element, taken from the 605 reply; clearImages resets them.
     */
    private String[][] skillNames = new String[4][];

    /**
     * Indexed by selectedElement; each title on both views starts with one of these names.
     */
    private static final String[] elementNames = {
        "Thanh long", "Bạch hổ", "Chu tước", "Huy\u00ea\u0300n vo\u0303"
    };
    /**
     * Cursor moves on the chart: the row is the current element and the column is chosen by key
     * (-3 uses column 0, -1 column 1, -4 column 2, -2 column 3). A -1 entry means no move, because
     * setElement ignores it. For example, from element 0 key -2 reads column 3 and moves to
     * element 2.
     */
    private static final byte[][] transitions = {
        { 1, 3, -1, 2 },
        { -1, 3, 0, 2 },
        { 1, 3, 0, -1 },
        { 1, -1, 0, 2 }
    };

    /**
     * Set from the 605 reply; when it is 1, elements 1 and 3 show description sets 4 and 5 in
     * place of their own.
     */
    private byte mode;

    /**
     * Six sets of three bonus rows: sets 0 to 3 belong to the elements, and sets 4 and 5 are only
     * used in mode 1.
     */
    private static final String[][] elementDescriptions = {
        {
            "Mở 3 tấm tinh đồ phần thưởng điểm sinh mệnh tăng 3%",
            "Mở 5 tấm tinh đồ phần thưởng điểm sinh mệnh tăng 5%",
            "Mở 7 tấm tinh đồ phần thưởng điểm sinh mệnh tăng 7%"
        },
        {
            "Mở 3 tấm tinh đồ phần thưởng điểm vật công tăng 3%",
            "Mở 5 tấm tinh đồ phần thưởng điểm vật công tăng 5%",
            "Mở 7 tấm tinh đồ phần thưởng điểm vật công tăng 7%"
        },
        {
            "Mở 3 tấm tinh đồ phần thưởng điểm thể lực tăng 3%",
            "Mở 5 tấm tinh đồ phần thưởng điểm thể lực tăng 5%",
            "Mở 7 tấm tinh đồ phần thưởng điểm thể lực tăng 7%"
        },
        {
            "Mở 3 tấm tinh đồ phần thưởng sát thương bạo kích vật công tăng 3%",
            "Mở 5 tấm tinh đồ phần thưởng sát thương bạo kích vật công tăng 5%",
            "Mở 7 tấm tinh đồ phần thưởng sát thương bạo kích vật công tăng 7%"
        },
        {
            "Mở 3 tấm tinh đồ phần thưởng pháp công tăng 3%",
            "Mở 5 tấm tinh đồ phần thưởng pháp công tăng 5%",
            "Mở 7 tấm tinh đồ phần thưởng pháp công tăng 7%"
        },
        {
            "Mở 3 tấm tinh đồ phần thưởng sát thương bạo kích pháp thuật tăng 3%",
            "Mở 5 tấm tinh đồ phần thưởng sát thương bạo kích pháp thuật tăng 5%",
            "Mở 7 tấm tinh đồ phần thưởng sát thương bạo kích pháp thuật tăng 7%"
        }
    };

    /**
     * Seven constellation names per element, indexed by selectedElement and then by
     * currentElement, for the star page title.
     */
    private static final String[][] constellationNames = {
        {
            "Giác mộc giao", "Cang kim long", "Đế thổ hạc", "Phòng nhật thố", "Tâm nguyệt hồ", "Vĩ hỏa hồ", "Cơ thủy báo"
        },
        {
            "Khuê mộc lang", "Lâu kim cẩu", "Vị thổ trĩ", "Mão nhật kê", "Tất nguyệt ô", "Chủy hỏa hầu", "Tham thủy viên"
        },
        {
            "Tỉnh mộc ngạn", "Quỷ kim dương", "Liễu thổ chương", "Tinh nhật mã", "Trương nguyệt lộc", "Dực hỏa xà",
            "Chẩn thủy dẫn"
        },
        {
            "Đấu mộc hải", "Ngưu kim ngưu", "Nữ thổ bức", "Hư nhật thử", "Nguy nguyệt yến", "Thất hỏa trư",
            "Bích thủy du"
        }
    };

    /**
     * Ten star points per element in star-page coordinates; paintStarScreen adds 30 to x, plus
     * another 40 when a page shows only 7 stars.
     */
    private static final int[][][] starCoords = {
        {
            { 37, 52 }, { 53, 90 }, { 80, 70 }, { 103, 42 }, { 126, 69 }, { 119, 102 }, { 155, 107 }, { 178, 78 }, { 163, 45 },
            { 190, 36 }
        },
        {
            { 34, 41 }, { 23, 71 }, { 59, 87 }, { 86, 65 }, { 111, 40 }, { 143, 38 }, { 154, 72 }, { 141, 98 }, { 173, 110 },
            { 190, 82 }
        },
        {
            { 20, 80 }, { 34, 56 }, { 64, 45 }, { 100, 72 }, { 113, 98 }, { 145, 86 }, { 153, 53 }, { 179, 41 }, { 191, 73 },
            { 182, 104 }
        },
        {
            { 50, 104 }, { 31, 76 }, { 51, 46 }, { 85, 46 }, { 99, 79 }, { 120, 103 }, { 150, 76 }, { 161, 109 },
            { 189, 83 }, { 176, 48 }
        }
    };

    /**
     * Number of elements in the 605 reply; elements with a lower index are shown unlocked and can
     * be opened.
     */
    private byte starCount;

    /**
     * Image drawn for each star slot, chosen by initStarImages from images_fullStar.
     */
    private Image[] starImages = new Image[10];

    /**
     * Index into images_fullStar for each star: 0 not started, 1 in progress, 2 done.
     */
    private byte[] starLevels;

    /**
     * Index of the focused star on the star page, which is also the row of leftLines that is shown
     * and the star that sendStar sends.
     */
    private byte pageIndex = 0;

    /**
     * Upper bound on how far key -4 and loadStarImages move the focused star.
     */
    private byte starLimit = 10;

    /**
     * Progress of each element out of 7, shown as a count such as 5/7; it also bounds how far key
     * -2 can move through constellations.
     */
    private byte[] segments = new byte[4];

    /**
     * Text lines for each star, indexed by star and then by line; readStarData creates it, and
     * readResult and storeLine fill it.
     */
    private String[][] leftLines;

    private Image background;

    private Image selectImage;

    private Image skyOuter;

    /**
     * Width of images 0 to 2 added together, and (next field) heights of images 2 and 3 added
     * together; loadLayout centres elements on their halves.
     */
    private int totalWidth;

    private int totalHeight;

    private int halfWidth;

    private int halfHeight;

    private int offsetX;

    private int offsetY;

    /**
     * Screen that owns this one; it supplies the network session, title drawing, the focus box and
     * state changes.
     */
    private Screen2 host;

    /**
     * 0 shows the element chart and 1 the star page; paint and onKey both branch on it.
     */
    private int screenState;

    /**
     * Element 0 to 3 under the chart cursor; it is also the element sent in 606 and 607 requests.
     */
    private byte selectedElement;

    /**
     * Read only when the 605 reply lists four elements; setColors uses it to mark the last
     * element's last row.
     */
    private byte bonusFlag;

    /**
     * Constellation index within the element, from the 606 reply; below 6 the page has 7 stars,
     * otherwise 10 stars with a cap of 20.
     */
    private byte currentElement;

    /**
     * Number of stars reached on the page; star selectedRow - 1 is the one in progress, so a value
     * of 4 means stars 0 to 2 are done.
     */
    private byte selectedRow;

    /**
     * Progress of the in-progress star, kept under a cap of 10 or 20 by the cultivate key and
     * tryUpgrade.
     */
    private byte starPercent;

    /**
     * Number of strings per star in the latest reply.
     */
    private byte rowCount;

    /**
     * Star point images 0 to 3, loaded by loadStarImages.
     */
    private Image[] images_fullStar;

    private Image scrollImg;

    /**
     * Set by openElement: true lets key -5/-6 open an element and sends key -7 to host state 12;
     * false sends key -7 through returnToPrevious.
     */
    private boolean isReturn = true;

    private byte currentState;

    private byte returnFlag;

    private byte nextState;

    /**
     * -1 means no caller code was set; clearImages then also drops the session's reference to this
     * screen.
     */
    public byte callerCode = -1;

    /**
     * Result code of the latest 607 reply; 4 makes the next loadStarImages keep the current star
     * images.
     */
    byte returnMode = -1;

    public ConstellationScreen(Screen2 screen2) {
        this.host = screen2;
    }

    /**
     * Runs on the 605 reply: layout first, then description colours, which depend on segments read
     * from that reply.
     */
    private void init() {
        loadLayout();
        setColors();
    }

    /**
     * Loads the chart images and places them: element 0 at x 145 and centred in height, element 1
     * at the left edge with 12 px extra drop, and elements 2 and 3 centred on half the total
     * width, at the bottom and top. For example, with image heights of 40 for element 2 and 50 for
     * element 3, totalHeight is 90, element 3 sits at y 27 and element 2 at 27 + 90 - 40 + 5 = 82.
     */
    private void loadLayout() {
        background = UiPainter.loadImage("/constellation/bg.png");
        selectImage = UiPainter.loadImage("/constellation/select.png");
        images[0][0] = images[0][1] = UiPainter.loadImage("/constellation/cons1.png");
        for (int element = 1; element < images.length; element++) {
            // Elements 1 to 3 use files cons2 and cons3, cons4 and cons5, cons6 and cons7; element
            // 0 shares cons1 in both columns.
            images[element][0] = UiPainter.loadImage(new StringBuffer().append("/constellation/cons").append(element * 2).append(".png").toString());
            images[element][1] = UiPainter.loadImage(new StringBuffer().append("/constellation/cons").append(element * 2 + 1).append(".png")
                .toString());
        }
        int width0 = images[0][0].getWidth();
        int width1 = images[1][0].getWidth();
        int width2 = images[2][0].getWidth();
        int width3 = images[3][0].getWidth();
        int height0 = images[0][0].getHeight();
        int height1 = images[1][0].getHeight();
        int height2 = images[2][0].getHeight();
        int height3 = images[3][0].getHeight();
        totalWidth = width0 + width1 + width2;
        totalHeight = height2 + height3;
        halfWidth = totalWidth >> 1;
        halfHeight = totalHeight >> 1;
        offsetX = 15;
        positions[0][0] = 145;
        offsetY = 27;
        positions[0][1] = offsetY + halfHeight - (height0 >> 1);
        positions[1][0] = offsetX;
        positions[1][1] = offsetY + halfHeight - (height1 >> 1) + 12;
        positions[2][0] = offsetX + halfWidth - (width2 >> 1);
        positions[2][1] = offsetY + totalHeight - height2 + 5;
        positions[3][0] = offsetX + halfWidth - (width3 >> 1);
        positions[3][1] = offsetY;
        // The selection marker sits 10 px in from elements 0 and 2 and half its width in from
        // elements 1 and 3; element 2's marker also drops by half its height.
        int selectWidth = selectImage.getWidth();
        int selectHeight;
        int selectHalfHeight = (selectHeight = selectImage.getHeight()) >> 1;
        int selectHalfWidth = selectWidth >> 1;
        selectPositions[0][0] = positions[0][0] + 10;
        selectPositions[0][1] = positions[1][1];
        selectPositions[1][0] = positions[1][0] + selectHalfWidth;
        selectPositions[1][1] = positions[1][1];
        selectPositions[2][0] = positions[2][0] + 10;
        selectPositions[2][1] = positions[2][1] + selectHalfHeight;
        selectPositions[3][0] = positions[3][0] + selectHalfWidth;
        selectPositions[3][1] = positions[3][1];
    }

    /**
     * Marks description rows as reached (-1) from each element's progress: 7 on an unlocked
     * element marks all three rows, 6 or 7 marks the first two, and 4 or 5 marks the first. For
     * example, segments of 6 gives -1 in rows 0 and 1. An element at 7 that is not below starCount
     * only marks the last row of element 3, and only when bonusFlag is 1.
     */
    private void setColors() {
        for (int element = 0; element < segments.length; element++) {
            if (segments[element] == 7 && starCount >= element + 1) {
                for (int row = 0; row < colors[element].length; row++)
                    colors[element][row] = -1;
            } else if (segments[element] == 7 && bonusFlag == 1)
                colors[colors.length - 1][colors[0].length - 1] = -1;
            else if (segments[element] > 5) {
                for (int row = 0; row < colors[element].length - 1; row++)
                    colors[element][row] = -1;
            } else if (segments[element] > 3)
                colors[element][0] = -1;
        }
    }

    /**
     * The -1 entries in transitions mean no move, so they leave the cursor where it is.
     */
    private void setElement(byte e) {
        if (e != -1)
            selectedElement = e;
    }

    public final void paint(Graphics g) {
        if (screenState == 0) {
            paintMain(g);
            return;
        }
        if (screenState == 1) {
            paintStarScreen(g);
        }
    }

    /**
     * Draws the chart, then a divider under it at 15 plus twice the background height (a 60 px
     * background gives y 135) and a vertical line right of element 0. Below the divider it shows
     * the selected element's details if that element is unlocked, or a locked message if it is
     * not.
     */
    private void paintMain(Graphics g) {
        host.drawTitle("Nhị thập bát tinh tú đồ", g);
        UiPainter.drawFooter("Thao ta\u0301c", "Trở lại", g);
        int bgWidth = background.getWidth();
        int baseY = 25 + background.getHeight() - 10;
        for (int element = 0; element < positions.length; element++) {
            // Column 1 marks unlocked elements; for example, with starCount 2 only elements 0 and
            // 1 use it.
            byte imageColumn = (byte)(element <= starCount - 1 ? 1 : 0);
            int imageX = positions[element][0] - 13;
            int selectX = selectPositions[selectedElement][0] - 13;
            g.drawImage(images[element][imageColumn], imageX, positions[element][1], GameConfig.defaultAnchor);
            g.drawImage(selectImage, selectX, selectPositions[selectedElement][1], GameConfig.defaultAnchor);
        }
        int dividerY = baseY + background.getHeight();
        g.setColor(8021322);
        g.drawLine(0, dividerY, 320, dividerY);
        int dividerX = positions[0][0] + images[0][0].getWidth() - 10;
        g.drawLine(dividerX, 25, dividerX, dividerY);
        if (selectedElement < starCount) {
            paintElementInfo(g, dividerY);
            return;
        }
        // Centres the message vertically in the space below the divider. This is evaluated as (189
        // - dividerY) >> 1.
        int messageOffset = 189 - dividerY >> 1;
        UiPainter.drawWrappedTextLines("Thứ lỗi, tinh đồ này chưa đủ điều kiện tạm thời không thể mở", 10, dividerY + messageOffset, 310, 0,
            -1, g);
    }

    /**
     * Draws the same image at all four corners of the box, with the two flag arguments set in each
     * of their four combinations.
     */
    private void paintFourCorners(Graphics g, Image img, int leftX, int rightX, int topY, int bottomY) {
        UiPainter.drawImageRegion(g, img, leftX, topY, false, false);
        UiPainter.drawImageRegion(g, img, rightX, topY, true, false);
        UiPainter.drawImageRegion(g, img, leftX, bottomY, false, true);
        UiPainter.drawImageRegion(g, img, rightX, bottomY, true, true);
    }

    /**
     * Fills the area right of the vertical divider with the element's title, its progress out of 7
     * and its skill names, then draws its three bonus rows full width below the horizontal
     * divider. Each bonus row uses its colour from colors, so rows that setColors marked are drawn
     * with -1.
     */
    private void paintElementInfo(Graphics g, int dividerY) {
        String title = new StringBuffer().append(elementNames[selectedElement]).append("Thất tinh đồ").toString();
        // Two pixels right of the vertical divider that paintMain draws.
        int textX = positions[0][0] + images[0][0].getWidth() - 8;
        int progressY = 27 + GameConfig.lineHeight;
        int progressX = textX;
        UiPainter.drawString(title, textX, 27, GameConfig.defaultAnchor, -1, -1, g);
        UiPainter.drawString(new StringBuffer().append("Tiến độ tinh đồ").append(segments[selectedElement]).append("/7").toString(), progressX,
            progressY, GameConfig.defaultAnchor, -1, -1, g);
        int skillsY = progressY + GameConfig.lineHeight;
        int skillsX = textX;
        // With no progress the skill names are skipped.
        if (segments[selectedElement] == 0) {
            int skillCount = 0;
        } else {
            for (int skill = 0; skill < skillNames[selectedElement].length; skill++)
                UiPainter.drawScrollingLabel(skillNames[selectedElement][skill], skillsX, skillsY + skill * GameConfig.lineHeight, 320 - skillsX - 3,
                    GameConfig.lineHeight, -1, g);
        }
        int descY = dividerY + 2;
        for (int row = 0; row < elementDescriptions[selectedElement].length; row++)
            if (mode == 1) {
                if (selectedElement != 1 && selectedElement != 3) {
                    UiPainter.drawScrollingLabel(elementDescriptions[selectedElement][row], 5, descY + GameConfig.lineHeight * row, 315,
                        GameConfig.lineHeight, colors[selectedElement][row], g);
                } else {
                    // Elements 1 and 3 show the alternative bonus rows in this mode
                    int descIndex = selectedElement == 1 ? selectedElement + 3 : selectedElement + 2;
                    UiPainter.drawScrollingLabel(elementDescriptions[(byte)descIndex][row], 5, descY + GameConfig.lineHeight * row, 315,
                        GameConfig.lineHeight, colors[selectedElement][row], g);
                }
            } else
                UiPainter.drawScrollingLabel(elementDescriptions[selectedElement][row], 5, descY + GameConfig.lineHeight * row, 315,
                    GameConfig.lineHeight, colors[selectedElement][row], g);
    }

    public final void onKey(int key) {
        if (screenState == 1) {
            handleDetailKey(key);
        } else {
            handleMainKey(key);
        }
    }

    /**
     * Arrow-style keys move the cursor through transitions. -5 and -6 request the star page of an
     * unlocked element, passing -1 as the constellation. -7 leaves the screen and releases its
     * images.
     */
    private void handleMainKey(int key) {
        switch (key) {
            case -1 -> setElement(transitions[selectedElement][1]);
            case -2 -> setElement(transitions[selectedElement][3]);
            case -3 -> setElement(transitions[selectedElement][0]);
            case -4 -> setElement(transitions[selectedElement][2]);
            case -5, -6 -> {
                if (selectedElement <= starCount - 1 && isReturn) {
                    sendSelectStar(selectedElement, (byte)-1);
                }
            }
            case -7 -> {
                if (isReturn)
                    host.changeState((byte)12, false);
                else
                    returnToPrevious();
                clearImages();
            }
        }
    }

    /**
     * Keys -1 and -2 request the previous or next constellation again through 606, with -2 limited
     * to constellations below the element's progress. Keys -3 and -4 move the focus between stars,
     * and -4 never passes the in-progress star: with selectedRow 4 the focus stops at star 3.
     */
    private void handleDetailKey(int key) {
        switch (key) {
            case -1 -> {
                if (currentElement - 1 >= 0)
                    sendSelectStar(selectedElement, (byte)(currentElement - 1));
            }
            case -2 -> {
                if (currentElement + 1 < segments[selectedElement])
                    sendSelectStar(selectedElement, (byte)(currentElement + 1));
            }
            case -3 -> {
                if (pageIndex > 0)
                    pageIndex--;
            }
            case -4 -> {
                if (pageIndex < starLimit - 1 && pageIndex < selectedRow - 1)
                    pageIndex++;
            }
            case -5, -6 -> {
                // Cultivating is only sent while the focus is on the in-progress star and its
                // progress is under the cap: 10 on 7-star pages and 20 on 10-star pages.
                int cap = currentElement < 6 ? 10 : 20;
                if (pageIndex == selectedRow - 1 && starPercent < cap)
                    sendStar((byte)0);
            }
            case -7 -> {
                screenState = 0;
                // Going back asks the server to open the element again, using the player's map id.
                // The main screen is then rebuilt from the 605 reply.
                openElement(host.session.tileMap.mapId, true);
                clearStarImages();
            }
        }
    }

    /**
     * Loads the star page artwork. When the last result was 4 it keeps the existing star point
     * images and resets returnMode instead of reloading. It then builds the star images and puts
     * the focus on the in-progress star, so selectedRow 5 focuses star 4 and a value of 0 or 1
     * focuses star 0.
     */
    private void loadStarImages() {
        skyOuter = UiPainter.loadImage("/constellation/starSky.png");
        scrollImg = UiPainter.loadImage("/constellation/juanzhou.png");
        if (returnMode != 4) {
            images_fullStar = new Image[4];
            for (int level = 0; level < images_fullStar.length; level++)
                images_fullStar[level] = UiPainter.loadImage(new StringBuffer().append("/constellation/starPoint").append(level).append(".png")
                    .toString());
        } else
            returnMode = -1;
        initStarImages();
        pageIndex = (byte)(selectedRow > 1 ? Math.min(selectedRow - 1, starLimit - 1) : 0);
    }

    /**
     * Draws the star page: the sky image twice side by side, framed by the scroll image at its
     * corners, then the stars with a focus box on the focused one. Below a divider it shows the
     * title, the constellation count out of 7, the focused star's progress and its text lines,
     * then a page indicator and the footer.
     */
    private void paintStarScreen(Graphics g) {
        String title = new StringBuffer().append(elementNames[selectedElement]).append("--").append(constellationNames[selectedElement][currentElement])
            .toString();
        host.drawTitle(title, g);
        int rightX = 320 - scrollImg.getWidth();
        int bottomY = 25 + skyOuter.getHeight() - scrollImg.getHeight();
        int skyX = 0 + scrollImg.getWidth();
        g.drawImage(skyOuter, skyX, 30, GameConfig.defaultAnchor);
        g.drawImage(skyOuter, skyX + skyOuter.getWidth(), 30, GameConfig.defaultAnchor);
        paintFourCorners(g, scrollImg, 0, rightX, 30, bottomY);
        // Pages for constellations 0 to 5 have 7 stars, drawn 40 px further right; later ones have
        // 10.
        int visibleStars = currentElement < 6 ? 7 : 10;
        for (int star = 0; star < visibleStars; star++) {
            int coordX = visibleStars == 7 ? starCoords[selectedElement][star][0] + 40 : starCoords[selectedElement][star][0];
            int starX = 30 + coordX;
            int starY = starCoords[selectedElement][star][1];
            g.drawImage(starImages[star], starX, starY, GameConfig.anchorTopLeft);
            if (star == pageIndex) {
                int boxHeight;
                // The focus box is a square one pixel larger than a star image, drawn one pixel up
                // and to the left of the star.
                int boxWidth = boxHeight = starImages[0].getWidth() + 1;
                host.drawFocusBox(starX - 1, starY - 1, boxWidth, boxHeight, g);
            }
        }
        int dividerY;
        int titleY = dividerY = skyOuter.getHeight() + 25 + 3;
        g.setColor(8021322);
        g.drawLine(0, dividerY, 320, dividerY);
        UiPainter.drawString(title, 10, titleY, GameConfig.defaultAnchor, -1, -1, g);
        int progressY = titleY;
        UiPainter.drawString(new StringBuffer().append("Tinh đồ trước mắt").append(currentElement + 1).append("/7").toString(), 160,
            progressY, GameConfig.defaultAnchor, -1, -1, g);
        int levelY = progressY + GameConfig.lineHeight;
        // Stars 7 to 9 count up to 20 and the first seven up to 10.
        String levelMax = pageIndex >= 7 ? "/20" : "/10";
        byte level = getLevelValue();
        UiPainter.drawString(new StringBuffer().append("Tiến độ tinh điểm").append(level).append(levelMax).toString(), 10, levelY, GameConfig.defaultAnchor,
            -1, -1, g);
        int linesY = levelY + GameConfig.lineHeight;
        int lineColor = getStarColor();
        // Reads the lines of the focused star; readStarData makes sure leftLines exists before the
        // page is shown.
        for (int line = 0; line < leftLines[pageIndex].length; line++)
            UiPainter.drawString(leftLines[pageIndex][line], 10, linesY + GameConfig.lineHeight * line, GameConfig.defaultAnchor, -1, lineColor, g);
        UiPainter.drawPageIndicator(g, currentElement, 7, GameContext.frameCounter % 3, 160,
            240 - GameConfig.lineHeight - 1 - 27, true);
        UiPainter.drawFooter("Tu luyện", "Trở lại", g);
    }

    /**
     * Stars before the in-progress one show their full value (10 for stars 0 to 6, 20 after); the
     * in-progress star shows starPercent. For example, with selectedRow 9 the focus on star 7
     * shows 20.
     */
    private byte getLevelValue() {
        return pageIndex < selectedRow - 1 ? (byte)(pageIndex <= 6 ? 10 : 20) : starPercent;
    }

    /**
     * Picks the colour of the focused star's lines through a chain of checks in order. Earlier
     * constellations, and the first seven stars of a fully finished element, give -1. An
     * in-progress star under 10 on a page with selectedRow up to 7 gives 8421504. Finished stars
     * give -1 up to star 6 and 16647594 after it. Otherwise starPercent decides: 0, 1 to 9, 10 to
     * 15, 16 to 19 and 20 each map to their own value. For example, with selectedRow 9, the focus
     * on star 8 and starPercent 12, only the 10 to 15 band matches, giving 65280.
     */
    private int getStarColor() {
        int color = -1;
        if (currentElement < segments[selectedElement] - 1)
            color = -1;
        else if (currentElement == segments[selectedElement] - 1 && segments[selectedElement] == 7 && selectedRow == 10 && starPercent == 20)
            color = pageIndex <= 6 ? -1 : 16647594;
        else if (selectedRow <= 7 && pageIndex == selectedRow - 1 && starPercent < 10)
            color = 8421504;
        else if (pageIndex < selectedRow - 1 && pageIndex <= 6)
            color = -1;
        else if (selectedRow - 7 > 0 && pageIndex > 6 && pageIndex < selectedRow - 1)
            color = 16647594;
        else if (starPercent == 0)
            color = 8421504;
        else if (starPercent < 10 && starPercent > 0)
            color = -1;
        else if (starPercent >= 10 && starPercent < 16)
            color = 65280;
        else if (starPercent >= 16 && starPercent < 20)
            color = 28893;
        else if (starPercent == 20)
            color = 16647594;
        return color;
    }

    /**
     * Asks for the element list with command 605. The byte cast sends only the low 8 bits of
     * mapId, and backToMenu decides later where key -7 leads.
     */
    public final void openElement(int mapId, boolean backToMenu) {
        host.session.setNetState(GameContext.STATE_WAITING);
        host.session.writer.rewind();
        host.session.writer.writeByte((byte) mapId);
        isReturn = backToMenu;
        host.session.connection.send(605, host.session.writer.toByteArray());
        host.session.nextScreen = 0;
    }

    /**
     * Reads the 605 reply: a count, the mode, then for each element its progress, a name count and
     * that many strings. A fourth element is followed by the bonus flag. Elements past the fourth
     * are still read, so the reader stays in step, but they are not stored. A count of zero or
     * less carries a message string in place of the list.
     */
    public final void readElements() {
        host.session.setNetState(GameContext.STATE_IDLE);
        starCount = host.session.reader.readByte();
        mode = host.session.reader.readByte();
        if (starCount > 0) {
            for (int element = 0; element < starCount; element++) {
                byte segment = host.session.reader.readByte();
                byte nameCount = host.session.reader.readByte();
                // A negative name count gives an empty array, and the loop below does not run.
                String[] names = new String[nameCount > 0 ? nameCount : 0];
                for (int nameIndex = 0; nameIndex < nameCount; nameIndex++)
                    names[nameIndex] = host.session.reader.readString();
                if (element < segments.length) {
                    segments[element] = segment;
                    skillNames[element] = names;
                }
            }
            if (starCount == 4)
                bonusFlag = host.session.reader.readByte();
        } else {
            String message = host.session.reader.readString();
            host.session.showText(message);
        }
        host.session.nextScreen = 605;
    }

    /**
     * Asks for a star page with command 606: one byte for the element and one for the
     * constellation.
     */
    public final void sendSelectStar(byte element, byte constellation) {
        host.session.setNetState(GameContext.STATE_WAITING);
        host.session.writer.rewind();
        host.session.writer.writeByte(element);
        host.session.writer.writeByte(constellation);
        host.session.connection.send(606, host.session.writer.toByteArray());
        host.session.nextScreen = 0;
    }

    /**
     * Reads the 606 reply: progress for the selected element, the constellation index,
     * selectedRow, starPercent, lines per star, then selectedRow times that many strings.
     */
    public final void readStarData() {
        host.session.setNetState(GameContext.STATE_IDLE);
        segments[selectedElement] = host.session.reader.readByte();
        currentElement = host.session.reader.readByte();
        selectedRow = host.session.reader.readByte();
        starPercent = host.session.reader.readByte();
        rowCount = host.session.reader.readByte();
        if (selectedRow > 0 && rowCount > 0) {
            // The array always has 10 rows, one for each possible star on the page, but only the
            // first selectedRow rows are filled here. If selectedRow or rowCount is 0, leftLines
            // keeps its previous contents, or is created empty if it has none yet.
            leftLines = new String[10][rowCount];
            for (int row = 0; row < selectedRow; row++) {
                for (int col = 0; col < rowCount; col++) {
                    storeLine(row, col, host.session.reader.readString());
                }
            }
        } else if (leftLines == null)
            leftLines = new String[10][0];
        host.session.nextScreen = 606;
    }

    /**
     * Writes a line only if the row and column fit the current leftLines; lines that do not fit
     * are dropped, but callers have already read them, so the reader stays in step.
     */
    private void storeLine(int row, int col, String s) {
        if (leftLines != null && row >= 0 && row < leftLines.length && leftLines[row] != null && col >= 0
            && col < leftLines[row].length)
            leftLines[row][col] = s;
    }

    /**
     * Sends command 607 with the action (0 from the cultivate key, 1 from tryUpgrade), the element
     * and the focused star.
     */
    public final void sendStar(byte action) {
        host.session.setNetState(GameContext.STATE_WAITING);
        host.session.writer.rewind();
        host.session.writer.writeByte(action);
        host.session.writer.writeByte(selectedElement);
        host.session.writer.writeByte(pageIndex);
        host.session.connection.send(607, host.session.writer.toByteArray());
        host.session.nextScreen = 0;
    }

    /**
     * Applies the 607 reply by result code. 0 shows the message and then moves on to 607. 2
     * updates the in-progress star's progress and lines. 3 finishes the star and moves selectedRow
     * and the focus on by one. 4 puts the focus back on star 0. 5 only shows the message. Any
     * other code only has its message read.
     */
    public final void readResult() {
        returnMode = host.session.reader.readByte();
        String message = host.session.reader.readString();
        if (returnMode == 0) {
            host.session.showTextThen(message, 607);
        } else if (returnMode != 0) {
            if (returnMode == 2) {
                host.session.showText(message);
                starPercent = host.session.reader.readByte();
                rowCount = host.session.reader.readByte();
                for (int col = 0; col < rowCount; col++) {
                    storeLine(selectedRow - 1, col, host.session.reader.readString());
                }
            } else if (returnMode == 3) {
                host.session.showText(message);
                segments[selectedElement] = host.session.reader.readByte();
                starPercent = host.session.reader.readByte();
                selectedRow++;
                pageIndex++;
                rowCount = host.session.reader.readByte();
                // In a code 3 reply the first three lines belong to the star just finished
                // (selectedRow - 2 after the increment), and the rest to the new in-progress star.
                // For example, 5 lines gives 3 to the finished star and 2 to the new one.
                if (rowCount > 3) {
                    for (int col = 0; col < 3; col++) {
                        storeLine(selectedRow - 2, col, host.session.reader.readString());
                    }
                    for (int col = 0; col < rowCount - 3; col++) {
                        storeLine(selectedRow - 1, col, host.session.reader.readString());
                    }
                } else {
                    for (int col = 0; col < rowCount; col++) {
                        storeLine(selectedRow - 1, col, host.session.reader.readString());
                    }
                }
            } else if (returnMode == 4) {
                host.session.showText(message);
                pageIndex = 0;
            } else if (returnMode == 5) {
                host.session.showText(message);
            }
        }
        // The session goes back to idle only after the whole reply is read, including code 0,
        // which shows its message first.
        host.session.setNetState(GameContext.STATE_IDLE);
        host.session.nextScreen = 607;
    }

    /**
     * Same guard as the cultivate key, but sends action 1.
     */
    public final void tryUpgrade() {
        int cap = currentElement < 6 ? 10 : 20;
        if (pageIndex == selectedRow - 1 && starPercent < cap)
            sendStar((byte)1);
    }

    /**
     * Continues after a reply has been read: 605 enters the chart only when at least one element
     * came back, 606 opens the star page, and 607 refreshes the star images from the updated
     * progress.
     */
    public final void onServerResponse(int command) {
        switch (command) {
            case 605 -> {
                if (starCount > 0) {
                    host.changeState((byte)-30, true);
                    init();
                }
            }
            case 606 -> {
                loadStarImages();
                screenState = 1;
            }
            case 607 -> initStarImages();
        }
    }

    /**
     * Sets each star's image from its position relative to the in-progress star: earlier stars use
     * level 2, the in-progress star uses levelFor(starPercent), and later stars use 0. On 10-star
     * pages past star 7 the last three slots are then overridden. With selectedRow 9: star 7 gets
     * image 3, star 8 gets image 0 if starPercent is 0 and image 3 otherwise, and star 9 gets
     * image 0. images_fullStar must already be loaded.
     */
    private void initStarImages() {
        if (currentElement < 6) {
            // Only slots 0 to 6 are rewritten here; paintStarScreen draws only seven on these
            // pages.
            starLevels = new byte[7];
            for (int star = 0; star < starLevels.length; star++) {
                if (star == selectedRow - 1)
                    starLevels[star] = levelFor(starPercent);
                else if (star < selectedRow - 1)
                    starLevels[star] = 2;
                else
                    starLevels[star] = 0;
                starImages[star] = images_fullStar[starLevels[star]];
            }
        } else {
            starLevels = new byte[10];
            if (selectedRow <= 7) {
                for (int star = 0; star < starLevels.length; star++) {
                    if (star == selectedRow - 1)
                        starLevels[star] = levelFor(starPercent);
                    else if (star < selectedRow - 1)
                        starLevels[star] = 2;
                    else
                        starLevels[star] = 0;
                    starImages[star] = images_fullStar[starLevels[star]];
                }
            } else {
                for (int star = 0; star < starLevels.length; star++) {
                    if (star == selectedRow - 1)
                        starLevels[star] = levelFor(starPercent);
                    else if (star < selectedRow - 1)
                        starLevels[star] = 2;
                    else
                        starLevels[star] = 0;
                    starImages[star] = images_fullStar[starLevels[star]];
                }
                for (int star = 7; star < 10; star++) {
                    if (selectedRow - 7 > 0 && star > 6 && star < selectedRow - 1)
                        starImages[star] = images_fullStar[3];
                    else if (selectedRow <= star && star <= 9)
                        starImages[star] = images_fullStar[0];
                    else if (star == selectedRow - 1)
                        if (starPercent == 0)
                            starImages[star] = images_fullStar[0];
                        else
                            starImages[star] = images_fullStar[3];
                }
            }
        }
    }

    /**
     * Maps progress to a star level: exactly 0 gives 0, exactly 10 gives 2, and any other value,
     * including 15 or 20, gives 1.
     */
    private byte levelFor(byte progress) {
        int level = 0;
        switch (progress) {
            case 0 -> level = 0;
            case 10 -> level = 2;
            default -> level = 1;
        }
        return (byte)level;
    }

    /**
     * Stores the states used when key -7 leaves the chart after a call to openElement with
     * backToMenu set to false.
     */
    public final void setReturnTarget(byte next, byte current, byte flag) {
        nextState = next;
        currentState = current;
        returnFlag = flag;
    }

    public final void setReturnTargetWithCode(byte next, byte current, byte flag, byte code) {
        nextState = next;
        currentState = current;
        returnFlag = flag;
        callerCode = code;
    }

    /**
     * Changes to nextState, then to currentState as well unless it is 0, then passes returnFlag to
     * the host as its return code.
     */
    private void returnToPrevious() {
        host.changeState(nextState, true);
        if (currentState != 0)
            host.changeState(currentState, true);
        host.returnCode = returnFlag;
    }

    /**
     * Releases the chart images and skill names; init must run again before paintMain can draw.
     */
    private void clearImages() {
        background = null;
        selectImage = null;
        for (int element = 0; element < images.length; element++) {
            images[element][0] = images[element][1] = null;
        }
        skillNames = new String[4][];
        // The game drops this screen only when no caller code was set (no caller returns to it).
        if (callerCode == -1)
            host.session.constellationScreen = null;
    }

    /**
     * Releases the star page artwork and clears returnMode, so the next loadStarImages reloads the
     * star images; the images_fullStar array stays but holds nulls.
     */
    private void clearStarImages() {
        skyOuter = null;
        scrollImg = null;
        returnMode = -1;
        for (int level = 0; level < images_fullStar.length; level++)
            images_fullStar[level] = null;
    }
}
