/*
 * Exchange kinds for sending; tenant exchanges support only FANOUT.
 */
package com.syratec.foundation.rmq;

public enum ExchangeType {
    FANOUT,
    DIRECT
}
