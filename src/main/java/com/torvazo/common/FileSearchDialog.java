/*
 * Edits a Search object through a dialog: query text, search scope, size range, time range and an
 * optional "search in hierarchy" checkbox. The constructor inflates the layout, fills the spinners
 * from enum values and wires listeners that write each choice into search as soon as it is picked,
 * before the dialog is confirmed. Preset size and time ranges become min/max byte counts or
 * millisecond timestamps, with -1 used for an open end; CUSTOM opens a second dialog that fills a
 * fresh range object. validateInput gates both the keyboard search action and the positive button,
 * and show() supplies an extra validator that is checked last.
 */
package com.torvazo.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.beans.CustomSizeRange;
import com.torvazo.common.beans.CustomTimeRange;
import com.torvazo.common.beans.Search;
import com.torvazo.common.comps.TextSpinner;
import com.torvazo.common.task.ByteUnit;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.SearchScope;
import com.torvazo.common.task.SizeRange;
import com.torvazo.common.task.TimeRange;
import com.torvazo.common.task.TimeUnit2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FileSearchDialog {
    private final Context context;
    private final Search search;
    private String title;

    /**
     * When false, a blank trimmed query is rejected before search.isEmpty() is even consulted.
     */
    private boolean allowEmpty;
    /**
     * Set by show() and checked only after the query passes the built-in checks; null means no
     * extra check.
     */
    private Callbacks.Check validator;
    private Callbacks dismissCallback;

    private final View view;
    private final LinearLayout scopeLayout;
    private final LinearLayout sizeLayout;
    private final LinearLayout timeLayout;
    private final LinearLayout hierarchyLayout;
    private final EditText inputText;

    private final TextSpinner scopeSpinner;
    private final TextSpinner sizeSpinner;
    private final TextSpinner timeSpinner;
    private final CheckBox hierarchyCheckBox;

    /**
     * The editor listener created earlier in the constructor uses this field; that works because
     * the listener only fires after construction has finished assigning it.
     */
    private final AppDialog dialog;

    public FileSearchDialog(Context context, Search search) {
        this.context = context;
        this.search = search;

        title = context.getString(Resources2.String.search);

        view = LayoutInflater.from(context).inflate(Resources2.Layout.file_search, null);

        scopeLayout = view.findViewById(Resources2.Id.linearLayoutScope);
        sizeLayout = view.findViewById(Resources2.Id.linearLayoutSize);
        timeLayout = view.findViewById(Resources2.Id.linearLayoutTime);
        hierarchyLayout = view.findViewById(Resources2.Id.linearLayoutSearchInHierarchy);

        inputText = view.findViewById(Resources2.Id.editTextInput);
        scopeSpinner = view.findViewById(Resources2.Id.spinnerScope);
        sizeSpinner = view.findViewById(Resources2.Id.spinnerSize);
        timeSpinner = view.findViewById(Resources2.Id.spinnerTime);
        hierarchyCheckBox = view.findViewById(Resources2.Id.checkBoxSearchInHierarchy);

        // init
        inputText.setText(search.getQuery());
        // The IME search action and a physical Enter key-down both submit. The event is marked
        // handled even when validation fails, so the dialog stays open and the key is not passed
        // on.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    if (validateInput()) {
                        dialog.dismiss();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Spinner positions index straight into this array, which is the same array passed to
        // populateScope, so position and enum value stay in step.
        final SearchScope[] scopes = SearchScope.values();
        populateScope(scopeSpinner, scopes, search.getScope());
        scopeSpinner.setOnTextSpinnerItemSelectedListener(new TextSpinner.ItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {
                search.setScope(scopes[position]);
            }
        });

        final SizeRange[] sizeRanges = SizeRange.values();
        // The returned labels are reused by the chooser on every click, so they are built once
        // here.
        final List<String> sizeLabels = populateSize(sizeSpinner, sizeRanges, search.getSizeRange());
        sizeSpinner.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // A custom chooser is shown instead of the spinner's own one so that CUSTOM can
                // open its own dialog before the selection changes.
                TextSpinner.showItemChooser(context, sizeSpinner.getChooserTitle(), sizeLabels,
                    sizeSpinner.getSelectedIndex(), new Callbacks.Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            final SizeRange range = sizeRanges[integer.intValue()];
                            switch (range) {
                                case ANY:
                                    // -1 marks an open end; ANY clears both bounds.
                                    search.setMinSize(-1);
                                    search.setMaxSize(-1);
                                    break;

                                case FROM_0_TO_1_MB:
                                    search.setMinSize(0);
                                    search.setMaxSize(ByteUnit.MB.factor);
                                    break;

                                // Bounds are given in multiples of ByteUnit.MB.factor, so this
                                // range runs from one factor to ten factors; adjacent ranges share
                                // their end points.
                                case FROM_1_TO_10_MB:
                                    search.setMinSize(ByteUnit.MB.factor);
                                    search.setMaxSize(ByteUnit.MB.factor * 10);
                                    break;

                                case FROM_10_TO_100_MB:
                                    search.setMinSize(ByteUnit.MB.factor * 10);
                                    search.setMaxSize(ByteUnit.MB.factor * 100);
                                    break;

                                case GREATER_100_MB:
                                    // The +1 keeps this lower bound just above the upper bound of
                                    // FROM_10_TO_100_MB, while -1 leaves the top open.
                                    search.setMinSize(ByteUnit.MB.factor * 100 + 1);
                                    search.setMaxSize(-1);
                                    break;

                                // The chooser closes at once via return true, but search and the
                                // spinner change only if the custom dialog is confirmed;
                                // cancelling it keeps the previous range and selection.
                                case CUSTOM:
                                    showCustomSizeDialog(new Callbacks.Consumer<CustomSizeRange>() {
                                        @Override
                                        public void accept(CustomSizeRange it) {
                                            search.setCustomSizeRange(it);
                                            search.setMinSize(it.getMinBytes());
                                            search.setMaxSize(it.getMaxBytes());
                                            search.setSizeRange(range);

                                            sizeSpinner.setSelectedIndex(integer.intValue());
                                            // For CUSTOM the spinner shows the range's own text
                                            // instead of the generic CUSTOM label.
                                            sizeSpinner.setText(it.toString());
                                        }
                                    });
                                    return true;

                                default:
                                    break;
                            }
                            // Every preset case ends here, storing the enum and moving the spinner
                            // to the picked index.
                            search.setSizeRange(range);
                            sizeSpinner.setSelectedIndex(integer.intValue());
                            return true;
                        }
                    });
            } // onClick
        }); // onClick

        final TimeRange[] timeRanges = TimeRange.values();
        // Labels are built once and reused on every click, as for the size spinner.
        final List<String> timeLabels = populateTime(timeSpinner, timeRanges, search.getTimeRange());
        timeSpinner.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                TextSpinner.showItemChooser(context, timeSpinner.getChooserTitle(), timeLabels,
                    timeSpinner.getSelectedIndex(), new Callbacks.Predicate<Integer>() {
                        @Override
                        public boolean test(Integer integer) {
                            final TimeRange range = timeRanges[integer.intValue()];
                            Calendar c;
                            long today;

                            switch (range) {
                                case ANY:
                                    search.setMinDate(-1);
                                    search.setMaxDate(-1);
                                    break;

                                // Covers the current day from hour, minute and second zero up to
                                // the moment of the pick; e.g. a pick at 15:42:10 gives 00:00:00
                                // to 15:42:10 of that day.
                                case TODAY:
                                    c = Calendar.getInstance();
                                    long now = c.getTimeInMillis();
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    search.setMinDate(c.getTimeInMillis());
                                    search.setMaxDate(now);
                                    break;

                                // Steps back one day, then takes the start of that day as the
                                // minimum and pushes hour, minute and second to their actual
                                // maxima, giving 00:00:00 to 23:59:59 of the previous day.
                                case YESTERDAY:
                                    c = Calendar.getInstance();
                                    c.add(Calendar.DAY_OF_MONTH, -1);
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    search.setMinDate(c.getTimeInMillis());
                                    c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
                                    c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
                                    search.setMaxDate(c.getTimeInMillis());
                                    break;

                                case THIS_WEEK:
                                    c = Calendar.getInstance();
                                    today = c.getTimeInMillis();
                                    // Moves to the locale's first day of the week; e.g. with
                                    // Monday first and a pick on Thursday, the range runs from
                                    // Monday 00:00:00 to now.
                                    c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    search.setMinDate(c.getTimeInMillis());
                                    search.setMaxDate(today);
                                    break;

                                case THIS_MONTH:
                                    c = Calendar.getInstance();
                                    today = c.getTimeInMillis();
                                    // Day 1 of the current month at 00:00:00 up to the moment of
                                    // the pick.
                                    c.set(Calendar.DAY_OF_MONTH, 1);
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    search.setMinDate(c.getTimeInMillis());
                                    search.setMaxDate(today);
                                    break;

                                case THIS_YEAR:
                                    c = Calendar.getInstance();
                                    today = c.getTimeInMillis();
                                    // Day 1 of the current year at 00:00:00 up to the moment of
                                    // the pick.
                                    c.set(Calendar.DAY_OF_YEAR, 1);
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    search.setMinDate(c.getTimeInMillis());
                                    search.setMaxDate(today);
                                    break;

                                // Covers only the previous calendar year: a pick made during year
                                // N yields the 1st day of year N−1 at 00:00:00 to its last day at
                                // 23:59:59.
                                case PAST_YEARS:
                                    c = Calendar.getInstance();
                                    c.add(Calendar.YEAR, -1);
                                    c.set(Calendar.DAY_OF_YEAR, 1);
                                    c.set(Calendar.HOUR_OF_DAY, 0);
                                    c.set(Calendar.MINUTE, 0);
                                    c.set(Calendar.SECOND, 0);
                                    search.setMinDate(c.getTimeInMillis());
                                    // getActualMaximum gives 365 or 366 for that year, so leap
                                    // years end on their true last day.
                                    c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
                                    c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
                                    c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
                                    c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
                                    search.setMaxDate(c.getTimeInMillis());
                                    break;

                                case CUSTOM:
                                    showCustomTimeDialog(new Callbacks.Consumer<CustomTimeRange>() {
                                        @Override
                                        public void accept(CustomTimeRange s) {
                                            // Durations are subtracted from the moment of
                                            // confirmation: the larger duration gives the earliest
                                            // date and the smaller the latest. E.g. min 2 days and
                                            // max 5 days give the window now−5 days to now−2 days,
                                            // stored as fixed timestamps.
                                            final Calendar now = Calendar.getInstance();
                                            search.setCustomTimeRange(s);
                                            search.setMinDate(now.getTimeInMillis() - s.getMaxDuration());
                                            search.setMaxDate(now.getTimeInMillis() - s.getMinDuration());
                                            search.setTimeRange(range);

                                            timeSpinner.setSelectedIndex(integer.intValue());
                                            // For CUSTOM the spinner shows the formatted range
                                            // instead of the generic label.
                                            timeSpinner.setText(s.formatString(context));
                                        }
                                    });
                                    return true;

                                default:
                                    break;
                            }
                            search.setTimeRange(range);
                            timeSpinner.setSelectedIndex(integer.intValue());
                            return true;
                        }
                    });
            } // onClick
        }); // onClick

        // dialog
        dialog = AppDialog.create(context, title);
        dialog.setView(view);
        // Cancelling only runs onCancel, which invokes dismissCallback if set; choices already
        // written to search stay in place.
        Dialogs.setCancelListener(dialog, new Callbacks() {
            @Override
            public void run() {
                onCancel();
            }
        });

        // buttons
        Dialogs.addCancelButton(dialog, null);

        // The confirm button's check delegates to validateInput, the same gate used by the
        // keyboard search action.
        Dialogs.addPositiveButton(dialog, null, new Callbacks.Check() {
            @Override
            public boolean check() {
                return validateInput();
            }
        });

    } // FileSearchDialog

    public void setScopeVisible(boolean isVisible) {
        scopeLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setHierarchyVisible(boolean isVisible) {
        hierarchyLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    /**
     * A hidden hierarchy row forces false even if its checkbox is still ticked.
     */
    public boolean isSearchInHierarchy() {
        return (hierarchyLayout.getVisibility() == View.VISIBLE && hierarchyCheckBox.isChecked());
    }

    /**
     * The validator is replaced on every call, even when the dialog is already showing and is not
     * shown again.
     */
    public void show(Callbacks.Check validator) {
        this.validator = validator;
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void onCancel() {
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    /**
     * The trimmed text is written into search before search.isEmpty() runs, so even a rejected
     * attempt updates the query. With allowEmpty true, a blank query passes only if
     * search.isEmpty() is false for the whole Search. The external validator runs only when both
     * checks pass.
     */
    private boolean validateInput() {
        boolean valid = false;
        final String text = inputText.getText().toString().trim();
        if (!allowEmpty && StorageUtils.isNullOrEmpty(text)) {
            StorageUtils.showToast(context, context.getString(Resources2.String.enter_value_to_search));
        } else {
            search.setQuery(text);
            if (search.isEmpty()) {
                StorageUtils.showToast(context, context.getString(Resources2.String.enter_value_to_search));
            } else {
                valid = (validator == null || validator.check());
            }
        }
        return valid;
    }

    /**
     * Fields start from the custom range already stored in search, but a fresh CustomSizeRange
     * collects the input, so the stored range changes only when the consumer accepts the new one.
     */
    private void showCustomSizeDialog(final Callbacks.Consumer<CustomSizeRange> consumer) {
        final View view = LayoutInflater.from(context).inflate(Resources2.Layout.custom_from_to, null);
        final TextSpinner spinnerFrom = view.findViewById(Resources2.Id.spinnerFrom);
        final TextSpinner spinnerTo = view.findViewById(Resources2.Id.spinnerTo);
        final EditText editFrom = view.findViewById(Resources2.Id.editTextFrom);
        final EditText editTo = view.findViewById(Resources2.Id.editTextTo);

        // init
        final ByteUnit[] units = ByteUnit.values();
        populateSizeUnit(spinnerFrom, units, search.getCustomSizeRange().getMinUnit());
        populateSizeUnit(spinnerTo, units, search.getCustomSizeRange().getMaxUnit());
        editFrom.setText(search.getCustomSizeRange().getMinValue() + "");
        editTo.setText(search.getCustomSizeRange().getMaxValue() + "");
        final CustomSizeRange sizeRange = new CustomSizeRange();

        // dialog
        final AppDialog dialog = AppDialog.create(context, context.getString(Resources2.String.custom_size));
        dialog.setView(view);

        // buttons
        Dialogs.addCancelButton(dialog, null);

        Dialogs.addPositiveButton(dialog, null, new Callbacks.Check() {
            @Override
            public boolean check() {
                sizeRange.setMinUnit(units[spinnerFrom.getSelectedIndex()]);
                sizeRange.setMaxUnit(units[spinnerTo.getSelectedIndex()]);
                try {
                    // Integer.parseInt rejects blank, non-numeric and out-of-int text, which shows
                    // the invalid-range toast and keeps the user in the dialog.
                    sizeRange.setMinValue(Integer.parseInt(editFrom.getText().toString()));
                    sizeRange.setMaxValue(Integer.parseInt(editTo.getText().toString()));
                } catch (NumberFormatException e) {
                    StorageUtils.showToast(context, context.getString(Resources2.String.invalid_range));
                    return false;
                }
                // The minimum must be strictly below the maximum in bytes; equal bounds are
                // rejected like reversed ones.
                if (sizeRange.getMinBytes() >= sizeRange.getMaxBytes()) {
                    StorageUtils.showToast(context, context.getString(Resources2.String.invalid_range));
                    return false;
                }
                // The same instance is refilled on each confirm attempt, and only one that passes
                // both checks reaches the consumer.
                consumer.accept(sizeRange);
                return true;
            } // check
        }); // buttons

        dialog.show();
    } // showCustomSizeDialog

    /**
     * Works like showCustomSizeDialog but collects durations in TimeUnit2 instead of byte sizes.
     */
    private void showCustomTimeDialog(final Callbacks.Consumer<CustomTimeRange> consumer) {
        final View view = LayoutInflater.from(context).inflate(Resources2.Layout.custom_from_to, null);
        final TextSpinner spinnerFrom = view.findViewById(Resources2.Id.spinnerFrom);
        final TextSpinner spinnerTo = view.findViewById(Resources2.Id.spinnerTo);
        final EditText editFrom = view.findViewById(Resources2.Id.editTextFrom);
        final EditText editTo = view.findViewById(Resources2.Id.editTextTo);

        // init
        final List<TimeUnit2> units2 = new ArrayList<>();
        units2.addAll(Arrays.asList(TimeUnit2.values()));
        // MILLIS is dropped, so this array is shorter than TimeUnit2.values() and spinner indexes
        // map into it, not into enum ordinals.
        units2.remove(TimeUnit2.MILLIS);
        final TimeUnit2[] units = units2.toArray(new TimeUnit2[units2.size()]);

        populateTimeUnit(spinnerFrom, units, search.getCustomTimeRange().getMinUnit());
        populateTimeUnit(spinnerTo, units, search.getCustomTimeRange().getMaxUnit());
        editFrom.setText(search.getCustomTimeRange().getMinValue() + "");
        editTo.setText(search.getCustomTimeRange().getMaxValue() + "");
        final CustomTimeRange timeRange = new CustomTimeRange();

        // dialog
        final AppDialog dialog = AppDialog.create(context, context.getString(Resources2.String.custom_time));
        dialog.setView(view);

        // buttons
        Dialogs.addCancelButton(dialog, null);

        Dialogs.addPositiveButton(dialog, null, new Callbacks.Check() {
            @Override
            public boolean check() {
                timeRange.setMinUnit(units[spinnerFrom.getSelectedIndex()]);
                timeRange.setMaxUnit(units[spinnerTo.getSelectedIndex()]);
                try {
                    // Same parsing rule as for sizes: unparsable text shows the invalid-range
                    // toast and keeps the dialog open.
                    timeRange.setMinValue(Integer.parseInt(editFrom.getText().toString()));
                    timeRange.setMaxValue(Integer.parseInt(editTo.getText().toString()));
                } catch (NumberFormatException e) {
                    StorageUtils.showToast(context, context.getString(Resources2.String.invalid_range));
                    return false;
                }
                // The minimum duration must be strictly below the maximum, otherwise the later
                // date would not come after the earlier one.
                if (timeRange.getMinDuration() >= timeRange.getMaxDuration()) {
                    StorageUtils.showToast(context, context.getString(Resources2.String.invalid_range));
                    return false;
                }
                consumer.accept(timeRange);
                return true;
            } // check
        }); // buttons

        dialog.show();
    } // showCustomTimeDialog

    private List<String> populateScope(TextSpinner spinner, SearchScope[] values,
        SearchScope current) {
        // fillFromEnum returns the label list; here it is not kept because scope choices use the
        // spinner's own selection listener.
        return TextSpinner.fillFromEnum(spinner, values, current, new Callbacks.Mapper<SearchScope, String>() {
            @Override
            public String apply(SearchScope value) {
                return value.getLabel(context);
            }
        });
    }

    private List<String> populateSize(TextSpinner spinner, SizeRange[] values, SizeRange current) {
        final List<String> itemLabels = TextSpinner.fillFromEnum(spinner, values, current,
            new Callbacks.Mapper<SizeRange, String>() {
                @Override
                public String apply(SizeRange value) {
                    return value.getLabel(context);
                }
            });
        // Writes to the sizeSpinner field rather than the spinner argument, so the custom text is
        // right only when called with sizeSpinner, as the constructor does.
        if (current == SizeRange.CUSTOM) {
            sizeSpinner.setText(search.getCustomSizeRange().toString());
        }
        return itemLabels;
    } // populateSize

    private List<String> populateTime(final TextSpinner spinner, TimeRange[] values,
        TimeRange current) {
        final List<String> itemLabels = TextSpinner.fillFromEnum(spinner, values, current,
            new Callbacks.Mapper<TimeRange, String>() {
                @Override
                public String apply(TimeRange t) {
                    return t.getLabel(context);
                }
            });
        // Like populateSize, this writes to the timeSpinner field, so it assumes it is called with
        // timeSpinner.
        if (current == TimeRange.CUSTOM) {
            timeSpinner.setText(search.getCustomTimeRange().formatString(context));
        }
        return itemLabels;
    } // populateTime

    private List<String> populateSizeUnit(TextSpinner spinner, ByteUnit[] values,
        ByteUnit current) {
        return TextSpinner.fillFromEnum(spinner, values, current, new Callbacks.Mapper<ByteUnit, String>() {
            @Override
            public String apply(ByteUnit value) {
                // Byte units use their fixed label field, while time units are labelled through
                // context.
                return value.label;
            }
        });
    }

    private List<String> populateTimeUnit(TextSpinner spinner, TimeUnit2[] values,
        TimeUnit2 current) {
        return TextSpinner.fillFromEnum(spinner, values, current, new Callbacks.Mapper<TimeUnit2, String>() {
            @Override
            public String apply(TimeUnit2 value) {
                return value.getLabel(context);
            }
        });
    }

}
