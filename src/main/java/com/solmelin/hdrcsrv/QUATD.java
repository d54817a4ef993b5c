/*
 * Represents a quaternion with public double components and provides the arithmetic, interpolation
 * and conversion used for rotations. mul, add, sub, scale, the interpolators, log and exp return
 * new instances, while reset, invert, normalize and setAxis change this one in place. slerp, squad
 * and scatrom are built from dot, scale and add. squad also uses innerQuadPoint, which chains mul,
 * log and exp, and it does its final blend with slerpNoInvert. Trackball input reaches a
 * quaternion through quatFromTrackBallPoints, which lifts two screen points onto a hemisphere and
 * passes them to quatFromBallPoints; toMatrix turns a result into a MATRIX44D.
 */
package com.solmelin.hdrcsrv;

public class QUATD {
    public double x;
	public double y;
	public double z;
	public double w;
	
	/**
	 * Leaves all four components at zero, which is not the identity rotation; call reset to get
	 * (0,0,0,1).
	 */
	public QUATD() {
	}
	
	public QUATD(double px, double py, double pz, double pw) {
		x = px;
		y = py;
		z = pz;
		w = pw;
	}
	
	public QUATD(QUATD q) {
		x = q.x;
		y = q.y;
		z = q.z;
		w = q.w;
	}
	
	public QUATD(double angle, VECTOR3D axis) {
		setAxis(angle, axis.x, axis.y, axis.z);
	}
	
	public void reset() {
		x = 0.0f;
		y = 0.0f;
		z = 0.0f;
		w = 1.0f;
	}
	
	/**
	 * Negating only the vector part gives the conjugate, which undoes the rotation only when the
	 * quaternion has unit length.
	 */
	public void invert() {
		x *= -1.0f;
		y *= -1.0f;
		z *= -1.0f;
	}
	
	/**
	 * Hamilton product this·q, so the order of the operands matters; for example
	 * (1,0,0,0).mul((0,1,0,0)) gives (0,0,1,0), and swapping the operands gives (0,0,-1,0).
	 */
	public QUATD mul(QUATD q) {
		QUATD p = new QUATD();
		p.w = w * q.w - x * q.x - y * q.y - z * q.z;
		p.x = w * q.x + x * q.w + y * q.z - z * q.y;
		p.y = w * q.y + y * q.w + z * q.x - x * q.z;
		p.z = w * q.z + z * q.w + x * q.y - y * q.x;

		return p;
	}
	
	public QUATD add(QUATD q) {
		return new QUATD(x + q.x, y + q.y, z + q.z, w + q.w);
	}

	public QUATD sub(QUATD q) {
		return new QUATD(x - q.x, y - q.y, z - q.z, w - q.w);
	}
	
    public double dot(QUATD q) {
        return x * q.x + y * q.y + z * q.z + w * q.w;
    }
    
    public QUATD scale(double f) {
        return new QUATD(x * f, y * f, z * f, w * f);
    }
    
    /**
     * Unlike slerp, this never negates b, so it can take the long way round. When |dot| is 0.95 or
     * more it falls back to lerp, which avoids dividing by a small sine. The result is not
     * renormalized.
     */
    public QUATD slerpNoInvert(QUATD b, double f) {
        QUATD a = this;
        final double dot = a.dot(b);

        if ((dot > -0.95) && (dot < 0.95)) {
            // Spherical interpolation
            final double angle = Math.acos(dot);
            final double s1 = Math.sin(angle);
            final double s2 = Math.sin(angle * f);
            final double s3 = Math.sin(angle * (1 - f));

            // Uses the weights sin((1-f)θ)/sinθ and sin(fθ)/sinθ, so f=0 returns this and f=1
            // returns b.
            return a.scale(s3).add(b.scale(s2)).scale(1/s1);
        }
        
        return lerp(b, f);
    }
    /**
     * Plain component-wise blend; between unit endpoints the result is generally shorter than 1
     * and is not normalized.
     */
    public QUATD lerp(QUATD b, double f) {
    	return scale(1 - f).add(b.scale(f));
    }

