/*
 * Wraps a native geometry object held through the handle m_nid: each public accessor forwards to a
 * matching native method with that handle as its first argument. Bulk data moves through
 * lock/unlock pairs, where a lock fetches a native array into a cached field and the matching
 * unlock hands that same array back and clears the field, so each unlock must follow its own lock.
 * The OBJ loaders and the uniform color, shading and centering helpers are built on these pairs.
 * releaseSessionResources sets the handle to 0.
 */
package com.solmelin.hdrc;

import com.solmelin.hdrc.utils.objloader.OBJFile;
import com.solmelin.hdrc.utils.objloader.OBJPolygon;
import com.solmelin.hdrc.utils.objloader.OBJVector3D;
import com.solmelin.hdrcext.JNICalls;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

public class hdrcVertexCallListContext implements hdrcDefines {
	
	/**
	 * Handle passed to every native call; releaseSessionResources sets it to 0, the invalid state.
	 */
	private long m_nid; // if = 0 then I'm invalid
	
    static {
        // Runs once when the class loads, so native setup happens before any native method here
        // can be called.
        JNICalls.initNativeCalls();
    }
    
    /**
     * Allocates a fresh matrix on each call and lets the native side fill it, so the caller owns
     * the returned object.
     */
    public MATRIX44D getTransform() {
    	MATRIX44D m = new MATRIX44D();
    	getTransform(m_nid, m);
    	return m;
    }
    
    protected native int getTransform(long nid, MATRIX44D transform);
    
    public void setTransform(MATRIX44D m) {
    	setTransform(m_nid, m);
    }
    
    protected native int setTransform(long nid, MATRIX44D transform);
    
    public long getId() {
    	return getId(m_nid);
    }
    
    protected native long getId(long nid);
	    
    public long getNID() {
    	return m_nid;
    }
    
    /**
     * Keeps only the handle; nothing else from the arguments is stored.
     */
    protected hdrcVertexCallListContext(hdrcServerContext sc,hdrcSerializer ser,long geoNID) {
		m_nid = geoNID;
	}   
    
    public boolean isEdited() {
    	return isEdited(m_nid);
    }
    
    protected native boolean isEdited(long nid);
    
    public int getNumVertices() {
    	return getNumVertices(m_nid);
    }
    
    protected native int getNumVertices(long nid);
    
    public void setNumVertices(int n) {
    	setNumVertices(m_nid,n);
    }
    
    protected native int setNumVertices(long nid,int n);
    
    public int getNumIndices() {
    	return getNumIndices(m_nid);
    }
    
    protected native int getNumIndices(long nid);
    
    public void setNumIndices(int n) {
    	setNumIndices(m_nid,n);
    }
    
    protected native int setNumIndices(long nid,int n);
    
    public void setType(int t) {
    	setType(m_nid,t);
    }
    
    protected native int setType(long nid,int t);
    
    public int getType() {
    	return getType(m_nid);
    }
    
    protected native int getType(long nid);
    
    public void setLineWidth(float w) {
    	setLineWidth(m_nid,w);
    }
    
    protected native int setLineWidth(long nid,float w);
    
    public float getLineWidth() {
    	return getLineWidth(m_nid);
    }
    
    protected native float getLineWidth(long nid);
    
	/**
	 * The returned array is also stored in m_cachedVerts so unlockVertices can pass the same array
	 * back; a second lock before unlocking replaces the cached reference.
	 */
	public float[] lockVertices(int offset,int len) {
		m_cachedVerts = lockVertices(m_nid,offset,len);
		return m_cachedVerts;
	}
	protected native float[] lockVertices(long nid,int offset,int len);
	
	public float[] lockNormals(int offset,int len) {
		m_cachedNorms = lockNormals(m_nid, offset, len);
		return m_cachedNorms;
	}
	protected native float[] lockNormals(long nid,int offset,int len);
	
	public byte[] lockColors(int offset,int len) {
		m_cachedColors = lockColors(m_nid, offset, len);
		return m_cachedColors;
	}
	protected native byte[] lockColors(long nid,int offset,int len);
	
	public byte[] lockShadingEnabled(int offset,int len) {
		m_cachedShadingEnabled = lockShadingEnabled(m_nid,offset,len);
		return m_cachedShadingEnabled;
	}
	protected native byte[] lockShadingEnabled(long nid,int offset,int len);
	
