/*
 * Creates one server-side record through the saveGodView cloud function, seeded with the map
 * camera's centre, and then updates fields on it in the background. initGodView must run first.
 * Until its callback stores the returned object, both update methods do nothing. Once stored, the
 * record gets a pointer to the current user, and later per-category ETA values and explored flags.
 */
package com.gallevan.control;

import com.gallevan.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

public class GodViewHandler {

    /**
     * Stays null until initGodView's callback succeeds. Other classes read it to see whether
     * updates will take effect.
     */
    public static ParseObject theGodViewObj = null;

    public static void initGodView(GoogleMap mMap){
            HashMap<String,Object> params = new HashMap<String,Object>();
            params.put("latitude",mMap.getCameraPosition().target.latitude);
            params.put("longitude",mMap.getCameraPosition().target.longitude);
            ParseCloud.callFunctionInBackground("saveGodView", params, new FunctionCallback<HashMap<String, Object>>() {
                @Override
                public void done(HashMap<String, Object> godViewMap, ParseException e) {
                    if (e == null) {
                        theGodViewObj = (ParseObject)godViewMap.get("godViewObj");
                        updatePointerInGodView("user", ParseUser.getCurrentUser());
                    } else {
                        // On failure the object stays null, so every later update is skipped.
                        e.printStackTrace();
                    }
                }
            });

    }

    public static void updatePointerInGodView(String key, ParseObject pointer){
        if (godViewExists()){
            theGodViewObj.put(key, pointer);
            theGodViewObj.saveInBackground();
        }
    }

    public static void updateGodView(String carCategory, String ETA){
        if (godViewExists()){
            // ETA must be an integer string. "7" stores 7 under the category name joined with the
            // ETA postfix, while a non-numeric value throws NumberFormatException before anything
            // is saved.
            theGodViewObj.put(carCategory + Constants.GODVIEW_CATEGORY_ETA_POSTFIX, Integer.valueOf(ETA));
            theGodViewObj.put(carCategory + Constants.GODVIEW_CATEGORY_EXPLORED_POSTFIX, true);
            theGodViewObj.saveInBackground();
        }
    }

    private static boolean godViewExists(){
        return theGodViewObj != null;
    }

}
