package unnamed;

import java.awt.Point;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

/**
 * Implements Runnable only for the time limit: init starts a thread on this object, and run then
 * sets aborted.
 */
public final class GoBoard2 implements Runnable
{
    /**
     * One display letter per playable point, filled by buildBoardChars at [row-1][column-1] and
     * read back by charAt.
     */
    public char[][] letters;
	/**
	 * Block id of each point as computed by computeBlockPairs, at [row-1][column-1]. Points in the
	 * neutral block get 500 plus their group mark, so each neutral region keeps its own id.
	 */
	public int[][] blockIds;
    /**
     * Eye records written by evaluateEye. The eye's starting point holds value*512 + x*20 + y,
     * where (x, y) is the first own stone reached, and that stone holds row*20 + column pointing
     * back to the start.
     */
    private int[][] eyeScores;
    /**
     * The 21x21 board flattened row by row; cellAt maps (row, column) to index row*21 + column.
     */
    public Intersection[] cells;
    /**
     * Number of snapshots pushed since startGame set it to 1. play, pass and tryMoveAt raise it,
     * undoMove and undoTrial lower it, and readers undo until it is back at a value they saved.
     */
    public int depth;
    /**
     * Colour to move, 1 or 2, switched with ^3.
     */
    public int turn;
    /**
     * Stones captured by each colour, indexed by colour minus 1.
     */
    public int[] prisoners;
    /**
     * Parent links between group marks. 0 marks a root; a positive entry points to the group this
     * one was merged into or replaced by, and groupOf follows the chain to the root.
     */
    public int[] links;
    /**
     * The same chaining for block ids, so blockFor resolves a merged block to the block that
     * absorbed it.
     */
    public int[] blockLinks;
    /**
     * Block id that buildBlocks assigned to each group mark.
     */
    public int[] groupBlock;
    /**
     * Every StoneRun at the index equal to its mark, including colour-0 empty regions and the
     * empty replacements of captured groups. undoMove trims it back to the size stored in each
     * snapshot.
     */
    public Vector groups;
    /**
     * Scratch list filled by countNeighbours and read through neighbourGroup. Each call replaces
     * it, so callers must finish reading before the next call.
     */
    private Vector neighbourGroups;
    /**
     * Black blocks, stored at id minus 100, so id 103 is element 3.
     */
    public Vector blackBlocks;
    /**
     * White blocks, stored at id minus 200.
     */
    public Vector whiteBlocks;
    /**
     * Points queued by rule 7 of applyRule, with the colour to try there. finishSearch plays them
     * and addYoseMarks labels them.
     */
    private Vector doors;
    /**
     * Points queued by rule 8 through collectDames. finishSearch plays at them and playDames plays
     * next to them.
     */
    private Vector dames;
    /**
     * Pairs of adjacent block ids stored as IntPoints, with a race state from
     * ShapeEvaluator.classify in state. computeBlockPairs rebuilds the list; isFreeForColor and
     * applyFlags read it.
     */
    public Vector borderPairs;

	public boolean debug = false;
    public int debugLevel = 0;
    
    /**
     * Points of the region filled by the last evaluateEye call.
     */
    public Vector eyeSpace;
    
	/**
	 * Liberties queued by queueMove; findRepeatedPoint acts on a point queued twice.
	 */
	public Vector reviewQueue;
    
    /**
     * Snapshot stack behind undoMove, created by startGame.
     */
    private Stack history;
    
    /**
     * Running sum of edge weights for the sequence being scored by scoreSequence. evalJump,
     * evalCapture and evalDefence read it while patternCode runs inside that scoring.
     */
    public int eyeValue;
    
    public int initialTurn;

	/**
	 * Block with id 0 that holds empty regions bordered by both colours. blockById and blockFor
	 * return it for ids outside the colour bands.
	 */
	public StoneGroup neutralBlock;
	public boolean ready;
    /**
     * Signed amount that markInfluence adds to a cell; spreadLine sets it for each ring.
     */
    public int influenceStep;
    /**
     * Size of the last region filled by evaluateEye, capped at 7; calculateEye scores 10 per point
     * of it.
     */
    private int eyeCount;
    /**
     * Number of stones counted in the last scoreSequence call.
     */
    private int liveStones;
    
    /**
     * Top-left corner of spreadLine's 15x15 mark window, 6 rows and columns before the stone.
     */
    public int offsetX;
    public int offsetY;
    
    /**
     * Reset by handleMode(0). handleMode(1) returns without effect once it exceeds 8.
     */
    public int quietCount = 0;
    public static final String[] COLOR_NAMES = { " ", "Black", "White" };

	public ShapeEvaluator semeaiTable;
    /**
     * XOR of the random key of every occupied point for that point's colour, kept up to date by
     * setStone.
     */
    public long hash;
    public PatternTable patterns;
    /**
     * Owner passed to the second constructor; null when the no-argument constructor is used.
     */
    public ScoreEstimator callback;
    public EyeSearch searcher;
    /**
     * Up to 12 pattern codes that scoreSequence hands to searcher.search; tryOrderCapture may
     * reorder them first.
     */
    public short[] shapeCodes;
    
    /**
     * Scan cursor for findNextEmpty. scanX advances fastest, and scanWrapped lets the scan go on
     * past the board's end.
     */
    public int scanX;
    public int scanY;
    public boolean scanWrapped;
    /**
     * Attempt created by handleMode(1) during patternCode and applied by handleMode(3).
     */
    public Attempt koState;
    
    private boolean pendingCapture;
    /**
     * Written by the timer thread and read by the analysing thread, hence volatile.
     */
    public volatile boolean aborted = false;
    /**
     * Last empty orthogonal neighbour without flag 0x400 that patternCode met. scoreSequence tries
     * a move there when the search status is 1301.
     */
    public Point lastEmpty;
    /**
     * First stone of the eye colour that fillEye reached, or null. evaluateEye stores its eye
     * score there.
     */
    private Point eyePoint;


  // Out-of-range coordinates fall back to row or column 0.
  public final Intersection cellAt(int row, int column)
  {
    if ((row < 0) || (row > 20)) row = 0;
    if ((column < 0) || (column > 20)) column = 0;
    // For example, (3, 4) is index 67. Indices for rows and columns 0 and 20 exist in the array,
    // but play and setStone reject them.
    return this.cells[(row * 21 + column)];
  }

  /**
   * Builds a board without an owner, so callback stays null.
   */
  public GoBoard2()
  {
   init();
  }

  /**
   * Allocates the cells, each with two random hash keys, plus the index tables. It does not place
   * stones or build groups; startGame does that.
   */
  public final void init()
  {
    // Starting the timer here means the 2.5-second limit counts from construction, not from the
    // start of an analysis.
    new Thread(this).start();
    this.cells = new Intersection[441];

    // groupBlock and blockLinks are indexed by group mark and block id, and links by group mark,
    // so these sizes bound how many groups a search may create.
    this.groupBlock = new int[500];

    this.prisoners = new int[2];

    this.shapeCodes = new short[12];
    
    this.links = new int[1000];

    this.blockLinks = new int[500];

    this.patterns = new PatternTable();

    this.pendingCapture = false;

    this.eyeScores = new int[21][21];
    this.blockIds = new int[21][21];
    
    new Vector(100);

    // Random keys used for the position hash.
    Random r = new Random();
    for (int i = 0; i < 21; ++i)
    {
      for (int j = 0; j < 21; ++j)
      {
        this.cells[(i * 21 + j)] = new Intersection(this, i, j);
        // hash[0] is the key for black and hash[1] the key for white; setStone picks hash[colour -
        // 1].
        this.cells[(i * 21 + j)].hash[0] = r.nextLong();
        this.cells[(i * 21 + j)].hash[1] = r.nextLong();
      }
    }

    this.searcher = new EyeSearch();

    this.eyePoint = new Point(0, 0);
  }

  /**
   * Same as the no-argument constructor but records the owner in callback.
   */
  public GoBoard2(ScoreEstimator owner)
  {
    this.callback = owner;
    init();
    
  }

  /**
   * Bit 16 in state makes a visited cell stop matching its colour, which is how floodFill avoids
   * visiting it again.
   */
  public final void markSeen(Intersection cell)
  {
    this.cells[cell.index].state |= 16;
  }

  public final StoneRun groupAt(Point point)
  {
    return groupOf(cellAt(point.x, point.y));
  }

  /**
   * For a non-negative state, follows links to the root. For example, with links[5] = 9 and
   * links[9] = 0, a cell in group 5 resolves to group 9. A negative state uses the stored id
   * directly.
   */
  public final StoneRun groupOf(Intersection cell)
  {
    int id = cell.group;
    if (cell.state >= 0)
    {
      for (; links[id] > 0; id = links[id]);
      return (StoneRun)groups.elementAt(id);
    }

    return (StoneRun)groups.elementAt(id);
  }

  /**
   * The commit methods copy one field of cell onto the entry at cell.index in cells.
   */
  public final void commitStone(Intersection cell)
  {
    this.cells[cell.index].state = cell.state;
  }

  public final void commitFlags(Intersection cell)
  {
    this.cells[cell.index].flags = cell.flags;
  }

  public final void commitValue(Intersection cell)
  {
    this.cells[cell.index].mark = cell.mark;
  }

  public final void commitPotential(Intersection cell)
  {
    this.cells[cell.index].potential = cell.potential;
  }

  public final void commitLink(Intersection cell)
  {
    this.cells[cell.index].group = cell.group;
  }

  
  /**
   * Maps the cell's potential to a colour: positive gives 1, negative gives 2, zero gives 0.
   */
  public final int potentialSign(Point point)
  {
    int v = cellAt(point.x, point.y).potential;
    if (v > 0) return 1;
    if (v < 0) return 2;
    return 0;
  }

  public static final void printCell(Intersection cell)
  {
    System.out.print("[" + cell.row + "," + cell.column + "]");
  }

  /**
   * Puts a captured group back during undoMove. Each of its points is removed from the liberties
   * of adjacent groups of colour turn, which undoMove has already switched back to the capturer,
   * and then the stones are set again.
   */
  private void captureAdjacent(StoneRun stoneRun)
  {
    int opponent = this.turn;
    for (int k = 0; k < stoneRun.stones.size(); ++k)
    {
      Point p = (Point)stoneRun.stones.elementAt(k);
      Intersection cell = cellAt(p.x, p.y);
      for (int m = 0; m < cell.neighborCount; ++m)
      {
        Intersection nb = cellAt(cell.neighRow[m], cell.neighCol[m]);
        int state = nb.state;
        if (state == opponent)
        {
          StoneRun grp = groupOf(nb);
          grp.removeLiberty(p);
          storeGroup(grp);
        }
      }
    }
    for (int k = 0; k < stoneRun.stones.size(); ++k)
    {
      Point p = (Point)stoneRun.stones.elementAt(k);
      setStone(p.x, p.y, stoneRun.colour);
    }
  }

  /**
   * Removes a captured group. A colour-0 StoneRun with the same points takes a new mark, the old
   * mark is linked to it, the stones are cleared, and each freed point becomes a liberty of
   * adjacent groups of the mover. Returns the stone count. For example, capturing 3 stones of
   * group 12 while groups has 40 entries creates group 40, sets links[12] = 40 and returns 3.
   */
  private int mergeGroups(StoneRun stoneRun)
  {
    Point p = (Point)stoneRun.stones.elementAt(0);

    // The first point is passed to the constructor, so the copy loop skips index 0.
    StoneRun grp2 = new StoneRun(0, p);

    grp2.mark = groups.size();
    grp2.stoneCount = stoneRun.stoneCount;
    for (int k = 0; k < stoneRun.stones.size(); ++k)
    {
      Point o = (Point)stoneRun.stones.elementAt(k);
      if (k > 0)
      {
        grp2.stones.addElement(stoneRun.stones.elementAt(k));
      }
      setStone(o.x, o.y, 0);
      StoneRun emptygrp = null;
    }

    // undoMove later clears links[12] in the example and trims the replacement group away with the
    // rest of the groups added after the move.
    this.links[stoneRun.mark] = grp2.mark;
    this.links[grp2.mark] = 0;

    this.groups.addElement(grp2);

    for (int k = 0; k < stoneRun.stones.size(); ++k)
    {
      Point o = (Point)stoneRun.stones.elementAt(k);

      Intersection cell = cellAt(o.x, o.y);

      for (int j = 0; j < cell.neighborCount; ++j)
      {
        Intersection nb = cellAt(cell.neighRow[j], cell.neighCol[j]);
        int state = nb.state;

        // The mover is still turn here, because play switches turn only after all captures are
        // processed.
        if (state != this.turn)
        {
          continue;
        }
        StoneRun nbrgrp = groupOf(nb);
        nbrgrp.addLiberty(o);
        storeGroup(nbrgrp);
      }
    }
    return stoneRun.stoneCount;
  }

  /**
   * Undoes the latest snapshot and returns its point, or null when the history is empty. The
   * RuntimeException thrown once aborted is set is how a timed-out search unwinds.
   */
  public final Point undoMove()
  {
    if (this.history.empty())
    {
      return null;
    }

    if (this.aborted)
      throw new RuntimeException();
    Snapshot snap = (Snapshot)this.history.pop();
    --this.depth;
    // tryMoveAt markers for a colour that was already to move carry col -1 and must not flip turn.
    // Passes (col 0) and real moves flip it back.
    if (snap.col >= 0)
    {
      this.turn ^= 0x3;
    }
    Point point = new Point(snap.row, snap.col);
    // Only real moves have a row above 0; passes and markers just restore turn and depth.
    if (snap.row > 0)
    {
      Intersection cell = cellAt(snap.row, snap.col);
      int grpno = cell.group;
      // colors holds each neighbour's group mark as recorded before the move, so the groups are
      // restored as they were, not as they became.
      for (int i = cell.neighborCount - 1; i >= 0; --i)
      {
        Intersection nb = cellAt(cell.neighRow[i], cell.neighCol[i]);
        int col = snap.colors[i];
        StoneRun nbrgrp = (StoneRun)this.groups.elementAt(col);
        // Skips the group created by the move itself, which the trim below removes.
        if (nbrgrp.mark == grpno) continue;
        int state = nb.state;
        // An empty neighbour whose old group had a colour was captured by this move, so it is put
        // back, unlinked from its empty replacement and given the played point as a liberty.
        if (state == 0)
        {
          if ((nbrgrp.colour <= 0) || (snap.caps <= 0))
          {
            continue;
          }
          captureAdjacent(nbrgrp);
          this.links[col] = 0;
          nbrgrp.addLiberty(point);
          storeGroup(nbrgrp);
        }
        else
        {
          // An own-colour neighbour was merged into the new stone's group; clearing its link makes
          // it a root again.
          if (state == this.turn)
          {
            this.links[col] = 0;
          }
          else
          {
            // An opponent neighbour that survived gets the played point back as a liberty.
            nbrgrp.addLiberty(point);

            storeGroup(nbrgrp);
          }
        }
      }
      // The stone is cleared before the cell's group id is restored to the value in snap.group.
      setStone(point.x, point.y, 0);
      this.prisoners[(this.turn - 1)] -= snap.caps;
      this.cells[cell.index].group = snap.group;
    }
    // Drops every group created after the snapshot, including the new stone's group and empty
    // replacements of captured groups.
    int size = this.groups.size();
    for (int k = size; k > snap.size; --k)
    {
      this.groups.removeElementAt(k - 1);
    }
    return point;
  }

  /**
   * The pass snapshot has row 0 and col 0, so undoMove flips turn back without touching any cell.
   * Always returns 0.
   */
  public final int pass()
  {
    this.history.push(new Snapshot(this, 0, 0, this.turn, this.groups.size()));
    ++this.depth;
    this.turn ^= 0x3;
    return 0;
  }

  public final int playAt(Point point)
  {
    return play(point.x, point.y);
  }

  /**
   * Plays for turn and returns the number of stones captured, or an error after restoring the
   * position: -2 off the board, -1 occupied, -4 suicide, -3 ko. (0, 0) means pass.
   */
  public final int play(int row, int col)
  {
    if ((row == 0) && (col == 0))
    {
      return pass();
    }
    if (this.aborted)
      throw new RuntimeException();
    Intersection cell = cellAt(row, col);
    if ((row < 1) || (col < 1) || (row > 19) || (col > 19))
    {
      return -2;
    }
    if (cell.state > 0)
    {
      return -1;
    }
    // The stone and its hash key go in before the neighbour scan, so captured neighbours already
    // see this point as filled.
    setStone(row, col, this.turn);
    Point point = new Point(row, col);
    Snapshot snap1;
    // The previous snapshot supplies the last move and its capture point for the ko test; an empty
    // history uses an all-zero snapshot.
    if (this.history.empty())
      snap1 = new Snapshot(this, 0, 0, 0, 0);
    else
      snap1 = (Snapshot)this.history.peek();
    Point koStone = new Point(snap1.row, snap1.col);
    Point koPos = new Point(snap1.koRow, snap1.koCol);
    // The snapshot records the group count before the new group is added, so undoMove removes the
    // new group.
    Snapshot snap = new Snapshot(this, row, col, this.turn, this.groups.size());
    snap.group = cell.group;
    StoneRun stonegrp = new StoneRun(this.turn, point);
    stonegrp.mark = this.groups.size();
    this.groups.addElement(stonegrp);
    this.links[stonegrp.mark] = 0;
    cell.group = stonegrp.mark;
    this.cells[cell.index].group = cell.group;
    int prize = 0;
    Point loc = new Point(0, 0);
    for (int i = 0; i < cell.neighborCount; ++i) {
      Intersection nb = cellAt(cell.neighRow[i], cell.neighCol[i]);
      StoneRun nbrgrp = groupOf(nb);

      // Recorded before any merge or capture changes the neighbour's group; undoMove depends on
      // these marks.
      snap.colors[i] = nbrgrp.mark;

      int col2 = nb.state;
      Point npoint = new Point(nb.row, nb.column);
      if (col2 == 0)
      {
        stonegrp.addLiberty(npoint);
      }
      else if (col2 == this.turn)
      {
        // Skips a group already merged through an earlier side, since one group can touch the new
        // stone twice.
        if (!stonegrp.containsStone(npoint))
        {
          stonegrp.merge(nbrgrp);
          this.links[nbrgrp.mark] = stonegrp.mark;
          // The merged group's liberties include the played point, which is now filled.
          stonegrp.removeLiberty(point);
        }
      }
      else
      {
        // Liberties are removed from the opponent group's own StoneRun, so a count of 0 means it
        // was captured.
        int count = nbrgrp.removeLiberty(point);
        if (count == 0)
        {
          prize += mergeGroups(nbrgrp);
          loc = nbrgrp.origin;
        }
      }
    }

    // koRow and koCol keep the origin of the last captured group, which the ko test on the next
    // move compares with that move's point.
    if (prize > 0)
    {
      snap.caps = prize;
      snap.koRow = loc.x;
      snap.koCol = loc.y;
    }
    this.history.push(snap);
    this.prisoners[(this.turn - 1)] += prize;
    this.turn ^= 0x3;
    ++this.depth;

    // Tested after captures, because mergeGroups gives the freed points to the new group as
    // liberties, so a capturing move is not treated as suicide.
    if (stonegrp.liberties.size() == 0)
    {
      undoMove();
      return -4;
    }
    // Simple ko. For example, the previous move at (4,5) captured one stone with origin (4,6);
    // playing (4,6) now to capture just the stone at (4,5) is refused with -3.
    if ((prize == 1) && (snap1.caps == 1) && 
      (loc.x == koStone.x) && (loc.y == koStone.y) && 
      (point.x == koPos.x) && (point.y == koPos.y))
    {
      undoMove();
      return -3;
    }
    if (this.pendingCapture)
    {
      this.pendingCapture = false;

      if (checkPending())
      {
        undoMove();
        return -5;
      }
    }
    return prize;
  }

