/*
 * ExpansionTask callback tied to one AudioItem and its radio. A successful expansion hands both
 * the item and the result to radio.showTrackInfo. A failure changes no view; at most it writes
 * lastErrorHtml, as described on onError.
 */
package com.mivorio.dev137436.app218623;

final class Radio27119TrackInfoExpansionCallback implements ExpansionTask.ExpansionCallback {

    /*
     * Callback Methods
     */
    @Override
    public final void onExpanded(ExpansionResult result) {
        this.radio.showTrackInfo(this.item, result);
    }

    /**
     * Only error types -3 and -1 keep the url in lastErrorHtml. Any other type is dropped.
     */
    @Override
    public final void onError(String url, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                this.radio.lastErrorHtml = url;
                break;
            default:
                break;
        }
    }

    final Radio27119 radio;
    final AudioItem item;

    Radio27119TrackInfoExpansionCallback(Radio27119 radio, AudioItem audioItem) {

        this.radio = radio;
        this.item = audioItem;
    }
}
