// Stand-in for Crashlytics (com.crashlytics.android), which is not served: a Fabric kit that
// collects and sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
}