  /**
   * Places or clears a stone and updates the hash. Returns -1 off the board and 0 otherwise.
   */
  public final int setStone(int row, int col, int state)
  {
    if ((row < 1) || (col < 1) || (row > 19) || (col > 19))
    {
      return -1;
    }
    Intersection cell = cellAt(row, col);
    int t = state;
    // Clearing uses the old colour, so the same key is XORed out that placing XORed in. Black
    // placed at a point adds hash[0], and clearing it removes hash[0] again.
    if ((state == 0) && (cell.state > 0))
    {
      t = cell.state & 0x3;
    }
    cell.state = state;

    if ((t < 1) || (t > 2))
    {
      printCell(cell);
      System.out.println("??????t=" + t + " index=" + cell.index);
    }

    this.cells[cell.index].state = state;

    this.hash ^= this.cells[cell.index].hash[(t - 1)];
    return 0;
  }

  /**
   * Collects the connected points that share startCell's state into stonemark and returns how many
   * there are. Visited cells get bit 16 through markSeen, so they no longer equal col and are not
   * counted twice.
   */
  private int floodFill(Intersection startCell, Vector stonemark)
  {
    int sum = 1;
    stonemark.addElement(new Point(startCell.row, startCell.column));

    int col = startCell.state;

    markSeen(startCell);
    for (int i = 0; i < startCell.neighborCount; ++i)
    {
      Intersection nb = cellAt(startCell.neighRow[i], startCell.neighCol[i]);
      if (nb.state == col)
      {
        sum += floodFill(nb, stonemark);
      }
    }
    return sum;
  }

  /**
   * Scores the region around (row, column) that shares the cell's influence sign, using
   * scoreSequence, and returns the score. With mode 0 it also records the score in eyeScores,
   * labels the region and merges the neighbouring blocks into the eye's block; calculateEye passes
   * mode 1 to get only the score.
   */
  public final int evaluateEye(int row, int column, int mode)
  {
    this.eyeSpace = new Vector(30, 10);

	Intersection cell = cellAt(row, column) ;
	int col = cell.getInfluenceSign();
	if(col == 0){
		return 0;
	}

	new Point(row, column);
	Object q = null;
	// Cleared so that isEyeCandidate records the first own stone met during this fill.
	this.eyePoint = null;
	int area = fillEye(row, column, col, this.eyeSpace);

    if ((this.debug) || (this.debugLevel == 1))
    {
      printCell(cell);

      System.out.println(" eyeaea n=" + area);
    }
    this.eyeCount = area;
    if (this.eyeCount > 7)
      this.eyeCount = 7;
    // Removes the fill's bit 4 and flag 0x4000. Rule 5 of applyRule needs 0x4000, so the region is
    // not evaluated again from another of its points.
    for (int i = 0; i < this.eyeSpace.size(); ++i)
    {
      Point p2 = (Point)this.eyeSpace.elementAt(i);
      Intersection cell2 = cellAt(p2.x, p2.y);
      cell2.state &= 3;
      commitStone(cell2);
      cell2.flags &= -16385;

      commitFlags(cell2);
    }

    // Resets quietCount before the patternCode calls inside scoreSequence.
    handleMode(0, null) ;
    int value = scoreSequence(this.eyeSpace, col);
    if ((this.debug) || (this.debugLevel == 1))
    {
      System.out.println("geteyevalue return " + value);
    }

    if ((mode == 0) && (this.eyePoint != null))
    {
      // For example, value 2 at (3,4) with eyePoint (5,6) stores 1024 + 100 + 6 = 1130 at (3,4)
      // and 64 at (5,6); calculateEye reads 64 as (3,4) and 1130 / 512 as 2.
      this.eyeScores[row][column] = (value * 512 + this.eyePoint.x * 20 + this.eyePoint.y);
      this.eyeScores[this.eyePoint.x][this.eyePoint.y] = (20 * row + column);
      StoneGroup eyeBlock = blockOf(cellAt(this.eyePoint.x, this.eyePoint.y));
      for (int i = 0; i < this.eyeSpace.size(); ++i)
      {
        Point p2 = (Point)this.eyeSpace.elementAt(i);
        Intersection cell2 = cellAt(p2.x, p2.y);

        // Only a positive score relabels the region with its colour plus 1024; commitFlags runs
        // either way.
        if (value > 0)
          cell2.flags = (col + 1024);

        commitFlags(cell2);

        for (int j = 0; j < cell2.neighborCount; ++j)
        {
          Intersection nb = cellAt(cell2.neighRow[j], cell2.neighCol[j]);
          if (nb.state == 0)
            continue;
          StoneGroup nbrblk = blockOf(nb);
          mergeBlocks(eyeBlock, nbrblk);
        }
      }
      // Applies any Attempt that reached stage 12 during scoring.
      handleMode(3, null);
    }
    return value;
  }

  /**
   * Decides whether fillEye should extend into a cell: it must not be visited (state up to 3),
   * must have flag 0x400 and must share the eye's influence sign. As a side effect, the first cell
   * seen holding colour becomes eyePoint.
   */
  public final boolean isEyeCandidate(int row, int column, int color, int parent_state)
  {
    Intersection cell = cellAt(row, column);

    int state = cell.state;

    if ((this.eyePoint == null) && (state == color))
    {
      this.eyePoint = new Point(row, column);
    }
    if (state > 3)
    {
      return false;
    }
    if ((parent_state != 0) || ((cell.flags & 0x400) <= 0) || (cell.getInfluenceSign() != color)) {
      return false;
    }
    return true;
  }

  /**
   * Depth-first fill to the right, down, left and up. Bit 4 is set before recursing, so
   * isEyeCandidate rejects the cell on later visits. Returns the number of cells filled.
   */
  private int fillEye(int row, int column, int color, Vector keys)
  {
    keys.addElement(new Point(row, column));

    int sumflood = 1;

    Intersection cell = cellAt(row, column);
    int state = 0;

    cell.state |= 4;

    commitStone(cell);

    if (isEyeCandidate(row, column + 1, color, state)) sumflood += fillEye(row, column + 1, color, keys);
    if (isEyeCandidate(row + 1, column, color, state)) sumflood += fillEye(row + 1, column, color, keys);
    if (isEyeCandidate(row, column - 1, color, state)) sumflood += fillEye(row, column - 1, color, keys);
    if (isEyeCandidate(row - 1, column, color, state)) sumflood += fillEye(row - 1, column, color, keys);

    return sumflood;
  }

  private boolean checkPending()
  {
    return false;
  }

  /**
   * Must run before play or tryMoveAt, because it creates groups and history. It builds one
   * StoneRun per connected region of equal state, empty regions included, gives stone groups their
   * empty neighbours as liberties, and sets turn to parent_state.
   */
  public final void startGame(int parent_state)
  {
    this.groups = new Vector(1000);

    this.history = new Stack();

    for (int i = 1; i <= 19; ++i)
    {
      for (int j = 1; j <= 19; ++j)
      {
        Intersection cell = cellAt(i, j);

        int t = cell.state;
        // A state of 4 or more means floodFill already placed this cell in an earlier region.
        if (t >= 4) continue;
        Vector keys = new Vector(300);

        int sum = floodFill(cell, keys);
        StoneRun stonegrp = new StoneRun(t, new Point(i, j));

        stonegrp.mark = this.groups.size();

        stonegrp.stoneCount = sum;

        stonegrp.stones = keys;
        for (int k = 0; k < sum; ++k)
        {
          Point p = (Point)stonegrp.stones.elementAt(k);
          Intersection psource = cellAt(p.x, p.y);
          if (psource.state > 0)
          {
            for (int m = 0; m < psource.neighborCount; ++m)
            {
              Intersection neigh = cellAt(psource.neighRow[m], psource.neighCol[m]);

              // Masks with 3 because cells already visited carry bit 16.
              if ((neigh.state & 0x3) == 0)
              {
                stonegrp.addLibertyAt(neigh);
              }

            }

          }

          psource.group = stonegrp.mark;

          commitLink(psource);
        }
        this.groups.addElement(stonegrp);
        this.links[stonegrp.mark] = 0;
      }
    }
    // Clears the visit bits left by floodFill.
    for (int i = 1; i <= 19; ++i)
    {
      for (int j = 1; j <= 19; ++j)
      {
        Intersection cell = cellAt(i, j);
        cell.state &= 3;
        this.cells[cell.index].state = cell.state;
      }

	}

	this.turn = parent_state;

    this.depth = 1;

    this.semeaiTable = new ShapeEvaluator();
  }

  public static final void printLabel(String symbol, int value)
  {
    System.out.print(symbol);
    System.out.println(value);
  }

  public static final void printPoint(Point point)
  {
    System.out.print("[");
    System.out.print(point.x);
    System.out.print(" ");
    System.out.print(point.y);
    System.out.print("]");
  }

  /**
   * Dumps only root blocks, those whose blockLinks entry is 0.
   */
  public final void refreshBlocks(Vector blocks)
  {
    int i = 0;
    int size = blocks.size();
    while (i < size)
    {
      StoneGroup block = (StoneGroup)blocks.elementAt(i);
      if (this.blockLinks[block.id] == 0)
      {
        block.dump();
      }
      ++i;
    }
  }

  public final void printTerritory()
  {
    if (!this.debug) return;
    printLabel("Black has ", this.blackBlocks.size());
    refreshBlocks(this.blackBlocks);
    printLabel("White has ", this.whiteBlocks.size());
    refreshBlocks(this.whiteBlocks);
  }

  public final void printBoard()
  {
    for (int j = 1; j <= 19; ++j)
    {
      for (int i = 1; i <= 19; ++i)
      {
        System.out.print(cellAt(i, j).state);
      }
      System.out.println(" ");
    }
    System.out.println("potential");

    for (int j = 1; j <= 19; ++j)
    {
      for (int i = 1; i <= 19; ++i)
      {
        System.out.print(cellAt(i, j).potential + " ");
      }
      System.out.println(" ");
    }
    System.out.println("g");

    for (int j = 1; j <= 19; ++j)
    {
      for (int i = 1; i <= 19; ++i)
      {
        PatternTable.printWord(cellAt(i, j).flags);
        System.out.print(" ");
      }
      System.out.println(" ");
    }
  }

  public final void printSnapshot(int caption)
  {
    Intersection cell = cellAt(12, 5);
    if (!this.debug) return;

    PatternTable.printWord(cell.flags);
    System.out.print(" snap at " + caption + 
      "[12,5]" + "  yose=" + cell.yose + 
      " nad= " + cell.kind);

    System.out.println(" snap end");
  }

  /**
   * The rule order matters. Rule 0 resets stone flags and potential, 1 spreads influence, 2 to 4
   * read that potential, 5 evaluates eyes whose scores updateAllBlocks reads, 12 sets the eyeFlags
   * that readOut's tryAttack reads, and doors must exist before rule 7 fills it.
   */
  public final void analyze()
  {
    applyRule(0);
    applyRule(1);
    applyRule(2);
    applyRule(3);

    applyRule(4);

    applyRule(5);
    applyRule(6);
    printSnapshot(17);
    updateAllBlocks();
    printSnapshot(18);
    applyRule(12);
    readOut();
    printSnapshot(19);
    applyRule(11);
    applyRule(9);
    handleLadderGroups();

    this.doors = new Vector(30);
    applyRule(7);
    applyRule(13);
    finishSearch();
    addYoseMarks();
    printSnapshot(100);
    printTerritory();
  }

  /**
   * Resolves a cell to its root group and then to that group's root block.
   */
  public final StoneGroup blockOf(Intersection cell)
  {
    StoneRun stonegrp = groupOf(cell);
    return blockFor(stonegrp);
  }

  /**
   * Picks the list from the hundreds band of the id: 100 to 199 is black, 200 to 299 is white,
   * anything else is the neutral block. For example, 203 gives whiteBlocks element 3.
   */
  public final StoneGroup blockById(int id)
  {
    StoneGroup b = null;
    int m = id % 100;
    if ((id < 200) && (id >= 100))
    {
      b = (StoneGroup)this.blackBlocks.elementAt(m);
    }
    else if ((id >= 200) && (id < 300))
    {
      b = (StoneGroup)this.whiteBlocks.elementAt(m);
    }
    else {
      b = this.neutralBlock;
    }

    return b;
  }

  /**
   * Follows blockLinks from the group's block id to the root id before choosing the list. Any id
   * of 200 or more is read as white.
   */
  public final StoneGroup blockFor(StoneRun stonegrp)
  {
    int col = this.groupBlock[stonegrp.mark];
    while (this.blockLinks[col] > 0)
    {
      col = this.blockLinks[col];
    }
    int m = col % 100;
    StoneGroup b = null;
    if ((col < 200) && (col >= 100))
    {
      b = (StoneGroup)this.blackBlocks.elementAt(m);
    }
    else if (col >= 200)
    {
      b = (StoneGroup)this.whiteBlocks.elementAt(m);
    }
    else {
      b = this.neutralBlock;
    }
    return b;
  }

  /**
   * Writes the same flags value to every point of the group.
   */
  public final void markGroup(StoneRun stonegrp, int g)
  {
    for (int i = 0; i < stonegrp.stones.size(); ++i)
    {
      Point p = (Point)stonegrp.stones.elementAt(i);
      Intersection cell = cellAt(p.x, p.y);
      cell.flags = g;
      commitFlags(cell);
    }
  }

  /**
   * Gives each root stone group its own block, then assigns each root empty region. A region
   * bordered by one colour joins that colour's blocks, which are merged, and is scored as an eye.
   * A region bordered by both colours goes to the neutral block with flags 0x4008.
   */
  public final void buildBlocks()
  {
    int offset = 0;
    this.groups.size();
    this.reviewQueue = new Vector(100);

    this.neutralBlock = new StoneGroup(this, 0, 0);
    this.neutralBlock.id = 0;
    this.blackBlocks = new Vector(30, 10);
    this.whiteBlocks = new Vector(30, 10);

    for (int i = 0; i < this.groups.size(); ++i)
    {
      // Only root groups are used; groups merged or replaced earlier have a positive link.
      if (this.links[i] > 0) continue;
      StoneRun stonegrp = (StoneRun)this.groups.elementAt(i);
      if (stonegrp.colour == 0) continue;
      StoneGroup block = new StoneGroup(this, stonegrp.colour, 0);

      block.addStone(stonegrp);
      // Block ids encode colour and list position. For example, the third black block gets id 102,
      // and the first white block gets 200.
      if (stonegrp.colour == 1)
        offset = this.blackBlocks.size() + 100;
      else
        offset = this.whiteBlocks.size() + 200;
      this.groupBlock[stonegrp.mark] = offset;
      this.blockLinks[offset] = 0;
      block.id = offset;
      if (offset < 200)
        this.blackBlocks.addElement(block);
      else {
        this.whiteBlocks.addElement(block);
      }
    }

    for (int i = 0; i < this.groups.size(); ++i)
    {
      if (this.links[i] > 0) continue;
      StoneRun stonegrp = (StoneRun)this.groups.elementAt(i);
      if (stonegrp.colour > 0) continue;

      int neighCount = countNeighbours(stonegrp);

      // neighbourGroup(0) expects at least one neighbouring stone group. The loop stops at the
      // first neighbour whose colour differs from the first one.
      StoneRun nbr = neighbourGroup(0);
      int m = 1;
      while (m < neighCount)
      {
        StoneRun rB = neighbourGroup(m);
        if (rB.colour != nbr.colour) break;
        ++m;
      }

      if ((neighCount == 1) || (m == neighCount))
      {
        StoneGroup block = blockFor(nbr);
        for (int n = 1; n < neighCount; ++n)
        {
          StoneGroup nrgrp = blockFor(neighbourGroup(n));
          mergeBlocks(block, nrgrp);
        }
        block.addStone(stonegrp);
        // Here + binds before |, so for owner 2 this is 0xC0 | 0x402 = 0x4C2.
        markGroup(stonegrp, 0xC0 | 1024 + block.owner);

        int eye = scoreSequence(stonegrp.stones, block.owner);
        offset = stonegrp.mark;
        stonegrp.eyeShape = eye;
        // Regions scoring 4 to 8 are relabelled with flags 0x4C0 plus the owner.
        if ((eye >= 4) && (eye <= 8))
        {
          for (int j = 0; j < stonegrp.stones.size(); ++j)
          {
            Point p = (Point)stonegrp.stones.elementAt(j);
            Intersection cell = cellAt(p.x, p.y);
            cell.flags = (0x80 | 1024 + block.owner + 64);
            commitFlags(cell);
          }
        }
        // Records whether one or several stone groups border the region.
        stonegrp.adjacentCount = (neighCount == 1 ? 1 : 2);
        this.groups.setElementAt(stonegrp, offset);
        this.groupBlock[stonegrp.mark] = block.id;
      }
      else
      {
        this.neutralBlock.addStone(stonegrp);
        markGroup(stonegrp, 16392);
      }
    }
    for (int i = 0; i < this.neutralBlock.stones.size(); ++i);
  }

  /**
   * Collects the distinct stone groups touching an empty region into neighbourGroups and returns
   * their number. It returns 0 for a group with a colour, so callers that pass stone groups zero
   * the colour for the call.
   */
  public final int countNeighbours(StoneRun stonegrp)
  {
    if (stonegrp.colour > 0) return 0;

    this.neighbourGroups = new Vector(30, 10);

    for (int k = 0; k < stonegrp.stones.size(); ++k)
    {
      Point p = (Point)stonegrp.stones.elementAt(k);
      Intersection cell = cellAt(p.x, p.y);
      for (int i = 0; i < cell.neighborCount; ++i)
      {
        Intersection nb = cellAt(cell.neighRow[i], 
          cell.neighCol[i]);

        if (nb.state == 0)
          continue;
        StoneRun nbrgrp = groupOf(nb);
        if ((nbrgrp.colour == 0) || 
          (nbrgrp.mark == stonegrp.mark) || 
          (this.neighbourGroups.contains(nbrgrp))) {
          continue;
        }
        this.neighbourGroups.addElement(nbrgrp);
      }
    }

    return this.neighbourGroups.size();
  }

  public final StoneRun neighbourGroup(int index)
  {
    return (StoneRun)this.neighbourGroups.elementAt(index);
   }

  /**
   * Returns 0 for points outside 1..19, so pattern windows see off-board points as empty.
   */
  public final int stoneAt(int row, int col)
  {
    if ((row < 1) || (row > 19) || (col < 1) || (col > 19))
    {
      return 0;
    }
    Intersection nb = cellAt(row, col);
    return nb.state;
  }

  /**
   * Absorbs g2 into g1 and links g2's id to g1's. It does nothing when both are the same block or
   * when g2 is the neutral block (id 0).
   */
  public final void mergeBlocks(StoneGroup g1, StoneGroup g2)
  {
    int id1 = g1.id;
    int id2 = g2.id;
    if ((id1 == id2) || (id2 == 0)) return;
    g1.mergeFrom(g2);
    this.blockLinks[id2] = id1;
  }

  /**
   * Indexed by the pattern result after matchPatterns maps 21..30 to 10. For example, result 14
   * gives 260 + 14 = 274.
   */
  public static final int[] PATTERN_SCORES = { 0, 
    600, 400, 260, 400, 400, 400, 400, 400, 300, 300, 
    300, 600, 400, 260, 400, 400, 400, 400, 400, 300, 
    300, 300, 600, 400, 260, 400, 400, 400, 400, 400, 
    300, 300, 300, 600, 400, 260, 400, 400, 400, 400, 
    400, 300, 300, 300 };

