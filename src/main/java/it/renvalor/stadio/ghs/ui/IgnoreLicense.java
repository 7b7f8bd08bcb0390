/*
 * Marker annotation for types and methods, kept at runtime so reflection can read it.
 */
package it.renvalor.stadio.ghs.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface IgnoreLicense {}
