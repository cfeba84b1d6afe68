package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter and the global script variables.
 *
 * A script is a UTF-8 text file under /script/, one command a line. Words are separated by blanks;
 * a word in double quotes may hold blanks. Blank lines and lines starting with # are skipped.
 *
 *   set NAME VALUE              the global variable NAME takes VALUE
 *   add NAME VALUE              NAME takes NAME + VALUE (ints)
 *   call CODE ARG ... [-> NAME] runs the canvas function CODE (GameCanvas.invokeFunction) with
 *                               the ARGs; "-> NAME" keeps its return value in NAME (0 if none)
 *   if VALUE OP VALUE goto LABEL  OP is == != < > <= >=; jumps when true
 *   goto LABEL                  jumps to the line "label LABEL"
 *   label LABEL
 *   end                         ends the script (so does the last line)
 *
 * A VALUE is an int (12, -1), true or false, "text" or a bare word (text), $NAME (the value of a
 * variable; an unset one is 0), or a list [VALUE VALUE ...]. Ints and booleans compare as numbers
 * (true is 1), other values as text. Only int variables are saved with the game.
 *
 * Example:
 *   call 44 "Go on?" ["yes" "no"] false
 *   call 45 -> answer
 *   if $answer == 1 goto stop
 *   set ST 103
 *   label stop
 *   end
 *
 * runScript starts the script in a thread of its own and sets the run flag to 1, which makes the
 * game loop sleep. A canvas function that needs frames to finish (a dialog, a pan, a move) calls
 * refresh(): the flag goes to 2 and the script waits after that call until the canvas calls
 * onEvent(). At the end the flag goes to 3 (no script).
 */
public class Registry implements Runnable {

    /**
     * The global script variables: name to Variable.
     */
    public static Hashtable variables = new Hashtable();

    private GameCallback callback;
    private String path;
    private Vector lines;
    private Vector lineNumbers;
    private Hashtable labels;
    private Thread thread;
    private boolean waiting;

    public Registry(GameCallback callback) {
        this.callback = callback;
    }

    public static Variable getVariable(String name) {
        Variable value = (Variable) variables.get(name);
        return value == null ? new IntVariable(0) : value;
    }

    public static void setVariable(String name, Variable value) {
        if (value == null)
            variables.remove(name);
        else
            variables.put(name, value);
    }

    /**
     * Name and value pairs of the int variables: {name0, value0, name1, value1, ...}.
     */
    public static Object[] getVariableEntries() {
        Vector pairs = new Vector();
        for (Enumeration keys = variables.keys(); keys.hasMoreElements();) {
            String name = (String) keys.nextElement();
            Object value = variables.get(name);
            if (value instanceof IntVariable) {
                pairs.addElement(name);
                pairs.addElement(value);
            }
        }
        Object[] entries = new Object[pairs.size()];
        pairs.copyInto(entries);
        return entries;
    }

    /**
     * Takes the next argument off the front of args.
     */
    public static Variable readObject(Vector args) {
        if (args.size() == 0)
            throw new IllegalArgumentException("Missing script argument");
        Variable value = (Variable) args.elementAt(0);
        args.removeElementAt(0);
        return value;
    }

    public static int readInt(Vector args) {
        return toInt(readObject(args));
    }

    public static String readString(Vector args) {
        Variable value = readObject(args);
        return value == null ? null : value.asString();
    }

    public static boolean readBoolean(Vector args) {
        Variable value = readObject(args);
        if (value instanceof BoolValue)
            return ((BoolValue) value).getBoolean();
        if (value instanceof TextItem)
            return new BoolValue(((TextItem) value).getText()).getBoolean();
        return toInt(value) != 0;
    }

    private static int toInt(Variable value) {
        if (value instanceof BoolValue)
            return ((BoolValue) value).getBoolean() ? 1 : 0;
        if (value instanceof TextItem)
            return Integer.parseInt(((TextItem) value).getText().trim());
        return value == null ? 0 : value.getValue();
    }

