/*
 * Builds an about screen by inflating a fixed layout into this RelativeLayout, then filling its
 * texts and logo from app resources and the version name StorageUtils reports. All setup happens
 * in the constructor: it looks up the children, optionally detaches the header, sets the texts,
 * and routes the info text through setInfo. The getters hand the child views to callers so they
 * can restyle them or fill the ad container afterwards.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.R;
import com.torvazo.common.StorageUtils;

public class AboutView extends RelativeLayout {

    private final HeaderLayout headerLayout;
    private final TextView appNameView;
    private final TextView versionView;
    private final TextView infoView;
    private final LinearLayout adContainer;
    private final TextView companyView;
    private final TextView rightsView;
    private ImageView logoView;

    public AboutView(Context context, boolean showHeader) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's views under this view, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.about_view, this);

        headerLayout = (HeaderLayout) findViewById(R.id.headerLayout);
        appNameView = (TextView) findViewById(R.id.textViewAppName);
        versionView = (TextView) findViewById(R.id.textViewVersion);
        infoView = (TextView) findViewById(R.id.textViewInfo);
        companyView = (TextView) findViewById(R.id.textViewCompany);
        rightsView = (TextView) findViewById(R.id.textViewRights);
        logoView = (ImageView) findViewById(R.id.imageViewLogo);
        adContainer = (LinearLayout) findViewById(R.id.linearLayoutAd);

        if (!showHeader) {
            // Removing through the header's own parent works whether the layout nests it or not;
            // the final field still holds the detached view, so getHeaderLayout keeps returning
            // it.
            ViewGroup parent = (ViewGroup) headerLayout.getParent();
            parent.removeView(headerLayout);
        }

        appNameView.setText(context.getString(R.string.app_name));
        // Label, a space, then the installed version name, e.g. a label Version and a name 2.1
        // give Version 2.1.
        versionView.setText(
                context.getString(R.string.version) +
                        " " +
                        StorageUtils.getVersionName(context));
        companyView.setText(
                "\u00A9 " +
                        context.getString(R.string.copyright_year) +
                        " " +
                        context.getString(R.string.company_name)
        );
        rightsView.setText(context.getString(R.string.all_rights_reserved));
        logoView.setImageResource(R.drawable.app_logo);

        // Goes through setInfo so the info line is hidden when StorageUtils.isNullOrEmpty reports the
        // text empty.
        this.setInfo(context.getString(R.string.app_info));
    }

    /**
     * Null or empty text hides the line with GONE so it takes no space; any other text shows it
     * again.
     */
    public void setInfo(String info) {
        infoView.setText(info);
        infoView.setVisibility(StorageUtils.isNullOrEmpty(info) ? GONE : VISIBLE);
    }

    public HeaderLayout getHeaderLayout() {
        return headerLayout;
    }

    public TextView getTextViewAppName() {
        return appNameView;
    }

    public TextView getTextViewVersion() {
        return versionView;
    }

    public TextView getTextViewInfo() {
        return infoView;
    }

    public TextView getTextViewCompany() {
        return companyView;
    }

    public TextView getTextViewRights() {
        return rightsView;
    }

    public ImageView getImageViewLogo() {
        return logoView;
    }

    public LinearLayout getLinearLayoutAd() {
        return adContainer;
    }
}
