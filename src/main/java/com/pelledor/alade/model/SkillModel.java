/*
 * Pairs a name with a list of strings; the list is kept as the same instance that was passed in
 * and returned by getStrings, so later changes to it show through.
 */
package com.pelledor.alade.model;

import java.util.ArrayList;

public class SkillModel {

    private String name;
    private ArrayList<String> mStrings;

    public SkillModel(String name, ArrayList<String> strings) {
        this.name = name;
        this.mStrings = strings;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getStrings() {
        return mStrings;
    }
}
