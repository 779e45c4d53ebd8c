/*
 * Callback through which a screen asks its host to close it.
 */
package app.feed.dialog;

/**
 * A screen asked to close, as by the back key.
 */
public interface CloseRequestListener {
    void onCloseRequested();
}
