import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid of tiles cut from one image. Cell n >= 1 shows the n-th tileWidth x tileHeight piece of
 * the image, counted row by row; 0 leaves the cell empty. The cells are kept in the caller's byte
 * array and read back unsigned.
 */
public class TileGrid {
 int cols;
 int rows;
 Image image;
 int tileWidth;
 int tileHeight;
 byte[] cells;
 int originX;
 int originY;

 public TileGrid(int cols, int rows, Image image, int tileWidth, int tileHeight, byte[] cells) {
  this.cols = cols;
  this.rows = rows;
  this.image = image;
  this.tileWidth = tileWidth;
  this.tileHeight = tileHeight;
  this.cells = cells;
 }

 public void setOrigin(int x, int y) {
  originX = x;
  originY = y;
 }

 public void setCell(int col, int row, int tile) {
  // Tile numbers 0 to 255 fit: 200 is stored as -56 and draw reads it back as 200.
  cells[row * cols + col] = (byte) tile;
 }

 /**
  * Each tile is drawn by clipping the whole image to its cell, within the clip the caller set.
  */
 public void draw(Graphics g) {
  int clipX = g.getClipX();
  int clipY = g.getClipY();
  int clipWidth = g.getClipWidth();
  int clipHeight = g.getClipHeight();
  // With perRow 4, cell value 6 is piece 5, drawn from image column 1, row 1.
  int perRow = image.getWidth() / tileWidth;
  for (int i = 0; i < cols * rows; i++) {
   int tile = (cells[i] & 0xFF) - 1;
   if (tile >= 0) {
    int x = originX + i % cols * tileWidth;
    int y = originY + i / cols * tileHeight;
    g.clipRect(x, y, tileWidth, tileHeight);
    g.drawImage(image, x - tile % perRow * tileWidth, y - tile / perRow * tileHeight, Graphics.TOP | Graphics.LEFT);
    // Restored each time, since clipRect only narrows the clip and the next cell would fall
    // outside it.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
  }
 }
}
