package com.midavel.android.classes;

/**
 * Keeps the observers of the first successful start.
 */
public interface IFirstStartSubject {
    void registerFirstStartObserver(IFirstStartObserver observer);

    void removeFirstStartObserver(IFirstStartObserver observer);
}
