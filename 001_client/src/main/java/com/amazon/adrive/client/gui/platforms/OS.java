/*
 * Detects the platform by matching the lowercased os.name property and supplies platform-specific
 * behavior, paths and resource names. The static initializer runs once at class load and creates a
 * single OSOperation: MacOSOperation when isMac matches, otherwise WindowsOSOperation.
 * getOSOperation returns that shared instance, whose monitor WebSocketConnection also uses. The
 * path and logger methods branch on isWindows instead, so a system whose name contains neither
 * word gets the Windows operation and SupportedOS.WIN but the Mac-style paths.
 */
package com.amazon.adrive.client.gui.platforms;

import com.amazon.adrive.client.gui.platforms.mac.MacOSOperation;
import com.amazon.adrive.client.gui.platforms.windows.WindowsOSOperation;

import java.io.File;
import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

/**
 *  OS Specific functionalities goes here.
 */

public final class OS
{
    /**
     * Each constant carries a short lowercase name that toString returns, so string concatenation
     * gives "win" or "mac" rather than "WIN" or "MAC".
     */
    public static enum SupportedOS
    {
       WIN("win"),
       MAC("mac");

       private final String name;
       private SupportedOS(String n)  { name = n; }
       public String getName()        { return name; }
       public String toString()       { return name; }
    }

    private static final String appPath = "Amazon Cloud Drive";
    private static final String propertiesLocation = "/resources/properties/";
    private static final String logConfigBaseName = "log4j.properties";
    private static OSOperation operation = null;

    /*
     * static block to initailize OS specific operation.
     */
    static
    {
        // Runs once when the class loads, so the chosen operation is fixed for the life of the
        // process.
        if (OS.isMac())
        {
           operation = new MacOSOperation();
        }
        else
        {
           operation = new WindowsOSOperation();
        }
    }

    public static boolean isMac()
    {
        // Case-insensitive substring test; for example "Mac OS X" lowercases to "mac os x", which
        // contains "mac".
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("mac") >= 0)
            return true;
        else
            return false;
    }

    /**
     * Only the Mac check decides, so any system that does not match it reports WIN.
     */
    public static SupportedOS getOS()
    {       
        if (isMac())
          return SupportedOS.MAC;
        else
          return SupportedOS.WIN;
    }

    public static boolean isWindows()
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows") >= 0)
            return true;
        else
            return false;
    }

    public static String getCurrentUserName()
    {
        return System.getProperty("user.name");
    }

    public static OSOperation getOSOperation()
    {
     return operation;
    }

    public static void configurePlatformLogger()
    {
        URL configLocation;
        // Builds a classpath resource name such as
        // "/resources/properties/windows.log4j.properties"; the other branch uses the "osx."
        // prefix.
        if (isWindows())
            configLocation = OS.class.getResource(propertiesLocation + "windows." + logConfigBaseName);
        else
            configLocation = OS.class.getResource(propertiesLocation + "osx." + logConfigBaseName);

        PropertyConfigurator.configure(configLocation);
    }

    public static String getDataPath()
    {
        StringBuilder path = new StringBuilder();

        // On Windows the result is "." plus a separator, which is relative to the working
        // directory; elsewhere it is HOME followed by "Library/Application Support/Amazon Cloud
        // Drive/". Both forms end with a separator.
        if (isWindows())
            path.append(".");
        else
        {
            path.append(System.getenv("HOME"));
            path.append(File.separatorChar);
            path.append("Library");
            path.append(File.separatorChar);
            path.append("Application Support");
            path.append(File.separatorChar);
            path.append(appPath);
        }
        path.append(File.separatorChar);

        return path.toString();
    }

    public static String getDefaultDownloadDirectory()
    {
        StringBuilder path = new StringBuilder();
        // The result is the profile or home directory followed by "Downloads" and a trailing
        // separator, for example "/Users/x/Downloads/".
        if (isWindows())
            path.append(System.getenv("USERPROFILE"));
        else
            path.append(System.getenv("HOME"));

        path.append(File.separatorChar);
        path.append("Downloads");
        path.append(File.separatorChar);
        return path.toString();
    }

    public static String getDevicePropertiesPath()
    {
        // Gives "/resources/properties/windows.device.properties" or
        // "/resources/properties/osx.device.properties", in the same form as the logger resource
        // names.
        StringBuilder resourcePath = new StringBuilder(OS.propertiesLocation);
        
        if (isWindows())
          resourcePath.append("windows");
        else
          resourcePath.append("osx");
        
        resourcePath.append(".device.properties");        
        return resourcePath.toString();
     }
}
