/*
 * Loads a chapter's name table, tag table, text table and byte-command script from resources under
 * /s, then runs that script one command at a time. Each command is a byte array whose first byte
 * picks the action. pc indexes the current command and running gates the run() loop. Commands that
 * hand work to the canvas, such as dialogs, rewards, transitions and timed moves, call stop().
 * Execution picks up again when something calls step(), for example Layout.updatePan at the end
 * of a camera pan. The entry points triggerTileEvent, triggerEvent, seekChoice and seekNextCommand
 * find a header command by type and key; loadChapter must fill script before any of them runs.
 */
import java.io.DataInputStream;
import java.io.IOException;

// 剧情脚本执行核心：按命令逐条驱动场景、对话与角色
public final class Sprites {
    // 当前命令指针与脚本状态
    private static int pc = -1;
    /**
     * Sub-state taken from the last type-0 command. Values 0, 1, 2 and 3 lead to different
     * branches, and seekChoice acts only when it is not 1.
     */
    private static byte state = -1;
    // 标签表及其条目数（表长的一半）
    public static String[]  tags = null;
    /**
     * Half the tag table's length. A type-7 command writes its value straight into playerLevel
     * only when the value is at least this count.
     */
    public static short tagCount = 0;
    // 名字表与当前台词
    public static String[] names;
    public static String dialogText = "";
    // 文本表与命令数组
    private static int stringCount;
    private static String[] texts;
    private static int scriptLength;
    /**
     * Jagged array of commands. Each row's length comes from the resource, so commands of the same
     * type can differ in size, which is why case 0 checks length > 3.
     */
    private static byte[][] script;

    /**
     * Gates the while loop in run(). Only step() sets it to true, and stop() or a failed check
     * makes run() return.
     */
    private static boolean running = false;

    /**
     * pc is advanced before running is set. So "pc = i; step()" resumes at command i+1, just past
     * the matched header, and with pc = -1 it starts at command 0.
     */
    public static void step() {
        pc++;
        running = true;
    }

    public static void stop() {
        running = false;
    }

    // 非状态 1 时查找与当前选项及等级匹配的选择分支
    public static void seekChoice() {
        // Looks for a type-3 command whose byte 1 equals contactActorId and whose byte 2 equals
        // playerLevel or is -1, which acts as a wildcard. For example, {3, 2, -1} matches item 2
        // at any level. The first match in script order wins.
        if (state != 1) {
            for (int i = 0; i < scriptLength; i++) {
                if (script[i][0] == 3 && script[i][1] == GameCanvas.contactActorId && (script[i][2] == GameCanvas.playerLevel || script[i][2] == -1)) {
                    pc = i;
                    step();
                    return;
                }
            }
            // 未找到匹配分支，保持原位
            return;
        }
    }

    // 事件节点：等级达标则切换场景，否则从该命令开始执行脚本
    public static void triggerTileEvent(byte tile) {
        // Each command is tested first as a type-8 node and then as a type-11 node keyed by tile.
        // The first command that matches either test ends the search.
        for (int i = 0; i < scriptLength; i++) {
            if (script[i][0] == 8 && script[i][1] == tile) {
                // Byte 3 is the minimum level. When the level is met and canProceed() agrees,
                // bytes 2 and 4–8 become the stage, cursor position and scale, and transition 7
                // starts. When the level is met but canProceed() says no, the script simply stops.
                if (script[i][3] <= GameCanvas.playerLevel) {
                    if (!GameCanvas.canProceed()) {
                        stop();
                        return;
                    }
                    GameCanvas.stageId = script[i][2];
                    GameData.cursorX = Bytes.join(script[i][4], script[i][5]);
                    GameData.cursorY = Bytes.join(script[i][6], script[i][7]);
                    GameData.cursorScale = script[i][8];
                    GameCanvas.startTransition((byte)7);
                    stop();
                    return;
                } else {
                    // Level too low: the script runs from the command after this node.
                    pc = i;
                    step();
                    return;
                }
            }
            if (script[i][0] == 11 && script[i][1] == tile) {
                // 等级达标从该命令继续，否则跳过若干条命令
                if (script[i][2] <= GameCanvas.playerLevel) {
                    // Both branches set state 1 and scene 9. They differ only in where the script
                    // resumes.
                    state = 1;
                    GameCanvas.setScene((byte)9);
                    pc = i;
                    step();
                } else {
                    state = 1;
                    GameCanvas.setScene((byte)9);
                    // Byte 3 is a skip count. With i = 5 and byte 3 = 4, pc becomes 9 and step()
                    // resumes at command 10.
                    pc = i + script[i][3];
                    step();
                }
                return;
            }
        }
    }

