/*
 * Models one survey question: its name, title and integer type, answer modalities kept by code in
 * an ordered map, labels stored alongside their script indices, subquestions, media and a free map
 * of serializable properties. Because the modalities map keeps insertion order, that order is the
 * order the modalities are listed in. flip, rotate, sort and shuffle each build a new map with the
 * same EngineModality objects in a new order and then replace the field. Properties start with
 * mandatory set to false and are read through generic getters that cast to whatever type the
 * caller assigns to.
 */
package com.lanrolor.engine;

import com.lanrolor.engine.longtable.EngineQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class EngineQuestion implements Serializable {
	private static final long serialVersionUID = 3125151825581788653L;
	public static final int TYPE_NUMERIC = 0;
	public static final int TYPE_MULTIPLE = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_MASKED = 3;
	public static final int TYPE_UNIQUE = 4;
	public static final int TYPE_CHAPTER_TITLE = 5;
	public static final int TYPE_SLIDER = 6;
	public static final int TYPE_RANKING = 7;
	public static final int TYPE_MEDIA_RECORD = 9;
	public static final int TYPE_DATE = 10;
	public static final int TYPE_GRID = 1001;
	public static final int TYPE_QUESTION_LIST = 1002;

	public static final String EVENT_QUESTION_LIST_START = "listStart";
	public static final String EVENT_QUESTION_LIST_END = "listEnd";
	public static final String EVENT_GRID_START = "gridStart";
	public static final String EVENT_GRID_END = "gridEnd";

	public static final String PROPERTY_SLIDER = "slider";
	public static final String PROPERTY_SLIDER_DISPLAY_VALUE = "sliderDisplayValue";
	public static final String PROPERTY_SLIDER_STEP = "sliderSteps";
	public static final String PROPERTY_EXCLUSIVE_MODALITY = "exclusiveModalities";
	public static final String PROPERTY_DECIMALS = "decimals";
	public static final String PROPERTY_VALUE_MIN = "valueMin";
	public static final String PROPERTY_VALUE_MAX = "valueMax";
	public static final String PROPERTY_MANDATORY = "mandatory";
	public static final String PROPERTY_MASK = "mask";
	public static final String PROPERTY_TYPE = "mediaType";
	public static final String PROPERTY_TIME_FORMAT = "dateTimeFormat";
	public static final String PROPERTY_GRID_VALUE_MIN = "gridValueMin";
	public static final String PROPERTY_GRID_VALUE_MAX = "gridValueMax";
	public static final String PROPERTY_EVENT = "event";
    public static final String PROPERTY_QUESTION_LIST = "list";
	public static final String PROPERTY_HIDE_QUESTION_TITLE = "hideQuestionTitle";

	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_ZIP = "zip";

	public static final int MASK_DATE = 0;
	public static final int MASK_TIME = 1;
	public static final int MASK_FLOAT = 2;
	public static final int MASK_DATE_TIME = 3;

	public static final int SORT_ALPHA = 1;

	public EngineQuery.Destination queryDestination;
	public int gridType = -1;

	private String mName;
	private String mTitle;
	private String mErrorMessage;
	private LinkedHashMap<String, EngineModality> mModalities = new LinkedHashMap<>();
	private int mType;
	private Vector<String> mLabels = new Vector<>();
	private Vector<Integer> mLabelsId = new Vector<>(); // kept in parallel with mLabels
	private ArrayList<EngineQuestion> mSubquestions = new ArrayList<>();
	/**
	 * Public, so callers can change properties directly as well as through putProperty.
	 */
	public HashMap<String, Serializable> mProperties = new HashMap<String, Serializable>();
	private ArrayList<EngineMedia> mMedias = new ArrayList<>();

	/**
	 * Stays -1 until setScriptIndex is called.
	 */
	private int mScriptIndex = -1;
    private int mStartIndex;
	private int mMaskId;
	/**
	 * Set only by shuffle; flip, rotate and sort leave it as it was.
	 */
	private boolean mShuffled;

	public EngineQuestion(String pName, String pTitle, int pType) {
		// Mandatory is present from the start, so getProperty on it returns a Boolean rather than
		// null.
		mProperties.put(PROPERTY_MANDATORY, false);
		mName = pName;
		mTitle = pTitle;
		mType = pType;
	}

	public void resetSubquestions(){
		mSubquestions.clear();
	}

	public void addSubquestion(EngineQuestion pSubquestion) {
		mSubquestions.add(pSubquestion);
	}

	public ArrayList<EngineQuestion> getSubquestions() {
		return mSubquestions;
	}

	public boolean isShuffled() {
		return mShuffled;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String pErrorMessage) {
		// The regex matches one backslash, so every backslash is removed, e.g. a\b becomes ab.
		if (pErrorMessage != null)
			mErrorMessage = pErrorMessage.replaceAll("\\\\", "");
		else
			mErrorMessage = null;
	}

	public Vector<String> getLabels() {
		return mLabels;
	}

    public int getScriptIndex() {
        return mScriptIndex;
    }

	public void setScriptIndex(int pScriptIndex) {
		mScriptIndex = pScriptIndex;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getType() {
		return mType;
	}

	public void setType(int pType) {
		mType = pType;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public String getName() {
		return mName;
	}

	public void putProperty(String pKey, Serializable pValue) {
		mProperties.put(pKey, pValue);
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getProperty(String pKey) {
		// The cast is unchecked, so a wrong T only fails with a ClassCastException where the
		// caller assigns the result.
		return (T) mProperties.get(pKey);
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getProperty(String pKey, T pDefaultValue) {
		// Uses containsKey rather than a null test, so a key stored with a null value returns null
		// and not the default.
		return mProperties.containsKey(pKey) ? (T) mProperties.get(pKey) : pDefaultValue;
	}

	/**
	 * A label whose script index is already present replaces the old label at the same position;
	 * otherwise it is appended. For example, with ids [3, 5], addLabel("x", 3) puts "x" at
	 * position 0 and keeps 5 second.
	 */
	public void addLabel(String pLabel, int pScriptIndex) {
		int indexId = mLabelsId.indexOf(pScriptIndex);
		if (indexId != -1) {
			mLabels.removeElementAt(indexId);
			mLabelsId.removeElementAt(indexId);
			mLabels.insertElementAt(pLabel, indexId);
			mLabelsId.insertElementAt(pScriptIndex, indexId);
		} else {
			mLabels.addElement(pLabel);
			mLabelsId.addElement(pScriptIndex);
		}
	}

	public ArrayList<EngineMedia> getMedias() {
		return mMedias;
	}

	public void addMedia(int pMediaType, String pUrl){
		// If the EngineMedia constructor throws, the stack trace is printed and no media is added.
		try {
			mMedias.add(new EngineMedia(pMediaType, pUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addModality(String pText, String pCode, EngineMedia pMedia) {
		// Each found backslash is cut out and the search goes on one character past it, so an
		// escaped pair keeps one: a\\b becomes a\b. A null text throws here.
		for (int i = -1; (i = pText.indexOf('\\', i + 1)) != -1;)
			pText = pText.substring(0, i) + pText.substring(i + 1);
		// A code that is already present is ignored, so the first text given for a code is kept.
		if (!getModalitiesCode().contains(pCode))
			mModalities.put(pCode, new EngineModality(pText, pCode, pMedia));
	}

	public void delModality(String pCode) {
		mModalities.remove(pCode);
	}

	public String getModality(String pCode) {
		EngineModality result = mModalities.get(pCode);
		// An unknown code gives an empty string, not null.
		return result != null ? result.getText() : "";
	}

	public void flip(){
		Set<String> codes = mModalities.keySet();
		ArrayList<String> listeClef = new ArrayList<>(codes);
		LinkedHashMap<String, EngineModality> nouvelleListe = new LinkedHashMap<>();
		for (int i = listeClef.size() - 1; i >= 0; i--){
			String code = listeClef.get(i);
			nouvelleListe.put(code, mModalities.get(code));
		}
		mModalities = nouvelleListe;
	}

	public void rotate() {
		Random generator = new Random();
		// nextInt needs a positive bound, so rotate throws IllegalArgumentException when there are
		// no modalities.
		int decalage = generator.nextInt(mModalities.size());
		// With 4 modalities and an offset of 1, i runs 3 to 6 and the codes are taken at 3, 0, 1,
		// 2, so the last one moves to the front; an offset of 0 keeps the order.
		int i = mModalities.size() - decalage, max = mModalities.size() + i;
		LinkedHashMap<String, EngineModality> newList = new LinkedHashMap<>();
		ArrayList<String> codes = new ArrayList<>(mModalities.keySet());
		for (;i < max; i++) {
			String code = codes.get(i % mModalities.size());
			newList.put(code, mModalities.get(code));
		}
		mModalities = newList;
	}

	public void sort(int pMode) {
		// Any mode other than SORT_ALPHA leaves the order as it is.
		switch (pMode) {
			case SORT_ALPHA:
				ArrayList<String> listeClef = new ArrayList<>(mModalities.keySet()),
						labels = new ArrayList<>(getModalitiesText()),
						listeTrie = new ArrayList<>(getModalitiesText());
				LinkedHashMap<String, EngineModality> nouvelleListe = new LinkedHashMap<>();
				// Natural String order, which is case-sensitive: upper-case letters come before
				// lower-case ones.
				Collections.sort(listeTrie);
				for (String mod : listeTrie) {
					int i = labels.indexOf(mod);
					nouvelleListe.put(listeClef.get(i), mModalities.get(listeClef.get(i)));
					// A text already placed is blanked, so a repeated text finds its next modality.
					labels.set(i, null);
				}
				mModalities = nouvelleListe;
				break;
		}
	}

	/**
	 * Fixed codes keep their positions and every other position gets a random code that is not
	 * fixed. For example, with A, B, C, D and B fixed, B stays second while A, C and D are spread
	 * over the first, third and fourth places.
	 */
	public void shuffle(Serializable[] pFixedModalitiesCode) {
		LinkedHashMap<String, EngineModality> nouvelleListe = new LinkedHashMap<>();
		String clef;
		ArrayList<String> listeClef = new ArrayList<>(mModalities.keySet()),
				modsCodeFixes = new ArrayList<>(),
				modsCodeNonFixes = new ArrayList<>();
		Random generator = new Random();

		// Codes are compared by their toString form, so an Integer 2 matches the code "2".
		for (Serializable code : pFixedModalitiesCode)
			modsCodeFixes.add(code.toString());
		for (String code : listeClef)
			if (!modsCodeFixes.contains(code))
				modsCodeNonFixes.add(code);
		for (String code : listeClef)
			if (modsCodeFixes.contains(code)) {
				clef = code;
				nouvelleListe.put(clef, mModalities.get(clef));
			} else {
				int rang = generator.nextInt(modsCodeNonFixes.size());
				clef = modsCodeNonFixes.get(rang);
				nouvelleListe.put(clef, mModalities.get(clef));
				// Removes by index, so each code that is not fixed is placed exactly once.
				modsCodeNonFixes.remove(rang);
			}
		// Set even when nothing is fixed or nothing moves.
		mShuffled = true;
		mModalities = nouvelleListe;
	}

	public void setMask(int id, String pLabel) {
		mMaskId = id;
	}

	public int getMaskId() {
		return mMaskId;
	}

	public List<String> getModalitiesText() {
		ArrayList<String> res = new ArrayList<>();
		for (EngineModality modality : mModalities.values())
			res.add(modality.getText());
		return res;
	}

	public ArrayList<EngineModality> getModalities(){
		// A new list, so changing it does not reorder the question, though the modality objects
		// are shared.
		return new ArrayList<>(mModalities.values());
	}

	public List<String> getModalitiesCode() {
		return new ArrayList<>(mModalities.keySet());
	}

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int pStartIndex) {
        this.mStartIndex = pStartIndex;
    }
}
