/*
 * Requests two access tokens from the token endpoint using the password grant, one with read scope
 * and one with write scope. Both use the user name, pin and client credentials read from
 * AppConstants at the time each request is built. The read request goes out at once; the write
 * request is built and sent on the main thread 500 ms later. The headers and params fields are
 * shared by both steps, and the delayed task assigns fresh maps before filling them.
 */
package com.EvreTra.TimeSheet.f;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.request.ServerRequest;

import java.util.HashMap;
import java.util.Map;

public class TokenRequester {
    /** Jobs of this class is to request the token using the password. */
    private Context context;
    public TokenRequester(Context context) {
        this.context = context;
    }
    /**
     * Each request assigns new maps rather than clearing the old ones.
     */
    private Map<String, String> headers;
    private Map<String, String> params;

    public void requestTokens() {
        headers = new HashMap<>();
        params = new HashMap<>();

        // Client credentials are sent both as headers and as form parameters.
        headers.put("client_id", AppConstants.getApiToken(context));
        headers.put("client_secret", AppConstants.getSecondaryApiToken(context));

        params.put("grant_type", "password");
        params.put("username", AppConstants.getUserName(context));
        params.put("password", AppConstants.getSetupPrivatePin(context));
        params.put("scope", "read");
        params.put("client_id", AppConstants.getApiToken(context));
        params.put("client_secret", AppConstants.getSecondaryApiToken(context));

        // The "getAccessTokenRead" label and the scope are the only differences from the delayed
        // write request.
        new ServerRequest(context, context.getString(com.EvreTra.R.string.TOKEN_API), "getAccessTokenRead", params, "POST", headers).sendRequest(0);
        // The write-scope token is requested shortly after the read-scope one
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                headers = new HashMap<>();
                params = new HashMap<>();

                headers.put("client_id", AppConstants.getApiToken(context));
                headers.put("client_secret", AppConstants.getSecondaryApiToken(context));

                params.put("grant_type", "password");
                params.put("username", AppConstants.getUserName(context));
                params.put("password", AppConstants.getSetupPrivatePin(context));
                // Apart from scope and its "getAccessTokenWrite" label, this request matches the
                // read one.
                params.put("scope", "write");
                params.put("client_id", AppConstants.getApiToken(context));
                params.put("client_secret", AppConstants.getSecondaryApiToken(context));

                new ServerRequest(context, context.getString(com.EvreTra.R.string.TOKEN_API), "getAccessTokenWrite", params, "POST", headers).sendRequest(0);
            }
        }, 500);
    }
}
