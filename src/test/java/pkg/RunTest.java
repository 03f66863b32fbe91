/*
 * Runs the whole スタート flow against a screenshot each test writes as PNG to the file named by
 * GAME_SCREEN, then checks the mouse commands logged to mouse.log and what draw_pallet shows at
 * the end. Each start deletes the log first, and waitForLog polls until the whole log equals the
 * expected script, so commands must appear in exactly that order. A run counts as over only once
 * executing is false and the button reads スタート again.
 */
package pkg;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * スタート through the helper's stand-in: the game's window at 100,50 (GAME_WINDOW) shows the
 * screen that each test writes to GAME_SCREEN, with the palette at 40,30; the target is white.
 */
public class RunTest {

    /**
     * Log written before the pickers are found. The move to 267,207, less the window at 100,50 and
     * the palette at 40,30, lands at 127,127 inside the palette.
     */
    private static final String PICKERS_SET = "mouse_lock\n" + "mouse_click 270 490\n".repeat(5) + "mouse_move 267 207\nmouse_unlock\n";
    /**
     * Closes every run that got past the pickers, cancelled or not.
     */
    private static final String RESET = "mouse_move 350 490\nmouse_unlock\n";

    private static MainWindow window;

    @BeforeClass
    public static void open() throws Exception {
        window = Fixtures.open();
    }

    @Test
    public void startPlacesThePickersOnTheColour() throws Exception {
        BufferedImage screen = pallet(true);
        // With the first picker at 150,100 the others fall at up to 170,120, all inside this 30x30
        // white square.
        Fixtures.fill(screen, Color.WHITE, 40 + 150, 30 + 100, 30, 30);
        start(screen);
        // The third picker, at 10,10 among them, over the first offset where all five are white.
        waitForLog(PICKERS_SET + "mouse_lock\nmouse_click 300 190\n" + RESET);
        waitUntilEnded();
        Object drawPallet = Fixtures.get(window, "draw_pallet");
        BufferedImage shown = Fixtures.get(drawPallet, "bi");
        assertEquals(Fixtures.<Integer>get(drawPallet, "DRAW_MODE_IMAGE"), Fixtures.get(drawPallet, "mode"));
        // Pixel 5,5 of bi holds palette colour (5,5,128), so bi starts at the palette's top-left
        // corner.
        assertEquals(new Color(5, 5, 128).getRGB(), shown.getRGB(5, 5));
        // The swatch beside the first picker, at 150,100, shows the colour under it.
        assertEquals(Color.WHITE.getRGB(), shown.getRGB(158, 98));
    }

    @Test
    public void startEndsInAMessageWithoutPaletteOrColour() throws Exception {
        // A plain grey screen has no dark-framed palette, so the run only locks and unlocks the
        // mouse.
        start(Fixtures.screen(600, 700));
        waitForLog("mouse_lock\nmouse_unlock\n");
        assertEquals("マビの染色ウィンドウを開いてください", waitUntilEnded());

        // The pickers are placed, but the palette has no white, so no click follows before the
        // reset.
        start(pallet(true));
        waitForLog(PICKERS_SET + "mouse_lock\n" + RESET);
        assertEquals("その色では塗れないっぽいでござる・・・", waitUntilEnded());
    }

    @Test
    public void cancelStopsTheRunWaitingForPickers() throws Exception {
        start(pallet(false));
        waitForLog(PICKERS_SET);
        // A second click on the same button cancels the run, which then appends RESET.
        click();
        waitForLog(PICKERS_SET + RESET);
        assertEquals("処理を中断しました。", waitUntilEnded());
    }

    private static BufferedImage pallet(boolean pickers) {
        BufferedImage screen = Fixtures.screen(600, 700);
        Fixtures.palette(screen, 40, 30);
        // Relative to the palette corner: the four corners of a 20x20 square and its centre.
        int[][] centres = {{20, 20}, {40, 20}, {30, 30}, {20, 40}, {40, 40}};
        for (int i = 0; pickers && i < centres.length; i++) {
            Fixtures.crosshair(screen, 40 + centres[i][0], 30 + centres[i][1]);
        }
        return screen;
    }

    private void start(BufferedImage screen) throws Exception {
        // The screenshot is written before the log is deleted and the button clicked, so the run
        // never sees an older screen and the log holds only this run.
        ImageIO.write(screen, "png", new File(System.getenv("GAME_SCREEN")));
        Files.deleteIfExists(new File("mouse.log").toPath());
        click();
    }

    private void click() throws Exception {
        Fixtures.click(Fixtures.get(window, "btn_exec"));
    }

    private void waitForLog(String expected) throws Exception {
        Fixtures.waitFor(expected, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                File log = new File("mouse.log");
                // A missing log reads as empty, so waiting before the run writes anything just
                // compares against "".
                return log.exists() ? Files.readString(log.toPath()) : "";
            }
        });
    }

    /** Waits until the button is スタート again; returns the text that draw_pallet shows. */
    private String waitUntilEnded() throws Exception {
        final AbstractButton button = Fixtures.get(window, "btn_exec");
        Fixtures.waitFor("スタート", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // While executing is true the text counts as empty, so a button already reading
                // スタート cannot end the wait early.
                return Fixtures.get(window, "executing") ? "" : button.getText();
            }
        });
        return Fixtures.get(Fixtures.get(window, "draw_pallet"), "s");
    }
}
