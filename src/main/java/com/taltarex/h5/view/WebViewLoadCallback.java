/*
 * Callbacks a web view makes when a URL starts and finishes loading.
 */
package com.taltarex.h5.view;

public interface WebViewLoadCallback {
    void OnLoadStart(String url);

    void OnLoadFinish(String url);
}
