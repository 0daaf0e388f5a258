// Stand-in for Capacitor's annotation (see stubs/com/getcapacitor/BridgeActivity.java).
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Kept at run time: the bridge finds a plugin by this name and its permissions by alias.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /**
   * Capacitor's annotation also has requestCodes, absent here.
   */
  String name() default "";

  Permission[] permissions() default {};
}
