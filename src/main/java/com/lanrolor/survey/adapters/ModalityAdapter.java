/*
 * Lists the answer choices of a question as checkbox or radio rows, each with an optional image
 * scaled to a percentage of the screen width. Also serves as a SectionIndexer for fast scroll by
 * first character. mSections is rebuilt in the constructor and on every notifyDataSetChanged, and
 * getSections sorts its keys so section indexes and binary search agree. An image is decoded only
 * when the row's stored filename tag differs from the media URL or mForceImageLayout is set, so a
 * recycled row already showing that image skips the decode.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;

import com.lanrolor.engine.EngineMedia;
import com.lanrolor.engine.EngineModality;
import com.lanrolor.survey.R;
import com.lanrolor.survey.ui.fragments.questions.QuestionFragment;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class ModalityAdapter extends ArrayAdapter<EngineModality> implements SectionIndexer
{
    private LayoutInflater                mInflater;

    /**
     * Maps each first character to the position of the first item starting with it. updateSections
     * rebuilds it from the current items.
     */
    private Hashtable<String, Integer>    mSections;
    /**
     * Chooses the row layout, TYPE_CHECKBOX or TYPE_RADIO, for every row.
     */
    private int                           mType;

    public static final int               TYPE_CHECKBOX       = 0;
    public static final int               TYPE_RADIO          = 1;

    private DisplayMetrics                mMetrics;
    /**
     * When true, getView decodes the image again even if the row already shows the same URL.
     */
    private boolean                       mForceImageLayout;

    @Override
    public boolean hasStableIds()
    {
        // Declared stable because ids come from each item's value, not its position; equal values
        // share an id.
        return true;
    }

    @Override
    public long getItemId(int position)
    {
        return getItem(position).getValue().hashCode();
    }

    public ModalityAdapter(QuestionFragment fragment, int type, List<EngineModality> objects, DisplayMetrics metrics,
            Context context)
    {
        super(fragment.getActivity(), android.R.layout.simple_list_item_1, objects);
        
        mMetrics = metrics;
        mSections = new Hashtable<String, Integer>();
        mType = type;
        
        mInflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Sections must be built after the items are handed to super, since updateSections reads
        // getCount and getItem.
        updateSections();
    }

    private void updateSections()
    {
        // Only the first position for each character is kept. For example "Apple", "Banana",
        // "Avocado" gives A at 0 and B at 1; keys are case-sensitive.
        mSections.clear();
        for (int i = 0; i < getCount(); i++)
        {
            String letter = getSectionKeyForPosition(i);

            if (!mSections.containsKey(letter))
            {
                mSections.put(letter, i);
            }
        }
    }

    private String getSectionKeyForPosition(int i)
    {
        // Out-of-range positions map to " ".
        if (i >= getCount())
        {
            return " ";
        }

        EngineModality item = getItem(i);

        String mod = item.getText();

        // Empty texts fall under the " " section.
        if (mod.length() == 0)
            mod = " ";

        return mod.substring(0, 1);
    }
    
    public int getType()
    {
        return mType;
    }
    
    @Override
    public void notifyDataSetChanged()
    {
        // Sections are rebuilt before observers are notified, so the list reads fresh indexes;
        // ArrayAdapter's add and remove also pass through here.
        updateSections();
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            Tag tag = new Tag();
            
            switch(mType)
            {
                case TYPE_CHECKBOX:
                    convertView = mInflater.inflate(R.layout.item_checkbox, null);
                    break;
                    
                case TYPE_RADIO:
                    convertView = mInflater.inflate(R.layout.item_radiobutton, null);
                    break;
            }
            
            // Both layouts must use android.R.id.checkbox and R.id.image_default, since the same
            // lookups serve either type.
            tag.uiCompound = (CompoundButton)convertView.findViewById(android.R.id.checkbox);
            tag.uiImage = (ImageView)convertView.findViewById(R.id.image_default);
            
            convertView.setTag(tag);
        }
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        EngineModality item = getItem(position);
        
        ((Tag)convertView.getTag()).uiCompound.setText(Html.fromHtml(item.getText().replace("\n", "<br />")));
        ((Tag)convertView.getTag()).uiCompound.setTag(R.string.tag_position, position);
        
        EngineMedia image = item.getMedia();
        ((Tag)convertView.getTag()).uiImage.setTag(R.string.tag_position, position);
        
        if (image != null)
        {
            // Target width is a percentage of the display width; for example 1080 px at 50 gives
            // 540.
            int newWidth = (int)((mMetrics.widthPixels * image.getWidthPercent() / 100f));
            
            // A missing file hides the image and clears the stored filename, so a later bind
            // decodes it once the file exists.
            if (image.getOutputFile().exists())
            {
                String imageFilename = (String)((Tag)convertView.getTag()).uiImage.getTag(R.string.tag_filename);

                // Skips decoding when this row already shows the same URL.
                if (!image.getUrl().equals(imageFilename) || mForceImageLayout)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeFile(image.getOutputFile().getAbsolutePath(), options);

                    // Height keeps the aspect ratio: a 1000x500 file at width 540 gives 270.
                    int newHeight = (int)(newWidth * (float)options.outHeight / options.outWidth);
                    
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    // Integer ratio of file width to target width; for example 1000/540 gives 1
                    // and 2000/540 gives 3.
                    options.inSampleSize = options.outWidth / newWidth;

                    layoutParams.width = newWidth;
                    layoutParams.height = newHeight;

                    Bitmap bmp = BitmapFactory.decodeFile(image.getOutputFile().getAbsolutePath(), options);

                    // On a failed decode the row keeps its previous image and filename tag.
                    if (bmp != null)
                    {
                        ((Tag)convertView.getTag()).uiImage.setImageBitmap(bmp);
                        ((Tag)convertView.getTag()).uiImage.setLayoutParams(layoutParams);
                        ((Tag)convertView.getTag()).uiImage.setVisibility(View.VISIBLE);
                        ((Tag)convertView.getTag()).uiImage.setTag(R.string.tag_filename, image.getUrl());
                    }
                }
            }
            else
            {
                ((Tag)convertView.getTag()).uiImage.setTag(R.string.tag_filename, null);
                ((Tag)convertView.getTag()).uiImage.setVisibility(View.GONE);
            }
        }
        else
        {
            ((Tag)convertView.getTag()).uiImage.setTag(R.string.tag_filename, null);
            ((Tag)convertView.getTag()).uiImage.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    @Override
    public int getPositionForSection(int section)
    {
        // Negative sections give 0 and indexes past the end give the last position; others use the
        // first position stored for that sorted key.
        String[] sections = getSections();

        if (section < 0)
            return 0;

        if (section < sections.length)
        {
            return mSections.get(sections[section]);
        }

        return getCount() - 1;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        String sectionKey = getSectionKeyForPosition(position);
        // Relies on getSections being sorted; a key not in the map, such as " " for an
        // out-of-range position, yields a negative result from binarySearch.
        return Arrays.binarySearch(getSections(), sectionKey);
    }

    @Override
    public String[] getSections()
    {
        // A new array is built on each call and sorted in String order, so "B" comes before "a".
        String[] sections = new String[mSections.size()];
        mSections.keySet().toArray(sections);
        Arrays.sort(sections);
        return sections;
    }

    private class Tag
    {
        public CompoundButton uiCompound;        
        public ImageView      uiImage;
    }
}
