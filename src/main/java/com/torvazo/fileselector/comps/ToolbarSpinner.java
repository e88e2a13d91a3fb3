/*
 * Builds a toolbar view holding a title and a description TextView, inflated from the
 * toolbar_spinner layout. Both strings come from XML attributes at construction and can be changed
 * later through the setters. Each setter stores the string, shows it, and hides its TextView when
 * the string is null.
 */
package com.torvazo.fileselector.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.fileselector.R;
import com.torvazo.fileselector.Styles;

public class ToolbarSpinner extends LinearLayout {
    private TextView titleView;
    private String title;
    private TextView descriptionView;
    private String description;

    public ToolbarSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, Styles.ToolbarStyles.ToolBarSpinner, defStyle, 0);
        // Index 1 of the styleable array is read as the title and index 0 as the description;
        // either is null when its attribute is absent, which hides its view.
        title = a.getString(1);
        description = a.getString(0);
        a.recycle();
        // Must come after the attributes are read, since initViews pushes title and description
        // into the freshly inflated views.
        initViews();
    }

    public ToolbarSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarSpinner(Context context) {
        this(context, null);
    }

    public TextView getTextViewTitle() {
        return titleView;
    }

    public TextView getTextViewDescription() {
        return descriptionView;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        this.titleView.setText(title);
        // GONE rather than INVISIBLE, so a null title frees its space in the layout.
        this.titleView.setVisibility(title != null ? VISIBLE : GONE);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        this.descriptionView.setText(description);
        this.descriptionView.setVisibility(description != null ? VISIBLE : GONE);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.toolbar_spinner, this);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        descriptionView = (TextView) findViewById(R.id.textViewDescription);
        setTitle(title);
        setDescription(description);
    }
}
