/*
 * Runs the title menu as a singleton state machine. State 0 is the item list, and choosing an item
 * sets the state to that item's id. render draws the list and then an overlay for the state, while
 * update reads keys for the current state. load builds the item list once, prepares the cover
 * image and a strip buffer of one constant ARGB value, and reads saved slot data. State 1 walks
 * from slot choice to continue or overwrite, then to overwrite confirmation, before switching to
 * GameScreen.
 */
import javax.microedition.lcdui.Graphics;

public final class MainMenu implements Screen {

	/**
	 * Label-id lists indexed by item id. Entry 0 is empty because no built item list uses id 0.
	 */
	public static final short[][] itemLabels;
	/**
	 * Colour argument for drawShortList, indexed by item id like itemLabels.
	 */
	private static final byte[] itemColors = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private byte state;
	private byte subState;
	/**
	 * Holds either a scroll offset or the highlighted choice, depending on state; setState resets
	 * it to 0.
	 */
	private int selectedIndex;
	private byte selectedItem;
	private static byte[] menuItems;
	private static MainMenu instance;
	public static String[] credits;
	public boolean redrawList;
	/**
	 * When set, the next load keeps the current state instead of returning to the list, and clears
	 * the flag.
	 */
	public static boolean resumeFlag;
	private int[] backBuffer;

	static {
		itemLabels = new short[][] { new short[0], { 114, 115, 25, 26 }, { 64, 65 }, { 101, 102 }, { 169, 170 },
				{ 103, 67 }, { 138, 139, 137, 109 }, { 140, 12, 108, 109 }, { 134, 134, 25, 26, 27, 141 },
				{ 128, 129, 142, 143 }, { 144, 145, 146, 147 }, { 148, 149, 25, 26, 27, 141 },
				{ 150, 151, 144, 145 }, { 150, 151, 144, 145 }, { 132, 133, 27, 141 } };
		MainMenu.credits = new String[] { "<游戏名称>", "诛神之战", "版本：1.00", "", "<客服电话>", "000-0000", "0000-000",
				"<客服邮箱>", "cs@studio", "mail.example", "", "<监制>", "张三", "<策划>", "李四", "王五", "<程序>", "赵六", "<美术>",
				"钱七", "孙八", "<音乐>", "周九", "<测试>", "吴十", "郑一", "冯二", "陈三" };
		MainMenu.resumeFlag = false;
	}

	private MainMenu() {
		this.redrawList = false;
	}

	public static MainMenu getInstance() {
		if (MainMenu.instance == null) {
			MainMenu.instance = new MainMenu();
		}
		return MainMenu.instance;
	}

	public final void release() {
		SplashScreen.cover = null;
		this.backBuffer = null;
	}

	public final void load() {
		// Built only on the first load. Ids 1 to 5 always appear. 6 is inserted after item 1 only
		// when SmsOrder.serviceName is non-empty, and 7 only when serviceId is non-empty.
		if (MainMenu.menuItems == null) {
			if (SmsOrder.serviceName.equals("")) {
				if (SmsOrder.serviceId.equals("")) {
					MainMenu.menuItems = new byte[] { 1, 2, 3, 4, 5 };
				} else {
					MainMenu.menuItems = new byte[] { 1, 7, 2, 3, 4, 5 };
				}
			} else if (SmsOrder.serviceId.equals("")) {
				MainMenu.menuItems = new byte[] { 1, 6, 2, 3, 4, 5 };
			} else {
				MainMenu.menuItems = new byte[] { 1, 6, 7, 2, 3, 4, 5 };
			}
		}
		if (SplashScreen.cover == null) {
			SplashScreen.cover = ImageTools.loadImage("/l/cv");
		}
		// 3200 ints form one strip 10 pixels wide and 320 rows tall, which render stamps across
		// the screen.
		this.backBuffer = new int[3200];
		for (int i = 0; i < this.backBuffer.length; ++i) {
			this.backBuffer[i] = -1728053197;
		}
		GameMenu.needRedraw = true;
		GameDataLoader.getInstance().loadWorldNames();
		GameDataLoader.getInstance().loadSlot("zsly_lv");
		if (MainMenu.resumeFlag) {
			MainMenu.resumeFlag = false;
			return;
		}
		this.setState(0);
	}

