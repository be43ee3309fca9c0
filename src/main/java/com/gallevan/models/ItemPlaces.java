/*
 * Place list entry with a numeric id, two icon resource ids and a display name, the same shape as
 * ItemCards.
 */
package com.gallevan.models;

public class ItemPlaces {

    public int Id;
    public int IconFile1 ;
    public int IconFile2 ;
    public String Name ;

    public ItemPlaces(int Id, int IconFile1, int IconFile2, String Name){
        this.Id = Id;
        this.IconFile1 = IconFile1;
        this.IconFile2 = IconFile2;
        this.Name = Name;
    }
}
