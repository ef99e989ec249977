/*
 * Declares how InvokingPipeline.Action callbacks are posted (plain, delayed, at the front or under
 * an int key), along with removal by key, shutdown, Handler access and a lock/wake pair.
 */
package cn.priratra.rooms.support.tscastp2p.impl.queue;

import android.os.Handler;

import cn.priratra.rooms.support.tscastp2p.impl.queue.impl.InvokingPipeline;

public interface ITSPipeline {

    void queueEvent(InvokingPipeline.Action runnable);

    void queueEvent(InvokingPipeline.Action runnable, int delayMillis);

    void queueEvent(InvokingPipeline.Action runnable, boolean front);

    void queueEvent(int key,InvokingPipeline.Action runnable);

    void removeMessageByWhat(int what);

    void quit();

    Handler getHandler();

    void lock();

    void wake();
}
