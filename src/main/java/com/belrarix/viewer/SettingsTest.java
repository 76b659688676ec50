/*
 * Opens the settings dialogue by itself, passing null to its constructor, so it can be tried
 * outside the viewer.
 */
package com.belrarix.viewer;

import com.belrarix.viewer.dialogues.SettingsDialogue;

public class SettingsTest {
  
  public static void main(String[] args) {
    
    SettingsDialogue settingsDialogue = new SettingsDialogue(null);
    
    // Disposing on close frees the window once the user shuts it.
    settingsDialogue.setDefaultCloseOperation(SettingsDialogue.DISPOSE_ON_CLOSE);
    
    settingsDialogue.setVisible(true);
    
  }

}
