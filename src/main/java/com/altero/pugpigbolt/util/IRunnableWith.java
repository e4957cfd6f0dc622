/*
 * Callback that takes one value and returns nothing.
 */
package com.altero.pugpigbolt.util;

public interface IRunnableWith<T>
{
    void run(T value);
}
