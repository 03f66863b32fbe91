/*
 * Runs a dye helper driven from the Start button. A worker thread captures the screen, finds the
 * palette and copies a 256×256 image of it, then clicks and moves the mouse relative to it. It
 * waits for the user to place pickers, reads their points, and asks Util.detect for an offset
 * where they match the chosen colour within a tolerance. It then clicks there and shows the
 * palette with markers. The calls must run in order: getPallet sets crd_pallet for getPicker,
 * getPicker sets picker for detect, and detect sets crd_picker for disp. The colour button and
 * slider supply color, apColor and range.
 */
package pkg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainWindow extends JFrame {

    /**
     * Marker icon drawn by disp. It stays null if picker.png fails to load.
     */
    private BufferedImage img_picker;
    /**
     * Position from Util.getWindowPos. It is added to palette coordinates, which come from the
     * capture, to form every mouse target.
     */
    private int[] crd_window;
    private BufferedImage pallet;
    /**
     * Top-left of the palette in the captured screen: element 0 is x, element 1 is y.
     */
    private int[] crd_pallet;
    /**
     * Picker points as {x, y}. After getPicker they are shifted so the smallest x and smallest y
     * are 0.
     */
    private int[][] picker;
    private int[] crd_picker;
    private Color color = Color.WHITE;
    /**
     * True whenever the slider is below 100. It is passed to Util.detect together with range.
     */
    private boolean apColor = false;
    /**
     * Colour-distance tolerance. It stays 0 until the slider moves, which matches the slider's
     * default of 100.
     */
    private double range = 0;
    /**
     * Volatile because the event thread writes it on a button press while the worker thread reads
     * it in its loop.
     */
    private volatile boolean executing = false;

    public MainWindow() {
        initComponents();
        try {
            img_picker = ImageIO.read(getClass().getResource("picker.png"));
        } catch (Exception ex) {
            System.out.println("ピッカー画像読み込み失敗");
        }
        try {
            setIconImage(ImageIO.read(getClass().getResource("icon.png")));
        } catch (Exception ex) {
        }
        draw_pallet.drawString("ご利用ありがとうございます。\n使用方法は付属の readme.txt を参照してください。");
    }

    /**
     * Copies the palette by drawing the whole capture shifted by minus crd_pallet. With the
     * palette at (300,200), the screen pixel (300,200) lands at (0,0) of the 256×256 copy. Returns
     * false if the capture or the palette search fails, and crd_pallet is then null.
     */
    private boolean getPallet() {
        BufferedImage screen;
        if ((screen = Util.capture()) == null) {
            return false;
        }
        if ((crd_pallet = Util.getPallet(screen)) == null) {
            return false;
        }
        BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        bi.getGraphics().drawImage(screen, -crd_pallet[0], -crd_pallet[1], null);
        pallet = bi;
        draw_pallet.drawImage(pallet);
        return true;
    }

    /**
     * Needs crd_pallet from an earlier getPallet. It takes a fresh capture of the same region,
     * because the pickers are placed after the palette was found. Points (40,50), (60,45) and
     * (55,70) have minimums of 40 and 45, so they become (0,5), (20,0) and (15,25).
     */
    private boolean getPicker() {
        BufferedImage screen;
        if ((screen = Util.capture()) == null) {
            return false;
        }
        BufferedImage bi = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        bi.getGraphics().drawImage(screen, -crd_pallet[0], -crd_pallet[1], null);
        if ((picker = Util.getPicker(bi)) == null) {
            return false;
        }
        int minX = picker[0][0];
        int minY = picker[0][1];
        for (int[] ary : picker) {
            if (minX > ary[0]) {
                minX = ary[0];
            }
            if (minY > ary[1]) {
                minY = ary[1];
            }
        }
        for (int i = 0; i < picker.length; i++) {
            picker[i][0] -= minX;
            picker[i][1] -= minY;
            System.out.println("補正ピッカー座標：" + picker[i][0] + ", " + picker[i][1]);
        }
        return true;
    }

    private boolean detect() {
        // Result is the palette-relative offset that disp and the final click add to each picker
        // point.
        if ((crd_picker = Util.detect(pallet, picker, color, apColor, range)) == null) {
            return false;
        }
        System.out.println("染色時の推奨座標" + crd_picker[0] + ", " + crd_picker[1]);
        return true;
    }

    private void disp() {
        // Works on a copy so that pallet itself is left unmarked and can be used by later runs.
        BufferedImage bi = new BufferedImage(pallet.getWidth(), pallet.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) bi.getGraphics();
        g2d.drawImage(pallet, 0, 0, this);
        for (int[] ary : picker) {
            // Each point must fall inside the 256×256 copy, or getRGB throws.
            int[] _coord = {ary[0] + crd_picker[0], ary[1] + crd_picker[1]};
            System.out.println("染色時の推奨ピッカー座標：" + _coord[0] + ", " + _coord[1]);
            g2d.drawImage(img_picker, _coord[0] - 5, _coord[1] - 4, rootPane);
            g2d.setColor(new Color(bi.getRGB(_coord[0], _coord[1])));
            // Draws a 6×6 swatch to the right of the marker, covering x+7..x+12 and y-3..y+2.
            g2d.fillRect(_coord[0] + 7, _coord[1] - 3, 6, 6);
        }
        draw_pallet.drawImage(bi);
    }

    /**
     * Builds the controls and lays them out with GroupLayout. The fixed-size window is always on
     * top and closes through formWindowClosing.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        btn_exec = new JButton();
        draw_pallet = new DrawPanel();
        draw_color = new DrawPanel();
        btn_color = new JButton();
        sli_range = new JSlider();
        lab_range = new JLabel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("マビノギ 染色補助ツール");
        setAlwaysOnTop(true);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        btn_exec.setText("スタート");
        btn_exec.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btn_execActionPerformed(evt);
            }
        });

        draw_pallet.setBackground(new Color(0, 0, 0));
        draw_pallet.setPreferredSize(new Dimension(256, 256));

        GroupLayout draw_palletLayout = new GroupLayout(draw_pallet);
        draw_pallet.setLayout(draw_palletLayout);
        draw_palletLayout.setHorizontalGroup(draw_palletLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 256, Short.MAX_VALUE));
        draw_palletLayout.setVerticalGroup(draw_palletLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 256, Short.MAX_VALUE));

        GroupLayout draw_colorLayout = new GroupLayout(draw_color);
        draw_color.setLayout(draw_colorLayout);
        draw_colorLayout.setHorizontalGroup(draw_colorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 81, Short.MAX_VALUE));
        draw_colorLayout.setVerticalGroup(draw_colorLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 74, Short.MAX_VALUE));

        btn_color.setText("色選択");
        btn_color.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btn_colorActionPerformed(evt);
            }
        });

        // No change event fires here, so range and apColor keep their field defaults, which
        // already match a value of 100.
        sli_range.setValue(100);
        sli_range.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                sli_rangeMouseReleased(evt);
            }
        });
        sli_range.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                sli_rangeStateChanged(evt);
            }
        });

        lab_range.setText("色近似度 : 100");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(btn_exec, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(btn_color, GroupLayout.Alignment.TRAILING)
                .addComponent(draw_color, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(sli_range, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
                .addComponent(lab_range))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(draw_pallet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                );
        // Gives the left-column controls one shared width.
        jPanel1Layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{btn_color, btn_exec, draw_color, lab_range, sli_range});

        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(btn_exec)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lab_range)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sli_range, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(draw_color, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btn_color))
                .addComponent(draw_pallet, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
                );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                );

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a fixed 373×310 window. On a 1920×1080 screen it sits at ((1920-373)/2,
        // (1080-310)/2) = (773, 385).
        setBounds((screenSize.width - 373) / 2, (screenSize.height - 310) / 2, 373, 310);
    }

    /**
     * A second press while a run is active only clears executing. The worker sees that at the top
     * of its picker loop, the one stage where the button is enabled.
     */
    private void btn_execActionPerformed(ActionEvent evt) {
        if (executing) {
            executing = false;
            return;
        }
        // Set before the thread starts, so a quick second press is read as a cancel instead of
        // starting another worker.
        executing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                btn_exec.setText("キャンセル");
                btn_exec.setEnabled(false);
                Util.mouseLock(true);
                draw_pallet.drawString("染色パレットを検出中...\n"
                        + "ウィンドウの位置を変更しないで下さい。\n\n"
                        + "■パレット検出後は\n"
                        + "　処理が終わるまでマウスを動かさないでください\n\n"
                        + "■10秒待ってもこの画面のときは\n"
                        + "　マビのウィンドウをアクティブにしてみてください");
                if (getPallet()) {
                    crd_window = Util.getWindowPos();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                    }
                    for (int i = 0; i < 5; i++) {
                        // Each target is window plus palette plus a fixed offset. With the window
                        // at (0,0) and the palette at (300,200), the five clicks land at
                        // (430,610).
                        Util.mouseClick(crd_window[0] + crd_pallet[0] + 130, crd_window[1] + crd_pallet[1] + 410);
                    }
                    Util.mouseMove(crd_window[0] + crd_pallet[0] + 127, crd_window[1] + crd_pallet[1] + 127);
                    // Gives control back so the user can place pickers or press Cancel while the
                    // loop below waits.
                    btn_exec.setEnabled(true);
                    Util.mouseLock(false);
                    while (true) {
                        if (!executing) {
                            draw_pallet.drawString("処理を中断しました。");
                            break;
                        }
                        draw_pallet.drawString("カラーピッカーを検出中...\n[色の選択]ボタンを押してピッカーをセットしてください。");
                        // On failure the loop starts over with a fresh capture. It ends only on
                        // cancel, on success, or when detection fails.
                        if (!getPicker()) {
                            continue;
                        }
                        // Retry until every picker point lies within 100px of the top-left one
                        boolean chk = false;
                        for (int[] ary : picker) {
                            if (100 < ary[0] || 100 < ary[1]) {
                                chk = true;
                                break;
                            }
                        }
                        if (chk) {
                            continue;
                        }
                        // Takes the lock and disables the button again, so the click at the end of
                        // this pass happens without Cancel.
                        Util.mouseLock(true);
                        btn_exec.setEnabled(false);
                        draw_pallet.drawString("ドットを検出中...");
                        if (!detect()) {
                            draw_pallet.drawString("その色では塗れないっぽいでござる・・・");
                            break;
                        }
                        // Clicks the third picker point moved to the detected offset. The picker
                        // array must hold at least three points.
                        Util.mouseClick(crd_window[0] + crd_pallet[0] + crd_picker[0] + picker[2][0], crd_window[1] + crd_pallet[1] + crd_picker[1] + picker[2][1]);
                        disp();
                        break;
                    }
                } else {
                    draw_pallet.drawString("マビの染色ウィンドウを開いてください");
                }
                // If the palette was never found, crd_window is null and this line throws. The
                // catch lets the cleanup below run anyway.
                try {
                    Util.mouseMove(crd_window[0] + crd_pallet[0] + 210, crd_window[1] + crd_pallet[1] + 410);
                } catch (Exception ex) {
                }
                Util.mouseLock(false);
                btn_exec.setEnabled(true);
                btn_exec.setText("スタート");
                // Cleared last so the next press starts a new run instead of cancelling.
                executing = false;
            }
        }).start();
    }

    /**
     * The dialog is modal. Only its OK listener writes color, and a null cancel listener leaves
     * the old colour. After the dialog closes, the slider handler is reused to redraw the colour
     * preview.
     */
    private void btn_colorActionPerformed(ActionEvent evt) {
        final JColorChooser cc = new JColorChooser();
        final JDialog d = JColorChooser.createDialog(this, "色の編集", true, cc, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                color = cc.getColor();
            }
        }, null);
        d.setVisible(true);
        sli_rangeMouseReleased(null);
    }

    private void sli_rangeStateChanged(ChangeEvent evt) {
        int val = sli_range.getValue();
        // With the slider at 100 no tolerance is used and apColor is false.
        apColor = val != 100;
        // Maps the slider value to a colour distance; sqrt(256*256*3) is the largest RGB distance
        range = Math.sqrt(256 * 256 * 3) * (100.0 - 100.0 * Math.pow(val / 100.0, 100.0 / 33.0)) / 100.0;
        lab_range.setText("色近似度 : " + val);
    }

    private void formWindowClosing(WindowEvent evt) {
        // Util.quit runs before EXIT_ON_CLOSE ends the program.
        Util.quit();
    }

    private void sli_rangeMouseReleased(MouseEvent evt) {
        // A modal wait dialog blocks this handler in setVisible until the worker has drawn the
        // preview and hidden the dialog. The preview is built from the current color and range.
        final JDialog d = new JDialog(this, "ちょっと待って", true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                draw_color.drawImage(Util.createApproximateColorImage(color, range));
                d.setVisible(false);
                d.dispose();
            }
        }).start();
        // Places the 160×48 dialog at the centre of the main window.
        d.setBounds(getX() + (getWidth() - 160) / 2, getY() + (getHeight() - 48) / 2, 160, 48);
        d.setVisible(true);
    }

    public static void main(String args[]) {
        // Builds and shows the window on the Swing event thread.
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new MainWindow().setVisible(true);
            }
        });
    }

    /**
     * Components built in initComponents and shared by the handlers above.
     */
    private JButton btn_color;
    private JButton btn_exec;
    private DrawPanel draw_color;
    private DrawPanel draw_pallet;
    private JPanel jPanel1;
    private JLabel lab_range;
    private JSlider sli_range;
}
