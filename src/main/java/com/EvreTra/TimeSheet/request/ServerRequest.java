/*
 * Sends one HTTP request through Volley and passes the response text, chosen by action, to
 * TimesheetResponseHandler.dispatchResponse. The constructor stores url, action, method, params
 * and headers. sendRequest builds a StringRequest for GET, POST or PUT whose parseNetworkResponse
 * decodes the body and dispatches it on Volley's network thread; the success listener does
 * nothing. A 401 cancels this instance's tagged requests and asks TokenRequester for new tokens.
 * Other failures map to a user message that a static set lets appear at most once per process.
 */
package com.EvreTra.TimeSheet.request;

import android.content.Context;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.f.TokenRequester;
import com.EvreTra.utils.DialogUtils;
import com.android.volley.NetworkError;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ServerRequest {

    /**
     * Created on the first send and set back to null when a request finishes, so it lives only as
     * long as one request.
     */
    private RequestQueue requestQueue;
    /**
     * Every request from this instance carries this tag, which lets a 401 cancel them all in one
     * call. The text is the same for every instance, but cancelAll only reaches this instance's
     * queue.
     */
    private String requestTag = "REQUEST_TAG";
    /**
     * Per-instance map from action name to state: false once a request is queued, true once its
     * response body has arrived.
     */
    private HashMap<String, Boolean> requestStates = new HashMap<>();

    private String url, action, method;
    private Map<String, String> params, headers;
    private static int requestCount;
    /**
     * Static, so every instance shares it for the life of the process; once a message is added it
     * is never shown again.
     */
    private static HashSet<String> reportedErrors = new HashSet<>();
    private Context context;

    public ServerRequest(){}

    /**
     * params and headers are held by reference, so changes the caller makes before Volley reads
     * them reach the request. Either may be null to fall back to Volley's defaults.
     */
    public ServerRequest(Context context, String url, String action, Map<String, String> params, String method, Map<String, String> headers){

        this.context = context;
        this.url = url;
        this.action = action;
        this.method = method;
        this.headers = headers;
        this.params = params;
    }

    /**
     * The method must be exactly "GET", "POST" or "PUT"; any other value sends nothing.
     * tempId is passed through unchanged to the response handler.
     */
    public void sendRequest(final int tempId){

        // Stays null for an unknown method, so the enqueue block at the end is skipped.
        StringRequest stringRequest = null;

        if(method.equals("GET")){

            // The success listener is empty. All handling happens in parseNetworkResponse, before
            // Volley delivers the result.
            stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) { }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Error types are tested in order, and AuthFailureError reuses the
                    // connectivity message. Any other VolleyError subclass leaves errorMessage
                    // null, so nothing is shown.
                    String errorMessage = null;

                    if (error instanceof NetworkError)
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    else if (error instanceof ServerError)
                        errorMessage = "The server could not be found. Please try again after some time!!";
                    else if(error instanceof AuthFailureError)
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    else if(error instanceof ParseError)
                        errorMessage = "Parsing error! Please try again after some time!!";
                    else if(error instanceof TimeoutError)
                        errorMessage = "Connection TimeOut! Please check your internet connection.";

                    // Each distinct message is shown only once
                    if(errorMessage != null && reportedErrors.add(errorMessage))
                        DialogUtils.showMessage(context,errorMessage);
                }
            }){

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                        // Volley calls this on its network thread, so dispatchResponse runs off
                        // the main thread. The charset comes from the Content-Type header, with
                        // Volley's default when none is given.
                        try {
                            requestStates.put(action, true);
                            String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));


                            // The LDAP action name is read from a string resource, while the
                            // others are literals. An action that matches none of them is still
                            // parsed but dispatched nowhere.
                            if (action.equals(context.getResources().getString(R.string.LDAP_CLASS))) {
                                TimesheetResponseHandler.dispatchResponse("ldapAuthenticationResponse", result, context, tempId);
                            }

                            else if (action.equals("getProjects")) {

                                TimesheetResponseHandler.dispatchResponse("getProjects", result, context, tempId);
                            }

                            else if (action.equals("getTasks")) {

                                TimesheetResponseHandler.dispatchResponse("getTasks", result, context, tempId);
                            }

                            else if (action.equals("getTimesheetList")) {

                                TimesheetResponseHandler.dispatchResponse("getTimesheetList", result, context, tempId);
                            }

                            else if (action.equals("getUnlockedTimesheet")) {

                                TimesheetResponseHandler.dispatchResponse("getUnlockedTimesheet", result, context, tempId);
                            }

                            else if (action.equals("swipeHours")) {

                                TimesheetResponseHandler.dispatchResponse("swipeHours", result, context, tempId);
                            }
                            else if (action.equals("getEmployeeList")) {

                                TimesheetResponseHandler.dispatchResponse("getEmployeeList", result, context, tempId);
                            }
                            else if (action.equals("getEmployeeTimesheetList")) {

                                TimesheetResponseHandler.dispatchResponse("getEmployeeTimesheetList", result, context, tempId);
                            }
                            else if(action.equals("getConfiguration"))
                                TimesheetResponseHandler.dispatchResponse("setConfiguration", result, context, tempId);
                        } catch (UnsupportedEncodingException e) {
                            // An unsupported charset becomes a ParseError, which maps to the
                            // parsing message in the error listener.
                            return Response.error(new ParseError(e));
                        }

                    // Rebuilds a Response from the raw bytes for Volley's own delivery to the
                    // empty listener; the dispatch above has already run by then.
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError error) {
                    // On HTTP 401, every request tagged by this instance is cancelled, including
                    // this one, and a fresh token request is started.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        requestQueue.cancelAll(requestTag);
                        new TokenRequester(context).requestTokens();
                    }
                    return super.parseNetworkError(error);
                }

                @Override
                protected Map<String, String> getParams() {
                    // Volley sends these as a form-encoded body for POST and PUT. It sends no body
                    // for GET, so GET values must already be in the url. A caught AuthFailureError
                    // returns null, the same as having no params.
                    try {
                        if (params != null)
                            return params;
                        else
                            return super.getParams();
                    } catch (AuthFailureError e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    // A supplied map replaces Volley's default headers completely rather than
                    // adding to them.
                    if(headers != null)
                        return headers;
                    else
                        return super.getHeaders();
                }
            };
        }

        else if(method.equals("POST")){

            stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) { }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // Uses the same mapping as the GET listener. Because the once-only set is
                    // static, a message already shown for a GET failure is suppressed here too.
                    String errorMessage = null;

                    if (error instanceof NetworkError)
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    else if (error instanceof ServerError)
                        errorMessage = "The server could not be found. Please try again after some time!!";
                    else if(error instanceof AuthFailureError)
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    else if(error instanceof ParseError)
                        errorMessage = "Parsing error! Please try again after some time!!";
                    else if(error instanceof TimeoutError)
                        errorMessage = "Connection TimeOut! Please check your internet connection.";

                    // Each distinct message is shown only once
                    if(errorMessage != null && reportedErrors.add(errorMessage))
                        DialogUtils.showMessage(context,errorMessage);
                }
            }){

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                        try {
                            requestStates.put(action, true);
                            String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                            // Some POST actions reach handlers under other names: the PIN setup
                            // resource goes to SetupPrivatePin, mobile verification to
                            // authenticateUser and the before-sync resource to
                            // BeforeSyncAuthenticator.
                            if (action.equals(context.getResources().getString(R.string.LDAP_CLASS))) {
                                TimesheetResponseHandler.dispatchResponse("ldapAuthenticationResponse", result, context, tempId);
                            }

                            else if (action.equals("getAccessTokenRead")) {

                                // Read and write token responses are dispatched under their own
                                // action names.
                                TimesheetResponseHandler.dispatchResponse("getAccessTokenRead", result, context, tempId);
                            }

                            else if (action.equals("getAccessTokenWrite")) {

                                TimesheetResponseHandler.dispatchResponse("getAccessTokenWrite", result, context, tempId);
                            }

                            else if (action.equals("saveTicket")) {

                                TimesheetResponseHandler.dispatchResponse("saveTicket", result, context, tempId);
                            }

                            else if (action.equals("deleteTicket")) {

                                TimesheetResponseHandler.dispatchResponse("deleteTicket", result, context, tempId);
                            }

                            else if (action.equals("submitTicket")) {

                                TimesheetResponseHandler.dispatchResponse("submitTicket", result, context, tempId);
                            }

                            else if (action.equals(context.getResources().getString(R.string.PIN_SETUP_CLASS))) {
                                TimesheetResponseHandler.dispatchResponse("SetupPrivatePin", result, context, tempId);
                            }

                            else if (action.equals(context.getResources().getString(R.string.MOBILE_VERFICATION))) {
                                TimesheetResponseHandler.dispatchResponse("authenticateUser",result,context,tempId);
                            }

                            else if (action.equals(context.getResources().getString(R.string.beforeSyncAuthenticator))) {
                                TimesheetResponseHandler.dispatchResponse("BeforeSyncAuthenticator",result,context,tempId);
                            }

                            else if (action.equals("feedback")) {
                                // Feedback responses need no handling
                            }
                        } catch (UnsupportedEncodingException e) {
                            return Response.error(new ParseError(e));
                        }
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError error) {
                    // Same 401 handling as for GET; the token request is built from this
                    // instance's context.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        requestQueue.cancelAll(requestTag);
                        new TokenRequester(context).requestTokens();
                    }
                    return super.parseNetworkError(error);
                }

                @Override
                protected Map<String, String> getParams() {
                    try {
                        if (params != null)
                            return params;
                        else
                            return super.getParams();
                    } catch (AuthFailureError e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    if(headers != null)
                        return headers;
                    else
                        return super.getHeaders();
                }
            };
        }

        else if(method.equals("PUT")){

            stringRequest = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) { }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // PUT failures use the same messages and share the same once-only set as GET
                    // and POST.
                    String errorMessage = null;

                    if (error instanceof NetworkError)
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    else if (error instanceof ServerError)
                        errorMessage = "The server could not be found. Please try again after some time!!";
                    else if(error instanceof AuthFailureError)
                        errorMessage = "Cannot connect to Internet...Please check your connection!";
                    else if(error instanceof ParseError)
                        errorMessage = "Parsing error! Please try again after some time!!";
                    else if(error instanceof TimeoutError)
                        errorMessage = "Connection TimeOut! Please check your internet connection.";

                    // Each distinct message is shown only once
                    if(errorMessage != null && reportedErrors.add(errorMessage))
                        DialogUtils.showMessage(context,errorMessage);
                }
            }) {

                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {

                    try {
                        requestStates.put(action, true);
                        String result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                        // PUT recognises only the LDAP, GetAccessToken, saveTicket and
                        // updateTicket actions; saveTicket is dispatched the same way as under
                        // POST.
                        if (action.equals(context.getResources().getString(R.string.LDAP_CLASS)))
                            TimesheetResponseHandler.dispatchResponse("ldapAuthenticationResponse", result, context, tempId);

                        else if (action.equals("GetAccessToken"))
                            TimesheetResponseHandler.dispatchResponse("GetAccessToken", result, context, tempId);

                        else if (action.equals("saveTicket"))
                            TimesheetResponseHandler.dispatchResponse("saveTicket", result, context, tempId);

                        else if (action.equals("updateTicket"))
                            TimesheetResponseHandler.dispatchResponse("updateTicket", result, context, tempId);

                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    }
                    return super.parseNetworkResponse(response);
                }

                @Override
                protected VolleyError parseNetworkError(VolleyError error) {
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        requestQueue.cancelAll(requestTag);
                        new TokenRequester(context).requestTokens();
                    }
                    return super.parseNetworkError(error);
                }

                // As with POST, these params become the form-encoded body of the PUT.
                @Override
                protected Map<String, String> getParams() {
                    try {
                        if (params != null)
                            return params;
                        else
                            return super.getParams();
                    } catch (AuthFailureError e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    if(headers != null)
                        return headers;
                    else
                        return super.getHeaders();
                }
            };
        }
        if(stringRequest!=null){
            // Each instance builds its own queue for its request; the queue's threads stop once
            // that request is done, and a later call builds a new one.
            if(requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context);
                // The finished listener fires whether the request succeeded, failed or was
                // cancelled, so the queue is stopped and dropped in each case.
                requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
                    @Override
                    public void onRequestFinished(Request<String> request) {
                        requestQueue.stop();
                        requestQueue = null;
                    }
                });
            }

            // With caching off, each send reaches the server instead of being answered from
            // Volley's cache.
            stringRequest.setShouldCache(false);
            stringRequest.setTag(requestTag);
            // The policy gives a 0 ms initial timeout, which HttpURLConnection treats as no limit.
            // It allows one retry with a backoff multiplier of 1.0.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1.0f));
            requestQueue.add(stringRequest);

            // Marks the action as pending; parseNetworkResponse sets it to true once a body
            // arrives.
            requestStates.put(action, false);

            try {
                // Blocks the calling thread for 500 ms after queueing, so back-to-back sendRequest
                // calls on one thread are at least half a second apart. An interrupt is only
                // logged, and catching it clears the thread's interrupt flag.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



}
