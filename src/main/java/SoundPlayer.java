/*
 * Keeps a fixed table of sound slots, each holding a source name, a MIME format index taken from
 * its file extension and optionally its preloaded bytes, and plays one slot at a time through a
 * single Player. Callers register sources with addSource or addPreloadedSource, then pass the
 * returned handle to play. playSlot either rewinds the current Player when the same slot is
 * replayed, or closes it and builds a new one from a stream or from the stored bytes. The stored
 * volume is reapplied around every start, and stop, setMuted and setVolume share the volume, muted
 * and loopCount state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
* Multimedia (sound) player
* 
*/
public final class SoundPlayer implements PlayerListener
{
	/** Current slot index (handle of the played sound) */
	private int playingSlot = -1;

	/** Player used to play a sound */
	private Player player;

	/**
	* Maximum number of slots
	*/
	private int capacity;

	/**
	 * Format indexes (<I>MIME_TYPES</I> index) of the stored sounds
	 * <P>
	 * <UL>
	 * <LI>Index = Handle of the sound.</LI>
	 * <LI>Content = Sound format name index</LI>
	 * <LI>Special value = -1 no format specified</LI>
	 * </UL>
	 * </P>
	 */
	private int[] formatIndexes;

	/**
	 * Sources of the sounds
	 * <P>
	 * <UL>
	 * <LI>Index = Handle of the sound.</LI>
	 * <LI>Content = File name or URL (of an external resource)</LI>
	 * </UL>
	 * </P>
	 */
	private String[] sources;

	/**
	 * Preloaded sound content of <I>sources</I>
	 * <P>
	 * <UL>
	 * <LI>Index = Handle of the sound.</LI>
	 * <LI>Content = Sound data (whole streams) (byte[] = null if not preloaded)</LI>
	 * </UL>
	 * </P>
	 */
	private byte[][] slotData;


	/**
	* Allocates the slot arrays (sources, preloaded data and formats)
	* whose lengths are given by the parameter
	* @param slots Maximum number of slots
	*/
	private final void allocateSlots(int slots)
	{
		// Resources (sound names or file URLs)
		sources = new String[slots];
		// Resources (kept samples)
		slotData = new byte[slots][];
		// Formats of the kept samples
		formatIndexes = new int[slots];
	}

	/**
	* Possible audio formats (MIME types) to be played
	* <P>
	* <I>Index in <I>MIME_TYPES</I> and extension in <I>FILE_EXTENSIONS</I> to
	* match</I>.
	* </P>
	*/
	private final static String[] MIME_TYPES =
	{
		"audio/midi",
		"audio/amr",
		"audio/mpeg",
		"audio/x-wav",
		"audio/x-mmf",
	};

	/** File extensions matching the audio formats of <I>MIME_TYPES</I> */
	private final static String[] FILE_EXTENSIONS =
	{
		".mid",
		".amr",
		".mp3",
		".wav",
		".mmf",
	};

	/**
	* Simple loader (<I>GraphicsUtil</I> object to load data under it)
	*
	* @see GraphicsUtil
	*/
	private static GraphicsUtil loader = new GraphicsUtil();

	/**
	 * Player event listener (no action taken)
	* @param p Player whose life fires the event
	* @param event Principal event (constants of the player interface)
	* @param what Additional data (<B>Unused</B>)
	*/
	public final void playerUpdate(Player p, String event, Object what) {}

	/** Slot index of the next sound to be played */
	private int pendingSlot = -1;

	/** Counter of loops of the sound to be played  (default: 1, none, single play) */
	private int loopCount = 1;

	/**
	* Stores a sound name or source URL
	* @return Handle (sound rank) of the stored sound, -1 if no slot is free
	*/
	private final int storeSource(String name)
	{
		// Linear scan for the first null source. Sources are only ever assigned here, so handles
		// are handed out in order 0, 1, 2 until capacity is reached.
		int i;
		// Look for the next slot to put the sound URL or name
		for (i=0 ; (i < capacity) && (sources[i] != null); ) i++;
		// With capacity 3 and three sources already stored, i ends at 3 and the caller gets -1.
		if (i == capacity) // No slot available
			return -1;
		// Search format (MIME type) of the audio stream
		int j;
		// The first suffix match wins, and endsWith is case-sensitive. "boom.wav" gives j = 3
		// (audio/x-wav), while "BOOM.WAV" matches nothing.
		for (j=0 ; (j < FILE_EXTENSIONS.length) && !name.endsWith(FILE_EXTENSIONS[j]); ) j++;
		if (j == FILE_EXTENSIONS.length)
			formatIndexes[i] = -1; // Unknown file extension
		else
			formatIndexes[i] = j;
		// Stores source (URL or text sound data) in the source list
		sources[i] = name;

		// The returned handle is the index shared by sources, slotData and formatIndexes.
		return i;
	}