  /**
   * Loads the 5x5 neighbourhood of (row, col) into the pattern table and keeps matching. Each hit
   * marks the point's potential toward the colour at the first target point and merges the blocks
   * of the first two target points. Returns the last result.
   */
  public final int matchPatterns(int row, int col)
  {
    this.patterns.setPosition(row, col);

    Intersection cell = cellAt(row, col);
    // Column offsets are in the outer loop, so the 25 values go in column by column.
    for (int j = -2; j <= 2; ++j)
      for (int i = -2; i <= 2; ++i)
      {
        this.patterns.addCell(stoneAt(row + i, col + j));
      }

    int result = 0;
    // Each pass hands the last result back so the table search can continue after it. A result of
    // 40 or more skips the scoring but keeps the loop going.
    do
    {
      result = this.patterns.matchPatternTable(result);
      if (result < 0)
      {
        result = this.patterns.matchPatternLarge();
      }

      if ((result <= 0) || (result >= 40))
        continue;
      // For example, 25 becomes 10 (score 310), while 35 becomes 0, which scores 0 and ends the
      // loop after its merge.
      if (result > 30) result = 0;
      else if (result > 20) result = 10;

      int value = PATTERN_SCORES[result] + result;
      Point p1 = this.patterns.getTargetPoint();
      Point p2 = this.patterns.getTargetPointG();
      Point p3 = this.patterns.getTargetPointH();
      Intersection i1 = cellAt(p1.x, p1.y);
      Intersection i2 = cellAt(p2.x, p2.y);
      Intersection i3 = cellAt(p3.x, p3.y);

      if ((this.debug) || (this.debugLevel == 6))
      {
        printCell(cell);
        printCell(i1);
        printCell(i2);
        printCell(i3);
        printLabel(" conjugate. Patten Connect ", result);
      }
      // Positive potential when the first target holds black, negative otherwise.
      cell.potential = (i1.state == 1 ? value : -value);
      commitPotential(cell);
      StoneGroup b1 = blockOf(i1);
      StoneGroup b2 = blockOf(i2);
      mergeBlocks(b1, b2);
    }
    while (result > 0);
    return result;
  }

  /**
   * Direction steps for connectEdge, indexed by the edge direction it picks.
   */
  public static final int[] STEP_X = { 1, 0, -1, 0 };
  public static final int[] STEP_Y = { 0, -1, 0, 1 };

  public static final int[] ALT_STEP_Y = { 0, 1, 0, -1 };
  public static final int[] ALT_STEP_X = { 1, 0, -1, 0 };
  /**
   * Point whose eight neighbours spreadInfluence targets; tryInfluence tests its flags.
   */
  public Point center;

  /**
   * Sets potential to +40 for black or -40 otherwise on the cells strictly between p1 and p2 along
   * the longer axis, spanning the whole shorter one. For example, from (3,6) to (3,10) it sets
   * (3,7), (3,8) and (3,9).
   */
  public final void drawLine(Point p1, Point p2, int color)
  {
    int dx = p1.x - p2.x;
    int dy = p1.y - p2.y;
    if (dx < 0) dx = -dx;
    if (dy < 0) dy = -dy;
    int sign = color == 1 ? 40 : -40;
    if (dx > dy)
    {
      int delx = p1.x - p2.x;
      delx /= dx;
      int dely = p1.y - p2.y;
      if (dy > 0) dely /= dy;
      for (int i = 1; i < dx; ++i)
        for (int j = 0; j < dy + 1; ++j)
        {
          Intersection c = cellAt(p2.x + delx * i, p2.y + j * dely);

          c.potential = sign;

          commitPotential(c);
        }
    }
    else
    {
      int dely = p1.y - p2.y;
      dely /= dy;
      int delx = p1.x - p2.x;
      if (dx > 0) delx /= dx;
      for (int i = 1; i < dy; ++i)
        for (int j = 0; j < dx + 1; ++j)
        {
          Intersection c = cellAt(p2.x + j * delx, p2.y + i * dely);

          c.potential = sign;
          commitPotential(c);
        }
    }
  }

  /**
   * Works only on edge points. It reads an 8-by-4 window along the edge and, on a match, draws
   * potential between the two target points and merges their blocks. Returns -1 for points off the
   * edges.
   */
  public final int connectEdge(int row, int col)
  {
    int dir = 0;
    if (col == 1) dir = 0;
    else if (row == 19) dir = 1;
    else if (row == 1) dir = 3;
    else if (col == 19) dir = 2;
    else {
      return -1;
    }
    int j = 0;
    int u = 0;
    int v = 0;
    int w = 0;

    // For col 1 (dir 0) the steps give row + k and col + m: 8 points along the edge and 4 inward.
    // For row 19 (dir 1) they give row - m and col + k.
    j = STEP_X[dir];
    u = STEP_Y[dir];
    v = ALT_STEP_Y[dir];
    w = ALT_STEP_X[dir];

    this.patterns.setPosition(row, col);

    for (int k = 0; k < 8; ++k) {
      for (int m = 0; m < 4; ++m) {
        this.patterns.addCell(stoneAt(row + j * k + u * m, col + 
          v * k + w * m));
      }
    }

    int result = 0;
    if ((result = this.patterns.matchPattern(dir)) > 0)
    {
      Point p1 = this.patterns.getTargetPoint();
      Point p2 = this.patterns.getTargetPointG();

      int ti1 = stoneAt(p1.x, p1.y);
      drawLine(p1, p2, ti1);

      Intersection i1 = cellAt(p1.x, p1.y);
      Intersection i2 = cellAt(p2.x, p2.y);
      StoneGroup b1 = blockOf(i1);
      StoneGroup b2 = blockOf(i2);
      mergeBlocks(b1, b2);
    }
    return result;
  }

  /**
   * Plays color at point whatever the turn by first pushing a marker snapshot. Its col is -1 when
   * color is already to move and 0 otherwise, in which case turn is flipped now. On success the
   * caller must call undoTrial once; on failure the marker is already removed.
   */
  public final int tryMoveAt(Point point, int color)
  {
    int savedTurn = this.turn;

    int pflag = this.turn == color ? -1 : 0;

    this.history.push(new Snapshot(this, 0, pflag, this.turn, 
      this.groups.size()));
    ++this.depth;
    if (pflag == 0)
      this.turn ^= 0x3;
    int result = play(point.x, point.y);

    // A failed play leaves no snapshot of its own, having returned early or undone itself, so only
    // the marker is popped here.
    if (result < 0)
    {
      this.history.pop();
      --this.depth;
      this.turn = savedTurn;
    }
    return result;
  }

  /**
   * Undoes the move and then pops the marker pushed by tryMoveAt. A col-0 marker flips turn back
   * to its value before tryMoveAt. For example, turn 1 and color 2: play leaves turn 1, undoMove
   * makes it 2, and the marker restores 1.
   */
  public final void undoTrial()
  {
    undoMove();
    Snapshot snap0 = (Snapshot)this.history.pop();
    if (snap0.col == 0)
      this.turn ^= 0x3;
    --this.depth;
  }

  public final int groupLiberties(Point point)
  {
    Intersection cell = cellAt(point.x, point.y);

    StoneRun stonegrp0 = groupOf(cell);
    return stonegrp0.libertyCount();
  }

  /**
   * Tests whether a black stone and then a white stone at point would end in atari, counting two
   * liberties that canCapture can still ladder as one. Returns a bit set: 1 for black, 2 for
   * white, 3 for both. Corner points (two neighbours) return 0.
   */
  public final int captureValue(Point point)
  {
    Intersection cell = cellAt(point.x, point.y);

    if (cell.neighborCount == 2) return 0;
    int l2 = tryMoveAt(point, 1);
    int f1 = 0;
    int f2 = 0;
    if (l2 >= 0)
    {
      int liberties = groupLiberties(point);
      if ((liberties == 2) && (canCapture(point)))
        liberties = 1;
      f1 = liberties == 1 ? 1 : 0;
      undoTrial();
    }
    l2 = tryMoveAt(point, 2);

    if (l2 >= 0)
    {
      int rf = groupLiberties(point);
      if ((rf == 2) && (canCapture(point)))
        rf = 1;
      f2 = rf == 1 ? 1 : 0;
      undoTrial();
    }
    if ((f1 == 1) && (f2 == 1))
    {
      return 3;
    }
    if (f1 == 1)
    {
      return 1;
    }
    if (f2 == 1)
    {
      return 2;
    }
    return 0;
  }

  /**
   * Adds to groups the distinct opponent groups touching stonegrp and returns the list's whole
   * size, including entries the caller already put there.
   */
  public final int collectNeighbours(StoneRun stonegrp, Vector groups)
  {
    int color = 3 - stonegrp.colour;

    for (int i = 0; i < stonegrp.stones.size(); ++i)
    {
      Point p = (Point)stonegrp.stones.elementAt(i);
      Intersection cell = cellAt(p.x, p.y);

      for (int j = 0; j < cell.neighborCount; ++j)
      {
        Intersection neighSource = cellAt(cell.neighRow[j], 
          cell.neighCol[j]);

        if (neighSource.state == color)
        {
          StoneRun nbg = groupOf(neighSource);
          if (groups.indexOf(nbg) < 0)
          {
            groups.addElement(nbg);
          }
        }
      }
    }

    return groups.size();
  }

  /**
   * Adds the last liberty of every neighbouring opponent group in atari, giving the defender
   * capture moves to try. Always returns 0.
   */
  public final int addSafeNeighbours(StoneRun stonegrp, Vector liberties)
  {
    Vector neighbours = new Vector(10, 10);
    int y = collectNeighbours(stonegrp, neighbours);
    for (int j = 0; j < y; ++j)
    {
      StoneRun nbr = (StoneRun)neighbours.elementAt(j);
      if (nbr.libertyCount() == 1)
      {
        Point lib = nbr.getLiberty(0);
        liberties.addElement(lib);
      }
    }

    return 0;
  }

  /**
   * Ladder reader: true when the group at point can be captured. One liberty counts as captured
   * and three or more as safe. With two, the attacker moves first, alternating with searchDefense,
   * and every move is undone before returning.
   */
  public final boolean canCapture(Point point)
  {
    StoneRun stonegrp = groupAt(point);
    int lcount = stonegrp.libertyCount();
    if (lcount < 2)
      return true;
    int oldStep = this.depth;

    // Passes so that the attacker is the side to move.
    if (this.turn == stonegrp.colour) {
      pass();
    }
    boolean result = false;
    if (stonegrp.libertyCount() > 2)
    {
      result = false;
    }
    else
    {
      Vector liberties = new Vector(50);
      addSafeNeighbours(stonegrp, liberties);
      result = searchAttack(0, point, liberties);
    }
    // Also undoes the pass above.
    while (this.depth > oldStep)
      undoMove();
    return result;
  }

  /**
   * Defender's turn in the ladder: tries the target's own liberty and each capture move in
   * liberties. Returns true when some try reaches three or more liberties or leaves two that
   * searchAttack cannot take. Lines deeper than 50 count as escapes.
   */
  private boolean searchDefense(int level, Point point, Vector liberties)
  {
    if (level > 50)
      return true;
    StoneRun rCap = groupAt(point);
    int sz2 = 0;
    Point point2 = null;
    // The extension point is appended to the shared list here and is not removed before return.
    point2 = rCap.getLiberty(0);
    liberties.addElement(point2);
    int size = liberties.size();
    boolean result = false;
    for (int i = 0; i < size; ++i)
    {
      Point p1 = (Point)liberties.elementAt(i);
      int eye = playAt(p1);
      if ((this.debug) || (this.debugLevel == 3))
      {
        printPoint(p1);
        System.out.println(" sicho defense Play=" + eye + " teban=" + this.turn + " step=" + this.depth);
      }

      // Illegal tries, such as ko or suicide, are skipped without undoing.
      if (eye < 0) continue;
      StoneRun r2 = groupAt(point);
      if (r2.libertyCount() == 2)
      {
        sz2 = liberties.size();
        int c1 = r2.colour;
        int c2 = 3 - c1;
        StoneRun r1 = groupAt(p1);
        StoneRun r2b = groupAt(point);

        // When the defending stone joined the target, opponent groups next to it that are now in
        // atari add their last liberty as capture escapes.
        if (r1.mark == r2b.mark)
        {
          Intersection cell = cellAt(p1.x, p1.y);
          for (int k = 0; k < cell.neighborCount; ++k)
          {
            Intersection nb2 = cellAt(cell.neighRow[k], 
              cell.neighCol[k]);

            StoneRun r3 = groupOf(nb2);
            int d2 = r3.libertyCount();
            if ((this.debug) || (this.debugLevel == 3))
            {
              System.out.println("t2=" + c2 + " r2.t=" + r3.colour + " atari d2=" + d2);
            }

            if ((r3.colour != c2) || (d2 != 1))
              continue;
            point2 = r3.getLiberty(0);
            if (liberties.contains(point2)) continue;
            liberties.addElement(point2);
          }
        }
        // The tried point is taken out of the list while the attack is read, then put back, and
        // anything the escape check appended is cut off again.
        liberties.removeElementAt(i);
        if (!searchAttack(level + 1, point, liberties))
          result = true;
        liberties.insertElementAt(p1, i);
        while (liberties.size() > sz2)
        {
          liberties.removeElementAt(sz2);
        }
      }
      if (r2.libertyCount() > 2)
      {
        result = true;
      }
      // Undone before returning, so each level leaves depth where it found it.
      undoMove();
      if (!result)
        continue;
      return result;
    }

    return result;
  }

  /**
   * Attacker's turn: tries the target's two liberties in order. Returns true as soon as
   * searchDefense fails after one of them; lines deeper than 60 count as failed attacks.
   */
  private boolean searchAttack(int they, Point point, Vector liberties)
  {
    if (they > 60)
      return false;
    StoneRun rCap = groupAt(point);
    int sz2 = 0;
    Point point4 = rCap.getLiberty(0);
    Point point3 = rCap.getLiberty(1);
    for (int i = 0; i < 2; ++i, point4 = point3) {
      int rc = playAt(point4);
      if ((this.debug) || (this.debugLevel == 3))
      {
        printPoint(point4);
        System.out.println(" sicho attack Play rc=" + rc + " teban=" + this.turn + " step=" + this.depth);
      }

      if (rc < 0) continue;
      StoneRun rnew = groupAt(point4);
      sz2 = 0;
      // If the attacking stone itself ends up in atari, its liberty becomes a capture move for the
      // defender.
      if (rnew.libertyCount() == 1)
      {
        Point pnew = rnew.getLiberty(0);
        liberties.addElement(pnew);
        sz2 = liberties.size();
      }
      // The played point is no longer empty, so it is hidden from the defender's list during the
      // subtree and restored afterwards.
      int j = liberties.indexOf(point4);
      if (j >= 0) liberties.removeElementAt(j);
      boolean result = searchDefense(they + 1, point, liberties);
      if (j >= 0) liberties.insertElementAt(point4, j);
      if (sz2 > 0) liberties.removeElementAt(sz2 - 1);
      undoMove();
      if (!result)
        return true;
    }

    return false;
  }

  /**
   * Adds influenceStep to one empty cell for spreadLine, using mark to block cells behind stones.
   * A stone at (x, y) marks (x+i, y+j), (x, y+j) and (x+i, y), the cells one step further out in
   * the ring's direction.
   */
  public final void markInfluence(int row, int col, int[][] mark, int i, int j, int value)
  {
    int x = 0;
    int y = 0;
    if ((row < 1) || (row > 19) || (col < 1) || (col > 19)) return;
    Intersection cell = cellAt(row, col);
    // Converts board coordinates to the 15x15 window that starts at offsetX, offsetY.
    x = row - this.offsetX;

    y = col - this.offsetY;

    int a = mark[x][y];
    if (a > 0) return;

    if ((cell.flags & 0x40) > 0) return;

    if (cell.state > 0)
    {
      mark[(x + i)][(y + j)] = 1;
      mark[x][(y + j)] = 1;
      mark[(x + i)][y] = 1;
      return;
    }
    // On the first ring only, a potential of 256 or more in either sign is reset before adding.
    if ((value < 2) && (abs(cell.potential) >= 256))
    {
      cell.potential = 0;
    }

    cell.potential += this.influenceStep;

    commitPotential(cell);
  }

  /**
   * Returns 1024 when the cell has a potential sign and no neighbour opposes it. An empty
   * neighbour must not be strong for the other colour, and a stone of another colour must carry
   * flag 4; otherwise 0.
   */
  public final int influenceAt(Point point)
  {
    int sign = 0;
    Intersection cell = cellAt(point.x, point.y);
    int m = cell.potential;
    if (m > 0) sign = 1;
    if (m < 0) sign = 2;
    if (sign == 0)
      return 0;
    for (int i = 0; i < cell.neighborCount; ++i)
    {
      Intersection nb = cellAt(cell.neighRow[i], cell.neighCol[i]);
      if ((cell.edge == 2) && (i == 3))
        nb = cell.getMirror();

      int state = nb.state;
      if (state == 0)
      {
        if (nb.isStrong(3 - sign)) return 0;
      }
      else if (state != sign)
      {
        if ((nb.flags & 0x4) == 0)
          return 0;
      }
    }
    return 1024;
  }

  /**
   * True only when every bit of flag is set; hasFlag(p, 17408) needs both 0x4000 and 0x400.
   */
  public final boolean hasFlag(Point point, int flag)
  {
    Intersection cell = cellAt(point.x, point.y);
    int k = cell.flags;
    if ((k & flag) == flag) return true;
    return false;
  }

  /**
   * For an empty cell without 0x440, looks at empty neighbours flagged 0x400 and collects 1 for
   * positive potential, 2 for negative and 4 for zero. Returns 256 plus the bit only when a single
   * sign was seen, for example 257 when all are positive; otherwise 0.
   */
  private int shapeCode(Point point)
  {
    Intersection cell1 = cellAt(point.x, point.y);

    int m = cell1.flags;
    int n = cell1.state;
    if ((m & 0x440) > 0) return 0;

    if (n > 0) return 0;
    int z = 0;
    for (int i = 0; i < cell1.neighborCount; ++i)
    {
      Intersection nb = cellAt(cell1.neighRow[i], cell1.neighCol[i]);
      int status = nb.state;
      if (status > 0)
        continue;
      int flags = nb.flags;
      if ((flags & 0x400) == 0) continue;
      int mark = nb.potential;

      if (mark > 0) z |= 1;
      if (mark < 0) z |= 2;
      if (mark != 0) continue;
      z |= 4;
    }
    if ((z == 1) || (z == 2))
      return 256 + z;
    return 0;
  }

  /**
   * Clears the territory flag 0x400 when any neighbour's colour, or influence zone for empty
   * cells, differs from this cell's potential sign. Always returns 0.
   */
  private int clearTerritory(Point point)
  {
    Intersection cell = cellAt(point.x, point.y);
    int rsign = potentialSign(point);
    int opposing = 0;
    for (int i = 0; i < cell.neighborCount; ++i)
    {
      Intersection neighSource = cellAt(cell.neighRow[i], cell.neighCol[i]);
      int state = neighSource.state;
      int itsign;
      if (state > 0) {
        itsign = state;
      }
      else {
        itsign = neighSource.getInfluenceZone();
      }
      if ((itsign <= 0) || 
        (rsign == itsign))
      {
        continue;
      }

      ++opposing;
    }
    if (opposing > 0)
    {
      cell.flags &= -1025;

      commitFlags(cell);
    }
    return 0;
  }

  /**
   * Marks an empty neighbour of a spreadInfluence centre with potential 105 toward color. The cell
   * must have flag 8 and a potential below 250. Returns false when nothing is written.
   */
  public final boolean tryInfluence(int r, int c, int color)
  {
    int originalColor = color;
    color &= 3;
    Intersection cell = cellAt(r, c);
    if (cell == null) return false;
    if (cell.state > 0) return false;
    if (abs(cell.potential) >= 250)
      return false;
    if (((cell.flags & 0x8) > 0) && (abs(cell.potential) < 300))
    {
      // color values above 4 come from rule 9, which adds 4 or 8. Only then, and only if the
      // centre lacks 0x400, the cell is labelled for a yose search, and its low two flag bits are
      // replaced by color.
      if ((originalColor > 4) && (!hasFlag(this.center, 1024)))
      {
        cell.kind = 15002;
        int x = countLibertyBlocks(cell, color);
        cell.yose = runSearch(color, new Point(r, c), x);
        cell.flags &= -4;
        cell.flags |= color;
        cell.saveToBoard();
      }
      cell.potential = (color == 1 ? 105 : -105);

      commitPotential(cell);
      return true;
    }
    return false;
  }

  /**
   * Adds up the stones of neighbouring colour-t groups with exactly two liberties, caps the sum at
   * 3 and returns 15002 plus it. For example, groups of 1 and 3 stones give 4, capped to 3, giving
   * 15005.
   */
  public final int countLibertyBlocks(Intersection cell, int t)
  {
    int sum = 0;
    for (int j = 0; j < cell.neighborCount; ++j) {
      Intersection nb = cell.getNeighbor(j);

      if (nb.state == t) {
        StoneRun stonegrp = groupOf(nb);
        int ld = stonegrp.libertyCount();
        if (ld == 2) {
          sum += stonegrp.stoneCount;
        }
      }
    }
    if (sum > 2) sum = 3;
    return 15002 + sum;
  }

