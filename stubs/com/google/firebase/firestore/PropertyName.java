// Stand-in for the Firebase SDK annotation com.google.firebase.firestore.PropertyName, written for
// this project (Firebase is not available in this build). Read by ClassMapper.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the document field a getter, setter or public field maps to. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface PropertyName {
    String value();
}
