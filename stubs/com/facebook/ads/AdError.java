// Stand-in for the Facebook Audience Network SDK (an ad service, not to be had here): no network, no ads drawn.
package com.facebook.ads;

/**
 * Empty here; the SDK's AdError has getErrorCode and getErrorMessage.
 */
public class AdError {
}
