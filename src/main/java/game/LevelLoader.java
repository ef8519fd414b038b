package game;

import java.util.Vector;

import unnamed.ScriptLoader;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class LevelLoader
{
	private float startX, startY;
	private short moves;
	public Tile current;
	private Vector3 startDir;
	private Vector pieces;
	private byte state;
	private Vehicle player;

	public final boolean loadLevel(byte index, short startGate, short track, byte track2)
	{
		state = 0;

		ScriptLoader loader = ScriptLoader.getInstance();
		if (!loader.load("/data/script/t" + index, "2d"))
		{
			return false;
		}

		short grid[][] = loader.get2DData();
		loader.clear();

		current = buildPieces(grid, startGate, track);

		moves = 0;
		current.setFlags(moves);

		linkNext(current);

		pieces = null;
		System.gc();
		return true;
	}

	public final void update()
	{
		Tile node = player.getCurrentNode();
		if (isReady())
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
		this.player.setTarget(current);
		this.player.heading = startDir.copy();
		this.player.moveAnchor(startX, startY);
	}

	public final boolean isReady()
	{
		if (state == 1)
		{
			return true;
		}
		return false;
	}

	public final short getMoves()
	{
		return moves;
	}

	private Tile buildPieces(short grid[][], short startGate, short track)
	{
		pieces = new Vector();
		Tile current = null;
		for (int x = 0; x < grid.length; x++)
		{
			for (int y = 0; y < grid[x].length; y++)
			{
				if (grid[x][y] != 0)
				{
					Tile next = new Tile(grid[x][y]);
					next.place(x, y);
					pieces.addElement(next);
					if (x == track && y == startGate)
					{
						current = next;
						startX = current.getCenterX();
						startY = current.getCenterZ();
						if (isReady())
						{
							startDir = VectorMath.scaleNormalized(current.getDirection(), -1);
						}
						else
						{
							startDir = current.getDirection().copy();
						}
					}
				}
			}
		}
		return current;
	}

	private void linkNext(Tile tile)
	{
		Tile previousTile = tile.previousTile;
		if (previousTile == null)
		{
			Vector3 newNormal = new Vector3();
			switch (tile.getType())
			{
				case 1:case 7:case 13:case 23:case 30:
				{
					newNormal.set(0, 0, -1);
					break;
				}
				case 2:case 8:case 14:case 24:case 25:
				{
					newNormal.set(VectorMath.sinDegrees(120), 0, VectorMath.cosDegrees(120));
					break;
				}
				case 3:case 9:case 15:case 19:case 26:
				{
					newNormal.set(VectorMath.sinDegrees(60), 0, VectorMath.cosDegrees(60));
					break;
				}
				case 4:case 10:case 16:case 20:case 27:
				{
					newNormal.set(0, 0, 1);
					break;
				}
				case 5:case 11:case 17:case 21:case 28:
				{
					newNormal.set(VectorMath.sinDegrees(300), 0, VectorMath.cosDegrees(300));
					break;
				}
				case 6:case 12:case 18:case 22:case 29:
				{
					newNormal.set(VectorMath.sinDegrees(240), 0, VectorMath.cosDegrees(240));
					break;
				}
				default:
				{
				}
			}
			newNormal = VectorMath.scale(newNormal, tile.getSize() * VectorMath.cosDegrees(30));
			newNormal = VectorMath.add(tile.node.position, newNormal);
			for (int i = 0; i < pieces.size(); i++)
			{
				Tile piece = (Tile) pieces.elementAt(i);
				if (piece.isNearby(newNormal))
				{
					pieces.removeElement(piece);
					tile.previousTile = piece;
					piece.nextTile = tile;

					moves++;
					piece.setFlags(moves);

					linkNext(piece);
					return;
				}
			}
		}
	}
}
