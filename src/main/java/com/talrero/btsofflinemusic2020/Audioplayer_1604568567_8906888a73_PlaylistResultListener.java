package com.talrero.btsofflinemusic2020;

/**
 * Listener bound to one AudioItem; hands the result back to its owner together with that item.
 */
final class Audioplayer_1604568567_8906888a73_PlaylistResultListener implements PlaylistCallbacks.PlaylistListener {
	final Audioplayer_1604568567_8906888a73 owner;
	final AudioItem item;

	Audioplayer_1604568567_8906888a73_PlaylistResultListener(final Audioplayer_1604568567_8906888a73 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final AudioResult audioResult) {
		owner.onResult(item, audioResult);
	}

	@Override
	public final void onError(final String message, final int code) {
		// -3 falls through to -1, so both codes store the message; every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				owner.lastErrorMessage = message;
				break;
		}
	}
}
