/*
 * Shows one text file of at most 1 MB read-only, and lets it be edited and saved. onPrepare reads
 * the path from the pending arguments, and loadFile streams the text into the editor on a
 * background thread in delayed chunks. When the stream ends, originalText holds the full text and
 * the Edit action is enabled. hasUnsavedChanges compares the editor against originalText, so back
 * presses and file switches ask whether to save edited text. The editor's clickable state, set by
 * setEditable, tells isCancelled whether edit mode is on.
 */
package com.torvazo.fileselector.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.AppDialog;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.comps.ActionEditText;
import com.torvazo.common.task.ByteUnit;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.ViewSpec;
import com.torvazo.fileselector.model.Cancellable;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.operations.ViewUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class TextEditorFragment extends BaseChooserFragment implements Cancellable {

	private static final String TAG = TextEditorFragment.class.getName();

	private FileRef currentFile;
	private ActionEditText editor;

	private boolean modified;
	/**
	 * Null until a load finishes, which keeps hasUnsavedChanges false while text is still
	 * arriving.
	 */
	private String originalText;
	private ScrollView scrollView;
	/**
	 * Incremented by each loadFile, so an earlier reader can tell it has been replaced.
	 */
	private volatile int loadGeneration;
	/**
	 * Set in onDestroy. The reading thread checks it before starting and between chunks.
	 */
	private final CancelToken cancelFlag = new CancelToken();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scrollView = (ScrollView) inflater.inflate(R.layout.fragment_text_editor, container, false);
		editor = (ActionEditText) scrollView.findViewById(R.id.editText);
		editor.setImeOptions(EditorInfo.IME_ACTION_NONE);
		loadFile();
		return scrollView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Stops a running read at its next chunk check; loadGeneration is left as it is.
		cancelFlag.setCancelled(true);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isCancelled() {
		// Returns false only when no file is open. In edit mode, unsaved text triggers the save
		// question and otherwise edit mode just ends; outside edit mode the editor leaves through
		// openExplorer.
		boolean handled = false;
		if (currentFile != null) {
			handled = true;
			if (editor.isClickable()) {
				if (hasUnsavedChanges()) {
					confirmSave(null);
				} else {
					setEditable(false);
				}
			} else {
				openExplorer();
			}
		}
		return handled;
	}

	@Override
	public void onModeChanged(NavAction mode) {
		onViewReady();

		if (mode != NavAction.BACK) {
			// A non-BACK change asks to save edited text first, and loads the new file only after
			// the answer.
			if (hasUnsavedChanges()) {
				confirmSave(new Callbacks() {
					@Override
					public void run() {
						onPrepare();
						setHeaderTitle2(currentFile.getName());
						loadFile();
					}
				});
			} else {
				onPrepare();
				setHeaderTitle2(currentFile.getName());
				loadFile();
			}
		} else {
			// Back on a file already loaded: onViewReady disabled Edit, and no load will enable it.
			setHeaderActionEnabled2(2, originalText != null);
		}
	}

	@Override
	protected void onPrepare() {
		// Without pending arguments, currentFile is left as it was and the app goes to the home
		// view with auto-switch set.
		if (getPendingArgs() != null) {
			String filePath = getPendingArgs().getString("file-path");
			currentFile = new FileRef(filePath);
		} else {
			Logger.debug(TAG, "No text file!");
			Bundle args = new Bundle();
			args.putBoolean("auto-switch", true);
			navigateTo(MenuItem.HOME, ExplorerType.NONE, args);
		}
	}

	@Override
	protected void onViewReady() {
		// Each rebuilt header starts with Edit disabled and Save hidden. The end of loadFile
		// enables Edit, and setEditable swaps the two.
		setHeaderTitle2(currentFile.getName());
		setHeaderAction2(2, new ActionItem(loadString(R.string.edit), R.drawable.ic_edit)
						.setClickListener(new ClickListener() {
							@Override
							public void onClick(View v) {

								// Edit mode starts only if the file can be written.
								if (FileOperations.ensureWritable(getContext(), currentFile)) {
									setEditable(true);
								}
							}
						})
						.setEnabled(false));
		setHeaderAction2(3, new ActionItem(loadString(R.string.save), R.drawable.ic_save)
						.setClickListener(new ClickListener() {
							@Override
							public void onClick(View v) {

								saveFile();
							}
						})
						.setVisible(false));
	}

	private void loadFile() {
		// The editor is reset to an empty, read-only state and the baseline cleared before the
		// checks, so a rejected file leaves nothing editable.
		setEditable(false);

		editor.setText("");

		originalText = null;
		modified = false;
		// Any reader started earlier now sees its generation no longer match: its posted chunks
		// skip the append and its wait loop ends.
		final int generation = ++loadGeneration;
		if (!FileOperations.ensureExists(getContext(), currentFile)) {
			openExplorer();
		} else if (!FileOperations.ensureReadable(getContext(), currentFile)) {
			openExplorer();
		} else if (currentFile.length() > ByteUnit.MB.factor) {
			StorageUtils.showToast(getContext(), loadString(R.string.file_exceeds_maximum_supported_size) + ": 1 MB");
			openExplorer();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// If the fragment is destroyed before the thread starts, the read is skipped
					// entirely.
					if (!cancelFlag.isCancelled()) {
						Reader r = null;
						try {
							// The stream is decoded with the platform default charset and read one
							// char at a time.
							r = new BufferedReader(new InputStreamReader(currentFile.openInputStream()));
							StringBuilder sb = new StringBuilder();
							while (true) {
								int c = r.read();
								// At end of stream the leftover text, under 256 chars, is posted
								// without delay. The baseline is taken from the editor after that
								// append, so it covers every chunk.
								if (c == -1) {
									final String remaining = sb.toString();
									sb.setLength(0);
									editor.post(new Runnable() {
										@Override
										public void run() {
											if (generation != loadGeneration) {
												return;
											}
											if (remaining.length() > 0) {
												editor.append(remaining);
											}
											originalText = editor.getText().toString();
											scrollView.fullScroll(ScrollView.FOCUS_UP);
											scrollView.scrollTo(0, 0);
											setHeaderActionEnabled2(2, true);
										}
									});
									break;
								}
								sb.append((char) c);
								// the text is appended in chunks, waiting for the UI thread after each one
								if (sb.length() == 256) {
									// Example: a 600-char file posts chunks of 256 and 256, each
									// after a 250 ms delay, and then the last 88 at end of stream,
									// so the full text appears after about half a second.
									if (cancelFlag.isCancelled() || generation != loadGeneration) break;
									final String chunk = sb.toString();
									sb.setLength(0);
									// appended is shared with the posted task. Both sides use the
									// chunk string as the monitor that guards it and carries the
									// notify.
									final boolean[] appended = new boolean[1];
									editor.postDelayed(new Runnable() {
										@Override
										public void run() {
											synchronized (chunk) {
												if (generation == loadGeneration) {
													editor.append(chunk);
													scrollView.fullScroll(ScrollView.FOCUS_DOWN);
												}
												appended[0] = true;
												chunk.notify();
											}
										}
									}, 250);
									synchronized (chunk) {
										// The wait wakes every 250 ms to recheck cancellation and
										// the generation, so either of them ends the wait even if
										// the posted task has not run.
										while (!appended[0] && !cancelFlag.isCancelled() && generation == loadGeneration) {
											chunk.wait(250);
										}
									}
									// If the chunk was never appended, reading stops without
									// setting a baseline, so Edit stays disabled.
									if (!appended[0]) break;
								}
							}
						} catch (Throwable t) {
							// Any failure, including an interrupted wait, shows a toast and leaves
							// through openExplorer.
							Logger.debug(TAG, "read file failed", t);
							accessHelper.post(new Runnable() {
								@Override
								public void run() {
									StorageUtils.showToast(getContext(), loadString(R.string.operation_failed));
									openExplorer();
								}
							});
						} finally {
							if (r != null) {
								try {
									r.close();
								} catch (IOException e) {
									//ignore
								}
							}
						}
					}
				}
			}).start();
		}
	}

	private boolean hasUnsavedChanges() {
		// Compares the full text against the baseline, so it is false before a load completes.
		return originalText != null && !editor.getText().toString().equals(originalText);
	}

	private void setEditable(boolean editable) {
		// Clickable doubles as the edit-mode flag that isCancelled reads.
		editor.setClickable(editable);
		editor.setFocusable(editable);
		editor.setFocusableInTouchMode(editable);
		// The cursor moves to the start both on entering and on leaving edit mode.
		editor.setSelection(0);
		if (editable) {
			ViewUtils.showKeyboard(editor);
			editor.setBackgroundColor(getAppResources().getColor(
							darkTheme ? R.color.translucent_white_25 : R.color.translucent_black_25));
		} else {
			ViewUtils.hideKeyboard(getHostActivity());
			editor.setBackgroundColor(getAppResources().getColor(R.color.transparent));
		}
		// Edit (slot 2) shows outside edit mode and Save (slot 3) inside it.
		setHeaderActionVisible2(2, !editable);
		setHeaderActionVisible2(3, editable);
	}

	private void saveFile() {
		setEditable(false);
		// Edit stays disabled until the write thread finishes, whether the write succeeds or
		// fails.
		setHeaderActionEnabled2(2, false);
		// The text, the file and the old baseline are captured on the calling thread, so a later
		// load or edit does not change what is written.
		final String text = editor.getText().toString();
		final FileRef file = currentFile;
		final String previous = originalText;
		// The saved text is the new baseline for change detection; a failed write restores the previous one.
		originalText = text;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					FileUtils.writeString(file, text);
					modified = true;
					accessHelper.post(new Runnable() {
						@Override
						public void run() {
							StorageUtils.showToast(getContext(), loadString(R.string.file_saved_successfully));
						}
					});
				} catch (IOException e) {
					Logger.debug(TAG, "save file failed", e);
					accessHelper.post(new Runnable() {
						@Override
						public void run() {
							// Identity check: the old baseline comes back, and editing resumes,
							// only if no later save or load has replaced originalText since this
							// save set it.
							if (originalText == text) {
								originalText = previous;
								setEditable(true);
							}
						}
					});
					accessHelper.showMessage(loadString(R.string.operation_failed));
				} finally {
					accessHelper.post(new Runnable() {
						@Override
						public void run() {
							setHeaderActionEnabled2(2, true);
						}
					});
				}
			}
		}).start();
	}

	private void confirmSave(final Callbacks next) {
		AppDialog dialog = AppDialog.create(getContext(), loadString(R.string.confirmation), loadString(R.string.do_save_changes));
		// On confirm, saveFile only starts the write thread, so next runs without waiting for the
		// write to finish.
		Dialogs.showConfirmNoTitle(dialog, new Callbacks.Check() {
					@Override
					public boolean check() {
						saveFile();
						if (next != null) {
							next.run();
						}
						return true;
					}
				}
				, new Callbacks() {
					@Override
					public void run() {
						// Declining restores the text last loaded or saved.
						editor.setText(originalText);
						// Whichever button is chosen, edit mode ends and next runs afterwards.
						setEditable(false);
						if (next != null) {
							next.run();
						}
					}
				});
	}

	private void openExplorer() {
		// Works like the gallery's exit, except that currentFile is always highlighted.
		if (!wasDestroyed()) {
			if (FileSelectorMenus.isFromThisPackage(getContext(), getPendingArgs())) {
				goBackView();
			} else {
				Bundle args = FileSelectorMenus.copyExplorerState(getPendingArgs());
				args.putString("explorer-current", currentFile.getParentFile().getAbsolutePath());
				args.putStringArray("explorer-highlight", new String[]{currentFile.getAbsolutePath()});
				showItem(new ViewSpec(MenuItem.EXPLORER, ExplorerType.ROOT, args), NavAction.EXPLORE);
			}
		}
	}

}
