/*
 * Binds site entries to rows showing each site's name and icon; updateSearchList and
 * clearSearchList edit the list passed to the constructor in place and refresh every row. Icons
 * download through one shared OkHttp client off the main thread. Each row's ImageView tag records
 * the icon URL it is waiting for, and a finished download is posted back to the view and set only
 * if the tag still matches, so recycled rows never show a stale icon.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.SiteSearchCheckBox;
import com.Renrivo.android.slitte.data.model.SiteSearchResult;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The site list of the QR scanner panel: each site's name and icon (loaded from its icon address); a tapped site opens
 * on the main screen.
 */
public class SiteSearchAdapter extends RecyclerView.Adapter<SiteSearchAdapter.ViewHolder> {
    /**
     * Static, so every adapter reuses one client and its connection pool.
     */
    private static final OkHttpClient ICON_CLIENT = new OkHttpClient();

    private final Context context;
    /**
     * The caller's list itself, not a copy; the update and clear methods change it directly.
     */
    private final ArrayList<SiteSearchCheckBox> sites;

    /** @param listViewId the id of the list that shows the sites */
    public SiteSearchAdapter(Context context, int listViewId, ArrayList<SiteSearchCheckBox> sites) {
        this.context = context;
        this.sites = sites;
    }

    public void updateSearchList(ArrayList<SiteSearchCheckBox> newSites) {
        sites.clear();
        sites.addAll(newSites);
        notifyDataSetChanged();
    }

    public void clearSearchList() {
        sites.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the entry's hashCode, which depends only on the site id, so two entries for the
        // same site get the same item id.
        return sites.get(position).hashCode();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_site_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SiteSearchResult site = sites.get(position).getSite();
        holder.name.setText(site.getLocationName());
        holder.itemView.setOnClickListener(view -> SlitteActivity.getInstance().openSearchedSite(site.getSiteId()));
        // Clears the recycled row's old icon and records which URL this row now expects; a null
        // tag means no icon is expected.
        holder.icon.setImageBitmap(null);
        holder.icon.setTag(site.getIcon());
        // Without an icon URL the row stays blank and no request is made.
        if (site.getIcon() == null) {
            return;
        }
        ICON_CLIENT.newCall(new Request.Builder().url(site.getIcon()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // A non-success status or an undecodable body gives null, which still clears the
                // icon if the row has not moved on.
                Bitmap bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
                // Closing releases the connection; the bitmap is already decoded by then.
                response.close();
                // the holder may show another site by now
                holder.icon.post(() -> {
                    // equals is called on this site's URL, which is non-null here, so a row
                    // rebound to a site without an icon (null tag) simply fails the check.
                    if (site.getIcon().equals(holder.icon.getTag())) {
                        holder.icon.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /**
     * Keeps the looked-up child views so binding does not search the layout again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.ivSiteIcon);
            name = view.findViewById(R.id.tvSiteName);
        }
    }
}
