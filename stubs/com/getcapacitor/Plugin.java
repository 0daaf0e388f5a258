// Stand-in for Capacitor's Plugin (see BridgeActivity.java beside it).
package com.getcapacitor;

import android.content.Context;

public class Plugin {

  /** Set by the bridge that creates the plugin. */
  BridgeActivity bridge;

  public Context getContext() {
    return bridge;
  }

  /**
   * Asks the user for the permissions of the alias in this class's @CapacitorPlugin; the answer
   * resumes the call in the method named callbackName.
   */
  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(this, alias, call, callbackName);
  }
}
