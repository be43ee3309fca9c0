/*
 * Runs the ride-request panel: it shows the pickup and destination, the chosen payment method and
 * any balance, and a main button whose label and action depend on the category, the drop-off and
 * reservation flags, and a shared step string. State is shared through singletons: MapHandler
 * holds the step, category and addresses, TripHandler holds the order being built, and
 * PaymentHandler holds the stored method and balance. onAttach must set mainActivity and
 * onViewCreated must bind the views and create the handlers before onActivityCreated, which uses
 * both. In looking-for-driver mode the panel turns into a waiting view with an animated bar and a
 * cancel row.
 */
package com.gallevan.fragments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.transition.TransitionSet;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.contract.DynamicFaresContract;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PaymentHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.models.Order;
import com.gallevan.models.UserData;
import com.gallevan.presenter.DynamicFarePresenter;
import com.gallevan.storedata.SessionManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.model.LatLng;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the dynamic-fare view so DynamicFarePresenter can show or hide the fare announcement.
 * Implements View.OnClickListener only for the cancel row; every other view gets its own anonymous
 * listener.
 */
public class StepsObtainCarFragment extends Fragment implements DynamicFaresContract.View, View.OnClickListener{
    MainActivity mainActivity;
    TripHandler tripHandler;
    LinearLayout PromoCodeDescriptor;
    LinearLayout PaymentDescriptor;
    TextView textViewPickUpAddress;
    TextView textViewDestinationAddress;
    LinearLayout setPayment;
    LinearLayout setPromoCode;
    TextView  setDestinoBtn;
    LinearLayout rowPartida;
    TextView lblDestinoDescritor;
    TextView lblPizzaPrice;
    TextView lblPizzaDescriptor;
    LinearLayout lineunderoptions;
    LinearLayout rowDestino;
    LinearLayout rowPedido;
    RelativeLayout viajeNoRespondidoPanel;
    TextView txtCaptionViajeNoRepondido;
    ImageView imageViewPaymentMethod;
    Button btnCategory;
    View progressLine;
    RelativeLayout topOptionsSelection;
    ViewGroup  stepsObtainLinear;
    PaymentHandler paymentHandler;
    LinearLayout linearCancel;
    LinearLayout textViewDynamicFareAnnouncement;
    TextView lblmetodopago;
    TransitionSet transitionSet;
    /**
     * Set to true by each payment routine and by setMethod, and to false by resetPayment.
     */
    Boolean paymentSetted = false;
    DynamicFarePresenter dynamicFarePresenter;
    /**
     * Display density, set in onActivityCreated. Sizes in dp become pixels as (int)(dp * scale +
     * 0.5f), so 50dp at density 2.0 gives 100px. It stays 0 until then, which would collapse those
     * sizes to 0.
     */
    float scale;
    private SessionManager sessionManager;
    /**
     * Chooses in onActivityCreated between the waiting view and the options panel. The no-arg
     * constructor leaves it false.
     */
    private boolean lookingForDriver = false;
    /**
     * Created only in showLookingForDriver. It repeats forever, so onDestroyView has to cancel it.
     */
    private ValueAnimator progressAnimator;


    public StepsObtainCarFragment(){

    }

