// Stand-in for the Realm Java API: named only by the generated mediator, which has no callers.
package io.realm;

/**
 * This stub declares no constants, unlike Realm's ImportFlag.
 */
public enum ImportFlag {
}
