/*
 * Renders one frame per draw call. Six 16-bit planar 4:2:0 planes (three base layer, three
 * enhancement layer) are uploaded as unsigned-integer textures, and a single fragment shader
 * reshapes the base layer with per-frame metadata, adds a dequantized enhancement residual, and
 * encodes the result as PQ or as an SDR preview. The constructor tries output routes in order (EGL
 * PQ colorspace, then native dataspace through FelImage, then 8-bit SDR) and keeps the first that
 * succeeds. It then builds the program, textures and vertex array. All EGL and GL state belongs to
 * the constructing thread, which draw and close check.
 */
package info.syvolix.player;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * SDR or BT.2020 PQ renderer composing base layer, enhancement layer and RPU metadata
 * by sampling raw integer code values from 16-bit planar 4:2:0 planes.
 */
public final class FelGlRenderer implements AutoCloseable {
    /**
     * Window-surface attribute key and value for the EGL_EXT_gl_colorspace_bt2020_pq route;
     * createOutput passes them only on that route and reads the key back to confirm the value was
     * kept.
     */
    private static final int EGL_GL_COLORSPACE_KHR = 0x309D;
    private static final int EGL_GL_COLORSPACE_BT2020_PQ_EXT = 0x3340;
    /**
     * Format and dataspace that verifyNativePq requires FelImage to report for the output surface
     * on the native PQ route; any other pair throws.
     */
    private static final int FORMAT_RGBA_1010102 = 43;
    private static final int DATASPACE_BT2020_PQ = 163971072; // STANDARD_BT2020|PQ|RANGE_FULL
    /**
     * Draws one oversized triangle from gl_VertexID with no vertex data: IDs 0,1,2 give
     * p=(0,0),(2,0),(0,2) and clip positions (-1,-1),(3,-1),(-1,3), which cover the viewport. uv.y
     * is flipped, so texel row 0 lands at the top edge.
     */
    private static final String VERTEX = """
#version 300 es
precision highp float;
out vec2 uv;
void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);uv=vec2(p.x,1.0-p.y);gl_Position=vec4(p*2.0-1.0,0,1);}""";