	public int[] lockIndices(int offset,int len) {
		m_cachedIndices = lockIndices(m_nid, offset, len);
		return m_cachedIndices;
	}
	protected native int[] lockIndices(long nid,int offset,int len);
	
	/**
	 * Sends the cached array back for the given range and then drops it, so calling unlock again
	 * without a new lock passes null to the native side.
	 */
	public void unlockVertices(boolean bUpdateCache,int offset,int len) {
		unlockVertices(m_nid,m_cachedVerts,bUpdateCache,offset,len);
		m_cachedVerts = null;
	}
	protected native int unlockVertices(long nid,float[] arr,boolean bUpdateCache,int offset,int len);
	
	public void unlockNormals(boolean bUpdateCache,int offset,int len) {
		unlockNormals(m_nid,m_cachedNorms,bUpdateCache,offset,len);
		m_cachedNorms = null;
	}
	protected native int unlockNormals(long nid,float[] norms,boolean bUpdateCache,int offset,int len);
	
	public void unlockColors(boolean bUpdateCache,int offset,int len) {
		unlockColors(m_nid,m_cachedColors,bUpdateCache,offset,len);
		m_cachedColors = null;
	}
	protected native int unlockColors(long nid,byte[] colors,boolean bUpdateCache,int offset,int len);
	
	public void unlockShadingEnabled(boolean bUpdateCache,int offset,int len) {
		unlockShadingEnabled(m_nid,m_cachedShadingEnabled,bUpdateCache,offset,len);
		m_cachedShadingEnabled = null;
	}
	protected native int unlockShadingEnabled(long nid,byte[] arr,boolean bUpdateCache,int offset,int len);
	
	public void unlockIndices(boolean bUpdateCache,int offset,int len) {
		unlockIndices(m_nid,m_cachedIndices,bUpdateCache,offset,len);
		m_cachedIndices = null; 
	}
	protected native int unlockIndices(long nid,int[] arr,boolean bUpdateCache,int offset,int len);
		
	/**
	 * Returns 0 whatever the native call reports; afterwards every wrapper call on this object
	 * passes handle 0.
	 */
	public long releaseSessionResources() throws IOException {
		releaseSessionResources(m_nid);
		m_nid = 0;
		return 0;
	}
	protected native long releaseSessionResources(long nid);
	
