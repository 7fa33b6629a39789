/*
 * Runs an in-game menu as one static state machine. open loads images and sets the tab layout for
 * the chosen menuMode, update handles input, paint draws, and releaseImages followed by
 * GameCanvas.setScene leaves it. One screen serves five layouts: the five-tab party menu (stats,
 * equipment, items, tasks, system), a shop with buy and sell tabs, a buy-only shop, and a one-tab
 * item list that can hand an item to BattleScreen. tabIndex picks the page, and focusState says
 * whether keys go to the tab bar, the page or a second-level list. The message box, option popup
 * and quantity box draw last and read their keys inside paint, while update returns early for
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is no instance state; open resets focus, cursors and overlay
 * flags so a reused menu does not inherit the last session's selections.
 */
public final class MainMenuScreen
{
    private static byte returnScene = -1; // 关闭菜单后返回的场景
    /**
     * Values: 0 is the five-tab menu, 1 the shop with buy and sell tabs, 2 a buy-only shop, 3 a
     * single item tab; callers set it before open.
     */
    public static byte menuMode = -1;  // 菜单类型
    /**
     * 0 means the page has focus and 1 a second level, such as the equipment candidates or a
     * system panel.
     */
    public static int focusState = -1; // 界面焦点：-1 为顶部选项卡
    /**
     * Absolute page id: 0 to 4 for the main tabs, 5 for buy and 6 for sell; paint and update both
     * dispatch on it.
     */
    private static int tabIndex = 0;
    private static int cursor = 0; //当前选中项
    private static int itemCursor = 0;  // 列表中选中的物品，无选中时为 -1
    /**
     * Number of tabs paintTabBody draws in the bar.
     */
    private static byte tabCount = 5;
    /**
     * Index of the first visible row in the three-row item and candidate windows.
     */
    private static byte scrollOffset = 0;
    private static byte selectedSlot = 0; // 队伍成员下标
    /**
     * Also indexes equipment, stats, hintIcons and portraitOffsets on the member tabs.
     */
    private static byte imageId = 0; // 当前成员编号
    public static Image[] icons = new Image[6];// 0:w0/w5 1:y 2:n 3:c 4:mb 5:mon
    /**
     * Three images indexed by member id for name plates, and by an item's member field in the
     * detail box.
     */
    public static Image[] hintIcons = new Image[3];
    public static Image portrait; //头像大图
    public static Image labelImage; // w3
    public static Image buttonImage; // jqs ic w1 w2
    public static Image ribbonImage; //w4 sh
    /**
     * Crop origin x, y for the portrait, two entries per member id, so the table covers ids 0 to
     * 2.
     */
    private static final byte[] portraitOffsets = {14, 22, 12, 24, 19, 12};
    /**
     * Animation counter 0..15, advanced by update.
     */
    private static byte frameTick = 0;
    /**
     * Maps a stat type to its row in labelImage, 11 pixels per row; for example, stat 0 uses row
     * 2.
     */
    private static final byte[] labelOffsets = {2, 3, 4, 5, 9, 10, -1, 6, 7, 8, 11, 12, 13};
    /**
     * Rows read as category, item id and count; the count is not shown for shop stock.
     */
    private static short[][] itemList;
    /**
     * Length of itemList, recomputed whenever the list is reloaded.
     */
    private static int itemCount;
    /**
     * First visible task row.
     */
    private static byte scrollTop = 0;
    /**
     * Below 30 the task detail hint is shown; handleTasksInput drives it.
     */
    private static byte infoTimer = 0;
    /**
     * Set by the first confirm on an occupied save slot; a second confirm then saves.
     */
    private static boolean overwriteConfirm = false;
    private static short pageIndex = 0; // 翻页当前页
    private static short pageCount = 0; // 翻页总页数
    private static short pageSize = 0; // 翻页每页个数
    /**
     * While true, update does nothing and paintMessage waits for a key.
     */
    public static boolean messageShown = false;
    /**
     * Also holds the quantity box title.
     */
    private static String messageText = "";
    private static int messageColor = 0;
    private static boolean quantityOpen = false; // 数量选择框
    /**
     * 0 discard, 1 buy, 2 sell.
     */
    private static byte quantityMode = -1;
    /**
     * Upper bound of the count; the lower bound is 1.
     */
    private static int quantityMax = 99;
    private static int quantityValue = 1;
    /**
     * Gold for the current count, 0 for discards.
     */
    private static int quantityCost = 0;
    private static boolean popupOpen = false; // 唤起二级面板
    /**
     * When true, the popup picks a party member instead of an action.
     */
    private static boolean selectionMode = false;
    /**
     * Member id fixed by the item, or -1 when any member may be picked.
     */
    private static int chosenId = -1;
    /**
     * Label rows of ribbonImage shown as popup options; handleOptionsInput acts on these same
     * codes.
     */
    private static byte[] optionCodes;
    private static byte optionCursor;
    private static byte optionCount;

    /**
     * Swaps the per-tab artwork for the current tabIndex. buttonImage and ribbonImage are cleared
     * first, so a tab that does not use them leaves them null. The portrait is loaded lazily on
     * the two member tabs and dropped on the others. Call this after tabIndex changes in menuMode
     * 0; the task tab also sets infoTimer to 100, which keeps its hint hidden until the page is
     * entered.
     */
    private static void loadTabImages()
    {
        buttonImage = null;
        ribbonImage = null;
        switch (tabIndex)
        {  // 当前选项卡
            case 0: // 武将属性
                if (portrait == null)
                {
                    portrait = Resources.loadImage("/u/" + imageId);
                }
                buttonImage = Resources.loadImage("/u/jqs");
                break;
            case 1: // 武将装备
                if (portrait == null)
                {
                    portrait = Resources.loadImage("/u/" + imageId);
                }
                buttonImage = Resources.loadImage("/u/ic");
                ribbonImage = Resources.loadImage("/u/w4");
                break;
            case 2: // 物品
                portrait = null;
                buttonImage = Resources.loadImage("/u/w1");
                ribbonImage = Resources.loadImage("/u/w4");
                break;
            case 3: // 任务
                infoTimer = 100;
                portrait = null;
                break;
            case 4: // 系统
                portrait = null;
                buttonImage = Resources.loadImage("/u/w2");
                ribbonImage = Resources.loadImage("/u/sh");
                break;
        }
    }

    /**
     * Called after selectedSlot moves. It reloads the portrait only when the member at that slot
     * differs from imageId, so landing on the same id skips the load; imageId then drives every
     * stat and equipment lookup on the member tabs.
     */
    private static void updatePortrait()
    {
        if (imageId != GameData.partyIds[selectedSlot])
        {
            imageId = GameData.partyIds[selectedSlot];
            portrait = null;
            portrait = Resources.loadImage("/u/" + imageId);
        }
    }

    /**
     * Entry point. menuMode must already be set, since the switch reads it to choose the layout,
     * and screen is kept as the scene to return to on exit. Overlays are closed and cursor and
     * itemCursor start at -1. Modes 2 and 3 start with focus inside the page at cursor 0, so their
     * list is live at once.
     */
    public static void open(byte screen)
    {
        returnScene = screen;
        popupOpen = false;
        quantityOpen = false;
        messageShown = false;
        frameTick = 0;
        cursor = -1;
        itemCursor = -1;
        switch (menuMode)
        {
            case 0:
                focusState = -1;
                selectedSlot = 0;
                imageId = GameData.partyIds[selectedSlot];
                tabCount = 5;
                tabIndex = 0;
                loadTabImages();
                icons[0] = Resources.loadImage("/u/w0");
                break;
            case 1:
                focusState = -1;
                tabIndex = 5;
                tabCount = 2;
                icons[0] = Resources.loadImage("/u/w5");
                buttonImage = Resources.loadImage("/u/w1");
                ribbonImage = Resources.loadImage("/u/w4");
                // With cursor still -1, loadListFor falls back to list 0, and focusState -1 makes
                // it clear itemCursor and scrollOffset.
                loadListFor(cursor);
                break;
            case 2:
                focusState = 0;
                tabIndex = 5;
                cursor = 0;
                tabCount = 1;
                icons[0] = Resources.loadImage("/u/w5");
                buttonImage = Resources.loadImage("/u/w1");
                ribbonImage = Resources.loadImage("/u/w4");
                loadListFor(cursor);
                break;
            case 3:
                focusState = 0;
                tabIndex = 2;
                cursor = 0;
                icons[0] = Resources.loadImage("/u/w0");
                buttonImage = Resources.loadImage("/u/w1");
                ribbonImage = Resources.loadImage("/u/w4");
                tabCount = 1;
                loadListFor(cursor);
                break;
        }
        // Images shared by every layout are loaded after the switch, whichever mode was chosen.
        labelImage = Resources.loadImage("/u/w3");
        icons[1] = Resources.loadImage("/u/y");
        icons[2] = Resources.loadImage("/u/n");
        icons[3] = Resources.loadImage("/u/c");
        icons[4] = Resources.loadImage("/u/mb");
        icons[5] = Resources.loadImage("/u/mon");

        Resources.thumbnails[1] = Resources.loadImage("/u/n1");
        Resources.thumbnails[2] = Resources.loadImage("/u/n2");

        hintIcons[0] = Resources.loadImage("/u/nh1");

        // hintIcons[1] comes from one of two files, depending on GameCanvas.isHighTier.
        if (GameCanvas.isHighTier())
        {
            hintIcons[1] = Resources.loadImage("/u/nh4");
        }
        else
        {
            hintIcons[1] = Resources.loadImage("/u/nh2");
        }

        hintIcons[2] = Resources.loadImage("/u/nh3");
    }