    /**
     * Calculates the shortest rotation from this quaternion to
     * another, and applies a fraction of it.
     * @param q The other quaternion.
     * @param spn the interpolation fraction between the quaternions (0 = this, 1 = q).
     */
    public QUATD slerp(QUATD q, double spn) {
        QUATD a = this;
        double dot = a.dot(q);
        QUATD b = q;

        // Swap to ensure shortest path
        if (dot < 0.0) {
            // q and -q are the same rotation, so negating b when dot is negative makes the
            // interpolation take the shorter arc; dot is flipped to match (-0.6 becomes 0.6).
            dot = -dot;
            b = b.scale(-1.0f);
        }

            double p0, p1;
            double angle = 0.0f;
            
            angle = Math.acos(dot);
            double sinOmega = Math.sin(angle);
            // A sine of 0.05 or less means the two quaternions are nearly aligned; dividing by it
            // would amplify rounding, so linear weights are used instead.
            if (sinOmega > 0.05) {
                // Standard case (slerp)
                p0 = Math.sin((1.0f - spn) * angle) / sinOmega;
                p1 = Math.sin(spn * angle) / sinOmega;
            } else {
                // Just lerp, it's "equal"
                p0 = 1.0f - spn;
                p1 = spn;
            }
            
            return a.scale(p0).add(b.scale(p1));
    }

    
    /**
     * These are the Catmull-Rom basis weights. For every t they sum to 1; at t=0 they are
     * (0,1,0,0) and at t=1 they are (0,0,1,0), which makes scatrom pass through its two middle
     * keys.
     */
    private static double B1(double t) { return (-(t*t*t) + 2*(t*t) - t) / 2; }
    private static double B2(double t) { return (3*(t*t*t) - 5*(t*t) + 2) / 2; }
    private static double B3(double t) { return (-3*(t*t*t) + 4*(t*t) + t) / 2; }
    private static double B4(double t) { return (t*t*t - t*t) / 2; }
    
    /**
     * For a unit quaternion (sinθ·n, cosθ), alpha is sinθ, so the result is (θ·n, 0); for example
     * (0,0,1,0) maps to (0,0,π/2,0). Near alpha=0, θ/sinθ is about 1, so the vector part is
     * returned unscaled.
     */
    public QUATD log() {
        double alpha = Math.sqrt(x * x + y * y + z * z);

        QUATD q;

        if (alpha > 1e-6) {
        	double c = Math.acos(w) / alpha;
        	q = new QUATD(x*c, y*c, z*c, 0.0);
        } else {
        	q = new QUATD(x, y, z, 0.0);
        }
        return q;
    }

    /**
     * Inverse of log: a pure quaternion (v, 0) with |v|=α becomes (sinα/α·v, cosα). For example,
     * (0,0,π/2,0) maps back to (0,0,1,0).
     */
    public QUATD exp() {
        double alpha = Math.sqrt(x * x + y * y + z * z);

        QUATD q;

        if (alpha > 1e-6) {
        	double c = Math.sin(alpha)/alpha;
        	q = new QUATD(x*c, y*c, z*c, Math.cos(alpha));
        } else {
        	q = new QUATD(x, y, z, Math.cos(alpha));
        }
        return q;
    }

    /**
     * Works only from its arguments and ignores this. It returns q1·exp(-(log(q1⁻¹·qnext) +
     * log(q1⁻¹·qprev))/4). invq is the conjugate, which equals q1⁻¹ only when q1 has unit length.
     */
    public QUATD innerQuadPoint(QUATD qprev, QUATD q1, QUATD qnext) {
    	// compute intermediate quaternion
    	QUATD invq = new QUATD(-q1.x, -q1.y, -q1.z, q1.w);
    	QUATD qterm = invq.mul(qnext).log().
    		add(invq.mul(qprev).log()).
    		scale(-0.25).exp();
    	
    	return q1.mul(qterm);
    }

