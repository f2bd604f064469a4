/*
 * Runs the game's menus: a root menu with item, equipment, skill and status pages, an NPC menu for
 * saving, healing and trading, and pause, save-slot, text and confirm screens drawn for other
 * callers. Each frame the caller runs updateMenu or updateNpcMenu, which take GameState keys and
 * move the static menuState between numbered pages. It then runs drawMenu or drawNpcMenu to paint
 * that page. Pages share one set of cursor fields and the itemSlots/itemTexts list filled by the
 * load methods, so a list page's load method runs before the page is drawn. loadImages must fill
 * the static images before any frame or number helper draws.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static fields hold the images, the page number and most cursors shared by the root and NPC
 * menus. Instance fields hold the current list and some cursors, so the pages work through the one
 * object that getInstance returns.
 */
public final class GameMenu {
   private static GameMenu instance = null;
   /**
    * updateMenu clears this when key 18 is taken on the root page (state 99); it is not set true
    * anywhere in this class.
    */
   public static boolean isOpen = false;
   /**
    * updateNpcMenu clears this when key 18 is taken on the NPC root page (state 20).
    */
   public static boolean npcMenuOpen = false;
   /**
    * Copied from GameState when the class is initialised, as plain ints. Later changes to
    * GameState.screenWidth or screenHeight do not reach these copies. Some helpers, such as
    * drawDialogFrame and drawPopup, read GameState directly instead.
    */
   private static int screenWidth = GameState.screenWidth;
   private static int screenHeight = GameState.screenHeight;
   /**
    * Fixed 12px glyph cell used in layout arithmetic. Wrap widths are multiples of it, for example
    * fontWidth * 11 = 132px, and highlight bars are fontHeight + 4 = 16px tall.
    * GameState.fontHeight is a separate value that sets row spacing on the stat panes.
    */
   private static int fontWidth = 12;
   private static int fontHeight = 12;
   private static Image roleMarkImage = null;
   public static Image skillFrameDigitsImage = null;
   public static Image skillFrameFullImage = null;
   public static Image skillFrameImage = null;
   public static Image roleShadowImage = null;
   public static Image hitDigitsImage = null;
   public static Image softKeyBarImage = null;
   private static Image leftSoftKeyImage = null;
   private static Image rightSoftKeyImage = null;
   public static Image smallDigits = null;
   private static Image moneyDigits = null;
   public static Image levelDigits = null;
   private static Image expLabel = null;
   public static Image levelLabel = null;
   private static Image hpLabel = null;
   private static Image moneyLabel = null;
   private static Image mapMarkerImage = null;
   private static Image dialogCorner = null;
   private static Image dialogEdge = null;
   public static Image panelCorner = null;
   private static Image panelEdge = null;
   private static Image battleRoleImage = null;
   public static Image battleSoftKeyImage = null;
   public static Image leftSoftKeyAltImage = null;
   private static Image boxCorner = null;
   private static Image boxEdge = null;
   private static Image softKeyImage = null;
   public static Image firstRoleIcon = null;
   public static Image secondRoleIcon = null;
   public static Image barFrame = null;
   private static Image barFill = null;
   public static Image arrowImage = null;
   public static Image arrowAltImage = null;
   private static Image gainArrow = null;
   private static Image lossArrow = null;
   /**
    * Current page. updateMenu and drawMenu handle 0 (item list), 1 (equipment slots), 4 (skills),
    * 5 (status), 7 (choosing who an item heals), 8 (choosing equipment) and 99 (root list).
    * updateNpcMenu and drawNpcMenu handle 20 to 28. Each of these methods ignores states it does
    * not handle.
    */
   private static byte menuState = 0;
   /**
    * Rows of {item id, count} for the list on show. The load methods store a reference to a
    * DataTables array here, not a copy. itemCount and itemTexts are only recomputed when a load
    * method runs again, which is why every use, equip or sale reloads the list.
    */
   private short[][] itemSlots = null;
   /**
    * Per row, the pair from DataTables.getItemNames: index 0 is drawn as the row's name and index
    * 1 is wrapped into the description area at the bottom.
    */
   private String[][] itemTexts = null;
   /**
    * Rows that navigation treats as selectable. It is DataTables.countUsed for the item and sell
    * lists, and one more than that on equipment slots 1 and 2, where row 0 is the unequip entry.
    * On the buy list it is the goods count. Up and down wrap at this value.
    */
   private int itemCount = 0;
   /**
    * Number of leading entries of GameState.heroes that the menus show and cycle through.
    */
   public static int partySize = 1;
   /**
    * drawDialogFrame grows this by a quarter of the frame width per call, up to half the width; it
    * starts at 10.
    */
   private static int dialogAnimWidth = 10;
   /**
    * popupFrames counts down from 3 to 1 across drawPopup calls and sets the popup's width for
    * that call. popupWidth is recomputed each call. resetPopup restores 3 so the next popup widens
    * again.
    */
   private static int popupWidth = 0;
   private static int popupFrames = 3;
   /**
    * Cursor on the root list (0..3 in updateMenu) and on the NPC root list (0..2 in
    * updateNpcMenu). drawMenuBackground also reads it to decide whether the confirm key is shown.
    */
   public static byte mainIndex = 0;
   /**
    * Its meaning depends on menuState. It is the item tab (0..3) in state 0, the party position in
    * states 1, 4, 5, 7 and 8, the save slot in 21 and 28, and buy (0) or sell (1) in 23.
    */
   private static byte tabIndex = 0;
   /**
    * Item row in states 0 and 7, equipment slot (0..2) in 1 and 8, skill row on the skill page,
    * and shop tab (0..3) in states 24 to 27.
    */
   private byte listIndex = 0;
   /**
    * Party member to heal in state 7, candidate row in state 8, and goods or sell row in states 24
    * to 27.
    */
   private byte subIndex = 0;
   /**
    * First list row shown when a list is longer than its window. cursorRow is the selection's row
    * inside that window. The navigation code keeps the selected index equal to scrollOffset +
    * cursorRow.
    */
   public static int scrollOffset = 0;
   private int scrollMax = 0;
   public static int cursorRow = 0;
   /**
    * Window sizes: 5 rows on the item list, 3 on the equipment candidates (equipVisibleRows) and 3
    * in the shop (shopVisibleRows). A list no longer than its window is drawn from row 0 without
    * scrolling.
    */
   public int visibleRows = 5;
   private int equipVisibleRows = 3;
   private int shopVisibleRows = 3;
   /**
    * Set in state 0 from the item id as id / 100 % 10. A value of 0 heals the one member picked in
    * state 7, and 1 heals every shown member. Any other value keeps the menu in state 0. For id
    * 4003, 4003 / 100 = 40 and 40 % 10 = 0; for 4200 it is 2, so nothing opens.
    */
   private int targetType = -1;
   /**
    * drawStatusPage reads this, so it must be set before state 5 is first drawn; the root's select
    * sets it on the way in.
    */
   private static BattleActor selectedRole;
   private String[] mainMenuLabels = new String[]{"物品", "装备", "技能", "状态"};
   private String[] mainMenuHints = new String[]{"查看并使用所得物品。", "查看并装备所得物品。", "查询当前人物的技能。", "查询当前人物属性。", "查询当前任务信息。"};
   private String[] itemTabLabels = new String[]{"道具", "武器", "防御", "饰品"};
   /**
    * Number of slots the NPC save list steps through in state 21. Cursor position i is stored as
    * GameState.saveSlots[i + 1].
    */
   public int saveSlotCount = 4;
   private String[] npcMenuHints = new String[]{"保存当前游戏进度。", "满血。", "物品买卖。"};
   /**
    * Item ids on sale, one row per shop tab (listIndex 0..3). Tab 0 prices come from item row
    * column 1 and the other tabs from column 8, both when listing and when buying.
    */
   private static short[][] shopGoods = new short[][]{{4000, 4001, 4002, 4003, 4200, 4201}, {3020, 3030, 3040, 3050, 3060, 3070}, {2020, 2021, 2022, 2023, 2024, 2025, 2026}, {2121, 2122, 2123, 2124, 2125, 2126, 2127}};
   /**
    * Frame counts for the warning tips. Each is set to 12 and counted down once per draw, so a tip
    * shows for 12 draws. While one is running, the matching update branch ignores confirm, back
    * and quantity keys.
    */
   private int noMoneyTimer = 0;
   private int buyNoMoneyTimer = 0;
   private int overLimitTimer = 0;
   private String[] shopTabLabels = new String[]{"道具", "武器", "防御", "饰品"};
   /**
    * Quantity being bought (state 26) or sold (state 27); it goes back to 1 after each trade or
    * cancel.
    */
   private int tradeCount = 1;
   /**
    * blinkCounter holds the last tick read by blink. With blinkPeriod 3, blink is true on ticks 0
    * to 2 and false on ticks 3 to 5 of each cycle of 6.
    */
   private static int blinkCounter = 0;
   public static int blinkPeriod = 3;
   private String[] pauseMenuHints = new String[]{"继续游戏。", "即时保存。", "读取记录。", "游戏帮助。", "回主菜单。"};
   /**
    * Lines drawTextPage shows at once when its text scrolls; each line is 16px high.
    */
   public static int textPageLines = 8;
   public static Image enemyBarImage = null;
   public static Image enemyBarTopImage = null;
   public static Image statusBarImage = null;
   public static Image skillHintImage = null;
   private static Image shortcutDigitsImage = null;
   private static Image mapTitleImage = null;
   public static Image healDigitsImage = null;

   /**
    * The first call creates the object and later calls return the same one, so every caller sees
    * the same cursors and lists.
    */
   public static GameMenu getInstance() {
      if (instance == null) {
         instance = new GameMenu();
      }

      return instance;
   }

   /**
    * Each image is loaded only while its field is still null, so a second call reloads only what
    * is missing. The frame, number and page helpers dereference these fields without null checks,
    * so this must run before them.
    */
   public static void loadImages() {
      if (skillFrameFullImage == null) {
         skillFrameFullImage = CollisionUtil.loadImage("/ui/skill_kuang_man.gxz");
      }

      if (skillFrameDigitsImage == null) {
         skillFrameDigitsImage = CollisionUtil.loadImage("/ui/skill_kuang_sz.gxz");
      }

      if (roleShadowImage == null) {
         roleShadowImage = CollisionUtil.loadImage("/ui/RoleYinYing.gxz");
      }

      if (softKeyBarImage == null) {
         softKeyBarImage = CollisionUtil.loadImage("/ui/UI-duihua-ruanjianban.gxz");
      }

      if (leftSoftKeyImage == null) {
         leftSoftKeyImage = CollisionUtil.loadImage("/ui/UI-duihua-zouruanjian .gxz");
      }

      if (rightSoftKeyImage == null) {
         rightSoftKeyImage = CollisionUtil.loadImage("/ui/UI-duihua-youruanjian .gxz");
      }

      if (skillFrameImage == null) {
         skillFrameImage = CollisionUtil.loadImage("/ui/skill_kuang.gxz");
      }

      if (roleMarkImage == null) {
         roleMarkImage = CollisionUtil.loadImage("/ui/roleBiao.gxz");
      }

      if (softKeyBarImage == null) {
         softKeyBarImage = CollisionUtil.loadImage("/ui/UI-duihua-ruanjianban.gxz");
      }

      if (hitDigitsImage == null) {
         hitDigitsImage = CollisionUtil.loadImage("/ui/hit_num.gxz");
      }

      if (smallDigits == null) {
         smallDigits = CollisionUtil.loadImage("/ui/xsz.gxz");
      }

      if (moneyDigits == null) {
         moneyDigits = CollisionUtil.loadImage("/ui/sz_jq.gxz");
      }

      if (levelDigits == null) {
         levelDigits = CollisionUtil.loadImage("/ui/sz_dj.gxz");
      }

      if (expLabel == null) {
         expLabel = CollisionUtil.loadImage("/ui/wz_jy.gxz");
      }

      if (levelLabel == null) {
         levelLabel = CollisionUtil.loadImage("/ui/wz_dj.gxz");
      }

      if (hpLabel == null) {
         hpLabel = CollisionUtil.loadImage("/ui/wz_sm.gxz");
      }

      if (moneyLabel == null) {
         moneyLabel = CollisionUtil.loadImage("/ui/wz_jq.gxz");
      }

      if (mapMarkerImage == null) {
         mapMarkerImage = CollisionUtil.loadImage("/ui/xdt_dwzsx.gxz");
      }

      if (dialogCorner == null) {
         dialogCorner = CollisionUtil.loadImage("/ui/xxb2_bj.gxz");
      }

      if (dialogEdge == null) {
         dialogEdge = CollisionUtil.loadImage("/ui/xxb2_bk.gxz");
      }

      if (panelCorner == null) {
         panelCorner = CollisionUtil.loadImage("/ui/xxb_bj.gxz");
      }

      if (panelEdge == null) {
         panelEdge = CollisionUtil.loadImage("/ui/xxb_bk.gxz");
      }

      if (battleRoleImage == null) {
         battleRoleImage = CollisionUtil.loadImage("/ui/zdz_zdjszst.gxz");
      }

      if (battleSoftKeyImage == null) {
         battleSoftKeyImage = CollisionUtil.loadImage("/ui/zdz_zyrj.gxz");
      }

      if (leftSoftKeyAltImage == null) {
         leftSoftKeyAltImage = CollisionUtil.loadImage("/ui/zuoruanjian.gxz");
      }

      if (boxEdge == null) {
         boxEdge = CollisionUtil.loadImage("/ui/dhk_bk.gxz");
      }

      if (boxCorner == null) {
         boxCorner = CollisionUtil.loadImage("/ui/dhk_bj.gxz");
      }

      if (softKeyImage == null) {
         softKeyImage = CollisionUtil.loadImage("/ui/rjb.gxz");
      }

      if (firstRoleIcon == null) {
         firstRoleIcon = CollisionUtil.loadImage("/ui/xtx_gzz2.gxz");
      }

      if (secondRoleIcon == null) {
         secondRoleIcon = CollisionUtil.loadImage("/ui/xtx_xyk2.gxz");
      }

      if (barFrame == null) {
         barFrame = CollisionUtil.loadImage("/ui/cd_c.gxz");
      }

      if (barFill == null) {
         barFill = CollisionUtil.loadImage("/ui/cd_t.gxz");
      }

      if (arrowImage == null) {
         arrowImage = CollisionUtil.loadImage("/ui/jtx.gxz");
      }

      if (arrowAltImage == null) {
         arrowAltImage = CollisionUtil.loadImage("/ui/jtd.gxz");
      }

      if (gainArrow == null) {
         gainArrow = CollisionUtil.loadImage("/ui/xjt_z.gxz");
      }

      if (lossArrow == null) {
         lossArrow = CollisionUtil.loadImage("/ui/xjt_j.gxz");
      }

      if (healDigitsImage == null) {
         healDigitsImage = CollisionUtil.loadImage("/ui/jiaxue_num.gxz");
      }

      if (mapTitleImage == null) {
         mapTitleImage = CollisionUtil.loadImage("/ui/xdt_bt.gxz");
      }

      if (shortcutDigitsImage == null) {
         shortcutDigitsImage = CollisionUtil.loadImage("/ui/kjsz.gxz");
      }

      if (skillHintImage == null) {
         skillHintImage = CollisionUtil.loadImage("/ui/jn_tsa.gxz");
      }

      if (statusBarImage == null) {
         statusBarImage = CollisionUtil.loadImage("/ui/xl_k_new.gxz");
      }

      if (enemyBarTopImage == null) {
         enemyBarTopImage = CollisionUtil.loadImage("/ui/drxt.gxz");
      }

      if (enemyBarImage == null) {
         enemyBarImage = CollisionUtil.loadImage("/ui/drxc.gxz");
      }

   }

   /**
    * Only stores the page number. Cursors are not reset and lists are not loaded here, unlike the
    * select handlers inside updateMenu and updateNpcMenu.
    */
   public static void setMenuState(byte state) {
      menuState = state;
   }

   /**
    * Builds a frame from dialogCorner corners and dialogEdge side strips, then draws horizontal
    * bands and an interior fill. middle is the height between the two corners; with h 46 and 12px
    * corners it would be 22.
    */
   public static void drawDialogFrame(Graphics g, int x, int y, int w, int h) {
      int middle = h - (dialogCorner.getHeight() << 1);
      // The clip stops one corner height above the bottom. The last side tile, drawn past middle
      // to cover any remainder, therefore cannot spill over the bottom corner.
      g.setClip(x, y, w, h - dialogCorner.getHeight());

      // The tile count is middle / edge height + 1, which rounds up so a partial tile fills the
      // rest. For example, middle 22 with 8px tiles draws 3 tiles, and the clip trims the third.
      for(int i = 0; i <= middle / dialogEdge.getHeight(); ++i) {
         g.drawImage(dialogEdge, x, y + dialogCorner.getHeight() + i * dialogEdge.getHeight(), 0);
         CollisionUtil.drawTransformed(g, dialogEdge, x + w - dialogCorner.getWidth(), y + dialogCorner.getHeight() + i * dialogEdge.getHeight(), 0, Sprite.TRANS_MIRROR);
      }

      // Restore the full clip before drawing the corners, which lie outside the clipped band.
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.drawImage(dialogCorner, x, y, 0);
      // One corner image is turned for each position: mirrored and rotated for the bottom left,
      // mirrored for the top right, and rotated 180 degrees for the bottom right.
      CollisionUtil.drawTransformed(g, dialogCorner, x, y + dialogCorner.getHeight() + middle, 0, Sprite.TRANS_MIRROR_ROT180);
      CollisionUtil.drawTransformed(g, dialogCorner, x + w - dialogCorner.getWidth(), y, 0, Sprite.TRANS_MIRROR);
      CollisionUtil.drawTransformed(g, dialogCorner, x + w - dialogCorner.getWidth(), y + dialogCorner.getHeight() + middle, 0, Sprite.TRANS_ROT180);
      // Three 1px bands are drawn under the top edge (y+6 to y+8) and three above the bottom
      // (y+h-7 to y+h-9). The interior fill starts at y+9 and is h-18 high, so it ends at y+h-10,
      // just above the lower bands.
      g.setColor(0);
      g.drawLine(x + dialogCorner.getWidth(), y + 6, x + w - dialogCorner.getWidth(), y + 6);
      g.drawLine(x + dialogCorner.getWidth(), y + h - 7, x + w - dialogCorner.getWidth(), y + h - 7);
      g.setColor(178, 136, 80);
      g.drawLine(x + dialogCorner.getWidth(), y + 7, x + w - dialogCorner.getWidth(), y + 7);
      g.drawLine(x + dialogCorner.getWidth(), y + h - 8, x + w - dialogCorner.getWidth(), y + h - 8);
      g.setColor(206, 169, 80);
      g.drawLine(x + dialogCorner.getWidth(), y + 8, x + w - dialogCorner.getWidth(), y + 8);
      g.drawLine(x + dialogCorner.getWidth(), y + h - 9, x + w - dialogCorner.getWidth(), y + h - 9);
      g.setColor(250, 204, 137);
      g.fillRect(x + dialogCorner.getWidth(), y + 9, w - (dialogCorner.getWidth() << 1), h - 18);
      // dialogAnimWidth advances by w / 4 per call and stops at w / 2: with w 100 it goes 10, 35,
      // 50 and then stays.
      if (dialogAnimWidth < w / 2) {
         dialogAnimWidth += w / 4;
         if (dialogAnimWidth > w / 2) {
            dialogAnimWidth = w / 2;
         }
      }

   }

