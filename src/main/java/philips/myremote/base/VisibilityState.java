package philips.myremote.base;

/**
 * Visibility of a sliding panel, including the two animation phases.
 */
public enum VisibilityState {
    Shown, Showing, Hiding, Hidden
}
