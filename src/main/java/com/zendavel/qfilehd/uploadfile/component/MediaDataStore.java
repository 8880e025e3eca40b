/*
 * Holds one media record and orders records by modification time, using the formatted date string
 * that setDateModified stores as the sort key.
 */
package com.zendavel.qfilehd.uploadfile.component;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaDataStore implements Comparable<MediaDataStore>
{
    private int mID = 0;
    private String mData = "";
    private String mDateModified = "";
    private String mType = "";
    
    public int getID()
    {
        return mID;
    }
    
    public void setID(int id)
    {
        mID = id;
    }
    
    public String getData()
    {
        return mData;
    }
    
    public void setData(String data)
    {
        mData = data;
    }
    
    public String getDateModified()
    {
        return mDateModified;
    }
    
    public void setDateModified(long dateModified)
    {
        // The input is seconds since the epoch, e.g. 90 becomes 90000 ms; the product is a long,
        // so it does not overflow. The zero-padded, year-first pattern makes string order match
        // time order.
        Date date = new Date(dateModified * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        
        mDateModified = sdf.format(date);
    }
    
    public String getType()
    {
        return mType;
    }
    
    public void setType(String type)
    {
        mType = type;
    }

    @Override
    public int compareTo(MediaDataStore another)
    {
        // Only this record's date is checked; an empty date on the other record sorts it first
        // instead of throwing.
        if(mDateModified.equals(""))
        {
            throw new IllegalArgumentException();
        }
        
        return mDateModified.compareTo(another.getDateModified());
    }

}