	/**
	* Play a sound
	*
	* @param slotIndex Rank of the string sound or URL to open to play it
	* @param repeat Number of loops to play (1 = none, single play; 0 = infinite)
	*/
	private final void playSlot(int slotIndex, int repeat)
	{
		// The sound is not defined
		if (sources[slotIndex] == null)
		{
			// An unused handle is ignored. An index outside 0..capacity-1 throws
			// ArrayIndexOutOfBoundsException from the check above, before any try block.
			return;
		}
		// Loop forever (infinite loop)
		if (repeat == 0)
		{
			// The Player API uses -1 for endless looping, so the public 0 convention is translated
			// here. Any other value is passed on as the play count.
			repeat = -1;
		}


		// Replaying the same slot reuses the existing Player instead of creating, realizing and
		// prefetching a new one.
		try
		{
			// If the sound is played too (replay case)
			if ((player != null) && (playingSlot == slotIndex))
			{
				// Stop the sound
				try
				{
					// Each step has its own try, so a failing stop, rewind or loop setting does
					// not prevent the restart below.
					player.stop();
				}
				catch (Exception e) {}

				// Reset player (rewind)
				try
				{
					// Rewinds so a replay starts from the beginning rather than from where the
					// sound stopped.
					player.setMediaTime(0L);
				}
				catch (Exception e) {}

				// Set loop count (loops forever or repeat)
				try
				{
					// A Player accepts a new loop count only while not started, which is why the
					// stop comes first.
					player.setLoopCount(repeat);
				}
				catch (Exception e) {}

				// Set 'audibility' according to the volume
				this.applyVolume();

				// Replay the sound
				player.start();

				// Recheck 'audibility' according to the volume
				this.applyVolume();

				// Store the playing (and replaying sound)
				playingSlot = slotIndex;
				// Skips the new-player path below.
				return;
			}

			// Another sound is played
			else
			{
				// Stop the previous sound
				if (player != null)
				{
					// Stop, deallocate and close release the old Player in that order. A closed
					// Player cannot be reused, so the reference is dropped afterwards.
					try
					{
						player.stop();
					}
					catch (Exception e) {}
					// Free other player resources
					try
					{
						player.deallocate();
					}
					catch (Exception e) {}
					// Close the old player
					try
					{
						player.close();
					}
					catch (Exception e) {}
					// The old player is unreferenced, and no slot plays until the new one starts
					player = null;
					playingSlot = -1;
				}

				// Open and play a new sound
				if (player == null)
				{
					// Keep the slot of the sound to be opened
					pendingSlot = slotIndex;
					// Store the repetition count
					loopCount = repeat;

					// A failure while creating or starting leaves playingSlot at -1.
					try
					{
						// A slot with no format never plays, and no stream is opened for it
						if (formatIndexes[pendingSlot] < 0)
							return;
						// Preloaded slots play from memory, while other slots open their source on
						// every new Player.
						if (slotData[pendingSlot] == null)
						{
							// Open (byte) stream from an URL
							player = Manager.createPlayer(GraphicsUtil.openStream(sources[pendingSlot]), MIME_TYPES[formatIndexes[pendingSlot]]);
						}
						else
						{
							// Open (byte) stream from already loaded data
							player = Manager.createPlayer(new ByteArrayInputStream(slotData[pendingSlot]), MIME_TYPES[formatIndexes[pendingSlot]]);
						}

						// Prepare the player
						try
						{
							// Realize the sound (turn it into an actual playable player)
							player.realize();
							// Prefetch the sound (load it into memory)
							player.prefetch();
						}
						catch (Exception e) {}

						// Set loop count (loops forever or repeat)
						try
						{
							// loopCount holds repeat after the 0 to -1 translation.
							player.setLoopCount(loopCount);
						}
						catch (Exception e) {}

						// Set 'audibility' according to the volume
						this.applyVolume();

						// Launches the sound
						player.start();

						// Recheck 'audibility' according to the volume
						this.applyVolume();

						// Store the playing (and replaying sound)
						playingSlot = pendingSlot;
					}
					catch (Exception e) {}
				}
			}
		}
		// Playback errors are ignored
		catch (Exception e) {}
	}

/**
* Stop the current sound
*/
private final void stopPlayback()
{
	// Without a player there is nothing to stop, and loopCount is left unchanged.
	if (player == null)
		return;

	// Mute the sound before stopping it, keeping the stored volume
	int storedVolume = volume;
	// setVolume applies level 0 to the current player so the sound is silenced before it stops.
	// Without a stored level it is skipped, as applyVolume would never raise the level again.
	if (storedVolume >= 0)
		this.setVolume(0);
	// Restores the stored level so the next playSlot reapplies it. The player itself stays at
	// level 0, where one was stored, until then.
	volume = storedVolume;

	// Stop the sound
	try
	{
		// A stopped Player keeps its media position, and a later play of the same slot rewinds it.
		player.stop();
	}
	catch (Exception e) {}
	// By default, it is read once (single play)
	loopCount = 1;
}

/** To 'master' the current sound to the desired level of audibility */
private int volume = -1;

/**
 * Apply a 'audibility' to the current (playing) sound
*/
private final void applyVolume()
{
	// Exceptions from getControl or setLevel are swallowed, so volume changes never interrupt
	// playback.
	try
	{
		// No player: abort
		if (player == null)
			return;
		// Level not set: keep the default value
		if (volume < 0)
			return;

		// 'levellable' sound
		VolumeControl vc;
		// getControl returns null when the player has no volume control, and the level is then not
		// applied. With volume 60, setLevel(60) is called.
		if ((vc = (VolumeControl)player.getControl("VolumeControl")) != null)
			vc.setLevel(volume);
	}
	catch (Exception e) {}
}

