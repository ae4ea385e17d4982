package com.zalrevio.plugin.downloader;

import java.util.LinkedList;
import java.util.List;

/**
 * 任务队列
 */
public class MQueue<T> {

    private boolean quit;
    private final long queueId;
    private int runningCount;
    private int runningLimit;
    private static final int RUNNING_LIMIT = 4;
    private int current;
    private volatile int size;
    private LinkedList<T> beans;

    /**
     * @param count 同时运行任务的数量
     */
    public MQueue(List<T> beans, int count) {
        this.beans = new LinkedList<>();
        this.beans.addAll(beans);
        // size is fixed at construction. current() reaching size means every task has called
        // next().
        size = beans.size();
        quit = false;
        runningLimit = count;
        // The id comes from the millisecond clock, so two queues created in the same millisecond
        // share an id.
        queueId = System.currentTimeMillis();
    }

    public MQueue(List<T> beans) {
        this(beans, RUNNING_LIMIT);
    }

    public long getQueueId() {
        return queueId;
    }

    public int size() {
        return size;
    }

    public synchronized int current() {
        return current;
    }

    public T poll() {
        T t = null;
        synchronized (this) {
            while (runningCount >= runningLimit) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // Returns null without blocking once the list is empty. Only items actually handed out
            // raise runningCount.
            if ((t = beans.pollFirst()) != null) {
                runningCount++;
            }
        }
        return t;
    }

    /**
     * Call this exactly once for each item returned by poll(). Otherwise current never reaches
     * size, and quit(false) waits until interrupted. It also wakes threads blocked in poll() and
     * quit().
     */
    public synchronized void next() {
        ++current;
        --runningCount;
        notifyAll();
    }

    /**
     * @param immediately true 立即退出
     */
    public void quit(boolean immediately) {
        synchronized (this) {
            if (quit) {
                return;
            }
            if (!immediately) {
                // A graceful quit blocks until next() has been called size times. An interrupt ends
                // the wait without quitting and keeps the thread's interrupt status.
                while (current < size) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            beans.clear();
            quit = true;
            notifyAll();
        }
    }

    public synchronized boolean isQuited() {
        return quit;
    }
}
