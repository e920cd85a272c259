/*
 * Holds one stored session record: a long id, fecha, nombre, duration text, num_tramas count and a
 * nullable schema.
 */
package com.galsavel.myflight.Components.Adapters.Models;

public class bdSessionItem {

    public long id;
    public String fecha;
    public String nombre;
    public String duration;
    public int num_tramas;
    public Integer schema;

    /**
     * The arguments come in a different order from the fields: duration comes before nombre.
     */
    public bdSessionItem(long id, String fecha, String duration, String nombre,int num_tramas, Integer trama,Integer schema) {
        this.id = id;
        this.fecha = fecha;
        this.duration = duration;
        this.nombre=nombre;
        this.num_tramas=num_tramas;
        this.schema = schema;
    }


}