	public final void render(final Graphics graphics) {
	// State 0 redraws the list on every call. Other states redraw it once after redrawList is set,
	// and otherwise skip straight to the overlay.
	drawList: {
		switch (this.state) {
		case 0: {
			break;
		}
		default: {
			if (this.redrawList) {
				this.redrawList = false;
				break;
			}
			break drawList;
		}
		}
		DrawUtil.fillColorRect(graphics, 0, 0, 0, 240, 320);
		if (SplashScreen.cover != null) {
			DrawUtil.drawClipped(graphics, SplashScreen.cover, 0, 120, 160, 3);
		}
		// Twenty-four copies of the 10-wide strip cover 240 pixels, drawn with alpha processing.
		for (int i = 0; i < 240; i += 10) {
			graphics.drawRGB(this.backBuffer, 10, 0, i, 0, 10, 320, true);
		}
		GameMenu.getInstance().drawPanel(graphics, 17, 32, 56, 176, 208);
		for (byte b = 0; b < MainMenu.menuItems.length; ++b) {
			if (this.selectedItem == b) {
				// Rows are spread over 180 pixels from y 82, so 5 items sit at 82, 118, 154, 190
				// and 226. The selected row uses part 16 and the others part 15.
				GameMenu.uiSprites.drawPartsAt(graphics, 16, 120, 82 + 180 * b / MainMenu.menuItems.length);
			} else {
				GameMenu.uiSprites.drawPartsAt(graphics, 15, 120, 82 + 180 * b / MainMenu.menuItems.length);
			}
			DrawUtil.drawShortList(graphics, MainMenu.itemLabels[MainMenu.menuItems[b]],
					MainMenu.itemColors[MainMenu.menuItems[b]], 120, 82 + 180 * b / MainMenu.menuItems.length, 2);
		}
	}
		switch (this.state) {
		case 1: {
			GameMenu.getInstance().drawSubMenu(graphics, this.subState, this.selectedIndex);
		}
			break;
		case 2: {
			GameMenu.getInstance().drawSettings(graphics);
		}
			break;
		case 3: {
			GameMenu.getInstance().drawControlHelp(graphics, this.selectedIndex);
		}
			break;
		case 4: {
			GameMenu.getInstance().drawStoryText(graphics, this.selectedIndex);
		}
			break;
		case 5: {
			GameMenu.getInstance().drawPanel(graphics, 17, 32, 56, 176, 208);
			GameMenu.getInstance().drawTopBar(graphics, 32, 56, 176, 208);
			DrawUtil.drawShortList(graphics, GameMenu.spriteIndex[7][12], 0, 120, 150, 2);
		}
			break;
		}
	}

