package com.mivorio.dev137436.app218623;

/**
 * Passes expansion results to the radio screen and keeps the failed url for errors -3 and -1.
 */
final class TrackInfoExpansionCallback implements ExpansionTask.ExpansionCallback {

    final Radio27118 radio;
    final AudioItem item;

    TrackInfoExpansionCallback
            (Radio27118 radio, AudioItem item)
    {
        this.radio = radio; this.item = item;
    }

    @Override
    public final void onExpanded(ExpansionResult result) {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Other error types are ignored, and lastErrorHtml keeps its earlier value.
        switch (errorType) {
            case -3:
            case -1:
                radio.lastErrorHtml = url;
                break;
        }
    }
}
