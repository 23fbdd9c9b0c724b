/*
 * Creates a fixed list of device-discovery services and drives them as a group: start, pause,
 * resume, stop and rescan each loop over that list in construction order. It also listens on the
 * app message pump for the JSS and DLNA started/stopped messages. On each one it re-checks every
 * service and posts one combined started or stopped message only when all of them agree. Start and
 * stop skip services already in the target state, while pause, resume and rescan reach every
 * service.
 */
package philips.myremote.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import philips.myremote.epg.EpgVoiceUsageLoggerService;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

public class ServiceManager implements Handler.Callback {
    private static final String LOG = ServiceManager.class.getSimpleName();

    /**
     * These are the only IDs registered with the pump, so handleMessage expects only these four.
     */
    private final static MessagePumpEngine.MessageID[] m_myMessages = {
            MessagePumpEngine.MessageID.JSS_SERVICE_STARTED,
            MessagePumpEngine.MessageID.DLNA_SERVICE_STARTED,
            MessagePumpEngine.MessageID.JSS_SERVICE_STOPPED,
            MessagePumpEngine.MessageID.DLNA_SERVICE_STOPPED,
    };

    private final List<DeviceDiscoveryServiceInterface> services = new ArrayList<DeviceDiscoveryServiceInterface>();

    /**
     * The handler uses this object as its callback, so pumped messages arrive in handleMessage.
     */
    private final Handler m_messageHandler = new Handler(this);
    private final JsonService mJsonService;
    private final philips.myremote.epg.EpgVoiceUsageLoggerService m_voiceUsageService;

    public ServiceManager(final Context applicationContext) {
        services.add(ControlPointManager.getInstance(applicationContext));
        services.add(new JointSpaceService());
        mJsonService = new JsonService();
        services.add(mJsonService);
        // Registers the handler for the four IDs above so that start and stop notices trigger the
        // group checks below.
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        services.add(new EPGServerDeviceDiscoveryService());
        services.add(new SSDPService(applicationContext));
        services.add((new WakeUpService(applicationContext)));
        m_voiceUsageService = new EpgVoiceUsageLoggerService();
        services.add(m_voiceUsageService);
    }

    public void startServices(){
        TLog.d(LOG, "startServices");
        for(DeviceDiscoveryServiceInterface service : services){
            // Only services that are not running are started, so a second startServices call
            // leaves running services alone.
            if(!service.isRunning()) {
                TLog.d(LOG, "starting service: " + service.toString());
                service.start();
            }
        }
    }

    public void pauseServices(){
        TLog.d(LOG, "pauseServices");
        for(DeviceDiscoveryServiceInterface service : services){
            TLog.d(LOG, "pausing service: " + service.toString());
            service.pause();
        }
    }

    public void resumeServices(){
        TLog.d(LOG, "resumeServices");
        for(DeviceDiscoveryServiceInterface service : services){
            TLog.d(LOG, "resuming service: " + service.toString());
            service.resume();
        }
    }

    public void stopServices(){
        TLog.d(LOG, "stopServices");
        for(DeviceDiscoveryServiceInterface service : services){
            if(service.isRunning()) {
                TLog.d(LOG, "stopping service: " + service.toString());
                service.stop();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other ID returns false, which under Handler.Callback lets the handler's own
        // handleMessage run as well.
        boolean handled = true;
        MessagePumpEngine.MessageID messageType = MessagePumpEngine.MessageID.getID(msg.what);
        switch (messageType) {

            case JSS_SERVICE_STARTED:
            case DLNA_SERVICE_STARTED:
                broadcastServicesStartedIfAllRunning();
                break;

            case JSS_SERVICE_STOPPED:
            case DLNA_SERVICE_STOPPED:
                broadcastServicesStoppedIfAllStopped();
                break;

            default:
                TLog.i(LOG, "Unhandled case in handleMessage");
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * The first service found not running ends the check without a message, so SM_SERVICES_STARTED
     * goes out only on the notice that finds all of them running.
     */
    private void broadcastServicesStartedIfAllRunning(){
        for(DeviceDiscoveryServiceInterface service : services){
            if(!service.isRunning()) {
                return;
            }
        }
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.SM_SERVICES_STARTED);
    }

    /**
     * This mirrors the started check: one running service suppresses SM_SERVICES_STOPPED.
     */
    private void broadcastServicesStoppedIfAllStopped(){
        for(DeviceDiscoveryServiceInterface service : services){
            if(service.isRunning()) {
                return;
            }
        }
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.SM_SERVICES_STOPPED);
    }

    public void forceRescan(){
        for(DeviceDiscoveryServiceInterface service : services){
            service.forceRescan();
        }
    }

    /**
     * Both getters return the instances kept when the list was built, so callers can use their own
     * methods beyond the shared interface.
     */
    public JsonService getJsonService() {
        return mJsonService;
    }

    public philips.myremote.epg.EpgVoiceUsageLoggerService getVoiceUsageService() {
        return m_voiceUsageService;
    }
}
