/*
 * Callbacks for a progress window: update the title, status, progress value and detail text, and
 * show, hide or close it.
 */
package it.sellatec.ellips.capi.tsl.rootupdater;

public interface RootUpdaterGUI
{
	void updateTitle(String message);

	void updateStatus(String message);

	void updateProgress(double progress);

	void updateDetailArea(String message);

	void showGUI();

	void hideGUI();

	void closeGUI();
}