    /**
     * Lint expects fragments to have only a no-arg constructor, because the framework recreates
     * them through it. This flag is not kept in the arguments bundle, so a recreated instance
     * starts with false.
     */
    @SuppressLint("ValidFragment")
    public StepsObtainCarFragment(boolean lookingForDriver){
        this.lookingForDriver = lookingForDriver;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_steps_obtain_car_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view field is bound here. onActivityCreated runs later and dereferences these
        // fields without null checks.
        setDestinoBtn = (TextView) view.findViewById(R.id.setDestinobtn);
        rowPartida = (LinearLayout) view.findViewById(R.id.rowPartida);
        rowDestino = (LinearLayout) view.findViewById(R.id.rowDestino);
        rowPedido = (LinearLayout) view.findViewById(R.id.rowPedido);
        stepsObtainLinear = (ViewGroup) view.findViewById((R.id.stepsObtainLinear));
        topOptionsSelection = (RelativeLayout) view.findViewById((R.id.topOptionsSelection));
        lblDestinoDescritor= (TextView) view.findViewById(R.id.lblDestinoDescritor);
        lblPizzaPrice = (TextView) view.findViewById(R.id.lblPizzaPrice);
        lblPizzaDescriptor = (TextView) view.findViewById(R.id.lblPizzaDescriptor);
        viajeNoRespondidoPanel = (RelativeLayout) view.findViewById(R.id.viajeNoRespondidoPanel);
        txtCaptionViajeNoRepondido= (TextView)view.findViewById(R.id.txtCaptionViajeNoRepondido);
        progressLine= view.findViewById(R.id.progressLine);
        linearCancel= (LinearLayout) view.findViewById(R.id.linearCancel); 
        textViewDynamicFareAnnouncement = (LinearLayout)view.findViewById(R.id.textViewDynamicFareAnnouncement);
        textViewPickUpAddress= (TextView)view.findViewById(R.id.textViewPickUpAddress);
        textViewDestinationAddress= (TextView)view.findViewById(R.id.textViewDestinationAddress);
        lblmetodopago = (TextView)view.findViewById(R.id.lblmetodopago);
        PromoCodeDescriptor = (LinearLayout)view.findViewById(R.id.PromoCodeDescriptor);
        PaymentDescriptor = (LinearLayout)view.findViewById(R.id.PaymentDescriptor);
        setPromoCode= (LinearLayout) view.findViewById(R.id.setPromoCode);
        setPayment = (LinearLayout) view.findViewById(R.id.setPayment);
        lineunderoptions= (LinearLayout)view.findViewById(R.id.lineunderoptions);
        imageViewPaymentMethod = (ImageView)view.findViewById(R.id.imageViewPaymentMethod);
        btnCategory = (Button) view.findViewById(R.id.btnCategory);
        // These handlers are process-wide singletons shared with the activity. The presenter gets
        // this fragment as its view.
        tripHandler = TripHandler.getInstance();
        paymentHandler =  PaymentHandler.getInstance();
        dynamicFarePresenter = new DynamicFarePresenter(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animator is null unless the waiting view was shown. Cancelling it stops an infinite
        // repeat that would keep setting layout params on a view that is gone.
        if(progressAnimator != null){
            progressAnimator.cancel();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The density is read first because showOptionsPanel and the other layout routines called
        // below need scale.
        scale = mainActivity.getResources().getDisplayMetrics().density;
        // The step string works as a shared state flag, and the click handlers here read it when a
        // click happens. Later calls may replace it: setPinDestination sets
        // stepDropOffLocationFragment and showLookingForDriver sets OnRoute.
        MapHandler.getInstance().setStep("stepsObtainCarFragment");
        paymentHandler.getBalanceFunction();
        // The session manager is needed by the main button's immediate-request path to get the
        // dispatcher value.
        sessionManager = new SessionManager(mainActivity);

        // Picks the starting payment method. The mkt category always uses cash. A company account
        // that is not personal uses empresa. A company-personal account or a non-company account
        // uses efectivo.
        if(MapHandler.getInstance().getCarCategory().contentEquals("mkt")){
            // setMethod goes on to paymentCash and then setDestinoButton, which use tripHandler
            // and dynamicFarePresenter, so onViewCreated must have created them.
            setMethod(new String[]{"efectivo"});
        }else{
            //set initial payment method
            if(mainActivity.getIsEmpresa() == true) {
                if (mainActivity.getIsEmpresaPersonal() == false) {
                    setMethod(new String[]{"empresa"});
                } else {
                    setMethod(new String[]{"efectivo"});
                }
            }else{
                setMethod(new String[]{"efectivo"});
            }
        }

        // A positive balance fills the promo row with that value as text, for example 50 becomes
        // "$50 MXN". Zero or a negative balance leaves the promo row unchanged.
        if(PaymentHandler.getBalance() > 0){
            setPromo(""+PaymentHandler.getBalance());
        }
        // Sets the category icon. mkt uses a drawable held statically on MapHandler, and an
        // unknown code keeps the layout's default background.
        switch (MapHandler.getInstance().getCarCategory()) {
            case "eco":
                btnCategory.setBackground(getResources().getDrawable(R.drawable.ecogray_selected));
                break;
            case "car":
                btnCategory.setBackground(getResources().getDrawable(R.drawable.citygray_selected));
                break;
            case "suv":
                btnCategory.setBackground(getResources().getDrawable(R.drawable.suvgray_selected));
                break;
            case "mkt":
                btnCategory.setBackground(MapHandler.mktIconConfirmationDrawable);
                break;
            default:

        }

        /* SET INITIAL INTERFACE DESIGN*/
        setDestinoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step is checked at click time. In stepsObtainCarFragment the button submits
                // the order. In any other step, for example stepDropOffLocationFragment after
                // setPinDestination, it confirms the destination and asks for a fare estimate.
                if(MapHandler.getInstance().getStep().contentEquals("stepsObtainCarFragment")) {
                    // With no drop-off flag the activity's pickup routine runs. With the flag set,
                    // the destination address and coordinates from MapHandler are copied into the
                    // shared order.
                    if(MapHandler.getInstance().isFlagDropOff() == false){
                        mainActivity.setPickUpLocation(true,true,false);
                    }else{
                        //get destination info
                        tripHandler.getOrder().setDestinationAddress(MapHandler.getInstance().getDestinationAddress());
                        tripHandler.getOrder().setLocDestination(new LatLng(MapHandler.getInstance().getDestinationLocation().getLatitude(), MapHandler.getInstance().getDestinationLocation().getLongitude()));
                    }
                    //get pickup info
                    tripHandler.getOrder().setUserId(UserData.getInstance().getUserID());
                    // User, category and pickup data are written to the order before the branch,
                    // so the reservation and the immediate request both see them.
                    tripHandler.getOrder().setCategory(MapHandler.getInstance().getCarCategory());
                    tripHandler.getOrder().setLocPickUp(new LatLng(MapHandler.getInstance().getPickupLocation().getLatitude(), MapHandler.getInstance().getPickupLocation().getLongitude()));
                    tripHandler.getOrder().setPickupAddress(MapHandler.getInstance().getPickUpAddress());
                    mainActivity.hidePin();
                    // The progress dialog goes up before the request. This handler takes it down
                    // only on the rejected-date and exception paths.
                    mainActivity.showProgressDialog();
                    // For a reservation, the order is created only when the current date is
                    // strictly earlier than the reservation date. An equal or later date closes
                    // the dialog and shows the reservation-hour error instead.
                    if(MapHandler.getInstance().isReservationFlag() == true){
                        //si la fecha es valida
                        tripHandler.reservationDate();
                        if(tripHandler.getActualDate().compareTo(tripHandler.getReservationDate()) < 0){
                            tripHandler.createReservation();
                        }else{
                            mainActivity.hideProgressDialog();
                            mainActivity.setUpDialog("dialog_hour_reservation",R.string.tituloErrorReservacion,R.string.viajeHoraMas,R.string.aceptar);
                        }
                    }else{
                        try{
                            // Any exception from the immediate request is only printed and the
                            // dialog closed; the user sees no message.
                            tripHandler.obtainCar(sessionManager.getSuperDispatcher());
                        }catch (Exception e){
                            e.printStackTrace();
                            mainActivity.hideProgressDialog();
                        }

                    }
                }else{
                    // Destination-confirm path. The destination is set on the activity before
                    // estimateFare so the estimate uses it.
                    mainActivity.showProgressDialog();
                    mainActivity.setDestinationLocation();
                    tripHandler.estimateFare();
                }
            }
        });

