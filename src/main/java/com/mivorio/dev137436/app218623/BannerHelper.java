package com.mivorio.dev137436.app218623;

/**
 * The rotator a banner presenter was picked by.
 */
class BannerHelper {
}
