/*
 * Builds the chooser's home screen with three collapsible sections. The first lists storage
 * volumes as cards with a usage bar. The second is a grid of local shortcuts: fixed explorer types
 * plus user-defined fast-access folders kept in dataStore. The third is a grid of cloud sources.
 * onCreate creates one adapter over each backing list; onCreateView wires the click handlers,
 * restores each section's expanded flag and fills the lists, and onModeChanged refills them. The
 * fast-access editor and delete confirmation write to dataStore first and then patch localItems in
 * place, and onDestroyView saves the expanded flags back to storage.
 */
package com.torvazo.fileselector.chooser;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvazo.common.Logger;
import com.torvazo.common.ClickListener;
import com.torvazo.common.StorageLocations;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.AppDialog;
import com.torvazo.common.Dialogs;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.FileUtils;
import com.torvazo.common.FileRef;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.comps.ExpanderLayout;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.FolderColor;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.model.ProviderKind;
import com.torvazo.fileselector.model.StorageType;
import com.torvazo.fileselector.beans.Access;
import com.torvazo.fileselector.beans.ChooserRequest;
import com.torvazo.fileselector.beans.ItemInfo;
import com.torvazo.fileselector.beans.SelectorOptions;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.InputDialogs;
import com.torvazo.fileselector.operations.StorageDirs;
import com.torvazo.fileselector.operations.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseChooserFragment {
    /**
     * Tag for the Logger.debug calls made when a storage path or a chooser start directory cannot
     * be resolved.
     */
    private static final String TAG10= HomeFragment.class.getName();

    /**
     * The expanded state of these three sections is read from storage in onCreateView and written
     * back in onDestroyView.
     */
    private ExpanderLayout cardsExpander;
    private ExpanderLayout localExpander;
    private ExpanderLayout cloudExpander;

    private ListView cardsList;
    private GridView localGrid;
    private GridView cloudGrid;

    /**
     * Each adapter wraps one of the lists below by reference, so the load methods clear and refill
     * those same list objects and then call notifyDataSetChanged; assigning a new list would leave
     * the adapter showing the old one.
     */
    private ArrayAdapter<ItemInfo> cardAdapter;
    private ArrayAdapter<SelectorOptions> localAdapter;
    private ArrayAdapter<SelectorOptions> cloudAdapter;

    private LayoutInflater inflater;
    private List<ItemInfo> cards = new ArrayList<>();
    private List<SelectorOptions> localItems = new ArrayList<>();
    private List<SelectorOptions> cloudItems = new ArrayList<>();

    /**
     * Folder icon set taken from storage; onModeChanged compares it with storage to decide whether
     * the grids need rebuilding, and local items take their icons from it.
     */
    private FolderColor currentSource;
    /**
     * Theme color resource ids passed as the flags of small overlay icons, which getGridItemView
     * uses to tint them.
     */
    private int smallIconColor;
    private int brokenSmallIconColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getResourceId falls back to 0 when the theme lacks an attribute; a 0 flag makes
        // getGridItemView show the overlay untinted.
        TypedArray aa= getContext().obtainStyledAttributes(new int[]{R.attr.smallIconColor, R.attr.brokenSmallIconColor});
        smallIconColor = aa.getResourceId(0, 0);
        brokenSmallIconColor = aa.getResourceId(1, 0);
        // The TypedArray must be recycled once both values are read.
        aa.recycle();

        inflater = LayoutInflater.from(getContext());
        currentSource = storage.getFolderIcon();

        // Resource id 0 is fine because getView is overridden and the base adapter never inflates
        // a layout itself; the anonymous class reads the cardAdapter field, which is assigned
        // before any view is requested.
        cardAdapter = new ArrayAdapter<ItemInfo>(getContext(), 0, cards) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getCardView(cardAdapter, position, convertView);
            }
        };

        localAdapter = new ArrayAdapter<SelectorOptions>(getContext(), 0, localItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getGridItemView(localAdapter, position, convertView);
            }
        };

        cloudAdapter = new ArrayAdapter<SelectorOptions>(getContext(), 0, cloudItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getGridItemView(cloudAdapter, position, convertView);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        cardsExpander = v.findViewById(R.id.expanderLayoutCards);
        localExpander = v.findViewById(R.id.expanderLayoutLocal);
        cloudExpander = v.findViewById(R.id.expanderLayoutCloud);

        cardsList = v.findViewById(R.id.listViewCards);
        localGrid = v.findViewById(R.id.gridViewLocal);
        cloudGrid = v.findViewById(R.id.gridViewCloud);

        // On tablets the card list is forced to left-to-right layout direction.
        if (usingTablet) {
            ViewCompat.setLayoutDirection(cardsList, ViewCompat.LAYOUT_DIRECTION_LTR);
        }

        ViewUtils.setGridColumnWidth(localGrid, R.dimen.homeGridColumnWidth);
        ViewUtils.setGridColumnWidth(cloudGrid, R.dimen.homeGridColumnWidth);


        cardsList.setAdapter(cardAdapter);
        // Tapping a card opens the local-access explorer rooted at that volume's path under the
        // "explorer-root" key, the same key used by downloads and fast-access items.
        cardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ItemInfo item = (ItemInfo)adapterView.getItemAtPosition(i);
                Bundle args= new Bundle();
                args.putString("explorer-root", item.getPath());
                navigateTo(MenuItem.EXPLORER, ExplorerType.LOCAL_ACCESS, args);
            }
        });

        // The local section's menu offers a single action, adding a new fast access through the
        // editor in add mode.
        localExpander.setOnMenuClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                List<ActionItem2> ai = new ArrayList<>();
                Drawable dw= AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_add);
                ai.add(new ActionItem2(dw, loadString(R.string.add_fast_access), new Callbacks() {
                    @Override
                    public void run() {
                        showAddAccessDialog();
                    }
                }));

                MenuPopup.show(MenuPopup.createFromItems(getContext(), ai), localExpander.getImageViewMenu());
            }
        });

        localGrid.setAdapter(localAdapter);
        localGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SelectorOptions item= (SelectorOptions) adapterView.getItemAtPosition(i);
                navigateTo(MenuItem.EXPLORER, item.getType(), item.getExtras());
            }
        });

        // Only LOCAL_ACCESS items react to a long press; for other types the method returns false
        // so the event is not consumed.
        localGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                boolean r= false;
                final SelectorOptions item= (SelectorOptions) adapterView.getItemAtPosition(i);
                if (item.getType()==ExplorerType.LOCAL_ACCESS) {
                    r= true;
                    AppDialog d= AppDialog.create(getContext(), item.getTitle());
                    List<String> items= new ArrayList<>();
                    items.add(loadString(R.string.update));
                    items.add(loadString(R.string.remove));

                    Dialogs.showSingleChoiceDefault(d, items, new Callbacks.Predicate<Integer>() {
                        @Override
                        public boolean test(Integer index) {
                            // Index 0 is "update" and index 1 is "remove", matching the order in
                            // which the strings were added to items.
                            if (index==0)
                                editFastAccess(item);
                            else if (index==1)
                                deleteAccess(item);

                            return true;
                        }
                    });
                }

                return r;
            }
        });

        cloudGrid.setAdapter(cloudAdapter);
        cloudGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SelectorOptions item = (SelectorOptions) adapterView.getItemAtPosition(i);
                navigateTo(MenuItem.EXPLORER, item.getType(), item.getExtras());
            }
        });

        // Expanded flags are restored before the lists are filled.
        cardsExpander.setExpanded(storage.isHomeCardsExp());
        localExpander.setExpanded(storage.isHomeLocalExp());
        cloudExpander.setExpanded(storage.isHomeCloudExp());

        // The adapters outlive the view, so each new view hierarchy refills their lists here.
        loadStorageCards();
        loadLocalItems();
        loadCloudItems();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cardsExpander being null means onCreateView never ran; the other two expanders are
        // assigned in the same place, so one check covers all three.
        if (storage != null && cardsExpander != null) {
            storage.setHomeCardsExp(cardsExpander.isExpanded());
            storage.setHomeLocalExp(localExpander.isExpanded());
            storage.setHomeCloudExp(cloudExpander.isExpanded());
            storage.commit2();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onModeChanged(NavAction motion) {
        // Everything reloads unless the mode change is BACK and the folder icon set is unchanged.
        // A BACK with the same icon set skips the reload; any other action, or a changed icon set,
        // rebuilds all three lists.
        if (motion != NavAction.BACK || currentSource != storage.getFolderIcon()) {
            currentSource = storage.getFolderIcon();
            loadStorageCards();
            loadLocalItems();
            loadCloudItems();
        }
    }

    /**
     * Inflates card_item only when no view is recycled. It then maps the ItemInfo: id is the icon,
     * name is the title, label is the "used/total" text and count is the usage percent.
     */
    private View getCardView(ArrayAdapter<ItemInfo> adapter, int position, View convertView) {
        View r= convertView;
        if (r==null)
            r= inflater.inflate(R.layout.card_item, null);

        ItemInfo item= adapter.getItem(position);
        int iconId= item.getId();
        String name= item.getName();
        int prg= item.getCount();
        String details= item.getLabel();

        ImageView ivIcon= r.findViewById(R.id.imageViewIcon);
        ivIcon.setImageDrawable(AppHelper.getBodyIconDrawable(getContext(), iconId));

        TextView tv= r.findViewById(R.id.textViewName);
        tv.setText(name);

        tv= r.findViewById(R.id.textViewDetails);
        // A card without a label shows ".." in place of the size text.
        tv.setText(details==null ? ".." : details);

        ProgressBar pb= r.findViewById(R.id.progressBar);
        pb.setProgress(prg);
        // A count of -1 switches the bar to indeterminate mode.
        pb.setIndeterminate(prg==-1);

        return r;
    }

    /**
     * Renders a grid cell from SelectorOptions. id is the main icon resource, and count is the
     * resource of a small overlay icon, hidden when 0. A nonzero flags value is a color resource
     * that makes the overlay a tinted drawable.
     */
    private View getGridItemView(ArrayAdapter<SelectorOptions> adapter, int position, View convertView) {
        View r= convertView;
        if (r==null)
            r= inflater.inflate(R.layout.home_grid_item, null);

        final SelectorOptions item= adapter.getItem(position);
        TextView tv= r.findViewById(R.id.textViewTitle);
        tv.setText(item.getTitle());

        tv= r.findViewById(R.id.textViewDetails);
        // The details TextView is null-checked because home_grid_item may not contain it; an empty
        // subtitle removes the line with GONE.
        if (tv!=null) {
            if (!StorageUtils.isNullOrEmpty(item.getSubtitle())) {
                tv.setText(item.getSubtitle());
                tv.setVisibility(View.VISIBLE);
            }
            else
                tv.setVisibility(View.GONE);
        }

        ImageView iv= r.findViewById(R.id.imageViewIcon);
        iv.setImageResource(item.getId());

        iv= r.findViewById(R.id.imageViewSmallIcon);
        if (item.getCount()!=0) {
            if (item.getFlags()!=0) {
                Drawable dw= AppHelper.getTintedDrawable(getContext(), item.getCount(), item.getFlags());
                iv.setImageDrawable(dw);
            }
            else
                iv.setImageResource(item.getCount());


            iv.setVisibility(View.VISIBLE);
        }
        else
            iv.setVisibility(View.GONE);


        return r;
    }

    /**
     * The first storage returned is treated as internal: it gets the SD-card icon and the
     * localized internal-storage name, while later volumes use the other card icon and their own
     * file name.
     */
    private void loadStorageCards() {
        cards.clear();

        FileRef[] all= StorageLocations.getAllStorages(getContext());
        for(int i=0; i<all.length; i++) {
            FileRef sdcard= all[i];
            int ib= i==0 ? R.drawable.ic_sd_card :
                                 R.drawable.ic_gb_card;

            String name= i==0 ? loadString(R.string.internal_storage) : sdcard.getName();
            this.addStorageCard(sdcard, ib, name);
        }

        cardAdapter.notifyDataSetChanged();
    }

    /**
     * The card is created with count -1 and no label, but it is only added to cards after StatFs
     * accepts the path; a rejected path is logged and the volume is left out.
     */
    private void addStorageCard(FileRef sdcard, int ib, String name) {
        final String fpath= sdcard.getAbsolutePath();
        ItemInfo ii= new ItemInfo(ib, name, fpath, -1, null);

        StatFs stat;
        try {
            stat= new StatFs(fpath);
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG10, "Invalid path: " + fpath, e);
            return;
        }

        long total;
        long free;
        // The long getters exist from API 18; older devices use the int getters, which are widened
        // to long before multiplying so the byte totals do not overflow.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long numberOfBlocks= stat.getBlockCountLong();
            long blockSize= stat.getBlockSizeLong();
            total = blockSize * numberOfBlocks;

            long availableBlocks= stat.getAvailableBlocksLong();
            free = stat.getBlockSizeLong() * availableBlocks;
        }
        else {
            long numberOfBlocks= stat.getBlockCount();
            long blockSize= stat.getBlockSize();
            total= blockSize * numberOfBlocks;

            long availableBlocks= (long)stat.getAvailableBlocks();
            free= availableBlocks * stat.getBlockSize();
        }

        long occupied= total-free;

        int progress;
        // Percent used is occupied divided by one hundredth of total. For total 64,000,000,000 and
        // free 16,000,000,000, occupied is 48,000,000,000, p100 is 640,000,000 and progress is 75.
        // If total is 0 the division yields NaN, which casts to 0.
        double p100 = total / 100.0d;
        progress= (int) (occupied / p100);

        String o= FileUtils.formatSize(occupied, StorageUtils.SIZE_UNITS, StorageUtils.DECIMAL_PLACES);
        String a= FileUtils.formatSize(total, StorageUtils.SIZE_UNITS, StorageUtils.DECIMAL_PLACES);
        // Produces text such as "48 GB/64 GB", using the unit table and decimal places from
        // StorageUtils.
        String details= String.format("%s/%s", o, a);

        ii.setCount(progress);
        ii.setLabel(details);

        cards.add(ii);
    }

    /**
     * LOCAL_ACCESS is skipped in the fixed-type loop because those items come from dataStore
     * entries appended afterwards. ROOT gets the folder icon with a tinted slash overlay. DOWNS
     * gets its root from ensureDownloadsDir. Any other type with a media category passes its code
     * and title as extras.
     */
    private void loadLocalItems() {
        this.localItems.clear();

        for(ExplorerType mt : ExplorerType.getLocalTypes()) {
            if (mt ==ExplorerType.LOCAL_ACCESS)
                continue;

            SelectorOptions item= new SelectorOptions(getContext(), mt);
            if (mt ==ExplorerType.ROOT) {

                item.setId(currentSource.getIconRes(true))
                    .setCount(R.drawable.ic_slash)
                    .setFlags(smallIconColor);
            }
            else if (mt ==ExplorerType.DOWNS) {
                FileRef d= StorageDirs.getInstance(getContext()).ensureDownloadsDir();
                item.getExtras().putString("explorer-root", d.getAbsolutePath());
            }
            else {
                MediaType mediaCategory= mt.getMediaCategory();
                if (mediaCategory!=null) {
                    item.getExtras().putInt("media-type", mediaCategory.code);
                    item.getExtras().putString("media-title", item.getTitle());
                }
            }

            localItems.add(item);
        }

        // Stored fast accesses always follow the fixed types, in the order dataStore returns them.
        List<Access> all= dataStore.getEntriesByType(ProviderKind.LOCAL_ACCESS);
        for(Access access: all) {
            SelectorOptions item= this.createLocalAccessItem(access);
            localItems.add(item);
        }

        localAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a grid item for a stored fast access. Its icon comes from currentSource for the
     * folder, and the overlay shows either a link or a broken-link icon with the matching tint.
     */
    private SelectorOptions createLocalAccessItem(Access a) {
        String name= a.getName();

        FileRef file = new FileRef(a.getPath());
        SelectorOptions item= new SelectorOptions(ExplorerType.LOCAL_ACCESS,
                name, null, 0);

        int id= currentSource.getIconForFile(file, currentSource.getIconRes(false));
        item.setId(id);

        // a zero icon means the linked folder could not be resolved
        item.setCount(id!=0 ? R.drawable.ic_link : R.drawable.ic_broken_link);
        item.setFlags(id!=0 ? smallIconColor : brokenSmallIconColor);

        // The grid click, the editor and the delete confirmation all read the folder path from
        // this extra.
        item.getExtras().putString("explorer-root", file.getAbsolutePath());
        return item;
    }

    /**
     * Passing null opens the editor in add mode; an item opens it in edit mode, prefilled with the
     * trimmed title and the stored path. The old values are kept so the duplicate checks can
     * ignore the entry being edited.
     */
    private void showFastAccessEditor(final SelectorOptions item) {
        String name = null;
        String path = null;
        if (item!=null) {
            name = item.getTitle().trim();
            path = item.getExtras().getString("explorer-root");
        }

        final String oldName= name;
        final String oldPath= path;

        InputDialogs.showNamePathInput(getContext(),
                loadString(R.string.update_fast_access),
                name, path,
                new Callbacks.BiConsumer<String, Callbacks.BiConsumer<String,String>>() {
            @Override
            public void accept(String name, final Callbacks.BiConsumer<String, String> callback) {
                // The selection handler is stored in the inherited pickCallback, and the chooser
                // is started with request code 100. The first selected path is handed back to the
                // dialog, with the folder's name proposed as the name only in add mode; in edit
                // mode the name is passed as null.
                pickCallback = new Callbacks.Consumer<String[]>() {
                    @Override
                    public void accept(String[] files) {
                        String newName = null;
                        if (oldName==null) {
                            FileRef dir= new FileRef(files[0]);
                            newName =dir.getName();
                        }

                        callback.accept(newName, files[0]);
                    }
                };

                ChooserRequest r= ChooserRequest.folderRequest()
                        .setSource(StorageType.FILE_SYSTEM)
                        .setTitle(loadString(R.string.select_folder))
                        .setCallerTitle(loadString(R.string.creating_fast_access))
                        ;
                // The string received here is resolved as a directory; when it resolves, the
                // folder chooser opens there, otherwise the request keeps its default start path.
                if (!StorageUtils.isNullOrEmpty(name)) {
                    FileRef d= FileUtils.getDirectory(name);
                    if (d!=null)
                        r.setCurrentPath(d.getAbsolutePath());
                    else
                        Logger.debug(TAG10, "invalid path: " + name);
                }


                AppHelper.startChooser(getHostActivity(), r, 100);
            }
        },
        new Callbacks.BiPredicate<String,String>()  {
            // Checks run in this order: a non-blank name; a name not already used by another
            // entry, compared case-insensitively so keeping the current name passes; a path that
            // resolves to a directory; and an absolute path not already stored unless it equals
            // the old one. Any failure shows a toast and returns false, and true is returned only
            // after saving.
            @Override
            public boolean test(String name, String path) {
                boolean r= false;

                name= name.trim();
                path= path.trim();

                if (StorageUtils.isNullOrEmpty(name)) {
                    StorageUtils.showToast(getContext(), loadString(R.string.invalid_name));
                }
                else if (!name.equalsIgnoreCase(oldName) &&
                         dataStore.containsName(ProviderKind.LOCAL_ACCESS, name)) {
                    StorageUtils.showToast(getContext(), loadString(R.string.access_name_already_used));

                }
                else {
                    FileRef dir= FileUtils.getDirectory(path);
                    if (dir==null)
                        StorageUtils.showToast(getContext(), loadString(R.string.invalid_path));
                    else {
                        path = dir.getAbsolutePath();
                        if (!path.equalsIgnoreCase(oldPath) &&
                            dataStore.containsPath(ProviderKind.LOCAL_ACCESS, path)) {
                            StorageUtils.showToast(getContext(),
                                    loadString(R.string.access_already_exists));
                        } else {
                            Access access = new Access(ProviderKind.LOCAL_ACCESS, path, name, null);

                            if (item!=null) {
                                // An unchanged path only renames the stored entry. Because entries
                                // are removed by path, a changed path is saved by removing the old
                                // entry and adding a new one.
                                if (path.equals(oldPath)) {
                                    dataStore.updateName(access);
                                }
                                else {
                                    dataStore.removeEntry(ProviderKind.LOCAL_ACCESS, oldPath);
                                    dataStore.addEntry(access);
                                }

                                // In edit mode the existing grid item is updated in place so it
                                // keeps its position; its icon and overlay are not recomputed
                                // here.
                                item.setTitle(name);
                                item.getExtras().putString("explorer-root", path);
                            }
                            else {
                                // A new access is stored first and then appended to the end of the
                                // local grid.
                                dataStore.addEntry(access);
                                SelectorOptions o= createLocalAccessItem(access);
                                localItems.add(o);
                            }

                            localAdapter.notifyDataSetChanged();
                            refreshLocalAccesses();
                            r= true;
                        }
                    }

                }

                return r;
            }
        });
    }

    private void showAddAccessDialog() {
        showFastAccessEditor(null);
     }

    private void editFastAccess(SelectorOptions item) {
        showFastAccessEditor(item);
    }

    /**
     * Asks for confirmation. On confirm it removes the stored entry by its path and the matching
     * grid item, refreshes, and always returns true.
     */
    private void deleteAccess(final SelectorOptions item) {
        final String path= item.getExtras().getString("explorer-root");
        AppDialog d= AppDialog.create(getContext(), item.getTitle(),
                loadString(R.string.sure_to_delete_this_access));
        Dialogs.showConfirmSimple(d, new Callbacks.Check() {
            @Override
            public boolean check() {
                boolean r=false;

                dataStore.removeEntry(ProviderKind.LOCAL_ACCESS, path);
                localItems.remove(item);
                localAdapter.notifyDataSetChanged();
                refreshLocalAccesses();
                r= true;

                return r;
            }
        });
    }

    /**
     * Adds one item per cloud type in the order getCloudTypes returns them, with no extras set
     * here.
     */
    private void loadCloudItems() {
        this.cloudItems.clear();

        for(ExplorerType cloudType : ExplorerType.getCloudTypes()) {
            SelectorOptions item= new SelectorOptions(getContext(), cloudType);
            cloudItems.add(item);
        }

        cloudAdapter.notifyDataSetChanged();
    }
}
