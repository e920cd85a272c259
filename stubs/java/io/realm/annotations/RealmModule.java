// Stand-in for the Realm Java API: names the entity classes of a schema module. Kept at run time so
// the stand-in store reads a configuration's classes from it.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /**
     * There are no library or allClasses elements here, unlike Realm's annotation.
     */
    Class<?>[] classes() default {};
}
