/*
 * Loads a 16-pixel tile map from /m/<mapId>.hy, which holds two layer bytes and one flag byte per
 * cell. It draws the map through an off-screen cache that wraps like a ring. Each frame, only the
 * rows and columns that have just scrolled into view are redrawn, and the visible 240×320 area is
 * copied out in up to four pieces. The camera is clamped to the map. A map smaller than the screen
 * is centred, with black bars beside it. pan and updatePan move the camera by a fixed step per
 * frame and then call Sprites.step(). load() must run before paint, because it sizes the cache and
 * sets the camera limits.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图渲染器：支持离屏缓存
public final class Layout {

    // ---- 资源路径 ----
    public static String tileImageName = ""; // 底层图块图集路径
    public static String overlayImageName  = "";     // 覆层图块图集路径
    public static int    mapId        = 0;    // 地图编号

    private static byte[] tileIndices; // 每格图块编号
    private static byte[] tileFlags;   // 每格属性标志
    private static int    mapWidth;    // 地图列数
    private static int    mapHeight;   // 地图行数
    private static byte   tileWidth;   // 图块像素宽
    private static byte   tileHeight;  // 图块像素高
    private static byte   tileShift;   // 宽高对应的 2 的幂次
    private static Image  tileImage;   // 底层图集
    private static byte   tilesAcross; // 图集列数
    public static Image  overlayImage; // 覆层图集
    private static byte   overlayTilesAcross; // 覆层图集列数

    private static Image    cacheImage;     // 离屏缓存图
    private static Graphics cacheGraphics;  // 离屏缓存画笔
    private static int      cacheWidth;     // 缓存对齐宽
    private static int      cacheHeight;    // 缓存对齐高
    public static boolean  cacheDirty;    // true=全量重建缓存

    /**
     * Inclusive tile bounds drawn in the previous frame. paint compares them with the new bounds
     * to find the strips that need redrawing.
     */
    private static int lastX0, lastY0, lastX1, lastY1; // 上一帧可见格边界
    private static int viewWidth;             // 屏幕可见像素宽
    private static int viewHeight;            // 屏幕可见像素高
    private static int centeredX;             // 1=地图宽≤屏幕宽，水平居中
    private static int centeredY;             // 1=地图高≤屏幕高，垂直居中

    private static int cameraX;  // 当前摄像机世界 X（像素）
    private static int cameraY;  // 当前摄像机世界 Y（像素）
    private static int minCameraX; // 摄像机允许最小 X
    private static int maxCameraX; // 摄像机允许最大 X
    private static int minCameraY; // 摄像机允许最小 Y
    private static int maxCameraY; // 摄像机允许最大 Y

    // ---- 分步平移 ----
    private static int panStepX = 0;  // 每帧 X 位移
    private static int panStepY = 0;  // 每帧 Y 位移
    /**
     * Counts down once per updatePan call. The start value -1 keeps updatePan idle until
     * pan() sets a positive count.
     */
    private static byte  panFrames = -1;   // >0=平移中, ≤0=静止

    // ---- 属性查询 ----

    private static byte[] getFlags() { return tileFlags; }

    /**
     * Returns the flag byte of a cell, or -2 outside the map or on any exception. For example, on
     * a 10-column map, (3, 2) reads index 23.
     */
    public static byte tileAt(int col, int row) {
        try {
            if (col < 0 || col > getMapWidth()  - 1) return -2;
            if (row < 0 || row > getMapHeight() - 1) return -2;
            return getFlags()[col + row * getMapWidth()];
        } catch (Exception x) {
            return -2;
        }
    }

    private static int getMapWidth()  { return mapWidth;  }
    private static int getMapHeight() { return mapHeight; }

    // ---- 资源加载 ----

    public static void load() {
        // A failure partway through is ignored. createCache and initCamera still run with whatever
        // sizes were read.
        try {
            tileIndices = null;
            tileFlags = null;
            tileImage = Resources.loadImage("/m/" + tileImageName);
            overlayImage = Resources.loadImage("/m/" + overlayImageName);
            // 读取地图数据文件（宽/高 + 图块索引 + 属性标志）
            String mapStr = "/m/" + mapId + ".hy";
            DataInputStream mapData = new DataInputStream(mapStr.getClass().getResourceAsStream(mapStr));
            // Width and height are signed bytes, so at most 127 tiles on each side.
            mapWidth = mapData.readByte();
            mapHeight = mapData.readByte();
            tileWidth = 16;
            tileHeight = 16;
            tileShift = 4;
            // Atlas columns. For example, a 128-pixel-wide image gives 8 tiles across.
            tilesAcross = (byte)(tileImage.getWidth() >> tileShift);
            overlayTilesAcross = (byte) (overlayImage.getWidth() >> tileShift);
            // Two bytes per cell, interleaved: the base tile and then the overlay tile.
            tileIndices = new byte[2 * mapWidth * mapHeight];
            tileFlags = new byte[mapWidth * mapHeight];
            mapData.readFully(tileIndices);
            mapData.readFully(tileFlags);
            mapData.close();
            System.gc();
        } catch (Exception ignored) {}
        createCache();
        initCamera();
    }

    /** 释放资源 */
    public static void unload() {
        tileImage = null;
        overlayImage = null;
        tileIndices = null;
        tileFlags   = null;
    }

    // ---- 离屏缓存 ----

    /** 创建/重建离屏缓存 */
    private static void createCache() {
        // An existing cache is reused and only marked dirty. Its size depends on 16-pixel tiles,
        // not on the map.
        if (cacheImage != null) {
            cacheDirty = true;
            return;
        }
        // Rounds the screen size plus one tile down to a multiple of the tile size. (240+31) gives
        // 256 and (320+31) gives 336, so the ring has one spare tile column and row.
        cacheWidth  = (240 + (tileWidth  << 1) - 1) & ~(tileWidth  - 1);
        cacheHeight = (320 + (tileHeight << 1) - 1) & ~(tileHeight - 1);
        cacheImage   = Image.createImage(cacheWidth, cacheHeight);
        cacheGraphics = cacheImage.getGraphics();
        cacheGraphics.setColor(0x08100D);
        cacheGraphics.fillRect(0, 0, cacheWidth, cacheHeight);
        cacheDirty = true;
    }

    /** 释放缓存图形资源 */
    public static void releaseCache() {
        cacheGraphics = null;
        cacheImage = null;
        cacheDirty = false;
    }

    // ---- 绘制 ----

    /** 渲染地图 */
    public static void paint(Graphics g, int camX, int camY) {
        // Inclusive tile range covering the view. For example, camX 40 gives columns 2 to 17.
        int newX0 = camX >> tileShift;
        int newY0 = camY >> tileShift;
        int newX1 = (camX + viewWidth)  >> tileShift;
        int newY1 = (camY + viewHeight) >> tileShift;

        if (cacheDirty) {
            // 全量重建缓存
            cacheDirty = false;
            drawTiles(newX0, newY0, newX1, newY1);
            lastX0 = newX0;
            lastY0 = newY0;
            lastX1 = newX1;
            lastY1 = newY1;
        } else {
            // 只绘制新滚入的列
            if (lastX0 != newX0 || lastX1 != newX1) {
                int rx0, rx1;
                // A move left redraws the new columns newX0..lastX0-1, up to newX1. Otherwise the
                // columns lastX1+1..newX1 are drawn. For example, going from 2..17 to 3..18 draws
                // only column 18.
                if (lastX0 >= newX0 && lastX1 >= newX1) {
                    rx0 = newX0;
                    rx1 = Math.min(lastX0 - 1, newX1);
                } else {
                    rx0 = lastX1 + 1;
                    rx1 = newX1;
                }
                drawTiles(rx0, newY0, rx1, newY1);
                lastX0 = newX0;
                lastX1 = newX1;
            }
            // Rows are handled after columns and span the full new column range. A diagonal move
            // therefore fills its corner tile.
            if (lastY0 != newY0 || lastY1 != newY1) {
                int ry0, ry1;
                if (lastY0 >= newY0 && lastY1 >= newY1) {
                    ry0 = newY0;
                    ry1 = Math.min(lastY0 - 1, newY1);
                } else {
                    ry0 = lastY1 + 1;
                    ry1 = newY1;
                }
                drawTiles(newX0, ry0, newX1, ry1);
                lastY0 = newY0;
                lastY1 = newY1;
            }
        }

        // 从环形缓存读取屏幕区域
        int sx0 = camX % cacheWidth;
        int sy0 = camY % cacheHeight;
        int sx1 = (camX + viewWidth) % cacheWidth;
        int sy1 = (camY + viewHeight) % cacheHeight;

        if (sx1 > sx0) {
            if (sy1 > sy0) {
                // 单段
                HudPainter.drawImageTransformed(g, cacheImage, sx0, sy0, 240, 320, 0, 0, 0);
            } else {
                // 上下两段
                HudPainter.drawImageTransformed(g, cacheImage, sx0, sy0, 240, 320 - sy1, 0, 0, 0);
                HudPainter.drawImageTransformed(g, cacheImage, sx0, 0,  240, sy1, 0, 0, 320 - sy1);
            }
        } else {
            if (sy1 > sy0) {
                // 左右两段
                HudPainter.drawImageTransformed(g, cacheImage, sx0, sy0, 240 - sx1, 320, 0, 0, 0);
                HudPainter.drawImageTransformed(g, cacheImage, 0, sy0, sx1, 320, 0, 240 - sx1, 0);
            } else {
                // 四段拼接
                HudPainter.drawImageTransformed(g, cacheImage, sx0, sy0, 240 - sx1, 320 - sy1, 0, 0, 0);
                HudPainter.drawImageTransformed(g, cacheImage, sx0, 0, 240 - sx1, sy1, 0, 0, 320 - sy1);
                HudPainter.drawImageTransformed(g, cacheImage, 0, sy0, sx1, 320 - sy1, 0, 240 - sx1, 0);
                HudPainter.drawImageTransformed(g, cacheImage, 0, 0,  sx1, sy1, 0, 240 - sx1, 320 - sy1);
            }
        }
        // cameraX is negative when the map is narrow. For example, a 160-pixel map gives cameraX
        // -40, and bars 40 pixels wide are drawn at x 0 and x 200.
        if (centeredX == 1) {
            HudPainter.fillColorRect(g, 0, 0, -cameraX, 320, 0x00000000);
            HudPainter.fillColorRect(g, 240 + cameraX, 0, -cameraX, 320, 0x00000000);
        }
        if (centeredY == 1) {
            HudPainter.fillColorRect(g, 0, 0, 240, -cameraY, 0x00000000);
            HudPainter.fillColorRect(g, 0, 320 + cameraY, 240, -cameraY, 0x00000000);
        }
    }

    /** 绘制指定地图区域的图块到离屏缓存 */
    private static void drawTiles(int tx0, int ty0, int tx1, int ty1) {
        // 负起点时按偏移量延长终点，再把起点钳到 0
        int endX = tx1 < 0 ? 0 : tx1;
        int tileX = tx0 < 0 ? endX - tx0 : endX;
        int endY = ty1 < 0 ? 0 : ty1;
        int tileY = ty0 < 0 ? endY - ty0 : endY;

        tx0 = tx0 < 0 ? 0 : tx0;
        ty0 = ty0 < 0 ? 0 : ty0;

        // idx is the byte offset of the first cell. b0 is how far to jump after a row to reach the
        // same column in the next row. For example, with mapWidth 20 and columns 2 to 17, it skips
        // 4 cells (8 bytes).
        int idx = (ty0 * mapWidth + tx0) * 2;
        int b0  = (mapWidth - 1 - tileX + tx0) * 2;
        int screenY = (ty0 << tileShift) % cacheHeight;
        int startScreenX = (tx0 << tileShift) % cacheWidth;

        for (int row = ty0; row <= tileY; row++) {
            int screenX = startScreenX;

            for (int col = tx0; col <= tileX; col++) {
                // Reads past the end of the map data are skipped.
                if (idx >= tileIndices.length) continue;
                int tileA = tileIndices[idx++] & 0xFF;
                if (idx >= tileIndices.length) continue;
                int tileB = tileIndices[idx++] & 0xFF;

                // 绘制底层图块
                if (tileA != 63) {
                    int drawStateA = HudPainter.stateOf((tileA & 128) != 0, (tileA & 64) != 0);
                    int srcXA = (tileA & 63) % tilesAcross << tileShift;
                    int srcYA = (tileA & 63) / tilesAcross << tileShift;
                    HudPainter.drawImageTransformed(cacheGraphics, tileImage,
                            srcXA, srcYA, tileWidth, tileHeight, drawStateA, screenX, screenY);
                }
                else {
                    // An empty base cell is filled with cacheGraphics' current colour after the
                    // clip is reset to the whole cache.
                    cacheGraphics.setClip(0, 0, cacheWidth, cacheHeight);
                    cacheGraphics.fillRect(screenX, screenY, tileWidth, tileHeight);
                }
                // 绘制上层图块
                if (tileB != 63) {
                    int drawStateB = HudPainter.stateOf((tileB & 128) != 0, (tileB & 64) != 0);
                    int srcXB = (tileB & 63) % overlayTilesAcross << tileShift;
                    int srcYB = (tileB & 63) / overlayTilesAcross << tileShift;
                    HudPainter.drawImageTransformed(cacheGraphics, overlayImage,
                            srcXB, srcYB, tileWidth, tileHeight, drawStateB, screenX, screenY);
                }
                // Screen positions wrap within the ring, so columns past the cache edge land back
                // at x 0.
                screenX += tileWidth;
                if (screenX >= cacheWidth) screenX -= cacheWidth;
            }
            idx += b0;
            screenY += tileHeight;
            if (screenY >= cacheHeight) screenY -= cacheHeight;
        }
    }

    // ---- 摄像机 ----

    /** 初始化摄像机范围和居中标志 */
    private static void initCamera() {
        minCameraX = minCameraY = 0;
        // Largest camera offset. For example, a 30-column map (480 pixels) allows x up to 239.
        maxCameraX = (mapWidth << tileShift) - 240 - 1;
        maxCameraY = (mapHeight << tileShift) - 320 - 1;

        // A narrow map fixes the camera at a negative offset that centres it. Both limits are set
        // to that value, so clamping keeps it there.
        if ((mapWidth << tileShift) <= 240) {
            viewWidth = mapWidth << 4;
            minCameraX = maxCameraX = cameraX = -(240 - viewWidth >> 1);
            centeredX = 1;
        } else {
            viewWidth = 240;
            centeredX = 0;
        }

        if ((mapHeight << tileShift) <= 320) {
            viewHeight = mapHeight << 4;
            minCameraY = maxCameraY = cameraY = -(320 - viewHeight >> 1);
            centeredY = 1;
        } else {
            viewHeight = 320;
            centeredY = 0;
        }
    }

    /** 钳制摄像机位置 */
    private static void clampCamera() {
        // Every setter ends here, so the camera never leaves the bounds that initCamera set.
        cameraX = Bytes.clamp(cameraX, minCameraX, maxCameraX);
        cameraY = Bytes.clamp(cameraY, minCameraY, maxCameraY);
    }

    /**
     * Lets the script clamp a target before it works out a per-frame pan step.
     */
    public static int clampX(int x) {
        return Bytes.clamp(x, minCameraX, maxCameraX);
    }

    public static int clampY(int y) {
        return Bytes.clamp(y, minCameraY, maxCameraY);
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        clampCamera();
    }

    /** 设置 X */
    public static void setCameraX(int x) { cameraX = x; clampCamera(); }

    /** 设置 Y */
    public static void setCameraY(int y) { cameraY = y; clampCamera(); }

    /** 增量移动 X */
    public static void scrollX(int dx) { cameraX += dx; clampCamera(); }

    /** 增量移动 Y */
    public static void scrollY(int dy) { cameraY += dy; clampCamera(); }

    /** 获取摄像机 X */
    public static int cameraX() { return cameraX; }

    /** 获取摄像机 Y */
    public static int cameraY() { return cameraY; }

    // ---- 分步平移 ----

    /** 设置每帧位移与持续帧数 */
    public static void pan(int stepX, int stepY, byte frames) {
        // Only stores the values. Nothing moves until updatePan is called each frame.
        panStepX = stepX;
        panStepY = stepY;
        panFrames = frames;
    }

    /** 每帧推进镜头平移，结束后继续脚本 */
    public static void updatePan() {
        // With frames at 4, the camera moves four times, and the last frame calls Sprites.step()
        // to resume the script that a type-1 command had stopped.
        if (panFrames > 0) {
            scrollX(panStepX);
            scrollY(panStepY);
            panFrames--;
            if (panFrames <= 0) {
                Sprites.step();
            }
        }
    }
}
