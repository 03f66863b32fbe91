/*
 * Checks Util's image searches and its talk with the helper process, on images drawn by Fixtures
 * and on a fake process. The process field is static and shared, so the window-position test puts
 * the real helper back in a finally block, while quitEndsTheHelper ends whichever process the
 * field holds at that moment.
 */
package pkg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class UtilTest {

    @Test
    public void getPalletFindsTheDarkFramedSquare() {
        BufferedImage screen = Fixtures.screen(500, 400);
        // An all-grey screen has no dark frame, so no palette.
        assertNull(Util.getPallet(screen));
        Fixtures.palette(screen, 70, 40);
        // The result is the x,y of the palette's top-left corner, frame included.
        assertArrayEquals(new int[]{70, 40}, Util.getPallet(screen));
    }

    @Test
    public void getPickerNeedsAllFiveCrosshairs() {
        BufferedImage pallet = Fixtures.screen(256, 256);
        Fixtures.palette(pallet, 0, 0);
        int[][] centres = {{20, 20}, {60, 20}, {40, 50}, {20, 80}, {60, 80}};
        for (int i = 0; i < 4; i++) {
            Fixtures.crosshair(pallet, centres[i][0], centres[i][1]);
        }
        // Four of the five crosshairs give null.
        assertNull(Util.getPicker(pallet));
        Fixtures.crosshair(pallet, 60, 80);
        // Centres come back in the listed order: top row left to right, middle, bottom row.
        assertArrayEquals(centres, Util.getPicker(pallet));
    }

    @Test
    public void detectReturnsTheOffsetWhereMostPickersHit() {
        Color target = new Color(200, 50, 50);
        Color near = new Color(202, 50, 50);
        int[][] picker = {{0, 0}, {10, 0}, {5, 5}, {0, 10}, {10, 10}};
        BufferedImage pallet = Fixtures.screen(256, 256);
        // A grey image has no target pixel, so no offset is found.
        assertNull(Util.detect(pallet, picker, target, true, 1));
        for (int i = 0; i < 5; i++) {
            // At 30,30 only three pickers hit; at 60,60 all five are off by 2 in red, within
            // tolerance 3; at 100,100 all five match exactly.
            if (i < 3) {
                pallet.setRGB(30 + picker[i][0], 30 + picker[i][1], target.getRGB());
            }
            pallet.setRGB(60 + picker[i][0], 60 + picker[i][1], near.getRGB());
            pallet.setRGB(100 + picker[i][0], 100 + picker[i][1], target.getRGB());
        }
        // Near colours count only when apColor is set, and then the first full hit wins.
        assertArrayEquals(new int[]{100, 100}, Util.detect(pallet, picker, target, false, 3));
        // The three hits at 30,30 lose to a full hit in both calls.
        assertArrayEquals(new int[]{60, 60}, Util.detect(pallet, picker, target, true, 3));
    }

    @Test
    public void approximateColorImageIsTheLargestSquareOfTheMatches() {
        // Within 1 of this grey lie it and its six neighbours: 7 colours give a 2x2 square of the first four.
        BufferedImage image = Util.createApproximateColorImage(new Color(128, 128, 128), 1);
        // Seven matches cannot fill a 3x3 square, so the side is 2, the largest whose square, 4,
        // is at most 7.
        assertEquals(2, image.getWidth());
        assertEquals(2, image.getHeight());
        // The first match sits at 0,0 and the grey itself, the fourth, at 1,1.
        assertEquals(new Color(127, 128, 128).getRGB(), image.getRGB(0, 0));
        assertEquals(new Color(128, 128, 128).getRGB(), image.getRGB(1, 1));
    }

    @Test
    public void getWindowPosReadsPlainAndWrappedReplies() throws Exception {
        // The real helper is saved first and restored in finally, since the field is static and
        // other tests use it.
        Field field = process();
        Object helper = field.get(null);
        try {
            // A plain x,y reply is parsed, a BEGIN...END wrapped one is unwrapped with its sign
            // kept, and a reply without numbers gives null.
            field.set(null, new Reply("12,34\n"));
            assertArrayEquals(new int[]{12, 34}, Util.getWindowPos());
            field.set(null, new Reply("BEGIN-5,6END\n"));
            assertArrayEquals(new int[]{-5, 6}, Util.getWindowPos());
            field.set(null, new Reply("no window\n"));
            assertNull(Util.getWindowPos());
        } finally {
            field.set(null, helper);
        }
    }

    @Test
    public void quitEndsTheHelper() throws Exception {
        Field field = process();
        Process helper = (Process) field.get(null);
        // On a real process still running, exitValue throws, so the assert passes only if the
        // helper has ended with code 0 by the time quit returns.
        Util.quit();
        assertEquals(0, helper.exitValue());
    }

    /** Util's field that holds the helper process. */
    private static Field process() throws Exception {
        Field field = Util.class.getDeclaredField("process");
        field.setAccessible(true);
        return field;
    }

    /** A helper process that gives one reply. */
    private static class Reply extends Process {
        private final InputStream reply;

        Reply(String reply) {
            this.reply = new ByteArrayInputStream(reply.getBytes());
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public InputStream getInputStream() {
            // The same stream on every call, so a second read finds the reply used up.
            return reply;
        }

        @Override
        public InputStream getErrorStream() {
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public int waitFor() {
            return 0;
        }

        @Override
        public int exitValue() {
            return 0;
        }

        @Override
        public void destroy() {
        }
    }
}
