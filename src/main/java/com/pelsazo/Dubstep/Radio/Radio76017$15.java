/*
 * Callback that passes a loaded TrackInfo2 for the captured AudioItem to
 * Radio76017.deliverTrackInfo, and on error keeps the received html in lastBadHtml.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76017$15 implements StreamInfoTask.LoadCallback {
	final/* synthetic */Radio76017 outer;

	final/* synthetic */AudioItem item;

	Radio76017$15(final Radio76017 foo, final AudioItem bar)
	{
		outer = foo;
		item = bar;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo)
	{
		Radio76017.deliverTrackInfo(outer, item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int type)
	{
		// only the error types -3 and -1 keep the received html
		if (type != -3 && type != -1)
		{
			return;
		}
		outer.lastBadHtml = html;
	}
}
