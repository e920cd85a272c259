/*
 * Realm entity wrapping a single name string, so that bdSession can keep text items as RealmList
 * elements.
 */
package com.galsavel.myflight.Repository.Database.Entities.Migration;

import io.realm.RealmObject;

public class bdString extends RealmObject {
    private String name;

    public bdString() {}

    public bdString(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
