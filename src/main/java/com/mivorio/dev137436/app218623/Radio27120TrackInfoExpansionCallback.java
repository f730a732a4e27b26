/*
 * ExpansionTask callback tied to one AudioItem and its owner. A successful expansion passes both
 * the item and the result to owner.showTrackInfo. A failure changes no view and at most writes
 * owner.lastBadHtml.
 */
package com.mivorio.dev137436.app218623;

final class Radio27120TrackInfoExpansionCallback implements ExpansionTask.ExpansionCallback {
	
	final AudioItem item;
	final Radio27120 owner;
	
	Radio27120TrackInfoExpansionCallback(final Radio27120 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onExpanded(final ExpansionResult result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(final String url, final int errorType) {
		// Only error types -3 and -1 keep the url in owner.lastBadHtml. All other types are
		// ignored.
		switch (errorType) {
			case -3:
			case -1:
				this.owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
