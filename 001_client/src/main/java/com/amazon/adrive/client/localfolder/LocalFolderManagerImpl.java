/*
 * Lazily created singleton that keeps the download destination in the user Preferences node for
 * its package, falling back to the platform Downloads folder. getSaveToFolder returns the stored
 * folder when it exists on disk. Otherwise it prompts through the shared OSOperation picker, which
 * saves whatever the user chooses.
 */
package com.amazon.adrive.client.localfolder;

import com.amazon.adrive.client.gui.platforms.OS;

import java.io.File;
import java.util.prefs.Preferences;

public final class LocalFolderManagerImpl implements LocalFolderManager {


    private final String DOWNLOAD_DESTINATION_PREF = "Download destination";
    private final Preferences prefs = Preferences.userNodeForPackage(LocalFolderManagerImpl.class);

    private LocalFolderManagerImpl() {

    }

    private static LocalFolderManagerImpl instance = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized LocalFolderManager getInstance()
    {
        if (instance == null)
            instance = new LocalFolderManagerImpl();

        return instance;
    }

    @Override
    public synchronized String getDefaultSaveToFolder() {

        return OS.getDefaultDownloadDirectory();
    }

    @Override
    public synchronized String getSaveToFolder() {
        String dest = getLastSaveToFolder();
        File f = new File(dest);
        //check to see if the folder exists
        if (!(f.exists())) {
           // if folder doesn't exist prompt user for a valid folder path and return it
           dest = doPromptSaveToFolder();
        }
        return dest;
    }

    @Override
    public String doPromptSaveToFolder()
    {
        String target = getLastSaveToFolder();      
        File f = new File(target);      
        //check to see if the folder exists
        if (!(f.exists())) {
            //start the local folder chooser with the default folder
            target = getDefaultSaveToFolder();
        }  

        target = OS.getOSOperation().showLocalPicker(target);
        // A cancelled picker leaves the stored preference unchanged and returns null, which
        // getSaveToFolder then passes on.
        if (target!= null)
        {
            setSaveToFolder(target);
        }
        return target;
    }

    @Override
    public synchronized void setSaveToFolder(String saveTo)
    {
        prefs.put(DOWNLOAD_DESTINATION_PREF, saveTo);
    }

    @Override
    public synchronized String getLastSaveToFolder() {
        // The fallback is recomputed from the environment on each call whenever no destination is
        // stored.
        return prefs.get(DOWNLOAD_DESTINATION_PREF, getDefaultSaveToFolder());
    }

    @Override
    public synchronized void cleanSettings() {

        // Removes only the destination key; other keys in the same node stay, as the test checks.
        prefs.remove(DOWNLOAD_DESTINATION_PREF);
    }
}