    // 触发式事件：将当前脚本从触发 ID 开始执行
    public static void triggerEvent(byte key) {
        for (int i = 0; i < scriptLength; i++) {
            // The first type-14 command with this key is the start point. The script runs from the
            // next command with state 1, scene 9 and Resources state 3.
            if (script[i][0] == 14 && script[i][1] == key) {
                state = 1;
                GameCanvas.setScene((byte)9);
                Resources.setState((byte)3);
                pc = i;
                step();
                return;
            }
        }
    }

    // 脚本执行主循环：running 为真时逐条执行命令
    public static void run() {
        // Each pass waits 10 via GameCanvas.sleepFor before it runs the command at pc. A command
        // either calls step() to keep looping or stop() to hand control back.
        while (running) {
            GameCanvas.sleepFor(10);
            switch (script[pc][0]) {
                // 读取脚本状态，决定后续切换到哪个场景
                case 0:
                    // Type 0 is a section header. Its byte 1 becomes state and decides whether the
                    // section ends (0), runs for the current level (1 or 3), or starts a battle
                    // (2).
                    GameCanvas.choiceIndex = -1;
                    state = script[pc][1];
                    switch (state) {
                        case 0:
                            GameData.renderUnits(false);
                            GameData.snapshotHistory();
                            GameCanvas.setScene((byte)10);
                            stop();
                            return;
                        case 1:
                        case 3:
                            // The header is for another level. seekNextCommand skips ahead to the
                            // next type-0 header and decides from there.
                            if (script[pc][2] != GameCanvas.playerLevel) {
                                seekNextCommand(false);
                                return;
                            } else {
                                if (script[pc].length > 3) {
                                    // Bytes 3–6 give a world point, and the camera is placed so
                                    // that point is at the centre of the 240×320 screen. For
                                    // example, (300, 400) gives a camera at (180, 240) before
                                    // setCamera clamps it.
                                    Layout.setCamera(Bytes.join(script[pc][3], script[pc][4]) - 120, Bytes.join(script[pc][5], script[pc][6]) - 160);
                                } else {
                                    GameData.renderUnits(true);
                                }
                                GameCanvas.setScene((byte)9);
                                step();
                                return;
                            }
                        case 2: // 设置战斗参数后切换到场景 7
                            GameCanvas.gameOver = true;
                            // Bytes 2–5 hold the battle settings: the enemy count and three boss
                            // ids, in that order.
                            BattleScreen.maxEnemies = script[pc][2];
                            BattleScreen.bossIds[0] = script[pc][3];
                            BattleScreen.bossIds[1] = script[pc][4];
                            BattleScreen.bossIds[2] = script[pc][5];
                            GameCanvas.startTransition((byte)7);
                            stop();
                            return;
                    }
                    break;

                    // 设定镜头目标：若时长为 0 直接对位移动，否则分步移动
                case 1: {
                        // The target point minus half the screen (120, 160) is clamped first. Any
                        // per-frame step is then worked out against a reachable camera position.
                        int cx = Layout.clampX(Bytes.join(script[pc][1], script[pc][2]) - 240 / 2);
                        int cy = Layout.clampY(Bytes.join(script[pc][3], script[pc][4]) - 320 / 2);
                        byte time = script[pc][5];
                        if (time == 0) {
                            Layout.setCamera(cx, cy);
                            step();
                        } else {
                            // Integer step per frame. For example, a 100-pixel gap over 4 frames
                            // moves 25 per frame. Layout.updatePan calls step() when the frames
                            // run out.
                            Layout.pan((cx - Layout.cameraX()) / time,
                                    (cy - Layout.cameraY()) / time, time);
                            stop();
                        }
                    }
                    break;

                case 2: // 显示台词：按说话者编号载入头像并拼接名字
                    // Byte 1 is the speaker and byte 2 indexes texts. Negative codes are fixed
                    // speakers or unnamed lines. Codes -4 and -5 add a label but leave the
                    // portrait unchanged.
                    switch (script[pc][1]) {
                        case -1:
                            MainMenuScreen.portrait = Resources.loadImage("/u/0");
                            dialogText = GameData.heroNames[0] + "：" + texts[script[pc][2]];
                            break;
                        case -2:
                            MainMenuScreen.portrait = Resources.loadImage("/u/1");
                            dialogText = texts[script[pc][2]];
                            break;
                        case -3:
                            MainMenuScreen.portrait = Resources.loadImage("/u/2");
                            dialogText = GameData.heroNames[2] + "：" + texts[script[pc][2]];
                            break;
                        case -4:// 系统提示
                            dialogText = "系统提示：" + texts[script[pc][2]];
                            break;
                        case -5:// 任务提示
                            dialogText = "任务提示：" + texts[script[pc][2]];
                            break;
                        case -6:
                        case -7:// 无名称输出
                            dialogText = texts[script[pc][2]];
                            break;
                        default:
                            if (script[pc][1] == 0) {
                                MainMenuScreen.portrait = Resources.loadImage("/u/3");
                            } else if (script[pc][1] == 19) {
                                MainMenuScreen.portrait = Resources.loadImage("/u/4");
                            }
                            // A non-negative speaker indexes the names table directly. Codes 0 and
                            // 19 also swap the portrait, while other codes keep the current one.
                            dialogText = names[script[pc][1]] + "：" + texts[script[pc][2]];
                            // shopAfterDialog is raised only in state 0, and only for speakers 6, 10
                            // or 12.
                            if (state == 0 && (script[pc][1] == 6 || script[pc][1] == 10 || script[pc][1] == 12)) {
                                GameCanvas.shopAfterDialog = true;
                            }
                            break;
                    }
                    GameCanvas.showDialog(dialogText, script[pc][1]);
                    // The dialog stays up with taskPending set. The script waits stopped until
                    // something calls step().
                    GameCanvas.taskPending = true;
                    stop();
                    // 弹出对话同时在说话角色处显示当前精灵
                    if (!GameCanvas.flyerMode) {
                        for (int j = 0; j < Resources.spriteCount; j++) {
                            if (Resources.sprites[j].actorId == script[pc][1]) {
                                if (Resources.sprites[j].isActive()) {
                                    Resources.flyer.setPosition(Resources.sprites[j].posX - 10, Resources.sprites[j].posY - 30, (byte)8);
                                    Resources.flyer.setActive(true);
                                }
                                break;
                            }
                        }
                    }
                    break;

                    // 返回场景 10：记录快照并结束当前剧情
                case 4:
                    // Type 4 closes the section the same way a state-0 header does, but without
                    // renderUnits. It also clears taskPending so nothing waits on a dialog.
                    state = 0;
                    GameData.snapshotHistory();
                    GameCanvas.setScene((byte)10);
                    GameCanvas.taskPending = false;
                    stop();
                    break;

                    // 奖励结算：物品/金币弹窗，等待后续继续
                case 5:
                    // Subtype 0 passes bytes 2–4 to the item popup. Subtype 1 joins bytes 2–3 into
                    // one money amount.
                    GameCanvas.taskPending = true;
                    switch (script[pc][1]) {
                        case 0:
                            GameCanvas.showItemReward(script[pc][2], script[pc][3], script[pc][4]);
                            stop();
                            break;
                        case 1:
                            GameCanvas.showMoneyReward(Bytes.join(script[pc][2], script[pc][3]));
                            stop();
                            break;
                    }
                    break;

                    // 设置等级：超出标签数时直接写入并继续，否则交给画布处理
                case 7:
                    // For example, with tagCount 5, a value of 7 is stored at once and the script
                    // goes on. A value of 3 goes through GameCanvas.showTaskUpdate, and the script
                    // waits.
                    if (script[pc][1] >= tagCount) {
                        GameCanvas.playerLevel = script[pc][1];
                        step();
                        return;
                    } else {
                        GameCanvas.showTaskUpdate(script[pc][1]);
                        GameCanvas.taskPending = true;
                        stop();
                    }
                    break;

                    // 脚本跳转：先判等级是否允许，不允许则继续下一条
                case 8:
                    // Same jump check as in triggerTileEvent, except that a level that is too
                    // low just moves on to the next command.
                    if (script[pc][3] <= GameCanvas.playerLevel) {
                        if (!GameCanvas.canProceed()) {
                            stop();
                            return;
                        }
                        GameCanvas.stageId = script[pc][2];
                        GameData.cursorX = Bytes.join(script[pc][4], script[pc][5]);
                        GameData.cursorY = Bytes.join(script[pc][6], script[pc][7]);
                        GameData.cursorScale = script[pc][8];
                        GameCanvas.startTransition((byte)7);
                        stop();
                        return;
                    } else {
                        step();
                        break;
                    }

                // Bytes: 1 is the sprite key, 2 is the animation (negative keeps the current one),
                // and 3 is the camera-follow flag. The matched sprite's index becomes targetIndex,
                // with a one-frame effectTimer.
                case 9: // 角色出场：可选设置动画，记录镜头跟随标志
                    for (int i = 0; i < Resources.spriteCount; i++) {
                        if (Resources.sprites[i].actorId == script[pc][1]) {
                            if (script[pc][2] >= 0) {
                                Resources.sprites[i].setAnimation(script[pc][2]);
                            }
                            GameCanvas.followCamera = script[pc][3];
                            Resources.sprites[i].setActive(true);
                            GameCanvas.targetIndex = (byte)i;
                            GameCanvas.effectTimer = 1;
                            GameCanvas.animWaitActive = true;
                            // Compares the sprite's array index with the first unit slot. In
                            // flyer mode, the current sprite takes that position and the mode
                            // is switched off.
                            if (GameCanvas.targetIndex == GameData.partyIds[0]) { // 首个单位槽位出场时同步当前精灵
                                if (GameCanvas.flyerMode) {
                                    Resources.flyer.setX(Resources.sprites[i].posX);
                                    Resources.flyer.setY(Resources.sprites[i].posY);
                                    Resources.setState((byte)3);
                                    GameCanvas.flyerMode = false;
                                }
                                GameData.snapshotHistory();
                            }
                            stop();
                            return;
                        }
                    }
                    break;
                // Bytes 2–5 are the target x and y, 6 is the animation, 7 is the frame count and 8
                // is the follow flag. A frame count of 0 or less places the sprite at once.
                case 10:// 角色移动：时长为 0 立即定位，否则按帧平移
                    for (int i = 0; i < Resources.spriteCount; i++) {
                        if (Resources.sprites[i].actorId == script[pc][1]) {
                            if (script[pc][6] >= 0) {
                                Resources.sprites[i].setAnimation(script[pc][6]);
                            }
                            GameCanvas.effectTimer = script[pc][7];
                            GameCanvas.followCamera = script[pc][8];
                            if (GameCanvas.effectTimer <= 0) {
                                Resources.sprites[i].setX(Bytes.join(script[pc][2], script[pc][3]));
                                Resources.sprites[i].setY(Bytes.join(script[pc][4], script[pc][5]));
                                if (GameCanvas.followCamera == 0) {
                                    // Follow flag 0 centres the camera on the placed sprite, using
                                    // the same 120/160 half-screen offsets.
                                    Layout.setCamera(Resources.sprites[i].posX - 120, Resources.sprites[i].posY - 160);
                                }
                                Resources.sprites[i].setActive(true);
                                step();
                                return;
                            } else {
                                GameCanvas.targetIndex = (byte)i;
                                // Per-frame step cast to short. For example, going from x 100 to
                                // 200 over 5 frames gives effectX 20.
                                GameCanvas.effectX = (short)((Bytes.join(script[pc][2], script[pc][3]) - Resources.sprites[i].posX) / GameCanvas.effectTimer);
                                GameCanvas.effectY = (short)((Bytes.join(script[pc][4], script[pc][5]) - Resources.sprites[i].posY) / GameCanvas.effectTimer);
                                GameCanvas.spriteMoveActive = true;
                                stop();
                                // This break leaves the search loop, and the outer break then
                                // leaves the switch. running is already false, so run() exits.
                                break;
                            }
                        }
                    }
                    break;

                case 11:// 等级检查，未达标则跳过若干条命令
                    // Scene 9 is set in both cases. The level in byte 2 decides between the next
                    // command and a skip of byte 3 commands.
                    if (script[pc][2] <= GameCanvas.playerLevel) {
                        GameCanvas.setScene((byte)9);
                        step();
                        break;
                    } else {
                        GameCanvas.setScene((byte)9);
                        // For example, pc 5 with byte 3 = 3 gives pc 8, and step() resumes at
                        // command 9.
                        pc += script[pc][3];
                        step();
                        break;
                    }

                case 13: // 将当前精灵定位到目标角色处
                    for (byte i = 0; i < Resources.spriteCount; i++) {
                        if (Resources.sprites[i].actorId == script[pc][1]) {
                            // The marker is placed at the same offsets as for a dialog, with byte
                            // 2 passed as the last setPosition argument. targetIndex is set to -99
                            // rather than to a sprite index.
                            Resources.flyer.setPosition(Resources.sprites[i].posX - 10, Resources.sprites[i].posY - 30, script[pc][2]);
                            Resources.flyer.setActive(true);
                            GameCanvas.targetIndex = -99;
                            GameCanvas.effectTimer = 1;
                            GameCanvas.animWaitActive = true;
                            stop();
                            return;
                        }
                    }
                    break;

                case 15:// 隐藏角色
                    for (int i = 0; i < Resources.spriteCount; i++) {
                        // Hides only the first sprite whose actorId matches, then continues.
                        if (Resources.sprites[i].actorId == script[pc][1]) {
                            Resources.sprites[i].setActive(false);
                            step();
                            return;
                        }
                    }
                    break;

                case 17:// 加入单位：编号以负数记录
                    // Unit ids are stored negated and offset by one. Byte 0 becomes -1, and byte 2
                    // becomes -3.
                    GameData.addUnit((byte)-(script[pc][1] + 1));
                    step();
                    break;

                case 18:// 移除单位
                    // The second argument is true only when byte 2 is 0.
                    GameData.removeUnit((byte)-(script[pc][1] + 1), script[pc][2] == 0);
                    step();
                    break;

                case 19:// 显示奖励并等待
                    // Byte 2 is multiplied by 1000. For example, 3 becomes 3000.
                    GameCanvas.showExpReward((byte)-(script[pc][1] + 1), script[pc][2] * 1000);
                    GameCanvas.taskPending = true;
                    stop();
                    break;

                case 20: // 参数为 2 时切换到场景 15，否则记录标题状态
                    // Value 2 switches to scene 15 and waits. Any other value is stored in
                    // titleState, and the script goes on.
                    if (script[pc][1] == 2) {
                        GameCanvas.setScene((byte)15);
                        stop();
                        break;
                    } else {
                        GameCanvas.titleState = script[pc][1];
                        step();
                        break;
                    }
            }
        }
    }


