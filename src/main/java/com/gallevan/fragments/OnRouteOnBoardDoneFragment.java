/*
 * Shows a rider's in-trip panel: driver name, car, plates, pickup and destination rows, plus
 * cancel or change-destination, call-driver, share-trip and panic controls. The layout follows the
 * step string held by MapHandler ("OnRoute", "OnBoard" or "trip_on_stack"), which dropOffSwitch
 * reads each time it runs, while trip details come from the TripHandler singleton. The fragment is
 * the view for two presenters: ShareTripPresenter sets the share icon's tint and visibility, and
 * PanicButtonPresenter moves the panic button between default, holding, waiting and received
 * states and asks for callouts. The panic button is press-and-hold: a two-second animator fills
 * the circular progress bar to 500, and only a full fill leads to a confirmation callout. onAttach
 * must run before onViewCreated, because context and mainActivity are used there.
 */
package com.gallevan.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.contract.PanicButtonContract;
import com.gallevan.contract.ShareTripContract;
import com.gallevan.control.MapHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.listeners.CustomAnimatorListener;
import com.gallevan.models.UserData;
import com.gallevan.presenter.PanicButtonPresenter;
import com.gallevan.presenter.ShareTripPresenter;
import com.gallevan.storedata.SessionManager;
import com.gallevan.utils.Constants;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseUser;

public class OnRouteOnBoardDoneFragment extends Fragment implements ShareTripContract.View, PanicButtonContract.View, View.OnTouchListener {

    /**
     * Null when the host is not a MainActivity, yet click handlers, setHeight and the share setup
     * all call through it, so the fragment expects a MainActivity host.
     */
    private MainActivity mainActivity;
    private LinearLayout shareTripButton;
    /**
     * Built once in onViewCreated after the trip check, so showProgressDialog relies on that setup
     * having been reached.
     */
    private Dialog progressDialog;
    Context context;
    LinearLayout rowPartida;
    LinearLayout rowDestino;
    LinearLayout linearCancel;
    LinearLayout linearFragment;
    TextView lblStatusTrip;
    TextView lblDestinoDescritor;
    TextView lblPartidaDescritor;
    TextView textViewDriverName;
    TextView textViewDetailCar;
    TextView textViewPlates;
    TextView textViewPickUpAddress;
    TextView textViewDestinationAddress;
    RoundedImageView driverPhoto;
    TextView textViewCancel;
    ImageView imageViewCancel;
    private ImageView shareIconImageView;
    ImageView icon_vehicle_type;
    Button callButton;
    LinearLayout icon_vehicle_plates;
    private ShareTripPresenter shareTripPresenter;
    /**
     * Root view kept so that dropOffSwitch and the setOnBoard methods, which run after
     * onViewCreated, can look up the panic button views again.
     */
    View v;
    TripHandler tripHandler;
    /**
     * Set to true by each path that puts the panel into the OnBoard layout.
     */
    public boolean OnBoardFlag = false;
    public PanicButtonPresenter panicButtonPresenter;
    private SessionManager sessionManager;
    RelativeLayout panicButton;
    ProgressBar circularProgressBar;
    ImageView alertIconImageView;
    /**
     * Replaced by a new dialog on every prepareCustomDialog call; the click listeners dismiss
     * whichever instance this field holds at that moment.
     */
    CustomDialog customDialog;
    /**
     * Created only in setPanicButtonListener, which runs when the presenter makes the panic button
     * visible; onTouch uses it and expects it to exist by then.
     */
    ObjectAnimator panicButtonAnimation;

    public OnRouteOnBoardDoneFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the context for resources, dialogs and system services; mainActivity stays null for
     * any other host type.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater
                .inflate(R.layout.fragment_on_route_on_board_done, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        this.v = v;
        linearFragment = v.findViewById(R.id.linearLayoutOnRoute);
        linearCancel = v.findViewById(R.id.linearCancel);
        lblStatusTrip = v.findViewById(R.id.lblStatusTrip);
        lblDestinoDescritor = v.findViewById(R.id.lblDestinoDescritor);
        lblPartidaDescritor = v.findViewById(R.id.lblPartidaDescritor);
        rowPartida = v.findViewById(R.id.rowPartida);
        rowDestino = v.findViewById(R.id.rowDestino);
        textViewDriverName = v.findViewById(R.id.textViewDriverName);
        textViewDetailCar = v.findViewById(R.id.textViewDetailCar);
        textViewPlates = v.findViewById(R.id.textViewPlates);
        textViewPickUpAddress = v.findViewById(R.id.textViewPickUpAddress);
        textViewDestinationAddress = v.findViewById(R.id.textViewDestinationAddress);
        driverPhoto = v.findViewById(R.id.driverPhoto);
        textViewCancel = v.findViewById(R.id.textViewCancel);
        imageViewCancel = v.findViewById(R.id.imageViewCancel);
        icon_vehicle_type = v.findViewById(R.id.icon_vehicle_type);
        icon_vehicle_plates = v.findViewById(R.id.icon_vehicle_plates);
        callButton = v.findViewById(R.id.callButton);
        tripHandler = TripHandler.getInstance();
        sessionManager = new SessionManager(context);
        // CENTER_CROP makes the driver image fill the rounded frame, cropping the edges instead of
        // letterboxing.
        driverPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tripHandler.getDriverImage(driverPhoto);
        // With no current trip, the activity is asked to refresh the user status and the method
        // returns before any listener, the progress dialog or the panic button views are set up.
        if (tripHandler.getTrip() == null) {
            mainActivity.executeUserStatusCloud();
            return;
        }

        if ((tripHandler.getTrip().getDriverName() != null) && (!tripHandler.getTrip().getDriverName().isEmpty())) {
            // Splitting on runs of whitespace means "Abc  Def Ghi" gives ["Abc", "Def", "Ghi"] and
            // shows "Abc Def", while a single word "Abc" shows as is.
            String[] partes = tripHandler.getTrip().getDriverName().split("\\s+");
            // Show only the first two words of the driver's name
            String driverName = partes.length > 1 ? partes[0] + " " + partes[1] : partes[0];
            textViewDriverName.setText(driverName);
        } else {
            // A null or empty name is logged as a custom analytics event and replaced by a default
            // string, so the row is never blank.
            Answers.getInstance().logCustom(new CustomEvent("NULL Objects")
                    .putCustomAttribute("Error", "Driver name Not showing -> trip Null"));
            textViewDriverName.setText(R.string.default_driver_name_on_dirver_name_null);
        }


        textViewDetailCar.setText(tripHandler.getTrip().getCarMake());
        textViewPlates.setText(tripHandler.getTrip().getPlates());
        // The pickup address is read from the "pickupAddress" key of the underlying trip object,
        // not from a getter on the wrapper.
        textViewPickUpAddress.setText(tripHandler.getTrip().getTrip().getString("pickupAddress"));

        // An untitled dialog with a transparent background and the my_progress layout; touches
        // outside do not dismiss it, so only hideProgressDialog closes it.
        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.my_progress);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCanceledOnTouchOutside(false);