    /**
     * this is the start key, q2 the end key, and q1 and q3 the keys before and after them; each of
     * these is first moved into this quaternion's hemisphere. The blend weight 2f(1-f) is 0 at f=0
     * and at f=1, so the result is exactly this and q2 there; it peaks at 0.5 when f=0.5.
     */
    public QUATD squad(QUATD q1, QUATD q2, QUATD q3, double f) {
        QUATD a = this;
        
        // swap to get shortest path
    	if (a.dot(q1) < 0.0) {
    		q1 = q1.scale(-1.0);
    	}
    	if (a.dot(q2) < 0.0) {
    		q2 = q2.scale(-1.0);
    	}
    	if (a.dot(q3) < 0.0) {
    		q3 = q3.scale(-1.0);
    	}

    	// compute intermediate quaternions
    	QUATD b = innerQuadPoint(q1, a, q2);
    	QUATD c = innerQuadPoint(a, q2, q3);

    	// slerp
    	QUATD slerp1 = a.slerp(q2, f);
    	// The control points b and c must not be sign-flipped relative to each other, so
    	// slerpNoInvert is used here.
    	QUATD slerp2 = b.slerpNoInvert(c, f);

    	return slerp1.slerpNoInvert(slerp2, 2*f*(1 - f));
    }

    /**
     * Spline-weighted spherical interpolation between this and q2,
     * using q1 and q3 as the neighbouring control quaternions.
     */
    public QUATD scatrom(QUATD q1, QUATD q2, QUATD q3, double f) {
        // Only q2 is moved into this quaternion's hemisphere; q1 and q3 are used as given. Each
        // weight is sin(θ·Bk(f))/sinθ, so at f=0 p1=1 and the others are 0, giving this; at f=1
        // p2=1, giving b.
        QUATD a = this;
        
        double angle = a.dot(q2);
        // swap to get shortest path
        QUATD b = q2;
    	if (angle < 0.0) {
    		b = b.scale(-1.0);
    		angle = a.dot(b);
    	}

        double p0 = 0.0f, p1 = 0.0f, p2 = 0.0f, p3 = 0.0f;

        // init with spherical interpolation
        angle = Math.acos(angle);
        double sinf = Math.sin(angle);
        // When sinθ is 1e-3 or less, the neighbours q1 and q3 drop out and the result is a linear
        // blend of this and b.
        if (sinf > 1.0e-3) {
            p0 = Math.sin(angle * B1(f)) / sinf;
            p1 = Math.sin(angle * B2(f)) / sinf;
            p2 = Math.sin(angle * B3(f)) / sinf;
            p3 = Math.sin(angle * B4(f)) / sinf;
        } else {
            p0 = 0.0f;
            p1 = 1.0f - f;
            p2 = f;
            p3 = 0.0f;
        }
        return q1.scale(p0).add(a.scale(p1).add(b.scale(p2).add(q3.scale(p3))));
    }

    public void normalize() {
        final double mag2 = x * x + y * y + z * z + w * w;
        // Zero is skipped to avoid dividing by zero, and exactly 1 is already unit length. For
        // example, (0,0,0,2) has mag2=4 and invMag=0.5 and becomes (0,0,0,1).
        if ((mag2 != 0.0) && (mag2 != 1.0)) {
            double invMag = 1.0 / Math.sqrt(mag2);

            x *= invMag;
            y *= invMag;
            z *= invMag;
            w *= invMag;
        }
    }
    
    /**
     * Calculates quaternion that expresses rotation between two ball-points.
     */
    public static QUATD quatFromBallPoints(VECTOR3D ip1, VECTOR3D ip2) {
        // crossprod(ip1,ip2)
        final QUATD quaternion = new QUATD();
        // The cross product goes into x,y,z and the dot product into w. For unit inputs at angle θ
        // about axis n this is (sinθ·n, cosθ), a unit quaternion that rotates by 2θ. The inputs
        // are not normalized here.
        quaternion.x = ip1.y * ip2.z - ip1.z * ip2.y;
        quaternion.y = ip1.z * ip2.x - ip1.x * ip2.z;
        quaternion.z = ip1.x * ip2.y - ip1.y * ip2.x;

        // dotprod(ip1,ip2)
        quaternion.w = ip1.x * ip2.x + ip1.y * ip2.y + ip1.z * ip2.z;

        return quaternion;
    }
    
