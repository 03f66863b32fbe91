/*
 * Paints one of three things at a time, chosen by whichever of fill, drawImage or drawString was
 * called last: a solid colour, an image stretched to the panel's size, or black multi-line text on
 * white. Each of these methods stores its argument in a field, sets mode, and calls repaint.
 * paintComponent reads mode to decide what to paint. The overridden repaint hands each request to
 * a new thread.
 */
package pkg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class DrawPanel extends JPanel {
    
    private static final int DRAW_MODE_NOP = -1;
    private static final int DRAW_MODE_FILL = 0;
    private static final int DRAW_MODE_IMAGE = 1;
    private static final int DRAW_MODE_STRING = 2;
   
    private BufferedImage bi = null;
    private Color c = Color.WHITE;
    private String s;
    /**
     * Starts in fill mode with white, so the panel paints white before any of the three methods is
     * called.
     */
    private int mode = DRAW_MODE_FILL;

    public DrawPanel() {
        initComponents();
    }

    public void fill(Color c) {
        this.c = c;
        mode = DRAW_MODE_FILL;
        repaint();
    }

    public void drawImage(BufferedImage bi) {
        this.bi = bi;
        mode = DRAW_MODE_IMAGE;
        repaint();
    }

    public void drawString(String s) {
        this.s = s;
        mode = DRAW_MODE_STRING;
        repaint();
    }
    
    /**
     * The anonymous Runnable in repaint calls this to reach JPanel.repaint; calling repaint there
     * would re-enter the override and start threads without end.
     */
    private void _repaint(){
        super.repaint();
    }

    @Override
    public void repaint() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                _repaint();
            }
        }).start();
    }
    
    @Override
    protected void paintComponent(Graphics g) {
        switch (mode) {
            case DRAW_MODE_FILL:
                g.setColor(c);
                g.fillRect(0, 0, getWidth(), getHeight());
                break;
            case DRAW_MODE_IMAGE:
                g.drawImage(bi, 0, 0, getWidth(), getHeight(), this);
                break;
            case DRAW_MODE_STRING:
               g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.BLACK);
                // Lines are split on newline and drawn 16 px apart at x=10, with the first
                // baseline at y=16. For example, the third line (i=2) is drawn at y=16+32=48.
                String[] ary = s.split("\n");
                for(int i = 0; i < ary.length; i++){
                    g.drawString(ary[i], 10, 16 + (16 * i));
                }
                break;
            case DRAW_MODE_NOP:
                break;
        }
    }

    private void initComponents() {
        setLayout(null);
    }
}
