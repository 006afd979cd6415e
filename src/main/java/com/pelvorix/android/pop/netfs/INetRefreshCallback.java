package com.pelvorix.android.pop.netfs;

/**
 * Handed to listFiles by the host, to be told when a listing is refreshed.
 */
public interface INetRefreshCallback {
}
