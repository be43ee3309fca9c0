/*
 * Static registry of card list items: LoadModel stores the given list, and GetbyId finds an entry
 * by its Id.
 */
package com.gallevan.models;

import java.util.ArrayList;

public class CardsModel {

    public static   ArrayList<ItemCards> Items;
    public static void LoadModel(ArrayList<ItemCards> Items1){
        try {
            Items = new ArrayList<ItemCards>();
            Items = Items1;

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * A linear scan that returns the first match, or null when no item has that id.
     */
    static ItemCards GetbyId(int id){
        for(ItemCards item : Items){
            if(item.Id == id){
                return  item;
            }
        }
        return  null;
    }
}
