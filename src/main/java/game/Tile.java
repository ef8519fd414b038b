/*
 * Models one hexagonal road tile. place turns a grid row and column plus the tile type into a
 * centre, a reference point, a travel direction and a target, and orients the display node to
 * match. Types 1 to 6 are straights, 7 to 12 and 19 to 24 wide curves, and 13 to 18 and 25 to 30
 * tight curves. The second type of each matching pair repeats the first one's layout with the
 * direction reversed. The point tests and getters read what place stores, so place must run first.
 */
package game;

import unnamed.Model3D;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class Tile {
   public Model3D node;
   private Vector3 direction;
   private Vector3 target;
   private byte type;
   private float tolerance;
   private float size;
   private float centerX;
   private float centerZ;
   private int angle;
   private float spacingX;
   private float spacingZ;
   private float offsetX;
   private float offsetZ;
   public Tile nextTile;
   public Tile previousTile;
   private short index;
   private Vector3 position;

   /**
    * Only the low eight bits of tileType are kept. With size 100, columns are 150 apart,
    * same-parity rows are about 86.6 apart (100 times cos 30 degrees), and odd rows shift by half
    * of each: 75 and about 43.3.
    */
   public Tile(int tileType) {
      this.type = (byte)tileType;
      this.tolerance = 1.5F;
      this.size = 100.0F;
      this.spacingX = this.size / 2.0F + this.size;
      this.spacingZ = this.size * VectorMath.cosDegrees(30.0F);
      this.offsetX = this.spacingX / 2.0F;
      this.offsetZ = this.spacingZ / 2.0F;
      this.direction = new Vector3();
      this.node = new Model3D();
   }

   public final void place(int row, int column) {
      float quarterSize = this.size / 4.0F;
      // odd rows are shifted by half a tile to form the hexagonal grid
      if (row % 2 == 0) {
         this.centerX = (float)column * this.spacingX;
         // Integer division makes rows 2k and 2k+1 share one z step; only the shift separates
         // them.
         this.centerZ = (float)(row / 2) * this.spacingZ;
      } else {
         // For example, row 3, column 2 gives centerX 75 + 300 = 375 and centerZ about 43.3 + 86.6
         // = 129.9.
         this.centerX = this.offsetX + (float)column * this.spacingX;
         this.centerZ = this.offsetZ + (float)(row / 2) * this.spacingZ;
      }

      // position is the tile centre for straights and the curve centre for curves. Wide curves put
      // it about 86.6 away (case 7: 75 across, 43.3 along, root of 7500), and tight curves put it
      // 50 away (case 14: 50 across). Types outside 1 to 30 leave it unchanged.
      switch(this.type) {
      case 1:
      case 4:
         this.position = new Vector3(this.centerX, 0.0F, this.centerZ);
         this.angle = -60;
         break;
      case 2:
      case 5:
         this.position = new Vector3(this.centerX, 0.0F, this.centerZ);
         this.angle = 60;
         break;
      case 3:
      case 6:
         this.position = new Vector3(this.centerX, 0.0F, this.centerZ);
         this.angle = 0;
         break;
      case 7:
      case 19:
         this.position = new Vector3(this.centerX + quarterSize * 3.0F, 0.0F, this.centerZ - quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = 120;
         break;
      case 8:
      case 20:
         this.position = new Vector3(this.centerX + quarterSize * 3.0F, 0.0F, this.centerZ + quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = 60;
         break;
      case 9:
      case 21:
         this.position = new Vector3(this.centerX, 0.0F, this.centerZ + this.size * VectorMath.cosDegrees(30.0F));
         this.angle = 0;
         break;
      case 10:
      case 22:
         this.position = new Vector3(this.centerX - quarterSize * 3.0F, 0.0F, this.centerZ + quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = -60;
         break;
      case 11:
      case 23:
         this.position = new Vector3(this.centerX - quarterSize * 3.0F, 0.0F, this.centerZ - quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = -120;
         break;
      case 12:
      case 24:
         this.position = new Vector3(this.centerX, 0.0F, this.centerZ - this.size * VectorMath.cosDegrees(30.0F));
         this.angle = 180;
         break;
      case 13:
      case 25:
         this.position = new Vector3(this.centerX + quarterSize, 0.0F, this.centerZ - quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = 120;
         break;
      case 14:
      case 26:
         this.position = new Vector3(this.centerX + quarterSize * 2.0F, 0.0F, this.centerZ);
         this.angle = 60;
         break;
      case 15:
      case 27:
         this.position = new Vector3(this.centerX + quarterSize, 0.0F, this.centerZ + quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = 0;
         break;
      case 16:
      case 28:
         this.position = new Vector3(this.centerX - quarterSize, 0.0F, this.centerZ + quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = -60;
         break;
      case 17:
      case 29:
         this.position = new Vector3(this.centerX - quarterSize * 2.0F, 0.0F, this.centerZ);
         this.angle = -120;
         break;
      case 18:
      case 30:
         this.position = new Vector3(this.centerX - quarterSize, 0.0F, this.centerZ - quarterSize * VectorMath.cosDegrees(30.0F) * 2.0F);
         this.angle = 180;
      }

      // Each vector is (sin a, 0, cos a) for some angle a. Types sharing a layout get opposite
      // vectors: 1 gives (0,0,-1) and 4 gives (0,0,1); 7 uses 210 degrees and 19 uses 30. Types
      // outside 1 to 30 keep the old vector, which is zero on a new tile.
      switch(this.type) {
      case 1:
      case 14:
      case 29:
         this.direction.set(0.0F, 0.0F, -1.0F);
         break;
      case 2:
      case 15:
      case 30:
         this.direction.set(VectorMath.sinDegrees(120.0F), 0.0F, VectorMath.cosDegrees(120.0F));
         break;
      case 3:
      case 16:
      case 25:
         this.direction.set(VectorMath.sinDegrees(60.0F), 0.0F, VectorMath.cosDegrees(60.0F));
         break;
      case 4:
      case 17:
      case 26:
         this.direction.set(0.0F, 0.0F, 1.0F);
         break;
      case 5:
      case 18:
      case 27:
         this.direction.set(VectorMath.sinDegrees(300.0F), 0.0F, VectorMath.cosDegrees(300.0F));
         break;
      case 6:
      case 13:
      case 28:
         this.direction.set(VectorMath.sinDegrees(240.0F), 0.0F, VectorMath.cosDegrees(240.0F));
         break;
      case 7:
      case 22:
         this.direction.set(VectorMath.sinDegrees(210.0F), 0.0F, VectorMath.cosDegrees(210.0F));
         break;
      case 8:
      case 23:
         this.direction.set(VectorMath.sinDegrees(150.0F), 0.0F, VectorMath.cosDegrees(150.0F));
         break;
      case 9:
      case 24:
         this.direction.set(1.0F, 0.0F, 0.0F);
         break;
      case 10:
      case 19:
         this.direction.set(VectorMath.sinDegrees(30.0F), 0.0F, VectorMath.cosDegrees(30.0F));
         break;
      case 11:
      case 20:
         this.direction.set(VectorMath.sinDegrees(330.0F), 0.0F, VectorMath.cosDegrees(330.0F));
         break;
      case 12:
      case 21:
         this.direction.set(-1.0F, 0.0F, 0.0F);
      }

      // curved tiles aim at a point offset sideways from the curve centre
      if (this.type <= 6) {
         // For straights the target is the position object itself.
         this.target = this.position;
      } else {
         Vector3 side;
         // Types 19 to 30 reverse both the direction and the cross product order, so their side
         // vector, and hence their target, matches the partner type in 7 to 18. The offsets 75 and
         // 25 are the middles of the bands isInside accepts: radius 50 to 100 for wide curves and
         // 0 to 50 for tight ones.
         if (this.type <= 12) {
            side = VectorMath.cross(Vector3.UP, this.direction);
            this.target = VectorMath.add(this.position, VectorMath.scale(side, 75.0F));
         } else if (this.type <= 18) {
            side = VectorMath.cross(Vector3.UP, this.direction);
            this.target = VectorMath.add(this.position, VectorMath.scale(side, 25.0F));
         } else if (this.type <= 24) {
            side = VectorMath.cross(this.direction, Vector3.UP);
            this.target = VectorMath.add(this.position, VectorMath.scale(side, 75.0F));
         } else if (this.type <= 30) {
            side = VectorMath.cross(this.direction, Vector3.UP);
            this.target = VectorMath.add(this.position, VectorMath.scale(side, 25.0F));
         }
      }

      // The node is placed at the grid centre, not at position, and turned by the type's angle.
      this.node.position.set(this.centerX, 0.0F, this.centerZ);
      this.node.setHeading(this.angle);
      this.node.updateTransform();
   }

   /**
    * True when point is under 50 units, half the tile size, from the node position that place sets
    * to the tile centre.
    */
   public final boolean isNearby(Vector3 point) {
      return VectorMath.subtract(this.node.position, point).length() * 2.0F < this.size;
   }

   /**
    * Tests whether point lies on the drivable band, with each edge pulled in by tolerance.
    * Straights test a strip 50 wide; curves test the distance from the curve centre.
    */
   public final boolean isInside(Vector3 point) {
      float quarterSize = this.size / 4.0F;
      Vector3 relative;
      float distance;
      switch(this.type) {
      case 1:
      case 4:
         // Types 1 and 4 run along z, so only x matters: centerX plus or minus 25, narrowed to
         // plus or minus 23.5.
         return point.x < this.centerX + quarterSize - this.tolerance && point.x > this.centerX - quarterSize + this.tolerance;
      case 2:
      // The point is rotated about the tile centre into the frame of the type 1 and 4 strip and
      // shifted back, so the same x test applies.
      case 5:
         (relative = VectorMath.subtract(point, this.node.position)).rotateY(-60);
         relative.add(this.node.position);
         return relative.x < this.centerX + quarterSize - this.tolerance && relative.x > this.centerX - quarterSize + this.tolerance;
      case 3:
      // Same test as above, using the opposite rotation.
      case 6:
         (relative = VectorMath.subtract(point, this.node.position)).rotateY(60);
         relative.add(this.node.position);
         return relative.x < this.centerX + quarterSize - this.tolerance && relative.x > this.centerX - quarterSize + this.tolerance;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
         // Wide curves need a distance between 51.5 and 98.5; for example, a point 60 away is
         // inside and one 45 away is not.
         return (distance = VectorMath.subtract(point, this.position).length()) > quarterSize * 2.0F + this.tolerance && distance < this.size - this.tolerance;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
         // Tight curves need a distance between 1.5 and 48.5.
         return (distance = VectorMath.subtract(point, this.position).length()) > this.tolerance && distance < quarterSize * 2.0F - this.tolerance;
      default:
         // Any other type counts every point as inside.
         return true;
      }
   }

   /**
    * Null until place has run.
    */
   public final Vector3 getTarget() {
      return this.target;
   }

   public final float getCenterX() {
      return this.centerX;
   }

   public final float getCenterZ() {
      return this.centerZ;
   }

   public final Vector3 getDirection() {
      return this.direction;
   }

   /**
    * The curve centre for curves and the tile centre for straights.
    */
   public final Vector3 getPosition() {
      return this.position;
   }

   public final byte getType() {
      return this.type;
   }

   public final float getSize() {
      return this.size;
   }

   public final short getIndex() {
      return this.index;
   }

   public final void setIndex(short index) {
      this.index = index;
   }
}
