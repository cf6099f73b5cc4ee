/*
 * Loads the resources that a MIDlet's JAR holds, such as sounds, by their resource names
 * ("/snd/boom.wav"): either as a stream, or read whole into memory.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
* Resource loader
* 
*/
public final class GraphicsUtil
{
	/**
	* Constructor
	*/
	public GraphicsUtil()
	{
	}

	/**
	* Opens a resource as a stream
	* @param name Resource name (<I>"/snd/boom.wav"</I>)
	* @return Stream of the resource, <I>null</I> if it is missing
	*/
	public static final InputStream openStream(String name)
	{
		return GraphicsUtil.class.getResourceAsStream(name);
	}

	/**
	* Reads a whole resource
	* <P>
	* <I>The stream is closed once read.</I>
	* </P>
	* @param name Resource name (<I>"/snd/boom.wav"</I>)
	* @return Content of the resource, <I>null</I> if it is missing or can't be read
	*/
	public static final byte[] readBytes(String name)
	{
		InputStream in = openStream(name);
		// Missing resource
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception e) {}
		}
	}
}
