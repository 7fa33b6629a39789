/*
 * Runs the whole game on one full-screen canvas. A thread loop advances the current scene at one
 * frame per 50 ms or slower: it turns key events into per-frame bit masks, paints the scene
 * synchronously, then updates it. Each scene is a small byte code in the static currentScene, and
 * adding a scene means touching three switches: setScene runs the scene's init step, and paint and
 * updateState dispatch to its paint and update methods. A scene change is either immediate or goes
 * through a cell transition, which stops updates until the screen is covered and then calls
 * setScene. Static state shared across these methods also drives map walking, script dialogs,
 * reward pop-ups, an SMS purchase menu with a spending cap, a chest password box, and record-store
 * saves of two game slots plus a summary record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Scene to resume after the pause scene. hideNotify stores it and the pause scene's update
     * hands it back to setScene; unlike the other scene fields it belongs to the instance.
     */
    private int lastScene = -1;
    /**
     * Starts at -1, so the constructor's setScene(currentScene) enters the logo scene through
     * initLogo.
     */
    public static byte currentScene = -1;
    /**
     * Written by every setScene call. The sound screen branches on it (entered from the splash or
     * from the menu), and so does the purchase menu (opened from battle or from the map).
     */
    public static byte previousScene = -1;
    private static boolean running = true;
    private static boolean paused = false;
    /**
     * Frames since the last setScene, raised by one before each updateState, so a new scene's
     * first update sees 1. The logo and splash scenes overwrite it with a millisecond timestamp,
     * and the title menu and the prologue set it negative to get their own timing.
     */
    private static long sceneTimer = 0L;
    /**
     * Key bit masks built by mapKeyCode. keysHeld follows press and release events, and once per
     * frame updateKeys turns it into keysPressed, which holds only the bits that went down since
     * the frame before.
     */
    private static int keysHeld = 0;
    private static int keysPrevHeld = 0;
    private static int keysPressed = 0;
    /**
     * Page of the purchase menu when the item list is closed: 0 shows the item's details, -1 sends
     * on the next update, -2 is success, -3 is failure, and -4 shows the link buttons read from
     * the data file.
     */
    private static int menuState;
    private static String smsNumber;
    /**
     * Payload text of the purchase message. refreshItemText copies one of the per-item labels into
     * it for the selected menuIndex.
     */
    private static String currentMenuLabel;
    /**
     * loadData sets labelSecond from the second packed string and all the other labels from the
     * third, so items 7 and 8 send a different text from items 0 to 6.
     */
    private static String labelSecond;
    private static String labelThird;
    private static String labelFour;
    private static String labelTwo;
    private static String labelThree;
    private static String labelFive;
    private static String labelSix;
    private static String labelOne;
    /**
     * Spending cap read from the data file. At zero or below, isSpendLimitReached returns false
     * and the top banner is not drawn.
     */
    public static byte spendLimit = -1;
    /**
     * Ten bytes kept in record store "ss_s". Slots 0 to 8 count messages sent for each purchasable
     * item, and -100 marks a permanent item as owned. Slot 9 totals the spending that is compared
     * with spendLimit.
     */
    private static byte[] itemCountArray = new byte[10];
    /**
     * Confirmation lines shown under an item's description when no purchase is half done;
     * refreshItemText replaces them once the cap is reached.
     */
    private static String[] spendTexts;
    private static byte spendCount;
    /**
     * Lines shown on link page -4; the confirm key there opens titleText.
     */
    private static String[] menuButtons;
    private static int menuButtonCount;
    private static String titleText;
    /**
     * Four texts for a purchase that needs several messages: entries 0 and 1 lead the sent and
     * remaining counts, entry 2 follows each count, and entry 3 is a closing line.
     */
    private static String[] purchaseTexts;
    /**
     * Messages one purchase needs; count % spendStep is the progress of the purchase under way.
     * tryPurchase sets it to 1 once the cap is reached, so each later purchase completes with one
     * step.
     */
    private static byte spendStep = 1;
    /**
     * Amount added to the spending total in itemCountArray[9] for each message sent while under
     * the cap.
     */
    private static byte spendIncrement = 1;
    /**
     * When true, the level cap is 30 and checkLevelCapPrompt can offer item 5; buying item 5
     * clears it and raises the cap to 99.
     */
    public static boolean trialMode = true;
    /**
     * Result of checkMemory: true unless the runtime reports a total heap of exactly 8,000,000
     * bytes.
     */
    public static boolean flagHeroIndex = true;
    /**
     * Scroll offset of the spending banner in pixels; the text is drawn at x = 240 - spendScroll.
     */
    private static short spendScroll = 0;
    /**
     * True shows the six-entry item list over the map or the battle; false shows the detail and
     * result pages chosen by menuState.
     */
    private static boolean spendPromptOpen = false;
    /**
     * List captions for purchasable items 0 to 5, in the same order as the slots of
     * itemCountArray. Items 6 to 8 are reached only by code that sets menuIndex directly.
     */
    private static final String[] menuItems = new String[] { "\u83b7\u5f97\u91d1\u94b1", "\u53cc\u500d\u7ecf\u9a8c",
            "\u56db\u500d\u91d1\u94b1", "\u83b7\u5f97\u98de\u884c\u5668", "\u5f00\u7bb1\u672f",
            "\u7b49\u7ea7\u7a81\u7834" };
    /**
     * Purchasable item 0 to 8 currently selected. isItemLocked also writes it whenever fullVersion
     * is set, so a gate check selects the item it checks.
     */
    private static int menuIndex = 0;
    private static String[] menuDescription;
    /**
     * Messenger that sends the purchase message and exposes the granted and lastResult flags that
     * tryPurchase and sendSms read.
     */
    public Messenger sound = Messenger.create();
    /**
     * Both flags come from "/d/mot.hy", but initStrings runs after the read and sets them false
     * again. musicFlag adds title menu entry 2.
     */
    private static boolean savedFlag;
    private static boolean musicFlag;
    /**
     * Link opened from the link page and from password stages 2 and 3; read from "/d/mot.hy" as
     * one byte per stored two-byte char.
     */
    private static String passwordText = "";
    /**
     * Turns on the purchase menu, the map-corner sprite and the level gates. While it is false,
     * isItemLocked returns true for every index, so each gated feature is open without buying.
     */
    public static boolean fullVersion;
    /**
     * Chooses whether itemTypeA to itemTypeC are 10 to 12 or their negatives, which decides which
     * chests open the password box.
     */
    public static boolean altLayout;
    public static String[] introLines = null;
    public static short introCount = -1;
    private static String[] creditLines = null;
    private static short creditCount = -1;
    private static String[] saveSlotNames = null;
    private static byte saveSlotCount = -1;
    private static boolean introActive = true;
    /**
     * Number of scroll positions for a six-row window: count - 6 + 1. With the 29 built-in intro
     * lines this is 24, so the first visible line runs from 0 to 23.
     */
    public static short introMaxScroll = -1;
    private static short creditMaxScroll = -1;
    /**
     * Adds title menu entry 7, which opens supportUrl.
     */
    private static boolean altFlag;
    private static String supportUrl = "";
    /**
     * Milliseconds the logo and the splash stay up. initLogo sets it to 1800 before the splash
     * reads it, so the starting value is replaced before either scene uses it.
     */
    private static short splashDelay = 2600;
    /**
     * Maps each title menu row to an action code. The same code selects a 13-pixel row in the
     * label strip icons[0].
     */
    public static byte[] menuOrder;
    private static byte menuCount = 7;
    /**
     * Row index into menuOrder. It starts on 1 when a save summary exists, so the row in second
     * position is preselected.
     */
    private static byte menuCursor = 0;
    /**
     * Width of the label strip, used to centre each row label at x = 120 - width/2.
     */
    private short itemWidth = 0;
    /**
     * Parallel arrays, one entry per title particle sprite: pixels per frame, current y, and
     * frames left before a respawn.
     */
    private byte[] particleSpeed;
    private short[] particleY;
    private byte[] particleLife;
    private Image[] images = new Image[3];
    /**
     * Frames of the title intro animation; the reveal stages switch at 20, 40 and 60.
     */
    private static int introTimer = 0;
    private static String[] storyLines = null;
    private static byte saveCursor = 0;
    private static byte passwordStage = 0;
    private static byte passwordCursor = 0;
    /**
     * The three digits being entered, each 0 to 9, checked against expectedPassword by
     * isPasswordCorrect.
     */
    private static byte[] passwordDigits = new byte[] { 0, 0, 0 };
    private static final byte[] expectedPassword = new byte[] { 9, 1, 9 };
    private static final String[] passwordLabels = new String[] { "获得密码", "输入密码" };
    /**
     * Chest tileB codes that open the password box instead of giving the chest's contents
     * directly.
     */
    private static byte itemTypeA = 10;
    private static byte itemTypeB = 11;
    private static byte itemTypeC = 12;
    /**
     * listScroll is the first line shown, listVisible the number of scroll positions (also the
     * scroll bar range) and listCount the number of rows drawn.
     */
    private static short listScroll = 0;
    private static short listVisible = 0;
    private static short listCount = 0;
    public static byte stageId = 0;
    /**
     * Requests from the title menu, acted on by loading steps 10 and 12 and cleared there.
     */
    public static boolean startRequested = false;
    public static boolean continueRequested = false;
    /**
     * Tells a finished cell transition to paint the screen black and enter pendingScene.
     * startFadeIn clears it, so an opening transition just stops drawing.
     */
    private static boolean transitionClear = false;
    /**
     * Flags that make loading step 3 start a battle. Battle end routes gameOver battles back to
     * the script scene and stageClear battles back to the map.
     */
    public static boolean gameOver = false;
    public static boolean stageClear = false;
    /**
     * 1 makes loading step 3 go to the prologue, -2 marks prologue resources as held until step 8
     * frees them, and -1 is idle. Any value other than -1 hides the loading percentage.
     */
    public static byte titleState = -1;
    /**
     * Set when loading resumes a save instead of starting a new game.
     */
    public static boolean loadedStage = false;
    /**
     * Cell transition state: the kind picks the layout, cell size is the pixel pitch,
     * transitionPos moves by transitionSpeed each painted frame toward transitionTarget, and
     * transitionActive stops scene updates in run.
     */
    private static int transitionKind;
    private static int transitionCellSize;
    private static int transitionCells;
    private static int transitionPos;
    private static int transitionSpeed;
    private static int transitionTarget;
    private static boolean transitionActive = false;
    /**
     * Loading tip shown by paintHint; hintChars is its char copy for drawWrappedText.
     */
    public static String hintText = null;
    public static char[] hintChars = null;
    private static byte pendingScene;
    /**
     * Battle object created at loading step 3 and released in updateBattleEnd; the purchase and
     * status screens paint it as a backdrop when they were opened from battle.
     */
    public BattleScreen battleScreen;
    /**
     * Scripted effect state: effectTimer counts frames left, targetIndex is the sprite moved or
     * watched, effectX and effectY are per-frame offsets, and a non-zero followCamera stops the
     * camera from following.
     */
    public static byte effectTimer = -1;
    public static byte targetIndex = -100;
    public static short effectX = 0;
    public static short effectY = 0;
    public static boolean spriteMoveActive = false;
    public static boolean animWaitActive = false;
    public static byte followCamera = 0;
    /**
     * When set, closing a dialog or reward, or leaving the purchase list, hands control back to
     * the script through Sprites.step.
     */
    public static boolean taskPending = false;
    /**
     * Story stage used as an index into the pairs in Sprites.tags. It also sets the purchase gates
     * at 8 and 19 and isHighTier at 5; -1 before a game starts.
     */
    public static byte playerLevel = -1;
    /**
     * Sixty-four event bits, saved and loaded as one long.
     */
    public static long eventFlags = 0L;
    private static boolean rewardShown = false;
    /**
     * Which reward box paintReward draws: -5 money, -4 item, -3 skill, -2 experience, -1 task
     * update.
     */
    private static int rewardKind = -100;
    private static byte rewardItemType = -1;
    private static byte rewardItemIndex = -1;
    private static byte rewardItemCount = -1;
    private static int rewardAmount = -1;
    private static byte rewardSkillHero = -1;
    private static byte rewardSkillId = -1;
    private static int rewardExp = -1;
    /**
     * Last result of contactWith for the leader: 32 shows an actor name banner, 128 a chest
     * banner, and 2 triggers the sprite's event. pickupIndex is the sprite involved, -100 for none
     * and -5 while a task hint dialog hides the real values.
     */
    private static int pickupState = -1;
    private static int pickupIndex = -100;
    /**
     * Map sprite touched in the last encounter; it is set inactive after the battle is won.
     */
    private static int hitIndex = 0;
    public static int contactActorId = -1;
    /**
     * Banner box height: one font line plus six pixels.
     */
    private static byte bannerHeight = (byte) (FontInfo.lineHeight + 6);
    private static byte bannerWidth = 120;
    /**
     * paintBanner shows bannerText while this is below 50 and adds one per painted frame.
     * startTransition sets it to 50 to hide the banner, and startFadeIn sets it to 0 so the banner
     * shows for 50 frames.
     */
    public static byte bannerTimer = 50;
    public static String bannerText = "";
    public static byte lastDirection = -1;
    // Reset by the script at each section header
    public static int choiceIndex = -1;
    public static boolean flyerMode = false;
    public static boolean shopAfterDialog = false;
    private static int savedContactActorId = -1;
    private static int savedPickupIndex = -1;
    /**
     * Dialog tone: -4 draws in red, -5 in the alternate text colour, -6 uses the one-line centred
     * banner, and other values draw white.
     */
    private static byte textTone = 0;
    private static boolean dialogActive = false;
    private static boolean dialogTitleMode = false;
    /**
     * Dialog text. dialogOffset is where the current page starts, and dialogCursor is where the
     * last paint stopped, which advanceDialog uses as the next page's start.
     */
    private static char[] dialogChars;
    private static int dialogCursor = 0;
    private static int dialogOffset = 0;
    /**
     * Reveal state: [0] is the line being uncovered (2 means both lines are visible), [1] the
     * uncovered pixels of that line, and [2] the blink counter of the more arrow.
     */
    private static int[] dialogProgress = new int[3];
    /**
     * Scene the status menu was opened from; it picks the backdrop and is passed to
     * MainMenuScreen.open.
     */
    private static byte menuReturnScene = 0;
    private static boolean endingShown = false;
    /**
     * Two save slot summaries of seven bytes each: three party ids, the leader mode, then three
     * hero levels. A leader mode of -1 marks an empty slot.
     */
    public static byte[][] saveSlots = new byte[][] {
            new byte[] { -1, -1, -1, -1, -1, -1, -1 },
            new byte[] { -1, -1, -1, -1, -1, -1, -1 }
    };
    /**
     * Slot written last, stored as the first byte of the "ss_llv" record.
     */
    public static byte lastSavedSlot = -1;
    private static RecordStore recordStore;
    /**
     * Slot 0 or 1 chosen by the last game load or save. It must be set before the "ss_llv" summary
     * is written, because writeSlots fills that slot.
     */
    private static byte saveIndex = 0;

    public GameCanvas() {
        setFullScreenMode(true);
        if (canSendSms()) {
            stop();
        }

        // Stored once at start-up.
        flagHeroIndex = checkMemory();
        // currentScene is still -1 here, so this runs initLogo and the game starts on the logo.
        setScene(currentScene);
    }

    public final void hideNotify() {
        Resources.stopMusic();
        // The loading scene is not swapped for the pause scene; only the paused flag holds it.
        if (currentScene != 7) {
            // Keeps the scene from before an earlier pause, so resuming never returns to the pause
            // scene itself.
            if (currentScene != -10) {
                lastScene = currentScene;
            }
            
            setScene((byte) -10);
        }
        
        paused = true;
    }
    
    public final void showNotify() {
        paused = false;
        // Drops keys pressed while hidden so they do not act on the first frame after resuming.
        clearKeys();
    }
    
    public static void setScene(byte scene) {
        previousScene = currentScene;
        currentScene = scene;
        sceneTimer = 0L;
        // Init steps are split over two switches; each scene code appears in at most one of them,
        // so at most one init runs.
        switch (currentScene) {
            case -4:
                initPasswordBox();
                break;
            case -2:
                initMenu();
                break;
            case -1:
                initLogo();
                break;
            case 1:
                loadSplash();
                break;
        }

        switch (currentScene) {
            case 4:
                initIntro();
                break;
            case 5:
                initTextList();
                break;
            case 6:
                resetTimer();
                break;
            case 7:
                initGame();
                break;
            case 11:
                rememberScene();
                break;
            case 13:
                initReturnToTitle();
                break;
            case 14:
                initBattleEnd();
                break;
            case 15:
                initEpilogue();
                break;
            case 16:
                initSaveSlot();
        }
        
        // Clearing keys here keeps a press that changed the scene from also acting in the new
        // scene.
        clearKeys();
    }
    
    private static void stop() {
        Resources.stopMusic();
        running = false;
    }

    public final void run()
    {
        while (running) {
            // Paused frames only yield the thread and run no timing or update.
            if (paused) {
                Thread.yield();
                continue;
            }
            
            // During a transition only painting runs, every 10 ms; keys keep collecting and
            // sceneTimer stays put until endTransition clears them.
            if (transitionActive) {
                sleepFor(10);
                repaint();
                serviceRepaints();
                continue;
            }

            // Raised before updateState, so a scene's first update sees sceneTimer equal to 1.
            sceneTimer += 1;
            long frameEnd = System.currentTimeMillis() + 50L;
            // Sprite logic runs only in the script scene and the map scene.
            switch (currentScene) {
            case 9:
            case 10:
                Sprites.run();
            }

            // The order is keys, then paint, then update, so a state change made in this frame's
            // update shows on the next paint.
            updateKeys();
            repaint();
            serviceRepaints();
            updateState();

            // Sleeps off what is left of the 50 ms frame; a frame that ran long goes straight on.
            if (frameEnd > System.currentTimeMillis()) {
                sleepFor((int) (frameEnd - System.currentTimeMillis()));
            }
        }

        // The loop ends only when stop() clears running, and the midlet is then destroyed.
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }
    
    public static void sleepFor(int millis) {
        try {
            // An interrupted sleep is ignored and returns early.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    private void updateState() {
        switch (currentScene) {
            case -10:
                // Any key resumes: music restarts and setScene runs the saved scene's init again,
                // so a purchase menu comes back on its detail page with menuState reset to 0.
                if (consumeAnyKey()) {
                    Resources.playTrack(Resources.musicTrack);
                    setScene((byte) this.lastScene);
                }
                break;
            case -4:
                updatePasswordBox();
                break;
            case -3:
                updateLinkPage();
                break;
            case -2:
                handleMenuInput();
                break;
            case -1:
                updateLogo();
                break;
            case 1:
                updateSplash();
                break;
            case 4:
                updateIntro();
                break;
            case 3:
                updateSoundScreen();
                break;
            case 5:
                updateTextList();
                break;
            case 7:
                updateGame();
                break;
            case 9:
                updateScriptScene();
                break;
            case 10:
                updateMapScene();
                break;
            case 11:
                updateStatus();
                break;
            case 12:
                updateConfirmExit();
                break;
            case 8:
                updateBattle();
                break;
            case 6:
                updatePrologue();
                break;
            case 14:
                updateBattleEnd();
                break;
            case 15:
                updateEpilogue();
                break;
            case 13:
                updateReturnToTitle();
                break;
            case 16:
                updateSaveSlot();

            default:
        }
    }

    public final void paint(Graphics graphics) {
        switch (currentScene) {
            case -10:
                HudPainter.fillScreen(graphics, 0);
                HudPainter.drawText(graphics, "\u6e38\u620f\u6682\u505c", 120, 160,
                        Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                HudPainter.drawText(graphics, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 318,
                        Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                break;
            case -4:
                paintPasswordBox(graphics);
                break;
            case -3:
                paintLinkPage(graphics);
                break;
            case -2:
                paintMenu(graphics);
                break;
            case -1:
                paintLogo(graphics);
                break;
            case 1:
                paintSplash(graphics);
                break;
            case 3:
                paintSoundScreen(graphics);
                break;
            case 4:
                paintIntro(graphics);
                break;
            case 5:
                paintTextList(graphics);
                break;
            case 6:
                paintPrologue(graphics);
                break;
            case 7:
                paintGame(graphics);
                break;
            case 9:
                paintScriptScene(graphics);
                break;
            case 10:
                paintMapScene(graphics);
                paintHud(graphics);
                break;
            case 11:
                paintStatusMenu(graphics);
                break;
            case 12:
                paintConfirmExit(graphics);
                break;
            case 13:
                paintReturnToTitle(graphics);
                break;
            case 8:
                paintBattle(graphics);
                break;
            case 14:
                paintBattleEnd(graphics);
                break;
            case 15:
                paintEpilogue(graphics);
                break;
            case 16:
                paintSaveSlot(graphics);

            default:
        }

        // Drawn last, so the transition cells cover whichever scene was painted.
        paintTransition(graphics);
    }
    
    private static void updateKeys() {
        // Keeps bits that are held now but were not held last frame. For example, held 0b110 with
        // previous 0b010 gives pressed 0b100.
        keysPressed = ~keysPrevHeld & keysHeld;
        keysPrevHeld = keysHeld;
    }
    
    public final void keyPressed(int code) {
        // Keys with no mapping add bit 0 and so have no effect.
        keysHeld |= mapKeyCode(code);
    }
    
    public final void keyReleased(int code) {
        keysHeld &= ~mapKeyCode(code);
    }
    
    public static boolean isKeyHeld(int key) {
        return (keysHeld & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        boolean pressed;
        
        // A match clears every key mask, held keys too. At most one press is taken per frame, and
        // a key being held counts as not held until it is pressed again.
        if (pressed = (keysPressed & key) != 0) {
            clearKeys();
        }
        return pressed;
    }
    
    public static boolean consumeAnyKey() {
        boolean pressed;
        if (pressed = keysPressed != 0) {
            clearKeys();
        }     
        return pressed;
    }
    
    public static void clearKeys() {
        keysHeld = 0;
        keysPrevHeld = 0;
        keysPressed = 0;
    }

    // Maps a device key code to the game's action bit flag.
    private static int mapKeyCode(int code) {
        // Negative codes are folded, so codes -1 and 1 give the same bit.
        if (code < 0) {
            code = -code;
        }

        // Codes 6 and 21 share one bit and 7 and 22 another. The digit and soft keys have separate
        // bits, so masks such as 16388 combine the bit for code ±1 with the bit for KEY_NUM2.
        switch (code) {
            case 1:
                return 16384;
            case 2:
                return 32768;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 65536;
            case 6:
            case 21:
                return 131072;
            case 7:
            case 22:
                return 262144;
            case KEY_POUND:
                return 1024;
            case KEY_STAR:
                return 2048;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }
    
    /**
     * Reads the purchase settings from "/d/s.hy". In order: byte increment, int line count, byte
     * step, int purchase text count, byte cap, a length-prefixed string of two-byte units, button
     * lines, confirmation lines, purchase texts, then a length-prefixed packed block. It then sets
     * the per-item labels, loads purchase counts and decides trial mode.
     */
    private static void loadData() {
        String[] texts = new String[3];
        try {
            // The String[] class is used only to reach getResourceAsStream; the absolute path does
            // not depend on it.
            DataInputStream inputStream = new DataInputStream(texts.getClass().getResourceAsStream("/d/s.hy"));
            
            spendIncrement = inputStream.readByte();
            spendCount = (byte) inputStream.readInt();
            spendStep = inputStream.readByte();

            int paramCount = inputStream.readInt();
            spendLimit = inputStream.readByte();
            int textLen = inputStream.readInt();

            titleText = "";
            // Each stored char takes two bytes: the first becomes the char and the second is
            // skipped, so each char keeps only one byte of its two.
            for (int i = 0; i < textLen; i++) {
                titleText = titleText + (char) inputStream.readByte();
                inputStream.skip(1L);
            }

            menuButtonCount = inputStream.readInt();
            menuButtons = new String[menuButtonCount];
            for (int i = 0; i < menuButtonCount; i++) {
                menuButtons[i] = inputStream.readUTF();
            }

            spendTexts = new String[spendCount];
            for (int i = 0; i < spendCount; i++) {
                spendTexts[i] = inputStream.readUTF();
            }

            purchaseTexts = new String[paramCount];
            for (int i = 0; i < paramCount; i++) {
                purchaseTexts[i] = inputStream.readUTF();
            }

            int byteCount;
            // The packed block uses the same two-byte layout; each kept byte goes into packed.
            byte[] packed = new byte[byteCount = inputStream.readInt()];
            for (int i = 0; i < byteCount; i++) {
                packed[i] = inputStream.readByte();
                inputStream.skip(1L);
            }

            inputStream.close();
            ByteArrayInputStream packedIn = new ByteArrayInputStream(packed);
            DataInputStream packedData = new DataInputStream(packedIn);
            // The packed bytes hold three UTF strings: the message number, the label for items 7
            // and 8, and the label for the other items.
            for (int i = 0; i < texts.length; i++) {
                texts[i] = packedData.readUTF();
            }

            packedIn.close();
            packedData.close();
            System.gc();

        } catch (Exception e) {
            // Any read failure clears running, so the main loop exits after the current frame.
            stop();
        }

        smsNumber = texts[0];
        currentMenuLabel = texts[1];
        labelSecond = texts[1];
        labelThird = texts[2];
        String labelAll = labelThird;
        labelOne = labelAll;
        labelSix = labelAll;
        labelFive = labelAll;
        labelThree = labelAll;
        labelTwo = labelAll;
        labelFour = labelAll;
        loadPurchases();
        // Only called with fullVersion set, so this also sets menuIndex to 5. It returns true when
        // item 5 is marked owned, which lifts the trial cap.
        if (isItemLocked(5)) {
            trialMode = false;
            GameData.levelCap = 99;
        } else {
            trialMode = true;
            GameData.levelCap = 30;
        }

        // Sprite drawn by paintHud in the map corner.
        Resources.defaultSprite = Resources.createSprite(201);
    }
    
    private static boolean canSendSms() {
        try {
            ((MessageConnection) null).send(null);
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Compares the runtime's reported total heap with exactly 8,000,000 bytes.
     */
    private static boolean checkMemory() {
        return Runtime.getRuntime().totalMemory() != 8000000L;
    }

    private static void paintHud(Graphics graphics) {
        if (fullVersion) {
            // The sprite sits 10 px from the right edge and 2 px above the bottom of the 240x320
            // view, in map coordinates.
            Resources.defaultSprite.setX(Layout.cameraX() + 240 - 10);
            Resources.defaultSprite.setY(Layout.cameraY() + 320 - 2);
            Resources.defaultSprite.draw(graphics);
        }
    }
    
    /**
     * Returns true when a purchase of this item is not offered: either fullVersion is false, or
     * the slot is negative (the -100 owned mark). When fullVersion is set it also sets menuIndex
     * to index as a side effect, which the gate callers count on.
     */
    public static boolean isItemLocked(int index) {
        if (fullVersion) {
            menuIndex = index;
            if (itemCountArray[index] >= 0) {
                return false;
            }
            
            return true;
        }
        
        return true;
    }
    
    /**
     * True once the total in slot 9 is at or above a positive cap. For example, with a cap of 30,
     * totals 30 and 31 both count as reached; with a cap of 0 it is never reached.
     */
    private static boolean isSpendLimitReached() {
        if (spendLimit <= 0) {
        	return false;
        }

        if (itemCountArray[9] >= spendLimit) {
            return true;
        }

        return false;
    }

    public static boolean canProceed() {
        // checkStageLimit runs first; if it opens the purchase menu, checkLevelLimit is never
        // called.
        if (checkStageLimit() && checkLevelLimit()) {
            return true;
        }

        return false;
    }
    
    private static boolean checkLevelLimit() {
        if (fullVersion) {
            // From stage 8 on, item 7 must be owned. Otherwise isItemLocked has set menuIndex to 7
            // and the detail page for item 7 opens.
            if (playerLevel >= 8) {
                if (isItemLocked(7)) {
                    return true;
                }

                spendPromptOpen = false;
                setScene((byte) -2);
                return false;
            }
            
            return true;
        }
        
        return true;
    }

    private static boolean checkStageLimit() {
        if (fullVersion) {
            // From stage 19 on the same rule applies to item 8.
            if (playerLevel >= 19) {
                if (isItemLocked(8)) {
                    return true;
                }

                spendPromptOpen = false;
                setScene((byte) -2);
                return false;
            }
            
            return true;
        }

        return true;
    }
    
    // Scrolling banner at the top of the screen that shows the spending limit.
    private static void paintSpendInfo(Graphics graphics) {
        // Drawn on the purchase menu after the page, over the top font line of the screen.
        if (spendLimit > 0) {
            HudPainter.resetClip(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, FontInfo.lineHeight);
            if (isSpendLimitReached()) {
                HudPainter.drawText(graphics,
                        "\u60a8\u5df2\u8fbe\u5230\u6700\u9ad8\u6d88\u8d39\u91d1\u989d,\u672c\u6e38\u620f\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                        240 - spendScroll, 2, Graphics.TOP | Graphics.LEFT,
                        65280);

            } else {
                HudPainter.drawText(graphics,
                        new StringBuffer().append("\u6d88\u8d39\u4e0a\u9650:").append(spendLimit)
                                .append("\u5143,\u60a8\u5df2\u6d88\u8d39:").append(itemCountArray[9])
                                .append("\u5143,\u8fbe\u5230\u6d88\u8d39\u4e0a\u9650\u540e\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.")
                                .toString(),
                        240 - spendScroll, 2, Graphics.TOP | Graphics.LEFT,
                        16711680);
            }

            // Moves the text 2 px left per frame. After initMenu it starts at x = 220; once
            // spendScroll passes 640 it goes back to 0, so the text re-enters at x = 240.
            spendScroll = (short) (spendScroll + 2);
            if (spendScroll > 640) {
                spendScroll = 0;
            }
        }
    }

    private static void initMenu() {
        spendScroll = 20;
        // The yes and no icons are loaded here and dropped whenever the menu returns to the map.
        MainMenuScreen.icons[1] = Resources.loadImage("/u/y");
        MainMenuScreen.icons[2] = Resources.loadImage("/u/n");
        menuState = 0;
        // Fills the description and message label for the menuIndex the caller set before
        // setScene(-2).
        refreshItemText();
    }

    private void paintMenu(Graphics graphics) {
        if (spendPromptOpen) {
            // Draws the scene the menu was opened from, battle or map, under the list box.
            switch (previousScene) {
                case 8:
                    battleScreen.paint(graphics);
                    break;
                default:
                    Layout.paint(graphics, Layout.cameraX(), Layout.cameraY());
                    HudPainter.drawSprites(graphics);
                    break;
            }

            HudPainter.drawCornerBox(graphics, 32, 58, 176, 204, 2);
            MainMenuScreen.paintSoftKeyLabels(graphics);
            for (int i = 0; i < menuItems.length; i++) {
                // Rows are 26 px apart from y = 83, so the sixth row ends at 83 + 5*26 + 25 = 238,
                // inside the box that ends at 262.
                HudPainter.drawButton(graphics, 60, 83 + i * 26, 120, 25, i == menuIndex ? 1 : 0);
                HudPainter.drawText(graphics, menuItems[i], 120, 83 + i * 26 + 12 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
            }
        } else {
            HudPainter.fillScreen(graphics, 0);
            switch (menuState) {
                case -4:
                    for (int i = 0; i < menuButtonCount; i++) {
                        HudPainter.drawText(graphics, menuButtons[i], 120, 118 + i * 24, Graphics.TOP | Graphics.HCENTER, 16711680);
                    }
                    HudPainter.drawFooterLabels(graphics, "\u8bbf\u95ee", "", 65280);
                    break;
                case -3:
                    HudPainter.drawText(graphics, "\u8d2d\u4e70\u5931\u8d25!", 120, 108, Graphics.TOP | Graphics.HCENTER, 16439945);
                    HudPainter.drawText(graphics, "\u91cd\u65b0\u8d2d\u4e70?", 120, 133, Graphics.TOP | Graphics.HCENTER, 16711680);
                    HudPainter.drawFooterLabels(graphics, "\u662f", "\u5426", 65280);
                    break;
                case -2:
                    HudPainter.drawText(graphics, "\u8d2d\u4e70\u6210\u529f!", 120, 108, Graphics.TOP | Graphics.HCENTER, 16439945);
                    HudPainter.drawText(graphics, "\u8bf7\u6ce8\u610f\u5b58\u76d8", 120, 133, Graphics.TOP | Graphics.HCENTER, 16711680);
                    HudPainter.drawFooterLabels(graphics, "\u786e\u5b9a", "", 16439945);
                    break;
                case -1:
                    // While sending with the cap reached, nothing is drawn over the cleared screen
                    // and the banner is skipped.
                    if (isSpendLimitReached()) {
                        return;
                    }
                    HudPainter.drawText(graphics, "\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u5019", 120, 118, Graphics.TOP | Graphics.HCENTER, 16439945);
                    break;
                case 0:
                    paintItemInfo(graphics);
                    break;
                default:
            }

        }
        paintSpendInfo(graphics);
    }

    private static void paintItemInfo(Graphics graphics) {
        for (int i = 0; i < menuDescription.length; i++) {
            HudPainter.drawText(graphics, menuDescription[i], 120, 88 + i * 24, Graphics.TOP | Graphics.HCENTER, 16439945);
        }

        // A purchase that needs several messages is part way through. For example, with spendStep
        // 3 and a count of 4, 4 % 3 = 1 message is shown as sent and 3 - 1 = 2 as remaining.
        if (itemCountArray[menuIndex] % spendStep != 0) {
            HudPainter.drawText(graphics,
                    new StringBuffer().append(purchaseTexts[0]).append(itemCountArray[menuIndex] % spendStep).append(
                            purchaseTexts[2]).toString(),
                    120, 148, Graphics.TOP | Graphics.HCENTER, 16439945);

            HudPainter.drawText(graphics,
                    new StringBuffer().append(purchaseTexts[1]).append(spendStep - itemCountArray[menuIndex] % spendStep).append(
                            purchaseTexts[2]).toString(),
                    120, 173, Graphics.TOP | Graphics.HCENTER, 16711680);

            HudPainter.drawText(graphics, purchaseTexts[3], 120, 198, Graphics.TOP | Graphics.HCENTER, 16439945);

        } else {
            // Owned items hold -100 and show only their description, with no confirmation lines.
            if (itemCountArray[menuIndex] > -1) {
                for (int i = 0; i < spendCount; i++) {
                    HudPainter.drawText(graphics, spendTexts[i], 120, 138 + i * 24, Graphics.TOP | Graphics.HCENTER, 16711680);
                }
            }
        }

        HudPainter.drawFooterLabels(graphics, "\u662f", "\u5426", 65280);
    }

    private void handleMenuInput() {
        if (spendPromptOpen) {
            // 16388 combines the bits for code ±1 and KEY_NUM2; going above row 0 wraps to the
            // last row.
            if (isKeyPressed(16388)) {
                menuIndex--;
                if (menuIndex >= 0) {
                    return;
                }
                menuIndex = (byte) (menuItems.length - 1);

            } else if (isKeyPressed(33024)) {
                menuIndex++;
                if (menuIndex <= menuItems.length - 1) {
                    return;
                }

                menuIndex = 0;
            } else {
                // 196640 combines codes ±5 and ±6/21 with KEY_NUM5. Choosing an entry opens its
                // detail page.
                if (isKeyPressed(196640)) {
                    spendPromptOpen = false;
                    refreshItemText();
                    menuState = 0;
                    
                } else if (isKeyPressed(262144)) {
                    // When a script was waiting on this menu, leaving it resumes the script scene
                    // and steps it.
                    if (taskPending) {
                        setScene((byte) 9);
                        taskPending = false;
                        Sprites.step();

                    } else {
                        setScene((byte) 10);
                    }

                    MainMenuScreen.icons[1] = null;
                    MainMenuScreen.icons[2] = null;
                }
            }
        } else {
            switch (menuState) {
            case -4:
                if (isKeyPressed(196640))
                	openUrl(titleText);
                break;
            case -3:
            case 0:
                // On "yes", an item that is not offered goes back to the list; otherwise the next
                // update calls tryPurchase.
                if (isKeyPressed(131072)) {
                    if (isItemLocked(menuIndex)) {
                        spendPromptOpen = true;
                        return;
                    }
                    menuState = -1;
                } else if (isKeyPressed(262144)) {
                    // Declining in a menu opened from battle starts the return to the title.
                    if (previousScene == 8) {
                        startTransition((byte) 13);
                        
                    } else {
                        // Items 0 to 5 go back to the list; items 7 and 8, reached from the stage
                        // gates, go back to the map.
                        if (menuIndex < menuItems.length) {
                            spendPromptOpen = true;
                            return;
                        }
                        
                        setScene((byte) 10);
                        MainMenuScreen.icons[1] = null;
                        MainMenuScreen.icons[2] = null;
                    }
                }
                break;
            case -2:
                if (isKeyPressed(196640)) {
                    // After a success the player goes back to the battle or map the menu came
                    // from.
                    if (previousScene == 8) {
                        setScene((byte) 8);
                        
                    } else {
                        setScene((byte) 10);
                        MainMenuScreen.icons[1] = null;
                        MainMenuScreen.icons[2] = null;
                    }
                }
                break;
            case -1:
                // Runs on each update while menuState stays -1; tryPurchase always moves menuState
                // off -1 before returning.
                tryPurchase();
            }
        }
    }
    
    /**
     * Opens the detail page of item 6 directly, skipping the list.
     */
    public static void openMenu() {
        spendPromptOpen = false;
        menuIndex = 6;
        setScene((byte) -2);
    }

    /**
     * Sends the purchase message for menuIndex, then moves menuState to -4 (link page), -2 (done),
     * 0 (more messages needed) or -3 (failed). It counts the message toward the item and the
     * spending total and grants the item once count % spendStep reaches 0. The new counts are then
     * written to "ss_s".
     */
    private void tryPurchase() {
        sound.requestPermission(false);
        if (sendSms(currentMenuLabel) == 1) {
            // Either permission answer from the messenger can end on link page -4 without counting
            // the purchase; the count only advances after both checks pass.
            if (!sound.granted) {
                menuState = -4;
                return;
            }

            sound.requestPermission(true);

            if (sound.granted) {
                menuState = -4;
                return;
            }

            // Under the cap each message adds spendIncrement to the total; once the cap is
            // reached, spendStep drops to 1 so each purchase completes in one step.
            if (spendLimit > 0) {
                if (!isSpendLimitReached()) {
                    itemCountArray[9] = (byte) (itemCountArray[9] + spendIncrement);
                } else {
                    spendStep = 1;
                }
            }

            // For example, with spendStep 2 a first message takes the count from 0 to 1; 1 % 2 =
            // 1, so the detail page comes back with one still needed, and a second message
            // completes the purchase.
            itemCountArray[menuIndex] = (byte) (itemCountArray[menuIndex] + 1);
            if (itemCountArray[menuIndex] % spendStep != 0) {
                menuState = 0;
            } else {
                // Permanent items get the -100 mark, which isItemLocked reads as owned.
                if (menuIndex == 1 || menuIndex == 2 || menuIndex == 3 || menuIndex == 4 || menuIndex == 7 || menuIndex == 8) {
                    itemCountArray[menuIndex] = -100;

                } else if (menuIndex == 5) {
                    itemCountArray[menuIndex] = -100;
                    trialMode = false;
                    GameData.levelCap = 99;

                } else if (menuIndex == 0) {
                    // Repeatable items reset to 0 so they can be bought again; item 0 adds 90000
                    // gold.
                    itemCountArray[menuIndex] = 0;
                    GameData.changeGold(90000);

                } else if (menuIndex == 6) {
                    // Item 6 calls restoreAfterBattle and adds three of item 503.
                    itemCountArray[menuIndex] = 0;
                    battleScreen.restoreAfterBattle();
                    GameData.addItem(503, 3);
                }

                menuState = -2;
            }
            // Saves itemCountArray after every counted message, not only after a completed
            // purchase.
            updateQuantityCostHook();
        } else {
            menuState = -3;
        }
    }

    private static void refreshItemText() {
        // Items 0 to 6 all resolve to the third packed string, because loadData gives those labels
        // the same value; only items 7 and 8 differ.
        switch (menuIndex) {
            case 0:
                currentMenuLabel = labelOne;
                break;
            case 1:
                currentMenuLabel = labelFour;
                break;
            case 2:
                currentMenuLabel = labelTwo;
                break;
            case 3:
                currentMenuLabel = labelThree;
                break;
            case 4:
                currentMenuLabel = labelFive;
                break;
            case 5:
                currentMenuLabel = labelSix;
                break;
            case 6:
                currentMenuLabel = labelThird;
                break;
            case 7:
            case 8:
                currentMenuLabel = labelSecond;
        }

        // Descriptions are rebuilt only for the detail page. The isItemLocked calls below also
        // write menuIndex, but always with the same index already selected.
        if (!spendPromptOpen) {
            switch (menuIndex) {
                case 0:
                	menuDescription = new String[] { "\u83b7\u5f9790000\u91d1\u5e01", "" };
                    break;
                case 1:
                    if (isItemLocked(1)) {
                    	menuDescription = new String[] { "\u60a8\u5df2\u62e5\u6709\u53cc\u500d\u7ecf\u9a8c",
                                "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70" };
                    } else {
                    	menuDescription = new String[] {
                                "\u4e8b\u534a\u529f\u500d\u3000\u5feb\u901f\u5347\u7ea7",
                                "\u6c38\u4e45\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c" };
                    }
                    break;
                case 2:
                    if (isItemLocked(2)) {
                    	menuDescription = new String[] { "\u60a8\u5df2\u62e5\u6709\u56db\u500d\u91d1\u94b1",
                                "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70" };
                    } else {
                    	menuDescription = new String[]{ 
                                "\u6253\u602a\u5feb\u901f\u81f4\u5bcc",
                                "\u6c38\u4e45\u5f00\u542f\u56db\u500d\u91d1\u94b1" };
                    }
                    break;
                case 3:
                    if (isItemLocked(3)) {
                    	menuDescription = new String[] { "\u60a8\u5df2\u62e5\u6709\u98de\u884c\u5668",
                                "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70" };
                    } else {
                    	menuDescription = new String[] { "\u83b7\u5f97\u4ee3\u6b65\u98ce\u7b5d",
                                "\u8d2d\u4e70\u540e\u6309<9>\u4f7f\u7528" };
                    }
                    break;
                case 4:
                    if (isItemLocked(4)) {
                    	menuDescription = new String[] { "\u60a8\u5df2\u62e5\u6709\u5b9d\u7bb1\u968f\u610f\u5f00",
                                "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70" };

                    } else {
                    	menuDescription = new String[] { "\u4e0a\u9501\u5b9d\u7bb1\u968f\u610f\u5f00",
                                "\u6c38\u4e45\u83b7\u5f97\u5f00\u7bb1\u672f" };
                    }
                    break;
                case 5:
                    if (isItemLocked(5)) {
                    	menuDescription = new String[] {
                                "\u60a8\u5df2\u5f00\u542f\u7b49\u7ea7\u4e0a\u9650",
                                "\u65e0\u9700\u91cd\u590d\u8d2d\u4e70" };
                    } else {
                    	menuDescription = new String[] {
                                "\u51b2\u51fb\u89d2\u8272\u6700\u9ad8\u7b49\u7ea7",
                                "\u6c38\u4e45\u7a81\u7834\u7b49\u7ea7\u4e0a\u9650" };
                    }
                    break;
                case 6:
                	menuDescription = new String[] {
                            "\u7acb\u5373\u539f\u5730\u590d\u6d3b",
                            "\u514d\u8d39\u8d60\u9001 \u7ed3\u7eed\u4e39x3" };
                    break;
                case 7:
                	menuDescription = new String[] {
                            "\u662f\u5426\u89e3\u5f00\u5173\u5361\uff0c\u524d\u5f80",
                            "\u90b1\u5bd2\u5bab\u501f \u201c\u5e1d\u9675\u53f0\u201d\uff1f" };
                    break;
                case 8:
                	menuDescription = new String[] {
                            "\u96c1\u51e1\u6027\u547d\u582a\u5fe7\uff0c\u662f\u5426",
                            "\u89e3\u5f00\u5173\u5361\u53bb\u6551\u5979\uff1f" };
            }
        }

        // Once the cap is reached, the confirmation lines from the data file are replaced by two
        // fixed lines.
        if (isSpendLimitReached()) {
        	spendTexts = new String[] {
                    "\u60a8\u5df2\u8fbe\u6d88\u8d39\u4e0a\u9650",
                    "\u7acb\u5373\u514d\u8d39\u83b7\u5f97?" };
            spendCount = (byte) spendTexts.length;
        }
    }
    
    /**
     * Returns the messenger's lastResult, where 1 means the purchase may be counted. It is
     * synchronized, so the purchase menu cannot run two sends at once.
     */
    private synchronized int sendSms(String text) {
        // With the cap reached, no message is sent and 1 is returned, so the purchase completes at
        // no cost.
        if (isSpendLimitReached()) {
            sound.requestPermission(false);
            return 1;
        }

        // Used both to open the connection and as the message address.
        String smsContent = "sms://" + smsNumber;
        
        try {
        	MessageConnection conn;
        	TextMessage txtMsg;
            
        	(txtMsg = (TextMessage) (conn = (MessageConnection) Connector.open(smsContent)).
        			newMessage("text")).setAddress(smsContent);
            txtMsg.setPayloadText(text);
            sound.transmit(conn, txtMsg);
            conn.close();
            
            // A failure of this second transmit sets lastResult to 1; a failure anywhere above
            // sets 0.
            try {
                sound.transmit(null, txtMsg);
                
            } catch (Exception e) {
                sound.lastResult = 1;
            }

        } catch (Exception e) {
            sound.lastResult = 0;
        }

        return sound.lastResult;
    }

    /**
     * Reads "/d/mot.hy" in this order: two flags, intro lines, the password link, credit lines,
     * three flags, the support link and the link page names. initStrings then resets the flags and
     * texts, and the method derives the chest codes and the title menu layout. A read failure is
     * ignored, and the fields keep whatever had been read by then.
     */
    private static void loadConfig() {
        introActive = true;
        try {
            DataInputStream inputStream = new DataInputStream("mot".getClass().getResourceAsStream("/d/mot.hy"));
            savedFlag = inputStream.readBoolean();
            musicFlag = inputStream.readBoolean();

            introCount = inputStream.readShort();
            // Six rows fit the list window, so a 10-line text has 10 - 6 + 1 = 5 scroll positions.
            introMaxScroll = (short) (introCount - 6 + 1);
            introLines = new String[introCount];
            for (int i = 0; i < introCount; i++) {
                introLines[i] = inputStream.readUTF();
            }

            int textLen = inputStream.readInt();
            passwordText = "";
            // Same two-byte layout as in loadData: the first byte is kept and the second skipped.
            for (int i = 0; i < textLen; i++) {
                passwordText = passwordText + (char) inputStream.readByte();
                inputStream.skip((long) 1);
            }

            creditCount = inputStream.readShort();
            creditMaxScroll = (short) (creditCount - 6 + 1);
            creditLines = new String[creditCount];
            for (int i = 0; i < creditCount; i++) {
                creditLines[i] = inputStream.readUTF();
            }

            fullVersion = inputStream.readBoolean();
            altLayout = inputStream.readBoolean();
            altFlag = inputStream.readBoolean();

            int urlLen = inputStream.readInt();
            supportUrl = "";
            for (int i = 0; i < urlLen; i++) {
                supportUrl = supportUrl + (char) inputStream.readByte();
                inputStream.skip((long) 1);
            }

            saveSlotCount = inputStream.readByte();
            saveSlotNames = new String[saveSlotCount];
            for (int i = 0; i < saveSlotCount; i++) {
                saveSlotNames[i] = inputStream.readUTF();
            }

            inputStream.close();
            System.gc();

        } catch (IOException e) {
        }

        // Runs after the read, so savedFlag, musicFlag, fullVersion, altLayout, altFlag and both
        // text lists take initStrings' fixed values. Only the two links and the link page names
        // keep what was read.
        initStrings();
        // Without fullVersion there is no purchase data: trial mode is off and the cap is 99.
        if (fullVersion) {
            loadData();
        } else {
            trialMode = false;
            GameData.levelCap = 99;
        }

        if (altLayout) {
            itemTypeA = 10;
            itemTypeB = 11;
            itemTypeC = 12;
        } else {
            itemTypeA = -10;
            itemTypeB = -11;
            itemTypeC = -12;
        }

        // Each flag adds one entry: musicFlag adds code 2 and altFlag adds code 7 after code 1 or
        // 2. With both false, as initStrings leaves them, the menu has the six entries 0, 1, 3, 4,
        // 5, 6.
        if (musicFlag && altFlag) {
            menuOrder = new byte[] { 0, 1, 2, 7, 3, 4, 5, 6 };
        } else if (musicFlag) {
            menuOrder = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
        } else if (altFlag) {
            menuOrder = new byte[] { 0, 1, 7, 3, 4, 5, 6 };
        } else {
            menuOrder = new byte[] { 0, 1, 3, 4, 5, 6 };
        }

        menuCount = (byte) menuOrder.length;
    }

    /**
     * Sets the fixed start-up values: 29 intro lines and 13 credit lines.
     */
    private static void initStrings() {
        savedFlag = false;
        musicFlag = false;
        fullVersion = false;
        altLayout = false;
        altFlag = false;
        introLines = new String[] {
                "\u6e38\u620f\u7b80\u4ecb\uff1a\u3000\u3000\u3000",
                "\u5996\u661f\u51b2\u65e5\u5c06\u81f3\uff0c\u795e",
                "\u9b54\u7ed3\u754c\u524a\u5f31\uff0c\u90aa\u9b54",
                "\u5165\u4fb5\u5728\u5373\uff0c\u5ce8\u7709\u5f1f",
                "\u5b50\u6d69\u6613\u5949\u5e08\u547d\u524d\u5f80",
                "\u90b1\u5bd2\u5bab\u501f\u53d6\u795e\u5668\u5e1d",
                "\u9675\u53f0\uff0c\u6b63\u90aa\u4e24\u9053\u5c55",
                "\u5f00\u6fc0\u70c8\u4e89\u6597\uff0c\u795e\u79d8",
                "\u767d\u53d1\u5973\u5b50\u7684\u51fa\u73b0\uff0c",
                "\u6253\u7834\u4e86\u6b63\u90aa\u683c\u5c40\uff0c",
                "\u662f\u654c\u662f\u53cb\uff1f\u5979\u53c8\u4e3a",
                "\u4f55\u800c\u751f\uff1f\u3000\u3000\u3000\u3000",

                "", "\u64cd\u4f5c\u8bf4\u660e\uff1a\u3000\u3000\u3000",
                "\u65b9\u5411\u952e\u4e0a\uff082\u952e\uff09\uff1a",
                "\u5411\u4e0a\u79fb\u52a8",
                "\u65b9\u5411\u952e\u5de6\uff084\u952e\uff09\uff1a",
                "\u5411\u5de6\u79fb\u52a8",
                "\u65b9\u5411\u952e\u53f3\uff086\u952e\uff09\uff1a",
                "\u5411\u53f3\u79fb\u52a8",
                "\u65b9\u5411\u952e\u4e0b\uff088\u952e\uff09\uff1a",
                "\u5411\u4e0b\u79fb\u52a8",
                "\u4e2d\u5fc3\u952e\uff085\u952e\uff09\uff1a",
                "\u786e\u5b9a\u3001\u5bf9\u8bdd\u3001\u5f00\u9501",

                "", "0\u952e\uff1a\u67e5\u770b\u4efb\u52a1\u3000",
                "9\u952e\uff1a\u98ce\u7b5d\u6a21\u5f0f\u3000", "",
                "\u5de6\u8f6f\u952e\uff1a\u5c5e\u6027\u83dc\u5355" };

        creditLines = new String[] {
                "<游戏名称>", 
                "昆仑妖星传", 
                "版本：1.00", 
                "", 
                "<发行商>", 
                "示例发行", 
                "<客服电话>", 
                "000-00000000", 
                "<客服邮箱>", 
                "support@publisher.example",
                "<游戏开发商>", 
                "示例网络科技", 
                "有限公司" };

        introCount = (short) introLines.length;
        // 29 intro lines give 24 scroll positions and 13 credit lines give 8.
        introMaxScroll = (short) (introCount - 6 + 1);
        creditCount = (short) creditLines.length;
        creditMaxScroll = (short) (creditCount - 6 + 1);
    }
    
    private static void loadSplash() {
        Resources.titleImage = Resources.loadImage("/l/l");
        Resources.thumbnails[0] = Resources.loadImage("/l/c");
        // The splash times itself from this wall-clock start, not by frames.
        sceneTimer = System.currentTimeMillis();
    }

    private void paintSplash(Graphics graphics) {
        // Once the delay has passed, the loading caption is shown for the frames before
        // updateSplash switches scenes.
        if (System.currentTimeMillis() - sceneTimer > splashDelay) {
            HudPainter.fillScreen(graphics, 0);
            paintLoading(graphics);
            return;
        }

        HudPainter.fillScreen(graphics, 16777215);
        HudPainter.drawImageMode(graphics, Resources.titleImage, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        HudPainter.drawImageMode(graphics, Resources.thumbnails[0], 0, 120, 318, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void updateSplash() {
        // Waits 10 ms longer than the paint check, so the loading caption is painted before the
        // slow loading below runs.
        if (System.currentTimeMillis() - sceneTimer > splashDelay + 10) {
            loadConfig();
            // A save summary in "ss_llv" puts the title cursor on row 1; loading it also fills
            // saveSlots for later continues.
            if (loadRecordStore("ss_llv")) {
                menuCursor = 1;

            } else {
                menuCursor = 0;
            }

            loadImages();
            Resources.thumbnails[0] = null;
            // The first sound-screen page shows one of two images depending on savedFlag.
            if (savedFlag) {
                Resources.titleImage = Resources.loadImage("/l/cr");

            } else {
                Resources.titleImage = Resources.loadImage("/u/b");
            }

            // previousScene becomes 1 here, which tells the sound screen to show its first-run
            // page.
            setScene((byte) 3);
        }
    }
    
    private static void initLogo() {
        Resources.titleImage = Resources.loadImage("/l/l1");
        sceneTimer = System.currentTimeMillis();
        // Sets the delay used by both the logo and the splash, so the logo ends after 1800 + 200 =
        // 2000 ms.
        splashDelay = 1800;
    }

    private static void paintLogo(Graphics graphics) {
        HudPainter.fillScreen(graphics, 16777215);
        if (Resources.titleImage != null) {
            HudPainter.drawImageMode(graphics, Resources.titleImage, 0, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static void updateLogo() {
        if (System.currentTimeMillis() - sceneTimer > splashDelay + 200) {
            setScene((byte) 1);
        }
    }

    private void paintSoundScreen(Graphics graphics) {
        // Coming from the splash, it shows either the savedFlag image or a yes/no question; from
        // the title menu, it shows the volume panel.
        if (previousScene == 1) {
            HudPainter.fillScreen(graphics, 0);
            if (savedFlag) {
                HudPainter.drawImageMode(graphics, Resources.titleImage, 0, 120, 25, Graphics.TOP | Graphics.HCENTER);
                HudPainter.drawFooterLabels(graphics, "\u5df2\u8bfb", "", 65280);
                return;
            }
            HudPainter.drawText(graphics, "\u662f\u5426\u5f00\u542f\u97f3\u4e50?", 120, 160, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
            HudPainter.drawFooterLabels(graphics, "\u662f", "\u5426", 16777215);
            return;
        }

        paintMenuBackdrop(graphics);
        MainMenuScreen.paintMusicPanel(graphics);
    }

    private static void updateSoundScreen() {
        if (previousScene == 1) {
            // The first press of the code ±6/21 key swaps the image page for the yes/no question.
            if (savedFlag) {
                if (isKeyPressed(131072)) {
                    savedFlag = false;
                    Resources.titleImage = Resources.loadImage("/u/b");
                    clearKeys();
                }
            } else {
                // Yes sets volume 2 and no sets 0; both start track 2 and go to the title.
                if (isKeyPressed(196640)) {
                    Resources.soundLevel = 2;
                    Resources.playTrack((byte) 2);
                    setScene((byte) 4);
                } else if (isKeyPressed(262144)) {
                    Resources.soundLevel = 0;
                    Resources.playTrack((byte) 2);
                    setScene((byte) 4);
                }
            }
        } else {
            // 458784 is the confirm mask 196640 plus code ±7/22, so either leaves to the title.
            if (isKeyPressed(458784)) {
                setScene((byte) 4);
            } else if (isKeyPressed(8256)) {
                if (Resources.soundLevel < 8) {
                    Resources.soundLevel++;
                    Resources.playTrack(Resources.musicTrack);
                }
            } else if (isKeyPressed(4112)) {
                if (Resources.soundLevel > 0) {
                    Resources.soundLevel--;
                    Resources.playTrack(Resources.musicTrack);
                }
            }
        }
    }
    
    /**
     * Loads the title and menu images and builds 20 particle sprites. It is called after the
     * splash and again when returning to the title, and unloadImages undoes it.
     */
    private void loadImages() {
        images[0] = Resources.loadImage("/l/f");
        images[1] = Resources.loadImage("/l/fs");
        images[2] = Resources.loadImage("/l/fw");
        MainMenuScreen.labelImage = Resources.loadImage("/u/w3");
        MainMenuScreen.ribbonImage = Resources.loadImage("/u/sh");
        MainMenuScreen.buttonImage = Resources.loadImage("/u/w2");
        MainMenuScreen.icons[0] = Resources.loadImage("/u/m");
        MainMenuScreen.icons[1] = Resources.loadImage("/u/y");
        MainMenuScreen.icons[2] = Resources.loadImage("/u/n");
        MainMenuScreen.icons[3] = Resources.loadImage("/u/c");
        MainMenuScreen.icons[4] = Resources.loadImage("/u/mb");
        Resources.thumbnails[1] = Resources.loadImage("/u/n1");
        Resources.thumbnails[2] = Resources.loadImage("/u/n2");
        MainMenuScreen.hintIcons[0] = Resources.loadImage("/u/nh1");
        // The second hint icon depends on the story stage at load time.
        if (isHighTier()) {
            MainMenuScreen.hintIcons[1] = Resources.loadImage("/u/nh4");
        } else {
            MainMenuScreen.hintIcons[1] = Resources.loadImage("/u/nh2");
        }
        MainMenuScreen.hintIcons[2] = Resources.loadImage("/u/nh3");
        itemWidth = (short) MainMenuScreen.icons[0].getWidth();
        Resources.spriteCount = 20;
        particleSpeed = new byte[Resources.spriteCount];
        particleY = new short[Resources.spriteCount];
        particleLife = new byte[Resources.spriteCount];
        Resources.sprites = new Sprite[Resources.spriteCount];
        // One sprite is created and the other 19 are copies of it, then each particle is given a
        // random start.
        Resources.sprites[0] = Resources.createSprite(200);
        for (int i = 1; i < Resources.spriteCount; i++) {
            Resources.sprites[i] = Sprite.copyOf(Resources.sprites[0]);
        }

        for (int i = 0; i < Resources.spriteCount; i++) {
            resetParticle(i);
        }
    }

    private void unloadImages() {
        MainMenuScreen.labelImage = null;
        MainMenuScreen.ribbonImage = null;
        MainMenuScreen.buttonImage = null;
        Resources.thumbnails[1] = null;
        Resources.thumbnails[2] = null;
        MainMenuScreen.icons[0] = null;
        MainMenuScreen.icons[1] = null;
        MainMenuScreen.icons[2] = null;
        MainMenuScreen.icons[3] = null;
        MainMenuScreen.icons[4] = null;
        MainMenuScreen.hintIcons[0] = null;
        MainMenuScreen.hintIcons[1] = null;
        MainMenuScreen.hintIcons[2] = null;
        images[0] = null;
        images[1] = null;
        images[2] = null;
        Resources.clearCache();
    }

    // Floating particles drawn over the title screen; each is respawned when its life runs out.
    private void drawEffects(Graphics graphics) {
        // Each particle is drawn before it moves, and one whose life drops below 0 is respawned
        // straight away.
        for (int i = 0; i < Resources.spriteCount; i++) {
            Resources.sprites[i].setY(particleY[i]);
            Resources.sprites[i].draw(graphics);
            particleLife[i]--;
            particleY[i] += particleSpeed[i];
            if (particleLife[i] < 0) {
                resetParticle(i);
            }
        }
    }

    private void resetParticle(int i) {
        // Speed, y offset, life and the x offset use the ranges passed to randomBetween. Positions
        // are relative to the camera so that they match the map-space sprite drawing.
        particleSpeed[i] = (byte) Bytes.randomBetween(1, 4);
        particleY[i] = (short) (Layout.cameraY() + Bytes.randomBetween(-40, 40));
        particleLife[i] = (byte) Bytes.randomBetween(20, 100);
        Resources.sprites[i].setPosition((short) (Layout.cameraX() + 120 + Bytes.randomBetween(-40, 40)), particleY[i],
                (byte) Bytes.randomBetween(0, 6));
    }
    
    private static void initIntro() {
        lastDirection = -1;
        startRequested = false;
        continueRequested = false;
        introTimer = 0;
    }

    /**
     * During the intro, the backdrop layer is revealed through a growing clip, then the particles,
     * blinking prompt and wave image are added. After the intro it draws the title menu.
     */
    private void paintIntro(Graphics graphics) {
        HudPainter.fillScreen(graphics, 141858);
        HudPainter.drawImageMode(graphics, images[0], 0, 120, 0, Graphics.TOP | Graphics.HCENTER);
        if (introActive) {
            // A 2 px centre strip grows 16 px per frame, reaching the full 320 px height at frame
            // 20.
            if (introTimer < 20) {
                graphics.setClip(119, 0, 2, introTimer * 16);
            } else {
                if (introTimer < 40) {
                    // The strip then widens 8 px per frame around x = 120; at frame 39 it starts
                    // at x = 43 and is 154 px wide, after which the clip is removed.
                    graphics.setClip(119 - (introTimer - 20 << 2), 0, 2 + (introTimer - 20 << 3),
                            320);
                } else {
                    HudPainter.resetClip(graphics);
                }
            }
            HudPainter.drawImageMode(graphics, images[1], 0, 120, 0, Graphics.TOP | Graphics.HCENTER);
            if (introTimer > 60) {
                drawEffects(graphics);
                // The prompt shows on 6 of every 10 frames.
                if (introTimer % 10 < 6) {
                    // The prompt is drawn twice with different clip bands, so its upper and lower
                    // parts get different fill colours.
                    HudPainter.clipTo(graphics, 0, 316 - FontInfo.topPad - 4, 240, FontInfo.baseline + 4);
                    HudPainter.drawOutlinedText(graphics, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316,
                            Graphics.BOTTOM | Graphics.HCENTER, 16711680, 16777215);

                    HudPainter.clipTo(graphics, 0, 316 - FontInfo.baseline, 240, FontInfo.baseline + 4);
                    HudPainter.drawOutlinedText(graphics, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316,
                            Graphics.BOTTOM | Graphics.HCENTER, 0, 16777215);
                }
                HudPainter.resetClip(graphics);
                HudPainter.drawImageMode(graphics, images[2], 0, 120, 280, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            // Between frames 41 and 60 the wave image settles, its offset growing 4 px per frame.
            if (introTimer > 40) {
                drawEffects(graphics);
                HudPainter.drawWaveImage(graphics, images[2], 120, 280, introTimer - 40 << 2);
            }
            return;
        }

        MainMenuScreen.paintFrame(graphics);
        MainMenuScreen.paintSoftKeyLabels(graphics);
        for (int i = 0; i < menuCount; i++) {
            HudPainter.drawButton(graphics, 70, 78 + i * 23, 100, 19, i == menuCursor ? 1 : 0);
            // Each row's label is cut from the strip at row code * 13 px.
            HudPainter.drawImageTransformed(graphics, MainMenuScreen.icons[0], 0, menuOrder[i] * 13, itemWidth, 13, 0,
                    120 - (itemWidth >> 1), 81 + i * 23);
        }
        // updateIntro keeps sceneTimer between -5 and 5, so its absolute value goes 5, 4, ..., 0,
        // ..., 5 and makes the arrows pulse.
        MainMenuScreen.paintArrows(graphics, 70, 81 + menuCursor * 23, 99, (int) Math.abs(sceneTimer), 0, true, true, true);
    }

    private void paintMenuBackdrop(Graphics graphics) {
        HudPainter.fillScreen(graphics, 141858);
        HudPainter.drawImageMode(graphics, images[0], 0, 120, 0, Graphics.TOP | Graphics.HCENTER);
        MainMenuScreen.paintFrame(graphics);
        paintOptionRow(graphics, menuOrder[menuCursor]);
        MainMenuScreen.paintSoftKeyLabels(graphics);
    }

    /**
     * Draws the selected menu row as a header on sub-screens.
     */
    private void paintOptionRow(Graphics graphics, byte row) {
        HudPainter.drawButton(graphics, 70, 65, 100, 19, 0);
        HudPainter.drawImageTransformed(graphics, MainMenuScreen.icons[0], 0, row * 13, itemWidth, 13, 0,
                120 - (itemWidth >> 1), 68);
    }

    private void updateIntro() {
        if (introActive) {
            introTimer++;
            // A key during the first 60 frames is used up without skipping the intro.
            if (consumeAnyKey() && introTimer > 60) {
                introActive = false;
            }
        } else {
            // Wraps the menu timer back to -5 for the arrow pulse in paintIntro.
            if (sceneTimer > 5L) {
                sceneTimer = -5L;
            }
            if (isKeyPressed(16388)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = (byte) (menuCount - 1);
                }
            } else {
                if (isKeyPressed(33024)) {
                    menuCursor++;
                    if (menuCursor > menuCount - 1) {
                        menuCursor = 0;
                    }
                } else {
                    if (isKeyPressed(196640)) {
                        continueRequested = false;
                        // Action codes: 0 new game through loading, 1 save slots, 2 link page, 3
                        // sound screen, 4 and 5 text lists, 6 exit prompt, 7 support link.
                        switch (menuOrder[menuCursor]) {
                        case 0:
                            startRequested = true;
                            startTransition((byte) 7);
                            break;
                        case 1:
                            startRequested = false;
                            setScene((byte) 16);
                            break;
                        case 2:
                            setScene((byte) -3);
                            break;
                        case 3:
                            setScene((byte) 3);
                            break;
                        case 4:
                        case 5:
                            setScene((byte) 5);
                            return;
                        case 6:
                            setScene((byte) 12);
                            break;
                        case 7:
                            openUrl(supportUrl);
                        }
                    } else {
                        // Going back replays the intro with the timer at 100, past every reveal
                        // stage, so it is shown at once.
                        if (isKeyPressed(262144)) {
                            introActive = true;
                            introTimer = 100;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loaded when loading step 3 finds titleState 1; titleState -2 then marks these resources for
     * loading step 8 to free.
     */
    private static void initPrologue() {
        titleState = -2;
        MainMenuScreen.portrait = Resources.loadImage("/m/pt");
        MainMenuScreen.labelImage = Resources.loadImage("/m/lx");
        storyLines = new String[] { "\u592a\u767d\u9634\u865a \u8367\u60d1\u9006\u884c",
                "\u53e4\u4e91\uff1a\u5927\u51f6\u3000\u3000\u3000", "\u3000\u3000\u3000\u300a\u9675\u4ea1\u7ecf\u300b",
                "", "\u56db\u4e5d\u91cd\u52ab \u5996\u661f\u51b2\u65e5",
                "\u7ed3\u754c\u6b32\u7834 \u9634\u9b54\u91cd\u73b0" };
    }

    private static void releasePrologue() {
        titleState = -1;
        MainMenuScreen.portrait = null;
        MainMenuScreen.labelImage = null;
        storyLines = null;
    }
    
    private static void resetTimer() {
        // A negative start delays the reveal and gives the prologue about 182 frames before its
        // timeout.
        sceneTimer = -20L;
    }

    private static void paintPrologue(Graphics graphics) {
        HudPainter.fillScreen(graphics, 0);
        // Hiding the portrait on six chosen frames makes it flicker near the end.
        if (sceneTimer != 142L && sceneTimer != 141L && sceneTimer != 146L && sceneTimer != 145L
                && sceneTimer != 138L && sceneTimer != 137L) {
            HudPainter.drawImageMode(graphics, MainMenuScreen.portrait, 0, 0, 0, 0);
        }
        HudPainter.drawFooterLabels(graphics, "\u8df3\u8fc7", "", 16776960);
        // The label cycles 4 frames of 36 px, two ticks each, while it slides 2 px per frame on
        // both axes.
        HudPainter.drawImageRegion(graphics, MainMenuScreen.labelImage, 0, (int) ((sceneTimer >> 1) % 4L * 36L), 66, 36, 0,
                (int) ((sceneTimer << 1) - 66L), (int) ((sceneTimer << 1) - 36L));
        // The story text is revealed downward from y = 78 at 2 px per frame.
        HudPainter.clipTo(graphics, 32, 78, 176, (int) (sceneTimer << 1));
        for (int i = 0; i < storyLines.length; i++) {
            HudPainter.drawShadowText(graphics, storyLines[i], 120, 78 + i * 27, Graphics.TOP | Graphics.HCENTER, 16439945, 0);
        }
    }

    private static void updatePrologue() {
        // The code ±6/21 key skips; otherwise the prologue ends once sceneTimer passes 162.
        if (isKeyPressed(131072) || sceneTimer > 162L) {
            startTransition((byte) 7);
        }
    }

    private static void initSaveSlot() {
        saveCursor = 0;
    }

    private void paintSaveSlot(Graphics g) {
        paintMenuBackdrop(g);
        MainMenuScreen.paintSaveSlots(g, saveCursor);
    }

    private static void updateSaveSlot() {
        // 12368 is every left and right bit; either one toggles between the two slots.
        if (isKeyPressed(12368)) {
            saveCursor = (byte) ((saveCursor + 1) % 2);
            return;
        }
        if (isKeyPressed(196640)) {
            // An empty slot has no leader mode stored.
            if (saveSlots[saveCursor][3] == -1) {
                return;
            }
            // Loading step 12 reads "ss_l1" or "ss_l2" by saveCursor.
            startRequested = false;
            continueRequested = true;
            startTransition((byte) 7);
            return;
        }
        if (isKeyPressed(262144)) {
            setScene((byte) 4);
        }
    }

    private static void initPasswordBox() {
        passwordStage = 0;
        passwordCursor = 0;
        Resources.thumbnails[1] = Resources.loadImage("/u/n1");
        MainMenuScreen.icons[3] = Resources.loadImage("/u/c");
        MainMenuScreen.icons[1] = Resources.loadImage("/u/y");
        MainMenuScreen.icons[2] = Resources.loadImage("/u/n");
    }

    /**
     * Frees the box images. When unlocked, it grants the chest at pickupIndex the same way
     * openChest does, marking the chest flag and switching its animation.
     */
    private static void closePasswordBox(boolean unlocked) {
        Resources.thumbnails[1] = null;
        MainMenuScreen.icons[1] = null;
        MainMenuScreen.icons[2] = null;
        MainMenuScreen.icons[3] = null;
        if (unlocked) {
            showItemReward(Resources.sprites[pickupIndex].tileC, Resources.sprites[pickupIndex].tileD,
                    Resources.sprites[pickupIndex].tileE);
            Sprite.setFlag(Resources.sprites[pickupIndex].tileB);
            Resources.sprites[pickupIndex].setAnimation((byte) 1);
        }
    }

    private static void paintPasswordBox(Graphics graphics) {
        Layout.paint(graphics, Layout.cameraX(), Layout.cameraY());
        HudPainter.drawSprites(graphics);
        HudPainter.drawCornerBox(graphics, 32, 58, 176, 204, 2);
        MainMenuScreen.paintSoftKeyLabels(graphics);
        // Stage 0 offers two buttons, stage 1 is digit entry, stage 2 is the link notice and stage
        // 3 is the wrong-password notice.
        switch (passwordStage) {
            case 0:
                HudPainter.drawText(graphics, "\u6210\u529f\u6253\u5f00\u5b9d\u7bb1\u540e\uff0c\u5373", 120, 88, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\u53ef\u514d\u8d39\u83b7\u53d6\u795e\u79d8\u88c5\u5907", 120, 118, Graphics.TOP | Graphics.HCENTER, 16439945);
                for (int i = 0; i < 2; i++) {
                    HudPainter.drawButton(graphics, 70, 154 + i * 30, 100, 28, i == passwordCursor ? 1 : 0);
                    HudPainter.drawText(graphics, passwordLabels[i], 120, 154 + i * 30 + 14 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
                }
                return;
            case 1:
                HudPainter.drawText(graphics, "\u8bf7\u8f93\u5165\u5bc6\u7801", 120, 118, Graphics.TOP | Graphics.HCENTER, 16439945);
                // The arrows sit over the active digit, 20 px per digit, and blink every 4 frames.
                MainMenuScreen.paintArrows(graphics, 97 + passwordCursor * 20, 158, 12, (int) ((sceneTimer >> 2) % 2L), 1,
                        true, true, false);
                for (int i = 0; i < 3; i++) {
                    HudPainter.drawNumber(graphics, passwordDigits[i], 99 + i * 20, 160, 1, Graphics.TOP | Graphics.LEFT);
                }
                return;
            case 2:
                HudPainter.drawText(graphics, "\u8bbf\u95ee\u201c\u9b54\u5973\u4f20\u201d\u4e13\u533a", 120, 108, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\u5bfb\u627e\u7f6e\u9876\u5b9d\u7bb1\u5bc6\u7801", 120, 138, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\uff08\u672c\u670d\u52a1\u5b8c\u5168\u514d\u8d39\uff09", 120, 168, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\u8054\u7f51\u524d\u8bf7\u5b58\u76d8", 120, 198, Graphics.TOP | Graphics.HCENTER, 16776960);
                return;
            case 3:
                HudPainter.drawText(graphics, "\u5bc6\u7801\u9519\u8bef", 120, 88, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\u8bbf\u95ee\u201c\u9b54\u5973\u4f20\u201d\u4e13\u533a", 120, 118, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\u5bfb\u627e\u7f6e\u9876\u5b9d\u7bb1\u5bc6\u7801", 120, 148, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\uff08\u672c\u670d\u52a1\u5b8c\u5168\u514d\u8d39\uff09", 120, 178, Graphics.TOP | Graphics.HCENTER, 16439945);
                HudPainter.drawText(graphics, "\u8054\u7f51\u524d\u8bf7\u5b58\u76d8", 120, 208, Graphics.TOP | Graphics.HCENTER, 16776960);
                break;
            default:
                break;
        }
    }

    private void updatePasswordBox() {
        switch (passwordStage) {
            case 0:
                if (isKeyPressed(196640)) {
                    // Each visit to digit entry starts from 000.
                    passwordDigits = new byte[] { 0, 0, 0 };
                    switch (passwordCursor) {
                        case 0:
                            passwordStage = 2;
                            break;
                        case 1:
                            passwordStage = 1;
                            break;
                        default:
                            break;
                    }
                    passwordCursor = 0;
                    return;
                }
                // 49412 is every up and down bit; either one toggles between the two buttons.
                if (isKeyPressed(49412)) {
                    passwordCursor = (byte) ((passwordCursor + 1) % 2);
                    return;
                }
                if (isKeyPressed(262144)) {
                    setScene((byte) 10);
                    closePasswordBox(false);
                    return;
                }
                break;
            case 1:
                if (isKeyPressed(196640)) {
                    if (isPasswordCorrect()) {
                        // The scene changes before the reward is set up, so the reward box appears
                        // over the map.
                        setScene((byte) 10);
                        closePasswordBox(true);
                        return;
                    }
                    passwordStage = 3;
                    return;
                }
                if (isKeyPressed(262144)) {
                    passwordStage = 0;
                    return;
                }
                // Up and down change the digit with wrap-around, 0 below to 9 and 9 above to 0;
                // left and right move the cursor over three places with wrap-around.
                if (isKeyPressed(16388)) {
                    passwordDigits[passwordCursor]--;
                    if (passwordDigits[passwordCursor] < 0) {
                        passwordDigits[passwordCursor] = 9;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(33024)) {
                    passwordDigits[passwordCursor]++;
                    if (passwordDigits[passwordCursor] > 9) {
                        passwordDigits[passwordCursor] = 0;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(4112)) {
                    passwordCursor--;
                    if (passwordCursor < 0) {
                        passwordCursor = 2;
                        return;
                    }
                    break;
                }
                if (isKeyPressed(8256)) {
                    passwordCursor++;
                    if (passwordCursor > 2) {
                        passwordCursor = 0;
                        return;
                    }
                }
                break;
            case 2:
            case 3:
                if (isKeyPressed(196640)) {
                    openUrl(passwordText);
                    return;
                }
                if (isKeyPressed(262144)) {
                    passwordStage = 0;
                }
                break;
            default:
                break;
        }
    }

    private static boolean isPasswordCorrect() {
        for (int i = 0; i < 3; i++) {
            if (expectedPassword[i] != passwordDigits[i]) {
                return false;
            }
        }
        return true;
    }

    private void paintLinkPage(Graphics graphics) {
        paintMenuBackdrop(graphics);
        // Lists the names read from "/d/mot.hy"; confirm opens the password link.
        for (int i = 0; i < saveSlotCount; i++) {
            HudPainter.drawShadowText(graphics, saveSlotNames[i], 120, 112 + i * 24, Graphics.TOP | Graphics.HCENTER, 16439945, 0);
        }
    }

    private void updateLinkPage() {
        if (isKeyPressed(196640)) {
            openUrl(passwordText);
            return;
        }
        if (isKeyPressed(262144)) {
            setScene((byte) 4);
        }
    }

    private static void openUrl(String url) {
        try {
            // platformRequest returns true when the midlet must exit before the request is served,
            // so the game then stops itself.
            if (Midlet.instance.platformRequest(url)) {
                stop();
            }
        } catch (Exception e) {
        }
    }

    private static void initTextList() {
        listScroll = 0;
        // Long texts show 6 rows with maxScroll positions. Texts of 6 lines or fewer give a
        // maxScroll of 1 or less and fall back to showing every line with 1 position. The intro's
        // 29 lines give 6 rows and 24 positions.
        switch (menuOrder[menuCursor]) {
            case 4:
                if (introMaxScroll > 0) {
                    listVisible = introMaxScroll;
                    listCount = 6;
                    return;
                }
                listVisible = 1;
                listCount = introCount;
                return;
            case 5:
                if (creditMaxScroll > 0) {
                    listVisible = creditMaxScroll;
                    listCount = 6;
                    return;
                }
                listVisible = 1;
                listCount = creditCount;
                break;
            default:
                break;
        }
    }

    private void paintTextList(Graphics graphics) {
        paintMenuBackdrop(graphics);
        // The scroll bar takes the position count and the current scroll.
        HudPainter.drawValueBar(graphics, 188, 83, 10, 140, listVisible, listScroll, 0);
        HudPainter.resetClip(graphics);
        switch (menuOrder[menuCursor]) {
            case 4:
                for (int i = 0; i < listCount; i++) {
                    HudPainter.drawText(graphics, introLines[i + listScroll], 113, 88 + i * 24, Graphics.TOP | Graphics.HCENTER, 16777215);
                }
                return;
            case 5:
                for (int i = 0; i < listCount; i++) {
                    HudPainter.drawText(graphics, creditLines[i + listScroll], 113, 88 + i * 24, Graphics.TOP | Graphics.HCENTER, 16777215);
                }
                break;
            default:
                break;
        }
    }

    private static void updateTextList() {
        // Held keys scroll one line per frame between 0 and listVisible - 1.
        if (isKeyHeld(16388)) {
            if (listScroll > 0) {
                listScroll--;
                return;
            }
        } else if (isKeyHeld(33024)) {
            if (listScroll < listVisible - 1) {
                listScroll++;
                return;
            }
        } else if (isKeyPressed(458784)) {
            setScene((byte) 4);
        }
    }

    private static void initGame() {
        if (fullVersion) {
            // The tip index comes from a wider range with fullVersion set.
            hintText = FontInfo.tip(Bytes.randomBetween(0, 7));
        } else {
            hintText = FontInfo.tip(Bytes.randomBetween(0, 4));
        }
        hintChars = new char[hintText.length()];
        System.arraycopy(hintText.toCharArray(), 0, hintChars, 0, hintChars.length);
        transitionClear = true;
        loadedStage = false;
    }

    private void paintGame(Graphics graphics) {
        paintHint(graphics);
        // No progress is drawn while the prologue is pending or held.
        if (titleState != -1) {
            return;
        }
        if (!gameOver) {
            if (stageClear) {
                return;
            }
            // Progress is sceneTimer * 5 percent, so it reads 100% at loading step 20.
            HudPainter.drawText(graphics, new StringBuffer().append(sceneTimer * 5L).append("%").toString(), 220, 299, Graphics.TOP | Graphics.RIGHT,
                    16439945);
        }
    }

    // Loading runs one step per frame, keyed by the scene timer.
    private void updateGame() {
        // Each case runs once, when sceneTimer reaches it. Cases that return leave the frame; the
        // others fall through doing nothing on frames without a step.
        switch ((int) sceneTimer) {
            case 2:
                Resources.stopMusic();
                return;
            case 3:
                // From a new game with titleState 1, loading pauses at step 3 to play the
                // prologue, which later re-enters loading with titleState -2.
                if (titleState == 1) {
                    initPrologue();
                    setScene((byte) 6);
                    startFadeIn();
                    return;
                }
                // An encounter or a battle flag set elsewhere sends loading straight into battle
                // at step 3.
                if (!gameOver && !stageClear) {
                    break;
                }
                Resources.stopMusic();
                battleScreen = new BattleScreen();
                battleScreen.start();
                Resources.playTrack((byte) 3);
                setScene((byte) 8);
                startFadeIn();
                return;
            case 8:
                if (titleState == -2) {
                    releasePrologue();
                    return;
                }
                break;
            case 10:
                // A new game resets progress, story stage, contacts and event flags before
                // GameData rebuilds its state.
                if (startRequested) {
                    unloadImages();
                    gameOver = false;
                    stageClear = false;
                    stageId = 4;
                    playerLevel = -1;
                    contactActorId = -1;
                    pickupState = -1;
                    eventFlags = 0L;
                    flyerMode = false;
                    GameData.reset();
                    GameData.init();
                    startRequested = false;
                    return;
                }
                break;
            case 12:
                if (continueRequested) {
                    loadedStage = true;
                    unloadImages();
                    gameOver = false;
                    stageClear = false;
                    GameData.reset();
                    // saveCursor picks the game record; readGame also takes party and levels from
                    // the saveSlots summary loaded at the splash.
                    switch (saveCursor) {
                        case 0:
                            loadRecordStore("ss_l1");
                            break;
                        case 1:
                            loadRecordStore("ss_l2");
                            break;
                        default:
                            break;
                    }
                    GameData.init();
                    continueRequested = false;
                    return;
                }
                break;
            case 14:
                GameData.refreshShopStock();
                return;
            case 15:
                Resources.loadStageData();
                return;
            case 16:
                Resources.loadStageImages();
                return;
            case 17:
                Resources.loadStageSprites();
                return;
            case 18:
                Resources.loadStageMap();
                return;
            case 19:
                Resources.loadStageObjects();
                return;
            case 20:
                // Finding the next script command and fading in finish loading.
                Sprites.seekNextCommand(true);
                Resources.playTrack((byte) 1);
                startFadeIn();
                break;
            default:
                break;
        }
    }

    // Starts the closing cell transition; the given scene is entered once the screen is covered.
    public static void startTransition(byte scene) {
        // A request made while a transition runs is ignored, so the first target scene wins.
        if (!transitionActive) {
            transitionActive = true;
            bannerTimer = 50;
            // Kind 0 lays out 8 columns across the 240 px width; any other kind lays out 8 rows
            // down the 320 px height.
            transitionKind = Bytes.randomBetween(0, 1);
            transitionCells = 8;
            switch (transitionKind) {
                case 0:
                    // 240 / 8 = 30 px with no remainder; the rounding up only matters if the cell
                    // count changes.
                    transitionCellSize = 240 / transitionCells;
                    if (240 % transitionCells != 0) {
                        transitionCellSize++;
                    }
                    break;
                default:
                    transitionCellSize = 320 / transitionCells;
                    if (320 % transitionCells != 0) {
                        transitionCellSize++;
                    }
                    break;
            }
            // The target goes past the cell size by one step per band, because band b starts 2*b
            // px late. For kind 0 the target is 30 + 8 = 38, which grows band 0 to full size
            // before the end.
            transitionTarget = transitionCellSize + transitionCells;
            transitionPos = 0;
            transitionClear = true;
            transitionSpeed = 2;
            // Picks the tip shown by the loading screen that usually follows.
            hintText = FontInfo.tip(Bytes.randomBetween(0, 10));
            hintChars = null;
            hintChars = new char[hintText.length()];
            System.arraycopy(hintText.toCharArray(), 0, hintChars, 0, hintChars.length);
            pendingScene = scene;
        }
    }

    // Starts the opening cell transition that reveals the current scene.
    private static void startFadeIn() {
        // Does not change scene; it reveals the scene already set by opening the cells.
        if (!transitionActive) {
            transitionActive = true;
            bannerTimer = 0;
            transitionKind = Bytes.randomBetween(0, 1);
            transitionCells = 8;
            switch (transitionKind) {
                case 0:
                    transitionCellSize = 240 / transitionCells;
                    if (240 % transitionCells != 0) {
                        transitionCellSize++;
                    }
                    break;
                default:
                    transitionCellSize = 320 / transitionCells;
                    if (320 % transitionCells != 0) {
                        transitionCellSize++;
                    }
                    break;
            }
            // Starts at the full cell size and runs 2 px per frame down to -8. In kind 0, band 7
            // starts opening at once and band 0 waits 16 px, leaving an 8 px square when the
            // transition ends.
            transitionTarget = 0 - transitionCells;
            transitionPos = transitionCellSize;
            transitionClear = false;
            transitionSpeed = 2;
        }
    }

    /**
     * Advances and draws the transition once per paint. The closing form grows a black square in
     * each cell; the opening form shrinks them. When the position is within 1 px of the target, it
     * either blackens the screen and enters pendingScene, or ends.
     */
    private void paintTransition(Graphics graphics) {
        if (transitionActive) {
            graphics.setClip(0, 0, 240, 320);
            switch (transitionKind) {
                case 0:
                    // Example closing kind 0: positions 0, 2, ..., 36 are more than 1 px from 38
                    // and step to 38; the paint after that takes the finish branch.
                    if (Math.abs(transitionPos - transitionTarget) > 1) {
                        graphics.setColor(0);
                        if (transitionPos > transitionTarget) {
                            transitionPos -= transitionSpeed;
                            int band = transitionCells;
                            while (--band >= 0) {
                                for (int cell = 0; cell <= 320 / transitionCellSize + 1; cell++) {
                                    graphics.fillRect((transitionCellSize >> 1) + band * transitionCellSize - (transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1))
                                            >> 1),
                                            (transitionCellSize >> 1) + cell * transitionCellSize - (transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1))
                                            >> 1),
                                            transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1)),
                                            transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1)));
                                }
                            }
                            return;
                        }
                        // The square in band b is transitionPos - 2*b px wide, clamped at 0, and
                        // centred in its cell. At position 20, band 3 is 14 px wide.
                        transitionPos += transitionSpeed;
                        int band = transitionCells;
                        while (--band >= 0) {
                            for (int cell = 0; cell <= 320 / transitionCellSize + 1; cell++) {
                                graphics.fillRect((transitionCellSize >> 1) + band * transitionCellSize
                                        - (transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1) >> 1),
                                        (transitionCellSize >> 1) + cell * transitionCellSize - (transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1) >> 1),
                                        transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1),
                                        transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1));
                            }
                        }
                        return;
                    }
                    // Closing transitions enter the next scene here, and since transitionClear is
                    // then false, the next paint ends the transition.
                    if (transitionClear) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        finishTransition();
                        transitionClear = false;
                        return;
                    }
                    endTransition();
                    break;
                default:
                    if (Math.abs(transitionPos - transitionTarget) > 1) {
                        graphics.setColor(0);
                        if (transitionPos > transitionTarget) {
                            transitionPos -= transitionSpeed;
                            int band = transitionCells;
                            while (--band >= 0) {
                                for (int cell = 0; cell <= 240 / transitionCellSize + 1; cell++) {
                                    graphics.fillRect((transitionCellSize >> 1) + cell * transitionCellSize - (transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1))
                                            >> 1),
                                            (transitionCellSize >> 1) + band * transitionCellSize - (transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1))
                                            >> 1),
                                            transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1)),
                                            transitionCellSize
                                            - (transitionCellSize - transitionPos - (transitionCells - band << 1) < 0 ? 0 : transitionCellSize - transitionPos - (transitionCells - band << 1)));
                                }
                            }
                            return;
                        }
                        transitionPos += transitionSpeed;
                        int band = transitionCells;
                        while (--band >= 0) {
                            for (int cell = 0; cell <= 240 / transitionCellSize + 1; cell++) {
                                graphics.fillRect((transitionCellSize >> 1) + cell * transitionCellSize
                                        - (transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1) >> 1),
                                        (transitionCellSize >> 1) + band * transitionCellSize - (transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1) >> 1),
                                        transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1),
                                        transitionPos - (band << 1) < 0 ? 0 : transitionPos - (band << 1));
                            }
                        }
                        return;
                    }
                    if (transitionClear) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        finishTransition();
                        transitionClear = false;
                        return;
                    }
                    endTransition();
                    return;
            }
        }
    }

    /**
     * Clears keys so presses made during the frozen frames are dropped.
     */
    private static void endTransition() {
        transitionClear = false;
        transitionActive = false;
        clearKeys();
    }

    private void paintHint(Graphics graphics) {
        HudPainter.fillScreen(graphics, 0);
        HudPainter.drawText(graphics, "\u6606\u4ed1\u5996\u661f\u4f20", 120, 10, Graphics.TOP | Graphics.HCENTER, 16439945);
        // Tip text wraps at 230 px for up to 10 lines under the title caption.
        drawWrappedText(graphics, 5, FontInfo.lineHeight + FontInfo.lineHeight, hintChars, 0, 10, 230, 16777215, Graphics.TOP | Graphics.LEFT);
        paintLoading(graphics);
    }

    private static void finishTransition() {
        // setScene resets sceneTimer, so a loading scene entered this way starts its steps from
        // frame 1.
        setScene(pendingScene);
    }

    private static void paintLoading(Graphics graphics) {
        HudPainter.drawText(graphics, "\u8bfb\u53d6\u4e2d,\u8bf7\u7a0d\u540e", 220, 295, Graphics.BOTTOM | Graphics.RIGHT, 16711680);
    }

    private void paintBattle(Graphics graphics) {
        battleScreen.paint(graphics);
    }

    private void updateBattle() {
        battleScreen.update();
    }

    private void paintScriptScene(Graphics graphics) {
        Layout.paint(graphics, Layout.cameraX(), Layout.cameraY());
        HudPainter.drawSprites(graphics);
        paintBanner(graphics);
        if (rewardShown) {
            paintReward(graphics);
            return;
        }
        if (dialogActive) {
            paintDialog(graphics);
        }
    }

    /**
     * Runs the camera pan, scripted moves and waits, the draw order, and then the reward or dialog
     * keys.
     */
    private void updateScriptScene() {
        Layout.updatePan();
        updateSpriteMove();
        updateAnimWait();
        Resources.drawOrder = Bytes.reorder(Resources.drawOrder);
        if (rewardShown) {
            // 65568 is code ±5 or KEY_NUM5.
            if (isKeyPressed(65568)) {
                closeReward();
            }
        } else if (dialogActive && isKeyPressed(458784)) {
            advanceDialog();
        }
    }

    private static void updateSpriteMove() {
        if (spriteMoveActive && effectTimer > 0) {
            Resources.sprites[targetIndex].moveX(effectX);
            Resources.sprites[targetIndex].moveY(effectY);
            if (followCamera == 0) {
                // Keeps the sprite centred on the 240x320 screen: a sprite at 400, 500 puts the
                // camera at 280, 340.
                Layout.setCamera(Resources.sprites[targetIndex].posX - 120, Resources.sprites[targetIndex].posY - 160);
            }
            effectTimer--;
            // When the move ends, the script is stepped.
            if (effectTimer <= 0) {
                Sprites.step();
                spriteMoveActive = false;
            }
        }
    }

    private static void updateAnimWait() {
        if (animWaitActive && effectTimer > 0) {
            // While the flyer is active the wait is on its animation; otherwise it is on the
            // target sprite's every-N-frames check with effectTimer as N.
            if (Resources.flyer.isActive()) {
                if (Resources.flyer.everyNFrames(1)) {
                    Resources.flyer.setActive(false);
                    effectTimer = 0;
                    animWaitActive = false;
                    Sprites.step();
                }
            } else {
                if (followCamera == 0) {
                    Layout.setCamera(Resources.sprites[targetIndex].posX - 120, Resources.sprites[targetIndex].posY - 160);
                }
                if (Resources.sprites[targetIndex].everyNFrames(effectTimer)) {
                    effectTimer = 0;
                    Sprites.step();
                    animWaitActive = false;
                }
            }
        }
    }

    public static boolean isHighTier() {
        return playerLevel >= 5;
    }

    private void paintMapScene(Graphics graphics) {
        Layout.paint(graphics, Layout.cameraX(), Layout.cameraY());
        HudPainter.drawSprites(graphics);
        paintBanner(graphics);
        if (rewardShown) {
            paintReward(graphics);
            return;
        }
        if (dialogActive) {
            paintDialog(graphics);
            return;
        }
        // The contact banner is drawn only when no reward or dialog is up.
        paintPickup(graphics);
    }

    public static void showTaskUpdate(byte level) {
        rewardShown = true;
        rewardKind = -1;
        playerLevel = level;
        // Reaching stage 5 changes hero 1's display name.
        if (playerLevel == 5) {
            GameData.heroNames[1] = "\u5353\u96c1\u51e1";
        }
    }

    public static void showMoneyReward(int amount) {
        // Each show method applies its gain at once; the box is only a notice closed by
        // closeReward.
        rewardShown = true;
        rewardKind = -5;
        rewardAmount = amount;
        GameData.changeGold(amount);
    }

    public static void showItemReward(byte type, byte index, byte count) {
        rewardShown = true;
        rewardKind = -4;
        rewardItemType = type;
        rewardItemIndex = index;
        rewardItemCount = count;
        GameData.addItem(type, index, count);
    }

    public static void showExpReward(byte hero, int exp) {
        rewardShown = true;
        rewardKind = -2;
        rewardSkillHero = hero;
        rewardExp = exp;
        GameData.addExperience(hero, exp);
    }

    private static void paintReward(Graphics graphics) {
        // The box is two banner heights tall, centred on y = 160.
        HudPainter.drawCornerBox(graphics, 3, 160 - bannerHeight, 234, bannerHeight << 1, 4);
        switch (rewardKind) {
            case -5:
                HudPainter.drawText(graphics, "\u83b7\u5f97\u91d1\u94b1", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                HudPainter.drawText(graphics, "" + rewardAmount, 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
                break;
            case -4:
                HudPainter.drawText(graphics, "\u83b7\u5f97\u7269\u54c1", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                HudPainter.drawText(graphics,
                        new StringBuffer().append(GameData.itemNames[rewardItemType][rewardItemIndex]).append("x")
                                .append(rewardItemCount).toString(), 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
                return;
            case -3:
                HudPainter.drawText(graphics,
                        new StringBuffer().append(GameData.heroNames[rewardSkillHero]).append("\u4e60\u5f97\u6280\u80fd")
                                .toString(), 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                HudPainter.drawText(graphics, GameData.skillNames[rewardSkillId], 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
                return;
            case -2:
                HudPainter.drawText(graphics,
                        new StringBuffer().append(GameData.heroNames[rewardSkillHero]).append("\u83b7\u5f97\u7ecf\u9a8c")
                                .toString(), 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                HudPainter.drawText(graphics, "" + rewardExp, 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
                return;
            case -1:
                HudPainter.drawText(graphics, "<\u4efb\u52a1\u66f4\u65b0>", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
                // Stage n shows tag 2n as the title; showTaskHint uses tag 2n + 1. For stage 3
                // these are tags 6 and 7.
                HudPainter.drawText(graphics, Sprites.tags[playerLevel << 1], 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
                return;
            default:
                break;
        }
    }

    private static void closeReward() {
        // A script waiting on the reward is stepped once it closes.
        if (taskPending) {
            Sprites.step();
            taskPending = false;
        }
        rewardShown = false;
    }

    // Sprites from index 3 on are map objects; touching one that collides starts a battle.
    private static void checkEncounters() {
        // A sprite the leader is not pursuing ticks its own timer instead. The loop goes on after
        // a hit, but later startTransition calls are ignored while the first runs.
        for (int i = 3; i < Resources.spriteCount; i++) {
            if (Resources.sprites[GameData.partyIds[0]].pursue(Resources.sprites[i])) {
                if (Resources.sprites[GameData.partyIds[0]].touchesEnemy(Resources.sprites[i])) {
                    hitIndex = i;
                    // stageClear routes loading to battle and updateBattleEnd back to the map.
                    stageClear = true;
                    startTransition((byte) 7);
                }
            } else {
                Resources.sprites[i].tickTimer();
            }
        }
    }

    private static void checkInteractions() {
        if (flyerMode) {
            for (int i = 3; i < Resources.spriteCount; i++) {
                // In flyer mode only a result of 2 counts; it leaves flyer mode and fires that
                // sprite's event.
                if (Resources.flyer.contactWith(Resources.sprites[i]) == 2) {
                    GameData.leaveFlyerMode();
                    Sprites.triggerEvent(Resources.sprites[i].eventKey);
                    return;
                }
            }
            return;
        }
        for (int i = 3; i < Resources.spriteCount; i++) {
            Resources.sprites[GameData.partyIds[0]].pushAway(Resources.sprites[i]);
            // Overwritten for each sprite, so with no match it keeps the last sprite's result.
            // Only 32, 128 or 2 stop the scan early.
            pickupState = Resources.sprites[GameData.partyIds[0]].contactWith(Resources.sprites[i]);
            if (pickupState == 32) {
                pickupIndex = i;
                contactActorId = Resources.sprites[i].actorId;
                return;
            }
            if (pickupState == 128) {
                pickupIndex = i;
                return;
            }
            if (pickupState == 2) {
                Sprites.triggerEvent(Resources.sprites[i].eventKey);
                return;
            }
        }
    }

    /**
     * Shows the name or chest banner and checks contact again on each paint, clearing the banner
     * once the leader moves away.
     */
    private static void paintPickup(Graphics graphics) {
        if (pickupState == 32) {
            HudPainter.drawCornerBox(graphics, 120 - (bannerWidth >> 1), 20, bannerWidth, bannerHeight, 3);
            HudPainter.drawText(graphics, Sprites.names[contactActorId], 120, 25, Graphics.TOP | Graphics.HCENTER, 16777215);
            pickupState = Resources.sprites[GameData.partyIds[0]].contactWith(Resources.sprites[pickupIndex]);
            if (pickupState != 32) {
                contactActorId = -1;
                pickupIndex = -100;
                return;
            }
        } else if (pickupState == 128 && !rewardShown) {
            String label = "\u5b9d\u7bb1";
            int style = 5;
            int color = 16776960;
            // An opened chest shows a different label, style and colour.
            if (Resources.sprites[pickupIndex].isFlagSet()) {
                style = 4;
                label = "\u7a7a\u5b9d\u7bb1";
                color = 16777215;
            }
            HudPainter.drawCornerBox(graphics, 120 - (bannerWidth >> 1), 20, bannerWidth, bannerHeight, style);
            HudPainter.drawText(graphics, label, 120, 25, Graphics.TOP | Graphics.HCENTER, color);
            pickupState = Resources.sprites[GameData.partyIds[0]].contactWith(Resources.sprites[pickupIndex]);
            if (pickupState != 128) {
                pickupIndex = -100;
            }
        }
    }

    private static void paintBanner(Graphics graphics) {
        if (bannerTimer < 50) {
            HudPainter.drawCornerBox(graphics, 120 - (bannerWidth >> 1), 20, bannerWidth, bannerHeight, 1);
            HudPainter.resetClip(graphics);
            HudPainter.drawText(graphics, bannerText, 120, 25, Graphics.TOP | Graphics.HCENTER, 16777215);
            bannerTimer++;
        }
    }

    private void updateMapScene() {
        // Reorders the sprites for drawing each frame before movement.
        Resources.drawOrder = Bytes.reorder(Resources.drawOrder);
        if (flyerMode) {
            checkEncounters();
            // 4112 is code ±3 or KEY_NUM4. If lastDirection does not match, this frame only sets
            // the animation and facing and returns without moving.
            if (isKeyHeld(4112)) {
                if (lastDirection != 2) {
                    Resources.flyer.setAnimation((byte) 4);
                    Resources.flyer.setDirection((byte) 2);
                    return;
                }
                // The flyer moves 8 px per frame when not blocked, and entering a sprite can end
                // flyer mode through checkInteractions.
                if (!Resources.flyer.isBlocked(8)) {
                    Resources.flyer.moveX(-8);
                    checkInteractions();
                    // The camera keeps the mover between x 60 and 180 and y 100 and 240 of the
                    // 240x320 screen.
                    if (Resources.flyer.posX - Layout.cameraX() < 60) {
                        Layout.setCameraX(Resources.flyer.posX - 60);
                        return;
                    }
                }
            } else if (isKeyHeld(8256)) {
                if (lastDirection != 3) {
                    Resources.flyer.setAnimation((byte) 6);
                    Resources.flyer.setDirection((byte) 3);
                    return;
                }
                if (!Resources.flyer.isBlocked(8)) {
                    Resources.flyer.moveX(8);
                    checkInteractions();
                    if (Resources.flyer.posX - Layout.cameraX() > 180) {
                        Layout.setCameraX(Resources.flyer.posX - 180);
                        return;
                    }
                }
            } else if (isKeyHeld(16388)) {
                if (lastDirection != 0) {
                    Resources.flyer.setAnimation((byte) 0);
                    Resources.flyer.setDirection((byte) 0);
                    return;
                }
                if (!Resources.flyer.isBlocked(8)) {
                    Resources.flyer.moveY(-8);
                    checkInteractions();
                    if (Resources.flyer.posY - Layout.cameraY() < 100) {
                        Layout.setCameraY(Resources.flyer.posY - 100);
                        return;
                    }
                }
            } else if (isKeyHeld(33024)) {
                if (lastDirection != 1) {
                    Resources.flyer.setAnimation((byte) 2);
                    Resources.flyer.setDirection((byte) 1);
                    return;
                }
                if (!Resources.flyer.isBlocked(8)) {
                    Resources.flyer.moveY(8);
                    checkInteractions();
                    if (Resources.flyer.posY - Layout.cameraY() > 240) {
                        Layout.setCameraY(Resources.flyer.posY - 240);
                        return;
                    }
                }
            } else {
                // 66080 is code ±5, KEY_NUM9 or KEY_NUM5; any of them toggles the flyer.
                if (isKeyPressed(66080)) {
                    GameData.toggleFlyer();
                    return;
                }
                // KEY_NUM0 opens the hint for the current task.
                if (isKeyPressed(1)) {
                    showTaskHint(playerLevel);
                    return;
                }
                if (isKeyPressed(131072)) {
                    MainMenuScreen.menuMode = 0;
                    setScene((byte) 11);
                    return;
                }
                if (isKeyPressed(131072)) {
                    MainMenuScreen.menuMode = 0;
                    setScene((byte) 11);
                    return;
                }
                // With fullVersion set, code ±7/22 opens the purchase list at row 0.
                if (isKeyPressed(262144) && fullVersion) {
                    spendPromptOpen = true;
                    menuIndex = 0;
                    setScene((byte) -2);
                }
            }
            return;
        }
        // Walking and contact checks pause while a dialog or reward box is up.
        if (!dialogActive && !rewardShown) {
            checkEncounters();
            // A running flyer animation holds the leader until it completes and the script is
            // stepped.
            if (Resources.flyer.isActive()) {
                if (Resources.flyer.everyNFrames(1)) {
                    Resources.flyer.setActive(false);
                    effectTimer = 0;
                    animWaitActive = false;
                    Sprites.step();
                }
                return;
            }
            // 61780 is every direction bit: while any is held the followers advance, and otherwise
            // the leader mode is re-applied.
            if (isKeyHeld(61780)) {
                GameData.advanceFollowers();
            } else {
                GameData.applyLeaderMode(GameData.lastSlotIndex);
            }
            if (isKeyHeld(4112)) {
                if (lastDirection != 2) {
                    Resources.sprites[GameData.partyIds[0]].setAnimation((byte) 5);
                    Resources.sprites[GameData.partyIds[0]].setDirection((byte) 2);
                    return;
                }
                if (!Resources.sprites[GameData.partyIds[0]].isBlocked(4)) {
                    Resources.sprites[GameData.partyIds[0]].moveX(-4);
                    checkInteractions();
                    if (Resources.sprites[GameData.partyIds[0]].posX - Layout.cameraX() < 60) {
                        Layout.setCameraX(Resources.sprites[GameData.partyIds[0]].posX - 60);
                        return;
                    }
                }
            } else if (isKeyHeld(8256)) {
                if (lastDirection != 3) {
                    Resources.sprites[GameData.partyIds[0]].setAnimation((byte) 7);
                    Resources.sprites[GameData.partyIds[0]].setDirection((byte) 3);
                    return;
                }
                if (!Resources.sprites[GameData.partyIds[0]].isBlocked(4)) {
                    Resources.sprites[GameData.partyIds[0]].moveX(4);
                    checkInteractions();
                    if (Resources.sprites[GameData.partyIds[0]].posX - Layout.cameraX() > 180) {
                        Layout.setCameraX(Resources.sprites[GameData.partyIds[0]].posX - 180);
                        return;
                    }
                }
            } else if (isKeyHeld(16388)) {
                if (lastDirection != 0) {
                    Resources.sprites[GameData.partyIds[0]].setAnimation((byte) 1);
                    Resources.sprites[GameData.partyIds[0]].setDirection((byte) 0);
                    return;
                }
                if (!Resources.sprites[GameData.partyIds[0]].isBlocked(4)) {
                    Resources.sprites[GameData.partyIds[0]].moveY(-4);
                    checkInteractions();
                    if (Resources.sprites[GameData.partyIds[0]].posY - Layout.cameraY() < 100) {
                        Layout.setCameraY(Resources.sprites[GameData.partyIds[0]].posY - 100);
                        return;
                    }
                }
            } else if (isKeyHeld(33024)) {
                if (lastDirection != 1) {
                    Resources.sprites[GameData.partyIds[0]].setAnimation((byte) 3);
                    Resources.sprites[GameData.partyIds[0]].setDirection((byte) 1);
                    return;
                }
                if (!Resources.sprites[GameData.partyIds[0]].isBlocked(4)) {
                    Resources.sprites[GameData.partyIds[0]].moveY(4);
                    checkInteractions();
                    if (Resources.sprites[GameData.partyIds[0]].posY - Layout.cameraY() > 240) {
                        Layout.setCameraY(Resources.sprites[GameData.partyIds[0]].posY - 240);
                        return;
                    }
                }
            } else {
                if (isKeyPressed(1)) {
                    GameData.applyLeaderMode(GameData.lastSlotIndex);
                    showTaskHint(playerLevel);
                    return;
                }
                // KEY_NUM9 toggles the flyer when item 3 counts as owned, which includes every
                // case without fullVersion. Otherwise isItemLocked has set menuIndex to 3 and the
                // detail page opens.
                if (isKeyPressed(512)) {
                    if (isItemLocked(3)) {
                        GameData.toggleFlyer();
                        return;
                    }
                    GameData.applyLeaderMode(GameData.lastSlotIndex);
                    spendPromptOpen = false;
                    setScene((byte) -2);
                    return;
                }
                // Acts on the current contact: talk to an actor or open a chest.
                if (isKeyPressed(65568)) {
                    if (pickupState == 32) {
                        GameData.applyLeaderMode(GameData.lastSlotIndex);
                        advanceDialog();
                        return;
                    }
                    if (pickupState == 128) {
                        openChest();
                        return;
                    }
                } else {
                    if (isKeyPressed(131072)) {
                        GameData.applyLeaderMode(GameData.lastSlotIndex);
                        MainMenuScreen.menuMode = 0;
                        setScene((byte) 11);
                        return;
                    }
                    if (isKeyPressed(262144) && fullVersion) {
                        GameData.applyLeaderMode(GameData.lastSlotIndex);
                        spendPromptOpen = true;
                        menuIndex = 0;
                        setScene((byte) -2);
                        return;
                    }
                }
            }
        } else if (rewardShown) {
            if (isKeyPressed(65568)) {
                closeReward();
                return;
            }
        } else if (dialogActive && isKeyPressed(458784)) {
            advanceDialog();
        }
    }

    public static void showTaskHint(short level) {
        // Saves the current contact because the -5 markers would overwrite it; advanceDialog
        // restores it when the hint closes.
        savedContactActorId = contactActorId;
        savedPickupIndex = pickupIndex;
        contactActorId = -5;
        pickupIndex = -5;
        showDialog(new StringBuffer().append("\u4efb\u52a1\u63d0\u793a\uff1a").append(Sprites.tags[(level << 1) + 1])
                .toString(), (byte) contactActorId);
        taskPending = false;
    }

    private static void openChest() {
        if (!Resources.sprites[pickupIndex].isFlagSet()) {
            // Chests whose tileB matches a password code open the password box.
            if (Resources.sprites[pickupIndex].tileB == itemTypeA || Resources.sprites[pickupIndex].tileB == itemTypeB
                    || Resources.sprites[pickupIndex].tileB == itemTypeC) {
                setScene((byte) -4);
                return;
            }
            // Other chests with tileB above 10 require item 4 in the full version, and the detail
            // page for item 4 opens. For example, with altLayout false the password codes are
            // negative, so tileB 11 and 12 come here.
            if (!isItemLocked(4) && Resources.sprites[pickupIndex].tileB > 10) {
                spendPromptOpen = false;
                setScene((byte) -2);
                return;
            }
            showItemReward(Resources.sprites[pickupIndex].tileC, Resources.sprites[pickupIndex].tileD,
                    Resources.sprites[pickupIndex].tileE);
            Sprite.setFlag(Resources.sprites[pickupIndex].tileB);
            Resources.sprites[pickupIndex].setAnimation((byte) 1);
        }
    }

    /**
     * Tone -6 starts with both lines revealed, as a one-line banner.
     */
    public static void showDialog(String text, byte tone) {
        dialogChars = new char[text.length()];
        System.arraycopy(text.toCharArray(), 0, dialogChars, 0, dialogChars.length);
        dialogActive = true;
        textTone = tone;
        dialogProgress[0] = 0;
        dialogProgress[1] = 0;
        if (textTone == -6) {
            dialogTitleMode = true;
            // Skips the reveal for banner dialogs.
            dialogProgress[0] = 2;
        }
    }

    private void paintDialog(Graphics graphics) {
        if (dialogChars != null) {
            if (dialogTitleMode) {
                HudPainter.drawCornerBox(graphics, 0, 160 - (bannerHeight >> 1), 240, bannerHeight, 1);
                graphics.setClip(0, 0, 240, 320);
                dialogCursor = drawWrappedText(graphics, 120, 160 - (bannerHeight >> 1) + 5, dialogChars,
                        dialogOffset, 1, 204, 16777215, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            // A flyer on animation 8 switches to animation 10 once its frame check passes.
            if (Resources.flyer.matchesAnimation((byte) 8) && Resources.flyer.everyNFrames(1)) {
                Resources.flyer.setAnimation((byte) 10);
            }
            if (MainMenuScreen.portrait != null) {
                HudPainter.resetClip(graphics);
                HudPainter.drawImageMode(graphics, MainMenuScreen.portrait, 0, 0, 260, Graphics.BOTTOM | Graphics.LEFT);
            }
            HudPainter.drawCornerBox(graphics, 0, 260, 240, 60, 1);
            graphics.setClip(0, 0, 240, 320);
            int color = 16777215;
            if (textTone == -4) {
                color = 16711680;
            } else if (textTone == -5) {
                color = 16439945;
            }
            // Shows up to two lines from dialogOffset and records where they stopped, so the next
            // page can start there.
            dialogCursor = drawWrappedText(graphics, 18, 289, dialogChars, dialogOffset, 2, 204, color, Graphics.BOTTOM | Graphics.LEFT);
            if (dialogProgress[0] > 1) {
                // Blinking "more" arrow once both lines are revealed.
                graphics.setColor(65280);
                if (dialogProgress[2] < 4) {
                    graphics.fillTriangle(120, 314, 115, 309, 125, 309);
                }
                if (dialogProgress[2] > 6) {
                    dialogProgress[2] = 0;
                } else {
                    dialogProgress[2]++;
                }
            }
            // Cover the unrevealed part of each text line so it appears gradually.
            graphics.setColor(1189682);
            for (int line = 0; line < 2; line++) {
                if (line > dialogProgress[0]) {
                    // Unrevealed lines are covered with the box colour. On the active line the
                    // cover starts dialogProgress[1] px in and advances one char width per frame
                    // until 204 px.
                    graphics.fillRect(18, 290 - FontInfo.lineHeight + line * FontInfo.lineHeight, 204, FontInfo.lineHeight + 1);
                } else if (line == dialogProgress[0]) {
                    graphics.fillRect(18 + dialogProgress[1], 290 - FontInfo.lineHeight + line * FontInfo.lineHeight,
                            204 - dialogProgress[1], FontInfo.lineHeight + 1);
                    if (dialogProgress[1] >= 204) {
                        dialogProgress[0]++;
                        dialogProgress[1] = 0;
                    } else {
                        dialogProgress[1] += FontInfo.charWidth;
                    }
                }
            }
            return;
        }
    }

    private static void advanceDialog() {
        if (!dialogActive) {
            Sprites.seekChoice();
            return;
        }
        // A press during the reveal shows both lines at once.
        if (dialogProgress[0] < 2) {
            dialogProgress[0] = 2;
            dialogProgress[1] = 0;
            return;
        }
        // dialogCursor is set by the last paint, so a press before any paint would see the
        // previous value.
        if (dialogCursor < dialogChars.length) {
            dialogProgress[0] = 0;
            dialogProgress[1] = 0;
            dialogOffset = dialogCursor;
            return;
        }
        // Closing the last page resets all dialog state.
        dialogProgress[0] = 0;
        dialogProgress[1] = 0;
        dialogChars = null;
        dialogCursor = 0;
        dialogOffset = 0;
        dialogActive = false;
        dialogTitleMode = false;
        if (!flyerMode) {
            Resources.flyer.setActive(false);
        }
        // Restores the contact saved by showTaskHint.
        if (pickupIndex == -5) {
            contactActorId = savedContactActorId;
            pickupIndex = savedPickupIndex;
        }
        if (taskPending) {
            if (MainMenuScreen.portrait != null) {
                MainMenuScreen.portrait = null;
            }
            taskPending = false;
            // A dialog flagged to open the shop goes to status menu mode 1 before stepping the
            // script.
            if (shopAfterDialog) {
                MainMenuScreen.menuMode = 1;
                setScene((byte) 11);
                shopAfterDialog = false;
                Sprites.step();
                return;
            }
            Sprites.step();
        }
    }

    // Draws up to maxLines lines wrapped at maxWidth, starting at index start; returns the index after the last drawn char.
    private static int drawWrappedText(Graphics graphics, int x, int y, char[] chars, int start, int maxLines,
            int maxWidth, int color, int anchor) {
        graphics.setColor(color);
        graphics.setFont(FontInfo.font);
        int length = chars.length;
        int line = 0;
        // Each line grows by one char until the width reaches maxWidth, then draws one char fewer.
        // With 12 px chars and maxWidth 204, 17 chars measure 204, so 16 are drawn.
        lines: while (true) {
            if (line >= maxLines) {
                return start;
            }
            int count = 1;
            while (start < length) {
                if (FontInfo.font.charsWidth(chars, start, count) >= maxWidth) {
                    graphics.drawChars(chars, start, count - 1, x, y + line * FontInfo.lineHeight, anchor);
                    start += count - 1;
                    line++;
                    continue lines;
                }
                // The end of the text returns its length, which callers compare against the array
                // length.
                if (start + count >= length) {
                    graphics.drawChars(chars, start, count, x, y + line * FontInfo.lineHeight, anchor);
                    return start + count;
                }
                count++;
            }
            return start;
        }
    }

    private static void initReturnToTitle() {
        // Reuses the loading screen for the single frame before updateReturnToTitle runs.
        initGame();
        gameOver = false;
        stageClear = false;
    }

    private void paintReturnToTitle(Graphics graphics) {
        paintGame(graphics);
    }

    /**
     * Runs on the first update after entering: frees the game resources, reloads the title images
     * and fades into the title menu.
     */
    private void updateReturnToTitle() {
        Resources.stopMusic();
        Resources.releaseAll();
        loadImages();
        setScene((byte) 4);
        Resources.playTrack((byte) 2);
        startFadeIn();
    }

    private static void initBattleEnd() {
        initGame();
    }

    private void paintBattleEnd(Graphics graphics) {
        paintGame(graphics);
    }

    /**
     * Runs on the first update after entering. It frees the battle and returns either to the
     * script scene for gameOver or to the map for stageClear, unless the trial level check opens
     * the purchase menu first.
     */
    private void updateBattleEnd() {
        Resources.stopMusic();
        battleScreen.releaseImages();
        battleScreen = null;
        Resources.playTrack((byte) 1);
        if (gameOver) {
            if (!checkLevelCapPrompt()) {
                setScene((byte) 9);
                Sprites.step();
            }
        } else if (stageClear) {
            // The touched map sprite is removed after a won encounter.
            Resources.sprites[hitIndex].setActive(false);
            if (!checkLevelCapPrompt()) {
                setScene((byte) 10);
            }
        }
        gameOver = false;
        stageClear = false;
        startFadeIn();
    }

    // In trial mode, a leader at level 30 opens the level-cap purchase.
    private static boolean checkLevelCapPrompt() {
        if (trialMode && GameData.getLevel(GameData.partyIds[0]) >= 30) {
            // After a gameOver battle the script is flagged to resume once the purchase list
            // closes.
            if (gameOver) {
                taskPending = true;
            }
            spendPromptOpen = false;
            menuIndex = 5;
            setScene((byte) -2);
            // The prompt is offered once; trial mode is cleared even if the item is not bought.
            trialMode = false;
            return true;
        }
        return false;
    }

    private static void rememberScene() {
        // Opening from the pause scene or the purchase menu keeps the earlier return scene.
        if (previousScene != -10 && previousScene != -2) {
            menuReturnScene = previousScene;
            MainMenuScreen.open(menuReturnScene);
        }
    }

    private void paintStatusMenu(Graphics graphics) {
        // Opened from battle, it draws the battle as the backdrop; otherwise the map and its
        // sprites.
        switch (menuReturnScene) {
            case 8:
                battleScreen.paint(graphics);
                break;
            default:
                Layout.paint(graphics, Layout.cameraX(), Layout.cameraY());
                HudPainter.drawSprites(graphics);
                break;
        }
        MainMenuScreen.paint(graphics);
        if (dialogActive) {
            paintDialog(graphics);
        }
    }

    private void updateStatus() {
        // An open dialog takes the keys before the menu.
        if (dialogActive) {
            if (isKeyPressed(458784)) {
                advanceDialog();
            }
            return;
        }
        MainMenuScreen.update();
    }

    private static void initEpilogue() {
        storyLines = new String[] { "\u5e1d\u9675\u53f0\u9707\u516b\u65b9\uff0c", "\u4e94\u6bd2\u9f0e\u9690\u5357\u7586\uff0c",
                "\u65e0\u97f3\u795e\u96f7\u73b0\uff0c", "\u7d2b\u9752\u53cc\u5251\u4ea1\u3002" };
        endingShown = false;
    }

    private static void paintEpilogue(Graphics graphics) {
        Layout.paint(graphics, Layout.cameraX(), Layout.cameraY());
        HudPainter.drawSprites(graphics);
        if (endingShown) {
            HudPainter.resetClip(graphics);
        } else {
            // The closing lines reveal downward at 2 px per frame, the same as the prologue.
            HudPainter.clipTo(graphics, 32, 78, 176, (int) (sceneTimer << 1));
        }
        for (int i = 0; i < storyLines.length; i++) {
            HudPainter.drawShadowText(graphics, storyLines[i], 120, 78 + i * 27, Graphics.TOP | Graphics.HCENTER, 16439945, 0);
        }
    }

    private static void updateEpilogue() {
        if (endingShown) {
            if (consumeAnyKey()) {
                startTransition((byte) 13);
                return;
            }
        } else if (sceneTimer > 162L) {
            storyLines = new String[] { "", "\u656c\u8bf7\u671f\u5f85\u7b2c\u4e8c\u90e8", "", "", "",
                    "<\u6309\u4efb\u610f\u952e\u8fd4\u56de>" };
            endingShown = true;
        }
    }

    private void paintConfirmExit(Graphics graphics) {
        paintMenuBackdrop(graphics);
        HudPainter.drawShadowText(graphics, "\u786e\u8ba4\u9000\u51fa\u6e38\u620f?", 120, 170, Graphics.BOTTOM | Graphics.HCENTER, 16439945, 0);
    }

    private static void updateConfirmExit() {
        // Confirm stops the loop and the run thread destroys the midlet.
        if (isKeyPressed(196640)) {
            stop();
            return;
        }
        if (isKeyPressed(262144)) {
            setScene((byte) 4);
        }
    }

    /**
     * Loads the purchase counts from record 1 of "ss_s". It returns true only when a non-empty
     * record replaced itemCountArray; a missing or empty record keeps the counts at zero.
     */
    private static boolean loadPurchases() {
        try {
            recordStore = RecordStore.openRecordStore("ss_s", true);
            if (recordStore.getNumRecords() < 1) {
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                for (int i = 0; i < 10; i++) {
                    itemCountArray[i] = 0;
                }
                return false;
            }
            // The array is replaced by the record as stored, so its length follows the record.
            itemCountArray = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the first 10 bytes of itemCountArray as record 1 of "ss_s", adding the record if the
     * store is empty. Returns false on any failure.
     */
    private static boolean updateQuantityCostHook() {
        try {
            recordStore = RecordStore.openRecordStore("ss_s", true);
            boolean isNew = false;
            if (recordStore.getNumRecords() < 1) {
                isNew = true;
            }
            if (isNew) {
                recordStore.addRecord(itemCountArray, 0, 10);
            } else {
                recordStore.setRecord(1, itemCountArray, 0, 10);
            }
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads record 1 of the named store: "ss_l1" and "ss_l2" go to readGame with saveIndex 0 or 1,
     * and any other name is read as the slot summary. Returns false for an empty store or a
     * failure.
     */
    private static boolean loadRecordStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            if (recordStore.getRecordSize(1) == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            byte[] record = recordStore.getRecord(1);
            if (name.equals("ss_l1")) {
                saveIndex = 0;
                readGame(record);
            } else if (name.equals("ss_l2")) {
                saveIndex = 1;
                readGame(record);
            } else {
                readSlots(record);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Saving a game slot also rewrites the slot summary store "ss_llv".
    public static boolean saveRecordStore(String name) {
        try {
            // Opening with create set to true means a first save makes the store.
            recordStore = RecordStore.openRecordStore(name, true);
            boolean isNew = false;
            if (recordStore.getNumRecords() < 1) {
                isNew = true;
            }
            byte[] data;
            if (name.equals("ss_l1")) {
                saveIndex = 0;
                data = writeGame();
            } else if (name.equals("ss_l2")) {
                saveIndex = 1;
                data = writeGame();
            } else {
                // The summary store writes the slot chosen by the last game load or save.
                data = writeSlots(saveIndex);
            }
            if (isNew) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            return false;
        }
        // After a game slot is saved, the summary is saved too; either failure returns false.
        if (!name.equals("ss_llv") && !saveRecordStore("ss_llv")) {
            return false;
        }
        return true;
    }

    /**
     * Reads the layout writeGame produces. Party ids, leader mode and levels come from
     * saveSlots[saveIndex], so the summary must be loaded first. A read failure leaves the fields
     * read so far.
     */
    private static void readGame(byte[] data) {
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            // The saved position goes to the cursor fields with scale 2, not to a sprite.
            GameData.cursorX = in.readShort();
            GameData.cursorY = in.readShort();
            GameData.cursorScale = 2;
            stageId = in.readByte();
            playerLevel = in.readByte();
            contactActorId = -1;
            pickupState = -1;
            eventFlags = in.readLong();
            flyerMode = in.readBoolean();
            GameData.experience[0] = in.readInt();
            GameData.experience[1] = in.readInt();
            GameData.experience[2] = in.readInt();
            GameData.setGold(in.readInt());
            for (int i = 0; i < 3; i++) {
                GameData.heroStats[i][4] = in.readShort();
                GameData.heroStats[i][5] = in.readShort();
                GameData.heroStats[i][6] = in.readShort();
                for (int j = 0; j < 5; j++) {
                    GameData.equipment[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < 3; i++) {
                short count = in.readShort();
                // Each of the three item lists is rebuilt with its stored count of three-short
                // entries.
                GameData.itemSlots[i] = new short[count][3];
                for (int j = 0; j < count; j++) {
                    for (int k = 0; k < 3; k++) {
                        GameData.itemSlots[i][j][k] = in.readShort();
                    }
                }
            }
            GameData.partyIds[0] = saveSlots[saveIndex][0];
            GameData.partyIds[1] = saveSlots[saveIndex][1];
            GameData.partyIds[2] = saveSlots[saveIndex][2];
            GameData.lastSlotIndex = saveSlots[saveIndex][3];
            GameData.levels[0] = saveSlots[saveIndex][4];
            GameData.levels[1] = saveSlots[saveIndex][5];
            GameData.levels[2] = saveSlots[saveIndex][6];
            in.close();
            byteIn.close();
        } catch (IOException e) {
        }
    }

    /**
     * Writes position, stage, flags, experience, gold, stats, equipment and the item lists in the
     * order readGame reads them.
     */
    private static byte[] writeGame() {
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            // The flyer's position is saved when flying; otherwise the leader's.
            if (flyerMode) {
                out.writeShort(Resources.flyer.posX);
                out.writeShort(Resources.flyer.posY);
            } else {
                out.writeShort(Resources.sprites[GameData.partyIds[0]].posX);
                out.writeShort(Resources.sprites[GameData.partyIds[0]].posY);
            }
            out.writeByte(stageId);
            out.writeByte(playerLevel);
            out.writeLong(eventFlags);
            out.writeBoolean(flyerMode);
            out.writeInt(GameData.experience[0]);
            out.writeInt(GameData.experience[1]);
            out.writeInt(GameData.experience[2]);
            out.writeInt(GameData.getGold());
            for (int i = 0; i < 3; i++) {
                out.writeShort(GameData.heroStats[i][4]);
                out.writeShort(GameData.heroStats[i][5]);
                out.writeShort(GameData.heroStats[i][6]);
                for (int j = 0; j < 5; j++) {
                    out.writeByte(GameData.equipment[i][j]);
                }
            }
            for (int i = 0; i < 3; i++) {
                int length = GameData.itemSlots[i].length;
                out.writeShort(length);
                for (int j = 0; j < length; j++) {
                    for (int k = 0; k < 3; k++) {
                        out.writeShort(GameData.itemSlots[i][j][k]);
                    }
                }
            }
        } catch (IOException e) {
        }
        return byteOut.toByteArray();
    }

    /**
     * Reads the last-slot byte and then 2 x 7 slot bytes in order.
     */
    private static void readSlots(byte[] data) {
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteIn);
            lastSavedSlot = in.readByte();
            for (int i = 0; i < saveSlots.length; i++) {
                for (int j = 0; j < saveSlots[i].length; j++) {
                    saveSlots[i][j] = in.readByte();
                }
            }
            in.close();
            byteIn.close();
        } catch (IOException e) {
        }
    }

    /**
     * Copies the party, leader mode and levels into the given slot, then writes the last-slot byte
     * and all 14 slot bytes.
     */
    private static byte[] writeSlots(byte slot) {
        lastSavedSlot = slot;
        for (int i = 0; i < GameData.partyIds.length; i++) {
            saveSlots[slot][i] = GameData.partyIds[i];
        }
        saveSlots[slot][3] = GameData.lastSlotIndex;
        for (byte hero = 0; hero < 3; hero++) {
            saveSlots[slot][4 + hero] = GameData.getLevel(hero);
        }
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeByte(lastSavedSlot);
            for (int i = 0; i < saveSlots.length; i++) {
                for (int j = 0; j < saveSlots[i].length; j++) {
                    out.writeByte(saveSlots[i][j]);
                }
            }
        } catch (IOException e) {
        }
        return byteOut.toByteArray();
    }
}
