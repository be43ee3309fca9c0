/*
 * Keeps a bound Android service around the application's shared Pubnub client so that screens can
 * subscribe to channels, publish JSON messages and react to incoming trip events. Each message
 * received on a subscribed channel goes to handlePubnubMessage, which sends JSON objects with a
 * "codeString" key to handleMessageByCodeString and those with a "messageType" key to
 * handleMessageByMessageType. Both handlers update the shared Order, MapHandler and TripHandler
 * singletons and call into the registered PubNubInterface.ServiceCallback. A client binds, gets
 * this instance from LocalBinder and calls setCallbackInterface; until then every event is only
 * logged as a custom Answers event.
 */
package com.gallevan.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.gallevan.control.MapHandler;
import com.gallevan.control.TripHandler;
import com.gallevan.init.App;
import com.gallevan.interfaces.PubNubInterface;
import com.gallevan.models.Order;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.List;

import org.json.JSONObject;

public class PubNubService extends Service {

    /**
     * Returned from every onBind call; it hands out this same service object, so bound callers in
     * the process call its public methods directly.
     */
    IBinder serviceBinder = new LocalBinder();

    /**
     * Taken from App in both onCreate and onStartCommand; subscribe, unsubscribe, publish and
     * getSubscribedChannels all go through this one client.
     */
    private Pubnub pubnub;


    /**
     * Stays null until setCallbackInterface is called; each handler branch checks it and logs
     * "pubNubServiceCallback NULL" instead of acting when it is null.
     */
    private PubNubInterface.ServiceCallback pubNubServiceCallback;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.pubnub = App.getPubnub();
        pubnub.setRetryInterval(1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-reads the client on every start request, so a later start uses whatever App.getPubnub
        // returns at that moment; START_STICKY asks the system to recreate the service after it is
        // killed.
        this.pubnub = App.getPubnub();
        pubnub.setRetryInterval(1000);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }


