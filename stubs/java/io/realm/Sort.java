// Stand-in for the Realm Java API: sort order of a query.
package io.realm;

/**
 * Only DESCENDING exists here, while Realm's Sort also has ASCENDING.
 */
public enum Sort {
    DESCENDING
}
