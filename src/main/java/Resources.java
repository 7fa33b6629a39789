/*
 * Loads and frees the assets of a stage and plays looping background music, all through static
 * state. A stage index resource fills parallel arrays of sprite indices, bounds and data. Sprite
 * building turns those arrays into Sprite objects, reading each sprite's frame tables and image,
 * and rebuilds the flyer sprite when its state changes. Image resources are stored without their
 * PNG framing, so loadImage writes the signature, IHDR, PLTE header and IEND around the stored
 * bytes and computes the IHDR CRC. Music comes from one MIDI Player whose volume follows
 * soundLevel.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Resources
{

	public static Image[] thumbnails = new Image[3];
	public static Image titleImage;

	public static Sprite defaultSprite;
	public static Sprite[] sprites;
	public static Sprite flyer;
	public static int spriteCount = 0;
	public static int[] drawOrder;

	public static byte[] spriteIndices;
	public static short[][] spriteBounds;
	public static byte[][] spriteData;

	/**
	 * Last flags given to setState; -1 means no flyer is loaded yet, so the next setState call
	 * always loads one.
	 */
	private static byte currentState = -1;

	private static int pngSignatureHead = 0x89504E47;
	private static int pngSignatureTail = 0x0D0A1A0A;
	private static int pngIhdrType = 0x49484452;
	public static DataInputStream imageStream = null;

	public static byte musicTrack = 1;
	/**
	 * Zero means silent: startMusic closes any open player and creates none. Other values are
	 * scaled by 12 into a volume level.
	 */
	public static byte soundLevel = 0;
	private static Player musicPlayer = null;

	private static long[] crcTable = new long[256];
	/**
	 * Stays zero until crc32 first fills crcTable; later calls reuse the table.
	 */
	private static int crcTableReady = 0;

	public static void initAssets()
	{
		// The title image is loaded once and kept across stages, but the index is reread on every
		// call.
		if (titleImage == null)
		{
			titleImage = loadImage("/u/b");
		}
		loadIndex();
	}

	// The stage load, one step a frame: release the old stage, read the index, then sprites, map
	// and chapter script, all before the script starts
	public static void loadStageData()
	{
		unload();
	}

	public static void loadStageImages()
	{
		initAssets();
	}

	public static void loadStageSprites()
	{
		reloadSprites();
		// The new party has no direction yet, so the first key turns it before it walks
		GameCanvas.lastDirection = -1;
	}

	public static void loadStageMap()
	{
		Layout.load();
	}

	public static void loadStageObjects()
	{
		Sprites.loadChapter();
	}

	public static void reloadSprites()
	{
		// Needs the arrays that loadIndex fills; after unload they are null.
		buildSprites();
		drawOrder = Bytes.reorder(drawOrder);
	}

	public static void clearCache()
	{
		Layout.releaseCache();
	}

	public static void resetSprites()
	{
		Sprites.reset();
	}

	public static void releaseAll()
	{
		// Goes further than unload: it also drops the layout cache, the battle screen and its
		// images, and the cached game and battle data.
		unload();
		Layout.releaseCache();

		if (Midlet.gameScreen.battleScreen != null)
		{
			Midlet.gameScreen.battleScreen.releaseImages();
			Midlet.gameScreen.battleScreen = null;
		}
		GameData.clearCaches();
		BattleScreen.unloadBattleData();
	}

	public static void unload()
	{
		freeResources();
		Sprites.reset();
		Layout.unload();
		System.gc();
	}

	public static void clearSprites()
	{
		// Only the elements are cleared; the array and spriteCount stay until buildSprites
		// replaces them.
		for (int i = 0; i < spriteCount; i++)
		{
			sprites[i] = null;
		}
		flyer = null;
	}

	private static void freeResources()
	{
		clearSprites();
		spriteIndices = null;
		spriteBounds = null;
		spriteData = null;
		System.gc();
	}

	private static void loadIndex()
	{
		DataInputStream is = null;
		try
		{
			// String's class is used only to reach getResourceAsStream; the leading slash makes
			// the path absolute.
			String resourcePath = "/w/" + GameCanvas.stageId + ".hy";
			is = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));

			// Index layout: banner text, map id, tile and overlay name bytes, an entry count, then
			// per entry an index byte, two shorts and a length-prefixed data block.
			GameCanvas.bannerText = is.readUTF();

			Layout.mapId = is.readByte();
			Layout.tileImageName = is.readByte() + "m";

			Layout.overlayImageName = is.readByte() + "c";

			int entryCount = is.readUnsignedByte();
			spriteIndices = new byte[entryCount];
			spriteBounds = new short[entryCount][2];
			spriteData = new byte[entryCount][];

			for (int i = 0; i < entryCount; i++)
			{
				spriteIndices[i] = is.readByte();

				spriteBounds[i][0] = is.readShort();
				spriteBounds[i][1] = is.readShort();

				// The length is a signed byte, so a block holds at most 127 bytes. A zero length
				// stores two zero bytes in its place, so every entry has data.
				byte rawLength = is.readByte();

				if (rawLength != 0)
				{
					spriteData[i] = new byte[rawLength];
					for (int j = 0; j < rawLength; j++)
					{
						spriteData[i][j] = is.readByte();
					}
				}
				else
				{
					spriteData[i] = new byte[]
					{ 0x00, 0x00 };
				}
			}

			is.close();
			System.gc();
		}
		catch (IOException e)
		{
			// An IOException ends the read quietly; fields set before it keep their values.
			return;
		}
	}

	private static void buildSprites()
	{
		spriteCount = spriteIndices.length;

		sprites = new Sprite[spriteCount];
		drawOrder = new int[spriteCount];

		for (int i = 0; i < spriteCount; i++)
		{
			drawOrder[i] = i;

			// The first three slots always get their own sprite, placed at the cursor and
			// inactive. Later slots may share one through shareSprite.
			if (i < 3)
			{
				loadSprite(i);
			}
			else
			{
				loadSpriteOrShare(i);
			}
		}

		// Resetting this forces setState to build a new flyer even when the flags match the
		// previous stage.
		currentState = -1;

		if (GameCanvas.flyerMode)
		{
			setState((byte) 4);
			flyer.setActive(true);
		}
		else
		{
			setState((byte) 3);
		}
	}

	private static void loadSprite(int i)
	{
		sprites[i] = createSprite(spriteIndices[i]);
		sprites[i].applyProperties(spriteBounds[i], spriteData[i]);
		sprites[i].setPosition(GameData.cursorX, GameData.cursorY, GameData.cursorScale);
		sprites[i].setActive(false);
	}

	public static void setState(byte flags)
	{
		if (currentState == flags)
		{
			return;
		}

		currentState = flags;
		// The old flyer is dropped before collection so its image can be freed before the new one
		// loads.
		flyer = null;

		System.gc();

		flyer = createSprite(flags);

		// Snaps to the centre of the 16-pixel tile under the sprite of partyIds[0]. For example,
		// posX 37 gives tile 2 and x 40, and posY 37 gives y 44 after the extra 4.
		int tileX = sprites[GameData.partyIds[0]].posX >> 4;
		int tileY = sprites[GameData.partyIds[0]].posY >> 4;

		flyer.setPosition((tileX << 4) + 8,
				(tileY << 4) + 8 + 4, (byte) 0);
		flyer.setActive(false);
	}

	private static void loadSpriteOrShare(int i)
	{
		boolean found = shareSprite(i);
		if (!found)
		{
			sprites[i] = createSprite(spriteIndices[i]);
		}
		sprites[i].applyProperties(spriteBounds[i], spriteData[i]);
	}

	private static boolean shareSprite(int i)
	{
		// Check if this sprite index was already loaded
		for (int k = i - 1; k >= 3; k--)
		{
			if (spriteIndices[i] == spriteIndices[k])
			{
				sprites[i] = Sprite.copyOf(sprites[k]);
				return true;
			}
		}
		return false;
	}

	public static Sprite createSprite(int spriteIndex)
	{
		try
		{
			String resourcePath = "/n/" + spriteIndex + ".hy";
			DataInputStream is = new DataInputStream(resourcePath.getClass()
					.getResourceAsStream(resourcePath));

			// Layout: bound rects of 4 bytes, then groups of 4-byte frames, then run-length
			// animations, each table prefixed with an unsigned count.
			int boundsLength = is.readUnsignedByte();
			byte[][] bounds = new byte[boundsLength][4];

			for (int i = 0; i < boundsLength; i++)
			{
				for (int j = 0; j < 4; j++)
				{
					bounds[i][j] = is.readByte();
				}
			}

			int groupCount = is.readUnsignedByte();
			byte[][][] animGroups = new byte[groupCount][][];

			for (int i = 0; i < groupCount; i++)
			{
				int frameCount = is.readUnsignedByte();
				animGroups[i] = new byte[frameCount][4];
				for (int j = 0; j < frameCount; j++)
				{
					for (int k = 0; k < 4; k++)
					{
						animGroups[i][j][k] = is.readByte();
					}
				}
			}

			int animCount = is.readUnsignedByte();
			byte[][] animations = new byte[animCount][];

			for (int i = 0; i < animCount; i++)
			{
				int frameEntryCount = is.readUnsignedByte();

				byte[] temp = new byte[frameEntryCount];
				int totalFrameCount = 0;

				for (int x = 0; x < frameEntryCount; x++)
				{
					temp[x] = is.readByte();
					// With an odd entry count the last byte is read but never used.
					if (x < frameEntryCount >> 1)
					{
						totalFrameCount += temp[x];
					}
				}

				// For example, the entries 2,1,5,7 give a half of 2 and a total of 3, which expand
				// to 5,5,7.
				animations[i] = new byte[totalFrameCount];
				int idx = 0;

				// First half holds repeat counts, second half the frame values
				for (int y = 0; y < frameEntryCount >> 1; y++)
				{
					for (int z = 0; z < temp[y]; z++)
					{
						animations[i][idx++] = temp[(frameEntryCount >> 1)
								+ y];
					}
				}
			}

			Image spriteImage = loadImage("/n/" + spriteIndex);
			Sprite sprite = new Sprite(spriteImage, bounds, animGroups,
					animations);

			is.close();
			System.gc();

			return sprite;
		}
		catch (Exception e)
		{
			// Any failure while reading, including a missing resource, yields null rather than a
			// sprite.
			return null;
		}
	}

	public static Image loadImage(String resourcePath)
	{
		int imgSize = 0;
		byte[] buffer = null;
		byte[] header = new byte[4];

		try
		{
			imageStream = new DataInputStream(
					resourcePath
							.getClass()
							.getResourceAsStream(resourcePath + ".p"));

			imageStream.read(header);
			// The stored header is a 4-byte big-endian size, two shorts for width and height, and
			// a count byte.
			imgSize = readInt(header, 0);

			int imgWidth = imageStream.readShort();
			int imgHeight = imageStream.readShort();
			int bitDepth = imageStream.readByte() & 0xFF;

			// The 48 added bytes hold the framing that writePngHeader adds. For a stored size of
			// 100, the buffer is 148 bytes and 95 bytes are read into offsets 41 to 135, leaving
			// 136 to 147 for IEND.
			imgSize += 48;
			buffer = new byte[imgSize];
			imageStream.read(buffer, 41, imgSize - 53);

			writePngHeader(buffer, imgSize, imgWidth, imgHeight, bitDepth);

			Image result = Image.createImage(buffer, 0, imgSize);

			imageStream.close();
			imageStream = null;

			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static void writePngHeader(byte[] buffer, int imgSize,
			int imgWidth, int imgHeight, int bitDepth) throws IOException
	{

		// PNG signature
		writeInt(buffer, 0, pngSignatureHead);
		writeInt(buffer, 4, pngSignatureTail);

		// IHDR chunk
		writeInt(buffer, 8, 13);
		writeInt(buffer, 12, pngIhdrType);
		writeInt(buffer, 16, imgWidth);
		writeInt(buffer, 20, imgHeight);
		buffer[24] = 8;
		writeInt(buffer, 25, 50331648);

		byte[] ihdr = createPngHeaderBytes(imgWidth, imgHeight);
		// The CRC covers the chunk type and data, so createPngHeaderBytes rebuilds those 17 bytes
		// exactly as written at offsets 12 to 28.
		writeInt(buffer, 29, (int) crc32(ihdr, ihdr.length));

		// PLTE chunk
		writeInt(buffer, 33, bitDepth * 3);
		writeInt(buffer, 37, 1347179589);

		// IEND chunk
		writeInt(buffer, imgSize - 12, 0);
		writeInt(buffer, imgSize - 8, 1229278788);
		writeInt(buffer, imgSize - 4, -1371381630);
	}

	private static byte[] createPngHeaderBytes(int imgWidth, int imgHeight)
	{
		// The 17 bytes are a 4-byte type, two 4-byte sizes, one depth byte and 4 bytes of trailing
		// fields.
		byte[] buffer = new byte[17];

		try
		{
			writeInt(buffer, 0, pngIhdrType);
			writeInt(buffer, 4, imgWidth);
			writeInt(buffer, 8, imgHeight);
			buffer[12] = 8;
			writeInt(buffer, 13, 50331648);
		}
		catch (IOException e)
		{
			// Ignore
		}
		return buffer;
	}

	private static void writeInt(byte[] buffer, int offset, int value)
			throws IOException
	{
		// Writes big-endian, which is the byte order PNG uses for its integers.
		buffer[offset] = (byte) ((value >>> 24) & 0xFF);
		buffer[offset + 1] = (byte) ((value >>> 16) & 0xFF);
		buffer[offset + 2] = (byte) ((value >>> 8) & 0xFF);
		buffer[offset + 3] = (byte) ((value >>> 0) & 0xFF);
	}

	private static int readInt(byte[] buffer, int offset)
	{
		// Masking after each shift removes the sign extension of a negative byte.
		return (buffer[offset + 0] << 24 & 0xFF000000)
				| (buffer[offset + 1] << 16 & 0x00FF0000)
				| (buffer[offset + 2] << 8 & 0x0000FF00)
				| (buffer[offset + 3] & 0x000000FF);
	}

	private static long crc32(byte[] data, int length)
	{
		int idx;

		if (crcTableReady == 0)
		{
			// Builds the reflected CRC-32 table once, checking bit 0 eight times per entry.
			for (int n = 0; n < 256; n++)
			{
				long c = n;

				for (int k = 0; k < 8; k++)
				{
					if ((((int) c) & 1) != 0)
					{
						c = 0xEDB88320L ^ (c >> 1);
					}
					else
					{
						c >>= 1;
					}
				}

				crcTable[n] = c;
			}

			crcTableReady = 1;
		}

		long crc = 0xFFFFFFFFL;

		for (int n = 0; n < length; n++)
		{
			// Each byte's low 8 bits, XORed with the running CRC, pick the table entry; the sign
			// extension is masked off.
			idx = (int) (crc ^ data[n]) & 0xFF;

			crc = crcTable[idx] ^ (crc >> 8);
		}

		return crc ^ 0xFFFFFFFFL;
	}

	private static byte[] readResourceBytes(String resourcePath)
	{
		byte[] result = null;
		try
		{
			InputStream is = resourcePath.getClass()
					.getResourceAsStream(resourcePath);

			// The resource starts with a 4-byte big-endian length, followed by that many bytes.
			int ch1 = is.read() & 0x000000FF;
			int ch2 = is.read() & 0x000000FF;
			int ch3 = is.read() & 0x000000FF;
			int ch4 = is.read() & 0x000000FF;

			int fileLength = ch1 << 24 | ch2 << 16 | ch3 << 8 | ch4;

			result = new byte[fileLength];
			is.read(result, 0, fileLength);
			is.close();

			System.gc();
		}
		catch (Exception e)
		{
			// On failure the result is null, or a partly filled array if allocation already
			// happened.
			return result;
		}
		return result;
	}

	public static void playTrack(byte track)
	{
		startMusic(track);
		switch (soundLevel)
		{
		case 0:
			return;
		default:
			// For example, level 3 sets volume 36.
			setVolume(soundLevel * 12);
			return;
		}
	}

	public static void stopMusic()
	{
		// At level 0 startMusic has already closed the player.
		if (soundLevel != 0)
		{
			closePlayer();
		}
	}

	private static void startMusic(byte track)
	{
		// The track is recorded even when silent.
		musicTrack = track;

		if (soundLevel == 0)
		{
			closePlayer();
			return;
		}

		// If a player already exists it keeps playing, and only the track number changes.
		if (musicPlayer == null)
		{
			try
			{
				String resourcePath = "/u/" + musicTrack + "m.p";

				InputStream stream = new ByteArrayInputStream(
						readResourceBytes(resourcePath));

				musicPlayer = Manager.createPlayer(stream, "audio/midi");
				stream.close();

				musicPlayer.realize();
				musicPlayer.prefetch();

				// A loop count of -1 repeats the track until the player is stopped.
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
				return;
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	private static void setVolume(int level)
	{
		try
		{
			VolumeControl volumeControl = null;

			// Volume is set only when a player exists and offers a VolumeControl; unmuting
			// follows.
			if (musicPlayer != null
					&& (volumeControl = (VolumeControl) musicPlayer
							.getControl("VolumeControl")) != null)
			{
				volumeControl.setLevel(level);
				volumeControl.setMute(false);
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	private static void closePlayer()
	{
		if (musicPlayer == null)
		{
			return;
		}

		try
		{
			// Only a started player is stopped before it is closed.
			if (musicPlayer.getState() == Player.STARTED)
			{
				musicPlayer.stop();
			}
			musicPlayer.close();
			musicPlayer = null;
			return;
		}
		catch (MediaException e)
		{
			// On MediaException the field keeps the old player.
			return;
		}
	}
}
