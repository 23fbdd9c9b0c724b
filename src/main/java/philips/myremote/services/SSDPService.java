/*
 * Adapts the SSDP thread to DeviceDiscoveryServiceInterface. start creates and enables a new
 * thread, stop disables and quits it, and pause and resume toggle discovery on that same thread. A
 * null thread reference means the service is not running.
 */
package philips.myremote.services;

import android.content.Context;

import philips.myremote.utils.TLog;

public class SSDPService implements DeviceDiscoveryServiceInterface {
    private static final String LOG = SSDPService.class.getSimpleName();


    private SSDP m_ssdpThread = null;
    
    public SSDPService(Context applicationContext) {
    }

    @Override
    public synchronized void start() {
        if (m_ssdpThread == null) {
            m_ssdpThread = new SSDP("SSDP discovery thread");
            m_ssdpThread.start();

            // enableDiscovery fails only when the thread has no handler; the thread is then quit
            // and dropped, so a later start can create a fresh one.
            if (!m_ssdpThread.enableDiscovery()) {
                // something went wrong
                TLog.w(LOG, "SSDPService start FAILED");
                m_ssdpThread.quit();
                m_ssdpThread = null;
            } else {
                TLog.i(LOG, "SSDPService start");
            }
        }
    }

    @Override
    public synchronized void stop() {
        if (m_ssdpThread != null) {
            m_ssdpThread.disableDiscovery();
            m_ssdpThread.quit();
            m_ssdpThread = null;
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return m_ssdpThread != null;
    }

    @Override
    public void pause() {
        // pause and resume are not synchronized; if the thread reports no handler, the reference
        // is dropped and isRunning turns false.
        if (m_ssdpThread != null) {
            if (!m_ssdpThread.disableDiscovery()) {
                m_ssdpThread = null;
            }
        }
    }

    @Override
    public void resume() {
        if (m_ssdpThread != null) {
            if (!m_ssdpThread.enableDiscovery()) {
                m_ssdpThread = null;
            }
        }
    }

    @Override
    public void forceRescan() {
    }
}
