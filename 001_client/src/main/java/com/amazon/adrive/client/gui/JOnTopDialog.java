package com.amazon.adrive.client.gui;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class JOnTopDialog extends JDialog implements OnTopWindow {

    private static final long serialVersionUID = 1L;

    public JOnTopDialog(JFrame owner) {
        super(owner);
    }

    /*
     * Any window will use this method to always bring the window to top
     */
    @Override
    public void setOnTop() {
        TopWindowWrapper.bringToTop(this);
    }
}
