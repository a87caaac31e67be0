// Stand-in for Facebook Audience Network: the error type its callbacks carry.
package com.facebook.ads;

public class AdError {
}
