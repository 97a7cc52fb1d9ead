/*
 * Builds the home screen. It reads the screen class names from a string array, shows one tile per
 * name in a grid, and starts the named activity when a tile is tapped. Titles and target classes
 * are both looked up by name at run time. Adding a screen therefore takes a new array entry, a
 * class in the package, and optionally a title string.
 */
package net.callanor.quranmp3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of tiles, one per screen in {@code R.array.activity_000_classes}. It is the
 * parent Up returns to from the top-level screens.
 */
public class HomeActivity extends AppCompatActivity {
    private static final String TAG = "HomeActivity";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.home_title);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recycler.setAdapter(new TileAdapter(getResources().getStringArray(R.array.activity_000_classes)));
    }

    /** The screen's {@code <ClassName>_activity_title} string, or the class name without one. */
    private String titleOf(String className) {
        // getIdentifier returns 0 when no string of that name exists, and then the raw class name
        // is shown as the tile title.
        int id = getResources().getIdentifier(className + "_activity_title", "string", getPackageName());
        return id != 0 ? getString(id) : className;
    }

    private void open(String className) {
        try {
            // Names are resolved relative to getPackageName(), which is the application id, not
            // necessarily the Java package of this class.
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + className)));
        } catch (ClassNotFoundException e) {
            // An unknown name only logs a warning; the tap then does nothing.
            Log.w(TAG, "No screen " + className, e);
        }
    }

    private final class TileAdapter extends RecyclerView.Adapter<TileHolder> {
        private final String[] classNames;

        TileAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TileHolder holder =
                new TileHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_tile, parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The position is read at click time, because the holder is reused for other
                    // rows; NO_POSITION means the row is being removed or the data just changed.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        open(classNames[position]);
                    }
                }
            });
            return holder;
        }

        @Override public void onBindViewHolder(TileHolder holder, int position) {
            holder.title.setText(titleOf(classNames[position]));
        }

        @Override public int getItemCount() {
            return classNames.length;
        }
    }

    private static final class TileHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TileHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tile_title);
        }
    }
}
