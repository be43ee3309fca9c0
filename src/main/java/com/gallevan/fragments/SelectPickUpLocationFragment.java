/*
 * Drives the pickup-location screen: a floating panel of car-category buttons (eco, car, mkt), a
 * button that opens or closes that panel, and buttons to search an address, center on GPS and
 * confirm pickup. The fragment registers with the MapHandler singleton as a property listener.
 * When city features arrive, or when the activity is created, checkCity sorts the feature records
 * by distance to the map pin and uses the nearest one to decide which categories are shown, which
 * is selected and whether the panel animates in. The chosen category is written to MapHandler and
 * mirrored in selectedCar. All sizes are dp values multiplied by scale, which is only set in
 * onActivityCreated.
 */
package com.gallevan.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.activities.SearchPickUpActivity;
import com.gallevan.control.MapHandler;
import com.gallevan.models.CityFeatures;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for MapHandler property changes and handles every click on the screen itself, so one
 * onClick switch covers all seven clickable views.
 */
public class SelectPickUpLocationFragment extends Fragment implements PropertyChangeListener, View.OnClickListener {

    /**
     * Host context kept from onAttach, used for resource and drawable lookups.
     */
    Context context;
    /**
     * Measured in onActivityCreated so MainActivity can pad the map and pin by its natural height.
     */
    public LinearLayout innerWrapper;
    /**
     * Stays null unless the host is a MainActivity; onActivityCreated, the click handlers and the
     * icon callbacks all dereference it, so the host must be a MainActivity.
     */
    private MainActivity mainActivity;
    /**
     * Target panel width in pixels for the open animation. checkCity sets it to 62dp per visible
     * category, and setCategoryButtonSizeByPosition adjusts or recomputes it.
     */
    float pixelsforCatDisplay;
    int pastCategories;
    /**
     * Screen density used for every dp-to-pixel conversion, in the form (int)(dp * scale + 0.5f).
     * For example, 45dp at density 2.0 gives (int) 90.5, which is 90.
     */
    float scale;
    boolean curtainAnimated = false;
    /**
     * Number of category buttons the layout holds; checkCity resets the visible count to this
     * before hiding unavailable ones.
     */
    private static int DEFAULT_CATEGORIES_QUANTITY = 3;
    /**
     * Count of currently visible categories. Each unavailable category lowers it by one, with a
     * floor of 1, and a value of 1 makes the fragment skip the panel and use the main category.
     */
    int categoriesInCity = DEFAULT_CATEGORIES_QUANTITY;
    /**
     * Availability seen at the previous checkCity, by index: 0 eco, 1 car, 2 mkt. A difference
     * from the new flags is what triggers the panel animation.
     */
    private boolean[] categoriesAvailables;
    /**
     * Code 2 corresponds to the category string "car", not "city"; startCategorySelection switches
     * on these codes.
     */
    short selectedCar = 1; //1 is ECO, 2 is CITY, 3 is MARKETING
    // Fragment and related views
    LinearLayout wrapperLayout;
    RelativeLayout floatingPanelWrapper;
    LinearLayout floatingCarPanel;
    Button selectCategoryButton;
    Button ecoCategoryButton;
    Button cityCategoryButton;
    ImageButton mktCategoryButton;
    LinearLayout pickupLocationPanel;
    LinearLayout setGPSLocationButton;
    Button setPickupLocationButton;
    /**
     * Values for the type and isBtn parameters: false means the object is cast to ImageButton and
     * true means it is cast to Button.
     */
    private boolean IMAGEBUTTON = false;
    private boolean BUTTON = true;

    /**
     * Copied from the nearest city record's "marketing" flag; it controls whether the mkt button
     * is visible and whether its icons are downloaded.
     */
    private boolean marketingFlag = false;
    /**
     * The city's default category, used when the user has none and when only one category remains
     * visible.
     */
    private String mainCategory = "";
    /**
     * Marketing icons decoded from downloaded files. They are also stored in MapHandler's static
     * fields, and onActivityCreated copies them back from there so a new fragment instance can
     * reuse them.
     */
    private BitmapDrawable mktIconUnselectedDrawable = null;
    private BitmapDrawable mktIconSelectedDrawable = null;
    private BitmapDrawable mktIconConfirmationDrawable = null;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Stored before any view exists because onActivityCreated and checkCity read resources
        // through it.
        this.context = activity;

