package com.velocitypowered.api.event;

/**
 * Stand-in for Velocity's API: the order handlers are called in, first to last.
 */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
