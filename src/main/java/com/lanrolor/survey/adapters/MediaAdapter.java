/*
 * Supplies gallery thumbnails for captured media, building a fresh ImageView for each position.
 * Images are read twice: first for their bounds only, then scaled through setImageSize and a
 * sample size. Video and audio get fixed button drawables. The audio item equal to the one passed
 * to setPlayingMedia shows a stop button instead of play, and setPlayingMedia redraws so that icon
 * swaps immediately.
 */
package com.lanrolor.survey.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanrolor.engine.EngineMedia;
import com.lanrolor.survey.R;

public class MediaAdapter extends ArrayAdapter<EngineMedia>
{
    /**
     * Width budget from the caller; images are limited to three quarters of it.
     */
    private int         mMaxWidth;

    private EngineMedia mPlayingMedia;

    public MediaAdapter(Context context, int maxWidth)
    {
        super(context, 0);
        mMaxWidth = maxWidth;
    }

    public boolean hasMedia(EngineMedia media)
    {
        // getPosition uses equals and returns -1 when the media is not in the list.
        return getPosition(media) > -1;
    }

    @Override
    public long getItemId(int position)
    {
        // Ids come from the item's hashCode, so two items with equal hashes share an id.
        return getItem(position).hashCode();
    }

    public void setPlayingMedia(EngineMedia media)
    {
        mPlayingMedia = media;
        notifyDataSetChanged();
    }

    public EngineMedia getPlayingMedia()
    {
        return mPlayingMedia;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        EngineMedia media = getItem(position);

        Context context = getContext();
        // A new view is made on every call; convertView is not reused.
        ImageView image = new ImageView(context);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;

        //If image type, scale it
        if (media.getType() == EngineMedia.TYPE_IMAGE)
        {
            BitmapFactory.decodeFile(media.getOutputFile().getAbsolutePath(), options);
            // The original width is saved because setImageSize overwrites outWidth with the target
            // width.
            int initialWidth = options.outWidth;

            setImageSize(options);
            try
            {
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inPurgeable = true;
                decodeOptions.inTempStorage = new byte[16 * 1000];
                // Integer ratio of original to target width. For example, 2000 px scaled to 750
                // gives 2; an image already narrower than the target gives 1.
                decodeOptions.inSampleSize = Math.max(initialWidth / options.outWidth, 1);

                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                image.setImageBitmap(BitmapFactory.decodeFile(media.getOutputFile().getAbsolutePath(), decodeOptions));
                // Size the gallery cell to the computed target, with CENTER_INSIDE fitting the
                // sampled bitmap within it.
                image.setLayoutParams(new Gallery.LayoutParams(options.outWidth, options.outHeight));
            }
            catch (Throwable err)
            {
                err.printStackTrace();
            }
        }
        else if (media.getType() == EngineMedia.TYPE_VIDEO)
        {
            image.setImageResource(R.drawable.button_play_video);
        }
        else if (media.getType() == EngineMedia.TYPE_AUDIO)
        {
            // Uses equals, so a null playing media always gives the play button.
            if (media.equals(mPlayingMedia))
            {
                image.setImageResource(R.drawable.button_stop_audio);
            }
            else
            {
                image.setImageResource(R.drawable.button_play_audio);
            }
        }

        return image;
    }

    /**
     * Writes the target size back into the options' out fields, which the caller then reads as the
     * new size.
     */
    private synchronized void setImageSize(BitmapFactory.Options options)
    {
        // For example, mMaxWidth 800 gives a limit of 600.
        int maxWidthTmp = mMaxWidth * 3 / 4;

        int newWidth = options.outWidth;
        int newHeight = options.outHeight;

        // If too big, scale it
        if (options.outWidth > maxWidthTmp)
        {
            // Width is clamped and height keeps the aspect ratio: 1200x900 with a 600 limit
            // becomes 600 by 900*600/1200 = 450.
            newWidth = maxWidthTmp;
            newHeight = (int)((double)(options.outHeight * newWidth) / (double)(options.outWidth));
        }

        options.outWidth = newWidth;
        options.outHeight = newHeight;
    }
}
