/*
 * Tests of SoundPlayer, called as a game calls it. Sounds play on the null sound card of
 * stubs/asound.conf, where Java Sound's mixers show the Clip lines that the players open; what the
 * host does not show (the Player held, the stored level) is read from SoundPlayer's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
* Tests of the sound player
* 
*/
public final class SoundPlayerTest
{
	/** Player under test, with 3 slots */
	private SoundPlayer sounds;

	/**
	* Makes a player of 3 slots on a new host player list
	* @exception Exception The host's list can't be replaced
	*/
	@Before
	public void setUp() throws Exception
	{
		// The host keeps its players in a plain list that a sampled Player also edits from Java
		// Sound's event thread; a lost race breaks that list for the JVM, so each test gets a new one
		Field players = MIDletBridge.class.getDeclaredField("players");
		players.setAccessible(true);
		players.set(null, new ArrayList<Object>());
		sounds = new SoundPlayer(3);
	}

	/**
	* Stops what the test left playing
	*/
	@After
	public void tearDown()
	{
		sounds.stop();
	}

	/**
	* Lists the Clip lines that run on the mixers
	* @return Running clips
	*/
	private static List<Clip> runningClips()
	{
		List<Clip> clips = new ArrayList<Clip>();
		for (Mixer.Info info : AudioSystem.getMixerInfo())
			for (Line line : AudioSystem.getMixer(info).getSourceLines())
				if ((line instanceof Clip) && ((Clip)line).isRunning())
					clips.add((Clip)line);
		return clips;
	}

	/**
	* Waits, 5 seconds at most, until a condition holds
	* @param condition Awaited state
	* @exception InterruptedException The wait was interrupted
	*/
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/**
	* Reads a private field of the player under test
	* @param name Field name
	* @return Field value
	* @exception Exception The field can't be read
	*/
	private Object field(String name) throws Exception
	{
		Field f = SoundPlayer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(sounds);
	}

	/**
	* A player needs at least one slot
	*/
	@Test(expected = IllegalArgumentException.class)
	public void makeRejectsNoSlot()
	{
		new SoundPlayer(0);
	}

	/**
	* Handles come in order until the table is full, the format from the case-sensitive extension
	* @exception Exception The formats can't be read
	*/
	@Test
	public void addSourceHandsOutSlotsInOrderWithTheirFormat() throws Exception
	{
		assertEquals(0, sounds.addSource("/a.wav"));
		assertEquals(1, sounds.addSource("/b.WAV"));
		assertEquals(2, sounds.addSource("/c.mid"));
		assertEquals(-1, sounds.addSource("/d.wav"));
		int[] formats = (int[])field("formatIndexes");
		assertEquals(3, formats[0]);
		assertEquals(-1, formats[1]);
		assertEquals(0, formats[2]);
	}

	/**
	* A missing resource gives -1 and keeps its slot taken, as does a full table
	*/
	@Test
	public void addPreloadedSourceKeepsTheSlotOfAMissingResource()
	{
		assertEquals(0, sounds.addPreloadedSource("/beep.wav"));
		assertEquals(-1, sounds.addPreloadedSource("/missing.wav"));
		assertEquals(2, sounds.addSource("/beep.wav"));
		assertEquals(-1, sounds.addPreloadedSource("/beep.wav"));
	}

	/**
	* A streamed and a preloaded sound each start a line, and the second closes the first
	* @exception Exception The wait was interrupted
	*/
	@Test
	public void playStartsALineFromStreamOrPreloadedBytes() throws Exception
	{
		int streamed = sounds.addSource("/beep.wav");
		int preloaded = sounds.addPreloadedSource("/beep.wav");
		sounds.play(streamed, 0);
		await(() -> runningClips().size() == 1);
		Clip first = runningClips().get(0);
		sounds.play(preloaded, 0);
		await(() -> !first.isOpen() && runningClips().size() == 1);
	}

	/**
	* An unused handle and an unknown format play nothing, and the latter leaves no file open
	* @exception Exception The player can't be read
	*/
	@Test
	public void playIgnoresUnusedHandlesAndUnknownFormats() throws Exception
	{
		File files = new File("/proc/self/fd");
		int open = files.list().length;
		sounds.play(sounds.addSource("/tune.kar"), 0);
		sounds.play(2, 0);
		assertEquals(open, files.list().length);
		assertNull(field("player"));
		assertTrue(runningClips().isEmpty());
	}

	/**
	* Replaying the slot that plays keeps its Player, another slot gets a new one
	* @exception Exception The player can't be read
	*/
	@Test
	public void replayKeepsThePlayerOfTheSameSlot() throws Exception
	{
		int tune = sounds.addSource("/tune.mid");
		int beep = sounds.addSource("/beep.wav");
		sounds.play(tune, 0);
		Object player = field("player");
		assertNotNull(player);
		sounds.play(tune, 0);
		assertSame(player, field("player"));
		sounds.play(beep, 0);
		assertNotSame(player, field("player"));
	}

	/**
	* Stop ends an endless sound and sets the loop count back to 1
	* @exception Exception The wait was interrupted
	*/
	@Test
	public void stopEndsTheSound() throws Exception
	{
		sounds.play(sounds.addSource("/beep.wav"), 0);
		await(() -> runningClips().size() == 1);
		assertEquals(-1, field("loopCount"));
		sounds.stop();
		await(() -> runningClips().isEmpty());
		assertEquals(1, field("loopCount"));
	}

	/**
	* Stop silences the sound but keeps the stored level for the next play
	* @exception Exception The level can't be read
	*/
	@Test
	public void stopKeepsTheStoredVolume() throws Exception
	{
		sounds.setVolume(40);
		sounds.play(sounds.addSource("/tune.mid"), 0);
		sounds.stop();
		assertEquals(40, field("volume"));
	}

	/**
	* Muting stops the sound, and play is ignored until unmuted
	* @exception Exception The wait was interrupted
	*/
	@Test
	public void muteStopsAndIgnoresPlayUntilUnmuted() throws Exception
	{
		int first = sounds.addSource("/beep.wav");
		int second = sounds.addPreloadedSource("/beep.wav");
		sounds.play(first, 0);
		await(() -> runningClips().size() == 1);
		Object player = field("player");
		sounds.setMuted(true);
		await(() -> runningClips().isEmpty());
		sounds.play(second, 0);
		assertSame(player, field("player"));
		sounds.setMuted(false);
		sounds.play(second, 0);
		await(() -> runningClips().size() == 1);
	}
}
