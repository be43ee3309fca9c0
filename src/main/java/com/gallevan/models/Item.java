/*
 * Plain list entry with a numeric id, an icon resource id and a display name.
 */
package com.gallevan.models;

public class Item {

    public int Id;
    public int IconFile ;
    public String Name ;

    public Item(int Id, int IconFile, String Name){
        this.Id = Id;
        this.IconFile = IconFile;
        this.Name = Name;
    }
}
