package com.evrozo.client;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the application name and version above a row of frameCount cells that fill
 * one per frame. pause shows it, plays the frames, and then hands the display to the next screen.
 */
final class SplashScreen extends Canvas implements Runnable {

    // Colours cycled over the filled cells when the colour animation is on.
    private static final int[] cellColors = {0xE03C31, 0xF7A21B, 0xF4D23C, 0x57B947, 0x2F9FD8, 0x7A52A1};

    private final Display display;
    private final Displayable next;
    private final int frameCount;
    private final long frameMs;
    private final boolean colour;
    private final String name;
    private final String version;
    /**
     * -1 means no cell is filled yet.
     */
    private int frame = -1;
    private long showMs;
    private Thread player;

    SplashScreen(Display display, Displayable next, int count, long frameMs, boolean colour) {
        setFullScreenMode(true);
        this.display = display;
        this.next = next;
        this.frameCount = count;
        this.frameMs = frameMs;
        this.colour = colour;
        String appName = ResourceStrings.applicationNameText;
        // An empty or missing application name falls back to the MIDlet-Name attribute.
        name = appName != null && appName.length() > 0 ? appName : SyncSettings.getAppProperty("MIDlet-Name");
        version = SyncSettings.getAppProperty("MIDlet-Version");
    }

    /**
     * Shows the splash and returns at once. The frames play one by one, the last one stays until
     * ms have passed since the call, and then the next screen is shown unless another screen (an
     * alert, say) has taken the display meanwhile.
     */
    final void pause(long ms) {
        showMs = ms;
        frame = -1;
        display.setCurrent(this);
        // The frames play on their own thread so pause returns at once. Each pause starts a new
        // thread, and waitShown waits for the latest one.
        player = ThreadUtil.start(this);
    }

    /** Waits until the frames of the last pause have played and the next screen is shown. */
    final void waitShown() {
        try {
            if (player != null) {
                player.join();
            }
        } catch (InterruptedException e) {
        }
    }

    public final void run() {
        // The end time is taken before the frames. When the frames take longer than ms, there is
        // no extra wait: 10 frames of 100 ms with ms 1500 leave about 500 ms.
        long endTime = System.currentTimeMillis() + showMs;
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++) {
            frame = frameIndex;
            // repaint only asks for a paint. paint reads frame when it runs.
            repaint();
            ThreadUtil.sleep(frameMs);
        }

        long restMs = endTime - System.currentTimeMillis();
        if (restMs > 0L) {
            ThreadUtil.sleep(restMs);
        }

        // The splash hands over only while it is still shown, so a screen shown meanwhile keeps
        // the display.
        if (next != null && display.getCurrent() == this) {
            display.setCurrent(next);
        }
    }

    protected final void paint(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();
        graphics.setColor(colour ? 0x1D3F6E : 0xFFFFFF);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(colour ? 0xFFFFFF : 0x000000);

        Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The title is drawn at a third of the height, the version just below it, and the cells at
        // two thirds.
        int textY = height / 3;
        if (name != null) {
            graphics.setFont(titleFont);
            graphics.drawString(name, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }

        textY += titleFont.getHeight() + 2;
        if (version != null) {
            graphics.setFont(Font.getDefaultFont());
            graphics.drawString(version, width / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }

        // No cells are drawn with zero frames, which also avoids dividing by zero below.
        if (frameCount <= 0) {
            return;
        }

        // Cells are at most 16 pixels wide and share the width less an 8-pixel margin each side.
        // Example: 10 frames on a 240-pixel screen give cells of 16, starting at x 40.
        int cellSize = (width - 16) / frameCount;
        if (cellSize > 16) {
            cellSize = 16;
        }
        // At least 3, so the filled square is at least 1 pixel.
        if (cellSize < 3) {
            cellSize = 3;
        }

        int cellX = (width - cellSize * frameCount) / 2;
        int cellY = height * 2 / 3;
        for (int cellIndex = 0; cellIndex < frameCount; cellIndex++) {
            if (cellIndex <= frame) {
                // The colours repeat every six cells.
                graphics.setColor(colour ? cellColors[cellIndex % cellColors.length] : 0x000000);
                // There is a 1-pixel gap at each side. A filled cell is cellSize - 2 square, and
                // the outline, drawn cellSize - 3 wide, covers the same cellSize - 2 pixels: 16
                // gives 14.
                graphics.fillRect(cellX + cellIndex * cellSize + 1, cellY, cellSize - 2, cellSize - 2);
            } else {
                graphics.setColor(colour ? 0xFFFFFF : 0x000000);
                graphics.drawRect(cellX + cellIndex * cellSize + 1, cellY, cellSize - 3, cellSize - 3);
            }
        }
    }
}
