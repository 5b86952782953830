/*
 * Adapts a playlist listener to the player activity. Each result is forwarded together with the
 * item bound at construction. Only error codes -3 and -1 are kept, as the activity's last error
 * message; all other codes are dropped.
 */
package com.talrero.btsofflinemusic2020;

/**
 * Passes playlist results and error messages on to the player activity.
 */

final class AudioplayerActivity_PlaylistResultListener implements PlaylistCallbacks.PlaylistListener
{
    private final AudioItem item;
    private final AudioplayerActivity outer;

    AudioplayerActivity_PlaylistResultListener(
            AudioplayerActivity outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        outer.onResult(item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if ((errorCode == -3)
                || (errorCode == -1))
            outer.lastErrorMessage = errorMessage;
    }
}
