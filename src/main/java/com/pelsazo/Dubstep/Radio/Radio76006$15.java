package com.pelsazo.Dubstep.Radio;

/**
 * Receives the result of a stream check and remembers the response text of failed checks.
 */
final class Radio76006$15 implements StreamChecker.ResultListener {

    final /* synthetic */ Radio76006                   radio;

    final /* synthetic */ com.pelsazo.Dubstep.Radio.AudioItem item;

    Radio76006$15(final Radio76006 s,
                  final AudioItem i) {
        radio = s;
        item  = i;
    }

    @Override
    public final void onResult(final StreamStats stats) {

        Radio76006.access$3100(radio, item, stats);
    }

    @Override
    public final void onError(final String result, final int errorCode) {

        // Only codes -1 and -3 keep the response text. Other codes leave the previous lastBadHtml
        // in place.
        switch (errorCode) {
            case -1:
            case -3:
                radio.lastBadHtml = result;
                break;

            default:
                break;
        }
    }

}
