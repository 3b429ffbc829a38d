/*
 * Plain data object; createChannel writes its public fields as one channel's database node.
 */
package com.mellezo.board;

import java.util.Map;

public class Channel {
    public String channelName;
    public String richCategory;
    public Map<String, Boolean> postRights;
    public boolean adminApproved;
}
