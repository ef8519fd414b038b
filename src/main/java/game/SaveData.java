/*
 * Singleton holding player progress, filled on creation from record 1 of the "pfs2_driver" record
 * store. save writes the stats rows, gold, current car, unlocked level, tutorial step and two
 * flags in a fixed order, and load reads them back in that same order, so both must change
 * together. addGold also refreshes the on-screen gold counter.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.ResourceCache;

public final class SaveData
{
	/**
	 * One row of 4 bytes per car; bytes 1 to 3 hold upgrade levels, read by getProgress and
	 * Vehicle.initStage.
	 */
	public byte[][] stats;
	public int gold;
	public byte currentCar, unlockedLevel, tutorialStep;
	public boolean tutorialDone, allTracksWon;
	private static SaveData instance = new SaveData();

	public static SaveData getInstance()
	{
		return instance;
	}

	private SaveData()
	{
		// Sized from GameScreen's carData, so GameScreen must already be usable when this
		// singleton is first created.
		stats = new byte[GameScreen.getInstance().carData.length][4];
		if (!load())
		{
			this.gold = 0;
			this.currentCar = 0;
		}
	}

	public final void save()
	{
		// Nothing is written while musicMode is 0.
		if (GameScreen.getInstance().musicMode == 0)
		{
			return;
		}
		RecordStore store = null;
		byte[] data = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			for (int i = 0; i < stats.length; i++)
			{
				output.write(stats[i]);
			}

			output.writeInt(gold);
			
			output.writeByte(currentCar);
			output.writeByte(unlockedLevel);
			output.writeByte(tutorialStep);

			output.writeBoolean(tutorialDone);
			output.writeBoolean(allTracksWon);

			output.close();
			data = bos.toByteArray();
			store = RecordStore.openRecordStore("pfs2_driver", true);
			// Record id 1 is the only record used, and load reads the same id.
			store.setRecord(1, data, 0, data.length);
		}
		catch (InvalidRecordIDException ex)
		{
			// first save: the record does not exist yet
			try
			{
				store.addRecord(data, 0, data.length);
			}
			catch (Exception e)
			{
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// closeStore swallows every exception, including the case where the store never opened
			// and is still null.
			closeStore(store);
		}
	}

	private boolean load()
	{
		RecordStore store = null;
		try
		{
			DataInputStream input = GameScreen.openSettingsStream(store = RecordStore.openRecordStore("pfs2_driver", false), 1);
			// Each read fills one 4-byte row, in the same car order that save wrote them.
			for (int i = 0; i < stats.length; i++)
			{
				input.read(stats[i]);
			}

			gold = input.readInt();
			
			currentCar = input.readByte();
			unlockedLevel = input.readByte();
			tutorialStep = input.readByte();

			tutorialDone = input.readBoolean();
			allTracksWon = input.readBoolean();

			input.close();
			return true;
		}
		catch (RecordStoreNotFoundException ex)
		{
			// On a first run, returning false makes the constructor reset gold and currentCar; the
			// other fields keep their Java defaults.
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store)
	{
		try
		{
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public final void addGold(int gold)
	{
		this.gold += gold;
		ResourceCache.getInstance().getGroup("g0").getWidget("st3").setNumberDisplay(12, this.gold + "", 6, 8);
	}

	public final int getProgress(int carIndex)
	{
		// The three upgrade levels are summed as a share of 30; levels 3, 4 and 5 give 12 * 100 /
		// 30 = 40.
		return (stats[carIndex][1] + stats[carIndex][2] + stats[carIndex][3]) * 100 / 30;
	}
}
