package com.evrozo.client;

import java.io.IOException;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays the highlighted audio (type 2) or video (type 1) entry of the file browser on its player
 * form, which shows the entry's icon; a video plays its sound. The canvas listens to the player:
 * it swaps Play and Stop and releases the player when playback ends or stops, so every Play
 * starts a fresh thread and a fresh player.
 */
final class PlayerThread extends Thread {

    private final FileBrowserCanvas canvas;

    PlayerThread(FileBrowserCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        MenuItem item = FileBrowserCanvas.getCurrentEntry(canvas);
        Form form = FileBrowserCanvas.getPlayerForm(canvas);
        // With no highlighted entry nothing plays, and the form is left as it was.
        if (item == null) {
            return;
        }

        try {
            Player previous = FileBrowserCanvas.getPlayer(canvas);
            // The player of the previous Play is closed before a new one is made, so two never
            // play at once. One already closed is skipped.
            if (previous != null && previous.getState() != Player.CLOSED) {
                previous.close();
            }

            // The form shows the entry's icon, centred.
            form.deleteAll();
            int iconSize = FileBrowserCanvas.getIconHeight(canvas);
            int formWidth = FileBrowserCanvas.getPlayerWidth(canvas);
            // The image has 4 pixels above and below the icon. With a 32-pixel icon on a 176-pixel
            // form it is 176 x 40, and the icon is drawn at x 72.
            Image iconImage = Image.createImage(formWidth, iconSize + 8);
            FileBrowserCanvas.drawIconPlaceholder(canvas, iconImage.getGraphics(), item, (formWidth - iconSize) / 2, 4);
            form.append(iconImage);

            Player player = createPlayer(item.path);
            // The player is stored before the listener is added and before start, so events
            // reaching the canvas find this player.
            FileBrowserCanvas.setPlayer(canvas, player);
            player.addPlayerListener(canvas);
            // Each step may throw MediaException. The player then stays stored and the error is
            // only logged.
            player.realize();
            player.prefetch();
            player.start();
        } catch (IOException ioException) {
            // Errors end the thread after logging. The form keeps the icon.
            FileBrowserCanvas.getController(canvas).logException(ioException);
        } catch (MediaException mediaException) {
            FileBrowserCanvas.getController(canvas).logException(mediaException);
        } catch (SecurityException securityException) {
            FileBrowserCanvas.getController(canvas).logException(securityException);
        }
    }

    /**
     * Opens the file by its URL. Where the host gives no player for a URL, the file is read as a
     * stream of its MIME type; the stream stays open after its connection is closed.
     */
    private static Player createPlayer(String url) throws IOException, MediaException {
        Player player = Manager.createPlayer(url);
        // When no player comes for the URL, the file is opened and read as a stream instead.
        if (player == null) {
            FileConnection fileConnection = StringUtils.openFileConnection(url);
            try {
                player = Manager.createPlayer(fileConnection.openInputStream(), StringUtils.getMimeType(url));
            } finally {
                // The connection is closed also when the stream player cannot be made.
                fileConnection.close();
            }
        }

        if (player == null) {
            throw new MediaException(url);
        }

        return player;
    }
}