  /**
   * Records the centre for tryInfluence and tries all eight surrounding points.
   */
  public final void spreadInfluence(int row, int column, int value)
  {
    this.center = new Point(row, column);
    tryInfluence(row + 1, column, value);
    tryInfluence(row - 1, column, value);
    tryInfluence(row, column + 1, value);
    tryInfluence(row, column - 1, value);
    tryInfluence(row + 1, column + 1, value);
    tryInfluence(row - 1, column - 1, value);
    tryInfluence(row + 1, column - 1, value);
    tryInfluence(row - 1, column + 1, value);
  }

  /**
   * Runs pass number method over every playable point; analyze and collectDames call the passes in
   * a fixed order.
   */
  public final void applyRule(int method)
  {
    printSnapshot(method);
    for (int x = 1; x <= 19; ++x)
    {
      for (int y = 1; y <= 19; ++y)
      {
        Intersection cell = cellAt(x, y);
        int state = cell.state;
        Point point = new Point(x, y);
        groupOf(cell);
        int status = 0;
        switch (method)
        {
        // Stones get flags equal to their colour, and every potential is cleared before influence
        // is spread.
        case 0:
          if (state > 0)
          {
            cell.flags = state;
            commitFlags(cell);
          }
          cell.potential = 0;

          commitPotential(cell);

          break;
        // Each stone spreads influence in diamond rings around itself.
        case 1:
          if (state > 0) {
            spreadLine(x, y, 1);
          }

          break;
        // Only points still flagged 0x4000 by buildBlocks get the influence bit.
        case 2:
          if (hasFlag(point, 16384))
          {
            cell.flags |= influenceAt(point);

            commitFlags(cell);
          }

          break;
        case 3:
          if (hasFlag(point, 16384))
          {
            cell.flags |= shapeCode(point);

            commitFlags(cell);
          }

          break;
        // Territory points already flagged 0x40 keep their 0x400.
        case 4:
          if (hasFlag(point, 64)) {
            break;
          }
          if (!hasFlag(point, 1024)) {
            break;
          }
          clearTerritory(point);

          break;
        // 17408 is 0x4400; evaluateEye clears 0x4000 on the whole region, so each region is scored
        // once.
        case 5:
          if (hasFlag(point, 17408))
          {
            evaluateEye(x, y, 0);
          }

          break;
        // Empty points get pattern, edge and eye-trick checks, which may merge blocks and set
        // potential.
        case 6:
          if (state > 0) {
            break;
          }
          matchPatterns(x, y);
          connectEdge(x, y);
          tryEyeTrick(point);

          break;
        // For points flagged 0x100, counts neighbours that are territory without 0x20, or stones
        // with flag 4. With none, the point gets flag 8; otherwise it is queued as a door with
        // kind 15006.
        case 7:
        {
          if ((cell.flags & 0x100) <= 0) {
            break;
          }
          int z = 0;
          for (int k = 0; k < cell.neighborCount; ++k)
          {
            Intersection nb = cell.getNeighbor(k);
            status = nb.state;
            // The mask 0x420 must give exactly 1024, so 0x400 is set and 0x20 clear.
            if ((status == 0) && ((nb.flags & 0x420) == 1024))
            {
              z++;
            }
            if ((status <= 0) || ((nb.flags & 0x4) <= 0))
            {
              continue;
            }
            z++;
          }

          if (z == 0)
          {
            cell.flags |= 8;

            commitFlags(cell);
          }
          else {
            Deferred entry = new Deferred(this, x, y, potentialSign(point));

            cell.kind = 15006;
            this.doors.addElement(entry);
          }

          break;
        }
        // Points with flag 8 and without 0x400 are queued as dame. When captureValue shows only
        // the colour of the point's own potential getting into atari there, the potential is
        // negated first.
        case 8:
        {
          if (((cell.flags & 0x400) > 0) || ((cell.flags & 0x8) <= 0)) {
            break;
          }
          int rv = 0;

          if ((rv = potentialSign(point)) > 0)
          {
            int evalue = captureValue(point);
            if (evalue == rv) {
              cell.potential = (-cell.potential);

              commitPotential(cell);
            }
          }
          Deferred entry = new Deferred(this, x, y, potentialSign(point));

          this.dames.addElement(entry);

          break;
        }
        // On empty points flags a trap (0x20) where mark and block liberties are both 128. Then,
        // for territory points, it picks by kind whether to test a choke, mark dead, or spread
        // influence with a colour value.
        case 9:
        {
          int value = 0;
          if (state > 0)
            break;
          if ((cell.mark == 128) && 
            (blockOf(cell).liberties == 128))
          {
            cell.flags |= 32;

            commitFlags(cell);
          }

          if ((cell.flags & 0x400) == 0) {
            break;
          }
          switch (cell.kind)
          {
          case 0:
          case 32:
            // Adding 4 makes tryInfluence start a yose search on the surrounding cells.
            value = cell.getInfluenceSign() + 4;

            chokeEye(point, cell.getInfluenceSign(), true);

            break;
          case 4:
            chokeEye(point, cell.getInfluenceSign(), true);

            break;
          case 36:
            markDead(point);

            value = 3 - cell.getInfluenceSign();

            break;
          case 40:
            value = cell.getInfluenceSign();
            value ^= 3;

            break;
          case 64:
            value = cell.getInfluenceSign();

            break;
          case 72:
            markDead(point); break;
          default:
            break;
          }
          if (value == 0)
            break;
          // 1024 is tested on the point itself, so territory adds another 8 to the value.
          if (hasFlag(point, 1024))
          {
            value += 8;
          }

          spreadInfluence(x, y, value);
          break;
        }
        // Cells with negative state that border territory of the other sign get 0x100 instead of
        // 0x400 on both sides.
        case 10:
          if ((state < 0) && ((cell.flags & 0x400) > 0))
          {
            int color = cell.getInfluenceSign();
            for (int i = 0; i < cell.neighborCount; ++i)
            {
              Intersection nb = cellAt(cell.neighRow[i], cell.neighCol[i]);
              status = nb.state;
              if ((status > 0) || ((nb.flags & 0x400) <= 0) || (nb.getInfluenceSign() != 3 - color))
              {
                continue;
              }

              cell.flags |= 256;
              cell.flags &= -1025;

              nb.flags |= 256;
              nb.flags &= -1025;

              commitFlags(cell);
              commitFlags(nb);
            }

          }

          break;
        // Clears bit 16, which calculateEye and the readers set on eye points, after readOut has
        // used it.
        case 11:
          cell.flags &= -17;

          commitFlags(cell);

          break;
        // Records, for empty points outside eyes (no 0x80), which colours have two or more bridges
        // to blocks of status 12.
        case 12:
          if ((state == 0) && ((cell.flags & 0x80) == 0))
          {
            this.cells[cell.index].eyeFlags = eyeShape(point);
          }
          break;
        // Empty points with flag 8 are tested for being shared by two blocks of one colour.
        case 13:
          if ((state > 0) || ((cell.flags & 0x8) == 0)) {
            break;
          }
          checkTwoBlocks(point);

          break;
        default:
          break;
        }
      }
    }
  }

  /**
   * 264 is 0x108, setting both 0x100, which rule 7 reads, and 0x8, which rules 8 and 13 read.
   * Points with 0x80 are left as they are.
   */
  public final void markDead(Point point)
  {
    if (hasFlag(point, 128)) return;

    Intersection cell = cellAt(point.x, point.y);

    cell.flags |= 264;

    commitFlags(cell);
  }

  /**
   * Scores a region for colour. Each point gets a pattern code from patternCode; the usable codes
   * go into shapeCodes and searcher.search is run. Its result rc becomes a value: the low digit,
   * plus 128 for tens 8, 256 for tens 2, 512 for tens 1, and 1024 for no eye. Regions over 9
   * points return 8 at once.
   */
  public final int scoreSequence(Vector sequence, int color)
  {
    this.lastEmpty = null;
    int oCount = 0;
    int nearLib = 0;
    int empty = 0;
    int jump = 0;
    int semeai = 0;
    int full = 0;
    int halfeye = 0;
    this.liveStones = 0;
    Vector others = new Vector(12);
    this.eyeValue = 0;
    int i;
    // Large regions skip the search: every point is labelled 4095 and 8 is returned.
    if ((i = sequence.size()) > 9)
    {
      for (int ii = 0; ii < i; ++ii)
      {
        Point member = (Point)sequence.elementAt(ii);
        Intersection memberCell = cellAt(member.x, member.y);
        memberCell.kind = 4095;
        memberCell.saveToBoard();
      }
      return 8;
    }

    Point blackpoint = null;
    for (int ii = 0; ii < i; ++ii) {
      Point p = (Point)sequence.elementAt(ii);

      others.addElement(p);
      Intersection cell0 = cellAt(p.x, p.y);
      int state = cell0.state;
      if (state > 0)
      {
        ++oCount;
      }
      // Edge weights by cell.edge, with stones weighing more. For example, an empty edge-2 point
      // and an empty edge-3 point sum to 1 + 16 = 17.
      if (cell0.edge == 3)
      {
        this.eyeValue += (state > 0 ? 32 : 16);
      }
      if (cell0.edge == 2)
      {
        this.eyeValue += (state > 0 ? 4 : 1);
      }
      if (cell0.edge == 8)
      {
        this.eyeValue += (state > 0 ? 256 : 128);
      }
      short light = patternCode(p, color);
      // Per patternCode's packing, the bits 0xF0 equal 64 when connects is 4.
      if ((light & 0xF0) == 64)
      {
        ++semeai;
      }
      if ((light == 65) || 
        (light == 321))
      {
        ++full;
      }
      if (light == 66)
      {
        ++halfeye;
      }
      if (light == 69)
      {
        blackpoint = p;
      }

      // At most 12 codes are kept, and five specific codes are left out of the search input.
      if ((nearLib < 12) && (light != 13) && (light != 12) && 
        (light != 8) && (light != 5) && 
        (light != 269))
      {
        this.shapeCodes[(nearLib++)] = light;
        int low = light & 0x3;
        if (low == 1)
        {
          ++empty;
        }

        if ((low == 3) || (low == 4))
        {
          ++jump;
        }
        if ((this.debug) || (this.debugLevel == 1))
        {
          PatternTable.printInt(light);
          printPoint(p);
        }
        this.cells[cell0.index].kind = light;
      }
    }
    this.liveStones = oCount;
    int m = nearLib;
    // A region whose codes were all excluded scores 0.
    if (nearLib == 0) return 0;
    // Canonical ordering is attempted only with exactly two points having low bits 1 and no jump
    // codes.
    boolean isConj = (empty == 2) && (jump == 0) && 
      (tryOrderCapture(others));

    int rc = this.searcher.search(isConj, m, this.shapeCodes);
    int status = this.searcher.status;
    if ((this.debug) || (this.debugLevel == 1))
    {
      System.out.println(" search e=" + rc + " stat=" + status + " size=" + m);
    }

    // Without a search result, full, oCount, halfeye and semeai counts give 8 or 4, else 1024.
    if (rc < 0)
    {
      if ((full > 0) && (m > 6))
        return 8;
      if ((oCount > 2) && (m > 6))
        return 8;
      if ((full > 1) && (m > 5))
      {
        return 8;
      }

      if ((full > 0) && (halfeye > 2))
      {
        return 8;
      }

      if (semeai > 1)
      {
        return 4;
      }
      return 1024;
    }
    // Status values above 1000 are stored as yose on every point of the region.
    if (status > 1000)
    {
      for (int j = 0; j < i; ++j) {
        Point member = (Point)sequence.elementAt(j);
        Intersection memberCell = cellAt(member.x, member.y);

        memberCell.yose = status;
        memberCell.saveToBoard();
      }
    }

    // For example, rc 23 gives v 3 and level 2, so 3 | 256 = 259; rc 88 gives 8 | 128 = 136 and
    // also sets mark 128 on the first point whose kind has low bits 3.
    int v = rc % 10;

    int level = rc / 10;
    if (level == 9) return 1024;
    if (level == 8) v |= 128;
    if (level == 1) v |= 512;
    if (rc == 88) {
      for (int ii = 0; ii < i; ++ii)
      {
        Point other = (Point)others.elementAt(ii);
        Intersection otherCell = cellAt(other.x, other.y);
        int kind = otherCell.kind;
        if ((kind & 0x7) == 3)
        {
          this.cells[otherCell.index].mark = 128; break;
        }
      }
    }
    else if (level == 2)
    {
      v |= 256;
    }

    if (status > 10000)
    {
      status -= 10000;
    }
    // For status 1301, a move at lastEmpty that lets the opponent ladder-capture around blackpoint
    // sets the value to 0 and gives that point the other colour's influence.
    if (status == 1301)
    {
      if (tryMoveSearch(this.lastEmpty, blackpoint, color))
      {
        v = 0;

        Intersection cell = cellAt(this.lastEmpty.x, this.lastEmpty.y);
        int zc = 3 - color;

        cell.setInfluence(zc);
      }
    }

    if ((status == 1261) && (this.eyeValue == 18))
    {
      return 1024;
    }

    if (status == 1257)
    {
      return 1024;
    }

    // For status 1263, the edge sum decides: 276 adds 0x200, 21 adds 2 to the value.
    if (status == 1263) {
      if (this.eyeValue == 276)
      {
        return v | 0x200;
      }if (this.eyeValue == 21)
      {
        v += 2;
      }
    }
    return v;
  }

  /**
   * Rates how well color holds point by letting the opponent play there; returns 4 when the
   * opponent cannot. A multi-stone group left in atari also sets potential 1000 toward color; a
   * lone stone in atari is tested for a recapture; two liberties defer to canCapture. The trial
   * move is undone at the end.
   */
  public final int evalCapture(Point point, int color)
  {
    int rflag = 0;
    int rc = 0;
    int opponent = 3 - color;

    Intersection cell = cellAt(point.x, point.y);

    if ((rc = tryMoveAt(point, opponent)) < 0)
    {
      return 4;
    }

    StoneRun stonegrp = groupAt(point);
    int q = stonegrp.libertyCount();

    if (rc > 1)
      rflag = -1;
    else if (rc > 1)
      rflag = 2;
    else if (rc == -4)
      rflag = 4;
    else if ((q == 1) && (stonegrp.stoneCount > 1))
    {
      rflag = 4;

      // Positive 1000 when the opponent is white, so the sign points toward color.
      cell.potential = (opponent == 2 ? 1000 : -1000);

      commitPotential(cell);
    }
    else if ((q == 1) && (stonegrp.stoneCount == 1))
    {
      // The side now to move, which is color, tries the stone's last liberty; rating 3 if that
      // fails, or if it captures one stone and leaves one liberty, else 4.
      Point point3 = stonegrp.getLiberty(0);
      rc = playAt(point3);
      StoneRun stonegrp3 = groupAt(point3);

      int liberties = stonegrp3.libertyCount();
      if (rc >= 0)
      {
        undoMove();
      }if (rc < 0) {
        rflag = 3;
      }
      else
        rflag = (rc == 1) && (liberties == 1) ? 3 : 4;
    }
    else if ((q == 3) && (this.eyeValue == 148) && 
      (cell.edge == 8))
    {
      rflag = 4;
    }
    else if (q == 2)
    {
      if (canCapture(point))
        rflag = 4;
      else
        rflag = 2;
    }
    else if (rc == -3)
      rflag = 3;
    else {
      rflag = 2;
    }
    // Undoes the opponent's trial move from the start; recaptures were undone above.
    undoTrial();
    return rflag;
  }

  /**
   * Rates the color stone at point: 4 for three liberties in the eyeValue-276, edge-8 case or for
   * two liberties with flag 4, and 2 for a larger group in atari. A lone stone with
   * lastLibertyCount 1 is tested by playing color at its liberty.
   */
  public final int evalDefence(Point point, int color)
  {
    int rflag = 0;

    Intersection cell = cellAt(point.x, point.y);
    StoneRun stonegrp = groupOf(cell);

    rflag = 0;
    int liberties = stonegrp.libertyCount();
    int rc = 0;
    if ((liberties == 3) && (this.eyeValue == 276) && 
      (cell.edge == 8))
    {
      rflag = 4;
    }
    else if (liberties == 2) {
      if (hasFlag(point, 4))
      {
        rflag = 4;
      }
    }
    else if ((stonegrp.stoneCount > 1) && (liberties == 1))
    {
      rflag = 2;
    }
    else if ((stonegrp.stoneCount == 1) && (stonegrp.lastLibertyCount == 1))
    {
      Point point3 = stonegrp.getLiberty(0);

      rflag = 4;

      rc = tryMoveAt(point3, color);

      StoneRun mergegrp = groupAt(point3);
      int t2cnt = mergegrp.stoneCount;

      int lcnt3 = mergegrp.libertyCount();

      // The merged group's size and liberties were read before the undo; the result depends on the
      // play code and on them.
      if (rc >= 0)
      {
        undoTrial();
      }if (rc == -3)
        rflag = 1;
      else if ((rc == 0) && (lcnt3 == 1))
        rflag = 4;
      else if ((t2cnt == 1) && (lcnt3 == 1))
        rflag = 1;
      else if (t2cnt > 1)
        rflag = 2;
    }
    return rflag;
  }

  /**
   * Rates the diagonal end of a corner formed by orthogonal neighbours point and sideward. Returns
   * 4 when the opponent holds either side or color holds the diagonal, evalCapture when it is
   * empty, and otherwise evalDefence with edge and eyeValue overrides.
   */
  public final int evalJump(int color, Point point, Point end, Point sideward)
  {
    Intersection cell = cellAt(point.x, point.y);

    Intersection cellR1 = cellAt(end.x, end.y);

    Intersection cellB = cellAt(sideward.x, sideward.y);

    int t3 = cellAt(sideward.x, sideward.y).state;
    int t2 = cellAt(end.x, end.y).state;
    t2 &= 3;
    int t1 = cellAt(point.x, point.y).state;
    if ((t1 == 3 - color) || (t3 == 3 - color))
    {
      return 4;
    }if (t2 == color)
    {
      return 4;
    }
    if (t2 == 0)
    {
      // On an edge diagonal (three neighbours), one empty side and one occupied side is already
      // rated 4.
      if (cellR1.neighborCount == 3)
      {
        if ((t1 == 0) && (t3 > 0))
          return 4;
        if ((t3 == 0) && (t1 > 0)) {
          return 4;
        }
      }

      return evalCapture(end, color);
    }
    int rc2 = evalDefence(end, color);
    StoneRun rCutting = groupAt(point);
    StoneRun r1 = groupAt(end);
    StoneRun rSide = groupAt(sideward);
    if ((cellB.edge == 2) && (cell.edge == 2) && (
      (t1 == 0) || (t3 == 0)) && (r1.stoneCount == 1))
    {
      return 4;
    }
    int best_libs = r1.libertyCount();
    rCutting.libertyCount();
    rSide.libertyCount();

    if ((cell.edge + cellB.edge == 2) && (this.eyeValue == 17) && (best_libs < 3))
    {
      return 4;
    }
    return rc2;
  }

  /**
   * Opcode 0 resets quietCount, 1 starts an Attempt at the cell, 2 sets its end, and 3 writes
   * potential 106 and -106 at its ends once stage is 12.
   */
  public final void handleMode(int opcode, Intersection cell)
  {
    if ((opcode == 1) && (this.quietCount > 8)) return;
    Point p;
    switch (opcode)
    {
    case 0:
      this.quietCount = 0;
      return;
    case 1:
      if (cell == null) return;
      this.koState = new Attempt(this, new Point(cell.row, cell.column));

      return;
    case 2:
      this.koState.extend(new Point(cell.row, cell.column));

      return;
    case 3:
      if (this.koState == null) return;
      if (this.koState.stage == 12)
      {
        p = this.koState.start;

        Intersection cellA = cellAt(p.x, p.y);

        cellA.potential = 106;
        commitPotential(cellA);
        p = this.koState.end;

        Intersection cellB = cellAt(p.x, p.y);

        cellB.potential = -106;
        commitPotential(cellB);
        System.out.println("Miaicase 3");
      }
      break;
    default:
      break;
    }
  }

