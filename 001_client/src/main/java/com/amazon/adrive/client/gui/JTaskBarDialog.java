/*
 * Makes a dialog owned by an undecorated frame created just for it. Title, icons, visibility and
 * close operation are forwarded to that owner so the frame mirrors the dialog.
 */
package com.amazon.adrive.client.gui;

import java.awt.Image;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class JTaskBarDialog extends JOnTopDialog {

    private static final long serialVersionUID = 6384603206081320287L;

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
        ((JFrame) getParent()).setTitle(title);
    }

    /**
     * The constructor's call passes through this override, so the owner frame also gets
     * DISPOSE_ON_CLOSE.
     */
    @Override
    public void setDefaultCloseOperation(int operation) {
        ((JFrame) getParent()).setDefaultCloseOperation(operation);
        super.setDefaultCloseOperation(operation);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        ((JFrame) getParent()).setVisible(visible);
    }

    @Override
    public synchronized void setIconImages(List<? extends Image> images) {
        super.setIconImages(images);
        ((JFrame) getParent()).setIconImages(images);
    }

    @Override
    public void setIconImage(Image image) {
        super.setIconImage(image);
        ((JFrame) getParent()).setIconImage(image);
    }

    /**
     * This frame is undecorated and centred on screen, because it only stands in as the dialog's
     * owner window.
     */
    private static class DummyFrame extends JFrame {
        private static final long serialVersionUID = 6206908595539081532L;

        DummyFrame() {
            setUndecorated(true);
            setLocationRelativeTo(null);
        }
    }

    /**
     * Create the dialog
     */
    public JTaskBarDialog() {
        super(new DummyFrame());
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
}
