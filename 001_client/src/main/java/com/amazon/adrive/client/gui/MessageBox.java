/*
 * Shows modal Swing dialogs owned by a tiny, undecorated, always-on-top frame. Each call creates
 * that frame and disposes of it once the user answers, so the dialog comes up in front even when
 * the application has no other window open.
 */
package com.amazon.adrive.client.gui;

import com.amazon.clouddrive.device.client.ConflictResolution;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * util class for message box
 * 
 *
 */
public class MessageBox extends JOptionPane {

    public static int showConfirmDialog(Object msg, String title, int optionType) {
        JFrame parent = createParentWindow();
        int ret = showConfirmDialog(parent, msg, title, optionType);

        parent.dispose();
        return ret;
    }

    
    /**
     * Builds a visible 1x1 borderless frame centred on the screen to own a dialog; every caller
     * must dispose of it after the dialog returns.
     */
    private static JFrame createParentWindow() {
        JFrame parent = new JFrame();
        parent.setUndecorated(true);
        parent.setLocationRelativeTo(null);
        parent.setSize(1, 1);
        parent.setVisible(true);
        parent.setAlwaysOnTop(true);
        
        return parent;
    }
    
    @Deprecated
    public static ConflictResolution promptConflictResolution() {
        JFrame parent = createParentWindow();

        final Object[] options = { "Replace", "Keep Both", "Skip", "Cancel" };

        // The dialog has four buttons, and Keep Both is the one selected at first.
        int option = JOptionPane.showOptionDialog(parent, "There might be name confliction for selected files or folders, which action would you like?", 
                "Name Confliction", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[1]);

        parent.dispose();

        // showOptionDialog returns the index of the chosen button. Replace (0) gives OVERWRITE,
        // Keep Both (1) gives RENAME and Skip (2) gives NONE. Cancel (3) and closing the dialog
        // (-1) fall to default and give null.
        ConflictResolution conflictRes = null;
        switch (option) {
        case JOptionPane.YES_OPTION:
            conflictRes = ConflictResolution.OVERWRITE;
            break;

        case JOptionPane.NO_OPTION:
            conflictRes = ConflictResolution.RENAME;
            break;

        case JOptionPane.CANCEL_OPTION:
            conflictRes = ConflictResolution.NONE;
            break;

        case JOptionPane.CLOSED_OPTION:
        default:
            conflictRes = null;
        }
        
        return conflictRes;
    }
}
