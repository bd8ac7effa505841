/*
 * Holds a 2D direction; normalize scales it to unit length and leaves a zero vector unchanged.
 */
package zaldatra;

public class Vector2D {
	double dx,dy;
	Vector2D(double dx,double dy){this.dx=dx;this.dy=dy;}
	void normalize() {
		double length = Math.sqrt(dx*dx+dy*dy);
		if( length > 0 ) {
			dx/=length;
			dy/=length;
		}
	}
}
