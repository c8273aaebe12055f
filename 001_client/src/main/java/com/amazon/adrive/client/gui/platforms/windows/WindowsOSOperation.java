/*
 * Windows version of the platform operations. The local picker opens a JCloudFolderChooser save
 * dialog at the given location and returns the chosen absolute path, or null. Initialization does
 * nothing, and the cloud picker returns null.
 */
package com.amazon.adrive.client.gui.platforms.windows;

import com.amazon.adrive.client.gui.JCloudFolderChooser;
import com.amazon.adrive.client.gui.platforms.OSOperation;

import javax.swing.JFileChooser;

public class WindowsOSOperation implements OSOperation
{
    @Override
    public void initializeResources()
    {
        /*
         * Nothing need to be intialized for windows per se
         */
    }

    @Override
    public String showLocalPicker(String defaultLocation)
    {
       final JFileChooser folderChooser = new JCloudFolderChooser(defaultLocation);
       folderChooser.setDialogType(JFileChooser.SAVE_DIALOG);
       folderChooser.setDialogTitle("Please choose a download destination");
       // The modal dialog blocks until it closes. Cancel, close and error all return something
       // other than APPROVE_OPTION, which ends in null.
       int retVal = folderChooser.showSaveDialog(null);
       if (retVal == JFileChooser.APPROVE_OPTION) 
       {
         return folderChooser.getSelectedFile().getAbsolutePath();
       }
       return null;
    }
    
    @Override
    public Object showCloudPicker()
    {
        return null;
    }

}
