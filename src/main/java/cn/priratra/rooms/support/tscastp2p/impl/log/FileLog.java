/*
 * Thin Java front for a native logger. nativeInit opens a handle from a buffer path, buffer size,
 * log path and compression flag. The other methods pass that handle to native calls that write
 * text, flush asynchronously or synchronously, switch the output path, or release it.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

/**
 * Wraps a native log handle. ptr is 0 when no handle is open, and every call is a no-op until
 * nativeInit succeeds.
 */
class FileLog {

    private long ptr = 0;

     void nativeInit(String bufferPath, int bufferSize , String logPath
            ,boolean compressFlag
    ){
        // A second init is ignored while a handle is open; releaseNative must run first for the
        // logger to reopen with new settings.
        if (ptr != 0){
            return;
        }
         ptr = initNative(bufferPath, bufferSize,  logPath, compressFlag);

    }

    void printFile(String str) {
        if (ptr==0){
            return;
        }
        writeNative(ptr, str);
    }

    void flushAsyncNative() {
        if (ptr==0){
            return;
        }
        flushAsyncNative(ptr);
    }

    void flushSync() {
        if (ptr==0){
            return;
        }
        flushNative(ptr);
    }

    void releaseNative() {
        if (ptr==0){
            return;
        }
        releaseNative(ptr);
        // Resetting the handle makes later calls no-ops and lets nativeInit open a fresh one.
        ptr = 0;
    }

    void changeLogPathNative(String newlogPath) {
        if (ptr==0){
            return;
        }
        changeLogPathNative(ptr, newlogPath);
    }

    private native static long initNative(String bufferPath,
                                          int bufferSize ,
                                          String logPath,
                                          boolean compressFlag
    );

    private native void writeNative(long ptr,String content);

    private native void flushAsyncNative(long ptr);

    private native void flushNative(long ptr);

    private native void releaseNative(long ptr);

    private native void changeLogPathNative(long ptr,String newlogPath);


}
