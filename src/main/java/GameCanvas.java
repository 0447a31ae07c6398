/*
 * Runs a small role-playing game on a fixed 128x160 MIDP canvas. A thread started in the
 * constructor calls update and repaint about every 80 ms, and mode, then subMode, choose which
 * update, paint and key handler runs. After the splash and menu, initStage and enterStage load a
 * map together with its script strings and dialog table. While the hero walks, runScript tests
 * each script line's condition part against the hero, flags, keys and gold, and executeScript then
 * carries out the matched action part one command per call, handing over to dialog, effect,
 * camera, fade, battle and load screens that mostly return to subMode 5 when done. Progress lives
 * in flags, gold, itemCounts and openedIds, which saveGame and loadGame write and read in one
 * fixed order, while a separate pay flow runs its calls on their own threads and keeps moneyLevel
 * in a second record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable{
	/**
	 * Top-level screen selector read by run, paint and keyPressed: 1 splash, 2 main menu, 3
	 * loading, 4 in game (subMode then picks the screen), 20 pay prompt.
	 */
	private byte mode = 0;
	/**
	 * In-game screen when mode is 4: 0 intro, 1 walking the map, 4 battle view, 5 script runner, 6
	 * map view, 7 dialog, 9 item or gold notice, 12 load wait, 13 credits, 14 two-way choice, 15
	 * camera pan, 16 win, 17 fade out, 18 fade in, 19 return prompt. The E script command can set
	 * it to any value directly.
	 */
	public byte subMode = 0;
	/**
	 * General frame counter reset on most screen changes; it also serves as the current dialog
	 * line index while a multi-line box is open and as the scroll offset of the credits, so only
	 * one of those uses may be live at a time.
	 */
	private int frameCounter = 0;
	public int stageIndex = 0, attackMode = 0;
	public boolean nearObject;		//是否靠近可交互的对象
	public Actor hero;
	public Actor[] actors;
	/**
	 * One slot per party member: applyEffect kind 2 stores the slot's own index to mark it present
	 * or -1 to mark it absent, and both the H1 condition and the A command's level average read it
	 * that way.
	 */
	public int[] heroStates;
	/**
	 * Enemy types for the next map battle: a random encounter fills it with 1 to 3 entries, and
	 * the S command points it at a row of spawnTable, just before enterMapView.
	 */
	public int[] spawnTypes;
	public Enemy focusEnemy;
	/**
	 * enemies holds only the enemies moved by the current M commands so updateCutscene can step
	 * them; it is emptied once actionCount falls to zero.
	 */
	public Vector enemies=new Vector(),enemyList;	//enemyList为敌人情况记录,用于记录不同地图的敌人情况
	public ResourceLoader loader;
	public BattleView battle;
	public MapView mapView;
	/**
	 * Added to every script-given enemy id in addEnemy; reset to 0 by initStage and by beginLoad.
	 */
	public int idBase=0;
	public boolean[] randomEncounters = {false, true, true, true, true, true, true};	//是否随机遇敌
	public int spawnTimer = 0;					//怪物刷新计时
	public Random random=new Random();
	public int gold=50;		//初始金币
	public byte[] openedIds=new byte[12];	//用于记录不同地图对应的不同敌人
	public byte[] openedIdEnds = {0, 2, 4, 6, 8, 10, 12};	//用于标记下一地图的敌人数,在产生新的敌人时可滤去原有敌人数
	public boolean heroMoved;
	/**
	 * Single bit for the last key pressed, from keyToMask, and 0 after any release; isKeyHeld and
	 * the script's K condition compare against it exactly.
	 */
	public int keyMask;
	/**
	 * Cleared by the Exit menu item; run then leaves its loop and destroys the MIDlet.
	 */
	private boolean running=true;
	public int animTick=16; // 动画变量   
    private String[] menuItems = { "新游戏", "继续游戏", "帮助", "关于", "退出游戏" };   
    private Image splashFirst//公司LOGO的图片
    , splashSecond;
    public Image logoImage;
	/**
	 * Frames spent on the splash screen; the first image shows for 30 frames and the second until
	 * 60.
	 */
	public int splashTimer = 0;    
    private String[] helpLines = { "游戏介绍","本游戏是一款角","色扮演类游戏，","著名的三国人物","将会以全新的机","甲形象出现，重","新演绎桃园结义",
    	"","按键说明：","1.在地图画面中:","方向键和数字键","2、数字键4、数","字键6、数字键8","控制玩家4个方","向行走。","","数字键1、数字","键3、数字键7、","数字键9控制玩",
    	"家斜向4个方向","行走。","","确定键、左软键","和数字键5控制","玩家对话，开宝","箱。","右软键弹出菜单","选择窗口。","",
    	"2.对话中：","确定键、左软键","和数字键5、方","向键下键和数字","键8控制对话翻","页。","","3.菜单选择中：","方向键和数字键",
    	"2、数字键4、数","字键6、数字键8","控制玩家选择菜","单。","确定键、左软键","和数字键5控制","玩家确定所选择",
    	"的菜单选项，进","入下一级菜单。","右软键控制玩家","返回上一级菜单","","4.战斗中：","方向键和数字键",
        "2、数字键4、数","字键6、数字键8","控制玩家选择战","斗指令。","确定键、左软键","和数字键5控制","玩家确定所选择",
        "的战斗指令。","右软键控制玩家","返回上一级菜单." };
	
    private String[] aboutLines = {"关于","","","示例软件公司","000－","12345678"};
    public int screen; // 当前页
    public boolean hasSave; // 有存档
    private int menuVisible; // 菜单可见项
    private int menuTop; // 菜单开始绘制的位置（从0开始）
    private int menuCount; // 菜单的总项数
    public int scrollOffset; // 滚动偏移
	public boolean fightActive=false;
	public int startMode=0;
    public boolean loadFinished;//地图转换标志
	public String[] introLines = {"随着传承五百余年的","“翔之国”衰落，","三璃纱已经失去了","昔日的繁华，","来自西方的独裁统治者","董卓趁机占领了","三璃纱，","大地被黑暗笼罩，","人们期盼一位","斩断黑暗的英雄","出现……"};
	public int introHeight = 0;
	public int dialogIndex;
	public int dialogCount = 0, dialogWord = 0, dialogPos = 0;// 对话数
	public String dialogText;//读入的文本
	public String[] dialogLines;//拆分出来的在一页文本框中的一行文字
	public int wrapCount = 0, wrapPages = 0, textPage = 0, boxLayout = 0, boxMode;//boxMode为对话框类型（选择型,单行型,多行型），boxLayout为对话框显示位置
	private String[] wrapLines;
	/**
	 * pageWaitDone is set when confirm is pressed on the last page of a box and is consumed in the
	 * same call to move to the next line.
	 */
	public boolean dialogActive, pageWaitDone = false;
	public boolean paused = false;
	public int battleId;
	/**
	 * battleOutcome becomes 1 or 2 after scripted battle 3 and is reset to -1 by a matching S
	 * condition so it fires once; waitFrames is the P command's countdown that pauses the script.
	 */
	public int battleType=0, battleOutcome, waitFrames = 0;
	public int targetX;
	public int targetY;
	/**
	 * moveSpeed is the camera pan step in pixels per frame; fadeStep runs from -7 up to 8 during a
	 * fade and is put back to -7 afterwards; selectIndex is 0 or 1 in a choice box.
	 */
	public int moveSpeed=4,
	fadeStep=-7,selectIndex=0;
	public boolean confirmPressed = false;
	private String scriptLine;
	private byte[] flags;
	/**
	 * battleLock is set when an M command moves the hero with direction 15; later enemy moves then
	 * also turn the hero using calcStep.
	 */
	public boolean actorsMoving=false, heroActive = true, focusActive = false, battleLock=false;
	/**
	 * World pixel position handed to loader.paint; it follows the hero when heroActive, the
	 * focused enemy when focusActive, or a target during a camera pan.
	 */
	public int cameraX,
	 cameraY;
	public boolean worldVisible = true;
	/**
	 * Running result of the current condition string. It is a field, so it carries over between
	 * checks and is reset only by initStage and at the end of executeScript; a leading & or |
	 * therefore tests whatever the previous term left.
	 */
	private boolean condResult;
	/**
	 * flagIndex is the flags slot of the script line now running; lineCursor is where runScript
	 * resumes its scan and lineStart where it wraps to; keyState is the K condition's key class,
	 * cleared after each use.
	 */
	private int flagIndex, lineCursor, lineStart, keyState = 0;
	/**
	 * Number of M moves still under way; updateCutscene treats zero as all moves done. It is
	 * static, so every instance shares one count.
	 */
	public static int actionCount=0;
    /**
     * Filled by the G command or by opening an object before applyEffect: effectSign 0 gains and 1
     * loses; effectKind 0 is an item, 1 gold, 2 a party slot; effectValue is the item index,
     * amount or slot and effectCount the item count.
     */
    public byte effectSign, effectKind;
	public int effectValue, effectCount;
	public String[] scriptLines;
	/**
	 * scriptBase plus a line's index gives that line's slot in flags, so lines of different stages
	 * never share a flag unless a script addresses one directly.
	 */
	public short scriptBase;
	/**
	 * Raised by each T condition check up to 10 and reset on every stage load, so T01 is true only
	 * at the first check after loading.
	 */
	public int turnTally=0;
	/**
	 * Row of spawnTable used by the last S command; value 3 makes onMenuResult record a
	 * battleOutcome.
	 */
	public int scriptedBattle;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * charWidth is measured on one full-width character and drives line wrapping; panelHeight fits
	 * two text lines plus 16 pixels of padding, e.g. 40 if lineHeight were 12.
	 */
	public static final int charWidth = font.stringWidth("很"), lineHeight = font.getHeight(), panelHeight = lineHeight * 2 + 16;
	public Image dialogReadImage, handImage;
	/**
	 * Enemy type lists for scripted battles, indexed by the S command: S00 gives types 0, 5, 0 and
	 * S01 a single type 13.
	 */
	public static int[][] spawnTable = { { 0, 5, 0 }, { 13 }};
	public int[] itemCounts;
	/**
	 * While true, the map view is frozen and its screen and keys are taken over by the revive pay
	 * prompt.
	 */
	public static boolean payShown=false;

	/**
	 * Byte length of each stage's block in /dialog.bin; loadDialog skips the sum of earlier
	 * entries, and a zero entry makes setScript load no dialog for that stage.
	 */
	private int[] dialogSizes = { 0x3c2, 0, 57, 0, 0, 0, 313
			 };

	public String[] dialogTable=null;
	//提供整个游戏的流画面
	public GameCanvas() {
		// 未使用的文本
		String[] oathLines = {"刘备，关羽，张飞", "三人在此结拜为兄弟。", "这就是众所周知的", "“桃园三结义”，",
				"三人合力对抗董卓，", "立志复兴“翔之国”。"};
		// The thread starts last, so loadSplash has already set mode 1 and created loader and
		// mapView before the first update runs.
		setFullScreenMode(true);     
        loadSplash();
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * keyMask is recorded even while paused; in that state only the confirm keys (raw 6, raw 5 or
	 * the 5 digit) resume play, and any key is consumed without reaching the screens.
	 */
	public final void keyPressed(int key) {
		keyMask = keyToMask(key);
		if (paused) {
			if (key == 6 || key == 5 || key == KEY_NUM5)
				paused = false;
			return;
		}
		switch (mode) {
		case 2:
			handleMenuKey(key);
			return;
		case 4:
			handleKeyMode(key);
			return;
		case 20:
			handlePayStateKey(key);
			break;
			}
		return;
	}

	public final void keyReleased(int key) {
		keyMask = 0;
	}

	/**
	 * Subscreens 5 (script runner) and 11 take no keys, nor does any subMode not listed here.
	 */
	private void handleKeyMode(int key) {
		switch (subMode) {
		case 0:
			handleIntroKey(key);
			return;
		case 1:
			handleWorldKey(key);
			return;
		case 6:
			handleMapKey(key);
			return;
		case 4:
			handleBattleKey(key);
			return;
		case 5:
			break;
		case 7:
			handleScriptKey(key);
			return;
		case 9:
			handleEffectKey(key);
			return;
		case 11:
			break;
		case 13:
			handleCreditsKey(key);
			return;
		case 14:
			handleChoiceKey(key);
			return;
		case 19:
			handleReturnKey(key);
			return;
		case 16:
			handleWinKey(key);
			return;
		default:
			break;
		}
	}

	/**
	 * Gives each key one bit: raw codes 6, 7 and 5 get the top three bits, the game actions up,
	 * down, left and right get 1, 2, 4 and 8, then digits 0 to 9, star and pound get 16 through
	 * 32768. Game actions are tested before digits, so a digit the device maps to a direction gets
	 * the direction bit.
	 */
	private int keyToMask(int key) {
		if (key == 6)
			return 65536;
		if (key == 7)
			return 131072;
		if (key == 5)
			return 262144;
		if (getGameAction(key) == UP)
			return 1;
		if (getGameAction(key) == DOWN)
			return 2;
		if (getGameAction(key) == LEFT)
			return 4;
		if (getGameAction(key) == RIGHT)
			return 8;
		if (key == KEY_NUM0)
			return 16;
		if (key == KEY_NUM1)
			return 32;
		if (key == KEY_NUM2)
			return 64;
		if (key == KEY_NUM3)
			return 128;
		if (key == KEY_NUM4)
			return 256;
		if (key == KEY_NUM5)
			return 512;
		if (key == KEY_NUM6)
			return 1024;
		if (key == KEY_NUM7)
			return 2048;
		if (key == KEY_NUM8)
			return 4096;
		if (key == KEY_NUM9)
			return 8192;
		if (key == KEY_STAR)
			return 16384;
		if (key == KEY_POUND)
			return 32768;
		return 0;
	}

	/**
	 * True only when keyMask equals mask exactly; since keyMask holds one bit at a time, a mask
	 * with two bits never matches.
	 */
	public final boolean isKeyHeld(int mask) {
		if ((keyMask ^ mask) == 0)
			return true;
		return false;
	}

	/**
	 * Clears the whole screen to black every frame before dispatching, so a screen that draws
	 * nothing shows black.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
        if (paused) {
            paintPaused(g);
            return;
        }
		switch (mode) {
		case 1:
			paintSplash(g);
			return;
		case 2:
			paintMenuScreen(g);
			return;
		case 4:
			paintMode(g);
			return;
		case 3:
			paintLoading(g);
			return;
		case 20:
			paintPayState(g);
			break;
		default:
			return;
		}
	}

	private void paintMode(Graphics g) {
		switch (subMode) {
		case 0:
			paintIntro(g);
			return;
		case 1:
			paintWorld(g);
			return;
		case 6:
			paintMapView(g);
			return;
		case 5:
			paintCutscene(g);
			return;
		case 4:
			paintBattle(g);
			return;
		case 7:
			paintScript(g);
			return;
		case 9:
			paintEffect(g);
			return;
		case 11:
			break;
		case 12:
			paintLoadScreen(g);
			return;
		case 13:
			paintCredits(g);
			return;
		case 14:
			paintChoice(g);
			return;
		case 15:
			paintMapCamera(g);
			return;
		case 16:
			paintWin(g);
			return;
		case 17:
			paintFadeOutView(g);
			return;
		case 18:
			paintFadeInView(g);
			return;
		case 19:
			paintReturnPrompt(g);
			return;
		default:
			return;
		}
	}

	/**
	 * Fixed-step loop: each pass updates, requests a repaint and sleeps out the rest of 80 ms,
	 * giving at most 12.5 frames a second and slower ones when a frame overruns. Clearing running
	 * ends the loop and destroys the MIDlet.
	 */
	public final void run() {    
    	while (running) {
    		long frameTime = 0;
    		long startTime = System.currentTimeMillis(); // 开始时间   
			update();
			repaint();
			long currentTime = System.currentTimeMillis(); // 结束时间   
            frameTime = currentTime - startTime; // 本帧耗时   
            if (frameTime < 80) {   
                try {   
                    Thread.sleep(80 - frameTime);   
                } catch (InterruptedException ex) {   
                } 	
            }
    	}
		GameMidlet.instance.notifyDestroyed(); // 运行结束  
    }

    /**
     * Mode 20 has no per-frame update; the pay screens change only through keys and the payment
     * thread.
     */
    private void update() {
		switch (mode) {
		case 1:
			updateSplash();
			return;
		case 2:
			updateAbout();
			break;
		case 4:
			updateSubMode();
			return;
		case 3:
			updateLoading();
			return;
		}
	}

    /**
     * subMode 4 has no per-frame step here; it advances only through handleBattleKey.
     */
    private void updateSubMode() {
		switch (subMode) {
		case 0:
			updateIntro();
			return;
		case 1:
			updateWorld();
			return;
		case 6:
			updateMapView();
			return;
		case 5:
			updateCutscene();
			return;
		case 7:
			updateWait();
			return;
		case 9:
			updateEffect();
			return;
		case 12:
			updateLoadWait();
			return;
		case 13:
			updateCredits();
			return;
		case 14:
			updateChoice();
			return;
		case 15:
			updateMoveCamera();
			return;
		case 16:
			updateWin();
			return;
		case 17:
			updateFadeOut();
			return;
		case 18:
			updateFadeIn();
			return;
		case 19:
			updateReturnPrompt();
			return;
		default:
			return;
		}
	}
	
	/**
	 * At 80 ms per frame each splash image stays about 2.4 seconds.
	 */
	private void paintSplash(Graphics g) {
		fillScreen(g, 0xffffff);
		if (splashTimer < 30){
			g.drawImage(splashFirst, 64, 80, Graphics.VCENTER|Graphics.HCENTER);
		}
		else {	
			g.drawImage(splashSecond, 64, 80, Graphics.VCENTER|Graphics.HCENTER);
		}
	}

	public static void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 128, 160);
		g.fillRect(0, 0, 128, 160);
	}
	
	/**
	 * Screens 0 to 5 show the logo with the current menu item between angle brackets; 10 scrolls
	 * the about text and 11 pages through the help text. animTick is masked to 23 bits so it wraps
	 * instead of growing without end.
	 */
	private void paintMenu(Graphics g) {
		switch (screen) {
		case 0:   
		case 1:   
		case 2:   
		case 3:   
		case 4:   
		case 5:   
			fillScreen(g, 0);   
			g.drawImage(logoImage, 0, 160, Graphics.BOTTOM | Graphics.LEFT);   
			g.setColor(0xFF00FF);   
			g.drawString("<" + menuItems[screen] + ">", 128 / 2, 120, Graphics.TOP | Graphics.HCENTER);   
			animTick++;    
			animTick = animTick & 0x7FFFFF;   
			break;   
		case 10:   
			paintScrollText(g, "关于", aboutLines);   
			break;   
		case 11:   
			paintListPanel(g, "帮助", helpLines); 
			break;      	
		}
	}
    
	/**
	 * Loads the splash images and the logo and creates the resource loader and map view before
	 * switching to mode 1.
	 */
	private void loadSplash() {
		frameCounter = 0;
		long st = System.currentTimeMillis();
		splashFirst = loadImage("huoniao");//要显示的图片的名称去掉".png"
		splashSecond = loadImage("yuanhuo");
		logoImage = loadImage("logo");
		loader = new ResourceLoader(this);
		mapView = new MapView(this);
		mode = 1;//切换模式为：欢迎，后续画面
	}

	/**
	 * After 60 splash frames it creates the battle view, opens the menu and drops both splash
	 * images so they can be collected.
	 */
	private void updateSplash() {
		splashTimer++;
		if (splashTimer >= 60) {
			battle = new BattleView(this);
			enterMenu();
			splashFirst = null;
			splashSecond = null;
		}
	}

	/**
	 * Also used to come back from the win and return screens, so each image is loaded only if it
	 * was released; it then reads moneyLevel and checks for a save so the menu can offer Continue.
	 */
	public final void enterMenu() {
		if (dialogReadImage == null)
			dialogReadImage = loadImage("DialogRead");
		if (handImage == null)
			handImage = loadImage("hand");
		if (logoImage == null){
			logoImage = loadImage("logo");
		}
		loadMoney();
		hasSave = hasSaveRecord();
		frameCounter = 0;
		mode = 2;
	}

	private void paintMenuScreen(Graphics g) {
		paintMenu(g);
	}

	/**
	 * Text starts at y = 160 - scrollOffset, so it rises from the bottom edge; the clip below the
	 * divider keeps it from drawing over the title.
	 */
	private void paintScrollText(Graphics g, String title, String[] text) {
		g.setClip(0, 0, 128, 160);   
		g.fillRect(0, 0, 128, 160);   
		g.setFont(font); //设置字体   
		// 标题用黄色绘制   
		g.setColor(0xFFFF00);   
		g.drawString(title, 128 / 2, 5, Graphics.TOP | Graphics.HCENTER);   
		// 分割线   
		g.setColor(0xC0C0C0);   
		g.drawLine(0, lineHeight + 5, 128, lineHeight + 5);   
		// 滚动的区域剪切   
		g.setClip(0, lineHeight + 10, 128, 160);   
		// 内容用白色绘制   
		g.setColor(0xFFFFFF);   
		int y = 160 - scrollOffset;   
		for (int i = 0; i < text.length; i++) {   
			g.drawString(text[i], 128 / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);   
		}
	}	
	/**
	 * Draws items menuTop up to menuTop + menuVisible - 1, so setupList must have run first to
	 * keep menuVisible within the item count.
	 */
	private void paintListPanel(Graphics g, String title, String[] items)   
    {   
        // 刷背景   
        g.setColor(0x000083);   
        g.setClip(0, 0, 128, 160);   
        g.fillRect(0, 0, 128, 160);    
        // 绘制标题   
        g.setColor(0xFFFF00);   
        g.drawString(title, 128 / 2, 5, Graphics.TOP | Graphics.HCENTER);   
        // 分割线   
        g.setColor(0xC0C0C0);   
        g.drawLine(0, lineHeight + 5, 128, lineHeight + 5);    
        drawFrame(g, 0, 0, 128, 160);    
        g.setFont(font); //设置字体   
        g.setClip(0, 0, 128, 160);    
        int top = menuTop;   
        int bottom = menuTop + menuVisible;   
        int y = lineHeight * 2;   
        g.setColor(0xFFFFFF);   
        for (int i = top; i < bottom; i++)   
        {   
            g.drawString(items[i], 128 / 2, y, Graphics.TOP | Graphics.HCENTER);   
            y += lineHeight;   
        }   
    }	
	
	/**
	 * Leaves room for three lines of header: if lineHeight were 14, (160 - 42) / 14 gives 8
	 * visible lines, capped at the item count for short lists.
	 */
	private void setupList(String[] items) {   
		menuVisible = (160 - 3 * lineHeight) / lineHeight;   
		menuTop = 0;   
		menuCount = items.length;   
		if (menuVisible > menuCount) {   
			menuVisible = menuCount;   
		}   
	}
	/**
	 * Scrolls the about text 2 pixels a frame and restarts once it has left the screen; with 6
	 * lines and lineHeight 12 the limit is 72 + 160 - 24 = 208.
	 */
	private void updateAbout() {   
		switch (screen){   
		case 10:   
			scrollOffset += 2;   
			if (scrollOffset > aboutLines.length * lineHeight + 160 - 2 * lineHeight) {   
				scrollOffset = 0;   
			}   
		}
	}
	/**
	 * Screens 0 to 4 form a ring (new game, continue, help, about, exit) moved by raw codes 3 and
	 * 4, with continue skipped while hasSave is false. Confirm starts a game with startMode 0 or
	 * 1, opens help (11) or about (10), or clears running; raw code 7 leaves the help and about
	 * screens.
	 */
	private void handleMenuKey(int key) {
		switch (screen) {   
		case 0:
			if (key == 3 || key == Canvas.KEY_NUM4) {   
				screen = 4;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 4 || key == Canvas.KEY_NUM6) {   
				if(hasSave){screen = 1;} else {screen = 2;}   
				frameCounter = 0;   
				return;   
			}   
			if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
				startMode = 0;     //0:新游戏 1:继续游戏   
				initStage(); //新游戏初始化   
				releaseLogo();   
			}   
			return;   
		case 1:   
			if (key == 3 || key == Canvas.KEY_NUM4) {   
				screen = 0;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 4 || key == Canvas.KEY_NUM6) {   
				screen = 2;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
				startMode = 1;
				initStage();
				releaseLogo();   	
			}   
			return;   
		case 2:   
			if (key == 3) {   
				if(hasSave){screen = 1;} else {screen = 0;}   
				frameCounter = 0;   
				return;   
			}   
			if (key == 4) {   
				frameCounter = 0;   
				screen = 3;   
				return;   
			}   
			if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
				screen = 11;   
				setupList(helpLines);   
			}   
			return;   
		case 3:   
			if (key == 3) {   
				screen = 2;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 4) {   
				screen = 4;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
				screen = 10;   
				setupList(helpLines);   
			}   
			return;   
		case 4:   
			if (key == 3) {   
				screen = 3;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 4) {   
				screen = 0;   
				frameCounter = 0;   
				return;   
			}   
			if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
				running = false;   
			}   
			return;   
		case 10:   
			if (key == 7) {   
				screen = 3;   
				scrollOffset = 0;   
				return;   
			}   
			return;   
		case 11:   
			// Help scrolling keeps menuTop between 0 and helpLines.length - menuVisible so
			// paintListPanel never indexes past the list.
			if (key == 1) {   
				if (menuTop > 0) {   
					menuTop--;   
					return;   
				}   
				return;   
			}   
			if (key == 2) {   
				if (menuTop + menuVisible < helpLines.length) {   
					menuTop++;   
					return;   
				}   
				return;   
			}   	   
			if (key == 7) {   
				screen = 2;   
				return;   
			}   
			return;   
		}   
	}
	
    /**
     * The logo is freed once a game starts; enterMenu loads it again when the player returns.
     */
    private void releaseLogo()   
    {   
        frameCounter = 0; 
        logoImage = null;   
    }
    
	/**
	 * Resets game state for both new and continued games: party slot 0 becomes the hero at (144,
	 * 288) facing 1, flags get 250 slots, and every openedIds slot is set to -1 to mark it free.
	 * Mode 3 makes the next frame run updateLoading.
	 */
	private void initStage() {
		worldVisible = false;
		frameCounter = 0;
		attackMode=0;
		heroActive=true;
		turnTally = 0;
		idBase=0;
		gold=50;
		condResult = false;
		actors = new Actor[3];
		heroStates = new int[1];
		heroStates[0] = 0;
		actors[0] = (hero=new Actor(this, GameData.baseStats[0], 144, 288, 1));
		flags = new byte[250];
		itemCounts = new int[3];
		enemyList = new Vector();
		for (int i = 0; i < openedIds.length; i++)
			openedIds[i] = -1;
		mode = 3;
	}

	/**
	 * A continued game goes straight to the map (subMode 1); a new game first plays the intro.
	 */
	private void startStage() {
		mode = 4;
		if (startMode == 1) {
			subMode = 1;
		} else {
			startIntro();
		}
		frameCounter = 0;
	}

	/**
	 * Level 0 is the first load after the menu, level 1 a reload after stageIndex changes, level 2
	 * starts the map view.
	 */
	private void enterStage(int level) {
		switch (level) {
		case 0:
			//新游戏时进入的关卡
			if (startMode == 0) {
				// A new game loads stage 1 here; finishIntro later switches to stage 0 through
				// beginLoad.
				stageIndex = 1;//加载主地图第一关关卡
				loader.loadLevel(stageIndex);
				cameraX = hero.x;
				cameraY=hero.y;
			} else {
				//读取存档进入的关卡
				loadGame();
				loader.loadLevel(stageIndex);
				cameraX = hero.x;
				cameraY = hero.y;
				// Marks objects opened in an earlier session: for stage 2, openedIdEnds gives 2
				// and 4, so slots openedIds[2] and openedIds[3] are checked and each kind-0 enemy
				// whose id matches gets direction 1. Stage 0 is skipped because it has no previous
				// entry to start from.
				if (stageIndex != 0) {
					int n = openedIdEnds[stageIndex] -openedIdEnds[stageIndex - 1];
					for (int s = 0; s < n; s++) {
						for (int i=0; i<enemyList.size();i++) {
							Enemy o = (Enemy)enemyList.elementAt(i);		
							if (o.kind == 0) {			
								if (o.id == openedIds[openedIdEnds[stageIndex - 1] + s]) {
									o.direction = 1;				
                              	}		           
							}
						}
					}
				}
			}
			// Must follow loadLevel, which decides loader.usedImages; centerOn then places the
			// view on the hero.
			loadMapTiles();
			loader.centerOn(hero.x, hero.y);
			setScript(stageIndex);
			// Loading is synchronous, so the flag is already true when updateLoading or
			// updateLoadWait checks it.
			loadFinished = true;
			return;
		case 1:
			//加载地图
			loader.loadLevel(stageIndex);
			loadMapTiles();
			// Resets the T counter so timed conditions count again on the new map.
			turnTally=0;
			//标记已经打开过的对象
			if (stageIndex != 0) {
				int n =  openedIdEnds[stageIndex] - openedIdEnds[stageIndex - 1];
				for (int s = 0; s < n; s++) {
					for (int i=0; i<enemyList.size();i++) {
						Enemy o = (Enemy)enemyList.elementAt(i);		
						if (o.kind == 0) {			
							if (o.id == openedIds[openedIdEnds[stageIndex - 1] + s]) {
								o.direction = 1;				
                        	}		           
						}
					}
				}
			}
			setScript(stageIndex);
			loadFinished = true;
			return;
		case 2:
			mapView.start(battleType);
			loadFinished=true;
		}
	}
    /**
     * Calls enterStage(0) on the first loading frame; since that load finishes synchronously, the
     * stage starts in the same frame.
     */
    private void updateLoading() {
    	enterStage(0);
		if (loadFinished) {
			frameCounter = 0;
			loadFinished = false;
			startStage();
		}
	}

	private static void paintLoading(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0); //黑色
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xFFFFFF);
		g.drawString("载入中...", 128 / 2, 130, Graphics.TOP | Graphics.HCENTER);
	}
	/**
	 * Scrolling 3 pixels a frame for introHeight frames moves the text by its full height: 11
	 * lines at lineHeight 15 give introHeight 55 and 165 pixels of scroll.
	 */
	private void startIntro() {
		frameCounter = 0;
		heroActive = false;
		worldVisible = true;
		introHeight = introLines.length * lineHeight / 3;
		subMode = 0;
	}

	/**
	 * Switches to stage 0 and loads it; beginLoad then hands over to the load-wait screen.
	 */
	private void finishIntro() {
		frameCounter = 0;
		stageIndex = 0;
		heroActive = true;
		scrollOffset = 0;
		beginLoad();
	}
	
	private void handleIntroKey(int key) {
		if (key == 6 || key == 5 || key == KEY_NUM5)
			finishIntro();
	}

	/**
	 * After scrolling stops the text holds for 30 more frames before the game starts, unless
	 * confirm skips ahead.
	 */
	private void updateIntro() {
		frameCounter++;
		if (frameCounter <= introHeight)
			scrollOffset += 3;
		if (frameCounter >= introHeight + 30)
			finishIntro();
	}

	private void paintIntro(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 128, 160);
		g.fillRect(0, 0, 128, 160);
		// The intro text shows only in the lower band from y 95 to the bottom.
		g.setClip(0, 95, 128, 65);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		int y = 160 - scrollOffset;
		for (int i = 0; i < introLines.length; i++)
			g.drawString(introLines[i], 128 / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Raw code 7 opens battle view 10, which returns to the map when closed; the pound key saves
	 * the game.
	 */
	private void handleWorldKey(int key) {
		if (key == 7)
			openBattle(10);
		//#键存档
		if (key == '#'){
			saveGame();
		}
	}

	/**
	 * While fightActive and the world is shown, the frame only runs the fade: fadeStep climbs from
	 * -7 until fadeStep * 16 reaches 128 (15 frames), then is reset and normal play resumes next
	 * frame.
	 */
	private void updateWorld() {
		if (fightActive && worldVisible) {
			if (fadeStep*16 < 128) {
				fadeStep++;
				return;
			}
			fadeStep = -7;
			subMode = 1;
			fightActive = false;
			return;
		}
		nearObject = false;
		// runScript may start a script line and switch to subMode 5, but the rest of this frame
		// still runs.
		runScript();
		if(heroActive){
			hero.update();
			cameraX = hero.x;
			cameraY = hero.y;				
		}
		if (!dialogActive) {		
			for (int i=0; i<enemyList.size();i++) {
				Enemy o = (Enemy) enemyList.elementAt(i);
				// An object can be opened only on a stage with a segment in openedIds (its two
				// bounds differ), only if it is kind 0 and only while its direction is 0.
				if (stageIndex!=0&&openedIdEnds[stageIndex]!=openedIdEnds[stageIndex-1]&&o.kind == 0&&o.direction==0) {
                    // The hero must be within 8 pixels of the 16x16 object, from o.x - 8 to o.x +
                    // 24, and must face its center.
                    if(inRect(hero.x,hero.y,o.x -8,o.y-8,o.x +8+16,o.y+8+16)){
	                    if(checkDirection(hero.x,hero.y,o.x+8,o.y+8,hero.direction)){
                            nearObject = true;
	                        // Opening sets direction 1, adds 50 to 149 gold through applyEffect
	                        // (kind 1, shown as a notice) and stores the id in the first free slot
	                        // of the stage's segment; on stage 1, if slot 0 is taken, k ends at 1.
	                        if (isKeyHeld(512) || isKeyHeld(65536) || isKeyHeld(262144))
	                        {
	                            o.direction=1;
	                            nearObject = false;
	                            effectValue = Math.abs(random.nextInt())%100+50;                          
	                    		effectSign = 0;      	
	                    		effectKind = 1;      	
	                    		effectCount = 0;
	                    		applyEffect();   
	                    		int k=0;
	                            while(openedIds[openedIdEnds[stageIndex-1]+k]!=-1) 
	                            	k++;//只计算同一地图的敌人数量,不包括前面地图的同样敌人
	                            openedIds[openedIdEnds[stageIndex-1]+k]=(byte) o.id;
	                        }
	                    }
                    }
				}
				o.update();			
			}
			// When this stage allows random encounters and spawnTimer has reached 50, 1 to 3
			// enemies start a map battle; attackMode 0 gives type 0 and 1 gives type 3, while
			// other values leave the new array's zeros.
			if (randomEncounters[stageIndex]&&spawnTimer >= 50) {//随机遇敌
					int n = Math.abs(random.nextInt())%3+1;//遇敌数量随机
					spawnTypes = new int[n];
					switch(attackMode){
					case 0:
						for (int i = 0; i < n; i++) {
							spawnTypes[i] = 0;		        		
		        		}
						break;
					case 1:
						for (int i = 0; i < n; i++) {
							spawnTypes[i] = 3;		        		
		        		}
						break;
					}
					enterMapView(0);
			}			
		}			
	}

	/**
	 * Without worldVisible only the black background shows, which is how the screen stays dark
	 * between a fade out and the next V condition.
	 */
	private void paintWorld(Graphics g) {
		if (fightActive && worldVisible) {
			paintFadeInView(g);
			return;
		}
		if (worldVisible)			
			loader.paint(g, cameraX, cameraY);		
	}
	
	/**
	 * Drawn instead of any screen while paused is set by hideNotify.
	 */
	private static void paintPaused(Graphics g)   
    {   
        fillScreen(g,0x000083);   
        g.setColor(0xFFFF00);// 设置暂停颜色：黄色   
        g.setFont(font);   
        g.drawString("暂停", 128 / 2, 60, Graphics.TOP | Graphics.HCENTER);// 设置暂停位置： 屏幕上方   
        g.drawString("返回游戏", 5, 155, Graphics.BOTTOM | Graphics.LEFT);   
    }

	/**
	 * The win screen returns to the menu on its own after 40 frames or on any key.
	 */
	private void updateWin() {
		frameCounter++;
		if (frameCounter >= 40) {
			enterMenu();
			frameCounter = 0;
		}
	}

	private void paintWin(Graphics g) {
		g.setClip(0, 0, 128, 160);
		g.setColor(0);
		g.fillRect(0, 0, 128, 160);
		g.setColor(0x00FF00);
		g.setFont(font);
		// The message is drawn only on frames that are multiples of 5, so it blinks.
		if (frameCounter % 5 == 0)
			g.drawString("恭喜通关！", 128 / 2, 100, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0xFF0000);
		g.setFont(font);
		g.drawString("按任意键返回主菜单", 128 / 2, 130, Graphics.TOP | Graphics.HCENTER);
	}

	private void handleWinKey(int key) {
		if (key != 0)
			enterMenu();
	}

	/**
	 * Records the id so returnToMenu knows where to go when the battle view closes.
	 */
	private void openBattle(int id) {
		battleId = id;
		battle.open(battleId);
		subMode = 4;
		nearObject = false;
	}

	/**
	 * Id 10, opened from the map by key, returns to walking; any id opened by the J command
	 * returns to the script runner so the script goes on.
	 */
	public final void returnToMenu() {
		if (battleId == 10) {
			subMode = 1;
		} else {
			subMode = 5;
		}
		frameCounter = 0;
	}

	/**
	 * The battle view consumes the key and answers -1 when it closes.
	 */
	private void handleBattleKey(int key) {
		if (battle.handleKey(key) == -1) {
			returnToMenu();
		}
	}

	private void paintBattle(Graphics g) {
		battle.paint(g);
	}

	/**
	 * battleType 0 is a random encounter and 1 a scripted one; onMenuResult uses it to choose
	 * where to return.
	 */
	private void enterMapView(int type) {
		battleType = type;
		mapView.start(battleType);
		subMode = 6;
		spawnTimer = 0;
	}
	
	/**
	 * Called with the map view's result. A win returns to the map after a random fight or resumes
	 * the script after a scripted one; a loss resumes the script only for scripted battle 3 (with
	 * battleOutcome 2), otherwise it shows the return prompt. Afterwards, while moneyLevel is
	 * below 4, mode 20 shows the unlock prompt.
	 */
	public final void onMenuResult(boolean result) {
		if (result) {
			if (battleType == 0) {
				subMode = 1;
			} else {
				if (scriptedBattle == 3) {   
					battleOutcome = 1;   
				}
				subMode = 5;
			}
		} else {
			if (scriptedBattle == 3) {   
				battleOutcome = 2;   
				subMode = 5;   
			} else {   
				startReturnPrompt();   
			}
		}
		frameCounter = 0;
		if(moneyLevel<4){
			mode = 20;
			payState = 1;
		}
	}

	/**
	 * The map view is not updated while its revive prompt is shown.
	 */
	private void updateMapView() {
		if (!payShown)mapView.update();
	}
	private void paintMapView(Graphics g) {
		if (payShown) {
			paintPayStateAlt(g);
			return;
		}
		mapView.paint(g);
	}
	/**
	 * With the revive prompt up, keys go to the pay handlers with type 12; otherwise the key is
	 * stored for the map view to read on its own update.
	 */
	private void handleMapKey(int key) {
		if (payShown) {
			switch (payState) {
			case 1:
				handlePayKey(key, (byte) 12);
				break;
			case 27:
				handlePayAccept(key);
				break;
			case 28:
				handlePayScroll(key);
				break;
			case 29:
				handlePayDone(key);
				break;
			case 30:
				handlePayRetry(key, (byte) 12);
				break;
			}
			return;
		}
		mapView.key=key;
	}

	/**
	 * Starts running the matched script line in subMode 5; walking is reset and any camera focus
	 * cleared.
	 */
	private void beginDialog() {
		dialogActive = true;
		hero.walkStep = 0;
		frameCounter = 0;
		focusActive = false;
		subMode = 5;
	}

	private void endDialog() {
		frameCounter = 0;
		dialogActive = false;
	}

	/**
	 * Runs the fade first, as updateWorld does. Then a script command executes only when no moves
	 * are running and no wait is pending, one per call; the camera follows a focused enemy and
	 * moving actors are stepped until actionCount reaches zero.
	 */
	private void updateCutscene() {
		if (fightActive && worldVisible) {
			if (fadeStep*16 < 128) {
				fadeStep++;
				return;
			}
			fadeStep = -7;
			subMode = 5;
			fightActive = false;
			return;
		}

		if (!actorsMoving&&waitFrames == 0) {
			executeScript();
		} else if (waitFrames>0) {
				waitFrames--;
		}
		if (focusActive) {
			cameraX = focusEnemy.x;
			cameraY = focusEnemy.y;
		}	
		if(actorsMoving){
			if(heroMoved)
				hero.update();
			for (int i=0;i<enemies.size();i++) {
				Enemy o= (Enemy)(enemies.elementAt(i));
				o.update();
			}
		}
		if(actionCount==0){enemies.removeAllElements();actorsMoving=false;}
	}

	private void paintCutscene(Graphics g) {
		if (fightActive && worldVisible){
			paintFadeInView(g);
			return;
		}
		loader.paint(g, cameraX, cameraY);
	}

	/**
	 * Splits the chosen dialog entry at each '&': "100AB&200CD&" gives the two lines "100AB" and
	 * "200CD". Text after the last '&' is dropped, so each line must end with one.
	 */
	private void parseDialog() {
		dialogCount = 0;
		dialogWord = 0;
		dialogPos = 0;
		frameCounter = 0;
		textPage = 0;// 默认：第一页
		dialogText = dialogTable[dialogIndex];//dialogIndex为要显示的对话的顺次; dialogText为要显示的对话
		for (int i = 0; i < dialogText.length(); i++)
			if (dialogText.charAt(i) == '&')
				dialogCount++;// &为换行符，dialogCount表示本对话框有多少行
		dialogLines = new String[dialogCount];// 要显示的对话文本的每一行
		for (int i = 0; i < dialogText.length(); i++)
			if (dialogText.charAt(i) == '&') {
				dialogLines[dialogWord] = dialogText.substring(dialogPos, i);// 读入一行文本，格式：
				// 对话框起始位置+一个三位数代表的对话
				dialogWord++;
				dialogPos = i + 1;
			}
	}

	/**
	 * For a multi-line box the first character of a line gives boxLayout and the text starts at
	 * the fourth: "200CD" becomes layout 2 with text "CD", wrapped to 108 pixels. A single-line
	 * box shows dialogLines[0] as it is.
	 */
	private void startScriptLine() {
		nearObject = false;
		parseDialog();
		if (boxMode == 0) {
			boxLayout = Integer.parseInt(dialogLines[frameCounter].substring(0, 1));//frameCounter为当前行数即dialoglines[]的下标，
			//截取要显示的对话框的显示位置
			dialogLines[frameCounter].substring(1, 3);// 结果未使用
			dialogLines[frameCounter] = dialogLines[frameCounter].substring(3);//去掉对话框显示类型
			wrapLines = wrapText(dialogLines[frameCounter], 108);			//文本框类型及显示位置判断，分行文本		
		}
		subMode = 7;
	}

	/**
	 * With charWidth 12, 108 pixels hold 9 characters: 20 characters give 3 lines ([0,9), [9,18),
	 * [18,20)) and, at two lines a page, 2 pages. The last line takes whatever remains.
	 */
	private String[] wrapText(String text, int width) {//按自动换行规则分行文本
		int charsPerLine = width / charWidth;
		if (text.length() % charsPerLine == 0) {
			wrapCount = text.length() / charsPerLine;// wrapCount为总的行数
		} else {
			wrapCount = text.length() / charsPerLine + 1;
		}
		if (wrapCount % 2 == 0) {
			wrapPages = wrapCount / 2;// wrapPages为总的页数,一页显示2行文字
		} else {
			wrapPages = wrapCount / 2 + 1;
		}
		String[] lines = new String[wrapCount];
		for (int i = 0; i < wrapCount; i++)
			if (i == wrapCount - 1) {
				lines[i] = text.substring(charsPerLine * i);// 最后一行取剩余文字
			} else {
				lines[i] = text.substring(charsPerLine * i, charsPerLine
						* (1 + i));
			}
		return lines;
	}

	/**
	 * Returns to the script runner, which continues with the rest of the line.
	 */
	private void finishScript() {
		subMode = 5;
		frameCounter = 0;
		nearObject = false;
	}

	/**
	 * A single-line box closes itself once frameCounter passes 15, about 1.3 seconds; a multi-line
	 * box waits for keys.
	 */
	private void updateWait() {
		if (boxMode == 1)
			frameCounter++;
		if(frameCounter>15)finishScript();
	}

	/**
	 * Down or confirm turns the page; on the last page it moves to the next dialog line, parsing
	 * its layout prefix again, or closes the box after line dialogCount - 1.
	 */
	private void handleScriptKey(int key) {
		if (boxMode == 0) {
			if (key == 2 || key == KEY_NUM8 || key == 6 || key == 5
					|| key == Canvas.KEY_NUM5) {
				if (textPage == wrapPages - 1)
					pageWaitDone = true;
				else
					textPage++;
				if (pageWaitDone) {
					pageWaitDone = false;
					if (frameCounter == dialogCount - 1)
						finishScript();
					else {// 本次对话框的显示结束，下一行如果有的话继续显示
						frameCounter++;
						textPage = 0;

						boxLayout = Integer.parseInt(dialogLines[frameCounter]
								.substring(0, 1));
						dialogLines[frameCounter].substring(1, 3);
						dialogLines[frameCounter] = dialogLines[frameCounter]
								.substring(3);
						wrapLines = wrapText(dialogLines[frameCounter], 108);
					}
				}
			}
		}
		if (boxMode == 1) {
			if (key == 2 || key == KEY_NUM8 || key == 6 || key == 5
					|| key == Canvas.KEY_NUM5) {
				finishScript();
			}
		}
	}

	/**
	 * Draws the text four times offset by one pixel in the outline color, then once on top in the
	 * fill color.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int outlineColor, int fillColor, int anchor) {
		g.setFont(font);
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.setColor(fillColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The map is drawn under the box so the scene stays visible during dialog.
	 */
	private void paintScript(Graphics g) {
		loader.paint(g, cameraX, cameraY);
		g.setClip(0, 0, 128, 160);
		switch (boxMode) {//boxMode为对话框类型
		case 0:
			paintTextPage(g, textPage);
			return;
		case 1:
			paintPanel(g, 0, 50);
			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFFF);
			g.drawString(dialogLines[0], 128 / 2, 50 + 15, Graphics.TOP
					| Graphics.HCENTER);
			return;
		}
	}

	/**
	 * Applies the prepared effect at once and switches to the notice screen: kind 0 adds or
	 * removes effectCount of item effectValue, kind 1 adds or takes gold, kind 2 puts party slot
	 * effectValue in or out of heroStates.
	 */
	private void applyEffect() {
		frameCounter = 0;
		if (effectKind == 0) {
			if (effectSign == 0) {
				itemCounts[effectValue] += effectCount;
			} else {
				itemCounts[effectValue] -= effectCount;
			}
		}
		if (effectKind == 1) {      
			if (effectSign == 0) {      
				gold = gold + effectValue;      
			}else{      
				gold = gold - effectValue;      
			}      
		}
		if (effectKind == 2) {
			if (effectSign == 0) {
				heroStates[effectValue] = effectValue;
			} else {
				heroStates[effectValue] = -1;
			}
		}
		subMode = 9;
	}

	private void finishEffect() {
		subMode = 5;
		frameCounter = 0;
	}

	/**
	 * Party changes (kind 2) end at once with no notice; item and gold notices last 20 frames or
	 * until confirm.
	 */
	private void updateEffect() {
		frameCounter++;
		if (effectKind == 2)
			finishEffect();
		if (frameCounter >= 20)
			finishEffect();
	}

	private void handleEffectKey(int key) {
		if (key == 6 || key == KEY_NUM5 || key == 5)
			finishEffect();
	}

	private void paintEffect(Graphics g) {
		g.setClip(0, 0, 128, 160);
		loader.paint(g, cameraX, cameraY);

		// Kind 2 paints no panel, matching its immediate end in updateEffect.
		if (effectKind == 0) {
			paintPanel(g, 0, 50);
			g.setColor(0xFFFFFF);
						
			if (effectSign == 0) {   
    	        g.drawString("获得" + GameData.itemNames[effectValue]+" "+effectCount+"个", 128 / 2, 50 + 15, Graphics.TOP | Graphics.HCENTER);   
    	    }   
			if (effectSign == 1) {			
			    g.drawString("失去" + GameData.itemNames[effectValue]+" "+effectCount+"个", 128 / 2, 50 + 15, Graphics.TOP | Graphics.HCENTER); 
			}
		}
		if (effectKind == 1) {      
			paintPanel(g, 0, 50);   
			g.setColor(0xFFFFFF);
	       
			if (effectSign == 0) {   
			    g.drawString("获得金钱"+effectValue+"两", 128 / 2, 50 + 15, Graphics.TOP | Graphics.HCENTER);   
			}   
			if (effectSign == 1) {
			    g.drawString("花费金钱"+effectValue+"两", 128 / 2, 50 + 15, Graphics.TOP | Graphics.HCENTER);   
			}   
		    }   
	}
	
	/**
	 * subMode is set to 12 before the synchronous load, so the next frame's updateLoadWait finds
	 * loadFinished and returns to the script runner, which goes on with the rest of the line on
	 * the new map.
	 */
	private void beginLoad() {
		subMode = 12;
		frameCounter = 0;
		spawnTimer = 0;
		idBase = 0;
		worldVisible = false;
		enterStage(1);
	}

	private void finishLoad() {
		subMode = 5;
		frameCounter = 0;
	}

	// 等待加载完成
	private void updateLoadWait() {
		if (loadFinished) {
			frameCounter = 0;
			loadFinished = false;
			finishLoad();
		}
	}

	private void paintLoadScreen(Graphics g) {
		paintLoading(g);
	}

	private void startMoveCamera() {
		subMode = 15;
	}

	private void finishMoveCamera() {
		subMode = 5;
		frameCounter = 0;
	}

	/**
	 * Moves each axis 4 pixels a frame and snaps when closer than that: from 100 to 110 it goes
	 * 104, 108, then 110. The equality test runs first, so the pan ends on the frame after
	 * arrival.
	 */
	private void updateMoveCamera() {
		if (cameraX == targetX && cameraY == targetY) {
			finishMoveCamera();
		}
		if (Math.abs(targetX - cameraX) < moveSpeed) {
			cameraX = targetX;
		} else {
			cameraX = (targetX > cameraX) ? cameraX + moveSpeed : cameraX
					- moveSpeed;
		}
		if (Math.abs(targetY - cameraY) < moveSpeed) {
			cameraY = targetY;
		} else {
			cameraY = (targetY > cameraY) ? cameraY + moveSpeed : cameraY
					- moveSpeed;
		}
	}

	private void paintMapCamera(Graphics g) {
		loader.paint(g, cameraX, cameraY);
	}

	/**
	 * The id is not used; credits always scroll the intro text.
	 */
	private void startCredits(int id) {
		subMode = 13;
		frameCounter = 0;
	}

	private void finishCredits() {
		subMode = 5;
		frameCounter = 0;
	}

	private void handleCreditsKey(int key) {
		if (key == 6 || key == KEY_NUM5 || key == 5)
			finishCredits();
	}

	private void paintCredits(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, 128, 160);
		g.setColor(0xFFFFFF);
		g.setFont(font);
		// The text starts at y = 160 - frameCounter, so it rises as updateCredits adds 2 a frame
		// for 80 frames.
		int y = 160 - frameCounter;
		for (int i = 0; i < introLines.length; i++) {
			g
					.drawString(introLines[i], 128 / 2, y + i * lineHeight,
							Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	private void updateCredits() {
		frameCounter += 2;
		if (frameCounter >= 160) {
			finishCredits();
		}
	}

	private void startFade() {
		frameCounter = 0;
		subMode = 17;
	}

	private void paintFadeOutView(Graphics g) {
		loader.paint(g, cameraX, cameraY);
		paintFadeOutBars(g);
	}

	/**
	 * Runs the wipe over 15 frames, then hides the world so it stays black until a V condition or
	 * a fade in shows it again.
	 */
	private void updateFadeOut() {		
    	if (fadeStep*16 < 128) {
    		fadeStep++;
    	}else{    		
    		fadeStep = -7;
    		subMode = 5;
			worldVisible = false;            
    	}
	}

	/**
	 * Makes the world visible right away and lets the bars uncover it.
	 */
	private void startFadeIn() {
		frameCounter = 0;
		worldVisible = true;
    	subMode = 18;
	}

	private void paintFadeInView(Graphics g) {
		loader.paint(g, cameraX, cameraY);
		paintFadeInBars(g);
	}
	
	private void updateFadeIn() {
		if (fadeStep*16 < 128) {
    		fadeStep++;
    	}else{
    		fadeStep = -7;
    		subMode = 5;
    	}		
	}

	/**
	 * For each 16-pixel row, covers everything left of fadeStep * 16 and draws eight squares
	 * shrinking from 16 to 2 pixels to its right; at fadeStep 0 the solid part is empty, and at 8
	 * it spans all 128 pixels.
	 */
	private void paintFadeOutBars(Graphics g) {
    	g.setClip(0, 0, 128, 160);
    	int i = 0;		//竖排初始位置
    	int wid;	//矩形的边长
    	for (int j=0; j<11; j++) {
    		wid = 16;
    		for (i=0; i<8; i++) {
    			g.setColor(0);
    			g.fillRect((i+fadeStep)*16, j*16,wid,wid);
    			wid -= 2;		
    			if (wid <= 0) {wid = 0;}
    		}
    		g.setColor(0);
    		g.fillRect(0, j*16, fadeStep*16,16);
    	}
    }
	
	/**
	 * Draws the opposite pattern: parts of each cell growing as wid shrinks, and solid black from
	 * column 7 + fadeStep to the right edge, so the picture is uncovered from left to right as
	 * fadeStep rises.
	 */
	private void paintFadeInBars(Graphics g) {
    	g.setClip(0, 0, 128, 160);
    	int i = 0;
    	int wid;
    	for (int j=0; j<11; j++) {
    		wid = 16;
    		for (i=0; i<8; i++) {
    			//填充类似竖式条形,由浅入深
    			g.setColor(0);
    			g.fillRect((i+fadeStep)*16+wid, j*16,16-wid,16);
    			g.fillRect((i+fadeStep)*16, j*16+wid,16,16-wid);
    			g.fillRect((7+fadeStep)*16,j*16,128-(7+fadeStep)*16 , 16);
    			wid -= 2;		
    			if (wid <= 0) {wid = 0;}
    		}
    	}
    }

	private void startReturnPrompt() {
		frameCounter = 0;
		subMode = 19;
	}

	private void handleReturnKey(int key) {
		if (key != 0)
			enterMenu();
	}

	/**
	 * Only sets clip rectangles and draws nothing; the last call leaves the clip at (x, y) with
	 * width width + x and height height.
	 */
	private static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// 只依次设置边框各块的裁剪区域
		g.setClip(x, y, width, height);
		int cols = (width + x - 42) / 21 + 1;
		for (int i = 0; i < cols; i++) {
			g.setClip(x + 21 + 21 * i, y, 21, 17);
			g.setClip(x + 21 + 21 * i, y + height - 17, 21, 17);
		}
		int rows = (height - 34) / 17 + 1;
		for (int i = 0; i < rows; i++) {
			g.setClip(x, y + 17 + 17 * i, 3, 21);
			g.setClip(width + x - 3, y + 17 + 17 * i, 3, 21);
		}
		g.setClip(x, y, 21, 17);
		g.setClip(width + x - 21, y, 21, 17);
		g.setClip(x, y + height - 17, 21, 17);
		g.setClip(width + x - 21, y + height - 17, 21, 17);
		g.setClip(x, y, width + x, height);
	}

	/**
	 * Transform 0 clips to the target rectangle and shifts the whole image so the source region
	 * falls inside it; codes 1 to 5 map to Sprite rotations and mirrors for drawRegion, and any
	 * other value is passed on unchanged. The clip is reset to the full screen afterwards.
	 */
	public static void drawImageRegion(Graphics g, Image sourceImage, int x_src, int y_src, int width, int height, int x, int y, int anchor,int transform){
		
		if(transform==0){
			g.setClip(x,y,width,height);
			g.drawImage( sourceImage,x-x_src,y-y_src,anchor);	
			g.setClip(0,0,128,160);
		}else{
			if(transform==1)
				transform=Sprite.TRANS_ROT270;
			else if(transform==2)
				transform=Sprite.TRANS_ROT180;
			else if(transform==3)
				transform=Sprite.TRANS_ROT90;
			else if(transform==4)
				transform=Sprite.TRANS_MIRROR;
			else if(transform==5)
				transform=Sprite.TRANS_MIRROR_ROT180;	
			g.setClip(x,y,width,height);
			g.drawRegion(sourceImage, x_src, y_src, width, height, transform, x, y, anchor);
			g.setClip(0,0,128,160);
		}
	}
	private static void paintReturnPrompt(Graphics g) {
		g.setClip(0,0,128,160);
		g.setColor(0); // 黑色
		g.fillRect(0, 0, 128, 160);
		g.setColor(0xFF0000); // 设置提示语为红色
		g.setFont(font);
		g.drawString("任意键返回菜单", 128 / 2, 40, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The counter only rises to 66; the prompt itself waits for any key in handleReturnKey.
	 */
	private void updateReturnPrompt() {
		if (frameCounter <= 64) {
			frameCounter += 2;
		}
	}
	

	private void startChoice() {
		parseDialog();
		subMode = 14;
		frameCounter = 0;
	}

	private void finishChoice() {
		subMode = 5;
		frameCounter = 0;
	}

	/**
	 * The answer is applied on the next update: 0 or 1 is added to the current line's flag, which
	 * later E conditions can test.
	 */
	private void updateChoice() {
		if (confirmPressed) {
		    confirmPressed = false;		    
		    flags[flagIndex] += (byte) selectIndex;		    
		    finishChoice();		    
		}
	}

	/**
	 * Left or right (raw 3, 4 or digits 4, 6) toggles the selection; confirm only sets a flag for
	 * updateChoice.
	 */
	private void handleChoiceKey(int key) {
		if (key == 3 || key == 4 || key == KEY_NUM4 || key == KEY_NUM6)
			selectIndex = (selectIndex == 0) ? 1 : 0;
		if (key == 6 || key == KEY_NUM5 || key == 5)
			confirmPressed = true;
	}	
    private void paintChoice(Graphics g) {		
		loader.paint(g, cameraX, cameraY);
		paintPanel(g, 0, 50);
		g.setColor(0xffffff);
		// The selected answer is drawn in red and the other in white.
		g.drawString(dialogLines[0], 10, 60, 0);
		if (selectIndex == 0) {
	    	g.setColor(0xff0000);
	    	g.drawString(dialogLines[1], 20, 60+lineHeight, 0);
	    	g.setColor(0xffffff);
	    	g.drawString(dialogLines[2], 100, 60+lineHeight, 0);
		 }else{
	    	g.setColor(0xffffff);
	    	g.drawString(dialogLines[1], 20, 60+lineHeight, 0);
	    	g.setColor(0xff0000);
	    	g.drawString(dialogLines[2], 100, 60+lineHeight, 0);
	    }
	}
    
	/**
	 * Returns null and prints the name when the resource cannot be read, so callers receive null
	 * rather than an exception.
	 */
	private static Image loadImage(String imageName) {
		Image img = null;
		try {
			img = Image.createImage("/" + imageName + ".png");
		} catch (IOException e) {
			System.out.print("LOAD Image error.........");
			System.out.print(imageName);
		}
		return img;
	}

	/**
	 * /1.bin stores one image per index, each as an int length followed by its bytes, starting at
	 * mapOffsets[index]. For usedImages {1, 3} it skips 486 bytes, reads image 1 and sets pos to
	 * 851, then skips 499 bytes and reads image 3. usedImages must be ascending, because the skip
	 * length is the gap from pos; read errors are ignored.
	 */
	private void loadMapTiles() {
		ResourceLoader.images = new Image[mapOffsets.length];
		int pos = 0;
		InputStream is = getClass().getResourceAsStream("/1.bin");
		DataInputStream dis = new DataInputStream(is);
		try {
			for (int i=0; i<loader.usedImages.length; i++) {
				// determine how much to skip
				dis.readFully(new byte[mapOffsets[loader.usedImages[i]] - pos]);
				if (loader.usedImages[i] >= mapOffsets.length - 1) {
				} else {
					pos = mapOffsets[loader.usedImages[i] + 1];
				}
				int len = dis.readInt();
				byte[] data = new byte[len];
				// read n bytes
				dis.readFully(data);
				ResourceLoader.images[loader.usedImages[i]] = Image.createImage(data, 0, data.length);
			}
			loader.buildTiles();
		} catch (IOException e) {
		} finally {
			// close the input streams
			try {
				dis.close();
				is.close();
			} catch (IOException e) {
			}
		}
		
	}

	private void setScript(int level) {// 加载某一关的关卡脚本

		int n = scripts[level].length;
		scriptLines = new String[n];		
		for(int i=0;i<n;i++){
			scriptLines[i]=scripts[level][i];
		}
		scriptBase = scriptBases[level];
		lineStart = 0;
		lineCursor = 0;
		if (dialogSizes[stageIndex] != 0) {
			loadDialog(level);
		}
	}

	/**
	 * Scans from lineCursor for the first line whose condition holds, sets its flag slot, keeps
	 * the text after '@' as the action string and starts the runner; the next scan begins after
	 * that line and wraps to lineStart at the end. Every line needs an '@', or the search runs off
	 * the string.
	 */
	private void runScript() {
		if (scriptLines == null) {
			return;
		}
		for (int i = lineCursor; i < scriptLines.length; i++) {
			if (checkCondition(i)){
				flagIndex = scriptBase + i;
				lineCursor = i + 1;
				if (lineCursor == scriptLines.length)
					lineCursor = lineStart;
				scriptLine = scriptLines[i];
				int j = 0;
				while (scriptLine.charAt(j) != '@')
					j++;
				scriptLine = scriptLine.substring(j + 1, scriptLine.length());
				beginDialog();
				return;
			}
			if (i == scriptLines.length - 1)
				lineCursor = lineStart;
		}
	}

	/**
	 * Evaluates the text before '@' term by term, from left to right with no precedence: & returns
	 * false at once if the last term failed, | returns true at once if it held. Terms read hex
	 * fields: S battle outcome, V show world, T turn count, E flag equals value, K key class, C
	 * hero inside tile rectangle, U rectangle per enemy, N and X facing an enemy nearby, H gold,
	 * item or party tests.
	 */
	private boolean checkCondition(int idx) {   
        String line = scriptLines[idx];   
        while (true) {   
            char c = line.charAt(0);   

            if (c == '@')   
                return condResult;   
            if (c == '|') { 
				if (condResult) return true;
				line = line.substring(1, line.length());
			} else if (c == '&') {
                    if (condResult) {
                        line = line.substring(1, line.length());
                        continue;
                    } else {
                        return false;
                    }
            } else if (c == 'S') {   
                // "S1" is true when battleOutcome is 1, and then clears it so the same result
                // fires once.
                int b = parseHex(line, 1, 1);   
                if (b == battleOutcome) {   
                    condResult = true;   
                    battleOutcome = -1;   
                } else {   
                    condResult = false;   
                }   
                line = line.substring(2);   
		    } else if (c == 'V' ) {       
                worldVisible = true;           
                condResult = true;       
                line = line.substring(1);         
            }else if(c == 'T'){
                if(turnTally<10)turnTally++;
                int b = parseHex(line,1,2);
                if(turnTally == b){
                    condResult = true;
                }
                else{
                    condResult = false;
                }
                line = line.substring(3);
            }else if(c == 'E'){//等于判断   
                // "E0c1" compares flags[12] with 1; the value has one hex digit, so flags above 15
                // cannot be matched.
                int flag = parseHex(line, 1, 2);   
                int value = parseHex(line, 3, 3);   
                if(flags[flag] == value) {   
                    condResult = true;   
                } else {   
                    condResult = false;   
                }   
                line = line.substring(4);   
            } else if (c == 'K') {
				// Key classes: 1 confirm, 2 down or 8, 3 up, 2, left or 4, 4 right; "K01" is true
				// while a confirm key is held.
				int cmp = parseHex(line, 1, 2);
				if (keyMask == 512 || keyMask == 65536 || keyMask == 262144)
					keyState = 1;
				else if (isKeyHeld(2) || keyMask == 4096)
					keyState = 2;
				else if (isKeyHeld(1) || isKeyHeld(64) || isKeyHeld(4)
						|| keyMask == 256)
					keyState = 3;
				else if (isKeyHeld(8))
					keyState = 4;
				if (keyState == cmp) {
					condResult = true;
					line = line.substring(3);
				} else {
					condResult = false;
					line = line.substring(3);
				}
				keyState = 0;
			}else if(c == 'C'){   
                // Tile fields become pixels including the far tile: "C02000701" tests left 32, top
                // 0, right 128, bottom 32.
                condResult = inRect(hero.x,hero.y,parseHex(line,1,2)*16,parseHex(line,3,4)*16,parseHex(line,5,6)*16+16,parseHex(line,7,8)*16+16);   
                line = line.substring(9);   
            }else if(c == 'U'){   
                // "U" takes an enemy id and a tile rectangle (11 characters); every enemy with
                // that id gets inRange from the result, except kind-0 enemies on stages 2, 14 and
                // 15, which are kept at false.
                int value = parseHex(line,1,2);   
                int heroU = hero.x;   
                int heroV = hero.y;   
                int left = parseHex(line,3,4)*16;
                int top = parseHex(line,5,6)*16;
                int right = parseHex(line,7,8)*16+16;
                int bottom = parseHex(line,9,10)*16+16;
                for (int i = 0;i < enemyList.size();i++) {         								//有多个敌人则要遍历找出要找的敌人
            		Enemy o=(Enemy)enemyList.elementAt(i);
            		if(o.id == value)
            		{
                    	condResult = inRect(heroU,heroV,left,top,right,bottom); 

	                    if(condResult)   {
	                        nearObject = true;
	                    }
	                    
	                    if(stageIndex == 2||stageIndex == 14||stageIndex == 15)
		                {	                       
	                       if(o.kind == 0){	
	                         	o.inRange = false;			           
		            		}	   		            			
		            		else{
		            			o.inRange = condResult;	   
		            		}
		                }else{
		               	   o.inRange = condResult;	   
		                }   
            		}
                }              
                line = line.substring(11);   
               
            }else if(c == 'N'){   
                // "N" takes an enemy id: true when the hero stands within 16 pixels around the
                // first enemy with that id and faces its center; it also sets inRange, except for
                // kind-0 enemies on stage 4.
                condResult = false;   
                int value = parseHex(line,1,2);   
                int heroU = hero.x;   
                int heroV = hero.y;   
                for (int i = 0;i < enemyList.size();i++) {         								//有多个敌人则要遍历找出要找的敌人
            		Enemy o=(Enemy)enemyList.elementAt(i);
            		if(o.id == value)
            		{
            			condResult = inRect(heroU,heroV,o.x-16,o.y-16,o.x+32,o.y+32)&checkDirection(heroU,heroV,o.x+8,o.y+8,hero.direction);  
	
	                    if(condResult)   {
	                        nearObject = true;
	                    }
	                    
	                    if(stageIndex==4&&o.kind==0)
	                    	o.inRange = false;
	                    else
	                    	o.inRange = condResult;	   
	                    break;
                	}else{
                		 condResult = false; 
                	}
                }                      
                line = line.substring(3);   
               
            }else if(c == 'X'){   
                // "X" is the same nearness test as N but leaves inRange untouched.
                condResult = false;   
                int value = parseHex(line,1,2);   
                int heroU = hero.x;   
                int heroV = hero.y;   
                for (int i = 0;i < enemyList.size();i++) {         								//有多个敌人则要遍历找出要找的敌人
            		Enemy o=(Enemy)enemyList.elementAt(i);
            		if(o.id == value)
            		{
            			condResult = inRect(heroU,heroV,o.x-16,o.y-16,o.x+32,o.y+32)&checkDirection(heroU,heroV,o.x+8,o.y+8,hero.direction);  

	                    if(condResult)   
	                        nearObject = true;
	                    break;
            		}else{
                		 condResult = false; 
                	}
                }                      
                line = line.substring(3);   
               
            }else if(c == 'H'){   
                // H2 compares gold with three hex digits, where fff demands 5000; H0 tests
                // itemCounts[a] >= j, as in "H0023" for at least 3 of item 2; H1 tests that party
                // slot a is present.
                int b = parseHex(line,1,1);   
                if(b == 2){   
                    int money = parseHex(line,2,4);   
                    if(money == 4095 && gold >= 5000) {   //4095时要求金钱达到5000
                        condResult = true;   
                    } else if(gold >= money) {   
                        condResult = true;   
                    } else   
                     condResult = false;   
                }   else{   
                	int a = parseHex(line,2,3);   
                    int j = parseHex(line,4,4);   
                	if(b == 0){   
                		if(itemCounts[a] >= j)   
                	    	condResult = true;   
                		else   
                	    	condResult = false;   
                	}else if(b == 1){   
                		if(heroStates[a] == a)   
                	    	condResult = true;   
                		else   
                	    	condResult = false;   
                	}   
               }  
                line = line.substring(5);   
            }
        }   
    }   

	/**
	 * Reads hex digits from start to end inclusive, lowercase a to f only: "0c" gives 0 * 16 + 12
	 * = 12, and "18" gives 24.
	 */
	private static int parseHex(String s, int start, int end) {
		int sum = 0;
		for (int i = start; i < end + 1; i++) {
			int n = s.charAt(i) - 48;
			if (n > 16)
				n = s.charAt(i) - 97 + 10;
			if (i != end)
				n <<= 4 * (end - i);
			sum += n;
		}
		return sum;
	}

	/**
	 * Runs the current action string one command per call: each command consumes its fields, and
	 * the flag check returns before a second command runs, so screens started by D, G, I, J or T
	 * take over until they return to subMode 5. A '#' after a command is handled in the same call:
	 * it adds 1 to the line's flag and ends the line; when scriptLine is null the runner returns
	 * to walking.
	 */
	private void executeScript() {
		if (scriptLine == null) {
			endDialog();
			subMode = 1;
			return;
		}
		boolean flag = true;
		System.out.println(scriptLine);
    	while(true){
    		char c = 0;
    		try{
    			c = scriptLine.charAt(0);
    		}catch(Exception ex){
    			break;
    		}
    		if(c == '#'){   
    			flags[flagIndex] = (byte) (flags[flagIndex] + 1);   //标志增加1  
                scriptLine = null;   
                break; //结束条件   
    		}   
    		if(c == '&'){
    			flag = true;
    			continue;
    		}
    		if(!flag) //没有标志则不做
    			return;
    		flag = false;
    		// "A" a(1) slot(2) x(2) y(2) dir(1): slots 0 to 2 are party members, created at the
    		// average party level plus 1 if empty, else the hero is placed at the tile center;
    		// "A00018190" puts the hero at (392, 408). Larger values add an enemy of type slot - 5
    		// with id a.
    		if (c == 'A') {
				int a = parseHex(scriptLine, 1, 1);
				int i = parseHex(scriptLine, 2, 3);
				int x = parseHex(scriptLine, 4, 5);
				int y = parseHex(scriptLine, 6, 7);
				int dir = parseHex(scriptLine, 8, 8);
				if (i <= 2) {
					if (actors[i] == null) {
						int n = 0;
						int levelSum = 0;	
						for (int j = 0; j < heroStates.length; j++)
							if (heroStates[j] >= 0) {
								n++;
								levelSum += actors[j].stats[10];
							}
						spawnActor(x, y, dir, i, levelSum / n + 1);
					} else {
						hero.direction = dir;
						hero.setPosition(x * 16 + 8, y * 16 + 8);
					}
				} else {
					addEnemy(x, y, dir, i, a);
				}
				scriptLine = scriptLine.substring(9);
				continue;
			}
    		// "B" places the hero at the tile's top-left corner, not its center, and moves the
    		// camera there.
    		if (c == 'B') {					//设置主角的位置
				int x = parseHex(scriptLine, 1, 2);
				int y = parseHex(scriptLine, 3, 4);
				hero.x = x * 16;
				hero.y = y * 16;
				cameraX = hero.x;
				cameraY = hero.y;
				scriptLine = scriptLine.substring(5);
				continue;
			}
    		// "C" type(1) id(2) value(1): type 0 sets a facing, 15 turning enemies by
    		// calcDirection; type 1 sets the hero's state or an enemy's direction; type 2 moves
    		// the hero one tile up; type 3 refills hp and mp of every party member. Id 255 is the
    		// hero.
    		if (c == 'C') {
				int cmdType = parseHex(scriptLine, 1, 1);
				int i = parseHex(scriptLine, 2, 3);
				if (cmdType == 0) {
					int d = parseHex(scriptLine, 4, 4); // 角色某方向
					if (i == 255) {							//指英雄角色
						hero.direction = d;
					} else if (d == 15) {				
						for(int j=0; j<enemyList.size();j++){
							Enemy o = (Enemy)enemyList.elementAt(j);
							if (o.id == i) {
								o.direction = calcDirection(hero.x, hero.y, o.x + 8, o.y + 8);
							}
						}
					} else {
						for(int j=0; j<enemyList.size();j++){
							Enemy o = (Enemy)enemyList.elementAt(j);
							if (o.id == i) {
								o.direction = d;
							}
						}
					}
				} else if (cmdType == 1) {
					int s = parseHex(scriptLine, 4, 4);
					if (i == 255) {							//指英雄角色
						hero.state = s;
					} else {
						for(int j=0; j<enemyList.size();j++){
							Enemy o = (Enemy)enemyList.elementAt(j);
							if (o.id == i) {
								o.direction = s;
							}
						}
					}
				} else if (cmdType == 2) {
					if (i == 255) {							//指英雄角色
						hero.y -= 16;
					}
				} else if (cmdType == 3) {
					// 恢复 hp mp
					int j = 0;
					while (j < 3) {
						if (actors[j] != null) {
							actors[j].stats[6] = actors[j].stats[7]; // hp
							actors[j].stats[8] = actors[j].stats[9]; // mp
						}
						j++;
					}
				}
				scriptLine = scriptLine.substring(5);
				continue;
			}
    		// "D" type(1) index(2): "D001" opens dialog 1 as a multi-line box, "D100" as a
    		// single-line box; type 2 opens a choice.
    		if (c == 'D') {
				// 对话指令: [BoxType][DialogIdx]
				boxMode = (byte) parseHex(scriptLine, 1, 1);		//0为多行模式,1为单行模式,2为选择模式
				dialogIndex = (byte) parseHex(scriptLine, 2, 3);
				if(boxMode!=2)
					startScriptLine();
				else
					startChoice();  
				scriptLine = scriptLine.substring(4);
				continue;
			}
    		// "E10" sets subMode 16 directly, which shows the win screen.
    		if (c == 'E') {
				subMode = (byte) parseHex(scriptLine, 1, 2);
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		// "Fff" toggles whether the hero updates and the camera follows him, "Fee" ends camera
    		// focus, any other id focuses the first enemy with that id.
    		if (c == 'F') {
				int id = parseHex(scriptLine, 1, 2);
				if (id == 255) {
					heroActive = !heroActive;
				} else if (id == 238) {
					focusActive = false;
				} else {
					int j = 0;
					Enemy o =  null;
					while (j < enemyList.size()) {
						o = (Enemy)(enemyList.elementAt(j));
						if (o.id == id) {
							focusEnemy = o;
							focusActive = true;
							break;
						}
						j++;
					}
				}
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		// "G" sign(1) kind(1) then value fields: "G010064" gains 100 gold. Every G command
    		// consumes 7 characters, whatever its kind.
    		if (c == 'G') {//获取物品等效果
				effectSign = (byte) parseHex(scriptLine, 1, 1);		//效果变化：得到，失去 为0，1
				effectKind = (byte) parseHex(scriptLine, 2, 2);		//影响类型：物品、金钱、参战 
				if (effectKind == 0) {
					effectValue = parseHex(scriptLine, 3, 4);
					effectCount = parseHex(scriptLine, 5, 6);
				} else if (effectKind == 1) {		
					effectValue = parseHex(scriptLine, 3, 6);		//物品、金钱、或者参战类型
					effectCount = 0;
				} else if (effectKind == 2) {
				    effectValue = parseHex(scriptLine, 3, 4);
				    effectCount = 0;
				}      		
				applyEffect();
				scriptLine = scriptLine.substring(7);
				continue;
			}
    		// "Iffff" pans to the hero; otherwise the target is x * 16 and y * 16 + 8, so "I0a05"
    		// pans to (160, 88).
    		if (c == 'I') {
				if (parseHex(scriptLine, 1, 2) == 255) {
					if (parseHex(scriptLine, 1, 2) == 255) {
						targetX = hero.x;
						targetY = hero.y;
					}
				} else {
					targetX = parseHex(scriptLine, 1, 2) * 16;
					targetY = parseHex(scriptLine, 3, 4) * 16 + 8;
				}
				startMoveCamera();
				scriptLine = scriptLine.substring(5);
				continue;
			}														            
    		if (c == 'J') {
				openBattle(parseHex(scriptLine, 1, 2));//呼出战斗编号
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		if (c == 'K') {
				attackMode = parseHex(scriptLine, 1, 2);//敌人攻击模式
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		// "L" removes every enemy with the id from enemyList and clears its map tile; id 255
    		// does nothing.
    		if(c == 'L'){   
                int i = parseHex(scriptLine,1,2);     
                if(i != 255){
                    for(int k = 0;k < enemyList.size();k++){   
                    	Enemy o = (Enemy)enemyList.elementAt(k);                     	
                        if(o.id == i){                    
                        	setMapTile(o.x / 16, o.y / 16, (short)0);
                            enemyList.removeElementAt(k);
                        }   
                    }   
                }   
                scriptLine = scriptLine.substring(3);   
            }   
    		// "M" id(2) x(2) y(2) dir(1): "Mff09050" walks the hero to (152, 88) facing 0. A
    		// coordinate of 255 keeps the current one, and direction 15 moves without turning.
    		// Each move adds to actionCount, which holds the script until it is back at zero.
    		if (c == 'M') {
				int j = parseHex(scriptLine, 1, 2);
				int k = parseHex(scriptLine, 3, 4);
				int l = parseHex(scriptLine, 5, 6);
				int moveDir = parseHex(scriptLine, 7, 7);
				if (j == 255) {//英雄移动
					int tx, ty;
					if (k == 255)
						tx = hero.x;
					else
						tx = k * 16 + 8;
					if (l == 255)
						ty = hero.y;
					else
						ty = l * 16 + 8;
					hero.moveTo(tx, ty);
					hero.state = 13;
					if (moveDir == 15){						
						actionCount++;
						heroMoved = true;
						battleLock = true;
					}
					else {
						hero.direction = moveDir;
						actionCount++;
						actorsMoving = true;
						heroMoved = true;
					}
				} else {
					for (int i = 0; i < enemyList.size(); i++) {
						Enemy o = (Enemy)(enemyList.elementAt(i));
						if (o.id == j) {
							enemies.addElement(o);
							if (k == 255) {
								k = hero.x;
							}
							else
								k = k * 16 + 8;
							if (l == 255)
								l = hero.y;
							else
								l = l * 16 + 8;
							// The target is the center of the tile, so tile coordinates are
							// converted here.
							o.moveTo(k, l);//参数x,y是目标位置的中心点坐标，必须转换
							o.state = 2;                     
							if (moveDir == 15) {						
								actionCount++;
								} else {
									actionCount++;
									for (int s = 0; s < enemies.size(); s++) {
										Enemy mover = (Enemy)enemies
												.elementAt(s);
										mover.direction = moveDir;
									}
									if(battleLock){
										hero.direction = calcStep(moveDir);										
									}
									actorsMoving = true;
								}
							}
						}
					}
					scriptLine = scriptLine.substring(8);
					continue;
				}
    		// "O0c1" sets flags[12] to 1.
    		if (c == 'O') {
					//设置flags[pos]=v值
				flags[parseHex(scriptLine, 1, 2)] = (byte) parseHex(scriptLine,
						3, 3);
				scriptLine = scriptLine.substring(4);
				continue;
			}
    		// "P10" pauses the script for 16 frames.
    		if (c=='P') {
				waitFrames = parseHex(scriptLine, 1, 2);
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		if (c=='Q') {
				startCredits(parseHex(scriptLine, 1, 2));
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		// "R011819" switches to stage 1 with the camera at (392, 408) and loads it; the rest
    		// of the line runs on the new map, and its '#' still raises the old line's flag
    		// because flagIndex is not changed.
    		if (c=='R') {
				stageIndex = parseHex(scriptLine, 1, 2);
				int x = parseHex(scriptLine, 3, 4);
				int y = parseHex(scriptLine, 5, 6);
				cameraX = x * 16 + 8;
				cameraY = y * 16 + 8;
				beginLoad();
				scriptLine = scriptLine.substring(7);
				continue;
			}
    		 // "S00" starts a scripted map battle with spawnTable[0]; onMenuResult resumes the
    		 // script afterwards.
    		 if (c == 'S') {
    			scriptedBattle = parseHex(scriptLine, 1, 2);   
                spawnTypes = spawnTable[scriptedBattle];   
                enterMapView(1);
				scriptLine = scriptLine.substring(3);
				continue;
			}
    		// "T0" fades in, any other value fades out.
    		if (c == 'T') {//加场景的淡入淡出效果															
				int fadeFlag = parseHex(scriptLine,1,1);
				if (fadeFlag== 0) {
					startFadeIn();
				} else {
					startFade();
				}
				scriptLine = scriptLine.substring(2);
				continue;
			}
    		// "V0601" places an enemy of addEnemy type 6 with id 1 on a free tile next to the
    		// hero.
    		if (c == 'V') {  //在主角身边加入敌人
				int type=parseHex(scriptLine, 1, 2);
				int enemyId = parseHex(scriptLine, 3, 4);
				addEnemyBesideHero(hero.direction,type,enemyId);														
				scriptLine = scriptLine.substring(5);
				continue;
			}
    		
    	}
    	// Clears the condition result so the next runScript scan starts fresh.
    	condResult = false;
    }
    /**
     * Gives 1 for directions 0 and 1, 0 for 2 and 3, and moveDir / 2 for higher values, so 5 gives
     * 2.
     */
    private static int calcStep(int moveDir){   
        int slope;   
        if(moveDir / 2 == 0)    
            slope = 1;      
        else   
            if(moveDir / 2 ==1)      
                slope = 0;      
            else   
                slope = moveDir/2;       
        return slope;   
    }
	/**
	 * Fills a full-width box of panelHeight at (x, y) and leaves the clip on that box.
	 */
	private static void paintPanel(Graphics g, int x, int y) {
		g.setClip(x, y, 128, panelHeight);
		g.setColor(0x76a9ea);
		g.fillRect(x, y, 128, panelHeight);
	}

	/**
	 * Layouts 0 and 1 draw the box at the top, 2 and 3 at the bottom. Each page shows lines page *
	 * 2 and page * 2 + 1, except a last page with an odd line count, which shows one.
	 */
	private void paintTextPage(Graphics g, int page) {
		g.setFont(font);
		g.setClip(0, 0, 128, 160);
		switch (boxLayout) {//boxLayout为对话框显示位置
		case 0:
			//画顶部框
			paintPanel(g, 0, 0);
			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFFF);
			if (page == wrapPages - 1) {
				if (wrapCount % 2 == 1)
					g.drawString(wrapLines[page * 2], 8, 8, 0);
				else {
					g.drawString(wrapLines[page * 2], 8, 8, 0);
					g.drawString(wrapLines[page * 2 + 1], 8, 8 + lineHeight + 1, 0);
				}
			} else {
				g.drawString(wrapLines[page * 2], 8, 8, 0);
				g.drawString(wrapLines[page * 2 + 1], 8, 8 + lineHeight + 1, 0);
			}
			break;
		case 1:
			//画顶部框
			paintPanel(g, 0, 0);
			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFFF);
			if (page == wrapPages - 1) {
				if (wrapCount % 2 == 1)
					g.drawString(wrapLines[page * 2], 8, 8, 0);
				else {
					g.drawString(wrapLines[page * 2], 8, 8, 0);
					g.drawString(wrapLines[page * 2 + 1], 8, 8 + lineHeight + 1, 0);
				}
			} else {
				g.drawString(wrapLines[page * 2], 8, 8, 0);
				g.drawString(wrapLines[page * 2 + 1], 8, 8 + lineHeight + 1, 0);
			}
			break;
		case 2:
			//画底部框
			paintPanel(g, 0, 160 - panelHeight);
			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFFF);
			if (page == wrapPages - 1) {
				if (wrapCount % 2 == 1)
					g.drawString(wrapLines[page * 2], 8, 160 - panelHeight + 8, 0);
				else {
					g.drawString(wrapLines[page * 2], 8, 160 - panelHeight + 8, 0);
					g.drawString(wrapLines[page * 2 + 1], 8, 160 - panelHeight	+ 8 + lineHeight + 1, 0);
				}
			} else {
				g.drawString(wrapLines[page * 2], 8, 160 - panelHeight + 8, 0);
				g.drawString(wrapLines[page * 2 + 1], 8, 160 - panelHeight + 8 + lineHeight + 1, 0);
			}
			break;
		case 3:
			//画底部框
			paintPanel(g, 0, 160 - panelHeight);
			g.setClip(0, 0, 128, 160);
			g.setColor(0xFFFFFF);
			if (page == wrapPages - 1) {
				if (wrapCount % 2 == 1)
					g.drawString(wrapLines[page * 2], 8, 160 - panelHeight + 8, 0);
				else {
					g.drawString(wrapLines[page * 2], 8, 160 - panelHeight + 8, 0);
					g.drawString(wrapLines[page * 2 + 1], 8, 160 - panelHeight + 8 + lineHeight + 1, 0);
				}
			} else {
				g.drawString(wrapLines[page * 2], 8, 160 - panelHeight	+ 8, 0);
				g.drawString(wrapLines[page * 2 + 1], 8, 160 - panelHeight	+ 8 + lineHeight + 1, 0);
			}
			break;
		}
	}

	/**
	 * Inclusive test that accepts bounds in either order: with left 40 and right 10, x must lie
	 * between 10 and 40.
	 */
	private static boolean inRect(int x,int y,int left,int top,int right,int bottom){	
		if(left > right){
			if(x > left || x < right)
				return false;
		}else{
			if(x < left || x > right)
				return false;
		}
		
		if(top > bottom){
			if(y > top || y < bottom)
				return false;
		}else{
			if(y < top || y > bottom)
				return false;
		}
		return true;
	}

	/**
	 * Adds growth per level above 1 to stats 1 to 4, max hp (7) and max mp (9), fills current hp
	 * and mp to the new maxima and stores the level in stats[10]; level 3 adds each growth value
	 * twice.
	 */
	private void spawnActor(int x, int y, int dir, int i, int level) {
		actors[i] = new Actor(this, GameData.baseStats[i], x, y, dir);
		int n = level - 1;
		actors[i].stats[1] = actors[i].stats[1] + GameData.growth[i][0] * n;
		actors[i].stats[2] = actors[i].stats[2] + GameData.growth[i][1] * n;
		actors[i].stats[3] = actors[i].stats[3] + GameData.growth[i][2] * n;
		actors[i].stats[4] = actors[i].stats[4] + GameData.growth[i][3] * n;
		actors[i].stats[7] = actors[i].stats[7] + GameData.growth[i][4] * n;
		actors[i].stats[9] = actors[i].stats[9] + GameData.growth[i][5] * n;
		actors[i].stats[6] = actors[i].stats[7];
		actors[i].stats[8] = actors[i].stats[9];
		actors[i].stats[10] = level;
	}

	/**
	 * Marks the enemy's tile on map layer 1 with -type so the tile counts as taken;
	 * addEnemyBesideHero looks for 0 there when choosing a free spot.
	 */
	private void addEnemy(int x, int y, int dir, int type, int id) {
		Enemy enemy = new Enemy(this, type - 5, x * 16, y * 16, dir, idBase+id);
		enemyList.addElement(enemy);
		setMapTile(x, y, (short) (-type));//把要加入地图的敌人在地图上锁定
	}
	
	/**
	 * The platform calls this when the canvas is hidden; play stays paused until a confirm key.
	 */
	public final void hideNotify()   
    {   
        paused = true;   
    }
	
	public final void showNotify()   
    {   
    }   
	
	/**
	 * Writes, in this order: moneyLevel, attackMode, gold, stageIndex, hero x and y, every stat of
	 * party slot 0, the 250 flags, 3 item counts and 12 openedIds. loadGame reads the same order,
	 * so both must change together. Record 1 is replaced when present, otherwise added.
	 */
	public final void saveGame() {
		try{
			//打开存档   
			RecordStore rs=RecordStore.openRecordStore("game", true);
			//装入内存准备存到Recordstore中
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			try{
				dos.writeInt(moneyLevel);
				dos.writeInt(attackMode);	
				dos.writeInt(gold);					
				dos.writeInt(stageIndex);
				dos.writeInt(hero.x);
				dos.writeInt(hero.y);
				int len = (actors[0].stats).length;
				for(int i = 0; i < len; i++)
					dos.writeInt(actors[0].stats[i]);
				for(int i = 0; i < flags.length; i++)
					dos.writeByte(flags[i]);
				for(int i = 0; i < itemCounts.length; i++)
					dos.writeInt(itemCounts[i]);
				for(int i=0;i<openedIds.length;i++)
					dos.writeByte(openedIds[i]);
			}catch(IOException ioe){           
			}
			// 储存状况   
			byte data[] = baos.toByteArray();// 将数据放到数组     
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);// 如果没有记录，增加纪录     
				} else {
					rs.setRecord(1,data,0,data.length);// 如果有记录，更新记录   
				}
			} finally {
				rs.closeRecordStore();
			}
		}catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreException ex) {
		}
		System.out.println("save is end");
	}
	/**
	 * Any exception counts as a save being present.
	 */
	private static boolean hasSaveRecord() {
		try{
			//打开存档看是否存在   
			RecordStore rs = RecordStore.openRecordStore("game",true);//第二个参数为真表示如果不存在则创建   
			if(rs.getNumRecords() == 0){
				rs.closeRecordStore();
				return false;
			}
			rs.closeRecordStore();
		}catch(Exception e){		}
		return true;
	}
	
	/**
	 * Needs initStage to have created actors, flags and itemCounts first, since it reads into
	 * them; read errors leave the remaining values as initStage set them.
	 */
	private void loadGame() {
		try{
			RecordStore rs=RecordStore.openRecordStore("game", true);
			if(rs.getNumRecords()==0){
				return;
			}else
			try{
				byte data[]=rs.getRecord(1);
				ByteArrayInputStream bais=new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);				
				moneyLevel = dis.readInt();
				attackMode=dis.readInt();		
				gold=dis.readInt();		
				stageIndex = dis.readInt();
				hero.x = dis.readInt();
				hero.y = dis.readInt();
				int len = (actors[0].stats).length;
				for(int i = 0; i < len; i++)
				actors[0].stats[i] = dis.readInt();
				for(int i = 0; i < flags.length; i++)
				flags[i] = dis.readByte();
				for(int i = 0; i < itemCounts.length; i++)
				itemCounts[i] = dis.readInt();
				for(int i=0;i<openedIds.length;i++)
				openedIds[i] = dis.readByte();
			}catch(Exception ioe){}
			rs.closeRecordStore();
		}catch(RecordStoreFullException ex){
			ex.printStackTrace();
		}catch(RecordStoreNotFoundException ex){
			ex.printStackTrace();
		}catch(RecordStoreException ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Map cells are indexed [row][column][layer], so u is the column and v the row.
	 */
	public final void setMapTile(int u, int v, short value) {
		loader.map[v][u][1] = value;
	}
	/**
	 * Skips the byte blocks of earlier stages (for stage 2 that is 0x3c2 + 0 bytes), then reads
	 * the entry count and one UTF string whose entries each start with '*'. "*ab*cd" splits to
	 * "ab" and "cd": a '*' closes the previous entry and the last character closes the final one.
	 */
	private void loadDialog(int level) {
		InputStream is=null;
		DataInputStream dis=null;
		int pos= 0;
		int stringPos = -1;
		int line = 0;
		
		is = getClass().getResourceAsStream("/dialog.bin");
		dis = new DataInputStream(is);
		String event = null;
		
		try {
			for (int i=0; i<level; i++){
				pos += dialogSizes[i];
			}
			dis.readFully(new byte[pos]);
       		dialogTable = new String[dis.readInt()];
       		event = dis.readUTF();
       		event = event.trim();
       		System.out.println(event); 
       		dis.close();       		  
    	} catch (Exception e) {
       		e.printStackTrace();
    	} finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }		
		for(int i=0; i<event.length(); i++) {
			if (i == event.length() -1) {
        		dialogTable[line] = event.substring(stringPos+1);
        	} 
			if (event.charAt(i) == '*') {
        		if (stringPos >= 0) {
        			dialogTable[line] = event.substring(stringPos+1, i);
	   				line ++;
       			}
	   			stringPos = i;
	   		}
		}
	}
	/**
	 * Compares the point (x, y) with the target (tx, ty): 2 when the target is below and at least
	 * as far down as sideways, 6 when it lies to the left and the slope is under 1, 4 when to the
	 * right, otherwise 0. Integer division makes the slope test coarse.
	 */
	private static int calcDirection(int x, int y, int tx, int ty){   
        if( (y < ty) && ( (x == tx) || ( Math.abs( (y-ty) / (x-tx) ) >=1) ) )   
            return 2;      
        if( (x > tx) && Math.abs( (y-ty) / (x-tx) ) < 1 )   
            return 6;      
        if( (x < tx) && Math.abs( (y-ty) / (x-tx) ) < 1 )   
            return 4;      
        return 0;   
    }   
	
	 /**
	  * True when the target lies in the sector for direction: 0 above, 1 below, 2 left, 3 right,
	  * and 4 to 7 the up-left, up-right, down-left and down-right quadrants. From (100, 100), a
	  * target at (108, 60) gives a slope of 40 / -8 = -5, so direction 0 matches.
	  */
	 private static boolean checkDirection(int x, int y, int tx, int ty,int direction){   
	        if(direction == 0){   
	            if( (ty < y) && ( (x == tx) || ( Math.abs( (y-ty) / (x-tx) ) >=1) ) )   
	                return true;   
	            else   
	                return false;   
	        } else if(direction == 1){   
	            if( (ty > y) && ( (x == tx) || ( Math.abs( (y-ty) / (x-tx) ) >=1) ) )   
	                return true;   
	            else   
	                return false;   
	        } else if(direction == 2){   
	            if( (tx < x) && Math.abs( (y-ty) / (x-tx) ) < 1 )   
	                return true;   
	            else   
	                return false;   
	        } else if(direction == 3){   
	            if( (tx > x) && Math.abs( (y-ty) / (x-tx) ) < 1 )   
	                return true;   
	            else   
	                return false;   
	        } else if (direction == 4){   
	            if( (tx <= x) && (ty <= y) )   
	                return true;   
	            else return false;   
	        } else if (direction == 5){   
	            if( (tx >= x) && (ty <= y) )   
	                return true;   
	            else return false;   
	        } else if (direction == 6){   
	            if( (tx <= x) && (ty >= y) )   
	                return true;   
	            else return false;   
	        } else if (direction == 7){   
	            if( (tx >= x) && (ty >= y) )   
	                return true;   
	            else return false;   
	        }   
	        return false;   
	    }
	      
	   
	/**
	 * Tries the two sideways tiles first and then the tile behind the hero, using the first whose
	 * layer-1 value is 0, and sets the new enemy's facing from the hero's direction group.
	 */
	private void  addEnemyBesideHero(int dir ,int type, int enemyId){
		switch(dir){
		    case 0:
		    case 4:
		    case 5:
		    	if(loader.map[hero.y/16][hero.x/16-1][1] == 0)
		    		addEnemy(hero.x/16-1, hero.y/16, 2, type, enemyId);
		    	else if(loader.map[hero.y/16][hero.x/16+1][1] == 0)
		    		addEnemy(hero.x/16+1, hero.y/16, 2, type, enemyId);
		    	else
		    		addEnemy(hero.x/16, hero.y/16+1, 2, type, enemyId);
		    	break;
		    case 1:
		    case 6:
		    case 7:
		    	if(loader.map[hero.y/16][hero.x/16-1][1] == 0)
		    		addEnemy(hero.x/16-1, hero.y/16, 0, type, enemyId);
		    	else if(loader.map[hero.y/16][hero.x/16+1][1] == 0)
		    		addEnemy(hero.x/16+1, hero.y/16, 0, type, enemyId);
		    	else
		    		addEnemy(hero.x/16, hero.y/16-1, 0, type, enemyId);
		    	break;
		    case 2:
		    	if(loader.map[hero.y/16-1][hero.x/16][1] == 0)
		    		addEnemy(hero.x/16, hero.y/16-1, 4, type, enemyId);
		    	else if(loader.map[hero.y/16+1][hero.x/16][1] == 0)
		    		addEnemy(hero.x/16, hero.y/16+1, 4, type, enemyId);
		    	else
		    		addEnemy(hero.x/16+1, hero.y/16, 4, type, enemyId);
		        break;
		    case 3:
		    	if(loader.map[hero.y/16-1][hero.x/16][1] == 0)
		    		addEnemy(hero.x/16, hero.y/16-1, 6, type, enemyId);
		    	else if(loader.map[hero.y/16+1][hero.x/16][1] == 0)
		    		addEnemy(hero.x/16, hero.y/16+1, 6, type, enemyId);
		    	else
		    		addEnemy(hero.x/16-1, hero.y/16, 6, type, enemyId);		    		
		    	break;			    
			}
		}	 
	
	/**
	 * One string array per stage. Each line is a condition, then '@', then actions in hex fields,
	 * ending in '#': "T01&E000@FffF00#" fires at the first check after loading while flags[0] is
	 * 0, toggles the hero, focuses enemy 0 and then raises its own flag so it does not fire again.
	 */
	public static String[][] scripts={
		{				
				"T01&E000@FffF00#",
				"V&E010@D001D002FffMff09050D003D004Iffff#",
				"E0c1&E020&N00&K01@D006K01#",
				"N00&K01@D005#",
				"N01&K01@D007J0b#",
				"C02000701@T1R011819A00018190#",
				"E021&C0f121313&K02@T1R040502A00005021#",
				"E020&C0f121313&K02@D100#"	
		},
		{
				"V&C00000106@T1R031007A00010072#",
				"C171a1b1b@T1R000503A00005031#"
		},
		
		{
				"T01&E0c0@A0060b030#",
			    "V&N02&K01@D000S00L02#",
			    "C0e121113@T1R030903A00009031#"
	    },
	    {
	    		"V&C06000a01@T1R020f11A0000f110#",
	    		"C12061309@T1R010303A00003033#"
		    },	
	    {   
		    	"V&C04000701@T1R001111A00011110#",
		    	"C0c130f13@T1R050903A00009031#"
		    },
	    {
		    	"V&C08000a01@T1R040c11A0000c110#",
		    	"C07130a13@T1R061c03A0001c031#"
		    },
	    {
	    		"V&C1a001c01@T1R050911A00009110#",
		    	"N01&K01@D000S01E10##"
	    }
	    };	
	

	static{
		// 以下数据表未被使用
		int[][] clipRects = {{0, 0, 18, 30}, {18, 0, 18, 30}, {41, 51, 9, 7}, {41, 58, 9, 7}, {0, 30, 12, 23}, {0, 53, 12, 14},
				{12, 53, 12, 14}, {24, 33, 17, 16}, {24, 49, 17, 16}, {47, 0, 11, 17}, {47, 17, 11, 17},
				{52, 34, 8, 12}, {36, 11, 11, 11}, {36, 0, 11, 11}, {36, 22, 9, 11}, {24, 65, 2, 2}, {41, 34, 11, 17},
				{52, 46, 8, 12}};
		int[][][] partLayouts = {{{4, 12, -32, -1}, {4, -12, -32, 1}},
				{{6, 4, -14, 1}, {6, -4, -14, -1}, {4, 12, -32, -1}, {4, -12, -32, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}},
				{{5, 16, -9, -1}, {4, 12, -32, -1}, {5, -16, -9, 1}, {4, -12, -32, 1}},
				{{5, 16, -4, -1}, {4, 12, -32, -1}, {5, -16, -4, 1}, {4, -12, -32, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}, {8, 8, -34, 1},
				{3, 11, -26, 1}, {8, -8, -34, -1}, {3, -11, -26, -1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1},
				{4, -12, -32, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 30, -34, -1}, {2, 25, -25, -1}, {5, -16, -14, 1},
				{4, -12, -32, 1}, {7, -30, -34, 1}, {2, -25, -25, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 35, -34, -1}, {2, 30, -25, -1}, {5, -16, -14, 1},
				{4, -12, -32, 1}, {7, -35, -34, 1}, {2, -30, -25, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {7, 25, -34, -1}, {2, 20, -25, -1}, {5, -16, -14, 1},
				{4, -12, -32, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}, {1, 0, -55, 1}, {1, 0, -55, -1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -55, -1}, {7, 25, -34, -1}, {2, 20, -25, -1},
				{5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -55, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -60, -1}, {7, 25, -34, -1}, {2, 20, -25, -1},
				{5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -60, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -65, -1}, {7, 25, -34, -1}, {2, 20, -25, -1},
				{5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -65, 1}, {7, -25, -34, 1}, {2, -20, -25, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -55, -1}, {7, 25, -34, -1}, {11, 20, -29, -1},
				{2, 20, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -55, 1}, {7, -25, -34, 1},
				{10, -28, -46, 1}, {11, -20, -29, 1}, {2, -20, -25, 1}, {9, 17, -46, 1}},
				{{5, 16, -14, -1}, {4, 12, -32, -1}, {0, 18, -55, -1}, {7, 25, -34, -1}, {17, 12, -29, 1},
				{2, 20, -25, -1}, {5, -16, -14, 1}, {4, -12, -32, 1}, {0, -18, -55, 1}, {7, -25, -34, 1},
				{17, -12, -29, -1}, {2, -20, -25, 1}, {16, -17, -46, -1}, {16, 17, -46, 1}},
				{{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}, {15, 17, -2, 1}, {15, 23, -2, 1},
				{15, 29, -2, 1}},
				{{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}, {15, 17, -2, 1}, {15, 23, -2, 1}},
				{{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}, {15, 17, -2, 1}},
				{{12, -11, -11, 1}, {14, 4, -11, 1}, {13, -25, -11, 1}}, new int[0][]};
		int[][] frameOrder = {{19, 0, 0, 4, 3, 2, 1, 2, 8, 7, 6, 5, 6, 12, 11, 10, 9, 10, 14, 13, 13, 13, 13, 13, 10, 11, 12,
				6, 7, 8, 2, 3, 4, 0, 19, 19}, {18, 17, 16, 15, 15}};
	}

	/**
	 * Flag slot of each stage's first script line; stage 0's 8 lines use slots 0 to 7 and stage 1
	 * starts at 9.
	 */
	public short[] scriptBases={0,9, 11, 14,16,18,20};
	
	/**
	 * Start offsets in /1.bin of the images read by loadMapTiles; the array length also sets how
	 * many image slots ResourceLoader.images has.
	 */
	public int[] mapOffsets = {0, 486, 851, 1350, 3841, 5303, 7035, 8722, 9321};
	
	
	/***************************for pay******************************/

	// payState: 0 处理中, 1 提示激活, 27 激活失败, 28 激活更多, 29 用户取消, 30 激活成功
	// 付费类型: 14 激活游戏, 12 复活
	private void paintPayState(Graphics g){
        // Unlock prompt (type 14) used in mode 20; states 0 and 1 both show the prompt while a
        // payment thread runs.
        switch (payState) {
            case 0:
                paintPayPrompt(g, 14);  
                break;
            case 1:
                paintPayPrompt(g, 14);
                break;
            case 27:
                paintPayFail(g);
                break;
            case 28: 
                paintPayMore(g);
                break;
            case 29:
                paintPayCancel(g);
                break;
            case 30:
                paintPayShare(g);
                break;
        }
    }
	
	/**
	 * The same screens for the revive prompt (type 12) shown over the map view.
	 */
	private void paintPayStateAlt(Graphics g){
        switch (payState) {
            case 0:
                paintPayPrompt(g, 12);
                break;
            case 1:
                paintPayPrompt(g, 12);
                break;
            case 27:
                paintPayFail(g);
                break;
            case 28:
                paintPayMore(g);
                break;
            case 29:
                paintPayCancel(g);
                break;
            case 30:
                paintPayShare(g);
                break;
        }
    }
	
	/**
	 * Key dispatch for mode 20; in state 0 keys are ignored while the payment thread runs.
	 */
	private void handlePayStateKey(int key){
          switch (payState) {   
          case 1:
          	handlePayKey(key, (byte) 14);
              break;
          case 27:
          	handlePayAccept(key);
              break;
          case 28:
          	handlePayScroll(key);
              break;
          case 29:
          	handlePayDone(key);
              break;
          case 30:
          	handlePayRetry(key, (byte) 14);
              break;
          }
  }
		
	/**
	 * Splits the string into rows of width / charWidth characters, as wrapText does, and draws
	 * each row one lineHeight lower; the last row takes the remainder.
	 */
	private static void drawWrappedText(Graphics g, String str, int x, int y, int width) {
        int charsPerLine = width / charWidth;
        int lines;
        if (str.length() % charsPerLine == 0) {
            lines = str.length() / charsPerLine;
        } else {
            lines = (str.length() / charsPerLine) + 1;
        }       
        for (int i = 0; i < lines; i++) {
            if (i == lines - 1) {
                g.drawString(str.substring(i * charsPerLine), x, y + (i * lineHeight), 0);
            } else {
                g.drawString(str.substring(i * charsPerLine, (i + 1) * charsPerLine), x, y + (i * lineHeight), 0);
            }
        }
    }

	/**
	 * Loaded by loadMoney and stored by saveMoney and saveGame; a value below 4 brings up the
	 * unlock prompt after each map battle.
	 */
	public static int moneyLevel = 0;
	private final String[] payMessages = new String[] {
            "精彩游戏不容错过，机甲高达等待着你继续去挑战，按确认键终生免费游戏.", 
            "战斗伤亡在所难免，按确认键立即复活。"};
	
	private PayHandler payHandler = new PayHandler();
	/**
	 * Screen of the pay flow; the states are listed above paintPayState.
	 */
	private byte payState = 1;
	/**
	 * First line shown by paintPayMore, moved by handlePayScroll in steps of one within
	 * payPageSize lines.
	 */
	private int payScroll = 0;
	private int payPageSize = 8;
	private String[] payLines;
	public int payMode = 0;

	/**
	 * Keeps only moneyLevel, in its own record store so it does not depend on the game save.
	 */
	private static void saveMoney(){
		try{
			//打开存档   
			RecordStore rs=RecordStore.openRecordStore("gameMoney4", true);
			//装入内存准备存到Recordstore中
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			try{	
				dos.writeInt(moneyLevel);
			}catch(IOException ioe){           
			}
			// 储存状况   
			byte data[] = baos.toByteArray();// 将数据放到数组     
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);// 如果没有记录，增加纪录     
			} else {
				rs.setRecord(1,data,0,data.length);// 如果有记录，更新记录   
			}
			rs.closeRecordStore();
		}catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreNotFoundException ex) {
		} catch (RecordStoreException ex) {
		}
		System.out.println("moneysave is end");
	}
	
	/**
	 * Leaves moneyLevel unchanged when the store is empty or its record cannot be read.
	 */
	private static void loadMoney(){
		try{
			RecordStore rs=RecordStore.openRecordStore("gameMoney4", true);
			if(rs.getNumRecords()==0){
				return;
			}else
			try{
				byte data[]=rs.getRecord(1);
				ByteArrayInputStream bais=new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);				
					moneyLevel = dis.readInt();
			}catch(Exception ioe){}
			rs.closeRecordStore();
		}catch(RecordStoreFullException ex){
			ex.printStackTrace();
		}catch(RecordStoreNotFoundException ex){
			ex.printStackTrace();
		}catch(RecordStoreException ex){
			ex.printStackTrace();
		}
	}

	
	/** 付费接口层 */
	private void runPayment(byte payMode){
		// Runs on its own thread started by the key handlers: state 0 marks the wait, the result
		// code picks the next screen (-1 and 2 failure with notice lines, 0 success, 1 cancel),
		// and moneyLevel is stored afterwards.
		payState = 0;
		System.out.println("in run");
		byte result=0;
		if(payMode==14)	result=payHandler.sendUnlock((byte) 14);
		if(payMode==12)	result=payHandler.sendRevive((byte) 12);
		switch (result) {	
                case -1:
                    payScroll = 0;
                    payState = 27;
                    payLines=PayHandler.noticeLines;
                    System.out.println("send SEND_NOREC");
                    break;
                case 0:
                    payState = 30;
                    System.out.println("send SEND_SUCCESS");
                    break;
                case 1:
                    payState = 29;
                    System.out.println("send SEND_USERCANCLE"); 
                    break;
                case 2:
                    payScroll = 0;
                    payState = 27;
                    payLines=PayHandler.noticeLines;
                    System.out.println("send SEND_FAIL");  
                    break;
            }     
		System.out.println("Pay finish");
		saveMoney();
	}
	
	/**
	 * Confirm starts the payment of the given type on a new thread so the game loop keeps running;
	 * raw code 7 ends the application.
	 */
	private void handlePayKey(int key, byte payMode){
        if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
        	payState = 0;
        	if(payMode==12){
        		new Thread(){
	      			  public void run() {	      			  
		      			  runPayment((byte) 12);
	      			  }
	      		  }.start(); 
        	}
	      	else{
	      		new Thread(){
	      			  public void run() {	      			  
		      			  runPayment((byte) 14);
	      			  }
	      		  }.start(); 
	      	}
        }else if (key == 7){   
        	payState = 1;
 			GameMidlet.instance.notifyDestroyed();
        }
	}
	
	/**
	 * Returns to the prompt state when raw code 7 is pressed.
	 */
	private void handlePayDone(int key){
		if (key == 7) {   
	        payState = 1;
		}
	}
	
	/**
	 * Raw code 7 leaves the result screen: for the revive type it hides the prompt, refills each
	 * map-view member's hp and mp from its party slot to the maximum, sets member state 11 and
	 * resets the map view's phase, cursor and turn; for the unlock type it goes back to mode 4.
	 */
	private void handlePayRetry(int key, byte payMode){
		if (key == 7){
			if(payMode==12){
				payShown=false;
	            for(int i=0;i<mapView.memberCount;i++){
					 mapView.members[i].hp=actors[heroStates[mapView.members[i].slot]].stats[6] = actors[heroStates[mapView.members[i].slot]].stats[7];
					 mapView.members[i].mp=actors[heroStates[mapView.members[i].slot]].stats[8] = actors[heroStates[mapView.members[i].slot]].stats[9];
					 mapView.members[i].state = 11;
					 mapView.panels[mapView.members[i].panelIndex].offset = 0;
					 mapView.panels[mapView.members[i].panelIndex].frame = 0;
					 mapView.targets[i]=-1;
					 mapView.members[i].delay=0;
				 }
	             mapView.phase=0;
	             mapView.cursor=0;
	             mapView.turn=0;
			}else{
				mode=4;
			}
	            payState = 1;
		}
	}
	
	/**
	 * Confirm retries the payment on a new thread; the type comes from the payMode field rather
	 * than an argument, and the field is 0 unless set elsewhere, which picks type 14.
	 */
	private void handlePayAccept(int key){
		if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
        	payState = 0;
        	if(payMode==12){
        		new Thread(){
	      			  public void run() {	      			  
		      			  runPayment((byte) 12);
	      			  }
	      		  }.start(); 
        	}
	      	else{
	      		new Thread(){
	      			  public void run() {	      			  
		      			  runPayment((byte) 14);
	      			  }
	      		  }.start(); 
	      	}
        }else if (key == 7){   
        	payState = 1;
        }
	}
	
	/**
	 * Scrolls the notice lines one at a time, keeping a full page of payPageSize lines in range,
	 * and confirm retries the payment as in handlePayAccept.
	 */
	private void handlePayScroll(int key){
		switch (getGameAction(key)) {   
        case Canvas.UP:
        case Canvas.KEY_NUM2:   
            if (payScroll > 0) {
                payScroll--;   
            }   
            break;   
        case Canvas.LEFT:   
        case Canvas.KEY_NUM8:   
            if (payScroll + payPageSize < payLines.length) {   
            	payScroll++;   
            }   
            break;   
    	}
		if (key == 6 || key == 5 || key == Canvas.KEY_NUM5) {   
        	payState = 0;
        	if(payMode==12){
        		new Thread(){
	      			  public void run() {	      			  
		      			  runPayment((byte) 12);
	      			  }
	      		  }.start(); 
        	}
	      	else{
	      		new Thread(){
	      			  public void run() {	      			  
		      			  runPayment((byte) 14);
	      			  }
	      		  }.start(); 
	      	}
        }else if (key == 7){   
        	payState = 1;
        }
	}
	
	/**
	 * Type 12 shows the revive message and any other type the unlock message, wrapped to the
	 * screen width, with the two soft-key labels at the bottom corners.
	 */
	private void paintPayPrompt(Graphics g, int payMode){
        g.setColor(0);   
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        if(payMode==12){
        	drawWrappedText(g, payMessages[1], 0, 0, 128);
	        g.drawString("　", 128 / 2, 72, Graphics.TOP | Graphics.HCENTER);
        }else{
        	drawWrappedText(g, payMessages[0], 0, 0, 128);
	        g.drawString("　", 128 / 2, 72, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("　", 128 / 2, 88, Graphics.TOP | Graphics.HCENTER);
		g.drawString("激活", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("退出", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
    }
	
	/**
	 * Result screen for a payment cancelled by the user.
	 */
	private static void paintPayCancel(Graphics g){
        g.setColor(0);   
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawString("用户取消激活", 128 / 2, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
    }
	
	/**
	 * Result screen for a successful payment.
	 */
	private static void paintPayShare(Graphics g){
        g.setColor(0);   
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawString("由zz激活分享", 128 / 2, 80, Graphics.TOP | Graphics.HCENTER);
        g.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
    }
	
	private void paintPayFail(Graphics g){
        g.setColor(0);   
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawString("激活失败", 128 / 2, 10, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < payLines.length; i++) {   
            g.drawString(payLines[i], 10, 10 + 16 + (i * 16), 0);   
        }
        g.drawString("继续", 2, 158, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
    }
	
	/**
	 * Draws payPageSize lines starting at payScroll, so payLines must hold at least payScroll + 8
	 * entries.
	 */
	private void paintPayMore(Graphics g){
        g.setColor(0);   
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xFFFFFF);
        g.drawString("激活更多", 128 / 2, 10, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < payPageSize; i++) {   
            g.drawString(payLines[i + payScroll], 10, 10 + 16 + (i * 16), 0);   
        }
        g.drawString("继续", 126, 158, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
    }
	
}
