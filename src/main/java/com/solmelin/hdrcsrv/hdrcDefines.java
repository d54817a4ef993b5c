/*
 * Holds the shared constants for the render server; it has no methods and no state, and every
 * field is implicitly public, static and final. The values come in two kinds. Bit flags are
 * combined with | and tested with &: the RT_, RPM_, RF_, DT_, VCLF_, TO_ and MESH_UPDATE_ groups.
 * Enumerated codes are compared with ==: update modes, qualities, stages, command ids and load
 * options. Limits bound image sizes, zoom, volume dimensions and opacity values, and the fragment
 * fields of CP_ are packed into one int through masks and shifts.
 */
package com.solmelin.hdrcsrv;

/**
This file contains all the constants that affect hdrc. 
<p>
<pre>
MIP                             Render Type
XRAY                            Render Type
MPR_XY                          Render Type
MPR_XZ                          Render Type
MPR_YZ                          Render Type
MPR_AXIAL                       Render Type
MPR_SAGITTAL                    Render Type
MPR_CORONAL                     Render Type
MPR_OBLIQUE                     Render Type
BRUTE_FORCE                     Render Type
UPDATE_MODE_CLEAR               Update Mode
UPDATE_MODE_POSITIVE            Update Mode
UPDATE_MODE_NEGATIVE            Update Mode
UPDATE_MODE_INVERT              Update Mode
UPDATE_MODE_REBUILD             Update Mode
RENDER_QUALITY_DRAFT            Render Quality
RENDER_QUALITY_BEST             Render Quality
RENDER_QUALITY_PRINT            Render Quality
*RENDER_QUALITY_NONE             Render Quality
*RENDER_QUALITY_RAW              Render Quality
*RENDER_QUALITY_BETTER           Render Quality
LIGHT_MODEL_BEAM                Light Model
LIGHT_MODEL_HEADLIGHT           Light Model
- Render Range Type
RENDER_RANGE_TYPE_LINES         Inner Render Range Type
RENDER_RANGE_TYPE_LINES_END_COLOR Inner Render Range Type
RENDER_RANGE_TYPE_BSPLINE       Inner Render Range Type
RENDER_RANGE_STATUS_ENABLED     Render Range Status
RENDER_RANGE_STATUS_DISABLED    Render Range Status
RENDER_STAGE_PROGR1             Render Stage
RENDER_STAGE_PROGR2             Render Stage
RENDER_STAGE_PROGR3             Render Stage
RENDER_STAGE_PROGR4             Render Stage
RENDER_STAGE_FINAL              Render Stage
RENDER_STAGE_CURRENT            Render Stage
RENDER_STAGE_AUTO_IMPROVE       Render Stage
SEGMENTATION_TYPE_ADDITIVE      Segmentation Type
SEGMENTATION_TYPE_SUBTRACTIVE   Segmentation Type
CUT_PLANE_TYPE_POSITIVE         Cut Plane Type
CUT_PLANE_TYPE_NEGATIVE         Cut Plane Type
CUT_PLANE_STATUS_DISABLED       Cut Plane Status
CUT_PLANE_STATUS_ENABLED        Cut Plane Status
* </pre>
*/
public interface hdrcDefines {
	/**
	 * RT_NONE sets no bit, so a test such as (type & RT_NONE) != 0 never succeeds; compare it with
	 * == instead. The projection flags below take bits 7 through 22 (0x0080 to 0x400000). The MPR
	 * orientation flags take bits 0 through 6, so one of each can share one int, for example
	 * RT_MPR_AXIAL | RT_PARALLEL = 0x0088.
	 */
	public static final int RT_NONE       = 0;
	public static final int RT_PARALLEL   = 0x0080;
	public static final int RT_PERSPECTIVE   = 0x0100;
	public static final int RT_THICK_MIP  = 0x0200;
	public static final int RT_THICK_FADED_MIP = 0x0400;
	public static final int RT_THIN_MIP   = 0x0800;
	public static final int RT_THIN_FMIP  = 0x1000;
	public static final int RT_MPR_CURVED = 0x2000;
	public static final int RT_THIN_AVE  = 0x4000;
	public static final int RT_THIN_MINIP  = 0x8000;
	public static final int RT_RESERVED16  = 0x10000;
	public static final int RT_AUTO_MIP  = 0x20000;
	public static final int RT_AUTO_FADED_MIP = 0x40000;
	public static final int RT_AUTO_MINIP  = 0x80000;
	public static final int RT_THICK_MINIP = 0x100000;
	public static final int RT_THICK_MIP_PERSPECTIVE = 0x200000;
	public static final int RT_THICK_MINIP_PERSPECTIVE = 0x400000;

