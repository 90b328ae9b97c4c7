/*
 * Shows rooms as tappable cards with a name and an icon, and opens a room through the owning
 * activity when one is tapped. The constructor decides once, from the maximum heap size, whether
 * icons are set as full drawables or decoded through decodeSampledBitmap at a 100 by 50 target.
 * calculateInSampleSize shrinks that decode by powers of two. Attaching the adapter to a
 * RecyclerView records a ROOM_LIST tracking event.
 */
package app.dashboard2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Room;
import com.galvoza.smartthings.user.ui.UserListRoomsActivity;
import com.rrkabel.smart.R;

import java.util.List;

import api.RoomEvents;

public class RoomListAdapter extends RecyclerView.Adapter<RoomListAdapter.RoomViewHolder> {
    private List<Room> rooms;
    private UserListRoomsActivity activity;
    private final boolean hasLargeMemory;

    public RoomListAdapter(UserListRoomsActivity context, List<Room> rooms) {
        this.activity = context;
        this.rooms = rooms;
        // Devices with a large heap load full drawables; others get a downsampled bitmap
        double availableMemory = (Runtime.getRuntime().maxMemory() * 0.000000009);
        hasLargeMemory = availableMemory >= 4.0;
    }

    /**
     * Doubles the sample size while both halves of the image, divided by it, still exceed the
     * request, giving a power of two. Images at or below the request get 1. Example: 800x400 with
     * a 100x50 request gives halves 400x200, so the size goes to 2 and then 4. At 4 the half
     * height 50 is not above 50, so 4 is returned and the image decodes to 200x100.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(Resources res, int resId,
                                             int reqWidth, int reqHeight) {
        final BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight without allocating pixels. The flag
        // must be cleared before the second decode, or no bitmap is returned.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, o);
        o.inSampleSize = calculateInSampleSize(o, reqWidth, reqHeight);
        o.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, o);
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_room, parent, false);
        return new RoomViewHolder((view));
    }

    /**
     * Replace all the rooms in the list; no diffing is done.
     */
    public void setRooms(List<Room> rooms) {
        // The RecyclerView is not notified here.
        this.rooms = rooms;
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        IACEApp.getInstance().getEventTracker().track(RoomEvents.ROOM_LIST);
    }

    @Override
    public void onBindViewHolder(RoomViewHolder holder, int position) {

        final Room room = rooms.get(position);
        holder.title.setText(room.getName());
        // The check mark is hidden on every bind.
        holder.check.setVisibility(View.GONE);
        if (hasLargeMemory) {
            holder.image.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), room.getIconId()));
        } else {
            holder.image.setImageBitmap(decodeSampledBitmap(activity.getResources(), room.getIconId(), 100, 50));
        }
        // Captures this row's room, so a recycled card opens the room now bound to it.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openRoom(room.getId(), room.getName());
            }
        });


    }

    static class RoomViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView image;
        RelativeLayout root;
        ImageView check;

        RoomViewHolder(final View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.viewholder_room_ll);
            image = itemView.findViewById(R.id.viewholder_room_image);
            title = itemView.findViewById(R.id.viewholder_room_title);
            check = itemView.findViewById(R.id.viewholderRoom_check);

        }
    }
}
