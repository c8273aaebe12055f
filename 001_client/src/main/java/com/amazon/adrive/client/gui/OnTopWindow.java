/*
 * Declares windows that can bring themselves to the front. The helper makes a window visible and
 * raises it by briefly setting it always-on-top.
 */
package com.amazon.adrive.client.gui;

import com.amazon.adrive.client.gui.platforms.OS;
import com.amazon.adrive.client.message.Message;
import com.amazon.adrive.client.worker.PostmanWorker;

import java.awt.Window;

public interface OnTopWindow {
    
    void setOnTop();
    
    
    public static class TopWindowWrapper {
        
        public static void bringToTop(Window window) {
            // When the platform check is true, a popup message with maximum priority is posted
            // through the shared worker before the window is shown.
            if (OS.isMac()) {
                PostmanWorker.getInstance().sendMessage(
                        new Message(Message.Priority.MAX, Message.Type.WINDOW, Message.State.POPUP));
            }
            
            window.setVisible(true);

            // Turning always-on-top on and then off lifts the window above the others without
            // leaving it pinned there.
            window.setAlwaysOnTop(true);
            window.setAlwaysOnTop(false);
        }
    }
}
