/*
 * Single-method callback interface; implementers supply onRefresh, which takes and returns
 * nothing.
 */
package com.tordetor.goldenwallet;

public interface RefreshListener {
    void onRefresh();
}
