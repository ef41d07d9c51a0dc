package me.caldavio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.caldavio.R;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Message;
import me.caldavio.model.Thread;
import me.caldavio.model.User;

/**
 * The list of the thread's messages: incoming rows with the sender's avatar, outgoing rows with
 * their state (sent, delivered, seen).
 */
public class CaldavioMessagesFragment extends Fragment implements AvatarManager.AvatarLoadListener {
    private static final int[] STATUS_TEXT = {R.string.caldavio_msg_sent, R.string.caldavio_msg_delivered,
            R.string.caldavio_msg_seen};
    private MessagesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.messages_fragment, container, false);
        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        list.setEmptyView(rootView.findViewById(R.id.list_empty_view_text1));
        adapter = new MessagesAdapter(inflater);
        list.setAdapter(adapter);
        refreshAdapter();
        return rootView;
    }

    /**
     * Takes the thread's messages anew. Must run on the main thread; before the view exists it
     * does nothing.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            ArrayList<Message> messages = Thread.getInstance().getMessages();
            adapter.items = messages != null ? new ArrayList<Message>(messages) : new ArrayList<Message>();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAvatarLoaded() {
        refreshAdapter();
    }

    private class MessagesAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        private ArrayList<Message> items = new ArrayList<Message>();

        MessagesAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Message getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            String senderId = getItem(position).getSender_id();
            return senderId != null && senderId.equals(User.getInstance().getId()) ? 1 : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Message m = getItem(position);
            boolean outgoing = getItemViewType(position) == 1;
            if (view == null) {
                view = inflater.inflate(outgoing ? R.layout.outgoing_message : R.layout.incoming_message, parent, false);
            }
            ((TextView) view.findViewById(R.id.time)).setText(m.getTimestamp() != null ? timeFormat.format(m.getTimestamp()) : "");
            if (outgoing) {
                ((TextView) view.findViewById(R.id.msgOut)).setText(m.getText());
                ((TextView) view.findViewById(R.id.status)).setText(STATUS_TEXT[m.getStatus()]);
            } else {
                ((TextView) view.findViewById(R.id.msg)).setText(m.getText());
                ((ImageView) view.findViewById(R.id.icon)).setImageBitmap(AvatarManager.getInstance().getAvatarForSender(m.getSender_id()));
            }
            return view;
        }
    }
}