	/**
	 * Builds unindexed triangles: each polygon is fanned around its first index and every triangle
	 * gets three vertices of its own, with a normal per vertex taken from the OBJ normal list or
	 * computed from the triangle when any of its three normals is missing.
	 */
	public boolean initFromOBJ(OBJFile objFile) {
		// count the triangle vertices
		int numVerts = 0;
		// A polygon with n indices fans into n-2 triangles of 3 vertices each, so a quad adds 6
		// vertices and a pentagon 9.
		for (int i=0;i<objFile.m_polygons.size();++i) {
			numVerts+=(objFile.m_polygons.get(i).m_indices.size()-2) * 3;
		}
		
		// Resizes only when the count differs, so reloading a mesh of the same size keeps the
		// existing allocation.
		if (getNumVertices() != numVerts) {
			setNumVertices(numVerts);
		}
		
		// use cache
		float[] verts = lockVertices(0, numVerts);
		float[] norms = lockNormals(0, numVerts);
		// cur counts floats, three per vertex, and serves as the same offset into both verts and
		// norms.
		int cur = 0;
		
		for (int i=0;i<objFile.m_polygons.size();++i) {
			OBJPolygon poly = objFile.m_polygons.get(i);		
			for (int f=2;f<poly.m_indices.size();++f) {
				boolean bNeedsNormals = false;
				int v0, v1, v2;
				v0 = poly.m_indices.get(0).intValue() - 1; // fan triangle 0, f-1, f; OBJ indices are 1-based
				v1 = poly.m_indices.get(f-1).intValue() - 1;
				v2 = poly.m_indices.get(f).intValue() - 1;
				int n0, n1, n2;
				// When the polygon's normal-index list is too short for this corner, the vertex's
				// own position index is used as its normal index.
				if (poly.m_normIndices.size() > f-2) {
					n0 = poly.m_normIndices.get(0).intValue() - 1;
				} else {
					n0 = v0;
				}
				if (poly.m_normIndices.size() > f-1) {
					n1 = poly.m_normIndices.get(f-1).intValue() - 1;
				} else {
					n1 = v1;
				}
				if (poly.m_normIndices.size() > f) {
					n2 = poly.m_normIndices.get(f).intValue() - 1;
				} else {
					n2 = v2;
				}
				
				OBJVector3D v = objFile.m_verts.get(v0);
				verts[cur] = (float)v.x;
				cur++; verts[cur] = (float)v.y;
				cur++; verts[cur] = (float)v.z;
				cur++;
				
				// A normal is read only when its normal index lies inside the normal list.
				if (n0 < objFile.m_norms.size()) {
					// have a normal for this vertex
					v = objFile.m_norms.get(n0);
					// Steps back three floats to write the normal at the offset of the position
					// just written, ending with cur where it was before.
					cur-=3; norms[cur] = (float)v.x;
					cur++; norms[cur] = (float)v.y;
					cur++; norms[cur] = (float)v.z;
					cur++;
				} else {
					// no normals
					bNeedsNormals = true;
				}
				
				v = objFile.m_verts.get(v1);
				verts[cur] = (float)v.x;
				cur++; verts[cur] = (float)v.y;
				cur++; verts[cur] = (float)v.z;
				cur++;
				
				if (n1 < objFile.m_norms.size()) {
					// have a normal for this vertex
					v = objFile.m_norms.get(n1);
					cur-=3; norms[cur] = (float)v.x;
					cur++; norms[cur] = (float)v.y;
					cur++; norms[cur] = (float)v.z;
					cur++;
				} else {
					// no normals
					bNeedsNormals = true;
				}				
				
				v = objFile.m_verts.get(v2);
				verts[cur] = (float)v.x;
				cur++; verts[cur] = (float)v.y;
				cur++; verts[cur] = (float)v.z;
				cur++;
				
				if (n2 < objFile.m_norms.size()) {
					// have a normal for this vertex
					v = objFile.m_norms.get(n2);
					cur-=3; norms[cur] = (float)v.x;
					cur++; norms[cur] = (float)v.y;
					cur++; norms[cur] = (float)v.z;
					cur++;
				} else {
					// no normals
					bNeedsNormals = true;
				}
				
				
				// One missing normal makes all three vertices take the flat face normal, which is
				// computed from the three positions just written at cur-9 through cur-1.
				if (bNeedsNormals) {
					VECTOR3D _v00 = new VECTOR3D(verts[cur-9],verts[cur-8],verts[cur-7]);
					VECTOR3D _v01 = new VECTOR3D(verts[cur-6],verts[cur-5],verts[cur-4]);
					VECTOR3D _v02 = new VECTOR3D(verts[cur-3],verts[cur-2],verts[cur-1]);
					// compute normal
					VECTOR3D tmp1 = _v01.sub(_v00);
					VECTOR3D tmp2 = _v02.sub(_v00);
					tmp1.normalize();
					tmp2.normalize();
					
					// The cross product of edges v1-v0 and v2-v0 follows the winding order 0, f-1,
					// f.
					VECTOR3D nor = tmp1.cross(tmp2);
					nor.normalize();
					// The loop body advances _c twice and the header once, giving a stride of
					// three floats: x, y, z for each of the three vertices.
					for (int _c=cur-9;_c<cur;++_c) {
						norms[_c] = (float)nor.x; ++_c;
						norms[_c] = (float)nor.y; ++_c;
						norms[_c] = (float)nor.z;
					}
				}				
			}
		}
		// Passing true pushes both filled arrays back for the whole range.
		unlockVertices(true, 0, numVerts);
		unlockNormals(true, 0, numVerts);		
		return true;		
	}

