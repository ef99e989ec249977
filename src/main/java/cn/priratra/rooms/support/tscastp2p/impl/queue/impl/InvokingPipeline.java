/*
 * Runs Action callbacks one at a time on a HandlerThread that the constructor starts. Each
 * queueEvent variant wraps the action in a Message, with the action as obj and 0 or the given key
 * as what; handleMessage unwraps it and runs it. Posting and removal are synchronized on the
 * instance and do nothing after quit. lock and wake use a separate monitor to park the worker
 * thread between the two calls.
 */
package cn.priratra.rooms.support.tscastp2p.impl.queue.impl;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.priratra.rooms.support.tscastp2p.impl.queue.ITSPipeline;

public class InvokingPipeline implements ITSPipeline {

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    String name;
    /**
     * Set only once the looper thread is running, and cleared first in quit, so posts made after
     * shutdown are dropped silently instead of reaching the nulled Handler.
     */
    private boolean isStart = false;

    private Object lock = new Object();
    private boolean locked = false;

    public interface Action {
        public void run();
    }

    public InvokingPipeline(String name) {
        this.name = name;
        mHandlerThread = new HandlerThread(name);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A message whose obj is null is skipped, and what plays no part in dispatch.
                Action runnable = (Action) msg.obj;
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        isStart = true;
    }

    @Override
    public synchronized void queueEvent(Action action) {
        if (!isStart) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(0, action));
    }

    @Override
    public synchronized void queueEvent(Action action, int delay) {
        if (!isStart) {
            return;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, action), delay);
    }

    @Override
    public synchronized void queueEvent(Action action, boolean front) {
        if (!isStart) {
            return;
        }
        if (front) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(0, action));
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(0, action));
        }
    }

    @Override
    public synchronized void queueEvent(int key, Action action) {
        if (!isStart) {
            return;
        }
        // The key becomes the message's what, so a pending action can be dropped by key:
        // queueEvent(3, a) followed by removeMessageByWhat(3) before a runs means a never runs.
        // Plain posts use 0.
        mHandler.sendMessage(mHandler.obtainMessage(key, action));
    }

    @Override
    public synchronized void removeMessageByWhat(int what) {
        if (!isStart) {
            return;
        }
        mHandler.removeMessages(what);
    }

    @Override
    public synchronized void quit() {
        isStart = false;
        if (mHandlerThread == null || mHandler == null) {
            return;
        }
        // Pending actions are removed before the looper stops, so nothing queued earlier runs
        // after quit.
        mHandler.removeCallbacksAndMessages(null);
        // Interrupting ends a wait begun by lock(); its InterruptedException is caught there, so a
        // parked thread can still finish.
        mHandlerThread.interrupt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mHandlerThread.quitSafely();
        } else {
            mHandlerThread.quit();
        }
        mHandlerThread = null;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    // Blocks the pipeline thread until wake() is called, also when wake() comes before it runs.
    @Override
    public void lock() {
        synchronized (lock) {
            // Set before the blocking action is queued so that its loop sees it; the loop rechecks
            // the flag after every wakeup.
            locked = true;
        }
        queueEvent(new Action() {
            @Override
            public void run() {
                synchronized (lock) {
                    try {
                        while (locked) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void wake() {
        synchronized (lock) {
            locked = false;
            lock.notifyAll();
        }
    }
}
