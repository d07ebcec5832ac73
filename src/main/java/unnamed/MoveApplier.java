package unnamed;

import java.awt.Point;
import java.util.Vector;

/** Helper class responsible for applying a move to a Go Board. */
public final class MoveApplier
{
	// Output goes here
	public  StoneGroup owner;
	// Board
	private GoBoard2 board;
	// Lists used during the calculation.
	private Vector pendingGroups;       // neighbouring blocks of the other colour
	private Vector candidateChains;     // neighbouring empty chains
	private Vector extraGroups;

	// Prints debugging output when set
	public boolean debug   = false;


    // ================== CONSTRUCTION

	/** Construct a move applier for a board. */
	public MoveApplier(GoBoard2 b) {
		board = b;
		debug = b.debug;
	}



    // ================== MAJOR ALGORITHM

	/**
	 * Apply a move to a board, return the resulting iblock
	 */
	public final StoneGroup applyMove(StoneGroup firstChain) {

		pendingGroups  = new Vector(10); // pending blocks
		candidateChains= new Vector(10); // empty chains
		extraGroups    = new Vector(10); // blocks to be merged

		int ourStone, theirStone, colour;

		ourStone    = firstChain.owner;
		// Colours are 1 and 2, so 3 minus one gives the other.
		theirStone = 3 - ourStone;

		if (debug)
		  System.out.println("Torikomi entered  Owner t="+theirStone);

		// Tag the liberties, set the adjacent counts
		StoneRun block, chain;
		Point libCode;
		int li;
		Intersection cell;
		int libertyCount;
		boolean haveOwner = false;

		for (int i = 0; i < firstChain.stones.size(); i++) {
			block = (StoneRun)firstChain.stones.elementAt(i);
			// Liberties are tagged 100 only when firstChain.marked is negative. The tag later adds
			// 0x20 to the flags of cells in taken chains.
			if (firstChain.marked < 0) {
				libertyCount = block.libertyCount();
				for (li = 0; li < libertyCount; li++) {
					libCode = block.getLiberty(li);
					cell    = board.cellAt(libCode.x,libCode.y);
					board.cells[cell.index].mark = 100;
				}
			}
			if (debug)
			  block.dump();
			// see if we know the color
			if ((colour = block.colour) == ourStone) {
				// The run is changed and then written back at the same index.
				block.adjacentCount = 6;
				firstChain.replaceStone(block, i);
			}

			// if theirs, clear the adjacent count
			if (colour == theirStone) {
				block.adjacentCount = 0;
				firstChain.replaceStone(block, i);
			}

			// mark each stone of the run
			for (int si = 0; si < block.stones.size(); si++) {
				Point s = (Point)block.stones.elementAt(si);
				cell = board.cellAt(s.x, s.y);
				// A first owner is taken from the first occupied cell. If no nearest block exists,
				// the first black or white block is used, white when theirStone is 2.
				if (!haveOwner && cell.state != 0) {
					haveOwner   = true;
					owner       = board.nearestBlock(s, theirStone);
					if (owner == null) {
						System.out.println(" fowner null");
						owner = (StoneGroup)board.blackBlocks.elementAt(0);
						if (theirStone==2)
						  owner = (StoneGroup)board.whiteBlocks.elementAt(0);
					}
				}

				// theirStone is ORed into every flags value; our runs keep this default, their
				// runs use 0 and empty runs 17472.
				int cellFlags = 17476;
				if (colour == ourStone)
				  markDiagonals(s);
				if (colour == theirStone)
				  cellFlags = 0;
				if (colour == 0)
				  cellFlags = 17472;
				
				cell.flags = cellFlags | theirStone;
				board.commitFlags(cell);
				// Line spread is -1 for our stones and +1 for theirs.
				if (colour > 0)
				  board.spreadLine(s.x, s.y,
				  (colour==ourStone)?-1:1);
				// Influence is 50 when theirStone is 1 and -50 otherwise.
				if (colour == 0 || colour == ourStone)
					{cell.potential = (theirStone==1)?50:-50;
					 board.commitPotential(cell);}
			}
		}


		// Find all neighboring groups
		collectNeighbors(firstChain);

		// merge the chain into the owner block
		board.mergeBlocks(owner,firstChain);

		// Merge the other pending blocks into the owner
		for (int t = 1; t < pendingGroups.size(); t++) {
			// Element 0 is skipped: collectNeighbors made it the owner, so it already heads the
			// merge.
			StoneGroup group = (StoneGroup)pendingGroups.elementAt(t);
			board.mergeBlocks(owner,group);
		}

		// Check all candidate chains
		for (int t = 0; t < candidateChains.size(); t++) {
			StoneRun candidate = (StoneRun)candidateChains.elementAt(t);
			boolean taken = true;
			int neighbourCount;

			// The chain is taken only if every neighbouring group is
			// theirStone's or dead
			neighbourCount=board.countNeighbours(candidate);
			// The chain is taken only if every neighbouring group is theirStone's or dead; one
			// live group of another colour keeps it.
			for (int n = 0; n < neighbourCount ; n++) {
				chain = board.neighbourGroup(n);
				if (chain.colour != theirStone
				     && !board.isDeadGroup(chain))
				  taken = false;
			}
			if (debug) System.out.println("OKsw"+taken);
			if (taken) {

				// Place chain into our group
				for (int si = 0; si < candidate.stones.size(); si++) {
					Point s        = (Point)candidate.stones.elementAt(si);
					cell = board.cellAt(s.x,s.y);

					board.clearEye(s);

					cell.flags = 0x4080 | 1024 + theirStone;
					// Cells that were liberties of the moved chain (tag 100) also get 0x20.
					if (cell.mark == 100)
					  cell.flags |= 0x20;
					board.commitFlags(cell);

					// Every iblock touched is added to extraGroups
					for (int e = 0; e < cell.neighborCount; e++) {
						// Touched blocks are only collected here and merged after all chains are
						// checked, so owner does not change during the loop.
						Intersection cell2 =
						board.cellAt(cell.neighRow[e],
						             cell.neighCol[e]);
						if (cell2.state == theirStone) {
							StoneGroup touched = board.blockOf(cell2);
							addExtraGroup(touched);
						}
					}
				}

				// Merge chain into owner
				candidate.eyeShape = 0;
				owner.addStone(candidate);
				// Maps the chain's mark to the owner id so lookups find the merged group.
				board.groupBlock[candidate.mark] = owner.id;
			} else {
				if (debug) {
					System.out.println(" hhhh rsea size="+candidate.stones.size());
				}
				for (int sp2=0;sp2<candidate.stones.size();sp2++) {
					Point sp = (Point)candidate.stones.elementAt(sp2);
					board.clearEye(sp);
					cell = board.cellAt(sp.x,sp.y);
					// Flags change only when the potential sign is theirStone or 0; for our sign
					// the old flags are committed unchanged.
					colour = board.potentialSign(sp);
					if (colour == theirStone) {
						if (board.influenceAt(sp)>0)
						  cell.flags=0x440|colour;
						else
						  cell.flags=colour+256;
					} else if (colour==0)
					  cell.flags = 16456;
					board.commitFlags(cell);
				}
			}
		}

		// Merge all extra groups into our group
		for (int t=0;t<extraGroups.size();t++) {
			StoneGroup group = (StoneGroup)extraGroups.elementAt(t);
			board.mergeBlocks(owner,group);
		}

		// Recalculate the owner's eye shape
		owner.status = -1;
		board.calculateEye(owner);
		return owner;
	}



