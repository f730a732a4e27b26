package com.mivorio.dev137436.app218623;

final class Radio27119$15 implements ExpansionTask.ExpansionCallback {

    /*
     * Callback Methods
     */
    @Override
    public final void onExpanded(ExpansionResult result) {
        Radio27119.showTrackInfo(this.radio, this.item, result);
    }

    /**
     * Only results -3 and -1 keep the message in lastErrorHtml. Any other code is dropped.
     */
    @Override
    public final void onError(String message, int result) {
        switch (result) {
            case -3:
            case -1:
                this.radio.lastErrorHtml = message;
                break;
            default:
                break;
        }
    }

    final Radio27119 radio;
    final AudioItem item;

    Radio27119$15(Radio27119 radio2, AudioItem audioItem) {

        this.radio = radio2;
        this.item = audioItem;
    }
}