	/**
	 * Each orientation is a single bit, and all seven fit inside 0x007F, under the lowest
	 * projection flag.
	 */
	public static final int RT_MPR_XY     = 0x0001;
	public static final int RT_MPR_XZ     = 0x0002;
	public static final int RT_MPR_YZ     = 0x0004;
	public static final int RT_MPR_AXIAL     = 0x0008;
	public static final int RT_MPR_SAGITTAL     = 0x0010;
	public static final int RT_MPR_CORONAL     = 0x0020;
	public static final int RT_MPR_OBLIQUE     = 0x0040;

	/**
	 * These reuse the bits of RT_THICK_MIP (0x0200) and RT_THICK_FADED_MIP (0x0400). The names are
	 * the same int, so a switch cannot list both as case labels, and a bit test for one also
	 * matches the other.
	 */
	public static final int RT_MIP        = 0x0200;
	public static final int RT_XRAY       = 0x0400;

	/**
	 * These four equal RT_THIN_MIP, RT_THIN_FMIP, RT_THIN_AVE and RT_THIN_MINIP bit for bit
	 * (0x0800, 0x1000, 0x4000, 0x8000), so they cannot be told apart from those by value.
	 */
	public static final int RT_BRUTE_FORCE_MIP     = 0x0800;
	public static final int RT_BRUTE_FORCE_FMIP     = 0x1000;
	public static final int RT_BRUTE_FORCE_AVE     = 0x4000;
	public static final int RT_BRUTE_FORCE_MINIP     = 0x8000;

	/**
	 * Update modes are plain codes from 0 to 10, not bits, and must be compared with ==. OR-ing
	 * two of them gives a third mode: POSITIVE | NEGATIVE = 3, which is INVERT.
	 */
	public static final int UPDATE_MODE_CLEAR    = 0;
	public static final int UPDATE_MODE_POSITIVE = 1;
	public static final int UPDATE_MODE_NEGATIVE = 2;
	public static final int UPDATE_MODE_INVERT   = 3;
	public static final int UPDATE_MODE_REBUILD  = 4;
	public static final int UPDATE_MODE_SET_TF_1 = 5; 
	public static final int UPDATE_MODE_SET_TF_2 = 6; 
	public static final int UPDATE_MODE_CLEAR_MULTI_TF = 7;
	public static final int UPDATE_MODE_INVERT_MULTI_TF = 8;
	public static final int UPDATE_MODE_CLEAR_NODES_ONLY = 9;
	public static final int UPDATE_MODE_CLEAR_BY_MASK = 10;

	public static final int COLOR_MODEL_NONE             = 0;
	public static final int COLOR_MODEL_GRAYSCALE8       = 1;
	public static final int COLOR_MODEL_GRAYSCALE12      = 2;
	public static final int COLOR_MODEL_RGB              = 3;

	/**
	 * Quality rises with the number, so a test such as quality >= RENDER_QUALITY_DRAFT ranks
	 * levels. PRINT is Integer.MAX_VALUE, so it outranks every other level, and adding anything to
	 * it overflows to a negative int.
	 */
	public static final int RENDER_QUALITY_NONE    = 0;
	public static final int RENDER_QUALITY_RAW     = 1;
	public static final int RENDER_QUALITY_DRAFT   = 2;
	public static final int RENDER_QUALITY_BETTER  = 3;
	public static final int RENDER_QUALITY_BEST    = 4;
	public static final int RENDER_QUALITY_PRINT   = Integer.MAX_VALUE;

	public static final int LIGHT_MODEL_BEAM       = 0;
	public static final int LIGHT_MODEL_HEADLIGHT  = 1;

	/**
	 * Range types are codes 0 through 5, compared with ==, not OR-ed.
	 */
	public static final int RENDER_RANGE_TYPE_NONE = 0;
	public static final int RENDER_RANGE_TYPE_LINES = 1;
	public static final int RENDER_RANGE_TYPE_LINES_END_COLOR = 2;
	public static final int RENDER_RANGE_TYPE_BSPLINE = 3;
	public static final int RENDER_RANGE_TYPE_CATMUL = 4;
	public static final int RENDER_RANGE_TYPE_AUTO_COLOR = 5;

	/**
	 * Here ENABLED is 0 and DISABLED is 1, the reverse of CUT_PLANE_STATUS_ENABLED = 1. A status
	 * value from one group cannot be reused in the other.
	 */
	public static final int RENDER_RANGE_STATUS_ENABLED = 0;
	public static final int RENDER_RANGE_STATUS_DISABLED = 1;

