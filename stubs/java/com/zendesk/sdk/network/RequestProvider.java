// Stand-in for the Zendesk RequestProvider: a ticket with a description is accepted, on the main thread.
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

public class RequestProvider {

    public void createRequest(final CreateRequest request, final ZendeskCallback<CreateRequest> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (request.getDescription() == null || request.getDescription().trim().isEmpty()) {
                    callback.onError(new ErrorResponse("Description: can't be blank"));
                } else {
                    // No server call: the request passed in comes back as the result.
                    callback.onSuccess(request);
                }
            }
        });
    }
}
