/*
 * Binds a list of Contacts_GetSet entries to RecyclerView rows and supplies letter sections for a
 * fast-scroll index. onBindViewHolder shows one of two row styles. Entries flagged by getIsexits
 * get a loaded picture and a green tick. Other entries get a colored circle with the name's first
 * letter and a gray circle. Row taps go to the OnItemClickListener given at construction, with the
 * item and its position. getSections builds the letter list and records where each letter starts;
 * getPositionForSection reads those stored starts, so getSections must run before it.
 */
package com.ixririx.groupy.Contacts;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixririx.groupy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class Contacts_Adapter extends RecyclerView.Adapter<Contacts_Adapter.CustomViewHolder> implements SectionIndexer
{
    /**
     * Replaced in the constructor by the caller's own list object, so the caller's later changes
     * show up here after notifyDataSetChanged.
     */
    ArrayList<Contacts_GetSet> user_dataList = new ArrayList<>();
    public Context context;
    boolean isforaddmember;
    private OnItemClickListener listener;
    int[] androidColors;

    public Contacts_Adapter(Context context, boolean isforaddmember, ArrayList<Contacts_GetSet> user_dataList, OnItemClickListener listener)
    {
        super();
        this.context = context;
        this.user_dataList = user_dataList;
        this.listener = listener;
        this.isforaddmember = isforaddmember;
        androidColors = context.getResources().getIntArray(R.array.androidcolors);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        // With a null parent the XML root's layout parameters are dropped, so the next lines set
        // full width and wrapped height by hand.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_contacts, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lp);
        CustomViewHolder viewHolder = new CustomViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemCount()
    {
        return user_dataList.size();
    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, int i)
    {
        Contacts_GetSet contact = user_dataList.get(i);
        customViewHolder.bind(contact, i, listener);
        // Each branch sets every view it touches because holders are recycled, and a row must not
        // keep the look of the contact bound before it.
        if (contact.getIsexits()) {
            Picasso
                    .with(context)
                    .load(contact.getPicture())
                    .into(customViewHolder.user_image);
            customViewHolder.name_single_letter.setVisibility(View.GONE);
            customViewHolder.contactimage.setImageDrawable(context.getResources().getDrawable(R.drawable.green_tick));
        } else {
            // Cancels any Picasso load still pending for this recycled ImageView, so it cannot
            // overwrite the color placeholder set just below.
            Picasso.with(context).cancelRequest(customViewHolder.user_image);
            customViewHolder.contactimage.setImageDrawable(context.getResources().getDrawable(R.drawable.gray_circle));
            customViewHolder.user_image.setImageDrawable(new ColorDrawable(contact.getImagecolor()));
            // The first character of the username serves as the placeholder letter.
            customViewHolder.name_single_letter.setText(contact.getUsername().substring(0, 1));
            customViewHolder.name_single_letter.setVisibility(View.VISIBLE);
        }
        customViewHolder.number.setText(contact.getNumber());
        customViewHolder.user_name.setText(contact.getUsername());
    }
    class CustomViewHolder extends RecyclerView.ViewHolder
    {
        TextView user_name, number, name_single_letter;
        ImageView user_image, contactimage;


        public CustomViewHolder(View itemView)
        {
            super(itemView);
            user_name = itemView.findViewById(R.id.username);
            user_image = itemView.findViewById(R.id.userimage);
            contactimage = itemView.findViewById(R.id.contactimage);
            number = itemView.findViewById(R.id.number);
            name_single_letter = itemView.findViewById(R.id.name_single_letter);
        }
        /**
         * A new listener is set on each bind, capturing the item and position current at that
         * bind.
         */
        public void bind(final Contacts_GetSet item, final int postion, final OnItemClickListener listener)
        {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    listener.onItemClick(item, postion);
                }
            });
        }

    }

    @Override
    public int getSectionForPosition(int position)
    {
        return 0;
    }

    @Override
    public Object[] getSections()
    {
        // Sections follow the order in which letters first appear. For example, the names anna,
        // Bob, bea give sections A and B with start positions 0 and 1, and bea adds nothing
        // because B is already present.
        List<String> sections = new ArrayList<String>(26);
        mSectionPositions = new ArrayList<Integer>(26);
        String section;
        for (int i = 0, size = user_dataList.size(); i < size; i++) {
            section = String.valueOf(user_dataList.get(i).getUsername().charAt(0)).toUpperCase();
            if (!sections.contains(section)) {
                sections.add(section);
                mSectionPositions.add(i);
            }
        }
        return sections.toArray(new String[0]);
    }
    /**
     * Filled only by getSections; each entry is the list index where the matching section begins.
     */
    private ArrayList<Integer> mSectionPositions;

    @Override
    public int getPositionForSection(int section)
    {
        return mSectionPositions.get(section);
    }

    public interface OnItemClickListener
    {
        void onItemClick(Contacts_GetSet item, int positon);
    }
}