	/**
	 * The high byte runs 1 to 6 and keeps every code distinct, although low bytes repeat: 0x02 for
	 * both LUMINANCE12 and LUMINANCE16, and 0x04 for both RGBA and RGBX. Compare whole values, not
	 * bytes.
	 */
	public static final int IMAGE_TYPE_NONE             = 0;
	public static final int IMAGE_TYPE_LUMINANCE8       = 0x0101;
	public static final int IMAGE_TYPE_LUMINANCE12      = 0x0202;
	public static final int IMAGE_TYPE_LUMINANCE16      = 0x0302;
	public static final int IMAGE_TYPE_RGB              = 0x0403;
	public static final int IMAGE_TYPE_RGBA             = 0x0504;
	public static final int IMAGE_TYPE_RGBX             = 0x0604;

	/**
	 * Stages are numbered in order, so stage < RENDER_STAGE_FINAL selects NONE and the six
	 * progressive stages.
	 */
	public static final int RENDER_STAGE_NONE         = 0;
	public static final int RENDER_STAGE_PROGR0       = 1;
	public static final int RENDER_STAGE_PROGR1       = 2;
	public static final int RENDER_STAGE_PROGR2       = 3;
	public static final int RENDER_STAGE_PROGR3       = 4;
	public static final int RENDER_STAGE_PROGR4       = 5;
	public static final int RENDER_STAGE_PROGR5       = 6;
	public static final int RENDER_STAGE_FINAL 	      = 7;
	/**
	 * CURRENT (8) and AUTO_IMPROVE (9) are numerically above FINAL, so an ordered test against
	 * FINAL counts them as later than it.
	 */
	public static final int RENDER_STAGE_CURRENT 	  = 8; 
	public static final int RENDER_STAGE_AUTO_IMPROVE = 9;

	/**
	 * Same numbers as ST_ADDITIVE and ST_SUBTRACTIVE further down.
	 */
	public static final int SEGMENTATION_TYPE_ADDITIVE       = 0;
	public static final int SEGMENTATION_TYPE_SUBTRACTIVE    = 1;

    public static final int CUT_PLANE_TYPE_POSITIVE       = 0; 
    public static final int CUT_PLANE_TYPE_NEGATIVE   	  = 1; 
    public static final int CUT_PLANE_STATUS_DISABLED     = 0;
    public static final int CUT_PLANE_STATUS_ENABLED      = 1;
    
    /**
     * Cut plane modes are codes 0 to 2, compared with ==.
     */
    public static final int CUT_PLANE_MODE_STANDARD      = 0;
    public static final int CUT_PLANE_MODE_MAX_DISTANCE  = 1;
    public static final int CUT_PLANE_MODE_MIN_DISTANCE  = 2;
    
    /**
     * Each RPM_ bit marks one group of render parameters. Masks are built with | and tested with
     * (mask & RPM_X) != 0.
     */
    public static final int RPM_NONE = 0;
    public static final int RPM_RENDER_TYPE = 1; //0x0001;
    public static final int RPM_TRANSFORM_XPOS = 2; //0x0002;
    public static final int RPM_TRANSFORM_YPOS = 4; //0x0004;
    public static final int RPM_TRANSFORM_ZPOS = 8; //0x0008;
    /**
     * Equals XPOS | YPOS | ZPOS: 2 + 4 + 8 = 14.
     */
    public static final int RPM_TRANSFORM_OFFSET = 0xE; //0x000E;
    public static final int RPM_TRANSFORM_RSS = 16; //0x0010;
    public static final int RPM_TRANSFORM_PC = 32; //0x0020;
    /**
     * Equals RPM_TRANSFORM_OFFSET | RPM_TRANSFORM_RSS | RPM_TRANSFORM_PC: 14 + 16 + 32 = 62. It
     * leaves out RPM_RENDER_TYPE (bit 0).
     */
    public static final int RPM_TRANSFORM = 0x003e;
    public static final int RPM_ZOOM = 64; //0x0040;
    public static final int RPM_COLOR_MODEL = 128; //0x0080;
    public static final int RPM_QUALITY = 256; //0x0100;
    public static final int RPM_LIGHT_MODEL = 512; //0x0200;
    public static final int RPM_DESIRED_FPS = 1024; //0x0400;
    public static final int RPM_RENDER_RANGE_MIN_MAX = 2048; //0x0800;
    public static final int RPM_RENDER_RANGES = 4096; //0x1000;
    public static final int RPM_VIEW_ANGLE = 8192; //0x2000;
    public static final int RPM_SLAB_THICKNESS = 16384; //0x4000;
    public static final int RPM_GRAD_INSEN_SLAB = 32768; //0x8000;
    public static final int RPM_CROP_BOX = 65536; //0x10000;
    public static final int RPM_BACK_COLOR = 131072; //0x20000;
    public static final int RPM_BRIGHTNESS = 262144; //0x40000;
    public static final int RPM_SHININESS = 524288; //0x80000;
    public static final int RPM_REFLECTION = 1048576; //0x100000;
    public static final int RPM_RAYCASTING_PRECISION = 2097152; //0x200000;
    public static final int RPM_RENDER_SAMPLES = 4194304; //0x400000;
    public static final int RPM_CUT_PLANES = 8388608; //0x800000;
    public static final int RPM_RENDER_IMAGE_SIZE = 16777216; //0x1000000;
    public static final int RPM_NUM_RENDERING_THREADS = 33554432; //0x2000000;
    public static final int RPM_STEREO_MODE = 67108864; //0x4000000;
	public static final int RPM_LIGHT_PARAMS = 134217728;//0x8000000;
	public static final int RPM_MIN_QUALITY_BIAS = 268435456;//0x10000000;
	public static final int RPM_FRONT_SLAB_POLYGON_TRANSPARENCY = 536870912;//0x20000000;
	public static final int RPM_AMBIENCE = 1073741824;//0x40000000;
	/**
	 * This is bit 31, the sign bit, so as a Java int the constant is negative. Test it with (mask
	 * & flag) != 0, not with a comparison against zero.
	 */
	public static final int RPM_REAR_SLAB_POLYGON_TRANSPARENCY = 0x80000000;
	/**
	 * 0x7FFFFFFF sets bits 0 through 30 and keeps the mask positive. Bit 31 is clear, so RPM_ALL &
	 * RPM_REAR_SLAB_POLYGON_TRANSPARENCY is 0. RPM_DEFAULT holds the same value.
	 */
	public static final int RPM_ALL = 0x7FFFFFFF;
	public static final int RPM_DEFAULT = 0x7FFFFFFF;
    /**
     * Exactly four bits: bit 30 together with bits 18, 19 and 20.
     */
    public static final int RPM_PHONG_PARAMETERS = RPM_AMBIENCE | RPM_BRIGHTNESS | RPM_SHININESS | RPM_REFLECTION; // 0x401C0000
    
