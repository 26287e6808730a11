/*
 * Shows overlay dialogs inside the activity's own layout: four panels (actions, list, chooser,
 * custom) that are faded in and out by changing their visibility. Each show method wires the
 * panel's background and buttons, fills in the texts, then calls fadeInView, which records the
 * show time and moves focus once the animation ends. Every close path goes through hideDialog, so
 * the caller's Action or Callback runs only after the fade-out finishes. Static fields hold the
 * pending list selection callback, the last picked key and the last show time, and they are shared
 * by all callers.
 */
package lorrevel.corelib.dialogs;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import lorrevel.bemtv.R;
import lorrevel.corelib.BackgroundTask;
import lorrevel.corelib.Callback;
import lorrevel.corelib.Action;
import lorrevel.corelib.Utils;
import lorrevel.corelib.content.KeyValueItem;
import lorrevel.corelib.dialogs.fileselector.FileSelector;
import lorrevel.corelib.vfile.VirtualFile;

public class ModalDialog {
	protected final static String TAG = "a";
	public static String mediumFontPath = "ubuntu/ubuntu-m.ttf";
	public static String boldFontPath = "ubuntu/ubuntu-b.ttf";
	public static final String regularFontPath = "ubuntu/ubuntu-r.ttf";
	/**
	 * A back press arriving within this many milliseconds after a panel starts fading in is
	 * swallowed without closing anything.
	 */
	private final static int BACK_PRESS_WINDOW_MS = 800;

	/**
	 * Set by showAdapterListFull; fired once, with selectedValue, by dismissList and then cleared.
	 */
	private static Callback<String> listCallback;
	/**
	 * Key of the last clicked list row. It is reset to null on each list show, so dismissList
	 * passes null if no row was picked.
	 */
	private static String selectedValue;

	/**
	 * Stamped by fadeInView on every show path and read by handleBackKey.
	 */
	private static long lastShownAt = 0;

	public static void showAdapterList(final Activity activity,
			String title, final BaseAdapter adapter, final Callback<KeyValueItem> itemCallback) {
		showAdapterListFull(activity, title, adapter, itemCallback, null, 0);
	}


	/**
	 * Settings handed to FileSelector. showFileChooser reads title and file itself, sets file to
	 * null when it does not exist, and calls selectionCallback without a null check, so
	 * selectionCallback must be set.
	 */
	public static class ChooserState {
		public VirtualFile file;
		public String title;
		public List<String> pathHistory;
		public Callback<VirtualFile> selectionCallback;
		public Callback<VirtualFile> dismissCallback;
		public boolean multiSelect = false;
		public boolean directoryMode = false;
	}

