/*
 * Holds the wearer's birthday, gender, height and weight; each is stored and returned as set, with
 * no unit or range check.
 */
package com.talbeto.sdk.bean;

import java.util.Date;

/**
 * The wearer's body data.
 */
public class TGProfile {
    /**
     * Null until setBirthday; the getter returns the stored Date object itself, so changing it
     * changes this profile.
     */
    private Date birthday;
    private int gender, height, weight;

    public Date getBirthday() { return birthday; }
    public void setBirthday(Date birthday) { this.birthday = birthday; }
    public int getGender() { return gender; }
    public void setGender(int gender) { this.gender = gender; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
}