    /**
     * Messages on the channel arrive in successCallback and go to handlePubnubMessage; the other
     * callbacks only defer to the library defaults. An exception while registering is caught and
     * logged with a "Subscribe exception:" prefix, so the caller never sees it.
     */
    public void subscribe(String channelName){
        try {

            pubnub.subscribe(channelName, new Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    super.successCallback(channel, message);
                    handlePubnubMessage(message);
                }

                @Override
                public void errorCallback(String channel, PubnubError error) {
                    super.errorCallback(channel, error);
                }

                @Override
                public void connectCallback(String channel, Object message) {
                    super.connectCallback(channel, message);
                }

                @Override
                public void reconnectCallback(String channel, Object message) {
                    super.reconnectCallback(channel, message);
                }

                @Override
                public void disconnectCallback(String channel, Object message) {
                    super.disconnectCallback(channel, message);
                }
            });


        }catch (Exception e){
            e.printStackTrace();
            Answers.getInstance().logCustom(new CustomEvent("Dispatcher error").putCustomAttribute("error", "Subscribe exception: " + e.getMessage()));

        }
    }

    /**
     * "codeString" wins when both keys are present:
     * {"codeString":"TRIP_ACCEPTED","messageType":"location"} reaches only the codeString handler.
     * Non-JSONObject messages, such as a JSONArray or a plain string, and objects with neither key
     * are dropped after logging.
     */
    private void handlePubnubMessage(Object message){

        if(message instanceof JSONObject){
            JSONObject json = (JSONObject)message;

            if(json.has("codeString")){
                handleMessageByCodeString(json);

            }else if(json.has("messageType")){
                handleMessageByMessageType(json);

            }else {

                Answers.getInstance().logCustom(new CustomEvent("handlePubnubMessage error")
                        .putCustomAttribute("error", "Doesn't have a codeString neither a messagetType attribute."));
            }
        }else{

            Answers.getInstance().logCustom(new CustomEvent("handlePubnubMessage error")
                    .putCustomAttribute("error", "message is not a JSONObject."));
        }
    }



    public String[] getSubscribedChannels(){
        return pubnub.getSubscribedChannelsArray();
    }



    /**
     * The "data" object is read before the switch, so a message without it throws JSONException
     * and no case runs, even a case that never uses data. That exception and an unknown code both
     * end in the catch and are logged as "Dispatcher error".
     */
    private void handleMessageByCodeString(JSONObject json){
        try {

            JSONObject data = json.getJSONObject("data");
            switch (json.getString("codeString")) {
                case "LOOKING_FOR_DRIVER":

                    if (pubNubServiceCallback != null) {

                        // LOOKING_FOR_DRIVER is ignored while the map step is "trip_on_stack";
                        // otherwise the current trip's channel, named by the trip's object id, is
                        // left before Order is flagged and given the server message.
                        if(!MapHandler.getInstance().getStep().contentEquals("trip_on_stack")) {

                            if (TripHandler.getInstance().getTrip() != null && TripHandler.getInstance().getTrip().getTrip() != null)
                            unsubscribe(TripHandler.getInstance().getTrip().getTrip().getObjectId());

                            Order.getInstance().setLookingForDriver(true);
                            Order.getInstance().setLookingForDriverMessage(data.getString("message"));

                            pubNubServiceCallback.setLookingForDriver();
                        }
                    } else {

                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));

                    }

                    break;

                // FAILURE and NOT_AVAILABLE_CARS run the same steps: notify if backgrounded, leave
                // the trip channel, clear the looking flag, set the no-cars flag, show the dialog
                // and reset the main activity with false.
                case "FAILURE":

                    if (pubNubServiceCallback != null) {

                        // The notification is raised only when another package's activity is on
                        // top; the dialog and reset below still run either way.
                        if (isApplicationSentToBackground(this))
                            pubNubServiceCallback.setTripNotification("FAILURE");

                        if (TripHandler.getInstance().getTrip() != null && TripHandler.getInstance().getTrip().getTrip() != null)
                            unsubscribe(TripHandler.getInstance().getTrip().getTrip().getObjectId());

                        Order.getInstance().setLookingForDriver(false);
                        Order.getInstance().setNotAvailableCars(true);
                        pubNubServiceCallback.showNoCarsDialog();
                        pubNubServiceCallback.resetMainActivity(false);

                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;
                case "NOT_AVAILABLE_CARS":

                    if (pubNubServiceCallback != null) {

                        if (isApplicationSentToBackground(this))
                            pubNubServiceCallback.setTripNotification("FAILURE");

                        if (TripHandler.getInstance().getTrip() != null && TripHandler.getInstance().getTrip().getTrip() != null)
                            unsubscribe(TripHandler.getInstance().getTrip().getTrip().getObjectId());

                        Order.getInstance().setLookingForDriver(false);
                        Order.getInstance().setNotAvailableCars(true);
                        pubNubServiceCallback.showNoCarsDialog();
                        pubNubServiceCallback.resetMainActivity(false);

                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;
                case "OUT_OF_SERVICE_AREA":

                    if (pubNubServiceCallback != null) {

                        // In the background only a notification is raised. In the foreground the
                        // first such message, when isLongDistanceEverConfirmed is false, calls
                        // executeObtainCarOnOutOfServiceArea and sets the flag, so every later one
                        // shows the looking-for-driver state with the server message and asks to
                        // confirm the long distance fee.
                        if (isApplicationSentToBackground(this)) {
                            pubNubServiceCallback.setTripNotification("OUT_OF_SERVICE_AREA");

                        }
                        else {
                            if (!Order.getInstance().isLongDistanceEverConfirmed()) {
                                pubNubServiceCallback.executeObtainCarOnOutOfServiceArea();
                                Order.getInstance().setLongDistanceEverConfirmed(true);


                            } else {
                                Order.getInstance().setLookingForDriverMessage(data.getString("message"));
                                pubNubServiceCallback.setLookingForDriver();

                                pubNubServiceCallback.setConfirmLongDistanceFee();

                            }
                        }

                        // Runs after either branch, so Order is marked as looking for a driver and
                        // out of service area in background and foreground alike.
                        Order.getInstance().setLookingForDriver(true);
                        Order.getInstance().setOutOfServiceArea(true);

                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;

                case "TRIP_CANCELED_BY_DRIVER":

                        if (pubNubServiceCallback != null) {

                            // Only the Order flag changes here; no callback method is invoked, yet
                            // the branch still requires a registered callback.
                            Order.getInstance().setLookingForDriver(true);

                    }  else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;

                    case "TRIP_ACCEPTED":

                        if (pubNubServiceCallback != null) {

                            Order.getInstance().setLookingForDriver(false);
                            pubNubServiceCallback.executeUserStatusCloud();

                            // The tripId is passed as a string with false; the has checks skip the
                            // call when data lacks a tripId.
                            if(json.has("data")&& ((JSONObject)json.get("data")).has("tripId") ) {
                                pubNubServiceCallback.setDriverCommunication(((JSONObject) json.get("data")).get("tripId").toString(), false);
                            }

                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                    .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                        }
                        break;
                case "PANIC_ALERT_ON_PROCESS":

                    if (pubNubServiceCallback != null) {
                        pubNubServiceCallback.setPanicAlertOnProcess();
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;

                case "PANIC_ALERT_FINISHED":

                    if (pubNubServiceCallback != null) {
                        pubNubServiceCallback.setPanicAlertFinished();
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;

                case "TRIP_ON_STACK":

                    if (pubNubServiceCallback != null) {
                        pubNubServiceCallback.executeUserStatusCloud();
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "pubNubServiceCallback NULL"));
                    }
                    break;

                default:
                    // Throwing here routes an unknown code to the catch, which logs it as "Invalid
                    // codeString: " followed by the value.
                    throw new Exception("Invalid codeString: " + json.getString("codeString"));
            }
        }catch (Exception e){
            e.printStackTrace();
            Answers.getInstance().logCustom(new CustomEvent("Dispatcher error").putCustomAttribute("error", e.getMessage()));

        }
    }


    /**
     * Unlike the codeString handler this never reads "data", and the switch has no default, so an
     * unknown messageType is ignored without logging; a missing messageType value still throws
     * into the catch.
     */
    private void handleMessageByMessageType(JSONObject json){
        try {

            switch (json.getString("messageType")) {
                case "startingTrip":

                    if (pubNubServiceCallback != null) {
                        pubNubServiceCallback.setTripStarting();
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "Driver channel pubNubServiceCallback NULL"));
                    }
                    break;

                case "finishingTrip":


                    if (pubNubServiceCallback != null) {
                        // The step changes before executeFinishTrip is called, so it is already
                        // "STEP_TRIP_WAITING_FOR_RATE_DRIVER" when the callback runs.
                        MapHandler.getInstance().setStep("STEP_TRIP_WAITING_FOR_RATE_DRIVER");
                        pubNubServiceCallback.executeFinishTrip();
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "Driver channel pubNubServiceCallback NULL"));
                    }
                    break;

                case "location":

                    if (pubNubServiceCallback != null) {

                        // The whole message object is passed, not a nested data object.
                        pubNubServiceCallback.updateCarLocation(json);
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("pubNubServiceCallback")
                                .putCustomAttribute("error", "Driver channel pubNubServiceCallback NULL"));
                    }
                    break;

            }
        }catch (Exception e){
            e.printStackTrace();
            Answers.getInstance().logCustom(new CustomEvent("Dispatcher error").putCustomAttribute("error", e.getMessage()));

        }
    }

    /**
     * The handlers call this with the current trip's object id as the channel name.
     */
    public void unsubscribe(String channel){
        pubnub.unsubscribe(channel);
    }


    public void setCallbackInterface(PubNubInterface.ServiceCallback serviceCallback){
        this.pubNubServiceCallback = serviceCallback;
    }

    /**
     * Asks ActivityManager for the single topmost task and returns true only when its top activity
     * belongs to a different package; an empty task list gives false, so the app counts as in the
     * foreground.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both callbacks only defer to the library defaults, so the caller gets no report of whether
     * the message was sent.
     */
    public void publish(String channel, JSONObject message){

        pubnub.publish(channel, message,new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                // petition sent OK
                    super.successCallback(channel, message);

            }

            @Override
            public void errorCallback(String channel, PubnubError error)
            {
                // petition failed to be sent

                super.errorCallback(channel, error);
            }
        });
    }




    /**
     * Hands bound clients the enclosing service instance through getServerInstance.
     */
    public class LocalBinder extends Binder {
        public PubNubService getServerInstance() {
            return PubNubService.this;
        }
    }

}
