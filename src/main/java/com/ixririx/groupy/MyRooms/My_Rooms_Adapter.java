/*
 * Binds group rows into grid cells and filters them by name for the search box. It holds two list
 * references: the full list, which is the caller's own instance, and the shown list that every
 * count and bind uses. The filter builds a new shown list off the main thread and swaps it in on
 * publish. Taps are passed to the caller's listener with the tapped row.
 */
package com.ixririx.groupy.MyRooms;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class My_Rooms_Adapter extends RecyclerView.Adapter<My_Rooms_Adapter.CustomViewHolder> implements Filterable {

    /**
     * Full list. It is the caller's instance, so rows the activity adds land here directly.
     */
    ArrayList<My_Room_GetSet> group_dataList = new ArrayList<>();
    /**
     * Shown list. It is the same instance as the full list until a non-empty query replaces it
     * with a filtered copy.
     */
    ArrayList<My_Room_GetSet> group_dataList_filter = new ArrayList<>();
    public Context context;
    private OnItemClickListener listener;

    /**
     * Both references start at the caller's list, so no filter is applied at first.
     */
    public My_Rooms_Adapter(Context context, ArrayList<My_Room_GetSet> group_dataList, OnItemClickListener listener) {
        this.context = context;
        this.group_dataList = group_dataList;
        this.group_dataList_filter = group_dataList;
        this.listener = listener;
    }


    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with no parent, so layout params are set by hand: full cell width, height
        // wrapping the content.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_myroom, null);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT));
        CustomViewHolder viewHolder = new CustomViewHolder(view);
        return viewHolder;

    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so the grid shrinks to the matches while a query is active.
        return group_dataList_filter.size();
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, final int position) {


        My_Room_GetSet item = group_dataList_filter.get(position);
        // The click listener is reattached on every bind, so a recycled cell reports its current
        // row, not the earlier one.
        holder.bind(item,listener);

        holder.groupname.setText(item.getName());
        Picasso.with(context)
                .load(item.getPicture())
                .placeholder(R.drawable.image_placeholder)
                .into(holder.imageView);

        // For example, members "4" shows as "4 Members".
        holder.member.setText(item.getMembers()+" Members");
    }


    public interface OnItemClickListener {
        void onItemClick(My_Room_GetSet item);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs off the main thread, so the result goes in a local list; only
                // publishResults hands it to the adapter.
                ArrayList<My_Room_GetSet> filtered;
                String charString = charSequence.toString();
                // An empty query restores the full list instance itself, so rows added later show
                // again directly.
                if (charString.isEmpty()) {
                    filtered = group_dataList;
                } else {
                    ArrayList<My_Room_GetSet> filteredList = new ArrayList<>();
                    for (My_Room_GetSet row : group_dataList) {

                        // Case-insensitive substring match on the name: "ca" matches both "Cats"
                        // and "Local".
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread, so the shown list is swapped and the grid redrawn here.
                group_dataList_filter = (ArrayList<My_Room_GetSet>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


    class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView groupname;
        TextView member;
        ImageView imageView;


        public CustomViewHolder(View view) {
            super(view);
            this.groupname= view.findViewById(R.id.name);
            this.member= view.findViewById(R.id.members);
            this.imageView= view.findViewById(R.id.imageview);


        }

        public void bind(final My_Room_GetSet item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });


        }

    }
}
