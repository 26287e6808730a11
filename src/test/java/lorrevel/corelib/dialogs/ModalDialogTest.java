/*
 * Drives ModalDialog's static show, dismiss and back-key methods against a Robolectric
 * HostActivity, whose content view holds the library's modal_dialogs overlays. The checks read the
 * inflated views and a log of callback events. Each call is followed by idle(), which advances the
 * main looper 500 ms so that posted UI work runs. callback() and action() append "name.event"
 * entries, so a test can assert the exact order in which callbacks fire, for example run before
 * close. The file chooser test also waits for a worker thread, polling the looper until the
 * chooser shows. The back-key test relies on the wall clock to get past an 800 ms window.
 */
package lorrevel.corelib.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lorrevel.bemtv.R;
import lorrevel.corelib.Action;
import lorrevel.corelib.Callback;
import lorrevel.corelib.content.KeyValueItem;
import lorrevel.corelib.vfile.VirtualFile;

@RunWith(RobolectricTestRunner.class)
public class ModalDialogTest {
	/** An app's Activity: the library's overlays in its content view, the back key forwarded. */
	public static class HostActivity extends Activity {
		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			FrameLayout root = new FrameLayout(this);
			// The overlays are inflated into the root FrameLayout and attached at once, so
			// findViewById on the activity finds them.
			getLayoutInflater().inflate(R.layout.modal_dialogs, root, true);
			setContentView(root);
		}

