/*
 * Shows a dialog that asks how to handle uploaded files whose names already exist: replace them,
 * skip them, keep both by renaming, or cancel. Each button stores a ConflictResolution in a static
 * field, hides the dialog and then sets a static flag. promptConflictResolution clears the flag,
 * brings the dialog forward and waits in 10 ms steps until the flag is set, then returns the
 * stored choice. One shared dialog is created lazily, and closing the window counts as Cancel.
 * Because both fields are volatile and the choice is written before the flag, a waiter that sees
 * the flag also sees the matching choice.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.common.AmznCDConstants;
import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.utils.Utility;
import com.amazon.clouddrive.device.client.ConflictResolution;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConflictFormImpl extends JTaskBarDialog {

    private static final Logger logger = LoggerFactory.getLogger(ConflictFormImpl.class);
    static private ConflictFormImpl instance = null;
    /**
     * Volatile because the button handlers write it on the Swing event thread while a different
     * thread reads it inside promptConflictResolution.
     */
    static private volatile ConflictResolution conflictRes = null;

    /**
     * Every handler sets this after conflictRes; keep that order, or the waiter could see the flag
     * before the answer.
     */
    static private volatile boolean conflictResolutionSetFlag = false;

    /**
     * Chosen once per instance from the platform, and used for every label and button below.
     */
    private String fontName = OS.isWindows() ? "Segoe UI" : "Lucida Grande";

    private final String STR_DESCRIPTION = "<html>Some files you are uploading may have " +
        "the same names as files already in your Cloud Drive</html>";
    private final String STR_ACTION_PROMPT = "<html>What would you like to do?</html>";
    private final String STR_OVERWRITE_DESCRIPTION =
        "<html>Upload all files; replace files" + " that are already in your Cloud Drive.</html>";
    private final String STR_SKIP_DESCRIPTION = "<html>Don't upload "
        + " files that are already in your Cloud Drive.</html>";
    private final String STR_RENAME_DESCRIPTION = "<html>Upload all files; rename the files you are"
        + " uploading by adding a \"(2)\" to the end" + " of their filenames.</html>";
    private JButton btnOverwrite;
    private JButton btnSkip;
    private JButton btnRename;
    private JButton btnCancel;

    protected ConflictFormImpl() {

        // Closing from the title bar goes through Cancel, so the waiting caller is released with
        // null rather than left waiting.
        this.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                btnCancel.doClick();
            }

            @Override
            public void windowOpened(WindowEvent e) {
                // The always-on-top setting from the end of the constructor is dropped once the
                // window first opens, so the dialog comes to the front without staying above other
                // windows afterwards.
                setAlwaysOnTop(false);
            }
        });

        this.setTitle(AmznCDConstants.STR_AMZN_CD);
        this.setIconImage(Utility.getCloudIcon());
        // Starting size is 435 by 450; the position set here is replaced when
        // setLocationRelativeTo(null) centres the dialog further down.
        this.setBounds(100, 100, 435, 450);

        SpringLayout springLayout  = new SpringLayout();
        this.getContentPane().setLayout(springLayout);

        JPanel whitePanel = new JPanel();
        // Together with the three constraints below, this pins the white panel to the top, left
        // and right edges and leaves a 46-pixel strip at the bottom for the Cancel button.
        springLayout.putConstraint(SpringLayout.NORTH, whitePanel, 0, SpringLayout.NORTH, this.getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, whitePanel, 0, SpringLayout.WEST, this.getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, whitePanel, -46, SpringLayout.SOUTH, this.getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, whitePanel, 0, SpringLayout.EAST, this.getContentPane());
        whitePanel.setBackground(Color.WHITE);
        this.getContentPane().add(whitePanel);
        // With no layout manager, every child of this panel is placed by its own setBounds or
        // setSize/setLocation values.
        whitePanel.setLayout(null);

        final JLabel lblIcon = new JLabel("");
        lblIcon.setBounds(10, 15, 48, 48);
        springLayout.putConstraint(SpringLayout.NORTH, lblIcon, 24, SpringLayout.NORTH, whitePanel);
        springLayout.putConstraint(SpringLayout.WEST, lblIcon, 82, SpringLayout.WEST, whitePanel);
        springLayout.putConstraint(SpringLayout.EAST, lblIcon, -10, SpringLayout.EAST, whitePanel);
        whitePanel.add(lblIcon);

        // just set app Icon, resize by OS
        lblIcon.setIcon(new ImageIcon(ConflictFormImpl.class.getResource("/resources/imgs/app_icon_48.png")));

        // Label for Description
        final JLabel lblDescription = new JLabel(STR_DESCRIPTION);
        lblDescription.setBounds(76, 11, 353, 50);
        whitePanel.add(lblDescription);
        lblDescription.setHorizontalAlignment(SwingConstants.CENTER);
        lblDescription.setFont(new Font(fontName, Font.PLAIN, 15));

        // Label for the action prompt
        final JLabel lblActionPrompt = new JLabel(STR_ACTION_PROMPT);
        lblActionPrompt.setFont(new Font(fontName, Font.PLAIN, 13));

        lblActionPrompt.setBounds(76, 75, 247, 20);
        whitePanel.add(lblActionPrompt);

        // button overwrite
        btnOverwrite = new JButton("Replace existing files");
        btnOverwrite.setFont(new Font(fontName, Font.PLAIN, 13));
        // Buttons are 170 by 29 pixels in one column at x = 76, 80 pixels apart vertically (y =
        // 106, 186, 266), and each has a grey description label 32 pixels below it.
        btnOverwrite.setSize(170, 29);
        btnOverwrite.setLocation(76, 106);

        btnOverwrite.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aEv) {
                // Each handler follows the same order: store the choice, hide the dialog, then set
                // the flag that releases promptConflictResolution.
                conflictRes = ConflictResolution.OVERWRITE;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be OVERWRITE");
            }
        });
        btnOverwrite.setPreferredSize(new Dimension(140, 30));
        whitePanel.add(btnOverwrite);

        // overwrite desc
        final JLabel lblOverwriteDescription = new JLabel(STR_OVERWRITE_DESCRIPTION);
        lblOverwriteDescription.setFont(new Font(fontName, Font.PLAIN, 13));
        lblOverwriteDescription.setForeground(Color.GRAY);
        lblOverwriteDescription.setBounds(100, 138, 254, 34);

        whitePanel.add(lblOverwriteDescription);
        lblOverwriteDescription.setHorizontalAlignment(SwingConstants.CENTER);

        // button skip upload
        btnSkip = new JButton("Skip existing files");
        btnSkip.setFont(new Font(fontName, Font.PLAIN, 13));
        btnSkip.setSize(170, 29);
        btnSkip.setLocation(76, 186);

        btnSkip.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aEv) {
                // Skipping is expressed as ConflictResolution.NONE.
                conflictRes = ConflictResolution.NONE;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be NONE (SKIP)");
            }
        });

        btnSkip.setPreferredSize(new Dimension(140, 30));
        whitePanel.add(btnSkip);

        // skip desc
        final JLabel lblSkipDescription = new JLabel(STR_SKIP_DESCRIPTION);
        lblSkipDescription.setFont(new Font(fontName, Font.PLAIN, 13));
        lblSkipDescription.setForeground(Color.GRAY);
        lblSkipDescription.setBounds(100, 218, 254, 30);


        whitePanel.add(lblSkipDescription);
        lblSkipDescription.setHorizontalAlignment(SwingConstants.CENTER);

        // rename
        btnRename = new JButton("Keep all files");
        btnRename.setFont(new Font(fontName, Font.PLAIN, 13));
        btnRename.setSize(170, 29);
        btnRename.setLocation(76, 266);

        btnRename.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aEv) {
                // Keep all files is sent as RENAME; per the label text, each new copy gets "(2)"
                // added to the end of its name.
                conflictRes = ConflictResolution.RENAME;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be RENAME");
            }
        });
        btnRename.setPreferredSize(new Dimension(140, 30));
        whitePanel.add(btnRename);

        // rename desc
        final JLabel lblRenameDescription = new JLabel(STR_RENAME_DESCRIPTION);
        lblRenameDescription.setFont(new Font(fontName, Font.PLAIN, 13));
        lblRenameDescription.setForeground(Color.GRAY);
        lblRenameDescription.setBounds(100, 298, 254, 51);


        whitePanel.add(lblRenameDescription);
        lblRenameDescription.setHorizontalAlignment(SwingConstants.CENTER);

        // Cancel Button
        btnCancel = new JButton("Cancel");
        // Cancel sits in the bottom strip, 10 pixels from the right and bottom edges, with its
        // left edge 328 pixels from the left edge of the content pane.
        springLayout.putConstraint(SpringLayout.WEST, btnCancel, 328, SpringLayout.WEST, this.getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, btnCancel, -10, SpringLayout.EAST, this.getContentPane());
        btnCancel.setSize(91, 29);
        springLayout.putConstraint(SpringLayout.SOUTH, btnCancel, -10, SpringLayout.SOUTH, this.getContentPane());
        btnCancel.setDisplayedMnemonicIndex(1);
        btnCancel.setFont(new Font(fontName, Font.PLAIN, 13));
        btnCancel.setMnemonic(KeyEvent.VK_ENTER);
        // Setup the Action
        btnCancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aEv) {
                // A null result is how callers tell that the user cancelled, whether by this
                // button or by closing the window.
                conflictRes = null;
                getInstance().setVisible(false);
                conflictResolutionSetFlag = true;
                logger.debug("ConflictResolution is set to be null (User Cancelled)");
            }
        });

        btnCancel.setPreferredSize(new Dimension(91, 29));
        this.getContentPane().add(btnCancel);
        this.setResizable(false);

        // The dialog is centred on the screen and starts hidden; it appears only when a prompt
        // brings it forward.
        this.setLocationRelativeTo(null);
        this.setAlwaysOnTop(true);
        this.setVisible(false);

    }

    /**
     * Creates the dialog on first use; the button handlers also call this to hide the same shared
     * instance.
     */
    static public ConflictFormImpl getInstance() {
        if (instance == null) {
            instance = new ConflictFormImpl();
        }

        return instance;
    }

    /**
     * Blocks the calling thread until a button is pressed; the buttons are handled on the Swing
     * event thread, so calling this on that thread would leave it waiting forever.
     */
    static public ConflictResolution promptConflictResolution() {
        // Cleared before the dialog is shown, so an answer left over from an earlier prompt cannot
        // end this wait at once.
        conflictResolutionSetFlag = false;
        getInstance().setOnTop();
        while (!conflictResolutionSetFlag) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with null, the same result as Cancel, and the thrown
                // exception clears the thread's interrupt status.
                return null;
            }
        }
        // Returns OVERWRITE, NONE or RENAME, or null if the user cancelled.
        return conflictRes;
    }
}
