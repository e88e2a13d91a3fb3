/*
 * A settings screen shown as a list, where each row is a FileItemBuilder held in items, filled
 * from the inherited storage object by loadItems and drawn by bindItemView through the adapter
 * made in onCreate. onCreateView wires a click handler that dispatches on the row's SettingKey.
 * Switch rows flip their flag and save it with storage.commit2(). Theme, language and restore
 * changes go through confirmAndRun and end in restartApp, while the folder icon updates its row in
 * place. The no-ads row starts a purchase with request code 1001, and onActivityResult hands that
 * result back to the same BillingHelper.
 */
package com.torvazo.fileselector.chooser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.billing.BillingHelper;
import com.torvazo.billing.PurchaseStatus;
import com.torvazo.common.AppDialog;
import com.torvazo.common.Dialogs;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.FileItemBuilder;
import com.torvazo.fileselector.model.FolderColor;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.SettingKey;
import com.torvazo.fileselector.model.ThemeStyle;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.InputDialogs;
import com.torvazo.fileselector.operations.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows live in items, which the adapter, the click handler and removeItemsOfType all share, so any
 * change to the list must be followed by notifyDataSetChanged.
 */
public class ConfigFragment extends BaseChooserFragment {

	/**
	 * Log tag for billing failures caught in onActivityResult.
	 */
	private static final String TAG = ConfigFragment.class.getName();
	
	// Language code and its native name; the first entry stands for the device language.
	private static final String[][] LANGUAGES = new String[][] { { "default", null }, { "id", "Bahasa Indonesia" }, { "de", "Deutsch" }, { "en", "English" }, { "es", "Español" }, { "fr", "Français" }, { "it", "Italiano" }, { "lt", "Lietuvių" }, { "hu", "Magyar" },
			{ "nl", "Nederlands" }, { "fa", "Persian" }, { "pl", "Polski" }, { "pt", "Português" }, { "ro", "Română" }, { "sk", "Slovenčina" }, { "sv", "Svenska" }, { "vi", "Tiếng Việt" }, { "tr", "Türkçe" }, { "cs", "Čeština" }, { "el", "Ελληνικά" },
			{ "bg", "Български" }, { "ru", "Русский" }, { "uk", "Українська" }, { "iw", "עברית" }, { "ar", "العربية" }, { "hi", "हिंदी" }, { "ja", "日本語" }, { "ko", "한국어" }, { "zh_CN", "中文（简体）" }, { "zh_TW", "中國（傳統）" } };

