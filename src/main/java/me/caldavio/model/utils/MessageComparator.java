package me.caldavio.model.utils;

import java.util.Comparator;

import me.caldavio.model.Message;

/**
 * Orders messages by timestamp, older first. A message without a timestamp (sent, not yet
 * acknowledged by the server) goes after all the others.
 */
public class MessageComparator implements Comparator<Message> {
    @Override
    public int compare(Message a, Message b) {
        if (a.getTimestamp() == null || b.getTimestamp() == null) {
            return (a.getTimestamp() == null ? 1 : 0) - (b.getTimestamp() == null ? 1 : 0);
        }
        return a.getTimestamp().compareTo(b.getTimestamp());
    }
}
