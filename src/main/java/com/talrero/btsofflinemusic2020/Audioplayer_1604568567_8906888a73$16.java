package com.talrero.btsofflinemusic2020;

/**
 * Listener bound to one AudioItem; hands the result back to its owner together with that item.
 */
final class Audioplayer_1604568567_8906888a73$16 implements PlaylistCallbacks.PlaylistListener {
	final Audioplayer_1604568567_8906888a73 owner;
	final AudioItem val$a;

	Audioplayer_1604568567_8906888a73$16(final Audioplayer_1604568567_8906888a73 audioplayer_1604568567_8906888a73, final AudioItem audioItem) {
		owner = audioplayer_1604568567_8906888a73;
		val$a = audioItem;
	}

	@Override
	public final void onResult(final AudioResult audioResult) {
		owner.onResult(val$a, audioResult);
	}

	@Override
	public final void onError(final String s, final int n) {
		// -3 falls through to -1, so both codes store the message; every other code is ignored.
		switch (n) {
			case -3: {
			}
			case -1:
				owner.lastErrorMessage = s;
				break;
		}
	}
}
