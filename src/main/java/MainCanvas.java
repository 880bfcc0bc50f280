import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 *  Game canvas: collects the key state, draws the menu strip texts and drives
 *  the frame loop.
 */


public final class MainCanvas extends Canvas implements Runnable {

    // ###
    // DATA
    // ###

    FantasticFour game;
    int keyState = 0;
    int mappedKey = -1;
    int pressedDigit = -1;
    long fpsWindowStart = 0;
    int framesThisSecond;
    long lastKeyTime;
    int lastKeyMask;
    boolean repeatLatched = false;
    /**
     * Index is the digit; 0 and 5 map to -1.
     */
    int digitMapping[] = {
        -1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    String leftText;
    String rightText;
    int fadeFrames = 0;
    Font font;


    // ###
    // CODE
    // ###


    /*
     *  Constructor for the game view.
     *  Clears the menu strip texts and creates the font.
     */

    MainCanvas(FantasticFour game) {

        leftText = "";
        rightText = "";
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.game = game;

    } // MainCanvas:constructor


    /*
     *  Paints the game first, then the two menu strip texts at the bottom.
     *  For a few frames after a change the texts slide in.
     */

    protected final void paint(Graphics graphics1) {

        FantasticFour.paint(graphics1);
        graphics1.setColor(0xffffff);
        // Full-screen clip so a clip left by the game paint cannot cut the strip texts.
        graphics1.setFont(font);
        graphics1.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);

        // fadeFrames -1 means always drawn in place with no slide. Values above 3 also draw in
        // place while counting down. Only 1 to 3 slide in.
        if (fadeFrames == -1 || fadeFrames > 3) {

            graphics1.drawString(leftText,
                    2, FantasticFour.screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics1.drawString(rightText,
                    FantasticFour.screenWidth, FantasticFour.screenHeight - font.getHeight(), Graphics.TOP | Graphics.RIGHT);

        } else {

            // At 0 the texts are not drawn at all. A message set with 0 frames stays hidden.
            if (fadeFrames != 0) {
                graphics1.drawString(leftText,
                        2, FantasticFour.screenHeight - (font.getHeight() * fadeFrames >> 2), Graphics.TOP | Graphics.LEFT);
                graphics1.drawString(rightText,
                        FantasticFour.screenWidth, FantasticFour.screenHeight - (font.getHeight() * fadeFrames >> 2), Graphics.TOP | Graphics.RIGHT);
            }

        }

        // Counts down once per paint, so the slide runs over paints rather than over wall time. -1
        // is never decremented.
        if (fadeFrames > 0) {
            fadeFrames--;
        }

    } // MainCanvas:paint


    /*
     *  Sets the text strings in the menu strip.
     */

    final void setMessage(String leftMsg, String rightMsg, int frames) {

        // Compares references, not contents. Passing the same string objects again leaves
        // fadeFrames untouched, so a repeated message does not restart its slide.
        if (this.leftText == leftMsg && this.rightText == rightMsg) {
            return;
        }

        this.leftText = leftMsg;
        this.rightText = rightMsg;
        this.fadeFrames = frames;

    } // MainCanvas:setMessage


    /*
     *  Checks for double key state and updates the system key array accordingly.
     */

    final void syncInput() {

        // keysDown is every key held now; keyState below only the new presses.
        FantasticFour.keysDown = keyState;
        // Only keys that went down since the last sync count as pressed, so a held key reports
        // once.
        FantasticFour.keyState = keyState & ~FantasticFour.keysPrevious;
        FantasticFour.keysPrevious = keyState;

        // 0x3ff000 covers the ten digit bits, 0x1000 for key 0 up to 0x200000 for key 9.
        if ((FantasticFour.keyState & 0x3ff000) != 0) {
            // Reports the last digit only on the frame it went down.
            FantasticFour.digitPressed = pressedDigit;
        } else {
            FantasticFour.digitPressed = -1;
        }

        /*
         *  A key pressed again within 300 ms gets the double flag, which stays
         *  set while the same keys are held down.
         */

        if (FantasticFour.keyState != 0) {

            // A double is a press of exactly the same key set as the previous press within 300 ms.
            // A different set becomes the new reference instead.
            if (FantasticFour.keyState == lastKeyMask && System.currentTimeMillis() - this.lastKeyTime < 300) {
                // Bit 0x1000000 is the double flag, outside every key bit set in keyPressed.
                FantasticFour.keyState |= 0x1000000;
                repeatLatched = true;
            } else {
                lastKeyMask = FantasticFour.keyState;
            }

            // Every press restarts the 300 ms window, including one that produced a double.
            lastKeyTime = System.currentTimeMillis();
        }

        // The double flag stays on keysDown only while exactly the latched keys are held. Any
        // change clears the latch until the next double.
        if (repeatLatched && (FantasticFour.keysDown == lastKeyMask)) {
            FantasticFour.keysDown |= 0x1000000;
        } else {
            repeatLatched = false;
        }

    } // MainCanvas:syncInput


    /*
     *  Resets the key state and the mapped key.
     */

    final void resetInput() {

        this.keyState = 0;
        this.mappedKey = -1;

    } // MainCanvas:resetInput


    /*
     *  Maps the physical key codes to the logical key flags.
     *  Digit keys set one bit each starting at 0x1000; opposite directions
     *  clear each other.
     */

    protected final void keyPressed(int keyCode) {

        // Codes 48 to 57 are the characters '0' to '9'.
        if (keyCode >= 48 && keyCode <= 57) {
            // Key code 48 is '0', so digit 5 sets 4096 << 5 = 0x20000. Several digits can be held
            // at once.
            keyState |= 4096 << (keyCode - 48);
            mappedKey = digitMapping[keyCode - 48];
            pressedDigit = keyCode - 48;
            return;
        }

        // Any other key forgets the last digit.
        pressedDigit = -1;

        switch (keyCode) {

            case -62:
                // Pressing a direction clears its opposite, so both bits are never set together.
                // The later press wins.
                keyState &= ~1;
                keyState |= 2;
                return;

            case -61:
                keyState &= ~2;
                keyState |= 1;
                return;

            case -60:
                keyState &= ~4;
                keyState |= 8;
                return;

            case -59:
                keyState &= ~8;
                keyState |= 4;
                return;

            case -26:
                keyState |= 0x800;
                // Leaves the switch; nothing follows it, so this acts like return.
                break;

            case -4:
                keyState |= 0x400;
                return;

            case -1:
                keyState |= 0x200;
                return;

            case 35:
                keyState |= 0x400000;
                return;

            case 42:
                keyState |= 0x800000;
                return;

        } // switch

    } // MainCanvas:keyPressed


    /*
     *  As soon as the user releases the physical keys the logical keys will be
     *  released, too.
     */

    protected final void keyReleased(int keyCode) {

        if (keyCode >= 48 && keyCode <= 57) {
            keyState &= ~(4096 << (keyCode - 48));
            // Releasing any digit clears mappedKey and pressedDigit, even if another digit is
            // still held.
            mappedKey = -1;
            pressedDigit = -1;
            return;
        }

        switch (keyCode) {

            case -62:
                // Release clears only this key's bit. An opposite key still held stays cleared
                // until it is pressed again.
                keyState &= ~2;
                return;

            case -61:
                keyState &= ~1;
                return;

            case -60:
                keyState &= ~8;
                return;

            case -59:
                keyState &= ~4;
                return;

            case -26:
                keyState &= ~0x800;
                break;

            case -4:
                keyState &= ~0x400;
                return;

            case -1:
                keyState &= ~0x200;
                return;

            case 35:
                keyState &= ~0x400000;
                return;

            case 42:
                keyState &= ~0x800000;
                return;

        } // switch

    } // MainCanvas:keyReleased


    /*
     *  Asks the system to free memory.
     */

    final void collectGarbage() {

        System.gc();

    } // MainCanvas:collectGarbage


    /*
     *  System message. Called when the canvas is hidden.
     */

    protected final void hideNotify() {

        FantasticFour.hideNotify();

    } // MainCanvas:hideNotify


    /*
     *  System message. Called when the canvas is shown.
     */

    protected final void showNotify() {

        FantasticFour.showNotify();

    } // MainCanvas:showNotify


    /*
     *  Starts the frame loop by queueing this view on the display thread.
     */

    final synchronized void requestFrame() {

        // callSerially runs run() on the display thread after pending paints.
        Display.getDisplay(game).callSerially(this);

    } // MainCanvas:requestFrame


    /*
     *  One frame: updates and repaints the game, counts frames per second,
     *  waits for the rest of the 66 ms frame and queues the next frame.
     */

    public final void run() {

        // The frame budget is measured from here, so update and the forced paint both count
        // against the 66 ms. That is about 15 frames per second.
        long frameStart = System.currentTimeMillis();
        FantasticFour.update();
        repaint();
        // Forces the paint to finish before timing, so the wait covers only the leftover time.
        serviceRepaints();

        long now = System.currentTimeMillis();

        // framesThisSecond restarts at 0 when a new one-second window begins, so it reads one less
        // than the frames drawn in that window.
        if ((now - fpsWindowStart) >= 1000) {
            fpsWindowStart = now;
            framesThisSecond = 0;
        } else {
            framesThisSecond++;
        }

        long frameTime = now - frameStart;

        if (frameTime < 66L) {

            try {
                synchronized (this) {
                    // Waits on this object with a timeout. The wait needs the monitor, hence the
                    // synchronized block.
                    this.wait(66L - frameTime);
                }
            } catch (Exception e) {

            }

        }

        try {
            // Gives other threads a turn before the next frame is queued.
            Thread.yield();
        } catch (Exception e) {
        }

        // Queues the next frame on the display thread. Each frame schedules the one after it, so
        // calling requestFrame again starts a second, parallel chain.
        Display.getDisplay(game).callSerially(this);

    } // MainCanvas:run

} // MainCanvas
