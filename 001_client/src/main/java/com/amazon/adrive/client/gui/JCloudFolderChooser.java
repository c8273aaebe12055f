package com.amazon.adrive.client.gui;

import javax.swing.JFileChooser;

/**
 * Chooses a folder, starting at the given one.
 */
public class JCloudFolderChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public JCloudFolderChooser(String startFolder) {
        super(startFolder);
        setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
}
