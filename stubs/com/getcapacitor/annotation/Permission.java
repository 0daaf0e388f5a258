// Stand-in for Capacitor's annotation (see stubs/com/getcapacitor/BridgeActivity.java).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias() default "";

  String[] strings() default {};
}
