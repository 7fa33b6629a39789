/*
 * Runs a turn-based battle in which heroes and up to three enemies fill time gauges, and the first
 * unit to reach 1000 acts: a hero through a command menu, an enemy on its own. update drives a
 * byte state machine with these states: -1 waiting, 0 to 4 menus and target picks, 5 and 6 waiting
 * on the item and shop scenes, 7 playing an action, 10 fleeing, 11 rewards and 12 defeat. paint
 * draws the field and then the overlay for the current state. Attacks, heals and item uses go
 * through calculateDamage, which fills damageDealt per target slot. executeAction or a cast method
 * then waits on sprite animations before it changes HP, checks for victory or defeat and resets
 * the actor's gauge. Enemy stats come from static tables read by loadBattleData and loadBossData,
 * and the reward list built in createUnits is paid out one step at a time in state 11.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
  /**
   * Current battle state. setState writes it and sets menuTitle, and update and paint both switch
   * on it. States with no case in paint, such as 5, 6, 10 and 12, draw only the base field.
   */
  private byte state;
  /**
   * Kind of action in progress, read by calculateDamage, executeAction and drawHitFlash: 0 hero
   * strike, 10 enemy strike, 1 and 2 hero skill or item on one or all enemies, -1 and -2 hero heal
   * or item on one or all heroes, 11 and 12 enemy skill on one or all heroes, 8 and 9 enemy heal
   * on all enemies or on itself, and -100 while a menu is open.
   */
  public static int actionType;
  /**
   * Slot indices on each side, where 100 is the all-targets sentinel that tests such as
   * selectedHero > heroCount detect. The saved pair records the actor and target when a turn or
   * menu starts, and every cancel path copies it back.
   */
  private int selectedHero = -1, savedHero = -1, selectedEnemy = -1, savedEnemy = -1;
  /**
   * Cycles from 0 to 15 in the menu states, so animFrame >> 3 yields 0 or 1, the one-pixel bob of
   * the target markers.
   */
  private byte animFrame = 0;
  private String menuTitle = "";
  /**
   * Skill list state for state 3: the number of skills for the hero type, how many are unlocked at
   * the hero's level, the first visible row (three rows fit) and the highlighted row.
   */
  private byte skillListSize, unlockedSkillCount, scrollTop, skillCursor;
  /**
   * Item in use, encoded as category * 100 + index into GameData.itemStats, so 203 means
   * itemStats[2][3]. -1 means no item, and setState clears it for states -1, 1, 11 and 12.
   */
  public static short pendingItem = -1;
  /**
   * skillId indexes GameData.skillData for the current action and is also passed as the overlay
   * animation in the hero-cast paths; skillVariant is the enemy skill's overlay animation.
   */
  public byte skillId = -1, skillVariant = -1;
  /**
   * False during the first phase of a cast, while the caster's animation plays; true once overlays
   * are started and the cast is waiting on them before it changes HP.
   */
  private boolean awaitingTarget = false;
  /**
   * Name of a skill unlocked on the last level-up, or the string "null" when findSkillName found
   * none.
   */
  private String learnedSkillName = "";
  /**
   * Reward-screen sub-steps: -1 idle, 0 armed, above 0 showing. handleRewards advances them by one
   * on each confirm press.
   */
  private byte learnTimer = -1, levelUpTimer = -1;
  /**
   * Set by tryRetreat when it opens the menu after a defeat, so that the next pass transitions
   * away instead; onDefeat and restoreAfterBattle clear it.
   */
  public static boolean rewardPending = false;
  /**
   * shakeScreen is set by specials 21 to 23. It hides the background and jitters the units each
   * paint until setState moves to state -1, 1, 11 or 12. criticalHit selects the critical popup in
   * drawHitFlash.
   */
  private boolean shakeScreen = false, criticalHit = false;
  /**
   * flashTimer counts painted frames of the number popup: -1 is off, 0 starts it, frames up to 8
   * are hidden and frames 9 to 40 are drawn. menuIndex is the command cursor (2 attack, 3 skill, 4
   * item, 5 shop, 6 flee, 7 special), and savedMenuIndex restores it when a submenu is cancelled.
   */
  private byte flashTimer = 0, menuIndex = 0, savedMenuIndex = 0;
  /**
   * True when the acting hero's column 6 is at least 100; this enables entry 7 of the command
   * menu.
   */
  private boolean masteryFull = false;
  /**
   * Chooses enemy rows and levels in generateEnemy; it must hold the right value before start
   * runs.
   */
  public static byte enemyTier;
  /**
   * Enemy offsets from the battle origin, indexed [enemyCount - 1][slot] as {x, y}. Enemies stand
   * left of centre, and allyOffsets mirrors them to the right for heroes.
   */
  private final byte[][][] enemyOffsets =
  {{{-50, 35}},
  {{-40, 15}, {-60, 55}},
  {{-30, 0}, {-50, 35}, {-70, 70}}};
  private final byte[][][] allyOffsets =
  {{{50, 35}},
  {{60, 15}, {40, 55}},
  {{30, 0}, {50, 35}, {70, 70}}};
  /**
   * Screen centre (120, 160) shifted by the layout camera; every unit offset is added to it.
   */
  private int originX, originY;
  /**
   * unitSlots equals heroCount + enemyCount. It is both the number of effect overlays and the
   * units index of the first hero overlay.
   */
  private byte enemyCount, heroCount, unitSlots;
  private Image background, footerImage, targetMarker;
  /**
   * Gauge icons: the hero-type entries are picked by GameData.partyIds value, entry 3 marks an
   * enemy and entry 4 a targeted enemy.
   */
  private Image[] skillIcons = new Image[5];
  private Image[] heroPortraits = new Image[3];
  /**
   * Per-enemy arrays hold 3 entries, the largest count in the offset tables.
   */
  private byte[] enemyNameIds = new byte[3];
  private byte[] enemyLevels = new byte[3];
  private short[] enemySpeed = new short[3];
  private short[] heroSpeed = new short[3];
  /**
   * Gauges run from 0 to 1000. Each tickGauges call adds the matching speed, and a unit acts when
   * its gauge reaches 1000.
   */
  private short[] enemyGauge = new short[3];
  private short[] heroGauge = new short[3];
  /**
   * Per-slot result of calculateDamage: damage or healing, or 0 for a miss or an untargeted slot.
   * Hero and enemy actions share this array, indexed by the target's slot on its own side.
   */
  private short[] damageDealt = new short[3];
  // heroes, then enemies, then one effect overlay per hero and per enemy
  private Sprite units[];
  /**
   * Permutation of units indices; sortDrawOrder orders it so lower sprites are drawn later.
   */
  private byte[] drawOrder;
  /**
   * Command menu sprites: panel 1 is shown only when masteryFull, and panel 2's animation is set
   * to menuIndex to act as the cursor.
   */
  private Sprite[] uiPanels = new Sprite[3];
  private String[] enemyNames = new String[3];
  /**
   * Per-enemy stat rows. Column 4 is current HP; 0 and 1 feed enemy strike and skill damage; 2 and
   * 3 reduce hero damage; 5 is miss chance, 6 speed, 7 critical chance, 8 the chance of a strike
   * over a skill, and 9 to 13 pick the skill. Boss rows also carry sprite id, level and rewards in
   * columns 14 to 20.
   */
  private short[][] enemyStats = new short[3][];
  private short[] enemyMaxHp = new short[3];
  /**
   * Flee roll inputs: heroPowerSum totals the hero levels, and enemyPowerSum totals the hero
   * levels plus the enemy levels.
   */
  private short heroPowerSum = 0, enemyPowerSum = 0;
  /**
   * Reward list: one experience entry per hero, then gold at index heroCount, then one item code
   * per drop. generateEnemy and setupSpecialRewards grow it by copying into a longer array.
   */
  private short[] rewards;
  /**
   * Levels each hero gains from its experience, taken from GameData.predictLevelGain; the reward
   * screen counts them down.
   */
  private byte[] expLeft;
  /**
   * rewardIndex is -1 for the victory banner and then walks the rewards list; rewardSlots is that
   * list's final length.
   */
  private byte rewardSlots, rewardIndex;
  /**
   * Experience rewards as first computed; restoreAfterBattle uses them to undo the zeroing done
   * when a hero falls.
   */
  private short[] initialRewards = new short[3];
  /**
   * Levels shown on the reward screen, raised one at a time while expLeft counts down.
   */
  private byte[] heroLevels;
  /**
   * Defaults until loadBattleData reads the real counts. skillNameCount is the row count of
   * nameTable, statTable, modTable and dropTable.
   */
  private static byte skillNameCount = 26, statCount = 11;
  private static short[][] statTable;
  private static byte modCount = 5;
  /**
   * Per-level growth added to the first modCount stats of a generated enemy.
   */
  private static byte[][] modTable;
  private static byte dropCount = 15;
  /**
   * Item codes each enemy row can drop, in the same category * 100 + index form as pendingItem.
   */
  private static short[][] dropTable;
  private static String[] nameTable;
  private static String[] bossNames;
  private static short[][] bossStats;
  private static byte bossStatCount = 21, bossCount = 7;
  /**
   * Boss row to load for each enemy slot when GameCanvas.gameOver is set; it is filled in before
   * start.
   */
  public static byte[] bossIds = new byte[3];
  /**
   * Enemy count used when GameCanvas.gameOver is set.
   */
  public static byte maxEnemies = -1;

  /**
   * Must run before paint or update. initBattle builds the images, units and rewards that the
   * other methods index, state -1 starts the gauges and both cursors start at slot 0.
   */
  public final void start()
  {
    // Clears any message left over from the previous scene, so update is not paused at once.
    MainMenuScreen.messageShown = false;
    this.initBattle();
    this.setState((byte) -1);
    this.selectedEnemy = 0;
    this.selectedHero = 0;
  }

  /**
   * Draws in layers: background and footer box, hero portraits and stat panels, top title, units,
   * enemy HP bars and gauge track, then the overlay for the current state, and last any message
   * box.
   */
  public final void paint(Graphics canvas)
  {
    HudPainter.fillScreen(canvas, 0);
    // The background is skipped while shaking, and paintUnitsLayer jitters the canvas instead.
    if(!shakeScreen)
      canvas.drawImage(background, 0, 250, Graphics.BOTTOM | Graphics.LEFT);
    HudPainter.drawCornerBox(canvas, 0, 250, 240, 70, 0);
    // Each hero gets a 73-pixel column starting at x 12: the portrait at y 255 and the stats panel
    // at y 275.
    for(int i=0; i<heroCount; i++)
    {
      HudPainter.resetClip(canvas);
      canvas.drawImage(heroPortraits[i], 12 + 73 * i + 10, 255, 0);
      HudPainter.drawStatsPanel(canvas, footerImage, 12 + 73 * i, 275, GameData.partyIds[i]);
    }
    HudPainter.drawCornerBox(canvas, 0, 0, 240, 30, 0);
    HudPainter.drawText(canvas, menuTitle, 6, 16 - FontInfo.baseline, 0, 16439945);
    // Units are drawn after the panels and before the HP bars and gauges, so the bars overlay the
    // sprites.
    this.paintUnitsLayer(canvas);
    this.drawEnemyHp(canvas);
    this.drawGauges(canvas, 75);
    // States 0 and 1 bob the hero marker. State 2 bobs the enemy marker and keeps a still
    // highlight on the hero gauge icon.
    switch(state)
    {
    case 0:
      this.drawTargets(canvas, 75, true, animFrame >> 3, false, -1);
      break;
    case 1:
      this.drawTargets(canvas, 75, true, animFrame >> 3, false, -1);
      // State 1 also shows the three command panels.
      for(int i=0; i<3; i++)
        this.uiPanels[i].draw(canvas);
      break;
    case 2:
      this.drawTargets(canvas, 75, true, -1, true, animFrame >> 3);
      break;
    case 3:
      this.drawSkillMenu(canvas, GameData.partyIds[this.selectedHero]);
      break;
    case 4:
      drawInfoPanel(canvas, GameData.partyIds[this.selectedHero]);
      break;
    case 7:
      this.drawHitFlash(canvas);
      break;
    case 11:
      this.drawRewards(canvas);
      break;
    default:
      break;

    }
    MainMenuScreen.paintMessage(canvas);
  }

  /**
   * Runs one game tick. It returns at once while a message is up, so the battle pauses until the
   * message is dismissed.
   */
  public final void update()
  {
    if(MainMenuScreen.messageShown)
      return;
    switch(this.state)
    {

      case -1:
        tickGauges();
        break;
      case 0:
        // animFrame wraps after 15, so animFrame >> 3 switches between 0 and 1 every eight ticks.
        this.animFrame++;
        if(this.animFrame > 15)
          this.animFrame = 0;
        this.handleHeroMenu();
        break;
      case 1:
        this.animFrame++;
        if(this.animFrame > 15)
          this.animFrame = 0;
        this.handleCommandMenu();
        break;
      case 2:
        this.animFrame++;
        if(this.animFrame > 15)
          this.animFrame = 0;
        this.handleEnemyMenu();
        break;
      case 3:
        this.handleSkillMenu();
        break;
      case 4:
        this.handleMagicMenu();
        break;
      // Back from the shop scene: reopen the command menu at the saved entry.
      case 6:
        this.setAttackMenu(false);
        this.setState((byte) 1);
        break;
      // Back from the item scene. actionType and pendingItem are public static, and their values
      // at this point choose the path: -1 picks a hero target with skillId 2 as the overlay
      // animation, 1 picks an enemy target with an animation derived from the item index, and any
      // other value drops the item and reopens the menu.
      case 5:
        if(actionType == -1)
        {
          this.savedHero = this.selectedHero;
          this.skillId = 2;
          this.setState((byte) 0);
        }
        else if(actionType == 1)
        {
          this.savedHero = this.selectedHero;
          // Example: pendingItem 203 gives GameData.itemTypeBase + 3.
          this.skillId = (byte) (GameData.itemTypeBase + pendingItem % 100);
          this.setState((byte) 2);
        }
        else
        {
          pendingItem = -1;
          this.setAttackMenu(false);
          this.setState((byte) 1);
        }
        break;
      case 7:
        this.executeAction();
        break;
      // Flee: roll between 0 and enemyPowerSum and fail if the roll exceeds heroPowerSum. Heroes
      // at levels 10 and 8 against enemies at 9 and 11 give 18 and 38, so rolls from 19 to 38
      // fail. A failure empties the hero's gauge, and either result returns to waiting.
      case 10:
        if(Bytes.randomBetween(0, this.enemyPowerSum) > this.heroPowerSum)
        {
          MainMenuScreen.showMessage("逃跑失败", 16439945);
          this.heroGauge[this.selectedHero] = 0;
        }
        else
        {
          MainMenuScreen.showMessage("成功逃跑", 16439945);
          GameCanvas.startTransition((byte) 14);
        }
        this.setState((byte) -1);
        break;
      case 11:
        this.handleRewards();
        break;
      // Defeat: tryRetreat runs on each tick once the defeat message has been dismissed.
      case 12:
        tryRetreat();
    }
  }

  /**
   * Resets the skill list for a hero type; the cursor and scroll start at the top each time the
   * menu opens.
   */
  private void setSkillList(byte heroType)
  {
    this.unlockedSkillCount = countUnlockedSkills(heroType);
    this.scrollTop = 0;
    this.skillCursor = 0;
    this.skillListSize = (byte) GameData.skillIdsByType[heroType].length;
  }

  /**
   * Scans from the last skill down and returns one past the highest index whose required level
   * (skillData column 0) the hero meets. Every skill before that index counts as unlocked.
   * Example: requirements {1, 5, 12} at level 7 give 2. It returns 0 when even the first skill is
   * locked.
   */
  private static byte countUnlockedSkills(byte heroType)
  {
    for(byte i=(byte) (GameData.skillIdsByType[heroType].length - 1); i>=0; i--)
      if(GameData.getLevel(heroType) >= GameData.skillData[GameData.skillIdsByType[heroType][i]][0])
        return (byte) (i + 1);
    return 0;
  }

  /**
   * Draws three rows from scrollTop. Rows at or past unlockedSkillCount show a grey placeholder,
   * and when one of them is highlighted its required level replaces the cost and kind.
   */
  private void drawSkillMenu(Graphics canvas, byte heroType)
  {
    HudPainter.drawCornerBox(canvas, 55, 88, 130, 144, 0);
    HudPainter.drawButton(canvas, 60, 174, 120, 54, 0);
    // Scroll indicator for skillCursor out of skillListSize.
    HudPainter.drawValueBar(canvas, 170, 93, 8, 73, this.skillListSize, this.skillCursor, 0);
    // Row y is 93 plus 27 per row below scrollTop; with scrollTop 2, skill 3 sits in the second
    // row at y 120.
    for(int i=this.scrollTop; i<this.scrollTop + 3; i++)
    {
      if(i >= this.unlockedSkillCount)
      {
        HudPainter.drawButton(canvas, 60, 93 + (i - this.scrollTop) * 27, 106, 26, this.skillCursor == i ? 3 : 2);
        HudPainter.drawText(canvas, "[未知]", 113, 106 - FontInfo.baseline + (i - this.scrollTop) * 27, Graphics.TOP | Graphics.HCENTER, 11184810);
      }
      else
      {
        HudPainter.drawButton(canvas, 60, 93 + (i - this.scrollTop) * 27, 106, 26, this.skillCursor == i ? 1 : 0);
        HudPainter.drawText(canvas, GameData.skillNames[GameData.skillIdsByType[heroType][i]], 113, 106 - FontInfo.baseline + (i - this.scrollTop) * 27, Graphics.TOP | Graphics.HCENTER, 16439945);
      }
    }
    String description;
    if(this.skillCursor >= this.unlockedSkillCount)
    {
      description = "习得等级:" + GameData.skillData[GameData.skillIdsByType[heroType][this.skillCursor]][0] + "级";
      HudPainter.drawText(canvas, description, 65, 201 - FontInfo.baseline, Graphics.TOP | Graphics.LEFT, 16439945);
      return;
    }
    // For an unlocked skill, skillData column 4 is the energy cost and column 2 the target kind
    // shown below it.
    description = "消耗元气:" + GameData.skillData[GameData.skillIdsByType[heroType][this.skillCursor]][4];
    HudPainter.drawText(canvas, description, 65, 200, Graphics.BOTTOM | Graphics.LEFT, 16439945);
    switch(GameData.skillData[GameData.skillIdsByType[heroType][this.skillCursor]][2])
    {
    case -2:
      description = "群体回复技能";
      break;
    case -1:
      description = "单体回复技能";
      break;
    case 1:
      description = "单体伤害技能";
      break;
    case 2:
      description = "群体伤害技能";
      break;
    }
    HudPainter.drawText(canvas, description, 65, 202, Graphics.TOP | Graphics.LEFT, 16439945);
  }

  /**
   * Moves the cursor with wraparound and keeps it inside the three-row window. On confirm it
   * checks that the skill is unlocked and affordable, saves the actor and target, and routes to
   * hero or enemy targeting by the skill's kind.
   */
  private void handleSkillMenu()
  {

    // Key mask 16388 steps the cursor back and scrolls up once the cursor reaches the window's top
    // row. Wrapping to the end shows the last three rows, clamped to 0 for short lists.
    if(GameCanvas.isKeyPressed(16388))
    {
      --this.skillCursor;
      if((this.scrollTop > 0) && (this.skillCursor - this.scrollTop < 1))
        --this.scrollTop;
      if(this.skillCursor < 0)
      {
        this.skillCursor = (byte) (this.skillListSize - 1);
        this.scrollTop = (byte) (this.skillListSize - 3);
        if(this.scrollTop < 0)
          this.scrollTop = 0;
      }
    }
    else
    {
      // Stepping forward scrolls once the cursor reaches the third row and more rows remain. Size
      // 5, scrollTop 0, cursor 1 to 2 gives scrollTop 1. Past the end the cursor wraps to the top.
      if(GameCanvas.isKeyPressed(33024))
      {
        ++this.skillCursor;
        if((this.scrollTop + 3 < this.skillListSize) && (this.skillCursor - this.scrollTop >= 2))
          ++this.scrollTop;
        if(this.skillCursor > this.skillListSize - 1)
        {
          this.skillCursor = 0;
          this.scrollTop = 0;
        }
        return;
      }
      // Every handler in this class treats mask 196640 as confirm.
      if(GameCanvas.isKeyPressed(196640))
      {
        if(this.skillCursor < this.unlockedSkillCount)
        {
          this.skillId = GameData.skillIdsByType[GameData.partyIds[this.selectedHero]][this.skillCursor];
          // heroStats column 5 holds energy. The cost is only checked here; calculateDamage pays
          // it.
          if(GameData.heroStats[GameData.partyIds[this.selectedHero]][5] < GameData.skillData[this.skillId][4])
          {
            MainMenuScreen.showMessage("元气不足", 16439945);
            return;
          }
          this.savedHero = this.selectedHero;
          this.savedEnemy = this.selectedEnemy;
          actionType = GameData.skillData[this.skillId][2];
          // Kinds -2 and 2 set the target to the all-targets sentinel 100; kinds -1 and 1 start on
          // the saved single target.
          switch(actionType)
          {
          case -2:
            this.selectedHero = 100;
            this.setState((byte) 0);
            break;

          case -1:
            this.selectedHero = this.savedHero;
            this.setState((byte) 0);
            break;

          case 1:
            this.selectedEnemy = this.savedEnemy;
            this.setState((byte) 2);
            break;

          case 2:
            this.selectedEnemy = 100;
            this.setState((byte) 2);
            break;
          }
        }
        else
        {
          MainMenuScreen.showMessage("未习得此技能", 16439945);
        }
      }
      else if(GameCanvas.isKeyPressed(262144))
      {
        this.selectedHero = this.savedHero;
        this.selectedEnemy = this.savedEnemy;
        this.setAttackMenu(false);
        this.setState((byte) 1);
      }
    }
  }

  /**
   * Advances flashTimer once per paint and draws a number above each target while the timer is
   * between 9 and 40, moving up one pixel per frame; at 41 it switches off. Misses, criticals and
   * normal hits use different image regions, and heals use region x 76 where damage uses x 83.
   */
  private void drawHitFlash(Graphics canvas)
  {
    if(this.flashTimer < 0)
      return;
    this.flashTimer = (byte) (this.flashTimer + 1);
    if(this.flashTimer > 40)
      this.flashTimer = -1;
    if(this.flashTimer <= 8)
      return;
    switch(actionType)
    {

    // Hero strike: damage 0 is a rolled miss, so only the miss image is shown.
    case 0:
      if(this.damageDealt[this.selectedEnemy] == 0)
      {
        HudPainter.drawImageTransformed(canvas, Resources.thumbnails[0], 144, 0, 39, 14, 0, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + 120 - 39, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] + 160 - 50 - 19 - this.flashTimer - 3);
      }
      else if(this.criticalHit)
      {
        HudPainter.drawImageTransformed(canvas, Resources.thumbnails[0], 132, 0, 12, 14, 0, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + 120 - 35, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] + 160 - 50 - 19 - this.flashTimer - 3);
        HudPainter.drawNumber(canvas, this.damageDealt[this.selectedEnemy], this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + 120 - 35 + 12, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] + 160 - 50 - 19 - this.flashTimer - 3, 0, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        HudPainter.drawImageTransformed(canvas, Resources.thumbnails[1], 83, 0, 7, 8, 0, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + 120 - 25, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] + 160 - 50 - 13 - this.flashTimer - 3);
        HudPainter.drawNumber(canvas, this.damageDealt[this.selectedEnemy], this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + 120 - 25 + 7, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] + 160 - 50 - 13 - this.flashTimer - 3, 1, Graphics.TOP | Graphics.LEFT);
      }

      break;

    // Enemy strike, drawn above the hit hero with the same three cases.
    case 10:
      if(this.damageDealt[this.selectedHero] == 0)
      {
        HudPainter.drawImageTransformed(canvas, Resources.thumbnails[0], 144, 0, 39, 14, 0, this.allyOffsets[this.heroCount - 1][this.selectedHero][0] + 120 + 5, this.allyOffsets[this.heroCount - 1][this.selectedHero][1] + 160 - 50 - 19 - this.flashTimer - 3);
      }
      else if(this.criticalHit)
      {
        HudPainter.drawImageTransformed(canvas, Resources.thumbnails[0], 132, 0, 12, 14, 0, this.allyOffsets[this.heroCount - 1][this.selectedHero][0] + 120 + 5, this.allyOffsets[this.heroCount - 1][this.selectedHero][1] + 160 - 50 - 19 - this.flashTimer - 3);
        HudPainter.drawNumber(canvas, this.damageDealt[this.selectedHero], this.allyOffsets[this.heroCount - 1][this.selectedHero][0] + 120 + 5 + 12, this.allyOffsets[this.heroCount - 1][this.selectedHero][1] + 160 - 50 - 19 - this.flashTimer - 3, 0, Graphics.TOP | Graphics.LEFT);
      }
      else
      {

        HudPainter.drawImageTransformed(canvas, Resources.thumbnails[1], 83, 0, 7, 8, 0, this.allyOffsets[this.heroCount - 1][this.selectedHero][0] + 120 + 5, this.allyOffsets[this.heroCount - 1][this.selectedHero][1] + 160 - 50 - 13 - this.flashTimer - 3);
        HudPainter.drawNumber(canvas, this.damageDealt[this.selectedHero], this.allyOffsets[this.heroCount - 1][this.selectedHero][0] + 120 + 5 + 7, this.allyOffsets[this.heroCount - 1][this.selectedHero][1] + 160 - 50 - 13 - this.flashTimer - 3, 1, Graphics.TOP | Graphics.LEFT);
      }

      break;
    // Skills on enemies: one popup per living target, or per living enemy when the target is 100.
    case 1:
    case 2:
      for(int i=0; i<this.enemyCount; i++)
        if((this.selectedEnemy == 100) || (this.selectedEnemy == i))
          if(this.enemyStats[i][4] > 0)
          {
            HudPainter.drawImageTransformed(canvas, Resources.thumbnails[1], 83, 0, 7, 8, 0, this.enemyOffsets[this.enemyCount - 1][i][0] + 120 - 25, this.enemyOffsets[this.enemyCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3);
            HudPainter.drawNumber(canvas, this.damageDealt[i], this.enemyOffsets[this.enemyCount - 1][i][0] + 120 - 25 + 7, this.enemyOffsets[this.enemyCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3, 1, Graphics.TOP | Graphics.LEFT);
          }
      break;

    // Enemy heals, in the heal region.
    case 8:
    case 9:
      for(int i=0; i<this.enemyCount; i++)
        if((this.selectedEnemy == 100) || (this.selectedEnemy == i))
          if(this.enemyStats[i][4] > 0)
          {
            HudPainter.drawImageTransformed(canvas, Resources.thumbnails[1], 76, 0, 7, 8, 0, this.enemyOffsets[this.enemyCount - 1][i][0] + 120 - 25, this.enemyOffsets[this.enemyCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3);
            HudPainter.drawNumber(canvas, this.damageDealt[i], this.enemyOffsets[this.enemyCount - 1][i][0] + 120 - 25 + 7, this.enemyOffsets[this.enemyCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3, 1, Graphics.TOP | Graphics.LEFT);
          }
      break;

    // Hero heals and items used on heroes.
    case -2:
    case -1:
      for(int i=0; i<this.heroCount; i++)
        if((this.selectedHero == 100) || (this.selectedHero == i))
          if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
          {
            HudPainter.drawImageTransformed(canvas, Resources.thumbnails[1], 76, 0, 7, 8, 0, this.allyOffsets[this.heroCount - 1][i][0] + 120 + 5, this.allyOffsets[this.heroCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3);
            HudPainter.drawNumber(canvas, this.damageDealt[i], this.allyOffsets[this.heroCount - 1][i][0] + 120 + 5 + 7, this.allyOffsets[this.heroCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3, 1, Graphics.TOP | Graphics.LEFT);
          }
      break;

    // Enemy skills on heroes.
    case 11:
    case 12:
      for(int i=0; i<this.heroCount; i++)
        if((this.selectedHero == 100) || (this.selectedHero == i))
          if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
          {
            HudPainter.drawImageTransformed(canvas, Resources.thumbnails[1], 83, 0, 7, 8, 0, this.allyOffsets[this.heroCount - 1][i][0] + 120 + 5, this.allyOffsets[this.heroCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3);
            HudPainter.drawNumber(canvas, this.damageDealt[i], this.allyOffsets[this.heroCount - 1][i][0] + 120 + 5 + 7, this.allyOffsets[this.heroCount - 1][i][1] + 160 - 50 - 13 - this.flashTimer - 3, 1, Graphics.TOP | Graphics.LEFT);
          }

    }
  }

  /**
   * When shaking, translates the canvas by a random -2 to 2 on each axis. It then draws heroes,
   * enemies and all overlays, the full length of units, in drawOrder.
   */
  private void paintUnitsLayer(Graphics canvas)
  {
    if(this.shakeScreen)
    { canvas.translate(Bytes.randomBetween(-2, 2), Bytes.randomBetween(-2, 2));
    }
    for(int i=0; i<this.heroCount + this.enemyCount + this.unitSlots; i++)
    { this.units[this.drawOrder[i]].draw(canvas);
    }
  }

  /**
   * Exchange sort of drawOrder by posY ascending, so sprites lower on screen are painted last and
   * appear in front. Callers run it after moving a sprite, such as a striker placed at its
   * target's posY + 1.
   */
  private void sortDrawOrder()
  {
    for(int i=0; i<this.heroCount + this.enemyCount + this.unitSlots - 1; i++)
    {
      for(int j=i + 1; j<this.heroCount + this.enemyCount + this.unitSlots; j++)
      {
        if(this.units[this.drawOrder[j]].posY < this.units[this.drawOrder[i]].posY)
        {
          byte temp = this.drawOrder[j];
          this.drawOrder[j] = this.drawOrder[i];
          this.drawOrder[i] = temp;
        }
      }
    }
  }

  /**
   * Draws the gauge track, 110 px wide at x 65, and one icon per living unit at x 70 + gauge / 10;
   * a gauge of 450 puts the icon at x 115. Hero icons hang above the line and enemy icons below
   * it.
   */
  private void drawGauges(Graphics canvas, int offsetY)
  {
    HudPainter.drawCornerBox(canvas, 65, offsetY - 4, 110, 8, 0);
    int goldIconIndex = 0;
    for(byte i=0; i<this.heroCount; i++)
    {
      if(GameData.heroStats[GameData.partyIds[i]][4] <= 0)
        continue;
      int goldIndex = this.heroGauge[i] / 10;
      HudPainter.drawImageMode(canvas, this.skillIcons[GameData.partyIds[i]], 0, 70 + goldIndex, offsetY, Graphics.BOTTOM | Graphics.HCENTER);
    }
    for(int i=0; i<this.enemyCount; i++)
    {
      if(this.enemyStats[i][4] <= 0)
        continue;
      int goldIndex = this.enemyGauge[i] / 10;
      HudPainter.drawImageMode(canvas, this.skillIcons[3], 0, 70 + goldIndex, offsetY, Graphics.TOP | Graphics.HCENTER);
    }
  }

  /**
   * Draws a 30-pixel HP bar above each living enemy, filled to 30 * hp / maxHp; 45 of 90 HP fills
   * 15 px.
   */
  private void drawEnemyHp(Graphics canvas)
  {
    for(int i=0; i<this.enemyCount; i++)
    {
      if(this.enemyStats[i][4] <= 0)
        continue;
      HudPainter.drawBarFrame(canvas, this.enemyOffsets[this.enemyCount - 1][i][0] + 120 - 30, this.enemyOffsets[this.enemyCount - 1][i][1] + 160 - 60,
              FontInfo.barColors[0], FontInfo.barColors[1],
              30 * this.enemyStats[i][4] / this.enemyMaxHp[i], 30);
    }
  }

  /**
   * Highlights the current targets. On either side, a selection of at least the side's count (the
   * sentinel 100) marks every living unit. An offset of -1 draws only the gauge icon, while 0 or
   * more also draws the arrow marker beside the unit, shifted by the offset to bob. enemyY holds
   * the icon's x offset on both sides.
   */
  private void drawTargets
          (Graphics canvas, int offsetY, boolean showHero, int heroOffset, boolean showEnemy, int enemyOffset)
  {

    int screenWidth = 0;
    int enemyY;

    if(showEnemy)
    { if(this.selectedEnemy >= this.enemyCount)
      {
        for(int i=0; i<this.enemyCount; i++)
        {
          if(this.enemyStats[i][4] <= 0)
            continue;
          enemyY = this.enemyGauge[i] / 10;
          HudPainter.drawImageMode(canvas, this.skillIcons[4], 0, 70 + enemyY, offsetY + enemyOffset + 1, Graphics.TOP | Graphics.HCENTER);
          if(enemyOffset > -1)
          {
            // The enemy marker sits 5 px right of the enemy's x and 13 px above its y, and moves
            // left as the offset grows.
            HudPainter.drawImageMode(canvas, this.targetMarker, 0, 120 + this.enemyOffsets[this.enemyCount - 1][i][0] + 5 - enemyOffset, 160 + this.enemyOffsets[this.enemyCount - 1][i][1] - 13, Graphics.BOTTOM | Graphics.LEFT);
          }
        }
      }
      else
      {
        enemyY = this.enemyGauge[this.selectedEnemy] / 10;
        HudPainter.drawImageMode(canvas, this.skillIcons[4], 0, 70 + enemyY, offsetY + enemyOffset + 1, Graphics.TOP | Graphics.HCENTER);
        if(enemyOffset > -1)
        {
          HudPainter.drawImageMode(canvas, this.targetMarker, 0, 120 + this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + 5 - enemyOffset, 160 + this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] - 13, Graphics.BOTTOM | Graphics.LEFT);
        }
      }
    }
    if(showHero)
    {
      if(this.selectedHero >= this.heroCount)
      {
        for(int i=0; i<this.heroCount; i++)
        {
          if(GameData.heroStats[GameData.partyIds[i]][4] <= 0)
            continue;
          enemyY = this.heroGauge[i] / 10;

          // Three stacked rectangles form a stepped green patch behind the hero's gauge icon.
          canvas.setColor(0x00FF00);
          canvas.fillRect(70 + enemyY - 4, offsetY - 17 - heroOffset - 1, 8, 16);
          canvas.fillRect(70 + enemyY - 5, offsetY - 16 - heroOffset - 1, 10, 14);
          canvas.fillRect(70 + enemyY - 6, offsetY - 15 - heroOffset - 1, 12, 11);
          HudPainter.drawImageMode(canvas, this.skillIcons[GameData.partyIds[i]], 0, 70 + enemyY, offsetY - heroOffset - 1, Graphics.BOTTOM | Graphics.HCENTER);
          if(heroOffset > -1)
          {
            // The hero marker uses mode 2, is anchored on its right edge 5 px left of the hero,
            // and moves right as the offset grows.
            HudPainter.drawImageMode(canvas, this.targetMarker, 2, 120 + this.allyOffsets[this.heroCount - 1][i][0] - 5 + heroOffset, 160 + this.allyOffsets[this.heroCount - 1][i][1] - 13, Graphics.BOTTOM | Graphics.RIGHT);
          }
        }
      }
      else
      {
        enemyY = this.heroGauge[this.selectedHero] / 10;

        canvas.setColor(0x00FF00);
        canvas.fillRect(70 + enemyY - 4, offsetY - 17 - heroOffset - 1, 8, 16);
        canvas.fillRect(70 + enemyY - 5, offsetY - 16 - heroOffset - 1, 10, 14);
        canvas.fillRect(70 + enemyY - 6, offsetY - 15 - heroOffset - 1, 12, 11);
        HudPainter.drawImageMode(canvas, this.skillIcons[GameData.partyIds[this.selectedHero]], 0, 70 + enemyY, offsetY - heroOffset - 1, Graphics.BOTTOM | Graphics.HCENTER);
        if(heroOffset > -1)
        {
          HudPainter.drawImageMode(canvas, this.targetMarker, 2, 120 + this.allyOffsets[this.heroCount - 1][this.selectedHero][0] - 5 + heroOffset, 160 + this.allyOffsets[this.heroCount - 1][this.selectedHero][1] - 13, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
    }
  }

  /**
   * Advances the gauges by one tick and starts at most one turn. Heroes are checked first, in slot
   * order, so a hero full in the same tick as an enemy acts first; the enemy keeps its full gauge
   * and acts on a later tick.
   */
  private void tickGauges()
  {

    for(byte i=0; i<this.heroCount; i = (byte) (i + 1))
      if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
      {
        // Only living heroes charge.
        this.heroGauge[i] += this.heroSpeed[i];
        if(this.heroGauge[i] >= 1000)
        {
          // Clamps at 1000 and opens the command menu for this hero, aimed at the first living
          // enemy.
          this.heroGauge[i] = 1000;
          this.selectedHero = i;
          this.selectNextEnemy(0, 1);
          this.savedHero = this.selectedHero;
          this.savedEnemy = this.selectedEnemy;
          this.setAttackMenu(true);
          this.setState((byte) 1);
          // -100 marks that no action has been chosen yet.
          actionType = -100;
          return;
        }
      }
    for(byte i=0; i<this.enemyCount; i = (byte) (i + 1))
    {
      // Every enemy gauge advances, dead ones included, before the life and fullness test.
      this.enemyGauge[i] += this.enemySpeed[i];
      if((this.enemyStats[i][4] <= 0) || (this.enemyGauge[i] < 1000))
        continue;
      this.enemyGauge[i] = 1000;
      this.selectedEnemy = i;
      // Targets a random hero slot, moved forward to the next living hero.
      this.selectNextHero((byte) Bytes.randomBetween(0, this.heroCount - 1), 1);
      this.savedHero = this.selectedHero;
      this.savedEnemy = this.selectedEnemy;
      this.setState((byte) 7);
      // Column 8 is the chance of a plain strike. The enemy sprite jumps onto the hero at posY + 1
      // so sorting draws it in front, and the hero plays animation 2.
      if(Bytes.randomBetween(0, 100) < this.enemyStats[this.selectedEnemy][8])
      {
        this.units[this.selectedEnemy + this.heroCount].setPosition(this.units[this.selectedHero].posX, this.units[this.selectedHero].posY + 1, (byte) 1);
        this.units[this.selectedHero].setAnimation((byte) 2);
        this.sortDrawOrder();
        actionType = 10;
      }
      else
      {
        this.units[this.selectedEnemy + this.heroCount].setAnimation((byte) 4);

        // In boss fights, a roll at or above column 13 switches to the alternate skill in columns
        // 11 and 12.
        if((GameCanvas.gameOver) && (Bytes.randomBetween(0, 100) >= this.enemyStats[this.selectedEnemy][13]))
        {
          this.skillId = (byte) this.enemyStats[this.selectedEnemy][11];
          this.skillVariant = (byte) this.enemyStats[this.selectedEnemy][12];
        }
        else
        {
          this.skillId = (byte) this.enemyStats[this.selectedEnemy][9];
          this.skillVariant = (byte) this.enemyStats[this.selectedEnemy][10];
        }
        // Skill kind plus 10: -2 becomes 8 (heal all enemies), -1 becomes 9 (heal itself as
        // savedEnemy), 1 becomes 11 (the random hero) and 2 becomes 12 (all heroes).
        actionType = (byte) (GameData.skillData[this.skillId][2] + 10);
        switch(actionType)
        {

        case 8:
          this.selectedEnemy = 100;
          break;
        case 11:
          this.selectedHero = this.savedHero;
          break;
        case 12:
          this.selectedHero = 100;
          break;
        case 9:
          this.selectedEnemy = this.savedEnemy;
          break;

        default:
          break;

        }
      }
      this.calculateDamage();
      // Only one enemy acts per tick.
      break;
    }
  }

  /**
   * Plays out the chosen action on each tick of state 7. Strikes (10, and 0 through the default
   * branch) wait on the attacker's sprite, return it to its slot and apply damageDealt. Skills and
   * heals go to the cast methods, which run in two phases keyed by awaitingTarget.
   */
  private void executeAction()
  {
    switch(actionType)
    {
    case 10:
      // Nothing is applied until everyNFrames(1) returns true; until then the attacker stays on
      // the target.
      if(this.units[this.heroCount + this.selectedEnemy].everyNFrames(1))
      {
        this.units[this.heroCount + this.selectedEnemy].setPosition(this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][0] + this.originX, this.enemyOffsets[this.enemyCount - 1][this.selectedEnemy][1] + this.originY, (byte) 0);
        this.sortDrawOrder();

        if(this.damageDealt[this.selectedHero] > 0)
        {

          // Taking damage charges the hero's special gauge in column 6 by 16 - (level - 1) / 5,
          // capped at 100. Level 11 adds 14 and level 81 adds 0.
          GameData.heroStats[GameData.partyIds[this.selectedHero]][6] += 16 - (GameData.getLevel(GameData.partyIds[this.selectedHero]) - 1) / 5;

          if(GameData.heroStats[GameData.partyIds[this.selectedHero]][6] > 100)
            GameData.heroStats[GameData.partyIds[this.selectedHero]][6] = 100;
          GameData.heroStats[GameData.partyIds[this.selectedHero]][4] -= this.damageDealt[this.selectedHero];
          if(GameData.heroStats[GameData.partyIds[this.selectedHero]][4] <= 0)
          {
            GameData.heroStats[GameData.partyIds[this.selectedHero]][4] = 0;
            // A fallen hero forfeits its experience and pending level-ups.
            this.rewards[this.selectedHero] = 0;
            this.expLeft[this.selectedHero] = 0;
            this.units[this.selectedHero].setAnimation((byte) 3);
            if(this.allHeroesDead())
            {
              this.onDefeat();
              return;
            }
            // Moves the selection off the fallen hero. selectNextHero only stops at a living hero,
            // so the all-dead check has to come first.
            this.selectNextHero(this.selectedHero, 1);
          }
          else
            this.units[this.selectedHero].setAnimation((byte) 0);
        }
        else
        {
          this.units[this.selectedHero].setAnimation((byte) 0);

        }
        // Back to waiting; the attacker's gauge is emptied so it must charge again.
        this.setState((byte) -1);
        this.enemyGauge[this.selectedEnemy] = 0;
      }
      break;
    case 1:
    case 2:
      this.castOnEnemies(this.selectedEnemy, this.skillId);
      break;

    case -1:
    case -2:
      this.castOnHeroes(this.selectedHero, this.skillId);
      break;
    case 11:
    case 12:
      this.attackHeroes(this.selectedHero, this.skillVariant);
      break;
      case 8:
      case 9:
      {
        healEnemies(this.selectedEnemy, this.skillVariant);
      }
      break;
    // Hero strike, actionType 0, mirroring the enemy strike against enemy HP.
    default:
      if(this.units[this.selectedHero].everyNFrames(1))
      {
        this.units[this.selectedHero].setPosition(this.allyOffsets[this.heroCount - 1][this.selectedHero][0] + this.originX, this.allyOffsets[this.heroCount - 1][this.selectedHero][1] + this.originY, (byte) 0);

        this.sortDrawOrder();
        this.enemyStats[this.selectedEnemy][4] -= this.damageDealt[this.selectedEnemy];

        if(this.enemyStats[this.selectedEnemy][4] <= 0)
        {
          this.enemyStats[this.selectedEnemy][4] = 0;
          this.units[this.heroCount + this.selectedEnemy].setAnimation((byte) 3);
          if(this.allEnemiesDead())
          {
            this.onVictory();
            return;
          }
          this.selectNextEnemy(this.selectedEnemy, 1);
        }
        else
          this.units[this.heroCount + this.selectedEnemy].setAnimation((byte) 0);
        this.setState((byte) -1);
        this.heroGauge[this.selectedHero] = 0;
      }
      break;
    }
  }

  /**
   * Heal or item on heroes, in two phases. The first call that finds the caster ready starts
   * flashTimer and plays animType on the overlay of each targeted living hero. Later calls add
   * damageDealt to each hero whose overlay reports ready, cap it at GameData.maxStats, hide the
   * overlay and end the turn.
   */
  private void castOnHeroes(int targetHero, byte animType)
  {
    if(this.awaitingTarget)
    {
      for(int i=0; i<this.heroCount; i++)
      {
        // The overlay for hero i is units[i + unitSlots].
        if(((targetHero != 100) && (targetHero != i)) || (GameData.heroStats[GameData.partyIds[i]][4] <= 0) ||
                (!this.units[i + this.unitSlots].everyNFrames(1)))
          continue;
        if(pendingItem > -1)
        {
          // Item column 0 restores HP and column 1 restores energy, matching the choice
          // calculateDamage made.
          if(GameData.itemStats[pendingItem / 100][pendingItem % 100][0] > 0)
          {

            GameData.heroStats[GameData.partyIds[i]][4] += this.damageDealt[i];
            if(GameData.heroStats[GameData.partyIds[i]][4] > GameData.maxStats[GameData.partyIds[i]][4])
              GameData.heroStats[GameData.partyIds[i]][4] = GameData.maxStats[GameData.partyIds[i]][4];
          }
          else if(GameData.itemStats[pendingItem / 100][pendingItem % 100][1] > 0)
          {

            GameData.heroStats[GameData.partyIds[i]][5] += this.damageDealt[i];
            if(GameData.heroStats[GameData.partyIds[i]][5] > GameData.maxStats[GameData.partyIds[i]][5])
              GameData.heroStats[GameData.partyIds[i]][5] = GameData.maxStats[GameData.partyIds[i]][5];
          }
          pendingItem = -1;
        }
        else
        {
          GameData.heroStats[GameData.partyIds[i]][4] += this.damageDealt[i];
          if(GameData.heroStats[GameData.partyIds[i]][4] > GameData.maxStats[GameData.partyIds[i]][4])
          {
            GameData.heroStats[GameData.partyIds[i]][4] = GameData.maxStats[GameData.partyIds[i]][4];
          }
        }
        this.units[i + this.unitSlots].setActive(false);
        this.setState((byte) -1);
        // The caster's gauge is reset, not the target's.
        this.heroGauge[this.savedHero] = 0;
        this.awaitingTarget = false;
      }
    }
    else if(this.units[this.savedHero].everyNFrames(1))
    {
      this.awaitingTarget = true;
      this.flashTimer = 0;
      this.units[this.savedHero].setAnimation((byte) 0);
      for(int i=0; i<this.heroCount; i++)
      {
        if((targetHero == 100) || (targetHero == i))
        {
          if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
          {
            this.units[i + this.unitSlots].setAnimation(animType);
            this.units[i + this.unitSlots].setActive(true);
          }
        }
        else
        {
          this.units[i + this.unitSlots].setActive(false);
        }
      }
      this.sortDrawOrder();
    }
  }

  /**
   * The same two phases for skills and items on enemies. The first phase also plays animation 2 on
   * each target; the second subtracts damageDealt, handles deaths and victory, and ends the turn.
   * Enemy i's overlay is units[i + heroCount + unitSlots].
   */
  private void castOnEnemies(int targetEnemy, byte animType)
  {
    if(this.awaitingTarget)
    {
      for(byte i=0; i<this.enemyCount; i = (byte) (i + 1))
      {
        if(((targetEnemy == 100) || (targetEnemy == i)) && (this.enemyStats[i][4] > 0) &&
                (this.units[i + this.heroCount + this.unitSlots].everyNFrames(1)))
        {
          this.units[i + this.heroCount + this.unitSlots].setActive(false);
          this.enemyStats[i][4] -= this.damageDealt[i];

          if(this.enemyStats[i][4] <= 0)
          {
            this.enemyStats[i][4] = 0;
            this.units[this.heroCount + i].setAnimation((byte) 3);
            if(this.allEnemiesDead())
            {
              this.onVictory();
              // On victory it returns at once, because onVictory has already moved to state 11.
              return;
            }
            this.selectNextEnemy(i, 1);
          }
          else
            this.units[this.heroCount + i].setAnimation((byte) 0);
          this.setState((byte) -1);

          this.heroGauge[this.savedHero] = 0;
          this.awaitingTarget = false;
        }
      }
    }
    else if(this.units[this.savedHero].everyNFrames(1))
    {
      this.awaitingTarget = true;
      this.flashTimer = 0;
      this.units[this.savedHero].setAnimation((byte) 0);
      for(int i=0; i<this.enemyCount; i++)
      {
        if((targetEnemy == 100) || (targetEnemy == i))
        {
          if(this.enemyStats[i][4] > 0)
          {
            this.units[this.heroCount + i].setAnimation((byte) 2);
            this.units[i + this.heroCount + this.unitSlots].setAnimation(animType);
            this.units[i + this.heroCount + this.unitSlots].setActive(true);
          }

        }
        else
        {
          this.units[i + this.heroCount + this.unitSlots].setActive(false);

        }
      }
      this.sortDrawOrder();
    }
  }


  /**
   * Enemy heal in two phases. The caster is enemy savedEnemy, whose gauge is reset, and HP is
   * capped at enemyMaxHp.
   */
  private void healEnemies(int targetEnemy, byte animType)
  {
    if(this.awaitingTarget)
    {
      for(byte i=0; i<this.enemyCount; i = (byte) (i + 1))
      {
        if(((targetEnemy == 100) || (targetEnemy == i)) && (this.enemyStats[i][4] > 0) &&
                (this.units[i + this.unitSlots + this.heroCount].everyNFrames(1)))
        {
          this.enemyStats[i][4] += this.damageDealt[i];
          if(this.enemyStats[i][4] > this.enemyMaxHp[i])
          {
            this.enemyStats[i][4] = this.enemyMaxHp[i];
          }
          this.units[i + this.unitSlots + this.heroCount].setActive(false);
          this.setState((byte) -1);
          this.enemyGauge[this.savedEnemy] = 0;
          this.awaitingTarget = false;
        }
      }
    }
    else if(this.units[this.savedEnemy + this.heroCount].everyNFrames(1))
    {
      this.awaitingTarget = true;
      this.flashTimer = 0;
      this.units[this.savedEnemy + this.heroCount].setAnimation((byte) 0);
      for(byte i=0; i<this.enemyCount; i = (byte) (i + 1))
      {
        if((targetEnemy == 100) || (targetEnemy == i))
        {
          if(this.enemyStats[i][4] > 0)
          {
            this.units[i + this.unitSlots + this.heroCount].setAnimation(animType);
            this.units[i + this.unitSlots + this.heroCount].setActive(true);
          }
        }
        else
        {
          this.units[i + this.unitSlots + this.heroCount].setActive(false);
        }
      }
      this.sortDrawOrder();
    }
  }

  /**
   * Enemy skill on heroes in two phases. It applies damageDealt with the same special-gauge
   * charge, death and defeat rules as an enemy strike.
   */
  private void attackHeroes(int targetHero, byte animType)
  {
    if(this.awaitingTarget)
    {
      for(byte i=0; i<this.heroCount; i = (byte) (i + 1))
        if(((targetHero == 100) || (targetHero == i)) && (GameData.heroStats[GameData.partyIds[i]][4] > 0) &&
                (this.units[i + this.unitSlots].everyNFrames(1)))
        {
          this.units[i + this.unitSlots].setActive(false);
          if(this.damageDealt[i] > 0)
          {

            GameData.heroStats[GameData.partyIds[i]][6] += 16 - (GameData.getLevel(GameData.partyIds[i]) - 1) / 5;

            if(GameData.heroStats[GameData.partyIds[i]][6] > 100)
              GameData.heroStats[GameData.partyIds[i]][6] = 100;
            GameData.heroStats[GameData.partyIds[i]][4] -= this.damageDealt[i];
            if(GameData.heroStats[GameData.partyIds[i]][4] <= 0)
            {
              GameData.heroStats[GameData.partyIds[i]][4] = 0;
              this.rewards[i] = 0;
              this.expLeft[i] = 0;
              this.units[i].setAnimation((byte) 3);
              if(this.allHeroesDead())
              {
                this.onDefeat();
                return;
              }
              this.selectNextHero(i, 1);
            }
            else
              this.units[i].setAnimation((byte) 0);
          }
          else
          {
            this.units[i].setAnimation((byte) 0);
          }
          this.setState((byte) -1);
          this.enemyGauge[this.savedEnemy] = 0;
          this.awaitingTarget = false;
        }
    }
    else if(this.units[this.savedEnemy + this.heroCount].everyNFrames(1))
    {
      this.awaitingTarget = true;
      this.flashTimer = 0;
      this.units[this.savedEnemy + this.heroCount].setAnimation((byte) 0);
      for(int i=0; i<this.heroCount; i++)
      {
        if((targetHero == 100) || (targetHero == i))
        {
          if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
          {
            this.units[i].setAnimation((byte) 2);
            this.units[i + this.unitSlots].setAnimation(animType);
            this.units[i + this.unitSlots].setActive(true);
          }
        }
        else
        {
          this.units[i + this.unitSlots].setActive(false);
        }
      }
      this.sortDrawOrder();
    }
  }

  /**
   * Picks a hero target. With the sentinel 100 the step keys 20500 and 41280 do nothing. Otherwise
   * the cursor wraps, skips fallen heroes in the direction moved, and setState(state) refreshes
   * the title.
   */
  private void handleHeroMenu()
  {
    if(GameCanvas.isKeyPressed(20500))
    {
      if(this.selectedHero > this.heroCount)
        return;
      --this.selectedHero;
      if(this.selectedHero < 0)
        this.selectedHero = (byte) (this.heroCount - 1);
      this.selectNextHero(this.selectedHero, -1);
      this.setState(this.state);
    }
    else if(GameCanvas.isKeyPressed(41280))
    {
      if(this.selectedHero > this.heroCount)
        return;
      ++this.selectedHero;
      if(this.selectedHero > this.heroCount - 1)
        this.selectedHero = 0;
      this.selectNextHero(this.selectedHero, 1);
      this.setState(this.state);
    }
    else if(GameCanvas.isKeyPressed(196640))
    {
      // Confirm: the caster plays animation 4 and the action begins. calculateDamage does not read
      // state, so setting state 7 before it is harmless.
      this.units[this.savedHero].setAnimation((byte) 4);
      this.setState((byte) 7);
      this.calculateDamage();
    }
    else if(GameCanvas.isKeyPressed(262144))
    {
      this.selectedHero = this.savedHero;
      this.selectedEnemy = this.savedEnemy;
      this.setAttackMenu(false);
      this.setState((byte) 1);
    }
  }

  /**
   * Picks an enemy target the same way. On confirm, a strike (actionType 0) moves the hero onto
   * the enemy at posY + 1 and plays the enemy's animation 2, and skills play the caster's
   * animation 4. Damage is then rolled and state 7 plays it out.
   */
  private void handleEnemyMenu()
  {
    if(GameCanvas.isKeyPressed(20500))
    {
      if(this.selectedEnemy > this.enemyCount)
        return;
      --this.selectedEnemy;
      if(this.selectedEnemy < 0)
        this.selectedEnemy = (byte) (this.enemyCount - 1);
      this.selectNextEnemy(this.selectedEnemy, -1);
      this.setState(this.state);
    }
    else if(GameCanvas.isKeyPressed(41280))
    {
      if(this.selectedEnemy > this.enemyCount)
        return;
      ++this.selectedEnemy;
      if(this.selectedEnemy > this.enemyCount - 1)
        this.selectedEnemy = 0;
      this.selectNextEnemy(this.selectedEnemy, 1);
      this.setState(this.state);
    }
    else if(GameCanvas.isKeyPressed(196640))
    {
      switch(actionType)
      {
      case 0:
        this.units[this.savedHero].setPosition(this.units[this.heroCount + this.selectedEnemy].posX, this.units[this.heroCount + this.selectedEnemy].posY + 1, (byte) 1);
        this.units[this.heroCount + this.selectedEnemy].setAnimation((byte) 2);
        this.sortDrawOrder();
        break;
      case 1:
      case 2:
        this.units[this.savedHero].setAnimation((byte) 4);
        break;
      }
      this.calculateDamage();
      this.setState((byte) 7);
    }
    else if(GameCanvas.isKeyPressed(262144))
    {
      this.selectedHero = this.savedHero;
      this.selectedEnemy = this.savedEnemy;
      this.setAttackMenu(false);
      this.setState((byte) 1);
    }
  }

  /**
   * Draws one reward step in a box at screen centre, chosen in this order: skill learned, level
   * up, victory banner, a hero's experience, gold, then an item. Nothing is drawn once rewardIndex
   * passes the list or while a message is up.
   */
  private void drawRewards(Graphics canvas)
  {
    if(MainMenuScreen.messageShown)
      return;
    if(this.rewardIndex >= this.rewardSlots)
      return;
    HudPainter.drawCornerBox(canvas, 40, 160 - FontInfo.lineHeight - 6, 160, FontInfo.lineHeight + 6 << 1, 1);
    if(this.learnTimer > 0)
    {
      HudPainter.drawText(canvas, GameData.heroNames[GameData.partyIds[this.rewardIndex]] + "习得技能", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
      HudPainter.drawText(canvas, this.learnedSkillName, 120, 161, Graphics.TOP | Graphics.HCENTER, 16711680);
      return;
    }
    if(this.levelUpTimer > 0)
    {
      HudPainter.drawText(canvas, GameData.heroNames[GameData.partyIds[this.rewardIndex]], 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
      HudPainter.drawText(canvas, "等级提升至 " + this.heroLevels[this.rewardIndex] + " 级", 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
      return;
    }
    if(this.rewardIndex == -1)
    {
      HudPainter.drawText(canvas, "战斗胜利", 120, 160 + FontInfo.baseline, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
      return;
    }
    if(this.rewardIndex < this.heroCount)
    {
      HudPainter.drawText(canvas, GameData.heroNames[GameData.partyIds[this.rewardIndex]] + "获得经验:", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
      HudPainter.drawText(canvas, this.rewards[this.rewardIndex] + "", 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
      return;
    }
    if(this.rewardIndex == this.heroCount)
    {
      HudPainter.drawText(canvas, "获得金钱: " + this.rewards[this.rewardIndex], 120, 160 + FontInfo.baseline, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
      return;
    }
    if(this.rewardIndex < this.rewardSlots)
    {
      HudPainter.drawText(canvas, "获得物品:", 120, 159, Graphics.BOTTOM | Graphics.HCENTER, 16439945);
      // Item rewards are category * 100 + index codes into GameData.itemNames.
      HudPainter.drawText(canvas, GameData.itemNames[this.rewards[this.rewardIndex] / 100][this.rewards[this.rewardIndex] % 100] + "x1", 120, 161, Graphics.TOP | Graphics.HCENTER, 16439945);
    }
  }

  /**
   * Each confirm press moves one step. Reaching a hero's entry pays its experience through
   * GameData.addExperience. If levels are due, each further press raises the shown level, and a
   * skill unlocked at exactly that level takes one more press. Example with two levels due and a
   * skill at the second: experience, level, level, skill, next entry.
   */
  private void handleRewards()
  {
    if(GameCanvas.isKeyPressed(196640))
    {
      // learnTimer 0 means the last press found a skill. The next press sets it to 1, which shows
      // the name, and the press after that clears it and continues.
      if(this.learnTimer > -1)
      {
        this.learnTimer = (byte) (this.learnTimer + 1);
        if(this.learnTimer == 1)
          return;
        this.learnTimer = -1;
      }
      if(this.levelUpTimer > -1)
      {
        if(this.expLeft[this.rewardIndex] > 0)
        {
          this.heroLevels[this.rewardIndex] = (byte) (this.heroLevels[this.rewardIndex] + 1);
          this.expLeft[this.rewardIndex] = (byte) (this.expLeft[this.rewardIndex] - 1);
          this.levelUpTimer = (byte) (this.levelUpTimer + 1);
          this.learnedSkillName = findSkillName(GameData.partyIds[this.rewardIndex], this.heroLevels[this.rewardIndex]);
          if(!this.learnedSkillName.equals("null"))
          {
            this.learnTimer = 0;
            return;
          }
          this.learnTimer = -1;
          return;
        }
        this.levelUpTimer = -1;
      }
      this.rewardIndex = (byte) (this.rewardIndex + 1);
      // Experience is paid on the same press that shows it; expLeft decides whether level-up steps
      // follow.
      if(this.rewardIndex < this.heroCount)
      {
        GameData.addExperience(GameData.partyIds[this.rewardIndex], this.rewards[this.rewardIndex]);
        if(this.expLeft[this.rewardIndex] > 0)
        {
          this.levelUpTimer = 0;
          return;
        }
        this.levelUpTimer = -1;
        return;
      }
      // Gold and items are paid on the press that reaches them. After the last entry the battle
      // closes with transition 14, and fallen heroes come back at 1 HP.
      if(this.rewardIndex == this.heroCount)
      {
        GameData.changeGold(this.rewards[this.rewardIndex]);
      }
      else if(this.rewardIndex < this.rewardSlots)
      {

        GameData.addItem(this.rewards[this.rewardIndex], 1);
      }
      else
      {
        GameCanvas.startTransition((byte) 14);
        for(byte i=0; i<this.heroCount; i = (byte) (i + 1))
          if(GameData.heroStats[GameData.partyIds[i]][4] <= 0)
            GameData.heroStats[GameData.partyIds[i]][4] = 1;
      }
    }
  }

  /**
   * Returns the name of the last skill in this hero type's list whose required level is exactly
   * level, or the string "null" when none matches; the caller compares against that string.
   */
  private static String findSkillName(byte heroType, byte level)
  {
    for(byte i=(byte) (GameData.skillIdsByType[heroType].length - 1); i>=0; i--)
      if(level == GameData.skillData[GameData.skillIdsByType[heroType][i]][0])
        return GameData.skillNames[GameData.skillIdsByType[heroType][i]];
    return "null";
  }

  /**
   * Clears the reward-step timers before state 11, so the first press starts from the victory
   * banner.
   */
  private void onVictory()
  {
    this.learnTimer = -1;
    this.levelUpTimer = -1;
    this.setState((byte) 11);
  }

  /**
   * When GameCanvas.fullVersion is set, the first call after a defeat opens the game menu and sets
   * rewardPending. Otherwise, or on the next call while still in state 12, it starts transition
   * 13.
   */
  private static void tryRetreat()
  {
    if((GameCanvas.fullVersion) && (!rewardPending))
    {
      rewardPending = true;
      GameCanvas.openMenu();
      return;
    }
    GameCanvas.startTransition((byte) 13);
  }

  /**
   * Clears rewardPending so tryRetreat opens the menu once for this defeat, then shows the defeat
   * message, which pauses update until it is dismissed.
   */
  private void onDefeat()
  {
    rewardPending = false;
    this.setState((byte) 12);
    MainMenuScreen.showMessage("全军阵亡", 16439945);
  }

  /**
   * Resumes a lost battle: restores each hero's experience from initialRewards, resets hero
   * animations and the last enemy actor's gauge, returns to waiting, then calls
   * GameData.syncVitals.
   */
  public final void restoreAfterBattle()
  {

    rewardPending = false;

    for(int i=0; i<this.heroCount; i++)
    {
      this.rewards[i] = this.initialRewards[i];
      this.units[i].setAnimation((byte) 0);
    }
    this.enemyGauge[this.savedEnemy] = 0;
    this.setState((byte) -1);
    GameData.syncVitals();
  }

  /**
   * Describes the hero type's special from GameData.magicIds. The cost and effect lines are fixed
   * text rather than read from skillData.
   */
  private static void drawInfoPanel(Graphics canvas, byte heroType)
  {
    HudPainter.drawCornerBox(canvas, 55, 115, 130, 90, 0);
    HudPainter.drawButton(canvas, 60, 147, 120, 54, 0);
    HudPainter.drawButton(canvas, 60, 120, 120, 26, 1);
    HudPainter.drawText(canvas, GameData.skillNames[GameData.magicIds[heroType]], 120, 133 - FontInfo.baseline, Graphics.TOP | Graphics.HCENTER, 16439945);
    HudPainter.drawText(canvas, "消耗元神:100", 65, 173, Graphics.BOTTOM | Graphics.LEFT, 16439945);
    HudPainter.drawText(canvas, "强大群体伤害", 65, 175, Graphics.TOP | Graphics.LEFT, 16439945);
  }

  /**
   * Confirm requires column 6 at 100 or more; the special then targets like a skill of its kind.
   * For skills 21 to 23, calculateDamage empties that gauge.
   */
  private void handleMagicMenu()
  {

    if(GameCanvas.isKeyPressed(196640))
    {
      if(GameData.heroStats[GameData.partyIds[this.selectedHero]][6] < 100)
      {
        MainMenuScreen.showMessage("元神不足", 16439945);
        return;
      }
      this.savedHero = this.selectedHero;
      this.savedEnemy = this.selectedEnemy;
      this.skillId = GameData.magicIds[GameData.partyIds[this.selectedHero]];
      actionType = GameData.skillData[this.skillId][2];
      switch(actionType)
      {

      case -2:
        this.selectedHero = 100;
        this.setState((byte) 0);
        break;
      case -1:
        this.selectedHero = this.savedHero;
        this.setState((byte) 0);
        break;
      case 1:
        this.selectedEnemy = this.savedEnemy;
        this.setState((byte) 2);
        break;
      case 2:
        this.selectedEnemy = 100;
        this.setState((byte) 2);
        break;
      }
    }
    else if(GameCanvas.isKeyPressed(262144))
    {
      this.selectedHero = this.savedHero;
      this.selectedEnemy = this.savedEnemy;
      this.setAttackMenu(false);
      this.setState((byte) 1);
    }
  }

  /**
   * Fills damageDealt for each slot the action can reach and pays the action's cost. It also
   * resets criticalHit, switches the popup off (strikes restart it at once, casts start it later)
   * and puts any cast into its first phase.
   */
  private void calculateDamage()
  {
    this.criticalHit = false;
    this.flashTimer = -1;
    this.awaitingTarget = false;
    switch(actionType)
    {

    // Heals: an item gives itemStats column 0, or column 1 if column 0 is below 1. A skill
    // restores a third of max HP plus one, and fallen heroes get 0. Max HP 90 heals 31.
    case -2:

      for(int i=0; i<this.heroCount; i++)
      {
        if((i != this.selectedHero) && (this.selectedHero != 100))
        {
          this.damageDealt[i] = 0;
          continue;
        }
        if(pendingItem > -1)
        {
          this.damageDealt[i] = GameData.itemStats[pendingItem / 100][pendingItem % 100][0];
          if(this.damageDealt[i] < 1)
            this.damageDealt[i] = GameData.itemStats[pendingItem / 100][pendingItem % 100][1];
          continue;
        }
        if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
        {
          this.damageDealt[i] = (short) (GameData.maxStats[GameData.partyIds[i]][4] / 3 + 1);
          continue;
        }
        this.damageDealt[i] = 0;
      }
      if(pendingItem > -1)
      {
        GameData.addItem(pendingItem, -1);

      }
      else
        GameData.heroStats[GameData.partyIds[this.savedHero]][5] -= GameData.skillData[GameData.skillIdsByType[GameData.partyIds[this.savedHero]][this.skillCursor]][4];
      break;

    case -1:
      for(int i=0; i<this.heroCount; i++)
      {
        if((i != this.selectedHero) && (this.selectedHero != 100))
        {
          this.damageDealt[i] = 0;
          continue;
        }
        if(pendingItem > -1)
        {

          this.damageDealt[i] = GameData.itemStats[pendingItem / 100][pendingItem % 100][0];
          if(this.damageDealt[i] < 1)
            this.damageDealt[i] = GameData.itemStats[pendingItem / 100][pendingItem % 100][1];
          continue;
        }
        if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
        {

          this.damageDealt[i] = (short) (GameData.maxStats[GameData.partyIds[i]][4] / 3 + 1);
          continue;
        }
        this.damageDealt[i] = 0;
      }
      if(pendingItem > -1)
      {
        GameData.addItem(pendingItem, -1);

      }
      else
        GameData.heroStats[GameData.partyIds[this.savedHero]][5] -= GameData.skillData[GameData.skillIdsByType[GameData.partyIds[this.savedHero]][this.skillCursor]][4];
      break;

    case 0:
      this.flashTimer = 0;
      // Enemy column 5 is the miss chance.
      if(Bytes.randomBetween(0, 100) < this.enemyStats[this.selectedEnemy][5])
      {
        this.damageDealt[this.selectedEnemy] = 0;
      }
      else
      {
        // Attack minus defence, scaled by a random 90 to 100 percent, with a minimum of 1. 50
        // against 20 at 95 gives 30 * 95 / 100 = 28, doubled to 56 when the roll is under hero
        // column 9.
        this.damageDealt[this.selectedEnemy] = (short) ((GameData.heroStats[GameData.partyIds[this.selectedHero]][0] - this.enemyStats[this.selectedEnemy][2]) * Bytes.randomBetween(90, 100) / 100);
        if(this.damageDealt[this.selectedEnemy] < 1)
          this.damageDealt[this.selectedEnemy] = 1;
        if(Bytes.randomBetween(0, 100) < GameData.heroStats[GameData.partyIds[this.selectedHero]][9])
        {
          this.damageDealt[this.selectedEnemy] *= 2;
          this.criticalHit = true;
        }
      }
      break;

    case 10:
      this.flashTimer = 0;
      // Enemy strike: hero column 7 is the miss chance and enemy column 7 the critical chance.
      if(Bytes.randomBetween(0, 100) < GameData.heroStats[GameData.partyIds[this.selectedHero]][7])
      {
        this.damageDealt[this.selectedHero] = 0;
      }
      else
      {
        this.damageDealt[this.selectedHero] = (short) ((this.enemyStats[this.selectedEnemy][0] - GameData.heroStats[GameData.partyIds[this.selectedHero]][1]) * Bytes.randomBetween(90, 100) / 100);
        if(this.damageDealt[this.selectedHero] < 1)
          this.damageDealt[this.selectedHero] = 1;
        if(Bytes.randomBetween(0, 100) < this.enemyStats[this.selectedEnemy][7])
        {
          this.damageDealt[this.selectedHero] *= 2;
          this.criticalHit = true;
        }

      }
      break;

    case 11:
    case 12:
      for(int i=0; i<this.heroCount; i++)
      {
        if((i != this.selectedHero) && (this.selectedHero != 100))
        {
          this.damageDealt[i] = 0;
          continue;
        }
        // Enemy skill: enemy column 1 times skill power (skillData column 3) times the random
        // percent, over the hero's max column 2 times 100. 40 * 150 * 100 / (30 * 100) = 200.
        // Fallen heroes get a value too, but the cast methods skip them.
        this.damageDealt[i] = (short) (this.enemyStats[this.savedEnemy][1] * GameData.skillData[this.skillId][3] * Bytes.randomBetween(90, 100) / (GameData.maxStats[GameData.partyIds[i]][2] * 100));

        if(this.damageDealt[i] < 1)
          this.damageDealt[i] = 1;
      }
      break;

    case 1:
    case 2:
      for(int i=0; i<this.enemyCount; i++)
      {
        if((i != this.selectedEnemy) && (this.selectedEnemy != 100))
        {
          this.damageDealt[i] = 0;
          continue;
        }
        if(pendingItem > -1)
        {
          this.damageDealt[i] = GameData.itemStats[pendingItem / 100][pendingItem % 100][0];
          if(this.damageDealt[i] < 1)
            this.damageDealt[i] = GameData.itemStats[pendingItem / 100][pendingItem % 100][1];
          continue;
        }
        // skills 21-23 are the special attacks, which scale with level
        if((this.skillId == 21) || (this.skillId == 22) || (this.skillId == 23))
        {

          // Hero max column 2 times (level + 16) * 5 * percent, over enemy column 3 * 7 * 100. 30
          // at level 12 against 20 at 100 percent gives 420000 / 14000 = 30.
          this.damageDealt[i] = (short) (GameData.maxStats[GameData.partyIds[this.savedHero]][2] * (GameData.getLevel(GameData.partyIds[this.savedHero]) + 16) * 5 * Bytes.randomBetween(90, 100) / (this.enemyStats[i][3] * 7 * 100));
          if(this.damageDealt[i] < 1)
            this.damageDealt[i] = 1;
          continue;
        }

        // Ordinary skill: hero max column 2 times skill power times the percent, over enemy column
        // 3 times 100.
        this.damageDealt[i] = (short) (GameData.maxStats[GameData.partyIds[this.savedHero]][2] * GameData.skillData[this.skillId][3] * Bytes.randomBetween(90, 100) / (this.enemyStats[i][3] * 100));
        if(this.damageDealt[i] < 1)
          this.damageDealt[i] = 1;
      }
      if(pendingItem > -1)
      {
        GameData.addItem(pendingItem, -1);

      }
      else if((this.skillId == 21) || (this.skillId == 22) || (this.skillId == 23))
      {
        // Specials empty the special gauge instead of costing energy, and shake the screen until
        // the next waiting state.
        GameData.heroStats[GameData.partyIds[this.savedHero]][6] = 0;
        this.shakeScreen = true;
      }
      else
        GameData.heroStats[GameData.partyIds[this.savedHero]][5] -= GameData.skillData[GameData.skillIdsByType[GameData.partyIds[this.savedHero]][this.skillCursor]][4];
      break;

    // Enemy heal: a third of max HP plus one for each living target. Untargeted slots keep their
    // old value, which healEnemies and the popup do not read.
    case 8:
    case 9:
      for(int i=0; i<this.enemyCount; i++)
      {
        if((i != this.selectedEnemy) && (this.selectedEnemy != 100))
        {
          continue;
        }
        if(this.enemyStats[i][4] > 0)
          this.damageDealt[i] = (short) (this.enemyMaxHp[i] / 3 + 1);
        else
          this.damageDealt[i] = 0;
      }
    }

  }

  /**
   * True once no enemy has HP left. It is checked before any reselection.
   */
  private boolean allEnemiesDead()
  {
    for(int i=0; i<this.enemyCount; i++)
      if(this.enemyStats[i][4] > 0)
        return false;
    return true;
  }

  private boolean allHeroesDead()
  {
    for(int i=0; i<this.heroCount; i++)
      if(GameData.heroStats[GameData.partyIds[i]][4] > 0)
        return false;
    return true;
  }

  /**
   * Steps from currentEnemy in direction, wrapping at both ends, until it finds an enemy with HP,
   * then stores it. It keeps looping while none is alive, so callers check allEnemiesDead first.
   */
  private void selectNextEnemy(int currentEnemy, int direction)
  {
    while(this.enemyStats[currentEnemy][4] <= 0)
    {
      currentEnemy += direction;
      if(currentEnemy < 0)
      {
        currentEnemy = this.enemyCount - 1;
        continue;
      }
      if(currentEnemy > this.enemyCount - 1)
        currentEnemy = 0;
    }
    this.selectedEnemy = currentEnemy;
  }

  /**
   * The hero-side twin of selectNextEnemy, with the same need for a living hero.
   */
  private void selectNextHero(int currentHero, int direction)
  {
    while(GameData.heroStats[GameData.partyIds[currentHero]][4] <= 0)
    {
      currentHero += direction;
      if(currentHero < 0)
      {
        currentHero = this.heroCount - 1;
        continue;
      }
      if(currentHero > this.heroCount - 1)
        currentHero = 0;
    }
    this.selectedHero = currentHero;
  }

  /**
   * A new turn starts the cursor on attack (2) and shows the special entry only when the hero's
   * column 6 is full. A return from a submenu restores the entry last confirmed. The cursor
   * panel's animation index equals the menu entry.
   */
  private void setAttackMenu(boolean newTurn)
  {
    if(newTurn)
    {
      this.menuIndex = 2;
      this.savedMenuIndex = 2;
      if(GameData.heroStats[GameData.partyIds[this.savedHero]][6] >= 100)
        this.masteryFull = true;
      else
        this.masteryFull = false;
      this.uiPanels[1].setActive(this.masteryFull);
    }
    else
    {
      this.menuIndex = this.savedMenuIndex;
    }
    this.uiPanels[2].setAnimation(this.menuIndex);
  }

  /**
   * Moves the command cursor over a fixed grid: 7, 3, 2 and 6 in one column (7 only when
   * masteryFull), with 4 and 5 beside it returning to 2. Confirm saves the actor, target and
   * entry, sets actionType and moves to the matching state.
   */
  private void handleCommandMenu()
  {
    if(GameCanvas.isKeyPressed(16388))
    {
      switch(this.menuIndex)
      {
      case 2:
      case 4:
      case 5:
        this.menuIndex = 3;
        break;
      case 3:
        if(this.masteryFull)
          this.menuIndex = 7;
        break;
      case 6:
        this.menuIndex = 2;
      }
      this.setState(this.state);
      this.uiPanels[2].setAnimation(this.menuIndex);
    }
    else if(GameCanvas.isKeyPressed(33024))
    {
      switch(this.menuIndex)
      {
      case 2:
      case 4:
      case 5:
        this.menuIndex = 6;
        break;
      case 3:
        this.menuIndex = 2;
        break;
      case 7:
        if(this.masteryFull)
          this.menuIndex = 3;
        break;
      }
      this.setState(this.state);
      this.uiPanels[2].setAnimation(this.menuIndex);
    }
    else if(GameCanvas.isKeyPressed(4112))
    {
      switch(this.menuIndex)
      {
      case 2:
      case 6:
      case 3:
      case 7:
        this.menuIndex = 4;
        break;
      case 5:
        this.menuIndex = 2;
      }
      this.setState(this.state);
      this.uiPanels[2].setAnimation(this.menuIndex);
    }
    else if(GameCanvas.isKeyPressed(8256))
    {
      switch(this.menuIndex)
      {
      case 2:
      case 6:
      case 3:
      case 7:
        this.menuIndex = 5;
        break;
      case 4:
        this.menuIndex = 2;
      }
      this.setState(this.state);
      this.uiPanels[2].setAnimation(this.menuIndex);
    }
    else if(GameCanvas.isKeyPressed(196640))
    {
      this.savedHero = this.selectedHero;
      this.savedEnemy = this.selectedEnemy;
      this.savedMenuIndex = this.menuIndex;
      switch(this.menuIndex)
      {
      case 2:
        actionType = 0;
        this.setState((byte) 2);
        break;
      // setState(3) only sets the title, so filling the skill list after it is fine.
      case 3:
        actionType = -100;
        this.setState((byte) 3);
        this.setSkillList(GameData.partyIds[this.selectedHero]);
        break;
      case 7:
        actionType = 2;
        this.setState((byte) 4);
        break;
      // Items and shop hand control to scene 11 with a menu mode (3 for items, 2 for the shop) and
      // wait in states 5 and 6.
      case 4:
        actionType = -100;
        MainMenuScreen.menuMode = 3;
        GameCanvas.setScene((byte) 11);
        this.setState((byte) 5);
        break;
      case 5:
        actionType = -100;
        MainMenuScreen.menuMode = 2;
        GameCanvas.setScene((byte) 11);
        this.setState((byte) 6);
        break;
      case 6:
        actionType = -100;

        this.setState((byte) 10);
      }

    }
  }

  /**
   * Stores the state and sets the title. The waiting, command, victory and defeat states also
   * clear the pending item, skill and shake, and the last two also leave any cast phase.
   */
  private void setState(byte newState)
  {
    this.state = newState;
    switch(this.state)
    {
    case -1:
      pendingItem = -1;
      this.skillId = -1;
      this.shakeScreen = false;
      this.menuTitle = "等待应战";
      break;
    case 0:
      // The sentinel 100 shows a group title instead of indexing a hero.
      if(this.selectedHero > this.heroCount)
      {
        this.menuTitle = "群体技能";
        return;
      }
      this.menuTitle = GameData.heroNames[GameData.partyIds[this.selectedHero]] + "[等级: " + GameData.getLevel(GameData.partyIds[this.selectedHero]) + "]";
      break;
    case 1:
      pendingItem = -1;
      this.skillId = -1;
      this.shakeScreen = false;
      switch(this.menuIndex)
      {
      case 6:
        this.menuTitle = "逃离战斗";
        break;
      case 4:
        this.menuTitle = "选择使用物品";
        break;
      case 5:
        this.menuTitle = "进入战斗商店";
        break;
      case 3:
        this.menuTitle = "选择元气攻击";
        break;
      case 2:
        this.menuTitle = "物理攻击";
        break;
      case 7:
        this.menuTitle = "使用神力攻击";
      }
      break;
    case 2:
      if(this.selectedEnemy > this.enemyCount)
      {
        this.menuTitle = "群体技能";
        return;
      }
      // The enemy title shows name, level and current HP.
      this.menuTitle = this.enemyNames[this.selectedEnemy] + "[等级:" + this.enemyLevels[this.selectedEnemy] + "][生命:" + this.enemyStats[this.selectedEnemy][4] + "]";
      break;
    case 3:
      this.menuTitle = "元气攻击选择";
      break;
    case 4:
      this.menuTitle = "专属特殊攻击";
      break;
    case 6:
      this.menuTitle = "战斗商店";
      break;
    case 5:
      this.menuTitle = "物品列表";
      break;
    case 7:
      this.menuTitle = "战斗中";
      break;
    case 11:
      pendingItem = -1;
      this.skillId = -1;
      this.shakeScreen = false;
      this.awaitingTarget = false;
      this.menuTitle = "战斗胜利";
      break;
    case 12:
      pendingItem = -1;
      this.skillId = -1;
      this.shakeScreen = false;
      this.awaitingTarget = false;
      this.menuTitle = "战斗失败";
    }

  }

  /**
   * Sets up a battle: origin, party size and enemy count, then fresh reward arrays sized for
   * experience and gold, then images and units. createUnits adds to rewards, so the arrays must
   * exist before it runs.
   */
  private void initBattle()
  {
    originX = 120 + Layout.cameraX();
    originY = 160 + Layout.cameraY();
    heroCount = (byte) (GameData.lastSlotIndex + 1);

    if(GameCanvas.gameOver)
      enemyCount = maxEnemies;
    else
    {
      // Random encounters scale with the lead hero's level: below 10 one enemy, 10 to 15 up to
      // two, otherwise up to three.
      byte enemyTopRange = 3;
      if(GameData.getLevel(GameData.partyIds[0]) < 10)
        enemyTopRange = 1; else if(GameData.getLevel(GameData.partyIds[0]) <= 15)
        enemyTopRange = 2;
      enemyCount = (byte) Bytes.randomBetween(1, enemyTopRange);
    }
    unitSlots = (byte) (heroCount + enemyCount);
    rewards = null;
    rewards = new short[heroCount + 1];
    expLeft = new byte[heroCount];
    heroLevels = new byte[heroCount];
    this.loadImages();
    this.createUnits();
  }

  /**
   * Loads the battle images. The number sheets go into the shared Resources.thumbnails, which
   * releaseImages clears.
   */
  private void loadImages()
  {
    background = Resources.loadImage("/f/" + Layout.tileImageName);
    footerImage = Resources.loadImage("/u/jqs");
    for(byte i=0; i<5; i = (byte) (i + 1))
    {
      skillIcons[i] = Resources.loadImage("/f/bh" + i);
    }
    Resources.thumbnails[0] = Resources.loadImage("/u/n0");
    Resources.thumbnails[1] = Resources.loadImage("/u/n1");
    Resources.thumbnails[2] = Resources.loadImage("/u/n2");
    targetMarker = Resources.loadImage("/f/ar");
    for(int i=0; i<this.heroCount; i++)
    {
      heroPortraits[i] = Resources.loadImage("/f/h" + GameData.partyIds[i]);
    }
  }

  /**
   * Sets every battle sprite and image reference to null and requests collection. paint must not
   * run again until start reloads them.
   */
  public final void releaseImages()
  {
    for(int i=0; i<this.heroCount + this.enemyCount + this.unitSlots; i++)
    {
      this.units[i] = null;
    }
    for(byte i=0; i<this.uiPanels.length; i = (byte) (i + 1))
    {
      this.uiPanels[i] = null;
    }
    for(int i=0; i<Resources.thumbnails.length; i++)
    {
      Resources.thumbnails[i] = null;
    }
    for(int i=0; i<5; i++)
    {
      this.skillIcons[i] = null;
    }
    for(int i=0; i<this.heroCount; i++)
    {
      heroPortraits[i] = null;
    }
    background = null;
    footerImage = null;
    targetMarker = null;
    System.gc();
  }

  /**
   * Builds menus, units, gauges and rewards. Units are laid out as heroes, enemies, hero overlays,
   * then enemy overlays; 2 heroes and 3 enemies use indices 0-1, 2-4, 5-6 and 7-9. generateEnemy
   * adds experience, gold and drops, so the reward arrays have to exist already.
   */
  private void createUnits()
  {

    for(byte i=0; i<this.uiPanels.length; i = (byte) (i + 1))
    {
      // The first panel is loaded, and the others are copies made with Sprite.copyOf.
      if(i == 0)
        this.uiPanels[i] = Resources.createSprite(100);
      else
        this.uiPanels[i] = Sprite.copyOf(this.uiPanels[0]);
      this.uiPanels[i].applyProperties(new short[]
                                               {(short) this.originX, (short) this.originY},
              new byte[]
                      {i, (byte) 0});
      this.uiPanels[i].setActive(true);
    }

    this.units = new Sprite[this.heroCount + this.enemyCount + this.unitSlots];
    this.drawOrder = new byte[this.heroCount + this.enemyCount + this.unitSlots];
    this.heroPowerSum = 0;
    this.enemyPowerSum = 0;

    for(byte i=0; i<this.heroCount; i = (byte) (i + 1))
    {
      byte heroType = GameData.partyIds[i];
      // Starting gauges are random from 0 to 800, so turn order varies; speed is hero column 8.
      this.heroGauge[i] = (short) Bytes.randomBetween(0, 800);
      this.heroSpeed[i] = GameData.heroStats[heroType][8];
      this.units[i] = Resources.createSprite((byte) (100 + heroType + 1));
      this.units[i].applyProperties(new short[]
                                            {(short) (this.allyOffsets[this.heroCount - 1][i][0] + this.originX), (short) (this.allyOffsets[this.heroCount - 1][i][1] + this.originY)},
              new byte[]
                      {(byte) 0, (byte) 0});
      this.drawOrder[i] = i;
      // enemyPowerSum starts with the hero levels too, so the flee roll weighs the heroes' share
      // against the total.
      this.heroPowerSum += GameData.getLevel(heroType);
      this.enemyPowerSum += GameData.getLevel(heroType);
    }

    // effect overlays: the first heroCount sit beside heroes, the rest beside enemies
    for(byte i=(byte) (this.heroCount + this.enemyCount); i<this.heroCount + this.enemyCount + this.unitSlots; i = (byte) (i + 1))
    {
      if(i == this.heroCount + this.enemyCount)
        this.units[i] = Resources.createSprite(104);
      else
        this.units[i] = Sprite.copyOf(this.units[this.heroCount + this.enemyCount]);

      // Hero overlays sit 14 px right of their hero and enemy overlays 14 px left of their enemy,
      // both one pixel lower.
      if(i < this.heroCount + this.enemyCount + this.heroCount)
        this.units[i].applyProperties(new short[]
                                              {(short) (this.allyOffsets[this.heroCount - 1][i - this.unitSlots][0] + this.originX + 14), (short) (this.allyOffsets[this.heroCount - 1][i - this.unitSlots][1] + this.originY + 1)},
                new byte[]
                        {(byte) 0, (byte) 0});
      else
        this.units[i].applyProperties(new short[]
                                              {(short) (this.enemyOffsets[this.enemyCount - 1][i - this.heroCount - this.unitSlots][0] + this.originX - 14), (short) (this.enemyOffsets[this.enemyCount - 1][i - this.heroCount - this.unitSlots][1] + this.originY + 1)},
                new byte[]
                        {(byte) 0, (byte) 0});
      this.units[i].setActive(false);
      this.drawOrder[i] = i;
    }

    for(byte i=this.heroCount; i<this.heroCount + this.enemyCount; i = (byte) (i + 1))
    {
      if(GameCanvas.gameOver)
        loadEnemy(i - this.heroCount);
      else
      {
        this.generateEnemy(i - this.heroCount);
      }
      this.enemyGauge[i - this.heroCount] = (short) Bytes.randomBetween(0, 800);
      // An enemy of a row already on the field reuses a copy of the earlier sprite; otherwise
      // sprite 105 plus the row id is created.
      if(!isDuplicateEnemy(i))
        this.units[i] = Resources.createSprite(this.enemyNameIds[i - this.heroCount] + 105);
      this.units[i].applyProperties(new short[]
                                            {(short) (this.enemyOffsets[this.enemyCount - 1][i - this.heroCount][0] + this.originX), (short) (this.enemyOffsets[this.enemyCount - 1][i - this.heroCount][1] + this.originY)},
              new byte[]
                      {(byte) 0, (byte) 0});
      this.drawOrder[i] = i;
      this.enemyPowerSum += this.enemyLevels[i - this.heroCount];
    }
    // Boss rewards replace the generated ones, and setupSpecialRewards also overrides the power
    // sums totalled above.
    if(GameCanvas.gameOver)
    {

      this.setupSpecialRewards();
      if(bossIds[0] == 0)
        this.rewards[0] = 250;
    }
    // Gold is multiplied by 4 when isItemLocked(2) returns true.
    if(GameCanvas.isItemLocked(2))
      this.rewards[this.heroCount] = (short) (this.rewards[this.heroCount] << 2);
    for(int i=0; i<this.heroCount; i++)
    {
      // Heroes at level 30 or more earn no experience unless isItemLocked(5) is true; otherwise
      // isItemLocked(1) doubles the experience.
      if(!GameCanvas.isItemLocked(5) && (GameData.getLevel(GameData.partyIds[i]) >= 30))
        this.rewards[i] = 0;
      else if(GameCanvas.isItemLocked(1))
      {
        this.rewards[i] = (short) (this.rewards[i] << 1);
      }
      this.initialRewards[i] = this.rewards[i];
      // Level gains are predicted from the final experience, so the reward screen can show them
      // one at a time.
      this.expLeft[i] = (byte) GameData.predictLevelGain(GameData.partyIds[i], this.rewards[i]);
      this.heroLevels[i] = GameData.getLevel(GameData.partyIds[i]);
    }
    this.rewardSlots = (byte) this.rewards.length;
    this.rewardIndex = -1;
  }

  /**
   * enemyIndex is a units index. It looks back over earlier enemy units for the same row id and,
   * on a match, stores a copy of that sprite in units[enemyIndex] before returning true.
   */
  private boolean isDuplicateEnemy(int enemyIndex)
  {
    for(int i=enemyIndex - 1; i>=this.heroCount; i--)
    {
      if(this.enemyNameIds[enemyIndex - this.heroCount] == this.enemyNameIds[i - this.heroCount])
      {
        this.units[enemyIndex] = Sprite.copyOf(this.units[i]);
        return true;
      }
    }
    return false;
  }

  /**
   * Odd tiers take the row from tier >> 1 plus randomBetween(-1, 0), and tier 1 always takes row
   * 0. The top row gets level tier plus randomBetween(0, 1); the lower row gets tier plus
   * randomBetween(-1, 0). Tier 7 with row 3 gives 7 + randomBetween(0, 1).
   */
  private void generateEnemy(int enemyIndex)
  {
    if(enemyTier % 2 == 1)
    {
      if(enemyTier != 1)
        this.enemyNameIds[enemyIndex] = (byte) ((enemyTier >> 1) + Bytes.randomBetween(-1, 0));
      else
        this.enemyNameIds[enemyIndex] = 0;

      if(this.enemyNameIds[enemyIndex] - (enemyTier >> 1) == 0)
        this.enemyLevels[enemyIndex] = (byte) (enemyTier + Bytes.randomBetween(0, 1));
      else
        this.enemyLevels[enemyIndex] = (byte) (enemyTier + Bytes.randomBetween(-1, 0));
    }
    else
    {
      // Even tiers reach two rows lower, or one row for tier 2. The lowest row gets tier - 1, the
      // top row tier + 1 and the middle row tier plus randomBetween(-1, 1). Tier 8 with row 2
      // gives level 7, and row 4 gives 9.
      if(enemyTier != 2)
        this.enemyNameIds[enemyIndex] = (byte) ((enemyTier >> 1) + Bytes.randomBetween(-2, 0));
      else
        this.enemyNameIds[enemyIndex] = (byte) ((enemyTier >> 1) + Bytes.randomBetween(-1, 0));

      if(this.enemyNameIds[enemyIndex] - (enemyTier >> 1) == -2)
        this.enemyLevels[enemyIndex] = (byte) (enemyTier - 1);
      else if(this.enemyNameIds[enemyIndex] - (enemyTier >> 1) == 0)
        this.enemyLevels[enemyIndex] = (byte) (enemyTier + 1);
      else
        this.enemyLevels[enemyIndex] = (byte) (enemyTier + Bytes.randomBetween(-1, 1));
    }
    // Rows are clamped to the last table row.
    if(this.enemyNameIds[enemyIndex] > skillNameCount - 1)
      this.enemyNameIds[enemyIndex] = (byte) (skillNameCount - 1);
    this.enemyNames[enemyIndex] = nameTable[this.enemyNameIds[enemyIndex]];
    this.enemyStats[enemyIndex] = new short[statCount];
    for(int i=0; i<statCount; i++)
    {
      this.enemyStats[enemyIndex][i] = statTable[this.enemyNameIds[enemyIndex]][i];
      // Growth example: base 40, growth 6, level 5 gives 40 + 4 * 6 = 64.
      if(i < modCount)
        this.enemyStats[enemyIndex][i] = (short) (this.enemyStats[enemyIndex][i] + (this.enemyLevels[enemyIndex] - 1) * modTable[this.enemyNameIds[enemyIndex]][i]);
    }
    this.enemyMaxHp[enemyIndex] = this.enemyStats[enemyIndex][4];
    // Experience base is (11 + (level - 1) / 4) * level; level 9 gives 13 * 9 = 117.
    int expBase = (11 + ((this.enemyLevels[enemyIndex] - 1 >> 2))) * this.enemyLevels[enemyIndex];

    int sum = 0;

    for(int i=0; i<this.heroCount; i++)
    {
      int levelDiff;
      // Each hero's share drops 20/3 percent per level it stands above the enemy and rises when it
      // stands below; more than 14 levels above earns 1. Level 12 against 9 gives 117 * 80 / 100 =
      // 93.
      if((levelDiff = GameData.getLevel(GameData.partyIds[i]) - this.enemyLevels[enemyIndex]) > 14)
        this.rewards[i] += 1;
      else
        this.rewards[i] += expBase * (100 - levelDiff * 20 / 3) / 100;
    }
    // Gold is 25 per level plus a third of the level; level 9 gives 228.
    this.rewards[this.heroCount] += 25 * this.enemyLevels[enemyIndex] + this.enemyLevels[enemyIndex] / 3;
    // A roll of 15 or less adds one random item from the row's drop list.
    if(Bytes.randomBetween(0, 100) <= 15)
    {
      short[] oldRewards;
      int count = (oldRewards = this.rewards).length;
      this.rewards = new short[this.rewards.length + 1];
      System.arraycopy(oldRewards, 0, this.rewards, 0, count);
      this.rewards[count] = dropTable[this.enemyNameIds[enemyIndex]][Bytes.randomBetween(0, dropCount - 1)];
    }
    this.enemySpeed[enemyIndex] = this.enemyStats[enemyIndex][6];
  }

  /**
   * Boss slot setup: copies the whole boss row and takes max HP from column 4, level from 15, row
   * and sprite id from 14 and speed from 6.
   */
  private void loadEnemy(int enemyIndex)
  {
    this.enemyNames[enemyIndex] = bossNames[bossIds[enemyIndex]];
    this.enemyStats[enemyIndex] = new short[bossStatCount];
    for(int i=0; i<bossStatCount; i++)
      this.enemyStats[enemyIndex][i] = bossStats[bossIds[enemyIndex]][i];
    this.enemyMaxHp[enemyIndex] = this.enemyStats[enemyIndex][4];
    this.enemyLevels[enemyIndex] = (byte) this.enemyStats[enemyIndex][15];
    this.enemyNameIds[enemyIndex] = (byte) this.enemyStats[enemyIndex][14];
    this.enemySpeed[enemyIndex] = this.enemyStats[enemyIndex][6];
  }

  /**
   * Uses slot 0's boss row: column 16 is each hero's experience, 17 the gold, and 18 to 20 up to
   * three item drops, where -1 means none.
   */
  private void setupSpecialRewards()
  {
    for(int i=0; i<this.heroCount; i++)
      this.rewards[i] = this.enemyStats[0][16];
    this.rewards[this.heroCount] = this.enemyStats[0][17];
    for(int i=0; i<3; i++)
    {
      if(this.enemyStats[0][18 + i] > -1)
      {
        short[] oldRewards;
        int length = (oldRewards = this.rewards).length;
        this.rewards = new short[this.rewards.length + 1];
        System.arraycopy(oldRewards, 0, this.rewards, 0, length);
        this.rewards[length] = this.enemyStats[0][18 + i];
      }
    }
    // heroPowerSum -1 lies below any non-negative flee roll, so fleeing fails for every such roll.
    this.enemyPowerSum = 0;
    this.heroPowerSum = -1;
  }

  /**
   * Reads the enemy tables from /d/<dataFile>.hy: a byte row count and that many UTF names; a byte
   * stat count and row-major shorts; a byte growth count and bytes; a byte drop count and shorts.
   * The counts replace the static defaults. An IOException stops reading silently and keeps
   * whatever was assigned.
   */
  public static void loadBattleData(String dataFile)
  {
    try
    {
      // dataFile.getClass() is String.class here and serves only to reach getResourceAsStream with
      // an absolute path.
      DataInputStream stream = new DataInputStream(dataFile.getClass().getResourceAsStream("/d/" + dataFile + ".hy"));
      skillNameCount = stream.readByte();
      nameTable = new String[skillNameCount];
      for(int i=0; i<skillNameCount; i++)
        nameTable[i] = stream.readUTF();
      statCount = stream.readByte();

      statTable = new short[skillNameCount][statCount];
      for(int i=0; i<skillNameCount; i++)
        for(int j=0; j<statCount; j++)
          statTable[i][j] = stream.readShort();
      modCount = stream.readByte();

      modTable = new byte[skillNameCount][modCount];
      for(int i=0; i<skillNameCount; i++)
        for(int j=0; j<modCount; j++)
          modTable[i][j] = stream.readByte();
      dropCount = stream.readByte();

      dropTable = new short[skillNameCount][dropCount];
      for(int i=0; i<skillNameCount; i++)
        for(int j=0; j<dropCount; j++)
          dropTable[i][j] = stream.readShort();
      stream.close();
      System.gc();
    }
    catch(IOException ex)
    {
    }
  }

  /**
   * Same layout for bosses: a byte count and the names, then a byte column count and the stat
   * shorts.
   */
  public static void loadBossData(String dataFile)
  {
    try
    {
      DataInputStream stream = new DataInputStream(dataFile.getClass().getResourceAsStream("/d/" + dataFile + ".hy"));
      bossCount = stream.readByte();
      bossNames = new String[bossCount];
      for(int i=0; i<bossCount; i++)
        bossNames[i] = stream.readUTF();
      bossStatCount = stream.readByte();

      bossStats = new short[bossCount][bossStatCount];
      for(int i=0; i<bossCount; i++)
        for(int j=0; j<bossStatCount; j++)
          bossStats[i][j] = stream.readShort();
      stream.close();
      System.gc();
    }
    catch(IOException ex)
    {
    }
  }

  /**
   * Drops every static enemy and boss table; the load methods must run again before another battle
   * builds enemies.
   */
  public static void unloadBattleData()
  {
    nameTable = null;
    statTable = null;
    modTable = null;
    dropTable = null;
    bossNames = null;
    bossStats = null;
    System.gc();
  }
}
