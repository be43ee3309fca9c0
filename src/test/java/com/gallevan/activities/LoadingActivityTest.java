package com.gallevan.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.gallevan.R;
import com.gallevan.fragments.LoginFragment;
import com.gallevan.init.App;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadingActivityTest extends AppTestCase {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ParseUser.logOut();
    }

    @Test
    public void startsThroughAppAsksPermissionsAndReachesLoginWithoutSession() {
        assertTrue(app instanceof App);
        assertNotNull(App.getPubnub());
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class).setup();
        final LoadingActivity activity = controller.get();

        AlertDialog explanation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE),
                Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(request.requestedPermissions);
        controller.pause().resume();
        Wait.until("the login screen", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
            return f instanceof LoginFragment;
        });
    }

    @Test
    public void showsNoConnectionDialogWithoutNetwork() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        Wait.until("the no-connection dialog", () ->
                activity.getSupportFragmentManager().findFragmentByTag("dialog_no_connection") != null);
    }
}
