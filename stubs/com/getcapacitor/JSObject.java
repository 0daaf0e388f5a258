// Stand-in for Capacitor's JSObject (see BridgeActivity.java beside it): the data a call carries
// in and out.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  // A null value removes the name, as JSONObject does, so the caller sees no value at all.
  public JSObject put(String name, String value) {
    try {
      super.put(name, value);
    } catch (JSONException error) {
      // Capacitor's JSObject ignores this error; here it throws.
      throw new IllegalArgumentException(error);
    }
    return this;
  }
}