  /**
   * Builds a code for a region point as (stone << 8) + t2sum + (semeaiLevel << 2) + (connects <<
   * 4). t2sum counts orthogonal neighbours that are empty or opponent with 0x400, semeaiLevel
   * those without it, and connects sums evalJump ratings of the diagonals after a per-shape
   * offset.
   */
  public final short patternCode(Point point1, int color)
  {
    Intersection cell1 = cellAt(point1.x, point1.y);

    handleMode(1, cell1);
    int inempty = 0;
    int connects = 0;
    int semeaiLevel = 0;
    int t2sum = 0;
    int t2empty = 0;
    int x0 = point1.x;
    int y0 = point1.y;
    int passCell = 0;
    // Contributes 256 when the point holds a stone.
    inempty = cell1.state > 0 ? 1 : 0;
    for (int i = 0; i < 4; ++i)
    {
      // Even offsets are orthogonal and odd ones diagonal, so each step looks at one side, the
      // diagonal after it and the next side.
      int k2 = i * 2;
      int k3 = i * 2 + 1;
      int k4 = i * 2 + 2;
      Point side1 = new Point(x0 + NEIGHBOUR_OFFSETS[k2][0], 
        y0 + NEIGHBOUR_OFFSETS[k2][1]);

      Point sideright = new Point(x0 + NEIGHBOUR_OFFSETS[k3][0], 
        y0 + NEIGHBOUR_OFFSETS[k3][1]);

      Point side2 = new Point(x0 + NEIGHBOUR_OFFSETS[k4][0], 
        y0 + NEIGHBOUR_OFFSETS[k4][1]);

      Intersection cellA = cellAt(side1.x, side1.y);

      Intersection sisterCell = cellAt(sideright.x, 
        sideright.y);

      int w = sisterCell.state;
      int t1 = cellA.state;
      int f1 = cellA.flags;
      // Cells with state above 3 are skipped.
      if (cellA.state > 3)
      {
        continue;
      }

      if ((t1 > 0) && (t1 != color))
      {
        if ((f1 & 0x400) > 0)
        {
          ++t2sum;
        }
        else {
          ++semeaiLevel;
        }
      } else if (t1 == 0)
      {
        if ((f1 & 0x400) > 0)
        {
          ++t2sum;
        }
        else {
          ++semeaiLevel;
          this.lastEmpty = side1;
        }
      }

      if (w > 3) {
        continue;
      }
      int rc = evalJump(color, side1, sideright, side2);
      // A diagonal rated 2 or -1 becomes the end of the current Attempt.
      if ((rc == 2) || (rc == -1)) {
        this.handleMode(2, sisterCell) ;
      }
      // A negative rating does not add to t2empty; it makes connects drop to 0 unless the clamped
      // sum reaches 4.
      if (rc < 0)
      {
        passCell = 1;
      }
      else {
        t2empty += rc;
      }
    }

    // The clamps remove the base rating for the point's shape. For an inner point, four diagonals
    // rated 2 give 8 and connects 0, while two 2s and two 4s give 12 and connects 4.
    switch (cell1.neighborCount)
    {
    case 2:
      if (t2empty > 4)
      {
        t2empty = 4;
      }
      connects = t2empty;

      break;
    case 3:
      if (t2empty < 4)
      {
        t2empty = 4;
      }
      connects = t2empty - 4;

      break;
    case 4:
      if (t2empty < 8)
      {
        t2empty = 8;
      }
      if (t2empty > 12)
      {
        t2empty = 12;
      }
      connects = t2empty - 8;
      break;
    default:
      break;
    }

    if ((connects < 4) && (passCell > 0))
    {
      connects = 0;
    }

    handleMode(1, null);
 
	// For example, an empty point with t2sum 2, semeaiLevel 1 and connects 3 gets 2 + 4 + 48 = 54.
	cell1.kind = (short)((inempty << 8) + t2sum + (semeaiLevel << 2) + (connects << 4)) ;

    this.cells[cell1.index].kind = cell1.kind;

    return cell1.kind;
  }

  /**
   * The first two offsets are repeated at the end, so index 2i+2 wraps for the last side.
   */
  public static final int[][] NEIGHBOUR_OFFSETS = { { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 } };

  /**
   * Opponent group chosen by the latest findWeakNeighbour that found one. protectWeakGroup and
   * finishSearch read this field.
   */
  private StoneRun bestGroup;
  
  /**
   * Block chosen by nextTarget for MoveApplier.
   */
  public StoneGroup activeBlock;

  /**
   * Spreads the stone's influence in diamond rings at distances 1 to 5, adding 64, 32, 16, 8, then
   * 4 per ring, negated for white when player is 1. Cells behind stones on a ring are masked out
   * for the outer rings.
   */
  public final void spreadLine(int row, int column, int player)
  {
    Intersection cellA = cellAt(row, column);

    int color = cellA.state;
    int[] values = { 64, 32, 16, 8, 4, 2, 1 };

    // The window puts the stone at index 6, leaving room for the shadow marks up to distance 6.
    this.offsetX = (row - 6);
    this.offsetY = (column - 6);

    int[][] mark = new int[15][15];
    for (int i = 0; i < 15; ++i) {
      for (int j = 0; j < 15; ++j) {
        mark[i][j] = 0;
      }
    }
    // Walks rings of growing radius around the stone.
    for (int z = 1; z < 6; ++z)
    {
      ++column;

      this.influenceStep = values[(z - 1)];
      if ((player == 1) && (color == 2))
        this.influenceStep = (-this.influenceStep);
      if ((player == -1) && (color == 1)) {
        this.influenceStep = (-this.influenceStep);
      }
      // For ring 1 the walk goes (r, c+1), (r+1, c), (r, c-1), (r-1, c) and back to (r, c+1),
      // where the next ring starts one column further out.
      for (int j = 0; j < z; ++j) {
        markInfluence(row++, column--, mark, 1, 1, z);
      }

      for (int j = 0; j < z; ++j) {
        markInfluence(row--, column--, mark, 1, -1, z);
      }
      for (int j = 0; j < z; ++j) {
        markInfluence(row--, column++, mark, -1, -1, z);
      }
      for (int j = 0; j < z; ++j)
        markInfluence(row++, column++, mark, -1, 1, z);
    }
  }

  /**
   * Recomputes eye data for every root block of both colours.
   */
  public final void updateAllBlocks()
  {
    updateBlockList(this.blackBlocks);
    updateBlockList(this.whiteBlocks);
  }

  public final void updateBlockList(Vector blocks)
  {
    for (int i = 0; i < blocks.size(); ++i)
    {
      StoneGroup block = (StoneGroup)blocks.elementAt(i);
      if (this.blockLinks[block.id] == 0) {
        calculateEye(block);
      }
    }
  }

  /**
   * Overwrites the flags of every stone in the block.
   */
  public final void setBlockInfluence(StoneGroup block, int flags)
  {
    for (int j = 0; j < block.stones.size(); ++j)
    {
      StoneRun stonegrp = (StoneRun)block.stones.elementAt(j);
      for (int k = 0; k < stonegrp.stones.size(); ++k)
      {
        Point p = (Point)stonegrp.stones.elementAt(k);
        Intersection cell = cellAt(p.x, p.y);

        cell.flags = flags;

        commitFlags(cell);
      }
    }
  }

  /**
   * For race pairs in state 4, sets both blocks to status 10; with rev 1 their stones also get
   * flag 0x800, which markSpecialGroups looks for.
   */
  public final void applyFlags(int rev)
  {
    for (int i = 0; i < this.borderPairs.size(); ++i)
    {
      IntPoint neigh = (IntPoint)this.borderPairs.elementAt(i);
      if (neigh.state != 4) continue;
      StoneGroup block1 = blockById(neigh.x);
      block1.status = 10;
      storeBlock(block1);
      if (rev == 1)
      {
        setBlockInfluence(block1, 2048);
      }
      StoneGroup block2 = blockById(neigh.y);
      block2.status = 10;
      storeBlock(block2);

      if (rev == 1)
        setBlockInfluence(block2, 2048);
    }
  }

  /**
   * Reads capture races. It repeatedly recomputes block pairs, lets nextTarget choose a block and
   * hands it to MoveApplier, in two rounds capped at 36 and 31 picks. Then it settles pairs in
   * state 4 and marks regions between flagged blocks of both colours.
   */
  public final void readOut()
  {
    int terminate = 35;
    MoveApplier gt2 = new MoveApplier(this);
    int count = 0;
    int optional = 0;

    computeBlockPairs();
    while (nextTarget())
    {
      StoneGroup activeBlock = this.activeBlock;

      ++count;
      if (count > terminate) {
        break;
      }
      if ((this.debug) || (this.debugLevel == 9))
      {
        printLabel("torikomifif=", activeBlock.id);
      }
      gt2.applyMove(activeBlock);
      computeBlockPairs();
    }
    // The first round only updates statuses; the second round, with rev 1, also marks stones.
    applyFlags(optional);
    computeBlockPairs();
    count = 0;
    while (nextTarget())
    {
      ++count;
      if (count > 30) {
        break;
      }

      gt2.applyMove(this.activeBlock);
      computeBlockPairs();
    }
    applyFlags(1);
    markSpecialGroups();
  }

  /**
   * Plays the entry's colour on every empty neighbour of each dame. These moves are not undone
   * here; finishSearch undoes them when it unwinds to its saved depth.
   */
  public final void playDames()
  {
    for (int i = 0; i < this.dames.size(); ++i)
    {
      Deferred entry = (Deferred)this.dames.elementAt(i);
      Intersection cell = cellAt(entry.row, entry.column);

      for (int j = 0; j < cell.neighborCount; ++j)
      {
        Intersection nb = cell.getNeighbor(j);

        if (nb.state > 0) continue;
        Point point = new Point(nb.row, nb.column);
        tryMoveAt(point, entry.value);
      }
    }
  }

  /**
   * Fills doors and dame, then repeatedly reinforces or gives up groups with few liberties found
   * by findRepeatedPoint and findNextEmpty, and finally flags dead-looking groups. Every move it
   * leaves on the board is undone back to savedStep at the end.
   */
  public final void finishSearch()
  {
    Point point = null;
    int color = 0;
    int rc = 0;
    int savedStep = this.depth;
    if ((this.debug) || (this.debugLevel == 8)) {
      printLabel(" doorcount=", this.doors.size());
    }
    for (int i = 0; i < this.doors.size(); ++i)
    {
      Deferred entry = (Deferred)this.doors.elementAt(i);
      point = new Point(entry.row, entry.column);
      color = entry.value;
      if ((this.debug) || (this.debugLevel == 8))
      {
        printPoint(point);
        printLabel(" doort=", color);
      }
      // A door move that captures nothing returns 0 and stays on the board until the final
      // unwinding.
      rc = tryMoveAt(point, color);
      if (rc > 0)
      {
        undoTrial();
      }
    }
    collectDames();

    if ((this.debug) || (this.debugLevel == 8)) {
      printLabel(" damecount=", this.dames.size());
    }
    for (int i = 0; i < this.dames.size(); ++i)
    {
      Deferred entry = (Deferred)this.dames.elementAt(i);
      point = new Point(entry.row, entry.column);
      color = entry.value;
      // Dame without a colour are tried for black first, then for white.
      if (color == 0) {
        color = 1;
      }
      rc = tryMoveAt(point, color);
      if (rc < 0)
      {
        rc = tryMoveAt(point, 3 - color);
      }
      if ((this.debug) || (this.debugLevel == 8))
      {
        printPoint(point);
        System.out.println(" dame " + color + " rc1=" + rc);
      }
      if (rc <= 0)
        continue;
      // Undone to inspect the neighbours; when a neighbouring group is in atari, its weakest
      // opponent neighbour is played out and the dame move is played again, this time kept.
      undoTrial();

      Intersection jcell = findAtariNeighbour(point);
      if ((jcell.row != point.x) || (jcell.column != point.y))
      {
        this.bestGroup = findWeakNeighbour(groupOf(jcell));
        if (this.bestGroup != null) {
          playOutGroup(this.bestGroup);
        }
        tryMoveAt(point, color);
      }

    }

    if ((this.debug) || (this.debugLevel == 8)) {
      printLabel(" damezume end", 4);
    }
    printSnapshot(31);
    int s = 0;
    // scanX 0 and scanY 1 make the next findNextEmpty start at (1,1), and scanWrapped lets it
    // sweep past the first wrap.
    this.scanX = 0;
    this.scanY = 1;
    this.scanWrapped = true;
    int k = 0;

    // At most 41 rounds. Phase k 0 scans, then playDames starts phase 1, and the loop ends when
    // phase 1 finds nothing.
    while ((k < 2) && (s++ <= 40))
    {
      printSnapshot(3000 + s);

      if (findRepeatedPoint())
        continue;
      if (findNextEmpty()) {
        point = new Point(this.scanX, this.scanY);
        if (protectWeakGroup(point))
        {
          continue;
        }Intersection c = cellAt(point.x, point.y);

        // Kind 2184 tells findNextEmpty to skip this point from now on.
        c.kind = 2184;
        c.saveToBoard();
        continue;
      }

      if (k == 1) {
        break;
      }

      k = 1;
      this.scanX = 0;
      this.scanY = 1;
      this.scanWrapped = true;
      playDames();
    }

    printSnapshot(33);
    detectDeadGroups();
    while (this.depth > savedStep)
      undoMove();
  }

  /**
   * True for a group with exactly two liberties that is not dead and touches a live opponent
   * group.
   */
  public final boolean isCapturable(StoneRun stonegrp)
  {
    int q0 = stonegrp.libertyCount();
    if (isDeadGroup(stonegrp)) return false;
    if (!hasEnemyNeighbour(stonegrp)) return false;

    if (q0 == 2) {
      return true;
    }

    return false;
  }

  /**
   * True when canCapture succeeds, yet the two liberties belong to one two-point region, and the
   * opponent filling one liberty without capturing lets color at the other end with one liberty.
   * Both trial moves are undone.
   */
  public final boolean isCaptureTwo(Point point)
  {
    boolean success = false;
    if (canCapture(point))
    {
      StoneRun stonegrp = groupAt(point);
      int color = stonegrp.colour;
      int liberties = stonegrp.libertyCount();
      int neighCount = 0;

      if (liberties != 2) return false;
      Point point1 = stonegrp.getLiberty(0);
      Point point2 = stonegrp.getLiberty(1);
      StoneRun stonegrp1 = null ;
      StoneRun stonegrp2 = null ;
      stonegrp1 = groupAt(point1);
      stonegrp2 = groupAt(point2);
      if ((stonegrp1.stoneCount != 2) || 
        (stonegrp1.mark != stonegrp2.mark))
      {
        return false;
      }

      if ((neighCount = tryMoveAt(point1, 3 - color)) < 0)
        return false;
      if (neighCount > 0)
      {
        undoTrial();
        return false;
      }
      neighCount = 0;
      int rc = tryMoveAt(point2, color);
      if (rc >= 0) {
        stonegrp2 = groupAt(point2);
        neighCount = stonegrp2.libertyCount();
        undoTrial();
      }
      undoTrial();
      success = neighCount == 1;
    }

    return success;
  }

  /**
   * For a group with two liberties, queues each liberty that the opponent can play without ending
   * in atari.
   */
  public final void queueBorder(StoneRun stonegrp)
  {
    int liberties = stonegrp.libertyCount();
    if (liberties != 2)
      return;
    Point point1 = stonegrp.getLiberty(0);
    Point point2 = stonegrp.getLiberty(1);
    queueMove(point1, stonegrp.colour);
    queueMove(point2, stonegrp.colour);
  }

  public final void queueMove(Point liberty, int color)
  {
    int neighCount = 0;

    if ((neighCount = tryMoveAt(liberty, color ^ 3)) < 0)
    {
      return;
    }
    StoneRun stonegrp1 = groupAt(liberty);

    Intersection libertyCell = cellAt(liberty.x, liberty.y);
    int liberties = stonegrp1.libertyCount();
    // A legal move that leaves the opponent stone in atari counts like a failed one and is not
    // queued.
    if ((neighCount >= 0) && (liberties == 1))
    {
      neighCount = -1;
    }
    undoTrial();

    if (neighCount < 0) return;

    libertyCell.potential = (color == 1 ? 20 : -20);

    this.reviewQueue.addElement(liberty);
  }

  /**
   * Requires the group's origin to still resolve to this very group, which skips merged groups and
   * captured replacements, before testing isCapturable.
   */
  public final boolean isPseudoDead(StoneRun stonegrp)
  {
    if (stonegrp.colour == 0) return false;
    Intersection cell = cellAt(stonegrp.origin.x, stonegrp.origin.y);
    StoneRun stonegrp1 = groupOf(cell);
    if (stonegrp.mark != stonegrp1.mark)
    {
      return false;
    }
    return isCapturable(stonegrp);
  }

  /**
   * Queues the liberties of every capturable two-liberty group. The first point queued twice gets
   * flag 0x20, and a move by its influence colour is played there and kept. Returns false when no
   * point repeats.
   */
  public final boolean findRepeatedPoint()
  {
    this.reviewQueue = new Vector(100);
    Vector origins = new Vector(100);
    for (int i = 0; i < this.groups.size(); ++i)
    {
      StoneRun stonegrp = (StoneRun)this.groups.elementAt(i);
      if (isPseudoDead(stonegrp))
      {
        origins.addElement(stonegrp.origin);
      }
    }

    for (int i = 0; i < origins.size(); ++i)
    {
      Point point = (Point)origins.elementAt(i);
      StoneRun sD = groupAt(point);
      queueBorder(sD);
    }
    int count = this.reviewQueue.size();
    for (int i = 0; i < count - 1; ++i) {
      for (int j = i + 1; j < count; ++j)
      {
        Point point2 = (Point)this.reviewQueue.elementAt(i);
        Point point3 = (Point)this.reviewQueue.elementAt(j);
        if ((point2.x == point3.x) && (point2.y == point3.y))
        {
          Intersection cell = cellAt(point2.x, point2.y);
          cell.flags |= 32;

          tryMoveAt(point2, cell.getInfluenceSign());
          return true;
        }
      }
    }
    return false;
  }

  /**
   * True when color can play at point and the new stone keeps more than one liberty; the trial is
   * undone.
   */
  public final boolean hasLeverage(Point point, int color)
  {
    boolean isDead = false;
    int rc = 0;

    rc = tryMoveAt(point, color);
    if (rc < 0) return false;
    if (rc >= 0)
    {
      StoneRun stonegrp = groupAt(point);
      int liberties = stonegrp.libertyCount();
      if (liberties > 1)
      {
        isDead = true;
      }
    }
    undoTrial();
    return isDead;
  }