    public static final int PPM_NONE = 0;
    public static final int PPM_CALL_LISTS = 1; //0x0001;
    

    /**
     * The render flags start at 2, so bit 0 is not assigned in this group.
     */
    public static final int RF_NONE = 0;
	public static final int RF_ALLOW_RENDER_CACHE = 2;//0x0002;
	public static final int RF_ALLOW_IMAGE_SMOOTH = 4;//0x0004;
	public static final int RF_USE_GRADIENTS = 8;//0x0008;
	public static final int RF_USE_SLAB_MPR = 16;//0x0010;
	public static final int RF_USE_SLAB_PAR = 32; //0x0020;
	public static final int RF_USE_SLAB_MIP = 64; //0x0040;
	public static final int RF_DONT_NORMALIZE_TF = 128; //0x0080;
	public static final int RF_FRONT_CLIPPING_PLANE_ENABLED  = 256; //0x0100;
	public static final int RF_THICK_MODES_USE_TRANSFER_FUNCTION = 512; //0x0200;
	public static final int RF_POLYGON_LINES_IN_SCREEN_SPACE = 1024; //0x0400;
	public static final int RF_VERTEX_COLOR_MAP = 2048; //0x0800;
    public static final int RF_POLYGON_CROSS_SECTIONS = 4096;//0x1000;
    public static final int RF_CUT_PLANES_AFFECT_POLYGONS = 8192; // 0x2000;
    public static final int RF_LONG_TRIANGLE_FIX = 16384;// 0x4000;
    public static final int RF_THIN_MODES_OUTPUT_RGB = 32768;// 0x8000;
    public static final int RF_ALL = 0x7FFFFFFF;
	/**
	 * 8 | 64 | 4 = 76 (0x4C).
	 */
	public static final int RF_DEFAULT = RF_USE_GRADIENTS | RF_USE_SLAB_MIP |
    									  RF_ALLOW_IMAGE_SMOOTH;
	/**
	 * 32 | 64 | 16 | 8 | 1024 | 4 = 1148 (0x47C). It holds every bit of RF_DEFAULT, so RF_DEFAULT
	 * & RF_MASK_DEFAULT == RF_DEFAULT.
	 */
	public static final int RF_MASK_DEFAULT = RF_USE_SLAB_PAR | RF_USE_SLAB_MIP | RF_USE_SLAB_MPR | RF_USE_GRADIENTS |
             RF_POLYGON_LINES_IN_SCREEN_SPACE | RF_ALLOW_IMAGE_SMOOTH;
	
    
    public static final int SMOOTH3D_NONE = 0;
    public static final int SMOOTH3D_TRILINEAR = 1;
    public static final int SMOOTH3D_TRICUBIC = 2;
    
    public static final int LMM_ATTACHED_TO_CAMERA = 0;
    public static final int LMM_ATTACHED_TO_DATASET = 1;
    
    /**
     * Upper count for cut planes; with sixteen, valid indices run 0 to 15.
     */
    public static final int MAX_CUTPLANES = 16;
    
