/*
 * Drives a paired TV as a virtual remote through DirectFBInterface, sending remote-control codes,
 * HID keys, text, and mouse moves and clicks. The constructor derives two pairing options from the
 * model name, and registerWatcher passes them to the pairing call. Remote-control commands go
 * through an AsyncTask so the push runs off the calling thread. Keys, text and mouse events call
 * the interface directly.
 */
package philips.myremote.services;

import android.os.AsyncTask;

import philips.myremote.DirectFBInterface;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

public class VirtualRemoteService extends DeviceService {
    private static final String LOG = VirtualRemoteService.class.getSimpleName();
    /**
     * Count of unfinished command tasks at which every new send logs a warning; sends are never
     * blocked.
     */
    private static final int MIN_CONCURRENT_COMMANDS_WARNING = 5;
    private final String ipAddress;
    boolean isMouseEnabled;
    private final byte newTV;
    private static final int RC6 = 3;
    private static final int SYS0 = 0;
    /**
     * AsyncTask expects execute on the main thread, where onPreExecute raises this and
     * onPostExecute lowers it, so it counts tasks started but not yet finished.
     */
    private int currentlySendingCommandsCount;
    private final DirectFBInterface dfb = new DirectFBInterface();
    private final VirtualRemoteService mService;

    public VirtualRemoteService(String ipAddress, String modelName) {
        setCapability(ServiceCapability.VIRTUAL_REMOTE);
        this.ipAddress = ipAddress;

        // models listed here get no mouse support
        if (modelName.equalsIgnoreCase("2K13O0")
                || modelName.equalsIgnoreCase("2K13O1")
                || modelName.equalsIgnoreCase("2K13O2")
                || modelName.equalsIgnoreCase("2K14O0")
                || modelName.equalsIgnoreCase("2K14O1")
                || modelName.equalsIgnoreCase("2K14O2")
                || modelName.equalsIgnoreCase("2K14O5")
                || modelName.equalsIgnoreCase("2K14O6")
                || modelName.equalsIgnoreCase("2K14O7")) {
            isMouseEnabled = false;
        } else {
            isMouseEnabled = true;
        }

        // newTV is 0 only for the 2k9, 2k10 and 2k11 model names and 1 for any other; it is passed
        // unchanged to the pairing call.
        if (modelName.equalsIgnoreCase("2k9")
                || modelName.equalsIgnoreCase("2k10")
                || modelName.equalsIgnoreCase("2k11")) {
            newTV = 0;
        } else {
            newTV = 1;
        }
        // The service passes itself to the pairing call through this field.
        mService = this;
    }

    public void registerWatcher() {
        // Uses the address and both flags fixed in the constructor.
        dfb.PairTVDevice(ipAddress, newTV, mService, isMouseEnabled);
    }

    public void unregisterWatcher() {
        dfb.UnPairTVDevice();
    }

    /*
    * Sends a key as HID keyboard input (key down followed by key up).
    */
    public void sendKey(int keyNum) {
        TLog.e(LOG, "sendKey " + keyNum);
        // Down followed by up makes one complete key press.
        dfb.HIDKeyDown(keyNum);
        dfb.HIDKeyUp(keyNum);
    }

    public void sendCommand(int command, String modelName) {
        TLog.e(LOG, "sendCommand: " + command);
        sendCommand(RC6, SYS0, command);
    }

    public void sendCommand(int rcNumber, int sys, int command) {
        TLog.i(LOG, "sending command " + command);
        // Only logs when many tasks are in flight; the command is still queued.
        if (currentlySendingCommandsCount >= MIN_CONCURRENT_COMMANDS_WARNING) {
            TLog.e(LOG, String.format("already sending %d commands, probably TV is not responding", currentlySendingCommandsCount));
        }
        Command cmd = new Command(rcNumber, sys, command);
        SendCommandTask task = new SendCommandTask();
        // Each call starts its own task, which pushes this single command.
        task.execute(cmd);
    }

    public void sendCommand(int command) {
        sendCommand(RC6, SYS0, command);
    }

    public void sendText(int textType, int destType, int len) {
        dfb.PushText(RC6, SYS0, textType, destType, len);
    }

    private static class Command {
        public final int rc;
        public final int sys;
        public final int command;

        public Command(int rc, int sys, int command) {
            this.rc = rc;
            this.sys = sys;
            this.command = command;
        }
    }

    public void switchToChannel(String channel) {
        if (currentlySendingCommandsCount >= MIN_CONCURRENT_COMMANDS_WARNING) {
            TLog.e(LOG, String.format("already sending %d commands, probably TV is not responding", currentlySendingCommandsCount));
        }
        // Each character becomes a command by subtracting '0' (48): "105" yields 1, 0 and 5,
        // pushed in that order by a single task. An empty string gives an empty task that still
        // raises and lowers the counter.
        Command[] cmds = new Command[channel.length()];
        for (int i = 0; i < channel.length(); i++) {
            char c = channel.charAt(i);
            int command = c - 48;
            cmds[i] = new Command(RC6, SYS0, command);
        }
        SendCommandTask task = new SendCommandTask();
        task.execute(cmds);
    }

    public void sendMouseRelPos(int deltaX, int deltaY) {
        dfb.HidMouseMoveRel(deltaX, deltaY, -1 * 500);  //Set stylus to large depth

    }

    public void sendMouseWheel(int delta) {
        dfb.HidMouseWheel(delta);
    }

    public void sendMouseAbsPos(int x, int y) {
        dfb.HidMouseMoveAbs(x, y, 0, 0, 0, 0);
    }

    public void sendMouseLeftButton() {
        // A press and release of button 0 make one click; the right-button method does the same
        // with button 1.
        dfb.HidMouseButtonDown(0);
        dfb.HidMouseButtonUp(0);
    }

    public void sendMouseRightButton() {
        dfb.HidMouseButtonDown(1);
        dfb.HidMouseButtonUp(1);
    }

    public void onWindowCursorUpdate(boolean isShown) {
        // Boxes the cursor visibility into a CURSOR_UPDATE app message, so listeners learn of it
        // through MessagePumpEngine.
        MessagePumpEngine.sendAppMessage(MessageID.CURSOR_UPDATE, Boolean.valueOf(isShown));
    }
    public boolean getCursorState()
    {
        return dfb.getCursorState();
    }

    private class SendCommandTask extends AsyncTask<Command, Void, Void> {

        protected void onPreExecute() {
            currentlySendingCommandsCount++;
        }

        /**
         * Runs on a background thread; the commands of one task are pushed in array order.
         */
        protected Void doInBackground(Command... commandList) {
            for (Command cmd : commandList) {
                dfb.PushCommand(cmd.command, cmd.rc, cmd.sys);
            }
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            currentlySendingCommandsCount--;
        }
    }
}
