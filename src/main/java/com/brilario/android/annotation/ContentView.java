package com.brilario.android.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The layout of a screen and its options and context menus; 0 means none. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ContentView {
	int content() default 0;

	int optionsMenu() default 0;

	int contextMenu() default 0;
}