    // 在脚本中寻找下一条状态命令（类型 0），并按状态切换场景
    public static void seekNextCommand(boolean renderFlag) {
        // Scans forward from pc+1 to the next type-0 header. Headers with states other than 0, 1
        // or 3 are passed over and the scan continues.
        GameCanvas.choiceIndex = -1;
        for (int i = pc + 1; i < scriptLength; i++) {
            if (script[i][0] == 0) {
                // GameCanvas.loadedStage applies to one header only. It folds that header's state
                // into either 3 or 0, and then it is cleared.
                if (GameCanvas.loadedStage) { // 强制模式下只区分状态 3 与状态 0
                    if (script[i][1] == 3) {
                        state = 3;
                    } else {
                        state = 0;
                    }
                    GameCanvas.loadedStage = false;
                } else {
                    state = script[i][1];
                }
                switch (state) {
                    case 0: // 渲染单位并切场景，中断脚本等待输入
                        pc = i;
                        GameData.renderUnits(renderFlag);
                        GameCanvas.setScene((byte)10);
                        stop();
                        return;
                    case 1:
                    case 3:
                        if (script[i][2] != GameCanvas.playerLevel) {
                            pc = i;
                            // Level mismatch: the search starts again from this header, so a run
                            // of headers for other levels is walked one after another. Recursion
                            // depth grows with the number of headers skipped.
                            seekNextCommand(renderFlag);
                            return;
                        } else {
                            if (script[i].length > 3) {
                                Layout.setCamera(Bytes.join(script[i][3], script[i][4]) - 240/2, Bytes.join(script[i][5], script[i][6]) - 320/2);
                            } else {
                                GameData.renderUnits(true);
                            }
                            pc = i;
                            GameCanvas.setScene((byte)9);
                            step();
                            return;
                        }
                    }
                }
            }
        // 超范围则将指针置为 -1，避免脚本再继续
        pc = -1;
    }

