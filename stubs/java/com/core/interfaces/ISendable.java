package com.core.interfaces;

/**
 * Stand-in for OkSocket's ISendable: something the connection can write. parse() gives the body of
 * one frame; the connection puts the 4-byte body length before it, in the byte order set in
 * OkSocketOptions.
 */
public interface ISendable {
    byte[] parse();
}
