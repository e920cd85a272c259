/*
 * Turns an integer id and version into display strings: the id as text and a version label
 * starting with "v".
 */
package com.galsavel.myflight.Components.Adapters.Models;

import com.galsavel.myflight.Utils.Utils;

public class RTSVersionItem {
    public String id;
    public String version;

    public RTSVersionItem( Integer id, Integer version) {
        this.id = String.valueOf(id);

        // Versions below 10 are formatted as given, and -1 gives a blank-padded "v" label; larger
        // values are divided by 10 first. A null version fails here when unboxed.
        if(version<10){
            this.version=version==-1?"v   ":"v"+ Utils.getPointFloat(version);
        }else{
            this.version="v"+ Utils.getPointFloat(version/10f) ;//12 => 1.2
        }
    }
}