	/**
	* Constructor
	* @param sourceCount Maximum number of sound sources (ranged {@literal > 0})
	* @exception IllegalArgumentException The number of slots is not positive
	**/
	public SoundPlayer(int sourceCount) throws IllegalArgumentException
	{
		// Zero or negative counts are rejected before any array is allocated.
		if (sourceCount <= 0) throw new IllegalArgumentException("0");

		allocateSlots(sourceCount);
		// capacity equals the array lengths and bounds every slot scan.
		capacity = sourceCount;
	}

	/**
	* Stores the URL of a (later) sound source
	* <P>
	* <I>Does not open possible stream from an external URL.</I>
	* </P>
	* @param source File name or URL of an audio object
	* @return Handle (sound rank) of the sound source
	*/
	public final int addSource(String source)
	{
		// Only records the name and its format. No stream is opened until the slot is played.
		return storeSource(source);
	}

/**
* Stores a sound source and preloads its data
* @param source URL
* @return Handle (index) of the kept audio data, -1 on failure
*/
public final int addPreloadedSource(String source)
{
	// The slot is claimed before reading, so it stays taken even if loading fails.
	int sound = storeSource(source);

	// No slot available
	if (sound < 0)
		return -1;

	// Loading (as a stream data) succeeded and source stored
	if ((slotData[sound] = GraphicsUtil.readBytes(source)) != null)
	{
		// Reclaim memory after loading
		System.gc();
	}
	else // Loading not done
	{
		// The source name remains stored with null data, so the slot keeps its index but the
		// caller receives -1.
		sound = -1;
	}

	// Returns the handle on success, or -1 if no slot was free or loading failed.
	return sound;
}

 	/**
	* Start playing of a sound
	* 
	* @param slotIndex Sound handle
	* @param repeat Number of loops to play (1 = none, single play; 0 = infinite)
	*/
	public final void play(int slotIndex, int repeat)
	{
		// Play only when not muted
		if (!muted)
			playSlot(slotIndex, repeat);
	}

	/**
	* Stops the sound
	*/
 public final void stop()
 {
		// Stops regardless of the muted flag.
		stopPlayback();
 }

	/**
	 * Force the volume level to mastered played sound(s)
	* <P>
	* The specified level must be in 0..100 space.
	* </P>
	* @param level Audible volume
	*/
	public final void setVolume(int level)
	{
		// Store the level, then apply it to the current player
		volume = level;

		// The level is not range-checked here. With no player, it is kept for the next playSlot. A
		// negative level makes applyVolume leave the player untouched.
		applyVolume();
	}

/**
* Mutes or unmutes the music and sound effects
* @param flag <I>true</I>: stop the current sound and mute, <I>false</I>: unmute
*/
public final void setMuted(boolean flag)
{
	// Stop the sound if muting, then store the muted state
	if (flag)
		stopPlayback();
	// Unmuting does not resume the stopped sound. Only later play calls check this flag.
	muted = flag;
}

	/** Audio mode status (true = muted) */
	public boolean muted;
}