        /* HANDLE PROMO AND PAYMENT AND DESTINATION PRESSES*/
        rowDestino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the promo helper is open. Otherwise the step becomes
                // dropOffLocationFragment-google before the place screen opens.
                if(!MapHandler.getInstance().getStep().contentEquals("promoHelper")) {
                    MapHandler.getInstance().setStep("dropOffLocationFragment-google");
                    mainActivity.PlaceFragment();
                }
            }
        });

        setPromoCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the helper name as the step is what lets the rowDestino handler see that
                // a helper is open. The reserve button is hidden while a helper is shown.
                MapHandler.getInstance().setStep("promoHelper");
                mainActivity.setHelper("promoHelper");
                //escondemos el boton para mostrar servicios programados
                mainActivity.toggleReserveFloatingButton(View.INVISIBLE);
            }
        });
        setPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapHandler.getInstance().setStep("paymentHelper");
                mainActivity.setHelper("paymentHelper");
                //escondemos el boton para mostrar servicios programados
                mainActivity.toggleReserveFloatingButton(View.INVISIBLE);
            }
        });
        // The options start hidden, and showOptionsPanel shows them again in the non-waiting
        // branch.
        topOptionsSelection.setVisibility(View.GONE);
        textViewPickUpAddress.setText(MapHandler.getInstance().getFrontPickUpAddress());
        textViewDestinationAddress.setText(MapHandler.getInstance().getFrontDropOffAddress());

        mainActivity.setAddress(0);
        // A TextView's marquee scrolling only runs while the view is selected, so long addresses
        // can scroll.
        textViewPickUpAddress.setSelected(true);
        if(lookingForDriver) {
            showLookingForDriver();
        }else{
            // showOptionsPanel runs before setDestinoButton, and its payment setup already
            // refreshes the button label once.
            showOptionsPanel();
            setDestinoButton();
        }

        // The mkt layout hides the destination row, shows the order row and relabels the button.
        // It runs after setDestinoButton, so this label replaces the category label.
        if(MapHandler.getInstance().getCarCategory().contentEquals("mkt")){
            lineunderoptions.setBackgroundDrawable(getResources().getDrawable(R.drawable.graylineunderoptions));
            rowPartida.setBackgroundDrawable(getResources().getDrawable(R.drawable.graypanelstrokebottom));
            rowDestino.setVisibility(View.GONE);
            rowPedido.setVisibility(View.VISIBLE);
            setDestinoBtn.setText("Hacer Pedido");

            getProductDescription();
        }

        // The reservation label is applied again because the mkt block above may have replaced the
        // one setDestinoButton set.
        if(MapHandler.getInstance().isReservationFlag() == true){
            setDestinoButtonReservacion();
        }
        // This runs last because it may change the step and the button text again, for example to
        // "Elegir este destino".
        startInitialProcedure();
        linearCancel.setOnClickListener(this);
    }



    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // mainActivity is assigned only when the host is a MainActivity; the rest of the fragment
        // dereferences it without checks.
        if(context instanceof MainActivity){
            this.mainActivity = (MainActivity)context;
        }
    }



    /**
     * For mkt, pickup is confirmed at once and the pin and minutes are hidden. When the step is
     * not OnRoute, the panel goes into destination picking, and setPinDestination changes the step
     * to stepDropOffLocationFragment.
     */
    private void startInitialProcedure(){
        if(MapHandler.getInstance().getCarCategory().contentEquals("mkt")){
            mainActivity.setPickUpLocation(true,true,false);
            mainActivity.hidePin();
            mainActivity.hideMinutes();
        }else if(!MapHandler.getInstance().getStep().contentEquals("OnRoute")){

                // The pin is hidden before the drop-off layout is applied and the drop-off marker
                // is added.
                mainActivity.hidePin();
                setUIForDropOffStep();
                setPinDestination();
        }else{
            if(MapHandler.getInstance().getStep().contentEquals("stepDropOffLocationFragment")){
                mainActivity.showDropOffPin();
            }
        }
    }

    /**
     * Refreshes only the destination text from MapHandler's display address, for callers that
     * change the address after setup.
     */
    public void setDropOffFrontAddress(){
        textViewDestinationAddress.setText(MapHandler.getInstance().getFrontDropOffAddress());
    }

    /**
     * Calls the productDescription cloud function in the background, and the callback fills the
     * order row. When success is true it reads price (cast to int) and description from data. When
     * success is false it shows fixed fallback text. When the call fails, e is non-null and the
     * labels stay as they were.
     */
    public void getProductDescription(){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", "params");
        ParseCloud.callFunctionInBackground("productDescription", params, new FunctionCallback<HashMap<String,Object>>() {
            @Override
            public void done(HashMap<String, Object> response, ParseException e) {
                if(e==null){
                    if((boolean)response.get("success")) {
                        HashMap<String, Object> attributesMap = (HashMap<String, Object>) response.get("data");
                        int price = (int) attributesMap.get("price");
                        String description = (String) attributesMap.get("description");
                        lblPizzaPrice.setText("$"+price);
                        lblPizzaDescriptor.setText(description);
                    }else{
                        lblPizzaPrice.setText("$169");
                        lblPizzaDescriptor.setText("Hut Cheese Hawaiana");
                    }
                }
            }
        });
    }

    /**
     * Maps the category code to a display name. Any other code, mkt included, leaves the name
     * empty. The reservation flag wins over every other label choice.
     */
    public void setDestinoButton(){
        String category = "";
        switch (MapHandler.getInstance().getCarCategory()){
            case "eco":
                category = "Eco";
                break;
            case "car":
                category = "City";
                break;
            case "suv":
                category = "SUV";
                break;
            default:

        }
        // Shows the reserve button and re-pads the map each time, whichever label is chosen next.
        mainActivity.toggleReserveFloatingButton(View.VISIBLE);
        mainActivity.setMapPadByHolderFragment();
        if(MapHandler.getInstance().isReservationFlag() == true) {
            setDestinoButtonReservacion();

        }else {
            if (MapHandler.getInstance().isFlagDropOff() == true) {
                lblDestinoDescritor.setText(getString(R.string.puntoFinal));
                // With a known destination the fare is shown, for example category car and fare 85
                // give "Pedir City ($85)". Only in this case is the dynamic multiplier sent to the
                // presenter.
                setDestinoBtn.setText("Pedir " + category + " ($"+tripHandler.getFare()+")");

                dynamicFarePresenter.setDynamicFareMultiplier(tripHandler.getDynamicFareMultiplier());
            } else {
                if (MapHandler.getInstance().getCarCategory().contentEquals("mkt")) {
                    setDestinoBtn.setText("Hacer Pedido");
                }else {
                    // With no destination yet, the label has no price, for example "Pedir SUV".
                    setDestinoBtn.setText("Pedir " + category);
                }
            }
        }
    }

    public void setDestinoButtonReservacion(){
        // The date is formatted as weekday, month and day, capitalized word by word. The time uses
        // a 12-hour clock with a marker, and four spaces separate date and time.
        CharSequence date = DateFormat.format("EEEE, MMMM d", TripHandler.getInstance().reservationDate());
        CharSequence hour = DateFormat.format("hh:mm a",TripHandler.getInstance().reservationDate());
        SpannableStringBuilder builder = buildReservationString(capitalize(date.toString())+"    "+hour.toString());


        // determine address cases for reservation flow
            if (MapHandler.getInstance().isFlagDropOff() == true) {
                lblDestinoDescritor.setText(getString(R.string.puntoFinal));
                setDestinoBtn.setText(builder);
            }else {
                if (MapHandler.getInstance().getCarCategory().contentEquals("mkt")) {
                    setDestinoBtn.setText("Reservar Pedido");
                }else {
                    setDestinoBtn.setText("Reservar");
                }
            }

    }

    /**
     * Builds "Reservar" in bold at 1.1x size, then a newline, then the date text at 0.8x. Each
     * span covers exactly its own piece, and append keeps those ranges in the combined text.
     */
    private SpannableStringBuilder buildReservationString(String date) {
        SpannableString bookText = new SpannableString("Reservar");
        bookText.setSpan(new RelativeSizeSpan(1.1f), 0, bookText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        bookText.setSpan(new StyleSpan(Typeface.BOLD), 0, bookText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString reservationDate = new SpannableString(date);
        reservationDate.setSpan(new RelativeSizeSpan(0.8f), 0, reservationDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Build the final (complete) string.
        SpannableStringBuilder span = new SpannableStringBuilder();
        span.append(bookText);
        span.append("\n");
        span.append(reservationDate);
        return span;
    }

    /**
     * Switches to picking the destination on the map. The new step sends the next main-button tap
     * down the estimate path, and the fare multiplier stays hidden until a fare exists.
     */
    public void setPinDestination(){
        rowPartida.setVisibility(View.GONE);
        rowDestino.setBackground(getResources().getDrawable(R.drawable.simplepanel));
        MapHandler.getInstance().setStep("stepDropOffLocationFragment");
        setDestinoBtn.setText("Elegir este destino");
        mainActivity.toggleReserveFloatingButton(View.INVISIBLE);
        mainActivity.addDropOffLocation();
        dynamicFarePresenter.setDynamicFareMultiplierVisibility(false);
        mainActivity.setMapPadByHolderFragment();
    }

    /**
     * Relies on the layout's child order: PaymentDescriptor child 0 is the icon, child 1 is the
     * label, and setPayment child 0 is the placeholder. It enables the main button, records
     * empresa on the order, and refreshes the label. It is the only payment routine that also
     * refreshes the activity's reservation button.
     */
    public void paymentCompany(){
        ((ImageView)PaymentDescriptor.getChildAt(0)).setImageResource(R.drawable.business_payment);
        setPayment.getChildAt(0).setVisibility(View.GONE);
        PaymentDescriptor.getChildAt(0).setVisibility(View.VISIBLE);
        ((TextView)PaymentDescriptor.getChildAt(1)).setText("EMPRESA");
        PaymentDescriptor.setVisibility(View.VISIBLE);
        setDestinoBtn.setAlpha(1f);
        setDestinoBtn.setClickable(true);
        paymentSetted =true;
        tripHandler.getOrder().setPaymentMethod("empresa");
        setDestinoButton();
        lblmetodopago.setVisibility(View.GONE);

        mainActivity.setReservacionButton();

    }


    /**
     * Same steps as the company variant, but with the cash icon and label and efectivo on the
     * order.
     */
    public void paymentCash(){
        ((ImageView)PaymentDescriptor.getChildAt(0)).setImageResource(R.drawable.cash_icon);
        setPayment.getChildAt(0).setVisibility(View.GONE);
        PaymentDescriptor.getChildAt(0).setVisibility(View.VISIBLE);
        ((TextView)PaymentDescriptor.getChildAt(1)).setText("EFECTIVO");
        PaymentDescriptor.setVisibility(View.VISIBLE);
        setDestinoBtn.setAlpha(1f);
        setDestinoBtn.setClickable(true);
        paymentSetted =true;
        tripHandler.getOrder().setPaymentMethod("efectivo");
        setDestinoButton();
        lblmetodopago.setVisibility(View.GONE);
    }

    /**
     * Sets no icon itself; setMethod puts the brand icon in place before calling it. The label
     * masks the card, so last four digits 4242 show as "***4242". It also closes the progress
     * dialog through MainActivity's static instance.
     */
    public void paymentCard(){

        setPayment.getChildAt(0).setVisibility(View.GONE);
        PaymentDescriptor.getChildAt(0).setVisibility(View.VISIBLE);
        ((TextView)PaymentDescriptor.getChildAt(1)).setText("***"+ PaymentHandler.getPaymentData().getLastFourDigit());
        PaymentDescriptor.setVisibility(View.VISIBLE);
        setDestinoBtn.setAlpha(1f);
        setDestinoBtn.setClickable(true);
        paymentSetted =true;
        tripHandler.getOrder().setPaymentMethod("tarjeta");
        setDestinoButton();
        MainActivity.getInstance().hideProgressDialog();
        lblmetodopago.setVisibility(View.GONE);
    }

    /**
     * Undoes a selection: the placeholder comes back, the descriptor is hidden, and the main
     * button drops to half opacity and stops taking clicks. The order's method becomes empty, so
     * no request can be sent until a method is chosen again.
     */
    public void resetPayment(){
        setPayment.getChildAt(0).setVisibility(View.VISIBLE);
        PaymentDescriptor.getChildAt(0).setVisibility(View.GONE);
        PaymentDescriptor.setVisibility(View.GONE);
        ((TextView)PaymentDescriptor.getChildAt(1)).setText("");
        setDestinoBtn.setAlpha(0.5f);
        setDestinoBtn.setClickable(false);
        paymentSetted =false;
        tripHandler.getOrder().setPaymentMethod("");
        setDestinoButton();
    }

    /**
     * Sets the pickup row to 50dp, for example 150px at density 3.0 (150.5 truncated), and swaps
     * backgrounds for the options look. The stored payment method is applied again, and with none
     * stored the payment is reset.
     */
    public void showOptionsPanel(){
        ViewGroup.LayoutParams params = rowPartida.getLayoutParams();
        params.height = (int) (50 * scale + 0.5f);
        rowPartida.setLayoutParams(params);
        rowPartida.setBackgroundDrawable(null);
        rowPartida.getChildAt(1).setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.linegraybottom));

        textViewPickUpAddress.setTextColor(getResources().getColor(R.color.blackText));
        textViewDestinationAddress.setTextColor(getResources().getColor(R.color.blackText));
        ((RelativeLayout)rowPartida.getParent()).setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.panelbottomrounded));
        rowDestino.setBackgroundDrawable(null);
        topOptionsSelection.setVisibility(View.VISIBLE);
        rowPartida.setVisibility(View.VISIBLE);
        // set textViewPickUpAddress
        textViewPickUpAddress.setText(MapHandler.getInstance().getFrontPickUpAddress());
        lblDestinoDescritor.setText(getString(R.string.puntoFinal));
        //we add the payment options
        if(paymentHandler.getPaymentMethod() == null){
            resetPayment();
        }else{
            // Applying the method again is stable, because setMethod stores cash and business
            // under their normalized names efectivo and empresa.
            setMethod(new String[]{paymentHandler.getPaymentMethod()});
        }
    }

    /**
     * Gives the pickup row 60dp and moves the rounded bottom panel onto the destination row. The
     * options are hidden and the main button is turned on for confirming a destination.
     */
    public void setUIForDropOffStep(){
        ViewGroup.LayoutParams params = rowPartida.getLayoutParams();
        params.height = (int) (60 * scale + 0.5f);
        rowPartida.setLayoutParams(params);
        rowPartida.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.graypanel));
        ((RelativeLayout)rowPartida.getParent()).setBackgroundDrawable(null);
        rowDestino.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.panelbottomrounded));
        topOptionsSelection.setVisibility(View.GONE);
        lblDestinoDescritor.setText(getString(R.string.puntoFinal));
        setDestinoBtn.setClickable(true);
        setDestinoBtn.setAlpha(1f);
    }

    /**
     * Reads only the first element, so the array must have at least one entry. The match ignores
     * case. Card brands, including three amex spellings, are stored with the caller's casing,
     * while cash and business are stored as efectivo and empresa. For example "Cash" shows cash
     * and stores "efectivo".
     */
    public void setMethod(String[] arraypayment){
        ImageView imagemetodo = (ImageView) PaymentDescriptor.getChildAt(0);
        switch (arraypayment[0].toLowerCase()){
            case "visa":
                imagemetodo.setImageResource(R.drawable.visa);
                paymentCard();
                paymentHandler.setPaymentMethod(arraypayment[0]);
                break;
            case "mastercard":
                imagemetodo.setImageResource(R.drawable.mastercard);
                paymentCard();
                paymentHandler.setPaymentMethod(arraypayment[0]);
                break;
            case "amex":
                imagemetodo.setImageResource(R.drawable.amex);
                paymentCard();
                paymentHandler.setPaymentMethod(arraypayment[0]);
                break;
            case "efectivo":
                paymentCash();
                paymentHandler.setPaymentMethod("efectivo");
                break;
            case "empresa":
                paymentCompany();
                paymentHandler.setPaymentMethod("empresa");
                break;
            case "cash":
                paymentCash();
                paymentHandler.setPaymentMethod("efectivo");
                break;
            case "business":
                paymentCompany();
                paymentHandler.setPaymentMethod("empresa");
                break;
            case "american express":
                imagemetodo.setImageResource(R.drawable.amex);
                paymentCard();
                paymentHandler.setPaymentMethod(arraypayment[0]);
                break;
            case "american_express":
                imagemetodo.setImageResource(R.drawable.amex);
                paymentCard();
                paymentHandler.setPaymentMethod(arraypayment[0]);
                break;
            case "americanexpress":
                imagemetodo.setImageResource(R.drawable.amex);
                paymentCard();
                paymentHandler.setPaymentMethod(arraypayment[0]);
                break;
            default:
                 break;
        }
        // After the switch, every branch, default included, gets the same visibility and enabled
        // state.
        imagemetodo.setVisibility(View.VISIBLE);
        setPayment.getChildAt(0).setVisibility(View.GONE);
        PaymentDescriptor.setVisibility(View.VISIBLE);
        setDestinoBtn.setAlpha(1f);
        setDestinoBtn.setClickable(true);
        paymentSetted =true;

    }

    /**
     * Hides the promo placeholder (child 0) and renames child 2. The amount is shown with
     * currency, for example "25" becomes "$25 MXN".
     */
    public void setPromo(String promo){
        setPromoCode.getChildAt(0).setVisibility(View.GONE);
        ((TextView)setPromoCode.getChildAt(2)).setText("Saldo a Favor");
        ((TextView)PromoCodeDescriptor.getChildAt(0)).setText("$"+promo+" MXN");
        PromoCodeDescriptor.setVisibility(View.VISIBLE);
    }


    /**
     * Prefers MapHandler's display addresses and falls back to the stored trip's pickupAddress and
     * dropoffAddress fields. If neither source has them, it asks the activity for a user-status
     * refresh and returns early, leaving the rest unchanged.
     */
    private void fillDirectionAddress(){
        if(MapHandler.getInstance().getFrontPickUpAddress()!= null &&!MapHandler.getInstance().getFrontPickUpAddress().isEmpty()){
            textViewPickUpAddress.setText(MapHandler.getInstance().getFrontPickUpAddress());
        }else {
            if(tripHandler.getTrip() != null && tripHandler.getTrip().getTrip() != null){
                textViewPickUpAddress.setText(tripHandler.getTrip().getTrip().getString("pickupAddress"));
            }else{
                mainActivity.executeUserStatusCloud();
                return;
            }

        }
        textViewPickUpAddress.setSelected(true);
        // DROPOFF ADDRESS cases
        if(MapHandler.getInstance().isFlagDropOff() == true){
            if(MapHandler.getInstance().getFrontDropOffAddress()!= null &&!MapHandler.getInstance().getFrontDropOffAddress().isEmpty()){
                textViewDestinationAddress.setText(MapHandler.getInstance().getFrontDropOffAddress());
            }else{
                if(tripHandler.getTrip() != null && tripHandler.getTrip().getTrip() != null){
                    textViewDestinationAddress.setText(tripHandler.getTrip().getTrip().getString("dropoffAddress"));
                }else{
                    Answers.getInstance().logCustom(new CustomEvent("NULL Objects")
                                    .putCustomAttribute("Error", "textViewDestinationAddress not set -> Trip Null : executeUserStatusCloud ")
                    );
                    mainActivity.executeUserStatusCloud();
                    return;
                }
            }
                lblDestinoDescritor.setText(getString(R.string.puntoFinal));
        }
    }



    /**
     * hideOptions runs before the addresses are filled so the waiting layout is in place first.
     * Setting the step to OnRoute makes later startInitialProcedure calls skip destination
     * picking.
     */
    public void  showLookingForDriver(){
        hideOptions();
        fillDirectionAddress();
        hideDynamicFareLabel();
        mainActivity.hidePin();
        mainActivity.hideMinutes();
        mainActivity.hideMenuButton();
        mainActivity.hideProgressDialog();
        linearCancel.setVisibility(View.VISIBLE);
        MapHandler.getInstance().setStep("OnRoute");
        rowPartida.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.strokewalls));
        rowDestino.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.strokewalls));
        rowPartida.getChildAt(1).setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.bottomline));
        viajeNoRespondidoPanel.setVisibility(View.VISIBLE);
        // Caption priority: the order's own non-empty message first, then the category code, then
        // a generic text.
        if(Order.getInstance().getLookingForDriverMessage()!=null && !Order.getInstance().getLookingForDriverMessage().isEmpty()){
            txtCaptionViajeNoRepondido.setText(Order.getInstance().getLookingForDriverMessage());
        }else if(!MapHandler.getInstance().getCarCategory().equals("")){
            txtCaptionViajeNoRepondido.setText("Estamos pidiendo tu "+MapHandler.getInstance().getCarCategory());
        }else{
            txtCaptionViajeNoRepondido.setText("Estamos pidiendo tu coche");
        }
        // The same params object is mutated on every frame. The width runs from its current value
        // to the screen width and back every 400ms each way, repeating until the view is destroyed.
        final ViewGroup.LayoutParams params = progressLine.getLayoutParams();
        progressAnimator = ValueAnimator.ofInt(params.width, getResources().getDisplayMetrics().widthPixels);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // ofInt produces boxed Integer values, so the value is unboxed before it becomes
                // the width.
                int val = (Integer) valueAnimator.getAnimatedValue();
                params.width =val;
                progressLine.setLayoutParams(params);
            }
        });
        progressAnimator.setDuration(400);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.REVERSE);
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.start();

        // While waiting for a driver, the destination row takes no clicks and its label changes to
        // the fare-info text.
        rowDestino.setClickable(false);
        lblDestinoDescritor.setText(getString(R.string.conoceTarifa));
    }

    /**
     * hide dynamic fare label
     */
    private void hideDynamicFareLabel(){
        // The presenter is created in onViewCreated. The check keeps this safe if it is called
        // before that.
        if(dynamicFarePresenter != null){
            dynamicFarePresenter.setDynamicFareMultiplierVisibility(false);
        }
    }

    /**
     * Adds 15dp of end padding to both rows. The main button becomes GONE and unclickable, so only
     * the cancel row can act.
     */
    public void hideOptions(){
        int paddingSide = (int) (15 * scale + 0.5f);
        rowPartida.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.graypanel));
        rowDestino.setBackgroundDrawable(mainActivity.getResources().getDrawable(R.drawable.panelbottomrounded));
        rowDestino.setPadding(0,0,paddingSide,0);
        rowPartida.setPadding(0,0,paddingSide,0);
        topOptionsSelection.setVisibility(View.GONE);
        lblDestinoDescritor.setText(getString(R.string.escribeDestinoMueveMapa));
        mainActivity.hidePin();
        //hide buttons
        setDestinoBtn.setClickable(false);
        setDestinoBtn.setVisibility(View.GONE);

    }

    @Override
    public void setAnnouncementTextView(int announcementText) {

    }

    @Override
    public void setAnnouncementVisibility(Boolean visibility) {
        // The Boolean is unboxed here, so callers must pass a non-null value.
        if(visibility){
            textViewDynamicFareAnnouncement.setVisibility(View.VISIBLE);
        }else{
            textViewDynamicFareAnnouncement.setVisibility(View.GONE);
        }
    }

    /**
     * Each run of letters (plus the accented characters and hyphen in the pattern) becomes first
     * letter upper and the rest lower, so "lunes, marzo 3" becomes "Lunes, Marzo 3". Text outside
     * the runs is copied through by appendReplacement and appendTail.
     */
    private String capitalize(String str)
    {
        StringBuffer s = new StringBuffer();
        Matcher m = Pattern.compile("([a-z-éá])([a-z-éá]*)", Pattern.CASE_INSENSITIVE).matcher(str);
        while (m.find()) {
            m.appendReplacement(s, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }
        return m.appendTail(s).toString();
    }



    /**
     * Shows a confirmation dialog. The positive button asks TripHandler to cancel the trip and
     * then dismisses; the negative button only dismisses. Texts are set before createContent, and
     * the listeners are attached after it.
     */
    private void cancelTrip(){
        final CustomDialog customDialog = new CustomDialog(mainActivity);
        customDialog.setTitleText(getString(R.string.callout_cancel_trip_title));
        customDialog.setMessageText(getString(R.string.callout_cancel_trip_message));
        customDialog.setPositiveButtonText(getString(R.string.callout_cancel_trip_positive_text));
        customDialog.setNegativeButtonText(getString(R.string.callout_cancel_trip_negative_text));
        customDialog.createContent();
        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tripHandler.cancelTrip();
                customDialog.dismiss();
            }
        });
        customDialog.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the cancel row is wired to this listener, in onActivityCreated.
        if(v == linearCancel){
            cancelTrip();
        }
    }
}
