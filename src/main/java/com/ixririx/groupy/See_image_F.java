package com.ixririx.groupy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixririx.groupy.Chat.Group_Chat.Group_Chat_GetSet;
import com.squareup.picasso.Picasso;

/**
 * Full-size view of a picture message, passed as the Serializable argument "item". It is placed
 * over the chat's container, so its root has a background and takes the touches.
 */
public class See_image_F extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_see_image, container, false);

        view.findViewById(R.id.Goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Group_Chat_GetSet item = (Group_Chat_GetSet) getArguments().getSerializable("item");
        String pic_url = item != null ? item.getPic_url() : null;
        Picasso.with(getContext()).load(TextUtils.isEmpty(pic_url) ? null : pic_url)
                .placeholder(R.drawable.image_placeholder)
                .into((ImageView) view.findViewById(R.id.full_image));
        return view;
    }
}
