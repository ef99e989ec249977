/*
 * Posts one local log file to a server through OkhttpUtils and deletes it after a successful
 * response; on failure the file is kept.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

import java.io.File;

public class UploadLog {

    /**
     * A null or missing file returns without posting anything.
     */
    public static void updateLocalLogFile(String url, final File logDirFile) {
        if (logDirFile == null || !logDirFile.exists()) {
            return;
        }

        OkhttpUtils
                .getInstance()
                .postFile(url,
                        logDirFile, logDirFile.getName(), new OkhttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String response) {
                        deleteLogFile(logDirFile);
                    }

                    // Failures are ignored, and the kept ".copy" file is picked up again by
                    // StatisticsLog's next directory scan.
                    @Override
                    public void onFail(Exception e) {
                    }
                });
    }

    private static void deleteLogFile(File logDirFile) {
        if (logDirFile == null) {
            return;
        }

        // Directories are never deleted here.
        if (logDirFile.isDirectory()) {
            return;
        }

        FileUtil.deleteFile(logDirFile.getAbsolutePath());
    }

}
