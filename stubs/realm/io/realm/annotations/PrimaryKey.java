// Stand-in for Realm's annotation (stubs/realm: in-memory replacement of the io.realm API the app calls).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field whose value keys a row: copyToRealmOrUpdate replaces the row with the same value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
