/*
 * Lists one VirtualFile folder at a time in a ListView and turns row clicks into navigation or a
 * pick. On every visit, show builds two parallel lists, the rows and the targets they stand for,
 * and rebinds both the adapter and the click listener. The shared ChooserState supplies
 * directoryMode and keeps the folder last shown, so start can resume there. Picks go only to
 * fileCallback.
 */
package lorrevel.corelib.dialogs.fileselector;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorrevel.bemtv.R;
import lorrevel.corelib.Callback;
import lorrevel.corelib.dialogs.ModalDialog;
import lorrevel.corelib.dialogs.OptionItem;
import lorrevel.corelib.dialogs.OptionsAdapter;
import lorrevel.corelib.vfile.VirtualFile;

/**
 * Browses folders from root in the chooser's list: folders first, ".." goes up, "." (directory
 * mode only) picks the folder shown; a picked file goes to fileCallback.
 */
public class FileSelector {
	final VirtualFile root;
	final ListView list;
	final TextView txtStorage;
	final ImageView imgStorage;
	final TextView status1;
	final TextView status2;
	final Callback<VirtualFile> fileCallback;
	final ModalDialog.ChooserState state;

	public FileSelector(Activity activity, VirtualFile root, ListView list, TextView txtStorage,
			ImageView imgStorage, TextView status1, TextView status2,
			Callback<VirtualFile> fileCallback, ModalDialog.ChooserState state) {
		this.root = root;
		this.list = list;
		this.txtStorage = txtStorage;
		this.imgStorage = imgStorage;
		this.status1 = status1;
		this.status2 = status2;
		this.fileCallback = fileCallback;
		this.state = state;
	}

	public void start() {
		txtStorage.setText(root.getPath());
		imgStorage.setImageResource(R.drawable.ic_storage);
		// Reopens where the user left when the same state is passed again.
		if (state.file != null && state.file.isDirectory()) show(state.file);
		else show(root);
	}

	private void show(final VirtualFile dir) {
		// The folder is recorded before it is listed, so a folder that fails to list is still
		// remembered.
		state.file = dir;
		List<VirtualFile> files = new ArrayList<VirtualFile>();
		try {
			for (VirtualFile f : dir.listFiles()) {
				// In directory mode plain files are dropped, leaving only folders to browse.
				if (!state.directoryMode || f.isDirectory()) files.add(f);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Collections.sort(files, new Comparator<VirtualFile>() {
			@Override
			public int compare(VirtualFile lhs, VirtualFile rhs) {
				// Folders sort before files, then by name ignoring case, so "docs" and "Music"
				// come before "a.mp3".
				if (lhs.isDirectory() != rhs.isDirectory()) return lhs.isDirectory() ? -1 : 1;
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		// targets[i] is what row i opens or picks.
		final List<VirtualFile> targets = new ArrayList<VirtualFile>();
		List<OptionItem> rows = new ArrayList<OptionItem>();
		if (state.directoryMode) {
			targets.add(dir);
			rows.add(new OptionItem(dir.getPath(), "."));
		}
		VirtualFile parent = dir.getParent();
		// The path check hides ".." at root, so browsing cannot climb above it; the parent is also
		// null at the filesystem root.
		if (!dir.getPath().equals(root.getPath()) && parent != null) {
			targets.add(parent);
			rows.add(new OptionItem(parent.getPath(), ".."));
		}
		for (VirtualFile f : files) {
			targets.add(f);
			rows.add(new OptionItem(f.getPath(), f.isDirectory() ? f.getName() + "/" : f.getName()));
		}

		list.setAdapter(new OptionsAdapter(rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VirtualFile target = targets.get(position);
				// This is an identity test. The "." row's target is dir itself, so clicking it
				// picks this folder instead of reopening it; ".." and folder rows open, and file
				// rows are picked.
				if (target != dir && target.isDirectory()) show(target);
				else fileCallback.onSelected(target);
			}
		});
		status1.setText(dir.getPath());
		// The count covers listed entries only, not the "." and ".." rows.
		status2.setText(files.size() + " items");
	}
}