    /**
     * Per pixel, the shader samples BL codes bilinearly, with q=p-0.5 aligning texel centers, and
     * reshapes each channel through metadata pieces. It samples EL on its own grid, turns EL codes
     * into a signed residual, adds it and clamps to 0..1. Mode 1 then re-encodes through PQ, and
     * mode 0 tone-maps to sRGB. In reshape, piece is the largest j below n-1 whose pivot sig
     * reaches; with n=3 only j=1 is tried. In the SDR step, linear 0.0203 (203 of 10000) scales to
     * 1.0, and Reinhard gives 0.5.
     */
    private static final String FRAGMENT = """
#version 300 es
// SPDX-License-Identifier: LGPL-2.1-or-later
// Dolby reshape/NLQ/color math adapted from libplacebo v7.387.0
// commit 275f7dea27924cdd34ab2e6c20e448b6bc4fab65, src/shaders/colorspace.c.
precision highp float;
precision highp int;
precision highp usampler2D;
uniform usampler2D blY, blU, blV, elY, elU, elV;
// GLES3 guarantees >=224 fragment uniform vectors. This uses 192 vectors,
// avoiding dependent metadata texture fetches on the Mali polynomial branch.
uniform highp vec4 metadata[192];
uniform vec2 blSize, elSize;
uniform bool applyEl;
uniform int outputMode; // 0 SDR preview, 1 BT.2020 PQ, 2 composed signal, 3 residual
in vec2 uv;
out vec4 fragColor;
float m(int i) {
    vec4 value=metadata[i/4]; int lane=i%4;
    return lane==0 ? value.x : lane==1 ? value.y : lane==2 ? value.z : value.w;
}
vec3 m3(int i) { return vec3(m(i), m(i+1), m(i+2)); }
vec3 matrixAt(int i, vec3 v) {
    return vec3(dot(m3(i),v), dot(m3(i+3),v), dot(m3(i+6),v));
}
float fetchCode(usampler2D t, ivec2 p) {
    return float(texelFetch(t, clamp(p, ivec2(0), textureSize(t,0)-1),0).r);
}
// Bilinear interpolation in raw integer code units; no YUV matrix or range conversion.
float sampleCode(usampler2D t, vec2 p) {
    vec2 q=p-0.5, f=fract(q); ivec2 a=ivec2(floor(q));
    return mix(mix(fetchCode(t,a),fetchCode(t,a+ivec2(1,0)),f.x),
               mix(fetchCode(t,a+ivec2(0,1)),fetchCode(t,a+ivec2(1,1)),f.x),f.y);
}
vec3 reshape(vec3 code) {
    vec3 sig=code/exp2(m(0));
    for(int c=0;c<3;c++) {
        int b=48+c*240, n=int(m(b));
        sig[c]=clamp(sig[c],m(b+1),m(b+n));
    }
    vec3 result;
    for(int c=0;c<3;c++) {
        int b=48+c*240, n=int(m(b)), piece=0;
        for(int j=1;j<8;j++) { if(j<n-1 && sig[c]>=m(b+1+j)) piece=j; }
        int k=b+16+piece*28; float s;
        if(int(m(k))==0) {
            s=(m(k+4)*sig[c]+m(k+3))*sig[c]+m(k+2);
        } else {
            vec3 v=sig; vec4 x=vec4(sig.x*sig.y,sig.x*sig.z,sig.y*sig.z,sig.x*sig.y*sig.z);
            vec3 vp=v; vec4 xp=x; s=m(k+5);
            for(int order=0;order<3;order++) {
                if(order<int(m(k+1))) {
                    int z=k+6+order*7;
                    s+=dot(m3(z),vp)+dot(vec4(m3(z+3),m(z+6)),xp);
                }
                vp*=v; xp*=x;
            }
        }
        result[c]=clamp(s,0.0,1.0);
    }
    return result;
}
vec3 pqEotf(vec3 v) {
    vec3 p=pow(clamp(v,0.0,1.0),vec3(1.0/78.84375));
    return pow(max(p-0.8359375,0.0)/(18.8515625-18.6875*p),vec3(1.0/0.1593017578125));
}
vec3 pqOetf(vec3 v) {
    vec3 p=pow(max(v,0.0),vec3(0.1593017578125));
    return pow((0.8359375+18.8515625*p)/(1.0+18.6875*p),vec3(78.84375));
}
void main() {
    // Both layers currently require top-left chroma. EL grid left-sited to BL,
    // matching libplacebo sample_el; chroma offset adds independently.
    vec2 p=uv*blSize;
    vec3 bl=vec3(sampleCode(blY,p),sampleCode(blU,(p+0.5)*0.5),sampleCode(blV,(p+0.5)*0.5));
    vec2 ratio=elSize/blSize;
    vec2 layerShift=vec2(elSize.x<blSize.x ? -0.5:0.0,0.0);
    vec2 ep=(p-layerShift)*ratio;
    vec3 el=vec3(sampleCode(elY,ep),sampleCode(elU,(ep+0.5)*0.5),sampleCode(elV,(ep+0.5)*0.5));
    vec3 rr=round(el-m3(25));
    vec3 residual=sign(rr)*((abs(rr)-0.5)*m3(28)+m3(31));
    residual=clamp(residual,-m3(34),m3(34));
    if(!applyEl || m(2)<0.5) residual=vec3(0.0);
    vec3 composed=clamp(reshape(bl)+residual,0.0,1.0);
    if(outputMode==2) { fragColor=vec4(composed,1); return; }
    if(outputMode==3) { fragColor=vec4(residual,1); return; }
    vec3 linear=matrixAt(16,pqEotf(matrixAt(4,composed-m3(13))));
    vec3 rgb=vec3(dot(vec3(3.064396767855625,-2.165961226711146,0.1015574148869036),linear),
                   dot(vec3(-0.65613130540261551,1.7855694129834121,-0.12943951030147041),linear),
                   dot(vec3(0.017360633500538487,-0.047244531564539943,1.0298894699757705),linear));
    if(outputMode==1) { fragColor=vec4(pqOetf(rgb),1); return; }
    // Explicit SDR diagnostic mapping: BT.2020 linear -> BT.709, 203-nit
    // exposure, per-channel Reinhard and sRGB OETF. Not Dolby display mapping.
    rgb=vec3(dot(vec3(1.660491,-0.587641,-0.072850),rgb),
             dot(vec3(-0.124550,1.132900,-0.008349),rgb),
             dot(vec3(-0.018151,-0.100579,1.118730),rgb));
    rgb=max(rgb,0.0)*(10000.0/203.0); rgb=rgb/(1.0+rgb);
    rgb=mix(12.92*rgb,1.055*pow(rgb,vec3(1.0/2.4))-0.055,greaterThan(rgb,vec3(0.0031308)));
    fragColor=vec4(clamp(rgb,0.0,1.0),1);
}
""";
    /**
     * outputSurface is kept for FelImage checks on every native-PQ frame; display, context and
     * window start as the EGL "no" handles so close and destroyOutput can tell what was created.
     */
    private final Surface outputSurface; private EGLDisplay display= EGL14.EGL_NO_DISPLAY;
    private EGLContext context=EGL14.EGL_NO_CONTEXT; private EGLSurface window=EGL14.EGL_NO_SURFACE;
    /**
     * hdrOutput selects outputMode 1 in draw; nativePqOutput marks the FelImage dataspace route;
     * hdrFallbackReason collects why HDR routes failed, or stays "not requested".
     */
    private boolean hdrOutput; private String hdrFallbackReason="not requested"; private boolean nativePqOutput;
    /**
     * One texture per plane in unit order blY, blU, blV, elY, elU, elV; widths and heights hold
     * each texture's allocated size, zero until its first upload.
     */
    private int program; private final int[] textures=new int[6]; private final int[] widths=new int[6]; private final int[] heights=new int[6];
    /**
     * metadataBuffer is a direct native-order buffer of 768 floats, exactly the 192-vec4 uniform
     * array; owner is the only thread allowed to make EGL/GL calls.
     */
    private final int[] vao=new int[1]; private final FloatBuffer metadataBuffer=ByteBuffer.allocateDirect(192*16).order(ByteOrder.nativeOrder()).asFloatBuffer(); private final Thread owner=Thread.currentThread();
    /**
     * Scratch for eglQuerySurface results, shared by createOutput and draw.
     */
    private final int[] queryValue=new int[1];
    /**
     * Defaults to SDR output.
     */
    public FelGlRenderer(Surface surface) { this(surface, false); }
    public FelGlRenderer(Surface surface, boolean wantHdrOutput) {
        // The surface is validated before any EGL work, so a bad surface throws without touching
        // the display.
        outputSurface=surface; if(surface==null||!surface.isValid()) throw new IllegalArgumentException("Invalid FEL surface");
        // Any failure below runs close, which releases the EGL objects made so far, before
        // rethrowing.
        try {
            display=EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY); int[] v=new int[2];
            require(EGL14.eglInitialize(display,v,0,v,1),"eglInitialize");
            String extensions=EGL14.eglQueryString(display,EGL14.EGL_EXTENSIONS);
            // First HDR route: a 10-bit config with the PQ colorspace attribute. On failure the
            // partial context and window are destroyed and the message kept, so the next route
            // starts from no context.
            if(wantHdrOutput&&hasExtension(extensions,"EGL_EXT_gl_colorspace_bt2020_pq")) try { createOutput(surface,true,false); hdrOutput=true; hdrFallbackReason=""; } catch(RuntimeException e) { hdrFallbackReason=e.getMessage(); destroyOutput(); }
            else if(wantHdrOutput) hdrFallbackReason="EGL_EXT_gl_colorspace_bt2020_pq unavailable";
            // Second HDR route, only on API 28+ when FelImage.AVAILABLE is true: the same 10-bit
            // config without the colorspace attribute, with the PQ dataspace set through FelImage
            // instead. Its error is appended to the first route's reason.
            if(wantHdrOutput&&!hdrOutput&&Build.VERSION.SDK_INT>=28&&FelImage.AVAILABLE) try { createOutput(surface,true,true); hdrOutput=true; nativePqOutput=true; hdrFallbackReason=""; } catch(RuntimeException e) { hdrFallbackReason+="; native PQ: "+e.getMessage(); destroyOutput(); }
            // SDR fallback; a failure here propagates and the constructor fails.
            if(!hdrOutput) createOutput(surface,false,false);
            int vs=compile(GLES30.GL_VERTEX_SHADER,VERTEX);
            // Logs the GL version and GL_EXT_YUV_target presence; rendering itself samples plain
            // integer textures.
            Log.i("TZFEL","GL="+GLES30.glGetString(GLES30.GL_VERSION)+" YUV_target="+GLES30.glGetString(GLES30.GL_EXTENSIONS).contains("GL_EXT_YUV_target"));
            int fs=compile(GLES30.GL_FRAGMENT_SHADER,FRAGMENT);
            program=GLES30.glCreateProgram(); GLES30.glAttachShader(program,vs); GLES30.glAttachShader(program,fs); GLES30.glLinkProgram(program);
            // Shaders are deleted right after linking; the linked program keeps working without
            // them.
            int[] linked=new int[1]; GLES30.glGetProgramiv(program,GLES30.GL_LINK_STATUS,linked,0); GLES30.glDeleteShader(vs); GLES30.glDeleteShader(fs);
            if(linked[0]==0) throw new IllegalStateException("FEL link: "+GLES30.glGetProgramInfoLog(program)); GLES30.glUseProgram(program);
            GLES30.glGenTextures(6,textures,0); String[] names={"blY","blU","blV","elY","elU","elV"};
            // GLES3 integer textures are incomplete with LINEAR filtering, so NEAREST is set and
            // the shader mixes texels itself. Each sampler uniform is bound to the unit equal to
            // its index.
            for(int i=0;i<6;i++){GLES30.glActiveTexture(GLES30.GL_TEXTURE0+i); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,textures[i]); GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_MIN_FILTER,GLES30.GL_NEAREST); GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_MAG_FILTER,GLES30.GL_NEAREST); GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_WRAP_S,GLES30.GL_CLAMP_TO_EDGE); GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D,GLES30.GL_TEXTURE_WRAP_T,GLES30.GL_CLAMP_TO_EDGE); GLES30.glUniform1i(GLES30.glGetUniformLocation(program,names[i]),i);} 
            // Unpack alignment 2 matches 16-bit rows whose byte strides upload requires to be
            // even; dithering is disabled so output values come straight from the shader.
            GLES30.glGenVertexArrays(1,vao,0); GLES30.glBindVertexArray(vao[0]); GLES30.glDisable(GLES30.GL_DITHER); GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT,2); checkGl("init");
        } catch(RuntimeException e){close(); throw e;}
    }
    public boolean isHdrOutput() { return hdrOutput; }
    /**
     * Describes which route the constructor kept.
     */
    public String getOutputDescription() { return hdrOutput?(nativePqOutput?"FEL BL+EL+RPU / BT.2020 PQ 10-bit (native dataspace; HDMI unverified)":"FEL BL+EL+RPU / BT.2020 PQ 10-bit (EGL; HDMI unverified)"):"FEL BL+EL+RPU / SDR BT.709 preview (GLES3)"; }
    public String getHdrFallbackReason() { return hdrFallbackReason; }
    /**
     * Pads the list and the name with spaces so only whole tokens match; a name that is a prefix
     * of a longer extension does not count.
     */
    private static boolean hasExtension(String list,String name) { return list!=null&&(" "+list+" ").contains(" "+name+" "); }
    /**
     * Reads one config attribute, throwing with the EGL error code if the query fails.
     */
    private int configAttribute(EGLConfig config,int attribute) { int[] value=new int[1]; require(EGL14.eglGetConfigAttrib(display,config,attribute,value,0),"config attribute "+attribute); return value[0]; }
    /**
     * Creates a context and window surface on a chosen config and makes them current. It throws on
     * any mismatch and leaves destroying the partial objects to the caller.
     */
    private void createOutput(Surface surface,boolean hdr,boolean nativePq) {
        // HDR asks for 10/10/10/2 bits and SDR for 8/8/8/8.
        int component=hdr?10:8, alpha=hdr?2:8;
        int[] attributes={EGL14.EGL_RENDERABLE_TYPE,EGLExt.EGL_OPENGL_ES3_BIT_KHR,EGL14.EGL_SURFACE_TYPE,EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE,component,EGL14.EGL_GREEN_SIZE,component,EGL14.EGL_BLUE_SIZE,component,EGL14.EGL_ALPHA_SIZE,alpha,
                EGL14.EGL_COLOR_BUFFER_TYPE,EGL14.EGL_RGB_BUFFER,EGL14.EGL_NONE};
        // The Java binding refuses a null config array, so up to 256 matching configs are read and
        // count tells how many were written.
        int[] count=new int[1]; EGLConfig[] candidates=new EGLConfig[256]; require(EGL14.eglChooseConfig(display,attributes,0,candidates,0,candidates.length,count,0)&&count[0]>0,hdr?"RGB10A2 config unavailable":"RGBA8 config unavailable");
        // eglChooseConfig treats sizes as minimums, so larger configs may come first; the first
        // candidate whose four channel sizes match exactly is taken.
        EGLConfig config=null;
        for(int i=0;i<count[0];i++) if(configAttribute(candidates[i],EGL14.EGL_RED_SIZE)==component&&configAttribute(candidates[i],EGL14.EGL_GREEN_SIZE)==component&&configAttribute(candidates[i],EGL14.EGL_BLUE_SIZE)==component&&configAttribute(candidates[i],EGL14.EGL_ALPHA_SIZE)==alpha) { config=candidates[i];break; }
        if(config==null) throw new IllegalStateException(hdr?"No exact RGB10A2 config":"No exact RGBA8 config");
        // Client version 3 matches the "#version 300 es" shaders.
        context=EGL14.eglCreateContext(display,config,EGL14.EGL_NO_CONTEXT,new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION,3,EGL14.EGL_NONE},0); require(context!=EGL14.EGL_NO_CONTEXT,"GLES3 context");
        // Only the EGL route tags the window with the PQ colorspace; the native route sets the
        // dataspace through FelImage afterwards.
        int[] windowAttributes=(hdr&&!nativePq)?new int[]{EGL_GL_COLORSPACE_KHR,EGL_GL_COLORSPACE_BT2020_PQ_EXT,EGL14.EGL_NONE}:new int[]{EGL14.EGL_NONE};
        window=EGL14.eglCreateWindowSurface(display,config,surface,windowAttributes,0); require(window!=EGL14.EGL_NO_SURFACE,hdr?"BT.2020 PQ surface":"SDR surface"); require(EGL14.eglMakeCurrent(display,window,window,context),"eglMakeCurrent");
        // Reads the surface's config ID back to confirm the window uses the chosen config.
        require(EGL14.eglQuerySurface(display,window,EGL14.EGL_CONFIG_ID,queryValue,0),"surface config readback");
        if(queryValue[0]!=configAttribute(config,EGL14.EGL_CONFIG_ID)) throw new IllegalStateException("EGL surface config differs from requested config");
        if(hdr&&!nativePq){
            // The colorspace is read back because accepting the attribute at creation does not
            // prove the surface kept it.
            require(EGL14.eglQuerySurface(display,window,EGL_GL_COLORSPACE_KHR,queryValue,0),"PQ colorspace readback");
            if(queryValue[0]!=EGL_GL_COLORSPACE_BT2020_PQ_EXT) throw new IllegalStateException("EGL surface did not retain BT.2020 PQ colorspace");
        }
        if(nativePq){
            // setPqDataSpace must report success, and then format and dataspace are checked again
            // independently.
            if(!FelImage.setPqDataSpace(surface)) throw new IllegalStateException("Native BT.2020 PQ dataspace set/readback failed");
            verifyNativePq();
        }
    }
    /**
     * Throws unless the surface reports exactly the expected format and dataspace; called at
     * creation and before and after each native-PQ frame, so a lost dataspace stops rendering.
     */
    private void verifyNativePq(){ int f=FelImage.surfaceFormat(outputSurface), d=FelImage.surfaceDataSpace(outputSurface);
        if(f!=FORMAT_RGBA_1010102||d!=DATASPACE_BT2020_PQ) throw new IllegalStateException("Native PQ output lost: format="+f+" dataspace="+d);
    }
    /**
     * Unbinds first so neither object is current when destroyed; handles are reset so repeated
     * calls skip the destroys. The display stays initialized for another createOutput attempt.
     */
    private void destroyOutput(){ EGL14.eglMakeCurrent(display,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT); if(window!=EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display,window); if(context!=EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display,context); window=EGL14.EGL_NO_SURFACE; context=EGL14.EGL_NO_CONTEXT; }
    /**
     * Draws with the enhancement layer applied.
     */
    public void draw(ByteBuffer[] bl,int blWidth,int blHeight,int[] blStrides,ByteBuffer[] el,int elWidth,int elHeight,int[] elStrides,float[] metadata){ draw(bl,blWidth,blHeight,blStrides,el,elWidth,elHeight,elStrides,metadata,true); }
    /**
     * bl and el each hold the Y, U and V planes; strides are in bytes.
     */
    public void draw(ByteBuffer[] bl,int blWidth,int blHeight,int[] blStrides,ByteBuffer[] el,int elWidth,int elHeight,int[] elStrides,float[] metadata,boolean applyEl) { checkThread();
        if(nativePqOutput) verifyNativePq();
        // Metadata must fill the uniform array exactly (768 floats), and entries 2 and 3 must mark
        // an enhancement layer, so a frame is never drawn from the base layer alone.
        if(metadata==null||metadata.length!=768||metadata[3]!=1||metadata[2]<0.5f) throw new IllegalArgumentException("Missing/unsupported FEL metadata; refusing BL-only fallback");
        // Chroma planes are halved with >>1, so every dimension must be even; 3840x2160 gives
        // 1920x1080 chroma.
        if(blWidth<=0||blHeight<=0||elWidth<=0||elHeight<=0||((blWidth|blHeight|elWidth|elHeight)&1)!=0) throw new IllegalArgumentException("FEL requires positive even planar420 dimensions");
        // Rebinds program and VAO so the frame does not depend on GL state left since
        // construction.
        GLES30.glUseProgram(program); GLES30.glBindVertexArray(vao[0]);
        // Plane 0 is full size and planes 1 and 2 half size; BL fills units 0-2 and EL units 3-5,
        // matching the constructor's sampler bindings.
        for(int i=0;i<3;i++){int w=blWidth>>(i==0?0:1),h=blHeight>>(i==0?0:1),ew=elWidth>>(i==0?0:1),eh=elHeight>>(i==0?0:1); upload(i,bl[i],w,h,blStrides[i]); upload(i+3,el[i],ew,eh,elStrides[i]);} 
        // ROW_LENGTH is reset so later unpacks do not inherit the last stride. The shader reads
        // the metadata as a flat float array: codes are divided by 2^m(0); 4 and 16 start 3x3
        // matrices; 13 is an offset; 25, 28, 31 and 34 are residual constants. Each channel c has
        // a block at 48+c*240 holding the pivot count, the pivots, and 28-float pieces starting 16
        // further on.
        GLES30.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH,0); metadataBuffer.clear(); metadataBuffer.put(metadata).flip(); GLES30.glUniform4fv(GLES30.glGetUniformLocation(program,"metadata[0]"),192,metadataBuffer);
        // outputMode is 1 for either HDR route and 0 for the SDR preview; sizes are in pixels so
        // the shader can map between BL and EL grids.
        GLES30.glUniform2f(GLES30.glGetUniformLocation(program,"blSize"),blWidth,blHeight); GLES30.glUniform2f(GLES30.glGetUniformLocation(program,"elSize"),elWidth,elHeight); GLES30.glUniform1i(GLES30.glGetUniformLocation(program,"applyEl"),applyEl?1:0); GLES30.glUniform1i(GLES30.glGetUniformLocation(program,"outputMode"),hdrOutput?1:0);
        // Surface size is queried every frame, so a resized window is picked up.
        require(EGL14.eglQuerySurface(display,window,EGL14.EGL_WIDTH,queryValue,0),"surface width"); int sw=queryValue[0]; require(EGL14.eglQuerySurface(display,window,EGL14.EGL_HEIGHT,queryValue,0),"surface height"); int sh=queryValue[0];
        // Clears the whole surface black, then fits the frame with its aspect kept and centers it.
        // For a 1920x1080 surface and 3840x1600 BL, scale=min(0.5,0.675)=0.5, giving a 1920x800
        // viewport at y=140 with 140-pixel bars.
        GLES30.glViewport(0,0,sw,sh); GLES30.glClearColor(0,0,0,1); GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT); float scale=Math.min(sw/(float)blWidth,sh/(float)blHeight); int w=Math.max(1,Math.round(blWidth*scale)),h=Math.max(1,Math.round(blHeight*scale)); GLES30.glViewport((sw-w)/2,(sh-h)/2,w,h); GLES30.glDrawArrays(GLES30.GL_TRIANGLES,0,3); checkGl("draw"); require(EGL14.eglSwapBuffers(display,window),"swap buffers"); if(nativePqOutput) verifyNativePq(); }
    /**
     * The stride must cover a row of 16-bit samples and be even, and the buffer must hold h-1
     * strides plus one row; 1080 rows of width 1920 at stride 4096 need 1079*4096+3840 bytes. A
     * rewound duplicate is uploaded so the caller's position is unchanged. Storage is reallocated
     * only when the size changes, and ROW_LENGTH counts pixels, hence stride/2.
     */
    private void upload(int plane, ByteBuffer b,int w,int h,int stride){ if(b==null||!b.isDirect()||stride<w*2||(stride&1)!=0||b.capacity()<(long)(h-1)*stride+w*2) throw new IllegalArgumentException("Invalid raw16 FEL plane "+plane); ByteBuffer s=b.duplicate(); s.clear(); GLES30.glActiveTexture(GLES30.GL_TEXTURE0+plane); GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,textures[plane]); GLES30.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH,(stride/2)); if(widths[plane]!=w||heights[plane]!=h){GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D,0,GLES30.GL_R16UI,w,h,0,GLES30.GL_RED_INTEGER,GLES30.GL_UNSIGNED_SHORT,s);widths[plane]=w;heights[plane]=h;} else GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D,0,0,0,w,h,GLES30.GL_RED_INTEGER,GLES30.GL_UNSIGNED_SHORT,s); }
    /**
     * On compile failure, reads the info log, deletes the shader and throws with the log.
     */
    private static int compile(int type,String src){int s=GLES30.glCreateShader(type); GLES30.glShaderSource(s,src); GLES30.glCompileShader(s); int[] ok=new int[1]; GLES30.glGetShaderiv(s,GLES30.GL_COMPILE_STATUS,ok,0); if(ok[0]==0){String l=GLES30.glGetShaderInfoLog(s); GLES30.glDeleteShader(s); throw new IllegalStateException("FEL shader: "+l);} return s;}
    /**
     * Reads one GL error; only the first pending code appears in the message.
     */
    private static void checkGl(String op){int e=GLES30.glGetError(); if(e!=GLES30.GL_NO_ERROR) throw new IllegalStateException("FEL "+op+" GL error 0x"+Integer.toHexString(e));}
    /**
     * Turns a false EGL result into an exception carrying eglGetError.
     */
    private static void require(boolean ok,String op){ if(!ok) throw new IllegalStateException("FEL "+op+" EGL error 0x"+Integer.toHexString(EGL14.eglGetError()));}
    /**
     * EGL contexts are current per thread, so calls from any other thread are refused.
     */
    private void checkThread(){if(Thread.currentThread()!=owner) throw new IllegalStateException("FEL EGL thread mismatch");}
    /**
     * The context is made current only when both it and the window exist, to delete program,
     * textures and VAO. Then output is torn down, the display terminated and the thread's EGL
     * state released. Fields are reset, so a second call does only the thread check.
     */
    @Override public void close(){checkThread(); if(display!=EGL14.EGL_NO_DISPLAY){if(context!=EGL14.EGL_NO_CONTEXT&&window!=EGL14.EGL_NO_SURFACE){EGL14.eglMakeCurrent(display,window,window,context); if(program!=0)GLES30.glDeleteProgram(program); GLES30.glDeleteTextures(6,textures,0); GLES30.glDeleteVertexArrays(1,vao,0);} destroyOutput(); EGL14.eglTerminate(display); EGL14.eglReleaseThread();} program=0; display=EGL14.EGL_NO_DISPLAY; window=EGL14.EGL_NO_SURFACE; context=EGL14.EGL_NO_CONTEXT;}
}
