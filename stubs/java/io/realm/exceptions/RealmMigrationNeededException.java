// Stand-in for the Realm Java API: thrown on open when a file's schema does not match the
// configuration and no migration can bring it there.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
    /**
     * This takes only a message, while Realm's exception also takes and reports the file path.
     */
    public RealmMigrationNeededException(String detailMessage) {
        super(detailMessage);
    }
}
