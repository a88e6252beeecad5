/*
 * Records microphone audio into numbered 3GP files in one folder, then packs that folder into a
 * zip. prepare picks the folder and the next file number. start opens a MediaRecorder for a new
 * file, and stop finalizes and releases it. close stops recording, zips every file into a sibling
 * .zip, then deletes the files and the folder, while cancel only deletes them. start and getUri
 * call prepare themselves when no folder is set, and errors are reported to BugSense and
 * swallowed.
 */
package com.lanrolor.engine;

import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AudioRecorder
{
    /**
     * Non-null only while a recording runs; start and stop check it to decide whether there is
     * anything to begin or end.
     */
    private MediaRecorder audioRecord;

    File folder = null;

    int counter = 0;

    public void prepare()
    {
    	Log.d("AudioRecorded", "Preparing record with default folder");

    	try
    	{
    		prepare(new File(EngineMedia.DIR_MEDIAS, "record_" + System.currentTimeMillis()));
    	}
    	catch (Exception e)
		{
    		BugSenseHandler.sendEvent("Exception handled in AudioRecorder.prepare()");
		}
    }

    public void prepare(File destination)
    {
    	try
    	{
	    	folder = destination;
	    	folder.mkdirs();
	    	// Starting from the count of existing entries keeps new names clear of old ones: a
	    	// folder holding 0.3gp and 1.3gp gives counter 2, so the next take is 2.3gp.
	    	counter = folder.list().length;
	
	    	Log.d("AudioRecorded", "Preparing record done "+counter);
    	}
    	catch (Exception e)
		{
    		BugSenseHandler.sendEvent("Exception handled in AudioRecorder.prepare(File)");
		}
    }

    public void start()
    {
    	if (folder == null) prepare();
    	// A second start while a recording runs is ignored, so only one take is recorded at a
    	// time.
    	if (audioRecord == null)
    	{
	    	Log.d("AudioRecorded", "Starting record");
	
	    	// The counter advances before the recorder is prepared, so a take that fails to start
	    	// still uses up its number.
	    	File fileCapture = new File(folder, counter++ + ".3gp");
	
	    	audioRecord = new MediaRecorder();
	
	    	// MediaRecorder needs the source set before the output format, and the output file and
	    	// encoder set after it.
	    	audioRecord.setAudioSource(MediaRecorder.AudioSource.MIC);
	        audioRecord.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	        audioRecord.setOutputFile(fileCapture.getAbsolutePath());
	        audioRecord.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	
	        try
	        {
	        	audioRecord.prepare();
	            audioRecord.start();            
	        }
	        catch (IllegalStateException e)
			{
	            e.printStackTrace();
	            // Released and cleared, so a later start builds a fresh recorder.
	            audioRecord.release();
	            audioRecord = null;
	        }
	        catch (IOException e)
			{
	            e.printStackTrace();
	            audioRecord.release();
	            audioRecord = null;
	        }
	        catch (Exception e)
	        {
	        	BugSenseHandler.sendEvent("Exception handled in AudioRecorder.start()");
	        	audioRecord.release();
	        	audioRecord = null;
	        }
    	}
    }

    public void stop()
    {
    	Log.d("AudioRecorded", "Stoping record");
    	try
    	{
	        if (audioRecord != null)
	        {
	            audioRecord.stop();
	            audioRecord.release();
				audioRecord = null;
	        }
    	}
    	catch (Exception e)
		{
        	BugSenseHandler.sendEvent("Exception handled in AudioRecorder.stop()");
        	// Released and cleared even when stop fails, so a broken recorder is never reused.
        	audioRecord.release();
        	audioRecord = null;
		}
    }

    public File close()
    {
    	if (folder == null) return null;

    	// Stopping first finalizes the current take, so its file is complete before it is zipped.
    	stop();

    	File result = null;

    	Log.d("AudioRecorded", "Closing record");

    	try
    	{
    		result = getZipFile();
	        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(result)));

	        try
	        {
	            for (File file : folder.listFiles())
	            {
	                ZipEntry ze = new ZipEntry(file.getName());
	                zos.putNextEntry(ze);
	                try (InputStream is = new FileInputStream(file))
	                {
	                    copy(is, zos);
	                }
	                zos.closeEntry();
	                // Each file is deleted only after its entry is written, which leaves the
	                // folder empty so it can be removed below.
	                file.delete();
	            }
	        }
	        finally
	        {
	            zos.close();
	        }
	        folder.delete();

	        return result;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
        	BugSenseHandler.sendEvent("Exception handled in AudioRecorder.close()");
        }

        return null;
    }

    public void cancel()
    {
    	try
    	{
	    	stop();
	
	    	Log.d("AudioRecorded", "Cancelling  record");
	
	    	if (folder != null)
	    	{
	            for (File file : folder.listFiles())
	            {
	                file.delete();
	            }
	
	            folder.delete();
	        }
    	}
    	catch (Exception e)
		{
        	BugSenseHandler.sendEvent("Exception handled in AudioRecorder.cancel()");
    	}
    }

    /**
     * Leaves both streams open: the caller closes the input, and the zip stream must stay open for
     * the next entry.
     */
    private static void copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
    }

    public String getUri()
    {
    	if (folder == null)
    	{
    		prepare();
    	}

    	// Gives the URI of the zip that close will write, which need not exist yet.
    	return Uri.fromFile(getZipFile()).toString();
    }

    private File getZipFile()
    {
    	return new File(folder.getParentFile(), folder.getName() + ".zip");
    }
}