	/**
	 * Indexed variant: positions are copied once per OBJ vertex and triangles are stored as index
	 * triples.
	 */
	public boolean initFromOBJIndexBufferNormalsRequired(OBJFile objFile) {
		int totalVertices = objFile.m_verts.size();
		int totalTris = 0;
		for (int i=0;i<objFile.m_polygons.size();++i) {
			totalTris+=objFile.m_polygons.get(i).m_indices.size() - 2;
		}
		int totalIndices = totalTris * 3;
		
		if (getNumVertices() != totalVertices) {
			setNumVertices(totalVertices);
		}
		
		if (getNumIndices() != totalIndices) {
			setNumIndices(totalIndices);
		}
		
		// use cache
		float[] verts = lockVertices(0, totalVertices);
		float[] norms = lockNormals(0, totalVertices);
		int[] ind = lockIndices(0, totalIndices);
		int cur = 0;
		
		// Normals are read by vertex position index, so the OBJ file needs at least as many
		// normals as vertices; the polygons' normal indices are not consulted.
		for (int i=0;i<objFile.m_verts.size();++i) {	
			OBJVector3D v = objFile.m_verts.get(i);
			verts[cur] = (float)v.x;
			cur++; verts[cur] = (float)v.y;
			cur++; verts[cur] = (float)v.z;
			cur++;
			
			v = objFile.m_norms.get(i);
			cur-=3; norms[cur] = (float)v.x;
			cur++; norms[cur] = (float)v.y;
			cur++; norms[cur] = (float)v.z;
			cur++;					
		}
		
		// Resets cur because it now counts entries in the index array, not floats.
		cur = 0;
		for (int i=0;i<objFile.m_polygons.size();++i) {
			OBJPolygon poly = objFile.m_polygons.get(i);			
			for (int f=2;f<poly.m_indices.size();++f) {
				int v0, v1, v2;
				v0 = poly.m_indices.get(0).intValue() - 1; // fan triangle 0, f-1, f; OBJ indices are 1-based
				v1 = poly.m_indices.get(f-1).intValue() - 1;
				v2 = poly.m_indices.get(f).intValue() - 1;				

				// Stored indices are the 0-based vertex positions; a pentagon with indices 1..5
				// yields 0,1,2, 0,2,3, 0,3,4.
				ind[cur]=v0;
				cur++;
				ind[cur]=v1;
				cur++;
				ind[cur]=v2;
				cur++;				
			}
		}
		unlockVertices(true, 0, totalVertices);
		unlockNormals(true, 0, totalVertices);		
		unlockIndices(true, 0,totalIndices);
		return true;
	}

	public void setUniformShadingEnabled(boolean on) {
		// With no vertices, nothing is locked or unlocked.
		if (getNumVertices()==0) return;
		
		byte[] shading = lockShadingEnabled(0, getNumVertices());
		// Every byte of the locked array gets the same value, 1 for on and 0 for off.
		for (int i=0;i<shading.length;++i) {
			shading[i] = on?(byte)1:(byte)0;
		}
		unlockShadingEnabled(true, 0, getNumVertices());			
	}

	public void setUniformColor(int r,int g,int b,int alpha) {
		if (getNumVertices()==0) return;
		
		// Writes four bytes per vertex in r, g, b, alpha order; the casts keep the low 8 bits, so
		// 255 is stored as the signed byte -1.
		byte[] colors = lockColors(0, getNumVertices());
		for (int i=0;i<colors.length;++i) {
			colors[i] = (byte)r; ++i;
			colors[i] = (byte)g; ++i;
			colors[i] = (byte)b; ++i;
			colors[i] = (byte)alpha;
		}
		unlockColors(true, 0, getNumVertices());		
		
	}

	public void centerVerticesOnAverageLocation() {
		int numVerts = getNumVertices();
		float[] verts = lockVertices(0, getNumVertices());
		// sum
		float[] average = new float[3];
		// Accumulates with a stride of three floats: x into slot 0, y into slot 1, z into slot 2.
		for (int i=0;i<verts.length;++i) {
			average[0]+=verts[i]; ++i;
			average[1]+=verts[i]; ++i;
			average[2]+=verts[i];
		}
		
		// average
		average[0]/=numVerts;
		average[1]/=numVerts;
		average[2]/=numVerts;				
		
		// Subtracting the average moves the centroid to the origin; for points (0,0,0) and (2,4,6)
		// the average is (1,2,3), giving (-1,-2,-3) and (1,2,3).
		for (int i=0;i<verts.length;++i) {
			verts[i]-=average[0]; ++i;
			verts[i]-=average[1]; ++i;
			verts[i]-=average[2];
		}		
		unlockVertices(true, 0, numVerts);		
		
	}

	/**
	 * Each cache holds the array between a lock call and its matching unlock, and is null
	 * otherwise.
	 */
	protected float[] m_cachedVerts, m_cachedNorms;
	protected byte[] m_cachedColors,m_cachedShadingEnabled;
	protected int[] m_cachedIndices;
	
	protected MATRIX44D m_transform;
	protected int m_type;
	protected float m_lineWidth;
	
} // hdrcVertexCallListContext
