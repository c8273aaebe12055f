package com.amazon.adrive.client.localfolder;

/**
 * The local folder downloads are saved to.
 */
public interface LocalFolderManager {

    String getDefaultSaveToFolder();

    /**
     * The last chosen folder; asks for one if it no longer exists.
     */
    String getSaveToFolder();

    /**
     * Asks the user for a folder and keeps it.
     *
     * @return the chosen folder, or null
     */
    String doPromptSaveToFolder();

    void setSaveToFolder(String saveTo);

    String getLastSaveToFolder();

    void cleanSettings();
}
