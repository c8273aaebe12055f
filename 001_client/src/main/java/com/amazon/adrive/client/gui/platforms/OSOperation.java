package com.amazon.adrive.client.gui.platforms;

public interface OSOperation {
  /**
   * Intialize platform specific objects if required prior to usag
   */
  public void initializeResources();
   
  /**
   * Show local file picker.
   * @param defaultLocation location the picker starts in
   * @return the chosen path, or null if nothing was chosen
   */
  public String showLocalPicker(String defaultLocation);
 
  /**
   * Show CloudDrive file picker .
   */
  public Object showCloudPicker();
}
