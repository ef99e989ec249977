package cn.priratra.rooms.support.tscastp2p.impl.log;

/**
 * Wraps a native log handle. prt is 0 when no handle is open, and every call is a no-op until
 * nativeInit succeeds.
 */
class FileLog {

    private long prt = 0;

     void nativeInit(String bufferPath, int bufferSize , String logPath
            ,boolean compressFlag
    ){
        // Ignored while a handle is open; call releaseNative first to reopen with new settings.
        if (prt != 0){
            return;
        }
         prt = initNative(bufferPath, bufferSize,  logPath, compressFlag);

    }

    void printFile(String str) {
        if (prt==0){
            return;
        }
        writeNative(prt, str);
    }

    void flushAsyncNative() {
        if (prt==0){
            return;
        }
        flushAsyncNative(prt);
    }

    void flushSync() {
        if (prt==0){
            return;
        }
        flushNative(prt);
    }

    void releaseNative() {
        if (prt==0){
            return;
        }
        releaseNative(prt);
        // Reset to 0 so later calls become no-ops and nativeInit can run again.
        prt = 0;
    }

    void changeLogPathNative(String newlogPath) {
        if (prt==0){
            return;
        }
        changeLogPathNative(prt, newlogPath);
    }

    private native static long initNative(String bufferPath,
                                          int bufferSize ,
                                          String logPath,
                                          boolean compressFlag
    );

    private native void writeNative(long prt,String content);

    private native void flushAsyncNative(long prt);

    private native void flushNative(long prt);

    private native void releaseNative(long prt);

    private native void changeLogPathNative(long prt,String newlogPath);


}
