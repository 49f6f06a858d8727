/*
 * Callback interface for key selection, key-value edits, and show and hide events.
 */
package app.launcher.ui;

public interface HubActionListener {
    void onKeySelected(String key);
    void onKeyValueChanged(String key, String value);
    void onShow();
    void onHide();
}
