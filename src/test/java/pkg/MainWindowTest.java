/*
 * Drives the running main window through its own fields, read by reflection, to check the
 * greeting, the colour button and the tolerance slider. One window is opened for the whole class,
 * so the tests share its state: the colour test leaves the target red. Each action is queued on
 * the event thread, and the test then polls until draw_color's bi is a different object and no
 * ちょっと待って dialog is showing.
 */
package pkg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest {

    /**
     * Shared by every test in the class; opened once before them and not closed here.
     */
    private static MainWindow window;

    @BeforeClass
    public static void open() throws Exception {
        window = Fixtures.open();
    }

    @Test
    public void windowOpensWithTheGreeting() throws Exception {
        assertNotNull(Fixtures.get(window, "img_picker"));
        // The greeting is read from draw_pallet's field s, not from a label.
        assertEquals("ご利用ありがとうございます。\n使用方法は付属の readme.txt を参照してください。",
                Fixtures.get(Fixtures.get(window, "draw_pallet"), "s"));
    }

    @Test
    public void colourButtonSetsTheTargetOnOkOnly() throws Exception {
        // The first choice is confirmed with OK, so the new preview has red at its origin.
        assertEquals(Color.RED.getRGB(), choose(Color.RED, "ColorChooser.okText").getRGB(0, 0));
        // Cancelling a blue choice must still produce a new bi, since preview waits for one, yet
        // it stays a 1-pixel-wide red image: the target was not replaced.
        BufferedImage kept = choose(Color.BLUE, "ColorChooser.cancelText");
        assertEquals(1, kept.getWidth());
        assertEquals(Color.RED.getRGB(), kept.getRGB(0, 0));
    }

    @Test
    public void sliderSetsTheToleranceAndRedrawsThePreview() throws Exception {
        // Tolerance 99 gives a preview wider than one pixel and 100 gives width 1; each call waits
        // for bi to change from the image the one before it left.
        assertTrue(slide(99).getWidth() > 1);
        assertEquals(1, slide(100).getWidth());
    }

    /** Picks colour in 色選択's chooser and leaves it with the button named by key; returns the new preview. */
    private BufferedImage choose(final Color colour, String key) throws Exception {
        Fixtures.click(Fixtures.get(window, "btn_color"));
        Fixtures.waitFor(Boolean.TRUE, new Callable<Object>() {
            @Override
            public Object call() {
                return Fixtures.dialog("色の編集") != null;
            }
        });
        JDialog dialog = Fixtures.dialog("色の編集");
        // A null text takes the first JColorChooser in a depth-first walk of the dialog.
        final JColorChooser chooser = find(dialog, JColorChooser.class, null);
        // The button is matched by the look and feel's own text for key, so it follows whatever
        // label the current look and feel gives OK or Cancel.
        final AbstractButton leave = find(dialog, AbstractButton.class, UIManager.getString(key));
        // Setting the colour and clicking run together on the event thread after bi has been
        // noted, so the redraw they cause cannot be missed.
        return preview(new Runnable() {
            @Override
            public void run() {
                chooser.setColor(colour);
                leave.doClick();
            }
        });
    }

    /** Moves the 色近似度 slider to value and releases it; returns the new preview. */
    private BufferedImage slide(final int value) throws Exception {
        final JSlider slider = Fixtures.get(window, "sli_range");
        // invokeAndWait, so the label check below sees the text set while the value changed.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                slider.setValue(value);
            }
        });
        assertEquals("色近似度 : " + value, ((JLabel) Fixtures.get(window, "lab_range")).getText());
        return preview(new Runnable() {
            @Override
            public void run() {
                // The preview is awaited only after this left-button release at 5,5; the label was
                // already checked after setValue.
                slider.dispatchEvent(new MouseEvent(slider, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Runs action on the event thread and waits until draw_color shows a new preview. */
    private BufferedImage preview(Runnable action) throws Exception {
        final Object drawColor = Fixtures.get(window, "draw_color");
        // bi is compared by identity, so the wait ends only when a new image object is assigned,
        // not when the old one is drawn on in place.
        final Object before = Fixtures.get(drawColor, "bi");
        SwingUtilities.invokeLater(action);
        Fixtures.waitFor(Boolean.TRUE, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Also waits for the ちょっと待って dialog to be gone, so an image taken while it is up
                // is not returned.
                return Fixtures.get(drawColor, "bi") != before && Fixtures.dialog("ちょっと待って") == null;
            }
        });
        return Fixtures.get(drawColor, "bi");
    }

    /**
     * Depth-first search returning the first match in component order, or null. When text is
     * given, matches are cast to AbstractButton, so type must then be a button type.
     */
    private static <T> T find(Container parent, Class<T> type, String text) {
        for (Component child : parent.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