		@Override
		public boolean onKeyDown(int code, KeyEvent ev) {
			// ModalDialog gets the key first; when it returns false, the key goes on to the
			// activity's default handling.
			return ModalDialog.handleBackKey(this, code, ev) || super.onKeyDown(code, ev);
		}
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Callback events in the order they fire, for example "item.selected:Beta" followed by
	 * "item.close".
	 */
	final List<String> log = new ArrayList<>();
	HostActivity a;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so the views are attached
		// before a dialog is shown.
		a = Robolectric.buildActivity(HostActivity.class).setup().get();
	}

	void idle() {
		// Runs all main-looper work due within the next 500 ms, including tasks posted with a
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	<T extends View> T view(int id) {
		return a.findViewById(id);
	}

	boolean visible(int id) {
		return view(id).getVisibility() == View.VISIBLE;
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void clickRow(int listId, int position) {
		ListView list = view(listId);
		// The child index equals the position only while the list shows its first rows, which
		// holds for these short lists; the position is also passed as the row id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	<T> Callback<T> callback(final String name) {
		return new Callback<T>() {
			@Override public void onSelected(T v) { log.add(name + ".selected:" + v); }
			@Override public void onCancel() { log.add(name + ".cancel"); }
			@Override public void onClose() { log.add(name + ".close"); }
		};
	}

	Action action(final String name) {
		return new Action() {
			@Override public void run() { log.add(name + ".run"); }
			@Override public void onCancel() { log.add(name + ".cancel"); }
			@Override public void onClose() { log.add(name + ".close"); }
		};
	}

	List<OptionItem> options() {
		return new ArrayList<>(Arrays.asList(new OptionItem("a", "Alpha"),
				new OptionItem("b", "Beta", "second"), new OptionItem("c", "Gamma")));
	}

	@Test
	public void optionListPicksARowAndOverlayTapCancels() {
		Callback<KeyValueItem> cb = callback("item");
		ModalDialog.showOptionList(a, "Pick", options(), 1, cb);
		idle();
		assertTrue(visible(R.id.modal_dialog_list));
		// The title is shown in uppercase: "Pick" is displayed as "PICK".
		assertEquals("PICK", text(R.id.txtDialogListTitle));
		ListView list = view(R.id.lstDialogList);
		assertTrue("rows laid out with the bundled font", list.getChildCount() == 3);
		View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
		assertEquals("Alpha", ((TextView) row0.findViewById(R.id.optionName)).getText().toString());
		// A row with no value hides its value view; the second row shows its value "second" and
		// hides its icon.
		assertEquals(View.GONE, row0.findViewById(R.id.optionValue).getVisibility());
		assertEquals("second", ((TextView) row1.findViewById(R.id.optionValue)).getText().toString());
		assertEquals(View.GONE, row1.findViewById(R.id.optionIcon).getVisibility());
		clickRow(R.id.lstDialogList, 1);
		idle();
		// Picking a row reports the item, logged through its toString as "Beta", then closes the
		// list.
		assertEquals(Arrays.asList("item.selected:Beta", "item.close"), log);
		assertFalse(visible(R.id.modal_dialog_list));

		log.clear();
		ModalDialog.showOptionListSimple(a, null, options(), cb);
		idle();
		// A null title hides the title view.
		assertFalse(visible(R.id.txtDialogListTitle));
		// clickActiveDialog returns true while a dialog is showing and acts as a tap on the
		// overlay, which cancels and then closes.
		assertTrue(ModalDialog.clickActiveDialog(a));
		idle();
		assertEquals(Arrays.asList("item.cancel", "item.close"), log);
		assertFalse(ModalDialog.isDialogShowing(a));

		// Without an item callback, tapping the overlay just closes the list.
		ModalDialog.showOptionListSimple(a, null, options(), null);
		idle();
		assertTrue(ModalDialog.clickActiveDialog(a));
		idle();
		assertFalse(ModalDialog.isDialogShowing(a));
	}

	@Test
	public void dismissListReportsTheClickedKeyOnce() {
		Callback<KeyValueItem> item = callback("item");
		Callback<String> sel = callback("sel");
		ModalDialog.showOptionListWithSelection(a, "t", options(), item, sel);
		idle();
		ModalDialog.dismissList(a);
		idle();
		// Dismissing with nothing picked reports null to the selection callback and nothing to the
		// item callback.
		assertEquals(Arrays.asList("sel.selected:null"), log);

		log.clear();
		ModalDialog.showOptionListWithSelection(a, "t", options(), item, sel);
		idle();
		clickRow(R.id.lstDialogList, 2);
		idle();
		ModalDialog.dismissList(a);
		idle();
		// The second dismissList adds nothing to the log, so the key "c" of the clicked row is
		// reported only once.
		ModalDialog.dismissList(a);
		idle();
		assertEquals(Arrays.asList("item.selected:Gamma", "item.close", "sel.selected:c"), log);
	}

	@Test
	public void confirmMessageAndTwoButtonDialogs() {
		ModalDialog.showConfirm(a, "Title", "Body", action("ok"));
		idle();
		// The title is uppercased, and the body is shown as given.
		assertEquals("TITLE", text(R.id.txtDialogActionTitle));
		assertEquals("Body", text(R.id.txtDialogAction));
		assertEquals("OK", text(R.id.btnDialogActionPositive));
		// A confirm dialog has only one button, labelled "OK".
		assertFalse(visible(R.id.btnDialogActionNegative));
		view(R.id.btnDialogActionPositive).performClick();
		idle();
		assertEquals(Arrays.asList("ok.run", "ok.close"), log);
		assertFalse(ModalDialog.isDialogShowing(a));

		log.clear();
		ModalDialog.showActionsWithCallbacks(a, "Sure?", "Yes", "No", action("p"), action("n"));
		idle();
		assertEquals("Yes", text(R.id.btnDialogActionPositive));
		assertEquals("No", text(R.id.btnDialogActionNegative));
		view(R.id.btnDialogActionNegative).performClick();
		idle();
		// Pressing the negative button runs it, cancels the positive action, then closes both,
		// negative first.
		assertEquals(Arrays.asList("n.run", "p.cancel", "n.close", "p.close"), log);

		log.clear();
		ModalDialog.showMessage(a, "hello");
		idle();
		assertFalse(visible(R.id.txtDialogActionTitle));
		// Tapping the overlay closes a plain message.
		view(R.id.modal_dialog_actions).performClick();
		idle();
		assertFalse(ModalDialog.isDialogShowing(a));
	}

	@Test
	public void customDialogInflatesContentAndRunsItsButtons() {
		final List<View> inited = new ArrayList<>();
		ModalDialog.showCustom(a, R.layout.listitem_options, new Callback<View>() {
			@Override public void onSelected(View v) { inited.add(v); }
		}, null, "Save", "Cancel", action("p"), action("n"));
		idle();
		// The init callback receives the custom container itself, and the inflated layout's
		// optionName view sits inside it.
		assertEquals(view(R.id.modal_dialog_custom_container), inited.get(0));
		assertTrue(inited.get(0).findViewById(R.id.optionName) != null);
		assertTrue(visible(R.id.modal_dialog_custom_buttons));
		assertEquals("Cancel", text(R.id.btnDialogCustomNegative));
		view(R.id.btnDialogCustomPositive).performClick();
		idle();
		assertEquals(Arrays.asList("p.run", "p.close"), log);
		assertFalse(ModalDialog.isDialogShowing(a));
	}

	@Test
	public void errorDialogShowsTheCauseTrace() {
		ModalDialog.showError(a, new RuntimeException("boom", new IllegalStateException("inner")), action("ok"));
		idle();
		assertEquals("ERROR", text(R.id.txtDialogActionTitle));
		String body = text(R.id.txtDialogAction);
		assertTrue(body, body.startsWith("java.lang.RuntimeException: boom"));
		// The body is the stack trace of the throwable, including the cause's message and its
		// frames.
		assertTrue(body, body.contains("java.lang.IllegalStateException: inner\n\tat "));
		view(R.id.btnDialogActionPositive).performClick();
		idle();
		assertEquals(Arrays.asList("ok.run", "ok.close"), log);
	}

	@Test
	public void fileChooserEntersAFolderAndPicksAFile() throws Exception {
		File dir = tmp.newFolder("root");
		new File(dir, "sub").mkdir();
		File inner = new File(dir, "sub/inner.txt");
		inner.createNewFile();
		// The tree is root/sub/inner.txt and root/a.txt.
		new File(dir, "a.txt").createNewFile();
		ModalDialog.ChooserState st = new ModalDialog.ChooserState();
		st.title = "Files";
		st.selectionCallback = new Callback<VirtualFile>() {
			@Override public void onSelected(VirtualFile f) { log.add("file:" + f.getPath()); }
			@Override public void onCancel() { log.add("file.cancel"); }
			@Override public void onClose() { log.add("file.close"); }
		};
		ModalDialog.showFileChooser(a, new VirtualFile(dir), st);
		Thread.sleep(300);
		// Even after 300 ms the chooser is still hidden, because its result is posted to the main
		// looper, which runs only when the test idles it.
		assertFalse("the chooser opens on the main looper", visible(R.id.modal_dialog_chooser));
		waitForChooser();
		assertEquals("FILES", text(R.id.txtDialogChooserTitle));
		assertEquals(dir.getPath(), text(R.id.txtStorage));
		assertNotNull(((ImageView) view(R.id.imgStorage)).getDrawable());
		ListView list = view(R.id.lstDialogChooser);
		// The root shows two entries, and the folder "sub/" comes before a.txt, with a trailing
		// slash.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("sub/", list.getAdapter().getItem(0).toString());
		clickRow(R.id.lstDialogChooser, 0);
		idle();
		assertEquals("..", list.getAdapter().getItem(0).toString());
		assertEquals("inner.txt", list.getAdapter().getItem(1).toString());
		assertEquals(inner.getParent(), text(R.id.txtPanelStatus1));
		// Inside sub, ".." leads the list, while the status counts only the one file: "1 items".
		assertEquals("1 items", text(R.id.txtPanelStatus2));
		clickRow(R.id.lstDialogChooser, 1);
		idle();
		// Picking a file reports its full path, then closes the chooser.
		assertEquals(Arrays.asList("file:" + inner.getPath(), "file.close"), log);
		assertFalse(ModalDialog.isDialogShowing(a));

		// The same state reopens in the folder left; once that folder is gone, at the root.
		showChooser(dir, st);
		// A ".." first shows the chooser reopened inside sub, where it was left.
		assertEquals("..", list.getAdapter().getItem(0).toString());
		inner.delete();
		inner.getParentFile().delete();
		log.clear();
		ModalDialog.clickActiveDialog(a);
		idle();
		assertEquals(Arrays.asList("file.cancel", "file.close"), log);
		showChooser(dir, st);
		// With sub deleted, the chooser opens at the root, which lists only a.txt and no "..".
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("a.txt", list.getAdapter().getItem(0).toString());
	}

	void showChooser(File dir, ModalDialog.ChooserState st) throws InterruptedException {
		ModalDialog.showFileChooser(a, new VirtualFile(dir), st);
		waitForChooser();
	}

	void waitForChooser() throws InterruptedException {
		// Up to 500 polls of 10 ms each, about 5 seconds; each poll idles the main looper so the
		// result posted by the worker can show the chooser.
		for (int i = 0; i < 500 && !visible(R.id.modal_dialog_chooser); i++) {
			Thread.sleep(10); // exists() runs on a worker thread
			shadowOf(Looper.getMainLooper()).idle();
		}
		idle();
	}

	@Test
	public void backKeyIsSwallowedFor800msThenCancels() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no dialog showing, the back key is not handled.
		assertFalse(ModalDialog.handleBackKey(a, KeyEvent.KEYCODE_BACK, back));
		ModalDialog.showMessageWithCallback(a, "m", action("act"));
		// A back press right after the dialog opens falls inside the 800 ms window, so it is
		// swallowed without cancelling the dialog.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		idle();
		assertTrue(ModalDialog.isDialogShowing(a));
		assertTrue(log.isEmpty());
		// 900 ms puts the next press past the 800 ms window.
		Thread.sleep(900); // the window is measured on the wall clock
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		idle();
		// The back press now cancels the action, then closes the dialog.
		assertEquals(Arrays.asList("act.cancel", "act.close"), log);
		assertFalse(ModalDialog.isDialogShowing(a));
	}
}
