/*
 * A four-page introductory tour dialog that shows HTML text and a background image for each page,
 * with content chosen by the supported OS. Static tables are indexed directly by page number, with
 * slot 0 unused. refreshPage reads curPage and updates the buttons, the page label, the image and
 * both text panes. The Next and Previous buttons share one listener that moves curPage and then
 * refreshes the page. Skip tour and Finish only hide the dialog, which is normally reached as a
 * single shared instance through getInstance, and start rewinds it to page 1.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.utils.Utility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EnumMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JTourFrame extends JTaskBarDialog {
    private static final Logger logger = LoggerFactory.getLogger(JTourFrame.class);
    private static final long serialVersionUID = -7585660743191699111L;
    /**
     * Pages run from 1 to NUM_OF_TOUR_PAGES, and every per-OS array has NUM_OF_TOUR_PAGES + 1
     * slots, so curPage indexes each array directly and slot 0 is a placeholder.
     */
    private static final int NUM_OF_TOUR_PAGES = 4;

    /**
     * HTML for the upper, larger text pane, keyed by OS and indexed by page number.
     */
    private static final EnumMap<OS.SupportedOS, String[]> mainTourInfos = new EnumMap<OS.SupportedOS, String[]>(OS.SupportedOS.class);
    /**
     * HTML for the smaller lower pane, where an empty string leaves that page without extra text.
     */
    private static final EnumMap<OS.SupportedOS, String[]> minorTourInfos = new EnumMap<OS.SupportedOS, String[]>(OS.SupportedOS.class);
    /**
     * Classpath paths of each page's background image, filled in by the loop in the static block.
     */
    private static final EnumMap<OS.SupportedOS, String[]> bgImgPaths = new EnumMap<OS.SupportedOS, String[]>(OS.SupportedOS.class);
    static {
        // On Windows, the last page carries a link, and the main pane's hyperlink listener opens
        // it.
        mainTourInfos
                .put(OS.SupportedOS.WIN,
                        new String[] {
                                "",
                                "<html><body>Store your photos, documents, and videos on Amazon's secure servers. This app makes it easy to upload and download files from your computer.</body></html>",

                                "<html><body>Upload with just two clicks:<br/>Right-click a file or folder, then click 'Send to > Cloud Drive.'</body></html>",


                                "<html><body>You can also upload files and folders by dragging them to the Cloud Drive "
                                        + "icon in the Windows taskbar.</body></html>",

                                "<html><body>Your files are available on our secure Cloud Drive website at "
                                        +
                                        " <a href='https://www.amazon.com/clouddrive' style='text-decoration: none'>"
                                        + "www.amazon.com/clouddrive</a>. Upload and download files and folders from the website.</body></html>"});

        mainTourInfos
                .put(OS.SupportedOS.MAC,
                        new String[] {
                                "",
                                "<html><body>Store your photos, documents, and videos on Amazon's secure servers. This app makes it easy to upload and download files from your computer.</body></html>",

                                "<html><body>Upload with just two clicks: control-click a file or folder, then click "
                                        +
                                        "'Upload to Cloud Drive.'</body></html>",

                                "<html><body>You can also upload files and folders by dragging them to the Cloud Drive "
                                        +
                                        "icon in the menu bar.</body></html>",

                                "<html><body>Your files are available on our secure Cloud Drive website at "
                                        +
                                        " <a href='https://www.amazon.com/clouddrive' style='text-decoration: none'>"
                                        +
                                        "www.amazon.com/clouddrive</a>. Upload and download files and folders from the website.</body></html>",

                        });

        // Only Windows page 3 has secondary text, which sits beside the illustration.
        minorTourInfos
                .put(OS.SupportedOS.WIN,
                        new String[] {
                                "",
                                "",
                                "",


                                "<html><body>To enable drag-and-drop, change your settings so the Cloud Drive icon is "
                                        + "always shown in the taskbar.</body></html>",

                                "" });

        // The Mac tour shows no secondary text on any page.
        minorTourInfos
                .put(OS.SupportedOS.MAC,
                        new String[] {
                                "",
                                "",
                                "",
                                "",
                                "",
                        });

        // For each SupportedOS value, this builds paths such as "/resources/imgs/tour2_" +
        // lowercased OS name + "_bg.png" for pages 1 to 4, leaving slot 0 null. refreshPage loads
        // these paths through getResource, so each image must exist on the classpath.
        for (OS.SupportedOS os : OS.SupportedOS.values()) {
            bgImgPaths.put(os, new String[NUM_OF_TOUR_PAGES + 1]);
            for (int i = 1; i <= NUM_OF_TOUR_PAGES; ++i) {
                StringBuilder sb = new StringBuilder();
                sb.append("/resources/imgs/tour").append(i).append("_").append(os.getName().toLowerCase())
                        .append("_bg.png");
                bgImgPaths.get(os)[i] = sb.toString();
            }
        }
    }

    /**
     * The instance is created lazily on the first getInstance call and is kept for reuse, because
     * closing the window only hides it.
     */
    private static JTourFrame instance = null;

    /**
     * The method is synchronized so that concurrent first callers cannot create two dialogs.
     */
    public synchronized static JTourFrame getInstance() {
        if (instance == null) {
            instance = new JTourFrame();
        }
        return instance;
    }

    private JTourFrame() {
        // When the window is closed, it is hidden rather than discarded, which keeps the singleton
        // usable for a later start.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent wEvt) {
                setVisible(false);
            }
        });

        setMaximumSize(new Dimension(460, 460));
        setPreferredSize(new Dimension(460, 460));
        // Mac and other systems get slightly different fixed sizes, and resizing is turned off
        // because all children use absolute coordinates.
        setSize(OS.isMac() ? new Dimension(450, 400) : new Dimension(453, 408));
        setResizable(false);
        setTitle("Amazon Cloud Drive");
        setIconImage(Toolkit.getDefaultToolkit().getImage(
                JTourFrame.class.getResource("/resources/imgs/app_icon_64.png")));
        // With a null layout, every component below is placed by setBounds, so moving or resizing
        // one means adjusting its neighbours' coordinates by hand.
        getContentPane().setLayout(null);

        ActionListener actionListener = new ButtonActionListener();

        mainInfoPane = new JEditorPane(new HTMLEditorKit().getContentType(), "");
        mainInfoPane.setContentType("text/html");
        // The body rule sets a 15pt font on the pane's stylesheet, so it also applies to every
        // HTML string that refreshPage later loads.
        String mainInfoBodyRule = "body {" + "font-family: " + UISetting.FONT_NAME + "; " + "font-size: "
                + 15 + "pt;}";
        ((HTMLDocument) mainInfoPane.getDocument()).getStyleSheet().addRule(
                mainInfoBodyRule);

        JPanel panel = new JPanel();
        panel.setBorder(new MatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        // The bottom button strip starts at y=333, just under the 338px-high background image, and
        // has a light gray top line as a separator.
        panel.setBounds(0, 333, 458, 49);
        getContentPane().add(panel);
        panel.setLayout(null);

        btnSkipTour = new JButton("Skip tour");
        btnSkipTour.setBounds(110, 9, 100, 29);
        panel.add(btnSkipTour);
        btnSkipTour.setFont(UISetting.FONT_BTN);

        btnPrevious = new JButton("Previous");
        btnPrevious.setBounds(234, 9, 100, 29);
        panel.add(btnPrevious);
        btnPrevious.setFont(UISetting.FONT_BTN);

        btnNext = new JButton("Next");
        btnNext.setBounds(338, 9, 100, 29);
        panel.add(btnNext);
        btnNext.setFont(UISetting.FONT_BTN);

        // This label starts as "1 of 4", and refreshPage rewrites it on every page change.
        lblPageNum = new JLabel("1 of " + NUM_OF_TOUR_PAGES);
        lblPageNum.setBounds(10, 16, 61, 15);
        panel.add(lblPageNum);
        lblPageNum.setFont(UISetting.FONT_BTN);

        // Next and Previous share a listener that dispatches on the button's text, while Skip tour
        // has its own listener that only hides the dialog.
        btnNext.addActionListener(actionListener);
        btnPrevious.addActionListener(actionListener);
        btnSkipTour.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });

        mainInfoPane.setOpaque(false);
        mainInfoPane.setEditable(false);
        // This placeholder text is replaced when refreshPage runs at the end of the constructor.
        mainInfoPane.setText("Test");
        mainInfoPane.setBounds(18, 55, 425, 65);
        getContentPane().add(mainInfoPane);
        // When the user activates a link, for example the website link on the last page, the URL
        // is passed to Utility.launchUri.
        mainInfoPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                    Utility.launchUri(hle.getURL().toString());
                }
            }
        });

        minorInfoPane = new JEditorPane(new HTMLEditorKit().getContentType(), "");

        // The secondary pane uses a smaller 13pt body font.
        String selectedAdditionBodyRule = "body {" + "font-family: " + UISetting.FONT_NAME + "; " + "font-size: "
                + 13 + "pt;}";
        ((HTMLDocument) minorInfoPane.getDocument()).getStyleSheet().addRule(
                selectedAdditionBodyRule);

        minorInfoPane.setOpaque(false);
        minorInfoPane.setEditable(false);
        minorInfoPane.setContentType("text/html");
        minorInfoPane.setText("Addition");
        minorInfoPane.setBounds(230, 225, 188, 97);
        getContentPane().add(minorInfoPane);
        minorInfoPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent hle) {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType())) {
                }
            }
        });

        // The background label is added last, and since Swing paints components added earlier on
        // top, the text panes and button strip draw over the image.
        lblBgImg = new JLabel("");
        lblBgImg.setHorizontalAlignment(SwingConstants.LEFT);
        lblBgImg.setVerticalAlignment(SwingConstants.TOP);
        // This initial icon is immediately replaced by the current page's image in refreshPage.
        lblBgImg.setIcon(new ImageIcon(JTourFrame.class
                .getResource("/resources/imgs/tour3_win_bg.png")));
        lblBgImg.setBounds(0, 0, 448, 338);
        getContentPane().add(lblBgImg);

        setLocationRelativeTo(null);
        // refreshPage is called only after every field has been assigned, because it touches all
        // of the buttons, labels and panes.
        refreshPage();
    }

    /**
     * refreshPage first resets the buttons to their default state and then applies the
     * page-specific exceptions. For example, with curPage=4, Previous stays enabled, Next reads
     * "Finish", Skip tour is hidden and the label shows "4 of 4". With curPage=1, Previous is
     * disabled and Skip tour is visible.
     */
    private void refreshPage() {
        // This range check only runs when assertions are enabled with -ea.
        assert (curPage >= 1 && curPage <= NUM_OF_TOUR_PAGES);
        btnPrevious.setEnabled(true);
        btnNext.setEnabled(true);
        btnNext.setText("Next");

        if (curPage == 1) {
            btnPrevious.setEnabled(false);
        }

        if (curPage == NUM_OF_TOUR_PAGES) {
            btnNext.setText("Finish");
            btnSkipTour.setVisible(false);
        } else {
            btnSkipTour.setVisible(true);
        }

        // The image, the main text and the minor text are all looked up with the current OS key
        // and curPage as the index.
        ImageIcon bgImg = new ImageIcon(JTourFrame.class.getResource(bgImgPaths.get(OS.getOS())[curPage]));
        lblBgImg.setIcon(bgImg);

        lblPageNum.setText(new StringBuilder(String.valueOf(curPage)).append(" of ").append(
                NUM_OF_TOUR_PAGES).toString());
        mainInfoPane.setText(mainTourInfos.get(OS.getOS())[curPage]);
        minorInfoPane.setText(minorTourInfos.get(OS.getOS())[curPage]);
    }

    /**
     * The action command defaults to the button's text, so relabelling Next as "Finish" changes
     * what this listener does. On the last page, pressing Finish hides the dialog without changing
     * curPage and then redraws page 4. Because of this relabelling, and because Previous is
     * disabled on page 1, curPage stays between 1 and NUM_OF_TOUR_PAGES.
     */
    private class ButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent evt) {
            if (evt.getActionCommand().equals("Previous")) {
                --curPage;
            } else if (evt.getActionCommand().equals("Next")) {
                ++curPage;
            } else if (evt.getActionCommand().equals("Finish")) {
                setVisible(false);
            }
            refreshPage();
        }
    }

    /**
     * Launch the application.
     */
    public static void main(String[] args) {
        // If the system look and feel cannot be set, the exception is ignored and Swing's default
        // look and feel stays in use.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        // This standalone launcher builds a separate dialog on the event dispatch thread and does
        // not go through getInstance.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    JTourFrame frame = new JTourFrame();
                    frame.setVisible(true);
                } catch (Exception e) {
                    logger.error("Can not initialize the tour window", e);
                }
            }
        });
    }

    /**
     * start rewinds the shared dialog to page 1, refreshes the page, revalidates the layout and
     * then calls setOnTop, which is inherited from JTaskBarDialog.
     */
    public void start() {
        curPage = 1;
        refreshPage();
        validate();
        setOnTop();
    }

    /**
     * curPage is 1-based, and only start and the Next/Previous listener change it.
     */
    private int curPage = 1;
    private final JButton btnNext;
    private final JButton btnPrevious;
    private final JButton btnSkipTour;
    private final JLabel lblPageNum;
    private final JLabel lblBgImg;
    private final JEditorPane mainInfoPane;

    private final JEditorPane minorInfoPane;
}
