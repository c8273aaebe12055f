/*
 * Shows a terms-of-use window and lets another thread block until the user decides. The
 * constructor builds and displays the frame, loading the terms page into a read-only text pane.
 * getAccepted then waits on the locked flag. Three events clear that flag under its own monitor
 * and wake the waiter: Continue (enabled only while the checkbox is ticked), Cancel, and closing
 * the window. Only Continue sets accepted to true first. getAccepted then hides the frame and
 * returns the result.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.auth.TOSForm;
import com.amazon.adrive.client.common.UISetting;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.utils.Utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TOS form. Displays Terms of Service and prompts user to accept.
 * 
 */
public class TOSFormImpl extends JFrame implements TOSForm {
    private static final long serialVersionUID = -8682902347374959395L;
    private static final Logger logger = LoggerFactory.getLogger(TOSFormImpl.class);

    /**
     * Written by the Continue handler inside the same synchronized block that releases the waiter,
     * so the waiting thread sees the write once it leaves its own synchronized block.
     */
    private boolean accepted = false;
    /**
     * True means the user has not decided yet. The object is both the flag and the monitor for
     * wait and notifyAll, so every change to it is made while holding that monitor.
     */
    private final AtomicBoolean locked = new AtomicBoolean(true);

    /**
     * Standalone runner: it applies the system look and feel, shows the form, blocks until the
     * user answers and then exits. Because of EXIT_ON_CLOSE, closing the window ends the process
     * directly.
     */
    public static void main(String[] args) {
        String tos = "https://cdn.example/terms/tou_1_0_0.html";
        try {
            // A failure to apply the system look and feel is only logged; the form still opens
            // with the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            logger.error("ClassNotFoundException", e);
        } catch (InstantiationException e) {
            logger.error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException", e);
        } catch (UnsupportedLookAndFeelException e) {
            logger.warn("UnsupportedLookAndFeelException", e);
        }

        TOSForm form = new TOSFormImpl(tos);
        ((JFrame) form).setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        // The answer is discarded; the call is used only to block until the user decides.
        form.getAccepted();

        // getAccepted only hides the frame and does not dispose of it, so an explicit exit is
        // needed to end the process.
        System.exit(0);
    }

