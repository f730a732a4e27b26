/*
 * Callback for an ExpansionTask run for one AudioItem. The item is kept so that onExpanded can
 * give radio.showTrackInfo both the item and the result. onError shows nothing to the user.
 */
package com.mivorio.dev137436.app218623;

/**
 * Passes a resolved track for this item back to the radio.
 */
final class Radio11730TrackInfoExpansionCallback implements ExpansionTask.ExpansionCallback {

	final Radio11730	radio;
	final AudioItem		item;

	Radio11730TrackInfoExpansionCallback (Radio11730 radio, AudioItem item) {
		this.radio	= radio;
		this.item	= item;
	}

	@Override
	public final void onExpanded(ExpansionResult track) {

		radio.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int errorType) {

		// Only error types -3 and -1 store the url on the radio. Other types are ignored.
		switch (errorType) {

			case -3:
			case -1:
				radio.lastBadHtml = url;
				break;
		}
	}

}
