/*
 * Holds one choice in a ranking question: its display label, its modality value and its current
 * rank. The two-argument constructor leaves the rank at 0, which RankingItemAdapter's spinner
 * shows as "-", meaning unranked; chosen ranks start at 1.
 */
package com.lanrolor.survey.adapters;

public class RankingItem
{
    private String       mLabel;
    private String       mModality;
    private int          mRank;
    
    public RankingItem(String label, String modality)
    {
        mLabel    = label;
        mModality = modality;
    }
    
    public RankingItem(String label, String modality, int rank)
    {
        mLabel    = label;
        mModality = modality;
        mRank     = rank;
    }
    
    public String getModality()
    {
        return mModality;
    }
    
    
    public String getLabel()
    {
        return mLabel;
    }
    
    public int getRank()
    {
        return mRank;
    }
    
    public void setRank(int rank)
    {
        mRank = rank;
    }
}
