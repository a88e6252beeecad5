package com.lanrolor.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.lanrolor.engine.longtable.EngineQuery;
import com.lanrolor.engine.longtable.QueryExecutor;
import com.lanrolor.utils.Pair;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *         Moteur d'interprétation des scripts
 */
public class ScriptInterpreter implements ScriptMethod {
    /**
     * Log tag used by prepareQuestion when it searches for a grid or list container.
     */
    private static final String TAG = ScriptInterpreter.class.getSimpleName();

    /*
     * Noms des commandes du script
     */
    private static final String ABORT = "abort";
    /**
     * Script command names, compared exactly and case-sensitively against the text before '(' in
     * executeCommand. A name that no branch tests, such as addDataSource, reaches the reflective
     * "<name>Impl" lookup instead. getMedias also searches raw lines for addModality, addMedia and
     * addDataSource.
     */
    private static final String ADD = "add";
    private static final String ADD_DATA_SOURCE = "addDataSource";
    private static final String ADD_ELEMENT = "addElement";
    private static final String ADD_LAB = "addLabel";
    private static final String ADD_MEDIA = "addMedia";
    private static final String ADD_MOD = "addModality";
    private static final String ADD_PROP = "addProperty";
    private static final String ANSWER = "ans";
    private static final String ANSWER_INDEXES = "ansi";
    private static final String ANSWER_LABEL = "ansl";
    private static final String CAT = "cat";
    private static final String CLEAR_ANSWERS = "clearAnswers";
    private static final String CLEAR_ANSWERS_SUFFIX = "*";
    private static final String CREATE_APPOINTMENT = "createAppointment";
    private static final String CREATE_QUESTION = "createQuestion";
    private static final String CREATE_TIMESTAMP = "createTimestamp";
    private static final String DATE_TO_TIMESTAMP = "dateToTimestamp";
    private static final String DAY = "day";
    private static final String DECIMALS = "decimals";
    private static final String DEL_MOD = "delModality";
    private static final String DIV = "div";
    private static final String ELEMENTAT = "elementAt";
    private static final String EXCLUDE = "exclude";
    private static final String FLIP = "flip";
    private static final String GET = "get";
    private static final String GET_MODALITIES = "getModalities";
    private static final String GET_MODALITIES_ID = "getModalitiesId";
    private static final String GET_MODALITY = "getModality";
    private static final String GET_MODALITY_ID = "getModalityId";
    private static final String GET_STAT = "get_stat";
    private static final String GOTO = "goto";
    private static final String HAS_FEATURE = "hasFeature";
    private static final String HOUR = "hour";
    private static final String IF = "if";
    private static final String IF_NOT = "ifnot";
    private static final String INDEX_OF = "indexOf";
    private static final String INTERSECT = "intersect";
    private static final String IS_EMAIL = "isEmail";
    private static final String IS_FLOAT = "isFloat";
    private static final String IS_INT = "isInt";
    private static final String IS_NULL = "isNull";
    private static final String LENGTH = "length";
    private static final String MAX = "max";
    private static final String MIN = "min";
    private static final String MINUTE = "minute";
    private static final String MONTH = "month";
    private static final String MUL = "mul";
    private static final String NOW = "now";
    private static final String PRINTLN = "println";
    private static final String REMOVE = "remove";
    private static final String REPLACE_ELEMENT = "replaceElement";
    private static final String RND = "rnd";
    private static final String RND_SELECT = "rndSelect";
    private static final String ROTATE = "rotate";
    private static final String ROUND_FLOAT = "roundFloat";
    private static final String SECOND = "second";
    private static final String SET = "set";
    private static final String SET_MASK = "setMask";
    private static final String SET_QUOTA = "setQuota";
    private static final String SET_STAT = "set_stat";
    private static final String SET_TIME = "setTimeFormat";
    private static final String SHOW_ERROR = "showError";
    private static final String SHOW_QUESTION = "showQuestion";
    private static final String SHUFFLE = "shuffle";
    private static final String SHUFFLE_WITH_FIXED = "shuffleWithFixed";
    private static final String SIZE = "size";
    private static final String SORT = "sort";
    private static final String START_TIME = "startTime";
    private static final String SUB = "sub";
    private static final String SUB_ARRAY = "subArray";
    private static final String TIMESTAMP_TO_LANROLOR_DATE = "timestampToLanrolorDate";
    private static final String TIMESTAMP_TO_LANROLOR_TIME = "timestampToLanrolorTime";
    private static final String TIME_STRING = "timeString";
    private static final String TIME_TO_TIMESTAMP = "timeToTimestamp";
    private static final String TOSTRING = "toString";
    private static final String TO_FLOAT = "toFloat";
    private static final String TO_INT = "toInt";
    private static final String UNION = "union";
    private static final String YEAR = "year";
    /**
     * Fixed to the US locale so that add, sub, mul and div read "." as the decimal point whatever
     * the device language. parse returns a Long for integral text and a Double otherwise. It stops
     * at the first character it cannot use, so "2.5" gives 2.5 and "12kg" gives 12.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

    /*
     * 
     * Variables
     */
    protected EngineSurvey survey;
    /**
     * Case being interviewed. Its surveyFile path is the script the constructor opens, and its
     * saved state is read and cleared by the "lanrolor-system-lastq" goto.
     */
    protected EngineCase itemCase;
    /**
     * Line-indexed reader over the script; the constructor and createLabelsAndImages fetch lines
     * by zero-based index.
     */
    protected EngineScriptFile scriptFile;
    /**
     * Android context handed to script-file reads, case updates, query execution and the
     * screen-size test in isLarge.
     */
    protected Context mContext;

    /**
     * Previously stored answers. createQuestion replays every entry whose question name equals the
     * new question's name, parsing its answers text as a JSON array.
     */
    protected List<? extends EngineCaseValue> caseValues;
    /**
     * Quotas keyed by stratum id, filled once by the constructor; a later quota with the same id
     * replaces the earlier one. setQuota looks quotas up by id, and checkQuotas walks all of them
     * after each saved answer.
     */
    protected HashMap<Long, EngineQuota> mQuotasMap;


    /**
     * Formatter used by timeString. setTimeFormat replaces it; until then it uses
     * SimpleDateFormat's default pattern for the default locale.
     */
    protected SimpleDateFormat mDateFormat;
    /**
     * Script variables by name. get turns an absent name into "". Hashtable rejects null values,
     * so storing a null result makes put throw, and executeCommand's catch then sets aborded.
     */
    protected Hashtable<String, Serializable> variables;
    /**
     * Contient les réponses que l'on sauvegarde si besoin
     */
    protected LinkedHashMap<String, EngineAnswer> answers;
    /**
     * Contient les questions du script, par nom
     */
    public Hashtable<String, EngineQuestion> questions;
    /**
     * Receivers of question, appointment and quota events. Each notification loop iterates over a
     * fresh HashSet copy, so listeners added or removed inside a callback do not disturb that
     * loop.
     */
    protected HashSet<EngineInterviewListener> mInterviewListeners;
    /**
     * Maps a label name (the trimmed line without its leading ':') to the zero-based index of that
     * line. It is built once by createLabelsAndImages; when a name appears twice, the last
     * occurrence wins.
     */
    protected Hashtable<String, Integer> labels;
    /**
     * Set by the showQuestion command to prepareQuestion's result, and to true by
     * createAppointment; true means a question or an appointment request has been posted.
     */
    protected boolean showingQuestion;
    /**
     * Abort flag. It is set by the abort command, by any exception caught in executeCommand or
     * executeCommands, and by a goto to an unknown label.
     */
    protected boolean aborded;
    /**
     * Cleared by the quota callback when a reached quota leaves no restart point. While it is
     * false, further reached quotas still jump but skip showMessage.
     */
    protected boolean canContinue;
    /**
     * Zero-based index of the script line being run. goto, the back-stack return and the quota
     * callback overwrite it; addLabel and showQuestion record it.
     */
    protected int scriptIndex;
    /**
     * Returned unchanged by the startTime command.
     */
    protected long startInterview;
    /**
     * Index saved by the quota callback just before it jumps to a restart label; it stays -1 until
     * that happens.
     */
    protected int tempPreviousQuestionIndex = -1;
    /**
     * Shared by all instances and replaced by each constructor, so the most recently built
     * interpreter's Handler receives every post. A no-argument Handler runs its runnables on the
     * Looper of the thread that created it.
     */
    public static Handler uiHandler = null;

    /**
     * Script indexes to go back to for "lanrolor-system-lastq". gotoImpl pops it, or replaces it
     * with the stack from the case's saved state.
     */
    protected Stack<Integer> indexesBackStack;

    /**
     * scriptIndex recorded when a grid or list starts and when a stand-alone question is shown.
     */
    protected int lastQ;

    /**
     * Question handed to listeners by showQuestion; prepareQuestion may swap it for the grid or
     * list container that encloses it.
     */
    protected EngineQuestion currentQuestion;
    /**
     * Grid container being filled between a gridStart question and a gridEnd question; null when
     * no grid is open.
     */
    protected EngineQuestion currentGrid;
    /**
     * List container being filled between listStart and listEnd; null when no list is open.
     */
    protected EngineQuestion currentQuestionList;
    /**
     * Set by gotoImpl after it restores a saved state. prepareQuestion reads it once to undo
     * variable frames instead of pushing a new frame, then clears it.
     */
    protected boolean isFromBackAction = false;

    /**
     * Undo entries for every set since the current question was prepared, newest on top.
     */
    protected Stack<EngineSetVarRevert> currentSetVarReverts;
    /**
     * One undo frame per prepared question; revertVars pops a frame and replays it to roll
     * variables back.
     */
    protected Stack<Stack<EngineSetVarRevert>> setVarRevertsStack;
    /**
     * Copy of the constructor's feature flags, read only by hasFeature.
     */
    protected HashMap<String, Boolean> mAvailableFeatures;

    /**
     * Started and stopped through the variable "lanrolor-system-is-audio-recording"; its URI
     * becomes the answer of a question named AUDIOREC.
     */
    protected AudioRecorder audioRecorder = new AudioRecorder();

    /**
     * Queries by id. createQueryImpl creates them, addDestinationQuestionImpl gives them
     * destinations, and executeQueryImpl runs them.
     */
    private Map<Long, EngineQuery> queries = new HashMap<Long, EngineQuery>();
    /**
     * Maps a data source id to the url given to addDataSourceImpl. createQueryImpl reads it, and
     * an unregistered id yields null.
     */
    private Map<Long, String> dataSourceFileNames = new HashMap<Long, String>();

    // JSON switch
    public static final boolean JSON_STREAM_READ = true;

    /**
     * Reflection table for commands that have no built-in branch, keyed by method name and
     * parameter count. The 4- and 5-argument addDestinationQuestionImpl overloads therefore get
     * separate entries; methods with equal name and equal count share one key, and the later put
     * wins.
     */
    private Map<Pair<String, Integer>, Method> methods = new HashMap<Pair<String, Integer>, Method>();


    /**
     * Builds the interpreter for one case. The case, not the survey, supplies the script path, and
     * the label index and reflection table are ready before any command runs.
     */
    protected ScriptInterpreter(Context context, EngineSurvey survey, List<? extends EngineCaseValue> caseValues, List<? extends EngineQuota> quotas,
                                HashMap<String, Boolean> availableFeatures, EngineCase caze) throws Exception {
        showingQuestion = false;
        scriptIndex = 0;
        aborded = false;
        canContinue = true;

        this.survey = survey;
        this.itemCase = caze;

        // Opens the script at the case's surveyFile path.
        this.scriptFile = new EngineScriptFile(caze.surveyFile);

        mContext = context;

        this.caseValues = caseValues;

        this.mQuotasMap = new HashMap<Long, EngineQuota>();

        // Must run on a thread with a Looper, because the no-argument Handler constructor throws
        // otherwise. The new Handler becomes the static uiHandler for every instance.
        uiHandler = new Handler();

        // Index quotas by stratum id for setQuota.
        for (EngineQuota quota : quotas) {
            this.mQuotasMap.put(quota.getStratumId(), quota);
        }

        // Default pattern until a setTimeFormat command replaces it.
        mDateFormat = new SimpleDateFormat();

        // These collections exist before createLabelsAndImages runs and before any command can
        // touch them.
        variables = new Hashtable<String, Serializable>();
        answers = new LinkedHashMap<String, EngineAnswer>();
        questions = new Hashtable<String, EngineQuestion>();
        // The current undo frame and the stack of closed frames both start empty; prepareQuestion
        // pushes the first frame.
        currentSetVarReverts = new Stack<EngineSetVarRevert>();
        setVarRevertsStack = new Stack<Stack<EngineSetVarRevert>>();

        // On parcourt tout le script une première fois pour créer les index sur
        // les labels
        // permettant l'utilisation des goto pointant ver l'arrière

        scriptFile.getScriptAtLine(mContext, 0);

        // Label indexing reads through scriptFile, so it must follow scriptFile's creation.
        createLabelsAndImages();
        // Entries are copied, so later changes to the caller's map are not seen by hasFeature.
        mAvailableFeatures = new HashMap<String, Boolean>();
        mAvailableFeatures.putAll(availableFeatures);

        // For an interface, getMethods does not include Object's methods, so only methods declared
        // by ScriptMethod or its superinterfaces become reachable commands.
        for (Method method : ScriptMethod.class.getMethods()) {
            Class<?>[] methodParameters = method.getParameterTypes();
            // For example, addDataSourceImpl(Long, String) is stored under ("addDataSourceImpl",
            // 2).
            Pair<String, Integer> key = new Pair<String, Integer>(method.getName(),methodParameters.length);
            methods.put(key, method);
        }
    }

