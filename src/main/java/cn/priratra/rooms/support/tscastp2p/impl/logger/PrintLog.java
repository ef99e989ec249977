/*
 * Sends each message to the Logger installed by setLogger, or to android.util.Log at info level
 * while no Logger has been set.
 */
package cn.priratra.rooms.support.tscastp2p.impl.logger;

import android.util.Log;

import cn.priratra.rooms.support.tscastp2p.callback.Logger;

public class PrintLog {

    static Logger log;

    public static void setLogger(Logger logger) {
        log = logger;
    }

    public static void printLog(int prior, String msg) {
        if (log != null) {
            log.log(msg);
        } else {
            Log.i("TsP2p--->", msg);
        }
    }
}
