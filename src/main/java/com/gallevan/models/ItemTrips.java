/*
 * One trip-history row: a numeric id, two icon resource ids, date and time text, a payment-method
 * key and a car type, all taken from the constructor. ItemAdapterTrips matches paymentMethod and
 * TipoCoche against fixed strings, so their exact spelling matters.
 */
package com.gallevan.models;

public class ItemTrips {
    public  int Id;
    public int IconFile1 ;
    public int IconFile2 ;
    public String Fecha ;
    public String Hora ;
    public String paymentMethod ;
    public String TipoCoche ;

    public ItemTrips(int Id, int IconFile1, int IconFile2, String Fecha, String Hora, String paymentMethod, String TipoCoche){
        this.Id = Id;
        this.IconFile1 = IconFile1;
        this.IconFile2 = IconFile2;
        this.Fecha = Fecha;
        this.Hora= Hora;
        this.paymentMethod= paymentMethod;
        this.TipoCoche= TipoCoche;
    }
}
