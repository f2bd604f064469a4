/*
 * Runs the whole game on one full-screen canvas. A single thread in run repeats a tick about every
 * 80 ms: it reads input, updates the overlay or the map screen, then forces a repaint. paint draws
 * whichever screen screenState selects, and it also advances the multi-frame loading sequences one
 * step per frame through loadProgress. keyPressed and keyReleased record keys as bits in keysHeld
 * and keysLatched, which consumeKey and isKeyDown read. On the map screen, monsters, NPCs, heroes
 * and things update first, then per-map scripts are scanned for triggers, and exit triggers switch
 * maps by moving to state 9 with a new mapId.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Other classes reach the live canvas through the static instance field, which the constructor
 * sets. Most game state is static, so only one GameState is expected at a time.
 */
public final class GameState extends FullCanvas implements Runnable {
	/**
	 * notifyDestroyed is called on this MIDlet when exit runs.
	 */
	public static MIDlet midlet = null;
	public static GameState instance = null;
	/**
	 * Milliseconds the last tick took. run sleeps for whatever is left of 80 ms.
	 */
	private long frameTime = 0L;
	/**
	 * run keeps looping only while this field still points at the running thread, so setting it to
	 * null in stop ends the loop after the current tick.
	 */
	private Thread thread = null;
	/**
	 * screenWidth and screenHeight are fixed at 240 by 320 in the constructor. All layout
	 * arithmetic below uses these values.
	 */
	public static short screenWidth = 0;
	public static short screenHeight = 0;
	public static Font font = null;
	/**
	 * Width of one wide glyph in the chosen font. Text boxes are sized as glyph count times this
	 * value.
	 */
	public static byte charWidth = 0;
	public static byte fontHeight = 0;
	public static byte defaultFontSize = 12;
	/**
	 * Set to 1 when the first hero is created during map loading, and decremented by removeHero.
	 */
	public static byte heroCount = 0;
	/**
	 * Selects the branch in paint and run. The values used here are 51 (splash logo), 3 (logos),
	 * 15 (startup loading), 5 (title entry), 6 (title menu), 9 (map loading), 7 (playing), 26, 14
	 * (chapter end text), 24 (credits), 23 (load slots from the title), 11 (help from the title),
	 * 12 (about), and 50, 52 and 53 (SplashScreen pages).
	 */
	private static byte screenState = 0;
	/**
	 * Bits of keys that are physically down. keyReleased clears a key's bit.
	 */
	private static int keysHeld = 0;
	/**
	 * A copy of keysHeld taken at every press. A press that is released before the next tick still
	 * shows up here until a read consumes it.
	 */
	private static int keysLatched = 0;
	public static short mapId = 0;
	/**
	 * Draw list holding things, monsters, NPCs and the hero, built by buildActorList and reordered
	 * by sortActors every map tick.
	 */
	public Walker[] actors = null;
	public Effect[] things = null;
	public Enemy[] monsters = null;
	public Enemy[] enemies = null;
	public ActorSprite[] npcs = null;
	/**
	 * heroes[0] is the same object as hero. The party array is replaced by removeHero and cleared
	 * on return to the title.
	 */
	public static BattleActor[] heroes = null;
	public static BattleActor hero = null;
	/**
	 * Five slots. They are all set to null on a new game and at the end of the chapter.
	 */
	public static BattleActor[] partners;

	static {
		partners = new BattleActor[5];
	}

	/**
	 * Counts of the loaded things, monsters and NPCs. The update loops and buildActorList use
	 * these counts rather than the array lengths.
	 */
	private short thingCount = 0;
	private short monsterCount = 0;
	public short npcCount = 0;
	/**
	 * Story scripts for the current map, loaded by loadStory from the juqing file of that map.
	 */
	private TextScript[] scripts = null;
	/**
	 * Ten story flags, created in startup loading step 5. flags[0] drives story progress: 0 starts
	 * the intro lines, higher values raise enemy levels, and 78 ends the chapter.
	 */
	public short[] flags = null;
	/**
	 * Index into scripts of the script that is running while scripting is true.
	 */
	public short scriptIndex = 0;
	/**
	 * Scripts below this index are scanned every tick. Scripts from this index up are scanned only
	 * on a tick when actionPressed is set.
	 */
	private short autoScriptCount = 0;
	public boolean scripting = false;
	/**
	 * Cleared at the end of every map tick in run, so it affects only the tick it was set for.
	 */
	public boolean actionPressed = false;
	/**
	 * Bar height in pixels is twice this value, at both the top and the bottom. resetScriptState
	 * keeps the bars at 10 across a map load when it finds -1 here.
	 */
	public byte letterbox = 0;
	/**
	 * When true, drawMapScreen paints the whole screen black over the map.
	 */
	public boolean blackout = false;
	/**
	 * MapEvent objects created by running scripts. drawMapScreen updates them and drops them once
	 * they report finished.
	 */
	public Vector events = null;
	public DialogScene dialog = null;
	/**
	 * Exit rows of eleven shorts each. The layout is given where run checks them. This is set to
	 * null at the start of each map load.
	 */
	public short[][] triggers = null;
	public Graphics graphics = null;
	public PathFinder pathFinder = new PathFinder();
	/**
	 * 0 while exploring. The values 1 to 11 and 99 step through battle setup, intro scroll, fight
	 * and wrap-up in updateBattle, and run only drives BattleScreen.update at stage 5.
	 */
	public static short battleStage = 0;
	/**
	 * True while the pause menu is shown. run then routes input to the pause menu instead of the
	 * map.
	 */
	public static boolean paused = false;
	private static boolean keyLatch = false;
	/**
	 * Fifteen ints of packed 1-bit and 2-bit values, written by setBitField and read by
	 * getBitField. They are zeroed on a new game and on defeat.
	 */
	public int[] bitFields = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * frameCounter counts paints and tickCounter counts ticks. Both wrap back to 0 at 10000.
	 * tickCounter % 3 makes the title arrows bob.
	 */
	public static int frameCounter = 0;
	public static int tickCounter = 0;
	private static int idleTicks = 0;
	private String chapterEndText = "侠客行-石破惊天(金庸正版)后续剧情，敬请期待。";
	private static boolean introShown = false;
	/**
	 * Index into monsters of the monster that started the current battle, or -1. Stage 6 hides
	 * that monster once the battle ends.
	 */
	public static int encounterIndex = -1;
	/**
	 * Title menu entries. menuCursor indexes this array, and handleTitleMenuAction maps the same
	 * index to an action.
	 */
	private String[] menuItems = { "新的冒险", "读取记录", "更多游戏", "游戏帮助", "关于", "退出游戏", };

	/**
	 * The save slot that the CollisionUtil load and save calls act on. Callers set it before each
	 * call.
	 */
	public static int selectedSlot = 0;
	/**
	 * One summary string per slot. The literal "空" marks an empty slot, and the title menu and the
	 * load list both test for it.
	 */
	public static String[] saveSlots = new String[5];
	/**
	 * Shared by the title menu and the pause menu. Each entry point resets it before use.
	 */
	static byte menuCursor = 0;

	/**
	 * Doubles as the step key of the loading switches and as the percentage shown on the bar. Each
	 * paint runs one step and jumps to the next value.
	 */
	private static short loadProgress = 0;
	/**
	 * 0 makes state 9 take the new-game or map-change path. 1 makes it take the load-a-save path,
	 * which sets it back to 0 once it finishes.
	 */
	public byte loadFromSave = 0;
	/**
	 * Point the view centres on, in map pixels. It follows the hero each tick and moveCamera pans
	 * it toward a target.
	 */
	public int cameraX = 0;
	public int cameraY = 0;
	private static Image menuBackground = null;
	private static Image copyrightImage = null;
	public static SpriteData shipotianSheet;
	public static Image[] shipotianFrames;
	public static SpriteData dabeilaorenSheet;
	public static Image[] dabeilaorenFrames;
	public static SpriteData xieyankeSheet;
	public static Image[] xieyankeFrames;
	public static SpriteData xueshandiziSheet;
	public static Image[] xueshandiziFrames;
	public static SpriteData huanxiongSheet;
	public static Image[] huanxiongFrames;
	public static SpriteData npcSheet;
	public static Image[] npcFrames;
	public static SpriteData xiaoshiSheet;
	public static Image[] xiaoshiFrames;
	public static SpriteData rengbingSheet;
	public static Image[] rengbingFrames;
	public static SpriteData attSheet;
	public static Image[] attFrames;
	public static SpriteData fireuiSheet;
	public static Image[] fireuiFrames;
	/**
	 * Hero facing saved when a battle is set up and restored at stage 99.
	 */
	private byte savedFacing;
	/**
	 * Set to null in the constructor and not read by this class.
	 */
	int[] flashBuffer;
	private Image aboutArrow;
	private Image handImage;
	private String[] aboutLines;
	private String[] wrappedLines;
	private String[] creditsLines;
	/**
	 * scrollIndex, scrollTimer and textY drive the chapter-end reveal and the credits scroll. The
	 * credits start with the text 300 px down.
	 */
	private int scrollIndex;
	private int scrollTimer;
	private int textY;
	private Image logoImage;
	/**
	 * logoStage counts logos shown so far. logoStartTimes[0] is when the current logo appeared,
	 * and 0 forces the next logo at once.
	 */
	private int logoStage;
	private long[] logoStartTimes;
	private String[] storyLines;
	/**
	 * State for the letter-by-letter story intro: lastCharIndex is the last index in the current
	 * line, charRevealState holds one hop stage per character, revealIndex is how far the reveal
	 * has got, and storyLine indexes storyLines.
	 */
	private int lastCharIndex;
	private byte[] charRevealState;
	private int revealIndex;
	private int storyLine;
	public static Image fiveKeyImage;
	/**
	 * Cursor in the save slot list, shared by the title load screen and the in-game load overlay.
	 */
	private byte saveSlot;
	/**
	 * First visible line of the about page and help pages. It is reset to 0 whenever a page is
	 * opened or changed.
	 */
	private int scrollOffset;
	/**
	 * Overlay flags checked before the screen body in run and paint: the save confirmation, the
	 * return-to-title confirmation, the load slot list and the help pages.
	 */
	private boolean inSaveConfirm;
	private boolean inReturnConfirm;
	private boolean inSaveSlots;
	public static boolean inHelp;
	private int helpPage;
	private String[] storyPrologue;
	private String[] goalLines;
	private String[] controlLines;
	private String[] helpLines;
	/**
	 * cheatStep counts progress through the 1-3-7-9 key sequence on the about screen.
	 * cheatDirection is +1 going up and -1 coming back down.
	 */
	public static int cheatStep;
	private static int cheatDirection;

	public GameState(MIDlet midlet) {
		this.flashBuffer = null;
		this.aboutArrow = null;
		this.handImage = null;
		this.aboutLines = new String[] { "侠客行-石破惊天(金庸正版)", "1.0.0", "星河游戏版权所有，", "中国地区独家发行。", "星河游戏是星河网旗", "下知名手机游戏品牌。", "", "星河网", "(Nasdaq: EXMP)",
				"是中国手机娱乐先锋", "门户和中国领先的2.5", "G无线增值服务提供商", "www.xinghe.example", "客服电话：", "010-55501234", "service@xinghe.example", "" };
		this.wrappedLines = null;
		this.creditsLines = new String[] { "游戏设计", "青柳", "", "程序设计", "石榴", "竹影", "白云", "松风", "", "美术设计", "晨星", "海鸥", "山泉", "", "游戏测试", "秋叶", "红枫", "", "工具",
				"Cartoonedit", "new2DmapEdit", "", "感谢", "雨燕", "orbit", "QX", "江帆", "对项目的大力帮助", "", "开发工作室总经理", "Falcon", "", "监制", "505", "", "", "", "", "", "制作人", "山泉", };
		this.scrollIndex = 0;
		this.scrollTimer = 0;
		this.textY = 300;
		this.logoImage = null;
		this.logoStage = 0;
		this.logoStartTimes = new long[1];
		this.storyLines = new String[] { "咕咕……", "好饿啊", "离开家已经不知道是几天了", "妈妈和阿黄在哪里啊", "去找点吃的吧", "也许他们就在附近..." };
		this.lastCharIndex = 0;
		this.revealIndex = 0;
		this.storyLine = 0;
		this.saveSlot = 0;
		this.scrollOffset = 0;
		this.inSaveConfirm = false;
		this.inReturnConfirm = false;
		this.inSaveSlots = false;
		this.helpPage = 0;
		this.storyPrologue = new String[] { "江湖众豪杰为争夺“玄铁令”", "汇集中原古镇，不料玄铁令却", "到了寻找母亲的小丐手中，故", "事叙述一个懵懂少年石破天的", "江湖经历。" };
		this.goalLines = new String[] { "控制主角带领队友闯荡武林，", "探索迷宫，追寻主角身世之", "谜。" };
		this.controlLines = new String[] { "系统界面", "方向键上/数字键2 ：", "向上选择", "方向键下/数字键8 ：", "向下选择", "方向键左/数字键4 ：", "向左选择", "方向键右/数字键6 ：", "向右选择", "左软键/四向键的中间", "确认键/数字键5：确定", "右软键：返回", "", "游戏界面", "方向键上/数字键2 ：", "向上移动", "方向键下/数字键8 ：", "向下移动", "方向键左/数字键4 ：", "向左移动", "方向键右/数字键6 ：", "向右移动", "四向键的中间确认键", "/数字键5 ：", "触发机关或开启对话", "左软键：调出主菜单", "右软键：调出角色菜单", "" };
		// Help opens on the prologue page. updateHelp swaps this reference between the three page
		// arrays.
		this.helpLines = this.storyPrologue;

		// Publishes the canvas before anything else is loaded, because findActor and the script
		// checks go through instance.
		instance = this;
		GameState.midlet = midlet;
		screenWidth = 240;
		screenHeight = 320;

		// The system face, plain style and small size.
		GameState.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// A wide glyph is measured, so that text widths count one wide character per unit.
		GameState.charWidth = (byte) GameState.font.charWidth('国');
		GameState.fontHeight = (byte) GameState.font.getHeight();
		GameState.menuCursor = 0;

		// Menu images and data tables load once here, before the first frame.
		GameMenu.loadImages();
		DataTables.loadAll();
		// The first screen is the SplashScreen logo, and later states are reached from there.
		setState((byte) 51);
	}

