// Stand-in for the preferenceroom library: marks the preference entity whose accessor class
// (Preference_MyFlight) is checked in; value is the SharedPreferences file name.
package com.skydoves.preferenceroom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface PreferenceEntity {
    String value();
}
