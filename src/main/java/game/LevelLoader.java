/*
 * Builds a linked track from a level script's 2D tile grid and then follows which tile the player
 * vehicle is on. loadLevel turns every non-zero grid cell into a Tile, records the start tile's
 * centre and heading, and then chains neighbours through previousTile/nextTile with rising
 * indices. attachPlayer must run after loadLevel, because it reads startTile, startDir and the
 * start position. update then moves the player's current tile one link along the chain whenever
 * the anchor comes near the neighbour.
 */
package game;

import java.util.Vector;

import unnamed.ScriptLoader;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class LevelLoader
{
	/**
	 * Centre of the start tile on the ground plane, copied into the player by attachPlayer.
	 */
	private float startX, startZ;
	private short tileCount;
	public Tile startTile;
	private Vector3 startDir;
	private Vector pieces;
	/**
	 * 1 means the track runs reversed; loadLevel resets it to 0.
	 */
	private byte state;
	private Vehicle player;

	public final boolean loadLevel(byte index, short startColumn, short startRow, byte track2)
	{
		state = 0;

		ScriptLoader loader = ScriptLoader.getInstance();
		if (!loader.load("/data/script/t" + index, "2d"))
		{
			return false;
		}

		short grid[][] = loader.get2DData();
		loader.clear();

		startTile = buildPieces(grid, startColumn, startRow);

		// The start tile gets index 0 and each tile linked after it gets the next number, so
		// tileCount ends as the highest index.
		tileCount = 0;
		startTile.setIndex(tileCount);

		linkNext(startTile);

		// The vector is only needed while linking; dropping it lets tiles that were never linked
		// be collected.
		pieces = null;
		System.gc();
		return true;
	}

	public final void update()
	{
		Tile node = player.getCurrentNode();
		// In the normal direction, moving forward means following previousTile, toward higher
		// indices; reversed swaps which link counts as forward. Driving the wrong way steps along
		// the opposite link and decrements progress instead.
		if (isReversed())
		{
			if (player.wrongWay)
			{
				Tile target = node.previousTile;
				if (target.isNearby(player.getAnchor()))
				{
					player.setTarget(target);
					player.progress--;
					return;
				}
			}
			else
			{
				Tile target = node.nextTile;
				if (target.isNearby(player.getAnchor()))
				{
					player.setTarget(target);
					player.progress++;
					return;
				}
			}
		}
		else
		{
			if (player.wrongWay)
			{
				Tile target = node.nextTile;
				if (target.isNearby(player.getAnchor()))
				{
					player.setTarget(target);
					player.progress--;
					return;
				}
			}
			else
			{
				Tile target = node.previousTile;
				if (target.isNearby(player.getAnchor()))
				{
					player.setTarget(target);
					player.progress++;
					return;
				}
			}
		}
	}

	public final void attachPlayer(Vehicle player)
	{
		this.player = player;
		this.player.setTarget(startTile);
		this.player.heading = startDir.copy();
		this.player.moveAnchor(startX, startZ);
	}

	public final boolean isReversed()
	{
		if (state == 1)
		{
			return true;
		}
		return false;
	}

	public final short getTileCount()
	{
		return tileCount;
	}

	/**
	 * The grid is scanned with x as the outer index, and the start is matched by comparing x with
	 * startRow and y with startColumn. It returns null if no non-zero cell matches.
	 */
	private Tile buildPieces(short grid[][], short startColumn, short startRow)
	{
		pieces = new Vector();
		Tile start = null;
		for (int x = 0; x < grid.length; x++)
		{
			for (int y = 0; y < grid[x].length; y++)
			{
				if (grid[x][y] != 0)
				{
					Tile tile = new Tile(grid[x][y]);
					tile.place(x, y);
					pieces.addElement(tile);
					if (x == startRow && y == startColumn)
					{
						start = tile;
						startX = start.getCenterX();
						startZ = start.getCenterZ();
						if (isReversed())
						{
							startDir = VectorMath.scaleNormalized(start.getDirection(), -1);
						}
						else
						{
							startDir = start.getDirection().copy();
						}
					}
				}
			}
		}
		return start;
	}

	/**
	 * Depth-first linking: it looks for the first unlinked piece near a point one step ahead in
	 * this tile's exit direction, links that piece behind this tile, numbers it and recurses from
	 * it. It stops once a tile already has a previousTile or no piece lies near the point.
	 */
	private void linkNext(Tile tile)
	{
		Tile previousTile = tile.previousTile;
		if (previousTile == null)
		{
			Vector3 aheadPoint = new Vector3();
			// Tile types fall into six groups of five, each mapped to a unit heading in the XZ
			// plane, 60 degrees apart. Any other type leaves the zero vector, so the probe lands
			// on the tile's own node position.
			switch (tile.getType())
			{
				case 1:case 7:case 13:case 23:case 30:
				{
					aheadPoint.set(0, 0, -1);
					break;
				}
				case 2:case 8:case 14:case 24:case 25:
				{
					aheadPoint.set(VectorMath.sinDegrees(120), 0, VectorMath.cosDegrees(120));
					break;
				}
				case 3:case 9:case 15:case 19:case 26:
				{
					aheadPoint.set(VectorMath.sinDegrees(60), 0, VectorMath.cosDegrees(60));
					break;
				}
				case 4:case 10:case 16:case 20:case 27:
				{
					aheadPoint.set(0, 0, 1);
					break;
				}
				case 5:case 11:case 17:case 21:case 28:
				{
					aheadPoint.set(VectorMath.sinDegrees(300), 0, VectorMath.cosDegrees(300));
					break;
				}
				case 6:case 12:case 18:case 22:case 29:
				{
					aheadPoint.set(VectorMath.sinDegrees(240), 0, VectorMath.cosDegrees(240));
					break;
				}
				default:
				{
				}
			}
			// The step length is size times cos 30°; for example, a size of 10 puts the probe
			// about 8.66 units from the node position.
			aheadPoint = VectorMath.scale(aheadPoint, tile.getSize() * VectorMath.cosDegrees(30));
			aheadPoint = VectorMath.add(tile.node.position, aheadPoint);
			for (int i = 0; i < pieces.size(); i++)
			{
				Tile piece = (Tile) pieces.elementAt(i);
				if (piece.isNearby(aheadPoint))
				{
					// Removing the matched piece keeps it from being linked a second time.
					pieces.removeElement(piece);
					tile.previousTile = piece;
					piece.nextTile = tile;

					tileCount++;
					piece.setIndex(tileCount);

					linkNext(piece);
					return;
				}
			}
		}
	}
}