	protected final void paint(final Graphics g) {
		// Counts frames actually painted, which can differ from ticks, and wraps at 10000.
		if (++GameState.frameCounter >= 10000) {
			GameState.frameCounter = 0;
		}
		// Kept so that code outside paint can reach the current Graphics.
		this.graphics = g;
		g.setFont(GameState.font);
		// Every frame starts from a full black screen with the clip reset, so each state draws
		// onto a clean surface.
		clearScreen(g);
		switch (GameState.screenState) {
		case 51: {
			SplashScreen.getInstance().drawLogo(g);
			break;
		}
		case 3: {
			g.setColor(16777215);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			if (this.logoImage != null) {
				g.drawImage(this.logoImage, GameState.screenWidth >> 1, GameState.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			}
			// Each logo stays 1000 ms, except the one shown while logoStage is 2, which stays 3000
			// ms. Because logoStartTimes[0] starts at 0, the first frame counts as elapsed: logo_0
			// loads and logoStage becomes 1. After 1000 ms logo_1 loads and logoStage becomes 2.
			// After 3000 more ms the screen moves to state 15.
			final int duration = (this.logoStage == 0) ? 1000 : ((this.logoStage == 1) ? 1000 : 3000);
			boolean elapsed;
			if (this.logoStartTimes[0] + duration > System.currentTimeMillis()) {
				elapsed = false;
			} else {
				this.logoStartTimes[0] = 0L;
				elapsed = true;
			}
			// Any key skips to the next logo early. anyKeyPressed also clears the keys, so one
			// press skips one logo.
			if (elapsed || anyKeyPressed()) {
				if (this.logoStage >= 2) {
					this.logoImage = null;
					this.logoStage = 0;
					setState((byte) 15);
					break;
				}
				// Restarts the timer for the logo being loaded on this frame.
				this.logoStartTimes[0] = System.currentTimeMillis();
				this.logoImage = CollisionUtil.loadImage("/logo_" + this.logoStage + ".png");
				// The save summaries of all five slots load while the first logo is on screen.
				if (++this.logoStage == 1) {
					GameState.selectedSlot = 0;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 1;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 2;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 3;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 4;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 0;
					break;
				}
				break;
			} else {
				break;
			}
		}
		// State 5 only hands over to 6 on the next frame. setState(6) reloads the title images if
		// the loader released them.
		case 5: {
			setState((byte) 6);
			break;
		}
		case 6: {
			g.setColor(0);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.drawImage(GameState.menuBackground, GameState.screenWidth >> 1, 10, Graphics.HCENTER | Graphics.TOP);
			g.drawImage(GameState.copyrightImage, GameState.screenWidth >> 1, GameState.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawImage(GameMenu.arrowAltImage, GameState.screenWidth - GameMenu.arrowAltImage.getWidth() >> 1, GameState.screenHeight - GameState.fontHeight * 3 - GameMenu.arrowAltImage.getHeight() - GameState.tickCounter % 3, 0);
			// The entry at index 2 is drawn red and every other entry white. The test compares
			// with the same literal used in menuItems.
			if (this.menuItems[GameState.menuCursor] == "更多游戏") {
				g.setColor(16711680);
			} else {
				g.setColor(16777215);
			}
			g.drawString(this.menuItems[GameState.menuCursor], GameState.screenWidth >> 1, GameState.screenHeight - GameState.fontHeight * 3, Graphics.HCENTER | Graphics.TOP);
			// The lower arrow is the same image as the upper one, rotated by
			// Sprite.TRANS_MIRROR_ROT180, and it bobs in the opposite direction.
			CollisionUtil.drawRegion(g, GameMenu.arrowAltImage, 0, 0, GameMenu.arrowAltImage.getWidth(), GameMenu.arrowAltImage.getHeight(), GameState.screenWidth - GameMenu.arrowAltImage.getWidth() >> 1, GameState.screenHeight - (GameState.fontHeight << 1) + GameState.tickCounter % 3, Sprite.TRANS_MIRROR_ROT180);
			// The -6 soft key, the FIRE action or '5' activates the highlighted entry.
			if (consumeKey(17) || isSelectPressed()) {
				clearKeys();
				this.handleTitleMenuAction();
				break;
			}
			// Up moves with UP or '2'. clearKeys keeps the same press from being read again later
			// in the frame.
			if (consumeKey(11) || consumeKey(2)) {
				clearKeys();

				// skip "load record" when every save slot is empty
				if (--GameState.menuCursor == 1 && GameState.saveSlots[0].equals("空") && GameState.saveSlots[1].equals("空") && GameState.saveSlots[2].equals("空") && GameState.saveSlots[3].equals("空") && GameState.saveSlots[4].equals("空")) {
					--GameState.menuCursor;
				}

				// Wraps from the first entry to the last, which is index 5.
				if (GameState.menuCursor < 0) {
					GameState.menuCursor = (byte) (this.menuItems.length - 1);
				}

				break;
			}

			// Down moves with DOWN or '8', skipping the load entry in the same way when every slot
			// is empty.
			if (consumeKey(13) || consumeKey(8)) {
				clearKeys();

				if (++GameState.menuCursor == 1 && GameState.saveSlots[0].equals("空") && GameState.saveSlots[1].equals("空") && GameState.saveSlots[2].equals("空") && GameState.saveSlots[3].equals("空") && GameState.saveSlots[4].equals("空")) {
					++GameState.menuCursor;
				}

				// Wraps past the last entry back to 0.
				if (GameState.menuCursor > this.menuItems.length - 1) {
					GameState.menuCursor = 0;
				}
				break;
			}
			break;
		}
		case 50: {
			SplashScreen.getInstance().drawSplash(g);
			break;
		}
		case 52: {
			SplashScreen.getInstance().drawExit(g);
			break;
		}
		case 53: {
			SplashScreen.getInstance().drawExitConfirm(g);
			break;
		}
		// Loads a map one step per frame. It runs for a new game, after an exit trigger changes
		// mapId, and after a save is chosen, and ends in state 7.
		case 9: {
			// Clears the map scroller and the MapView instance before reloading.
			TileMap.getInstance().scroller = null;
			MapView.instance = null;
			try {
				clearScreen(g);
				g.setColor(14594641);
				g.drawRect(18, GameState.screenHeight - 40, GameState.screenWidth - 38, 8);
				g.setColor(16711680);
				// The bar is at most 200 px wide, the screen width less 40. Its width is
				// loadProgress * 200 / 100, so 50% fills 100 px and 100% fills all 200.
				if (GameState.loadProgress * (GameState.screenWidth - 40) / 100 < 200) {
					g.fillRect(20, GameState.screenHeight - 38, GameState.loadProgress * (GameState.screenWidth - 40) / 100, 5);
				} else {
					g.fillRect(20, GameState.screenHeight - 38, GameState.screenWidth - 40, 5);
				}
				g.setColor(14059336);
				if (GameState.loadProgress < 100) {
					g.drawString("加载中 " + GameState.loadProgress + "%", GameState.screenWidth >> 1, GameState.screenHeight - 43 - GameState.fontHeight, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString("加载中 100%", GameState.screenWidth >> 1, GameState.screenHeight - 43 - GameState.fontHeight, Graphics.HCENTER | Graphics.TOP);
				}
				// The title images are not needed during play. They are dropped once, and
				// setState(6) loads them again on return to the title.
				if (GameState.menuBackground != null) {
					GameState.menuBackground = null;
					GameState.copyrightImage = null;
					System.gc();
				}
				// loadFromSave is 0 for a new game or a map change. It is 1 when loading a save;
				// that path first loads the saved role, item, story and map records, and does not
				// create a hero.
				if (this.loadFromSave == 0) {
					switch (GameState.loadProgress) {
					case 0: {
						GameState.loadProgress = 1;
						break;
					}
					case 1: {
						// Clears the running script, the action flag and the scan split before the
						// new map's scripts are read.
						this.resetScriptState();
						GameState.loadProgress = 10;
						break;
					}
					case 10: {
						this.scripts = null;
						this.loadStory(GameState.mapId);
						GameState.loadProgress = 20;
						break;
					}
					case 20: {
						// Monsters and NPCs are cleared before selectMap. Exit data is read from
						// the exit file of the map.
						this.monsters = null;
						this.npcs = null;
						selectMap(GameState.mapId);
						this.triggers = null;
						TileMap.getInstance();
						TileMap.loadMapGrid("/exit_" + GameState.mapId + ".dat");
						GameState.loadProgress = 30;
						break;
					}
					case 30: {
						FireMap.getInstance().loadMap();
						GameState.loadProgress = 40;
						break;
					}
					case 40: {
						GameState.loadProgress = 50;
						break;
					}
					case 50: {
						// Only the new-game and map-change path loads monsters here. The save path
						// loads them together with NPCs at step 60.
						this.monsterCount = 0;
						this.loadEnemies(GameState.mapId);
						GameState.loadProgress = 60;
						break;
					}
					case 60: {
						this.npcCount = 0;
						this.npcs = null;
						this.loadNpcs(GameState.mapId);
						// Things are cleared first, so a map with no things file is left with none
						// and a count of 0.
						this.things = null;
						this.thingCount = 0;
						this.loadThings(GameState.mapId);
						GameState.loadProgress = 70;
						break;
					}
					case 70: {
						// A hero is only created when none exists, which is the new-game case. On
						// a map change the existing party keeps its state, and setState from the
						// trigger has already placed the hero on the arrival tile.
						if (GameState.hero == null) {
							GameState.heroes = new BattleActor[1];
							GameState.heroCount = 1;
							(GameState.hero = new BattleActor()).instanceId = 0;
							GameState.heroes[0] = GameState.hero;
							GameState.hero.setUp(0, 10, 35, 1, 3, false);
							// The new hero starts hidden.
							GameState.hero.shown = false;
						}
						GameState.loadProgress = 80;
						break;
					}
					case 80: {
						// The actor list is built after the hero exists, so the hero takes the
						// last slot. Events left from the previous map are discarded.
						this.buildActorList();
						this.events.removeAllElements();
						GameState.loadProgress = 90;
						break;
					}
					case 90: {
						// The camera is placed on the hero and the hero's tile is recomputed from
						// its pixel position before centring.
						this.cameraX = GameState.hero.pixelX;
						this.cameraY = GameState.hero.pixelY;
						GameState.hero.syncTileFromPixel();
						this.centerCamera();
						GameState.loadProgress = 100;
						break;
					}
					case 100: {
						System.gc();
						// The hero is stopped and keys are dropped, so no movement carries over
						// into the first playable tick.
						GameState.hero.moving = false;
						GameState.hero.scriptWalking = false;
						clearKeys();
						setState((byte) 7);
						// Story flag 0 means the intro lines have not been shown. state 26 is set,
						// the first line is prepared with startReveal, and paint turns 26 back
						// into 7 on the next frame.
						if (this.flags[0] == 0) {
							setState((byte) 26);
							this.startReveal(this.storyLines[this.storyLine]);
						}
						GameState.loadProgress = 0;
						clearKeys();
						break;
					}
					}
					break;
				}
				// Load-a-save path. It uses selectedSlot, which updateSaveMenu set to the chosen
				// slot.
				switch (GameState.loadProgress) {
				case 0: {
					// Any battle in progress is dropped before the saved records replace the
					// current state.
					GameState.battleStage = 0;
					TileMap.getInstance().scroller = null;
					GameState.loadProgress = 1;
					break;
				}
				case 1: {
					// The role, item, story and map records of selectedSlot load before the map,
					// so the saved mapId and flags decide which files load next.
					CollisionUtil.loadRoleData();
					CollisionUtil.loadItemData();
					CollisionUtil.loadTaskData();
					CollisionUtil.loadMapData();
					this.resetScriptState();
					GameState.loadProgress = 10;
					break;
				}
				case 10: {
					this.scripts = null;
					this.loadStory(GameState.mapId);
					GameState.loadProgress = 20;
					break;
				}
				case 20: {
					this.monsters = null;
					this.npcs = null;
					selectMap(GameState.mapId);
					this.triggers = null;
					TileMap.getInstance();
					TileMap.loadMapGrid("/exit_" + GameState.mapId + ".dat");
					GameState.loadProgress = 30;
					break;
				}
				case 30: {
					FireMap.getInstance().loadMap();
					GameState.loadProgress = 40;
					break;
				}
				case 40: {
					GameState.loadProgress = 50;
					break;
				}
				case 50: {
					GameState.loadProgress = 60;
					break;
				}
				// Monsters, NPCs and things all load in this one step of the save path.
				case 60: {
					this.npcCount = 0;
					this.npcs = null;
					this.monsterCount = 0;
					this.loadEnemies(GameState.mapId);
					this.loadNpcs(GameState.mapId);
					this.things = null;
					this.thingCount = 0;
					this.loadThings(GameState.mapId);
					GameState.loadProgress = 70;
					break;
				}
				case 70: {
					GameState.loadProgress = 80;
					break;
				}
				case 80: {
					this.buildActorList();
					this.events.removeAllElements();
					GameState.loadProgress = 90;
					break;
				}
				case 90: {
					this.cameraX = GameState.hero.pixelX;
					this.cameraY = GameState.hero.pixelY;
					GameState.hero.syncTileFromPixel();
					this.centerCamera();
					GameState.loadProgress = 100;
					break;
				}
				case 100: {
					System.gc();
					GameState.hero.moving = false;
					GameState.hero.scriptWalking = false;
					clearKeys();
					setState((byte) 7);
					GameState.loadProgress = 0;
					// Clears the save path so the next exit trigger takes the map-change path.
					this.loadFromSave = 0;
					clearKeys();
					break;
				}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
		case 14: {
			// The chapter end text is wrapped again on every frame, to lines ten glyphs wide.
			this.wrappedLines = DialogScene.wrapText(this.chapterEndText, GameState.charWidth * 10, 0);
			this.drawScrollingText(g, this.wrappedLines, 60, 10, (byte) 24);
			break;
		}
		case 24: {
			// The credits are clipped between y 20 and 20 px above the bottom, and return to the
			// title when they have scrolled past.
			this.drawCreditsScroll(g, this.creditsLines, 0, 20, GameState.screenWidth, GameState.screenHeight - 40, (byte) 6);
			break;
		}
		// Load slot list opened from the title. updateSaveMenu runs here because run does not
		// handle state 23.
		case 23: {
			this.drawSaveSlots(g);
			this.updateSaveMenu();
			break;
		}
		case 11: {
			this.drawHelp(g);
			this.updateHelp();
			break;
		}
		case 7: {
			// Outside battle the map and script events are drawn. From battle stage 1 upward,
			// updateBattle both draws and advances the battle stage.
			if (GameState.battleStage == 0) {
				this.drawMapScreen(g);
			} else {
				this.updateBattle(g);
			}
			if (GameMenu.isOpen) {
				GameMenu.getInstance().drawMenu(g);
			}
			if (GameMenu.npcMenuOpen) {
				GameMenu.getInstance().drawNpcMenu(g);
			}
			// The soft key hints only show with no menu, no pause and no battle. The right-hand
			// hint is also hidden while a script runs, matching run's refusal to open the party
			// menu then.
			if (!GameState.paused && !GameMenu.isOpen && !GameMenu.npcMenuOpen && GameState.battleStage < 1) {
				g.drawImage(GameMenu.leftSoftKeyAltImage, 0, GameState.screenHeight - GameMenu.leftSoftKeyAltImage.getHeight(), 0);
				if (!this.scripting) {
					g.drawImage(GameMenu.battleSoftKeyImage, GameState.screenWidth - GameMenu.battleSoftKeyImage.getWidth(), GameState.screenHeight - GameMenu.battleSoftKeyImage.getHeight(), 0);
				}
				break;
			}
			break;
		}
		// Startup loading, run once after the logos. It loads the title images, the summaries of
		// the five save slots, the shared tables and the sprite sheets, then goes to the title.
		case 15: {
			try {
				clearScreen(g);
				g.setColor(14594641);
				g.drawRect(18, GameState.screenHeight - 40, GameState.screenWidth - 38, 8);
				g.setColor(16711680);
				if (GameState.loadProgress * (GameState.screenWidth - 40) / 100 < 200) {
					g.fillRect(20, GameState.screenHeight - 38, GameState.loadProgress * (GameState.screenWidth - 40) / 100, 5);
				} else {
					g.fillRect(20, GameState.screenHeight - 38, GameState.screenWidth - 40, 5);
				}
				g.setColor(14059336);
				if (GameState.loadProgress < 100) {
					g.drawString("加载中 " + GameState.loadProgress + "%", GameState.screenWidth >> 1, GameState.screenHeight - 43 - GameState.fontHeight, Graphics.HCENTER | Graphics.TOP);
				} else {
					g.drawString("加载中 100%", GameState.screenWidth >> 1, GameState.screenHeight - 43 - GameState.fontHeight, Graphics.HCENTER | Graphics.TOP);
				}
				switch (GameState.loadProgress) {
				case 0: {
					GameState.loadProgress = 1;
					// Each image only loads if it is still null, so this step does nothing for an
					// image already present.
					if (GameState.menuBackground == null) {
						GameState.menuBackground = CollisionUtil.loadImage("/menu.gxz");
					}
					if (GameState.copyrightImage == null) {
						GameState.copyrightImage = CollisionUtil.loadImage("/copyright.gxz");
					}
					if (GameState.fiveKeyImage == null) {
						GameState.fiveKeyImage = CollisionUtil.loadImage("/ui/5key.gxz");
					}
					if (this.aboutArrow == null) {
						this.aboutArrow = CollisionUtil.loadImage("/jiantouAbout.gxz");
					}
					if (this.handImage == null) {
						this.handImage = CollisionUtil.loadImage("/hand.gxz");
						break;
					}
					break;
				}
				// Each loadMapData call runs with selectedSlot set to 0 through 4 in turn, and
				// selectedSlot is left at 0.
				case 1: {
					GameState.selectedSlot = 0;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 1;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 2;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 3;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 4;
					CollisionUtil.loadMapData();
					GameState.selectedSlot = 0;
					GameState.loadProgress = 2;
					break;
				}
				case 2: {
					GameState.loadProgress = 3;
					break;
				}
				case 3: {
					GameState.loadProgress = 5;
					break;
				}
				case 4: {
					GameState.loadProgress = 5;
					break;
				}
				// flags, events and dialog are created here. Map loading in state 9 assumes they
				// exist, so this step has to finish before any map is loaded.
				case 5: {
					BattleScreen.getInstance();
					BattleScreen.initSkillSlots();
					this.flags = new short[10];
					this.events = new Vector();
					this.dialog = new DialogScene();
					GameState.loadProgress = 6;
					break;
				}
				case 6: {
					// Each sheet step loads the .ct data and then the frame images for that sheet.
					// Steps that only change loadProgress keep the bar moving between them.
					GameState.npcFrames = SpriteData.loadImages(GameState.npcSheet = SpriteData.load("/NPC.ct"), "NPC", "npc");
					GameState.loadProgress = 10;
					break;
				}
				case 10: {
					GameState.rengbingFrames = SpriteData.loadImages(GameState.rengbingSheet = SpriteData.load("/rengbing.ct"), "rengbing", "f");
					GameState.loadProgress = 11;
					break;
				}
				case 11: {
					GameState.loadProgress = 12;
					break;
				}
				case 12: {
					GameState.huanxiongFrames = SpriteData.loadImages(GameState.huanxiongSheet = SpriteData.load("/huanxiong.ct"), "huanxiong", "h");
					GameState.loadProgress = 13;
					break;
				}
				case 13: {
					GameState.loadProgress = 14;
					break;
				}
				case 14: {
					GameState.loadProgress = 15;
					break;
				}
				case 15: {
					GameState.loadProgress = 16;
					break;
				}
				case 16: {
					GameState.loadProgress = 20;
					break;
				}
				case 20: {
					GameState.xieyankeFrames = SpriteData.loadImages(GameState.xieyankeSheet = SpriteData.load("/xieyanke.ct"), "xieyanke", "x");
					GameState.loadProgress = 21;
					break;
				}
				case 21: {
					GameState.xueshandiziFrames = SpriteData.loadImages(GameState.xueshandiziSheet = SpriteData.load("/xueshandizi.ct"), "xueshandizi", "x");
					GameState.loadProgress = 22;
					break;
				}
				case 22: {
					GameState.loadProgress = 28;
					break;
				}
				case 28: {
					GameState.loadProgress = 30;
					break;
				}
				case 30: {
					GameState.loadProgress = 32;
					break;
				}
				case 32: {
					GameState.loadProgress = 36;
					break;
				}
				case 36: {
					GameState.loadProgress = 38;
					break;
				}
				case 38: {
					GameState.loadProgress = 40;
					break;
				}
				case 40: {
					GameState.loadProgress = 42;
					break;
				}
				case 42: {
					GameState.xiaoshiFrames = SpriteData.loadImages(GameState.xiaoshiSheet = SpriteData.load("/xiaoshi.ct"), "xiaoshi", "f");
					GameState.loadProgress = 44;
					break;
				}
				case 44: {
					GameState.loadProgress = 48;
					break;
				}
				case 48: {
					GameState.loadProgress = 56;
					break;
				}
				case 56: {
					GameState.loadProgress = 62;
					break;
				}
				case 62: {
					GameState.shipotianFrames = SpriteData.loadImages(GameState.shipotianSheet = SpriteData.load("/shipotian.ct"), "shipotian", "f");
					GameState.loadProgress = 63;
					break;
				}
				case 63: {
					GameState.loadProgress = 70;
					break;
				}
				case 70: {
					GameState.loadProgress = 71;
					break;
				}
				case 71: {
					GameState.loadProgress = 72;
					break;
				}
				case 72: {
					// The fireui sheet only loads when it is missing.
					if (GameState.fireuiSheet == null) {
						GameState.fireuiFrames = SpriteData.loadImages(GameState.fireuiSheet = SpriteData.load("/fireui.ct"), "fireui", "f");
					}
					GameState.loadProgress = 73;
					break;
				}
				case 73: {
					GameState.loadProgress = 74;
					break;
				}
				case 74: {
					GameState.loadProgress = 75;
					break;
				}
				case 75: {
					GameState.loadProgress = 76;
					break;
				}
				case 76: {
					GameState.attFrames = SpriteData.loadImages(GameState.attSheet = SpriteData.load("/att.ct"), "att", "f");
					GameState.loadProgress = 77;
					break;
				}
				case 77: {
					GameState.loadProgress = 78;
					break;
				}
				case 78: {
					GameState.loadProgress = 79;
					break;
				}
				case 79: {
					GameState.loadProgress = 80;
					break;
				}
				case 80: {
					GameState.loadProgress = 81;
					break;
				}
				case 81: {
					GameState.loadProgress = 82;
					break;
				}
				case 82: {
					GameState.loadProgress = 83;
					break;
				}
				case 83: {
					GameState.loadProgress = 84;
					break;
				}
				case 84: {
					GameState.loadProgress = 85;
					break;
				}
				case 85: {
					GameState.loadProgress = 89;
					break;
				}
				case 89: {
					GameState.loadProgress = 90;
					break;
				}
				case 90: {
					GameState.loadProgress = 91;
					break;
				}
				case 91: {
					GameState.loadProgress = 92;
					break;
				}
				case 92: {
					GameState.loadProgress = 93;
					break;
				}
				case 93: {
					GameState.loadProgress = 94;
					break;
				}
				case 94: {
					GameState.loadProgress = 95;
					break;
				}
				case 95: {
					GameState.loadProgress = 99;
					break;
				}
				case 99: {
					GameState.dabeilaorenFrames = SpriteData.loadImages(GameState.dabeilaorenSheet = SpriteData.load("/dabeilaoren.ct"), "dabeilaoren", "d");
					GameState.loadProgress = 100;
					break;
				}
				}
				// At 100 the step counter is reset for the next loading sequence and the title is
				// entered through state 5.
				if (GameState.loadProgress == 100) {
					System.gc();
					GameState.loadProgress = 0;
					GameState.menuCursor = 0;
					setState((byte) 5);
				}
				// Keys pressed during loading are dropped on every step.
				clearKeys();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		}
		case 26: {
			setState((byte) 7);
			break;
		}
		case 12: {
			// The about text scrolls within GameMenu.textPageLines. scrollOffset can reach
			// aboutLines.length minus that page size.
			GameMenu.getInstance().drawTextPage(g, this.aboutLines.length - GameMenu.textPageLines, this.scrollOffset, this.aboutLines, false, 0);
			if (consumeKey(1)) {
				// Typing 1, 3, 7, 9 in order moves cheatStep from 0 to 4 and flips
				// cheatDirection. Typing the same keys again walks it back from 4 to 0. Any
				// out-of-order key calls resetCheatStep, which returns to the resting value of the
				// current direction. While cheatStep is 4, updateBattle starts every enemy at
				// 1 health.
				if ((GameState.cheatStep == 0 && GameState.cheatDirection == 1) || (GameState.cheatStep == 4 && GameState.cheatDirection == -1)) {
					GameState.cheatStep += GameState.cheatDirection;
					break;
				}
				// A 1 that arrives out of order restarts the sequence as if it were the first key:
				// step 1 going forward, or step 3 coming back.
				GameState.cheatStep = ((GameState.cheatDirection == -1) ? 3 : 1);
				break;
			} else if (consumeKey(3)) {
				// Key 3 is accepted as the second key going forward, moving 1 to 2, or as the
				// second key coming back, moving 3 to 2.
				if ((GameState.cheatStep == 1 && GameState.cheatDirection == 1) || (GameState.cheatStep == 3 && GameState.cheatDirection == -1)) {
					GameState.cheatStep += GameState.cheatDirection;
					break;
				}
				resetCheatStep();
				break;
			} else {
				if (consumeKey(7)) {
					// Key 7 is the third key in either direction, so it is accepted at step 2
					// whichever way the sequence runs.
					if (GameState.cheatStep == 2) {
						GameState.cheatStep += GameState.cheatDirection;
						break;
					}
					resetCheatStep();
					break;
				} else {
					if (consumeKey(9)) {
						// Key 9 completes a pass and reverses the direction. Going forward,
						// 1,3,7,9 moves 0 to 4 and the direction becomes -1. Typing 1,3,7,9 again
						// moves 4 to 3, 2, 1 and then 0, and the direction becomes +1 again.
						if ((GameState.cheatStep == 3 && GameState.cheatDirection == 1) || (GameState.cheatStep == 1 && GameState.cheatDirection == -1)) {
							GameState.cheatStep += GameState.cheatDirection;
							GameState.cheatDirection = -GameState.cheatDirection;
							break;
						}
						resetCheatStep();
						break;
					} else {
						// Scrolling wraps in both directions, but only when the text is longer
						// than one page.
						if (consumeKey(11) || consumeKey(2)) {
							resetCheatStep();
							if (this.aboutLines.length > GameMenu.textPageLines) {
								--this.scrollOffset;
								if (this.scrollOffset < 0) {
									this.scrollOffset = this.aboutLines.length - GameMenu.textPageLines;
								}
							}
						}
						if (consumeKey(13) || consumeKey(8)) {
							resetCheatStep();
							if (this.aboutLines.length > GameMenu.textPageLines) {
								++this.scrollOffset;
								if (this.scrollOffset > this.aboutLines.length - GameMenu.textPageLines) {
									this.scrollOffset = 0;
								}
							}
						}
						// The -7 key leaves the about page for the title.
						if (consumeKey(18)) {
							resetCheatStep();
							this.scrollOffset = 0;
							setState((byte) 6);
						}
						// Any other key also breaks the sequence. anyKeyPressed clears what is
						// left of the input.
						if (anyKeyPressed()) {
							resetCheatStep();
							break;
						}
						break;
					}
				}
			}
		}
		}
		// The overlays are drawn over the screen body, in the same priority order run uses for
		// their input. Only the first active one is drawn, and paint returns without resetting the
		// clip.
		if (this.inSaveSlots) {
			drawPauseMenu(g);
			GameMenu.getInstance();
			GameMenu.drawSaveSlots(g, this.saveSlot);
			return;
		}
		if (GameState.inHelp) {
			this.drawHelp(g);
			return;
		}
		if (this.inReturnConfirm) {
			GameMenu.getInstance();
			GameMenu.drawReturnToMainConfirm(g);
			return;
		}
		if (this.inSaveConfirm) {
			GameMenu.getInstance();
			GameMenu.drawSaveConfirm(g);
			return;
		}
		if (GameState.paused) {
			drawPauseMenu(g);
			return;
		}
		// Leaves the clip as the full screen for any drawing outside paint.
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	/**
	 * The game loop. One iteration handles input and logic for the topmost overlay or the current
	 * screen, repaints synchronously, then sleeps out the rest of the 80 ms frame.
	 */
	public final void run() {
		while (this.thread == Thread.currentThread()) {
			long tickStart = System.currentTimeMillis();
			// Wraps like frameCounter. Unlike frameCounter, this count goes up once per tick even
			// when painting lags.
			if (++GameState.tickCounter >= 10000) {
				GameState.tickCounter = 0;
			}
			// The overlay that gets input is chosen in the same order as in paint: load list,
			// help, return confirmation, save confirmation, then pause menu.
			if (this.inSaveSlots) {
				this.updateSaveMenu();
			} else if (GameState.inHelp) {
				this.updateHelp();
			} else if (this.inReturnConfirm) {
				// Confirming a return to the title clears the battle and every story flag. The
				// party is dropped, so the next new game creates a fresh hero.
				if (consumeKey(17) || isSelectPressed()) {
					BattleScreen.getInstance();
					BattleScreen.clearBattleFlags();
					BattleScreen.getInstance().resetBattle();
					this.inReturnConfirm = false;
					GameState.paused = false;
					GameState.menuCursor = 0;
					// The title cursor starts on the load entry when a save file exists.
					if (CollisionUtil.hasSaveFile()) {
						GameState.menuCursor = 1;
					}
					for (short i = 0; i < this.flags.length; ++i) {
						this.flags[i] = 0;
					}
					this.blackout = false;
					setState((byte) 6);
					GameState.hero = null;
					GameState.heroes = null;
				}
				if (consumeKey(18)) {
					this.inReturnConfirm = false;
				}
			} else if (this.inSaveConfirm) {
				// On confirm, the role, item, story and map records are saved to slot 0.
				if (consumeKey(17) || isSelectPressed()) {
					GameState.selectedSlot = 0;
					CollisionUtil.saveRoleData();
					CollisionUtil.saveItemData();
					CollisionUtil.saveTaskData();
					CollisionUtil.saveMapData();
					this.inSaveConfirm = false;
					GameState.paused = false;
				}
				if (consumeKey(18)) {
					this.inSaveConfirm = false;
				}
			} else if (GameState.paused) {
				// The pause menu uses five entries, indexed 0 to 4 by menuCursor, which
				// handlePauseMenuAction maps to actions.
				if (consumeKey(17) || isSelectPressed()) {
					this.handlePauseMenuAction();
				} else if (consumeKey(18)) {
					// The -7 key acts as "resume", because entry 0 unpauses.
					GameState.menuCursor = 0;
					this.handlePauseMenuAction();
				} else if (consumeKey(11) || consumeKey(2)) {
					GameState.menuCursor--;
					// saving and loading are unavailable during scripts and battles
					if ((GameState.instance.scripting || GameState.battleStage != 0) && (GameState.menuCursor == 1 || GameState.menuCursor == 2)) {
						while (GameState.menuCursor >= 1) {
							--GameState.menuCursor;
						}
					}
					if (GameState.menuCursor < 0) {
						GameState.menuCursor = 4;
					}
				} else if (consumeKey(13) || consumeKey(8)) {
					GameState.menuCursor++;
					// Going down, entries 1 and 2 are skipped to 3. Going down from 0 lands on 1,
					// which the loop raises to 3.
					if ((GameState.instance.scripting || GameState.battleStage != 0) && (GameState.menuCursor == 1 || GameState.menuCursor == 2)) {
						while (GameState.menuCursor <= 2) {
							++GameState.menuCursor;
						}
					}
					if (GameState.menuCursor > 4) {
						GameState.menuCursor = 0;
					}
				}
			} else {
				switch (GameState.screenState) {
				case 7: {
					// During a battle only stage 5 gets logic here. The other stages advance from
					// paint through updateBattle.
					if (GameState.battleStage > 0) {
						switch (GameState.battleStage) {
						case 5: {
							BattleScreen.getInstance().update();
							break;
						}
						}
						break;
					}
					if (GameMenu.isOpen) {
						GameMenu.getInstance().updateMenu();
						break;
					}
					if (GameMenu.npcMenuOpen) {
						GameMenu.getInstance().updateNpcMenu();
						break;
					}
					// Opening the menu is refused during a script. partySize takes the party size
					// at that moment.
					if (consumeKey(18) && !GameMenu.isOpen && !GameMenu.npcMenuOpen && !this.scripting && GameState.battleStage == 0) {
						// The party menu opens at its top-level state 99 with the first entry
						// selected.
						GameMenu.isOpen = true;
						GameMenu.partySize = GameState.heroes.length;
						GameMenu.setMenuState((byte) 99);
						GameMenu.mainIndex = 0;
						break;
					}
					// The -6 key pauses the game with the cursor on "resume".
					if (consumeKey(17)) {
						GameState.menuCursor = 0;
						GameState.paused = true;
						clearKeys();
						break;
					}
					// While a script runs, actor updates and script scans are skipped.
					// drawMapScreen drives the script, and the actors are only re-sorted.
					if (this.scripting) {
						this.sortActors();
						break;
					}
					if (this.monsterCount > 0) {
						// Monsters update from last to first. The first one whose update starts a
						// battle, with battleStage set to 1, becomes encounterIndex, and the
						// remaining monsters skip this tick.
						for (int i = this.monsterCount - 1; i >= 0; --i) {
							this.monsters[i].update();
							if (GameState.battleStage == 1) {
								GameState.encounterIndex = i;
								break;
							}
						}
					}
					if (this.npcCount > 0) {
						for (int i = this.npcCount - 1; i >= 0; --i) {
							this.npcs[i].update();
						}
					}
					// Every non-null hero updates, and then the camera follows the lead hero.
					for (int i = GameState.heroes.length - 1; i >= 0; --i) {
						if (GameState.heroes[i] != null) {
							GameState.heroes[i].update();
						}
					}
					this.cameraX = GameState.hero.pixelX;
					this.cameraY = GameState.hero.pixelY;
					if (this.thingCount > 0) {
						for (int i = this.thingCount - 1; i >= 0; --i) {
							this.things[i].update();
						}
					}
					if (this.scripts != null && !this.scripting) {
						// Normally scripts autoScriptCount-1 down to 0 are scanned. While
						// actionPressed is set, only the scripts at autoScriptCount and above are
						// scanned instead. Both ranges run from high index to low, so the higher
						// index wins when two scripts could fire.
						int first = this.autoScriptCount - 1;
						short last = 0;
						if (this.actionPressed) {
							first = this.scripts.length - 1;
							last = this.autoScriptCount;
						}
						for (int scriptNo = first; scriptNo >= last; --scriptNo) {
							// Row 0 of a script gates it: column 0 is a flag index and column 1
							// the value that flag must hold. A negative flag index leaves the
							// script always eligible.
							if (this.scripts[scriptNo].commands[0][0] < 0 || this.flags[this.scripts[scriptNo].commands[0][0]] == this.scripts[scriptNo].commands[0][1]) {
								// reset runs before each check, so a check always starts from the
								// top of the script, wherever an earlier partial check stopped.
								this.scripts[scriptNo].reset();
								final TextScript textScript = this.scripts[scriptNo];
								boolean triggered = false;
								// When column 2 of the current row is 2, the script fires with no
								// area or condition test, and position skips two rows.
								if (textScript.commands[textScript.position][2] == 2) {
									textScript.position += 2;
									triggered = true;
								} else {
									textScript.position++;
									// trigger area: 1 tile rectangles, 2 pixel radius, 3 exact tiles, 4 pixel rectangles
									boolean inArea = false;
									switch (textScript.commands[textScript.position][0]) {
									case 0: {
										inArea = true;
										break;
									}
									case 1: {
										// For type 1, groups of four (top row, left column,
										// height, width) are read from the end of the row, and the
										// bounds include both ends. For example, the group (5, 7,
										// 2, 3) matches rows 5 to 7 and columns 7 to 10.
										for (int k = textScript.commands[textScript.position].length - 1; k >= 2; k -= 4) {
											if (GameState.hero.tileY >= textScript.commands[textScript.position][k - 3] && GameState.hero.tileY <= textScript.commands[textScript.position][k - 3] + textScript.commands[textScript.position][k - 1] && GameState.hero.tileX >= textScript.commands[textScript.position][k - 2] && GameState.hero.tileX <= textScript.commands[textScript.position][k - 2] + textScript.commands[textScript.position][k]) {
												inArea = true;
												break;
											}
										}
										break;
									}
									case 2: {
										// For type 2, columns 1 and 2 give the centre in pixels
										// and column 3 the radius. The distance is an integer
										// square root, so a hero 3 px across and 4 px down from
										// the centre is at distance 5.
										if ((int) FixedMath.integerSqrt((GameState.hero.pixelX - textScript.commands[textScript.position][1]) * (GameState.hero.pixelX - textScript.commands[textScript.position][1]) + (GameState.hero.pixelY - textScript.commands[textScript.position][2]) * (GameState.hero.pixelY - textScript.commands[textScript.position][2])) <= textScript.commands[textScript.position][3]) {
											inArea = true;
										}
										break;
									}
									case 3: {
										// For type 3, the (row, column) pairs are read two at a
										// time from the end of the row, and any exact match
										// passes.
										for (int k = textScript.commands[textScript.position].length - 1; k >= 2; k -= 2) {
											if (GameState.hero.tileY == textScript.commands[textScript.position][k - 1] && GameState.hero.tileX == textScript.commands[textScript.position][k]) {
												inArea = true;
												break;
											}
										}
										break;
									}
									case 4: {
										for (int k = textScript.commands[textScript.position].length - 1; k >= 2; k -= 4) {
											// For type 4, groups of four (x, y, width, height) are
											// read in pixels from the end of the row, and both
											// edges are included.
											if (GameState.hero.pixelX >= textScript.commands[textScript.position][k - 3] && GameState.hero.pixelX <= textScript.commands[textScript.position][k - 3] + textScript.commands[textScript.position][k - 1] && GameState.hero.pixelY >= textScript.commands[textScript.position][k - 2] && GameState.hero.pixelY <= textScript.commands[textScript.position][k - 2] + textScript.commands[textScript.position][k]) {
												inArea = true;
												break;
											}
										}
										break;
									}
									}
									if (inArea) {
										textScript.position++;
										// A row starting with -100 right after the area row means
										// the script has no conditions.
										if (textScript.commands[textScript.position][0] == -100) {
											textScript.position++;
											triggered = true;
										} else {
											// Otherwise this row holds the number of condition
											// rows that follow, and all of them must pass.
											final short conditionCount = textScript.commands[textScript.position][0];
											textScript.position++;
											boolean conditionsMet = true;
											checkConditions: for (int c = 0; c < conditionCount; ++c) {
												switch (textScript.commands[textScript.position][0]) {
												case 0: {
													break;
												}
												case 1: {
													// For type 1, column 1 is a flag index, followed by
													// inclusive (low, high) pairs. The flag must fall in
													// at least one pair. With pairs (2, 4) and (9, 9), a
													// flag value of 3 or 9 passes and 5 fails.
													final short value = GameState.instance.flags[textScript.commands[textScript.position][1]];
													boolean inRange = false;
													for (int k = 2; k < textScript.commands[textScript.position].length; k += 2) {
														if (value >= textScript.commands[textScript.position][k] && value <= textScript.commands[textScript.position][k + 1]) {
															inRange = true;
															break;
														}
													}
													if (!inRange) {
														conditionsMet = false;
														break checkConditions;
													}
													break;
												}
												case 2: {
													// Column 1 is an Effect type and column 2 an index.
													// Types 0, 4 and 6 test only the thing's readiness.
													// Types 1 and 9 require queryValue to equal column
													// 3, and also test readiness when column 4 is 1.
													// Type 7 tests the value when column 4 is 0 and
													// readiness otherwise. Any other type tests only the
													// value.
													boolean checkThing = false;
													switch (textScript.commands[textScript.position][1]) {
													case 0:
													case 4:
													case 6: {
														checkThing = true;
														break;
													}
													case 1:
													case 9: {
														if (Effect.queryValue(textScript.commands[textScript.position][1], textScript.commands[textScript.position][2]) != textScript.commands[textScript.position][3]) {
															conditionsMet = false;
															break checkConditions;
														}
														if (textScript.commands[textScript.position][4] == 1) {
															checkThing = true;
														}
														break;
													}
													case 7: {
														if (textScript.commands[textScript.position][4] == 0) {
															if (Effect.queryValue(textScript.commands[textScript.position][1], textScript.commands[textScript.position][2]) != textScript.commands[textScript.position][3]) {
																conditionsMet = false;
																break checkConditions;
															}
															break;
														}
														checkThing = true;
														break;
													}
													default: {
														if (Effect.queryValue(textScript.commands[textScript.position][1], textScript.commands[textScript.position][2]) != textScript.commands[textScript.position][3]) {
															conditionsMet = false;
															break checkConditions;
														}
														break;
													}
													}
													// Only the first thing with the same characterType
													// and instanceId is checked. It counts as ready when its
													// characterType is 1 and waitCounter is 0. If no thing
													// matches, the condition passes.
													if (checkThing) {
														for (int k = GameState.instance.things.length - 1; k >= 0; --k) {
															if (GameState.instance.things[k].characterType == textScript.commands[textScript.position][1] && GameState.instance.things[k].instanceId == textScript.commands[textScript.position][2]) {
																final Walker thing = GameState.instance.things[k];
																final boolean ready = thing.characterType == 1 && thing.waitCounter == 0;
																if (!ready) {
																	conditionsMet = false;
																	break checkConditions;
																}
																break;
															}
														}
													}
													break;
												}
												case 3: {
													// For type 3, column 1 is an exit row, and the
													// condition fails while that exit's cooldown in
													// column 10 is still running.
													if (GameState.instance.triggers[textScript.commands[textScript.position][1]][10] > 0) {
														conditionsMet = false;
														break checkConditions;
													}
													break;
												}
												case 4: {
													// For type 4, column 2 is a minimum for the slot
													// value in column 1, except that 0 demands exactly
													// 0. With a minimum of 3, a slot value of 2 fails
													// and 5 passes.
													if (textScript.commands[textScript.position][2] == 0 && DataTables.getSlotValue(textScript.commands[textScript.position][1]) != 0) {
														conditionsMet = false;
														break checkConditions;
													}
													if (textScript.commands[textScript.position][2] > DataTables.getSlotValue(textScript.commands[textScript.position][1])) {
														conditionsMet = false;
														break checkConditions;
													}
													break;
												}
												case 5: {
													// Column 3 picks the test on the found actor: -99
													// requires it hidden, 99 requires it shown.
													// Any other value passes.
													final Walker walker = findActor(textScript.commands[textScript.position][1], textScript.commands[textScript.position][2]);
													switch (textScript.commands[textScript.position][3]) {
													case -99: {
														if (walker.shown) {
															conditionsMet = false;
															break checkConditions;
														}
														break;
													}
													case 99: {
														if (!walker.shown) {
															conditionsMet = false;
															break checkConditions;
														}
														break;
													}
													}
													break;
												}
												case 6: {
													// Column 1 must equal the hero's characterType.
													if (textScript.commands[textScript.position][1] != GameState.hero.characterType) {
														conditionsMet = false;
														break checkConditions;
													}
													break;
												}
												case 7: {
													// For type 7, the test is the opposite of type 1:
													// the flag must lie outside every (low, high) pair.
													final short value = GameState.instance.flags[textScript.commands[textScript.position][1]];
													boolean outOfRange = true;
													for (int k = 2; k < textScript.commands[textScript.position].length; k += 2) {
														if (value >= textScript.commands[textScript.position][k] && value <= textScript.commands[textScript.position][k + 1]) {
															outOfRange = false;
															break;
														}
													}
													if (!outOfRange) {
														conditionsMet = false;
														break checkConditions;
													}
													break;
												}
												}
												// Moves to the next condition row. An early break
												// leaves position in the middle of the list, and the
												// reset at the next scan undoes that.
												textScript.position++;
											}
											if (conditionsMet) {
												// Once all conditions pass, position moves past the
												// last condition row to the first command the script
												// runs.
												textScript.position++;
												triggered = true;
											}
										}
									}
								}
								// Only one script can start per tick. The scan stops at the first
								// one that fires, and the hero's moving and scriptWalking flags
								// are cleared before it runs.
								if (triggered) {
									this.scripting = true;
									this.scriptIndex = (short) scriptNo;
									GameState.hero.moving = false;
									GameState.hero.scriptWalking = false;
									break;
								}
							}
						}
					}
					// Exit triggers are ignored while a script runs or while actionPressed is set. Each
					// row holds three entry tiles as (row, column) in columns 0-5, the target map
					// in 6, the arrival tile in 7-8, the facing in 9 and a cooldown in 10.
					if (!this.scripting && !this.actionPressed && this.triggers != null) {
						for (int l = this.triggers.length - 1; l >= 0; --l) {
							// A row with a cooldown counts down once per tick and ignores the hero
							// until it reaches 0.
							if (this.triggers[l][10] > 0) {
								--this.triggers[l][10];
							} else if (GameState.hero.tileY == this.triggers[l][0] && GameState.hero.tileX == this.triggers[l][1]) {
								// Stepping on any of the three entry tiles moves the hero to the
								// arrival tile, in walking state 0 and facing column 9, and sets
								// the new mapId. State 9 then loads that map on the following
								// frames.
								setState((byte) 9);
								GameState.hero.tileY = this.triggers[l][7];
								GameState.hero.tileX = this.triggers[l][8];
								GameState.hero.setMoveType((byte) 0);
								GameState.hero.setDirection((byte) this.triggers[l][9]);
								GameState.hero.applyAnimation();
								GameState.hero.setTile(GameState.hero.tileY, GameState.hero.tileX);
								GameState.mapId = this.triggers[l][6];
								break;
							} else if (GameState.hero.tileY == this.triggers[l][2] && GameState.hero.tileX == this.triggers[l][3]) {
								setState((byte) 9);
								GameState.hero.tileY = this.triggers[l][7];
								GameState.hero.tileX = this.triggers[l][8];
								GameState.hero.setMoveType((byte) 0);
								GameState.hero.setDirection((byte) this.triggers[l][9]);
								GameState.hero.applyAnimation();
								GameState.hero.setTile(GameState.hero.tileY, GameState.hero.tileX);
								GameState.mapId = this.triggers[l][6];
								break;
							} else if (GameState.hero.tileY == this.triggers[l][4] && GameState.hero.tileX == this.triggers[l][5]) {
								setState((byte) 9);
								GameState.hero.tileY = this.triggers[l][7];
								GameState.hero.tileX = this.triggers[l][8];
								GameState.hero.setMoveType((byte) 0);
								GameState.hero.setDirection((byte) this.triggers[l][9]);
								GameState.hero.applyAnimation();
								GameState.hero.setTile(GameState.hero.tileY, GameState.hero.tileX);
								GameState.mapId = this.triggers[l][6];
								break;
							}
						}
					}
					// actionPressed only lasts for the single tick in which it was set.
					this.actionPressed = false;
					// Keeps the view on the hero, and re-sorts actors after movement so the draw
					// order stays right.
					this.centerCamera();
					this.sortActors();
					break;
				}
				}
			}
			// serviceRepaints blocks until paint has run, so the frame time measured next includes
			// drawing.
			repaint();
			serviceRepaints();
			this.frameTime = System.currentTimeMillis() - tickStart;
			try {
				// Ticks shorter than 80 ms are padded with sleep, which caps the loop near 12
				// ticks per second. A slower tick runs the next one at once.
				if (this.frameTime < 80L) {
					Thread.sleep(80L - this.frameTime);
				}
				// Cycles through small values and starts over at 0. Nothing else in this class
				// reads it.
				idleTicks = ((idleTicks++ > 6) ? 0 : idleTicks);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * -10 is ignored, and no key bit is set for it.
	 */
	protected final void keyPressed(final int keyCode) {
		if (keyCode == -10) {
			return;
		}
		// Bit map used by consumeKey and isKeyDown: keys '0'-'9' (codes 48-57) are bits 0-9, '*'
		// is bit 15, '#' is bit 16, -6 is bit 17, -7 is bit 18 and -8 is bit 20. Game actions UP,
		// LEFT, RIGHT, DOWN and FIRE are bits 11, 10, 12, 13 and 14. So consumeKey(17) is the -6
		// key and consumeKey(18) the -7 key.
		switch (keyCode) {
		case -8: {
			GameState.keysHeld |= 0x100000;
			break;
		}
		case -7: {
			GameState.keysHeld |= 0x40000;
			break;
		}
		case -6: {
			GameState.keysHeld |= 0x20000;
			break;
		}
		case KEY_POUND: {
			GameState.keysHeld |= 0x10000;
			break;
		}
		case KEY_STAR: {
			GameState.keysHeld |= 0x8000;
			break;
		}
		case KEY_NUM0: {
			GameState.keysHeld |= 0x1;
			break;
		}
		case KEY_NUM1: {
			GameState.keysHeld |= 0x2;
			break;
		}
		case KEY_NUM2: {
			GameState.keysHeld |= 0x4;
			break;
		}
		case KEY_NUM3: {
			GameState.keysHeld |= 0x8;
			break;
		}
		case KEY_NUM4: {
			GameState.keysHeld |= 0x10;
			break;
		}
		case KEY_NUM5: {
			GameState.keysHeld |= 0x20;
			break;
		}
		case KEY_NUM6: {
			GameState.keysHeld |= 0x40;
			break;
		}
		case KEY_NUM7: {
			GameState.keysHeld |= 0x80;
			break;
		}
		case KEY_NUM8: {
			GameState.keysHeld |= 0x100;
			break;
		}
		case KEY_NUM9: {
			GameState.keysHeld |= 0x200;
			break;
		}
		}
		// The digit keys 2, 4, 5, 6 and 8 and the two soft keys are kept out of getGameAction.
		// Otherwise one press would set both its own bit and a direction or FIRE bit.
		if (keyCode != -6 && keyCode != -7 && keyCode != KEY_NUM2 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6 && keyCode != KEY_NUM8 && keyCode != KEY_NUM5) {
			switch (getGameAction(keyCode)) {
			case UP: {
				GameState.keysHeld |= 0x800;
				break;
			}
			case LEFT: {
				GameState.keysHeld |= 0x400;
				break;
			}
			case RIGHT: {
				GameState.keysHeld |= 0x1000;
				break;
			}
			case DOWN: {
				GameState.keysHeld |= 0x2000;
				break;
			}
			case FIRE: {
				GameState.keysHeld |= 0x4000;
				break;
			}
			}
		}
		// The latched copy includes every key still held. A consume clears it, so one press is
		// reported once even if released quickly.
		GameState.keysLatched = GameState.keysHeld;
	}

	/**
	 * A release only clears keysHeld. A latched press that has not been consumed yet is still
	 * reported.
	 */
	protected final void keyReleased(final int keyCode) {
		if (keyCode == -10) {
			return;
		}
		switch (keyCode) {
		case -8: {
			GameState.keysHeld &= 0xFFEFFFFF;
			break;
		}
		case -7: {
			GameState.keysHeld &= 0xFFFBFFFF;
			break;
		}
		case -6: {
			GameState.keysHeld &= 0xFFFDFFFF;
			break;
		}
		case KEY_POUND: {
			GameState.keysHeld &= 0xFFFEFFFF;
			break;
		}
		case KEY_STAR: {
			GameState.keysHeld &= 0xFFFF7FFF;
			break;
		}
		case KEY_NUM0: {
			GameState.keysHeld &= 0xFFFFFFFE;
			break;
		}
		case KEY_NUM1: {
			GameState.keysHeld &= 0xFFFFFFFD;
			break;
		}
		case KEY_NUM2: {
			GameState.keysHeld &= 0xFFFFFFFB;
			break;
		}
		case KEY_NUM3: {
			GameState.keysHeld &= 0xFFFFFFF7;
			break;
		}
		case KEY_NUM4: {
			GameState.keysHeld &= 0xFFFFFFEF;
			break;
		}
		case KEY_NUM5: {
			GameState.keysHeld &= 0xFFFFFFDF;
			break;
		}
		case KEY_NUM6: {
			GameState.keysHeld &= 0xFFFFFFBF;
			break;
		}
		case KEY_NUM7: {
			GameState.keysHeld &= 0xFFFFFF7F;
			break;
		}
		case KEY_NUM8: {
			GameState.keysHeld &= 0xFFFFFEFF;
			break;
		}
		case KEY_NUM9: {
			GameState.keysHeld &= 0xFFFFFDFF;
			break;
		}
		}
		// Game action bits are cleared for every released key, including the ones whose press was
		// kept out of getGameAction.
		switch (getGameAction(keyCode)) {
		case UP: {
			GameState.keysHeld &= 0xFFFFF7FF;
			break;
		}
		case LEFT: {
			GameState.keysHeld &= 0xFFFFFBFF;
			break;
		}
		case RIGHT: {
			GameState.keysHeld &= 0xFFFFEFFF;
			break;
		}
		case DOWN: {
			GameState.keysHeld &= 0xFFFFDFFF;
			break;
		}
		case FIRE: {
			GameState.keysHeld &= 0xFFFFBFFF;
			break;
		}
		}
	}

	/**
	 * Starts the loop thread once. While a thread is set, later calls do nothing.
	 */
	public final void start() {
		if (this.thread == null) {
			(this.thread = new Thread(this)).start();
		}
	}

	/**
	 * run sees the null and ends after its current tick. A later start creates a new thread.
	 */
	public final synchronized void stop() {
		this.thread = null;
	}

	private static void clearScreen(final Graphics graphics) {
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
	}

	/**
	 * Entering the title reloads the menu images if they were freed, and resets mapId to 0 so a
	 * new game starts on map 0.
	 */
	public static void setState(final byte screenState) {
		GameState.screenState = screenState;
		switch (screenState) {
		case 6: {
			if (GameState.menuBackground == null) {
				GameState.menuBackground = CollisionUtil.loadImage("/menu.gxz");
				GameState.copyrightImage = CollisionUtil.loadImage("/copyright.gxz");
			}
			GameState.mapId = 0;
			break;
		}
		case 7: {
			return;
		}
		case 26: {
			return;
		}
		}
	}

	public static byte getState() {
		return GameState.screenState;
	}

	public final void exit() {
		this.stop();
		GameState.midlet.notifyDestroyed();
	}

	/**
	 * Drops both held and latched input. Anything still physically held only comes back on its
	 * next press.
	 */
	public static void clearKeys() {
		GameState.keysLatched = 0;
		GameState.keysHeld = 0;
	}

	// true while the key is down; a latched press is consumed but the other keys are kept
	public static boolean isKeyDown(final int bit) {
		if ((GameState.keysLatched >>> bit & 0x1) == 0x1) {
			GameState.keysLatched &= ~(1 << bit);
			return true;
		}
		return (GameState.keysHeld >>> bit & 0x1) == 0x1;
	}

	// like isKeyDown, but clears every key state on success
	public static boolean consumeKey(final int bit) {
		if ((GameState.keysLatched >>> bit & 0x1) == 0x1) {
			GameState.keysLatched &= ~(1 << bit);
			clearKeys();
			return true;
		}
		if ((GameState.keysHeld >>> bit & 0x1) == 0x1) {
			clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Reports whether any key is latched or held, and clears all input when one is.
	 */
	private static boolean anyKeyPressed() {
		if (GameState.keysLatched == 0 && GameState.keysHeld == 0) {
			return false;
		}
		clearKeys();
		return true;
	}

	/**
	 * FIRE (bit 14) or the '5' key (bit 5). Each check that succeeds clears all input.
	 */
	public static boolean isSelectPressed() {
		return consumeKey(14) || consumeKey(5);
	}

	private void drawMapScreen(final Graphics graphics) {
		if (!GameMenu.isOpen) {
			TileMap.getInstance().paint(graphics);
		}
		// The name box is one glyph width per character plus 10 px. With 12 px glyphs, a
		// three-character name gives a box 46 px wide, with the text centred at x 28.
		final int boxWidth = GameState.charWidth * getMapName(GameState.mapId).length() + 10;
		graphics.setColor(77, 58, 49);
		graphics.fillRect(2, 11, getMapName(GameState.mapId).length() * GameState.charWidth + 10, GameState.fontHeight + 2);
		graphics.setColor(16767884);
		graphics.drawString(getMapName(GameState.mapId), 5 + boxWidth / 2, 13, Graphics.HCENTER | Graphics.TOP);
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		// Bars twice the letterbox value high cover the top and the bottom. A value of 10 gives
		// bars 20 px high.
		if (this.letterbox > 0) {
			graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameState.screenWidth, this.letterbox << 1);
			graphics.fillRect(0, GameState.screenHeight - (this.letterbox << 1), GameState.screenWidth, this.letterbox << 1);
		}
		if (this.blackout) {
			graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
		}
		if (this.scripting && GameState.battleStage == 0) {
			// Events update from the newest back, so removing a finished one does not shift the
			// ones still to visit.
			for (int i = this.events.size() - 1; i >= 0; --i) {
				final MapEvent event = (MapEvent) this.events.elementAt(i);
				event.update(GameState.paused);
				if (event.finished) {
					this.events.removeElementAt(i);
				}
			}
			if (!GameState.paused) {
				final TextScript textScript = this.scripts[this.scriptIndex];
				// A -100 row ends the script. The value in the next row, at column mode, is
				// written into the gate flag of row 0, which usually stops the script matching
				// again.
				if (textScript.commands[textScript.position][0] == -100) {
					++textScript.position;
					if (textScript.commands[0][0] >= 0) {
						try {
							GameState.instance.flags[textScript.commands[0][0]] = textScript.commands[textScript.position][textScript.mode];
						} catch (RuntimeException ex) {
							ex.printStackTrace();
						}
					}
					GameState.instance.scripting = false;
					GameState.instance.scriptIndex = 0;
				} else if (!textScript.waiting) {
					// Rows are turned into MapEvents until one blocks. A row with column 0 of 0
					// starts an event and moves on at once. Any other row starts an event and sets
					// waiting, so the script pauses there.
					while (!textScript.waiting) {
						if (textScript.commands[textScript.position][0] < 0) {
							if (!textScript.waiting) {
								textScript.waiting = true;
								final MapEvent event = new MapEvent();
								event.setParams(textScript.commands[textScript.position]);
								GameState.instance.events.addElement(event);
							}
						} else if (textScript.commands[textScript.position][0] == 0) {
							final MapEvent event = new MapEvent();
							event.setParams(textScript.commands[textScript.position]);
							GameState.instance.events.addElement(event);
							textScript.advance();
						} else if (!textScript.waiting) {
							textScript.waiting = true;
							final MapEvent event = new MapEvent();
							event.setParams(textScript.commands[textScript.position]);
							GameState.instance.events.addElement(event);
						}
					}
				}
				if (!this.scripting) {
					this.events.removeAllElements();
				}
				// Input is dropped on every scripted frame, so keys pressed during a cutscene do
				// not reach the map afterwards.
				clearKeys();
			}
			return;
		}
		// story flag 78 marks the end of the playable chapter
		if (this.flags[0] == 78) {
			// At the end of the chapter the party is dropped and, unless paused, the ending text
			// screen begins.
			for (int j = 0; j < GameState.partners.length; ++j) {
				GameState.partners[j] = null;
			}
			GameState.heroes = null;
			GameState.hero = null;
			if (!GameState.paused) {
				this.wrappedLines = DialogScene.wrapText(this.chapterEndText, GameState.charWidth * 10, 0);
				setState((byte) 14);
			}
		}
	}

	/**
	 * After sorting, pixelY decreases with index, and a tie puts the larger pixelX first. For y
	 * values [10, 30, 20]: the pass for index 2 gives [20, 30, 10], then the pass for index 1
	 * gives [30, 20, 10].
	 */
	private void sortActors() {
		Walker walker = null;
		for (int i = this.actors.length - 1; i > 0; --i) {
			if ((walker = this.actors[i]) != null) {
				for (int j = i - 1; j >= 0; --j) {
					if (walker.pixelY > this.actors[j].pixelY || (walker.pixelY == this.actors[j].pixelY && walker.pixelX > this.actors[j].pixelX)) {
						walker = this.actors[j];
						this.actors[j] = this.actors[i];
						this.actors[i] = walker;
					}
				}
			}
		}
	}

	/**
	 * The script selected by scriptIndex. This is meaningful while scripting is true.
	 */
	public final TextScript currentScript() {
		return this.scripts[this.scriptIndex];
	}

	private void handleTitleMenuAction() {
		switch (GameState.menuCursor) {
		// A new game clears the partners, the bit fields, the slot tables and the money, resets
		// the battle state and the intro line, and starts with blackout on. State 9 then builds
		// the first map with a fresh hero.
		case 0: {
			for (int i = 0; i < GameState.partners.length; ++i) {
				GameState.partners[i] = null;
			}
			for (int j = 0; j < this.bitFields.length; ++j) {
				this.bitFields[j] = 0;
			}
			GameState.menuBackground = null;
			GameState.copyrightImage = null;
			BattleScreen.setState((byte) 0);
			this.storyLine = 0;
			this.revealIndex = 0;
			GameState.heroes = null;
			GameState.hero = null;
			this.blackout = true;
			GameState.battleStage = 0;
			BattleScreen.comboLevel = 0;
			if (GameState.hero != null) {
				GameState.hero.setupAnimations();
			}
			DataTables.clearSlots();
			BattleScreen.getInstance();
			BattleScreen.initSkillSlots();
			DataTables.money = 0;
			System.gc();
			setState((byte) 9);
			break;
		}
		case 1: {
			// The load list opens on slot 0, with the list scrolled to the top.
			this.saveSlot = 0;
			GameMenu.cursorRow = 0;
			GameMenu.scrollOffset = 0;
			this.saveSlot = 0;
			setState((byte) 23);
			break;
		}
		case 2: {
			// Exits first, then asks SplashScreen to open its website.
			this.exit();
			SplashScreen.getInstance();
			SplashScreen.openWebsite();
			break;
		}
		case 3: {
			this.scrollOffset = 0;
			setState((byte) 11);
			break;
		}
		case 4: {
			this.scrollOffset = 0;
			setState((byte) 12);
			break;
		}
		case 5: {
			setState((byte) 52);
			break;
		}
		}
	}

	public final void buildActorList() {
		short n = 0;
		// The extra slot is for the hero. Things come first, then monsters, then NPCs, then
		// the hero, before sorting. If there is no hero, the last slot stays null.
		this.actors = new Walker[this.thingCount + this.monsterCount + this.npcCount + 1];
		if (this.thingCount > 0) {
			for (int i = 0; i < this.thingCount; ++i) {
				this.actors[n] = this.things[i];
				++n;
			}
		}
		if (this.monsterCount > 0) {
			for (int j = 0; j < this.monsterCount; ++j) {
				this.actors[n] = this.monsters[j];
				++n;
			}
		}
		if (this.npcCount > 0) {
			for (int k = 0; k < this.npcCount; ++k) {
				this.actors[n] = this.npcs[k];
				++n;
			}
		}
		if (GameState.hero != null) {
			this.actors[n] = GameState.hero;
		}
		this.sortActors();
	}

	/**
	 * Format: a short count, then for each NPC a short length followed by that many shorts. Each
	 * record is passed to its ActorSprite through load.
	 */
	private void loadNpcFile(final String path) {
		try {
			final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			// npcCount is set from the file before the array exists. A read failure partway leaves
			// npcs from the previous call, which state 9 has already set to null.
			this.npcCount = in.readShort();
			final short[][] records = new short[this.npcCount][];
			for (int i = 0; i < this.npcCount; ++i) {
				final short length = in.readShort();
				records[i] = new short[length];
				for (int j = 0; j < length; ++j) {
					records[i][j] = in.readShort();
				}
			}
			in.close();
			this.npcs = new ActorSprite[this.npcCount];
			for (int k = 0; k < this.npcCount; ++k) {
				this.npcs[k] = new ActorSprite();
				this.npcs[k].load(records[k]);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Format: a short count, then one short record length shared by every monster, then the
	 * records back to back.
	 */
	private void loadMonsters(final String path) {
		try {
			final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			this.monsterCount = in.readShort();
			final short[] record = new short[in.readShort()];
			this.monsters = new Enemy[this.monsterCount];
			for (short i = 0; i < this.monsterCount; ++i) {
				for (short j = 0; j < record.length; ++j) {
					record[j] = in.readShort();
				}
				(this.monsters[i] = new Enemy()).initFromData(record);
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadThingFile(final String path) {
		try {
			final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			// Record column 0 is the thing type, 1 the index and 2-3 the tile. Type 1 also carries
			// a pixel offset in columns 4-5.
			this.thingCount = in.readShort();
			// Same layout as the NPC file: count, then a length and that many shorts per record.
			// The Effects are built from the last record to the first.
			final short[][] records = new short[this.thingCount][];
			for (int i = 0; i < this.thingCount; ++i) {
				final short length = in.readShort();
				records[i] = new short[length];
				for (int j = 0; j < length; ++j) {
					records[i][j] = in.readShort();
				}
			}
			this.things = new Effect[this.thingCount];
			for (int k = this.thingCount - 1; k >= 0; --k) {
				this.things[k] = new Effect();
				final Effect effect = this.things[k];
				final short[] record = records[k];
				// A malformed record is skipped silently, and the remaining things still load.
				try {
					effect.data = new short[record.length];
					System.arraycopy(record, 0, effect.data, 0, effect.data.length);
					effect.characterType = effect.data[0];
					effect.shown = true;
					effect.moveType = 0;
					switch (effect.characterType) {
					case 1: {
						effect.waitCounter = 0;
						effect.instanceId = effect.data[1];
						effect.setTilePosition(effect.data[2], effect.data[3]);
						// The offsets in columns 4 and 5 are added to the pixel position that
						// setTilePosition derived from the tile.
						effect.pixelX += effect.data[4];
						effect.pixelY += effect.data[5];
						// With query value 0 the thing shows frame 0 and zeroes two map tiles, the
						// thing's own and the one to its right. Any other value shows frame 2 with
						// moveType 2.
						if (Effect.queryValue(effect.characterType, effect.instanceId) == 0L) {
							effect.setAnimation((short) 0);
							effect.moveType = 0;
							TileMap.getInstance().blockCell(effect.tileY, effect.tileX, (short) 0);
							TileMap.getInstance().blockCell(effect.tileY, effect.tileX + 1, (short) 0);
							break;
						}
						effect.moveType = 2;
						effect.setAnimation((short) 2);
						break;
					}
					case 5: {
						if (Effect.boxImage == null) {
							Effect.boxImage = Image.createImage("/box_1.png");
							Effect.boxOpenImage = Image.createImage("/box1_1.png");
						}
						effect.instanceId = effect.data[1];
						effect.setTilePosition(effect.data[2], effect.data[3]);
						// Box and type 6 things take moveType straight from the stored query
						// value. A box also zeroes its own map cell.
						effect.moveType = (byte) Effect.queryValue(effect.characterType, effect.instanceId);
						TileMap.getInstance().blockCell(effect.tileY, effect.tileX, (short) 0);
						break;
					}
					case 6: {
						effect.instanceId = effect.data[1];
						effect.setTilePosition(effect.data[2], effect.data[3]);
						effect.moveType = (byte) Effect.queryValue(effect.characterType, effect.instanceId);
						break;
					}
					}
				} catch (Exception ex) {
				}
			}
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Format: a short script count. Each script has a short row count, then for each row a short
	 * length and that many shorts, then a UTF marker. Unless the marker reads "null", a short
	 * count of UTF strings follows.
	 */
	private void loadScripts(final String path) {
		try {
			final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			this.scripts = new TextScript[in.readShort()];
			for (int i = 0; i < this.scripts.length; ++i) {
				this.scripts[i] = new TextScript();
				this.scripts[i].commands = new short[in.readShort()][];
				for (int j = 0; j < this.scripts[i].commands.length; ++j) {
					this.scripts[i].commands[j] = new short[in.readShort()];
					for (int k = 0; k < this.scripts[i].commands[j].length; ++k) {
						this.scripts[i].commands[j][k] = in.readShort();
					}
				}
				if (!in.readUTF().equals("null")) {
					this.scripts[i].strings = new String[in.readShort()];
					for (int l = 0; l < this.scripts[i].strings.length; ++l) {
						this.scripts[i].strings[l] = in.readUTF();
					}
				}
			}
			// The trailing short splits the scripts into those scanned normally (below it) and
			// those scanned only while actionPressed is set.
			this.autoScriptCount = in.readShort();
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static Walker findActor(final int characterType, final int instanceId) {
		Walker walker = null;
		// (0, 0) names the hero. Any other pair is searched among the NPCs only, and null is
		// returned when nothing matches.
		if (characterType == 0 && instanceId == 0) {
			walker = GameState.hero;
		} else {
			for (int i = GameState.instance.npcCount - 1; i >= 0; --i) {
				if (GameState.instance.npcs[i].characterType == characterType && GameState.instance.npcs[i].instanceId == instanceId) {
					return GameState.instance.npcs[i];
				}
			}
		}
		return walker;
	}

	/**
	 * Clears script progress between maps. A letterbox of -1 means the bars stay closed through
	 * the load, as 10. Any other value opens them.
	 */
	private void resetScriptState() {
		this.scriptIndex = 0;
		this.scripting = false;
		this.actionPressed = false;
		if (this.letterbox == -1) {
			this.letterbox = 10;
		} else {
			this.letterbox = 0;
		}
		this.autoScriptCount = 0;
	}

	public final void centerCamera() {
		TileMap.centerCamera(this.cameraX, this.cameraY);
	}

	/**
	 * Pans the camera up to maxStep pixels toward the target and returns true once it has arrived.
	 * It first centres on the target to note the target's map tile, then steps along the angle
	 * from atan2. If the camera already shares that tile, or is within 1 px, it snaps onto the
	 * target. For example, with maxStep 8 and a target 100 px to the right, each call moves 8 px
	 * until the last stretch.
	 */
	public final boolean moveCamera(final int cameraX, final int cameraY, final short maxStep) {
		if (this.cameraX == cameraX && this.cameraY == cameraY) {
			this.centerCamera();
			return true;
		}
		TileMap.centerCamera(cameraX, cameraY);
		final int tileCol = TileMap.tileCol;
		final int tileRow = TileMap.tileRow;
		int distance = (int) FixedMath.integerSqrt((cameraX - this.cameraX) * (cameraX - this.cameraX) + (cameraY - this.cameraY) * (cameraY - this.cameraY));
		if (distance > maxStep) {
			distance = maxStep;
		}
		final int angle = FixedMath.atan2(cameraY - this.cameraY, cameraX - this.cameraX);
		final int dx = distance * FixedMath.cos(angle * 25736 / 360) / 4096;
		final int dy = -(distance * FixedMath.sin(angle * 25736 / 360) / 4096);
		this.cameraX += dx;
		this.cameraY += dy;
		this.centerCamera();
		if (tileCol != TileMap.tileCol || tileRow != TileMap.tileRow) {
			if (Math.abs(cameraX - this.cameraX) <= 1 && Math.abs(cameraY - this.cameraY) <= 1) {
				this.cameraX = cameraX;
				this.cameraY = cameraY;
				this.centerCamera();
				return true;
			}
			return false;
		} else {
			this.cameraX = cameraX;
			this.cameraY = cameraY;
			this.centerCamera();
			return true;
		}
	}

	/**
	 * Width 1 writes a single bit at position. Width 2 writes a pair of bits, with position
	 * counting pairs. The old bits are cleared and value is added, so value must fit in width
	 * bits. Setting field 0, position 2, to 3 at width 2 clears bits 4 and 5 and adds 48.
	 */
	public final void setBitField(final int field, final int position, final int value, final int width) {
		switch (width) {
		case 1: {
			this.bitFields[field] = (this.bitFields[field] & ~(1 << position)) + (value << position);
			break;
		}
		case 2: {
			this.bitFields[field] = (this.bitFields[field] & ~(3 << (position << 1))) + (value << (position << 1));
			break;
		}
		}
	}

	/**
	 * Reads back what setBitField wrote, using the same position rule. Any width other than 1 or 2
	 * gives 0.
	 */
	public final long getBitField(final int field, final int position, final int width) {
		switch (width) {
		case 1: {
			return this.bitFields[field] >> position & 0x1;
		}
		case 2: {
			return this.bitFields[field] >> (position << 1) & 0x3;
		}
		default: {
			return 0L;
		}
		}
	}

	/**
	 * Touch input does not control anything. It only clears the key state, outside battle and
	 * menus.
	 */
	public final void pointerPressed(final int x, final int y) {
		if (GameState.battleStage > 0) {
			return;
		}
		if (GameMenu.isOpen) {
			return;
		}
		clearKeys();
	}

	public final void pointerReleased(final int x, final int y) {
		clearKeys();
	}

	private void updateBattle(final Graphics graphics) {
		switch (GameState.battleStage) {
		// Stage 1 is set when a monster starts a battle. It waits one frame before the setup.
		case 1: {
			GameState.battleStage = 2;
			return;
		}
		case 2: {
			// Setup: every hero gets fresh battle animations and cleared damage number slots.
			// Partners other than the lead are reset to state 0. Each hero records its party
			// index.
			BattleScreen.setState((byte) 0);
			this.savedFacing = GameState.hero.facing;
			for (short i = 0; i < GameState.heroes.length; ++i) {
				final BattleActor battleActor = GameState.heroes[i];
				battleActor.hitEffect.selectAnimationSet(1);
				battleActor.gaugeFullLoop.selectAnimationSet(2);
				battleActor.gaugeFullIntro.selectAnimationSet(2);
				battleActor.escapeIcon.selectAnimationSet(2);
				for (int j = 0; j < battleActor.battleAnimations.length; ++j) {
					battleActor.battleAnimations[j] = new Animation();
				}
				for (int j = 0; j < battleActor.damageNumbers.length; ++j) {
					battleActor.damageNumbers[j][0] = 12;
					battleActor.damageNumbers[j][1] = -1;
				}
				battleActor.gaugeFullIntro.setAnimation((short) 5);
				battleActor.escapeIcon.setAnimation((short) 2);
				battleActor.lastHitCrit = 0;
				battleActor.shown = true;
				battleActor.setupAnimations();
				battleActor.setMoveType((byte) 4);
				battleActor.setDirection((byte) 1);
				battleActor.applyAnimation();
				if (battleActor.characterType != 0) {
					battleActor.setState((byte) 0);
				}
				GameState.heroes[i].partyIndex = i;
			}
			for (short i = 0; i < BattleScreen.enemies.length; ++i) {
				if (GameState.encounterIndex != -1) {
					// enemy level follows story progress
					int level = -1;
					// Each threshold overrides the one before it. For example, flags[0] of 14
					// gives level 5, 30 gives 15, and below 11 the level is -1.
					if (this.flags[0] >= 11) {
						level = 2;
					}
					if (this.flags[0] >= 13) {
						level = 5;
					}
					if (this.flags[0] >= 16) {
						level = 9;
					}
					if (this.flags[0] >= 20) {
						level = 12;
					}
					if (this.flags[0] >= 26) {
						level = 13;
					}
					if (this.flags[0] >= 30) {
						level = 15;
					}
					if (this.flags[0] >= 56) {
						level = 18;
					}
					if (this.flags[0] >= 60) {
						level = 20;
					}
					// Levels are only assigned when a map monster started the battle. Otherwise
					// each enemy keeps the level it had.
					BattleScreen.enemies[i].level = (short) level;
				}
				final Enemy enemy = BattleScreen.enemies[i];
				enemy.hitEffect.selectAnimationSet(1);
				enemy.deathTimer.selectAnimationSet(13);
				enemy.attackTimer.selectAnimationSet(3);
				for (int j = 0; j < enemy.battleAnimations.length; ++j) {
					enemy.battleAnimations[j] = new Animation();
				}
				for (int j = 0; j < enemy.damageNumbers.length; ++j) {
					enemy.damageNumbers[j][0] = 12;
					enemy.damageNumbers[j][1] = -1;
				}
				enemy.lastHitCrit = 0;
				switch (enemy.characterType) {
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57: {
					// Enemy types 50 to 57 use the huanxiong sheet, and 59, 64 and 65 use the
					// xueshandizi sheet. Both were loaded in startup loading.
					enemy.animation = GameState.huanxiongSheet;
					enemy.frames = GameState.huanxiongFrames;
					break;
				}
				case 59:
				case 64:
				case 65: {
					enemy.animation = GameState.xueshandiziSheet;
					enemy.frames = GameState.xueshandiziFrames;
					break;
				}
				// Any enemy characterType outside the two known groups is forced to 64, so that it
				// always has a sprite sheet.
				default: {
					enemy.characterType = 64;
					enemy.animation = GameState.xueshandiziSheet;
					enemy.frames = GameState.xueshandiziFrames;
					break;
				}
				}
				enemy.setupAnimations();
				enemy.setState((byte) 0);
				enemy.alive = true;
				// hp starts at the enemy's maximum health. Case 99 treats a hero's hp at
				// or below 0 as defeat.
				enemy.hp = enemy.getMaxHealth();
				// cheatStep 4 is the state set by the 1-3-7-9 sequence on the about screen.
				if (GameState.cheatStep == 4) {
					enemy.hp = 1;
				}
			}
			// Party sizes other than 1 or 2 keep their previous battleX.
			switch (GameState.heroes.length) {
			case 1: {
				GameState.heroes[0].battleX = 40;
				GameState.heroes[0].baseX = 40;
				break;
			}
			case 2: {
				GameState.heroes[0].battleX = 40;
				GameState.heroes[1].battleX = 20;
				GameState.heroes[0].baseX = 40;
				GameState.heroes[1].baseX = 20;
				break;
			}
			}
			// Enemies are placed 40 px apart, and the battle supports one to four of them. With
			// three enemies, both battleX and limitX are 180, 220 and 260.
			switch (BattleScreen.enemies.length) {
			case 1: {
				BattleScreen.enemies[0].battleX = 220;
				BattleScreen.enemies[0].limitX = 220;
				break;
			}
			case 2: {
				BattleScreen.enemies[0].battleX = 220;
				BattleScreen.enemies[1].battleX = 260;
				BattleScreen.enemies[0].limitX = 220;
				BattleScreen.enemies[1].limitX = 260;
				break;
			}
			case 3: {
				BattleScreen.enemies[0].battleX = 180;
				BattleScreen.enemies[1].battleX = 220;
				BattleScreen.enemies[2].battleX = 260;
				BattleScreen.enemies[0].limitX = 180;
				BattleScreen.enemies[1].limitX = 220;
				BattleScreen.enemies[2].limitX = 260;
				break;
			}
			case 4: {
				BattleScreen.enemies[0].battleX = 180;
				BattleScreen.enemies[1].battleX = 220;
				BattleScreen.enemies[2].battleX = 260;
				BattleScreen.enemies[3].battleX = 300;
				BattleScreen.enemies[0].limitX = 180;
				BattleScreen.enemies[1].limitX = 220;
				BattleScreen.enemies[2].limitX = 260;
				BattleScreen.enemies[3].limitX = 300;
				break;
			}
			}
			// The battle backdrop starts scrolled to its far edge. Stage 4 then scrolls it toward
			// the fighters.
			FireMap.getInstance().clampCamera(FireMap.mapWidth - (FireMap.getInstance().screenWidth >> 1));
			FireMap.getInstance().cameraX = FireMap.mapWidth - (FireMap.getInstance().screenWidth >> 1);
			BattleScreen.getInstance().initBattle();
			// Stage 3 only paints once before the scroll begins in stage 4.
			GameState.battleStage = 3;
			return;
		}
		case 3: {
			BattleScreen.getInstance().paintBattle(graphics);
			GameState.battleStage = 4;
			return;
		}
		case 4: {
			BattleScreen.getInstance().paintBattle(graphics);
			// scrollTowards returns true when the backdrop reaches its target, and the fight then
			// starts in stage 5.
			if (FireMap.getInstance().scrollTowards((GameState.screenWidth >> 1) - 40, 8)) {
				GameState.battleStage = 5;
				return;
			}
			break;
		}
		case 5: {
			BattleScreen.getInstance().paintBattle(graphics);
			return;
		}
		case 6: {
			BattleScreen.getInstance().paintBattle(graphics);
			// The monster that started the battle is hidden on the map before the wrap-up in stage
			// 99.
			if (this.monsters != null && GameState.encounterIndex >= 0) {
				this.monsters[GameState.encounterIndex].shown = false;
			}
			GameState.battleStage = 99;
			clearKeys();
			return;
		}
		// Stage 7 goes straight to the wrap-up and hides no monster.
		case 7: {
			GameState.battleStage = 99;
			return;
		}
		case 8: {
			BattleScreen.getInstance().paintBattle(graphics);
			return;
		}
		case 9: {
			BattleScreen.getInstance().paintBattle(graphics);
			clearKeys();
			return;
		}
		case 10: {
			BattleScreen.getInstance().paintBattle(graphics);
			return;
		}
		case 11: {
			BattleScreen.getInstance().paintBattle(graphics);
			return;
		}
		case 99: {
			// The wrap-up returns to the map: every hero goes back to walking state 0, only the
			// lead stays visible, and the lead's map facing is restored.
			GameState.battleStage = 0;
			BattleScreen.getInstance().resetBattle();
			for (short i = 0; i < GameState.heroes.length; ++i) {
				GameState.heroes[i].setMoveType((byte) 0);
				GameState.heroes[i].applyAnimation();
			}
			for (int i = 0; i < GameState.heroes.length; ++i) {
				if (i != 0) {
					GameState.heroes[i].shown = false;
				}
			}
			GameState.hero.facing = this.savedFacing;
			// A lead hero at or below 0 hp sends the game back to the title, clearing the flags,
			// the bit fields and the intro progress.
			if (GameState.hero.hp <= 0) {
				GameState.menuCursor = 0;
				GameState.mapId = 0;
				GameState.hero = null;
				GameState.paused = false;
				this.revealIndex = 0;
				this.storyLine = 0;
				for (short i = 0; i < this.flags.length; ++i) {
					this.flags[i] = 0;
				}
				for (short i = 0; i < this.bitFields.length; ++i) {
					this.bitFields[i] = 0;
				}
				setState((byte) 6);
				break;
			}
			break;
		}
		}
	}

	public static void removeHero(final short characterType) {
		short found = 0;
		// The last hero with a matching characterType is removed. If none matches, found stays 0 and
		// index 0 is removed.
		for (short i = 0; i < GameState.heroes.length; ++i) {
			if (GameState.heroes[i].characterType == characterType) {
				found = i;
			}
		}
		GameState.heroes = CollisionUtil.removeElementAt(GameState.heroes, found);
		// The count is decremented whether or not a match was found.
		--GameState.heroCount;
	}

	/**
	 * Builds "year/month/day hour:minute", with month, day, hour and minute padded to two digits.
	 * Month 3 becomes "03" and minute 7 becomes "07". Any exception returns the same "空"
	 * placeholder that empty save slots use.
	 */
	public static String currentTimeString() {
		try {
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			String year = "" + calendar.get(Calendar.YEAR);
			String month = "" + (calendar.get(Calendar.MONTH) + 1);
			// Calendar months count from 0, so MONTH values below 9 are the months 1 to 9 that
			// need a leading zero.
			if (calendar.get(Calendar.MONTH) < 9) {
				month = "0" + month;
			}
			String text = year + "/" + month;
			String day = "" + calendar.get(Calendar.DAY_OF_MONTH);
			if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
				day = "0" + calendar.get(Calendar.DAY_OF_MONTH);
			}
			text = text + "/" + day;
			String hour;
			if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
				hour = "0" + calendar.get(Calendar.HOUR_OF_DAY);
			} else {
				hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
			}
			String withHour = text + " " + hour;
			String minute;
			if (calendar.get(Calendar.MINUTE) < 10) {
				minute = "0" + calendar.get(Calendar.MINUTE);
			} else {
				minute = "" + calendar.get(Calendar.MINUTE);
			}
			return withHour + ":" + minute;
		} catch (Exception ex) {
			ex.printStackTrace();
			return "空";
		}
	}

	/**
	 * Names exist for maps 0, 1, 3, 4, 13 and 23. Any other id shows the default name.
	 */
	private static String getMapName(final int map) {
		String name = null;
		switch (map) {
		case 0: {
			name = "侯监集";
			break;
		}
		case 1: {
			name = "侯监集野外";
			break;
		}
		case 3: {
			name = "摩天崖";
			break;
		}
		case 4: {
			name = "西南走廊";
			break;
		}
		case 13: {
			name = "摩天崖顶峰";
			break;
		}
		case 23: {
			name = "水底密道";
			break;
		}
		default: {
			name = "未命名";
			break;
		}
		}
		return name;
	}

	/**
	 * Only maps 0, 1, 3, 13 and 23 have story files. Any other map keeps scripts at null, which
	 * the loader set before calling here, so no script scans run there.
	 */
	private void loadStory(final int map) {
		switch (map) {
		case 0: {
			this.loadScripts("/juqing_0.dat");
			return;
		}
		case 1: {
			this.loadScripts("/juqing_1.dat");
			return;
		}
		case 3: {
			this.loadScripts("/juqing_3.dat");
			return;
		}
		case 13: {
			this.loadScripts("/juqing_13.dat");
			return;
		}
		case 23: {
			this.loadScripts("/juqing_23.dat");
			break;
		}
		}
	}

	/**
	 * Only maps 1, 3, 4 and 23 have monsters. Elsewhere the loader has already set monsterCount to
	 * 0.
	 */
	private void loadEnemies(final int map) {
		switch (map) {
		case 1: {
			this.loadMonsters("/enemy_1.dat");
			return;
		}
		case 3: {
			this.loadMonsters("/enemy_3.dat");
			return;
		}
		case 4: {
			this.loadMonsters("/enemy_4.dat");
			return;
		}
		case 23: {
			this.loadMonsters("/enemy_23.dat");
			break;
		}
		}
	}

	/**
	 * NPC files exist for maps 0, 1, 3, 13 and 23. Other maps keep no NPCs, because npcs and
	 * npcCount were cleared first.
	 */
	private void loadNpcs(final int map) {
		switch (map) {
		case 0: {
			this.loadNpcFile("/NPC_0.dat");
			return;
		}
		case 1: {
			this.loadNpcFile("/NPC_1.dat");
			return;
		}
		case 3: {
			this.loadNpcFile("/NPC_3.dat");
			return;
		}
		case 13: {
			this.loadNpcFile("/NPC_13.dat");
			return;
		}
		case 23: {
			this.loadNpcFile("/NPC_23.dat");
			break;
		}
		}
	}

	/**
	 * Only maps 1 and 3 have things.
	 */
	private void loadThings(final int map) {
		switch (map) {
		case 1: {
			this.loadThingFile("/things_1.dat");
			return;
		}
		case 3: {
			this.loadThingFile("/things_3.dat");
			break;
		}
		}
	}

	private static void selectMap(final int map) {
		TileMap.getInstance().loadMap((short) map);
	}

	/**
	 * Being hidden pauses the ending text screen, or the map, except in the listed battle stages
	 * and BattleScreen states, where the battle runs on. Keys are always dropped, so a key held
	 * when the screen was hidden does not stay down.
	 */
	protected final void hideNotify() {
		switch (GameState.screenState) {
		case 14: {
			GameState.paused = true;
			GameState.menuCursor = 0;
			break;
		}
		case 7: {
			if (!GameState.paused && !GameMenu.isOpen && GameState.battleStage != 6 && GameState.battleStage != 8 && GameState.battleStage != 9 && GameState.battleStage != 10 && GameState.battleStage != 2 && GameState.battleStage != 11 && GameState.battleStage != 21 && GameState.battleStage != 31 && GameState.battleStage != 42 && !GameMenu.npcMenuOpen && BattleScreen.state != 19 && BattleScreen.state != 20 && BattleScreen.state != 1) {
				GameState.paused = true;
				GameState.menuCursor = 0;
				break;
			}
			break;
		}
		}
		clearKeys();
	}

	/**
	 * Drops any input left over while the canvas was hidden.
	 */
	protected final void showNotify() {
		clearKeys();
	}

	/**
	 * Lines are drawn from y 60, one font height apart, and black bars then hide whatever is not
	 * yet revealed. Every 11 frames the timer wraps and one more line starts. Once scrollIndex
	 * exceeds the line count by more than 3, the screen moves to the credits: with three lines,
	 * that is when scrollIndex reaches 7.
	 */
	private void drawScrollingText(final Graphics graphics, final String[] array, final int x, final int y, final byte nextState) {
		graphics.setColor(16767884);
		for (int i = 0; i < array.length; ++i) {
			graphics.drawString(array[i], GameState.screenWidth >> 1, 60 + i * GameState.fontHeight, Graphics.HCENTER | Graphics.TOP);
		}
		graphics.setColor(0);
		if (!GameState.paused) {
			++this.scrollTimer;
			if (this.scrollTimer > 10) {
				this.scrollTimer = 0;
				++this.scrollIndex;
				if (this.scrollIndex - 3 > array.length) {
					this.scrollTimer = 0;
					this.scrollIndex = 0;
					setState((byte) 24);
					graphics.fillRect(0, 0, 240, 320);
				}
			}
		}
		// black bars hide the lines that have not been revealed yet
		for (int j = this.scrollIndex; j < array.length; ++j) {
			if (j == this.scrollIndex) {
				// The bar over the line being revealed slides right by one glyph per frame, so the
				// line appears one character at a time.
				graphics.fillRect((GameState.screenWidth - GameState.charWidth * 10) / 2 + this.scrollTimer * GameState.charWidth, 60 + GameState.fontHeight * j, GameState.charWidth * 10, GameState.fontHeight);
			} else {
				graphics.fillRect((GameState.screenWidth - GameState.charWidth * 10) / 2, 60 + GameState.fontHeight * j, GameState.charWidth * 10, GameState.fontHeight);
			}
		}
		// The first confirm reveals everything. A confirm once all lines show skips to the
		// credits.
		if (isSelectPressed()) {
			if (this.scrollTimer < 10 && this.scrollIndex < array.length) {
				this.scrollTimer = 10;
				this.scrollIndex = array.length;
			} else {
				this.scrollTimer = 0;
				this.scrollIndex = 0;
				setState((byte) 24);
				graphics.fillRect(0, 0, 240, 320);
			}
		}
		// -6 pauses the game during the ending text.
		if (consumeKey(17)) {
			GameState.menuCursor = 0;
			GameState.paused = true;
		}
	}

	/**
	 * Lines move up from textY at 2 px per frame. The colour depends on a line's height within the
	 * clip: darkest near the bottom, a middle shade in the next band up and at the very top,
	 * brightest in between. With fontHeight 14 and the height of 280 passed from paint, lines
	 * below 272 are darkest, lines from 259 to 272 use the middle shade, and lines from 22 to 258
	 * are brightest.
	 */
	private void drawCreditsScroll(final Graphics graphics, final String[] array, final int x, final int y, final int width, final int height, final byte nextState) {
		graphics.setClip(0, 20, width, height);
		final int length = array.length;
		// The text rises 2 px per frame, or 5 px while the -6 key or '5' is held. isKeyDown keeps
		// reporting held keys.
		this.textY -= 2;
		if (isKeyDown(17) || isKeyDown(5)) {
			this.textY -= 3;
		}
		for (int i = 0; i < length; ++i) {
			if (this.textY + GameState.fontHeight * i > height + 20 - (GameState.fontHeight << 1)) {
				graphics.setColor(3616542);
			} else if (this.textY + GameState.fontHeight * i < height + 20 - (GameState.fontHeight << 1) + 1 && this.textY + GameState.fontHeight * i > height + 20 - 3 * GameState.fontHeight) {
				graphics.setColor(7167292);
			} else if (this.textY + GameState.fontHeight * i < height + 20 - 3 * GameState.fontHeight + 1 && this.textY + GameState.fontHeight * i > 21) {
				graphics.setColor(11901795);
			} else if (this.textY + GameState.fontHeight * i < 21) {
				graphics.setColor(7167292);
			}
			graphics.drawString(array[i], GameState.screenWidth >> 1, this.textY + GameState.fontHeight * i, Graphics.HCENTER | Graphics.TOP);
		}
		// When the last line has passed above y 20, the credits reset, the flags are cleared and
		// the title returns.
		if (this.textY + GameState.fontHeight * length < 20) {
			this.textY = 300;
			GameState.mapId = 0;
			GameState.hero = null;
			GameState.paused = false;
			for (short i = 0; i < this.flags.length; ++i) {
				this.flags[i] = 0;
			}
			GameState.menuCursor = 0;
			setState((byte) 6);
			clearKeys();
		}
	}

	/**
	 * This must run before drawRevealText; it sizes the per-character state. lastCharIndex is the last
	 * index.
	 */
	public final void startReveal(final String s) {
		this.lastCharIndex = s.length() - 1;
		this.charRevealState = new byte[s.length()];
	}

	/**
	 * Draws the characters up to revealIndex and reveals one more on each call. Each new character
	 * hops into place: at its baseline in its first frame, then 2 px up, then 1 px up, then at its
	 * baseline for good.
	 */
	public final void drawRevealText(final String s, final Graphics graphics, int x, int y, final int color) {
		graphics.setColor(color);
		int offset = 0;
		try {
			for (int j = 0; j <= this.revealIndex; ++j) {
				final char ch = s.charAt(j);
				switch (this.charRevealState[j]) {
				case 0: {
					graphics.drawChar(ch, x + offset, y, 0);
					break;
				}
				case 1: {
					graphics.drawChar(ch, x + offset, y - 2, 0);
					break;
				}
				case 2: {
					graphics.drawChar(ch, x + offset, y - 1, 0);
					break;
				}
				case 3: {
					graphics.drawChar(ch, x + offset, y, 0);
					break;
				}
				}
				offset += GameState.font.charWidth(ch);
			}
			// Each visible character moves one step through the hop, and stops at 3.
			for (int k = 0; k <= this.revealIndex; ++k) {
				++this.charRevealState[k];
				if (this.charRevealState[k] > 3) {
					this.charRevealState[k] = 3;
				}
			}
			if (this.revealIndex < this.lastCharIndex) {
				++this.revealIndex;
			}
			// Input is ignored until the whole line is shown, and while BattleScreen is in state
			// 2.
			if (this.revealIndex != this.lastCharIndex) {
				return;
			}
			BattleScreen.getInstance();
			if (BattleScreen.getState() == 2) {
				return;
			}
			// Confirm moves to the next intro line. After the last line, the reveal state resets
			// and play continues in state 7.
			if (consumeKey(17) || isSelectPressed()) {
				this.revealIndex = 0;
				++this.storyLine;
				if (this.storyLine != this.storyLines.length) {
					this.startReveal(this.storyLines[this.storyLine]);
				} else {
					this.revealIndex = 0;
					this.storyLine = 0;
					setState((byte) 7);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void drawPauseMenu(final Graphics graphics) {
		GameMenu.getInstance().drawPauseMenu(graphics, GameState.menuCursor);
	}

	/**
	 * Entry 0 resumes, 1 asks to save, 2 opens the load list, 3 opens help and 4 asks to return to
	 * the title. Entries 1 to 4 open an overlay and leave paused set until that overlay closes.
	 */
	private void handlePauseMenuAction() {
		switch (GameState.menuCursor) {
		case 0: {
			GameState.paused = false;
			return;
		}
		case 1: {
			GameMenu.resetPopup();
			this.inSaveConfirm = true;
			return;
		}
		case 2: {
			this.saveSlot = 0;
			GameMenu.cursorRow = 0;
			GameMenu.scrollOffset = 0;
			this.inSaveSlots = true;
			return;
		}
		case 3: {
			this.scrollOffset = 0;
			GameState.inHelp = true;
			return;
		}
		case 4: {
			GameMenu.resetPopup();
			this.inReturnConfirm = true;
			break;
		}
		}
	}

	/**
	 * The last argument tells drawTextPage which of the three help pages is shown.
	 */
	private void drawHelp(final Graphics graphics) {
		GameMenu.getInstance().drawTextPage(graphics, this.helpLines.length - GameMenu.textPageLines, this.scrollOffset, this.helpLines, true, this.helpPage);
	}

	/**
	 * Left and right cycle through the prologue, goal and control pages, wrapping after three. Up
	 * and down scroll the current page with wrap-around, but only when it is longer than one
	 * screen.
	 */
	private void updateHelp() {
		if (consumeKey(10) || consumeKey(4)) {
			--this.helpPage;
			if (this.helpPage < 0) {
				this.helpPage = 2;
			}
			this.scrollOffset = 0;
			switch (this.helpPage) {
			case 0: {
				this.helpLines = this.storyPrologue;
				break;
			}
			case 1: {
				this.helpLines = this.goalLines;
				break;
			}
			case 2: {
				this.helpLines = this.controlLines;
				break;
			}
			}
		}
		if (consumeKey(12) || consumeKey(6)) {
			++this.helpPage;
			if (this.helpPage > 2) {
				this.helpPage = 0;
			}
			this.scrollOffset = 0;
			switch (this.helpPage) {
			case 0: {
				this.helpLines = this.storyPrologue;
				break;
			}
			case 1: {
				this.helpLines = this.goalLines;
				break;
			}
			case 2: {
				this.helpLines = this.controlLines;
				break;
			}
			}
		}
		if ((consumeKey(11) || consumeKey(2)) && this.helpLines.length > GameMenu.textPageLines) {
			--this.scrollOffset;
			if (this.scrollOffset < 0) {
				this.scrollOffset = this.helpLines.length - GameMenu.textPageLines;
			}
		}
		if ((consumeKey(13) || consumeKey(8)) && this.helpLines.length > GameMenu.textPageLines) {
			++this.scrollOffset;
			if (this.scrollOffset > this.helpLines.length - GameMenu.textPageLines) {
				this.scrollOffset = 0;
			}
		}
		// Back either returns to the title, when help was opened from there, or just closes the
		// in-game overlay. Help always opens again on page 0.
		if (consumeKey(18)) {
			this.scrollOffset = 0;
			this.helpLines = this.storyPrologue;
			this.helpPage = 0;
			if (GameState.screenState == 11) {
				setState((byte) 6);
			} else {
				GameState.inHelp = false;
			}
		}
	}

	private void updateSaveMenu() {
		if (consumeKey(11) || consumeKey(2)) {
			// saveSlot runs from 0 to saveSlotCount inclusive. Three rows are visible; cursorRow is
			// the row and scrollOffset the first slot shown. Wrapping up with saveSlotCount 4 gives
			// slot 4, row 2 and offset 2.
			--this.saveSlot;
			if (this.saveSlot < 0) {
				this.saveSlot = (byte) GameMenu.getInstance().saveSlotCount;
				GameMenu.cursorRow = 2;
				GameMenu.scrollOffset = GameMenu.getInstance().saveSlotCount - 3 + 1;
				return;
			}
			--GameMenu.cursorRow;
			if (GameMenu.cursorRow < 0) {
				GameMenu.cursorRow = 0;
				--GameMenu.scrollOffset;
			}
		}
		// Moving down past saveSlotCount wraps to slot 0 at the top. Otherwise the highlight row
		// moves down until row 2, and then the list scrolls.
		if (consumeKey(13) || consumeKey(8)) {
			++this.saveSlot;
			if (this.saveSlot > GameMenu.getInstance().saveSlotCount) {
				this.saveSlot = 0;
				GameMenu.cursorRow = 0;
				GameMenu.scrollOffset = 0;
				return;
			}
			++GameMenu.cursorRow;
			if (GameMenu.cursorRow >= 3) {
				GameMenu.cursorRow = 2;
				++GameMenu.scrollOffset;
			}
		}
		// Empty slots cannot be loaded. A filled slot becomes selectedSlot and starts the
		// load-a-save path of state 9.
		if ((consumeKey(17) || isSelectPressed()) && !GameState.saveSlots[this.saveSlot].equals("空")) {
			GameState.selectedSlot = this.saveSlot;
			this.inSaveSlots = false;
			GameState.paused = false;
			this.loadFromSave = 1;
			setState((byte) 9);
		}
		// Back leaves the list reset to slot 0, either to the title or to the pause menu
		// underneath.
		if (consumeKey(18)) {
			this.saveSlot = 0;
			GameMenu.cursorRow = 0;
			GameMenu.scrollOffset = 0;
			if (GameState.screenState == 23) {
				setState((byte) 6);
			} else {
				this.inSaveSlots = false;
			}
		}
	}

	/**
	 * Five boxes 50 px tall, starting at y 20, so slot 4 starts at y 220.
	 */
	private void drawSaveSlots(final Graphics graphics) {
		GameMenu.drawMenuBackground(graphics);
		for (int i = 0; i < 5; ++i) {
			GameMenu.drawSaveSlot(graphics, 20, 20 + i * 50, GameState.screenWidth - 40, 50, i, this.saveSlot);
		}
	}

	/**
	 * Each direction has its own resting value: 0 going forward, 4 coming back.
	 */
	private static void resetCheatStep() {
		GameState.cheatStep = ((GameState.cheatDirection == -1) ? 4 : 0);
	}

	static {
		GameState.shipotianSheet = null;
		GameState.shipotianFrames = null;
		GameState.dabeilaorenSheet = null;
		GameState.dabeilaorenFrames = null;
		GameState.xieyankeSheet = null;
		GameState.xieyankeFrames = null;
		GameState.xueshandiziSheet = null;
		GameState.xueshandiziFrames = null;
		GameState.huanxiongSheet = null;
		GameState.huanxiongFrames = null;
		GameState.npcSheet = null;
		GameState.npcFrames = null;
		GameState.xiaoshiSheet = null;
		GameState.xiaoshiFrames = null;
		GameState.rengbingSheet = null;
		GameState.rengbingFrames = null;
		GameState.attSheet = null;
		GameState.attFrames = null;
		GameState.fireuiSheet = null;
		GameState.fireuiFrames = null;
		// The cheat sequence starts at rest, going forward. The sprite sheets stay null until
		// startup loading fills them.
		GameState.cheatStep = 0;
		GameState.cheatDirection = 1;
	}
}
