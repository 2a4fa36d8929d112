// Stand-in for Facebook Audience Network's AdError (an ad service): the placeholder ads never fail.
package com.facebook.ads;

public class AdError {
}
