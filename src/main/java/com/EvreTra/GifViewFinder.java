/*
 * Looks up the animated GIF view in the layout of whichever of three activities the given context
 * is, and returns null for any other activity; the context must be an Activity, since it is cast
 * without a check.
 */
package com.EvreTra;

import android.app.Activity;
import android.content.Context;

import pl.droidsonroids.gif.GifImageView;

public class GifViewFinder {

    public static GifImageView findGifImageView(Context ctx){
        GifImageView gifImageView = null;
        Activity activity= (Activity) ctx;
        if (activity instanceof LdapAuthentication)
           gifImageView = activity.findViewById(R.id.GifImageViewLdapAuthentication);

        else if (activity instanceof SetupPrivatePin)
            gifImageView = activity.findViewById(R.id.GifImageViewSetupPrivatePin);

        else if (activity instanceof LoginActivity)
            gifImageView = activity.findViewById(R.id.GifImageViewLogin);

        return gifImageView;
    }
}
