/*
 * A callable that takes its arguments as one array and returns its results as an array.
 */
package com.solvavo.vm;

/**
 * A script function that the script layer hands in as a callback.
 */
public interface Function {
    Object[] execute(Object[] args);
}