  /**
   * Queues up to 30 root groups with two liberties where the opponent can safely play a liberty.
   * For each, if the group is not dead and the opponent can escape at a liberty next to a stone
   * that isDefenseThree confirms, that liberty gets flag 0x20.
   */
  public final void detectDeadGroups()
  {
    int candidateAtari = 0;

    Vector atariQueue = new Vector(100);

    Point[] threeAtari = new Point[2];


    Point[] myLiberties = new Point[2];
    for (int i = 0; i < this.groups.size(); ++i) {
      StoneRun stonegrp = (StoneRun)this.groups.elementAt(i);
      if ((stonegrp.colour == 0) || 
        (this.links[stonegrp.mark] > 0) || 
        (stonegrp.adjacentCount == 6))
      {
        continue;
      }
      int color = stonegrp.colour;

      int liberties = stonegrp.libertyCount();

      if (liberties != 2)
        continue;
      threeAtari[0] = stonegrp.getLiberty(0);
      threeAtari[1] = stonegrp.getLiberty(1);

      int stage = 0;

      for (int t2 = 0; t2 < 2; ++t2)
      {
        if (!hasLeverage(threeAtari[t2], 3 - color))
          continue;
        ++stage;
      }

      if (stage <= 0)
        continue;
      // The count rises even for skipped groups, so only the first 30 candidates are queued.
      if (candidateAtari++ >= 30) {
        continue;
      }
      atariQueue.addElement(stonegrp.origin);
    }

    for (int i = 0; i < atariQueue.size(); ++i) {
      Point point = (Point)atariQueue.elementAt(i);
      Intersection cell = cellAt(point.x, point.y);

      int color = cell.state;

      StoneRun sD = groupOf(cell);
      int liberties = sD.libertyCount();
      if (sD.colour == 0) continue;
      if ((liberties != 2) || 
        (sD.stoneCount == 0)) {
        continue;
      }
      myLiberties[0] = sD.getLiberty(0);
      myLiberties[1] = sD.getLiberty(1);
      // Groups marked dead (flag 4) are left alone.
      if ((cell.flags & 0x4) > 0) continue;
      if (hasLiveNeighbour(sD)) continue;
      for (int t2 = 0; t2 < 2; ++t2)
      {
        Intersection nbcell = cellAt(myLiberties[t2].x, 
          myLiberties[t2].y);

        boolean doAtari = false;
        if (!hasEnemyEscape(myLiberties[t2], color))
          continue;
        for (int k = 0; k < nbcell.neighborCount; ++k)
        {
          Intersection nb3 = cellAt(nbcell.neighRow[k], nbcell.neighCol[k]);
          if ((nb3.state == color) && isDefenseThree(point, myLiberties[t2], 
            myLiberties[(1 - t2)], color))
          {
            doAtari = true;
          }
        }

        if (!doAtari)
          continue;
        if ((this.debug) || (this.debugLevel == 2))
        {
          printCell(nbcell);
          System.out.println("A A teire");
        }
        nbcell.flags |= 32;

        commitFlags(nbcell);
        break;
      }
    }
  }

  /**
   * True when the opponent's stone at liberty would keep more than one liberty; the trial is
   * undone.
   */
  public final boolean hasEnemyEscape(Point liberty, int color)
  {
    boolean isDead = false;
    int rc = 0;

    rc = tryMoveAt(liberty, 3 - color);
    if (rc < 0) return false;
    StoneRun stonegrp = groupAt(liberty);
    int liberties = stonegrp.libertyCount();
    undoTrial();
    if (liberties > 1)
    {
      isDead = true;
    }
    return isDead;
  }

  /**
   * Returns the first neighbour whose group has one liberty, empty regions included, or the cell
   * itself when none does; callers compare rows and columns to tell the cases apart.
   */
  public final Intersection findAtariNeighbour(Point point)
  {
    Intersection result = cellAt(point.x, point.y);

    for (int k = 0; k < result.neighborCount; ++k)
    {
      Intersection nb = cellAt(result.neighRow[k], result.neighCol[k]);
      StoneRun good = groupOf(nb);
      if (good.libertyCount() == 1)
      {
        return nb;
      }
    }
    return result;
  }

  /**
   * Dead means adjacentCount 6 or flag 4 on the origin.
   */
  public final boolean isDeadGroup(StoneRun stonegrp)
  {
    if (stonegrp.adjacentCount == 6) return true;
    if (hasFlag(stonegrp.origin, 4)) return true;
    return false;
  }

  /**
   * Strong means potential at least 256 toward the colour, positive for 1 and negative for 2.
   */
  public final boolean isStrong(Point point, int sign)
  {
    Intersection c = cellAt(point.x, point.y);

    int m = c.potential;
    if ((sign == 1) && (m >= 256)) return true;
    if ((sign == 2) && (m <= -256)) {
      return true;
    }
    return false;
  }

  /**
   * Only for shared liberties marked 16000 by computeBlockPairs. True when color cannot play
   * there, or when doing so leaves its own group in atari.
   */
  public final boolean isSafeMove(Point point, int color)
  {
    int qcount = 0;

    Intersection cell = cellAt(point.x, point.y);
    if (cell.mark != 16000)
      return false;
    if ((qcount = tryMoveAt(point, color)) < 0)
    {
      return true;
    }
    StoneRun stonegrp = groupAt(point);
    int liberties = stonegrp.libertyCount();
    undoTrial();
    if (liberties == 1)
    {
      return true;
    }
    return false;
  }

  /**
   * Decides whether the group can be given up. Dead groups and those with three or more liberties
   * cannot, nor those without a live opponent neighbour. With two liberties it needs both to be
   * self-atari for the owner, or a ladder that isCaptureTwo does not undo. With one it needs no
   * big capturing atari for the opponent.
   */
  public final boolean canKillGroup(StoneRun stonegrp)
  {
    if (isDeadGroup(stonegrp)) return false;
    int color = stonegrp.colour;
    int liberties = stonegrp.libertyCount();
    if ((this.debug) || (this.debugLevel == 2))
    {
      System.out.println("atarisinogi[" + stonegrp.origin.x + " " + stonegrp.origin.y + "] d=" + liberties + " r.n=" + stonegrp.stoneCount);
    }

    if (liberties > 2) {
      return false;
    }

    if (!hasEnemyNeighbour(stonegrp)) return false;

    if (liberties == 2)
    {
      Point libert1 = stonegrp.getLiberty(0);
      Point libert2 = stonegrp.getLiberty(1);
      if ((isSafeMove(libert1, color)) && 
        (isSafeMove(libert2, color)))
      {
        if ((this.debug) || (this.debugLevel == 2))
          System.out.println("atarisinogi uchidame");
        return true;
      }
      if (isStrong(libert1, color)) return false;
      if (isStrong(libert2, color)) return false;
      boolean r0 = canCapture(stonegrp.origin);

      if (((this.debug) || (this.debugLevel == 3)) && 
        (r0)) {
        System.out.println("can capture");
      }

      if ((r0) && (isCaptureTwo(stonegrp.origin)))
      {
        r0 = false;
      }
      return r0;
    }

    // With one liberty, the group can be given up unless the opponent's move there captures while
    // leaving its own group of three or more in atari.
    Point libert1 = stonegrp.getLiberty(0);
    return !isAtariWeak(libert1, 3 - color);
  }

  public final boolean hasLiveNeighbour(StoneRun stonegrp)
  {
    int z = 0;

    int m = 0;
    int topColor = stonegrp.colour;
    topColor &= 3;
    z = topColor ^ 3;

    m = countNeighbours(stonegrp);
    for (int j = 0; j < m; ++j)
    {
      StoneRun nbr = neighbourGroup(j);
      nbr.libertyCount();
      Intersection c0 = cellAt(nbr.origin.x, nbr.origin.y);
      int t2 = nbr.colour;
      t2 &= 3;
      // Qualifies only an opponent group flagged 4 on its origin whose lastLibertyCount is 1.
      if ((t2 != z) || 
        ((c0.flags & 0x4) <= 0) || (nbr.lastLibertyCount != 1)) continue;
      return true;
    }

    return false;
  }

  /**
   * Picks the opponent group with the fewest liberties among the dead-marked ones touching
   * stonegrp, storing it in bestGroup. Returns null when none qualifies, though bestGroup keeps
   * its earlier value.
   */
  public final StoneRun findWeakNeighbour(StoneRun stonegrp)
  {
    boolean neighFlag = false;

    int prey = 100;
    int x1 = 3 - stonegrp.colour;
    int color = stonegrp.colour;
    // countNeighbours returns 0 for coloured groups, so the colour is zeroed for the call and
    // restored.
    stonegrp.colour = 0;
    int c1 = countNeighbours(stonegrp);

    stonegrp.colour = color;
    for (int j = 0; j < c1; ++j)
    {
      StoneRun nbr = neighbourGroup(j);
      int libs = nbr.libertyCount();
      if ((nbr.colour != x1) || (!isDeadGroup(nbr))) continue;
      if (libs >= prey) continue;
      neighFlag = true;
      prey = libs;
      this.bestGroup = nbr;
    }

    if (!neighFlag) return null;
    return this.bestGroup;
  }

  /**
   * True when some opponent group that is not dead touches stonegrp; uses the same colour-zeroing
   * around countNeighbours.
   */
  public final boolean hasEnemyNeighbour(StoneRun stonegrp)
  {
    int color = 3 - stonegrp.colour;
    int x = stonegrp.colour;
    stonegrp.colour = 0;
    int n = countNeighbours(stonegrp);

    stonegrp.colour = x;
    for (int j = 0; j < n; ++j)
    {
      StoneRun nbr = neighbourGroup(j);
      nbr.libertyCount();

      if ((nbr.colour == color) && (!isDeadGroup(nbr)))
        return true;
    }
    return false;
  }

  /**
   * True when color at point captures something and still leaves its own group of three or more
   * stones in atari. The trial is undone whenever the move was legal.
   */
  public final boolean isAtariWeak(Point point, int color)
  {
    int rc = 0;
    boolean result = false;
    rc = tryMoveAt(point, color);
    if (rc > 0)
    {
      StoneRun stonegrp = groupAt(point);
      int liberties = stonegrp.libertyCount();

      int n = stonegrp.stoneCount;
      if ((liberties == 1) && (n > 2))
      {
        result = true;
      }
    }
    if (rc >= 0)
    {
      undoTrial();
    }
    return result;
  }

  /**
   * Advances the scan cursor until it finds a stone group that canKillGroup accepts, skipping
   * points of kind 2184 and a group just tested. When scanWrapped is set, the scan runs past the
   * next wrap for one more full sweep before returning false.
   */
  public final boolean findNextEmpty()
  {
    boolean doOnce = false;
    StoneRun lastTested = new StoneRun(0, new Point(0, 0));
    StoneRun stonegrp;
    do
    {
      if (++this.scanX > 19)
      {
        this.scanX = 1;
        if (++this.scanY > 19)
        {
          this.scanY = 1;
          doOnce = this.scanWrapped;
          this.scanWrapped = false;
        }
      }
      Point point = new Point(this.scanX, this.scanY);

      Intersection cell = cellAt(this.scanX, this.scanY);
      int m = cell.kind;
      if (m != 2184) {
        stonegrp = groupAt(point);
        int t = cell.state;
        if (t != 0) {
          if ((stonegrp != lastTested) && (stonegrp.colour > 0))
          {
            if (canKillGroup(stonegrp))
            {
              this.scanWrapped = true;
              return true;
            }

          }

          lastTested = stonegrp;
        }
      }
    }
    while ((this.scanWrapped) || (doOnce));
    return false;
  }

  /**
   * Recomputes the eye total of one block. Own groups add the stored eye values of their stones,
   * empty regions get scored and flagged, and enemy stones with 0x4000 are scored as an eye space.
   * The total is packed into flags and count, classified, and stored.
   */
  public final void calculateEye(StoneGroup block)
  {
    int score = 0;

    if ((this.debug) || (this.debugLevel == 7))
    {
      printLabel(" calculateEye f.t=", block.owner);
    }

    block.flags = 0;
    for (int i = 0; i < block.stones.size(); ++i)
    {
      block.stones.elementAt(i);
    }

    for (int i = 0; i < block.stones.size(); ++i) {
      int sum = 0;
      StoneRun stonegrp = (StoneRun)block.stones.elementAt(i);

      handleMode(0, null) ;

      // Each own stone with a back reference adds the eye value stored at the eye's starting
      // point.
      if (stonegrp.colour == block.owner)
      {
        for (int j = 0; j < stonegrp.stones.size(); ++j)
        {
          Point point = (Point)stonegrp.stones.elementAt(j);

          int x = this.eyeScores[point.x][point.y];
          if (x <= 0)
            continue;
          // For example, 64 points to (3,4), and 1130 / 512 adds 2.
          sum += this.eyeScores[x / 20][x % 20] / 512;
        }

        stonegrp.eyeShape = sum;
      }
      else if (stonegrp.colour == 0)
      {
        // An empty region is rescored only when both the block status and its stored score are
        // negative.
        if ((block.status < 0) && 
          (stonegrp.eyeShape < 0)) {
          stonegrp.eyeShape = scoreSequence(stonegrp.stones, 
            block.owner);
        }
        Intersection cell = cellAt(stonegrp.origin.x, stonegrp.origin.y);

        if ((stonegrp.eyeShape == 4) || 
          ((stonegrp.stoneCount == 1) && 
          (cell.neighborCount == 2)))
        {
          for (int j = 0; j < stonegrp.stones.size(); ++j)
          {
            Point point = (Point)stonegrp.stones.elementAt(j);
            Intersection eyeCell = cellAt(point.x, point.y);

            eyeCell.flags |= 16;
            commitFlags(eyeCell);
            // Scores 10 per region point, or just 10 for a two-point region touching exactly two
            // groups.
            score = 10 * stonegrp.stoneCount;
            if ((stonegrp.stoneCount == 2) && 
              (countNeighbours(stonegrp) == 2))
            {
              score = 10;
            }
          }

          if (stonegrp.adjacentCount != 1)
          {
            stonegrp.adjacentCount = 3;
          }
        }
      }
      else if ((stonegrp.colour == 3 - block.owner) && 
        (hasFlag(stonegrp.origin, 16384)))
      {
        sum = evaluateEye(stonegrp.origin.x, stonegrp.origin.y, 1);
        stonegrp.eyeShape = sum;
        if (stonegrp.eyeShape == 4) {
          for (int m = 0; m < this.eyeSpace.size(); ++m)
          {
            Point pj = (Point)this.eyeSpace.elementAt(m);
            Intersection eyej = cellAt(pj.x, pj.y);
            eyej.flags |= 16;

            commitFlags(eyej);
          }

          score = this.liveStones + 10 * this.eyeCount;
        }

      }

      block.replaceStone(stonegrp, i);
      StoneRun stonegrp2 = (StoneRun)block.stones.elementAt(i);

      // Low seven bits accumulate eye counts and the higher bits are ORed. For example, regions
      // scoring 2 and 259 give 5 in the low bits and 256 above.
      block.flags += (stonegrp2.eyeShape & 0x7F);
      block.flags |= (stonegrp2.eyeShape & 0xFF80);

      handleMode(3, null) ;

      if ((this.debug) || (this.debugLevel == 7)) {
        stonegrp2.dump();
      }
    }
    block.count = score;
    int status = block.classify();
    block.status = status;
    // An eye count of exactly 8 with 0x80 marks the block's liberties as 128, which rule 9 checks.
    if (((block.flags & 0x3F) == 8) && 
      ((block.flags & 0x80) > 0))
    {
      block.liberties = 128;
    }
	if ((this.debug) || (this.debugLevel == 7))
    {
      PatternTable.printInt(block.status);
      printLabel("f.e=", block.flags & 0x3F);
    }
    storeBlock(block);
  }

  /**
   * Entry point after startGame: builds blocks, runs analyze and converts each point to a letter
   * with PieceCode.codeFor. Always returns 1.
   */
  public final int buildBoardChars()
  {
    this.letters = new char[19][19];
    Marker.resetSerial();
    this.initialTurn = this.turn;
    buildBlocks();
    analyze();
    if ((this.debug) || (this.debugLevel == 8))
    {
      printBoard();
    }

    for (int j = 1; j <= 19; ++j) {
      for (int i = 1; i <= 19; ++i) {
        Intersection cell = cellAt(i, j);
        char letter = PieceCode.codeFor(cell.state, cell.flags, cell.kind);
        if ((letter >= 'P') && (letter <= 'V'))
        {
          // Letters 'P' to 'V' are replaced by 'a' plus the yose serial, so yose 20002 becomes
          // 'c'.
          letter = (char)(97 + cell.yose - 20000);
        }
        this.letters[(i - 1)][(j - 1)] = letter;
        if ((this.debug) || (this.debugLevel == 8))
        {
          System.out.print(this.letters[(i - 1)][(j - 1)]);
        }
      }
      if ((this.debug) || (this.debugLevel == 8)) System.out.println(" ");
    }
    return 1;
  }

  /**
   * Takes 1-based coordinates, as the rest of the board does.
   */
  public final char charAt(int row, int column)
  {
    return this.letters[(row - 1)][(column - 1)];
  }

  /**
   * The argument is a block id. Returns false when a race pair records that block as x with state
   * 1 or 4, or as y with state 2 or 4.
   */
  public final boolean isFreeForColor(int color)
  {
    for (int i = 0; i < this.borderPairs.size(); ++i)
    {
      IntPoint semeaiState = (IntPoint)this.borderPairs.elementAt(i);
      if ((semeaiState.x == color) && ((semeaiState.state == 1) || 
        (semeaiState.state == 4)))
        return false;
      if ((semeaiState.y == color) && ((semeaiState.state == 2) || 
        (semeaiState.state == 4)))
      {
        return false;
      }
    }
    return true;
  }

  public final boolean nextTarget()
  {
    // Chooses the candidate block with fewest liberties. Returns false when none qualifies, since
    // fewestLiberties then stays 1000.
    int fewestLiberties = 1000;
    for (int i = 0; i < this.blackBlocks.size(); ++i) {
      StoneGroup block = (StoneGroup)this.blackBlocks.elementAt(i);

      if (this.blockLinks[block.id] > 0) continue;
      // tryAttack runs on every root block and may set status 12, which removes that block from
      // the choice.
      if (tryAttack(block)) continue;
      // Black blocks qualify with status 1, white blocks through isAlive.
      if (block.status == 1)
      {
        if ((block.countLiberties() < fewestLiberties) && (isFreeForColor(block.id)))
        {
          fewestLiberties = block.countLiberties();
          this.activeBlock = block;
        }
      }
    }
    for (int i = 0; i < this.whiteBlocks.size(); ++i) {
      StoneGroup block = (StoneGroup)this.whiteBlocks.elementAt(i);

      if (this.blockLinks[block.id] > 0) continue;
      if (tryAttack(block)) continue;
      if (block.isAlive())
      {
        if ((block.countLiberties() < fewestLiberties) && (isFreeForColor(block.id)))
        {
          fewestLiberties = block.countLiberties();
          this.activeBlock = block;
        }
      }
    }
    if (fewestLiberties > 60)
    {
      return false;
    }
    return true;
  }

  /**
   * Counts the eyes around a block from its liberties: a liberty counts when its eyeFlags include
   * the owner, and a neighbouring own block of status 12 also counts. Reaching minEyes sets status
   * 12 and returns true. eyes is stored in the block unless none were found.
   */
  public final boolean tryAttack(StoneGroup block)
  {
    int minEyes = 0;

    int eyes = 0;
    int targetColor = 0;

    // Blocks whose low flag bits total 6 need one eye; all others need two.
    if ((block.flags & 0x7F) == 6) minEyes = 1; else
      minEyes = 2;
    targetColor = block.owner;

    Vector candidates = new Vector(100);
    search:
    for (int j = 0; j < block.stones.size(); ++j) {
      StoneRun stonegrp = (StoneRun)block.stones.elementAt(j);
      int ld = stonegrp.libertyCount();
      for (int k = 0; k < ld; ++k) {
        Point cand = stonegrp.getLiberty(k);
        if (candidates.contains(cand)) {
          continue;
        }
        candidates.addElement(cand);
        Intersection cel = cellAt(cand.x, cand.y);

        if (((cel.eyeFlags & targetColor) > 0) && (++eyes >= minEyes))
        {
          break search;
        }

        for (int y2 = 0; y2 < cel.neighborCount; ++y2)
        {
          Intersection nbcell = cel.getNeighbor(y2);
          if (nbcell.state != targetColor) {
            continue;
          }
          StoneGroup other = blockOf(nbcell);

          if (other.id == block.id)
            continue;
          if ((other.owner == targetColor) && (other.status == 12))
          {
            ++eyes;
          }
          if (eyes >= minEyes) {
            break search;
          }
        }
      }
    }
    if (eyes == 0) return false;

    boolean result = false;
    if (eyes >= minEyes)
    {
      result = true;
      block.status = 12;
    }
    block.eyes = eyes;
    storeBlock(block);
    return result;
  }

