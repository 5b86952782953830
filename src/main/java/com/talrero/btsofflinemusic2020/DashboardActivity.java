/*
 * Launcher activity that lays out one tile per entry of PLAYERS in a RecyclerView grid. Each tile
 * is labelled from TITLES at the same index. On a tap, the tile's holder reports its current
 * adapter position, and openPlayer starts the activity class at that index of PLAYERS.
 */
package com.talrero.btsofflinemusic2020;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Launcher: one tile per player; a tap opens that player.
 */
public class DashboardActivity extends Activity
{
    /**
     * Number of columns handed to ColumnGridLayoutManager.
     */
    static final int DEFAULT_SPAN_COUNT = 2;

    /**
     * Indexed by adapter position, and its length sets the tile count. Each entry needs a title at
     * the same index of TITLES, or binding that tile throws ArrayIndexOutOfBoundsException.
     */
    private static final Class<?>[] PLAYERS = {
            AudioplayerActivity.class,
            Audioplayer_1587423629_30b9192bbd.class,
            Audioplayer_1587424912_16290590a4.class,
            Audioplayer_1588835437_12bf18d69f.class,
            Audioplayer_1588836427_5950bb339a.class,
            Audioplayer_1588837255_bf59a8e135.class,
            Audioplayer_1604568567_8906888a73.class,
    };

    /**
     * Parallel to PLAYERS: entry i is the label of the tile that opens PLAYERS[i].
     */
    private static final int[] TITLES = {
            R.string.audioplayer_title,
            R.string.audioplayer_1587423629_30b9192bbd_title,
            R.string.audioplayer_1587424912_16290590a4_title,
            R.string.audioplayer_1588835437_12bf18d69f_title,
            R.string.audioplayer_1588836427_5950bb339a_title,
            R.string.audioplayer_1588837255_bf59a8e135_title,
            R.string.audioplayer_1604568567_8906888a73_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        RecyclerView list = findViewById(R.id.dashboard_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
        list.setAdapter(new TileAdapter());
    }

    /**
     * The holder reports RecyclerView.NO_POSITION (-1) once it is no longer bound to a row. The
     * check drops such a tap instead of indexing PLAYERS with -1.
     */
    void openPlayer(int position)
    {
        if (position != RecyclerView.NO_POSITION)
        {
            startActivity(new Intent(this, PLAYERS[position]));
        }
    }

    final class TileAdapter extends RecyclerView.Adapter<TileHolder>
    {
        @Override
        public TileHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because the RecyclerView attaches the tile itself; the parent
            // is passed only for layout parameters.
            View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false);
            TileHolder holder = new TileHolder(tile);
            // The position is read when the tap happens, not when the holder is created, so a
            // holder reused for another row opens that row's player.
            tile.setOnClickListener(view -> openPlayer(holder.getAdapterPosition()));
            return holder;
        }

        /**
         * The cast requires the root view of dashboard_tile to be a TextView.
         */
        @Override
        public void onBindViewHolder(TileHolder holder, int position)
        {
            ((TextView) holder.itemView).setText(TITLES[position]);
        }

        @Override
        public int getItemCount()
        {
            // The count comes from PLAYERS alone, so TITLES must be at least as long.
            return PLAYERS.length;
        }
    }

    private static final class TileHolder extends RecyclerView.ViewHolder
    {
        TileHolder(View itemView)
        {
            super(itemView);
        }
    }
}
