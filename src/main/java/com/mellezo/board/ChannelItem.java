package com.mellezo.board;

public class ChannelItem {
    String name;
    Integer unreadCount=0;
    Integer colorRes;
    public ChannelItem(String name, Integer colorRes)
    {
        this.name=name;
        this.colorRes=colorRes;
    }
}
