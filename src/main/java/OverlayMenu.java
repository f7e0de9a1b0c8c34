import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The pages drawn over the game while activeCount is above 0: the purchase page of item 1 to 10,
 * paid by sending an SMS, and the link page (17413). Its data is the first part of 'r': five lines
 * an item (title, two lines of text, SMS number, SMS text), then the link page's title and a name
 * and an address for each link.
 */
public final class OverlayMenu {
    static final int LINKS = 17413;
    public static int activeCount;
    private static int page;
    /**
     * Read when the link page ends: the state to enter, or 255 to stay. 256 added means the game
     * quits.
     */
    public int returnState;
    private MainCanvas canvas;
    private TextTable data;

    public OverlayMenu(MainCanvas canvas) {
        this.canvas = canvas;
    }

    public void load(ResourceFile file) throws IOException {
        data = new TextTable(file.readBlock());
    }

    /**
     * Shows a page: an item's number, or LINKS. 0 closes the overlay.
     */
    public static void show(int page) {
        OverlayMenu.page = page;
        activeCount = page == 0 ? 0 : 1;
    }

    /**
     * Opens the purchase page of item n. Both flags are false at every call and are not read.
     */
    public void enter(int n, boolean flag1, boolean flag2) {
        show(n);
    }

    public void paint(Graphics g) {
        g.setColor(16113834);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0);
        MainCanvas.drawLeftLabel("\u786e\u5b9a", 0);
        MainCanvas.drawRightLabel("\u8fd4\u56de", 0);
        if (page == LINKS) {
            paintLinks(g);
            return;
        }
        int line = (page - 1) * 5;
        g.drawString(data.get(line), 120, 100, 17);
        g.drawString(data.get(line + 1), 120, 140, 17);
        g.drawString(data.get(line + 2), 120, 160, 17);
        switch (GameCanvas.lastKey) {
            case -6:
            case -5:
            case 53: {
                buy(page, data.get(line + 3), data.get(line + 4));
                break;
            }
            case -7: {
                show(0);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A sent SMS pays for the item, and onCommand hands it over. A refused or failed one is counted
     * by resetRecord, which also closes the overlay.
     */
    private void buy(int item, String number, String text) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
            } finally {
                connection.close();
            }
        } catch (Exception ex) {
            MainCanvas.resetRecord(item);
            return;
        }
        show(0);
        canvas.onCommand(item);
    }

    private void paintLinks(Graphics g) {
        int links = (data.count - 51) / 2;
        g.drawString(data.get(50), 120, 60, 17);
        for (int i = 0; i < links; i++) {
            g.drawString(data.get(51 + 2 * i), 120, 110 + 30 * i, 17);
        }
        g.drawRect(30, 106 + 30 * MenuCursor.position, 179, 22);
        switch (GameCanvas.lastKey) {
            case -1:
            case 50: {
                MenuCursor.position = GameCanvas.wrapDecrement(MenuCursor.position, links, true);
                break;
            }
            case -2:
            case 56: {
                MenuCursor.position = GameCanvas.wrapIncrement(MenuCursor.position, links, true);
                break;
            }
            case -6:
            case -5:
            case 53: {
                try {
                    Gamelet.instance.platformRequest(data.get(52 + 2 * MenuCursor.position));
                } catch (Exception ex) {
                }
                leaveLinks();
                break;
            }
            case -7: {
                leaveLinks();
                break;
            }
            default: {
                break;
            }
        }
    }

    private void leaveLinks() {
        show(0);
        if (returnState >= 256) {
            GameCanvas.requestQuit();
        } else if (returnState != 255) {
            MainCanvas.requestState(returnState);
        }
    }
}
