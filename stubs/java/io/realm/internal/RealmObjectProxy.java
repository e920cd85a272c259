// Stand-in for the Realm Java API: marks generated proxy classes; named only by the generated
// mediator, which has no callers.
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy {
    class CacheData<E extends RealmModel> {
    }
}