        rowDestino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The helper step is set before asking the activity for PlaceFragment, so the
                // place screen opens in destination-change mode.
                MapHandler.getInstance().setHelperStep("onTrip-helperAddress-google");
                mainActivity.PlaceFragment();

            }
        });

        linearCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel row acts by step: "OnRoute" and "trip_on_stack" ask for a cancel
                // confirmation, "OnBoard" reuses the destination-change flow, and any other step
                // does nothing.
                if ((MapHandler.getInstance().getStep().contentEquals("OnRoute")) || (MapHandler.getInstance().getStep().contentEquals("trip_on_stack"))) {
                    prepareCustomDialog(getString(R.string.callout_cancel_trip_title), getString(R.string.callout_cancel_trip_message), getString(R.string.callout_cancel_trip_positive_text));
                    customDialog.show();

                } else if (MapHandler.getInstance().getStep().contentEquals("OnBoard")) {
                    MapHandler.getInstance().setHelperStep("onTrip-helperAddress-google");
                    mainActivity.PlaceFragment();

                }
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone number comes from the car's "telefono" key; ACTION_CALL dials straight
                // away and needs the CALL_PHONE permission, and any exception it throws, such as a
                // denied permission, is only printed.
                String phone = tripHandler.getTrip().getCar().getString("telefono");
                try {
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Must run before dropOffSwitch, which sets panicButton's visibility and would otherwise
        // see a null field.
        initPanicButtonUI(v);

        dropOffSwitch();
        }

    /**
     * Reports the panel's measured height to the activity's setPads once layout has happened,
     * since getMeasuredHeight is zero before the first measure pass.
     */
    public void setHeight() {
        linearFragment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // The listener removes itself first, so each setHeight call reports one height
                    // and does not fire again on later layouts.
                    linearFragment.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int height = linearFragment.getMeasuredHeight();
                    mainActivity.setPads(height);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds the panel for the current MapHandler step and then reports the new height; calling
     * it again after a step change moves the panel to the new layout.
     */
    public void dropOffSwitch() {
        switch (MapHandler.getInstance().getStep()) {
            case "OnRoute":
                lblStatusTrip.setText(R.string.onRoute);
                panicButton.setVisibility(View.GONE);
                // With the drop-off flag set, the trip's "dropoffAddress" is shown, falling back
                // to MapHandler's destination address when the trip has none.
                if (MapHandler.getInstance().isFlagDropOff()) {
                    String dropoff = tripHandler.getTrip().getTrip().getString("dropoffAddress");
                    if (dropoff == null) {
                        dropoff = MapHandler.getInstance().getDestinationAddress();
                    }
                    textViewDestinationAddress.setText(dropoff);
                    lblDestinoDescritor.setText(getString(R.string.puntoFinal));
                }
                break;
            // Being on board shows the panic button, creates the share and panic presenters again
            // and turns the cancel row into a change-destination action.
            case "OnBoard":
                panicButton.setVisibility(View.VISIBLE);
                OnBoardFlag = true;
                initShareButtonUI();
                initPanicButtonUI(v);
                imageViewCancel.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.changedestino));
                lblStatusTrip.setText(getString(R.string.aBordo));
                if (MapHandler.getInstance().isFlagDropOff()) {
                    textViewDestinationAddress.setText(tripHandler.getTrip().getTrip().getString("dropoffAddress"));
                    lblDestinoDescritor.setText(getString(R.string.puntoFinal));
                    textViewCancel.setText(getString(R.string.cambiarDestino));
                } else {
                    linearCancel.setVisibility(View.GONE);
                    rowDestino.setBackground(getResources().getDrawable(R.drawable.panelbottomrounded));
                }
                break;
            // This case changes neither the panic button's visibility nor the cancel row; it only
            // updates the status text and destination.
            case "trip_on_stack":
                lblStatusTrip.setText(R.string.trip_on_stack_trip_status);
                textViewDestinationAddress.setText(tripHandler.getTrip().getTrip().getString("dropoffAddress"));
                textViewDestinationAddress.setClickable(false);
                break;
        }
        // Runs after every case, and also for unmatched steps, so the activity's padding follows
        // the height of whatever layout is now shown.
        setHeight();
    }

    /**
     * Only dropOffSwitch is posted to the UI thread; the flag and both init calls run on the
     * caller's thread, and the OnBoard case inside dropOffSwitch creates both presenters once
     * more.
     */
    public void setOnBoardUiThread() {
        OnBoardFlag = true;
        initPanicButtonUI(v);
        initShareButtonUI();
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dropOffSwitch();
            }
        });
    }

    /**
     * Same steps as setOnBoardUiThread, but everything runs on the calling thread and the panic
     * button is made visible explicitly at the end.
     */
    public void setOnBoard() {
        OnBoardFlag = true;
        dropOffSwitch();
        initShareButtonUI();
        initPanicButtonUI(v);
        panicButton.setVisibility(View.VISIBLE);
    }

    public void cancelarDesdeNube() {
        tripHandler.cancelTrip();
    }

    /**
     * A null title gives a dialog with default text, no negative button and a positive button that
     * only dismisses; with a title, the positive button cancels the trip through cancelarDesdeNube
     * before dismissing.
     */
    private void prepareCustomDialog(String title, String message, String positiveButtonText) {

        customDialog = new CustomDialog(context);

        customDialog.setMessageText(message);
        customDialog.setNegativeButtonText(getString(R.string.delete_place_dialog_negative_button_text));
        customDialog.setPositiveButtonText(positiveButtonText);

        if (title != null) {
            customDialog.setTitleText(title);
        } else {
            customDialog.setDefaultTextContent();
        }

        // Text is set before createContent, and button visibility and listeners after it, matching
        // the order used by every dialog in this class.
        customDialog.createContent();

        if (title == null) {
            customDialog.setNegativeButtonVisibility(View.GONE);
        } else {
            customDialog.setNegativeButtonVisibility(View.VISIBLE);
        }

        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (title != null) {
                    cancelarDesdeNube();
                    customDialog.dismiss();
                } else {
                    customDialog.dismiss();
                }
            }
        });

        customDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
    }

    public void showProgressDialog() {

        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Both share-state callbacks tint shareIconImageView, so they need initShareButtonUI to have
     * found that view first.
     */
    @Override
    public void showActiveState() {
        shareIconImageView.setColorFilter(ContextCompat.getColor(context, R.color.share_enabled_icon));
    }

    @Override
    public void showInactiveState() {
        shareIconImageView.setColorFilter(ContextCompat.getColor(context, R.color.gray_disabled_icon));
    }

    /**
     * The share button and icon are looked up in the activity's layout, not the fragment's view;
     * the presenter's first state comes from the share status saved in SessionManager.
     */
    private void initShareButtonUI() {
        shareTripButton = mainActivity.findViewById(R.id.shareTripButton);
        shareIconImageView = mainActivity.findViewById(R.id.shareIconImageView);
        shareTripPresenter = new ShareTripPresenter(this);
        setShareTripButtonClickListener();

        if (sessionManager.getTripShareStatus()) {
            shareTripPresenter.setState("SHARE_TRIP_ACTIVE_STATE");
        } else {
            shareTripPresenter.setState("SHARE_TRIP_INACTIVE_STATE");
        }
        // Remote share configuration is loaded only once the user's city is known; without it the
        // presenter keeps just the saved state.
        if (UserData.getInstance().getCity() != null)
            shareTripPresenter.initConfig(UserData.getInstance().getCity());

    }

    /**
     * Each call creates a new presenter, and the cloud configuration is requested only when the
     * city is known and the step is exactly "OnBoard".
     */
    public void initPanicButtonUI(View view) {
        panicButton = view.findViewById(R.id.panicButton);
        alertIconImageView = view.findViewById(R.id.alertIconImageView);
        circularProgressBar = view.findViewById(R.id.circularProgressBar);
        panicButtonPresenter = new PanicButtonPresenter(this);
        if (UserData.getInstance().getCity()!=null)
            if (MapHandler.getInstance().getStep().contentEquals("OnBoard"))
                panicButtonPresenter.getCloudConfig(UserData.getInstance().getCity());
    }


    private void setShareTripButtonClickListener() {
        shareTripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTripPresenter.initShare();
            }
        });
    }

    @Override
    public void toggleButtonVisibility(int visibility) {
        shareTripButton.setVisibility(visibility);
    }

    /**
     * The deep link is URL followed directly by the trip's object id, with no separator added, so
     * URL must already end where the id belongs; the share sheet result returns to
     * onActivityResult under SHARE_TRIP_CODE.
     */
    @Override
    public void startShareTripIntent(String URL) {

        if (TripHandler.getInstance().getTrip().getTrip().getObjectId() != null) {
            String tripID = TripHandler.getInstance().getTrip().getTrip().getObjectId();
            Intent shareTripIntent = new Intent();
            shareTripIntent.setAction(Intent.ACTION_SEND);
            String deepLinkURL = URL + tripID;
            shareTripIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    String.format(getString(R.string.trip_share_tempalte_message),
                            getUserNameCapitalized(),
                            deepLinkURL)
            );
            shareTripIntent.setType("text/plain");
            startActivityForResult(shareTripIntent, Constants.SHARE_TRIP_CODE);
        } else {
            // A null trip id shows an error callout and logs an analytics event instead of sharing
            // a link that has no id.
            showShareLinkProblem();
            Answers.getInstance().logCustom(new CustomEvent("ShareTrip Link Error")
                    .putCustomAttribute("error", "TripId null"));
        }
    }

    private void showShareLinkProblem() {
        final CustomDialog callout = new CustomDialog(context);

        callout.setTitleText(getString(R.string.share_trip_error_title));
        callout.setMessageText(getString(R.string.share_trip_error_message));
        callout.setPositiveButtonText(getString(R.string.share_trip_error_button_ok));
        callout.createContent();
        callout.setNegativeButtonVisibility(View.GONE);

        callout.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callout.dismiss();
            }
        });

        callout.show();
    }

    /**
     * Lowercases the whole name and uppercases only its first character, so "ABC DEF" becomes "Abc
     * def"; the current user's "name" must be non-empty for setCharAt(0) to work.
     */
    private String getUserNameCapitalized() {
        String userName = ParseUser.getCurrentUser().getString("name");
        StringBuilder nameCapitalized = new StringBuilder(userName.toLowerCase());
        nameCapitalized.setCharAt(0, Character.toUpperCase(nameCapitalized.charAt(0)));
        return nameCapitalized.toString();
    }

    /**
     * A successful share saves the shared status and shows a one-button callout; a cancelled share
     * sets the icon inactive only if no earlier share was saved, so a past share keeps the icon
     * active.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.SHARE_TRIP_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                sessionManager.setTripShareStatus(true);

                final CustomDialog callout = new CustomDialog(context);

                callout.setTitleText(getString(R.string.share_trip_callout_title));
                callout.setMessageText(getString(R.string.share_trip_callout_message));
                callout.setPositiveButtonText(getString(R.string.share_trip_callout_button));
                callout.createContent();

                callout.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callout.dismiss();
                    }
                });
                callout.setNegativeButtonVisibility(View.GONE);

                callout.show();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (!sessionManager.getTripShareStatus()) {
                    shareTripPresenter.setState("SHARE_TRIP_INACTIVE_STATE");
                }
            }
        }
    }

    private void setPanicButtonScale(float scale) {
        panicButton.setScaleX(scale);
        panicButton.setScaleY(scale);
    }

    /**
     * GONE only resets the progress to 0 and leaves visibility unchanged; every other value is
     * applied as the visibility.
     */
    private void setCircularProgressBarVisibility(int visibility) {
        if (visibility == View.GONE) {
            circularProgressBar.setProgress(0);
        } else {
            circularProgressBar.setVisibility(visibility);
        }
    }

    private void setPanicButtonIconColor(int color) {
        alertIconImageView.setColorFilter(ContextCompat.getColor(context, color));
    }

    /**
     * Removing the touch listener disables the hold gesture, which is how the waiting and received
     * states block a second alarm.
     */
    private void setClickablePanicButton(boolean active) {
        panicButton.setOnTouchListener(active ? this : null);
    }

    @Override
    public void setDefaultState() {
        setPanicButtonScale(1.0f);
        setCircularProgressBarVisibility(View.GONE);
        setPanicButtonIconColor(R.color.alert_default_color);
        setClickablePanicButton(true);
    }

    @Override
    public void setOnHoldingState() {
        setPanicButtonScale(1.5f);
        setCircularProgressBarVisibility(View.VISIBLE);
        setPanicButtonIconColor(R.color.alert_on_hold_color);
    }

    @Override
    public void setOnWaitingState() {
        setPanicButtonScale(1.0f);
        circularProgressBar.setProgress(500);
        setCircularProgressBarVisibility(View.VISIBLE);
        setPanicButtonIconColor(R.color.alert_default_color);
        setClickablePanicButton(false);
    }

    @Override
    public void setOnReceivedState() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setCircularProgressBarVisibility(View.GONE);
                setPanicButtonIconColor(R.color.alert_confirmed_color);
                setClickablePanicButton(false);
            }
        });
    }

    @Override
    public void togglePanicButtonVisibility(int visibility) {
        panicButton.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            panicButton.setOnTouchListener(this);
            setPanicButtonListener();
        }
    }

    /**
     * Confirming starts the alarm through the presenter; declining returns the button to its
     * default state so it can be held again.
     */
    private void createConfirmCallout() {
        final CustomDialog callout = new CustomDialog(context);
        callout.setTitleText(getString(R.string.panic_callout_title_confirm));
        callout.setMessageText(getString(R.string.panic_callout_message_confirm));
        callout.setNegativeButtonText(getString(R.string.panic_callout_negative_button_confirm));
        callout.setPositiveButtonText(getString(R.string.panic_callout_positive_button_confirm));
        callout.createContent();
        callout.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panicButtonPresenter.startPanicAlarm();
                callout.dismiss();
            }
        });
        callout.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callout.dismiss();
                panicButtonPresenter.setState("PANIC_BUTTON_STATE_DEFAULT");
            }
        });
        callout.show();
    }

    /**
     * A one-button notice telling the user the alert was sent; dismissing it does not change the
     * panic button's state.
     */
    private void createAlertConfirmed() {
        final CustomDialog callout = new CustomDialog(context);
        callout.setTitleText(getString(R.string.panic_callout_sent_title));
        callout.setMessageText(getString(R.string.panic_callout_sent_message));
        callout.setPositiveButtonText(getString(R.string.panic_callout_sent_positive_button));
        callout.createContent();
        callout.setNegativeButtonVisibility(View.GONE);

        callout.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callout.dismiss();
            }
        });

        callout.show();
    }

    @Override
    public void showCallout(String calloutType) {
        if (calloutType.contentEquals("PANIC_CALLOUT_SEND_CONFIRM")) {
            createConfirmCallout();
        } else if (calloutType.contentEquals("PANIC_CALLOUT_ALERT_RECEIVED")) {
            createAlertConfirmed();
        }
    }

    /**
     * On API 26 and later, this is a single 100 ms pulse at amplitude 1, the lowest non-zero
     * level; older devices use the pattern {0, 100}, meaning no delay and then 100 ms on, not
     * repeated.
     */
    private void vibrateOnCalloutConfirmation() {
        Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100L, 1));
            } else {
                vibrator.vibrate(new long[]{0, 100L}, -1);
            }
        }
    }

    public void vibrateOnHelpReceived() {
        Vibrator vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator.hasVibrator()) {
            // Starts at once, vibrates for 200 ms, pauses for 300 ms and vibrates for 200 ms more,
            // 700 ms in total.
            long[] pattern = {0, 200, 300, 200};

            // Only perform this pattern one time (-1 means "do not repeat")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Returning true on ACTION_DOWN is what makes the button receive the later ACTION_UP.
            // Releasing early, or a parent taking the gesture, cancels the countdown, and the cancel
            // callback resets the state.
            case MotionEvent.ACTION_DOWN:
                panicButtonAnimation.start();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                panicButtonAnimation.cancel();
                return true;
            default:
                return false;
        }
    }

    /**
     * Fills the progress bar from 0 to 500 over 2000 ms; starting moves the presenter to holding,
     * and cancelling sends it back to default.
     */
    private void setPanicButtonListener() {
        panicButtonAnimation = ObjectAnimator.
                ofInt(circularProgressBar, "progress", 0, 500);
        panicButtonAnimation.setDuration(2000);
        panicButtonAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        panicButtonAnimation.addListener(new CustomAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                panicButtonPresenter.setState("PANIC_BUTTON_STATE_HOLDING");
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                panicButtonPresenter.setState("PANIC_BUTTON_STATE_DEFAULT");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Android's Animator calls onAnimationEnd after a cancel as well, so the progress
                // check separates a full hold from an early release; with this interpolator,
                // letting go at 1000 ms leaves progress at 250, so no callout appears.
                if (circularProgressBar.getProgress() >= 500) {
                    panicButtonPresenter.setCallout("PANIC_CALLOUT_SEND_CONFIRM");
                    vibrateOnCalloutConfirmation();
                }
            }
        });
    }

}
