/*
 * Gives random access to the lines of a survey script file by zero-based line number. The first
 * call to either public method opens the file read-only and scans it once to record the byte
 * offset where each line starts. After that, each call seeks straight to the recorded offset.
 */
package com.lanrolor.engine;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class EngineScriptFile {

	private static final String TAG = EngineScriptFile.class.getSimpleName();
	private String surveyFile;
	private List<Integer> scriptLineIndices;
	private RandomAccessFile scriptFileAccess;

	public EngineScriptFile(String pSurveyPath) {
		surveyFile = pSurveyPath;
	}

	public String getScriptAtLine(Context pContext, int pLine) throws Exception {
		initFileAccess(pContext);
		// A number past the last recorded line gives null; a negative number throws.
		if(pLine >= scriptLineIndices.size())
			return null;
		scriptFileAccess.seek(scriptLineIndices.get(pLine).intValue());
		return betterReadLine();
	}

	/**
	 * Reads 1024-byte chunks until a newline or the end of the file and decodes the bytes as
	 * UTF-8, so multibyte characters stay whole. The newline is dropped but a carriage return
	 * before it is kept. The file pointer may be left past the line, which is harmless because
	 * every read seeks first.
	 */
	private String betterReadLine() throws IOException, UnsupportedEncodingException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		int count;
		while(true) {
			count = scriptFileAccess.read(tmp);
			if(count == -1) return buf.toString("UTF-8");
			for(int i =0; i < count; i++) {
				if(tmp[i] == (byte)'\n') {
					buf.write(tmp, 0, i);
					return buf.toString("UTF-8");
				}
			}
			buf.write(tmp, 0, count);
		}
	}

	public char getLineFirstChar(Context pContext, int pLine) throws Exception {
		initFileAccess(pContext);
		if(pLine >= scriptLineIndices.size())
			return (char)0;
		scriptFileAccess.seek(scriptLineIndices.get(pLine).intValue());
		// Returns the first byte, not a decoded character. At the end of the file read gives -1,
		// which casts to the char value 65535.
		return (char)scriptFileAccess.read();
	}

	private void initFileAccess(Context pContext) throws FileNotFoundException, IOException {
		// Runs only once; the file then stays open for all later calls.
		if(scriptFileAccess == null) {
			scriptFileAccess = new RandomAccessFile(surveyFile, "r");
			scriptLineIndices = new ArrayList<Integer>();
			scriptLineIndices.add(Integer.valueOf(0));
			byte[] tmp = new byte[1024];
			int count;
			while(true) {
				count = scriptFileAccess.read(tmp);
				if(count == -1) break;
				for(int i =0; i < count; i++) {
					if(tmp[i] == (byte)'\n') {
						// After a read the pointer is at the end of the chunk, so subtracting
						// count gives the chunk start. For example, a chunk starting at 2048 with
						// a newline at i = 10 records 2059. A file that ends in a newline gets one
						// more entry at the end, which reads as an empty line.
						scriptLineIndices.add(Integer.valueOf((int)((scriptFileAccess.getFilePointer() - count) + i + 1)));
					}
				}
			}
			Log.d(TAG, "File indexed " + scriptLineIndices.size() + " lines");
		}
	}

}