    /**
     * Bounds for clamping the zoom factor. The highest zoom is 5600 times the lowest (700 /
     * 0.125).
     */
    public static final float MIN_RENDER_ZOOM = 0.125f;
    public static final float MAX_RENDER_ZOOM = 700.0f;
    
    public static final int FHC_WHOLE_VOLUME = 0;
    public static final int FHC_SURFACE_ONLY = 1;
    public static final int FHC_FIRST_LAYER  = 2;
    public static final int FHC_COMPLETE_VOLUME = 3;
    
    /**
     * Same numbers as the SEGMENTATION_TYPE_ pair above.
     */
    public static final int ST_ADDITIVE  = 0;
    public static final int ST_SUBTRACTIVE = 1;

    public static final int SEG_GRAN_1X1X1 = 0;
    public static final int SEG_GRAN_2X2X2 = 1;
    
    /**
     * Compression codes 0 to 7 name one method each and are not combined.
     */
    public static final int COMPRESSION_TYPE_NONE   = 0;
    public static final int COMPRESSION_TYPE_ZIP    = 1;
    public static final int COMPRESSION_TYPE_JPEG   = 2;
    public static final int COMPRESSION_TYPE_STRETCH = 3; // 1 bit per voxel
    public static final int COMPRESSION_TYPE_JPEG2000 = 4;
    public static final int COMPRESSION_TYPE_RLE = 5;
    public static final int COMPRESSION_TYPE_PNG = 6;
    public static final int COMPRESSION_TYPE_JPEG_RGB = 7;
    
    public static final int VCL_TYPE_TRIANGLES = 0;
    public static final int VCL_TYPE_LINES = 1;
    
    /**
     * Layout of the fragment word: the id in bits 0 to 7, a packing nibble in bits 12 to 15, and
     * CP_FRAGMENT_VALID in bits 28 to 30. Inside the nibble, bits 12 and 13 hold the packing type
     * and bits 14 and 15 the form.
     */
    public static final int CP_FRAGMENT_NONE        = 0;    
    public static final int CP_FRAGMENT_VALID       = 0x70000000; 
    public static final int CP_FRAGMENT_SQUARE_SIZE =  256;
    public static final int CP_FRAGMENT_STRIPE_SIZE =  128;
    /**
     * Read a field as (word & MASK) >> SHIFT. With a shift of 0 the id is just word & 0xFF.
     */
    public static final int CP_FRAGMENT_ID_MASK     = 0x000000FF;        
    public static final int CP_FRAGMENT_ID_SHIFT    = 0;   
    public static final int CP_FRAGMENT_PACKING_MASK   = 0x0000F000;  
    public static final int CP_FRAGMENT_PACKING_SHIFT  = 12;  
    public static final int CP_FRAGMENT_PACKING_TYPE_MASK  = 0x00003000;  
    public static final int CP_FRAGMENT_PACKING_WHOLE_IMAGE   = 0;  
    /**
     * Example: a square form, fragment-only packing and id 3 gives 0x4000 | 0x1000 | 3 = 0x5003.
     * Then 0x5003 & 0xFF = 3, and (0x5003 & 0xF000) >> 12 = 5.
     */
    public static final int CP_FRAGMENT_PACKING_FRAGMENT_ONLY = 0x00001000;  
    /**
     * square
     * 00: left top, 01: right top, 10: left bottom, 11: right bottom
     * stripe
     * 00: most left, 01: middle, 11: rightmost 
     */     
    public static final int CP_FRAGMENT_FORM_MASK                = 0x0000C000;    
    public static final int CP_FRAGMENT_FORM_SQUARE              = 0x00004000;// 0 - 3 top left, top right, bottom left, bottom right    
    public static final int CP_FRAGMENT_FORM_STRIPE              = 0x00008000; // 0-2    
        
    public static final int STEREO_MODE_OFF = 0;
    public static final int STEREO_MODE_LEFT_EYE= 1;
    public static final int STEREO_MODE_RIGHT_EYE = 2; 
	
	public static final int DO_SLICE = 0;
	// File
	public static final int DT_SIGNED = 0x0001;
	/**
	 * The file flags use bits 0 to 2 and the volume flags bits 3 and 4, so all five can share one
	 * int. For example, DT_SIGNED | DT_BIG_ENDIAN = 3.
	 */
	public static final int DT_BIG_ENDIAN = 0x0002;
	public static final int DT_REVERSE_BIT_ORDER = 0x0004;
	// Volume
	public static final int DT_UPPER_BITS_DIRTY = 0x0008;
	public static final int DT_MONOCHROME_1 = 0x0010;
	
