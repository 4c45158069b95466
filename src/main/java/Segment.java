/**
 * A line between two points: the ball line, or a line the cursor draws.
 */
public class Segment {
 /**
  * The ends are kept as given; nothing orders them.
  */
 public int x1;
 public int y1;
 public int x2;
 public int y2;

 public Segment(int x1, int y1, int x2, int y2) {
  this.x1 = x1;
  this.y1 = y1;
  this.x2 = x2;
  this.y2 = y2;
 }
}
