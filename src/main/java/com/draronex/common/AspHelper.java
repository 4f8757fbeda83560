package com.draronex.common;

/**
 * Base of the socket helpers (OkSocketHelper).
 */
public abstract class AspHelper {
}
