package com.core.interfaces;

/**
 * Stand-in for OkSocket's IPulseSendable: the heartbeat frame the pulse manager sends.
 */
public interface IPulseSendable extends ISendable {
}
