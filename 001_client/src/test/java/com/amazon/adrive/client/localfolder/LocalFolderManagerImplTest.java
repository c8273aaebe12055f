/*
 * Tests the singleton against the real user Preferences store. tearDown calls cleanSettings after
 * every test to remove the stored destination, so each test starts with no stored value.
 */
package com.amazon.adrive.client.localfolder;

import com.amazon.adrive.client.gui.platforms.OS;

import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LocalFolderManagerImplTest {


    LocalFolderManager localFolderManager = null;

    @Before
    public void setUp() {
        localFolderManager = LocalFolderManagerImpl.getInstance();
    }


    @After
    public void tearDown() {
        localFolderManager.cleanSettings();
    }

    @Test
    public void testGetInstance() {
        Assert.assertNotNull("Shouldn't return null", localFolderManager);
    }

    @Test
    public void testGetDefaultSaveToFolder() {
        Assert.assertEquals(OS.getDefaultDownloadDirectory(), localFolderManager.getDefaultSaveToFolder());
    }

    @Test
    public void testGetLastSaveToFolder() {
        String localFolder = localFolderManager.getLastSaveToFolder();
        // Holds only while no destination is stored, which tearDown ensures for every test.
        Assert.assertEquals("Should be null since the value has not been set yet", OS.getDefaultDownloadDirectory(), localFolder);
        // The temporary directory exists on disk, so a later getSaveToFolder returns it without
        // opening a picker.
        localFolder = System.getProperty("java.io.tmpdir");
        localFolderManager.setSaveToFolder(localFolder);
        Assert.assertEquals("Should be equal to the recent set", localFolder, localFolderManager.getLastSaveToFolder());
    }

    @Test
    public void testGetSaveToFolder() {
        String localFolder = System.getProperty("java.io.tmpdir");
        localFolderManager.setSaveToFolder(localFolder);
        // Because the stored folder exists, getSaveToFolder returns it directly, and no dialog
        // appears during the test.
        Assert.assertEquals("Should be equal to the default Save to Folder", localFolderManager.getSaveToFolder(), localFolder);
    }

    @Test
    public void testCleanSettings() {
        Preferences prefs = Preferences.userNodeForPackage(LocalFolderManagerImpl.class);
        // An arbitrary key in the same node, used to show that cleanSettings removes only the
        // destination key.
        String key = "kdjencviehfkdheuv383765sd783nch37304hcb";
        String value = "test";
        prefs.put(key, value);
        localFolderManager.cleanSettings();
        Assert.assertEquals("The above clean should not clean the test prefs node", prefs.get(key, ""), value);
        // Removes the test key itself, because tearDown clears only the destination key.
        prefs.remove(key);
    }
}