	public final void update() {
		// Any held key forces a redraw this frame.
		if (KeyInput.keyStates != 0) {
			GameMenu.needRedraw = true;
		}
		handled: {
			switch (this.state) {
			case 0: {
				if (KeyInput.isKeyPressed(8)) {
					--this.selectedItem;
					// Moving before the first item wraps to the last, and moving past the last
					// wraps to 0.
					this.selectedItem = ((this.selectedItem < 0) ? ((byte) (MainMenu.menuItems.length - 1))
							: this.selectedItem);
					break;
				}
				if (KeyInput.isKeyPressed(4)) {
					++this.selectedItem;
					this.selectedItem = ((this.selectedItem >= MainMenu.menuItems.length) ? 0 : this.selectedItem);
					break;
				}
				if (KeyInput.isKeyPressed(16) || KeyInput.isKeyPressed(4096)) {
					// The state becomes the item id itself, which is why the cases below are
					// numbered by item id.
					this.setState(MainMenu.menuItems[this.selectedItem]);
					break;
				}
				break;
			}
			case 1: {
				switch (this.subState) {
				case 0: {
					if (KeyInput.isKeyPressed(8)) {
						this.selectedIndex = 0;
						break handled;
					}
					if (KeyInput.isKeyPressed(4)) {
						this.selectedIndex = 1;
						break handled;
					}
					// 4112 is 4096 | 16, so either confirm key is accepted.
					if (KeyInput.isKeyPressed(4112)) {
						GameDataLoader.lastSlot = (byte) this.selectedIndex;
						// When column 0 of the slot is zero a new game starts; otherwise the
						// continue or overwrite choice opens.
						if (GameDataLoader.levelStats[GameDataLoader.lastSlot][0] == 0) {
							GameDataLoader.getInstance().loadHeader();
							GameManager.createInstance();
							KeyInput.getInstance().setScreen(GameScreen.getInstance());
							GameScreen.getInstance().setState(0);
							break handled;
						}
						this.selectedIndex = 0;
						this.subState = 1;
						break handled;
					}
					if (KeyInput.isKeyPressed(8192)) {
						this.setState(0);
						break handled;
					}
					break;
				}
				case 1: {
					if (KeyInput.isKeyPressed(8)) {
						this.selectedIndex = 0;
						break handled;
					}
					if (KeyInput.isKeyPressed(4)) {
						this.selectedIndex = 1;
						break handled;
					}
					if (KeyInput.isKeyPressed(8192)) {
						this.subState = 0;
						// Backing out puts the highlight back on the slot chosen earlier.
						this.selectedIndex = GameDataLoader.lastSlot;
						break handled;
					}
					if (KeyInput.isKeyPressed(4112)) {
						switch (this.selectedIndex) {
						case 0: {
							// Only slots 0 and 1 occur, because selectedIndex is limited to 0 or 1
							// in substate 0.
							switch (GameDataLoader.lastSlot) {
							case 0: {
								GameDataLoader.getInstance().loadSlot("zsly_1");
								break;
							}
							case 1: {
								GameDataLoader.getInstance().loadSlot("zsly_2");
								break;
							}
							}
							KeyInput.getInstance().setScreen(GameScreen.getInstance());
							GameScreen.getInstance().setState(0);
							return;
						}
						case 1: {
							// Overwrite first asks for confirmation, with choice 1 highlighted.
							this.subState = 2;
							this.selectedIndex = 1;
							break handled;
						}
						default:
							break handled;
						}
					} else {
						break handled;
					}
				}
				case 2: {
					if (KeyInput.isKeyPressed(8)) {
						this.selectedIndex = 0;
						break handled;
					}
					if (KeyInput.isKeyPressed(4)) {
						this.selectedIndex = 1;
						break handled;
					}
					if (KeyInput.isKeyPressed(8192)) {
						this.selectedIndex = 0;
						this.subState = 1;
						break handled;
					}
					if (KeyInput.isKeyPressed(4112)) {
						switch (this.selectedIndex) {
						case 0: {
							// Confirming clears column 0 for the slot and saves it, so the next
							// pick treats the slot as new.
							GameDataLoader.levelStats[GameDataLoader.lastSlot][0] = 0;
							GameDataLoader.getInstance().saveSlot("zsly_lv");
							this.selectedIndex = GameDataLoader.lastSlot;
							this.subState = 0;
							break handled;
						}
						case 1: {
							this.subState = 1;
							this.selectedIndex = 1;
							break handled;
						}
						}
						break handled;
					}
					break handled;
				}
				}
				break;
			}
			case 2: {
				// 12304 is 8192 | 4096 | 16, so any of those keys leaves. Volume adjustment runs
				// every frame while this state is active.
				if (KeyInput.isKeyPressed(12304)) {
					this.setState(0);
				}
				GameMenu.getInstance();
				GameMenu.adjustVolume();
				break;
			}
			case 3: {
				if (KeyInput.isKeyPressed(4)) {
					// Scrolling stops at length minus 5, clamped to 0 for short lists, so 12 help
					// lines allow offsets 0 to 7.
					this.selectedIndex = ((++this.selectedIndex > GameMenu.getInstance().controlHelp.length - 5)
							? ((GameMenu.getInstance().controlHelp.length - 5 > 0)
									? ((byte) (GameMenu.getInstance().controlHelp.length - 5)) : 0)
							: this.selectedIndex);
					break;
				}
				if (KeyInput.isKeyPressed(8)) {
					this.selectedIndex = ((--this.selectedIndex < 0) ? 0 : this.selectedIndex);
					break;
				}
				if (KeyInput.isKeyPressed(8192)) {
					this.setState(0);
					break;
				}
				break;
			}
			case 4: {
				if (KeyInput.isKeyPressed(4)) {
					// The 28 credit lines allow offsets 0 to 23.
					this.selectedIndex = ((++this.selectedIndex > MainMenu.credits.length - 5)
							? ((MainMenu.credits.length - 5 > 0) ? ((byte) (MainMenu.credits.length - 5)) : 0)
							: this.selectedIndex);
					break;
				}
				if (KeyInput.isKeyPressed(8)) {
					this.selectedIndex = ((--this.selectedIndex < 0) ? 0 : this.selectedIndex);
					break;
				}
				if (KeyInput.isKeyPressed(8192)) {
					this.setState(0);
					break;
				}
				break;
			}
			case 5: {
				// Either confirm key exits the application; 8192 returns to the list.
				if (KeyInput.isKeyPressed(4096) || KeyInput.isKeyPressed(16)) {
					KeyInput.getInstance().exitApp();
					return;
				}
				if (KeyInput.isKeyPressed(8192)) {
					this.setState(0);
					break;
				}
				break;
			}
			case 6: {
				// The menu is returned to the list before the service name is opened as a URL.
				this.setState(0);
				if (SmsOrder.serviceName != null && !SmsOrder.serviceName.equals("")) {
					KeyInput.getInstance().openUrl(SmsOrder.serviceName);
					return;
				}
				break;
			}
			case 7:
			case 8:
			case 11: {
				// States 7, 8 and 11 share this path, using serviceId.
				this.setState(0);
				if (SmsOrder.serviceId != null && !SmsOrder.serviceId.equals("")) {
					KeyInput.getInstance().openUrl(SmsOrder.serviceId);
					return;
				}
				break;
			}
			}
		}
	}

	/**
	 * Every state change resets subState and selectedIndex and forces a redraw.
	 */
	public final void setState(final int nState) {
		GameMenu.needRedraw = true;
		this.state = (byte) nState;
		this.subState = 0;
		this.selectedIndex = 0;
	}

}