    // 清空运行状态，保证下次加载脚本时从头开始
    public static void reset() {
        // names and tags stay cached. Only the chapter's texts and script are cleared.
        pc = -1;
        stringCount = 0;
        texts = null;
        scriptLength = 0;
        script = null;
    }

    // 依次读取名字表、标签表、文本表、脚本数据
    public static void loadChapter() {
        // Names and tags are loaded only once. Texts and script are reloaded for the current
        // stageId, so stage 3 reads /s/d3.hy and then /s/e3.hy.
        if (Sprites.names == null) {
            Sprites.names = Sprites.readStringTable("n");
        }
        if (Sprites.tags == null) {
            Sprites.tags = Sprites.readStringTable("t");
            // For example, a 10-entry tag table gives tagCount 5.
            Sprites.tagCount = (short)(tags.length >> 1);
        }
        Sprites.readTexts("d" + GameCanvas.stageId);
        Sprites.readScript("e" + GameCanvas.stageId);
    }

    // 从 /s 目录读取字符串列表：首字节为条数，其后依次 readUTF
    private static String[] readStringTable(String s) {
        String[] temp = null;
        try {
            // The count is one unsigned byte, so a table holds at most 255 strings. An IOException
            // is swallowed, leaving null or a partly filled array.
            DataInputStream in = new DataInputStream(s.getClass().getResourceAsStream("/s/" + s + ".hy"));
            temp = new String[in.readUnsignedByte()];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (IOException ignored) {}

        return temp;
    }

    // 读取脚本数据：首字节为条数，每条先读长度再逐字节 readByte
    private static void readScript(String s) {
        DataInputStream in;
        // pc and state are reset before reading, so a newly loaded script always starts fresh from
        // command 0.
        pc = -1;
        state = -1;
        int x;
        try {
            in = new DataInputStream(s.getClass().getResourceAsStream("/s/" + s + ".hy"));
            scriptLength = in.readUnsignedByte();
            script = new byte[scriptLength][];
            for (int i = 0; i < script.length; i++) {
                // Each command is prefixed by its own unsigned-byte length, 0–255, followed by
                // that many signed bytes.
                x = in.readUnsignedByte();
                script[i] = new byte[x];
                for (int j = 0; j < script[i].length; j++) {
                    script[i][j] = in.readByte();
                }
            }
            in.close();
            System.gc();
        } catch (IOException ignored) {}
    }

    // 读取剧情文本：逐行 readUTF，供 showDialog 展示
    private static void readTexts(String s) {
        DataInputStream in;
        try {
            in = new DataInputStream(s.getClass().getResourceAsStream("/s/" + s + ".hy"));
            // The text count is one unsigned byte, and case 2 indexes the array with byte 2 of a
            // dialog command.
            stringCount = in.readUnsignedByte();
            texts = new String[stringCount];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (IOException ignored) {}
    }
}
