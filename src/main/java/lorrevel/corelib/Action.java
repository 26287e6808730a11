/*
 * Only run must be overridden; onCancel and onClose do nothing by default.
 */
package lorrevel.corelib;

/**
 * run() on confirm, onCancel() when dismissed; onClose() always comes last.
 */
public abstract class Action {
	public abstract void run();

	public void onCancel() {
	}

	public void onClose() {
	}
}
