/*
 * Callback for an ExpansionTask run for one AudioItem. The item is kept so that onExpanded can
 * pass radio.showTrackInfo both the item and the result. onError shows nothing to the user.
 */
package com.mivorio.dev137436.app218623;

/**
 * Passes a resolved track for this item back to the radio.
 */
final class Radio27117TrackInfoExpansionCallback implements ExpansionTask.ExpansionCallback {

	final Radio27117	radio;
	final AudioItem		item;

	Radio27117TrackInfoExpansionCallback (Radio27117 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void onExpanded(ExpansionResult result) {

		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorType) {

		// Only error types -3 and -1 store the url on the radio. Other types are ignored.
		switch (errorType) {

			case -3:
			case -1:
				radio.lastHtml = url;
				break;
		}
	}

}
