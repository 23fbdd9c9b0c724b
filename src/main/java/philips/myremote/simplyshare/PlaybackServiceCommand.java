package philips.myremote.simplyshare;

/**
 * This enum contains all the commands that can be sent to the PlaybackService (application commands)
 */
public enum PlaybackServiceCommand {
    /**
     * The declaration order is the integer encoding read by getId. Inserting or reordering
     * constants changes the meaning of existing numbers.
     */
    PS_PLAY,
    PS_PLAY_POSITION,
    PS_PLAY_ITEM,
    PS_PAUSE,
    PS_RESUME,
    PS_NEXT,
    PS_PREV,
    PS_STOP,
    PS_ADD_TO_QUEUE,
    PS_QUEUE_DIRECTORY,
    PS_CLEAR_QUEUE,
    PS_QUEUE_ALL,
    PS_SET_VOLUME_LEVEL,
    PS_SHUFFLE,
    PS_UNSHUFFLE,
    PS_SLIDESHOW_NEXT_ITEM,
    PS_GO_TO_INDEX,
    PS_SLIDESHOW_INTERVAL;

    public static PlaybackServiceCommand getId(int nr) {
        // A number outside 0 to 17 throws ArrayIndexOutOfBoundsException.
        return PlaybackServiceCommand.values()[nr];
    }
}
