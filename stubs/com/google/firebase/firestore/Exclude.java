// Stand-in for the Firebase SDK annotation com.google.firebase.firestore.Exclude, written for this
// project (Firebase is not available in this build). Read by ClassMapper.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Leaves the annotated getter, setter or field out of the mapping to and from documents. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}
