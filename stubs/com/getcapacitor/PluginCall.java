// Stand-in for Capacitor's PluginCall (see BridgeActivity.java beside it). The caller makes it
// with the call's data and reads afterwards how the plugin settled it.
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  private JSObject result;
  private String errorMessage;
  private String errorCode;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : null;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    settle();
    this.result = result;
  }

  public void reject(String message) {
    reject(message, null);
  }

  public void reject(String message, String code) {
    settle();
    errorMessage = message;
    errorCode = code;
  }

  /** The resolved data, or null while the call is pending or after it was rejected. */
  public JSObject getResult() {
    return result;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getErrorCode() {
    return errorCode;
  }

  // A call answers its caller once; a second answer is a fault in the plugin.
  private void settle() {
    // Capacitor's PluginCall has no such check: a second resolve or reject just sends another
    // response.
    if (result != null || errorMessage != null) {
      throw new IllegalStateException("The call has already been settled.");
    }
  }
}
