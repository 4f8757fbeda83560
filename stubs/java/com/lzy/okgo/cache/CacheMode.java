package com.lzy.okgo.cache;

/**
 * Stand-in for OkGo's CacheMode: this stand-in keeps no cache, so every request goes to the network.
 */
public enum CacheMode {
    NO_CACHE
}
