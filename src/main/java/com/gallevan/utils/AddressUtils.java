package com.gallevan.utils;

import java.util.HashMap;

/**
 * Clase para realizar acciones en las direcciones de una dirección.
 *
 */

public class AddressUtils {
    /**
     * Keys are upper case and each word is upper-cased before lookup, so matching ignores case.
     * Accented and unaccented spellings are both listed because upper-casing keeps accents.
     */
    private static final HashMap<String, String> list = new HashMap<String, String>();

    static {
        // LOCATION TYPES
        list.put("AVENIDA", "Av.");
        // An empty value removes the word. implodeArray then leaves out the space after it.
        list.put("CALLE", "");
        list.put("DIAGONAL", "");
        // Makes the word "null", in any case, disappear from the address.
        list.put("NULL", ""); // NEEDED
        list.put("CALZADA", "Clzda.");
        list.put("UNNAMED", "Sin Nombre");
        list.put("ROAD", "");
        list.put("PERIFÉRICO", "Perif.");
        list.put("PERIFERICO", "Perif.");
        list.put("BOULEVARD", "Blvd.");

        list.put("PROLONGACION", "Prol.");
        list.put("PROLONGACIÓN", "Prol.");

        list.put("LIBRAMIENTO", "Libr.");
        list.put("CARRETERA", "Ctra.");

        // CONNECTIONS
        list.put("PRESIDENTE", "Pdte.");
        list.put("GOBERNADOR", "Gob");
        list.put("GENERAL", "Gral.");
        list.put("LICENCIADO", "Lic.");
        list.put("INGENIERO", "Ing.");
        list.put("DOCTOR", "Dr.");
        list.put("PROFESOR", "Prof.");
        list.put("FRANCISCO", "Fco.");

        // GEO LOCATION NAMES
        list.put("NORTE", "Nte.");
        list.put("PONIENTE", "Pte.");
        list.put("ORIENTE", "Ote.");
        list.put("COLONIA", "Col.");
        list.put("SANTA", "Sta.");

        // LOCATION NAMES
        list.put("FRACCIONAMIENTO", "Fracc.");

    }


    /**
     * Splits on single spaces. For example "Av. calle Juarez" becomes ["Av.", "", "Juarez"], which
     * gives "Av. Juarez". A null address throws NullPointerException.
     */
    public static String addressConverter(String address2Convert) {
        //Split the address
        String address2Split[] = address2Convert.split(" ");

        //Iterate the address array to compare between with the HashList terms
        for(int counter = 0;counter < address2Split.length;counter++){
            String wordInHashList = list.get(address2Split[counter].toUpperCase());
            if(wordInHashList != null && !wordInHashList.contentEquals("null")){
                //Only if the word has been found, replace with the correct word.
                address2Split[counter] = wordInHashList;
            }
        }

        return implodeArray(address2Split," ");
    }

    private static String implodeArray(String[] inputArray, String glueString) {

        String output = "";
        if (inputArray.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(inputArray[0]);
            for (int i = 1; i < inputArray.length; i++) {
                //Just to evaluate when a empty is in the middle of the array
                if (!inputArray[i-1].isEmpty()) {
                    sb.append(glueString);
                }
                sb.append(inputArray[i]);
            }
            output = sb.toString();
        }
        return output;
    }
}
