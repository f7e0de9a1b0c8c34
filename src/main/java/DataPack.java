import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One pack of battle data: a character ('1' to '6'), the shared units ('0') or a stage ('a' to
 * 'c'). Fighters and units draw, hit and run their routines from it. load reads the pack's parts
 * in order, as the bits of its second argument select them:
 * <ul>
 * <li>2: the routines, frames and boxes of its units (text), then their sprite sheet (PNG);</li>
 * <li>1: what a fighter needs besides: widths per frame, AI parameters and the special-move table;</li>
 * <li>8: the units a stage spawns at the start of each round;</li>
 * <li>4: the stage image.</li>
 * </ul>
 * A shared pack loads 2, a character 3 and a stage 14.
 * <p>
 * In the text parts, a line is a keyword or an instruction followed by numbers, and # starts a
 * comment. "routine n" starts routine n, and the lines after it are its instructions: an opcode,
 * with * in front when the routine waits for the next frame after it, then its operands. An
 * operand is a number, bK.I for entry I of bank K, or @n for the start of the routine's
 * instruction n.
 */
public final class DataPack {
    public int routineCount;
    public short[] opOffsets;
    public byte[] opFlags;
    public byte[] opTypes;
    public byte[] opValues;

    public Image sheet;
    public byte[] regionX;
    public byte[] regionY;
    public byte[] regionW;
    public byte[] regionH;

    public short[] frameStart;
    public byte[] frameLength;
    public byte[] pieceIndex;
    public byte[] transform;
    public byte[] offsetX;
    public byte[] offsetY;

    public byte[] boundWidth;
    public byte[] pushWidth;
    public byte[] attackX;
    public byte[] attackY;
    public byte[] attackWidth;
    public byte[] attackHeight;
    public byte[] attack2X;
    public byte[] attack2Y;
    public byte[] attack2Width;
    public byte[] attack2Height;
    public byte[] bodyX;
    public byte[] bodyY;
    public byte[] bodyWidth;
    public byte[] bodyHeight;
    public byte[] body2X;
    public byte[] body2Y;
    public byte[] body2Width;
    public byte[] body2Height;

    public int[] aiParams;
    public int commandCount;
    public byte[] commandState;
    public byte[] commandMinTime;
    public int[] commandKind;
    public int[] commandArg;
    public byte[] commandFlags;
    public byte[] commandAction;

    public int spawnCount;
    public int[] spawnIds;
    public int[] spawnX;
    public int[] spawnY;
    public int[] spawnDirs;
    public Image stageImage;

    // The next free slot of the routines while they are read.
    private int slot;

    public void load(char name, int parts) throws IOException {
        ResourceFile file = new ResourceFile(name, 0, 0);
        if ((parts & 2) != 0) {
            readUnits(new TextTable(file.readBlock()));
            sheet = file.readImage();
        }
        if ((parts & 1) != 0) {
            readFighter(new TextTable(file.readBlock()));
        }
        if ((parts & 8) != 0) {
            readSpawns(new TextTable(file.readBlock()));
        }
        if ((parts & 4) != 0) {
            stageImage = file.readImage();
        }
        file.close();
    }

    /**
     * Lets go of everything the pack has loaded.
     */
    public void clear() {
        opOffsets = null;
        frameStart = null;
        opFlags = opTypes = opValues = regionX = regionY = regionW = regionH = null;
        frameLength = pieceIndex = transform = offsetX = offsetY = boundWidth = pushWidth = null;
        attackX = attackY = attackWidth = attackHeight = attack2X = attack2Y = attack2Width = attack2Height = null;
        bodyX = bodyY = bodyWidth = bodyHeight = body2X = body2Y = body2Width = body2Height = null;
        commandState = commandMinTime = commandFlags = commandAction = null;
        aiParams = commandKind = commandArg = spawnIds = spawnX = spawnY = spawnDirs = null;
        sheet = stageImage = null;
        routineCount = commandCount = spawnCount = 0;
    }

