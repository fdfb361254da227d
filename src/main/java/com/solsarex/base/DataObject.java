/*
 * Plain holder returned by DataManager.getData. Field initializers run before the constructor
 * body, so the constructor's arguments, even null ones, replace those defaults.
 */
package com.solsarex.base;

import java.util.Date;

public class DataObject {
    public DataObject(String aCardnumber, String aPlz, String aBirthday, String aGuthaben, Date aDate) {
        this.cardnumber = aCardnumber;
        this.plz = aPlz;
        this.birthday = aBirthday;
        this.guthaben = aGuthaben;
        this.date = aDate;
    }
    public String cardnumber = "";
    public String plz = "";
    public String birthday = "";
    public String guthaben = "";
    public Date date = new Date();
}
