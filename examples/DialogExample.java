/*
 * Shows a three-item option list from the Activity's onCreate and checks the dialog state before
 * and after a simulated selection. The Activity and the test share nothing but the Activity
 * itself: ModalDialog is asked about the Activity, and the list is found among the Activity's
 * views. Each looper idle lets the library's posted work run before the printed state is read.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import lorrevel.bemtv.R;
import lorrevel.corelib.Callback;
import lorrevel.corelib.content.KeyValueItem;
import lorrevel.corelib.dialogs.ModalDialog;
import lorrevel.corelib.dialogs.OptionItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's part of the dialog library, run under Robolectric (its Android host):
 *   mvn -q surefire:test -Dtest=DialogExample -Dsurefire.failIfNoSpecifiedTests=false -DredirectOutput=false
 * The Activity keeps the library's overlays in its content view and forwards the back key; it opens
 * an option list when started and prints what is picked. With no one at the screen, the runner
 * taps the second row.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogExample {

	public static class ExampleActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout root = new FrameLayout(this);
			TextView content = new TextView(this);
			content.setText("Example content");
			root.addView(content);
			// With attachToRoot true, the overlay views become children of root, in front of the
			// content view, and so are reachable through the Activity's findViewById.
			getLayoutInflater().inflate(R.layout.modal_dialogs, root, true);
			setContentView(root);
			// The three items use different OptionItem constructors: key and label, then a third
			// string added, then a drawable resource added.
			ModalDialog.showOptionListSimple(this, "Pick a quality", Arrays.asList(
					new OptionItem("auto", "Automatic"),
					new OptionItem("720", "720p", "HD"),
					new OptionItem("480", "480p", android.R.drawable.ic_dialog_info)),
					new Callback<KeyValueItem>() {
						@Override
						public void onSelected(KeyValueItem item) {
							System.out.println("picked: " + item.getKey() + " (" + item + ")");
						}

						@Override
						public void onCancel() {
							System.out.println("cancelled");
						}
					});
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The Activity's default key handling runs only when handleBackKey returns false.
			return ModalDialog.handleBackKey(this, keyCode, event) || super.onKeyDown(keyCode, event);
		}
	}

	@Test
	public void run() {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// Robolectric's paused main looper runs nothing by itself, so idling 500 ms runs the work
		// the library posted or delayed by up to that time before isDialogShowing is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.println("dialog showing: " + ModalDialog.isDialogShowing(activity));
		ListView list = activity.findViewById(R.id.lstDialogList);
		// Index 1 is the second row, and the same index is used for the child view, the position
		// and the item id lookup.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		System.out.println("dialog showing: " + ModalDialog.isDialogShowing(activity));
	}
}