	/**
	 * Each value is axis + 2 × tricubic, where axis is 0 for X and 1 for Y. For example, Y with
	 * tricubic gives 1 + 2 = 3.
	 */
	public static final int CURVED_MPR_TYPE_X_IS_CURVED_TRILINEAR = 0;
	public static final int CURVED_MPR_TYPE_Y_IS_CURVED_TRILINEAR = 1; 
	public static final int CURVED_MPR_TYPE_X_IS_CURVED_TRICUBIC = 2;
	public static final int CURVED_MPR_TYPE_Y_IS_CURVED_TRICUBIC = 3;
	
	/**
	 * These equal the two trilinear codes above (0 and 1), so a bare axis code reads as trilinear.
	 */
	public static final int CURVED_MPR_TYPE_X_IS_CURVED = 0;
	public static final int CURVED_MPR_TYPE_Y_IS_CURVED = 1; 
	
	public static final int VM_VEWMPR = 0;
	public static final int VM_VIEW3D = 1;
	
	/**
	 * Command ids are distinct codes compared with ==. Values 10 and 11 are not assigned here, and
	 * a new command needs a value not used below.
	 */
	public static final int CID_LOAD_VOLUME_DATA = 1;
	public static final int CID_CREATE_RENDER_ENGINE = 2;
	public static final int CID_SET_VOLUME_DATA = 3;
	public static final int CID_CREATE_VOLUME_OCTREE = 4;
	public static final int CID_SET_RENDER_PARAMS = 5;
	public static final int CID_GET_RENDER_PARAMS = 6;
	public static final int CID_RENDER = 7;
	public static final int CID_SETRP_AND_RENDER = 8;
	public static final int CID_LOAD_PRESET = 9;
	public static final int CID_SHOOT_RAY = 12;
	public static final int CID_PROJECT_POINT = 13;
	public static final int CID_START_JOB = 14;
	public static final int CID_GET_JOB_INFO = 15;
	public static final int CID_FINISH_JOB = 16;
	public static final int CID_GET_VOLUME_DATA_PARAMS = 17;
	public static final int CID_SAVE_PRESET = 18;
	public static final int CID_RELEASE_SESSION_OBJECT = 19;
	public static final int CID_GET_DATA_HOLDER = 20;
	public static final int CID_STORE_DATA = 21;
	public static final int CID_RETRIEVE_DATA = 22;
	public static final int CID_CHECK_CHANNEL = 23;
	public static final int CID_SET_VIEW_MODE = 24;
	public static final int CID_IVOLUMESEGMENTATION_CALL = 25;
	public static final int CID_CREATE_IVOLUMESEGMENTATION = 26;
	public static final int CID_IS_RENDERING_FINISHED = 27;
	public static final int CID_GET_HISTOGRAM = 28; 
	public static final int CID_AUTONAVIGATE = 29;
	public static final int CID_GET_SEGMENTATION = 30;
	public static final int CID_SET_SEGMENTATION = 31;
	public static final int CID_SCAN_DICOM_DIRECTORY = 32;
	public static final int CID_LOAD_DICOM_FILE_LIST = 33;
	public static final int CID_LOAD_SERIES_FROM_DICOM_LIST = 34;
	public static final int CID_GETDICOMTAGS = 35;
	public static final int CID_SETDICOMTAGS = 36;
	public static final int CID_OUTPUTDICOMIMAGES = 37;
	public static final int CID_SHOOT_RAY_FAST = 38;
	public static final int CID_GET_VISIBILITY_INFO = 39;
	public static final int CID_WAIT_PREV_RENDER = 40;
	public static final int CID_SETRP_RENDER_AND_SEND_PREV = 41;
	public static final int CID_SET_CURVED_MPR_PATH = 42;
	public static final int CID_GET_CURVED_REFORMAT = 43;
	public static final int CID_FAST_SWAP = 44;
	public static final int CID_PROJECT_VOLUMETRIC_SHADOW = 45;
	public static final int CID_SET_VOLUME_DATA_4D = 46;
	public static final int CID_SET_PHASE = 47;
	public static final int CID_SET_FRAMES_PER_PHASE = 48;
	public static final int CID_SET_COLORIZATION_ENABLED = 49;
	public static final int CID_SET_COLORIZATION_INDEX = 50;
    public static final int CID_SET_COLORIZATION_COLORS = 51;
	public static final int CID_FIND_PATH = 52;
	public static final int CID_CREATE_VERTEX_CALL_LIST = 53;
	public static final int CID_UPDATE_VERTEX_CALL_LISTS = 54;
	public static final int CID_RELEASE_ALL_SESSION_OBJECT = 55;
	public static final int CID_SET_TRANSFER_FUNCTION = 56;
	public static final int CID_GET_TRANSFER_FUNCTION = 57;
	public static final int CID_GET_COLORIZATION = 58; 
	public static final int CID_SET_COLORIZATION = 59;
	public static final int CID_CREATE_POLYGONUTIL = 60;
	public static final int CID_POLYGONUTIL_CALL = 61;
	public static final int CID_LOAD_RAW_FILES = 62;
	public static final int CID_TESTFUNCTION = 63;
	public static final int CID_SET_CLIENT_VERSION = 64;
	public static final int CID_GET_RENDER_ENGINE_TF_COUNT = 65;
	public static final int CID_APPLY_AS_COLORIZATION_MAP = 66;
	public static final int CID_SET_FAST_POLYGONS_ENABLED = 67; 
	public static final int CID_UPDATE_OCTREE = 68;
	public static final int CID_SHOOT_RAY_GET_WALL = 69;
	public static final int CID_SET_SEG_BOUNDARIES = 70;
	public static final int CID_VOLUME_SHADOW_CALL = 71;
	public static final int CID_APPLY_VOLUMETRIC_SHADOW_MAP = 72;
	public static final int CID_RENDER_SHADOW_LIGHT = 73;
	public static final int CID_CREATE_VOLUME_SHADOW = 74;
	
