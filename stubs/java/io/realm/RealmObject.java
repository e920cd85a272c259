// Stand-in for the Realm Java API: base class of the app's entities. A managed object remembers the
// Realm instance whose copy of the data holds it.
package io.realm;

public abstract class RealmObject implements RealmModel {
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null)
            throw new IllegalStateException("Only objects stored in a Realm can be deleted from it");
        realm.delete(this);
    }
}
