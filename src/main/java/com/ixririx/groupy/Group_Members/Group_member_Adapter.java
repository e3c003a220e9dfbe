/*
 * Shows group members in a RecyclerView. For each row it prefers the name and picture held in a
 * shared map keyed by user id, and falls back to the name stored on the member record. The map is
 * passed in by the owning screen and filled after the adapter is built, so each bind checks it
 * again. Tapping a row hands that row's member to the listener.
 */
package com.ixririx.groupy.Group_Members;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class Group_member_Adapter extends RecyclerView.Adapter<Group_member_Adapter.CustomViewHolder>{
    public Context context;
    ArrayList<Group_member_GetSet> user_dataList= new ArrayList<>();
    private OnItemClickListener listener;
    /**
     * Keyed by user id, and each value holds "name" and "user_pic" strings. The map is kept by
     * reference, so entries the caller adds later show on the next rebind.
     */
    private Map<String,Map> userdata_map;


    public Group_member_Adapter(Context context, ArrayList<Group_member_GetSet> userdata_list,Map<String,Map> data_map, OnItemClickListener listener) {
        this.context = context;
        this.user_dataList = userdata_list;
        this.listener = listener;
        this.userdata_map=data_map;



    }

 @Override
public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup,  int viewtype) {
    // A null parent means the layout's root params are dropped, so the next line sets full width
    // and wrapped height explicitly.
    View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_member,null);
    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
    CustomViewHolder viewHolder = new CustomViewHolder(view);
    return viewHolder;
}

    @Override
    public int getItemCount() {
        return user_dataList.size();
    }



    @Override
    public void onBindViewHolder(CustomViewHolder holder, int i) {
        final Group_member_GetSet item = user_dataList.get(i);
        holder.bind(item, listener);
        // Fresh profile data wins; the else branch covers members whose profile read has not
        // arrived yet.
        if(userdata_map.containsKey(item.getUser_id())){
            final Map map=userdata_map.get(item.getUser_id());
            holder.name.setText((String) map.get("name"));
            Picasso.with(context)
                    .load((String) map.get("user_pic"))
                    .placeholder(R.drawable.image_placeholder)
                    .into(holder.imageview);
        }else{
            holder.name.setText(item.getUser_name());
            // Holders are recycled, so a pending load started for another row could otherwise
            // finish into this image after the placeholder is set.
            Picasso.with(context).cancelRequest(holder.imageview);
            holder.imageview.setImageResource(R.drawable.image_placeholder);
        }



    }


    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView imageview;



        public CustomViewHolder(View convertView) {
            super(convertView);
             imageview=convertView.findViewById(R.id.imageview);
             name=convertView.findViewById(R.id.name);

        }
         /**
          * Called on every bind, so the click always reports the member currently shown in this
          * recycled holder.
          */
         public void bind(final Group_member_GetSet item, final OnItemClickListener listener) {

            itemView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     listener.onItemClick(item);
                 }
                    });

        }
    }
    public interface OnItemClickListener {
        void onItemClick(Group_member_GetSet item);
    }
}