   /**
    * Builds the same corner-and-edge frame as drawDialogFrame over a solid fill whose colour
    * switches when highlighted. Callers draw the highlighted version on top of a normal one, gated
    * by blink, to make a panel flash.
    */
   public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted) {
      g.setColor(54, 46, 43);
      if (highlighted) {
         g.setColor(166, 146, 124);
      }

      g.fillRect(x, y, w, h);
      // The side strips use panelEdge turned a quarter turn. The vertical step is therefore the
      // image's width, and the right strip is inset by the corner's height rather than its width.
      int middle = h - (panelCorner.getHeight() << 1);
      g.setClip(x, y, w, h - panelCorner.getHeight());

      for(int i = 0; i <= middle / panelEdge.getHeight(); ++i) {
         CollisionUtil.drawTransformed(g, panelEdge, x, y + panelCorner.getWidth() + i * panelEdge.getWidth(), 0, Sprite.TRANS_ROT270);
         CollisionUtil.drawTransformed(g, panelEdge, x + w - panelCorner.getHeight(), y + panelCorner.getWidth() + i * panelEdge.getWidth(), 0, Sprite.TRANS_ROT90);
      }

      int inner = w - (panelCorner.getWidth() << 1);
      // The second clip stops one corner width short of the right edge, so the top and bottom
      // tiles end where the right-hand corners begin.
      g.setClip(x, y, w - panelCorner.getWidth(), h);

      for(int i = 0; i <= inner / panelEdge.getWidth(); ++i) {
         g.drawImage(panelEdge, x + panelCorner.getWidth() + i * panelEdge.getWidth(), y, 0);
         CollisionUtil.drawTransformed(g, panelEdge, x + panelCorner.getWidth() + i * panelEdge.getWidth(), y + h - panelEdge.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(panelCorner, x, y, 0);
      CollisionUtil.drawTransformed(g, panelCorner, x, y + panelCorner.getHeight() + middle, 0, Sprite.TRANS_MIRROR_ROT180);
      CollisionUtil.drawTransformed(g, panelCorner, x + w - panelCorner.getWidth(), y, 0, Sprite.TRANS_MIRROR);
      CollisionUtil.drawTransformed(g, panelCorner, x + w - panelCorner.getWidth(), y + panelCorner.getHeight() + middle, 0, Sprite.TRANS_ROT180);
   }

   /**
    * Draws a panel and, when max > 0, a scroll track just inside its right edge with arrows above
    * and below. max is the number of scroll steps, that is rows beyond the window, and pos is the
    * current step. A max of 0 or less, which the load methods produce when a list fits, draws no
    * track.
    */
   public static void drawScrollPanel(Graphics g, int x, int y, int w, int h, int max, int pos) {
      drawPanel(g, x, y, w, h, false);
      int barX = x + w - panelCorner.getWidth() - 1;
      int barY = y + panelCorner.getHeight() + 10;
      // The track leaves 10px above and below the panel's inner area for the arrows.
      int barH = h - (panelCorner.getHeight() << 1) - 20;
      if (max > 0) {
         g.drawImage(arrowImage, barX, barY - 2 - arrowImage.getHeight(), 0);
         CollisionUtil.drawTransformed(g, arrowImage, barX, barY + barH + 2, 0, Sprite.TRANS_MIRROR_ROT180);
         g.setColor(0);
         g.fillRect(barX, barY, 5, barH);
         g.setColor(50, 78, 79);
         g.fillRect(barX + 1, barY + 1, 3, barH - 2);
         // The thumb is barH / (max + 1) high and its top is pos * barH / (max + 1). The last step
         // is pinned to the bottom so integer division leaves no gap. With barH 100 and max 2, a
         // 33px thumb sits at offsets 1, 34 and then 66.
         if (pos == max) {
            g.setColor(206, 169, 114);
            g.fillRect(barX + 1, barY + barH - barH / (max + 1) - 1, 3, barH / (max + 1));
            g.setColor(152, 107, 51);
            g.fillRect(barX + 2, barY + barH - barH / (max + 1), 1, barH / (max + 1) - 2);
            return;
         }

         g.setColor(206, 169, 114);
         g.fillRect(barX + 1, barY + 1 + pos * barH / (max + 1), 3, barH / (max + 1));
         g.setColor(152, 107, 51);
         g.fillRect(barX + 2, barY + 2 + pos * barH / (max + 1), 1, barH / (max + 1) - 2);
      }
   }

   /**
    * hpPercent and energyPercent run 0..100 and map to 39px and 56px lines, so 50 gives 19px and 28px.
    * A value of 0 or less draws no line.
    */
   public static void drawStatusBar(Graphics g, int x, int y, int w, int h, int hpPercent, int energyPercent) {
      g.drawImage(statusBarImage, x, y, 0);
      if (hpPercent > 0) {
         g.setColor(13493395);
         g.drawLine(x + 19, y + 3, x + 19 + hpPercent * 39 / 100, y + 3);
         g.setColor(10862187);
         g.drawLine(x + 19, y + 4, x + 19 + hpPercent * 39 / 100, y + 4);
         g.setColor(7310637);
         g.drawLine(x + 19, y + 5, x + 19 + hpPercent * 39 / 100, y + 5);
      }

      if (energyPercent > 0) {
         g.setColor(126, 206, 244);
         g.drawLine(x + 2, y + 11, x + 2 + energyPercent * 56 / 100, y + 11);
         g.setColor(0, 104, 183);
         g.drawLine(x + 2, y + 12, x + 2 + energyPercent * 56 / 100, y + 12);
         g.setColor(126, 206, 244);
         g.drawLine(x + 2, y + 13, x + 2 + energyPercent * 56 / 100, y + 13);
      }

   }

   /**
    * Same construction as drawPanel with the boxCorner and boxEdge images and the fixed dark fill;
    * used for the tab strips and the left-hand menu lists.
    */
   public static void drawBox(Graphics g, int x, int y, int w, int h) {
      g.setColor(54, 46, 43);
      g.fillRect(x, y, w, h);
      int middle = h - (boxCorner.getHeight() << 1);
      g.setClip(x, y, w, h - boxCorner.getHeight());

      for(int i = 0; i <= middle / boxEdge.getHeight(); ++i) {
         CollisionUtil.drawTransformed(g, boxEdge, x, y + boxCorner.getWidth() + i * boxEdge.getWidth(), 0, Sprite.TRANS_ROT270);
         CollisionUtil.drawTransformed(g, boxEdge, x + w - boxCorner.getHeight(), y + boxCorner.getWidth() + i * boxEdge.getWidth(), 0, Sprite.TRANS_ROT90);
      }

      int inner = w - (boxCorner.getWidth() << 1);
      g.setClip(x, y, w - boxCorner.getWidth(), h);

      for(int i = 0; i <= inner / boxEdge.getWidth(); ++i) {
         g.drawImage(boxEdge, x + boxCorner.getWidth() + i * boxEdge.getWidth(), y, 0);
         CollisionUtil.drawTransformed(g, boxEdge, x + boxCorner.getWidth() + i * boxEdge.getWidth(), y + h - boxEdge.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(boxCorner, x, y, 0);
      CollisionUtil.drawTransformed(g, boxCorner, x, y + boxCorner.getHeight() + middle, 0, Sprite.TRANS_MIRROR_ROT180);
      CollisionUtil.drawTransformed(g, boxCorner, x + w - boxCorner.getWidth(), y, 0, Sprite.TRANS_MIRROR);
      CollisionUtil.drawTransformed(g, boxCorner, x + w - boxCorner.getWidth(), y + boxCorner.getHeight() + middle, 0, Sprite.TRANS_ROT180);
   }

   /**
    * One image plus its mirrored copy form a key twice its width, and the label is centred on the
    * seam. The left key sits at the bottom left and the right key at the bottom right.
    */
   public static void drawSoftKey(Graphics g, boolean left) {
      if (left) {
         g.drawImage(softKeyImage, 0, screenHeight - 1 - softKeyImage.getHeight(), 0);
         CollisionUtil.drawTransformed(g, softKeyImage, softKeyImage.getWidth(), screenHeight - 1 - softKeyImage.getHeight(), 0, Sprite.TRANS_MIRROR);
         drawText(g, "确定", softKeyImage.getWidth(), screenHeight - 1 - softKeyImage.getHeight(), Graphics.HCENTER | Graphics.TOP, 0);
         return;
      }

      g.drawImage(softKeyImage, screenWidth - (softKeyImage.getWidth() << 1), screenHeight - 1 - softKeyImage.getHeight(), 0);
      CollisionUtil.drawTransformed(g, softKeyImage, screenWidth - softKeyImage.getWidth(), screenHeight - 1 - softKeyImage.getHeight(), 0, Sprite.TRANS_MIRROR);
      drawText(g, "返回", screenWidth - softKeyImage.getWidth(), screenHeight - 1 - softKeyImage.getHeight(), Graphics.HCENTER | Graphics.TOP, 0);
   }

   /**
    * Three nested fills, each 1px narrower on both sides, give a bevelled bar over the full height
    * h.
    */
   public static void drawHighlight(Graphics g, int x, int y, int w, int h) {
      g.setColor(89, 73, 63);
      g.fillRect(x, y, w, h);
      g.setColor(126, 107, 90);
      g.fillRect(x + 1, y, w - 2, h);
      g.setColor(166, 146, 124);
      g.fillRect(x + 2, y, w - 4, h);
   }

   /**
    * Fills the screen with the menu colour, then draws the right soft key always and the left one
    * only where confirm can act.
    */
   public static void drawMenuBackground(Graphics g) {
      g.setColor(14265730);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // The left key is hidden when mainIndex is 0 and tabIndex is not, which on the item page
      // means a tab whose items cannot be used. It is also hidden when mainIndex is 4 or more
      // outside state 99.
      if ((mainIndex != 0 || tabIndex == 0) && (mainIndex < 4 || menuState == 99)) {
         drawSoftKey(g, true);
      }

      drawSoftKey(g, false);
   }

   public static void drawSoftKeys(Graphics g) {
      // The left key is hidden while GameState.inHelp is set or the game is in state 11 or 12.
      // The right key is always drawn.
      if (!GameState.inHelp && GameState.getState() != 11 && GameState.getState() != 12) {
         drawSoftKey(g, true);
      }

      drawSoftKey(g, false);
   }

   // Pop-up box that widens over a few frames before its text is drawn.
   private static void drawPopup(Graphics g, int x, int y, int w, int h, String text, int color) {
      // Position and size come from GameState.screenWidth, not from the x, y, w and h arguments.
      // With screenWidth 240, width is 220 and the box is centred on x 120, with its top at 60 and
      // height 46.
      int width = GameState.screenWidth - 20;
      // popupFrames 3 forces a 15px box, 2 gives width / 2 (110px) and 1 gives the full width
      // (220px). Only at 1 is the text drawn. Each call before that takes one off popupFrames.
      popupWidth = width / popupFrames;
      if (popupFrames >= 3) {
         popupWidth = 15;
      }

      drawDialogFrame(g, 10 + width / 2 - popupWidth / 2, 60, popupWidth, 46);
      if (popupFrames > 1) {
         --popupFrames;
         return;
      }

      // Text wraps four glyph cells narrower than the box (220 - 48 = 172px) and is centred in the
      // 46px height. Two 16px lines start at 60 + (46 - 32) / 2 = 67.
      String[] lines = wrapText(text, width - (fontWidth << 2));

      for(int i = 0; i < lines.length; ++i) {
         drawText(g, lines[i], 10 + width / 2, 60 + (46 - 16 * lines.length) / 2 + (i << 4), Graphics.HCENTER | Graphics.TOP, color);
      }

   }

   /**
    * Restarts the widening. updateNpcMenu calls this when entering the heal or save confirm and
    * when a shop warning starts, so each of them opens from a narrow box.
    */
   public static void resetPopup() {
      popupWidth = 0;
      popupFrames = 3;
   }

   /**
    * Each case handles one page. Keys 10/4 and 12/6 step a tab back and forward, keys 11/2 and
    * 13/8 step a list up and down, and select or key 17 confirms. Key 18 goes up one level: to the
    * root from a page, to the item list from 7, to the slot list from 8, and out of the menu from
    * the root.
    */
   public final void updateMenu() {
      switch(menuState) {
      case 0:
         // Changing tab resets the selection to the top and reloads the list, because itemSlots,
         // itemCount and scrollMax all depend on the tab.
         if (GameState.consumeKey(10) || GameState.consumeKey(4)) {
            if (--tabIndex < 0) {
               tabIndex = (byte)(this.itemTabLabels.length - 1);
            }

            this.listIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadItemTab();
         }

         if (GameState.consumeKey(12) || GameState.consumeKey(6)) {
            if (++tabIndex >= this.itemTabLabels.length) {
               tabIndex = 0;
            }

            this.listIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadItemTab();
         }

         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            // Moving up from the first row wraps to the last and scrolls the window to the end.
            // For example, 8 items with 5 rows give listIndex 7, cursorRow 4 and scrollOffset 3.
            --this.listIndex;
            if (this.listIndex < 0) {
               this.listIndex = (byte)(this.itemCount - 1);
               if (this.itemCount <= this.visibleRows) {
                  cursorRow = this.itemCount - 1;
                  scrollOffset = 0;
                  return;
               }

               cursorRow = this.visibleRows - 1;
               scrollOffset = this.itemCount - this.visibleRows;
               return;
            }

            // Otherwise the cursor rises within the window. At the window's top the window scrolls
            // up instead, never below 0.
            if (--cursorRow < 0) {
               cursorRow = 0;
               if (--scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            // Moving down past the last row wraps to the top. Otherwise the cursor moves down to
            // the window's last row, after which the window scrolls, capped at itemCount -
            // visibleRows. From listIndex 4 (cursorRow 4, offset 0) with 8 items, down gives
            // listIndex 5, cursorRow 4, offset 1.
            ++this.listIndex;
            if (this.listIndex >= this.itemCount) {
               this.listIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            if (this.itemCount <= this.visibleRows) {
               if (cursorRow >= this.itemCount) {
                  cursorRow = this.itemCount - 1;
               }
            } else if (cursorRow >= this.visibleRows) {
               cursorRow = this.visibleRows - 1;
               if (++scrollOffset >= this.itemCount - this.visibleRows) {
                  scrollOffset = this.itemCount - this.visibleRows;
               }
            }
         }

         // Select acts only on tab 0 with a non-empty list. subIndex is cleared first so choosing
         // a target starts at the first member.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            this.subIndex = 0;
            if (tabIndex != 0) {
               return;
            }

            if (this.itemCount > 0) {
               this.targetType = this.itemSlots[this.listIndex][0] / 100 % 10;
               if (this.targetType == 0 || this.targetType == 1) {
                  menuState = 7;
               }
            }
         }

         if (GameState.consumeKey(18)) {
            menuState = 99;
            return;
         }
         break;
      // tabIndex picks the party member and listIndex the equipment slot. The candidate list is
      // reloaded when the slot changes but not when the member changes, because it depends only on
      // the slot.
      case 1:
         if (GameState.consumeKey(10) || GameState.consumeKey(4)) {
            if (--tabIndex < 0) {
               tabIndex = (byte)(partySize - 1);
            }

            // Keeps selectedRole on the member now shown, for the stat delta code that reads it.
            selectedRole = GameState.heroes[tabIndex];
         }

         if (GameState.consumeKey(12) || GameState.consumeKey(6)) {
            if (++tabIndex >= partySize) {
               tabIndex = 0;
            }

            selectedRole = GameState.heroes[tabIndex];
         }

         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            --this.listIndex;
            if (this.listIndex < 0) {
               this.listIndex = 2;
            }

            this.loadEquipList();
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            ++this.listIndex;
            if (this.listIndex >= 3) {
               this.listIndex = 0;
            }

            this.loadEquipList();
         }

         // Only party position 0 may open the candidate list for slot 0. Slots 1 and 2 can be
         // opened by any member, and their lists always have at least the unequip row.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            if (tabIndex != 0 && this.listIndex == 0) {
               return;
            }

            if (this.itemCount > 0) {
               this.subIndex = 0;
               scrollOffset = 0;
               cursorRow = 0;
               menuState = 8;
            }
         }

         if (GameState.consumeKey(18)) {
            menuState = 99;
            return;
         }
         break;
      // The skill page only switches member. Its draw code reads skills through
      // getRoleId(tabIndex), so selectedRole is not changed here.
      case 4:
         if ((GameState.consumeKey(10) || GameState.consumeKey(4)) && --tabIndex < 0) {
            tabIndex = (byte)(partySize - 1);
         }

         if ((GameState.consumeKey(12) || GameState.consumeKey(6)) && ++tabIndex >= partySize) {
            tabIndex = 0;
         }

         if (GameState.consumeKey(18)) {
            menuState = 99;
            return;
         }
         break;
      // Status page: the tab keys move the member and update selectedRole, which drawStatusPage
      // reads for the six totals.
      case 5:
         if (GameState.consumeKey(10) || GameState.consumeKey(4)) {
            if (--tabIndex < 0) {
               tabIndex = (byte)(partySize - 1);
            }

            selectedRole = GameState.heroes[tabIndex];
         }

         if (GameState.consumeKey(12) || GameState.consumeKey(6)) {
            if (++tabIndex >= partySize) {
               tabIndex = 0;
            }

            selectedRole = GameState.heroes[tabIndex];
         }

         if (GameState.consumeKey(18)) {
            menuState = 99;
         }
         break;
      // subIndex picks the member a single-target item heals, wrapping over partySize. For an
      // all-target item the cursor still moves, but the heal loop ignores it.
      case 7:
         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            --this.subIndex;
            if (this.subIndex < 0) {
               this.subIndex = (byte)(partySize - 1);
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            ++this.subIndex;
            if (this.subIndex >= partySize) {
               this.subIndex = 0;
            }
         }

         // The heal amount is column 2 of the item's row, and addRoleHp clamps the result to
         // 0..max. One unit is then removed from the bag and the list is reloaded with the cursor
         // at the top, because only loadItemTab recounts itemCount.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            if (this.targetType == 0) {
               addRoleHp(getRoleId(this.subIndex), DataTables.getItemRow(this.itemSlots[this.listIndex][0])[2]);
            } else if (this.targetType == 1) {
               for(int i = 0; i < partySize; ++i) {
                  addRoleHp(getRoleId(i), DataTables.getItemRow(this.itemSlots[this.listIndex][0])[2]);
               }
            }

            DataTables.getInstance().removeSlot(this.itemSlots[this.listIndex][0], (short)1);
            this.listIndex = 0;
            this.subIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadItemTab();
            menuState = 0;
         }

         if (GameState.consumeKey(18)) {
            menuState = 0;
            return;
         }
         break;
      // Same wrap-and-scroll rules as the item list, but on subIndex with the three-row window.
      // With 5 candidates, moving up from row 0 gives subIndex 4, cursorRow 2 and scrollOffset 2.
      case 8:
         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            --this.subIndex;
            if (this.subIndex < 0) {
               this.subIndex = (byte)(this.itemCount - 1);
               if (this.itemCount <= this.equipVisibleRows) {
                  cursorRow = this.itemCount - 1;
                  scrollOffset = 0;
                  return;
               }

               cursorRow = this.equipVisibleRows - 1;
               scrollOffset = this.itemCount - this.equipVisibleRows;
               return;
            }

            if (--cursorRow < 0) {
               cursorRow = 0;
               if (--scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            ++this.subIndex;
            if (this.subIndex >= this.itemCount) {
               this.subIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            if (this.itemCount <= this.equipVisibleRows) {
               if (cursorRow >= this.itemCount) {
                  cursorRow = this.itemCount - 1;
               }
            } else if (cursorRow >= this.equipVisibleRows) {
               cursorRow = this.equipVisibleRows - 1;
               if (++scrollOffset >= this.itemCount - this.equipVisibleRows) {
                  scrollOffset = this.itemCount - this.equipVisibleRows;
               }
            }
         }

         // On slots 1 and 2, row 0 is the unequip entry and row k stands for itemSlots[k - 1]. On
         // slot 0 there is no unequip entry and row k is itemSlots[k]. Choosing unequip while the
         // slot is already empty does nothing.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            if (this.listIndex != 0 && this.subIndex == 0 && getEquipment(getRoleId(tabIndex), this.listIndex) <= 0) {
               return;
            }

            // Each branch first returns the worn item to the inventory with addSlot, then writes
            // the slot, then takes one of the new item out. Reading the old id before setEquipment
            // is what lets it be returned. Swapping worn item 3020 for 3030 adds one 3020 and
            // removes one 3030.
            if (this.listIndex == 0) {
               if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                  DataTables.getInstance().addSlot((short)getEquipment(getRoleId(tabIndex), this.listIndex), (short)1);
               }

               setEquipment(getRoleId(tabIndex), this.listIndex, this.itemSlots[this.subIndex][0]);
               DataTables.getInstance().removeSlot(this.itemSlots[this.subIndex][0], (short)1);
            } else if (this.subIndex == 0) {
               if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                  DataTables.getInstance().addSlot((short)getEquipment(getRoleId(tabIndex), this.listIndex), (short)1);
               }

               setEquipment(getRoleId(tabIndex), this.listIndex, 0);
            } else {
               if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                  DataTables.getInstance().addSlot((short)getEquipment(getRoleId(tabIndex), this.listIndex), (short)1);
               }

               setEquipment(getRoleId(tabIndex), this.listIndex, this.itemSlots[this.subIndex - 1][0]);
               DataTables.getInstance().removeSlot(this.itemSlots[this.subIndex - 1][0], (short)1);
            }

            // Return to the slot list with a freshly loaded candidate list, since the inventory
            // counts changed.
            this.subIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            this.loadEquipList();
            menuState = 1;
         }

         if (GameState.consumeKey(18)) {
            this.subIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            menuState = 1;
            return;
         }
         break;
      // Root list: mainIndex wraps over the four labels. Select clears every cursor, then loads
      // the list or sets selectedRole before opening the page, because that page's draw code reads
      // them on the next frame.
      case 99:
         if ((GameState.consumeKey(11) || GameState.consumeKey(2)) && --mainIndex < 0) {
            mainIndex = (byte)(this.mainMenuLabels.length - 1);
         }

         if ((GameState.consumeKey(13) || GameState.consumeKey(8)) && ++mainIndex >= this.mainMenuLabels.length) {
            mainIndex = 0;
         }

         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            tabIndex = 0;
            this.listIndex = 0;
            this.subIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            switch(mainIndex) {
            case 0:
               this.loadItemTab();
               menuState = 0;
               break;
            case 1:
               this.loadEquipList();
               selectedRole = GameState.heroes[tabIndex];
               menuState = 1;
               break;
            case 2:
               menuState = 4;
               break;
            case 3:
               selectedRole = GameState.heroes[tabIndex];
               menuState = 5;
               break;
            default:
               break;
            }
         }

         // Key 18 on the root closes the menu by clearing isOpen.
         if (GameState.consumeKey(18)) {
            isOpen = false;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Paints the page for menuState. State 7 reuses the item page, which adds the target highlight,
    * and state 8 the equipment page, which adds the list highlight and stat arrows. The root page
    * draws the label list, one 102 x 81 panel per shown member 84px apart, the money, and the hint
    * for the chosen entry.
    */
   public final void drawMenu(Graphics g) {
      switch(menuState) {
      case 0:
      case 7:
         this.drawItemPage(g);
         return;
      case 1:
         this.drawEquipPage(g);
         return;
      case 4:
         this.drawSkillPage(g);
         return;
      case 5:
         this.drawStatusPage(g);
         break;
      case 8:
         this.drawEquipPage(g);
         return;
      case 99:
         drawMenuBackground(g);
         drawBox(g, 5, 10, 60, 155);

         for(int i = 0; i < this.mainMenuLabels.length; ++i) {
            if (i == mainIndex) {
               drawHighlight(g, 15, 25 + i * (fontHeight + 5), 40, fontHeight + 4);
               drawText(g, this.mainMenuLabels[i], 35, 25 + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 16777215);
            } else {
               drawText(g, this.mainMenuLabels[i], 35, 25 + i * (fontHeight + 5), Graphics.HCENTER | Graphics.TOP, 10916476);
            }
         }

         for(int i = 0; i < partySize; ++i) {
            int roleId = getRoleId(i);
            int top = 5 + i * 84;
            drawPanel(g, 73, top, 102, 81, false);
            Image icon = null;
            short level = getRole(roleId).level;
            int hp = getRole(roleId).hp;
            int maxHp = getRole(roleId).getMaxHp();
            int exp = getRole(roleId).exp;
            int maxExp = getRole(roleId).getMaxExp();
            switch(roleId) {
            case 0:
               icon = firstRoleIcon;
               break;
            case 1:
               icon = secondRoleIcon;
               break;
            default:
               break;
            }

            CollisionUtil.drawTransformed(g, icon, 78 + panelCorner.getWidth() - 3, top + 6, Graphics.TOP | Graphics.LEFT, Sprite.TRANS_MIRROR);
            g.drawImage(levelLabel, 136, top + 8, Graphics.TOP | Graphics.RIGHT);
            drawNumber(g, levelDigits, level, 156, top + 9, 10);
            g.drawImage(barFrame, 83, top + 81 - 2 - 12, Graphics.BOTTOM | Graphics.LEFT);
            // The exp bar is the fill image tiled under a clip exp * frame width / maxExp - 2
            // wide. For example, exp 30 of 120 with a 60px frame gives 15 - 2 = 13px. maxExp must
            // not be 0 here, since it divides.
            g.setClip(84, top + 81 - 2 - 12 - 5, exp * barFrame.getWidth() / maxExp - 2, 5);

            // barFrame width / barFill width + 1 tiles always reach past the frame's end, and the
            // clip trims them to the bar length.
            for(int k = 0; k <= barFrame.getWidth() / barFill.getWidth(); ++k) {
               g.drawImage(barFill, 83 + k * barFill.getWidth(), top + 81 - 2 - 12 - 10, 0);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(expLabel, 83, top + 81 - 2 - 12 - barFrame.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            // The maximum is right-aligned at the panel's inner edge. Left of it go the 5 x 7
            // separator glyph at source x 50 of smallDigits and then the current value, which ends
            // where the separator begins. The spacing assumes 5px glyphs: a maximum of 120 (three
            // digits) puts the separator 20px left of the right edge.
            drawNumber(g, smallDigits, maxExp, 171 - panelCorner.getWidth() + 3, top + 81 - 2 - 12 - barFrame.getHeight() - smallDigits.getHeight(), 12);
            CollisionUtil.drawClipped(50, 0, 5, 7, 171 - panelCorner.getWidth() + 3 - (digitCount(maxExp) + 1) * 5, top + 81 - 2 - 12 - barFrame.getHeight() - smallDigits.getHeight(), g, smallDigits, Sprite.TRANS_NONE, 0);
            drawNumber(g, smallDigits, exp, 171 - panelCorner.getWidth() + 3 - (digitCount(maxExp) + 1) * 5, top + 81 - 2 - 12 - barFrame.getHeight() - smallDigits.getHeight(), 12);
            // The hp bar sits 12px above the exp row and uses the same clip rule, hp * frame width
            // / maxHp - 2, so maxHp must not be 0.
            g.drawImage(barFrame, 83, top + 81 - 2 - 24 - barFrame.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(84, top + 81 - 2 - 24 - barFrame.getHeight() - 5, hp * barFrame.getWidth() / maxHp - 2, 5);

            for(int k = 0; k <= barFrame.getWidth() / barFill.getWidth(); ++k) {
               g.drawImage(barFill, 83 + k * barFill.getWidth(), top + 81 - 2 - 24 - barFrame.getHeight() - 5, 0);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(hpLabel, 83, top + 81 - 2 - 24 - (barFrame.getHeight() << 1), Graphics.BOTTOM | Graphics.LEFT);
            drawNumber(g, smallDigits, maxHp, 171 - panelCorner.getWidth() + 3, top + 81 - 2 - 24 - (barFrame.getHeight() << 1) - smallDigits.getHeight(), 12);
            CollisionUtil.drawClipped(50, 0, 5, 7, 171 - panelCorner.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, top + 81 - 2 - 24 - (barFrame.getHeight() << 1) - smallDigits.getHeight(), g, smallDigits, Sprite.TRANS_NONE, 0);
            drawNumber(g, smallDigits, hp, 171 - panelCorner.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, top + 81 - 2 - 24 - (barFrame.getHeight() << 1) - smallDigits.getHeight(), 12);
         }

         // The money label is centred in a 35px band at y 110, with the amount right-aligned at x
         // 50 beneath it.
         g.drawImage(moneyLabel, 35, 110 + (35 - moneyLabel.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
         drawNumber(g, moneyDigits, DataTables.money, 50, 110 + (35 - moneyDigits.getHeight()) / 2 + 15, 10);
         // The hint under the list is chosen by mainIndex. It wraps at 11 cells (132px) and is
         // indented three cells past the entry name.
         String[] lines = wrapText(this.mainMenuHints[mainIndex], fontWidth * 11);
         drawText(g, this.mainMenuLabels[mainIndex] + "：", 15, 170, 0, 16777215);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 15 + fontWidth * 3, 170 + (i << 4), 0, 16777215);
         }

         return;
      default:
         break;
      }

   }

   /**
    * Points itemSlots at the inventory array for tabIndex, counts the used rows and builds
    * name/description pairs for every row. scrollMax is negative when the list fits, which
    * drawScrollPanel reads as no track: 3 items in 5 rows give -2.
    */
   private void loadItemTab() {
      switch(tabIndex) {
      case 0:
         this.itemSlots = DataTables.bagSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         // The page shows rows 0 to itemCount - 1 only, so a used row beyond that count is never
         // listed.
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 1:
         this.itemSlots = DataTables.weaponSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 2:
         this.itemSlots = DataTables.armorSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 3:
         this.itemSlots = DataTables.accessorySlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 4:
         this.itemSlots = DataTables.bagSlotsSpecial;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      default:
         break;
      }

      this.scrollMax = this.itemCount - this.visibleRows;
   }

   /**
    * Draws a top strip of four tabs, a scrolling item list with counts on the left, and on the
    * right either the party's hp (tab 0) or the highlighted item's six stats (tabs 1 to 3). The
    * description goes at the bottom.
    */
   private void drawItemPage(Graphics g) {
      drawMenuBackground(g);
      int width = screenWidth - 4;
      drawBox(g, 2, 2, width, 37);
      CollisionUtil.drawTransformed(g, arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT270);
      CollisionUtil.drawTransformed(g, arrowImage, width + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT90);

      // Tab centres split the strip's inner width into count + 1 equal gaps. With screenWidth 240
      // the strip is 236 wide, and the four centres fall at 55, 98, 141 and 184.
      for(int i = 0; i < this.itemTabLabels.length; ++i) {
         if (i == tabIndex) {
            drawHighlight(g, 12 + (width - 20) * (i + 1) / (this.itemTabLabels.length + 1) - fontWidth * 3 / 2, 11, fontWidth * 3, 19);
            drawText(g, this.itemTabLabels[i], 12 + (width - 20) * (i + 1) / (this.itemTabLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 16777215);
            drawText(g, this.itemTabLabels[i], 12 + (width - 20) * (i + 1) / (this.itemTabLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 16777215);
         } else {
            drawText(g, this.itemTabLabels[i], 12 + (width - 20) * (i + 1) / (this.itemTabLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 10916476);
            drawText(g, this.itemTabLabels[i], 12 + (width - 20) * (i + 1) / (this.itemTabLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 10916476);
         }
      }

      drawScrollPanel(g, 2, 42, 116, 140, this.scrollMax, scrollOffset);
      // A list that fits draws rows 0 to itemCount - 1; a longer one draws visibleRows rows
      // starting at scrollOffset. Rows are 110 / visibleRows = 22px apart, and the selected row is
      // found by comparing the absolute index with listIndex.
      if (this.itemCount <= this.visibleRows) {
         for(int i = 0; i < this.itemCount; ++i) {
            if (i == this.listIndex) {
               drawHighlight(g, 8, 57 + i * 110 / this.visibleRows - 1, 96, fontHeight + 4);
               drawText(g, this.itemTexts[i][0], 2 + panelCorner.getWidth() - 5, 57 + i * 110 / this.visibleRows, 0, 16777215);
               drawText(g, "" + this.itemSlots[i][1], 118 - panelCorner.getWidth() - 2, 57 + i * 110 / this.visibleRows, Graphics.TOP | Graphics.RIGHT, 16777215);
            } else {
               drawText(g, this.itemTexts[i][0], 2 + panelCorner.getWidth() - 5, 57 + i * 110 / this.visibleRows, 0, 10916476);
               drawText(g, "" + this.itemSlots[i][1], 118 - panelCorner.getWidth() - 2, 57 + i * 110 / this.visibleRows, Graphics.TOP | Graphics.RIGHT, 10916476);
            }
         }
      } else {
         for(int i = scrollOffset; i < this.visibleRows + scrollOffset; ++i) {
            if (i == this.listIndex) {
               drawHighlight(g, 8, 57 + 110 * (i - scrollOffset) / this.visibleRows - 1, 91, fontHeight + 4);
               drawText(g, this.itemTexts[i][0], 2 + panelCorner.getWidth() - 5, 57 + 110 * (i - scrollOffset) / this.visibleRows, 0, 16777215);
               drawText(g, "" + this.itemSlots[i][1], 118 - panelCorner.getWidth() - 7, 57 + 110 * (i - scrollOffset) / this.visibleRows, Graphics.TOP | Graphics.RIGHT, 16777215);
            } else {
               drawText(g, this.itemTexts[i][0], 2 + panelCorner.getWidth() - 5, 57 + 110 * (i - scrollOffset) / this.visibleRows, 0, 10916476);
               drawText(g, "" + this.itemSlots[i][1], 118 - panelCorner.getWidth() - 7, 57 + 110 * (i - scrollOffset) / this.visibleRows, Graphics.TOP | Graphics.RIGHT, 10916476);
            }
         }
      }

      // On tab 0 each shown member gets a panel with level and hp. In state 7 the target's panel
      // blinks, or every panel blinks for an all-target item.
      if (tabIndex == 0) {
         for(int i = 0; i < partySize; ++i) {
            int roleId = getRoleId(i);
            int top = 42 + i * 56;
            drawPanel(g, 122, top, 75, 58, false);
            if (menuState == 7) {
               if (this.targetType == 0) {
                  if (i == this.subIndex && blink(blinkPeriod, 2)) {
                     drawPanel(g, 122, top, 75, 58, true);
                  }
               } else if (this.targetType == 1 && blink(blinkPeriod, 2)) {
                  drawPanel(g, 122, top, 75, 58, true);
               }
            }

            short level = getRole(roleId).level;
            int hp = getRole(roleId).hp;
            int maxHp = getRole(roleId).getMaxHp();
            Image icon;
            switch(roleId) {
            case 0:
               icon = firstRoleIcon;
               break;
            case 1:
               icon = secondRoleIcon;
               break;
            default:
               icon = firstRoleIcon;
               break;
            }

            CollisionUtil.drawTransformed(g, icon, 122 + panelCorner.getWidth() - 6, top + 58 - 9 - barFrame.getHeight() - 10, Graphics.BOTTOM | Graphics.LEFT, Sprite.TRANS_MIRROR);
            g.drawImage(levelLabel, 174, top + panelCorner.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
            drawNumber(g, levelDigits, level, 189, top + panelCorner.getHeight() + 2, 10);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawNumber(g, smallDigits, maxHp, 197 - panelCorner.getWidth() - 2, top + 58 - 9 - barFrame.getHeight() - smallDigits.getHeight(), 12);
            CollisionUtil.drawClipped(50, 0, 5, 7, 197 - panelCorner.getWidth() - 2 - (digitCount(maxHp) + 1) * 5, top + 58 - 9 - barFrame.getHeight() - smallDigits.getHeight(), g, smallDigits, Sprite.TRANS_NONE, 0);
            drawNumber(g, smallDigits, hp, 197 - panelCorner.getWidth() - 2 - (digitCount(maxHp) + 1) * 5, top + 58 - 9 - barFrame.getHeight() - smallDigits.getHeight(), 12);
         }
      }

      // Six rows read columns 2, 5, 3, 4, 7 and 6 of the highlighted item's row, the same
      // label-to-column pairing the equipment delta uses. With an empty list every value shows 0.
      if (tabIndex > 0 && tabIndex < 4) {
         drawPanel(g, 122, 42, 116, 140, false);

         for(int i = 0; i < 6; ++i) {
            int rowY = 43 + GameState.fontHeight * i;
            String label = null;
            short value = 0;
            switch(i) {
            case 0:
               label = "体力";
               if (this.itemCount > 0) {
                  value = DataTables.getItemRow(this.itemSlots[this.listIndex][0])[2];
               }
               break;
            case 1:
               label = "防御";
               if (this.itemCount > 0) {
                  value = DataTables.getItemRow(this.itemSlots[this.listIndex][0])[5];
               }
               break;
            case 2:
               label = "攻击";
               if (this.itemCount > 0) {
                  value = DataTables.getItemRow(this.itemSlots[this.listIndex][0])[3];
               }
               break;
            case 3:
               label = "内功";
               if (this.itemCount > 0) {
                  value = DataTables.getItemRow(this.itemSlots[this.listIndex][0])[4];
               }
               break;
            case 4:
               label = "暴击";
               if (this.itemCount > 0) {
                  value = DataTables.getItemRow(this.itemSlots[this.listIndex][0])[7];
               }
               break;
            case 5:
               label = "幸运";
               if (this.itemCount > 0) {
                  value = DataTables.getItemRow(this.itemSlots[this.listIndex][0])[6];
               }
               break;
            default:
               break;
            }

            drawText(g, label + "  " + value, 145, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, 0, 10916476);
         }
      }

      this.drawItemDescription(g, -14, 190);
   }

   /**
    * Wraps the highlighted row's description at 13 cells (156px) from y 200, or shows the empty
    * text when the list has no rows.
    */
   private void drawItemDescription(Graphics g, int x, int y) {
      drawText(g, "说明：", 1, 200, 0, 16777215);
      if (this.itemCount > 0) {
         String[] lines = wrapText(this.itemTexts[this.listIndex][1], fontWidth * 13);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 1 + fontWidth * 3, 200 + (i << 4), 0, 16777215);
         }

         return;
      }

      drawText(g, "无！", 1 + fontWidth * 3, 200, 0, 16777215);
   }

   /**
    * Loads the candidates for slot listIndex. Slots 1 and 2 count one extra row for the unequip
    * entry, which shifts every item down by one in the draw and select code; slot 0 has no such
    * row.
    */
   private void loadEquipList() {
      switch(this.listIndex) {
      case 0:
         this.itemSlots = DataTables.weaponSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 1:
         this.itemSlots = DataTables.armorSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots) + 1;
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 2:
         this.itemSlots = DataTables.accessorySlots;
         this.itemCount = DataTables.countUsed(this.itemSlots) + 1;
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      default:
         break;
      }

      this.scrollMax = this.itemCount - this.equipVisibleRows;
   }

   /**
    * Draws the member tabs, the three slots with what each holds (or the unequipped text), the
    * candidate list for the current slot, and a stat pane. In state 8 the pane shows how each stat
    * would change.
    */
   private void drawEquipPage(Graphics g) {
      drawMenuBackground(g);
      drawRoleTabs(g, 2, 2, screenWidth - 4, 37, partySize);
      String[] slotLabels = new String[]{"武器", "防御", "饰品"};
      g.setColor(247, 181, 81);

      for(int i = 0; i < slotLabels.length; ++i) {
         if (i == this.listIndex) {
            drawHighlight(g, 3, 40 + GameState.fontHeight * i, 98, fontHeight + 4);
         }

         drawText(g, slotLabels[i], -6 + panelCorner.getWidth(), 40 + GameState.fontHeight * i, 0, 16776960);
         if (i == this.listIndex) {
            if (getEquipment(getRoleId(tabIndex), i) <= 0) {
               drawText(g, "未装备", 110 - panelCorner.getWidth(), 40 + GameState.fontHeight * i, Graphics.TOP | Graphics.RIGHT, -1);
            } else {
               drawText(g, DataTables.getItemNames((short)getEquipment(getRoleId(tabIndex), i))[0], 110 - panelCorner.getWidth(), 40 + GameState.fontHeight * i, Graphics.TOP | Graphics.RIGHT, -1);
            }
         } else if (getEquipment(getRoleId(tabIndex), i) <= 0) {
            drawText(g, "未装备", 110 - panelCorner.getWidth(), 40 + GameState.fontHeight * i, Graphics.TOP | Graphics.RIGHT, 10916476);
         } else {
            drawText(g, DataTables.getItemNames((short)getEquipment(getRoleId(tabIndex), i))[0], 110 - panelCorner.getWidth(), 40 + GameState.fontHeight * i, Graphics.TOP | Graphics.RIGHT, 10916476);
         }
      }

      drawScrollPanel(g, 2, 100, 116, 90, this.scrollMax, scrollOffset);
      // In state 1 the list is only a preview: the first rows are drawn without a highlight. In
      // state 8 the highlight follows subIndex and the window follows scrollOffset.
      if (this.listIndex == 0) {
         if (menuState == 1) {
            if (this.itemCount <= this.equipVisibleRows) {
               for(int i = 0; i < this.itemCount; ++i) {
                  drawText(g, this.itemTexts[i][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
               }
            } else {
               for(int i = 0; i < this.equipVisibleRows; ++i) {
                  drawText(g, this.itemTexts[i][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
               }
            }
         } else if (menuState == 8) {
            if (this.itemCount <= this.equipVisibleRows) {
               for(int i = 0; i < this.itemCount; ++i) {
                  if (i == this.subIndex) {
                     drawHighlight(g, 12, 107 + i * 70 / this.equipVisibleRows - 1, 96, fontHeight + 4);
                     drawText(g, this.itemTexts[i][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 16777215);
                  } else {
                     drawText(g, this.itemTexts[i][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
                  }
               }
            } else {
               for(int i = scrollOffset; i < this.equipVisibleRows + scrollOffset; ++i) {
                  if (i == this.subIndex) {
                     drawHighlight(g, 12, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows - 1, 91, fontHeight + 4);
                     drawText(g, this.itemTexts[i][0], 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 16777215);
                  } else {
                     drawText(g, this.itemTexts[i][0], 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
                  }
               }
            }
         }
      } else if (menuState == 1) {
         // Slots 1 and 2: row 0 is the unequip entry, greyed when the slot is empty, and row i
         // shows itemTexts[i - 1].
         if (this.itemCount <= this.equipVisibleRows) {
            for(int i = 0; i < this.itemCount; ++i) {
               if (i == 0) {
                  if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                     drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
                  } else {
                     drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 9737364);
                  }
               } else {
                  drawText(g, this.itemTexts[i - 1][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
               }
            }
         } else {
            for(int i = 0; i < this.equipVisibleRows; ++i) {
               if (i == 0) {
                  if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                     drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
                  } else {
                     drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 9737364);
                  }
               } else {
                  drawText(g, this.itemTexts[i - 1][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
               }
            }
         }
      } else if (menuState == 8) {
         if (this.itemCount <= this.equipVisibleRows) {
            for(int i = 0; i < this.itemCount; ++i) {
               if (i == this.subIndex) {
                  drawHighlight(g, 12, 107 + i * 70 / this.equipVisibleRows - 1, 96, fontHeight + 4);
               }

               if (i == this.subIndex) {
                  if (i == 0) {
                     if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                        drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, -1);
                     } else {
                        drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 9737364);
                     }
                  } else {
                     drawText(g, this.itemTexts[i - 1][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, -1);
                  }
               } else if (i == 0) {
                  if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                     drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
                  } else {
                     drawText(g, "卸下装备", 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 9737364);
                  }
               } else {
                  drawText(g, this.itemTexts[i - 1][0], 60, 107 + i * 70 / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
               }
            }
         } else {
            for(int i = scrollOffset; i < this.equipVisibleRows + scrollOffset; ++i) {
               if (i == this.subIndex) {
                  drawHighlight(g, 12, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows - 1, 91, fontHeight + 4);
               }

               if (i == this.subIndex) {
                  if (i == 0) {
                     if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                        drawText(g, "卸下装备", 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, -1);
                     } else {
                        drawText(g, "卸下装备", 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 9737364);
                     }
                  } else {
                     drawText(g, this.itemTexts[i - 1][0], 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, -1);
                  }
               } else if (i == 0) {
                  if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                     drawText(g, "卸下装备", 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
                  } else {
                     drawText(g, "卸下装备", 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 9737364);
                  }
               } else {
                  drawText(g, this.itemTexts[i - 1][0], 60, 107 + 70 * (i - scrollOffset) / this.equipVisibleRows, Graphics.HCENTER | Graphics.TOP, 10916476);
               }
            }
         }
      }

      drawPanel(g, 122, 42, 116, 148, false);

      // Stat changes if the highlighted item were equipped.
      for(int i = 0; i < 6; ++i) {
         int rowY = 42 + GameState.fontHeight * i;
         String label = null;
         int delta = 0;
         // delta is the candidate's value minus the worn item's value in the same column, or minus
         // the worn value for the unequip row. A worn attack of 12 against a candidate of 20 gives
         // 8, drawn with the gain arrow. Removing a worn item with defence 5 gives -5, drawn as 5
         // with the loss arrow.
         switch(i) {
         case 0:
            label = "体力";
            if (this.itemCount > 0) {
               if (this.listIndex == 0) {
                  // selectedRole is read directly here while other lines go through
                  // getRole(getRoleId(tabIndex)). The two must be the same role; the tab handlers
                  // keep them in step by setting selectedRole from GameState.heroes[tabIndex].
                  if (selectedRole.equips[this.listIndex] <= 0) {
                     delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[2];
                     break;
                  }

                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[2] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[2];
                  break;
               }

               if (this.subIndex == 0) {
                  if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                     delta = -DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[2];
                  }
                  break;
               }

               if (getEquipment(getRoleId(tabIndex), this.listIndex) <= 0) {
                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[2];
                  break;
               }

               delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[2] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[2];
            }
            break;
         case 1:
            label = "防御";
            if (this.itemCount > 0) {
               if (this.listIndex == 0) {
                  if (selectedRole.equips[this.listIndex] <= 0) {
                     delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[5];
                     break;
                  }

                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[5] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[5];
                  break;
               }

               if (this.subIndex == 0) {
                  if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
                     delta = -DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[5];
                  }
                  break;
               }

               if (getEquipment(getRoleId(tabIndex), this.listIndex) <= 0) {
                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[5];
                  break;
               }

               delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[5] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[5];
            }
            break;
         case 2:
            label = "攻击";
            if (this.itemCount > 0) {
               if (this.listIndex == 0) {
                  if (selectedRole.equips[this.listIndex] <= 0) {
                     delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[3];
                     break;
                  }

                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[3] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[3];
                  break;
               }

               if (this.subIndex == 0) {
                  if (selectedRole.equips[this.listIndex] > 0) {
                     delta = -DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[3];
                  }
                  break;
               }

               if (selectedRole.equips[this.listIndex] <= 0) {
                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[3];
                  break;
               }

               delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[3] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[3];
            }
            break;
         case 3:
            label = "内功";
            if (this.itemCount > 0) {
               if (this.listIndex == 0) {
                  if (selectedRole.equips[this.listIndex] <= 0) {
                     delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[4];
                     break;
                  }

                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[4] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[4];
                  break;
               }

               if (this.subIndex == 0) {
                  if (selectedRole.equips[this.listIndex] > 0) {
                     delta = -DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[4];
                  }
                  break;
               }

               if (selectedRole.equips[this.listIndex] <= 0) {
                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[4];
                  break;
               }

               delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[4] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[4];
            }
            break;
         case 4:
            label = "暴击";
            if (this.itemCount > 0) {
               if (this.listIndex == 0) {
                  if (selectedRole.equips[this.listIndex] <= 0) {
                     delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[7];
                     break;
                  }

                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[7] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[7];
                  break;
               }

               if (this.subIndex == 0) {
                  if (selectedRole.equips[this.listIndex] > 0) {
                     delta = -DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[7];
                  }
                  break;
               }

               if (selectedRole.equips[this.listIndex] <= 0) {
                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[7];
                  break;
               }

               delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[7] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[7];
            }
            break;
         case 5:
            label = "幸运";
            if (this.itemCount > 0) {
               if (this.listIndex == 0) {
                  if (selectedRole.equips[this.listIndex] <= 0) {
                     delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[6];
                     break;
                  }

                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex][0])[6] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[6];
                  break;
               }

               if (this.subIndex == 0) {
                  if (selectedRole.equips[this.listIndex] > 0) {
                     delta = -DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[6];
                  }
                  break;
               }

               if (selectedRole.equips[this.listIndex] <= 0) {
                  delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[6];
                  break;
               }

               delta = DataTables.getItemRow(this.itemSlots[this.subIndex - 1][0])[6] - DataTables.getItemRow((short)getEquipment(getRoleId(tabIndex), this.listIndex))[6];
            }
            break;
         default:
            break;
         }

         // The sign picks the colour and arrow, and 0 draws only the label. Outside state 8 the
         // computed delta is not drawn.
         if (menuState == 8) {
            if (delta > 0) {
               drawText(g, label, 142, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, 0, 13427096);
               g.drawImage(gainArrow, 175, rowY + (GameState.fontHeight - fontHeight) / 2 + 3 + 10, 0);
               drawText(g, "" + delta, 218, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, Graphics.TOP | Graphics.RIGHT, 13427096);
            } else if (delta < 0) {
               drawText(g, label, 142, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, 0, 15427703);
               g.drawImage(lossArrow, 175, rowY + (GameState.fontHeight - fontHeight) / 2 + 3 + 10, 0);
               drawText(g, "" + Math.abs(delta), 218, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, Graphics.TOP | Graphics.RIGHT, 15427703);
            } else {
               drawText(g, label, 142, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, 0, 13543794);
            }
         } else {
            drawText(g, label, 142, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, 0, 13543794);
         }
      }

      this.drawEquipDescription(g, -14, 190);
   }

   /**
    * Tabs for the first count party members, each icon centred on the same positions as the item
    * tabs.
    */
   private static void drawRoleTabs(Graphics g, int x, int y, int width, int height, int count) {
      drawBox(g, 2, 2, width, 37);
      CollisionUtil.drawTransformed(g, arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT270);
      CollisionUtil.drawTransformed(g, arrowImage, width + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT90);

      for(int i = 0; i < count; ++i) {
         Image icon;
         switch(getRoleId(i)) {
         case 0:
            icon = firstRoleIcon;
            break;
         case 1:
            icon = secondRoleIcon;
            break;
         default:
            icon = firstRoleIcon;
            break;
         }

         if (i == tabIndex) {
            // The highlight is four cells wide and centred on the icon's position.
            drawHighlight(g, 12 + (width - 20) * (i + 1) / (count + 1) - (fontWidth << 1), 10, fontWidth << 2, 21);
         }

         g.drawImage(icon, 12 + (width - 20) * (i + 1) / (count + 1), 31, Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   /**
    * In state 8 this describes the highlighted candidate, shifted by one row on slots 1 and 2,
    * with its own text for the unequip row. Otherwise it describes what the slot holds, or shows
    * the empty text.
    */
   private void drawEquipDescription(Graphics g, int x, int y) {
      drawText(g, "说明：", 1, 203, 0, -1);
      if (menuState == 8) {
         if (this.listIndex == 0) {
            String[] lines = wrapText(this.itemTexts[this.subIndex][1], fontWidth * 12);

            for(int i = 0; i < lines.length; ++i) {
               drawText(g, lines[i], 1 + fontWidth * 3, 200 + (i << 4) + 3, 0, -1);
            }

            return;
         }

         if (this.subIndex == 0) {
            drawText(g, "卸下当前装备！", 1 + fontWidth * 3, 203, 0, -1);
            return;
         }

         String[] lines = wrapText(this.itemTexts[this.subIndex - 1][1], fontWidth * 12);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 1 + fontWidth * 3, 200 + (i << 4) + 3, 0, -1);
         }

         return;
      }

      if (getEquipment(getRoleId(tabIndex), this.listIndex) > 0) {
         String[] lines = wrapText(DataTables.getItemNames((short)getEquipment(getRoleId(tabIndex), this.listIndex))[1], fontWidth * 12);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 1 + fontWidth * 3, 200 + (i << 4) + 3, 0, -1);
         }

         return;
      }

      drawText(g, "说明：无！", 1, 203, 0, -1);
   }

   /**
    * Draws one skill row, since labels has a single entry, with the skill name, and a pane of four
    * values from the skill's DataTables row. Only ids 0 to 19 are looked up with getSkillRow.
    * Other non-negative ids show a name but empty values and the default type.
    */
   private void drawSkillPage(Graphics g) {
      drawMenuBackground(g);
      drawRoleTabs(g, 2, 2, screenWidth - 4, 37, partySize);
      drawPanel(g, 2, 42, 126, 110, false);
      String[] labels = new String[]{"技能"};

      for(int i = 0; i < labels.length; ++i) {
         if (i == this.listIndex) {
            drawHighlight(g, 11, 42 + panelCorner.getHeight() + 3 + (110 - (panelCorner.getHeight() << 1)) * i / labels.length - 1, 108, fontHeight + 4);
         }

         drawText(g, labels[i], 2 + panelCorner.getWidth(), 42 + panelCorner.getHeight() + 3 + (110 - (panelCorner.getHeight() << 1)) * i / labels.length, 0, 16233809);
         if (i == this.listIndex) {
            if (getRoleSkills(getRoleId(tabIndex))[i] >= 0) {
               drawText(g, DataTables.getSkillNames((short)getRoleSkills(getRoleId(tabIndex))[i])[0], 128 - panelCorner.getWidth(), 42 + panelCorner.getHeight() + 3 + (110 - (panelCorner.getHeight() << 1)) * i / labels.length, Graphics.TOP | Graphics.RIGHT, -1);
            } else {
               drawText(g, "无", 128 - panelCorner.getWidth(), 42 + panelCorner.getHeight() + 3 + (110 - (panelCorner.getHeight() << 1)) * i / labels.length, Graphics.TOP | Graphics.RIGHT, -1);
            }
         } else if (getRoleSkills(getRoleId(tabIndex))[i] >= 0) {
            drawText(g, DataTables.getSkillNames((short)getRoleSkills(getRoleId(tabIndex))[i])[0], 128 - panelCorner.getWidth(), 42 + panelCorner.getHeight() + 3 + (110 - (panelCorner.getHeight() << 1)) * i / labels.length, Graphics.TOP | Graphics.RIGHT, 10916476);
         } else {
            drawText(g, "无", 128 - panelCorner.getWidth(), 42 + panelCorner.getHeight() + 3 + (110 - (panelCorner.getHeight() << 1)) * i / labels.length, Graphics.TOP | Graphics.RIGHT, 10916476);
         }
      }

      drawPanel(g, 132, 42, 106, 110, false);

      for(int i = 0; i < 4; ++i) {
         int rowY = 45 + GameState.fontHeight * i;
         String label = "";
         String value = "";
         switch(i) {
         case 0:
            label = "伤害";
            // The values come from columns 7, 4, 2 and 6 of the skill row, in the order the four
            // labels are listed.
            if (getRoleSkills(getRoleId(tabIndex))[this.listIndex] >= 0 && getRoleSkills(getRoleId(tabIndex))[this.listIndex] < 20) {
               value = "" + DataTables.getSkillRow((short)getRoleSkills(getRoleId(tabIndex))[this.listIndex])[7];
            }
            break;
         case 1:
            label = "属性";
            if (getRoleSkills(getRoleId(tabIndex))[this.listIndex] >= 0) {
               short type = -1;
               if (getRoleSkills(getRoleId(tabIndex))[this.listIndex] < 20) {
                  type = DataTables.getSkillRow((short)getRoleSkills(getRoleId(tabIndex))[this.listIndex])[4];
               }

               // Column 4 picks the type label. -1 and any value not listed use the same label as
               // 0.
               switch(type) {
               case 0:
                  value = "普通";
                  break;
               case 1:
                  value = "挑飞";
                  break;
               case 2:
                  value = "空斩";
                  break;
               case 3:
                  value = "破防";
                  break;
               case 4:
                  value = "恢复";
                  break;
               default:
                  value = "普通";
                  break;
               }
            }
            break;
         case 2:
            label = "消耗";
            if (getRoleSkills(getRoleId(tabIndex))[this.listIndex] >= 0 && getRoleSkills(getRoleId(tabIndex))[this.listIndex] < 20) {
               value = "" + DataTables.getSkillRow((short)getRoleSkills(getRoleId(tabIndex))[this.listIndex])[2];
            }
            break;
         case 3:
            label = "增长";
            if (getRoleSkills(getRoleId(tabIndex))[this.listIndex] >= 0 && getRoleSkills(getRoleId(tabIndex))[this.listIndex] < 20) {
               value = "" + DataTables.getSkillRow((short)getRoleSkills(getRoleId(tabIndex))[this.listIndex])[6];
            }
            break;
         default:
            break;
         }

         g.setColor(206, 169, 114);
         drawText(g, label, 148, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, 0, 13543794);
         drawText(g, value, 219, rowY + (GameState.fontHeight - fontHeight) / 2 + 10, Graphics.TOP | Graphics.RIGHT, 13543794);
      }

      this.drawSkillDescription(g, -14, 190);
   }

   private void drawSkillDescription(Graphics g, int x, int y) {
      drawText(g, "说明：", 1, 190, 0, -1);
      if (getRoleSkills(getRoleId(tabIndex))[this.listIndex] >= 0) {
         String[] lines = wrapText(DataTables.getSkillNames((short)getRoleSkills(getRoleId(tabIndex))[this.listIndex])[1], fontWidth * 11);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 1 + fontWidth * 3, 200 + (i << 4) - 10, 0, 16777215);
         }

         return;
      }

      drawText(g, "无！", 1 + fontWidth * 3, 190, 0, 16777215);
   }

   /**
    * Draws six totals from selectedRole's getters on the right, the bars and level on the left
    * through drawRoleBars, and then the member's fixed description.
    */
   private void drawStatusPage(Graphics g) {
      drawMenuBackground(g);
      drawRoleTabs(g, 2, 2, screenWidth - 4, 37, partySize);
      drawPanel(g, 122, 42, 116, 140, false);

      for(int i = 0; i < 6; ++i) {
         int rowY = 42 + GameState.fontHeight * i;
         g.setColor(206, 169, 114);
         String label = null;
         int value = 0;
         switch(i) {
         case 0:
            label = "体力";
            value = selectedRole.getMaxHp();
            break;
         case 1:
            label = "防御";
            value = selectedRole.getDefense();
            break;
         case 2:
            label = "攻击";
            value = selectedRole.getAttack();
            break;
         case 3:
            label = "内功";
            value = selectedRole.getInnerPower();
            break;
         case 4:
            label = "暴击";
            value = selectedRole.getCritMultiplier();
            break;
         case 5:
            label = "幸运";
            value = selectedRole.getLuck();
            break;
         default:
            break;
         }

         drawText(g, label + " " + value, 136, rowY + (GameState.fontHeight - fontHeight) / 2 + 2 + 10, 0, 13543794);
      }

      drawRoleBars(g, 2, 42, 116, 140, getRoleId(tabIndex));
      this.drawRoleDescription(g, -14, 190);
   }

   /**
    * The text is chosen by role id 0 or 1; any other id gets the fallback string.
    */
   private void drawRoleDescription(Graphics g, int x, int y) {
      g.setColor(16777215);
      drawText(g, "说明：", 1, 200, 0, -1);
      int roleId = getRoleId(tabIndex);
      String text;
      switch(roleId) {
      case 0:
         text = "性格懦弱，却又坚强。从来不求人。";
         break;
      case 1:
         text = "因居住在摩天崖，故称之为摩天居士。";
         break;
      default:
         text = "角色说明策划没给";
         break;
      }

      String[] lines = wrapText(text, fontWidth * 11);

      for(int i = 0; i < lines.length; ++i) {
         drawText(g, lines[i], 1 + fontWidth * 3, 200 + (i << 4), 0, -1);
      }

   }

   /**
    * Draws at fixed places whatever x, y, w and h are: the level at y 130, the hp label, numbers
    * and bar at y 100, and exp below them. Both bars use the value * frame width / max - 2 clip,
    * so getMaxHp and getMaxExp must not be 0.
    */
   private static void drawRoleBars(Graphics g, int x, int y, int w, int h, int roleId) {
      drawPanel(g, 2, 42, 116, 140, false);
      short level = getRole(roleId).level;
      int hp = getRole(roleId).hp;
      int maxHp = getRole(roleId).getMaxHp();
      int exp = getRole(roleId).exp;
      int maxExp = getRole(roleId).getMaxExp();
      g.drawImage(levelLabel, 2 + panelCorner.getWidth() - 3, 130, 0);
      // drawNumber right-aligns, so the x passed here is shifted right past the label by the
      // number's own width. A level of 12 on a 10-glyph strip 100px wide adds 20px.
      drawNumber(g, levelDigits, level, 2 + panelCorner.getWidth() - 3 + levelLabel.getWidth() + levelDigits.getWidth() / 10 * digitCount(level) + 3, 130, 10);
      g.drawImage(hpLabel, 118 - barFrame.getWidth() - 8, 100, Graphics.BOTTOM | Graphics.LEFT);
      drawNumber(g, smallDigits, maxHp, 118 - panelCorner.getWidth() + 3, 100 - smallDigits.getHeight() - 1, 12);
      CollisionUtil.drawClipped(50, 0, 5, 7, 118 - panelCorner.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, 100 - smallDigits.getHeight() - 1, g, smallDigits, Sprite.TRANS_NONE, 0);
      drawNumber(g, smallDigits, hp, 118 - panelCorner.getWidth() + 3 - (digitCount(maxHp) + 1) * 5, 100 - smallDigits.getHeight() - 1, 12);
      g.drawImage(barFrame, 118 - barFrame.getWidth() - 8, 100, 0);
      g.setClip(118 - barFrame.getWidth() - 8 + 1, 100, hp * barFrame.getWidth() / maxHp - 2, 5);

      for(int i = 0; i <= barFrame.getWidth() / barFill.getWidth(); ++i) {
         g.drawImage(barFill, 118 - barFrame.getWidth() - 8 + i * barFill.getWidth(), 100, 0);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(expLabel, 118 - barFrame.getWidth() - 8, 100 + barFrame.getHeight() + 3, 0);
      drawNumber(g, smallDigits, maxExp, 118 - panelCorner.getWidth() + 3, 100 + barFrame.getHeight() + 3 + 3, 12);
      CollisionUtil.drawClipped(50, 0, 5, 7, 118 - panelCorner.getWidth() + 3 - (digitCount(maxExp) + 1) * 5, 100 + barFrame.getHeight() + 3 + 3, g, smallDigits, Sprite.TRANS_NONE, 0);
      drawNumber(g, smallDigits, exp, 118 - panelCorner.getWidth() + 3 - (digitCount(maxExp) + 1) * 5, 100 + barFrame.getHeight() + 3 + 3, 12);
      g.drawImage(barFrame, 118 - barFrame.getWidth() - 8, 100 + barFrame.getHeight() + 3 + expLabel.getHeight(), 0);
      g.setClip(118 - barFrame.getWidth() - 8 + 1, 100 + barFrame.getHeight() + 3 + expLabel.getHeight(), exp * barFrame.getWidth() / maxExp - 2, 5);

      for(int i = 0; i <= barFrame.getWidth() / barFill.getWidth(); ++i) {
         g.drawImage(barFill, 118 - barFrame.getWidth() - 8 + i * barFill.getWidth(), 100 + barFrame.getHeight() + 3 + expLabel.getHeight() - 5, 0);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Handles states 20 to 28: root list (20), save slot list (21) and its confirm (28), heal
    * confirm (22), buy-or-sell choice (23), buy list (24) and its quantity (26), sell list (25)
    * and its quantity (27). Key 18 steps back one level, and from 20 it closes the NPC menu.
    */
   public final void updateNpcMenu() {
      switch(menuState) {
      case 20:
         if ((GameState.consumeKey(11) || GameState.consumeKey(2)) && --mainIndex < 0) {
            mainIndex = 2;
         }

         if ((GameState.consumeKey(13) || GameState.consumeKey(8)) && ++mainIndex >= 3) {
            mainIndex = 0;
         }

         // Select clears all cursors before entering a page, so each page starts at its top.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            tabIndex = 0;
            this.listIndex = 0;
            this.subIndex = 0;
            scrollOffset = 0;
            cursorRow = 0;
            switch(mainIndex) {
            case 0:
               menuState = 21;
               break;
            case 1:
               resetPopup();
               menuState = 22;
               break;
            case 2:
               menuState = 23;
               break;
            default:
               break;
            }
         }

         if (GameState.consumeKey(18)) {
            npcMenuOpen = false;
            return;
         }
         break;
      case 21:
         // tabIndex is the slot. The window is three rows, so cursorRow stops at 2 and
         // scrollOffset moves instead. With 4 slots, wrapping up from slot 0 gives tabIndex 3,
         // cursorRow 2 and scrollOffset 1.
         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            if (--tabIndex < 0) {
               tabIndex = (byte)(this.saveSlotCount - 1);
               cursorRow = 2;
               scrollOffset = this.saveSlotCount - 3;
               return;
            }

            if (--cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            if (++tabIndex >= this.saveSlotCount) {
               tabIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            if (++cursorRow >= 3) {
               cursorRow = 2;
               ++scrollOffset;
            }
         }

         // Select opens the save confirm with a fresh popup; the chosen slot stays in tabIndex for
         // state 28.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            resetPopup();
            menuState = 28;
         }

         if (GameState.consumeKey(18)) {
            menuState = 20;
            return;
         }
         break;
      case 22:
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            // Restores every member of GameState.heroes to full hp at no cost, then returns to the
            // root.
            for(int i = 0; i < GameState.heroes.length; ++i) {
               GameState.heroes[i].hp = GameState.heroes[i].getMaxHp();
            }

            menuState = 20;
         }

         if (GameState.consumeKey(18)) {
            menuState = 20;
            return;
         }
         break;
      case 23:
         // tabIndex toggles between buy (0) and sell (1), wrapping in both directions.
         if ((GameState.consumeKey(11) || GameState.consumeKey(2)) && --tabIndex < 0) {
            tabIndex = 1;
         }

         if ((GameState.consumeKey(13) || GameState.consumeKey(8)) && ++tabIndex > 1) {
            tabIndex = 0;
         }

         // Each entry clears the shop cursors and loads its list before the state changes, because
         // drawShopPage reads them on the next draw.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            switch(tabIndex) {
            case 0:
               this.listIndex = 0;
               this.subIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               this.loadBuyList();
               menuState = 24;
               break;
            case 1:
               this.listIndex = 0;
               this.subIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               this.loadSellList();
               menuState = 25;
               break;
            default:
               break;
            }
         }

         if (GameState.consumeKey(18)) {
            menuState = 20;
            return;
         }
         break;
      case 24:
         // listIndex is the shop tab, and changing it resets subIndex and the window. subIndex
         // walks shopGoods[listIndex] with the same wrap-and-scroll rule as the item list, using
         // shopVisibleRows.
         if (GameState.consumeKey(10) || GameState.consumeKey(4)) {
            --this.listIndex;
            this.subIndex = 0;
            cursorRow = 0;
            scrollOffset = 0;
            if (this.listIndex < 0) {
               this.listIndex = (byte)(this.shopTabLabels.length - 1);
            }

            this.loadBuyList();
         }

         if (GameState.consumeKey(12) || GameState.consumeKey(6)) {
            ++this.listIndex;
            this.subIndex = 0;
            cursorRow = 0;
            scrollOffset = 0;
            if (this.listIndex >= this.shopTabLabels.length) {
               this.listIndex = 0;
            }

            this.loadBuyList();
         }

         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            --this.subIndex;
            if (this.subIndex < 0) {
               this.subIndex = (byte)(shopGoods[this.listIndex].length - 1);
               if (shopGoods[this.listIndex].length <= this.shopVisibleRows) {
                  cursorRow = shopGoods[this.listIndex].length - 1;
                  scrollOffset = 0;
                  return;
               }

               cursorRow = this.shopVisibleRows - 1;
               scrollOffset = shopGoods[this.listIndex].length - this.shopVisibleRows;
               return;
            }

            if (--cursorRow < 0) {
               cursorRow = 0;
               --scrollOffset;
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            ++this.subIndex;
            if (this.subIndex >= shopGoods[this.listIndex].length) {
               this.subIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            if (shopGoods[this.listIndex].length <= this.shopVisibleRows) {
               if (cursorRow >= shopGoods[this.listIndex].length) {
                  cursorRow = shopGoods[this.listIndex].length - 1;
               }
            } else if (cursorRow >= this.shopVisibleRows) {
               cursorRow = this.shopVisibleRows - 1;
               if (++scrollOffset >= shopGoods[this.listIndex].length - this.shopVisibleRows) {
                  scrollOffset = shopGoods[this.listIndex].length - this.shopVisibleRows;
               }
            }
         }

         // While the no-money tip is showing, select and key 18 are ignored. Otherwise the price
         // of one unit decides between opening the quantity dialog and starting the 12-draw tip.
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            if (this.noMoneyTimer > 0) {
               return;
            }

            // Tab 0 prices are column 1 and the other tabs column 8, matching what the buy list
            // shows.
            short price;
            if (this.listIndex == 0) {
               price = DataTables.getItemRow(shopGoods[this.listIndex][this.subIndex])[1];
            } else {
               price = DataTables.getItemRow(shopGoods[this.listIndex][this.subIndex])[8];
            }

            if (price <= DataTables.money) {
               menuState = 26;
            } else {
               this.noMoneyTimer = 12;
               resetPopup();
            }
         }

         if (GameState.consumeKey(18)) {
            if (this.noMoneyTimer > 0) {
               return;
            }

            this.listIndex = 0;
            menuState = 23;
            return;
         }
         break;
      case 25:
         // Same tab and row movement as the buy list, but over the inventory rows loaded by
         // loadSellList and bounded by itemCount.
         if (GameState.consumeKey(10) || GameState.consumeKey(4)) {
            --this.listIndex;
            if (this.listIndex < 0) {
               this.listIndex = (byte)(this.shopTabLabels.length - 1);
            }

            this.subIndex = 0;
            cursorRow = 0;
            scrollOffset = 0;
            this.loadSellList();
         }

         if (GameState.consumeKey(12) || GameState.consumeKey(6)) {
            ++this.listIndex;
            if (this.listIndex >= this.shopTabLabels.length) {
               this.listIndex = 0;
            }

            this.subIndex = 0;
            cursorRow = 0;
            scrollOffset = 0;
            this.loadSellList();
         }

         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            --this.subIndex;
            if (this.subIndex < 0) {
               this.subIndex = (byte)(this.itemCount - 1);
               if (this.itemCount <= this.shopVisibleRows) {
                  cursorRow = this.itemCount - 1;
                  scrollOffset = 0;
                  return;
               }

               cursorRow = this.shopVisibleRows - 1;
               scrollOffset = this.itemCount - this.shopVisibleRows;
               return;
            }

            if (--cursorRow < 0) {
               cursorRow = 0;
               if (--scrollOffset < 0) {
                  scrollOffset = 0;
               }
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            ++this.subIndex;
            if (this.subIndex >= this.itemCount) {
               this.subIndex = 0;
               cursorRow = 0;
               scrollOffset = 0;
               return;
            }

            ++cursorRow;
            if (this.itemCount <= this.shopVisibleRows) {
               if (cursorRow >= this.itemCount) {
                  cursorRow = this.itemCount - 1;
               }
            } else if (cursorRow >= this.shopVisibleRows) {
               cursorRow = this.shopVisibleRows - 1;
               if (++scrollOffset >= this.itemCount - this.shopVisibleRows) {
                  scrollOffset = this.itemCount - this.shopVisibleRows;
               }
            }
         }

         // Selling needs a non-empty list. The quantity starts at tradeCount, which is 1 after
         // every trade or cancel.
         if ((GameState.isSelectPressed() || GameState.consumeKey(17)) && this.itemCount > 0) {
            menuState = 27;
         }

         if (GameState.consumeKey(18)) {
            this.listIndex = 0;
            menuState = 23;
            return;
         }
         break;
      case 26:
         // Raising the quantity by one needs the total held to stay under 99 and the money to
         // cover the new total; otherwise a tip starts instead. With price 50, money 180 and none
         // held, the count goes 1, 2, 3, and the next step needs 200, so the no-money tip shows.
         // With 97 held the count reaches 2, then the limit tip shows.
         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            if (this.buyNoMoneyTimer > 0 || this.overLimitTimer > 0) {
               return;
            }

            if (this.tradeCount + DataTables.getSlotValue(shopGoods[this.listIndex][this.subIndex]) < 99) {
               short price;
               if (this.listIndex == 0) {
                  price = DataTables.getItemRow(shopGoods[this.listIndex][this.subIndex])[1];
               } else {
                  price = DataTables.getItemRow(shopGoods[this.listIndex][this.subIndex])[8];
               }

               if (DataTables.money >= price * (this.tradeCount + 1)) {
                  ++this.tradeCount;
               } else {
                  this.buyNoMoneyTimer = 12;
                  resetPopup();
               }
            } else {
               this.overLimitTimer = 12;
               resetPopup();
            }
         }

         // Lowering stops at 1, and both directions are blocked while a tip is showing.
         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            if (this.buyNoMoneyTimer > 0 || this.overLimitTimer > 0) {
               return;
            }

            --this.tradeCount;
            if (this.tradeCount < 1) {
               this.tradeCount = 1;
            }
         }

         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            if (this.buyNoMoneyTimer > 0 || this.overLimitTimer > 0) {
               return;
            }

            // Money cannot go negative here. Quantity 1 was checked in state 24, and every
            // increase was checked against the full total. The first unit's limit of 99 is
            // checked here: a full stack shows the limit tip and buys nothing.
            if (this.tradeCount + DataTables.getSlotValue(shopGoods[this.listIndex][this.subIndex]) > 99) {
               this.overLimitTimer = 12;
               resetPopup();
               return;
            }

            // The payment is the count times the unit price from the same column used for the
            // checks. The goods are then added with addSlot and the dialog returns to the buy
            // list.
            if (this.listIndex == 0) {
               DataTables.money -= this.tradeCount * DataTables.getItemRow(shopGoods[this.listIndex][this.subIndex])[1];
            } else {
               DataTables.money -= this.tradeCount * DataTables.getItemRow(shopGoods[this.listIndex][this.subIndex])[8];
            }

            DataTables.getInstance().addSlot(shopGoods[this.listIndex][this.subIndex], (short)this.tradeCount);
            this.tradeCount = 1;
            menuState = 24;
         }

         if (GameState.consumeKey(18)) {
            if (this.buyNoMoneyTimer <= 0 && this.overLimitTimer <= 0) {
               this.tradeCount = 1;
               menuState = 24;
               return;
            }

            return;
         }
         break;
      // The quantity cycles between 1 and the chosen row's held count, wrapping both ways. With 4
      // held, raising from 4 gives 1 and lowering from 1 gives 4.
      case 27:
         if (GameState.consumeKey(11) || GameState.consumeKey(2)) {
            ++this.tradeCount;
            if (this.tradeCount > this.itemSlots[this.subIndex][1]) {
               this.tradeCount = 1;
            }
         }

         if (GameState.consumeKey(13) || GameState.consumeKey(8)) {
            --this.tradeCount;
            if (this.tradeCount < 1) {
               this.tradeCount = this.itemSlots[this.subIndex][1];
            }
         }

         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            // Items sell for half their listed price.
            if (this.listIndex == 0) {
               // The multiplication happens before the halving, so rounding applies to the total.
               // Selling 3 of an item priced 25 pays 75 / 2 = 37, while the list shows a unit
               // price of 25 / 2 = 12.
               DataTables.money += this.tradeCount * DataTables.getItemRow(this.itemSlots[this.subIndex][0])[1] / 2;
            } else {
               DataTables.money += this.tradeCount * DataTables.getItemRow(this.itemSlots[this.subIndex][0])[8] / 2;
            }

            // After removing, the sell list is reloaded from the top because the counts changed.
            DataTables.getInstance().removeSlot(this.itemSlots[this.subIndex][0], (short)this.tradeCount);
            this.tradeCount = 1;
            this.subIndex = 0;
            cursorRow = 0;
            scrollOffset = 0;
            this.loadSellList();
            menuState = 25;
         }

         if (GameState.consumeKey(18)) {
            this.tradeCount = 1;
            menuState = 25;
         }
         break;
      // Select writes the save to slot tabIndex + 1 and stores the current time as that slot's
      // label, which the slot list shows in place of the empty marker. Both select and key 18
      // return to the slot list.
      case 28:
         if (GameState.isSelectPressed() || GameState.consumeKey(17)) {
            GameState.selectedSlot = tabIndex + 1;
            CollisionUtil.saveRoleData();
            CollisionUtil.saveItemData();
            CollisionUtil.saveTaskData();
            CollisionUtil.saveMapData();
            GameState.saveSlots[GameState.selectedSlot] = GameState.currentTimeString();
            menuState = 21;
         }

         if (GameState.consumeKey(18)) {
            menuState = 21;
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Paints the NPC page for menuState. States 22 and 28 are popups, 24 and 25 are the shop lists,
    * and 26 and 27 draw the shop page with a quantity dialog on top.
    */
   public final void drawNpcMenu(Graphics g) {
      switch(menuState) {
      case 20: {
         drawSoftKeys(g);
         drawBox(g, 5, 10, 77, 95);
         String[] labels = new String[]{"保存", "恢复", "买卖"};

         // Rows are placed at 25 + i * 65 / 3, that is y 25, 46 and 68.
         for(int i = 0; i < labels.length; ++i) {
            if (i == mainIndex) {
               drawHighlight(g, 15, 25 + i * 65 / labels.length - 1, 57, fontHeight + 4);
               g.setColor(16777215);
               drawText(g, labels[i], 43, 25 + i * 65 / labels.length, Graphics.HCENTER | Graphics.TOP, -1);
            } else {
               g.setColor(166, 146, 124);
               drawText(g, labels[i], 43, 25 + i * 65 / labels.length, Graphics.HCENTER | Graphics.TOP, 10916476);
            }
         }

         drawPanel(g, 5, 125, 210, 50, false);
         String[] lines = wrapText(this.npcMenuHints[mainIndex], fontWidth * 13);
         g.setColor(16777215);
         drawText(g, "说明：", 20, 135, 0, -1);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 20 + fontWidth * 3, 135 + (i << 4), 0, -1);
         }

         return;
      }
      case 21:
         drawSoftKeys(g);

         // Draws four slot panels 50px apart for entries 1 to 4 of GameState.saveSlots, and the
         // selected one blinks. A slot whose entry is the marker string 空 shows the unused text
         // centred; otherwise its stored label is right-aligned below the slot name.
         for(int i = 0; i < 4; ++i) {
            int width = screenWidth - 40;
            int top = 20 + i * 50;
            drawPanel(g, 20, top, width, 50, false);
            if (tabIndex == i && blink(blinkPeriod, 2)) {
               drawPanel(g, 20, top, width, 50, true);
            }

            switch(i) {
            case 0:
               drawText(g, "存档一 ", 20 + panelCorner.getWidth(), top + 10, 0, -1);
               break;
            case 1:
               drawText(g, "存档二 ", 20 + panelCorner.getWidth(), top + 10, 0, -1);
               break;
            case 2:
               drawText(g, "存档三 ", 20 + panelCorner.getWidth(), top + 10, 0, -1);
               break;
            case 3:
               drawText(g, "存档四 ", 20 + panelCorner.getWidth(), top + 10, 0, -1);
               break;
            default:
               drawText(g, "存档 ", 20 + panelCorner.getWidth(), top + 10, 0, -1);
               break;
            }

            if (GameState.saveSlots[i + 1].equals("空")) {
               drawText(g, "未使用 ", 20 + width / 2, top + (50 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, -1);
            } else {
               drawText(g, GameState.saveSlots[i + 1], width + 20 - panelCorner.getWidth(), top + 10 + 16, Graphics.TOP | Graphics.RIGHT, -1);
            }
         }

         return;
      case 22: {
         String text = "满血，无需金钱，\n确定恢复吗？";
         drawSoftKeys(g);
         drawPopup(g, 40, 110, 160, 70, text, 0);
         return;
      }
      case 23: {
         drawSoftKeys(g);
         drawBox(g, 5, 10, 77, 75);
         String[] labels = new String[]{"买入", "卖出"};

         for(int i = 0; i < labels.length; ++i) {
            if (i == tabIndex) {
               drawHighlight(g, 15, 25 + i * 45 / labels.length - 1, 57, fontHeight + 4);
               g.setColor(16777215);
               drawText(g, labels[i], 43, 25 + i * 45 / labels.length, Graphics.HCENTER | Graphics.TOP, -1);
            } else {
               g.setColor(166, 146, 124);
               drawText(g, labels[i], 43, 25 + i * 45 / labels.length, Graphics.HCENTER | Graphics.TOP, 10916476);
            }
         }

         drawPanel(g, 5, 125, 166, 50, false);
         g.setColor(16777215);
         drawText(g, "说明：", 20, 135, 0, -1);
         if (tabIndex == 0) {
            drawText(g, "买入物品！", 20 + fontWidth * 3, 135, 0, -1);
            break;
         }

         if (tabIndex == 1) {
            drawText(g, "卖出物品！", 20 + fontWidth * 3, 135, 0, -1);
         }

         return;
      }
      case 24:
      case 25:
         this.drawShopPage(g);
         return;
      // The dialog sits 50px above screen centre. State 26 names a shop good and shows its held
      // count from DataTables; state 27 names the chosen sell row and shows that row's count.
      case 26:
      case 27:
         this.drawShopPage(g);
         drawSoftKeys(g);
         if (menuState == 26) {
            int top = screenHeight / 2 - 50;
            int width = screenWidth - 4;
            drawPanel(g, 2, top, width, 70, false);
            g.setColor(206, 169, 114);
            drawText(g, "名称", 2 + (fontWidth << 1) - 10, top + panelCorner.getHeight(), 0, 13543794);
            drawText(g, "数量", width + 2 - fontWidth * 10 - 12, top + panelCorner.getHeight(), 0, 13543794);
            drawText(g, "持有", width + 2 - fontWidth * 5 + 10, top + panelCorner.getHeight(), 0, 13543794);
            g.drawImage(arrowImage, 2 + fontWidth * 9, top + panelCorner.getHeight() + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
            CollisionUtil.drawTransformed(g, arrowImage, 2 + fontWidth * 9, top + 70 - panelCorner.getHeight() - 3, Graphics.HCENTER | Graphics.TOP, Sprite.TRANS_MIRROR_ROT180);
            drawHighlight(g, 2 + (fontWidth << 3) - fontWidth / 2, top + panelCorner.getHeight() + fontHeight + 9, fontWidth * 3, 20);
            g.setColor(-1);
            drawText(g, DataTables.getItemNames(shopGoods[this.listIndex][this.subIndex])[0], 2 + fontWidth, top + panelCorner.getHeight() + fontHeight + 12, 0, -1);
            drawText(g, "" + this.tradeCount, width + 2 - fontWidth * 10 - 12, top + panelCorner.getHeight() + fontHeight + 12, Graphics.HCENTER | Graphics.TOP, -1);
            drawText(g, "" + DataTables.getSlotValue(shopGoods[this.listIndex][this.subIndex]), width + 2 - fontWidth * 3, top + panelCorner.getHeight() + fontHeight + 12, 0, -1);
         } else {
            int top = screenHeight / 2 - 50;
            int width = screenWidth - 4;
            drawPanel(g, 2, top, width, 70, false);
            g.setColor(206, 169, 114);
            drawText(g, "名称", 2 + (fontWidth << 1) - 10, top + panelCorner.getHeight(), 0, 13543794);
            drawText(g, "数量", width + 2 - fontWidth * 10 - 12, top + panelCorner.getHeight(), 0, 13543794);
            drawText(g, "持有", width + 2 - fontWidth * 5 + 10, top + panelCorner.getHeight(), 0, 13543794);
            g.drawImage(arrowImage, 2 + fontWidth * 9, top + panelCorner.getHeight() + fontHeight + 3, Graphics.HCENTER | Graphics.TOP);
            CollisionUtil.drawTransformed(g, arrowImage, 2 + fontWidth * 9, top + 70 - panelCorner.getHeight() - 3, Graphics.HCENTER | Graphics.TOP, Sprite.TRANS_MIRROR_ROT180);
            drawHighlight(g, 2 + (fontWidth << 3) - fontWidth / 2, top + panelCorner.getHeight() + fontHeight + 9, fontWidth * 3, 20);
            g.setColor(-1);
            drawText(g, DataTables.getItemNames(this.itemSlots[this.subIndex][0])[0], 2 + fontWidth, top + panelCorner.getHeight() + fontHeight + 12, 0, -1);
            drawText(g, "" + this.tradeCount, width + 2 - fontWidth * 10 - 12, top + panelCorner.getHeight() + fontHeight + 12, Graphics.HCENTER | Graphics.TOP, -1);
            drawText(g, "" + this.itemSlots[this.subIndex][1], width + 2 - fontWidth * 3, top + panelCorner.getHeight() + fontHeight + 12, 0, -1);
         }

         // Each warning timer is counted down here, once per draw, so a tip set to 12 stays for 12
         // frames. updateNpcMenu blocks the quantity and confirm keys while either timer is above
         // 0.
         if (this.buyNoMoneyTimer > 0) {
            --this.buyNoMoneyTimer;
            drawTip(g, 50, screenHeight / 2 - 40, screenWidth - 100, 50, "金钱不足！", 0);
         }

         if (this.overLimitTimer > 0) {
            --this.overLimitTimer;
            drawTip(g, 50, screenHeight / 2 - 40, screenWidth - 100, 50, "数量超包！", 0);
         }
         break;
      case 28: {
         String text = "确定保存吗？";
         drawSoftKeys(g);
         drawPopup(g, 40, 110, 160, 45, text, 0);
         return;
      }
      default:
         break;
      }

   }

   /**
    * Delegates to drawPopup, which sets the box's place and size itself, and always draws the tip
    * text in colour 0. Callers run resetPopup when the tip starts so it widens each time.
    */
   private static void drawTip(Graphics g, int x, int y, int w, int h, String text, int color) {
      drawPopup(g, 50, y, w, 50, text, 0);
   }

   /**
    * Shared by states 24 to 27: tabs highlighted by listIndex, then the buy list (24, 26) or the
    * sell list (25, 27), the description, and the money at the bottom centre. It also counts down
    * noMoneyTimer, so that tip lasts 12 draws.
    */
   private void drawShopPage(Graphics g) {
      drawMenuBackground(g);
      int width = screenWidth - 4;
      drawBox(g, 2, 2, width, 37);
      CollisionUtil.drawTransformed(g, arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT270);
      CollisionUtil.drawTransformed(g, arrowImage, width + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT90);

      for(int i = 0; i < this.shopTabLabels.length; ++i) {
         if (i == this.listIndex) {
            drawHighlight(g, 12 + (width - 20) * (i + 1) / (this.shopTabLabels.length + 1) - fontWidth, 11, fontWidth << 1, 19);
            g.setColor(16777215);
            drawText(g, this.shopTabLabels[i], 12 + (width - 20) * (i + 1) / (this.shopTabLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, -1);
         } else {
            g.setColor(166, 146, 124);
            drawText(g, this.shopTabLabels[i], 12 + (width - 20) * (i + 1) / (this.shopTabLabels.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 10916476);
         }
      }

      if (menuState != 24 && menuState != 26) {
         this.drawSellList(g, 2, 41, screenWidth - 4, 100);
      } else {
         int listWidth = screenWidth - 4;
         // Buy list scroll steps are the goods count minus the window size: 6 goods in 3 rows give
         // max 3, and 7 goods give 4.
         drawScrollPanel(g, 2, 41, listWidth, 100, shopGoods[this.listIndex].length - this.shopVisibleRows, scrollOffset);
         g.setColor(206, 169, 114);
         drawText(g, "名称", 2 + (fontWidth << 1) - 10, 41 + panelCorner.getHeight(), 0, 13543794);
         drawText(g, "价格", listWidth + 2 - fontWidth * 10 - 12, 41 + panelCorner.getHeight(), 0, 13543794);
         drawText(g, "持有", listWidth + 2 - fontWidth * 5 + 10, 41 + panelCorner.getHeight(), 0, 13543794);
         // Rows start at y 75 and are 50 / 3 = 16px apart, so they fall at 75, 91 and 108.
         if (shopGoods[this.listIndex].length <= this.shopVisibleRows) {
            for(int i = 0; i < shopGoods[this.listIndex].length; ++i) {
               if (i == this.subIndex) {
                  drawHighlight(g, 12, 76 + i * 50 / this.shopVisibleRows - 1 - 2, listWidth - 40, fontHeight + 4);
                  g.setColor(16777215);
                  drawText(g, DataTables.getItemNames(shopGoods[this.listIndex][i])[0], 2 + (fontWidth << 1) - 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
                  if (this.listIndex == 0) {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[1], listWidth + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
                  } else {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[8], listWidth + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
                  }

                  drawText(g, "" + DataTables.getSlotValue(shopGoods[this.listIndex][i]), listWidth + 2 - fontWidth * 5 + 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
               } else {
                  g.setColor(166, 146, 124);
                  drawText(g, DataTables.getItemNames(shopGoods[this.listIndex][i])[0], 2 + (fontWidth << 1) - 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
                  if (this.listIndex == 0) {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[1], listWidth + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
                  } else {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[8], listWidth + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
                  }

                  drawText(g, "" + DataTables.getSlotValue(shopGoods[this.listIndex][i]), listWidth + 2 - fontWidth * 5 + 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
               }
            }
         } else {
            for(int i = scrollOffset; i < this.shopVisibleRows + scrollOffset; ++i) {
               if (i == this.subIndex) {
                  drawHighlight(g, 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, listWidth - 40, fontHeight + 2);
                  g.setColor(16777215);
                  drawText(g, DataTables.getItemNames(shopGoods[this.listIndex][i])[0], 2 + (fontWidth << 1) - 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
                  if (this.listIndex == 0) {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[1], listWidth + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
                  } else {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[8], listWidth + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
                  }

                  drawText(g, "" + DataTables.getSlotValue(shopGoods[this.listIndex][i]), listWidth + 2 - fontWidth * 5 + 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
               } else {
                  g.setColor(166, 146, 124);
                  drawText(g, DataTables.getItemNames(shopGoods[this.listIndex][i])[0], 2 + (fontWidth << 1) - 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
                  if (this.listIndex == 0) {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[1], listWidth + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
                  } else {
                     drawText(g, "" + DataTables.getItemRow(shopGoods[this.listIndex][i])[8], listWidth + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
                  }

                  drawText(g, "" + DataTables.getSlotValue(shopGoods[this.listIndex][i]), listWidth + 2 - fontWidth * 5 + 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
               }
            }
         }
      }

      this.drawShopDescription(g, -14, 160);
      // boxX centres a 90px area at the bottom. The money is right-aligned 5px inside its right
      // corner.
      int boxX = (screenWidth - 90) / 2;
      int boxY = screenHeight - 43;
      g.drawImage(moneyLabel, boxX + panelCorner.getWidth(), boxY + (32 - moneyLabel.getHeight()) / 2, 0);
      drawNumber(g, moneyDigits, DataTables.money, boxX + 90 - panelCorner.getWidth() - 5, boxY + (32 - moneyDigits.getHeight()) / 2, 10);
      if (this.noMoneyTimer > 0) {
         --this.noMoneyTimer;
         drawTip(g, 50, screenHeight / 2 - 40, screenWidth - 100, 50, "金钱不足！", 0);
      }

   }

   /**
    * Loads the same four inventory arrays as the item tabs, chosen by the shop tab listIndex.
    * scrollMax uses the three-row shop window.
    */
   private void loadSellList() {
      switch(this.listIndex) {
      case 0:
         this.itemSlots = DataTables.bagSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 1:
         this.itemSlots = DataTables.weaponSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 2:
         this.itemSlots = DataTables.armorSlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      case 3:
         this.itemSlots = DataTables.accessorySlots;
         this.itemCount = DataTables.countUsed(this.itemSlots);
         this.itemTexts = new String[this.itemSlots.length][2];

         for(int i = 0; i < this.itemSlots.length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(this.itemSlots[i][0]);
         }
         break;
      default:
         break;
      }

      this.scrollMax = this.itemCount - this.shopVisibleRows;
   }

   /**
    * Only names come from DataTables, and itemSlots is left as it was, so the buy code reads ids
    * from shopGoods directly. itemCount is set to the goods count, which drawShopDescription uses
    * when indexing itemTexts by subIndex.
    */
   private void loadBuyList() {
      switch(this.listIndex) {
      case 0:
         this.itemCount = shopGoods[0].length;
         this.itemTexts = new String[shopGoods[0].length][2];

         for(int i = 0; i < shopGoods[0].length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(shopGoods[0][i]);
         }
         break;
      case 1:
         this.itemCount = shopGoods[1].length;
         this.itemTexts = new String[shopGoods[1].length][2];

         for(int i = 0; i < shopGoods[1].length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(shopGoods[1][i]);
         }
         break;
      case 2:
         this.itemCount = shopGoods[2].length;
         this.itemTexts = new String[shopGoods[2].length][2];

         for(int i = 0; i < shopGoods[2].length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(shopGoods[2][i]);
         }
         break;
      case 3:
         this.itemCount = shopGoods[3].length;
         this.itemTexts = new String[shopGoods[3].length][2];

         for(int i = 0; i < shopGoods[3].length; ++i) {
            this.itemTexts[i] = DataTables.getItemNames(shopGoods[3][i]);
         }
         break;
      default:
         break;
      }

      this.scrollMax = this.itemCount - this.shopVisibleRows;
   }

   /**
    * Prices shown are half the listed price, rounded down per unit. The held column asks
    * DataTables by item id rather than using the row's stored count.
    */
   private void drawSellList(Graphics g, int x, int y, int width, int height) {
      drawScrollPanel(g, 2, 41, width, 100, this.scrollMax, scrollOffset);
      g.setColor(206, 169, 114);
      drawText(g, "名称", 2 + (fontWidth << 1) - 10, 41 + panelCorner.getHeight(), 0, 13543794);
      drawText(g, "价格", width + 2 - fontWidth * 10 - 12, 41 + panelCorner.getHeight(), 0, 13543794);
      drawText(g, "持有", width + 2 - fontWidth * 5 + 10, 41 + panelCorner.getHeight(), 0, 13543794);
      if (this.itemCount <= this.shopVisibleRows) {
         for(int i = 0; i < this.itemCount; ++i) {
            if (i == this.subIndex) {
               drawHighlight(g, 12, 76 + i * 50 / this.shopVisibleRows - 1, width - 40, fontHeight + 4);
               g.setColor(16777215);
               drawText(g, this.itemTexts[i][0], 2 + (fontWidth << 1) - 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
               if (this.listIndex == 0) {
                  drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[1] / 2, width + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
               } else {
                  drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[8] / 2, width + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
               }

               drawText(g, "" + DataTables.getSlotValue(this.itemSlots[i][0]), width + 2 - fontWidth * 5 + 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, -1);
            } else {
               g.setColor(166, 146, 124);
               drawText(g, this.itemTexts[i][0], 2 + (fontWidth << 1) - 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
               if (this.listIndex == 0) {
                  drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[1] / 2, width + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
               } else {
                  drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[8] / 2, width + 2 - fontWidth * 10 - 12, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
               }

               drawText(g, "" + DataTables.getSlotValue(this.itemSlots[i][0]), width + 2 - fontWidth * 5 + 10, 76 + i * 50 / this.shopVisibleRows - 1, 0, 10916476);
            }
         }

         return;
      }

      for(int i = scrollOffset; i < this.shopVisibleRows + scrollOffset; ++i) {
         if (i == this.subIndex) {
            drawHighlight(g, 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, width - 40, fontHeight + 4);
            g.setColor(16777215);
            drawText(g, this.itemTexts[i][0], 2 + (fontWidth << 1) - 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
            if (this.listIndex == 0) {
               drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[1] / 2, width + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
            } else {
               drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[8] / 2, width + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
            }

            drawText(g, "" + DataTables.getSlotValue(this.itemSlots[i][0]), width + 2 - fontWidth * 5 + 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, -1);
         } else {
            g.setColor(166, 146, 124);
            drawText(g, this.itemTexts[i][0], 2 + (fontWidth << 1) - 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
            if (this.listIndex == 0) {
               drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[1] / 2, width + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
            } else {
               drawText(g, "" + DataTables.getItemRow(this.itemSlots[i][0])[8] / 2, width + 2 - fontWidth * 10 - 12, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
            }

            drawText(g, "" + DataTables.getSlotValue(this.itemSlots[i][0]), width + 2 - fontWidth * 5 + 10, 76 + 50 * (i - scrollOffset) / this.shopVisibleRows - 1, 0, 10916476);
         }
      }

   }

   /**
    * Wraps the highlighted row's description at 15 cells (180px) starting at y 170, or shows the
    * empty text when there are no rows.
    */
   private void drawShopDescription(Graphics g, int x, int y) {
      g.setColor(16777215);
      drawText(g, "说明：", 1, 170, 0, -1);
      if (this.itemCount > 0) {
         String[] lines = wrapText(this.itemTexts[this.subIndex][1], fontWidth * 15);

         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 1 + fontWidth * 3, 170 + (i << 4), 0, 16777215);
         }

         return;
      }

      drawText(g, "无！", 1 + fontWidth * 3, 170, 0, 16777215);
   }

   /**
    * Maps a party position to that actor's character type, which the other helpers use as the role
    * id.
    */
   public static int getRoleId(int index) {
      return GameState.heroes[index].characterType;
   }

   /**
    * Only role id 0 (GameState.hero) and 1 (GameState.partners[0]) map to an actor; any other id
    * returns null. Callers here dereference the result at once, so only those two ids can be
    * shown.
    */
   private static BattleActor getRole(int roleId) {
      BattleActor role = null;
      switch(roleId) {
      case 0:
         role = GameState.hero;
         break;
      case 1:
         role = GameState.partners[0];
         break;
      default:
         break;
      }

      return role;
   }

   public static int getRoleLevel(int roleId) {
      return getRole(roleId).level;
   }

   public static int getRoleHp(int roleId) {
      return getRole(roleId).hp;
   }

   /**
    * Adds amount, where a negative amount lowers hp, and clamps the result to 0..getMaxHp. hp 90
    * of 100 plus 30 ends at 100; hp 10 minus 25 ends at 0.
    */
   public static void addRoleHp(int roleId, int amount) {
      getRole(roleId).hp += amount;
      if (getRole(roleId).hp <= 0) {
         getRole(roleId).hp = 0;
         return;
      }

      if (getRole(roleId).hp >= getRole(roleId).getMaxHp()) {
         getRole(roleId).hp = getRole(roleId).getMaxHp();
      }

   }

   public static int getRoleMaxHp(int roleId) {
      return getRole(roleId).getMaxHp();
   }

   /**
    * Reads the worn item id in slot 0..2 of the actor that getRole returns for the role id.
    */
   private static int getEquipment(int roleId, int slot) {
      return getRole(roleId).equips[slot];
   }

   public static void setEquipment(int roleId, int slot, int itemId) {
      // A value of 0 or less is read as an empty slot everywhere in this class.
      getRole(roleId).equips[slot] = itemId;
   }

   /**
    * Five entries, where -1 means no skill. Role 0 takes every BattleScreen.skillSlots entry whose
    * column 1 is positive, keeping its position, so skillSlots may hold at most five rows. Role
    * ids 1 to 3 take columns 12, 13 and 22 of DataTables.teamTable rows 0 to 2 into positions 0, 1
    * and 3.
    */
   private static int[] getRoleSkills(int roleId) {
      int[] skills = new int[]{-1, -1, -1, -1, -1};
      switch(roleId) {
      case 0:
         for(int i = 0; i < BattleScreen.skillSlots.length; ++i) {
            if (BattleScreen.skillSlots[i][1] > 0) {
               skills[i] = BattleScreen.skillSlots[i][0];
            }
         }
         break;
      case 1:
         skills[0] = DataTables.teamTable[0][12];
         skills[1] = DataTables.teamTable[0][13];
         skills[3] = DataTables.teamTable[0][22];
         break;
      case 2:
         skills[0] = DataTables.teamTable[1][12];
         skills[1] = DataTables.teamTable[1][13];
         skills[3] = DataTables.teamTable[1][22];
         break;
      case 3:
         skills[0] = DataTables.teamTable[2][12];
         skills[1] = DataTables.teamTable[2][13];
         skills[3] = DataTables.teamTable[2][22];
         break;
      default:
         break;
      }

      return skills;
   }

   // Draws value right-aligned at x using a strip image of glyphCount equal-width digits.
   public static void drawNumber(Graphics g, Image image, int value, int x, int y, int glyphCount) {
      try {
         int digitWidth = image.getWidth() / glyphCount;
         // Negative values draw nothing. Zero draws a single 0 glyph, because the loop below would
         // draw no digits for it.
         if (value < 0) {
            return;
         }

         if (value == 0) {
            CollisionUtil.drawClipped(0, 0, digitWidth, image.getHeight(), x - digitWidth, y, g, image, Sprite.TRANS_NONE, 0);
            return;
         }

         // Digits are taken from the right. 205 with 5px glyphs at x 100 draws the 5 at 95, the 0
         // at 90 and the 2 at 85. moneyDigits adds a 1px gap, which places them at 95, 89 and 83.
         for(; value > 0; value /= 10) {
            CollisionUtil.drawClipped(digitWidth * (value % 10), 0, digitWidth, image.getHeight(), x - digitWidth, y, g, image, Sprite.TRANS_NONE, 0);
            if (image == moneyDigits) {
               x -= digitWidth + 1;
            } else {
               x -= digitWidth;
            }
         }

      } catch (Exception e) {
         // A drawing error is printed and the rest of the number is skipped, without stopping the
         // caller's frame.
         e.printStackTrace();
      }
   }

   /**
    * Returns the decimal digit count for 0 to 999999: 0 gives 1 and 120 gives 3. Negatives give 0,
    * and values from 1000000 up give 1, which the layout code then spaces as one digit.
    */
   private static int digitCount(int value) {
      if (value < 0) {
         return 0;
      } else if (value < 10) {
         return 1;
      } else if (value < 100) {
         return 2;
      } else if (value < 1000) {
         return 3;
      } else if (value < 10000) {
         return 4;
      } else if (value < 100000) {
         return 5;
      } else if (value < 1000000) {
         return 6;
      }

      return 1;
   }

   // Splits text into lines of maxWidth; a punctuation mark right after a break stays on the line before it.
   public static String[] wrapText(String text, int maxWidth) {
      char[] chars = text.toCharArray();
      Vector lines = new Vector();
      // Glyphs per line, using GameState.charWidth: 132px at 12px gives 11.
      int perLine = maxWidth / GameState.charWidth;
      // perLine must be at least 1. A maxWidth below GameState.charWidth makes the remainder test
      // throw ArithmeticException once the text has three or more characters.
      int start = 0;

      for(int i = 0; i < chars.length - 1; ++i) {
         // On reaching the second-to-last character, the remainder becomes the last line. An
         // empty text gives an empty array, so nothing is drawn.
         if (i + 1 == chars.length - 1) {
            lines.addElement(text.substring(start));
            start = chars.length;
            break;
         }

         // A newline ends the current line and is dropped from the output; counting restarts after
         // it.
         if (chars[i] == '\n') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            ++i;
         }

         // A line breaks when it holds perLine characters. If the next character is one of the
         // listed punctuation marks or a space, it joins this line and the scan steps past it.
         // With perLine 11 such a first line is 12 characters long instead of 11.
         if ((i + 1 - start) % perLine == 0) {
            char next = chars[i + 1];
            if (next == '\uff0c' || next == '\uff01' || next == '\u3002' || next == '\u2026'
                  || next == '\uff5e' || next == '\uff0f' || next == '\u300a' || next == '\u300b' || next == '\uff1f'
                  || next == '\u3001' || next == '\uff1b' || next == '\uff1a' || next == '\uff08' || next == '\uff09'
                  || next == '\uff3b' || next == '\uff3d' || next == '\u3000' || next == '\u201c' || next == '\u201d'
                  || next == ',' || next == '!' || next == ':' || next == '.' || next == '/' || next == '?' || next == ';'
                  || next == '~' || next == '(' || next == ')' || next == '[' || next == ']' || next == '<' || next == '>'
                  || next == ' ' || next == '-' || next == '@' || next == '"' || next == '_') {
               lines.addElement(text.substring(start, i + 2));
               start = i + 2;
               i += 2;
            } else {
               lines.addElement(text.substring(start, i + 1));
               start = i + 1;
            }
         }
      }

      // A break that stepped past the check above, or a one-character text, leaves the rest here.
      if (start < chars.length) {
         lines.addElement(text.substring(start));
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = lines.elementAt(i).toString();
      }

      return result;
   }

   /**
    * MIDP setColor ignores the top byte of the value, so the -1 passed by many callers gives the
    * same colour as 16777215.
    */
   public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Copies GameState.tickCounter and resets the copy once it reaches Integer.MAX_VALUE. The
    * result is true for the first period ticks of each 2 * period cycle. The second argument is
    * not read.
    */
   public static boolean blink(int period, int unused) {
      if ((blinkCounter = GameState.tickCounter) >= Integer.MAX_VALUE) {
         blinkCounter = 0;
      }

      if (blinkCounter / period % 2 == 0) {
         return true;
      }

      return false;
   }

   /**
    * Draws the five pause entries with the selected one highlighted and its hint wrapped below at
    * 13 cells.
    */
   public final void drawPauseMenu(Graphics g, int selected) {
      drawSoftKeys(g);
      drawBox(g, 15, 15, 90, 150);
      String[] labels = new String[]{"继续游戏", "即时保存", "读取记录", "游戏帮助", "回主菜单"};

      for(int i = 0; i < labels.length; ++i) {
         if (i == selected) {
            drawHighlight(g, 25, 30 + i * 120 / labels.length - 1, 70, fontHeight + 4);
            g.setColor(16777215);
            drawText(g, labels[i], 60, 30 + i * 120 / labels.length, Graphics.HCENTER | Graphics.TOP, -1);
         } else if (i != 1 && i != 2 || !GameState.instance.scripting && GameState.battleStage == 0) {
            drawText(g, labels[i], 60, 30 + i * 120 / labels.length, Graphics.HCENTER | Graphics.TOP, 10916476);
         } else {
            drawText(g, labels[i], 60, 30 + i * 120 / labels.length, Graphics.HCENTER | Graphics.TOP, 9737364);
         }
      }

      drawPanel(g, 15, 170, 166, 50, false);
      String[] lines = wrapText(this.pauseMenuHints[selected], fontWidth * 13);
      g.setColor(16777215);
      drawText(g, "说明：", 30, 180, 0, -1);

      for(int i = 0; i < lines.length; ++i) {
         drawText(g, lines[i], 30 + fontWidth * 3, 180 + (i << 4), 0, -1);
      }

   }

   /**
    * Draws a three-tab strip when tabbed, otherwise a single centred title, and then a scrolling
    * text panel. With maxScroll 0 or less every line is drawn from y 61. Otherwise textPageLines
    * lines starting at index scroll are centred in the panel, so lines must hold at least scroll +
    * textPageLines entries.
    */
   public final void drawTextPage(Graphics g, int maxScroll, int scroll, String[] lines, boolean tabbed, int tab) {
      drawSoftKeys(g);
      int width = screenWidth - 4;
      drawBox(g, 2, 2, width, 37);
      if (tabbed) {
         CollisionUtil.drawTransformed(g, arrowImage, 12, 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT270);
         CollisionUtil.drawTransformed(g, arrowImage, width + 2 - 10 - arrowImage.getWidth(), 2 + (37 - arrowImage.getHeight()) / 2, 0, Sprite.TRANS_ROT90);
         String[] tabs = new String[]{"简介", "规则", "说明"};

         for(int i = 0; i < tabs.length; ++i) {
            if (i == tab) {
               drawHighlight(g, 12 + (width - 20) * (i + 1) / (tabs.length + 1) - fontWidth - 10, 11, (fontWidth << 1) + 20, 19);
               drawText(g, tabs[i], 12 + (width - 20) * (i + 1) / (tabs.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 16777215);
            } else {
               drawText(g, tabs[i], 12 + (width - 20) * (i + 1) / (tabs.length + 1), 13, Graphics.HCENTER | Graphics.TOP, 10916476);
            }
         }
      } else {
         drawHighlight(g, (screenWidth >> 1) - 35, 11, 70, 19);
         drawText(g, "关   于", screenWidth >> 1, 13, Graphics.HCENTER | Graphics.TOP, 16777215);
      }

      int pageWidth = screenWidth - 4;
      int pageHeight = screenHeight - 70;
      drawScrollPanel(g, 2, 41, pageWidth, pageHeight, maxScroll, scroll);
      if (maxScroll <= 0) {
         for(int i = 0; i < lines.length; ++i) {
            drawText(g, lines[i], 2 + pageWidth / 2, 61 + (i << 4), Graphics.HCENTER | Graphics.TOP, -1);
         }

         return;
      }

      for(int i = scroll; i < scroll + textPageLines; ++i) {
         // With screenHeight 320 the panel is 250 high, so the first line sits at 41 + (250 - 128)
         // / 2 = 102.
         drawText(g, lines[i], 2 + pageWidth / 2, 41 + (pageHeight - 16 * textPageLines) / 2 + (i - scroll << 4), Graphics.HCENTER | Graphics.TOP, -1);
      }

   }

   /**
    * Like the other confirms, this goes through drawPopup, so the box widens over three draws
    * after resetPopup and the text appears on the third.
    */
   public static void drawReturnToMainConfirm(Graphics g) {
      String text = "确定回到主菜单？";
      drawSoftKeys(g);
      drawPopup(g, 30, 110, 180, 50, text, 0);
   }

   /**
    * Same popup as drawReturnToMainConfirm, with shorter text and the same fixed place.
    */
   public static void drawSaveConfirm(Graphics g) {
      String text = "是否保存";
      drawSoftKeys(g);
      drawPopup(g, 30, 110, 180, 60, text, 0);
   }

   /**
    * Draws five panels for slots 0 to 4, slot 0 included, 50px apart from y 20.
    */
   public static void drawSaveSlots(Graphics g, int selected) {
      for(int i = 0; i < 5; ++i) {
         drawSaveSlot(g, 20, 20 + i * 50, screenWidth - 40, 50, i, selected);
      }

   }

   /**
    * Slot 0 has its own label, and slots 1 to 4 share names with the NPC save list. Panels start
    * at x 20 and are 50px high, whatever x and height are passed.
    */
   public static void drawSaveSlot(Graphics g, int x, int y, int width, int height, int slot, int selected) {
      drawPanel(g, 20, y, width, 50, false);
      if (selected == slot && blink(blinkPeriod, 2)) {
         drawPanel(g, 20, y, width, 50, true);
      }

      switch(slot) {
      case 0:
         drawText(g, "即时记录 ", 20 + panelCorner.getWidth(), y + 10, 0, -1);
         break;
      case 1:
         drawText(g, "存档一 ", 20 + panelCorner.getWidth(), y + 10, 0, -1);
         break;
      case 2:
         drawText(g, "存档二 ", 20 + panelCorner.getWidth(), y + 10, 0, -1);
         break;
      case 3:
         drawText(g, "存档三 ", 20 + panelCorner.getWidth(), y + 10, 0, -1);
         break;
      case 4:
         drawText(g, "存档四 ", 20 + panelCorner.getWidth(), y + 10, 0, -1);
         break;
      default:
         drawText(g, "存档 ", 20 + panelCorner.getWidth(), y + 10, 0, -1);
         break;
      }

      if (GameState.saveSlots[slot].equals("空")) {
         drawText(g, "未使用 ", 20 + width / 2, y + (50 - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, -1);
         return;
      }

      drawText(g, GameState.saveSlots[slot], width + 20 - panelCorner.getWidth(), y + 10 + 16, Graphics.TOP | Graphics.RIGHT, -1);
   }

   /**
    * Shift binds more loosely than subtraction, so the key's x is (bar width - key width) / 2. Its
    * top sits at half the bar's height, and the bar is drawn at x 0.
    */
   public static void drawLeftSoftKey(Graphics g, int x, int y) {
      g.drawImage(softKeyBarImage, 0, y, 0);
      g.drawImage(leftSoftKeyImage, (softKeyBarImage.getWidth() - leftSoftKeyImage.getWidth() >> 1), y + (softKeyBarImage.getHeight() >> 1), 0);
   }

   /**
    * Centres the key in the bar both ways at x, y: a 40px bar with a 20px key puts the key 10px
    * in.
    */
   public static void drawRightSoftKey(Graphics g, int x, int y) {
      g.drawImage(softKeyBarImage, x, y, 0);
      g.drawImage(rightSoftKeyImage, x + (softKeyBarImage.getWidth() - rightSoftKeyImage.getWidth() >> 1), y + (softKeyBarImage.getHeight() - rightSoftKeyImage.getHeight() >> 1), 0);
   }

   /**
    * Draws drawBox's frame without the initial full fill. The dark fill comes afterwards and only
    * inside the corners, so any transparent pixels in the frame show what was drawn before.
    */
   public static void drawFilledBox(Graphics g, int x, int y, int w, int h) {
      int middle = h - (boxCorner.getHeight() << 1);
      g.setClip(x, y, w, h - boxCorner.getHeight());

      for(int i = 0; i <= middle / boxEdge.getHeight(); ++i) {
         CollisionUtil.drawTransformed(g, boxEdge, x, y + boxCorner.getWidth() + i * boxEdge.getWidth(), 0, Sprite.TRANS_ROT270);
         CollisionUtil.drawTransformed(g, boxEdge, x + w - boxCorner.getHeight(), y + boxCorner.getWidth() + i * boxEdge.getWidth(), 0, Sprite.TRANS_ROT90);
      }

      int inner = w - (boxCorner.getWidth() << 1);
      g.setClip(x, y, w - boxCorner.getWidth(), h);

      for(int i = 0; i <= inner / boxEdge.getWidth(); ++i) {
         g.drawImage(boxEdge, x + boxCorner.getWidth() + i * boxEdge.getWidth(), y, 0);
         CollisionUtil.drawTransformed(g, boxEdge, x + boxCorner.getWidth() + i * boxEdge.getWidth(), y + h - boxEdge.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
      }

      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.drawImage(boxCorner, x, y, 0);
      CollisionUtil.drawTransformed(g, boxCorner, x, y + boxCorner.getHeight() + middle, 0, Sprite.TRANS_MIRROR_ROT180);
      CollisionUtil.drawTransformed(g, boxCorner, x + w - boxCorner.getWidth(), y, 0, Sprite.TRANS_MIRROR);
      CollisionUtil.drawTransformed(g, boxCorner, x + w - boxCorner.getWidth(), y + boxCorner.getHeight() + middle, 0, Sprite.TRANS_ROT180);
      g.setColor(54, 46, 43);
      g.fillRect(x + boxCorner.getWidth(), y + boxEdge.getHeight(), inner, middle);
   }

   /**
    * Uses drawPanel's construction over a light fill instead of the dark or highlighted one.
    */
   public static void drawLightPanel(Graphics g, int x, int y, int w, int h) {
      int middle = h - (panelCorner.getHeight() << 1);
      g.setColor(204, 236, 255);
      g.fillRect(x, y, w, h);
      g.setClip(x, y, w, h - panelCorner.getHeight());

      for(int i = 0; i <= middle / panelEdge.getHeight(); ++i) {
         CollisionUtil.drawTransformed(g, panelEdge, x, y + panelCorner.getWidth() + i * panelEdge.getWidth(), 0, Sprite.TRANS_ROT270);
         CollisionUtil.drawTransformed(g, panelEdge, x + w - panelCorner.getHeight(), y + panelCorner.getWidth() + i * panelEdge.getWidth(), 0, Sprite.TRANS_ROT90);
      }

      int inner = w - (panelCorner.getWidth() << 1);
      g.setClip(x, y, w - panelCorner.getWidth(), h);

      for(int i = 0; i <= inner / panelEdge.getWidth(); ++i) {
         g.drawImage(panelEdge, x + panelCorner.getWidth() + i * panelEdge.getWidth(), y, 0);
         CollisionUtil.drawTransformed(g, panelEdge, x + panelCorner.getWidth() + i * panelEdge.getWidth(), y + h - panelEdge.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
      }

      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.drawImage(panelCorner, x, y, 0);
      CollisionUtil.drawTransformed(g, panelCorner, x, y + panelCorner.getHeight() + middle, 0, Sprite.TRANS_MIRROR_ROT180);
      CollisionUtil.drawTransformed(g, panelCorner, x + w - panelCorner.getWidth(), y, 0, Sprite.TRANS_MIRROR);
      CollisionUtil.drawTransformed(g, panelCorner, x + w - panelCorner.getWidth(), y + panelCorner.getHeight() + middle, 0, Sprite.TRANS_ROT180);
   }

   /**
    * The panel is fixed at x 2, y 42 and is 142 high; only w is taken from the arguments. The
    * bottom edge row is placed at 184 - edge height.
    */
   public static void drawListPanel(Graphics g, int x, int y, int w, int h) {
      g.setColor(54, 46, 43);
      g.fillRect(2, 42, w, 142);
      int middle = 142 - (panelCorner.getHeight() << 1);
      g.setClip(2, 42, w, 142 - panelCorner.getHeight());

      for(int i = 0; i <= middle / panelEdge.getHeight(); ++i) {
         CollisionUtil.drawTransformed(g, panelEdge, 2, 42 + panelCorner.getWidth() + i * panelEdge.getWidth(), 0, Sprite.TRANS_ROT270);
         CollisionUtil.drawTransformed(g, panelEdge, w + 2 - panelCorner.getHeight(), 42 + panelCorner.getWidth() + i * panelEdge.getWidth(), 0, Sprite.TRANS_ROT90);
      }

      int inner = w - (panelCorner.getWidth() << 1);
      g.setClip(2, 42, w - panelCorner.getWidth(), 142);

      for(int i = 0; i <= inner / panelEdge.getWidth(); ++i) {
         g.drawImage(panelEdge, 2 + panelCorner.getWidth() + i * panelEdge.getWidth(), 42, 0);
         CollisionUtil.drawTransformed(g, panelEdge, 2 + panelCorner.getWidth() + i * panelEdge.getWidth(), 184 - panelEdge.getHeight(), 0, Sprite.TRANS_MIRROR_ROT180);
      }

      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.drawImage(panelCorner, 2, 42, 0);
      CollisionUtil.drawTransformed(g, panelCorner, 2, 42 + panelCorner.getHeight() + middle, 0, Sprite.TRANS_MIRROR_ROT180);
      CollisionUtil.drawTransformed(g, panelCorner, w + 2 - panelCorner.getWidth(), 42, 0, Sprite.TRANS_MIRROR);
      CollisionUtil.drawTransformed(g, panelCorner, w + 2 - panelCorner.getWidth(), 42 + panelCorner.getHeight() + middle, 0, Sprite.TRANS_ROT180);
   }

   /**
    * Shifts drawNumber's right edge by half the number's width so the value is centred on x, with
    * y as its bottom. 345 on a 100px strip of 10 glyphs spans x - 15 to x + 15.
    */
   public static void drawCenteredNumber(Graphics g, Image image, int value, int x, int y, int unused1, int unused2) {
      int offset = image.getWidth() / 10 * digitCount(value) / 2;
      if (value < 0) {
         offset = image.getWidth() / 10 * (digitCount(-value) + 1) / 2;
      }

      drawNumber(g, image, value, x + offset, y - image.getHeight(), 10);
   }

   // Escape countdown bar; blinks while the value is below 20.
   public static void drawEscapeBar(Graphics g, int x, int y, int w, int value, boolean unused, int unused2) {
      if (value < 20) {
         if (GameState.tickCounter % 2 != 0) {
            g.setColor(437929);
         } else {
            g.setColor(65280);
         }

         // The length is value * 55 / 40, so 40 fills 55px and 20 gives 27px. The bar is fixed at
         // x 10, rows 163 to 166, and below 20 its colour swaps every tick.
         g.drawLine(10, 163, 10 + value * 55 / 40, 163);
         g.drawLine(10, 164, 10 + value * 55 / 40, 164);
         g.drawLine(10, 165, 10 + value * 55 / 40, 165);
         g.drawLine(10, 166, 10 + value * 55 / 40, 166);
         return;
      }

      g.setColor(7325636);
      g.drawLine(10, 163, 10 + value * 55 / 40, 163);
      g.setColor(7325636);
      g.drawLine(10, 164, 10 + value * 55 / 40, 164);
      g.setColor(437929);
      g.drawLine(10, 165, 10 + value * 55 / 40, 165);
      g.setColor(28779);
      g.drawLine(10, 166, 10 + value * 55 / 40, 166);
   }
}
