/*
 * Shows the library as a ListView over the mixed list from Toni.getIIsWithDate, where date strings
 * are headers and ro2kimageinfo objects are entries. The list is reloaded in every onResume, so
 * changes made on other screens show on return. Header rows are bold text; entry rows put the
 * saved thumbnail, when its file exists, beside the name. Taps on headers do nothing; an entry's
 * tap passes its fileURL to PreviewActivity as "url".
 */
package com.Zenritro.Roscopei2000;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenritro.Roscopei2000.Models.ro2kimageinfo;
import com.Zenritro.Roscopei2000.Utils.Toni;

import java.io.File;
import java.util.ArrayList;

/**
 * The album: the library's entries, newest first under their dates, with thumbnails and names.
 * Tapping an entry opens it in the preview.
 */
public class LibraryActivity extends BaseActivity {

    /**
     * Date String headers mixed with entries; onResume replaces the whole list rather than editing
     * it.
     */
    ArrayList<Object> iis = new ArrayList<>();
    ListView listView;

    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
            return iis.size();
        }

        public Object getItem(int position) {
            return iis.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        // A fresh view is built for every row and convertView is ignored, so header and entry
        // rows, which differ in shape, never get each other's recycled views; each call decodes
        // the thumbnail file again.
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = iis.get(position);
            TextView text = new TextView(LibraryActivity.this);
            text.setPadding(16, 16, 16, 16);
            if (!(o instanceof ro2kimageinfo)) {
                text.setText(o.toString());
                text.setTypeface(Typeface.DEFAULT_BOLD);
                return text;
            }
            ro2kimageinfo ii = (ro2kimageinfo) o;
            text.setText(ii.name);
            LinearLayout row = new LinearLayout(LibraryActivity.this);
            ImageView thumb = new ImageView(LibraryActivity.this);
            File thumbFile = Toni.thumbFile(LibraryActivity.this, ii);
            if (thumbFile.exists()) {
                thumb.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getPath()));
            }
            // The thumbnail gets a fixed 160x120 pixel slot, left empty when there is no thumbnail
            // file.
            row.addView(thumb, new LinearLayout.LayoutParams(160, 120));
            row.addView(text);
            return row;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Object o = iis.get(position);
            if (o instanceof ro2kimageinfo) {
                Intent intent = new Intent(this, PreviewActivity.class);
                intent.putExtra("url", ((ro2kimageinfo) o).fileURL);
                startActivity(intent);
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        iis = Toni.getIIsWithDate(this);
        adapter.notifyDataSetChanged();
    }
}
