/*
 * Static drawing helpers for a fixed 240x320 canvas: slanted bars, framed boxes, buttons,
 * bitmap-font numbers, a rippling image effect, outlined text and clipped image regions. Every
 * method draws through the Graphics passed in and reads shared images, fonts, colours and stats
 * from Resources, FontInfo and GameData. drawNumber and drawImageTransformed narrow the clip to a
 * cell or row and leave it there, so the fill, bar and button painters call resetClip first; the
 * text helpers do not. The composite widgets drawStatBar, drawValueBar and drawStatsPanel combine
 * the bar or button painters with drawNumber and drawImageTransformed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class HudPainter {
	/**
	 * Rows are number styles holding cell width in the digit strip, cell height and per-digit
	 * advance; the row index also selects the strip image in Resources.thumbnails.
	 */
	public static final byte[][] digitSizes = {{ 11, 14, 10 }, { 7, 8, 7 }, { 6, 7, 5 }};
	/**
	 * Quarter wave of 18 steps, rising from 0 to 256.
	 */
	private static final short[] sineTable = {0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222, 232, 241, 247, 252, 255, 256};
	
	/**
	 * Sprites are painted in drawOrder sequence, so later entries cover earlier ones; flyer, when
	 * set, is painted last, on top.
	 */
	public static void drawSprites(Graphics g) {
		for (int i = 0; i < Resources.spriteCount; i++)
			Resources.sprites[Resources.drawOrder[i]].draw(g);
		if (Resources.flyer != null)
			Resources.flyer.draw(g);
	}

	/**
	 * Five rows, each starting one pixel further left than the row above, give the bar its slant:
	 * a black frame max+2 long, rows 2 to 4 filled value pixels with fillColor0, then the middle
	 * row redrawn with fillColor1. Nothing limits value to max.
	 */
	public static void drawBarFrame(Graphics g, int x, int y, int fillColor0, int fillColor1, int value, int max) {
		resetClip(g);
		
		for (int i = 1; i <= 5; i++) {
			g.setColor(0x000000);
			g.drawLine(x-2+5-i, y-1+i-1, x-2+5-i+max+2, y-1+i-1);
			
			if (i > 1 && i < 5) {
				g.setColor(fillColor0);
				g.drawLine(x+3-i+1, y+i-1-1, x+3-i+value+1, y+i-1-1);
			}
		}
		
		g.setColor(fillColor1);
		g.drawLine(x+1, y+1, x+1+value, y+1);
	}
	
	public static void drawStatBar(Graphics g, int x, int y, byte statType) {
		// Label above the bar: current right-aligned against the 5x7 glyph at x=60 of strip 2
		// (just past its ten 6-pixel digit cells), and the level requirement left-aligned 5 pixels
		// further right.
		int current = GameData.getExperience(statType);
		int maxValue = GameData.expForLevel(GameData.getLevel(statType));
		HudPainter.drawImageTransformed(g, Resources.thumbnails[2], 60, 0, 5, 7, 0, (x+2)+50, y);
		HudPainter.drawNumber(g, current, (x+2)+50, y, 2, Graphics.TOP|Graphics.RIGHT);
		HudPainter.drawNumber(g, maxValue, (x+2)+50+5, y, 2, Graphics.TOP|Graphics.LEFT);
		y += 8;

		resetClip(g);

		// Scales to a 100-pixel bar, e.g. 30 of 120 gives 25; maxValue must be nonzero, and only
		// negative results are clamped.
		int drawnWidth = (current * 100) / maxValue;
		if (drawnWidth < 0)
			drawnWidth = 0;
		
		for (int i = 1; i <= 5; i++) {
			g.setColor(0x000000);
			g.drawLine(x-2+5-i, y-1+i-1, x-2+5-i+100+2, y-1+i-1);
			
			if (i > 1 && i < 5) {
				g.setColor(0xd79b69);
				g.drawLine(x+3-i+1, y+i-1-1, x+3-i+drawnWidth+1, y+i-1-1);
			}
		}
		
		g.setColor(0xffff00);
		g.drawLine(x+1, y+1, x+1+drawnWidth, y+1);
	}

	/**
	 * Corner ornaments from titleImage depend on flags: 1 all four, 2 top pair, 3 bottom pair, 4
	 * top-left and bottom-right, 5 top-right and bottom-left, any other value none. Two outlines
	 * inset by 1 and 2 pixels follow.
	 */
	public static void drawCornerBox(Graphics g, int x, int y, int w, int h, int flags) {
		fillColorRect(g, x, y, w, h, 0x122732);
		
		switch (flags) {
		case 1:
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_NONE, 3+x, 3+y, Graphics.TOP|Graphics.LEFT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_MIRROR, (x+w)-3, 3+y, Graphics.TOP|Graphics.RIGHT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_MIRROR_ROT180, 3+x, (y+h)-3, Graphics.BOTTOM|Graphics.LEFT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_ROT180, (x+w)-3, (y+h)-3, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 2:
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_NONE, 3+x, 3+y, Graphics.TOP|Graphics.LEFT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_MIRROR, (x+w)-3, 3+y, Graphics.TOP|Graphics.RIGHT);
			break;
		case 3:
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_MIRROR_ROT180, 3+x, (y+h)-3, Graphics.BOTTOM|Graphics.LEFT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_ROT180, (x+w)-3, (y+h)-3, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 4:
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_NONE, 3+x, 3+y, Graphics.TOP|Graphics.LEFT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_ROT180, (x+w)-3, (y+h)-3, Graphics.BOTTOM|Graphics.RIGHT);
			break;
		case 5:
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_MIRROR, (x+w)-3, 3+y, Graphics.TOP|Graphics.RIGHT);
			drawImageMode(g, Resources.titleImage, Sprite.TRANS_MIRROR_ROT180, 3+x, (y+h)-3, Graphics.BOTTOM|Graphics.LEFT);
			break;
		}
	
		g.setColor(0x33787a);
		g.drawRect(1+x, 1+y, w-3, h-3);
		g.setColor(0x75c8c9);
		g.drawRect(2+x, 2+y, w-5, h-5);
	}

	/**
	 * state follows stateOf: 0 blue, 1 gold, 2 blue with a lighter inner fill, 3 gold with a
	 * lighter inner fill; other values draw like 0.
	 */
	public static void drawButton(Graphics g, int x, int y, int w, int h, int state) {
		resetClip(g);
		
		int fillColor = 0x122732, edgeColor = 0x33787a, strokeColor = 0x75c8c9, highlightColor = 0xe2edf2;

		switch (state) {
		// Falls through into default, so the base fill uses the gold fillColor just set.
		case 1:
			fillColor = 0x655120;
			edgeColor = 0xb18f2d;
			strokeColor = 0xf7d164;
			highlightColor = 0xfbf9dd;
		default:
			g.setColor(fillColor);
			fillRoundRect(g, x, y, w, h);
			break;
		case 2:			
			fillColor = 0x33787a;
			g.setColor(0x122732);
			fillRoundRect(g, x, y, w, h);
			break;
		case 3:
			fillColor = 0xb18f2d;
			edgeColor = 0xb18f2d;
			strokeColor = 0xf7d164;
			highlightColor = 0xfbf9dd;
			g.setColor(0x655120);
			fillRoundRect(g, x, y, w, h);
			break;
		}			
		
		// Layers over the base fill: a stroke fill one pixel smaller, an edge outline inset 1, the
		// inner fill inset 2, and a highlight on the top row one eighth of the width long.
		g.setColor(strokeColor);
		fillRoundRect(g, x, y, w-1, h-1);

		g.setColor(edgeColor);
		g.drawRect(1+x, 1+y, w-3, h-3);

		g.setColor(fillColor);
		fillRoundRect(g, 2+x, 2+y, w-4, h-4);

		g.setColor(highlightColor);
		g.drawLine(3+x, y, 3+x+(w>>3), y);		
	}

	/**
	 * Two overlapping rectangles leave each one-pixel corner unpainted, giving a rounded look.
	 */
	private static void fillRoundRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y+1, w, h-2);
		g.fillRect(x+1, y, w-2, h);
	}

	/**
	 * Draws the track as a state-0 button with a gold thumb; state 1 is horizontal and any other
	 * state vertical. A negative currentValue draws nothing, and maxValue must be nonzero.
	 */
	public static void drawValueBar(Graphics g, int x, int y, int w, int h, int maxValue, int currentValue, int state) {
		if (currentValue < 0)
			return;

		drawButton(g, x, y, w, h, 0);
		
		switch (state) {
		default:
			// Thumb offset is (h-6)*current/max and its length 3+(h-6)/max; e.g. h=106, max=10,
			// current=4 puts it 42 pixels down and 13 tall. The label below shows current+1 over
			// max, so a zero-based index reads from 1.
			drawButton(g, x+2, y+2+(((h-6)*10000*currentValue)/maxValue)/10000, w-4, 2+((h-6)/maxValue)+1, 1);
			
			drawNumber(g, currentValue+1, (x+(w>>1))-3, (y+h)+2, 2, Graphics.TOP|Graphics.RIGHT);
			drawImageTransformed(g, Resources.thumbnails[2], 60, 0, 5, 7, 0, (x+(w>>1))-3, (y+h)+2);
			drawNumber(g, maxValue, (x+(w>>1))+2, (y+h)+2, 2, Graphics.TOP|Graphics.LEFT);
			break;
			
		case 1:
			drawButton(g, x+2+(((w-6)*1000*currentValue)/maxValue)/1000, y+2, 2+((w-6)/maxValue)+1, h-4, 1);

			// The same label goes right of the bar, vertically centred.
			drawNumber(g, currentValue+1, (x+w)+2+10, y+(h>>1), 2, Graphics.VCENTER|Graphics.RIGHT);
			drawImageTransformed(g, Resources.thumbnails[2], 60, 0, 5, 7, 0, ((x+w)+2+10)+5, (y+(h>>1))-3);
			drawNumber(g, maxValue, ((x+w)+2+10)+10, y+(h>>1), 2, Graphics.VCENTER|Graphics.LEFT);
			break;
		}
	}

	/**
	 * Over the panel image, stats 4 to 6 of heroStats[type] each get a 50-pixel bar scaled against
	 * maxStats, coloured by consecutive barColors pairs, 13 pixels apart, with a current/max label
	 * 8 pixels above the bar.
	 */
	public static void drawStatsPanel(Graphics g, Image img, int x, int y, int type) {
		resetClip(g);
		g.drawImage(img, x, y, 0);
					
		for (int i = 0; i < 3; i++) {
			drawBarFrame(g, (x+13)+2, (y + 8)+13*i, FontInfo.barColors[i<<1], FontInfo.barColors[(i<<1)+1], (50*GameData.heroStats[type][4+i]) / GameData.maxStats[type][4+i], 50);
			drawImageTransformed(g, Resources.thumbnails[2], 60, 0, 5, 7, 0, ((x+13)+2)+23, y + 13*i);
			drawNumber(g, GameData.heroStats[type][4+i], ((x+13)+2)+23, y + 13*i, 2, Graphics.TOP|Graphics.RIGHT);
			drawNumber(g, GameData.maxStats[type][4+i], ((x+13)+2)+23+5, y + 13*i, 2, Graphics.TOP|Graphics.LEFT);
		}
	}

	/**
	 * Each digit is a clip window the size of one cell over strip Resources.thumbnails[type], with
	 * the strip shifted left by digit times cell width. Unadjusted, x is the right edge and y the
	 * top, which unlisted anchors such as TOP|RIGHT keep.
	 */
	public static void drawNumber(Graphics g, int number, int x, int y, int type, int anchor) {
		int tmp = number;
		
		// Digits are drawn right to left, so left and centred anchors first move x past the number's width
		switch (anchor) {
		case 0:
		case Graphics.TOP|Graphics.LEFT:
			x += digitSizes[type][2];
			tmp /= 10;
			while (tmp != 0) {
				x += digitSizes[type][2];
				tmp /= 10;
			}
			break;
		case Graphics.HCENTER|Graphics.VCENTER:
			x += (digitSizes[type][2]>>1);
			tmp /= 10;
			while (tmp != 0) {
				x += (digitSizes[type][2]>>1);
				tmp /= 10;
			}
			y -= (digitSizes[type][1]>>1);
			break;
		// Falls through to the VCENTER|RIGHT case for its y adjustment; BOTTOM|LEFT below does the
		// same.
		case Graphics.VCENTER|Graphics.LEFT:
			x += digitSizes[type][2];
			tmp /= 10;
			while (tmp != 0) {
				x += digitSizes[type][2];
				tmp /= 10;
			}
		case Graphics.VCENTER|Graphics.RIGHT:
			y -= (digitSizes[type][1]>>1);
			break;
		case Graphics.TOP|Graphics.HCENTER:
			x += (digitSizes[type][2]>>1);
			tmp /= 10;
			while (tmp != 0) {
				x += (digitSizes[type][2]>>1);
				tmp /= 10;
			}
			break;
		case Graphics.BOTTOM|Graphics.HCENTER:
			x += (digitSizes[type][2]>>1);
			tmp /= 10;
			while (tmp != 0) {
				x += (digitSizes[type][2]>>1);
				tmp /= 10;
			}
			y -= digitSizes[type][1];
			break;
		case Graphics.BOTTOM|Graphics.LEFT:
			x += digitSizes[type][2];
			tmp /= 10;
			while (tmp != 0) {
				x += digitSizes[type][2];
				tmp /= 10;
			}
		case Graphics.BOTTOM|Graphics.RIGHT:
			y -= digitSizes[type][1];
			break;
		}

		// do-while, so zero still draws one digit; e.g. 305 in type 2 with TOP|LEFT moves x by 15,
		// then draws 5, 0 and 3 at x+10, x+5 and x. The clip stays on the last cell.
		do {
			x -= digitSizes[type][2];
			g.setClip(x, y, digitSizes[type][0], digitSizes[type][1]);
			g.drawImage(Resources.thumbnails[type], x-((number % 10)*digitSizes[type][0]), y, Graphics.TOP|Graphics.LEFT);
			number /= 10;
		} while (number != 0);
	}

	/**
	 * Draws img one row at a time with its bottom edge at y, centred on x. Each row's half-width
	 * is offset-20 minus half its distance from the middle row, and both ends sway by a sine of
	 * row plus offset with amplitude (imgWidth-offset)/3; e.g. halfHeight 20, row 10, offset 40
	 * gives an unswayed span from -15 to 15. Empty spans are skipped, so growing offset opens the
	 * image outward from the middle row.
	 */
	public static void drawWaveImage(Graphics g, Image img, int x, int y, int offset) {
		short imgHeight = (short)img.getHeight(), imgWidth = (short)img.getWidth(), halfHeight = (short)(imgHeight>>1);
		int offsetY, startX, endX;

		for (int i = 0; i < imgHeight; i++) {
			if (i < halfHeight)
				offsetY = (halfHeight-i)>>1;
			else
				offsetY = (i-halfHeight)>>1;
			
			startX = (-1*(offset-20))+offsetY + (((imgWidth-offset)/3)*(sine((short)(i+offset)))>>8);
			endX = (offset-20)-offsetY + (((imgWidth-offset)/3)*(sine((short)(i+1+offset)))>>8);
			
			if (startX < endX) {
				g.setClip(startX+x, (i+y)-imgHeight, endX-startX, 1);
				// The whole image is drawn centred under the row's swayed midpoint, so each row
				// shows the slice around the image's centre column.
				g.drawImage(img, ((startX+endX)>>1)+x-(imgWidth>>1), y-imgHeight, Graphics.TOP|Graphics.LEFT);
			}
		}
	}	

	// Sine over a period of 72 steps, scaled to 256
	private static short sine(short angle) {
		// angle must be non-negative, since a negative remainder would index below zero. The
		// branches fold a period into the quarter table, e.g. 30 gives table[6]=128 and 40 gives
		// -table[4]=-88.
		if ((angle = (short)(angle%72)) <= 18)
			return sineTable[angle];
		
		if (angle <= 36)
			return sineTable[36-angle];
		
		if (angle <= 54)
			return (short)-sineTable[angle-36];
			
		return (short)-sineTable[72-angle];
	}
	
	/**
	 * Yields the drawButton state: 0 plain, 1 focused, 2 checked, 3 both.
	 */
	public static int stateOf(boolean checked, boolean focused) {
		if (checked) {
			if (focused)
				return 3;
			return 2;
		}
		
		if (focused)
			return 1;
		
		return 0; 
	}
	
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	public static void clipTo(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}
	
	/**
	 * Clamps the rectangle to the screen before clipping, e.g. y=-5, h=20 becomes y=0, h=15.
	 */
	private static void clipToScreen(Graphics g, int x, int y, int w, int h) {
		if (y < 0) {
			h += y;
			y = 0;
		}
		
		if (y+h > 320)
			h = 320 - y;
		
		if (x < 0) {
			w += x;
			x = 0;
		}
		
		if (x+w > 240)
			w = 240 - x;
			
		clipTo(g, x, y, w, h);
	}
	
	public static void fillScreen(Graphics g, int color) {
		resetClip(g);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}
	
	public static void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		resetClip(g);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}
	
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
		g.setFont(FontInfo.font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * The shadow goes first, one pixel down-right, so the main text covers it.
	 */
	public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor) {
		g.setFont(FontInfo.font);
		g.setColor(shadowColor);
		g.drawString(text, x+1, y+1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Eight one-pixel offset copies in the outline colour surround the glyphs before the text goes
	 * on top.
	 */
	public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
		g.setFont(FontInfo.font);
		g.setColor(outlineColor);
		
		g.drawString(text, x, y-1, anchor);
		g.drawString(text, x-1, y, anchor);
		g.drawString(text, x-1, y-1, anchor);
		g.drawString(text, x-1, y+1, anchor);
		g.drawString(text, x+1, y-1, anchor);
		g.drawString(text, x, y+1, anchor);
		g.drawString(text, x+1, y, anchor);
		g.drawString(text, x+1, y+1, anchor);

		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	
	/**
	 * Labels sit in the bottom corners, inset 2 pixels from the side and bottom edges.
	 */
	public static void drawFooterLabels(Graphics g, String backLabel, String forwardLabel, int color) {
		drawText(g, backLabel, 2, 318, Graphics.BOTTOM|Graphics.LEFT, color);
		drawText(g, forwardLabel, 238, 318, Graphics.BOTTOM|Graphics.RIGHT, color);
	}

	/**
	 * Only transformed draws go through drawRegion, which covers the whole image.
	 */
	public static void drawImageMode(Graphics g, Image image, int transform, int x, int y, int anchor) {
		if (transform == Sprite.TRANS_NONE)
			g.drawImage(image, x, y, anchor);
		else
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Copies the w by h region at leftX, topY to destX, destY. The untransformed path draws the
	 * whole image offset under a destination-sized clip, which is left in place.
	 */
	public static void drawImageTransformed(Graphics g, Image image, int leftX, int topY, int w, int h, int transform, int destX, int destY) {
		clipTo(g, destX, destY, w, h);
		
		if (transform == Sprite.TRANS_NONE)
			g.drawImage(image, destX-leftX, destY-topY, 0);
		else if (transform == Sprite.TRANS_MIRROR_ROT180) {
			for (int i = 0; i < h; i++) {
				g.setClip(destX, destY+i, w, 1);
				g.drawImage(image, destX-leftX, destY-topY-(h-(1+(i<<1))), 0);
			}			
		} else
			g.drawRegion(image, leftX, topY, w, h, transform, destX, destY, 0);
	}

	/**
	 * Like drawImageTransformed, but the clip is clamped to the screen and every transform except
	 * none goes through drawRegion.
	 */
	public static void drawImageRegion(Graphics g, Image image, int leftX, int topY, int w, int h, int transform, int destX, int destY) {
		clipToScreen(g, destX, destY, w, h);
		
		if (transform == Sprite.TRANS_NONE)
			g.drawImage(image, destX-leftX, destY-topY, 0);
		else
			g.drawRegion(image, leftX, topY, w, h, transform, destX, destY, 0);
	}
}
