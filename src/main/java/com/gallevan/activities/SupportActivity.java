/*
 * Walks the user through a support menu loaded as nested JSON from the Parse cloud function
 * wizard_user_json, and can file a Zendesk ticket at the end. jsonArray acts as a stack of visited
 * nodes, with level as the index of the node on screen. Tapping an entry pushes its child node,
 * while the back arrow, the home item and the system back key each pop one node, closing the
 * screen once the root is popped. A node holding non-object values shows its "text" answer and, if
 * it has a "chat" key, the send-report button. dataObj gathers the selected option, a trip id from
 * SupportTripList and a description from SupportProblemDescription, which sendZendeskReport then
 * turns into a request.
 */
package com.gallevan.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallevan.R;
import com.gallevan.models.SupportListAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SupportActivity extends Activity implements View.OnClickListener {
    ListView myListView;
    SupportListAdapter supportListAdapter;
    /**
     * Stack of JSON nodes from the root down to the node on screen; level is its top index, so
     * after loading level equals its size minus one.
     */
    ArrayList<JSONObject> jsonArray;
    int level;

    LinearLayout imgViewBack;
    LinearLayout linearShowResponse;
    TextView lblShowResponse;
    Button btnSendReport;

    /**
     * Report data: optionSelected from the last tapped entry, tripId from the trip picker,
     * problemDescription from the description screen. The last two start empty so a report can be
     * built without a picked trip.
     */
    HashMap<String, Object> dataObj = new HashMap<String, Object>();
    /**
     * Request codes of the trip picker and the problem description screens.
     */
    static final int TRIP_SELECTED_CODE = 0;
    static final int PROBLEM_DESCRIPTION_CODE = 1;
    Dialog pDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_support);

        imgViewBack = (LinearLayout)findViewById(R.id.imgViewBack);
        imgViewBack.setOnClickListener(SupportActivity.this);

        linearShowResponse = (LinearLayout)findViewById(R.id.linearShowResponse);
        linearShowResponse.setVisibility(View.GONE);

        lblShowResponse = (TextView)findViewById(R.id.lblShowResponse);

        btnSendReport = (Button)findViewById(R.id.btnSendReport);
        btnSendReport.setOnClickListener(SupportActivity.this);

        myListView = (ListView)findViewById(R.id.myListView);

        //Inicializa el objeto que contendrá el motivo y el tripId
        dataObj.put("tripId", "");
        dataObj.put("problemDescription", "");

        pDialog = new Dialog(SupportActivity.this);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pDialog.setContentView(R.layout.my_progress);
        pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pDialog.setCanceledOnTouchOutside(false);

        // Until the cloud call returns, jsonArray stays null, which rollbackList checks before
        // popping.
        getSupportObj();
    }

    @Override
    public void onClick(View v) {
        // Compares view identity, so only the two views registered in onCreate react.
        if(v==imgViewBack){
            rollbackList();
        }else if(v==btnSendReport){
            openSupportProblemDescription();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case android.R.id.home://menu
                rollbackList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves up one menu level rather than closing at once.
        rollbackList();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void getSupportObj(){
        pDialog.show();
        showDialog();
        ParseCloud.callFunctionInBackground("wizard_user_json", new HashMap<String, Object>(), new FunctionCallback<HashMap<String, Object>>() {
            @Override
            public void done(HashMap<String, Object> object, ParseException e) {
                hideDialog();

                if (e == null) {
                    JSONObject nodeJsonResponse = null;
                    try {
                        // The cloud result map is wrapped as a JSONObject; if wrapping fails its
                        // message is shown, and the alert below follows since the node stays null.
                        nodeJsonResponse = new JSONObject(object);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        showAlertDialog("Ha ocurrido un error: " + exc.getMessage());
                    }

                    if (nodeJsonResponse != null) {
                        // A fresh stack with the root as its only entry, at level 0.
                        jsonArray = new ArrayList<>();
                        jsonArray.add(nodeJsonResponse);
                        level = 0;
                        analizeSupportObj(nodeJsonResponse);
                    } else {
                        showAlertDialog("Ha ocurrido un error, puedes mandar un correo a soporte@servicio.example");
                    }

                } else {
                    e.printStackTrace();
                    showAlertDialog("Ha ocurrido un error: " + e.getMessage());
                }
            }
        });
    }

    public void analizeSupportObj(JSONObject objInicial){
        ArrayList<String> supportList = new ArrayList<String>();
        Iterator<String> iter = objInicial.keys();
        String currentKey="";
        Object value;

        // At the root every key is listed, whatever its value holds.
        if(level==0){
            iter = objInicial.keys();
            while (iter.hasNext()) {
                supportList.add(iter.next());
            }
            fillListView(supportList);
        }else{
            try{
                while (iter.hasNext()) {
                    currentKey=iter.next();
                    value = objInicial.get(currentKey);
                    // Below the root only keys holding a nested object become entries; any other
                    // value makes the node show its answer. Example:
                    // {"text":"...","chat":true,"Otro":{...}} lists only "Otro" and shows the text
                    // with the send button.
                    if(value instanceof JSONObject) {
                        supportList.add(currentKey);
                    }else{
                        // getString throws when the node has no "text" key; the catch below then
                        // skips fillListView.
                        lblShowResponse.setText(objInicial.getString("text"));
                        if(objInicial.has("chat")){
                            btnSendReport.setVisibility(View.VISIBLE);
                        }else{
                            btnSendReport.setVisibility(View.GONE);
                        }
                        linearShowResponse.setVisibility(View.VISIBLE);
                    }
                }
                fillListView(supportList);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * The listener closes over this level's supportList, so each tap maps its position to a key of
     * the node on screen.
     */
    public void fillListView(final ArrayList<String> supportList){
        supportListAdapter = new SupportListAdapter(getApplicationContext(),supportList );
        myListView.setAdapter(supportListAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                String answer = supportList.get(position);
                dataObj.put("optionSelected", answer);
                // Trip or fare topics also open the trip picker; startActivityForResult returns at
                // once, so findNextLevel still pushes the child, and a cancelled pick later pops
                // that same level.
                if(answer.contains("viaje o tarifa")){
                    openSupportTripsList();
                }
                findNextLevel(answer);

            }
        });
    }

    public void findNextLevel(String itemSelected){
        JSONObject nextObj = null;
        try{
            // Reads the child from the node on top of the stack.
            nextObj = jsonArray.get(level).getJSONObject(itemSelected);
        }catch(Exception e){
            // A listed key whose value is not a node (the root lists every key) opens nothing.
            e.printStackTrace();
            return;
        }

        jsonArray.add(nextObj);
        level++;
        // Clears the old entries before the child node is rendered.
        myListView.setAdapter(null);
        analizeSupportObj(nextObj);
    }

    public void rollbackList(){
        linearShowResponse.setVisibility(View.GONE);
        // Sin datos cargados aún no hay niveles que deshacer
        if(jsonArray==null){
            finish();
            return;
        }
        // Pops the node on screen and re-renders its parent: at level 2 the stack shrinks from
        // three nodes to two and jsonArray[1] is shown; at level 0 the root goes, level becomes -1
        // and the screen closes.
        jsonArray.remove(level);
        level--;
        if(level>=0){
            analizeSupportObj(jsonArray.get(level));
        }else{
            finish();
        }
    }

    private void openSupportTripsList(){
        Intent intent = new Intent(getApplicationContext(), SupportTripList.class);
        startActivityForResult(intent, TRIP_SELECTED_CODE);
    }

    private void openSupportProblemDescription(){
        Intent intent = new Intent(getApplicationContext(), SupportProblemDescription.class);
        startActivityForResult(intent, PROBLEM_DESCRIPTION_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode==TRIP_SELECTED_CODE){
            // Only RESULT_OK carries a tripId extra; any other code keeps the earlier value.
            if (resultCode == Activity.RESULT_OK) {
                String tripId = data.getStringExtra("tripId");
                dataObj.put("tripId", tripId);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                rollbackList();
            }
        } else if(requestCode==PROBLEM_DESCRIPTION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String problemDescription = data.getStringExtra("problemDescription");
                dataObj.put("problemDescription",problemDescription);
                // The report is sent only after a description comes back; cancelling that screen
                // sends nothing.
                sendZendeskReport();
            }
        }
    }

    private void sendZendeskReport(){
        showDialog();

        final CreateRequest request = new CreateRequest();
        request.setEmail(ParseUser.getCurrentUser().getEmail());
        // optionSelected has to have been set by a list tap before this runs, since its value is
        // converted with toString.
        request.setSubject(dataObj.get("optionSelected").toString());
        request.setDescription(dataObj.get("problemDescription").toString());
        request.setCustomFields(new ArrayList<CustomField>() {
            {
                // The numeric field ids are fixed; tripId is the empty string when no trip was
                // picked.
                add(new CustomField(24741023L, dataObj.get("tripId").toString()));  // Viaje
                add(new CustomField(24803066L, ParseUser.getCurrentUser().getObjectId()));  // User ID
                add(new CustomField(24741043L, ParseUser.getCurrentUser().getString("name") +" "+
                        ParseUser.getCurrentUser().getString("lastName")));  // name
                add(new CustomField(24741083L, ParseUser.getCurrentUser().getString("username")));
            }
        });

        ZendeskConfig.INSTANCE.provider().requestProvider().createRequest(request, new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest result) {
                //Handle success
                hideDialog();
                Toast.makeText(getApplicationContext(), "Tu reporte ha sido enviado correctamente, te responderemos lo más pronto posible.",Toast.LENGTH_LONG).show();
                // On success the support screen closes; on error it stays open, so the report can
                // be sent again.
                finish();
            }

            @Override
            public void onError(ErrorResponse error) {
                hideDialog();
                Toast.makeText(getApplicationContext(), "Ha ocurrido un error, por favor intente más tarde."+ " Error: "+ error.getReason(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showAlertDialog(String texto){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Not cancelable, so only the OK button dismisses the alert.
        alertDialogBuilder
                .setMessage(texto)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showDialog(){
        // Shows only when not already visible, so getSupportObj and sendZendeskReport can call it
        // without checking first.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog(){
        // Dismisses only a dialog that exists and is showing.
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

}
