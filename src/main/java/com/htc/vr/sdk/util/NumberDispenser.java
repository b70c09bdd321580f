/*
 * Hands out serial numbers and makes threads wait their turn so that work finishes in the order
 * the numbers were issued. getNextSerialNumber appends each new number to a FIFO queue.
 * waitForSerialNumber spins until the queue head equals the caller's number, then removes it so
 * the next holder can proceed. mCount counts head peeks since the last removal; once it passes ten
 * times the queue length, the head is taken as stuck and moved to an expired list, and its owner's
 * wait returns true.
 */
package com.htc.vr.sdk.util;

import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

public class NumberDispenser {
    /**
     * Numbers start at 1 and wrap back to 1, so 0 is never issued and can mark "no number".
     */
    public static int InvalidNumber = 0;
    private static String TAG = "NumberDispenser";
    private static int MaximumNumberOfTimes = 10;
    private final Object lock = new Object();
    private Queue<Integer> mNumTaskQueue = new LinkedList<Integer>();
    private Queue<Integer> mExpiredList = new LinkedList<Integer>();

    private int mCurrentTaskNumber = 0;
    private int mSEQUENCE_NUMBER = 0;
    private int mCount = 0;

    public NumberDispenser() {
        mSEQUENCE_NUMBER = 0;
        mCurrentTaskNumber = 0;
    }

    public void release() {
        synchronized (lock) {
            mNumTaskQueue.clear();
            mExpiredList.clear();
            mCount = 0;
        }
    }

    public boolean isEmptyTaskNumber() {
        return mNumTaskQueue.isEmpty();
    }

    public boolean isExpiredTaskNumber() {
        // Counts peeks from every waiting thread; for example, with 3 numbers queued the head
        // expires on the 32nd peek after the last removal, when mCount is 31 and exceeds 30.
        int expiredCount = getCountInQueue() * MaximumNumberOfTimes;
        return mCount > expiredCount ? true : false;
    }

    public int getCountInQueue() {
        return mNumTaskQueue.size();
    }

    /**
     * Called under lock from waitForSerialNumber; Java monitors are reentrant, so the nested
     * synchronized(lock) calls inside do not block.
     */
    private Integer peekTaskNumber() {
        if (isEmptyTaskNumber()) {
            return InvalidNumber;
        }

        if (isExpiredTaskNumber()) {
            Integer i = mNumTaskQueue.peek();
            pushExpiredItem(i);
            removeTaskNumber(i);

            if (isEmptyTaskNumber()) {
                return InvalidNumber;
            }
        }

        synchronized (lock) {
            mCount++;
        }

        Integer i = mNumTaskQueue.peek();

        if (i != null) {
            mCurrentTaskNumber = i;
        } else {
            return InvalidNumber;
        }

        return i;
    }

    public void removeTaskNumber(Integer i) {
        synchronized (lock) {
            // Removes by value, and resetting mCount gives the new head a fresh peek budget.
            mNumTaskQueue.remove(i);
            mCount = 0;
        }
    }

    public int getCurrentSerialNumber() {
        return this.mSEQUENCE_NUMBER;
    }

    public int getNextSerialNumber() {
        synchronized (lock) {
            /*
             * mSEQUENCE_NUMBER could be overflow because at one point it could run from
             * Integer.MAX_VALUE to be a negative value.
             */
            mSEQUENCE_NUMBER = (mSEQUENCE_NUMBER < Integer.MAX_VALUE ? mSEQUENCE_NUMBER + 1 : 1);
            // Queued at issue time, so queue order matches issue order; after Integer.MAX_VALUE
            // the next number is 1.
            mNumTaskQueue.add(mSEQUENCE_NUMBER);
            return mSEQUENCE_NUMBER;
        }
    }

    private void pushExpiredItem(int i) {
        synchronized (lock) {
            mExpiredList.add(i);
        }
    }

    private boolean checkExpiredNum(int i) {
        boolean flag = false;

        synchronized (lock) {
            if (mExpiredList.contains(i)) {
                // The queue is typed as Queue, so remove(i) boxes i and removes by value, not by
                // index.
                mExpiredList.remove(i);
                flag = true;
            }
        }

        return flag;
    }

    public boolean waitForSerialNumber(int number) {
        boolean isExpired = false;

        // The loop also ends when the queue is empty, for example after release, and then returns
        // false.
        while (!isEmptyTaskNumber()) {
            int peekNumber;
            // Peeking reads and may drop the head, so it runs under the lock that guards the queues.
            synchronized (lock) {
                peekNumber = peekTaskNumber();
            }

            if (number == peekNumber) {
                // Taking the caller's number off the head lets the next number's waiter match.
                removeTaskNumber(peekNumber);
                break;
            } else if (checkExpiredNum(number)) {
                isExpired = true;
                Log.e(TAG, "Error: The SerialNumber(" + number + ") is expired. thread suspend.");
                break;
            }

            // Busy-wait: the thread yields and then peeks again.
            Thread.yield();
        }

        return isExpired;
    }
}
