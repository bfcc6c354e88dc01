package com.allero.brinetix.sheetstunes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.brinetix.Hymn;

import java.util.ArrayList;

/**
 * Shows one song a row: the icon, the song's number and its title. The rows are drawn from the
 * list that was handed in, so sorting that list in place and notifying reorders them.
 */
public class SongListAdapter extends ArrayAdapter<Hymn> {
    private final Integer[] iconIds;
    private final ArrayList<Hymn> songs;

    public SongListAdapter(Context context, Integer[] iconIds, ArrayList<Hymn> songs) {
        // The superclass holds this same list, so getItem sees an in-place sort once
        // notifyDataSetChanged runs.
        super(context, android.R.layout.simple_list_item_1, songs);
        this.iconIds = iconIds;
        this.songs = songs;
    }

    public ArrayList<Hymn> getSongs() {
        return songs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // simple_list_item_1 makes each row a TextView, which is why the cast holds.
        TextView row = (TextView) super.getView(position, convertView, parent);
        Hymn song = getItem(position);
        row.setText(song.title + "  " + song.artist);
        // Icons cycle by position: with 3 icons, row 4 gets iconIds[1]. An empty iconIds throws
        // ArithmeticException.
        row.setCompoundDrawablesWithIntrinsicBounds(iconIds[position % iconIds.length], 0, 0, 0);
        return row;
    }
}
