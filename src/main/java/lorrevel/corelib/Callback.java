/*
 * Subclasses must implement onSelected; onCancel and onClose do nothing unless overridden.
 */
package lorrevel.corelib;

/**
 * onSelected carries the result, onCancel means dismissed without one; onClose always comes last.
 */
public abstract class Callback<T> {
	public abstract void onSelected(T value);

	public void onCancel() {
	}

	public void onClose() {
	}
}
