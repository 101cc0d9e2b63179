/*
 * A single shared video player that joins a native decoder to an OpenGL ES 2 renderer and is bound
 * to one VideoView at a time, held through a weak reference. The bound view drives playback
 * through action(), which runs the handler registered for the current State; those handlers make
 * native calls and change state, and gotoState notifies every StateListener. The native side sends
 * decoded frames through updateCallback, which fills a raw RGB buffer and has the view request a
 * render. It sends events through OnEventCallback, which posts them to EventHandler. onDrawFrame
 * uploads the buffer as a texture and draws it letterboxed, and the first frame drawn for a bound
 * view moves the player out of UNPREPARED.
 */
package com.melmelor.toupview;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;

import com.melmelor.util.Logger;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DecoderLib implements GLSurfaceView.Renderer {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile DecoderLib instance;
    private final Point videoSize = new Point();
    private final Point surfaceSize = new Point();
    private final Matrix transform = new Matrix();
    /**
     * Quad corners in clip space; updateVideoSize shrinks this rectangle to keep the video's
     * aspect ratio.
     */
    private final RectF viewRect = new RectF(-1.0f, -1.0f, 1.0f, 1.0f);
    private final float[] clearColor = {0x26 / 255f, 0x26 / 255f, 0x26 / 255f, 0};
    private FloatBuffer vertexBuffer;
    private int textureId = 0;
    private int programId = 0;
    private int positionLocation;
    private int texCoordLocation;
    private List<StateListener> listeners = new ArrayList<>();
    /**
     * Set once the first frame is drawn for the bound view, and cleared on entering UNPREPARED.
     * Until it is set, getDuration and getPos return 0 and seek does nothing.
     */
    private boolean frameReady = false;
    private final Map<State, ActionHandler> actions = new HashMap<>();
    private State state = State.UNPREPARED;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * event-driven state changes run there.
     */
    private EventHandler eventHandler = new EventHandler(this);
    private WeakReference<VideoView> videoViewRef;
    /**
     * Set by OPEN while unprepared, so the first frame passes through PREPARED before PLAYING;
     * cleared on entering PREPARED.
     */
    private boolean openRequested = false;
    //视频裸数据
    private ByteBuffer frameBuffer = null;
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Five floats per vertex, which is 20 bytes. onDrawFrame rewrites X and Y every frame, while U
     * and V stay fixed. V is 1 at the bottom vertices, so the first row of the buffer appears at
     * the top.
     */
    private final float vertexData[] = {
            // X,            Y,              Z,          U,      V
            -1.0f, -1.0f, 0.0f, 0, 1f,
            1.0f, -1.0f, 0.0f, 1f, 1f,
            -1.0f, 1.0f, 0.0f, 0f, 0f,
            1.0f, 1.0f, 0.0f, 1f, 0f,
    };

    static {
        // Runs when the class is initialized; every native method below needs this library loaded.
        System.loadLibrary("jnidecoder");
    }

    /**
     * Registers one ActionHandler per State; action() runs the one for the current state, and an
     * action a handler does not list is ignored.
     */
    private DecoderLib() {
        //初始状态
        obtain(State.UNPREPARED, action -> {
            switch (action) {
                // OPEN flags the request and falls through, so OPEN, RESTART and PLAY all open the
                // bound view's path. The state changes only once the first frame is drawn. A path
                // that fails to open unbinds the view, so no draw takes it for a first frame.
                case OPEN:
                    openRequested = true;
                case RESTART:
                case PLAY:
                    // A nonzero result from nativeOpenVideo counts as failure.
                    if (nativeOpenVideo(videoViewRef.get().getVideoPath()) != 0) removeVideoView(videoViewRef.get());
                    frameReady = false;
                    break;

                default:
                    break;
            }
        });

        //Prepare准备状态
        obtain(State.PREPARED, new ActionHandler() {
            @Override
            public void handle(Action action) {
                switch (action) {
                    case OPEN:
                    case RESTART:
                    case PLAY:
                        nativeStart();
                        gotoState(State.PLAYING);
                        break;
                    case CLOSE:
                        closeVideo();
                        break;
                    default:
                        break;
                }
            }
        });

        //播放结束状态
        obtain(State.FINISH, action -> handleStartAction(action));


        obtain(State.PLAYING, action -> handlePlayingAction(action));
        obtain(State.PAUSE, action -> handlePauseAction(action));
    }

    /**
     * Sets up the first of the two generated names as the video texture: nearest filtering when
     * minified, linear when magnified, edges clamped.
     */
    private void generateTexture() {
        int[] arr = new int[2];
        GLES20.glGenTextures(2, arr, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, arr[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        textureId = arr[0];
    }

    //销毁资源
    private void closeVideo() {
        nativeCloseVideo();
        gotoState(State.UNPREPARED);
    }

    /**
     * The vertex shader passes positions and texture coordinates through. The fragment shader
     * samples the texture unless bDrawWindow is set, in which case it outputs white. onDrawFrame
     * always sets bDrawWindow to 0.
     */
    private int createProgram() {
        int id = GLES20.glCreateProgram();
        int vertexShader = getShader(GLES20.GL_VERTEX_SHADER, "attribute vec4 position; attribute vec2 TexCoordIn; varying vec2 TexCoordOut;void main() { gl_Position = position; TexCoordOut = TexCoordIn; }");
        int pixelShader = getShader(GLES20.GL_FRAGMENT_SHADER, "uniform bool bDrawWindow; precision mediump float; varying vec2 TexCoordOut;uniform vec4 vColor; uniform sampler2D texture1; void main() { if(bDrawWindow) gl_FragColor = vec4(1,1,1,0); else gl_FragColor = texture2D(texture1, TexCoordOut); }");
        GLES20.glAttachShader(id, vertexShader);
        GLES20.glAttachShader(id, pixelShader);
        GLES20.glLinkProgram(id);
        GLES20.glUseProgram(id);
        return id;
    }

    //解码器关闭回调
    private void dispatchCloseState() {
        listeners.forEach(s -> s.close());
    }

    //解码器错误回调
    private void dispatchErrorMes(String error) {
        listeners.forEach(s -> s.onError(error));
    }

    //解码器播放结束回调
    private void dispatchFinishState() {
        listeners.forEach(s -> s.onFinished());
    }

    //解码器暂停回调
    private void dispatchPauseState() {
        listeners.forEach(s -> s.onPaused());
    }

    //解码器播放状态回调
    private void dispatchPlayState() {
        listeners.forEach(s -> s.onPlaying());
    }

    //解码器准备播放回调
    private void dispatchPrepareState() {
        listeners.forEach(s -> s.onPrepared());
    }

    /**
     * OPEN and RESTART rewind to 0 and fall through to PLAY, which resumes from there. STOP
     * rewinds and goes to PREPARED without starting.
     */
    private void handlePauseAction(Action action) {
        switch (action) {
            case OPEN:
            case RESTART:
                nativeSeek(0);
            case PLAY:
                nativeStart();
                gotoState(DecoderLib.State.PLAYING);
                break;
            case STOP:
                nativeSeek(0);
                gotoState(DecoderLib.State.PREPARED);
                break;
            case CLOSE:
                closeVideo();
                break;
        }
    }

    /**
     * While playing, OPEN and RESTART only rewind and keep playing, and PLAY is ignored. STOP
     * pauses, rewinds and returns to PREPARED.
     */
    private void handlePlayingAction(Action action) {
        switch (action) {
            case OPEN:
            case RESTART: {
                nativeSeek(0);
            }
            break;
            case PAUSE: {
                nativePause();
                gotoState(State.PAUSE);
            }
            break;
            case STOP: {
                nativePause();
                nativeSeek(0);
                gotoState(State.PREPARED);
            }
            break;
            case CLOSE:
                closeVideo();
                break;
        }
    }

    private void handleStartAction(Action action) {
        switch (action) {
            case OPEN:
            case RESTART:
            case PLAY:
                nativeStart();
                gotoState(State.PLAYING);
                break;
            case CLOSE:
                closeVideo();
                break;
        }
    }

    private void init() {
        nativeInit();
    }

    /**
     * nativeInit runs once, inside the lock, right after the instance is built.
     */
    public static DecoderLib getInstance() {
        if (instance == null) {
            synchronized (DecoderLib.class) {
                if (instance == null) {
                    instance = new DecoderLib();
                    instance.init();
                }
            }
        }
        return instance;
    }

    private int getShader(int type, String source) {
        int id = GLES20.glCreateShader(type);
        GLES20.glShaderSource(id, source);
        GLES20.glCompileShader(id);
        GLES20.glGetShaderiv(id, GLES20.GL_COMPILE_STATUS, new int[1], 0);
        return id;
    }

    /**
     * The state is set before dispatch, so listeners see the new value through getState. For
     * PREPARED and UNPREPARED, the flag is reset after listeners have run.
     */
    private void gotoState(State s) {
        VideoView view = videoViewRef != null ? videoViewRef.get() : null;
        Logger.getInstance().log(view != null ? view.getVideoPath() : "?", this.state, "goto", s);
        this.state = s;
        switch (s) {
            case PAUSE: {
                dispatchPauseState();
            }
            break;
            case PLAYING:
                dispatchPlayState();
                break;
            case FINISH:
                dispatchFinishState();
                break;
            case PREPARED: {
                dispatchPrepareState();
                openRequested = false;
            }
            break;
            case UNPREPARED:
                dispatchCloseState();
                frameReady = false;
                break;
        }
    }

    private native void nativeCloseVideo();

    private native int nativeGetDuration();

    private native int nativeGetPos();

    private native void nativeInit();

    private native int nativeOpenVideo(String path);

    private native int nativePause();

    private native void nativeRefresh(ByteBuffer bitmap);

    private native int nativeSeek(int pos);

    private native int nativeStart();

    private native int nativeStop();

    private DecoderLib obtain(State state, ActionHandler actionHandler) {
        actions.put(state, actionHandler);
        return this;
    }

    /**
     * Does nothing while any size is zero. Example: video 1920x1080 (a = 1.78) on a 1080x1080
     * surface (b = 1.0) gives a > b, so y = 1 / 1.78 = 0.56 and x = 1. The video then fills the
     * full width with bands above and below.
     */
    private void updateVideoSize() {
        if (videoSize.x != 0 && videoSize.y != 0 && surfaceSize.x != 0 && surfaceSize.y != 0) {
            float a = videoSize.x * 1.0f / videoSize.y;
            float b = surfaceSize.x * 1.0f / surfaceSize.y;
            float x = 1f, y = 1f;
            if (a > b) {
                y = b / a;
                x = 1f;
            } else {
                x = a / b;
                y = 1f;
            }
            viewRect.set(-x, -y, x, y);
        }
    }

    //解码器回调事件
    public void OnEventCallback(int event) {
        eventHandler.sendEmptyMessage(event);
    }

    //播放器发送控制的事件
    public void action(VideoView tag, Action a) {
        if (videoViewRef != null && videoViewRef.get() == tag) {
            Logger.getInstance().logVerbose(tag.getVideoPath(), "Action :", a);
            actions.get(state).handle(a);
        } else {
            Logger.getInstance().log("Invalid Action :", a, tag.getVideoPath(), "Already Close");
        }
    }

    public void addChangeListener(StateListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public int getDuration() {
        if (frameReady) {
            return nativeGetDuration();
        } else {
            return 0;
        }
    }

    public int getPos() {
        if (frameReady) {
            return nativeGetPos();
        } else {
            return 0;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * True only after a frame has been drawn while this exact view is bound.
     */
    public boolean isPreparedTag(VideoView tag) {
        return frameReady && videoViewRef != null && tag == videoViewRef.get();
    }

    //OpenGL的 OnFravame 回调事件
    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        // Nothing is drawn until onSurfaceCreated has created the texture.
        if (textureId == 0) {
            return;
        }
        GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The whole frame is uploaded as RGB bytes on every draw, using the size last reported by
        // updateCallback.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, videoWidth, videoHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, frameBuffer);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "bDrawWindow"), 0);
        // RectF top holds -y here, so pos lists bottom-left, bottom-right, top-left and top-right
        // in clip space, the same order as the rows of vertexData.
        float[] pos = new float[8];
        pos[0] = viewRect.left;
        pos[1] = viewRect.top;
        pos[2] = viewRect.right;
        pos[3] = viewRect.top;
        pos[4] = viewRect.left;
        pos[5] = viewRect.bottom;
        pos[6] = viewRect.right;
        pos[7] = viewRect.bottom;
        transform.mapPoints(pos);
        // Vertex k keeps its X and Y at indices 5k and 5k + 1.
        vertexData[0] = pos[0];
        vertexData[1] = pos[1];

        vertexData[5] = pos[2];
        vertexData[6] = pos[3];

        vertexData[10] = pos[4];
        vertexData[11] = pos[5];

        vertexData[15] = pos[6];
        vertexData[16] = pos[7];
        vertexBuffer.position(0);
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
        // The 20-byte stride steps over whole vertices: positions are read from float 0 with Z
        // always 0, and texture coordinates from float 3.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 20
                , vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 20
                , vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // After binding, the first frame drawn posts event 3, which moves the state to PLAYING
        // (through PREPARED when an open was requested).
        if (videoViewRef != null && !frameReady) {
            eventHandler.sendEmptyMessage(3);
            frameReady = true;
        }
    }

    //OpenGL view改变事件
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceSize.set(width, height);
        updateVideoSize();
    }

    //OpenGL view创建事件
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        programId = createProgram();
        positionLocation = GLES20.glGetAttribLocation(programId, "position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "TexCoordIn");
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        vertexBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vertexData);
        vertexBuffer.position(0);
        generateTexture();
    }

    //移除状态监听当VideoView销毁时
    public void removeChangeListener(StateListener l) {
        listeners.remove(l);
    }

    /**
     * The bound view's video is closed and unbound; the view's listener is removed in either case.
     */
    public void removeVideoView(VideoView tag) {
        if (videoViewRef != null && tag == videoViewRef.get()) {
            action(tag, Action.CLOSE);
            videoViewRef = null;
        }
        removeChangeListener(tag.getOnVideoStateChangeListener());
    }

    public void seek(int progress) {
        if (frameReady) {
            nativeSeek(progress);
        }
    }

    /**
     * Alpha is stored inverted: an opaque colour (alpha 255) gives a clear alpha of 0.
     */
    public void setBackgroundColor(int c) {
        clearColor[0] = Color.red(c) / 255f;
        clearColor[1] = Color.green(c) / 255f;
        clearColor[2] = Color.blue(c) / 255f;
        clearColor[3] = 1 - Color.alpha(c) / 255f;
    }

    //重新设置VideoView的时候处理
    public void setVideoView(VideoView tag) {
        VideoView p = null;
        if (videoViewRef != null) {
            p = videoViewRef.get();
        }
        if (p != tag) {
            if (p != null) {
                removeVideoView(p);
            }
            videoViewRef = new WeakReference<>(tag);
            setBackgroundColor(tag.getBackgroundColor());
            addChangeListener(tag.getOnVideoStateChangeListener());
        }
    }

    //解码器 解码回调
    public synchronized void updateCallback(int w, int h) {
        if (w != videoSize.x || h != videoSize.y) {
            videoSize.set(w, h);
            updateVideoSize();
            //视频数据长和宽
            videoWidth = w;
            videoHeight = h;
            //计算视频帧总长度
            int stride = (w * 3 * 8 + 31) & ~31;
            int bufferSize = (stride / 8) * h;
            //拓展内存块
            frameBuffer = ByteBuffer.allocateDirect(bufferSize);
        }
        // The frame is copied and a render requested only while a view is bound.
        if (videoViewRef != null && videoViewRef.get() != null) {
            if (frameBuffer != null) {
                nativeRefresh(frameBuffer);
            }
            videoViewRef.get().requestRender();
        }
    }

    private interface ActionHandler {
        void handle(Action action);
    }

    public enum Action {
        OPEN,
        PLAY,
        RESTART,
        PAUSE,
        STOP,
        CLOSE
    }

    /**
     * Empty callbacks, so a subclass can override only the ones it needs.
     */
    public static class NoOpStateListener implements StateListener {
        public void close() {

        }

        public void onError(String error) {

        }

        public void onFinished() {

        }

        public void onPaused() {

        }

        public void onPlaying() {

        }

        public void onPrepared() {

        }
    }

    public enum State {
        UNPREPARED,
        PREPARED,
        PLAYING,
        PAUSE,
        FINISH,
    }

    public interface StateListener {
        public void close();

        public void onError(String error);

        public void onFinished();

        public void onPaused();

        public void onPlaying();

        public void onPrepared();
    }

    //解码器native层的事件码
    private static class EventHandler extends Handler {
        WeakReference<DecoderLib> ref;

        public EventHandler(DecoderLib l) {
            ref = new WeakReference<>(l);
        }

        public void handleMessage(Message msg) {
            DecoderLib decoderLib = ref.get();
            if (decoderLib == null) {
                return;
            }
            switch (msg.what) {
                case 128:
                    decoderLib.dispatchErrorMes("Native Error!");
                    break;
                case 129: {
                    if (decoderLib.state != State.FINISH) {
                        decoderLib.gotoState(State.FINISH);
                        decoderLib.nativePause();
                    }
                }
                break;
                case 3:
                    // With an open requested, listeners get onPrepared and then onPlaying;
                    // otherwise they get onPlaying only.
                    if (decoderLib.openRequested) {
                        decoderLib.gotoState(State.PREPARED);
                    }
                    decoderLib.gotoState(State.PLAYING);
                    break;
            }
        }
    }
}
