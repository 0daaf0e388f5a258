/*
 * Smoke test that MainActivity runs under the app's package and that its bridge created both
 * plugins, so each name reaches a real method instead of the UNIMPLEMENTED rejection.
 */
package ir.valrolio.attendtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class MainActivityTest extends AppTest {

  @Test
  public void startsAsTheAppAndReachesBothPluginsByName() {
    assertEquals("ir.valrolio.attendtrack", activity.getPackageName());
    assertNotNull(call("SecureAuthStorage", "remove", new JSObject().put("key", "auth_token")).getResult());
    assertEquals("LOCATION_PERMISSION", call("AttendanceWifi", "getConnection", new JSObject()).getErrorCode());
  }
}
