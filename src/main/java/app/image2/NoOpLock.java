/*
 * Lock that never blocks or excludes. lock, lockInterruptibly and unlock do nothing, and both
 * tryLock forms succeed at once, so any number of threads can hold it together.
 */
package app.image2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.jetbrains.annotations.NotNull;

public final class NoOpLock implements Lock {

    @Override
    public void lock() {

    }

    @Override
    public void lockInterruptibly() throws InterruptedException {

    }

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public boolean tryLock(long time, @NotNull TimeUnit unit) throws InterruptedException {
        return true;
    }

    @Override
    public void unlock() {

    }

    @Override
    @NotNull
    public Condition newCondition() {
        // Conditions are not supported; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Should not be called");
    }
}
