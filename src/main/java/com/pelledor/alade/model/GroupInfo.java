/*
 * A serializable holder for a group label and a flag saying whether that group is expanded. Both
 * values can be changed after construction through the setters.
 */
package com.pelledor.alade.model;

import java.io.Serializable;

public class GroupInfo implements Serializable{
    private String group;
    private boolean isExpend;

    public GroupInfo(String group, boolean isExpend) {
        this.group = group;
        this.isExpend = isExpend;
    }

    public String getGroup() {
        return group;
    }

    public boolean isExpend() {
        return isExpend;
    }


    public void setExpend(boolean expend) {
        isExpend = expend;
    }


    public void setGroup(String group) {
        this.group = group;
    }
}
