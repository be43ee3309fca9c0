/*
 * Callbacks through which an implementer receives trip events, such as status changes, car
 * location updates, panic alerts, driver messages, no-cars and long-distance prompts, and a main
 * screen reset.
 */
package com.gallevan.interfaces;

import org.json.JSONObject;

public interface PubNubInterface {
	interface ServiceCallback {
		void executeUserStatusCloud();

		void executeFinishTrip();

		void setDriverCommunication(String message, boolean driverCommunication);

		void executeObtainCarOnOutOfServiceArea();

		void showNoCarsDialog();

		void resetMainActivity(boolean startScreen);

		/**
		 * Gets the raw JSON payload; which keys it reads is up to the implementer.
		 */
		void updateCarLocation(JSONObject objectData);

		void setPanicAlertOnProcess();

		void setPanicAlertFinished();

		void setTripStarting();

		void setTripNotification(String message);

		void setConfirmLongDistanceFee();

		void setLookingForDriver();
	}

}
