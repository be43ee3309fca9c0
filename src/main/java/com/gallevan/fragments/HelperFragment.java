/*
 * Hosts two helper panels in one layout, and the "HELPER" argument picks which one is shown: a
 * payment method chooser or a promo code entry. For payments, setHelper resets the shared
 * PaymentHandler data, listens to it and requests the user's cards. A "paymentStatus" event of
 * "ok" then fills the list, with a cash row and, for some company accounts, a business row
 * appended. Picking a row updates the payment data and reports to MainActivity. For promo codes,
 * the code goes to PromoCodePresenter, its answer returns through configPromoCallout and
 * showPromoCallout, and the credit balance is read from the user's Parse "UserDetails" object.
 */
package com.gallevan.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.activities.MainActivity;
import com.gallevan.activities.PKActivity;
import com.gallevan.contract.PromoCodeContract;
import com.gallevan.control.MapHandler;
import com.gallevan.control.PaymentHandler;
import com.gallevan.helpers.CustomProgressDialog;
import com.gallevan.helpers.ToastMessages;
import com.gallevan.models.PaymentListAdapter;
import com.gallevan.models.UserData;
import com.gallevan.presenter.PromoCodePresenter;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelperFragment extends Fragment implements PropertyChangeListener, PromoCodeContract.View {
    ListView listView;
    ListView cardList;
    View view;
    AdapterView.OnItemClickListener listener;
    ParseObject objUserDetails;
    LinearLayout linearFragmentHelper;
    RelativeLayout paymentHelper;
    RelativeLayout promoHelper;
    TextView textViewBalance;
    Context context;
    MainActivity mainActivity;
    Button btnAgregarTarjeta;
    EditText promoInput;
    Button setPromoBtn;
    ToastMessages message;
    CustomProgressDialog customProgressDialog;
    String helper;
    /**
     * The arguments are read once per fragment instance. setHelper runs for each new view, also
     * when the view is recreated, and onDestroyView removes the listener it registers.
     */
    boolean alreadyReadArguments = false;
    List<String> list;
    List<String> listCardId;
    /**
     * Two slots sent to MainActivity: the method name first and the number second. selectedCard
     * fills only the first slot, so the second keeps whatever an earlier selection left there.
     */
    CharSequence methodName[] = new CharSequence[2];
    PaymentHandler paymentHandler;
    PaymentListAdapter paymentListAdapter;
    PromoCodePresenter promoCodePresenter;

    @Override
    public void onAttach(Context activity){
        super.onAttach(activity);
        this.context = activity;
        // Only a MainActivity host is stored. The methods that call mainActivity need such a host.
        if(activity instanceof MainActivity){
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_helper, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        linearFragmentHelper = (LinearLayout) view.findViewById(R.id.linearFragmentHelper);
        // The handler is shared through getInstance, so its payment data and listeners persist
        // outside this fragment.
        paymentHandler = PaymentHandler.getInstance();

        cardList = (ListView) view.findViewById(R.id.cardList);
        paymentHelper = (RelativeLayout) view.findViewById(R.id.paymentHelper);
        promoHelper = (RelativeLayout) view.findViewById(R.id.promoHelper);

        // Agregar tarjeta btn
        btnAgregarTarjeta = (Button) view.findViewById(R.id.btnAgregarTarjeta);
        btnAgregarTarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the helper step before PKActivity opens, so the step is already set
                // while that activity is shown.
                MapHandler.getInstance().setHelperStep("paymentHelper-addCard");
                Intent intent = new Intent(getActivity(), PKActivity.class);
                startActivity(intent);
            }
        });

        promoInput = (EditText) view.findViewById(R.id.promoInput);
        setPromoBtn = (Button) view.findViewById(R.id.setPromoBtn);

        textViewBalance = (TextView) view.findViewById(R.id.textViewBalance);
        listView = (ListView)view.findViewById(R.id.listaMisLugares);
        listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                MapHandler.getInstance().setStep("stepsObtainCarFragment");
                // Se toma el nombre del metodo
                methodName[0] =
                        ((TextView) view.findViewById(R.id.paymentMethodName)).getText();
                // se toma el numero del metodo
                methodName[1] =
                        ((TextView) view.findViewById(R.id.paymentMethodNumber)).getText();

                paymentHandler.getPaymentData().setCardType((String)methodName[0]);

                // si el metodo es visa o mastercard
                if (methodName[0].toString().contentEquals("visa") ||
                        methodName[0].toString().contentEquals("mastercard"))  {
                    // cambiamos la orden a la posicion del arreglo
                paymentHandler.getPaymentData().setDeleteCardId(list.get(position));
                paymentHandler.getPaymentData().setDeleteCardIdStripe(listCardId.get(position));
                paymentHandler.setDefaultSource(listCardId.get(position));
                // Cambiar tarjeta almacenada
                mainActivity.showProgressDialog();
                paymentHandler.getPaymentDetailsCard();
            } else {
                // Cambiar por efectivo
                paymentHandler.setDefaultSource("");
                setChosenMethod(methodName);
            }
         }
     };

        // ToastMessage
        message = new ToastMessages(getActivity());

        // Promo code presenter
        promoCodePresenter = new PromoCodePresenter(this);

        // Progressdialog
        customProgressDialog = new CustomProgressDialog(context);

        //Get Fragment selection
        if(!alreadyReadArguments && getArguments() != null){
            helper = getArguments().getString("HELPER");
            alreadyReadArguments = true;
        }
        // helper keeps its value on the instance, so a recreated view gets the same panel again
        // without the arguments being read a second time.
        if(helper != null){
            setHelper(helper);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The payment data outlives this fragment, so its events must not reach the old views.
        paymentHandler.getPaymentData().removeChangeListener(this);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        // Only the "paymentStatus" property is handled; events for any other property pass through
        // with no effect.
        String value = evt.getNewValue().toString();

        switch (property) {
            case "paymentStatus":
                // Only "ok" and "error" are acted on. Both close the progress dialog that
                // setHelper opened, and only "ok" builds the list from getUserCards.
                switch (value) {
                    case "ok":
                        customProgressDialog.hideDialog();
                        setupPaymentAdapter(paymentHandler.getPaymentData().getUserCards());
                        break;
                    case "error":
                        customProgressDialog.hideDialog();
                        break;
                }

                break;

        }

    }

    /**
     * Appends the cash row, plus a business row when getIsEmpresa is true and getIsEmpresaPersonal
     * is false, to the given list itself, then shows it. With two stored cards, a regular user
     * sees three rows and a qualifying company user sees four.
     */
    public void setupPaymentAdapter(final ArrayList<HashMap<String, Object>> cards) {
        HashMap<String, Object> mapObject = new HashMap<>();
        mapObject.put("brand", "cash");
        cards.add(mapObject);
        if (mainActivity.getIsEmpresa() && !mainActivity.getIsEmpresaPersonal()) {
            HashMap<String, Object> mapObjectBusiness = new HashMap<>();
            mapObjectBusiness.put("brand", "business");
            cards.add(mapObjectBusiness);
        }
        paymentListAdapter = new PaymentListAdapter(context, cards);
        cardList.setAdapter(paymentListAdapter);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The click reads from the same list the adapter shows, so row position n maps to
                // entry n, including the appended rows.
                selectedCard(cards.get(position));
            }
        });
    }

    /**
     * A card row copies its ids and last four digits into the payment data and asks the handler to
     * select it while the activity's progress dialog shows. The cash and business rows instead
     * clear the default source and report the brand to MainActivity.
     */
    public void selectedCard(HashMap<String, Object> card) {
        MapHandler.getInstance().setStep("stepsObtainCarFragment");
        // The map needs a "brand" entry, because toString is called on it. Other absent keys below
        // become the text "null" through the + "" conversion.
        String type = card.get("brand").toString();
        paymentHandler.getPaymentData().setCardType(card.get("brand") + "");
        if (!type.contentEquals("cash") && !type.contentEquals("business")) {
            paymentHandler.getPaymentData().setDeleteCardId(card.get("paymentDetailsId")+ "");
            paymentHandler.getPaymentData().setLastFourDigit(card.get("last4") + "");
            paymentHandler.getPaymentData().setCardId(card.get("cardId") + "");
            mainActivity.showProgressDialog();
            paymentHandler.setSelectedCard();
        } else {
            methodName[0] = type;
            paymentHandler.setDefaultSource("");
            setChosenMethod(methodName);
        }
    }

    public void setHelper(String helperSelected){
        // The dialog opens before the panel is chosen. It is closed by propertyChange for payments
        // and by the getBalance callback for promo codes.
        customProgressDialog.showDialog();
        switch(helperSelected){
            case "paymentHelper":
                paymentHandler.getPaymentData().reset();
                // The data is reset and this listener added before getUserCards runs, so the
                // status event from this very request reaches propertyChange.
                paymentHandler.getPaymentData().addChangeListener(this);
                MapHandler.getInstance().setStep("paymentHelper");
                paymentHandler.getUserCards();
                promoHelper.setVisibility(View.GONE);
                paymentHelper.setVisibility(View.VISIBLE);
                break;
            case "promoHelper":
                MapHandler.getInstance().setStep("promoHelper");
                paymentHelper.setVisibility(View.GONE);
                promoHelper.setVisibility(View.VISIBLE);
                preparePromoHelper();
                getBalance(false);
                break;
        }
    }

    public void preparePromoHelper(){
        // Focuses the code field and raises the keyboard as soon as the promo panel appears.
        promoInput.requestFocus();
        showKeyboard(promoInput);
        setPromoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or whitespace-only text shows a toast and a field error instead of calling
                // the presenter.
                if(!promoInput.getText().toString().trim().contentEquals("")){
                    customProgressDialog.showDialog();
                    // The code is uppercased and trimmed before sending, so " abc1 " is sent as
                    // "ABC1". Whitespace-only input is refused like an empty field.
                    String promoString = promoInput.getText().toString().toUpperCase().trim();
                    if(!promoString.isEmpty()){
                        promoCodePresenter.setPromoCode(promoString);
                    }
                }else{
                    message.showMessage(getString(R.string.introduceCodigo));
                    promoInput.setError(getString(R.string.promo_code_required_field));
                    promoInput.requestFocus();
                }
            }
        });
    }

    public void setChosenMethod(CharSequence[] method){
        //Now the fragment calls the interface in MainActvity and sends the user selection
        mainActivity.setGlobalMethodSelected(method, this);
    }

    //Parse data control
    public void getBalance(final boolean showUserConfirmation){
        // Looks up the first UserDetails object whose user is the current user, in the background.
        // The callback runs later and updates the shared balance, the label and the dialog.
        ParseQuery<ParseObject> userDetailsQuery = ParseQuery.getQuery("UserDetails");
        userDetailsQuery.whereEqualTo("user", UserData.getInstance().getCurrentUser());
        userDetailsQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if(e == null){
                    objUserDetails = parseObject;
                    // When balanceReferido is present it wins over balance and is divided by 25 in
                    // integer arithmetic, so 130 gives 5. When it is absent, balance is used as
                    // is.
                    if(parseObject.get("balanceReferido") == null){
                        System.out.println("es null");
                        PaymentHandler.setBalance(parseObject.getInt("balance"));
                    }else{
                        System.out.println("no es null");
                        PaymentHandler.setBalance(parseObject.getInt("balanceReferido")/25);
                    }
                    textViewBalance.setText("Tienes un crédito de: $" + PaymentHandler.getBalance() + " MXN");

                    // Only the reload after a successful code passes true, which also hands this
                    // fragment to MainActivity through setGlobalPromoCode.
                    if(showUserConfirmation){
                        mainActivity.setGlobalPromoCode(HelperFragment.this);
                    }
                    customProgressDialog.hideDialog();

                } else {
                    // On failure, the dialog still closes and a generic error toast is shown,
                    // leaving the label unchanged.
                    e.printStackTrace();
                    customProgressDialog.hideDialog();
                    message.showMessage(context.getString(R.string.verifyphone_an_error_has_occurred));
                }
            }
        });



    }

    //Misc
    public void showKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggling raises the keyboard even though the field was focused in code
        // rather than by a tap.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void configPromoCallout(ArrayList response) {
        // Index 0 holds the status word from the presenter. Only "exito" reads index 1, which is
        // passed on as the credit amount.
        String result = response.get(0).toString();

        switch(result){
            case "exito":
                showPromoCallout(R.string.promo_code_callout_success_title, R.string.promo_code_callout_success_message, response.get(1).toString());
                break;
            case "usado":
                showPromoCallout(R.string.promo_code_callout_used_title, R.string.promo_code_callout_used_message, null);
                break;
            case "no existe":
                showPromoCallout(R.string.promo_code_callout_code_not_exists, R.string.promo_code_callout_fail_message, null);
                break;
            case "expirado":
                showPromoCallout(R.string.promo_code_callout_code_expired, R.string.promo_code_callout_fail_message, null);
                break;
            // Any other status word gets the cloud failure title and message.
            default:
                showPromoCallout(R.string.promo_code_callout_cloud_fail_title, R.string.promo_code_callout_cloud_fail_message, null);
                break;
        }
    }

    @Override
    public void toggleProgressDialog(boolean option) {

    }

    @Override
    public void showPromoCallout(int title, int message, @Nullable String credit) {
        // Closes the progress dialog that the promo button opened before the presenter was called.
        customProgressDialog.hideDialog();
        final CustomDialog customDialog = new CustomDialog(context);
        String callOutMessage;

        // Only the success case passes a credit. The formatted credit line is then appended to the
        // message, and the balance is reloaded with confirmation.
        if(credit != null){
            callOutMessage = getString(message)+
                    String.format(getString(R.string.promo_code_callout_success_message_credit), credit);

            getBalance(true);

        }else{
            callOutMessage = getString(message);
        }

        customDialog.setMessageText(callOutMessage);
        customDialog.setTitleText(getString(title));
        customDialog.setPositiveButtonText(getString(R.string.promo_code_callout_ok_button));
        customDialog.createContent();
        customDialog.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });
        // Only an OK button is shown, and it just dismisses the dialog.
        customDialog.setNegativeButtonVisibility(View.GONE);
        customDialog.show();
    }
}
