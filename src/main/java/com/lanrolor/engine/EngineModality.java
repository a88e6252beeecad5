/*
 * Holds one answer choice as display text, stored value and media item. Sorting and toString both
 * use the text, so a list of choices orders and prints by its label.
 */
package com.lanrolor.engine;

import java.io.Serializable;

public class EngineModality implements Serializable, Comparable<EngineModality>
{
	private String     mText;
    private String     mValue;
    private EngineMedia mMedia;

    public EngineModality(String text, String value, EngineMedia media)
	{
        mText = text;
        mValue = value;
        mMedia = media;
    }

    public String getText()
    {
    	return mText;
    }

    public void setText(String text)
    {
    	mText = text;
    }

    public String getValue()
    {
    	return mValue;
    }

    public void setValue(String value)
    {
    	mValue = value;
    }

    public EngineMedia getMedia()
    {
    	return mMedia;
    }

    public void setMedia(EngineMedia media)
    {
    	mMedia = media;
    }

    @Override
    public int compareTo(EngineModality another)
    {
    	// String.compareTo orders by character code, so "Zebra" sorts before "apple".
    	return getText().compareTo(another.getText());
    }

    @Override
    public String toString()
    {
        return getText();
    }
}
