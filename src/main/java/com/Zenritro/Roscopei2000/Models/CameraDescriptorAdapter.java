/*
 * Uses the platform's one-line row layout but replaces the text it would set, the item's toString,
 * with the camera's name.
 */
package com.Zenritro.Roscopei2000.Models;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each camera's name in a ListView; the items are the CameraDescriptors.
 */
public class CameraDescriptorAdapter extends ArrayAdapter<CameraDescriptor> {

    public CameraDescriptorAdapter(Activity activity, List<CameraDescriptor> cameras) {
        super(activity, android.R.layout.simple_list_item_1, cameras);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds since simple_list_item_1 is a bare TextView; super also reuses
        // convertView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).name);
        return view;
    }
}
