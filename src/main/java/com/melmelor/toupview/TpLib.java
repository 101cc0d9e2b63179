/*
 * Acts as a singleton bridge between Java and the native library loaded from "jnilib". It wraps
 * native camera, parameter, EXIF, recording and Wi-Fi calls in public methods, draws the
 * native-supplied frame with OpenGL ES 2.0, and turns native callbacks into Android Handler
 * messages. Drawing needs setup() on a thread with a current GL context first, then render() each
 * frame, which may also draw a zoomed magnifier inset with a frame and crosshair. One direct
 * vertex buffer is shared by render, renderMagnifier and renderWindow; each rewrites it before
 * pointing attributes at it. The handlers are static fields filled through setter methods, and a
 * callback with no handler set posts nothing.
 */
package com.melmelor.toupview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;

import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.UsbMonitor;
import com.melmelor.util.ShaderUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

public class TpLib {
    private static TpLib instance = null;
    /**
     * Static and changed in place by setPressPt; renderMagnifier reads it as the centre of the
     * zoomed region.
     */
    private static final PointF pressPoint = new PointF(0,0);
    private static Handler previewHandler = null;
    private static Handler camHandler = null;
    private boolean magnifierShown = false;
    private boolean enumScheduled = false;
    private int program = 0;
    /**
     * Magnifier window edges, in the same coordinate space as the vertices that render() sends to
     * GL; setMagnifierRect fills them in the order left, right, bottom, top.
     */
    private float magnifierBottom = 0,magnifierRight = 0,magnifierLeft = 0,magnifierTop = 0;

    private Handler wifiListHandler=null;

    private native void step(int i);

    private native void init();

    private native boolean isAlive();

    private native boolean isHWDecode();

    private native void releaseCamera();
    private native void fini();

    private native boolean restartCamera();
    private native void pauseCamera();
    public native boolean startCameraStream();

    private native int enumCams();

    private native boolean changeActiveCamera(int index);
    private native int[] getLiveSize();
    private native int getLiveSizeIndex();
    private native boolean setLiveSize(int index);

    public native boolean setROI(int type, int left, int top, int right, int bottom);
    private native boolean supportStillCapture();
    private native void takeSnapShot(String fileName, boolean java);

    public static native boolean readTag(String videoPath,String coverPath);
    public static native boolean writeTag(String str,String nTag);
    private native byte[] extractExifFromFile(String fileName);
    private native boolean isPrivatePicture(String fileName);
    private native boolean saveExifToFile(String targetPath, String tempPath, byte[] block);

    private native void capturePreviewImg();

    private native void startRecord(String path);
    private native void stopRecord();

    private native boolean getSupportPreview(int index);
    private native boolean getSupportSTA(int index);
    private native boolean addIp(long ip, int mask);
    private native boolean putWifi(String ssid,String pwd);
    private native void getWifiList();

    private native Object[] getSupportSize();

