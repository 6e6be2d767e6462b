/*
 * Wraps a RecyclerView row view without looking up any child views.
 */
package com.sellevan.pregnancy.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AdViewHolder extends RecyclerView.ViewHolder {
    public AdViewHolder(View itemView) {
        super(itemView);
    }
}
