package com.lanralin.instavoip.android.softphone.objects;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class that PersistenceManager stores under prefixString (and name). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistable {
    String prefixString();

    boolean allowMultiple() default false;

    String name() default "";
}
