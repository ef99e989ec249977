/*
 * Plays mono 16-bit PCM at 48 kHz through an AudioTrack in streaming mode. Callers start the
 * player, push byte chunks with addAudioData, and a background PlayAudioThread drains the bounded
 * queue into the track. When the queue is empty, the thread writes a zero-filled buffer instead.
 * The queue is shared between the caller's thread and the playback thread. startPlayer must run
 * before any data is drained. stopPlayer signals the thread through a volatile flag and an
 * interrupt, drops queued data, and then stops and releases the track.
 */
package cn.priratra.rooms.support.tscastp2p.impl.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.ArrayBlockingQueue;

public class TSAudioPlayer {
    private static final String TAG = "DBAudioPlayer";
    private final static int DEFAULT_SAMPLE_RATE = 48000;//hz
    private final static int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;//单声道
    private final static int DEFAULT_AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private int defaultStreamType =  AudioManager.STREAM_MUSIC;
    private static final int DEFAULT_PLAY_MODE = AudioTrack.MODE_STREAM;
    private boolean mIsPlayStarted = false;
    private int mMinBufferSize = 1920;
    private AudioTrack mAudioTrack;
    private   int audioLength = 10;
    /**
     * Holds at most audioLength (10) chunks. ArrayBlockingQueue.add throws when the queue is full,
     * which is why addAudioData empties it first.
     */
    private ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<>(audioLength);
    private PlayAudioThread mPlayAudioThread;
    /**
     * Volatile so that the playback thread sees the stop request set by stopPlayer on another
     * thread.
     */
    private volatile boolean mPlayThreadExitFlag = false;
    private byte[] muteData;


    public int startPlayer() {
        return startPlayer(defaultStreamType, DEFAULT_SAMPLE_RATE, DEFAULT_CHANNEL_CONFIG, DEFAULT_AUDIO_FORMAT);
    }

    /**
     * Returns 0 on success or when already started, -1 when getMinBufferSize rejects the
     * parameters, -2 when the track fails to initialise, and -3 when construction or thread start
     * throws.
     */
    private int startPlayer(int streamType, int sampleRateInHz, int channelConfig, int audioFormat) {
        if (mIsPlayStarted)
            return 0;

        // Replaces the 1920 default with the platform minimum buffer size for these parameters,
        // and that value is used as the track's buffer size.
        mMinBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
        if (mMinBufferSize == AudioTrack.ERROR_BAD_VALUE)
            return -1;

        try {

            mAudioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, mMinBufferSize, DEFAULT_PLAY_MODE);
            if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
                return -2;

            // A new byte array is all zeros, which is what the playback loop writes when no chunk
            // is queued.
            muteData = new byte[640];

            // The thread reads mAudioTrack when it starts, so the track must already be assigned
            // here.
            if (mPlayAudioThread == null) {
                mPlayThreadExitFlag = false;
                mPlayAudioThread = new PlayAudioThread();
                mPlayAudioThread.start();
            }
        } catch (Exception e) {
            return -3;
        }
        // Reached only when every step succeeded; after any error return the flag stays false, so
        // a later call tries again.
        mIsPlayStarted = true;

        return 0;
    }

    /**
     * Stop playing the audio stream.
     */
    public void stopPlayer() {
        if (!mIsPlayStarted) {
            return;
        }
        if (mPlayAudioThread != null) {
            // The flag ends the loop once the current write returns, and the reference is cleared
            // so that the next start creates a new thread.
            mPlayThreadExitFlag = true;
            mPlayAudioThread.interrupt();
            mPlayAudioThread = null;
        }
        audioQueue.clear();
        if (mAudioTrack != null && mAudioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                try {

                    mAudioTrack.stop();
                } catch (IllegalStateException e) {
                    mAudioTrack.release();
                    e.printStackTrace();
                }
            }
            mAudioTrack.release();
            mAudioTrack = null;
            // The started flag is reset only when a track existed and was initialised.
            mIsPlayStarted = false;
        }
        muteData = null;
    }

    /**
     * Receive the audio data to be played.
     */
    public int addAudioData(byte[] data) {
        // When the queue is full, the whole backlog is dropped rather than only the oldest chunk.
        // For example, with 10 chunks queued, the next call clears them, adds one chunk and
        // returns 1.
        if (audioQueue.size() >= audioLength) {
            audioQueue.clear();
        }
        audioQueue.add(data);
        return audioQueue.size();
    }

    public void clearAudioqueue() {
        if (audioQueue != null) {
            // The queue is trimmed only when more than 3 chunks are waiting, and then all of them
            // are discarded.
            if (audioQueue.size()>3){
                audioQueue.clear();
            }
        }
    }

    /**
     * Thread play audio.
     */
    class PlayAudioThread extends Thread {
        @Override
        public void run() {

            // With no track, the thread ends at once without playing.
            if (mAudioTrack == null) {
                return;
            }
            try {
                // If raising the priority fails, the error is ignored and playback continues at
                // normal priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
            }
            try {
                mAudioTrack.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            while (!mPlayThreadExitFlag) {
                try {
                    // poll does not block, so an empty queue leads straight to a silence write. In
                    // streaming mode, the track's write call is what paces the loop.
                    byte[] data = audioQueue.poll();
                    if (null != data) {
                        mAudioTrack.write(data, 0, data.length);
                    }else{
                        // nothing queued: write silence to keep the track fed
                        mAudioTrack.write(muteData, 0, muteData.length);
                    }
                } catch (Exception ee) {
                    // Any exception from a write ends the loop, and the thread is not restarted.
                    break;
                }
            }

        }
    }

}