	/**
	 * Engine ids are codes 0 to 3.
	 */
	public static final int RENDER_ENGINE_ID_MPR = 0;
	public static final int RENDER_ENGINE_ID_PAR = 1;
	public static final int RENDER_ENGINE_ID_PER = 2;
	public static final int RENDER_ENGINE_ID_MIP = 3;
	
	public static final int	FPS_NO_CAP = 100000;
    /**
     * S_OK and S_FALSE are non-negative. Every E_ code has bit 31 set and is a negative int, so
     * result < 0 catches all of them, while S_FALSE passes such a test as a success.
     */
    public static final int S_OK = 0x00000000;
    public static final int S_FALSE = 0x00000001;
    public static final int E_NOTIMPL = 0x80004001;
    public static final int E_NOINTERFACE = 0x80004002;
    public static final int E_POINTER = 0x80004003;
    public static final int E_FAIL = 0x80004005;
    public static final int E_INVALIDARG = 0x80070057;
    public static final int E_OUTOFMEMORY = 0x8007000E;
    public static final int E_UNEXPECTED = 0x8000FFFF;
    public static final int E_PENDING = 0x8000000A;
    
    /**
     * Load options 0 to 6 are sequential. LDO_DCM_UTF8 (1002) lies outside that run.
     */
    public static final int LDO_RAW_DATASET_PATH = 0;
	public static final int LDO_DICOM_DIRECTORY = 1;
	public static final int LDO_MEMORY_BLOCK = 2;
	public static final int LDO_DICOM_FILE_SET = 3;
	public static final int LDO_FILE_SET = 4;
	public static final int LDO_MEMORY_MAP_SET = 5;
	public static final int LDO_SEGY_DATASET_PATH = 6;
	public static final int LDO_DCM_UTF8 = 1002;

	/**
	 * Colorizer modes 0 to 5 are codes, compared with ==.
	 */
	public static final int CM_MIN_MAX = 0;
	public static final int CM_MIN_MAX_SMART = 1;
	public static final int CM_MIN_MAX_SMART_EXPAND = 2;
	public static final int CM_MIN_MAX_BONE = 3;
	public static final int CM_EROSION 	= 4;
	public static final int CM_DILATION  = 5;
	/** 
	 * A value of 255 will be understood as erosion and dilation 'classic'
	 * values. i.e. erosionCoeff will be 1, dilationCoeff  will be 0, and
	 * doHoleClosing 0.
	 * These values will also be understood as classic for combined mode colorizer 
	 * calls.*/
	public static final int EROSION_DILATION_CLASSIC = 255;  
	
	public static final int VLT_DIRECTIONAL = 0;  //Look along camera view direction
	public static final int VLT_FRUSTRUM  = 1;  //Look along up-down direction when looking towards the screen. 

	public static final int PET_MARCHING_CUBES = 0;
	    
	
	public static final int VCL_OPTIMIZE_DO_NOT_REMOVE = -1;
	
	public static final int SPT_NONE = 0;
	public static final int SPT_LAPLACIAN = 1;
	
	/**
	 * Single-bit flags that can be OR-ed; VCLF_NONE clears them all.
	 */
	public static final int VCLF_NONE = 0;
	public static final int VCLF_CUT_PLANES_AFFECT_POLYGONS = 0x01;
	public static final int VCLF_PER_CALL_LIST_INTERSECTION_LINE_PARAMS = 0x02;
	public static final int VCLF_INVERT_MESH_GRADIENTS = 0x04;

