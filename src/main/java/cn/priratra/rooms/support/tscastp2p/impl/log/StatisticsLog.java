/*
 * Collects statistics entries as JSON lines in a native-backed log file named by date, and uploads
 * them periodically. init resolves the directory and file name, opens the native log and starts a
 * repeating collect cycle. Writes, uploads and release are queued as actions on an
 * InvokingPipeline. Each upload flushes the log, copies it to a timestamped ".copy" file, posts
 * every non-empty copy in the directory, and then truncates the live file. init(Context,
 * TSLogConfig) must be called before writeLog records anything.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

import android.content.Context;

import cn.priratra.rooms.support.tscastp2p.impl.queue.impl.InvokingPipeline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton created lazily by its holder class; all state belongs to the one shared instance.
 */
public class StatisticsLog extends FileLog {
    private TSLogConfig config;//传递的配置文件
    private Context context;
    private  String log_path; //当前在写的日志文件
    private long uploadStartTime;//上次上传文件起始时间
    private static final String FileSuffix = "_StatisticsLog";
    private JSONObject mObject = new JSONObject();
    private String deviceId;

    private SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());


    private InvokingPipeline writeSendLogPipeline;

    private StatisticsLog() {
    }


    private static class SingleStatisticsLogHolder {
        private static StatisticsLog INSTANCE = new StatisticsLog();
    }

    public static StatisticsLog getInstance() {
        return SingleStatisticsLogHolder.INSTANCE;
    }

    public void init(Context context, TSLogConfig config) {
        this.context = context;
        this.config = config;
        deviceId = AndroidUniqueIdUtils.getUniqueId(context);
        // An empty path falls back to a "tscastp2p" directory under the app's external files dir,
        // or under internal files when external storage is unavailable.
        if (this.config.filePath == null || "".equals(this.config.filePath)) {
            this.config.filePath = getLogDir(context);
        }
        // An empty name becomes today's date in the yyyy_MM_dd pattern.
        if (config.fileName == null || "".equals(config.fileName)){
            config.fileName = format.format(new Date());
        }
        // The pipeline must exist before the first collect cycle is queued on it.
        writeSendLogPipeline = new InvokingPipeline("TsCastP2P_Analysis");
        init(config);
        // Starts the cycle: the first upload runs after uploadInterval milliseconds, and each run
        // schedules the next.
        sendCollect(config.uploadInterval);
    }

    public void release() {
        // Runs on the pipeline as a final upload, native release and pipeline shutdown. Clearing
        // context makes later writeLog calls return early.
        writeSendLogPipeline.queueEvent(()->{
            uploadFile();
            releaseNative();
            writeSendLogPipeline.quit();
            uploadStartTime = 0;
            context = null;
        });
    }

    public void updateLogNow(){
        writeSendLogPipeline.queueEvent(uploadAction,0);
    }


    /**
     * Builds paths from the config. For example, filePath "/d" and fileName "run1" give buffer
     * "/d/_StatisticsLog.logCache" and log "/d/run1_StatisticsLog.txt". changeLogPathNative also
     * redirects a handle that was already open, because in that case nativeInit was skipped.
     */
    void init(TSLogConfig config) {
        if (config == null) {
            throw new NullPointerException("StatisticsLog.init parameter config can`t null;please check!!");
        }
        File file = new File(config.filePath);
        String buffer_path = config.filePath + File.separator + FileSuffix + ".logCache";
        log_path = config.filePath + File.separator + config.fileName + FileSuffix + ".txt";
        nativeInit(buffer_path, config.bufferSize, log_path, false);
        changeLogPathNative(log_path);
    }

    private static String getLogDir(Context context) {
        File extFile = context.getExternalFilesDir("tscastp2p");
        if (extFile == null) {
            extFile = new File(context.getFilesDir(), "tscastp2p");
        }
        if (!extFile.exists()) {
            extFile.mkdir();
        }
        return extFile.getAbsolutePath();
    }

    public void writeLog(final String content) {
        // Entries sent before init or after release are dropped.
        if (context == null) {
            return;
        }
        writeSendLogPipeline.queueEvent(()->{
            try {
                // The date check runs before each entry so that it lands in the file for the
                // current day.
                checkLogFileExist();
                if (deviceId == null) {
                    deviceId = AndroidUniqueIdUtils.getUniqueId(context);
                }
                // Each entry is one JSON object on its own newline-terminated line, with logType
                // 1.
                mObject = new JSONObject();
                mObject.put("logType", 1);
                mObject.put("deviceId", deviceId);
                mObject.put("timestamp", System.currentTimeMillis());
                mObject.put("os", "android");
                mObject.put("content", content);
                printFile(mObject.toString() + "\n");
            }catch (JSONException ee) {
                ee.printStackTrace();
            }
        });
    }

    private void checkLogFileExist() {
        if (config == null){
            return;
        }
        // On a new day the old file is uploaded, then the name becomes today's date and the native
        // log is reopened at the new path.
        if (config.isDay()){
            return;
        }
        uploadFile();
        config.reNewFileName();
        releaseNative();
        init(config);
    }

    public void sendCollect(int delay) {
        writeSendLogPipeline.queueEvent(collectAction,delay);
    }

    InvokingPipeline.Action uploadAction = ()->{
        uploadFile();
    };

    /**
     * The action re-queues itself, so collection repeats every uploadInterval milliseconds until
     * the pipeline quits.
     */
    InvokingPipeline.Action collectAction = ()->{
        uploadFile();
        sendCollect(config.uploadInterval);
    };

    public void uploadFile() {
        // The start time goes into the copy file name, which gives each upload cycle a distinct
        // copy.
        uploadStartTime = System.currentTimeMillis();
        try {
            //强制更新到最新，然后上传
            flushSync();
            if (log_path == null){
                return;
            }

            File sourceFile = new File(log_path);
            // An empty or missing log returns here, before the directory scan, so copies left from
            // earlier cycles are not retried in this cycle.
            if (sourceFile.length() <= 0) {
                return;
            }

            // For example, "/d/run1_StatisticsLog.txt" at millis 1700000000000 gives
            // "/d/run1_StatisticsLog.txt1700000000000_StatisticsLog.copy".
            String copyLogPath = log_path + uploadStartTime + FileSuffix +".copy";
            File copyFile = new File(copyLogPath);
            if (!copyFile.exists()) {
                copyFile.createNewFile();
            }
            copyFileByChannel(sourceFile, copyFile);

            File dirFile = sourceFile.getParentFile();

            if (dirFile.isDirectory()) {
                File[] files = dirFile.listFiles();
                for (File checkFile : files) {
                    // Sends every non-empty file whose name contains ".copy", including copies
                    // left from earlier uploads; UploadLog deletes each one only after the server
                    // accepts it.
                    if (checkFile.getName().contains(".copy") && checkFile.length() > 0) {
                        UploadLog.updateLocalLogFile(config.logServerUrl, checkFile);
                    }
                }
            }
            // Truncating after the copy keeps the next cycle from copying the same entries again.
            clearInfoForFile(sourceFile);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * transferTo may move fewer bytes than requested, so the loop advances pos until it reaches
     * the size read when the channel opened.
     */
    static void copyFileByChannel(File src, File dst) throws IOException {
        //这里使用try-with-resource语句，auto close InputStream and OutputStream
        try(FileChannel inChan = new FileInputStream(src).getChannel();
            FileChannel outChan = new FileOutputStream(dst).getChannel()) {
            long size = inChan.size();
            long pos = inChan.position();
            while(pos < size){
                pos += inChan.transferTo(pos, size - pos, outChan);//把FileInputStream的fd中的数据转移到另一个fd
                inChan.position(pos);//设置下一次transferTo开始的位子
            }
        }
    }

    /**
     * Creates the file if it is missing, then opens a non-appending FileWriter, which truncates
     * the file to zero length.
     */
    static void clearInfoForFile(File file) {
        FileWriter fileWriter = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileWriter = new FileWriter(file);
            fileWriter.write("");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (fileWriter != null){
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