  /**
   * For each root stone group, labels a single stone that can be taken back in a ko (kind 15001,
   * with a yose search), then checks whether the group should be marked weak.
   */
  public final void handleLadderGroups()
  {
    new Vector(20);
    StoneRun ladders = null;
    for (int u = 0; u < this.groups.size(); ++u) {
      if (this.links[u] > 0) {
        continue;
      }
      StoneRun stonegrp = (StoneRun)this.groups.elementAt(u);

      if (stonegrp.colour == 0) {
        continue;
      }
      if ((stonegrp.stoneCount == 1) && (canTakeBack(stonegrp.origin)))
      {
        ladders = null;
        Point lib0 = stonegrp.getLiberty(0);
        Intersection cel0 = cellAt(lib0.x, lib0.y);
        this.cells[cel0.index].kind = 15001;
        cel0.yose = runSearch(stonegrp.colour, lib0, 15001);
        cel0.saveToBoard();
        if ((this.debug) || (this.debugLevel == 8))
        {
          printCell(cel0);
          System.out.println(COLOR_NAMES[stonegrp.colour] + " Han Ko Tugi ");
        }
      }

      checkWeakGroup(stonegrp.origin);
    }
  }

  /**
   * Lets the opposite colour fill grp's first liberty until a move captures or fails. Each point
   * gets flag 0x20, and the moves stay on the board. Returns the liberty count from before the
   * loop, or -1 for null.
   */
  public final int playOutGroup(StoneRun grp)
  {
    if (grp == null) return -1;
    int color = grp.colour ^ 3;
    int sum = 0;
    int result = 0;
    sum = grp.libertyCount();
    do
    {
      Point point = grp.getLiberty(0);
      result = tryMoveAt(point, color);

      Intersection cell = cellAt(point.x, point.y);
      cell.flags |= 32;

      commitFlags(cell);
    }
    while (result == 0);
    return sum;
  }

  /**
   * Marks with 2059 each root empty region touching stones flagged 0x800 of both colours, since
   * their colours ORed give 3.
   */
  public final void markSpecialGroups()
  {
    for (int i = 0; i < this.groups.size(); ++i)
    {
      StoneRun stonegrp = (StoneRun)this.groups.elementAt(i);

      if ((this.links[stonegrp.mark] != 0) || 
        (stonegrp.colour > 0)) {
        continue;
      }
      int m = 0;
      for (int j = 0; j < stonegrp.stones.size(); ++j)
      {
        Point point = (Point)stonegrp.stones.elementAt(j);

        Intersection cell = cellAt(point.x, point.y);

        for (int k = 0; k < cell.neighborCount; ++k)
        {
          Intersection nb = cellAt(cell.neighRow[k], cell.neighCol[k]);
          int state = nb.state;
          if ((state == 0) || ((nb.flags & 0x800) <= 0)) continue;
          m |= state;
        }
      }

      if (m == 3)
      {
        markGroup(stonegrp, 2059);
      }
    }
  }

  /**
   * Writes the group back at its mark index.
   */
  public final void storeGroup(StoneRun stonegrp)
  {
    int x = stonegrp.mark;
    this.groups.setElementAt(stonegrp, x);
  }

  /**
   * Writes the block back at id % 100 in the list of its hundreds band; the neutral block is not
   * stored.
   */
  public final void storeBlock(StoneGroup block)
  {
    int x = block.id;
    int m = x % 100;
    int k = x / 100;
    if (k == 1)
      this.blackBlocks.setElementAt(block, m);
    if (k == 2)
      this.whiteBlocks.setElementAt(block, m);
  }

  /**
   * True for a single stone with one liberty when the opponent captures it there and playing the
   * point again is refused as ko.
   */
  public final boolean canTakeBack(Point point)
  {
    int p2 = 0;

    Intersection cell = cellAt(point.x, point.y);
    StoneRun stonegrp = groupOf(cell);
    stonegrp.libertyCount();
    int eyes = stonegrp.stoneCount;
    int e2 = stonegrp.lastLibertyCount;
    if ((eyes > 1) || (e2 > 1))
    {
      return false;
    }
    int color = cell.state;
    int result = tryMoveAt(groupOf(cell).getLiberty(0), 3 - color);
    p2 = 0;
    if (result == 1)
    {
      if ((p2 = playAt(point)) >= 0)
      {
        undoMove();
      }
    }

    if (result >= 0)
    {
      undoTrial();
    }
    if (p2 == -3)
    {
      return true;
    }
    return false;
  }

  /**
   * Needs exactly two own stones and two empty points around point. Returns the empty one with the
   * higher countLiberties, or null when neither scores above 0.
   */
  public final Point bestCutPoint(Point point, int color)
  {
    int ownStones = 0;

    int emptyPoints = 0;

    int bestScore = 0;

    Intersection center = cellAt(point.x, point.y);
    Point bestNeigh = null; Point neigh = null;
    for (int i = 0; i < center.neighborCount; ++i)
    {
      neigh = new Point(center.neighRow[i], center.neighCol[i]);
      Intersection cell = cellAt(neigh.x, neigh.y);
      if (cell.state == color)
      {
        ++ownStones;
      }if (cell.state == 0)
      {
        int score;
        if ((score = countLiberties(neigh, color)) > bestScore)
        {
          bestNeigh = neigh;
          bestScore = score;
        }

        ++emptyPoints;
      }

    }

    if ((ownStones != 2) || (emptyPoints != 2)) return null;

    if (bestScore > 0) return bestNeigh;

    return null;
  }

  /**
   * Plays t at point, then has the side to move try every neighbour. Counts the tries that fail or
   * end in atari, undoes everything and returns the count; 0 also when t cannot play at all.
   */
  public final int countLiberties(Point point, int t)
  {
    int k = 0;

    if ((k = tryMoveAt(point, t)) < 0)
    {
      return 0;
    }
    int c1 = 0;
    Point npoint = null;
    Intersection cell = cellAt(point.x, point.y);
    for (int j = 0; j < cell.neighborCount; ++j)
    {
      npoint = new Point(cell.neighRow[j], cell.neighCol[j]);

      if ((k = playAt(npoint)) < 0)
      {
        ++c1;
      }
      else
      {
        StoneRun blk = groupAt(npoint);
        if (blk.libertyCount() == 1)
        {
          ++c1;
        }

        undoMove();
      }
    }
    undoTrial();
    return c1;
  }

