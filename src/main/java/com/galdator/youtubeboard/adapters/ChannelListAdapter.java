/*
 * Feeds a ListView with one row per YoutubeApi.YBChannel from the list given to the constructor,
 * showing its thumbnail, title and subscriber count. getView fills rows on demand, and the static
 * convertSubscriber formats the count with '.' group separators before the localized "subscribers"
 * word is appended.
 */
package com.galdator.youtubeboard.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdator.youtubeboard.R;
import com.galdator.youtubeboard.util.YBImage;
import com.galdator.youtubeboard.youtubeapi.YoutubeApi;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {

    AppCompatActivity activity;
    /**
     * Held by reference, so each row shows what the list holds at the moment it is drawn; the
     * position also serves as the item id.
     */
    ArrayList<YoutubeApi.YBChannel> channels;

    LayoutInflater inflater;
    
    public ChannelListAdapter(AppCompatActivity activity, ArrayList<YoutubeApi.YBChannel> channels) {
        this.activity = activity;
        this.channels = channels;
        
        inflater = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return this.channels.size();
    }

    @Override
    public Object getItem(int position) {
        return this.channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled row already has the layout, so inflation only happens when the list has no
        // spare view to reuse.
        if(view == null) {
            view = inflater.inflate(R.layout.layout_channel_list, null);
        }

        ImageView channelImage = view.findViewById(R.id.channelListChannelImg);
        TextView channelTitle = view.findViewById(R.id.channelListChannelTitle);
        TextView channelSubs = view.findViewById(R.id.channelListChannelSubscribers);

        YBImage ybImage = new YBImage(activity, channelImage, channels.get(position).thumb);
        ybImage.setImageChannel();

        channelTitle.setText(channels.get(position).title);
        channelSubs.setText(convertSubscriber(channels.get(position).subscribers) + " " + activity.getResources().getString(R.string.subscribers));

        return view;
    }

    // Inserts a '.' separator every three digits, counting from the right
    public static String convertSubscriber(String s) {
        // A channel whose statistics could not be read has no count, and shows none.
        if(s == null) return "";
        byte[] bs = s.getBytes();
        // One separator is added per full group of three beyond the first: "1234567" has 7 digits
        // and (7-1)/3 = 2, so 9 bytes, which the loop fills right to left as "1.234.567". An empty
        // string gives length 0 and returns "".
        byte[] bsub = new byte[s.length() + (s.length()-1)/3];
        int i = bs.length-1, j = bsub.length-1, p = 0;
        while(i >= 0) {
            if(p > 0 && p%3 == 0) {
                bsub[j--] = '.';
                bsub[j--] = bs[i--];
            } else
                bsub[j--] = bs[i--];
            p++;
        }
        return new String(bsub);
    }

}
