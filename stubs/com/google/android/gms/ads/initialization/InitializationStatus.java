// Stand-in for the AdMob SDK, which is not served here: the status given to the init listener.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