    private void readUnits(TextTable text) {
        int regions = 0;
        int frames = 0;
        int pieces = 0;
        int slots = 1;
        for (int i = 0; i < text.count; i++) {
            String[] w = words(text.get(i));
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("region")) {
                regions++;
            } else if (w[0].equals("frame")) {
                frames++;
                pieces += pieceCount(w);
            } else if (w[0].equals("routine")) {
                routineCount = number(w[1]) + 1;
            } else {
                slots += instructionSlots(w);
            }
        }
        regionX = new byte[regions];
        regionY = new byte[regions];
        regionW = new byte[regions];
        regionH = new byte[regions];
        frameStart = new short[frames];
        frameLength = new byte[frames];
        attackX = new byte[frames];
        attackY = new byte[frames];
        attackWidth = new byte[frames];
        attackHeight = new byte[frames];
        attack2X = new byte[frames];
        attack2Y = new byte[frames];
        attack2Width = new byte[frames];
        attack2Height = new byte[frames];
        bodyX = new byte[frames];
        bodyY = new byte[frames];
        bodyWidth = new byte[frames];
        bodyHeight = new byte[frames];
        body2X = new byte[frames];
        body2Y = new byte[frames];
        body2Width = new byte[frames];
        body2Height = new byte[frames];
        pieceIndex = new byte[pieces];
        transform = new byte[pieces];
        offsetX = new byte[pieces];
        offsetY = new byte[pieces];
        opOffsets = new short[routineCount + 1];
        opFlags = new byte[slots];
        opTypes = new byte[slots];
        opValues = new byte[slots];

