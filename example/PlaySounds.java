/*
 * Example caller of SoundPlayer: registers and preloads the sounds named on the command line
 * (resource names such as "/boom.wav", found on the class path), prints each handle, plays each
 * registered sound in turn for a moment, then stops.
 */

/**
* Plays the sounds given on the command line
* 
*/
public final class PlaySounds
{
	/**
	* Entry point
	* @param args Resource names of the sounds
	* @exception InterruptedException The pause between sounds was interrupted
	*/
	public static void main(String[] args) throws InterruptedException
	{
		SoundPlayer sounds = new SoundPlayer(args.length);
		int[] handles = new int[args.length];
		for (int i = 0; i < args.length; i++)
		{
			handles[i] = sounds.addPreloadedSource(args[i]);
			System.out.println(args[i] + ": " + handles[i]);
		}
		for (int i = 0; i < args.length; i++)
		{
			// play(-1, ...) would throw: skip the sounds that could not be loaded
			if (handles[i] < 0)
				continue;
			System.out.println("playing " + args[i]);
			sounds.play(handles[i], 1);
			Thread.sleep(1000);
		}
		sounds.stop();
	}
}
