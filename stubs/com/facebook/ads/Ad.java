// Stand-in for Facebook Audience Network: the ad type its callbacks carry.
package com.facebook.ads;

public interface Ad {
}
