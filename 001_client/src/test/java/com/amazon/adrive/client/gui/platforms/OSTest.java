/*
 * Platform detection checks that hold on any machine: a user name exists, and the system is never
 * detected as both Windows and Mac.
 */
package com.amazon.adrive.client.gui.platforms;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * To check the OS platform access apis.
 * 
 */

public class OSTest
{
    @Before
    public void setUp() throws Exception
    {
    }

    @After
    public void tearDown() throws Exception
    {
    }

    @Test
    public void testGetCurrentUserName()
    {
       Assert.assertNotNull("Current user should not be null!",OS.getCurrentUserName());
    }

    @Test
    public void testCurrentPlatform() 
    {
       // On a system matching neither name, this test asserts nothing.
       if (OS.isWindows())
       {
          Assert.assertFalse("Cann't be Mac",OS.isMac());
       }
       else if (OS.isMac())
       {
          Assert.assertFalse("Cann't be Windows", OS.isWindows());
       }
    }

}
