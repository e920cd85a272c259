// Stand-in for the Realm Java API: the common type of stored entities.
package io.realm;

public interface RealmModel {
}
