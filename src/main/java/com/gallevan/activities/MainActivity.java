/*
 * Runs the rider's map screen. A pin fixed at the camera centre selects the pickup and then the
 * dropoff, and the screen then follows a trip through driver search, route, boarding and rating.
 * The current step is kept as strings in the MapHandler singleton, and this activity registers as
 * a change listener on MapStatus, UserData, UserStatus, TripHandler, its Order and PaymentHandler,
 * so most flow changes arrive in propertyChange. That method swaps the fragment in fragmentHolder
 * and redraws markers. Two worker threads sleep 30 s and post car and trip-status refreshes back
 * to main-thread handlers, while addresses come from FetchAddressIntentService for the camera
 * centre and a bound PubNubService gets this activity as its callback.
 */
package com.gallevan.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.contract.PromoCodeContract;
import com.gallevan.control.CloudHandler;
import com.gallevan.control.GodViewHandler;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PaymentHandler;
import com.gallevan.control.ProfileHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.fragments.AddressHelperFragment;
import com.gallevan.fragments.CustomDialog;
import com.gallevan.fragments.CustomDialogFragment;
import com.gallevan.fragments.FinishTripFragment;
import com.gallevan.fragments.HelperFragment;
import com.gallevan.fragments.OnRouteOnBoardDoneFragment;
import com.gallevan.fragments.SelectPickUpLocationFragment;
import com.gallevan.fragments.StepsObtainCarFragment;
import com.gallevan.helpers.ConnectivityHelper;
import com.gallevan.helpers.CustomMapFragment;
import com.gallevan.helpers.MapWrapperLayout;
import com.gallevan.helpers.ReservacionTimePicker;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.intents.FetchAddressIntentService;
import com.gallevan.interfaces.AddressInterface;
import com.gallevan.interfaces.PubNubInterface;
import com.gallevan.models.MapStatus;
import com.gallevan.models.MarkerCar;
import com.gallevan.models.Order;
import com.gallevan.models.UserData;
import com.gallevan.models.UserStatus;
import com.gallevan.notifications.TripFlowNotifications;
import com.gallevan.presenter.PromoCodePresenter;
import com.gallevan.receivers.AddressResultReceiver;
import com.gallevan.services.PubNubService;
import com.gallevan.storedata.SessionManager;
import com.gallevan.listeners.CustomAnimatorListener;
import com.gallevan.utils.Constants;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ConfigCallback;
import com.parse.GetCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.codetail.animation.ViewAnimationUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
		implements View.OnClickListener,
		PropertyChangeListener,
		OnMapReadyCallback,
		GoogleMap.OnCameraIdleListener,
		NavigationView.OnNavigationItemSelectedListener,
		GoogleMap.OnMapClickListener,
		LocationListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		PlaceSelectionListener,
		AddressInterface.View,
		PromoCodeContract.View,
		PubNubInterface.ServiceCallback {

	//Views and layout varaibles
	public DrawerLayout drawer;
	/**
	 * Set to this at the end of init's wiring and returned by getInstance; it is null until the
	 * first onCreate reaches that point, and afterwards holds the most recently created instance.
	 */
	public static MainActivity main;
	/**
	 * Full-screen overlay shown while loading. disableCurtain fades it out and sets it to GONE,
	 * while fragmentStatus sets its alpha to 0 at once for trip statuses.
	 */
	public RelativeLayout curtain_loader;
	/**
	 * Taken as the first child of logocircle in init.
	 */
	public ImageView pin;
	private LinearLayout reservacionBtn;
	private RelativeLayout contentMainView;
	public LinearLayout holderfragment;
	private ToastMessages message;
	/**
	 * textViewMinutes holds the minutes to the nearest car, or "..." while the map moves or cars
	 * are reloading. minLabel shows "MIN" or a no-cars message, as set at the end of
	 * morphPinMessage.
	 */
	private TextView textViewMinutes, minLabel;
	/**
	 * timerCircle is the bubble drawn above the centre pin. logocircle and layoutlogo are the
	 * loading logo that setInitialPinPads slides down onto the pin position.
	 */
	private LinearLayout logocircle, timerCircle, layoutlogo;

	/**
	 * Display density, used throughout to turn dp into pixels as value * scale + 0.5, truncated.
	 * For example, 7 dp at density 3 gives 21.5, which becomes 21 px.
	 */
	public float scale;

	// Fragments
	private SelectPickUpLocationFragment selectPickUpLocationFragment;
	/**
	 * Fragment references are assigned when each fragment is created here and again in
	 * onAttachFragment, so they are refilled when the system reattaches fragments.
	 */
	private StepsObtainCarFragment stepsObtainCarFragment;
	private OnRouteOnBoardDoneFragment onRouteOnBoardDoneFragment;
	private FinishTripFragment finishTripFragment;
	private HelperFragment helperFragment;

	//Reference variables
	private TripHandler tripHandler;
	private NavigationView navigationView;
	private SessionManager sessionManager;
	private Dialog progressDialog;
	/**
	 * The long-distance fee dialog. While non-null, showConfirmLongDistanceFee does nothing, and
	 * resetMainActivity sets it back to null so the dialog can be shown again in a later order.
	 */
	private CustomDialog confirmLonDistanceCallout;

	//Flag variables
	public boolean loadFlag = false;
	public boolean addressFlag = false;
	public int activeArea = 0;
	/**
	 * Both heights are stored by setMapMainPaddings and reused for map padding in customOnResumen
	 * and setMapPadByHolderFragment. They stay 0 until that method runs.
	 */
	public int layoutHeight = 0;
	public int actionBarHeight = 0;
	/**
	 * paintCars does nothing while this is false. init clears it and resetMainActivity sets it, so
	 * cars are painted only after the first reset to the pickup state.
	 */
	public boolean paintFlag = false;
	/**
	 * Zoom levels used for camera moves: 18 when following the pickup or user location, 16 when
	 * showing a route or trip overview.
	 */
	public float MAP_ZOOM_IN = 18;
	public float MAP_ZOOM_OUT = 16;
	boolean isopen = false;
	/**
	 * Passed as the isTime argument of morphPinMessage. true reshapes the bubble to show minutes,
	 * and false shows a text message instead.
	 */
	boolean SHOWTIME = true;
	boolean SHOWNOCARS = false;
	/**
	 * Written at the end of morphPinMessage: true after a message was shown, false after minutes
	 * were shown.
	 */
	boolean isShowNoCarsVisible = true;
	/**
	 * Set by setUpCompanyUser from the Parse user's "type" field; ISEMPRESA controls the
	 * reservation button and menu item visibility.
	 */
	boolean ISEMPRESA = false;
	boolean ISEMPRESAPERSONAL = false;
	/**
	 * Fallback drawable returned by getDrawableByCarCategory when the category matches none of its
	 * cases.
	 */
	private int CAR_DRAWABLE = R.drawable.carpin;

	//Thread variables
	private Thread tripThread;

	//Location variables
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Built by createLocationRequest and used by startLocationUpdates.
	 */
	private LocationRequest mLocationRequest;

	//Map variables
	private GoogleMap mMap;
	/**
	 * Marker of the assigned car during a trip. updateCarLocation moves it and MapHandler also
	 * keeps it as its car marker; animateHelperDestinationPin drops the reference before clearing
	 * the map.
	 */
	private Marker driverMarker;
	private ImageView mainMarkerImageView;
	/**
	 * Car markers currently painted for the pickup step. null means the next paintCars clears the
	 * map and paints the whole new list from scratch.
	 */
	private ArrayList<MarkerCar> actualMarkers;
	private CustomMapFragment mapFragment;
	private ActionBarDrawerToggle toggle;
	private CustomDialogFragment dialog;
	/**
	 * Two-entry payment selection filled by setGlobalMethodSelected and passed to
	 * StepsObtainCarFragment.setMethod.
	 */
	private String[] method = new String[2];

	// String Variables
	private String dropoffAddress;
	private String pickupAddress;
	private String frontDropoffAddress;
	private String frontPickupAddress;

	/**
	 * Last known user status string, such as "libre" or "viaje". It is taken from the launch
	 * intent extras or from "status" events and handed back to fragmentStatus when a flow has to
	 * be redrawn.
	 */
	private String status;

	// aux class - Handlers
	private Runnable carRunnable, tripRunnable;
	/**
	 * Created on the thread that builds the activity, which is the main thread, so runnables
	 * posted to it from the trip worker thread run on the UI thread.
	 */
	private Handler tripHandlerThread = new Handler();

	//EXTRA PARAMETERS
	private boolean INITIALPIN = false;
	/**
	 * Wall-clock time in ms of the last car location applied by updateCarLocation. The initial 0
	 * makes the first message pass the 9-second gap check.
	 */
	private double startTime = 0;
	/**
	 * Message code checked by confirmLongDistanceFeeHandler; any other code sent to that handler
	 * is ignored.
	 */
	private int HANDLER_CONFIRM_LONG_DISTANCE_FEE = 229;
	/**
	 * Passed to MapHandler.setMapBoundaries: the trip value is used while on route, on board or
	 * for a trip on stack, and the order value while choosing a destination.
	 */
	private boolean MAP_BOUNDS_TRIP_MODE = true;
	private boolean MAP_BOUNDS_ORDER_MODE = false;
	/**
	 * Request code for the Play Services error dialog shown in onResume.
	 */
	private int PLAY_SERVICES_REQUEST = 249;
	private String CONFIRM_LONG_DISTANCE_FEE = "CONFIRM_LONG_DISTANCE_FEE";
	/**
	 * Tags for setStartLocationMarker. ORDER_CREATED_LOCATION takes the pickup stored in
	 * MapHandler, and any other tag takes the start location of the current trip.
	 */
	private String ORDER_CREATED_LOCATION = "ORDER_CREATED_LOCATION";
	private String TRIP_CREATED_LOCATION = "TRIP_CREATED_LOCATION";
	private ConnectivityHelper cHelper;

	// PAYMENTS
	private PaymentHandler paymentHandler;

	// Receiver
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the current network state instead of the broadcast contents, so any
			// connectivity change that leaves no connected active network opens the no-connection
			// dialog.
			if (!thereIsConnection()) showAlertNoConnection();
		}
	};

	public static MainActivity getInstance() {
		return main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature only takes effect before setContentView, so this call has to stay
		// ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTitle("");
		setContentView(R.layout.activity_main);
		init();
	}

	private void init() {
		// initial state flags -- TODO: All this flags can go inside the SessionManager
		tripRunnable = new Runnable() {
			@Override
			public void run() {
				tripHandler.getTripStatus();
			}
		};

		// Posted by the car worker thread every 30 s to reload nearby cars through MapHandler,
		// tagged with the caller name "MainActivity".
		carRunnable = new Runnable() {
			@Override
			public void run() {
				MapHandler.getInstance().executeGetArrayCars("MainActivity");
			}
		};

		paintFlag = false;

		// Modal spinner shown during network work. It cannot be cancelled by back or by touching
		// outside, so every path that shows it must end in hideProgressDialog.
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.my_progress);
		progressDialog.setCancelable(false);
		ColorDrawable transparent = new ColorDrawable(Color.TRANSPARENT);
		progressDialog.getWindow().setBackgroundDrawable(transparent);
		progressDialog.setCanceledOnTouchOutside(false);

		// toolbar as action bar, without background
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Removing the toolbar background lets the map show through behind it.
		toolbar.setBackgroundDrawable(null);

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Besides the usual drawer toggling, it tracks isopen and resets the status bar colour on
		// every slide step.
		toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				isopen = false;
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				isopen = true;
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				setStatusBarColor(getResources().getColor(R.color.circle_reveal_black_status_bar));
			}

		};
		drawer.setDrawerListener(toggle);
		toggle.syncState();
		// Saved so showMenuButton can restore the normal drawer click after showUpButton replaced
		// it with back handling.
		menuListener = toggle.getToolbarNavigationClickListener();

		// Create an instance of GoogleAPIClient.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();

		// Create the LocationRequest object
		createLocationRequest();

		mapFragment = (CustomMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady, so nothing in init may touch mMap.
		mapFragment.getMapAsync(this);
		navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Base context kept for MapHandler marker drawing in setCarLocationMarker and
		// setStartLocationMarker.
		con = getBaseContext();
		contentMainView = (RelativeLayout) this.findViewById(R.id.content_main);
		curtain_loader = (RelativeLayout) this.findViewById(R.id.curtain_loader);
		logocircle = (LinearLayout) this.findViewById(R.id.logo_circle);
		layoutlogo = (LinearLayout) this.findViewById(R.id.layout_logo);
		pin = (ImageView) logocircle.getChildAt(0);
		scale = getApplicationContext().getResources().getDisplayMetrics().density;
		message = new ToastMessages(this);
		holderfragment = (LinearLayout) this.findViewById(R.id.fragmentHolder);
		reservacionBtn = (LinearLayout) this.findViewById(R.id.reservacionBtn);
		textViewMinutes = (TextView) this.findViewById(R.id.textViewMinutes);
		minLabel = (TextView) this.findViewById(R.id.minLabel);

		// Init
		CloudHandler.initCloudHandler();
		paymentHandler = PaymentHandler.getInstance();
		tripHandler = TripHandler.getInstance();
		UserData.getInstance().addChangeListener(this);
		MapStatus.getInstance().reset();
		MapStatus.getInstance().addChangeListener(this);
		paymentHandler.setPropertyChangeListener(this);
		tripHandler.setPropertyChangeListener(this);
		tripHandler.getOrder().resetListener();
		tripHandler.getOrder().addChangeListener(this);
		cHelper = new ConnectivityHelper(this);
		UserStatus.getInstance().reset();
		UserStatus.getInstance().addChangeListener(this);
		MapHandler.getInstance().setCurtainFlag(false);
		// From here getInstance returns this activity.
		main = this;

		// CLICK LISTENER
		// TODO: why logo profile is in inflatable view?
		LinearLayout logoPic = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.nav_profile);
		// The profile header opens ProfileActivity and closes the drawer.
		logoPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToScreen(ProfileActivity.class);
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				drawer.closeDrawer(GravityCompat.START);
			}
		});

		// SET USER INFO EN LAYOUT
		setMenu();
		// setMenu finishes the activity and starts LoadingActivity when there is no Parse user, so
		// init stops here and the rest of the setup never runs.
		if (isFinishing()) return;

		// Map Listener on drag
        // TODO this could go inside MapHandler
		mapListener = new MapWrapperLayout.OnDragListener() {
			@Override
			public void onDrag(MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case (MotionEvent.ACTION_DOWN):
						break;
					case (MotionEvent.ACTION_MOVE):
						if (textViewMinutes != null) textViewMinutes.setText("...");
						if (isPickUpLocation() || isObtainCarFragmentStep() || isDropOffStep()
								|| isOnTripHelperAddressStep()) {
							TextView addressTextView = (TextView) findViewById(R.id.textViewPickUpAddress);
							if (!isObtainCarFragmentStep() && addressTextView != null) {
								addressTextView.setTextSize(18f);
								addressTextView.setText(getString(R.string.ingresaPunto));
							}
						}
						break;
					case (MotionEvent.ACTION_UP):
						// Method 1 makes setAddress read the camera target and update the pin
						// before geocoding.
						setAddress(GET_ADDRESS_FROM_DRAG_MAP);
						break;
				}
			}
		};

		// Map setMapDrag
		setMapDrag();

		// Verify superDispatcher in local storage
		sessionManager = new SessionManager(this);
		sessionManager.setSuperDispatcherConfig(true);
		getParseConfig();

		// Launch extras: "extra" or "fragment" sets the status that onMapReady restores. A
		// notification extra of "OUT_OF_SERVICE_AREA" instead reopens the driver search at once
		// and asks to confirm the long-distance fee.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getString("extra") != null) {
				status = bundle.getString("extra");
			} else if (bundle.getString("fragment") != null) {
				status = bundle.getString("fragment");
			} else if (bundle.getString("notificationExtra") != null &&
					bundle.getString("notificationExtra").contentEquals("OUT_OF_SERVICE_AREA")) {
				setLookingForDriver();
				setConfirmLongDistanceFee();
			}
		}

		timerCircle = (LinearLayout) findViewById(R.id.timerCircle);
		mainMarkerImageView = (ImageView) findViewById(R.id.mainMarkerImageView);

		// MapHandler Status
		MapHandler.getInstance().setStatusMain(true);
		UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
		UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
		analyzePendingPromoCode();
	}

	/**
	 * A presenter is created only when a pending code exists, and the pending code must not be
	 * null. showPromoCallout clears the pending code once any result dialog is shown, so it is
	 * applied once.
	 */
	private void analyzePendingPromoCode() {
		if (!UserData.getInstance().getPendingPromoCode().isEmpty()) {
			promoCodePresenter = new PromoCodePresenter(this);
			promoCodePresenter.setPromoCode(UserData.getInstance().getPendingPromoCode());
		}
	}

	// CarThread Management (run it on background and update
    //  car list instantly and update nearest cars too)
	public void startCarThread() {
		// Every 30 s the worker posts the car fetch to carHandlerThread, which is created on the main
		// thread, so the fetch runs there. The first fetch comes 30 s after the start, not
		// immediately.
		executeCarThread = true;
		carThread = new Thread() {
			public void run() {
				try {
					while (executeCarThread) {
						Thread.sleep(30000);
						carHandlerThread.post(carRunnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		carThread.start();
	}
	/**
	 * Clearing the flag ends the loop at its next check, and the interrupt wakes the 30-second
	 * sleep with an InterruptedException that the catch absorbs, so the thread ends at once. A
	 * runnable already posted to the handler may still run afterwards.
	 */
	public void stopCarThread() {
		executeCarThread = false;
		if (null != carThread) {
			carThread.interrupt();
			carThread = null;
		}
	}
	private boolean executeCarThread;
	private Thread carThread;
	/**
	 * Created with the activity on the main thread, so the car refresh posted from the worker
	 * thread runs on the UI thread.
	 */
	private Handler carHandlerThread = new Handler();

	// TripThread Management
	public void startTripThread() {
		// Same scheme as startCarThread: the first trip-status request comes 30 s after the start
		// and then every 30 s. Calling it twice without stopTripThread would leave two loops
		// running; setDriverCommunication stops the old one first.
		executeTripThread = true;
		tripThread = new Thread() {
			@Override// Get trip status
			public void run() {
				try {
					while (executeTripThread) {
						Thread.sleep(30000);
						tripHandlerThread.post(tripRunnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		tripThread.start();
	}
	public void stopTripThread() {
		executeTripThread = false;
		if (tripThread != null) {
			tripThread.interrupt();
			tripThread = null;
		}
	}
	private boolean executeTripThread;

	// PARSE COFNIG
	public void getParseConfig() {
		// On success the fetched config is read through getCurrentConfig; on any error the local
		// superDispatcher value set in init stays unchanged.
		ParseConfig.getInBackground(new ConfigCallback() {
			@Override
			public void done(ParseConfig pc, ParseException e) {
				if (e == null) {
					ParseConfig config = ParseConfig.getCurrentConfig();
					sessionManager.setSuperDispatcherConfig(config.getBoolean("superDispatcher"));
				}
			}
		});
	}

	// SETTING MAP MANAGER
	MapWrapperLayout.OnDragListener mapListener;
	/**
	 * Hands the map fragment and drag listener to MapHandler. init calls it only after mapListener
	 * is built, because an earlier call would hand over null.
	 */
	public void setMapDrag() {
		MapHandler.getInstance().mapFragment = mapFragment;
		MapHandler.getInstance().mapListener = mapListener;
	}

	// Menu and pin positions
	private View.OnClickListener menuListener;
	public float adjustPinInCircle;
	/**
	 * Screen Y positions in px of the centre pin image and of the minutes bubble above it, written
	 * by setMainMarkerPosition and read by morphPinMessage.
	 */
	float MENU_VIEWPIN_POSITION, MIN_LABEL_POSITION;

	/**
	 * Used while a trip is in progress: locks the drawer closed, removes the drawer indicator and
	 * hides the reservation button, making it unclickable.
	 */
	public void hideMenuButton() {
		setDrawerState(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
		toggle.setDrawerIndicatorEnabled(false);
		reservacionBtn.setVisibility(View.INVISIBLE);
		reservacionBtn.setClickable(false);

	}
	/**
	 * Unlocks the drawer, restores the saved drawer click in place of the back handler set by
	 * showUpButton, and re-reads the user type so the reservation button and menu entry match the
	 * current user.
	 */
	public void showMenuButton() {
		setDrawerState(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		toggle.setDrawerIndicatorEnabled(true);
		toggle.setToolbarNavigationClickListener(menuListener);
		toggle.syncState();
		checkReservation();
	}
	/**
	 * The toolbar arrow now runs OnBackStates, so it behaves exactly like the system back key.
	 */
	public void showUpButton() {
		toggle.setDrawerIndicatorEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OnBackStates();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registro de Network Receiver
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Conexión a GoogleAPIClient
		mGoogleApiClient.connect();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Order matters: the PubNub service is bound and the network checked before
		// customOnResumen decides whether to ask the cloud for the user status.
		super.onResumeFragments();
		// Registros de sesión, estado de conciones dinámicas
		executePubnubHandlerBackground();
		checkNetworkConnection();
		MapHandler.getInstance().setStatusMain(true);
		customOnResumen();

		//API
		int isavailable = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this);
		GoogleApiAvailability.getInstance().
				showErrorDialogFragment(this, isavailable, PLAY_SERVICES_REQUEST);
		// Location updates are only requested when the client is already connected at resume time;
		// onConnected itself does not request them.
		if (mGoogleApiClient.isConnected()) startLocationUpdates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mConnReceiver);
		// Updates are only removed while connected, matching the condition under which they were
		// requested.
		if (mGoogleApiClient.isConnected()) stopLocationUpdates();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Both refresh loops stop while the screen is hidden. resetMainActivity starts the car
		// loop again and setDriverCommunication the trip loop.
		mGoogleApiClient.disconnect();
		stopCarThread();
		stopTripThread();
		hideKeyBoard();
	}

	public void executePubnubHandlerBackground() {
		// Binds when the service is not running or when this activity holds no reference to it.
		// BIND_AUTO_CREATE starts the service if needed, and each new connection subscribes the
		// user's channel again through onServiceConnected.
		if (!isMyServiceRunning(PubNubService.class) || pubNubService == null) {
			bindService(new Intent(this, PubNubService.class), pubNubServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	// Pubnub service management
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the full class name of every running service reported by ActivityManager with
		// the given class.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) return true;
		}
		return false;
	}
	/**
	 * On connection the binder yields the service instance, this activity becomes its callback,
	 * and the channel named by the current user's objectId is subscribed. A disconnect only drops
	 * the reference and the bound flag.
	 */
	ServiceConnection pubNubServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			pubNubServiceBounded = true;
			PubNubService.LocalBinder binder = (PubNubService.LocalBinder) service;
			pubNubService = binder.getServerInstance();
			pubNubService.setCallbackInterface(MainActivity.this);
			pubNubService.subscribe(ParseUser.getCurrentUser().getObjectId());
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			pubNubService = null;
			pubNubServiceBounded = false;
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is cleared before unbinding so the service keeps no reference to a
		// destroyed activity.
		if (pubNubServiceBounded) {
			pubNubService.setCallbackInterface(null);
			unbindService(pubNubServiceConnection);
			pubNubServiceBounded = false;
		}
	}
	private boolean pubNubServiceBounded;
	private PubNubService pubNubService;


	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Events are dispatched first by property name and then by the new value's string form;
		// names and values not listed are ignored, except the orderStatus default.
		switch (event.getPropertyName()) {
			case "newLocationStatus":
				switch (event.getNewValue().toString()) {
					// Fare estimate finished: the map is cleared and the blue pickup marker drawn.
					// The pickup is re-read from the camera centre only when no dropoff is set
					// yet, and then the obtain-car step shows the destination.
					case "calculate":
						hideProgressDialog();
						setPickUpLocation(true, true, !MapHandler.getInstance().isFlagDropOff());
						MapHandler.getInstance().setStep("stepsObtainCarFragment");
						setDropOffLocation();
						break;
					case "calculate-error":
					// Both failures dismiss the spinner shown by onPlaceSelected and keep the
					// current step.
					case "priceReset-error":
						hideProgressDialog();
						message.showMessage("Error, intente otra dirección");
						break;
					case "priceReset":
						hideProgressDialog();
						// A destination changed during a trip was priced, so the trip is refetched
						// and redrawn.
						setNewDestination();
						break;
				}
				break;
			case "carStatus":
				switch (event.getNewValue().toString()) {
					case "error-array-cars":
						// Every failure maps to a message in the bubble above the pin; no cars in
						// range and too slow a car both show the same "MÁS DE 10 MINUTOS" text.
						doActionForCarsNotAvailable("No hay autos disponibles");
						break;
					case "notAvailableCars":
						doActionForCarsNotAvailable("MÁS DE 10 MINUTOS");
						break;
					case "error-no-cars":
						doActionForCarsNotAvailable("MÁS DE 10 MINUTOS");
						break;
					case "outsideOfServiceArea":
						doActionForCarsNotAvailable("No hay autos disponibles");
						break;
					case "FIRST-OK":
						// The bubble is only reshaped back to minutes when it currently shows a
						// message or hides the minutes, so repeated OK events do not replay the
						// animation.
						if (minLabel.getVisibility() == View.INVISIBLE ||
								textViewMinutes.getVisibility() == View.GONE) {
							morphPinMessage(45, 45, SHOWTIME, null);
						}
						// Drops the last four characters of the minutes string and parses the
						// rest; for a value "12 min" (6 characters) this gives "12". A non-numeric
						// remainder throws NumberFormatException, which is not caught here.
						int timeInMinutes = Integer.valueOf(MapHandler.getInstance().getMinutes().substring(0,
								MapHandler.getInstance().getMinutes().length() - 4));
						// 10 minutes or more counts as no car available, so the cars are not
						// painted and the message replaces the time.
						if (timeInMinutes > 9) {
							doActionForCarsNotAvailable("MÁS DE 10 MINUTOS");
						} else {
							textViewMinutes.setText(String.valueOf(timeInMinutes));
							paintCars();
						}
						break;
				}
				break;
			case "orderStatus":
				switch (event.getNewValue().toString()) {
					case "Terminado":
						// Finished trip: the map is cleared, the cloud is asked for the new user
						// status and the screen returns to pickup with the camera relocated.
						mMap.clear();
						hideKeyBoard();
						CloudHandler.userStatus();
						resetMainActivity(true);
						break;
					case "Cancelado":
					case "Cancelado NR":
						// The trip channel is dropped only when no driver search is running, and
						// the screen is reset only when there is no search and the order recorded
						// that no cars were available.
						if (!Order.getInstance().getLookingForDriver())
							pubNubService.unsubscribe(tripHandler.getTrip().getTrip().getObjectId());
						if (!Order.getInstance().getLookingForDriver() && Order.getInstance().getNotAvailableCars())
							resetMainActivity(true);
						break;
					case "trip-error":
						message.showMessage("Error, vuelva a intentar");
						hideProgressDialog();
						break;
					case "USER_LOCKED":
					case "USER_WITHOUT_SESSION":
					// Every listed server code shows Order's error message in a dialog whose Ok
					// button also dismisses the spinner; the dialog then clears the stored
					// message.
					case "CANNOT_GET_MAX_USER_DISTANCE":
					case "ONLY_CASH_ACCEPTED":
					case "CUSTOMER_CITY_NOT_RECOGNIZED":
					case "SIFT_BAD_SCORE":
					case "PRECHARGE_TRIED_WITH_CONEKTA":
					case "SIFT_FLAGGED_USER":
					case "PRECHARGE_UNEXPECTED_FAIL":
					case "DUPLICATED_USER_REQUEST":
					case "DUPLICATED_CAR_REQUEST":
					case "TRIP_STATUS_CANCELED":
						createObtainCarCallOut(Order.getInstance().getObtainCarErrorMessage());
						break;
					case "error":
						hideProgressDialog();
						if (tripHandler.isErrorFlag()) {
							// Only an "invalid sesión" message logs out and restarts at
							// LoadingActivity; any other error just clears the error flag so a
							// later error can be reported.
							if (tripHandler.getErrorMessage().contentEquals("invalid sesión")) {
								ParseUser.logOut();
								finish();
								startActivity(new Intent(this, LoadingActivity.class));
							} else {
								tripHandler.setErrorFlag(false);
							}
						}
						break;
					case "TRIP_CANCELED_BY_USER":
					case "TRIP_CANCELED_BY_USER_FAILED":
						// Both outcomes reset the screen to pickup, and the failed case first
						// shows an error dialog above it.
						if (event.getNewValue().toString().contentEquals("TRIP_CANCELED_BY_USER_FAILED")) {
							setUpDialog("", R.string.error_cancel_trip_title, R.string.error_cancel_trip, R.string.aceptar);
						}
						resetMainActivity(true);
						break;
					case "error-reservation":
						hideProgressDialog();
						setUpDialog("", R.string.tituloErrorReservacion, R.string.textoErrorReservacion, R.string.aceptar);
						break;
					case "ok-reservation":
						hideProgressDialog();
						// A successful reservation clears the map and resets without relocating
						// the camera, leaving the view where the user was.
						mMap.clear();
						setUpDialog("", R.string.tituloSuccessReservacion,
								R.string.textoSuccessReservacion, R.string.botonSuccessReservacion);
						resetMainActivity(false);
						break;
					case "LOOKING_FOR_DRIVER":
						// Driver search started: nearby-car refresh stops, status becomes "viaje"
						// and the search fragment replaces the order panel; an order outside the
						// service area also asks to confirm the long-distance fee.
						stopCarThread();
						status = "viaje";
						MapHandler.getInstance().setStep("OnRoute");
						setLookingForDriver();
						if (Order.getInstance().getOutOfServiceArea()) {
							setConfirmLongDistanceFee();
						}
						break;
					case "NOT_AVAILABLE_CARS":
						hideProgressDialog();
						showNoCarsDialog();
						break;
					case "Abordo":
						// OnBoardFlag keeps the boarding UI from being rebuilt when the same
						// status arrives twice. onRouteOnBoardDoneFragment must already exist
						// here.
						if (!onRouteOnBoardDoneFragment.OnBoardFlag) {
							setOnBoard();
							onRouteOnBoardDoneFragment.setOnBoard();
						}
						break;
					// Any other status, such as ALREADY_HAS_A_TRIP or a server code not listed
					// above, still ends the request's spinner.
					default:
						hideProgressDialog();
						break;
				}
				break;
			case "status":
				// The status is stored before the switch so fragmentStatus and setNewDestination
				// later redraw the right flow.
				this.status = event.getNewValue().toString();
				switch (event.getNewValue().toString()) {
					case "libre":
						// "libre" while no driver search is running means the trip ended: when
						// waiting for a driver rating the cloud is asked again instead of
						// resetting. During a search it can only trigger the long-distance
						// confirmation.
						if (!Order.getInstance().getLookingForDriver()) {
							if (MapHandler.getInstance().getStep().
									contentEquals("STEP_TRIP_WAITING_FOR_RATE_DRIVER"))
								executeUserStatusCloud();
							else resetMainActivity(true);
						} else if (Order.getInstance().getOutOfServiceArea()) {
							setConfirmLongDistanceFee();
						}
						break;
					case "pago":
						// Each active status refreshes UserData with the current Parse user before
						// switching the UI, so later steps read the same user.
						UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
						UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
						fragmentStatus("pago");
						break;
					case "trip_on_stack":
						UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
						UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
						MapHandler.getInstance().setStep("trip_on_stack");
						fragmentStatus("trip_on_stack");
						break;
					case "viaje":
						UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
						UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
						MapHandler.getInstance().setStep("OnRoute");
						fragmentStatus("viaje");
						break;
					case "calificar":
						UserData.getInstance().setCurrentUser(ParseUser.getCurrentUser());
						UserData.getInstance().setUserID(ParseUser.getCurrentUser().getObjectId());
						fragmentStatus("calificar");
						break;
				}
				// Runs for every status value, including ones the inner switch ignores.
				hideProgressDialog();
				break;
			case "paymentDetails":
				if (event.getNewValue().toString().contentEquals("ok")) {
					// Only the card type is forwarded, in a local two-entry array whose second
					// entry stays null; the field of the same name is not touched.
					getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
					String[] method = new String[2];
					method[0] = paymentHandler.getPaymentData().getCardType();
					if (stepsObtainCarFragment != null) stepsObtainCarFragment.setMethod(method);
				}
				break;
		}
	}

	// Car status
	private void doActionForCarsNotAvailable(String message) {
		// Reshapes the bubble into a 200 x 30 dp message only if minutes are on screen, so
		// repeated failures do not restart the animation. The car markers are then removed with
		// resetMarkers.
		if (textViewMinutes.getVisibility() == View.VISIBLE)
			morphPinMessage(200, 30, SHOWNOCARS, message);
		textViewMinutes.setText("...");
		resetMarkers();
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public void onClick(View v) {
		v.getId();
	}

	//Create menu options (upright buttons)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the toolbar shows no options items.
		return true;
	}

	// Item click listener (upright buttons)
	// TODO Check if menu is useful
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) return true;
		return super.onOptionsItemSelected(item);
	}
	// On map ready -- Set map to localizate its position
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Only the first map instance is kept. Steps resumed from another screen keep their state,
		// and only the pickup search goes back to pickup. On first load, a known trip restores the
		// flow of the status it was opened with; otherwise the cloud is asked.
		if (mMap == null) mMap = googleMap;
		MapHandler.getInstance().setmMap(mMap);
		mapFragment.setGoogleMap(mMap);
		mMap.setOnMapClickListener(this);
		setUpMap();
		// While a later order step, a helper or a screen opened from here is active, the map
		// reload keeps that step and only the pickup search goes back to pickup.
		if (isCurrentStep("stepsObtainCarFragment") || isCurrentStep("stepDropOffLocationFragment") ||
				isCurrentStep("promoHelper") || isCurrentStep("paymentHelper") || isCurrentStep("Calificar-comment") ||
				isCurrentStep("SearchPickUpActivity") || isCurrentHelperStep("onTrip-helperAddress")) {
			if (isCurrentStep("SearchPickUpActivity")) {
				MapHandler.getInstance().setStep("setPickUpLocationFragment");
			}
		} else if (MapHandler.getInstance().getHelperStep().contentEquals("") && !loadFlag) {
			if (tripHandler.getTrip() != null && status != null) {
				fragmentStatus(status);
			} else executeUserStatusCloud();
		}
	}

	public void resetPinResource(){
        // Puts back the normal pickup image after the red destination image was used.
        if(mainMarkerImageView != null)
            mainMarkerImageView.setImageResource(R.drawable.principal_marker);
    }

	public void initCurtainHidden() {
		// The worker thread only hands the work back to the UI thread, so the curtain reveal and
		// the GodViewHandler setup run on the UI thread after the current message.
		new Thread(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disableCurtain();
						GodViewHandler.initGodView(mMap);
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		OnBackStates();
	}
	/**
	 * Back is a state machine over MapHandler's step: each step moves one step back, and the
	 * activity itself only closes when the step calls super.onBackPressed or when both step and
	 * helper step end up empty.
	 */
	public void OnBackStates() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			switch (MapHandler.getInstance().getStep()) {
				case "setPickUpLocationFragment":
					// Clearing the step also makes the final empty-step check below close the
					// activity.
					MapHandler.getInstance().setStep("");
					reservacionBtn.setVisibility(View.INVISIBLE);
					reservacionBtn.setClickable(false);
					super.onBackPressed();
					break;
				case "stepDropOffLocationFragment":
					// Back from the dropoff step clears the dropoff flag and map, returns to
					// pickup without relocating the camera, and reloads nearby cars at once.
					MapHandler.getInstance().setFlagDropOff(false);
					mMap.clear();
					MapHandler.getInstance().setStep("setPickUpLocationFragment");
					resetMainActivity(false);
					MapHandler.getInstance().executeGetArrayCars("MainActivity");
					break;
				case "stepsObtainCarFragment":
					MapHandler.getInstance().setStep("stepDropOffLocationFragment");
					// For the "mkt" category there is no dropoff step to stop at, so back runs
					// again with the step now set to dropoff and ends at pickup.
					if (MapHandler.getInstance().getCarCategory().contentEquals("mkt")) onBackPressed();
					else {
						setMapPadByHolderFragment();
						stepsObtainCarFragment.setUIForDropOffStep();
						stepsObtainCarFragment.setPinDestination();
					}
					break;
				case "dropOffLocationFragment-google":
					MapHandler.getInstance().setStep("stepsObtainCarFragment");
					getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
					break;
				case "addressHelper":
					MapHandler.getInstance().setStep("stepsObtainCarFragment");
					getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
					break;
				case "paymentHelper":
				case "promoHelper":
					// The keyboard is hidden only for the promo helper, which takes text input;
					// the pin and minutes return only if no dropoff was chosen.
					if (isCurrentStep("promoHelper")) hideKeyBoard();
					if (!MapHandler.getInstance().isFlagDropOff()) {
						showPin();
						showMinutes();
					}
					setReservacionButton();
					MapHandler.getInstance().setStep("stepsObtainCarFragment");
					getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
					break;
				case "OnRoute":
					// Inside a trip, back first leaves the address helper and redraws the trip,
					// steps from the search variant of the helper back to the helper, and only
					// otherwise leaves the activity.
					if (isOnTripHelperAddressStep()) {
						MapHandler.getInstance().setHelperStep("");
						fragmentStatus(status);
					} else if (isOnTripHelperAddressGoogleStep()) {
						MapHandler.getInstance().setHelperStep("onTrip-helperAddress");
					} else {
						super.onBackPressed();
					}
					break;
				case "OnBoard":
					if (isOnTripHelperAddressStep()) {
						MapHandler.getInstance().setHelperStep("");
						fragmentStatus(status);
					} else if (isOnTripHelperAddressGoogleStep()) {
						MapHandler.getInstance().setHelperStep("onTrip-helperAddress");
					} else {
						super.onBackPressed();
					}
					break;
				case "Calificar":
					super.onBackPressed();
					break;
				case "Calificar-comment":
					MapHandler.getInstance().setStep("Calificar");
					// Leaving the comment screen of the rating flow shows the trip summary panels
					// again.
					finishTripFragment.showTripResumePanels();
					break;
			}

			if (MapHandler.getInstance().getStep().contentEquals("") &&
				MapHandler.getInstance().getHelperStep().contentEquals("")) super.onBackPressed();
		}
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

		// Each menu entry opens its screen with the user's objectId as "userId"; the drawer closes
		// and the event counts as handled for any item.
		if (id == R.id.nav_tarifas) goToScreen(FaresActivity.class);
		 else if (id == R.id.nav_reservaciones) goToScreen(ReservationsActivity.class);
		 else if (id == R.id.nav_mis_lugares) goToScreen(MyPlacesActivity.class);
		 else if (id == R.id.nav_pagos) goToScreen(PaymentActivity.class);
		 else if (id == R.id.nav_supporte) goToScreen(SupportActivity.class);
		 else if (id == R.id.nav_promos) goToScreen(PromotionsActivity.class);
		 else if (id == R.id.nav_conduce) goToScreen(DriveActivity.class);
		 else if (id == R.id.nav_viajes_pasados) goToScreen(MyTripsActivity.class);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the stored user location is updated; the pin and camera do not follow location
		// updates.
		MapHandler.setUserLocation(new LatLng(location.getLatitude(),
				location.getLongitude()));
		MapHandler.getInstance().setCurrentLocation(location);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Permissions are only checked here, the last location is requested in any case
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
		}
		// The last known location can be null, for example with location disabled, and that case
		// opens the GPS dialog below.
		MapHandler.getInstance().setCurrentLocation(LocationServices.FusedLocationApi.
				getLastLocation(mGoogleApiClient));
		if (null != MapHandler.getInstance().getCurrentLocation()) {
			// In the pickup step the pin follows the fix only before the first camera placement,
			// so a pickup chosen by the user is kept; in other steps both pin and user location
			// take the fix.
			if (isPickUpLocation()) {
				if (!loadFlag) {
					MapHandler.setPinLocation(new LatLng(MapHandler.getInstance().
							getCurrentLocation().getLatitude(), MapHandler.getInstance().
							getCurrentLocation().getLongitude()));
				}
				MapHandler.setUserLocation(new LatLng(MapHandler.getInstance().
						getCurrentLocation().getLatitude(), MapHandler.getInstance().
						getCurrentLocation().getLongitude()));
			} else {
				MapHandler.setPinLocation(new LatLng(MapHandler.getInstance().
						getCurrentLocation().getLatitude(), MapHandler.getInstance().
						getCurrentLocation().getLongitude()));
				MapHandler.setUserLocation(new LatLng(MapHandler.getInstance().
						getCurrentLocation().getLatitude(), MapHandler.getInstance().
						getCurrentLocation().getLongitude()));
			}
		} else {
			// OK opens the system location settings and CANCEL only closes the dialog; the dialog
			// cannot be dismissed otherwise.
			new AlertDialog.Builder(this)
					.setMessage("GPS está deshabilitado, por favor habilítalo.")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startActivity(new Intent
									(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					})
					.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
		}
	}

	// AddressInterface.View
	@Override
	public void setPlaceAddress(String address, int id) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PlaceFragment uses the first request code, openLeaveCommentActivity the second.
		if (requestCode == Constants.SEARCH_ADDRESS_REQUEST_CODE) {
			if (resultCode == RESULT_OK && stepsObtainCarFragment != null) {
				stepsObtainCarFragment.setDropOffFrontAddress();
			}
		} else if (requestCode == Constants.LEAVE_COMMENT_REQUEST_CODE) {
			// The comment icon is added in every case: coloured when a non-empty note came back,
			// grey after a cancel or an empty note. A RESULT_OK answer must carry extras with
			// "message".
			boolean createCommentIcon = false;
			if (resultCode == RESULT_OK) {
				String note = data.getExtras().getString("message");
				Order.getInstance().setNoteToDriver(note);
				if (note.length() > 0) createCommentIcon = true;
			}
			createCommentFloatingIcon(createCommentIcon);
		} else {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// Any other request code is treated as a place autocomplete result and
					// forwarded to onPlaceSelected.
					Place place = PlaceAutocomplete.getPlace(this, data);
					onPlaceSelected(place);
					addressFlag = false;
				} else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
					addressFlag = false;
					Status status = PlaceAutocomplete.getStatus(this, data);
					onError(status);
				}
			}
		}
		// Calling super last still lets fragments receive results for requests they started.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void toggleReserveFloatingButton(int state) {
		// Only users whose type set ISEMPRESA may see the reservation button; for others the call
		// does nothing.
		if (ISEMPRESA) reservacionBtn.setVisibility(state);
	}

	private void createCommentFloatingIcon(boolean commentExists) {
		ImageView commentFloatingIcon = new ImageView(this);
		commentFloatingIcon.setId(R.id.commentFloatingIconID);
		commentFloatingIcon.setImageResource(R.drawable.icon_user_comment);
		commentFloatingIcon.setBackground(getResources().getDrawable(R.drawable.floating_white_circle));
		int sizeInDp = 50;
		// Sizes are converted from dp to pixels with rounding; at density 2.0, 50 dp gives 100.5,
		// truncated to 100 px, and 12 dp padding gives 24 px.
		final int sizeInPixels = (int) (sizeInDp * getResources().getDisplayMetrics().density + 0.5f);
		int paddingInDp = 12;
		final int paddingInPixels = (int) (paddingInDp * getResources().getDisplayMetrics().density + 0.5f);
		int bottomMarginInDp = 10;
		final int bottomMarginInPixels = (int) (bottomMarginInDp * getResources().getDisplayMetrics().density + 0.5f);
		int sideMarginInDp = 15;
		final int sideMarginInPixels = (int) (sideMarginInDp * getResources().getDisplayMetrics().density + 0.5f);
		commentFloatingIcon.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizeInPixels, sizeInPixels);
		layoutParams.setMargins(0, 0, sideMarginInPixels, bottomMarginInPixels);
		// The icon sits above the fragment panel, aligned to the right edge; cleanReservationInfo
		// later finds it by commentFloatingIconID to remove it.
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.fragmentHolder);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		commentFloatingIcon.setLayoutParams(layoutParams);
		if (commentExists) {
			commentFloatingIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
		} else {
			commentFloatingIcon.setColorFilter(ContextCompat.getColor(this, R.color.gray_disabled_icon));
		}
		placeCommentFloatingIcon(commentFloatingIcon);
	}
	private void placeCommentFloatingIcon(ImageView icon) {
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openLeaveCommentActivity();
			}
		});
		contentMainView.addView(icon);
	}

	public void PlaceFragment() {
		// The result arrives in onActivityResult under SEARCH_ADDRESS_REQUEST_CODE and then
		// refreshes the dropoff address in the order fragment.
		Intent searchAddressIntent = new Intent(this, SearchAddressActivity.class);
		startActivityForResult(searchAddressIntent, Constants.SEARCH_ADDRESS_REQUEST_CODE);
	}

    @Override
	public void onPlaceSelected(Place place) {
		LatLng latLng = place.getLatLng();
		Location location = new Location("");
		location.setLatitude(latLng.latitude);
		location.setLongitude(latLng.longitude);
		// The place name becomes both destination address strings.
		MapHandler.getInstance().setDestinationLocation(location);
		MapHandler.getInstance().setDestinationAddress(place.getName().toString());
		MapHandler.getInstance().setFrontDropOffAddress(place.getName().toString());
		// In order steps a fare estimate is requested, otherwise a price reset for the running
		// trip; the "calculate" and "priceReset" branches of propertyChange, and their error
		// branches, dismiss this spinner.
		showProgressDialog();
		if (isDropOffGoogleStep() || isDropOffStep() || isObtainCarFragmentStep())
			tripHandler.estimateFare();
		else tripHandler.tripPriceReset();
	}

	private boolean isDropOffStep() {
		// The step predicates compare MapHandler's step or helper step strings exactly; they
		// assume those strings are never null.
		return MapHandler.getInstance().getStep().contentEquals("stepDropOffLocationFragment");
	}
	private boolean isDropOffGoogleStep() {
		return MapHandler.getInstance().getStep().contentEquals("dropOffLocationFragment-google");
	}
	private boolean isPickUpLocation() {
		return MapHandler.getInstance().getStep().contentEquals("setPickUpLocationFragment");
	}
	private boolean isObtainCarFragmentStep() {
		return MapHandler.getInstance().getStep().contentEquals("stepsObtainCarFragment");
	}
	private boolean isOnTripHelperAddressStep() {
		return MapHandler.getInstance().getHelperStep().contentEquals("onTrip-helperAddress");
	}
	private boolean isOnTripHelperAddressGoogleStep() {
		return MapHandler.getInstance().getHelperStep().contentEquals("onTrip-helperAddress-google");
	}
	private boolean isCurrentStep(String step) {
		return MapHandler.getInstance().getStep().contentEquals(step);
	}
	private boolean isCurrentHelperStep(String step) {
		return MapHandler.getInstance().getHelperStep().contentEquals(step);
	}

	@Override
	public void onError(Status status) {
	}

	public void OnPickUpSelected(Place place) {
		setPinPosition(place.getLatLng());
		getAddress();
	}
	public void setPinPosition(LatLng latLng) {
		// Jumps the camera to the place at zoom 18, moves the pin there and reloads nearby cars
		// for it.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MAP_ZOOM_IN));
		MapHandler.setPinLocation(latLng);
		MapHandler.getInstance().executeGetArrayCars("MainActivity");
	}
	//Get address with Google Geocoder service
	public void setAddress(int method) {
		// A set FETCHING_ADDRESS makes this call only clear the flag. After getAddress sets it,
		// the next call, such as the camera idle or drag release after the move, does nothing, and
		// the call after that proceeds.
		if (FETCHING_ADDRESS) FETCHING_ADDRESS = false;
		else {
			// Method 0 geocodes the current camera centre directly; any other value first moves
			// the pin to the centre and then acts per step.
			if (method == 0) {
				if (null != mMap) getAddress();
			} else {
				if (null != mMap) {
					LatLng centerLocation = mMap.getCameraPosition().target;
					Location location = new Location("");
					location.setLatitude(centerLocation.latitude);
					location.setLongitude(centerLocation.longitude);
					MapHandler.setPinLocation(centerLocation);
					switch (MapHandler.getInstance().getStep()){
						case "setPickUpLocationFragment":
							try{
								// A missing pickup fragment throws here and is caught, so the
								// pickup is still stored, geocoded and the cars reloaded.
								selectPickUpLocationFragment.checkCity();
							}catch (Exception e){
								e.printStackTrace();
							}
							MapHandler.getInstance().setPickupLocation(location);
							getAddress();
							resetCars();
							textViewMinutes.setText("...");
							break;
						case "stepDropOffLocationFragment":
							// In the dropoff step only the address is looked up; the destination
							// location itself is stored later by setDestinationLocation.
							getAddress();
							break;
					}
					// The on-trip address helper also geocodes, whatever the main step is.
					if (isOnTripHelperAddressStep()) {
						getAddress();
					}
				}
			}
		}
	}

	// Flows
	public void fragmentStatus(String status) {
		// Maps a user status to the UI: "libre" resets to pickup, "pago" only lifts the curtain,
		// "viaje" branches on the trip's tripStatus, "calificar" opens the rating and
		// "trip_on_stack" shows the queued trip. Other values do nothing.
		if (tripHandler == null) tripHandler = TripHandler.getInstance();
		switch (status) {
			case "libre":
				mMap.clear();
				resetMainActivity(true);
				hideProgressDialog();
				break;
			case "pago":
				curtain_loader.setAlpha(0);
				break;
			case "viaje":
				curtain_loader.setAlpha(0);
				hideMenuButton();
				if (mMap != null) {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tripHandler.getTrip().getStartLocation(), MAP_ZOOM_IN));
				}
				// For "viaje" the trip record must be loaded, since its tripStatus field picks the
				// screen.
				switch (tripHandler.getTrip().getTrip().get("tripStatus").toString()) {
					case "No Respondido":
						// An unanswered request shows the driver search again when superDispatcher
						// is on; otherwise it is drawn like a trip on route.
						if (sessionManager.getSuperDispatcher()) {
							setLookingForDriver();
						} else {
							hidePin();
							hideMinutes();
							MapHandler.getInstance().setStep("OnRoute");
							final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							onRouteOnBoardDoneFragment = new OnRouteOnBoardDoneFragment();
							ft.replace(R.id.fragmentHolder, onRouteOnBoardDoneFragment);
							ft.commitAllowingStateLoss();
							setOnRoute("OnRoute");
						}
						break;
					case "Abordo":
						MapHandler.getInstance().setStep("OnBoard");
						hidePin();
						hideMinutes();
						final FragmentTransaction ft4 = getSupportFragmentManager().beginTransaction();
						onRouteOnBoardDoneFragment = new OnRouteOnBoardDoneFragment();
						ft4.replace(R.id.fragmentHolder, onRouteOnBoardDoneFragment);
						ft4.commitAllowingStateLoss();
						setOnBoard();
						break;
					case "En Ruta":
						MapHandler.getInstance().setStep("OnRoute");
						hidePin();
						hideMinutes();
						final FragmentTransaction ft3 = getSupportFragmentManager().beginTransaction();
						onRouteOnBoardDoneFragment = new OnRouteOnBoardDoneFragment();
						ft3.replace(R.id.fragmentHolder, onRouteOnBoardDoneFragment);
						ft3.commitAllowingStateLoss();
						setOnRoute("OnRoute");
						// Only the "En Ruta" case updates the GodViewHandler pointer for the trip.
						GodViewHandler.updatePointerInGodView("viaje", tripHandler.getTrip().getTrip());
						break;
					case "Cancelado":
					case "Cancelado NR":
						// Cancelled trips only drop their channel, which requires the PubNub
						// service to be bound.
						pubNubService.unsubscribe(tripHandler.getTrip().getTrip().getObjectId());
						break;
				}
				break;
			case "calificar":
				curtain_loader.setAlpha(0);
				setFinishTrip();
				break;
			case "trip_on_stack":
				setTripOnStack();
				break;
		}
	}
	/**
	 * Lowercases every character and uppercases the first: "PÉREZ" gives "pérez", then "Pérez". An
	 * empty string fails at charAt(0) and returns "", since texto was already replaced; null fails
	 * at length() and is returned unchanged.
	 */
	public String Capitalizar(String texto) {
		try {
			String limpio = "";
			for (int i = 0, j = texto.length(); i < j; i++) {
				limpio += Character.toLowerCase(texto.charAt(i));
			}
			texto = limpio;
			return Character.toUpperCase(texto.charAt(0)) + texto.substring(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			return texto;
		}
	}
	public void checkReservation() {
		ParseUser user = ParseUser.getCurrentUser();
        Boolean empresa = false, empPersonal = false;
		// A null type or "Persona" means an individual; "Empresa personal" sets both flags, and
		// any other non-null type sets only the first.
		if(user.getString("type")!=null && !user.getString("type").contentEquals("Persona")){
			empresa = true;
			if (user.getString("type").contentEquals("Empresa personal")) {
			    empPersonal = true;
			}
		}
		setUpCompanyUser(empresa, empPersonal);
	}
	public void setUpCompanyUser(Boolean flag, Boolean empPersonal) {
        setIsEmpresaPersonal(empPersonal);
		if (flag) {
			ISEMPRESA = true;
			setIsEmpresa(true);
			// The seventh menu entry, at index 6, is shown only when the first flag is set. Only
			// that flag without empPersonal forces the "empresa" payment method.
			navigationView.getMenu().getItem(6).setVisible(true);
			if (!empPersonal) paymentHandler.setPaymentMethod("empresa");
		} else {
			navigationView.getMenu().getItem(6).setVisible(false);
			ISEMPRESA = false;
			setIsEmpresa(false);
		}
	}
	public void setReservacionButton() {
		// Only shows and wires the button; for other users it leaves the current visibility as it
		// is.
		if (getIsEmpresa()){
			reservacionBtn.setVisibility(View.VISIBLE);
			reservacionBtn.setClickable(true);
			reservacionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDatePicker();
				}
			});
		}
	}
	public void showDatePicker() {
		// ReservacionTimePicker is a framework DialogFragment, so the framework fragment manager
		// is used. The "Fecha" argument selects the date picker (true) or the time picker (false).
		DialogFragment newFragment = new ReservacionTimePicker();
		Bundle args = new Bundle();
		args.putBoolean("Fecha", true);
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "datePicker");
	}
	public void showTimePicker() {
		DialogFragment newFragment = new ReservacionTimePicker();
		Bundle args = new Bundle();
		args.putBoolean("Fecha", false);
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "timePicker");
	}
	public void setUIAfterReservacionSetted() {
		// Car refresh and minutes stop once a reservation time is chosen, because no immediate car
		// is being ordered.
		stopCarThread();
		hideMinutes();
		tripHandler.reservationDate();

		// A reservation date earlier than now gives the "dialog_hour_reservation" dialog, whose
		// closeDialog handling reopens the time picker. A valid date marks the order button as a
		// reservation and opens the comment screen only the first time, guarded by the reservation
		// flag.
		if (tripHandler.getActualDate().compareTo(tripHandler.getReservationDate()) > 0) {
			hideProgressDialog();
			setUpDialog("dialog_hour_reservation", R.string.tituloErrorReservacion,
					R.string.viajeHoraMas, R.string.aceptar);
		} else {
			if (stepsObtainCarFragment != null && isCurrentStep("stepsObtainCarFragment"))
				stepsObtainCarFragment.setDestinoButtonReservacion();
			if (!MapHandler.getInstance().isReservationFlag()) {
				MapHandler.getInstance().setReservationFlag(true);
				openLeaveCommentActivity();
			}
		}
	}

	private void openLeaveCommentActivity() {
		Intent leaveCommentIntent = new Intent(this, LeaveCommentActivity.class);
		startActivityForResult(leaveCommentIntent, Constants.LEAVE_COMMENT_REQUEST_CODE);
	}

	public void setMenu() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		// Without a Parse user the session is ended and the activity replaced by LoadingActivity;
		// callers must check isFinishing afterwards.
		if (currentUser == null) {
			ParseUser.logOut();
			finish();
			startActivity(new Intent(this, LoadingActivity.class));
			return;
		}
		View header = navigationView.getHeaderView(0);
		RoundedImageView profile = (RoundedImageView) header.findViewById(R.id.imageView);
		ProfileHandler.getInstance().getUserImage(profile);
		// Shows only the first word of name and lastName, capitalised: "JUAN CARLOS" and "PÉREZ
		// LÓPEZ" give "Juan Pérez". Both fields must be present; leading spaces give an empty
		// first word.
		String name = Capitalizar(currentUser.getString("name").split("\\s+")[0]);
		String lastname = Capitalizar(currentUser.getString("lastName").split("\\s+")[0]);
		TextView customerFullName = (TextView) header.findViewById(R.id.textViewName);
		customerFullName.setText(name + " " + lastname);
		if (isPickUpLocation() || isObtainCarFragmentStep()) checkReservation();
	}
	private void goToScreen(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		// Each opened screen receives the current user's objectId as "userId".
		intent.putExtra("userId", ParseUser.getCurrentUser().getObjectId());
		startActivity(intent);
	}
	public void setUpMap() {
		// All gestures are disabled and then only zoom and scroll are enabled, so the map cannot
		// be rotated or tilted; the camera idle listener drives address lookups.
		setMyLocationEnabled(true);
		mMap.setOnCameraIdleListener(this);
		mMap.getUiSettings().setAllGesturesEnabled(false);
		mMap.getUiSettings().setZoomGesturesEnabled(true);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
	}
	// Location request settings
	protected void createLocationRequest() {
		mLocationRequest = new LocationRequest();
		// Updates every 10 s, accepting them as often as every 5 s, at high accuracy.
		mLocationRequest.setInterval(10000);
		mLocationRequest.setFastestInterval(5000);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	}
	protected void stopLocationUpdates() {
		LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
	}
	public void locateCamera() {
		// Falls back to the current location when no user location is stored; the current location
		// must then be non-null.
		if (MapHandler.getUserLocation() == null) {
			MapHandler.setUserLocation(new LatLng(MapHandler.getInstance().getCurrentLocation().getLatitude(),
					MapHandler.getInstance().getCurrentLocation().getLongitude()));
		}

		// After the first placement the camera animates in 300 ms and the pin, cars, address and,
		// in the pickup step, the city check follow when the animation finishes. The first call
		// jumps at once and sets loadFlag.
		if (loadFlag) {
			CameraPosition cameraPosition = new CameraPosition.Builder().target(MapHandler.getUserLocation()).zoom(MAP_ZOOM_IN).bearing(0).tilt(0).build();
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 300, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					MapHandler.setPinLocation(MapHandler.getUserLocation());
					resetCars();
					getAddress();
					if(isPickUpLocation()){
						try{
							selectPickUpLocationFragment.checkCity();
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onCancel() {
				}
			});
		} else {
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapHandler.getUserLocation(), MAP_ZOOM_IN));
			loadFlag = true;

			MapHandler.setPinLocation(MapHandler.getUserLocation());
			resetCars();
			getAddress();
		}
	}
	public void backFromPreTripPanel(View cancelButton) {
		dialog.dismiss();
	}
	public void resetMainActivity(final boolean locate) {
		// Everything runs on the UI thread, so the reset can be requested from any thread. The
		// camera animation starts first and its onFinish later geocodes and reloads cars for the
		// user location.
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					status = "libre";
					resetMapCamera();
					resetMapMarkers();
					resetFlowSettings();
					resetAddresses();
					resetMapHandlerSteps();
					resetTripAndCarThreads();
					// From now on paintCars draws cars again.
					paintFlag = true;
					showPin();
					showMinutes();
					hideKeyBoard();
					hideShareTripButton();
					// The map is cleared after the marker references were dropped by
					// resetMapMarkers, so no stale markers stay referenced.
					mMap.clear();
					confirmLonDistanceCallout = null;
					stepsObtainCarFragment = null;

					// Fragment and UI work is skipped when the activity is closing, because the
					// fragment commit and dialogs need a live activity.
					if (!isFinishing()) {
						setPickUpLocationFragment();
						cleanReservationInfo();
						showMenuButton();
						resetCarMarkers();
						hideProgressDialog();
						setMyLocationEnabled(true);
						if (locate) locateCamera();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setPickUpLocationFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		selectPickUpLocationFragment = new SelectPickUpLocationFragment();
		ft.replace(R.id.fragmentHolder, selectPickUpLocationFragment);
		ft.commitAllowingStateLoss();
	}
	private void setMyLocationEnabled(boolean flag) {
		// Permissions are only checked here, the layer is set in any case
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
		}
		mMap.setMyLocationEnabled(flag);
	}
	private void resetTripAndCarThreads() {
		// Both loops are stopped and only the car loop restarts; the trip loop starts again only
		// through setDriverCommunication.
		stopTripThread();
		stopCarThread();
		startCarThread();
	}
	private void resetMapCamera() {
		if (mMap != null && MapHandler.getUserLocation() != null) {
			// Animates in 500 ms to the user location; on finish the minutes show "...", the pin
			// moves there, the address is looked up with method 0 and cars are reloaded.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(MapHandler.getUserLocation(), MAP_ZOOM_IN), 500, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					textViewMinutes.setText("...");
					MapHandler.setPinLocation(new LatLng(MapHandler.getUserLocation().latitude, MapHandler.getUserLocation().longitude));
					setAddress(0);
					MapHandler.getInstance().executeGetArrayCars("MainActivity");
				}
				@Override
				public void onCancel() {
					CameraUpdateFactory.newLatLngZoom(MapHandler.getUserLocation(), MAP_ZOOM_OUT);
				}
			});
		}
	}
	private void resetMapMarkers() {
		// The pickup and dropoff markers are removed from the map and all four marker references
		// in MapHandler are dropped.
		if (MapHandler.getInstance().getRedMarker() != null) {
			MapHandler.getInstance().getRedMarker().remove();
		}

		if (MapHandler.getInstance().getGreenMarker() != null) {
			MapHandler.getInstance().getGreenMarker().remove();
		}

		MapHandler.getInstance().setRedMarker(null);
		MapHandler.getInstance().setGreenMarker(null);
		MapHandler.getInstance().setCarMarker(null);
		MapHandler.getInstance().setFinishingTripMarker(null);
	}
	private void resetMapHandlerSteps() {
		MapHandler.getInstance().setFlagDropOff(false);
		// The waiting-for-rating step is kept, so a later "libre" event still routes to the cloud
		// status request instead of a reset.
		if(!MapHandler.getInstance().getStep().contentEquals("STEP_TRIP_WAITING_FOR_RATE_DRIVER")){
			MapHandler.getInstance().setStep("setPickUpLocationFragment");
		}
		MapHandler.getInstance().setHelperStep("");
	}
	private void resetAddresses() {
		MapHandler.getInstance().setPickUpAddress("");
		MapHandler.getInstance().setFrontPickUpAddress("");
		MapHandler.getInstance().setDestinationAddress("");
		MapHandler.getInstance().setFrontDropOffAddress("");

		// Only the trip's record, car and driver are cleared; the trip wrapper object itself
		// remains.
		if (tripHandler.getTrip() != null && tripHandler.getTrip().getTrip() != null) {
			tripHandler.getTrip().setTrip(null);
			tripHandler.getTrip().setCar(null);
			tripHandler.getTrip().setDriver(null);
		}
	}
	private void resetFlowSettings() {
		// Every order and trip flag returns to its default, including the long-distance
		// confirmations.
		Order.getInstance().setOutOfServiceArea(false);
		Order.getInstance().setLookingForDriver(false);
		Order.getInstance().setNotAvailableCars(false);
		Order.getInstance().setLongDistanceEverConfirmed(false);
		TripHandler.getInstance().setOutsideMaxUserDistance(false);
	}
	private void cleanReservationInfo() {
		MapHandler.getInstance().setReservationFlag(false);
		Order.getInstance().setNoteToDriver("");
		// Removes the comment icon if one was added; the note to the driver is emptied as well.
		if (contentMainView.findViewById(R.id.commentFloatingIconID) != null) {
			contentMainView.removeView(findViewById(R.id.commentFloatingIconID));
			contentMainView.invalidate();
		}
	}
	public void stepsObtainCarFragment() {
		// Confirms the pickup: the camera centre becomes the pickup location and the addresses
		// last stored by setTripFlowAddress become the pickup addresses, before the order fragment
		// replaces the pickup fragment.
		setMyLocationEnabled(true);
		showUpButton();
		Location pickupLocation = new Location("");
		pickupLocation.setLatitude(mMap.getCameraPosition().target.latitude);
		pickupLocation.setLongitude(mMap.getCameraPosition().target.longitude);
		MapHandler.getInstance().setPickupLocation(pickupLocation);
		MapHandler.getInstance().setPickUpAddress(pickupAddress);
		MapHandler.getInstance().setFrontPickUpAddress(frontPickupAddress);
		selectPickUpLocationFragment = null;
		stepsObtainCarFragment = new StepsObtainCarFragment();
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragmentHolder, stepsObtainCarFragment);
		ft.commitAllowingStateLoss();
	}

	public void animateHelperDestinationPin() {
		// Starts choosing a new destination during a trip: the map is redrawn with only the trip
		// start, the camera goes there at zoom 16, then the red pin appears and the camera scrolls
		// 30 px right and 100 px down before the centre is geocoded.
		MapHandler.getInstance().setHelperStep("onTrip-helperAddress");
		showUpButton();
		driverMarker = null;
		mMap.clear();
		LatLng start = tripHandler.getTrip().getStartLocation();
		CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(start)
			.zoom(MAP_ZOOM_OUT)
			.bearing(0)
			.tilt(0)
			.build();
		setStartLocationMarker(TRIP_CREATED_LOCATION);
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				showPin();
				mainMarkerImageView.setImageResource(R.drawable.red_marker_principal);
				mMap.animateCamera(CameraUpdateFactory.scrollBy(30, 100), new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						setAddress(0);
					}
					@Override
					public void onCancel() {
					}
				});
			}
			@Override
			public void onCancel() {
			}
		});
	}
	public void setNewDestination() {
		// The spinner is dismissed in the fetch callback, or in the catch when the fetch cannot
		// start.
		showProgressDialog();
		MapHandler.getInstance().setHelperStep("");
		MapHandler.getInstance().setFlagDropOff(true);
		hidePin();
		// On board, the driver's channel gets a "dropoffLocation" message through the service,
		// which must be bound.
		if(isCurrentStep("OnBoard")){
			JSONObject obj = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				obj.put("latitude", MapHandler.getInstance().getDestinationLocation().getLatitude());
				obj.put("longitude", MapHandler.getInstance().getDestinationLocation().getLongitude());
				data.put("message", "dropoffLocation");
			} catch (Exception e) {
				e.printStackTrace();
			}
			pubNubService.publish(tripHandler.getTrip().getTrip().getObjectId(), data);
		}
		try {
			tripHandler.getTrip().getTrip().fetchInBackground(new GetCallback<ParseObject>() {
				public void done(ParseObject fetchedTrip, ParseException e) {
					// A failed fetch keeps the old trip record but still redraws the end marker
					// and the flow.
					if (e == null) tripHandler.getTrip().setTrip(fetchedTrip);
					else message.showMessage("Error, vuelva a intentar");
					setEndLocationMarker();
					fragmentStatus(status);
					hideProgressDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			hideProgressDialog();
		}
	}
	/**
	 * Always returns true. clearMap wipes every marker, drawPickupMarker draws the pickup marker, and
	 * flag_updatePickup re-reads the pickup from the camera centre.
	 */
	public boolean setPickUpLocation(boolean drawPickupMarker, boolean clearMap, boolean flag_updatePickup) {
		if (clearMap) {
			mMap.clear();
		}
		if(flag_updatePickup){
			Location pickupLocation = new Location("");
			pickupLocation.setLatitude(mMap.getCameraPosition().target.latitude);
			pickupLocation.setLongitude(mMap.getCameraPosition().target.longitude);
			MapHandler.getInstance().setPickupLocation(pickupLocation);
			MapHandler.getInstance().setPickUpAddress(pickupAddress);
			MapHandler.getInstance().setFrontPickUpAddress(frontPickupAddress);
		}
		if (drawPickupMarker) setStartLocationMarker(ORDER_CREATED_LOCATION);
		return true;
	}
	public void setDestinationLocation() {
		// The camera centre becomes the destination, with the addresses last stored for the
		// dropoff step by setTripFlowAddress.
		Location destination = new Location("");
		destination.setLatitude(mMap.getCameraPosition().target.latitude);
		destination.setLongitude(mMap.getCameraPosition().target.longitude);
		MapHandler.getInstance().setDestinationLocation(destination);
		MapHandler.getInstance().setDestinationAddress(dropoffAddress);
		MapHandler.getInstance().setFrontDropOffAddress(frontDropoffAddress);
	}
	public void setPinDestination() {
		// Forwards to the order fragment, which must exist.
		stepsObtainCarFragment.setPinDestination();
	}
	public void addDropOffLocation() {
		MapHandler.getInstance().setFlagDropOff(true);
		hideMinutes();
		// The pickup is refreshed from the camera centre only when one is already stored; the next
		// lines read it, so it must not be null.
		if (MapHandler.getInstance().getPickupLocation() != null && mMap != null) {
			Location pickupLocation = new Location("");
			pickupLocation.setLatitude(mMap.getCameraPosition().target.latitude);
			pickupLocation.setLongitude(mMap.getCameraPosition().target.longitude);
			MapHandler.getInstance().setPickupLocation(pickupLocation);
		}

		LatLng startLocation = new LatLng(MapHandler.getInstance().
			getPickupLocation().getLatitude(), MapHandler.getInstance().
			getPickupLocation().getLongitude());
		CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(startLocation)
			.zoom(MAP_ZOOM_OUT)
			.bearing(0)
			.tilt(0)
			.build();
		// The map is taken from MapHandler, and everything after it is skipped if none is set.
		mMap = MapHandler.getInstance().getmMap();
		if (mMap != null) {
			mMap.clear();
			setStartLocationMarker(ORDER_CREATED_LOCATION);
			// After an 800 ms flight to the pickup at zoom 16, the red pin appears and the camera
			// scrolls 130 px right and 100 px down in 300 ms, so the dropoff pin starts away from
			// the blue pickup marker; the new centre is then geocoded.
			mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 800, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					showDropOffPin();
					mMap.animateCamera(CameraUpdateFactory.scrollBy(130, 100), 300,
						new GoogleMap.CancelableCallback() {
							@Override
							public void onFinish() {
								setAddress(0);
							}
							@Override
							public void onCancel() {
							}
					});
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	public void showDropOffPin() {
		// showPin sets the normal pin image, so the red image must be set after it.
		showPin();
		mainMarkerImageView.setImageResource(R.drawable.red_marker_principal);
	}
	public void setMapPadByHolderFragment() {
		// Posted so the holder has been laid out and its height is final. With an action bar of
		// 112 px and a 600 px panel, the map gets 212 px top and 600 px bottom padding.
		holderfragment.post(new Runnable() {
			@Override
			public void run() {
				MapHandler.getInstance().getmMap().setPadding(0, (actionBarHeight + 100), 0, holderfragment.getHeight());
			}
		});
	}
	public void setMapBoundaries() {
		// Posted so the padding set just before applies when the bounds are computed in order
		// mode.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				MapHandler.getInstance().setMapBoundaries(MAP_BOUNDS_ORDER_MODE, mMap);
			}
		});
	}
	public void setDropOffLocation() {
		// A missing order fragment or view throws NullPointerException, which is caught so the
		// remaining steps are skipped.
		try {
			stopCarThread();
			MapHandler.getInstance().setFlagDropOff(true);
			if(findViewById(R.id.textViewDestinationAddress)!=null){
				((TextView) findViewById(R.id.textViewDestinationAddress))
						.setText(MapHandler.getInstance().getFrontDropOffAddress());
			}
			stepsObtainCarFragment.showOptionsPanel();
			findViewById(R.id.rowDestino).setBackground(getResources().getDrawable(R.drawable.panelbottomrounded));
			hidePin();
			hideMinutes();
			// Car markers are removed and a red marker marks the destination instead of the
			// floating pin.
			MapHandler.getInstance().clearMapGently(actualMarkers);
			MapHandler.getInstance().addDriverPin(new LatLng(MapHandler.getInstance().
				getDestinationLocation().getLatitude(),MapHandler.getInstance().getDestinationLocation()
				.getLongitude()), mMap, this, "red_marker_principal", null);
			stepsObtainCarFragment.setDestinoButton();
			stepsObtainCarFragment.showOptionsPanel();
			setMapPadByHolderFragment();
			setMapBoundaries();
			// Clears a pending address flag, so the next camera idle geocodes again.
			FETCHING_ADDRESS = false;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	public void setAddressHelper() {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		AddressHelperFragment helper = new AddressHelperFragment();
		ft.setCustomAnimations(R.anim.slidein_top, R.anim.slideout_bottom);
		ft.replace(R.id.fragmentHolder, helper);
		ft.commitAllowingStateLoss();
	}

	// Curtain methods
	private Point getScreenPointFromMapCenter() {
		// Converts the camera target to screen pixels, so map padding shifts the returned point.
		return mMap.getProjection().toScreenLocation(mMap.getCameraPosition().target);
	}
	private int setMainMarkerPosition() {
		// The pin image is placed so its bottom edge sits on the map centre, with the timer above
		// it by its own height plus 7 dp. With centre y 900, pin 120, timer 90 and density 3, the
		// pin goes to 780 and the timer to 780 - 90 - 21 = 669.
		int pinHeight = mainMarkerImageView.getHeight();
		final int pinViewPosition = getScreenPointFromMapCenter().y - pinHeight;
		MENU_VIEWPIN_POSITION = pinViewPosition;
		final int margin = (int) (7 * scale + 0.5f);
		mainMarkerImageView.setTranslationY(MENU_VIEWPIN_POSITION);
		MIN_LABEL_POSITION = pinViewPosition - timerCircle.getHeight() - margin;
		timerCircle.setTranslationY(MIN_LABEL_POSITION);
		mainMarkerImageView.setVisibility(View.VISIBLE);
		timerCircle.setVisibility(View.VISIBLE);
		return pinViewPosition;
	}
	private void setMapMainPaddings(int height) {
		// Reads the theme's action bar height. The map gets 50 px below the action bar on top and
		// the panel height plus 20 px at the bottom; with 112 and 500 that is 162 and 520.
		int[] actionbarHeight = new int[]{android.R.attr.actionBarSize};
		TypedArray attr = getTheme().obtainStyledAttributes(actionbarHeight);
		layoutHeight = height;
		actionBarHeight = (int) attr.getDimension(0, 0);
		if (mMap == null)  mMap = MapHandler.getInstance().getmMap();
		mMap.setPadding(0, (actionBarHeight + 50), 0, layoutHeight + 20);
	}
	public void setInitialPinPads(int height) {
		// Paddings must be applied first because they move the map centre used to place the pin.
		setMapMainPaddings(height);
		int pinPosition = setMainMarkerPosition();
		// At density 2 this is 41.5 px; the logo is resized to 55 dp, which is 110 px at density
		// 2, after the animation.
		adjustPinInCircle = (float) (20.5 * scale + 0.5);
		final int logopindp = 55;
		final int logoheight = (int) (logopindp * scale + 0.5f);
		final ViewGroup.LayoutParams lplogo = logocircle.getChildAt(0).getLayoutParams();
		lplogo.height = logoheight;
		// The logo slides from its current Y to the pin position in 400 ms with an anticipate
		// curve, and its image becomes the normal pin when it lands.
		ValueAnimator positionValuesPin = ValueAnimator.ofFloat(layoutlogo.getY(), pinPosition);
		positionValuesPin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float yValue = (float) animation.getAnimatedValue();
				layoutlogo.setY(yValue);
			}
		});
		positionValuesPin.addListener(new CustomAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				logocircle.getChildAt(0).setLayoutParams(lplogo);
				((ImageView) logocircle.getChildAt(0)).setImageResource(R.drawable.principal_marker);
			}
		});
		positionValuesPin.setDuration(400);
		positionValuesPin.setInterpolator(new AnticipateInterpolator());
		positionValuesPin.start();
	}
	public void disableCurtain() {
		// Runs once per curtain flag: later calls find the flag set and do nothing.
		if (!MapHandler.getInstance().isCurtainFlag()) {
			final View clippView = findViewById(R.id.clipCircleView);
			int cx = getScreenPointFromMapCenter().x;
			int cy = getScreenPointFromMapCenter().y;
			int initialRadius = 0;
			// The reveal grows from radius 0 at the map centre to the larger view side, so it
			// covers the view from any centre point.
			int finalRadius = Math.max(clippView.getWidth(), clippView.getHeight());
			Animator anim = ViewAnimationUtils.createCircularReveal(clippView, cx, cy, initialRadius, finalRadius);
			clippView.setVisibility(View.VISIBLE);
			anim.setDuration(400);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.start();
			ValueAnimator curtainFade = ValueAnimator.ofFloat(curtain_loader.getAlpha(), 0);
			curtainFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float alphaValue = (float) animation.getAnimatedValue();
					curtain_loader.setAlpha(alphaValue);
				}
			});
			// The status bar turns white during the fade and black again when the curtain is
			// hidden.
			setStatusBarColor(getResources().getColor(R.color.circle_reveal_white_status_bar));
			curtainFade.addListener(new CustomAnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					curtain_loader.setVisibility(View.GONE);
					setStatusBarColor(getResources().getColor(R.color.circle_reveal_black_status_bar));
				}
			});
			curtainFade.setDuration(350);
			curtainFade.start();
			mMap = MapHandler.getInstance().getmMap();
			if (mMap != null && MapHandler.getUserLocation() != null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapHandler.getUserLocation(), MAP_ZOOM_IN));
			}
			// Marks the screen as loaded and geocodes the centre at once, since no camera idle
			// event may follow the jump.
			MapHandler.getInstance().setCurtainFlag(true);
			loadFlag = true;
			setAddress(0);
		}
	}

	public void setPads(boolean hidePin, LinearLayout descriptors) {
		// Both overloads delegate padding to MapHandler; the height variant also refits the trip
		// bounds, posted, in the trip steps.
		MapHandler.getInstance().setMapPadding(hidePin, mainMarkerImageView,
				timerCircle, mMap, this, mapFragment, descriptors);
	}
	public void setPads(int layoutHeight) {
		MapHandler.getInstance().setMapPadding(mMap, this, layoutHeight);
		if (isCurrentStep("OnRoute") || isCurrentStep("OnBoard") || isCurrentStep("trip_on_stack")) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					MapHandler.getInstance().setMapBoundaries(MAP_BOUNDS_TRIP_MODE, mMap);
				}
			});
		}
	}
	public void showPinAndTimer(boolean flag) {
		// Only stores the flag.
		INITIALPIN = flag;
	}

	//Trip flow
	public void fetchCarFromInit(final LatLng pin, final int drawable, final float position) {
		// Without a trip the cloud is asked for the status; otherwise drawing is posted to the
		// main looper of the calling thread.
		if (tripHandler.getTrip() == null) executeUserStatusCloud();
		else new Handler().post (new Runnable() {
			@Override
			public void run() {
				LatLng carLocation = tripHandler.getTrip().getLocation();
				driverMarker = mMap.addMarker(new MarkerOptions()
					.position(carLocation)
					.draggable(false)
					.icon(BitmapDescriptorFactory.fromResource(drawable))
					.rotation(position));
				MapHandler.getInstance().setCarMarker(driverMarker);
				// The camera fits the pickup pin and the car with 10 dp padding; at density 3 that
				// is 30 px. The pin location then follows the new camera target.
				LatLngBounds tripBounds = LatLngBounds.builder().include(pin).include(carLocation).build();
				final int sizeInDp = 10;
				final int mapPadding = (int) (sizeInDp * getResources().getDisplayMetrics().density + 0.5f);
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(tripBounds, mapPadding));
				MapHandler.setPinLocation(mMap.getCameraPosition().target);
			}
		});
	}
	private void cleanHelperFragment() {
		if (helperFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
		}
	}
	public void setOnRoute(String fromStep) {
		// Shared by the on-route and trip-on-stack flows: the map is reset to a trip view with no
		// menu, spinner or helper, and the step is set before the markers are drawn.
		mMap.clear();
		hideMinutes();
		stopCarThread();
		hideMenuButton();
		hideProgressDialog();
		cleanHelperFragment();
		MapHandler.getInstance().setStep(fromStep);
		setMyLocationEnabled(false);
		setStartLocationMarker(TRIP_CREATED_LOCATION);
		// A trip on stack shows its dropoff with a special icon, the car from the car record and a
		// floating label; otherwise the car comes from the trip itself and the dropoff gets a red
		// marker.
		if (fromStep.contentEquals("trip_on_stack")) {
			setTripOnStackEndLocationMarker();
			setCarLocationMarker();
			setFloatingLabel();
		} else {
			fetchCarLocationMarker();
			setEndLocationMarker();
		}
		MapHandler.getInstance().setMapBoundaries(MAP_BOUNDS_TRIP_MODE, mMap);
	}
	private void setCarLocationMarker() {
		// The car record's "location" must be a ParseGeoPoint. "car" and "eco" map to their own
		// resource names and any other "tipo" to the suv one.
		ParseGeoPoint location = (ParseGeoPoint) tripHandler.getTrip().getCar().get("location");
		LatLng carLocation = new LatLng(location.getLatitude(), location.getLongitude());
		String screenName;
		switch(tripHandler.getTrip().getTrip().getString("tipo")){
			case "car":
				screenName = "coches_city";
				break;
			case "eco":
				screenName = "coches_eco";
				break;
			default:
				screenName = "coches_suv";
				break;
		}
		MapHandler.getInstance().addDriverPin(carLocation, mMap, con, screenName, "FROM_RESOURCE");
	}
	private void setFloatingLabel(){
		if(hasDropOffLocation()){
			MapHandler.getInstance().addFloatingLabel(tripHandler.getTrip().getEndLocation(), mMap);
		}
	}

	private void fetchCarLocationMarker() {
		LatLng startLocation = tripHandler.getTrip().getStartLocation();
		// The trip start is used as the second bounds point, with the trip course as marker
		// rotation.
		float course = tripHandler.getTrip().getCourse();
		int drawable = getDrawableByCarCategory(tripHandler.getTrip().getTrip().getString("tipo"));
		fetchCarFromInit(startLocation, drawable, course);
	}
	private void setStartLocationMarker(String comeFrom){
		LatLng startLocation;
		if(comeFrom.contentEquals(ORDER_CREATED_LOCATION)){
			startLocation = new LatLng(MapHandler.getInstance().getPickupLocation().getLatitude(),
					MapHandler.getInstance().getPickupLocation().getLongitude());
		}else{
			startLocation = tripHandler.getTrip().getStartLocation();
		}
		MapHandler.getInstance().addDriverPin(startLocation, mMap, con, "blue_marker_principal", null);
	}
	private void setEndLocationMarker(){
		if(hasDropOffLocation()){
			MapHandler.getInstance().addDriverPin(tripHandler.getTrip().getEndLocation(),
					mMap, this, "red_marker_principal", null);
		}
	}
	private void setTripOnStackEndLocationMarker() {
		if(hasDropOffLocation()){
			MapHandler.getInstance().addDriverPin(tripHandler.getTrip().getEndLocation(),
					mMap, this, "icon_trip_on_stack_drop_off", "FROM_RESOURCE");
		}
	}

	private boolean hasDropOffLocation() {
		// A trip counts as having a dropoff when either field exists on the record.
		return tripHandler.getTrip().getTrip().has("dropOffLocation") || tripHandler.getTrip().getTrip().has("endLocationObj");
	}
	public void setOnBoard() {
		// The step changes at once, while the marker work is posted to the UI thread.
		MapHandler.getInstance().setStep("OnBoard");
		hideProgressDialog();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				configSetOnBoard();
			}
		});
	}
	public void configSetOnBoard() {
		mMap.clear();
		setMyLocationEnabled(false);
		setStartLocationMarker(TRIP_CREATED_LOCATION);
		LatLng carLocation = tripHandler.getTrip().getLocation();
		float course = tripHandler.getTrip().getCourse();
		int drawable = getDrawableByCarCategory(tripHandler.getTrip().getTrip().getString("tipo"));
		// The car marker is rotated by the trip course and kept in MapHandler, so
		// updateCarLocation can move it later.
		driverMarker = mMap.addMarker(new MarkerOptions()
			.position(carLocation)
			.draggable(false)
			.icon(BitmapDescriptorFactory.fromResource(drawable))
			.rotation(course));
		MapHandler.getInstance().setCarMarker(driverMarker);
		CameraPosition cameraPosition = new CameraPosition.Builder()
			.target(carLocation)
			.zoom(MAP_ZOOM_OUT)
			.bearing(0)
			.tilt(0)
			.build();
		// Cancelled or finished, the pin location follows wherever the camera stopped.
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
				MapHandler.setPinLocation(mMap.getCameraPosition().target);
			}
			@Override
			public void onCancel() {
				MapHandler.setPinLocation(mMap.getCameraPosition().target);
			}
		});
		// Without a known dropoff the cloud is asked for the status instead of drawing an end
		// marker.
		if (MapHandler.getInstance().isFlagDropOff() && tripHandler.getTrip() != null) setEndLocationMarker();
		else executeUserStatusCloud();
	}
	public void setFinishTrip() {
		// The camera moves to the user only when both map and user location exist; the rest always
		// runs.
		if(mMap!=null && MapHandler.getUserLocation() != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(MapHandler.getUserLocation(),
						MAP_ZOOM_IN));
				}
			});
		}
		hidePin();
		hideMinutes();
		hideMenuButton();
		stopCarThread();
		stopTripThread();
		hideProgressDialog();
		try{
			// A missing service or trip throws NullPointerException, caught so the rating screen
			// still opens.
			pubNubService.unsubscribe(tripHandler.getTrip().getTrip().getObjectId());
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		finishTripFragment = new FinishTripFragment();
		ft.replace(R.id.fragmentHolder, finishTripFragment);
		ft.commitAllowingStateLoss();
	}
	public void setHelper(String helper) {
		hidePin();
		hideMinutes();
		Bundle args = new Bundle();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		helperFragment = new HelperFragment();
		// The helper is added over helperHolder instead of replacing content, and is removed later
		// by back handling or cleanHelperFragment.
		transaction.add(R.id.helperHolder, helperFragment);
		args.putString("HELPER", helper);
		helperFragment.setArguments(args);
		transaction.commitAllowingStateLoss();
	}
	public void setGlobalMethodSelected(CharSequence[] selectedItems, HelperFragment helperFragment) {
		// The first two selected items must be Strings; the helper is removed before the order
		// fragment gets the method.
		method[0] = (String) selectedItems[0];
		method[1] = (String) selectedItems[1];
		this.getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
		if (stepsObtainCarFragment != null) stepsObtainCarFragment.setMethod(method);
	}
	public void setGlobalPromoCode(HelperFragment helperFragment) {
		MapHandler.getInstance().setStep("stepsObtainCarFragment");
		this.getSupportFragmentManager().beginTransaction().remove(helperFragment).commitAllowingStateLoss();
		// getCurrentFocus must return a view here; the promo text shown is the current
		// PaymentHandler balance.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		stepsObtainCarFragment.setPromo(PaymentHandler.getBalance()+ "");
	}
	public void showAlertNoConnection(){
		setUpDialog("dialog_no_connection", R.string.tituloNoHayConexion,
			R.string.textoNoHayConexion, R.string.botonNoHayConexion);
	}
	public void setUpDialog(String tag, int title, int message, int buttonText) {
		// The dialog cannot be cancelled by back; its tag is read again by closeDialog to choose
		// the follow-up action.
		dialog = CustomDialogFragment.newInstance(title, message, "", buttonText);
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), tag);
	}
	public void customOnResumen() {
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// The curtain stays hidden once it was lifted.
		if (MapHandler.getInstance().isCurtainFlag()) {
			curtain_loader.setVisibility(View.GONE);
		}
		// Returning from the place search goes back to the order step, and the pickup search
		// returns to pickup with the standard paddings.
		if(isDropOffGoogleStep()){
			MapHandler.getInstance().setStep("stepsObtainCarFragment");
		}else if (isObtainCarFragmentStep() || isCurrentStep("addressHelper") ||isCurrentStep("setSelectedPlace") ||
			isCurrentStep("paymentHelper") || isCurrentStep("promoHelper") || isCurrentStep("stepDropOffLocationFragment")
			|| isCurrentStep("Calificar-comment") || isCurrentStep("SearchPickUpActivity") ||
			isCurrentHelperStep("onTrip-helperAddress")) {
			if (isCurrentStep("SearchPickUpActivity")) {
				MapHandler.getInstance().setStep("setPickUpLocationFragment");
				mMap.setPadding(0, (actionBarHeight + 50), 0, layoutHeight + 20);
			}
			if (isCurrentHelperStep("paymentHelper-addCard")) {
				MapHandler.getInstance().setStep("paymentHelper");
			}
		}else if (loadFlag && !MapHandler.getInstance().isReservationFlag()){
			CloudHandler.userStatus();
		}
	}
	public void checkNetworkConnection() {
		if (thereIsConnection()) {
			// With a connection, the menu is refreshed while this screen is the main one, and
			// balance and last payment method load only before the first placement.
			if (MapHandler.getInstance().isStatusMain()) {
				setMenu();
				if (!loadFlag) {
					paymentHandler.getBalanceFunction();
					paymentHandler.lastPaymentMethodFunction();
				}
			}
		} else {
			showAlertNoConnection();
		}
	}
	public Boolean thereIsConnection() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Only an active network that reports connected counts.
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	private PromoCodePresenter promoCodePresenter;
	private AddressResultReceiver mResultReceiver;
	/**
	 * Mode value passed to setAddress by drags and camera idle; the literal 0 elsewhere means
	 * geocode without moving the pin.
	 */
	private int GET_ADDRESS_FROM_DRAG_MAP = 1;
	private Context con;
	/**
	 * True while a geocode request is pending; setAddress and onCameraIdle both read it.
	 */
	private boolean FETCHING_ADDRESS = false;

	// Address methods
	public void getAddress() {
		// A new receiver per request; the flag is set before the service starts.
		mResultReceiver = new AddressResultReceiver(new Handler(), "MainActivity", this);
		FETCHING_ADDRESS = true;
		startIntentService();
	}
	protected void startIntentService() {
		try {
			// The camera target is sent as the location; a missing map throws inside the try and
			// is caught, in which case FETCHING_ADDRESS stays set.
			Intent intent = new Intent(this, FetchAddressIntentService.class);
			intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", mResultReceiver);
			Location location = new Location("");
			location.setLatitude(mMap.getCameraPosition().target.latitude);
			location.setLongitude(mMap.getCameraPosition().target.longitude);
			intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", location);
			startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected void startLocationUpdates() {
		// Permissions are only checked here, updates are requested in any case
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_COARSE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED) {
		}
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
	}
	public void setFetchingAddress(boolean fetchingAddress) {
		FETCHING_ADDRESS = fetchingAddress;
	}

	public void setTripFlowAddress(String frontAddress, String rearAddress) {
		// Routes an address result by step. Pickup steps fill the pickup text view and pickup
		// strings, the dropoff step fills the destination ones, and the order step updates the
		// pickup view only before a dropoff exists but always stores the pickup strings.
		switch (MapHandler.getInstance().getStep()) {
			case "setPickUpLocationFragment":
			case "SearchPickUpActivity":
				TextView pickUpAddressTextView = (TextView) findViewById(R.id.textViewPickUpAddress);
				if (pickUpAddressTextView != null) {
					pickUpAddressTextView.setText(frontAddress);
					pickUpAddressTextView.setSelected(true);
				}
				frontPickupAddress = frontAddress;
				pickupAddress = rearAddress;
				break;
			case "stepDropOffLocationFragment":
				TextView textViewDestinationAddress = (TextView) findViewById(R.id.textViewDestinationAddress);
				if (textViewDestinationAddress != null) {
					textViewDestinationAddress.setText(frontAddress);
					textViewDestinationAddress.setSelected(true);
				}
				frontDropoffAddress = frontAddress;
				dropoffAddress = rearAddress;
				break;
			case "stepsObtainCarFragment":
				if (!MapHandler.getInstance().isFlagDropOff()) {
					TextView pickUpAddressTextViewUP = (TextView) findViewById(R.id.textViewPickUpAddress);
					if (pickUpAddressTextViewUP != null) {
						pickUpAddressTextViewUP.setText(frontAddress);
						pickUpAddressTextViewUP.setSelected(true);
					}
				}
				frontPickupAddress = frontAddress;
				pickupAddress = rearAddress;
				break;
		}
		// The on-trip address helper always stores the result as the dropoff, whatever the main
		// step.
		if (isOnTripHelperAddressStep()) {
			TextView textViewDestinationAddress = (TextView) findViewById(R.id.textViewDestinationAddress);
			if (textViewDestinationAddress != null) {
				textViewDestinationAddress.setText(frontAddress);
				textViewDestinationAddress.setSelected(true);
			}
			frontDropoffAddress = frontAddress;
			dropoffAddress = rearAddress;
		}
	}
	public void resetMarkers(){
		MapHandler.getInstance().clearMapGently(actualMarkers);
		// Dropping the list makes the next paintCars clear the map and paint all new cars.
		actualMarkers = null;
		MapHandler.getInstance().setTemporalMarkers(null);
	}
	public void resetCars() {
		// Cars are only reloaded while no dropoff is chosen.
		if (!MapHandler.getInstance().isFlagDropOff()) {
			MapHandler.getInstance().executeGetArrayCars("MainActivity");
		}
	}
	public void resetCarMarkers(){
		resetMarkers();
		resetCars();
	}
	public void showPin(){
		// Also restores the normal pin image.
		if(findViewById(R.id.mainMarkerImageView)!=null){
			findViewById(R.id.mainMarkerImageView).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.mainMarkerImageView)).setImageResource(R.drawable.principal_marker);
		}
	}
	public void hidePin(){
		if(findViewById(R.id.mainMarkerImageView)!=null){
			findViewById(R.id.mainMarkerImageView).setVisibility(View.GONE);
		}
	}
	public void showMinutes(){
		if(timerCircle!=null){
			timerCircle.setVisibility(View.VISIBLE);
		}
	}
	public void hideMinutes(){
		if(timerCircle!=null){
			timerCircle.setVisibility(View.GONE);
		}
	}
	// Syncs the painted car markers with the latest car list
	public void paintCars() {
		if (paintFlag) {
			// First paint after a reset clears the whole map before painting the new list.
			if (actualMarkers == null) {
				if (mMap != null) mMap.clear();
				actualMarkers = MapHandler.getInstance().getNewMarkers();
				if (actualMarkers != null) {
					for (int i = 0; i < actualMarkers.size(); i++) {
						actualMarkers.get(i).setMarker(mMap, this);
					}
				}
			} else {
				try {
					// For every new car the stale markers are removed first, then that car is
					// painted if absent. Painted {A, B} and new {B, C}: A vanishes and B stays at
					// i = 0, and C is added at i = 1. An empty new list leaves the painted markers
					// as they are.
					for (int i = 0; i < MapHandler.getInstance().getNewMarkers().size(); i++) {
						// Remove the markers of cars that are no longer in the list
						List<Integer> toRemove = new ArrayList<>();
						for (int j = 0; j < actualMarkers.size(); j++) {
							boolean stillAvailable = false;
							for (int k = 0; k < MapHandler.getInstance().getNewMarkers().size(); k++) {
								if (actualMarkers.get(j).getParseCar().getObjectId()
										.contentEquals(MapHandler.getInstance().getNewMarkers().get(k)
										.getParseCar().getObjectId())) {
									stillAvailable = true;
								}
							}
							if (!stillAvailable) toRemove.add(j);
						}
						// Indices are removed from highest to lowest so earlier indices stay
						// valid; [0, 2] becomes [2, 0].
						Collections.sort(toRemove, Collections.reverseOrder());
						for (int j = 0; j < toRemove.size(); j++) {
							MapHandler.getInstance().vanishMarker(actualMarkers.get(toRemove.get(j)).getMarker(),
									1f, 0f, true);
							// intValue selects List.remove(int index); passing the Integer would
							// call remove(Object) instead.
							actualMarkers.remove(toRemove.get(j).intValue());
						}
						// Paint the car if it isn't on the map yet
						boolean alreadyPainted = false;
						for (int j = 0; j < actualMarkers.size(); j++) {
							if (MapHandler.getInstance().getNewMarkers().get(i).getParseCar()
									.getObjectId().contentEquals(actualMarkers.get(j).getParseCar().getObjectId())) {
								alreadyPainted = true;
								break;
							}
						}
						if (!alreadyPainted) {
							int size = actualMarkers.size();
							actualMarkers.add(MapHandler.getInstance().getNewMarkers().get(i));
							actualMarkers.get(size).setMarker(mMap, this);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					actualMarkers = null;
					MapHandler.getInstance().setTemporalMarkers(null);
					MapHandler.getInstance().executeGetArrayCars("MainActivity");
				}
			}
		}
	}
	public void showPromoCallout(final int titleId, final int messageId, @Nullable final String creditAmount){
		final CustomDialog customDialog = new CustomDialog(this);
		String messageBuffer = getString(messageId);
		// A non-null creditAmount marks success: the credit text is appended, the button only
		// closes and cancel is hidden. Null marks a failure whose button opens PromoCodeActivity.
		if (creditAmount != null) {
			messageBuffer += String.format(getString(R.string.promo_code_callout_success_message_credit), creditAmount);
		}
		customDialog.setMessageText(messageBuffer);
		customDialog.setTitleText(getString(titleId));
		if (creditAmount == null)customDialog.setPositiveButtonText(getString(R.string.promo_code_callout_intent_button));
		else customDialog.setPositiveButtonText(getString(R.string.promo_code_callout_ok_button));
		customDialog.setNegativeButtonText(getString(R.string.promo_code_callout_cancel_button));
		customDialog.createContent();
		if (creditAmount != null)customDialog.setNegativeButtonVisibility(View.GONE);
		else customDialog.setNegativeButtonVisibility(View.VISIBLE);
		customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				if (creditAmount == null) {
					Intent intent = new Intent(MainActivity.this, PromoCodeActivity.class);
					startActivity(intent);
				}
			}
		});
		customDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});
		customDialog.show();
		// The pending code is cleared as soon as any result dialog is shown.
		UserData.getInstance().setPendingPromoCode("");
	}

	@Override
	public void configPromoCallout(ArrayList message) {
		// The first element is the outcome; "exito" must carry the credit amount as the second
		// element.
		switch (message.get(0).toString()) {
			case "no existe":
				showPromoCallout(R.string.promo_code_callout_code_not_exists, R.string.promo_code_callout_signup_fail_message, null);
					break;
			case "expirado":
				showPromoCallout(R.string.promo_code_callout_code_expired, R.string.promo_code_callout_signup_fail_message, null);
					break;
			case "usado":
				showPromoCallout(R.string.promo_code_callout_used_title, R.string.promo_code_callout_signup_fail_message, null);
					break;
			case "exito":
				showPromoCallout(R.string.promo_code_callout_success_title, R.string.promo_code_callout_success_message, message.get(1).toString());
					break;
			default:
				showPromoCallout(R.string.promo_code_callout_cloud_fail_title, R.string.promo_code_callout_signup_cloud_fail_message, null);
					break;
		}
	}
	@Override
	public void toggleProgressDialog(boolean toggle) {
		if (toggle) showProgressDialog();
		else hideProgressDialog();
	}
	public void showProgressDialog() {
		progressDialog.show();
	}
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void setDriverCommunication(String driverId, boolean hasStartedTrip) {
		// An empty driver id changes nothing. Otherwise the trip poll stops, every channel except
		// the user's is dropped, the driver channel is subscribed, and polling resumes only before
		// the trip has started.
		if (driverId.isEmpty()) return;
		stopTripThread();
		unSubscribeToPastTripChannels();
		pubNubService.subscribe(driverId);
		if (!hasStartedTrip) startTripThread();
	}

	private void unSubscribeToPastTripChannels() {
		// With no bound service the service is bound again instead, so no channels are dropped in
		// that call.
		if (pubNubService != null) {
			for (String channel : pubNubService.getSubscribedChannels()) {
				if (!channel.contentEquals(ParseUser.getCurrentUser().getObjectId()))
					pubNubService.unsubscribe(channel);
			}
		} else executePubnubHandlerBackground();
	}

	public void hideKeyBoard(){
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	public void closeDialog(View v) {
		// The dialog is dismissed first, then its tag picks the follow-up: the time picker again
		// or a new network check.
		dialog.dismiss();
		if (dialog.getTag() == null) return;
		String tag = dialog.getTag();
		if (tag.contentEquals("dialog_hour_reservation")) showTimePicker();
		else if (tag.contentEquals("dialog_no_connection")) checkNetworkConnection();
	}
	public void setDrawerState(boolean isEnabled) {
		// Locks or unlocks the drawer and switches the indicator to match.
		if (isEnabled) {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			toggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED);
			toggle.setDrawerIndicatorEnabled(true);
		} else {
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			toggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			toggle.setDrawerIndicatorEnabled(false);
			toggle.syncState();
		}
		toggle.syncState();
	}
	public void setStatusBarColor(int color){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			int count = 0;
			// The system bar background flag is cleared only when both the new status bar colour
			// and the navigation bar are black; otherwise it is set so the colour applies.
			if(color == Color.BLACK && window.getNavigationBarColor() == Color.BLACK){
				window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				count++;
			}
			if(count==0) window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		}
	}
	public void morphPinMessage(float pinW, float pinH, boolean isTime, @Nullable final String message) {
		minLabel.setVisibility(View.INVISIBLE);
		// Target sizes are dp converted to px; at density 2, 45 dp gives 90.5 px and 200 dp gives
		// 400.5 px.
		final float width = pinW * scale + 0.5f;
		final float height = pinH * scale + 0.5f;
		final float spaceBtw = 7 * scale + 0.5f;
		final ViewGroup.LayoutParams timerLP = timerCircle.getLayoutParams();
		// Height and width animate separately in 150 ms, each writing into the shared layout
		// params.
		ValueAnimator heightAnimator = ValueAnimator.ofFloat(timerCircle.getHeight(), height);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float height = (float) animation.getAnimatedValue();
				timerLP.height = (int) height;
				timerCircle.setLayoutParams(timerLP);
			}
		});
		heightAnimator.setDuration(150);
		heightAnimator.setInterpolator(new AccelerateInterpolator());
		heightAnimator.start();
		if(isTime) textViewMinutes.setVisibility(View.VISIBLE);
		else textViewMinutes.setVisibility(View.GONE);
		ValueAnimator widthAnimator = ValueAnimator.ofFloat(timerCircle.getWidth(), width);
		widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float width = (float) animation.getAnimatedValue();
				timerLP.width = (int) width;
				timerCircle.setLayoutParams(timerLP);
			}
		});
		widthAnimator.setDuration(150);
		widthAnimator.setInterpolator(new AccelerateInterpolator());
		widthAnimator.start();
		widthAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationEnd(Animator animation) {
				// At the end the bubble is placed above the pin using MENU_VIEWPIN_POSITION,
				// showing "MIN" at 10 sp for time or the message at 14 sp.
				if(isTime){
					LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0,0,0,0);
					minLabel.setLayoutParams(params);
					timerCircle.setY(MENU_VIEWPIN_POSITION - timerCircle.getHeight() - spaceBtw);
					minLabel.setVisibility(View.VISIBLE);
					minLabel.setTextSize(10f);
					minLabel.setText("MIN");
					isShowNoCarsVisible = false;
				} else {
					LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0,0,0,0);
					minLabel.setLayoutParams(params);
					timerCircle.setY(MENU_VIEWPIN_POSITION - timerCircle.getHeight() - spaceBtw);
					minLabel.setVisibility(View.VISIBLE);
					minLabel.setTextSize(14f);
					minLabel.setText(message);
					isShowNoCarsVisible = true;
				}
			}
			@Override
			public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
	}
	public boolean getIsEmpresa() {
		return ISEMPRESA;
	}
	private void setIsEmpresa(boolean isEmpresa) {
		this.ISEMPRESA = isEmpresa;
	}
	public boolean getIsEmpresaPersonal() {
		return ISEMPRESAPERSONAL;
	}
	public void setIsEmpresaPersonal(boolean isEmpresaPersonal) {
		this.ISEMPRESAPERSONAL = isEmpresaPersonal;
	}
	private int getDrawableByCarCategory(String category) {
		// "eco" and "mkt" share the eco image; unknown categories keep CAR_DRAWABLE.
		int ret = CAR_DRAWABLE;
		switch (category) {
			case "car":
				ret = R.drawable.coches_city;
				break;
			case "eco":
			case "mkt":
				ret = R.drawable.coches_eco;
				break;
			case "suv":
				ret = R.drawable.coches_suv;
				break;
		}
		return ret;
	}


	// Trip flow

	private void hideShareTripButton() {
		// Stored share state and the button both switch off.
		sessionManager.setTripShareStatus(false);
		findViewById(R.id.shareTripButton).setVisibility(View.GONE);
	}

	public void executeUserStatusCloud() {
		CloudHandler.userStatusCloud();
	}

	public void showNoCarsDialog(){
		setUpDialog("", R.string.dialog_no_car_title,
				R.string.dialog_no_car_text, R.string.aceptar);
	}

	public void executeFinishTrip() {
		executeUserStatusCloud();
	}

	public void updateCarLocation(JSONObject json) {
		try {
			double currentTime = System.currentTimeMillis();
			// Gap in seconds since the last applied fix. startTime advances only when a fix is
			// applied, so at most one fix is applied every 9 s. For example, messages at
			// 1,000,000 ms, 1,005,000 ms and 1,010,000 ms: the third one is applied, 10 s after
			// the first. The first call after creation compares against 0, so it is always
			// applied.
			double elapsedTime = (currentTime - startTime) / 1000;
			if (elapsedTime > 9) {
				double lat = Double.parseDouble(json.get("lat").toString());
				double lon = Double.parseDouble(json.get("lon").toString());
				final LatLng loc = new LatLng(lat, lon);
				// The trip record is updated before the marker so later redraws start from the new
				// position.
				tripHandler.getTrip().setCarLocation(lat, lon);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The marker move is posted to the UI thread.
						MapHandler.getInstance().moveCar(driverMarker, loc, mMap);
					}
				});
				startTime = currentTime;
			}
		} catch (org.json.JSONException e) {
			e.printStackTrace();
		}
	}

	public void setTripStarting() {
		// Same guard as the "Abordo" status, so a repeated start does not rebuild the boarding UI.
		if(!onRouteOnBoardDoneFragment.OnBoardFlag) {
			setOnBoard();
			onRouteOnBoardDoneFragment.setOnBoardUiThread();
		}
	}

	public void setPanicAlertOnProcess() {
		// The fragment's panic presenter must exist; the state strings are passed to it unchanged.
		onRouteOnBoardDoneFragment.vibrateOnHelpReceived();
		onRouteOnBoardDoneFragment.panicButtonPresenter.setState("PANIC_BUTTON_STATE_CONFIRMED");
	}

	public void setPanicAlertFinished() {
		onRouteOnBoardDoneFragment.vibrateOnHelpReceived();
		onRouteOnBoardDoneFragment.panicButtonPresenter.setState("PANIC_BUTTON_STATE_HELP_FINISHED");
	}

	public void setLookingForDriver() {
		MapHandler.getInstance().setStep("OnRoute");
		selectPickUpLocationFragment = null;
		// The order fragment is created in its driver search form and replaces whatever panel is
		// shown.
		stepsObtainCarFragment = new StepsObtainCarFragment(true);
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragmentHolder, stepsObtainCarFragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void setTripNotification(String type) {
		TripFlowNotifications tripFlowNotifications = new TripFlowNotifications(this);
		String message = " " ;
		String driverName = "Tu conductor";
		if (tripHandler.getTrip() != null && tripHandler.getTrip().getCar() != null) {
			// First word of the driver's name, capitalised. Falls back to the generic label when
			// there is no trip or no car.
			driverName = Capitalizar(tripHandler.getTrip().getDriverName().split("\\s+")[0]);
		}
		// Types not listed keep the single-space message; the type itself is passed as the
		// notification's extra.
		switch (type) {
			case "FAILURE":
				tripFlowNotifications.setTitleText(getString(R.string.trip_notification_failure_title));
				message = getString(R.string.trip_notification_failure_message);
				break;
			case "OUT_OF_SERVICE_AREA":
				tripFlowNotifications.setTitleText(getString(R.string.long_distance_fee_notification_title));
				message = getString(R.string.long_distance_fee_notification_message);
				break;
			case "TRIP_ACCEPTED":
				message = driverName + getString(R.string.trip_notification_trip_accepted_message);
				break;
			case "TRIP_CANCELED_BY_DRIVER":
				message = driverName + getString(R.string.trip_notification_canceled_by_driver_message);
				break;
			case "LOOKING_FOR_DRIVER":
				message = getString(R.string.trip_notification_looking_for_driver_message);
				break;
		}
		tripFlowNotifications.setContentText(message);
		tripFlowNotifications.setExtraToPerform(type);
		tripFlowNotifications.createNotification();

	}


	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Keeps the fragment fields pointing at fragments the system reattaches, for example after
		// recreation.
		if (fragment instanceof SelectPickUpLocationFragment) selectPickUpLocationFragment = (SelectPickUpLocationFragment) fragment;
		else if (fragment instanceof StepsObtainCarFragment) stepsObtainCarFragment = (StepsObtainCarFragment) fragment;
		else if (fragment instanceof OnRouteOnBoardDoneFragment) onRouteOnBoardDoneFragment = (OnRouteOnBoardDoneFragment) fragment;
		else if (fragment instanceof FinishTripFragment) finishTripFragment = (FinishTripFragment) fragment;
	}

	@Override
	public void onCameraIdle() {
		// Only the pickup and dropoff steps geocode on idle, and only when no lookup is pending.
		if (!FETCHING_ADDRESS) {
			if (MapHandler.getInstance().getStep().contentEquals("setPickUpLocationFragment") ||
					MapHandler.getInstance().getStep().contentEquals("setPickUpLocationFragment") ||
					MapHandler.getInstance().getStep().contentEquals("stepDropOffLocationFragment")) {
				setAddress(GET_ADDRESS_FROM_DRAG_MAP);
			}
		}
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}
	@Override
	public void onConnectionSuspended(int i) {}
	@Override
	public void onMapClick(LatLng coord) {}
	public void showConfirmLongDistanceFee() {
		// While one dialog exists no second is created; resetMainActivity clears the field.
		if (confirmLonDistanceCallout != null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmLonDistanceCallout = new CustomDialog(MainActivity.this);
                confirmLonDistanceCallout.setTitleText(getString(R.string.long_distance_fee_callout_title));
                confirmLonDistanceCallout.setMessageText(getString(R.string.long_distance_fee_callout_message));
                confirmLonDistanceCallout.setNegativeButtonText(getString(R.string.long_distance_fee_callout_cancel_text));
                confirmLonDistanceCallout.setPositiveButtonText(getString(R.string.long_distance_fee_callout_accept_text));
                confirmLonDistanceCallout.createContent();
                confirmLonDistanceCallout.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accept confirms the longer distance and requests the car again; reject
                        // resets to pickup and clears the out-of-area flag.
                        confirmLonDistanceCallout.dismiss();
                        TripHandler.getInstance().setOutsideMaxUserDistance(true);
                        executeObtainCarOnOutOfServiceArea();
                    }
                });
                confirmLonDistanceCallout.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmLonDistanceCallout.dismiss();
                        resetMainActivity(true);
                        Order.getInstance().setOutOfServiceArea(false);
                    }
                });
                confirmLonDistanceCallout.show();
            }
        });
	}

	public void executeObtainCarOnOutOfServiceArea() {
		// The out-of-area flag is cleared right after the new car request.
		TripHandler.getInstance().obtainCar(true);
		Order.getInstance().setOutOfServiceArea(false);

	}

	public void setConfirmLongDistanceFee() {
		// Sends the request through a main-looper handler, so callers on any thread get the dialog
		// on the UI thread.
		confirmLongDistanceFeeHandler.obtainMessage(HANDLER_CONFIRM_LONG_DISTANCE_FEE, CONFIRM_LONG_DISTANCE_FEE).sendToTarget();
	}

	Handler confirmLongDistanceFeeHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message tripRequestConfirmationMsg) {
			if( tripRequestConfirmationMsg.what == HANDLER_CONFIRM_LONG_DISTANCE_FEE){
				showConfirmLongDistanceFee();
			}
		}
	};
	private void setTripOnStack() {
		// Mirrors the on-route setup: menu, pin and curtain are hidden, then the trip panel and
		// markers are drawn with the trip-on-stack step.
		hidePin();
		hideMinutes();
		hideMenuButton();
		curtain_loader.setAlpha(0);
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tripHandler.getTrip().getStartLocation(), MAP_ZOOM_IN));
		MapHandler.getInstance().setStep("trip_on_stack");
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		onRouteOnBoardDoneFragment = new OnRouteOnBoardDoneFragment();
		ft.replace(R.id.fragmentHolder, onRouteOnBoardDoneFragment);
		ft.commitAllowingStateLoss();
		setOnRoute("trip_on_stack");
	}
	private void createObtainCarCallOut(String message){
		// The Ok button closes the dialog and dismisses the spinner; the stored error message is
		// cleared once shown.
		final CustomDialog card_callout =  new CustomDialog(MainActivity.this);
		card_callout.setTitleText("");
		card_callout.setMessageText(message);
		card_callout.setNegativeButtonText(null);
		card_callout.setPositiveButtonText("Ok");
		card_callout.createContent();
		card_callout.positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				card_callout.dismiss();
				hideProgressDialog();
			}
		});
		card_callout.show();
		Order.getInstance().setObtainCarErrorMessage("");
	}
}
