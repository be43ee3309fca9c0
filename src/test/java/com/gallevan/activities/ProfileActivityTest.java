/*
 * Tests ProfileActivity against a user created in setUp and opened with that user's id. setUp
 * waits for the stored name so every test starts with loaded data. The tests cover the camera path
 * through a chooser dialog and a faked camera result, notifying ProfileHandler listeners about a
 * loaded photo, edit-mode validation and saving, the password reset request, and a profile that
 * cannot be loaded. Dialog text and clicks go through the Dialogs helper.
 */
package com.gallevan.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.control.ProfileHandler;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Dialogs;
import com.gallevan.testutil.Wait;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The profile, its photo and the password reset. */
public class ProfileActivityTest extends AppTestCase {

    private ParseUser user;
    /**
     * Built fresh in each setUp, so edit mode never carries over between tests.
     */
    private ProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        user = Backend.newUser("Persona");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", user.getObjectId());
        profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The backend fixture gives new users the name "PRUEBA", and no test may interact with the
        // screen before it has arrived.
        Wait.until("the user's data", () -> text(R.id.editTextName).equals("PRUEBA"));
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserStoresANewPhotoAndAsksForAPasswordReset() throws Exception {
        assertEquals("USUARIO", text(R.id.editTextLastname));
        // The phone field shows the username.
        assertEquals(user.getUsername(), text(R.id.textViewPhone));

        // Camera permission is granted first so choosing the camera starts the capture intent
        // instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.linearEditProfileButton).performClick();
        profile.findViewById(R.id.imgUserphoto).performClick();
        // The photo chooser is the latest dialog; its first radio option is the camera.
        RadioGroup options = (RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radioOptionsGroup);
        options.getChildAt(0).performClick();
        Dialogs.click(R.id.btnPositiveAction);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The fake camera result carries the bitmap in the "data" extra.
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The saved message appears only after the upload, so it confirms the save finished.
        Wait.until("the photo saved", () -> Dialogs.text(R.id.textViewMessage).equals(profile.getString(R.string.profile_save_image)));
        JSONArray photos = Backend.find("UserPhoto", new JSONObject().put("user", Backend.pointer(user)));
        // The stored UserPhoto row has a file with a URL.
        assertNotNull(photos.getJSONObject(0).getJSONObject("imageFile").getString("url"));
        // The confirmation is dismissed so the password tap is not blocked by it.
        Dialogs.click(R.id.btnPositiveAction);

        profile.findViewById(R.id.textViewPassword).performClick();
        Wait.until("the reset asked for", () -> Dialogs.text(R.id.textViewMessage).equals(profile.getString(R.string.profile_password_reset)));
    }

    @Test
    public void aLoadedPhotoIsToldToTheListeners() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseObject photo = new ParseObject("UserPhoto");
        photo.put("user", user);
        photo.put("imageFile", new ParseFile("Image.png", png.toByteArray()));
        // Saved synchronously, so the photo exists before getUserImage asks for it.
        photo.save();
        ArrayList<Object> heard = new ArrayList<>();
        // The listener is added to the shared ProfileHandler instance and records every new value
        // it is told.
        ProfileHandler.getInstance().addChangeListener(evt -> heard.add(evt.getNewValue()));
        ProfileHandler.getInstance().getUserImage(profile.findViewById(R.id.imgUserphoto));
        Wait.until("the photo told", () -> heard.size() == 1);
        // The value passed to the listeners is the same bitmap object the handler keeps, not a
        // copy.
        assertSame(ProfileHandler.getInstance().getUserPhotoBitmap(), heard.get(0));
    }

    @Test
    public void refusesAnEmptyName() {
        profile.findViewById(R.id.linearEditProfileButton).performClick();
        ((EditText) profile.findViewById(R.id.editTextName)).setText("");
        profile.findViewById(R.id.linearSaveProfileInfoButton).performClick();
        // Checked without waiting, so the empty-field message is shown before any request is made.
        assertEquals(profile.getString(R.string.profile_empty_fields), Dialogs.text(R.id.textViewMessage));
    }

    @Test
    public void savedEditsLeaveEditMode() throws Exception {
        profile.findViewById(R.id.linearEditProfileButton).performClick();
        ((EditText) profile.findViewById(R.id.editTextName)).setText("ANA");
        profile.findViewById(R.id.linearSaveProfileInfoButton).performClick();
        Wait.until("the edits saved", () -> Dialogs.text(R.id.textViewMessage).startsWith("Tus datos"));
        Dialogs.click(R.id.btnPositiveAction);
        assertEquals("ANA", Backend.find("_User", new JSONObject().put("objectId", user.getObjectId())).getJSONObject(0).getString("name"));
        // After a save the name field is no longer focusable and the phone shows again, meaning
        // edit mode has ended.
        assertFalse(profile.findViewById(R.id.editTextName).isFocusable());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.textViewPhone).getVisibility());
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSo() throws Exception {
        // Deleting the user in the backend makes the profile fetch fail.
        Backend.request("DELETE", "/users/" + user.getObjectId(), null);
        // Built without a user id extra.
        Robolectric.buildActivity(ProfileActivity.class).setup();
        // Any non-empty message is accepted, since only that an error is shown is tested.
        Wait.until("the error shown", () -> !Dialogs.text(R.id.textViewMessage).isEmpty());
    }
}
