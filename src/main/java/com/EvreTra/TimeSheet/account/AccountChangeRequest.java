package com.EvreTra.TimeSheet.account;

import android.content.Context;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.request.ServerRequest;
import com.EvreTra.utils.DialogUtils;

import java.util.HashMap;

/**
 * Tells the server that the device's account is no longer the one saved (SplashActivity sends it
 * when they differ), then saves the current one.
 */
public class AccountChangeRequest {

    private final Context context;

    public AccountChangeRequest(Context context) {
        this.context = context;
    }

    public void send() {
        String currentAccount = DialogUtils.getCurrentAccount();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", AppConstants.getUserName(context));
        params.put("previous_account", AppConstants.getSavedAccount(context));
        params.put("current_account", currentAccount);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + AppConstants.getWriteToken(context));
        new ServerRequest(context, context.getString(R.string.ACCOUNT_CHANGE_API), "accountChange",
                params, "POST", headers).sendRequest(0);
        // Told once: the next start compares with this account.
        AppConstants.saveAccount(context, currentAccount);
    }
}
