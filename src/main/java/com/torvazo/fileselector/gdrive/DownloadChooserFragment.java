/*
 * Specialises the explorer for sources whose items must be downloaded before use. It registers
 * itself as the thumbnail store's save handler and as the thumbnail factory. openSelected first
 * asks for a destination folder, defaulting to the downloads directory, and then starts a
 * DownloadOperation whose progress view is added to the TaskClipboard. When the download
 * completes, or when its progress view is clicked, the app can navigate to the destination in the
 * explorer.
 */
package com.torvazo.fileselector.gdrive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.ClickListener;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.ThumbExtractor;
import com.torvazo.common.ThumbnailStore;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.StreamableItem;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.download.tasks.DownloadOperation;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.operations.StorageDirs;

abstract public class DownloadChooserFragment extends ChooserFragment implements  ThumbExtractor.ThumbFactory, ThumbnailStore.ThumbStoreInterceptor {
    private final static String TAG = DownloadChooserFragment.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ((ThumbnailStore) chooserView.getAdapter().getImageLoader().getThumbStorage().getStore()).setSaveHandler(this);
        // This hook registration must follow super.onCreateView, because chooserView and its image
        // loader are created there.
        chooserView.getAdapter().getImageLoader().getThumbProcessor().setFactory(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void chooseDownloadFolder(final Callbacks.Consumer<FileRef> callback) {
        // The folder dialog is pre-filled with the app's downloads directory.
        FileRef downloads = StorageDirs.getInstance(getContext()).getDownloadsDir();
        chooseFolder(loadString(R.string.download_to), downloads.getAbsolutePath(), callback);
    }

    protected void openSelected(final boolean showProgress, final StreamableItem... items) {
        // A null or empty item list returns without opening the folder dialog.
        if(items != null && items.length != 0) {
            chooseDownloadFolder(new Callbacks.Consumer<FileRef>() {
                @Override
                public void accept(final FileRef destination) {
                    final DownloadOperation operation = new DownloadOperation(getContext(), destination, items);
                    operation.setShowProgress(showProgress);
                    operation.getManager().getProgressView().setOnComplete(new Callbacks() {
                        @Override
                        public void run() {
                            // Only with the auto-goto setting on, completion opens the root
                            // explorer at the destination, highlighting the absolute paths of the
                            // completed files and passing "auto-switch" as true.
                            if (storage.isExpAutoGotoDestTask()) {
                                FileRef[] added = operation.getTask().getCompletedFiles();

                                Bundle bundle = new Bundle();
                                bundle.putString("explorer-current", destination.getAbsolutePath());
                                bundle.putStringArray("explorer-highlight", FileUtils.getAbsolutePaths(added));
                                bundle.putBoolean("auto-switch", true);

                                navigateTo(MenuItem.EXPLORER, ExplorerType.ROOT, bundle);
                            }
                        }
                    });

                    // Clicking the progress view opens the explorer at the destination through the
                    // host, without highlighting any files.
                    operation.getManager().getProgressView().setClickListener(new ClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putString("explorer-current", destination.getAbsolutePath());

                            sHost.onNavigation(MenuItem.EXPLORER, ExplorerType.ROOT, bundle);
                        }
                    });

                    // The progress view is registered before start.
                    TaskClipboard.getInstance().addTask(operation.getManager().getProgressView());
                    operation.start();
                }
            });
        }
    }
}
