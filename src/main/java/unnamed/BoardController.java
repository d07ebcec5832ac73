package unnamed;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The board behind a BoardPanel: GoBoard's stones, captures and ko, plus the colour to play
 * (mode), a history of one undo record per replayed node (which BoardSync drives), the two clocks
 * made from the rules and the score of a position with marked dead stones.
 * Events: GoBoard's 0 (point) and 1 (captures), 2 colour to play changed, 4 score changed, 5 scoring
 * began or ended.
 */
public class BoardController extends GoBoard {
    /** Colour to play. */
    public int mode;
    private Rules rules;
    private final GoClock[] clocks;
    private final ArrayList history = new ArrayList();
    private final ArrayList modes = new ArrayList();
    private double[] score = null;
    private boolean editable = true;

    public BoardController(Rules rules) {
        super(rules.size);
        this.rules = rules;
        clocks = new GoClock[] {new GoClock(rules), new GoClock(rules)};
        mode = rules.handicap > 0 ? 1 : 0;
    }

    public final Rules getRules() { return rules; }

    public final GoClock getClock(int color) { return clocks[color]; }

    /** Start the undo record of the next node. */
    public final void beginUpdate() {
        history.add(new StoneDelta(captured, koPoint, koColor));
        modes.add(new Integer(mode));
        setScore(null);
    }

    private StoneDelta currentDelta() {
        return history.isEmpty() ? null : (StoneDelta) history.get(history.size() - 1);
    }

    /** Play a move with captures; INVALID is a pass. The other colour plays next. */
    public final void addStone(int color, BoardPoint point) {
        if (point == BoardPoint.INVALID)
            clearKo();
        else
            play(point, color, true, currentDelta());
        setActiveColor(RankUtil.opponentOf(color));
    }

    /** Put a setup stone on the board. */
    public final void playMove(BoardPoint point, int color, boolean countCaptures) {
        playMove(point, color, countCaptures, true, currentDelta());
    }

    public void removeStone(BoardPoint point) {
        removeStone(point, currentDelta());
    }

    /** Undo the last node. */
    public final void rewind() {
        load((StoneDelta) history.remove(history.size() - 1));
        setActiveColor(((Integer) modes.remove(modes.size() - 1)).intValue());
        setScore(null);
    }

    /** Undo the given number of nodes. */
    public final void rewind(int moves) {
        while (moves-- > 0)
            rewind();
    }

    /** True while the history holds the replayed nodes. */
    public final boolean isSynced() { return !history.isEmpty(); }

    public void clear() {
        super.clear();
        history.clear();
        modes.clear();
        setActiveColor(rules.handicap > 0 ? 1 : 0);
        setScore(null);
    }

    /** New rules: the board starts again empty. */
    public final void setRules(Rules rules) {
        this.rules = rules;
        clear();
    }

    public final void setActiveColor(int color) {
        if (color != mode) {
            mode = color;
            notifyState(2);
        }
    }

    /** 0 the colour to play may play here (a pass included), 1 occupied, 2 ko. */
    public final int stateAt(BoardPoint point) {
        if (point == BoardPoint.INVALID)
            return 0;
        if (getColor(point) != 2)
            return 1;
        return isKoPoint(point, mode) ? 2 : 0;
    }

    public final boolean isReadOnly() { return !editable; }

    public final void setEditable(boolean editable) { this.editable = editable; }

    public final boolean isScoreMode() { return score != null; }

    public final double getScore(int color) { return score == null ? 0 : score[color]; }

    /** Whether the colour may act on the board now: on its turn, or while a score waits. */
    public final boolean canEdit(int color) {
        return color < 2 && (isScoreMode() || mode == color);
    }

    /** The score of a colour as a type 34 property holds it: half points. */
    public final int[] getValue(int color) {
        return new int[] {(int) Math.round(getScore(color) * 2)};
    }

    /** The score of a colour from a type 34 property, as whoever scored the position sent it. */
    public final void applyProperty(int[] values, int color) {
        double[] points = score == null ? new double[2] : (double[]) score.clone();
        points[color] = values[0] / 2.0;
        setScore(points);
    }

    /** Event 4 for every change of the score, 5 when scoring begins or ends. */
    private void setScore(double[] score) {
        if (score != null || this.score != null) {
            boolean begins = this.score == null || score == null;
            this.score = score;
            notifyState(4);
            if (begins)
                notifyState(5);
        }
    }

    /**
     * Score the position with the given dead stones and return its territory as type 22
     * properties. Empty and dead points whose region touches live stones of one colour only are
     * that colour's territory. Territory scoring (Rules.isTerritoryScoring()) adds the prisoners
     * and the dead stones; area scoring adds the live stones. White gets the komi.
     */
    public final ArrayList markTerritory(HashSet dead) {
        ArrayList result = new ArrayList();
        HashSet seen = new HashSet();
        double[] points = {0, rules.komi};
        for (Iterator i = pointIterator(); i.hasNext(); ) {
            BoardPoint p = (BoardPoint) i.next();
            int color = getColor(p);
            if (color != 2) {
                if (!dead.contains(p))
                    points[color] += rules.isTerritoryScoring() ? 0 : 1;
                else if (rules.isTerritoryScoring())
                    points[RankUtil.opponentOf(color)]++;
                continue;
            }
            if (seen.contains(p))
                continue;
            ArrayList region = new ArrayList();
            int borders = 0;
            for (Iterator j = reachableIterator(p, 3, dead); j.hasNext(); ) {
                BoardPoint q = (BoardPoint) j.next();
                seen.add(q);
                region.add(q);
                for (Iterator k = q.neighbors(size); k.hasNext(); ) {
                    BoardPoint r = (BoardPoint) k.next();
                    if (getColor(r) != 2 && !dead.contains(r))
                        borders |= 1 << getColor(r);
                }
            }
            if (borders == 1 || borders == 2) {
                points[borders - 1] += region.size();
                for (Iterator j = region.iterator(); j.hasNext(); )
                    result.add(new NodeProperty(22, borders - 1, (BoardPoint) j.next()));
            }
        }
        if (rules.isTerritoryScoring()) {
            points[0] += captured[0];
            points[1] += captured[1];
        }
        setScore(points);
        return result;
    }
}
