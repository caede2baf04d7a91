// Stand-in for Capacitor's @CapacitorPlugin (no registry serves Capacitor for Maven): only the members the app uses.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /** The name the page calls the plugin by. */
    String name() default "";

    Permission[] permissions() default {};
}
