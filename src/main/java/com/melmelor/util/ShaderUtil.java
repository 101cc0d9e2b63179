/*
 * Builds an OpenGL ES 2.0 program from vertex and fragment shader sources stored as raw resources.
 * createProgram reads both sources with readRawResource, compiles each one through compileShader,
 * and then links them. It returns 0 as soon as any stage fails. Every GLES20 call here needs a GL
 * context that is current on the calling thread.
 */
package com.melmelor.util;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.bms.bmspix.R;
import com.melmelor.MyApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShaderUtil {

    /**
     * 创建着色器程序
     */
    public static int createProgram() {
        // 读取顶点着色器代码
        String vertexCode = ShaderUtil.readRawResource(MyApp.appContext , R.raw.vertex_shader);
        // 读取片段着色器代码
        String fragCode = ShaderUtil.readRawResource(MyApp.appContext , R.raw.fragment_shader);

        // 创建着色器
        int vertexShader = ShaderUtil.compileShader(GLES20.GL_VERTEX_SHADER,vertexCode);
        // A failed compile has already deleted its own shader, so nothing is left to free here.
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = ShaderUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,fragCode);
        if (fragmentShader == 0) {
            // The vertex shader did compile, so it is deleted before giving up, so that it does
            // not leak.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        // 创建着色器程序
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            // 绑定顶点着色器到程序
            GLES20.glAttachShader(program, vertexShader);
            // 绑定片段着色器到程序
            GLES20.glAttachShader(program, fragmentShader);
            // 链接程序
            GLES20.glLinkProgram(program);
            // 存放链接状态的数组
            int[] linked = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
            // On link failure the program is deleted and 0 is returned, while both shaders are
            // still deleted below.
            if (linked[0] != GLES20.GL_TRUE) {
                Log.d("ShaderUtil", "link program error");
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Attached shaders are freed with the program; unattached ones at once.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    /**
     * 编译着色器
     */
    private static int compileShader(int type, String shaderCode) {
        // 创建着色器
        int shaderId = GLES20.glCreateShader(type);

        // 着色器创建成功，开始编译
        if (shaderId != 0) {
            // 加载着色器代码
            GLES20.glShaderSource(shaderId, shaderCode);
            // 编译着色器
            GLES20.glCompileShader(shaderId);
            int[] compiled = new int[1];
            // 获取编译状态
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] != GLES20.GL_TRUE) {
                // The info log holds the driver's messages for the failed compile.
                Log.e("ShaderUtil", "shader compile error \n" + GLES20.glGetShaderInfoLog(shaderId));
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            }
        }
        return shaderId;
    }

    /**
     * 读取着色器代码
     */
    private static String readRawResource(Context context, int rawResId) {
        InputStream inputStream = context.getResources().openRawResource(rawResId);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer sb = new StringBuffer();
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line endings, so one newline is added back per line; without it,
                // a // comment or a directive would run into the source lines that follow it.
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        } catch (Exception e) {
            // On a read error the text read so far is returned, and an empty or partial source
            // then fails to compile.
            e.printStackTrace();
        }
        return sb.toString();
    }

}