        if(activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Only inflates the layout; every view lookup waits for onViewCreated.
        return inflater.inflate(R.layout.fragment_select_pickup_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.wrapperLayout = (LinearLayout) view.findViewById(R.id.wrapperLayout);
        this.floatingPanelWrapper = (RelativeLayout) view.findViewById(R.id.floatingPanelWrapper);
        this.floatingCarPanel = (LinearLayout) view.findViewById(R.id.floatingCarPanel);

        this.innerWrapper = (LinearLayout) view.findViewById(R.id.innerWrapper);

        this.selectCategoryButton = (Button) view.findViewById(R.id.selectCategoryButton);
        this.ecoCategoryButton = (Button) view.findViewById(R.id.ecoCategoryButton);
        this.cityCategoryButton = (Button) view.findViewById(R.id.cityCategoryButton);
        this.mktCategoryButton =  (ImageButton) view.findViewById(R.id.mktCategoryButton);

        this.pickupLocationPanel = (LinearLayout) view.findViewById(R.id.pickupLocationPanel);
        this.setGPSLocationButton = (LinearLayout) view.findViewById(R.id.setGPSLocationButton);
        this.setPickupLocationButton = (Button) view.findViewById(R.id.setPickupLocationButton);

        // From here on, propertyChange receives MapHandler's events, including the city-features
        // result that drives checkCity.
        MapHandler.getInstance().setPropertyChangeListener(this); //Activa el listener en this
        // The array is sized from the count of 3, which is why checkCity can index 0 to 2
        // directly.
        categoriesAvailables = new boolean[categoriesInCity];
        for (int i = 0; i < categoriesInCity; i++) {
            categoriesAvailables[i] = false;
        }
        // The initial state is false, false, true, so the first checkCity animates whenever the
        // city differs from mkt-only. A city offering eco and car but no marketing differs at all
        // three indexes, for example.
        categoriesAvailables[categoriesInCity -1] = true;
        pastCategories = categoriesInCity;

        // Kept hidden until showFloatingCarPanel finds more than one category.
        floatingPanelWrapper.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before checkCity below, because every size computed there multiplies by scale.
        scale = context.getResources().getDisplayMetrics().density;
        MapHandler.getInstance().setContext(context);
        // The step value is what gates propertyChange; while a driver rating is pending the step
        // is left alone, so city-feature events do not re-run checkCity.
        if (!MapHandler.getInstance().getStep().contentEquals("STEP_TRIP_WAITING_FOR_RATE_DRIVER"))
            MapHandler.getInstance().setStep("setPickUpLocationFragment");

        mainActivity.setReservacionButton();

        // Reuses icons cached on MapHandler. Because loadMarketingCategoryImage skips the download
        // only when both of the first two icons are present, this avoids fetching them again.
        if (MapHandler.mktIconUnselectedDrawable != null ) {
            mktIconUnselectedDrawable = MapHandler.mktIconUnselectedDrawable;
        }
        if (MapHandler.mktIconSelectedDrawable != null ) {
            mktIconSelectedDrawable = MapHandler.mktIconSelectedDrawable;
        }
        // If no feature list exists yet but a pin does, a request is made and checkCity runs later
        // through propertyChange. Otherwise checkCity runs now, and it makes the request itself if
        // the list is still missing.
        if ( MapHandler.getInstance().getCityFeaturesArray() == null &&
                MapHandler.getPinLocation() != null ) {
            MapHandler.getInstance().getCityFeatures();
        } else {
            checkCity();
        }
        setOnClickListeners();
        if (MapHandler.getInstance().getmMap() != null) {
            // Measuring with zero specs (unspecified) gives the wrapper's natural height even
            // before layout, and MainActivity uses it for the initial pin and map padding.
            innerWrapper.measure(0,0);
            mainActivity.setInitialPinPads(innerWrapper.getMeasuredHeight());
            mainActivity.setPads(innerWrapper.getMeasuredHeight());
        }
    }

    private  void  setOnClickListeners() {
        // Every listener is this fragment, so all clicks funnel into the id switch in onClick.
        selectCategoryButton.setOnClickListener(this);
        ecoCategoryButton.setOnClickListener(this);
        cityCategoryButton.setOnClickListener(this);
        mktCategoryButton.setOnClickListener(this);
        setPickupLocationButton.setOnClickListener(this);
        setGPSLocationButton.setOnClickListener(this);
        pickupLocationPanel.setOnClickListener(this);
    }

    /**
     * Called when the value of an observed property changes.
     *
     * @param evt The property change event object that describes the event source
     *            and the property that has changed.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // toString is called on the new value, so every event delivered here must carry a non-null
        // new value.
        String propertyName = evt.getPropertyName();
        String propertyValue = evt.getNewValue().toString();
        // Only a successful "cityFeatures" event counts, and only while this fragment is the
        // active step.
        if (propertyName.contentEquals("cityFeatures") && propertyValue.contentEquals("success") &&
                MapHandler.getInstance().getStep().contentEquals("setPickUpLocationFragment")) {
            checkCity();
        }
    }

    /**
     * Hides or shows the LinearLayout that wraps the given button, so every category button's
     * parent must be a LinearLayout. The type flag says whether to cast the button to Button or
     * ImageButton.
     */
    public void setCategoryButtonVisibility(boolean status, Object button, boolean type,
                                            String buttonType) {
        if (!status) {
            // One fewer visible category for each unavailable one, never below 1. With all three
            // unavailable the count stays at 1 and showFloatingCarPanel falls back to the main
            // category.
            categoriesInCity--;
            if (categoriesInCity < 1)
                categoriesInCity = 1;

            // If the category being hidden is the current one, the category is cleared and
            // checkCity runs again. That nested run picks the main category and redoes all three
            // visibility calls, so this call returns without hiding anything itself.
            if (MapHandler.getInstance().getCarCategory().contentEquals(buttonType)) {
                MapHandler.getInstance().setCarCategory("");
                checkCity();
                return;
            }
        }

        if (type) {
            if (!status) {
                LinearLayout llp = (LinearLayout) ((Button) button).getParent();
                llp.setVisibility(View.GONE);
            } else {
                LinearLayout llp = (LinearLayout) ((Button) button).getParent();
                llp.setVisibility(View.VISIBLE);
            }
        } else {
            if (!status) {
                LinearLayout llp = (LinearLayout) ((ImageButton) button).getParent();
                llp.setVisibility(View.GONE);
            } else {
                LinearLayout llp = (LinearLayout) ((ImageButton) button).getParent();
                llp.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set button size to 45x30, or 28x28 for image buttons
     *
     * @param button Button Object
     */
    public void setLayoutParams(Object button, boolean type) {

        // Convert dps to pixels
        int lpDimen4Width = (int) (45 * scale + 0.5f);
        // Unselected buttons are 45x30dp. This undoes the 55dp size that setSelectedCar gives the
        // previously selected button.
        int lpDimen4Height = (int) (30 * scale + 0.5f);

        // Image buttons are square: 28dp at density 3.0 gives (int) 84.5, which is 84 pixels.
        int lpDimen4WidthImg = (int) (28 * scale + 0.5f);
        int lpDimen4HeightImg = (int) (28 * scale + 0.5f);

        if (type) {
            Button btn = (Button) button;
            ViewGroup.LayoutParams layoutParams = btn.getLayoutParams();
            layoutParams.width = lpDimen4Width;
            layoutParams.height = lpDimen4Height;

            btn.setLayoutParams(layoutParams);
        } else {
            ImageButton ibtn = (ImageButton) button;
            ViewGroup.LayoutParams layoutParams = ibtn.getLayoutParams();
            layoutParams.width = lpDimen4WidthImg;
            layoutParams.height = lpDimen4HeightImg;

            ibtn.setLayoutParams(layoutParams);
        }
    }

    /**
     * Picks the nearest city record, applies its default or the current category, shows only the
     * categories it offers, animates the panel when availability changed, and starts the car fetch
     * and curtain when the curtain flag is off.
     */
    public void checkCity() {

        String category = MapHandler.getInstance().getCarCategory();
        ArrayList cityFeaturesArray = MapHandler.getInstance().getCityFeaturesArray();
        ParseObject po;
        if (cityFeaturesArray != null) {

            if (MapHandler.getPinLocation() != null) {
                try {
                    // Sorts nearest first using whole-kilometre distances from the pin, so index 0
                    // is treated as the pin's city. Without a pin the list keeps its current
                    // order.
                    Collections.sort(cityFeaturesArray, new CustomComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                    Collections.sort(cityFeaturesArray, new CustomComparator());
                }
            }
            // The list must hold at least one record, since the first element is read without a
            // check.
            po = (ParseObject) cityFeaturesArray.get(0);
            if (MapHandler.getPinLocation() != null) {
                ParseGeoPoint pin = new ParseGeoPoint(MapHandler.getPinLocation().latitude, MapHandler.getPinLocation().longitude);
                Double minDistance = po.getParseGeoPoint("center").distanceInKilometersTo(pin);
            }

            // The rest of the method runs only when the current car category string differs from
            // the record's "city" string.
            if (!category.contentEquals(po.getString("city"))) {
                // The record must actually be a CityFeatures instance, or this cast fails.
                CityFeatures cFeatures = (CityFeatures) po;

                // Get if marketing feature is present
                marketingFlag = cFeatures.getBoolean("marketing");
                // Icons are fetched only for cities that offer marketing.
                if ( marketingFlag ) {
                    // Load images
                    loadMarketingCategoryImage(cFeatures);
                }

                // Get main category
                mainCategory = cFeatures.getMainCategory();

                // A category the user has already chosen is kept; an empty one falls back to the
                // city default.
                if (MapHandler.getInstance().getCarCategory().contentEquals("")) {
                    category = cFeatures.getMainCategory();
                } else {
                    category = MapHandler.getInstance().getCarCategory();
                }


                MapHandler.getInstance().setCarCategory(category);
                // The selected button grows to 55dp and the other two return to their small sizes
                // and normal icons. A category string other than the three cases matches nothing
                // and leaves the buttons as they are.
                switch (category) {
                    case "eco":
                        selectedCar = 1;
                        setSelectedCar(ecoCategoryButton, "eco", BUTTON);
                        cityCategoryButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.city));
                        // Marketing
                        if ( mktIconUnselectedDrawable != null )
                            mktCategoryButton.setBackgroundDrawable(mktIconUnselectedDrawable);
                        setLayoutParams(cityCategoryButton, BUTTON);
                        setLayoutParams(mktCategoryButton, IMAGEBUTTON);
                        break;
                    case "car":
                        selectedCar = 2;
                        setSelectedCar(cityCategoryButton, "car", BUTTON);
                        ecoCategoryButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.eco));
                        // Marketing
                        if ( mktIconUnselectedDrawable != null )
                            mktCategoryButton.setBackgroundDrawable(mktIconUnselectedDrawable);
                        setLayoutParams(ecoCategoryButton, BUTTON);
                        setLayoutParams(mktCategoryButton, IMAGEBUTTON);
                        break;
                    case "mkt":
                        selectedCar = 3;
                        setSelectedCar(mktCategoryButton, "mkt", IMAGEBUTTON);
                        ecoCategoryButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.eco));
                        cityCategoryButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.city));
                        setLayoutParams(ecoCategoryButton, BUTTON);
                        setLayoutParams(cityCategoryButton, BUTTON);
                        break;
                }