    /**
     * Drops every image the menu holds before the scene changes. The shared Resources.thumbnails
     * array is cleared only for menuModes 0 and 1, so modes 2 and 3 leave the entries open loaded.
     */
    private static void releaseImages()
    {
        switch (menuMode)
        {  // 根据菜单类型释放图片缓存
            case 0:
            case 1:
                for (int index = 0; index < Resources.thumbnails.length; index++)
                {
                    Resources.thumbnails[index] = null;
                }
        }
        for (int index = 0; index < icons.length; index++)
        {
            icons[index] = null;
        }
        for (int index = 0; index < hintIcons.length; index++)
        {
            hintIcons[index] = null;
        }
        portrait = null;
        labelImage = null;
        buttonImage = null;
        ribbonImage = null;
    }

    /**
     * Draws the frame and tab bar, then the page for tabIndex, then the three overlays in a fixed
     * order so they sit on top. The overlay painters also read keys, so paint must run every frame
     * for them to close.
     */
    public static void paint(Graphics graphics)
    {
        paintTabBody(graphics);
        switch (tabIndex)
        {  // 当前页
            case 0:
                paintTabInfo(graphics);
                break;
            case 1:
                paintEquip(graphics);
                break;
            case 2: // 物品
            case 5: // 商店买入
            case 6: // 商店卖出
                paintList(graphics);
                break;
            case 3: // 任务
                paintTasks(graphics);
                break;
            case 4: // 系统
                paintSubMenu(graphics);
                break;
            default:
                break;
        }
        paintOptions(graphics);
        paintMessage(graphics);
        paintQuantity(graphics);
    }

    /**
     * Order matters. A shown message or an open option popup freezes frameTick and all page input.
     * The quantity box still lets frameTick advance, so its arrows keep moving. With focusState -1
     * keys go to the tab bar; otherwise they go to the page handler for tabIndex.
     */
    public static void update()
    {
        if (messageShown)
        {  // 状态提示
            return;
        }
        if (popupOpen)
        {  // 选项面板打开时由面板处理按键
            return;
        }
        frameTick++;
        // frameTick counts 0..15, so frameTick >> 3 is 0 for eight frames and 1 for the next
        // eight. Painters use it as a one-pixel bob for arrows and the active tab.
        if (frameTick > 15)
        {
            frameTick = 0;
        }
        if (quantityOpen)
        {
            return;
        }
        if (focusState == -1)
        {
            handleMainInput();
            return;
        }
        switch (tabIndex)
        {
            case 0:
                handleTabInfoInput();
                return;
            case 1:
                handleEquipInput();
                return;
            case 2: // 物品
            case 5: // 商店买入
            case 6: // 商店卖出
                handleListInput();
                return;
            case 3: // 任务
                handleTasksInput();
                return;
            case 4: // 系统
                handleSubMenuInput();
                return;
            default:
                break;
        }
    }

