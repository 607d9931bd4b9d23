/*
 * Receives the result of a track-info lookup for one audio item and passes it to
 * Radio76002.showTrackInfo. On error it saves the returned text in lastBadHtml for codes -3 and -1
 * only.
 */
package com.pelsazo.Dubstep.Radio;

final class Radio76002$15 implements TrackInfoLoader.LoadCallback {

	final Radio76002 radio;
	
	final AudioItem item;
	
	Radio76002$15 (Radio76002 h, AudioItem ai) {
		
		radio = h;
		item = ai;
	}
	
	@Override
	public final void onResult(TrackInfo2 infoX2) {
		
		Radio76002.showTrackInfo(radio, item, infoX2);
	}
	
	@Override
	public final void onError(String r, int error) {

		// only these two error codes keep the returned text
		switch (error) {
	
		case -3:
			 
		case -1:

			radio.lastBadHtml = r;
		}
	}
}
