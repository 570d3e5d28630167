package com.dorrotro.android.uaf.framework.service;

/**
 * One row of the authenticator selection list.
 */
public class ObjectItem {
    public String itemName;
    public String itemDescription;
    public String itemIcon;

    public ObjectItem(String name, String description, String icon) {
        itemName = name;
        itemDescription = description;
        itemIcon = icon;
    }
}
