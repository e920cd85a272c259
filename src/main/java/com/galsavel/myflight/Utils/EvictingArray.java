/*
 * ArrayList that holds at most LIMIT items when filled through add(T), dropping the oldest one
 * first.
 */
package com.galsavel.myflight.Utils;

import java.util.ArrayList;

public class EvictingArray<T> extends ArrayList<T> {

    public final int LIMIT;

    public EvictingArray(int limit) {
        super();
        LIMIT = limit;
    }

    @Override
    public boolean add(T e) {
        // With LIMIT 3 and three items, a fourth add removes index 0 first, so the size stays 3;
        // other inherited insert methods are not capped.
        if (this.size() > LIMIT - 1) this.remove(0);
        return super.add(e);
    }

    public T first(){
        return this.get(0);
    }

    public T last(){
        return this.get(this.size() -1);
    }

    public int remainingCapacity(){
        return LIMIT - size();
    }

}