    /**
     * Static scan over every script line that collects media and data sources without running any
     * command or needing an interpreter instance. Each line is tested for addModality, then
     * addMedia, then addDataSource, and only the first name found is used. Parse failures are
     * printed and the scan goes on.
     */
    public static HashSet<EngineMedia> getMedias(Context context, EngineSurvey engineSurvey) throws Exception {
        File f = engineSurvey.getScriptFile(context);
        EngineScriptFile scriptFile = new EngineScriptFile(f.getAbsolutePath());

        int lineIndex = 0;
        HashSet<EngineMedia> medias = new HashSet<EngineMedia>();
        do {
            // Lines are read until getScriptAtLine returns null.
            String commandLine = scriptFile.getScriptAtLine(context, lineIndex++);
            if (commandLine != null) {
                // Labels and comment lines are skipped.
                if (!commandLine.startsWith(":") && !commandLine.startsWith("//") && !commandLine.startsWith("#")) {
                    // indexOf finds each name anywhere in the line, for example inside an if body,
                    // not only at its start.
                    int modIndex = commandLine.indexOf(ScriptInterpreter.ADD_MOD);
                    int mediaIndex = commandLine.indexOf(ScriptInterpreter.ADD_MEDIA);
                    int dataIndex = commandLine.indexOf(ScriptInterpreter.ADD_DATA_SOURCE);
                    int i;
                    String origCmd = commandLine;
                    if (modIndex != -1) {
                        // i is the ')' that balances the first '(' found from the name onward. The
                        // arguments are assumed to start just after the name, so the '(' must
                        // follow it directly: for 'addModality(Q1,"a","b","p.png")' modIndex is 0
                        // and the substring starts at 12.
                        i = getMatchingParenthesis(commandLine, modIndex);
                        commandLine = commandLine.substring(ScriptInterpreter.ADD_MOD.length() + modIndex + 1, i);

                        ArrayList<EngineParameter> parameters = new ArrayList<EngineParameter>();
                        if (commandLine.length() > 0) {
                            parseParameters(commandLine, parameters);
                            // Type et valeur
                            try {
                                // With four arguments the fourth is an image name. With five, the
                                // fifth must parse to a Long or the cast throws; it is passed as
                                // an int.
                                if (parameters.size() == 4) {
                                    EngineMedia media = new EngineMedia(EngineMedia.TYPE_IMAGE, parameters.get(3).getStringValue());
                                    medias.add(media);
                                } else if (parameters.size() == 5) {
                                    EngineMedia media = new EngineMedia(EngineMedia.TYPE_IMAGE, parameters.get(3).getStringValue(), ((Long)parameters.get(4).getValue()).intValue());
                                    medias.add(media);
                                }
                            } catch (Exception e) {
                                // A failure only skips this line's media; the scan continues.
                                System.out.println("Failed to create media for modality " + origCmd);
                                e.printStackTrace();
                            }
                        }
                    }else if (mediaIndex != -1) {
                        i = getMatchingParenthesis(commandLine, mediaIndex);
                        commandLine = commandLine.substring(ADD_MEDIA.length() + mediaIndex + 1, i);

                        ArrayList<EngineParameter> parameters = new ArrayList<EngineParameter>();
                        if (commandLine.length() > 0) {
                            parseParameters(commandLine, parameters);
                            // Type et valeur
                            try {
                                // addMedia's second argument is the media type as a number and the
                                // third is its name.
                                EngineMedia media = new EngineMedia(((Number)parameters.get(1).getValue()).intValue(), parameters.get(2).getStringValue());
                                medias.add(media);
                            } catch (Exception e) {
                                System.out.println("Failed to create media for " + origCmd);
                                e.printStackTrace();
                            }
                        }
                    } else if(dataIndex != -1) {
                        i = getMatchingParenthesis(commandLine, dataIndex);
                        commandLine = commandLine.substring(ADD_DATA_SOURCE.length() + dataIndex + 1, i);
                        ArrayList<EngineParameter> parameters = new ArrayList<EngineParameter>();
                        if (commandLine.length() > 0) {
                            parseParameters(commandLine, parameters);
                            // Type et valeur
                            try {
                                // addDataSource's second argument is the data source name.
                                EngineMedia media = new EngineMedia(EngineMedia.TYPE_DATASOURCE, parameters.get(1).getStringValue());
                                medias.add(media);
                            } catch (Exception e) {
                                System.out.println("Failed to create datasource for " + origCmd);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // A null line means the end of the script.
                break;
            }
        } while (true);

        return medias;
    }

    /**
     * Returns the index of the ')' that brings the parenthesis depth back to 0, counting from the
     * start index; quotes are not considered. For "f(a(b))x" from 0 it returns 6. If the depth
     * never returns to 0 the result is commandLine.length(), so the caller's substring runs to the
     * end of the line.
     */
    private static int getMatchingParenthesis(String commandLine, int beforeFirstParenthesis) {
        int i;
        int openingBracket = 0;
        for (i = beforeFirstParenthesis; i < commandLine.length(); i += 1) {
            if (commandLine.charAt(i) == '(') {
                openingBracket += 1;
            } else if (commandLine.charAt(i) == ')') {
                // Si le level revient à 0 on a trouvé la parenthèse
                // correspondante
                openingBracket -= 1;
                if (openingBracket == 0) {
                    break;
                }
            }
        }
        return i;
    }

    /***
     * Permet de lister les labels du script et leur index de ligne
     */
    private void createLabelsAndImages() throws Exception {
        labels = new Hashtable<String, Integer>();
        int index = 0;
        do {
            // The index is advanced at once, so the current line is index - 1 below. A first
            // character of 0 is treated as the end of the script.
            char first = scriptFile.getLineFirstChar(mContext, index++);
            if (first == 0) {
                break;
            }
            if (first == ':') {
                // Trimmed so that trailing spaces are not part of the label name: ":lblStartINT "
                // is stored as "lblStartINT".
                String str = scriptFile.getScriptAtLine(mContext, index - 1).trim();
                // The stored index is the label line itself, which executeCommand skips because it
                // starts with ':'.
                labels.put(str.substring(1), index - 1);
            }
        } while (true);
    }

    /***
     * Permet de faire de faire une affectation de variable :
     * <nomVariable>=<Valeur>. On crée une entrée dans une pile permettant de
     * faire revenir la variable à sa précédente valeur, ou de la supprimer si
     * elle n'existait pas.
     */
    private Object set(String variableName, Serializable value) {
        // On garde une trace de la variable et de sa valeur sur une pile
        if (variables.containsKey(variableName)) {
            // The old value goes on the current frame so that revertVars can restore it.
            EngineSetVarRevert revert = new EngineSetVarRevert(variableName, variables.get(variableName));
            currentSetVarReverts.add(revert);
        } else {
            // For a new variable the revert entry only names it, so revertVars deletes it.
            EngineSetVarRevert revert = new EngineSetVarRevert(variableName);
            currentSetVarReverts.add(revert);
        }

        // This reserved variable drives the recorder. Only a Boolean true starts it; any other
        // value, including the string "true", stops it. revertVars restores only the map entry and
        // does not start or stop the recorder.
        if (variableName.equals("lanrolor-system-is-audio-recording")) {
            if (value instanceof Boolean && (Boolean) value) {
                this.audioRecorder.start();
            } else {
                this.audioRecorder.stop();
            }
        }
        variables.put(variableName, value);

        // executeCommand's set branch ignores this return value and returns null to the script.
        return value;
    }

    /***
     * Permet de récupérer la valeur d'une variable si elle n'est pas déférencée
     * on retourne la chaine vide
     */
    private Serializable get(String variableName) {
        // On retourne la chaine vide pour une variable non déclarée
        Serializable result = variables.get(variableName);
        // Absent names read as "". toInt, toFloat, isInt, isFloat and roundFloat test for this
        // with "".equals to fall back to the literal argument, so a variable explicitly set to ""
        // reads the same as an unset one.
        if (result == null) {
            result = "";
        }
        return result;
    }

    /***
     * Fonction de random qui tire un nombre entre min(inclus) et max(exclu)
     *
     * @param size max-min
     */
    private int rand(int min, int size) {
        Random rnd = new Random();
        // A new Random is created per call. size must be positive: nextInt(0) throws
        // IllegalArgumentException, which executeCommand's catch turns into an abort. rnd(3,7)
        // passes size 4 and yields 3 to 6.
        int res = rnd.nextInt(size);
        return (res + min);
    }

    /***
     * Découpe la ligne en commandes séparées par ';' (hors chaînes) et les
     * exécute une à une
     */
    public void executeCommands(String commandsLine) {
        ArrayList<String> commands = new ArrayList<String>();
        StringBuffer currentCommand = new StringBuffer();
        try {
            boolean inString = false;
            // Counts consecutive backslashes so that a quote after an odd count, as in \", is
            // literal text and does not toggle inString.
            int backSlashCount = 0;
            for (int currentPosition = 0; currentPosition < commandsLine.length(); currentPosition++) {
                char currentChar = commandsLine.charAt(currentPosition);

                if (currentChar == '"' && backSlashCount % 2 == 0) {
                    currentCommand.append(currentChar);
                    // On commence ou l'on sort d'une chaine
                    if (!inString) {
                        inString = true;

                    } else {
                        inString = false;
                    }
                    backSlashCount = 0;
                } else if (currentChar == '\\') {
                    currentCommand.append(currentChar);
                    backSlashCount++;
                } else if (currentChar == ';' && !inString) {
                    commands.add(currentCommand.toString());
                    currentCommand = new StringBuffer();
                } else {
                    currentCommand.append(currentChar);
                    backSlashCount = 0;
                }

                // The last command is flushed on the final character. An empty line adds nothing,
                // and a trailing ';' leaves an empty command that the length check skips.
                if (currentPosition == commandsLine.length() - 1) {
                    commands.add(currentCommand.toString());
                }
            }
            // Commands run in order. Each one catches its own exceptions, so a failing command
            // sets aborded but does not stop the later commands on this line.
            for (String command : commands) {
                if (command.length() > 0) {
                    executeCommand(command);
                }
            }
        } catch (Exception e) {
            // Reached by errors outside executeCommand, such as a null line.
            e.printStackTrace();
            aborded = true;
        }
    }

    /**
     * Each element is followed by a space, so {"a","b"} becomes "a b ".
     */
    private String arrayToString(Serializable[] a) {
        String content = new String();
        for (Serializable s : a) {
            content += s + " ";
        }
        return content;
    }

    /**
     * Used by checkElement to turn a call into a comparable string. A scalar becomes a one-element
     * array; a null result makes toString throw a NullPointerException out to the caller.
     */
    public String[] executeCommandAsStringArray(String commandLine) {
        Serializable s = executeCommand(commandLine);
        String[] ss;
        if (s instanceof Serializable[]) {
            ss = new String[((Serializable[]) s).length];
            for (int i = 0; i < ss.length; i++) {
                ss[i] = ((Serializable[]) s)[i].toString();
            }
        } else {
            ss = new String[]{s.toString()};
        }
        return ss;
    }

    /**
     * Runs one command and returns its value. It returns null for commands that produce nothing,
     * for ignored lines and after any exception. It recurses: nested calls in arguments, if
     * branches and quota criteria all come back through here.
     */
    public Serializable executeCommand(String commandLine) {
        Serializable result = null;
        /*
         * Parser la ligne parser les parametres selon la méthode executer
         */
        System.out.println(commandLine);
        try {
            // Null or empty text returns null.
            if (!TextUtils.isEmpty(commandLine)) {
                // Labels and comments produce nothing.
                if (!commandLine.startsWith(":") && !commandLine.startsWith("//") && !commandLine.startsWith("#")) {
                    // The name is the text before the first '('. Text without '(' makes
                    // substring(0, -1) throw, and the catch turns that into an abort.
                    int parametersStart = commandLine.indexOf('(');
                    String method = commandLine.substring(0, parametersStart);

                    ArrayList<EngineParameter> parameters = new ArrayList<EngineParameter>();
                    // Anything beyond "()" means there are arguments. They run to the last ')' so
                    // nested calls stay inside, and any text after that ')' is dropped.
                    if (commandLine.substring(parametersStart).length() > 2) {
                        parseParameters(commandLine.substring(parametersStart + 1, commandLine.lastIndexOf(')')), parameters);
                    }
                    // if, ifnot and hasFeature are handled before any argument is evaluated, so
                    // the branch not taken never runs. The chosen branch is re-split on ';' by
                    // executeCommands.
                    if (method.equals(ScriptInterpreter.IF)) {
                        if (isTrue(parameters.get(0).getStringValue())) {
                            executeCommands(parameters.get(1).getStringValue().trim());
                        } else if (parameters.size() == 3) {
                            executeCommands(parameters.get(2).getStringValue().trim());
                        }
                    } else if (method.equals(ScriptInterpreter.IF_NOT)) {
                        if (!isTrue(parameters.get(0).getStringValue())) {
                            executeCommands(parameters.get(1).getStringValue().trim());
                        } else if (parameters.size() == 3) {
                            executeCommands(parameters.get(2).getStringValue().trim());
                        }
                    } else if (method.equals(ScriptInterpreter.HAS_FEATURE)) {
                        // Returns true only for a key mapped to true; otherwise execution falls
                        // through and the result is null, not false.
                        if (mAvailableFeatures.containsKey(parameters.get(0).getStringValue()) && mAvailableFeatures.get(parameters.get(0).getStringValue())) {
                            return true;
                        }
                    } else {
                        // Every other command gets its arguments evaluated left to right. Calls
                        // and other untyped text are executed as commands, parenthesised
                        // conditions become Booleans through isTrue, and literals keep their
                        // parsed value.
                        Serializable[] values = new Serializable[parameters.size()];
                        int i;
                        for (i = 0; i < values.length; i++) {
                            EngineParameter parameter = parameters.get(i);
                            // 4 : fonction, 3 : expression booléenne
                            if (parameter.getType() == EngineParameter.TYPE_METHOD) {
                                values[i] = executeCommand(parameter.getStringValue());
                            } else if (parameter.getType() == EngineParameter.TYPE_CONDITION) {
                                values[i] = isTrue(parameter.getStringValue());
                            } else {
                                values[i] = parameter.getValue();
                            }
                        }
                        // gotoImpl only moves scriptIndex; the command's value is null.
                        if (method.equals(ScriptInterpreter.GOTO)) {
                            gotoImpl(values);
                        } else if (method.equals(ScriptInterpreter.SET)) {
                            set(values[0].toString(), values[1]);
                        } else if (method.equals(ScriptInterpreter.SET_QUOTA)) {
                            // The stratum id must be a Long, meaning an integer literal or a call
                            // returning one, and the flag must be a Boolean (T, F or a condition).
                            // Other types fail the cast and abort.
                            setQuota((Long) values[0], (Boolean) values[1]);
                        } else if (method.equals(ScriptInterpreter.IS_EMAIL)) {
                            // A Boolean from the regular expression in isValidEmailAddress.
                            return isValidEmailAddress(values[0].toString());
                        } else if (method.equals(ScriptInterpreter.GET)) {
                            return get(values[0].toString());
                        } else if (method.equals(ScriptInterpreter.SET_STAT)) {
                            // The four arguments are joined as "a:b#c:d", so set_stat("s",1,"q",2)
                            // gives "s:1#q:2". get_stat must build the identical key to read the
                            // same entry.
                            String statKey = values[0] + ":" + values[1] + "#" + values[2] + ":" + values[3];
                            setStat(statKey);
                        } else if (method.equals(ScriptInterpreter.GET_STAT)) {
                            String statKey = values[0].toString() + ":" + values[1] + "#" + values[2].toString() + ":" + values[3];
                            return readStat(statKey);
                        } else if (method.equals(ScriptInterpreter.CAT)) {
                            // Appends every later argument to the current text of the variable
                            // named by the first, then stores and returns the result. Arrays go
                            // through arrayToString and null arguments are skipped. With v holding
                            // "ab", cat("v","c",3) stores "abc3".
                            Serializable serializable = get(values[0].toString());
                            if (serializable == null) {
                                serializable = new String();
                            }

                            for (i = 1; i < values.length; i++) {
                                if (values[i] instanceof Serializable[]) {
                                    serializable = serializable.toString() + arrayToString((Serializable[]) values[i]);
                                } else if (values[i] != null) {
                                    serializable = serializable.toString() + values[i].toString();
                                }
                            }
                            set(values[0].toString(), serializable);
                            return serializable;
                        } else if (method.equals(ScriptInterpreter.ADD)) {
                            // Does arithmetic on the variable named by the first argument and
                            // stores the result back. Empty text counts as 0, other text goes
                            // through NUMBER_FORMAT, and non-numeric text throws ParseException,
                            // which aborts. If either side is a Double the sum is a double,
                            // otherwise a long: with v = "2.5", add("v",1) stores 3.5; with v
                            // unset, add("v",4) stores 4.
                            Serializable serializable = get(values[0].toString());
                            if (serializable != null) {
                                if (!(serializable instanceof Number)) {
                                    if (serializable.toString().length() == 0) {
                                        serializable = 0;
                                    } else {
                                        serializable = NUMBER_FORMAT.parse(serializable.toString());
                                    }
                                }
                                if (!(values[1] instanceof Number)) {
                                    if (values[1].toString().length() == 0) {
                                        values[1] = 0;
                                    } else {
                                        values[1] = NUMBER_FORMAT.parse(values[1].toString());
                                    }
                                }
                                if (serializable instanceof Double || values[1] instanceof Double) {
                                    serializable = ((Number) serializable).doubleValue() + ((Number) values[1]).doubleValue();
                                } else {
                                    serializable = ((Number) serializable).longValue() + ((Number) values[1]).longValue();
                                }
                                set(values[0].toString(), serializable);
                            }
                            return serializable;
                        } else if (method.equals(ScriptInterpreter.MUL)) {
                            // Same conversion as add. With v = 3, mul("v",2.5) stores 7.5 and
                            // mul("v",2) stores the long 6; long products wrap on overflow.
                            Serializable serializable = get(values[0].toString());
                            if (serializable != null) {
                                if (!(serializable instanceof Number)) {
                                    if (serializable.toString().length() == 0) {
                                        serializable = 0;
                                    } else {
                                        serializable = NUMBER_FORMAT.parse(serializable.toString());
                                    }
                                }
                                if (!(values[1] instanceof Number)) {
                                    if (values[1].toString().length() == 0) {
                                        values[1] = 0;
                                    } else {
                                        values[1] = NUMBER_FORMAT.parse(values[1].toString());
                                    }
                                }
                                if (serializable instanceof Double || values[1] instanceof Double) {
                                    serializable = ((Number) serializable).doubleValue() * ((Number) values[1]).doubleValue();
                                } else {
                                    serializable = ((Number) serializable).longValue() * ((Number) values[1]).longValue();
                                }
                                set(values[0].toString(), serializable);
                            }
                            return serializable;
                        } else if (method.equals(ScriptInterpreter.SUB)) {
                            // Same conversion as add; with v = 10, sub("v",3) stores 7.
                            Serializable serializable = get(values[0].toString());
                            if (serializable != null) {
                                if (!(serializable instanceof Number)) {
                                    if (serializable.toString().length() == 0) {
                                        serializable = 0;
                                    } else {
                                        serializable = NUMBER_FORMAT.parse(serializable.toString());
                                    }
                                }
                                if (!(values[1] instanceof Number)) {
                                    if (values[1].toString().length() == 0) {
                                        values[1] = 0;
                                    } else {
                                        values[1] = NUMBER_FORMAT.parse(values[1].toString());
                                    }
                                }
                                if (serializable instanceof Double || values[1] instanceof Double) {
                                    serializable = ((Number) serializable).doubleValue() - ((Number) values[1]).doubleValue();
                                } else {
                                    serializable = ((Number) serializable).longValue() - ((Number) values[1]).longValue();
                                }
                                set(values[0].toString(), serializable);
                            }
                            return serializable;
                        } else if (method.equals(ScriptInterpreter.DIV)) {
                            // Same conversion as add. Long operands use integer division, so with
                            // v = 7, div("v",2) stores 3. A long divisor of 0 throws
                            // ArithmeticException and aborts, while a double divisor of 0 gives
                            // Infinity or NaN.
                            Serializable serializable = get(values[0].toString());
                            if (serializable != null) {
                                if (!(serializable instanceof Number)) {
                                    if (serializable.toString().length() == 0) {
                                        serializable = 0;
                                    } else {
                                        serializable = NUMBER_FORMAT.parse(serializable.toString());
                                    }
                                }
                                if (!(values[1] instanceof Number)) {
                                    if (values[1].toString().length() == 0) {
                                        values[1] = 0;
                                    } else {
                                        values[1] = NUMBER_FORMAT.parse(values[1].toString());
                                    }
                                }
                                if (serializable instanceof Double || values[1] instanceof Double) {
                                    serializable = ((Number) serializable).doubleValue() / ((Number) values[1]).doubleValue();
                                } else {
                                    serializable = ((Number) serializable).longValue() / ((Number) values[1]).longValue();
                                }
                                set(values[0].toString(), serializable);
                            }
                            return serializable;
                        } else if (method.equals(ScriptInterpreter.TO_INT)) {
                            // The argument is first read as a variable name and, if that gives "",
                            // used as a literal, so toInt("v") reads v and toInt(7) gives 7.
                            // Booleans give 1 or 0 and numbers are truncated. Text is parsed as a
                            // double and then truncated ("3.9" gives 3, "-3.9" gives -3), and
                            // unparsable text gives 0.
                            Serializable value = get(values[0].toString());
                            if ("".equals(value)) {
                                value = values[0];
                            }
                            if (value instanceof Boolean) {
                                return ((Boolean) value).booleanValue() ? 1 : 0;
                            }
                            if (value instanceof Number) {
                                return ((Number) value).longValue();
                            }
                            try {
                                return Double.valueOf(value.toString()).longValue();
                            } catch (Exception e) {
                                return 0;
                            }
                        } else if (method.equals(ScriptInterpreter.TO_FLOAT)) {
                            // Same variable-then-literal lookup. toFloat maps true to 1, false to
                            // 0 and unparsable text to 0.
                            Serializable value = get(values[0].toString());
                            if ("".equals(value)) {
                                value = values[0];
                            }
                            return toFloat(value);
                        } else if (method.equals(ScriptInterpreter.IS_INT)) {
                            // A Double counts as integral when it has no fraction, so 2.0 is true.
                            // The text "2.0", however, fails Long.valueOf and gives false.
                            Serializable value = get(values[0].toString());
                            if ("".equals(value)) {
                                value = values[0];
                            }
                            if (value instanceof Long || value instanceof Integer) {
                                return true;
                            }
                            if (value instanceof Number) {
                                return ((Number) value).doubleValue() == ((Number) value).longValue();
                            }
                            try {
                                Long.valueOf(value.toString());
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        } else if (method.equals(ScriptInterpreter.IS_FLOAT)) {
                            // Any Number is true. Text is accepted if Double.valueOf parses it,
                            // which includes forms such as "1e3".
                            Serializable value = get(values[0].toString());
                            if ("".equals(value)) {
                                value = values[0];
                            }
                            if (value instanceof Number) {
                                return true;
                            }
                            try {
                                Double.valueOf(value.toString());
                                return true;
                            } catch (Exception e) {
                                return false;
                            }
                        } else if (method.equals(ScriptInterpreter.ROUND_FLOAT)) {
                            // Rounds the first value to the number of decimals given by the
                            // second, using the variable-then-literal lookup for both.
                            // roundFloat(3.14159,2): p = 100, round(314.159) = 314, result 3.14. A
                            // negative count rounds to tens: 1234 with -1 gives round(123.4) = 123
                            // divided by 0.1, about 1230.
                            Serializable value = get(values[0].toString());
                            if ("".equals(value)) {
                                value = values[0];
                            }
                            double v = toFloat(value);
                            value = get(values[1].toString());
                            if ("".equals(value)) {
                                value = values[1];
                            }
                            double p = Math.pow(10, toFloat(value));
                            return Math.round(p * v) / p;
                        } else if (method.equals(ScriptInterpreter.IS_NULL)) {
                            // True only when the evaluated argument is null, as returned by
                            // commands that produce no value.
                            return values[0] == null;
                        } else if (method.equals(ScriptInterpreter.RND)) {
                            // The upper bound is exclusive: rnd(1,7) yields 1 to 6. Equal bounds
                            // give size 0 and abort in rand.
                            int min = ((Number) values[0]).intValue();
                            int size = ((Number) values[1]).intValue() - min;
                            return rand(min, size);
                        } else if (method.equals(ScriptInterpreter.RND_SELECT)) {
                            // Returns a random index into the array, not an element. An empty
                            // array aborts through rand, and a non-array gives -1.
                            if (values[0] instanceof Serializable[]) {
                                Serializable[] src = (Serializable[]) values[0];
                                return (long) rand(0, src.length);
                            } else {
                                return -1L;
                            }
                        } else if (method.equals(ScriptInterpreter.REMOVE)) {
                            // Each numeric argument removes by position from the list as already
                            // shortened. With {a,b,c}, remove(v,0,1) first drops a to give {b,c},
                            // then position 1 drops c, leaving {b}. Non-numeric arguments are
                            // ignored, and the variable is updated only when the first argument
                            // named one rather than being an array literal.
                            Serializable[] array = valueOrVariable(values[0]);
                            // La macro remove retire les index définis en parametre de l'array et met a jour le tableau dans le moteur
                            ArrayList<Serializable> destinationArray = new ArrayList<Serializable>();
                            Collections.addAll(destinationArray, array);
                            for (i = 1; i < values.length; i++) {
                                if (values[i] instanceof Number) {
                                    destinationArray.remove(((Number) values[i]).intValue());
                                }
                            }
                            Serializable[] remainingArray = destinationArray.toArray(new Serializable[0]);
                            if (!(values[0] instanceof Serializable[])) {
                                set(values[0].toString(), remainingArray);
                            }
                            return remainingArray;

                        } else if (method.equals(ScriptInterpreter.NOW)) {
                            // Milliseconds since the epoch, as a Long.
                            return new Date().getTime();
                        } else if (method.equals(ScriptInterpreter.TOSTRING)) {
                            // Arrays are joined with "," and no trailing comma, so {a,b} gives
                            // "a,b"; null gives "".
                            if (values[0] != null) {
                                if (values[0] instanceof Serializable[]) {
                                    Serializable[] array = (Serializable[]) values[0];
                                    StringBuffer stringValue = new StringBuffer();
                                    for (i = 0; i < array.length; i++) {
                                        if (i < (array.length - 1)) {
                                            stringValue.append(array[i] + ",");
                                        } else {
                                            stringValue.append(array[i]);
                                        }
                                    }
                                    return stringValue.toString();
                                } else {
                                    return values[0].toString();
                                }
                            } else {
                                return new String();
                            }
                        } else if (method.equals(ScriptInterpreter.SIZE) || method.equals(ScriptInterpreter.LENGTH)) {
                            // Null gives 0, an array gives its element count, and anything else
                            // gives the length of its text, so 123 gives 3.
                            if (values[0] == null) {
                                return 0;
                            }
                            if (values[0] instanceof Serializable[]) {
                                return ((Serializable[]) values[0]).length;
                            }
                            return values[0].toString().length();
                        } else if (method.equals(ScriptInterpreter.DECIMALS)) {
                            // Counts the characters after the first '.' minus every '0' among
                            // them. "1.25" gives 2 and "1.250" gives 2; text without '.' gives -1
                            // and null gives 0.
                            if (values[0] != null) {
                                String source = values[0].toString();
                                int index = source.indexOf('.');
                                if (index != -1) {
                                    int leng = source.length();
                                    int k = leng - index - 1;
                                    for (i = index + 1; i < leng; i++) {
                                        if (source.charAt(i) == '0') {
                                            k--;
                                        }
                                    }
                                    return k;
                                } else {
                                    return -1;
                                }
                            } else {
                                return 0;
                            }
                        } else if (method.equals(ScriptInterpreter.INTERSECT)) {
                            // Scalars are wrapped in one-element arrays so that arrays and single
                            // values can be mixed; the set logic itself is in
                            // ScriptUtils.intersect.
                            Serializable[] left;
                            if (values[0] instanceof Serializable[]) {
                                left = (Serializable[]) values[0];
                            } else {
                                left = new Serializable[1];
                                left[0] = values[0];
                            }
                            Serializable[] right;
                            if (values[1] instanceof Serializable[]) {
                                right = (Serializable[]) values[1];
                            } else {
                                right = new Serializable[1];
                                right[0] = values[1];
                            }
                            return ScriptUtils.intersect(left, right);
                        } else if (method.equals(ScriptInterpreter.EXCLUDE)) {
                            // Same wrapping as intersect, delegating to ScriptUtils.exclude.
                            Serializable[] left;
                            if (values[0] instanceof Serializable[]) {
                                left = (Serializable[]) values[0];
                            } else {
                                left = new Serializable[1];
                                left[0] = values[0];
                            }
                            Serializable[] right;
                            if (values[1] instanceof Serializable[]) {
                                right = (Serializable[]) values[1];
                            } else {
                                right = new Serializable[1];
                                right[0] = values[1];
                            }
                            return ScriptUtils.exclude(left, right);
                        } else if (method.equals(ScriptInterpreter.UNION)) {
                            // Same wrapping as intersect, delegating to ScriptUtils.union.
                            Serializable[] left;
                            if (values[0] instanceof Serializable[]) {
                                left = (Serializable[]) values[0];
                            } else {
                                left = new Serializable[1];
                                left[0] = values[0];
                            }
                            Serializable[] right;
                            if (values[1] instanceof Serializable[]) {
                                right = (Serializable[]) values[1];
                            } else {
                                right = new Serializable[1];
                                right[0] = values[1];
                            }
                            return ScriptUtils.union(left, right);
                        } else if (method.equals(ScriptInterpreter.ELEMENTAT)) {
                            // The position must be a Number; otherwise nothing is returned and the
                            // result is null. An out-of-range position throws and aborts.
                            Serializable[] array = valueOrVariable(values[0]);
                            // La fonction elementAt retourne le nème element de l'array

                            if (values[1] instanceof Number) {
                                return array[((Number) values[1]).intValue()];
                            }
                        } else if (method.equals(ScriptInterpreter.ADD_ELEMENT)) {
                            // La fonction addElement ajoute l'élément parmi les paramètres à une position spécifique dans l'array et met a jour le tableau dans le moteur
                            Serializable[] array = valueOrVariable(values[0]);
                            // Inserts one element, at the end by default or at the optional third
                            // argument: with {a,b}, addElement(v,"x",1) gives {a,x,b}. A position
                            // beyond the size throws and aborts.
                            Serializable[] toAdd = new Serializable[]{values[1]};
                            List<Serializable> resultList = new ArrayList<Serializable>();
                            Collections.addAll(resultList, array);
                            int position = array.length;
                            if (values.length > 2 && values[2] instanceof Number) {
                                position = ((Number) values[2]).intValue();
                            }

                            for (i = 0; i < toAdd.length; i++) {
                                resultList.add(position + i, toAdd[i]);
                            }

                            Serializable[] resultArray = resultList.toArray(new Serializable[0]);
                            if (!(values[0] instanceof Serializable[])) {
                                set(values[0].toString(), resultArray);
                            }
                            return resultArray;
                        } else if (method.equals(ScriptInterpreter.INDEX_OF)) {
                            // La fonction indexOf permet de rechercher un element dans une liste, il existe un paramètre optionnel pour définir une position de départ de recherche
                            Serializable[] array = valueOrVariable(values[0]);
                            // Compares with equals from the optional start position and returns
                            // the first matching index or -1. Values of different types never
                            // match, so the Long 2 does not equal the text "2".
                            int startPosition = 0;
                            if (values.length > 2 && values[2] instanceof Number) {
                                startPosition = ((Number) values[2]).intValue();
                            }
                            for (i = startPosition; i < array.length; i++) {
                                if (values[1] == null ? array[i] == null : values[1].equals(array[i])) {
                                    return i;
                                }
                            }
                            return -1;
                        } else if (method.equals(ScriptInterpreter.REPLACE_ELEMENT)) {
                            // Process substitueElement remplace un à plusieurs éléments d'une liste à une position défini en un à plusieurs éléments passés en arguments
                            Serializable[] array = valueOrVariable(values[0]);
                            // Overwrites consecutive elements from the optional position and keeps
                            // the length: {a,b,c,d} with replaceElement(v,["x","y"],1) gives
                            // {a,x,y,d}. If the replacement would run past the end, the array is
                            // returned unchanged and nothing is stored.
                            Serializable[] toReplace;
                            if (values[1] instanceof Serializable[]) {
                                toReplace = (Serializable[]) values[1];
                            } else {
                                toReplace = new Serializable[1];
                                toReplace[0] = values[1];
                            }
                            int replacePosition = 0;
                            if (values.length > 2 && values[2] instanceof Number) {
                                replacePosition = ((Number) values[2]).intValue();
                            }

                            // For example, with length 4, two items at position 3 would need 5
                            // slots, so the replacement is refused.
                            if (array.length < (toReplace.length + replacePosition)) {
                                System.out.println("Can't execute " + commandLine + " array.length (" + array.length + ") < toReplace.size()( " + toReplace.length + ") + replacePosition(" + replacePosition + ")");
                                return array;
                            }

                            Serializable[] dest = new Serializable[array.length];
                            for (i = 0; i < replacePosition; i++) {
                                dest[i] = array[i];
                            }
                            for (i = 0; i < toReplace.length; i++) {

                                dest[i + replacePosition] = toReplace[i];
                            }
                            for (i = replacePosition + toReplace.length; i < dest.length; i++) {
                                dest[i] = array[i];
                            }
                            if (!(values[0] instanceof Serializable[])) {
                                set(values[0].toString(), dest);
                            }
                            return dest;
                        } else if (method.equals(ScriptInterpreter.SUB_ARRAY)) {
                            // start is inclusive and end exclusive, both defaulting to 0.
                            // {a,b,c,d} with subArray(v,1,3) gives {b,c}; omitting end with a
                            // non-zero start makes subList throw and abort.
                            Serializable[] array = valueOrVariable(values[0]);
                            int start = 0;
                            if (values.length > 1 && values[1] instanceof Number) {
                                start = ((Number) values[1]).intValue();
                            }
                            int end = 0;
                            if (values.length > 2 && values[2] instanceof Number) {
                                end = ((Number) values[2]).intValue();
                            }
                            return Arrays.asList(array).subList(start, end).toArray(new Serializable[0]);
                        } else if (method.equals(ScriptInterpreter.GET_MODALITY)) {
                            // Looks the question up by name and returns getModality for the given
                            // code. An unknown question name throws NullPointerException and
                            // aborts.
                            EngineQuestion q = questions.get(values[0].toString());
                            return q.getModality(values[1].toString());
                        } else if (method.equals(ScriptInterpreter.GET_MODALITY_ID)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // The second argument is a Long position in the modality code list.
                            return q.getModalitiesCode().get(((Long) values[1]).intValue());
                        } else if (method.equals(ScriptInterpreter.GET_MODALITIES)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // Copies the modality texts into a String array.
                            String[] mods = new String[q.getModalitiesText().size()];
                            q.getModalitiesText().toArray(mods);
                            return mods;
                        } else if (method.equals(ScriptInterpreter.GET_MODALITIES_ID)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // Copies the modality codes into a String array.
                            String[] mods = new String[q.getModalitiesCode().size()];
                            q.getModalitiesCode().toArray(mods);
                            return mods;
                        } else if (method.equals(ScriptInterpreter.CLEAR_ANSWERS)) {
                            // A trailing '*' clears the answers of every question whose key starts
                            // with the rest, so "Q1*" covers Q1, Q10 and Q1_a. Without '*' only
                            // the named question is cleared, and an unknown name is ignored.
                            String questionName = values[0].toString();
                            if (questionName.endsWith("*")) {
                                Object[] keyArray = questions.keySet().toArray(new String[questions.size()]);
                                for (Object keyArrayItem : keyArray) {
                                    if (((String) keyArrayItem).startsWith(questionName.substring(0, questionName.length() - 1))) {
                                        EngineQuestion q = questions.get(keyArrayItem);
                                        answers.remove(q.getName());
                                    }
                                }
                            } else {
                                EngineQuestion q = questions.get(questionName);
                                if (q != null) {
                                    answers.remove(q.getName());
                                }
                            }
                        } else if (method.equals(ScriptInterpreter.CREATE_QUESTION)) {
                            // Registers a new question, replacing any with the same name; the type
                            // must be a Long. Stored case values for that name are replayed
                            // through saveAnswer, which also runs quota criteria. Malformed JSON
                            // is printed and skipped.
                            String name = values[0].toString();
                            String title = values[1].toString();
                            int type = ((Long) values[2]).intValue();
                            EngineQuestion question = new EngineQuestion(name, title, type);
                            questions.put(name, question);
                            for (EngineCaseValue caseValue : caseValues) {
                                if (caseValue.getQuestion().equals(name)) {
                                    try {
                                        JSONArray jsonAnswers = new JSONArray(caseValue.getAnswers());
                                        String[] stringAnswers = new String[jsonAnswers.length()];
                                        for (i = 0; i < jsonAnswers.length(); i++) {
                                            stringAnswers[i] = jsonAnswers.getString(i);
                                        }
                                        saveAnswer(question, stringAnswers);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                            // A question named AUDIOREC, in any letter case, becomes a
                            // media-record question whose answer is the recorder's URI.
                            if (name.equalsIgnoreCase("AUDIOREC")) {
                                question.setType(EngineQuestion.TYPE_MEDIA_RECORD);
                                question.putProperty("mediaType", "zip");
                                saveAnswer(question, this.audioRecorder.getUri());
                            }
                        } else if (method.equals(ScriptInterpreter.ADD_LAB)) {
                            // The label is stored with the current scriptIndex; unknown questions
                            // are ignored.
                            EngineQuestion q = questions.get(values[0].toString());
                            if (q != null) {
                                String label = values[1].toString();
                                q.addLabel(label, scriptIndex);
                            }
                        } else if (method.equals(ScriptInterpreter.ADD_PROP)) {
                            // The evaluated value is stored as it is (Long, Double, String or
                            // array); unknown questions are ignored.
                            EngineQuestion q = questions.get(values[0].toString());
                            if (q != null) {
                                String key = values[1].toString();
                                Serializable value = values[2];
                                q.putProperty(key, value);
                            }
                        } else if (method.equals(ScriptInterpreter.ADD_MEDIA)) {
                            // Unlike addLabel and addProperty, an unknown question here throws and
                            // aborts. The media type is the numeric second argument.
                            EngineQuestion q = questions.get(values[0].toString());
                            q.addMedia(((Number) values[1]).intValue(), values[2].toString());
                        } else if (method.equals(ScriptInterpreter.ADD_MOD)) {
                            // Three arguments add a modality without media. A fourth names an
                            // image, and a fifth, which must be a Long, is passed to the media as
                            // an int.
                            EngineQuestion q = questions.get(values[0].toString());
                            EngineMedia media = null;
                            if (values.length == 4) {
                                media = new EngineMedia(EngineMedia.TYPE_IMAGE, values[3].toString());
                            } else if (values.length == 5) {
                                media = new EngineMedia(EngineMedia.TYPE_IMAGE, values[3].toString(), ((Long) values[4]).intValue());
                            }
                            q.addModality(values[1].toString(), values[2].toString(), media);
                        } else if (method.equals(ScriptInterpreter.DEL_MOD)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // Removes the modality by code.
                            q.delModality(values[1].toString());
                        } else if (method.equals(ScriptInterpreter.SHUFFLE)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // An empty fixed list shuffles all modalities.
                            q.shuffle(new String[0]);
                        } else if (method.equals(ScriptInterpreter.ROTATE)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            q.rotate();
                        } else if (method.equals(ScriptInterpreter.FLIP)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            q.flip();
                        } else if (method.equals(ScriptInterpreter.SORT)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // The sort mode must be a Long.
                            q.sort(((Long) values[1]).intValue());
                        } else if (method.equals(ScriptInterpreter.SHUFFLE_WITH_FIXED)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // Only an array of fixed codes triggers the shuffle; any other second
                            // argument does nothing.
                            if (values[1] instanceof Serializable[]) {

                                q.shuffle((Serializable[]) values[1]);
                            }
                        } else if (method.equals(ScriptInterpreter.SET_MASK)) {
                            EngineQuestion q = questions.get(values[0].toString());
                            // The mask value must be a Long; the second argument passed is always
                            // "".
                            q.setMask(((Long) values[1]).intValue(), "");
                        } else if (method.equals(ScriptInterpreter.SHOW_QUESTION)) {
                            // True only when prepareQuestion posted something to the listeners;
                            // false while a grid or list is still collecting questions.
                            showingQuestion = prepareQuestion(values[0].toString());
                        } else if (method.equals(ScriptInterpreter.SHOW_ERROR)) {
                            // Sets the error text on the named question; an unknown name aborts.
                            showError(values[0].toString(), values[1].toString());
                        } else if (method.equals(ScriptInterpreter.PRINTLN)) {
                            // Arrays are printed element by element.
                            if (values[0] instanceof Serializable[]) {
                                System.out.println(Arrays.toString((Serializable[]) values[0]));
                            } else {
                                System.out.println(values[0].toString());
                            }
                        } else if (method.equals(ScriptInterpreter.ABORT)) {
                            // Only raises the flag; this method keeps going and returns null.
                            aborded = true;
                        } else if (method.equals(ScriptInterpreter.SET_TIME)) {
                            // Two-argument form: a date pattern using A for year and J for day,
                            // plus a time pattern using M for minute, joined with no separator.
                            // ("JJ/MM/AAAA"," HH:MM") gives "dd/MM/yyyy HH:mm".
                            String pattern;
                            if (values.length > 1) {
                                pattern = values[0].toString();
                                pattern = pattern.replace("A", "y");
                                pattern = pattern.replace("J", "d");
                                pattern += values[1].toString().replace("M", "m");

                                mDateFormat = new SimpleDateFormat(pattern);
                            } else {
                                // One-argument form: strftime-style tokens are mapped, so
                                // "%d/%m/%Y %H:%M" gives "dd/MM/yyyy H:mm". Letters that
                                // SimpleDateFormat does not accept make the constructor throw and
                                // abort.
                                pattern = values[0].toString();
                                pattern = pattern.replace("%d", "dd");
                                pattern = pattern.replace("%m", "MM");
                                pattern = pattern.replace("%Y", "yyyy");
                                pattern = pattern.replace("%I", "h");
                                pattern = pattern.replace("%H", "H");
                                pattern = pattern.replace("%M", "mm");
                                pattern = pattern.replace("%S", "ss");
                                pattern = pattern.replace("%p", "a");

                                mDateFormat = new SimpleDateFormat(pattern);
                            }
                        } else if (method.equals(ScriptInterpreter.ANSWER)) {
                            // The answer and the question are both looked up by the given key, and
                            // grid answers use the grid's inner type. Ranking entries "code%rank"
                            // are cut to the code, so "m2%1" gives "m2". Multiple answers return
                            // all values; numeric and other types return the single value,
                            // defaulting to "0" and "" respectively.
                            EngineAnswer answer = answers.get(values[0].toString());
                            if (answer != null) {
                                EngineQuestion question = questions.get(values[0].toString());
                                int type = question.getType();
                                if (type == EngineQuestion.TYPE_GRID) {
                                    type = question.gridType;
                                }
                                if (type == EngineQuestion.TYPE_RANKING) {
                                    List<String> answerValues = answer.getValues();
                                    List<String> answerMods = new ArrayList<String>();
                                    for (String answerValue : answerValues) {
                                        answerMods.add(answerValue.split("%")[0]);
                                    }
                                    return answerMods.toArray(new String[0]);
                                } else if (type == EngineQuestion.TYPE_MULTIPLE) {
                                    return answer.getValues().toArray(new Serializable[0]);
                                } else if (type == EngineQuestion.TYPE_NUMERIC) {
                                    return answer.getValue() != null ? answer.getValue() : "0";
                                } else {
                                    return answer.getValue() != null ? answer.getValue() : new String();
                                }
                            } else {
                                // No answer yet: numeric questions read "0", and anything else,
                                // including unknown names, reads "".
                                EngineQuestion question = questions.get(values[0].toString());
                                // Gestion par défaut des cellules numériques (qui ne remplissent pas les zéros)
                                if (question != null && question.getType() == EngineQuestion.TYPE_NUMERIC) {
                                    return "0";
                                } else {
                                    return new String();
                                }
                            }
                        } else if (method.equals(ScriptInterpreter.ANSWER_LABEL)) {
                            // Turns codes into labels. Default types return the first raw value;
                            // multiple and ranking return one label per value (ranking without its
                            // "%rank" part); unique returns the label of the first value. default
                            // is written first, but Java still dispatches to the matching case
                            // labels.
                            EngineAnswer answer = answers.get(values[0].toString());
                            if (answer != null) {
                                List<String> answerValues = answer.getValues();
                                switch (answer.getQuestion().getType() == EngineQuestion.TYPE_GRID ? answer.getQuestion().gridType : answer.getQuestion().getType()) {
                                    default:
                                        if (answerValues.size() > 0) {
                                            return answerValues.get(0);
                                        } else {
                                            return "";
                                        }
                                    case EngineQuestion.TYPE_MULTIPLE:
                                        String[] labels = new String[answerValues.size()];
                                        for (i = 0; i < answerValues.size(); i++) {
                                            labels[i] = answer.getQuestion().getModality(answerValues.get(i));
                                        }
                                        return labels;
                                    case EngineQuestion.TYPE_UNIQUE:
                                        if (answerValues.size() > 0) {
                                            return answer.getQuestion().getModality(answerValues.get(0).toString());
                                        } else {
                                            return "";
                                        }
                                    case EngineQuestion.TYPE_RANKING:
                                        labels = new String[answerValues.size()];
                                        for (i = 0; i < answerValues.size(); i++) {
                                            labels[i] = answer.getQuestion().getModality(answerValues.get(i).split("%")[0]);
                                        }
                                        return labels;
                                }
                            } else {
                                // No answer under that key: the name is handed to getAnswerLabels,
                                // as in "Q5_m2" or a prefix such as "Q5".
                                return getAnswerLabels(values[0].toString());
                            }
                        } else if (method.equals(ScriptInterpreter.ANSWER_INDEXES)) {
                            // Returns each value's position in the modality code list, or -1 for a
                            // code not in the list. Without an answer nothing is returned and the
                            // result is null.
                            EngineAnswer answer = answers.get(values[0].toString());
                            if (answer != null) {
                                List<String> answerValues = answer.getValues();
                                Long[] indexes = new Long[answerValues.size()];
                                for (i = 0; i < answerValues.size(); i++) {
                                    indexes[i] = (long) answer.getQuestion().getModalitiesCode()
                                            .indexOf(answerValues.get(i).split("%")[0]);
                                }
                                return indexes;
                            }
                        } else if (method.equals(ScriptInterpreter.START_TIME)) {
                            return startInterview;
                        } else if (method.equals(ScriptInterpreter.TIME_STRING)) {
                            // A Long is formatted as epoch milliseconds. Other values are first
                            // parsed as a Long, and text that does not parse is returned
                            // unchanged.
                            if (values[0] instanceof Long) {
                                return mDateFormat.format(values[0]);
                            } else {
                                try {
                                    return mDateFormat.format(Long.valueOf(values[0].toString()));
                                } catch (Exception e) {
                                    return values[0];
                                }
                            }
                        } else if (method.equals(ScriptInterpreter.HOUR)) {
                            // Takes an optional timestamp and defaults to now; asLong also falls
                            // back to now for unparsable values. HOUR_OF_DAY is 0 to 23 in the
                            // device time zone.
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values.length > 0 ? values[0] : null, new Date().getTime()));
                            return cal.get(Calendar.HOUR_OF_DAY);
                        } else if (method.equals(ScriptInterpreter.DAY)) {
                            // Day of the month, 1 to 31.
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values.length > 0 ? values[0] : null, new Date().getTime()));
                            return cal.get(Calendar.DAY_OF_MONTH);
                        } else if (method.equals(ScriptInterpreter.MONTH)) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values.length > 0 ? values[0] : null, new Date().getTime()));
                            // Calendar months start at 0, so January is returned as 1.
                            return (cal.get(Calendar.MONTH) + 1);
                        } else if (method.equals(ScriptInterpreter.YEAR)) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values.length > 0 ? values[0] : null, new Date().getTime()));
                            // Calendar year of the optional timestamp, defaulting to now.
                            return cal.get(Calendar.YEAR);
                        } else if (method.equals(ScriptInterpreter.MIN)) {
                            Number[] array;
                            if (values[0] instanceof Number[]) {
                                array = (Number[]) values[0];
                            } else if (values[0] instanceof Object[]) {
                                //Essai de parsing de l'array i en tableau de Number
                                array = new Number[((Object[]) values[0]).length];
                                for (i = 0; i < ((Object[]) values[0]).length; i++) {
                                    try {
                                        array[i] = Long.parseLong("" + ((Object[]) values[0])[i]);
                                    } catch (Exception e) {
                                        try {
                                            array[i] = Double.parseDouble("" + ((Object[]) values[0])[i]);
                                        } catch (Exception ee) {
                                            System.out.println(
                                                    "Impossible to convert a value to integer in min function:" + ((Object[]) values[0])[i]);
                                            return null;
                                        }

                                    }
                                }
                            } else {
                                return null;
                            }
                            Number min = Double.MAX_VALUE;
                            for (Number number : array) {
                                if (min.doubleValue() > number.doubleValue()) {
                                    min = number;
                                }
                            }
                            return min;
                        } else if (method.equals(ScriptInterpreter.MAX)) {
                            Number[] array;
                            if (values[0] instanceof Number[]) {
                                array = (Number[]) values[0];
                            } else if (values[0] instanceof Object[]) {
                                //Essai de parsing de l'array i en tableau de Number
                                array = new Number[((Object[]) values[0]).length];
                                for (i = 0; i < ((Object[]) values[0]).length; i++) {
                                    try {
                                        array[i] = Long.parseLong("" + ((Object[]) values[0])[i]);
                                    } catch (Exception e) {
                                        try {
                                            array[i] = Double.parseDouble("" + ((Object[]) values[0])[i]);
                                        } catch (Exception ee) {
                                            System.out.println(
                                                    "Impossible to convert a value to integer in min function:" + ((Object[]) values[0])[i]);
                                            return null;
                                        }

                                    }
                                }
                            } else {
                                return null;
                            }
                            Number max = -Double.MAX_VALUE;
                            for (Number number : array) {
                                if (max.doubleValue() < number.doubleValue()) {
                                    max = number;
                                }
                            }
                            return max;
                        } else if (method.equals(ScriptInterpreter.TIMESTAMP_TO_LANROLOR_DATE)) {
                            // Whole days between ScriptUtils.setDateToMidnight(timestamp) and
                            // ScriptUtils.getLanrolorStartDate(). The millisecond gap is divided
                            // by 86,400,000 and rounded, so a 172,800,000 ms gap gives 2 and a
                            // 23-hour gap still gives 1. A null or unparsable timestamp uses now.
                            return Math.round((Long.valueOf(ScriptUtils.setDateToMidnight(asLong(values[0], new Date().getTime())).getTimeInMillis() - ScriptUtils.getLanrolorStartDate().getTimeInMillis())) / 1000.0 / 60.0 / 60.0 / 24.0);
                        } else if (method.equals(ScriptInterpreter.TIMESTAMP_TO_LANROLOR_TIME)) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values[0], new Date().getTime()));
                            // Minutes since midnight: 14:30 gives 870.
                            return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
                        } else if (method.equals(ScriptInterpreter.DATE_TO_TIMESTAMP)) {
                            Long realTimeInMillis;
                            try {
                                // Inverse of timestampToLanrolorDate: day 1 is the start date plus
                                // 86,400,000 ms. Non-numeric input gives 0.
                                realTimeInMillis = Long.valueOf(Long.valueOf(values[0].toString()) * 24 * 60 * 60 * 1000) + ScriptUtils.getLanrolorStartDate().getTimeInMillis();
                            } catch (Exception e) {
                                realTimeInMillis = 0L;
                            }
                            return realTimeInMillis;
                        } else if (method.equals(ScriptInterpreter.TIME_TO_TIMESTAMP)) {
                            // Today's date at 00:00 plus the given minutes. Calendar is lenient by
                            // default, so 90 gives 01:30 today and 1500 gives 01:00 tomorrow;
                            // unparsable input counts as 0.
                            int value;
                            try {
                                value = Integer.valueOf(values[0].toString());
                            } catch (Exception e) {
                                value = 0;
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, value);
                            cal.set(Calendar.SECOND, 0);
                            cal.set(Calendar.MILLISECOND, 0);
                            return cal.getTimeInMillis();
                        } else if (method.equals(ScriptInterpreter.CREATE_TIMESTAMP)) {
                            // The arguments are year, month 1 to 12, day, hour, minute and second.
                            // Any bad or missing argument gives 0, the epoch.
                            Calendar cal = Calendar.getInstance();
                            try {
                                cal.set(Calendar.YEAR, Integer.valueOf(values[0].toString()));
                                cal.set(Calendar.MONTH, Integer.valueOf(values[1].toString()) - 1);
                                cal.set(Calendar.DAY_OF_MONTH, Integer.valueOf(values[2].toString()));
                                cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(values[3].toString()));
                                cal.set(Calendar.MINUTE, Integer.valueOf(values[4].toString()));
                                cal.set(Calendar.SECOND, Integer.valueOf(values[5].toString()));
                                cal.set(Calendar.MILLISECOND, Integer.valueOf(0));
                            } catch (Exception ex) {
                                cal = Calendar.getInstance();
                                cal.setTimeInMillis(0);
                            }
                            return cal.getTimeInMillis();
                        } else if (method.equals(ScriptInterpreter.MINUTE)) {
                            // Minute 0 to 59 of the optional timestamp, defaulting to now.
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values.length > 0 ? values[0] : null, new Date().getTime()));
                            return cal.get(Calendar.MINUTE);
                        } else if (method.equals(ScriptInterpreter.SECOND)) {
                            // Second 0 to 59, with the same defaulting.
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(asLong(values.length > 0 ? values[0] : null, new Date().getTime()));
                            return cal.get(Calendar.SECOND);
                        } else if (method.equals(ScriptInterpreter.CREATE_APPOINTMENT)) {
                            // The appointment request runs later on uiHandler's thread, but
                            // showingQuestion is set at once.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (EngineInterviewListener interviewListener : new
                                            HashSet<EngineInterviewListener>(mInterviewListeners)) {
                                        interviewListener.createAppointment();
                                    }
                                }
                            });
                            showingQuestion = true;
                        } else {
                            // Fallback for every other name: "<name>Impl" with the same argument
                            // count, so addDataSource(1,"f.csv") reaches addDataSourceImpl(Long,
                            // String). invoke throws when argument types do not match the
                            // parameters, which aborts; an unknown name quietly returns null.
                            String fName = method + "Impl";
                            Pair<String, Integer> key = new Pair<String, Integer>(fName, values.length);
                            if (methods.containsKey(key)) {
                                return (Serializable) methods.get(key).invoke(this, (Object[]) values);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure aborts the script and is printed with the line index. It is also sent to
            // the crash reporter together with the command and the survey title, version and id.
            aborded = true;
            System.out.println("CommandLine (" + scriptIndex + "):" + commandLine);
            e.printStackTrace();

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("line", commandLine);
            map.put("line number", "" + scriptIndex);
            map.put("survey name", survey.title);
            map.put("survey version", survey.version);
            map.put("survey id", "" + survey.id);
            BugSenseHandler.sendExceptionMap(map, e);
        }
        return result;
    }

    /**
     * Appends to the question's existing answer, or starts a new one. Array elements are converted
     * with toString, and a null value leaves the answer unchanged but still stores it. Unknown
     * question names are ignored, and unlike saveAnswer no quota criteria run.
     */
    public void addAnswer(String questionName, Serializable value) {
        EngineQuestion q = questions.get(questionName);
        if (q != null) {
            EngineAnswer a = answers.get(q.getName());
            if (a == null) {
                a = new EngineAnswer(q);
            }
            if (value instanceof Serializable[]) {
                Serializable[] arrayValues = (Serializable[]) value;
                String[] stringValues = new String[arrayValues.length];
                for (int i = 0; i < arrayValues.length; i++) {
                    stringValues[i] = arrayValues[i].toString();
                }
                a.addValue(stringValues);
            } else if (value != null) {
                a.addValue(new String[]{value.toString()});
            }
            answers.put(q.getName(), a);
        }
    }

    /**
     * A Long is used directly and anything else is parsed from its text. Integer 5 gives 5, but
     * Double 5.0 ("5.0") fails, prints the error and returns the default; null also gives the
     * default.
     */
    private Long asLong(Object value, Long defaultValue) {
        Long result = defaultValue;
        if (value instanceof Long) {
            result = (Long) value;
        } else if (value != null) {
            try {
                result = Long.valueOf(value.toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void addAnswerImpl(Serializable questionName, Serializable value) {
        addAnswer(questionName.toString(), value);
    }

    @Override
    public void addDataSourceImpl(Long dataSourceId, String url) {
        dataSourceFileNames.put(dataSourceId, url);
    }

    @Override
    public void createQueryImpl(Long queryId, Long dataSourceId, String queryString) {
        EngineQuery query = new EngineQuery();
        query.queryId = queryId;
        query.file = new EngineMedia(EngineMedia.TYPE_DATASOURCE,dataSourceFileNames.get(dataSourceId));
        query.query = queryString;
        queries.put(query.queryId, query);
    }

    @Override
    public void addDestinationQuestionImpl(Long queryId, String questionName, Long columnIndex, Boolean showId) {
        addDestinationQuestionImpl(queryId, questionName, columnIndex, showId, null);
    }

    @Override
    public void addDestinationQuestionImpl(Long queryId, String questionName, Long columnIndex, Boolean showId, String separator) {
        EngineQuery query = queries.get(queryId);
        EngineQuery.Destination dest = new EngineQuery.Destination();
        dest.columnIndex = columnIndex;
        dest.destinationQuestionName = questionName;
        dest.separator = separator;
        dest.showId = showId;
        dest.query = query;
        query.destinations.add(dest);
    }

    @Override
    public void executeQueryImpl(Long queryId) {
        // The executor receives this interpreter along with the query and the context.
        EngineQuery query = queries.get(queryId);
        QueryExecutor.execute(query, mContext, this);
    }

    /**
     * Déplace l'index du script vers un label, ou vers la dernière question
     * affichée pour "lanrolor-system-lastq"
     */
    public void gotoImpl(Serializable... values) {
        // "lanrolor-system-lastq", in any case, returns to the last shown question. A state saved on
        // the case takes priority; otherwise the in-memory back stack is popped.
        if (values[0] instanceof String && ((String) values[0]).equalsIgnoreCase("lanrolor-system-lastq")) {
            byte[] scriptStateBytes = itemCase.getSavedState();
            ScriptState scriptState = ScriptState.deserialize(scriptStateBytes);
            if (scriptState != null && scriptState.getIndexesBackStack() != null) {
                // This branch and the pop below store one less than the saved index, whereas a
                // label jump stores the label line itself.
                scriptIndex = scriptState.getLastQ() - 1;
                indexesBackStack = scriptState.getIndexesBackStack();
                setVarRevertsStack = scriptState.getSetVarRevertsStack();
                currentSetVarReverts = scriptState.getCurrentSetVarReverts();
                // On laisse la suite générer le grid ou la liste que l'on veut reprendre
                isFromBackAction = true;
                // Set saved state to null
                scriptState.setLastQ(0);
                // The saved back data is cleared and written back to the case, so the restored
                // state is used only once and the next lastq falls back to the in-memory stack.
                scriptState.setIndexesBackStack(null);
                scriptState.setSetVarRevertsStack(null);
                scriptState.setCurrentSetVarReverts(null);
                scriptStateBytes = scriptState.serialize();
                itemCase.setSavedState(scriptStateBytes);
                // Persists the cleared state.
                itemCase.update(mContext);
            } else if (indexesBackStack != null && indexesBackStack.size() > 0) { //Si aucun état sauvegardé on regarde si la stack n'est pas rempli
                // Nothing happens if the stack is empty or null.
                scriptIndex = indexesBackStack.pop() - 1;
            }
        } else {
            try {
                // The label keys are Strings, so a non-String label such as goto(5) never matches
                // and takes the not-found path.
                Integer index = labels.get(values[0]);
                if (index != null) {
                    scriptIndex = index;
                } else {
                    // An unknown label is logged and reported, and it aborts the script;
                    // scriptIndex is left unchanged.
                    Log.w(ScriptInterpreter.class.getSimpleName(), "Label : '" + values[0] + "' not found! aborting");
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("label", "" + values[0]);
                    map.put("line number", "" + scriptIndex);
                    if (survey != null) {
                        map.put("survey name", survey.title);
                        map.put("survey version", survey.version);
                        map.put("survey id", "" + survey.id);
                    }
                    BugSenseHandler.sendExceptionMap(map, new IllegalArgumentException("Label : '" + values[0] + "' not found!"));
                    aborded = true;

                }
            } catch (Exception e) {
                // Errors here, such as a null label (Hashtable.get rejects null), are printed
                // without aborting.
                System.out.println("Error in goto with label:" + values[0]);
                e.printStackTrace();
            }

        }
    }

    /**
     * A non-array is taken as a variable name whose value must be an array. An unset variable
     * gives "" and, like any other non-array value, makes the cast throw and abort the command.
     */
    private Serializable[] valueOrVariable(Serializable value) {
        Serializable[] array;
        if (value instanceof Serializable[]) {
            array = (Serializable[]) value;
        } else {
            array = (Serializable[]) get(value.toString());
        }
        return array;
    }

    /**
     * Booleans become 1 or 0, numbers their double value, and text that Double.valueOf rejects
     * becomes 0.
     */
    private double toFloat(Serializable value) {
        double d = 0;
        if (value instanceof Boolean) {
            if (((Boolean) value).booleanValue()) {
                d = 1;
            }
        } else if (value instanceof Number) {
            d = ((Number) value).doubleValue();
        } else {
            try {
                d = Double.valueOf(value.toString());
            } catch (Exception e) {
            }
        }
        return d;
    }

    protected void setQuota(Long stratumId, Boolean mustBeIncremented) {
        final EngineQuota quota = mQuotasMap.get(stratumId);

        // Unknown stratum ids are ignored.
        if (quota != null) {
            // The flag is stored even when false, but only true triggers the listener checks.
            quota.setMustBeIncremented(mustBeIncremented);

            if (mustBeIncremented) {
                // The check runs later on uiHandler's thread, so scriptIndex may change after the
                // command that requested it has returned.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EngineInterviewListener interviewListener : new HashSet<EngineInterviewListener>(mInterviewListeners)) {

                            // A listener that returns false reports the quota as full.
                            boolean isQuotaReached = !interviewListener.quotaIncrementRequested(quota);

                            if (isQuotaReached) {
                                // When scriptIndex is 0 the callback only clears canContinue and
                                // stops checking listeners.
                                if (scriptIndex == 0) {
                                    canContinue = false;
                                    break;
                                }
                                // The restart target is lblStartINTQT if present, else
                                // lblStartINT. With neither, canContinue is cleared and the next
                                // listener is asked.
                                Integer index = labels.get("lblStartINTQT");
                                if (index != null) {
                                    // showMessage is called only while canContinue is still true.
                                    if (canContinue) {
                                        interviewListener.showMessage();
                                    }
                                    // The old index is kept in tempPreviousQuestionIndex before
                                    // the jump.
                                    tempPreviousQuestionIndex = scriptIndex;
                                    scriptIndex = index;
                                } else {
                                    index = labels.get("lblStartINT");
                                    if (index == null) {
                                        canContinue = false;
                                        continue;
                                    }

                                    if (canContinue) {
                                        interviewListener.showMessage();
                                    }
                                    tempPreviousQuestionIndex = scriptIndex;
                                    scriptIndex = index;
                                }
                                // The first listener that reports a full quota ends the loop.
                                break;
                            }
                        }
                    }
                });
            }
        }
    }

    public boolean isValidEmailAddress(String emailAddress) {
        String expression = "^[\\w\\-]([\\.\\w\\-+])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.matches();
    }

    /**
     * Two lookups, chosen by '_'. "Q5_m2" reads the answer of Q5 and, for a ranking question,
     * returns the part after '%' of the entry whose code is m2, so "m2%3" gives "3"; other types
     * or no answer give an empty String array. A name without '_' collects the last label of each
     * answered question whose key starts with that name plus "_".
     */
    private Serializable getAnswerLabels(String questionId) {
        Serializable serializable;
        if (questionId.contains("_")) {
            String newQuestionId = questionId.split("_")[0];
            // Only the second '_' segment is used, so "Q5_m2_x" looks for m2.
            String modality = questionId.split("_")[1];
            EngineAnswer answer = answers.get(newQuestionId);
            if (answer != null) {
                switch (answer.getQuestion().getType()) {
                    default:
                        serializable = new String[0];
                        break;
                    case EngineQuestion.TYPE_RANKING:
                        for (String field : answer.getValues()) {
                            String[] modAndValue = field.split("%");
                            if (modAndValue[0].equals(modality)) {
                                return modAndValue[1];
                            }
                        }
                        serializable = new String[0];
                }
            } else {
                serializable = new String[0];
            }
        } else {
            Set<String> keys = answers.keySet();
            ArrayList<String> labels = new ArrayList<String>();
            for (String newQuestionId : keys) {
                if (newQuestionId.startsWith(questionId + "_")) {
                    EngineAnswer answer = answers.get(newQuestionId);
                    Vector<String> qLabels = answer.getQuestion().getLabels();
                    if (qLabels.size() > 0) {
                        labels.add(qLabels.get(qLabels.size() - 1));
                    }
                }
            }
            serializable = labels.toArray(new String[0]);
        }
        return serializable;
    }

    /*
     * Types de paramètres : 0 chaîne, 1 nombre entier, 2 nombre à virgule,
     * 3 expression booléenne, 4 fonction ou variable, 5 tableau, 6 booléen
     */
    private static void parseParameters(String parametersString, ArrayList<EngineParameter> parameters) {
        // Splits on ',' outside quotes, brackets and parentheses, and types each piece by its
        // first significant character. Every piece ends in addParameter.
        StringBuffer currentParameter = new StringBuffer();
        // -1 means untyped. The first significant character fixes the type, and addParameter types
        // any piece still untyped.
        int currentType = -1;
        boolean inString = false;
        boolean inArray = false;
        // Parenthesis depth, so that commas inside nested calls do not split.
        int bracketOpenned = 0;
        int backSlashCount = 0;
        for (int currentPosition = 0; currentPosition < parametersString.length(); currentPosition++) {
            char currentChar = parametersString.charAt(currentPosition);
            // Si le caractère courant est " et que le nombre d'anti-slash est
            // pair on commence ou on termine
            if (currentChar == '"' && backSlashCount % 2 == 0) {
                // si le premier caractère est " et que l'on est pas déjà dans
                // dans une chaine
                // on ajoute le caractère sinon on ne l'ajoute pas
                if (currentParameter.length() == 0 && currentType == -1) {
                    // A leading quote marks a string and is not kept, and its closing quote is
                    // dropped too. Quotes inside other pieces, as in f("a"), are kept for the
                    // nested parse.
                    currentType = EngineParameter.TYPE_STRING;
                } else if (currentType != EngineParameter.TYPE_STRING) {
                    currentParameter.append(currentChar);
                }
                // On commence ou l'on sort d'une chaine
                if (!inString) {
                    inString = true;
                } else {
                    inString = false;
                }
                backSlashCount = 0;
            } else if (currentChar == '\\') {
                // The backslash is kept here and unescaped in addParameter. An odd number of
                // backslashes before a quote makes that quote literal text.
                currentParameter.append(currentChar);
                backSlashCount++;
            } else if ((currentChar == '[' || currentChar == ']') && !inString) {
                if (currentParameter.length() == 0 && currentType == -1) {
                    // A leading '[' marks an array literal. Commas inside the brackets do not
                    // split, and the brackets are kept so that addParameter can strip them.
                    currentType = EngineParameter.TYPE_ARRAY;
                }
                currentParameter.append(currentChar);
                if (!inArray) {
                    inArray = true;
                } else {
                    inArray = false;
                }
                backSlashCount = 0;
                // Si c'est une ( et que l'on a pas commencé par une chaine ou une
                // fonction
            } else if ((currentChar == '(' || currentChar == ')') && !inString) {
                if (currentParameter.length() == 0 && currentType == -1) {
                    // A leading '(' marks a condition such as "(a==1)", which isTrue evaluates
                    // later.
                    currentType = EngineParameter.TYPE_CONDITION;
                }
                if (currentChar == '(') {
                    bracketOpenned++;
                }
                if (currentChar == ')') {
                    bracketOpenned--;
                }
                currentParameter.append(currentChar);
                backSlashCount = 0;
                // Si le paramètre est un nombre à virgule et que l'on est pas dans une
                // parenthèse pour échapper une fonction
            } else if (currentChar == '.' && !inString && !inArray && currentType == -1 && bracketOpenned == 0) {
                currentParameter.append(currentChar);
                currentType = EngineParameter.TYPE_DOUBLE;
                backSlashCount = 0;
                // Si nous sommes à la fin d'un paramètre
            } else if (currentChar == ',' && !inString && !inArray && bracketOpenned == 0) {
                addParameter(currentType, currentParameter, parameters);
                currentParameter = new StringBuffer();
                backSlashCount = 0;
                currentType = -1;
            } else {
                currentParameter.append(currentChar);
                backSlashCount = 0;
            }

            // The last piece is flushed on the final character, so an empty string yields no
            // parameters.
            if (currentPosition == parametersString.length() - 1) {
                addParameter(currentType, currentParameter, parameters);
            }
        }

    }

    private static void addParameter(int currentType, StringBuffer currentParameter, ArrayList<EngineParameter> parameters) {
        // Gestion du type numérique si aucun n'est déjà déterminé
        String parameterString = currentParameter.toString();
        // Untyped pieces: "T" and "F" become Booleans, integer text becomes a Long, and everything
        // else, including calls like get(v) and bare words, becomes TYPE_METHOD to be executed.
        if (currentType == -1) {
            try {
                // Test si c'est un boolean
                if (parameterString.equals("T") || parameterString.equals("F")) {
                    currentType = EngineParameter.TYPE_BOOLEAN;
                } else {
                    Long.parseLong(currentParameter.toString());
                    currentType = EngineParameter.TYPE_LONG;
                }
            } catch (Exception e) {
                currentType = EngineParameter.TYPE_METHOD;
            }
        }
        Serializable parameter = null;
        switch (currentType) {
            case EngineParameter.TYPE_BOOLEAN:
                parameter = parameterString.equals("T");
                break;
            case EngineParameter.TYPE_LONG:
                parameter = Long.parseLong(parameterString);
                break;
            case EngineParameter.TYPE_DOUBLE:
                parameter = Double.parseDouble(parameterString);
                break;
            case EngineParameter.TYPE_STRING:
            case EngineParameter.TYPE_METHOD:
            case EngineParameter.TYPE_CONDITION:
                // Remplacement des anti-slash en displicativ
                parameter = parameterString.replace("\\\\", "\\").replace("\\\"", "\'");
                break;
            case EngineParameter.TYPE_ARRAY:
                // On reparse la chaine et on la met dans un tableau a la fin on
                // transforme tout ça en juste une value
                ArrayList<EngineParameter> values = new ArrayList<EngineParameter>();
                // The bracketed text is parsed again and each element's getStringValue is stored,
                // not its typed value.
                parseParameters(parameterString.substring(1, parameterString.length() - 1), values);
                Serializable[] arrayValues = new Serializable[values.size()];
                for (int i = 0; i < values.size(); i++) {
                    arrayValues[i] = values.get(i).getStringValue();
                }
                parameter = arrayValues;
                break;
        }
        // The piece is recorded with its final type.
        parameters.add(new EngineParameter(currentType, parameter));
    }

    private void showError(String questionName, String message) {
        EngineQuestion questionInError = questions.get(questionName);
        // An unknown question name throws NullPointerException, which the caller turns into an
        // abort.
        questionInError.setErrorMessage(message);
    }

    public static boolean isLarge(Context context) {
        // The screen size bits are compared with LARGE, so both large and xlarge screens count.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Decides whether a question is shown now or held in a grid or list being built, and returns
     * true only after calling showQuestion. Questions whose event property is gridStart/gridEnd or
     * listStart/listEnd open and close containers, and on smaller screens only numeric and grid
     * questions join grids.
     */
    private boolean prepareQuestion(String questionName) {
        String event;
        // An unknown name leaves null here, and the next call on it throws, aborting through
        // executeCommand.
        currentQuestion = questions.get(questionName);

        // Large screens let any question type join a grid.
        boolean manageGrid = isLarge(mContext);

        // After a back jump each call to revertVars drops one undo frame, subquestion count minus
        // one in all: a question with three subquestions drops two frames.
        if (isFromBackAction) {
            //Undo all but last variables declarations in the current question
            for (int i = 0; i < currentQuestion.getSubquestions().size() - 1; i++) {
                revertVars();
            }
        }

        // Normal entry closes the current undo frame and starts a new one, so each prepared
        // question owns one frame. After a back jump the restored frame is kept instead.
        if (!isFromBackAction) {
            setVarRevertsStack.add(currentSetVarReverts);
            currentSetVarReverts = new Stack<EngineSetVarRevert>();
        }
        isFromBackAction = false;

        // Gestion du looping des grades et lists
        // 1001 : grille, 1002 : liste
        event = currentQuestion.getProperty("event");
        // gridStart turns the question itself into the grid container. Its own type goes into
        // gridType if that is not set yet, its type becomes TYPE_GRID, and it becomes its own
        // first subquestion; nothing is shown yet.
        if ("gridStart".equals(event) && (manageGrid || currentQuestion.getType() == EngineQuestion.TYPE_NUMERIC || currentQuestion.getType() == EngineQuestion.TYPE_GRID)) {
            lastQ = scriptIndex;
            currentGrid = currentQuestion;
            if (currentGrid.gridType == -1) {
                currentGrid.gridType = currentQuestion.getType();
            }
            currentGrid.mProperties = currentQuestion.mProperties;
            currentGrid.resetSubquestions(); // Reset our subquestions
            currentGrid.setType(EngineQuestion.TYPE_GRID);
            currentGrid.addSubquestion(currentQuestion);
            currentGrid.setStartIndex(scriptIndex);
        } else {
            // While a grid is open, eligible questions are appended. gridEnd shows the whole grid,
            // and the answers entry is created under the ending question's name.
            if (currentGrid != null && (manageGrid || currentQuestion.getType() == EngineQuestion.TYPE_NUMERIC || currentQuestion.getType() == EngineQuestion.TYPE_GRID)) {
                currentGrid.addSubquestion(currentQuestion);
                if ("gridEnd".equals(event)) {
                    currentQuestion = currentGrid;
                    currentGrid = null;
                    showQuestion(questionName);
                    return true;
                }
            } else {
                // listStart builds a separate container that copies the name, title and type. It
                // is registered under name + "#!LIST" so that a later listEnd search finds it
                // among the questions.
                if ("listStart".equals(event)) {
                    lastQ = scriptIndex;
                    currentQuestionList = new EngineQuestion(currentQuestion.getName(), currentQuestion.getTitle(),
                            currentQuestion.getType());
                    currentQuestionList.resetSubquestions(); // Reset our subquestions
                    currentQuestionList.setType(EngineQuestion.TYPE_QUESTION_LIST);
                    currentQuestionList.addSubquestion(currentQuestion);
                    currentQuestionList.setStartIndex(scriptIndex);
                    questions.put(currentQuestionList.getName() + "#!LIST", currentQuestionList);
                } else {
                    if (currentQuestionList == null) {
                        // True unless this is an eligible gridEnd question arriving while no grid
                        // is open.
                        if ((!manageGrid && currentQuestion.getType() != EngineQuestion.TYPE_NUMERIC && currentQuestion.getType() != EngineQuestion.TYPE_GRID) || !"gridEnd".equals(event)) {
                            // listEnd with no list open shows the first list container, in
                            // Hashtable order, whose subquestions include this question, or the
                            // question alone if none does.
                            if ("listEnd".equals(event)) {
                                Iterator<EngineQuestion> iterator = questions.values().iterator();
                                EngineQuestion question;
                                while (iterator.hasNext()) {
                                    question = iterator.next();
                                    Log.d(TAG, "Question " + question.getName() + " type " + question.getType());
                                    if (question.getType() == EngineQuestion.TYPE_QUESTION_LIST && question.getSubquestions().contains(currentQuestion)) {
                                        currentQuestion = question;
                                        showQuestion(questionName);
                                        return true;
                                    }
                                }
                                Log.w(TAG, "Could not find list for " + currentQuestion.getName());
                                showQuestion(questionName);
                                return true;
                            }
                            // A stand-alone question: lastQ is recorded and the question is shown
                            // at once.
                            lastQ = scriptIndex;
                            showQuestion(questionName);
                            return true;
                        } else {
                            // An eligible gridEnd with no grid open shows the first existing grid
                            // containing this question, or the question alone.
                            Iterator<EngineQuestion> iterator = questions.values().iterator();
                            EngineQuestion question;
                            while (iterator.hasNext()) {
                                question = iterator.next();
                                if (question.getType() == EngineQuestion.TYPE_GRID && question.getSubquestions().contains(currentQuestion)) {
                                    currentQuestion = question;
                                    showQuestion(questionName);
                                    return true;
                                }
                            }
                            Log.w(TAG, "Could not find grid for " + currentQuestion.getName());
                            showQuestion(questionName);
                            return true;
                        }
                    } else {
                        // While a list is open every question is appended; only listEnd shows the
                        // list.
                        currentQuestionList.addSubquestion(currentQuestion);
                        if ("listEnd".equals(event)) {
                            currentQuestion = currentQuestionList;
                            currentQuestionList = null;
                            showQuestion(questionName);
                            return true;
                        }
                    }
                }
            }
        }

        // The question was absorbed into an open grid or list, so nothing was posted.
        return false;
    }

    protected void revertVars() {
        // Pops the newest frame, makes it current and undoes its entries newest first, so the
        // oldest value wins. With x unset, set x=1 then set x=2 leave DELETE x and UNDO x to 1;
        // replay puts 1 back and then removes x. An empty stack throws EmptyStackException, and
        // afterwards currentSetVarReverts is the emptied frame.
        currentSetVarReverts = setVarRevertsStack.pop();
        while (currentSetVarReverts.size() > 0) {
            EngineSetVarRevert revert = currentSetVarReverts.pop();
            // 0 : on remet l'ancienne valeur, 1 : on supprime la variable
            switch (revert.getType()) {
                case EngineSetVarRevert.UNDO:
                    variables.put(revert.getName(), revert.getValue());
                    break;
                case EngineSetVarRevert.DELETE:
                    variables.remove(revert.getName());
                    break;
            }
        }
    }

    public void addQuestion(EngineQuestion q) {
        // A question with the same name is replaced.
        questions.put(q.getName(), q);
    }

    private void showQuestion(String questionName) {
        // Chapter titles get no answer entry. Other questions get an empty entry only if none
        // exists, so earlier answers are kept.
        if (currentQuestion.getType() != EngineQuestion.TYPE_CHAPTER_TITLE) {
            EngineAnswer a = answers.get(questionName);
            if (a == null) {
                answers.put(questionName, new EngineAnswer(currentQuestion));
            }
        }
        currentQuestion.setScriptIndex(scriptIndex);
        // The runnable reads currentQuestion when it runs, not when it is posted, so listeners
        // receive whatever question is current by the time the UI thread gets to it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EngineInterviewListener interviewListener : new HashSet<EngineInterviewListener>(mInterviewListeners)) {
                    interviewListener.showQuestion(currentQuestion);
                }
            }
        });
    }

    public void saveAnswer(String... value) {
        // Replaces, rather than appends to, the answer of currentQuestion, then runs the matching
        // quota criteria.
        EngineAnswer a = new EngineAnswer(currentQuestion);
        a.addValue(value);
        answers.put(currentQuestion.getName(), a);
        checkQuotas(currentQuestion);
    }

    public void saveAnswer(EngineQuestion question, String... value) {
        // Same for an explicit question; createQuestion uses it to replay stored values.
        EngineAnswer a = new EngineAnswer(question);
        a.addValue(value);
        answers.put(question.getName(), a);
        checkQuotas(question);
    }

    protected void checkQuotas(final EngineQuestion question) {
        // Each quota whose question list names this question runs its criterion script as a single
        // command through executeCommand, without splitting on ';'.
        Collection<EngineQuota> quotas = mQuotasMap.values();
        ArrayList<String> questionsName;
        for (EngineQuota quota : quotas) {
            questionsName = quota.getQuestionsName();
            if (questionsName.contains(question.getName())) {
                executeCommand(quota.getCriterionScript());
            }
        }
    }

    public EngineAnswer getAnswer(String questionId) {
        // Keyed by answer name; null when none exists.
        return answers.get(questionId);
    }

    /***
     * Fonction de lecture des stats permettant de retourner la bonne stats
     * suivant le bon type
     */
    private Integer readStat(String variableName) {
        // Delegates to the survey, using the key built by get_stat.
        return survey.readStat(variableName);
    }

    /***
     * Fonction d'ecriture des stats prenant la bonne stats comme paramètre
     */
    private void setStat(String variableName) {
        // Delegates to survey.add with the key built by set_stat.
        survey.add(variableName);
    }


    private boolean isTrue(String condition) throws Exception {
        // Reduces the condition in passes over a token list until one "true" or "false" is left.
        // checkElement turns comparisons into booleans and either unwraps a parenthesised token or
        // splits it into operator, left and right, in prefix order. An operator followed by two
        // booleans is replaced by its result.
        boolean result = false;
        ArrayList<String> elements = new ArrayList<String>();
        elements.add(condition);
        while (elements.size() > 0) {
            String firstElement = elements.get(0);
            // Traced: "(A==1)&&(B==2)" becomes [&&, (A==1), (B==2)], then [&&, A==1, B==2]. If
            // only the first comparison holds it becomes [&&, true, false], then [false], and this
            // branch returns false.
            if (elements.size() == 1 && isBooleanString(firstElement)) {
                result = Boolean.parseBoolean(firstElement);
                elements.clear();
            } else {
                ArrayList<String> tmpElements = new ArrayList<String>();
                for (int i = 0; i < elements.size(); i++) {
                    String element = elements.get(i);
                    if (element.equals("&&") || element.equals("||")) {
                        // The two tokens after the operator must exist; a trailing operator throws
                        // IndexOutOfBoundsException.
                        String left = elements.get(i + 1);
                        String right = elements.get(i + 2);
                        if (isBooleanString(left) && isBooleanString(right)) {
                            boolean boolLeft = Boolean.valueOf(left);
                            boolean boolRight = Boolean.valueOf(right);
                            if (element.equals("&&")) {
                                tmpElements.add(Boolean.toString(boolLeft && boolRight));
                            } else if (element.equals("||")) {
                                tmpElements.add(Boolean.toString(boolLeft || boolRight));
                            } else {
                                tmpElements.add(Boolean.toString(false));
                            }
                            // Both operands are consumed together with the operator.
                            i = i + 2;
                        } else {
                            // When the operands are not yet booleans, only the operator is copied,
                            // and the operands are reduced as ordinary tokens in this same pass.
                            tmpElements.add(element);
                        }
                    } else {
                        if (isBooleanString(element)) {
                            tmpElements.add(element);
                        } else {
                            // Comparisons and parenthesised groups are expanded by checkElement.
                            checkElement(element, tmpElements);
                        }
                    }
                }
                elements.clear();
                elements.addAll(tmpElements);
            }
        }
        return result;
    }

    private boolean isBooleanString(String value) {
        // Only the exact lowercase texts "true" and "false" count.
        return (value.equals(Boolean.toString(true)) || value.equals(Boolean.toString(false)));
    }

    private void checkElement(String element, ArrayList<String> elements) {
        if (element.charAt(0) != '(') {
            // A comparison is split at the index ScriptUtils.getComparatorIndex returns, and the
            // comparator is the two characters there. In X==Y the comparator is "==", with X and Y
            // as the sides.
            int pos = ScriptUtils.getComparatorIndex(element);
            String comparator = element.substring(pos, pos + 2);
            String valueLeft = element.substring(0, pos);
            String valueRight = element.substring(pos + 2, element.length());
            // Each side is parsed as a parameter. A call is executed and its first string element
            // used, a literal is compared by its string value, and ScriptUtils.compare decides.
            ArrayList<EngineParameter> paramsLeft = new ArrayList<EngineParameter>();
            parseParameters(valueLeft, paramsLeft);
            ArrayList<EngineParameter> paramsRight = new ArrayList<EngineParameter>();
            parseParameters(valueRight, paramsRight);
            String dataLeft;
            if (paramsLeft.get(0).getType() == EngineParameter.TYPE_METHOD) {
                dataLeft = executeCommandAsStringArray(paramsLeft.get(0).getStringValue())[0];
            } else {
                dataLeft = paramsLeft.get(0).getStringValue();
            }
            String dataRight;
            if (paramsRight.get(0).getType() == EngineParameter.TYPE_METHOD) {
                dataRight = executeCommandAsStringArray(paramsRight.get(0).getStringValue())[0];
            } else {
                dataRight = paramsRight.get(0).getStringValue();
            }
            elements.add(Boolean.toString(ScriptUtils.compare(comparator, dataLeft, dataRight)));
        } else {
            // Finds the ')' that matches the leading '(' by jumping to the next '(' or ')' and
            // tracking depth. When no parenthesis is left, pos becomes Integer.MAX_VALUE and
            // charAt throws, ending the condition with an exception.
            int level = 1;
            int pos = 0;
            while (level != 0) {
                int indexOpen = element.indexOf('(', pos + 1);
                if (indexOpen == -1) {
                    indexOpen = Integer.MAX_VALUE;
                }

                int indexClose = element.indexOf(')', pos + 1);
                if (indexClose == -1) {
                    indexClose = Integer.MAX_VALUE;
                }
                pos = Math.min(indexOpen, indexClose);
                if (element.charAt(pos) == '(') {
                    level++;
                } else if (element.charAt(pos) == ')') {
                    level--;
                }
            }

            // The whole token is wrapped, so only the outer parentheses are removed; "((a==1))"
            // loses one pair per pass.
            if (pos == element.length() - 1) {
                elements.add(element.substring(1, pos));
            } else {
                // Otherwise the token is split at the matching ')': the two characters after it
                // are the operator and the rest is the right side, so no spaces may surround the
                // operator. Pushing the operator first lets the next pass see it followed by its
                // operands, so "(a==1)||(b==2)" gives [||, (a==1), (b==2)].
                String left = element.substring(0, pos + 1);
                String right = element.substring(pos + 3, element.length());
                String operator = element.substring(pos + 1, pos + 3);
                elements.add(operator);
                elements.add(left);
                elements.add(right);
            }
        }
    }
}
