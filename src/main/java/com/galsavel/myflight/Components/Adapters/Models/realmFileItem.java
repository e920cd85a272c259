/*
 * Pairs a File with an integer schema value.
 */
package com.galsavel.myflight.Components.Adapters.Models;

import java.io.File;

public class realmFileItem {

    public File file;
    public int schema;

    public realmFileItem(File file, int schema) {
        this.file = file;
        this.schema = schema;
    }

}
