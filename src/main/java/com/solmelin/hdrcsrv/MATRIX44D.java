/*
 * Holds a 4x4 double transform as sixteen public fields, where mRC is row R, column C. Columns 1
 * to 3 hold the X, Y and Z axis vectors and column 4 holds the offset. Values arrive column by
 * column through assign and the plain 16-value constructor, or row by row through assignT and the
 * flagged constructor that the static factories use. mul composes matrices or maps points, toQuat
 * converts the rotation block, and read and write move all sixteen doubles through an
 * hdrcSerializer row by row.
 */
package com.solmelin.hdrcsrv;

import com.solmelin.hdrc.hdrcSerializer;

import java.io.IOException;
import java.text.DecimalFormat;

public class MATRIX44D {

	/**
	 * mul(VECTOR3D) computes the result's x as m11*x + m12*y + m13*z + m14, so m14 is the x
	 * offset; fields are declared column by column.
	 */
	public double m11;
	public double m21;
	public double m31;
	public double m41;
	public double m12;
	public double m22;
	public double m32;
	public double m42;
	public double m13;
	public double m23;
	public double m33;
	public double m43;
	public double m14;
	public double m24;
	public double m34;
	public double m44;

	/**
	 * Every element starts at 0, so this is the zero matrix, not identity; call setIdentity for a
	 * neutral transform.
	 */
	public MATRIX44D() {

	}

	public MATRIX44D(MATRIX44D c) {
		m11 = c.m11;
		m21 = c.m21;
		m31 = c.m31;
		m41 = c.m41;
		m12 = c.m12;
		m22 = c.m22;
		m32 = c.m32;
		m42 = c.m42;
		m13 = c.m13;
		m23 = c.m23;
		m33 = c.m33;
		m43 = c.m43;
		m14 = c.m14;
		m24 = c.m24;
		m34 = c.m34;
		m44 = c.m44;
	}

	/**
	 * Each vector fills rows 1 to 3 of its column, in argument order; row 4 is 0, 0, 0, 1.
	 */
	public MATRIX44D(VECTOR3D col1, VECTOR3D col2, VECTOR3D col3, VECTOR3D col4) {
		m11 = col1.x;
		m21 = col1.y;
		m31 = col1.z;
		m41 = 0;
		m12 = col2.x;
		m22 = col2.y;
		m32 = col2.z;
		m42 = 0;
		m13 = col3.x;
		m23 = col3.y;
		m33 = col3.z;
		m43 = 0;
		m14 = col4.x;
		m24 = col4.y;
		m34 = col4.z;
		m44 = 1;
	}

	/**
	 * Arguments fill column 1 (m11, m21, m31, m41) first, then column 2, and so on.
	 */
	public MATRIX44D(double m11, double m21, double m31, double m41, double m12, double m22, double m32, double m42,
			double m13, double m23, double m33, double m43, double m14, double m24, double m34, double m44) {
		assign(m11, m21, m31, m41, m12, m22, m32, m42, m13, m23, m33, m43, m14, m24, m34, m44);
	}

	/**
	 * Here the sixteen values are read row by row: the first four arguments land in m11, m12, m13,
	 * m14. The flag's value is never read; passing it only picks this overload.
	 */
	public MATRIX44D(double m11, double m21, double m31, double m41, double m12, double m22, double m32, double m42,
					 double m13, double m23, double m33, double m43, double m14, double m24, double m34, double m44, boolean fOutBy4) {
		assign(m11, m12, m13, m14, m21, m22, m23, m24, m31, m32, m33, m34, m41, m42, m43, m44);
	}

	public void assign(double m11, double m21, double m31, double m41, double m12, double m22, double m32, double m42,
			double m13, double m23, double m33, double m43, double m14, double m24, double m34, double m44) {
		this.m11 = m11;
		this.m21 = m21;
		this.m31 = m31;
		this.m41 = m41;
		this.m12 = m12;
		this.m22 = m22;
		this.m32 = m32;
		this.m42 = m42;
		this.m13 = m13;
		this.m23 = m23;
		this.m33 = m33;
		this.m43 = m43;
		this.m14 = m14;
		this.m24 = m24;
		this.m34 = m34;
		this.m44 = m44;
	}

