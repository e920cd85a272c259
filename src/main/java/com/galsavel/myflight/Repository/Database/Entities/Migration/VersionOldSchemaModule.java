/*
 * Realm module whose annotation restricts its schema to the four listed entity classes.
 */
package com.galsavel.myflight.Repository.Database.Entities.Migration;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {bdPunto.class, bdSession.class, bdString.class, bdUserGPS.class})
public class VersionOldSchemaModule {
}
