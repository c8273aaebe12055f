/*
 * Mac version of the platform operations. The local picker uses a native AWT FileDialog switched
 * to folder selection, and the cloud picker returns null. The static destinationFolder is written
 * by WebSocketConnection while it holds the shared operation's monitor.
 */
package com.amazon.adrive.client.gui.platforms.mac;

import com.amazon.adrive.client.gui.platforms.OSOperation;

import java.awt.FileDialog;

import javax.swing.JFrame;

public class MacOSOperation implements OSOperation {

   @Override
   public void initializeResources() 
   {
   }

   @Override
   public String showLocalPicker(String defaultLocation)
   {

        JFrame frame = new JFrame();
        // Tells the Mac dialog to select folders instead of files; it must be set before the
        // dialog is shown.
        System.setProperty("apple.awt.fileDialogForDirectories", "true");
        FileDialog folderPicker = new FileDialog(frame, "Choose Destination", FileDialog.LOAD);
        folderPicker.setDirectory(defaultLocation);
        folderPicker.setVisible(true);
        frame.toFront();
        String file = folderPicker.getFile();
        // The throwaway frame exists only to parent the modal dialog and is released after the
        // choice is read.
        frame.dispose();

        // file is null if user press Esc to close the dialog Or
        // press "cancel"
        if (file == null)
        {
            return null;
        }

        return folderPicker.getDirectory() + file;
   }

   @Override
   public Object showCloudPicker() 
   {
     return null;
   }

	/**
	 * Volatile so that a thread other than the socket thread that writes it reads the latest
	 * folder.
	 */
	public static volatile String destinationFolder = null;
	public static void setDestinationFolder(String destFolder) {
		MacOSOperation.destinationFolder = destFolder;
	}
}
