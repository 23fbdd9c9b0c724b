package philips.myremote.base;

/**
 * An activity that keeps a history of its screens (the tablet split view).
 */
public interface ViewController {

    /** Shows the screen before the current one. */
    void goToPreviousView();

    /** Shows the left (app home) panel. */
    void showLeftFragment();
}
