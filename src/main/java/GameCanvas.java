/*
 * Runs a whole tile-map role-playing game on one full-screen canvas, as a state machine keyed by
 * the number in `state`. A worker thread loops in run(). Each pass draws the frame for the current
 * state into an off-screen image, advancing splash screens, walking, battles or a script
 * interpreter, then sleeps 50 ms and asks for a repaint. paint() copies that image to the screen
 * and overlays map sprites, the player, a place name and the dialog box. keyPressed() reads the
 * same state number on the UI thread to move cursors and switch states, so both threads share
 * nearly every field. Story progress lives in 30 event flags that scripts, chests and map exits
 * read and write, and saveGame/loadGame copy them with the player into a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Owning MIDlet. The title menu's quit entry calls its destroyApp and notifyDestroyed. Its
	 * testSwitch, toggled with * on the help screen, enables the # shortcuts on the map and status
	 * screens.
	 */
	RPGGame game;
	/**
	 * Built with this canvas as its Runnable, so starting it runs the run() loop.
	 */
	Thread gameThread;
	int screenWidth;
	int screenHeight;
	/**
	 * Graphics of backBuffer. run() and every draw* helper paint into it rather than onto the
	 * screen.
	 */
	Graphics graphics;
	/**
	 * Off-screen image the size of the canvas. paint() copies it to the display first and then
	 * draws the live overlays on top of it.
	 */
	Image backBuffer;
	/**
	 * Holds the first splash logo, then the second splash logo from frame 30, then the title logo
	 * from frame 60. Accepting the title in state 18 drops it.
	 */
	Image logoImage;
	/**
	 * Copy of backBuffer taken when the in-game menu opens. States 4, 5 and 6 draw it first so the
	 * map stays behind their panels, and closing the menu releases it.
	 */
	Image screenCapture;
	/**
	 * Seventy tiles of 16x16 pixels, cut from /m.p by loadTiles in 5 rows of 14. Every GameMap
	 * built here receives this shared array.
	 */
	Image[] tileImages;
	/**
	 * Item icon sheet /r.p. It is loaded when the item list, shop or pawn list opens and set to
	 * null when those screens are left.
	 */
	Image itemIcon;
	/**
	 * NPC sheet /n.p, drawn by drawMapSprites, which draws nothing while it is null. setupBattle
	 * releases it, and the end of a battle loads it again.
	 */
	Image spriteSheet;
	/**
	 * Hero, enemy and background images for the battle screens. setupBattle loads all three, and
	 * winning, losing and retreating each set them back to null.
	 */
	Image heroBattleImage;
	Image enemyImage;
	Image battleBackground;
	Image titleBackground;
	Image titleOverlay;
	String[] placeNames;
	GameMap map;
	/**
	 * Target map of a pending map change. State 2 sets it to the move code minus 50, and state 10
	 * clears it to 0 once the new map is loaded.
	 */
	byte nextMapId;
	/**
	 * Tile where the player appears on the next map. setMapTarget chooses it from the target map
	 * and the map being left.
	 */
	byte spawnX;
	byte spawnY;
	/**
	 * Resource name, without the leading slash, of the script that state 16 loads next. It is
	 * always set together with scriptLoadPending.
	 */
	String scriptName;
	Player player;
	/**
	 * Item table built by initItems and indexed by item id. The shop, pawn list, item panel and
	 * status panel read names and prices from it.
	 */
	Item[] items;
	TextBox dialog;
	/**
	 * Text for the state 15 message box. keyPressed leaves that box for returnState.
	 */
	String message;
	/**
	 * Thirty story flags. Map triggers, chests, exits and NPC sprites read them; chests, NPC
	 * actions and the script command event write them. They are saved and loaded as the first 30
	 * bytes of the record.
	 */
	boolean[] eventFlags;
	/**
	 * Current screen: 0 splash, 1 title menu, 2 walking, 3 credits, 4 in-game menu, 5 status, 6
	 * item list, 7 item actions, 8 shop, 9 help, 10 map change, 11 dialog waiting for a key, 12
	 * battle menu, 13 skill list, 14 battle turn, 15 message box, 16 script, 17 pawn list, 18
	 * title screen, 19 ending, 20 settings.
	 */
	byte state;
	/**
	 * State to enter after the message box is dismissed. It also tells shared screens where they
	 * were opened from. The value 12 makes the status screen return to battle, and 14 restricts
	 * the item screens to battle use.
	 */
	byte returnState;
	/**
	 * True from a script's fight command until the battle that ends it is won. While it is set,
	 * state 16 keeps scriptData and does not step past the fight command. A win then returns to
	 * the script through returnState 16 instead of to the map.
	 */
	boolean fightMode;
	/**
	 * Collision value of the tile the player acted on. State 11 opens the shop for 7 and the pawn
	 * list for 8, and any other value returns to walking.
	 */
	byte eventCode;
	/**
	 * Title menu row, 0..5, wrapping both ways. drawTitleMenu places its highlight from it.
	 */
	byte menuIndex;
	byte settingsIndex;
	boolean musicOn;
	boolean introPending;
	boolean vibrationOn;
	/**
	 * Rows of the in-game menu, item actions and battle menu. Each is reset to 0 by startNewGame
	 * and loadGame.
	 */
	byte gameMenuIndex;
	byte itemCursor;
	byte itemActionIndex;
	byte battleMenuIndex;
	/**
	 * Cursor in the battle skill list. It is reset to 0 after every skill choice.
	 */
	byte listCursor;
	/**
	 * Stock list for the shop. Each entry is an index into items.
	 */
	byte[] shopItemIds;
	byte shopCursor;
	/**
	 * Animation counter shared by the splash, title, credits, ending and battle-turn states. Each
	 * screen reads its own ranges, so code that switches to one of them usually resets it to 0.
	 */
	int frame;
	/**
	 * X offset of the in-game menu while it slides in. It starts at -40 and is reset to -40
	 * whenever the menu closes.
	 */
	byte slideOffset;
	/**
	 * Number of paints left for showing the map name. State 10 sets it to 10 on entering a map,
	 * and paint() counts it down.
	 */
	byte hintTimer;
	/**
	 * These allow one random roll per visit to an encounter tile (49) or a forage tile (48). A
	 * failed roll clears the matching flag so the same tile does not roll every frame. Every end
	 * of battle also clears encounterAllowed, and any move result with no trigger sets both back
	 * to true.
	 */
	boolean encounterAllowed;
	boolean forageAllowed;
	/**
	 * Action of the current battle turn: 0 plain attack, 3 sword skill, 1 mp shield, 2 freeze, 4
	 * swift step, 10 item use. Only 0 and 3 make battleTurn call computeDamage for the player.
	 */
	byte battleSkill;
	/**
	 * Enemy stats set by setupBattle. computeDamage lowers enemyHp, and the battle screens draw it
	 * against enemyMaxHp.
	 */
	int enemyHp;
	int enemyMaxHp;
	int enemyAttack;
	int enemyDefense;
	/**
	 * Exp and money paid when the enemy is beaten.
	 */
	int expReward;
	int moneyReward;
	/**
	 * Enemy picture number, also used as the resource /<type>.p. Type 3 gets its own attack
	 * animation in battleTurn.
	 */
	int enemyType;
	/**
	 * Last damage figure from computeDamage, shown as the floating -N text.
	 */
	int damageDealt;
	/**
	 * Set when computeDamage reports a kill or a death. battleTurn acts on it only at frame 24 for
	 * a win and at frame 49 for a loss.
	 */
	boolean battleEnded;
	/**
	 * Turns the enemy still skips. The freeze skill sets it to 2, each player action lowers it by
	 * one, and the enemy attacks only while it is 0.
	 */
	byte turnsLeft;
	/**
	 * Battle effects of the shield and swift-step skills, both cleared by setupBattle. On the
	 * ending screen the same two fields record the # and * presses that switch to the alternate
	 * screen.
	 */
	boolean absorbActive;
	boolean swiftStepActive;
	/**
	 * Tells state 16 to read scriptName from resources once before interpreting it.
	 */
	boolean scriptLoadPending;
	/**
	 * Set by keyPressed on the UI thread and polled by the script loop in run(). volatile makes
	 * the write visible to that spinning loop.
	 */
	volatile boolean waitKeyPress;
	/**
	 * True from a script's fight command until the battle ends. It keeps state 16 from returning
	 * to walking and makes retreat refuse.
	 */
	boolean inFightScript;
	/**
	 * Read position in scriptData. A value of -1 means the script is paused for a fight, and the
	 * position to resume from is kept in savedScriptPos.
	 */
	int scriptPos;
	int savedScriptPos;
	/**
	 * Last results of readNumber and readWord.
	 */
	int numberValue;
	String lastWord;
	/**
	 * Bytes of the loaded script; scriptLength gives how many there are.
	 */
	byte[] scriptData;
	int scriptLength;
	String currentCommand;
	boolean gameEnded;
	/**
	 * Store named record, holding the single save as record 1.
	 */
	RecordStore recordStore;
	/**
	 * True while the store has no record, so the next save must add one instead of overwriting
	 * record 1.
	 */
	boolean newSave;
	/**
	 * 0 means there is no save to load and 1 means one exists. The title menu's load entry checks
	 * it.
	 */
	byte saveSlotState;
	/**
	 * Title screen state: whether the logo has started sliding in, whether frame is counting down,
	 * and the logo's current y.
	 */
	boolean showTitleText;
	boolean fadingBack;
	int titleTextY;
	/**
	 * Title and ending tunes. bgmSound is released and set to null once the title screen is
	 * accepted, so the title tune can play at most once per run.
	 */
	Sound bgmSound;
	Sound endingSound;
	
	/**
	 * Creates the sounds, screen buffer, tiles, item table, shop list, place names, dialog box and
	 * save store. Of the screen images, only the first splash logo and the NPC sheet are loaded
	 * here; the others are loaded by the states that use them.
	 */
	public GameCanvas(RPGGame game) 
	{
		logoImage = null;
		screenCapture = null;
		tileImages = null;
		itemIcon = null;
		spriteSheet = null;
		heroBattleImage = null;
		enemyImage = null;
		battleBackground = null;
		titleBackground = null;
		titleOverlay = null;
		map = null;
		nextMapId = 0;
		spawnX = 0;
		spawnY = 0;
		scriptName = null;
		player = null;
		message = null;
		state = 0;
		eventCode = 0;
		menuIndex = 0;
		settingsIndex = 0;
		musicOn = true;
		introPending = true;
		vibrationOn = true;
		gameMenuIndex = 0;
		itemCursor = 0;
		itemActionIndex = 0;
		battleMenuIndex = 0;
		listCursor = 0;
		shopCursor = 0;
		frame = 0;
		slideOffset = -40;
		hintTimer = 0;
		encounterAllowed = true;
		forageAllowed = true;
		battleSkill = 0;
		battleEnded = false;
		turnsLeft = 0;
		absorbActive = false;
		swiftStepActive = false;
		scriptLoadPending = false;
		waitKeyPress = false;
		inFightScript = false;
		scriptPos = 0;
		savedScriptPos = 0;
		numberValue = 0;
		lastWord = "";
		scriptLength = 0;
		currentCommand = null;
		gameEnded = false;
		newSave = false;
		saveSlotState = 0;
		showTitleText = false;
		fadingBack = false;
		titleTextY = 0;
		
		// title theme (tone data)
		byte[] titleTune = new byte[] {2, 74, 58, 64, 4, 0, -91, 28, 69, 38, 16, 97,
				-123, -104, 81, -123, -110, 77, 4, 24, 69, -124, -40, 81, 5,
				-104, 81, -124, -40, 69, 8, 54, -60, -111, 1, 20, -104, 65,
				-122, 22, 97, -122, 27, 73, -126, 24, 97, -92, 40, -117, 18,
				109, -122, 16, 97, -122, 10, 65, -122, 24, -94, 40, 38, -62, 44,
				73, -76, 24, 65, -78, 16, 65, -106, 27, 98, -120, -96, -101, 8,
				-80, -102, 8, -80, -101, 18, 96, -92, 16, 89, -92, 32, -94, 44,
				34, 66, 12, 73, 70, -112, -126, -120, -80, -118, 8, 48, -117, 9,
				-80, -94, 9, -80, -117, 9, -91, 38, -40, -94, 32, 0};
		// Built from the tone data above with format 1. Dropping the local arrays and running gc()
		// lets the two byte tables be reclaimed.
		bgmSound = new Sound(titleTune, 1);
		titleTune = null;

		// ending theme (tone data)
		byte[] endingTune = new byte[] {2, 74, 58, 64, 4, 0, 103, 36, 84, -120, 56,
				-124, -100, 65, -92, 24, 65, 116, 21, 65, -126, 21, 9, 82, 32,
				-30, 18, 113, 10, 38, -126, 40, 73, -60, 26, 65, -64, -104, 65,
				-92, 28, 33, 52, 24, 65, 116, 21, 65, 116, 24, 65, 82, 32, -31,
				18, 76, -88, 56, -124, -111, 65, 84, 28, 65, -92, 22, 33, -124,
				26, 65, -128, 23, 1, 80, 0, 0};
		endingSound = new Sound(endingTune, 1);
		endingTune = null;
		System.gc();
		this.game = game;
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();
		// Off-screen image the size of the canvas. Its Graphics gets a small bold system font for
		// all later text.
		this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
		this.graphics = this.backBuffer.getGraphics();
		this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		this.gameThread = new Thread(this);
		// The tiles must exist before any GameMap is built, since every map receives this array.
		this.tileImages = new Image[70];
		this.loadTiles("/m.p");
		this.initItems();
		// Shop stock in display order, 14 entries. shopCursor is clamped to 0..13, and drawShop
		// always has 5 rows to show.
		this.shopItemIds = new byte[14];

		int i;
		// shop stock: the consumables 10-15 come first
		for (i = 0; i < 6; ++i) {
			this.shopItemIds[i] = (byte) (10 + i);
		}

		// After the consumables come weapons 0..3 and armour 6..8, interleaved, then weapon 4.
		// Items 5, 9, 16 and 17 are not stocked; the chests and NPCs in keyPressed hand them out
		// instead.
		this.shopItemIds[6] = 0;
		this.shopItemIds[7] = 6;
		this.shopItemIds[8] = 1;
		this.shopItemIds[9] = 7;
		this.shopItemIds[10] = 2;
		this.shopItemIds[11] = 8;
		this.shopItemIds[12] = 3;
		this.shopItemIds[13] = 4;
		// paint() indexes this by map.mapId - 1, so map 1 shows entry 0 and mapId must stay in
		// 1..25.
		this.placeNames = new String[25];
		this.placeNames[0] = new String("天幕峰");
		this.placeNames[1] = new String("风云剑派");
		this.placeNames[2] = new String("青松岭");
		this.placeNames[3] = new String("青龙寨");
		this.placeNames[4] = new String("绿柳林");
		this.placeNames[5] = new String("百花谷");
		this.placeNames[6] = new String("下沙村");
		this.placeNames[7] = new String("杭州城");
		this.placeNames[8] = new String("楼外楼");
		this.placeNames[9] = new String("万记当铺");
		this.placeNames[10] = new String("仙客隆");
		this.placeNames[11] = new String("玉泉山庄");
		this.placeNames[12] = new String("风陵渡");
		this.placeNames[13] = new String("寒水宫");
		this.placeNames[14] = new String("天摩教");
		this.placeNames[15] = new String("大厅");
		this.placeNames[16] = new String("偏厅");
		this.placeNames[17] = new String("偏厅");
		this.placeNames[18] = new String("房间");
		this.placeNames[19] = new String("房间");
		this.placeNames[20] = new String("房间");
		this.placeNames[21] = new String("后厅");
		this.placeNames[22] = new String("风陵别苑");
		this.placeNames[23] = new String("黑风谷");
		this.placeNames[24] = new String("民居");

		// event flags
		this.eventFlags = new boolean[30];

		for (i = 0; i < 30; ++i) {
			this.eventFlags[i] = false;
		}

		// Dialog box shared by all states. Most screens set its text, while the key handlers and
		// the script loop hide it.
		this.dialog = new TextBox(2, 70, 124, 55);
		this.dialog.bgColor = 1610612736;
		this.dialog.textColor = 16777215;
		this.logoImage = this.loadImage("/hlogo.png");
		this.spriteSheet = this.loadImage("/n.p");

		// Opens or creates the save store, and an empty store means there is no save yet. If
		// opening throws, recordStore stays null and saveSlotState stays 0; saveGame then fails
		// inside its try and returns false.
		try {
			this.recordStore = RecordStore.openRecordStore("record", true);

			if (this.recordStore.getNumRecords() == 0) {
				this.newSave = true;
				this.saveSlotState = 0;
			} else {
				this.saveSlotState = 1;
			}
		} catch (RecordStoreException e) {
			;
		}

	}

	/**
	 * Returns null instead of throwing when the image is missing or cannot be decoded. The battle
	 * screens and the title animation check for null before drawing.
	 */
	public Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each 16x16 tile image gets the whole sheet drawn at a negative offset, so only the cell at
	 * that column and row lands inside it. For row 2, column 3, the sheet is drawn at (-48, -32)
	 * into tileImages[31].
	 */
	private void loadTiles(String path) {
		Image sheet = this.loadImage(path);

		for (int row = 0; row < 5; ++row) {
			for (int col = 0; col < 14; ++col) {
				this.tileImages[row * 14 + col] = Image.createImage(16, 16);
				this.tileImages[row * 14 + col].getGraphics().drawImage(
						sheet, -16 * col, -16 * row, 20);
			}
		}

		sheet = null;
	}

	/**
	 * Skips every byte outside a..z, then collects the run of lowercase letters. scriptPos is left
	 * on the first byte after the word, such as the space after say. Digits, quotes and spaces all
	 * count as separators.
	 */
	private String readWord() {
		while (this.scriptData[this.scriptPos] > 122 || this.scriptData[this.scriptPos] < 97) {
			++this.scriptPos;
		}

		this.lastWord = "";

		while (this.scriptData[this.scriptPos] <= 122 && this.scriptData[this.scriptPos] >= 97) {
			byte c = this.scriptData[this.scriptPos];
			this.lastWord = new StringBuffer().append(this.lastWord).append((char) c).toString();
			++this.scriptPos;
		}

		return this.lastWord;
	}

	/**
	 * Skips to the first ASCII digit and reads one to three digits, testing the three-digit case
	 * first. scriptPos ends one past the last digit read.
	 */
	private int readNumber() {
		while (this.scriptData[this.scriptPos] > 57 || this.scriptData[this.scriptPos] < 48) {
			++this.scriptPos;
		}

		this.numberValue = 0;
		// Example: 12 followed by a space fails the three-digit test, takes the two-digit branch
		// and gives 12. For "1 5", the third byte is a digit but the second is not, so only the
		// single digit 1 is read.
		if (this.scriptData[this.scriptPos + 2] <= 57 && this.scriptData[this.scriptPos + 2] >= 48	
				&& this.scriptData[this.scriptPos + 1] <= 57 
				&& this.scriptData[this.scriptPos + 1] >= 48 
				&& this.scriptData[this.scriptPos] <= 57 
				&& this.scriptData[this.scriptPos] >= 48) {
			this.numberValue = 100 * (this.scriptData[this.scriptPos] - 48)
					+ 10 * (this.scriptData[this.scriptPos + 1] - 48)
					+ (this.scriptData[this.scriptPos + 2] - 48);
			this.scriptPos += 2;
		} 
		else if (this.scriptData[this.scriptPos + 1] <= 57 
				&& this.scriptData[this.scriptPos + 1] >= 48
				&& this.scriptData[this.scriptPos] <= 57 
				&& this.scriptData[this.scriptPos] >= 48) {
			this.numberValue = 10 * (this.scriptData[this.scriptPos] - 48)
					+ (this.scriptData[this.scriptPos + 1] - 48);
			++this.scriptPos;
		} 
		else {
			this.numberValue = this.scriptData[this.scriptPos] - 48;
		}

		++this.scriptPos;
		return this.numberValue;
	}

	/**
	 * Game loop on gameThread. Each pass handles one frame of the current state, mostly by drawing
	 * into backBuffer through g, then sleeps 50 ms and repaints, which gives about 20 passes a
	 * second. value and index are scratch variables reused by several cases.
	 */
	public void run() {
		
		while (true) {
			int value = 0;
			int index = 0;
			Graphics g = this.graphics;
			switch (this.state) {
			// Splash sequence: frames 0..29 show the first logo, frame 30 swaps in the second,
			// frames 31..59 fade it, and frame 60 loads the title images and moves to the title
			// screen.
			case 0:
				if (this.frame < 30) {
					g.setColor(0);
					g.fillRect(0, 0, this.screenWidth, this.screenHeight);
					g.drawImage(this.logoImage, 21, 13, 20);
					// Black patches cover parts of the logo: two during frames 0..9 and one during
					// frames 10..19.
					if (this.frame < 10) {
						g.fillRect(37, 97, 7, 5);
						g.fillRect(81, 97, 7, 5);
					}

					if (this.frame < 20) {
						g.fillRect(81, 97, 7, 5);
					}

					++this.frame;
					break;
				}

				// The 128x128 clip set here stays on g for the drawing that follows.
				if (this.frame == 30) {
					g.setClip(0, 0, 128, 128);
					this.logoImage = null;
					this.logoImage = this.loadImage("/dslogo.png");
					++this.frame;
					break;
				}

				if (this.frame < 60) {
					// These colour values reach only the blue byte. The background rises from 110
					// at frame 31 to 190 at frame 39, then falls from 200 at frame 40 to 10 at
					// frame 59.
					if (this.frame < 40) {
						g.setColor(frame * 10 - 200);
					} else {
						g.setColor(600 - frame * 10);
					}

					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(this.logoImage, 29, 44, 20);
					++this.frame;
					break;
				}

				if (this.frame == 60) {
					this.logoImage = null;
					this.logoImage = this.loadImage("/b.p");
					this.titleBackground = this.loadImage("/y.p");
					this.titleOverlay = this.loadImage("/x.p");

					// The title tune starts only with music on and introPending still set; the
					// flag is then cleared.
					if (this.musicOn && this.introPending) {
						this.bgmSound.play(0);
						this.introPending = false;
					}

					this.state = 18;
					this.frame = 0;
				}
				break;
			case 1:
				this.drawTitleMenu();
				break;
			// Walking state. player.move returns a code for the tile stepped on: above 50 is an
			// exit to map code - 50, 49 an encounter tile, 48 a forage tile, and 12..26 story
			// triggers. Any other code re-arms the random rolls.
			case 2:

				if (this.map != null && this.player != null) {
					value = this.player.move(this.map);
					//trigger actions
					if (value > 50) {
						// Example: code 53 on map 1 sets nextMapId to 3, and setMapTarget(1) picks
						// spawn (1, 18) before state 10 switches maps.
						this.nextMapId = (byte) (value - 50);
						this.setMapTarget(this.map.mapId);
						this.state = 10;
					} else if (value == 49) {
						if (this.encounterAllowed) {
							Random random = new Random();
							// 20 percent chance, since the absolute remainder lies in 0..99. The
							// enemy is chosen by level bracket: below 5, below 10, below 20, or 20
							// and up, with a 50/50 pick in the upper three. The six setupBattle
							// arguments are type, hp, attack, defense, exp and money.
							if (Math.abs(random.nextInt() % 100) < 20) {
								this.message = null;
								if (this.player.level < 5) {
									this.setupBattle(0, 25, 10, 2, 18, 2);
									this.message = new String("出现毒蛇");
								} else if (this.player.level < 10) {
									if (Math.abs(random.nextInt() % 100) < 50) {
										this.setupBattle(0, 25, 10, 2, 18, 2);
										this.message = new String("出现毒蛇");
									} else {
										this.setupBattle(1, 80, 25, 20, 30, 10);
										this.message = new String("出现强盗");
									}
								} else if (this.player.level < 20) {
									if (Math.abs(random.nextInt() % 100) < 50) {
										this.setupBattle(1, 80, 25, 20, 30, 10);
										this.message = new String("出现强盗");
									} else {
										this.setupBattle(1, 180, 70, 40, 40, 20);
										this.message = new String("出现绿衣大盗");
									}
								} else if (Math.abs(random.nextInt() % 100) < 50) {
									this.setupBattle(1, 180, 70, 40, 40, 20);
									this.message = new String("出现绿衣大盗");
								} else {
									this.setupBattle(2, 250, 140, 80, 50, 50);
									this.message = new String("出现独行大盗");
								}

								// The encounter text is shown first, and dismissing it enters the
								// battle menu through returnState 12.
								this.state = 15;
								this.returnState = 12;
							} else {
								// A failed roll disarms encounters until the player steps onto a
								// tile with no trigger.
								this.encounterAllowed = false;
							}
						}
					} else if (value == 48) {
						if (this.forageAllowed) {
							Random random = new Random();
							// 25 percent chance, then an even split between items 10 and 11.
							// Nothing is announced when addItem fails.
							if (Math.abs(random.nextInt() % 100) < 25) {
								this.message = null;
								if (Math.abs(random.nextInt() % 2) == 0) {
									if (this.player.addItem((byte) 10)) {
										this.message = new String("得到止血草");
										this.state = 15;
										this.returnState = 2;
									}
								} else if (this.player.addItem((byte) 11)) {
									this.message = new String("得到黑加仑");
									this.state = 15;
									this.returnState = 2;
								}
							} else {
								this.forageAllowed = false;
							}
						}
					} else if (value == 12 && !this.eventFlags[6]) {
						this.scriptName = null;
						this.scriptName = new String("2.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 13 && !this.eventFlags[7]) {
						this.scriptName = null;
						this.scriptName = new String("3.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 17 && !this.eventFlags[10] && this.eventFlags[9]) {
						this.scriptName = null;
						this.scriptName = new String("7.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 18 && !this.eventFlags[11]) {
						this.scriptName = null;
						this.scriptName = new String("8.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 19 && !this.eventFlags[12]) {
						this.scriptName = null;
						this.scriptName = new String("9.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 20 && !this.eventFlags[13] && this.eventFlags[12]) {
						this.scriptName = null;
						this.scriptName = new String("10.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 21 && !this.eventFlags[14] && this.eventFlags[13]) {
						this.scriptName = null;
						this.scriptName = new String("11.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 22 && !this.eventFlags[15]) {
						this.scriptName = null;
						this.scriptName = new String("12.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 23 && !this.eventFlags[16]) {
						this.scriptName = null;
						this.scriptName = new String("13.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 24 && !this.eventFlags[17]) {
						this.scriptName = null;
						this.scriptName = new String("14.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 25 && !this.eventFlags[18]) {
						this.scriptName = null;
						this.scriptName = new String("15.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else if (value == 26 && !this.eventFlags[19]
							&& this.eventFlags[18]) {
						this.scriptName = null;
						this.scriptName = new String("16.s");
						this.state = 16;
						this.scriptLoadPending = true;
					} else {
						// No trigger here, so the next encounter or forage tile may roll again.
						this.encounterAllowed = true;
						this.forageAllowed = true;
					}

					// The map is drawn after the trigger checks, so the frame shows the position
					// move() produced.
					this.map.drawMap(g, this.player);
				}
				break;
			case 3:
				this.drawCredits();
				break;
			// In the walking state, backBuffer holds only the map from drawMap, while paint() puts
			// sprites and the player straight on the screen. The snapshot therefore lacks them, so
			// they are drawn here before the menu box.
			case 4:  // in-game menu
				if (this.screenCapture != null) {
					g.drawImage(this.screenCapture, 0, 0, 20);
				}
				drawMapSprites(g);
				this.player.draw(g);
				this.drawGameMenu();
				break;
			case 5:  // status
				if (this.screenCapture != null) {
					g.drawImage(this.screenCapture, 0, 0, 20);
				}

				this.drawCharacterPanel(this.player);
				break;
			case 6:  // items
				if (screenCapture != null) {
					g.drawImage(this.screenCapture, 0, 0, 20);
				}

				this.drawItemPanel(this.player);
				break;
			case 7:  // item actions
				this.drawItemActions();
				break;
			case 8:  // shop
				this.drawShop();
				break;
			case 9:  //help screen
				this.drawHelp();
				break;
			// Map change. Some exits stay closed until story flags allow them. In that case a line
			// of dialog is shown and the player is moved one step back with action 4 (down) or 1
			// (left). State 11 then waits for a key, which returns to walking because eventCode is
			// 0.
			case 10:        // go next map
				if (this.eventFlags[5] == true && this.nextMapId == 2) {
					this.dialog.setText("风云剑派弟子：大师兄，师傅正在闭关，不让任何人进去。");
					this.player.action = 4;
					value = this.player.move(this.map);
					this.player.action = 0;
					this.state = 11;
				} else if (this.eventFlags[5] == false && this.nextMapId == 3) {
					this.dialog.setText("李飞云：没得到师傅同意，还是不要下山为好。");
					this.player.action = 1;
					value = this.player.move(this.map);
					this.player.action = 0;
					this.state = 11;
				} else if (this.eventFlags[7] == false && this.nextMapId == 7) {
					this.dialog.setText("李飞云：还是先挑了青龙寨，再去玉泉山庄吧！");
					this.player.action = 4;
					value = this.player.move(this.map);
					this.player.action = 0;
					this.state = 11;
				} else if (this.eventFlags[8] == false && this.nextMapId == 13) {
					this.dialog.setText("还是先去玉泉山庄报信要紧!");
					this.player.action = 1;
					value = this.player.move(this.map);
					this.player.action = 0;
					this.state = 11;
				} else if (this.eventFlags[10] == false && this.nextMapId == 13) {
					this.dialog.setText("还是先在城里打听消息吧！");
					this.player.action = 1;
					value = this.player.move(this.map);
					this.player.action = 0;
					this.state = 11;
				} else if (this.eventFlags[14] == false && this.nextMapId == 16) {
					this.dialog.setText("赶快回山庄！");
					this.player.action = 4;
					value = this.player.move(this.map);
					this.player.action = 0;
					this.state = 11;
				} else {
					// Otherwise the new map is loaded from /<id>.map and the player is placed at
					// the spawn setMapTarget chose. A pair that setMapTarget does not list leaves
					// the previous spawn in place.
					this.map = null;
					this.map = new GameMap("/" + this.nextMapId + ".map", this.tileImages);
					this.player.placeAt(this.spawnX, this.spawnY, this.map);
					// The step that found the exit ends here, on the spawn tile.
					this.player.action = 0;
					this.nextMapId = 0;
					// Shows the place name for the next 10 paints.
					this.hintTimer = 10;
					this.state = 2;
				}
				break;
			// Waits for keyPressed to dismiss the dialog.
			case 11:
				break;
			case 12:
				this.drawBattleUi();
				break;
			case 13:
				this.drawSkillList(this.player);
				break;
			case 14:
				this.battleTurn();
				break;
			case 15:
				// The message is put into the dialog every frame while in this state. keyPressed
				// hides it and goes to returnState.
				if (this.message != null) {
					this.dialog.setText(this.message);
				}
				break;
			// Script interpreter. It loads the script once, then walks it byte by byte with a
			// small parser state, running commands until the end of the data, a fight or endgame.
			// The loop also halts on each ; until a key arrives, so run() does no other work while
			// a script waits.
			case 16: {
				// The resource is opened twice. The first stream is read to the end only to count
				// bytes into scriptLength, which must start at 0, and the second fills an array of
				// exactly that size.
				if (this.scriptPos != -1 && this.scriptLoadPending) {
					InputStream dataStream = null;
					InputStream countStream = null;

					try {
						dataStream = this.getClass().getResourceAsStream("/" + this.scriptName);
						countStream = this.getClass().getResourceAsStream("/" + this.scriptName);

						while ((index = countStream.read()) != -1) {
							++this.scriptLength;
						}

						this.scriptData = new byte[this.scriptLength];
						new DataInputStream(dataStream).readFully(this.scriptData);
						countStream.close();
						countStream = null;
						dataStream.close();
						dataStream = null;
					} catch (IOException e) {
						;
					}

					this.scriptLoadPending = false;
				}

				// Resuming after a script fight: the saved position is restored and the map that
				// the battle screens covered is redrawn.
				if (this.scriptPos == -1) {
					this.scriptPos = this.savedScriptPos;
					this.map.drawMap(g, this.player);
				}
				// parseState 0 scans, 1 reads a command word, 2 skips a / comment to the end of
				// its line, and 3 runs the command.
				int parseState = 0;
				while (this.scriptPos < this.scriptLength
						&& this.scriptPos != -1) {
					switch (parseState) {
					case 0: 
						switch (this.scriptData[this.scriptPos]) {
						case 47:
							parseState = 2;
							break;
						case 59:
							// wait here until a key press sets waitKeyPress
							if (this.waitKeyPress) {
								++this.scriptPos;
								this.waitKeyPress = false;
							}

							parseState = 0;
							break;
						case 97:
						case 98:
						case 99:
						case 100:
						case 101:
						case 102:
						case 103:
						case 104:
						case 105:
						case 106:
						case 107:
						case 108:
						case 109:
						case 110:
						case 111:
						case 112:
						case 113:
						case 114:
						case 115:
						case 116:
						case 117:
						case 118:
						case 119:
						case 120:
						case 121:
						case 122:
							parseState = 1;
							break;
						default:
							// Any other byte, including digits, quotes and line breaks, is
							// skipped.
							++this.scriptPos;
							parseState = 0;
							break;
						case 32:

							++this.scriptPos;
							parseState = 0;
						}
						break;
					case 1:
						this.currentCommand = this.readWord();
						parseState = 3;
						break;
					case 2:
						while (this.scriptData[this.scriptPos] != 10) {
							++this.scriptPos;
						}

						++this.scriptPos;
						parseState = 0;
						break;
					case 3:
						int number;
						// if event N: with the flag false, everything up to the next ; is skipped,
						// and the final increment below steps past it. With the flag true and a
						// godown N clause, the next N ; bytes from the current position are
						// passed.
						if (this.currentCommand.equals("if") && this.readWord().equals("event")) {
							number = this.readNumber();
							
							if (!this.eventFlags[number]) {
								while (this.scriptData[this.scriptPos] != 59) {
									++this.scriptPos;
								}
							} 
							else {
								String word = this.readWord();
								if (word.equals("godown")) {
									number = this.readNumber();

									for (index = 0; index < number; ++index) {
										while(this.scriptData[this.scriptPos] != 59) {
											++this.scriptPos;
										}
										++this.scriptPos;
									}
								}

								word = null;
							}
						}

						// else godown N passes the next N ; bytes without any test.
						if (this.currentCommand.equals("else")) {
							String word = this.readWord();
							if (word.equals("godown")) {
								number = this.readNumber();

								for (index = 0; index < number; ++index) {
									while (this.scriptData[this.scriptPos] != 59) {
										++this.scriptPos;
									}
									++this.scriptPos;
								}
							}

							word = null;
						}

						String text;						
						// say "text": the bytes between the next two double quotes are decoded as
						// UTF-8 and shown in the dialog. repaint lets the text appear while the
						// loop waits on the following ;.
						if (this.currentCommand.equals("say")) {
							while (this.scriptData[this.scriptPos] != 34) {
								++this.scriptPos;
							}

							++this.scriptPos;

							index = this.scriptPos;
							value = 0;

							while (this.scriptData[this.scriptPos] != 34) {
								++value;
								++this.scriptPos;
							}

							text = "";

							try {
								text = new String(this.scriptData, index, value,
										"UTF-8");
							} catch (IOException e) {
								;
							}

							this.dialog.setText(text);
							this.repaint();

							text = null;
						}

						// event N true|false sets flag N; any word other than true clears it.
						if (this.currentCommand.equals("event")) {
							number = this.readNumber();

							while (this.scriptData[this.scriptPos] > 122 || this.scriptData[this.scriptPos] < 97) {
								++this.scriptPos;
							}

							text = this.readWord();
							if (text.equals("true")) {
								this.eventFlags[number] = true;
							} else {
								this.eventFlags[number] = false;
							}

							text = null;
						}

						if (this.currentCommand.equals("endgame")) {
							this.state = 19;
						}

						// fight: six numbers are read left to right, in the argument order Java
						// guarantees, giving type, hp, attack, defense, exp and money. Setting
						// scriptPos to -1 ends the while loop with the script kept, and the battle
						// menu takes over.
						if (this.currentCommand.equals("fight")) {
							this.setupBattle(this.readNumber(), this.readNumber(),
									this.readNumber(), this.readNumber(),
									this.readNumber(), this.readNumber());
							this.inFightScript = true;
							this.fightMode = true;

							this.savedScriptPos = this.scriptPos;
							this.scriptPos = -1;
							this.state = 12;
						}

						// learn N adds skill N to the player.
						if (this.currentCommand.equals("learn")) {
							number = this.readNumber();
							this.player.addSkill((byte) number);
						}

						// Steps past the byte after the command, normally its ; terminator. After
						// a fight the position must stay where it was saved.
						if (!this.fightMode) {
							++this.scriptPos;
						}

						this.currentCommand = null;
						this.lastWord = null;
						parseState = 0;
						break;
					default:
						++this.scriptPos;
						break;
					}
				}

				// Runs whenever the loop exits, including when it pauses for a fight.
				this.dialog.visible = false;
				
				// A finished script is freed and its counters reset, so the next load counts from
				// zero. A paused one keeps its data for the resume.
				if (!this.fightMode) {
					this.scriptData = null;
					this.scriptPos = 0;
					this.scriptLength = 0;
				}

				if (this.state == 19) {
					this.gameEnded = true;
				}

				// Back to walking unless a fight took over. This also overwrites the 19 set by
				// endgame, which the block below restores.
				if (!this.inFightScript) {
					this.state = 2;
				}

				// Restores state 19 after the reset above and starts the ending theme. The skill
				// flags that a fight left on would unlock the hidden screen, so they are cleared.
				if (this.gameEnded) {            
					this.state = 19;
					this.gameEnded = false;
					this.absorbActive = false;
					this.swiftStepActive = false;
					if (this.musicOn) {
						this.endingSound.play(100);
					}
				}
				break;
			}
			case 17:
				this.drawItemPanel(this.player);
				break;
			// Title screen. frame counts up to 250, back down to 0, and repeats, and the
			// background copies slide with it. The logo enters from frame 60 and the prompt shows
			// from frame 180.
			case 18:
				g.setColor(0);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
				if (this.frame == 250) {
					this.fadingBack = true;
				}

				if (this.frame == 0) {
					this.fadingBack = false;
				}

				if (this.fadingBack) {
					--this.frame;
				} else {
					++this.frame;
				}

				if (this.logoImage != null && this.titleOverlay != null
						&& this.titleBackground != null) {
					g.drawImage(this.titleBackground, -200 + this.frame * 2, 40, 20);
					g.drawImage(this.titleBackground, -167 + this.frame * 2, 0, 20);
					g.drawImage(this.titleBackground, -200 + this.frame, 70, 20);
					g.drawImage(this.titleBackground, -35, 100, 20);
					g.drawImage(this.titleBackground, 130 - this.frame, 10, 20);
					g.drawImage(this.titleBackground, 200 - this.frame * 2, 80, 20);
					// The logo's y follows -128 + (frame - 60) * 2 while it is not yet positive:
					// -128 at frame 60, 0 at frame 124 and 2 at frame 125. After that it stays at
					// 2, even while frame counts down.
					if (this.frame >= 60) {
						this.showTitleText = true;
						if (this.titleTextY <= 0) {
							this.titleTextY = -128 + (this.frame - 60) * 2;
						}
					}

					if (this.showTitleText) {
						g.drawImage(this.logoImage, 35, this.titleTextY, 20);
						g.drawImage(this.titleOverlay, 92, 85, 20);
					}
				}

				// The prompt uses the first colour on every sixth frame and the second colour
				// otherwise. It vanishes whenever the counter is below 180, including on the way
				// down.
				if (this.frame >= 180) {
					if (this.frame % 6 == 0) {
						g.setColor(16777215);
					} else {
						g.setColor(16750848);
					}

					g.drawString("按“5”键进入风云世界", 10, 60, 20);
				}
				break;
			case 19: //game end
				if (absorbActive && swiftStepActive) { // hidden screen unlocked with # and *
					g.setColor(145778);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(0xffffff);
					if (frame%1 == 0){
						g.drawString("赵六本是无名的小卒", 64, frame, 0x11);							
					}
					
					// On the alternate screen the line is drawn at y equal to frame and moves down
					// one pixel a pass, wrapping back once frame passes 90. The black bands at the
					// top and bottom hide it near the edges.
					if (frame > 90) {
						frame = 0;
					}
					frame++;
						g.setColor(0);
				        g.fillRect(0, 0, this.screenWidth, 30);
				        g.fillRect(0, screenHeight-30, screenWidth, 30);
				}
				else{
					// Ending text: a translucent square grows from the centre by 2 pixels a pass
					// on each side until frame passes 64; at frame 32 it is 64 pixels wide. The
					// lines then appear at frames 76, 86, 96 and 111 as frame keeps counting by
					// one.
					if (frame <= 64) {
						DirectUtils.getDirectGraphics(g).setARGBColor(0x55ffffff);
						g.fillRect(screenWidth/2 - frame, screenHeight/2 - frame, frame*2, frame*2);
						frame += 2;
					}
					if (frame > 64) {
						g.setColor(0xcc0000); //red	
						g.drawString("风起义磅礴", 64, 10, 0x11);
						if (frame > 75) {
							g.drawString("云涌情缠绵", 64, 25, 0x11);
						}
						if (frame > 85) {
							g.drawString("剑气冲天宇", 64, 40, 0x11);
						}
						if (frame > 95) {
							g.drawString("侠客傲江湖", 64, 55, 0x11);
						}								
						g.setColor(0); //black
						if (frame > 110) {
							g.drawString("欲知后事如何", 64, 85, 0x11);
							g.drawString("且看风云再起", 64, 100, 0x11);
						}
						frame++;
					}
				}
				break;
			case 20:
				drawSettings();
				break;
			}

			try {
				Thread.sleep(50L);
			} catch (Exception e) {
				;
			}

			this.repaint();
		}
	}

	/**
	 * Screen output on the UI thread. The back buffer is drawn first, then the live layers in this
	 * order, so the dialog always ends up on top.
	 */
	public void paint(Graphics g) {
		try {
			g.drawImage(this.backBuffer, 0, 0, 20);			
			// player and map sprites
			if ((this.player != null && this.map != null && this.state == 2)
					|| (this.state == 11) || (this.state == 16))			
			{
				drawMapSprites(g);
				this.player.draw(g);
				if (this.hintTimer > 0) {
					g.setColor(16777215);
					// The timer counts paint calls, not loop passes, so extra repaints from key
					// presses shorten how long the name shows.
					g.drawString(this.placeNames[this.map.mapId - 1], 0, 0,
							20);
					--this.hintTimer;
				}
			}

			// Left soft-key label for the menu, shown only while walking.
			if (this.state == 2) {
				g.setColor(0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString("菜单", 3, 115, 20);
			}

			if (this.dialog != null) {
				this.dialog.paint(g);
			}

		} 
		catch (Exception e) {
			System.out.println("Erro paint");
		}
	}

	/**
	 * Key codes: -1..-4 are up, down, left and right, -5 the centre key, -6 and -7 the left and
	 * right soft keys; the digits, '#' and '*' have their Canvas KEY_ names.
	 */
	public void keyPressed(int keyCode) {
		// Labelled so that inner switches can leave the whole state switch. Every path ends in
		// repaint() below unless it returns early.
		stateSwitch: switch (this.state) {
		case 1:
			switch (keyCode) {
			// Select runs the highlighted entry. Entry 1 shows a message box that returns to this
			// menu when there is no save.
			case -6:
			case KEY_NUM5:
				switch (this.menuIndex) {
				case 0:
					this.startNewGame();
					this.state = 2;
					break;
				case 1:
					if (this.saveSlotState == 0) {
						this.message = null;
						this.message = new String("没有存档!");
						this.returnState = 1;
						this.state = 15;
					} else {
						this.loadGame();
						this.state = 2;
					}
					break;
				case 2:
					this.state = 20;
					break;
				case 3:
					this.state = 9;
					break;
				case 4:
					this.state = 3;
					break;
				case 5:
					this.releaseResources();
					this.game.destroyApp(true);
					this.game.notifyDestroyed();
				}
			case -5:
			case -4:
			case -3:
			default:
				break;
			// menuIndex wraps within 0..5 in both directions, matching the six entries drawn by
			// drawTitleMenu.
			case -2:
				++this.menuIndex;
				if (this.menuIndex > 5) {
					this.menuIndex = 0;
				}
				break;
			case -1:
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = 5;
				}
			}
			break;
		case 2:
			// With game.testSwitch toggled on the help screen, # jumps straight to the ending. It
			// also sets flag 19, which the credits screen uses to stop the ending theme.
			if (this.game.testSwitch && keyCode == KEY_POUND) {
				this.releaseResources();
				System.gc();
				Thread.yield();
				this.state = 19;
				this.menuIndex = 0;
				this.absorbActive = false;
				this.swiftStepActive = false;
				this.eventFlags[19] = true;
				if (this.musicOn) {
					this.endingSound.play(100);
				}
				return;
			}
			else {
				byte tile;
				switch (keyCode) {
				case -7: // talk / open chest
				case KEY_NUM5:
					// Only the tile under the player is checked, and values of 1 and below are
					// ignored.
					tile = this.map.collisionAt(this.player.tileX, this.player.tileY);
					if (tile > 1) {
						this.eventCode = tile;
						// Codes 2..6 are chests, each emptied for good by its own flag. An item
						// chest sets its flag only when addItem succeeds, so a full bag leaves the
						// item for later. Codes 7 and 8 greet the player, and state 11 then opens
						// the shop or the pawn list.
						switch (this.eventCode) {
						case 2:
							if (this.eventFlags[0]) {
								this.dialog.setText("这是一个空箱子");
							} else if (this.player.addItem((byte) 6)) {
								this.dialog.setText("【得到布甲】");
								this.eventFlags[0] = true;
							} else {
								this.dialog.setText("虽然箱子里有好东西，但行囊装不下了。");
							}
							break;
						case 3:
							if (this.eventFlags[1]) {
								this.dialog.setText("这是一个空箱子");
							} else {
								this.player.gold += 200;
								this.dialog.setText("【得到贰百两银子】");
								this.eventFlags[1] = true;
							}
							break;
						case 4:
							if (this.eventFlags[3]) {
								this.dialog.setText("这是一个空箱子");
							} else if (this.player.addItem((byte) 17)) {
								this.dialog.setText("【得到无极仙丹】");
								this.eventFlags[3] = true;
							} else {
								this.dialog.setText("虽然箱子里有好东西，但行囊装不下了。");
							}
							break;
						case 5:
							if (this.eventFlags[2]) {
								this.dialog.setText("这是一个空箱子");
							} else if (this.player.addItem((byte) 16)) {
								this.dialog.setText("【得到千年何首乌】");
								this.eventFlags[2] = true;
							} else {
								this.dialog.setText("虽然箱子里有好东西，但行囊装不下了。");
							}
							break;
						case 6:
							if (this.eventFlags[4]) {
								this.dialog.setText("这是一个空箱子");
							} else {
								this.player.gold += 500;
								this.dialog.setText("【得到五百两银子】");
								this.eventFlags[4] = true;
							}
							break;
						case 7: //shop
							this.dialog.setText("程老板：客官要买什么?我这里货色齐全,价格公道。");
							break;
						case 8:
							this.dialog.setText("万金山：这位客官要典当什么东西？");
							break;
						case 9:
							if (this.eventFlags[21]) {
								this.dialog.setText("王老实：多谢大侠！");
							} else {
								// Until flag 21 is set, this runs script 17.s. Carrying item 16
								// swaps it for item 9 and sets the flag before the script starts.
								byte herbSlot = this.player.findItem((byte) 16);
								if (herbSlot != -1) {
									this.eventFlags[21] = true;
									this.player.removeItem(herbSlot);
									this.player.addItem((byte) 9);
								}

								this.scriptName = null;
								this.scriptName = new String("17.s");
								this.state = 16;
								this.scriptLoadPending = true;
								return;
							}
							break;
						case 10:
							// Script 18.s runs on every visit. At level 30 or more, before flag 20
							// is set, the flag is set and item 5 is given. If the bag is full, the
							// flag is undone and a line is shown in state 11 instead.
							if (this.eventFlags[20]) {
								this.dialog.setText("老人：希望你用这把剑维护正义，替天行道");
							} else if (this.player.level >= 30) {
								this.eventFlags[20] = true;
								if (!this.player.addItem((byte) 5)) {
									this.dialog.setText("李飞云：（身上东西太多了吧？先清理一下再来找老伯）");
									this.eventFlags[20] = false;
									this.state = 11;
									return;
								}
							}

							this.scriptName = null;
							this.scriptName = new String("18.s");
							this.state = 16;
							this.scriptLoadPending = true;
							return;
						}

						// Remaining codes show their text in state 11 unless listed below. Codes
						// 11 and 14..16 run script (code - 10).s, so 14 runs 4.s. The trigger
						// codes return to walking without any dialog.
						this.state = 11;
						switch (this.eventCode) {
						case 11:
						case 14:
						case 15:
						case 16:
							this.scriptName = null;
							this.scriptName = new String(this.eventCode - 10 + ".s");
							this.state = 16;
							this.scriptLoadPending = true;
							break;
						case 12:
						case 13:
						case 48:
						case 49:
							this.state = 2;
							break;
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
							this.state = 2;
						}
					}
					break;
				case -6: // open the in-game menu
					// Snapshot of the current map frame, for the menu screens to draw behind their
					// panels.
					this.screenCapture = Image.createImage(this.screenWidth, this.screenHeight);
					this.screenCapture.getGraphics().drawImage(this.backBuffer, 0, 0, 20);
					this.state = 4;
					this.gameMenuIndex = 0;
					break;
				// Movement: queuedAction always takes the newest direction, but action is set only
				// when the player is idle, so a step under way is not redirected. Codes are 1
				// left, 2 right, 3 up and 4 down. Each movement key clears turning, and
				// keyReleased sets it again.
				case -4: // move right
				case KEY_NUM6:
					this.player.turning = false;
					this.player.queuedAction = 2;
					if (this.player.action == 0) {
						this.player.action = 2;
					}
					break;
				case -3: // move left
				case KEY_NUM4:
					this.player.turning = false;
					this.player.queuedAction = 1;
					if (this.player.action == 0) {
						this.player.action = 1;
					}
					break;
				case -2: // move down
				case KEY_NUM8:
					this.player.turning = false;
					this.player.queuedAction = 4;
					if (this.player.action == 0) {
						this.player.action = 4;
					}
					break;
				case -1: // move up
				case KEY_NUM2:
					this.player.turning = false;
					this.player.queuedAction = 3;
					if (this.player.action == 0) {
						this.player.action = 3;
					}
				}
			}
			break;
		case 3:
			// The right soft key leaves the credits for the title menu. With flag 19 set and music
			// on, the ending theme is stopped and the flag cleared, and errors from the sound
			// device are ignored.
			if (keyCode == -7) {
				this.state = 1;
				this.frame = 0;

				try {
					if (this.eventFlags[19] && this.musicOn) {
						this.endingSound.stop();
						this.eventFlags[19] = false;
					}
				} catch (Exception e) {
					;
				}
			}
			break;
		case 4: // in-game menu
			switch (keyCode) {
			case -7:
				this.state = 2;
				this.slideOffset = -40;
				this.screenCapture = null;
				break;
			case -6:
			// Select opens the highlighted entry. The labelled break leaves the state switch so
			// the cursor cases are not reached.
			case KEY_NUM5:
			// Entries 0..3 match drawGameMenu: status, items, save, quit.
			switch(this.gameMenuIndex) {
				case 0: // status
					this.state = 5;
					break;
				case 1: // items
					this.state = 6;
					this.itemCursor = 0;
					this.itemIcon = this.loadImage("/r.p");
					break;
				case 2: // save
					this.message = null;
					// The save result goes to the message box, which comes back to this menu.
					this.message = new String(this.saveGame() ? "存档成功!" : "存档失败!");
					this.returnState = 4;
					this.state = 15;
					break;
				case 3: // quit to title
					// Quitting drops the player and the map, so the title menu must start or load
					// a game to rebuild them.
					this.state = 1;
					this.releaseResources();
					this.screenCapture = null;
					System.gc();
					Thread.yield();
					this.slideOffset = -40;
					this.menuIndex = 0;
				default:
					break;
				}
				break stateSwitch;
			case -5:
			case -4:
			case -3:
			default:
				break;
			case -2:
				// gameMenuIndex wraps within 0..3.
				++this.gameMenuIndex;
				if (this.gameMenuIndex > 3) {
					this.gameMenuIndex = 0;
				}
				break;
			case -1:
				--this.gameMenuIndex;
				if (this.gameMenuIndex < 0) {
					this.gameMenuIndex = 3;
				}
			}
			break;
		case 5: // status screen
			if (keyCode != -7 && keyCode != KEY_NUM5) {
				// With game.testSwitch on, # grants 200 exp and 100 gold on the status screen.
				if (keyCode == KEY_POUND && this.game.testSwitch) {
					this.player.exp += 200;
					this.player.levelUp();
					this.player.gold += 100;
				}
			}
			else {
				// Status was opened either from battle, marked by returnState 12, or from the
				// in-game menu.
				if (this.returnState == 12) {
					this.state = this.returnState;
				} else {
					this.state = 4;
				}
			}
			break;
		case 6: // item list
			switch (keyCode) {
			case -7:
				// returnState 14 marks an item list opened from battle, so back returns to the
				// battle menu.
				if (this.returnState == 14) {
					this.state = 12;
				} else {
					this.state = 4;
				}
				this.itemIcon = null;
				break;
			case -6:
			case KEY_NUM5:
				// An empty bag has no item to act on, so the action menu opens only when itemCount
				// is above 0.
				if (this.player.itemCount > 0) {
					this.itemActionIndex = 0;
					this.state = 7; // item action menu
				}
				break;
			case -5:
			case -4:
			case -3:
			default:
				break;
			case -2:
				// The cursor is clamped to 0..itemCount-1 without wrapping.
				if (this.player.itemCount > 0) {
					++this.itemCursor;
					if (this.itemCursor > this.player.itemCount - 1) {
						this.itemCursor = (byte) (this.player.itemCount - 1);
					}
				}
				break;
			case -1:
				if (this.player.itemCount > 0) {
					--this.itemCursor;
					if (this.itemCursor < 0) {
						this.itemCursor = 0;
					}
				}
			}
			break;
		case 7: // item actions: use, discard, unequip
			switch (keyCode) {
			case -7: //返回
				this.state = 6;
				break;
			case -6: //确定
			case KEY_NUM5:
				// In battle only use is reachable, and it continues to state 14 so battleTurn
				// plays the item turn. A frozen enemy also loses one of its skipped turns.
				switch (this.itemActionIndex) {
				case 0: //使用
					this.player.useItem(this.itemCursor);
					if (this.returnState == 14) {
						this.state = this.returnState;
						if (this.turnsLeft > 0) {
							--this.turnsLeft;
						}
					} else {
						this.state = 6;
					}
					break;
				case 1: //丢弃
					this.player.removeItem(this.itemCursor);
					this.state = 6;
					break;
				case 2: //卸下
					// Unequipping sets the slot to 18, the empty placeholder item. It applies only
					// when the selected item is the worn weapon or armour; otherwise the key does
					// nothing.
					if (this.player.items[this.itemCursor] == this.player.weapon) {
						this.player.unequip(this.player.weapon);
						this.player.weapon = 18;
						this.state = 6;
					} else if (this.player.items[this.itemCursor] == this.player.armor) {
						this.player.unequip(this.player.armor);
						this.player.armor = 18;
						this.state = 6;
					}
				}
				break stateSwitch;
			case -5:
			case -4:
			case -3:
			default:
				break;
			case -2: // down
				// In battle the cursor stays on use, the only entry drawItemActions shows there.
				if (this.returnState != 14) {
					++this.itemActionIndex;
					if (this.itemActionIndex > 2) {
						this.itemActionIndex = 0;
					}
				}
				break;
			case -1: // up
				if (this.returnState != 14) {
					--this.itemActionIndex;
					if (this.itemActionIndex < 0) {
						this.itemActionIndex = 2;
					}
				}
			}
			break;
		case 8: // shop
			switch (keyCode) {
			case -7: // return
				this.itemIcon = null;
				this.state = 2;
				break;
			case -6: //buy
			case KEY_NUM5:
				// Buys the selected stock entry at its table price. buyItem returns 1 for a full
				// bag, 2 for too little gold and anything else for success, and the message box
				// comes back to the shop.
				byte result = this.player.buyItem(this.shopItemIds[this.shopCursor], this.items[this.shopItemIds[this.shopCursor]].price);
				this.message = null;
				if (result == 1) {
					this.message = new String("你的行囊已满!");
				} else if (result == 2) {
					this.message = new String("你的银子不够!");
				} else {
					this.message = new String("购买成功!");
				}

				this.returnState = 8;
				this.state = 15;
				break;
			case -5:
			case -4:
			case -3:
			default:
				break;
			case -2: // down
				// The stock cursor is clamped to 0..13.
				++this.shopCursor;
				if (this.shopCursor > 13) {
					this.shopCursor = 13;
				}
				break;
			case -1: // up
				--this.shopCursor;
				if (this.shopCursor < 0) {
					this.shopCursor = 0;
				}
			}
			break;
		case 9: // game help screen
			if (keyCode == -7) {
				this.state = 1;
			} else if (keyCode == KEY_STAR) {
				this.game.testSwitch = !this.game.testSwitch;
			}
			break;
		case 11: // dialog
			if (keyCode == KEY_NUM5 || keyCode == -7) {
				this.dialog.visible = false;
				// eventCode 7 opens the shop and 8 the pawn list, both of which need the icon
				// sheet; anything else returns to walking.
				switch (this.eventCode) {
				case 7:
					this.itemIcon = this.loadImage("/r.p");
					this.state = 8; //go shop
					this.shopCursor = 0;
					this.eventCode = 0;
					break;
				case 8:
					this.itemIcon = this.loadImage("/r.p");
					this.state = 17;
					this.itemCursor = 0;
					this.eventCode = 0;
					break;
				default:
					this.state = 2;
					this.eventCode = 0;
				}
			}
			break;
		case 12: // battle menu
			switch (keyCode) {
			case -7:
				this.message = null;
				// Retreat works only in random battles. It frees the battle images, reloads the
				// map sprites, disarms the encounter tile and returns to the map after a message.
				// In a script fight it only shows a refusal and comes back here.
				if (!this.inFightScript) {
					this.message = new String("大侠我没功夫陪你玩!");
					this.returnState = 2;
					this.state = 15;
					this.heroBattleImage = null;
					this.enemyImage = null;
					this.battleBackground = null;
					this.encounterAllowed = false;
					this.player.sprite = this.loadImage("/h.p");
					this.spriteSheet = this.loadImage("/n.p");
				} else {
					this.message = new String("我怎能一走了之?");
					this.returnState = 12;
					this.state = 15;
				}
				break;
			case -6:
			case KEY_NUM5:
				// Select runs the highlighted cell. Attack starts a turn with battleSkill 0,
				// status and items open their screens marked as coming from battle, and skills
				// opens the skill list. An item turn gets battleSkill 10 ahead of time.
				switch (this.battleMenuIndex) {
				case 0:
					this.state = 14;
					this.battleSkill = 0;
					if (this.turnsLeft > 0) {
						--this.turnsLeft;
					}
					break;
				case 1:
					this.returnState = 12;
					this.state = 5;
					break;
				case 2:
					this.returnState = 14;
					this.state = 6;
					this.battleSkill = 10;
					break;
				case 3:
					this.state = 13;
				}
			case -5:
			default:
				break stateSwitch;
			// Direction keys jump straight to a cell of the cross-shaped menu: up is attack, down
			// status, left items and right skills, matching drawBattleUi's layout.
			case -4:
			case KEY_NUM6:
				this.battleMenuIndex = 3;
				break stateSwitch;
			case -3:
			case KEY_NUM4:
				this.battleMenuIndex = 2;
				break stateSwitch;
			case -2:
			case KEY_NUM8:
				this.battleMenuIndex = 1;
				break stateSwitch;
			case -1:
			case KEY_NUM2:
				this.battleMenuIndex = 0;
				break stateSwitch;
			}
			break;
		case 13:
			switch (keyCode) {
			case -7:
				this.state = 12;
				break;
			case -6:
			case KEY_NUM5:
				// The skill number in the chosen slot decides the action. Skill 0 is swift step,
				// costing 50 mp, usable once per battle. Skill 1 is the mp shield, which needs any
				// mp and pays damage from it later. Skill 2 freezes the enemy for 2 turns for 100
				// mp and cannot be recast while that lasts. Skill 3 is the sword attack, whose 80
				// mp computeDamage takes.
				if (this.player.skillCount > 0) {
					switch (this.player.skills[this.listCursor]) {
					case 0:
						if (this.swiftStepActive) {
							this.message = null;
							this.message = new String("已启动风影步法");
							this.returnState = 12;
							this.state = 15;
						} else if (this.player.mp < 50) {
							this.message = null;
							this.message = new String("内力不足50,无法使用风影步法!");
							this.returnState = 12;
							this.state = 15;
						} else {
							this.battleSkill = 4;
							this.state = 14;
							this.swiftStepActive = true;
							this.player.mp -= 50;
							if (this.turnsLeft > 0) {
								--this.turnsLeft;
							}
						}
						break;
					case 1:
						if (this.player.mp == 0) {
							this.message = null;
							this.message = new String("一点内力都没有,无法使用真元护体!");
							this.returnState = 12;
							this.state = 15;
						} else {
							this.battleSkill = 1;
							this.state = 14;
							this.absorbActive = true;
							if (this.turnsLeft > 0) {
								--this.turnsLeft;
							}
						}
						break;
					case 2:
						if (this.turnsLeft > 0) {
							this.message = null;
							this.message = new String("敌人已被定住!");
							this.returnState = 12;
							this.state = 15;
						} else if (this.player.mp < 100) {
							this.message = null;
							this.message = new String("内力不足100,无法使用六阳指!");
							this.returnState = 12;
							this.state = 15;
						} else {
							this.battleSkill = 2;
							this.turnsLeft = 2;
							this.state = 14;
							this.player.mp -= 100;
						}
						break;
					case 3:
						if (this.player.mp < 80) {
							this.message = null;
							this.message = new String("内力不足80,不能使用风云剑法!");
							this.returnState = 12;
							this.state = 15;
						} else {
							this.battleSkill = 3;
							this.state = 14;
							if (turnsLeft > 0) {
								--this.turnsLeft;
							}
						}
					}

					// The cursor goes back to the top after any choice, including a refusal.
					this.listCursor = 0;
				}
				break;
			case -5:
			case -4:
			case -3:
			default:
				break;
			case -2:
				if (this.player.skillCount > 0) {
					// The skill cursor wraps within 0..skillCount-1.
					++this.listCursor;
					if (this.listCursor > this.player.skillCount - 1) {
						this.listCursor = 0;
					}
				}
				break;
			case -1:
				if (this.player.skillCount > 0) {
					--this.listCursor;
					if (this.listCursor < 0) {
						this.listCursor = (byte) (this.player.skillCount - 1);
					}
				}
			}
			break;
		case 15: // message box
			if (keyCode == KEY_NUM5 || keyCode == -7) {
				this.dialog.visible = false;
				// Leaves the message box for whichever state set returnState.
				this.state = this.returnState;
			}
			break;
		case 16: //script
			if (keyCode == KEY_NUM5 || keyCode == -7) {
				// Only raises the flag; the script loop in run() sees it and passes the current ;.
				this.waitKeyPress = true;
			}
			break;
		case 17:
			switch (keyCode) {
			case -7:
				this.state = 2;
				this.itemIcon = null;
				break;
			case -6:
			case KEY_NUM5:
				// Pawn list: sells the selected item for half its table price with integer
				// division, so a price of 999 gives 499. The message box returns here.
				if (this.player.itemCount > 0) {
					int price = this.items[this.player.items[this.itemCursor]].price / 2;
					this.player.sellItem(this.itemCursor, price);
					this.message = null;
					this.message = new String("得到" + price
							+ "两银子");
					this.returnState = 17;
					this.state = 15;
				}
			case -5:
			case -4:
			case -3:
			default:
				break;
			case -2:
				if (this.player.itemCount > 0) {
					++this.itemCursor;
					if (this.itemCursor > this.player.itemCount - 1) {
						this.itemCursor = (byte) (this.player.itemCount - 1);
					}
				}
				break;
			case -1:
				if (this.player.itemCount > 0) {
					--this.itemCursor;
					if (this.itemCursor < 0) {
						this.itemCursor = 0;
					}
				}
			}
			break;
		case 18: // title screen
			if (keyCode == KEY_NUM5) {
				// Accepting the title stops and releases the title tune and drops the title images
				// before showing the menu.
				this.bgmSound.stop();
				this.bgmSound.release();
				this.bgmSound = null;
				this.logoImage = null;
				this.titleBackground = null;
				this.titleOverlay = null;
				System.gc();
				Thread.yield();
				this.state = 1;
				this.frame = 0;
			}
			break;
		case 19: //game end
			// Any confirm key leaves for the credits with the player and map released. # and * set
			// the two battle flags reused here, and with both set run() draws the alternate
			// screen.
			if (keyCode == KEY_NUM5 || keyCode == -6 || keyCode == -7) {
				this.menuIndex = 0;
				this.frame = 0;
				this.releaseResources();
				this.state = 3;
				this.swiftStepActive = false;
				this.absorbActive = false;

			} else if (keyCode == KEY_POUND) {
				this.absorbActive = true;
			} else if (keyCode == KEY_STAR) {
				this.swiftStepActive = true;
			}
			break;
		case 20: // settings
			switch (keyCode) {
			case -7:
				this.state = 1;
				break stateSwitch;
			case -6:
			case KEY_NUM5:
				try {
					switch(this.settingsIndex) {
					case 0: //music   
						// Toggles take effect at once. Turning vibration on also starts a 500 ms
						// vibration, and a device error sends the player back to the title menu.
						this.musicOn = !this.musicOn;
						break;
					case 1: // vibration   
						this.vibrationOn = !this.vibrationOn;
						if (this.vibrationOn) {
							DeviceControl.startVibra(50, 500L);//vibration
						}
					}
				} catch (Exception ex){
					this.state = 1;
				}	
			case -5:
			case -4:
			case -3:
			default:
				break stateSwitch;
			case -2:
				// There are two settings, so the cursor wraps within 0..1.
				++this.settingsIndex;
				if (this.settingsIndex > 1) {
					this.settingsIndex = 0;
				}
				break stateSwitch;
			case -1:
				--this.settingsIndex;
				if (this.settingsIndex < 0) {
					this.settingsIndex = 1;
				}
				break stateSwitch;
			}
		}	
		this.repaint();
	}

	/**
	 * Any key release sets turning on the player again, undoing the false that each movement key
	 * sets.
	 */
	public void keyReleased(int keyCode) {
		if (this.player != null) {
			this.player.turning = true;
		}

	}

	/**
	 * Clears every flag and builds a player with two of item 10, one of item 11 and skills 0, 1
	 * and 3, placed at (3, 6) on map 1. Script and cursor fields are reset so the next script load
	 * starts counting from 0.
	 */
	private void startNewGame() {
		int i = 0;

		for (i = 0; i < 30; ++i) {
			this.eventFlags[i] = false;
		}

		this.player = new Player("/h.p", this);
		this.player.addItem((byte) 10);
		this.player.addItem((byte) 10);
		this.player.addItem((byte) 11);
		this.player.addSkill((byte) 0);
		this.player.addSkill((byte) 1);
		this.player.addSkill((byte) 3);
		this.map = new GameMap("/1.map", this.tileImages);
		this.player.placeAt((byte) 3, (byte) 6, this.map);
		this.scriptName = null;
		this.eventCode = 0;
		this.menuIndex = 0;
		this.gameMenuIndex = 0;
		this.settingsIndex = 0;
		this.itemCursor = 0;
		this.itemActionIndex = 0;
		this.battleMenuIndex = 0;
		this.listCursor = 0;
		this.fightMode = false;
		this.savedScriptPos = 0;
		this.scriptLength = 0;
		this.scriptPos = 0;
	}

	/**
	 * Record layout, 124 bytes: 30 flag booleans; map id, tile x, tile y and level as bytes; exp,
	 * hp, maxHp, mp, maxMp, attack and defense as ints; weapon and armour bytes; gold as an int;
	 * 50 item bytes; itemCount; 4 skill bytes; skillCount. loadGame reads the same order, so both
	 * must change together. Returns false, and leaves the save slot as it was, when the store
	 * can't be written.
	 */
	private boolean saveGame() {
		try {
			byte[] data = null;
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteStream);

			int i;
			for (i = 0; i < 30; ++i) {
				out.writeBoolean(this.eventFlags[i]);
			}

			out.writeByte(this.map.mapId);
			out.writeByte(this.player.tileX);
			out.writeByte(this.player.tileY);
			out.writeByte(this.player.level);
			out.writeInt(this.player.exp);
			out.writeInt(this.player.hp);
			out.writeInt(this.player.maxHp);
			out.writeInt(this.player.mp);
			out.writeInt(this.player.maxMp);
			out.writeInt(this.player.attack);
			out.writeInt(this.player.defense);
			out.writeByte(this.player.weapon);
			out.writeByte(this.player.armor);
			out.writeInt(this.player.gold);

			for (i = 0; i < 50; ++i) {
				out.writeByte(this.player.items[i]);
			}

			out.writeByte(this.player.itemCount);

			for (i = 0; i < 4; ++i) {
				out.writeByte(this.player.skills[i]);
			}

			out.writeByte(this.player.skillCount);
			data = byteStream.toByteArray();
			// Record ids in a new store start at 1, so the first addRecord creates the record that
			// setRecord(1) and loadGame's getRecord(1) use afterwards.
			if (this.newSave) {
				this.recordStore.addRecord(data, 0, data.length);
				this.newSave = false;
			} else {
				this.recordStore.setRecord(1, data, 0, data.length);
			}

			byteStream.close();
			byteStream = null;
			out.close();
			out = null;
		} catch (Exception e) {
			return false;
		}

		// Reached only after a successful write, so the title menu's load entry becomes usable.
		this.saveSlotState = 1;
		return true;
	}

	/**
	 * Builds a fresh player and resets script and cursor state as startNewGame does, then reads
	 * the record in saveGame's order. If reading fails midway, the fields read so far are kept.
	 * The map then defaults to map 1 with spawn (3, 7), unless those bytes were already read.
	 */
	private void loadGame() {
		byte mapId = 1;
		byte startX = 3;
		byte startY = 7;
		if (this.eventFlags == null) {
			this.eventFlags = new boolean[30];
		}

		
		this.player = new Player("/h.p", this);
		this.scriptName = null;
		this.eventCode = 0;
		this.menuIndex = 0;
		this.settingsIndex = 0;
		this.listCursor = 0;
		this.itemCursor = 0;
		this.gameMenuIndex = 0;
		this.itemActionIndex = 0;
		this.battleMenuIndex = 0;
		this.fightMode = false;
		this.savedScriptPos = 0;
		this.scriptLength = 0;
		this.scriptPos = 0;
		

		try {
			byte[] data = this.recordStore.getRecord(1);
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteStream);

			int i;
			for (i = 0; i < 30; ++i) {
				this.eventFlags[i] = in.readBoolean();
			}

			mapId = in.readByte();
			startX = in.readByte();
			startY = in.readByte();
			this.player.level = in.readByte();
			this.player.exp = in.readInt();
			this.player.hp = in.readInt();
			this.player.maxHp = in.readInt();
			this.player.mp = in.readInt();
			this.player.maxMp = in.readInt();
			this.player.attack = in.readInt();
			this.player.defense = in.readInt();
			this.player.weapon = in.readByte();
			this.player.armor = in.readByte();
			this.player.gold = in.readInt();

			for (i = 0; i < 50; ++i) {
				this.player.items[i] = in.readByte();
			}

			this.player.itemCount = in.readByte();

			for (i = 0; i < 4; ++i) {
				this.player.skills[i] = in.readByte();
			}

			this.player.skillCount = in.readByte();
		} catch (Exception e) {
			;
		}

		// The map is built after the read so it uses the saved map id and tile.
		this.map = new GameMap("/" + mapId + ".map", this.tileImages);
		this.player.placeAt(startX, startY, this.map);
	}

	/**
	 * Item table indexed by item id: 0..5 weapons, 6..9 armour, 10..17 other items, and 18 the
	 * empty placeholder. Item 18 fills free bag slots and stands for no weapon or armour.
	 */
	private void initItems() {
		this.items = new Item[19];
		//sword
		this.items[0] = new Item((byte) 0,  "钢剑",   (byte) 10, (byte) 0,  (byte) 0,  (byte) 0,  100);
		this.items[1] = new Item((byte) 1,  "青锋剑", (byte) 20, (byte) 0,  (byte) 0,  (byte) 0,  200);
		this.items[2] = new Item((byte) 2,  "龙泉剑", (byte) 30, (byte) 10, (byte) 0,  (byte) 10, 300);
		this.items[3] = new Item((byte) 3,  "玉龙剑", (byte) 40, (byte) 0,  (byte) 10, (byte) 0,  400);
		this.items[4] = new Item((byte) 4,  "疯魔斩", (byte) 70, (byte) 0,  (byte) 0,  (byte) 20, 800);
		this.items[5] = new Item((byte) 5,  "风云神剑",   (byte) 99, (byte) 20, (byte) 30, (byte) 30, 999);
		//armor
		this.items[6] = new Item((byte) 6,  "布甲", (byte) 0,  (byte) 10, (byte) 0,  (byte) 0,  150);
		this.items[7] = new Item((byte) 7,  "锁链甲",   (byte) 0,  (byte) 20, (byte) 5,  (byte) 5,  300);
		this.items[8] = new Item((byte) 8,  "天蚕衣",   (byte) 0,  (byte) 40, (byte) 15, (byte) 15, 600);
		this.items[9] = new Item((byte) 9,  "金丝宝衣 ", (byte) 20, (byte) 80, (byte) 20, (byte) 20, 900);
		//其它物品
		this.items[10] = new Item((byte) 10, "止血草",   (byte) 0,  (byte) 0,  (byte) 50, (byte) 0,  20);
		this.items[11] = new Item((byte) 11, "黑加仑",   (byte) 0,  (byte) 0,  (byte) 0,  (byte) 30, 30);
		this.items[12] = new Item((byte) 12, "金创药",   (byte) 0,  (byte) 0,  (byte) 90, (byte) 0,  80);
		this.items[13] = new Item((byte) 13, "正气丹",   (byte) 0,  (byte) 0,  (byte) 0,  (byte) 80, 90);
		this.items[14] = new Item((byte) 14, "白熊虎骨丸", (byte) 0, (byte) 0, (byte) 80, (byte) 80, 200);
		this.items[15] = new Item((byte) 15, "百花玉露丸", (byte) 0, (byte) 0, (byte) 99, (byte) 99, 220);
		this.items[16] = new Item((byte) 16, "千年何首乌", (byte) 0, (byte) 0, (byte) 0, (byte) 99, 900);
		this.items[17] = new Item((byte) 17, "无极仙丹", (byte) 0, (byte) 0, (byte) 0, (byte) 0, 999);
		//none
		this.items[18] = new Item((byte) 18, "无", (byte) 0, (byte) 0, (byte) 0, (byte) 0, 0);
	}

	/**
	 * The highlight row lies at top + 5 + 14 * menuIndex, so index 2 gives y 50, the same y as the
	 * third entry.
	 */
	private void drawTitleMenu() {
		byte left = 31;
		byte top = 17;
		// box
		this.graphics.setColor(145778);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(8829945);
		this.graphics.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
		this.graphics.drawRect(6, 6, this.screenWidth - 12, this.screenHeight - 12);
		this.graphics.drawRoundRect(left, top, 65, 94, 10, 10);
		this.graphics.fillRoundRect(left + 4, top + 5 + 14 * this.menuIndex,
				58, 13, 10, 10);
		//menu
		this.graphics.setColor(16777215);
		this.graphics.drawString("新的游戏", left + 9, top + 5, 20);
		this.graphics.drawString("读取存档", left + 9, top + 19, 20);
		this.graphics.drawString("游戏设置", left + 9, top + 33, 20);
		this.graphics.drawString("游戏帮助", left + 9, top + 47, 20);
		this.graphics.drawString("关于游戏", left + 9, top + 61, 20);
		this.graphics.drawString("离开游戏", left + 9, top + 75, 20);
		this.graphics.setColor(16777215);
		this.graphics.drawString("选择", 3, 115, 20);
	}

	/**
	 * Slides the box in 4 pixels a pass from slideOffset -40. x runs -36, -32 and so on up to 8
	 * over 12 passes; once slideOffset is 5 or more, the box sits at x 5.
	 */
	private void drawGameMenu() {
		
		int textColor = 16777215;
		int fillColor = 0;
		
		byte left = 5;
		int top = 5;
		
		// slide the menu in from the left
		if (this.slideOffset < 5) {
			this.slideOffset+=4;
			left = this.slideOffset;
		}
		
		this.graphics.setColor(textColor);
		this.graphics.drawRoundRect(left, top, 40, 66, 10, 10);
		this.graphics.setColor(fillColor);
		
		this.graphics.fillRoundRect(left + 1, top + 1, 39, 65, 10, 10);
		//menu items
		this.graphics.setColor(textColor);
		this.graphics.drawString("状态", left + 8, top + 5, 20);
		this.graphics.drawString("道具", left + 8, top + 20, 20);
		this.graphics.drawString("存档", left + 8, top + 35, 20);
		this.graphics.drawString("结束", left + 8, top + 50, 20);
		// Cursor rows are 15 pixels apart, matching the four entries.
		this.graphics.drawString(">", left + 2, top + 5 + 15 * this.gameMenuIndex, 20);
		this.graphics.drawString("选择", 3, 115, 20);
		this.graphics.drawString("返回", 105, 115, 20);
	}

	private void drawSettings() {
		byte left = 31;
		byte top = 31;
		//box
		this.graphics.setColor(145778);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(8829945);
		this.graphics.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
		this.graphics.drawRect(6, 6, this.screenWidth - 12, this.screenHeight - 12);
		this.graphics.drawRoundRect(left, top, 65, 38, 10, 10);
		// Highlight rows are 14 pixels apart, one per setting.
		this.graphics.fillRoundRect(left + 4, top + 5 + 14 * this.settingsIndex, 58, 13, 10, 10);
		//items
		this.graphics.setColor(16777215);
		if (this.musicOn) {
			this.graphics.drawString("音乐：开", left + 9, top + 5, 20);
		} else {
			this.graphics.drawString("音乐：关", left + 9, top + 5, 20);
		}

		if (this.vibrationOn) {
			this.graphics.drawString("震动：开", left + 9, top + 19, 20);
		} else {
			this.graphics.drawString("震动：关", left + 9, top + 19, 20);
		}

		this.graphics.setColor(16777215);
		this.graphics.drawString("选择", 3, 115, 20);
		this.graphics.drawString("返回", 105, 115, 20);
	}

	/**
	 * Shows the player's stats. Weapon and armour names come from the item table, so id 18 reads
	 * as the empty item.
	 */
	private void drawCharacterPanel(Player hero) {
		byte left = 8;
		byte top = 2;
		this.graphics.setColor(2250069);
		this.graphics.drawRoundRect(left, top, 113, 120, 10, 10);
		this.graphics.setColor(16772846);
		this.graphics.fillRoundRect(left + 1, top + 1, 112, 119, 10, 10);
		this.graphics.setColor(13382468);
		this.graphics.drawString("李飞云", left + 5, top + 4, 20);
		this.graphics.setColor(2250069);
		this.graphics.drawString("等级:" + hero.level, left + 5, top + 18, 20);
		this.graphics.drawString("经验:" + hero.exp, left + 55, top + 18, 20);
		this.graphics.drawString("生命:" + hero.hp + "/" + hero.maxHp, left + 5, top + 32, 20);
		this.graphics.drawString("内力:" + hero.mp + "/" + hero.maxMp, left + 5, top + 46, 20);
		this.graphics.drawString("攻击:" + hero.attack, left + 5, top + 60, 20);
		this.graphics.drawString("防御:" + hero.defense, left + 55, top + 60, 20);
		this.graphics.drawString("武器:" + this.items[hero.weapon].name, left + 5, top + 74, 20);
		this.graphics.drawString("衣服:" + this.items[hero.armor].name, left + 5, top + 88, 20);
		this.graphics.drawString("银两:" + hero.gold, left + 5, top + 102, 20);
	}

	/**
	 * Item list with a scrolling 5-row window on the right and details of the selected item on the
	 * left. Used by both the item screen and the pawn list.
	 */
	private void drawItemPanel(Player hero) {
		int outlineColor = 0;
		int listColor = 14204269;
		int left = 2;
		int top = 5;
		int listLeft = left + 50;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
		int[] arrowX = new int[] {listLeft + 29, listLeft + 34, listLeft + 39};
		int[] upArrowY = new int[] {top + 11, top + 6, top + 11};
		int[] downArrowY = new int[] {top + 90, top + 95, top + 90};
		this.graphics.setColor(outlineColor);
		this.graphics.drawRoundRect(left, top, 124, 100, 10, 10);
		this.graphics.setColor(16777215);
		this.graphics.fillRoundRect(left + 1, top + 1, 123, 99, 10, 10);
		this.graphics.setColor(13382451);
		this.graphics.drawRoundRect(listLeft, top + 5, 69, 90, 10, 10);
		this.graphics.setColor(listColor);
		this.graphics.fillRoundRect(listLeft + 1, top + 6, 68, 89, 10, 10);
		Item item;
		int row;
		if (hero.itemCount == 0) {
			this.graphics.setColor(16777215);
			this.graphics.drawString("没有道具", listLeft + 5, top + 10, 20);
		} else {
			int first;
			int last;
			// keep the cursor on an occupied slot
			for (first = 0; first < 1; ++first) {
				
				// Runs once. If the cursor's slot holds the empty item 18, as after discarding or
				// selling the last entry, the cursor moves to the last filled slot, itemCount - 1.
				if (hero.items[this.itemCursor] != 18) {
					continue;
				}
				first = hero.itemCount - 1;
				this.itemCursor = (byte) first;
			}
			this.graphics.setColor(16777215);
			first = 0;
			// Window example: with the cursor at 7 and 10 items, first is 3 and last is 7, and the
			// cursor is drawn on the fifth row. With fewer than 5 items, all of them are shown.
			if (this.itemCursor > 4) {
				first = this.itemCursor - 4;
			}

			if (hero.itemCount < 5) {
				last = hero.itemCount - 1;
			} else {
				last = first + 4;
			}

			for (row = first; row <= last; ++row) {
				item = this.items[hero.items[row]];
				// A small ring marks the worn weapon and armour.
				if (item.icon == hero.weapon || item.icon == hero.armor) {
					this.graphics.drawArc(listLeft + 2, top + 18 + 13 * (row - first), 5, 5, 20, 320);
				}
				this.graphics.drawString(item.name, listLeft + 8, top + 15 + 13 * (row - first), 20);
			}

			this.graphics.setColor(16711680);
			this.graphics.drawString(this.items[hero.items[this.itemCursor]].name, listLeft + 8,
					top + 15 + 13 * (this.itemCursor - first), 20);
			// Up arrow when rows are hidden above; down arrow while the cursor is past row 3 and
			// not on the last item.
			if (first > 0) {
				directGraphics.fillPolygon(arrowX, 0, upArrowY, 0, arrowX.length, -65536);
			}

			if (this.itemCursor < hero.itemCount - 1
					&& this.itemCursor > 3) {
				directGraphics.fillPolygon(arrowX, 0, downArrowY, 0, arrowX.length, -65536);
			}
			//draw item detail
			this.graphics.setColor(outlineColor);
			item = this.items[hero.items[this.itemCursor]];
			// The detail shown depends on the icon value's range: 0..9 gives the icon and all four
			// bonuses, 10..15 the two restore bonuses, and 16 and 17 fixed descriptions.
			if (item.icon >= 0 && item.icon <= 9) {
				item.drawIcon(this.graphics, this.itemIcon, left + 5, top + 5);
				this.graphics.drawString("攻击:" + item.attackBonus, left + 5, top + 22, 20);
				this.graphics.drawString("防御:" + item.defenseBonus, left + 5, top + 36, 20);
				this.graphics.drawString("生命:+" + item.maxHpBonus, left + 5, top + 50, 20);
				this.graphics.drawString("内力:+" + item.maxMpBonus, left + 5, top + 64, 20);
				this.graphics.drawString("价格:" + item.price, left + 5, top + 78, 20);
			} 
			else if (item.icon >= 10 && item.icon <= 15) {
				this.graphics.drawString("生命:+" + item.maxHpBonus, left + 5, top + 22, 20);
				this.graphics.drawString("内力:+" + item.maxMpBonus, left + 5, top + 36, 20);
				this.graphics.drawString("价格:" + item.price, left + 5, top + 50, 20);
			} 
			else if (item.icon == 16) {
				this.graphics.drawString("内力上限", left + 3, top + 22, 20);
				this.graphics.drawString("增加99", left + 3, top + 36, 20);
				this.graphics.drawString("价格:" + item.price, left + 3, top + 50, 20);
			}
			else if (item.icon == 17) {
				this.graphics.drawString("增加300", left + 3, top + 22, 20);
				this.graphics.drawString("点经验", left + 3, top + 36, 20);
				this.graphics.drawString("价格:" + item.price, left + 3, top + 50, 20);
			}
		}

		// Covers the soft-key corners before their labels are drawn.
		this.graphics.setColor(14204269);
		this.graphics.fillRect(103, 113, 28, 16);
		this.graphics.fillRect(0, 113, 28, 16);
		this.graphics.setColor(16777215);
		this.graphics.drawString("选择", 3, 115, 20);
		this.graphics.drawString("返回", 105, 115, 20);
	}

	/**
	 * Action menu over the item list. From battle it shows only use, in a shorter box, which
	 * matches the key handler's restriction.
	 */
	private void drawItemActions() {
		int textColor = 16777215;
		int fillColor = 14204269;
		int left = 10;
		int top = 15;
		this.graphics.setColor(13382451);
		if (this.returnState == 14) {
			this.graphics.drawRoundRect(left, top, 40, 20, 10, 10);
			this.graphics.setColor(fillColor);
			this.graphics.fillRoundRect(left + 1, top + 1, 39, 19, 10, 10);
		} else {
			this.graphics.drawRoundRect(left, top, 40, 50, 10, 10);
			this.graphics.setColor(fillColor);
			this.graphics.fillRoundRect(left + 1, top + 1, 39, 49, 10, 10);
		}

		this.graphics.setColor(textColor);
		this.graphics.drawString("使用", left + 8, top + 5, 20);
		if (this.returnState != 14) {
			this.graphics.drawString("丢弃", left + 8, top + 20, 20);
			this.graphics.drawString("卸下", left + 8, top + 35, 20);
		}

		this.graphics.drawString(">", left + 2, top + 5 + 15 * this.itemActionIndex, 20);
	}

	/**
	 * Battle menu screen, drawn only once all three battle images are loaded. Bars are value / 3
	 * pixels wide, and each filled bar is drawn over its maximum. The player's hp and mp bars grow
	 * left from x 120, so maxHp 150 spans 70..120; the enemy's hp bar grows right from x 8.
	 */
	private void drawBattleUi() {
		if (this.battleBackground != null && this.heroBattleImage != null
				&& this.enemyImage != null) {
			this.graphics.drawImage(this.battleBackground, 0, 0, 20);
			this.graphics.setClip(85, 55, 36, 50);
			this.graphics.drawImage(this.heroBattleImage, 85, 55, 20);
			this.graphics.setClip(5, 10, 50, 50);
			this.graphics.drawImage(this.enemyImage, 5, 10, 20);
			this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			this.graphics.setColor(16711680);
			this.graphics.fillRect(120 - this.player.maxHp / 3, 115, this.player.maxHp / 3, 4);
			this.graphics.setColor(16776960);
			this.graphics.fillRect(120 - this.player.hp / 3, 115, this.player.hp / 3, 4);
			this.graphics.setColor(255);
			this.graphics.fillRect(120 - this.player.maxMp / 3, 120, this.player.maxMp / 3, 4);
			this.graphics.setColor(65280);
			this.graphics.fillRect(120 - this.player.mp / 3, 120, this.player.mp / 3, 4);
			this.graphics.setColor(16711680);
			this.graphics.fillRect(8, 5, this.enemyMaxHp / 3, 4);
			this.graphics.setColor(16776960);
			this.graphics.fillRect(8, 5, this.enemyHp / 3, 4);
			this.graphics.setColor(14204269);
			this.graphics.fillRoundRect(28, 67, 30, 14, 8, 8);
			this.graphics.fillRoundRect(8, 84, 30, 14, 8, 8);
			this.graphics.fillRoundRect(28, 101, 30, 14, 8, 8);
			this.graphics.fillRoundRect(50, 84, 30, 14, 8, 8);
			this.graphics.setColor(16777215);
			this.graphics.drawString("攻击", 32, 67, 20);
			this.graphics.drawString("道具", 12, 85, 20);
			this.graphics.drawString("状态", 32, 102, 20);
			this.graphics.drawString("武功", 54, 85, 20);
			this.graphics.fillRect(103, 113, 28, 16);
			this.graphics.fillRect(0, 113, 28, 16);
			this.graphics.setColor(0);
			this.graphics.drawString("选择", 3, 115, 20);
			this.graphics.drawString("撤退", 105, 115, 20);
			this.graphics.setColor(16711680);
			// Redraws the highlighted label in red over the white one.
			switch (this.battleMenuIndex) {
			case 0:
				this.graphics.drawString("攻击", 32, 67, 20);
				break;
			case 1:
				this.graphics.drawString("状态", 32, 102, 20);
				break;
			case 2:
				this.graphics.drawString("道具", 12, 85, 20);
				break;
			case 3:
				this.graphics.drawString("武功", 54, 85, 20);
			}

		}
	}

	/**
	 * Lists the player's skills by name and redraws the cursor row in red. With no skills, only
	 * the empty box is drawn.
	 */
	private void drawSkillList(Player hero) {
		int textColor = 16777215;
		int fillColor = 14204269;
		int left = 40;
		int top = 50;
		this.graphics.setColor(13382451);
		this.graphics.drawRoundRect(left, top, 65, 60, 10, 10);
		this.graphics.setColor(fillColor);
		this.graphics.fillRoundRect(left + 1, top + 1, 64, 59, 10, 10);
		this.graphics.setColor(textColor);
		if (hero.skillCount == 0) {
			return;
		}

		for (int row = 0; row < hero.skillCount; ++row) {
			this.graphics.drawString(hero.skillNames[hero.skills[row]], left + 5, top + 5 + 14 * row, 20);
		}

		this.graphics.setColor(16711680);
		this.graphics.drawString(hero.skillNames[hero.skills[this.listCursor]], left + 5, top + 5 + 14 * this.listCursor, 20);
		this.graphics.setColor(16777215);
		this.graphics.fillRect(103, 113, 28, 16);
		this.graphics.setColor(0);
		this.graphics.drawString("返回", 105, 115, 20);
	}

	/**
	 * Frees the map sprites and runs gc() before the three battle images load, then sets the
	 * enemy's stats and clears the per-battle skill state. The enemy picture is /<enemyType>.p.
	 */
	private void setupBattle(int enemyType, int hp, int attack, int defense, int exp, int money) {
		this.enemyType = enemyType;
		this.player.sprite = null;
		this.spriteSheet = null;
		System.gc();
		Thread.yield();
		this.battleMenuIndex = 0;
		this.heroBattleImage = this.loadImage("/hf.p");
		this.enemyImage = this.loadImage("/" + enemyType + ".p");
		this.battleBackground = this.loadImage("/fbg.p");
		this.enemyHp = hp;
		this.enemyMaxHp = hp;
		this.enemyAttack = attack;
		this.enemyDefense = defense;
		this.expReward = exp;
		this.moneyReward = money;
		this.turnsLeft = 0;
		this.absorbActive = false;
		this.swiftStepActive = false;
	}

	/**
	 * Applies one hit. On the player's side, a plain attack deals attack - defense / 3, and skill
	 * 3 deals attack * 5 / 4 - defense / 4 and costs 80 mp; attack 40 against defense 20 gives 34
	 * or 45. At least 1 is dealt, and 1 is returned when enemyHp drops to 0 or below.
	 */
	private byte computeDamage(boolean playerAttacks) {
		if (playerAttacks) {
			if (this.battleSkill == 3) {
				this.damageDealt = this.player.attack * 5 / 4 - this.enemyDefense / 4;
				this.player.mp -= 80;
			} else {
				this.damageDealt = this.player.attack - this.enemyDefense / 3;
			}

			if (this.damageDealt <= 0) {
				this.damageDealt = 1;
			}

			this.enemyHp -= this.damageDealt;
			if (this.enemyHp <= 0) {
				return 1;
			}
		} else {
			// On the enemy's side, damage is 1 + attack - player defense / 3, or defense / 2 under
			// swift step; attack 25 against defense 30 gives 16, or 11.
			if (this.swiftStepActive) {
				this.damageDealt = 1 + this.enemyAttack - this.player.defense / 2;
			} 
			else {
				this.damageDealt = 1 + this.enemyAttack - this.player.defense / 3;
			}

			if (this.damageDealt < 0) {
				this.damageDealt = 1;
			}

			// the shield skill takes damage from mp first
			if (this.absorbActive) {
				this.player.mp -= damageDealt;
				if (player.mp <= 0) {
					this.player.hp += player.mp;
					this.player.mp = 0;
					this.absorbActive = false;
				}
			} else {
				this.player.hp -= this.damageDealt;
			}

			if (this.player.hp <= 0) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * One 50-frame battle turn, called once per loop pass in state 14. The player's hit lands at
	 * frame 15, only for battleSkill 0 and 3, and the enemy's at frame 40 unless it is frozen;
	 * everything else draws the animations. A win is settled at frame 24 and a loss at frame 49;
	 * otherwise frame 50 returns to the battle menu.
	 */
	private void battleTurn() {
		if (this.frame == 15 && this.battleSkill != 10 && this.battleSkill != 1 && this.battleSkill != 2 && this.battleSkill != 4 && 1 == this.computeDamage(true)) {
			this.battleEnded = true;
		}

		if (this.frame == 40 && this.turnsLeft == 0 && 2 == this.computeDamage(false)) {
			this.battleEnded = true;
		}

		if (this.battleBackground != null) {
			this.graphics.drawImage(this.battleBackground, 0, 0, 20);
		}

		this.graphics.setColor(16711680);
		// Bars are drawn as in drawBattleUi, after this frame's damage has been applied.
		this.graphics.fillRect(120 - this.player.maxHp / 3, 115, this.player.maxHp / 3, 4);
		this.graphics.setColor(16776960);
		this.graphics.fillRect(120 - this.player.hp / 3, 115, this.player.hp / 3, 4);
		this.graphics.setColor(255);
		this.graphics.fillRect(120 - this.player.maxMp / 3, 120, this.player.maxMp / 3, 4);
		this.graphics.setColor(65280);
		this.graphics.fillRect(120 - this.player.mp / 3, 120, this.player.mp / 3, 4);
		this.graphics.setColor(16711680);
		this.graphics.fillRect(8, 5, this.enemyMaxHp / 3, 4);
		this.graphics.setColor(16776960);
		this.graphics.fillRect(8, 5, this.enemyHp / 3, 4);
		if (this.battleSkill != 10 && this.battleSkill != 4) {
			if (this.frame < 25) {
				this.graphics.setClip(5, 10, 50, 50);
				if (this.enemyImage != null) {
					this.graphics.drawImage(this.enemyImage, 5, 10, 20);
				}

				if (this.battleSkill == 3) {
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.graphics.drawString("风云剑法", 50, 50, 20);
				}

				if (this.battleSkill == 1) {
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.graphics.drawString("真元护体", 50, 50, 20);
				}

				if (this.battleSkill == 2) {
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.graphics.drawString("六阳指", 50, 50, 20);
				}
			}

			if (this.battleSkill == 1 && this.frame < 25) {
				this.graphics.setClip(85, 55, 36, 50);
				if (this.heroBattleImage != null) {
					this.graphics.drawImage(this.heroBattleImage, 85, 55, 20);
				}

				this.graphics.setColor(65280);
				this.graphics.drawArc(85, 90 - this.frame, 45, 8, 0, 360);
				this.graphics.drawArc(85, 85 - this.frame, 45, 8, 0, 360);
				this.graphics.drawArc(85, 80 - this.frame, 45, 8, 0, 360);
			}

			if (this.frame >= 25 && this.frame < 50) {
				this.graphics.setClip(85, 55, 36, 50);
				if (this.heroBattleImage != null) {
					this.graphics.drawImage(this.heroBattleImage, 85, 55, 20);
				}
			}

			// Frames 0..14 move the hero up and left by 4 and 3 pixels a frame, reaching (29, 13)
			// at frame 14. Frames 15..24 show the hero beside the enemy with the damage figure
			// rising.
			if (this.frame < 15 && this.battleSkill != 1) {
				this.graphics.setClip(85 - this.frame * 4, 55 - this.frame * 3, 36, 50);
				if (this.heroBattleImage != null) {
					this.graphics.drawImage(this.heroBattleImage, 85 - this.frame * 4, 55 - this.frame * 3, 20);
				}
			} else if (this.frame < 25 && this.battleSkill != 2 && this.battleSkill != 1) {
				this.graphics.translate(-36, 0);
				this.graphics.setClip(46, 10, 64, 50);
				if (this.heroBattleImage != null) {
					this.graphics.drawImage(this.heroBattleImage, 10, 10, 20);
				}

				this.graphics.translate(36, 0);
				this.graphics.setColor(16777215);
				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.graphics.drawString("-" + this.damageDealt, 20, 15 - this.frame, 20);
				if (this.battleSkill == 3) {
					// The sword skill tints the whole screen with a translucent colour during its
					// hit frames.
					DirectUtils.getDirectGraphics(this.graphics).setARGBColor(-1996554240);
					this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				}

				// Win: the reward is paid once, at frame 24. Exp grows only below level 99, and at
				// the cap the message reports 0 exp. A script fight returns through returnState 16
				// and clears fightMode; otherwise the turn returns to the map. The images are
				// swapped back to the map sprites either way.
				if (this.battleEnded && this.frame == 24) {
					if (!this.fightMode) {
						this.returnState = 2;
					} else {
						this.returnState = 16;
						this.fightMode = false;
					}

					if (this.player.level < 99) {
						this.player.exp += this.expReward;
					} else {
						this.expReward = 0;
					}

					this.player.gold += this.moneyReward;
					this.message = null;
					this.message = new String("战斗胜利！得到" + this.expReward + "点经验" + this.moneyReward + "两银子。");

					if (this.player.levelUp()) {
						this.message = this.message + "李飞云升级了！";
					}

					this.state = 15;
					this.frame = 0;
					this.heroBattleImage = null;
					this.enemyImage = null;
					this.battleBackground = null;
					System.gc();
					Thread.yield();
					this.battleEnded = false;
					this.encounterAllowed = false;
					this.inFightScript = false;
					this.player.sprite = this.loadImage("/h.p");
					this.spriteSheet = this.loadImage("/n.p");
					return;
				}
			} else if (this.frame < 25 && this.battleSkill == 2) {
				// Freeze skill: the hero image moves left half a pixel a frame to x 1 by frame 19,
				// then is drawn at x 20..22 for frames 20..24.
				if (this.frame < 20) {
					this.graphics.setClip(10 - this.frame / 2, 10, 36, 50);
					if (this.heroBattleImage != null) {
						this.graphics.drawImage(this.heroBattleImage, 10 - this.frame / 2, 10, 20);
					}
				} else {
					this.graphics.setClip(10 + this.frame / 2, 10, 36, 50);
					if (this.heroBattleImage != null) {
						this.graphics.drawImage(this.heroBattleImage, 10 + this.frame / 2, 10, 20);
					}
				}
			}
		} else if (this.battleSkill == 10 || this.battleSkill == 4) {
			if (this.frame < 25) {
				this.graphics.setClip(5, 10, 50, 50);
				if (this.enemyImage != null) {
					this.graphics.drawImage(this.enemyImage, 5, 10, 20);
				}

				this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				this.graphics.setColor(5635925);
				if (this.battleSkill == 10) {
					this.graphics.drawString("使用道具", 80, 55 - this.frame, 20);
				}

				if (this.battleSkill == 4) {
					this.graphics.drawString("防御提高", 80, 55 - this.frame, 20);
				}
			}

			this.graphics.setClip(85, 55, 36, 50);
			if (this.heroBattleImage != null) {
				this.graphics.drawImage(this.heroBattleImage, 85, 55, 20);
			}
		}

		// A frozen enemy stays in place and the freeze mark drifts during frames 25..49. The
		// enemy's attack at frame 40 was already skipped above.
		if (this.turnsLeft > 0) {
			this.graphics.setClip(5, 10, 50, 50);
			if (this.enemyImage != null) {
				this.graphics.drawImage(this.enemyImage, 5, 10, 20);
			}

			if (this.frame >= 25 && this.frame < 50) {
				this.graphics.drawString("定", 10 + this.frame / 2, 15 + this.frame / 2, 20);
			}
		} 
		else {
			int offset;
			// Enemy type 3 has its own attack: strips of its picture slide apart and then drop
			// onto the hero between frames 25 and 49. The device vibrates at frame 40 when
			// vibration is on.
			if (this.enemyType == 3) {
				if (this.frame >= 25 && this.frame < 50) {
					this.graphics.translate(-50, 0);
					this.graphics.setClip(55, 10, 40, 50);
					if (this.enemyImage != null) {
						this.graphics.drawImage(this.enemyImage, 10, 5, 20);
					}

					this.graphics.translate(50, 0);
					if (this.frame < 35) {
						offset = this.frame - 25;
						if (this.frame > 30) {
							offset = 10;
						}

						this.graphics.translate(-90, 0);
						this.graphics.setClip(150 + offset * 4, offset * 2, 10, 50);
						if (this.enemyImage != null) {
							this.graphics.drawImage(this.enemyImage, 60 + offset * 4, offset * 2, 20);
						}

						this.graphics.translate(90, 0);
					} else if (this.frame < 40) {
						offset = this.frame - 40;
						if (this.enemyImage != null) {
							this.graphics.translate(-90, 0);
							this.graphics.setClip(190 - offset * 4, 3, 10, 50);
							this.graphics.drawImage(this.enemyImage, 100 - offset * 4, 3, 20);
							this.graphics.setClip(190 - offset * 2, 3, 10, 50);
							this.graphics.drawImage(this.enemyImage, 100 - offset * 2, 3, 20);
							this.graphics.setClip(190 + offset * 2, 3, 10, 50);
							this.graphics.drawImage(this.enemyImage, 100 + offset * 2, 3, 20);
							this.graphics.setClip(190 + offset * 4, 3, 10, 50);
							this.graphics.drawImage(this.enemyImage, 100 + offset * 4, 3, 20);
							this.graphics.translate(90, 0);
						}
					} else {
						try {
							if (this.frame == 40 && this.vibrationOn) {
								DeviceControl.startVibra(50, 500L);//vibration
							}
						} catch (Exception e) { ; }
						offset = this.frame - 35;
						if (this.enemyImage != null) {
							this.graphics.translate(-90, 0);
							this.graphics.setClip(180, offset * 4, 10, 50);
							this.graphics.drawImage(this.enemyImage, 90, offset * 4, 20);
							this.graphics.setClip(190, 5 + offset * 4, 10, 50);
							this.graphics.drawImage(this.enemyImage, 100, 5 + offset * 4, 20);
							this.graphics.setClip(200, offset * 4, 10, 50);
							this.graphics.drawImage(this.enemyImage, 110, offset * 4, 20);
							this.graphics.setClip(210, 5 + offset * 4, 10, 50);
							this.graphics.drawImage(this.enemyImage, 120, 5 + offset * 4, 20);
							this.graphics.translate(90, 0);
						}

						this.graphics.setColor(16777215);
						this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
						this.graphics.drawString("-" + this.damageDealt, 90, 90 - this.frame, 20);
					}
				}
			} 
			else {
				// Other enemies slide down and right 3 pixels a frame over frames 25..39, then
				// appear at the hero with the damage figure over frames 41..49. The device
				// vibrates at frame 45 when vibration is on.
				if (this.frame >= 25 && this.frame < 40 && 
						this.enemyImage != null) {
					this.graphics.setClip(5 + (this.frame - 25) * 3, 10 + (this.frame - 25) * 3, 50, 50);
					this.graphics.drawImage(this.enemyImage, 5 + (this.frame - 25) * 3, 10 + (this.frame - 25) * 3, 20);
				}

				if (this.frame > 40 && this.frame < 50 && this.enemyImage != null) {
					this.graphics.translate(-50, 0);
					this.graphics.setClip(110, 55, 50, 50);
					this.graphics.drawImage(this.enemyImage, 60, 55, 20);
					this.graphics.translate(50, 0);
					this.graphics.setColor(16777215);
					this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					this.graphics.drawString("-" + this.damageDealt, 90, 90 - this.frame, 20);
				}

				try {
					if (this.frame == 45 && this.vibrationOn) {
						DeviceControl.startVibra(50, 500L);//vibration
					}
				} catch (Exception e) {
					;
				}
			}

			// Loss at frame 49 returns to the title menu through the message box, with the player
			// and map released, so a new or loaded game must rebuild them.
			if (this.battleEnded && this.frame == 49) {
				this.returnState = 1;
				this.message = null;
				this.message = new String("你挂了！胜败乃兵家常事，大侠请重新来过。");
				this.state = 15;
				this.frame = 0;
				this.heroBattleImage = null;
				this.enemyImage = null;
				this.battleBackground = null;
				this.battleEnded = false;
				this.encounterAllowed = false;
				this.inFightScript = false;
				this.releaseResources();
				System.gc();
				Thread.yield();
				this.spriteSheet = this.loadImage("/n.p");
				return;
			}
		}

		// The clip is reset so the next state draws unclipped. At frame 50 the turn ends and the
		// battle menu is drawn on the next pass.
		this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		++this.frame;
		if (this.frame == 50) {
			this.frame = 0;
			this.state = 12;
		}
	}

	/**
	 * Static help page; keyPressed in state 9 handles leaving it and the * toggle.
	 */
	private void drawHelp() {
		byte left = 8;
		byte top = 8;
		this.graphics.setColor(145778);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(8829945);
		this.graphics.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
		this.graphics.drawRect(6, 6, this.screenWidth - 12, this.screenHeight - 12);
		this.graphics.setColor(16777215);
		this.graphics.drawString("操作方法:", left, top, 20);
		this.graphics.drawString("方向键或数字键2，4，", left, top + 20, 20);
		this.graphics.drawString("6，8行走；数字键5对", left, top + 34, 20);
		this.graphics.drawString("话开宝箱，选择菜单，", left, top + 48, 20);
		this.graphics.drawString("关闭窗口；上下方向", left, top + 62, 20);
		this.graphics.drawString("键操作菜单；左右软", left, top + 76, 20);
		this.graphics.drawString("键对应屏幕按钮功能", left, top + 90, 20);
		this.graphics.drawString("返回", 105, 115, 20);
	}

	/**
	 * Scrolling credits. Every line is drawn at a fixed offset minus frame, and frame grows by 3
	 * per pass until it reaches 515, so the text climbs 3 pixels a pass and then stops. Each group
	 * is drawn only inside its frame window, and black bands 30 pixels high at the top and bottom
	 * mask lines entering and leaving.
	 */
	private void drawCredits() {
		byte centerX = 64;
		byte baseY = 120;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
		int[] arrowX = new int[] { 114, 114 + 10, 114 + 5 };
		int[] arrowY = new int[] { 120, 120, 125 };
		this.graphics.setColor(145778);
		this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		this.graphics.setColor(16777215);
		if (this.frame < 200) {
			this.graphics.drawString("远山网络荣誉出品", centerX, baseY + 15 - this.frame, 17);
			this.graphics.drawString("青禾游戏组", centerX, baseY + 35 - this.frame, 17);
			this.graphics.drawString("诚意制作", centerX, baseY + 50 - this.frame, 17);
			this.graphics.drawString("客服电话", centerX, baseY + 75 - this.frame, 17);
			this.graphics.drawString("0000-00000000", centerX, baseY + 90 - this.frame, 17);
		}

		if (this.frame > 100 && this.frame < 250) {
			this.graphics.drawString("客服邮件", centerX, baseY + 105 - this.frame, 17);
			this.graphics.drawString("support@studio.example", centerX, baseY + 120 - this.frame, 17);
			this.graphics.drawString("监制", centerX, baseY + 135 - this.frame, 17);
			this.graphics.drawString("K.L.", centerX, baseY + 150 - this.frame, 17);
		}

		if (this.frame > 150 && this.frame < 330) {
			this.graphics.drawString("Rowan", centerX, baseY + 165 - this.frame, 17);
			this.graphics.drawString("策划", centerX, baseY + 180 - this.frame, 17);
			this.graphics.drawString("张三", centerX, baseY + 195 - this.frame, 17);
			this.graphics.drawString("李四", centerX, baseY + 210 - this.frame, 17);
		}

		if (this.frame > 200 && this.frame < 380) {
			this.graphics.drawString("程序", centerX, baseY + 225 - this.frame, 17);
			this.graphics.drawString("王五", centerX, baseY + 240 - this.frame, 17);
			this.graphics.drawString("赵六", centerX, baseY + 255 - this.frame, 17);
			this.graphics.drawString("美工", centerX, baseY + 270 - this.frame, 17);
		}

		if (this.frame > 250 && this.frame < 420) {
			this.graphics.drawString("Ashford", centerX, baseY + 285 - this.frame, 17);
			this.graphics.drawString("音乐", centerX, baseY + 300 - this.frame, 17);
			this.graphics.drawString("Orbit", centerX, baseY + 315 - this.frame, 17);
		}

		if (this.frame > 300 && this.frame < 460) {
			this.graphics.drawString("测试", centerX, baseY + 330 - this.frame, 17);
			this.graphics.drawString("RedFalcon", centerX, baseY + 345 - this.frame, 17);
			this.graphics.drawString("Ranger 9", centerX, baseY + 360 - this.frame, 17);
		}

		if (this.frame > 350) {
			this.graphics.drawString("Mary Example", centerX, baseY + 375 - this.frame, 17);
			this.graphics.drawString("John Sample", centerX, baseY + 390 - this.frame, 17);
			this.graphics.drawString("Jane Placeholder", centerX, baseY + 405 - this.frame, 17);
			this.graphics.drawString("远山网络，尽其在我", centerX, baseY + 450 - this.frame, 17);
			this.graphics.drawString("www.studio.example", centerX, baseY + 465 - this.frame, 17);
		}

		if (this.frame < 515) {
			this.frame += 3;
		}

		this.graphics.setColor(0);
		this.graphics.fillRect(0, 0, this.screenWidth, 30);
		this.graphics.fillRect(0, this.screenHeight - 30, this.screenWidth, 30);
		// Small marker in the lower right corner, drawn last over the band.
		directGraphics.fillPolygon(arrowX, 0, arrowY, 0, arrowX.length, -1);
	}


	/**
	 * Drops the map and player so their images can be collected. The walking state and paint's
	 * state 2 check skip their work while these are null.
	 */
	private void releaseResources() {
		this.map = null;
		this.player = null;
		System.gc();
		Thread.yield();
	}

	/**
	 * Shop screen with the same layout and 5-row window as drawItemPanel. With 14 stock entries
	 * the window is always full: cursor 13 gives first 9 and rows 9..13. Details show only for ids
	 * 0..15, which covers all the stock.
	 */
	private void drawShop() {
		int outlineColor = 0;
		int textColor = 16777215;
		int listColor = 14204269;
		int left = 2;
		int top = 2;
		int listLeft = left + 50;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.graphics);
		int[] arrowX = new int[] {listLeft + 29, listLeft + 34, listLeft + 39};
		int[] upArrowY = new int[] {top + 11, top + 6, top + 11};
		int[] downArrowY = new int[] {top + 90, top + 95, top + 90};
		this.graphics.setColor(outlineColor);
		this.graphics.drawRoundRect(left, top, 124, 100, 10, 10);
		this.graphics.setColor(textColor);
		this.graphics.fillRoundRect(left + 1, top + 1, 123, 99, 10, 10);
		this.graphics.setColor(13382451);
		this.graphics.drawRoundRect(listLeft, top + 5, 69, 90, 10, 10);
		this.graphics.setColor(listColor);
		this.graphics.fillRoundRect(listLeft + 1, top + 6, 68, 89, 10, 10);
		this.graphics.setColor(textColor);
		byte first = 0;
		if (this.shopCursor > 4) {
			first = (byte) (this.shopCursor - 4);
		}

		byte last = (byte) (first + 4);

		byte row;
		for (row = first; row <= last; ++row) {
			Item item = this.items[this.shopItemIds[row]];
			this.graphics.drawString(item.name, listLeft + 8, top + 15 + 13 * (row - first), 20);
		}

		this.graphics.setColor(16711680);
		this.graphics.drawString(this.items[this.shopItemIds[this.shopCursor]].name, listLeft + 8,
				top + 15 + 13 * (this.shopCursor - first), 20);
		if (first > 0) {
			directGraphics.fillPolygon(arrowX, 0, upArrowY, 0, arrowX.length, -65536);
		}

		if (this.shopCursor < 13 && this.shopCursor > 3) {
			directGraphics.fillPolygon(arrowX, 0, downArrowY, 0, arrowX.length, -65536);
		}

		this.graphics.setColor(outlineColor);
		Item selected = this.items[this.shopItemIds[this.shopCursor]];
		if (selected.icon >= 0 && selected.icon <= 9) {
			selected.drawIcon(this.graphics, this.itemIcon, left + 5, top + 5);
			this.graphics.drawString("攻击:" + selected.attackBonus, left + 5, top + 22, 20);
			this.graphics.drawString("防御:" + selected.defenseBonus, left + 5, top + 36, 20);
			this.graphics.drawString("生命:+" + selected.maxHpBonus, left + 5, top + 50, 20);
			this.graphics.drawString("内力:+" + selected.maxMpBonus, left + 5, top + 64, 20);
			this.graphics.drawString("价格:" + selected.price, left + 5, top + 78, 20);
		} 
		else if (selected.icon >= 10 && selected.icon <= 15) {
			this.graphics.drawString("生命:+" + selected.maxHpBonus, left + 5, top + 22, 20);
			this.graphics.drawString("内力:+" + selected.maxMpBonus, left + 5, top + 36, 20);
			this.graphics.drawString("价格:" + selected.price, left + 5, top + 50, 20);
		}

		this.graphics.setColor(13382451);
		this.graphics.drawRoundRect(2, 100, 124, 20, 10, 10);
		this.graphics.setColor(14204269);
		this.graphics.fillRoundRect(2 + 1, 100 + 1, 123, 19, 10, 10);
		this.graphics.setColor(16777215);
		this.graphics.drawString("银两:" + this.player.gold, 33, 105, 20);
		this.graphics.fillRect(103, 113, 28, 16);
		this.graphics.fillRect(0, 113, 28, 16);
		this.graphics.setColor(0);
		this.graphics.drawString("购买", 3, 115, 20);
		this.graphics.drawString("返回", 105, 115, 20);
	}

	/**
	 * Draws the map's NPCs from spriteSheet while their story flags say they are present. Each
	 * sprite is a 16x32 clip. A translate of -16, -32 or -48, combined with a clip 16, 32 or 48
	 * pixels right of the image origin, selects the second, third or fourth 16-pixel column of the
	 * sheet. Positions are world pixels minus the map camera, except on map 4, which uses fixed
	 * screen positions.
	 */
	private void drawMapSprites(Graphics g) {
		if (this.spriteSheet != null && this.map != null) {
			if (this.map.mapId == 3 && this.eventFlags[5]) {
				if (!this.eventFlags[22]) {
					// Untranslated, the clip and the image share the origin 64 - cameraX, so the
					// sheet's first column appears at world x 64.
					g.setClip(64 - this.map.cameraX, 31 - this.map.cameraY, 16, 32);
					g.drawImage(this.spriteSheet, 64 - this.map.cameraX, 31 - this.map.cameraY, 20);
				}

				if (!this.eventFlags[6]) {
					// Here the clip sits at device x 48 - cameraX and the image at 32 - cameraX,
					// so the second column shows at world x 48. The second clip shows the same
					// column again at x 80.
					g.translate(-16, 0);
					g.setClip(64 - this.map.cameraX, 31 - this.map.cameraY, 16, 32);
					g.drawImage(this.spriteSheet, 48 - this.map.cameraX, 31 - this.map.cameraY, 20);
					g.setClip(96 - this.map.cameraX, 31 - this.map.cameraY, 16, 32);
					g.drawImage(this.spriteSheet, 80 - this.map.cameraX, 31 - this.map.cameraY, 20);
					g.translate(16, 0);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
			}

			if (!this.eventFlags[7] && this.map.mapId == 4) {
				// The first pair puts the third column at screen x 64, and the second pair puts
				// the second column at x 48 and x 80.
				g.translate(-32, 0);
				g.setClip(96, 53, 16, 32);
				g.drawImage(this.spriteSheet, 64, 53, 20);
				g.translate(32, 0);
				g.translate(-16, 0);
				g.setClip(64, 53, 16, 32);
				g.drawImage(this.spriteSheet, 48, 53, 20);
				g.setClip(96, 53, 16, 32);
				g.drawImage(this.spriteSheet, 80, 53, 20);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 12 && !this.eventFlags[23]) {
				g.setClip(160 - this.map.cameraX, 69 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 160 - this.map.cameraX, 69 - this.map.cameraY, 20);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 14 && !this.eventFlags[11]) {
				g.translate(-16, 0);
				g.setClip(304 - this.map.cameraX, 0 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 288 - this.map.cameraX, 0 - this.map.cameraY, 20);
				g.setClip(96, 53, 16, 32);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 15 && !this.eventFlags[14]) {
				g.translate(-16, 0);
				g.setClip(96 - this.map.cameraX, 48 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 80 - this.map.cameraX, 48 - this.map.cameraY, 20);
				g.setClip(96, 53, 16, 32);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 12 && !this.eventFlags[13]
					&& this.eventFlags[12]) {

				if (!this.eventFlags[23]) {
					g.translate(-48, 0);
					g.setClip(224 - this.map.cameraX, 96 - this.map.cameraY, 16, 32);
					g.drawImage(this.spriteSheet, 176 - this.map.cameraX, 96 - this.map.cameraY, 20);
					g.translate(48, 0);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
				}

				g.translate(-32, 0);
				g.setClip(224 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 192 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.translate(32, 0);
				g.translate(-16, 0);
				g.setClip(144 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 128 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.setClip(128 - this.map.cameraX, 96 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 112 - this.map.cameraX, 96 - this.map.cameraY, 20);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 16 && !this.eventFlags[15]) {
				g.translate(-32, 0);
				g.setClip(144 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 112 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.translate(32, 0);
				g.translate(-16, 0);
				g.setClip(112 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 96 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.setClip(144 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 128 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 17 && !this.eventFlags[16]) {
				g.translate(-32, 0);
				g.setClip(64 - this.map.cameraX, 96 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 32 - this.map.cameraX, 96 - this.map.cameraY, 20);
				g.translate(32, 0);
				g.translate(-16, 0);
				g.setClip(32 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 16 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.setClip(32 - this.map.cameraX, 112 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 16 - this.map.cameraX, 112 - this.map.cameraY, 20);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 18 && !this.eventFlags[17]) {
				g.translate(-32, 0);
				g.setClip(112 - this.map.cameraX, 112 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 80 - this.map.cameraX, 112 - this.map.cameraY, 20);
				g.translate(32, 0);
				g.translate(-16, 0);
				g.setClip(112 - this.map.cameraX, 112 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 96 - this.map.cameraX, 112 - this.map.cameraY, 20);
				g.setClip(112 - this.map.cameraX, 144 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 96 - this.map.cameraX, 144 - this.map.cameraY, 20);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 22 && !this.eventFlags[18]) {
				g.translate(-32, 0);
				g.setClip(144 - this.map.cameraX, 48 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 112 - this.map.cameraX, 48 - this.map.cameraY, 20);
				g.translate(32, 0);
				g.translate(-16, 0);
				g.setClip(112 - this.map.cameraX, 32 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 96 - this.map.cameraX, 32 - this.map.cameraY, 20);
				g.setClip(144 - this.map.cameraX, 32 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 128 - this.map.cameraX, 32 - this.map.cameraY, 20);
				g.translate(16, 0);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}

			if (this.map.mapId == 23 && this.eventFlags[18]) {
				g.setClip(32 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
				g.drawImage(this.spriteSheet, 32 - this.map.cameraX, 80 - this.map.cameraY, 20);
				g.setClip(0, 0, this.screenWidth, this.screenHeight);
				if (!this.eventFlags[19]) {
					g.translate(-48, 0);
					g.setClip(96 - this.map.cameraX, 80 - this.map.cameraY, 16, 32);
					g.drawImage(this.spriteSheet, 48 - this.map.cameraX, 80 - this.map.cameraY, 20);
					g.translate(48, 0);
					g.setClip(0, 0, this.screenWidth, this.screenHeight);
				}
			}

		}
	}

	/**
	 * Picks the spawn tile on map nextMapId from the map being left; maps with a single entrance
	 * ignore fromMap. Leaving map 13 for map 8 gives (28, 1). A pair not listed leaves spawnX and
	 * spawnY as they were.
	 */
	private void setMapTarget(byte fromMap) {
		switch (this.nextMapId) {
		case 1:
			switch (fromMap) {
			case 2:
				this.spawnX = 4;
				this.spawnY = 4;
				break;
			case 3:
				this.spawnX = 8;
				this.spawnY = 12;
			}
			break;
		case 2:
			this.spawnX = 3;
			this.spawnY = 10;
			break;
		case 3:
			switch (fromMap) {
			case 1:
				this.spawnX = 1;
				this.spawnY = 18;
				break;
			case 5:
				this.spawnX = 8;
				this.spawnY = 2;
				break;
			case 7:
				this.spawnX = 3;
				this.spawnY = 1;
			}
			break;
		case 4:
			this.spawnX = 4;
			this.spawnY = 6;
			break;
		case 5:
			switch (fromMap) {
			case 3:
				this.spawnX = 1;
				this.spawnY = 3;
				break;
			case 4:
				this.spawnX = 17;
				this.spawnY = 1;
				break;
			case 6:
				this.spawnX = 18;
				this.spawnY = 7;
			}
			break;
		case 6:
			this.spawnX = 1;
			this.spawnY = 3;
			break;
		case 7:
			switch (fromMap) {
			case 3:
				this.spawnX = 3;
				this.spawnY = 10;
				break;
			case 8:
				this.spawnX = 4;
				this.spawnY = 1;
			}
			break;
		case 8:
			switch (fromMap) {
			case 7:
				this.spawnX = 14;
				this.spawnY = 20;
				break;
			case 9:
				this.spawnX = 26;
				this.spawnY = 11;
				break;
			case 10:
				this.spawnX = 5;
				this.spawnY = 18;
				break;
			case 11:
				this.spawnX = 6;
				this.spawnY = 3;
				break;
			case 12:
				this.spawnX = 1;
				this.spawnY = 1;
				break;
			case 13:
				this.spawnX = 28;
				this.spawnY = 1;
				break;
			case 25:
				this.spawnX = 14;
				this.spawnY = 5;
			}
			break;
		case 9:
			this.spawnX = 3;
			this.spawnY = 6;
			break;
		case 10:
			this.spawnX = 3;
			this.spawnY = 6;
			break;
		case 11:
			this.spawnX = 3;
			this.spawnY = 6;
			break;
		case 12:
			this.spawnX = 9;
			this.spawnY = 13;
			break;
		case 13:
			switch (fromMap) {
			case 8:
				this.spawnX = 1;
				this.spawnY = 2;
				break;
			case 14:
				this.spawnX = 13;
				this.spawnY = 4;
				break;
			case 23:
				this.spawnX = 6;
				this.spawnY = 13;
			}
			break;
		case 14:
			switch (fromMap) {
			case 13:
				this.spawnX = 1;
				this.spawnY = 8;
				break;
			case 15:
				this.spawnX = 18;
				this.spawnY = 1;
				break;
			case 24:
				this.spawnX = 18;
				this.spawnY = 18;
			}
			break;
		case 15:
			switch (fromMap) {
			case 14:
				this.spawnX = 1;
				this.spawnY = 17;
				break;
			case 16:
				this.spawnX = 4;
				this.spawnY = 5;
			}
			break;
		case 16:
			switch (fromMap) {
			case 15:
				this.spawnX = 6;
				this.spawnY = 8;
				break;
			case 17:
				this.spawnX = 1;
				this.spawnY = 4;
				break;
			case 18:
				this.spawnX = 13;
				this.spawnY = 4;
				break;
			case 19:
				this.spawnX = 2;
				this.spawnY = 1;
				break;
			case 20:
				this.spawnX = 7;
				this.spawnY = 1;
				break;
			case 21:
				this.spawnX = 12;
				this.spawnY = 1;
			}
			break;
		case 17:
			switch (fromMap) {
			case 16:
				this.spawnX = 6;
				this.spawnY = 15;
				break;
			case 19:
				this.spawnX = 6;
				this.spawnY = 8;
				break;
			case 22:
				this.spawnX = 6;
				this.spawnY = 1;
			}
			break;
		case 18:
			switch (fromMap) {
			case 16:
				this.spawnX = 1;
				this.spawnY = 15;
				break;
			case 21:
				this.spawnX = 1;
				this.spawnY = 8;
				break;
			case 22:
				this.spawnX = 1;
				this.spawnY = 1;
			}
			break;
		case 19:
			switch (fromMap) {
			case 16:
				this.spawnX = 3;
				this.spawnY = 6;
				break;
			case 17:
				this.spawnX = 1;
				this.spawnY = 3;
				break;
			case 20:
				this.spawnX = 6;
				this.spawnY = 3;
				break;
			case 22:
				this.spawnX = 4;
				this.spawnY = 1;
			}
			break;
		case 20:
			switch (fromMap) {
			case 16:
				this.spawnX = 3;
				this.spawnY = 6;
				break;
			case 19:
				this.spawnX = 1;
				this.spawnY = 3;
				break;
			case 21:
				this.spawnX = 6;
				this.spawnY = 3;
			}
			break;
		case 21:
			switch (fromMap) {
			case 16:
				this.spawnX = 4;
				this.spawnY = 6;
				break;
			case 18:
				this.spawnX = 6;
				this.spawnY = 3;
				break;
			case 20:
				this.spawnX = 1;
				this.spawnY = 3;
				break;
			case 22:
				this.spawnX = 3;
				this.spawnY = 1;
			}
			break;
		case 22:
			switch (fromMap) {
			case 17:
				this.spawnX = 1;
				this.spawnY = 8;
				break;
			case 18:
				this.spawnX = 13;
				this.spawnY = 8;
				break;
			case 19:
				this.spawnX = 2;
				this.spawnY = 8;
				break;
			case 21:
				this.spawnX = 12;
				this.spawnY = 8;
			}
			break;
		case 23:
			this.spawnX = 9;
			this.spawnY = 1;
			break;
		case 24:
			this.spawnX = 4;
			this.spawnY = 1;
			break;
		case 25:
			this.spawnX = 3;
			this.spawnY = 6;
		}

	}
}
