/*
 * Settings for the statistics log: buffer size, file limits, upload interval in milliseconds,
 * directory, file name, server URL and an upload flag. They are built through Builder, whose
 * defaults fill any unset values. It also tracks the current day. mCurrentDay holds the start of
 * today in the default time zone, isDay reports whether now still falls inside that 24-hour
 * window, and reNewFileName switches the name to today's date and moves the window. StatisticsLog
 * checks isDay before each write and calls reNewFileName when the day has passed.
 */
package cn.priratra.rooms.support.tscastp2p.impl.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TSLogConfig {

    public int bufferSize;//缓存大小

    public int maxSingleFileSize;//单个日志文件最大大小

    public int maxFileCount;//日志数量

    public int maxFileSaveTime;//日志保存时间上限，单位天

    public int uploadInterval;//日志上传间隔，单位毫秒

    public String filePath;//日志路径，建议使用外部路径

    public String fileName;//日志名称前綴

    public String logServerUrl;//日志上传地址

    public boolean shouldUpload;//是否执行上传


    /**
     * This constructor rejects shouldUpload with a null or empty URL; the Builder path checks only
     * for null.
     */
    private TSLogConfig(int bufferSize, int maxSingleFileSize, int maxFileCount, int maxFileSaveTime, int uploadInterval, boolean shouldUpload, String filePath, String fileName, String logServerUrl) {
        this.bufferSize = bufferSize;
        this.maxSingleFileSize = maxSingleFileSize;
        this.maxFileCount = maxFileCount;
        this.maxFileSaveTime = maxFileSaveTime;
        this.filePath = filePath;
        this.fileName = fileName;
        this.uploadInterval = uploadInterval;
        this.logServerUrl = logServerUrl;
        this.shouldUpload = shouldUpload;
        if (this.shouldUpload && (logServerUrl == null || "".equals(this.logServerUrl))){
            throw new NullPointerException("TSLogConfig.logServerUrl can`t null when you set shouldUpload is true,please check!!!");
        }
        initDayTime();
    }

    @Override
    public String toString() {
        return "TSLogConfig{" +
                "bufferSize=" + bufferSize +
                ", maxSingleFileSize=" + maxSingleFileSize +
                ", maxFileCount=" + maxFileCount +
                ", maxFileSaveTime=" + maxFileSaveTime +
                ", uploadInterval=" + uploadInterval +
                ", shouldUpload=" + shouldUpload +
                ", filePath='" + filePath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", logServerUrl='" + logServerUrl + '\'' +
                '}';
    }

    private SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());

    /**
     * SimpleDateFormat.parse reads from the start of the text, so a name that begins with a
     * yyyy_MM_dd date counts as a date even with trailing characters.
     */
    private boolean isDate(SimpleDateFormat format, String time) {
        try {
            format.parse(time);
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Names that parse as a date are replaced with today's date, while other names are kept.
     */
    public void checkFileName(){
        if (isDate(format,fileName)){
            reNewFileName();
        }
    }

    //文件名不是当天日期时更新为当天
    public void reNewFileName(){
        // If the name already equals today's date, mCurrentDay is left untouched.
        String nowTime = format.format(new Date());
        if (!nowTime.equals(fileName)){
            fileName = nowTime;
            initDayTime();
        }
    }

    public void initDayTime(){
        try {
            // Formatting to yyyy_MM_dd and parsing back drops the time of day. For example, a time
            // of 15:30 yields midnight of the same day, in epoch milliseconds.
            mCurrentDay = format.parse(format.format(new Date(System.currentTimeMillis()))).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public boolean isDay(){
        //判断文件名是否是当天
        long nowTime = System.currentTimeMillis();
        // Both bounds are strict, so exactly midnight and exactly mCurrentDay + DAY both count as
        // outside the day.
        if (mCurrentDay<nowTime && mCurrentDay+ DAY>nowTime)
            return true;
        return false;
    }
    private static final int MINUTE = 60*1000;  //60*1000 是一分钟
    /**
     * 60000 * 60 * 24 = 86,400,000, which fits in int before widening to long.
     */
    private static final long DAY = MINUTE * 60 * 24;

    /**
     * Stays 0 until initDayTime succeeds; a ParseException leaves the previous value.
     */
    private  long mCurrentDay;
    /**
     * Only a null filePath and a null URL with shouldUpload are rejected here; empty strings pass.
     */
    private TSLogConfig(Builder builder) {
        bufferSize = builder.bufferSize;
        maxSingleFileSize = builder.maxSingleFileSize;
        maxFileCount = builder.maxFileCount;
        maxFileSaveTime = builder.maxFileSaveTime;
        filePath = builder.filePath;
        fileName = builder.fileName;
        uploadInterval = builder.uploadInterval;
        logServerUrl = builder.logServerUrl;
        shouldUpload = builder.shouldUpload;
        if (filePath == null){
            throw new NullPointerException("TSLogConfig.filePath can`t null,please check!!!");
        }
        if (shouldUpload && logServerUrl == null){
            throw new NullPointerException("TSLogConfig.logServerUrl can`t null when you set shouldUpload is true,please check!!!");
        }
        initDayTime();
    }


    public static class Builder {
        /**
         * 5 * 1024 = 5120.
         */
        private int bufferSize = 5*1024;//公共默认5k

        /**
         * 10 * 1024 * 1024 = 10,485,760.
         */
        private int maxSingleFileSize = 10*1024*1024;//公共默认10M，统计日志10M

        private int maxFileCount = 4;//日志默认保存4个

        private int maxFileSaveTime = 2;//日志默认保存两天

        private String filePath;//日志路径，建议使用外部路径

        /**
         * The date is taken when the Builder is created, so a Builder kept past midnight carries
         * the previous day's name.
         */
        private String fileName = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(new Date());//日志名称前綴

        /**
         * MINUTE is 60,000 milliseconds.
         */
        private int uploadInterval = MINUTE;//默认一分钟上传一次

        private String logServerUrl;//日志上传地址

        private boolean shouldUpload = false;//是否执行上传

        public Builder() {
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public Builder setMaxSingleFileSize(int maxSingleFileSize) {
            this.maxSingleFileSize = maxSingleFileSize;
            return this;
        }

        public Builder setMaxFileCount(int maxFileCount) {
            this.maxFileCount = maxFileCount;
            return this;
        }

        public Builder setMaxFileSaveTime(int maxFileSaveTime) {
            this.maxFileSaveTime = maxFileSaveTime;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setLogServerUrl(String logServerUrl) {
            this.logServerUrl = logServerUrl;
            return this;
        }

        public Builder setUploadInterval(int uploadInterval) {
            this.uploadInterval = uploadInterval;
            return this;
        }

        public Builder setShouldUpload(boolean shouldUpload) {
            this.shouldUpload = shouldUpload;
            return this;
        }

        /**
         * Throws NullPointerException if setFilePath was never called, or if upload is on with no
         * URL.
         */
        public TSLogConfig build(){
            return new TSLogConfig(this);
        }

    }
}