	/**
	 * The adapter wraps this same list object rather than a copy, so rows added or removed here
	 * show up once the adapter is notified.
	 */
	private List<FileItemBuilder> items = new ArrayList<>();
	/**
	 * Set in onCreate; onCreateView and loadItems use it, so onCreate must run before them.
	 */
	private ArrayAdapter<FileItemBuilder> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resource id 0 is never inflated because getView is overridden to delegate every row to
		// bindItemView.
		adapter = new ArrayAdapter<FileItemBuilder>(getContext(), 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return bindItemView(position, convertView);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root of fragment_config must be a ListView, or this cast throws ClassCastException.
		ListView fragmentView = (ListView) inflater.inflate(R.layout.fragment_config, container, false);
		fragmentView.setAdapter(adapter);
		fragmentView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

				final FileItemBuilder selectedItem = (FileItemBuilder) adapterView.getItemAtPosition(i);
				// The flag is flipped before the switch, so the toggle cases below store the new
				// value read back from isChecked(). bindItemView shows the same flag as the
				// switch's checked state.
				if (selectedItem.isSelectable()) {
					selectedItem.setChecked(!selectedItem.isChecked());
				}
				// Any kind without a case here throws, so a row added in loadItems needs a
				// matching case.
				switch (selectedItem.getKind()) {
				case THEME:
					InputDialogs.showStyleChooser(getContext(), storage.getTheme(), new Callbacks.Consumer<ThemeStyle>() {
						@Override
						public void accept(final ThemeStyle themeStyle) {
							// A null result, or the theme already in use, does nothing; otherwise
							// the change is saved and the app restarted only after confirmation.
							if (themeStyle != null && themeStyle != storage.getTheme()) {
								confirmAndRun(new Callbacks() {
									@Override
									public void run() {
										storage.setTheme(themeStyle);
										storage.commit2();
										restartApp();
									}
								});
							}
						}
					});
					break;
				case FOLDER_ICON:
					InputDialogs.showFolderIconChooser(getContext(), storage.getFolderIcon(), new Callbacks.Consumer<FolderColor>() {
						@Override
						public void accept(final FolderColor folderColor) {
							if (folderColor != null && folderColor != storage.getFolderIcon()) {
								// The folder icon applies without a restart. It is saved, then the
								// same row object gets the new label and icon, and the list is
								// redrawn.
								storage.setFolderIcon(folderColor);
								storage.commit2();
								selectedItem.setValue(folderColor.getLabel(getContext())).setValueIconRes(folderColor.getIconRes(true));
								adapter.notifyDataSetChanged();
							}
						}
					});
					break;
				case LANGUAGE:
					// Builds display names parallel to LANGUAGES; index 0 has a null name, so the
					// localized device-language label takes its place.
					final List<String> localizedLanguages = new ArrayList<>();
					final String currentLanguage = getCurrentLanguage();
					// Stays 0 when no code matches; e.g. stored "fr" matches index 5, so Français
					// is preselected, and with nothing stored a French device locale also gives 5.
					int defaultItem = 0;
					for (int j = 0; j < LANGUAGES.length; j++) {
						localizedLanguages.add(j == 0 ? loadString(R.string.device_language) : LANGUAGES[j][1]);
						if (LANGUAGES[j][0].equalsIgnoreCase(currentLanguage))
							defaultItem = j;
					}
					Dialogs.showSingleChoice(AppDialog.create(getContext(), loadString(R.string.language)), localizedLanguages, defaultItem, true, new Callbacks.Predicate<Integer>() {
						@Override
						public boolean test(Integer integer) {
							// The chosen index lines up with LANGUAGES because localizedLanguages
							// was built in the same order.
							final String code = LANGUAGES[integer][0];
							confirmAndRun(new Callbacks() {
								@Override
								public void run() {
									// "default" is stored as null, which makes getCurrentLanguage
									// fall back to the device locale again.
									storage.setAppLang(code.equals("default") ? null : code);
									storage.commit2();
									restartApp();
								}
							});
							return true;
						}
					}, null);
					break;
				case EXPLORER_SHOW_HIDDEN:
					// isChecked() already holds the flipped value from above, so the switch's new
					// state is what gets stored.
					storage.setExpShowHidden(selectedItem.isChecked());
					storage.commit2();
					adapter.notifyDataSetChanged();
					break;
				case EXPLORER_SHOW_EXTENSION:
					storage.setExpShowExtensions(selectedItem.isChecked());
					storage.commit2();
					adapter.notifyDataSetChanged();
					break;
				case EXPLORER_USE_LOWER_MENU_BAR:
					storage.setExpUseLowerMenuBar(selectedItem.isChecked());
					storage.commit2();
					adapter.notifyDataSetChanged();
					break;
				case EXPLORER_AUTO_GOTO_DEST_TASK:
					storage.setExpAutoGotoDestTask(selectedItem.isChecked());
					storage.commit2();
					adapter.notifyDataSetChanged();
					break;
				case TASK_BAR_SELF_CLEANING_CLIPBOARD:
					storage.setTbSelfCleaningClipboard(selectedItem.isChecked());
					storage.commit2();
					adapter.notifyDataSetChanged();
					break;
				case USE_NOTIFICATION_WITH_TASKS:
					storage.setUseNotifWithTasks(selectedItem.isChecked());
					storage.commit2();
					adapter.notifyDataSetChanged();
					break;
				case RESTORE:
					// Clears every stored setting, but only after confirmation, then restarts the
					// app.
					confirmAndRun(new Callbacks() {
						@Override
						public void run() {
							storage.clearAll();
							restartApp();
						}
					});
					break;
				case PURCHASE_NO_ADS:
					final BillingHelper mainController = getMainController();
					// With no controller the status is null, and any status other than
					// PURCHASE_ON, null included, shows the not-available toast; 1001 must match
					// the code checked in onActivityResult.
					PurchaseStatus ret = mainController != null ? mainController.purchase("no_ads", 1001) : null;
					if (ret != PurchaseStatus.PURCHASE_ON)
						StorageUtils.showToast(getContext(), loadString(R.string.operation_not_available));
					break;
				default:
					throw new IllegalArgumentException("Unk. config type: " + selectedItem.getKind());
				}
			}
		});
		// Keeps the list left-to-right even for right-to-left languages in LANGUAGES, such as
		// Arabic and Hebrew.
		ViewCompat.setLayoutDirection(fragmentView, ViewCompat.LAYOUT_DIRECTION_LTR);
		// Rows are rebuilt from storage on every view creation.
		loadItems();
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code of the purchase flow
		if (requestCode == 1001) {
			final BillingHelper mainController = getMainController();
			if (mainController != null) {
				try {
					// A RuntimeException from the billing controller is logged at debug level and
					// not rethrown.
					mainController.handleActivityResult(requestCode, resultCode, data);
				} catch (RuntimeException e) {
					Logger.debug(TAG, "handleActivityResult failed", e);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Loops over a copy so removing from items mid-loop does not throw
	 * ConcurrentModificationException; every row of that kind is removed, not just the first.
	 */
	public void removeItemsOfType(SettingKey type) {
		for (FileItemBuilder itemBuilder : new ArrayList<>(items))
			if (itemBuilder.getKind() == type)
				items.remove(itemBuilder);
		adapter.notifyDataSetChanged();
	}

	private String getCurrentLanguage() {
		// A null or empty stored value falls back to the device locale's language code.
		String value = storage.getAppLang();
		if (StorageUtils.isNullOrEmpty(value))
			value = Locale.getDefault().getLanguage();
		return value;
	}

	private String getLanguageLabel() {
		String language = getCurrentLanguage();
		String label = null;
		// Matches codes case-insensitively. Index 0 yields the device-language label, and a code
		// absent from the table, such as "fi", yields the unknown label.
		for (int i = 0; i < LANGUAGES.length; i++)
			if (LANGUAGES[i][0].equalsIgnoreCase(language)) {
				label = i == 0 ? loadString(R.string.device_language) : LANGUAGES[i][1];
				break;
			}
		return label == null ? loadString(R.string.unknown) : label;
	}

	private void loadItems() {
		// Clearing first makes a repeat call rebuild the rows instead of appending duplicates.
		items.clear();
		ThemeStyle style = storage.getTheme();
		// The theme row shows its picture through setIcon, the folder row through setValueIconRes,
		// and the language row has no value picture.
		items.add(new FileItemBuilder(SettingKey.THEME, R.drawable.ic_theme, loadString(R.string.app_style), style.getLabel(getContext())).setIcon(ViewUtils.getThemeIcon(getContext(), style)));

		FolderColor folderColor = storage.getFolderIcon();
		items.add(new FileItemBuilder(SettingKey.FOLDER_ICON, R.drawable.ic_folder, loadString(R.string.folder_icon), folderColor.getLabel(getContext())).setValueIconRes(folderColor.getIconRes(true)));

		String language = getLanguageLabel();
		items.add(new FileItemBuilder(SettingKey.LANGUAGE, R.drawable.ic_language, loadString(R.string.language), language));

		boolean b = storage.isExpShowHidden();
		// Switch rows are selectable and take their checked state from storage; their value text
		// is a fixed description, not the setting itself.
		items.add(new FileItemBuilder(SettingKey.EXPLORER_SHOW_HIDDEN, R.drawable.ic_hide, loadString(R.string.show_hidden), loadString(R.string.show_hidden_description)).setSelectable(true).setChecked(b));

		b = storage.isExpShowExtensions();
		items.add(new FileItemBuilder(SettingKey.EXPLORER_SHOW_EXTENSION, R.drawable.ic_label, loadString(R.string.show_extension), loadString(R.string.show_extension_description)).setSelectable(true).setChecked(b));

		b = storage.isExpUseLowerMenuBar();
		items.add(new FileItemBuilder(SettingKey.EXPLORER_USE_LOWER_MENU_BAR, R.drawable.ic_lower_bar, loadString(R.string.use_lower_menu_bar), loadString(R.string.use_lower_menu_bar_description)).setSelectable(true).setChecked(b));

		b = storage.isExpAutoGotoDestTask();
		items.add(new FileItemBuilder(SettingKey.EXPLORER_AUTO_GOTO_DEST_TASK, R.drawable.ic_auto_go, loadString(R.string.auto_go_to_dest_task), loadString(R.string.auto_go_to_dest_task_description)).setSelectable(true)
				.setChecked(b));

		b = storage.isTbSelfCleaningClipboard();
		items.add(new FileItemBuilder(SettingKey.TASK_BAR_SELF_CLEANING_CLIPBOARD, R.drawable.ic_clear_all, loadString(R.string.self_cleaning_clipboard), loadString(R.string.self_cleaning_clipboard_description))
				.setSelectable(true).setChecked(b));
		b = storage.isUseNotifWithTasks();
		items.add(new FileItemBuilder(SettingKey.USE_NOTIFICATION_WITH_TASKS, R.drawable.ic_notifications, loadString(R.string.use_notification_with_tasks), loadString(R.string.use_notification_with_tasks_description))
				.setSelectable(true).setChecked(b));
		// The no-ads row is added only while isSessionActive() returns false.
		if (!isSessionActive())
			items.add(new FileItemBuilder(SettingKey.PURCHASE_NO_ADS, R.drawable.ic_no_ads, loadString(R.string.no_ads), loadString(R.string.no_ads_description)).setIcon(
					AppHelper.getBodyIconDrawable(getContext(), R.drawable.ic_monetization_on)));
		items.add(new FileItemBuilder(SettingKey.RESTORE, R.drawable.ic_restore, loadString(R.string.restore_settings), loadString(R.string.restore_app_to_original_state)));
		adapter.notifyDataSetChanged();
	}

	// Relaunches the app on the config view and ends the current process.
	private void restartApp() {
		// makeRestartActivityTask clears the current task and starts the launch activity fresh;
		// the view-type extra asks it to open on the config screen.
		final Intent mStartActivity = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
		final Intent i = Intent.makeRestartActivityTask(mStartActivity.getComponent());
		i.putExtra("view-type", MenuItem.CONFIG);
		getContext().startActivity(i);
		// Ends the process right after starting the new activity, so the relaunch runs in a new
		// process that reads the settings just committed.
		Runtime.getRuntime().exit(0);
	}

	private View bindItemView(int position, View view) {
		// Reuses convertView when given; otherwise it inflates config_item with no parent.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(R.layout.config_item, null);

		final FileItemBuilder item = adapter.getItem(position);
		final boolean enabled = item.isEnabled();

		ImageView imageViewIcon = view.findViewById(R.id.imageViewIcon);
		int icon = item.getIconRes();
		imageViewIcon.setImageResource(icon);
		// An icon resource of 0 hides the left icon.
		imageViewIcon.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
		imageViewIcon.setEnabled(enabled);

		TextView textViewTitle = view.findViewById(R.id.textViewTitle);
		String title = item.getName();
		textViewTitle.setText(title);
		textViewTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);
		textViewTitle.setEnabled(enabled);

		TextView textViewValue = view.findViewById(R.id.textViewValue);
		String value = item.getValue();
		textViewValue.setText(value);
		textViewValue.setVisibility(value != null ? View.VISIBLE : View.GONE);
		textViewValue.setEnabled(enabled);

		ImageView imageViewValue = view.findViewById(R.id.imageViewValue);
		// Recycled views can still hold another row's image, so the image is cleared and made
		// visible before this row's icon is chosen.
		imageViewValue.setImageDrawable(null);
		imageViewValue.setVisibility(View.VISIBLE);
		imageViewValue.setEnabled(enabled);
		// A nonzero getValueIconRes() is passed to setImageResource and wins over getIcon(). With
		// neither set, the value image is hidden.
		if (item.getValueIconRes() != 0)
			imageViewValue.setImageResource(item.getValueIconRes());
		else if (item.getIcon() != null)
			imageViewValue.setImageDrawable(item.getIcon());
		else
			imageViewValue.setVisibility(View.GONE);

		// Visibility and checked state are set on every bind because recycled views carry the
		// previous row's switch state.
		final SwitchCompat switchCompat = (SwitchCompat) view.findViewById(R.id.switchCompat);
		switchCompat.setVisibility(item.isSelectable() ? View.VISIBLE : View.GONE);
		switchCompat.setChecked(item.isChecked());
		switchCompat.setEnabled(enabled);

		// Tint and alpha are applied only to visible images; disabled rows draw them at 0.4 alpha
		// instead of 1.0.
		if (imageViewIcon.getVisibility() == View.VISIBLE) {
			imageViewIcon.setColorFilter(StorageUtils.getColor(getContext(), AppHelper.getTintBodyIconRes(getContext())));
			StorageUtils.setViewAlpha(imageViewIcon, enabled ? 1.0f : 0.4f);
		}
		if (imageViewValue.getVisibility() == View.VISIBLE) {
			StorageUtils.setViewAlpha(imageViewValue, !enabled ? 0.4f : 1.0f);
		}
		view.setEnabled(enabled);
		return view;
	}

	private void confirmAndRun(final Callbacks callbacks) {
		// The action runs only when the dialog calls check(), so dismissing the confirmation skips
		// both the save and the restart.
		Dialogs.showConfirmSimple(AppDialog.create(getContext(), loadString(R.string.confirmation),
				loadString(R.string.this_operation_needs_reset_app) + "\n" + loadString(R.string.you_want_to_continue)), new Callbacks.Check() {
			@Override
			public boolean check() {
				callbacks.run();
				return true;
			}
		});
	}

}