    private native String getCamName();
    private native String getCamID();
    private native String getCamNamebyIndex(int index);
    private native String getCamIDbyIndex(int index);
    private native int getPanelType();
    /**
     * Leaves the texture bound on the active unit with clamped edges, nearest filtering when
     * minifying and linear filtering when magnifying.
     */
    private void setTexture(int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    /**
     * Each call makes two new texture names and replaces the array; render binds index 0 on unit 0
     * and, for hardware-decoded frames, index 1 on unit 1.
     */
    public void GenTexture() {
        textures =  new int[2];
        GLES20.glGenTextures(2, textures, 0);
        for (int curTexture:textures) {
            setTexture(curTexture);
        }
    }

    private int texture1Location,texture2Location;
    private int[] textures;

    private native boolean haveData();
    private native double getFps();

    /**
     * Draws the frame from the first four vertices in vertexBuffer, which at this point still hold
     * the magnifier quad written by renderMagnifier (vertex 0 left-top, 1 right-top, 2
     * left-bottom, 3 right-bottom, stride five floats).
     */
    public void renderWindow(GL10 gl10){

        vertexBuffer.position(0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "bDrawWindow"), 1);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false,5 * 4,vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        int index[] = { 0, 1, 3, 2 };
        int index1[] = { 1, 3, 2, 0 };
        GLES20.glLineWidth(10);
        ByteBuffer B,B1;
        // When the window's bottom edge is above 0.9, the thick strip runs right-top,
        // right-bottom, left-bottom and the thin one runs left-bottom, left-top, right-top, with a
        // point at vertex 0; otherwise the thick strip is left-top, right-top, right-bottom and
        // the thin one is left-top, left-bottom, right-bottom, with a point at vertex 2.
        if(magnifierBottom> 0.9)
        {
            // The wrapped byte arrays are client-side index lists, read as GL_UNSIGNED_BYTE.
            B = ByteBuffer.wrap(new byte[]{
                    (byte)index1[0], (byte)index1[1], (byte)index1[2]});
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, B);
            GLES20.glLineWidth(5);
            B1 = ByteBuffer.wrap(new byte[]{
                    (byte)index1[2], (byte)index1[3], (byte)index1[0]});
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, B1);
            B1 = ByteBuffer.wrap(new byte[]{(byte)index1[3]});
            GLES20.glDrawElements(GLES20.GL_POINTS, 1, GLES20.GL_UNSIGNED_BYTE, B1);

        }
        else
        {
            B = ByteBuffer.wrap(new byte[]{
                    (byte)index[0], (byte)index[1], (byte)index[2]});
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, B);
            GLES20.glLineWidth(5);
            B1 = ByteBuffer.wrap(new byte[]{
                    (byte)index[0], (byte)index[3], (byte)index[2]});
            GLES20.glDrawElements(GLES20.GL_LINE_STRIP, 3, GLES20.GL_UNSIGNED_BYTE, B1);
            B1 = ByteBuffer.wrap(new byte[]{(byte)index[3]});
            GLES20.glDrawElements(GLES20.GL_POINTS, 1, GLES20.GL_UNSIGNED_BYTE, B1);

        }
        GLES20.glDisableVertexAttribArray(positionLocation);
        float winWidth,winHeight;
        winWidth=magnifierRight - magnifierLeft;
        // With left 0.2 and right 0.6 the width is 0.4, so the horizontal segments run from 0.24
        // to 0.36 and from 0.44 to 0.56, leaving a gap of 0.08 around the centre at 0.4.
        winHeight=magnifierBottom - magnifierTop;
        // crosshair: two horizontal and two vertical segments around the window centre
        float vertex3[] = {
                magnifierLeft+winWidth/10,magnifierTop+winHeight/2,
                magnifierLeft+winWidth*4/10,magnifierTop+winHeight/2,
                magnifierLeft+winWidth*6/10,magnifierTop+winHeight/2,
                magnifierLeft+winWidth*9/10,magnifierTop+winHeight/2,
                magnifierLeft+winWidth/2,magnifierTop+winHeight/10,
                magnifierLeft+winWidth/2,magnifierTop+winHeight*4/10,
                magnifierLeft+winWidth/2,magnifierTop+winHeight*6/10,
                magnifierLeft+winWidth/2,magnifierTop+winHeight*9/10
        };
        // The position was reset to 0 at the start of this method, so these 16 floats overwrite
        // the magnifier quad and fit within the 20-float buffer.
        vertexBuffer.put(vertex3);
        vertexBuffer.position(0);
        // The crosshair data is packed as x,y pairs, so the stride shrinks to 8 bytes and only two
        // components are read.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 2* 4,vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glLineWidth(5);
        // Each two-vertex strip starting at 0, 2, 4 and 6 is one separate segment, four in all.
        for(int i=0;i<8;i+=2)
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, i,2);
        GLES20.glDisableVertexAttribArray(positionLocation);
    }

    private int createProgram() {
    	return ShaderUtil.createProgram();
    }

    private int positionLocation;
    private  int texCoordLocation;
    private FloatBuffer vertexBuffer;

    /**
     * Must run with a current GL context. The program is created first because every attribute and
     * uniform location is looked up from it.
     */
    public void setup()
    {
        program = createProgram();
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        texCoordLocation = GLES20.glGetAttribLocation(program, "TexCoordIn");
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // GL reads vertex data from client memory, so the buffer is direct and in native byte
        // order; at 20 floats (80 bytes) it bounds every later write to it.
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);

        texture1Location = GLES20.glGetUniformLocation(program, "texture1");
        texture2Location = GLES20.glGetUniformLocation(program, "texture2");

        GenTexture();
    }

    /**
     * Four vertices of five floats each (x, y, z, u, v) form a full-screen triangle strip; v is
     * flipped so y = -1 samples v = 1.
     */
    private final float vertexData[] = {
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f,
            -1f,  1f, 0f, 0f, 0f,
            1f,  1f, 0f, 1f, 0f,
    };

    /**
     * Uploads the bitmap into textures[0] on unit 0, so textures must already exist from setup()
     * or GenTexture; a null bitmap changes nothing.
     */
    public void setStaticBitmap(final Bitmap ImgTmp)
    {
        if (ImgTmp == null)
            return;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, ImgTmp, 0);
        GLES20.glUniform1i(texture1Location, 0);
    }


    /**
     * Returns without drawing until textures have been generated.
     */
    public void render(Matrix curMat,RectF coord,GL10 gl10) {
        if ((textures == null) || (textures[0] == 0))
            return;


        GLES20.glClearColor(cfgColor[0], cfgColor[1], cfgColor[2], 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

        // Without new data nothing is uploaded, and the sampler and isNV12 uniforms keep whatever
        // values were last set in the program.
        boolean nv12 = false;
        if (haveData())
        {
            // Each step call is made while the matching texture is bound on the active unit:
            // step(0) with textures[0] on unit 0, step(1) with textures[1] on unit 1.
            step(0);
            nv12 = isHWDecode();
            if (nv12) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);

                step(1);
            }
            GLES20.glUniform1i(texture1Location, 0);
            GLES20.glUniform1i(texture2Location, 1);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "isNV12"),nv12 ? 1 : 0);
        }

        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "bDrawWindow"), 0);

        // Corners are listed left-top, right-top, left-bottom, right-bottom to match the triangle
        // strip, then mapped by curMat; with an identity matrix and coord (-1, -1, 1, 1) the quad
        // equals vertexData.
        float vertex[] = new float[8];

        vertex[0] = coord.left;
        vertex[1] = coord.top;
        vertex[2] = coord.right;
        vertex[3] = coord.top;
        vertex[4] = coord.left;
        vertex[5] = coord.bottom;
        vertex[6] = coord.right;
        vertex[7] = coord.bottom;
        curMat.mapPoints(vertex);


        float vertexData[] = {
                vertex[0],vertex[1], 0f,0f,1f,
                vertex[2],vertex[3], 0f,1f,1f,
                vertex[4],vertex[5], 0f,0f,0f,
                vertex[6],vertex[7],0f,1f,0f,
        };
        vertexBuffer.position(0);
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false,5 * 4,vertexBuffer);
        // Moving the position to 3 makes the texture-coordinate pointer start at the fourth float,
        // while both attributes share the 20-byte stride.
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4,vertexBuffer);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Drawn after the main quad, so the magnifier sits on top of it.
        if(magnifierShown)
            renderMagnifier(pressPoint.x,pressPoint.y,gl10);
    }

    /**
     * RGB clear colour; alpha is fixed at 0 in render.
     */
    private float[] cfgColor = new float[] {0.1490196f,0.1490196f,0.1490196f};

    /**
     * Samples a source rectangle one eighth of the window's width and height, centred on (x, y)
     * and kept inside 0..1. With window width 0.4, mcWidth is 0.05; x = 0.01 gives mcLeft -0.015,
     * clamped to 0, and mcRight is then reset to 0.05, so the full width is kept.
     */
    private void renderMagnifier(float x, float y,GL10 gl10) {
        float width = magnifierRight - magnifierLeft;
        float height = magnifierBottom - magnifierTop;

        float mcWidth = width/8;
        float mcHeight = height/8;

        float mcLeft = x - mcWidth/2;
        float mcRight = mcLeft + mcWidth;
        if(mcLeft < 0){
            mcLeft = 0;
        }
        if(mcRight > 1){
            mcRight = 1;
        }
        float mcTop = y - mcHeight/2;
        float mcBottom = mcTop + mcHeight;
        if(mcTop < 0) mcTop = 0;
        if(mcBottom > 1){
            mcBottom = 1;
        }
        // Re-extending from a clamped edge restores the full size that the clamps above cut off.
        if(mcRight==1) mcLeft = mcRight - mcWidth;
        if(mcLeft==0) mcRight = mcLeft + mcWidth;
        if(mcBottom==1) mcTop = mcBottom - mcHeight;
        if(mcTop==0) mcBottom = mcTop + mcHeight;

        // The window's top corners take mcBottom, the larger v, matching the flipped v used by
        // render.
        float vertex[] = {
                magnifierLeft,magnifierTop,0,mcLeft,mcBottom,
                magnifierRight,magnifierTop,0,mcRight,mcBottom,
                magnifierLeft,magnifierBottom,0,mcLeft,mcTop,
                magnifierRight,magnifierBottom,0,mcRight,mcTop
        };
        vertexBuffer.position(0);
        vertexBuffer.put(vertex);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 5 * 4,vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 5 * 4,vertexBuffer);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(texCoordLocation);
        // renderWindow reads the quad just written to vertexBuffer, so it has to run before
        // anything else overwrites the buffer.
        renderWindow(gl10);
    }


    /**
     * renderMagnifier clamps this point against 0 and 1, so callers pass values in that range.
     */
    public void setPressPt(float x, float y){
        pressPoint.x = x;
        pressPoint.y = y;
    }

    public void setMagnifierShow(boolean isShow){
        magnifierShown = isShow;
    }

    public void setMagnifierRect(float l, float r, float b, float t){
        magnifierLeft = l;
        magnifierRight = r;
        magnifierBottom = b;
        magnifierTop = t;
    }

    public void Init()
    {
        init();
    }

    public double GetFps() {
        return getFps();
    }

    /**
     * Clears the recording flag before the native release, so IsRecording reports false even if no
     * RecordCallBack follows.
     */
    public void ReleaseCamera()
    {
        if (recording.get())
            recording.set(false);
        releaseCamera();
    }

    public void Fini()
    {
        fini();
    }

    /**
     * Calls GLES through GenTexture, so it needs a current GL context; the textures are replaced
     * before the native restart.
     */
    public boolean RestartCamera() {
        GenTexture();
        return restartCamera();
    }
    public void PauseCamera()
    {
        pauseCamera();
    }

    public int EnumCams()
    {
        return enumCams();
    }

    public boolean ChangeActiveCamera(int id)
    {
        return changeActiveCamera(id);
    }

    /**
     * camHandler must already be set through setCamCallback; the boxed native result is posted as
     * msg.obj under code 1417.
     */
    public void SetLiveSize(int index)
    {
        Message msg = camHandler.obtainMessage();
        msg.what = 1417;
        msg.obj = setLiveSize(index);
        camHandler.sendMessage(msg);
    }

    /**
     * Reads the first two entries of the native array as width and height.
     */
    public Size GetLiveSize()
    {
        final int []outData = getLiveSize();

        return new Size(outData[0], outData[1]);
    }

    public int GetLiveSizeIndex()
    {
        return getLiveSizeIndex();
    }

    public boolean SupportStillCapture()
    {
        return supportStillCapture();
    }

    public void TakeSnapShot(String fileName, boolean java)
    {
        takeSnapShot(fileName, java);
    }

    public byte[] ExtractExifFromFile(String fileName) {
        return extractExifFromFile(fileName);
    }

    public boolean IsPrivatePicture(String fileName) {
        return isPrivatePicture(fileName);
    }

    public boolean SaveExifToFile(String targetPath,String tempPath, byte[] block) {
        return saveExifToFile(targetPath,tempPath,block);
    }
    
    /**
     * Builds the Point from the first two entries of the native array.
     */
    public Point GetCaptureSize() {
        final int []outData = getCaptureSize();

        return new Point(outData[0], outData[1]);
    }

    public void CapturePreviewImg() {
        capturePreviewImg();
    }
    /**
     * Changed only by RecordCallBack and ReleaseCamera; StartRecord and StopRecord leave it alone,
     * so IsRecording follows the native callbacks.
     */
    private volatile AtomicBoolean recording = new AtomicBoolean(false);

    public boolean IsRecording()
    {
        return recording.get();
    }

    public void StartRecord(final String path) {
        startRecord(path);
    }

    public void StopRecord() {
        stopRecord();
    }
    
    public int GetPanelType() {
        return getPanelType();
    }

    /**
     * Synchronized on the instance together with OpenCamera, so a liveness check never interleaves
     * with an open.
     */
    public synchronized boolean IsAlive() {
        return isAlive();
    }

    public synchronized boolean OpenCamera(CameraItem camera)
    {
        UsbMonitor.UsbControlBlock usbInfo = camera.getSession();
        String usbfs;
        int busNum;
        int devAddress;
        int fd;
        int vid;
        int pid;
        // A USB session supplies the real vendor, product, bus, address, file descriptor and usbfs
        // path for openDevice.
        if (usbInfo != null) {
            vid = usbInfo.getVendorId();
            pid = usbInfo.getProductId();
            busNum = usbInfo.getBusNumber();
            devAddress = usbInfo.getDeviceAddress();
            fd = usbInfo.getFileDescriptor();
            usbfs = usbInfo.getUsbFsPath();
        } else {
            // A camera without USB info is opened by its library index (passed as vid), with fd -1 and zeroed bus data. The
            // result is true only when openDevice returns 0.
            vid = camera.getIndex();
            usbfs = "";
            pid = 0;
            busNum = 0;
            devAddress = 0;
            fd = -1;
        }
        return openDevice(vid, pid, busNum, devAddress, fd, usbfs, camera.getCamType(), camera.isOther()) == 0;
    }

    public String GetCamID()
    {
        return getCamID();
    }

    public String GetCamID(int index)
    {
        return getCamIDbyIndex(index);
    }

    public String GetCamName()
    {
        return getCamName();
    }

    public String GetCamName(int index)
    {
        return getCamNamebyIndex(index);
    }

    public boolean GetSupportPreview(int index)
    {
        return getSupportPreview(index);
    }

    public boolean GetSupportSTA(int index)
    {
        return getSupportSTA(index);
    }

    public boolean AddIp(long ip, int mask){ return addIp(ip,mask);}

    public boolean PutWiFi(String ssid, String pwd){ return putWifi(ssid,pwd);}

    public void GetWifiList(){getWifiList();}


    /**
     * Each native element is an int[] holding width then height; a null array gives an empty list.
     */
    public List<Size> GetSupportPreviewSize()
    {
        List<Size> res = new ArrayList<>();

        Object[] supportSize = getSupportSize();

        if(supportSize == null)
            return res;

        for(Object tmp : supportSize)
        {
            int[] rese = (int[])tmp;
            Size size = new Size(rese[0],rese[1]);
            res.add(size);
        }
        return res;
    }

    /**
     * The bundle stores the id under "CameraID" and the frame bytes under a key equal to the id
     * itself, so a receiver reads the id first and uses it to fetch the data.
     */
    public void PreviewCallBack(final String cameraId,byte[] data)
    {
        if(camHandler != null) {
            Message msg = camHandler.obtainMessage();
            Bundle args = new Bundle();
            args.putString("CameraID", cameraId);
            args.putByteArray(cameraId,data);
            msg.what = 1412;
            msg.setData(args);
            camHandler.sendMessage(msg);
        }
    }

    /**
     * State 0 posts 1438 and sets recording, 1 posts 1439 and -1 posts 1440, both clearing it; any
     * other state posts a message with what left at 0 and keeps the flag. Without a preview
     * handler the flag is not touched either.
     */
    public void RecordCallBack(int state)
    {
        if (previewHandler != null)
        {
            Message msg = previewHandler.obtainMessage();
            if(state == 0)
            {
                msg.what = 1438;
                recording.set(true);
            }
            else if(state == 1)
            {
                msg.what = 1439;
                recording.set(false);
            }
            else if(state == -1)
            {
                msg.what = 1440;
                recording.set(false);
            }
            previewHandler.sendMessage(msg);
        }
    }

    /**
     * Sends the new frame size as arg1 (width) and arg2 (height) under code 1410.
     */
    public void OnEventImage(int width,int height)
    {
        if (previewHandler != null)
        {
            Message msg = previewHandler.obtainMessage();
            msg.what = 1410;
            msg.arg1 = width;
            msg.arg2 = height;
            previewHandler.sendMessage(msg);
        }
    }

    public void EnumCallBack() {
        // This debounces enumeration: every event within two seconds of the first collapses into a
        // single 1411 message. The timer thread clears the flag afterwards, then ends.
        if (!enumScheduled) {
            enumScheduled = true;

            Timer timer = new Timer();

            // notify the camera handler once, two seconds after the first enumeration event
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (camHandler != null) {
                        Message msg = camHandler.obtainMessage();
                        msg.what = 1411;
                        camHandler.sendMessage(msg);
                    }
                    enumScheduled = false;
                    timer.cancel();
                }
            }, 2000);
        }
    }

    /**
     * An errorCode of 0 posts 1441; any other value posts 1442.
     */
    public void CaptureCallBack(int errorCode)
    {
        if (previewHandler != null)
        {
            Message msg = previewHandler.obtainMessage();
            msg.what = (errorCode == 0) ? 1441 : 1442;
            previewHandler.sendMessage(msg);
        }
    }
    /**
     * The parameter index goes in arg1 and its value in arg2, under code 1415.
     */
    public void ParamCallBack(int index, int value)
    {
        if (previewHandler != null)
        {
            Message msg = previewHandler.obtainMessage();
            msg.what = 1415;
            msg.arg1 = index;
            msg.arg2 = value;
            previewHandler.sendMessage(msg);
        }
    }

    /**
     * Pauses the native camera whether or not a handler is set; the error code itself is not
     * forwarded, only code 1416.
     */
    public void ErrorCallBack(int errorCode)
    {
        pauseCamera();
        if (previewHandler != null)
        {
            Message msg = previewHandler.obtainMessage();
            msg.what = 1416;
            previewHandler.sendMessage(msg);
        }
    }

    static {
        // Runs at class initialization, before any native method can be called.
        System.loadLibrary("jnilib");
    }

    private native int[] getCaptureSize();
    private native int[] getParamRange(int ID);
    private native  int getParamValue(int ID);
    private native int getParamIsAble(int ID);
    private native int setParamValue(int ID, int value);
    private native int setParamValueByID(int ID, int value);
    private native int openDevice(int vid, int pid, int busNum, int devAddress,
                                  int fd, String usbfs, int type, boolean oth);
    public native int isSupportCam(int vid, int pid);
    public native String getUsbCameraName(int vid, int pid);


    /**
     * Creation happens under the class lock, so concurrent first calls produce a single instance.
     */
    public static TpLib getInstance(){
        synchronized (TpLib.class){
            if(instance == null){
                instance = new TpLib();
            }
        }
        return instance;
    }

    /**
     * Stored in a static field, so the handler is shared by every TpLib object, not just this one.
     */
    public void setCamCallback(Handler handler){
    	camHandler = handler;
    }
    
    public void setPreviewHandler(Handler handler){
        previewHandler = handler;
    }
    
    public void setWifiListHandler(Handler handler){
        wifiListHandler = handler;
    }

    /**
     * Returns true only when the native call returns 0, while SetParamValueByID passes the raw
     * code through.
     */
    public boolean SetValue(int id, int value){
        return setParamValue(id, value) == 0;
    }

    public int SetParamValueByID(int id,int value){
        return setParamValueByID(id,value);
    }

    /**
     * able is true when getParamIsAble returns 0. The range array is read as min, max, default and
     * is fetched only when isEnable is true; otherwise those fields keep their TpParam values, and
     * updateCurPos is called only after they are set.
     */
    public TpParam getParam(int id, boolean isEnable){
        TpParam tp = new TpParam();

        int isAble    = getParamIsAble(id);
        tp.able = isAble == 0;

        tp.curValue  = getParamValue(id);
        if(isEnable){
            int[] ranges = getParamRange(id);
            tp.min = ranges[0];
            tp.max = ranges[1];
            tp.defaultValue = ranges[2];
            tp.updateCurPos();
        }
        return tp;
    }

    public int GetValue(int id){
        return getParamValue(id);
    }

    /**
     * Posts the list and its length under "data" and "length" with what 0; without a handler set
     * through setWifiListHandler the list is dropped.
     */
    public void updateWifiList(String[] list) {
        if(wifiListHandler!=null){
            int wifiLength=list.length;
            Bundle b=new Bundle();
            b.putInt("length",wifiLength);
            b.putStringArray("data",list);
            Message m = new Message();
            m.setData(b);
            m.what=0;
            wifiListHandler.sendMessage(m);
        }
    }
}