  /**
   * Shores up the group at point with a move kept on the board. With two liberties it plays a cut
   * point or a liberty and flags it 0x20. Otherwise it plays out a weak opponent group in atari,
   * or extends at the last liberty. Returns whether a move was made.
   */
  public final boolean protectWeakGroup(Point point)
  {
    if ((this.debug) || (this.debugLevel == 2))
    {
      printPoint(point);
      printLabel("weakProtect", 1);
    }

    Intersection cell = cellAt(point.x, point.y);

    StoneRun stonegrp = groupOf(cell);
    boolean result = false;
    int q0;
    Point p0;
    int color = stonegrp.colour;
    q0 = stonegrp.libertyCount();
    if (q0 == 2) {
      Point point4 = stonegrp.getLiberty(0);
      Point point5 = stonegrp.getLiberty(1);
      Intersection cell4 = cellAt(point4.x, point4.y);
      // An edge liberty is replaced by the other one.
      if (cell4.neighborCount < 4)
      {
        point4 = point5;
      }
      p0 = bestCutPoint(point4, color);
      if (((this.debug) || (this.debugLevel == 2)) && 
        (p0 != null))
      {
        printPoint(p0);
        System.out.println(" kaketugi");
      }

      // With three liberties, extent replaces the cut point.
      if (stonegrp.libertyCount() == 3)
      {
        p0 = stonegrp.extent;
      }

      if (p0 == null) p0 = point4;
      tryMoveAt(p0, color);

      Intersection nb = cellAt(p0.x, p0.y);

      if ((this.debug) || (this.debugLevel == 2))
      {
        printCell(nb);
        System.out.println("teire");
      }

      nb.flags |= 32;

      commitFlags(nb);
      result = true;
    }
    else {
      StoneRun weakNeighbour = findWeakNeighbour(stonegrp);
      if ((weakNeighbour != null) && (this.bestGroup.libertyCount() == 1))
      {
        playOutGroup(this.bestGroup);
        result = true;
      }
      else {
        // An illegal extension falls back to playing out a weak neighbour; one that captures is
        // undone and reported as failure.
        Point point4 = stonegrp.getLiberty(0);
        int m = tryMoveAt(point4, stonegrp.colour);
        Intersection nb;
        if (m < 0)
        {
          weakNeighbour = findWeakNeighbour(stonegrp);
          if (playOutGroup(weakNeighbour) > 0)
          {
            result = true;
          }
          else
          {
            result = false;
          }
        }
        else if (m == 0)
        {
          nb = cellAt(point4.x, point4.y);

          nb.flags |= 32;

          commitFlags(nb);
          if ((this.debug) || (this.debugLevel == 2))
          {
            printPoint(point);
            printPoint(point4);
            printLabel("weak protect tugi", stonegrp.colour);
          }

          result = true;
        }
        else
        {
          if (m > 0)
            undoTrial();
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Rebuilds the dame list with rule 8 and returns it.
   */
  public final Vector collectDames()
  {
    this.dames = new Vector(40);
    applyRule(8);
    return this.dames;
  }

  public final void clearEye(Point point)
  {
    this.eyeScores[point.x][point.y] = 0;
  }

  /**
   * For 5 to 12 points, reorders shapeCodes into a chain starting at the first code with low bits
   * 1, taking each next entry among the neighbours of the starting point. It then keeps that order
   * or its reverse, whichever compares larger from the front. Returns false when no chain is
   * found.
   */
  public final boolean tryOrderCapture(Vector points)
  {
    int x = 0;

    if (((x = points.size()) < 5) || (x > 12)) return false;
    int[] codes = new int[12];
    new Vector(10);
    for (int n = 0; n < x; ++n)
    {
      Point p = (Point)points.elementAt(n);
      // Points are coded as x*20 + y, so (4,7) is 87; a 0 marks a used entry.
      codes[n] = (p.x * 20 + p.y);
    }
    short[] pattern = new short[12];
    short[] newpattern = new short[12];
    for (int n = 0; n < x; ++n)
    {
      pattern[n] = this.shapeCodes[n];
    }
    int i;
    for (i = 0; 
      (i < x) && ((pattern[i] & 0x3) != 1); ++i);
    if (i == x)
    {
      return false;
    }
    newpattern[0] = pattern[i];
    int y = codes[i];
    codes[i] = 0;
    for (int k = 1; k < x; ++k)
    {
      int found = 0;

      Intersection cell = cellAt(y / 20, y % 20);

      for (int min = 0; 
        min < cell.neighborCount; ++min)
      {
        Intersection elem = cellAt(cell.neighRow[min], cell.neighCol[min]);

        int u = elem.row * 20 + elem.column;
        int k2 = 0;
        for (k2 = 0; k2 < x; ++k2)
        {
          if ((codes[k2] != 0) && (u == codes[k2]))
          {
            found = 1;
            break;
          }
        }

        if (found != 0)
        {
          newpattern[k] = pattern[k2];
          codes[k2] = 0;
          break;
        }
      }

      if (found == 0)
      {
        return false;
      }
    }
    int half = x / 2;
    for (int n = 0; n < x; ++n)
    {
      this.shapeCodes[n] = newpattern[n];
    }
    int j;
    for (j = 0; j < half; ++j)
    {
      if (this.shapeCodes[j] > this.shapeCodes[(x - j - 1)])
      {
        return true;
      }if (this.shapeCodes[j] < this.shapeCodes[(x - j - 1)])
      {
        break;
      }
    }

    if (j == half)
    {
      return true;
    }for (int n = 0; n < x; ++n)
    {
      this.shapeCodes[n] = newpattern[(x - 1 - n)];
    }

    return true;
  }

  /**
   * Stores the pair with the smaller id first and skips duplicates and pairs of one id.
   */
  private void addPair(int k1, int k2, Vector positionList)
  {
    if (k1 == k2)
    {
      return;
    }
    IntPoint fresh = k1 < k2 ? new IntPoint(k1, k2) : new IntPoint(k2, k1);

    int dup = 1;

    for (int i = 0; i < positionList.size(); ++i)
    {
      IntPoint test = (IntPoint)positionList.elementAt(i);
      if ((fresh.x == test.x) && (fresh.y == test.y))
      {
        dup = 0;
      }
    }
    if (dup != 0) {
      positionList.addElement(fresh);
    }
  }

  /**
   * Skips pairs involving a block with status 12.
   */
  public final void addPairIfAllowed(int k1, int k2, Vector positionList)
  {
    StoneGroup block1 = blockById(k1);

    if (block1.status == 12) return;
    StoneGroup block2 = blockById(k2);
    if (block2.status == 12) return;
    IntPoint fresh = new IntPoint(k1, k2);
    if (!positionList.contains(fresh))
      positionList.addElement(fresh);
  }

  /**
   * Labels every point with its block id, collects the distinct pairs of ids on neighbouring
   * points, and keeps the pairs of two stone blocks or of differently coloured blocks sharing a
   * neutral region. Each kept pair gets a race state from its liberty counts. Returns the number
   * of raw pairs.
   */
  public final int computeBlockPairs()
  {
    Vector directions = new Vector(400, 30);

    Vector seenBlocks = new Vector(30, 10);
    for (int i = 1; i <= 19; ++i)
    {
      for (int j = 1; j <= 19; ++j)
      {
        Intersection cella = cellAt(i, j);
        StoneGroup block = blockOf(cella);
        // For example, a point of black block 3 gets 103, and a neutral point in group 42 gets
        // 542.
        this.blockIds[(i - 1)][(j - 1)] = block.id;
        StoneRun r = groupOf(cella);
        if (this.blockIds[(i - 1)][(j - 1)] == 0)
        {
          this.blockIds[(i - 1)][(j - 1)] = (500 + r.mark);
        }
        if (seenBlocks.indexOf(block) >= 0)
          continue;
        block.marked = 0;
        seenBlocks.addElement(block);
        storeBlock(block);
      }

    }

    if ((this.debug) || (this.debugLevel == 7))
    {
      for (int i = 1; i <= 19; ++i)
      {
        for (int j = 1; j <= 19; ++j)
        {
          System.out.print(" " + this.blockIds[(j - 1)][(i - 1)]);
        }
        System.out.println("*");
      }
    }

    for (int i = 1; i <= 19; ++i)
    {
      for (int j = 1; j <= 19; ++j)
      {
        Intersection cella = cellAt(i, j);

        for (int k = 0; k < cella.neighborCount; ++k)
        {
          Intersection neighSource = cellAt(cella.neighRow[k], cella.neighCol[k]);

          // Each adjacency is taken once, from the upper or left point.
          if ((cella.row > neighSource.row) || (cella.column > neighSource.column))
            continue;
          addPair(this.blockIds[(cella.row - 1)][(cella.column - 1)], this.blockIds[(neighSource.row - 1)][(neighSource.column - 1)], directions);
        }

      }

    }

    this.borderPairs = new Vector(30, 10);
    for (int k = 0; k < directions.size(); ++k)
    {
      IntPoint pair = (IntPoint)directions.elementAt(k);
      int idA = pair.x;
      int idB = pair.y;
      if ((idA < 300) && (idB < 300))
      {
        addPairIfAllowed(idA, idB, this.borderPairs);
      }
      // Two pairs with the same second id and first ids in different hundreds bands border one
      // region from both colours.
      if (idB <= 500)
        for (int k2 = k + 1; k2 < directions.size(); ++k2)
        {
          IntPoint other = (IntPoint)directions.elementAt(k2);
          int idA2 = other.x;
          int idB2 = other.y;
          if ((idB2 != idB) || (idA / 100 == idA2 / 100))
            continue;
          addPairIfAllowed(idA, idA2, this.borderPairs);
        }
    }
    for (int k = 0; k < this.borderPairs.size(); ++k)
    {
      IntPoint neigh = (IntPoint)this.borderPairs.elementAt(k);
      StoneGroup block1 = blockById(neigh.x);
      StoneGroup block2 = blockById(neigh.y);
      int semeaiState = 1;
      int x1 = 0;
      int nakadame1 = 0;
      int utikake1 = 0;
      int x2 = 0;
      int sharedLiberties = 0;
      int mipnakada2 = 0;
      int gothanCount2 = 0;

      // count comes from calculateEye; for example, 23 splits into 2 and 3.
      nakadame1 = block1.count / 10;
      utikake1 = block1.count % 10;
      mipnakada2 = block2.count / 10;
      gothanCount2 = block2.count % 10;

      Vector mobileGrps = new Vector(100);
      Vector points1 = block1.getPoints();
      for (int jj = 0; jj < points1.size(); ++jj)
      {
        Point point1 = (Point)points1.elementAt(jj);
        int kind1;
        // Shared liberties are marked 16000 for isSafeMove.
        if ((kind1 = classifyPoint(point1, block1, block2)) == 1)
        {
          ++sharedLiberties;
          Intersection libertyCell = cellAt(point1.x, point1.y);

          libertyCell.mark = 16000;

          commitValue(libertyCell);
        }
        if (kind1 != 3)
          continue;
        ++x1;
        mobileGrps.addElement(point1);
      }

      Vector margins2 = new Vector(100);
      Vector points2 = block2.getPoints();
      for (int jj = 0; jj < points2.size(); ++jj)
      {
        Point point2 = (Point)points2.elementAt(jj);
        int kind2;
        if ((kind2 = classifyPoint(point2, block2, block1)) != 3)
          continue;
        ++x2;
        margins2.addElement(point2);
      }

      int nakada2 = countSemeaiGroups(margins2, block2.owner);
      int nakada1 = countSemeaiGroups(mobileGrps, block1.owner);
      if ((this.debug) || (this.debugLevel == 5))
      {
        printLabel("nakadame1=", nakadame1);
        printLabel("nakada1=", utikake1);
        printLabel("nakadame2=", mipnakada2);
        printLabel("nakada2=", gothanCount2);
        printLabel("Sotodame1=", x1);
        printLabel("Sotodame2=", x2);
        printLabel("uchidame=", sharedLiberties);
      }
      semeaiState = ShapeEvaluator.classify(x1, 
        nakadame1, utikake1, nakada2, x2, 
        mipnakada2, gothanCount2, nakada1, 
        sharedLiberties);
      if ((this.debug) || (this.debugLevel == 5))
      {
        System.out.println(" semeai " + neigh.x + " vs " + 
          neigh.y + " rc=" + semeaiState);
      }
      neigh.state = semeaiState;
      this.borderPairs.setElementAt(neigh, k);
    }
    return directions.size();
  }

  public final int countSemeaiGroups(Vector margins, int color)
  {
    int m = 0;
    int xmove = 0;

    return 0;
  }

  /**
   * Classifies a point of block1 against block2: 2 for flag 16, 1 when it touches block2, and 3
   * when it belongs to block1's status-12 side or touches neither.
   */
  public final int classifyPoint(Point point, StoneGroup block1, StoneGroup block2)
  {
    groupAt(point);
    if (hasFlag(point, 16))
    {
      return 2;
    }
    int color = block1.owner;
    int adjacent = 0;
    Intersection cell = cellAt(point.x, point.y);
    if (blockMaskOf(cell) == color)
    {
      return 3;
    }
    for (int i = 0; i < cell.neighborCount; ++i)
    {
      Intersection nbcell = cell.getNeighbor(i);
      if (this.blockIds[(nbcell.row - 1)][(nbcell.column - 1)] == block2.id)
      {
        ++adjacent;
      }
    }
    if (adjacent > 0)
    {
      return 1;
    }
    return 3;
  }

  public final int abs(int n)
  {
    if (n > 0) return n;
    return -n;
  }

  public final int manhattan(Point p1, Point p2)
  {
    return abs(p1.x - p2.x) + abs(p1.y - p2.y);
  }

  /**
   * Finds the nearest stone of color, by Manhattan distance, whose block has that owner and
   * returns its block; null when there is none.
   */
  public final StoneGroup nearestBlock(Point p, int color)
  {
    int minDistance = 100;
    Point nearest = null;

    for (int j = 1; j <= 19; ++j)
    {
      for (int k = 1; k <= 19; ++k)
      {
        Intersection cell = cellAt(j, k);
        int col = cell.state;

        if (col != color) continue;
        Point p2 = new Point(cell.row, cell.column);
        StoneGroup block = blockFor(groupOf(cell));
        if (block.owner != color) continue;
        int dist = manhattan(p2, p);
        if (dist >= minDistance) continue;
        minDistance = dist;
        nearest = p2;
      }
    }

    if (nearest == null) return null;
    return blockFor(groupAt(nearest));
  }

  /**
   * The opponent plays opponentMove, which must leave more than one liberty; color then plays reply. True
   * when any stone in liberties can be ladder-captured. All moves are undone: search first, then
   * both trials.
   */
  public final boolean canCutOff(Point opponentMove, Point reply, int color, Vector liberties)
  {
    if (tryMoveAt(opponentMove, color ^ 3) < 0) return false;
    StoneRun group = groupAt(opponentMove);
    int q;
    if ((q = group.libertyCount()) == 1) {
      undoTrial();
      return false;
    }
    if (tryMoveAt(reply, color) < 0)
    {
      undoTrial();
      return false;
    }
    boolean result = false;
    int savedStep = this.depth;
    for (int l = 0; l < liberties.size(); ++l) {
      Point cand = (Point)liberties.elementAt(l);

      if ((this.debug) || (this.debugLevel == 3))
      {
        printPoint(cand);
        System.out.println(" cansicho start");
      }
      boolean isBad = canCapture(cand);
      if (isBad)
      {
        result = true;
        break;
      }
    }
    // Undoes the ladder reads before the two trial moves.
    while (this.depth > savedStep)
      undoMove();
    undoTrial();
    undoTrial();
    return result;
  }

  /**
   * Builds the list of color stones next to opponentMove and asks canCutOff whether one of them
   * ladders. False when the group has a weak neighbour or point lies on row or column 0.
   */
  public final boolean isDefenseThree(Point point, Point opponentMove, Point reply, int color)
  {
    if ((this.debug) || (this.debugLevel == 2))
    {
      printPoint(point);
      printPoint(opponentMove);
      printPoint(reply);
      System.out.println("defense3 start");
    }

    StoneRun group = groupAt(point);
    StoneRun threat = findWeakNeighbour(group);
    if (threat != null) return false;
    if ((point.x == 0) || (point.y == 0)) return false;

    Vector liberties = new Vector(120);
    Intersection moveCell = cellAt(opponentMove.x, opponentMove.y);
    for (int i = 0; i < moveCell.neighborCount; ++i)
    {
      Intersection neighbour = cellAt(moveCell.neighRow[i], 
        moveCell.neighCol[i]);

      Point neighbourPoint = new Point(moveCell.neighRow[i], moveCell.neighCol[i]);

      if (neighbour.state != color) continue;
      liberties.addElement(neighbourPoint);
    }

    if (!canCutOff(opponentMove, reply, color, liberties))
    {
      return false;
    }
    return true;
  }

  /**
   * Checks every liberty of the group except skip. A territory liberty in a region of two or more
   * stones, a liberty of kind 64, or a territory or strong own liberty that chokeEye rejects makes
   * it false. One liberty returns false at once.
   */
  public final boolean chokeRun(Point point, Point skip)
  {
    if ((this.debug) || (this.debugLevel == 4))
    {
      printPoint(point);
      printLabel(" choke run start", 0);
    }

    StoneRun terrGrp = groupAt(point);
    int liberties = 0;
    if ((liberties = terrGrp.libertyCount()) == 1)
    {
      return false;
    }
    // dead marks the group as under examination, so the chokeEye call below does not recurse back
    // into it.
    terrGrp.dead = true;
    storeGroup(terrGrp);
    boolean isSafe = true;
    for (int i = 0; i < liberties; ++i) {
      Point cand = terrGrp.getLiberty(i);
      if ((cand.x == skip.x) && (cand.y == skip.y))
      {
        continue;
      }Intersection libertyCell = cellAt(cand.x, cand.y);
      StoneRun region = groupOf(libertyCell);
      if ((hasFlag(cand, 1024)) && (region.stoneCount >= 2)) {
        isSafe = false;
        break;
      }if (libertyCell.kind == 64) {
        isSafe = false;
        break;
      }if ((hasFlag(cand, 1024)) || ((libertyCell.getInfluenceSign() == terrGrp.colour) && (abs(libertyCell.potential) >= 300)))
      {
        if (!chokeEye(cand, terrGrp.colour, false)) {
          isSafe = false;
          break;
        }
      }
    }
    terrGrp.dead = false;
    storeGroup(terrGrp);
    return isSafe;
  }

  public static final int[] DIRECTION_BITS = { 1, 2, 4, 8 };

  /**
   * Sets bit i for neighbour i when it is the first neighbour of a new stone group. For example,
   * different groups at neighbours 0 and 2 give 5.
   */
  public final int adjacentGroupMask(Point point0)
  {
    int totalpexes = 0;

    Vector target = new Vector(30);
    Intersection cell0 = cellAt(point0.x, point0.y);

    for (int i = 0; i < cell0.neighborCount; ++i) {
      Intersection nb = cellAt(cell0.neighRow[i], cell0.neighCol[i]);
      int neighColor = nb.state;
      if (neighColor == 0)
        continue;
      StoneRun grp0 = groupOf(nb);
      if (target.contains(grp0.origin))
        continue;
      target.addElement(grp0.origin);
      totalpexes |= DIRECTION_BITS[i];
    }

    return totalpexes;
  }

  /**
   * With apply, true when some adjacent own group passes chokeRun; the point then loses 0x400 and
   * gains 8. Without apply, true unless some group fails. It needs two distinct adjacent groups
   * and no dead-flagged opponent neighbour.
   */
  public final boolean chokeEye(Point point0, int color, boolean apply)
  {
    boolean chokeGrp = false;

    boolean fullSafe = false;
    fullSafe = !apply;
    Intersection cell0 = cellAt(point0.x, point0.y);

    StoneRun trg0 = null;
    if ((this.debug) || (this.debugLevel == 4))
    {
      printPoint(point0);
      System.out.println(" choke eye start mode=" + apply);
    }
    // With apply, an eye point flagged 16 short-circuits: false when it is territory, true
    // otherwise.
    if ((apply) && (hasFlag(point0, 16)))
    {
      if (hasFlag(point0, 1024))
      {
        return false;
      }
      return true;
    }

    int totalpules = 0;
    int totaldirs = 0;
    // Values 0, 1, 2, 4 and 8 have at most one bit, meaning fewer than two distinct groups.
    if ((totalpules = adjacentGroupMask(point0)) < 3) return false;
    if ((totalpules == 4) || (totalpules == 8)) return false;

    for (int i = 0; i < cell0.neighborCount; ++i)
    {
      Intersection nb = cell0.getNeighbor(i);

      if ((nb.state != 3 - color) || 
        ((nb.flags & 0x4) <= 0)) continue;
      return false;
    }

    for (int i = 0; i < cell0.neighborCount; ++i)
    {
      // The mask is shifted once per neighbour, so bit 0 of totaldirs belongs to neighbour i.
      totaldirs = totalpules;
      if (totalpules == 0) break;
      totalpules >>= 1;
      Intersection taskcell = cell0.getNeighbor(i);
      Point point = new Point(taskcell.row, taskcell.column);

      int neighColor = taskcell.state;

      if ((neighColor != color) || ((totaldirs & 0x1) == 0)) {
        continue;
      }
      trg0 = groupAt(point);
      if (trg0.dead)
        continue;
      chokeGrp = chokeRun(point, point0) ;

      if ((apply) && (chokeGrp))
      {
        fullSafe = true;
        break;
      }

      if ((!apply) && (!chokeGrp))
      {
        fullSafe = false;
        break;
      }
    }

    if ((apply) && (fullSafe))
    {
      if ((this.debug) || (this.debugLevel == 4)) {
        printCell(cell0);
        System.out.println(" choke ");
      }
      cell0.flags &= -1025;
      cell0.flags |= 8;

      commitFlags(cell0);
    }
    return fullSafe;
  }

  /**
   * ORs the colours of neighbouring stones whose block has status 12.
   */
  public final int blockMaskOf(Intersection cell0)
  {
    int kmask = 0;
    for (int i = 0; i < cell0.neighborCount; ++i) {
      Intersection nb = cell0.getNeighbor(i);
      if (nb.state == 0) continue;
      StoneGroup trg0 = blockOf(nb);

      if (trg0.status == 12)
      {
        kmask |= nb.state;
      }
    }
    return kmask;
  }

  /**
   * Returns the colour of the stone two steps away when the point between is empty and that
   * stone's block has status 12; otherwise 0.
   */
  public final int checkBridge(int x0, int y0, int dx, int dy)
  {
    Intersection kcell0 = cellAt(x0 + dx + dx, y0 + dy + dy);

    if (kcell0.state > 2)
      return 0;
    Intersection barrier = cellAt(x0 + dx, y0 + dy);

    if (barrier.state > 0)
      return 0;
    if (kcell0.state == 0) return 0;
    StoneGroup b = blockOf(kcell0);

    if (b.status == 12)
      return kcell0.state;
    return 0;
  }

  /**
   * Sets bit 1 when two or more directions bridge to black and bit 2 for white.
   */
  public final int eyeShape(Point point)
  {
    int x = 0;
    int y = 0;

    int result = 0;
    int[] bridge = new int[4];

    bridge[0] = checkBridge(point.x, point.y, 1, 0);
    bridge[1] = checkBridge(point.x, point.y, -1, 0);
    bridge[2] = checkBridge(point.x, point.y, 0, 1);
    bridge[3] = checkBridge(point.x, point.y, 0, -1);
    for (int i = 0; i < 4; ++i) {
      if ((bridge[i] & 0x1) == 1)
        ++x;
      if ((bridge[i] & 0x2) == 2)
        ++y;
    }
    if (x > 1)
      result = 1;
    if (y > 1)
      result |= 2;
    return result;
  }

  /**
   * Marks a one-liberty group with 1092 (0x444) when extending at its liberty leaves a group of
   * three or more still in atari. Ko points (kind 15001) are skipped.
   */
  public final void checkWeakGroup(Point point)
  {
    Intersection cell = cellAt(point.x, point.y);

    if (cell.kind == 15001) return;
    StoneRun terrGrp = groupAt(point);
    int terrGrp_liberty = 0;

    if ((terrGrp_liberty = terrGrp.libertyCount()) > 1)
      return;
    Point point1 = terrGrp.getLiberty(0);
    int rc = 0;

    if ((rc = tryMoveAt(point1, terrGrp.colour)) < 0) return;
    StoneRun terrGrp1 = groupAt(point1);
    if ((terrGrp1.libertyCount() == 1) && 
      (terrGrp1.stoneCount > 2))
    {
      markGroup(terrGrp, 1092);
    }

    undoTrial();
  }

  /**
   * For points where only one colour would be in atari, gives the other colour potential 700 and
   * merges that colour's adjacent blocks when two or more distinct groups touch the point.
   */
  public final void tryEyeTrick(Point point)
  {
    int q0 = captureValue(point);
    if ((q0 == 0) || (q0 > 2)) return;
    int enemy = 3 - q0;
    Intersection cel0 = cellAt(point.x, point.y);

    cel0.potential = (enemy == 1 ? 700 : -700);

    commitPotential(cel0);
    int masked = 0;
    int pos;
    if ((masked = adjacentGroupMask(point)) < 3) return;
    if ((masked == 4) || (masked == 8)) return;
    StoneGroup groupMain = null;
    StoneGroup groupB = null;
    for (pos = 0; pos < cel0.neighborCount; ++pos) {
      Intersection nb = cellAt(cel0.neighRow[pos], cel0.neighCol[pos]);

      // Shifts before the test from the second neighbour on, so bit 0 always belongs to the
      // current neighbour.
      if (pos > 0)
        masked >>= 1;
      new Point(cel0.neighRow[pos], cel0.neighCol[pos]);

      if (nb.state != enemy) continue; if ((masked & 0x1) == 0) continue;
      if (groupMain == null) {
        groupMain = blockOf(nb);
      } else {
        groupB = blockOf(nb);
        mergeBlocks(groupMain, groupB);
      }
    }
  }

  public final boolean tryMoveSearch(Point move, Point center, int color)
  {
    boolean canCap = false;

    tryMoveAt(move, color);
    Intersection cell = cellAt(center.x, center.y);
    for (int i = 0; i < cell.neighborCount; ++i) {
      Intersection neighbour = cell.getNeighbor(i);
      if (neighbour.state != color)
        continue;
      Point neighbourPoint = new Point(neighbour.row, neighbour.column);
      if ((canCap = canCapture(neighbourPoint)) == true)
        break;
    }
    undoTrial();
    return canCap;
  }

  /**
   * Labels a point through a new Marker and returns 20000 plus the Marker's serial, which
   * buildBoardChars turns into a letter.
   */
  public final int runSearch(int color, Point p0, int special)
  {
    Marker mark2 = new Marker(this, color);

    mark2.setIndex(p0, special);

    return 20000 + mark2.serial;
  }

  /**
   * Repeats rule 7's neighbour count on each door; doors that still have one get kind 15006 and a
   * yose label from the cell's group size.
   */
  public final void addYoseMarks()
  {
    for (int i = 0; i < this.doors.size(); ++i)
    {
      Deferred stuff = (Deferred)this.doors.elementAt(i);
      Intersection cell = cellAt(stuff.row, stuff.column);

      int z = 0;
      int status = 0;
      for (int j = 0; j < cell.neighborCount; ++j)
      {
        Intersection nb = cell.getNeighbor(j);
        status = nb.state;
        if ((status == 0) && ((nb.flags & 0x420) == 1024))
        {
          z++;
        }
        if ((status <= 0) || ((nb.flags & 0x4) <= 0))
        {
          continue;
        }
        z++;
      }

      if (z == 0) continue;
      cell.kind = 15006;
      if ((this.debug) || (this.debugLevel == 8))
      {
        printCell(cell);
        printLabel("addYose1 ", cell.getGroupSize());
      }
      Point point = new Point(stuff.row, stuff.column);
      cell.yose = runSearch(stuff.value, point, cell.getGroupSize());
      cell.saveToBoard();
    }
  }

  /**
   * Tells solveGroup whether a liberty should be filled. Colour plus 8 means stop, plus 4 means
   * skip, and the bare colour means play there.
   */
  public final int eyeProfit(Point point0, int color)
  {
    Intersection cell0 = cellAt(point0.x, point0.y);

    StoneRun terrGrp = groupOf(cell0);
    if (terrGrp.adjacentCount == 1)
    {
      return 8 + color;
    }
    if (cell0.yose > 10000)
    {
      return 4 + color;
    }if ((cell0.getInfluenceSign() == color) && (abs(cell0.potential) >= 300))
    {
      return color;
    }if (hasFlag(point0, 8))
    {
      return color;
    }if (terrGrp.stoneCount > 2)
    {
      return 8 + color;
    }if (hasFlag(point0, 1024))
    {
      return 4 + color;
    }
    return color;
  }

  /**
   * Fills the group's liberties with moves of the colours eyeProfit gives until two liberties are
   * rated stop. One remaining liberty is taken by the group, and with none it plays out a weak
   * neighbour or ends the process with status 2. Returns the profit counted and undoes all moves.
   */
  public final int solveGroup(StoneRun terrGrp)
  {
    Point point0 = terrGrp.origin;
    int color = terrGrp.colour;
    int savedStep = this.depth;
    int jshelping = 0;
    int colored = 0;
    int kinlibs = 0;
    StoneRun trg0 = null;

    int totalProfit = 0;

    terrGrp.libertyCount();
    terrGrp.getLiberty(0);
    while (jshelping == 0)
    {
      if (this.aborted) throw new RuntimeException();
      trg0 = groupAt(point0);
      kinlibs = trg0.libertyCount();
      colored = 0;
      while ((colored < 2) && (kinlibs > 0))
      {
        if (this.aborted) throw new RuntimeException();
        Point point1 = trg0.getLiberty(colored);
        int iau = eyeProfit(point1, color);
        // A stop rating ends the inner loop with colored 2, which ends the outer loop too.
        if (iau > 8) {
          colored = 2;
          continue;
        }
        if (iau <= 4) {
          tryMoveAt(point1, iau & 0x3);
          trg0 = groupAt(point0);
          kinlibs = trg0.libertyCount();
          colored = 0;
          continue;
        }
        ++colored;
        if (kinlibs == 1) break;
      }
      if (colored == 2) {
        jshelping = 1;
      }
      if ((colored == 1) && 
        (tryMoveAt(trg0.getLiberty(0), color) >= 0))
      {
        ++totalProfit;
      }

      if (colored == 0)
      {
        StoneRun weak = findWeakNeighbour(trg0);
        if (weak == null) {
          printLabel(" abort ", 55);
          System.exit(2);
        }
        totalProfit += playOutGroup(weak);
      }
      groupAt(point0);
    }
    while (this.depth > savedStep)
    {
      undoMove();
    }
    return totalProfit;
  }

  /**
   * Lets the opponent play at cell, then solves each living neighbouring group of color; the
   * opponent move is undone.
   */
  public final int solveNeighbours(Intersection cell, int color)
  {
    int totalProfit = 0;
    tryMoveAt(new Point(cell.row, cell.column), 3 - color);

    for (int i = 0; i < cell.neighborCount; ++i)
    {
      Intersection nb = cell.getNeighbor(i);
      if (nb.state != color) continue;
      StoneRun trg0 = groupOf(nb);
      if (trg0.dead)
        continue;
      int profit = solveGroup(trg0);
      totalProfit += profit;
    }

    undoTrial();
    return totalProfit;
  }

  /**
   * For each colour with two or more distinct non-dead blocks around the empty point, solves the
   * neighbours after an opponent move there and then the group after that colour's own move.
   */
  public final void checkTwoBlocks(Point point)
  {
    Vector neeGroup = new Vector(4);
    Intersection cell0 = cellAt(point.x, point.y);
    int[] kcount = new int[3];

    kcount[0] = 0;
    kcount[1] = 0;
    kcount[2] = 0;
    for (int i = 0; i < cell0.neighborCount; ++i) {
      Intersection nb = cell0.getNeighbor(i);
      if (nb.state == 0) {
        continue;
      }
      StoneGroup trg0 = blockOf(nb);

      if (neeGroup.contains(trg0))
        continue;
      neeGroup.addElement(trg0);
	  
      if ((nb.flags & 0x4) <= 0)
        kcount[trg0.owner] += 1;
    }
    for (int i = 1; i <= 2; ++i) {
      if (kcount[i] <= 1)
        continue;
      solveNeighbours(cell0, i);

      tryMoveAt(new Point(cell0.row, cell0.column), i);

      solveGroup(groupOf(cell0));
      undoTrial();
    }
  }

  // Flags the running analysis as timed out after 2.5 seconds.
  public final void run()
  {
    try
    {
      Thread.sleep(2500L);
    }
    catch (InterruptedException e)
    {
      return;
    }
    finally {
      // In finally, so an interrupted sleep also sets aborted.
      this.aborted = true;
    }
  }

  /**
   * One entry of the undo stack: the move (row 0 for a pass or a tryMoveAt marker), the size of
   * groups before it, and what undoMove needs to put back.
   */
  public static final class Snapshot
  {
    public Snapshot(GoBoard2 board, int row_v, int col_v, int turn, int size_v)
    {
      row = row_v;
      col = col_v;
      size = size_v;
    }

    public int row, col, size;
    /**
     * Group marks of the four neighbours before the move.
     */
    public int[] colors = new int[4];
    /**
     * caps is the number captured, koRow and koCol the origin of the last captured group, and
     * group the cell's group id before the move.
     */
    public int caps, koRow, koCol, group;
  }

  /**
   * A point queued by applyRule with the colour to try there; 0 means no colour yet.
   */
  public static final class Deferred
  {
    public Deferred(GoBoard2 board, int row_v, int column_v, int value_v)
    {
      row = row_v;
      column = column_v;
      value = value_v;
    }

    public int row, column, value;
  }

  /**
   * The miai candidate that patternCode starts at an eye point and extends to a diagonal that
   * evalJump found open. handleMode(3) applies it only at stage 12, which nothing here sets.
   */
  public static final class Attempt
  {
    public Attempt(GoBoard2 board, Point start_v)
    {
      start = start_v;
    }

    public final void extend(Point p)
    {
      end = p;
    }

    public int stage;
    public Point start, end;
  }
}