    /**
     * Loads the script at path (e.g. "/script/start.s") and runs it in a thread of its own. A
     * missing or unreadable file is reported and leaves the run flag as it is.
     */
    public void runScript(String path) {
        if (!load(path))
            return;
        waiting = false;
        callback.setRunFlag((byte) 1);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Makes the running script wait after the current canvas function until onEvent(). Does
     * nothing unless a script is executing (run flag 1).
     */
    public synchronized void refresh() {
        if (thread != null && callback.getRunFlag() == 1) {
            waiting = true;
            callback.setRunFlag((byte) 2);
        }
    }

    /**
     * Lets the waiting script go on; does nothing when no script waits.
     */
    public synchronized void onEvent() {
        if (waiting) {
            waiting = false;
            callback.setRunFlag((byte) 1);
            notifyAll();
        }
    }

    public void run() {
        int pc = 0;
        try {
            while (pc < lines.size()) {
                String[] words = (String[]) lines.elementAt(pc);
                pc++;
                String command = words[0];
                if (command.equals("end")) {
                    break;
                } else if (command.equals("label")) {
                    continue;
                } else if (command.equals("set")) {
                    need(words, 3);
                    setVariable(words[1], parseValue(words, 2, new int[1]));
                } else if (command.equals("add")) {
                    need(words, 3);
                    setVariable(words[1], new IntVariable(toInt(getVariable(words[1]))
                            + toInt(parseValue(words, 2, new int[1]))));
                } else if (command.equals("goto")) {
                    need(words, 2);
                    pc = jump(words[1]);
                } else if (command.equals("if")) {
                    need(words, 6);
                    int[] at = new int[] { 1 };
                    Variable left = parseValue(words, at[0], at);
                    String op = words[at[0]++];
                    Variable right = parseValue(words, at[0], at);
                    if (at[0] + 1 >= words.length || !words[at[0]].equals("goto"))
                        throw new IllegalArgumentException("if needs goto LABEL");
                    if (compare(left, op, right))
                        pc = jump(words[at[0] + 1]);
                } else if (command.equals("call")) {
                    need(words, 2);
                    int[] at = new int[] { 1 };
                    int code = toInt(parseValue(words, 1, at));
                    Vector args = new Vector();
                    String target = null;
                    while (at[0] < words.length) {
                        if (words[at[0]].equals("->") && at[0] + 1 < words.length) {
                            target = words[at[0] + 1];
                            break;
                        }
                        args.addElement(parseValue(words, at[0], at));
                    }
                    Variable result = callback.invokeFunction(args, code);
                    if (target != null)
                        setVariable(target, result == null ? new IntVariable(0) : result);
                    synchronized (this) {
                        while (waiting)
                            wait();
                    }
                } else {
                    throw new IllegalArgumentException("Unknown command " + command);
                }
            }
        } catch (Throwable t) {
            System.out.println("Script " + path + " line "
                    + (pc > 0 ? lineNumbers.elementAt(pc - 1) : (Object) "?") + ": " + t);
            t.printStackTrace();
        }
        synchronized (this) {
            waiting = false;
            thread = null;
        }
        callback.setRunFlag((byte) 3);
    }

    private static void need(String[] words, int count) {
        if (words.length < count)
            throw new IllegalArgumentException(words[0] + " needs " + (count - 1) + " words");
    }

    private int jump(String label) {
        Integer index = (Integer) labels.get(label);
        if (index == null)
            throw new IllegalArgumentException("No label " + label);
        return index.intValue();
    }

    private static boolean compare(Variable left, String op, Variable right) {
        int result;
        if ((left instanceof TextItem || left instanceof Banner)
                || (right instanceof TextItem || right instanceof Banner)) {
            String a = left == null ? "" : left.asString();
            String b = right == null ? "" : right.asString();
            if (op.equals("=="))
                return a.equals(b);
            if (op.equals("!="))
                return !a.equals(b);
            result = a.compareTo(b);
        } else {
            result = toInt(left) - toInt(right);
        }
        if (op.equals("=="))
            return result == 0;
        if (op.equals("!="))
            return result != 0;
        if (op.equals("<"))
            return result < 0;
        if (op.equals(">"))
            return result > 0;
        if (op.equals("<="))
            return result <= 0;
        if (op.equals(">="))
            return result >= 0;
        throw new IllegalArgumentException("Unknown operator " + op);
    }

    /**
     * Reads the value starting at words[index]; at[0] is set to the index after it. A word that
     * came in double quotes starts with '"' here (see split).
     */
    private static Variable parseValue(String[] words, int index, int[] at) {
        if (index >= words.length)
            throw new IllegalArgumentException("Missing value");
        String word = words[index];
        at[0] = index + 1;
        if (word.equals("[")) {
            Banner list = new Banner();
            while (at[0] < words.length && !words[at[0]].equals("]"))
                list.add(parseValue(words, at[0], at));
            if (at[0] >= words.length)
                throw new IllegalArgumentException("Missing ]");
            at[0]++;
            return list;
        }
        if (word.charAt(0) == '"')
            return new TextItem(word.substring(1));
        if (word.charAt(0) == '$')
            return getVariable(word.substring(1));
        if (BoolValue.isBooleanString(word))
            return new BoolValue(word);
        if (isInt(word))
            return new IntVariable(Integer.parseInt(word));
        return new TextItem(word);
    }

    private static boolean isInt(String word) {
        int start = word.charAt(0) == '-' ? 1 : 0;
        if (start >= word.length() || word.length() > 10)
            return false;
        for (int i = start; i < word.length(); i++) {
            char c = word.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    /**
     * Reads the file into lines of words and finds the labels.
     */
    private boolean load(String path) {
        this.path = path;
        String text;
        try {
            InputStream is = "".getClass().getResourceAsStream(path);
            if (is == null) {
                System.out.println("No script " + path);
                return false;
            }
            byte[] buffer = new byte[1024];
            byte[] data = new byte[0];
            int n;
            while ((n = is.read(buffer)) > 0) {
                byte[] grown = new byte[data.length + n];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(buffer, 0, grown, data.length, n);
                data = grown;
            }
            is.close();
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            System.out.println("Cannot read script " + path + ": " + e);
            return false;
        }
        lines = new Vector();
        lineNumbers = new Vector();
        labels = new Hashtable();
        int number = 0;
        int start = 0;
        while (start <= text.length()) {
            int stop = text.indexOf('\n', start);
            if (stop < 0)
                stop = text.length();
            number++;
            String[] words = split(text.substring(start, stop));
            start = stop + 1;
            if (words.length == 0 || words[0].charAt(0) == '#')
                continue;
            if (words[0].equals("label") && words.length > 1)
                labels.put(words[1], new Integer(lines.size()));
            lines.addElement(words);
            lineNumbers.addElement(new Integer(number));
        }
        return true;
    }

    /**
     * Splits a line at blanks. "[" and "]" are words of their own; a word in double quotes keeps
     * its blanks and is returned with a leading '"' (and no closing one).
     */
    private static String[] split(String line) {
        Vector words = new Vector();
        int i = 0;
        int length = line.length();
        while (i < length) {
            char c = line.charAt(i);
            if (c <= ' ' || c == '\uFEFF') {
                i++;
            } else if (c == '[' || c == ']') {
                words.addElement(String.valueOf(c));
                i++;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0)
                    end = length;
                words.addElement(line.substring(i, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < length && line.charAt(end) > ' ' && line.charAt(end) != '['
                        && line.charAt(end) != ']' && line.charAt(end) != '"')
                    end++;
                words.addElement(line.substring(i, end));
                i = end;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }
}