    /**
     * Create the frame.
     */
    public TOSFormImpl(String tosPath) {
        // GUI Declarations
        JLabel lblAmazonCloudDrive = new JLabel("Amazon Cloud Drive Terms of Use");
        JScrollPane scrollPane = new JScrollPane();
        JTextPane txtpnTermsOfUse = new JTextPane();
        JCheckBox chckbxAcceptTOU = new JCheckBox("I have read and agree to the Amazon Cloud Drive Terms of Use.");
        JPanel buttonPane = new JPanel();
        JPanel buttonGroup = new JPanel();
        JButton continueButton = new JButton("Continue");
        JButton cancelButton = new JButton("Cancel");

        // Layouts
        GridBagLayout layout = new GridBagLayout();

        // Each component gets a fresh instance, so settings such as insets or anchor do not carry
        // over to the next component.
        GridBagConstraints c;

        // Appearance settings
        this.setResizable(false);
        this.setTitle("Amazon Cloud Drive");
        this.setIconImage(Utility.getCloudIcon());

        // User closes TOS without clicking on a button
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // Closing the window counts as declining: the waiter is released and accepted
                // stays false.
                synchronized (locked) {
                    locked.set(false);
                    locked.notifyAll();
                }
            }
        });

        // Gradient background
        URL imgUrl = TOSFormImpl.class.getResource("/resources/imgs/blue_gradient.png");
        // If the image is missing or unreadable, the default content pane is kept and an error is
        // logged. The layout below applies either way.
        if (imgUrl != null) {
            try {
                BufferedImage bgImage = ImageIO.read(imgUrl);
                @SuppressWarnings("serial") // not intended to be serialized
                JGradientImage contentPane = new JGradientImage(bgImage, Color.WHITE);

                this.setContentPane(contentPane);
            } catch (IOException e) {
                logger.error("Couldn't load gradient for TOS", e);
            }
        } else {
            logger.error("Couldn't load gradient for TOS");
        }

        // Start laying out elements
        this.getContentPane().setLayout(layout);

        // Label top of text
        lblAmazonCloudDrive.setHorizontalAlignment(SwingConstants.CENTER);
        lblAmazonCloudDrive.setFont(new Font(UISetting.FONT_NAME, Font.BOLD, 18));
        lblAmazonCloudDrive.setForeground(new Color(80, 150, 209));
        lblAmazonCloudDrive.setPreferredSize(new Dimension(400, 49));

        // Grid rows are 0 for the title, 1 for the text, 3 for the checkbox and 4 for the button
        // bar. Row 2 holds nothing, and GridBagLayout gives an empty row no height.
        c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 0;
        layout.setConstraints(lblAmazonCloudDrive, c);
        lblAmazonCloudDrive.setOpaque(false);

        this.getContentPane().add(lblAmazonCloudDrive);

        // JScrollPane for main text
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setPreferredSize(new Dimension(432, 238));

        c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 1;
        c.insets = new Insets(0, 8, 0, 8); // Add margins on left and right,
                                           // no other margins
        layout.setConstraints(scrollPane, c);
        scrollPane.setOpaque(false);

        this.getContentPane().add(scrollPane);

        // Main text
        txtpnTermsOfUse.setFont(new Font(UISetting.FONT_NAME, Font.PLAIN, 12));
        txtpnTermsOfUse.setEditable(false);
        txtpnTermsOfUse.setOpaque(true);

        // Load HTML for main text
        try {
            // If the location cannot be read, an IOException is thrown and the pane stays blank
            // while the rest of the form still opens. Because the listener is added after this
            // call, links are then not handled either.
            txtpnTermsOfUse.setPage(tosPath);

            txtpnTermsOfUse.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    // Only clicks (ACTIVATED) open a link in the external launcher; mouse enter
                    // and exit events are ignored.
                    if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                        Utility.launchUri(e.getURL().toString());
                    }
                }
            });
        } catch (IOException e) {
            logger.error("Unable to display TOS", e);
        }

        scrollPane.setViewportView(txtpnTermsOfUse);

        // "I have read and agree to the Terms of Use" Checkbox
        chckbxAcceptTOU.setOpaque(false);
        chckbxAcceptTOU.setHorizontalAlignment(SwingConstants.LEFT);
        chckbxAcceptTOU.setFont(new Font(UISetting.FONT_NAME, Font.BOLD, 13));
        chckbxAcceptTOU.setForeground(new Color(45, 45, 45));
        chckbxAcceptTOU.setPreferredSize(new Dimension(432, 43));

        c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 3;
        c.insets = new Insets(0, 16, 0, 0);
        c.anchor = GridBagConstraints.WEST;
        layout.setConstraints(chckbxAcceptTOU, c);

        // Keeps Continue enabled exactly while the checkbox is ticked.
        chckbxAcceptTOU.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (chckbxAcceptTOU.isSelected()) {
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setEnabled(false);
                }
            }
        });

        this.getContentPane().add(chckbxAcceptTOU);

        // Panel holding the OK and Cancel buttons
        buttonPane.setPreferredSize(new Dimension(448, 50));

        c = new GridBagConstraints();
        c.gridheight = 1;
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 4;
        layout.setConstraints(buttonPane, c);
        buttonPane.setBorder(new MatteBorder(1, 0, 0, 0, new Color(205, 205, 205)));

        buttonPane.setForeground(new Color(223, 223, 223));
        buttonPane.setOpaque(true);
        buttonPane.setLayout(new BorderLayout());

        // Panel to control size and spacing of the OK and Cancel buttons
        buttonGroup.setBorder(new EmptyBorder(0, 0, 0, 2));
        buttonGroup.setLayout(new GridLayout(1, 2, 0, 0));

        // OK aka Continue button
        continueButton.setOpaque(true);
        continueButton.setFont(UISetting.FONT_BTN);
        continueButton.setPreferredSize(new Dimension(94, 29));

        // JPanel to manage layout of the 'continue' (OK) button
        JPanel continuePanel = new JPanel(new GridLayout(1, 1, 0, 0));
        continuePanel.setBorder(new EmptyBorder(10, 0, 10, 7));
        continuePanel.add(continueButton);

        continueButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Checks the checkbox again, so a press that reaches the button while it is
                // unticked does nothing. accepted is set before the flag is cleared and the waiter
                // is woken.
                if (chckbxAcceptTOU.isSelected()) {
                    synchronized (locked) {
                        accepted = true;
                        locked.set(false);
                        locked.notifyAll();
                    }
                }
            }
        });
        
        // Precaution in case somehow a user can press the Continue button (e.g. pressing Enter) before checking the checkbox
        continueButton.setEnabled(false);

        // Cancel button
        cancelButton.setOpaque(true);
        cancelButton.setPreferredSize(new Dimension(94, 29));

        // JPanel to manage layout of the cancel button
        JPanel cancelPanel = new JPanel(new GridLayout(1, 1, 0, 0));
        cancelPanel.setBorder(new EmptyBorder(10, 0, 10, 7));
        cancelPanel.add(cancelButton);

        cancelButton.setFont(UISetting.FONT_BTN);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Releases the waiter with accepted left false.
                synchronized (locked) {
                    locked.set(false);
                    locked.notifyAll();
                }
            }
        });

        // Add buttons to button panel
        if (OS.isWindows()) {
            buttonGroup.add(continuePanel);
            buttonGroup.add(cancelPanel);
        } else {
            buttonGroup.add(cancelPanel);
            buttonGroup.add(continuePanel);
        }

        // Placed in the east region so the pair of buttons sits at the right edge of the bar.
        buttonPane.add(buttonGroup, BorderLayout.EAST);

        this.getContentPane().add(buttonPane);

        // Set default form size and position
        this.pack();
        this.setLocationRelativeTo(null);

        this.setVisible(true);
        
        // Set an initial default button to allow Enter key selection
        this.getRootPane().setDefaultButton(continueButton);

        // Set initial focus to checkbox
        chckbxAcceptTOU.requestFocus();
    }

    /**
     * Blocks until the form is closed and returns whether the terms were accepted.
     */
    @Override
    public boolean getAccepted() {
        // The loop returns at once if the user decided before this call, and it goes back to
        // waiting after a spurious wakeup. This must not be called on the event dispatch thread:
        // the handlers that clear the flag run there, so they would never run while it is blocked.
        // An interruption counts as not accepted.
        try {
            synchronized (locked) {
                while (locked.get()) {
                    locked.wait();
                }
            }
        } catch (InterruptedException e) {
            logger.warn("TOS form interrupted", e);
            accepted = false;
        }

        // The frame is hidden, not disposed of. A later call returns the same answer at once,
        // because locked stays false.
        this.setVisible(false);
        return this.accepted;
    }
}
