package com.amazon.adrive.client.gui;

import javax.swing.JFrame;

public class JOnTopFrame extends JFrame implements OnTopWindow {

    private static final long serialVersionUID = 1L;

    /*
     * Any window will use this method to always bring the window to top
     */
    @Override
    public void setOnTop() {
        TopWindowWrapper.bringToTop(this);
    }

}