                // Reset number of categories
                categoriesInCity = DEFAULT_CATEGORIES_QUANTITY;

                // Manage button visibility by category
                setCategoryButtonVisibility(cFeatures.getBoolean("eco"), ecoCategoryButton, BUTTON, "eco");
                setCategoryButtonVisibility(cFeatures.getBoolean("car"), cityCategoryButton, BUTTON, "car");
                // Marketing visibility follows the record's "marketing" flag, the same value that
                // decided the icon download.
                setCategoryButtonVisibility(marketingFlag, mktCategoryButton, IMAGEBUTTON, "mkt");

                // Animate in if previously was NOT avaible
                pixelsforCatDisplay = (62 * categoriesInCity *scale) + 0.5f;
                // Compared before the array is overwritten below, so the panel animates only when
                // availability changed since the last check.
                if (categoriesAvailables[0] != cFeatures.getBoolean("eco") ||
                        categoriesAvailables[1] != cFeatures.getBoolean("car") ||
                        categoriesAvailables[2] != marketingFlag) {
                    showFloatingCarPanel();
                }
                categoriesAvailables[0] = cFeatures.getBoolean("eco");
                categoriesAvailables[1] = cFeatures.getBoolean("car");
                categoriesAvailables[2] = marketingFlag;

                // When the curtain flag is off, the pin is shown, cars are fetched for the current
                // category and the curtain is hidden after a 400 ms delay.
                if (!MapHandler.getInstance().isCurtainFlag()) {
                    mainActivity.showPinAndTimer(true);
                    mainActivity.resetPinResource();
                    MapHandler.getInstance().executeGetArrayCars("MainActivity");
                    Timer t = new Timer();

                    // The TimerTask runs on the Timer's own thread, not the main thread. A failure
                    // inside it is printed and still marks the curtain as animated.
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                mainActivity.initCurtainHidden();
                            } catch (Exception e) {
                                e.printStackTrace();
                                curtainAnimated = true;
                            }
                        }

                    }, 400);

                    // Set as soon as the task is scheduled, not when it actually runs.
                    curtainAnimated = true;
                }
            }
        } else {
            // With no feature list a request is made; checkCity runs again when propertyChange
            // reports success.
            MapHandler.getInstance().getCityFeatures();
        }
    }

    /**
     * Starts up to three independent background downloads, one for each icon file present on the
     * record. Each callback decodes the bytes into a drawable and stores it both here and in
     * MapHandler's static field. Only the unselected icon is applied to the button right away; the
     * other two are used later.
     */
    public void loadMarketingCategoryImage ( CityFeatures cFeatures ) {

        // Skips the downloads when either of the first two icons is already loaded, for example
        // after onActivityCreated copied them from MapHandler.
        if (mktIconUnselectedDrawable == null && mktIconSelectedDrawable == null) {

            if ( cFeatures.getParseFile("mktIconUnselected") != null )
                cFeatures.getParseFile("mktIconUnselected").getDataInBackground(new GetDataCallback() {
                    public void done(byte[] data, ParseException e) {
                        // Only the data is checked; on a failed download the data is null and the
                        // error is ignored.
                        if (data != null) {
                            try {
                                Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
                                mktIconUnselectedDrawable = new BitmapDrawable(mainActivity.getResources(), img);
                                MapHandler.mktIconUnselectedDrawable = mktIconUnselectedDrawable;
                                mktCategoryButton.setBackground(mktIconUnselectedDrawable);
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                    }
                });

            if ( cFeatures.getParseFile("mktIconSelected") != null )
                cFeatures.getParseFile("mktIconSelected").getDataInBackground(new GetDataCallback() {
                    public void done(byte[] data, ParseException e) {
                        if (data != null) {
                            try {
                                Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
                                // The selected icon is not applied here; setSelectedCar uses it
                                // the next time mkt is selected.
                                mktIconSelectedDrawable = new BitmapDrawable(mainActivity.getResources(), img);
                                MapHandler.mktIconSelectedDrawable = mktIconSelectedDrawable;
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                    }
                });

            if ( cFeatures.getParseFile("mktIconConfirmation") != null )
                cFeatures.getParseFile("mktIconConfirmation").getDataInBackground(new GetDataCallback() {
                    public void done(byte[] data, ParseException e) {
                        if (data != null) {
                            try {
                                Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);
                                mktIconConfirmationDrawable = new BitmapDrawable(mainActivity.getResources(), img);
                                MapHandler.mktIconConfirmationDrawable = mktIconConfirmationDrawable;
                            } catch (Exception error) {
                                error.printStackTrace();
                            }
                        }
                    }
                });
        }

    }

    /**
     * Records the category in MapHandler, sizes the button to 55dp square (110 pixels at density
     * 2.0) and gives it the selected look. The "car", "eco" and default cases always cast to
     * Button, so those must be Buttons.
     */
    public void setSelectedCar(Object button, String type, boolean isBtn) {

        MapHandler.getInstance().setCarCategory(type);

        ViewGroup.LayoutParams layoutParams;

        if ( isBtn )
            layoutParams = ((Button) button).getLayoutParams();
        else
            layoutParams = ((ImageButton) button).getLayoutParams();

        // Convert dps to pixels
        int sizeinDp = (int) (55 * scale + 0.5f);

        layoutParams.width = sizeinDp;
        layoutParams.height = sizeinDp;

        if ( isBtn )
            ((Button) button).setLayoutParams(layoutParams);
        else
            ((ImageButton) button).setLayoutParams(layoutParams);

        // Eco runs "centro" then "start", and mkt runs "centro" then "end". "centro" sets the
        // margins of both outer wrappers, and the second call then overrides the side of the
        // selected button.
        switch(type) {
            case "car":
                ((Button) button).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.city_selected));
                setCategoryButtonSizeByPosition("centro");
                break;
            case "eco":
                ((Button) button).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.eco_selected));
                setCategoryButtonSizeByPosition("centro");
                setCategoryButtonSizeByPosition("start");
                break;
            case "mkt":
                // Until the selected mkt icon has downloaded, choosing mkt only resizes the button
                // and leaves the margins unchanged.
                if ( mktIconSelectedDrawable != null ) {
                    if ( isBtn )
                        ((Button) button).setBackgroundDrawable(mktIconSelectedDrawable);
                    else
                        ((ImageButton) button).setBackgroundDrawable(mktIconSelectedDrawable);
                    setCategoryButtonSizeByPosition("centro");
                    setCategoryButtonSizeByPosition("end");
                }
                break;
            default:
                ((Button) button).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.hidecarsbtn));
                break;
        }

    }

    /**
     * Sets the margins and the 60dp height of the wrappers around the eco and mkt buttons, using a
     * 5dp inner gap and a 10dp outer gap, and adjusts the panel target width.
     */
    public void setCategoryButtonSizeByPosition(String position) {

        int buttonMarginOld = (int) (5 * scale + 0.5f);
        int buttonMargin = (int) (10 * scale + 0.5f);
        int lpDimen4Height = (int) (60 * scale + 0.5f);

        if (position.contentEquals("start")) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, buttonMarginOld, 0);
            layoutParams.height = lpDimen4Height;
            LinearLayout ecoLayout = (LinearLayout) ecoCategoryButton.getParent();
            ecoLayout.setLayoutParams(layoutParams);

            // The width gains or loses one 10dp margin depending on how the visible count compares
            // with 3.
            if (categoriesInCity > DEFAULT_CATEGORIES_QUANTITY) pixelsforCatDisplay -= buttonMargin;
            if (categoriesInCity <= DEFAULT_CATEGORIES_QUANTITY) pixelsforCatDisplay += buttonMargin;
        }

        if (position.contentEquals("end")) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(buttonMarginOld, 0, 0, 0);
            layoutParams.height = lpDimen4Height;
            LinearLayout mktLayout = (LinearLayout) mktCategoryButton.getParent();
            mktLayout.setLayoutParams(layoutParams);
        }

        if (position.contentEquals("centro")) {
            if (categoriesInCity > DEFAULT_CATEGORIES_QUANTITY) pixelsforCatDisplay -= buttonMargin;
            if (categoriesInCity <= DEFAULT_CATEGORIES_QUANTITY) pixelsforCatDisplay += buttonMargin;
            // Replaces the adjustments above with a per-button width rounded before multiplying.
            // At density 1.5, 62dp gives 93, so three categories give 279, while checkCity's
            // formula gives 279.5.
            pixelsforCatDisplay = (int) (62 * scale + 0.5f) * categoriesInCity;
            // Fits the mkt icon inside the button at whatever size it currently has.
            mktCategoryButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            LinearLayout.LayoutParams layoutParamsOld = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsOld.setMargins(buttonMargin, 0, buttonMarginOld, 0);
            layoutParamsOld.height = lpDimen4Height;
            LinearLayout ecoLayoutOld = (LinearLayout) ecoCategoryButton.getParent();
            ecoLayoutOld.setLayoutParams(layoutParamsOld);

            LinearLayout.LayoutParams layoutParambtnmkt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParambtnmkt.setMargins(buttonMargin, 0, 0, 0);
            layoutParambtnmkt.height = lpDimen4Height;
            LinearLayout mktLayout = (LinearLayout) mktCategoryButton.getParent();
            mktLayout.setLayoutParams(layoutParambtnmkt);
        }
    }

    /**
     * Show pad with animation
     */
    public void showFloatingCarPanel() {

        try {
            if (categoriesInCity > 1) {
                floatingPanelWrapper.setVisibility(View.VISIBLE);
                // The panel starts transparent and each animation frame raises its alpha by 0.1.
                floatingPanelWrapper.setAlpha(0f);
                // The toggle button shrinks to 20dp and shows the hide icon while the panel is
                // open.
                ViewGroup.LayoutParams layoutParams = selectCategoryButton.getLayoutParams();
                layoutParams.width = (int) (20 * scale + 0.5f);
                layoutParams.height = (int) (20 * scale + 0.5f);
                selectCategoryButton.setLayoutParams(layoutParams);
                selectCategoryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.hidecarsbtn));

                // The width grows from the panel's last measured width to pixelsforCatDisplay over
                // 300 ms, with the layout params rewritten on every frame.
                ValueAnimator anim = ValueAnimator.ofFloat(floatingPanelWrapper.getMeasuredWidth(), pixelsforCatDisplay);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float width = (Float) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = floatingPanelWrapper.getLayoutParams();
                        layoutParams.width = (int) width;
                        float alpha = floatingPanelWrapper.getAlpha();
                        floatingPanelWrapper.setAlpha(alpha + 0.1f);
                        floatingPanelWrapper.setLayoutParams(layoutParams);
                    }
                });
                anim.setDuration(300);

                anim.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Forces the panel fully opaque, whatever number of frames the step-wise
                        // fade managed.
                        floatingPanelWrapper.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            } else {
                floatingPanelWrapper.setVisibility(View.GONE);
                // The only category left becomes the current one, and its selected icon is put on
                // the toggle button, since the panel stays hidden.
                MapHandler.getInstance().setCarCategory(mainCategory);
                switch (mainCategory) {
                    case "eco":
                        selectedCar = 1;
                        setSelectedCar(selectCategoryButton, "eco", BUTTON);
                        break;
                    case "car":
                        selectedCar = 2;
                        setSelectedCar(selectCategoryButton, "car", BUTTON);
                        break;
                    case "mkt":
                        selectedCar = 3;
                        setSelectedCar(selectCategoryButton, "mkt", BUTTON);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide pad with animation
     */
    public void hideFloatingCarPanel() {

        ValueAnimator anim = ValueAnimator.ofInt(floatingPanelWrapper.getMeasuredWidth(), 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int width = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = floatingPanelWrapper.getLayoutParams();
                layoutParams.width = width;
                float alpha = floatingPanelWrapper.getAlpha();
                floatingPanelWrapper.setAlpha(alpha - 0.1f);
                floatingPanelWrapper.setLayoutParams(layoutParams);
            }
        });
        anim.setDuration(150);
        anim.start();
    }

    /**
     * The null check allows calls before onViewCreated has bound the button. When disabled, the
     * button shows at 30% opacity and ignores clicks.
     */
    public void setPickupLocationButtonStatus(boolean enabled) {
        if(setPickupLocationButton != null) {
            setPickupLocationButton.setAlpha(enabled ? 1.0f : 0.3f);
            setPickupLocationButton.setClickable(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id to the toggle, the three category selections,
        // address search, GPS centering or confirmation.
        switch(v.getId()) {
            case R.id.selectCategoryButton:
                startCategorySelection(v);
                break;
            // The category is selected before the markers are cleared, so the car fetch that
            // follows redraws cars for the new category only.
            case R.id.ecoCategoryButton:
                hideFloatingCarPanel();
                selectEcoCategory();
                mainActivity.resetCarMarkers();
                break;
            case R.id.cityCategoryButton:
                hideFloatingCarPanel();
                selectCityCategory();
                mainActivity.resetCarMarkers();
                break;
            case R.id.mktCategoryButton:
                hideFloatingCarPanel();
                selectMarketingCategory();
                mainActivity.resetCarMarkers();
                break;
            case R.id.pickupLocationPanel:
                showSearchPickUpActivity();
                break;
            case R.id.setGPSLocationButton:
                // Delegates camera positioning to the host activity.
                mainActivity.locateCamera();
                break;
            case R.id.setPickupLocationButton:
                // Confirming hands over to the host activity's next step.
                mainActivity.stepsObtainCarFragment();
                break;
        }
    }

    /**
     * Does nothing when only one category is visible. Otherwise it opens the panel if its width is
     * 0 or less, highlighting the button that matches selectedCar and showing the hide icon on the
     * toggle; if the panel is open it closes it and shows the current category's selected icon on
     * the toggle.
     */
    private void startCategorySelection(View v) {
        if (categoriesInCity > 1) {
            if (floatingPanelWrapper.getLayoutParams().width <= 0) {
                showFloatingCarPanel();
                switch (selectedCar) {
                    case 1:
                        setSelectedCar(ecoCategoryButton, "eco", true);
                        break;
                    case 2:
                        setSelectedCar(cityCategoryButton, "car", true);
                        break;
                    case 3:
                        setSelectedCar(mktCategoryButton,"mkt", false);
                        break;
                }

                // Re-applies the 20dp size and hide icon to the clicked toggle, after
                // setSelectedCar has changed sizes during the switch.
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.width = (int) (20 * scale + 0.5f);
                layoutParams.height = (int) (20 * scale + 0.5f);
                v.setLayoutParams(layoutParams);
                v.setBackgroundDrawable(getResources().getDrawable(R.drawable.hidecarsbtn));
            } else {
                hideFloatingCarPanel();

                // The selected category's icon is drawn on the toggle button, so the closed panel
                // still shows the current choice.
                switch (selectedCar) {
                    case 1:
                        setSelectedCar(selectCategoryButton, "eco", true);
                        break;
                    case 2:
                        setSelectedCar(selectCategoryButton, "car", true);
                        break;
                    case 3:
                        setSelectedCar(selectCategoryButton, "mkt", true);
                        break;
                }
            }
        }
    }

    /**
     * Puts every category button back to its unselected icon. The mkt button gets the downloaded
     * icon, so it has no background until that icon has loaded.
     */
    private void clearCategoryImages() {
        ecoCategoryButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.eco));
        cityCategoryButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.city));

        // Before the unselected mkt icon has loaded, this passes null and leaves the mkt button
        // without a background.
        mktCategoryButton.setBackgroundDrawable(mktIconUnselectedDrawable);
    }

    /**
     * Selects eco: it sets code 1, resets the icons, stores the category, requests cars, shows eco
     * on the toggle, shrinks the other two buttons and sets the standard confirm label.
     */
    private void selectEcoCategory() {
        selectedCar = 1;
        clearCategoryImages();
        MapHandler.getInstance().setCarCategory("eco");
        MapHandler.getInstance().executeGetArrayCars("CategorySelector");

        setSelectedCar(selectCategoryButton, "eco", true);
        setLayoutParams(cityCategoryButton, true);
        setLayoutParams(mktCategoryButton, false);

        setPickupLocationButton.setText(getString(R.string.pasaPorMi));
    }

    private void selectCityCategory() {
        selectedCar = 2;
        clearCategoryImages();
        MapHandler.getInstance().setCarCategory("car");
        MapHandler.getInstance().executeGetArrayCars("CategorySelector");

        setSelectedCar(selectCategoryButton, "car", true);
        setLayoutParams(ecoCategoryButton, true);
        setLayoutParams(mktCategoryButton, false);

        setPickupLocationButton.setText(getString(R.string.pasaPorMi));
    }

    /**
     * Same sequence as the eco and car paths, except that marketing uses a different confirm label
     * string.
     */
    private void selectMarketingCategory() {
        selectedCar = 3;
        clearCategoryImages();
        MapHandler.getInstance().setCarCategory("mkt");

        MapHandler.getInstance().executeGetArrayCars("CategorySelector");

        setSelectedCar(selectCategoryButton, "mkt", true);
        setLayoutParams(ecoCategoryButton, true);
        setLayoutParams(cityCategoryButton, true);

        setPickupLocationButton.setText(getString(R.string.pedidoPunto));
    }

    private void showSearchPickUpActivity( ) {
        // The search screen is started from the host activity, not from this fragment.
        Intent searchActivity = new Intent(mainActivity, SearchPickUpActivity.class);
        mainActivity.startActivity(searchActivity);
    }

    /**
     * Class used to compare distance basis.
     */
    private class CustomComparator implements Comparator<ParseObject> {
        // Sorting method

        public int compare(ParseObject object1, ParseObject object2) {
            // Returns the difference in whole kilometres from the pin, so a negative value puts
            // object1 first.
            int c = 0;

            // With no pin every pair compares equal, and because Collections.sort is stable the
            // list keeps its current order.
            if (MapHandler.getPinLocation() != null) {
                ParseGeoPoint pin = new ParseGeoPoint(MapHandler.getPinLocation().latitude, MapHandler.getPinLocation().longitude);

                // Each distance is truncated before subtracting. For example, 12.7 km and 3.4 km
                // give 12 - 3 = 9, so object2 sorts first, and 3.9 km against 3.2 km ties at 3.
                c = (int) object1.getParseGeoPoint("center").distanceInKilometersTo(pin) - (int) object2.getParseGeoPoint("center").distanceInKilometersTo(pin);

            }
            return c;
        }
    }

}