	/**
	 * Each parameter goes to the field of the same name, so arguments run row by row, the same
	 * layout as the flagged constructor.
	 */
	public void assignT(double m11, double m12, double m13, double m14, double m21, double m22, double m23, double m24,
			double m31, double m32, double m33, double m34, double m41, double m42, double m43, double m44) {
		this.m11 = m11;
		this.m21 = m21;
		this.m31 = m31;
		this.m41 = m41;
		this.m12 = m12;
		this.m22 = m22;
		this.m32 = m32;
		this.m42 = m42;
		this.m13 = m13;
		this.m23 = m23;
		this.m33 = m33;
		this.m43 = m43;
		this.m14 = m14;
		this.m24 = m24;
		this.m34 = m34;
		this.m44 = m44;
	}

	public void setIdentity() {
		assign(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	public VECTOR3D getXVector() {
		return new VECTOR3D(m11, m21, m31);
	}

	public VECTOR3D getYVector() {
		return new VECTOR3D(m12, m22, m32);
	}

	public VECTOR3D getZVector() {
		return new VECTOR3D(m13, m23, m33);
	}

	public VECTOR3D getOffsetVector() {
		return new VECTOR3D(m14, m24, m34);
	}

	/**
	 * These setters overwrite rows 1 to 3 of one column and leave row 4 as it was.
	 */
	public void setXVector(VECTOR3D xVector) {
		this.m11 = xVector.x;
		this.m21 = xVector.y;
		this.m31 = xVector.z;
	}

	public void setYVector(VECTOR3D yVector) {
		this.m12 = yVector.x;
		this.m22 = yVector.y;
		this.m32 = yVector.z;
	}

	public void setZVector(VECTOR3D zVector) {
		this.m13 = zVector.x;
		this.m23 = zVector.y;
		this.m33 = zVector.z;
	}

	public void setOffsetVector(VECTOR3D offset) {
		this.m14 = offset.x;
		this.m24 = offset.y;
		this.m34 = offset.z;
	}

	public void setXVector(double x1, double y1, double z1) {
		this.m11 = x1;
		this.m21 = y1;
		this.m31 = z1;
	}

	public void setYVector(double x_2, double y_2, double z_2) {
		this.m12 = x_2;
		this.m22 = y_2;
		this.m32 = z_2;
	}

	public void setZVector(double x3, double y3, double z3) {
		this.m13 = x3;
		this.m23 = y3;
		this.m33 = z3;
	}

	public void setOffsetVector(double x_Offset, double y_Offset, double z_Offset) {		
		this.m14 = x_Offset;
		this.m24 = y_Offset;
		this.m34 = z_Offset;
	}

	/**
	 * Row 1 of this matrix becomes column 1 of the result, which gives the transpose; this matrix
	 * is unchanged.
	 */
	public MATRIX44D getTranspose() {
		return new MATRIX44D(m11, m12, m13, m14, m21, m22, m23, m24, m31, m32, m33, m34, m41, m42, m43, m44);
	}

	public static MATRIX44D createScaleMatrix(double dXScale, double dYScale, double dZScale) {
		return new MATRIX44D(dXScale, 0, 0, 0, 0, dYScale, 0, 0, 0, 0, dZScale, 0, 0, 0, 0, 1, true);
	}

	/**
	 * Example: createTranslateMatrix(2, 0, 0) sets m14 to 2, so mul maps the point (1, 1, 1) to
	 * (3, 1, 1).
	 */
	public static MATRIX44D createTranslateMatrix(double dXOffset, double dYOffset, double dZOffset) {
		return new MATRIX44D(1, 0, 0, dXOffset, 0, 1, 0, dYOffset, 0, 0, 1, dZOffset, 0, 0, 0, 1, true);
	}

	/**
	 * Angles are in radians, as Math.cos and Math.sin take them.
	 */
	public static MATRIX44D createRotateXMatrix(double dXDegAngleInRadian) {
		double fCosX = Math.cos(dXDegAngleInRadian), fSinX = Math.sin(dXDegAngleInRadian);
		return new MATRIX44D(1, 0, 0, 0, 0, fCosX, -fSinX, 0, 0, fSinX, fCosX, 0, 0, 0, 0, 1, true);
	}

	public static MATRIX44D createRotateYMatrix(double dYDegAngleInRadian) {
		double fCosY = Math.cos(dYDegAngleInRadian), fSinY = Math.sin(dYDegAngleInRadian);
		return new MATRIX44D(fCosY, 0, fSinY, 0, 0, 1, 0, 0, -fSinY, 0, fCosY, 0, 0, 0, 0, 1, true);
	}

	/**
	 * Example: pi/2 gives m11 = 0 and m21 = 1 up to rounding, so mul maps (1, 0, 0) to (0, 1, 0).
	 */
	public static MATRIX44D createRotateZMatrix(double dZDegAngleInRadian) {
		double fCosZ = Math.cos(dZDegAngleInRadian), fSinZ = Math.sin(dZDegAngleInRadian);
		return new MATRIX44D(fCosZ, -fSinZ, 0, 0, fSinZ, fCosZ, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, true);
	}

	/**
	 * With t = 1 - cos, each diagonal entry is that axis component squared times t plus cos. Each
	 * off-diagonal entry is a product such as x*y*t plus or minus the sine times the third
	 * component. x, y, z are not rescaled, so the result is a rotation only for a unit axis. Axis
	 * (0, 0, 1) reproduces createRotateZMatrix.
	 */
	public static MATRIX44D createRotateMatrix(double dAngleInRadians, double x, double y, double z) {
		double c, s;
		c = Math.cos(dAngleInRadians);
		s = Math.sin(dAngleInRadians);
		double t = 1 - c;
		double txy = x * y * t;
		double tyz = y * z * t;
		double txz = x * z * t;
		double xs = x * s;
		double ys = y * s;
		double zs = z * s;
		return new MATRIX44D(x * x * t + c, txy - zs, txz + ys, 0.0, txy + zs, y * y * t + c, tyz - xs, 0.0, txz - ys,
				tyz + xs, z * z * t + c, 0.0, 0.0, 0.0, 0.0, 1.0, true);
	}

	public String toString() {
		// The pattern forces four integer digits and two decimals, with a space before
		// non-negative values: 1.5 prints " 0001.50" and -1.5 prints "-0001.50". Groups separated
		// by semicolons are columns.
		DecimalFormat df = new DecimalFormat(" 0000.00;-0000.00");
		return getClass().getName()
				+ "[" + df.format(m11) + "," + df.format(m21) + "," + df.format(m31) + "," + df.format(m41) + ";   "
				+ df.format(m12) + "," + df.format(m22) + "," + df.format(m32) + "," + df.format(m42) + ";   "
				+ df.format(m13) + "," + df.format(m23) + "," + df.format(m33) + "," + df.format(m43) + ";   "
				+ df.format(m14) + "," + df.format(m24) + "," + df.format(m34) + "," + df.format(m44) + "]";
	}

	/**
	 * Reads row by row, matching write but not the column order of the fields and toString, so
	 * read and write must change together. If the reader throws partway, the earlier fields are
	 * already overwritten.
	 */
	public void read(hdrcSerializer reader) throws IOException {
		this.m11 = reader.readDouble();
		this.m12 = reader.readDouble();
		this.m13 = reader.readDouble();
		this.m14 = reader.readDouble();
		this.m21 = reader.readDouble();
		this.m22 = reader.readDouble();
		this.m23 = reader.readDouble();
		this.m24 = reader.readDouble();
		this.m31 = reader.readDouble();
		this.m32 = reader.readDouble();
		this.m33 = reader.readDouble();
		this.m34 = reader.readDouble();
		this.m41 = reader.readDouble();
		this.m42 = reader.readDouble();
		this.m43 = reader.readDouble();
		this.m44 = reader.readDouble();
	}

	public void write(hdrcSerializer writer) throws IOException {
		writer.writeDouble(this.m11);
		writer.writeDouble(this.m12);
		writer.writeDouble(this.m13);
		writer.writeDouble(this.m14);
		writer.writeDouble(this.m21);
		writer.writeDouble(this.m22);
		writer.writeDouble(this.m23);
		writer.writeDouble(this.m24);
		writer.writeDouble(this.m31);
		writer.writeDouble(this.m32);
		writer.writeDouble(this.m33);
		writer.writeDouble(this.m34);
		writer.writeDouble(this.m41);
		writer.writeDouble(this.m42);
		writer.writeDouble(this.m43);
		writer.writeDouble(this.m44);
	}

	public void setM11(double m11) {
		this.m11 = m11;
	}

	public double getM11() {
		return this.m11;
	}

	public void setM21(double m21) {
		this.m21 = m21;
	}

	public double getM21() {
		return this.m21;
	}

	public void setM31(double m31) {
		this.m31 = m31;
	}

	public double getM31() {
		return this.m31;
	}

	public void setM41(double m41) {
		this.m41 = m41;
	}

	public double getM41() {
		return this.m41;
	}

	public void setM12(double m12) {
		this.m12 = m12;
	}

	public double getM12() {
		return this.m12;
	}

	public void setM22(double m22) {
		this.m22 = m22;
	}

	public double getM22() {
		return this.m22;
	}

	public void setM32(double m32) {
		this.m32 = m32;
	}

	public double getM32() {
		return this.m32;
	}

	public void setM42(double m42) {
		this.m42 = m42;
	}

	public double getM42() {
		return this.m42;
	}

	public void setM13(double m13) {
		this.m13 = m13;
	}

	public double getM13() {
		return this.m13;
	}

	public void setM23(double m23) {
		this.m23 = m23;
	}

	public double getM23() {
		return this.m23;
	}

	public void setM33(double m33) {
		this.m33 = m33;
	}

	public double getM33() {
		return this.m33;
	}

	public void setM43(double m43) {
		this.m43 = m43;
	}

	public double getM43() {
		return this.m43;
	}

	public void setM14(double m14) {
		this.m14 = m14;
	}

	public double getM14() {
		return this.m14;
	}

	public void setM24(double m24) {
		this.m24 = m24;
	}

	public double getM24() {
		return this.m24;
	}

	public void setM34(double m34) {
		this.m34 = m34;
	}

	public double getM34() {
		return this.m34;
	}

	public void setM44(double m44) {
		this.m44 = m44;
	}

	public double getM44() {
		return this.m44;
	}

	// Mul matrix
	public MATRIX44D mul(MATRIX44D c) {
		// Each result element is row R of this dotted with column C of c. The result is a new
		// matrix, so a.mul(a) works; on a point, c is applied first, then this.
		MATRIX44D m = new MATRIX44D();

		m.m11 = m11 * c.m11 + m12 * c.m21 + m13 * c.m31 + m14 * c.m41;
		m.m21 = m21 * c.m11 + m22 * c.m21 + m23 * c.m31 + m24 * c.m41;
		m.m31 = m31 * c.m11 + m32 * c.m21 + m33 * c.m31 + m34 * c.m41;
		m.m41 = m41 * c.m11 + m42 * c.m21 + m43 * c.m31 + m44 * c.m41;

		m.m12 = m11 * c.m12 + m12 * c.m22 + m13 * c.m32 + m14 * c.m42;
		m.m22 = m21 * c.m12 + m22 * c.m22 + m23 * c.m32 + m24 * c.m42;
		m.m32 = m31 * c.m12 + m32 * c.m22 + m33 * c.m32 + m34 * c.m42;
		m.m42 = m41 * c.m12 + m42 * c.m22 + m43 * c.m32 + m44 * c.m42;

		m.m13 = m11 * c.m13 + m12 * c.m23 + m13 * c.m33 + m14 * c.m43;
		m.m23 = m21 * c.m13 + m22 * c.m23 + m23 * c.m33 + m24 * c.m43;
		m.m33 = m31 * c.m13 + m32 * c.m23 + m33 * c.m33 + m34 * c.m43;
		m.m43 = m41 * c.m13 + m42 * c.m23 + m43 * c.m33 + m44 * c.m43;

		m.m14 = m11 * c.m14 + m12 * c.m24 + m13 * c.m34 + m14 * c.m44;
		m.m24 = m21 * c.m14 + m22 * c.m24 + m23 * c.m34 + m24 * c.m44;
		m.m34 = m31 * c.m14 + m32 * c.m24 + m33 * c.m34 + m34 * c.m44;
		m.m44 = m41 * c.m14 + m42 * c.m24 + m43 * c.m34 + m44 * c.m44;

		return m;
	}

	public VECTOR3D mul(VECTOR3D v) {
		VECTOR3D r = new VECTOR3D();
		r.x = m11 * v.x + m12 * v.y + m13 * v.z + m14;
		r.y = m21 * v.x + m22 * v.y + m23 * v.z + m24;
		r.z = m31 * v.x + m32 * v.y + m33 * v.z + m34;
		double w = m41 * v.x + m42 * v.y + m43 * v.z + m44;
		// v counts as a point with fourth coordinate 1, and dividing by w applies perspective.
		// When row 4 is 0, 0, 0, 1, w is 1 and nothing changes. A w of 0 yields infinite or NaN
		// components.
		r.x /= w;
		r.y /= w;
		r.z /= w;
		return r;
	}

	/**
	 * Only the upper-left 3x3 block is read, and it must be a rotation for the result to be a
	 * rotation quaternion.
	 */
	public QUATD toQuat() {
		QUATD q = new QUATD();
		MATRIX44D m=this;
		double tr = m.m11 + m.m22 + m.m33 + 1.0;
		// tr must be clearly positive for the square root and the division below; a half turn
		// gives 0, or about 1e-16 after rounding, and takes the other branch.
		if (tr > 1e-8) {
			// For a rotation, tr equals 4w^2, so S = 1/(4w) and w = 0.25/S. Example: the identity
			// gives tr = 4, S = 0.25, w = 1 and x = y = z = 0.
			double S = 0.5 / Math.sqrt(tr);
			q.w= 0.25 / S;
			q.x= (m.m32 - m.m23) * S;
			q.y= (m.m13 - m.m31) * S;
			q.z= (m.m21 - m.m12) * S;
		} else {
			// Each diagonal element equal to the largest one is handled in turn; later matches overwrite earlier ones.
			// S is 4 times the component of that axis; w takes the same differences as above.
			double max = Math.max(m.m11, Math.max(m.m22, m.m33));
			if (max == m.m11) {
				// Example: a half turn about X has diagonal 1, -1, -1, so S = 4, x = 1 and y, z
				// and w are 0.
				double S = Math.sqrt(1.0 + m.m11 - m.m22 - m.m33) * 2;
				q.x = S / 4;
				q.y = (m.m12 + m.m21) / S; 
				q.z = (m.m13 + m.m31) / S; 
				q.w = (m.m32 - m.m23) / S; 
			}
			if (max == m.m22) { 
				double S = Math.sqrt(1.0 + m.m22 - m.m11 - m.m33) * 2;
				q.x = (m.m12 + m.m21) / S; 
				q.y = S / 4; 
				q.z = (m.m23 + m.m32) / S; 
				q.w = (m.m13 - m.m31) / S; 
			}
			if (max == m.m33) { 
				double S = Math.sqrt(1.0 + m.m33 - m.m11 - m.m22) * 2;
				q.x = (m.m13 + m.m31) / S; 
				q.y = (m.m23 + m.m32) / S; 
				q.z = S / 4; 
				q.w = (m.m21 - m.m12) / S; 
			}
		}
		return q;
	}
}