    /**
     * Returns quaternion created by rotation between two points projected onto a trackball.
     * @param currentPoint Current point on trackball.
     * @param prevPoint Second point on trackball.
     * @param wndOrig Trackball origin.
     * @param width Trackball width.
     * @param height Trackball height
     */
    public static QUATD quatFromTrackBallPoints(
            final POINT currentPoint,
            final POINT prevPoint,
            final POINT wndOrig,
            final double width, final double height) {
        
        // Both points are made relative to the trackball origin before they are projected.
        final POINT prevPnt = new POINT(prevPoint.x - wndOrig.x, prevPoint.y - wndOrig.y);
        final POINT curPnt = new POINT(currentPoint.x - wndOrig.x, currentPoint.y - wndOrig.y);

// project x,y onto a hemisphere
        final VECTOR3D vec3d_1 = new VECTOR3D();
        final VECTOR3D vec3d_2 = new VECTOR3D();
        // Offsets are scaled by height/width, and a point lies on the ball only if the scaled
        // x²+y² is below 1; z then lifts it onto the unit hemisphere. With width=height, an offset
        // of (0.6,0) gives z=0.8, while (0.6,0.8) gives len2=1 and null. Callers get null whenever
        // either point misses the ball.
        vec3d_1.x = (prevPnt.x * height) / width;
        vec3d_1.y = (prevPnt.y * height) / width;
        double len2 = (vec3d_1.x * vec3d_1.x) + (vec3d_1.y * vec3d_1.y);
        if (len2 >= 1.0) {
            return null; //outsideBall
        }
        vec3d_1.z = Math.sqrt(1.0 - len2);

        vec3d_2.x = (curPnt.x * height) / width;
        vec3d_2.y = (curPnt.y * height) / width;
        len2 = (vec3d_2.x * vec3d_2.x) + (vec3d_2.y * vec3d_2.y);
        if (len2 >= 1.0) {
            return null;
        }
        vec3d_2.z = Math.sqrt(1.0 - len2);

        return quatFromBallPoints(vec3d_1, vec3d_2);
    }
    
    /* converts the quaternion to a rotation matrix */
    public MATRIX44D toMatrix() {
        // Applies the standard unit-quaternion-to-rotation formula using doubled products. A
        // non-unit quaternion yields a matrix that is not a pure rotation; (0,0,0,1) yields the
        // identity.
        final double x2 = 2.0f * x, y2 = 2.0f * y, z2 = 2.0f * z;

        final double xx = x * x2,   xy = x * y2,   xz = x * z2;
        final double           yy = y * y2,   yz = y * z2;
        final double                     zz = z * z2;
        final double wx = w * x2,   wy = w * y2,   wz = w * z2;

        final double m11 = 1.0f - (yy + zz), m12 = xy - wz, m13 = xz + wy;
        final double m21 = xy + wz, m22 = 1.0f - (xx + zz), m23 = yz - wx;
        final double m31 = xz - wy, m32 = yz + wx, m33 = 1.0f - (xx + yy);
        
        final MATRIX44D matrix = new MATRIX44D();

        // Only the upper 3×3 block carries the rotation; the other off-diagonal entries are 0 and
        // m44 is 1.
        matrix.m11 = m11; matrix.m21 = m21; matrix.m31 = m31; matrix.m41 = 0.0f;
        matrix.m12 = m12; matrix.m22 = m22; matrix.m32 = m32; matrix.m42 = 0.0f;
        matrix.m13 = m13; matrix.m23 = m23; matrix.m33 = m33; matrix.m43 = 0.0f;
        matrix.m14 = 0.0f; matrix.m24 = 0.0f; matrix.m34 = 0.0f; matrix.m44 = 1.0f;
        return matrix;
    }
	
	/**
	 * setAxis multiplies its angle by this factor, so an angle of 180 becomes a half-angle of
	 * about 1.5708.
	 */
	public static final double TO_HALF_RAD = 0.008726646250000001;
	
	/**
	 * Builds (sin(h)·n, cos(h)) with h = angle·TO_HALF_RAD, and the result has unit length only if
	 * (nx,ny,nz) does. For example, 180 about (0,0,1) gives w≈0 and z≈1.
	 */
	void setAxis(double angle, double nx, double ny, double nz) {
		double ang = angle * TO_HALF_RAD;
		double sn = Math.sin(ang);
		w = Math.cos(ang);
		x = nx * sn;
		y = ny * sn;
		z = nz * sn;
	}
	
	public String toString() {
		return "x=" + x + ", y=" + y + ", z=" + z + " w=" + w;
	}
}
