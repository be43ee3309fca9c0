/*
 * Drives the end-of-trip screen: a driver and car summary, the trip total, the payment method, any
 * discounts, a five-star rating with reason buttons, and an optional comment. onAttach keeps the
 * host context and MainActivity, which every later step uses. onViewCreated binds views and the
 * comment field's send action. onActivityCreated wires the rating, reason, comment and finish
 * listeners, fills in data from the TripHandler singleton, and then detects compact screens. A
 * rating of one to three slides the reason panel in, and four or five slides it back, with two
 * flags and saved heights keeping the animations paired.
 */
package com.gallevan.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.control.MapHandler;
import com.gallevan.control.TripHandler;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.ParseObject;

public class FinishTripFragment extends Fragment {
    /**
     * Bound in onViewCreated from fragment_finish_trip. The trip summary views in the next
     * declarations are bound later, in onActivityCreated, through v.
     */
    LinearLayout ratingStars,motivosOptions,panelExperience,upperPanel,paymentPanel,
            discountPanel,promocionTemporalPanel,promocionCreditoPanel,holderSections;
    /**
     * The star listeners repaint ratingStars children 0 to 4, not these buttons, so that layout
     * must keep five children in order.
     */
    Button s1,s2,s3,st4,st5,motivChofer,motivAuto,motivServicio,motivOtro,btnFinalizarViaje;
    RoundedImageView driverPhoto;
    TripHandler tripHandler;
    MainActivity mainActivity;
    LinearLayout topDriverCarInfo,totalPanel,leaveComment,commentInput;
    RelativeLayout wrapperContent;
    EditText editTextComment;
    TextView textViewDriverName, textViewDetailCar,
            textViewPlates,textViewTripTotal,textViewLastFourDigits,lblExperience,lblStatusTrip;
    Context context;
    ImageView icon_vehicle_type,imageViewPaymentMethod;
    LinearLayout icon_vehicle_plates;
    /**
     * Exactly one of these is true between transitions, starting with the panel down. They make
     * showMotivosPanel run each slide only once, so tapping one star and then two does not replay
     * the animation.
     */
    Boolean ANIMATEDUP=false;
    Boolean ANIMATEDDOWN=true;
    /**
     * Screen density read in onActivityCreated. It decides DEVICE_IS_MDPI.
     */
    float scale;
    /**
     * Set only at the end of onActivityCreated. Listeners read it at click time, so they see the
     * final value.
     */
    boolean DEVICE_IS_MDPI=false;
    /**
     * Heights saved when the reason panel slides up and reused to slide back. They stay 0 until
     * the first 'h' transition, but the down slide cannot run before that because ANIMATEDDOWN
     * starts true.
     */
    int upperExpHeight=0;
    int panelExpHeight=0;
    int uppHeight=0;
    /**
     * Root view kept so onActivityCreated can look up the summary and discount views after
     * onViewCreated has returned.
     */
    View v;
    /**
     * Ratings at or below this value send the survey, and showTripResumePanels shows the reasons
     * again for them.
     */
    int maxRating=3;
    /**
     * Inflates with attachToRoot false, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_finish_trip, container, false);

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Records this screen's step name with MapHandler. The comment view later records a
        // different step.
        MapHandler.getInstance().setStep("Calificar");
        v=view;
        ratingStars=(LinearLayout)view.findViewById(R.id.ratingStars);
        s1=(Button)view.findViewById(R.id.s1);
        s2=(Button)view.findViewById(R.id.s2);
        s3=(Button)view.findViewById(R.id.s3);
        st4=(Button)view.findViewById(R.id.st4);
        st5=(Button)view.findViewById(R.id.st5);
        holderSections=(LinearLayout)view.findViewById(R.id.holderSections);
        topDriverCarInfo=(LinearLayout)view.findViewById(R.id.topDriverCarInfo);
        totalPanel=(LinearLayout)view.findViewById(R.id.totalPanel);
        paymentPanel=(LinearLayout)view.findViewById(R.id.paymentPanel);
        discountPanel=(LinearLayout)view.findViewById(R.id.discountPanel);

        promocionTemporalPanel=(LinearLayout)view.findViewById(R.id.promocionTemporalPanel);
        promocionCreditoPanel=(LinearLayout)view.findViewById(R.id.promocionCreditoPanel);

        motivosOptions=(LinearLayout)view.findViewById(R.id.motivosOptions);
        icon_vehicle_plates=(LinearLayout)view.findViewById(R.id.icon_vehicle_plates);
        btnFinalizarViaje=(Button)view.findViewById(R.id.btnFinalizarViaje);
        motivChofer=(Button)view.findViewById(R.id.motivChofer);
        motivAuto=(Button)view.findViewById(R.id.motivAuto);
        motivServicio=(Button)view.findViewById(R.id.motivServicio);
        motivOtro=(Button)view.findViewById(R.id.motivOtro);
        lblExperience=(TextView)view.findViewById(R.id.lblExperience);
        lblStatusTrip=(TextView)view.findViewById(R.id.lblStatusTrip);
        panelExperience=(LinearLayout) view.findViewById(R.id.panelExperience);
        icon_vehicle_type=(ImageView)view.findViewById(R.id.icon_vehicle_type);
        upperPanel=(LinearLayout)view.findViewById(R.id.upperPanel);
        leaveComment=(LinearLayout)view.findViewById(R.id.leaveComment);
        commentInput=(LinearLayout)view.findViewById(R.id.commentInput);
        wrapperContent=(RelativeLayout)view.findViewById(R.id.wrapperContent);
        editTextComment=(EditText)view.findViewById(R.id.editTextComment);
        // AllCaps upper-cases text as it is typed. setFilters replaces the field's whole filter
        // list, so any filter set in the layout is dropped.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.AllCaps();
        editTextComment.setFilters(filterArray);
        // Fetched here and again in onActivityCreated if still null, so both lifecycle steps can
        // use it.
        tripHandler = TripHandler.getInstance();
        topDriverCarInfo.setVisibility(View.VISIBLE);

        // Only IME_ACTION_SEND is consumed. For any other action this returns false, so the
        // system's default handling still runs.
        editTextComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled=false;
                // Performs the same steps as the finish button: hide the keyboard, show
                // MainActivity's progress dialog, send the survey for low ratings, store the
                // trimmed comment, then call liberarViajeDesdeNube.
                if(actionId== EditorInfo.IME_ACTION_SEND){
                    hideKeyBoard();
                    mainActivity.showProgressDialog();
                    // For example, a rating of 2 calls setTripSurvey before the comment is stored,
                    // while a rating of 5 skips it.
                    if(tripHandler!=null&&tripHandler.getRatingNumber()<=maxRating) {
                        tripHandler.setTripSurvey();
                    }
                    if(tripHandler!=null){
                        tripHandler.setComment(editTextComment.getText().toString().trim());
                        tripHandler.liberarViajeDesdeNube();
                    }
                    handled = true;
                }
                return handled;
            }
        });



        // The finish button starts dimmed and unclickable. A four or five star rating, or a reason
        // choice, enables it.
        btnFinalizarViaje.setAlpha(.5f);
        btnFinalizarViaje.setClickable(false);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context=context;
        // The rest of the fragment calls into mainActivity without checks, so it relies on being
        // hosted by MainActivity.
        if(context instanceof  MainActivity){
            this.mainActivity=(MainActivity) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(tripHandler==null){
            tripHandler = TripHandler.getInstance();
        }
        // For one to three stars: fill stars up to N and empty the rest. showMotivosPanel('h')
        // slides the reasons in, but only the first time. resetNormalState then clears any chosen
        // reason and disables finish, so switching from 3 stars with "auto" chosen to 1 star needs
        // a new reason. Finally the rating is stored.
        s1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStars.getChildAt(0).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(1).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                ratingStars.getChildAt(2).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                ratingStars.getChildAt(3).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                ratingStars.getChildAt(4).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                showMotivosPanel('h');
                // Runs after showMotivosPanel, which makes leaveComment visible; this sets its
                // alpha to 0 until a reason is picked.
                resetNormalState();
                tripHandler.setRatingNumber(1);
            }
        });
        s2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStars.getChildAt(0).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(1).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(2).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                ratingStars.getChildAt(3).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                ratingStars.getChildAt(4).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                showMotivosPanel('h');

                resetNormalState();
                tripHandler.setRatingNumber(2);
            }
        });
        s3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStars.getChildAt(0).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(1).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(2).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(3).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                ratingStars.getChildAt(4).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                showMotivosPanel('h');

                resetNormalState();
                tripHandler.setRatingNumber(3);
            }
        });

        // Four or five stars need no reason. showMotivosPanel('s') slides the panel back if it is
        // up, which also resets state. Then finish and the comment link are enabled directly.
        st4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStars.getChildAt(0).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(1).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(2).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(3).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(4).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.emptystar));
                showMotivosPanel('s');
                tripHandler.setRatingNumber(4);
                btnFinalizarViaje.setAlpha(1);
                btnFinalizarViaje.setClickable(true);
                leaveComment.setVisibility(View.VISIBLE);

            }
        });
        st5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingStars.getChildAt(0).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(1).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(2).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(3).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                ratingStars.getChildAt(4).setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullstar));
                showMotivosPanel('s');
                tripHandler.setRatingNumber(5);
                btnFinalizarViaje.setAlpha(1);
                btnFinalizarViaje.setClickable(true);
                leaveComment.setVisibility(View.VISIBLE);

            }
        });


        // The four reason buttons work like radio buttons: the other three are greyed and this one
        // is highlighted. setOnColors also enables finish. On compact screens the comment link is
        // hidden instead of shown, and the reason string is stored on the trip handler.
        motivChofer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOffColors(motivOtro);
                setOffColors(motivAuto);
                setOffColors(motivServicio);
                setOnColors(v);
                if(!DEVICE_IS_MDPI) {
                    leaveComment.setAlpha(1);
                    leaveComment.setVisibility(View.VISIBLE);
                }else{
                    leaveComment.setVisibility(View.GONE);
                }
                if (tripHandler != null) {
                    tripHandler.setReason("chofer");
                }
            }
        });
        motivAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOffColors(motivChofer);
                setOffColors(motivOtro);
                setOffColors(motivServicio);
                setOnColors(v);
                if(!DEVICE_IS_MDPI) {
                    leaveComment.setAlpha(1);
                    leaveComment.setVisibility(View.VISIBLE);
                }else{
                    leaveComment.setVisibility(View.GONE);
                }
                if (tripHandler != null) {
                    tripHandler.setReason("auto");
                }
            }
        });
        motivServicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOffColors(motivChofer);
                setOffColors(motivAuto);
                setOffColors(motivOtro);
                setOnColors(v);
                if(!DEVICE_IS_MDPI) {
                    leaveComment.setAlpha(1);
                    leaveComment.setVisibility(View.VISIBLE);
                }else{
                    leaveComment.setVisibility(View.GONE);
                }
                if (tripHandler != null) {
                    tripHandler.setReason("servicio");
                }
            }
        });
        motivOtro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOffColors(motivChofer);
                setOffColors(motivAuto);
                setOffColors(motivServicio);
                setOnColors(v);
                if(!DEVICE_IS_MDPI) {
                    leaveComment.setAlpha(1);
                    leaveComment.setVisibility(View.VISIBLE);
                }else{
                    leaveComment.setVisibility(View.GONE);
                }
                if (tripHandler != null) {
                    tripHandler.setReason("otro");
                }
            }
        });

        // Switches to comment entry. It records a new step, hides the rating sections and, on
        // compact screens, also the finish button and driver info so the input fits above the
        // keyboard. Then it focuses the field and raises the keyboard. The send action on the
        // field replaces the finish button here.
        leaveComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapHandler.getInstance().setStep("Calificar-comment");
                motivosOptions.setVisibility(View.GONE);
                leaveComment.setVisibility(View.GONE);
                upperPanel.setAlpha(0);
                upperPanel.setVisibility(View.GONE);
                panelExperience.setVisibility(View.GONE);
                if(DEVICE_IS_MDPI){
                    btnFinalizarViaje.setVisibility(View.GONE);
                topDriverCarInfo.setVisibility(View.GONE);
                }
                commentInput.setAlpha(1);
                commentInput.setVisibility(View.VISIBLE);
                editTextComment.requestFocus();
                showKeyboard(editTextComment);
            }
        });
        // Performs the same submit sequence as the editor's send action.
        btnFinalizarViaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                mainActivity.showProgressDialog();
                if(tripHandler!=null&&tripHandler.getRatingNumber()<=maxRating) {
                    tripHandler.setTripSurvey();
                }
                tripHandler.setComment(editTextComment.getText().toString().trim());
                tripHandler.liberarViajeDesdeNube();

            }
        });

        // Looked up through the saved root view, since this runs after onViewCreated.
        textViewDriverName=(TextView)v.findViewById(R.id.textViewDriverName);
        textViewDetailCar=(TextView)v.findViewById(R.id.textViewDetailCar);
        textViewPlates=(TextView)v.findViewById(R.id.textViewPlates);
        textViewTripTotal=(TextView)v.findViewById(R.id.textViewTripTotal);
        textViewLastFourDigits=(TextView)v.findViewById(R.id.textViewLastFourDigits);
        imageViewPaymentMethod=(ImageView)v.findViewById(R.id.imageViewPaymentMethod);
        driverPhoto=(RoundedImageView) v.findViewById(R.id.driverPhoto);
        // The handler receives the view itself and fills in the driver's photo.
        tripHandler.getDriverImage(driverPhoto);

        // Fallback label used when there is no trip or no driver name.
        String driverFullName="Tu Chofer";
        if(tripHandler.getTrip() != null && tripHandler.getTrip().getDriverName()!=null){
            String fullName = tripHandler.getTrip().getDriverName();
            // Splits on whitespace runs, so "A B C" gives "A B" and a single word is used as is. A
            // leading space yields an empty first element.
            String[] names = fullName.split("\\s+");
            // Show only the first two words of the driver's name
            if(names.length>1){
                driverFullName=names[0]+" "+names[1];
            }else{
                driverFullName=names[0];
            }
        }
        this.textViewDriverName.setText(driverFullName);
        if(tripHandler!=null &&
                tripHandler.getTrip()!=null) {
            this.textViewDetailCar.setText(tripHandler.getTrip().getCarMake());
            this.textViewPlates.setText(tripHandler.getTrip().getPlates());
        }
        if(tripHandler!=null &&
                tripHandler.getTrip()!=null &&
                tripHandler.getTrip().getTrip()!=null) {
            // Shows the "precio" field's string form after a dollar sign, e.g. 85 becomes "$85".
            // The payment branches compare "tipoPago" exactly. Any other type, or missing card
            // data, leaves the layout's default icon and text.
            this.textViewTripTotal.setText("$" + tripHandler.getTrip().getTrip().get("precio").toString());
            if(tripHandler.getTrip().getTrip().getString("tipoPago").contentEquals("efectivo")){
                imageViewPaymentMethod.setImageResource(R.drawable.cash_icon);
                textViewLastFourDigits.setText("EFECTIVO");
            }else if(tripHandler.getTrip().getTrip().getString("tipoPago").contentEquals("tarjeta")){
                if(tripHandler.getCardData()!=null) {
                    textViewLastFourDigits.setText("* "+tripHandler.getCardData().get("last4"));
                    // The brand is upper-cased before comparing, so "visa" matches VISA. Any brand
                    // other than VISA or MASTERCARD shows the amex icon.
                    String brand = tripHandler.getCardData().get("brand").toString().toUpperCase();
                    if (brand.contentEquals("VISA")) {
                        imageViewPaymentMethod.setImageResource(R.drawable.visa);
                    } else if (brand.contentEquals("MASTERCARD")) {
                        imageViewPaymentMethod.setImageResource(R.drawable.mastercard);
                    } else {
                        imageViewPaymentMethod.setImageResource(R.drawable.amex);
                    }
                }
            }else if(tripHandler.getTrip().getTrip().getString("tipoPago").contentEquals("empresa")){
                imageViewPaymentMethod.setImageResource(R.drawable.business_payment);
                textViewLastFourDigits.setText("Empresa");
            }
        }

        // Padding is in pixels. These values and the disabled finish button are the "down" state
        // that showMotivosPanel restores.
        panelExperience.setPadding(0,20,0,40);
        motivosOptions.setPadding(0,0,0,40);
        btnFinalizarViaje.setAlpha(.5f);
        btnFinalizarViaje.setClickable(false);
        // Calls MainActivity's hideMinutes and hidePin while this screen is shown.
        mainActivity.hideMinutes();
        mainActivity.hidePin();


        // Like the checks above, a missing trip leaves trip null.
        ParseObject trip=tripHandler.getTrip()!=null?tripHandler.getTrip().getTrip():null;
        int descuentoPromoTemporal=0,creditoRestado=0;
        // getInt gives 0 for an absent value, so each discount is read on its own. Only a null
        // trip lands in the catch, and both stay 0, which hides both discount panels.
        try{
            descuentoPromoTemporal=trip.getInt("descuentoPromoTemporal");
            creditoRestado=trip.getInt("creditoRestado");
        }catch(Exception e){e.printStackTrace();}
        // Each discount shows its own row, and discountPanel appears if either is positive. For
        // example, 50 is shown as "$50 MXN", next to the "promocionTemporal" name.
        if(descuentoPromoTemporal>0){
            discountPanel.setVisibility(View.VISIBLE);
            promocionTemporalPanel.setVisibility(View.VISIBLE);

            TextView textViewPromoTemp=(TextView)v.findViewById(R.id.textViewPromoTemp);
            textViewPromoTemp.setText("$"+descuentoPromoTemporal +" MXN");
            TextView textViewNombreTemp=(TextView)v.findViewById(R.id.textViewNombreTemp);
            textViewNombreTemp.setText(trip.get("promocionTemporal").toString());

        }
        if(creditoRestado>0){
            discountPanel.setVisibility(View.VISIBLE);
            promocionCreditoPanel.setVisibility(View.VISIBLE);

            TextView textViewCreditoTemp=(TextView)v.findViewById(R.id.textViewCreditoTemp);
            textViewCreditoTemp.setText("$"+creditoRestado +" MXN");
            // The credit row's name is set only when the trip has "promocion". Otherwise an
            // Answers custom event named "NULL Objects" is logged and the layout's text stays.
            if(trip.has("promocion")) {
                TextView textViewNombreCredito = (TextView) v.findViewById(R.id.textViewNombreCredito);
                textViewNombreCredito.setText(trip.get("promocion").toString());
            }else{
                Answers.getInstance().logCustom(new CustomEvent("NULL Objects").putCustomAttribute("Error", "promocion name not set: trip " + " -> Doesnt have promocio"));

            }

        }


        // Compact layout for mdpi screens
        scale = context.getResources().getDisplayMetrics().density;
        // The range includes density 1.0 and stops below 1.5. The photo size converts 40 dp to
        // pixels with rounding: at 1.0 it is (int)40.5 = 40, and at 1.33 it is (int)53.7 = 53. The
        // total and payment panel then share one horizontal row with zero widths and weights 60
        // and 40.
        if(scale>=1.0f&&scale<1.5){
            DEVICE_IS_MDPI=true;
            textViewDriverName.setTextSize(14);
            int dpSize = (int)(40 * scale + 0.5f);
            driverPhoto.setLayoutParams(new RelativeLayout.LayoutParams(dpSize, dpSize));
            totalPanel.setOrientation(LinearLayout.HORIZONTAL);
            textViewTripTotal.setWidth(0);
            textViewTripTotal.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 60.0f));
            paymentPanel.setLayoutParams(new TableLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 40.0f));
            textViewTripTotal.setTextSize(40);
            lblExperience.setTextSize(13);

        }

    }

    /**
     * Clears the stored reason to an empty string, greys all four reasons, disables finish and
     * makes the comment link transparent. Callers that want finish enabled must enable it after
     * this call.
     */
    public void resetNormalState() {
        this.tripHandler.setReason("");
        setOffColors(motivChofer);
        setOffColors(motivOtro);
        setOffColors(motivAuto);
        setOffColors(motivServicio);
        btnFinalizarViaje.setAlpha(.5f);
        btnFinalizarViaje.setClickable(false);
        leaveComment.setAlpha(0);
    }

