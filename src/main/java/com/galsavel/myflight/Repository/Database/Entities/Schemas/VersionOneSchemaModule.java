/*
 * Groups the Session and Position entity classes into one Realm module, so a Realm configuration
 * can be limited to exactly those two.
 */
package com.galsavel.myflight.Repository.Database.Entities.Schemas;

import com.galsavel.myflight.Repository.Database.Entities.Position;
import com.galsavel.myflight.Repository.Database.Entities.Session;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {Session.class, Position.class})
public class VersionOneSchemaModule {
}
