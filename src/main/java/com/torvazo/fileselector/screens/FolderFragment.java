/*
 * Browses the file system as DocumentItem folders, rooted at paths from the pending arguments or,
 * when a chooser configuration is set, at the paths it gives. onPrepare reads and defaults the
 * paths, showExplorer opens the start folder, and operate then offers a pending archive for
 * extraction once the current path passes queueAfterCheck. The screen also creates files and
 * folders, runs searches either attached straight to the folder item or as a MediaStore query, and
 * pastes chosen items into the current folder as a DisplaceFiles task that reports progress and
 * highlights the finished files.
 */
package com.torvazo.fileselector.screens;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.ClickListener;
import com.torvazo.common.FileSearchDialog;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.Search;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ItemIterator;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.DocumentItem;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.download.tasks.DisplaceFiles;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.model.ClipOperation;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;

import java.util.ArrayList;
import java.util.List;

public class FolderFragment extends FileActionsFragment {
	private static final String TAG = FolderFragment.class.getName();
	
	/**
	 * Values from the pending arguments: the tree root, the folder to open, an archive whose
	 * extraction is offered once, and paths to highlight when the folder first opens.
	 */
	private String currentPath;
	private String rootPath;
	private String unzipPath;
	private String highlightPaths[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean isCancelled() {
		 return super.isCancelled();
	}
			
	@Override
	protected void onPrepare() {
		// Without pending arguments the fields keep their previous values, and the defaults below
		// apply only to what is still null.
		if(getPendingArgs() != null) {
			rootPath = getPendingArgs().getString("explorer-root");
			currentPath = getPendingArgs().getString("explorer-current");
			unzipPath = getPendingArgs().getString("explorer-file-to-unzip");
			highlightPaths = getPendingArgs().getStringArray("explorer-highlight");
		}
		
		// Defaults cascade: with only explorer-root set to /sdcard, currentPath also becomes
		// /sdcard; with no arguments at all both are /.
		if(rootPath == null) {
			rootPath = "/";
		}
		
		if(currentPath == null) {
			currentPath = rootPath;
		}
	}
	
	@Override
	protected void onViewReady() {
		addSimpleSortAction(true);
		
		setHeaderMoreAction2(true, true, new ClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
	}
	
	@Override
	protected void showExplorer() {
		// With a chooser configuration, root and start folder come from it, and the check is
		// queued for currentPath with no callback, so no unzip prompt follows from this branch.
		if(chooserConfig != null) {
			chooserView.setRootItem(new DocumentItem(this, new FileRef(chooserConfig.getRootPath())));
			selectItem(new DocumentItem(this, new FileRef(chooserConfig.getCurrentPath())), new String []{});
			queueAfterCheck(new FileRef(currentPath), (Callbacks) null);
		} else {
			// Otherwise the folder opens with highlightPaths marked, and operate runs once the
			// chooser reports the view started.
			chooserView.setRootItem(new DocumentItem(this, new FileRef(rootPath)));
			chooserView.openItem(new DocumentItem(this, new FileRef(currentPath)), new ChooserView.StartedListener(){
				@Override
				public void onStarted() {
					operate();
				}
			}, highlightPaths);
		}
	}
		
	@Override
	protected void operate() {
		// The pending archive is offered only after the current path passes queueAfterCheck.
		queueAfterCheck(new FileRef(currentPath), new Callbacks() {
			@Override
			public void run() {
				openUnzipTarget();
			}
		});
	}
	
	@Override
	public boolean acceptsPaste() {
		// Pasting is accepted only in plain browsing, not when a chooser configuration is set.
		return chooserConfig == null;
	}
	
	@Override
	public boolean createItem(String name, boolean isDir) {
		// Returns true whenever the name did not conflict, even if creation failed and the failure
		// toast was shown; false means a conflict.
		boolean bRet = false;
		
		FileItem parent = chooserView.getCurrentItem();
		
		FileRef child = new FileRef(parent.getPath(), name);
		
		if(!FileOperations.checkNameConflict(getContext(), child)) {
			boolean bD = isDir ? FileUtils.createDirectories(child) : FileUtils.createFileWithParents(child);
			if(bD) {
				// Only a regular file is looked up in the MediaStore; a new folder skips this.
				if(child.isFile()) {
					MediaStoreUtil.getIdByFile(getContext().getContentResolver(), child);
				}
				// Re-selecting the parent with the new path highlighted refreshes the listing and
				// marks the created entry.
				selectItem(parent, new String[]{child.getAbsolutePath()});
			} else {
				StorageUtils.showToast(getContext(), loadString(R.string.operation_failed));
			}
			
			bRet = true;
		}
			
		return bRet;
	}
		
	@Override
	public void onSearch(Search search) {
		// A null search starts a fresh Search so the dialog always has one to edit.
		if(search == null) {
			search = new Search();
		}
		
		final Search finalSearch = search;
		
		FileSearchDialog searchDialog = new FileSearchDialog(getContext(), finalSearch);
		searchDialog.setAllowEmpty(true);
		searchDialog.setHierarchyVisible(true);
		
		// Captured before the dialog shows; the cast expects the current item to be a
		// DocumentItem.
		final DocumentItem parent = (DocumentItem)chooserView.getCurrentItem();
		
		searchDialog.show(new Callbacks.Check() {
			@Override
			public boolean check() {
				FileRef ref = parent.getFile();
			
				// In hierarchy mode the search is attached with no iterator; otherwise it carries
				// an iterator that reads MediaStore query results.
				if(searchDialog.isSearchInHierarchy()) {
					finalSearch.setItemIterator((ItemIterator) null);
					
					parent.setSearch(finalSearch);
					
					selectItem(parent, new String []{});
				} else {
					finalSearch.setItemIterator(new ItemIterator() {
										
						private final List<FileRef> files = new ArrayList<FileRef>();
						
						private int position;
						
						@Override
						public Object next() {
							return nextItem();
						}
						
						@Override
						public boolean hasNext() {
							return true;
						}
						
						// Results load lazily on the first call; reset empties the list and
						// rewinds, so the next call queries again.
						public FileItem nextItem() {
							if(position == files.size()) {
								loadFiles();
							}
							
							FileRef file = files.get(position++);
							return new DocumentItem(FolderFragment.this, file);
						}
						
						@Override
						public void reset() {
							files.clear();
							position = 0;
						}
						
						private void loadFiles() {
							// Queries only while position is 0, so the provider is read once per
							// reset.
							if(position <= 0) {
	        		    		Uri uri = MediaStore.Files.getContentUri("external");
	        		    		
	        		    		final String[] colGet = new String[]{Media.DATA, MediaColumns.DISPLAY_NAME, MediaColumns.MIME_TYPE, MediaColumns.SIZE, MediaColumns.DATE_MODIFIED};
	        		    		
	        				    String query = buildQuery();
	        		    		
	        		    		Cursor c = getContext().getContentResolver().query(uri, colGet, query, null, null);
	        		    		
	        		    		if(c != null) {
	        		    			try {
		        		    			while(c.moveToNext()) {
		        		    				// Only the path column is read; each row becomes a
		        		    				// FileRef, and the cursor is closed in finally even if
		        		    				// a read throws.
		        		    				String path = c.getString(c.getColumnIndexOrThrow(colGet[0]));
		        		    		
		        		    				FileRef file = new FileRef(path);
		        		    				files.add(file);
		        		    			}
	        		    			} finally {
	        		    				c.close();
	        		    			}
	        		    		}
							}
						}
						
						// Doubles single quotes so the value stays inside its SQL string literal
						private String escape(Object value) {
							return String.valueOf(value).replace("'", "''");
						}
						
						private String buildQuery() {
		        		    // Matches display names containing the typed text, then limits results
		        		    // to paths starting with the parent of the searched folder, not the
		        		    // folder itself: searching in /sdcard/Music adds _data like
		        		    // '/sdcard%'. A folder with no parent adds no path clause.
		        		    String query = "_display_name like '%" + escape(finalSearch.getQuery()) + "%'";
		        		    if(ref.getParentFile() != null) {
		        		    	query += " and " + Media.DATA + " like '" + escape(ref.getParent()) + "%'";
		        		    }
		        		    
		        		    // Each scope adds a mime or extension clause; DOC excludes image,
		        		    // audio and video types, ANY adds nothing, and an unlisted scope
		        		    // throws.
		        		    switch(finalSearch.getScope()) {
		            			case IMAGE :
		            				query += " and mime_type like '%image/%'";
		            				break;
		            			case AUDIO :
		            				query += " and mime_type like '%audio/%'";
		            				break;
		            			case APP :
		            				query += " and " + Media.DATA + " like '%.apk'";
		            				break;
		            			case DOC :
		            				query += " and mime_type not like '%image/%'";
		            				query += " and mime_type not like '%audio/%'";
		            				query += " and mime_type not like '%video/%'";
		            				
		            				break;
		            			case VIDEO :
		            				query += " and mime_type like '%video/%'";
		            				break;
		            			case UNK :
		            				query += " and mime_type like '%unknown%'";
		            				break;
		            			case ANY : break;
		            			default : throw new IllegalArgumentException("Unk. scope: " + finalSearch.getScope());
		        		    	}
		            			
		        		    	// -1 marks an unset bound, so only bounds that were given add a
		        		    	// clause.
		        		    	if(finalSearch.getMinSize() != -1L) {
		        		    		query += " and " + MediaColumns.SIZE + " >= " + finalSearch.getMinSize();
		        		    	}
	        				    
	        				    if(finalSearch.getMaxSize() != -1L) {
	        				    	query += " and " + MediaColumns.SIZE + " <= " + finalSearch.getMaxSize();
	        				    }
	        				    
	        				    // Search dates are in milliseconds while DATE_MODIFIED holds
	        				    // seconds, hence the division: 5000 ms becomes 5.
	        				    if(finalSearch.getMinDate() != -1L) {
	        				    	query += " and " + MediaColumns.DATE_MODIFIED + " >= " + (finalSearch.getMinDate()/1000l);
	        				    }
	        				    
	        				    if(finalSearch.getMaxDate() != -1L) {
	        				    	query += " and " + MediaColumns.DATE_MODIFIED + " <= " + (finalSearch.getMaxDate()/1000l);
	        				    }
		        		    
		        		    return query;
		            	}
					});
					
					parent.setSearch(finalSearch);
					selectItem(parent, new String []{});
				}
				
				return true;
			}
		});
	}
			
	@Override
	public boolean onFilesChosen(final ItemWrapper []origFiles, final Callbacks.Consumer<String[]> callback) {
		boolean bRet = false;
		
		// The current folder is the paste destination; the cast expects a DocumentItem.
		final FileRef dest = ((DocumentItem)chooserView.getCurrentItem()).getFile();
		
		// Returns false without doing anything when there is no destination or nothing to paste.
		if(dest != null && origFiles != null && origFiles.length != 0) {
			bRet = true;
			
			final FileRef []files = new FileRef[origFiles.length];
			final List<FileRef> removable = new ArrayList<FileRef>();
			
			for(int i = 0; i != origFiles.length; ++i) {
				ItemWrapper w = origFiles[i];
				files[i] = FileSelectorMenus.resolveFile(w.getItem());
				// Items taken with cut are collected so the task is told through setRemoveList
				// which sources to remove.
				if(w.getCategory() == ClipOperation.CUT) {
					removable.add(files[i]);
				}
			}
			
			// The refs passed back by displaceFiles become the task's files and, as absolute
			// paths, the caller's result.
			FileOperations.displaceFiles(getContext(), dest, files, false, new Callbacks.Consumer<FileRef[]>() {
				@Override
				public void accept(FileRef[] results) {
					final DisplaceFiles task = new DisplaceFiles(getContext(), dest, results);
					task.showNotification(loadString(R.string.paste), R.drawable.ic_paste, R.drawable.ic_notif_paste);
					task.setShowProgress(true);
					
					// When the task ends, opens the destination with the files already finished
					// highlighted.
					task.getManager().getProgressView().setOnComplete(new Callbacks(){
						public void run() {
							FileRef[] done = task.getTask().getCompletedFiles();
							openPath(dest, FileUtils.getAbsolutePaths(done));
						}
					});

					task.getManager().getProgressView().setClickListener(new ClickListener(){
						@Override
						public void onClick(View v) {
							// Tapping the progress entry opens the explorer at the destination
							// folder.
							Bundle args = new Bundle();
							args.putString("explorer-current", dest.getAbsolutePath());
							
							sHost.onNavigation(MenuItem.EXPLORER, ExplorerType.ROOT, args);
						}
					});
					
					TaskClipboard.getInstance().addTask(task.getManager().getProgressView());
					
					task.setRemoveList(removable);
					String []destPaths = FileUtils.getAbsolutePaths(results);
					// The caller gets the destination paths right after the task is set up,
					// without waiting for its completion callback.
					callback.accept(destPaths);
				}
			});
		}
		
		return bRet;
	}
		
	private void openUnzipTarget() {
		// Clearing unzipPath after prompting makes the prompt one-shot, so later operate calls do
		// not offer the same archive again.
		if(unzipPath != null) {
			FileRef toUnzip = new FileRef(unzipPath);
			promptUncompressDestination(toUnzip);
			unzipPath = null;
		}
	}
	
}
