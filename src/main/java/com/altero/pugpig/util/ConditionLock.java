package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition: await() and signal() must be called while holding the lock.
 */
public class ConditionLock extends ReentrantLock
{
    private final Condition condition = newCondition();

    public void await() throws InterruptedException
    {
        condition.await();
    }

    public void signal()
    {
        condition.signal();
    }
}
