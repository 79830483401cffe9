/*
 * Keeps a two-layer tile map and draws it through an off-screen buffer that wraps around in both
 * directions, so scrolling redraws only the tile columns and rows that come into view. load reads
 * both tileset images and the map file, and creates the buffer when none exists. updateView either
 * repaints the whole buffer through setPosition or, for small moves, draws the newly exposed
 * columns and rows at their wrapped buffer positions. paint then copies the buffer to the screen
 * in up to four pieces, which undoes the wrap. Each buffer position is a world pixel coordinate
 * taken modulo the buffer size, so viewX, viewY, lastX and lastY tie all of these steps together.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public byte mapId;
    /**
     * Two bytes per map cell in row-major order: the even byte is layer 0 and the odd byte is
     * layer 1. In each byte the low six bits pick a tile and the top two bits pick the transform.
     */
    private byte[] cellData;
    /**
     * One byte per cell in row-major order, returned by getCellValue.
     */
    private byte[] cellAttributes;
    private int mapCols;
    private int mapRows;
    /**
     * Tiles per row in each tileset image, which is the image width divided by 16; used to turn a
     * tile index into a source rectangle.
     */
    private int tileSetColumnsA;
    private int tileSetColumnsB;
    /**
     * Static, yet set to 16 by the constructor and again by loadMapData.
     */
    public static byte tileWidth;
    public static byte tileHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public String tileSetNameA;
    public String tileSetNameB;
    public Image tileSetImageA;
    public Image tileSetImageB;
    private static TileMap instance;
    /**
     * Tile-aligned world pixel position of the buffer's origin tile; during incremental scrolling
     * it trails lastX/lastY by at most bufferOffsetX/bufferOffsetY.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int bufferWidth;
    private int bufferHeight;
    private int visibleCols;
    private int visibleRows;
    /**
     * Exact view position last requested, which paint uses as the split point of the wrapped
     * buffer.
     */
    private int lastX;
    private int lastY;
    /**
     * Slack in pixels (two tiles, so 32) that the view may move right or down before a new column
     * or row must be drawn.
     */
    private int bufferOffsetX;
    private int bufferOffsetY;
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Starts true so the first updateView fills the whole buffer; loadImages sets it again after
     * new tilesets are loaded.
     */
    private boolean needsRedraw = true;

    
    /**
     * After this, load creates a new buffer, because loadImages checks bufferImage for null.
     */
    public final void release() {
        this.cellData = null;
        this.cellAttributes = null;
        this.tileSetImageA = null;
        this.tileSetImageB = null;
        this.bufferImage = null;
        this.bufferGraphics = null;
    }

    // Maps the two high bits of a cell byte to a draw transform index.
    private static int rotationOf(int flags) {
        if ((flags & 0x80) != 0) {
            return (flags & 0x40) != 0 ? 3 : 1;
        }
        return (flags & 0x40) != 0 ? 2 : 0;
    }

    /**
     * Sizes the buffer to the 240x320 view, rounded to the nearest tile, plus the extra tiles.
     * With 16-pixel tiles and 2 extras, (240+8)/16+2 gives 17 columns and (320+8)/16+2 gives 22
     * rows, so the buffer is 272x352 and both offsets are 32.
     */
    private void initBuffer(int extraCols, int extraRows) {
        this.viewWidth = 240;
        this.viewHeight = 320;
        this.visibleCols = (this.viewWidth + (tileWidth >> 1)) / tileWidth + extraCols;
        this.visibleRows = (this.viewHeight + (tileHeight >> 1)) / tileHeight + extraRows;
        this.bufferWidth = this.visibleCols * tileWidth;
        this.bufferHeight = this.visibleRows * tileHeight;
        this.bufferOffsetX = extraCols * tileWidth;
        this.bufferOffsetY = extraRows * tileHeight;
        this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
    }

    
    public final void updateView(int viewX, int viewY) {
        // Repaints fully when |dx|/bufferWidth + |dy|/bufferHeight exceeds one, written
        // cross-multiplied to avoid division. For a 272x352 buffer, a move of 200 by 200 gives
        // 124800 against 95744, so the whole buffer is redrawn.
        if (Math.abs(viewX - this.lastX) * this.bufferHeight +
            Math.abs(viewY - this.lastY) * this.bufferWidth >
            this.bufferHeight * this.bufferWidth) {
            this.needsRedraw = true;
        }
        if (this.needsRedraw) {
            this.setPosition(viewX, viewY);
            this.needsRedraw = false;
            return;
        }
        // Records the exact target first; the loops below then step viewX/viewY one tile at a time
        // until each is within its slack of the target.
        this.lastX = viewX;
        this.lastY = viewY;
        if (viewX > this.viewX + this.bufferOffsetX) {
            // Each step draws the column just past the buffer's right edge, tile
            // (viewX+bufferWidth)/16, into the slot at viewX mod bufferWidth. That slot holds the
            // column leaving on the left. viewX then advances by one tile.
            while (this.lastX > this.viewX + this.bufferOffsetX) {
                this.drawColumnTiles(this.getRightTile(), this.getTileY(), this.getRemainingRows(), this.getOffsetX(), this.getOffsetY());
                this.viewX += tileWidth;
            }
        } else if (viewX < this.viewX) {
            // Moves viewX back before drawing, so the newly exposed left column overwrites the
            // slot of the column that falls off the right.
            do {
                this.viewX -= tileWidth;
                this.drawColumnTiles(this.getTileX(), this.getTileY(), this.getRemainingRows(), this.getOffsetX(), this.getOffsetY());
            } while (this.lastX < this.viewX);
        }
        if (viewY > this.viewY + this.bufferOffsetY) {
            while (this.lastY > this.viewY + this.bufferOffsetY) {
                int bottomTile = this.getBottomTile();
                this.drawRowTiles(this.getTileX(), bottomTile, this.getRemainingCols(), this.getOffsetX(), this.getOffsetY());
                this.viewY += tileHeight;
            }
            return;
        }
        if (viewY < this.viewY) {
            do {
                this.viewY -= tileHeight;
                this.drawRowTiles(this.getTileX(), this.getTileY(), this.getRemainingCols(), this.getOffsetX(), this.getOffsetY());
            } while (this.viewY > this.lastY);
        }
    }

    /**
     * Draws both layers of one tile column at buffer x bufX. The first rows tiles go from bufY
     * down to the buffer's bottom, and the remaining visibleRows minus rows wrap to the top. With
     * viewY 64 and a 352-pixel buffer, 18 tiles go from y 64 onward and 4 go at y 0 to 48.
     */
    private void drawColumnTiles(int tileX, int tileY, int rows, int bufX, int bufY) {
        int y;
        for (int i = 0; i < rows; ++i) {
            y = bufY + i * tileHeight;
            this.drawCell(this.bufferGraphics, 0, tileY + i, tileX, bufX, y);
            this.drawCell(this.bufferGraphics, 1, tileY + i, tileX, bufX, y);
        }
        for (int i = rows; i < this.visibleRows; ++i) {
            y = (i - rows) * tileHeight;
            this.drawCell(this.bufferGraphics, 0, tileY + i, tileX, bufX, y);
            this.drawCell(this.bufferGraphics, 1, tileY + i, tileX, bufX, y);
        }
    }

    /**
     * Uses the same wrap as drawColumnTiles, but along x: cols tiles from bufX to the right edge,
     * and the rest from x 0.
     */
    private void drawRowTiles(int tileX, int tileY, int cols, int bufX, int bufY) {
        int x;
        for (int i = 0; i < cols; ++i) {
            x = bufX + i * tileWidth;
            this.drawCell(this.bufferGraphics, 0, tileY, tileX + i, x, bufY);
            this.drawCell(this.bufferGraphics, 1, tileY, tileX + i, x, bufY);
        }
        for (int i = cols; i < this.visibleCols; ++i) {
            x = (i - cols) * tileWidth;
            this.drawCell(this.bufferGraphics, 0, tileY, tileX + i, x, bufY);
            this.drawCell(this.bufferGraphics, 1, tileY, tileX + i, x, bufY);
        }
    }

    private int getTileX() {
        return this.viewX / tileWidth;
    }

    private int getTileY() {
        return this.viewY / tileHeight;
    }

    /**
     * These offsets rely on viewX/viewY being tile-aligned, which setPosition and the one-tile
     * scroll steps preserve, so the divisions in getRemainingCols/Rows are exact.
     */
    private int getOffsetX() {
        return this.viewX % this.bufferWidth;
    }

    private int getOffsetY() {
        return this.viewY % this.bufferHeight;
    }

    private int getRemainingCols() {
        return (this.bufferWidth - this.viewX % this.bufferWidth) / tileWidth;
    }

    private int getRemainingRows() {
        return (this.bufferHeight - this.viewY % this.bufferHeight) / tileHeight;
    }

    /**
     * World tile just beyond the buffer's far edge; its wrapped buffer position equals getOffsetX,
     * the slot of the column being replaced.
     */
    private int getRightTile() {
        return (this.viewX + this.bufferWidth) / tileWidth;
    }

    private int getBottomTile() {
        return (this.viewY + this.bufferHeight) / tileHeight;
    }

    
    /**
     * Splits the wrapped buffer at lastX/lastY into four pieces: the part from the split to the
     * buffer's right and bottom edges goes at the screen origin, and the parts starting at buffer
     * x or y 0 fill the rest. With lastX 300 and a 272-wide buffer, srcX is 28 and topW is 244.
     * drawRegion clips that width to 240 and skips the right-hand pieces, whose width of 240-244
     * is negative.
     */
    public final void paint(Graphics graphics, int screenX, int screenY) {
        int srcX = this.lastX % this.bufferWidth;
        int srcY = this.lastY % this.bufferHeight;
        int topW = this.bufferWidth - srcX;
        int topH = this.bufferHeight - srcY;
        this.drawRegion(graphics, this.bufferImage, srcX, srcY, topW, topH, 0, screenX, screenY);
        this.drawRegion(graphics, this.bufferImage, 0, srcY, this.viewWidth - topW, topH, 0, screenX + topW, screenY);
        this.drawRegion(graphics, this.bufferImage, srcX, 0, topW, this.viewHeight - topH, 0, screenX, screenY + topH);
        this.drawRegion(graphics, this.bufferImage, 0, 0, this.viewWidth - topW, this.viewHeight - topH, 0, screenX + topW, screenY + topH);
    }

    /**
     * Fills the whole buffer rectangle through DrawUtil.fillColorRect, the same call drawCell uses
     * for an empty layer-0 tile.
     */
    public final void paintBuffer() {
        DrawUtil.fillColorRect(this.bufferGraphics, 0, 0, 0, this.bufferWidth, this.bufferHeight);
    }

    
    /**
     * Redraws every visible tile of both layers at its world pixel position modulo the buffer
     * size, so later incremental steps and paint line up with it. For each cell, layer 1 is drawn
     * after layer 0, so it lies on top.
     */
    public final void setPosition(int viewX, int viewY) {
        int tileStartY = viewY / tileHeight;
        int tileStartX = viewX / tileWidth;
        int tileEndY = tileStartY + this.visibleRows;
        int tileEndX = tileStartX + this.visibleCols;
        int tileX;
        for (int tileY = tileStartY; tileY < tileEndY; ++tileY) {
            int bufferY = tileHeight * tileY % this.bufferHeight;
            for (tileX = tileStartX; tileX < tileEndX; ++tileX) {
                int bufferX = tileWidth * tileX % this.bufferWidth;
                this.drawCell(this.bufferGraphics, 0, tileY, tileX, bufferX, bufferY);
                this.drawCell(this.bufferGraphics, 1, tileY, tileX, bufferX, bufferY);
            }
        }
        // Snaps the buffer origin down to a tile boundary while lastX/lastY keep the exact
        // position; for example, 37 becomes 32 with 16-pixel tiles.
        this.viewX = viewX / tileWidth * tileWidth;
        this.viewY = viewY / tileHeight * tileHeight;
        this.lastX = viewX;
        this.lastY = viewY;
    }

    /**
     * Skips pieces with no area and clamps each piece to the view size; this handles paint's cases
     * where the split leaves more than a screen's width or height on one side.
     */
    private void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int spacing, int destX, int destY) {
        if (width > 0 && height > 0) {
            if (width > this.viewWidth) {
                width = this.viewWidth;
            }
            if (height > this.viewHeight) {
                height = this.viewHeight;
            }
            DrawUtil.drawTransformedClipped(graphics, image, srcX, srcY, width, height, spacing, destX, destY);
            return;
        }
    }

    private TileMap() {
        tileWidth = 16;
        tileHeight = 16;
    }

    /**
     * Creates the instance lazily on the first call; the constructor is private.
     */
    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /**
     * cellValue selects the layer, and off-map cells draw nothing. On layer 0, tile index 63 fills
     * the tile with black; on layer 1 it draws nothing, so layer 0 shows through. Any other index
     * cuts a tile from that layer's tileset: with 8 tiles per row, index 19 is taken from x 48, y
     * 32.
     */
    private void drawCell(Graphics graphics, int cellValue, int tileY, int tileX, int pixelX, int pixelY) {
        if (tileY >= 0 && tileY < this.mapRows && tileX >= 0 && tileX < this.mapCols) {
            byte cell;
            byte tileIdx = (byte)((cell = this.getCellByte(tileX, tileY, cellValue)) & 63);
            switch (cellValue) {
                case 0:
                    if (tileIdx == 63) {
                        graphics.setColor(0);
                        DrawUtil.fillColorRect(graphics, 0, pixelX, pixelY, tileWidth, tileHeight);
                        return;
                    }
                    DrawUtil.drawTransformed(graphics, this.tileSetImageA, tileIdx % this.tileSetColumnsA * tileWidth, tileIdx / this.tileSetColumnsA * tileHeight, tileWidth, tileHeight, rotationOf(cell), pixelX, pixelY);
                    return;
                case 1:
                    if (tileIdx != 63) {
                        DrawUtil.drawTransformed(graphics, this.tileSetImageB, tileIdx % this.tileSetColumnsB * tileWidth, tileIdx / this.tileSetColumnsB * tileHeight, tileWidth, tileHeight, rotationOf(cell), pixelX, pixelY);
                    }
                    break;
                default:
                    return;
            }
        }
    }

    
    /**
     * Needs mapId and both tileset names set beforehand. The images must load before the column
     * counts are computed, because those counts read the image widths.
     */
    public final void load() {
        this.loadImages();
        this.loadMapData("/m/" + this.mapId + ".hy");
        this.tileSetColumnsA = this.tileSetImageA.getWidth() / 16;
        this.tileSetColumnsB = this.tileSetImageB.getWidth() / 16;
    }

    private void loadImages() {
        this.tileSetImageA = ImageTools.loadImage("/m/" + this.tileSetNameA);
        this.tileSetImageB = ImageTools.loadImage("/m/" + this.tileSetNameB);
        if (this.bufferImage == null) {
            this.initBuffer(2, 2);
        }
        this.needsRedraw = true;
    }

    private byte getCellByte(int x, int y, int layer) {
        if (x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows) {
            return 0;
        }
        switch (layer) {
            // The index is (y*mapCols+x)*2 plus the layer, since + binds tighter than <<; with 10
            // columns, cell (3,2) uses bytes 46 and 47.
            case 0: return this.cellData[(y * this.mapCols + x << 1) + 0];
            case 1: return this.cellData[(y * this.mapCols + x << 1) + 1];
            default: return 0;
        }
    }

    
    public final byte getCellValue(int x, int y) {
        if (x < 0 || y < 0 || x >= this.mapCols || y >= this.mapRows) {
            // -2 marks a position off the map.
            return -2;
        }
        return this.cellAttributes[this.mapCols * y + x];
    }

    /**
     * File layout: the column count and the row count as unsigned bytes (0 to 255), then two layer
     * bytes per cell, then one attribute byte per cell. Any exception while reading is caught,
     * leaving the fields as far as they had been set.
     */
    private final void loadMapData(final String path) {
        try {
            final DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));
            this.mapCols = (dis.readByte() & 0xFF);
            this.mapRows = (dis.readByte() & 0xFF);
            this.tileWidth = 16;
            this.tileHeight = 16;
            this.mapPixelWidth = this.tileWidth * this.mapCols;
            this.mapPixelHeight = this.tileHeight * this.mapRows;
            this.cellData = new byte[this.mapCols * this.mapRows << 1];
            this.cellAttributes = new byte[this.mapCols * this.mapRows];
            // readFully fills each array completely or throws EOFException, so the file must hold
            // at least both arrays' lengths after the header.
            dis.readFully(this.cellData);
            dis.readFully(this.cellAttributes);
            dis.close();
        }
        catch (Exception ex) {}
    }
}