    /**
     * Unselected look for a reason button: rounded grey background and grey text.
     */
    public void setOffColors(Button b) {
            b.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.buttonrounded));
            b.setTextColor(context.getResources().getColor(R.color.graybuttons));
    }
    /**
     * Highlights a reason and enables finish. The cast requires v to be a Button.
     */
    public void setOnColors(View v){
        v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bluebuttonrounded));
        ((Button)v).setTextColor(context.getResources().getColor(R.color.colorPrimary));
        btnFinalizarViaje.setAlpha(1);
        btnFinalizarViaje.setClickable(true);
    }
    /**
     * 'h' slides the reasons in and any other character slides them back; each only when not
     * already in that state. Compact screens first shrink the label and remove padding before the
     * slide up.
     */
    public void showMotivosPanel(char selectorType) {
        if(DEVICE_IS_MDPI&&selectorType == 'h'&&!ANIMATEDUP){
            lblExperience.setTextSize(12);
            panelExperience.setPadding(0,0,0,0);
            motivosOptions.setPadding(0,0,0,0);

        }

        if (selectorType == 'h') {
            if (!ANIMATEDUP) {
                // The negative height of the upper panel. For example, with a height of 300 both
                // upperPanel and panelExperience move to -300, so the experience panel takes its
                // place.
                int off = upperPanel.getHeight() * -1;
                panelExperience.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bottomline));
                slideInOutTop(upperPanel, 500, 0, off, new AccelerateInterpolator());
                vanishowPanel(upperPanel, 1f, 0f, 200);
                scaleAnimate(upperPanel, 300, 1f, 0f);
                // Heights are read here, before any slide moves the views. Translation and view
                // scale animations do not change getHeight. For example, 300 + 200 = 500, so on
                // normal screens motivosOptions slides from 500 to 200.
                upperExpHeight = upperPanel.getHeight() + panelExperience.getHeight();
                panelExpHeight = panelExperience.getHeight();
                uppHeight = upperPanel.getHeight();
                slideInOutTop(panelExperience, 250, 0, off, new DecelerateInterpolator());
                motivosOptions.setVisibility(View.VISIBLE);
                motivosOptions.setAlpha(1f);
                // On compact screens the experience panel is scaled to 0.7 and its label is
                // hidden. The reasons slide to panelExperience's current Y, which is read while
                // its own slide has just begun.
                if(DEVICE_IS_MDPI) {
                    panelExperience.setScaleX(.7f);
                    panelExperience.setScaleY(.7f);
                    lblExperience.setVisibility(View.GONE);
                    panelExperience.setPadding(0, 10, 0, 10);
                    motivosOptions.setPadding(0, 0, 0, 70);
                    slideInOutTop(
                                motivosOptions,
                                250,
                                upperExpHeight,
                                (int)panelExperience.getY(),
                                new DecelerateInterpolator()
                        );

                }else{
                    panelExperience.setPadding(0,20,0,40);
                    motivosOptions.setPadding(0,20,0,40);
                    slideInOutTop(motivosOptions, 250, upperExpHeight,  panelExpHeight, new DecelerateInterpolator());
                }

                lblExperience.setText("Tu Experiencia");
                btnFinalizarViaje.setAlpha(.5f);
                btnFinalizarViaje.setClickable(false);
                ANIMATEDUP = true;
                ANIMATEDDOWN = false;
                leaveComment.setVisibility(View.VISIBLE);
            }
        } else {
            // Reverses the slide up using the saved heights. For example, with uppHeight 300,
            // upperPanel returns from -300 to 0 in 50 ms while fading and scaling in. The
            // transparent motivosOptions moves down by upperExpHeight.
            if (!ANIMATEDDOWN) {
                // Reset runs first because it dims finish and the comment link. The lines below
                // then re-enable both for the four or five star case.
                resetNormalState();
                lblExperience.setText("¿Cuál fue tu experiencia?");
                panelExperience.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.topline));
                panelExperience.setPadding(0,20,0,40);
                panelExperience.setScaleX(1f);
                panelExperience.setScaleY(1f);
                motivosOptions.setPadding(0,0,0,40);
                motivosOptions.setAlpha(0);
                slideInOutTop(upperPanel, 50, -1 * uppHeight, 0, new AccelerateInterpolator());
                vanishowPanel(upperPanel, 0f, 1f, 500);
                scaleAnimate(upperPanel, 180, 0f, 1f);
                slideInOutTop(panelExperience, 250, uppHeight * -1, 0, new DecelerateInterpolator());
                slideInOutTop(motivosOptions, 250, 0, upperExpHeight, new DecelerateInterpolator());

                leaveComment.setAlpha(1);
                leaveComment.setVisibility(View.VISIBLE);
                btnFinalizarViaje.setAlpha(1f);
                btnFinalizarViaje.setClickable(true);
                ANIMATEDUP = false;
                ANIMATEDDOWN = true;
            }
        }
    }

    /**
     * Leaves comment mode. It hides the keyboard and input and shows the rating panels again. The
     * reasons are shown only for ratings from 1 to maxRating.
     */
    public void showTripResumePanels() {
        hideKeyBoard();
        commentInput.setAlpha(0);
        commentInput.setVisibility(View.GONE);
        showQuick(leaveComment);
        showQuick(upperPanel);
        showQuick(panelExperience);
        if(tripHandler.getRatingNumber()<=maxRating&&tripHandler.getRatingNumber()>=1) {
            showQuick(motivosOptions);
        }
    }


    /**
     * Sets alpha as well as visibility, because earlier fades and resets can leave alpha at 0.
     */
    public void showQuick(LinearLayout l){
        l.setAlpha(1);
        l.setVisibility(View.VISIBLE);
    }

    /**
     * Animates alpha frame by frame with a ValueAnimator, so the layout's real alpha property
     * changes and later reads see the faded value.
     */
    public void vanishowPanel(final LinearLayout layout, float from, float to, int durationMillis) {
        ValueAnimator fadeAnim;
        fadeAnim = ValueAnimator.ofFloat(from, to);
        fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator updatedAnimation) {

                float value = (float)updatedAnimation.getAnimatedValue();
                layout.setAlpha(value);
            }
        });
        fadeAnim.setDuration(durationMillis);
        fadeAnim.start();
        // When upperPanel fades in, alpha is set to 1 right after start. The animator's next frame
        // then writes its own value.
        if(layout==upperPanel&&to>0)
            upperPanel.setAlpha(1f);
    }

    /**
     * A view Animation scaled around the centre. It changes only drawing, not layout or getHeight.
     * setFillAfter keeps the final scale on screen after it ends.
     */
    public   void scaleAnimate(LinearLayout v, int durationMillis, float from, float to){
        ScaleAnimation scale = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(durationMillis);
        scale.setFillAfter(true);
        v.startAnimation(scale);
        if(v==upperPanel&&to>0)
            upperPanel.setAlpha(1f);
    }

    /**
     * Animates translationY in pixels between the two values. Layout positions stay put, so
     * siblings do not reflow while it runs.
     */
    public void slideInOutTop(final LinearLayout layout,  int animationDuration, int startY, int endY, Interpolator i) {
        ValueAnimator slideAnimator = ValueAnimator.ofInt(startY, endY);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                layout.setTranslationY(value);

            }
        });
        slideAnimator.setDuration(animationDuration);

        slideAnimator.setInterpolator(i);
        slideAnimator.start();
    }

    /**
     * Only v's context is used. toggleSoftInput switches the keyboard's current state rather than
     * always showing it.
     */
    public void showKeyboard(View v){
        Context context=v.getContext().getApplicationContext();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides the keyboard using whichever view holds focus in MainActivity. With no focused view it
     * does nothing.
     */
    public void hideKeyBoard(){
        View view = mainActivity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