    /**
     * Tab-bar input: the 262144 key leaves the menu, releasing images first; the 4112 and 8256
     * keys move between tabs; the 229664 key moves focus into the current page.
     */
    private static void handleMainInput()
    {
        if (GameCanvas.isKeyPressed(262144))
        {
            releaseImages();
            GameCanvas.setScene(returnScene);
            return;
        }
        if (GameCanvas.isKeyPressed(4112))
        {
            switch (menuMode)
            {
                case 0:
                    // The five tabs wrap: from 0 the 4112 key goes to 4, and from 4 the 8256 key
                    // goes to 0.
                    tabIndex--;
                    if (tabIndex < 0)
                    {
                        tabIndex = 4;
                    }
                    loadTabImages();
                    // Only the item tab needs its list reloaded, since the other tabs read
                    // GameData directly when painting.
                    if (tabIndex == 2)
                    {
                        loadListFor(cursor);
                    }
                    break;
                case 1:
                    // loadListFor then takes shop stock for tab 5 or GameData.itemSlots for tab 6.
                    tabIndex = (byte) (11 - tabIndex); // 在 5 与 6 之间切换
                    loadListFor(cursor);
                    break;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(8256))
        {
            switch (menuMode)
            {
                case 0:
                    tabIndex++;
                    if (tabIndex > 4)
                    {
                        tabIndex = 0;
                    }
                    loadTabImages();
                    if (tabIndex == 2)
                    {
                        loadListFor(cursor);
                    }
                    break;
                case 1:
                    tabIndex = (byte) (11 - tabIndex);
                    loadListFor(cursor);
                    break;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(229664))
        {
            // 进入页内
            focusState = 0;
            cursor = 0;
            // List tabs start on the first row when there is one; -1 marks an empty list, so
            // handlers skip moving or confirming.
            if (tabIndex == 2 || tabIndex == 6 || tabIndex == 5)
            {
                if (itemCount > 0)
                {
                    itemCursor = 0;
                }
                else
                {
                    itemCursor = -1;
                }
            }
            else if (tabIndex == 3)
            {// 任务
                // Zero restarts the count in handleTasksInput, so the detail hint shows for the
                // first 30 updates on the page.
                infoTimer = 0;
            }
        }
    }

    /**
     * Stats page for the member in imageId: portrait and name header, level bar, a HudPainter
     * panel, and seven stat rows. The rows sit in two columns 75 pixels apart and 14 pixels apart
     * vertically, and read GameData.maxStats for stat types 0, 1, 2, 3, 7, 8 and 9.
     */
    private static void paintTabInfo(Graphics graphics)
    {
        paintHeader(graphics, imageId);
        paintLevelBar(graphics, imageId, 107, 84, 80);
        HudPainter.drawStatsPanel(graphics, buttonImage, 110, 111, imageId);
        HudPainter.drawButton(graphics, 40, 161, 160, 76, 5);
        HudPainter.drawImageTransformed(graphics, labelImage, 0, 11, 48, 11, 0, 50, 166);
        HudPainter.drawStatBar(graphics, 84, 165, imageId);
        paintBaseStat(graphics, 50, 180, (byte) 0, imageId);
        paintBaseStat(graphics, 125, 180, (byte) 1, imageId);
        paintBaseStat(graphics, 50, 194, (byte) 2, imageId);
        paintBaseStat(graphics, 125, 194, (byte) 3, imageId);
        paintBaseStat(graphics, 50, 208, (byte) 7, imageId);
        paintBaseStat(graphics, 125, 208, (byte) 8, imageId);
        paintBaseStat(graphics, 50, 222, (byte) 9, imageId);
        paintFooter(graphics);
    }

    /**
     * The 262144 and 16388 keys both return focus to the tab bar. The 4112 and 8256 keys cycle
     * selectedSlot through 0..GameData.lastSlotIndex with wrap-around and refresh the portrait.
     */
    private static void handleTabInfoInput()
    {
        if (GameCanvas.isKeyPressed(262144))
        {
            cursor = -1;
            focusState = -1; // 回到顶部选项卡
            return;
        }
        if (GameCanvas.isKeyPressed(16388))
        {
            cursor = -1;
            focusState = -1;
            return;
        }
        if (GameCanvas.isKeyPressed(4112))
        {
            selectedSlot--;
            if (selectedSlot < 0)
            {
                selectedSlot = GameData.lastSlotIndex;
            }
            updatePortrait();
            return;
        }

        if (GameCanvas.isKeyPressed(8256))
        {
            selectedSlot++;
            if (selectedSlot > GameData.lastSlotIndex)
            {
                selectedSlot = 0;
            }
            updatePortrait();
        }
    }

    /**
     * With focusState 0 it draws the five equipment slots for imageId, movement arrows and a
     * detail box for the highlighted slot. With focusState -1 it draws the slots without arrows or
     * detail box. With focusState 1 it draws only the candidate list.
     */
    private static void paintEquip(Graphics graphics)
    {
        switch (focusState)
        {
            case -1:
                break;
            case 0: // 武将状态
                // The up arrow is hidden on slot 0 and the down arrow on slot 4, the two ends of
                // the slot column.
                paintArrows(graphics, 152, 96, 127, frameTick >> 3, 1, cursor != 0, cursor != 4, false);
                paintSlot(graphics, 40, 181, GameData.equipment[imageId][cursor], (byte) cursor);
                break;
            case 1: // 选择装备时只绘制候选列表
                // Falls through into the return, so the slot column and footer are skipped while a
                // candidate is being chosen.
                paintEquipCandidates(graphics, imageId);
            default:
                return;
        }
        // 武将头像 + 名称贴图
        paintHeader(graphics, imageId);
        paintLevelBar(graphics, imageId, 40, 162, 60);
        // Each slot row is 25 pixels tall from y 97. The slot icon is row itemIndex of buttonImage
        // at 20 pixels per row, so slot 3 is read from y 60.
        for (byte itemIndex = 0; itemIndex < 5; itemIndex++)
        {
            HudPainter.drawButton(graphics, 102, 97 + itemIndex * 25, 100, 25, cursor == itemIndex ? 1 : 0);
            paintName(graphics, 127, 97 + itemIndex * 25 + 13 - FontInfo.baseline, itemIndex, imageId);
            HudPainter.drawImageTransformed(graphics, buttonImage, 0, 20 * itemIndex, 21, 21, 0, 104, 99 + itemIndex * 25);
        }
        paintFooter(graphics);
    }

    /**
     * Detail box for an equipped item: rowIndex is the item id from GameData.equipment, and
     * colIndex is the slot, which also serves as the item category for itemStats. A -1 id prints
     * the empty mark. Otherwise field 0 is drawn if positive and field 1 goes 15 pixels below it,
     * or takes its place when field 0 was not drawn.
     */
    private static void paintSlot(Graphics graphics, int iconX, int iconY, byte rowIndex, byte colIndex)
    {
        HudPainter.drawButton(graphics, iconX, iconY, 60, 40, 0);
        if (rowIndex == -1)
        {
            HudPainter.drawText(graphics, "空", iconX + 30, iconY + 20 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
            return;
        }
        else if (!paintCountRow(graphics, iconX + 5, iconY + 7, colIndex, rowIndex, 0))
        {
            paintCountRow(graphics, iconX + 5, iconY + 7, colIndex, rowIndex, 1);
        }
        else
        {
            paintCountRow(graphics, iconX + 5, iconY + 7 + 15, colIndex, rowIndex, 1);
        }
    }

    /**
     * Slot-column input; focusState 1 hands keys to the candidate picker. 16388 and 33024 move the
     * slot cursor within 0..4, and moving up from slot 0 returns to the tab bar. 4112 and 8256
     * switch members as on the stats page, and 196640 opens the slot's option popup.
     */
    private static void handleEquipInput()
    {
        if (focusState == 1)
        {
            handleEquipSelect();
            return;
        }
        if (GameCanvas.isKeyPressed(262144))  // 按右软键返回顶部选项卡
        {
            cursor = -1;
            focusState = -1;
            return;
        }
        if (GameCanvas.isKeyPressed(16388))
        {
            cursor--;
            if (cursor < 0)
            {
                cursor = -1;
                focusState = -1;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(33024))
        {
            if (cursor < 4)
            {
                cursor++;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(4112))
        {
            selectedSlot--;
            if (selectedSlot < 0)
            {
                selectedSlot = GameData.lastSlotIndex;
            }
            updatePortrait();
            return;
        }
        if (GameCanvas.isKeyPressed(8256))
        {
            selectedSlot++;
            if (selectedSlot > GameData.lastSlotIndex)
            {
                selectedSlot = 0;
            }
            updatePortrait();
            return;
        }
        if (GameCanvas.isKeyPressed(196640))
        {
            openOptions();
        }
    }

    /**
     * Fetches candidates through GameData.findSlots with the slot and member passed in, and moves
     * focus to the candidate list when any exist. A cursor still in range is kept, so a refresh
     * after equipping stays on the same row; an out-of-range one resets to row 0 and scroll 0.
     * With no candidates, p3 decides whether the empty message is shown.
     */
    private static void loadItemList(byte p1, byte p2, boolean p3)
    {
        itemList = GameData.findSlots(p1, p2);
        itemCount = itemList.length;
        if (itemCount > 0)
        {
            focusState = 1;
            if (itemCursor < 0 || itemCursor > itemCount - 1)
            {
                itemCursor = 0;
                scrollOffset = 0;
            }
        }
        else
        {
            if (p3)
            {
                showMessage("无可用装备", 16439945);
            }
            itemCursor = -1;
        }
    }

    /**
     * Candidate-list input over a three-row window whose first row is scrollOffset.
     */
    private static void handleEquipSelect()
    {
        if (GameCanvas.isKeyPressed(262144))
        {
            focusState = 0;
            itemCursor = -1;
            return;
        }
        if (GameCanvas.isKeyPressed(16388))
        {
            if (itemCount > 0)
            {
                itemCursor--;
                // Scrolls up once the cursor reaches the top visible row, so a row above stays in
                // view while one exists.
                if (scrollOffset > 0 && itemCursor - scrollOffset < 1)
                {
                    scrollOffset--;
                }
                // Moving above row 0 wraps to the last row and scrolls so the last three rows
                // show: with 7 items the cursor becomes 6 and scrollOffset 4. With 2 items, 2 - 3
                // = -1 is clamped to 0.
                if (itemCursor < 0)
                {
                    itemCursor = (byte) (itemCount - 1);
                    scrollOffset = (byte) (itemCount - 3);
                    if (scrollOffset < 0)
                    {
                        scrollOffset = 0;
                    }
                }
            }
            return;
        }
        if (GameCanvas.isKeyPressed(33024))
        {
            if (itemCount > 0 && itemCursor < itemCount - 1)
            {
                itemCursor++;
                // Scrolls down when the cursor reaches the third visible row and rows remain
                // below. With 5 items: moving from 1 to 2 sets offset 1, from 2 to 3 sets offset
                // 2, and from 3 to 4 leaves it at 2, since 2 + 3 is not below 5.
                if (scrollOffset + 3 < itemCount && itemCursor - scrollOffset >= 2)
                {
                    scrollOffset++;
                }
            }
            return;
        }
        if (GameCanvas.isKeyPressed(196640))
        {
            if (itemCount > 0 && canEquipTo(imageId))
            {
                // Puts the candidate's id into slot cursor of the member, then reloads without the
                // empty message so the list reflects the change.
                GameData.equipItem(imageId, (byte) cursor, (byte) itemList[itemCursor][1]);
                loadItemList((byte) cursor, imageId, false);
                showMessage("装备成功", 16439945);
            }
        }
    }

    /**
     * Checks the unit id passed in before equipping. The unit must be in the party per
     * GameData.containsUnit, and the selected item's level requirement (itemStats field 3) must
     * not exceed its level, so a requirement of 12 fails at level 10. Each failure shows a message
     * and returns false. It reads itemList[itemCursor], so a valid row must be selected.
     */
    private static boolean canEquipTo(int itemId)
    {
        if (!GameData.containsUnit((byte) itemId))
        {
            showMessage("不在队伍中", 16439945);
            return false;
        }
        if (GameData.itemStats[itemList[itemCursor][0]][itemList[itemCursor][1]][3] > GameData.getLevel((byte) itemId))
        {
            showMessage("等级不足", 16439945);
            return false;
        }
        return true;
    }

    /**
     * Category buttons on top, item rows and detail box below. Modes 2 and 3 show only categories
     * 0 and 2 by stepping itemIndex twice per pass, which puts the buttons at x 55 and 145 and
     * matches the two-step cursor in handleListInput.
     */
    private static void paintList(Graphics graphics)
    {
        if (focusState == 0)
        {
            // While the quantity box is open, the arrow offset is pinned at 0 so only that box's
            // arrows move.
            paintArrows(graphics, 50, 88, 139, quantityOpen ? 0 : frameTick >> 3, 0, true, true, false);
        }
        for (byte itemIndex = 0; itemIndex < 3; itemIndex++)
        {
            paintImageButton(graphics, 55 + (itemIndex * 45), 84, 40, buttonImage, itemIndex, cursor == itemIndex ? 1 : 0);
            if (menuMode == 2 || menuMode == 3)
            {
                itemIndex++;
            }
        }
        // Detail mode 1 only adds a small gap above the lines; the shop modes use mode 2, which
        // adds a price line.
        if (menuMode == 0 || menuMode == 3)
        {
            paintItemInfo(graphics, (byte) 1);
        }
        else
        {
            paintItemInfo(graphics, (byte) 2);
        }
        paintFooter(graphics);
    }

    /**
     * Shared by the item tab and both shop tabs. Back returns to the tab bar in modes 0 and 1.
     * Modes 2 and 3 have no other tab to go to, so back exits the menu and clears
     * GameCanvas.shopAfterDialog.
     */
    private static void handleListInput()
    {
        if (GameCanvas.isKeyPressed(262144))
        {
            if (menuMode != 2 && menuMode != 3)
            {
                cursor = -1;
                itemCursor = -1;
                focusState = -1; // 回到顶部选项卡
                loadListFor(cursor);
                return;
            }
            releaseImages();
            GameCanvas.setScene(returnScene);
            GameCanvas.shopAfterDialog = false;
            return;
        }
        if (GameCanvas.isKeyPressed(4112))
        {
            // In modes 2 and 3 the category cursor moves by two and stays on 0 or 2: 0 minus 2
            // wraps to 2, and 2 plus 2 wraps to 0.
            cursor--;
            if (menuMode == 2 || menuMode == 3)
            {
                cursor--;
            }
            if (cursor < 0)
            {
                cursor = 2;
            }
            loadListFor(cursor);
            return;
        }

        if (GameCanvas.isKeyPressed(8256))
        {
            cursor++;
            if (menuMode == 2 || menuMode == 3)
            {
                cursor++;
            }
            if (cursor > 2)
            {
                cursor = 0;
            }
            loadListFor(cursor);
            return;
        }
        if (GameCanvas.isKeyPressed(16388))
        {
            itemCursor--;
            if (scrollOffset > 0 && itemCursor - scrollOffset < 1)
            {
                scrollOffset--;
            }
            // Moving above the first row, or pressing up on an empty list where itemCursor is -1,
            // returns focus to the tab bar and reloads with the selection cleared.
            if (itemCursor < 0)
            {
                cursor = -1;
                itemCursor = -1;
                focusState = -1;
                loadListFor(cursor);
                return;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(33024))
        {
            // An empty list has no row to move to.
            if (itemCursor < 0)
            {
                return;
            }
            if (itemCursor < itemCount - 1)
            {
                itemCursor++;
                if (scrollOffset + 3 < itemCount && itemCursor - scrollOffset >= 2)
                {
                    scrollOffset++;
                }
            }
            return;
        }
        if (GameCanvas.isKeyPressed(196640))
        {
            if (itemCursor < 0)
            {
                return;
            }
            // Shop tabs open the quantity box directly; the item tab opens the option popup for
            // the selected row.
            switch (tabIndex)
            {
                case 5: // 买入
                    openQuantity(1);
                    break;
                case 6: // 卖出
                    openQuantity(2);
                    break;
                default:
                    openOptions();
                    break;
            }
        }
    }

    /**
     * Points itemList at the list for a category: shop stock on the buy tab, GameData.itemSlots
     * otherwise, so the sell tab lists what is owned. Outside the page the selection is cleared.
     * Inside it, a cursor still in range is kept, so the place survives buying or using an item;
     * otherwise it resets to 0, or to -1 for an empty list.
     */
    private static void loadListFor(int listIndex)
    {
        // cursor -1 means the tab bar has focus; list 0 is loaded then so itemCount is ready on
        // entry.
        if (listIndex == -1)
        {
            listIndex = 0;
        }
        if (tabIndex == 5)
        {
            itemList = GameData.shopStock[listIndex];
        }
        else
        {
            itemList = GameData.itemSlots[listIndex];
        }
        itemCount = itemList.length;
        if (focusState != 0)
        {
            itemCursor = -1;
            scrollOffset = 0;
            return;
        }
        if (itemCount > 0)
        {
            if (itemCursor < 0 || itemCursor > itemCount - 1)
            {
                itemCursor = 0;
                scrollOffset = 0;
            }
            return;
        }
        itemCursor = -1;
    }

    /**
     * Lists tasks newest first in six 27-pixel rows, where row r shows entry playerLevel - r. With
     * playerLevel 4 the rows read 4, 3, 2, 1, 0 and one empty row. Text comes from every second
     * entry of Sprites.tags, and the value bar tracks cursor over playerLevel + 1 entries.
     */
    private static void paintTasks(Graphics graphics)
    {
        HudPainter.drawValueBar(graphics, 188, 89, 9, 140, GameCanvas.playerLevel + 1, cursor, 0);
        for (int i = 0; i < 6; i++)
        {
            HudPainter.drawButton(graphics, 60, 89 + i * 27, 120, 26, cursor - scrollTop == i ? 1 : 0);
            int taskIndex = GameCanvas.playerLevel - (scrollTop + i);
            int textIndex = taskIndex << 1;
            // A negative index means there are more rows than tasks, and the row is drawn empty.
            if (textIndex >= 0)
            {
                // Row 0 of the whole list gets its own color; other entries share a second one.
                HudPainter.drawText(graphics, Sprites.tags[textIndex], 120, 89 + i * 27 + 14 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, scrollTop + i == 0 ? 16439945 : 11184810);
            }
            else
            {
                HudPainter.drawText(graphics, "空", 120, 89 + i * 27 + 14 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 11184810);
            }
        }
        // The detail hint overlays the list while infoTimer is below 30.
        if (infoTimer < 30)
        {
            HudPainter.drawCornerBox(graphics, 37, 140, 166, 40, 1);
            HudPainter.drawText(graphics, "确认键查看详细", 120, 160 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
        }
    }

    /**
     * infoTimer counts up to 30, one step per update, so the hint shows for 30 updates after
     * entering. Any move or confirm sets it to 30 to hide it, and leaving sets 100. Confirm asks
     * GameCanvas.showTaskHint for entry playerLevel - cursor, the same mapping paintTasks uses.
     */
    private static void handleTasksInput()
    {
        if (infoTimer < 30)
        {
            infoTimer++;
        }
        if (GameCanvas.isKeyPressed(262144))
        {
            infoTimer = 100;
            cursor = -1;
            focusState = -1;
            return;
        }
        if (GameCanvas.isKeyPressed(196640))
        {
            infoTimer = 30;
            GameCanvas.showTaskHint((short) (GameCanvas.playerLevel - cursor));
            return;
        }
        if (GameCanvas.isKeyPressed(16388))
        {
            infoTimer = 30;
            cursor--;
            if (scrollTop > 0 && cursor - scrollTop < 1)
            {
                scrollTop--;
            }
            if (cursor < 0)
            {
                infoTimer = 100;
                cursor = -1;
                focusState = -1;
            }
            return;
        }
        if (GameCanvas.isKeyPressed(33024))
        {
            infoTimer = 30;
            if (cursor < GameCanvas.playerLevel)
            {
                cursor++;
                // Six rows are visible: the list scrolls once the cursor reaches the sixth visible
                // row while more entries lie below.
                if (scrollTop + 6 < GameCanvas.playerLevel + 1 && cursor - scrollTop >= 5)
                {
                    scrollTop++;
                }
            }
        }
    }

    /**
     * System page. Outside focusState 1 it draws four buttons 35 pixels apart, labelled from rows
     * of buttonImage. At focusState 1 it draws the panel chosen by cursor: save slots, music
     * level, the scrolling text, or the return-to-main-menu prompt.
     */
    private static void paintSubMenu(Graphics graphics)
    {
        if (focusState == 1)
        {
            switch (cursor)
            {  // 当前模式
                case 0: paintSaveSlots(graphics, (byte) itemCursor);
                    break;
                case 1: paintMusicPanel(graphics);
                    break;
                case 2: paintPaging(graphics);
                    break;
                case 3: HudPainter.drawShadowText(graphics, "确认返回主菜单?", 120, 170, Graphics.BOTTOM | Graphics.HCENTER, 16439945, 0);
                    break;
                default:
                    break;
            }
        }
        else
        {
            for (byte itemIndex = 0; itemIndex <= 3; itemIndex++)
            {
                HudPainter.drawButton(graphics, 75, 102 + itemIndex * 35, 90, 19, cursor == itemIndex ? 1 : 0);
                HudPainter.drawImageTransformed(graphics, buttonImage, 0, 11 * itemIndex, 60, 11, 0, 90, 102 + itemIndex * 35 + 4);
            }
        }
    }

    /**
     * Second-level input is split by cursor to match paintSubMenu. First-level input moves the
     * cursor over 0..3 and returns to the tab bar from the top. Confirm opens the panel with
     * itemCursor 0, which the save panel uses as its slot.
     */
    private static void handleSubMenuInput()
    {
        if (focusState == 1)
        {
            switch (cursor)
            {
                case 0: // 存档
                    if (GameCanvas.isKeyPressed(262144))
                    {
                        // Back while an overwrite prompt is pending only cancels the prompt and
                        // stays on the save panel.
                        if (overwriteConfirm)
                        {
                            overwriteConfirm = false;
                            return;
                        }
                        focusState = 0;
                        itemCursor = -1;
                        overwriteConfirm = false;
                        return;
                    }

                    if (GameCanvas.isKeyPressed(12368))
                    {
                        if (GameCanvas.flagHeroIndex)
                        { // 在两个存档位间切换
                            // (itemCursor + 1) % 2 toggles between 0 and 1; entry set itemCursor
                            // to 0, so it stays in that range.
                            itemCursor = (byte) ((itemCursor + 1) % 2);
                        }
                        return;
                    }

                    if (GameCanvas.isKeyPressed(196640))
                    {
                        if (GameCanvas.flagHeroIndex)
                        {
                            // Slot field 3 is -1 for an empty slot. An occupied slot needs two
                            // confirms: the first raises the prompt and the second saves.
                            if (GameCanvas.saveSlots[itemCursor][3] != -1)
                            { // 覆盖已有存档前确认
                                if (!overwriteConfirm)
                                {
                                    overwriteConfirm = true;
                                    return;
                                }
                                overwriteConfirm = false;
                            }
                            performStorage((byte) itemCursor);
                        }
                        return;
                    }
                    return;
                case 1: // 音乐
                    // The 458784 key leaves the music panel. 8256 and 4112 move soundLevel within
                    // 0..8, passing the current track to Resources.playTrack after each change.
                    if (GameCanvas.isKeyPressed(458784))
                    {
                        focusState = 0;
                        itemCursor = -1;
                        return;
                    }
                    if (GameCanvas.isKeyPressed(8256))
                    {
                        if (Resources.soundLevel < 8)
                        {
                            Resources.soundLevel++;
                            Resources.playTrack(Resources.musicTrack);
                        }
                    }
                    else if (GameCanvas.isKeyPressed(4112))
                    {
                        if (Resources.soundLevel > 0)
                        {
                            Resources.soundLevel--;
                            Resources.playTrack(Resources.musicTrack);
                        }
                    }
                    return;
                case 2: {
                    // Uses isKeyHeld rather than isKeyPressed, so holding up or down keeps
                    // scrolling; pageIndex stays within 0..pageCount - 1.
                    if (GameCanvas.isKeyHeld(16388))
                    {
                        if (pageIndex > 0)
                        {
                            pageIndex--;
                        }
                        return;
                    }
                    if (GameCanvas.isKeyHeld(33024))
                    {
                        if (pageIndex < pageCount - 1)
                        {
                            pageIndex++;
                        }
                        return;
                    }
                    if (GameCanvas.isKeyPressed(458784))
                    {
                        focusState = 0;
                        itemCursor = -1;
                        return;
                    }
                    return;
                }
                case 3: // 返回主菜单
                    if (GameCanvas.isKeyPressed(262144))
                    {
                        focusState = 0;
                        itemCursor = -1;
                        return;
                    }
                    if (GameCanvas.isKeyPressed(196640))
                    {
                        // Confirm starts GameCanvas transition 13 instead of returning to
                        // returnScene.
                        GameCanvas.startTransition((byte) 13);
                    }
                    return;
                default: return;
            }
        }
        else
        {
            if (GameCanvas.isKeyPressed(262144))
            {
                cursor = -1;
                focusState = -1;
                return;
            }
            if (GameCanvas.isKeyPressed(16388))
            {
                cursor --;
                if (cursor < 0)
                { // 回到顶部选项卡
                    cursor = -1;
                    focusState = -1;
                    return;
                }
                return;
            }
            if (GameCanvas.isKeyPressed(33024))
            {
                if (cursor < 3)
                {
                    cursor++;
                }
                return;
            }
            if (GameCanvas.isKeyPressed(196640))
            {
                focusState = 1;
                itemCursor = 0;
                overwriteConfirm = false;
                // Text paging is reset on each entry, so it starts from its first line.
                if (cursor == 2)
                {
                    resetPaging();
                }
                return;
            }
        }
    }

    /**
     * Two slot cards 84 pixels apart, greyed out when GameCanvas.flagHeroIndex is false. For a
     * filled slot, field 3 sets the last index of the rows drawn from field 0 onward, 38 pixels
     * apart. Each field holds an id that picks a ribbonImage row and a hintIcons image, and the
     * number beside it is read from field id + 4. For example, field 3 = 1 draws two rows for the
     * ids in fields 0 and 1.
     */
    public static void paintSaveSlots(Graphics graphics, byte savedCursor)
    {
        for (int slotIndex = 0; slotIndex < 2; slotIndex++)
        {
            if (GameCanvas.flagHeroIndex)
            { // 可存档时高亮选中的存档位
                HudPainter.drawButton(graphics, 38 + slotIndex * 84, 84, 80, 150, savedCursor == slotIndex ? 1 : 0);
            }
            else
            { // 不可存档时置灰
                HudPainter.drawButton(graphics, 38 + slotIndex * 84, 84, 80, 150, 2);
            }

            if (GameCanvas.lastSavedSlot == slotIndex)
            { // 标记当前使用的存档
                HudPainter.drawImageTransformed(graphics, buttonImage, 0, 44, 12, 11, 0, 43 + slotIndex * 84, 94);
            }
            if (GameCanvas.saveSlots[slotIndex][3] != -1)
            {
                for (int armyIndex = 0; armyIndex <= GameCanvas.saveSlots[slotIndex][3]; armyIndex++)
                {
                    HudPainter.drawImageTransformed(graphics, ribbonImage, 0, GameCanvas.saveSlots[slotIndex][armyIndex] * 16, 14, 16, 0, 38 + slotIndex * 84 + 8, 124 + armyIndex * 38);
                    HudPainter.drawImageTransformed(graphics, hintIcons[GameCanvas.saveSlots[slotIndex][armyIndex]], 0,
                            0, 48, 11, 0, 38 + slotIndex * 84 + 8 + 20, 119 + armyIndex * 38);
                    HudPainter.drawImageTransformed(graphics, labelImage, 0, 0, 48, 11, 0,
                            38 + slotIndex * 84 + 8 + 20, 133 + armyIndex * 38);
                    HudPainter.drawNumber(graphics, GameCanvas.saveSlots[slotIndex][GameCanvas.saveSlots[slotIndex][armyIndex] + 4], 38 + slotIndex * 84 + 8 + 20 + 24 + 2, 135 + armyIndex * 38, 1, 0);
                }
            }
            else
            {
                HudPainter.drawText(graphics, "空", 38 + slotIndex * 84 + 40, 159 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
            }
            HudPainter.drawImageTransformed(graphics, buttonImage, 0, 0, 60, 11, 0, 51 + slotIndex * 84, 99);
            HudPainter.drawNumber(graphics, slotIndex + 1, 100 + slotIndex * 84, 102, 2, 0);
        }
        // The overwrite prompt is drawn over the cards while the second confirm is pending.
        if (overwriteConfirm)
        {
            HudPainter.drawCornerBox(graphics, 42, 140, 156, 40, 1);
            HudPainter.drawText(graphics, "确认覆盖存档?", 120, 160 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
        }
    }

    /**
     * Writes record store ss_l1 for slot 0 or ss_l2 for slot 1 through GameCanvas.saveRecordStore
     * and reports the result in the message box. Any other slot number does nothing.
     */
    private static void performStorage(byte saveNo)
    {
        switch (saveNo)
        {
            case 0:
                if (GameCanvas.saveRecordStore("ss_l1"))
                {
                    showMessage("存档成功", 16439945);
                    return;
                }
                showMessage("存档失败", 65280);
                return;
            case 1:
                if (GameCanvas.saveRecordStore("ss_l2"))
                {
                    showMessage("存档成功", 16439945);
                    return;
                }
                showMessage("存档失败", 65280);
            default:
                break;
        }
    }

    private static void resetPaging()
    {
        pageIndex = 0;
        if (GameCanvas.introMaxScroll > 0)
        {
            pageCount = GameCanvas.introMaxScroll;
            pageSize = 6;
            return;
        }
        pageCount = 1;
        pageSize = GameCanvas.introCount;
    }

    /**
     * pageIndex is the first line shown, so each step scrolls by one line rather than a whole
     * page.
     */
    private static void paintPaging(Graphics graphics)
    {
        HudPainter.drawValueBar(graphics, 188, 83, 10, 140, pageCount, pageIndex, 0);
        HudPainter.resetClip(graphics);
        for (int line = 0; line < pageSize; line++)
        {
            HudPainter.drawText(graphics, GameCanvas.introLines[line + pageIndex], 113, 88 + line * 24, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    /**
     * Eight bars 10 pixels apart, growing 2 pixels each from 2 to 16 tall. y = 161 + (7 - i) * 2
     * puts every bottom edge at 177. Bars below soundLevel get one fill color, the rest the other.
     * The arrows hide at levels 0 and 8.
     */
    public static void paintMusicPanel(Graphics graphics)
    {
        HudPainter.drawButton(graphics, 50, 130, 140, 60, 0);
        HudPainter.drawText(graphics, "音乐控制", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
        for (int slotIndex = 0; slotIndex < 8; slotIndex++)
        {
            HudPainter.fillColorRect(graphics, 80 + slotIndex * 10, 161 + (7 - slotIndex) * 2, 9, (1 + slotIndex) * 2, (slotIndex < Resources.soundLevel ? 16776960 : 0));
        }
        paintArrows(graphics, 70, 160, 100, frameTick >> 3, 0, Resources.soundLevel > 0, Resources.soundLevel < 8, false);
    }

    /**
     * Draws the frame and the tab bar. tabBase turns the absolute tabIndex into a position in the
     * bar: shop modes count from 5, mode 3 from 2. Tabs before the current one sit at 35 + 28 *
     * tab, the current tab is 58 wide, and later tabs shift right by 30. For example, with
     * tabIndex 1, tab 2 sits at 93 + 28 = 121 instead of 91.
     */
    private static void paintTabBody(Graphics graphics)
    {
        int offsetY = 0;
        // The current tab bobs with frameTick only while the tab bar has focus.
        if (focusState == -1)
        {
            offsetY = frameTick >> 3;
        }
        paintFrame(graphics);
        int tabBase = 0;
        switch (menuMode)
        {
            case 1:
            case 2:
                tabBase = 5;
                break;
            case 3:
                tabBase = 2;
                break;
            default:
                break;
        }
        // 当前选项卡左右两侧的标签分别排列，当前标签加宽显示
        for (int tab = 0; tab < tabCount; tab++)
        {
            if (tab + tabBase < tabIndex)
            {
                HudPainter.drawButton(graphics, 35 + 28 * tab, 63, 28, 19, 0);
                HudPainter.drawImageTransformed(graphics, icons[0], tab > 2 ? 0 : 24, 11 * tab, 24, 11, 0, 35 + 28 * tab + 2, 67);
            }
            else if (tab + tabBase > tabIndex)
            {
                HudPainter.drawButton(graphics, 93 + 28 * (tab - 1), 63, 28, 19, 0);
                HudPainter.drawImageTransformed(graphics, icons[0], tab > 2 ? 0 : 24, 11 * tab, 24, 11, 0, 93 + 28 * (tab - 1) + 2, 67);
            }
            else
            {
                // Mode 3 draws its single tab with label row tabBase + tab, that is row 2, while
                // the other modes use row tab.
                switch (menuMode)
                {
                    case 3:
                        HudPainter.drawButton(graphics, 35 + 28 * tab, 62 + offsetY, 58, 19, 2);
                        HudPainter.drawImageTransformed(graphics, icons[0], 0, 11 * (tabBase + tab), 48, 11, 0, 35 + 28 * tab + 5, 66 + offsetY);
                        break;
                    default:
                        HudPainter.drawButton(graphics, 35 + 28 * tab, 62 + offsetY, 58, 19, 2);
                        HudPainter.drawImageTransformed(graphics, icons[0], 0, 11 * tab, 48, 11, 0, 35 + 28 * tab + 5, 66 + offsetY);
                        break;
                }
            }
        }
        HudPainter.resetClip(graphics);
        graphics.setColor(7719113);
        graphics.drawLine(35, 80, 204, 80);
        graphics.setColor(1189682);
        graphics.drawLine(35, 81, 204, 81);
        graphics.setColor(3373178);
        // Underline under the current tab, matching its 58-pixel width and position.
        graphics.fillRect(35 + 28 * (tabIndex - tabBase), 80, 58, 2);
        paintSoftKeyLabels(graphics);
    }

    /**
     * Candidate screen: member name and level on top, then candidate rows whose detail mode 0
     * compares stat changes for this member.
     */
    private static void paintEquipCandidates(Graphics graphics, byte memberId)
    {
        paintNameButton(graphics, memberId, 0, 55, 85, 60);
        paintLevelBar(graphics, memberId, 125, 85, 60);
        paintItemInfo(graphics, (byte) 0);
    }

    /**
     * Draws a three-row window from scrollOffset and pads rows past itemCount with the empty mark.
     * Shop stock rows show only the name; other rows append x and the count. An empty list gets a
     * blank detail box showing the empty mark left in text. Otherwise a value bar and the detail
     * for itemCursor are drawn, or for row 0 while nothing is selected.
     */
    private static void paintItemInfo(Graphics graphics, byte type)
    {
        String text = "空";
        for (int row = scrollOffset; row < scrollOffset + 3; ++row)
        {
            HudPainter.drawButton(graphics, 60, 106 + (row - scrollOffset) * 27, 120, 26, itemCursor == row ? 1 : 0);
            if (row < itemCount)
            {
                if (tabIndex == 5)
                {
                    text = GameData.itemNames[itemList[row][0]][itemList[row][1]];
                }
                else
                {
                    text = GameData.itemNames[itemList[row][0]][itemList[row][1]] + "x" + itemList[row][2];
                }
            }
            else
            {
                text = "空";
            }
            HudPainter.drawText(graphics, text, 120, 106 + (row - scrollOffset) * 27 + 14 - FontInfo.baseline,
                    Graphics.TOP | Graphics.HCENTER, 16439945);
        }
        if (itemCount <= 0)
        {
            HudPainter.drawButton(graphics, 60, 187, 120, 51, 0);
            HudPainter.drawText(graphics, text, 120, 213 - FontInfo.baseline,
                    Graphics.TOP | Graphics.HCENTER, 16439945);
        }
        else
        {
            HudPainter.drawValueBar(graphics, 188, 106, 9, 81, itemCount, itemCursor, 0);
            paintItemDetail(graphics, imageId, 60, 187, itemList[itemCursor < 0 ? 0 : itemCursor],
                    type);
        }

    }

    /**
     * itemData gives the category and id into GameData.itemStats, and itemIndex here is a vertical
     * offset that grows as lines are added. Mode 2 adds a price line and mode 1 a small gap. An
     * optional level-requirement line from field 3 and a member icon from field 2 follow. Mode 0
     * ends with two stat-change lines for itemId; other modes print fields 0 and 1 through
     * paintCountRow.
     */
    private static void paintItemDetail(Graphics graphics, int itemId, int x, int y, short[] itemData,
            byte panelMode)
    {
        short tabId = itemData[0];
        short id = itemData[1];
        HudPainter.drawButton(graphics, x, y, 120, 51, 0);
        byte itemIndex = 0;
        if (panelMode == 2)
        {
            int price = GameData.itemStats[tabId][id][4];
            if (tabIndex == 5)
            {
                // A stored value of 25 shows as 100 on the buy tab; updateQuantityCost uses the
                // same factor.
                price *= 4; // 买入价为卖出价的四倍
            }
            HudPainter.drawImageMode(graphics, icons[5], 0, 48 + x + 10, y + 4, 0);
            // Label row tabIndex - 5 picks the caption for the buy or sell tab.
            HudPainter.drawImageTransformed(graphics, icons[0], 24, 11 * (tabIndex - 5), 24, 11, 0, x + 5, y + 5);
            HudPainter.drawImageTransformed(graphics, ribbonImage, 0, 66, 24, 11, 0, 24 + x + 5, y + 5);
            HudPainter.drawNumber(graphics, price, 48 + x + 12 + 18, y + 8, 2, Graphics.TOP | Graphics.LEFT);
            itemIndex = 15;
        }
        else if (panelMode == 1)
        {
            itemIndex = 8;
        }
        if (GameData.itemStats[tabId][id][3] > 0)
        {
            HudPainter.drawImageTransformed(graphics, labelImage, 0, 0, 24, 11, 0, x + 5, y + 5 + itemIndex);
            HudPainter.drawNumber(graphics, GameData.itemStats[tabId][id][3], x + 5 + 24 + 5, y + 5 + itemIndex + 2, 1, 0);
            if (GameData.itemStats[tabId][id][2] != -1)
            {
                HudPainter.resetClip(graphics);
                // The member icon shifts 12 pixels right unless the member field is 1.
                HudPainter.drawImageMode(graphics, hintIcons[GameData.itemStats[tabId][id][2]], 0, x + 5 + 48 + (GameData.itemStats[tabId][id][2] == 1 ? 0 : 12), y + 5 + itemIndex, 0);
                HudPainter.drawImageTransformed(graphics, ribbonImage, 0, 55, 48, 11, 0, x + 5 + 48 + 36, y + 5 + itemIndex);
            }
            itemIndex += 15;
        }
        else if (GameData.itemStats[tabId][id][2] != -1)
        {
            HudPainter.resetClip(graphics);
            HudPainter.drawImageMode(graphics, hintIcons[GameData.itemStats[tabId][id][2]], 0, x + 5, y + 5 + itemIndex, 0);
            HudPainter.drawImageTransformed(graphics, ribbonImage, 0, 55, 48, 11, 0, x + 5 + (GameData.itemStats[tabId][id][2] == 1 ? 36 : 24), y + 5 + itemIndex);
            itemIndex += 15;
        }
        if (panelMode == 0)
        {
            // Negative bonuses are shown as 0; statIndexPairs gives the two stat types the
            // category affects.
            paintStatLine(graphics, x, y + 5 + itemIndex, itemId, GameData.statIndexPairs[tabId][0], GameData.itemStats[tabId][id][0] < 0 ? 0 : (int) GameData.itemStats[tabId][id][0]);
            paintStatLine(graphics, x, y + 5 + (byte) (itemIndex + 15), itemId, GameData.statIndexPairs[tabId][1], GameData.itemStats[tabId][id][1] < 0 ? 0 : (int) GameData.itemStats[tabId][id][1]);
            return;
        }
        // When field 0 was printed, field 1 goes to x 122 on the same line; otherwise it takes
        // field 0's place.
        if (!paintCountRow(graphics, x + 5, y + 5 + itemIndex, tabId, id, 0))
        {
            paintCountRow(graphics, x + 5, y + 5 + itemIndex, tabId, id, 1);
            return;
        }
        paintCountRow(graphics, 122, y + 5 + itemIndex, tabId, id, 1);
    }

    /**
     * Shows a member's stat before and after adding bonus, with an arrow chosen by comparing the
     * two. Type 10 shows bonus on both sides, so it always gets the equal arrow. Types 11 and 12
     * use the heroStats values of stats 4 and 5, capped at maxStats. Other types compare baseStats
     * + bonus with maxStats. A negative statType draws nothing.
     */
    private static void paintStatLine(Graphics graphics, int x, int y, int memberId, byte statType, int bonus)
    {
        if (statType < 0)
        {
            return;
        }
        int newValue;
        int oldValue;
        switch (statType)
        {
            case 10:
                newValue = bonus;
                oldValue = bonus;
                break;
            case 11:
                // Remapped so the label lookup below uses stat 4's row.
                statType = 4;
                newValue = GameData.heroStats[memberId][4] + bonus;
                oldValue = GameData.heroStats[memberId][4];
                // For example, current 80, bonus 30 and cap 100: the new value is capped to 100
                // and drawn with the up arrow beside 80.
                if (newValue > GameData.maxStats[memberId][4])
                {
                    newValue = GameData.maxStats[memberId][4];
                }
                break;
            case 12:
                statType = 5;
                newValue = GameData.heroStats[memberId][5] + bonus;
                oldValue = GameData.heroStats[memberId][5];
                if (newValue > GameData.maxStats[memberId][5])
                {
                    newValue = GameData.maxStats[memberId][5];
                }
                break;
            default:
                newValue = GameData.baseStats[memberId][statType] + bonus;
                oldValue = GameData.maxStats[memberId][statType];
                break;
        }
        HudPainter.drawImageTransformed(graphics, labelImage, 0, 11 * labelOffsets[statType], 48, 11, 0, x + 5, y);
        HudPainter.drawNumber(graphics, oldValue, x + 24 + 8 + 20, y + 3, 2, Graphics.TOP | Graphics.RIGHT);
        // 箭头表示数值下降、上升或不变
        if (newValue < oldValue)
        {
            // icons[3] holds three arrows 11 pixels apart in its second row: x 11 for lower, 0 for
            // higher, 22 for equal.
            HudPainter.drawImageTransformed(graphics, icons[3], 11, 11, 11, 11, 0, x + 24 + 8 + 21, y);
            HudPainter.drawNumber(graphics, newValue, x + 24 + 8 + 33, y + 3, 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (newValue > oldValue)
        {
            HudPainter.drawImageTransformed(graphics, icons[3], 0, 11, 11, 11, 0, x + 24 + 8 + 21, y);
            HudPainter.drawNumber(graphics, newValue, x + 24 + 8 + 33, y + 3, 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        HudPainter.drawImageTransformed(graphics, icons[3], 22, 11, 11, 11, 0, x + 24 + 8 + 21, y);
        HudPainter.drawNumber(graphics, newValue, x + 24 + 8 + 33, y + 3, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one field of item itemStats[row][col] when it is positive: its label row comes from
     * statIndexPairs and labelOffsets, plus a small glyph from Resources.thumbnails[2]. It returns
     * whether anything was drawn so callers can place the next field; zero or negative values draw
     * nothing and return false.
     */
    private static boolean paintCountRow(Graphics graphics, int x, int y, int row, int col, int field)
    {
        if (GameData.itemStats[row][col][field] > 0)
        {
            HudPainter.drawImageTransformed(graphics, labelImage, 0, 11 * labelOffsets[GameData.statIndexPairs[row][field]], 48, 11, 0, x, y);
            HudPainter.drawNumber(graphics, GameData.itemStats[row][col][field], x + 24 + 7, y + 3, 2, Graphics.TOP | Graphics.LEFT);
            HudPainter.drawImageTransformed(graphics, Resources.thumbnails[2], 65, 0, 5, 7, 0, x + 24 + 2, y + 3);
            return true;
        }
        return false;
    }

    /**
     * Background panel: a fill, an outer and an inner outline 2 pixels apart, and icons[4] drawn
     * centered on (120, 175).
     */
    public static void paintFrame(Graphics graphics)
    {
        HudPainter.fillColorRect(graphics, 32, 58, 176, 204, 3373178);
        graphics.setColor(1189682);
        graphics.drawRect(32, 58, 175, 203);
        graphics.setColor(7719113);
        graphics.drawRect(34, 60, 171, 199);
        graphics.drawImage(icons[4], 120, 175, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Portrait card and name plate for a member id. The card is highlighted when focusState is 0,
     * with arrows only when the party has more than one member. portraitOffsets gives each id a
     * crop origin, so id 1 crops 38 by 52 from (12, 24).
     */
    private static void paintHeader(Graphics graphics, int imgSrcX)
    {
        int listIndex = 0;
        if (focusState == 0)
        {
            listIndex = 1;
            if (GameData.lastSlotIndex > 0)
            {
                paintArrows(graphics, 48, 112, 45, frameTick >> 3, 0, true, true, false);
            }
        }
        HudPainter.drawButton(graphics, 50, 84, 42, 56, listIndex);
        if (portrait != null)
        {
            HudPainter.drawImageTransformed(graphics, portrait, portraitOffsets[imgSrcX << 1], portraitOffsets[(imgSrcX << 1) + 1],
                    38, 52, 0, 52, 86);
        }
        HudPainter.drawButton(graphics, 50, 141, 42, 19, listIndex);
        HudPainter.drawImageMode(graphics, hintIcons[imgSrcX], 0, 70, 145, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A 17-pixel button with the member id's image from hintIcons centered on it.
     */
    private static void paintNameButton(Graphics graphics, byte memberId, int highlight, int x, int y, int width)
    {
        HudPainter.drawButton(graphics, x, y, width, 17, highlight);
        HudPainter.drawImageMode(graphics, hintIcons[memberId], 0, x + (width >> 1), y + 3, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Level label at the left of a 17-pixel bar. The GameData.getLevel number is centered in the
     * space right of the label, so width 60 centers it at x + 44 (28 + (60 - 28) / 2).
     */
    private static void paintLevelBar(Graphics graphics, byte memberId, int x, int y, int width)
    {
        HudPainter.drawButton(graphics, x, y, width, 17, 0);
        HudPainter.drawImageTransformed(graphics, labelImage, 0, 0, 48, 11, 0, x + 4, y + 3);
        HudPainter.drawNumber(graphics, GameData.getLevel(memberId), x + 24 + 4 + (width - 24 - 4 >> 1), y + 5, 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * One label and number pair: the label row is labelOffsets[statType] at 11 pixels per row, and
     * the value comes from GameData.maxStats.
     */
    private static void paintBaseStat(Graphics graphics, int x, int y, byte statType, byte memberId)
    {
        HudPainter.drawImageTransformed(graphics, labelImage, 0, 11 * labelOffsets[statType], 48, 11, 0, x, y);
        HudPainter.drawNumber(graphics, GameData.maxStats[memberId][statType], x + 24 + 6, y + 3, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Name of the item equipped in a slot, with the slot also serving as the category into
     * itemNames; the empty mark is shown when the slot holds -1.
     */
    private static void paintName(Graphics graphics, int x, int y, byte slot, byte memberId)
    {
        String text = "空";
        if (GameData.equipment[memberId][slot] != -1)
        {
            text = GameData.itemNames[slot][GameData.equipment[memberId][slot]];
        }
        HudPainter.drawText(graphics, text, x, y, Graphics.TOP | Graphics.LEFT, 16439945);
    }

    /**
     * Gold display at the bottom of the panel.
     */
    private static void paintFooter(Graphics graphics)
    {
        HudPainter.drawButton(graphics, 80, 239, 80, 19, 0);
        HudPainter.drawImageMode(graphics, icons[5], 0, 105, 255, Graphics.BOTTOM | Graphics.RIGHT);
        HudPainter.drawNumber(graphics, GameData.getGold(), 130, 253, 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Same layout as paintFooter at a given y and value; the quantity box uses it for the total
     * cost.
     */
    private static void paintFooterAt(Graphics graphics, int y, int value)
    {
        HudPainter.drawButton(graphics, 80, y, 80, 19, 0);
        HudPainter.drawImageMode(graphics, icons[5], 0, 105, y + 16, Graphics.BOTTOM | Graphics.RIGHT);
        HudPainter.drawNumber(graphics, value, 130, y + 14, 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Opens the message box, and update stays idle until paintMessage sees a key. Keys are cleared
     * here so the press that caused the message does not also dismiss it.
     */
    public static void showMessage(String text, int color)
    {
        messageShown = true;
        messageText = text;
        messageColor = color;
        GameCanvas.clearKeys();
    }

    public static void paintMessage(Graphics graphics)
    {
        if (messageShown)
        {
            HudPainter.drawCornerBox(graphics, 42, 140, 156, 40, 1);
            HudPainter.drawText(graphics, messageText, 120, 160 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, messageColor);
            // Any key closes the box, and keys are cleared again so the same press is not handled
            // by the page next frame.
            if (GameCanvas.consumeAnyKey())
            {
                messageShown = false;
                GameCanvas.clearKeys();
            }
        }
    }

    /**
     * Opens the count box for mode 0 discard, 1 buy or 2 sell, starting at 1. Discard and sell are
     * capped at the row's count and buying at 99. The title is written into messageText, so a
     * later showMessage replaces it. A valid itemCursor is required.
     */
    private static void openQuantity(int mode)
    {
        popupOpen = false;
        quantityOpen = true;
        quantityMode = (byte) mode;
        quantityValue = 1;
        // 数量框的标题借用提示文字
        switch (quantityMode)
        {
            case 0:
                quantityMax = itemList[itemCursor][2];
                messageText = "丢弃数量";
                break;
            case 1:
                quantityMax = 99;
                messageText = "购买数量";
                break;
            case 2:
                quantityMax = itemList[itemCursor][2];
                messageText = "卖出数量";
                break;
            default:
                break;
        }
        updateQuantityCost();
        GameCanvas.clearKeys();
    }

    /**
     * Draws the box and then handles its keys, since update returns before any page input while it
     * is open. The arrows appear only when more than one value is possible, and the cost line only
     * when the cost is positive, so discards show none.
     */
    private static void paintQuantity(Graphics graphics)
    {
        if (quantityOpen)
        {
            HudPainter.drawCornerBox(graphics, 47, 81, 146, 158, 1);
            HudPainter.drawText(graphics, messageText, 120, 150, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
            if (quantityMax > 1)
            {
                paintArrows(graphics, 105, 155, 30, frameTick >> 3, 0, true, true, false);
            }
            HudPainter.drawNumber(graphics, quantityValue, 120, 160, 1, Graphics.HCENTER | Graphics.VCENTER);
            if (quantityCost > 0)
            {
                paintFooterAt(graphics, 180, quantityCost);
            }
            handleQuantityInput();
        }
    }

    /**
     * 4112 and 8256 wrap within 1..quantityMax: with a maximum of 5, stepping down from 1 gives 5
     * and up from 5 gives 1. Confirm closes the box and applies the choice.
     */
    private static void handleQuantityInput()
    {
        if (GameCanvas.isKeyPressed(262144))
        {
            quantityOpen = false;
            return;
        }
        if (GameCanvas.isKeyPressed(4112))
        {
            quantityValue--;
            if (quantityValue < 1)
            {
                quantityValue = quantityMax;
            }
            updateQuantityCost();
            return;
        }
        if (GameCanvas.isKeyPressed(8256))
        {
            quantityValue++;
            if (quantityValue > quantityMax)
            {
                quantityValue = 1;
            }
            updateQuantityCost();
            return;
        }
        if (GameCanvas.isKeyPressed(196640))
        {
            quantityOpen = false;
            switch (quantityMode)
            {
                case 0:
                    break;
                case 1:
                    // When changeGold returns false, the purchase is refused with a message and no
                    // item is added.
                    if (!GameData.changeGold(-quantityCost))
                    {
                        showMessage("金币不足", 16439945);
                        return;
                    }
                    GameData.addItem((byte) itemList[itemCursor][0], (byte) itemList[itemCursor][1], quantityValue);
                    // Buying adds the items and returns here, so only sell and discard reach the
                    // removal below.
                    loadListFor(cursor);
                    return;
                case 2:
                    GameData.changeGold(quantityCost);
                    break;
                default:
                    return;
            }
            // 丢弃与卖出都会减少物品数量
            GameData.addItem((byte) itemList[itemCursor][0], (byte) itemList[itemCursor][1], -quantityValue);
            loadListFor(cursor);
        }
    }

    /**
     * Total for the current count from itemStats field 4. For example, value 30 and count 3 cost
     * 360 to buy (30 × 4 × 3) and return 90 when sold; discards cost 0.
     */
    private static void updateQuantityCost()
    {
        switch (quantityMode)
        {
            case 1:
                quantityCost = GameData.itemStats[itemList[itemCursor][0]][itemList[itemCursor][1]][4] * 4 * quantityValue;
                return;
            case 2:
                quantityCost = GameData.itemStats[itemList[itemCursor][0]][itemList[itemCursor][1]][4] * quantityValue;
                return;
            default:
                quantityCost = 0;
                return;
        }
    }

    /**
     * Fills optionCodes from the page. On the equipment tab an empty slot offers code 3 and a
     * filled slot codes 0 and 1; on the item tab the codes depend on the category cursor and on
     * whether menuMode is 3. handleOptionsInput maps them back: on equipment, 0 and 3 open
     * candidates and 1 unequips. On items, 2 and 3 pick a member or, in mode 3, hand the item
     * back, and 4 opens the discard count.
     */
    private static void openOptions()
    {
        popupOpen = true;
        selectionMode = false;
        optionCursor = 0;
        // 选项编号对应 w4 图中的文字行
        switch (tabIndex)
        {
            case 1:
                if (GameData.equipment[imageId][cursor] == -1)
                {
                    optionCount = 1;
                    optionCodes = new byte[]{3};
                    break;
                }
                optionCount = 2;
                optionCodes = new byte[]{0, 1};
                break;
            case 2:
                switch (cursor)
                {
                    case 1:
                        optionCount = 2;
                        optionCodes = new byte[]{3, 4};
                        break;
                    case 2:
                        if (menuMode == 3)
                        {
                            optionCount = 1;
                            optionCodes = new byte[]{2};
                            break;
                        }
                        optionCount = 1;
                        optionCodes = new byte[]{4};
                        break;
                    default:
                        if (menuMode == 3)
                        {
                            optionCount = 1;
                            optionCodes = new byte[]{2};
                            break;
                        }
                        optionCount = 2;
                        optionCodes = new byte[]{2, 4};
                        break;
                }
                break;
            default:
                break;
        }
        // -1 lets any member be chosen; openMemberSelect may replace it.
        chosenId = -1;
        GameCanvas.clearKeys();
    }

    /**
     * Switches the popup to member choice, one row per party slot. Field 2 of the item's stats
     * gives a fixed member id or -1; when fixed, that member is shown alone and the cursor cannot
     * move.
     */
    private static void openMemberSelect()
    {
        selectionMode = true;
        popupOpen = true;
        optionCursor = 0;
        // 专属物品只能交给指定成员
        chosenId = GameData.itemStats[itemList[itemCursor][0]][itemList[itemCursor][1]][2];
        optionCount = (byte) (GameData.lastSlotIndex + 1);
        GameCanvas.clearKeys();
    }

    /**
     * Draws and drives the popup; its keys are read here because update returns while popupOpen is
     * set. Option buttons are 30 pixels apart and centered around y 160, so with two options the
     * first sits at 160 - 30 + 5 = 135. In member choice, the detail box previews the stat changes
     * for the highlighted or fixed member.
     */
    private static void paintOptions(Graphics graphics)
    {
        if (popupOpen)
        {
            HudPainter.drawCornerBox(graphics, 47, 81, 146, 158, 1);
            if (!selectionMode)
            {
                for (byte index = 0; index < optionCount; index++)
                {
                    paintImageButton(graphics, 95, 160 - (optionCount * 30 >> 1) + 5 + index * 30, 50, ribbonImage, optionCodes[index], optionCursor == index ? 1 : 0);
                }
            }
            else if (chosenId == -1)
            {
                for (byte index = 0; index < optionCount; index++)
                {
                    // Member rows are 22 pixels apart and shifted 35 pixels up, so they stay above
                    // the detail box at y 162.
                    paintNameButton(graphics, GameData.partyIds[index], optionCursor == index ? 1 : 0, 95, 160 - (optionCount * 22 >> 1) + 3 + index * 22 - 35, 50);
                }
                paintItemDetail(graphics, GameData.partyIds[optionCursor], 60, 162, itemList[itemCursor < 0 ? 0 : itemCursor], (byte) 0);
            }
            else
            {
                paintNameButton(graphics, (byte) chosenId, 1, 95, 117, 50);
                paintItemDetail(graphics, chosenId, 60, 162, itemList[itemCursor < 0 ? 0 : itemCursor], (byte) 0);
            }
            paintSoftKeyLabels(graphics);
            handleOptionsInput();
        }
    }

    /**
     * The back key falls through to the closing lines at the end. Up and down wrap optionCursor
     * over 0..optionCount - 1 unless the member is fixed. Confirm dispatches on tabIndex and the
     * chosen code. Returning paths either leave the menu, close the popup themselves, or keep it
     * open for member choice; every other path falls to the end and closes it.
     */
    private static void handleOptionsInput()
    {
        if (!GameCanvas.isKeyPressed(262144))
        {
            if (GameCanvas.isKeyPressed(16388))
            {
                if (chosenId != -1)
                {
                    return;
                }
                optionCursor--;
                if (optionCursor < 0)
                {
                    optionCursor = (byte) (optionCount - 1);
                }
                return;
            }
            if (GameCanvas.isKeyPressed(33024))
            {
                if (chosenId != -1)
                {
                    return;
                }
                optionCursor++;
                if (optionCursor > optionCount - 1)
                {
                    optionCursor = 0;
                }
                return;
            }
            if (!GameCanvas.isKeyPressed(196640))
            {
                return;
            }
            // Keys are cleared before acting, so the confirm press does not carry into the next
            // dialog or page.
            GameCanvas.clearKeys();
            switch (tabIndex)
            {
                case 1:
                    switch (optionCodes[optionCursor])
                    {
                        case 0:
                        case 3:
                            loadItemList((byte) cursor, imageId, true);
                            break;
                        case 1:
                            GameData.equipItem(imageId, (byte) cursor, (byte) -1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    if (selectionMode)
                    {
                        popupOpen = false;
                        selectionMode = false;
                        // Category 0 items are used on the member; category 1 items are equipped,
                        // with the category as the slot, once canEquipTo passes.
                        switch (cursor)
                        {
                            case 0:
                                GameData.useItem(chosenId != -1 ? (byte) chosenId : GameData.partyIds[optionCursor], (byte) itemList[itemCursor][0], (byte) itemList[itemCursor][1]);
                                loadListFor(cursor);
                                return;
                            case 1:
                            {
                                byte memberId = GameData.partyIds[optionCursor];
                                if (chosenId != -1)
                                {
                                    memberId = (byte) chosenId;
                                }
                                if (canEquipTo(memberId))
                                {
                                    GameData.equipItem(memberId, (byte) itemList[itemCursor][0], (byte) itemList[itemCursor][1]);
                                    loadListFor(cursor);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    switch (optionCodes[optionCursor])
                    {
                        case 2:
                        case 3:
                            if (menuMode == 3)
                            {
                                switch (cursor)
                                {
                                    case 0:
                                        BattleScreen.actionType = -1;
                                        break;
                                    case 2:
                                        BattleScreen.actionType = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // Encodes the item as category * 100 + id, so category 2 id 7
                                // becomes 207; actionType is -1 for category 0 and 1 for category
                                // 2.
                                BattleScreen.pendingItem = (short) (itemList[itemCursor][0] * 100 + itemList[itemCursor][1]);
                                releaseImages();
                                GameCanvas.setScene(returnScene);
                                return;
                            }
                            openMemberSelect();
                            return;
                        case 4:
                            openQuantity(0);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached by back or by any action that did not return; closes the popup and member
        // choice.
        popupOpen = false;
        selectionMode = false;
    }

    /**
     * A 19-pixel button with an 11-pixel-high label cut from the given row of image, its left edge
     * at x + width / 2 - 12, for example 13 pixels in on a 50-wide button.
     */
    private static void paintImageButton(Graphics graphics, int x, int y, int width, Image image, byte row, int highlight)
    {
        HudPainter.drawButton(graphics, x, y, width, 19, highlight);
        HudPainter.drawImageTransformed(graphics, image, 0, 11 * row, 48, 11, 0, x + (width >> 1) - 12, y + 4);
    }

    /**
     * Draws a pair of arrows from icons[3] around a span. Direction 1 places them above y and
     * below y + length; other values place them left of x and right of x + length. offset pushes
     * both outward, which makes them pulse when fed frameTick >> 3. showFirst and showSecond hide
     * either end, and flip swaps the transform codes of the two.
     */
    public static void paintArrows(Graphics graphics, int x, int y, int length, int offset, int direction, boolean showFirst, boolean showSecond, boolean flip)
    {
        switch (direction)
        {
            case 1: // 上下箭头
                if (showFirst)
                {
                    HudPainter.drawImageTransformed(graphics, icons[3], 11, 0, 11, 11, flip ? 1 : 0, x, y - 11 - offset);
                }
                if (showSecond)
                {
                    HudPainter.drawImageTransformed(graphics, icons[3], 11, 0, 11, 11, flip ? 0 : 1, x, y + length + offset);
                    return;
                }
                break;
            default: // 左右箭头
                if (showFirst)
                {
                    HudPainter.drawImageTransformed(graphics, icons[3], 0, 0, 11, 11, flip ? 2 : 0, x - 11 - offset, y);
                }
                if (showSecond)
                {
                    HudPainter.drawImageTransformed(graphics, icons[3], 0, 0, 11, 11, flip ? 0 : 2, x + length + offset, y);
                }
                break;
        }
    }

    /**
     * Resets the clip, then draws icons[1] at the bottom-left and icons[2] at the bottom-right
     * corner of the panel.
     */
    public static void paintSoftKeyLabels(Graphics graphics)
    {
        HudPainter.resetClip(graphics);
        HudPainter.drawImageMode(graphics, icons[1], 0, 36, 258, Graphics.BOTTOM | Graphics.LEFT);
        HudPainter.drawImageMode(graphics, icons[2], 0, 204, 258, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