	/**
	 * Row clicks store the row's key, fade the panel out and then call itemCallback.onSelected
	 * followed by onClose. A click on the panel background calls onCancel followed by onClose
	 * instead. selectionCallback is only stored here and is fired later by dismissList. The
	 * adapter's items must be KeyValueItem, or the cast in the row handler throws.
	 */
	public static void showAdapterListFull(final Activity activity,
			final String title, final BaseAdapter adapter, final Callback<KeyValueItem> itemCallback, Callback<String> selectionCallback, final int selectPosition) {

		// The panel root acts as a backdrop: its click is the cancel path, and clickActiveDialog
		// reaches the same handler on back.
		activity.findViewById(R.id.modal_dialog_list).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideDialog(activity, R.id.modal_dialog_list, new Action() {
					@Override
					public void run() {
						if (itemCallback != null) {
							itemCallback.onCancel();
							itemCallback.onClose();
						}
					}
				});
			}
		});

		TextView txtTitle = (TextView) activity.findViewById(R.id.txtDialogListTitle);
		if (Utils.isEmpty(title)) {
			txtTitle.setVisibility(View.GONE);
		} else {
			// Locale.US keeps the uppercasing independent of the device locale, for example the
			// Turkish dotted i.
			txtTitle.setText(title.toUpperCase(Locale.US));
			txtTitle.setVisibility(View.VISIBLE);
		}

		TextView txtInfo = (TextView) activity.findViewById(R.id.txtDialogListInfo);
		// The info line is hidden on every show.
		txtInfo.setVisibility(View.GONE);

		selectedValue = null;
		ModalDialog.listCallback = selectionCallback;
		final ListView lstList = (ListView) activity.findViewById(R.id.lstDialogList);
		lstList.setAdapter(adapter);
		lstList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final KeyValueItem item = (KeyValueItem) adapter.getItem(position);
				// Stored before the fade so that a dismissList during the animation already sees
				// the picked key.
				selectedValue = item.getKey();
				hideDialog(activity, R.id.modal_dialog_list, new Action() {

					@Override
					public void run() {
						if (itemCallback != null) {
							itemCallback.onSelected(item);
							itemCallback.onClose();
						}
					}
				});
			}
		});


		// Focus is moved only after the fade ends, so key navigation starts on row selectPosition.
		fadeInView(activity, R.id.modal_dialog_list,
                new Action() {
                    @Override
                    public void run() {
                        lstList.setSelection(selectPosition);
                        lstList.setFocusable(true);
                        lstList.setFocusableInTouchMode(true);
                        lstList.requestFocus();
                    }
                });
	}


	/**
	 * selectedPosition only sets the row that is selected when the list appears; it marks nothing
	 * as checked.
	 */
	public static void showOptionList(Activity activity, String title,
			List<OptionItem> list, final int selectedPosition,
			final Callback<KeyValueItem> itemClickListener) {
		showAdapterListFull(activity, title, new OptionsAdapter(list), itemClickListener, null, selectedPosition);
	}

	public static void showOptionListSimple(Activity activity, String title,
			List<OptionItem> list,
			final Callback<KeyValueItem> itemClickListener) {
		showAdapterListFull(activity, title, new OptionsAdapter(list), itemClickListener, null, 0);
	}

	/**
	 * selectionCallback is fired only by dismissList, never by a row click.
	 */
	public static void showOptionListWithSelection(Activity activity, String title,
			List<OptionItem> list, final Callback<KeyValueItem> itemClickListener,
			Callback<String> selectionCallback) {
		showAdapterListFull(activity, title, new OptionsAdapter(list), itemClickListener,
				selectionCallback, 0);
	}

	/**
	 * Clicks the root of the visible panel, which every show method wires as cancel; returns false
	 * when no panel is visible.
	 */
	public static boolean clickActiveDialog(Activity activity) {
		View dialog = findVisibleDialog(activity);
		if (dialog == null) return false;

		dialog.performClick();
		return true;
	}

	/**
	 * Fades the view out over 300 ms; once it ends the view is GONE and action.run() then
	 * action.onClose() are called.
	 */
	private static void hideDialog(final Activity activity, final int viewId,
			final Action action) {
		AlphaAnimation ani = new AlphaAnimation(1, 0);
		ani.setInterpolator(new DecelerateInterpolator());
		ani.setDuration(300);
		final View target =activity.findViewById(viewId);
		ani.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				target.setVisibility(View.GONE);
				// action may be null, for example a positive button with no positiveAction; the
				// panel still hides.
				if (action!=null) {
					action.run();
					action.onClose();
				}
			}
		});
		target.clearAnimation();
		target.startAnimation(ani);
	}

	/**
	 * Fades the list panel out and, after the fade, passes selectedValue to listCallback and then
	 * clears listCallback, so it fires at most once per show.
	 */
	public static void dismissList(Activity activity) {
		hideDialog(activity, R.id.modal_dialog_list,
				new Action() {
					@Override
					public void run() {
						if (listCallback != null)
							listCallback.onSelected(selectedValue);
						listCallback = null;
					}});
	}

	
	/**
	 * Checks panels in a fixed order (actions, list, chooser, custom) and returns the first
	 * VISIBLE one. A panel that is fading out stays VISIBLE until its animation ends, so it still
	 * counts. A panel missing from the layout is skipped.
	 */
	private static View findVisibleDialog(Activity activity) {
		View actions = activity.findViewById(R.id.modal_dialog_actions);
		View list = activity.findViewById(R.id.modal_dialog_list);
		View chooser = activity.findViewById(R.id.modal_dialog_chooser);
		View custom = activity.findViewById(R.id.modal_dialog_custom);
		View active = null;
		if (isVisible(actions)) active = actions;
		else if (isVisible(list)) active = list;
		else if (isVisible(chooser)) active = chooser;
		else if (isVisible(custom)) active = custom;

		return active;
	}

	public static boolean isDialogShowing(Activity activity) {
		return findVisibleDialog(activity)!=null;
	}

	private static boolean isViewVisible(Activity activity, int id) {
		View v = activity.findViewById(id);
		return v!=null && v.getVisibility() == View.VISIBLE;
	}

	private static boolean isVisible(View v) {
		return v!=null && v.getVisibility()==View.VISIBLE;
	}

	public static boolean ignoreKey(Activity activity, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Returns false for any other key or when no panel is visible, so the activity handles it.
	 * Example: a panel shown at 10000 ms and back pressed at 10500 gives 500 < 800, so the press
	 * is consumed and the panel stays; at 10900 the panel's cancel path runs.
	 */
	public static boolean handleBackKey(Activity activity, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK || !isDialogShowing(activity)) return false;

		if (System.currentTimeMillis() - lastShownAt < BACK_PRESS_WINDOW_MS)
			return true; // too soon to process.

		ModalDialog.clickActiveDialog(activity);
		return true; // consumed
	}


	/**
	 * Fades the view from 0 to 1 alpha over 400 ms. The view is made VISIBLE before starting, so
	 * it is drawn during the animation. action runs once the animation ends and is used by callers
	 * to move focus.
	 */
	private static void fadeInView(final Activity activity, int viewId, final Action action) {
		final AlphaAnimation ani = new AlphaAnimation(0, 1);
		ani.setInterpolator(new DecelerateInterpolator());
		ani.setDuration(400);
		final View target =activity.findViewById(viewId);
		ani.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				target.clearAnimation();
				if (action !=null) action.run();
			}
		});
		lastShownAt = System.currentTimeMillis();
		target.setVisibility(View.VISIBLE);
		target.clearAnimation();
		target.startAnimation(ani);
	}

	/**
	 * No title and a single OK button with no action; a background tap only hides the panel.
	 */
	public static void showMessage(final Activity activity, String text) {
		showActions(activity, null, text, null, null, null, null);
	}


	public static void showMessageWithBody(Activity activity, String title, String body) {
		showActions(activity, title, body, null, null, null, null);
	}

	/**
	 * Shows only the positive button, labeled OK. onConfirm.run and onClose follow OK, while a
	 * background tap gives onCancel and onClose.
	 */
	public static void showConfirm(final Activity activity, final String title, final String body, final Action onConfirm) {
		showActions(activity, title, body, null, null, onConfirm, null);
	}

	public static void showMessageWithCallback(final Activity activity, String text, Action actionRunnable) {
		showActions(activity, null, text, null, null, actionRunnable, null);
	}

	/**
	 * The positive button passes positiveAction straight to hideDialog, so run and then onClose
	 * follow the fade. The negative button runs negativeAction.run, positiveAction.onCancel, then
	 * both onClose calls. A background tap calls only positiveAction.onCancel and onClose, never
	 * negativeAction. The same views are reused by every call, so each field below is set again.
	 */
	public static void showActions(final Activity activity, String title, String text, String positiveBtnText,
			String negativeBtnText, final Action positiveAction,
			final Action negativeAction) {

		activity.findViewById(R.id.modal_dialog_actions).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						hideDialog(activity, R.id.modal_dialog_actions, new Action() {
							@Override
							public void run() {
								if (positiveAction!=null) {positiveAction.onCancel(); positiveAction.onClose();}
							}
						});
					}
				});

		TextView txtText = (TextView) activity
				.findViewById(R.id.txtDialogAction);
		txtText.setText(text);

		TextView txtTitle = (TextView) activity.findViewById(R.id.txtDialogActionTitle);
		if (Utils.isEmpty(title)) txtTitle.setVisibility(View.GONE);
		else  {
			txtTitle.setText(title.toUpperCase(Locale.US));
			txtTitle.setVisibility(View.VISIBLE);
		}


		final Button btnPositive = (Button) activity
				.findViewById(R.id.btnDialogActionPositive);
		final Button btnNegative = (Button) activity
				.findViewById(R.id.btnDialogActionNegative);

		// When Utils.isEmpty holds for the label, the button reads OK.
		if (Utils.isEmpty(positiveBtnText))
			positiveBtnText = "OK";

		btnPositive.setText(positiveBtnText);

		btnPositive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideDialog(activity, R.id.modal_dialog_actions, positiveAction);
			}
		});
		
		// Also decides which button gets focus after the fade.
		final boolean hasNegative = !Utils.isEmpty(negativeBtnText);
		if (hasNegative) {
			btnNegative.setVisibility(View.VISIBLE);
			btnNegative.setText(negativeBtnText);
			btnNegative.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					hideDialog(activity, R.id.modal_dialog_actions, new Action() {
						@Override
						public void run() {
							if (negativeAction!=null) negativeAction.run();
							if (positiveAction!=null) positiveAction.onCancel();
							if (negativeAction!=null) negativeAction.onClose();
							if (positiveAction!=null) positiveAction.onClose();
						}
					});
				}
			});
		} else {
			btnNegative.setVisibility(View.GONE);
		}


		fadeInView(activity, R.id.modal_dialog_actions,
                new Action() {
                    @Override
                    public void run() {
                        // The negative button gets focus when shown, otherwise the positive one.
                        Button btn = (hasNegative?btnNegative:btnPositive);
                        btn.setFocusable(true);
                        btn.setFocusableInTouchMode(true);
                        btn.requestFocus();
                    }
                }
		);
	}


    public static void showActionsPositive(Activity activity, final String text,
                                           final String positiveBtnText, final String negativeBtnText,
                                           final Action actionRunnable) {
        showActions(activity, null, text, positiveBtnText, negativeBtnText, actionRunnable, null);
    }

	public static void showActionsWithCallbacks(Activity activity, final String text,
			final String positiveBtnText, final String negativeBtnText,
			final Action positiveAction, final Action negativeAction) {
	    showActions(activity, null, text, positiveBtnText, negativeBtnText, positiveAction, negativeAction);
	}

	/**
	 * Clears the container and inflates layoutId into it. Because a root is given, inflate returns
	 * the container, so init receives the container and not the layout's own root. The button and
	 * background wiring follows showActions, except that the positive button calls run then
	 * onClose through its own Action.
	 */
	public static void showCustom(final Activity activity, int layoutId,
			final Callback<View> init, final Callback<View> shown,
			String positiveString, String negativeString,
			final Action positiveAction, final Action negativeAction) {

		activity.findViewById(R.id.modal_dialog_custom).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						hideDialog(activity, R.id.modal_dialog_custom, new Action() {
							@Override
							public void run() {
								if (positiveAction!=null) {
									positiveAction.onCancel();
									positiveAction.onClose();
								}
							}
						});
					}
				});


		ViewGroup container = (ViewGroup) activity.findViewById(R.id.modal_dialog_custom_container);

		container.removeAllViews();

		View v = activity.getLayoutInflater().inflate(layoutId, container);

		if (init!=null) init.onSelected(v);

		final Button btnPositive = (Button) activity
				.findViewById(R.id.btnDialogCustomPositive);
		final Button btnNegative = (Button) activity
				.findViewById(R.id.btnDialogCustomNegative);

		final boolean hasNegative = !Utils.isEmpty(negativeString);
		// Tested for null, not emptiness, so an empty string still shows the row. Example:
		// positive "" and negative null show the row with an OK button and no negative button.
		// Both null hide the row, leaving the background as the only way to close.
		final boolean hasButtons = (positiveString != null) || (negativeString != null);
		View buttons = activity.findViewById(R.id.modal_dialog_custom_buttons);
		if (!hasButtons) {
			buttons.setVisibility(View.GONE);
		} else {
			buttons.setVisibility(View.VISIBLE);

			if (Utils.isEmpty(positiveString))
				positiveString = "OK";

			btnPositive.setText(positiveString);
			btnPositive.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					hideDialog(activity, R.id.modal_dialog_custom, new Action() {
						@Override
						public void run() {
							if (positiveAction!=null) {
								positiveAction.run();
								positiveAction.onClose();
							}
						}
					});
				}
			});
			
			if (hasNegative) {
				btnNegative.setVisibility(View.VISIBLE);
				btnNegative.setText(negativeString);
				btnNegative.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						hideDialog(activity, R.id.modal_dialog_custom,
								new Action() {
									@Override
									public void run() {
										if (negativeAction!=null) negativeAction.run();
										if (positiveAction!=null) positiveAction.onCancel();
										if (negativeAction!=null) negativeAction.onClose();
										if (positiveAction!=null) positiveAction.onClose();
									}
								});
					}
				});
			} else {
				btnNegative.setVisibility(View.GONE);
			}
		}
		
		
		fadeInView(activity, R.id.modal_dialog_custom,
                new Action() {
                    @Override
                    public void run() {
                        // A shown callback gets the panel root and replaces the default focus
                        // handling.
                        if (shown != null) {
                            shown.onSelected(activity.findViewById(R.id.modal_dialog_custom));
                        } else if (hasButtons) {
                            Button btn = (hasNegative ? btnNegative : btnPositive);
                            btn.setFocusable(true);
                            btn.setFocusableInTouchMode(true);
                            btn.requestFocus();
                        }
                    }
                }
		);
	}

	/**
	 * Prints the cause's stack trace when there is one, otherwise e's own. The message combines
	 * e.toString, the message and that trace under the title Error, with onOk attached to OK. The
	 * text size of 12 is set on the shared action text view before showConfirm fills it.
	 */
	public static void showError(Activity activity, Exception e, Action onOk) {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Throwable cause = e.getCause();
		if (cause != null) cause.printStackTrace(pw);
		else e.printStackTrace(pw);
		TextView txt = (TextView)activity.findViewById(R.id.txtDialogAction);
		txt.setTextSize(12);
		showConfirm(activity, "Error", e.toString()+"\n"+e.getMessage()+"\n"+sw.toString(), onOk);
	}

	/**
	 * The existence check runs in doInBackground; onPostExecute then builds a FileSelector on the
	 * chooser panel's views and fades the panel in. fileCallback hides the panel before forwarding
	 * a pick or a cancel to state.selectionCallback, followed by onClose. A background tap goes
	 * through fileCallback.onCancel.
	 */
	public static void showFileChooser(final Activity activity,
                                       final VirtualFile root, final ChooserState state) {
		final Callback<VirtualFile> fileCallback = new Callback<VirtualFile>() {
			@Override
			public void onSelected(final VirtualFile file) {
				ModalDialog.hideDialog(activity, R.id.modal_dialog_chooser,
						new Action() {
							@Override
							public void run() {
								state.selectionCallback.onSelected(file);
								state.selectionCallback.onClose();
							}
						});
			}

			@Override
			public void onCancel() {
				ModalDialog.hideDialog(activity, R.id.modal_dialog_chooser,
						new Action() {
							@Override
							public void run() {
								state.selectionCallback.onCancel();
								state.selectionCallback.onClose();
							}
						});
			}
		};

		activity.findViewById(R.id.modal_dialog_chooser).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						fileCallback.onCancel();
					}
				});

		TextView txtTitle = (TextView) activity.findViewById(R.id.txtDialogChooserTitle);
		if (Utils.isEmpty(state.title)) txtTitle.setVisibility(View.GONE);
		else {
			txtTitle.setText(state.title.toUpperCase(Locale.US));
			txtTitle.setVisibility(View.VISIBLE);
		}

		new BackgroundTask() {
			@Override
			public void doInBackground() throws Exception {
				// With no starting file there is nothing to check.
				if (state.file == null) return;
				try {
					if (state.file.exists()) return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached when the file does not exist or the check threw IOException.
				state.file = null;
			}

			@Override
			public void onPostExecute() {
				final ListView listView = (ListView) activity
						.findViewById(R.id.lstDialogChooser);

				TextView txtFilePanelStatus1 = (TextView) activity
						.findViewById(R.id.txtPanelStatus1);
				TextView txtFilePanelStatus2 = (TextView) activity
						.findViewById(R.id.txtPanelStatus2);
				TextView txtStorage = (TextView) activity
						.findViewById(R.id.txtStorage);
				ImageView imgStorageIcon = (ImageView) activity
						.findViewById(R.id.imgStorage);


				FileSelector fileSelector = new FileSelector(activity, root, listView, txtStorage,
						imgStorageIcon, txtFilePanelStatus1,
						txtFilePanelStatus2, fileCallback, state);
				fileSelector.start();
				
				
				fadeInView(activity, R.id.modal_dialog_chooser,
                        new Action() {
                            @Override
                            public void run() {
                                // The first row is selected only when the list already has rows at
                                // the end of the fade.
                                if (listView.getChildCount() > 0) {
                                    listView.setSelection(0);
                                }
                                listView.setFocusable(true);
                                listView.setFocusableInTouchMode(true);
                                listView.requestFocus();
                            }
                        }
				);
			}

		}.execute();
	}
}
