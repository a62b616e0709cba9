// Stand-in for the IronSource SDK, which is not served here: the error of a failed load or show.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
}
