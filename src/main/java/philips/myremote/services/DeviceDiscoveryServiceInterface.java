/*
 * Contract for controlling a device discovery scan's lifecycle, including suspension and forced
 * rescans, plus its two-value state enum.
 */
package philips.myremote.services;

public interface DeviceDiscoveryServiceInterface {
    
    public enum STATE {
        STARTED,
        STOPPED
    }

    void start();

    void stop();

    void pause();

    void resume();

    void forceRescan();

    boolean isRunning();

}
