/*
 * Card list entry that pairs a numeric id and a name with two drawable resource ids;
 * ItemAdapterCards reads them.
 */
package com.gallevan.models;

public class ItemCards {
    public  int Id;
    public int IconFile1 ;
    public int IconFile2 ;
    public String Name ;

    public ItemCards(int Id, int IconFile1, int IconFile2, String Name){
        this.Id = Id;
        this.IconFile1 = IconFile1;
        this.IconFile2 = IconFile2;
        this.Name = Name;
    }
}
