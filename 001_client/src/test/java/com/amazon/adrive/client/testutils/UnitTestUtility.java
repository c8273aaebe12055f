package com.amazon.adrive.client.testutils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Ignore;

/**
 * The scratch folder of the unit tests, under the system temp folder.
 */
@Ignore
public final class UnitTestUtility {

    private UnitTestUtility() {
    }

    public static File getUnitTestFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "adrive-unittest");
    }

    public static void cleanUnitTestFolder() {
        FileUtils.deleteQuietly(getUnitTestFolder());
    }

    /**
     * @return the path of the new empty folder, or null if it can't be made
     */
    public static String createCleanUnitTestFolder() {
        cleanUnitTestFolder();
        File folder = getUnitTestFolder();
        return folder.mkdirs() ? folder.getAbsolutePath() : null;
    }
}