    // ================== HELPER METHODS

	/** Add an iblock to our extraGroups merge list. */
	public final void addExtraGroup(StoneGroup group) {
		// Duplicates are found with equals, so each block is merged once.
		int idx = extraGroups.indexOf(group);
		if (idx < 0)
		  extraGroups.addElement(group);
	}


	/** Collect the empty chains and the other colour's blocks next to the group. */
	public final int collectNeighbors(StoneGroup firstChain) {

		StoneRun block, chain;
		int theirStone;
		int cindex = 0, bindex = 0;


		theirStone = 3 - firstChain.owner;
		for (int i = 0; i < firstChain.stones.size(); i++) {
			block  = (StoneRun)firstChain.stones.elementAt(i);
			for (int j = 0; j < block.stones.size() ; j++) {
				Point bd = (Point)block.stones.elementAt(j);
				Intersection cell = board.cellAt(bd.x,bd.y);
				for (int e = 0; e < cell.neighborCount; e++) {
					Intersection cell2 =
					board.cellAt(cell.neighRow[e],
					             cell.neighCol[e]);
					if ((chain = board.groupOf(cell2)).colour == 0) {
						cindex = candidateChains.indexOf(chain);
						if (cindex < 0)
						  candidateChains.addElement(chain);
					} else if (chain.colour == theirStone) {
						// Cells with bit 4 set are skipped, so their blocks become neither pending
						// nor owner.
						if (((cell2.flags)&4)!=0)
						  continue;
						StoneGroup group = board.blockFor(chain);
						bindex = -1;
						// The first block found replaces owner and becomes element 0 of
						// pendingGroups.
						if (pendingGroups.size() > 0) {
							bindex = pendingGroups.indexOf(group);
						} else {
							// First time, group takes ownership
							owner = group;
						}
						if (bindex < 0)
						  pendingGroups.addElement(group);
					}
				}
			}
		}
		// Always 0; the results are left in the lists and in owner.
		return 0;
	}


	/** Flag the empty chain at a point when its adjacent count is 2. */
	public final void markCapturable(int x, int y) {
		Intersection cell = board.cellAt(x,y);
		// Occupied points are ignored; only empty chains can be marked.
		if (cell.state != 0)
		  return;
		StoneRun g = board.groupOf(cell);
		// Only empty chains with adjacentCount 2 get eyeShape -1 and are stored back.
		if (g.adjacentCount == 2) {
			g.eyeShape = -1;
			board.storeGroup(g);
		}
	}


	/** Mark diagonals after adding a group of stones. */
	public final void markDiagonals(Point piece) {
		markCapturable(piece.x+1,piece.y+1);
		markCapturable(piece.x-1,piece.y+1);
		markCapturable(piece.x-1,piece.y-1);
		markCapturable(piece.x+1,piece.y-1);
	}
}
