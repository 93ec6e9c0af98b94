/*
 * Draws a vertical list of text rows and handles its keys; each row has a radio or check marker,
 * an optional icon and colors that depend on focus, and the list keeps track of which rows are
 * marked. load reads the selection mode and two color pairs from a stream. setItems supplies the
 * rows and rebuilds the marks; until then paint and handleKey return early and getSelected returns
 * null. handleKey moves focusIndex, shifts topY to keep the focused row inside the widget and
 * toggles marks; paint reads those fields plus scrollTick and scrollDelay to slide an overlong
 * focused label sideways. With a positive cap from setMaxSelect, selectOrder and selectCount
 * record marked rows slot by slot and limit how many stay marked.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuList2 extends Widget {
    // 列表数据
    String items[];
    /**
     * Index 0 applies to unfocused rows and index 1 to the focused row; both hold indexes into
     * UiConstants.colors.
     */
    byte textColors[];
    /**
     * Same layout as textColors; a -1 at index 0 leaves unfocused rows unfilled, while index 1 is
     * always looked up for the focused row.
     */
    byte bgColors[];
    /**
     * Per-row index into UiConstants.images; when null, no icon column is drawn and text starts
     * right after the marker.
     */
    byte icons[];
    /**
     * Per-row mark: -1 means unmarked, otherwise the row's own index, so getSelected can copy the
     * values straight out as row numbers.
     */
    byte marks[];
    /**
     * Screen Y of row 0 before paint subtracts its scroll argument; handleKey moves it by row
     * heights so the focused row stays visible.
     */
    short topY;
    boolean focused;
    byte focusIndex = 0;
    /**
     * 0 gives single choice with round markers and one mark; any other value gives multiple choice
     * with square boxes.
     */
    byte selectMode;
    
    // 内部状态
    private byte scrollTick;
    /**
     * Countdown of paints that the scrolling label waits at its start and at its end.
     */
    private byte scrollDelay;
    /**
     * 0 means there is no cap on marked rows in multiple-choice mode.
     */
    private byte maxSelect = 0;
    private byte selectCount = 0;
    /**
     * Slots holding marked row indexes in the order they were filled; -1 marks an empty slot.
     */
    private byte selectOrder[];
    String hints[];

    public MenuList2(Screen screen) {
        super(screen);
        super.type = 9;
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        super.load(dataInputStream);

        // IOException is swallowed, so a short stream leaves the remaining fields at their
        // defaults and topY is still set below.
        try {
            this.selectMode = dataInputStream.readByte();
            this.textColors = new byte[2];
            this.bgColors = new byte[2];
            // Bytes come interleaved: text then background color for unfocused rows, then the same
            // pair for the focused row.
            for (int i = 0; i < this.textColors.length; i++) {
                this.textColors[i] = dataInputStream.readByte();
                this.bgColors[i] = dataInputStream.readByte();
            }
            // Each hint entry is two bytes that are read only to move the stream past them.
            byte hintCount = dataInputStream.readByte();
            for (int i = 0; i < hintCount; i++) {
                dataInputStream.readByte();
                dataInputStream.readByte();
            }
        } catch (IOException ignored) {
        }

        // Row 0 starts at the widget's top edge as seen after the owner's scroll offset.
        this.topY = (short) (super.y - super.owner.scrollOffset);
    }

    public final void resetTopY() {
        // Undoes any row scrolling done by handleKey and places row 0 back at the top edge.
        this.topY = (short) (super.y - super.owner.scrollOffset);
    }

    public final void setMaxSelect(byte maxCount) {
        // Zero or negative counts leave the previous cap and slots unchanged.
        if (maxCount <= 0) return;
        this.maxSelect = maxCount;
        // The new slots start empty; selectCount is not reset here.
        this.selectOrder = new byte[maxCount];
        for (byte i = 0; i < maxCount; i++) {
            this.selectOrder[i] = -1;
        }
    }

    public final byte[] getSelected() {
        if (this.marks == null) return null;
        
        // 单选模式
        if (this.selectMode == 0) {
            // Single mode returns the first marked row; if none is marked, control falls through
            // to the branches below.
            for (byte i = 0; i < this.marks.length; i++) {
                if (this.marks[i] != -1) {
                    return new byte[]{this.marks[i]};
                }
            }
        }
        
        // 多选模式 - 有最大限制
        if (this.maxSelect > 0) {
            // Returns the live slot array in slot order, with -1 in empty slots, rather than a
            // copy in row order.
            return this.selectOrder;
        }

        // 多选模式 - 无限制
        byte selectedCount = 0;
        for (byte i = 0; i < this.marks.length; i++) {
            if (this.marks[i] != -1) selectedCount++;
        }
        if (selectedCount == 0) return null;
        
        byte[] result = new byte[selectedCount];
        byte searchStart = 0;
        // Each pass resumes after the row found last; since a mark equals its row index, result[n]
        // + 1 is the next place to look. With marks {-1,1,-1,3}, the count is 2 and the result is
        // {1,3}.
        for (byte n = 0; n < selectedCount; n++) {
            for (byte j = searchStart; j < this.marks.length; j++) {
                if (this.marks[j] != -1) {
                    result[n] = this.marks[j];
                    searchStart = (byte) (result[n] + 1);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public final void paint(Graphics graphics, short scrollY) {
        if (this.items == null) return;

        // 更新滚动计数
        if (this.scrollTick == 0) {
            // While scrollTick is 0 the label waits, one decrement per paint; when scrollDelay
            // runs out it reloads to 20 and scrollTick becomes 1, then the else branch advances it
            // every paint.
            this.scrollDelay--;
            if (this.scrollDelay <= 0) {
                this.scrollDelay = 20;
                this.scrollTick++;
            }
        } else {
            this.scrollTick++;
        }

        // 设置裁剪区域
        graphics.setClip(super.x, super.y - scrollY, super.width, super.height);

        // 绘制每一行
        for (int i = 0; i < this.items.length; i++) {
            // 绘制背景
            if (this.focused && this.focusIndex == i) {
                graphics.setColor(UiConstants.colors[this.bgColors[1]]);
                // Rows are spaced rowHeight apart from topY; the fill stops 5 pixels short of the
                // right edge, where the scroll bar is drawn.
                graphics.fillRect(super.x, this.topY - scrollY + i * GameConfig.rowHeight, super.width - 5, GameConfig.rowHeight);
            } else if (this.bgColors[0] != -1) {
                graphics.setColor(UiConstants.colors[this.bgColors[0]]);
                graphics.fillRect(super.x, this.topY - scrollY + i * GameConfig.rowHeight, super.width - 5, GameConfig.rowHeight);
            }

            // 绘制标记
            paintMarker(graphics, super.x, (short) (this.topY - scrollY + i * GameConfig.rowHeight), this.selectMode, this.marks[i], (byte) 20, (byte) GameConfig.rowHeight);

            // 绘制图标
            if (this.icons != null) {
                graphics.drawImage(UiConstants.images[this.icons[i]], super.x + 20, this.topY - scrollY + i * GameConfig.rowHeight, 0);
                // Text is clipped between the end of the icon and the scroll-bar gap, so a shifted
                // label is cut on both sides.
                graphics.setClip(super.x + 20 + UiConstants.images[this.icons[i]].getWidth(), super.y - scrollY, super.width - 25 - UiConstants.images[this.icons[i]].getWidth(), super.height);

                // 文字颜色
                if (this.focused && this.focusIndex == i) {
                    graphics.setColor(UiConstants.colors[this.textColors[1]]);
                } else {
                    graphics.setColor(UiConstants.colors[this.textColors[0]]);
                }

                // 绘制文字（带省略号处理）
                if (UiPainter.textWidth(this.items[i]) > super.width - 25 - UiConstants.images[this.icons[i]].getWidth()) {
                    int charCount = 0;
                    while (GameConfig.font.stringWidth(this.items[i].substring(0, charCount)) < super.width - 25 - UiConstants.images[this.icons[i]].getWidth()) charCount++;
                    String truncatedText = new StringBuffer().append(this.items[i].substring(0, charCount - 2)).append("..").toString();
                    
                    if (this.focused && this.focusIndex == i) {
                        // 焦点项滚动显示
                        if (this.scrollTick >= UiPainter.textWidth(this.items[i]) - super.width + 25 + UiConstants.images[this.icons[i]].getWidth()) {
                            this.scrollDelay--;
                            if (this.scrollDelay <= 0) {
                                this.scrollDelay = 20;
                                this.scrollTick = 0;
                            } else {
                                this.scrollTick = (byte) (GameConfig.font.stringWidth(this.items[i]) - super.width + 25 + UiConstants.images[this.icons[i]].getWidth());
                            }
                        }
                        UiPainter.drawString(this.items[i], super.x + 20 - this.scrollTick + UiConstants.images[this.icons[i]].getWidth(), this.topY - scrollY + i * GameConfig.rowHeight, 0, -1, graphics.getColor(), graphics);
                    } else {
                        UiPainter.drawString(truncatedText, super.x + 20 + UiConstants.images[this.icons[i]].getWidth(), this.topY - scrollY + i * GameConfig.rowHeight, 0, -1, graphics.getColor(), graphics);
                    }
                } else {
                    UiPainter.drawString(this.items[i], super.x + 20 + UiConstants.images[this.icons[i]].getWidth(), this.topY - scrollY + i * GameConfig.rowHeight, 0, -1, graphics.getColor(), graphics);
                }
                
                graphics.setClip(super.x, super.y - scrollY, super.width, super.height);
            } else {
                // 无图标的情况
                graphics.setClip(super.x + 20, super.y - scrollY, super.width - 25, super.height);
                
                // 文字颜色
                if (this.focused && this.focusIndex == i) {
                    graphics.setColor(UiConstants.colors[this.textColors[1]]);
                } else {
                    graphics.setColor(UiConstants.colors[this.textColors[0]]);
                }

                // 绘制文字（带省略号处理）
                if (UiPainter.textWidth(this.items[i]) > super.width - 25) {
                    int charCount = 0;
                    while (GameConfig.font.stringWidth(this.items[i].substring(0, charCount)) < super.width - 25) charCount++;
                    String truncatedText = new StringBuffer().append(this.items[i].substring(0, charCount - 2)).append("..").toString();
                    
                    if (this.focused && this.focusIndex == i) {
                        // 焦点项滚动显示
                        if (this.scrollTick >= UiPainter.textWidth(this.items[i]) - super.width + 25) {
                            this.scrollDelay--;
                            if (this.scrollDelay <= 0) {
                                this.scrollDelay = 20;
                                this.scrollTick = 0;
                            } else {
                                this.scrollTick = (byte) (GameConfig.font.stringWidth(this.items[i]) - super.width + 25);
                            }
                        }
                        UiPainter.drawString(this.items[i], super.x + 20 - this.scrollTick, this.topY - scrollY + i * GameConfig.rowHeight, 0, -1, graphics.getColor(), graphics);
                    } else {
                        UiPainter.drawString(truncatedText, super.x + 20, this.topY - scrollY + i * GameConfig.rowHeight, 0, -1, graphics.getColor(), graphics);
                    }
                } else {
                    UiPainter.drawString(this.items[i], super.x + 20, this.topY - scrollY + i * GameConfig.rowHeight, 0, -1, graphics.getColor(), graphics);
                }
                
                graphics.setClip(super.x, super.y - scrollY, super.width, super.height);
            }
        }

        // 恢复裁剪区域
        if (scrollY > 0) {
            graphics.setClip(super.owner.screenX, super.owner.originY, super.owner.width, super.owner.height);
        } else {
            graphics.setClip(0, 0, 320, 240);
        }

        // 绘制滚动条
        paintScrollbar(graphics, super.x + super.width - 5, super.y - scrollY, 4, super.height, this.focusIndex, this.items.length);
    }

    // 绘制滚动条
    private void paintScrollbar(Graphics graphics, int x, int y, int width, int height, int focusIndex, int itemCount) {
        // No bar is drawn when every row fits inside the widget height.
        if (height >= itemCount * GameConfig.rowHeight) return;

        // Each item gets (height - 1) / itemCount pixels of track; with height 60 and 8 items that
        // is 7, so focus 2 puts the thumb at y + 15.
        int rowCount = (height - 1) / itemCount;
        graphics.setColor(8021322);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16375552);
        
        if (focusIndex < itemCount - 1) {
            graphics.fillRect(x + 1, y + 1 + focusIndex * rowCount, width - 1, rowCount);
        } else {
            // The last item adds the leftover pixels, 59 % 8 = 3, so its thumb ends on the bottom
            // border: y + 1 + 3 + 49 + 7 = y + 60.
            graphics.fillRect(x + 1, y + 1 + (height - 1) % itemCount + focusIndex * rowCount, width - 1, rowCount);
        }
    }

    // 绘制选择标记
    private void paintMarker(Graphics graphics, short x, short y, byte selectMode, byte marked, byte width, byte height) {
        if (selectMode == 0) {
            // 单选框
            graphics.setColor(8947848);
            // Markers are centred in the width-by-height cell by shifting half the spare space; a
            // 10-pixel disc, an 8-pixel inner disc and a 4-pixel dot when marked.
            graphics.fillRoundRect(x + (width - 10 >> 1), y + (height - 10 >> 1), 10, 10, 10, 10);
            graphics.setColor(16777215);
            graphics.fillRoundRect(x + 1 + (width - 10 >> 1), y + (height - 10 >> 1) + 1, 8, 8, 8, 8);
            if (marked != -1) {
                graphics.setColor(8947848);
                graphics.fillRoundRect(x + 3 + (width - 10 >> 1), y + 3 + (height - 10 >> 1), 4, 4, 4, 4);
            }
        } else {
            // 复选框
            graphics.setColor(16776960);
            graphics.drawRect(x + (width - 12 >> 1), y + (height - 12 >> 1), 12, 12);
            if (marked != -1) {
                graphics.setColor(GameConfig.arrowColor);
                // The tick is two parallel strokes running down from the box's left side to its
                // bottom, then up to its right side.
                graphics.drawLine(x + (width - 12 >> 1), y + (height - 12 >> 1) + 7, x + 5 + (width - 12 >> 1), y + (height - 12 >> 1) + 12);
                graphics.drawLine(x + (width - 12 >> 1), y + (height - 12 >> 1) + 6, x + 5 + (width - 12 >> 1), y + (height - 12 >> 1) + 11);
                graphics.drawLine(x + 5 + (width - 12 >> 1), y + (height - 12 >> 1) + 12, x + 12 + (width - 12 >> 1), y + (height - 12 >> 1) + 3);
                graphics.drawLine(x + 5 + (width - 12 >> 1), y + (height - 12 >> 1) + 11, x + 12 + (width - 12 >> 1), y + (height - 12 >> 1) + 2);
            }
        }
    }

    @Override
    public final void handleKey(int keyCode) {
        if (this.items == null) return;

        // 上键
        if (keyCode == -1) {
            // Any vertical move restarts label scrolling from its start with a full delay.
            this.scrollTick = 0;
            this.scrollDelay = 20;
            // On the first row the key goes to owner.moveFocus, which receives the same key code.
            if (this.focusIndex <= 0) {
                this.focusIndex = 0;
                super.owner.moveFocus(super.id, keyCode);
                return;
            }
            this.focusIndex--;
            // If the new row's top is above the widget's top edge, the list moves down one row;
            // reaching row 0 snaps topY back to its start value, which clears any partial-row
            // shift left by the down key.
            if (this.focusIndex * GameConfig.rowHeight + this.topY < super.y - super.owner.scrollOffset) {
                if (this.focusIndex == 0) {
                    this.topY = (short) (super.y - super.owner.scrollOffset);
                } else {
                    this.topY += GameConfig.rowHeight;
                }
            }
        } 
        // 下键
        else if (keyCode == -2) {
            this.scrollTick = 0;
            this.scrollDelay = 20;
            // On the last row, the index steps past the end, is clamped back and the key goes to
            // the owner.
            if (this.focusIndex < this.items.length) this.focusIndex++;
            if (this.focusIndex >= this.items.length) {
                this.focusIndex = (byte) (this.items.length - 1);
                super.owner.moveFocus(super.id, keyCode);
                return;
            }
            // If the row's bottom passes the widget's bottom edge, the list moves up; for the last
            // row only by rowHeight minus the height remainder, e.g. 20 - 70 % 20 = 10.
            if ((this.focusIndex + 1) * GameConfig.rowHeight + this.topY > super.y - super.owner.scrollOffset + super.height) {
                if (this.focusIndex + 1 == this.items.length) {
                    this.topY -= GameConfig.rowHeight - super.height % GameConfig.rowHeight;
                } else {
                    this.topY -= GameConfig.rowHeight;
                }
            }
        } 
        // 左键或右键
        else if (keyCode == -3) {
            super.owner.moveFocus(super.id, keyCode);
        } else if (keyCode == -4) {
            super.owner.moveFocus(super.id, keyCode);
        } 
        // 选择键
        else if (keyCode == -5) {
            this.scrollTick = 0;
            this.scrollDelay = 20;
            
            // Leaves only the focused row marked.
            if (this.selectMode == 0) {
                // 单选模式：设置当前项为选中项
                for (byte n = 0; n < this.marks.length; n++) {
                    if (this.focusIndex == n) {
                        this.marks[n] = this.focusIndex;
                    } else {
                        this.marks[n] = -1;
                    }
                }
            } else {
                // 多选模式
                if (this.marks[this.focusIndex] != -1) {
                    // 取消选择
                    this.marks[this.focusIndex] = -1;
                    // 从选择顺序中移除
                    if (this.maxSelect > 0) {
                        // Clearing a slot returns at once, so the counting block below only runs
                        // when a row was marked or when there is no cap.
                        for (byte n = 0; n < this.maxSelect; n++) {
                            if (this.selectOrder[n] == this.focusIndex) {
                                this.selectOrder[n] = -1;
                                // The slot was just set to -1, so one fewer slot is in use. The
                                // next selection fills the first free slot.
                                this.selectCount--;
                                return;
                            }
                        }
                    }
                } else {
                    // 选择当前项
                    this.marks[this.focusIndex] = this.focusIndex;
                }
                
                // 处理顺序记录和数量限制
                if (this.maxSelect > 0) {
                    // selectCount is the number of filled slots in selectOrder. Once it passes
                    // maxSelect, the new mark is undone and the counter is clamped back, so at
                    // most maxSelect rows stay marked.
                    this.selectCount++;
                    if (this.selectCount <= this.maxSelect) {
                        // The new row goes into the first free slot, so rows already in
                        // selectOrder stay marked and in step with marks.
                        for (byte n = 0; n < this.maxSelect; n++) {
                            if (this.selectOrder[n] == -1) {
                                this.selectOrder[n] = this.focusIndex;
                                break;
                            }
                        }
                    } else {
                        this.marks[this.focusIndex] = -1;
                        this.selectCount = this.maxSelect;
                    }
                }
            }
        }
    }

    @Override
    public final void release() {
        // Dropping items makes paint and handleKey return early; selectMode, maxSelect and
        // selectCount are kept.
        this.items = null;
        this.textColors = null;
        this.bgColors = null;
        this.icons = null;
        this.marks = null;
        this.selectOrder = null;
    }

    public final void setActive(boolean focused) {
        this.focused = focused;
        if (focused) {
            // Gaining focus restarts label scrolling from its start.
            this.scrollTick = 0;
            this.scrollDelay = 20;
            // Only the widget with id 0 turns a focusIndex of -1 into 0.
            if (super.id == 0 && this.focusIndex == -1) {
                this.focusIndex = 0;
            }
        }
    }

    public final int setItems(String[] items, byte[] icons) {
        // Returns 1 when items is null, leaving every field unchanged, or when the icon count
        // differs from the row count; in that case the arrays are still stored. Otherwise it
        // returns 0.
        if (items == null) return 1;
        
        this.items = items;
        this.icons = icons;
        this.scrollTick = 0;
        this.scrollDelay = 20;
        // The new marks replace any earlier ones, while selectOrder and selectCount are left as
        // they were.
        this.marks = new byte[items.length];
        
        for (int i = 0; i < items.length; i++) {
            if (this.selectMode == 0 && i == 0) {
                this.marks[i] = 0;  // 单选模式默认选中第一项
            } else {
                this.marks[i] = -1;
            }
        }
        
        return (this.icons != null && this.items.length != this.icons.length) ? 1 : 0;
    }
};
