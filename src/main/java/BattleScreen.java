/*
 * Runs a side-view battle. update advances a state machine once per tick and paintBattle draws the
 * matching frame, and both are keyed on the shared static state and phase. initBattle rolls the
 * spoils and sizes the per-actor gauge arrays; resetBattle and clearBattleFlags clear the shared
 * counters again. Hero and companion skills go through startSkill, which freezes the other
 * combatants and saves the camera position that the approach and return scrolling bring back.
 * Victory passes through experience, level-ups and the results panels to battleStage 6, and defeat
 * passes through a caption, an overlay and a message to battleStage 7, while state 19 is an
 * in-battle menu for bag items and enemy health.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScreen {

   /**
    * Enemy side of the battle. Every loop here reads it without a null check, so it must be set
    * before initBattle, update or paintBattle run; resetBattle sets it to null.
    */
   public static Enemy[] enemies;
   private static BattleScreen instance = null;
   /**
    * Battle state codes handled here: 0 normal fighting, 1 victory processing, 2 defeat sequence,
    * 4 another fighting state, 11 hero skill, 12 companion skill, 15 hero moving left before
    * battleStage 7, 19 in-battle menu, 20 results awaiting confirmation, and -1 once the results
    * are closed.
    */
   public static byte state = 0;
   public static short leadEnemy = 0;
   public static byte formationMode = -1;
   public static short spacing = 0;
   /**
    * Index into GameState.heroes of the actor performing a skill in states 11 and 12, or -1 when
    * no skill is running.
    */
   public static short activeIndex = -1;
   /**
    * Five rows of [skill id, availability]. Paint and the skill keys treat a slot as usable only
    * when column 1 is positive.
    */
   public static byte[][] skillSlots = new byte[5][2];
   /**
    * Per-actor HP and energy as 0 to 100 percent, rewritten on every painted frame. initBattle
    * allocates them and resetBattle sets them to null, so paintBattle needs initBattle first.
    */
   private short[] hpPercents;
   private short[] energyPercents;
   /**
    * Number of filled hero gauge levels. It indexes comboThresholds, so it must stay in 0 to 5,
    * and hero skills spend it by their cost.
    */
   public static byte comboLevel = 0;
   /**
    * Sub-step inside states 1, 2, 11 and 12, shared by update and paintBattle. Each of those
    * sequences sets it back to 0 when it completes.
    */
   private static byte phase = 0;
   /**
    * Camera x saved by startSkill, which scrollToTarget later returns to.
    */
   private int targetScroll = 0;
   public byte heroIdleTicks = 0;
   /**
    * True from startSkill until the skill state hands back to state 0. While it is set, the
    * companion skill key is ignored.
    */
   public static boolean actionLocked = false;
   /**
    * State that was current before the latest setState call. The menu's back key returns to it.
    */
   private static byte previousState = -1;
   /**
    * Set when a hero skill starts and blocks further hero skills. Within this class only
    * resetBattle and clearBattleFlags clear it.
    */
   public static boolean skillQueued = false;
   /**
    * True while a companion skill runs. It blocks hero skills and is cleared at the end of state
    * 12 phase 3.
    */
   public static boolean ultimateActive = false;
   /**
    * Pause counter for state 11 phase 1.
    */
   public static short waitTicks = 0;
   /**
    * Skill id copied from column 0 of the slot whose key was pressed.
    */
   public static byte selectedSkill = 0;
   /**
    * Spoils built by initBattle. Row 0 holds the money in column 1, and each later row is [item
    * id, count].
    */
   private short[][] loot = null;
   private int expGain;
   /**
    * Energy needed for each gauge level, indexed by comboLevel.
    */
   public static short[] comboThresholds = {100, 100, 100, 100, 100, 100};
   /**
    * In the victory animation these count toward 0 by 60 per frame and only delay resultSlide. In
    * the defeat caption slideOffset is the horizontal offset of the text.
    */
   private int slideX = GameState.screenWidth;
   private int slideOffset = -GameState.screenWidth;
   /**
    * Tick count read and advanced by tickTimer. Callers zero it before most timed waits, and the
    * exceptions are noted where they occur.
    */
   private static int phaseTimer = 0;
   /**
    * Menu tab: 0 for the item list, 1 for enemy status.
    */
   private byte menuIndex;
   private byte selectedItem;
   private byte targetActor;
   /**
    * cursorOffset is the highlighted row inside the visible window, and scrollOffset is the first
    * item shown.
    */
   private int cursorOffset;
   private int scrollOffset;
   private int extraItems;
   /**
    * Effect class of the chosen item. 0 heals the target, 1 heals every actor, 2 heals and sets
    * state 4 even on a defeated target, and 4 adds energy. It is -1 before any choice.
    */
   private int selectedType;
   private int visibleRows;
   private String[] menuLabels;
   /**
    * How far the victory panels have slid in, from 0 up to 103 pixels.
    */
   private int resultSlide;
   /**
    * Delay before the level-up stats appear. It steps by 60 per frame from -screenWidth up to 0.
    */
   private int resultOffset;
   /**
    * Frames left in the level-up panel's grow-in. initBattle sets it to 10, and it stays at 1 once
    * the grow-in ends.
    */
   private byte countdown;
   /**
    * Set once the results screen has finished animating. Only then does update accept the confirm
    * key.
    */
   private boolean resultDone;
   private String[] messages;
   private int pageIndex;
   /**
    * -1 when idle. startCooldown sets it to 4, and state 0 counts it down.
    */
   private static byte cooldown = -1;


   /**
    * Sets the menu defaults. hpPercents, energyPercents and loot stay null until initBattle runs,
    * and DataTables.getInstance is called only for its effect, with the result dropped.
    */
   public BattleScreen() {
      DataTables.getInstance();
      this.menuIndex = 0;
      this.selectedItem = 0;
      this.targetActor = -1;
      this.cursorOffset = 0;
      this.scrollOffset = 0;
      this.extraItems = 0;
      this.selectedType = -1;
      this.visibleRows = 5;
      this.menuLabels = new String[]{"使用道具", "敌人状态"};
      this.resultSlide = 0;
      this.resultOffset = -GameState.screenWidth;
      this.countdown = 0;
      this.resultDone = false;
      this.messages = new String[]{"战斗失败！大侠请重新来过！"};
      this.pageIndex = 0;
   }

   /**
    * Assigns skill ids to the five slots and marks every slot unavailable with -1 in column 1.
    * Paint and the skill keys then ignore each slot until its column 1 is made positive.
    */
   public static void initSkillSlots() {
      skillSlots[0][0] = 0;
      skillSlots[1][0] = 1;
      skillSlots[2][0] = -1;
      skillSlots[3][0] = 20;
      skillSlots[4][0] = -1;

      for(int slot = 0; slot < skillSlots.length; ++slot) {
         skillSlots[slot][1] = -1;
      }

   }

   /**
    * Creates the single shared instance lazily on the first call.
    */
   public static BattleScreen getInstance() {
      if(instance == null) {
         instance = new BattleScreen();
      }

      return instance;
   }

   /**
    * Draws value, then a slash glyph cut from the 5 by 7 region at x 50 of smallDigits, then
    * maxValue. maxValue starts (digitCount(maxValue) + 1) * 5 pixels right of x, so a maximum of
    * 250 begins 20 pixels to the right.
    */
   public static void drawFraction(Graphics graphics, int x, int y, int value, int maxValue) {
      GameMenu.drawNumber(graphics, GameMenu.smallDigits, value, x, y, 12);
      CollisionUtil.drawRegion(graphics, GameMenu.smallDigits, 50, 0, 5, 7, x + GameMenu.smallDigits.getWidth() / 12 - 5, y, Sprite.TRANS_NONE);
      GameMenu.drawNumber(graphics, GameMenu.smallDigits, maxValue, x + (digitCount(maxValue) + 1) * 5, y, 12);
   }

   /**
    * Maps kind 0 and kind 1 to the two role icons and returns null for any other kind.
    */
   private static Image getIconImage(short kind) {
      Image image = null;
      switch(kind) {
      case 0:
         image = GameMenu.firstRoleIcon;
         break;
      case 1:
         image = GameMenu.secondRoleIcon;
         break;
      default:
         break;
      }

      return image;
   }

   /**
    * Draws one frame: the background, then the HUD unless the state is 1, 2 or 20, then the
    * combatants and any overlay for the state. It also advances animation fields: the victory
    * slide values, the level-up countdown and, in state 12, the actor's waitFrames, so these move
    * once per painted frame.
    */
   public final void paintBattle(Graphics graphics) {
      try {
         FireMap.getInstance().drawBackground(graphics);
         // The HUD holds the soft keys, portraits, gauges, skill frames and HP numbers. It is
         // hidden during victory, defeat and the results screen.
         if(state != 1 && state != 2 && state != 20) {
            graphics.drawImage(GameMenu.leftSoftKeyAltImage, 1, GameState.screenHeight - 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(GameMenu.battleSoftKeyImage, GameState.screenWidth - 8, GameState.screenHeight - 10, Graphics.TOP | Graphics.LEFT);
            // iconShift is declared outside the loop, so an actor whose kind is not 2 to 5 keeps
            // the shift of the actor before it.
            int iconShift = 0;

            for(int actor = 0; actor < GameState.heroes.length; ++actor) {
               switch(GameState.heroes[actor].kind) {
               case 2:
               case 4:
                  iconShift = 4;
                  break;
               case 3:
               case 5:
                  iconShift = 0;
                  break;
               default:
                  break;
               }

               // Percent of the maximum: hp 45 of 60 gives 4500 / 60 = 75. The byte cast holds
               // values up to 127.
               this.hpPercents[actor] = (byte)(100 * GameState.heroes[actor].hp / GameState.heroes[actor].getMaxHp());
               this.energyPercents[actor] = (byte)(100 * GameState.heroes[actor].energy / GameState.heroes[actor].maxEnergy);
               graphics.drawImage(getIconImage(GameState.heroes[actor].kind), 1 + actor * 80 - iconShift, 21, 0);
            }

            // the hero's energy is measured against the threshold of the current combo level
            this.energyPercents[0] = (byte)(100 * GameState.heroes[0].energy / comboThresholds[comboLevel]);
            if(comboLevel != 0) {
               // While gaugeIntroDone is 0 the timed gaugeFullIntro animation plays. Once it
               // finishes, gaugeIntroDone becomes 1 and only gaugeFullLoop is drawn. update resets it
               // to 0 whenever comboLevel is 0.
               if(GameState.heroes[0].gaugeIntroDone == 0) {
                  GameState.heroes[0].gaugeFullIntro.drawTimedDefault(graphics, true, 8, 49);
               }

               if(GameState.heroes[0].gaugeFullIntro.isFinished()) {
                  GameState.heroes[0].gaugeIntroDone = 1;
                  GameState.heroes[0].gaugeFullLoop.drawAlways(graphics, 8, 49, false, true, false);
               }
            } else {
               graphics.drawImage(GameMenu.skillHintImage, 1, 42, 0);
            }

            // The hero's bar sits at (16, 40), and the companions' bars follow to the right on the
            // same row.
            GameMenu.drawStatusBar(graphics, 16, 40, 41, 56, this.hpPercents[0], this.energyPercents[0]);
            // Slot 0 appears only when its second column is positive and story flag 0 exceeds 17.
            // Slot 1 needs more than 56, and its highlight needs comboLevel 2.
            if(skillSlots[0][1] > 0 && GameState.instance.flags[0] > 17) {
               graphics.drawImage(GameMenu.skillFrameImage, 48, 16, 0);
               if(comboLevel >= 1) {
                  graphics.drawImage(GameMenu.skillFrameFullImage, 48, 16, 0);
               }

               CollisionUtil.drawClipped(0, 0, GameMenu.skillFrameDigitsImage.getWidth() / 4, GameMenu.skillFrameDigitsImage.getHeight(), 53, 20, graphics, GameMenu.skillFrameDigitsImage, Sprite.TRANS_NONE, 0);
            }

            if(skillSlots[1][1] > 0 && GameState.instance.flags[0] > 56) {
               graphics.drawImage(GameMenu.skillFrameImage, 48 + GameMenu.skillFrameImage.getWidth(), 16, 0);
               if(comboLevel >= 2) {
                  graphics.drawImage(GameMenu.skillFrameFullImage, 48 + GameMenu.skillFrameImage.getWidth(), 16, 0);
               }

               CollisionUtil.drawClipped(15, 0, GameMenu.skillFrameDigitsImage.getWidth() / 4, GameMenu.skillFrameDigitsImage.getHeight(), 53 + GameMenu.skillFrameImage.getWidth(), 20, graphics, GameMenu.skillFrameDigitsImage, Sprite.TRANS_NONE, 0);
            }

            // Slot 2 is shown without a story-flag check and uses the level-2 highlight, like slot
            // 1.
            if(skillSlots[2][1] > 0) {
               graphics.drawImage(GameMenu.skillFrameImage, 48 + (GameMenu.skillFrameImage.getWidth() << 1), 16, 0);
               if(comboLevel >= 2) {
                  graphics.drawImage(GameMenu.skillFrameFullImage, 48 + (GameMenu.skillFrameImage.getWidth() << 1), 16, 0);
               }

               CollisionUtil.drawClipped(0, 0, GameMenu.skillFrameDigitsImage.getWidth() / 4, GameMenu.skillFrameDigitsImage.getHeight(), 53 + (GameMenu.skillFrameImage.getWidth() << 1), 20, graphics, GameMenu.skillFrameDigitsImage, Sprite.TRANS_NONE, 0);
            }

            for(int actor = 1; actor < GameState.heroes.length; ++actor) {
               // Each companion's bar steps right by the bar width plus 16.
               GameMenu.drawStatusBar(graphics, 16 + (16 + GameMenu.statusBarImage.getWidth()) * actor, 40, 41, 56, this.hpPercents[actor], this.energyPercents[actor]);
               // A companion's full-gauge animation shows only while it is alive and its energy is
               // exactly at maximum. Otherwise the plain hint image is drawn.
               if(GameState.heroes[actor].energy == GameState.heroes[actor].maxEnergy && GameState.heroes[actor].hp > 0) {
                  if(GameState.heroes[actor].gaugeIntroDone == 0) {
                     GameState.heroes[actor].gaugeFullIntro.drawTimedDefault(graphics, true, 8 + (GameMenu.skillHintImage.getWidth() + GameMenu.statusBarImage.getWidth() + 1) * actor, 49);
                  }

                  if(GameState.heroes[actor].gaugeFullIntro.isFinished()) {
                     GameState.heroes[actor].gaugeIntroDone = 1;
                     GameState.heroes[actor].gaugeFullLoop.drawAlways(graphics, 8 + (GameMenu.skillHintImage.getWidth() + GameMenu.statusBarImage.getWidth() + 1) * actor, 49, false, true, false);
                  }
               } else {
                  graphics.drawImage(GameMenu.skillHintImage, 1 + (GameMenu.skillHintImage.getWidth() + GameMenu.statusBarImage.getWidth() + 1) * actor, 42, 0);
               }

               // Companion skill frames start at x 138 and step 65 per companion. glyphX is the
               // source x of the glyph taken from skillFrameDigitsImage: 5 for the first companion
               // and 10 for later ones.
               graphics.drawImage(GameMenu.skillFrameImage, 138 + (actor - 1) * 65, 16, 0);
               int glyphX;
               if(actor == 1) {
                  glyphX = 5;
               } else {
                  glyphX = 10;
               }

               if(GameState.heroes[actor].energy >= GameState.heroes[actor].maxEnergy) {
                  graphics.drawImage(GameMenu.skillFrameFullImage, 138 + (actor - 1) * 65, 16, 0);
               }

               CollisionUtil.drawClipped(glyphX, 0, GameMenu.skillFrameDigitsImage.getWidth() / 4, GameMenu.skillFrameDigitsImage.getHeight(), 143 + (actor - 1) * 65, 20, graphics, GameMenu.skillFrameDigitsImage, Sprite.TRANS_NONE, 0);
            }

            // HP numbers for each actor are 80 pixels apart, matching the portrait spacing.
            for(int actor = 0; actor < GameState.heroes.length; ++actor) {
               drawFraction(graphics, 51 + actor * 80, 33, GameState.heroes[actor].hp, GameState.heroes[actor].getMaxHp());
            }
         }

         // In battleStage 5 the flash overlay appears while the hero is in actor state 16, except
         // during defeat, results or pause.
         if(GameState.battleStage == 5) {
            if(GameState.heroes[0].state == 16 && state != 2 && state != 20 && !GameState.paused) {
               FireMap.drawFlashOverlay(graphics);
            }
         }

         // Every case paints defeated actors first, then enemies, then living actors, walking the
         // actors from last to first. Living heroes therefore overlap both enemies and fallen
         // allies.
         switch(state) {
         case 0:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }
            break;
         case 1:
         case 20:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            // Only phase 4 of victory draws the result panels, and states 1 and 20 share this
            // code.
            switch(phase) {
            case 4:
               // slideX and slideOffset are not drawn here; they only delay resultSlide. On a
               // 240-pixel screen slideX reaches 0 on the 4th frame and slideOffset reaches 0
               // three frames later. resultSlide then grows by 20 per frame.
               this.slideX -= 60;
               if(this.slideX <= 0) {
                  this.slideX = 0;
                  this.slideOffset += 60;
               }

               if(this.slideOffset >= 0) {
                  this.slideOffset = 0;
                  this.resultSlide += 20;
               }

               // Six growth frames give 20, 40, 60, 80, 100 and 120, and the last value is clamped
               // to 103.
               if(this.resultSlide > 103) {
                  this.resultSlide = 103;
                  // Phase 3 of update sets leveledUp only for an actor that levelled up.
                  if(GameState.hero.leveledUp) {
                     // The level-up panel grows from the centre while countdown falls from 10 to
                     // 1. On a 240-pixel screen the left edge is 120 - 110 / countdown and the
                     // width is 220 / countdown, so countdown 5 gives x 98 and width 44, and
                     // countdown 1 gives the full panel at x 10.
                     int panelWidth = 220;
                     int panelX = 10;
                     if(this.countdown > 1) {
                        --this.countdown;
                        // Shift binds more loosely than minus, so the last term is (screenWidth -
                        // 220) >> 1, the centred left edge of a 220-wide panel.
                        panelX = (GameState.screenWidth >> 1) - ((GameState.screenWidth >> 1) - (GameState.screenWidth - 220 >> 1)) / this.countdown;
                        panelWidth = 220 / this.countdown;
                     }

                     GameMenu.drawDialogFrame(graphics, panelX, 240, panelWidth, 58);
                     // resultOffset only delays the stats. Stepping 60 per frame from -240, they
                     // appear after four frames, and only once countdown is below 2.
                     this.resultOffset += 60;
                     if(this.resultOffset >= 0) {
                        this.resultOffset = 0;
                        if(GameState.hero.leveledUp && this.countdown < 2) {
                           graphics.drawImage(getIconImage(GameState.hero.kind), panelX + 3 + 7, 268, 0);
                           panelX -= 43;
                           GameMenu.drawText(graphics, "等级", panelX + 55, 249, 0, 0);
                           GameMenu.drawText(graphics, "" + GameState.hero.level, panelX + 55 + 35, 249, 0, 39236);
                           GameMenu.drawText(graphics, "武功", panelX + 105 + 10, 249, 0, 0);
                           GameMenu.drawText(graphics, "" + GameState.hero.getInnerPower(), panelX + 105 + 10 + 35, 249, 0, 39236);
                           GameMenu.drawText(graphics, "内力", panelX + 155 + 30, 249, 0, 0);
                           GameMenu.drawText(graphics, "" + GameState.hero.getAttack(), panelX + 155 + 30 + 35, 249, 0, 39236);
                           GameMenu.drawText(graphics, "防御", panelX + 105 + 10, 265, 0, 0);
                           GameMenu.drawText(graphics, "" + GameState.hero.getDefense(), panelX + 105 + 10 + 35, 265, 0, 39236);
                           GameMenu.drawText(graphics, "暴击", panelX + 155 + 30, 265, 0, 0);
                           GameMenu.drawText(graphics, "" + GameState.hero.getLuck(), panelX + 155 + 30 + 35, 265, 0, 39236);
                           // tickCounter % 2 bobs the cursor by one pixel on alternate ticks.
                           graphics.drawImage(GameState.fiveKeyImage, GameState.screenWidth >> 1, GameState.screenHeight - 25 + GameState.tickCounter % 2, Graphics.HCENTER | Graphics.TOP);
                        }
                     }

                     // Until the grow-in ends, each frame requests another repaint so the
                     // animation keeps running. Countdown 1 marks the results screen as finished.
                     if(this.countdown == 1) {
                        this.resultDone = true;
                     } else {
                        GameState.instance.repaint();
                     }
                  } else {
                     // With no level-up, the results are done as soon as the panels have slid in.
                     this.resultDone = true;
                     graphics.drawImage(GameState.fiveKeyImage, GameState.screenWidth >> 1, GameState.screenHeight - 25 + GameState.tickCounter % 2, Graphics.HCENTER | Graphics.TOP);
                  }
               }

               // The panel has room for the money row and one item line. Each loot row beyond the
               // second adds one font line, so money plus three items adds two lines.
               int extraHeight = this.loot.length > 2 ? (this.loot.length - 2) * GameState.fontHeight : 0;
               GameMenu.drawDialogFrame(graphics, -110 + this.resultSlide - 8, 40, 160, extraHeight + 110);
               graphics.setColor(16711680);
               graphics.drawString("获得经验", -102 + this.resultSlide, 50, 0);
               graphics.setColor(0);
               // The gain granted in phase 0, before a level-up changes the level gap.
               GameMenu.drawText(graphics, "" + this.expGain, -75 + this.resultSlide + 25 + 15, 50, 0, 0);
               int lineY = 50 + GameState.fontHeight;
               graphics.setColor(16711680);
               graphics.drawString("获得道具", -102 + this.resultSlide, lineY, 0);
               lineY += GameState.fontHeight;
               graphics.setColor(0);
               // A loot array of length 1 holds only the money row, so the no-items line is shown.
               if(this.loot.length == 1) {
                  GameMenu.drawText(graphics, "没有获得物品", -75 + this.resultSlide, lineY, 0, 0);
                  lineY += GameState.fontHeight;
               }

               // Item rows start at index 1, and the first name entry for each item id is the one
               // shown.
               for(int entry = 1; entry < this.loot.length; ++entry) {
                  String[] names = DataTables.getItemNames(this.loot[entry][0]);
                  GameMenu.drawText(graphics, names[0] + " X " + this.loot[entry][1], -75 + this.resultSlide, lineY, 0, 0);
                  lineY += GameState.fontHeight;
               }

               graphics.setColor(16711680);
               graphics.drawString("获得金钱", -102 + this.resultSlide, lineY, 0);
               graphics.setColor(0);
               GameMenu.drawText(graphics, "" + this.loot[0][1], -75 + this.resultSlide + 25 + 15, lineY, 0, 0);
               // The victory banner slides in from the right edge by the same resultSlide.
               GameMenu.drawDialogFrame(graphics, GameState.screenWidth - this.resultSlide, 2, 110, 35);
               graphics.setColor(16711680);
               graphics.drawString("战斗胜利", GameState.screenWidth + 8 - this.resultSlide, 10, 0);
               break;
            default:
               break;
            }
            break;
         case 2:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            // Defeat drawing: phase 4 slides the caption in from the left by 60 per frame. Phase 5
            // draws the overlay with phaseTimer as its level. Phase 6 blacks out the screen and
            // reveals the message.
            switch(phase) {
            case 4:
               this.slideOffset += 60;
               if(this.slideOffset >= 0) {
                  this.slideOffset = 0;
               }

               graphics.setColor(16711680);
               graphics.drawString("游戏结束", (GameState.screenWidth >> 1) + this.slideOffset, (GameState.screenHeight >> 1) - 30, Graphics.HCENTER | Graphics.BASELINE);
               break;
            case 5:
               // phaseTimer runs from about 0 to 16 here, because phase 4 zeroes it and phase 5
               // then counts it up to 15.
               FireMap.getInstance().fillOverlay(graphics, (byte)phaseTimer, false);
               break;
            case 6:
               graphics.setColor(0);
               graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
               // startReveal is called on every frame with the same message. The centred x uses
               // the message length times charWidth, and repaint keeps frames coming while the
               // text is revealed.
               GameState.instance.startReveal(this.messages[0]);
               GameState.instance.drawRevealText(this.messages[0], graphics, (GameState.screenWidth - this.messages[0].length() * GameState.charWidth) / 2, (GameState.screenHeight - GameState.fontHeight) / 2 - GameState.fontHeight, 16767884);
               GameState.instance.repaint();
               break;
            default:
               break;
            }
            break;
         case 4:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }
            break;
         case 11:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }
            break;
         case 12:
            // This counter advances once per paint, so the companion's wait in phase 1 lasts
            // eleven paints rather than a fixed number of ticks. activeIndex must be a valid actor
            // index here.
            ++GameState.heroes[activeIndex].waitFrames;

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            if(GameState.heroes[activeIndex].waitFrames < 10 && phase < 2 && GameState.heroes[activeIndex].getSkillId() != 13 && GameState.heroes[activeIndex].getSkillId() != 18) {
            }
            break;
         case 15:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }
            break;
         case 19:
            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp <= 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }

            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].drawAll(graphics);
            }

            for(int actor = GameState.heroes.length - 1; actor >= 0; --actor) {
               if(GameState.heroes[actor].hp > 0) {
                  GameState.heroes[actor].paintInBattle(graphics);
               }
            }
            break;
         default:
            break;
         }

         if(state == 11 && phase == 3 && GameState.heroes[0].getSkillRange() >= 0 && GameState.heroes[0].getSkillRange() > 0) {
            int barX = GameState.heroes[0].battleX - FireMap.getInstance().scrollX - 16;
            int barY = GameState.heroes[0].battleY + 83;
            short range = GameState.heroes[0].getSkillRange();
            int filled = 0;
            if(range > 0) {
               graphics.drawImage(GameMenu.enemyBarImage, barX, barY, 0);
               int fillWidth = GameMenu.enemyBarTopImage.getWidth() * filled / range;
               CollisionUtil.drawRegion(graphics, GameMenu.enemyBarTopImage, 0, 0, fillWidth, GameMenu.enemyBarTopImage.getHeight(), barX, barY, Sprite.TRANS_NONE);
            }
         }

         // The menu paints over the whole battle frame with a solid fill, the header tabs, and
         // either the item list or the enemy status.
         if(state == 19) {
            graphics.setColor(7890006);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            this.drawHeader(graphics, 2, 2, GameState.screenWidth - 4, 37);
            if(this.menuIndex == 0) {
               this.drawItemMenu(graphics);
               // drawSoftKey(true) is drawn only on the item tab, and drawSoftKey(false) follows
               // on both tabs.
               GameMenu.drawSoftKey(graphics, true);
            } else {
               drawEnemyStatus(graphics);
            }

            GameMenu.drawSoftKey(graphics, false);
         }

      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Counts decimal digits for layout: 7 gives 1 and 1234 gives 4, and negative values give 0.
    */
   private static int digitCount(int value) {
      if(value < 0) {
         return 0;
      } else if(value < 10) {
         return 1;
      } else if(value < 100) {
         return 2;
      } else if(value < 1000) {
         return 3;
      } else if(value < 10000) {
         return 4;
      } else if(value < 100000) {
         return 5;
      } else if(value < 1000000) {
         return 6;
      } else {
         return 1;
      }
   }

   /**
    * Records the outgoing state in previousState before switching, and repaints on entering state
    * 4, 11 or 12. Code that assigns state directly, as the results confirm does, skips both steps.
    */
   public static void setState(byte newState) {
      previousState = state;
      state = newState;
      switch(newState) {
      case 4:
         GameState.instance.repaint();
         break;
      case 11:
         GameState.instance.repaint();
         return;
      case 12:
         GameState.instance.repaint();
         return;
      default:
         break;
      }
   }

   public static byte getState() {
      return state;
   }

   /**
    * Scrolls the camera 20 pixels per call toward the actor at index and reports when that actor
    * is framed. It is done at once if the actor is at screen x 120. For an actor to the right of
    * the hero it scrolls right until the view's right edge reaches 340 or the actor is within 110
    * pixels of the left edge. Otherwise it scrolls left until scrollX is 0 or the actor is at
    * least 110 from the left. Index 0 is the hero, so it always takes the left branch.
    */
   private static boolean isApproachDone(byte index) {
      int heroX = GameState.heroes[0].battleX;
      if(GameState.heroes[index].battleX - FireMap.getInstance().scrollX == 120) {
         return true;
      }

      if(GameState.heroes[index].battleX > heroX) {
         if(FireMap.getInstance().scrollX + GameState.screenWidth >= 340) {
            return true;
         }

         FireMap.getInstance().scrollX += 20;
         if(GameState.heroes[index].battleX - FireMap.getInstance().scrollX <= 110) {
            return true;
         }
      } else {
         FireMap.getInstance().scrollX -= 20;
         if(FireMap.getInstance().scrollX <= 0) {
            FireMap.getInstance().scrollX = 0;
            return true;
         }

         if(GameState.heroes[index].battleX - FireMap.getInstance().scrollX >= 110) {
            return true;
         }
      }

      return false;
   }

   /**
    * Moves scrollX 20 pixels per call toward targetScroll and snaps to it on reaching or passing
    * it. From 100 toward a target of 30 it steps to 80, 60 and 40, then the fourth call reaches
    * 20, snaps to 30 and returns true. If scrollX already equals the target, the first call
    * returns true.
    */
   private boolean scrollToTarget() {
      if(this.targetScroll < FireMap.getInstance().scrollX) {
         FireMap.getInstance().scrollX -= 20;
         if(FireMap.getInstance().scrollX <= this.targetScroll) {
            FireMap.getInstance().scrollX = (short)this.targetScroll;
            return true;
         }
      } else {
         FireMap.getInstance().scrollX += 20;
         if(FireMap.getInstance().scrollX >= this.targetScroll) {
            FireMap.getInstance().scrollX = (short)this.targetScroll;
            return true;
         }
      }

      return false;
   }

   /**
    * Starts a skill for actorIndex. It locks input, clears the cooldown, sets the actor's move
    * type and animation, freezes every combatant except activeIndex, and saves the camera position
    * for the return scroll. A negative skillSlot is the companion path, which empties that actor's
    * energy; otherwise the hero's energy is rescaled and comboLevel pays the skill cost. It then
    * switches to nextStateId, which is 11 or 12 at the shown calls.
    */
   private void startSkill(short actorIndex, byte nextStateId, int skillSlot) {
      actionLocked = true;
      cooldown = -1;
      // activeIndex takes the actor's partyIndex, and states 11 and 12 then use it as an index
      // into GameState.heroes, so that value must be a valid actor index.
      activeIndex = GameState.heroes[actorIndex].partyIndex;
      GameState.heroes[actorIndex].setMoveType((byte)4);
      GameState.heroes[actorIndex].applyAnimation();
      GameState.heroes[actorIndex].ready = false;
      GameState.heroes[actorIndex].comboCount = 0;
      freezeExcept(activeIndex, -1);
      // Saved before isApproachDone starts scrolling, so the camera returns to this x.
      this.targetScroll = FireMap.getInstance().scrollX;
      if(skillSlot < 0) {
         GameState.heroes[actorIndex].energy = 0;
         GameState.heroes[actorIndex].pendingHits = 0;
         GameState.heroes[actorIndex].clearFlags();
         GameState.heroes[actorIndex].setState((byte)0);
      } else {
         short skillCost = GameState.heroes[actorIndex].getSkillCost();
         // Energy becomes a percentage of the current level's threshold, in steps of ten. Energy
         // 57 against 100 gives 570 / 100 = 5, then 500 / 10 = 50.
         GameState.heroes[0].energy = (short)(GameState.heroes[0].energy * 10 / comboThresholds[comboLevel] * 100 / 10);
         comboLevel -= GameState.heroes[0].getSkillCost();
         // skillCost comes from actorIndex, which is 0 on this branch. It must be at least 1 to
         // index comboThresholds.
         if(GameState.heroes[0].energy == comboThresholds[skillCost - 1]) {
            GameState.heroes[0].energy = 0;
         }
      }

      setState(nextStateId);
   }

   /**
    * Advances one tick: it checks victory and defeat, runs the logic for the current state, then
    * handles input for states 0, 19 and 20. The victory check runs on every tick, so while phase
    * stays 4 a won battle is set back to state 1 each tick, and phase 4 moves it to 20 again
    * within the same tick.
    */
   public final void update() {
      try {
         boolean allDefeated = true;

         for(int enemy = 0; enemy < enemies.length; ++enemy) {
            if(enemies[enemy].alive) {
               allDefeated = false;
               break;
            }
         }

         if(allDefeated) {
            setState((byte)1);
         }

         // Defeat is checked after victory, so a tick with every enemy down and the hero at 0 HP
         // ends in state 2.
         if(GameState.hero.hp <= 0) {
            setState((byte)2);
         }

         if(comboLevel == 0) {
            GameState.heroes[0].gaugeIntroDone = 0;
         }

         switch(state) {
         case 0:
            if(!GameState.paused) {
               // While unpaused, the cooldown counts 4 down to 0 and is set back to -1 in the same
               // tick, so startCooldown lasts four unpaused ticks.
               if(cooldown > 0) {
                  --cooldown;
               }

               if(cooldown == 0) {
                  cooldown = -1;
               }
            }

            // Enemies tick unconditionally in state 0, but actors update only while active, so
            // those frozen by freezeExcept stand still.
            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].tick();
            }

            for(int actor = 0; actor < GameState.heroes.length; ++actor) {
               if(GameState.heroes[actor].active) {
                  GameState.heroes[actor].updateInBattle();
               }
            }
            break;
         case 1:
            switch(phase) {
            // Victory phase 0 lets the fight keep animating for six ticks counted from phaseTimer
            // 0. It then grants the same experience to every living actor.
            case 0:
               for(int enemy = 0; enemy < enemies.length; ++enemy) {
                  enemies[enemy].tick();
               }

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  GameState.heroes[actor].updateInBattle();
               }

               if(tickTimer(5)) {
                  this.expGain = this.calcExpGain();

                  for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                     if(GameState.heroes[actor].hp > 0) {
                        GameState.heroes[actor].exp += expGain;
                     }
                  }

                  phaseTimer = 0;
                  phase = 1;
               }
               break;
            case 1:
               // Reactivates everyone and puts each living actor in move type 4.
               activateAll();

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  GameState.heroes[actor].updateInBattle();
                  if(GameState.heroes[actor].hp > 0) {
                     GameState.heroes[actor].setMoveType((byte)4);
                     GameState.heroes[actor].applyAnimation();
                  }
               }

               phase = 2;
               break;
            case 2:
               // Resets the slide fields that the victory animation in paintBattle counts down.
               this.slideX = GameState.screenWidth;
               this.slideOffset = -GameState.screenWidth;
               phase = 3;
               break;
            case 3:
               // one level per tick until no actor has enough exp left
               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  if(GameState.heroes[actor].canLevelUp()) {
                     // Leftover exp carries over to the next level, and hp is refilled at each new
                     // level.
                     GameState.heroes[actor].exp -= GameState.heroes[actor].getMaxExp();
                     ++GameState.heroes[actor].level;
                     GameState.heroes[actor].hp = GameState.heroes[actor].getMaxHp();
                     // An actor that is still full skips levelUpsDone, so phase 3 runs again next tick.
                     if(GameState.heroes[actor].canLevelUp()) {
                        continue;
                     }

                     GameState.heroes[actor].leveledUp = true;
                  }

                  // Actors that could not level at all are marked done at once, in the same pass.
                  GameState.heroes[actor].levelUpsDone = true;
               }

               boolean allSettled = true;

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  if(!GameState.heroes[actor].levelUpsDone) {
                     allSettled = false;
                     break;
                  }
               }

               // Phase 4 is entered only when every actor is done. leveledUp then tells
               // paintBattle whether to show the level panel, though paintBattle reads it only
               // from GameState.hero.
               if(allSettled) {
                  phase = 4;
               }
               break;
            case 4:
               activateAll();
               // Drops the map's pixel buffer and enters the results state, where paintBattle
               // keeps drawing the phase 4 panels.
               FireMap.getInstance().pixels = null;
               setState((byte)20);
               break;
            default:
               break;
            }
            break;
         case 2:
            // Defeat timeline: phase 0 runs combat for 21 ticks and then freezes everyone. Phase 1
            // reactivates the actors and poses the living ones, and phases 2 and 3 each pass in
            // one tick. Phase 4 waits 16 ticks for the caption, and phase 5 waits 16 ticks of
            // overlay.
            switch(phase) {
            case 0:
               for(int enemy = 0; enemy < enemies.length; ++enemy) {
                  enemies[enemy].tick();
               }

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  GameState.heroes[actor].updateInBattle();
               }

               if(tickTimer(20)) {
                  phaseTimer = 0;
                  // Passing -1 deactivates every actor and every enemy.
                  freezeExcept(-1, -1);
                  phase = 1;
               }
               break;
            case 1:
               activateAll();

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  GameState.heroes[actor].updateInBattle();
                  if(GameState.heroes[actor].hp > 0) {
                     GameState.heroes[actor].setMoveType((byte)4);
                     GameState.heroes[actor].applyAnimation();
                  }
               }

               phase = 2;
               break;
            case 2:
               phase = 3;
               break;
            case 3:
               phase = 4;
               break;
            case 4:
               if(tickTimer(15)) {
                  phaseTimer = 0;
                  phase = 5;
               }
               break;
            case 5:
               if(tickTimer(15)) {
                  phase = 6;
               }
               break;
            // phaseTimer is not reset after phase 5, so this wait starts at 16 and lasts 25 ticks
            // before battleStage 7.
            case 6:
               if(tickTimer(40)) {
                  FireMap.getInstance().pixels = null;
                  GameState.battleStage = 7;
                  phase = 0;
               }
               break;
            default:
               break;
            }
            break;
         case 3:
            break;
         case 4:
            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].tick();
            }

            for(int actor = 0; actor < GameState.heroes.length; ++actor) {
               if(GameState.heroes[actor].active) {
                  GameState.heroes[actor].updateInBattle();
               }
            }
            break;
         case 11:
            // Hero skill: phase 0 scrolls to frame the actor and sets seeking, and phase 1 waits
            // on waitTicks. Phase 2 runs combat while scrolling back, then unlocks input and
            // returns to state 0 with the actor in state 15.
            switch(phase) {
            case 0:
               if(isApproachDone((byte)activeIndex)) {
                  GameState.heroes[activeIndex].seeking = true;
                  phase = 1;
               }
               break;
            case 1:
               // Post-increment means the test passes when waitTicks was 11, on the twelfth tick.
               // The counter is then reset for the next skill.
               if(waitTicks++ > 10) {
                  waitTicks = 0;
                  phase = 2;
               }
               break;
            case 2:
               for(int enemy = 0; enemy < enemies.length; ++enemy) {
                  enemies[enemy].tick();
               }

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  if(GameState.heroes[actor].active) {
                     GameState.heroes[actor].updateInBattle();
                  }
               }

               if(this.scrollToTarget()) {
                  activateAll();
                  actionLocked = false;
                  GameState.heroes[activeIndex].setState((byte)15);
                  setState((byte)0);
                  phase = 0;
               }
               break;
            default:
               break;
            }
            break;
         case 12:
            // Companion skill: the same approach as state 11, then a wait on waitFrames from
            // paintBattle, and a scroll back while combat is paused. Phase 3 runs one tick of
            // combat, clears every actor's waitFrames, puts the actor in state 9 and ends
            // ultimateActive.
            switch(phase) {
            case 0:
               if(isApproachDone((byte)activeIndex)) {
                  GameState.heroes[activeIndex].seeking = true;
                  phase = 1;
               }
               break;
            case 1:
               // waitFrames is advanced by paintBattle while state is 12, not by update.
               if(GameState.heroes[activeIndex].waitFrames > 10) {
                  GameState.heroes[activeIndex].waitFrames = 0;
                  phase = 2;
               }
               break;
            case 2:
               if(this.scrollToTarget()) {
                  activateAll();
                  phase = 3;
               }
               break;
            case 3:
               for(int enemy = 0; enemy < enemies.length; ++enemy) {
                  enemies[enemy].tick();
               }

               for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                  GameState.heroes[actor].waitFrames = 0;
                  if(GameState.heroes[actor].active) {
                     GameState.heroes[actor].updateInBattle();
                  }
               }

               actionLocked = false;
               GameState.heroes[activeIndex].setState((byte)9);
               ultimateActive = false;
               setState((byte)0);
               phase = 0;
               break;
            default:
               break;
            }
            break;
         case 15:
            // Moves the hero 8 pixels left per tick until tickTimer sets battleStage 7. The
            // wait counts from the current phaseTimer.
            GameState.heroes[0].battleX -= 8;
            if(tickTimer(10)) {
               phaseTimer = 0;
               GameState.battleStage = 7;
            }
            break;
         default:
            for(int enemy = 0; enemy < enemies.length; ++enemy) {
               enemies[enemy].tick();
            }

            for(int actor = 0; actor < GameState.heroes.length; ++actor) {
               GameState.heroes[actor].updateInBattle();
            }
            break;
         }

         // Key 17 opens the pause menu except in states 19, 20 and 1. The state != 19 test comes
         // first, so in the menu the key is not read here and stays for the menu's own select
         // handling.
         if(state != 19 && GameState.consumeKey(17) && state != 20 && state != 1) {
            GameState.menuCursor = 0;
            GameState.paused = true;
            GameState.instance.repaint();
            return;
         }

         // Key 18 in state 0 freezes everything and opens the menu, and setState stores 0 as
         // previousState for the way back.
         if(state == 0 && GameState.consumeKey(18)) {
            freezeExcept(-1, -1);
            setState((byte)19);
         }

         switch(state) {
         case 0:
            if(GameState.battleStage == 5) {
               // Hero skills need battleStage 5, no queued or companion skill, and an unpaused
               // hero. selectedSkill is assigned before the cost check, so a failed check still
               // changes it.
               if(!skillQueued && !ultimateActive && state != 12 && !GameState.heroes[0].paused) {
                  if(GameState.consumeKey(1) && skillSlots[0][1] > 0) {
                     selectedSkill = skillSlots[0][0];
                     if(comboLevel >= GameState.heroes[0].getSkillCost()) {
                        skillQueued = true;
                        this.startSkill((short)0, (byte)11, 0);
                        GameState.instance.repaint();
                     }
                  }

                  if(GameState.consumeKey(7) && skillSlots[1][1] > 0) {
                     selectedSkill = skillSlots[1][0];
                     if(comboLevel >= GameState.heroes[0].getSkillCost()) {
                        skillQueued = true;
                        this.startSkill((short)0, (byte)11, 1);
                        GameState.instance.repaint();
                     }
                  }
               }

               // The companion skill needs exactly two actors, a living companion at full energy,
               // and no lock. startSkill with slot -1 then empties that companion's energy.
               if(GameState.heroes.length == 2 && GameState.consumeKey(2) && GameState.heroes[1].hp > 0 && GameState.heroes[1].energy >= GameState.heroes[1].maxEnergy && state != 12 && !actionLocked && !GameState.heroes[1].paused) {
                  GameState.heroes[1].gaugeIntroDone = 0;
                  ultimateActive = true;
                  this.startSkill((short)1, (byte)12, -1);
               }

               return;
            }

            return;
         case 19:
            int itemCount = DataTables.countUsed(DataTables.bagSlots);
            // targetActor -1 means the item list has focus; 0 or more means a target actor is being
            // chosen.
            if(this.targetActor < 0) {
               // Keys 10 or 4 and keys 12 or 6 switch between the two tabs, wrapping at both ends,
               // and reset the list position.
               if(GameState.consumeKey(10) || GameState.consumeKey(4)) {
                  --this.menuIndex;
                  if(this.menuIndex < 0) {
                     this.menuIndex = 1;
                  }

                  this.selectedItem = 0;
                  this.scrollOffset = 0;
                  this.cursorOffset = 0;
               }

               if(GameState.consumeKey(12) || GameState.consumeKey(6)) {
                  ++this.menuIndex;
                  if(this.menuIndex > 1) {
                     this.menuIndex = 0;
                  }

                  this.selectedItem = 0;
                  this.scrollOffset = 0;
                  this.cursorOffset = 0;
               }

               // The list shows visibleRows rows, and selectedItem always equals scrollOffset +
               // cursorOffset. With eight items, wrapping up from the top lands on selectedItem 7,
               // cursorOffset 4 and scrollOffset 3.
               if(GameState.consumeKey(11) || GameState.consumeKey(2)) {
                  --this.selectedItem;
                  if(this.selectedItem < 0) {
                     this.selectedItem = (byte)(itemCount - 1);
                     if(itemCount <= this.visibleRows) {
                        this.cursorOffset = itemCount - 1;
                        this.scrollOffset = 0;
                        return;
                     }

                     this.cursorOffset = this.visibleRows - 1;
                     this.scrollOffset = itemCount - this.visibleRows;
                     return;
                  }

                  --this.cursorOffset;
                  if(this.cursorOffset < 0) {
                     this.cursorOffset = 0;
                     --this.scrollOffset;
                     if(this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                     }
                  }
               }

               // Down wraps to the top from the last item. With eight items and five rows, moving
               // from item 4 at cursor 4 gives item 5, cursor 4 and scrollOffset 1, and
               // scrollOffset stops at 3.
               if(GameState.consumeKey(13) || GameState.consumeKey(8)) {
                  ++this.selectedItem;
                  if(this.selectedItem >= itemCount) {
                     this.selectedItem = 0;
                     this.cursorOffset = 0;
                     this.scrollOffset = 0;
                     return;
                  }

                  ++this.cursorOffset;
                  if(itemCount <= this.visibleRows) {
                     if(this.cursorOffset >= itemCount) {
                        this.cursorOffset = itemCount - 1;
                     }
                  } else if(this.cursorOffset >= this.visibleRows) {
                     this.cursorOffset = this.visibleRows - 1;
                     ++this.scrollOffset;
                     if(this.scrollOffset >= itemCount - this.visibleRows) {
                        this.scrollOffset = itemCount - this.visibleRows;
                     }
                  }
               }

               // Confirm works only on the item tab with a non-empty bag, and it moves focus to
               // actor 0.
               if(itemCount > 0 && (GameState.isSelectPressed() || GameState.consumeKey(17)) && this.menuIndex == 0) {
                  this.targetActor = 0;
                  // For example, an item id of 215 gives 215 / 100 % 10 = 2.
                  if(itemCount > 0) {
                     // the hundreds digit of the item id selects how the item is applied
                     this.selectedType = DataTables.bagSlots[this.selectedItem][0] / 100 % 10;
                  }
               }

               // Key 18 on the list closes the menu, reactivates every combatant and restores
               // previousState.
               if(GameState.consumeKey(18)) {
                  this.menuIndex = 0;
                  this.selectedItem = 0;
                  this.targetActor = -1;
                  this.scrollOffset = 0;
                  this.cursorOffset = 0;
                  activateAll();
                  setState(previousState);
                  return;
               }

               return;
            }

            // In target mode, up and down cycle through the actors, wrapping at both ends.
            if(GameState.consumeKey(11) || GameState.consumeKey(2)) {
               --this.targetActor;
               if(this.targetActor < 0) {
                  this.targetActor = (byte)(GameState.heroes.length - 1);
               }
            }

            if(GameState.consumeKey(13) || GameState.consumeKey(8)) {
               ++this.targetActor;
               if(this.targetActor >= GameState.heroes.length) {
                  this.targetActor = 0;
               }
            }

            // Confirm needs a living target unless the item is type 2. Column 2 of the item's
            // table row is the amount passed to addRoleHp or added to energy.
            if((GameState.isSelectPressed() || GameState.consumeKey(17)) && (GameState.heroes[this.targetActor].hp > 0 || this.selectedType == 2)) {
               if(this.selectedType == 0) {
                  GameMenu.addRoleHp(GameMenu.getRoleId(this.targetActor), DataTables.getItemRow(DataTables.bagSlots[this.selectedItem][0])[2]);
               } else if(this.selectedType == 1) {
                  // Type 1 heals every actor, whatever targetActor is and whether or not each
                  // actor is alive.
                  for(int actor = 0; actor < GameState.heroes.length; ++actor) {
                     GameMenu.addRoleHp(GameMenu.getRoleId(actor), DataTables.getItemRow(DataTables.bagSlots[this.selectedItem][0])[2]);
                  }
               } else if(this.selectedType == 2) {
                  GameMenu.addRoleHp(GameMenu.getRoleId(this.targetActor), DataTables.getItemRow(DataTables.bagSlots[this.selectedItem][0])[2]);
                  // Type 2 also puts the target in actor state 4 after healing it.
                  GameState.heroes[this.targetActor].setState((byte)4);
               } else if(this.selectedType == 4) {
                  // Companions clamp energy to maxEnergy here, while the hero goes through
                  // addGauge.
                  if(this.targetActor != 0) {
                     Walker walker = GameState.heroes[this.targetActor];
                     short amount = DataTables.getItemRow(DataTables.bagSlots[this.selectedItem][0])[2];
                     walker.energy += amount;
                     if(walker.energy >= walker.maxEnergy) {
                        walker.energy = walker.maxEnergy;
                     }
                  } else {
                     GameState.heroes[this.targetActor].addGauge(DataTables.getItemRow(DataTables.bagSlots[this.selectedItem][0])[2]);
                  }
               }

               // One of the item is removed after its effect, and the menu returns to the top of
               // the list.
               DataTables.getInstance().removeSlot(DataTables.bagSlots[this.selectedItem][0], (short)1);
               this.selectedItem = 0;
               this.targetActor = -1;
               this.scrollOffset = 0;
               this.cursorOffset = 0;
            }

            if(GameState.consumeKey(18)) {
               this.targetActor = -1;
            }

            return;
         case 20:
            // Input is ignored until the results animation sets resultDone.
            if(this.resultDone) {
               if(GameState.isSelectPressed() || GameState.consumeKey(17)) {
                  phase = 0;
                  if(this.loot != null) {
                     // The money row is added to DataTables.money and clamped to the range 0
                     // to maxMoney.
                     int total = DataTables.money + this.loot[0][1];
                     DataTables.money = total;
                     if(total > DataTables.maxMoney) {
                        DataTables.money = DataTables.maxMoney;
                     }

                     if(DataTables.money < 0) {
                        DataTables.money = 0;
                     }

                     // Item rows with a count of 0 or less are skipped.
                     for(int entry = 1; entry < this.loot.length; ++entry) {
                        if(this.loot[entry][1] > 0) {
                           DataTables.getInstance().addSlot(this.loot[entry][0], this.loot[entry][1]);
                        }
                     }
                  }

                  // Clears the result fields for the next battle and assigns state -1 directly,
                  // bypassing setState, so previousState is left untouched.
                  phaseTimer = 0;
                  this.resultSlide = 0;
                  this.resultDone = false;
                  GameState.battleStage = 6;
                  state = -1;
               }

               GameState.instance.repaint();
            }

            return;
         default:
            return;
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Prepares a battle: rolls the spoils into loot, resets the level-up panel fields and sizes the
    * percent arrays to the party. enemies and GameState.heroes must be set before this is called.
    */
   public final void initBattle() {
      short index = 0;

      while(true) {
         // Loot is only rolled when every enemy has a non-negative drop id in column 9 of its
         // table row. A single negative id leaves the spoils empty.
         if(index >= enemies.length) {
            this.loot = new short[1][2];

            for(short enemy = 0; enemy < enemies.length; ++enemy) {
               short row = Enemy.indexOfId(enemies[enemy].characterType);
               short dropId = DataTables.enemyTable[row][9];
               // Money adds, for each enemy, a random amount between columns 1 and 2 of its drop
               // row. findDropRow is looked up again at every use and returns the last matching
               // row.
               this.loot[0][1] += CollisionUtil.randomRange(DataTables.dropTable[findDropRow(dropId)][1], DataTables.dropTable[findDropRow(dropId)][2]);

               // Columns from 3 onward hold pairs of item id and percent chance. A pair with -1 in
               // either column is skipped, and an item drops when the roll is below its chance.
               for(short column = 3; column < DataTables.dropTable[findDropRow(dropId)].length; column += 2) {
                  if(DataTables.dropTable[findDropRow(dropId)][column] != -1 && DataTables.dropTable[findDropRow(dropId)][column + 1] != -1 && CollisionUtil.randomInt(100) < DataTables.dropTable[findDropRow(dropId)][column + 1]) {
                     short itemId = DataTables.dropTable[findDropRow(dropId)][column];
                     short entry = 0;

                     // A repeat item is merged into its existing row, and a new id is appended
                     // with count 1. Two drops of the same id therefore give one row with count 2.
                     while(true) {
                        if(entry >= this.loot.length) {
                           this.loot = CollisionUtil.appendRow(this.loot, (short)this.loot.length, new short[]{itemId, 1});
                           break;
                        }

                        if(this.loot[entry][0] == itemId) {
                           ++this.loot[entry][1];
                           break;
                        }

                        ++entry;
                     }
                  }
               }
            }
            break;
         }

         short row = Enemy.indexOfId(enemies[index].characterType);
         if(DataTables.enemyTable[row][9] < 0) {
            this.loot = new short[1][2];
            break;
         }

         ++index;
      }

      this.countdown = 10;
      this.resultOffset = -GameState.screenWidth;
      this.resultDone = false;
      // Allocated here because paintBattle writes one entry per actor.
      this.hpPercents = new short[GameState.heroes.length];
      this.energyPercents = new short[GameState.heroes.length];
   }

   /**
    * Compares before incrementing, so from phaseTimer 0, tickTimer(5) returns false five times and
    * true on the sixth call, leaving phaseTimer at 6. It never resets the counter; callers do
    * that.
    */
   private static boolean tickTimer(int limit) {
      if(phaseTimer++ >= limit) {
         return true;
      }

      return false;
   }

   /**
    * Deactivates every actor whose loop index differs from actorIndex, so -1 freezes all actors,
    * and deactivates every enemy. The comparison uses the index into GameState.heroes, so a caller
    * passing activeIndex keeps that actor running only if the index matches.
    */
   private static void freezeExcept(int actorIndex, int enemyIndex) {
      for(byte actor = 0; actor < GameState.heroes.length; ++actor) {
         if(actor != actorIndex) {
            GameState.heroes[actor].active = false;
         }
      }

      for(byte enemy = 0; enemy < enemies.length; ++enemy) {
         if(enemy != -1) {
            enemies[enemy].active = false;
         }
      }

   }

   /**
    * Sets every actor and every enemy active again, undoing freezeExcept.
    */
   private static void activateAll() {
      for(byte actor = 0; actor < GameState.heroes.length; ++actor) {
         GameState.heroes[actor].active = true;
      }

      for(byte enemy = 0; enemy < enemies.length; ++enemy) {
         enemies[enemy].active = true;
      }

   }

   /**
    * Clears each actor's battle-only fields and animations, drops the enemies and the percent
    * arrays, and zeroes the shared skill counters. Unlike clearBattleFlags, it leaves phase and
    * battleStage as they are.
    */
   public final void resetBattle() {
      if(GameState.heroes != null) {
         for(int index = 0; index < GameState.heroes.length; ++index) {
            BattleActor actor = GameState.heroes[index];

            for(int slot = 0; slot < actor.battleAnimations.length; ++slot) {
               actor.battleAnimations[slot] = null;
            }

            actor.active = true;
            actor.levelUpsDone = false;
            actor.leveledUp = false;
            actor.nextTarget = 0;
            actor.pendingHits = 0;
            actor.state = -1;
            actor.prevState = -1;
            actor.comboCount = 0;
            actor.waitFrames = 0;
            actor.lastHitCrit = 0;
            actor.seeking = false;
            actor.ready = true;
            actor.gaugeIntroDone = 0;
         }
      }

      // Reapplies the hero's animation after its battle animations were cleared.
      GameState.hero.applyAnimation();
      enemies = null;
      this.hpPercents = null;
      this.energyPercents = null;
      leadEnemy = 0;
      phaseTimer = 0;
      activeIndex = -1;
      waitTicks = 0;
      selectedSkill = 0;
      skillQueued = false;
      actionLocked = false;
      ultimateActive = false;

      // Defeated companions, meaning any index but 0, come back with 1 HP, and the hero's HP is
      // left unchanged.
      for(int index = 0; index < GameState.heroes.length; ++index) {
         if(GameState.heroes[index].hp <= 0 && index != 0) {
            GameState.heroes[index].hp = 1;
         }
      }

   }

   /**
    * Draws the bag list on the left and one status panel per actor on the right. Rows are 80 /
    * visibleRows pixels apart, which is 16 for five rows, starting at y 57. With more items than
    * rows, only the window from scrollOffset is drawn, and the selected row is matched by its
    * absolute item index.
    */
   private void drawItemMenu(Graphics graphics) {
      this.extraItems = DataTables.countUsed(DataTables.bagSlots) - GameMenu.getInstance().visibleRows;
      GameMenu.drawScrollPanel(graphics, 2, 42, 116, 110, this.extraItems, this.scrollOffset);
      int itemCount = DataTables.countUsed(DataTables.bagSlots);
      if(itemCount <= GameMenu.getInstance().visibleRows) {
         for(int row = 0; row < itemCount; ++row) {
            if(row == this.selectedItem) {
               GameMenu.drawHighlight(graphics, 12, 57 + row * 80 / GameMenu.getInstance().visibleRows - 1, 96, GameState.fontHeight);
               GameMenu.drawText(graphics, DataTables.getItemNames(DataTables.bagSlots[row][0])[0], 2 + GameMenu.panelCorner.getWidth(), 57 + row * 80 / GameMenu.getInstance().visibleRows, 0, 16777215);
               GameMenu.drawText(graphics, "" + DataTables.bagSlots[row][1], 118 - GameMenu.panelCorner.getWidth(), 57 + row * 80 / GameMenu.getInstance().visibleRows, Graphics.TOP | Graphics.RIGHT, 16777215);
            } else {
               GameMenu.drawText(graphics, DataTables.getItemNames(DataTables.bagSlots[row][0])[0], 2 + GameMenu.panelCorner.getWidth(), 57 + row * 80 / GameMenu.getInstance().visibleRows, 0, 10916476);
               GameMenu.drawText(graphics, "" + DataTables.bagSlots[row][1], 118 - GameMenu.panelCorner.getWidth(), 57 + row * 80 / GameMenu.getInstance().visibleRows, Graphics.TOP | Graphics.RIGHT, 10916476);
            }
         }
      } else {
         for(int row = this.scrollOffset; row < GameMenu.getInstance().visibleRows + this.scrollOffset; ++row) {
            if(row == this.selectedItem) {
               GameMenu.drawHighlight(graphics, 12, 57 + 80 * (row - this.scrollOffset) / GameMenu.getInstance().visibleRows - 1, 91, GameState.fontHeight);
               GameMenu.drawText(graphics, DataTables.getItemNames(DataTables.bagSlots[row][0])[0], 2 + GameMenu.panelCorner.getWidth(), 57 + 80 * (row - this.scrollOffset) / GameMenu.getInstance().visibleRows, 0, 16777215);
               GameMenu.drawText(graphics, "" + DataTables.bagSlots[row][1], 118 - GameMenu.panelCorner.getWidth() - 5, 57 + 80 * (row - this.scrollOffset) / GameMenu.getInstance().visibleRows, Graphics.TOP | Graphics.RIGHT, 16777215);
            } else {
               GameMenu.drawText(graphics, DataTables.getItemNames(DataTables.bagSlots[row][0])[0], 2 + GameMenu.panelCorner.getWidth(), 57 + 80 * (row - this.scrollOffset) / GameMenu.getInstance().visibleRows, 0, 10916476);
               GameMenu.drawText(graphics, "" + DataTables.bagSlots[row][1], 118 - GameMenu.panelCorner.getWidth() - 5, 57 + 80 * (row - this.scrollOffset) / GameMenu.getInstance().visibleRows, Graphics.TOP | Graphics.RIGHT, 10916476);
            }
         }
      }

      // Status panels are 60 pixels apart. A blinking highlight marks the target for item types 0,
      // 2 and 4, and every panel for type 1.
      for(int actor = 0; actor < GameState.heroes.length; ++actor) {
         int role = GameMenu.getRoleId(actor);
         int boxY = 42 + actor * 60;
         GameMenu.drawPanel(graphics, 122, boxY, 94, 50, false);
         if(this.selectedType == 0) {
            if(actor == this.targetActor && GameMenu.blink(GameMenu.blinkPeriod, 2)) {
               GameMenu.drawPanel(graphics, 122, boxY, 94, 50, true);
            }
         } else if(this.selectedType == 1) {
            if(GameMenu.blink(GameMenu.blinkPeriod, 2)) {
               GameMenu.drawPanel(graphics, 122, boxY, 94, 50, true);
            }
         } else if(this.selectedType == 2) {
            if(actor == this.targetActor && GameMenu.blink(GameMenu.blinkPeriod, 2)) {
               GameMenu.drawPanel(graphics, 122, boxY, 94, 50, true);
            }
         } else if(this.selectedType == 4 && actor == this.targetActor && GameMenu.blink(GameMenu.blinkPeriod, 2)) {
            GameMenu.drawPanel(graphics, 122, boxY, 94, 50, true);
         }

         Image portrait = null;
         int level = GameMenu.getRoleLevel(role);
         int hp = GameMenu.getRoleHp(role);
         int maxHp = GameMenu.getRoleMaxHp(role);
         switch(role) {
         case 0:
            portrait = GameMenu.firstRoleIcon;
            break;
         case 1:
            portrait = GameMenu.secondRoleIcon;
            break;
         default:
            break;
         }

         graphics.drawImage(portrait, 122 + GameMenu.panelCorner.getWidth() - 6, boxY + 50 - 9 - GameMenu.barFrame.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
         graphics.drawImage(GameMenu.levelLabel, 181, boxY + GameMenu.panelCorner.getHeight(), Graphics.TOP | Graphics.RIGHT);
         GameMenu.drawNumber(graphics, GameMenu.levelDigits, level, 198, boxY + GameMenu.panelCorner.getHeight(), 10);
         graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
         GameMenu.drawNumber(graphics, GameMenu.smallDigits, maxHp, 216 - GameMenu.panelCorner.getWidth() - 5, boxY + 50 - 9 - GameMenu.barFrame.getHeight() - GameMenu.smallDigits.getHeight(), 12);
         // The slash sits (digitCount(maxHp) + 1) * 5 pixels left of the maxHp position, and hp is
         // drawn at that same x.
         CollisionUtil.drawClipped(50, 0, 5, 7, 216 - GameMenu.panelCorner.getWidth() - 5 - (digitCount(maxHp) + 1) * 5, boxY + 50 - 9 - GameMenu.barFrame.getHeight() - GameMenu.smallDigits.getHeight(), graphics, GameMenu.smallDigits, Sprite.TRANS_NONE, 0);
         GameMenu.drawNumber(graphics, GameMenu.smallDigits, hp, 216 - GameMenu.panelCorner.getWidth() - 5 - (digitCount(maxHp) + 1) * 5, boxY + 50 - 9 - GameMenu.barFrame.getHeight() - GameMenu.smallDigits.getHeight(), 12);
      }

      this.drawDescription(graphics, -12, 160);
   }

   /**
    * Lists each enemy with its label, level and health bar. Enemies 0 and 1 share the top row 90
    * pixels apart, and later enemies fill a second row from x 30, so enemy 3 sits at x 120.
    */
   private static void drawEnemyStatus(Graphics graphics) {
      GameMenu.drawListPanel(graphics, 2, 42, GameState.screenWidth - 4, 142);

      for(int enemy = 0; enemy < enemies.length; ++enemy) {
         if(enemy < 2) {
            GameMenu.drawText(graphics, Enemy.getLabel(enemies[enemy].characterType) + " Lv " + enemies[enemy].level, 30 + enemy * 90, 55, 0, -1);
            enemies[enemy].drawHealthBar(graphics, 30 + enemy * 90, 90, 52, 6, enemies[enemy].hp, enemies[enemy].getMaxHealth());
         }

         if(enemy > 1) {
            GameMenu.drawText(graphics, Enemy.getLabel(enemies[enemy].characterType) + " Lv " + enemies[enemy].level, 30 + 90 * (enemy - 2), 105, 0, -1);
            enemies[enemy].drawHealthBar(graphics, 30 + 90 * (enemy - 2), 150, 52, 6, enemies[enemy].hp, enemies[enemy].getMaxHealth());
         }
      }

   }

   /**
    * Shows the second name entry of the selected item, wrapped to 13 characters' width at 16
    * pixels per line. An empty bag shows the placeholder text instead.
    */
   private void drawDescription(Graphics graphics, int x, int y) {
      GameMenu.drawText(graphics, "说明：", 3, 170, 0, 16777215);
      if(DataTables.countUsed(DataTables.bagSlots) > 0) {
         String[] lines = GameMenu.wrapText(DataTables.getItemNames(DataTables.bagSlots[this.selectedItem][0])[1], GameState.charWidth * 13);

         for(int line = 0; line < lines.length; ++line) {
            GameMenu.drawText(graphics, lines[line], 3 + GameState.charWidth * 3, 170 + (line << 4), 0, 16777215);
         }

         return;
      }

      GameMenu.drawText(graphics, "无！", 3 + GameState.charWidth * 3, 170, 0, 16777215);
   }

   /**
    * Draws the tab bar with a rotated arrow at each end and the two labels centred at even
    * divisions of the width. With width 236, label 0 centres at 7 + 226 / 3 = 82 and label 1 at 7
    * + 452 / 3 = 157.
    */
   private void drawHeader(Graphics graphics, int x, int y, int width, int height) {
      GameMenu.drawBox(graphics, 2, 2, width, 37);
      CollisionUtil.drawTransformed(graphics, GameMenu.arrowImage, 12, 2 + (37 - GameMenu.arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT270);
      CollisionUtil.drawTransformed(graphics, GameMenu.arrowImage, width + 2 - 10 - GameMenu.arrowImage.getWidth(), 2 + (37 - GameMenu.arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT90);

      for(int label = 0; label < this.menuLabels.length; ++label) {
         if(label == this.menuIndex) {
            GameMenu.drawHighlight(graphics, -4 + (width - 10) * (label + 1) / (this.menuLabels.length + 1) - GameState.charWidth * 3 / 2, 11, GameState.charWidth * 5, 19);
            GameMenu.drawText(graphics, this.menuLabels[label], 7 + (width - 10) * (label + 1) / (this.menuLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 16777215);
            GameMenu.drawText(graphics, this.menuLabels[label], 7 + (width - 10) * (label + 1) / (this.menuLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 16777215);
         } else {
            GameMenu.drawText(graphics, this.menuLabels[label], 7 + (width - 10) * (label + 1) / (this.menuLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 10916476);
            GameMenu.drawText(graphics, this.menuLabels[label], 7 + (width - 10) * (label + 1) / (this.menuLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 10916476);
         }
      }

   }

   /**
    * Scans the whole drop table and returns the last row whose column 0 equals dropId, or -1 if no
    * row matches.
    */
   private static int findDropRow(int dropId) {
      int found = -1;

      for(int row = 0; row < DataTables.dropTable.length; ++row) {
         if(DataTables.dropTable[row][0] == dropId) {
            found = row;
         }
      }

      return found;
   }

   /**
    * Sums column 14 of each enemy's table row, then scales the sum by how far the hero's level is
    * above that of enemies[0]. A gap of 3 keeps 70 percent, 4 keeps 30 percent, 5 or more gives 1
    * per enemy, and any other gap keeps the full sum. A total of 200 with a gap of 4 gives 60.
    */
   private int calcExpGain() {
      int total = 0;

      for(int enemy = 0; enemy < enemies.length; ++enemy) {
         short typeId = enemies[enemy].characterType;
         short row = -1;

         // The last matching row wins, as in findDropRow.
         for(short candidate = 0; candidate < DataTables.enemyTable.length; ++candidate) {
            if(DataTables.enemyTable[candidate][0] == typeId) {
               row = candidate;
            }
         }

         total += DataTables.enemyTable[row][14];
      }

      int gain;
      if(GameState.hero.level - enemies[0].level == 3) {
         gain = total * 7 / 10;
      } else if(GameState.hero.level - enemies[0].level == 4) {
         gain = total * 3 / 10;
      } else if(GameState.hero.level - enemies[0].level >= 5) {
         gain = enemies.length;
      } else {
         gain = total;
      }

      return gain;
   }

   /**
    * Marks every actor and enemy as having no state, resets every shared battle counter including
    * phase, and sets battleStage 0.
    */
   public static void clearBattleFlags() {
      if(GameState.heroes != null) {
         for(int actor = 0; actor < GameState.heroes.length; ++actor) {
            GameState.heroes[actor].state = -1;
         }
      }

      if(enemies != null) {
         for(int enemy = 0; enemy < enemies.length; ++enemy) {
            enemies[enemy].subState = -1;
            enemies[enemy].state = -1;
         }
      }

      GameState.battleStage = 0;
      leadEnemy = 0;
      phaseTimer = 0;
      phase = 0;
      activeIndex = -1;
      waitTicks = 0;
      selectedSkill = 0;
      skillQueued = false;
      actionLocked = false;
      ultimateActive = false;
   }

   /**
    * Arms the cooldown that state 0 counts down in update.
    */
   public static void startCooldown(byte ignored) {
      cooldown = 4;
   }
}
