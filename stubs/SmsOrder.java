import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the SMS billing service, which is not rebuilt here. Every offer
 * opens a plain dialog that says the purchase cannot be made and closes on a soft
 * key or fire: nothing is ever bought, and sentCounts stays as it was saved.
 */
public final class SmsOrder {

    /** Items sent per offer, kept in RMS; below zero means bought. */
    public static byte[] sentCounts = new byte[8];
    public static byte[] defaultSelection = { 0 };
    public static byte[] stageOrder = { 1 };
    public static byte[] lastIndex = { 3 };
    public static String serviceName = "";
    public static String serviceId = "";
    public static int textColor = 0xffffff;

    private static SmsOrder instance;
    private static byte[] items;
    private boolean open;

    public static SmsOrder getInstance() {
        if (instance == null) {
            instance = new SmsOrder();
        }
        return instance;
    }

    /** Opens the dialog for the given offers. */
    public final void open(byte[] offers, int mode) {
        items = offers;
        open = true;
    }

    /** The offer the dialog was last opened for. */
    public static int currentItem() {
        return items == null ? -1 : items[0];
    }

    /** Whether the first offer was bought: never, here. */
    public static boolean isFirstItemDone() {
        return false;
    }

    /** Returns false once the dialog is closed. */
    public final boolean handleInput() {
        if (open && KeyInput.isKeyPressed(4096 | 8192 | 16)) {
            open = false;
            KeyInput.keyStates = 0;
        }
        return open;
    }

    public final void paint(Graphics g) {
        if (!open) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(40, 120, 160, 80);
        g.setColor(0xffffff);
        g.drawRect(40, 120, 159, 79);
        g.drawString("\u65e0\u6cd5\u8d2d\u4e70", 120, 140, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u786e\u5b9a", 120, 175, Graphics.TOP | Graphics.HCENTER);
    }
}
