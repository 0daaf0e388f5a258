/*
 * Checks the SecureAuthStorage plugin end to end on the in-memory keystore: values go through set,
 * get, remove and clear, and the test reads the plugin's SharedPreferences file directly to see
 * what was written.
 */
package ir.valrolio.attendtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Set;

import org.junit.Test;

public class SecureAuthStoragePluginTest extends AppTest {

  private PluginCall storage(String method, String key, String value) {
    return call("SecureAuthStorage", method, new JSObject().put("key", key).put("value", value));
  }

  private SharedPreferences preferences() {
    // The name must match the plugin's file; otherwise the emptiness checks below would pass on a
    // file the plugin never touches.
    return activity.getSharedPreferences("attendtrack_secure_auth_v1", Context.MODE_PRIVATE);
  }

  @Test
  public void setGetRemoveAndClear() {
    assertNotNull(storage("set", "auth_token", "secret-token").getResult());
    assertEquals("secret-token", storage("get", "auth_token", null).getResult().optString("value"));
    // Only the encrypted pair is stored.
    assertEquals(Set.of("auth_token.iv", "auth_token.data"), preferences().getAll().keySet());
    assertFalse(preferences().getAll().toString().contains("secret-token"));

    assertNotNull(storage("remove", "auth_token", null).getResult());
    // A removed key resolves with no value rather than rejecting.
    assertFalse(storage("get", "auth_token", null).getResult().has("value"));

    storage("set", "auth_refresh", "refresh");
    assertNotNull(call("SecureAuthStorage", "clear", new JSObject()).getResult());
    // clear takes no key and leaves no stored value behind.
    assertFalse(storage("get", "auth_refresh", null).getResult().has("value"));
  }

  @Test
  public void rejectsBadKeysAndMissingValues() {
    // A dot could make one key's entries overlap another's.
    assertEquals("The secure storage key is invalid.", storage("set", "auth_token.iv", "x").getErrorMessage());
    assertEquals("The secure storage key is invalid.", storage("get", null, null).getErrorMessage());
    assertEquals("A value is required.", storage("set", "auth_token", null).getErrorMessage());
    // Rejected calls write nothing, not even one half of a pair.
    assertTrue(preferences().getAll().isEmpty());
  }

  @Test
  public void tamperedEntryIsRejectedAndDeleted() {
    storage("set", "auth_token", "secret-token");
    String data = preferences().getString("auth_token.data", null);
    // Changes the first character of the stored data (to B if it was A, else to A), so decryption
    // must fail the cipher's integrity check.
    String tampered = (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1);
    preferences().edit().putString("auth_token.data", tampered).commit();

    assertEquals("Secure storage data could not be read.", storage("get", "auth_token", null).getErrorMessage());
    // The unreadable entry is deleted, so the next get finds nothing and resolves empty instead of
    // failing again.
    assertTrue(preferences().getAll().isEmpty());
    assertFalse(storage("get", "auth_token", null).getResult().has("value"));
  }
}
