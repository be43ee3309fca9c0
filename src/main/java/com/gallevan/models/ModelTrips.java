/*
 * Static registry of trip-history rows that ItemAdapterTrips reads: LoadModel stores the list
 * passed in, and GetbyId searches it by Id.
 */
package com.gallevan.models;

import java.util.ArrayList;

public class ModelTrips {

    public static   ArrayList<ItemTrips> Items;

    public static void LoadModel(ArrayList<ItemTrips> Items1){

        try {
            Items = new ArrayList<ItemTrips>();
            Items = Items1;

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Returns the first item with a matching Id, or null. It throws NullPointerException if Items
     * is null, as it is before LoadModel runs or after LoadModel(null).
     */
    public static ItemTrips GetbyId(int id){


        for(ItemTrips item : Items){
            if(item.Id == id){
                return  item;
            }
        }
        return  null;
    }

}
