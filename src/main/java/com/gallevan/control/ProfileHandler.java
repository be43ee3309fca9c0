package com.gallevan.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Control para el perfil de usuario
 */
public class ProfileHandler {

    private static ProfileHandler control = null;
    private List<PropertyChangeListener> listener = new ArrayList<>();
    private Bitmap userPhoto;
    private ParseObject userPhotoParseObj;

    private ProfileHandler() {

    }

    public static ProfileHandler getInstance() {

        if ( control == null ){
            control = new ProfileHandler();
        }
        return control;

    }

    /**
     * Loads the current user's first UserPhoto row, decodes its imageFile and shows it in the
     * given view.
     */
    public void getUserImage(final RoundedImageView userPhotoImageView) {

        // Cleared first, so getUserPhotoParseObj() and getUserPhotoBitmap() return null until a
        // photo has fully downloaded, and no photo of an earlier user is kept. They are set only
        // together.
        userPhoto = null;
        userPhotoParseObj = null;
        ParseQuery<ParseObject> imageQuery = ParseQuery.getQuery("UserPhoto");
        imageQuery.whereEqualTo("user", ParseUser.getCurrentUser());
        imageQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject userPhotoObj, ParseException e) {

                if (userPhotoObj != null) {

                    // Expects the row to carry imageFile.
                    ParseFile photoFile = userPhotoObj.getParseFile("imageFile");
                    photoFile.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, ParseException e) {

                            // A failed download gives null bytes and changes nothing.
                            // BitmapFactory returns null for data it cannot decode, and that null
                            // is then shown.
                            if ( bytes != null ) {

                                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                userPhoto = bitmap;
                                userPhotoParseObj = userPhotoObj;
                                userPhotoImageView.setImageBitmap(bitmap);
                                for (PropertyChangeListener changeListener : listener) {
                                    changeListener.propertyChange(new PropertyChangeEvent(ProfileHandler.this, "userPhoto", null, bitmap));
                                }

                            }

                        }
                    });

                } else {

                    // Only logs when no row is found. The view stays as it was, and no photo is
                    // kept.
                    e.printStackTrace();

                }

            }

        });

    }

    public Bitmap getUserPhotoBitmap() {
        return userPhoto;
    }

    public ParseObject getUserPhotoParseObj() {
        return userPhotoParseObj;
    }

    /**
     * Listeners accumulate, and adding the same one twice stores it twice. Each one gets a
     * "userPhoto" event with the bitmap whenever a photo finishes loading.
     */
    public void addChangeListener(PropertyChangeListener listener) {
        this.listener.add(listener);
    }
}
