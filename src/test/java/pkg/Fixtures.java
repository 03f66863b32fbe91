package pkg;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Opens the window as main does, reads its parts, waits for its threads and draws game screens. */
class Fixtures {

    /**
     * main may return before its window shows, so this polls up to 30 seconds for a showing
     * MainWindow frame and fails the assertion if none shows.
     */
    static MainWindow open() throws Exception {
        MainWindow.main(new String[0]);
        waitFor(Boolean.TRUE, new Callable<Object>() {
            @Override
            public Object call() {
                return window() != null && window().isShowing();
            }
        });
        return window();
    }

    /**
     * Returns the first MainWindow among every frame in this JVM, showing or not, or null when
     * there is none.
     */
    private static MainWindow window() {
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MainWindow) {
                return (MainWindow) frame;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field inherited from a superclass
        // throws NoSuchFieldException. A wrong T fails later, with a ClassCastException where the
        // caller assigns the result.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Presses button on the event thread, as a user's click does, without waiting for it. */
    static void click(final AbstractButton button) {
        // invokeLater keeps the test thread free, so a dialog that the click opens cannot block
        // it; callers poll for the effect.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                button.doClick();
            }
        });
    }

    /** The showing dialog with this title, or null. */
    static JDialog dialog(String title) {
        for (Window window : Window.getWindows()) {
            // title must not be null. When several showing dialogs share the title, the first one
            // found is returned.
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /** Polls actual for up to 30 seconds until it equals expected, then asserts it. */
    static void waitFor(Object expected, Callable<Object> actual) throws Exception {
        // The deadline is 30000 ms and polling runs every 50 ms. actual is called once more for
        // the assertion, so it must give the same answer when called again.
        long end = System.currentTimeMillis() + 30000;
        while (!expected.equals(actual.call()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(expected, actual.call());
    }

    /** A grey game screen, lighter than the palette's dark frame. */
    static BufferedImage screen(int width, int height) {
        // TYPE_INT_RGB has no alpha, so getRGB returns opaque values that compare equal to
        // Color.getRGB.
        BufferedImage screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        fill(screen, Color.GRAY, 0, 0, width, height);
        return screen;
    }

    /** A 256x256 palette at (x,y): a dark frame around colours (column, row, 128), none of them white. */
    static void palette(BufferedImage screen, int x, int y) {
        // Every pixel has blue 128, so nothing in the palette is white. The image must reach x+255
        // and y+255, or setRGB throws.
        for (int row = 0; row < 256; row++) {
            for (int column = 0; column < 256; column++) {
                screen.setRGB(x + column, y + row, new Color(column, row, 128).getRGB());
            }
        }
        Graphics g = screen.getGraphics();
        g.setColor(Color.BLACK);
        // drawRect spans 256 pixels, so it blackens the outermost ring of colours. Pixel (5,5)
        // keeps (5,5,128).
        g.drawRect(x, y, 255, 255);
    }

    /** A dark picker crosshair, 11x9, centred on (x,y). */
    static void crosshair(BufferedImage screen, int x, int y) {
        Graphics g = screen.getGraphics();
        g.setColor(Color.BLACK);
        // Both ends are drawn: 11 pixels across, from x-5 to x+5, and 9 pixels down, from y-4 to
        // y+4.
        g.drawLine(x - 5, y, x + 5, y);
        g.drawLine(x, y - 4, x, y + 4);
    }

    static void fill(BufferedImage screen, Color color, int x, int y, int width, int height) {
        Graphics g = screen.getGraphics();
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
}