        int region = 0;
        int frame = 0;
        int piece = 0;
        int routine = 0;
        int[] starts = null;
        slot = 0;
        for (int i = 0; i < text.count; i++) {
            String[] w = words(text.get(i));
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("region")) {
                regionX[region] = (byte) number(w[1]);
                regionY[region] = (byte) number(w[2]);
                regionW[region] = (byte) number(w[3]);
                regionH[region] = (byte) number(w[4]);
                region++;
            } else if (w[0].equals("frame")) {
                frameStart[frame] = (short) piece;
                frameLength[frame] = (byte) pieceCount(w);
                int k = 1;
                for (; k < w.length && !isKeyword(w[k]); k += 4, piece++) {
                    pieceIndex[piece] = (byte) number(w[k]);
                    transform[piece] = (byte) number(w[k + 1]);
                    offsetX[piece] = (byte) number(w[k + 2]);
                    offsetY[piece] = (byte) number(w[k + 3]);
                }
                for (; k < w.length; k += 5) {
                    byte[][] box = w[k].equals("hit") ? new byte[][] {attackX, attackY, attackWidth, attackHeight}
                            : w[k].equals("hit2") ? new byte[][] {attack2X, attack2Y, attack2Width, attack2Height}
                            : w[k].equals("body") ? new byte[][] {bodyX, bodyY, bodyWidth, bodyHeight}
                            : new byte[][] {body2X, body2Y, body2Width, body2Height};
                    for (int n = 0; n < 4; n++) {
                        box[n][frame] = (byte) number(w[k + 1 + n]);
                    }
                }
                frame++;
            } else if (w[0].equals("routine")) {
                // Routines with no lines of their own are empty: they start where the next one does.
                int next = number(w[1]);
                while (routine <= next) {
                    opOffsets[routine++] = (short) slot;
                }
                starts = instructionStarts(text, i + 1);
            } else {
                writeInstruction(w, starts);
            }
        }
        // One slot past the last routine, flagged so that its last instruction ends there.
        opOffsets[routineCount] = (short) slot;
        opFlags[slot] = (byte) 0x80;
        opTypes[slot] = 32;
    }

    // The offset from the routine's start of each instruction on the lines from first on.
    private static int[] instructionStarts(TextTable text, int first) {
        int count = 0;
        int end = first;
        for (; end < text.count; end++) {
            String[] w = words(text.get(end));
            if (w.length > 0 && isKeyword(w[0])) {
                break;
            }
            if (w.length > 0) {
                count++;
            }
        }
        int[] starts = new int[count];
        int offset = 0;
        count = 0;
        for (int i = first; i < end; i++) {
            String[] w = words(text.get(i));
            if (w.length > 0) {
                starts[count++] = offset;
                offset += instructionSlots(w);
            }
        }
        return starts;
    }

    // An instruction takes one slot per operand byte, and one for an instruction with none.
    private static int instructionSlots(String[] w) {
        int slots = 0;
        for (int k = 1; k < w.length; k++) {
            slots += operandSize(w[k]);
        }
        return slots == 0 ? 1 : slots;
    }

    private static int operandSize(String word) {
        char c = word.charAt(0);
        if (c == 'b' || c == '@') {
            return 1;
        }
        int v = number(word);
        if (v >= -128 && v <= 255) {
            return 1;
        }
        return (v >= -32768 && v <= 32767) ? 2 : 4;
    }

    private void writeInstruction(String[] w, int[] starts) {
        boolean wait = w[0].charAt(0) == '*';
        int first = slot;
        if (w.length == 1) {
            put(32, 0);
        }
        for (int k = 1; k < w.length; k++) {
            String word = w[k];
            if (word.charAt(0) == 'b') {
                int dot = word.indexOf('.');
                put(number(word.substring(1, dot)), number(word.substring(dot + 1)));
            } else if (word.charAt(0) == '@') {
                put(32, starts[number(word.substring(1))]);
            } else {
                int v = number(word);
                int size = operandSize(word);
                int type = size == 4 ? 80 : size == 2 ? 64 : v < 0 ? 48 : 32;
                for (int n = size - 1; n >= 0; n--) {
                    put(type, v >> (n << 3));
                }
            }
        }
        opFlags[first] = (byte) (number(wait ? w[0].substring(1) : w[0]) | (wait ? 0x80 : 0));
    }

    private void put(int type, int value) {
        opTypes[slot] = (byte) type;
        opValues[slot] = (byte) value;
        slot++;
    }

    private void readFighter(TextTable text) {
        boundWidth = new byte[frameStart.length];
        pushWidth = new byte[frameStart.length];
        int frame = 0;
        int moves = 0;
        for (int i = 0; i < text.count; i++) {
            String[] w = words(text.get(i));
            if (w.length > 0 && w[0].equals("move")) {
                moves++;
            }
        }
        commandState = new byte[moves];
        commandMinTime = new byte[moves];
        commandKind = new int[moves];
        commandArg = new int[moves];
        commandFlags = new byte[moves];
        commandAction = new byte[moves];
        commandCount = 0;
        for (int i = 0; i < text.count; i++) {
            String[] w = words(text.get(i));
            if (w.length == 0) {
                continue;
            }
            if (w[0].equals("width")) {
                boundWidth[frame] = (byte) number(w[1]);
                pushWidth[frame] = (byte) number(w[2]);
                frame++;
            } else if (w[0].equals("ai")) {
                aiParams = new int[w.length - 1];
                for (int k = 1; k < w.length; k++) {
                    aiParams[k - 1] = number(w[k]);
                }
            } else if (w[0].equals("move")) {
                int n = commandCount++;
                commandState[n] = (byte) number(w[1]);
                commandMinTime[n] = (byte) number(w[2]);
                commandKind[n] = number(w[3]);
                commandArg[n] = number(w[4]);
                commandFlags[n] = (byte) number(w[5]);
                commandAction[n] = (byte) number(w[6]);
            }
        }
    }

    private void readSpawns(TextTable text) {
        spawnCount = 0;
        for (int i = 0; i < text.count; i++) {
            if (words(text.get(i)).length > 0) {
                spawnCount++;
            }
        }
        spawnIds = new int[spawnCount];
        spawnX = new int[spawnCount];
        spawnY = new int[spawnCount];
        spawnDirs = new int[spawnCount];
        int n = 0;
        for (int i = 0; i < text.count; i++) {
            String[] w = words(text.get(i));
            if (w.length > 0) {
                spawnIds[n] = number(w[1]);
                spawnX[n] = number(w[2]);
                spawnY[n] = number(w[3]);
                spawnDirs[n] = number(w[4]);
                n++;
            }
        }
    }

    // The words of a line before any #.
    private static String[] words(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        line = line.trim();
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) > ' ' && (i == 0 || line.charAt(i - 1) <= ' ')) {
                count++;
            }
        }
        String[] words = new String[count];
        int start = 0;
        for (int n = 0; n < count; n++) {
            while (line.charAt(start) <= ' ') {
                start++;
            }
            int end = start;
            while (end < line.length() && line.charAt(end) > ' ') {
                end++;
            }
            words[n] = line.substring(start, end);
            start = end;
        }
        return words;
    }

    private static int pieceCount(String[] w) {
        int k = 1;
        while (k < w.length && !isKeyword(w[k])) {
            k += 4;
        }
        return (k - 1) / 4;
    }

    // A word that starts with a letter, other than a bank operand such as b3.11.
    private static boolean isKeyword(String word) {
        char c = word.charAt(0);
        return c >= 'a' && c <= 'z' && !(c == 'b' && word.length() > 1 && word.charAt(1) >= '0' && word.charAt(1) <= '9');
    }

    private static int number(String word) {
        if (word.startsWith("0x")) {
            return Integer.parseInt(word.substring(2), 16);
        }
        return Integer.parseInt(word);
    }
}
