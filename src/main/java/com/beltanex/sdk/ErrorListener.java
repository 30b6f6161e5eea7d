/*
 * Callback that receives an integer error code from an operation.
 */
package com.beltanex.sdk;

interface ErrorListener {
    void onError(int errorCode);
}