	/**
	 * Trace options are bits and combine: TO_SHOW_COMMANDS | TO_SHOW_COMMAND_TIME = 3.
	 */
	public static final int TO_NONE                 =   0;
    public static final int TO_SHOW_COMMANDS        =   1;
    public static final int TO_SHOW_COMMAND_TIME    =   2;
    public static final int TO_SHOW_COMMAND_ARGUMENTS = 4;
    public static final int TO_SHOW_COMMAND_RESULTS = 8;
    public static final int TO_SHOW_COMMAND_DEBUG1 = 0x10;
    public static final int TO_SHOW_COMMAND_DEBUG2 = 0x20;
    public static final int TO_SHOW_COMMAND_DEBUG3 = 0x40;

    /**
     * Cull modes are codes 0 to 2, not bits.
     */
    public static final int CULL_MODE_NONE = 0;
    public static final int CULL_MODE_BACK = 1;
    public static final int CULL_MODE_BACK_INV = 2;
   
	public static final int MESH_UPDATE_VERTICES = 1; 
	public static final int MESH_UPDATE_NORMALS = 2;
	public static final int MESH_UPDATE_COLORS = 4;
	public static final int MESH_UPDATE_SHADING = 8;
	public static final int MESH_UPDATE_INDICES = 16;
	public static final int MESH_UPDATE_TEX_COORDS = 32;
	/**
	 * All six update bits: 1 + 2 + 4 + 8 + 16 + 32 = 63 (0x3F).
	 */
	public static final int MESH_UPDATE_ALL = MESH_UPDATE_VERTICES | MESH_UPDATE_NORMALS | 
			  								  MESH_UPDATE_COLORS | MESH_UPDATE_SHADING | 
			  								  MESH_UPDATE_INDICES | MESH_UPDATE_TEX_COORDS;
	
	/**
	 * Codes 0 to 4 are compared with ==. The MIN_MAX and MIN_MAX_BONE names share their numbers 0
	 * and 3 with the CM_ group.
	 */
	public static final int SK_MIN_MAX = 0;
	public static final int SK_MIN_MAX_GRADIENT = 1;
	public static final int SK_MIN_MAX_GRADIENT_EXPAND = 2;
	public static final int SK_MIN_MAX_BONE = 3;
	public static final int SK_CUSTOM = 4;
	
	public static final int MAX_RENDER_RANGE_POINTS = 50;//10 ranges
	public static final int MAX_RENDER_RANGES_PARAMS = 8;	
	public static final int MAX_ALTERNATE_TRANSFER_FUNCTIONS = 7;
	
	/**
	 * Opacity values run from 0 to 4095, which is 4096 levels, or 2^12 − 1 at the top.
	 * THICK_TF_MIP_OPACITY (500) lies inside this range.
	 */
	public static final int MAX_OPACITY_FUNCTION_VALUE = 4095;
	public static final int MIN_OPACITY_FUNCTION_VALUE = 0;
	public static final double TRANSFER_FUNCTION_LOG_CORRECTION = 0.4;
	public static final int THICK_TF_MIP_OPACITY = 500;

	/**
	 * Widths and heights run from 64 to 8192 in steps of 16: 64 is 4 × 16, 8192 is 512 × 16, and
	 * the 512 default is 32 × 16.
	 */
	public static final int DEFAULT_RENDER_IMAGE_WIDTH = 512;
	public static final int DEFAULT_RENDER_IMAGE_HEIGHT = 512;
	public static final int MAX_RENDER_IMAGE_WIDTH = 8192;
	public static final int MAX_RENDER_IMAGE_HEIGHT = 8192;
	public static final int MIN_RENDER_IMAGE_WIDTH = 64;
	public static final int MIN_RENDER_IMAGE_HEIGHT = 64;
	public static final int RENDER_IMAGE_WIDTH_STEP = 16;
	public static final int RENDER_IMAGE_HEIGHT_STEP = 16;
	/**
	 * At the largest size a volume has 4096³ = 68,719,476,736 voxels. That is more than
	 * Integer.MAX_VALUE, and the int product 4096 * 4096 * 4096 wraps to 0, so voxel counts must
	 * be computed in long.
	 */
	public static final int MAX_DIMENSION_X = 4096;
	public static final int MAX_DIMENSION_Y = 4096;
	public static final int MAX_DIMENSION_Z = 4096;
	/**
	 * Sixteen bits allow stored values from 0 to 65535 unsigned, or −32768 to 32767 signed.
	 */
	public static final int MAX_DATASET_BIT_DEPTH = 16;
	/**
	 * Adding 1024 moves this range to 0 through 4096, so the span is 4096 units.
	 */
	public static final int MIN_CT_VALUE = -1024;
	public static final int MAX_CT_VALUE = 3072;
	/**
	 * Slab thickness is a double bounded to 0 through 4096.
	 */
	public static final double MIN_THIN_SLAB = 0;
	public static final double MAX_THIN_SLAB = 4096;

}
